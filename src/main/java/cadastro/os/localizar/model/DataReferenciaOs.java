/*
 * Each constant names the tbl_os column that LocalizarOsDAO.listar concatenates into its filter
 * and sort.
 */
package cadastro.os.localizar.model;

public enum DataReferenciaOs {

    ULTIMA_MODIFICACAO("datahora"),
    ENTRADA("entrada1"),
    SAIDA("saida1");

    private final String colunaBanco;

    DataReferenciaOs(final String colunaBanco) {
        this.colunaBanco = colunaBanco;
    }

    public String getColunaBanco() {
        return colunaBanco;
    }
}
