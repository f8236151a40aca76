/*
 * Builds a resizable dialog for putting existing products into a grade. It has a search row, two
 * read-only fields for the selected product and characteristic, an add button, and a table with a
 * live item count below it. The class only lays out controls and exposes them as package-visible
 * fields: configurarPesquisa attaches the searches, and no action is attached to adicionar here.
 * The table and the count both watch the caller's list, so any change the caller makes to that
 * list shows up in the rows and in the label.
 */
package cadastro.cadastroProduto.controller;

import ajuste.layout.service.BotoesTemaInvertido;

import norvotor.ui.responsivo.EscalaJanelaOrigem;
import norvotor.ui.util.Tema;

import cadastro.cadastroProduto.model.grade.GradeProdutoItem;

import java.util.function.Consumer;

import javafx.beans.binding.Bindings;
import javafx.collections.ObservableList;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.stage.Window;

final class CadastroExistenteGradeDialogo {

    final Dialog<Void> dialogo = new Dialog<>();
    final TextField pesquisa = campo("pesquisaGrade", true);
    final TextField produto = campo("produtoSelecionadoGrade", false);
    final TextField caracteristica = campo("caracteristicaSelecionadaGrade", false);
    final Button pesquisar = botao("Pesquisar", true);
    final Button adicionar = botao("Adicionar item à grade", false);
    final TableView<GradeProdutoItem> tabela;

    /**
     * The direct search runs from Enter in the field and from the button. Each call replaces those
     * two action handlers but adds one more F3 filter, so calling it more than once makes F3 run
     * every advanced search registered so far.
     */
    void configurarPesquisa(Runnable pesquisaDireta, Consumer<String> pesquisaAvancada) {
        pesquisa.setOnAction(e -> pesquisaDireta.run());
        pesquisar.setOnAction(e -> pesquisaDireta.run());
        // A filter on the pane sees F3 before the focused control does, wherever focus is.
        // Consuming the event stops it there, and the field text is passed on even when it is
        // empty.
        dialogo.getDialogPane().addEventFilter(KeyEvent.KEY_PRESSED, e -> {
            if (e.getCode() == KeyCode.F3) {
                e.consume();
                pesquisaAvancada.accept(pesquisa.getText());
            }
        });
        pesquisar.setTooltip(new Tooltip("F3: abrir pesquisa de produtos, mesmo com o campo vazio."));
    }

