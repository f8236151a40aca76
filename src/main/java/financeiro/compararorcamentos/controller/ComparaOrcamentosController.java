/*
 * Compares purchase quotes from several suppliers on one JavaFX screen. Each import asks for a
 * supplier through a dialog, reads an Excel sheet into rows tagged with that supplier, and adds
 * them to listaOriginal. Comparing keeps one row per product (the lowest unit cost) in
 * listaMenoresPrecos and locks further imports. The table always shows lista, which every view and
 * filter rewrites; the export writes whatever lista holds at that moment. Import must come before
 * compare, and filtering by the second combo only works after a comparison.
 */
package financeiro.compararorcamentos.controller;

import ajuste.layout.service.BotoesTemaInvertido;

import norvotor.ui.metodos.Datas;
import norvotor.ui.metodos.FabioUtil;
import norvotor.ui.util.Alerta;
import norvotor.ui.util.FormatGeral;
import norvotor.ui.util.JanelaAuxiliar;

import financeiro.compararorcamentos.model.OrcamentoObjeto;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

public class ComparaOrcamentosController {

    @FXML
    private Parent raizMenuRevisada;
    @FXML
    private Button btImportar;
    @FXML
    private Button btComparar;
    @FXML
    private Button jButton4;
    @FXML
    private ComboBox<String> jComboBox3;
    @FXML
    private ComboBox<String> jComboBox1;
    @FXML
    private Label jLabel2, jLabel4, jLabel1;
    @FXML
    private TableView<OrcamentoObjeto> tbl_orcamentos;

    /**
     * Backing list of the table, set once in initialize; every view replaces its contents instead
     * of replacing the list, so the binding stays live.
     */
    private final ObservableList<OrcamentoObjeto> lista = FXCollections.observableArrayList();
    private Stage stage;

    /**
     * Supplier name picked in the last dialog; it is stamped on every row read by the next import.
     */
    private String fornecedorSelecionado;
    /**
     * Result of the last comparison, one row per product name.
     */
    private final ObservableList<OrcamentoObjeto> listaMenoresPrecos = FXCollections.observableArrayList();
    /**
     * Gates the lowest-price filter and the deletion from listaMenoresPrecos; set only by
     * compararOrcamentos and cleared only by resetarComparacao.
     */
    private boolean orcamentoFoiComparado = false;
    /**
     * Every imported row from every supplier, kept across imports; it is the source for comparing
     * and for the supplier filter.
     */
    private final ObservableList<OrcamentoObjeto> listaOriginal = FXCollections.observableArrayList();

    @FXML
    private void initialize() {
        BotoesTemaInvertido.instalar(raizMenuRevisada);
        // The scene is not attached yet while initialize runs, so the window is read on a later
        // pulse; until then stage is null.
        Platform.runLater(() -> stage = (Stage) tbl_orcamentos.getScene().getWindow());

        inicializarTabela();
        iniciarEvento();
        configurarMenuContexto();

        tbl_orcamentos.setItems(lista);
        // Puts the screen in its start state: only import enabled, the supplier filter hidden,
        // totals at zero.
        resetarComparacao();

    }

    private void iniciarEvento() {
        btImportar.setOnAction(e -> btImportarAction());
        btComparar.setOnAction(e -> compararOrcamentos());
        jComboBox1.setOnAction(e -> filtrarPorFornecedorListaOriginal());
        jComboBox3.setOnAction(e -> filtrarPorFornecedorMenorPreco());
        jButton4.setOnAction(e -> exportarParaExcel());
    }

