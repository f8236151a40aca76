/*
 * Lists stored SPED records in a table and offers a context menu to export, validate or delete the
 * selected one. Opening the screen builds the columns in code, wires selection tracking and loads
 * the records. Each menu action first requires a selected row, then calls the service. Validate
 * and delete also ask for confirmation and reload the list afterwards. Menu items are enabled from
 * the current selection and its validated flag, recomputed on selection changes, mouse presses and
 * reloads.
 */
package financeiro.sped.controller;

import norvotor.ui.util.Alerta;
import norvotor.ui.util.FormatGeral;

import financeiro.sped.model.SpedGeradoModel;
import financeiro.sped.service.SpedGeradosService;

import java.io.IOException;
import java.sql.SQLException;

import javafx.beans.property.ReadOnlyBooleanWrapper;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.CheckBoxTableCell;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.stage.Window;

public class SpedGeradosController {

    @FXML
    private ContextMenu jPopupMenu1;
    @FXML
    private MenuItem jMenuItemExportar;
    @FXML
    private MenuItem jMenuItemValidar;
    @FXML
    private MenuItem jMenuItemExcluir;
    @FXML
    private AnchorPane jPanel1;
    @FXML
    private ScrollPane jScrollPane1;
    @FXML
    private TableView<SpedGeradoModel> tabela;
    @FXML
    private Label jLabel1;

    private final SpedGeradosService service = new SpedGeradosService();
    /**
     * Backing list bound to the table; carregar clears and refills it, so the table always shows
     * the last load.
     */
    private final ObservableList<SpedGeradoModel> dados = FXCollections.observableArrayList();

    @FXML
    private void initialize() {
        inicializarTabela();
        iniciarEventos();
        carregar();
    }

    private void inicializarTabela() {
        // Removes any columns declared in FXML so the five built below are the only ones.
        tabela.getColumns().clear();
        tabela.setItems(dados);
        tabela.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);

        TableColumn<SpedGeradoModel, Integer> colId = new TableColumn<>("ID");
        TableColumn<SpedGeradoModel, java.time.LocalDateTime> colDataInicial = new TableColumn<>("Data Inicial");
        TableColumn<SpedGeradoModel, java.time.LocalDateTime> colDataFinal = new TableColumn<>("Data Final");
        TableColumn<SpedGeradoModel, Boolean> colValidado = new TableColumn<>("Validado");
        TableColumn<SpedGeradoModel, String> colTexto = new TableColumn<>("Texto");

        colId.setCellValueFactory(new PropertyValueFactory<>("id"));
        colDataInicial.setCellValueFactory(new PropertyValueFactory<>("dataInicial"));
        colDataFinal.setCellValueFactory(new PropertyValueFactory<>("dataFinal"));
        // Wraps the model's current flag in a fresh property per cell, so the checkbox column only
        // displays the stored value.
        colValidado.setCellValueFactory(cell -> new ReadOnlyBooleanWrapper(cell.getValue().isValidado()));
        colTexto.setCellValueFactory(new PropertyValueFactory<>("arquivoTxt"));

        FormatGeral.formatoColLocalDateTime(colDataInicial);
        FormatGeral.formatoColLocalDateTime(colDataFinal);
        colValidado.setCellFactory(CheckBoxTableCell.forTableColumn(colValidado));

        // Fixed min, pref and max widths stop these columns from resizing, so under the
        // constrained policy the text column takes up any remaining width.
        fixarLargura(colId, 100);
        fixarLargura(colDataInicial, 150);
        fixarLargura(colDataFinal, 150);
        fixarLargura(colValidado, 100);
        colTexto.setPrefWidth(180);

