/*
 * Plain holder of three text values that are set and read through accessors; nothing is validated
 * or formatted, and unset fields read null.
 */
package relatorio.model;

/**
 * Dados da empresa que o registro do inventário anual leva: CNPJ, IE e UF.
 */
public class RelatorioInventarioAnualDadosEmpresaObjeto {
    private String cnpj;
    private String ie;
    private String uf;

    //GETTERS e SETTERS
    public String getCnpj() {return cnpj;}

    public void setCnpj(String cnpj) {this.cnpj = cnpj;}

    public String getIe() {return ie;}

    public void setIe(String ie) {this.ie = ie;}

    public String getUf() {return uf;}

    public void setUf(String uf) {this.uf = uf;}
}
