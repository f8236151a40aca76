/*
 * Carries the financial summary of the open sale; every construction path turns null amounts into
 * zero and a null status into ABERTO.
 */
package pdv;

import java.math.BigDecimal;

/**
 * Dados exibidos no resumo financeiro da venda aberta do PDV.
 */
public record PdvResumoVendaDados(
        BigDecimal quantidadeItens,
        BigDecimal dinheiro,
        BigDecimal cartao,
        BigDecimal banco,
        BigDecimal creditoLoja,
        BigDecimal crediario,
        BigDecimal percentualDesconto,
        BigDecimal valorDesconto,
        BigDecimal percentualAcrescimo,
        BigDecimal valorAcrescimo,
        BigDecimal faltaReceber,
        BigDecimal troco,
        BigDecimal valorTotal,
        StatusFinanceiro statusFinanceiro) {

    /**
     * Runs for every constructor, including the shorter one and vazio, so readers of the
     * components never need null checks.
     */
    public PdvResumoVendaDados {
        quantidadeItens = valorOuZero(quantidadeItens);
        dinheiro = valorOuZero(dinheiro);
        cartao = valorOuZero(cartao);
        banco = valorOuZero(banco);
        creditoLoja = valorOuZero(creditoLoja);
        crediario = valorOuZero(crediario);
        percentualDesconto = valorOuZero(percentualDesconto);
        valorDesconto = valorOuZero(valorDesconto);
        percentualAcrescimo = valorOuZero(percentualAcrescimo);
        valorAcrescimo = valorOuZero(valorAcrescimo);
        faltaReceber = valorOuZero(faltaReceber);
        troco = valorOuZero(troco);
        valorTotal = valorOuZero(valorTotal);
        statusFinanceiro = statusFinanceiro == null ? StatusFinanceiro.ABERTO : statusFinanceiro;
    }

    /**
     * Variant without store credit: it inserts zero in the creditoLoja slot between banco and
     * crediario, so here the fifth argument is crediario, not creditoLoja; mixing the two
     * signatures shifts every later value by one position.
     */
    public PdvResumoVendaDados(
            BigDecimal quantidadeItens,
            BigDecimal dinheiro,
            BigDecimal cartao,
            BigDecimal banco,
            BigDecimal crediario,
            BigDecimal percentualDesconto,
            BigDecimal valorDesconto,
            BigDecimal percentualAcrescimo,
            BigDecimal valorAcrescimo,
            BigDecimal faltaReceber,
            BigDecimal troco,
            BigDecimal valorTotal,
            StatusFinanceiro statusFinanceiro) {
        this(quantidadeItens, dinheiro, cartao, banco, BigDecimal.ZERO, crediario, percentualDesconto, valorDesconto,
                percentualAcrescimo, valorAcrescimo, faltaReceber, troco, valorTotal, statusFinanceiro);
    }

    /**
     * Thirteen zero amounts and status ABERTO, the same result as passing nulls to the canonical
     * constructor.
     */
    public static PdvResumoVendaDados vazio() {
        return new PdvResumoVendaDados(BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO,
                BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO,
                BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, StatusFinanceiro.ABERTO);
    }

    private static BigDecimal valorOuZero(BigDecimal valor) {
        return valor == null ? BigDecimal.ZERO : valor;
    }

    public enum StatusFinanceiro {
        ABERTO,
        FALTA_RECEBER,
        PAGO
    }
}
