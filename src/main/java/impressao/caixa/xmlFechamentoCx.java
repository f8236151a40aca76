/*
 * Gathers the parts of a cash closing document: header strings, one ResumoXML summary, one
 * DemonstrativoCaixaXML, one FechamentoXML and three lists of product and deleted-entry records.
 * The constructor creates the three nested objects and the empty lists, so callers can fill
 * resumo, demonstrativo and fechamento through their getters without setting them first. Within
 * this class the lists grow only through the three add methods.
 */
package impressao.caixa;

import java.util.ArrayList;
import java.util.List;

public class xmlFechamentoCx {

    private String titulo;
    private String ocorrencia;
    private String funcionario;
    private String responsavel;
    private String datahora;
    private String datahora2;
    private String infDinheiro;
    private ResumoXML resumo;
    private DemonstrativoCaixaXML demonstrativo;
    private FechamentoXML fechamento;
    private List<xmlProdutos> xmlProduto;
    private List<xmlProdutosDeletado> xmlProdutosDeletado;
    private List<xmlFaturamentoDeletado> xmlFaturamentoDeletado;

    /**
     * The header strings are not initialized here and stay null until their setters run.
     */
    public xmlFechamentoCx() {
        this.resumo = new ResumoXML();
        this.demonstrativo = new DemonstrativoCaixaXML();
        this.fechamento = new FechamentoXML();
        this.xmlProduto = new ArrayList<xmlProdutos>();
        this.xmlProdutosDeletado = new ArrayList<xmlProdutosDeletado>();
        this.xmlFaturamentoDeletado = new ArrayList<xmlFaturamentoDeletado>();

    }

    /**
     * Appends without checking for null or for an equal entry already present, so the list keeps
     * every argument in call order; the other two add methods follow the same rule.
     */
    public void addFaturamentoDeletado(xmlFaturamentoDeletado xmlFaturamentoDeletado) {
        this.xmlFaturamentoDeletado.add(xmlFaturamentoDeletado);
    }

    public void addProdutosDeletado(xmlProdutosDeletado xmlProdutosDeletado) {
        this.xmlProdutosDeletado.add(xmlProdutosDeletado);
    }

    public void addProduto(xmlProdutos xmlProduto) {
        this.xmlProduto.add(xmlProduto);
    }

    public String getDatahora2() {
        return datahora2;
    }

    public void setDatahora2(String datahora2) {
        this.datahora2 = datahora2;
    }

    public String getOcorrencia() {
        return ocorrencia;
    }

    public void setOcorrencia(String ocorrencia) {
        this.ocorrencia = ocorrencia;
    }

    public String getFuncionario() {
        return funcionario;
    }

    public void setFuncionario(String funcionario) {
        this.funcionario = funcionario;
    }

    public String getResponsavel() {
        return responsavel;
    }

    public void setResponsavel(String responsavel) {
        this.responsavel = responsavel;
    }

    public String getDatahora() {
        return datahora;
    }

    public void setDatahora(String datahora) {
        this.datahora = datahora;
    }

    public String getTitulo() {
        return titulo;
    }

    public void setTitulo(String titulo) {
        this.titulo = titulo;
    }

    public ResumoXML getResumo() {
        return resumo;
    }

    /**
     * Replaces the instance made by the constructor; anything already filled in through the
     * previous getResumo result is no longer part of this object, and passing null leaves
     * getResumo returning null.
     */
    public void setResumo(ResumoXML resumo) {
        this.resumo = resumo;
    }

    public String getInfDinheiro() {
        return infDinheiro;
    }

    public void setInfDinheiro(String infDinheiro) {
        this.infDinheiro = infDinheiro;
    }

    public DemonstrativoCaixaXML getDemonstrativo() {
        return demonstrativo;
    }

    /**
     * Same replacement rule as setResumo, for the demonstrativo part.
     */
    public void setDemonstrativo(DemonstrativoCaixaXML demonstrativo) {
        this.demonstrativo = demonstrativo;
    }

    public FechamentoXML getFechamento() {
        return fechamento;
    }

    public void setFechamento(FechamentoXML fechamento) {
        this.fechamento = fechamento;
    }

}
