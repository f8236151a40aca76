/*
 * Lists the five fiscal fields under review, each with a display label and the way its value is
 * settled: by choosing between the XML and Cadastro sources, by picking from candidate codes, or
 * fixed as read-only. Rows use the predicates below to pick their validation and applied-value
 * rules.
 */
package obdevia.revisaofiscal.model;

public enum RevisaoFiscalCampo {
    NCM("NCM", ModoEscolha.FONTE),
    CEST("CEST", ModoEscolha.FONTE),
    ORIGEM("Origem", ModoEscolha.FONTE),
    CFOP_NOTA("CFOP da nota", ModoEscolha.SOMENTE_LEITURA),
    CFOP_ENTRADA("CFOP de entrada", ModoEscolha.CANDIDATO);

    private final String descricao;
    private final ModoEscolha modoEscolha;

    RevisaoFiscalCampo(String descricao, ModoEscolha modoEscolha) {
        this.descricao = descricao;
        this.modoEscolha = modoEscolha;
    }

    public String getDescricao() {
        return descricao;
    }

    public boolean permiteEscolherFonte() {
        return modoEscolha == ModoEscolha.FONTE;
    }

    public boolean permiteEscolherCandidato() {
        return modoEscolha == ModoEscolha.CANDIDATO;
    }

    public boolean isSomenteLeitura() {
        return modoEscolha == ModoEscolha.SOMENTE_LEITURA;
    }

    /**
     * The modes stay private and are exposed only through the three predicates, and exactly one of
     * them holds for each constant.
     */
    private enum ModoEscolha {
        FONTE,
        CANDIDATO,
        SOMENTE_LEITURA
    }
}
