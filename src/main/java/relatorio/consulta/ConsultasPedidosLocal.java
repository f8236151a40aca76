/*
 * Defines the read-only order report queries under versioned keys, plus a multi-page export
 * session. Pagina, ResumoConsulta, OpcoesConsulta and DetalheConsulta extend ConsultaJdbc with an
 * Abertura, and each ler creates a new PedidosPaginaDao for one read. The three order queries
 * share validarParametros and the same eight-parameter descriptor. AbrirExportacao opens the
 * connection itself and hands it to Exportacao, which keeps one read-only repeatable-read
 * transaction so every page and the summary come from the same view. The caller owns the
 * Exportacao and must close it to roll back and release the connection.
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

import relatorio.pedidorell.dao.PedidosPaginaDao;

/** Casos de uso internos do relatório de pedidos. */
public final class ConsultasPedidosLocal {
    /**
     * Upper bound for tamanho, enforced by validarParametros and repeated in the descriptor text
     * as "up to 50".
     */
    public static final int TAMANHO_PAGINA = 50;
    private ConsultasPedidosLocal() { }

    /**
     * The codes line up with the status strings Resumo looks up: 2 is PEDIDO_ABERTO, and 4, 5 and
     * 7 are the three cancelled states it adds together.
     */
    public enum Situacao {
        TODOS(0), ORCAMENTO(1), PEDIDO_ABERTO(2), FATURADO(3), FATURADO_CANCELADO(4),
        ORCAMENTO_CANCELADO(5), ESTORNO(6), PEDIDO_ABERTO_CANCELADO(7);
        private final int codigo;
        Situacao(int codigo) { this.codigo = codigo; }
        public int codigo() { return codigo; }
    }

    public record Parametros(LocalDate inicio, LocalDate fim, int funcionarioId, Situacao situacao, String busca,
            ConsultaPedidos.Ordem ordem, int pagina, int tamanho) {
        /**
         * Normalizes busca so a null or blank search becomes "", and "  abc " becomes "abc".
         */
        public Parametros { busca = Objects.toString(busca, "").trim(); }
    }
    public record Item(int idPedido, String comanda, String status, LocalDateTime dataHora, BigDecimal valorLiquido,
            String funcionario, String responsavel, BigDecimal dinheiro, BigDecimal debito, BigDecimal credito,
            BigDecimal vrVa, BigDecimal banco, BigDecimal crediario, String vendedor, BigDecimal desconto,
            BigDecimal acrescimo, BigDecimal valorBruto, String cliente, String cpfCnpj, String placa,
            String observacao) {}
    public record ResumoStatus(String status, long quantidade, BigDecimal valor) {}
    public record Pagamentos(BigDecimal dinheiro, BigDecimal debito, BigDecimal credito, BigDecimal vrVa,
            BigDecimal banco, BigDecimal crediario) {}
    public record Resumo(long totalPedidos, BigDecimal valorTotal, BigDecimal valorFaturado, long pedidosFaturados,
            BigDecimal ticketMedio, List<ResumoStatus> situacoes, Pagamentos pagamentos) {
        /**
         * List.copyOf makes the list immutable and rejects a null list or null elements.
         */
        public Resumo { situacoes = List.copyOf(situacoes); }
        /**
         * Returns the first entry with an equal status, or a zero entry when the status is absent,
         * so the getters below never see a missing group.
         */
        private ResumoStatus situacao(String codigo) {
            return situacoes.stream().filter(s -> s.status().equals(codigo)).findFirst()
                    .orElse(new ResumoStatus(codigo, 0L, BigDecimal.ZERO));
        }
        public long pedidosAbertos() { return situacao("2").quantidade(); }
        public BigDecimal valorAberto() { return situacao("2").valor(); }
        /**
         * For example, groups "4" with 2 orders and "7" with 1, and no "5" group, give 2 + 0 + 1 =
         * 3.
         */
        public long pedidosCancelados() {
            return situacao("4").quantidade() + situacao("5").quantidade() + situacao("7").quantidade();
        }
        public BigDecimal valorCancelado() {
            return situacao("4").valor().add(situacao("5").valor()).add(situacao("7").valor());
        }
    }
    public record Resultado(List<Item> itens, Resumo resumo, int pagina, int tamanho, boolean temMais) {
        public Resultado { itens = List.copyOf(itens); }
    }
    public record SemParametros() { }
    public record Funcionario(int id, String nome) { }
    public record Opcoes(List<Funcionario> funcionarios) {
        public Opcoes { funcionarios = List.copyOf(funcionarios); }
    }
    public record DetalheParametros(int idPedido) { }
    public record DetalheResultado(int idPedido, String xml) { }

