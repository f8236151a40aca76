/*
 * Defines the typed contracts for a read-only, paginated query of products sold per vehicle: the
 * records for parameters, items, summary, pages and charts, three query keys, and the three
 * queries returned by registrarInternas. ConsultaPagina and ConsultaGrafico check parameters with
 * the shared validar. They put the received connection into a read-only repeatable-read
 * transaction through preparar and leave the SQL to VeiculosPaginaDao. AbrirExportacao instead
 * gives its opened connection to an Exportacao. The Exportacao reads the first page, summary,
 * charts and company header when it is built, then serves further pages from that same transaction
 * until close.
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
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CancellationException;

import relatorio.veiculo.dao.VeiculosPaginaDao;

/** Contratos tipados da consulta local paginada de veículos. */
public final class ConsultasVeiculosLocal {

    /**
     * Upper bound for Parametros.tamanho checked in validar: a size of 50 rows per page passes and
     * 51 is rejected.
     */
    public static final int TAMANHO_PAGINA = 50;

    private ConsultasVeiculosLocal() {
    }

    public enum Ordem {
        PLACA, MARCA, MODELO, ANO, PRODUTO, CODIGO_BARRAS, CODIGO_PRODUTO,
        CARACTERISTICA, QUANTIDADE, CUSTO, FATURAMENTO, MARGEM
    }

    /**
     * Date range, text filter, sort order, page index and page size; the compact constructor only
     * turns a null busca into an empty string, and every other check happens in validar.
     */
    public record Parametros(LocalDate inicio, LocalDate fim, String busca,
                             Ordem ordem, int pagina, int tamanho) {
        public Parametros {
            busca = Objects.toString(busca, "");
        }
    }

    public record Item(String chave, String idProduto, String codigoBarras,
                       String codigoProduto, String produto,
                       String caracteristica, String placa, String marca,
                       String modelo, String ano, BigDecimal quantidade,
                       BigDecimal custo, BigDecimal faturamento,
                       BigDecimal margem) {
    }

    public record Resumo(long totalLinhas, BigDecimal quantidade,
                         BigDecimal custo, BigDecimal faturamento,
                         BigDecimal margem) {
    }

    public record Pagina(List<Item> itens, Resumo resumo, int pagina,
                         int tamanho, boolean temMais) {
        /**
         * List.copyOf gives an unmodifiable copy and throws on a null list or a null element, so
         * later changes to the DAO's list do not reach the page.
         */
        public Pagina { itens = List.copyOf(itens); }
    }

    public record FaixaGrafico(String chave, String rotulo, BigDecimal valor) {
    }

    public record Graficos(List<FaixaGrafico> faturamento,
                           List<FaixaGrafico> margem, long totalVeiculos) {
        /**
         * Both ranking lists are copied the same way as Pagina.itens.
         */
        public Graficos {
            faturamento = List.copyOf(faturamento);
            margem = List.copyOf(margem);
        }
    }

    public static final Consulta.Chave<Parametros, Pagina> PAGINA =
            new Consulta.Chave<>("vendas.veiculos.pagina.v1",
                    Parametros.class, Pagina.class);

    public static final Consulta.Chave<Parametros, Graficos> GRAFICO =
            new Consulta.Chave<>("vendas.veiculos.grafico.v1",
                    Parametros.class, Graficos.class);

    public static final Consulta.Chave<Parametros, Exportacao> EXPORTACAO =
            new Consulta.Chave<>("vendas.veiculos.exportacao.v1",
                    Parametros.class, Exportacao.class);

    /**
     * Builds new instances on each call, each using ConexaoConsulta::abrirAtual as its connection
     * source.
     */
    public static List<Consulta<?, ?>> registrarInternas() {
        return List.of(new ConsultaPagina(), new ConsultaGrafico(),
                new AbrirExportacao());
    }

    /**
     * Copies every field except the page index; Exportacao uses it to pin page 0 at opening and to
     * request later pages with the same filter and size.
     */
    public static Parametros naPagina(Parametros parametros, int pagina) {
        return new Parametros(parametros.inicio(), parametros.fim(),
                parametros.busca(), parametros.ordem(), pagina,
                parametros.tamanho());
    }

