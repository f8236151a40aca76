/*
 * Reads billing totals for a date range, optionally for one employee, and folds the per-order rows
 * into one entry per day, month or hour. ler builds an employee filter fragment and has the DAO
 * load the totals and the order list. It then walks that list, merging each row into the previous
 * entry when mesmoGrupo says both fall in the same period. The payment totals pass through
 * untouched into Resultado beside the merged list. ler relies on validar having passed, since it
 * assumes non-null dates and agrupamento and a non-negative employee id; the nested
 * ConsultaFuncionarios lists employees as id and name pairs under its own key.
 */
package relatorio.consulta;

import conexao.ConexaoConsulta;
import conexao.consulta.ConsultaJdbc;

import consultas.contrato.Consulta;
import consultas.contrato.FalhaConsulta;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.SQLException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import relatorio.faturamento.dao.RelatorioFaturamentoDiaADiaDao;
import relatorio.faturamento.model.PeriodoFaturamento;
import relatorio.faturamento.model.RegistroFaturamento;
import relatorio.faturamento.model.RelFaturamento;

/** Somas de faturamento preservadas; o agrupamento escolhido junta registros consecutivos do mesmo período. */
public final class ConsultaFaturamento
        extends ConsultaJdbc<ConsultaFaturamento.Parametros, ConsultaFaturamento.Resultado> {

    /**
     * Permission string required by both the billing query and the nested employee query through
     * their descriptors.
     */
    public static final String PERMISSAO = "relatorio.faturamento";

    /**
     * funcionario 0 means all employees; validar rejects negative ids and an inicio after fim.
     */
    public record Parametros(PeriodoFaturamento agrupamento, LocalDate inicio, LocalDate fim, int funcionario) {}

    /**
     * One merged period: data is the timestamp of the first order that opened the period, and
     * faturamento is the sum of every order folded into it.
     */
    public record Registro(LocalDateTime data, BigDecimal faturamento) {
    } // fim do registro

    public record SemParametros() {}

    public record Funcionario(int id, String nome) {}

    public record Funcionarios(List<Funcionario> itens) {
        /**
         * List.copyOf makes the list unmodifiable and throws on a null list or null entries.
         */
        public Funcionarios { itens = List.copyOf(itens); }
    }

    /**
     * Key for the employee lookup, with its own id string and types, separate from CHAVE.
     */
    public static final Consulta.Chave<SemParametros, Funcionarios> FUNCIONARIOS =
            new Consulta.Chave<>("vendas.faturamento.funcionarios.v1", SemParametros.class, Funcionarios.class);

    public static final class ConsultaFuncionarios
            extends ConsultaJdbc<SemParametros, Funcionarios> {
        public ConsultaFuncionarios() {
            // This super call passes only the descriptor, while the outer class also supplies a
            // connection source.
            super(new Consulta.Descritor(FUNCIONARIOS, "Funcionários ativos do faturamento",
                            List.of(), Set.of(PERMISSAO),
                            "Inclui TODOS com ID 0; nomes em ordem alfabética."));
        }
        @Override public void validar(SemParametros p) {}
        @Override protected Funcionarios ler(Connection cx, SemParametros p) throws SQLException {
            // Each DAO row becomes an id and name pair; toList yields an unmodifiable list, which
            // the record copies again.
            return new Funcionarios(new RelatorioFaturamentoDiaADiaDao().carregarFuncionario(cx).stream()
                    .map(f -> new Funcionario(f.getIdFuncionario(), f.getFuncionario())).toList());
        }
        @Override public long quantidadeRegistros(Funcionarios r) { return r.itens().size(); }
    } // fim de classe interna

    /**
     * Every total comes straight from the DAO object; only registros is computed in this class.
     */
    public record Resultado(String dataHora, BigDecimal faturamentoBruto, BigDecimal dinheiro,
            BigDecimal pospago, BigDecimal banco, BigDecimal valeAlimentacao, BigDecimal valeRefeicao,
            BigDecimal credito1, BigDecimal credito2, BigDecimal credito3, BigDecimal credito4,
            BigDecimal credito5, BigDecimal credito6, BigDecimal credito7, BigDecimal credito8,
            BigDecimal credito9, BigDecimal credito10, BigDecimal credito11, BigDecimal credito12,
            BigDecimal faturamento, BigDecimal somaAcresc, BigDecimal somaDesc, BigDecimal debito,
            BigDecimal valorLiq, int quantidadePedidos, List<Registro> registros) {
        public Resultado { registros = List.copyOf(registros); }
    } // fim do registro

    public static final Consulta.Chave<Parametros, Resultado> CHAVE =
            new Consulta.Chave<>("vendas.faturamento.v1", Parametros.class, Resultado.class);

    public ConsultaFaturamento() {
        // The default connection source is ConexaoConsulta::abrirAtual; the second constructor
        // accepts any other Abertura.
        this(ConexaoConsulta::abrirAtual);
    }

    public ConsultaFaturamento(ConexaoConsulta.Abertura conexoes) {
        super(new Consulta.Descritor(CHAVE, "Faturamento por dia, mês ou hora",
                        List.of(new Consulta.Parametro("agrupamento", "PeriodoFaturamento", true, "Dia, mês ou hora."),
                                new Consulta.Parametro("inicio", "LocalDate", true, "Início do primeiro dia."),
                                new Consulta.Parametro("fim", "LocalDate", true, "Até 23:59:59 do último dia, preservando o corte."),
                                new Consulta.Parametro("funcionario", "int", true, "0 todos; ID positivo para restringir.")),
                        Set.of(PERMISSAO), "Status 3 ou 6; somas originais e agrupamento cronológico; crédito dividido em 12 parcelas."),
                conexoes);
    } // fim do metodo ConsultaFaturamento

    @Override public void validar(Parametros p) throws FalhaConsulta {
        // All checks fold into one condition, so a failure does not tell which argument was wrong;
        // equal inicio and fim pass, covering a single day.
        exigir(p.agrupamento() != null && p.inicio() != null && p.fim() != null
                && !p.inicio().isAfter(p.fim()) && p.funcionario() >= 0);
    } // fim do metodo validar

    @Override protected Resultado ler(Connection cx, Parametros p) throws SQLException {
        // Zero adds no condition, and any positive id is appended as a numeric literal to the
        // filter text the DAO receives.
        String filtro = p.funcionario() == 0 ? "" : " AND tbl_pedido.id_funcionario = " + p.funcionario();
        RelFaturamento original = new RelatorioFaturamentoDiaADiaDao().carregarPedidoPorFiltros(cx,
                p.inicio(), p.fim(), filtro);
        // A row is only ever merged into the last entry, so rows of one period that are not
        // adjacent in the DAO list stay as separate entries.
        ArrayList<Registro> registros = new ArrayList<>();
        for (RegistroFaturamento item : original.getListaPedido()) {
            LocalDateTime data = item.getData();
            // Example with DIA: rows at day D 10:00 worth 10, day D 15:00 worth 5 and day D+1
            // 09:00 worth 7 give two entries, (D 10:00, 15) and (D+1 09:00, 7).
            boolean novo = registros.isEmpty() || !mesmoGrupo(p.agrupamento(),
                    registros.getLast().data(), data);
            if (novo) { registros.add(new Registro(data, item.getFaturamento())); continue; }
            // Records are immutable, so the last entry is removed and replaced by one with the
            // same timestamp and the summed value.
            Registro ultimo = registros.removeLast();
            registros.add(new Registro(ultimo.data(), ultimo.faturamento().add(item.getFaturamento())));
        } // fim do laco
        return new Resultado(original.getDataHora(), original.getFaturamentoBruto(), original.getDinheiro(),
                original.getPospago(), original.getBanco(), original.getValeAlimentacao(),
                original.getValeRefeicao(), original.getCredito1(), original.getCredito2(), original.getCredito3(),
                original.getCredito4(), original.getCredito5(), original.getCredito6(), original.getCredito7(),
                original.getCredito8(), original.getCredito9(), original.getCredito10(), original.getCredito11(),
                original.getCredito12(), original.getFaturamento(), original.getSomaAcresc(),
                original.getSomaDesc(), original.getDebito(), original.getValorLiq(),
                original.getQuantidadePedidos(), registros);
    } // fim do metodo ler

    /**
     * Compares two timestamps at the chosen granularity; the switch expression has no default, so
     * it compiles only while it covers every PeriodoFaturamento constant.
     */
    private boolean mesmoGrupo(PeriodoFaturamento tipo, LocalDateTime a, LocalDateTime b) {
        return switch (tipo) {
            case DIA -> a.toLocalDate().equals(b.toLocalDate());
            // The year must match too, so the same month in different years stays apart.
            case MES -> a.getYear() == b.getYear() && a.getMonth() == b.getMonth();
            // Year plus day of year pins the calendar day, then the hour narrows it; minutes and
            // seconds are ignored.
            case HORA -> a.getYear() == b.getYear() && a.getDayOfYear() == b.getDayOfYear()
                    && a.getHour() == b.getHour();
        };
    } // fim do metodo mesmoGrupo

    /**
     * Counts merged period entries, not the individual rows the DAO returned.
     */
    @Override public long quantidadeRegistros(Resultado r) { return r.registros().size(); }
} // fim da classe ConsultaFaturamento
