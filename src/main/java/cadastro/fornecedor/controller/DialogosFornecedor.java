/*
 * Builds the modal JavaFX dialogs used by the supplier screens: a notice with one close button, a
 * yes/no confirmation and a single-field text prompt. The public shortcut methods build a dialog
 * through aviso, confirmacao or texto, block on showAndWait and turn the optional result into a
 * plain value. Each builder fills the content and adds its button types, then calls configurar,
 * which styles only the buttons already present. configurar also installs ajustar as the on-shown
 * handler, which orders the buttons cancel-first and resizes the window to the content.
 */
package cadastro.fornecedor.controller;

import ajuste.layout.service.BotoesTemaInvertido;

import norvotor.ui.responsivo.EscalaJanelaOrigem;
import norvotor.ui.util.Alerta;
import norvotor.ui.util.Tema;

import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.Window;

final class DialogosFornecedor {
    private DialogosFornecedor() {
    }

    static void mostrarInfo(Window owner, String titulo, String mensagem) {
        aviso(owner, titulo, mensagem).showAndWait();
    }

    static void mostrarAlerta(Window owner, String mensagem) {
        mostrarAlerta(owner, "Atenção", mensagem);
    }

    static void mostrarAlerta(Window owner, String titulo, String mensagem) {
        aviso(owner, titulo, mensagem).showAndWait();
    }

    static Alerta.RespostaUsuario confirmar(Window owner, String titulo, String mensagem) {
        // The converter turns Não into false, and an empty Optional also becomes false through
        // orElse, so any outcome other than Sim is reported as NAO.
        boolean confirmado = confirmacao(owner, titulo, mensagem).showAndWait().orElse(false);
        return confirmado ? Alerta.RespostaUsuario.SIM : Alerta.RespostaUsuario.NAO;
    }

    static String pedirTexto(Window owner, String titulo, String mensagem, String rotulo, String inicial) {
        // Returns null on Cancelar or when the window is closed. Salvar can return an empty string
        // because the field is not required here.
        return texto(owner, titulo, mensagem, rotulo, inicial, false).showAndWait().orElse(null);
    }

    static String pedirTextoObrigatorio(Window owner, String titulo, String mensagem, String rotulo) {
        // The field starts empty, so Salvar stays disabled until something is typed. The binding
        // only checks for zero length, so a single space already enables it.
        return texto(owner, titulo, mensagem, rotulo, "", true).showAndWait().orElse(null);
    }

    static Dialog<Void> aviso(Window owner, String titulo, String mensagem) {
        Dialog<Void> dialogo = new Dialog<>();
        dialogo.setTitle(titulo);
        dialogo.getDialogPane().setContent(mensagem(mensagem));
        // JavaFX only lets a dialog be closed from the window decoration when it has a cancel-type
        // button, so the single Fechar button uses CANCEL_CLOSE.
        ButtonType fechar = new ButtonType("Fechar", ButtonBar.ButtonData.CANCEL_CLOSE);
        dialogo.getDialogPane().getButtonTypes().setAll(fechar);
        configurar(dialogo, owner, fechar, false);
        return dialogo;
    }

    static Dialog<Boolean> confirmacao(Window owner, String titulo, String mensagem) {
        Dialog<Boolean> dialogo = new Dialog<>();
        dialogo.setTitle(titulo);
        dialogo.getDialogPane().setContent(mensagem(mensagem));
        ButtonType sim = new ButtonType("Sim", ButtonBar.ButtonData.OK_DONE);
        ButtonType nao = new ButtonType("Não", ButtonBar.ButtonData.CANCEL_CLOSE);
        dialogo.getDialogPane().getButtonTypes().setAll(sim, nao);
        // With destrutivo set, Sim gets the red style. JavaFX makes the OK_DONE button the
        // default, so the next two lines move the default to Não and Enter answers no.
        configurar(dialogo, owner, sim, true);
        ((Button) dialogo.getDialogPane().lookupButton(sim)).setDefaultButton(false);
        ((Button) dialogo.getDialogPane().lookupButton(nao)).setDefaultButton(true);
        // Only the Sim button maps to true; Não maps to false.
        dialogo.setResultConverter(botao -> botao == sim);
        return dialogo;
    }

