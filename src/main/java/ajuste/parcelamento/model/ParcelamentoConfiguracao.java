/*
 * Immutable pair of the card and post-paid installment maximums.
 */
package ajuste.parcelamento.model;

public record ParcelamentoConfiguracao(
    int maximoCartao,
    int maximoPospago
) {
}
