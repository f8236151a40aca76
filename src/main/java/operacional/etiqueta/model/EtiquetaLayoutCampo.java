/*
 * Describes one placed field of the label layout: a fixed type, plus position, size and font in
 * editor pixels. The constructor sets only the geometry and the font size, and every style option
 * keeps its default until a setter changes it. Apart from tipo, every value can be edited
 * afterwards.
 */
package operacional.etiqueta.model;

/**
 * Campo posicionado no layout da etiqueta (em pixels do editor). Fonte Serif em negrito por padrão.
 */
public class EtiquetaLayoutCampo {

    /**
     * The only final field, so a campo cannot change its type after it is built; a different type
     * needs a new object.
     */
    private final String tipo;
    private double x;
    private double y;
    private double largura;
    private double altura;
    private double fonte;
    /**
     * Starts as "Serif" and bold, so a campo built only through the constructor is drawn in that
     * style.
     */
    private String fonteFamilia = "Serif";
    private boolean negrito = true;
    /**
     * quebrarLinha, ajustarFonte and espacoLinha keep the Java defaults, false, false and 0, until
     * set.
     */
    private boolean quebrarLinha;
    private boolean ajustarFonte;
    private double espacoLinha;
    /**
     * Starts as an empty string rather than null, so getArquivoLogo only returns null after
     * setArquivoLogo(null).
     */
    private String arquivoLogo = "";

    /**
     * Does not validate its numbers, so zero or negative sizes are stored as given.
     */
    public EtiquetaLayoutCampo(String tipo, double x, double y, double largura, double altura, double fonte) {
        this.tipo = tipo;
        this.x = x;
        this.y = y;
        this.largura = largura;
        this.altura = altura;
        this.fonte = fonte;
    }

    public String getTipo() {
        return tipo;
    }

    public double getX() {
        return x;
    }

    public void setX(double x) {
        this.x = x;
    }

    public double getY() {
        return y;
    }

    public void setY(double y) {
        this.y = y;
    }

    public double getLargura() {
        return largura;
    }

    public void setLargura(double largura) {
        this.largura = largura;
    }

    public double getAltura() {
        return altura;
    }

    public void setAltura(double altura) {
        this.altura = altura;
    }

    public double getFonte() {
        return fonte;
    }

    public void setFonte(double fonte) {
        this.fonte = fonte;
    }

    public String getFonteFamilia() {
        return fonteFamilia;
    }

    public void setFonteFamilia(String fonteFamilia) {
        this.fonteFamilia = fonteFamilia;
    }

    public boolean isNegrito() {
        return negrito;
    }

    public void setNegrito(boolean negrito) {
        this.negrito = negrito;
    }

    public boolean isQuebrarLinha() {
        return quebrarLinha;
    }

    public void setQuebrarLinha(boolean quebrarLinha) {
        this.quebrarLinha = quebrarLinha;
    }

    public boolean isAjustarFonte() {
        return ajustarFonte;
    }

    public void setAjustarFonte(boolean ajustarFonte) {
        this.ajustarFonte = ajustarFonte;
    }

    public double getEspacoLinha() {
        return espacoLinha;
    }

    public void setEspacoLinha(double espacoLinha) {
        this.espacoLinha = espacoLinha;
    }

    public String getArquivoLogo() {
        return arquivoLogo;
    }

    public void setArquivoLogo(String arquivoLogo) {
        this.arquivoLogo = arquivoLogo;
    }
}
