/*
 * Runs a JavaFX report window for one selected query. configurar loads the lookup lists that
 * report needs and builds filter inputs by reflecting over the query's parameter record type,
 * which yields a Supplier that rebuilds that record from the inputs. consultar validates the
 * record and runs the query on a single daemon worker thread. On success, the reply becomes a JSON
 * tree: array fields become table tabs, other fields become summary lines, and the footer fields
 * injected by the FXML are filled. For paged reports, the Itens table loads further blocks of
 * TAMANHO_BLOCO_SCROLL rows as it is scrolled, reusing the same filters. A generation counter, the
 * in-flight task field and the closed flag together keep callbacks from outdated tasks off the
 * screen.
 */
package main.relatorio;

import assistente.contrato.JsonAssistente;

import cadastro.creditoloja.consulta.ConsultaExtratoCredito;
import cadastro.creditoloja.consulta.ConsultaExtratoCreditoPagina;

import com.fasterxml.jackson.databind.JsonNode;

import conexao.DatabaseSettings;

import consultas.contrato.Consulta;
import consultas.contrato.ResultadoConsulta;
import consultas.execucao.ConsultasLocais;
import consultas.execucao.ExecutorConsultas;
import consultas.seguranca.ContextoConsulta;

import financeiro.despesas.consulta.ConsultaDespesas;
import financeiro.despesas.consulta.ConsultaDespesasAgrupadas;

import java.lang.reflect.RecordComponent;
import java.math.BigDecimal;
import java.text.NumberFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.StringJoiner;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Supplier;

import javafx.application.Platform;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollBar;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.TitledPane;
import javafx.scene.control.Tooltip;
import javafx.scene.input.ScrollEvent;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.stage.WindowEvent;

import relatorio.consulta.ConsultaAnaliseClientes;
import relatorio.consulta.ConsultaComprasCliente;
import relatorio.consulta.ConsultaFaturamento;
import relatorio.consulta.ConsultaMargem;
import relatorio.consulta.ConsultaPerfilVendas;
import relatorio.consulta.ConsultaQuebrasCaixa;
import relatorio.consulta.ConsultaRankingProdutos;
import relatorio.consulta.ConsultaSituacaoEstoque;
import relatorio.consulta.ConsultaVencimentoLotes;

/**
 * Each instance is tied to one FXML window. initialize hooks fechar to the window being hidden,
 * and fechar shuts down the worker. Apart from the Task body, every method here runs on the JavaFX
 * application thread, which is also where Task delivers its succeeded, failed and cancelled
 * callbacks.
 */
public final class RelatorioHomologacaoController {

    /**
     * Block size for every paged request: the first query of a scroll report asks for page 0 with
     * this size, and each later block uses this size again. The loading status message reads this
     * constant, but the footer hint texts write 20 literally.
     */
    private static final int TAMANHO_BLOCO_SCROLL = 20;

