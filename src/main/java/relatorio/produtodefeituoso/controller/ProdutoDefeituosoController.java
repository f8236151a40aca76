/*
 * JavaFX screen that lists the records returned by the DEFEITOS historical query for a date range
 * and exports them to an .xls sheet. initialize builds nine table columns, wires the two buttons
 * and sets the range from one month ago to today. Once the window is showing, it runs gerar
 * automatically. gerar clamps the picked dates and stores them as ISO strings in dataInicial and
 * dataFinal. carregarTabela parses those strings, runs the query and fills the table, the item
 * count and the loss total. ExportarPlanilha writes whatever items the table currently holds,
 * without querying again.
 */
package relatorio.produtodefeituoso.controller;

import ajuste.layout.service.BotoesTemaInvertido;

import norvotor.ui.util.Alerta;
import norvotor.ui.util.FormatGeral;

import consultas.execucao.ConsultasLocais;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.List;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.stage.FileChooser;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CreationHelper;
import org.apache.poi.ss.usermodel.Row;

import relatorio.consulta.ConsultasHistoricos;
import relatorio.produtodefeituoso.model.RelatorioDefeituosoObjeto;
import relatorio.produtodefeituoso.service.RelatorioDefeituosoService;

public class ProdutoDefeituosoController {

    @FXML
    private Parent raizMenuRevisada;
    @FXML
    private DatePicker txAno1, txAno2;
    @FXML
    private Button jButton1, jButton2;
    @FXML
    private TextField txMargem;
    @FXML
    private Label txItens;
    @FXML
    private TableView<RelatorioDefeituosoObjeto> tabela;

    /**
     * ISO yyyy-MM-dd strings written by gerar; carregarTabela parses them, so it needs gerar to
     * have run first, or the parse fails into its alert branch.
     */
    private String dataInicial, dataFinal;
    private final RelatorioDefeituosoService service = new RelatorioDefeituosoService();
    /**
     * Assigned later on the FX thread; until then it is null and serves as the owner for alerts
     * and the save dialog.
     */
    private Stage stage;

    @FXML
    private void initialize() {
        BotoesTemaInvertido.instalar(raizMenuRevisada);
        // The scene is not yet attached while initialize runs, so the window is looked up in a
        // task queued to run afterwards.
        Platform.runLater(() -> stage = (Stage) jButton1.getScene().getWindow());
        inicializarTabela();
        iniciarEventos();
        definirDatasPadrao();
        // Queued after the stage lookup, so stage is set by the time gerar runs; if the root is
        // not in a showing window at that moment, nothing loads until jButton1 is pressed.
        Platform.runLater(() -> {
            if (raizMenuRevisada.getScene() != null) {
                Window janela = raizMenuRevisada.getScene().getWindow();
                if (janela != null && janela.isShowing()) {
                    gerar();
                }
            }
        });
    }

    private void iniciarEventos() {
        jButton1.setOnAction(e -> gerar());
        jButton2.setOnAction(e -> exportarExcel());
    }

    private void definirDatasPadrao() {
        LocalDate hoje = LocalDate.now();
        txAno2.setValue(hoje);
        // minusMonths clamps to the last valid day, so from the 31st it lands on the 30th when the
        // previous month has 30 days.
        txAno1.setValue(hoje.minusMonths(1));
    }

