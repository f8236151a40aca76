/*
 * Gathers everything for one cash closing. The operator and responsible ids are fixed by the
 * constructor, because their setters are private. The constructor also creates the three child
 * objects, and with no setters for them, callers fill them in place through the getters. Names,
 * the closing id, the opening timestamp and the xml text are set later.
 */
package impressao.caixa;

import java.sql.Timestamp;

public class FechamentoCaixaObjeto {

    private DemonstrativoCaixaObjeto demonsCaixa;
    private ResumoObjeto resumo;
    private FechamentoObjeto fechamento;
    private String nomeOperadorCx, nomeResponsavel;
    /**
     * idFechamentoCaixa stays 0 until setIdFechamentoCaixa is called.
     */
    private int idOperadorCx, idResponsavel, idFechamentoCaixa;
    private Timestamp aberturaDatahora;
    /**
     * These three text fields default to "" rather than null, so they can be read or concatenated
     * before they are set.
     */
    private String reforcoDeCaixa = "";
    private String infSangria = "";
    private String ocorrencia = "";

    /**
     * Stays null until setXml is called. Nothing in this class builds it from the other fields.
     */
    private String xml;

    // Construtor
    public FechamentoCaixaObjeto(int idOperadorcx, int idSupervisor) {
        // Both ids are set only here. For example, new FechamentoCaixaObjeto(5, 9) yields
        // getIdOperadorCx() 5 and getIdResponsavel() 9 for the object's whole life.
        setIdOperadorCx(idOperadorcx);
        setIdResponsavel(idSupervisor);
        demonsCaixa = new DemonstrativoCaixaObjeto();
        resumo = new ResumoObjeto();
        fechamento = new FechamentoObjeto();
    }

    public String getNomeOperadorCx() {
        return nomeOperadorCx;
    }

    public void setNomeOperadorCx(String nomeOperadorCx) {
        this.nomeOperadorCx = nomeOperadorCx;
    }

    public String getNomeResponsavel() {
        return nomeResponsavel;
    }

    public void setNomeResponsavel(String nomeResponsavel) {
        this.nomeResponsavel = nomeResponsavel;
    }

    public String getXml() {
        return xml;
    }

    public void setXml(String xml) {
        this.xml = xml;
    }

    public int getIdFechamentoCaixa() {
        return idFechamentoCaixa;
    }

    public void setIdFechamentoCaixa(int idFechamentoCaixa) {
        this.idFechamentoCaixa = idFechamentoCaixa;
    }

    public int getIdOperadorCx() {
        return idOperadorCx;
    }

    /**
     * Private, so the id cannot change after construction.
     */
    private void setIdOperadorCx(int idOperadorCx) {
        this.idOperadorCx = idOperadorCx;
    }

    public int getIdResponsavel() {
        return idResponsavel;
    }

    private void setIdResponsavel(int idResponsavel) {
        this.idResponsavel = idResponsavel;
    }

    /**
     * Returns the instance made in the constructor and never null. Callers change its totals
     * directly.
     */
    public DemonstrativoCaixaObjeto getDemonsCaixa() {
        return demonsCaixa;
    }

    public ResumoObjeto getResumo() {
        return resumo;
    }

    public FechamentoObjeto getFechamento() {
        return fechamento;
    }

    public String getReforcoDeCaixa() {
        return reforcoDeCaixa;
    }

    public void setReforcoDeCaixa(String reforcoDeCaixa) {
        this.reforcoDeCaixa = reforcoDeCaixa;
    }

    public String getInfSangria() {
        return infSangria;
    }

    public void setInfSangria(String infSangria) {
        this.infSangria = infSangria;
    }

    public String getOcorrencia() {
        return ocorrencia;
    }

    public void setOcorrencia(String ocorrencia) {
        this.ocorrencia = ocorrencia;
    }

    public Timestamp getAberturaDatahora() {
        return aberturaDatahora;
    }

    public void setAberturaDatahora(Timestamp aberturaDatahora) {
        this.aberturaDatahora = aberturaDatahora;
    }

}
