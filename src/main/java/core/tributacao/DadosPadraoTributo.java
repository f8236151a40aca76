/*
 * Holds process-wide default tax values in static fields: ICMS, PIS and COFINS amounts as
 * BigDecimal, each starting at zero, plus two int indexes for PIS and COFINS that start at 0.
 * Every accessor is static, so one setter call changes the value every caller sees, and the
 * setters store null without checking.
 */
package core.tributacao;

import java.math.BigDecimal;

public class DadosPadraoTributo {

    private static BigDecimal ICMS = BigDecimal.ZERO;
    private static int IndexPIS = 0,
            IndexCofins = 0;
    private static BigDecimal PIS = BigDecimal.ZERO,
            COFINS = BigDecimal.ZERO;

    public static BigDecimal getICMS() {
        return ICMS;
    }

    public static void setICMS(BigDecimal ICMS) {
        DadosPadraoTributo.ICMS = ICMS;
    }

    public static int getIndexPIS() {
        return IndexPIS;
    }

    public static void setIndexPIS(int IndexPIS) {
        DadosPadraoTributo.IndexPIS = IndexPIS;
    }

    public static BigDecimal getPIS() {
        return PIS;
    }

    public static void setPIS(BigDecimal PIS) {
        DadosPadraoTributo.PIS = PIS;
    }

    public static int getIndexCofins() {
        return IndexCofins;
    }

    public static void setIndexCofins(int IndexCofins) {
        DadosPadraoTributo.IndexCofins = IndexCofins;
    }

    public static BigDecimal getCOFINS() {
        return COFINS;
    }

    public static void setCOFINS(BigDecimal COFINS) {
        DadosPadraoTributo.COFINS = COFINS;
    }
}
