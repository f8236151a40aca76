/*
 * Profiles revenue by weekday and by hour of day over a period. ler runs ConsultaFaturamento at
 * hourly granularity on the same connection. calcular then folds every record into seven weekday
 * buckets and twenty-four hour buckets, with no link to calendar dates. It also derives the
 * average ticket from the totals that ConsultaFaturamento reports.
 */
package relatorio.consulta;

import conexao.ConexaoConsulta;
import conexao.consulta.ConsultaJdbc;

import consultas.contrato.Consulta;
import consultas.contrato.FalhaConsulta;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;
import java.sql.SQLException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import relatorio.faturamento.model.PeriodoFaturamento;

/** Consulta somente de leitura do perfil semanal e horário. */
public final class ConsultaPerfilVendas
        extends ConsultaJdbc<ConsultaPerfilVendas.Parametros,
        ConsultaPerfilVendas.Resultado> {

    /**
     * A funcionario of 0 means all employees.
     */
    public record Parametros(LocalDate inicio, LocalDate fim, int funcionario) {}

    /**
     * In a weekday bucket hora is -1, and in an hour bucket diaSemana is 0, so each bucket uses
     * only one coordinate.
     */
    public record Faixa(int diaSemana, int hora, BigDecimal faturamento) {}

    /**
     * ticketMedio is null when the period has no orders.
     */
    public record Resultado(BigDecimal faturamento, int pedidos,
            BigDecimal ticketMedio, List<Faixa> dias, List<Faixa> horas) {}

    public static final Consulta.Chave<Parametros, Resultado> CHAVE =
            new Consulta.Chave<>("vendas.perfil-semanal-horario.v1",
                    Parametros.class, Resultado.class);

    public ConsultaPerfilVendas() {
        this(ConexaoConsulta::abrirAtual);
    }

    public ConsultaPerfilVendas(ConexaoConsulta.Abertura conexoes) {
        super(new Consulta.Descritor(CHAVE,
                        "Faturamento por dia da semana e hora do dia",
                        List.of(new Consulta.Parametro("inicio", "LocalDate",
                                        true, "Primeiro dia."),
                                new Consulta.Parametro("fim", "LocalDate", true,
                                        "Último dia."),
                                new Consulta.Parametro("funcionario", "int",
                                        true, "0 todos.")),
                        Set.of("relatorio.faturamento"),
                        "Sete dias da semana (1 segunda, 7 domingo) e 24 horas "
                                + "agregados sobre todo o período. Usa as regras do "
                                + "faturamento; não são datas cronológicas."),
                conexoes);
    }

    @Override
    public void validar(Parametros p) throws FalhaConsulta {
        // Rejects a null request, missing or reversed dates and a negative employee id.
        exigir(p != null && p.inicio() != null && p.fim() != null
                && !p.inicio().isAfter(p.fim()) && p.funcionario() >= 0);
    }

    @Override
    protected Resultado ler(Connection cx, Parametros p) throws SQLException {
        // PeriodoFaturamento.HORA makes each record carry the hour that calcular reads.
        return calcular(new ConsultaFaturamento().ler(cx,
                new ConsultaFaturamento.Parametros(PeriodoFaturamento.HORA,
                        p.inicio(), p.fim(), p.funcionario())));
    }

    /**
     * Public and static, so the same folding can be applied to a ConsultaFaturamento result
     * obtained elsewhere.
     */
    public static Resultado calcular(ConsultaFaturamento.Resultado r) {
        BigDecimal[] dias = new BigDecimal[7];
        BigDecimal[] horas = new BigDecimal[24];
        // Filling with zero lets every bucket be added to directly, and empty buckets still report
        // zero.
        Arrays.fill(dias, BigDecimal.ZERO);
        Arrays.fill(horas, BigDecimal.ZERO);
        for (var registro : r.registros()) {
            // getDayOfWeek().getValue() runs from 1 for Monday to 7 for Sunday, so subtracting one
            // gives an index from 0 to 6. For example, a Wednesday 14:30 record of 50 adds 50 to
            // dias[2] and to horas[14].
            int d = registro.data().getDayOfWeek().getValue() - 1;
            int h = registro.data().getHour();
            dias[d] = dias[d].add(registro.faturamento());
            horas[h] = horas[h].add(registro.faturamento());
        }
        var ds = new ArrayList<Faixa>();
        var hs = new ArrayList<Faixa>();
        // The index goes back to 1 to 7 so the output matches the descriptor's Monday-first
        // numbering.
        for (int i = 0; i < 7; i++) ds.add(new Faixa(i + 1, -1, dias[i]));
        for (int i = 0; i < 24; i++) hs.add(new Faixa(0, i, horas[i]));
        // The ticket is revenue divided by orders, kept to two decimals with HALF_UP: 100 over 3
        // orders gives 33.33. Zero orders yields null instead of dividing by zero.
        return new Resultado(r.faturamento(), r.quantidadePedidos(),
                r.quantidadePedidos() == 0 ? null :
                        r.faturamento().divide(BigDecimal.valueOf(
                                r.quantidadePedidos()), 2, RoundingMode.HALF_UP),
                List.copyOf(ds), List.copyOf(hs));
    }

    @Override
    public long quantidadeRegistros(Resultado r) {
        // Always 31, seven weekdays plus twenty-four hours, whatever the data.
        return r.dias().size() + r.horas().size();
    }
}
