/*
 * JavaFX controller for a stock-entry report screen: for a date range and a category it shows
 * received items in one table and received invoices in another, lets the user filter both with one
 * search box, and exports the item rows to an .xls sheet and either table to a PDF. On load,
 * initialize builds the columns, wires the buttons, fills the category list and sets default dates
 * before any query runs. gerar clamps the dates and stores them in dataInicial/dataFinal, then
 * carregar runs the query and wraps each result list in a FilteredList inside a SortedList.
 * filtrarTabela only changes the predicates of those filtered lists. Every export reads the
 * tables' current, filtered and sorted rows and the total shown in txCusto1.
 */
package relatorio.entradaestoque.controller;

import ajuste.layout.service.BotoesTemaInvertido;

import norvotor.ui.metodos.Datas;
import norvotor.ui.metodos.PDF;
import norvotor.ui.util.Alerta;
import norvotor.ui.util.FormatGeral;

import consultas.execucao.ConsultasLocais;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Locale;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.collections.transformation.SortedList;
import javafx.fxml.FXML;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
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

import relatorio.consulta.ConsultaEntradasEstoque;
import relatorio.entradaestoque.model.RelatorioEntradaEstoqueObjeto;
import relatorio.entradaestoque.service.RelatorioObdeViaService;

public class ObdeViaController {

    @FXML private Parent raizMenuRevisada;
    @FXML private DatePicker txAno1;
    @FXML private DatePicker txAno2;
    @FXML private ComboBox<String> txSegmento;
    @FXML private TextField txPequisa;
    @FXML private Button jButton1;
    @FXML private Button jButton3;
    @FXML private Button jButton4;
    @FXML private Button jButton5;
    /**
     * Holds the formatted invoice total after a load, or a dash after a failure; both PDF exports
     * print this text as it stands.
     */
    @FXML private TextField txCusto1;
    @FXML private TextField txCusto2;
    /**
     * Counts of the full query result for items and invoices; they are not updated when the search
     * box hides rows.
     */
    @FXML private Label txItens;
    @FXML private Label txItens1;
    @FXML private TableView<RelatorioEntradaEstoqueObjeto> tabela;
    @FXML private TableView<RelatorioEntradaEstoqueObjeto> tabela1;

    /**
     * Set only by gerar as ISO date strings; dataFinal is one day after the chosen end date, and
     * carregar parses it and subtracts that day again before querying.
     */
    public String dataInicial;
    public String dataFinal;

    private final RelatorioObdeViaService service = new RelatorioObdeViaService();

    /**
     * Null until the first successful load and set back to null when a load fails, which is why
     * filtrarTabela checks them before use.
     */
    private FilteredList<RelatorioEntradaEstoqueObjeto> filtroItens;
    private FilteredList<RelatorioEntradaEstoqueObjeto> filtroNotas;

    private Window stage;

    /**
     * Columns are built before data arrives, and the category list and dates are filled before the
     * first gerar, which reads both.
     */
    @FXML
    private void initialize() {
        BotoesTemaInvertido.instalar(raizMenuRevisada);
        inicializarTabela();
        inicializarTabelaNotas();

        iniciarEventos();

        carregarFiltro();
        definirDatasIniciais();

        // The runLater check waits until the view can be attached to a window; the report loads on
        // its own only if that window is already showing, otherwise the user starts it with
        // jButton3.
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
        // The search runs on every key release, so the filter follows each keystroke.
        jButton3.setOnAction(e -> gerar());
        txPequisa.setOnKeyReleased(e -> filtrarTabela());
        jButton1.setOnAction(e -> botaoExel());
        jButton4.setOnAction(e -> pdfItens());
        jButton5.setOnAction(e -> pdfNotas());
    }

    /**
     * The default range is the last month up to today, which already fits the one-year limit
     * enforced in gerar.
     */
    private void definirDatasIniciais() {
        LocalDate hoje = LocalDate.now();
        txAno2.setValue(hoje);
        txAno1.setValue(hoje.minusMonths(1));
    }

    private void carregarFiltro() {
        txSegmento.getItems().clear();
        txSegmento.getItems().add("TODOS");
        List<String> listaCategoria = ConsultasLocais.exigir(
                ConsultaEntradasEstoque.CATEGORIAS,
                new ConsultaEntradasEstoque.SemParametros()
        ).nomes();
        txSegmento.getItems().addAll(listaCategoria);
        txSegmento.getSelectionModel().selectFirst();
    }

