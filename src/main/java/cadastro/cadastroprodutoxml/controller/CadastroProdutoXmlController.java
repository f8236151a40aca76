/*
 * Drives a JavaFX screen that imports a supplier's XML invoice, lists the items still to be
 * registered or linked, and saves them through CadastroProdutoXmlService. Data arrives from the
 * file chooser or from either requisicaoObdeVia overload, and every path ends in importarXML.
 * importarXML fills the shared itens and itensParaSalvar lists and the supplier fields. Saving
 * needs a supplier id above zero; otherwise the supplier registration window opens, and its
 * callback runs importarXML again. The details and link windows edit itens in place and call
 * renumerarItens back, and a close requested before the stage is known or shown is deferred until
 * it appears.
 */
package cadastro.cadastroprodutoxml.controller;

import ajuste.layout.service.BotoesTemaInvertido;

import norvotor.ui.metodos.FormatGeral;
import norvotor.ui.util.Alerta;
import norvotor.ui.util.JanelaAuxiliar;
import norvotor.ui.util.Valor;

import cadastro.cadastroprodutoxml.detalhesproduto.controller.DetalhesProdutoController;
import cadastro.cadastroprodutoxml.model.CadastroProdutoXmlItem;
import cadastro.cadastroprodutoxml.service.CadastroProdutoXmlService;
import cadastro.cadastroprodutoxml.vincularproduto.controller.VincularProdutoXmlController;
import cadastro.fornecedor.controller.CadastroFornecedorController;

import core.model.AppContext;
import core.model.SegmentoRegra;

import obdevia.service.ObdeViaImportacaoRetorno;
import obdevia.xml.EntradaXML;

import java.io.File;
import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.List;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.Cursor;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.input.ContextMenuEvent;
import javafx.scene.layout.AnchorPane;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

public class CadastroProdutoXmlController {

    /**
     * FXML resource for the supplier window, opened when the imported XML's supplier has no id
     * above zero.
     */
    private static final String FXML_CADASTRO_FORNECEDOR
            = "/fxml/cadastro/cliente/fornecedor.fxml";

    @FXML
    private AnchorPane raizCadastroXml;

    @FXML
    private Button btVincular;

    @FXML
    private Label lbArquivoXml;

    @FXML
    private Label lbResumoItens;

    @FXML
    private Label txFornecedor;

    @FXML
    private Label txCNPJ;

    @FXML
    private TableView<CadastroProdutoXmlItem> jTable1;

    @FXML
    private TextField txMargem;

    @FXML
    private Button bImportar;

    @FXML
    private Button jButton1;

    @FXML
    private Button jButton2;

    private final CadastroProdutoXmlService service;
    /**
     * Rows shown in the table: only the pending items from the last import, edited in place by the
     * details and link windows.
     */
    private final ObservableList<CadastroProdutoXmlItem> itens = FXCollections.observableArrayList();
    /**
     * Item list from the last import that is handed to the service on save; it is filled from
     * getItens while the table gets getItensPendentes, so the two lists can differ.
     */
    private final ObservableList<CadastroProdutoXmlItem> itensParaSalvar = FXCollections.observableArrayList();

    private Stage stage;
    private JanelaAuxiliar janelaAuxiliar;
    private EntradaXML entradaXml;
    /**
     * Callback given by requisicaoObdeVia and passed on to the service when saving; stays null
     * when the XML came from the file chooser.
     */
    private ObdeViaImportacaoRetorno retornoObdeVia;
    /**
     * Margin as a fraction, so 0.40 means 40%; carregarParametros replaces it with the stored
     * value and atualizarMargem with the text field's value.
     */
    private BigDecimal margem = new BigDecimal("0.40");
    /**
     * Zero or negative means the supplier is not registered, which blocks saving and opens the
     * supplier window.
     */
    private int idFornecedor;
    private String categoriaPadrao = "";
    /**
     * Set when fechar runs before the stage exists or is visible; setStage reads it to install the
     * deferred close.
     */
    private boolean fecharAoMostrar;
    /**
     * Keeps a second supplier window from being queued while one request is already pending.
     */
    private boolean cadastroFornecedorAberto;

    public CadastroProdutoXmlController() {
        this(new CadastroProdutoXmlService());
    }

