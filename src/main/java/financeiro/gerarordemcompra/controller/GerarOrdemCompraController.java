/*
 * Builds a purchase-order screen: it loads products to reorder from GerarOrdemCompraService into a
 * table, lets the user add single products through a search, edit or drop rows, save the list as
 * an order, and export it to .xls files. The table's item list is the shared state, and every
 * action reads it directly: totals, the edit dialog, the save dialog and both exports. Manually
 * added product ids are kept apart in idProdutosAdicionados so that each reload appends them again
 * after the service's list. The Stage is captured late, so the search service is created lazily on
 * first use.
 */
package financeiro.gerarordemcompra.controller;

import ajuste.layout.service.BotoesTemaInvertido;

import norvotor.ui.metodos.FabioUtil;
import norvotor.ui.util.Alerta;
import norvotor.ui.util.FormatGeral;
import norvotor.ui.util.JanelaAuxiliar;
import norvotor.ui.util.pesquisa.model.ItemPesquisado;
import norvotor.ui.util.pesquisa.service.PesquisaService;

import financeiro.gerarordemcompra.model.OrdemCompra;
import financeiro.gerarordemcompra.service.GerarOrdemCompraService;
import financeiro.produto.controller.ProdutoCompraController;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.input.KeyCode;
import javafx.stage.FileChooser;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CreationHelper;
import org.apache.poi.ss.usermodel.Row;

public class GerarOrdemCompraController {

    /**
     * Root node handed to BotoesTemaInvertido.instalar before any other setup.
     */
    @FXML
    private Parent raizMenuRevisada;

    @FXML
    private TextField txQuantidade;

    @FXML
    private TextField txCodProduto;

    @FXML
    private ComboBox<String> cbFornecedor;
    @FXML
    private Button jButton1;   // carregar
    @FXML
    private Button jButton2;   // salvar ordem compra
    @FXML
    private Button jButton3;   // editar item
    @FXML
    private Button jButton4;   // exportar relatório completo
    @FXML
    private Button jButton5;   // zerar estoque negativo
    @FXML
    private Button jButton6;   // exportar relatório cotação

    @FXML
    private Label jLabel1;
    @FXML
    private Label jLabel5;     // quantidade de itens

    @FXML
    private Label txCusto;

    @FXML
    private RadioButton b1;
    @FXML
    private RadioButton b2;

    @FXML
    private TableView<OrdemCompra> tabela;

    /**
     * Start of the sales window passed to the service on every load; set to two calendar months
     * before the screen opened and never moved afterwards.
     */
    private Date dataInicial;

    /**
     * Day count from service.calcularDiasEstoque(), passed with dataInicial to every service load.
     */
    private int dias;

    private SimpleDateFormat df;

    private DecimalFormat formatoQuantidade;
    private DecimalFormat formatoUmaCasa;

    /**
     * Set to the size of the service's list on each carregar, so it does not count products added
     * afterwards.
     */
    private int linha;

    /**
     * Ids of products added through the search, in insertion order and with no repeats; carregar
     * replays them after each reload.
     */
    private ArrayList<Integer> idProdutosAdicionados;

    /**
     * Created lazily by inicializarPesquisa once a Stage is known; stays null until then.
     */
    private PesquisaService pesquisa;

    /**
     * Window used as owner for alerts, dialogs and the file chooser; may still be null during
     * initialize, which is why several paths tolerate a null stage.
     */
    private Stage stage;

    GerarOrdemCompraService service = new GerarOrdemCompraService();

    /**
     * The steps run in this order because later ones use earlier state: inicializarEstado creates
     * the formats and the id list used by the event handlers, and inicializarDatas sets
     * dataInicial and dias before any load.
     */
    @FXML
    private void initialize() {
        BotoesTemaInvertido.instalar(raizMenuRevisada);

        observarStage();
        inicializarEstado();
        inicializarComponentesPadrao();
        inicializarDatas();
        inicializarFornecedor();
        inicializarEventos();
        inicializarMenuContexto();
        inicializarTabela();

        // Evita perder a referência do Stage antes da janela montar.
        Platform.runLater(() -> {
            capturarStagePelaScene();
            txCodProduto.requestFocus();
        });
    }

