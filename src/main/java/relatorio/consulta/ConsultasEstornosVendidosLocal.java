/*
 * Exposes a report of refunded sold items as three registered queries that share one Parametros
 * record and one validation: a paged item list with totals, a chart of Faixa entries, and an
 * export resource. The page and chart queries pass the connection they receive to
 * EstornosVendidosPaginaDao. The export holds its own read-only, repeatable-read transaction and
 * reads the totals once, from the first page. It reuses those totals for the chart and every later
 * page, then releases the connection on close.
 */
package relatorio.consulta;

import conexao.ConexaoConsulta;
import conexao.consulta.ConsultaJdbc;

import consultas.contrato.Consulta;
import consultas.contrato.FalhaConsulta;
import consultas.contrato.ResultadoConsulta;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLTimeoutException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CancellationException;

import relatorio.estornoprodutovendido.dao.EstornosVendidosPaginaDao;

/** Pagina, grafico e snapshot local do relatorio paginado de estornos. */
public final class ConsultasEstornosVendidosLocal {
    /**
     * Upper bound for tamanho enforced by validarParametros: requests of 1 to 50 rows pass.
     */
    public static final int TAMANHO_PAGINA = 50;

    private ConsultasEstornosVendidosLocal() { }

    /**
     * Validation requires each of these filter enums to be non-null and places no other constraint
     * on them.
     */
    public enum Situacao { TODAS, INICIADA, CONCLUIDA, CANCELADA }
    public enum Ressarcimento { TODOS, DINHEIRO, CREDITO, TROCA }
    public enum Ordem { DATA_CRESCENTE, DATA_DECRESCENTE, PRODUTO, PEDIDO,
        VALOR_CRESCENTE, VALOR_DECRESCENTE }

    public record Parametros(LocalDate inicio, LocalDate fim, Situacao situacao,
            Ressarcimento ressarcimento, String busca, Ordem ordem, int pagina, int tamanho) {
        public Parametros {
            // A null busca becomes the empty string and surrounding blanks are trimmed, so "  ab "
            // is stored as "ab".
            busca = Objects.toString(busca, "").trim();
        }
    }

    public record Item(
            long idItem,
            int idDevolucao,
            BigDecimal quantidade,
            String codigoBarras,
            String codigoProduto,
            String produto,
            String caracteristica,
            BigDecimal valorEstorno,
            String idPedido,
            LocalDateTime dataHora,
            String funcionario,
            String justificativa,
            String ressarcimento,
            String situacao,
            LocalDateTime canceladaEm,
            String motivoCancelamento
    ) { }

    /**
     * Totals over the whole filter rather than the page; the export captures one instance from the
     * first page and reuses it.
     */
    public record Totais(long itens, long devolucoesConcluidas, long devolucoesCanceladas,
            BigDecimal valorConcluido, BigDecimal quantidadeConcluida) { }

    public record Resultado(List<Item> itens, Totais totais, int pagina, int tamanho,
            boolean temMais) {
        /**
         * List.copyOf stores an unmodifiable copy and throws NullPointerException on a null list
         * or a null element.
         */
        public Resultado { itens = List.copyOf(itens); }
    }

    public record Faixa(String ressarcimento, BigDecimal valor) { }

    public record GraficoResultado(List<Faixa> faixas, Totais totais) {
        public GraficoResultado { faixas = List.copyOf(faixas); }
    }

    /**
     * Each key pairs Parametros with its own result type.
     */
    public static final Consulta.Chave<Parametros, Resultado> PAGINA = new Consulta.Chave<>(
            "vendas.estornos.pagina.v1", Parametros.class, Resultado.class);
    public static final Consulta.Chave<Parametros, GraficoResultado> GRAFICO = new Consulta.Chave<>(
            "vendas.estornos.grafico.v1", Parametros.class, GraficoResultado.class);
    public static final Consulta.Chave<Parametros, Exportacao> EXPORTACAO = new Consulta.Chave<>(
            "vendas.estornos.exportacao.v1", Parametros.class, Exportacao.class);

    public static final class Pagina extends ConsultaJdbc<Parametros, Resultado> {
        public Pagina() { this(ConexaoConsulta::abrirAtual); }

        public Pagina(final ConexaoConsulta.Abertura abrir) {
            super(ConsultasEstornosVendidosLocal.descritor(PAGINA, "Estornos paginados no SQL"), abrir);
        }

        @Override
        public void validar(final Parametros p) throws FalhaConsulta {
            validarParametros(p);
        }