    private void inicializarTabela() {

        // Any columns declared in the FXML are dropped so the table has exactly these six.
        tbl_orcamentos.getColumns().clear();

        TableColumn<OrcamentoObjeto, String> colCodBarras = new TableColumn<>("Código de Barras");
        TableColumn<OrcamentoObjeto, String> colProduto = new TableColumn<>("Produto");
        TableColumn<OrcamentoObjeto, BigDecimal> colQuantidade = new TableColumn<>("Quantidade a ser comprada");
        TableColumn<OrcamentoObjeto, BigDecimal> colCustoUnit = new TableColumn<>("Custo Unitário");
        TableColumn<OrcamentoObjeto, BigDecimal> colCustoTotal = new TableColumn<>("Custo Total");
        TableColumn<OrcamentoObjeto, String> colFornecedor = new TableColumn<>("Fornecedor");

        // PropertyValueFactory resolves each name through the matching getter or property of
        // OrcamentoObjeto; a misspelled name gives empty cells, not an error.
        colCodBarras.setCellValueFactory(new PropertyValueFactory<>("codBarras"));
        colProduto.setCellValueFactory(new PropertyValueFactory<>("produto"));
        colQuantidade.setCellValueFactory(new PropertyValueFactory<>("quantidade"));
        colCustoUnit.setCellValueFactory(new PropertyValueFactory<>("custoUnitario"));
        colCustoTotal.setCellValueFactory(new PropertyValueFactory<>("custoTotal"));
        colFornecedor.setCellValueFactory(new PropertyValueFactory<>("fornecedor"));

        colCodBarras.setPrefWidth(180);
        colProduto.setPrefWidth(300);
        colQuantidade.setPrefWidth(200);
        colCustoUnit.setPrefWidth(150);
        colCustoTotal.setPrefWidth(150);
        colFornecedor.setPrefWidth(250);

        tbl_orcamentos.getColumns().addAll(
                colCodBarras,
                colProduto,
                colQuantidade,
                colCustoUnit,
                colCustoTotal,
                colFornecedor
        );

        tbl_orcamentos.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
    }

    /**
     * Opens the supplier picker, wires its callback, and on a choice goes straight to the file
     * chooser, so a supplier is always known before a sheet is read.
     */
    private void btImportarAction() {
        try {
            JanelaAuxiliar janelaAuxiliar = new JanelaAuxiliar(stage);
            janelaAuxiliar.show(
                    "Selecionar Fornecedor",
                    "/fxml/cadastro/cliente/alterarFornecedor.fxml",
                    c -> {
                        try {
                            configurarSelecaoFornecedor(c,
                                    (Stage) btImportar.getScene().getWindow(),
                                    fornecedor -> {
                                        // A null choice ends the flow without opening the file
                                        // chooser.
                                        if (fornecedor == null) {
                                            return;
                                        }

                                        // Read through reflection; an empty name is not added to
                                        // the combos, but import still proceeds with it.
                                        fornecedorSelecionado = nomeFornecedor(fornecedor);
                                        adicionarFornecedorNasCombos(fornecedorSelecionado);

                                        escolherArquivoExcel();
                                    });
                        } catch (ReflectiveOperationException ex) {
                            // Reflection failures from the picker's setters become unchecked so
                            // the lambda can throw them.
                            throw new IllegalStateException("Nao foi possivel configurar a selecao de fornecedor.", ex);
                        }
                    }
            );
        } catch (Exception e) {
            Alerta.mostrarAlerta(stage, mensagemErroImportacao("Não foi possível abrir a importação.", e));
        }
    }

    /**
     * A cancelled dialog returns null and nothing happens; a chosen file is checked first so bad
     * files get the short invalid-file alert.
     */
    private void escolherArquivoExcel() {
        FileChooser fc = new FileChooser();
        fc.setTitle("Importar Planilha Excel");
        fc.getExtensionFilters().add(new FileChooser.ExtensionFilter("Planilha Excel (*.xls, *.xlsx)", "*.xls", "*.xlsx"));
        configurarDiretorioDesktop(fc);

        File arquivo = fc.showOpenDialog(stage);
        if (arquivo != null) {
            if (!validarArquivoEscolhido(arquivo)) {
                return;
            }
            importarPlanilha(arquivo);
        }
    }