    /**
     * Lets the code that opens this screen hand over the Stage directly, which also maximizes it.
     */
    public void setStage(Stage stage) {
        configurarStage(stage);
    }

    /**
     * Each time the field joins a scene, a listener is also added to that scene's window property,
     * so a Stage set later is still picked up; the direct call covers a window that is already
     * set.
     */
    private void observarStage() {
        txCodProduto.sceneProperty().addListener((obs, oldScene, newScene) -> {
            if (newScene == null) {
                return;
            }

            newScene.windowProperty().addListener((windowObs, oldWindow, newWindow) -> configurarStage(newWindow));
            configurarStage(newScene.getWindow());
        });
    }

    private void capturarStagePelaScene() {
        if (txCodProduto.getScene() != null) {
            configurarStage(txCodProduto.getScene().getWindow());
        }
    }

    private void configurarStage(Window window) {
        // Only a Stage is kept; any other Window subtype, or null, fails the pattern match and is
        // ignored.
        if (window instanceof Stage janela) {
            configurarStage(janela);
        }
    }

    /**
     * Called possibly several times from the listeners and runLater; each call replaces the stored
     * Stage and maximizes it again.
     */
    private void configurarStage(Stage stage) {
        if (stage == null) {
            return;
        }

        this.stage = stage;
        this.stage.setMaximized(true);
    }

    private void inicializarEstado() {
        formatoUmaCasa = new DecimalFormat("0.0");
        formatoQuantidade = new DecimalFormat("0.###");
        df = new SimpleDateFormat("dd/MM/yyyy");
        idProdutosAdicionados = new ArrayList<>();
    }

    private void inicializarDatas() {
        // Example: opened on 31 May, adding -2 months gives 31 March; GregorianCalendar clamps to
        // the last valid day when the target month is shorter.
        GregorianCalendar gc = new GregorianCalendar();
        gc.add(Calendar.MONTH, -2);

        Date d = gc.getTime();
        dataInicial = d;
        dias = service.calcularDiasEstoque();
    }

    private void inicializarFornecedor() {
        // Index 0 is always the catch-all entry, and selectFirst makes it the default before any
        // service supplier names.
        cbFornecedor.getItems().clear();
        cbFornecedor.getItems().add("Todos Fornecedores");
        cbFornecedor.getItems().addAll(service.obterFornecedores());
        cbFornecedor.getSelectionModel().selectFirst();
    }

    /**
     * Returns without creating anything while the Stage is unknown, so pressing Enter in the code
     * field does nothing until a window has been captured; once created, the same instance is
     * reused.
     */
    private void inicializarPesquisa() {
        if (pesquisa != null || stage == null) {
            return;
        }

        pesquisa = new PesquisaService(stage) {
            @Override
            public void execultarAposPesquisaDinamicofinal(ItemPesquisado item) {
                GerarOrdemCompraController.this.registrarProdutoAdicionado(item.getIdProduto());
                GerarOrdemCompraController.this.carregarProduto(item.getIdProduto());
            }

            @Override
            public void codBalanca() {
            }
        };
    }

    private void inicializarEventos() {
        jButton1.setOnAction(e -> carregar());
        // Blank text is ignored; otherwise the typed text is handed to the search service, which
        // decides what to show.
        txCodProduto.setOnAction(e -> {
            if (!txCodProduto.getText().isBlank()) {
                inicializarPesquisa();
                if (pesquisa != null) {
                    pesquisa.setTextoPesq(txCodProduto.getText());
                }
            }
        });
        txCodProduto.setOnKeyReleased(e -> {
            // Fires on the numeric-keypad multiply key or whenever the text already contains an
            // asterisk, so typing "3*" in the code field sets the quantity to 3 and empties the
            // field.
            if (e.getCode() == KeyCode.MULTIPLY || txCodProduto.getText().contains("*")) {
                aplicarAtalhoQuantidade();
            }
        });
        txQuantidade.setOnAction(e -> txCodProduto.requestFocus());
        // Leaving the quantity field rewrites it as a valid quantity, so invalid text becomes 1
        // before the next product is added.
        txQuantidade.focusedProperty().addListener((obs, oldValue, focused) -> {
            if (!focused) {
                normalizarCampoQuantidade();
            }
        });
        jButton3.setOnAction(e -> editarItemSelecionado());
        jButton5.setOnAction(e -> zerarEstoqueNegativo());
        jButton6.setOnAction(e -> exportarRelatorioCotacao());
        jButton4.setOnAction(e -> exportarRelatorioCompleto());
        jButton2.setOnAction(e -> salvarOrdemCompra());
    }

