/*
 * Edits CFOP groups on a JavaFX screen: the groups are loaded from CfopConfiguracaoService into a
 * list, shown through a filtered table and saved back through the service. The two editable CFOP
 * columns are rebuilt from PARES whenever the tab or the region button changes. In the note-entry
 * flow, prepararFluxoEntrada turns a note CFOP that has no enabled rule with an entry CFOP into a
 * pending rule, and asks for the entry CFOP in a dialog. The fields regiao, regraPendente,
 * campoEntradaPendente and celulaEmEdicao are shared by all handlers. prepararFluxoEntrada uses
 * injected controls, so it must run after FXML loading has called initialize.
 */
package cadastro.cfop.controller;

import ajuste.layout.service.BotoesTemaInvertido;

import norvotor.ui.responsivo.AlraResponsivo;
import norvotor.ui.util.Alerta;
import norvotor.ui.util.ConfiguracaoCfopObdeViaController;
import norvotor.ui.util.JanelaAuxiliar;

import cadastro.cfop.model.CfopGrupo;
import cadastro.cfop.service.CfopConfiguracaoService;

import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;

import javafx.application.Platform;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.fxml.FXML;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.CheckBoxTableCell;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.AnchorPane;
import javafx.stage.Stage;
import javafx.stage.Window;

/**
 * Controller da tela de grupos de CFOP.
 *
 * <p>As colunas de CFOP usam uma célula própria que não comita durante a digitação:
 * recebe o texto na confirmação do usuário e delega a regra ao service.</p>
 */
public class CfopConfiguracaoController implements ConfiguracaoCfopObdeViaController {

    /** Container raiz onde o tema invertido dos botões é instalado. */
    @FXML private AnchorPane raizCfop;

    /** Aba 0 exibe os CFOPs de compra; aba 1, os de devolução. */
    @FXML private TabPane abasOperacao;

    /** Botões que selecionam a região exibida (0=Interno,1=Interestadual,2=Exterior). */
    @FXML private Button btInterno;
    @FXML private Button btInterestadual;
    @FXML private Button btExterior;

    /** Região selecionada (0=Interno, 1=Interestadual, 2=Exterior). */
    private int regiao;

    /** CFOP da nota que aguarda configuração quando a tela é aberta pelo fluxo de entrada. */
    private String cfopPendenteNota = "";
    /**
     * Cell whose editor is open, or null; lets tab, region, bulk and save actions commit text
     * typed but not yet confirmed before the columns are rebuilt or the data is saved.
     */
    private CelulaCfop celulaEmEdicao;

    /** Pares {campo da nota, campo de entrada}, indexados por aba * 3 + região. */
    private static final CfopConfiguracaoService.Campo[][] PARES = {
            {CfopConfiguracaoService.Campo.CFOP5, CfopConfiguracaoService.Campo.CFOP1},
            {CfopConfiguracaoService.Campo.CFOP6, CfopConfiguracaoService.Campo.CFOP2},
            {CfopConfiguracaoService.Campo.CFOP7, CfopConfiguracaoService.Campo.CFOP3},
            {CfopConfiguracaoService.Campo.DEV5, CfopConfiguracaoService.Campo.DEV1},
            {CfopConfiguracaoService.Campo.DEV6, CfopConfiguracaoService.Campo.DEV2},
            {CfopConfiguracaoService.Campo.DEV7, CfopConfiguracaoService.Campo.DEV3}};

    @FXML private TextField txFiltro;
    @FXML private ComboBox<CfopConfiguracaoService.SituacaoFiltro> cbSituacao;

    @FXML private TableView<CfopGrupo> tabela;
    @FXML private Label lbResultado;

    @FXML private Button btHabilitarTodos;
    @FXML private Button btDesabilitarTodos;
    @FXML private Button btRecarregar;
    @FXML private Button btSalvar;

