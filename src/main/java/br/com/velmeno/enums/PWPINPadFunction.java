/*
 * Plain constants with no codes; only their names tell them apart.
 */
package br.com.velmeno.enums;

/**
 * Funções do PIN-pad fora de uma transação.
 */
public enum PWPINPadFunction {
    PW_iPPDisplay,
    PW_iGetOperations,
    PW_iPPWaitEvent,
    PW_iPPGetPINBlock,
    PW_iPPGetUserData
}
