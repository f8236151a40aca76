/*
 * Immutable record grouping a note's id, number, origin CNPJ, issue date and receipt date.
 */
package lorlanex.movimentacaoLorlanex.model;

import java.time.LocalDate;

public record NotaFiscalLorlanexDados(
        String idNota,
        LocalDate dataRecebimento,
        String cnpjOrigem,
        LocalDate dataEmissao,
        String numeroNota) {
}