    private void inicializarTabela() {
        tabela.getColumns().clear();

        TableColumn<RelatorioDefeituosoObjeto, BigDecimal> colQuantidade = new TableColumn<>("Quantidade");
        TableColumn<RelatorioDefeituosoObjeto, String> colCodBarras = new TableColumn<>("Código de barras");
        TableColumn<RelatorioDefeituosoObjeto, String> colCodProduto = new TableColumn<>("Código do produto");
        TableColumn<RelatorioDefeituosoObjeto, String> colProduto = new TableColumn<>("Produto");
        TableColumn<RelatorioDefeituosoObjeto, String> colCaracteristica = new TableColumn<>("Característica");
        TableColumn<RelatorioDefeituosoObjeto, BigDecimal> colPrejuizo = new TableColumn<>("Prejuízo");
        TableColumn<RelatorioDefeituosoObjeto, LocalDateTime> colDataHora = new TableColumn<>("Data hora");
        TableColumn<RelatorioDefeituosoObjeto, String> colFuncionario = new TableColumn<>("Funcionário");
        TableColumn<RelatorioDefeituosoObjeto, String> colJustificativa = new TableColumn<>("Justificativa");

        // These names must match getters on RelatorioDefeituosoObjeto such as getCodigoBarra; a
        // misspelled name compiles and just leaves that column empty.
        colQuantidade.setCellValueFactory(new PropertyValueFactory<>("quantidade"));
        colCodBarras.setCellValueFactory(new PropertyValueFactory<>("codigoBarra"));
        colCodProduto.setCellValueFactory(new PropertyValueFactory<>("codigoFabricante"));
        colProduto.setCellValueFactory(new PropertyValueFactory<>("grupoProduto"));
        colCaracteristica.setCellValueFactory(new PropertyValueFactory<>("caracteristicasProduto"));
        colPrejuizo.setCellValueFactory(new PropertyValueFactory<>("prejuizo"));
        colDataHora.setCellValueFactory(new PropertyValueFactory<>("horadata"));
        colFuncionario.setCellValueFactory(new PropertyValueFactory<>("nome"));
        colJustificativa.setCellValueFactory(new PropertyValueFactory<>("relatorio"));

        tabela.getColumns().addAll(colQuantidade, colCodBarras, colCodProduto,
                colProduto, colCaracteristica, colPrejuizo, colDataHora, colFuncionario, colJustificativa);

        for (TableColumn<?, ?> col : tabela.getColumns()) {
            // Each of the nine columns takes a ninth of the table width and follows it on resize.
            col.prefWidthProperty().bind(tabela.widthProperty().divide(9));
        }

        FormatGeral.formatoColLocalDateTime(colDataHora);
    }

    /**
     * The end date is pulled back to today if it is later. The start date is kept no later than
     * the end and no more than one year before it. For example, a start 18 months back moves to
     * exactly one year before the end. Any exception, such as an empty picker, ends silently and
     * leaves the table as it was.
     */
    private void gerar() {
        try {
            LocalDate hoje = LocalDate.now();
            LocalDate ano1 = txAno1.getValue();
            LocalDate ano2 = txAno2.getValue();

            if (ano2.isAfter(hoje)) {
                ano2 = hoje;
                txAno2.setValue(ano2);
            }
            if (ano1.isAfter(ano2)) {
                ano1 = ano2;
                txAno1.setValue(ano1);
            }
            LocalDate ano1Minimo = ano2.minusYears(1);
            if (ano1.isBefore(ano1Minimo)) {
                ano1 = ano1Minimo;
                txAno1.setValue(ano1);
            }

            // LocalDate.toString yields ISO text, which LocalDate.parse in carregarTabela reads
            // back unchanged.
            dataInicial = ano1.toString();
            dataFinal = ano2.toString();

            limpaTabels();
            carregarTabela();

        } catch (Exception ignored) {
        }
    }

    private void limpaTabels() {
        tabela.getItems().clear();
    }

    public void carregarTabela() {
        limpaTabels();
        BigDecimal estorno = BigDecimal.ZERO;

        try {
            // The total loss comes from the query result itself, not from summing the rows here.
            var resultado = ConsultasLocais.exigir(
                    ConsultasHistoricos.DEFEITOS,
                    new ConsultasHistoricos.Periodo(
                            LocalDate.parse(dataInicial),
                            LocalDate.parse(dataFinal)));
            List<RelatorioDefeituosoObjeto> listaItens = resultado.itens();
            ObservableList<RelatorioDefeituosoObjeto> dados
                    = FXCollections.observableArrayList(listaItens);
            tabela.setItems(dados);
            estorno = resultado.prejuizo();

            txItens.setText(Integer.toString(listaItens.size()));
            txMargem.setText(FormatGeral.formatoDecimal2(estorno));

        } catch (Exception e) {
            tabela.getItems().clear();
            txItens.setText("—");
            txMargem.setText("—");
            Alerta.mostrarAlerta(stage, e.getMessage());
        }
    }

