/*
 * FXML controller for a screen that lists active product categories and lets the user create,
 * rename and inactivate them through CategoriaProdutoService. initialize binds the table to the
 * categorias list, ties button and menu enablement to the selected row, and then loads the rows.
 * After each successful create, rename or inactivation the whole list is reloaded from
 * listarAtivas. Names and confirmations come from DialogosCategoriaProduto, owned by the window
 * held in stage, and every service failure is shown through Alerta instead of being thrown.
 */
package cadastro.cadastroProduto.controller;

import ajuste.layout.service.BotoesTemaInvertido;

import norvotor.ui.util.Alerta;

import cadastro.cadastroProduto.model.Categoria;
import cadastro.cadastroProduto.service.CategoriaProdutoService;

import java.util.List;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.stage.Window;

public class CategoriaProdutoController {

    @FXML
    private Parent raizCategoria;

    @FXML
    private Button btNova;

    @FXML
    private Button btAlterar;

    @FXML
    private Button btInativar;

    @FXML
    private TableView<Categoria> jTable1;

    @FXML
    private TableColumn<Categoria, String> c1;

    @FXML
    private Label jLabel2;

    private final ObservableList<Categoria> categorias =
        FXCollections.observableArrayList();

    /**
     * Replaceable through setService. The reference is only read when an action runs, so swapping
     * it before the screen is used changes where every call goes.
     */
    private CategoriaProdutoService service = new CategoriaProdutoService();

    /**
     * The owner window for dialogs and alerts. It is filled by the scene and window listeners, or
     * by setStage.
     */
    private Window stage;

    @FXML
    private void initialize() {
        // The window tracking starts before carregarTabela, so a load error can already find an
        // owner window if one is attached.
        observarJanela();
        inicializarTabela();
        configurarAcoes();
        configurarMenuContexto();
        carregarTabela();
    }

    private void inicializarTabela() {
        // If the FXML injected no column, the table's columns are replaced by a single column
        // built here. Either way, exactly one "Categoria" column is configured below.
        if (c1 == null) {
            jTable1.getColumns().clear();
            c1 = new TableColumn<>("Categoria");
            jTable1.getColumns().add(c1);
        }

        c1.setText("Categoria");
        c1.setCellValueFactory(new PropertyValueFactory<>("categoria"));
        jTable1.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
        jTable1.setPlaceholder(new Label("Nenhuma categoria cadastrada."));
        jTable1.setItems(categorias);
    }

    private void configurarAcoes() {
        BotoesTemaInvertido.instalar(raizCategoria);

        btNova.setOnAction(e -> novaCategoria());
        btAlterar.setOnAction(e -> alterarCategoria());
        btInativar.setOnAction(e -> deletarCategoria());

        ReadOnlyObjectProperty<Categoria> selecao =
            jTable1.getSelectionModel().selectedItemProperty();

        btAlterar.disableProperty().bind(selecao.isNull());
        // Inactivation is disabled when nothing is selected and also when the selected category
        // has id 1, so that category can never be inactivated from this screen.
        btInativar.disableProperty().bind(Bindings.createBooleanBinding(
            () -> selecao.get() == null || selecao.get().getIdCategoria() == 1,
            selecao));

        // The count is formatted with the same plural in every case. Three rows show "3
        // categorias", and one row shows "1 categorias".
        jLabel2.textProperty().bind(
            Bindings.size(categorias).asString("%d categorias"));
    }

    private void configurarMenuContexto() {
        jTable1.setContextMenu(criarMenuContexto());
        // Each row gets its own menu. A mouse press selects the row first, so the menu actions
        // work on the row that was clicked.
        jTable1.setRowFactory(tv -> {
            TableRow<Categoria> row = new TableRow<>();
            ContextMenu menuLinha = criarMenuContexto();
            row.setOnMousePressed(e -> {
                if (!row.isEmpty()) {
                    jTable1.getSelectionModel().select(row.getIndex());
                }
            });
            // Rows are reused as the table scrolls, so the menu follows the empty flag. Empty rows
            // get none and leave the table's own menu from the line above.
            row.emptyProperty().addListener((obs, oldValue, empty) ->
                row.setContextMenu(empty ? null : menuLinha));
            return row;
        });
    }

    /**
     * A new menu is built on every call because a MenuItem belongs to only one menu. Binding to
     * the buttons keeps each item's enablement the same as its button's.
     */
    private ContextMenu criarMenuContexto() {
        MenuItem novo = new MenuItem("Nova categoria");
        MenuItem alterar = new MenuItem("Alterar");
        MenuItem deletar = new MenuItem("Inativar");
        alterar.disableProperty().bind(btAlterar.disableProperty());
        deletar.disableProperty().bind(btInativar.disableProperty());

        novo.setOnAction(e -> novaCategoria());
        alterar.setOnAction(e -> alterarCategoria());
        deletar.setOnAction(e -> deletarCategoria());
        return new ContextMenu(novo, alterar, deletar);
    }

