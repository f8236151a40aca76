/*
 * JavaFX controller for the promotion screen: the user finds a product, sets a price and a date
 * range, and adds or deletes promotions listed in a table. A product is found either by pressing
 * Enter in txProd or by pressing F3, both going through a PesquisaService that is created lazily
 * once a Stage is known; its callback, preencherDetalheProduto, stores the chosen item and fills
 * the detail labels. add1 checks that item, sends the values to PromocaoService, reloads the table
 * and resets the selection, while the row context menu deletes the selected promotion. The Stage
 * can come from setStage or from the window of the scene txProd ends up in, whichever arrives
 * first.
 */
package cadastro.promocao.controller;

import norvotor.ui.responsivo.AlraResponsivo;
import norvotor.ui.util.Alerta;
import norvotor.ui.util.Valor;
import norvotor.ui.util.pesquisa.model.ItemPesquisado;
import norvotor.ui.util.pesquisa.service.PesquisaService;

import cadastro.promocao.model.PromocaoModel;
import cadastro.promocao.service.PromocaoService;

import java.math.BigDecimal;
import java.time.LocalDate;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Region;
import javafx.stage.Stage;
import javafx.stage.Window;

public class PromocaoController {

    @FXML
    private TextField txProd;
    @FXML
    private Label txProduto;
    @FXML
    private Label txCaracteristica;
    @FXML
    private Label txCodBarras;
    @FXML
    private Label txCodigo1;
    @FXML
    private DatePicker data1;
    @FXML
    private DatePicker data2;
    @FXML
    private TextField txPreco;
    @FXML
    private TextField txPromocao;
    @FXML
    private Button bEstornar3;
    @FXML
    private TableView<PromocaoModel> tabela1;
    @FXML
    private Label lblinferior;
    @FXML
    private Pane painelPadrao;

    /**
     * Null until setStage is called or txProd's scene is shown in a Stage; alerts and the search
     * service both depend on it.
     */
    private Stage stage;
    /**
     * Kept as text and parsed in add1; null whenever no product is selected.
     */
    private String idProduto;
    private PesquisaService pesquisa;
    private ItemPesquisado itemSelecionado;
    /**
     * These two remember the last scene handled, so the F3 filter and the responsive hook are
     * registered only once per scene.
     */
    private Scene cenaAtalhoPesquisa;
    private Scene cenaComAjusteResponsivo;

    private final PromocaoService service = new PromocaoService();

    /**
     * Listeners on the dates are added after the defaults of today and tomorrow are set, so they
     * only react to later edits; carregar fills the table at the end.
     */
    @FXML
    private void initialize() {
        observarJanela();
        inicializarTabela();
        iniciarEvento();
        configurarContextMenu();
        iniciarCampos();
        data1.setValue(LocalDate.now());
        data2.setValue(LocalDate.now().plusDays(1));
        data1.valueProperty().addListener((obs, antiga, nova) -> ajustarDataFinalMinima());
        data2.valueProperty().addListener((obs, antiga, nova) -> ajustarDataFinalMinima());
        carregar();
    }

    /**
     * Lets the opener supply the Stage directly, which also creates the search service if it does
     * not exist yet.
     */
    public void setStage(Stage stage) {
        this.stage = stage;
        inicializarPesquisa();
    }

    /**
     * At initialize time txProd usually has no scene yet, so the listener registers the scene once
     * it is attached; the direct check covers the case where it already is.
     */
    private void observarJanela(){
        if (txProd.getScene() != null) {
            registrarCena(txProd.getScene());
        }
        txProd.sceneProperty().addListener((obs, oldScene, newScene) -> registrarCena(newScene));
    }

    private void registrarCena(Scene scene) {
        if (scene == null) {
            return;
        }
        configurarAtalhoPesquisa(scene);
        registrarAjusteResponsivoDoBotaoAdicionar(scene);
        atualizarStage(scene.getWindow());
        scene.windowProperty().addListener((obs, oldWindow, newWindow) -> atualizarStage(newWindow));
    }

    /**
     * The runLater call applies the restore once after the current pulse, and the registered hook
     * repeats it after later responsive adjustments.
     */
    private void registrarAjusteResponsivoDoBotaoAdicionar(Scene scene) {
        if (scene == cenaComAjusteResponsivo) {
            return;
        }
        cenaComAjusteResponsivo = scene;
        AlraResponsivo.registrarAjustePosterior(scene.getRoot(), this::restaurarTamanhoNaturalDoBotaoAdicionar);
        Platform.runLater(this::restaurarTamanhoNaturalDoBotaoAdicionar);
    }

    private void restaurarTamanhoNaturalDoBotaoAdicionar() {
        if (bEstornar3 == null) {
            return;
        }
        // Setting the minimum height to the preferred height keeps the add button from being
        // shrunk below its natural size.
        bEstornar3.setMinHeight(Region.USE_PREF_SIZE);
        bEstornar3.requestLayout();
    }

