/*
 * Carries one bank message of an Ofx object: four string fields and three nested objects, all set
 * and read through plain accessors with no checks.
 */
package financeiro.conciliacao.model;

/**
 * Part of Ofx. The scalar fields are kept as plain strings with no parsing or validation, and the
 * nested BankAcctFrom, BankTranList and LedgerBal are held as given.
 */
public class BankMsgRsV1 {
    private String trnuID;
    private String code;
    private String severity;
    private String curDef;
    private BankAcctFrom bankAcctFrom;
    private BankTranList bankTranList;
    private LedgerBal ledgerBal;

    public String getTrnuID() {
        return trnuID;
    }

    public void setTrnuID(String trnuID) {
        this.trnuID = trnuID;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getSeverity() {
        return severity;
    }

    public void setSeverity(String severity) {
        this.severity = severity;
    }

    public String getCurDef() {
        return curDef;
    }

    public void setCurDef(String curDef) {
        this.curDef = curDef;
    }

    public BankAcctFrom getBankAcctFrom() {
        return bankAcctFrom;
    }

    /**
     * Stores the reference as given, so later changes to the passed object show through this
     * message.
     */
    public void setBankAcctFrom(BankAcctFrom bankAcctFrom) {
        this.bankAcctFrom = bankAcctFrom;
    }

    public BankTranList getBankTranList() {
        return bankTranList;
    }

    public void setBankTranList(BankTranList bankTranList) {
        this.bankTranList = bankTranList;
    }

    public LedgerBal getLedgerBal() {
        return ledgerBal;
    }

    public void setLedgerBal(LedgerBal ledgerBal) {
        this.ledgerBal = ledgerBal;
    }

    @Override
    public String toString() {
        // Builds one debug line by concatenating every field. Nested objects appear through their
        // own toString, and null fields print as null.
        return "BankMsgRsV1{" +
                "trnuID=" + trnuID +
                ", code=" + code +
                ", severity=" + severity +
                ", curDef=" + curDef +
                ", bankAcctFrom=" + bankAcctFrom +
                ", bankTranList=" + bankTranList +
                ", ledgerBal=" + ledgerBal +
                '}';
    }
}