    /**
     * Package-visible constructor that takes the service; the public one builds a default
     * CadastroProdutoXmlService.
     */
    CadastroProdutoXmlController(CadastroProdutoXmlService service) {
        this.service = service;
    }

    @FXML
    public void initialize() {
        inicializarTabela();
        inicializarMenuTabela();
        configurarAcoes();
        BotoesTemaInvertido.instalar(raizCadastroXml);
        // Runs before any import, so the stored margin and default category are in place when
        // importarXML uses them.
        carregarParametros();

        bImportar.setOnAction(e -> arquivo());
        jButton2.setOnAction(e -> salvarProdutos());

        txMargem.setOnAction(e -> atualizarMargem());
        // On focus the percent sign is removed so the user edits the bare number; losing focus
        // applies the margin, just as pressing Enter does.
        txMargem.focusedProperty().addListener((obs, estava, esta) -> {
            if (esta) {
                txMargem.setText(txMargem.getText().replace("%", ""));
                txMargem.selectAll();
            } else {
                atualizarMargem();
            }
        });
    }

    private void configurarAcoes() {
        jButton1.setOnAction(e -> abrirDetalhes(indiceProdutoSelecionado()));
        btVincular.setOnAction(e -> abrirVincular(indiceProdutoSelecionado()));

        // Details and link buttons stay disabled while nothing is selected; the save button stays
        // disabled until an import fills the screen.
        jButton1.disableProperty().bind(jTable1.getSelectionModel().selectedItemProperty().isNull());
        btVincular.disableProperty().bind(jTable1.getSelectionModel().selectedItemProperty().isNull());
        jButton2.setDisable(true);
    }

    private int indiceProdutoSelecionado() {
        // Returns -1 when nothing is selected, which abrirDetalhes and abrirVincular then ignore.
        return itens.indexOf(jTable1.getSelectionModel().getSelectedItem());
    }

    /**
     * Applies a close that was requested before the stage was known, such as an import that failed
     * during requisicaoObdeVia.
     */
    public void setStage(Stage stage) {
        this.stage = stage;
        // The helper window is built on this stage, so abrirDetalhes and abrirVincular need
        // setStage to have run first.
        this.janelaAuxiliar = new JanelaAuxiliar(stage);
        if (fecharAoMostrar) {
            prepararFechamentoAoMostrar();
        }
    }

    /**
     * On failure the error is shown and the window closes, or is set to close once shown; the
     * exception is not rethrown to the caller.
     */
    public void requisicaoObdeVia(File xml,
                                         ObdeViaImportacaoRetorno retorno) throws Exception {
        this.retornoObdeVia = retorno;
        try {
            importarArquivo(xml);
        } catch (Exception e) {
            // With the stage not yet visible, the alert gets a null owner.
            Alerta.mostrarAlerta(stageDisponivelParaAlerta(), mensagemErro(e));
            fechar();
            return;
        }
        // Pending items lock the import button so a second XML cannot replace the current one.
        if (!itens.isEmpty()) {
            bImportar.setDisable(true);
            return;
        }
    }

    /**
     * Same flow as the File overload, but the XML is already parsed, so the origin label reads
     * "XML recebido" instead of a file name.
     */
    public void requisicaoObdeVia(EntradaXML xml,
                                         ObdeViaImportacaoRetorno retorno) throws Exception {
        this.retornoObdeVia = retorno;
        try {
            importarXML(xml);
        } catch (Exception e) {
            Alerta.mostrarAlerta(stageDisponivelParaAlerta(), mensagemErro(e));
            fechar();
            return;
        }
        if (!itens.isEmpty()) {
            bImportar.setDisable(true);
        }
    }

    /**
     * Failures here are only logged to stderr and leave the defaults in place: the 0.40 margin and
     * an empty category.
     */
    private void carregarParametros() {
        try {
            margem = service.carregarMargem();
            txMargem.setText(FormatGeral.formatPorcentagem(margem));
        } catch (Exception e) {
            txMargem.setText(FormatGeral.formatPorcentagem(margem));
            System.err.println(e.getMessage());
        }

        try {
            List<String> categorias = service.carregarCategorias();
            // The first category returned becomes the default for every import; an empty list
            // gives an empty string.
            categoriaPadrao = categorias.isEmpty() ? "" : categorias.get(0);
        } catch (Exception e) {
            categoriaPadrao = "";
            System.err.println(e.getMessage());
        }
    }

