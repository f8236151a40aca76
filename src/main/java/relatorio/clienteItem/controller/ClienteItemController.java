/*
 * Drives a JavaFX screen that reports items sold to each client between two dates, and exports the
 * displayed rows to PDF or an XLS spreadsheet. At startup it sets up the theme, dates, radio
 * buttons, button handlers and table columns, and it maximizes the window once the window exists.
 * Pressing generate runs the ConsultasVendasCliente.ITENS query through ConsultasLocais and loads
 * the rows into baseList. The table shows dadosFiltrados, a FilteredList over baseList, and
 * ClienteService updates that list's filter whenever the filter text changes. Both exports copy
 * whatever the table currently holds and hand the copy to ClienteService.
 */
package relatorio.clienteItem.controller;

import ajuste.layout.service.BotoesTemaInvertido;

import norvotor.ui.metodos.Datas;
import norvotor.ui.util.Alerta;
import norvotor.ui.util.FormatGeral;
import norvotor.ui.util.JanelaFx;
import norvotor.ui.util.Tempo;

import consultas.execucao.ConsultasLocais;

import java.io.File;
import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.ArrayList;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.fxml.FXML;
import javafx.scene.Parent;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

import relatorio.clienteItem.model.ClienteItem;
import relatorio.clienteItem.service.ClienteService;
import relatorio.consulta.ConsultasVendasCliente;
import relatorio.util.TabelaOrdenavel;

public class ClienteItemController {

    @FXML
    private Parent jPanel2;

    @FXML
    private TextField txFiltro;

    @FXML
    private DatePicker txAno1;
    @FXML
    private DatePicker txAno2;
    @FXML
    private Button btnGerarrelatoriuo;

    @FXML
    private RadioButton radioNome;
    @FXML
    private RadioButton radioData;
    @FXML
    private RadioButton radioProduto;
    @FXML
    private RadioButton radioValor;

    @FXML
    private Button btnExportaPDF;
    @FXML
    private Button btnEportarExcel;

    @FXML
    private Label label1;

    @FXML
    private TableView<ClienteItem> tabela;

    /**
     * Stays null until the window callback in initialize assigns it, and it is then passed as the
     * owner to every alert and save dialog.
     */
    private Stage stage;
    private final ClienteService service = new ClienteService();

    /**
     * Holds the full result of the last query. It is only refilled with setAll or clear and never
     * reassigned, so dadosFiltrados stays attached to it.
     */
    private ObservableList<ClienteItem> baseList = FXCollections.observableArrayList();
    /**
     * Starts with a predicate that accepts every row, so nothing is hidden until
     * service.aplicarFiltro installs a filter.
     */
    private FilteredList<ClienteItem> dadosFiltrados =
            new FilteredList<>(baseList, p -> true);

    @FXML
    private void initialize() {
        // Fields, events and columns are set up here, while the Stage is received later through a
        // callback because the window may not exist yet during initialize.
        BotoesTemaInvertido.instalar(jPanel2);
        iniciarCampos();
        iniciarEventos();
        iniciarTabela();

        JanelaFx.quandoDisponivel(txAno1, janela -> {
            stage = janela;
            stage.setResizable(true);
            stage.setMaximized(true);
            // A close request simply closes this stage.
            stage.setOnCloseRequest(e -> stage.close());
        });
    }

    private void iniciarEventos() {
        btnGerarrelatoriuo.setOnAction(e -> pesquisar());
        btnEportarExcel.setOnAction(e -> botaoExportarExcel());
        btnExportaPDF.setOnAction(e -> botaoExportaPDF());
        // The filter is reapplied to the already loaded rows on every text change, with no new
        // query.
        txFiltro.textProperty().addListener((obs, oldVal, newVal) -> aplicarFiltro());
    }