    /**
     * Reads the first sheet, skips its first row as a header, and maps columns 0 to 3 onto
     * barcode, product, quantity and unit cost; other columns are ignored.
     */
    private void importarPlanilha(File arquivo) {
        try (Workbook workbook = abrirWorkbook(arquivo)) {
            Sheet sheet = workbook.getSheetAt(0);

            int countLinha = 0;
            List<OrcamentoObjeto> importados = new ArrayList<>();

            // The row iterator only visits rows that exist in the file, so the skipped first row
            // is the first stored row, not necessarily row 1 of the sheet.
            for (Row row : sheet) {
                countLinha++;

                // Rows without a first cell are skipped, so a row needs a barcode cell to be
                // imported.
                if (countLinha == 1 || row == null || row.getCell(0) == null) {
                    continue;
                }

                OrcamentoObjeto orcamento = new OrcamentoObjeto();
                orcamento.setFornecedor(fornecedorSelecionado);

                for (Cell cell : row) {
                    int coluna = cell.getColumnIndex();
                    String valor;

                    // Date-formatted numbers are turned into text through the shared date
                    // formatter before the column switch sees them.
                    if (cell.getCellType() == CellType.NUMERIC && DateUtil.isCellDateFormatted(cell)) {
                        valor = Datas.getDataViewV().format(cell.getDateCellValue());
                    } else {
                        // Other cells are forced to text, so a numeric barcode or quantity is read
                        // as its string form and parsed below.
                        cell.setCellType(CellType.STRING);
                        valor = FabioUtil.textoSimples(cell.getStringCellValue());
                    }

                    switch (coluna) {
                        case 0 -> orcamento.setCodBarras(valor);
                        case 1 -> orcamento.setProduto(valor);
                        // Decimal comma is accepted: "12,5" becomes 12.5. Text that is not a
                        // number makes new BigDecimal throw, which ends the loop in the catch
                        // below. No row of this file is added to listaOriginal then.
                        case 2 -> orcamento.setQuantidade(new BigDecimal(valor.replace(",", ".")));
                        case 3 -> orcamento.setCustoUnitario(new BigDecimal(valor.replace(",", ".")));
                    }
                }

                // Called once all cells of the row are read, so both quantity and unit cost are in
                // place when present.
                orcamento.calcularTotal();
                importados.add(orcamento);
            }

            // Rows are added only after the whole sheet is read; earlier imports stay in the list.
            listaOriginal.addAll(importados);

            // Shows all suppliers after each import and makes the supplier filter available.
            jComboBox1.setValue("Todos");
            exibirListaOriginalPorFornecedor("Todos");

            btComparar.setDisable(false);
            jComboBox1.setVisible(true);
            jLabel1.setVisible(true);

        } catch (Exception e) {
            mostrarErroImportacao(arquivo, e);
        }
    }

    /**
     * Picks the cheapest row per product from listaOriginal and switches the table to that view.
     */
    private void compararOrcamentos() {

        if (lista.isEmpty()) {
            Alerta.mostrarAlerta(stage, "Nenhum orçamento importado.");
            return;
        }

        // Cleared first so a repeated comparison does not keep winners from an earlier run.
        listaMenoresPrecos.clear();
        listaMenoresPrecos.addAll(selecionarMenoresPrecos(listaOriginal));

        orcamentoFoiComparado = true;

        atualizarTabelaComMenoresPrecos();

        // After comparing, import, compare and the first filter are locked and the lowest-price
        // filter opens; within this class only resetarComparacao unlocks them again.
        btImportar.setDisable(true);
        btComparar.setDisable(true);
        jComboBox1.setDisable(true);
        jComboBox3.setDisable(false);
    }

    /**
     * Shows every winning row and sums their total costs for the labels.
     */
    private void atualizarTabelaComMenoresPrecos() {

        lista.clear();
        lista.addAll(listaMenoresPrecos);

        BigDecimal total = BigDecimal.ZERO;
        for (OrcamentoObjeto o : listaMenoresPrecos) {
            total = total.add(o.getCustoTotal());
        }

        jLabel2.setText(lista.size() + " Registros");
        jLabel4.setText("Valor Total " + FormatGeral.formatoDinheiro(total));
    }

