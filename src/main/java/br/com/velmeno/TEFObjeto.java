/*
 * Mutable holder for one TEF transaction's outcome: store and customer receipts, references, card
 * data, status, and operator and error messages. Callers create it and pass it through FuncaoTEF
 * to VelmeNoWeb, which gives it to each Transaction it builds. As a ComprovanteTef it exposes the
 * two receipt texts, which its setters store with HTML-special characters escaped.
 */
package br.com.velmeno;

import impressao.model.ComprovanteTef;

public class TEFObjeto implements ComprovanteTef {

    /**
     * Holds the store receipt in escaped form; it is written only through setImpressaoLoja.
     */
    private String impressaoLoja;

    private String impressaoCliente;

    private String dataHora;

    private String refLocalTransacao;

    private String provedor;

    private String indentificadorEstabelecimento;

    private String resultadoMensagem;

    private String refVelmeNo;

    private String refProvedor;

    private String codAutorizacao;

    private String nomeCartao;

    private String bandeira;

    private String numeroCartao;

    /**
     * Every new instance starts in PROCESSAMENTO until setStatusTransacao is called.
     */
    private StatusTransacao statusTransacao = StatusTransacao.PROCESSAMENTO;

    private String mensagemOperador;

    private boolean reniciarAPP;

    public boolean isReniciarAPP() {
        return reniciarAPP;
    }

    public void setReniciarAPP(boolean reniciarAPP) {
        this.reniciarAPP = reniciarAPP;
    }

    public String getMensagemErro() {
        return mensagemErro;
    }

    public void setMensagemErro(String mensagemErro) {
        this.mensagemErro = mensagemErro;
    }

    private String mensagemErro;

    public String getMensagemOperador() {
        return mensagemOperador;
    }

    public void setMensagemOperador(String mensagemOperador) {
        this.mensagemOperador = mensagemOperador;
    }

    public StatusTransacao getStatusTransacao() {
        return statusTransacao;
    }

    /**
     * Accepts null, unlike the receipt setters, so the status can be cleared.
     */
    public void setStatusTransacao(StatusTransacao statusTransacao) {
        this.statusTransacao = statusTransacao;
    }

    public String getCodAutorizacao() {
        return codAutorizacao;
    }

    public void setCodAutorizacao(String codAutorizacao) {
        this.codAutorizacao = codAutorizacao;
    }

    public String getNomeCartao() {
        return nomeCartao;
    }

    public void setNomeCartao(String nomeCartao) {
        this.nomeCartao = nomeCartao;
    }

    public String getBandeira() {
        return bandeira;
    }

    public void setBandeira(String bandeira) {
        this.bandeira = bandeira;
    }

    public String getNumeroCartao() {
        return numeroCartao;
    }

    public void setNumeroCartao(String numeroCartao) {
        this.numeroCartao = numeroCartao;
    }

    public String getRefVelmeNo() {
        return refVelmeNo;
    }

    public void setRefVelmeNo(String refVelmeNo) {
        this.refVelmeNo = refVelmeNo;
    }

    public String getRefProvedor() {
        return refProvedor;
    }

    public void setRefProvedor(String refProvedor) {
        this.refProvedor = refProvedor;
    }

    public String getResultadoMensagem() {
        return resultadoMensagem;
    }

    public void setResultadoMensagem(String resultadoMensagem) {
        this.resultadoMensagem = resultadoMensagem;
    }

    public String getIndentificadorEstabelecimento() {
        return indentificadorEstabelecimento;
    }

    public void setIndentificadorEstabelecimento(String indentificadorEstabelecimento) {
        this.indentificadorEstabelecimento = indentificadorEstabelecimento;
    }

    public String getProvedor() {
        return provedor;
    }

    public void setProvedor(String provedor) {
        this.provedor = provedor;
    }

    public String getRefLocalTransacao() {
        return refLocalTransacao;
    }

    public void setRefLocalTransacao(String refLocalTransacao) {
        this.refLocalTransacao = refLocalTransacao;
    }

    public String getDataHora() {
        return dataHora;
    }

    public void setDataHora(String dataHora) {
        this.dataHora = dataHora;
    }

    @Override
    public String getImpressaoLoja() {
        // Returns the escaped text kept by setImpressaoLoja, or null if that setter was never
        // called.
        return impressaoLoja;
    }

    public void setImpressaoLoja(String impressaoLoja) {
        // & is replaced first so the entities added by the later replacements are not escaped
        // again. For example A&B <x> becomes A&amp;B &lt;x&gt;, not &amp;lt;. A null argument
        // throws NullPointerException.
        this.impressaoLoja = impressaoLoja.replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;");
    }

    @Override
    public String getImpressaoCliente() {
        return impressaoCliente;
    }

    public void setImpressaoCliente(String impressaoCliente) {
        // Uses the same escaping order as setImpressaoLoja, so a double quote also becomes &quot;
        // (He said "ok" turns into He said &quot;ok&quot;) while single quotes pass through.
        // getImpressaoCliente returns this escaped text, not the raw input.
        this.impressaoCliente = impressaoCliente.replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;");
    }

    /**
     * Status values a TEFObjeto can carry; PROCESSAMENTO is the initial one.
     */
    public enum StatusTransacao {
        PROCESSAMENTO,
        SUCESSO_CONFIRMACAO,
        CANCELADO,
        SUCESSO_SEM_CONFIRMACAO;
    }

    @Override
    public String toString() {
        // Concatenates every field, printing null ones as the word null and the two receipts whole
        // in their escaped form.
        return "TEFObjeto{" + "impressaoLoja=" + impressaoLoja + ", impressaoCliente=" + impressaoCliente + ", dataHora=" + dataHora + ", refLocalTransacao=" + refLocalTransacao + ", provedor=" + provedor + ", indentificadorEstabelecimento=" + indentificadorEstabelecimento + ", resultadoMensagem=" + resultadoMensagem + ", refVelmeNo=" + refVelmeNo + ", refProvedor=" + refProvedor + ", codAutorizacao=" + codAutorizacao + ", nomeCartao=" + nomeCartao + ", bandeira=" + bandeira + ", numeroCartao=" + numeroCartao + ", statusTransacao=" + statusTransacao + ", mensagemOperador=" + mensagemOperador + ", reniciarAPP=" + reniciarAPP + ", mensagemErro=" + mensagemErro + '}';
    }

}
