/*
 * Drives a JavaFX screen where loaded products are edited in place in a table and then saved in
 * bulk through AlterarProdutoTabelaService. initialize builds the columns, chains a local text
 * filter and the table's sorting over the loaded list, wires the buttons, loads the supplier and
 * segment options and then the products. Each loaded item gets a snapshot of every column's value,
 * keyed by the property object, in valoresCarregados. Cell highlighting, undo, the lote
 * deactivation prompt and the first-lot activation flow all compare against that snapshot. Edits
 * go to the service, a successful save reloads everything, and errors raise an alert that focuses
 * the offending cell.
 */
package cadastro.alterarProddutoTabela.controller;

import obdevia.lote.controller.AjusteQuantidadeLoteController;

import obdevia.lote.controller.LoteValidadeController;

import ajuste.layout.service.BotoesTemaInvertido;

import norvotor.ui.metodos.FormatGeral;
import norvotor.ui.responsivo.AlraRem;
import norvotor.ui.responsivo.AlraResponsivo;
import norvotor.ui.util.Alerta;
import norvotor.ui.util.JanelaAuxiliar;

import cadastro.CadastroContext;
import cadastro.alterarProddutoTabela.model.AlterarProdutoTabelaItem;
import cadastro.alterarProddutoTabela.model.ProdutoTabelaOriginal;
import cadastro.alterarProddutoTabela.service.AlterarProdutoTabelaService;

import obdevia.ObdeViaContext;
import obdevia.model.LoteQuantidadeEntrada;

import java.math.BigDecimal;
import java.util.EnumMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;

import javafx.application.Platform;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ObservableValue;
import javafx.beans.value.WritableValue;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.collections.transformation.SortedList;
import javafx.css.PseudoClass;
import javafx.fxml.FXML;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.control.cell.CheckBoxTableCell;
import javafx.scene.control.cell.TextFieldTableCell;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.stage.WindowEvent;
import javafx.util.converter.DefaultStringConverter;

public class AlterarProdutoTabelaController {

    /**
     * Turned on for a cell whose current value differs from the value captured at load, so CSS can
     * style it.
     */
    private static final PseudoClass ALTERADA = PseudoClass.getPseudoClass("alterada");

    @FXML private Parent raizAlterarTabela;
    @FXML private ComboBox<String> txFornecedor;
    @FXML private ComboBox<String> txSegmento;
    @FXML private TextField txFiltro;
    @FXML private ComboBox<String> cOrdenar;
    @FXML private Button btGerarRelat;
    @FXML private Button btSalvar;
    @FXML private Button btDesfazer;
    @FXML private TableView<AlterarProdutoTabelaItem> tabela;
    @FXML private Label txItens;

    private final AlterarProdutoTabelaService service;
    /**
     * Master list of loaded rows. The table shows a SortedList over itensFiltrados over this list,
     * so indices from tabela.getItems() are view positions, not positions in itens.
     */
    private final ObservableList<AlterarProdutoTabelaItem> itens = FXCollections.observableArrayList();
    private FilteredList<AlterarProdutoTabelaItem> itensFiltrados;
    private Stage stage;
    /**
     * Remembers the scene that already has the Escape filter, so a repeated call for the same
     * scene does not stack a second handler.
     */
    private Scene cenaComAtalhoFechar;
    /**
     * For each item, the value each column's observable held right after load, keyed by that
     * observable. Both levels use identity, so lookups match the exact item and property
     * instances. The map is cleared and rebuilt by exibirProdutos on every load.
     */
    private final Map<AlterarProdutoTabelaItem, Map<ObservableValue<?>, Object>> valoresCarregados = new IdentityHashMap<>();
    /**
     * Filled by colunaEditavel and read by focarCampoComErro to find the cell to reopen. A field
     * with no entry here only gets its row selected.
     */
    private final Map<AlterarProdutoTabelaService.Campo, TableColumn<AlterarProdutoTabelaItem, ?>> colunasEditaveis =
            new EnumMap<>(AlterarProdutoTabelaService.Campo.class);
    /**
     * True only while undo writes loaded values back, so the lote listener from prepararItem
     * ignores those writes instead of marking the row or starting lot creation.
     */
    private boolean restaurandoEdicoes;

    public AlterarProdutoTabelaController() {
        this(new AlterarProdutoTabelaService());
    }

    /**
     * Lets a service be injected; a null service is rejected at construction.
     */
    AlterarProdutoTabelaController(AlterarProdutoTabelaService service) {
        this.service = Objects.requireNonNull(service);
    }

