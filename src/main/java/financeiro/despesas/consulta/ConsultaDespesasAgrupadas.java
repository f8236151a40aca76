/*
 * Totals expense titles per group over a calendar period, filtered by either payment date or due
 * date, and returns one page of those groups. ler builds SQL whose date column and sort column
 * depend on dataBase, binds an exclusive upper timestamp, and reads every matching group. While
 * reading, it adds each row into the overall totals, then slices the in-memory list into the
 * requested page. The totals and quantidadeRegistros therefore cover all groups, not just the page
 * returned.
 */
package financeiro.despesas.consulta;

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
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/// Total, por categoria de despesa, dos títulos filtrados.
///
/// Os campos são `Consulta.Parametro` do descritor. O período é um intervalo
/// inclusivo de calendário; a data pode ser vencimento ou pagamento. Os totais
/// de cada página são globais aos títulos filtrados, e o pago não substitui o
/// previsto. A chamada não calcula lucro líquido.
public final class ConsultaDespesasAgrupadas
        extends ConsultaJdbc<ConsultaDespesasAgrupadas.Parametros,
        ConsultaDespesasAgrupadas.Resultado> {

    /// Campo calendário usado para o período da consulta.
    public enum DataBase { PAGAMENTO, VENCIMENTO }

    /// Critérios da agregação; `grupo` zero significa todas.
    public record Parametros(LocalDate inicio, LocalDate fim, DataBase dataBase,
            int grupo, int pagina, int tamanho) {}
    /**
     * titulos counts the titles; valorPrevisto sums valor over all of them, valorPago sums valorpg
     * over paid ones only, and valorAberto sums valor over unpaid ones only.
     */
    public record Item(int grupo, String categoria, long titulos, BigDecimal valorPrevisto,
            BigDecimal valorPago, BigDecimal valorAberto) {}
    /**
     * totalGrupos and the three totals are taken before paging. regra carries a readable statement
     * of the date and total rules.
     */
    public record Resultado(List<Item> itens, int totalGrupos, BigDecimal valorPrevisto,
            BigDecimal valorPago, BigDecimal valorAberto, int pagina, int tamanho,
            boolean temMais, String regra) {}

    public static final Consulta.Chave<Parametros, Resultado> CHAVE =
            new Consulta.Chave<>("financeiro.despesas-agrupadas.v1", Parametros.class,
                    Resultado.class);

    public ConsultaDespesasAgrupadas() { this(ConexaoConsulta::abrirAtual); }
    public ConsultaDespesasAgrupadas(ConexaoConsulta.Abertura abertura) {
        super(new Consulta.Descritor(CHAVE,
                "Despesas por categoria, por pagamento ou vencimento",
                List.of(new Consulta.Parametro("inicio", "LocalDate", true, "Primeiro dia."),
                        new Consulta.Parametro("fim", "LocalDate", true, "Último dia."),
                        new Consulta.Parametro("dataBase", "DataBase", true,
                                "PAGAMENTO para quanto gastamos; VENCIMENTO para compromissos do período."),
                        new Consulta.Parametro("grupo", "int", true, "0 todos ou ID da categoria."),
                        new Consulta.Parametro("pagina", "int", true, "Zero na primeira página."),
                        new Consulta.Parametro("tamanho", "int", true, "1 a 50.")),
                Set.of("financeiro.despesas.consulta"),
                "Totais e agregação sobre todos os lançamentos filtrados. "
                        + "Valor pago não é valor previsto. Não calcula lucro líquido."),
                abertura);
    }

    @Override public void validar(Parametros p) throws FalhaConsulta {
        // tamanho must be 1 to 50 and pagina non-negative, and grupo 0 selects every group.
        exigir(p != null && p.inicio() != null && p.fim() != null && !p.inicio().isAfter(p.fim())
                && p.dataBase() != null && p.grupo() >= 0 && p.pagina() >= 0
                && p.tamanho() > 0 && p.tamanho() <= 50);
    }
    @Override protected Resultado ler(Connection cx, Parametros p) throws SQLException {
        // The column is spliced in as text because a placeholder cannot name a column. It is
        // always one of two fixed literals chosen by the enum.
        String data = p.dataBase() == DataBase.PAGAMENTO ? "c.pagou" : "c.vencimento";
        // With PAGAMENTO, unpaid titles have a null pagou and fail the WHERE comparison, so aberto
        // comes out as zero in that mode. Sorting by pago or previsto, with ties broken by id,
        // keeps page boundaries stable between calls.
        String sql = "SELECT g.id_grupo_despesa AS id,g.nome,count(*) AS titulos,"
                + "coalesce(sum(c.valor),0) AS previsto,"
                + "coalesce(sum(CASE WHEN c.pagou IS NOT NULL THEN c.valorpg ELSE 0 END),0) AS pago,"
                + "coalesce(sum(CASE WHEN c.pagou IS NULL THEN c.valor ELSE 0 END),0) AS aberto "
                + "FROM tbl_contaspg c JOIN tbl_descricaodespesa d "
                + "ON d.id_descricaodespesa=c.id_descricaodespesa "
                + "JOIN tbl_caixadespesas s ON s.id_caixadespesa=d.id_caixadespesa "
                + "JOIN tbl_grupo_despesa g ON g.id_grupo_despesa=s.id_grupo_despesa "
                + "WHERE " + data + ">=? AND " + data + "<? AND (?=0 OR g.id_grupo_despesa=?) "
                + "GROUP BY g.id_grupo_despesa,g.nome ORDER BY "
                + (p.dataBase() == DataBase.PAGAMENTO ? "pago" : "previsto") + " DESC,"
                + "g.id_grupo_despesa";
        ArrayList<Item> itens = new ArrayList<>(); BigDecimal previsto = BigDecimal.ZERO;
        BigDecimal pago = BigDecimal.ZERO, aberto = BigDecimal.ZERO;
        try (PreparedStatement ps = cx.prepareStatement(sql)) {
            ps.setTimestamp(1, Timestamp.valueOf(p.inicio().atStartOfDay()));
            // The upper bound is the day after fim at midnight, exclusive. For a one-day period D
            // this covers D 00:00 up to but not including the next midnight, which makes fim
            // inclusive.
            ps.setTimestamp(2, Timestamp.valueOf(p.fim().plusDays(1).atStartOfDay()));
            // The group is bound twice for "?=0 OR id=?", so passing 0 disables the filter.
            ps.setInt(3, p.grupo()); ps.setInt(4, p.grupo());
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    Item i = new Item(rs.getInt("id"), rs.getString("nome"), rs.getLong("titulos"),
                            rs.getBigDecimal("previsto"), rs.getBigDecimal("pago"),
                            rs.getBigDecimal("aberto"));
                    // Totals accumulate over every row before slicing, which is why they do not
                    // depend on the page chosen.
                    itens.add(i); previsto = previsto.add(i.valorPrevisto());
                    pago = pago.add(i.valorPago()); aberto = aberto.add(i.valorAberto());
                }
            }
        }
        // The product is computed as a long so that a large pagina times tamanho cannot overflow
        // int. For pagina 3 and tamanho 10 the page starts at item 30: with 35 groups it returns
        // items 30 to 34 and temMais is false, while with 45 groups it returns items 30 to 39 and
        // temMais is true.
        long inicio = (long) p.pagina() * p.tamanho();
        // A start at or beyond the end gives an empty page. Otherwise List.copyOf copies the slice
        // so the result is not a view of the full list.
        List<Item> pagina = inicio >= itens.size() ? List.of()
                : List.copyOf(itens.subList((int) inicio,
                (int) Math.min(itens.size(), inicio + p.tamanho())));
        return new Resultado(pagina, itens.size(), previsto, pago, aberto, p.pagina(),
                p.tamanho(), inicio + p.tamanho() < itens.size(),
                "Datas inclusivas por " + p.dataBase() + ". Totais antes da página; "
                        + "pagamento considera apenas títulos pagos.");
    }
    /**
     * Reports every matching group rather than the page size.
     */
    @Override public long quantidadeRegistros(Resultado r) { return r.totalGrupos(); }
}
