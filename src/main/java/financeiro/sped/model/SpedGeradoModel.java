/*
 * A plain bean for one stored SPED file. It has direct getters and setters, with the whole file
 * text held in one string.
 */
package financeiro.sped.model;

/**
 * Arquivo SPED gerado e guardado, com o periodo e se ja foi validado.
 */
public class SpedGeradoModel {

    private int id;
    private java.time.LocalDateTime dataInicial;
    private java.time.LocalDateTime dataFinal;
    private String arquivoTxt;
    /**
     * A primitive boolean, so a new object starts as not validated.
     */
    private boolean validado;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public java.time.LocalDateTime getDataInicial() {
        return dataInicial;
    }

    public void setDataInicial(java.time.LocalDateTime dataInicial) {
        this.dataInicial = dataInicial;
    }

    public java.time.LocalDateTime getDataFinal() {
        return dataFinal;
    }

    public void setDataFinal(java.time.LocalDateTime dataFinal) {
        this.dataFinal = dataFinal;
    }

    public String getArquivoTxt() {
        return arquivoTxt;
    }

    public void setArquivoTxt(String arquivoTxt) {
        this.arquivoTxt = arquivoTxt;
    }

    public boolean isValidado() {
        return validado;
    }

    public void setValidado(boolean validado) {
        this.validado = validado;
    }
}
