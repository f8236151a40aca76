/*
 * Builds the ICMSTot totals block from precomputed TotalListProduto sums, formatting each through
 * the given function. Fields this code does not compute are written as fixed zeros. An overload
 * also passes each item's consumption taxation to TributacaoConsumoXmlMapper, which adds it to the
 * same Total.
 */
package fiscal.nfe.documento;

import fiscal.nfe.ProdutoList;
import fiscal.nfe.TotalListProduto;
import fiscal.nfe.documento.tributacao.TributacaoConsumoXmlMapper;
import fiscal.schema.nfe.rtc.v100.TNFe;

import java.math.BigDecimal;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;

public final class TotalNfeXmlFactory {

    private TotalNfeXmlFactory() {
    }

    public static TNFe.InfNFe.Total criar(
            TotalListProduto valores,
            Function<BigDecimal, String> formatador,
            boolean incluirIcmsUfDestino) {
        Objects.requireNonNull(valores, "Totais fiscais nao informados.");
        Objects.requireNonNull(formatador, "Formatador fiscal nao informado.");

        var icms = new TNFe.InfNFe.Total.ICMSTot();
        // Every computed sum goes through the same formatter, so rounding and scale are left to
        // the caller.
        icms.setVBC(formatador.apply(valores.getvBC()));
        icms.setVICMS(formatador.apply(valores.getvICMS()));
        // vICMSDeson, vII, vTotTrib, the FCP fields and vIPIDevol are written as the literal
        // "0.00" and bypass the formatter.
        icms.setVICMSDeson("0.00");
        icms.setVBCST(formatador.apply(valores.getvBCST()));
        icms.setVST(formatador.apply(valores.getvST()));
        icms.setVProd(formatador.apply(valores.getvProduto()));
        icms.setVFrete(formatador.apply(valores.getvFrete()));
        icms.setVSeg(formatador.apply(valores.getvSeg()));
        icms.setVDesc(formatador.apply(valores.getvDesc()));
        icms.setVII("0.00");
        icms.setVIPI(formatador.apply(valores.getvIPI()));
        icms.setVPIS(formatador.apply(valores.getvPIS()));
        icms.setVCOFINS(formatador.apply(valores.getvCOFINS()));
        icms.setVOutro(formatador.apply(valores.getvOutro()));
        icms.setVNF(formatador.apply(valores.getvNF()));
        icms.setVTotTrib("0.00");
        icms.setVFCP("0.00");
        icms.setVFCPST("0.00");
        icms.setVFCPSTRet("0.00");
        icms.setVIPIDevol("0.00");
        // vICMSUFDest is written only when requested and positive; otherwise it stays unset.
        if (incluirIcmsUfDestino && valores.getvICMSUFDest().compareTo(BigDecimal.ZERO) > 0)
            icms.setVICMSUFDest(formatador.apply(valores.getvICMSUFDest()));

        var total = new TNFe.InfNFe.Total();
        total.setICMSTot(icms);
        return total;
    }

    public static TNFe.InfNFe.Total criar(
            TotalListProduto valores,
            List<ProdutoList> itens,
            Function<BigDecimal, String> formatador,
            boolean incluirIcmsUfDestino) {
        Objects.requireNonNull(itens, "Itens fiscais nao informados.");
        // The ICMS totals are built first, so the mapper adds to an already filled Total.
        var total = criar(valores, formatador, incluirIcmsUfDestino);
        TributacaoConsumoXmlMapper.adicionarTotais(total,
                itens.stream().map(ProdutoList::getTributacaoConsumo).toList());
        return total;
    }

}
