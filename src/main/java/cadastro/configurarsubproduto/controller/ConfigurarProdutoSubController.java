/*
 * Drives a JavaFX screen that links final products and sub-products inside a selected group, each
 * row carrying a proportion. A product is found through PesquisaService, either from the typed
 * text or the advanced search on F3 or the button. It is shown in the current-product labels and
 * then copied into one of two observable lists that back the two tables. Picking a group in the
 * combo reloads both lists from SubProdutoService, and saving sends both lists with the group, the
 * proportion mode and the auto-run flag. The radio buttons choose whether proportions are typed
 * and shown as percentages or as plain units; in percent mode the stored value is a fraction.
 * Closing the group window reloads the groups.
 */
package cadastro.configurarsubproduto.controller;

import ajuste.layout.service.BotoesTemaInvertido;

import norvotor.ui.responsivo.AlraResponsivo;
import norvotor.ui.responsivo.EscalaJanelaOrigem;
import norvotor.ui.util.Alerta;
import norvotor.ui.util.pesquisa.model.ItemPesquisado;
import norvotor.ui.util.pesquisa.service.PesquisaService;

import cadastro.configurarsubproduto.model.Grupo;
import cadastro.configurarsubproduto.model.InfVersaoConfiguracao;
import cadastro.configurarsubproduto.model.ParametrosSubProduto;
import cadastro.configurarsubproduto.model.SubProdutoItem;
import cadastro.configurarsubproduto.service.SubProdutoService;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.Region;
import javafx.stage.Modality;
import javafx.stage.Stage;

public class ConfigurarProdutoSubController {

    //ROOT
    @FXML private Parent raizCadastroMenu;

    //PRODUTO
    @FXML private TextField txProd;
    @FXML private Button bPesquisar;

    //GRUPO
    @FXML private Button btGrupo;
    /**
     * Filled from service.buscarGrupos(); its action reloads both tables unless carregandoGrupos
     * is set.
     */
    @FXML private ComboBox<Grupo> cbGrupo;
    /**
     * Persisted by salvarOpcoes as versao 1 when checked and 0 when not, and also passed to
     * rotinaSalvar.
     */
    @FXML private CheckBox cbExcultarAutomatico;
    /**
     * When selected, porcentagemAtual() returns 1, which makes proporcaoParaBanco divide input by
     * 100 and formatarProporcao multiply by 100.
     */
    @FXML private RadioButton propPorcentagem;
    @FXML private RadioButton propUni;

    // PRODUTO ATUAL
    @FXML private Label txProduto;
    @FXML private Label txCaracteristica;
    @FXML private Label txCodBarras;
    @FXML private Label txCodigo1;

    //AÇÕES
    @FXML private Button addSubProd;
    @FXML private Button addProdFinal;
    @FXML private Button bSalvar;

    //TABELAS
    @FXML private TableView<SubProdutoItem> tblSubProduto;
    @FXML private TableView<SubProdutoItem> tblProdutoFinal;

    // SERVICES
    private final SubProdutoService service = new SubProdutoService();

    //LISTA
    private final ObservableList<SubProdutoItem> listaSubProduto  = FXCollections.observableArrayList();
    /**
     * Backs tblProdutoFinal and is loaded with carregarTabelaSubProdutos(grupo, 0);
     * listaSubProduto uses 1 and backs tblSubProduto. Edits stay in memory until salvar.
     */
    private final ObservableList<SubProdutoItem> listaProdutoFinal = FXCollections.observableArrayList();

    //PERCENTUAL - TIPO DE PROPORÇÃO
    private final ToggleGroup toggleGrup = new ToggleGroup();
    /**
     * Uses pt-BR symbols, so the decimal separator is a comma and at most two fraction digits
     * show: 2.5 prints as "2,5" and 0.125 in percent mode prints as "12,5%".
     */
    private final DecimalFormat decimalFormat = new DecimalFormat("0.##",
            DecimalFormatSymbols.getInstance(Locale.forLanguageTag("pt-BR")));