        @Override
        protected Resultado ler(final Connection cx, final Parametros p) throws SQLException {
            return new EstornosVendidosPaginaDao().pagina(cx, p);
        }

        /**
         * Counts rows on this page only; the filter-wide count is totais().itens().
         */
        @Override
        public long quantidadeRegistros(final Resultado r) {
            return r.itens().size();
        }
    }

    public static final class Grafico extends ConsultaJdbc<Parametros, GraficoResultado> {
        public Grafico() { this(ConexaoConsulta::abrirAtual); }

        public Grafico(final ConexaoConsulta.Abertura abrir) {
            super(ConsultasEstornosVendidosLocal.descritor(GRAFICO, "Devoluções concluídas por ressarcimento"),
                    abrir);
        }

        @Override
        public void validar(final Parametros p) throws FalhaConsulta {
            validarParametros(p);
        }

        @Override
        protected GraficoResultado ler(final Connection cx, final Parametros p)
                throws SQLException {
            return new EstornosVendidosPaginaDao().grafico(cx, p);
        }

        @Override
        public long quantidadeRegistros(final GraficoResultado r) {
            // Counts chart entries, not refunded items.
            return r.faixas().size();
        }
    }

    /**
     * Owns its connection until close; callers must close it so the read transaction is rolled
     * back and the connection released.
     */
    public static final class Exportacao implements AutoCloseable {
        private final Connection conexao;
        private final Parametros parametros;
        /**
         * Read once from the first page and passed to every later page read and to the chart.
         */
        private final Totais totais;
        private final GraficoResultado grafico;
        private final List<String> cabecalhoEmpresa;
        private Resultado primeiraPagina;
        private boolean fechado;

        private Exportacao(final Connection conexao, final Parametros p) throws SQLException {
            this.conexao = conexao;
            // Stored at page 0, so the first read and the chart use page-0 parameters whatever
            // page the caller passed; later pages are derived from this copy.
            this.parametros = naPagina(p, 0);
            try {
                conexao.setReadOnly(true);
                conexao.setTransactionIsolation(Connection.TRANSACTION_REPEATABLE_READ);
                // Autocommit off before any read makes the first page, the chart, the header and
                // later pages share one read-only, repeatable-read transaction.
                conexao.setAutoCommit(false);
                // Checked before the first query so an interrupted thread fails with
                // CancellationException before reading; fechado is still false here.
                conferirAberto();
                final var dao = new EstornosVendidosPaginaDao();
                primeiraPagina = dao.pagina(conexao, parametros);
                totais = primeiraPagina.totais();
                // Uses the three-argument grafico, passing the totals already read with the first
                // page.
                grafico = dao.grafico(conexao, parametros, totais);
                cabecalhoEmpresa = List.copyOf(dao.cabecalhoEmpresa(conexao));
            } catch (final SQLException | RuntimeException e) {
                try { close(); } catch (final SQLException f) { e.addSuppressed(f); }
                throw e;
            }
        }

        private void conferirAberto() {
            if (fechado) throw new IllegalStateException("Exportação encerrada.");
            if (Thread.currentThread().isInterrupted()) {
                throw new CancellationException();
            }
        }

        /**
         * Page 0 comes from the cache once; later page-0 requests and other pages query again with
         * the captured totals. With tamanho 50, lerPagina(2) reads the third block of 50 rows.
         */
        public Resultado lerPagina(final int pagina) throws SQLException {
            conferirAberto();
            if (pagina < 0) throw new IllegalArgumentException("Página inválida.");
            if (pagina == 0 && primeiraPagina != null) {
                final var r = primeiraPagina;
                primeiraPagina = null;
                return r;
            }
            return new EstornosVendidosPaginaDao()
                    .pagina(conexao, naPagina(parametros, pagina), totais);
        }

        /**
         * Both accessors return values read at construction and fail once the export is closed or
         * the thread is interrupted.
         */
        public GraficoResultado grafico() { conferirAberto(); return grafico; }
        public List<String> cabecalhoEmpresa() { conferirAberto(); return cabecalhoEmpresa; }

        @Override
        public void close() throws SQLException {
            if (fechado) return;
            fechado = true;
            primeiraPagina = null;
            try { if (!conexao.getAutoCommit()) conexao.rollback(); }
            finally { conexao.close(); }
        }
    }

    public static final class AbrirExportacao implements Consulta<Parametros, Exportacao> {
        private final ConexaoConsulta.Abertura abrir;

