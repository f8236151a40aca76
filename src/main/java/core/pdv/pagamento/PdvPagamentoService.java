/*
 * Routes each payment request through one static provider, so callers use these static methods
 * while the real behavior lives in whichever PdvPagamentoProvider was last passed to configurar.
 * Until configurar gets a non-null provider, the built-in default throws IllegalStateException for
 * each of the four required requests. Replacing the provider affects every later call, because
 * each method reads the field at call time.
 */
package core.pdv.pagamento;

import core.pdv.PdvRetorno;

import java.math.BigDecimal;

public final class PdvPagamentoService {

    /**
     * Default provider: its four overrides throw the not-configured error. solicitarCreditoLoja is
     * not overridden, so it throws the interface's store-credit message instead.
     */
    private static PdvPagamentoProvider provider = new PdvPagamentoProvider() {
        @Override
        public ResultadoPagamento solicitarDinheiro(PdvRetorno retornoPdv) throws Exception {
            throw indisponivel();
        }

        @Override
        public PagarCartaoResultado solicitarCartao(BigDecimal total, PdvRetorno retornoPdv) throws Exception {
            throw indisponivel();
        }

        @Override
        public PagarBancoRetorno solicitarBanco(BigDecimal valor, PdvRetorno retornoPdv) throws Exception {
            throw indisponivel();
        }

        @Override
        public ResultadoPospago solicitarPospago(BigDecimal valor, BigDecimal limiteCredito, String idCliente) throws Exception {
            throw indisponivel();
        }
    };

    private PdvPagamentoService() {
    }

    /**
     * A null argument keeps the current provider instead of clearing it, so once replaced the
     * default cannot be restored.
     */
    public static void configurar(PdvPagamentoProvider novoProvider) {
        provider = novoProvider == null ? provider : novoProvider;
    }

    public static ResultadoPagamento solicitarDinheiro(PdvRetorno retornoPdv) throws Exception {
        return provider.solicitarDinheiro(retornoPdv);
    }

    public static PagarCartaoResultado solicitarCartao(BigDecimal total, PdvRetorno retornoPdv) throws Exception {
        return provider.solicitarCartao(total, retornoPdv);
    }

    public static PagarBancoRetorno solicitarBanco(BigDecimal valor, PdvRetorno retornoPdv) throws Exception {
        return provider.solicitarBanco(valor, retornoPdv);
    }

    public static ResultadoPospago solicitarPospago(BigDecimal valor, BigDecimal limiteCredito, String idCliente) throws Exception {
        return provider.solicitarPospago(valor, limiteCredito, idCliente);
    }

    public static ResultadoPagamento solicitarCreditoLoja(String idCliente, BigDecimal saldoDisponivel,
                                                          BigDecimal valorSugerido) throws Exception {
        return provider.solicitarCreditoLoja(idCliente, saldoDisponivel, valorSugerido);
    }

    /**
     * Builds a new exception on each call, so each throw carries its own stack trace.
     */
    private static IllegalStateException indisponivel() {
        return new IllegalStateException("Provider de pagamento do PDV nao configurado.");
    }
}