    /**
     * Set once the scene exists, inside runLater, or lazily by janelaAtual().
     */
    private Stage stage;

    /**
     * Null until the runLater block in initialize runs; both search entry points return early
     * while it is null.
     */
    private PesquisaService pesquisa;

    /**
     * Product last returned by the search; null after resetProdutoAtual, which makes
     * validarProdutoAtual fail.
     */
    private SubProdutoItem itemSelecionado;
    /**
     * True while the combo items are replaced, so the combo action does not reload the tables for
     * each intermediate selection change.
     */
    private boolean carregandoGrupos;

    /**
     * The window and scene are not attached while FXML initialization runs, so everything needing
     * the Stage is deferred with runLater. The rest runs now, and carrgarSubProduto fills the
     * groups and tables at start.
     */
    @FXML
    public void initialize() {

        BotoesTemaInvertido.instalar(raizCadastroMenu);

        Platform.runLater(() -> {
            stage = (Stage) txProd.getScene().getWindow();
            Parent raiz = txProd.getScene().getRoot();

            AlraResponsivo.registrarAjustePosterior(raiz, this::preservarAlturaDosBotoesDeAcao);
            // Each search result is routed into addItemCampos, which fills the current-product
            // area.
            pesquisa = new PesquisaService(stage) {

                @Override
                public void execultarAposPesquisaDinamicofinal(ItemPesquisado item) {
                    addItemCampos(item);
                }

                @Override
                public void codBalanca() {
                    // não usado aqui
                }
            };

            atualizarLayoutInformacoesProduto();
            txProd.requestFocus();
        });

        iniciarRadio();
        iniciarTabela();
        iniciarEventos();
        carrgarSubProduto();

    }

    /**
     * Percent mode is only the default; carrgarSubProduto then applies the saved mode.
     */
    private void iniciarRadio() {
        propPorcentagem.setToggleGroup(toggleGrup);
        propUni.setToggleGroup(toggleGrup);
        propPorcentagem.setSelected(true);
    }

    private void iniciarTabela() {
        inicializarTabelaSubProduto();
        inicializarTabelaProdutoFinal();
    }

    void iniciarEventos() {
        // A filter on the root sees F3 before the focused control does. Consuming the event keeps
        // the control from handling it as well.
        raizCadastroMenu.addEventFilter(KeyEvent.KEY_PRESSED, evento -> {
            if (evento.getCode() == KeyCode.F3) {
                evento.consume();
                abrirPesquisaAvancada();
            }
        });
        addSubProd.setOnAction(e -> addSubProdutoTabela());
        addProdFinal.setOnAction(e -> addProdutoFinal());
        txProd.setOnAction(e -> pesquisarProduto());
        bPesquisar.setOnAction(e -> abrirPesquisaAvancada());
        bSalvar.setOnAction(e -> salvar());
        btGrupo.setOnAction(e -> chamaGrupoController());

        cbGrupo.setOnAction(e -> {
            if (!carregandoGrupos) {
                carregarTabelaGrupoSelecionado();
            }
        });

        // Each change persists the options immediately and refreshes the tables, because the
        // proportion column is recomputed in the current mode.
        cbExcultarAutomatico.setOnAction(e -> salvarOpcoes());
        propPorcentagem.setOnAction(e -> salvarOpcoes());
        propUni.setOnAction(e -> salvarOpcoes());

        //ENTER
        addSubProd.setOnKeyPressed(e -> executarComEnter(e.getCode(), this::addSubProdutoTabela));
        addProdFinal.setOnKeyPressed(e -> executarComEnter(e.getCode(), this::addProdutoFinal));
        bSalvar.setOnKeyPressed(e -> executarComEnter(e.getCode(), this::salvar));
        btGrupo.setOnKeyPressed(e -> executarComEnter(e.getCode(), this::chamaGrupoController));

        configurarMenuGrupo();
        configurarMenuTabelas();
    }

