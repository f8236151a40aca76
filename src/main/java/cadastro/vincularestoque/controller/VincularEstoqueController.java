package cadastro.vincularestoque.controller;

import ajuste.layout.service.BotoesTemaInvertido;

import norvotor.ui.util.Alerta;
import norvotor.ui.util.Valor;
import norvotor.ui.util.pesquisa.model.ItemPesquisado;
import norvotor.ui.util.pesquisa.service.PesquisaService;

import cadastro.vincularestoque.model.VinculoEstoqueModel;
import cadastro.vincularestoque.service.VinculoEstoqueService;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.AnchorPane;
import javafx.stage.Stage;
import javafx.stage.Window;

/**
 * The first element of the list is always treated as the principal product; every later element is
 * a dependent whose stock is derived from the principal's stock and its own proportion. The flag
 * modoResumoCadastroProduto switches between editing a copy for the product form and saving
 * directly.
 */
public class VincularEstoqueController {
    @FXML
    private AnchorPane raizVincularEstoque;
    @FXML
    private Button bPesquisar;
    @FXML
    private Button bProporcao;
    @FXML
    private Button bRemover;
    @FXML
    private Button bFechar;

    @FXML
    private Label txPrincipal;
    @FXML
    private Label txEstoquePrincipal;
    @FXML
    private Label txTotalVinculos;

    @FXML
    private TextField txProd;
    @FXML
    private Label txProduto;
    @FXML
    private Label txCaracteristica;
    @FXML
    private Label txCodBarras;
    @FXML
    private Label txCodigo;
    @FXML
    private Button bADD;
    @FXML
    private Button bSalvar;
    @FXML
    private TableView<VinculoEstoqueModel> tabela;

    private Stage stage;
    private PesquisaService pesquisa;
    private Scene cenaAtalhos;
    /**
     * Kept in a final field so the same instance can be passed to removeEventFilter when the scene
     * changes; a fresh lambda would not match and the old filter would stay registered.
     */
    private final EventHandler<KeyEvent> atalhoPesquisa = evento -> {
        if (evento.getCode() == KeyCode.F3) {
            abrirPesquisaAvancada();
            evento.consume();
        }
    };
    private final VinculoEstoqueService service = new VinculoEstoqueService();
    //--Dados da tabela
    private final ObservableList<VinculoEstoqueModel> listaVinculoEstoqueModel = FXCollections.observableArrayList();
    //-----Item selecionado
    private VinculoEstoqueModel itemSelecionado;
    //---Contexto de chamada (cadastro de produto x sessão de estoque)
    private boolean modoResumoCadastroProduto;
    //---Callback de devolução de itens ao cadastro de produto
    private Consumer<List<VinculoEstoqueModel>> aoSalvarResumoCadastroProduto;

    @FXML
    private void initialize() {
        BotoesTemaInvertido.instalar(raizVincularEstoque);
        observarJanela();
        //---Inicialização
        inicializarTabelaEstoque();
        inicializarEvento();
        // Keeps the summary labels in sync with structural list changes; edits to fields of an
        // item do not fire this, so recomputarTabela updates the summary itself.
        listaVinculoEstoqueModel.addListener((javafx.collections.ListChangeListener<Object>) mudanca -> atualizarResumo());
        atualizarResumo();
        //---Botão add
        bADD.setDisable(true);
    }

    /**
     * Define o Stage e inicializa a pesquisa.
     */
    public void setStage(Stage stage) {
        this.stage = stage;
        inicializarPesquisa();
    }

    /**
     * Carrega uma cópia do resumo editável do cadastro de produto e define o
     * callback de devolução.
     */
    public void carregarResumoCadastroProduto(List<VinculoEstoqueModel> itens,
            java.util.function.Consumer<List<VinculoEstoqueModel>> aoSalvar) {
        // The caller's list is copied, so edits here reach the product form only through the save
        // callback.
        this.modoResumoCadastroProduto = true;
        this.aoSalvarResumoCadastroProduto = aoSalvar;
        listaVinculoEstoqueModel.setAll(copiarLista(itens));
        tabela.refresh();
    }

    private void observarJanela() {
        if (raizVincularEstoque.getScene() != null) {
            registrarCena(raizVincularEstoque.getScene());
        }
        raizVincularEstoque.sceneProperty().addListener((obs, oldScene, newScene) -> registrarCena(newScene));
    }

