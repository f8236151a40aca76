/*
 * Shows modal JavaFX dialogs for confirmation, text entry, password entry and notices, and can be
 * called from any thread. executarNaThreadFx runs each dialog on the FX thread and blocks the
 * caller until the user answers. It returns a fallback value if the waiting thread is interrupted.
 * prepararDialogo attaches each dialog to the focused or first visible window, adds the optional
 * stylesheet, and on show restyles the pane and keeps it on top. confirmar maps the chosen button
 * to OK_OPTION or CANCEL_OPTION, the codes ConexaoBD checks.
 */
package conexao;

import java.io.File;
import java.util.Optional;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.function.Supplier;

import javafx.application.Platform;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.DialogEvent;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextInputDialog;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.Window;

/**
 * Dialogos JavaFX com indisponibilidade operacional do banco de dados.
 */
public final class DialogoSistema {

    public static final int OK_OPTION = 0;
    public static final int CANCEL_OPTION = 2;

    /**
     * The stylesheet is added only if this file exists. Otherwise the dialogs keep the default
     * look plus the style classes.
     */
    private static final String CSS_SISTEMA = "C:/ElvaVel/estilo.css";

    private DialogoSistema() {
    }

    public static int confirmar(String mensagem) {
        // Returns CANCEL_OPTION if the calling thread is interrupted while waiting.
        return executarNaThreadFx(() -> mostrarConfirmacao(mensagem), CANCEL_OPTION);
    }

    public static String pedirTexto(String mensagem) {
        // Returns null on cancel, on close or if the waiting thread is interrupted.
        return executarNaThreadFx(() -> mostrarEntrada(mensagem), null);
    }

    public static String pedirSenha(String mensagem) {
        return executarNaThreadFx(() -> {
            Dialog<String> dialogo = criarDialogoSenha(mensagem);
            // prepararDialogo must run before getOnShown is read. Otherwise its own setOnShown
            // would replace the focus handler installed below.
            prepararDialogo(dialogo);

            // Finds the field by the id that criarDialogoSenha gave it.
            PasswordField campo = (PasswordField) dialogo
                    .getDialogPane()
                    .getContent()
                    .lookup("#senhaSuporte");

            EventHandler<DialogEvent> aoExibir = dialogo.getOnShown();
            // Chains the styling handler from prepararDialogo and then moves focus to the field.
            // runLater defers the focus request until the show event has been handled.
            dialogo.setOnShown(evento -> {
                if (aoExibir != null) {
                    aoExibir.handle(evento);
                }
                Platform.runLater(campo::requestFocus);
            });

            try {
                return dialogo.showAndWait().orElse(null);
            } finally {
                // Clears the typed password from the field after the dialog closes, whatever the
                // result.
                campo.clear();
            }
        }, null);
    }

    /**
     * Package-private so the dialog can be built without showing it. Confirmar stays disabled
     * while the field is empty, and the converter returns the text only for Confirmar, null for
     * Cancel or close.
     */
    static Dialog<String> criarDialogoSenha(String mensagem) {
        Dialog<String> dialogo = new Dialog<>();
        dialogo.setTitle("Autorização de suporte");
        dialogo.setHeaderText(null);

        ButtonType confirmar = new ButtonType("Confirmar", ButtonBar.ButtonData.OK_DONE);
        dialogo.getDialogPane().getButtonTypes().setAll(confirmar, ButtonType.CANCEL);

        Label label = new Label(mensagem);
        label.setWrapText(true);
        adicionarClasse(label, "letra-secundaria-h2");

        PasswordField campo = new PasswordField();
        campo.setId("senhaSuporte");
        campo.setPromptText("Senha");
        campo.setPrefColumnCount(20);
        campo.setMaxWidth(Double.MAX_VALUE);
        adicionarClasse(campo, "letra-primaria-h2");

        VBox conteudo = new VBox(12, label, campo);
        conteudo.setPadding(new Insets(30, 20, 20, 20));
        adicionarClasse(conteudo, "backdown-secundaria");
        dialogo.getDialogPane().setContent(conteudo);
        adicionarClasse(dialogo.getDialogPane(), "backdown-secundaria");

        adicionarClasse(dialogo.getDialogPane().lookupButton(confirmar), "botao");
        adicionarClasse(dialogo.getDialogPane().lookupButton(ButtonType.CANCEL), "botao");
        dialogo.getDialogPane().lookupButton(confirmar)
                .disableProperty().bind(campo.textProperty().isEmpty());

        dialogo.setResultConverter(botao -> botao == confirmar ? campo.getText() : null);
        return dialogo;
    }

