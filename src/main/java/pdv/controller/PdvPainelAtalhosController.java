/*
 * Drives a hidden overlay panel of shortcut buttons for the point-of-sale screen, which the host
 * shows, hides or toggles, and turns each button click or forwarded shortcut into a PdvAcao handed
 * to the executor given in configurar. configurar must run before any action executes, and
 * configurarRecursosSegmento before the scale toggle is used; otherwise an IllegalStateException
 * is thrown. While the panel is open, a key filter keeps Tab focus cycling among its visible,
 * enabled buttons. A width listener switches a compact style class on and off. After most actions
 * the host's aoOcultar callback is queued to run later on the FX thread.
 */
package pdv.controller;

import core.permissao.Permissao;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.Tooltip;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.AnchorPane;

import pdv.PdvAcao;

public final class PdvPainelAtalhosController {

    /**
     * Widths below this, in pixels, get the compact class: a width of 1200 adds it, and 1250 or
     * more removes it.
     */
    private static final double LARGURA_LIMITE_ATALHOS_COMPACTOS = 1250;
    private static final String CLASSE_ATALHOS_COMPACTOS = "pdv-atalhos-compacto";

    @FXML private AnchorPane raizAtalhos;
    @FXML private ButtonBase btVeiculoEquipamento;
    @FXML private ButtonBase btPesarProduto;
    @FXML private ButtonBase btDevolucaoProduto;
    @FXML private ToggleButton tgBalancaCheckout;

    private Consumer<PdvAcao> executor;
    private Runnable aoOcultar;
    private Consumer<Boolean> atualizadorBalanca;

    @FXML
    private void initialize() {
        // Starts hidden and unmanaged so the closed panel takes no layout space; the compact class
        // is applied up front and is only removed once a width of 1250 or more is reported.
        raizAtalhos.setManaged(false);
        raizAtalhos.setVisible(false);
        raizAtalhos.setFocusTraversable(true);
        raizAtalhos.getStyleClass().add(CLASSE_ATALHOS_COMPACTOS);
        raizAtalhos.widthProperty().addListener((obs, anterior, largura) -> {
            // Only positive widths change the profile, so the zero width reported before layout is
            // ignored.
            if (largura.doubleValue() > 0) {
                atualizarPerfilDeLargura(largura.doubleValue());
            }
        });
        // Runs once at load over the whole tree, adding the shared button class and joining
        // multi-line button texts.
        aplicarClasseBotaoPadrao(raizAtalhos);
        // A filter on the root sees Tab before the focused button handles it, so focus can be kept
        // inside the panel.
        raizAtalhos.addEventFilter(KeyEvent.KEY_PRESSED, this::conterFocoNoPainel);
    }

    private void atualizarPerfilDeLargura(double largura) {
        if (largura < LARGURA_LIMITE_ATALHOS_COMPACTOS) {
            // The contains check keeps a single copy, since style class lists accept duplicates.
            if (!raizAtalhos.getStyleClass().contains(CLASSE_ATALHOS_COMPACTOS)) {
                raizAtalhos.getStyleClass().add(CLASSE_ATALHOS_COMPACTOS);
            }
        } else {
            raizAtalhos.getStyleClass().remove(CLASSE_ATALHOS_COMPACTOS);
        }
    }

    /**
     * Must be called before any action runs; executar throws while executor is still null.
     */
    public void configurar(Consumer<PdvAcao> executor, Runnable aoOcultar) {
        this.executor = Objects.requireNonNull(executor, "executor");
        this.aoOcultar = Objects.requireNonNull(aoOcultar, "aoOcultar");
    }

    public void configurarRecursosSegmento(boolean mostrarVeiculoEquipamento, String textoVeiculoEquipamento,
                                           boolean mostrarBalanca, boolean balancaAtiva,
                                           Consumer<Boolean> atualizadorBalanca) {
        // Both scale controls share mostrarBalanca; setting the toggle's selection here does not
        // fire alternarBalanca, so the updater is not called.
        this.atualizadorBalanca = Objects.requireNonNull(atualizadorBalanca, "atualizadorBalanca");
        definirVisibilidade(btVeiculoEquipamento, mostrarVeiculoEquipamento);
        btVeiculoEquipamento.setText(Objects.requireNonNull(textoVeiculoEquipamento, "textoVeiculoEquipamento"));
        definirVisibilidade(btPesarProduto, mostrarBalanca);
        definirVisibilidade(tgBalancaCheckout, mostrarBalanca);
        tgBalancaCheckout.setSelected(balancaAtiva);
        atualizarTextoBalanca();
    }

    public void configurarDevolucaoProduto() {
        // Hidden and disabled unless the current user has the product-return permission; being
        // disabled also keeps it out of Tab cycling.
        definirVisibilidade(btDevolucaoProduto, Permissao.isPermEstornoProduto());
        btDevolucaoProduto.setDisable(!Permissao.isPermEstornoProduto());
    }

