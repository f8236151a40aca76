/*
 * The four payment methods, each tied to a fixed numeric code returned by getCodigoLegado.
 */
package cadastro.os.PagarOs.model;

public enum FormaPagamento {
    DINHEIRO(1),
    CARTAO(2),
    BANCO(9),
    POSPAGO(12);

    private final int codigoLegado;

    FormaPagamento(int codigoLegado) {
        this.codigoLegado = codigoLegado;
    }

    public int getCodigoLegado() {
        return codigoLegado;
    }
}