    private void iniciarTabela() {
        // Clearing first keeps a second call from adding a duplicate set of columns.
        tabela.getColumns().clear();

        TableColumn<ClienteItem, Integer> colId = new TableColumn<>("ID");
        TableColumn<ClienteItem, String> colNome = new TableColumn<>("NOME");
        TableColumn<ClienteItem, String> colCnpj = new TableColumn<>("CPF/CNPJ");
        TableColumn<ClienteItem, String> colTel1 = new TableColumn<>("TELL");
        TableColumn<ClienteItem, String> colTel2 = new TableColumn<>("TEL2");
        TableColumn<ClienteItem, String> colEmail = new TableColumn<>("EMAIL");
        TableColumn<ClienteItem, LocalDateTime> colData = new TableColumn<>("DATA");
        TableColumn<ClienteItem, String> colCodigoBarra = new TableColumn<>("CCODIGO BARRA");
        TableColumn<ClienteItem, String> colCodigoFabricante = new TableColumn<>("CODDIGO PRODUTO");
        TableColumn<ClienteItem, String> colProduto = new TableColumn<>("PRODUTO");
        TableColumn<ClienteItem, BigDecimal> colQuantidade = new TableColumn<>("QUANT VENDIDA");
        TableColumn<ClienteItem, BigDecimal> colPreco = new TableColumn<>("VALOR");
        TableColumn<ClienteItem, BigDecimal> colPrecoTotal = new TableColumn<>("VALOR TOTAL");
        TableColumn<ClienteItem, BigDecimal> colCustoMedio = new TableColumn<>("CUSTO MEDIO");
        TableColumn<ClienteItem, BigDecimal> colCustoTotal = new TableColumn<>("CUSTO TOTAL");

        // Each string must match a getter or property of ClienteItem, for example "tell1" needs
        // getTell1 or tell1Property. A mismatch gives empty cells instead of an error.
        colId.setCellValueFactory(new PropertyValueFactory<>("idCliente"));
        colNome.setCellValueFactory(new PropertyValueFactory<>("fantasia"));
        colCnpj.setCellValueFactory(new PropertyValueFactory<>("cnpj"));
        colTel1.setCellValueFactory(new PropertyValueFactory<>("tell1"));
        colTel2.setCellValueFactory(new PropertyValueFactory<>("tel2"));
        colEmail.setCellValueFactory(new PropertyValueFactory<>("email"));
        colData.setCellValueFactory(new PropertyValueFactory<>("data"));
        colCodigoBarra.setCellValueFactory(new PropertyValueFactory<>("codigoBarra"));
        colCodigoFabricante.setCellValueFactory(new PropertyValueFactory<>("codigoFabricante"));
        colProduto.setCellValueFactory(new PropertyValueFactory<>("produto"));
        colQuantidade.setCellValueFactory(new PropertyValueFactory<>("quantidade"));
        colPreco.setCellValueFactory(new PropertyValueFactory<>("preco"));
        colPrecoTotal.setCellValueFactory(new PropertyValueFactory<>("precoTotal"));
        colCustoMedio.setCellValueFactory(new PropertyValueFactory<>("custoMedio"));
        colCustoTotal.setCellValueFactory(new PropertyValueFactory<>("custoTotal"));

        // Money, quantity, date, document and phone columns get cell formatting from FormatGeral,
        // while ID, name, email, codes and product show their raw values.
        FormatGeral.formatoColDinheiro(colPreco);
        FormatGeral.formatoColDinheiro(colPrecoTotal);
        FormatGeral.formatoColDinheiro(colCustoMedio);
        FormatGeral.formatoColDinheiro(colCustoTotal);
        FormatGeral.formatoColDecimalAte3(colQuantidade);
        FormatGeral.formatoColLocalDateTime(colData);
        FormatGeral.formatoColCpfCnpj(colCnpj);
        FormatGeral.formatoColTelefone(colTel1);
        FormatGeral.formatoColTelefone(colTel2);


        colId.setPrefWidth(70);
        colNome.setPrefWidth(400);
        colCnpj.setPrefWidth(90);
        colTel1.setPrefWidth(110);
        colTel2.setPrefWidth(110);
        colEmail.setPrefWidth(110);
        colData.setPrefWidth(120);
        colData.setPrefWidth(120);
        colCodigoBarra.setPrefWidth(120);
        colCodigoFabricante.setPrefWidth(150);
        colProduto.setPrefWidth(100);
        colQuantidade.setPrefWidth(150);
        colPreco.setPrefWidth(150);
        colPrecoTotal.setPrefWidth(150);
        colCustoMedio.setPrefWidth(150);
        colCustoTotal.setPrefWidth(150);




        // The order of this list is the left-to-right order of the columns on screen.
        tabela.getColumns().addAll(
                colId, colNome, colCnpj, colTel1, colTel2,
                colEmail, colData, colCodigoBarra, colCodigoFabricante, colProduto,
                colQuantidade,colPreco, colPrecoTotal, colCustoMedio, colCustoTotal);
    }

