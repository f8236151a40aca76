/*
 * Search criteria for the delivery listing. The constructor trims the search text and rejects an
 * inverted date range or a limit outside 1 to 500.
 */
package operacional.entrega.model;

import java.time.LocalDate;

/**
 * Filtros imutáveis da consulta operacional.
 */
public record EntregaFiltro(String pesquisa,
                            SituacaoEntrega situacao,
                            LocalDate dataInicial,
                            LocalDate dataFinal,
                            int limite) {

    public EntregaFiltro {
        pesquisa = pesquisa == null ? "" : pesquisa.trim();
        // Either date may be null. The order check runs only when both are set.
        if (dataInicial != null && dataFinal != null && dataInicial.isAfter(dataFinal)) {
            throw new IllegalArgumentException(
                    "A data inicial não pode ser posterior à data final.");
        }
        if (limite <= 0 || limite > 500) {
            throw new IllegalArgumentException(
                    "O limite da consulta deve estar entre 1 e 500.");
        }
    }

    public static EntregaFiltro periodoPadrao() {
        // LocalDate.now() uses the system clock and zone, so the default range shifts every day.
        // Its limit of 200 lies inside the accepted range.
        LocalDate hoje = LocalDate.now();
        // Dos sete dias anteriores até trinta dias à frente.
        return new EntregaFiltro("", null, hoje.minusDays(7), hoje.plusDays(30), 200);
    }
}