    /**
     * Each key ties a stable string identifier to the parameter and result classes the registered
     * query must use.
     */
    public static final Consulta.Chave<Parametros, Resultado> PAGINA =
            new Consulta.Chave<>("vendas.pedidos.pagina.v1", Parametros.class, Resultado.class);
    public static final Consulta.Chave<Parametros, Resumo> RESUMO =
            new Consulta.Chave<>("vendas.pedidos.resumo.v1", Parametros.class, Resumo.class);
    public static final Consulta.Chave<Parametros, Exportacao> EXPORTACAO =
            new Consulta.Chave<>("vendas.pedidos.exportacao.v1", Parametros.class, Exportacao.class);
    public static final Consulta.Chave<SemParametros, Opcoes> OPCOES =
            new Consulta.Chave<>("vendas.pedidos.opcoes-local.v1", SemParametros.class, Opcoes.class);
    public static final Consulta.Chave<DetalheParametros, DetalheResultado> DETALHE =
            new Consulta.Chave<>("vendas.pedidos.detalhe-local.v1", DetalheParametros.class, DetalheResultado.class);

    /**
     * Builds fresh instances on each call, all opening connections through
     * ConexaoConsulta::abrirAtual.
     */
    public static List<Consulta<?, ?>> registrarInternas() {
        return List.of(new Pagina(), new ResumoConsulta(), new AbrirExportacao(), new OpcoesConsulta(),
                new DetalheConsulta());
    }

    /**
     * Copies every field but pagina; the Parametros constructor trims busca again, which changes
     * nothing because it is already trimmed.
     */
    public static Parametros naPagina(Parametros p, int pagina) {
        return new Parametros(p.inicio(), p.fim(), p.funcionarioId(), p.situacao(), p.busca(), p.ordem(),
                pagina, p.tamanho());
    }
    /**
     * Rejects an inverted range, a negative employee, page or size, null situacao or ordem, and
     * sizes outside 1..50. fim must be before LocalDate.MAX, leaving room for the next-day 04h end
     * of the window. Examples: inicio after fim fails, tamanho 51 fails, pagina 0 with tamanho 50
     * passes.
     */
    private static void validarParametros(Parametros p) throws FalhaConsulta {
        if (p == null || p.inicio() == null || p.fim() == null || p.inicio().isAfter(p.fim())
                || !p.fim().isBefore(LocalDate.MAX) || p.funcionarioId() < 0
                || p.situacao() == null || p.ordem() == null || p.pagina() < 0
                || p.tamanho() < 1 || p.tamanho() > TAMANHO_PAGINA) {
            throw new FalhaConsulta(ResultadoConsulta.CodigoErro.PARAMETROS_INVALIDOS);
        }
    }
    /**
     * Every order query gets the "relatorio.pedidos" set and the same note on the 04h window and
     * the status rules for totals.
     */
    private static <P,R> Consulta.Descritor<P,R> descritor(Consulta.Chave<P,R> chave, String descricao,
            List<Consulta.Parametro> parametros) {
        return new Consulta.Descritor<>(chave, descricao, parametros, Set.of("relatorio.pedidos"),
                "Somente leitura. Janela 04h até 04h do dia seguinte inclusivo. Faturamento status 3+6; "
                + "quantidade faturada só 3; pagamentos de todos os status. Resumos sobre todo o filtro.");
    }
    /**
     * PAGINA, RESUMO and EXPORTACAO share this parameter list, matching the single Parametros
     * record they all validate.
     */
    private static <R> Consulta.Descritor<Parametros,R> descritorPagina(Consulta.Chave<Parametros,R> chave,
            String descricao) {
        return descritor(chave, descricao, List.of(
                new Consulta.Parametro("inicio", "LocalDate", true, "Início às 04h."),
                new Consulta.Parametro("fim", "LocalDate", true, "04h do dia seguinte inclusivo."),
                new Consulta.Parametro("funcionarioId", "int", true, "Zero inclui todos; ID distingue homônimos."),
                new Consulta.Parametro("situacao", "Situacao", true, "Status ou todos."),
                new Consulta.Parametro("busca", "String", false, "Todas as palavras, preservando acentos."),
                new Consulta.Parametro("ordem", "Ordem", true, "Ordenação permitida."),
                new Consulta.Parametro("pagina", "int", true, "Página a partir de zero."),
                new Consulta.Parametro("tamanho", "int", true, "Até 50 pedidos.")));
    }

