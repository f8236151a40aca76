/*
 * Accumulates per-item tax and value amounts from a list of ProdutoList into a TotalListProduto,
 * then derives the invoice total vNF from those sums. somar builds a fresh total and hands it to
 * preencher. preencher first resets every field to zero, so filling the same object twice never
 * double-counts. Null item amounts count as zero, while a null list, total or item fails with
 * NullPointerException.
 */
package fiscal.nfe.documento;

import fiscal.nfe.ProdutoList;
import fiscal.nfe.TotalListProduto;

import java.math.BigDecimal;
import java.util.List;
import java.util.Objects;

public final class TotalizadorFiscal {

    private TotalizadorFiscal() {
    }

    public static TotalListProduto somar(List<ProdutoList> itens) {
        TotalListProduto total = new TotalListProduto();
        preencher(total, itens);
        return total;
    }

    public static void preencher(TotalListProduto total, List<ProdutoList> itens) {
        Objects.requireNonNull(total, "Total fiscal nao informado.");
        Objects.requireNonNull(itens, "Itens fiscais nao informados.");
        // Reset before summing; it also zeroes fields the loop never adds to (vII, vICMSDeston,
        // vTotTrib and the FCP fields), so those end up zero here.
        zerar(total);

        for (ProdutoList item : itens) {
            Objects.requireNonNull(item, "Item fiscal nao informado.");
            total.setvICMSUFDest(total.getvICMSUFDest().add(valor(item.getVICMSUFDest())));
            total.setvBC(total.getvBC().add(valor(item.getBcICMS())));
            total.setvICMS(total.getvICMS().add(valor(item.getICMSValor())));
            total.setvBCST(total.getvBCST().add(valor(item.getBcICMSST())));
            total.setvST(total.getvST().add(valor(item.getICMSValorST())));
            total.setvProduto(total.getvProduto().add(valor(item.getValorTotalBruto())));
            total.setvFrete(total.getvFrete().add(valor(item.getFrete())));
            total.setvSeg(total.getvSeg().add(valor(item.getSeguro())));
            total.setvDesc(total.getvDesc().add(valor(item.getDesc())));
            total.setvIPI(total.getvIPI().add(valor(item.getIPIValor())));
            total.setvPIS(total.getvPIS().add(valor(item.getPisValor())));
            total.setvCOFINS(total.getvCOFINS().add(valor(item.getCofinsValor())));
            total.setvOutro(total.getvOutro().add(valor(item.getOutrasDesp())));
        }

        // vNF adds products, freight, insurance, other charges, ST, II and IPI, then subtracts
        // discount and vICMSDeston; PIS, COFINS and ICMS stay out of it. E.g. vProduto 100, vFrete
        // 10 and vDesc 5 with the rest zero gives 105.
        total.setvNF(total.getvProduto()
                .add(total.getvFrete())
                .add(total.getvSeg())
                .add(total.getvOutro())
                .add(total.getvST())
                .add(total.getvII())
                .add(total.getvIPI())
                .subtract(total.getvDesc())
                .subtract(total.getvICMSDeston()));
    }

    private static void zerar(TotalListProduto total) {
        total.setvBC(BigDecimal.ZERO);
        total.setvICMS(BigDecimal.ZERO);
        total.setvICMSDeston(BigDecimal.ZERO);
        total.setvBCST(BigDecimal.ZERO);
        total.setvST(BigDecimal.ZERO);
        total.setvProduto(BigDecimal.ZERO);
        total.setvFrete(BigDecimal.ZERO);
        total.setvSeg(BigDecimal.ZERO);
        total.setvDesc(BigDecimal.ZERO);
        total.setvII(BigDecimal.ZERO);
        total.setvIPI(BigDecimal.ZERO);
        total.setvPIS(BigDecimal.ZERO);
        total.setvCOFINS(BigDecimal.ZERO);
        total.setvOutro(BigDecimal.ZERO);
        total.setvTotTrib(BigDecimal.ZERO);
        total.setvNF(BigDecimal.ZERO);
        total.setvICMSUFDest(BigDecimal.ZERO);
        total.setvFCP(BigDecimal.ZERO);
        total.setvFCPST(BigDecimal.ZERO);
        total.setvFCPSTRet(BigDecimal.ZERO);
    }

    /**
     * Maps a missing item amount to zero so the running BigDecimal sums never meet null.
     */
    private static BigDecimal valor(BigDecimal valor) {
        return valor == null ? BigDecimal.ZERO : valor;
    }
}
