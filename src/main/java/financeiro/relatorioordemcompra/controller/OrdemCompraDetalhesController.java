/*
 * JavaFX controller that shows one purchase order's header data and items, and exports them to an
 * .xls spreadsheet or a text-column PDF. After FXML injection, initialize builds the six table
 * columns and binds the table to one shared list. The caller must then call iniciarDetalhes, which
 * stores the id, fills the header labels and runs the detalhes query to refill the list and
 * recompute the item count and total. Both exports read that same list and the label texts, so
 * exporting before a successful load writes headers with no item rows.
 */
package financeiro.relatorioordemcompra.controller;

import ajuste.layout.service.BotoesTemaInvertido;

import norvotor.ui.util.Alerta;
import norvotor.ui.util.FormatGeral;

import consultas.execucao.ConsultasLocais;

import financeiro.relatorioordemcompra.consulta.ConsultaDetalhesOrdemCompra;
import financeiro.relatorioordemcompra.model.OrdemCompraDetalhesItemModel;
import financeiro.relatorioordemcompra.service.OrdemCompraService;

import java.math.BigDecimal;
import java.util.List;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.Parent;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;

public class OrdemCompraDetalhesController {
    
    @FXML private Parent raizMenuRevisada;
    @FXML private javafx.scene.control.Label jLabel1;
    @FXML private javafx.scene.control.Label jLabel3;
    @FXML private javafx.scene.control.Label jLabel5;
    @FXML private javafx.scene.control.Label txFornecedor;
    @FXML private javafx.scene.control.Label txObservação;
    @FXML private javafx.scene.control.Label txPrevisaoEntrada;
    @FXML private javafx.scene.control.Button jButton4;
    @FXML private javafx.scene.control.Button jButton3;
    @FXML private TableView<OrdemCompraDetalhesItemModel> jTable1;
    @FXML private javafx.scene.control.Label txItens;
    @FXML private javafx.scene.control.Label txValorTotal;

    /**
     * The table is bound to this list and carregar replaces its contents, so both exports iterate
     * exactly the rows shown on screen.
     */
    private final ObservableList<OrdemCompraDetalhesItemModel> lista = FXCollections.observableArrayList();
    /**
     * Kept as text and parsed with Integer.parseInt in carregar; a non-numeric id throws there and
     * ends in the error alert.
     */
    private String idOrdem;
    private OrdemCompraService service = new OrdemCompraService();

    @FXML
    public void initialize() {
        BotoesTemaInvertido.instalar(raizMenuRevisada);
        inicializarTabela();
        jTable1.setItems(lista);
        iniciarEvento();
    }
    private void iniciarEvento(){
        jButton4.setOnAction(e -> exportarExcel());
        jButton3.setOnAction(e -> exportarPDF());
    }
    /**
     * Call only after the FXML is loaded, because it writes to injected labels. The valorTotal
     * passed in is shown first, but carregar overwrites it with the total computed from the items
     * when the query succeeds.
     */
    public void iniciarDetalhes(String id, String fornecedor, String observacao, String previsaoEntrada, String valorTotal) {

        this.idOrdem = id;
        txFornecedor.setText(fornecedor);
        txObservação.setText(observacao);
        txPrevisaoEntrada.setText(previsaoEntrada);
        txValorTotal.setText("Valor Total: " + valorTotal);

        carregar();
    }

