/*
 * Contract for the payment requests the point of sale can make: cash, card, bank and post-paid
 * must be implemented, while store credit is optional.
 */
package core.pdv.pagamento;

import core.pdv.PdvRetorno;

import java.math.BigDecimal;

public interface PdvPagamentoProvider {

    ResultadoPagamento solicitarDinheiro(PdvRetorno retornoPdv) throws Exception;

    PagarCartaoResultado solicitarCartao(BigDecimal total, PdvRetorno retornoPdv) throws Exception;

    PagarBancoRetorno solicitarBanco(BigDecimal valor, PdvRetorno retornoPdv) throws Exception;

    ResultadoPospago solicitarPospago(BigDecimal valor, BigDecimal limiteCredito, String idCliente) throws Exception;

    /**
     * Throws IllegalStateException unless overridden, so an implementation without store credit
     * fails loudly here instead of returning a result.
     */
    default ResultadoPagamento solicitarCreditoLoja(String idCliente, BigDecimal saldoDisponivel,
                                                    BigDecimal valorSugerido) throws Exception {
        throw new IllegalStateException("Pagamento com crédito da loja indisponível.");
    }
}