    private void executarComEnter(KeyCode code, Runnable acao) {
        if (code == KeyCode.ENTER) acao.run();
    }

    /**
     * The flag is cleared in finally even on early return or failure. A null params returns before
     * the table reload, leaving the lists as they were. A service exception shows an alert and
     * still reloads the tables for whatever is selected.
     */
    private void carrgarSubProduto() {
        carregandoGrupos = true;
        cbGrupo.getItems().clear();
        try {
            ParametrosSubProduto params = service.buscarGrupos();
            if (params == null) return;

            cbExcultarAutomatico.setSelected(params.isExecultarAutomatico());

            // Only code 1 selects percent mode; any other code, or a null tipo, selects units.
            if (params.getTipoConversao() != null && params.getTipoConversao().getCodigo() == 1) {
                propPorcentagem.setSelected(true);
            } else {
                propUni.setSelected(true);
            }

            cbGrupo.getItems().setAll(params.getListaGrupo());
            if (!cbGrupo.getItems().isEmpty()) {
                cbGrupo.getSelectionModel().selectFirst();
            }

        } catch (Exception e) {
            Alerta.mostrarAlerta(janelaAtual(), e.getMessage());
        } finally {
            carregandoGrupos = false;
        }

        // Runs once after the flag is cleared, so the tables match the first group, or are emptied
        // when there are no groups.
        carregarTabelaGrupoSelecionado();
    }

    //MENUS
    private void configurarMenuGrupo() {

        MenuItem alterar = new MenuItem("Alterar");
        MenuItem deletar = new MenuItem("Deletar");

        deletar.setOnAction(e -> deletarGrupoSelecionado());

        cbGrupo.setContextMenu(new ContextMenu(alterar, deletar));
    }

    private void configurarMenuTabelas() {
        configurarMenuTabela(tblProdutoFinal);
        configurarMenuTabela(tblSubProduto);
    }

    /**
     * One menu is shared by all rows of the table, and its actions act on the table's current
     * selection. Selecting on mouse press makes a right-click target the row under the cursor. The
     * binding removes the menu from empty rows.
     */
    private void configurarMenuTabela(TableView<SubProdutoItem> tabela) {

        ContextMenu menu = new ContextMenu();

        MenuItem proporcao = new MenuItem("Proporção");
        MenuItem deletar = new MenuItem("Deletar");

        proporcao.setOnAction(e -> alterarProporcao(tabela));
        deletar.setOnAction(e -> deletarLinha(tabela));

        menu.getItems().addAll(proporcao, deletar);

        tabela.setRowFactory(tv -> {
            TableRow<SubProdutoItem> row = new TableRow<>();

            row.setOnMousePressed(event -> {
                if (!row.isEmpty()) {
                    tabela.getSelectionModel().select(row.getIndex());
                }
            });

            row.contextMenuProperty().bind(
                    Bindings.when(row.emptyProperty())
                            .then((ContextMenu) null)
                            .otherwise(menu)
            );

            return row;
        });
    }

    /**
     * Cancel or blank input changes nothing. Bad numbers raise in proporcaoParaBanco and show
     * "Digite apenas números.". refresh() is needed because the cell value is a fixed wrapper
     * built at render time, so it does not observe the item.
     */
    private void alterarProporcao(TableView<SubProdutoItem> tabela) {
        SubProdutoItem selecionado = tabela.getSelectionModel().getSelectedItem();
        if (selecionado == null) return;

        String msg = propPorcentagem.isSelected()
                ? "Informe o percentual do subproduto"
                : "Informe a proporção do subproduto";

        String texto = Alerta.pedirTexto(janelaAtual(), "Proporção", null, msg, "");
        if (texto == null || texto.isBlank()) return;

        try {
            selecionado.setProporcao(proporcaoParaBanco(texto));
            tabela.refresh();
        } catch (Exception ex) {
            Alerta.mostrarAlerta(janelaAtual(), "Digite apenas números.");
        }
    }

