/*
 * Keeps module on/off switches as static booleans shared across the program. Each is read through
 * an is-getter and written through a setter that replaces the value with no checks or side
 * effects. Every flag starts false until its setter runs, so a read before configuration sees that
 * module off. WELVIVIO, CONCILIACAOBANCARIA, IA and BOLETOS are volatile, so a write on one thread
 * is seen by reads on others. The other seven are plain fields without that visibility rule.
 */
package core.permissao;

public class Modulos {
    private static boolean SISTEMAATIVO;
    private static boolean NOTAFISCAL;
    private static volatile boolean WELVIVIO;
    private static boolean SPED;
    private static boolean IFOOD;
    private static boolean POSCONTROLE;
    private static boolean TEF;
    private static boolean LORLANEX;
    private static volatile boolean CONCILIACAOBANCARIA;
    private static volatile boolean IA;
    private static volatile boolean BOLETOS;

    public static boolean isBOLETOS() {
        return BOLETOS;
    }

    public static void setBOLETOS(boolean BOLETOS) {
        Modulos.BOLETOS = BOLETOS;
    }

    public static boolean isIA() {
        return IA;
    }

    public static void setIA(boolean IA) {
        Modulos.IA = IA;
    }

    public static boolean isSISTEMAATIVO() {
        return SISTEMAATIVO;
    }

    public static void setSISTEMAATIVO(boolean SISTEMAATIVO) {
        Modulos.SISTEMAATIVO = SISTEMAATIVO;
    }

    public static boolean isNOTAFISCAL() {
        return NOTAFISCAL;
    }

    public static void setNOTAFISCAL(boolean NOTAFISCAL) {
        Modulos.NOTAFISCAL = NOTAFISCAL;
    }

    public static boolean isWELVIVIO() {
        return WELVIVIO;
    }

    public static void setWELVIVIO(boolean WELVIVIO) {
        Modulos.WELVIVIO = WELVIVIO;
    }

    public static boolean isSPED() {
        return SPED;
    }

    public static void setSPED(boolean SPED) {
        Modulos.SPED = SPED;
    }

    public static boolean isIFOOD() {
        return IFOOD;
    }

    public static void setIFOOD(boolean IFOOD) {
        Modulos.IFOOD = IFOOD;
    }

    public static boolean isPOSCONTROLE() {
        return POSCONTROLE;
    }

    public static void setPOSCONTROLE(boolean POSCONTROLE) {
        Modulos.POSCONTROLE = POSCONTROLE;
    }

    public static boolean isTEF() {
        return TEF;
    }

    public static void setTEF(boolean TEF) {
        Modulos.TEF = TEF;
    }

    public static boolean isLORLANEX() {
        return LORLANEX;
    }

    public static void setLORLANEX(boolean LORLANEX) {
        Modulos.LORLANEX = LORLANEX;
    }

    public static boolean isCONCILIACAOBANCARIA() {
        return CONCILIACAOBANCARIA;
    }

    public static void setCONCILIACAOBANCARIA(boolean CONCILIACAOBANCARIA) {
        Modulos.CONCILIACAOBANCARIA = CONCILIACAOBANCARIA;
    }

    /**
     * Returns the same CONCILIACAOBANCARIA flag as isCONCILIACAOBANCARIA, so
     * setCONCILIACAOBANCARIA changes both results.
     */
    public static boolean podeUsarConciliacaoBancaria() {
        return CONCILIACAOBANCARIA;
    }
}