    private void filtrarPorFornecedorListaOriginal() {

        if (jComboBox1.getValue() == null) {
            return;
        }

        String fornecedor = jComboBox1.getValue();
        exibirListaOriginalPorFornecedor(fornecedor);
    }

    private void exibirListaOriginalPorFornecedor(String fornecedor) {

        lista.clear();

        for (OrcamentoObjeto o : listaOriginal) {

            if ("Todos".equalsIgnoreCase(fornecedor)) {
                lista.add(o);
            } else if (o.getFornecedor().equalsIgnoreCase(fornecedor)) {
                lista.add(o);
            }
        }

        atualizarTotais();
    }

    /**
     * Shows only the winners of one supplier and totals them; the second combo only holds supplier
     * names, so there is no "all" choice here.
     */
    private void filtrarPorFornecedorMenorPreco() {

        // Ignored before a comparison, so picking a supplier there has no effect until
        // compararOrcamentos has run.
        if (jComboBox3.getValue() == null || !orcamentoFoiComparado) {
            return;
        }

        String fornecedor = jComboBox3.getValue();

        lista.clear();
        BigDecimal total = BigDecimal.ZERO;

        for (OrcamentoObjeto o : listaMenoresPrecos) {
            if (o.getFornecedor().equalsIgnoreCase(fornecedor)) {
                lista.add(o);
                total = total.add(o.getCustoTotal());
            }
        }

        jLabel2.setText(lista.size() + " Registros");
        jLabel4.setText("Valor Total " + FormatGeral.formatoDinheiro(total));
    }

    private void configurarMenuContexto() {
        MenuItem miExcluir = new MenuItem("Deletar");
        miExcluir.setOnAction(e -> deletarItemSelecionado());

        ContextMenu menu = new ContextMenu(miExcluir);
        tbl_orcamentos.setContextMenu(menu);
    }

    /**
     * Removes the selected row from the view and, from the stored lists, every row with the same
     * barcode and supplier.
     */
    private void deletarItemSelecionado() {

        OrcamentoObjeto selecionado = tbl_orcamentos.getSelectionModel().getSelectedItem();
        if (selecionado == null) {
            return;
        }

        lista.remove(selecionado);
        // Barcode must match exactly, supplier without case; two rows of the same supplier with
        // one barcode are both removed.
        listaOriginal.removeIf(o -> o.getCodBarras().equals(selecionado.getCodBarras())
                && o.getFornecedor().equalsIgnoreCase(selecionado.getFornecedor()));

        // The winners list is only touched after a comparison, since before that it is empty.
        if (orcamentoFoiComparado) {
            listaMenoresPrecos.removeIf(o -> o.getCodBarras().equals(selecionado.getCodBarras())
                    && o.getFornecedor().equalsIgnoreCase(selecionado.getFornecedor()));
        }

        atualizarTotais();
    }

    /**
     * Recounts from what the table shows, so the labels follow any filter in effect.
     */
    private void atualizarTotais() {
        jLabel2.setText(lista.size() + " Registros");
        jLabel4.setText("Valor Total " + FormatGeral.formatoDinheiro(totalizar(lista)));
    }

    /**
     * Exports the rows shown now, so an active supplier filter limits the file.
     */
    private void exportarParaExcel() {
        if (lista.isEmpty()) {
            Alerta.mostrarAlerta(stage, "Não há dados para exportar.");
            return;
        }

        FileChooser fc = new FileChooser();
        fc.setTitle("Salvar planilha Excel");
        fc.getExtensionFilters().add(new FileChooser.ExtensionFilter("Planilha Excel (*.xls)", "*.xls"));
        configurarDiretorioDesktop(fc);

        File arquivo = fc.showSaveDialog(stage);
        if (arquivo != null) {
            // The chosen name gets ".xls" appended unless it already ends with it, matching the
            // HSSF format written below.
            gerarExcel(arquivoComExtensao(arquivo, ".xls"));
        }
    }