    /**
     * Removes from the list bound to the table; nothing is deleted in storage until salvar.
     */
    private void deletarLinha(TableView<SubProdutoItem> tabela) {
        SubProdutoItem selecionado = tabela.getSelectionModel().getSelectedItem();
        if (selecionado != null) tabela.getItems().remove(selecionado);
    }

    /**
     * Blank text, or a search service not yet created, only returns focus to the field.
     */
    private void pesquisarProduto() {
        if (pesquisa == null || txProd.getText() == null || txProd.getText().isBlank()) {
            txProd.requestFocus();
            return;
        }

        pesquisa.setTextoPesq(txProd.getText());
    }

    void abrirPesquisaAvancada() {
        if (pesquisa == null) {
            return;
        }
        pesquisa.abrirPesquisaAvancada(txProd.getText());
    }

    /**
     * A fresh item starts with proportion 1; the user changes it later through the table menu.
     */
    private void addItemCampos(ItemPesquisado item) {
        itemSelecionado = new SubProdutoItem();
        itemSelecionado.setProduto(item.getProduto());
        itemSelecionado.setCodigoBarras(item.getCodBarras());
        itemSelecionado.setIdProduto(item.getIdProduto());
        itemSelecionado.setProporcao(BigDecimal.ONE);

        txProduto.setText(item.getProduto());
        txCaracteristica.setText(item.getCaracteristica());
        txCodigo1.setText(item.getCodProduto());
        txCodBarras.setText(item.getCodBarras());

        atualizarLayoutInformacoesProduto();

    }

    /**
     * Deferred to the next pulse so the new label texts are in place before the responsive scaling
     * is reapplied. It skips when the field has left its scene.
     */
    private void atualizarLayoutInformacoesProduto() {
        Platform.runLater(() -> {
            if (txProd.getScene() == null || txProd.getScene().getRoot() == null) {
                return;
            }

            Parent raiz = txProd.getScene().getRoot();
            AlraResponsivo.reaplicar(raiz);
            raiz.requestLayout();
        });
    }

    private void preservarAlturaDosBotoesDeAcao() {
        preservarAlturaCalculada(addSubProd);
        preservarAlturaCalculada(addProdFinal);
        preservarAlturaCalculada(bSalvar);
    }

    /**
     * Registered as a post-adjust hook, so after responsive scaling a button's minimum height
     * follows its preferred height and it cannot be squeezed shorter.
     */
    private void preservarAlturaCalculada(Button botao) {
        if (botao != null) {
            botao.setMinHeight(Region.USE_PREF_SIZE);
        }
    }

    private void resetProdutoAtual() {
        itemSelecionado = null;

        txProduto.setText("PRODUTO");
        txCaracteristica.setText(".");
        txCodigo1.setText(".");
        txCodBarras.setText(".");

        txProd.clear();
    }

    /**
     * Duplicates are checked by idProduto within this list only, so the same product may still sit
     * in the sub-product list. A null id never matches, since equals(null) is false.
     */
    private void addProdutoFinal() {

        if (!validarProdutoAtual()) return;

        Integer idAtual = itemSelecionado.getIdProduto();

        boolean jaExiste = listaProdutoFinal.stream()
                .anyMatch(it -> it.getIdProduto() != null && it.getIdProduto().equals(idAtual));

        if (jaExiste) {
            Alerta.mostrarAlerta(janelaAtual(), "Este produto final já foi adicionado.");
            return;
        }

        listaProdutoFinal.add(clonarAtual());
        resetProdutoAtual();
    }

    private void addSubProdutoTabela() {

        if (!validarProdutoAtual()) return;

        Integer idAtual = itemSelecionado.getIdProduto();

        boolean jaExiste = listaSubProduto.stream()
                .anyMatch(it -> it.getIdProduto() != null && it.getIdProduto().equals(idAtual));

        if (jaExiste) {
            Alerta.mostrarAlerta(janelaAtual(), "Este subproduto já foi adicionado.");
            return;
        }

        listaSubProduto.add(clonarAtual());
        resetProdutoAtual();
    }

