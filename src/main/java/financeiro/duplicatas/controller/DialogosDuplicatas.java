/*
 * Builds the two dialogs used by the duplicatas screens: a confirm-or-cancel dialog for deleting
 * or restoring, and a single-field text prompt. confirmar and pedirTexto show the dialog built by
 * confirmacao or texto and block until it closes. Both builders use rotulo and painel for the
 * content and configurar for the owner, modality and button styling, so both dialogs look the
 * same. Callers of the builders can instead show the returned Dialog themselves.
 */
package financeiro.duplicatas.controller;

import ajuste.layout.service.BotoesTemaInvertido;

import norvotor.ui.util.Tema;

import financeiro.ui.BotoesFinanceiros;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Window;

final class DialogosDuplicatas {

    private DialogosDuplicatas() {
    }

    /**
     * Yields true only for the confirm button; every other outcome maps to false through the
     * converter or orElse.
     */
    static boolean confirmar(Window owner, String mensagem, boolean exclusao) {
        return confirmacao(owner, mensagem, exclusao).showAndWait().orElse(false);
    }

    static String pedirTexto(
            Window owner,
            String titulo,
            String rotulo,
            String inicial
    ) {

        // Yields the field text for Salvar and null for Cancelar. Callers must tell null
        // (cancelled) apart from an empty string (saved blank).
        return texto(owner, titulo, rotulo, inicial)
                .showAndWait()
                .orElse(null);
    }

    /**
     * The flag exclusao picks the delete or restore wording. Through configurar, it also decides
     * whether the confirm button is styled red.
     */
    static Dialog<Boolean> confirmacao(
            Window owner,
            String mensagem,
            boolean exclusao
    ) {

        Dialog<Boolean> dialogo = new Dialog<>();

        dialogo.setTitle(exclusao ? "Excluir duplicata" : "Restaurar duplicata");

        dialogo.getDialogPane().setContent(painel(rotulo(mensagem)));

        ButtonType sim = new ButtonType(
                exclusao ? "Excluir" : "Restaurar",
                ButtonBar.ButtonData.OK_DONE
        );

        ButtonType cancelar = new ButtonType("Cancelar", ButtonBar.ButtonData.CANCEL_CLOSE);

        dialogo.getDialogPane().getButtonTypes().setAll(sim, cancelar);

        configurar(dialogo, owner, sim, exclusao);

        Button botaoSim = (Button) dialogo.getDialogPane().lookupButton(sim);
        Button botaoCancelar = (Button) dialogo.getDialogPane().lookupButton(cancelar);

        // Cancelar becomes the default button, so pressing Enter cancels instead of deleting or
        // restoring.
        botaoSim.setDefaultButton(false);
        botaoCancelar.setDefaultButton(true);

        // Any button other than sim, including Cancelar, converts to false.
        dialogo.setResultConverter(botao -> botao == sim);

        return dialogo;
    }

    static Dialog<String> texto(
            Window owner,
            String titulo,
            String rotulo,
            String inicial
    ) {

        Dialog<String> dialogo = new Dialog<>();

        dialogo.setTitle(titulo);

        // A null initial value becomes an empty field, so getText never starts out as null.
        TextField campo = new TextField(inicial == null ? "" : inicial);

        campo.setId("valorParcela");
        campo.getStyleClass().add("letra-campo");

        dialogo.getDialogPane().setContent(painel(rotulo(rotulo), campo));

        ButtonType salvar = new ButtonType("Salvar", ButtonBar.ButtonData.OK_DONE);
        ButtonType cancelar = new ButtonType("Cancelar", ButtonBar.ButtonData.CANCEL_CLOSE);

        dialogo.getDialogPane().getButtonTypes().setAll(salvar, cancelar);

        configurar(dialogo, owner, salvar, false);

        dialogo.setResultConverter(botao -> botao == salvar ? campo.getText() : null);

        // Focus and selection are queued with runLater after the shown event, so typing replaces
        // the whole initial text.
        dialogo.setOnShown(evento -> Platform.runLater(() -> {
            campo.requestFocus();
            campo.selectAll();
        }));

        return dialogo;
    }

    private static Label rotulo(String texto) {
        Label label = new Label(texto);
        label.setWrapText(true);
        label.getStyleClass().add("letra-painel-h2");
        return label;
    }

    /**
     * Stacks the given nodes vertically 12 pixels apart, with a preferred width of 460 and padding
     * of 16.
     */
    private static VBox painel(Node... campos) {
        VBox painel = new VBox(12, campos);
        painel.setPrefWidth(460);
        painel.setPadding(new Insets(16));
        painel.getStyleClass().add("painel");
        return painel;
    }

    private static void configurar(
            Dialog<?> dialogo,
            Window owner,
            ButtonType principal,
            boolean exclusao
    ) {

        // Owner and WINDOW_MODAL are set only for a non-null owner, and this runs before showing,
        // as both calls require. With a null owner the dialog keeps its default modality.
        if (owner != null) {
            dialogo.initOwner(owner);
            dialogo.initModality(Modality.WINDOW_MODAL);
        }

        DialogPane pane = dialogo.getDialogPane();

        pane.getStyleClass().add("backdown-secundaria");
        Tema.aplicar(pane);

        pane.setPadding(new Insets(30, 20, 20, 20));

        // Resulting classes: a red principal button with botao-invertido for a deletion, plain
        // botao for the principal button otherwise, and botao plus botao-invertido for the other
        // buttons. In texto, for example, Salvar gets botao and Cancelar gets botao and
        // botao-invertido.
        for (ButtonType tipo : pane.getButtonTypes()) {

            Button botao = (Button) pane.lookupButton(tipo);

            botao.getStyleClass().add(
                    tipo == principal && exclusao ? "botao-vermelho" : "botao"
            );

            if (tipo != principal || exclusao) {
                botao.getStyleClass().add("botao-invertido");
            }
        }

        BotoesFinanceiros.ajustarDialogo(dialogo);

        BotoesTemaInvertido.instalar(pane);
    }
}