    private void aplicarFiltro() {
        // A null text becomes empty, and any other text is lowercased and trimmed, so "  Maria "
        // reaches the service as "maria".
        String texto = (txFiltro.getText() == null) ? "" : txFiltro.getText().toLowerCase().trim();

        service.aplicarFiltro(dadosFiltrados, texto);
    }

    private void iniciarCampos(){
        Tempo.inicializarDatas(txAno1, txAno2, 1, 0);
        grupoRadios();
    }

    private void grupoRadios(){
        // The shared group lets only one of the four radios be selected at a time.
        ToggleGroup grupoFiltro = new ToggleGroup();
        radioNome.setToggleGroup(grupoFiltro);
        radioData.setToggleGroup(grupoFiltro);
        radioProduto.setToggleGroup(grupoFiltro);
        radioValor.setToggleGroup(grupoFiltro);
        // Selecting name at startup means that one of the four flags read in pesquisar is already
        // true before the user chooses.
        radioNome.setSelected(true);
    }


    private void pesquisar() {
        try {
            // The parameters carry both picker dates and an order chosen by Ordem.daTela from the
            // four flags, passed as data, name, product, value. The query's itens() are copied
            // into a new ArrayList before loading.
            ArrayList<ClienteItem> lista = new ArrayList<>(ConsultasLocais.exigir(
                    ConsultasVendasCliente.ITENS,
                    new ConsultasVendasCliente.Parametros(
                            txAno1.getValue(),
                            txAno2.getValue(),
                            ConsultasVendasCliente.Ordem.daTela(
                                    radioData.isSelected(),
                                    radioNome.isSelected(),
                                    radioProduto.isSelected(),
                                    radioValor.isSelected()))).itens());
            carregarTabela(lista);
        } catch (Exception e) {
            // On any failure the old rows are cleared so stale data is not shown, the label
            // reports the query as unavailable, and the exception message is shown.
            baseList.clear();
            label1.setText("Consulta não disponível");
            Alerta.mostrarAlerta(stage, e.getMessage());
        }
    }

    private void carregarTabela(ArrayList<ClienteItem> lista) {
        // setAll replaces the contents in place, and the change reaches dadosFiltrados through the
        // same baseList.
        baseList.setAll(lista);
        TabelaOrdenavel.exibir(tabela, dadosFiltrados);
        // Reapplying the filter here applies any text already typed to the new rows.
        aplicarFiltro();
        // The count is of all loaded rows, not of the filtered ones. With 120 rows loaded and a
        // filter showing 5, the label still reads "120 Registros".
        label1.setText(lista.size() + " Registros");

        if (lista.isEmpty()) {
            Alerta.mostrarAlerta(stage, "Sem registro");
        }

    }

    //pdf