    /**
     * Builds the ten item columns; each PropertyValueFactory name has to match a getter on
     * RelatorioEntradaEstoqueObjeto, or that column stays empty.
     */
    private void inicializarTabela() {
        tabela.getColumns().clear();
        TableColumn<RelatorioEntradaEstoqueObjeto, LocalDateTime> colDataHora = new TableColumn<>("Data hora");
        TableColumn<RelatorioEntradaEstoqueObjeto, String> colFornecedor = new TableColumn<>("Fornecedor");
        TableColumn<RelatorioEntradaEstoqueObjeto, String> colNotaFiscal = new TableColumn<>("Nota Fiscal");
        TableColumn<RelatorioEntradaEstoqueObjeto, String> colCodBarras = new TableColumn<>("Código de barras");
        TableColumn<RelatorioEntradaEstoqueObjeto, String> colCodProduto = new TableColumn<>("Código do produto");
        TableColumn<RelatorioEntradaEstoqueObjeto, String> colProduto = new TableColumn<>("Produto");
        TableColumn<RelatorioEntradaEstoqueObjeto, BigDecimal> colQuantidade = new TableColumn<>("Quantidade");
        TableColumn<RelatorioEntradaEstoqueObjeto, BigDecimal> colCustoUni = new TableColumn<>("Custo Uni");
        TableColumn<RelatorioEntradaEstoqueObjeto, BigDecimal> colCustoTotal = new TableColumn<>("Custo Total");
        TableColumn<RelatorioEntradaEstoqueObjeto, String> colFuncionario = new TableColumn<>("Funcionário");

        colDataHora.setCellValueFactory(new PropertyValueFactory<>("dataHora"));
        colFornecedor.setCellValueFactory(new PropertyValueFactory<>("fantasia"));
        colNotaFiscal.setCellValueFactory(new PropertyValueFactory<>("notaFiscal"));
        colCodBarras.setCellValueFactory(new PropertyValueFactory<>("codigoBarra"));
        colCodProduto.setCellValueFactory(new PropertyValueFactory<>("codigoFabricante"));
        colProduto.setCellValueFactory(new PropertyValueFactory<>("grupoProduto"));
        colQuantidade.setCellValueFactory(new PropertyValueFactory<>("quantidade"));
        colCustoUni.setCellValueFactory(new PropertyValueFactory<>("valor"));
        colCustoTotal.setCellValueFactory(new PropertyValueFactory<>("custoTotal"));
        colFuncionario.setCellValueFactory(new PropertyValueFactory<>("nome"));

        tabela.getColumns().addAll(colDataHora, colFornecedor, colNotaFiscal, colCodBarras, colCodProduto, colProduto, colQuantidade, colCustoUni, colCustoTotal, colFuncionario);

        // Only the date and the two money columns get formatters; quantity is shown with the
        // cell's default rendering.
        FormatGeral.formatoColLocalDateTime(colDataHora);
        FormatGeral.formatoColDinheiro(colCustoUni);
        FormatGeral.formatoColDinheiro(colCustoTotal);

        // Each column is bound to a tenth of the table width, so adding or removing a column also
        // means changing the divisor.
        for (TableColumn<?, ?> col : tabela.getColumns()) {
            col.prefWidthProperty().bind(tabela.widthProperty().divide(10));
        }
    }

    /**
     * Builds the five invoice columns; the "Valor Nota" column reads the same valor property that
     * the item table shows as unit cost.
     */
    private void inicializarTabelaNotas() {
        tabela1.getColumns().clear();
        TableColumn<RelatorioEntradaEstoqueObjeto, LocalDateTime> colDataHora = new TableColumn<>("Data hora");
        TableColumn<RelatorioEntradaEstoqueObjeto, String> colFornecedor = new TableColumn<>("Fornecedor");
        TableColumn<RelatorioEntradaEstoqueObjeto, String> colNotaFiscal = new TableColumn<>("Nota Fiscal");
        TableColumn<RelatorioEntradaEstoqueObjeto, BigDecimal> colValorNota = new TableColumn<>("Valor Nota");
        TableColumn<RelatorioEntradaEstoqueObjeto, String> colFuncionario = new TableColumn<>("Funcionário");

        colDataHora.setCellValueFactory(new PropertyValueFactory<>("dataHora"));
        colFornecedor.setCellValueFactory(new PropertyValueFactory<>("fantasia"));
        colNotaFiscal.setCellValueFactory(new PropertyValueFactory<>("notaFiscal"));
        colValorNota.setCellValueFactory(new PropertyValueFactory<>("valor"));
        colFuncionario.setCellValueFactory(new PropertyValueFactory<>("nome"));

        tabela1.getColumns().addAll(colDataHora, colFornecedor, colNotaFiscal, colValorNota, colFuncionario);

        FormatGeral.formatoColLocalDateTime(colDataHora);
        FormatGeral.formatoColDinheiro(colValorNota);

        // Widths are bound to one fifth each, matching the five columns.
        for (TableColumn<?, ?> col : tabela1.getColumns()) {
            col.prefWidthProperty().bind(tabela1.widthProperty().divide(5));
        }
    }