    /**
     * The order matters: the columns must exist before the filter chain binds to the table
     * comparator and before prepararItem snapshots values through tabela.getColumns(). The filter
     * combos are loaded before carregar because carregar reads their values.
     */
    @FXML
    private void initialize() {
        BotoesTemaInvertido.instalar(raizAlterarTabela);
        inicializarTabela();
        inicializarFiltroLocal();
        inicializarAcoes();
        carregarFiltros();
        carregar();
    }

    /**
     * A null stage is only stored. Otherwise the Escape shortcut follows scene changes, and the
     * scaling passes run when the window is shown and again each time it becomes maximized.
     */
    public void setStage(Stage stage) {
        this.stage = stage;
        if (stage == null) {
            return;
        }
        stage.sceneProperty().addListener((obs, anterior, atual) -> instalarAtalhoFechar(atual));
        instalarAtalhoFechar(stage.getScene());
        stage.addEventHandler(WindowEvent.WINDOW_SHOWN, evento -> agendarPerfilAposAbertura());
        stage.maximizedProperty().addListener((obs, anterior, maximizada) -> {
            if (Boolean.TRUE.equals(maximizada)) agendarPerfilAposAbertura();
        });
    }

    /**
     * Runs as a filter, so it sees Escape before the focused node does, including a cell being
     * edited. It consumes the key and closes the stage from setStage.
     */
    private void instalarAtalhoFechar(Scene cena) {
        if (cena == null || cena == cenaComAtalhoFechar) return;
        cena.addEventFilter(KeyEvent.KEY_PRESSED, e -> {
            if (e.getCode() == KeyCode.ESCAPE) {
                stage.close();
                e.consume();
            }
        });
        cenaComAtalhoFechar = cena;
    }

    private void agendarPerfilAposAbertura() {
        aplicarPerfilAposAbertura(3);
    }

    /**
     * Each pass posts itself with Platform.runLater, and while passes remain it posts the next one
     * from inside, so the work repeats on later turns of the FX queue. From 3, one pass runs and
     * posts 2, which posts 1, which stops. A pass rescales only when
     * JanelaAuxiliar.possuiEscalaDaOrigem is false for the root and the scene has a positive size.
     * It then forces CSS and layout so the new scale applies within that pass.
     */
    private void aplicarPerfilAposAbertura(int tentativasRestantes) {
        Platform.runLater(() -> {
            if (tabela == null || tabela.getScene() == null) return;
            Scene cena = tabela.getScene();
            Parent raiz = cena.getRoot();
            if (!JanelaAuxiliar.possuiEscalaDaOrigem(raiz)
                    && cena.getWidth() > 0 && cena.getHeight() > 0) {
                AlraRem.definirEscalaForcada(raiz,
                        AlraRem.escalaTelaPrincipal(cena.getWidth(), cena.getHeight()));
                AlraResponsivo.reaplicar(raiz);
                raiz.applyCss();
                raiz.layout();
            }
            if (tentativasRestantes > 1) aplicarPerfilAposAbertura(tentativasRestantes - 1);
        });
    }