    /**
     * Master list holding every loaded group plus an unsaved pending rule; the table shows
     * filtrados, whose predicate aplicarFiltro replaces on each change.
     */
    private final ObservableList<CfopGrupo> itens = FXCollections.observableArrayList();
    private final FilteredList<CfopGrupo> filtrados = new FilteredList<>(itens, item -> true);
    private CfopConfiguracaoService service = new CfopConfiguracaoService();
    private Stage stage;
    /**
     * No-op until prepararFluxoEntrada installs the caller's callback, which runs only after a
     * successful save in the entry flow.
     */
    private Runnable aoSalvarFluxoEntrada = () -> {
    };
    /**
     * Set only by prepararFluxoEntrada; decides the save path and whether a save closes the
     * window.
     */
    private boolean fluxoObdeVia;
    /**
     * Group that still needs an entry CFOP for the note's CFOP; it is either a loaded group or a
     * new one with id 0. When null, the screen acts as a plain editor.
     */
    private CfopGrupo regraPendente;
    private CfopConfiguracaoService.Campo campoEntradaPendente;
    /**
     * Guard against opening a second dialog while showAndWait is still running, for example from
     * the Save button or a rescheduled reopen.
     */
    private boolean dialogoRegraPendenteAberto;

    @FXML
    private void initialize() {
        configurarTabela();
        configurarFiltros();
        configurarAcoes();
        BotoesTemaInvertido.instalar(raizCfop);
        restaurarTamanhoNaturalBotoesDeAcao();
        carregar();
        tabela.sceneProperty().addListener((obs, anterior, atual) -> observarCena(atual));
        observarCena(tabela.getScene());
        // Deferred because the field cannot take focus until the window is showing.
        Platform.runLater(txFiltro::requestFocus);
    }

    private void observarCena(Scene scene) {
        if (scene == null || scene.getRoot() == null) {
            return;
        }
        Parent raiz = scene.getRoot();
        // Registers the button-size reset with AlraResponsivo for this scene's root. It runs for
        // each new scene the table is attached to.
        AlraResponsivo.registrarAjustePosterior(raiz, this::restaurarTamanhoNaturalBotoesDeAcao);
    }

    private void restaurarTamanhoNaturalBotoesDeAcao() {
        for (Button botao : List.of(btHabilitarTodos, btDesabilitarTodos, btSalvar,
                btRecarregar, btInterno, btInterestadual, btExterior)) {
            if (botao == null) {
                continue;
            }
            // Double.NEGATIVE_INFINITY is Region.USE_PREF_SIZE, so min and max both follow the
            // preferred size and the buttons keep their natural size instead of stretching or
            // shrinking.
            botao.setMinSize(Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY);
            botao.setMaxSize(Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY);
        }
        if (btSalvar.getParent() != null) {
            btSalvar.getParent().requestLayout();
        }
    }

    public void setStage(Stage stage) {
        this.stage = stage;
        if (stage != null) {
            // Uses a filter rather than a handler, so ESC is caught at the stage before any
            // focused control sees it, and the window closes.
            stage.addEventFilter(
                    javafx.scene.input.KeyEvent.KEY_PRESSED,
                    evento -> {
                        if (evento.getCode() == javafx.scene.input.KeyCode.ESCAPE) {
                            fechar();
                            evento.consume();
                        }
                    });
        }
    }

    @Override
    public void prepararFluxoEntrada(String cfopPendente, Runnable aoSalvar) {
        fluxoObdeVia = true;
        aoSalvarFluxoEntrada = Objects.requireNonNull(
                aoSalvar, "Retorno da configuracao de CFOP nao informado.");
        cbSituacao.getSelectionModel().select(CfopConfiguracaoService.SituacaoFiltro.TODOS);
        // Keeps only digits, so "5.102" becomes "5102"; null becomes "" and yields no pending
        // rule.
        String cfopNormalizado = cfopPendente == null
                ? ""
                : cfopPendente.replaceAll("\\D", "");
        if (cfopNormalizado.matches("[567]\\d{3}")) {
            abasOperacao.getSelectionModel().select(0);
            // The first digit picks the region: '5' gives 0 (Interno), '6' gives 1, '7' gives 2.
            // Tab 0 is chosen because the note columns of the purchase rows of PARES hold these
            // CFOPs.
            selecionarRegiao(cfopNormalizado.charAt(0) - '5');
        }
        adicionarRegraPendente(cfopNormalizado);
        txFiltro.setText(cfopNormalizado);
        aplicarFiltro();
        // Deferred until the window is shown, so selection, scrolling and the modal dialog work on
        // a visible table.
        Platform.runLater(() -> {
            if (regraPendente != null) {
                tabela.getSelectionModel().select(regraPendente);
                tabela.scrollTo(regraPendente);
                abrirDialogoRegraPendente();
            } else {
                txFiltro.requestFocus();
                txFiltro.selectAll();
            }
        });
    }

