/*
 * Reads cash-closing records for a date range and an optional operator, then sums the five
 * shortfall columns of each closing. Each closing is classified as having no information, no
 * difference or a difference. ler runs one query over the whole period. resumir then computes the
 * counts and the sum over every row, optionally keeps only the divergent closings, and cuts out
 * the requested page through Agregados. A nested query lists employees for the operator filter.
 * Both queries register a descriptor with a key, their parameters and the same permission.
 */
package relatorio.consulta;

import conexao.ConexaoConsulta;
import conexao.consulta.ConsultaJdbc;

import consultas.contrato.Consulta;
import consultas.contrato.FalhaConsulta;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import relatorio.faturamento.dao.RelatorioFaturamentoDiaADiaDao;

/** Quebras de caixa registradas nos fechamentos do período, paginadas para a tela de homologação. */
public final class ConsultaQuebrasCaixa extends ConsultaJdbc<ConsultaQuebrasCaixa.Parametros, ConsultaQuebrasCaixa.Resultado> {
    public static final String PERMISSAO = ConsultasFechamento.PERMISSAO;
    /**
     * This rule text is returned in every Resultado and is also appended to the descriptor's
     * description.
     */
    static final String REGRA = "Quebra = soma das quebras de cartão, banco, dinheiro, crédito e VR do fechamento."
            + " Sem nenhuma quebra gravada o fechamento fica sem informação e não entra na soma.";

    public record SemParametros() {}
    public record Funcionario(int id, String nome) {}
    public record Funcionarios(List<Funcionario> itens) {
        /**
         * The compact constructor copies the list with List.copyOf, so later changes to the source
         * list do not show. A null list or a null element throws.
         */
        public Funcionarios { itens = List.copyOf(itens); }
    }
    /**
     * funcionario 0 means all operators. pagina starts at 0, and tamanho goes from 1 to 50, as
     * checked in validar.
     */
    public record Parametros(LocalDate inicio, LocalDate fim, int funcionario, boolean somenteDivergentes, int pagina, int tamanho) {}
    public record Item(int id, LocalDateTime fechamento, String operador, BigDecimal quebraTotal, String situacao) {}
    /**
     * The counts and somaQuebrasConhecidas cover the whole period. totalFiltrado and temMais refer
     * to the list after the divergent filter.
     */
    public record Resultado(List<Item> itens, int totalFechamentos, int comDiferenca, int semInformacao,
            BigDecimal somaQuebrasConhecidas, int totalFiltrado, int pagina, int tamanho, boolean temMais, String regra) {}

    /**
     * These keys identify the two queries and fix their parameter and result types.
     */
    public static final Consulta.Chave<Parametros, Resultado> CHAVE =
            new Consulta.Chave<>("caixa.quebras.v1", Parametros.class, Resultado.class);
    public static final Consulta.Chave<SemParametros, Funcionarios> OPCOES =
            new Consulta.Chave<>("caixa.quebras.funcionarios.v1", SemParametros.class, Funcionarios.class);

    public ConsultaQuebrasCaixa() { this(ConexaoConsulta::abrirAtual); }
    public ConsultaQuebrasCaixa(ConexaoConsulta.Abertura c) {
        super(new Consulta.Descritor(CHAVE, "Quebras de caixa por fechamento", List.of(
                new Consulta.Parametro("inicio", "LocalDate", true, "Primeiro dia do fechamento, inclusive."),
                new Consulta.Parametro("fim", "LocalDate", true, "Último dia do fechamento, inclusive."),
                new Consulta.Parametro("funcionario", "int", true, "Operador do caixa; 0 para todos."),
                new Consulta.Parametro("somenteDivergentes", "boolean", true, "Lista só os fechamentos com diferença."),
                new Consulta.Parametro("pagina", "int", true, "Primeira página 0."),
                new Consulta.Parametro("tamanho", "int", true, "1 a 50.")), Set.of(PERMISSAO),
                "Dados existentes; não fecha caixa e não altera valores. " + REGRA), c);
    }

    @Override public void validar(Parametros p) throws FalhaConsulta {
        // The whole condition is passed to exigir as one value. For example, inicio after fim,
        // funcionario -1, pagina -1 or tamanho 51 each make it false.
        exigir(p != null && p.inicio() != null && p.fim() != null && !p.inicio().isAfter(p.fim())
                && p.funcionario() >= 0 && p.pagina() >= 0 && p.tamanho() > 0 && p.tamanho() <= 50);
    }