    /**
     * Both the column list and colunasEditaveis are cleared so a repeated call does not duplicate
     * them. colunasEditaveis is refilled as each colunaEditavel argument below is evaluated.
     */
    private void inicializarTabela() {
        tabela.setEditable(true);
        tabela.getColumns().clear();
        colunasEditaveis.clear();

        var colId = new TableColumn<AlterarProdutoTabelaItem, Number>("ID");
        colId.setCellValueFactory(data -> data.getValue().idProdutoProperty());
        colId.setPrefWidth(60);

        // This column mirrors linhaAlterada read-only, so the user cannot clear the pending flag
        // by clicking it.
        var colLinhaAlterada = new TableColumn<AlterarProdutoTabelaItem, Boolean>("Alterado");
        colLinhaAlterada.setCellValueFactory(data -> data.getValue().linhaAlteradaProperty());
        colLinhaAlterada.setCellFactory(CheckBoxTableCell.forTableColumn(colLinhaAlterada));
        colLinhaAlterada.setEditable(false);
        colLinhaAlterada.setPrefWidth(85);

        // This column has no edit-commit handler, so a toggle never passes through editar or the
        // service. Its changes are handled by the lote listener installed in prepararItem.
        var colLote = new TableColumn<AlterarProdutoTabelaItem, Boolean>("Controle/Lote/Validade");
        colLote.setCellValueFactory(data -> data.getValue().loteProperty());
        colLote.setCellFactory(coluna -> new CheckBoxTableCell<>() {
            // Both overrides recompute the highlight because cells are reused. A cell can move to
            // another row through updateIndex without its displayed value changing.
            @Override
            public void updateItem(Boolean valor, boolean vazio) {
                super.updateItem(valor, vazio);
                atualizarDestaque(this, vazio);
            }

            @Override
            public void updateIndex(int indice) {
                super.updateIndex(indice);
                atualizarDestaque(this, isEmpty());
            }
        });
        colLote.setPrefWidth(145);

        // This is the display order. Margem and CFOP Entrada come from colunaTexto and stay
        // read-only. CFOP Entrada has width 0, so it is collapsed, but it is still in getColumns()
        // and is therefore snapshotted and restored like the rest.
        tabela.getColumns().addAll(
                colId,
                colLinhaAlterada,
                colunaEditavel("Código de barras", AlterarProdutoTabelaItem::codigoBarrasProperty, AlterarProdutoTabelaService.Campo.CODIGO_BARRAS, 145),
                colunaEditavel("Código do produto", AlterarProdutoTabelaItem::codigoProdutoProperty, AlterarProdutoTabelaService.Campo.CODIGO_PRODUTO, 135),
                colunaEditavel("Produto", AlterarProdutoTabelaItem::produtoProperty, AlterarProdutoTabelaService.Campo.PRODUTO, 260),
                colunaEditavel("Característica", AlterarProdutoTabelaItem::caracteristicaProperty, AlterarProdutoTabelaService.Campo.CARACTERISTICA, 130),
                colunaEditavel("Un. Com.", AlterarProdutoTabelaItem::unComProperty, AlterarProdutoTabelaService.Campo.UN_COM, 70),
                colunaEditavel("Quantidade", AlterarProdutoTabelaItem::quantidadeProperty, AlterarProdutoTabelaService.Campo.QUANTIDADE, 110),
                colunaEditavel("Custo Médio", AlterarProdutoTabelaItem::custoMedioProperty, AlterarProdutoTabelaService.Campo.CUSTO_MEDIO, 110),
                colunaTexto("Margem", AlterarProdutoTabelaItem::margemProperty, 95),
                colunaEditavel("Preço", AlterarProdutoTabelaItem::precoProperty, AlterarProdutoTabelaService.Campo.PRECO, 110),
                colunaEditavel("NCM", AlterarProdutoTabelaItem::ncmProperty, AlterarProdutoTabelaService.Campo.NCM, 95),
                colunaEditavel("CEST", AlterarProdutoTabelaItem::cestProperty, AlterarProdutoTabelaService.Campo.CEST, 95),
                colunaTexto("CFOP Entrada", AlterarProdutoTabelaItem::cfopEntradaProperty, 0),
                colunaEditavel("CFOP Saída", AlterarProdutoTabelaItem::cfopSaidaProperty, AlterarProdutoTabelaService.Campo.CFOP_SAIDA, 100),
                colunaEditavel("Origem Mercadoria", AlterarProdutoTabelaItem::origemMercadoriaProperty, AlterarProdutoTabelaService.Campo.ORIGEM, 125),
                colLote,
                colunaEditavel("CST", AlterarProdutoTabelaItem::cstProperty, AlterarProdutoTabelaService.Campo.CST, 75),
                colunaEditavel("ICMS", AlterarProdutoTabelaItem::icmsProperty, AlterarProdutoTabelaService.Campo.ICMS, 85),
                colunaEditavel("Red. BC", AlterarProdutoTabelaItem::redBcProperty, AlterarProdutoTabelaService.Campo.RED_BC, 85),
                colunaEditavel("ICMS ST", AlterarProdutoTabelaItem::icmsStProperty, AlterarProdutoTabelaService.Campo.ICMS_ST, 85),
                colunaEditavel("Red. BC ST", AlterarProdutoTabelaItem::redBcStProperty, AlterarProdutoTabelaService.Campo.RED_BC_ST, 90),
                colunaEditavel("Adic. BC ST", AlterarProdutoTabelaItem::adicBcStProperty, AlterarProdutoTabelaService.Campo.ADIC_BC_ST, 95),
                colunaEditavel("CST PIS", AlterarProdutoTabelaItem::cstPisProperty, AlterarProdutoTabelaService.Campo.CST_PIS, 80),
                colunaEditavel("PIS", AlterarProdutoTabelaItem::pisProperty, AlterarProdutoTabelaService.Campo.PIS, 85),
                colunaEditavel("CST COFINS", AlterarProdutoTabelaItem::cstCofinsProperty, AlterarProdutoTabelaService.Campo.CST_COFINS, 95),
                colunaEditavel("COFINS", AlterarProdutoTabelaItem::cofinsProperty, AlterarProdutoTabelaService.Campo.COFINS, 85),
                colunaEditavel("CST IBS/CBS", AlterarProdutoTabelaItem::cstIbsCbsProperty, AlterarProdutoTabelaService.Campo.CST_IBS_CBS, 105),
                colunaEditavel("Class. Trib. IBS/CBS", AlterarProdutoTabelaItem::cclassTribIbsCbsProperty, AlterarProdutoTabelaService.Campo.CCLASS_TRIB_IBS_CBS, 145)
        );

        // The table context menu offers the lot adjustment dialog for the selected row.
        tabela.setContextMenu(menuLote());
        tabela.setPlaceholder(new Label("Nenhum produto encontrado para os filtros informados."));

        // The numeric style is matched by header text, so a header renamed above must also be
        // renamed here to keep the style.
        for (TableColumn<AlterarProdutoTabelaItem, ?> coluna : tabela.getColumns()) {
            if (List.of("Quantidade", "Custo Médio", "Margem", "Preço", "ICMS", "Red. BC", "ICMS ST",
                    "Red. BC ST", "Adic. BC ST", "PIS", "COFINS").contains(coluna.getText())) {
                coluna.getStyleClass().add("valor-numerico");
            }
        }
    }