    private void configurarAtalhoPesquisa(Scene scene) {
        if (cenaAtalhoPesquisa == scene) {
            return;
        }
        cenaAtalhoPesquisa = scene;
        // An event filter runs in the capture phase, so F3 opens the search even when a focused
        // control would otherwise handle the key; consuming it stops further handling.
        scene.addEventFilter(KeyEvent.KEY_PRESSED, event -> {
            if (event.getCode() == KeyCode.F3) {
                abrirPesquisaAvancada();
                event.consume();
            }
        });
    }

    private void atualizarStage(Window window) {
        if (window instanceof Stage stageAtual) {
            stage = stageAtual;
            inicializarPesquisa();
        }
    }

    /**
     * Creates the service only once and only when a Stage exists; the anonymous subclass routes
     * each search result to preencherDetalheProduto and leaves codBalanca empty.
     */
    private void inicializarPesquisa(){
        if (stage == null || pesquisa != null) {
            return;
        }
        pesquisa = new PesquisaService(stage) {
            @Override
            public void execultarAposPesquisaDinamicofinal(norvotor.ui.util.pesquisa.model.ItemPesquisado item) {
                preencherDetalheProduto(item);
            }

            @Override
            public void codBalanca() {
            }
        };
    }

    private void iniciarEvento(){
        bEstornar3.setOnAction(e -> add1());
        txProd.setOnAction(e -> pesquisarProduto());
    }

    /**
     * A blank field just refocuses it; otherwise the text is handed to the search service and
     * focus moves to the promotion price field.
     */
    private void pesquisarProduto() {
        if (txProd.getText() == null || txProd.getText().isBlank()) {
            Platform.runLater(txProd::requestFocus);
            return;
        }
        if (pesquisa == null) {
            inicializarPesquisa();
        }
        if (pesquisa == null) {
            Alerta.mostrarAlerta(stage, "Aguarde a tela terminar de carregar.");
            return;
        }
        pesquisa.setTextoPesq(txProd.getText());
        Platform.runLater(() -> txPromocao.requestFocus());
    }

    private void abrirPesquisaAvancada() {
        inicializarPesquisa();
        if (pesquisa == null) {
            Alerta.mostrarAlerta(stage, "Aguarde a tela terminar de carregar.");
            return;
        }
        pesquisa.abrirPesquisaAvancada(txProd.getText());
    }

    private void iniciarCampos(){
        Valor.campoValor(txPreco);
        Valor.campoValor(txPromocao);
    }

    /**
     * Keeps the end date strictly after the start: a start on day 10 with an end on day 10 or
     * earlier sets the end to day 11. Setting data2 fires its listener again, but that second pass
     * finds the end after the start and stops; a null start changes nothing.
     */
    private void ajustarDataFinalMinima() {
        LocalDate inicio = data1.getValue();
        LocalDate fim = data2.getValue();
        if (inicio != null && (fim == null || !fim.isAfter(inicio))) {
            data2.setValue(inicio.plusDays(1));
        }
    }

    private void inicializarTabela() {
        // Columns are cleared first so that building them again does not duplicate them.
        tabela1.getColumns().clear();

          
        TableColumn<PromocaoModel, String> colDataInicio  = new TableColumn<>("Data de início");
        TableColumn<PromocaoModel, String> colDataFinal  = new TableColumn<>("Data final");
        TableColumn<PromocaoModel, String> colCodBarras  = new TableColumn<>("Código de barras");
        TableColumn<PromocaoModel, String> colCodProduto = new TableColumn<>("Código do produto");
        TableColumn<PromocaoModel, String> colProduto    = new TableColumn<>("Produto");
        TableColumn<PromocaoModel, String> colCaracteristica = new TableColumn<>("Característica");
        TableColumn<PromocaoModel, BigDecimal> colPreco          = new TableColumn<>("Preço");
        TableColumn<PromocaoModel, BigDecimal> colPrecoPromocao  = new TableColumn<>("Preço da promoção");
        TableColumn<PromocaoModel, String> colStatus  = new TableColumn<>("Status");

           // Bind do model -> colunas
        colDataInicio.setCellValueFactory(new PropertyValueFactory<>("dataInicio"));
        colDataFinal.setCellValueFactory(new PropertyValueFactory<>("dataFinal"));
        colCodBarras.setCellValueFactory(new PropertyValueFactory<>("codigoBarras"));
        colCodProduto.setCellValueFactory(new PropertyValueFactory<>("codigoProduto"));
        colProduto.setCellValueFactory(new PropertyValueFactory<>("produto"));
        colCaracteristica.setCellValueFactory(new PropertyValueFactory<>("caracteristica"));
        colPreco.setCellValueFactory(new PropertyValueFactory<>("preco"));
        colPrecoPromocao.setCellValueFactory(new PropertyValueFactory<>("promocao"));
        colStatus.setCellValueFactory(new PropertyValueFactory<>("status"));

          
        formatarColunaValor(colPreco);
        formatarColunaValor(colPrecoPromocao);

        // Larguras padrão
        colDataInicio.setPrefWidth(120);
        colDataFinal.setPrefWidth(120);
        colCodBarras.setPrefWidth(150);
        colCodProduto.setPrefWidth(150);
        colProduto.setPrefWidth(250);
        colCaracteristica.setPrefWidth(180);
        colPreco.setPrefWidth(100);
        colPrecoPromocao.setPrefWidth(130);
        colStatus.setPrefWidth(120);

                tabela1.getColumns().addAll(
                        colDataInicio, colDataFinal, colCodBarras, colCodProduto,
                        colProduto, colCaracteristica, colPreco, colPrecoPromocao, colStatus
                );

                 // With the constrained policy the preferred widths above act as starting
                 // proportions, and the columns are sized to fill the table width.
                 tabela1.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
    }