    /**
     * Injected by the FXML loader before initialize runs. titulo, tituloResultados,
     * detalhesRodape, cancelar, acoesFiltros and labelRodape are null-checked at the points where
     * configuration touches them, so a layout may leave them out.
     */
    @FXML private VBox raiz;
    @FXML private VBox filtros;
    @FXML private HBox acoesFiltros;
    @FXML private Label titulo;
    @FXML private Label status;
    @FXML private TextArea resumo;
    @FXML private TabPane resultados;
    @FXML private Button consultar;
    @FXML private Button cancelar;
    @FXML private Label labelRodape;
    @FXML private Label detalhesRodape;
    @FXML private Label tituloResultados;
    /**
     * Footer text fields, grouped by report. A layout is expected to inject one group.
     * limparTotaisRodape and atualizarRodapePadrao pick the footer format by the first group whose
     * leading field is non-null, so after a full query it is these injected fields, not the
     * selected report, that decide the footer.
     */
    @FXML private TextField txTotalProdutos, txTotalCriterio, txBasePositivaAbc;
    @FXML private TextField txFaturamento, txPedidos, txTicketMedio;
    @FXML private TextField txTotalClientes, txCompradoresPeriodo, txCompradoresRecorrentes, txTaxaRecompra, txTotalVendasClientes;
    @FXML private TextField txProdutosComprados, txPedidosCliente, txValorPedidos, txValorItens;
    @FXML private TextField txProdutosEstoque, txCustoTotalEstoque, txNuncaVendidos;
    @FXML private TextField txTotalLotes;
    @FXML private TextField txTotalGruposDespesas, txValorPrevistoDespesas, txValorPagoDespesas, txValorAbertoDespesas;
    @FXML private TextField txTotalFechamentos, txComDiferenca, txSemInformacao, txSomaQuebras, txTotalFiltrado;
    @FXML private TextField txSaldoAtualCredito, txTotalMovimentosCredito;
    /**
     * The report shown in this window. It is null until configurar runs; while it is null, every
     * report predicate below returns false and consultar does nothing.
     */
    private RelatoriosHomologacao.Opcao opcao;
    /**
     * Built by the editor for the report's parameter record. Each get reads the current inputs and
     * constructs a new record, throwing when an input cannot be parsed.
     */
    private Supplier<Object> parametros;
    /**
     * Lookup lists for the filter combos. Each is loaded only for the reports that use it and is
     * otherwise null; a null list leaves its combo holding just the all-entry.
     */
    private ConsultaMargem.Opcoes opcoesMargem;
    private ConsultaAnaliseClientes.Opcoes opcoesClientes;
    private ConsultaFaturamento.Funcionarios opcoesFuncionariosPerfil;
    private ConsultaDespesas.Opcoes opcoesCategoriasDespesas;
    private ConsultaQuebrasCaixa.Funcionarios opcoesFuncionariosQuebras;
    private ConsultaExtratoCreditoPagina.Opcoes opcoesClientesCredito;
    /**
     * Message from a lookup that failed, which configurar copies into the status label. The
     * loaders cover disjoint sets of reports, so at most one of these is set for a given report.
     */
    private String avisoOpcoesMargem, avisoOpcoesClientes, avisoFuncionariosPerfil, avisoCategoriasDespesas, avisoFuncionariosQuebras, avisoClientesCredito;
    /**
     * References kept while the editors are built, so that each report's type combo and client
     * combo can repopulate and realign each other. The loaders reset them to null so a
     * reconfigured controller never touches the previous report's combos.
     */
    private ComboBox<ConsultaAnaliseClientes.Tipo> comboTipoCliente;
    private ComboBox<OpcaoClienteFiltro> comboClienteAnalise;
    private ComboBox<ConsultaExtratoCredito.Tipo> comboTipoCredito;
    private ComboBox<OpcaoClienteCredito> comboClienteCredito;
    /**
     * Reentrancy guard shared by both type/client pairs. While it is true, the value listeners
     * ignore changes, so programmatic clears and selections do not cascade into another
     * repopulation that would discard the chosen client.
     */
    private boolean sincronizandoCliente;
    /**
     * Single daemon worker: queries and scroll blocks run one at a time in submit order, and the
     * thread does not keep the JVM alive.
     */
    private final ExecutorService trabalho = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "relatorio-homologacao");
        t.setDaemon(true);
        return t;
    });
    /**
     * The task currently in flight, either a full query or a scroll block. While it is non-null,
     * consultar and carregarMaisRelatorio both return without starting anything; liberar sets it
     * back to null from the task's callback.
     */
    @SuppressWarnings("rawtypes")
    private Task<ResultadoConsulta<?>> tarefa;
    /**
     * Copy of the last validated filters with page 0 and the block size; parametrosPaginaScroll
     * clones it with another page number. It stays null when the report does not match a scroll
     * type, which turns off block loading.
     */
    private Object parametrosScroll;
    /**
     * Table of the Itens tab that receives appended blocks. Deferred callbacks compare it by
     * identity, so work scheduled for a replaced table is dropped.
     */
    private TableView<JsonNode> tabelaScroll;
    /**
     * Page number to request next, taken as the reply's pagina plus one; for example, a reply with
     * pagina 0 sets it to 1.
     */
    private int proximaPaginaScroll;
    /**
     * Copied from the reply's temMais flag. When false, it stops both block requests and the
     * automatic fill.
     */
    private boolean temMaisScroll;
    /**
     * True from the start of a block request until its callback runs, so reaching the bottom
     * several times fires at most one request.
     */
    private boolean carregandoScroll;
    /**
     * Incremented when each task starts and when fechar runs. Each callback keeps the value from
     * its own start and returns early on a mismatch. Example: a query started at 3 whose window
     * then closes (geracao becomes 4) finishes without touching the screen.
     */
    private long geracao;
    /**
     * Set once by fechar and never cleared; every entry point and deferred action checks it first.
     */
    private boolean fechado;

    @FXML
    private void initialize() {
        // The window is not known yet when initialize runs. fechar is therefore hooked to
        // WINDOW_HIDDEN through the scene and window properties, and also directly when the scene
        // already has a window.
        raiz.sceneProperty().addListener((o, a, s) -> { if (s != null) {s.windowProperty().addListener((x, antes, w) -> { if (w != null) { w.addEventHandler(WindowEvent.WINDOW_HIDDEN, e -> fechar()); }});
            if (s.getWindow() != null) { s.getWindow().addEventHandler(WindowEvent.WINDOW_HIDDEN, e -> fechar()); } }});
    }

    /**
     * Must run on the FX thread after loading and before any query. It resets and reloads the
     * lookup lists first, because the editor builders read those lists and store the combo
     * references that the rest of this method checks.
     */
    public void configurar(RelatoriosHomologacao.Opcao o) {
        this.opcao = o;
        if (titulo != null) titulo.setText(o.nome());
        // Drops the previous filter inputs; the editor built below appends fresh rows to this
        // container.
        filtros.getChildren().clear();
        // Each loader clears its own state and then fetches only if the selected report uses it.
        // These six calls can run in any order, but all must finish before the editor is built.
        carregarOpcoesMargem();
        carregarOpcoesClientes();
        carregarFuncionariosPerfil();
        carregarCategoriasDespesas();
        carregarFuncionariosQuebras();
        carregarClientesCredito();
        if (tituloResultados != null) tituloResultados.setText(tituloResultados(o));
        // The root's style class picks the layout; both editors return a Supplier for the query's
        // parameter record type.
        parametros = usarVisualPadrao()
                ? editorPadrao(o.consulta().descritor().chave().parametros(), filtros)
                : editorGenerico(o.consulta().descritor().chave().parametros(), filtros);
        // When the first credit type has no clients, the client combo stays empty. Setting the
        // type to the first client's type fires the type listener, which refills the list and
        // selects that client.
        if (relatorioExtratoCredito() && comboClienteCredito != null && comboClienteCredito.getValue() == null
                && opcoesClientesCredito != null && !opcoesClientesCredito.clientes().isEmpty()) {
            comboTipoCredito.setValue(opcoesClientesCredito.clientes().getFirst().tipo());
        }
        prepararVisualRelatoriosComCards();
        // The summary shows the query's return description until results replace it.
        resumo.setText(o.consulta().descritor().descricaoRetorno());
        // Footer note for each report. The nested conditionals are tested top to bottom, and any
        // other report falls back to the return description.
        if (detalhesRodape != null) detalhesRodape.setText(
                relatorioAnaliseClientes() ? "Totais antes da paginação; vendas de pedidos concluídos de clientes identificados."
                : relatorioComprasCliente() ? "Totais antes da paginação; valores dos pedidos e dos itens podem diferir."
                : relatorioExtratoCredito() ? "O saldo atual não depende do período."
                : relatorioSituacaoEstoque() ? "Saldo e custo atuais; a data de referência limita a última venda."
                : relatorioVencimentoLotes() ? "Lotes com saldo positivo e validade no período."
                : relatorioDespesasCategoria() ? "Totais antes da paginação, conforme a data considerada."
                : relatorioQuebrasCaixa() ? "Soma apenas quebras registradas; sem informação não é zero."
                : relatorioRankingTelaPadrao() ? "Totais antes da paginação; base ABC considera valores positivos."
                : o.consulta().descritor().descricaoRetorno());
        // Puts placeholder dashes into whichever footer group this layout injected.
        limparTotaisRodape();
        // Later assignments would win, but only the loaders for the selected report can set a
        // warning, so at most one of these lines takes effect.
        if (avisoOpcoesMargem != null) status.setText(avisoOpcoesMargem);
        if (avisoOpcoesClientes != null) status.setText(avisoOpcoesClientes);
        if (avisoFuncionariosPerfil != null) status.setText(avisoFuncionariosPerfil);
        if (avisoCategoriasDespesas != null) status.setText(avisoCategoriasDespesas);
        if (avisoFuncionariosQuebras != null) status.setText(avisoFuncionariosQuebras);
        if (avisoClientesCredito != null) status.setText(avisoClientesCredito);
        // Reached when the credit lookup succeeded yet no client is selected, which means the
        // lookup returned no clients.
        if (relatorioExtratoCredito() && avisoClientesCredito == null && comboClienteCredito.getValue() == null) {
            status.setText("Nenhum cliente ativo disponível para o extrato.");
        }
        // These reports start a query on their own. Because && binds tighter than ||, the
        // selected-client requirement applies only to the credit statement. The sales profile,
        // purchases by client and other reports wait for the button.
        if (relatorioAnaliseClientes() || relatorioSituacaoEstoque() || relatorioVencimentoLotes()
                || relatorioDespesasCategoria() || relatorioQuebrasCaixa() || relatorioRankingTelaPadrao()
                || relatorioExtratoCredito() && comboClienteCredito.getValue() != null) {
            // Deferred so the window can finish showing. The query is skipped if the window was
            // closed or is not showing when this runs.
            Platform.runLater(() -> { if (!fechado && raiz.getScene() != null && raiz.getScene().getWindow() != null
                    && raiz.getScene().getWindow().isShowing()) { consultar(); } });
        }
    }

    /**
     * Applies only to the card-style reports listed in the first test; other reports keep the FXML
     * layout unchanged.
     */
    private void prepararVisualRelatoriosComCards() {
        if (!relatorioAnaliseClientes() && !relatorioComprasCliente() && !relatorioExtratoCredito()
                && !relatorioSituacaoEstoque() && !relatorioVencimentoLotes()
                && !relatorioDespesasCategoria() && !relatorioQuebrasCaixa()
                && !relatorioRankingTelaPadrao()) return;
        // remove returns true only while the button still sits in the action bar, so the move into
        // the last filter row happens once. The emptied bar is then hidden and excluded from
        // layout.
        if (acoesFiltros != null && acoesFiltros.getChildren().remove(consultar)) {
            acoesFiltros.setVisible(false);
            acoesFiltros.setManaged(false);
            // The standard editor ends with an HBox row, which receives the button aligned to the
            // bottom of its inputs.
            if (!filtros.getChildren().isEmpty()
                    && filtros.getChildren().getLast() instanceof HBox ultimaLinha) {
                ultimaLinha.setAlignment(Pos.BOTTOM_LEFT);
                ultimaLinha.getChildren().add(consultar);
            }
        }
        // The status label is shown only for messages that need attention. Blank text, and the
        // routine prefixes for a finished query, a loaded block or a fully loaded result, hide the
        // label and remove it from layout.
        status.textProperty().addListener((obs, anterior, atual) -> {
            boolean mostrar = atual != null && !atual.isBlank()
                    && !atual.startsWith("Consulta concluída.")
                    && !atual.startsWith("Mais ") && !atual.startsWith("Todos os ");
            status.setVisible(mostrar);
            status.setManaged(mostrar);
        });
        // Clearing the text fires the listener whenever the label held text, so the label starts
        // hidden.
        status.setText("");
    }

    /**
     * The ranking and stock-situation filters share this list of employees, categories and
     * suppliers. The lookup runs on the calling thread during configurar. A RuntimeException
     * leaves the list null and stores a warning worded for the report.
     */
    private void carregarOpcoesMargem() {
        opcoesMargem = null; avisoOpcoesMargem = null;
        if (!relatorioRankingProdutos() && !relatorioSituacaoEstoque()) return;
        try { opcoesMargem = ConsultasLocais.exigir(ConsultaMargem.OPCOES, new ConsultaMargem.SemParametros()); }
        catch (RuntimeException e) { avisoOpcoesMargem = relatorioSituacaoEstoque()
                ? "Não foi possível carregar categorias e fornecedores. Reabra o relatório para tentar novamente."
                : "Não foi possível carregar funcionários, segmentos e fornecedores. Reabra o relatório para tentar novamente."; }
    }

    /**
     * Client list for the analysis and purchases reports. This also resets both client combos and
     * the sync guard, so nothing from a previous configuration survives.
     */
    private void carregarOpcoesClientes() {
        opcoesClientes = null; avisoOpcoesClientes = null; comboTipoCliente = null; comboClienteAnalise = null; sincronizandoCliente = false;
        if (!relatorioClienteComSeletor()) return;
        try {
            opcoesClientes = ConsultasLocais.exigir(ConsultaAnaliseClientes.OPCOES, new ConsultaAnaliseClientes.SemParametros());
        } catch (RuntimeException e) {
            avisoOpcoesClientes = "Não foi possível carregar a lista de clientes. Reabra o relatório para tentar novamente.";
        }
    }

    /**
     * Employee list for the sales profile filter; if the lookup fails, that combo holds only the
     * all-entry.
     */
    private void carregarFuncionariosPerfil() {
        opcoesFuncionariosPerfil = null; avisoFuncionariosPerfil = null;
        if (!relatorioPerfilVendas()) return;
        try {
            opcoesFuncionariosPerfil = ConsultasLocais.exigir(ConsultaFaturamento.FUNCIONARIOS, new ConsultaFaturamento.SemParametros());
        } catch (RuntimeException e) {
            avisoFuncionariosPerfil = "Não foi possível carregar a lista de funcionários. Reabra o relatório para tentar novamente.";
        }
    }

    /**
     * Expense categories for the grouped-expenses report, returned as a name-to-id map.
     */
    private void carregarCategoriasDespesas() {
        opcoesCategoriasDespesas = null; avisoCategoriasDespesas = null;
        if (!relatorioDespesasCategoria()) return;
        try {
            opcoesCategoriasDespesas = ConsultasLocais.exigir(ConsultaDespesas.OPCOES, new ConsultaDespesas.OpcoesParametros(0, null));
        } catch (RuntimeException e) {
            avisoCategoriasDespesas = "Não foi possível carregar as categorias de despesas. Reabra o relatório para tentar novamente.";
        }
    }

    /**
     * Employees for the cash-break filter, with the same failure handling as the other loaders.
     */
    private void carregarFuncionariosQuebras() {
        opcoesFuncionariosQuebras = null; avisoFuncionariosQuebras = null;
        if (!relatorioQuebrasCaixa()) return;
        try {
            opcoesFuncionariosQuebras = ConsultasLocais.exigir(ConsultaQuebrasCaixa.OPCOES, new ConsultaQuebrasCaixa.SemParametros());
        } catch (RuntimeException e) {
            avisoFuncionariosQuebras = "Não foi possível carregar os funcionários. Reabra o relatório para tentar novamente.";
        }
    }

    /**
     * Client list for the paged credit statement. This also drops the credit combo references and
     * resets the sync guard.
     */
    private void carregarClientesCredito() {
        opcoesClientesCredito = null; avisoClientesCredito = null;
        comboTipoCredito = null; comboClienteCredito = null; sincronizandoCliente = false;
        if (!relatorioExtratoCredito()) return;
        try {
            opcoesClientesCredito = ConsultasLocais.exigir(ConsultaExtratoCreditoPagina.OPCOES, new ConsultaExtratoCreditoPagina.SemParametros());
        } catch (RuntimeException e) {
            avisoClientesCredito = "Não foi possível carregar a lista de clientes. Reabra o relatório para tentar novamente.";
        }
    }

    /**
     * The standard layout is chosen by a style class on the root node, not by the report.
     */
    private boolean usarVisualPadrao() {
        return raiz.getStyleClass().contains("relatorio-homologacao-padrao");
    }

    /**
     * Resolves the results header from the query key id. Any key not matched here, not only the
     * product ranking, gets one of the two product titles, chosen by whether the option's mode is
     * the string ABC.
     */
    private static String tituloResultados(RelatoriosHomologacao.Opcao opcao) {
        String chave = opcao.consulta().descritor().chave().id();
        if (ConsultaPerfilVendas.CHAVE.id().equals(chave)) {
            return "Perfil Semanal E Horário";
        }
        if (ConsultaAnaliseClientes.CHAVE.id().equals(chave)) {
            return "Análise De Clientes";
        }
        if (ConsultaComprasCliente.CHAVE.id().equals(chave)) {
            return "Compras Por Cliente";
        }
        if (ConsultaSituacaoEstoque.CHAVE.id().equals(chave)) {
            return "Situação Do Estoque";
        }
        if (ConsultaVencimentoLotes.CHAVE.id().equals(chave)) {
            return "Vencimento De Lotes";
        }
        if (ConsultaDespesasAgrupadas.CHAVE.id().equals(chave)) {
            return "Despesas Por Categoria";
        }
        if (ConsultaQuebrasCaixa.CHAVE.id().equals(chave)) {
            return "Quebras De Caixa";
        }
        if (ConsultaExtratoCreditoPagina.CHAVE.id().equals(chave)) {
            return "Extrato De Crédito Paginado";
        }
        return "ABC".equals(opcao.modo()) ? "Curva ABC De Produtos" : "Ranking De Produtos";
    }

    /**
     * Builds an input for each component of a record type, in declaration order, and returns a
     * Supplier that rebuilds the record. Scalar fields share one wrapping row created first;
     * nested record fields recurse into their own expanded TitledPane below it. The values list
     * must keep component order, because construir passes it positionally to the canonical
     * constructor.
     */
    private Supplier<Object> editorGenerico(Class<?> tipo, VBox container) {
        ArrayList<Supplier<Object>> valores = new ArrayList<>();
        RecordComponent[] componentes = tipo.getRecordComponents();
        FlowPane linha = new FlowPane(12, 10);
        container.getChildren().add(linha);
        for (RecordComponent campo : componentes) {
                if (campo.getType().isRecord()) {
                    VBox nested = new VBox(8); TitledPane pane = new TitledPane(rotulo(campo.getName()), nested);
                    pane.setExpanded(true); container.getChildren().add(pane);
                    // The nested editor's Supplier stands in for this component, so one get call
                    // builds the whole tree of records.
                    valores.add(editorGenerico(campo.getType(), nested));
                } else {
                    EditorCampo editor = criarEditorCampo(campo);
                    Node input = editor.input(); input.setId("filtro-" + campo.getName()); input.getStyleClass().add("letra-painel-h1");
                    if (input instanceof Region r) { r.setPrefWidth(185); r.setMaxWidth(240); }
                    Label label = new Label(rotulo(campo.getName())); label.getStyleClass().add("letra-painel-h1");
                    VBox box = new VBox(4, label, input);
                    linha.getChildren().add(box); valores.add(editor.ler());
                    // Attaches the descriptor's description for this field, when one exists, as a
                    // tooltip.
                    instalarTooltip(campo, input);
                }
        }
        return construir(tipo, componentes, valores);
    }

    /**
     * Standard layout: fields go into HBox rows spaced 20 apart, and nested records become
     * labelled sections in the same container. On scroll reports the paging fields get no input.
     * The credit statement parameters get a dedicated layout.
     */
    private Supplier<Object> editorPadrao(Class<?> tipo, VBox container) {
        if (relatorioExtratoCredito() && tipo == ConsultaExtratoCreditoPagina.Parametros.class) {
            return editorPadraoExtratoCredito(tipo, container);
        }
        ArrayList<Supplier<Object>> valores = new ArrayList<>();
        RecordComponent[] componentes = tipo.getRecordComponents();
        HBox linha = new HBox(20);
        for (RecordComponent campo : componentes) {
            // On scroll reports the paging fields are fixed: pagina always supplies 0 and tamanho
            // supplies the block size. The first query therefore asks for page 0 of 20 rows, and
            // later pages come from the scroll logic.
            if (relatorioComScroll() && campo.getType() == int.class && campoPaginacao(campo.getName())) {
                valores.add(() -> "pagina".equals(campo.getName()) ? 0 : TAMANHO_BLOCO_SCROLL);
                continue;
            }
            // Some fields start a new row. An empty row is never flushed, so a break requested at
            // the first field has no effect.
            if (quebrarLinhaFiltros(campo.getName()) && !linha.getChildren().isEmpty()) {
                container.getChildren().add(linha); linha = new HBox(20);
            }
            // A nested record flushes the current row, adds a section title unless the component
            // is named periodo, and recurses into the same container. A new row then collects the
            // fields that follow.
            if (campo.getType().isRecord()) {
                if (!linha.getChildren().isEmpty()) { container.getChildren().add(linha); }
                if (!"periodo".equals(campo.getName())) {
                    Label secao = new Label(rotuloSecao(campo.getName())); secao.getStyleClass().add("letra-primaria-h2");
                    container.getChildren().add(secao);
                }
                valores.add(editorPadrao(campo.getType(), container));
                linha = new HBox(20);
            } else {
                EditorCampo editor = criarEditorCampo(campo); Node input = editor.input(); input.setId("filtro-" + campo.getName());
                input.getStyleClass().add("letra-campo");
                if (input instanceof Region r) { r.setPrefWidth(185); r.setMaxWidth(240); }
                Label label = new Label(rotuloFiltroVisual(campo.getName())); label.getStyleClass().add("letra-primaria-h2");
                linha.getChildren().add(new VBox(4, label, input)); valores.add(editor.ler()); instalarTooltip(campo, input);
            }
        }
        // Adds the last, partly filled row. construir still receives the suppliers in component
        // order, even though the rows split them visually.
        if (!linha.getChildren().isEmpty()) container.getChildren().add(linha);
        return construir(tipo, componentes, valores);
    }

    /**
     * Credit statement layout: all inputs sit in one row in the order start, end, type, client,
     * whatever the record's component order, while the supplier list still follows component
     * order. Editors are still created in component order. This matters because the client combo
     * reads comboTipoCredito when it is built: if cliente came before tipo, the list would start
     * filtered by PF.
     */
    private Supplier<Object> editorPadraoExtratoCredito(Class<?> tipo, VBox container) {
        ArrayList<Supplier<Object>> valores = new ArrayList<>();
        RecordComponent[] componentes = tipo.getRecordComponents();
        LinkedHashMap<String, VBox> campos = new LinkedHashMap<>();
        for (RecordComponent campo : componentes) {
            // The paging fields are fixed here without the scroll check, because this layout
            // serves only the credit statement, which scrolls.
            if (campo.getType() == int.class && campoPaginacao(campo.getName())) {
                valores.add(() -> "pagina".equals(campo.getName()) ? 0 : TAMANHO_BLOCO_SCROLL);
                continue;
            }
            EditorCampo editor = criarEditorCampo(campo);
            Node input = editor.input(); input.setId("filtro-" + campo.getName());
            input.getStyleClass().add("letra-campo");
            if (input instanceof Region r) { r.setPrefWidth(185); r.setMaxWidth(240); }
            Label label = new Label(rotuloFiltroVisual(campo.getName())); label.getStyleClass().add("letra-primaria-h2");
            campos.put(campo.getName(), new VBox(4, label, input));
            valores.add(editor.ler()); instalarTooltip(campo, input);
        }
        // campos is read by name, so the record must declare these four components for the row to
        // be complete.
        container.getChildren().add(new HBox(20, campos.get("inicio"), campos.get("fim"),
                campos.get("tipo"), campos.get("cliente")));
        return construir(tipo, componentes, valores);
    }

    /**
     * Picks an input for one record component. Report-specific combos are tested first, by report
     * and field name; after that the type decides between a date picker, an enum combo, a check
     * box and a text field. Each EditorCampo pairs the node with a reader that the record Supplier
     * calls on every query.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private EditorCampo criarEditorCampo(RecordComponent campo) {
        // Only int fields named funcionario, categoria or fornecedor become combos here, and only
        // on the ranking and stock reports; the reader yields the selected id.
        if ((relatorioRankingProdutos() || relatorioSituacaoEstoque()) && campo.getType() == int.class && filtroListaMargem(campo.getName())) {
            return criarComboFiltroMargem(campo.getName());
        }
        if (relatorioClienteComSeletor() && "tipo".equals(campo.getName())) {
            return criarComboTipoCliente();
        }
        if (relatorioClienteComSeletor() && "cliente".equals(campo.getName())) {
            return criarComboClienteAnalise();
        }
        if (relatorioPerfilVendas() && "funcionario".equals(campo.getName())) {
            return criarComboFuncionarioPerfil();
        }
        if (relatorioDespesasCategoria() && "grupo".equals(campo.getName())) {
            return criarComboCategoriaDespesa();
        }
        if (relatorioQuebrasCaixa() && "funcionario".equals(campo.getName())) {
            return criarComboFuncionarioQuebras();
        }
        if (relatorioExtratoCredito() && "tipo".equals(campo.getName())) {
            return criarComboTipoCredito();
        }
        if (relatorioExtratoCredito() && "cliente".equals(campo.getName())) {
            return criarComboClienteCredito();
        }
        if (campo.getType() == LocalDate.class) {
            // A field named inicio starts at the first day of the current month; every other date
            // starts at today.
            DatePicker dp = new DatePicker(campo.getName().equals("inicio") ? LocalDate.now().withDayOfMonth(1) : LocalDate.now());
            // Reading parses the editor text through the converter, so a typed but uncommitted
            // date is used and also written back to the picker. Any exception from parsing
            // propagates to consultar.
            return new EditorCampo(dp, () -> { LocalDate valor = dp.getConverter().fromString(dp.getEditor().getText()); dp.setValue(valor); return valor; });
        }
        if (campo.getType().isEnum()) {
            // Enums default to their first constant. For a field named modo, the option's mode
            // string replaces that default; it must match a constant name exactly, because
            // Enum.valueOf throws otherwise.
            ComboBox cb = new ComboBox(); cb.getItems().addAll(campo.getType().getEnumConstants()); cb.getSelectionModel().selectFirst();
            if (campo.getName().equals("modo") && opcao.modo() != null) cb.setValue(Enum.valueOf((Class) campo.getType(), opcao.modo()));
            return new EditorCampo(cb, cb::getValue);
        }
        if (campo.getType() == boolean.class) {
            // Boolean filters start checked.
            CheckBox cb = new CheckBox(); cb.setSelected(true);
            return new EditorCampo(cb, cb::isSelected);
        }
        // Text input seeded by padrao. Reading trims the text, parses ints with Integer.valueOf,
        // and parses decimals after turning a comma into a point, so 12,5 becomes 12.5. Other
        // types pass the trimmed text through. Any parse error becomes an IllegalArgumentException
        // naming the field's label.
        TextField txt = new TextField(padrao(campo));
        return new EditorCampo(txt, () -> {
            try {
                if (campo.getType() == int.class) return Integer.valueOf(txt.getText().trim());
                if (campo.getType() == BigDecimal.class) return new BigDecimal(txt.getText().trim().replace(',', '.'));
                return txt.getText().trim();
            } catch (RuntimeException e) { throw new IllegalArgumentException("Confira o campo " + rotulo(campo.getName()) + "."); }
        });
    }

    /**
     * Employee combo for the sales profile: an all-entry with id 0 comes first, then each employee
     * with a positive id. The reader returns 0 when the all-entry or nothing is selected.
     */
    private EditorCampo criarComboFuncionarioPerfil() {
        ComboBox<OpcaoFiltro> combo = new ComboBox<>();
        combo.getItems().add(new OpcaoFiltro(0, "TODOS"));
        if (opcoesFuncionariosPerfil != null) { opcoesFuncionariosPerfil.itens().stream().filter(item -> item.id() > 0)
            .map(item -> new OpcaoFiltro(item.id(), item.nome())).forEach(combo.getItems()::add); }
        combo.getSelectionModel().selectFirst();
        return new EditorCampo(combo, () -> combo.getValue() == null ? 0 : combo.getValue().id());
    }

    /**
     * Category entries follow the iteration order of the returned name-to-id map. Null and
     * non-positive ids are skipped, so only the all-entry carries 0.
     */
    private EditorCampo criarComboCategoriaDespesa() {
        ComboBox<OpcaoFiltro> combo = new ComboBox<>();
        combo.getItems().add(new OpcaoFiltro(0, "TODAS"));
        if (opcoesCategoriasDespesas != null) { opcoesCategoriasDespesas.nomes().forEach((nome, id) -> {
            if (id != null && id > 0) { combo.getItems().add(new OpcaoFiltro(id, nome)); } }); }
        combo.getSelectionModel().selectFirst();
        return new EditorCampo(combo, () -> combo.getValue() == null ? 0 : combo.getValue().id());
    }

    /**
     * Same shape as the sales-profile employee combo, fed by the cash-break employee list.
     */
    private EditorCampo criarComboFuncionarioQuebras() {
        ComboBox<OpcaoFiltro> combo = new ComboBox<>();
        combo.getItems().add(new OpcaoFiltro(0, "TODOS"));
        if (opcoesFuncionariosQuebras != null) { opcoesFuncionariosQuebras.itens().stream().filter(item -> item.id() > 0)
            .map(item -> new OpcaoFiltro(item.id(), item.nome())).forEach(combo.getItems()::add); }
        combo.getSelectionModel().selectFirst();
        return new EditorCampo(combo, () -> combo.getValue() == null ? 0 : combo.getValue().id());
    }

    /**
     * Credit type combo, with the first type preselected. Changing it refills the client list with
     * that type's clients and selects the first one, unless the change came from a synchronizing
     * step.
     */
    private EditorCampo criarComboTipoCredito() {
        ComboBox<ConsultaExtratoCredito.Tipo> combo = new ComboBox<>();
        combo.getItems().addAll(ConsultaExtratoCredito.Tipo.values());
        combo.getSelectionModel().selectFirst();
        comboTipoCredito = combo;
        combo.valueProperty().addListener((o, antes, valor) -> {
            if (!sincronizandoCliente) { atualizarOpcoesClienteCredito(valor, null); }
        });
        return new EditorCampo(combo, combo::getValue);
    }

    /**
     * Credit client combo, filled at creation for the current type, or for PF when the type combo
     * has not been built. Picking a client sets the type to that client's type and refills the
     * list while keeping the pick; the guard stops the type listener from refilling it again and
     * selecting the first client instead. The reader returns 0 when the list is empty, since this
     * combo has no all-entry.
     */
    private EditorCampo criarComboClienteCredito() {
        ComboBox<OpcaoClienteCredito> combo = new ComboBox<>();
        comboClienteCredito = combo;
        atualizarOpcoesClienteCredito(comboTipoCredito == null
                ? ConsultaExtratoCredito.Tipo.PF : comboTipoCredito.getValue(), null);
        combo.valueProperty().addListener((o, antes, valor) -> {
            if (sincronizandoCliente || valor == null) { return; }
            if (comboTipoCredito != null) {
                sincronizandoCliente = true;
                try { comboTipoCredito.setValue(valor.tipo()); atualizarOpcoesClienteCredito(valor.tipo(), valor); }
                finally { sincronizandoCliente = false; }
            }
        });
        return new EditorCampo(combo, () -> combo.getValue() == null ? 0 : combo.getValue().id());
    }

    /**
     * Rebuilds the client list for one type. It selects manter when an equal entry exists,
     * otherwise the first entry, or nothing when the list is empty. Records compare by all
     * components, so a freshly built entry with the same type, id and name counts as equal. The
     * guard is held while items change, so the client listener ignores the intermediate values.
     */
    private void atualizarOpcoesClienteCredito(ConsultaExtratoCredito.Tipo tipo, OpcaoClienteCredito manter) {
        if (comboClienteCredito == null) { return; }
        sincronizandoCliente = true;
        try {
            comboClienteCredito.getItems().clear();
            if (opcoesClientesCredito != null) {
                opcoesClientesCredito.clientes().stream().filter(item -> item.tipo() == tipo)
                        .map(item -> new OpcaoClienteCredito(item.tipo(), item.id(), item.tipo() + " - " + item.nome()))
                        .forEach(comboClienteCredito.getItems()::add);
            }
            if (manter != null && comboClienteCredito.getItems().contains(manter)) {
                comboClienteCredito.setValue(manter);
            } else {
                comboClienteCredito.getSelectionModel().selectFirst();
            }
        } finally {
            sincronizandoCliente = false;
        }
    }

    private EditorCampo criarComboTipoCliente() {
        ComboBox<ConsultaAnaliseClientes.Tipo> combo = new ComboBox<>();
        combo.getItems().addAll(ConsultaAnaliseClientes.Tipo.values());
        combo.getSelectionModel().select(ConsultaAnaliseClientes.Tipo.TODOS);
        comboTipoCliente = combo;
        combo.valueProperty().addListener((o, antes, valor) -> {
            if (!sincronizandoCliente) { atualizarOpcoesCliente(valor, null); }
        });
        return new EditorCampo(combo, combo::getValue);
    }

    /**
     * Analysis client combo. Selecting a real client aligns the type combo to that client's type
     * and keeps the client selected. The all-entry has id 0 and is ignored, so choosing it leaves
     * the type unchanged.
     */
    private EditorCampo criarComboClienteAnalise() {
        ComboBox<OpcaoClienteFiltro> combo = new ComboBox<>();
        comboClienteAnalise = combo;
        atualizarOpcoesCliente(comboTipoCliente == null
                ? ConsultaAnaliseClientes.Tipo.TODOS : comboTipoCliente.getValue(), null);
        combo.valueProperty().addListener((o, antes, valor) -> {
            if (sincronizandoCliente || valor == null || valor.id() == 0) { return; }
            if (comboTipoCliente != null) {
                sincronizandoCliente = true;
                try {
                    comboTipoCliente.setValue(valor.tipo());
                    atualizarOpcoesCliente(valor.tipo(), valor);
                } finally {
                    sincronizandoCliente = false;
                }
            }
        });
        return new EditorCampo(combo, () -> combo.getValue() == null ? 0 : combo.getValue().id());
    }

    private void atualizarOpcoesCliente(ConsultaAnaliseClientes.Tipo tipo, OpcaoClienteFiltro manter) {
        if (comboClienteAnalise == null) { return; }
        sincronizandoCliente = true;
        try {
            comboClienteAnalise.getItems().clear();
            comboClienteAnalise.getItems().add(new OpcaoClienteFiltro(null, 0, "TODOS"));
            if (opcoesClientes != null) {
                opcoesClientes.clientes().stream()
                        .filter(item -> tipo == null || tipo == ConsultaAnaliseClientes.Tipo.TODOS
                                || item.tipo() == tipo)
                        .map(item -> new OpcaoClienteFiltro(item.tipo(), item.id(), item.tipo() + " - " + item.nome()))
                        .forEach(comboClienteAnalise.getItems()::add);
            }
            if (manter != null && comboClienteAnalise.getItems().contains(manter)) {
                comboClienteAnalise.setValue(manter);
            } else {
                comboClienteAnalise.getSelectionModel().selectFirst();
            }
        } finally {
            sincronizandoCliente = false;
        }
    }

    /**
     * Fills the combo from the list that matches the field name, dropping entries with
     * non-positive ids. A missing lookup leaves just the all-entry with id 0.
     */
    private EditorCampo criarComboFiltroMargem(String campo) {
        ComboBox<OpcaoFiltro> combo = new ComboBox<>();
        combo.getItems().add(new OpcaoFiltro(0, "TODOS"));
        if (opcoesMargem != null) {
            if ("funcionario".equals(campo)) { opcoesMargem.funcionarios().stream().filter(item -> item.getIdFuncionario() > 0)
                .map(item -> new OpcaoFiltro(item.getIdFuncionario(), item.getFuncionario())).forEach(combo.getItems()::add); }
            if ("categoria".equals(campo)) { opcoesMargem.categorias().stream().filter(item -> item.getIdcategoria() > 0)
                .map(item -> new OpcaoFiltro(item.getIdcategoria(), item.getCategoria())).forEach(combo.getItems()::add); }
            if ("fornecedor".equals(campo)) { opcoesMargem.fornecedores().stream().filter(item -> item.getIdFornecedor() > 0)
                .map(item -> new OpcaoFiltro(item.getIdFornecedor(), item.getFornecedor())).forEach(combo.getItems()::add); }
        }
        combo.getSelectionModel().selectFirst();
        return new EditorCampo(combo, () -> combo.getValue() == null ? 0 : combo.getValue().id());
    }

    /**
     * Names of the int fields that become lookup combos on the ranking and stock reports.
     */
    private static boolean filtroListaMargem(String campo) {
        return "funcionario".equals(campo) || "categoria".equals(campo) || "fornecedor".equals(campo);
    }

    /**
     * Field names treated as paging, which are fixed rather than edited on scroll layouts.
     */
    private static boolean campoPaginacao(String campo) {
        return "pagina".equals(campo) || "tamanho".equals(campo);
    }

    /**
     * Returns a Supplier that, on each call, reads every field supplier in order and invokes the
     * record's canonical constructor, located by the component types. Exceptions from field
     * readers pass through unchanged. Reflection failures, including a constructor that throws
     * (wrapped in InvocationTargetException), become an IllegalStateException with a generic
     * message.
     */
    private Supplier<Object> construir(Class<?> tipo, RecordComponent[] componentes, List<Supplier<Object>> valores) {
        return () -> {
            try {
                Class<?>[] tipos = Arrays.stream(componentes).map(RecordComponent::getType).toArray(Class<?>[]::new);
                Object[] dados = valores.stream().map(Supplier::get).toArray();
                return tipo.getDeclaredConstructor(tipos).newInstance(dados);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Não foi possível ler os filtros.");
            }
        };
    }

    /**
     * Finds the descriptor parameter with the same simple name and, if one exists, attaches its
     * description as a tooltip. Nested fields are matched by their own name as well, and the first
     * match wins.
     */
    private void instalarTooltip(RecordComponent campo, Node input) {
        Optional<Consulta.Parametro> descricao = opcao.consulta().descritor().parametros().stream()
                .filter(p -> p.nome().equals(campo.getName())).findFirst();
        descricao.ifPresent(p -> Tooltip.install(input, new Tooltip(p.descricao())));
    }

    /**
     * Section title for nested records: filtros has a fixed title, and any other name is split
     * from camel case.
     */
    private static String rotuloSecao(String nome) {
        return switch(nome) {
            case "filtros" -> "Filtros Adicionais";
            default -> rotulo(nome);
        };
    }

    /**
     * Display names for known parameter names; unknown names fall back to the camel-case splitter.
     */
    private static String rotuloFiltro(String nome) {
        return switch(nome) {
            case "inicio" -> "Data Inicial";
            case "fim" -> "Data Final";
            case "referencia" -> "Data De Referência";
            case "modo" -> "Análise";
            case "tipo" -> "Tipo De Cliente";
            case "cliente" -> "Cliente (ID)";
            case "busca" -> "Nome Do Cliente";
            case "diasInativo" -> "Dias Sem Compra";
            case "mesAniversario" -> "Mês De Aniversário";
            case "situacao" -> "Situação";
            case "somenteAtivos" -> "Apenas Ativos";
            case "somenteControleEstoque" -> "Controle De Estoque";
            case "ignorarVinculos" -> "Ignorar Vínculos";
            case "dataBase" -> "Data Considerada";
            case "grupo" -> "Categoria (ID)";
            case "somenteDivergentes" -> "Somente Divergentes";
            case "funcionario" -> "Funcionário (ID)";
            case "categoria" -> "Segmento (ID)";
            case "fornecedor" -> "Fornecedor (ID)";
            case "criterio" -> "Critério";
            case "limiteA" -> "Limite A (%)";
            case "limiteB" -> "Limite B (%)";
            case "pagina" -> "Página";
            case "tamanho" -> "Itens Por Página";
            default -> rotulo(nome);
        };
    }

    /**
     * Card layouts drop the (ID) suffix where the field is a combo of names. The ranking block is
     * checked first and covers all three lookup fields; the single checks below apply per report
     * and field.
     */
    private String rotuloFiltroVisual(String nome) {
        if (relatorioRankingProdutos()) return switch (nome) {
            case "funcionario" -> "Funcionário";
            case "categoria" -> "Segmento";
            case "fornecedor" -> "Fornecedor";
            default -> rotuloFiltro(nome);
        };
        if (relatorioClienteComSeletor() && "cliente".equals(nome)) return "Cliente";
        if (relatorioPerfilVendas() && "funcionario".equals(nome)) return "Funcionário";
        if (relatorioSituacaoEstoque() && "categoria".equals(nome)) return "Categoria";
        if (relatorioSituacaoEstoque() && "fornecedor".equals(nome)) return "Fornecedor";
        if (relatorioDespesasCategoria() && "grupo".equals(nome)) return "Categoria";
        if (relatorioQuebrasCaixa() && "funcionario".equals(nome)) return "Funcionário";
        if (relatorioExtratoCredito() && "cliente".equals(nome)) return "Cliente";
        return rotuloFiltro(nome);
    }

    /**
     * && binds tighter than ||, so each report breaks rows only before its own fields.
     */
    private boolean quebrarLinhaFiltros(String campo) {
        return relatorioAnaliseClientes() && ("modo".equals(campo) || "diasInativo".equals(campo))
                || relatorioComprasCliente() && "pagina".equals(campo)
                || relatorioSituacaoEstoque() && "somenteAtivos".equals(campo)
                || relatorioDespesasCategoria() && "pagina".equals(campo)
                || relatorioQuebrasCaixa() && "pagina".equals(campo);
    }

    /**
     * Initial text for text inputs: known names get fixed defaults, mesAniversario gets the
     * current month number, other ints get 0 and everything else is empty. The default of 20 for
     * tamanho only appears where paging fields are editable.
     */
    private static String padrao(RecordComponent c) {
        return switch (c.getName()) {
            case "tamanho" -> "20";
            case "limiteA" -> "80";
            case "limiteB" -> "95";
            case "diasInativo", "diasSemVenda" -> "90";
            case "mesAniversario" -> Integer.toString(LocalDate.now().getMonthValue());
            default -> c.getType() == int.class ? "0" : "";
        };
    }

    /**
     * Starts a full query. It returns at once if no report is set, the window is closed, or any
     * task, including a scroll block, is still running. Parameters are built and validated before
     * anything on screen changes, so invalid filters only replace the status text.
     */
    @FXML @SuppressWarnings({"rawtypes", "unchecked"})
    private void consultar() {
        if (opcao == null || fechado || tarefa != null) return;
        final Object p;
        // Any exception from reading a field, building the record or validar ends up here. The
        // message depends on the report, not on the cause.
        try { p = parametros.get(); ((Consulta) opcao.consulta()).validar(p); }
        catch (Exception e) { status.setText(relatorioRankingProdutos()
                ? "Filtros inválidos. Confira datas, seleções, critério e limites da curva."
                : relatorioComprasCliente() ? "Confira as datas e selecione um cliente para gerar o relatório."
                : relatorioExtratoCredito() ? "Confira as datas e selecione um cliente para gerar o extrato."
                : "Filtros inválidos. Confira datas, tipo/ID e tamanho da página (1 a 50)."); return; }
        // Resets the scroll state and stores the validated filters at page 0, so blocks loaded
        // later repeat exactly this query.
        prepararNovaRolagem(p);
        // The session context and database identity are captured now and compared after the query,
        // so results are not shown if the session or connection changed in the meantime.
        ContextoConsulta contexto = ConsultasRelatorioLocal.contextoAtual(); String base = identidadeBase();
        // The new generation marks this task as the current one for its callbacks.
        final long atual = ++geracao;
        // A fresh executor for each query, which reads the current context through the supplied
        // method.
        final ExecutorConsultas executor = new ExecutorConsultas(RelatoriosHomologacao.catalogo(), ConsultasRelatorioLocal::contextoAtual);
        // call runs on the worker thread and only executes the query; all screen updates happen in
        // the callbacks on the FX thread.
        tarefa = new Task<>() { @Override protected ResultadoConsulta<?> call() {
            return executor.executar((Consulta.Chave<Object, Object>) opcao.consulta().descritor().chave(), p); } };
        // Inputs stay disabled until liberar runs, so the filters cannot be edited while a query
        // is in flight.
        consultar.setDisable(true); if (cancelar != null) cancelar.setDisable(false); filtros.setDisable(true);
        // Old tabs, summary and footer values are cleared before the query starts, so a failed
        // query leaves an empty result area.
        status.setText("Consultando..."); resultados.getTabs().clear(); resumo.clear();
        limparTotaisRodape();
        // The value is read before liberar, because liberar sets tarefa to null. Any result that
        // is not Sucesso is read as Falha, and its codigo is shown.
        tarefa.setOnSucceeded(e -> { if (fechado || atual != geracao) return; var r = tarefa.getValue(); liberar();
            // The session check runs after liberar, so the controls are usable again even when the
            // result is discarded.
            if (!contexto.equals(ConsultasRelatorioLocal.contextoAtual()) || !base.equals(identidadeBase())) { status.setText("Sessão alterada. Reabra o relatório."); return; }
            if (r instanceof ResultadoConsulta.Sucesso<?> s) { mostrar(s.dados()); status.setText(mensagemConsultaConcluida()); } else status.setText("Consulta não concluída: " + ((ResultadoConsulta.Falha) r).codigo() + "."); });
        // Failure and cancellation release the controls only when this task is still current and
        // the window is open.
        tarefa.setOnFailed(e -> { if (atual != geracao || fechado) return; liberar(); status.setText("Falha na consulta. Nenhum resultado foi apresentado."); });
        tarefa.setOnCancelled(e -> { if (atual != geracao || fechado) return; liberar(); status.setText("Consulta cancelada."); });
        trabalho.submit(tarefa);
    }

    /**
     * Releases the in-flight task: clears tarefa and re-enables the query button, the cancel
     * button and the filters.
     */
    private void liberar() { tarefa = null; consultar.setDisable(false); if (cancelar != null) cancelar.setDisable(true); filtros.setDisable(false); }
    /**
     * cancel(true) interrupts the worker thread; the task's onCancelled callback then releases the
     * controls.
     */
    @FXML private void cancelar() { if (tarefa != null) tarefa.cancel(true); }

    /**
     * Called when the window is hidden. Bumping geracao makes every pending callback return early,
     * and shutdownNow interrupts the worker and stops the executor, so no controls are re-enabled
     * afterwards.
     */
    public void fechar() { fechado = true; geracao++; if (tarefa != null) tarefa.cancel(true); trabalho.shutdownNow(); }

    /**
     * Turns the result into a JSON tree and walks its top-level fields in order: each array
     * becomes a table tab titled by rotulo, and every other field becomes a label-and-value line
     * in the summary. The footer, and for scroll reports the infinite scrolling, are then set up
     * from the same tree. A field named itens becomes the tab Itens that the scrolling looks for.
     */
    public void mostrar(Object dados) {
        JsonNode node = JsonAssistente.criar().valueToTree(dados); resultados.getTabs().clear(); StringBuilder texto = new StringBuilder();
        node.fields().forEachRemaining(e -> { if (e.getValue().isArray()) adicionarTabela(e.getKey(), e.getValue());
            else texto.append(rotulo(e.getKey())).append(": ").append(formatar(e.getValue())).append("\n"); });
        resumo.setText(texto.toString()); atualizarRodapePadrao(node);
        if (relatorioComScroll()) prepararTabelaScroll(node);
    }

    /**
     * Columns are the union of field names across all elements, in first-seen order. Cells are
     * formatted from the row's JsonNode through formatarCelula.
     */
    private void adicionarTabela(String nome, JsonNode array) {
        TableView<JsonNode> tabela = new TableView<>();
        tabela.setPlaceholder(new Label(relatorioRankingProdutos() || relatorioComprasCliente()
                ? "Nenhum produto encontrado."
                : relatorioAnaliseClientes() ? "Nenhum cliente encontrado." : "Nenhum registro nesta página."));
        LinkedHashSet<String> campos = new LinkedHashSet<>(); array.forEach(i -> i.fieldNames().forEachRemaining(campos::add));
        // Sales profile: the days table drops the hour column and the hours table drops the
        // weekday column.
        if (relatorioPerfilVendas()) {
            if ("dias".equals(nome)) campos.remove("hora");
            if ("horas".equals(nome)) campos.remove("diaSemana");
        }
        for (String campo : campos) {
            TableColumn<JsonNode, String> coluna = new TableColumn<>(rotulo(campo));
            // path returns a missing node for an absent field, which formatar shows as Não
            // disponível instead of failing.
            coluna.setPrefWidth(155); coluna.setCellValueFactory(c -> new ReadOnlyStringWrapper(formatarCelula(nome, campo, c.getValue().path(campo))));
            tabela.getColumns().add(coluna);
        }
        array.forEach(tabela.getItems()::add);
        // The tab title is rotulo of the field name.
        tabela.getStyleClass().add(usarVisualPadrao() ? "tabela" : "letra-painel-h1"); resultados.getTabs().add(new Tab(rotulo(nome), tabela));
    }

    /**
     * Resets all scroll state, then copies the filters into a page-0, block-size record of the
     * matching report type. When the report and the record type do not match, parametrosScroll
     * stays null and no blocks are requested.
     */
    private void prepararNovaRolagem(Object p) {
        parametrosScroll = null; tabelaScroll = null; proximaPaginaScroll = 0; temMaisScroll = false; carregandoScroll = false;
        if (relatorioRankingProdutos() && p instanceof ConsultaRankingProdutos.Parametros ranking) {
            parametrosScroll = new ConsultaRankingProdutos.Parametros(ranking.periodo(), ranking.modo(), ranking.criterio(),
                    ranking.limiteA(), ranking.limiteB(), 0, TAMANHO_BLOCO_SCROLL);
        } else if (relatorioAnaliseClientes() && p instanceof ConsultaAnaliseClientes.Parametros clientes) {
            parametrosScroll = new ConsultaAnaliseClientes.Parametros(clientes.inicio(), clientes.fim(), clientes.referencia(),
                    clientes.modo(), clientes.tipo(), clientes.cliente(), clientes.busca(),
                    clientes.diasInativo(), clientes.mesAniversario(), 0, TAMANHO_BLOCO_SCROLL);
        } else if (relatorioComprasCliente() && p instanceof ConsultaComprasCliente.Parametros compras) {
            parametrosScroll = new ConsultaComprasCliente.Parametros(compras.inicio(), compras.fim(),
                    compras.tipo(), compras.cliente(), 0, TAMANHO_BLOCO_SCROLL);
        } else if (relatorioSituacaoEstoque() && p instanceof ConsultaSituacaoEstoque.Parametros estoque) {
            parametrosScroll = new ConsultaSituacaoEstoque.Parametros(estoque.referencia(), estoque.diasSemVenda(),
                    estoque.situacao(), estoque.categoria(), estoque.fornecedor(), estoque.somenteAtivos(),
                    estoque.somenteControleEstoque(), estoque.ignorarVinculos(), 0, TAMANHO_BLOCO_SCROLL);
        } else if (relatorioVencimentoLotes() && p instanceof ConsultaVencimentoLotes.Parametros lotes) {
            parametrosScroll = new ConsultaVencimentoLotes.Parametros(lotes.inicio(), lotes.fim(), 0, TAMANHO_BLOCO_SCROLL);
        } else if (relatorioDespesasCategoria() && p instanceof ConsultaDespesasAgrupadas.Parametros despesas) {
            parametrosScroll = new ConsultaDespesasAgrupadas.Parametros(despesas.inicio(), despesas.fim(),
                    despesas.dataBase(), despesas.grupo(), 0, TAMANHO_BLOCO_SCROLL);
        } else if (relatorioQuebrasCaixa() && p instanceof ConsultaQuebrasCaixa.Parametros quebras) {
            parametrosScroll = new ConsultaQuebrasCaixa.Parametros(quebras.inicio(), quebras.fim(),
                    quebras.funcionario(), quebras.somenteDivergentes(), 0, TAMANHO_BLOCO_SCROLL);
        } else if (relatorioExtratoCredito() && p instanceof ConsultaExtratoCreditoPagina.Parametros credito) {
            parametrosScroll = new ConsultaExtratoCreditoPagina.Parametros(credito.tipo(), credito.cliente(),
                    credito.inicio(), credito.fim(), 0, TAMANHO_BLOCO_SCROLL);
        }
    }

    /**
     * Finds the table in the tab titled Itens, reads the page counters from the first reply, and
     * installs scrolling only when that table exists.
     */
    @SuppressWarnings("unchecked")
    private void prepararTabelaScroll(JsonNode node) {
        tabelaScroll = resultados.getTabs().stream()
                .filter(tab -> "Itens".equals(tab.getText()) && tab.getContent() instanceof TableView<?>)
                .map(tab -> (TableView<JsonNode>) tab.getContent())
                .findFirst().orElse(null);
        // A missing pagina reads as 0 and a missing temMais as false, so a reply without paging
        // fields yields next page 1 and no further loading.
        proximaPaginaScroll = node.path("pagina").asInt() + 1;
        temMaisScroll = node.path("temMais").asBoolean();
        if (tabelaScroll != null) instalarRolagemInfinita(tabelaScroll);
    }

    /**
     * Deferred so the table's skin, which owns its scroll bars, can be created first; it is
     * skipped when the window has closed or a newer query replaced the table. Two triggers load
     * the next block: the vertical bar's value reaching its maximum, and a downward wheel event
     * while already at the bottom, which covers the case where the value no longer changes.
     */
    private void instalarRolagemInfinita(TableView<JsonNode> tabela) {
        Platform.runLater(() -> {
            if (fechado || tabela != tabelaScroll) return;
            ScrollBar barra = barraVertical(tabela);
            if (barra != null) {
                barra.valueProperty().addListener((o, antes, valor) -> {
                    // The tolerance treats any value within 0.0001 of the maximum as the bottom.
                    if (valor.doubleValue() >= barra.getMax() - .0001) carregarMaisRelatorio();
                });
            }
            tabela.addEventFilter(ScrollEvent.SCROLL, evento -> {
                // A non-negative deltaY means scrolling up or no vertical movement, which never
                // loads anything.
                if (evento.getDeltaY() >= 0) return;
                ScrollBar atual = barraVertical(tabela);
                if (atual != null && atual.getValue() >= atual.getMax() - .0001) carregarMaisRelatorio();
            });
            garantirConteudoRolavel(tabela);
        });
    }

    /**
     * Finds the table's vertical bar through a CSS lookup; horizontal bars also match .scroll-bar
     * and are filtered out. Returns null while no bar exists.
     */
    private static ScrollBar barraVertical(TableView<JsonNode> tabela) {
        return tabela.lookupAll(".scroll-bar").stream().filter(ScrollBar.class::isInstance)
                .map(ScrollBar.class::cast).filter(item -> item.getOrientation() == Orientation.VERTICAL)
                .findFirst().orElse(null);
    }

    /**
     * When the loaded rows do not fill the table, no vertical bar is visible and the user cannot
     * scroll to the bottom, so the next block is requested directly. This runs again after each
     * appended block, repeating until a bar shows or temMais is false.
     */
    private void garantirConteudoRolavel(TableView<JsonNode> tabela) {
        Platform.runLater(() -> {
            if (fechado || tabela != tabelaScroll || !temMaisScroll) return;
            ScrollBar barra = barraVertical(tabela);
            if (barra == null || !barra.isVisible()) carregarMaisRelatorio();
        });
    }

    /**
     * Requests the next block with the stored filters. It refuses when the window is closed, no
     * filters are stored, no more data exists, a block is already loading, or any task is running.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    private void carregarMaisRelatorio() {
        if (fechado || parametrosScroll == null || !temMaisScroll || carregandoScroll || tarefa != null) return;
        carregandoScroll = true;
        // Null only when parametrosScroll has an unknown type, in which case the loading flag is
        // released at once.
        Object p = parametrosPaginaScroll(proximaPaginaScroll);
        if (p == null) { carregandoScroll = false; return; }
        ContextoConsulta contexto = ConsultasRelatorioLocal.contextoAtual();
        String base = identidadeBase();
        // The same generation and session checks as in consultar apply, but the result is appended
        // to the existing table instead of replacing the tabs.
        final long atual = ++geracao;
        final ExecutorConsultas executor = new ExecutorConsultas(
                RelatoriosHomologacao.catalogo(), ConsultasRelatorioLocal::contextoAtual);
        tarefa = new Task<>() {
            @Override protected ResultadoConsulta<?> call() {
                return executor.executar((Consulta.Chave<Object, Object>) opcao.consulta().descritor().chave(), p);
            }
        };
        consultar.setDisable(true); if (cancelar != null) cancelar.setDisable(false); filtros.setDisable(true);
        // For example, Carregando mais 20 produtos... on the product reports.
        status.setText("Carregando mais " + TAMANHO_BLOCO_SCROLL + " " + nomeItensScroll() + "...");
        tarefa.setOnSucceeded(e -> {
            if (fechado || atual != geracao) return;
            // liberar clears tarefa and carregandoScroll is released, so the next trigger can
            // start a new block. A stale callback only follows fechar, after which every entry
            // point returns early, so that path needs to release nothing.
            var r = tarefa.getValue(); liberar(); carregandoScroll = false;
            // A changed session stops all further scrolling for this result.
            if (!contexto.equals(ConsultasRelatorioLocal.contextoAtual()) || !base.equals(identidadeBase())) {
                temMaisScroll = false; status.setText("Sessão alterada. Reabra o relatório."); return;
            }
            if (r instanceof ResultadoConsulta.Sucesso<?> sucesso) {
                acrescentarPaginaScroll(sucesso.dados());
                status.setText(temMaisScroll ? "Mais " + nomeItensScroll() + " carregados. Continue rolando a tabela para consultar o próximo bloco."
                        : "Todos os " + nomeItensScroll() + " do resultado foram carregados.");
            } else status.setText("Não foi possível carregar o próximo bloco.");
        });
        tarefa.setOnFailed(e -> { if (atual == geracao && !fechado) { liberar(); carregandoScroll = false;
            status.setText("Falha ao carregar o próximo bloco."); } });
        tarefa.setOnCancelled(e -> { if (atual == geracao && !fechado) { liberar(); carregandoScroll = false;
            status.setText("Carregamento cancelado."); } });
        trabalho.submit(tarefa);
    }

    /**
     * Clones the stored filters with the given page and the block size, and returns null for any
     * other record type. Each branch must list the record's components in constructor order.
     */
    private Object parametrosPaginaScroll(int pagina) {
        if (parametrosScroll instanceof ConsultaRankingProdutos.Parametros ranking) {
            return new ConsultaRankingProdutos.Parametros(ranking.periodo(), ranking.modo(),
                    ranking.criterio(), ranking.limiteA(), ranking.limiteB(), pagina, TAMANHO_BLOCO_SCROLL);
        }
        if (parametrosScroll instanceof ConsultaAnaliseClientes.Parametros clientes) {
            return new ConsultaAnaliseClientes.Parametros(clientes.inicio(), clientes.fim(), clientes.referencia(),
                    clientes.modo(), clientes.tipo(), clientes.cliente(), clientes.busca(),
                    clientes.diasInativo(), clientes.mesAniversario(), pagina, TAMANHO_BLOCO_SCROLL);
        }
        if (parametrosScroll instanceof ConsultaComprasCliente.Parametros compras) {
            return new ConsultaComprasCliente.Parametros(compras.inicio(), compras.fim(),
                    compras.tipo(), compras.cliente(), pagina, TAMANHO_BLOCO_SCROLL);
        }
        if (parametrosScroll instanceof ConsultaSituacaoEstoque.Parametros estoque) {
            return new ConsultaSituacaoEstoque.Parametros(estoque.referencia(), estoque.diasSemVenda(),
                    estoque.situacao(), estoque.categoria(), estoque.fornecedor(), estoque.somenteAtivos(),
                    estoque.somenteControleEstoque(), estoque.ignorarVinculos(), pagina, TAMANHO_BLOCO_SCROLL);
        }
        if (parametrosScroll instanceof ConsultaVencimentoLotes.Parametros lotes) {
            return new ConsultaVencimentoLotes.Parametros(lotes.inicio(), lotes.fim(), pagina, TAMANHO_BLOCO_SCROLL);
        }
        if (parametrosScroll instanceof ConsultaDespesasAgrupadas.Parametros despesas) {
            return new ConsultaDespesasAgrupadas.Parametros(despesas.inicio(), despesas.fim(),
                    despesas.dataBase(), despesas.grupo(), pagina, TAMANHO_BLOCO_SCROLL);
        }
        if (parametrosScroll instanceof ConsultaQuebrasCaixa.Parametros quebras) {
            return new ConsultaQuebrasCaixa.Parametros(quebras.inicio(), quebras.fim(),
                    quebras.funcionario(), quebras.somenteDivergentes(), pagina, TAMANHO_BLOCO_SCROLL);
        }
        if (parametrosScroll instanceof ConsultaExtratoCreditoPagina.Parametros credito) {
            return new ConsultaExtratoCreditoPagina.Parametros(credito.tipo(), credito.cliente(),
                    credito.inicio(), credito.fim(), pagina, TAMANHO_BLOCO_SCROLL);
        }
        return null;
    }

    /**
     * Plural noun used in status messages; the product reports (ranking, purchases and stock)
     * share the default.
     */
    private String nomeItensScroll() {
        if (relatorioAnaliseClientes()) return "clientes";
        if (relatorioVencimentoLotes()) return "lotes";
        if (relatorioDespesasCategoria()) return "categorias";
        if (relatorioQuebrasCaixa()) return "fechamentos";
        if (relatorioExtratoCredito()) return "movimentos";
        return "produtos";
    }

    /**
     * Appends the block's itens rows to the scroll table, updates the page counters, and refreshes
     * the footer with the running count of loaded rows. Example: 20 rows from the first page plus
     * a block of 20 give Carregados 40 de N when the reply carries the total. Here the footer is
     * chosen by report, so that report's FXML must inject that report's footer fields.
     */
    private void acrescentarPaginaScroll(Object dados) {
        if (tabelaScroll == null) return;
        JsonNode node = JsonAssistente.criar().valueToTree(dados);
        JsonNode itens = node.path("itens");
        // A reply without an itens array adds no rows but still updates the counters.
        if (itens.isArray()) itens.forEach(tabelaScroll.getItems()::add);
        proximaPaginaScroll = node.path("pagina").asInt() + 1;
        temMaisScroll = node.path("temMais").asBoolean();
        if (relatorioAnaliseClientes()) atualizarRodapeAnaliseClientes(node, tabelaScroll.getItems().size());
        else if (relatorioComprasCliente()) atualizarRodapeComprasCliente(node, tabelaScroll.getItems().size());
        else if (relatorioSituacaoEstoque()) atualizarRodapeSituacaoEstoque(node, tabelaScroll.getItems().size());
        else if (relatorioVencimentoLotes()) atualizarRodapeVencimentoLotes(node, tabelaScroll.getItems().size());
        else if (relatorioDespesasCategoria()) atualizarRodapeDespesasCategoria(node, tabelaScroll.getItems().size());
        else if (relatorioQuebrasCaixa()) atualizarRodapeQuebrasCaixa(node, tabelaScroll.getItems().size());
        else if (relatorioExtratoCredito()) atualizarRodapeExtratoCredito(node, tabelaScroll.getItems().size());
        else atualizarRodapeRanking(node, tabelaScroll.getItems().size());
        // Checks again whether the table can scroll, which may chain another block.
        garantirConteudoRolavel(tabelaScroll);
    }

    /**
     * Resets the footer of the injected group to dashes and a zero count; the sales profile shows
     * zero days and zero hours instead.
     */
    private void limparTotaisRodape() {
        if (labelRodape == null) return;
        if (txTotalProdutos != null) {
            labelRodape.setText("Carregados 0");
            txTotalProdutos.setText("—"); txTotalCriterio.setText("—"); txBasePositivaAbc.setText("—");
        } else if (txFaturamento != null) {
            labelRodape.setText("0 dias | 0 horas");
            txFaturamento.setText("—"); txPedidos.setText("—"); txTicketMedio.setText("—");
        } else if (txTotalClientes != null) {
            labelRodape.setText("Carregados 0");
            txTotalClientes.setText("—"); txCompradoresPeriodo.setText("—"); txCompradoresRecorrentes.setText("—");
            txTaxaRecompra.setText("—"); txTotalVendasClientes.setText("—");
        } else if (txProdutosComprados != null) {
            labelRodape.setText("Carregados 0");
            txProdutosComprados.setText("—"); txPedidosCliente.setText("—"); txValorPedidos.setText("—"); txValorItens.setText("—");
        } else if (txProdutosEstoque != null) {
            labelRodape.setText("Carregados 0");
            txProdutosEstoque.setText("—"); txCustoTotalEstoque.setText("—"); txNuncaVendidos.setText("—");
        } else if (txTotalLotes != null) {
            labelRodape.setText("Carregados 0");
            txTotalLotes.setText("—");
        } else if (txTotalGruposDespesas != null) {
            labelRodape.setText("Carregados 0");
            txTotalGruposDespesas.setText("—"); txValorPrevistoDespesas.setText("—");
            txValorPagoDespesas.setText("—"); txValorAbertoDespesas.setText("—");
        } else if (txTotalFechamentos != null) {
            labelRodape.setText("Carregados 0");
            txTotalFechamentos.setText("—"); txComDiferenca.setText("—"); txSemInformacao.setText("—");
            txSomaQuebras.setText("—"); txTotalFiltrado.setText("—");
        } else if (txSaldoAtualCredito != null) {
            labelRodape.setText("Carregados 0");
            txSaldoAtualCredito.setText("—"); txTotalMovimentosCredito.setText("—");
        }
    }

    /**
     * Fills the footer after a full query, chosen by the injected footer group. The count passed
     * on is the length of the first reply's itens array, or 0 when it is absent. A layout matching
     * none of the listed groups falls through to the ranking footer.
     */
    private void atualizarRodapePadrao(JsonNode node) {
        if (labelRodape == null) return;
        if (txFaturamento != null) { atualizarRodapePerfilVendas(node); return; }
        if (txTotalClientes != null) { JsonNode itens = node.path("itens");
            atualizarRodapeAnaliseClientes(node, itens.isArray() ? itens.size() : 0); return; }
        if (txProdutosComprados != null) { JsonNode itens = node.path("itens");
            atualizarRodapeComprasCliente(node, itens.isArray() ? itens.size() : 0); return; }
        if (txProdutosEstoque != null) { JsonNode itens = node.path("itens");
            atualizarRodapeSituacaoEstoque(node, itens.isArray() ? itens.size() : 0); return; }
        if (txTotalLotes != null) { JsonNode itens = node.path("itens");
            atualizarRodapeVencimentoLotes(node, itens.isArray() ? itens.size() : 0); return; }
        if (txTotalGruposDespesas != null) { JsonNode itens = node.path("itens");
            atualizarRodapeDespesasCategoria(node, itens.isArray() ? itens.size() : 0); return; }
        if (txTotalFechamentos != null) { JsonNode itens = node.path("itens");
            atualizarRodapeQuebrasCaixa(node, itens.isArray() ? itens.size() : 0); return; }
        if (txSaldoAtualCredito != null) { JsonNode itens = node.path("itens");
            atualizarRodapeExtratoCredito(node, itens.isArray() ? itens.size() : 0); return; }
        JsonNode itens = node.path("itens"); int quantidade = itens.isArray() ? itens.size() : 0;
        atualizarRodapeRanking(node, quantidade);
    }

    /**
     * The count reads Carregados 20 de 137 when the reply has totalProdutos, and Carregados 20
     * otherwise. Unlike the other footers, a first hint is always added: either the scroll hint or
     * the all-loaded note. A non-blank regra becomes the tooltip; otherwise the tooltip is
     * removed.
     */
    private void atualizarRodapeRanking(JsonNode node, int quantidade) {
        JsonNode total = node.path("totalProdutos");
        labelRodape.setText(!total.isMissingNode() && !total.isNull()
                ? "Carregados " + quantidade + " de " + formatar(total) : "Carregados " + quantidade);
        txTotalProdutos.setText(formatar(node.path("totalProdutos")));
        txTotalCriterio.setText(formatar(node.path("totalCriterio")));
        txBasePositivaAbc.setText(formatar(node.path("basePositivaAbc")));
        StringJoiner detalhes = new StringJoiner("  ");
        detalhes.add(node.path("temMais").asBoolean()
                ? "Role a tabela até o fim para carregar mais 20 produtos."
                : "Todos os produtos foram carregados.");
        detalhes.add("Totais antes da paginação; base ABC considera valores positivos.");
        JsonNode regra = node.path("regra");
        detalhesRodape.setTooltip(!regra.isMissingNode() && !regra.isNull() && !regra.asText().isBlank()
                ? new Tooltip(regra.asText()) : null);
        detalhesRodape.setText(detalhes.toString());
    }

    /**
     * The counts come from the dias and horas arrays, using the singular for exactly one, as in 1
     * dia | 24 horas.
     */
    private void atualizarRodapePerfilVendas(JsonNode node) {
        int dias = node.path("dias").isArray() ? node.path("dias").size() : 0;
        int horas = node.path("horas").isArray() ? node.path("horas").size() : 0;
        labelRodape.setText(dias + (dias == 1 ? " dia" : " dias")
                + " | " + horas + (horas == 1 ? " hora" : " horas"));
        txFaturamento.setText(formatarMoeda(node.path("faturamento")));
        txPedidos.setText(formatar(node.path("pedidos")));
        txTicketMedio.setText(formatarMoeda(node.path("ticketMedio")));
        detalhesRodape.setText(
                "Valores agregados por dia da semana e hora do dia em todo o período pesquisado.");
    }

    /**
     * Client analysis footer: counts against totalClientesFiltrados, and the scroll hint appears
     * only while temMais is true.
     */
    private void atualizarRodapeAnaliseClientes(JsonNode node, int quantidade) {
        JsonNode total = node.path("totalClientesFiltrados");
        labelRodape.setText(!total.isMissingNode() && !total.isNull()
                ? "Carregados " + quantidade + " de " + formatar(total) : "Carregados " + quantidade);
        txTotalClientes.setText(formatar(node.path("totalClientesFiltrados")));
        txCompradoresPeriodo.setText(formatar(node.path("compradoresPeriodo")));
        txCompradoresRecorrentes.setText(formatar(node.path("compradoresRecorrentes")));
        txTaxaRecompra.setText(formatarPercentual(node.path("taxaRecompraPercentual")));
        txTotalVendasClientes.setText(formatarMoeda(node.path("totalVendasClientes")));
        StringJoiner detalhes = new StringJoiner("  ");
        if (node.path("temMais").asBoolean()) {
            detalhes.add("Role a tabela até o fim para carregar mais 20 clientes.");
        }
        detalhes.add("Totais antes da paginação; vendas de pedidos concluídos de clientes identificados.");
        JsonNode regra = node.path("regra");
        detalhesRodape.setTooltip(!regra.isMissingNode() && !regra.isNull() && !regra.asText().isBlank()
                ? new Tooltip(regra.asText()) : null);
        detalhesRodape.setText(detalhes.toString());
    }

    /**
     * Purchases-by-client footer; the product total also serves as the denominator of the loaded
     * count.
     */
    private void atualizarRodapeComprasCliente(JsonNode node, int quantidade) {
        JsonNode total = node.path("totalProdutos");
        labelRodape.setText(!total.isMissingNode() && !total.isNull()
                ? "Carregados " + quantidade + " de " + formatar(total) : "Carregados " + quantidade);
        txProdutosComprados.setText(formatar(node.path("totalProdutos")));
        txPedidosCliente.setText(formatar(node.path("pedidos")));
        txValorPedidos.setText(formatarMoeda(node.path("valorPedidos")));
        txValorItens.setText(formatarMoeda(node.path("valorItens")));
        StringJoiner detalhes = new StringJoiner("  ");
        if (node.path("temMais").asBoolean()) {
            detalhes.add("Role a tabela até o fim para carregar mais 20 produtos.");
        }
        detalhes.add("Totais antes da paginação; valores dos pedidos e dos itens podem diferir.");
        JsonNode regra = node.path("regra");
        detalhesRodape.setTooltip(!regra.isMissingNode() && !regra.isNull() && !regra.asText().isBlank()
                ? new Tooltip(regra.asText()) : null);
        detalhesRodape.setText(detalhes.toString());
    }

    /**
     * Stock situation footer, counting against totalProdutos.
     */
    private void atualizarRodapeSituacaoEstoque(JsonNode node, int quantidade) {
        JsonNode total = node.path("totalProdutos");
        labelRodape.setText(!total.isMissingNode() && !total.isNull()
                ? "Carregados " + quantidade + " de " + formatar(total) : "Carregados " + quantidade);
        txProdutosEstoque.setText(formatar(node.path("totalProdutos")));
        txCustoTotalEstoque.setText(formatarMoeda(node.path("custoTotal")));
        txNuncaVendidos.setText(formatar(node.path("nuncaVendidos")));
        StringJoiner detalhes = new StringJoiner("  ");
        if (node.path("temMais").asBoolean()) {
            detalhes.add("Role a tabela até o fim para carregar mais 20 produtos.");
        }
        detalhes.add("Saldo e custo atuais; a data de referência limita a última venda.");
        JsonNode regra = node.path("regra");
        detalhesRodape.setTooltip(!regra.isMissingNode() && !regra.isNull() && !regra.asText().isBlank()
                ? new Tooltip(regra.asText()) : null);
        detalhesRodape.setText(detalhes.toString());
    }

    /**
     * Lot expiry footer; unlike most footers it does not read regra.
     */
    private void atualizarRodapeVencimentoLotes(JsonNode node, int quantidade) {
        JsonNode total = node.path("totalLotes");
        labelRodape.setText(!total.isMissingNode() && !total.isNull()
                ? "Carregados " + quantidade + " de " + formatar(total) : "Carregados " + quantidade);
        txTotalLotes.setText(formatar(node.path("totalLotes")));
        StringJoiner detalhes = new StringJoiner("  ");
        if (node.path("temMais").asBoolean()) {
            detalhes.add("Role a tabela até o fim para carregar mais 20 lotes.");
        }
        detalhes.add("Lotes com saldo positivo e validade no período.");
        detalhesRodape.setText(detalhes.toString());
    }

    /**
     * Expense category footer, counting against totalGrupos.
     */
    private void atualizarRodapeDespesasCategoria(JsonNode node, int quantidade) {
        JsonNode total = node.path("totalGrupos");
        labelRodape.setText(!total.isMissingNode() && !total.isNull()
                ? "Carregados " + quantidade + " de " + formatar(total) : "Carregados " + quantidade);
        txTotalGruposDespesas.setText(formatar(node.path("totalGrupos")));
        txValorPrevistoDespesas.setText(formatarMoeda(node.path("valorPrevisto")));
        txValorPagoDespesas.setText(formatarMoeda(node.path("valorPago")));
        txValorAbertoDespesas.setText(formatarMoeda(node.path("valorAberto")));
        StringJoiner detalhes = new StringJoiner("  ");
        if (node.path("temMais").asBoolean()) {
            detalhes.add("Role a tabela até o fim para carregar mais 20 categorias.");
        }
        detalhes.add("Totais antes da paginação, conforme a data considerada.");
        JsonNode regra = node.path("regra");
        detalhesRodape.setTooltip(!regra.isMissingNode() && !regra.isNull() && !regra.asText().isBlank()
                ? new Tooltip(regra.asText()) : null);
        detalhesRodape.setText(detalhes.toString());
    }

    /**
     * Cash-break footer: the loaded count is measured against totalFiltrado, which is also shown
     * in its own field, while totalFechamentos is shown separately.
     */
    private void atualizarRodapeQuebrasCaixa(JsonNode node, int quantidade) {
        JsonNode total = node.path("totalFiltrado");
        labelRodape.setText(!total.isMissingNode() && !total.isNull()
                ? "Carregados " + quantidade + " de " + formatar(total) : "Carregados " + quantidade);
        txTotalFechamentos.setText(formatar(node.path("totalFechamentos")));
        txComDiferenca.setText(formatar(node.path("comDiferenca")));
        txSemInformacao.setText(formatar(node.path("semInformacao")));
        txSomaQuebras.setText(formatarMoeda(node.path("somaQuebrasConhecidas")));
        txTotalFiltrado.setText(formatar(node.path("totalFiltrado")));
        StringJoiner detalhes = new StringJoiner("  ");
        if (node.path("temMais").asBoolean()) {
            detalhes.add("Role a tabela até o fim para carregar mais 20 fechamentos.");
        }
        detalhes.add("Soma apenas quebras registradas; sem informação não é zero.");
        JsonNode regra = node.path("regra");
        detalhesRodape.setTooltip(!regra.isMissingNode() && !regra.isNull() && !regra.asText().isBlank()
                ? new Tooltip(regra.asText()) : null);
        detalhesRodape.setText(detalhes.toString());
    }

    /**
     * Credit statement footer, counting against totalMovimentosPeriodo; it reads no regra tooltip.
     */
    private void atualizarRodapeExtratoCredito(JsonNode node, int quantidade) {
        JsonNode total = node.path("totalMovimentosPeriodo");
        labelRodape.setText(!total.isMissingNode() && !total.isNull()
                ? "Carregados " + quantidade + " de " + formatar(total) : "Carregados " + quantidade);
        txSaldoAtualCredito.setText(formatarMoeda(node.path("saldoAtual")));
        txTotalMovimentosCredito.setText(formatar(node.path("totalMovimentosPeriodo")));
        StringJoiner detalhes = new StringJoiner("  ");
        if (node.path("temMais").asBoolean()) {
            detalhes.add("Role a tabela até o fim para carregar mais 20 movimentos.");
        }
        detalhes.add("O saldo atual não depende do período.");
        detalhesRodape.setText(detalhes.toString());
    }

    /**
     * Depends on temMaisScroll, so consultar calls it only after mostrar has read the reply's
     * paging flags. In card layouts these messages start with Consulta concluída. and are hidden
     * by the status listener.
     */
    private String mensagemConsultaConcluida() {
        if (relatorioRankingProdutos()) {
            return temMaisScroll
                    ? "Consulta concluída. Role a tabela até o fim para carregar o próximo bloco de produtos."
                    : "Consulta concluída. Todos os produtos do resultado foram carregados.";
        }
        if (relatorioPerfilVendas()) {
            return "Consulta concluída. Confira os totais e as abas Dias e Horas.";
        }
        if (relatorioAnaliseClientes()) {
            return temMaisScroll
                    ? "Consulta concluída. Role a tabela até o fim para carregar o próximo bloco de clientes."
                    : "Consulta concluída. Todos os clientes do resultado foram carregados.";
        }
        if (relatorioComprasCliente()) {
            return temMaisScroll
                    ? "Consulta concluída. Role a tabela até o fim para carregar o próximo bloco de produtos."
                    : "Consulta concluída. Todos os produtos comprados foram carregados.";
        }
        if (relatorioSituacaoEstoque()) {
            return temMaisScroll
                    ? "Consulta concluída. Role a tabela até o fim para carregar o próximo bloco de produtos."
                    : "Consulta concluída. Todos os produtos do estoque foram carregados.";
        }
        if (relatorioVencimentoLotes()) {
            return temMaisScroll
                    ? "Consulta concluída. Role a tabela até o fim para carregar o próximo bloco de lotes."
                    : "Consulta concluída. Todos os lotes do período foram carregados.";
        }
        if (relatorioDespesasCategoria()) {
            return temMaisScroll
                    ? "Consulta concluída. Role a tabela até o fim para carregar o próximo bloco de categorias."
                    : "Consulta concluída. Todas as categorias de despesas foram carregadas.";
        }
        if (relatorioQuebrasCaixa()) {
            return temMaisScroll
                    ? "Consulta concluída. Role a tabela até o fim para carregar o próximo bloco de fechamentos."
                    : "Consulta concluída. Todos os fechamentos filtrados foram carregados.";
        }
        if (relatorioExtratoCredito()) {
            return temMaisScroll
                    ? "Consulta concluída. Role a tabela até o fim para carregar o próximo bloco de movimentos."
                    : "Consulta concluída. Todos os movimentos do período foram carregados.";
        }
        return "Consulta concluída. Totais calculados antes da paginação; confira a indicação de outras páginas.";
    }

    /**
     * Report predicates compare the selected query's key id with each query class's key; all of
     * them return false before configurar runs.
     */
    private boolean relatorioPerfilVendas() {
        return opcao != null && ConsultaPerfilVendas.CHAVE.id().equals(opcao.consulta().descritor().chave().id());
    }

    private boolean relatorioRankingProdutos() {
        return opcao != null && ConsultaRankingProdutos.CHAVE.id().equals(opcao.consulta().descritor().chave().id());
    }

    /**
     * The ranking counts as a card report only in layouts whose root carries this extra style
     * class.
     */
    private boolean relatorioRankingTelaPadrao() {
        return relatorioRankingProdutos() && raiz.getStyleClass().contains("relatorio-ranking-padrao");
    }

    /**
     * Reports whose results load in blocks; the sales profile and other queries show a single
     * reply.
     */
    private boolean relatorioComScroll() {
        return relatorioRankingProdutos() || relatorioAnaliseClientes()
                || relatorioComprasCliente() || relatorioSituacaoEstoque()
                || relatorioVencimentoLotes() || relatorioDespesasCategoria()
                || relatorioQuebrasCaixa() || relatorioExtratoCredito();
    }

    /**
     * Reports that use the linked client-type and client combos.
     */
    private boolean relatorioClienteComSeletor() {
        return relatorioAnaliseClientes() || relatorioComprasCliente();
    }

    private boolean relatorioAnaliseClientes() {
        return opcao != null
                && ConsultaAnaliseClientes.CHAVE.id().equals(opcao.consulta().descritor().chave().id());
    }

    private boolean relatorioComprasCliente() {
        return opcao != null
                && ConsultaComprasCliente.CHAVE.id().equals(opcao.consulta().descritor().chave().id());
    }

    private boolean relatorioSituacaoEstoque() {
        return opcao != null && ConsultaSituacaoEstoque.CHAVE.id().equals(opcao.consulta().descritor().chave().id());
    }

    private boolean relatorioVencimentoLotes() {
        return opcao != null && ConsultaVencimentoLotes.CHAVE.id().equals(opcao.consulta().descritor().chave().id());
    }

    private boolean relatorioDespesasCategoria() {
        return opcao != null && ConsultaDespesasAgrupadas.CHAVE.id().equals(opcao.consulta().descritor().chave().id());
    }

    private boolean relatorioQuebrasCaixa() {
        return opcao != null && ConsultaQuebrasCaixa.CHAVE.id().equals(opcao.consulta().descritor().chave().id());
    }

    private boolean relatorioExtratoCredito() {
        return opcao != null
                && ConsultaExtratoCreditoPagina.CHAVE.id().equals(opcao.consulta().descritor().chave().id());
    }

    /**
     * Per-report cell formats, tested top to bottom; anything unmatched uses formatar. Weekday
     * numbers 1 to 7 map to Monday through Sunday, and other numbers print as plain numbers. Hours
     * print with two digits, so 9 shows as 09:00.
     */
    private String formatarCelula(String conjunto, String campo, JsonNode valor) {
        if (relatorioPerfilVendas() && "dias".equals(conjunto) && "diaSemana".equals(campo)) {
            return switch (valor.asInt()) {
                case 1 -> "Segunda-feira";
                case 2 -> "Terça-feira";
                case 3 -> "Quarta-feira";
                case 4 -> "Quinta-feira";
                case 5 -> "Sexta-feira";
                case 6 -> "Sábado";
                case 7 -> "Domingo";
                default -> formatar(valor);
            };
        }
        if (relatorioPerfilVendas() && "horas".equals(conjunto) && "hora".equals(campo)) {
            // Locale.ROOT keeps ASCII digits whatever the default locale is.
            return String.format(java.util.Locale.ROOT, "%02d:00", valor.asInt());
        }
        if (relatorioPerfilVendas() && "faturamento".equals(campo)) {
            return formatarMoeda(valor);
        }
        if (relatorioAnaliseClientes() && "valor".equals(campo)) {
            return formatarMoeda(valor);
        }
        if (relatorioAnaliseClientes() && "participacaoPercentual".equals(campo)) {
            return formatarPercentual(valor);
        }
        if (relatorioComprasCliente() && "valorItens".equals(campo)) {
            return formatarMoeda(valor);
        }
        if (relatorioSituacaoEstoque() && ("custoUnitario".equals(campo) || "custoTotal".equals(campo))) {
            return formatarMoeda(valor);
        }
        if (relatorioDespesasCategoria()
                && ("valorPrevisto".equals(campo) || "valorPago".equals(campo) || "valorAberto".equals(campo))) {
            return formatarMoeda(valor);
        }
        if (relatorioQuebrasCaixa() && "quebraTotal".equals(campo)) {
            return formatarMoeda(valor);
        }
        // Textual timestamps are parsed as ISO-8601 local date-times and shown as day/month/year
        // hour:minute; non-text values fall through to formatar.
        if (relatorioQuebrasCaixa() && "fechamento".equals(campo) && valor.isTextual()) {
            return LocalDateTime.parse(valor.asText())
                    .format(DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm"));
        }
        // Known situation codes get readable labels; unknown codes are shown as sent.
        if (relatorioQuebrasCaixa() && "situacao".equals(campo) && valor.isTextual()) {
            return switch (valor.asText()) {
                case "COM_DIFERENCA" -> "Com Diferença";
                case "SEM_DIFERENCA" -> "Sem Diferença";
                case "SEM_INFORMACAO" -> "Sem Informação";
                default -> valor.asText();
            };
        }
        if (relatorioExtratoCredito() && ("valor".equals(campo) || "saldoAposMovimento".equals(campo))) {
            return formatarMoeda(valor);
        }
        if (relatorioExtratoCredito() && "data".equals(campo) && valor.isTextual()) {
            return LocalDateTime.parse(valor.asText())
                    .format(DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm"));
        }
        return formatar(valor);
    }

    /**
     * Adds a title-and-value entry only when the value is present and not null.
     */
    private static void adicionarDetalhe(StringJoiner detalhes, String titulo, JsonNode valor) {
        if (!valor.isMissingNode() && !valor.isNull()) {
            detalhes.add(titulo + ": " + formatar(valor));
        }
    }

    /**
     * Generic display. Null or missing values become Não disponível, and booleans become Sim or
     * Não. Numbers use pt-BR grouping with up to two decimals, or the value's own scale if larger,
     * so 1234.5 shows as 1.234,5 and 0.12345 as 0,12345. Text shaped like yyyy-MM-dd is
     * re-rendered as dd/MM/yyyy; other text is returned as is, and objects or arrays as JSON text.
     */
    static String formatar(JsonNode n) {
        if (n.isNull() || n.isMissingNode()) return "Não disponível";
        if (n.isBoolean()) return n.asBoolean() ? "Sim" : "Não";
        if (n.isNumber()) {
            NumberFormat formato = NumberFormat.getNumberInstance(Locale.forLanguageTag("pt-BR"));
            formato.setMaximumFractionDigits(Math.max(2, n.decimalValue().scale()));
            return formato.format(n.decimalValue());
        }
        if (n.isTextual() && n.asText().matches("\\d{4}-\\d{2}-\\d{2}")) {
            return LocalDate.parse(n.asText()).format(DateTimeFormatter.ofPattern("dd/MM/yyyy"));
        }
        return n.isTextual() ? n.asText() : n.toString();
    }

    /**
     * pt-BR currency, so 1234.5 shows as R$ 1.234,50; absent values read Não disponível.
     */
    private static String formatarMoeda(JsonNode n) {
        if (n.isNull() || n.isMissingNode()) return "Não disponível";
        return NumberFormat.getCurrencyInstance(Locale.forLanguageTag("pt-BR")).format(n.decimalValue());
    }

    /**
     * Appends a percent sign to the generic number format, so 12.5 shows as 12,5%.
     */
    private static String formatarPercentual(JsonNode n) {
        if (n.isNull() || n.isMissingNode()) return "Não disponível";
        return formatar(n) + "%";
    }

    /**
     * Splits camel case at each lowercase-to-uppercase boundary and capitalizes the first letter:
     * totalProdutos becomes Total Produtos and itens becomes Itens. Only those boundaries split,
     * so runs of capitals stay together, and an empty name stays empty.
     */
    static String rotulo(String n) { String s = n.replaceAll("([a-z])([A-Z])", "$1 $2"); return s.isEmpty() ? s : Character.toUpperCase(s.charAt(0)) + s.substring(1); }

    /**
     * Host, port and database name joined as host:port/database, read under the DatabaseSettings
     * class monitor so the three values are taken together with respect to code that locks the
     * same monitor. Comparing it before and after a query detects a database switch.
     */
    private static String identidadeBase() { synchronized (DatabaseSettings.class) {
        return DatabaseSettings.getIpServidor() + ":" + DatabaseSettings.getPorta() + "/" + DatabaseSettings.getDataBase(); } }

    /**
     * Pairs an input node with the reader that is called each time the parameter record is
     * rebuilt.
     */
    private record EditorCampo(Node input, Supplier<Object> ler) {}
    /**
     * Combo entry that displays only the name; the id is what reaches the query, with 0 reserved
     * for the all-entry.
     */
    private record OpcaoFiltro(int id, String nome) { @Override public String toString() { return nome; } }
    /**
     * Analysis client entry; the all-entry has no type and id 0. Record equality over type, id and
     * name lets atualizarOpcoesCliente find a kept selection in a rebuilt list.
     */
    private record OpcaoClienteFiltro(ConsultaAnaliseClientes.Tipo tipo, int id, String nome) {
        @Override public String toString() { return nome; }
    }
    /**
     * Credit client entry; equality over all components lets a selection be kept when the list is
     * rebuilt for the same type.
     */
    private record OpcaoClienteCredito(ConsultaExtratoCredito.Tipo tipo, int id, String nome) {
        @Override public String toString() { return nome; }
    }
}
