/*
 * JavaFX controller for a three-step product import from an Excel sheet, where the enabled state
 * of b1, b2 and b3 forces the steps to run in that order. b1 opens a column-definition window, and
 * its callback atualizarColunas builds the table columns and stores colunaSelecionadas. b2 picks
 * an .xls file and hands it, the table and dadosTabela to ExcelImportacaoService, which fills the
 * rows. b3 runs a backup and then, on a background thread, turns dadosTabela into Produto objects
 * through ProdutoService and writes them with ImportacaoProdutoDAO. dadosTabela and
 * colunaSelecionadas are the state shared between the steps.
 */
package administrativo.importaDados.importaProduto.controller;

import administrativo.excel.dao.ImportacaoProdutoDAO;
import administrativo.excel.model.Produto;
import administrativo.excel.model.Segmento;
import administrativo.excel.service.ExcelImportacaoService;
import administrativo.excel.service.ProdutoService;
import administrativo.importaDados.DefinirColunasGlobal.controller.DefinirColunasController;
import administrativo.importaDados.importaProduto.model.ColunaSelecionada;

import norvotor.ui.util.JanelaAuxiliar;

import conexao.backUp;

import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.stage.Stage;

public class ImportaProdutoController {

    /**
     * b1 starts column definition, b2 loads the sheet and b3 saves; initialize, atualizarColunas
     * and importarArquivo switch them on and off so they can only be used in that order.
     */
    @FXML private Button b1;
    @FXML private Button b2;
    @FXML private Button b3;
    @FXML private TableView<ObservableList<String>> jTable1;
    @FXML private CheckBox checkIgnorar;
    @FXML private Label jLabel2;

    private final ExcelImportacaoService excelService = new ExcelImportacaoService();
    private final ImportacaoProdutoDAO dao = new ImportacaoProdutoDAO();
    private ProdutoService prodService;                 // inicializado no importandoThread()
    /**
     * Backing list of jTable1: each row is a list of cell strings, indexed by the column order
     * held in colunaSelecionadas; it is filled by excelService and later read by ProdutoService.
     */
    private final ObservableList<ObservableList<String>> dadosTabela
            = FXCollections.observableArrayList();
    /**
     * Replaced as a whole by atualizarColunas; it stays empty until the b1 window calls back.
     */
    private List<ColunaSelecionada> colunaSelecionadas = new ArrayList<>();
    private Stage stage;

    @FXML
    private void initialize() {
        // Deferred because the scene and window are not attached yet while FXML runs initialize;
        // until this runs, stage is null for the dialogs and alerts that receive it.
        Platform.runLater(() -> {
            if (b1.getScene() != null) {
                javafx.stage.Window janelaAtual = b1.getScene().getWindow();

                if (janelaAtual instanceof Stage janela) {
                    stage = janela;
                }
            }
        });
        iniciarEventos();
        // At start only b1 is usable.
        b2.setDisable(true);
        b3.setDisable(true);
    }

    private void iniciarEventos() {
        b1.setOnAction(e -> abrirDefinirColunas());
        b2.setOnAction(e -> importarArquivo());
        b3.setOnAction(e -> gravarProdutos());
    }

    // --------------------------------------------------------------
    // b1) Abre a tela de configuração global das colunas
    // --------------------------------------------------------------
    private void abrirDefinirColunas() {
        JanelaAuxiliar janelaAuxiliar = new JanelaAuxiliar(stage);
        try {
            janelaAuxiliar.showComEscalaDaOrigem(
                    "Definir colunas do Excel - Produto",
                    "/fxml/administrativo/importaDados/definirColunaspf.fxml",
                    controller -> {
                        DefinirColunasController c = (DefinirColunasController) controller;
                        // Names offered to the user in the column window; the chosen subset, with
                        // positions, comes back through the callback below.
                        c.setColunasDisponiveis(List.of(
                                "PRODUTO",
                                "CARACTERÍSTICA",
                                "CÓDIGO BARRAS",
                                "CÓDIGO INTERNO",
                                "QUANTIDADE",
                                "UNIDADE COMERCIAL",
                                "CUSTO",
                                "PREÇO",
                                "NCM",
                                "CEST",
                                "CFOP",
                                "SEGMENTO",
                                "FABRICANTE",
                                "LOCALIZAÇÃO",
                                "HABITAR ATACADO",
                                "QUANT. ATACADO",
                                "PREÇO ATACADO",
                                "ORIGEM",
                                "CST ICMS",
                                "ALIQ ICMS",
                                "CST PIS",
                                "ALIQ PIS",
                                "CST COFINS",
                                "ALIQ COFINS",
                                "CÓD BENEFÍCIO FISCAL",
                                "REDUTOR BC ICMS",
                                "ALIQ ICMS ST",
                                "REDUTOR BC ICMS ST",
                                "ADICIONAL BC  ICMS ST"
                        ));
                        // atualizarColunas receives the user's selection, which drives both the
                        // table layout and the later import.
                        c.setCallback(this::atualizarColunas);
                    }
            );
        } catch (Exception e) {
            norvotor.ui.util.Alerta.mostrarAlerta(stage, e.getMessage());
        }
    }