    private void configurarTabela() {
        // The columns are recreated on every call, so the CFOP columns always bind to the pair for
        // the current tab and region.
        tabela.setEditable(true);
        tabela.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
        tabela.setItems(filtrados);

        TableColumn<CfopGrupo, Number> colId = new TableColumn<>("Grupo");
        colId.setCellValueFactory(data -> new SimpleIntegerProperty(data.getValue().getId()));
        colId.setPrefWidth(70);
        colId.setEditable(false);

        TableColumn<CfopGrupo, Boolean> colHabilitado = new TableColumn<>("Habilitado");
        colHabilitado.setCellValueFactory(data -> data.getValue().habilitadoProperty());
        colHabilitado.setCellFactory(CheckBoxTableCell.forTableColumn(colHabilitado));
        colHabilitado.setPrefWidth(95);

        TableColumn<CfopGrupo, String> colOperacao = new TableColumn<>("Descrição da regra");
        colOperacao.setCellValueFactory(data -> data.getValue().operacaoProperty());
        colOperacao.setPrefWidth(330);
        colOperacao.setEditable(false);

        CfopConfiguracaoService.Campo[] par = parAtual();
        tabela.getColumns().setAll(colId, colHabilitado,
                coluna("CFOP da nota", par[0], par[0]::propriedade),
                coluna("CFOP de entrada", par[1], par[1]::propriedade),
                colOperacao);
    }

    /** Par de campos para a aba e região correntes. */
    private CfopConfiguracaoService.Campo[] parAtual() {
        // Index is tab offset plus region: tab 1 (devolução) with region 2 (Exterior) gives 3 + 2
        // = 5, the pair {DEV7, DEV3}.
        return PARES[(abasOperacao.getSelectionModel().getSelectedIndex() == 1 ? 3 : 0) + regiao];
    }

    /** Região única definida pelos botões. */
    private void selecionarRegiao(int novaRegiao) {
        // Commits open text first; rebuilding the columns would otherwise discard what is in the
        // editor.
        finalizarEdicao();
        regiao = novaRegiao;
        java.util.List<Button> botoes = java.util.List.of(btInterno, btInterestadual, btExterior);
        for (int i = 0; i < botoes.size(); i++) {
            // Removing before adding avoids duplicate style classes; only the selected button ends
            // up without "botao-invertido".
            botoes.get(i).getStyleClass().remove("botao-invertido");
            if (i != regiao) {
                botoes.get(i).getStyleClass().add("botao-invertido");
            }
        }
        configurarTabela();
        aplicarFiltro();
    }

    private void finalizarEdicao() {
        if (celulaEmEdicao != null) {
            celulaEmEdicao.confirmarEdicao();
        }
    }

    private TableColumn<CfopGrupo, String> coluna(String titulo,
                                                  CfopConfiguracaoService.Campo campo,
                                                  Function<CfopGrupo, javafx.beans.property.StringProperty> propriedade) {
        TableColumn<CfopGrupo, String> coluna = new TableColumn<>(titulo);
        coluna.setCellValueFactory(data -> propriedade.apply(data.getValue()));
        // Each cell gets the prompt function bound to this column's field, so only the pending
        // rule's entry cell shows the hint.
        coluna.setCellFactory(ignorada ->
                new CelulaCfop(item -> orientacaoCfop(item, campo)));
        coluna.setPrefWidth(155);
        // Commits go through editar, so the service validates and stores the value; the cell never
        // writes the property itself.
        coluna.setOnEditCommit(evento ->
                editar(evento.getRowValue(), campo, evento.getNewValue()));
        return coluna;
    }

