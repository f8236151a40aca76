package cadastro.informarcliente.model;

/**
 * Enum para definir o tipo de pesquisa que a tela pode exibir
 */
public enum TipoPesquisa {
    FORNECEDOR,           // Pesquisa somente fornecedores
    ClIENTE,              // Pesquisa somente clientes
    /**
     * This is also used when the service receives a null search type.
     */
    CLIENTE_FORNECEDOR    // Pesquisa clientes e fornecedores (padrão)
}