    /**
     * The cell reads the item's property directly. A width of 0 or less pins the min, preferred
     * and max width to 0, so the column takes no space and cannot be dragged open.
     */
    private TableColumn<AlterarProdutoTabelaItem, String> colunaTexto(String titulo,
                                                                      Function<AlterarProdutoTabelaItem, StringProperty> propriedade,
                                                                      double largura) {
        TableColumn<AlterarProdutoTabelaItem, String> coluna = new TableColumn<>(titulo);
        coluna.setCellValueFactory(data -> propriedade.apply(data.getValue()));
        coluna.setEditable(false);
        if (largura > 0) {
            coluna.setPrefWidth(largura);
        } else {
            coluna.setMinWidth(0);
            coluna.setPrefWidth(0);
            coluna.setMaxWidth(0);
        }
        return coluna;
    }

    /**
     * Installing setOnEditCommit replaces TableColumn's default commit handler, which would write
     * the typed text into the property. The new text therefore reaches the item only through
     * editar and service.aplicarEdicao. The raw string is passed unchanged through
     * DefaultStringConverter.
     */
    private TableColumn<AlterarProdutoTabelaItem, String> colunaEditavel(String titulo,
                                                                         Function<AlterarProdutoTabelaItem, StringProperty> propriedade,
                                                                         AlterarProdutoTabelaService.Campo campo,
                                                                         double largura) {
        TableColumn<AlterarProdutoTabelaItem, String> coluna = colunaTexto(titulo, propriedade, largura);
        coluna.setEditable(true);
        coluna.setCellFactory(c -> new TextFieldTableCell<AlterarProdutoTabelaItem, String>(new DefaultStringConverter()) {
            @Override
            public void updateItem(String valor, boolean vazio) {
                super.updateItem(valor, vazio);
                atualizarDestaque(this, vazio);
            }

            @Override
            public void updateIndex(int indice) {
                super.updateIndex(indice);
                atualizarDestaque(this, isEmpty());
            }
        });
        coluna.setOnEditCommit(e -> editar(e.getRowValue(), campo, e.getNewValue()));
        colunasEditaveis.put(campo, coluna);
        return coluna;
    }

    /**
     * The row item is found by the cell's index in the sorted, filtered view, and the column's
     * observable for that item is compared with the snapshot entry for the same observable. For
     * example, if Preço was loaded as "10,00" and is now "12,00", the values differ and the cell
     * is marked. Empty cells, out-of-range indices, items without a snapshot and observables
     * absent from it stay unmarked.
     */
    private void atualizarDestaque(TableCell<AlterarProdutoTabelaItem, ?> celula, boolean vazio) {
        boolean alterada = false;
        int indice = celula.getIndex();
        if (!vazio && celula.getTableColumn() != null && tabela.getItems() != null
                && indice >= 0 && indice < tabela.getItems().size()) {
            AlterarProdutoTabelaItem item = tabela.getItems().get(indice);
            ObservableValue<?> propriedade = celula.getTableColumn().getCellObservableValue(item);
            Map<ObservableValue<?>, Object> originais = valoresCarregados.get(item);
            alterada = originais != null
                    && propriedade != null
                    && originais.containsKey(propriedade)
                    && !Objects.equals(originais.get(propriedade), propriedade.getValue());
        }
        celula.pseudoClassStateChanged(ALTERADA, alterada);
    }

