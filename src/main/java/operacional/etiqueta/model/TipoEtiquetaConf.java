/*
 * Plain settings holder for label printing: three on/off flags and two integer codes. The fields
 * have package access, so classes in this package can read them without the accessors. Until set,
 * the flags are false and the codes are 0.
 */
package operacional.etiqueta.model;

public class TipoEtiquetaConf {

    boolean logo;
    boolean preco;
    boolean caracteristica;
    int tipoEtiqueta;
    int tamanhoEtiqueta;

    public TipoEtiquetaConf() {
    }

    public boolean isLogo() {
        return logo;
    }

    public void setLogo(boolean logo) {
        this.logo = logo;
    }

    public boolean isPreco() {
        return preco;
    }

    public void setPreco(boolean preco) {
        this.preco = preco;
    }

    public boolean isCaracteristica() {
        return caracteristica;
    }

    public void setCaracteristica(boolean caracteristica) {
        this.caracteristica = caracteristica;
    }

    public int getTipoEtiqueta() {
        return tipoEtiqueta;
    }

    public void setTipoEtiqueta(int tipoEtiqueta) {
        this.tipoEtiqueta = tipoEtiqueta;
    }

    public int getTamanhoEtiqueta() {
        return tamanhoEtiqueta;
    }

    public void setTamanhoEtiqueta(int tamanhoEtiqueta) {
        this.tamanhoEtiqueta = tamanhoEtiqueta;
    }

}
