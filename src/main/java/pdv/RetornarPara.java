/*
 * Declares five RetornarPara constants, from CREDIARIO to BANCO, with no behavior.
 */
package pdv;

public enum RetornarPara {
    CREDIARIO,
    SEM_RETORNO,
    DINHEIRO,
    CARTAO,
    BANCO
}
