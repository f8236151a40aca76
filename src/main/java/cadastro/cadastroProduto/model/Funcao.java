package cadastro.cadastroProduto.model;

/**
 * Enum para definição de funcionalidade da tela de cadastro
 */
public enum Funcao {
    /**
     * Only these two modes exist, so a switch needs just these cases.
     */
    CADASTRAR, ALTERA
}
