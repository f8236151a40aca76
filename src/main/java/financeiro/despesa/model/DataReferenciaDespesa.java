package financeiro.despesa.model;

/**
 * Define qual data serve de referência para uma despesa.
 */
public enum DataReferenciaDespesa {
    VENCIMENTO("Vencimento"),
    COMPETENCIA("Competência");

    private final String descricao;

    DataReferenciaDespesa(String descricao) {
        this.descricao = descricao;
    }

    /**
     * Screens that display the value as text show this label instead of the constant name.
     */
    @Override
    public String toString() {
        return descricao;
    }
}