        tabela.getColumns().addAll(colId, colDataInicial, colDataFinal, colValidado, colTexto);
        // Starts with every menu item disabled, since nothing is selected yet.
        atualizarMenuContexto(null);
    }

    private void iniciarEventos() {
        // Keeps the menu state in step with any selection change, including changes made from the
        // keyboard.
        tabela.getSelectionModel().selectedItemProperty().addListener((obs, antigo, selecionado) -> atualizarMenuContexto(selecionado));
        tabela.setRowFactory(table -> {
            TableRow<SpedGeradoModel> row = new TableRow<>();
            // Selects on mouse press so a right-click context menu acts on the row under the
            // pointer; pressing an empty row leaves the selection unchanged.
            row.setOnMousePressed(event -> {
                if (!row.isEmpty()) {
                    tabela.getSelectionModel().select(row.getIndex());
                }
            });
            return row;
        });
    }

    private void fixarLargura(TableColumn<?, ?> coluna, double largura) {
        coluna.setMinWidth(largura);
        coluna.setPrefWidth(largura);
        coluna.setMaxWidth(largura);
    }

    private void carregar() {
        limparTabela();
        try {
            // If loading throws, the table stays empty after the clear above and only the error is
            // shown.
            dados.addAll(service.carregar());
        } catch (SQLException e) {
            System.err.println("Erro ao carregar speds " + e.getMessage());
            Alerta.mostrarAlerta(owner(), "Erro ao carregar speds " + e.getMessage());
        }
        // Recomputes the menu state from whatever is selected after the refill.
        atualizarMenuContexto(tabela.getSelectionModel().getSelectedItem());
    }

    @FXML
    private void jMenuItemExportarActionPerformed() {
        SpedGeradoModel linha = exigirSelecionada();
        if (linha == null) {
            return;
        }
        try {
            // A false result shows no message; only an IOException produces the error alert.
            if (service.exportarArquivo(owner(), linha.getArquivoTxt())) {
                Alerta.mostrarInfo(owner(), "Arquivo exportado com sucesso!");
            }
        } catch (IOException e) {
            System.err.println("Erro ao gerar o arquivo " + e.getMessage());
            Alerta.mostrarAlerta(owner(), "Erro ao gerar o arquivo");
        }
    }

    @FXML
    private void jMenuItemValidarActionPerformed() {
        SpedGeradoModel linha = exigirSelecionada();
        if (linha == null) {
            return;
        }
        boolean confirmar = Alerta.confirmar(owner(), "Deseja validar o arquivo referente ao ID " + linha.getId() + "?");
        if (!confirmar) {
            return;
        }
        try {
            // The reload afterwards refreshes the Validado column and, through the selection, the
            // menu state.
            service.validar(linha.getId());
            Alerta.mostrarInfo(owner(), "Validado com sucesso!");
            carregar();
        } catch (SQLException e) {
            System.err.println("Erro ao validar ao sped " + e.getMessage());
            Alerta.mostrarAlerta(owner(), "Erro ao validar ao sped " + e.getMessage());
        }
    }

    @FXML
    private void jMenuItemExcluirActionPerformed() {
        SpedGeradoModel linha = exigirSelecionada();
        if (linha == null) {
            return;
        }
        boolean confirmar = Alerta.confirmar(owner(), "Deseja excluir o arquivo referente ao ID " + linha.getId() + "?");
        if (!confirmar) {
            return;
        }
        try {
            // The reload removes the deleted record from the table and recomputes the menu state
            // from the new selection.
            service.excluir(linha.getId());
            Alerta.mostrarInfo(owner(), "Deletado com sucesso!");
            carregar();
        } catch (SQLException e) {
            System.err.println("Erro ao excluir o sped " + e.getMessage());
            Alerta.mostrarAlerta(owner(), "Erro ao excluir o sped " + e.getMessage());
        }
    }

    @FXML
    private void tabelaMousePressed(MouseEvent event) {
        // Also refreshes the menu when the FXML-bound mouse handler fires, not only on selection
        // changes.
        atualizarMenuContexto(tabela.getSelectionModel().getSelectedItem());
    }

    private SpedGeradoModel exigirSelecionada() {
        SpedGeradoModel linha = tabela.getSelectionModel().getSelectedItem();
        // A null result makes every caller return early, after this warning has been shown.
        if (linha == null) {
            Alerta.mostrarAlerta(owner(), "Selecione um registro.");
        }
        return linha;
    }

    private void atualizarMenuContexto(SpedGeradoModel linha) {
        boolean semSelecao = linha == null;
        // A validated row can still be exported, but validate and delete are disabled for it; an
        // unvalidated row enables all three items.
        boolean bloqueadoPorValidacao = !semSelecao && linha.isValidado();
        jMenuItemExportar.setDisable(semSelecao);
        jMenuItemValidar.setDisable(semSelecao || bloqueadoPorValidacao);
        jMenuItemExcluir.setDisable(semSelecao || bloqueadoPorValidacao);
    }

    private void limparTabela() {
        dados.clear();
    }

    private Window owner() {
        // Returns null while the table is not in a scene, for example during initialize, so alerts
        // raised then get no owner window.
        return tabela != null && tabela.getScene() != null ? tabela.getScene().getWindow() : null;
    }
}
