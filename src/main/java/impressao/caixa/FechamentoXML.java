/*
 * Holds the closing figures as eleven Strings, all null until set. Five values are for payment
 * kinds, and six have the prefix quebra. Nothing in the class formats or derives one value from
 * another.
 */
package impressao.caixa;

public class FechamentoXML {

    /**
     * The quebra fields do not match the kinds one to one. There is quebraCartao and quebraTotal,
     * but no quebraDebito.
     */
    private String banco, vr, credito, debito, dinheiro, quebraDinheiro, quebraBanco, quebraCartao, quebraCredito, quebraVR, quebraTotal;

    public String getBanco() {
        return banco;
    }

    public void setBanco(String banco) {
        this.banco = banco;
    }

    public String getVr() {
        return vr;
    }

    public void setVr(String vr) {
        this.vr = vr;
    }

    public String getCredito() {
        return credito;
    }

    public void setCredito(String credito) {
        this.credito = credito;
    }

    public String getDebito() {
        return debito;
    }

    public void setDebito(String debito) {
        this.debito = debito;
    }

    public String getDinheiro() {
        return dinheiro;
    }

    public void setDinheiro(String dinheiro) {
        this.dinheiro = dinheiro;
    }

    public String getQuebraDinheiro() {
        return quebraDinheiro;
    }

    public void setQuebraDinheiro(String quebraDinheiro) {
        this.quebraDinheiro = quebraDinheiro;
    }

    public String getQuebraBanco() {
        return quebraBanco;
    }

    public void setQuebraBanco(String quebraBanco) {
        this.quebraBanco = quebraBanco;
    }

    /**
     * quebraCartao has no plain field of the same kind to pair with.
     */
    public String getQuebraCartao() {
        return quebraCartao;
    }

    public void setQuebraCartao(String quebraCartao) {
        this.quebraCartao = quebraCartao;
    }

    public String getQuebraCredito() {
        return quebraCredito;
    }

    public void setQuebraCredito(String quebraCredito) {
        this.quebraCredito = quebraCredito;
    }

    public String getQuebraVR() {
        return quebraVR;
    }

    public void setQuebraVR(String quebraVR) {
        this.quebraVR = quebraVR;
    }

    /**
     * quebraTotal is stored exactly as set. Nothing here sums the other quebra strings into it.
     */
    public String getQuebraTotal() {
        return quebraTotal;
    }

    public void setQuebraTotal(String quebraTotal) {
        this.quebraTotal = quebraTotal;
    }
}
