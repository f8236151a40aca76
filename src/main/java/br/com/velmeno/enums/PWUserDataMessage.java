/*
 * Two prompts with short codes, which LibFunctions passes to PW_iPPGetUserData through getCodigo.
 */
package br.com.velmeno.enums;

/**
 * Mensagem que o PIN-pad mostra ao pedir um dado ao cliente.
 */
public enum PWUserDataMessage {
    DIGITE_CPF(1),
    DIGITE_TELEFONE(2);

    private final short codigo;

    PWUserDataMessage(int codigo) {
        this.codigo = (short) codigo;
    }

    public short getCodigo() {
        return codigo;
    }
}