    /**
     * Rejects with PARAMETROS_INVALIDOS a null record, null dates or order, a start after the end,
     * a negative page, or a size outside 1 to TAMANHO_PAGINA. Equal start and end dates pass as a
     * one-day period.
     */
    private static void validar(Parametros parametros)
            throws FalhaConsulta {
        if (parametros == null || parametros.inicio() == null
                || parametros.fim() == null
                || parametros.inicio().isAfter(parametros.fim())
                || parametros.ordem() == null || parametros.pagina() < 0
                || parametros.tamanho() < 1
                || parametros.tamanho() > TAMANHO_PAGINA) {
            throw new FalhaConsulta(ResultadoConsulta.CodigoErro.PARAMETROS_INVALIDOS);
        }
    }

    /**
     * All three queries share the same permission set, an empty parameter list and the same
     * behaviour note; only the key and the short description differ.
     */
    private static <R> Consulta.Descritor<Parametros, R> descritor(
            Consulta.Chave<Parametros, R> chave, String descricao) {
        return new Consulta.Descritor<>(chave, descricao, List.of(),
                Set.of("relatorio.veiculos"),
                "Somente leitura. Período 00:00 até 23:59 inclusive; "
                        + "status 3/6 e veículo existente. Quantidade com "
                        + "sinal, custo nulo 0,01, faturamento preço total "
                        + "mais desconto real. Totais e gráficos do filtro "
                        + "completo.");
    }

    /**
     * isInterrupted reads the flag without clearing it; turning it into CancellationException lets
     * cancellation show before connection setup and before each Exportacao accessor.
     */
    private static void interrompido() {
        if (Thread.currentThread().isInterrupted()) {
            throw new CancellationException();
        }
    }

    /**
     * Read-only mode and isolation are set while auto-commit is still on, before the transaction
     * starts; JDBC leaves a change of isolation inside an open transaction up to the driver.
     * Turning auto-commit off last makes the following DAO reads share one repeatable-read
     * transaction.
     */
    private static void preparar(Connection cx) throws SQLException {
        interrompido();
        cx.setReadOnly(true);
        cx.setTransactionIsolation(Connection.TRANSACTION_REPEATABLE_READ);
        cx.setAutoCommit(false);
    }

    /**
     * Timeout exceptions and SQL state 57014 map to TEMPO_ESGOTADO, states beginning with 08 to
     * CONEXAO_INDISPONIVEL, and anything else, including a null state, to FALHA_TECNICA. Example:
     * state 08006 gives CONEXAO_INDISPONIVEL.
     */
    private static FalhaConsulta falha(SQLException causa) {
        String estado = causa.getSQLState();
        ResultadoConsulta.CodigoErro codigo = causa instanceof SQLTimeoutException
                || "57014".equals(estado)
                ? ResultadoConsulta.CodigoErro.TEMPO_ESGOTADO
                : estado != null && estado.startsWith("08")
                ? ResultadoConsulta.CodigoErro.CONEXAO_INDISPONIVEL
                : ResultadoConsulta.CodigoErro.FALHA_TECNICA;
        return new FalhaConsulta(codigo);
    }

    public static final class ConsultaPagina
            extends ConsultaJdbc<Parametros, Pagina> {
        public ConsultaPagina() {
            this(ConexaoConsulta::abrirAtual);
        }

        public ConsultaPagina(ConexaoConsulta.Abertura abrir) {
            super(ConsultasVeiculosLocal.descritor(PAGINA,
                    "Produtos por veículo em páginas SQL de até 50"), abrir);
        }

        @Override
        public void validar(Parametros parametros) throws FalhaConsulta {
            ConsultasVeiculosLocal.validar(parametros);
        }

        @Override
        protected Pagina ler(Connection cx, Parametros parametros)
                throws SQLException {
            // Setup runs on the connection supplied by ConsultaJdbc before the DAO call, so the
            // page and its summary are read inside the read-only transaction.
            preparar(cx);
            return new VeiculosPaginaDao().pagina(cx, parametros);
        }

        /**
         * Counts only the rows on this page, not Resumo.totalLinhas for the whole filter.
         */
        @Override
        public long quantidadeRegistros(Pagina resultado) {
            return resultado.itens().size();
        }
    }

    public static final class ConsultaGrafico
            extends ConsultaJdbc<Parametros, Graficos> {
        public ConsultaGrafico() {
            this(ConexaoConsulta::abrirAtual);
        }

        public ConsultaGrafico(ConexaoConsulta.Abertura abrir) {
            super(ConsultasVeiculosLocal.descritor(GRAFICO,
                    "Top 8 veículos por faturamento ou margem "
                    + "do filtro completo"), abrir);
        }

        @Override
        public void validar(Parametros parametros) throws FalhaConsulta {
            ConsultasVeiculosLocal.validar(parametros);
        }

        @Override
        protected Graficos ler(Connection cx, Parametros parametros)
                throws SQLException {
            preparar(cx);
            return new VeiculosPaginaDao().graficos(cx, parametros);
        }

        /**
         * Adds the sizes of both ranking lists; for example, 8 revenue bands and 5 margin bands
         * give 13.
         */
        @Override
        public long quantidadeRegistros(Graficos resultado) {
            return resultado.faturamento().size() + resultado.margem().size();
        }
    }

