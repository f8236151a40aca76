/*
 * Builds a yearly management income statement with twelve monthly values per line. Revenue comes
 * from RelatorioFaturamentoDiaADiaDao's monthly totals. Expenses come from payables grouped by
 * competence month into a group, subgroup and description tree. The tree is flattened into ordered
 * lines: revenue, total expenses, each group followed by its subgroups and their expenses, and
 * finally revenue minus expenses per month. Insertion-ordered maps keep the tree in the order of
 * the SQL ORDER BY.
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
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import relatorio.faturamento.dao.RelatorioFaturamentoDiaADiaDao;
import relatorio.faturamento.model.RegistroFaturamento;

public final class ConsultaDre
        extends ConsultaJdbc<ConsultaDre.Parametros, ConsultaDre.Resultado> {

    public static final String PERMISSAO = "relatorio.dre";

    public record Parametros(int ano) {}

    /**
     * Marks the level of each line so a reader can tell subtotals (GRUPO, SUBGRUPO) from leaf
     * DESPESA lines and avoid adding them again.
     */
    public enum Tipo {
        FATURAMENTO,
        DESPESAS,
        GRUPO,
        SUBGRUPO,
        DESPESA,
        RESULTADO
    }

    /**
     * meses holds twelve values, index 0 being January. The constructor makes an immutable copy,
     * and List.copyOf rejects null elements. total adds up the twelve months.
     */
    public record Linha(String descricao, Tipo tipo, List<BigDecimal> meses) {

        public Linha {
            meses = List.copyOf(meses);
        }

        public BigDecimal total() {
            return meses.stream().reduce(BigDecimal.ZERO, BigDecimal::add);
        }
    }

    public record Resultado(int ano, List<Linha> linhas) {

        public Resultado {
            linhas = List.copyOf(linhas);
        }
    }

    public static final Consulta.Chave<Parametros, Resultado> CHAVE =
            new Consulta.Chave<>("financeiro.dre.v1", Parametros.class, Resultado.class);

    public ConsultaDre() {
        this(ConexaoConsulta::abrirAtual);
    }

    public ConsultaDre(ConexaoConsulta.Abertura conexoes) {
        super(
                new Consulta.Descritor(
                        CHAVE,
                        "DRE gerencial anual",
                        List.of(
                                new Consulta.Parametro(
                                        "ano",
                                        "int",
                                        true,
                                        "Ano de 1 a 9999, sem limite no ano atual.")),
                        Set.of(PERMISSAO),
                        "Faturamento da consulta atual; despesas pelo "
                                + "valor original e competencia, pagas ou abertas. "
                                + "Sem substituicao de competencia nula. "
                                + "Subtotais nao sao somados novamente."),
                conexoes);
    }

    @Override
    public void validar(Parametros p) throws FalhaConsulta {
        // The 1..9999 range keeps LocalDate.of and the plusYears(1) end bound in ler within
        // LocalDate's valid years.
        exigir(p != null && p.ano() >= 1 && p.ano() <= 9999);
    }

    @Override
    protected Resultado ler(Connection cx, Parametros p) throws SQLException {
        LocalDate inicio = LocalDate.of(p.ano(), 1, 1);
        List<RegistroFaturamento> faturamento =
                new RelatorioFaturamentoDiaADiaDao()
                        .carregarTotaisMensais(cx, p.ano());
        // Every month starts at zero, so a month with no revenue or no expense still reports 0
        // rather than null.
        BigDecimal[] receitas = zeros();
        BigDecimal[] despesas = zeros();
        BigDecimal[] resultado = zeros();
        // Each monthly record writes its month's slot (month 1 goes to index 0). A second record
        // for the same month would overwrite the first rather than add to it.
        for (RegistroFaturamento r : faturamento) {
            receitas[r.getData().getMonthValue() - 1] = r.getFaturamento();
        }

        // Group nodes keyed by group id. The LinkedHashMap keeps first-seen order, which follows
        // the query's ORDER BY on name.
        LinkedHashMap<Integer, No> grupos = new LinkedHashMap<>();
        // The LEFT JOINs keep payables that lack a description, subgroup or group; their ids come
        // back null and their names fall back to defaults. The competence range is half-open over
        // the year. A null competence fails the comparisons, so such payables are left out.
        String sql =
                """
                SELECT g.id_grupo_despesa AS grupo_id, g.nome AS grupo,
                       s.id_caixadespesa AS subgrupo_id, s.despesa AS subgrupo,
                       c.id_descricaodespesa AS despesa_id, d.descricao AS despesa,
                       EXTRACT(MONTH FROM c.competencia) AS mes, SUM(c.valor) AS valor
                  FROM tbl_contaspg c
                  LEFT JOIN tbl_descricaodespesa d ON d.id_descricaodespesa = c.id_descricaodespesa
                  LEFT JOIN tbl_caixadespesas s ON s.id_caixadespesa = d.id_caixadespesa
                  LEFT JOIN tbl_grupo_despesa g ON g.id_grupo_despesa = s.id_grupo_despesa
                 WHERE c.competencia >= ? AND c.competencia < ?
                 GROUP BY g.id_grupo_despesa, g.nome, s.id_caixadespesa, s.despesa,
                          c.id_descricaodespesa, d.descricao, EXTRACT(MONTH FROM c.competencia)
                 ORDER BY g.nome, g.id_grupo_despesa, s.despesa, s.id_caixadespesa, d.descricao, c.id_descricaodespesa, mes
                """;
        try (PreparedStatement ps = cx.prepareStatement(sql)) {
            ps.setObject(1, inicio);
            ps.setObject(2, inicio.plusYears(1));
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    // EXTRACT gives 1..12, shifted here to a 0..11 array index. The WHERE clause
                    // keeps competence inside the year, so the index stays in range.
                    int mes = rs.getInt("mes") - 1;
                    BigDecimal valor =
                            Objects.requireNonNullElse(rs.getBigDecimal("valor"), BigDecimal.ZERO);
                    String grupoNome = nome(rs.getString("grupo"), "Sem grupo");
                    String subgrupoNome = nome(rs.getString("subgrupo"), "Sem subgrupo");
                    String despesaNome = nome(rs.getString("despesa"), "Sem descrição");
                    // HashMap-based maps accept a null key, so every row without a group lands in
                    // one shared "Sem grupo" node; the same holds one level down. A node's name
                    // comes from the first row seen for its id.
                    No grupo =
                            grupos.computeIfAbsent(
                                    (Integer) rs.getObject("grupo_id"),
                                    k -> new No(grupoNome));
                    No subgrupo =
                            grupo.filhos.computeIfAbsent(
                                    (Integer) rs.getObject("subgrupo_id"),
                                    k -> new No(subgrupoNome));
                    No despesa =
                            subgrupo.filhos.computeIfAbsent(
                                    (Integer) rs.getObject("despesa_id"),
                                    k -> new No(despesaNome));
                    // Each row's value is added at all three levels and to the overall expense
                    // total, which makes group and subgroup lines subtotals of their children.
                    grupo.somar(mes, valor);
                    subgrupo.somar(mes, valor);
                    despesa.somar(mes, valor);
                    despesas[mes] = despesas[mes].add(valor);
                }
            }
        }

        ArrayList<Linha> linhas = new ArrayList<>();
        linhas.add(new Linha("Faturamento", Tipo.FATURAMENTO, List.of(receitas)));
        linhas.add(new Linha("Despesas totais", Tipo.DESPESAS, List.of(despesas)));
        for (No grupo : grupos.values()) {
            linhas.add(grupo.linha(Tipo.GRUPO));
            for (No subgrupo : grupo.filhos.values()) {
                linhas.add(subgrupo.linha(Tipo.SUBGRUPO));
                for (No despesa : subgrupo.filhos.values()) {
                    linhas.add(despesa.linha(Tipo.DESPESA));
                }
            }
        }
        // Per-month result is revenue minus total expenses; for example, revenue 1000 and expenses
        // 300 give 700 for that month.
        for (int i = 0; i < 12; i++) {
            resultado[i] = receitas[i].subtract(despesas[i]);
        }
        linhas.add(new Linha("Resultado gerencial", Tipo.RESULTADO, List.of(resultado)));
        return new Resultado(p.ano(), linhas);
    }

    /**
     * Treats null and blank text alike and returns the given default label.
     */
    private static String nome(String valor, String padrao) {
        return valor == null || valor.isBlank() ? padrao : valor;
    }

    private static BigDecimal[] zeros() {
        BigDecimal[] valores = new BigDecimal[12];
        Arrays.fill(valores, BigDecimal.ZERO);
        return valores;
    }

    /**
     * A node of the expense tree. meses accumulates its monthly sums, and filhos holds the next
     * level down, keyed by id in insertion order.
     */
    private static final class No {
        final String nome;
        final BigDecimal[] meses = zeros();
        final Map<Integer, No> filhos = new java.util.LinkedHashMap<>();

        No(String nome) {
            this.nome = nome;
        }

        void somar(int mes, BigDecimal valor) {
            meses[mes] = meses[mes].add(valor);
        }

        /**
         * List.of copies the array's current values, so the line is a snapshot of the node's
         * totals.
         */
        Linha linha(Tipo tipo) {
            return new Linha(nome, tipo, List.of(meses));
        }
    }

    @Override
    public long quantidadeRegistros(Resultado resultado) {
        // Counts every line, including the fixed revenue, total-expense and result lines.
        return resultado.linhas().size();
    }
}
