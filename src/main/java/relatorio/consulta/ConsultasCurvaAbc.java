/*
 * Exposes ABC-curve classification of products as three registered queries that share one
 * parameter type and one validation: a paged list, a chart of leading items and an export
 * resource. The page and chart queries hand the connection they receive in ler to CurvaAbcDao. The
 * export opens its own connection and pins it read-only in a repeatable-read transaction. It keeps
 * that connection open, so every page the caller reads comes from the same transaction until
 * close. Static helpers at the end build the keys, descriptors and shared validation.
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
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CancellationException;

import relatorio.curvaabc.dao.CurvaAbcDao;

/** Pagina, grafico e snapshot local de classificacao ABC por produto. */
public final class ConsultasCurvaAbc {
    public static final int TAMANHO_PAGINA = 50;
    public static final int LIMITE_GRAFICO = 10;
    /**
     * Appended verbatim to the description built by descritor, so all three queries publish the
     * same classification rule text.
     */
    public static final String REGRA = "ABC sobre valores positivos; zeros/negativos SEM_BASE. "
            + "Item que cruza o limite permanece na classe anterior. Empate por ID. "
            + "Quantidades podem ter unidades diferentes.";

    private ConsultasCurvaAbc() { }

    public static final class Pagina extends ConsultaJdbc<ConsultaRankingProdutos.Parametros,
            ConsultaRankingProdutos.Resultado> {
        /**
         * The default constructor binds connections to ConexaoConsulta::abrirAtual; the other
         * constructor lets a different opener be injected.
         */
        public Pagina() { this(ConexaoConsulta::abrirAtual); }

        public Pagina(final ConexaoConsulta.Abertura conexoes) {
            super(ConsultasCurvaAbc.descritor(PAGINA, "Curva ABC paginada no SQL"), conexoes);
        }

        @Override
        public void validar(final ConsultaRankingProdutos.Parametros p) throws FalhaConsulta {
            validarAbc(p);
        }

        @Override
        protected ConsultaRankingProdutos.Resultado ler(final Connection cx,
                final ConsultaRankingProdutos.Parametros p) throws SQLException {
            return new CurvaAbcDao().pagina(cx, p);
        }

        /**
         * Counts only the rows on this page; the count across all pages is totalProdutos in the
         * result.
         */
        @Override
        public long quantidadeRegistros(final ConsultaRankingProdutos.Resultado r) {
            return r.itens().size();
        }
    }

    public record GraficoResultado(List<ConsultaRankingProdutos.Item> itens,
            int totalProdutosPositivos, BigDecimal basePositivaAbc,
            BigDecimal totalCriterio, int totalProdutos,
            BigDecimal participacaoExibida) {
        /**
         * List.copyOf stores an unmodifiable copy and throws NullPointerException on a null list
         * or a null element.
         */
        public GraficoResultado { itens = List.copyOf(itens); }
    }

    public static final class Grafico
            extends ConsultaJdbc<ConsultaRankingProdutos.Parametros, GraficoResultado> {
        public Grafico() { this(ConexaoConsulta::abrirAtual); }

        public Grafico(final ConexaoConsulta.Abertura conexoes) {
            super(ConsultasCurvaAbc.descritor(GRAFICO, "Pareto dos dez primeiros produtos positivos"), conexoes);
        }

        @Override
        public void validar(final ConsultaRankingProdutos.Parametros p) throws FalhaConsulta {
            validarAbc(p);
        }

        @Override
        protected GraficoResultado ler(final Connection cx,
                final ConsultaRankingProdutos.Parametros p) throws SQLException {
            return new CurvaAbcDao().grafico(cx, p);
        }

        @Override
        public long quantidadeRegistros(final GraficoResultado r) { return r.itens().size(); }
    }

    /**
     * Owns its connection from construction until close, and only close rolls back the open
     * transaction and releases the connection, so callers must close it.
     */
    public static final class Exportacao implements AutoCloseable {
        private final Connection conexao;
        private final ConsultaRankingProdutos.Parametros parametros;
        private final List<String> cabecalhoEmpresa;
        /**
         * Holds the page read during construction until the first lerPagina(0) hands it out, and
         * is null afterwards.
         */
        private ConsultaRankingProdutos.Resultado primeiraPagina;
        /**
         * Global product count taken from the first page and reported by
         * AbrirExportacao.quantidadeRegistros.
         */
        private int total;
        private boolean fechado;

        private Exportacao(final Connection conexao,
                final ConsultaRankingProdutos.Parametros parametros) throws SQLException {
            this.conexao = conexao;
            this.parametros = parametros;
            try {
                // Autocommit is turned off before the first read so that the first page, the
                // company header and every later page run inside one read-only, repeatable-read
                // transaction.
                conexao.setReadOnly(true);
                conexao.setTransactionIsolation(Connection.TRANSACTION_REPEATABLE_READ);
                conexao.setAutoCommit(false);
                // primeiraPagina is still null at this point, so this call queries page 0 through
                // naPagina instead of returning a cache, and its result then becomes the cache.
                primeiraPagina = lerPagina(0);
                total = primeiraPagina.totalProdutos();
                cabecalhoEmpresa = List.copyOf(new CurvaAbcDao().cabecalhoEmpresa(conexao));
            } catch (final SQLException | RuntimeException e) {
                try { close(); } catch (final SQLException f) { e.addSuppressed(f); }
                throw e;
            }
        }

