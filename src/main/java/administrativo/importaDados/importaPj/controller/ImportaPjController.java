/*
 * Drives a JavaFX screen that imports company (PJ) clients from an .xls sheet in three steps,
 * enforced by enabling and disabling buttons. The user first chooses columns in a
 * DefinirColunasController window, whose callback rebuilds the table and enables import; importing
 * reads the file through ImportaPjService into the table and enables saving; saving runs a backup,
 * converts the table rows into ClientePjObject records and stores them. Rows can be removed with a
 * context menu before saving, and the table's items are the data that gets saved.
 */
package administrativo.importaDados.importaPj.controller;

import administrativo.excel.objetos.ClientePjObject;
import administrativo.importaDados.DefinirColunasGlobal.controller.DefinirColunasController;
import administrativo.importaDados.importaPj.service.ImportaPjService;
import administrativo.importaDados.importaProduto.model.ColunaSelecionada;

import norvotor.ui.util.Alerta;
import norvotor.ui.util.JanelaAuxiliar;

import conexao.backUp;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.stage.FileChooser;
import javafx.stage.Stage;
import javafx.stage.Window;

public class ImportaPjController {

    @FXML
    private Button button_definir_campos;

    @FXML
    private Button button_importar_arquivo_excel;

    @FXML
    private Button button_atualizar_dados;

    @FXML
    private TableView<ObservableList<String>> table_pessoa_juridica;

    @FXML
    private Label label_numero_registros;

    /**
     * Set asynchronously from initialize and null until then; used as owner of alerts and dialogs.
     */
    private Stage stage;
    /**
     * Replaced by the column-selection callback; its size sets how many columns are read from the
     * sheet.
     */
    private List<ColunaSelecionada> colunaSelecionadas = new ArrayList<>();
    private final ArrayList<ClientePjObject> clientes = new ArrayList<>();
    private final ImportaPjService service = new ImportaPjService();

    @FXML
    private void initialize() {
        // During initialize the node is not yet attached to a scene, so the window is looked up
        // later on the FX thread.
        Platform.runLater(() -> {
            if (button_definir_campos.getScene() != null) {
                Window janelaAtual = button_definir_campos.getScene().getWindow();

                if (janelaAtual instanceof Stage janela) {
                    stage = janela;
                }
            }
        });

        iniciarEventos();
        configurarMenuTabela();
    }

    private void iniciarEventos() {
        button_definir_campos.setOnAction(e -> abrirDefinirColunas());
        button_importar_arquivo_excel.setOnAction(e -> importarExcel());
        // The backup runs before conversion and saving; an exception from either is shown as an
        // alert, and the save button stays enabled because it is disabled only after a successful
        // save.
        button_atualizar_dados.setOnAction(e -> {
            try {
                backUp back = new backUp();
                back.fazerBack(2);

                Alerta.mostrarAlerta(stage, selecaoColunasClientePj());
            } catch (Exception ex) {

                Alerta.mostrarAlerta(stage, ex.getMessage());
            }
        });

        // Initial state: only the column-definition button is usable.
        button_importar_arquivo_excel.setDisable(true);
        button_atualizar_dados.setDisable(true);
    }

    private void abrirDefinirColunas() {
        JanelaAuxiliar janelaAuxiliar = new JanelaAuxiliar(stage);

        try {
            janelaAuxiliar.showComEscalaDaOrigem(
                    "Defina as Colunas Excel",
                    "/fxml/administrativo/importaDados/definirColunaspf.fxml",
                    controller -> {

                        DefinirColunasController c = (DefinirColunasController) controller;

                        c.setColunasDisponiveis(List.of("RAZAO SOCIAL", "NOME FANTASIA", "CNPJ",
                                "INSCRIÇÃO ESTADUAL", "RUA",
                                "BAIRRO", "CIDADE", "UF", "CEP",
                                "TELEFONE 1", "TELEFONE 2", "E-MAIL",
                                "OBSERVAÇÃO", "NÚMERO", "COMPLEMENTO"));

                        // The dialog hands the chosen columns back through atualizarColunas.
                        c.setCallback(this::atualizarColunas);
                    }
            );
        } catch (Exception e) {

            Alerta.mostrarAlerta(stage, e.getMessage());
        }
    }

