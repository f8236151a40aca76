/*
 * Builds a JavaFX dialog that shows the CFOP received on a note and asks for a four-digit entry
 * CFOP. The dialog returns the typed text when Salvar is pressed and null otherwise. criar
 * assembles the wrapping labels from rotulo, a digit-only field and two styled buttons, and binds
 * whether Salvar is enabled to the field length. Button order, resizing and focus are handled in
 * the shown handler, because the lookups and scene sizing there need the pane to be in a displayed
 * window.
 */
package cadastro.cfop.controller;

import ajuste.layout.service.BotoesTemaInvertido;

import norvotor.ui.responsivo.EscalaJanelaOrigem;
import norvotor.ui.util.Tema;

import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.stage.Window;

final class DialogoCfopEntrada {

    /**
     * The private constructor leaves the static criar as the only way in.
     */
    private DialogoCfopEntrada() {
    }

    static Dialog<String> criar(Window owner, String cfopNota, String valorAtual) {
        Dialog<String> janela = new Dialog<>();
        janela.setTitle("CFOP de entrada");
        if (owner != null) {
            janela.initOwner(owner);
        }

        TextField campo = new TextField(valorAtual);
        campo.setId("cfopEntrada");
        campo.setPromptText("Digite o CFOP de entrada");
        campo.getStyleClass().add("letra-campo");
        // Returning null vetoes an edit, so any change whose resulting text is not zero to four
        // digits is discarded whole: typing "a", a fifth digit or pasting "12x" leaves the field
        // unchanged.
        campo.setTextFormatter(new TextFormatter<>(alteracao ->
                alteracao.getControlNewText().matches("\\d{0,4}") ? alteracao : null));

        Label nota = rotulo("A nota veio com CFOP " + cfopNota + ".");
        Label pergunta = rotulo("Qual CFOP de entrada o sistema deve usar?");
        Label orientacao = rotulo("Informe somente o código definido pelo contador.");

        VBox conteudo = new VBox(12, nota, pergunta, campo, orientacao);
        conteudo.setPrefWidth(500);

        ButtonType salvar = new ButtonType("Salvar", ButtonBar.ButtonData.OK_DONE);
        ButtonType cancelar = new ButtonType("Cancelar", ButtonBar.ButtonData.CANCEL_CLOSE);

        DialogPane painel = janela.getDialogPane();
        painel.setHeaderText(null);
        painel.setGraphic(null);
        painel.getStyleClass().add("backdown-secundaria");
        painel.setPadding(new Insets(30, 20, 20, 20));
        painel.setContent(conteudo);
        painel.getButtonTypes().setAll(salvar, cancelar);

        // Each button is pinned to its preferred size, and uniform sizing is turned off, so the
        // bar does not stretch Salvar and Cancelar to a common width.
        for (ButtonType tipo : painel.getButtonTypes()) {
            Button botao = (Button) painel.lookupButton(tipo);
            botao.getStyleClass().add("botao");
            // The identity comparison works because getButtonTypes holds the same instances
            // created above.
            if (tipo == cancelar) {
                botao.getStyleClass().add("botao-invertido");
            }
            botao.setMinSize(Button.USE_PREF_SIZE, Button.USE_PREF_SIZE);
            botao.setMaxSize(Button.USE_PREF_SIZE, Button.USE_PREF_SIZE);
            ButtonBar.setButtonUniformSize(botao, false);
        }

        Button botaoSalvar = (Button) painel.lookupButton(salvar);
        // Together with the digit filter, this enables Salvar only for exactly four digits: "510"
        // keeps it disabled, while "5102" enables it.
        botaoSalvar.disableProperty().bind(campo.textProperty().length().isNotEqualTo(4));

        // Closing the window or pressing Cancelar yields null, so callers treat null as no choice.
        janela.setResultConverter(botao -> botao == salvar ? campo.getText() : null);
        Tema.aplicar(painel);
        BotoesTemaInvertido.instalar(painel);
        janela.setOnShown(evento -> {
            Tema.aplicar(painel.getScene());
            Node noBarra = painel.lookup(".button-bar");
            if (noBarra instanceof ButtonBar barra) {
                // Concatenating the two type codes forces Cancelar to the left of Salvar, whatever
                // the platform's default order.
                barra.setButtonOrder(
                        ButtonBar.ButtonData.CANCEL_CLOSE.getTypeCode()
                                + ButtonBar.ButtonData.OK_DONE.getTypeCode());
            }
            // CSS and layout are forced first so that sizeToScene measures the wrapped labels and
            // final button sizes, not stale ones.
            painel.applyCss();
            painel.layout();
            Window janelaAtual = painel.getScene().getWindow();
            if (janelaAtual instanceof Stage palco) {
                palco.sizeToScene();
            }
            // Selecting all lets typing replace valorAtual at once.
            campo.requestFocus();
            campo.selectAll();
        });
        EscalaJanelaOrigem.instalar(janela);
        return janela;
    }

    /**
     * Setting the minimum height to the preferred height stops a wrapped label from being squeezed
     * back to one clipped line.
     */
    private static Label rotulo(String texto) {
        Label label = new Label(texto);
        label.getStyleClass().add("letra-campo");
        label.setWrapText(true);
        label.setMinHeight(Label.USE_PREF_SIZE);
        return label;
    }
}
