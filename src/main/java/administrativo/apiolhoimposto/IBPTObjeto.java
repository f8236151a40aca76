/*
 * Holds one IBPT tax record for an NCM, filled by ApiOlhoImposto from the service response and
 * written column by column into tbl_deolhoimposto by AtualizacaoTabelaIBPT.
 */
package administrativo.apiolhoimposto;

import java.math.BigDecimal;

/**
 * equals and hashCode are not overridden, so sets of these objects compare by identity; two
 * records for the same NCM would both be kept, and deduplication relies on the NCM set the caller
 * started from.
 */
public class IBPTObjeto {

    /**
     * Filled from the queried NCM and written to the codigo column, the key the update deletes and
     * re-inserts by.
     */
    private String ncm;
    /**
     * Read from the EX field; boxed, so it must be set before saving because
     * PreparedStatement.setInt unboxes it.
     */
    private Integer ex;
    private String tipo;
    private String descricao;
    /**
     * From the Nacional field and saved as nacionalfederal; the next three come from Importado,
     * Estadual and Municipal.
     */
    private BigDecimal nacinalFederal;
    private BigDecimal importadoFederal;
    private BigDecimal estadual;
    private BigDecimal municipal;
    /**
     * Validity dates stay as the text the service returns; vigenciaFim is later parsed with
     * TO_DATE and the pattern dd/MM/yyyy to find expired rows.
     */
    private String vigenciaInicio;
    private String vigenciaFim;
    private String chave;
    private String versao;
    private String fonte;

    public Integer getEx() {
        return ex;
    }

    public void setEx(Integer ex) {
        this.ex = ex;
    }

    public void setNcm(String ncm) {
        this.ncm = ncm;
    }

    public void setTipo(String tipo) {
        this.tipo = tipo;
    }

    public void setDescricao(String descricao) {
        this.descricao = descricao;
    }

    public void setNacinalFederal(BigDecimal nacinalFederal) {
        this.nacinalFederal = nacinalFederal;
    }

    public void setImportadoFederal(BigDecimal importadoFederal) {
        this.importadoFederal = importadoFederal;
    }

    public void setEstadual(BigDecimal estadual) {
        this.estadual = estadual;
    }

    public void setMunicipal(BigDecimal municipal) {
        this.municipal = municipal;
    }

    public void setVigenciaInicio(String vigenciaInicio) {
        this.vigenciaInicio = vigenciaInicio;
    }

    public void setVigenciaFim(String vigenciaFim) {
        this.vigenciaFim = vigenciaFim;
    }

    public void setChave(String chave) {
        this.chave = chave;
    }

    public void setVersao(String versao) {
        this.versao = versao;
    }

    public void setFonte(String fonte) {
        this.fonte = fonte;
    }

    // Getters
    public String getNcm() {
        return ncm;
    }

    public String getTipo() {
        return tipo;
    }

    public String getDescricao() {
        return descricao;
    }

    public BigDecimal getNacinalFederal() {
        return nacinalFederal;
    }

    public BigDecimal getImportadoFederal() {
        return importadoFederal;
    }

    public BigDecimal getEstadual() {
        return estadual;
    }

    public BigDecimal getMunicipal() {
        return municipal;
    }

    public String getVigenciaInicio() {
        return vigenciaInicio;
    }

    public String getVigenciaFim() {
        return vigenciaFim;
    }

    public String getChave() {
        return chave;
    }

    public String getVersao() {
        return versao;
    }

    public String getFonte() {
        return fonte;
    }

    /**
     * Prints every field for logging; none of the update code reads this text.
     */
    @Override
    public String toString() {
        return "IBPT{"
                + "ncm=" + ncm + ", "
                + "ex=" + ex + ", "
                + "tipo=" + tipo + ", "
                + "descricao=" + descricao + ", "
                + "nacinalFederal=" + nacinalFederal + ", "
                + "importadoFederal=" + importadoFederal + ", "
                + "estadual=" + estadual + ", "
                + "municipal=" + municipal + ", "
                + "vigenciaInicio=" + vigenciaInicio + ", "
                + "vigenciaFim=" + vigenciaFim + ", "
                + "chave=" + chave + ", "
                + "versao=" + versao + ", "
                + "fonte=" + fonte
                + "}";
    }

}