    // --------------------------------------------------------------
    // b2) Seleciona a planilha e delega ao serviço de importação
    // --------------------------------------------------------------
    private void importarArquivo() {
        javafx.stage.FileChooser fc = new javafx.stage.FileChooser();
        fc.setTitle("Selecionar planilha Excel");
        // Only the *.xls extension is offered in the file filter.
        fc.getExtensionFilters().add(
                new javafx.stage.FileChooser.ExtensionFilter("Planilha Excel (*.xls)", "*.xls"));

        // The chooser starts on the user's Desktop folder only when that folder exists; otherwise
        // it uses its default directory.
        java.io.File desktop = new java.io.File(System.getProperty("user.home"), "Desktop");
        if (desktop.exists()) {
            fc.setInitialDirectory(desktop);
        }

        java.io.File arquivo = fc.showOpenDialog(stage);
        // Cancelling the dialog leaves the button states unchanged, so b2 can be used again.
        if (arquivo == null) {
            return;
        }

        // The service fills dadosTabela, and through it jTable1, plus jLabel2, using
        // colunaSelecionadas to place cells.
        excelService.importarPlanilha(   // delega a lógica
                arquivo,
                jTable1,
                dadosTabela,
                jLabel2,
                colunaSelecionadas
        );

        // Once a sheet is loaded, saving becomes available; b1 and b2 stay disabled, so columns
        // and file cannot be changed in this window afterwards.
        b2.setDisable(true);
        b3.setDisable(false);
    }

    // --------------------------------------------------------------
    // Atualiza a TableView conforme colunas definidas em b1
    // --------------------------------------------------------------
    private void atualizarColunas(List<ColunaSelecionada> colunas) {
        colunaSelecionadas = colunas;
        jTable1.getColumns().clear();
        // Old rows are dropped because their cells were placed for the previous column layout.
        dadosTabela.clear();

        for (ColunaSelecionada c : colunas) {
            // Example: a column with ordemColuna 3 shows the fourth cell of each row; a row with
            // only 2 cells shows "" instead of failing.
            int index = c.getOrdemColuna();
            TableColumn<ObservableList<String>, String> coluna
                    = new TableColumn<>(c.getNomeColuna());
            coluna.setCellValueFactory(data
                    -> new SimpleStringProperty(data.getValue().size() > index
                    ? data.getValue().get(index) : ""));
            coluna.setPrefWidth(150);
            jTable1.getColumns().add(coluna);
        }
        jTable1.setItems(dadosTabela);

        b1.setDisable(true);
        b2.setDisable(false);
    }

    // --------------------------------------------------------------
    // b3) Faz backup, cria serviço ProdutoService e insere registros
    // --------------------------------------------------------------
    private void gravarProdutos() {
        // Disabled first to block repeated clicks; every path below re-enables it.
        b3.setDisable(true);
        try {
            // The backup runs synchronously on the FX thread before any saving starts; if it
            // throws, no thread is started and the outer catch re-enables b3.
            new backUp().fazerBack(2);
            // Saving runs off the FX thread so the window keeps responding during the database
            // work.
            new Thread(() -> {
                try {
                    importandoThread();
                    // atualiza a interface somente depois de concluir
                    Platform.runLater(() -> {
                        norvotor.ui.util.Alerta.mostrarAlerta(stage, "Importação concluída");
                        b3.setDisable(false);
                    });
                } catch (Exception e) {
                    Platform.runLater(() -> {
                        norvotor.ui.util.Alerta.mostrarAlerta(stage, e.getMessage());
                        b3.setDisable(false);
                    });

                }
            }).start();

        } catch (Exception ex) {
            norvotor.ui.util.Alerta.mostrarAlerta(stage, ex.getMessage());
            b3.setDisable(false);
        }

    }

    private void importandoThread() throws Exception {
        Platform.runLater(() -> {
            b3.setDisable(true);
        });
        // Segments are loaded first because ProdutoService needs them to build the products.
        List<Segmento> segmentos = dao.carregarSegmentos();
        prodService = new ProdutoService(
                dadosTabela,
                colunaSelecionadas,
                segmentos
        );

        // The flag passed is the negation of checkIgnorar, so a ticked box sends false.
        ArrayList<Produto> listaProd = prodService.criarListaQueSeraImportada(!checkIgnorar.isSelected());

        // The whole list is handed to the DAO in a single call; any exception reaches
        // gravarProdutos and is shown as an alert.
        dao.updateEIsert(listaProd);
    }
}
