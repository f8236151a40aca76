/*
 * Controller for the accounts-payable import screen. initialize builds the seven table columns and
 * wires the buttons. importarExcel lets the user pick a .xls file, loads its rows through
 * ContasPagarImportacaoService into the table, and enables saving when rows exist. salvar runs a
 * backup first, then hands every table row to the service and disables saving again. Errors from
 * reading, backup or saving are shown as alerts.
 */
package administrativo.importaDados.importaContasApagar.controller;

import administrativo.excel.objetos.ContasAPagarObject;
import administrativo.importaDados.importaContasApagar.service.ContasPagarImportacaoService;

import norvotor.ui.util.Alerta;

import conexao.backUp;

import java.io.File;

import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.stage.FileChooser;
import javafx.stage.Window;

/**
 * Tela de importação de contas a pagar: lê a planilha .xls (colunas A a G: grupo, despesa,
 * observação, vencimento, valor, pagamento e valor pago), mostra as linhas e grava em
 * tbl_contaspg depois de um backup.
 */
public class ImportaContasPagarController {

    @FXML private Button btImportar;
    @FXML private Button btSalvar;
    @FXML private TableView<ContasAPagarObject> tabela;
    @FXML private Label lblRegistros;

    private final ContasPagarImportacaoService service = new ContasPagarImportacaoService();

    @FXML
    private void initialize() {
        // Each pair is a header and the property name PropertyValueFactory looks up by reflection;
        // for example "vencimentoView" reads getVencimentoView, so renaming a getter silently
        // empties that column.
        String[][] colunas = {{"Grupo", "grupo"}, {"Despesa", "despesa"}, {"Observação", "observacao"},
                {"Vencimento", "vencimentoView"}, {"Valor", "valorInfView"}, {"Pagamento", "pagamentoView"},
                {"Valor pago", "valorPgView"}};
        for (String[] coluna : colunas) {
            TableColumn<ContasAPagarObject, String> col = new TableColumn<>(coluna[0]);
            col.setCellValueFactory(new PropertyValueFactory<>(coluna[1]));
            col.setPrefWidth(130);
            tabela.getColumns().add(col);
        }
        btImportar.setOnAction(e -> importarExcel());
        btSalvar.setOnAction(e -> salvar());
        // Saving stays off until a non-empty sheet has been loaded.
        btSalvar.setDisable(true);
    }

    private void importarExcel() {
        FileChooser fc = new FileChooser();
        fc.setTitle("Selecionar planilha Excel");
        fc.getExtensionFilters().add(new FileChooser.ExtensionFilter("Planilha Excel (*.xls)", "*.xls"));
        File arquivo = fc.showOpenDialog(janela());
        // A cancelled dialog returns null and leaves the current rows untouched.
        if (arquivo == null) {
            return;
        }
        try {
            // setAll replaces any earlier import; if reading throws, the previous rows and button
            // state remain.
            tabela.getItems().setAll(service.lerPlanilha(arquivo));
            lblRegistros.setText(tabela.getItems().size() + " registros");
            btSalvar.setDisable(tabela.getItems().isEmpty());
        } catch (Exception e) {
            Alerta.mostrarAlerta(janela(), e.getMessage());
        }
    }

    private void salvar() {
        try {
            // The backup runs before the write, so a failing backup stops the save and nothing is
            // written.
            new backUp().fazerBack(2);
            service.salvarDespesas(tabela.getItems());
            // Disabling after a save stops a second click from saving the same rows again; a new
            // import enables it again.
            btSalvar.setDisable(true);
            Alerta.mostrarInfo(janela(), "Salvo");
        } catch (Exception e) {
            Alerta.mostrarAlerta(janela(), e.getMessage());
        }
    }

    private Window janela() {
        // Null while the button is not in a scene, so dialogs and alerts then open without an
        // owner.
        return btImportar.getScene() != null ? btImportar.getScene().getWindow() : null;
    }
}
