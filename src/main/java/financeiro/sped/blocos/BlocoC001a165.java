/*
 * Opens block C and emits one C100 per note in GerarSped.listNF, in the map's iteration order.
 * Each C100 is followed at once by that note's lines from BlocoC170a197.registrosDaNota. Every
 * line adds to the shared static GerarSped.qtdLinhaBlC, which BlocoC500a990 reads for C990, so
 * this block must run before that one. texto, data and zero are shared with BlocoC170a197.
 */
package financeiro.sped.blocos;

import financeiro.sped.GerarSped;
import financeiro.sped.objeto.NotaFiscal;

import java.math.BigDecimal;

import static financeiro.sped.util.FuncaoSped.isNullArq;

/**
 * Bloco C, registros C001 a C165: abertura do bloco e um C100 por nota do periodo, cada um seguido
 * dos seus C170 e C190 (BlocoC170a197). As linhas contam em GerarSped.qtdLinhaBlC para o C990.
 */
public class BlocoC001a165 extends JanelaBloco {

    public BlocoC001a165() {
        super("Bloco C - C001 a C165");
    }

    public String getInfSalvas() {
        // Indicator 1 when there are no notes and 0 when there is at least one.
        StringBuilder bloco = new StringBuilder("|C001|" + (GerarSped.listNF.isEmpty() ? "1" : "0") + "|\n");
        GerarSped.qtdLinhaBlC++;
        for (NotaFiscal nf : GerarSped.listNF.values()) {
            // The item and summary lines must come right after their own C100, so they are built
            // inside this loop and not as a separate block.
            bloco.append(blocoC100(nf)).append(BlocoC170a197.registrosDaNota(nf));
        }
        return registrar(bloco.toString());
    }

    private String blocoC100(NotaFiscal nf) {
        GerarSped.qtdLinhaBlC++;
        // Null text fields become empty fields, and both dates go through data.
        return "|C100|" + nf.getIndOper() + "|" + nf.getIndEmit() + "|" + texto(nf.getCodPart()) + texto(nf.getCodMod())
                + texto(nf.getCodSit()) + texto(nf.getSer()) + texto(nf.getNumDoc()) + texto(nf.getChvNfe())
                + data(nf.getDtDoc()) + data(nf.getDtES()) + isNullArq(nf.getVlDoc()) + texto(nf.getIndPgto())
                + isNullArq(nf.getVlDesc()) + isNullArq(nf.getVlAbatNt()) + isNullArq(nf.getVlMerc()) + texto(nf.getIndFrt())
                + isNullArq(nf.getVlFrt()) + isNullArq(nf.getVlSeg()) + isNullArq(nf.getVlOutDa()) + isNullArq(nf.getVlBcIcms())
                + isNullArq(nf.getVlIcms()) + isNullArq(nf.getVlBcIcmsSt()) + isNullArq(nf.getVlIcmsSt()) + isNullArq(nf.getVlIpi())
                + isNullArq(nf.getVlPis()) + isNullArq(nf.getVlCofins()) + isNullArq(nf.getVlPisSt()) + isNullArq(nf.getVlCofinsSt())
                + "\n";
    }

    /**
     * Appends the field separator, so texto(null) is "|" and texto("55") is "55|".
     */
    static String texto(String valor) {
        return (valor == null ? "" : valor) + "|";
    }

    /** Datas do SPED sao ddmmaaaa: "2024-01-10T10:00-03:00" e "10/01/2024" dao "10012024". */
    static String data(String valor) {
        if (valor == null) {
            return "|";
        }
        // Only the first ten characters of the ISO-like form are used, so time and offset are
        // dropped.
        if (valor.matches("\\d{4}-\\d{2}-\\d{2}.*")) {
            return valor.substring(8, 10) + valor.substring(5, 7) + valor.substring(0, 4) + "|";
        }
        // Any other form keeps its digits in the order written, so "2024/01/10" gives "20240110"
        // and does not reach ddmmaaaa.
        return valor.replaceAll("\\D", "") + "|";
    }

    /**
     * Turns null into zero so that sums and stripTrailingZeros do not fail.
     */
    static BigDecimal zero(BigDecimal valor) {
        return valor == null ? BigDecimal.ZERO : valor;
    }
}