    /**
     * setAll replaces all rows in one change. On failure the list keeps its previous contents and
     * the error is shown.
     */
    private void carregarTabela() {
        try {
            List<Categoria> lista = service.listarAtivas();
            categorias.setAll(lista);
        } catch (Exception e) {
            Alerta.mostrarAlerta(janelaAtual(),
                "Erro ao carregar categorias: " + e.getMessage());
        }
    }

    private void novaCategoria() {
        String texto = solicitarNome("Nova categoria", "");
        // A cancelled dialog yields null, which is passed to categoriaValida like any other text.
        // Nothing is saved unless that check accepts the text.
        if (!CategoriaProdutoService.categoriaValida(texto)) {
            return;
        }
        try {
            service.criar(texto);
            carregarTabela();
        } catch (Exception e) {
            Alerta.mostrarAlerta(janelaAtual(),
                "Erro ao cadastrar categoria: " + e.getMessage());
        }
    }

    private void alterarCategoria() {
        Categoria selecionada = categoriaSelecionada();
        if (selecionada == null) {
            return;
        }
        String texto = solicitarNome(
            "Alterar categoria", selecionada.getCategoria());
        if (!CategoriaProdutoService.categoriaValida(texto)) {
            return;
        }
        try {
            // The id is read from the row selected before the dialog opened, not from whatever is
            // selected afterwards.
            service.alterar(selecionada.getIdCategoria(), texto);
            carregarTabela();
        } catch (Exception e) {
            Alerta.mostrarAlerta(janelaAtual(),
                "Erro ao alterar categoria: " + e.getMessage());
        }
    }

    private void deletarCategoria() {
        Categoria selecionada = categoriaSelecionada();
        if (selecionada == null) {
            return;
        }
        boolean confirmar = confirmarInativacao(selecionada);
        if (!confirmar) {
            return;
        }
        try {
            service.deletar(selecionada);
            carregarTabela();
        } catch (Exception e) {
            // Unlike create and rename, the alert here shows the exception message alone, with no
            // prefix.
            Alerta.mostrarAlerta(janelaAtual(), e.getMessage());
        }
    }

    /**
     * Shows an alert when nothing is selected and returns null. Every caller stops on null.
     */
    private Categoria categoriaSelecionada() {
        Categoria selecionada =
            jTable1.getSelectionModel().getSelectedItem();
        if (selecionada == null) {
            Alerta.mostrarAlerta(janelaAtual(), "Selecione uma categoria.");
        }
        return selecionada;
    }

    /**
     * Package-private so it can be overridden. A dialog closed with no result gives null.
     */
    String solicitarNome(String titulo, String valorInicial) {
        return DialogosCategoriaProduto.nome(
            janelaAtual(), titulo, valorInicial).showAndWait().orElse(null);
    }

    /**
     * Closing the dialog without choosing counts as a refusal, through orElse(false).
     */
    boolean confirmarInativacao(Categoria categoria) {
        return DialogosCategoriaProduto.inativacao(
            janelaAtual(), categoria.getCategoria()).showAndWait()
            .orElse(false);
    }

    /**
     * The scene and window may not exist yet while initialize runs, so listeners follow them. The
     * runLater tries once more after the current pulse, and it only fills stage if stage is still
     * null, because janelaAtual returns a stage that is already set.
     */
    private void observarJanela() {
        if (jTable1 == null) {
            return;
        }
        observarCena(jTable1.getScene());
        jTable1.sceneProperty().addListener((obs, oldScene, newScene) -> observarCena(newScene));
        Platform.runLater(() -> stage = janelaAtual());
    }

    /**
     * Windows attached later update stage through the listener. A null window is ignored, so stage
     * keeps the last non-null window.
     */
    private void observarCena(Scene cena) {
        if (cena == null) {
            return;
        }

        if (cena.getWindow() != null) {
            stage = cena.getWindow();
        }

        cena.windowProperty().addListener((obs, oldWindow, newWindow) -> {
            if (newWindow != null) {
                stage = newWindow;
            }
        });
    }

    /**
     * Order of fallback: the stored stage, then the table's current window, otherwise null, which
     * Alerta and the dialogs receive as the owner.
     */
    Window janelaAtual() {
        if (stage != null) {
            return stage;
        }

        if (jTable1 != null && jTable1.getScene() != null) {
            return jTable1.getScene().getWindow();
        }

        return null;
    }

    void setService(CategoriaProdutoService service) {
        this.service = service;
    }

    void setStage(Window stage) {
        this.stage = stage;
    }
}
