/*
 * Pairs one SignonMsgsRsV1 with one BankMsgRsV1 through plain accessors, holding the references as
 * given. toString nests the children's own toString output, so printing an Ofx also shows the bank
 * message fields.
 */
package financeiro.conciliacao.model;

/**
 * Representação do objeto OFX.
 */
public class Ofx {
    private SignonMsgsRsV1 signonMsgsRsV1;
    private BankMsgRsV1 bankMsgRsV1;

    public SignonMsgsRsV1 getSignonMsgsRsV1() {
        return signonMsgsRsV1;
    }

    public void setSignonMsgsRsV1(SignonMsgsRsV1 signonMsgsRsV1) {
        this.signonMsgsRsV1 = signonMsgsRsV1;
    }

    public BankMsgRsV1 getBankMsgRsV1() {
        return bankMsgRsV1;
    }

    public void setBankMsgRsV1(BankMsgRsV1 bankMsgRsV1) {
        this.bankMsgRsV1 = bankMsgRsV1;
    }

    @Override
    public String toString() {
        return "Ofx{" +
                "signonMsgsRsV1=" + signonMsgsRsV1 +
                ", bankMsgRsV1=" + bankMsgRsV1 +
                '}';
    }
}