    private void inicializarTabela() {

        // Clearing first drops any columns declared in FXML, so only these six appear, in this
        // order.
        jTable1.getColumns().clear();

        TableColumn<OrdemCompraDetalhesItemModel, String> colCodBarras = new TableColumn<>("Cód Barras");
        TableColumn<OrdemCompraDetalhesItemModel, String> colCodProduto = new TableColumn<>("Cód Produto");
        TableColumn<OrdemCompraDetalhesItemModel, String> colProduto = new TableColumn<>("Produto");

        TableColumn<OrdemCompraDetalhesItemModel, BigDecimal> colQuantidade = new TableColumn<>("Quantidade");
        TableColumn<OrdemCompraDetalhesItemModel, BigDecimal> colValor = new TableColumn<>("Valor");
        TableColumn<OrdemCompraDetalhesItemModel, BigDecimal> colValorTotal = new TableColumn<>("Valor Total");

        // PropertyValueFactory looks up each name on the item model by reflection at render time;
        // a name with no matching property shows empty cells instead of failing.
        colCodBarras.setCellValueFactory(new PropertyValueFactory<>("codBarras"));
        colCodProduto.setCellValueFactory(new PropertyValueFactory<>("codProduto"));
        colProduto.setCellValueFactory(new PropertyValueFactory<>("produto"));
        colQuantidade.setCellValueFactory(new PropertyValueFactory<>("quantidade"));
        colValor.setCellValueFactory(new PropertyValueFactory<>("valor"));
        colValorTotal.setCellValueFactory(new PropertyValueFactory<>("valorTotal"));

        colCodBarras.setPrefWidth(150);
        colCodProduto.setPrefWidth(120);
        colProduto.setPrefWidth(350);
        colQuantidade.setPrefWidth(120);
        colValor.setPrefWidth(120);
        colValorTotal.setPrefWidth(140);
        // Only the value, total and quantity columns get formatting (money, money, up to three
        // decimals); the code and name columns show raw text.
        FormatGeral.formatoColDinheiro(colValor);
        FormatGeral.formatoColDinheiro(colValorTotal);
        FormatGeral.formatoColDecimalAte3(colQuantidade);

        jTable1.getColumns().addAll(
                colCodBarras,
                colCodProduto,
                colProduto,
                colQuantidade,
                colValor,
                colValorTotal
        );

        // With the unconstrained policy, columns keep their preferred widths and the table scrolls
        // horizontally instead of shrinking them.
        jTable1.setColumnResizePolicy(TableView.UNCONSTRAINED_RESIZE_POLICY);
    }

    private void carregar() {

        // Cleared before querying, so a failed load leaves the table empty instead of showing a
        // previous order's items.
        lista.clear();

        try {
            // Runs the query registered under the detalhes CHAVE with the parsed id; ids of zero
            // or below are refused by that query's validation.
            lista.addAll(ConsultasLocais.exigir(ConsultaDetalhesOrdemCompra.CHAVE,
                    new ConsultaDetalhesOrdemCompra.Parametros(Integer.parseInt(idOrdem))).itens());

            txItens.setText(lista.size() + " Itens");

            // The total is recomputed from the loaded items. Example: item totals 10.00 and 5.50
            // give "Valor Total: " plus 15.50 formatted as money.
            txValorTotal.setText("Valor Total: " +
                    FormatGeral.formatoDinheiro(totalizar(lista)));

        } catch (Exception e) {
            // Any failure, whether parsing, validation or database, is printed and shown as one
            // generic alert; txItens and txValorTotal keep their earlier text.
            e.printStackTrace();
            Alerta.mostrarAlerta(jTable1.getScene().getWindow(),
                    "Erro ao carregar detalhes da ordem de compra");
        }
    }