    /**
     * Clamps the range before querying: the end may not be after today, the start may not be after
     * the end, and the start may not be more than one year before the end. For example, with the
     * end at today and the start eighteen months back, the start becomes today minus one year.
     * Each clamped value is written back to its picker, so the screen shows the range actually
     * used. If a picker is empty, the resulting exception is printed and nothing is loaded.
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
            // The end is stored one day later, as an exclusive bound, and carregar turns it back
            // into the chosen day.
            dataInicial = ano1.toString();
            dataFinal = ano2.plusDays(1).toString();

            carregar();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void reset() {
        tabela.getItems().clear();
        tabela1.getItems().clear();
    }

    private void carregar() {
        try {
            ConsultaEntradasEstoque.Resultado resultado = ConsultasLocais.exigir(
                    ConsultaEntradasEstoque.CHAVE,
                    new ConsultaEntradasEstoque.Parametros(
                            LocalDate.parse(dataInicial),
                            LocalDate.parse(dataFinal).minusDays(1),
                            txSegmento.getValue()
                    )
            );

            List<RelatorioEntradaEstoqueObjeto> listaItens = resultado.itens();
            ObservableList<RelatorioEntradaEstoqueObjeto> dadosItens = FXCollections.observableArrayList(listaItens);
            // A new FilteredList starts with an accept-all predicate, so text typed in the search
            // box before the reload is not applied until the next key release.
            filtroItens = new FilteredList<>(dadosItens, b -> true);
            SortedList<RelatorioEntradaEstoqueObjeto> itensOrdenados = new SortedList<>(filtroItens);
            // Binding the sorted view's comparator to the table's lets clicks on the column
            // headers reorder the rows without touching the filtered list underneath.
            itensOrdenados.comparatorProperty().bind(tabela.comparatorProperty());
            tabela.setItems(itensOrdenados);
            txItens.setText(Integer.toString(listaItens.size()));

            List<RelatorioEntradaEstoqueObjeto> listaNotas = resultado.notas();
            ObservableList<RelatorioEntradaEstoqueObjeto> dadosNotas = FXCollections.observableArrayList(listaNotas);
            filtroNotas = new FilteredList<>(dadosNotas, b -> true);
            SortedList<RelatorioEntradaEstoqueObjeto> notasOrdenadas = new SortedList<>(filtroNotas);
            notasOrdenadas.comparatorProperty().bind(tabela1.comparatorProperty());
            tabela1.setItems(notasOrdenadas);
            txItens1.setText(Integer.toString(listaNotas.size()));

            // Both cost fields show the same valorNotas total from the result.
            BigDecimal total = resultado.valorNotas();
            txCusto1.setText(FormatGeral.formatoDecimal2(total));
            txCusto2.setText(FormatGeral.formatoDecimal2(total));

        } catch (Exception e) {
            // On failure both tables get empty lists and the filters become null, so the search
            // box does nothing until a load succeeds, and the exception message is shown in an
            // alert.
            tabela.setItems(FXCollections.observableArrayList());
            tabela1.setItems(FXCollections.observableArrayList());
            filtroItens = null;
            filtroNotas = null;
            txItens.setText("—");
            txItens1.setText("—");
            txCusto1.setText("—");
            txCusto2.setText("—");
            Alerta.mostrarAlerta(tabela.getScene() == null ? null : tabela.getScene().getWindow(), e.getMessage());
        }
    }

    /**
     * The same normalized text is applied to both tables; an empty search shows every row again.
     */
    private void filtrarTabela() {
        String filtro = normalizarFiltro(txPequisa.getText());
        if (filtroItens != null) {
            // The row text is normalized in the same way, so "123.456-7" typed in the box matches
            // a stored "1234567" and the reverse.
            filtroItens.setPredicate(item -> filtro.isEmpty() || textoFiltro(item).contains(filtro));
        }
        if (filtroNotas != null) {
            filtroNotas.setPredicate(item -> filtro.isEmpty() || textoFiltro(item).contains(filtro));
        }
    }