    private void inicializarTabela() {
        tabela.getColumns().clear();

        TableColumn<OrdemCompra, String> colEstAtual = new TableColumn<>("Est. Atual");
        TableColumn<OrdemCompra, String> colVendDiarias = new TableColumn<>("Vend. Diárias");
        TableColumn<OrdemCompra, String> colDisponibilidade = new TableColumn<>("Disponibilidade");
        TableColumn<OrdemCompra, String> colEstMin = new TableColumn<>("Est. Mín.");
        TableColumn<OrdemCompra, String> colEstMax = new TableColumn<>("Est. Máx.");

        TableColumn<OrdemCompra, String> colCodBarras = new TableColumn<>("Cód. Barras");
        TableColumn<OrdemCompra, String> colCodProduto = new TableColumn<>("Cód. Produto");
        TableColumn<OrdemCompra, String> colProduto = new TableColumn<>("Produto");
        TableColumn<OrdemCompra, String> colCaracteristica = new TableColumn<>("Característica");

        TableColumn<OrdemCompra, BigDecimal> colCustoMed = new TableColumn<>("Custo Méd.");
        TableColumn<OrdemCompra, String> colFornecedor = new TableColumn<>("Fornecedor Principal");
        TableColumn<OrdemCompra, BigDecimal> colCustoFornec = new TableColumn<>("Custo Fornec.");
        TableColumn<OrdemCompra, BigDecimal> colQuantRecom = new TableColumn<>("Quant. Recomend.");
        TableColumn<OrdemCompra, BigDecimal> colQuantCompra = new TableColumn<>("Quant sera Compra");
        TableColumn<OrdemCompra, BigDecimal> colcustocompr = new TableColumn<>("Custo Comp");

        TableColumn<OrdemCompra, Integer> colIdProduto = new TableColumn<>("id_produto");

        // Each property name must match a getter on OrdemCompra, such as getEstAtual for
        // "estAtual"; renaming a getter without changing the string leaves that column empty
        // without any error.
        colEstAtual.setCellValueFactory(new PropertyValueFactory<>("estAtual"));
        colVendDiarias.setCellValueFactory(new PropertyValueFactory<>("vendDiarias"));
        colDisponibilidade.setCellValueFactory(new PropertyValueFactory<>("disponibilidade"));
        colEstMin.setCellValueFactory(new PropertyValueFactory<>("estMin"));
        colEstMax.setCellValueFactory(new PropertyValueFactory<>("estMax"));

        colCodBarras.setCellValueFactory(new PropertyValueFactory<>("codBarras"));
        colCodProduto.setCellValueFactory(new PropertyValueFactory<>("codProduto"));
        colProduto.setCellValueFactory(new PropertyValueFactory<>("produto"));
        colCaracteristica.setCellValueFactory(new PropertyValueFactory<>("caracteristica"));

        colCustoMed.setCellValueFactory(new PropertyValueFactory<>("custoMedio"));
        colFornecedor.setCellValueFactory(new PropertyValueFactory<>("fornecedor"));
        colCustoFornec.setCellValueFactory(new PropertyValueFactory<>("custoFornecedor"));
        colQuantRecom.setCellValueFactory(new PropertyValueFactory<>("quantRecomendada"));
        colQuantCompra.setCellValueFactory(new PropertyValueFactory<>("quantComprar"));
        colcustocompr.setCellValueFactory(new PropertyValueFactory<>("custoCompra"));

        colIdProduto.setCellValueFactory(new PropertyValueFactory<>("idProduto"));

        colEstAtual.setPrefWidth(90);
        colVendDiarias.setPrefWidth(100);
        colDisponibilidade.setPrefWidth(120);
        colEstMin.setPrefWidth(80);
        colEstMax.setPrefWidth(80);

        colCodBarras.setPrefWidth(130);
        colCodProduto.setPrefWidth(130);
        colProduto.setPrefWidth(200);
        colCaracteristica.setPrefWidth(180);

        colCustoMed.setPrefWidth(100);
        colFornecedor.setPrefWidth(180);
        colCustoFornec.setPrefWidth(120);
        colQuantRecom.setPrefWidth(130);
        colQuantCompra.setPrefWidth(120);
        colcustocompr.setPrefWidth(120);

        // Zero width on all three bounds hides the id column while keeping the id on each row.
        colIdProduto.setMinWidth(0);
        colIdProduto.setPrefWidth(0);
        colIdProduto.setMaxWidth(0);
        FormatGeral.formatoColDinheiro(colCustoMed);
        FormatGeral.formatoColDinheiro(colCustoFornec);
        FormatGeral.formatoColDinheiro(colcustocompr);

        FormatGeral.formatoColDecimalAte3(colQuantRecom);
        FormatGeral.formatoColDecimalAte3(colQuantCompra);

        tabela.getColumns().addAll(
                colEstAtual, colVendDiarias, colDisponibilidade, colEstMin, colEstMax,
                colCodBarras, colCodProduto, colProduto, colCaracteristica,
                colCustoMed, colFornecedor, colCustoFornec, colQuantRecom, colQuantCompra,
                colcustocompr,
                colIdProduto
        );

        // With constrained resizing the table fills its width and the preferred widths act as
        // starting proportions, so the hidden id column stays at zero.
        tabela.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
    }

