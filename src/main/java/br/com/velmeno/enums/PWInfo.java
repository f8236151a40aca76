/*
 * Maps each TEF parameter to its numeric code, stored as a short. deCodigo searches the constants
 * one by one for a matching code.
 */
package br.com.velmeno.enums;

/**
 * Parâmetros e resultados trocados com a biblioteca do terminal TEF.
 */
public enum PWInfo {
    POSID(0x11),
    AUTHSYST(0x15),
    DESTTCPIP(0x1B),
    MERCHCNPJCPF(0x1C),
    RESULTMSG(0x20),
    TOTAMNT(0x25),
    CURREXP(0x26),
    REQNUM(0x32),
    AUTLOCREF(0x34),
    AUTEXTREF(0x35),
    AUTHCODE(0x36),
    CARDTYPE(0x3A),
    FINTYPE(0x3B),
    INSTALLMENTS(0x3C),
    DATETIME(0x31),
    CARDNAME(0x40),
    CARDNAMESTD(0x41),
    CARDPARCPAN(0x42),
    VIRTMERCH(0x43),
    RCPTFULL(0x52),
    RCPTMERCH(0x53),
    RCPTCHOLDER(0x54),
    PAYMNTTYPE(0x1F21),
    USINGPINPAD(0x7F01);

    private final short codigo;

    PWInfo(int codigo) {
        // The cast keeps the low 16 bits, which leaves every listed code unchanged.
        this.codigo = (short) codigo;
    }

    public short getCodigo() {
        return codigo;
    }

    /** O parâmetro com esse código, ou null. */
    public static PWInfo deCodigo(int codigo) {
        for (PWInfo info : values()) {
            // The argument is cast the same way, so any int whose low 16 bits match also finds the
            // constant.
            if (info.codigo == (short) codigo) {
                return info;
            }
        }
        return null;
    }
}
