/*
 * Runs a JavaFX window that imports individual customers from an .xls spreadsheet in three steps.
 * b1 opens a window where the user picks columns, and its callback atualizarColunas rebuilds the
 * table columns and enables b2. b2 picks a file, loads its rows through ImportaService.lerPlanilha
 * into the table, and enables b3. b3 makes a backup, builds customer objects from the current
 * table rows and chosen columns, saves them, and shows the result or error message in an alert.
 * The Stage is found after the scene exists and is used as the owner of every dialog and alert.
 */
package administrativo.importaDados.importaPf.controller;

import administrativo.excel.objetos.ClientePfObject;
import administrativo.importaDados.DefinirColunasGlobal.controller.DefinirColunasController;
import administrativo.importaDados.importaPf.service.ImportaService;
import administrativo.importaDados.importaProduto.model.ColunaSelecionada;

import norvotor.ui.util.Alerta;
import norvotor.ui.util.JanelaAuxiliar;

import conexao.backUp;

import java.io.File;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.input.ContextMenuEvent;
import javafx.stage.FileChooser;
import javafx.stage.Stage;
import javafx.stage.Window;

/**
 * Controller para importar Cliente Pessoa Física
 */
public class ImportaPfController {

    @FXML private Button b1, b2, b3; // botões da janela
    @FXML private CheckBox checkIgnorar; // opção repassada ao criarClientes
    @FXML private TableView<ObservableList<String>> table_cliente; // tabela com as linhas lidas da planilha
    @FXML private Label jLabel2; // mostra a quantidade de registros da tabela

    // ----------------------------------------------------------------
    // Atributos
    // ----------------------------------------------------------------
    private Stage stage; // janela da aplicação

    // colunas definidas pelo usuário (nome, cpf, etc)
    private List<ColunaSelecionada> colunaSelecionadas = new ArrayList<>();
    private final ArrayList<ClientePfObject> clientes = new ArrayList<>(); // clientes montados a partir da tabela
    private final ImportaService service = new ImportaService();

    // ----------------------------------------------------------------
    // Initialize
    // ----------------------------------------------------------------
    @FXML
    private void initialize() {
        // recuperando a janela automaticamente
        Platform.runLater(() -> {
            // This runs later, once the button is attached to a scene; until then stage stays
            // null.
            if (b3.getScene() != null) {
                // recupera a janela
                Window janelaTemp = b3.getScene().getWindow();
                if (janelaTemp instanceof Stage janela) {
                    // joga para o atributo janela
                    stage = janela;
                }
            }
        });
        iniciarEventos();
        configurarMenuTabela();
    }


    // ================================
    // EVENTOS
    // ================================
    private void iniciarEventos() {
        b1.setOnAction(e -> chamarDefinrColunas());
        b2.setOnAction(e -> importarExcel());
        b3.setOnAction(e -> {
            try {
                // faz backup antes de importar os dados
                new backUp().fazerBack(2);
                // The backup runs first, so if it throws, nothing is saved and only its message is
                // shown.
                Alerta.mostrarAlerta(stage, chamarSalvamentoClientesPf());
            } catch (Exception ex) {
                // A failure in the backup or the save only shows its message, and b3 stays enabled
                // so the user can try again.
                Alerta.mostrarAlerta(stage, ex.getMessage());
            }
        });
        // Bloqueia botões inicialmente
        b2.setDisable(true);
        // This fixes the order of steps: only atualizarColunas enables b2, and only a successful
        // carregarPlanilha enables b3.
        b3.setDisable(true);

    }


    private void importarExcel() {
        FileChooser fc = new FileChooser();
        fc.setTitle("Selecionar planilha Excel");
        // Only the .xls extension is offered by the filter.
        fc.getExtensionFilters().add(new FileChooser.ExtensionFilter("Planilha Excel (*.xls)", "*.xls"));
        // define a pasta inicial apontado para o desktop
        File desktop = new File(System.getProperty("user.home"), "Desktop");
        // If there is no Desktop folder, the chooser keeps its default folder.
        if (desktop.exists()) {
            fc.setInitialDirectory(desktop);
        }
        File arquivo = fc.showOpenDialog(stage);
        // A null file means the dialog was cancelled, so nothing changes.
        if (arquivo != null) {
            carregarPlanilha(arquivo);
        }
    }


    // ================================
    // SALVAMENTO NO BANCO
    // ================================
    /**
     * Monta os clientes a partir das linhas da tabela e das colunas definidas
     * e os salva no banco de dados.
     *
     * @return mensagem de confirmação
     */
    private String chamarSalvamentoClientesPf() throws SQLException, ParseException{
        // The list is a field, so it is cleared to drop objects from an earlier attempt. It is
        // rebuilt from the current table items, so rows deleted through the context menu are left
        // out.
        clientes.clear();
        clientes.addAll(service.criarClientes(table_cliente.getItems(),colunaSelecionadas, checkIgnorar.isSelected()));
        service.salvarClientesPf(clientes);
        // This is reached only after a successful save, so the same rows can't be saved twice by
        // clicking again.
        b3.setDisable(true);
        return "Salvo";
    }