    /**
     * Writes a header row and one row per shown item into a new .xls workbook, then saves it.
     */
    private void gerarExcel(File arquivo) {
        try (HSSFWorkbook workbook = new HSSFWorkbook()) {

            Sheet sheet = workbook.createSheet("Orcamento");

            Row header = sheet.createRow(0);
            header.createCell(0).setCellValue("Código Barras");
            header.createCell(1).setCellValue("Produto");
            header.createCell(2).setCellValue("Quantidade");
            header.createCell(3).setCellValue("Custo Unitário");
            header.createCell(4).setCellValue("Custo Total");
            header.createCell(5).setCellValue("Fornecedor");

            int linha = 1;
            for (OrcamentoObjeto o : lista) {
                Row row = sheet.createRow(linha++);
                row.createCell(0).setCellValue(o.getCodBarras());
                row.createCell(1).setCellValue(o.getProduto());
                // Amounts are stored as double cells, so the sheet holds the binary form of each
                // BigDecimal.
                row.createCell(2).setCellValue(o.getQuantidade().doubleValue());
                row.createCell(3).setCellValue(o.getCustoUnitario().doubleValue());
                row.createCell(4).setCellValue(o.getCustoTotal().doubleValue());
                row.createCell(5).setCellValue(o.getFornecedor());
            }

            // Sizing runs after all rows exist so each column fits its widest value.
            for (int i = 0; i < 6; i++) {
                sheet.autoSizeColumn(i);
            }

            try (FileOutputStream out = new FileOutputStream(arquivo)) {
                workbook.write(out);
            }

            // Reached only when the write finished without an exception.
            Alerta.mostrarAlerta(stage, "Planilha exportada com sucesso!");

        } catch (Exception e) {
            e.printStackTrace();
            Alerta.mostrarAlerta(stage, "Erro ao exportar Excel:\n" + e.getMessage());
        }
    }

    /**
     * Checks the file before handing it to POI, whose factory picks the .xls or .xlsx reader from
     * the content.
     */
    static Workbook abrirWorkbook(File arquivo) throws Exception {
        validarArquivoExcel(arquivo);
        return WorkbookFactory.create(arquivo);
    }

    /**
     * Checks in order: null, missing, not a regular file, zero bytes; the first failure is
     * reported.
     */
    private static void validarArquivoExcel(File arquivo) throws ArquivoExcelInvalidoException {
        if (arquivo == null) {
            throw new ArquivoExcelInvalidoException("Nenhum arquivo foi selecionado.");
        }
        if (!arquivo.exists()) {
            throw new ArquivoExcelInvalidoException("O arquivo selecionado não existe.");
        }
        if (!arquivo.isFile()) {
            throw new ArquivoExcelInvalidoException("O caminho selecionado não é um arquivo.");
        }
        if (arquivo.length() == 0) {
            throw new ArquivoExcelInvalidoException("O arquivo está vazio (0 KB).");
        }
    }

    /**
     * Known format problems get the guidance text; anything else also prints its stack trace and
     * shows the generic message.
     */
    private void mostrarErroImportacao(File arquivo, Exception e) {
        if (erroDeArquivoExcelInvalido(e)) {
            Alerta.mostrarAlerta(stage, "Arquivo Excel inválido", mensagemArquivoExcelInvalido(arquivo, e));
            return;
        }

        e.printStackTrace();
        Alerta.mostrarAlerta(stage, "Erro ao importar planilha",
                mensagemErroImportacao("Erro ao importar planilha.", e));
    }

    /**
     * Returns false after showing the alert, so callers only need to stop.
     */
    private boolean validarArquivoEscolhido(File arquivo) {
        try {
            validarArquivoExcel(arquivo);
            return true;
        } catch (ArquivoExcelInvalidoException e) {
            Alerta.mostrarAlerta(stage, "Arquivo Excel inválido", mensagemArquivoExcelInvalido(arquivo, e));
            return false;
        }
    }

