/*
 * Shows the upgrade notice for features locked in the free plan. bloquearBotao keeps a button
 * enabled but dimmed and routes its action to mostrar. mostrar builds the dialog through
 * criarAviso, using the owner window resolved from the button's scene at click time, and opens the
 * plans page in the system browser only when the primary button is chosen. criarAviso relies on
 * aplicarTema for styling and button order, and mostrar depends on criarAviso adding the plans
 * button first and the continue button second.
 */
package norvotor.ui.util;

import java.awt.Desktop;
import java.net.URI;

import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.layout.VBox;
import javafx.stage.Window;

/**
 * Aviso centralizado das funcionalidades indisponíveis na versão Free.
 * As telas só precisam delegar o botão bloqueado para este ponto.
 */
public final class AvisoPlanoVersaoFree {
    private static final String URL_PLANOS = "https://www.fornecedor.example/#planos";

    private AvisoPlanoVersaoFree() {
    }

    /**
     * A null button is ignored. Opacity 0.55 marks the button as unavailable while it stays
     * clickable. The owner is looked up inside the handler because the button may not be in a
     * scene yet when it is blocked, and this replaces any existing action handler.
     */
    public static void bloquearBotao(Button botao, String nomeTela) {
        if (botao == null) {
            return;
        }
        // Permanece clicável para informar a indisponibilidade em vez de ficar morto.
        botao.setDisable(false);
        botao.setOpacity(0.55);
        botao.setOnAction(e -> mostrar(owner(botao), nomeTela));
    }

    public static void mostrar(Window owner, String nomeTela) {
        Alert alert = criarAviso(nomeTela);
        // These index lookups depend on the order passed to setAll in criarAviso; reordering it
        // there would swap their meanings.
        ButtonType btnPlanos = alert.getButtonTypes().get(0);
        ButtonType btnContinuar = alert.getButtonTypes().get(1);
        if (owner != null) {
            alert.initOwner(owner);
        }

        // Closing the dialog without pressing a button gives an empty result, which counts as
        // continuing, so the browser opens only on an explicit choice.
        ButtonType resposta = alert.showAndWait().orElse(btnContinuar);
        if (resposta == btnPlanos) {
            abrirPlanos();
        }
    }

    static Alert criarAviso(String nomeTela) {
        ButtonType planos = new ButtonType("Ver planos", ButtonBar.ButtonData.OK_DONE);
        ButtonType continuar = new ButtonType("Continuar no Free", ButtonBar.ButtonData.CANCEL_CLOSE);

        // AlertType.NONE with a null graphic gives a dialog with no icon and no default buttons;
        // the buttons are added further down.
        Alert alert = new Alert(Alert.AlertType.NONE);
        alert.setTitle("Conheça os planos ORION");
        alert.setHeaderText(null);
        alert.setGraphic(null);

        Label categoria = texto("PLANOS ORION", "aviso-plano-categoria");
        Label titulo = texto("Desbloqueie este recurso", "aviso-plano-titulo");
        // limparNomeTela substitutes a generic word when the name is null or blank.
        Label descricao = texto("A função “" + limparNomeTela(nomeTela) + "” está disponível nos planos pagos.",
                "aviso-plano-descricao");
        Label orientacao = texto("Conheça os planos e escolha o ideal para sua empresa.", "aviso-plano-orientacao");

        VBox conteudo = new VBox(12, categoria, titulo, descricao, orientacao);
        conteudo.getStyleClass().add("aviso-plano-conteudo");
        
        alert.getDialogPane().setContent(conteudo);
        alert.getDialogPane().setPrefWidth(520);
        // The order matters: mostrar reads index 0 as the plans button, and aplicarTema styles the
        // first button as primary.
        alert.getButtonTypes().setAll(planos, continuar);
        aplicarTema(alert, planos, continuar);
        return alert;
    }

    private static Label texto(String texto, String classe) {
        Label label = new Label(texto);
        label.setWrapText(true);
        label.setMaxWidth(Double.MAX_VALUE);
        // USE_PREF_SIZE keeps wrapped labels from being compressed and truncated when the dialog
        // is short.
        label.setMinHeight(Label.USE_PREF_SIZE);
        label.getStyleClass().add(classe);
        return label;
    }

    /**
     * The first ButtonType passed gets the primary class and all the others get the secondary
     * class. adicionarClasse skips null nodes and classes that are already present, so running
     * this twice adds no duplicates.
     */
    static void aplicarTema(Alert alert, ButtonType... botoes) {
        DialogPane painel = alert.getDialogPane();
        adicionarClasse(painel, "backdown-secundaria");
        adicionarClasse(painel, "aviso-plano-free");
        Tema.aplicar(painel);
        painel.getStylesheets().add(
                AvisoPlanoVersaoFree.class.getResource("/styles/aviso-plano-free.css").toExternalForm()
        );
        for (ButtonType botao : botoes) {
            adicionarClasse(painel.lookupButton(botao), "botao");
            adicionarClasse(painel.lookupButton(botao),
                    botao == botoes[0] ? "aviso-plano-primario" : "aviso-plano-secundario");
        }

        // Deferred until the dialog is showing, so the button bar holds its final buttons. CSS is
        // applied before the lookup and again after the order and minimum width are changed.
        alert.setOnShowing(event -> {
            painel.applyCss();
            Node nodoBarra = painel.lookup(".button-bar");
            if (nodoBarra instanceof ButtonBar barra) {
                // "+CO": Cancel à esquerda e OK à direita, usando o padrão ButtonBar.
                barra.setButtonOrder("+CO");
                // Remove a largura mínima padrão dos botões.
                barra.setButtonMinWidth(0);
            }
            painel.applyCss();
        });
    }

    private static void adicionarClasse(Node node, String classe) {
        if (node != null && !node.getStyleClass().contains(classe)) {
            node.getStyleClass().add(classe);
        }
    }

    /**
     * Returns null when the button is not yet attached to a scene.
     */
    private static Window owner(Button botao) {
        return botao.getScene() == null ? null : botao.getScene().getWindow();
    }

    /**
     * Surrounding spaces are trimmed, so "  Estoque " becomes "Estoque".
     */
    private static String limparNomeTela(String nomeTela) {
        if (nomeTela == null || nomeTela.trim().isEmpty()) {
            return "recurso";
        }
        return nomeTela.trim();
    }

    /**
     * Does nothing when Desktop is unsupported, and any failure, such as a bad URI or no browser,
     * is swallowed so the dialog still closes normally.
     */
    private static void abrirPlanos() {
        try {
            if (Desktop.isDesktopSupported()) {
                Desktop.getDesktop().browse(new URI(URL_PLANOS));
            }
        } catch (Exception ignored) {
        }
    }
}
