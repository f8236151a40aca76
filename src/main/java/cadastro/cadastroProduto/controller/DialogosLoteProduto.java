/*
 * Builds, without showing it, a text-input dialog that asks for the reason for inactivating a
 * product lot; the caller shows it and reads the typed reason from the result. The method relabels
 * and restyles the dialog's existing buttons, wraps the editor with a heading label, and defers
 * the button order, resizing and focus to the moment the dialog is shown, when its scene and
 * window exist.
 */
package cadastro.cadastroProduto.controller;

import ajuste.layout.service.BotoesTemaInvertido;

import norvotor.ui.responsivo.EscalaJanelaOrigem;
import norvotor.ui.util.Tema;

import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputDialog;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.stage.Window;

final class DialogosLoteProduto {

    private DialogosLoteProduto() {
    }

    /**
     * A null owner leaves the dialog unowned, and a null or blank lot number drops the lot from
     * the heading, e.g. lot "L7" gives "Motivo da inativação do lote “L7”".
     */
    static TextInputDialog inativacao(Window owner, String numeroLote) {
        TextInputDialog dialogo = new TextInputDialog();
        dialogo.setTitle("Inativar lote");
        dialogo.setHeaderText(null);
        dialogo.setGraphic(null);
        dialogo.setResizable(true);
        if (owner != null) {
            dialogo.initOwner(owner);
        }
        Label rotulo = new Label("Motivo da inativação"
                + (numeroLote == null || numeroLote.isBlank() ? "" : " do lote “" + numeroLote + "”"));
        rotulo.getStyleClass().add("letra-secundaria-h2");
        rotulo.setWrapText(true);
        rotulo.setMinHeight(Region.USE_PREF_SIZE);

        TextField campo = dialogo.getEditor();
        campo.getStyleClass().add("letra-campo");
        campo.setPromptText("Informe o motivo da inativação");
        campo.setMaxWidth(Double.MAX_VALUE);

        VBox conteudo = new VBox(8, rotulo, campo);
        conteudo.setPrefWidth(540);

        DialogPane painel = dialogo.getDialogPane();
        painel.getStyleClass().add("backdown-secundaria");
        painel.setPadding(new Insets(20));
        painel.setContent(conteudo);
        // Only the button types the default text-input dialog already has are restyled; OK becomes
        // the red "Inativar lote" button and every other type becomes "Cancelar".
        for (ButtonType tipo : painel.getButtonTypes()) {
            Button botao = (Button) painel.lookupButton(tipo);
            boolean inativar = tipo == ButtonType.OK;
            botao.setText(inativar ? "Inativar lote" : "Cancelar");
            botao.getStyleClass().addAll(inativar ? "botao-vermelho" : "botao", "botao-invertido");
            // Pinning min and max to the preferred size, and turning off uniform sizing below,
            // keeps each button as wide as its own text instead of stretched to match the other.
            botao.setMinSize(Region.USE_PREF_SIZE, Region.USE_PREF_SIZE);
            botao.setMaxSize(Region.USE_PREF_SIZE, Region.USE_PREF_SIZE);
            ButtonBar.setButtonUniformSize(botao, false);
        }
        Tema.aplicar(painel);
        BotoesTemaInvertido.instalar(painel);

        // These steps need the scene, the window and the button bar the pane builds for display,
        // so they run once the dialog is shown rather than here.
        dialogo.setOnShown(evento -> {
            Tema.aplicar(painel.getScene());
            Node nodoBarra = painel.lookup(".button-bar");
            if (nodoBarra instanceof ButtonBar barra) {
                // Concatenating the two type codes gives an order string that puts Cancel before
                // OK whatever the platform's default order is.
                barra.setButtonOrder(ButtonBar.ButtonData.CANCEL_CLOSE.getTypeCode()
                        + ButtonBar.ButtonData.OK_DONE.getTypeCode());
            }
            // CSS and layout are forced first so that sizeToScene measures the restyled, reordered
            // content; without them the window could keep its earlier size.
            painel.applyCss();
            painel.layout();
            Window nodoJanela = painel.getScene().getWindow();
            if (nodoJanela instanceof Stage janela) {
                janela.sizeToScene();
            }
            // Focus goes to the reason field last, after resizing, so the user can type at once.
            campo.requestFocus();
        });
        EscalaJanelaOrigem.instalar(dialogo);
        return dialogo;
    }
}