    /**
     * Blocks until the notice is dismissed. The returned null only satisfies the Supplier type.
     */
    public static void mostrarMensagem(String mensagem) {
        executarNaThreadFx(() -> {
            Alert alerta = new Alert(Alert.AlertType.INFORMATION);
            alerta.setTitle("Aviso");
            alerta.setHeaderText(null);
            alerta.setContentText(mensagem);
            prepararDialogo(alerta);
            alerta.showAndWait();
            return null;
        }, null);
    }

    private static int mostrarConfirmacao(String mensagem) {
        ButtonType tentarNovamente = new ButtonType("Tentar novamente", ButtonBar.ButtonData.OK_DONE);
        ButtonType cancelar = new ButtonType("Cancelar", ButtonBar.ButtonData.CANCEL_CLOSE);

        Alert alerta = new Alert(Alert.AlertType.CONFIRMATION);
        alerta.setTitle("Falha de comunicação");
        alerta.getButtonTypes().setAll(tentarNovamente, cancelar);
        prepararDialogo(alerta);
        configurarConfirmacao(alerta.getDialogPane(),
                "Banco de dados indisponível",
                mensagem,
                tentarNovamente,
                cancelar);

        // Closing the window without choosing a button counts as cancelar, so the result is
        // CANCEL_OPTION.
        ButtonType resposta = alerta.showAndWait().orElse(cancelar);
        return codigoConfirmacao(resposta, tentarNovamente);
    }

    private static String mostrarEntrada(String mensagem) {
        TextInputDialog dialogo = new TextInputDialog();
        dialogo.setTitle("Entrada");
        dialogo.setHeaderText(null);
        dialogo.setContentText(mensagem);
        prepararDialogo(dialogo);
        return dialogo.showAndWait().orElse(null);
    }

    /**
     * Compares by identity with the ButtonType instance created for this dialog. Example: the same
     * tentarNovamente object gives 0, and anything else gives 2.
     */
    static int codigoConfirmacao(ButtonType resposta, ButtonType confirmar) {
        return resposta == confirmar ? OK_OPTION : CANCEL_OPTION;
    }

    private static void prepararDialogo(Dialog<?> dialogo) {
        // With a visible window the dialog is modal only to that window. Without one it blocks the
        // whole application. Both calls must run before the dialog is shown.
        Window owner = janelaVisivel();
        if (owner != null) {
            dialogo.initOwner(owner);
            dialogo.initModality(Modality.WINDOW_MODAL);
        } else {
            dialogo.initModality(Modality.APPLICATION_MODAL);
        }

        DialogPane painel = dialogo.getDialogPane();
        adicionarClasse(painel, "backdown-secundaria");

        File css = new File(CSS_SISTEMA);
        if (css.isFile()) {
            painel.getStylesheets().add(css.toURI().toString());
        }

        // Replaces any earlier onShown handler. pedirSenha depends on this and chains its own
        // handler afterwards.
        dialogo.setOnShown(evento -> {
            aplicarEstiloSistema(painel);
            Window janela = painel.getScene().getWindow();
            if (janela instanceof Stage stage) {
                // Keeps the dialog above other windows so a database failure prompt isn't hidden
                // behind the application.
                stage.setAlwaysOnTop(true);
                stage.toFront();
                stage.requestFocus();
            }
        });
    }

