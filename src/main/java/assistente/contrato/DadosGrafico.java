/*
 * Turns a query result into the metadata of a chart series (date range, consult date, unit, period
 * total, grouping) and later reads that metadata back to format values and point labels, describe
 * a series' period and compare two monthly revenue totals. `origem` is called once per series
 * while the chart is built; every other public method only reads the stored `OrigemSerie`. Query
 * and field names select behaviour, so an unrecognised query falls back to plain numbers and raw
 * labels.
 */
package assistente.contrato;

import assistente.contrato.Assistente.Grafico;
import assistente.contrato.Assistente.OrigemSerie;
import assistente.contrato.Assistente.Ponto;
import assistente.contrato.Assistente.Resultado;
import assistente.contrato.Assistente.Serie;
import assistente.contrato.Assistente.Unidade;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.time.DateTimeException;
import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.YearMonth;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;

public final class DadosGrafico {
    private DadosGrafico() {}

    /**
     * The pt-BR locale drives the currency symbol, the decimal comma, the thousands dot and the
     * weekday names.
     */
    private static final Locale BR = Locale.forLanguageTag("pt-BR");
    private static final DateTimeFormatter DATA = DateTimeFormatter.ofPattern("dd/MM/yyyy");

    /**
     * Filters are deep-copied, so the origin keeps its own tree. The ranking query nests its dates
     * under `periodo`; every other query keeps `inicio` and `fim` directly in `filtros`. Missing
     * dates become null through `data`.
     */
    public static OrigemSerie origem(Resultado r, String caminho, String campo) {
        JsonNode f = r.conteudo().path("filtros").deepCopy();
        JsonNode intervalo = "vendas.ranking-abc-produtos.v1".equals(r.consulta()) ? f.path("periodo") : f;
        LocalDate inicio = data(intervalo.path("inicio").asText());
        LocalDate fim = data(intervalo.path("fim").asText());
        // The consult date starts as today and is replaced by `metadados.geradoEm`, converted to
        // the system zone, when that field parses as an instant.
        LocalDate hoje = LocalDate.now();
        try {
            hoje = Instant.parse(r.conteudo().path("metadados").path("geradoEm").asText())
                    .atZone(ZoneId.systemDefault()).toLocalDate();
        } catch (DateTimeException ignored) {}
        // A period total is recorded only for the revenue series of the revenue query, and only
        // when `dados.faturamento` is numeric. Otherwise it is null, which later makes `comparar`
        // refuse the chart.
        boolean faturamento = "vendas.faturamento.v1".equals(r.consulta()) && "registros".equals(caminho)
                && "faturamento".equals(campo);
        JsonNode total = r.conteudo().path("dados").path("faturamento");
        String agrupamento = f.path("agrupamento").asText();
        // The weekly profile has no grouping filter of its own, so the path decides it: `dias`
        // gives weekday labels and `horas` gives hour labels for `rotulo`.
        if ("vendas.perfil-semanal-horario.v1".equals(r.consulta())) {
            agrupamento = "dias".equals(caminho) ? "DIA_SEMANA" : "horas".equals(caminho) ? "HORA_DIA" : agrupamento;
        }
        return new OrigemSerie(r.referencia(), r.consulta(), f, campo,
                unidadeContrato(r.consulta(), caminho, campo, f),
                faturamento && total.isNumber() ? total.decimalValue() : null,
                inicio, fim, hoje, agrupamento);
    }