    /**
     * The enabled state is decided each time the menu opens, from the current selection.
     * abrirAjusteLote repeats the same check before acting.
     */
    private ContextMenu menuLote() {
        MenuItem ajuste = new MenuItem("Ajustar lote/validade");
        ajuste.setOnAction(e -> abrirAjusteLote());
        ContextMenu menu = new ContextMenu(ajuste);
        menu.setOnShowing(e -> {
            AlterarProdutoTabelaItem item = tabela.getSelectionModel().getSelectedItem();
            ajuste.setDisable(item == null || !item.isLote());
        });
        return menu;
    }

    /**
     * Sorting by header click is applied on top of the filter, through the comparator binding.
     * Typing in the filter field only refilters locally, while Enter reloads from the service. The
     * listener on itens updates the summary when a load replaces the rows.
     */
    private void inicializarFiltroLocal() {
        itensFiltrados = new FilteredList<>(itens, item -> true);
        SortedList<AlterarProdutoTabelaItem> itensOrdenados = new SortedList<>(itensFiltrados);
        itensOrdenados.comparatorProperty().bind(tabela.comparatorProperty());
        tabela.setItems(itensOrdenados);
        itens.addListener((ListChangeListener<Object>) change -> atualizarResumo());
        txFiltro.textProperty().addListener((obs, old, texto) -> filtrarTabela(texto));
        txFiltro.setOnAction(e -> carregar());
    }

    /**
     * The order of the ordering options must match the indices used by ordenacaoSelecionada.
     * Because managed is bound to visible, the hidden undo button takes no layout space;
     * atualizarResumo toggles its visibility.
     */
    private void inicializarAcoes() {
        cOrdenar.setItems(FXCollections.observableArrayList("Produto", "Quantidade", "Custo", "Preço"));
        cOrdenar.getSelectionModel().selectFirst();
        btGerarRelat.setOnAction(e -> carregar());
        btSalvar.setOnAction(e -> salvar());
        btDesfazer.managedProperty().bind(btDesfazer.visibleProperty());
        btDesfazer.setTooltip(new Tooltip("Desfaz somente alterações não salvas nesta tabela. Lotes já criados não são removidos."));
        btDesfazer.setOnAction(e -> desfazerAlteracoes());
    }

    /**
     * The first option of each combo is preselected. On failure an alert is shown and initialize
     * still calls carregar with whatever values the combos hold.
     */
    private void carregarFiltros() {
        try {
            txFornecedor.setItems(FXCollections.observableArrayList(service.listarFornecedores()));
            txSegmento.setItems(FXCollections.observableArrayList(service.listarSegmentos()));
            txFornecedor.getSelectionModel().selectFirst();
            txSegmento.getSelectionModel().selectFirst();
        } catch (Exception e) {
            Alerta.mostrarAlerta(janela(), "Erro ao carregar tabela " + e.getMessage());
        }
    }

    /**
     * A successful call replaces every row and snapshot, so in-memory edits on the previous rows
     * are discarded. On failure the alert shows and the table keeps its current rows.
     */
    private void carregar() {
        try {
            List<AlterarProdutoTabelaItem> carregados = service.listarProdutos(txFornecedor.getValue(), txSegmento.getValue(), ordenacaoSelecionada());
            exibirProdutos(carregados);
        } catch (Exception e) {
            Alerta.mostrarAlerta(janela(), e.getMessage());
        }
    }

    /**
     * The snapshot covers every column's observable, including read-only ones, the linhaAlterada
     * column and lote, so undo and highlighting can compare all of them. These listeners attach to
     * the item itself, and each load brings new items with new listeners.
     */
    private void prepararItem(AlterarProdutoTabelaItem item) {
        Map<ObservableValue<?>, Object> valores = new IdentityHashMap<>();
        for (TableColumn<AlterarProdutoTabelaItem, ?> coluna : tabela.getColumns()) {
            ObservableValue<?> propriedade = coluna.getCellObservableValue(item);
            if (propriedade != null) {
                valores.put(propriedade, propriedade.getValue());
            }
        }
        valoresCarregados.put(item, valores);
        item.linhaAlteradaProperty().addListener((obs, old, novo) -> atualizarResumo());
        // alteradaAntes is captured before the row is marked, so a cancelled activation can put
        // back the previous flag.
        item.loteProperty().addListener((obs, old, novo) -> {
            if (restaurandoEdicoes) return;
            boolean alteradaAntes = item.isLinhaAlterada();
            item.setLinhaAlterada(true);
            tabela.refresh();
            // Only a false-to-true change starts activation, and it is deferred with runLater so
            // the check box change finishes before a dialog opens.
            if (Boolean.FALSE.equals(old) && Boolean.TRUE.equals(novo)) {
                Platform.runLater(() -> ativarControleComPrimeiroLote(item, alteradaAntes));
            }
        });
    }