    /**
     * Copies the fields into a new item so the table row is independent of itemSelecionado, which
     * reset clears. BigDecimal is immutable, so sharing the proportion reference does not couple
     * rows.
     */
    private SubProdutoItem clonarAtual() {
        SubProdutoItem novo = new SubProdutoItem();
        novo.setProduto(itemSelecionado.getProduto());
        novo.setCodigoBarras(itemSelecionado.getCodigoBarras());
        novo.setIdProduto(itemSelecionado.getIdProduto());
        novo.setProporcao(itemSelecionado.getProporcao());
        return novo;
    }

    /**
     * Requires a 13-character bar code label. After reset the label holds ".", length 1, so adding
     * without a new search is rejected; a 12-digit code is rejected too.
     */
    private boolean validarProdutoAtual() {

        if (itemSelecionado == null || txCodBarras.getText() == null || txCodBarras.getText().length() != 13) {
            Alerta.mostrarAlerta(janelaAtual(), "Pesquise o produto que deseja adicionar.");
            return false;
        }
        return true;
    }

    //TABELA
    private void inicializarTabelaSubProduto() {

        tblSubProduto.getColumns().clear();

        TableColumn<SubProdutoItem, String> colCodigoBarras = new TableColumn<>("Código de barras");
        TableColumn<SubProdutoItem, String> colProduto = new TableColumn<>("Produto");
        TableColumn<SubProdutoItem, String> colProporcao = new TableColumn<>("Proporção");

        colCodigoBarras.setPrefWidth(100);
        colProduto.setPrefWidth(350);
        colProporcao.setPrefWidth(100);

        colCodigoBarras.setCellValueFactory(new PropertyValueFactory<>("codigoBarras"));
        colProduto.setCellValueFactory(new PropertyValueFactory<>("produto"));
        colProporcao.setCellValueFactory(cell ->
                new ReadOnlyStringWrapper(formatarProporcao(cell.getValue()))
        );

        tblSubProduto.getColumns().addAll(colCodigoBarras, colProduto, colProporcao);
        tblSubProduto.setItems(listaSubProduto);
    }

    private void inicializarTabelaProdutoFinal() {

        tblProdutoFinal.getColumns().clear();

        TableColumn<SubProdutoItem, String> colCodigoBarras = new TableColumn<>("Código de barras");
        TableColumn<SubProdutoItem, String> colProduto = new TableColumn<>("Produto");
        TableColumn<SubProdutoItem, String> colProporcao = new TableColumn<>("Proporção");

        colCodigoBarras.setPrefWidth(100);
        colProduto.setPrefWidth(350);
        colProporcao.setPrefWidth(100);

        colCodigoBarras.setCellValueFactory(new PropertyValueFactory<>("codigoBarras"));
        colProduto.setCellValueFactory(new PropertyValueFactory<>("produto"));
        colProporcao.setCellValueFactory(cell ->
                new ReadOnlyStringWrapper(formatarProporcao(cell.getValue()))
        );

        tblProdutoFinal.getColumns().addAll(colCodigoBarras, colProduto, colProporcao);
        tblProdutoFinal.setItems(listaProdutoFinal);
    }

    //SALVAR/DELETAR
    private void salvar() {

        try {
            service.rotinaSalvar(listaProdutoFinal,
                    listaSubProduto,
                    cbGrupo.getSelectionModel().getSelectedItem(),
                    porcentagemAtual(),
                    cbExcultarAutomatico.isSelected());
            Alerta.mostrarInfo(janelaAtual(), "Configuração salva.");

        } catch (Exception e) {
            Alerta.mostrarAlerta(janelaAtual(), e.getMessage());
        }
    }