    /**
     * Joins raw and display forms of each value, such as the date in toString form and in
     * formatted form, so either spelling matches. Because fields are joined with single spaces, a
     * search containing a space can match across two neighbouring fields.
     */
    private String textoFiltro(RelatorioEntradaEstoqueObjeto item) {
        return normalizarFiltro(String.join(" ",
                valor(item.getDataHora()),
                FormatGeral.formatoDataHora(item.getDataHora()),
                valor(item.getFantasia()),
                valor(item.getNotaFiscal()),
                valor(item.getCodigoBarra()),
                valor(item.getCodigoFabricante()),
                valor(item.getGrupoProduto()),
                FormatGeral.formatoDecimalAte3(item.getQuantidade()),
                FormatGeral.formatoDecimal2(item.getValor()),
                FormatGeral.formatoDecimal2(item.getCustoTotal()),
                valor(item.getNome())
        ));
    }

    /**
     * Null values become empty strings so String.join does not insert the word "null" into the
     * searchable text.
     */
    private String valor(Object valor) {
        return valor == null ? "" : valor.toString();
    }

    /**
     * Upper-casing with Locale.ROOT makes the match case-insensitive without depending on the
     * machine locale. Dots, hyphens and slashes are removed so separators in codes and dates do
     * not affect matching; for example "12/05" becomes "1205".
     */
    private String normalizarFiltro(String texto) {
        if (texto == null) {
            return "";
        }
        return texto
                .toUpperCase(Locale.ROOT)
                .replace(".", "")
                .replace("-", "")
                .replace("/", "");
    }

    /**
     * Opens a save dialog that starts on the user's Desktop when that folder exists; cancelling
     * returns null and nothing is written.
     */
    private void botaoExel() {
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("Salvar como");
        FileChooser.ExtensionFilter filtroExcel = new FileChooser.ExtensionFilter("Planilha Excel (*.xls)", "*.xls");
        fileChooser.getExtensionFilters().add(filtroExcel);
        File dir = new File(System.getProperty("user.home"), "Desktop");
        if (dir.exists()) {
            fileChooser.setInitialDirectory(dir);
        }
        Stage stage = (Stage) jButton1.getScene().getWindow();
        File file = fileChooser.showSaveDialog(stage);
        if (file != null) {
            String caminho = file.getAbsolutePath();
            // The extension is added when missing, compared case-insensitively, so "relatorio"
            // becomes "relatorio.xls" and "A.XLS" is left as is.
            if (!caminho.toLowerCase().endsWith(".xls")) {
                caminho += ".xls";
            }
            exportarPlanilha(caminho);
        }
    }