    /**
     * Because this runs later, it first checks that the row is still loaded and lote is still on.
     * The order is: the quantity must be unchanged, the stored product is reread and must not have
     * lote or negative stock, then the first-lot dialog opens. Any failure, or no lot created,
     * turns lote back off and restores the row flag.
     */
    private void ativarControleComPrimeiroLote(AlterarProdutoTabelaItem item, boolean alteradaAntes) {
        if (!itens.contains(item) || !item.isLote()) {
            return;
        }

        try {
            Map<ObservableValue<?>, Object> originais = valoresCarregados.get(item);
            // For example, loaded "5,000" edited to "7,000" differs from the snapshot, so the
            // exception reverts lote and focuses Quantidade.
            if (originais != null
                    && !Objects.equals(originais.get(item.quantidadeProperty()), item.getQuantidade())) {
                throw new IllegalStateException(
                        "Salve a alteração da quantidade antes de ativar lote/validade.");
            }

            ProdutoTabelaOriginal original = service.buscarOriginal(item.getIdProduto());
            if (original.isLote()) {
                throw new IllegalStateException(
                        "O controle de lote/validade já foi ativado para este produto. Recarregue a listagem.");
            }
            // Zero stock passes; only a negative value such as -2 is refused.
            if (original.getQuantidade().signum() < 0) {
                throw new IllegalStateException(
                        "Corrija o estoque negativo antes de ativar lote/validade.");
            }

            LoteQuantidadeEntrada loteCriado = criarPrimeiroLote(item, original.getQuantidade());
            if (loteCriado == null) {
                restaurarControleLote(item, alteradaAntes);
                return;
            }

            item.setQuantidade(FormatGeral.format3CasasVirgula(loteCriado.getQuantidadeAtual()));
            // Moving lote=true and the new quantity into the snapshot makes them count as loaded
            // state. Highlighting, the deactivation count in salvar and undo then all treat the
            // created lot as already persisted.
            if (originais != null) {
                originais.put(item.loteProperty(), true);
                originais.put(item.quantidadeProperty(), item.getQuantidade());
            }
            item.setLinhaAlterada(alteradaAntes);
            tabela.refresh();
        } catch (Exception e) {
            restaurarControleLote(item, alteradaAntes);
            Alerta.mostrarAlerta(janela(), e.getMessage());
            focarCampoComErro(item, AlterarProdutoTabelaService.Campo.QUANTIDADE);
        }
    }

    /**
     * The employee id is copied into ObdeViaContext before the dialog opens. The dialog's callback
     * stores the created lot in the reference. If it has not run by the time showComEscalaDaOrigem
     * returns, the result is null and the caller reverts the check box.
     */
    LoteQuantidadeEntrada criarPrimeiroLote(AlterarProdutoTabelaItem item, BigDecimal estoqueAtual) throws Exception {
        ObdeViaContext.idFunc = CadastroContext.idFunc;
        AtomicReference<LoteQuantidadeEntrada> loteCriado = new AtomicReference<>();
        new JanelaAuxiliar(stageAtual()).showComEscalaDaOrigem("Novo lote",
                "/fxml/cadastro/obdeVia/loteValidade.fxml",
                (LoteValidadeController controller) -> controller.setNovoLoteAtivandoControle(
                        item.getIdProduto(), estoqueAtual, loteCriado::set));
        return loteCriado.get();
    }

    /**
     * setLote(false) fires the lote listener, which marks the row altered. The flag is therefore
     * restored afterwards, and the order of these two calls matters.
     */
    private void restaurarControleLote(AlterarProdutoTabelaItem item, boolean alteradaAntes) {
        item.setLote(false);
        item.setLinhaAlterada(alteradaAntes);
        tabela.refresh();
    }

