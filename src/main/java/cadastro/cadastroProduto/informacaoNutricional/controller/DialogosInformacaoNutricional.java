/*
 * Builds the JavaFX dialogs used by this controller package: a text-input dialog for entering a
 * name and an OK/Cancel confirmation dialog. Both factories fill in content and then call
 * configurar, which sets the owner, styling, button texts and sizes, theme, and the shown-handler.
 * ajustarAbertura runs once the window exists, fixing the button order and resizing the window to
 * its content.
 */
package cadastro.cadastroProduto.informacaoNutricional.controller;

import ajuste.layout.service.BotoesTemaInvertido;

import norvotor.ui.responsivo.EscalaJanelaOrigem;
import norvotor.ui.util.Tema;

import javafx.geometry.Insets;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputDialog;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.stage.Window;

final class DialogosInformacaoNutricional {

    private DialogosInformacaoNutricional() {
    }

    static TextInputDialog nome(
            Window owner,
            String titulo,
            String rotulo,
            String valorInicial
    ) {
        TextInputDialog dialogo = new TextInputDialog(valorInicial == null ? "" : valorInicial);
        dialogo.setTitle(titulo);

        TextField campo = dialogo.getEditor();
        campo.getStyleClass().add("letra-campo");
        campo.setMaxWidth(Double.MAX_VALUE);

        VBox conteudo = new VBox(8, mensagem(rotulo), campo);
        conteudo.setPrefWidth(520);
        dialogo.getDialogPane().setContent(conteudo);
        configurar(dialogo, owner, "Salvar", false);
        // This replaces the handler set in configurar, so it repeats ajustarAbertura before
        // focusing and selecting the field's text.
        dialogo.setOnShown(evento -> {
            ajustarAbertura(dialogo);
            campo.requestFocus();
            campo.selectAll();
        });

        return dialogo;
    }

    static Alert confirmacao(
            Window owner,
            String titulo,
            String texto,
            boolean remocao
    ) {
        // The empty content text is replaced below by a wrapping label.
        Alert dialogo = new Alert(
                Alert.AlertType.CONFIRMATION,
                "",
                ButtonType.CANCEL,
                ButtonType.OK
        );
        dialogo.setTitle(titulo);

        Label mensagem = mensagem(texto);
        mensagem.setPrefWidth(520);
        dialogo.getDialogPane().setContent(mensagem);
        // With remocao the main button reads "Remover" and gets the red, inverted style; otherwise
        // it reads "Continuar".
        configurar(dialogo, owner, remocao ? "Remover" : "Continuar", remocao);

        return dialogo;
    }

    private static Label mensagem(String texto) {
        Label rotulo = new Label(texto);
        rotulo.getStyleClass().add("letra-secundaria-h2");
        rotulo.setWrapText(true);
        // Keeps a wrapped multi-line message from shrinking below its needed height and being cut
        // off.
        rotulo.setMinHeight(Label.USE_PREF_SIZE);

        return rotulo;
    }

    private static void configurar(
            Dialog<?> dialogo,
            Window owner,
            String acao,
            boolean remocao
    ) {
        if (owner != null) {
            dialogo.initOwner(owner);
        }

        dialogo.setResizable(true);

        DialogPane painel = dialogo.getDialogPane();
        painel.setHeaderText(null);
        painel.setGraphic(null);
        painel.getStyleClass().add("backdown-secundaria");
        painel.setPadding(new Insets(20));

        // Applies to the OK and Cancel buttons that both dialogs carry. OK gets the action text;
        // every other type is labelled "Cancelar".
        for (ButtonType tipo : painel.getButtonTypes()) {
            Button botao = (Button) painel.lookupButton(tipo);
            boolean principal = tipo == ButtonType.OK;
            botao.setText(principal ? acao : "Cancelar");
            botao.getStyleClass().add(principal && remocao ? "botao-vermelho" : "botao");

            if (!principal || remocao) {
                botao.getStyleClass().add("botao-invertido");
            }

            // Pinning the sizes and turning off uniform sizing lets each button fit its own text.
            botao.setMinSize(Button.USE_PREF_SIZE, Button.USE_PREF_SIZE);
            botao.setMaxSize(Button.USE_PREF_SIZE, Button.USE_PREF_SIZE);
            ButtonBar.setButtonUniformSize(botao, false);
        }

        Tema.aplicar(painel);
        BotoesTemaInvertido.instalar(painel);
        dialogo.setOnShown(evento -> ajustarAbertura(dialogo));
        EscalaJanelaOrigem.instalar(dialogo);
    }

    private static void ajustarAbertura(Dialog<?> dialogo) {
        DialogPane painel = dialogo.getDialogPane();
        // Applied to the scene here because the scene exists only once the dialog is shown.
        Tema.aplicar(painel.getScene());

        // Concatenating the two ButtonData type codes puts Cancel before OK whatever the
        // platform's default order is.
        if (painel.lookup(".button-bar") instanceof ButtonBar barra) {
            barra.setButtonOrder(
                    ButtonBar.ButtonData.CANCEL_CLOSE.getTypeCode()
                            + ButtonBar.ButtonData.OK_DONE.getTypeCode()
            );
        }

        // Forces CSS and layout so sizeToScene uses the final sizes of the wrapped label and
        // buttons.
        painel.applyCss();
        painel.layout();

        if (painel.getScene().getWindow() instanceof Stage janela) {
            janela.sizeToScene();
        }
    }
}