    static Dialog<String> texto(Window owner,
                                String titulo,
                                String mensagem,
                                String rotulo,
                                String inicial,
                                boolean obrigatorio) {
        Dialog<String> dialogo = new Dialog<>();
        dialogo.setTitle(titulo);
        // A null initial value shows as an empty field, not the text "null".
        TextField campo = new TextField(inicial == null ? "" : inicial);
        campo.setId("valorFornecedor");
        campo.getStyleClass().add("letra-campo");
        campo.setMaxWidth(Double.MAX_VALUE);
        Label label = mensagem(rotulo);
        VBox conteudo = new VBox(12);
        // The message is skipped when it is null or the same as the title, so the same text is not
        // shown twice.
        if (mensagem != null && !mensagem.equals(titulo)) {
            conteudo.getChildren().add(mensagem(mensagem));
        }
        conteudo.getChildren().addAll(label, campo);
        conteudo.setPrefWidth(520);
        dialogo.getDialogPane().setContent(conteudo);
        ButtonType salvar = new ButtonType("Salvar", ButtonBar.ButtonData.OK_DONE);
        ButtonType cancelar = new ButtonType("Cancelar", ButtonBar.ButtonData.CANCEL_CLOSE);
        dialogo.getDialogPane().getButtonTypes().setAll(salvar, cancelar);
        configurar(dialogo, owner, salvar, false);
        if (obrigatorio) {
            dialogo.getDialogPane().lookupButton(salvar).disableProperty().bind(campo.textProperty().isEmpty());
        }
        // The field text is read only when Salvar is pressed; any other way of closing gives null.
        dialogo.setResultConverter(botao -> botao == salvar ? campo.getText() : null);
        // This replaces the handler that configurar installed, so ajustar is called again here
        // before focus and select-all.
        dialogo.setOnShown(evento -> {
            ajustar(dialogo);
            campo.requestFocus();
            campo.selectAll();
        });
        return dialogo;
    }

    /**
     * Wraps at 520 px, and the minimum height follows the preferred height so wrapped lines are
     * not cut off.
     */
    private static Label mensagem(String texto) {
        Label label = new Label(texto == null ? "" : texto);
        label.getStyleClass().add("letra-secundaria-h2");
        label.setWrapText(true);
        label.setPrefWidth(520);
        label.setMinHeight(Region.USE_PREF_SIZE);
        return label;
    }

    private static void configurar(Dialog<?> dialogo, Window owner, ButtonType principal, boolean destrutivo) {
        // Without an owner, the dialog keeps the JavaFX default modality, which is
        // APPLICATION_MODAL.
        if (owner != null) {
            dialogo.initOwner(owner);
            dialogo.initModality(Modality.WINDOW_MODAL);
        }
        dialogo.setResizable(true);
        DialogPane painel = dialogo.getDialogPane();
        painel.setHeaderText(null);
        painel.setGraphic(null);
        painel.setPadding(new Insets(30, 20, 20, 20));
        painel.getStyleClass().add("backdown-secundaria");
        // Without destrutivo, the main button gets "botao" and the others get "botao" plus
        // "botao-invertido". With destrutivo, the main button gets "botao-vermelho" plus
        // "botao-invertido".
        for (ButtonType tipo : painel.getButtonTypes()) {
            Button botao = (Button) painel.lookupButton(tipo);
            botao.getStyleClass().add(tipo == principal && destrutivo ? "botao-vermelho" : "botao");
            if (tipo != principal || destrutivo) {
                botao.getStyleClass().add("botao-invertido");
            }
            // Locking min and max to the preferred size and turning off uniform sizing keeps each
            // button as wide as its own label.
            botao.setMinSize(Region.USE_PREF_SIZE, Region.USE_PREF_SIZE);
            botao.setMaxSize(Region.USE_PREF_SIZE, Region.USE_PREF_SIZE);
            ButtonBar.setButtonUniformSize(botao, false);
        }
        Tema.aplicar(painel);
        BotoesTemaInvertido.instalar(painel);
        // Callers that set their own onShown replace this handler and must call ajustar
        // themselves, as texto does.
        dialogo.setOnShown(evento -> ajustar(dialogo));
        EscalaJanelaOrigem.instalar(dialogo);
    }

    private static void ajustar(Dialog<?> dialogo) {
        DialogPane painel = dialogo.getDialogPane();
        // The scene only exists once the dialog is shown, so the theme is applied to it here and
        // not in configurar.
        Tema.aplicar(painel.getScene());
        if (painel.lookup(".button-bar") instanceof ButtonBar barra) {
            // Forces Cancelar/Não/Fechar to come before Salvar/Sim, whatever the platform's
            // default button order is.
            barra.setButtonOrder(ButtonBar.ButtonData.CANCEL_CLOSE.getTypeCode()
                    + ButtonBar.ButtonData.OK_DONE.getTypeCode());
        }
        // CSS and layout are computed first, so that sizeToScene measures the wrapped labels at
        // their final size.
        painel.applyCss();
        painel.layout();
        if (painel.getScene().getWindow() instanceof Stage janela) {
            janela.sizeToScene();
        }
    }
}