    /**
     * The old snapshots are cleared first, so rows from the previous load do not linger. New
     * snapshots are taken before setAll, so the first render can already compare. Reapplying the
     * text filter also refreshes the summary.
     */
    private void exibirProdutos(List<AlterarProdutoTabelaItem> carregados) {
        valoresCarregados.clear();
        carregados.forEach(this::prepararItem);
        itens.setAll(carregados);
        filtrarTabela(txFiltro.getText());
    }

    /**
     * The pending count covers all loaded rows, not only visible ones. For example, 40 loaded with
     * 12 visible and 3 altered gives "12 de 40 produtos  •  3 produtos com alterações pendentes".
     * The undo button shows only when the count is above zero.
     */
    private void atualizarResumo() {
        long alterados = itens.stream().filter(AlterarProdutoTabelaItem::isLinhaAlterada).count();
        int visiveis = itensFiltrados == null ? 0 : itensFiltrados.size();
        String quantidade = visiveis == itens.size()
                ? Integer.toString(visiveis)
                : visiveis + " de " + itens.size();
        txItens.setText(quantidade + " produtos  •  " + alterados
                + (alterados == 1 ? " produto com alterações pendentes" : " produtos com alterações pendentes"));
        if (btDesfazer != null) {
            btDesfazer.setVisible(alterados > 0);
        }
    }

    /**
     * The filter text is trimmed, uppercased and searched as a substring of item.textoPesquisa();
     * an empty or null filter shows every row.
     */
    private void filtrarTabela(String texto) {
        String filtro = texto == null ? "" : texto.trim().toUpperCase();
        itensFiltrados.setPredicate(item -> filtro.isEmpty() || item.textoPesquisa().contains(filtro));
        atualizarResumo();
    }

    /**
     * Index 0, or -1 when nothing is selected, falls to PRODUTO.
     */
    private AlterarProdutoTabelaService.Ordenacao ordenacaoSelecionada() {
        return switch (cOrdenar.getSelectionModel().getSelectedIndex()) {
            case 1 -> AlterarProdutoTabelaService.Ordenacao.QUANTIDADE;
            case 2 -> AlterarProdutoTabelaService.Ordenacao.CUSTO;
            case 3 -> AlterarProdutoTabelaService.Ordenacao.PRECO;
            default -> AlterarProdutoTabelaService.Ordenacao.PRODUTO;
        };
    }

    /**
     * On failure the alert is shown and the cell reopens for correction. In both outcomes the
     * table is redrawn so highlights and the altered check box follow whatever the service left on
     * the item.
     */
    private void editar(AlterarProdutoTabelaItem item, AlterarProdutoTabelaService.Campo campo, String valor) {
        try {
            service.aplicarEdicao(item, campo, valor);
        } catch (Exception e) {
            Alerta.mostrarAlerta(janela(), e.getMessage());
            focarCampoComErro(item, campo);
        } finally {
            tabela.refresh();
            atualizarResumo();
        }
    }

    /**
     * Nothing happens when the service reports no change. The count covers rows that are marked
     * altered and now have lote off but had lote on at load. For example, two such rows ask
     * "Desativar lote/validade de 2 produtos?", and declining saves nothing. A successful save
     * reloads, which resets every snapshot and flag.
     */
    private void salvar() {
        try {
            if (!service.temAlteracao(itens)) {
                return;
            }

            long desativacoes = itens.stream().filter(item -> {
                Map<ObservableValue<?>, Object> originais = valoresCarregados.get(item);
                return item.isLinhaAlterada()
                        && !item.isLote()
                        && originais != null
                        && Boolean.TRUE.equals(originais.get(item.loteProperty()));
            }).count();

            if (desativacoes > 0 && !Alerta.confirmar(janela(),
                    "Desativar lote/validade de " + desativacoes
                            + (desativacoes == 1 ? " produto" : " produtos")
                            + "?\nOs lotes ativos serão encerrados e mantidos no histórico."
                            + " O estoque total dos produtos não será alterado.")) {
                return;
            }

            // The service receives an unmodifiable copy of the current rows. An employee id of
            // zero or less is replaced by 1.
            service.salvar(List.copyOf(itens), CadastroContext.idFunc > 0 ? CadastroContext.idFunc : 1);
            Alerta.mostrarInfo(janela(), "Dados atualizados");
            carregar();
        } catch (AlterarProdutoTabelaService.ValidacaoProdutoException e) {
            Alerta.mostrarAlerta(janela(), e.getMessage());
            focarCampoComErro(e.getItem(), e.getCampo());
        } catch (Exception e) {
            Alerta.mostrarAlerta(janela(), e.getMessage());
        }
    }