    private void atualizarColunas(List<ColunaSelecionada> colunas) {
        this.colunaSelecionadas = colunas;
        // Clearing columns and items discards any previously loaded sheet along with the old
        // layout.
        table_pessoa_juridica.getColumns().clear();
        table_pessoa_juridica.getItems().clear();
        atualizarQuantidadeRegistros();

        for (ColunaSelecionada c : colunas) {
            // The index is captured per column; rows shorter than it show "" instead of throwing.
            int index = c.getOrdemColuna();
            TableColumn<ObservableList<String>, String> coluna = new TableColumn<>(c.getNomeColuna());

            coluna.setCellValueFactory(data -> new SimpleStringProperty(
                    data.getValue().size() > index ? data.getValue().get(index) : ""));

            coluna.setPrefWidth(150);
            table_pessoa_juridica.getColumns().add(coluna);
        }

        // After one selection the columns cannot be redefined on this screen; the next step is
        // import.
        button_definir_campos.setDisable(true);
        button_importar_arquivo_excel.setDisable(false);
    }

    private void importarExcel() {
        FileChooser fc = new FileChooser();
        fc.setTitle("Selecionar planilha Excel");
        fc.getExtensionFilters().add(
                new FileChooser.ExtensionFilter("Planilha Excel (*.xls)", "*.xls"));

        // The Desktop folder is used as the starting directory only if it exists; otherwise the
        // chooser keeps its default.
        File desktop = new File(System.getProperty("user.home"), "Desktop");

        if (desktop.exists()) {
            fc.setInitialDirectory(desktop);
        }

        File arquivo = fc.showOpenDialog(stage);

        // A null result means the dialog was cancelled, and nothing changes.
        if (arquivo != null) {
            carregarPlanilha(arquivo);
        }
    }

    private void carregarPlanilha(File arquivo) {
        // Cleared before reading, so a failed read leaves an empty table with the import button
        // still enabled for another try.
        table_pessoa_juridica.getItems().clear();
        clientes.clear();

        try {
            List<ObservableList<String>> linhas = service.lerPlanilha(arquivo, colunaSelecionadas.size());
            table_pessoa_juridica.getItems().setAll(linhas);
            atualizarQuantidadeRegistros();
            button_importar_arquivo_excel.setDisable(true);
            button_atualizar_dados.setDisable(false);
        } catch (Exception e) {

            Alerta.mostrarAlerta(stage, e.getMessage());
        }
    }

    private String selecaoColunasClientePj() throws Exception {

        clientes.clear();
        // Conversion reads the table's current items, so rows deleted with the context menu are
        // not saved.
        clientes.addAll(service.criarClientes(table_pessoa_juridica.getItems(), colunaSelecionadas));
        service.salvarClientesPj(clientes);
        button_atualizar_dados.setDisable(true);
        return "Salvo";
    }

    private void configurarMenuTabela() {
        MenuItem deletar = new MenuItem("Deletar");
        deletar.setOnAction(e -> deletarSelecionado());

        ContextMenu menu = new ContextMenu(deletar);
        table_pessoa_juridica.setRowFactory(tabela -> {
            TableRow<ObservableList<String>> row = new TableRow<>();
            row.setContextMenu(menu);
            // Right-clicking selects the row so Deletar acts on it; empty rows leave the selection
            // unchanged, and all rows share one menu.
            row.setOnContextMenuRequested(event -> {
                if (!row.isEmpty()) {
                    table_pessoa_juridica.getSelectionModel().select(row.getIndex());
                }
            });
            return row;
        });
    }

    private void deletarSelecionado() {
        int selecionado = table_pessoa_juridica.getSelectionModel().getSelectedIndex();

        // The index is -1 when nothing is selected, and then nothing is removed.
        if (selecionado >= 0) {
            table_pessoa_juridica.getItems().remove(selecionado);
            atualizarQuantidadeRegistros();
        }
    }

    private void atualizarQuantidadeRegistros() {
        label_numero_registros.setText(table_pessoa_juridica.getItems().size() + " registros");
    }
}