    public static final class Pagina extends ConsultaJdbc<Parametros,Resultado> {
        public Pagina() { this(ConexaoConsulta::abrirAtual); }
        public Pagina(ConexaoConsulta.Abertura abrir) {
            super(descritorPagina(PAGINA, "Pedidos paginados no SQL"), abrir);
        }
        @Override public void validar(Parametros p) throws FalhaConsulta { validarParametros(p); }
        /**
         * A new DAO per call, working on the connection handed in.
         */
        @Override protected Resultado ler(Connection cx, Parametros p) throws SQLException {
            return new PedidosPaginaDao().pagina(cx, p);
        }
        /**
         * Counts only the orders on this page, not the whole filter.
         */
        @Override public long quantidadeRegistros(Resultado r) { return r.itens().size(); }
    }

    public static final class ResumoConsulta extends ConsultaJdbc<Parametros,Resumo> {
        public ResumoConsulta() { this(ConexaoConsulta::abrirAtual); }
        public ResumoConsulta(ConexaoConsulta.Abertura abrir) {
            super(descritorPagina(RESUMO, "Resumo global por status e formas de pagamento"), abrir);
        }
        @Override public void validar(Parametros p) throws FalhaConsulta { validarParametros(p); }
        /**
         * The summary covers the whole filter; pagina and tamanho still pass through the same
         * validation.
         */
        @Override protected Resumo ler(Connection cx, Parametros p) throws SQLException {
            return new PedidosPaginaDao().resumo(cx, p);
        }
        /**
         * Counts status groups in the summary, not orders.
         */
        @Override public long quantidadeRegistros(Resumo r) { return r.situacoes().size(); }
    }

    public static final class OpcoesConsulta extends ConsultaJdbc<SemParametros,Opcoes> {
        public OpcoesConsulta() { this(ConexaoConsulta::abrirAtual); }
        public OpcoesConsulta(ConexaoConsulta.Abertura abrir) {
            super(ConsultasPedidosLocal.descritor(OPCOES, "Funcionários ativos identificados por ID", List.of()), abrir);
        }
        /**
         * Takes no parameters, so any input, including null, is accepted.
         */
        @Override public void validar(SemParametros p) { }
        @Override protected Opcoes ler(Connection cx, SemParametros p) throws SQLException {
            return new PedidosPaginaDao().opcoes(cx);
        }
        @Override public long quantidadeRegistros(Opcoes r) { return r.funcionarios().size(); }
    }

    public static final class DetalheConsulta extends ConsultaJdbc<DetalheParametros,DetalheResultado> {
        public DetalheConsulta() { this(ConexaoConsulta::abrirAtual); }
        public DetalheConsulta(ConexaoConsulta.Abertura abrir) {
            super(ConsultasPedidosLocal.descritor(DETALHE, "XML do pedido selecionado",
                    List.of(new Consulta.Parametro("idPedido", "int", true, "ID positivo do pedido."))), abrir);
        }
        /**
         * Only a non-null request with a positive idPedido satisfies the condition passed to
         * exigir.
         */
        @Override public void validar(DetalheParametros p) throws FalhaConsulta { exigir(p != null && p.idPedido() > 0); }
        @Override protected DetalheResultado ler(Connection cx, DetalheParametros p) throws SQLException {
            return new PedidosPaginaDao().detalhe(cx, p.idPedido());
        }
        /**
         * A pedido without XML counts as zero records, otherwise one.
         */
        @Override public long quantidadeRegistros(DetalheResultado r) { return r.xml() == null ? 0 : 1; }
    }

