/*
 * Ranks the products returned by the margin query by quantity, revenue or margin and splits them
 * into ABC classes by cumulative share. ler fetches the period's rows through ConsultaMargem and
 * hands them to calcular. calcular sorts the whole list, then sums the total and the positive-only
 * base in a first pass. A second pass needs that base to assign positions, classes and
 * percentages. Paging is applied only to the finished list, so totals, positions and class
 * summaries are the same on every page.
 */
package relatorio.consulta;

import conexao.ConexaoConsulta;
import conexao.consulta.ConsultaJdbc;

import consultas.contrato.Consulta;
import consultas.contrato.FalhaConsulta;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;

import relatorio.mragemcontribuicao.model.RelatorioFatPorItensObjeto;

public final class ConsultaRankingProdutos
        extends ConsultaJdbc<ConsultaRankingProdutos.Parametros, ConsultaRankingProdutos.Resultado> {
    public enum Modo { RANKING, ABC }
    public enum Criterio { QUANTIDADE, FATURAMENTO, MARGEM }

    public record Parametros(ConsultaMargem.Parametros periodo, Modo modo, Criterio criterio,
            int limiteA, int limiteB, int pagina, int tamanho) {}

    public record Item(int posicao, String idProduto, String codigoBarras, String produto,
            String categoria, BigDecimal quantidade, BigDecimal faturamento, BigDecimal margem,
            BigDecimal valor, BigDecimal participacaoPercentual, BigDecimal acumuladoPercentual,
            String classe) {}

    public record Classe(String classe, int produtos, BigDecimal valor) {}

    public record Resultado(List<Item> itens, int totalProdutos, BigDecimal totalCriterio,
            BigDecimal basePositivaAbc, List<Classe> classes, int pagina, int tamanho,
            boolean temMais, String regra) {}

    public static final Consulta.Chave<Parametros, Resultado> CHAVE =
            new Consulta.Chave<>("vendas.ranking-abc-produtos.v1", Parametros.class, Resultado.class);

    public ConsultaRankingProdutos() { this(ConexaoConsulta::abrirAtual); }
    public ConsultaRankingProdutos(ConexaoConsulta.Abertura c) {
        super(new Consulta.Descritor(CHAVE, "Produtos mais vendidos e curva ABC por quantidade, faturamento ou margem",
                List.of(new Consulta.Parametro("periodo", "Parametros", true,
                        "Período e filtros da margem. Este ano: início do ano até referência."),
                        new Consulta.Parametro("modo", "Modo", true,
                        "RANKING para top N; ABC para classes e participação acumulada."),
                        new Consulta.Parametro("criterio", "Criterio", true,
                        "Mais vendidos significa QUANTIDADE, salvo valor/faturamento explícito."),
                        new Consulta.Parametro("limiteA", "int", true, "Percentual acumulado da classe A, normalmente 80."),
                        new Consulta.Parametro("limiteB", "int", true, "Percentual acumulado até B, normalmente 95."),
                        new Consulta.Parametro("pagina", "int", true, "Zero é a primeira página."),
                        new Consulta.Parametro("tamanho", "int", true, "1 a 50. Para top 3: tamanho 3, página 0.")),
                Set.of("relatorio.margem-produtos"),
                "Conjunto completo agregado e ordenado antes de limitar. Status 3 ou 6 e corte da margem. Não subtrai devoluções novamente. Totais globais e resumos ABC independem da página."), c);
    }
    /**
     * Besides the period check, the ABC limits must satisfy 0 < limiteA < limiteB < 100, so 80 and
     * 95 pass while 80 and 80 fail; page size is 1 to 50.
     */
    @Override public void validar(Parametros p) throws FalhaConsulta {
        exigir(p != null); ConsultaMargem.validarPeriodo(p.periodo());
        exigir(p.modo() != null && p.criterio() != null && p.limiteA() > 0
                && p.limiteA() < p.limiteB() && p.limiteB() < 100 && p.pagina() >= 0
                && p.tamanho() > 0 && p.tamanho() <= 50);
    }
    @Override protected Resultado ler(Connection cx, Parametros p) throws SQLException {
        return calcular(new ConsultaMargem().ler(cx, p.periodo()).itens(), p);
    }

    public static Resultado calcular(List<RelatorioFatPorItensObjeto> fonte, Parametros p) {
        var lista = new ArrayList<>(fonte);
        // The chosen criterion picks the figure used for sorting, totals and classes, and it
        // passes through Agregados.zero before use.
        Function<RelatorioFatPorItensObjeto, BigDecimal> valor = i -> Agregados.zero(switch (p.criterio()) {
            case QUANTIDADE -> i.getQuantidade();
            case FATURAMENTO -> i.getFaturamento();
            case MARGEM -> i.getMargem();
        });
        // Highest value comes first. Equal values fall back to ascending product id as text, with
        // a null id compared as an empty string.
        lista.sort(Comparator.comparing(valor).reversed()
                .thenComparing(i -> Objects.toString(i.getIdProduto(), "")));
        // The base sums only positive values, while total keeps zeros and negatives, so base can
        // exceed total when some margins are negative.
        BigDecimal total = BigDecimal.ZERO, base = BigDecimal.ZERO, acumulado = BigDecimal.ZERO;
        for (var i : lista) {
            var v = valor.apply(i);
            total = total.add(v);
            if (v.signum() > 0) base = base.add(v);
        }
        var linhas = new ArrayList<Item>();
        var valores = new LinkedHashMap<String, BigDecimal>();
        var contagens = new HashMap<String, Integer>();
        // Seeding all four classes in insertion order makes the summary list A, B, C and SEM_BASE
        // in that order, with zero value when a class gets no item.
        for (var c : List.of("A", "B", "C", "SEM_BASE")) valores.put(c, BigDecimal.ZERO);

        for (var i : lista) {
            var v = valor.apply(i);
            var classe = "SEM_BASE";
            // Zero or negative values, or a base with nothing positive, go to SEM_BASE and do not
            // advance the running sum; the descending sort places them after every positive item.
            if (v.signum() > 0 && base.signum() > 0) {
                // The share before this item is compared as acumulado*100 against base*limit, with
                // no division. With base 100, limits 80/95 and values 50, 30, 15, 5, the tests
                // give 0 and 5000 below 8000 (A, A), 8000 below 9500 (B), and 9500 not below it
                // (C).
                var antes = acumulado.multiply(BigDecimal.valueOf(100));
                classe = antes.compareTo(base.multiply(BigDecimal.valueOf(p.limiteA()))) < 0 ? "A"
                        : antes.compareTo(base.multiply(BigDecimal.valueOf(p.limiteB()))) < 0 ? "B" : "C";
                // The sum is added after classifying, so an item is judged by what precedes it,
                // and one crossing a limit stays in the earlier class.
                acumulado = acumulado.add(v);
            }
            valores.put(classe, valores.get(classe).add(v));
            contagens.merge(classe, 1, Integer::sum);
            // Position counts from 1 over the full sorted list, not the page. The cumulative
            // percentage includes this item, and both percentages are null for non-positive
            // values.
            linhas.add(new Item(linhas.size() + 1, i.getIdProduto(), i.getCodBarras(),
                    i.getGrupoproduto(), i.getNomeCategoria(), Agregados.zero(i.getQuantidade()),
                    Agregados.zero(i.getFaturamento()), Agregados.zero(i.getMargem()), v,
                    v.signum() > 0 ? Agregados.percentual(v, base) : null,
                    v.signum() > 0 ? Agregados.percentual(acumulado, base) : null, classe));
        }
        var classes = valores.entrySet().stream()
                .map(e -> new Classe(e.getKey(), contagens.getOrDefault(e.getKey(), 0), e.getValue()))
                .toList();
        // The page slice and the has-more flag are both computed from the full line count.
        return new Resultado(Agregados.pagina(linhas, p.pagina(), p.tamanho()), linhas.size(), total, base,
                classes, p.pagina(), p.tamanho(), Agregados.mais(linhas.size(), p.pagina(), p.tamanho()),
                "ABC sobre valores positivos; zeros/negativos SEM_BASE. Item que cruza o limite permanece na classe anterior. Empate por ID. Quantidades podem ter unidades diferentes.");
    }
    /**
     * Reports the full product count rather than the size of the returned page.
     */
    @Override public long quantidadeRegistros(Resultado r) { return r.totalProdutos(); }
}
