/*
 * Collects the issuer's heading, names, tax ids, address and two phones as plain strings. The
 * class offers only setters and does no formatting or checks, so each value goes out exactly as it
 * was given.
 */
package fiscal.xml.cupom;

/**
 * Emitente do cupom; XStream grava cada campo como elemento de mesmo nome.
 */
public class Emit {

    private String titulo;
    private String xNome;
    /**
     * xFat is a separate field beside xNome, so each holds its own value and both are kept when
     * set.
     */
    private String xFat;
    private String CNPJ;
    private String IE;
    private String xLgr;
    private String nro;
    private String xBairro;
    private String xMun;
    /**
     * The two phone fields are independent, and either may stay null without affecting the other.
     */
    private String fone;
    private String fone2;

    public void setTitulo(String titulo) {
        this.titulo = titulo;
    }

    public void setxNome(String xNome) {
        this.xNome = xNome;
    }

    public void setxFat(String xFat) {
        this.xFat = xFat;
    }

    public void setCNPJ(String CNPJ) {
        this.CNPJ = CNPJ;
    }

    public void setIE(String IE) {
        this.IE = IE;
    }

    public void setxLgr(String xLgr) {
        this.xLgr = xLgr;
    }

    public void setNro(String nro) {
        this.nro = nro;
    }

    public void setxBairro(String xBairro) {
        this.xBairro = xBairro;
    }

    public void setxMun(String xMun) {
        this.xMun = xMun;
    }

    public void setFone(String fone) {
        this.fone = fone;
    }

    public void setFone2(String fone2) {
        this.fone2 = fone2;
    }
}
