/*
 * Stores one cupom item's product data: code, description, quantity, unit, prices, adjustments and
 * a note. All are strings set one by one, with no arithmetic between them.
 */
package fiscal.xml.cupom;

/**
 * Produto de um item do cupom; os valores ficam como texto, como foram dados.
 */
public class Prod {

    private String cProd;
    private String xProd;
    private String qCom;
    private String uCom;
    private String vUnCom;
    /**
     * Nothing here computes vTotal or vLiquido from the other fields. For example, qCom "2" and
     * vUnCom "5.00" do not produce vTotal "10.00" on their own, so the caller must keep these
     * values consistent.
     */
    private String vTotal;
    private String vDesc;
    private String vOutro;
    private String vLiquido;
    private String tituloAcres;
    /**
     * Obs starts with a capital letter, so its element name also starts with an uppercase O.
     */
    private String Obs;

    public void setcProd(String cProd) {
        this.cProd = cProd;
    }

    public void setxProd(String xProd) {
        this.xProd = xProd;
    }

    public void setqCom(String qCom) {
        this.qCom = qCom;
    }

    public void setuCom(String uCom) {
        this.uCom = uCom;
    }

    public void setvUnCom(String vUnCom) {
        this.vUnCom = vUnCom;
    }

    public void setvTotal(String vTotal) {
        this.vTotal = vTotal;
    }

    public void setvDesc(String vDesc) {
        this.vDesc = vDesc;
    }

    public void setvOutro(String vOutro) {
        this.vOutro = vOutro;
    }

    public void setvLiquido(String vLiquido) {
        this.vLiquido = vLiquido;
    }

    public void setTituloAcres(String tituloAcres) {
        this.tituloAcres = tituloAcres;
    }

    public void setObs(String Obs) {
        this.Obs = Obs;
    }
}