    CadastroExistenteGradeDialogo(Window owner, ObservableList<GradeProdutoItem> itens) {
        // A null owner leaves the dialog unowned. initOwner has to run here, before the dialog is
        // shown.
        if (owner != null) {
            dialogo.initOwner(owner);
        }
        dialogo.setTitle("Cadastro existente na grade");
        dialogo.setResizable(true);

        DialogPane painel = dialogo.getDialogPane();
        painel.getStyleClass().add("backdown-secundaria");
        painel.setHeaderText(null);
        painel.setGraphic(null);
        painel.setPadding(new Insets(30, 20, 20, 20));
        painel.setPrefSize(1000, 580);

        pesquisa.setPromptText("Digite o código ou nome do produto");
        VBox campoPesquisa = rotulo("Pesquisa / código", pesquisa);
        HBox busca = new HBox(12, campoPesquisa, pesquisar);
        busca.setAlignment(Pos.BOTTOM_LEFT);
        // Only the search column grows with the row, so the button keeps its preferred width at
        // the right.
        HBox.setHgrow(campoPesquisa, Priority.ALWAYS);

        GridPane selecionado = new GridPane();
        selecionado.setHgap(12);
        ColumnConstraints colunaProduto = new ColumnConstraints();
        // The two percentages add to 100, so the product field takes about two thirds of the row
        // whatever the dialog width.
        colunaProduto.setPercentWidth(65);
        ColumnConstraints colunaCaracteristica = new ColumnConstraints();
        colunaCaracteristica.setPercentWidth(35);
        selecionado.getColumnConstraints().addAll(colunaProduto, colunaCaracteristica);
        selecionado.add(rotulo("Produto selecionado", produto), 0, 0);
        selecionado.add(rotulo("Característica", caracteristica), 1, 0);

        FlowPane acoes = new FlowPane(12, 12, adicionar);
        acoes.setAlignment(Pos.CENTER_RIGHT);

        VBox filtros = new VBox(12, busca, selecionado, acoes);
        filtros.getStyleClass().add("painel");
        filtros.setPadding(new Insets(16));

        // The table displays the caller's list itself, not a copy. Adding to or clearing itens
        // outside this class changes the rows directly.
        tabela = new TableView<>(itens);
        tabela.setId("itensGrade");
        tabela.getStyleClass().add("tabela");
        tabela.setMinHeight(100);
        // With the constrained policy the columns always fill the table width. The preferred
        // widths 180/340/250/120 below only set their starting proportions.
        tabela.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
        tabela.getColumns().addAll(
                coluna("Código de barras", "codigoBarra", 180),
                coluna("Produto", "produto", 340),
                coluna("Característica", "caracteristica", 250),
                coluna("Quantidade", "quantidade", 120));
        Label vazio = new Label("Nenhum item adicionado à grade.");
        vazio.getStyleClass().add("letra-secundaria-h2");
        tabela.setPlaceholder(vazio);

        Label quantidade = new Label();
        quantidade.getStyleClass().add("letra-secundaria-h2");
        // The binding depends on itens, so it is recomputed on every list change. For example, 0
        // gives "0 itens na grade", 1 gives "1 item na grade" and 3 gives "3 itens na grade".
        quantidade.textProperty().bind(Bindings.createStringBinding(
                () -> itens.size() + (itens.size() == 1 ? " item na grade" : " itens na grade"),
                itens));

        VBox conteudo = new VBox(12, filtros, tabela, quantidade);
        // A zero minimum lets the content shrink when the user resizes the dialog small. The table
        // still keeps its 100-pixel minimum height and takes all the spare height.
        conteudo.setMinSize(0, 0);
        VBox.setVgrow(tabela, Priority.ALWAYS);
        painel.setContent(conteudo);

        ButtonType fechar = new ButtonType("Fechar", ButtonBar.ButtonData.CANCEL_CLOSE);
        painel.getButtonTypes().add(fechar);
        // lookupButton only finds the button after its type has been added to the pane, which is
        // why this follows the add.
        Button botaoFechar = (Button) painel.lookupButton(fechar);
        configurarBotao(botaoFechar, true);
        // Fechar is kept from being the default button, so Enter is left to the search field's
        // action instead of closing the dialog.
        botaoFechar.setDefaultButton(false);
        ButtonBar.setButtonUniformSize(botaoFechar, false);

        Tema.aplicar(painel);
        BotoesTemaInvertido.instalar(painel);
        // When the dialog is shown, its scene and window exist. The theme is applied to the scene,
        // then CSS and layout are forced so sizes match the styles, and finally focus goes to the
        // search field.
        dialogo.setOnShown(e -> {
            Tema.aplicar(painel.getScene());
            painel.applyCss();
            painel.layout();
            pesquisa.requestFocus();
        });
        EscalaJanelaOrigem.instalar(dialogo);
    }

    /**
     * A zero minimum width and an unbounded maximum let the field shrink and stretch with its grid
     * column or row. editavel is false for the two display-only fields.
     */
    private static TextField campo(String id, boolean editavel) {
        TextField campo = new TextField();
        campo.setId(id);
        campo.setEditable(editavel);
        campo.setMinWidth(0);
        campo.setMaxWidth(Double.MAX_VALUE);
        campo.getStyleClass().add("letra-campo");
        return campo;
    }

    private static VBox rotulo(String texto, TextField campo) {
        Label label = new Label(texto);
        label.getStyleClass().add("letra-painel-h2");
        label.setWrapText(true);
        VBox box = new VBox(6, label, campo);
        box.setMinWidth(0);
        return box;
    }

    private static Button botao(String texto, boolean invertido) {
        Button botao = new Button(texto);
        configurarBotao(botao, invertido);
        return botao;
    }

    /**
     * Used both for the buttons built here and for the dialog's Fechar button. Setting min and max
     * width to the preferred size pins each button to the width of its text.
     */
    private static void configurarBotao(Button botao, boolean invertido) {
        botao.setMnemonicParsing(false);
        botao.getStyleClass().add("botao");
        if (invertido) {
            botao.getStyleClass().add("botao-invertido");
        }
        botao.setMinWidth(Region.USE_PREF_SIZE);
        botao.setMinHeight(Region.USE_PREF_SIZE);
        botao.setMaxWidth(Region.USE_PREF_SIZE);
    }

    /**
     * PropertyValueFactory reads the named property from GradeProdutoItem by reflection. A name
     * that matches no property or getter gives empty cells rather than an error.
     */
    private static TableColumn<GradeProdutoItem, String> coluna(
            String titulo, String propriedade, double largura) {
        TableColumn<GradeProdutoItem, String> coluna = new TableColumn<>(titulo);
        coluna.setCellValueFactory(new PropertyValueFactory<>(propriedade));
        coluna.setPrefWidth(largura);
        return coluna;
    }
}
