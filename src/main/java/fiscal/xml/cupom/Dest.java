/*
 * Stores the buyer's CPF, name and address as unvalidated text. The fields are only set here,
 * never read, and any field not set stays null.
 */
package fiscal.xml.cupom;

/**
 * Destinatario do cupom; XStream grava cada campo como elemento de mesmo nome.
 */
public class Dest {

    private String CPF;
    private String xNome;
    private String xEndereco;

    public void setCPF(String CPF) {
        this.CPF = CPF;
    }

    public void setxNome(String xNome) {
        this.xNome = xNome;
    }

    public void setxEndereco(String xEndereco) {
        this.xEndereco = xEndereco;
    }
}