    private void configurarFiltros() {
        cbSituacao.setItems(FXCollections.observableArrayList(
                CfopConfiguracaoService.SituacaoFiltro.values()));
        cbSituacao.getSelectionModel().select(CfopConfiguracaoService.SituacaoFiltro.TODOS);
        // Any change of text or status refilters immediately.
        txFiltro.textProperty().addListener((obs, anterior, atual) -> aplicarFiltro());
        cbSituacao.valueProperty().addListener((obs, anterior, atual) -> aplicarFiltro());
    }

    private void configurarAcoes() {
        // A tab change swaps the column pair just like a region change, committing the open edit
        // first.
        abasOperacao.getSelectionModel().selectedIndexProperty().addListener((obs, anterior, atual) -> {
            finalizarEdicao();
            configurarTabela();
            aplicarFiltro();
        });
        btInterno.setOnAction(e -> selecionarRegiao(0));
        btInterestadual.setOnAction(e -> selecionarRegiao(1));
        btExterior.setOnAction(e -> selecionarRegiao(2));
        btHabilitarTodos.setOnAction(evento -> alterarSituacaoVisiveis(true));
        btDesabilitarTodos.setOnAction(evento -> alterarSituacaoVisiveis(false));
        btRecarregar.setOnAction(evento -> carregar());
        btSalvar.setOnAction(evento -> salvar());
    }

    private void carregar() {
        try {
            java.util.List<CfopGrupo> carregados = service.listarParaEdicao();
            // Each loaded group refilters when its checkbox changes, because the status filter
            // depends on habilitado.
            carregados.forEach(item -> item.habilitadoProperty()
                    .addListener((obs, anterior, atual) -> aplicarFiltro()));
            // Keeps the pending rule across a reload. If the reloaded data now has a rule for the
            // note CFOP, that rule becomes pending; otherwise the unsaved id 0 rule is added back,
            // since setAll dropped it.
            CfopGrupo pendenteAnterior = regraPendente;
            itens.setAll(carregados);
            if (pendenteAnterior != null) {
                CfopGrupo existente = encontrarRegraDaNota(cfopPendenteNota);
                if (existente == null) {
                    itens.add(pendenteAnterior);
                } else {
                    regraPendente = existente;
                }
            }
            aplicarFiltro();
        } catch (Exception e) {
            Alerta.mostrarAlerta(janelaAtual(), "Erro ao carregar CFOP", mensagem(e));
        }
    }

    private void editar(CfopGrupo item, CfopConfiguracaoService.Campo campo, String valor) {
        try {
            service.editar(item, campo, valor);
            // A description is generated only for a newly created rule (id 0) when its pending
            // entry field receives a non-blank value; existing rules keep their description.
            if (item == regraPendente
                    && item.getId() == 0
                    && campo == campoEntradaPendente
                    && valor != null
                    && !valor.isBlank()) {
                service.editarTratamento(item, regraAutomatica(item, valor));
            }
            aplicarFiltro();
        } catch (IllegalArgumentException e) {
            Alerta.mostrarAlerta(janelaAtual(), e.getMessage());
        } finally {
            // Runs on failure too, so the cells redraw the model's actual values instead of the
            // rejected text.
            tabela.refresh();
        }
    }

    private void alterarSituacaoVisiveis(boolean habilitado) {
        finalizarEdicao();
        // Iterates over a copy because each setHabilitado fires the listener that calls
        // aplicarFiltro, which can change filtrados during the loop; for example, disabling all
        // while only enabled rows are shown removes each row.
        java.util.List.copyOf(filtrados).forEach(item -> item.setHabilitado(habilitado));
        aplicarFiltro();
        tabela.refresh();
    }

