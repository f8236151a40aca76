package cadastro.informarcliente.model;

/**
 * Enum para definir o modo de operação do InformarCliente
 */
public enum ModoInformarCliente {
    /**
     * Nothing in this enum changes behavior; the modes differ only by name.
     */
    INFORMAR_CLIENTE,  // Modo para informar/consultar cliente
    ALTERAR_CLIENTE    // Modo para alterar cliente
}