    public void exibir() {
        // When already open, it only raises and refocuses the panel.
        if (isAberto()) {
            raizAtalhos.toFront();
            raizAtalhos.requestFocus();
            return;
        }
        raizAtalhos.setManaged(true);
        raizAtalhos.setVisible(true);
        raizAtalhos.toFront();
        // Focusing the root sends key presses through the panel, where the Tab filter acts.
        raizAtalhos.requestFocus();
    }

    public void ocultar() {
        // The public form notifies the host through aoOcultar, but only if the panel was open.
        ocultar(true);
    }

    public void alternar() {
        if (isAberto()) {
            ocultar();
            return;
        }
        exibir();
    }

    public boolean isAberto() {
        return raizAtalhos != null && raizAtalhos.isVisible();
    }

    /**
     * Returns true when the panel handled the shortcut. ABRIR_MENU toggles in any state; other
     * actions return false while closed; EXIBIR_CUPOM only closes the panel; any other action goes
     * through executar.
     */
    public boolean tratarAtalho(PdvAcao acao) {
        Objects.requireNonNull(acao, "acao");
        if (acao == PdvAcao.ABRIR_MENU) {
            alternar();
            return true;
        }
        if (!isAberto()) {
            return false;
        }
        if (acao == PdvAcao.EXIBIR_CUPOM) {
            ocultar();
            return true;
        }
        executar(acao);
        return true;
    }

    @FXML
    private void executarAcao(ActionEvent evento) {
        // Buttons carry their action in userData, either as a PdvAcao or as its constant name.
        if (evento.getSource() instanceof ButtonBase botao) {
            executar(resolverAcao(botao.getUserData()));
            return;
        }
        throw new IllegalStateException("Botao do painel sem PdvAcao configurada");
    }

    /**
     * A userData of " FECHAR_PDV " is trimmed and resolved with valueOf. Null, a blank string or
     * another type throws IllegalStateException, and an unknown name throws one that wraps the
     * IllegalArgumentException.
     */
    static PdvAcao resolverAcao(Object identificador) {
        if (identificador instanceof PdvAcao acao) {
            return acao;
        }
        if (identificador instanceof String texto && !texto.isBlank()) {
            try {
                return PdvAcao.valueOf(texto.trim());
            } catch (IllegalArgumentException e) {
                throw new IllegalStateException("PdvAcao desconhecida no painel: " + texto, e);
            }
        }
        throw new IllegalStateException("Botao do painel sem PdvAcao configurada");
    }

    @FXML
    private void voltar() {
        ocultar();
    }

    private void executar(PdvAcao acao) {
        // Reads the field once, so the null check and the call use the same executor.
        Consumer<PdvAcao> executorAtual = executor;
        if (executorAtual == null) {
            throw new IllegalStateException("Painel de atalhos ainda nao foi configurado");
        }
        // Hides without notifying the host so aoOcultar does not run before the action;
        // restaurarFocoAposAcao decides afterwards whether to call it.
        ocultar(false);
        executorAtual.accept(acao);
        restaurarFocoAposAcao(acao);
    }

    @FXML
    private void alternarBalanca() {
        if (atualizadorBalanca == null) {
            throw new IllegalStateException("Recursos do segmento ainda nao foram configurados");
        }
        // Passes the toggle's new selected state, then refreshes the tooltip to match.
        atualizadorBalanca.accept(tgBalancaCheckout.isSelected());
        atualizarTextoBalanca();
    }

    private void ocultar(boolean notificarHospedeiro) {
        // Captured before hiding so the host is notified only on a real change from open to
        // closed, not on repeated calls.
        boolean estavaAberto = isAberto();
        raizAtalhos.setVisible(false);
        raizAtalhos.setManaged(false);
        if (estavaAberto && notificarHospedeiro && aoOcultar != null) {
            aoOcultar.run();
        }
    }

    private void conterFocoNoPainel(KeyEvent evento) {
        if (!isAberto() || evento.getCode() != KeyCode.TAB) {
            return;
        }
        // Every Tab is consumed while the panel is open, so default traversal cannot move focus
        // out of it.
        evento.consume();
        List<ButtonBase> botoes = botoesNavegaveis(raizAtalhos);
        if (botoes.isEmpty()) {
            raizAtalhos.requestFocus();
            return;
        }
        var focoAtual = raizAtalhos.getScene() == null ? null : raizAtalhos.getScene().getFocusOwner();
        // indexOf gives -1 when focus is on the root or outside the buttons; Tab then goes to the
        // first button and Shift+Tab to the last.
        int indiceAtual = botoes.indexOf(focoAtual);
        int deslocamento = evento.isShiftDown() ? -1 : 1;
        int proximoIndice;
        if (indiceAtual < 0) {
            proximoIndice = evento.isShiftDown() ? botoes.size() - 1 : 0;
        } else {
            // floorMod wraps both ways: with 4 buttons, Shift+Tab from index 0 gives floorMod(-1,
            // 4) = 3, and Tab from index 3 gives 0.
            proximoIndice = Math.floorMod(indiceAtual + deslocamento, botoes.size());
        }
        botoes.get(proximoIndice).requestFocus();
    }