    /**
     * Does not close its connection: the Exportacao returned by executar owns it, and the caller
     * must close that export to roll back and release it.
     */
    public static final class AbrirExportacao
            implements Consulta<Parametros, Exportacao> {
        private final ConexaoConsulta.Abertura abrir;

        public AbrirExportacao() {
            this(ConexaoConsulta::abrirAtual);
        }

        public AbrirExportacao(ConexaoConsulta.Abertura abrir) {
            this.abrir = Objects.requireNonNull(abrir);
        }

        @Override
        public Consulta.Descritor<Parametros, Exportacao> descritor() {
            return ConsultasVeiculosLocal.descritor(EXPORTACAO,
                    "Exportação completa dos produtos por veículo em "
                            + "snapshot único");
        }

        @Override
        public void validar(Parametros parametros) throws FalhaConsulta {
            ConsultasVeiculosLocal.validar(parametros);
        }

        @Override
        public Exportacao executar(Parametros parametros)
                throws FalhaConsulta {
            // SQL errors from opening the connection or from the Exportacao constructor become
            // FalhaConsulta through falha. Runtime exceptions such as CancellationException pass
            // through unchanged.
            try {
                return new Exportacao(abrir.abrir(), parametros);
            } catch (SQLException causa) {
                throw falha(causa);
            }
        }

        @Override
        public long quantidadeRegistros(Exportacao resultado) {
            // Reports the row total of the whole filter, whereas ConsultaPagina counts a single
            // page.
            return resultado.resumo().totalLinhas();
        }
    }

    public static final class Exportacao implements AutoCloseable {
        private final Connection cx;
        private final Parametros parametros;
        private final Resumo resumo;
        private final Graficos graficos;
        private final List<String> empresa;
        /**
         * Page read at opening, handed out once by lerPagina and then cleared.
         */
        private Pagina primeira;
        private boolean fechado;

        private Exportacao(Connection cx, Parametros parametros)
                throws SQLException {
            this.cx = cx;
            // The export starts at page 0 whatever page the caller asked for; later pages are
            // derived from this copy.
            this.parametros = naPagina(parametros, 0);
            try {
                preparar(cx);
                VeiculosPaginaDao dao = new VeiculosPaginaDao();
                this.primeira = dao.pagina(cx, this.parametros);
                this.resumo = primeira.resumo();
                this.graficos = dao.graficos(cx, this.parametros);
                this.empresa = dao.cabecalhoEmpresa(cx);
            } catch (SQLException | RuntimeException falha) {
                try {
                    close();
                } catch (SQLException causa) {
                    falha.addSuppressed(causa);
                }
                throw falha;
            }
        }

        /**
         * Every public accessor calls this first: use after close fails with
         * IllegalStateException, and an interrupted thread gets CancellationException.
         */
        private void conferir() {
            if (fechado) {
                throw new IllegalStateException("Exportação encerrada.");
            }
            interrompido();
        }

        public Pagina lerPagina(int pagina) throws SQLException {
            conferir();
            if (pagina < 0) {
                throw new IllegalArgumentException("Página inválida.");
            }
            // The first request for page 0 reuses the cached page, and a second request for page 0
            // queries again. Other pages pass the opening Resumo to the DAO along with the page
            // parameters.
            if (pagina == 0 && primeira != null) {
                Pagina resultado = primeira;
                primeira = null;
                return resultado;
            }
            return new VeiculosPaginaDao().pagina(cx,
                    naPagina(parametros, pagina), resumo);
        }

        public Resumo resumo() {
            conferir();
            return resumo;
        }

        public Graficos graficos() {
            conferir();
            return graficos;
        }

        public List<String> cabecalhoEmpresa() {
            conferir();
            return empresa;
        }

        /**
         * The flag is set before any JDBC call, so a second close returns at once even if the
         * first one threw. The finally block still closes the connection when rollback fails.
         */
        @Override
        public void close() throws SQLException {
            if (fechado) {
                return;
            }
            fechado = true;
            try {
                if (!cx.getAutoCommit()) {
                    cx.rollback();
                }
            } finally {
                cx.close();
            }
        }
    }
}
