/*
 * Gates the PDV screen's commands behind a session that is live only between a successful iniciar
 * and close. iniciar builds the PdvOperacoes through a factory, connects the FXML bindings and
 * activates the context. Only then does it set the active flag and the shared
 * PdvLegacyContext.pdvEstaAberto flag; any failure deactivates the context and rethrows. Each
 * command method checks that the session is active and delegates to operacoes, and executar pairs
 * some actions with screen navigation. close does its work at most once.
 */
package pdv;

import java.util.Objects;
import java.util.function.BiConsumer;

import javafx.scene.input.KeyEvent;
import javafx.stage.Stage;

/**
 * Sessao da tela principal do PDV.
 *
 * <p>A tela cria uma instancia, passa os controles FXML e suas acoes
 * basicas de navegacao, e delega a logica operacional a {@link PdvOperacoes}.
 * O contexto e ligado e desligado por esta sessao.</p>
 */
public final class PdvSessao implements AutoCloseable {

    /**
     * Lets code in this package supply the PdvOperacoes for a stage; the public iniciar passes
     * PdvOperacoesFuncao::new.
     */
    @FunctionalInterface
    interface FabricaOperacoes {
        PdvOperacoes criar(Stage stage) throws Exception;
    }

    private final PdvOperacoes operacoes;
    private final PdvTelaAcoes tela;
    /**
     * True only from the end of a successful iniciar until close; every command checks it through
     * garantirAtiva.
     */
    private boolean ativa;
    /**
     * Local copy of the expanded-screen state, which starts false and is flipped on each
     * ALTERNAR_TELA_EXPANDIDA.
     */
    private boolean telaExpandida;

    private PdvSessao(PdvOperacoes operacoes, PdvTelaAcoes tela) {
        this.operacoes = Objects.requireNonNull(operacoes, "operacoes");
        this.tela = Objects.requireNonNull(tela, "tela");
    }

    public static PdvSessao iniciar(Stage stage,
                                   PdvTelaBindings bindings,
                                   PdvTelaAcoes tela) throws Exception {
        return iniciar(stage, bindings, tela, PdvOperacoesFuncao::new);
    }

    static PdvSessao iniciar(Stage stage,
                             PdvTelaBindings bindings,
                             PdvTelaAcoes tela,
                             FabricaOperacoes fabrica) throws Exception {
        Objects.requireNonNull(stage, "stage");
        Objects.requireNonNull(bindings, "bindings");
        Objects.requireNonNull(tela, "tela");
        Objects.requireNonNull(fabrica, "fabrica");
        // The factory runs before the try, so if it throws there is no context to undo.
        PdvOperacoes operacoes = fabrica.criar(stage);
        PdvSessao sessao = new PdvSessao(operacoes, tela);
        try {
            operacoes.conectar(bindings);
            operacoes.ativarContexto();
            // The flags are set only after connecting and activating both succeed, so a failed
            // start never leaves a half-active session.
            sessao.ativa = true;
            PdvLegacyContext.pdvEstaAberto = true;
            return sessao;
        } catch (Exception | Error falha) {
            try {
                // Undoes any partial activation; a RuntimeException here is attached as
                // suppressed, so the caller still sees the original failure.
                operacoes.desativarContexto();
            } catch (RuntimeException limpezaFalhou) {
                falha.addSuppressed(limpezaFalhou);
            }
            throw falha;
        }
    }

    public void definirAtualizadorCreditoLimite(BiConsumer<String, String> atualizador) {
        garantirAtiva();
        operacoes.definirAtualizadorCreditoLimite(atualizador);
    }

    public void definirCarregadorPedidoAberto(PdvPedidoPendente.Carregador carregador) {
        garantirAtiva();
        operacoes.definirCarregadorPedidoAberto(
                Objects.requireNonNull(carregador, "carregador")
        );
    }

    public void reiniciar() {
        garantirAtiva();
        operacoes.reiniciar();
    }

    public void executar(PdvAcao acao) {
        garantirAtiva();
        Objects.requireNonNull(acao, "acao");
        switch (acao) {
            // Both actions return to sale mode: consultation is switched off before the sale view
            // is shown and the product-code field is focused.
            case FOCAR_CODIGO_PRODUTO, ABRIR_MENU -> {
                operacoes.definirModoConsulta(false);
                tela.exibirVenda();
                operacoes.focarCodigoProduto();
            }
            case CONSULTAR_PRECO -> {
                operacoes.definirModoConsulta(true);
                tela.exibirConsultaPreco();
            }
            // This only asks the screen to close; the session stays active until close is called.
            case FECHAR_PDV -> tela.solicitarFechamento();
            case ALTERNAR_TELA_EXPANDIDA -> {
                // For example, the first toggle sends true and the second sends false.
                telaExpandida = !telaExpandida;
                operacoes.definirTelaExpandida(telaExpandida);
            }
            default -> operacoes.executar(acao);
        }
    }

    public void confirmarCodigoProduto() {
        garantirAtiva();
        operacoes.confirmarCodigoProduto();
    }

    public void consultarProduto(String texto) {
        garantirAtiva();
        operacoes.consultarProduto(texto);
    }

    public void tratarTeclaCodigoProduto(KeyEvent evento) {
        garantirAtiva();
        operacoes.tratarTeclaCodigoProduto(evento);
    }

    public void informarQuantidadePeloCodigo() {
        garantirAtiva();
        operacoes.informarQuantidadePeloCodigo();
    }

    public void confirmarQuantidade() {
        garantirAtiva();
        operacoes.confirmarQuantidade();
    }

    public void ativarEdicaoPeloCampoPesquisa() {
        garantirAtiva();
        operacoes.ativarEdicaoPeloCampoPesquisa();
    }

    public void definirBalancaAtiva(boolean ativa) {
        garantirAtiva();
        operacoes.definirBalancaAtiva(ativa);
    }

    public void carregarPedido(int idPedido) throws Exception {
        garantirAtiva();
        operacoes.carregarPedido(idPedido);
    }

    public void verificarFechamento() {
        garantirAtiva();
        operacoes.verificarFechamento();
    }

    public boolean isAtiva() {
        return ativa;
    }

    @Override
    public void close() {
        if (!ativa) {
            return;
        }
        // Cleared before deactivation, so a second close returns at once and the session counts as
        // closed even if desativarContexto throws.
        ativa = false;
        // The legacy flag and the pending delivery receipt are cleared only when the context
        // reports that it was deactivated.
        if (operacoes.desativarContexto()) {
            concluirEncerramentoContexto(RecebimentoEntregaPdv::cancelarPendente);
        }
    }

    static void concluirEncerramentoContexto(Runnable limpezaAuxiliar) {
        // The flag is cleared before the cleanup runs, so a failing cleanup cannot leave the PDV
        // marked as open; such failures are only printed to stderr.
        PdvLegacyContext.pdvEstaAberto = false;
        try {
            limpezaAuxiliar.run();
        } catch (RuntimeException | LinkageError falha) {
            System.err.println("[PDV] Falha na limpeza auxiliar do encerramento: "
                + falha.getMessage());
        }
    }

    private void garantirAtiva() {
        if (!ativa) {
            throw new IllegalStateException("Sessao do PDV nao esta ativa");
        }
    }
}