    private void arquivo() {
        FileChooser chooser = new FileChooser();
        chooser.setTitle("Selecione o arquivo XML");
        chooser.getExtensionFilters().setAll(
                new FileChooser.ExtensionFilter("Arquivo xml (*.xml)", "*.xml")
        );
        // Starts in the user's Desktop folder only when that folder exists; otherwise the chooser
        // uses its default directory.
        File desktop = new File(System.getProperty("user.home"), "Desktop");
        if (desktop.exists()) {
            chooser.setInitialDirectory(desktop);
        }
        File arquivo = chooser.showOpenDialog(stage);
        if (arquivo == null) {
            return;
        }
        try {
            importarArquivo(arquivo);
            // With pending items the import button is locked; with a registered supplier and
            // nothing pending, the message is shown while importarXML has already queued the
            // automatic save.
            if (!itens.isEmpty()) {
                bImportar.setDisable(true);
            } else if (idFornecedor != 0) {
                Alerta.mostrarInfo(stage, "Não há novos itens para serem cadastrados.");
            }
        } catch (Exception e) {
            Alerta.mostrarAlerta(stage, mensagemErro(e));
        }
    }

    /**
     * importarXML may set the label to "XML recebido" first; the file name set afterwards
     * overwrites it, so this order matters.
     */
    private void importarArquivo(File arquivo) throws Exception {
        EntradaXML xml = service.lerXml(arquivo);
        importarXML(xml);
        atualizarOrigemXml(arquivo.getName());
    }

    /**
     * Used by both requisicaoObdeVia overloads, by the file chooser and by the supplier window's
     * callback.
     */
    public void importarXML(EntradaXML xml) throws Exception {
        CadastroProdutoXmlService.ImportacaoProdutoXml importacao;
        importacao = service.importarXml(xml, margem, categoriaPadrao);
        // Compares by reference, so importing the same object again after supplier registration
        // leaves the origin label alone.
        if (entradaXml != xml) {
            atualizarOrigemXml("XML recebido");
        }
        entradaXml = xml;
        idFornecedor = importacao.getIdFornecedor();
        txFornecedor.setText(importacao.getFornecedor());
        txCNPJ.setText(formatarCnpj(xml.getCnpj()));
        itensParaSalvar.setAll(importacao.getItens());

        itens.setAll(importacao.getItensPendentes());
        renumerarItens();
        // Selecting the first row enables the details and link buttons through their bindings.
        jTable1.getSelectionModel().selectFirst();

        jButton2.setDisable(false);

        // Returns before the automatic save, so nothing is saved without a supplier; the supplier
        // window's callback calls this method again with the same XML.
        if (idFornecedor <= 0) {
            solicitarCadastroFornecedor(xml);
            return;
        }

        // Sem itens pendentes, a entrada é salva direto
        if (!itens.isEmpty()) {
            bImportar.setDisable(true);
            return;
        } else {
            // With no pending items the save is queued for a later UI pulse, after this import has
            // finished updating the screen.
            Platform.runLater(this::salvarProdutos);
        }
    }

    private void salvarProdutos() {
        // Nothing to save until an import has run.
        if (entradaXml == null) {
            return;
        }
        if (idFornecedor <= 0) {
            solicitarCadastroFornecedor(entradaXml);
            return;
        }

        // Stops the save when a new item still needs its LORLANEX review; that item's details
        // window has already been opened.
        if (!revisarLorlanexPendente()) {
            return;
        }

        // The wait cursor is used only when the stage has a scene, and the finally block restores
        // the default cursor even when the service throws.
        Scene scene = stage == null ? null : stage.getScene();
        try {
            if (scene != null) {
                scene.setCursor(Cursor.WAIT);
            }
            service.salvarProdutos(entradaXml, itensParaSalvar,
                                   idFornecedor, retornoObdeVia);
            // The window closes only after a successful save; on error it stays open with its data
            // unchanged.
            fechar();
        } catch (Exception e) {
            Alerta.mostrarAlerta(stageDisponivelParaAlerta(), e.getMessage());
        } finally {
            if (scene != null) {
                scene.setCursor(Cursor.DEFAULT);
            }
        }
    }