    /**
     * Builds the user text: fixed guidance, the file name without its folder, and the first
     * non-blank message from the error chain.
     */
    static String mensagemArquivoExcelInvalido(File arquivo, Throwable erro) {
        StringBuilder mensagem = new StringBuilder();
        mensagem.append("Não foi possível ler a planilha selecionada.");

        if (arquivo != null) {
            mensagem.append("\nArquivo: ").append(arquivo.getName());
        }

        mensagem.append("\n\nEscolha uma planilha .xls ou .xlsx salva pelo Excel.");
        mensagem.append("\nO arquivo não pode estar vazio, corrompido ou apenas renomeado com extensão Excel.");

        String detalhe = detalheErro(erro);
        if (!detalhe.isBlank()) {
            mensagem.append("\n\nDetalhe técnico: ").append(detalhe);
        }

        return mensagem.toString();
    }

    /**
     * Example: a wrapper without message around a cause "Bad header" gives the default text, a
     * blank line and "Detalhe técnico: Bad header".
     */
    static String mensagemErroImportacao(String mensagemPadrao, Throwable erro) {
        String detalhe = detalheErro(erro);
        if (detalhe.isBlank()) {
            return mensagemPadrao;
        }

        return mensagemPadrao + "\n\nDetalhe técnico: " + detalhe;
    }

    /**
     * Walks the cause chain and returns the first non-blank message, trimmed, or "" when none has
     * one.
     */
    private static String detalheErro(Throwable erro) {
        Throwable atual = erro;
        while (atual != null) {
            String mensagem = atual.getMessage();
            if (mensagem != null && !mensagem.isBlank()) {
                return mensagem.trim();
            }
            atual = atual.getCause();
        }
        return "";
    }

    /**
     * Walks the cause chain and matches POI format errors by class name, not type, plus this
     * class's own validation exception.
     */
    static boolean erroDeArquivoExcelInvalido(Throwable erro) {
        Throwable atual = erro;
        while (atual != null) {
            String classe = atual.getClass().getName();
            if (atual instanceof ArquivoExcelInvalidoException
                    || classe.contains("NotOLE2FileException")
                    || classe.contains("NotOfficeXmlFileException")
                    || classe.contains("OLE2NotOfficeXmlFileException")
                    || classe.contains("EmptyFileException")
                    || classe.contains("InvalidFormatException")) {
                return true;
            }
            atual = atual.getCause();
        }
        return false;
    }

    /**
     * Thrown by validarArquivoExcel for files rejected before POI opens them.
     */
    static class ArquivoExcelInvalidoException extends Exception {
        ArquivoExcelInvalidoException(String mensagem) {
            super(mensagem);
        }
    }

    /**
     * Clears all three lists, both combos and both flags, and restores the start enablement of
     * every control.
     */
    private void resetarComparacao() {
        lista.clear();
        listaOriginal.clear();
        listaMenoresPrecos.clear();

        jComboBox1.getItems().clear();
        jComboBox1.getItems().add("Todos");
        jComboBox1.setValue("Todos");
        jComboBox1.setVisible(false);
        jLabel1.setVisible(false);

        jComboBox3.getItems().clear();
        jComboBox3.setValue(null);

        jComboBox1.setDisable(false);
        jComboBox3.setDisable(true);
        btComparar.setDisable(true);
        btImportar.setDisable(false);

        fornecedorSelecionado = null;
        orcamentoFoiComparado = false;

        jLabel2.setText("0 Registros");
        jLabel4.setText("Valor Total R$ 0,00");
    }

    /**
     * Adds a supplier to both combos once; a blank or null name is skipped.
     */
    private void adicionarFornecedorNasCombos(String fornecedor) {
        if (fornecedor == null || fornecedor.isBlank()) {
            return;
        }

        if (!jComboBox1.getItems().contains(fornecedor)) {
            jComboBox1.getItems().add(fornecedor);
        }
        if (!jComboBox3.getItems().contains(fornecedor)) {
            jComboBox3.getItems().add(fornecedor);
        }
    }

    /**
     * Starts the chooser in the user's Desktop folder when it exists, otherwise at the chooser's
     * default.
     */
    private void configurarDiretorioDesktop(FileChooser fc) {
        File desktop = new File(System.getProperty("user.home"), "Desktop");
        if (desktop.exists()) {
            fc.setInitialDirectory(desktop);
        }
    }