    /**
     * Writes a header row and then one row per item currently in tabela, so the sheet follows the
     * active search and column sort. Numbers are stored as doubles with a two-decimal format, and
     * a null number becomes 0.0; the date is written as its toString text. Any exception,
     * including one from the file write, ends in the error alert.
     */
    public void exportarPlanilha(String origem) {
        try (HSSFWorkbook workbook = new HSSFWorkbook()) {
            CreationHelper createHelper = workbook.getCreationHelper();
            CellStyle styleDecimal = workbook.createCellStyle();
            styleDecimal.setDataFormat(createHelper.createDataFormat().getFormat("0.00"));
            HSSFSheet sheet = workbook.createSheet("Relatório 1");
            Row header = sheet.createRow(0);
            String[] colunas = {"Data hora", "Fornecedor", "Nota Fiscal", "Código de barras", "Código do produto", "Produto", "Quantidade", "Custo Uni", "Custo Total", "Funcionário"};
            for (int i = 0; i < colunas.length; i++) {
                header.createCell(i).setCellValue(colunas[i]);
            }
            int linha = 1;
            for (RelatorioEntradaEstoqueObjeto obj : tabela.getItems()) {
                Row row = sheet.createRow(linha++);
                row.createCell(0).setCellValue(obj.getDataHora() != null ? obj.getDataHora().toString() : "");
                row.createCell(1).setCellValue(obj.getFantasia());
                row.createCell(2).setCellValue(obj.getNotaFiscal());
                row.createCell(3).setCellValue(obj.getCodigoBarra());
                row.createCell(4).setCellValue(obj.getCodigoFabricante());
                row.createCell(5).setCellValue(obj.getGrupoProduto());
                Cell qtd = row.createCell(6);
                qtd.setCellValue(obj.getQuantidade() != null ? obj.getQuantidade().doubleValue() : 0.0);
                qtd.setCellStyle(styleDecimal);
                Cell custoUni = row.createCell(7);
                custoUni.setCellValue(obj.getValor() != null ? obj.getValor().doubleValue() : 0.0);
                custoUni.setCellStyle(styleDecimal);
                Cell custoTotal = row.createCell(8);
                custoTotal.setCellValue(obj.getCustoTotal() != null ? obj.getCustoTotal().doubleValue() : 0.0);
                custoTotal.setCellStyle(styleDecimal);
                row.createCell(9).setCellValue(obj.getNome());
            }
            // Auto-sizing runs after all rows exist because it measures the cell contents.
            for (int i = 0; i < colunas.length; i++) {
                sheet.autoSizeColumn(i);
            }
            // The stream is closed by its own try block before the success alert, so the file is
            // complete when the user is told it was created.
            try (FileOutputStream out = new FileOutputStream(origem)) {
                workbook.write(out);
            }
            Alerta.mostrarInfo(stage, "Sucesso", "Arquivo Excel criado com sucesso!");
        } catch (Exception e) {
            Alerta.mostrarAlerta(stage, "Erro", "Erro ao gerar o arquivo Excel.");
            e.printStackTrace();
        }
    }

    /**
     * Same dialog steps as the spreadsheet export, but with a .pdf filter and suffix.
     */
    private void pdfItens() {
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("Salvar como");
        FileChooser.ExtensionFilter filtroPdf = new FileChooser.ExtensionFilter("Arquivo PDF (*.pdf)", "*.pdf");
        fileChooser.getExtensionFilters().add(filtroPdf);
        File dir = new File(System.getProperty("user.home"), "Desktop");
        if (dir.exists()) {
            fileChooser.setInitialDirectory(dir);
        }
        Stage stage = (Stage) jButton4.getScene().getWindow();
        File file = fileChooser.showSaveDialog(stage);
        if (file != null) {
            String caminho = file.getAbsolutePath();
            if (!caminho.toLowerCase().endsWith(".pdf")) {
                caminho += ".pdf";
            }
            gerarPdfItens(caminho);
        }
    }

    /**
     * The header dates come from the pickers at export time, not from dataInicial/dataFinal. The
     * document must be created before the header and the body are added.
     */
    private void gerarPdfItens(String destino) {
        PDF pdf = new PDF();
        String dataInicio = Datas.dataView(txAno1.getValue());
        String dataFim = Datas.dataView(txAno2.getValue());
        pdf.criarPDF(destino);
        pdf.cabecalho("ENTRADA ESTOQUE (" + dataInicio + " Á " + dataFim + ")");
        carregarPdfItens(pdf);
    }

    /**
     * Adds the title and total, then a column legend only when there are rows, then two lines per
     * item, and closes the document last with finalizarPDF.
     */
    private void carregarPdfItens(PDF pdf) {
        pdf.addTexto(" ");
        pdf.addTexto("RELATÓRIO POR ITEM", pdf.font2);
        pdf.addTexto("CUSTO TOTAL   " + txCusto1.getText(), pdf.font3);
        ObservableList<RelatorioEntradaEstoqueObjeto> itens = tabela.getItems();
        if (!itens.isEmpty()) {
            pdf.addTexto(" ", pdf.font2);
            pdf.addTexto("DATA | FORNECEDOR | NOTA FISCAL | CÓD BARRAS | PRODUTO | QUANTIDADE | CUSTO UNI | CUSTO TL", pdf.font2);
        }
        for (RelatorioEntradaEstoqueObjeto obj : itens) {
            // The name is padded with fifty spaces and then cut to fifty characters: "ABC" becomes
            // "ABC" plus 47 spaces, and a 60-character name keeps its first 50.
            String produto = (obj.getGrupoProduto() + "                                                  ").substring(0, 50);
            // The numeric fields are padded to at least 8 characters. A formatted value wider than
            // that is kept whole, e.g. "12.345,67" stays "12.345,67".
            String quantidade = String.format("%-8s", FormatGeral.formatoDecimal2(obj.getQuantidade()));
            String custoUni = String.format("%-8s", FormatGeral.formatoDecimal2(obj.getValor()));
            String custoTotal = String.format("%-8s", FormatGeral.formatoDecimal2(obj.getCustoTotal()));
            // The first line of each item shows the date in toString form, the supplier and the
            // invoice number; the second line carries the barcode, product and amounts.
            pdf.addTexto(obj.getDataHora() + ": " + obj.getFantasia() + " - NF: " + obj.getNotaFiscal(), pdf.font3);
            pdf.addTexto(obj.getCodigoBarra() + " | " + produto + " | " + quantidade + " | " + custoUni + " | " + custoTotal, pdf.font3);
        }
        pdf.finalizarPDF();
        Alerta.mostrarInfo(stage, "Sucesso", "Arquivo PDF foi criado com sucesso!");
    }