    private void aplicarFiltro() {
        CfopConfiguracaoService.SituacaoFiltro situacao = cbSituacao.getValue() == null
                ? CfopConfiguracaoService.SituacaoFiltro.TODOS
                : cbSituacao.getValue();
        String texto = txFiltro.getText() == null
                ? ""
                : txFiltro.getText().trim().toUpperCase(java.util.Locale.ROOT);
        CfopConfiguracaoService.Campo[] par = parAtual();
        // The service checks only the status, with an empty text. Text matching is done here on
        // id, description and the two visible CFOPs, upper-cased and compared with contains, so an
        // empty filter matches every row.
        filtrados.setPredicate(item -> service.correspondeFiltro(item, "", situacao)
                && (item.getId() + " "
                + item.getOperacao() + " "
                + par[0].propriedade(item).get() + " "
                + par[1].propriedade(item).get()).toUpperCase(java.util.Locale.ROOT)
                .contains(texto));
        // For example "3 de 40 grupos exibidos", with a hint appended while a note CFOP is
        // pending.
        String resultado = filtrados.size() + " de " + itens.size() + " grupos exibidos";
        if (regraPendente != null) {
            resultado = resultado + " • A nota veio com CFOP "
                    + cfopDaRegraPendente()
                    + ". Digite somente o CFOP de entrada que o sistema deve usar.";
        }
        lbResultado.setText(resultado);
    }

    private void salvar() {
        finalizarEdicao();
        // While a rule is pending, Save opens the dialog instead; the dialog saves after a valid
        // entry CFOP is applied.
        if (regraPendente != null) {
            abrirDialogoRegraPendente();
            return;
        }
        salvarConfiguracoes();
    }

    private void salvarConfiguracoes() {
        try {
            // The pending mapping path is used only in the entry flow with a rule still pending.
            // It receives a copy of all items, the rule, the note CFOP and the entry field.
            if (fluxoObdeVia && regraPendente != null) {
                service.salvarMapeamentoPendente(
                        java.util.List.copyOf(itens),
                        regraPendente,
                        cfopPendenteNota,
                        campoEntradaPendente);
            } else {
                service.salvar(java.util.List.copyOf(itens));
            }
        } catch (Exception e) {
            Alerta.mostrarAlerta(janelaAtual(), "Não foi possível salvar", mensagem(e));
            // Returns before the callback, so the entry flow only continues after a successful
            // save.
            return;
        }
        if (fluxoObdeVia) {
            aoSalvarFluxoEntrada.run();
            fechar();
        } else {
            Alerta.mostrarInfo(janelaAtual(), "Configuração salva",
                    "Os grupos de CFOP foram atualizados com sucesso.");
        }
    }

    private void adicionarRegraPendente(String cfop) {
        // Clears the previous state first, so an invalid CFOP leaves nothing pending.
        regraPendente = null;
        campoEntradaPendente = null;
        cfopPendenteNota = cfop;
        if (!cfop.matches("[567]\\d{3}")) {
            return;
        }

        CfopGrupo existente = encontrarRegraDaNota(cfop);
        CfopConfiguracaoService.Campo entrada = campoEntradaPara(cfop);
        // Already configured means enabled and having a non-blank entry CFOP for the note's
        // region, such as CFOP1 for a 5xxx note. In that case nothing is pending.
        if (existente != null
                && existente.isHabilitado()
                && !entrada.propriedade(existente).get().isBlank()) {
            return;
        }

        regraPendente = existente == null ? novaRegra(cfop) : existente;
        campoEntradaPendente = entrada;
        // Only a new rule needs the refilter listener and a place in the list; an existing rule
        // already has both from carregar.
        if (existente == null) {
            regraPendente.habilitadoProperty()
                    .addListener((obs, anterior, atual) -> aplicarFiltro());
            itens.add(regraPendente);
        }
    }

    private CfopGrupo encontrarRegraDaNota(String cfop) {
        if (!cfop.matches("[567]\\d{3}")) {
            return null;
        }
        // Searches the note column of the purchase pair for the CFOP's region. Enabled matches
        // sort first, since reversing false<true puts true first, and the stable sort keeps list
        // order among equals.
        CfopConfiguracaoService.Campo nota = PARES[cfop.charAt(0) - '5'][0];
        return itens.stream()
                .filter(item -> cfop.equals(nota.propriedade(item).get()))
                .sorted(Comparator.comparing(CfopGrupo::isHabilitado).reversed())
                .findFirst()
                .orElse(null);
    }