    /**
     * Undo runs only when the service reports changes and the user confirms.
     */
    private void desfazerAlteracoes() {
        if (!service.temAlteracao(itens)) {
            return;
        }
        if (!Alerta.confirmar(janela(), "Descartar todas as alterações ainda não salvas da tabela?\nLotes já criados não serão removidos.")) {
            return;
        }
        restaurarAlteracoesPendentes();
    }

    /**
     * Any cell edit in progress is ended first. The guard flag stays set while values are written
     * and is cleared in finally even if a write throws. Only altered rows with a snapshot are
     * touched, and read-only observables are skipped by the instanceof check. linhaAlterada is
     * skipped in the loop and cleared explicitly afterwards. Refiltering follows because restored
     * values can change which rows match the filter text.
     */
    private void restaurarAlteracoesPendentes() {
        tabela.edit(-1, null);
        restaurandoEdicoes = true;
        try {
            for (AlterarProdutoTabelaItem item : itens) {
                if (!item.isLinhaAlterada()) {
                    continue;
                }
                Map<ObservableValue<?>, Object> originais = valoresCarregados.get(item);
                if (originais == null) {
                    continue;
                }
                for (Map.Entry<ObservableValue<?>, Object> entrada : originais.entrySet()) {
                    if (entrada.getKey() == item.linhaAlteradaProperty()) {
                        continue;
                    }
                    if (entrada.getKey() instanceof WritableValue<?> propriedade) {
                        restaurarValor(propriedade, entrada.getValue());
                    }
                }
                item.setLinhaAlterada(false);
            }
        } finally {
            restaurandoEdicoes = false;
        }
        filtrarTabela(txFiltro.getText());
        tabela.refresh();
    }

    /**
     * The value was read from this same property in prepararItem, so its type matches the
     * property's.
     */
    @SuppressWarnings("unchecked")
    private static <T> void restaurarValor(WritableValue<T> propriedade, Object valor) {
        propriedade.setValue((T) valor);
    }

    /**
     * If the item is hidden by the text filter, clearing the field refilters at once through its
     * listener and makes the row visible again. The work is deferred with runLater, so it
     * re-checks that the saved index still points at the same item. It then selects the row,
     * scrolls to the row and column, focuses the cell and reopens it.
     */
    private void focarCampoComErro(AlterarProdutoTabelaItem item, AlterarProdutoTabelaService.Campo campo) {
        if (item == null) return;
        if (!itensFiltrados.contains(item)) {
            txFiltro.clear();
        }
        int indice = tabela.getItems().indexOf(item);
        if (indice < 0) return;
        TableColumn<AlterarProdutoTabelaItem, ?> coluna = colunasEditaveis.get(campo);
        Platform.runLater(() -> {
            if (indice >= tabela.getItems().size() || tabela.getItems().get(indice) != item) return;
            tabela.getSelectionModel().clearAndSelect(indice);
            tabela.scrollTo(indice);
            if (coluna != null) {
                tabela.scrollToColumn(coluna);
                tabela.getFocusModel().focus(indice, coluna);
            }
            tabela.requestFocus();
            if (coluna != null) tabela.edit(indice, coluna);
        });
    }

    /**
     * This uses the same guard as the context menu. The quantity text goes through service.numero
     * before the dialog opens. A true result reloads the list, which also drops any unsaved edits.
     */
    private void abrirAjusteLote() {
        AlterarProdutoTabelaItem item = tabela.getSelectionModel().getSelectedItem();
        if (item == null || !item.isLote()) return;
        var quantidade = service.numero(item.getQuantidade());
        try {
            new JanelaAuxiliar(stageAtual()).showComEscalaDaOrigem(
                    "Ajustar lote/validade",
                    "/fxml/cadastro/obdeVia/ajusteQuantidadeLote.fxml",
                    (AjusteQuantidadeLoteController controller) -> controller.setProduto(
                            item.getIdProduto(),
                            item.getProduto(),
                            quantidade,
                            ok -> {
                                if (ok) carregar();
                            }));
        } catch (Exception e) {
            Alerta.mostrarAlerta(janela(), e.getMessage());
        }
    }

    /**
     * Returns null when the window is unknown or is not a Stage.
     */
    private Stage stageAtual() {
        Window window = janela();
        return window instanceof Stage stageAtual ? stageAtual : null;
    }

    /**
     * The stage from setStage comes first, then the table's window; the result is null before the
     * table is in a scene.
     */
    private Window janela() {
        return stage != null ? stage : tabela.getScene() == null ? null : tabela.getScene().getWindow();
    }
}
