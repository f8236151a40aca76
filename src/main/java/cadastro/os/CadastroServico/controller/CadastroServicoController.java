/*
 * Runs a JavaFX screen for registering services (id, name, suggested price) over a TableView
 * backed by CadastroServicoService. initialize wires the table, events, context menu, fields and
 * keyboard, then loads the list. Form fields feed cadastrar, which passes them to service.salvar
 * and reloads the table on success. The table feeds the form through double-click, Enter or the
 * "Alterar" menu. The hosting Stage, found either through setStage or by watching the table's
 * scene and window, gets an on-hidden handler that runs the aoFechar callback.
 */
package cadastro.os.CadastroServico.controller;

import norvotor.ui.util.Alerta;
import norvotor.ui.util.Valor;

import cadastro.os.CadastroServico.model.ServicoCAD;
import cadastro.os.CadastroServico.service.CadastroServicoService;

import java.math.BigDecimal;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.input.KeyCode;
import javafx.stage.Stage;
import javafx.stage.Window;

public class CadastroServicoController {

    @FXML
    private TableView<ServicoCAD> jTabela;

    @FXML
    private TextField txIdServico;

    @FXML
    private TextField txServico;

    @FXML
    private TextField txPreco;

    @FXML
    private Button jButton1;

    /**
     * One service instance serves every listar, salvar and excluir call made by this controller.
     */
    private final CadastroServicoService service = new CadastroServicoService();

    /**
     * The same list stays bound to the table for the controller's lifetime; reloads replace its
     * contents rather than the list itself.
     */
    private final ObservableList<ServicoCAD> listaBase = FXCollections.observableArrayList();

    private Runnable aoFechar;
    private Stage stage;

    /* ====================================================== */
    /* INICIALIZAÇÃO */
    /* ====================================================== */

    @FXML
    public void initialize() {
        // Watching the window comes first so the Stage is picked up even though the table usually
        // has no scene yet during FXML loading.
        observarJanela();
        inicializarTabela();
        iniciarEventos();
        criarMenuContexto();
        iniciarCampos();
        configurarTeclado();

        // Loading runs last, after the table has been bound to listaBase, so the rows appear as
        // soon as they are fetched.
        carregar();
    }

    /**
     * Both setters call registrarFechamento, so the callback and the stage can arrive in either
     * order. setOnHidden replaces any earlier handler, so repeated calls leave a single handler.
     */
    public void setStage(Stage stage) {
        this.stage = stage;
        registrarFechamento();
    }

    public void setAoFechar(Runnable aoFechar) {
        this.aoFechar = aoFechar;
        registrarFechamento();
    }

    private void observarJanela() {
        if (jTabela.getScene() != null) {
            registrarCena(jTabela.getScene());
        }

        // A later scene change is caught here; registrarCena ignores a null scene, such as when
        // the table is removed.
        jTabela.sceneProperty().addListener((obs, oldScene, newScene) -> registrarCena(newScene));
    }

    private void registrarCena(Scene scene) {
        if (scene == null) {
            return;
        }

        atualizarStage(scene.getWindow());
        scene.windowProperty().addListener((obs, oldWindow, newWindow) -> atualizarStage(newWindow));
    }

    private void atualizarStage(Window window) {
        // Only a Stage is kept; other Window types and a null window leave the stored stage
        // unchanged.
        if (window instanceof Stage stageAtual) {
            stage = stageAtual;
            registrarFechamento();
        }
    }

    private void registrarFechamento() {
        if (stage == null) {
            return;
        }

        stage.setOnHidden(e -> {
            if (aoFechar != null) {
                aoFechar.run();
            }
        });
    }

    private void iniciarCampos() {
        Valor.campoValor(txPreco);

        // The id field is filled only by preencherCampos and emptied by limparCampos, so its
        // content tells cadastrar whether a listed record was picked.
        txIdServico.setEditable(false);
        txIdServico.setFocusTraversable(false);
        txIdServico.setDisable(true);
    }

    private void inicializarTabela() {
        // Any columns declared in the FXML are removed, so only the three built here are shown.
        jTabela.getColumns().clear();
        jTabela.setColumnResizePolicy(TableView.UNCONSTRAINED_RESIZE_POLICY);

        TableColumn<ServicoCAD, Integer> colId = new TableColumn<>("ID do serviço");
        TableColumn<ServicoCAD, String> colServico = new TableColumn<>("Serviço");
        TableColumn<ServicoCAD, BigDecimal> colPreco = new TableColumn<>("Preço sugerido");

        // PropertyValueFactory reads each value through the matching getter or property of
        // ServicoCAD by name.
        colId.setCellValueFactory(new PropertyValueFactory<>("idServico"));
        colServico.setCellValueFactory(new PropertyValueFactory<>("servico"));
        colPreco.setCellValueFactory(new PropertyValueFactory<>("preco"));

        colPreco.setCellFactory(col -> new TableCell<>() {
            @Override
            protected void updateItem(BigDecimal item, boolean empty) {
                super.updateItem(item, empty);
                // Empty rows show no text; filled rows show the price through Valor.formataValor
                // instead of BigDecimal's toString.
                setText(empty ? null : Valor.formataValor(item));
            }
        });

        colId.setPrefWidth(150);
        colServico.setPrefWidth(650);
        colPreco.setPrefWidth(200);

        jTabela.getColumns().addAll(colId, colServico, colPreco);

        jTabela.setItems(listaBase);
    }

    /* ====================================================== */
    /* CARREGAR */
    /* ====================================================== */

