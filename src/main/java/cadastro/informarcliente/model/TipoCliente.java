package cadastro.informarcliente.model;

/**
 * Enum para definir os tipos de cliente
 */
public enum TipoCliente {
    CLIENTE_PF,   // Cliente Pessoa Física
    CLIENTE_PJ,   // Cliente Pessoa Jurídica
    FORNECEDOR;   // Fornecedor

    /**
     * Converte string para enum
     */
    public static TipoCliente fromCodigo(String codigo) {
        // A null code throws NullPointerException, and an unknown code returns null.
        switch (codigo) {
            case "PF":
                return CLIENTE_PF;
            case "PJ":
                return CLIENTE_PJ;
            case "FORN":
                return FORNECEDOR;
            default:
                return null;
        }
    }

}