    /**
     * The filter text goes to service.carregar: the first radio option limits rows to quantidade
     * below estmin plus the supplier part, the second uses only the supplier part.
     */
    public void carregar() {
        String complemento = "";

        if (b1.isSelected()) {
            complemento = " AND quantidade < estmin " + idfornecedor();
        } else if (b2.isSelected()) {
            complemento = idfornecedor();
        }

        // The table is cleared before loading, so rows removed with the context menu return on the
        // next load.
        tabela.getItems().clear();
        linha = 0;

        List<OrdemCompra> lista = service.carregar(complemento, dataInicial, dias);
        tabela.getItems().addAll(lista);

        linha = lista.size();
        jLabel5.setText(linha + " Itens");

        atualizarTotal();
        // Re-adds each product picked through the search after the service rows, using the
        // quantity currently in txQuantidade, not the one in use when it was first added; a
        // product whose row was removed from the table is still in the list and comes back here.
        if (!idProdutosAdicionados.isEmpty()) {
            for (Integer idProduto : idProdutosAdicionados) {
                carregarProduto(idProduto);
            }
        }
    }

    /**
     * Non-positive ids are ignored; a blank quantity field sends null, leaving the quantity choice
     * to the service, and a null result from the service adds nothing.
     */
    public void carregarProduto(int idProduto) {
        if (idProduto <= 0) {
            return;
        }

        BigDecimal quantidadeInformada = null;
        if (txQuantidade.getText() != null && !txQuantidade.getText().isBlank()) {
            quantidadeInformada = quantidadeValidaOuUm(txQuantidade.getText());
        }

        OrdemCompra item = service.carregarProduto(idProduto, quantidadeInformada, dataInicial, dias);
        if (item == null) {
            return;
        }

        // Appended to the end of the table; totals and the item count are recomputed from the
        // whole list afterwards.
        tabela.getItems().add(item);

        atualizarTotal();
        tabela.refresh();
    }

    /**
     * Only positive ids not already present are stored, so repeated searches for the same product
     * do not grow the replay list.
     */
    private void registrarProdutoAdicionado(int idProduto) {
        if (idProduto > 0 && !idProdutosAdicionados.contains(idProduto)) {
            idProdutosAdicionados.add(idProduto);
        }
    }

    private String idfornecedor() {
        return service.idfornecedor(cbFornecedor.getValue());
    }

