/*
 * Builds, but does not show, a help dialog with two numbered steps for altering a product and one
 * dismiss button, styled through CSS classes, Tema.aplicar and EscalaJanelaOrigem.instalar.
 */
package main.cadastro;

import norvotor.ui.responsivo.EscalaJanelaOrigem;
import norvotor.ui.util.Tema;

import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Window;

/**
 * Diálogo com as etapas para alterar um produto. Fica modal em relação
 * à janela dona, quando informada.
 */
public final class AvisoAlterarProduto {

    private AvisoAlterarProduto() {
    }

    public static Dialog<ButtonType> criar(Window owner) {
        Dialog<ButtonType> dialogo = new Dialog<>();
        dialogo.setTitle("Alterar produto");
        // With a null owner the dialog keeps its default modality and has no parent window;
        // initOwner and initModality must run before the dialog is first shown.
        if (owner != null) {
            dialogo.initOwner(owner);
            dialogo.initModality(Modality.WINDOW_MODAL);
        }

        VBox orientacao = new VBox(12,
                etapa("1. Na tela principal, pesquise o produto que deseja alterar."),
                etapa("2. Selecione o produto e clique em \"Alterar Prod\" ou pressione Alt+A."));
        orientacao.getStyleClass().add("painel");
        orientacao.setPadding(new Insets(16));
        orientacao.setPrefWidth(480);

        DialogPane pane = dialogo.getDialogPane();
        pane.getStyleClass().add("backdown-secundaria");
        pane.setPadding(new Insets(30, 20, 20, 20));
        pane.setContent(orientacao);

        // CANCEL_CLOSE lets the window's close button dismiss the dialog too, since a JavaFX
        // Dialog will not close that way without a cancel-type button.
        ButtonType entendi = new ButtonType("Entendi", ButtonBar.ButtonData.CANCEL_CLOSE);
        pane.getButtonTypes().setAll(entendi);

        Button botao = (Button) pane.lookupButton(entendi);
        botao.getStyleClass().add("botao");
        botao.setDefaultButton(true);

        Tema.aplicar(pane.getScene());
        EscalaJanelaOrigem.instalar(dialogo);
        return dialogo;
    }

    private static Label etapa(String texto) {
        Label l = new Label(texto);
        l.getStyleClass().add("letra-campo");
        l.setWrapText(true);
        // Pinning minimum height to preferred height stops a wrapped step from being squeezed into
        // one truncated line.
        l.setMinHeight(Region.USE_PREF_SIZE);
        return l;
    }
}
