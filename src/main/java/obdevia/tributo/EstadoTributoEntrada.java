package obdevia.tributo;

/** Estado fiscal consolidado de um item da entrada. */
public enum EstadoTributoEntrada {
    /**
     * PENDENTE marks filled but invalid data; missing data is SEM_DADOS.
     */
    CONFERIDO,
    DIVERGENTE,
    PENDENTE,
    SEM_DADOS
}