    /**
     * Only applies to segments that use LORLANEX. The first new item (not link-only) without LORLANEX
     * confirmation opens its details and blocks the save.
     */
    private boolean revisarLorlanexPendente() {
        if (!SegmentoRegra.usaLorlanex(AppContext.tipoRamoAtividade)) {
            return true;
        }
        // Link-only items are skipped; for example, with items [link-only, new unconfirmed, new
        // unconfirmed] the details of index 1 open and the method returns false.
        for (int indice = 0; indice < itens.size(); indice++) {
            if (!itens.get(indice).isSomenteVinculo()
                    && !itens.get(indice).isLorlanexConfirmado()) {
                Alerta.mostrarInfo(stage,
                                   "Revise os dados LORLANEX do produto novo antes de "
                                   + "salvar a primeira entrada.");
                abrirDetalhes(indice);
                return false;
            }
        }
        return true;
    }

    private void solicitarCadastroFornecedor(EntradaXML xml) {
        if (cadastroFornecedorAberto) {
            return;
        }
        cadastroFornecedorAberto = true;
        // The window opens on a later UI pulse rather than inside the current import or save call.
        Platform.runLater(() -> abrirCadastroFornecedor(xml));
    }

    private void abrirCadastroFornecedor(EntradaXML xml) {
        try {
            // Falls back to a helper built on the current stage when setStage has not provided
            // one.
            JanelaAuxiliar auxiliar = janelaAuxiliar != null
                    ? janelaAuxiliar
                    : new JanelaAuxiliar(stage);
            auxiliar.showComEscalaDaOrigem("Cadastro de fornecedor",
                                      FXML_CADASTRO_FORNECEDOR,
                                      (CadastroFornecedorController controller) -> controller.importacaoXML(() -> {
                                          cadastroFornecedorAberto = false;
                                          importarXML(xml);
                                      }, xml));
        } catch (Exception e) {
            Alerta.mostrarAlerta(stageDisponivelParaAlerta(), mensagemErro(e));
        } finally {
            // The flag is cleared when this call returns, whatever the outcome.
            cadastroFornecedorAberto = false;
        }
    }

    // Desce pelas causas até achar uma mensagem não vazia
    private String mensagemErro(Throwable erro) {
        Throwable atual = erro;
        // Stops at the first non-blank message or at the last cause; for example, a
        // RuntimeException with a null message wrapping an IOException "arquivo inválido" yields
        // "arquivo inválido".
        while (atual.getCause() != null && (atual.getMessage() == null
                || atual.getMessage().isBlank())) {
            atual = atual.getCause();
        }
        // If no message is found, the deepest exception's toString is used instead.
        return atual.getMessage() == null ? atual.toString() : atual.getMessage();
    }

    void abrirDetalhes(int linha) {
        // An index out of range, including -1 from an empty selection, is ignored.
        if (linha < 0 || linha >= itens.size()) {
            return;
        }
        try {
            janelaAuxiliar.showComEscalaDaOrigem("Detalhes do produto",
                                      "/fxml/cadastro/produto/detalhesproduto.fxml",
                                      (DetalhesProdutoController c) -> {
                          // Passes the whole list and the index, so the window edits the item in
                          // place and renumbers the list through the callback.
                          c.carregar(itens, linha, this::renumerarItens);
                      });
            // Redraws the rows so that edits made to the items through the window are shown.
            jTable1.refresh();
        } catch (Exception e) {
            Alerta.mostrarAlerta(stage, e.getMessage());
        }
    }

    void abrirVincular(int linha) {
        if (linha < 0 || linha >= itens.size()) {
            return;
        }
        try {
            janelaAuxiliar.showComEscalaDaOrigem("Vincular cadastro do produto",
                                      "/fxml/cadastro/produto/vincularProdutoXml.fxml",
                                      (VincularProdutoXmlController c) -> {
                          // Gets the supplier id in addition to the same list, index and
                          // renumbering callback that the details window gets.
                          c.carregar(itens, linha, idFornecedor, this::renumerarItens);
                      });
            jTable1.refresh();
        } catch (Exception e) {
            Alerta.mostrarAlerta(stage, e.getMessage());
        }
    }