    private static void configurarConfirmacao(
            DialogPane painel,
            String titulo,
            String mensagem,
            ButtonType tentarNovamente,
            ButtonType cancelar) {
        Label textoCabecalho = new Label(titulo);
        adicionarClasse(textoCabecalho, "letra-secundaria-h2");

        HBox cabecalho = new HBox(12);
        cabecalho.setAlignment(Pos.CENTER_LEFT);
        cabecalho.setPadding(new Insets(16));
        adicionarClasse(cabecalho, "backdown-secundaria");
        cabecalho.getChildren().add(textoCabecalho);

        // Moves the alert's icon into the custom header, pushed right by a growing spacer, and
        // removes it from the pane so it isn't drawn twice.
        Node grafico = painel.getGraphic();
        if (grafico != null) {
            Region espaco = new Region();
            HBox.setHgrow(espaco, Priority.ALWAYS);
            painel.setGraphic(null);
            cabecalho.getChildren().addAll(espaco, grafico);
        }

        Label textoConteudo = new Label(mensagem);
        textoConteudo.setWrapText(true);
        adicionarClasse(textoConteudo, "letra-secundaria-h2");
        adicionarClasse(textoConteudo, "backdown-secundaria");

        painel.setHeader(cabecalho);
        painel.setContent(textoConteudo);

        adicionarClasse(painel.lookupButton(tentarNovamente), "botao");
        adicionarClasse(painel.lookupButton(cancelar), "botao");
    }

    /**
     * Runs from onShown, when the pane's nodes are part of a shown scene. It removes the
     * header-panel class so that node takes the system background class instead.
     */
    private static void aplicarEstiloSistema(DialogPane painel) {
        Node cabecalho = painel.lookup(".header-panel");
        if (cabecalho != null) {
            cabecalho.getStyleClass().remove("header-panel");
            adicionarClasse(cabecalho, "backdown-secundaria");
        }
        adicionarClasse(painel.lookup(".button-bar .container"), "backdown-secundaria");
        painel.lookupAll(".label").forEach(label -> adicionarClasse(label, "letra-secundaria-h2"));
        painel.lookupAll(".button").forEach(botao -> adicionarClasse(botao, "botao"));
    }

    /**
     * Ignores null nodes, since the lookups may find nothing, and skips classes already present,
     * since the same node can pass through here more than once.
     */
    private static void adicionarClasse(Node node, String classe) {
        if (node != null && !node.getStyleClass().contains(classe)) {
            node.getStyleClass().add(classe);
        }
    }

    /**
     * Prefers a showing window that has focus, otherwise the first showing window, otherwise null.
     */
    private static Window janelaVisivel() {
        Optional<Window> focada = Window.getWindows().stream()
                .filter(Window::isShowing)
                .filter(Window::isFocused)
                .findFirst();
        return focada.orElseGet(() -> Window.getWindows().stream()
                .filter(Window::isShowing)
                .findFirst()
                .orElse(null));
    }

    private static <T> T executarNaThreadFx(Supplier<T> acao, T resultadoCancelado) {
        // Runs directly on the FX thread. Posting with runLater and then waiting on get would
        // block that thread on itself.
        if (Platform.isFxApplicationThread()) {
            return acao.get();
        }

        FutureTask<T> tarefa = new FutureTask<>(acao::get);
        try {
            Platform.runLater(tarefa);
            return tarefa.get();
        } catch (InterruptedException e) {
            // Restores the interrupt flag and returns the caller's fallback; the dialog may still
            // appear afterwards.
            Thread.currentThread().interrupt();
            return resultadoCancelado;
        } catch (ExecutionException e) {
            // Wraps any exception thrown while building or showing the dialog, keeping the
            // original as the cause.
            throw new IllegalStateException(
                    "Não foi possível exibir o diálogo JavaFX.",
                    e.getCause());
        }
    }
}
