/*
 * Drives a JavaFX screen that lists stock adjustments over a date range, optionally filtered by
 * employee, and exports the shown rows to an .xls workbook with Apache POI. After FXML injection,
 * initialize builds ten table columns, wires the two buttons, presets the range to the last month
 * and fills the employee combo. The generate button clamps the dates, queries the adjustment
 * history through ConsultasLocais and keeps only rows whose status is nonzero. The export button
 * asks for a file name and writes exactly the rows the table then holds, under a header row.
 */
package relatorio.atualizacaoproduto.controller;

import ajuste.layout.service.BotoesTemaInvertido;

import norvotor.ui.metodos.Datas;
import norvotor.ui.util.Alerta;
import norvotor.ui.util.FormatGeral;

import consultas.execucao.ConsultasLocais;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;
import java.util.List;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.stage.FileChooser;
import javafx.stage.Window;

import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CreationHelper;
import org.apache.poi.ss.usermodel.Row;

import relatorio.atualizacaoproduto.model.RelatorioAjusteEstoqueObjeto;
import relatorio.atualizacaoproduto.service.RelatorioAjusteEstoqueService;
import relatorio.consulta.ConsultasHistoricos;

public class AtualizacaoProdutoController {

    @FXML private Parent raizMenuRevisada;
    @FXML private ComboBox<String> txFuncionario;
    @FXML private DatePicker txAno1;
    @FXML private DatePicker txAno2;
    @FXML private Button jButton1;
    @FXML private Button jButton2;
    @FXML private Label jLabel5;
    @FXML private TableView<RelatorioAjusteEstoqueObjeto> jTable1;

    private final RelatorioAjusteEstoqueService service = new RelatorioAjusteEstoqueService();
    private Window stage;

    @FXML
    private void initialize() {
        BotoesTemaInvertido.instalar(raizMenuRevisada);
        inicializarTabela();
        inicializarIcones();
        iniciarEvento();
        iniciarDatas();
        carregarFuncionario();
    }

    /**
     * If the current day number does not exist one month back, minusMonths clamps the start to
     * that month's last valid day.
     */
    private void iniciarDatas() {
        // 🔹 Primeiro definir data final
        txAno2.setValue(LocalDate.now());

        // 🔹 depois definir data inicial um mês antes de hoje
        txAno1.setValue(LocalDate.now().minusMonths(1));
    }

    /**
     * Clearing first removes any columns declared in the FXML, so the table ends with exactly
     * these ten. Each PropertyValueFactory name must match a getter, e.g. "quantidadei" resolves
     * to getQuantidadei(). A misspelt name leaves that column blank instead of failing.
     */
    private void inicializarTabela() {
        jTable1.getColumns().clear();

        TableColumn<RelatorioAjusteEstoqueObjeto, String> colUsuario = new TableColumn<>("Nome Usuário");
        TableColumn<RelatorioAjusteEstoqueObjeto, String> colCodBarras = new TableColumn<>("Cod Barras");
        TableColumn<RelatorioAjusteEstoqueObjeto, String> colProduto = new TableColumn<>("Produto");
        TableColumn<RelatorioAjusteEstoqueObjeto, BigDecimal> colEstoqueInicial = new TableColumn<>("Estoque Inicial");
        TableColumn<RelatorioAjusteEstoqueObjeto, BigDecimal> colEstoqueFinal = new TableColumn<>("Estoque Final");
        TableColumn<RelatorioAjusteEstoqueObjeto, BigDecimal> colCustoInicial = new TableColumn<>("Custo Inicial");
        TableColumn<RelatorioAjusteEstoqueObjeto, BigDecimal> colCustoFinal = new TableColumn<>("Custo Final");
        TableColumn<RelatorioAjusteEstoqueObjeto, BigDecimal> colPrecoInicial = new TableColumn<>("Preço Inicial");
        TableColumn<RelatorioAjusteEstoqueObjeto, BigDecimal> colPrecoFinal = new TableColumn<>("Preço Final");
        TableColumn<RelatorioAjusteEstoqueObjeto, LocalDateTime> colData = new TableColumn<>("Data");

        colUsuario.setCellValueFactory(new PropertyValueFactory<>("nome"));
        colCodBarras.setCellValueFactory(new PropertyValueFactory<>("codigobarra"));
        colProduto.setCellValueFactory(new PropertyValueFactory<>("grupoproduto"));
        colEstoqueInicial.setCellValueFactory(new PropertyValueFactory<>("quantidadei"));
        colEstoqueFinal.setCellValueFactory(new PropertyValueFactory<>("quantidade"));
        colCustoInicial.setCellValueFactory(new PropertyValueFactory<>("customedioi"));
        colCustoFinal.setCellValueFactory(new PropertyValueFactory<>("customedio"));
        colPrecoInicial.setCellValueFactory(new PropertyValueFactory<>("precovendai"));
        colPrecoFinal.setCellValueFactory(new PropertyValueFactory<>("precovenda"));
        colData.setCellValueFactory(new PropertyValueFactory<>("data"));

        jTable1.getColumns().addAll(
                colUsuario,
                colCodBarras,
                colProduto,
                colEstoqueInicial,
                colEstoqueFinal,
                colCustoInicial,
                colCustoFinal,
                colPrecoInicial,
                colPrecoFinal,
                colData
        );

        // 🔹 Formatação das colunas numéricas e de data
        FormatGeral.formatoColDecimal2(colEstoqueInicial);
        FormatGeral.formatoColDecimal2(colEstoqueFinal);
        FormatGeral.formatoColLocalDateTime(colData);
        FormatGeral.formatoColDinheiro(colCustoInicial);
        FormatGeral.formatoColDinheiro(colCustoFinal);
        FormatGeral.formatoColDinheiro(colPrecoInicial);
        FormatGeral.formatoColDinheiro(colPrecoFinal);

        // 🔹 Ajuste para preencher a largura da tabela
        for (TableColumn<?, ?> col : jTable1.getColumns()) {
            // Each column is bound to one tenth of the table width, matching the ten columns
            // above; adding or removing a column needs this divisor changed.
            col.prefWidthProperty().bind(jTable1.widthProperty().divide(10));
        }
    }