    private void botaoExportaPDF(){
        FileChooser fc = new FileChooser();
        fc.setTitle("Salvar como");
        fc.getExtensionFilters().add(new FileChooser.ExtensionFilter("Arquivo PDF (*.pdf)", "*.pdf"));
        // The Desktop folder is used as the starting folder only if it exists, and otherwise the
        // dialog keeps its default.
        File defaultDir = new File(System.getProperty("user.home") + "/Desktop");
        if (defaultDir.exists()) {
            fc.setInitialDirectory(defaultDir);
        }
        File arquivo = fc.showSaveDialog(stage);
            if (arquivo != null) {
                String caminho = arquivo.getAbsolutePath();
                // The extension check ignores case, so "rel.PDF" is kept as is and "rel" becomes
                // "rel.pdf".
                if (!caminho.toLowerCase().endsWith(".pdf")) {
                    caminho += ".pdf";
                }
                gerar(caminho);
            }
        }

    private void gerar(String destino) {
        // Exports whatever the table currently holds, and an empty table stops here before the
        // service is called.
        ObservableList<ClienteItem> dados = tabela.getItems();
        if (dados == null || dados.isEmpty()) {
            Alerta.mostrarAlerta(stage, "Nenhum registro para gerar PDF!");
            return;
        }
        // Both picker dates are formatted by Datas.dataView and passed to the service along with
        // the rows and the path.
        String ano1 = Datas.dataView(txAno1.getValue());
        String ano2 = Datas.dataView(txAno2.getValue());
        try {
            // The service gets a separate copy of the rows.
            service.gerar(new ArrayList<>(dados), destino, ano1, ano2);
            Alerta.mostrarAlerta(stage, "Arquivo PDF foi criado com sucesso!");
        } catch (Exception e) {
            // The stack trace goes to the console, and the user sees only the message.
            e.printStackTrace();
            Alerta.mostrarAlerta(stage, "Erro ao gerar PDF: " + e.getMessage());
        }
    }

    //excel
    private void botaoExportarExcel() {
        FileChooser fc = new FileChooser();
        fc.setTitle("Salvar como");


        File defaultDir = new File(System.getProperty("user.home") + "/Desktop");
        if (defaultDir.exists()) {
            fc.setInitialDirectory(defaultDir);
        }
        FileChooser.ExtensionFilter exFilter =
                new FileChooser.ExtensionFilter("Planilha Excel (*.xls)", "*.xls");
        fc.getExtensionFilters().add(exFilter);
        File arquivo = fc.showSaveDialog(stage);
        if (arquivo != null) {
            String caminho = arquivo.getAbsolutePath();
            // As with the PDF export, "x.XLS" is kept as is and "x" becomes "x.xls".
            if (!caminho.toLowerCase().endsWith(".xls")) {
                caminho += ".xls";
            }
            exportarPlanilha(caminho);
        }
    }

    /**
     * The parameter is the destination path of the spreadsheet. Unlike the PDF path, this method
     * builds JavaFX Alert dialogs directly, which block through showAndWait until they are closed.
     */
    public void exportarPlanilha(String origem) {
        try {
            ObservableList<ClienteItem> dados = tabela.getItems();

            // A null or empty table only shows a warning, and no file is written.
            if (dados == null || dados.isEmpty()) {
                Alert alert = new Alert(Alert.AlertType.WARNING);
                alert.setTitle("Aviso");
                alert.setHeaderText(null);
                alert.setContentText("Nenhum registro para exportar!");
                alert.showAndWait();
                return;
            }

            // The service writes a copy of the displayed rows to the given path.
            service.exportarPlanilha(new ArrayList<>(dados), origem);

            Alert alert = new Alert(Alert.AlertType.INFORMATION);
            alert.setTitle("Exportação Concluída");
            alert.setHeaderText(null);
            alert.setContentText("Arquivo Excel criado com sucesso!");
            alert.showAndWait();

        } catch (Exception e) {
            // Any failure while writing is printed to the console and shown in an error dialog
            // with its message.
            e.printStackTrace();
            Alert alert = new Alert(Alert.AlertType.ERROR);
            alert.setTitle("Erro ao exportar");
            alert.setHeaderText(null);
            alert.setContentText("Erro ao criar o arquivo Excel: " + e.getMessage());
            alert.showAndWait();
        }
    }
}
