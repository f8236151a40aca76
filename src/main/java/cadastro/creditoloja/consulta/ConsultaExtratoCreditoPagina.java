/*
 * Builds a filtered, paged view of a client's credit statement, plus the client list used to pick
 * that client. ler runs ConsultaExtratoCredito.ler on the same connection, keeps the movements
 * whose date falls inside the inclusive period, sorts them newest first and slices out one page.
 * The current balance passes through unchanged, so it ignores both period and page.
 * ConsultaClientes, registered under OPCOES, gathers active PF and PJ clients into one sorted list
 * of type, id and name.
 */
package cadastro.creditoloja.consulta;

import cadastro.creditoloja.model.MovimentoCreditoLoja;

import conexao.ConexaoConsulta;
import conexao.consulta.ConsultaJdbc;

import consultas.contrato.Consulta;
import consultas.contrato.FalhaConsulta;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Set;

public final class ConsultaExtratoCreditoPagina
        extends ConsultaJdbc<ConsultaExtratoCreditoPagina.Parametros, ConsultaExtratoCreditoPagina.Resultado> {
    /**
     * pagina counts from zero and tamanho is the page size.
     */
    public record Parametros(ConsultaExtratoCredito.Tipo tipo, int cliente, LocalDate inicio,
                             LocalDate fim, int pagina, int tamanho) {}
    /**
     * Carries only id, date, value and the balance after the movement, with no description text.
     */
    public record Movimento(int id, LocalDateTime data, BigDecimal valor, BigDecimal saldoAposMovimento) {}
    /**
     * totalMovimentosPeriodo counts the movements in the period before paging; temMais tells
     * whether a later page has items.
     */
    public record Resultado(List<Movimento> itens, BigDecimal saldoAtual, int totalMovimentosPeriodo,
                            int pagina, int tamanho, boolean temMais) {}
    public record SemParametros() {}
    public record OpcaoCliente(ConsultaExtratoCredito.Tipo tipo, int id, String nome) {}
    public record Opcoes(List<OpcaoCliente> clientes) { public Opcoes { clientes = List.copyOf(clientes); } }

    public static final Consulta.Chave<Parametros, Resultado> CHAVE = new Consulta.Chave<>(
            "financeiro.credito-loja.extrato-paginado.v1", Parametros.class, Resultado.class);
    public static final Consulta.Chave<SemParametros, Opcoes> OPCOES = new Consulta.Chave<>(
            "financeiro.credito-loja.extrato-paginado.clientes.v1", SemParametros.class, Opcoes.class);

    public ConsultaExtratoCreditoPagina() { this(ConexaoConsulta::abrirAtual); }
    public ConsultaExtratoCreditoPagina(ConexaoConsulta.Abertura c) {
        super(new Consulta.Descritor(CHAVE, "Saldo atual e extrato de crédito paginado de um cliente",
                List.of(new Consulta.Parametro("tipo", "Tipo", true, "PF ou PJ."),
                        new Consulta.Parametro("cliente", "int", true, "ID confirmado na busca de clientes."),
                        new Consulta.Parametro("inicio", "LocalDate", true, "Primeiro dia dos movimentos."),
                        new Consulta.Parametro("fim", "LocalDate", true, "Último dia."),
                        new Consulta.Parametro("pagina", "int", true, "Primeira página zero."),
                        new Consulta.Parametro("tamanho", "int", true, "1 a 50.")), Set.of(ConsultaExtratoCredito.PERMISSAO),
                "Saldo atual não depende do período nem da página; saldos dos movimentos calculados pelo extrato original. Sem textos livres de cadastro."), c);
    }
    @Override public void validar(Parametros p) throws FalhaConsulta {
        // Besides non-null fields and a positive client, the period must not be reversed (inicio
        // equal to fim is a one-day period) and tamanho must stay within 1 to 50, which also
        // bounds the offset computed in ler.
        exigir(p != null && p.tipo() != null && p.cliente() > 0 && p.inicio() != null && p.fim() != null
                && !p.inicio().isAfter(p.fim()) && p.pagina() >= 0 && p.tamanho() > 0 && p.tamanho() <= 50);
    }
    @Override protected Resultado ler(Connection cx, Parametros p) throws SQLException {
        // The extrato query is reached through ler with this query's connection, so its own
        // validar does not run here; the checks above already cover type and client.
        ConsultaExtratoCredito.Resultado r = new ConsultaExtratoCredito().ler(cx,
                new ConsultaExtratoCredito.Parametros(p.tipo(), p.cliente()));
        List<Movimento> itens = r.movimentos().stream()
                .filter(m -> m.getDataHora() != null && !m.getDataHora().toLocalDate().isBefore(p.inicio())
                        && !m.getDataHora().toLocalDate().isAfter(p.fim()))
                .sorted(Comparator.comparing(MovimentoCreditoLoja::getDataHora).reversed()
                        .thenComparing(Comparator.comparingInt(MovimentoCreditoLoja::getIdMovimento).reversed()))
                .map(m -> new Movimento(m.getIdMovimento(), m.getDataHora(), m.getValor(), m.getSaldo()))
                .toList();
        // Computed as long so that a large pagina times tamanho cannot overflow int; for example,
        // pagina 2 with tamanho 10 gives offset 20.
        long offset = (long) p.pagina() * p.tamanho();
        // With 25 items, offset 20 yields items 20 to 24, and temMais is false because 30 is not
        // below 25. pagina 3 gives offset 30, which is past the end, so the page is empty instead
        // of failing in subList.
        List<Movimento> pagina = offset >= itens.size() ? List.of()
                : List.copyOf(itens.subList((int) offset, (int) Math.min(itens.size(), offset + p.tamanho())));
        return new Resultado(pagina, r.saldo(), itens.size(), p.pagina(), p.tamanho(), offset + p.tamanho() < itens.size());
    }
    /**
     * Reports the total for the period, not the size of the returned page.
     */
    @Override public long quantidadeRegistros(Resultado r) { return r.totalMovimentosPeriodo(); }

    /**
     * Lists the clients offered for selection; it takes no parameters and returns only type, id
     * and name.
     */
    public static final class ConsultaClientes extends ConsultaJdbc<SemParametros, Opcoes> {
        public ConsultaClientes() { this(ConexaoConsulta::abrirAtual); }
        public ConsultaClientes(ConexaoConsulta.Abertura c) {
            super(new Consulta.Descritor(OPCOES, "Clientes para o extrato de crédito", List.of(),
                    Set.of(ConsultaExtratoCredito.PERMISSAO), "Clientes ativos; retorna somente tipo, ID e nome para a seleção local."), c);
        }
        @Override public void validar(SemParametros p) throws FalhaConsulta { exigir(p != null); }
        @Override protected Opcoes ler(Connection cx, SemParametros p) throws SQLException {
            ArrayList<OpcaoCliente> clientes = new ArrayList<>();
            // PF rows use the nome column and PJ rows the fantasia column; both go into the same
            // list before a single sort.
            carregar(cx, ConsultaExtratoCredito.Tipo.PF, "tbl_clientepf", "id_clientepf", "nome", clientes);
            carregar(cx, ConsultaExtratoCredito.Tipo.PJ, "tbl_clientepj", "id_clientepj", "fantasia", clientes);
            // Sorts by name ignoring case, then by type in enum order (PF before PJ), then by id,
            // so identical names still get a fixed order.
            clientes.sort(Comparator.comparing(OpcaoCliente::nome, String.CASE_INSENSITIVE_ORDER)
                    .thenComparing(OpcaoCliente::tipo).thenComparingInt(OpcaoCliente::id));
            return new Opcoes(clientes);
        }
        private static void carregar(Connection cx, ConsultaExtratoCredito.Tipo tipo, String tabela, String id,
                                     String nome, List<OpcaoCliente> clientes) throws SQLException {
            // Only rows with status 1 and an id above zero are read; the table and column names
            // come from the fixed arguments passed in ler.
            String sql = "SELECT " + id + " AS id," + nome + " AS nome FROM " + tabela
                    + " WHERE status=1 AND " + id + ">0 ORDER BY " + nome + "," + id;
            try (PreparedStatement ps = cx.prepareStatement(sql); ResultSet rs = ps.executeQuery()) {
                while (rs.next()) clientes.add(new OpcaoCliente(tipo, rs.getInt("id"), Objects.toString(rs.getString("nome"), "")));
            }
        }
        @Override public long quantidadeRegistros(Opcoes r) { return r.clientes().size(); }
    }
}
