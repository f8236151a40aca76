/*
 * Two constants passed as retornoPdv to the cash, card and bank requests.
 */
package core.pdv;

public enum PdvRetorno {
    PDV,
    DUPLICATA
}