    private void carregar() {
        listaBase.setAll(service.listar());

        // Deferred with runLater so focus is requested after the current event and layout work has
        // finished.
        Platform.runLater(txServico::requestFocus);
    }

    /* ====================================================== */
    /* EVENTOS */
    /* ====================================================== */

    private void iniciarEventos() {
        jButton1.setOnAction(e -> cadastrar());
        jTabela.setOnMouseClicked(e -> {
            if (e.getClickCount() == 2) {
                // A double-click on an area with nothing selected passes null, and preencherCampos
                // ignores it.
                preencherCampos(jTabela.getSelectionModel().getSelectedItem());
            }
        });
    }

    /* ====================================================== */
    /* CADASTRAR */
    /* ====================================================== */

    private void cadastrar() {
        try {
            service.salvar(
                    idServicoSelecionado(),
                    txServico.getText(),
                    txPreco.getText()
            );

            // Clearing and reloading happen only when salvar returns without throwing, so a failed
            // save keeps the user's input on screen.
            limparCampos();
            carregar();

        } catch (IllegalArgumentException e) {
            Alerta.mostrarAlerta(stage, "Aviso", e.getMessage());

        } catch (Exception e) {
            e.printStackTrace();
            Alerta.mostrarAlerta(stage, "Erro ao salvar serviço", e.getMessage());
        }
    }

    private Integer idServicoSelecionado() {
        String id = txIdServico.getText();

        if (id == null || id.isBlank()) {
            return null;
        }

        // The text is trimmed before parsing; for example, " 12 " gives 12, and a blank field
        // gives null.
        return Integer.parseInt(id.trim());
    }

    /* ====================================================== */
    /* AUXILIARES */
    /* ====================================================== */

    private void limparCampos() {
        txIdServico.clear();
        txServico.clear();
        // The price is reset to "0,00" rather than emptied, matching the comma-decimal text that
        // Valor.formataValor puts in the field.
        txPreco.setText("0,00");
    }

    private void preencherCampos(ServicoCAD servico) {
        if (servico == null) {
            return;
        }

        txIdServico.setText(String.valueOf(servico.getIdServico()));
        txServico.setText(servico.getServico());
        txPreco.setText(Valor.formataValor(servico.getPreco()));
    }

    private void criarMenuContexto() {
        MenuItem menuNovo = new MenuItem("Novo");
        MenuItem menuAlterar = new MenuItem("Alterar");
        MenuItem menuExcluir = new MenuItem("Excluir");

        // A single menu instance is shared by every row.
        ContextMenu menu = new ContextMenu(menuNovo, menuAlterar, menuExcluir);

        menuNovo.setOnAction(e -> limparCampos());
        menuAlterar.setOnAction(e -> preencherCampos(jTabela.getSelectionModel().getSelectedItem()));
        menuExcluir.setOnAction(e -> excluirServico());

        // The Alterar and Excluir items stay disabled while nothing is selected.
        menuAlterar.disableProperty().bind(jTabela.getSelectionModel().selectedItemProperty().isNull());
        menuExcluir.disableProperty().bind(jTabela.getSelectionModel().selectedItemProperty().isNull());

        jTabela.setRowFactory(tv -> {
            TableRow<ServicoCAD> row = new TableRow<>();

            row.emptyProperty().addListener((obs, wasEmpty, isEmpty) ->
                    row.setContextMenu(isEmpty ? null : menu)
            );

            row.setOnContextMenuRequested(event -> {
                if (!row.isEmpty()) {
                    // The clicked row is selected before the menu opens, so Alterar and Excluir
                    // act on that row, not on the earlier selection.
                    jTabela.getSelectionModel().select(row.getIndex());
                }
            });

            return row;
        });
    }

    private void excluirServico() {
        ServicoCAD servico = jTabela.getSelectionModel().getSelectedItem();

        if (servico == null) {
            return;
        }

        try {
            service.excluir(servico.getIdServico());

            // The table reloads only after a successful delete; on failure the list is left as it
            // was and an alert is shown.
            carregar();

        } catch (Exception e) {
            e.printStackTrace();
            Alerta.mostrarAlerta(stage, "Erro ao excluir serviço", e.getMessage());
        }
    }

    private void configurarTeclado() {

        /* ================= SERVIÇO ================= */

        txServico.setOnKeyPressed(e -> {
            switch (e.getCode()) {

                // Enter moves from service to price to button, and Enter on the button saves, so a
                // record can be entered without the mouse.
                case ENTER -> txPreco.requestFocus();

                case DOWN -> {
                    jTabela.requestFocus();
                    // Down jumps into the table and selects the first row; on an empty list
                    // nothing is selected.
                    jTabela.getSelectionModel().selectFirst();
                }

            }
        });

        txServico.focusedProperty().addListener((obs, wasFocused, isFocused) -> {
            if (isFocused) {
                // Deferred so the select-all runs after the focus change has been processed and is
                // not undone by it.
                Platform.runLater(txServico::selectAll);
            }
        });

        /* ================= PREÇO ================= */

        txPreco.setOnKeyPressed(e -> {
            if (e.getCode() == KeyCode.ENTER) {
                jButton1.requestFocus();
            }
        });

        /* ================= BOTÃO ================= */

        jButton1.setOnKeyPressed(e -> {
            if (e.getCode() == KeyCode.ENTER) {
                cadastrar();
            }
        });

        /* ================= TABELA ================= */

        jTabela.setOnKeyPressed(e -> {
            if (e.getCode() == KeyCode.ENTER) {
                preencherCampos(jTabela.getSelectionModel().getSelectedItem());
                // Enter on a row loads it into the form and puts focus on the price field.
                txPreco.requestFocus();
            }
        });
    }

}
