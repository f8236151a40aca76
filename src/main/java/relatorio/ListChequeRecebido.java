/*
 * Carries one received-cheque row as eight String fields, filled by a single constructor and
 * exposed through plain getters and setters. Nothing is converted or validated, so values such as
 * valorCheque and dataVenda stay exactly as the caller supplied them.
 */
package relatorio;

public class ListChequeRecebido {

    private String chequeN;
    private String banco;
    private String valorCheque;
    private String bomPara;
    /**
     * The field name starts with a capital D, but the accessors are getDonoCheque and
     * setDonoCheque, so JavaBeans introspection exposes the property as donoCheque.
     */
    private String DonoCheque;
    private String vendaNumero;
    private String dataVenda;
    /**
     * Spelled cliete here and in getCliete/setCliete, so any lookup by property name has to use
     * that same spelling.
     */
    private String cliete;

    public String getChequeN() {
        return chequeN;
    }

    public void setChequeN(String chequeN) {
        this.chequeN = chequeN;
    }

    public String getBanco() {
        return banco;
    }

    public void setBanco(String banco) {
        this.banco = banco;
    }

    public String getValorCheque() {
        return valorCheque;
    }

    public void setValorCheque(String valorCheque) {
        this.valorCheque = valorCheque;
    }

    public String getBomPara() {
        return bomPara;
    }

    public void setBomPara(String bomPara) {
        this.bomPara = bomPara;
    }

    public String getDonoCheque() {
        return DonoCheque;
    }

    public void setDonoCheque(String DonoCheque) {
        this.DonoCheque = DonoCheque;
    }

    public String getVendaNumero() {
        return vendaNumero;
    }

    public void setVendaNumero(String vendaNumero) {
        this.vendaNumero = vendaNumero;
    }

    public String getDataVenda() {
        return dataVenda;
    }

    public void setDataVenda(String dataVenda) {
        this.dataVenda = dataVenda;
    }

    public String getCliete() {
        return cliete;
    }

    public void setCliete(String cliete) {
        this.cliete = cliete;
    }

    /**
     * Assigns the arguments positionally in declaration order; with all eight typed as String, a
     * transposed call compiles and fills the wrong fields.
     */
    public ListChequeRecebido(String chequeN, String banco, String valorCheque, String bomPara, String DonoCheque, String vendaNumero, String dataVenda, String cliete) {
        this.chequeN = chequeN;
        this.banco = banco;
        this.valorCheque = valorCheque;
        this.bomPara = bomPara;
        this.DonoCheque = DonoCheque;
        this.vendaNumero = vendaNumero;
        this.dataVenda = dataVenda;
        this.cliete = cliete;
    }

}