    /**
     * Removes only the row from the table; idProdutosAdicionados is left as is. The count and cost
     * total are recomputed over the remaining rows, skipping null costs.
     */
    private void removerItemSelecionado() {
        OrdemCompra selecionado = tabela.getSelectionModel().getSelectedItem();
        if (selecionado == null) {
            return;
        }

        tabela.getItems().remove(selecionado);
        jLabel5.setText(tabela.getItems().size() + " Itens");

        BigDecimal soma = BigDecimal.ZERO;
        for (OrdemCompra oc : tabela.getItems()) {
            if (oc.getCustoCompra() != null) {
                soma = soma.add(oc.getCustoCompra());
            }
        }

        txCusto.setText(norvotor.ui.metodos.FormatGeral.formatDinheiro().format(soma));
    }

    private void inicializarMenuContexto() {
        MenuItem miRemover = new MenuItem("Não comprar agora");
        MenuItem miEditar = new MenuItem("Editar");

        miRemover.setOnAction(e -> removerItemSelecionado());
        miEditar.setOnAction(e -> editarItemSelecionado());

        ContextMenu menu = new ContextMenu(miRemover, miEditar);
        tabela.setContextMenu(menu);
    }

    /**
     * With nothing selected the first row is selected and edited; an empty table shows an alert
     * instead.
     */
    private void editarItemSelecionado() {

        JanelaAuxiliar janelaAuxiliar = new JanelaAuxiliar(stage);
        int indice = tabela.getSelectionModel().getSelectedIndex();
        
        if (indice < 0) {
            if (tabela.getItems().isEmpty()) {
                Alerta.mostrarAlerta(stage, "Não há produtos importados");
                return;
            }

            indice = 0;
            tabela.getSelectionModel().select(0);
        }
        final int indiceInicial = indice;

        try {
            // The dialog receives the table's own item list, so edits made there change the same
            // OrdemCompra objects the table shows.
            ProdutoCompraController controller = janelaAuxiliar.show("Produto da Compra", "/fxml/financeiro/produtoCompra.fxml", c -> {
                c.setLista(tabela.getItems());
                c.setIndiceInicial(indiceInicial);
            });

            // Run after show returns, so totals and cells reflect what the dialog changed; an
            // exception from opening the dialog is shown as an alert and skips the refresh.
            atualizarTotal();
            tabela.refresh();
        } catch (Exception e) {
            Alerta.mostrarAlerta(stage, e.getMessage());
        }
    }

    private void salvarOrdemCompra() {
        if (tabela.getItems().isEmpty()) {
            Alerta.mostrarAlerta(stage, "Não há produtos para salvar");
            return;
        }

        JanelaAuxiliar janelaAuxiliar = new JanelaAuxiliar(stage);

        try {
            // The order's supplier is taken from the first row only, and its total is the sum of
            // every row's custoCompra at the moment of opening.
            OrdemCompraGerarController controller = janelaAuxiliar.show(
                    "Salvar Ordem de Compra",
                    "/fxml/financeiro/ordemCompraGerar.fxml",
                    c -> {
                        c.setLista(tabela.getItems());
                        c.iniciarNovaOrdem(
                                tabela.getItems().get(0).getFornecedor(),
                                calcularTotal()
                        );
                    }
            );

            // The table reloads only when the dialog reports a save; cancelling keeps the current
            // rows and manual edits.
            if (controller != null && controller.isSalvo()) {
                carregar();
            }

        } catch (Exception e) {
            Alerta.mostrarAlerta(stage, e.getMessage());
        }
    }

    /**
     * After the service call succeeds the success alert is shown and the table reloads; any
     * exception is printed and replaced by a generic alert, with no reload.
     */
    private void zerarEstoqueNegativo() {
        try {
            service.zerarEstoqueNegativo();

            Alerta.mostrarAlerta(stage, "Todos os itens negativos foram zerados");

            carregar();

        } catch (Exception e) {
            e.printStackTrace();
            Alerta.mostrarAlerta(stage, "Erro ao zerar estoque negativo");
        }
    }

