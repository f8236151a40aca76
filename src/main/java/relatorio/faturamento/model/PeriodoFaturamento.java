/*
 * Lists three period units: day, month and hour.
 */
package relatorio.faturamento.model;

public enum PeriodoFaturamento {
    DIA,
    MES,
    HORA
}