    /**
     * Maps a (query, path, field) triple to a unit: money fields give BRL, share fields give
     * PERCENTUAL, and anything unlisted gives NUMERO. For the ranking query, `valor` is money only
     * when `filtros.criterio` is FATURAMENTO or MARGEM. A quantity criterion therefore stays
     * NUMERO.
     */
    private static Unidade unidadeContrato(String consulta, String caminho, String campo, JsonNode filtros) {
        if ("vendas.faturamento.v1".equals(consulta) && "registros".equals(caminho)
                && "faturamento".equals(campo)) {
            return Unidade.BRL;
        }
        if ("vendas.perfil-semanal-horario.v1".equals(consulta)
                && Set.of("dias", "horas").contains(caminho)
                && "faturamento".equals(campo)) {
            return Unidade.BRL;
        }
        if ("vendas.ranking-abc-produtos.v1".equals(consulta)) {
            if ("itens".equals(caminho)) {
                if (Set.of("faturamento", "margem").contains(campo)) return Unidade.BRL;
                if (Set.of("participacaoPercentual", "acumuladoPercentual").contains(campo)) {
                    return Unidade.PERCENTUAL;
                }
            }
            if (Set.of("itens", "classes").contains(caminho)
                    && "valor".equals(campo)
                    && Set.of("FATURAMENTO", "MARGEM").contains(
                    filtros.path("criterio").asText())) {
                return Unidade.BRL;
            }
        }
        if ("financeiro.despesas-agrupadas.v1".equals(consulta) && "itens".equals(caminho)
                && Set.of("valorPrevisto", "valorPago", "valorAberto").contains(campo)) {
            return Unidade.BRL;
        }
        if ("itens".equals(caminho)) {
            if ("estoque.situacao-produtos.v1".equals(consulta)
                    && Set.of("custoUnitario", "custoTotal").contains(campo)) {
                return Unidade.BRL;
            }
            if ("clientes.compras-produtos.v1".equals(consulta)
                    && "valorItens".equals(campo)) {
                return Unidade.BRL;
            }
            if ("caixa.quebras-periodo.v1".equals(consulta)
                    && "quebraTotal".equals(campo)) {
                return Unidade.BRL;
            }
            if ("financeiro.credito-loja.extrato-paginado.v1".equals(consulta)
                    && Set.of("valor", "saldoAposMovimento").contains(campo)) {
                return Unidade.BRL;
            }
        }
        if ("clientes.analise-comercial.v1".equals(consulta) && "itens".equals(caminho)) {
            if ("valor".equals(campo)) return Unidade.BRL;
            if ("participacaoPercentual".equals(campo)) return Unidade.PERCENTUAL;
        }
        return Unidade.NUMERO;
    }

    /**
     * Decimals shown equal the value's significant scale, capped at 340, DecimalFormat's own
     * limit. BRL always shows at least 2. For example, 12.5 has scale 1, giving "R$ 12,50", while
     * as a number it gives "12,5". 1200 strips to scale -3, so 0 decimals gives "1.200".
     */
    public static String formatar(BigDecimal valor, Unidade unidade) {
        if (valor == null) return "Não disponível";
        if (unidade == Unidade.BRL) {
            DecimalFormat f = (DecimalFormat)
                    NumberFormat.getCurrencyInstance(BR);
            f.setMaximumFractionDigits(Math.max(2,
                    Math.min(340,
                            Math.max(0, valor.stripTrailingZeros().scale()))));
            return f.format(valor);
        }
        DecimalFormat f = (DecimalFormat) NumberFormat.getNumberInstance(BR);
        f.setMaximumFractionDigits(Math.min(340,
                Math.max(0, valor.stripTrailingZeros().scale())));
        return f.format(valor) + (unidade == Unidade.PERCENTUAL ? "%" : "");
    }

    /**
     * A series without an origin or unit counts as a plain number.
     */
    public static Unidade unidade(Serie serie) {
        return serie.origem() == null || serie.origem().unidade() == null
                ? Unidade.NUMERO : serie.origem().unidade();
    }

    /**
     * Weekday labels 1–7 follow `DayOfWeek`, so 1 is Monday ("segunda-feira"), and hours 0–23
     * become "07h". Non-numeric or out-of-range labels fall through. Only revenue labels that
     * parse as dates are reformatted; every other label is returned unchanged.
     */
    public static String rotulo(Serie serie, Ponto ponto) {
        OrigemSerie o = serie.origem();
        LocalDate d = data(ponto.rotulo());
        if (o != null && "vendas.perfil-semanal-horario.v1".equals(o.consulta())) {
            try {
                int valor = Integer.parseInt(ponto.rotulo());
                if ("DIA_SEMANA".equals(o.agrupamento()) && valor >= 1 && valor <= 7) {
                    return DayOfWeek.of(valor).getDisplayName(TextStyle.FULL, BR);
                }
                if ("HORA_DIA".equals(o.agrupamento()) && valor >= 0 && valor <= 23) {
                    return String.format(BR, "%02dh", valor);
                }
            } catch (NumberFormatException ignored) {
            }
        }
        if (o == null || d == null || !"vendas.faturamento.v1".equals(o.consulta())) {
            return ponto.rotulo();
        }
        if ("MES".equals(o.agrupamento())) return DateTimeFormatter.ofPattern("MM/yyyy").format(d);
        if ("DIA".equals(o.agrupamento())) return DATA.format(d);
        // An hourly label must be a full ISO date-time. A date-only label fails the parse and is
        // returned raw.
        if ("HORA".equals(o.agrupamento())) {
            try {
                return DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm")
                        .format(LocalDateTime.parse(ponto.rotulo()));
            } catch (DateTimeException ignored) {}
        }
        return ponto.rotulo();
    }