    private void registrarCena(Scene scene) {
        // The filter moves only when the scene actually changes, so repeated calls with the same
        // scene never register F3 twice.
        if (cenaAtalhos != scene) {
            if (cenaAtalhos != null) {
                cenaAtalhos.removeEventFilter(KeyEvent.KEY_PRESSED, atalhoPesquisa);
            }

            cenaAtalhos = scene;
            if (cenaAtalhos != null) {
                cenaAtalhos.addEventFilter(KeyEvent.KEY_PRESSED, atalhoPesquisa);
            }
        }

        if (scene == null) {
            return;
        }

        atualizarStage(scene.getWindow());
        // The window may be attached after the scene, so the Stage is also captured later through
        // this listener.
        scene.windowProperty().addListener((obs, oldWindow, newWindow) -> atualizarStage(newWindow));
    }

    private void atualizarStage(Window window) {
        // Null windows and windows that are not a Stage are ignored, leaving the current stage
        // unchanged.
        if (window instanceof Stage stageAtual) {
            stage = stageAtual;
            inicializarPesquisa();
        }
    }

    private void inicializarPesquisa() {
        // The search service is built once, bound to the first Stage known; later stage changes do
        // not rebuild it.
        if (stage == null || pesquisa != null) {
            return;
        }
        pesquisa = new norvotor.ui.util.pesquisa.service.PesquisaService(stage) {
            @Override
            public void execultarAposPesquisaDinamicofinal(ItemPesquisado item) {
                // Every search result, from the typed text or the advanced dialog, arrives here
                // and fills the pending item and labels.
                VincularEstoqueController.this.addItemCampos(item);
            }

            @Override
            public void codBalanca() {
            }
        };
    }

    private void addItemCampos(ItemPesquisado item) {
        setarItemSelecionado(item);
        setarCampos(item);
    }

    /**
     * Cria o menu de contexto da tabela (Proporção / Deletar / Desvincular
     * principal) e aplica em cada linha não vazia.
     */
    private void inicializarMenuTabela() {
        MenuItem miProporcao = new MenuItem("Proporção");
        MenuItem miDeletar = new MenuItem("Deletar");
        MenuItem miDesvincularPrincipal = new MenuItem("Desvincular principal");
        final ContextMenu menuTabela = new ContextMenu(miProporcao, miDeletar, miDesvincularPrincipal);

        miProporcao.setOnAction(e -> acaoProporcao());
        miDeletar.setOnAction(e -> acaoDeletar());
        miDesvincularPrincipal.setOnAction(e -> desvincularPrincipal());

        // Desabilita "Desvincular principal" no modo resumo ou quando a
        // linha selecionada NÃO é a do principal (índice 0).
        menuTabela.setOnShowing(ev -> {
            int idx = tabela.getSelectionModel().getSelectedIndex();
            miDesvincularPrincipal.setDisable(modoResumoCadastroProduto || idx != 0);
        });

        tabela.setRowFactory(tv -> {
            TableRow<VinculoEstoqueModel> row = new TableRow<>();
            row.setOnContextMenuRequested(evt -> {
                if (!row.isEmpty()) {
                    // Selects the clicked row first so the menu actions, which read the selected
                    // index, act on that row.
                    tabela.getSelectionModel().select(row.getIndex());
                    menuTabela.show(row, evt.getScreenX(), evt.getScreenY());
                }
            });
            // Rows are recycled, so the menu is attached or detached whenever a row becomes empty
            // or filled again.
            row.emptyProperty().addListener((obs, wasEmpty, isNowEmpty) ->
                    row.setContextMenu(isNowEmpty ? null : menuTabela));
            return row;
        });
    }

    /**
     * Extrai e normaliza os dados do ItemPesquisado.
     */
    private void setarItemSelecionado(ItemPesquisado item) {
        // A new instance per search, so an item already placed in the list is never overwritten by
        // a later search.
        itemSelecionado = new VinculoEstoqueModel();
        itemSelecionado.setIdProduto(item.getIdProduto());
        itemSelecionado.setCodBarras(item.getCodBarras());
        itemSelecionado.setCodProduto(item.getCodProduto());
        itemSelecionado.setProduto(item.getProduto());
        itemSelecionado.setCaracteristica(item.getCaracteristica());
        itemSelecionado.setEstoque(service.toBigDecimal(item.getEstoque()));
        itemSelecionado.setProporcao(item.getQuantRef());
        itemSelecionado.setPreco(item.getPreco());
    }

