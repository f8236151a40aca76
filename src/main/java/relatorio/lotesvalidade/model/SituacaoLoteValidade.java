package relatorio.lotesvalidade.model;

public enum SituacaoLoteValidade {
    TODOS("Todos"),
    VENCIDO("Vencidos"),
    ATE_7_DIAS("Vencem em até 7 dias"),
    DE_8_A_30_DIAS("Vencem entre 8 e 30 dias"),
    DE_31_A_60_DIAS("Vencem entre 31 e 60 dias"),
    DE_61_A_90_DIAS("Vencem entre 61 e 90 dias"),
    /**
     * ACIMA_90_DIAS and SEM_VALIDADE have no counter in ResumoLoteValidade.
     */
    ACIMA_90_DIAS("Validade acima de 90 dias"),
    INCONSISTENTE("Inconsistências"),
    SEM_VALIDADE("Sem validade informada");

    private final String descricao;

    SituacaoLoteValidade(String descricao) {
        this.descricao = descricao;
    }

    public String getDescricao() {
        return descricao;
    }

    @Override
    public String toString() {
        return descricao;
    }
}