    /**
     * A chart has a single unit only when all of its series agree. Mixed units, or no series, give
     * NUMERO.
     */
    public static Unidade unidade(Grafico grafico) {
        List<Unidade> unidades = grafico.series().stream().map(DadosGrafico::unidade)
                .distinct().toList();
        return unidades.size() == 1 ? unidades.getFirst() : Unidade.NUMERO;
    }

    /**
     * The order of checks matters. A range ending on or after the consult date is reported as
     * ongoing even if it covers whole months. The whole-months test only checks that the range
     * starts on a day 1 and ends on the last day of its end month, so multi-month ranges qualify.
     */
    public static String periodo(OrigemSerie o) {
        if (o == null) return "Período não registrado neste gráfico";
        if ("estoque.situacao-produtos.v1".equals(o.consulta())) {
            return "Saldo atual de estoque; não representa saldo histórico";
        }
        if (o.inicio() == null || o.fim() == null) return "Sem intervalo de datas registrado";
        String situacao;
        if (o.dataConsulta() != null && !o.fim().isBefore(o.dataConsulta())) {
            situacao = "período em andamento ou futuro";
        } else if (o.inicio().getDayOfMonth() == 1
                && o.fim().equals(o.fim().withDayOfMonth(o.fim().lengthOfMonth()))) {
            situacao = "meses completos";
        } else {
            situacao = "intervalo parcial de mês";
        }
        return DATA.format(o.inicio()) + " a " + DATA.format(o.fim()) + " — " + situacao;
    }

    public record Periodo(LocalDate inicio, LocalDate fim, LocalDate dataConsulta,
                          BigDecimal total) {
        public String rotulo() { return DATA.format(inicio) + " a " + DATA.format(fim); }

        /**
         * This is stricter than `periodo`. It requires exactly one calendar month, ended before
         * the consult date. A null consult date makes it false.
         */
        public boolean completo() {
            return inicio.getDayOfMonth() == 1
                    && fim.equals(inicio.withDayOfMonth(inicio.lengthOfMonth()))
                    && dataConsulta != null
                    && fim.isBefore(dataConsulta);
        }
    }

    public record Comparacao(Periodo anterior, Periodo atual, BigDecimal diferenca,
                             BigDecimal percentual, String aviso) {}

    /**
     * The filters are stored without dates and grouping, so two candidates match only when all
     * their other filters are equal.
     */
    private record Candidato(Periodo periodo, JsonNode filtros) {}