    private CfopGrupo novaRegra(String cfop) {
        // The CFOP goes only into the note field for its first digit; for example "6102" fills the
        // cfop6 argument and leaves the others blank.
        String cfop5 = cfop.startsWith("5") ? cfop : "";
        String cfop6 = cfop.startsWith("6") ? cfop : "";
        String cfop7 = cfop.startsWith("7") ? cfop : "";
        return new CfopGrupo(
                0,
                true,
                "Nota com CFOP " + cfop + ": informe o CFOP de entrada ao lado.",
                cfop5, "", cfop6, "", cfop7, "",
                "", "", "", "", "", "");
    }

    private CfopConfiguracaoService.Campo campoEntradaPara(String cfop) {
        // Same mapping as the purchase rows of PARES: 5→CFOP1, 6→CFOP2, 7→CFOP3. Callers pass only
        // CFOPs already checked against [567]\d{3}.
        return switch (cfop.charAt(0)) {
            case '5' -> CfopConfiguracaoService.Campo.CFOP1;
            case '6' -> CfopConfiguracaoService.Campo.CFOP2;
            case '7' -> CfopConfiguracaoService.Campo.CFOP3;
            default -> throw new IllegalArgumentException("CFOP de entrada sem coluna correspondente.");
        };
    }

    private String regraAutomatica(CfopGrupo item, String cfopEntrada) {
        return "Nota com CFOP " + cfopDaRegraPendente()
                + ": lançar entrada com CFOP " + cfopEntrada.trim() + ".";
    }

    private String orientacaoCfop(CfopGrupo item, CfopConfiguracaoService.Campo campo) {
        // Compared by identity, so only the pending object's entry cell gets the prompt text.
        return item == regraPendente && campo == campoEntradaPendente
                ? "Digite o CFOP de entrada"
                : "";
    }

    private String cfopDaRegraPendente() {
        // Returns "" once nothing is pending, so the label and the generated text never mention a
        // stale note CFOP.
        return regraPendente == null ? "" : cfopPendenteNota;
    }

    private String cfopDaNota(CfopGrupo item) {
        if (!item.getCfop5().isBlank()) {
            return item.getCfop5();
        }
        if (!item.getCfop6().isBlank()) {
            return item.getCfop6();
        }
        return item.getCfop7();
    }

    private void abrirDialogoRegraPendente() {
        // Returns when nothing is pending or a dialog is already open.
        if (regraPendente == null || dialogoRegraPendenteAberto) {
            return;
        }
        dialogoRegraPendenteAberto = true;
        try {
            // The dialog opens with the entry field's current value. An empty Optional, meaning
            // cancel, leaves everything unchanged and unsaved.
            Optional<String> escolha = DialogoCfopEntrada.criar(
                    janelaAtual(),
                    cfopDaRegraPendente(),
                    campoEntradaPendente.propriedade(regraPendente).get()).showAndWait();
            if (escolha.isPresent()) {
                if (aplicarCfopEntradaPendente(escolha.get())) {
                    salvarConfiguracoes();
                } else {
                    // An invalid value reopens the dialog on the next pulse, after the finally
                    // block has cleared the guard, so the user is asked again until the value is
                    // valid or the dialog is cancelled.
                    Platform.runLater(this::abrirDialogoRegraPendente);
                }
            }
        } finally {
            dialogoRegraPendenteAberto = false;
        }
    }

    private boolean aplicarCfopEntradaPendente(String cfopEntrada) {
        try {
            service.editar(regraPendente, campoEntradaPendente, cfopEntrada);
            // Enables the rule even if the user had turned it off; otherwise
            // adicionarRegraPendente would treat it as still unconfigured.
            regraPendente.setHabilitado(true);
            if (regraPendente.getId() == 0) {
                service.editarTratamento(regraPendente, regraAutomatica(regraPendente, cfopEntrada));
            }
            tabela.refresh();
            return true;
        } catch (IllegalArgumentException e) {
            Alerta.mostrarAlerta(
                    janelaAtual(),
                    "Informe o CFOP de entrada",
                    e.getMessage());
            return false;
        }
    }

