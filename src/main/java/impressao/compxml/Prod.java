/*
 * Write-only product line for a receipt. All nine values, including quantity, unit price,
 * discount, other charges, total and net, are text chosen by the caller, so no arithmetic happens
 * here and vLiquido is not checked against the others.
 */
package impressao.compxml;

/**
 * Produto do comprovante, com os valores como texto.
 */
public class Prod {

    private String cProd;
    private String xProd;
    private String uCom;
    private String qCom;
    private String vUnCom;
    private String vDesc;
    private String vOutro;
    private String vTotal;
    private String vLiquido;

    /**
     * Setter names keep the field's lowercase first letter after "set", as in setcProd.
     */
    public void setcProd(String cProd) {
        this.cProd = cProd;
    }

    public void setxProd(String xProd) {
        this.xProd = xProd;
    }

    public void setuCom(String uCom) {
        this.uCom = uCom;
    }

    public void setqCom(String qCom) {
        this.qCom = qCom;
    }

    public void setvUnCom(String vUnCom) {
        this.vUnCom = vUnCom;
    }

    public void setvDesc(String vDesc) {
        this.vDesc = vDesc;
    }

    public void setvOutro(String vOutro) {
        this.vOutro = vOutro;
    }

    public void setvTotal(String vTotal) {
        this.vTotal = vTotal;
    }

    public void setvLiquido(String vLiquido) {
        this.vLiquido = vLiquido;
    }
}