    /**
     * Preenche os rótulos de identificação com os dados do produto pesquisado.
     * Lógica pura de exibição — sem regra de negócio.
     */
    private void setarCampos(ItemPesquisado item) {
        // Atualiza os campos de exibição na tela
        txProduto.setText(item.getProduto());
        txCaracteristica.setText(item.getCaracteristica());
        txCodBarras.setText(item.getCodBarras());
        txCodigo.setText(item.getCodProduto());
        bADD.setDisable(false);
    }

    /**
     * Configura as colunas da tabela (ID, código de barras, descrição, etc.).
     * Apenas configuração de UI — sem regras de negócio.
     */
    private void inicializarTabelaEstoque() {
        // Drops any columns declared in the FXML so only the ones built here exist.
        tabela.getColumns().clear();
        TableColumn<VinculoEstoqueModel, Integer> colId = new TableColumn<>("ID do produto");
        TableColumn<VinculoEstoqueModel, String> colCodBarras = new TableColumn<>("Código de barras");
        TableColumn<VinculoEstoqueModel, String> colCodProduto = new TableColumn<>("Código do produto");
        TableColumn<VinculoEstoqueModel, String> colProduto = new TableColumn<>("Produto");
        TableColumn<VinculoEstoqueModel, String> colCaracteristica = new TableColumn<>("Característica");
        TableColumn<VinculoEstoqueModel, BigDecimal> colEstoque = new TableColumn<>("Estoque");
        TableColumn<VinculoEstoqueModel, String> colQuantidade = new TableColumn<>("Proporção");
        TableColumn<VinculoEstoqueModel, BigDecimal> colPreco = new TableColumn<>("Preço");

        colId.setPrefWidth(90);
        colCodBarras.setPrefWidth(120);
        colCodProduto.setPrefWidth(120);
        colProduto.setPrefWidth(300);
        colCaracteristica.setPrefWidth(150);
        colEstoque.setPrefWidth(90);
        colQuantidade.setPrefWidth(150);
        colPreco.setPrefWidth(90);

        colId.setCellValueFactory(new PropertyValueFactory<>("idProduto"));
        colCodBarras.setCellValueFactory(new PropertyValueFactory<>("codBarras"));
        colCodProduto.setCellValueFactory(new PropertyValueFactory<>("codProduto"));
        colProduto.setCellValueFactory(new PropertyValueFactory<>("produto"));
        colCaracteristica.setCellValueFactory(new PropertyValueFactory<>("caracteristica"));
        colEstoque.setCellValueFactory(new PropertyValueFactory<>("estoque"));
        //--Coluna calculada para display (BigDecimal → String já formatado);
        //  o principal (índice 0) exibe "PRINCIPAL".
        colQuantidade.setCellValueFactory(c -> {
            // Position is looked up with indexOf (equals-based) each time the cell value is
            // computed, so callers must refresh the table after the list order or principal
            // changes.
            int index = tabela.getItems().indexOf(c.getValue());
            if (index == 0) {
                return new SimpleStringProperty("PRINCIPAL");
            }
            // A missing proportion is shown as zero.
            BigDecimal q = c.getValue().getProporcao() == null
                    ? BigDecimal.ZERO : c.getValue().getProporcao();
            return new SimpleStringProperty(Valor.formataQuantidade(q));
        });

        colPreco.setCellValueFactory(new PropertyValueFactory<>("preco"));

        // Hidden by default; the table menu button enabled below lets the user show them.
        colId.setVisible(false);
        colCodBarras.setVisible(false);
        colEstoque.getStyleClass().add("vinculo-numero");
        colQuantidade.getStyleClass().add("vinculo-numero");
        colPreco.getStyleClass().add("vinculo-numero");

        tabela.setTableMenuButtonVisible(true);
        tabela.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);

