/*
 * Reports whether a cStat is 100 or 150; null gives false.
 */
package fiscal.nfe;

public final class StatusAutorizacaoNfe {
    private StatusAutorizacaoNfe() {
    }

    public static boolean autorizada(String cStat) {
        return "100".equals(cStat) || "150".equals(cStat);
    }
}
