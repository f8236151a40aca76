package cadastro.cadastroProduto.model;

/**
 * Enum destina-se a definir se a data será para um novo registro de lote ou não
 */
public enum TipoLoteValidade {
    /**
     * EDITAR is the case where the date belongs to an existing lot.
     */
    NOVO,
    EDITAR
}