    /**
     * Same dialog steps as the item PDF, but for the invoice table.
     */
    private void pdfNotas() {
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("Salvar como");
        FileChooser.ExtensionFilter filtroPdf = new FileChooser.ExtensionFilter("Arquivo PDF (*.pdf)", "*.pdf");
        fileChooser.getExtensionFilters().add(filtroPdf);
        File dir = new File(System.getProperty("user.home"), "Desktop");
        if (dir.exists()) {
            fileChooser.setInitialDirectory(dir);
        }
        Stage stage = (Stage) jButton5.getScene().getWindow();
        File file = fileChooser.showSaveDialog(stage);
        if (file != null) {
            String caminho = file.getAbsolutePath();
            if (!caminho.toLowerCase().endsWith(".pdf")) {
                caminho += ".pdf";
            }
            gerarPdfNotas(caminho);
        }
    }

    /**
     * Builds the same header as the item PDF from the current picker values, then hands the open
     * document to carregarPdfNotas, which closes it.
     */
    private void gerarPdfNotas(String destino) {
        PDF pdf = new PDF();
        String dataInicio = Datas.dataView(txAno1.getValue());
        String dataFim = Datas.dataView(txAno2.getValue());
        pdf.criarPDF(destino);
        pdf.cabecalho("ENTRADA ESTOQUE (" + dataInicio + " Á " + dataFim + ")");
        carregarPdfNotas(pdf);
    }

    /**
     * Same layout rules as carregarPdfItens but over tabela1's visible rows, one line per invoice. It
     * prints the same total from txCusto1.
     */
    private void carregarPdfNotas(PDF pdf) {
        pdf.addTexto(" ");
        pdf.addTexto("RELATÓRIO NOTAS FISCAIS ENTRADA", pdf.font2);
        pdf.addTexto("CUSTO TOTAL   " + txCusto1.getText(), pdf.font3);
        ObservableList<RelatorioEntradaEstoqueObjeto> itens = tabela1.getItems();
        if (!itens.isEmpty()) {
            pdf.addTexto(" ", pdf.font2);
            pdf.addTexto("DATA | FORNECEDOR | NOTA FISCAL | VALOR NOTA | FUNCIONÁRIO", pdf.font2);
        }
        for (RelatorioEntradaEstoqueObjeto obj : itens) {
            // Fixed widths: supplier 35, invoice 10, value 8, employee 15. Each text field is padded
            // with spaces and then cut to its width; the value is padded but never cut.
            String fornecedor = (obj.getFantasia() + "                                        ").substring(0, 35);
            String nf = (obj.getNotaFiscal() + "          ").substring(0, 10);
            String valorNota = String.format("%-8s", FormatGeral.formatoDecimal2(obj.getValor()));
            String funcionario = (obj.getNome() + "                    ").substring(0, 15);
            // The date is printed in its toString form, not through the table's date formatter.
            pdf.addTexto(obj.getDataHora() + " - " + fornecedor + " | NF: " + nf + " | " + valorNota + " | " + funcionario, pdf.font3);
        }
        // The document is closed only after every row has been added, and then the success message
        // is shown.
        pdf.finalizarPDF();
        Alerta.mostrarInfo(stage, "Sucesso", "Arquivo PDF foi criado com sucesso!");
    }
}