    private void exportarRelatorioCotacao() {
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("Salvar como");
        fileChooser.getExtensionFilters().add(
                new FileChooser.ExtensionFilter("Planilha Excel (*.xls)", "*.xls")
        );

        // The Desktop folder under the user's home is only a starting point; when it does not
        // exist the chooser keeps its default directory.
        String desktop = System.getProperty("user.home") + File.separator + "Desktop";
        File dir = new File(desktop);
        if (dir.exists()) {
            fileChooser.setInitialDirectory(dir);
        }

        File arquivo = fileChooser.showSaveDialog(stage);

        // A null file means the dialog was cancelled. The extension check ignores case, so
        // "Lista.XLS" is kept while "lista" becomes "lista.xls".
        if (arquivo != null) {
            String caminho = arquivo.getAbsolutePath();
            if (!caminho.toLowerCase().endsWith(".xls")) {
                caminho += ".xls";
            }
            ExportarPlanilhaTeste(caminho);
        }
    }

    /**
     * Writes a four-column sheet with one row per table item in table order, starting below the
     * header in row 0.
     */
    public void ExportarPlanilhaTeste(String origem) {

        HSSFWorkbook workbook = new HSSFWorkbook();

        CreationHelper createHelper = workbook.getCreationHelper();
        CellStyle cellStyleQuan = workbook.createCellStyle();
        cellStyleQuan.setDataFormat(createHelper.createDataFormat().getFormat("0.000"));

        CellStyle cellStyle = workbook.createCellStyle();
        cellStyle.setDataFormat(createHelper.createDataFormat().getFormat("0.00"));

        HSSFSheet sheet = workbook.createSheet("Produtos");

        Row row = sheet.createRow(0);
        row.createCell(0).setCellValue("Código Barras");
        row.createCell(1).setCellValue("Produto");
        row.createCell(2).setCellValue("Quant. a comprar");
        row.createCell(3).setCellValue("Custo da compra");

        int linha = 1;

        for (OrdemCompra oc : tabela.getItems()) {

            row = sheet.createRow(linha++);

            row.createCell(0).setCellValue(oc.getCodBarras() != null ? oc.getCodBarras() : "");
            row.createCell(1).setCellValue(oc.getProduto() != null ? oc.getProduto() : "");

            Cell c2 = row.createCell(2);
            // BigDecimal quantities become doubles with three-decimal display; a null quantity is
            // written as 0.
            c2.setCellValue(oc.getQuantComprar() != null ? oc.getQuantComprar().doubleValue() : 0);
            c2.setCellStyle(cellStyleQuan);

            // Coluna vazia
            row.createCell(3).setCellValue("");
        }

        // Opening the stream replaces any existing file at that path; any failure while opening or
        // writing shows an error alert after printing the stack trace.
        try (FileOutputStream out = new FileOutputStream(new File(origem))) {
            workbook.write(out);
            workbook.close();

            Alerta.mostrarAlerta(stage, "Arquivo Excel criado com sucesso!");

        } catch (Exception e) {
            e.printStackTrace();
            Alerta.mostrarAlerta(stage, "Erro na edição do arquivo!");
        }
    }

    private void exportarRelatorioCompleto() {
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("Salvar como");
        fileChooser.getExtensionFilters().add(
                new FileChooser.ExtensionFilter("Planilha Excel (*.xls)", "*.xls")
        );

        String desktop = System.getProperty("user.home") + File.separator + "Desktop";
        File dir = new File(desktop);
        if (dir.exists()) {
            fileChooser.setInitialDirectory(dir);
        }

        File arquivo = fileChooser.showSaveDialog(stage);

        if (arquivo != null) {
            String caminho = arquivo.getAbsolutePath();
            if (!caminho.toLowerCase().endsWith(".xls")) {
                caminho += ".xls";
            }
            ExportarPlanilha(caminho);
        }
    }