    private void inicializarIcones() {
    }

    private void iniciarEvento() {
        jButton1.setOnAction(e -> { iniciarGerarRelatorio(); });
        jButton2.setOnAction(e -> botaoExportarPlanilha());
    }

    /**
     * Dates are clamped before querying, so the load uses the corrected range now visible in the
     * pickers. An empty picker makes ajustarDatas throw a NullPointerException, which lands here
     * as an alert.
     */
    private void iniciarGerarRelatorio() {
        try {
            ajustarDatas();
            carregarAjustesEstoque();
        } catch (Exception e) {
            Alerta.mostrarAlerta(stage, e.getMessage());
        }
    }

    private void carregarAjustesEstoque() {
        jTable1.getItems().clear();
        try {
            Datas.dataBanco(Date.from(txAno1.getValue().atStartOfDay(ZoneId.systemDefault()).toInstant()));
            Datas.dataBanco(Date.from(txAno2.getValue().atStartOfDay(ZoneId.systemDefault()).toInstant()));
            List<RelatorioAjusteEstoqueObjeto> lista =
                    ConsultasLocais.exigir(ConsultasHistoricos.AJUSTES, new ConsultasHistoricos.AjustesParametros(txAno1.getValue(), txAno2.getValue(), txFuncionario.getSelectionModel().getSelectedItem())).itens();
            ObservableList<RelatorioAjusteEstoqueObjeto> listaObs = FXCollections.observableArrayList();
            for (RelatorioAjusteEstoqueObjeto item : lista) {
                // Only rows with a nonzero status reach the table, so the export, which reads the
                // table's items, also leaves status-zero rows out.
                if (item.getStatus() != 0) {
                    listaObs.add(item);
                }
            }
            jTable1.setItems(listaObs);
        } catch (Exception e) {
            Alerta.mostrarAlerta(stage, "Erro ao carregar ajustes: " + e.getMessage());
        }
    }

    private void carregarFuncionario() {
        txFuncionario.getItems().clear();
        txFuncionario.getItems().add("TODOS");

        try {
            txFuncionario.getItems().addAll(ConsultasLocais.exigir(ConsultasHistoricos.FUNCIONARIOS, new ConsultasHistoricos.SemParametros()).nomes());
        } catch (Exception e) {
            Alerta.mostrarAlerta(stage, e.getMessage());
        }

        txFuncionario.getSelectionModel().selectFirst();
    }

    /**
     * Clamps in a fixed order: the end is capped at today, then the start is pulled back to the
     * end if it lies after it, then moved forward so the range spans at most one year. Example: an
     * end set next week becomes today, and a start eighteen months earlier becomes exactly one
     * year before today.
     */
    private void ajustarDatas() {
        LocalDate hoje = LocalDate.now();
        if (txAno2.getValue().isAfter(hoje)) txAno2.setValue(hoje);
        if (txAno1.getValue().isAfter(txAno2.getValue())) txAno1.setValue(txAno2.getValue());
        LocalDate limite = txAno2.getValue().minusYears(1);
        if (txAno1.getValue().isBefore(limite)) txAno1.setValue(limite);
    }

    @FXML
    private void botaoExportarPlanilha() {
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("Salvar como");
        fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("Planilha Excel (*.xls)", "*.xls"));
        // The Desktop folder under the user's home is the starting directory only when it exists.
        File desktop = new File(System.getProperty("user.home"), "Desktop");
        if (desktop.isDirectory()) fileChooser.setInitialDirectory(desktop);

        File arquivo = fileChooser.showSaveDialog(jButton2.getScene().getWindow());