        norvotor.ui.util.FormatGeral.formatoColDecimalAte3(colEstoque);
        norvotor.ui.util.FormatGeral.formatoColDinheiro(colPreco);
        tabela.getColumns().addAll(colId, colCodBarras, colCodProduto, colProduto,
                colCaracteristica, colEstoque, colQuantidade, colPreco);
        // The table uses this observable list directly, so adds, removes and clears show up
        // without further calls.
        tabela.setItems(listaVinculoEstoqueModel);
    }

    /**
     * Registra os eventos dos botões e ações da tabela.
     * Apenas ligação de eventos — sem regras de negócio.
     */
    private void inicializarEvento() {
        // txProd — campo de busca
        txProd.setOnAction(e -> pesquisarProduto());
        // bPesquisar — delega ao serviço de pesquisa interno
        bPesquisar.setOnAction(e -> abrirPesquisaAvancada());
        // bProporcao — altera a proporção do item selecionado
        bProporcao.setOnAction(e -> acaoProporcao());
        // bRemover — remove o item selecionado
        bRemover.setOnAction(e -> acaoDeletar());
        // bFechar — fecha o Stage
        bFechar.setOnAction(e -> fechar());
        //--Habilita proporção e remoção apenas quando há um item não principal selecionado
        bProporcao.disableProperty().bind(
                tabela.getSelectionModel().selectedIndexProperty().lessThanOrEqualTo(0));
        bRemover.disableProperty().bind(
                tabela.getSelectionModel().selectedIndexProperty().lessThanOrEqualTo(0));
        //-- bADD: habilitado apenas se há item selecionado
        bADD.setOnAction(e -> addTabela());
        //--bSalvar
        bSalvar.setOnAction(e -> salvarConfiguracao());
        //---Instancia o menu de contexto da tabela
        inicializarMenuTabela();
    }

    private void atualizarResumo() {
        int quantidade = listaVinculoEstoqueModel.size();
        txTotalVinculos.setText(quantidade + (quantidade == 1 ? " produto" : " produtos"));

        if (quantidade == 0) {
            txPrincipal.setText("O primeiro produto adicionado será o principal");
            txEstoquePrincipal.setText("—");
            return;
        }

        // The summary always describes the first item, the principal.
        VinculoEstoqueModel principal = listaVinculoEstoqueModel.getFirst();
        String nome = principal.getProduto() == null ? "" : principal.getProduto();
        String caracteristica = principal.getCaracteristica();
        txPrincipal.setText(nome + (caracteristica == null || caracteristica.isBlank()
                ? "" : " — " + caracteristica));
        txEstoquePrincipal.setText(Valor.formataQuantidade(
                principal.getEstoque() == null ? BigDecimal.ZERO : principal.getEstoque()));
    }

    /**
     * Executa pesquisa dinâmica pelo texto digitado no campo txProd.
     */
    private void pesquisarProduto() {
        inicializarPesquisa();
        // Blank text only returns focus to the field instead of searching.
        if (pesquisa != null && !txProd.getText().isBlank()) {
            pesquisa.setTextoPesq(txProd.getText());
        } else {
            txProd.requestFocus();
        }
    }

    /**
     * Abre o dialog de pesquisa avançada (atalho F3 ou botão Pesquisar).
     */
    void abrirPesquisaAvancada() {
        inicializarPesquisa();
        if (pesquisa != null) {
            pesquisa.abrirPesquisaAvancada(txProd.getText());
        }
    }

    /**
     * Adiciona o produto selecionado à lista via service.add.
     * Exibe alerta em caso de erro.
     */
    private void addTabela() {
        try {
            // Recalculation runs after the add so a new dependent gets its stock from the
            // principal; fields are reset only on success, keeping the pending item when
            // service.add throws.
            service.add(listaVinculoEstoqueModel, itemSelecionado);
            recomputarTabela();
            resetCampos();
        } catch (Exception e) {
            Alerta.mostrarAlerta(stage, e.getMessage());
        }
    }

    /**
     * Abre o diálogo de proporção para o item selecionado na tabela.
     * A proporção do principal não pode ser alterada. Após confirmar,
     * o estoque do item é recalculado via service.calcularEstoqueVinculado.
     */
    private void acaoProporcao() {
        int idx = tabela.getSelectionModel().getSelectedIndex();
        // Covers no selection (-1) and the principal (0).
        if (idx <= 0) {
            return; // não abre sobre o item principal
        }
        VinculoEstoqueModel principal = listaVinculoEstoqueModel.get(0);
        VinculoEstoqueModel alvo = listaVinculoEstoqueModel.get(idx);
        String retorno = Alerta.pedirTexto(stage, "Proporcao", null,
                "Informe a proporcao:", "" + norvotor.ui.util.FormatGeral.formatoDecimalAte3(alvo.getProporcao()));
        // Null means the dialog was cancelled; the item is left unchanged.
        if (retorno == null) {
            return;
        }
        // Invalid input parses to ZERO and then passes through proporcaoMinimaUm before being
        // stored.
        java.math.BigDecimal proporcao = VinculoEstoqueService.proporcaoMinimaUm(parseQuantidade(retorno));
        alvo.setProporcao(proporcao);
        alvo.setEstoque(VinculoEstoqueService.calcularEstoqueVinculado(principal.getEstoque(), proporcao));
        // Only the table is refreshed; the summary shows the principal, whose values do not change
        // here.
        tabela.refresh();
    }

    /**
     * Converte o texto digitado (padrão brasileiro: milhar '.' e decimal ',')
     * em BigDecimal.
     * Qualquer entrada inválida resulta em ZERO.
     */
    static BigDecimal parseQuantidade(String s) {
        if (s == null) {
            return BigDecimal.ZERO;
        }
        s = s.trim();
        if (s.isEmpty()) {
            return BigDecimal.ZERO;
        }
        // Remove separador de milhar (ponto) e troca vírgula decimal por ponto
        s = s.replace(".", "").replace(",", ".");
        try {
            return new BigDecimal(s);
        } catch (Exception e) {
            return BigDecimal.ZERO;
        }
    }

    private void acaoDeletar() {
        int idx = tabela.getSelectionModel().getSelectedIndex();
        if (idx < 0) {
            return;
        }
        // In summary mode the principal cannot be deleted, so the form always keeps its principal.
        if (modoResumoCadastroProduto && idx == 0) {
            Alerta.mostrarAlerta(stage, "Este é o produto principal do vínculo.");
            return;
        }
        // Outside summary mode, removing the principal goes through the service and then empties
        // the whole list, since the dependents no longer have a principal; on an exception the
        // list is left untouched.
        if (idx == 0) {
            // Remover o item principal: delega ao service e limpa toda a lista
            try {
                service.deletarItem(listaVinculoEstoqueModel, idx);
                listaVinculoEstoqueModel.clear();
                Alerta.mostrarInfo(stage, "Informação salva.");
            } catch (Exception e) {
                Alerta.mostrarAlerta(stage, e.getMessage());
            }
            return;
        }
        // Remove apenas o item dependente da lista
        listaVinculoEstoqueModel.remove(idx);
        // Recomputar saldos dependentes do principal
        if (!listaVinculoEstoqueModel.isEmpty()) {
            recomputarTabela();
        }
    }

    /**
     * Recomputa o estoque dos itens dependentes após mudança no principal ou
     * na proporção do item selecionado. Chama service.calcularEstoqueVinculado.
     */
    private void recomputarTabela() {
        if (listaVinculoEstoqueModel.isEmpty()) {
            return;
        }
        VinculoEstoqueModel principal = listaVinculoEstoqueModel.get(0);
        BigDecimal estoquePrincipal = principal.getEstoque() == null ? BigDecimal.ZERO : principal.getEstoque();
        // Starts at 1 to skip the principal, whose stock is the base for all the others.
        for (int i = 1; i < listaVinculoEstoqueModel.size(); i++) {
            VinculoEstoqueModel it = listaVinculoEstoqueModel.get(i);
            // The normalized proportion is written back so the item and its computed stock stay
            // consistent.
            java.math.BigDecimal proporcao = VinculoEstoqueService.proporcaoMinimaUm(it.getProporcao());
            it.setProporcao(proporcao);
            BigDecimal novo = VinculoEstoqueService.calcularEstoqueVinculado(estoquePrincipal, proporcao);
            it.setEstoque(novo);
        }
        // A null principal stock is stored as ZERO, matching the value used in the calculation.
        principal.setEstoque(estoquePrincipal);
        atualizarResumo();
        tabela.refresh();
    }

    /**
     * Salva a configuração dos produtos vinculados via service.rotinaSalvar.
     * Exibe feedback ao usuário.
     */
    private void salvarConfiguracao() {
        if (modoResumoCadastroProduto) {
            salvarResumoCadastroProduto();
            return;
        }
        try {
            // When rotinaSalvar returns false nothing happens in this mode; the list is cleared
            // before closing.
            if (service.rotinaSalvar(listaVinculoEstoqueModel)) {
                Alerta.mostrarInfo(stage, "Produtos vinculados ao estoque.");
                listaVinculoEstoqueModel.clear();
                fechar();
            }
        } catch (Exception ex) {
            Alerta.mostrarAlerta(stage, ex.getMessage());
        }
    }

    /**
     * Salva o resumo editável do cadastro de produto e devolve uma cópia dos
     * itens via callback.
     */
    private void salvarResumoCadastroProduto() {
        try {
            // Here a false result is reported to the user and the window stays open.
            if (!service.rotinaSalvar(listaVinculoEstoqueModel)) {
                Alerta.mostrarAlerta(stage, "Adicione ao menos um produto vinculado.");
                return;
            }
            if (aoSalvarResumoCadastroProduto != null) {
                // The callback receives a copy so the returned items are independent of this
                // window's list; with no callback the window just closes.
                aoSalvarResumoCadastroProduto.accept(copiarLista(listaVinculoEstoqueModel));
            }
            fechar();
        } catch (Exception ex) {
            Alerta.mostrarAlerta(stage, ex.getMessage());
        }
    }

    /**
     * Fecha o Stage atual sem efeitos colaterais de negócio.
     */
    private void fechar() {
        // The cached window entry for this FXML path is removed only when there is a Stage to
        // close.
        if (stage != null) {
            stage.close();
            //---Remover da memória
            new norvotor.ui.util.JanelaAuxiliar().removerMAP("/fxml/cadastro/produto/vincularestoque.fxml");
        }
    }

    /**
     * Reseta campos após inclusão de item. Lógica pura de UI.
     */
    private void resetCampos() {
        txProd.clear();
        txProduto.setText("Pesquise um produto para adicionar ao vínculo");
        txCaracteristica.setText("—");
        txCodBarras.setText("—");
        txCodigo.setText("—");
        itemSelecionado = null;
        bADD.setDisable(true);
        txProd.requestFocus();
    }

    /**
     * Desvincula o produto principal de todos os seus vínculos via service.devincular.
     * Chamado exclusivamente pelo menu de contexto da tabela.
     */
    private void desvincularPrincipal() {
        if (modoResumoCadastroProduto) {
            return;
        }
        try {
            // The menu enables this action only for row 0, so the selected item is the principal.
            VinculoEstoqueModel itemPrincipal = tabela.getSelectionModel().getSelectedItem();
            if (itemPrincipal == null) {
                return;
            }
            service.devincular(itemPrincipal);
            Alerta.mostrarInfo(stage, "Vínculo desfeito do produto principal.");
            // The list is cleared only after the service call succeeds.
            listaVinculoEstoqueModel.clear();
        } catch (Exception e) {
            Alerta.mostrarAlerta(stage, e.getMessage());
        }
    }

    /**
     * A null list yields an empty copy rather than null.
     */
    private List<VinculoEstoqueModel> copiarLista(List<VinculoEstoqueModel> itens) {
        List<VinculoEstoqueModel> copia = new ArrayList<>();
        if (itens == null) {
            return copia;
        }
        for (VinculoEstoqueModel item : itens) {
            copia.add(copiarItem(item));
        }
        return copia;
    }

    /**
     * Each field is copied one by one, so new fields of VinculoEstoqueModel must be added here to
     * survive the round trip; a null source yields an empty model.
     */
    private VinculoEstoqueModel copiarItem(VinculoEstoqueModel origem) {
        VinculoEstoqueModel copia = new VinculoEstoqueModel();
        if (origem == null) {
            return copia;
        }
        copia.setIdProduto(origem.getIdProduto());
        copia.setCodBarras(origem.getCodBarras());
        copia.setCodProduto(origem.getCodProduto());
        copia.setProduto(origem.getProduto());
        copia.setCaracteristica(origem.getCaracteristica());
        copia.setEstoque(origem.getEstoque());
        copia.setProporcao(origem.getProporcao());
        copia.setPreco(origem.getPreco());
        return copia;
    }

}
