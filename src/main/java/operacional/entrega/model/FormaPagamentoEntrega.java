/*
 * Payment methods agreed for a delivery, each with the label that toString returns.
 */
package operacional.entrega.model;

/**
 * Forma de pagamento combinada para a entrega.
 */
public enum FormaPagamentoEntrega {

    DINHEIRO("Dinheiro"),
    CARTAO("Cartão"),
    BANCO("Banco / PIX"),
    POS_PAGO("Pós-pago / crediário"),
    CREDITO_LOJA("Crédito da loja");

    private final String descricao;

    FormaPagamentoEntrega(String descricao) {
        this.descricao = descricao;
    }

    @Override
    public String toString() {
        return descricao;
    }

    public static FormaPagamentoEntrega doBanco(String valor) {
        // A null or blank stored value gives null. Any other text must match a constant name
        // exactly, or valueOf throws IllegalArgumentException.
        return valor == null || valor.isBlank() ? null : valueOf(valor);
    }
}