    // ================================
    // PLANILHA
    // ================================
    private void carregarPlanilha(File arquivo) {
        table_cliente.getItems().clear();
        clientes.clear();
        try {
            // Only the number of chosen columns is passed here, not their names or order.
            List<ObservableList<String>> linhas = service.lerPlanilha(arquivo, colunaSelecionadas.size());
            table_cliente.getItems().setAll(linhas);
            atualizarQuantidadeRegistros();
            // After one sheet loads, b2 is disabled, and b1 is already off, so this class enables
            // neither again.
            b2.setDisable(true);
            b3.setDisable(false);
        } catch (Exception e) {
            Alerta.mostrarAlerta(stage, e.getMessage());
        }
    }

    // ================================
    // SELEÇÃO DE COLUNAS
    // ================================
    private void chamarDefinrColunas() {
        JanelaAuxiliar janelaAuxiliar = new JanelaAuxiliar(stage);
        try {
            janelaAuxiliar.showComEscalaDaOrigem(
                    "Defina as Colunas Excel",
                    "/fxml/administrativo/importaDados/definirColunaspf.fxml",
                    controller ->{
                        // If the FXML declares another controller, the cast throws, and the catch
                        // below shows that as an alert.
                        DefinirColunasController c = (DefinirColunasController) controller;
                        // informa ao controller quais colunas estão disponíveis para o usuário selecionar
                                 c.setColunasDisponiveis(List.of(
                                "NOME","CPF","NASCIMENTO","SEXO","RUA",
                                "NÚMERO","COMPLEMENTO","BAIRRO","CIDADE",
                                "UF","CEP","TELEFONE 1","TELEFONE 2","E-MAIL","OBSERVAÇÃO"
                        ));
                        // atualizarColunas recebe a lista de colunas selecionadas
                        c.setCallback(this::atualizarColunas);

                    });
        } catch (Exception e) {
            Alerta.mostrarAlerta(stage, e.getMessage());
        }
    }


    /**
     * Keeps the list it receives as the new selection, replacing the old one, and empties the
     * table because existing rows were read for the old columns.
     */
    public void atualizarColunas(List<ColunaSelecionada> colunas) {
        colunaSelecionadas = colunas;
        // limpa a tabela na tela
        table_cliente.getColumns().clear();
        table_cliente.getItems().clear();
        atualizarQuantidadeRegistros();
        // cria uma coluna na tabela para cada coluna definida
        for (ColunaSelecionada c : colunas) {
            // The order is used as the index into each row's list of cells.
            int index = c.getOrdemColuna(); // pegando da coluna selecionado
            TableColumn<ObservableList<String>, String> col = new TableColumn<>(c.getNomeColuna());
            // The size check keeps short rows from failing: with order 5 and a row of 3 cells, the
            // cell shows "" instead of throwing.
            col.setCellValueFactory(data ->
                    new SimpleStringProperty(
                            data.getValue().size() > index
                                    ? data.getValue().get(index)
                                    : ""
                    )
            );
            col.setPrefWidth(150);
            table_cliente.getColumns().add(col);
        }
        // Columns can be set only once per window, because nothing here enables b1 again.
        b1.setDisable(true);
        b2.setDisable(false);
    }
    // ================================
    // TABELA
    // ================================
    private void configurarMenuTabela() {
        MenuItem deletar = new MenuItem("Deletar");
        deletar.setOnAction(e -> deletarSelecionado());
        ContextMenu menu = new ContextMenu(deletar);
        // All rows share one context menu and its single Deletar item.
        table_cliente.setRowFactory(tabela -> {
            TableRow<ObservableList<String>> row = new TableRow<>();
            row.setContextMenu(menu);
            // A right-click selects the row under the cursor so Deletar removes that row. On an
            // empty row, the earlier selection stays and is what gets removed.
            row.setOnContextMenuRequested((ContextMenuEvent event) -> {
                if (!row.isEmpty()) {
                    table_cliente.getSelectionModel().select(row.getIndex());
                }
            });
            return row;
        });
    }

    private void deletarSelecionado() {
        int selecionado = table_cliente.getSelectionModel().getSelectedIndex();
        if (selecionado >= 0) {
            // Removing the row from the table items also leaves it out of the next save, since
            // criarClientes reads these items.
            table_cliente.getItems().remove(selecionado);
            atualizarQuantidadeRegistros();
        }
    }


    // ================================
    // UX
    // ================================
    private void atualizarQuantidadeRegistros() {
        // Called after each change to the items, so the label tracks the rows that will be saved.
        jLabel2.setText(table_cliente.getItems().size() + " registros");
    }

}