    /**
     * Buttons come out in depth-first scene-graph order, which sets the Tab order.
     */
    private static List<ButtonBase> botoesNavegaveis(Parent raiz) {
        List<ButtonBase> encontrados = new ArrayList<>();
        coletarBotoesNavegaveis(raiz, encontrados);
        return encontrados;
    }

    private static void coletarBotoesNavegaveis(Parent raiz, List<ButtonBase> encontrados) {
        // A ScrollPane is walked through its content node instead of its own children, and the
        // walk then returns.
        if (raiz instanceof ScrollPane scroll) {
            Node conteudo = scroll.getContent();
            if (conteudo instanceof ButtonBase botao
                    && botao.isVisible()
                    && !botao.isDisabled()
                    && botao.isFocusTraversable()) {
                encontrados.add(botao);
            }
            if (conteudo instanceof Parent parent) {
                coletarBotoesNavegaveis(parent, encontrados);
            }
            return;
        }
        for (Node filho : raiz.getChildrenUnmodifiable()) {
            // A button is kept only if it is visible, enabled and focus-traversable; its children
            // are still walked because a button is also a Parent.
            if (filho instanceof ButtonBase botao
                    && botao.isVisible()
                    && !botao.isDisabled()
                    && botao.isFocusTraversable()) {
                encontrados.add(botao);
            }
            if (filho instanceof Parent parent) {
                coletarBotoesNavegaveis(parent, encontrados);
            }
        }
    }

    /**
     * Same walk as coletarBotoesNavegaveis, but it visits every button whatever its state.
     */
    private static void aplicarClasseBotaoPadrao(Parent raiz) {
        if (raiz instanceof ScrollPane scroll) {
            Node conteudo = scroll.getContent();
            if (conteudo instanceof ButtonBase botao) {
                adicionarClasseBotao(botao);
            }
            if (conteudo instanceof Parent parent) {
                aplicarClasseBotaoPadrao(parent);
            }
            return;
        }
        for (Node filho : raiz.getChildrenUnmodifiable()) {
            if (filho instanceof ButtonBase botao) {
                adicionarClasseBotao(botao);
            }
            if (filho instanceof Parent parent) {
                aplicarClasseBotaoPadrao(parent);
            }
        }
    }

    private static void adicionarClasseBotao(ButtonBase botao) {
        // The contains check makes repeated calls harmless.
        if (!botao.getStyleClass().contains("botao")) {
            botao.getStyleClass().add("botao");
        }
        exibirAtalhoNoTextoDoBotao(botao);
    }

    /**
     * Joins a multi-line label into one line: a text "VENDA", a line break, then "F2" becomes
     * "VENDA F2"; "VENDA" followed only by a line break stays "VENDA". A text with no line break
     * is left unchanged.
     */
    private static void exibirAtalhoNoTextoDoBotao(ButtonBase botao) {
        String texto = botao.getText();
        if (texto == null) {
            return;
        }
        int quebraLinha = texto.indexOf('\n');
        if (quebraLinha < 0) {
            return;
        }
        String titulo = texto.substring(0, quebraLinha).trim();
        // Later line breaks become spaces, so a three-line text also ends up on one line.
        String complemento = texto.substring(quebraLinha + 1).replace('\n', ' ').trim();
        botao.setText(complemento.isEmpty() ? titulo : titulo + " " + complemento);
    }

    private void restaurarFocoAposAcao(PdvAcao acao) {
        // For these three actions the host callback is skipped; for every other action it is
        // queued.
        if (acao == PdvAcao.FOCAR_QUANTIDADE
                || acao == PdvAcao.CONSULTAR_PRECO
                || acao == PdvAcao.FECHAR_PDV) {
            return;
        }
        // runLater defers the callback until the current event handling has finished.
        Platform.runLater(() -> {
            if (aoOcultar != null) {
                aoOcultar.run();
            }
        });
    }

    private void atualizarTextoBalanca() {
        // The label text is fixed and only the tooltip shows the state: selected gives "Status:
        // ATIVA".
        tgBalancaCheckout.setText("BALANÇA CHECKOUT");
        String status = tgBalancaCheckout.isSelected() ? "ATIVA" : "INATIVA";
        Tooltip tooltip = tgBalancaCheckout.getTooltip();
        // The tooltip is created on first use and reused afterwards.
        if (tooltip == null) {
            tooltip = new Tooltip();
            tgBalancaCheckout.setTooltip(tooltip);
        }
        tooltip.setText("Status: " + status);
    }

    /**
     * Invisible nodes are also unmanaged, so they leave no gap in the layout.
     */
    private static void definirVisibilidade(Node node, boolean visivel) {
        node.setVisible(visivel);
        node.setManaged(visivel);
    }
}
