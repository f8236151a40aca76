/*
 * Carries one row of the label layout table between the DAO and its callers. Unlike
 * EtiquetaLayout, it clamps nothing: colunas is kept exactly as read or set. Records from a
 * listing hold only id, name, format, sizes and columns. A lookup by name also fills layoutJson,
 * jrxml and jasper.
 */
package operacional.etiqueta.model;

public class EtiquetaLayoutRegistro {

    private int id;
    private String nome;
    private FormatoEtiqueta formato;
    private double larguraMm;
    private double alturaMm;
    private int colunas;
    /**
     * The jsonb column, received as text.
     */
    private String layoutJson;
    private String jrxml;
    /**
     * The byte array is kept by reference, so changes made to it by a caller show up in this
     * record too.
     */
    private byte[] jasper;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getNome() {
        return nome;
    }

    public void setNome(String nome) {
        this.nome = nome;
    }

    public FormatoEtiqueta getFormato() {
        return formato;
    }

    public void setFormato(FormatoEtiqueta formato) {
        this.formato = formato;
    }

    public double getLarguraMm() {
        return larguraMm;
    }

    public void setLarguraMm(double larguraMm) {
        this.larguraMm = larguraMm;
    }

    public double getAlturaMm() {
        return alturaMm;
    }

    public void setAlturaMm(double alturaMm) {
        this.alturaMm = alturaMm;
    }

    public int getColunas() {
        return colunas;
    }

    public void setColunas(int colunas) {
        this.colunas = colunas;
    }

    public String getLayoutJson() {
        return layoutJson;
    }

    public void setLayoutJson(String layoutJson) {
        this.layoutJson = layoutJson;
    }

    public String getJrxml() {
        return jrxml;
    }

    public void setJrxml(String jrxml) {
        this.jrxml = jrxml;
    }

    public byte[] getJasper() {
        return jasper;
    }

    public void setJasper(byte[] jasper) {
        this.jasper = jasper;
    }
}
