/*
 * Each operation carries a one-byte code, cast from the int given to its constructor, which is
 * what PW_iNewTransac receives.
 */
package br.com.velmeno.enums;

/**
 * Operações que a biblioteca do terminal TEF executa.
 */
public enum PWOper {
    INSTALL(0x01),
    VERSION(0x03),
    REPRINT(0x10),
    RPTTRUNC(0x11),
    RPTDETAIL(0x12),
    ADMIN(0x20),
    SALE(0x21),
    SALEVOID(0x22);

    private final byte codigo;

    PWOper(int codigo) {
        this.codigo = (byte) codigo;
    }

    public byte getCodigo() {
        return codigo;
    }
}