        if (arquivo != null) {
            String caminho = arquivo.getAbsolutePath();

            // The check is case-insensitive: "ajustes" becomes "ajustes.xls", while "AJUSTES.XLS"
            // is kept as is.
            if (!caminho.toLowerCase().endsWith(".xls")) {
                caminho = caminho + ".xls";
            }

            ExportarPlanilha(caminho);
        }
    }

    /**
     * Exports whatever the table holds now: the filtered rows of the last successful query, or
     * only the header if no report was generated.
     */
    public void ExportarPlanilha(String origem) {
        exportarPlanilha(origem, jTable1.getItems());
    }

    /**
     * Builds a one-sheet HSSF workbook in memory, with the headings in row 0 and one item per
     * following row, in the table's column order. A null numeric or date getter throws
     * NullPointerException while building, before the try, so no file is created and no alert is
     * shown.
     */
    void exportarPlanilha(String origem, Iterable<RelatorioAjusteEstoqueObjeto> itens) {
        HSSFWorkbook workbook = new HSSFWorkbook();
        CreationHelper createHelper = workbook.getCreationHelper();

        // Estilo decimal
        CellStyle cellStyleDecimal = workbook.createCellStyle();
        cellStyleDecimal.setDataFormat(createHelper.createDataFormat().getFormat("0.00"));

        // Estilo datetime
        CellStyle cellStyleData = workbook.createCellStyle();
        cellStyleData.setDataFormat(createHelper.createDataFormat().getFormat("dd/MM/yyyy HH:mm"));

        HSSFSheet sheet = workbook.createSheet("Ajuste de Estoque");

        Row row = sheet.createRow(0);
        int col = 0;
        row.createCell(col++).setCellValue("Nome Usuário");
        row.createCell(col++).setCellValue("Código Barras");
        row.createCell(col++).setCellValue("Produto");
        row.createCell(col++).setCellValue("Estoque Inicial");
        row.createCell(col++).setCellValue("Estoque Final");
        row.createCell(col++).setCellValue("Custo Inicial");
        row.createCell(col++).setCellValue("Custo Final");
        row.createCell(col++).setCellValue("Preço Inicial");
        row.createCell(col++).setCellValue("Preço Final");
        row.createCell(col++).setCellValue("Data");

        int linha = 1;

        for (RelatorioAjusteEstoqueObjeto item : itens) {
            row = sheet.createRow(linha++);
            col = 0;

            row.createCell(col++).setCellValue(item.getNome());
            row.createCell(col++).setCellValue(item.getCodigobarra());
            row.createCell(col++).setCellValue(item.getGrupoproduto());

            // The six numeric values below go through BigDecimal.doubleValue() and get the 0.00
            // style, which only changes display: 2.499 is stored as is and shown as 2.50.
            Cell cell;

            // BigDecimal — formato decimal
            (cell = row.createCell(col++)).setCellValue(item.getQuantidadei().doubleValue());
            cell.setCellStyle(cellStyleDecimal);

            (cell = row.createCell(col++)).setCellValue(item.getQuantidade().doubleValue());
            cell.setCellStyle(cellStyleDecimal);

            (cell = row.createCell(col++)).setCellValue(item.getCustomedioi().doubleValue());
            cell.setCellStyle(cellStyleDecimal);

            (cell = row.createCell(col++)).setCellValue(item.getCustomedio().doubleValue());
            cell.setCellStyle(cellStyleDecimal);

            (cell = row.createCell(col++)).setCellValue(item.getPrecovendai().doubleValue());
            cell.setCellStyle(cellStyleDecimal);

            (cell = row.createCell(col++)).setCellValue(item.getPrecovenda().doubleValue());
            cell.setCellStyle(cellStyleDecimal);

            // LocalDateTime — converter para Date
            (cell = row.createCell(col++)).setCellValue(Timestamp.valueOf(item.getData()));
            // The cell above receives Timestamp.valueOf(...), a java.util.Date, so POI stores a
            // date serial that this style shows without seconds.
            cell.setCellStyle(cellStyleData);
        }

        // Opening the stream creates or truncates the target file; any failure while opening or
        // writing shows only the generic error alert.
        try (FileOutputStream out = new FileOutputStream(origem)) {
            workbook.write(out);
            workbook.close();
            mostrarExportacaoConcluida();
        } catch (Exception e) {
            mostrarErroExportacao();
        }
    }

    void mostrarExportacaoConcluida() {
        // Platform.runLater queues the alert on the JavaFX thread, so both alert methods work from
        // any thread; the alert's owner is the table's window.
        Platform.runLater(() -> Alerta.mostrarAlerta(jTable1.getScene().getWindow(), "Arquivo Excel criado com sucesso!"));
    }

    void mostrarErroExportacao() {
        Platform.runLater(() -> Alerta.mostrarAlerta(jTable1.getScene().getWindow(), "Erro ao gerar arquivo Excel!"));
    }
}