    /**
     * Each series must be a revenue series whose points add up to the reported total; any series
     * that fails aborts the whole comparison. A single-month series yields one candidate, and a
     * multi-month series yields one per month. Exactly two candidates from different,
     * non-overlapping months are then compared. For example, 1000 then 1250 gives a difference of
     * 250 and 250×100/1000 = 25.00%.
     */
    public static Optional<Comparacao> comparar(Grafico grafico) {
        ArrayList<Candidato> candidatos = new ArrayList<>();
        for (Serie s : grafico.series()) {
            OrigemSerie o = s.origem();
            if (o == null || !"vendas.faturamento.v1".equals(o.consulta())
                    || !"faturamento".equals(o.campoValor()) || o.unidade() != Unidade.BRL
                    || o.inicio() == null || o.fim() == null || o.inicio().isAfter(o.fim())
                    || o.totalPeriodo() == null) return Optional.empty();
            BigDecimal soma = s.pontos().stream().map(Ponto::valor)
                    .reduce(BigDecimal.ZERO, BigDecimal::add);
            // `compareTo` treats 10.0 and 10.00 as equal. A mismatch means the points do not cover
            // the whole total.
            if (soma.compareTo(o.totalPeriodo()) != 0) return Optional.empty();
            JsonNode filtros = o.filtros().deepCopy();
            if (!filtros.isObject()) return Optional.empty();
            ((ObjectNode) filtros).remove(List.of("inicio", "fim", "agrupamento"));
            if (YearMonth.from(o.inicio()).equals(YearMonth.from(o.fim()))) {
                candidatos.add(new Candidato(new Periodo(o.inicio(), o.fim(),
                        o.dataConsulta(), o.totalPeriodo()), filtros));
                continue;
            }
            // Splitting by month needs point labels that parse as dates, which only these
            // groupings are expected to produce.
            if (!Set.of("DIA", "MES", "HORA").contains(o.agrupamento())) {
                return Optional.empty();
            }
            // Série com vários meses: divide os pontos em um candidato por mês
            TreeMap<YearMonth, BigDecimal> meses = new TreeMap<>();
            for (Ponto p : s.pontos()) {
                LocalDate d = data(p.rotulo());
                // Any label that is not a date, or that falls outside the series range, aborts
                // rather than silently dropping value.
                if (d == null || d.isBefore(o.inicio()) || d.isAfter(o.fim())) {
                    return Optional.empty();
                }
                meses.merge(YearMonth.from(d), p.valor(), BigDecimal::add);
            }
            for (Map.Entry<YearMonth, BigDecimal> e : meses.entrySet()) {
                LocalDate inicio = e.getKey().atDay(1);
                LocalDate fim = e.getKey().atEndOfMonth();
                // The month edges are clipped to the series range, so a series starting mid-month
                // yields a partial first period that `completo` rejects.
                if (inicio.isBefore(o.inicio())) inicio = o.inicio();
                if (fim.isAfter(o.fim())) fim = o.fim();
                candidatos.add(new Candidato(new Periodo(inicio, fim,
                        o.dataConsulta(), e.getValue()), filtros));
            }
        }
        // For example, two single-month series give two candidates, while one series spanning
        // three months gives three and is refused.
        if (candidatos.size() != 2) return Optional.empty();
        candidatos.sort(Comparator.comparing(c -> c.periodo().inicio()));
        Candidato a = candidatos.getFirst();
        Candidato b = candidatos.getLast();
        // Candidates split from one series share the same filters object, so they always pass the
        // filter check. The first must end before the second starts, in a different month.
        if (!a.filtros().equals(b.filtros())
                || !a.periodo().fim().isBefore(b.periodo().inicio())
                || YearMonth.from(a.periodo().inicio())
                .equals(YearMonth.from(b.periodo().inicio()))) return Optional.empty();
        BigDecimal diferenca = b.periodo().total().subtract(a.periodo().total());
        // A percentage is only defined against a positive earlier total. It is rounded HALF_UP to
        // 2 decimals.
        BigDecimal percentual = a.periodo().total().signum() > 0
                ? diferenca.multiply(BigDecimal.valueOf(100))
                .divide(a.periodo().total(), 2, RoundingMode.HALF_UP)
                : null;
        String aviso = a.periodo().completo() && b.periodo().completo()
                ? "Comparação entre meses completos."
                : "Atenção: há período parcial ou em andamento. A comparação não ajusta a quantidade de dias.";
        if (percentual == null) {
            aviso += " Variação percentual não calculada: o período anterior é zero ou negativo.";
        }
        return Optional.of(new Comparacao(a.periodo(), b.periodo(), diferenca, percentual, aviso));
    }

    /**
     * Accepts an ISO date or an ISO date-time, dropping the time. Missing or unparseable text
     * gives null instead of throwing.
     */
    private static LocalDate data(String s) {
        try { return LocalDate.parse(s); }
        catch (DateTimeException e) {
            try { return LocalDateTime.parse(s).toLocalDate(); }
            catch (DateTimeException ignored) { return null; }
        }
    }
}
