/*
 * Two section names as constants; each constant's name() is the exact section text.
 */
package ajuste.acbr;

/**
 * Seções do ACBrLib.ini que a biblioteca da balança lê e grava (o nome da constante é o da seção).
 */
public enum ACBrSessao {
    BAL,
    BAL_Device
}