        /**
         * Guards every public read: a closed export raises IllegalStateException, and an
         * interrupted thread raises CancellationException, with the interrupt flag left set
         * because isInterrupted does not clear it.
         */
        private void conferirAberto() {
            if (fechado) throw new IllegalStateException("Exportação encerrada.");
            if (Thread.currentThread().isInterrupted()) throw new CancellationException();
        }

        /**
         * Page 0 is served from the cache once; a second request for page 0, or any other page,
         * queries again with the stored filters, so lerPagina(0) twice gives the cache and then a
         * fresh query.
         */
        public ConsultaRankingProdutos.Resultado lerPagina(final int pagina) throws SQLException {
            conferirAberto();
            if (pagina < 0) throw new IllegalArgumentException("Página inválida.");
            if (pagina == 0 && primeiraPagina != null) {
                final var r = primeiraPagina;
                primeiraPagina = null;
                return r;
            }
            return new CurvaAbcDao().pagina(conexao, naPagina(parametros, pagina));
        }

        /**
         * Returns the header read during construction without running a query.
         */
        public List<String> cabecalhoEmpresa() throws SQLException {
            conferirAberto();
            return cabecalhoEmpresa;
        }

        @Override
        public void close() throws SQLException {
            if (fechado) return;
            fechado = true;
            primeiraPagina = null;
            try { if (!conexao.getAutoCommit()) conexao.rollback(); }
            finally { conexao.close(); }
        }
    }

    public static final class AbrirExportacao
            implements Consulta<ConsultaRankingProdutos.Parametros, Exportacao> {
        private final ConexaoConsulta.Abertura conexoes;

        public AbrirExportacao() { this(ConexaoConsulta::abrirAtual); }

        public AbrirExportacao(final ConexaoConsulta.Abertura conexoes) {
            this.conexoes = Objects.requireNonNull(conexoes);
        }

        @Override public Descritor<ConsultaRankingProdutos.Parametros, Exportacao> descritor() {
            return ConsultasCurvaAbc.descritor(EXPORTACAO,
                    "Recurso local de exportação ABC em um único snapshot de leitura");
        }

        @Override public void validar(final ConsultaRankingProdutos.Parametros p)
                throws FalhaConsulta {
            validarAbc(p);
        }

        @Override public Exportacao executar(final ConsultaRankingProdutos.Parametros p)
                throws FalhaConsulta {
            try {
                // The opened connection belongs to the returned Exportacao; if construction fails,
                // the constructor has already closed it.
                return new Exportacao(conexoes.abrir(), p);
            } catch (final SQLException e) {
                // Only SQLException is translated. A SQLTimeoutException or SQLState 57014 becomes
                // TEMPO_ESGOTADO, a state in the SQL-standard connection-exception class 08
                // becomes CONEXAO_INDISPONIVEL, and anything else, including a null state, becomes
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
         * Reports the global product count read with the first page, not the size of any one page.
         */
        @Override public long quantidadeRegistros(final Exportacao r) { return r.total; }
    }

    /**
     * Each key pairs the shared parameter type with its own result type.
     */
    public static final Consulta.Chave<ConsultaRankingProdutos.Parametros, ConsultaRankingProdutos.Resultado>
            PAGINA = new Consulta.Chave<>("vendas.curva-abc.pagina.v1",
            ConsultaRankingProdutos.Parametros.class,
            ConsultaRankingProdutos.Resultado.class);
    public static final Consulta.Chave<ConsultaRankingProdutos.Parametros, GraficoResultado>
            GRAFICO = new Consulta.Chave<>("vendas.curva-abc.grafico.v1",
            ConsultaRankingProdutos.Parametros.class, GraficoResultado.class);
    public static final Consulta.Chave<ConsultaRankingProdutos.Parametros, Exportacao>
            EXPORTACAO = new Consulta.Chave<>("vendas.curva-abc.exportacao.v1",
            ConsultaRankingProdutos.Parametros.class, Exportacao.class);

    /**
     * Builds fresh instances, each bound to the default connection opener.
     */
    public static List<Consulta<?, ?>> registrarInternas() {
        return List.of(new Pagina(), new Grafico(), new AbrirExportacao());
    }

    /**
     * Copies every filter from p and replaces only the page number, so a page-0 request with
     * tamanho 50 becomes the page-3 request for the same period, mode, criterion and limits.
     */
    public static ConsultaRankingProdutos.Parametros naPagina(
            final ConsultaRankingProdutos.Parametros p, final int pagina) {
        return new ConsultaRankingProdutos.Parametros(p.periodo(), p.modo(), p.criterio(),
                p.limiteA(), p.limiteB(), pagina, p.tamanho());
    }

    /**
     * All three queries share the validation of ConsultaRankingProdutos, so a change there changes
     * what every ABC query accepts.
     */
    private static void validarAbc(final ConsultaRankingProdutos.Parametros p)
            throws FalhaConsulta {
        new ConsultaRankingProdutos().validar(p);
    }

    /**
     * Reuses the parameter list of the ConsultaRankingProdutos descriptor and appends REGRA to a
     * fixed text, so only the key and the short description differ between queries.
     */
    private static <R> Consulta.Descritor<ConsultaRankingProdutos.Parametros, R> descritor(
            final Consulta.Chave<ConsultaRankingProdutos.Parametros, R> chave, final String descricao) {
        return new Consulta.Descritor<>(chave, descricao,
                new ConsultaRankingProdutos().descritor().parametros(),
                Set.of("relatorio.margem-produtos"),
                "ABC por ID do produto; classificação e totais globais no banco antes do limite de transporte. "
                        + REGRA);
    }
}