    private void formatarColunaValor(TableColumn<PromocaoModel, BigDecimal> coluna) {
        coluna.setCellFactory(col -> new TableCell<>() {
            @Override
            protected void updateItem(BigDecimal item, boolean empty) {
                super.updateItem(item, empty);
                // Empty rows must get null text, or recycled cells would keep showing a previous
                // row's price.
                setText(empty ? null : Valor.formataValor(item));
            }
        });
    }

    private void carregar() {
        tabela1.getItems().clear();
        // Replaces the whole list with what the service returns, then refreshes the record count.
        tabela1.getItems().addAll(service.carregar());
        atualizarLabelInferior();
    }

    private void add1(){
        // Requires a product chosen through the search; idProduto is set in the same step as
        // itemSelecionado, so parsing it below is only reached after a selection.
        if (!PromocaoService.produtoPesquisadoValido(itemSelecionado)){
            Alerta.mostrarAlerta(stage, "Pesquise o produto que deseja adicionar.");
            return;
        }
        try {
            service.inserirPromocao(
                    Integer.parseInt(idProduto),
                    data1.getValue(),
                    data2.getValue(),
                    PromocaoService.parseValor(txPreco.getText()),
                    PromocaoService.parseValor(txPromocao.getText())
            );

            carregar();
            limparProdutoSelecionado();
            Platform.runLater(() -> txProd.requestFocus());
        } catch (IllegalArgumentException e) {
            Alerta.mostrarAlerta(stage, e.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            Alerta.mostrarAlerta(stage, "Erro ao adicionar promoção.");
        }
    }

    /**
     * Both price fields start from the product's current price, and the search text is cleared so
     * the next Enter starts a fresh search.
     */
    private void preencherDetalheProduto(ItemPesquisado item) {
        if (item == null) {
            return;
        }
        itemSelecionado = item;
        idProduto = String.valueOf(item.getIdProduto());
        txProduto.setText(item.getProduto());
        txCaracteristica.setText(item.getCaracteristica());
        txCodigo1.setText(item.getCodProduto());
        txCodBarras.setText(item.getCodBarras());
        txPreco.setText(Valor.formataValor(item.getPreco()));
        txPromocao.setText(Valor.formataValor(item.getPreco()));
        txProd.clear();
    }

    /**
     * Clearing itemSelecionado makes add1 refuse another insert until a new product is searched;
     * the labels return to their placeholder texts.
     */
    private void limparProdutoSelecionado() {
        itemSelecionado = null;
        idProduto = null;
        txProduto.setText("PRODUTO");
        txCaracteristica.setText(".");
        txCodBarras.setText(".");
        txCodigo1.setText(".");
        txPreco.setText("0,00");
        txPromocao.setText("0,00");
    }

    /**
     * One menu is shared by all rows and attached only to rows that hold data; a right-click first
     * selects the clicked row, so deletarPromocao acts on the row under the pointer.
     */
    private void configurarContextMenu() {
        MenuItem deletar = new MenuItem("Deletar promoção");
        deletar.setOnAction(e -> deletarPromocao());

        ContextMenu menu = new ContextMenu(deletar);

        tabela1.setRowFactory(tv -> {
            TableRow<PromocaoModel> row = new TableRow<>();
            row.emptyProperty().addListener((obs, wasEmpty, isEmpty) ->
                    row.setContextMenu(isEmpty ? null : menu)
            );
            row.setOnContextMenuRequested(event -> {
                if (!row.isEmpty()) {
                    tabela1.getSelectionModel().select(row.getIndex());
                }
            });
            return row;
        });
    }

    private void deletarPromocao() {
        PromocaoModel selecionado = tabela1.getSelectionModel().getSelectedItem();
        if (selecionado == null) {
            Alerta.mostrarAlerta(stage, "Selecione uma promoção.");
            return;
        }

        try {
            // On success the table is reloaded from the service rather than removing the row
            // locally.
            service.deletarPromocao(selecionado.getIdPromocao());
            carregar();
            Platform.runLater(() -> txProd.requestFocus());
        } catch (Exception ex) {
            ex.printStackTrace();
            Alerta.mostrarAlerta(stage, "Erro ao excluir promoção.");
        }
    }

    private void atualizarLabelInferior() {
        int total = tabela1.getItems().size();
        // Shows the number of rows currently loaded in the table.
        lblinferior.setText("Total de registros: " + total + " (máx. 500)");
    }
}