    @Override protected Resultado ler(Connection cx, Parametros p) throws SQLException {
        // Placeholders 3 and 4 both receive the operator id, and 0 makes the first test true so
        // every operator is listed. The left join keeps closings whose operator row is missing,
        // with nome null. Ordering by time and then by id gives a stable order for paging.
        String sql = "SELECT f.id_fechamentocx, f.fechamento, fu.nome, f.qcartao, f.qcheque, f.qdinheiro, f.qcredito, f.qvr"
                + " FROM tbl_fechamentocx f LEFT JOIN tbl_funcionario fu ON fu.id_funcionario = f.id_funcionario"
                + " WHERE f.fechamento >= ? AND f.fechamento < ? AND (? = 0 OR f.id_funcionario = ?)"
                + " ORDER BY f.fechamento, f.id_fechamentocx";
        List<Item> todos = new ArrayList<>();
        try (PreparedStatement ps = cx.prepareStatement(sql)) {
            // The range is half-open, from the start of inicio to the start of the day after fim.
            // Example: when inicio and fim are the same day D, the range is D 00:00 up to, but
            // excluding, D+1 00:00, so a closing at 23:59 on D is included.
            ps.setTimestamp(1, Timestamp.valueOf(p.inicio().atStartOfDay()));
            ps.setTimestamp(2, Timestamp.valueOf(p.fim().plusDays(1).atStartOfDay()));
            ps.setInt(3, p.funcionario());
            ps.setInt(4, p.funcionario());
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    // Each shortfall column is read as a BigDecimal, and SQL NULL gives null.
                    BigDecimal quebra = quebraTotal(rs.getBigDecimal("qcartao"), rs.getBigDecimal("qcheque"),
                            rs.getBigDecimal("qdinheiro"), rs.getBigDecimal("qcredito"), rs.getBigDecimal("qvr"));
                    todos.add(new Item(rs.getInt("id_fechamentocx"), rs.getTimestamp("fechamento").toLocalDateTime(),
                            rs.getString("nome"), quebra, situacao(quebra)));
                }
            }
        }
        // All rows of the period are loaded before paging because the counts and the sum need the
        // full set.
        return resumir(todos, p);
    }

    /** Soma as quebras gravadas; null quando nenhuma foi gravada. */
    static BigDecimal quebraTotal(BigDecimal... quebras) {
        // The total starts as null, not zero, so a closing with nothing recorded stays distinct
        // from one whose values sum to zero. Example: (null, 5.00, null, -5.00, null) gives 0.00,
        // while five nulls give null.
        BigDecimal total = null;
        for (BigDecimal q : quebras) {
            if (q != null) total = total == null ? q : total.add(q);
        }
        return total;
    }

    static String situacao(BigDecimal quebra) {
        // signum ignores scale, so 0.00 means no difference. Any nonzero total, positive or
        // negative, counts as a difference.
        return quebra == null ? "SEM_INFORMACAO" : quebra.signum() == 0 ? "SEM_DIFERENCA" : "COM_DIFERENCA";
    }

    /** Conta e soma sobre todos os fechamentos do período; filtra os divergentes antes de paginar. */
    static Resultado resumir(List<Item> todos, Parametros p) {
        int comDiferenca = 0, semInformacao = 0;
        BigDecimal soma = BigDecimal.ZERO;
        // Counting runs over every item of the period, whatever somenteDivergentes says.
        for (Item i : todos) {
            if ("COM_DIFERENCA".equals(i.situacao())) comDiferenca++;
            // Closings without information are left out of the sum rather than added as zero.
            // Example: totals 10.00, null, -3.00 and 0 give comDiferenca 2, semInformacao 1 and
            // soma 7.00.
            if (i.quebraTotal() == null) semInformacao++; else soma = soma.add(i.quebraTotal());
        }
        // The filter runs before paging, so the page, totalFiltrado and temMais all refer to the
        // divergent closings only.
        List<Item> filtrados = p.somenteDivergentes()
                ? todos.stream().filter(i -> "COM_DIFERENCA".equals(i.situacao())).toList() : todos;
        // Agregados cuts the page and decides temMais from the filtered size, the page number and
        // the page size.
        return new Resultado(Agregados.pagina(filtrados, p.pagina(), p.tamanho()), todos.size(), comDiferenca,
                semInformacao, soma, filtrados.size(), p.pagina(), p.tamanho(),
                Agregados.mais(filtrados.size(), p.pagina(), p.tamanho()), REGRA);
    }

    /**
     * Reports the filtered total, not the page size and not the whole period.
     */
    @Override public long quantidadeRegistros(Resultado r) { return r.totalFiltrado(); }

    /**
     * A separate query that supplies the employee list for the operator filter, under the same
     * permission.
     */
    public static final class ConsultaFuncionarios extends ConsultaJdbc<SemParametros, Funcionarios> {
        public ConsultaFuncionarios() { this(ConexaoConsulta::abrirAtual); }
        public ConsultaFuncionarios(ConexaoConsulta.Abertura c) {
            super(new Consulta.Descritor(OPCOES, "Funcionários ativos para o filtro de quebras de caixa",
                    List.of(), Set.of(PERMISSAO), "Inclui TODOS com ID 0; nomes em ordem alfabética."), c);
        }
        /**
         * SemParametros has no fields, so there is nothing to check.
         */
        @Override public void validar(SemParametros p) {}
        @Override protected Funcionarios ler(Connection cx, SemParametros p) throws SQLException {
            // Reuses the employee loader of the daily revenue report on the same connection and
            // keeps only the id and the name.
            return new Funcionarios(new RelatorioFaturamentoDiaADiaDao().carregarFuncionario(cx).stream()
                    .map(f -> new Funcionario(f.getIdFuncionario(), f.getFuncionario())).toList());
        }
        @Override public long quantidadeRegistros(Funcionarios r) { return r.itens().size(); }
    }
}