    /** Cria uma sessão read-only com uma transação e um ponto de visão comuns a todas as páginas. */
    public static final class AbrirExportacao implements Consulta<Parametros,Exportacao> {
        private final ConexaoConsulta.Abertura abrir;
        public AbrirExportacao() { this(ConexaoConsulta::abrirAtual); }
        /**
         * Fails at construction if no Abertura is given, rather than at the first execution.
         */
        public AbrirExportacao(ConexaoConsulta.Abertura abrir) { this.abrir = Objects.requireNonNull(abrir); }
        @Override public Consulta.Descritor<Parametros,Exportacao> descritor() {
            return descritorPagina(EXPORTACAO, "Exportação de pedidos em um snapshot");
        }
        @Override public void validar(Parametros p) throws FalhaConsulta { validarParametros(p); }
        /**
         * Maps SQLException by kind: SQLTimeoutException or state "57014" become TEMPO_ESGOTADO,
         * states starting with "08" (for example "08006") become CONEXAO_INDISPONIVEL, and
         * anything else, including a null state, becomes FALHA_TECNICA. RuntimeExceptions pass
         * through unwrapped. When the constructor fails after opening, it has already closed the
         * connection itself.
         */
        @Override public Exportacao executar(Parametros p) throws FalhaConsulta {
            try { return new Exportacao(abrir.abrir(), p); } catch (SQLException e) {
                String sql = e.getSQLState();
                throw new FalhaConsulta(e instanceof SQLTimeoutException || "57014".equals(sql) ?
                        ResultadoConsulta.CodigoErro.TEMPO_ESGOTADO : sql != null && sql.startsWith("08") ?
                        ResultadoConsulta.CodigoErro.CONEXAO_INDISPONIVEL : ResultadoConsulta.CodigoErro.FALHA_TECNICA);
            }
        }
        /**
         * Reports the total orders of the whole filter from the summary, not the size of one page.
         */
        @Override public long quantidadeRegistros(Exportacao r) { return r.resumo.totalPedidos(); }
    }

    /** Sessão única de exportação; o snapshot fica aberto até close(). */
    public static final class Exportacao implements AutoCloseable {
        /**
         * Owned by the session from construction on; only close() releases it.
         */
        private final Connection conexao;
        private final Parametros parametros;
        private final Resumo resumo;
        private final List<String> cabecalhoEmpresa;
        /**
         * First page read during construction, handed out once and then cleared.
         */
        private Resultado primeiraPagina;
        private boolean fechado;
        /**
         * Order matters: read-only, repeatable read and autocommit off are set before any read, so
         * the first page, summary and company header share one transaction. The stored parameters
         * are forced to page 0. On any failure the session closes itself and rethrows the original
         * exception, with a close failure attached as suppressed.
         */
        private Exportacao(Connection cx, Parametros p) throws SQLException {
            this.conexao = cx; this.parametros = naPagina(p, 0);
            try {
                cx.setReadOnly(true); cx.setTransactionIsolation(Connection.TRANSACTION_REPEATABLE_READ);
                cx.setAutoCommit(false); conferirAberto();
                PedidosPaginaDao dao = new PedidosPaginaDao();
                primeiraPagina = dao.pagina(cx, parametros); resumo = primeiraPagina.resumo();
                cabecalhoEmpresa = List.copyOf(dao.cabecalhoEmpresa(cx));
            } catch (SQLException | RuntimeException e) {
                try { close(); } catch (SQLException f) { e.addSuppressed(f); } throw e;
            }
        }
        /**
         * isInterrupted leaves the interrupt flag set, so later checks still see it; a closed
         * session fails before the interruption test.
         */
        private void conferirAberto() {
            if (fechado) throw new IllegalStateException("Exportação encerrada.");
            if (Thread.currentThread().isInterrupted()) throw new CancellationException();
        }
        /**
         * The first request for page 0 returns the cached page; a later request for page 0 queries
         * again. Other pages pass the stored resumo to the DAO, so each page carries the same
         * totals as the first.
         */
        public Resultado lerPagina(int pagina) throws SQLException {
            conferirAberto(); if (pagina < 0) throw new IllegalArgumentException("Página inválida.");
            if (pagina == 0 && primeiraPagina != null) { Resultado r = primeiraPagina; primeiraPagina = null; return r; }
            return new PedidosPaginaDao().pagina(conexao, naPagina(parametros, pagina), resumo);
        }
        public Resumo resumo() { conferirAberto(); return resumo; }
        public List<String> cabecalhoEmpresa() { conferirAberto(); return cabecalhoEmpresa; }
        /**
         * Safe to call again: the flag makes later calls return at once. It rolls back only when
         * autocommit is off, and the finally block closes the connection even if the rollback
         * throws.
         */
        @Override public void close() throws SQLException { if (fechado) return; fechado = true; primeiraPagina = null;
            try { if (!conexao.getAutoCommit()) conexao.rollback(); } finally { conexao.close(); } }
    }
}