    /**
     * Writes all fifteen visible table columns in the same order as the table, leaving out the
     * hidden id.
     */
    public void ExportarPlanilha(String origem) {

        HSSFWorkbook workbook = new HSSFWorkbook();

        // Formatação de números
        CreationHelper createHelper = workbook.getCreationHelper();
        CellStyle cellStyleQuan = workbook.createCellStyle();
        cellStyleQuan.setDataFormat(createHelper.createDataFormat().getFormat("0.000"));

        CellStyle cellStyle = workbook.createCellStyle();
        cellStyle.setDataFormat(createHelper.createDataFormat().getFormat("0.00"));

        HSSFSheet sheet = workbook.createSheet("Gerar Ordem Compra");

        // Cabeçalho
        Row row = sheet.createRow(0);
        row.createCell(0).setCellValue("Estoque atual");
        row.createCell(1).setCellValue("Venda diária");
        row.createCell(2).setCellValue("Disponibilidade");
        row.createCell(3).setCellValue("Estoque mínimo");
        row.createCell(4).setCellValue("Estoque máximo");
        row.createCell(5).setCellValue("Código Barras");
        row.createCell(6).setCellValue("Código Produto");
        row.createCell(7).setCellValue("Produto");
        row.createCell(8).setCellValue("Característica");
        row.createCell(9).setCellValue("Custo Médio");
        row.createCell(10).setCellValue("Fornecedor");
        row.createCell(11).setCellValue("Custo Fornecedor");
        row.createCell(12).setCellValue("Quant. recomendada");
        row.createCell(13).setCellValue("Quant. a comprar");
        row.createCell(14).setCellValue("Custo da compra");

        int linha = 1;

        for (OrdemCompra oc : tabela.getItems()) {

            row = sheet.createRow(linha++);

            int c = 0;

            Cell cell = row.createCell(c++);
            // The stock and sales values are strings on OrdemCompra, so tirarCifrao is applied
            // before Double.parseDouble turns them into numeric cells; null becomes 0.
            cell.setCellValue(
                    oc.getEstAtual() != null
                            ? Double.parseDouble(FabioUtil.tirarCifrao(oc.getEstAtual()))
                            : 0
            );
            cell.setCellStyle(cellStyleQuan);

            cell = row.createCell(c++);
            cell.setCellValue(
                    oc.getVendDiarias() != null
                            ? Double.parseDouble(FabioUtil.tirarCifrao(oc.getVendDiarias()))
                            : 0
            );
            cell.setCellStyle(cellStyleQuan);

            // Disponibilidade is copied as text, not parsed.
            row.createCell(c++).setCellValue(
                    oc.getDisponibilidade() != null ? oc.getDisponibilidade() : ""
            );

            cell = row.createCell(c++);
            cell.setCellValue(
                    oc.getEstMin() != null
                            ? Double.parseDouble(FabioUtil.tirarCifrao(oc.getEstMin()))
                            : 0
            );
            cell.setCellStyle(cellStyleQuan);

            cell = row.createCell(c++);
            cell.setCellValue(
                    oc.getEstMax() != null
                            ? Double.parseDouble(FabioUtil.tirarCifrao(oc.getEstMax()))
                            : 0
            );
            cell.setCellStyle(cellStyleQuan);

            row.createCell(c++).setCellValue(
                    oc.getCodBarras() != null ? oc.getCodBarras() : ""
            );

            row.createCell(c++).setCellValue(
                    oc.getCodProduto() != null ? oc.getCodProduto() : ""
            );

            row.createCell(c++).setCellValue(
                    oc.getProduto() != null ? oc.getProduto() : ""
            );

            row.createCell(c++).setCellValue(
                    oc.getCaracteristica() != null ? oc.getCaracteristica() : ""
            );

            cell = row.createCell(c++);
            cell.setCellValue(
                    oc.getCustoMedio() != null
                            ? oc.getCustoMedio().doubleValue()
                            : 0
            );
            cell.setCellStyle(cellStyleQuan);

            row.createCell(c++).setCellValue(
                    oc.getFornecedor() != null ? oc.getFornecedor() : ""
            );

            cell = row.createCell(c++);
            cell.setCellValue(
                    oc.getCustoFornecedor() != null
                            ? oc.getCustoFornecedor().doubleValue()
                            : 0
            );
            // Money values use the two-decimal style, while quantities and stock figures use the
            // three-decimal one.
            cell.setCellStyle(cellStyle);

            cell = row.createCell(c++);
            cell.setCellValue(
                    oc.getQuantRecomendada() != null
                            ? oc.getQuantRecomendada().doubleValue()
                            : 0
            );
            cell.setCellStyle(cellStyleQuan);

            cell = row.createCell(c++);
            cell.setCellValue(
                    oc.getQuantComprar() != null
                            ? oc.getQuantComprar().doubleValue()
                            : 0
            );
            cell.setCellStyle(cellStyleQuan);

            cell = row.createCell(c++);
            cell.setCellValue(
                    oc.getCustoCompra() != null
                            ? oc.getCustoCompra().doubleValue()
                            : 0
            );
            cell.setCellStyle(cellStyle);
        }

        try (FileOutputStream out = new FileOutputStream(new File(origem))) {
            workbook.write(out);
            workbook.close();

            Alerta.mostrarAlerta(stage, "Arquivo Excel criado com sucesso!");

        } catch (Exception e) {
            e.printStackTrace();
            Alerta.mostrarAlerta(stage, "Erro na edição do arquivo!");
        }
    }