    private void exportarExcel() {
        javafx.stage.FileChooser fc = new javafx.stage.FileChooser();
        fc.setTitle("Salvar planilha");
        fc.getExtensionFilters().add(new javafx.stage.FileChooser.ExtensionFilter("Planilha Excel (*.xls)", "*.xls"));
        fc.setInitialFileName("ordem_compra.xls");
        configurarDiretorioDesktop(fc);

        java.io.File arquivo = fc.showSaveDialog(jButton4.getScene().getWindow());
        if (arquivo != null) {
            // Adds .xls when the user left it off, then writes the file on the UI thread. An
            // IOException surfaces as a RuntimeException, so the success alert below is not shown.
            exportarPlanilha(arquivoComExtensao(arquivo, ".xls"));
            Alerta.mostrarAlerta(jButton4.getScene().getWindow(), "Planilha gerada com sucesso!");
        }
    }
    /**
     * Builds an HSSF (.xls) workbook with a header row and one row per item in lista, then writes
     * it to arquivo.
     */
    public void exportarPlanilha(java.io.File arquivo) {
        org.apache.poi.hssf.usermodel.HSSFWorkbook workbook = new org.apache.poi.hssf.usermodel.HSSFWorkbook();
        
        org.apache.poi.ss.usermodel.CellStyle estiloQuantidade = workbook.createCellStyle();
        org.apache.poi.ss.usermodel.CreationHelper createHelper = workbook.getCreationHelper();
        // The format "0.###" shows up to three decimals, matching the table's quantity column;
        // money cells use "0.00".
        estiloQuantidade.setDataFormat(createHelper.createDataFormat().getFormat("0.###"));

        org.apache.poi.ss.usermodel.CellStyle estiloValor = workbook.createCellStyle();
        estiloValor.setDataFormat(createHelper.createDataFormat().getFormat("0.00"));

        org.apache.poi.hssf.usermodel.HSSFSheet sheet = workbook.createSheet("Detalhe Ordem Compra");

        org.apache.poi.ss.usermodel.Row header = sheet.createRow(0);
        header.createCell(0).setCellValue("Código de Barras");
        header.createCell(1).setCellValue("Código Produto");
        header.createCell(2).setCellValue("Produto");
        header.createCell(3).setCellValue("Quantidade");
        header.createCell(4).setCellValue("Valor");
        header.createCell(5).setCellValue("Valor Total");

        // Data starts at row 1 because row 0 holds the header.
        int rowIndex = 1;

        for (OrdemCompraDetalhesItemModel item : lista) {

            org.apache.poi.ss.usermodel.Row row = sheet.createRow(rowIndex++);

            row.createCell(0).setCellValue(item.getCodBarras());
            row.createCell(1).setCellValue(item.getCodProduto());
            row.createCell(2).setCellValue(item.getProduto());
            
            org.apache.poi.ss.usermodel.Cell cellQtd = row.createCell(3);
            // A null quantity, value or total is written as 0; values are converted to double, so
            // digits beyond double precision are lost.
            cellQtd.setCellValue(item.getQuantidade() != null ? item.getQuantidade().doubleValue() : 0);
            cellQtd.setCellStyle(estiloQuantidade);

            org.apache.poi.ss.usermodel.Cell cellValor = row.createCell(4);
            cellValor.setCellValue(item.getValor() != null ? item.getValor().doubleValue() : 0);
            cellValor.setCellStyle(estiloValor);

            org.apache.poi.ss.usermodel.Cell cellTotal = row.createCell(5);
            cellTotal.setCellValue(item.getValorTotal() != null ? item.getValorTotal().doubleValue() : 0);
            cellTotal.setCellStyle(estiloValor);
        }

        // Six columns match header cells 0 to 5. Sizing runs after all rows are written, so the
        // widths fit the data.
        for (int i = 0; i < 6; i++) {
            sheet.autoSizeColumn(i);
        }

        try (java.io.FileOutputStream out = new java.io.FileOutputStream(arquivo)) {
            workbook.write(out);
            workbook.close();
        } catch (java.io.IOException e) {
            // Wrapped as unchecked, so the exception propagates through the button's action
            // handler.
            throw new RuntimeException("Erro ao gerar planilha", e);
        }
    }