        public AbrirExportacao() { this(ConexaoConsulta::abrirAtual); }

        public AbrirExportacao(final ConexaoConsulta.Abertura abrir) {
            this.abrir = Objects.requireNonNull(abrir);
        }

        @Override
        public Descritor<Parametros, Exportacao> descritor() {
            return ConsultasEstornosVendidosLocal.descritor(EXPORTACAO,
                    "Exportação de estornos em um único snapshot");
        }

        @Override public void validar(final Parametros p) throws FalhaConsulta {
            validarParametros(p);
        }

        @Override public Exportacao executar(final Parametros p) throws FalhaConsulta {
            try {
                return new Exportacao(abrir.abrir(), p);
            } catch (final SQLException e) {
                // Maps the error as for the ABC export: a timeout or state 57014 becomes
                // TEMPO_ESGOTADO, class 08 becomes CONEXAO_INDISPONIVEL, and all else becomes
                // FALHA_TECNICA.
                final var estado = e.getSQLState();
                final var codigo = e instanceof SQLTimeoutException
                        || "57014".equals(estado)
                        ? ResultadoConsulta.CodigoErro.TEMPO_ESGOTADO
                        : estado != null && estado.startsWith("08")
                        ? ResultadoConsulta.CodigoErro.CONEXAO_INDISPONIVEL
                        : ResultadoConsulta.CodigoErro.FALHA_TECNICA;
                throw new FalhaConsulta(codigo);
            }
        }

        /**
         * Reports the filter-wide item count from the captured totals.
         */
        @Override public long quantidadeRegistros(final Exportacao r) { return r.totais.itens(); }
    }

    public static List<Consulta<?, ?>> registrarInternas() {
        return List.of(new Pagina(), new Grafico(), new AbrirExportacao());
    }

    /**
     * Copies every filter and replaces only pagina, so a request for page 0 with tamanho 20
     * becomes the page-4 request with identical dates, enums, search and size.
     */
    public static Parametros naPagina(final Parametros p, final int pagina) {
        return new Parametros(p.inicio(), p.fim(), p.situacao(), p.ressarcimento(), p.busca(),
                p.ordem(), pagina, p.tamanho());
    }

    private static void validarParametros(final Parametros p) throws FalhaConsulta {
        // Rejects a null record, a missing date, inicio after fim, fim equal to LocalDate.MAX, a
        // null enum, a negative page, or tamanho outside 1..50. For example, inicio equal to fim
        // with tamanho 50 passes, but tamanho 51 fails with PARAMETROS_INVALIDOS.
        if (p == null || p.inicio() == null || p.fim() == null || p.inicio().isAfter(p.fim())
                || !p.fim().isBefore(LocalDate.MAX) || p.situacao() == null
                || p.ressarcimento() == null || p.ordem() == null || p.pagina() < 0
                || p.tamanho() < 1 || p.tamanho() > TAMANHO_PAGINA) {
            throw new FalhaConsulta(ResultadoConsulta.CodigoErro.PARAMETROS_INVALIDOS);
        }
    }

    private static <R> Consulta.Descritor<Parametros, R> descritor(final Consulta.Chave<Parametros, R> chave,
            final String descricao) {
        // The parameter list mirrors the Parametros fields in order, and the tamanho text states
        // the same 50 as TAMANHO_PAGINA, so both must change together.
        return new Consulta.Descritor<>(chave, descricao, List.of(
                new Consulta.Parametro("inicio", "LocalDate", true, "Dia inicial inclusivo."),
                new Consulta.Parametro("fim", "LocalDate", true, "Dia final inteiro."),
                new Consulta.Parametro("situacao", "Situacao", true, "Todas, iniciada, concluída ou cancelada."),
                new Consulta.Parametro("ressarcimento", "Ressarcimento", true, "Todos, dinheiro, crédito ou troca."),
                new Consulta.Parametro("busca", "String", false, "Trecho de produto, característica, código ou pedido."),
                new Consulta.Parametro("ordem", "Ordem", true, "Ordenação permitida com desempate por item."),
                new Consulta.Parametro("pagina", "int", true, "Página a partir de zero."),
                new Consulta.Parametro("tamanho", "int", true, "Até 50 itens.")),
                Set.of("relatorio.estornos-vendidos"),
                "Linhas por item; contagens distintas por situação. Valores, quantidades "
                        + "e gráfico apenas CONCLUIDA, sobre todo o filtro. Somente leitura.");
    }
}
