/*
 * Declares five constants, RECEBIDO through INDETERMINADO, with no behaviour.
 */
package lorlanex.transmissao;

public enum EstadoTransmissao {
    RECEBIDO,
    PROCESSANDO,
    ACEITO,
    RECUSADO,
    INDETERMINADO
}