    /**
     * The window is modal to this one but opened with show(), so the groups are reloaded through
     * the onHidden handler rather than after a blocking call.
     */
    private void chamaGrupoController() {
        try {

            FXMLLoader loader = new FXMLLoader(getClass().getResource("/cadastro/configurarsubproduto/view/GrupoView.fxml"));
            Parent root = loader.load();

            Stage janela = new Stage();
            janela.setTitle("Grupos");
            janela.setScene(new Scene(root));
            janela.initOwner(janelaAtual());
            janela.initModality(Modality.WINDOW_MODAL);
            janela.setOnHidden(e -> carrgarSubProduto());

            EscalaJanelaOrigem.instalar(janela);

            janela.show();

        } catch (IOException e) {
            Alerta.mostrarAlerta(janelaAtual(), "Erro ao abrir tela de grupos:\n" + e.getMessage());
        }
    }

    /**
     * Both lists are cleared first, so with no group or a failed load the tables end up empty
     * instead of showing the previous group.
     */
    private void carregarTabelaGrupoSelecionado() {

        Grupo grupo = cbGrupo.getSelectionModel().getSelectedItem();

        listaProdutoFinal.clear();
        listaSubProduto.clear();

        if (grupo == null) return;

        try {
            listaProdutoFinal.setAll(service.carregarTabelaSubProdutos(grupo.getGrupo(), 0));
            listaSubProduto.setAll(service.carregarTabelaSubProdutos(grupo.getGrupo(), 1));
        } catch (Exception e) {
            Alerta.mostrarAlerta(janelaAtual(), e.getMessage());
        }
    }

    /**
     * versao carries the auto-run flag and informacao carries the mode (1 percent, 0 units).
     */
    private void salvarOpcoes() {

        try {

            InfVersaoConfiguracao config = new InfVersaoConfiguracao();
            config.setVersao(cbExcultarAutomatico.isSelected() ? 1 : 0);
            config.setInformacao(porcentagemAtual());

            service.salvarOpcoes(config);
            tblProdutoFinal.refresh();
            tblSubProduto.refresh();

        } catch (Exception e) {
            Alerta.mostrarAlerta(janelaAtual(), e.getMessage());
        }
    }

    /**
     * Deletes through the service and reloads the combo and tables; no confirmation is asked here.
     */
    private void deletarGrupoSelecionado() {
        Grupo grupo = cbGrupo.getSelectionModel().getSelectedItem();
        if (grupo == null) return;

        service.deletarSubProdutoPorSub(grupo.getGrupo());
        carrgarSubProduto();
    }

    private int porcentagemAtual(){
        return propPorcentagem.isSelected() ? 1 : 0;
    }

    // Em modo percentual o valor digitado é guardado como fração (ex.: 50 -> 0.5)
    private BigDecimal proporcaoParaBanco(String valor){
        // Strips "%" and turns a comma into a point, so "12,5%" becomes 12.5 and, in percent mode,
        // 0.125 (divided at scale 10, trailing zeros stripped). Non-numeric text throws
        // NumberFormatException, which the caller catches.
        BigDecimal proporcao = new BigDecimal(valor.replace("%", "").replace(",", ".").trim());
        if (porcentagemAtual() == 1) {
            proporcao = proporcao.divide(new BigDecimal("100"), 10, RoundingMode.HALF_UP).stripTrailingZeros();
        }

        return proporcao;
    }

    private String formatarProporcao(SubProdutoItem item) {

        // A missing proportion is shown as 1, the same default addItemCampos assigns.
        BigDecimal proporcao = (item != null && item.getProporcao() != null) ? item.getProporcao() : BigDecimal.ONE;

        if (porcentagemAtual() == 1) {
            // 0.125 × 100 = 12.5, which formats as "12,5%".
            return decimalFormat.format(proporcao.multiply(new BigDecimal("100"))) + "%";
        }

        return decimalFormat.format(proporcao);
    }

    /**
     * May still return null if called before the field is attached to a window.
     */
    private Stage janelaAtual() {

        if (stage == null && txProd != null && txProd.getScene() != null) {
            stage = (Stage) txProd.getScene().getWindow();
        }

        return stage;
    }

}