    /** Remove o registro da janela auxiliar e fecha o stage. */
    private void fechar() {
        if (stage != null) {
            // Removes the JanelaAuxiliar registration before closing, so the registry does not
            // keep the closed stage.
            JanelaAuxiliar.removerRegistro(stage);
            stage.close();
        }
    }

    private Window janelaAtual() {
        if (stage != null) {
            return stage;
        }
        // Falls back to the table's window when no stage was given, and to null before the table
        // is in a scene.
        return tabela == null || tabela.getScene() == null ? null : tabela.getScene().getWindow();
    }

    private String mensagem(Exception e) {
        // Uses the exception's simple class name when the message is null or blank, such as
        // "NullPointerException".
        return e.getMessage() == null || e.getMessage().isBlank()
                ? e.getClass().getSimpleName()
                : e.getMessage();
    }

    /** Permite substituir o service usado pela tela. */
    void setService(CfopConfiguracaoService service) {
        this.service = service;
    }

    /**
     * Segura o texto digitado fora da propriedade do modelo até a confirmação.
     */
    private final class CelulaCfop extends TableCell<CfopGrupo, String> {
        private final Function<CfopGrupo, String> orientacao;
        private TextField editor;

        private CelulaCfop(Function<CfopGrupo, String> orientacao) {
            this.orientacao = orientacao;
        }

        @Override
        public void startEdit() {
            // Empty rows never open an editor.
            if (isEmpty()) {
                return;
            }
            super.startEdit();
            // super.startEdit can refuse, for example when the table or column is not editable;
            // without this check the editor would appear without an edit in progress.
            if (!isEditing()) {
                return;
            }
            celulaEmEdicao = this;
            criarEditorSeNecessario();
            editor.setText(getItem() == null ? "" : getItem());
            editor.setPromptText(orientacao.apply(getTableRow().getItem()));
            setText(null);
            setGraphic(editor);
            // Focus and select-all wait a pulse because the editor has just been set as the
            // graphic and is not yet laid out.
            Platform.runLater(() -> {
                editor.requestFocus();
                editor.selectAll();
            });
        }

        @Override
        public void cancelEdit() {
            super.cancelEdit();
            // Clears the shared reference only if it still points here, so cancelling another cell
            // cannot drop the active one.
            if (celulaEmEdicao == this) {
                celulaEmEdicao = null;
            }
            setText(getItem());
            setGraphic(null);
        }

        @Override
        protected void updateItem(String item, boolean empty) {
            super.updateItem(item, empty);
            if (empty) {
                setText(null);
                setGraphic(null);
            } else if (isEditing()) {
                criarEditorSeNecessario();
                editor.setText(item == null ? "" : item);
                editor.setPromptText(orientacao.apply(getTableRow().getItem()));
                setText(null);
                setGraphic(editor);
            } else {
                setText(item == null ? "" : item);
                setGraphic(null);
            }
        }

        private void criarEditorSeNecessario() {
            if (editor != null) {
                return;
            }
            // Created once per cell and reused across edits.
            editor = new TextField();
            editor.getStyleClass().add("letra-campo");
            editor.setOnAction(evento -> confirmarEdicao());
            editor.setOnKeyPressed(evento -> {
                if (evento.getCode() == KeyCode.ESCAPE) {
                    cancelEdit();
                    evento.consume();
                }
            });
            // Losing focus commits, so clicking elsewhere keeps the typed text instead of losing
            // it.
            editor.focusedProperty().addListener((obs, anterior, focado) -> {
                if (!focado && isEditing()) {
                    confirmarEdicao();
                }
            });
        }

        private void confirmarEdicao() {
            // The isEditing check makes repeated calls harmless; Enter, focus loss and
            // finalizarEdicao can all reach this method.
            if (isEditing()) {
                String valor = editor.getText();
                // Cleared before commitEdit so that code reached from the commit, such as
                // finalizarEdicao, no longer treats this cell as open.
                celulaEmEdicao = null;
                commitEdit(valor);
            }
        }
    }
}