    private void exportarPDF() {
        javafx.stage.FileChooser fc = new javafx.stage.FileChooser();
        fc.setTitle("Salvar PDF");
        fc.getExtensionFilters().add(new javafx.stage.FileChooser.ExtensionFilter("Arquivo PDF (*.pdf)", "*.pdf"));
        fc.setInitialFileName("ordem_compra.pdf");
        configurarDiretorioDesktop(fc);

        java.io.File arquivo = fc.showSaveDialog(jButton3.getScene().getWindow());
        if (arquivo != null) {
            // Adds .pdf when missing, then generates the file; the success alert only appears if
            // gerarPDF returns normally.
            gerarPDF(arquivoComExtensao(arquivo, ".pdf"));
            Alerta.mostrarAlerta(jButton3.getScene().getWindow(), "PDF gerado com sucesso!");
        }
    }
    /**
     * Header lines are taken from the label texts, so the PDF shows whatever carregar last set,
     * including the computed total.
     */
    private void gerarPDF(java.io.File arquivo) {
        norvotor.ui.metodos.PDF pdf = new norvotor.ui.metodos.PDF();
        pdf.criarPDF(arquivo.getAbsolutePath());
        pdf.cabecalho("ORDEM DE COMPRA");

        pdf.addTexto(" ");

        pdf.addTexto("FORNECEDOR: " + txFornecedor.getText(), pdf.font3);
        pdf.addTexto("OBSERVAÇÃO: " + txObservação.getText(), pdf.font3);
        pdf.addTexto("PREVISÃO ENTRADA: " + txPrevisaoEntrada.getText(), pdf.font3);
        pdf.addTexto(txValorTotal.getText(), pdf.font3);
        pdf.addTexto(" ");

        pdf.addTexto(
            "CódBarras     CódProduto  Produto                     Quantidade  ValorUnit     ValorTotal",
            pdf.font3
        );

        for (OrdemCompraDetalhesItemModel item : lista) {

            String c1 = item.getCodBarras() != null ? item.getCodBarras() : "";
            String c2 = item.getCodProduto() != null ? item.getCodProduto() : "";
            String c3 = item.getProduto() != null ? item.getProduto() : "";

            String c4 = FormatGeral.formatoDecimalAte3(item.getQuantidade());
            String c5 = FormatGeral.formatoDinheiro(item.getValor());
            String c6 = FormatGeral.formatoDinheiro(item.getValorTotal());

            // Pads fields on the right to fixed widths of 14, 12, 28, 14, 12 and 14 characters.
            // Codes longer than their width are not cut, so they push the following columns to the
            // right.
            c1 = String.format("%-14s", c1);
            c2 = String.format("%-12s", c2);
            // Names longer than 28 characters are cut to 27; for example, a 40-character name
            // keeps its first 27 characters, and padding adds one space before the quantity.
            c3 = c3.length() > 28 ? c3.substring(0, 27) : c3;
            c3 = String.format("%-28s", c3);
            c4 = String.format("%-14s", c4);
            c5 = String.format("%-12s", c5);
            c6 = String.format("%-14s", c6);

            pdf.addTexto(
                c1 + c2 + c3 + c4 + c5 + c6,
                pdf.font3
            );
        }

        pdf.finalizarPDF();
    }

    /**
     * Skips a null list, null items and null totals, and an empty list gives ZERO. Example: totals
     * 10.00, null and 2.50 sum to 12.50.
     */
    static BigDecimal totalizar(List<OrdemCompraDetalhesItemModel> itens) {
        BigDecimal total = BigDecimal.ZERO;
        if (itens == null) return total;
        for (OrdemCompraDetalhesItemModel item : itens) {
            if (item != null && item.getValorTotal() != null) total = total.add(item.getValorTotal());
        }
        return total;
    }

    static java.io.File arquivoComExtensao(java.io.File arquivo, String extensao) {
        // A null file, a null extension or a blank extension returns the argument unchanged.
        if (arquivo == null || extensao == null || extensao.isBlank()) return arquivo;
        String caminho = arquivo.getAbsolutePath();
        // The match ignores case, so "pedido.XLS" is kept as it is, while "pedido" becomes
        // "pedido.xls" on its absolute path.
        if (caminho.toLowerCase().endsWith(extensao.toLowerCase())) return arquivo;
        return new java.io.File(caminho + extensao);
    }

    private void configurarDiretorioDesktop(javafx.stage.FileChooser fc) {
        java.io.File desktop = new java.io.File(System.getProperty("user.home"), "Desktop");
        // When the home folder has no Desktop directory, the chooser keeps its default starting
        // folder.
        if (desktop.exists()) fc.setInitialDirectory(desktop);
    }
}
