/*
 * Builds the two dialogs used by the category screen. One asks for a category name and returns it
 * as a String; the other asks to confirm an inactivation and returns a Boolean. Both pass through
 * configurar for the owner, pane styling and button classes. When shown, ajustarAbertura forces
 * the button order and fits the window to the laid-out content. The name dialog replaces the shown
 * handler from configurar with one that also focuses and selects the field.
 */
package cadastro.cadastroProduto.controller;

import ajuste.layout.service.BotoesTemaInvertido;

import norvotor.ui.responsivo.EscalaJanelaOrigem;
import norvotor.ui.util.Tema;

import cadastro.cadastroProduto.service.CategoriaProdutoService;

import javafx.beans.binding.Bindings;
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
import javafx.stage.Stage;
import javafx.stage.Window;

final class DialogosCategoriaProduto {

    private DialogosCategoriaProduto() {
    }

    static Dialog<String> nome(
        Window owner, String titulo, String valorInicial) {
        Dialog<String> dialogo = new Dialog<>();
        dialogo.setTitle(titulo);

        // A null initial value becomes an empty field, so the text property never starts as null.
        TextField campo = new TextField(valorInicial == null
            ? "" : valorInicial);
        campo.setId("nomeCategoria");
        campo.getStyleClass().add("letra-campo");
        campo.setMaxWidth(Double.MAX_VALUE);

        Label rotulo = new Label("Nome da categoria");
        rotulo.getStyleClass().add("letra-secundaria-h2");
        rotulo.setWrapText(true);

        VBox conteudo = new VBox(8, rotulo, campo);
        conteudo.setPrefWidth(460);

        ButtonType salvar =
            new ButtonType("Salvar", ButtonBar.ButtonData.OK_DONE);
        ButtonType cancelar =
            new ButtonType("Cancelar", ButtonBar.ButtonData.CANCEL_CLOSE);
        // The button types are set before configurar because it loops over them and looks up their
        // buttons.
        dialogo.getDialogPane().getButtonTypes().setAll(salvar, cancelar);
        dialogo.getDialogPane().setContent(conteudo);
        configurar(dialogo, owner, salvar, false);

        // Salvar is re-enabled or disabled on every keystroke, according to whether
        // categoriaValida accepts the current text.
        dialogo.getDialogPane().lookupButton(salvar)
            .disableProperty().bind(Bindings.createBooleanBinding(
                () -> !CategoriaProdutoService.categoriaValida(
                campo.getText()), campo.textProperty()));
        // Only Salvar returns the text. Cancelar or closing the window returns null, which callers
        // turn into no action.
        dialogo.setResultConverter(tipo ->
            tipo == salvar ? campo.getText() : null);
        // This replaces the handler set by configurar, so ajustarAbertura is called again here
        // before the focus is placed.
        dialogo.setOnShown(e -> {
            ajustarAbertura(dialogo);
            campo.requestFocus();
            campo.selectAll();
        });

        return dialogo;
    }

    static Dialog<Boolean> inativacao(Window owner, String categoria) {
        Dialog<Boolean> dialogo = new Dialog<>();
        dialogo.setTitle("Inativar categoria");

        Label mensagem = new Label("Deseja inativar a categoria “"
            + categoria + "”?\n\nOs produtos vinculados serão movidos para a"
            + " categoria principal.");
        mensagem.getStyleClass().add("letra-secundaria-h2");
        mensagem.setWrapText(true);
        mensagem.setPrefWidth(460);
        mensagem.setMinHeight(Region.USE_PREF_SIZE);

        ButtonType inativar =
            new ButtonType("Inativar", ButtonBar.ButtonData.OK_DONE);
        ButtonType cancelar =
            new ButtonType("Cancelar", ButtonBar.ButtonData.CANCEL_CLOSE);
        dialogo.getDialogPane().getButtonTypes()
            .setAll(inativar, cancelar);
        dialogo.getDialogPane().setContent(mensagem);
        configurar(dialogo, owner, inativar, true);
        ((Button) dialogo.getDialogPane().lookupButton(inativar))
            .setDefaultButton(false);
        ((Button) dialogo.getDialogPane().lookupButton(cancelar))
            .setDefaultButton(true);
        // Every way of closing other than the Inativar button gives false.
        dialogo.setResultConverter(tipo -> tipo == inativar);
        return dialogo;
    }

    private static void configurar(
        Dialog<?> dialogo, Window owner, ButtonType principal,
        boolean destrutivo) {
        if (owner != null) {
            dialogo.initOwner(owner);
        }

        DialogPane painel = dialogo.getDialogPane();
        painel.getStyleClass().add("backdown-secundaria");
        painel.setHeaderText(null);
        painel.setGraphic(null);
        painel.setPadding(new Insets(20));

        // The main button gets "botao-vermelho" only when destrutivo is true, and other buttons
        // also get "botao-invertido". In the name dialog Salvar is "botao" and Cancelar is "botao
        // botao-invertido"; in inativacao Inativar is "botao-vermelho".
        for (ButtonType tipo : painel.getButtonTypes()) {
            Button botao = (Button) painel.lookupButton(tipo);
            botao.getStyleClass().add(
                tipo == principal && destrutivo
                    ? "botao-vermelho" : "botao");
            if (tipo != principal) {
                botao.getStyleClass().add("botao-invertido");
            }
            // Min and max are both set to the preferred size, and uniform sizing is turned off, so
            // the ButtonBar cannot widen a button to match the others.
            botao.setMinSize(Region.USE_PREF_SIZE,
                Region.USE_PREF_SIZE);
            botao.setMaxSize(Region.USE_PREF_SIZE,
                Region.USE_PREF_SIZE);
            ButtonBar.setButtonUniformSize(botao, false);
        }

        Tema.aplicar(painel);
        BotoesTemaInvertido.instalar(painel);
        dialogo.setOnShown(e -> ajustarAbertura(dialogo));
        EscalaJanelaOrigem.instalar(dialogo);
    }

    private static void ajustarAbertura(Dialog<?> dialogo) {
        DialogPane painel = dialogo.getDialogPane();
        Tema.aplicar(painel.getScene());
        // The button bar only exists once the pane is skinned, which is why this runs after
        // showing. The order string joins the OK_DONE and CANCEL_CLOSE codes, so the main button
        // sits before Cancelar on every platform.
        if (painel.lookup(".button-bar") instanceof ButtonBar barra) {
            barra.setButtonOrder(ButtonBar.ButtonData.OK_DONE.getTypeCode()
                + ButtonBar.ButtonData.CANCEL_CLOSE.getTypeCode());
        }
        painel.applyCss();
        painel.layout();
        // sizeToScene runs after the forced layout, so the window fits the wrapped label and the
        // themed buttons.
        if (painel.getScene().getWindow() instanceof Stage janela) {
            janela.sizeToScene();
        }
    }
}
