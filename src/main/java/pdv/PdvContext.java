package pdv;

import conexao.ConexaoBD;

import core.carrinho.model.Cliente;

import fiscal.squemas.tipo_pagamento.SquemaPg;

import java.math.BigDecimal;

/**
 * Ponte mínima para os fluxos do PDV que usam contexto global.
 */
public final class PdvContext {

    /**
     * Tells reativarJanela which window should get focus back.
     */
    public enum Retorno {
        PDV,
        DUPLICATA
    }

    /**
     * Every method has a default (no-op, null, "" or false). An implementer overrides only what it
     * supports, and the empty runtime behaves the same way.
     */
    public interface Runtime {
        /** Libera o fluxo de pagamento em espera. */
        default void liberarFluxo() {
        }

        /** Reativa a janela visual correta depois dos modais auxiliares. */
        default void reativarJanela(Retorno retorno) {
        }

        /** Expõe o carrinho vivo. */
        default core.carrinho.model.Carrinho getCarrinho() {
            return null;
        }

        /** Expõe o squema de cartão usado pelas rotinas fiscais/pagamento. */
        default SquemaPg getSquemaCartao() {
            return null;
        }

        /** Define o cliente do PDV. */
        default void setCliente(Cliente cliente, java.sql.Connection cx) throws java.sql.SQLException {
        }

        /** Abre o modal para escolher um cliente. */
        default Cliente pesquisarCliente(javafx.stage.Stage stage) throws Exception {
            return null;
        }

        /** Depois da escolha, o PDV decide qual modal abrir (pós-pago). */
        default void continuarAposCliente(RetornarPara retorno) {
        }

        /** Solicita permissão administrativa. */
        default Integer solicitarPermissao(javafx.stage.Stage stage,
                                           core.model.TipoPermissao tipoPermissao,
                                           String titulo) throws Exception {
            return null;
        }

        /** Transforma o pedido faturado em cupom. */
        default void transformarPedidoFaturadoEmCupom(javafx.stage.Stage stage, int idPedido) throws Exception {
        }

        /** Carrega um pedido aberto no PDV. */
        default void carregarPedidoAberto(javafx.stage.Stage stage, int idPedido) throws Exception {
        }

        /** Expõe o identificador do sistema. */
        default String getIdSistema() {
            return "";
        }

        /** Garante o certificado antes da emissão da NFC-e. */
        default boolean garantirCertificadoNfce(javafx.stage.Stage stage) throws Exception {
            return false;
        }

        /** Cancela a NFC-e. */
        default String cancelarNfce(int numeroPedido, String recibo, String chave, String justificativa, ConexaoBD cx) throws Exception {
            return "";
        }
    }

    /**
     * Null object used while no PDV screen is active. Calls through PdvContext then return the
     * defaults instead of throwing NullPointerException.
     */
    private static final Runtime RUNTIME_VAZIO = new Runtime() {
    };

    /**
     * Volatile so the unsynchronized getters see the latest runtime from any thread. Writes are
     * synchronized so the check-and-clear in limparSe cannot interleave with configurar.
     */
    private static volatile Runtime runtime = RUNTIME_VAZIO;

    private PdvContext() {
    }

    /**
     * Ativa o runtime atual da tela PDV.
     */
    public static synchronized void configurar(Runtime novoRuntime) {
        // Null falls back to the empty runtime, so runtime is never null.
        runtime = novoRuntime == null ? RUNTIME_VAZIO : novoRuntime;
    }

    /**
     * Remove o runtime ativo ao encerrar a janela PDV.
     */
    public static synchronized void limpar() {
        // Clears whatever runtime is active, whichever window owns it. limparSe clears only when
        // the given runtime is still the active one.
        runtime = RUNTIME_VAZIO;
    }

    /**
     * Limpa o runtime apenas se ele ainda pertence à janela que está fechando.
     */
    public static synchronized boolean limparSe(Runtime runtimeEsperado) {
        // Compared by identity. If a newer window already configured its own runtime, an older
        // window closing leaves it in place and gets false.
        if (runtimeEsperado == null || runtime != runtimeEsperado) {
            return false;
        }
        runtime = RUNTIME_VAZIO;
        return true;
    }

    public static Runtime getRuntime() {
        // Never null; the empty runtime stands in when none is configured.
        return runtime;
    }

    public static void liberarFluxo() {
        runtime.liberarFluxo();
    }

    public static void reativarJanela(Retorno retorno) {
        // A null retorno is treated as PDV.
        runtime.reativarJanela(retorno == null ? Retorno.PDV : retorno);
    }

    public static core.carrinho.model.Carrinho getCarrinho() {
        return runtime.getCarrinho();
    }

    public static SquemaPg getSquemaCartao() {
        return runtime.getSquemaCartao();
    }

    /**
     * False when desconto is null or no cart is available, as with the empty runtime.
     */
    public static boolean trocoNoDesconto(BigDecimal desconto) {
        core.carrinho.model.Carrinho carrinho = getCarrinho();
        return desconto != null && carrinho != null && carrinho.trocoNoDesconto(desconto);
    }

    public static java.math.BigDecimal getValorTotalCarrinho() {
        core.carrinho.model.Carrinho carrinho = getCarrinho();
        // ZERO when there is no cart.
        return carrinho == null ? java.math.BigDecimal.ZERO : carrinho.getValorTotal();
    }

    public static void setCliente(core.carrinho.model.Cliente cliente, java.sql.Connection cx) throws java.sql.SQLException {
        runtime.setCliente(cliente, cx);
    }

    public static core.carrinho.model.Cliente pesquisarCliente(javafx.stage.Stage stage) throws Exception {
        // Null with the empty runtime, so callers must handle a null client.
        return runtime.pesquisarCliente(stage);
    }

    public static void continuarAposCliente(RetornarPara retorno) {
        runtime.continuarAposCliente(retorno);
    }

    public static Integer solicitarPermissao(javafx.stage.Stage stage,
                                             core.model.TipoPermissao tipoPermissao,
                                             String titulo) throws Exception {
        // Null with the empty runtime.
        return runtime.solicitarPermissao(stage, tipoPermissao, titulo);
    }

    public static void transformarPedidoFaturadoEmCupom(javafx.stage.Stage stage, int idPedido) throws Exception {
        runtime.transformarPedidoFaturadoEmCupom(stage, idPedido);
    }

    public static void carregarPedidoAberto(javafx.stage.Stage stage, int idPedido) throws Exception {
        runtime.carregarPedidoAberto(stage, idPedido);
    }

    public static String getIdSistema() {
        // "" with the empty runtime.
        return runtime.getIdSistema();
    }

    public static boolean garantirCertificadoNfce(javafx.stage.Stage stage) throws Exception {
        // False with the empty runtime, so emission is refused when no PDV is active.
        return runtime.garantirCertificadoNfce(stage);
    }

    public static String cancelarNfce(int numeroPedido, String recibo, String chave, String justificativa, ConexaoBD cx) throws Exception {
        return runtime.cancelarNfce(numeroPedido, recibo, chave, justificativa, cx);
    }
}
