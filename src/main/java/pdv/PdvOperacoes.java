/*
 * Declares the operations a PDV screen session can trigger, from wiring screen bindings and
 * switching the active context to product entry, payments and order loading.
 */
package pdv;

import java.util.function.BiConsumer;

import javafx.scene.input.KeyEvent;

/**
 * Contrato de operações executáveis pela sessão gráfica do PDV.
 */
public interface PdvOperacoes {

    void conectar(PdvTelaBindings bindings);

    void ativarContexto();

    boolean desativarContexto();

    void definirCarregadorPedidoAberto(PdvPedidoPendente.Carregador carregador);

    void definirAtualizadorCreditoLimite(BiConsumer<String, String> atualizador);

    void reiniciar();

    /**
     * The implementation that forwards to the legacy function rejects purely visual actions with
     * IllegalArgumentException, so the session must handle those itself.
     */
    void executar(PdvAcao acao);

    void confirmarCodigoProduto();

    void consultarProduto(String codigoProduto);

    void tratarTeclaCodigoProduto(KeyEvent evento);

    void informarQuantidadePeloCodigo();

    void confirmarQuantidade();

    void ativarEdicaoPeloCampoPesquisa();

    void definirModoConsulta(boolean ativo);

    void focarCodigoProduto();

    void definirTelaExpandida(boolean expandida);

    void definirBalancaAtiva(boolean ativa);

    void carregarPedido(int idPedido) throws Exception;

    void verificarFechamento();
}