    /**
     * Putting both radio buttons in one ToggleGroup makes them exclusive, with the first one (the
     * below-minimum filter) selected by default.
     */
    private void inicializarComponentesPadrao() {
        b1.setSelected(true);
        b2.setSelected(false);

        ToggleGroup tg = new ToggleGroup();
        b1.setToggleGroup(tg);
        b2.setToggleGroup(tg);

        txCodProduto.clear();
        // Quantity starts at 1, the same fallback quantidadeValidaOuUm uses.
        txQuantidade.setText("1");
        jLabel5.setText("0 Itens");
        txCusto.setText(norvotor.ui.metodos.FormatGeral.formatDinheiro().format(BigDecimal.ZERO));

        tabela.getItems().clear();
    }

    /**
     * Rows with a null custoCompra add nothing; for example costs 10.50, null and 4.25 give 14.75,
     * which is formatted as money along with the current row count.
     */
    private void atualizarTotal() {
        BigDecimal soma = BigDecimal.ZERO;

        for (OrdemCompra oc : tabela.getItems()) {
            if (oc.getCustoCompra() != null) {
                soma = soma.add(oc.getCustoCompra());
            }
        }

        txCusto.setText(norvotor.ui.metodos.FormatGeral.formatDinheiro().format(soma));
        jLabel5.setText(tabela.getItems().size() + " Itens");
    }

    /**
     * Same sum as atualizarTotal but returned instead of displayed, so the save dialog gets the
     * unformatted BigDecimal.
     */
    private BigDecimal calcularTotal() {
        BigDecimal soma = BigDecimal.ZERO;
        for (OrdemCompra oc : tabela.getItems()) {
            if (oc.getCustoCompra() != null) {
                soma = soma.add(oc.getCustoCompra());
            }
        }
        return soma;
    }

    private void aplicarAtalhoQuantidade() {
        // Example: code field "2,5*" loses the asterisk, parses as 2.5 and is shown with at most
        // three decimals; a lone "*" leaves empty text, which fails to parse and gives 1.
        txQuantidade.setText(formatoQuantidade.format(quantidadeValidaOuUm(txCodProduto.getText().replace("*", ""))));
        txCodProduto.clear();
        txCodProduto.requestFocus();
    }

    private void normalizarCampoQuantidade() {
        txQuantidade.setText(formatoQuantidade.format(quantidadeValidaOuUm(txQuantidade.getText())));
    }

    /**
     * Accepts a comma or a point as decimal separator and strips asterisks; any value that fails
     * to parse, is zero or negative, or is 99999 or more yields 1. For example "0" gives 1, "12,5"
     * gives 12.5 and "99999" gives 1.
     */
    static BigDecimal quantidadeValidaOuUm(String texto) {
        try {
            String normalizado = texto == null ? "" : texto.replace("*", "").replace(",", ".").trim();
            BigDecimal quantidade = new BigDecimal(normalizado);
            if (quantidade.compareTo(BigDecimal.ZERO) > 0 && quantidade.compareTo(new BigDecimal("99999")) < 0) {
                return quantidade;
            }
        } catch (Exception ignored) {
        }
        return BigDecimal.ONE;
    }
}
