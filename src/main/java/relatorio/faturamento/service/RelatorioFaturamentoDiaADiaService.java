/*
 * Loads billing records for a date range and filter through the dao, then collapses the record
 * list in place into one running total per day, month or hour. carregarPedidoPorFiltros calls the
 * dao first and then agruparPorPeriodo. agruparPorPeriodo asks verificaPeriodo, for each record,
 * whether that record opens a new group. The grouped records replace the original contents of the
 * list held by the returned RelFaturamento.
 */
package relatorio.faturamento.service;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.List;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import relatorio.faturamento.dao.RelatorioFaturamentoDiaADiaDao;
import relatorio.faturamento.model.Funcionario;
import relatorio.faturamento.model.PeriodoFaturamento;
import relatorio.faturamento.model.RegistroFaturamento;
import relatorio.faturamento.model.RelFaturamento;

public class RelatorioFaturamentoDiaADiaService {

    private final RelatorioFaturamentoDiaADiaDao dao;

    public RelatorioFaturamentoDiaADiaService() {
        this(new RelatorioFaturamentoDiaADiaDao());
    }

    /**
     * Package-private, so code in the same package can pass its own dao; the public constructor
     * builds a default one.
     */
    RelatorioFaturamentoDiaADiaService(RelatorioFaturamentoDiaADiaDao dao) {
        this.dao = dao;
    }

    public List<String> carregarCategoria() {
        return dao.carregarCategoria();
    }

    public List<Funcionario> carregarFuncionario() {
        return dao.carregarFuncionario();
    }

    /**
     * Returns the same RelFaturamento object the dao built, with its pedido list rewritten in
     * place, so listeners on that ObservableList see the grouped rows.
     */
    public RelFaturamento carregarPedidoPorFiltros(PeriodoFaturamento periodoFaturamento, LocalDate dataInicial, LocalDate dataFinal, String filtro) throws Exception {
        RelFaturamento retoFaturamento = dao.carregarPedidoPorFiltros(dataInicial, dataFinal, filtro);
        agruparPorPeriodo(periodoFaturamento, retoFaturamento.getListaPedido());
        return retoFaturamento;
    }

    /**
     * Returns true when the record must open a new group. That is always the case for the first
     * record (dataAux null); otherwise it is when the record falls on another calendar day,
     * another month or year, or another hour, day of year or year. HORA also compares day and year
     * so that 10:00 on two dates stays apart. Any enum value other than DIA, MES or HORA throws.
     */
    private boolean verificaPeriodo(PeriodoFaturamento periodoFaturamento, LocalDateTime dataAux, RegistroFaturamento registroFaturamento) throws Exception {
        if (periodoFaturamento == PeriodoFaturamento.DIA) {
            return dataAux == null || !registroFaturamento.getData().toLocalDate().equals(dataAux.toLocalDate());
        } else if (periodoFaturamento == PeriodoFaturamento.MES) {
            return dataAux == null || !registroFaturamento.getData().getMonth().equals(dataAux.getMonth())
                    || registroFaturamento.getData().getYear() != dataAux.getYear();
        } else if (periodoFaturamento == PeriodoFaturamento.HORA) {
            return dataAux == null || (registroFaturamento.getData().getHour() != dataAux.getHour()
                    || registroFaturamento.getData().getDayOfYear() != dataAux.getDayOfYear()
                    || registroFaturamento.getData().getYear() != dataAux.getYear());
        } else {
            throw new Exception("Erro Enum do RegistroFaturamento");
        }
    }

    /**
     * Each record is compared only with the first record of the current group, so records of the
     * same period merge only when they are adjacent. Example with HORA: 10:05 worth 10, 10:40
     * worth 5 and 11:10 worth 7 become [10:05, 15] and [11:10, 7].
     */
    private void agruparPorPeriodo(PeriodoFaturamento periodoFaturamento, ObservableList<RegistroFaturamento> lista) throws Exception {
        ObservableList<RegistroFaturamento> listaTratada = FXCollections.observableArrayList();

        LocalDateTime dataAux = null;
        BigDecimal valor = BigDecimal.ZERO;
        for (RegistroFaturamento registroFaturamento : lista) {
            if (verificaPeriodo(periodoFaturamento, dataAux, registroFaturamento)) {
                // A fresh record carries only the group's first timestamp; its faturamento is
                // filled in below.
                var registro = new RegistroFaturamento();
                registro.setData(registroFaturamento.getData());
                listaTratada.add(registro);
                valor = BigDecimal.ZERO;
                dataAux = registroFaturamento.getData();
            }
            valor = valor.add(registroFaturamento.getFaturamento());

            // Never empty here, because the first iteration always opens a group; an empty input
            // list skips the loop and leaves the list empty.
            var ultimoRegistro = listaTratada.get(listaTratada.size() - 1);
            ultimoRegistro.setFaturamento(valor);

        }
        // Replaces the caller's list contents in a single operation rather than adding to them.
        lista.setAll(listaTratada);
    }
}