    private void exportarExcel() {
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("Salvar como");

        // The Desktop folder under the user's home is offered as the start folder only if it
        // exists; otherwise the dialog uses its own default.
        File desktop = new File(System.getProperty("user.home"), "Desktop");
        if (desktop.exists()) {
            fileChooser.setInitialDirectory(desktop);
        }

        fileChooser.getExtensionFilters().add(
                new FileChooser.ExtensionFilter("Planilha Excel (*.xls)", "*.xls")
        );

        File arquivo = fileChooser.showSaveDialog(stage);
        if (arquivo != null) {
            String caminho = arquivo.getAbsolutePath();
            // The extension check ignores case, so "Lista.XLS" is kept as is while "lista" becomes
            // "lista.xls".
            if (!caminho.toLowerCase().endsWith(".xls")) {
                caminho += ".xls";
            }
            ExportarPlanilha(caminho);
        }
    }

    /**
     * Writes a header row, then one row per table item in display order. Null quantity, loss or
     * date cells are created empty and unstyled. An IOException is printed and reported in an
     * alert; other exceptions propagate to the caller.
     */
    public void ExportarPlanilha(String origem) {
        if (tabela.getItems().isEmpty()) {
            Alerta.mostrarAlerta(stage, "Não há dados para exportar.");
            return;
        }

        try (HSSFWorkbook workbook = new HSSFWorkbook()) {
            CreationHelper createHelper = workbook.getCreationHelper();

            CellStyle styleQuantidade = workbook.createCellStyle();
            // Quantities show up to three decimals, losses exactly two, and dates as
            // day/month/year hour:minute.
            styleQuantidade.setDataFormat(createHelper.createDataFormat().getFormat("0.###"));

            CellStyle styleValor = workbook.createCellStyle();
            styleValor.setDataFormat(createHelper.createDataFormat().getFormat("0.00"));

            CellStyle styleData = workbook.createCellStyle();
            styleData.setDataFormat(createHelper.createDataFormat().getFormat("dd/MM/yyyy HH:mm"));

            HSSFSheet sheet = workbook.createSheet("Produto com prejuízo");

            Row row = sheet.createRow(0);
            row.createCell(0).setCellValue("Quantidade");
            row.createCell(1).setCellValue("Código de barras");
            row.createCell(2).setCellValue("Código Produto");
            row.createCell(3).setCellValue("Produto");
            row.createCell(4).setCellValue("Característica");
            row.createCell(5).setCellValue("Prejuízo");
            row.createCell(6).setCellValue("Data hora");
            row.createCell(7).setCellValue("Funcionário");
            row.createCell(8).setCellValue("Justificativa");

            int linha = 1;
            for (RelatorioDefeituosoObjeto obj : tabela.getItems()) {
                row = sheet.createRow(linha++);

                Cell c0 = row.createCell(0);
                if (obj.getQuantidade() != null) {
                    c0.setCellValue(obj.getQuantidade().doubleValue());
                    c0.setCellStyle(styleQuantidade);
                }

                row.createCell(1).setCellValue(obj.getCodigoBarra());
                row.createCell(2).setCellValue(obj.getCodigoFabricante());
                row.createCell(3).setCellValue(obj.getGrupoProduto());
                row.createCell(4).setCellValue(obj.getCaracteristicasProduto());

                Cell c5 = row.createCell(5);
                if (obj.getPrejuizo() != null) {
                    c5.setCellValue(obj.getPrejuizo().doubleValue());
                    c5.setCellStyle(styleValor);
                }

                Cell c6 = row.createCell(6);
                if (obj.getHoradata() != null) {
                    // Converting through Timestamp lets POI store a real spreadsheet date, which
                    // styleData then formats.
                    c6.setCellValue(Timestamp.valueOf(obj.getHoradata()));
                    c6.setCellStyle(styleData);
                }

                row.createCell(7).setCellValue(obj.getNome());
                row.createCell(8).setCellValue(obj.getRelatorio());
            }

            // Auto-sizing runs after all rows are written so each of the nine columns fits its
            // widest value.
            for (int i = 0; i <= 8; i++) {
                sheet.autoSizeColumn(i);
            }

            // The file is opened only after the workbook is complete; FileOutputStream replaces
            // any existing file at that path.
            try (FileOutputStream out = new FileOutputStream(new File(origem))) {
                workbook.write(out);
            }
            Alerta.mostrarAlerta(stage, "Arquivo Excel criado com sucesso!");

        } catch (IOException e) {
            e.printStackTrace();
            Alerta.mostrarAlerta(stage, "Erro ao gerar o arquivo Excel!");
        }
    }

}
