/*
 * Builds, for one note at a time, the item lines and the per-note summaries grouped by CST, CFOP
 * and rate. It is called from BlocoC001a165 while that block runs. Every summary is also appended
 * to the static listC190, and UFs with substitution tax are passed to BlocoE. All state is static:
 * listC190, ultimoTexto and GerarSped.qtdLinhaBlC build up across notes until something clears
 * them. getInfSalvas is meant to run after block C001 to C165, only to show the lines already
 * written.
 */
package financeiro.sped.blocos;

import financeiro.sped.GerarSped;
import financeiro.sped.objeto.NotaFiscal;
import financeiro.sped.objeto.Produto;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import static financeiro.sped.blocos.BlocoC001a165.texto;
import static financeiro.sped.blocos.BlocoC001a165.zero;
import static financeiro.sped.util.FuncaoSped.isNullArq;

/**
 * Bloco C, registros C170 a C197: itens das notas de entrada (C170) e o resumo de cada nota por
 * CST, CFOP e aliquota (C190). Os resumos de todas as notas ficam em listC190 para a apuracao do
 * bloco E.
 */
public class BlocoC170a197 extends JanelaBloco {

    /** Resumos C190 do arquivo em geracao; GerarSped os limpa a cada geracao. */
    public static ArrayList<Produto> listC190 = new ArrayList<>();

    /**
     * Lines from every registrosDaNota call since the last getInfSalvas, kept only for this
     * block's window.
     */
    private static String ultimoTexto = "";

    public BlocoC170a197() {
        super("Bloco C - C170 a C197");
    }

    /** Os C170 e C190 saem sob o C100 de cada nota; aqui so se mostram os da ultima geracao. */
    public String getInfSalvas() {
        // Hands the built-up text to the window and clears it. It returns empty so these lines,
        // already placed under their C100, are not written twice.
        registrar(ultimoTexto);
        ultimoTexto = "";
        return "";
    }

    static String registrosDaNota(NotaFiscal nf) {
        StringBuilder registros = new StringBuilder();
        Map<String, Produto> resumo = new LinkedHashMap<>();
        for (Produto prod : nf.getListProd()) {
            // Item lines are written only when indEmit is 1. Every item still feeds the summary
            // below.
            if (nf.getIndEmit() == 1) {
                registros.append(blocoC170(prod));
            }
            // stripTrailingZeros makes 18.00 and 18 the same key, so CST "00", CFOP "5102" and
            // rate 18.00 give "00|5102|18". A null CST or CFOP becomes the text "null" in the key.
            String chave = prod.getCstIcms() + "|" + prod.getCfop() + "|" + zero(prod.getAliqIcms()).stripTrailingZeros();
            // The first item with a given key creates the summary from its note and item, and
            // later items only add to it.
            Produto c190 = resumo.computeIfAbsent(chave, k -> novoResumo(nf, prod));
            // The operation value falls back to the item value when it is null, and to zero when
            // both are null.
            c190.setVlOpr(c190.getVlOpr().add(zero(prod.getVlOpr() != null ? prod.getVlOpr() : prod.getVlItem())));
            c190.setVlBcIcms(c190.getVlBcIcms().add(zero(prod.getVlBcIcms())));
            c190.setVlIcms(c190.getVlIcms().add(zero(prod.getVlIcms())));
            c190.setVlBcIcmsSt(c190.getVlBcIcmsSt().add(zero(prod.getVlBcIcmsSt())));
            c190.setVlIcmsSt(c190.getVlIcmsSt().add(zero(prod.getVlIcmsSt())));
            c190.setVlRedBc(c190.getVlRedBc().add(zero(prod.getVlRedBc())));
            c190.setVlIpi(c190.getVlIpi().add(zero(prod.getVlIpi())));
        }
        // Summaries come out in the order their keys first appeared in the note.
        for (Produto c190 : resumo.values()) {
            listC190.add(c190);
            // A UF is passed on only when it is known and the summed substitution tax is above
            // zero.
            if (c190.getUf() != null && c190.getVlIcmsSt().signum() > 0) {
                BlocoE.addListUF(c190.getUf());
            }
            GerarSped.qtdLinhaBlC++;
            registros.append("|C190|").append(texto(c190.getCstIcms())).append(texto(c190.getCfop()))
                    .append(isNullArq(c190.getAliqIcms())).append(isNullArq(c190.getVlOpr())).append(isNullArq(c190.getVlBcIcms()))
                    .append(isNullArq(c190.getVlIcms())).append(isNullArq(c190.getVlBcIcmsSt())).append(isNullArq(c190.getVlIcmsSt()))
                    .append(isNullArq(c190.getVlRedBc())).append(isNullArq(c190.getVlIpi())).append("|\n");
        }
        ultimoTexto += registros;
        return registros.toString();
    }

    /**
     * Starts every total at zero so the additions in registrosDaNota never meet a null.
     */
    private static Produto novoResumo(NotaFiscal nf, Produto prod) {
        Produto c190 = new Produto();
        c190.setCstIcms(prod.getCstIcms());
        c190.setCfop(prod.getCfop());
        c190.setAliqIcms(zero(prod.getAliqIcms()));
        c190.setCodSit(nf.getCodSit());
        c190.setIndEmit(nf.getIndEmit());
        // Takes the note's UF first, then the participant's UF, and otherwise leaves it null.
        c190.setUf(nf.getUf() != null ? nf.getUf() : nf.getPart() == null ? null : nf.getPart().getUf());
        c190.setVlOpr(BigDecimal.ZERO);
        c190.setVlBcIcms(BigDecimal.ZERO);
        c190.setVlIcms(BigDecimal.ZERO);
        c190.setVlBcIcmsSt(BigDecimal.ZERO);
        c190.setVlIcmsSt(BigDecimal.ZERO);
        c190.setVlRedBc(BigDecimal.ZERO);
        c190.setVlIpi(BigDecimal.ZERO);
        return c190;
    }

    private static String blocoC170(Produto prod) {
        // Each item line adds one to the block C count.
        GerarSped.qtdLinhaBlC++;
        return "|C170|" + texto(prod.getNumItem()) + texto(prod.getCodItem()) + texto(prod.getDescrCompl())
                + isNullArq(prod.getQtd()) + texto(prod.getUnid()) + isNullArq(prod.getVlItem()) + isNullArq(prod.getVlDesc())
                + texto(prod.getIndMov()) + texto(prod.getCstIcms()) + texto(prod.getCfop()) + "|" + isNullArq(prod.getVlBcIcms())
                + isNullArq(prod.getAliqIcms()) + isNullArq(prod.getVlIcms()) + isNullArq(prod.getVlBcIcmsSt())
                + isNullArq(prod.getAliqSt()) + isNullArq(prod.getVlIcmsSt()) + texto(prod.getIndApur()) + texto(prod.getCstIpi())
                + "|" + isNullArq(prod.getVlBcIpi()) + "|" + isNullArq(prod.getVlIpi()) + texto(prod.getCstPis())
                + isNullArq(prod.getVlBcPis()) + isNullArq(prod.getAliqPisPercentual()) + "|" + isNullArq(prod.getAliqPisReais())
                + isNullArq(prod.getVlPis()) + texto(prod.getCstCofins()) + isNullArq(prod.getVlBcCofins())
                + isNullArq(prod.getAliqCofinsPercentual()) + "|" + isNullArq(prod.getAliqCofinsReais())
                + isNullArq(prod.getVlCofins()) + texto(prod.getCodCta()) + "|\n";
    }
}