    private void atualizarMargem() {
        // Starts at zero so that any parse failure leaves zero.
        margem = BigDecimal.ZERO;
        try {
            // Accepts "35%" or "12,5": the comma becomes a dot and the value is divided by 100 to
            // seven significant digits, giving 0.35 and 0.125.
            margem = new BigDecimal(txMargem.getText()
                    .replace("%", "")
                    .replace(",", "."))
                    .divide(new BigDecimal("100"), MathContext.DECIMAL32);
            // compareTo below 1 means zero or negative, so an input of "-5" (which gives -0.05)
            // becomes zero.
            if (margem.compareTo(BigDecimal.ZERO) < 1) {
                margem = BigDecimal.ZERO;
            }
        } catch (Exception e) {
            margem = BigDecimal.ZERO;
        }
        txMargem.setText(FormatGeral.formatPorcentagem(margem));
        // Reprices only the table rows and then stores the margin; a failure to store is only
        // logged.
        service.atualizarPrecosPorMargem(itens, margem);
        jTable1.refresh();
        try {
            service.salvarMargem(margem);
        } catch (Exception e) {
            System.err.println(e.getMessage());
        }
    }

    private void inicializarTabela() {
        jTable1.setItems(itens);
        // Columns are built in code and any declared in FXML are dropped; the display order
        // follows the addAll call below, not the order of these declarations.
        jTable1.getColumns().clear();

        TableColumn<CadastroProdutoXmlItem, Integer> colNumero
                = coluna("#", "numero", 45);
        TableColumn<CadastroProdutoXmlItem, String> colNomeProduto
                = coluna("Produto", "nomeProduto", 300);
        TableColumn<CadastroProdutoXmlItem, String> colCodigoBarras
                = coluna("Código de barras", "codigoBarras", 165);
        TableColumn<CadastroProdutoXmlItem, String> colUnidCom
                = coluna("Unidade", "unidadeComercial", 85);
        TableColumn<CadastroProdutoXmlItem, BigDecimal> colCustoBruto
                = coluna("Custo bruto", "custoBruto", 105);
        TableColumn<CadastroProdutoXmlItem, BigDecimal> colCustoUni
                = coluna("Custo unitário", "custoUnitario", 110);
        TableColumn<CadastroProdutoXmlItem, BigDecimal> colPreco
                = coluna("Preço de venda", "preco", 135);
        TableColumn<CadastroProdutoXmlItem, String> colNCM
                = coluna("NCM", "ncm", 90);
        TableColumn<CadastroProdutoXmlItem, String> colCEST
                = coluna("CEST", "cest", 90);
        TableColumn<CadastroProdutoXmlItem, String> colCFOPForn
                = coluna("CFOP do fornecedor", "cfopFornecedor", 135);
        TableColumn<CadastroProdutoXmlItem, String> colCFOP
                = coluna("CFOP", "cfop", 90);
        TableColumn<CadastroProdutoXmlItem, String> colOrigem
                = coluna("Origem", "origem", 80);
        TableColumn<CadastroProdutoXmlItem, String> colProporcao
                = coluna("Proporção", "proporcao", 110);
        TableColumn<CadastroProdutoXmlItem, String> colCategoria
                = coluna("Categoria", "categoria", 150);

        // Only the three money columns are right-aligned and shown with two decimals.
        formatarDinheiro(colCustoBruto, colCustoUni, colPreco);

        jTable1.getColumns().addAll(colNumero, colNomeProduto, colCodigoBarras,
                colUnidCom, colCustoUni, colPreco, colNCM, colCategoria, colCustoBruto,
                colCEST, colCFOPForn, colCFOP, colOrigem, colProporcao);
    }

    private void inicializarMenuTabela() {
        MenuItem editar = new MenuItem("Editar produto");
        MenuItem vincular = new MenuItem("Vincular a produto já cadastrado");
        ContextMenu menu = new ContextMenu(editar, vincular);

        editar.setOnAction(e -> abrirDetalhes(indiceProdutoSelecionado()));
        vincular.setOnAction(e -> abrirVincular(indiceProdutoSelecionado()));

        // A right-click or a mouse press selects the row under the pointer, so the menu and the
        // buttons act on that row; empty rows do nothing.
        jTable1.setRowFactory(tv -> {
            TableRow<CadastroProdutoXmlItem> row = new TableRow<>();
            row.setOnContextMenuRequested((ContextMenuEvent evt) -> {
                if (!row.isEmpty()) {
                    jTable1.getSelectionModel().select(row.getIndex());
                    menu.show(row, evt.getScreenX(), evt.getScreenY());
                }
            });
            row.setOnMousePressed(evt -> {
                if (!row.isEmpty()) {
                    jTable1.getSelectionModel().select(row.getIndex());
                }
            });
            return row;
        });
    }