    /**
     * Configures the picker's controller through three public setters, in this order; a missing
     * setter throws NoSuchMethodException.
     */
    static void configurarSelecaoFornecedor(Object controller, Stage owner, Consumer<Object> retornoFornecedor)
            throws ReflectiveOperationException {
        chamarMetodo(controller, "setGridStage", Stage.class, owner);
        chamarMetodo(controller, "setAbrirJanelaAlteracao", boolean.class, false);
        chamarMetodo(controller, "setRetornoFornecedor", Consumer.class, retornoFornecedor);
    }

    /**
     * Reads getRazaoSocial reflectively; a null supplier or a null name gives "".
     */
    static String nomeFornecedor(Object fornecedor) {
        if (fornecedor == null) {
            return "";
        }

        try {
            Object nome = fornecedor.getClass().getMethod("getRazaoSocial").invoke(fornecedor);
            return nome != null ? nome.toString() : "";
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Fornecedor selecionado nao possui razao social.", e);
        }
    }

    private static void chamarMetodo(Object controller, String nome, Class<?> tipo, Object valor)
            throws ReflectiveOperationException {
        // getMethod finds public methods only and needs the exact parameter type, so boolean.class
        // does not match a Boolean parameter.
        Method metodo = controller.getClass().getMethod(nome, tipo);
        metodo.setAccessible(true);
        metodo.invoke(controller, valor);
    }

    /**
     * Keeps, for each product name, the row with the lowest unit cost.
     */
    static List<OrcamentoObjeto> selecionarMenoresPrecos(List<OrcamentoObjeto> orcamentos) {
        Map<String, OrcamentoObjeto> menoresPorProduto = new LinkedHashMap<>();

        if (orcamentos == null) {
            return new ArrayList<>();
        }

        for (OrcamentoObjeto orcamento : orcamentos) {
            if (orcamento == null || orcamento.getProduto() == null) {
                continue;
            }

            // Names are grouped without case, so "Arroz" and "ARROZ" compete; any other spelling
            // difference counts as a separate product.
            String chaveProduto = orcamento.getProduto().toUpperCase();
            OrcamentoObjeto atual = menoresPorProduto.get(chaveProduto);

            // Strict less-than keeps the first row on a tie: A at 10 then B at 8 keeps B, but A at
            // 10 then B at 10 keeps A.
            if (atual == null || custoUnitario(orcamento).compareTo(custoUnitario(atual)) < 0) {
                menoresPorProduto.put(chaveProduto, orcamento);
            }
        }

        // LinkedHashMap keeps the order in which each product first appeared.
        return new ArrayList<>(menoresPorProduto.values());
    }

    /**
     * Sums total costs, skipping null rows and null totals; a null list gives zero.
     */
    static BigDecimal totalizar(List<OrcamentoObjeto> orcamentos) {
        BigDecimal total = BigDecimal.ZERO;

        if (orcamentos == null) {
            return total;
        }

        for (OrcamentoObjeto orcamento : orcamentos) {
            if (orcamento != null && orcamento.getCustoTotal() != null) {
                total = total.add(orcamento.getCustoTotal());
            }
        }

        return total;
    }

    /**
     * Example: "orc" becomes "orc.xls", while "ORC.XLS" is kept since the check ignores case.
     */
    static File arquivoComExtensao(File arquivo, String extensao) {
        if (arquivo == null || extensao == null || extensao.isBlank()) {
            return arquivo;
        }

        String caminho = arquivo.getAbsolutePath();
        if (caminho.toLowerCase().endsWith(extensao.toLowerCase())) {
            return arquivo;
        }

        return new File(caminho + extensao);
    }

    /**
     * A missing unit cost counts as zero, so such a row wins against any positive price.
     */
    private static BigDecimal custoUnitario(OrcamentoObjeto orcamento) {
        return orcamento.getCustoUnitario() != null ? orcamento.getCustoUnitario() : BigDecimal.ZERO;
    }
}
