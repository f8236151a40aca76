/*
 * Fills a caller-supplied cancellation Dialog with a warning panel, a prompt label and the
 * caller's reason TextArea, then renames and styles the buttons already on its pane. Whether the
 * message contains "fluxo de entrega" picks between the plain and the delivery variant, which
 * changes the title, adds two warning lines and renames the confirm button. Button types must be
 * set before the call, since only those present are relabelled.
 */
package pdv.util;

import norvotor.ui.util.JanelaAuxiliar;

import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.stage.Window;

public final class ConfirmacaoCancelamentoPedido {

    private ConfirmacaoCancelamentoPedido() {
    }

    public static void preparar(Dialog<String> dialogo, Window origem, String mensagem, TextArea motivo) {
        // This single text check decides the delivery variant for the whole dialog.
        boolean emEntrega = mensagem.contains("fluxo de entrega");
        dialogo.setTitle("Confirmar cancelamento");

        Label titulo = texto(emEntrega ? "Atenção: pedido em entrega" : "Cancelar pedido", "letra-painel-h1");
        // Only the message's first line is shown; an empty message yields no lines, so orElse
        // falls back to the message itself.
        Label pergunta = texto(mensagem.lines().findFirst().orElse(mensagem), "letra-painel-h1");
        VBox aviso = new VBox(10, titulo, pergunta);
        aviso.getStyleClass().add("painel");
        aviso.setPadding(new Insets(16));
        if (emEntrega) {
            aviso.getChildren().add(texto("Ao confirmar, o pedido E a entrega vinculada serão cancelados.", "letra-painel-h2"));
            aviso.getChildren().add(texto(
                    "Se o motorista já saiu, avise-o para não entregar e retornar com os produtos.",
                    "letra-painel-h2"));
        }

        Label rotulo = texto("Motivo do cancelamento", "letra-painel-h2");
        motivo.getStyleClass().add("letra-campo");
        motivo.setPrefRowCount(4);

        VBox conteudo = new VBox(14, aviso, rotulo, motivo);
        conteudo.setPadding(new Insets(12));
        dialogo.getDialogPane().setContent(conteudo);
        dialogo.getDialogPane().setPrefWidth(640);

        JanelaAuxiliar.prepararDialogoComEscalaDaOrigem(dialogo, origem);
        // The OK_DONE button gets the confirm label and the inverted style, and every other button
        // becomes "Não cancelar".
        for (ButtonType tipo : dialogo.getDialogPane().getButtonTypes()) {
            if (dialogo.getDialogPane().lookupButton(tipo) instanceof Button botao) {
                boolean confirma = tipo.getButtonData() == ButtonBar.ButtonData.OK_DONE;
                botao.setText(confirma
                        ? (emEntrega ? "Cancelar pedido e entrega" : "Confirmar cancelamento")
                        : "Não cancelar");
                // The non-confirming button is made the default, so pressing Enter does not cancel
                // the order.
                botao.setDefaultButton(!confirma);
                if (confirma) {
                    botao.getStyleClass().add("botao-invertido");
                }
            }
        }
    }

    /**
     * Builds a wrapping label that can grow to the full width of its VBox; the minimum height
     * equals the preferred height, so wrapped text is not cut off.
     */
    private static Label texto(String mensagem, String classe) {
        Label label = new Label(mensagem);
        label.setWrapText(true);
        label.setMaxWidth(Double.MAX_VALUE);
        label.setMinHeight(Region.USE_PREF_SIZE);
        label.getStyleClass().add(classe);
        return label;
    }
}