    private void renumerarItens() {
        for (int i = 0; i < itens.size(); i++) {
            // Numbers are 1-based positions in itens.
            itens.get(i).setNumero(i + 1);
        }
        jTable1.refresh();

        long novos = itens.stream()
                .filter(item -> !item.isSomenteVinculo())
                .count();
        // Example: three items with one link-only give "2 produtos para cadastrar • 1 vínculo
        // preparado"; the link part is left out when the count is zero.
        long vinculados = itens.size() - novos;
        String resumo = novos + (novos == 1
                ? " produto para cadastrar"
                : " produtos para cadastrar");
        if (vinculados > 0) {
            resumo += " • " + vinculados + (vinculados == 1
                    ? " vínculo preparado"
                    : " vínculos preparados");
        }
        lbResumoItens.setText(resumo);
    }

    private void atualizarOrigemXml(String origem) {
        lbArquivoXml.setText(origem);
        // The tooltip repeats the text so a long file name can still be read when the label cuts
        // it off.
        lbArquivoXml.setTooltip(new Tooltip(origem));
    }

    // Se a janela ainda não está visível, o fechamento fica para quando ela for mostrada
    private void fechar() {
        // No stage yet: the flag is kept for setStage to act on.
        if (stage == null) {
            fecharAoMostrar = true;
            return;
        }
        // A stage that exists but is not shown yet gets an onShown handler that closes it as soon
        // as it appears.
        if (stage.isShowing()) {
            stage.close();
        } else {
            fecharAoMostrar = true;
            prepararFechamentoAoMostrar();
        }
    }

    private void prepararFechamentoAoMostrar() {
        if (stage != null) {
            // Replaces any onShown handler already set on the stage.
            stage.setOnShown(e -> stage.close());
        }
    }

    private Stage stageDisponivelParaAlerta() {
        // Null when there is no visible stage, so alerts raised before the window is shown have no
        // owner.
        return stage != null && stage.isShowing() ? stage : null;
    }

    private String formatarCnpj(String cnpj) {
        try {
            // Expects 14 digits, so "11222333000144" becomes "11.222.333/0001-44".
            return cnpj.substring(0, 2) + "." + cnpj.substring(2, 5) + "."
                    + cnpj.substring(5, 8) + "/" + cnpj.substring(8, 12)
                    + "-" + cnpj.substring(12, 14);
        } catch (Exception e) {
            // A shorter string makes substring throw and is returned unchanged, and null is shown
            // as ".".
            return cnpj == null ? "." : cnpj;
        }
    }

    private static <S, T> TableColumn<S, T> coluna(String titulo,
                                                   String propriedade,
                                                   double largura) {
        TableColumn<S, T> coluna = new TableColumn<>(titulo);
        // PropertyValueFactory reads the named property of each item, for example "custoBruto"
        // through custoBrutoProperty or getCustoBruto.
        coluna.setCellValueFactory(new PropertyValueFactory<>(propriedade));
        coluna.setPrefWidth(largura);
        return coluna;
    }

    @SafeVarargs
    private static void formatarDinheiro(TableColumn<CadastroProdutoXmlItem, BigDecimal>... colunas) {
        for (TableColumn<CadastroProdutoXmlItem, BigDecimal> coluna : colunas) {
            coluna.setStyle("-fx-alignment: CENTER-RIGHT;");
            coluna.setCellFactory(tc -> new TableCell<CadastroProdutoXmlItem, BigDecimal>() {
                @Override
                protected void updateItem(BigDecimal valor, boolean empty) {
                    super.updateItem(valor, empty);
                    // Rounds half-even before formatting, so 1.005 shows as 1.00 and 1.015 as
                    // 1.02; empty cells and null values show no text.
                    setText(empty || valor == null ? null
                            : Valor.formataValor(valor.setScale(2, RoundingMode.HALF_EVEN)));
                }
            });
        }
    }
}
