/*
 * Drives the bank reconciliation screen: it queries bank statement movements into a filtered
 * table, keeps entry, output and balance totals and the movement count in step with that table,
 * and starts the create, edit, delete, transfer, import, automatic reconciliation and grouping
 * operations. The screen runs in one of three modes held in shared fields: normal mode, choosing
 * one movement to reconcile with an expense or revenue (despesaEscolhida or receitaEscolhida set),
 * and grouping (agrupamentoAtivo with movimentosAgrupados). Every mode change must be followed by
 * atualizarModoTabela, which swaps panels, shows the action column and sets the selection mode,
 * and then carregarTabela, which queries again and calls aplicarFiltro to refresh the filter,
 * totals and grouping cards. The public static flags juntandoRegistro and
 * vinculandoRegistroDespesa are shared with other controllers and are checked before a new
 * operation may start.
 */
package financeiro.conciliacao.controller;

import ajuste.layout.service.BotoesTemaInvertido;

import norvotor.ui.util.Alerta;
import norvotor.ui.util.EstadoPaineisSessao;
import norvotor.ui.util.FormatGeral;
import norvotor.ui.util.JanelaAuxiliar;
import norvotor.ui.util.Tempo;

import consultas.execucao.ConsultasLocais;

import financeiro.conciliacao.api.SincronizacaoBancariaUI;
import financeiro.conciliacao.consulta.ConsultasConciliacao;
import financeiro.conciliacao.dao.ConciliacaoDAO;
import financeiro.conciliacao.dao.ConciliacaoTransacaoDAO;
import financeiro.conciliacao.model.AgrupamentoMovimentos;
import financeiro.conciliacao.model.ExtratoBancario;
import financeiro.conciliacao.model.metodosConciliacao;
import financeiro.conciliacao.servico.AcessoConciliacaoBancaria;
import financeiro.conciliacao.servico.ConciliacaoAutomaticaService;
import financeiro.conciliacao.servico.ConciliacaoService;
import financeiro.despesa.controller.TabController;
import financeiro.despesa.model.ContasPGObjeto;
import financeiro.entrada.controller.EntradaController;
import financeiro.ui.BotoesFinanceiros;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javafx.beans.binding.Bindings;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.css.PseudoClass;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.TilePane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.stage.Window;

public class ConciliacaoController {

    /**
     * CSS pseudo-classes switched per row and per status button, so the stylesheet can color entry
     * rows, output rows, reconciled statuses and rows already in the group.
     */
    private static final PseudoClass ENTRADA =
        PseudoClass.getPseudoClass("entrada");
    private static final PseudoClass SAIDA =
        PseudoClass.getPseudoClass("saida");
    private static final PseudoClass CONCILIADO =
        PseudoClass.getPseudoClass("conciliado");
    private static final PseudoClass AGRUPADO =
        PseudoClass.getPseudoClass("agrupado");

    // ===============================
    // COMPONENTES DA TELA
    // ===============================

    @FXML private AnchorPane raizConciliacao;
    @FXML private TilePane gradeFiltros;
    @FXML private TilePane listaMovimentosAgrupados;
    @FXML private ToggleButton alternarPainelFiltros;
    @FXML private Label quantidadeMovimentos;
    @FXML private HBox cabecalhoConciliacao;
    @FXML private HBox painelSincronizacao;
    @FXML private HBox barraAcoesConciliacao;
    @FXML private HBox resumoConciliacao;
    @FXML private VBox painelEscolhaMovimento;
    @FXML private VBox painelEscolhaAgrupamento;
    @FXML private VBox cartaoResultadoAgrupamento;
    @FXML private Label lblDespesaEscolhida;
    @FXML private Label lblMovimentosDisponiveis;
    @FXML private Label lblMovimentosAgrupados;
    @FXML private Label lblResultadoAgrupamento;
    @FXML private Label mensagemMovimentosVazia;
    @FXML private Label lblDescricaoAgrupamento;
    @FXML private Label lblBancoAgrupamento;
    @FXML private Label lblDataAgrupamento;
    @FXML private Label lblTipoAgrupamento;
    @FXML private Label lblTotalAgrupamento;
    @FXML private Label lblCalculoAgrupamento;
    @FXML private Button bCancelarEscolhaMovimento;
    @FXML private Button bCancelarAgrupamento;
    @FXML private Button bConfirmarAgrupamento;
    /**
     * Action column built in configurarTabela; it is visible only in choosing or grouping mode,
     * and its visibility also decides how much width the Descrição column gets.
     */
    private TableColumn<ExtratoBancario, Void> colunaEscolhaMovimento;
    /**
     * A non-null expense or revenue here means choosing mode is active; the action column and
     * movimentoDisponivel both read these fields when they decide which rows may be reconciled.
     */
    private ContasPGObjeto despesaEscolhida;
    private ExtratoBancario receitaEscolhida;
    /**
     * Selected indices of cdTipo and cdSt saved when a mode starts, so the same filters can be
     * selected again when the mode ends.
     */
    private int tipoAnterior, statusAnterior, statusAnteriorAgrupamento;
    /**
     * Saved state of the filters toggle, put back by cancelarAgrupamento.
     */
    private boolean filtrosExpandidosAntesAgrupamento;
    private boolean agrupamentoAtivo;
    /**
     * Group members keyed by idRegistro, so a movement cannot enter twice; insertion order sets
     * the card numbering, the order in the calculation text and which movement sets the group's
     * bank.
     */
    private final Map<Integer, ExtratoBancario> movimentosAgrupados =
            new LinkedHashMap<>();

    // ===============================
    // SERVIÇOS E UTILITÁRIOS
    // ===============================

    private final metodosConciliacao metodos = new metodosConciliacao();
    private final ConciliacaoDAO conciliacaoDAO = new ConciliacaoDAO();
    /**
     * Context menu for normal mode only; atualizarModoTabela removes it from the table while a
     * choice or a group is active.
     */
    private final ContextMenu menu = new ContextMenu();
    private final MenuItem itemIncluir = new MenuItem("Incluir registro");
    private final MenuItem itemAlterar = new MenuItem("Alterar registro");
    private final MenuItem itemDeletar = new MenuItem("Deletar registro");
    private final MenuItem itemTransferencia = new MenuItem("Transferência entre contas");
    private final MenuItem itemAutomatico = new MenuItem("Conciliação automática");
    private final MenuItem itemJuntar = new MenuItem("Juntar registros bancários");
    private final MenuItem itemDesconciliar =
        new MenuItem("Desvincular despesas");
    private final ConciliacaoService concService = new ConciliacaoService();
    private final ConciliacaoAutomaticaService conciliacaoAutomatica =
            new ConciliacaoAutomaticaService();
    private final ConciliacaoTransacaoDAO transacaoDAO =
            new ConciliacaoTransacaoDAO();
    private TabController tabController;

    // ===============================
    // DADOS DA TABELA
    // ===============================

    private ObservableList<ExtratoBancario> baseList =
            FXCollections.observableArrayList();

    /**
     * Filtered view shown by the table; concService.aplicarFiltro replaces its predicate, and
     * quantidadeMovimentos is bound to its size.
     */
    private FilteredList<ExtratoBancario> dadosFiltrados =
            new FilteredList<>(baseList, p -> true);


    // ===============================
    // CAMPOS FXML - BOTÕES E FILTROS
    // ===============================



    @FXML private Button botaoImportar;
    @FXML private Button botaoBanco;
    @FXML private Button bPesquisar;
    @FXML private Button botaoSincronizar;
    @FXML private Label statusSincronizacao;
    @FXML private Label saldoBancario;
    private SincronizacaoBancariaUI sincronizacao;
    @FXML private TableView<ExtratoBancario> tabela;
    @FXML private DatePicker txData1;
    @FXML private DatePicker txData2;
    @FXML private ComboBox<String> cdBanco;
    @FXML private ComboBox<String> cdTipo;
    @FXML private ComboBox<String> cdSt;
    @FXML private TextField txFiltro;
    @FXML private TextField txSaida;
    @FXML private TextField txEntrada;
    @FXML private TextField txTotal;

    // ===============================
    // PAINEL INFERIOR
    // ===============================

    @FXML private AnchorPane painelInferior;
    @FXML private Button bNovoLanc;
    @FXML private Button bExcel;
    @FXML private Button bAlterar;
    @FXML private Button bExcluir;
    @FXML private Button bTransferencia;
    @FXML private Button bAutomatico;
    @FXML private Button bJuntar;

    // ===============================
    // CONTROLLERS FILHOS
    // ===============================

    private JuntarContasBancariaController juntarContasBancariaController;
    private VincularReceitaConciliacaoController vincularReceitaConciliacaoController;

    // ===============================
    // FLAGS / CONTROLES
    // ===============================

    public static boolean juntandoRegistro = false;
    public static boolean vinculandoRegistroDespesa = false;
    /**
     * Fixed value passed to the bank and movement forms and to juntarRegistros in the DAO.
     */
    private final int ESCOLHA=1;
    String fxmlVincularReceitaConciliacao = "/fxml/financeiro/conciliacao/VincularReceitaConciliacao.fxml";
    String fxmlJuntarContasBancaria = "/fxml/financeiro/conciliacao/JuntarContasBancaria.fxml";
    /**
     * Statement record last given to receitaXconciliacao; abrirJanelaMovimento uses it to prefill
     * a new movement while the bottom panel is visible.
     */
    private ExtratoBancario extratoEntradaController;

    // ===============================
    // INICIALIZAÇÃO PRINCIPAL
    // ===============================

    @FXML
    protected void initialize() {
        // Order matters: the combos are filled by inicializarComponentes and the table items set
        // by configurarTabela before carregarTabela reads the filters and loads rows.
        configurarLayout();
        inicializarComponentes();
        configurarTabela();
        configurarEventos();
        carregarTabela();
        // Built after the first load. The bank supplier is read on each sync, and the callback
        // reloads the bank list and then the table after a sync finishes.
        sincronizacao = new SincronizacaoBancariaUI(botaoSincronizar,
                statusSincronizacao, saldoBancario, cdBanco::getValue,
                () -> {
                    String selecionado = cdBanco.getValue();
                    carregarBanco();
                    // carregarBanco replaces the items and selects the first one, so the earlier
                    // bank is selected again only if its name is still in the new list.
                    if (cdBanco.getItems().contains(selecionado)) {
                        cdBanco.getSelectionModel().select(selecionado);
                    }
                    carregarTabela();
                });
        botaoSincronizar.setOnAction(evento -> sincronizacao.manual());
        // Each change of bank updates the local balance label; the call after the listener shows
        // it once for the initial bank.
        cdBanco.valueProperty().addListener((obs, antigo, novo) ->
                sincronizacao.mostrarSaldoLocal());
        sincronizacao.mostrarSaldoLocal();
    }

    void configurarLayout() {
        BotoesTemaInvertido.instalar(raizConciliacao);
        // Registers the filters toggle under a session key for this screen, so its state is
        // handled by EstadoPaineisSessao.
        new EstadoPaineisSessao("conciliacao-bancaria")
                .registrar("filtros", alternarPainelFiltros);
        // Filter grid with at most five columns, each at least 185 wide.
        ajustarGrade(gradeFiltros, 5, 185);
        listaMovimentosAgrupados.widthProperty().addListener(
                (obs, antes, depois) -> ajustarLarguraCartoesAgrupamento());
        // The binding lists dadosFiltrados as a dependency, so the label follows each filter
        // change: a size of 1 reads "1 movimento" and a size of 3 reads "3 movimentos".
        quantidadeMovimentos.textProperty().bind(
                Bindings.createStringBinding(() ->
                        dadosFiltrados.size()
                        + (dadosFiltrados.size() == 1
                                ? " movimento"
                                : " movimentos"),
                        dadosFiltrados));
        tabela.getStyleClass().add("letra-secundaria-h2");
    }

    /**
     * Sets column count and tile width from the grid width: columns = (width + hgap) / (minimum +
     * hgap), truncated and kept between 1 and maximo. With width 1000, hgap 10 and minimum 185
     * this gives 1010 / 195 = 5 columns of floor((1000 - 40) / 5) = 192 each.
     */
    private void ajustarGrade(
            TilePane grade, int maximo, double minimo) {
        Runnable ajustar = () -> {
            double largura = grade.getWidth();
            // Before the first layout the width is zero or less; the width listener runs the
            // calculation again once a real width arrives.
            if (largura <= 0) return;
            int colunas = Math.max(1, Math.min(maximo,
                    (int) ((largura + grade.getHgap())
                            / (minimo + grade.getHgap()))));
            // A five-column grid never uses four columns: width 800 gives 810 / 195 = 4, which
            // becomes 3 with tiles of floor((800 - 20) / 3) = 260.
            if (maximo == 5 && colunas == 4) colunas = 3;
            grade.setPrefColumns(colunas);
            grade.setPrefTileWidth(Math.max(1,
                    Math.floor((largura - ((colunas - 1)
                            * grade.getHgap())) / colunas)));
        };
        grade.widthProperty().addListener(
                (obs, antes, depois) -> ajustar.run());
        ajustar.run();
    }

    /**
     * Card columns are limited to four and to the number of cards, each at least 240 wide. For
     * example width 700, hgap 10 and three cards give 710 / 250 = 2 columns of floor((700 - 10) /
     * 2) = 345.
     */
    private void ajustarLarguraCartoesAgrupamento() {
        double largura = listaMovimentosAgrupados.getWidth();
        if (largura <= 0) return;
        // An empty list counts as one card, so the limit is at least one column.
        int quantidade = Math.max(1,
                listaMovimentosAgrupados.getChildren().size());
        int limite = Math.min(quantidade, 4);
        double espacamento = listaMovimentosAgrupados.getHgap();
        int colunas = Math.max(1, Math.min(limite, (int)
                ((largura + espacamento)
                        / (240 + espacamento))));
        listaMovimentosAgrupados.setPrefColumns(colunas);
        listaMovimentosAgrupados.setPrefTileWidth(Math.max(1,
                Math.floor((largura - ((colunas - 1) * espacamento))
                        / colunas)));
    }

    // =====================================================
    // PAINEL INFERIOR / FILTROS
    // =====================================================

    /**
     * Exibe ou oculta o painel inferior.
     */
    public void painelInferiorVisible(boolean valor) {
        // Setting managed along with visible keeps a hidden panel from taking layout space.
        painelInferior.setVisible(valor);
        painelInferior.setManaged(valor);
    }

    // =====================================================
    // ESCOLHA DE MOVIMENTO
    // =====================================================

    /**
     * Conecta a despesa à tabela do extrato bancário para
     * que o usuário escolha o movimento pago.
     */
    public boolean iniciarEscolhaMovimento(ContasPGObjeto despesa) {
        // Refuses a missing expense, one without a positive id or one already reconciled; a false
        // return tells the caller that choosing mode did not start.
        if (despesa == null || despesa.getId() <= 0 || despesa.isConciliado()) {
            return false;
        }
        // Only one bank operation at a time: an open bottom panel, a grouping, a linking flag or
        // an earlier choice blocks this one.
        if (operacaoBancariaEmAndamento()) {
            Alerta.mostrarAlerta(raizConciliacao.getScene().getWindow(),
                    "Conclua ou feche a operação bancária em andamento antes de conciliar esta despesa.");
            return false;
        }
        // Filter indices are saved only when no expense was already chosen, so ending the mode
        // restores the filters from before it began.
        if (despesaEscolhida == null) {
            tipoAnterior = cdTipo.getSelectionModel().getSelectedIndex();
            statusAnterior = cdSt.getSelectionModel().getSelectedIndex();
        }
        despesaEscolhida = despesa;
        lblResultadoAgrupamento.setVisible(false);
        lblResultadoAgrupamento.setManaged(false);
        lblDespesaEscolhida.setText("Despesa #" + despesa.getId() + " • "
                + (despesa.getFantasia() == null ? "" : despesa.getFantasia() + " • ")
                + FormatGeral.formatoDinheiro(despesa.getValor()));
        alternarPainelFiltros.setSelected(true);
        atualizarModoTabela();
        // The indices follow the item order from carregarTipo and carregarStatus: type 2 is SAÍDA
        // and status 1 is NÃO CONCILIADO. They are selected before carregarTabela because the
        // query reads the selected indices.
        cdTipo.getSelectionModel().select(2); // SAÍDA
        cdSt.getSelectionModel().select(1);   // NÃO CONCILIADO
        carregarTabela();
        return true;
    }

    /**
     * A revenue can only be matched when it has a positive id and a positive value and is still in
     * a not-reconciled status.
     */
    public boolean iniciarEscolhaMovimento(ExtratoBancario receita) {
        if (receita == null || receita.getIdRegistro() <= 0
                || receita.getValor() == null || receita.getValor().signum() <= 0
                || !statusDisponivel(receita)) {
            return false;
        }
        if (operacaoBancariaEmAndamento()) {
            Alerta.mostrarAlerta(raizConciliacao.getScene().getWindow(),
                    "Conclua ou feche a operação bancária em andamento antes de conciliar esta receita.");
            return false;
        }
        // Saved every time, since this point is reached only when no choice is active.
        tipoAnterior = cdTipo.getSelectionModel().getSelectedIndex();
        statusAnterior = cdSt.getSelectionModel().getSelectedIndex();
        receitaEscolhida = receita;
        lblResultadoAgrupamento.setVisible(false);
        lblResultadoAgrupamento.setManaged(false);
        lblDespesaEscolhida.setText("Receita #" + receita.getIdRegistro() + " • "
                + (receita.getDescricao() == null ? "" : receita.getDescricao() + " • ")
                + FormatGeral.formatoDinheiro(receita.getValor()));
        alternarPainelFiltros.setSelected(true);
        atualizarModoTabela();
        // Type index 1 is ENTRADA, so only incoming movements are listed for a revenue.
        cdTipo.getSelectionModel().select(1); // ENTRADA
        cdSt.getSelectionModel().select(1);   // NÃO CONCILIADO
        carregarTabela();
        return true;
    }

    private boolean operacaoBancariaEmAndamento() {
        // True when any operation that owns the table or the bottom panel is active, including
        // flags set from other controllers.
        return painelInferior.isVisible() || agrupamentoAtivo || juntandoRegistro
                || vinculandoRegistroDespesa || despesaEscolhida != null
                || receitaEscolhida != null;
    }

    private void atualizarModoTabela() {
        // Choosing and grouping share the same table treatment: summary bars hidden, action column
        // shown, no context menu and single selection; the two mode panels are shown only for
        // their own mode.
        boolean escolha = despesaEscolhida != null || receitaEscolhida != null;
        boolean agrupamento = agrupamentoAtivo;
        for (Node item : List.of(cabecalhoConciliacao, painelSincronizacao,
                barraAcoesConciliacao, resumoConciliacao)) {
            item.setVisible(!escolha && !agrupamento);
            item.setManaged(!escolha && !agrupamento);
        }
        painelEscolhaMovimento.setVisible(escolha);
        painelEscolhaMovimento.setManaged(escolha);
        painelEscolhaAgrupamento.setVisible(agrupamento);
        painelEscolhaAgrupamento.setManaged(agrupamento);
        colunaEscolhaMovimento.setVisible(escolha || agrupamento);
        tabela.setContextMenu(escolha || agrupamento ? null : menu);
        // Selection is cleared before the mode changes its selection mode, so a multi-row
        // selection from normal mode does not carry into a single-row mode.
        tabela.getSelectionModel().clearSelection();
        tabela.getSelectionModel().setSelectionMode(escolha || agrupamento
                ? SelectionMode.SINGLE : SelectionMode.MULTIPLE);
        mensagemMovimentosVazia.setText(escolha || agrupamento
                ? "Nenhum movimento disponível para os filtros selecionados."
                : "Nenhum movimento encontrado para os filtros selecionados");
        // refresh reruns each cell's updateItem so the action buttons, status buttons and row
        // pseudo-classes reflect the new mode at once.
        tabela.refresh();
    }

    private void encerrarEscolhaMovimento() {
        // Nothing to do when no choice is active.
        if (despesaEscolhida == null && receitaEscolhida == null) return;
        // Both fields are cleared before atualizarModoTabela, which reads them to switch back to
        // normal mode; the saved filter indices are then selected again and the table reloaded.
        despesaEscolhida = null;
        receitaEscolhida = null;
        atualizarModoTabela();
        cdTipo.getSelectionModel().select(tipoAnterior);
        cdSt.getSelectionModel().select(statusAnterior);
        carregarTabela();
    }

    private boolean movimentoDisponivel(ExtratoBancario item) {
        // A row is usable only with a positive id, a date and a value whose sign matches the side
        // being chosen: negative for an expense, positive for a revenue. A zero value never
        // matches either side.
        return item != null && item.getIdRegistro() > 0
                && item.getData() != null && item.getValor() != null
                && ((despesaEscolhida != null && item.getValor().signum() < 0)
                    || (receitaEscolhida != null && item.getValor().signum() > 0))
                && statusDisponivel(item);
    }

    private boolean statusDisponivel(ExtratoBancario item) {
        // NAO_CONCILIADO_MAE counts as available here alongside NAO_CONCILIADO.
        return item.getStatus() == ExtratoBancario.StatusConciliacaoBancaria.NAO_CONCILIADO
                || item.getStatus() == ExtratoBancario.StatusConciliacaoBancaria.NAO_CONCILIADO_MAE;
    }

    /**
     * Reconciles the chosen expense with one bank output after the user confirms; the value paid
     * is the absolute bank value, not the expense value.
     */
    private void conciliarDespesaComMovimento(ExtratoBancario movimento) {
        ContasPGObjeto despesa = despesaEscolhida;
        if (despesa == null || !movimentoDisponivel(movimento)) return;
        // An output of -150.00 records a paid value of 150.00 even when the expense was entered as
        // 160.00; the question text shows both amounts.
        BigDecimal valorPago = movimento.getValor().abs();
        String pergunta = "Conciliar a despesa #" + despesa.getId()
                + " com o movimento #" + movimento.getIdRegistro() + "?"
                + "\n\nValor informado: "
                + FormatGeral.formatoDinheiro(despesa.getValor())
                + "\nSaída bancária: "
                + FormatGeral.formatoDinheiro(valorPago)
                + "\n\nO valor pago da despesa será "
                + FormatGeral.formatoDinheiro(valorPago) + '.';
        if (!Alerta.confirmar(
                raizConciliacao.getScene().getWindow(), pergunta)) return;
        try {
            // Only the id, paid value and payment date are filled; the payment date is taken from
            // the bank movement.
            ContasPGObjeto pagamento = new ContasPGObjeto();
            pagamento.setId(despesa.getId());
            pagamento.setValorPg(valorPago);
            pagamento.setDtPagamento(movimento.getData());
            transacaoDAO.conciliarDespesas(movimento.getIdRegistro(), List.of(pagamento));
        } catch (Exception erro) {
            Alerta.mostrarAlerta(raizConciliacao.getScene().getWindow(),
                    "Não foi possível conciliar a despesa: " + erro.getMessage());
            // On failure the table is reloaded and choosing mode stays open, so the user can pick
            // another row or cancel.
            carregarTabela();
            return;
        }
        // Choosing mode ends only after the DAO call succeeded.
        encerrarEscolhaMovimento();
        // The expense tab reload has its own error message because the reconciliation is already
        // saved at this point.
        try {
            if (tabController != null && tabController.getDespesaController() != null) {
                tabController.getDespesaController().recarregar();
            }
        } catch (Exception erro) {
            Alerta.mostrarAlerta(raizConciliacao.getScene().getWindow(),
                    "Despesa conciliada, mas não foi possível atualizar a tabela de despesas: "
                            + erro.getMessage());
        }
    }

    /**
     * Reconciles the chosen revenue with one bank entry, recording any shortfall as a fee.
     */
    private void conciliarReceitaComMovimento(ExtratoBancario movimento) {
        ExtratoBancario receita = receitaEscolhida;
        if (receita == null || !movimentoDisponivel(movimento)) return;
        // Fee = revenue minus bank entry: revenue 100.00 and entry 97.50 give 2.50. An entry of
        // 105.00 gives -5.00 and is rejected before any question is asked.
        BigDecimal taxa = receita.getValor().subtract(movimento.getValor());
        if (taxa.signum() < 0) {
            Alerta.mostrarAlerta(raizConciliacao.getScene().getWindow(),
                    "A entrada bancária não pode ser maior que a receita selecionada.");
            return;
        }
        String pergunta = "Conciliar a receita #" + receita.getIdRegistro()
                + " com a entrada bancária #" + movimento.getIdRegistro() + "?"
                + "\n\nReceita: " + FormatGeral.formatoDinheiro(receita.getValor())
                + "\nEntrada bancária: " + FormatGeral.formatoDinheiro(movimento.getValor())
                + "\nTaxa/diferença: " + FormatGeral.formatoDinheiro(taxa) + '.';
        if (!Alerta.confirmar(raizConciliacao.getScene().getWindow(), pergunta)) return;
        try {
            transacaoDAO.conciliarReceitas(movimento.getIdRegistro(),
                    List.of(receita.getIdRegistro()), taxa);
        } catch (Exception erro) {
            Alerta.mostrarAlerta(raizConciliacao.getScene().getWindow(),
                    "Não foi possível conciliar a receita: " + erro.getMessage());
            // On failure the table is reloaded and choosing mode stays open.
            carregarTabela();
            return;
        }
        encerrarEscolhaMovimento();
        // After success the tabs return to the revenue list.
        if (tabController != null) tabController.voltarParaReceitas();
    }

    private void cancelarEscolhaMovimento() {
        // The origin is read before encerrarEscolhaMovimento clears receitaEscolhida, since
        // afterwards it could no longer be known.
        boolean veioDaReceita = receitaEscolhida != null;
        encerrarEscolhaMovimento();
        if (veioDaReceita && tabController != null) {
            tabController.voltarParaReceitas();
        }
    }

    public void encerrarAgrupamento() {
        // Only drops the child controller reference; grouping mode, the flags and the group map
        // stay as they are.
        juntarContasBancariaController = null;
    }

    public void concluirAgrupamento() {
        // Leaving through cancelarAgrupamento restores the filters and reloads the table.
        cancelarAgrupamento();
    }

    private boolean movimentoAgrupavel(ExtratoBancario item) {
        // A null reason from AgrupamentoMovimentos means the movement can be grouped.
        return AgrupamentoMovimentos.motivoIndisponibilidade(item) == null;
    }

    /**
     * Adds a movement to the group, or removes it when already there; ignored outside grouping
     * mode or for rows that cannot be grouped.
     */
    private void alternarMovimentoNoGrupo(ExtratoBancario movimento) {
        if (!agrupamentoAtivo || !movimentoAgrupavel(movimento)) return;
        int id = movimento.getIdRegistro();
        if (movimentosAgrupados.containsKey(id)) {
            movimentosAgrupados.remove(id);
        } else {
            // The first movement in insertion order sets the group's bank, and a movement from
            // another bank is refused before the map changes.
            if (!movimentosAgrupados.isEmpty()
                    && movimento.getIdBanco()
                    != movimentosAgrupados.values().iterator().next().getIdBanco()) {
                Alerta.mostrarAlerta(raizConciliacao.getScene().getWindow(),
                        "Banco diferente",
                        "Todos os movimentos do grupo devem pertencer ao mesmo banco.");
                return;
            }
            movimentosAgrupados.put(id, movimento);
        }
        // The cards are rebuilt and the rows refreshed so the AGRUPADO style and the Adicionar or
        // Remover label follow the change.
        atualizarResumoAgrupamento();
        tabela.refresh();
    }

    /**
     * Rebuilds the cards from scratch in insertion order, numbered from 1. With fewer than two
     * movements the result card is hidden and confirm is disabled; with two or more the merged
     * record is previewed without being saved.
     */
    private void atualizarResumoAgrupamento() {
        int quantidade = movimentosAgrupados.size();
        listaMovimentosAgrupados.getChildren().clear();
        int indice = 0;
        for (ExtratoBancario movimento : movimentosAgrupados.values()) {
            listaMovimentosAgrupados.getChildren()
                    .add(criarCartaoMovimento(movimento, ++indice));
        }
        // Runs after the cards are replaced because the column limit depends on how many cards
        // there are.
        ajustarLarguraCartoesAgrupamento();
        if (quantidade < 2) {
            lblMovimentosAgrupados.setText(quantidade == 0
                    ? "Escolha pelo menos dois movimentos não conciliados do mesmo banco na tabela acima."
                    : "Escolha mais um movimento do mesmo banco na tabela acima.");
            cartaoResultadoAgrupamento.setVisible(false);
            cartaoResultadoAgrupamento.setManaged(false);
        } else {
            // A copy of the map values is passed, so the preview works on a snapshot of the
            // current group.
            ExtratoBancario novoRegistro = AgrupamentoMovimentos.novoRegistro(
                    List.copyOf(movimentosAgrupados.values()));
            lblMovimentosAgrupados.setText(quantidade
                    + " movimentos selecionados. Confira os cards e o resultado antes de confirmar.");
            lblDescricaoAgrupamento.setText(novoRegistro.getDescricao());
            lblBancoAgrupamento.setText(novoRegistro.getBanco());
            lblDataAgrupamento.setText(FormatGeral.formatoData(novoRegistro.getData()));
            lblTipoAgrupamento.setText(novoRegistro.getTipo());
            lblTotalAgrupamento.setText(FormatGeral.formatoDinheiro(novoRegistro.getValor()));
            // Negative values are wrapped in parentheses and joined with " + ", so movements of
            // 200 and -50 read as 200 + (-50) = total in money format. The total is read from
            // lblTotalAgrupamento, so that label has to be set first.
            lblCalculoAgrupamento.setText("Cálculo: " + movimentosAgrupados.values().stream()
                    .map(item -> item.getValor().signum() < 0
                            ? "(" + FormatGeral.formatoDinheiro(item.getValor()) + ")"
                            : FormatGeral.formatoDinheiro(item.getValor()))
                    .collect(Collectors.joining(" + ")) + " = " + lblTotalAgrupamento.getText());
            cartaoResultadoAgrupamento.setVisible(true);
            cartaoResultadoAgrupamento.setManaged(true);
        }
        bConfirmarAgrupamento.setDisable(quantidade < 2);
    }

    /**
     * Builds one card showing the order number, id, value, description (or "Sem descrição" when
     * blank), date and bank.
     */
    private VBox criarCartaoMovimento(ExtratoBancario movimento, int ordem) {
        VBox cartao = new VBox(2);
        cartao.setMaxWidth(Double.MAX_VALUE);
        cartao.getStyleClass().add("conciliacao-card-movimento");
        Label titulo = new Label("Movimento " + ordem + " • #"
                + movimento.getIdRegistro());
        titulo.getStyleClass().add("letra-secundaria-h2");
        String descricao = movimento.getDescricao() == null
                || movimento.getDescricao().isBlank()
                ? "Sem descrição" : movimento.getDescricao();
        Label detalhe = new Label(descricao);
        detalhe.setWrapText(true);
        detalhe.getStyleClass().add("letra-secundaria-h2");
        Label data = new Label(FormatGeral.formatoData(movimento.getData())
                + "  •  " + movimento.getBanco());
        data.setWrapText(true);
        data.getStyleClass().add("letra-secundaria-h2");
        Label valor = new Label(FormatGeral.formatoDinheiro(movimento.getValor()));
        valor.getStyleClass().addAll("letra-secundaria-h2", "conciliacao-card-destaque");
        HBox cabecalho = new HBox(8, titulo, valor);
        cabecalho.setAlignment(Pos.CENTER_LEFT);
        cartao.getChildren().addAll(cabecalho, detalhe, data);
        return cartao;
    }

    /**
     * Leaves grouping mode: clears the flags, the shared static flag and the group, restores the
     * saved status filter and filters toggle, then reloads. Also used after a successful
     * confirmation.
     */
    private void cancelarAgrupamento() {
        // Does nothing outside grouping mode, so the restore steps run once per grouping.
        if (!agrupamentoAtivo) return;
        agrupamentoAtivo = false;
        juntandoRegistro = false;
        juntarContasBancariaController = null;
        movimentosAgrupados.clear();
        atualizarModoTabela();
        cdSt.getSelectionModel().select(statusAnteriorAgrupamento);
        alternarPainelFiltros.setSelected(filtrosExpandidosAntesAgrupamento);
        carregarTabela();
    }

    public void atualizarExtratosAoAbrir() {
        // sincronizacao exists only after initialize; calls made before that are ignored.
        if (sincronizacao != null) sincronizacao.automatico();
    }

    /**
     * Carrega os dados do extrato financeiro na tabela.
     */
    public void carregarTabela() {
        try {
            // The type and status are sent as selected indices, so the item order of those combos
            // is part of the query contract; the bank is sent by name.
            List<ExtratoBancario> lista = ConsultasLocais.exigir(
                    ConsultasConciliacao.Extrato.CHAVE,
                    new ConsultasConciliacao.Parametros(
                            txData1.getValue(),
                            txData2.getValue(),
                            cdBanco.getValue(),
                            cdTipo.getSelectionModel().getSelectedIndex(),
                            cdSt.getSelectionModel().getSelectedIndex(),
                            ConsultasConciliacao.Origem.BANCO)).itens();
            // setAll keeps the same list instance, then the filter, totals and grouping cards are
            // refreshed from it.
            baseList.setAll(lista);
            aplicarFiltro();
        } catch (Exception e) {
            // On failure the rows are cleared and the totals show dashes instead of stale numbers.
            baseList.clear();
            txEntrada.setText("—");
            txSaida.setText("—");
            txTotal.setText("—");
            Alerta.mostrarAlerta(null, e.getMessage());
        }
    }

    public void setTabController(TabController tabController) {
        this.tabController = tabController;
    }


    /**
     * Atualiza somente o registro informado.
     * Mantém a lista já carregada na tela.
     */
    public void atualizarExtratoTabela(ExtratoBancario extratoAtualizado) {

        if (baseList == null) return;

        // Procura o registro correspondente
        for (int i = 0; i < baseList.size(); i++) {

            ExtratoBancario item = baseList.get(i);

            // Matches by idRegistro and replaces only the first match; when no row matches, the
            // list is unchanged but the filter is applied again anyway.
            if (item.getIdRegistro() ==
                    extratoAtualizado.getIdRegistro()) {

                // Substitui o registro desatualizado
                baseList.set(i, extratoAtualizado);

                // Encerra o laço assim que encontrar
                break;
            }
        }

        // Reaplica o filtro atual para refletir a mudança
        aplicarFiltro();
    }

    /**
     * Atualiza APENAS um objeto existente na tabela.
     */
    public void atualizarObjetoTabela(ExtratoBancario extratoAtualizado) {

        if (baseList == null) return;

        for (int i = 0; i < baseList.size(); i++) {

            ExtratoBancario item = baseList.get(i);

            // Same replace-by-id rule: first match only, and the filter and totals are refreshed
            // whether or not a row was found.
            if (item.getIdRegistro() ==
                    extratoAtualizado.getIdRegistro()) {

                baseList.set(i, extratoAtualizado);
                break;
            }
        }

        aplicarFiltro();
    }

    /**
     * Adiciona o novo registro diretamente na tabela,
     * respeitando o período atualmente filtrado.
     */
    public void adicionarObjetoTabela(ExtratoBancario novoExtrato) {

        if (baseList == null) return;
        // A record without a date is ignored, since it cannot be placed in the period.
        if (novoExtrato.getData() == null) return;

        LocalDate dataInicio = txData1.getValue();
        LocalDate dataFim = txData2.getValue();

        // Inclusive on both ends: with 01 to 31 in the pickers, records dated on either day are
        // added. Both pickers must hold a date for this comparison to run.
        boolean dentroDoPeriodo =
                novoExtrato.getData().compareTo(dataInicio) >= 0 &&
                novoExtrato.getData().compareTo(dataFim) <= 0;

        if (dentroDoPeriodo) {

            // Appended at the end of the list; selecting and scrolling afterwards only find it if
            // it also passes the text filter.
            baseList.add(novoExtrato);

            aplicarFiltro();

            tabela.getSelectionModel().clearSelection();
            tabela.getSelectionModel().select(novoExtrato);
            tabela.scrollTo(novoExtrato);
        }
    }

    // =====================================================
    // FILTROS / AUXILIARES
    // =====================================================

    /**
     * Inicializa componentes visuais e configurações iniciais.
     */
    private void inicializarComponentes() {

        // The end date is set again right after, so the period ends one month after today.
        Tempo.inicializarDatas(txData1, txData2, 1, 1);

        txData2.setValue(LocalDate.now().plusMonths(1));

        // Desvincular despesas is placed first; its visibility is decided again each time the menu
        // opens.
        menu.getItems().addAll(
            itemDesconciliar, itemIncluir, itemAlterar, itemDeletar,
            itemTransferencia, itemAutomatico, itemJuntar);
        // Unlink is offered only for exactly one selected row that has linked expense ids, and not
        // while an expense is being chosen.
        menu.setOnShowing(evento -> {
            ExtratoBancario selecionado =
                tabela.getSelectionModel().getSelectedItem();
            itemDesconciliar.setVisible(despesaEscolhida == null
                && tabela.getSelectionModel().getSelectedItems().size() == 1
                && selecionado != null
                && selecionado.getId_despesa() != null
                && selecionado.getId_despesa().length > 0);
        });
        tabela.setContextMenu(menu);

        // Multiple selection is what transfer, delete, automatic reconciliation and grouping read
        // from in normal mode.
        tabela.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        txEntrada.setEditable(false);
        txSaida.setEditable(false);
        txTotal.setEditable(false);

        carregarBanco();
        carregarTipo();
        carregarStatus();
    }

    /**
     * Carrega os tipos disponíveis no filtro.
     */
    private void carregarTipo() {
        // Index 0 means all types, 1 ENTRADA and 2 SAÍDA; other methods select these by index.
        cdTipo.getItems().addAll("Todos os tipos", "ENTRADA", "SAÍDA");
        cdTipo.getSelectionModel().selectFirst();
    }

    /**
     * Carrega os status disponíveis no filtro.
     */
    private void carregarStatus() {
        // Index 0 means all statuses, 1 NÃO CONCILIADO and 2 CONCILIADO; other methods select
        // these by index.
        cdSt.getItems().addAll("Todos os status", "NÃO CONCILIADO", "CONCILIADO");
        cdSt.getSelectionModel().selectFirst();
    }

    /**
     * Carrega a lista de bancos disponíveis no ComboBox.
     */
    private void carregarBanco() {

        List<String> listaBanco = ConsultasLocais.exigir(
                ConsultasConciliacao.Opcoes.CHAVE,
                new ConsultasConciliacao.OpcoesParametros(
                        ConsultasConciliacao.Origem.BANCO)).nomes();

        if (listaBanco == null || listaBanco.isEmpty()) {
            listaBanco = List.of("Todos os bancos");
        }

        cdBanco.setItems(FXCollections.observableArrayList(listaBanco));
        cdBanco.getSelectionModel().selectFirst();
    }

    /**
     * Aplica o filtro de texto sobre a lista filtrada.
     */
    private void aplicarFiltro() {

        // Null text counts as empty; the text is lowercased and trimmed before it is handed to the
        // service.
        String texto = (txFiltro.getText() == null)
                ? ""
                : txFiltro.getText().toLowerCase().trim();

        concService.aplicarFiltro(dadosFiltrados, texto);
        // Totals are computed after the predicate changes, from the table, which shows the
        // filtered rows.
        setarCamposEntradaESaida();
        if (despesaEscolhida != null || receitaEscolhida != null) {
            // In choosing mode the hint counts only rows that pass movimentoDisponivel, not all
            // visible rows.
            long disponiveis = dadosFiltrados.stream()
                    .filter(this::movimentoDisponivel)
                    .count();
            lblMovimentosDisponiveis.setText(disponiveis
                    + " movimento(s) disponível(is). Use Conciliar na linha desejada.");
        }
        // While grouping, each reload or filter change rebuilds the cards and the preview.
        if (agrupamentoAtivo) atualizarResumoAgrupamento();
    }

    /**
     * Configura os eventos dos componentes principais.
     */
    void configurarEventos() {

        // Buttons of the choosing and grouping panels.
        bCancelarEscolhaMovimento.setOnAction(e -> cancelarEscolhaMovimento());
        bCancelarAgrupamento.setOnAction(e -> cancelarAgrupamento());
        bConfirmarAgrupamento.setOnAction(e -> confirmarAgrupamento());

        // Filtro textual
        txFiltro.textProperty().addListener((obs, oldVal, newVal) -> aplicarFiltro());

        // Botões principais
        botaoImportar.setOnAction(e -> importarOFX());
        botaoBanco.setOnAction(e -> abrirCadastroBanco());
        bPesquisar.setOnAction(e -> carregarTabela());
        bNovoLanc.setOnAction(e -> abrirJanelaMovimento());
        bExcel.setOnAction(e -> concService.exportarTabelaParaCSV(tabela, dadosFiltrados));
        bAlterar.setOnAction(e -> abrirJanelaAlterar(tabela.getSelectionModel().getSelectedItem()));
        bExcluir.setOnAction(e -> deletarMovimentosSelecionados());
        bTransferencia.setOnAction(e -> transferenciaBancaria());
        bAutomatico.setOnAction(e -> sugerirConciliacao());
        bJuntar.setOnAction(e -> juntarRegistros());

        // Itens do menu contextual
        itemIncluir.setOnAction(e -> abrirJanelaMovimento());
        itemAlterar.setOnAction(e -> abrirJanelaAlterar(tabela.getSelectionModel().getSelectedItem()));
        itemDeletar.setOnAction(e -> deletarMovimentosSelecionados());
        itemTransferencia.setOnAction(e -> transferenciaBancaria());
        itemAutomatico.setOnAction(e -> sugerirConciliacao());
        itemJuntar.setOnAction(e -> juntarRegistros());
        itemDesconciliar.setOnAction(e -> desconciliarMovimentoSelecionado());

        // Seleção na tabela
        tabela.getSelectionModel().selectedItemProperty().addListener((obs, antigo, novo) -> {
            if (novo != null && vincularReceitaConciliacaoController != null &&
                    novo.getStatus() == ExtratoBancario.StatusConciliacaoBancaria.NAO_CONCILIADO) {
                vincularReceitaConciliacaoController.setarExtratoParaAdicionar(novo);
            }
        });
    }

    /** Sugere vínculos dos movimentos selecionados com despesas e receitas não conciliadas. */
    private void sugerirConciliacao() {
        // The selection is copied so later reloads and selection changes do not alter the list
        // being matched.
        List<ExtratoBancario> selecionados =
                List.copyOf(tabela.getSelectionModel().getSelectedItems());
        if (selecionados.isEmpty()) {
            Alerta.mostrarInfo(null, "Conciliação automática",
                    "Selecione uma ou mais movimentações bancárias não conciliadas.");
            return;
        }
        // Matching compares against the unreconciled lists of the expense and revenue tabs, so
        // both must be loaded.
        if (tabController == null || tabController.getDespesaController() == null
                || tabController.getEntradaController() == null) {
            Alerta.mostrarAlerta(null, "Conciliação automática",
                    "As abas de despesas e receitas precisam estar carregadas.");
            return;
        }
        ConciliacaoAutomaticaService.Resultado resultado =
                conciliacaoAutomatica.sugerir(selecionados,
                        tabController.getDespesaController()
                                .getDespesasNaoConciliadas(),
                        tabController.getEntradaController()
                                .getReceitasNaoConciliadas());
        // With no exact and unique match nothing is saved; the ambiguous count is only reported.
        if (resultado.total() == 0) {
            String detalhe = resultado.ambiguos() > 0
                    ? " Há " + resultado.ambiguos()
                            + " caso(s) ambíguo(s), mantido(s) sem alteração."
                    : "";
            Alerta.mostrarInfo(null, "Conciliação automática",
                    "Nenhuma correspondência exata e única foi encontrada."
                            + detalhe);
            return;
        }
        String resumo = "Foram encontradas " + resultado.despesas().size()
                + " despesa(s) e " + resultado.receitas().size()
                + " receita(s) com mesma data e mesmo valor."
                + (resultado.ambiguos() > 0
                        ? "\n" + resultado.ambiguos()
                                + " caso(s) ambíguo(s) serão ignorados."
                        : "")
                + "\nDeseja confirmar somente essas correspondências exatas?";
        if (!Alerta.confirmar(null, resumo)) return;
        // Expense links carry the bank date and the absolute bank value, as in the manual expense
        // reconciliation.
        List<ConciliacaoTransacaoDAO.VinculoDespesa> despesas =
                resultado.despesas().stream()
                .map(item -> new ConciliacaoTransacaoDAO.VinculoDespesa(
                        item.banco().getIdRegistro(),
                        item.despesa().getId(),
                        item.banco().getData(),
                        item.banco().getValor().abs()))
                .toList();
        List<ConciliacaoTransacaoDAO.VinculoReceita> receitas =
                resultado.receitas().stream()
                .map(item -> new ConciliacaoTransacaoDAO.VinculoReceita(
                        item.banco().getIdRegistro(),
                        item.receita().getIdRegistro()))
                .toList();
        try {
            // Both lists go to the DAO in one call; the bank, expense and revenue tables are
            // reloaded only if it succeeds.
            transacaoDAO.conciliarAutomaticamente(despesas, receitas);
            carregarTabela();
            tabController.getDespesaController().recarregar();
            tabController.getEntradaController().carregarTabela();
            Alerta.mostrarInfo(null, "Conciliação automática",
                    resultado.total()
                            + " correspondência(s) conciliada(s) com sucesso.");
        } catch (Exception e) {
            Alerta.mostrarAlerta(null,
                    "Conciliação automática não concluída", e.getMessage());
        }
    }

    private void importarOFX() {
        // A true return means access is inactive and a warning was already shown, so import stops.
        if (AcessoConciliacaoBancaria
                .avisarSeInativo(botaoImportar.getScene().getWindow())) {
            return;
        }
        String file = metodos.escolherArquivo(botaoImportar.getScene().getWindow());
        // A null file means no file was chosen; otherwise the sync helper imports it.
        if (file != null) sincronizacao.ofx(file);
    }

    private void abrirCadastroBanco() {
        Stage origem = (Stage) raizConciliacao.getScene().getWindow();
        try {
            new JanelaAuxiliar(origem).showComEscalaDaOrigem(
                    "Cadastro de Banco",
                    "/fxml/financeiro/conciliacao/CadastroBanco.fxml",
                    (ConciliacaoBancariaController controller) -> controller.setEscolha(ESCOLHA));
            // The bank list is reloaded after the auxiliary window call returns, which also
            // selects the first bank again.
            carregarBanco();
        } catch (Exception e) {
            Alerta.mostrarAlerta(origem, "Erro ao abrir o cadastro de banco",
                    e.getMessage());
        }
    }

    /** Abre a inclusão, com os valores da receita quando o painel inferior está aberto. */
    private void abrirJanelaMovimento() {
        // While the bottom panel is visible, the new movement form is prefilled from the record
        // last passed to receitaXconciliacao.
        if (painelInferior.isVisible()) {
            abrirFormularioMovimento(ctrl -> {
                ctrl.setPassandoController(this, null);
                ctrl.setEscolha(ESCOLHA);
                ctrl.setValores(extratoEntradaController);
            });
        } else {
            abrirFormularioMovimento(ctrl -> {
                ctrl.setPassandoController(this, null);
                ctrl.setEscolha(ESCOLHA);
            });
        }
    }

    /** Abre ConciliacaoMov.fxml para editar um movimento não conciliado. */
    private void abrirJanelaAlterar(ExtratoBancario selecionado) {
        if (selecionado == null) {
            Alerta.mostrarInfo(null, "Atenção", "Selecione uma movimentação para alterar.");
            return;
        }

        // Only NAO_CONCILIADO rows can be edited; any other status, NAO_CONCILIADO_MAE included,
        // shows the refusal.
        if (selecionado.getStatus() ==
                ExtratoBancario.StatusConciliacaoBancaria.NAO_CONCILIADO) {
            abrirFormularioMovimento(ctrl -> {
                ctrl.setPassandoController(this, null);
                ctrl.setEscolha(ESCOLHA);
                ctrl.carregarDadosParaEdicao(selecionado);
            });
        } else {
            Alerta.mostrarAlerta(null, "Operação não permitida, pois o registro já está vinculado.");
        }
    }

    /** Cria o mesmo formulário usado para inclusão e edição de movimentos. */
    private void abrirFormularioMovimento(
            Consumer<ConciliacaoMovController> configurador) {
        // Inclusion and edition share this window; the configurador decides what the form receives
        // before it is shown.
        Stage origem = (Stage) raizConciliacao.getScene().getWindow();
        try {
            new JanelaAuxiliar(origem).showComEscalaDaOrigem("Incluir Movimento",
                    "/fxml/financeiro/conciliacao/ConciliacaoMov.fxml", configurador);
        } catch (Exception erro) {
            Alerta.mostrarAlerta(origem, "Não foi possível abrir o movimento", erro.getMessage());
        }
    }

    /**
     * Abre painéis auxiliares no painel inferior.
     */
    public void mostrarPainelInferior(String fxml,Object controllerAlvo,ExtratoBancario extrato){
        // Loads an FXML into the bottom panel. The passed controller instance is used only for its
        // type: for the revenue linking panel the loader's own controller is kept and wired to
        // this screen, the revenue tab and the record, which needs tabController set.
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource(fxml));
            AnchorPane anchorPane = loader.load();
            if (controllerAlvo instanceof VincularReceitaConciliacaoController) {
                vincularReceitaConciliacaoController = loader.getController();
                vincularReceitaConciliacaoController.setConciliacaoController(
                        this,
                        tabController.getEntradaController(),
                        extrato
                );
            }
            // setAll replaces whatever panel was there, so only one auxiliary panel is shown at a
            // time.
            painelInferior.getChildren().setAll(anchorPane);

            // Anchors keep the loaded panel 10 from the top and bottom and 30 from the sides as
            // the bottom panel resizes.
            AnchorPane.setTopAnchor(anchorPane, 10.0);
            AnchorPane.setRightAnchor(anchorPane, 30.0);
            AnchorPane.setBottomAnchor(anchorPane, 10.0);
            AnchorPane.setLeftAnchor(anchorPane, 30.0);

            this.painelInferiorVisible(true);
        } catch (Exception e) {
            e.printStackTrace();
            Alerta.mostrarAlerta(null,"Erro", "Erro ao carregar painel:\n" + e.getMessage());
        }
    }

    // =====================================================
    // EXCLUSÃO DE REGISTROS
    // =====================================================

    /**
     * Exclui movimentações selecionadas na tabela.
     */
    private void deletarMovimentosSelecionados() {

        // This is the live selection list, passed to the DAO as it is.
        ObservableList<ExtratoBancario> selecionados =
                tabela.getSelectionModel().getSelectedItems();

        if (selecionados == null || selecionados.isEmpty()) {
            Alerta.mostrarInfo(null, "Atenção", "Selecione um ou mais itens para excluir.");
            return;
        }

        Alert confirmacao = new Alert(Alert.AlertType.CONFIRMATION);
        confirmacao.setTitle("Confirmação");
        confirmacao.setHeaderText("Excluir movimentações?");
        confirmacao.setContentText("Deseja excluir " + selecionados.size() + " movimentação(ões)?");

        // Deletion runs only when OK is pressed; closing the dialog or cancelling leaves the rows
        // untouched.
        confirmacao.showAndWait().ifPresent(btn -> {
            if (btn == ButtonType.OK) {
                try {
                    conciliacaoDAO.excluirMovimentacao(selecionados);
                    Alerta.mostrarInfo(null, "Sucesso",
                            "Movimentações excluídas e vínculos desfeitos com sucesso.");
                    carregarTabela();
                    // The revenue tab is reloaded too because the success message reports that
                    // links were undone along with the rows.
                    if (tabController != null &&
                            tabController.getEntradaController() != null) {
                        tabController.getEntradaController().carregarTabela();
                    }
                } catch (Exception e) {
                    Alerta.mostrarAlerta(null, "Não foi possível excluir as movimentações", e.getMessage());
                }
            }
        });
    }

    private void desconciliarMovimentoSelecionado() {
        ExtratoBancario movimento =
                tabela.getSelectionModel().getSelectedItem();
        // Same conditions as the menu item's visibility, checked again at click time.
        if (despesaEscolhida != null || movimento == null
                || movimento.getId_despesa() == null
                || movimento.getId_despesa().length == 0) return;
        // The dialog owner is null when the table is not in a scene.
        Window janela = tabela.getScene() == null
                ? null : tabela.getScene().getWindow();
        int total = movimento.getId_despesa().length;
        if (!Alerta.confirmar(janela,
                "Desvincular as despesas do movimento #"
                        + movimento.getIdRegistro() + " com " + total
                        + " despesa(s)?\nO movimento será mantido. Datas e valores pagos não serão alterados.")) {
            return;
        }
        try {
            // Only the links are removed; the question text tells the user that the movement,
            // dates and paid values stay.
            transacaoDAO.desconciliarMovimento(movimento.getIdRegistro());
            carregarTabela();
            if (tabController != null
                    && tabController.getDespesaController() != null) {
                tabController.getDespesaController().recarregar();
            }
        } catch (Exception erro) {
            Alerta.mostrarAlerta(janela,
                    "Não foi possível desvincular: " + erro.getMessage());
        }
    }

    // =====================================================
    // CONFIGURAÇÃO DA TABELA
    // =====================================================

    /**
     * Configura colunas, eventos e comportamentos da tabela.
     */
    void configurarTabela() {

        // Columns are cleared so the action column ends up at index 0, which the width loop below
        // depends on.
        tabela.getColumns().clear();

        // ===== COLUNA DE AÇÃO NA ESCOLHA DO MOVIMENTO =====
        colunaEscolhaMovimento = new TableColumn<>("Ação");
        colunaEscolhaMovimento.setMinWidth(120);
        colunaEscolhaMovimento.setPrefWidth(120);
        colunaEscolhaMovimento.setVisible(false);
        // Each click reads the row item by index at that moment and routes by mode: grouping
        // first, then revenue choice, otherwise expense choice.
        colunaEscolhaMovimento.setCellFactory(col -> new TableCell<>() {
            private final Button botao = new Button();

            {
                botao.getStyleClass().addAll("botao", "botao-invertido", "letra-secundaria-h2");
                botao.setMaxWidth(Double.MAX_VALUE);
                botao.setOnAction(e -> {
                    ExtratoBancario movimento =
                            getTableView().getItems().get(getIndex());
                    if (agrupamentoAtivo) {
                        alternarMovimentoNoGrupo(movimento);
                    } else if (receitaEscolhida != null) {
                        conciliarReceitaComMovimento(movimento);
                    } else {
                        conciliarDespesaComMovimento(movimento);
                    }
                });
            }

            @Override
            protected void updateItem(Void item, boolean vazio) {
                super.updateItem(item, vazio);
                // Empty rows and indices outside the item list give a null movement, which hides
                // the button.
                ExtratoBancario movimento = !vazio && getIndex() >= 0
                        && getIndex() < getTableView().getItems().size()
                        ? getTableView().getItems().get(getIndex()) : null;
                boolean podeConciliar = (despesaEscolhida != null
                        || receitaEscolhida != null)
                        && movimentoDisponivel(movimento);
                boolean podeAgrupar = agrupamentoAtivo
                        && movimentoAgrupavel(movimento);
                // In grouping mode the label depends on membership: Remover for rows already in
                // the group, Adicionar for the rest; otherwise the label is Conciliar.
                botao.setText(podeAgrupar
                        ? movimentosAgrupados.containsKey(
                            movimento.getIdRegistro()) ? "Remover" : "Adicionar"
                        : "Conciliar");
                // Rows that can be neither reconciled nor grouped show no button.
                setGraphic(!podeConciliar && !podeAgrupar ? null : botao);
            }
        });

        // ===== COLUNAS DE DADOS =====
        TableColumn<ExtratoBancario, String> colBanco = new TableColumn<>("Banco");
        TableColumn<ExtratoBancario, LocalDate> colData = new TableColumn<>("Data");
        TableColumn<ExtratoBancario, String> colDescricao = new TableColumn<>("Descrição");
        TableColumn<ExtratoBancario, BigDecimal> colValor = new TableColumn<>("Valor");
        TableColumn<ExtratoBancario, String> colTipo = new TableColumn<>("Tipo");
        TableColumn<ExtratoBancario, Void> colStatus = new TableColumn<>("Status");
        TableColumn<ExtratoBancario, String> colOrigem =
                new TableColumn<>("Origem");
        colOrigem.setCellValueFactory(new PropertyValueFactory<>("origem"));
        colOrigem.setPrefWidth(110);

        // ===== ASSOCIAÇÃO DE PROPRIEDADES =====
        colBanco.setCellValueFactory(new PropertyValueFactory<>("banco"));
        colData.setCellValueFactory(new PropertyValueFactory<>("data"));
        colDescricao.setCellValueFactory(new PropertyValueFactory<>("descricao"));
        colValor.setCellValueFactory(new PropertyValueFactory<>("valor"));
        colTipo.setCellValueFactory(new PropertyValueFactory<>("tipo"));

        // ===== FORMATAÇÃO =====
        FormatGeral.formatoColLocalDate(colData);
        FormatGeral.formatoColDinheiro(colValor);

        // ===== COLUNA DE STATUS =====
        colStatus.setCellFactory(col -> new TableCell<>() {
            private final Button btn = new Button();

            @Override
            protected void updateItem(Void item, boolean empty) {

                super.updateItem(item, empty);

                // Status cell: the service sets the button for the status, the inline style is
                // cleared, and the CONCILIADO pseudo-class is on for any non-null status other
                // than the two not-reconciled ones.
                if (empty) {
                    setGraphic(null);
                } else {
                        ExtratoBancario extrato = getTableView().getItems().get(getIndex());
                        concService.retornoStatus(extrato.getStatus(), btn);
                        btn.setStyle("");
                        // setAll resets the style classes each update, so classes from a previous
                        // row's status do not stay on a reused cell.
                        btn.getStyleClass().setAll("button", "letra-secundaria-h2",
                                "conciliacao-status");
                        btn.pseudoClassStateChanged(
                                CONCILIADO,
                                extrato.getStatus() != null
                                    && extrato.getStatus()
                                        != ExtratoBancario.StatusConciliacaoBancaria.NAO_CONCILIADO
                                    && extrato.getStatus()
                                        != ExtratoBancario.StatusConciliacaoBancaria.NAO_CONCILIADO_MAE);
                        BotoesFinanceiros.ajustarLargura(btn);

                    HBox hbox = new HBox(btn);
                        hbox.setStyle("-fx-alignment: center;");
                    hbox.setMaxWidth(Double.MAX_VALUE);

                    HBox.setHgrow(btn, Priority.ALWAYS);

                    // The handler is rebound on each update so the button always acts on the
                    // record currently in the cell.
                    configurarAcaoConciliar(btn, extrato);

                    // Status buttons are disabled while an expense is being chosen or a group is
                    // being built, but not during a revenue choice.
                    btn.setDisable(despesaEscolhida != null || agrupamentoAtivo);
                    setGraphic(hbox);
                }
            }
        });

        tabela.getColumns().addAll(
                colunaEscolhaMovimento, colBanco, colData, colDescricao,
                colValor, colTipo, colOrigem, colStatus);

        tabela.setRowFactory(tv -> new TableRow<>() {
            {
                // Right-clicking a row that is not selected selects only that row, so the menu
                // acts on it; right-clicking a selected row keeps the multi-row selection.
                setOnContextMenuRequested(evento -> {
                    ExtratoBancario movimento = getItem();
                    if (movimento != null
                            && !getTableView().getSelectionModel()
                                    .isSelected(getIndex())) {
                        getTableView().getSelectionModel()
                                .clearAndSelect(getIndex());
                    }
                });
            }

            @Override
            protected void updateItem(ExtratoBancario item, boolean empty) {
                super.updateItem(item, empty);
                // A row with no value gets neither ENTRADA nor SAIDA; a zero value counts as
                // ENTRADA.
                boolean preenchida = !empty && item != null
                        && item.getValor() != null;
                pseudoClassStateChanged(ENTRADA, preenchida
                        && item.getValor().signum() >= 0);
                pseudoClassStateChanged(SAIDA, preenchida
                        && item.getValor().signum() < 0);
                // AGRUPADO is set only in grouping mode for rows whose id is in the group.
                pseudoClassStateChanged(AGRUPADO, !empty
                        && agrupamentoAtivo
                        && item != null
                        && movimentosAgrupados.containsKey(item.getIdRegistro()));
            }
        });
        colValor.getStyleClass().add("conciliacao-moeda");
        colData.getStyleClass().add("conciliacao-data");

        // Larguras e política de ajuste
        double[] larguras = { 150, 110, 280, 140, 110, 110, 250 };
        for (int i = 0; i < larguras.length; i++) {
            tabela.getColumns().get(i + 1).setMinWidth(larguras[i]);
            tabela.getColumns().get(i + 1).setPrefWidth(larguras[i]);
        }
        tabela.setColumnResizePolicy(TableView.UNCONSTRAINED_RESIZE_POLICY);

        // Descrição takes the table width minus 1010 when the action column shows, otherwise minus
        // 890, but never less than 280; the two amounts differ by the action column's 120. A
        // 1400-wide table gives 390 with the action column and 510 without, and a 1100-wide table
        // in choosing mode stays at 280.
        colDescricao.prefWidthProperty().bind(Bindings.max(280,
                tabela.widthProperty().subtract(Bindings
                        .when(colunaEscolhaMovimento.visibleProperty())
                        .then(1010).otherwise(890))));

        // Vincula a lista filtrada
        tabela.setItems(dadosFiltrados);
    }
    /**
     * Atualiza os campos de total de entradas, saídas e saldo geral.
     */
    private void setarCamposEntradaESaida() {
        // Totals are read from the table, so they follow the filtered rows.
        concService.atualizarTotais(tabela, txEntrada, txSaida, txTotal);
    }

    // =====================================================
    // AÇÕES DE CONCILIAÇÃO
    // =====================================================

    /**
     * Configura o botão de ação para conciliar/desconciliar registros.
     */
    private void configurarAcaoConciliar(Button btn, ExtratoBancario extrato) {
        // Each click calls all five service methods in this order with the row's record and the
        // current controllers.
        btn.setOnAction(event -> {
            concService.consolidado(extrato,
                    tabela.getScene() == null
                            ? null : tabela.getScene().getWindow());
            concService.naoConsolidado(extrato, tabController, juntarContasBancariaController);
            concService.naoConsolidadoMae(extrato, tabController);
            concService.registroFilho(extrato);
            concService.transferencia(extrato);
        });
    }

    // =====================================================
    // OPERAÇÕES AVANÇADAS
    // =====================================================

    /**
     * Realiza transferência bancária entre duas contas.
     */
    private void transferenciaBancaria() {
        ObservableList<ExtratoBancario> selecionados =
                tabela.getSelectionModel().getSelectedItems();

        // Exactly two rows are required, taken in the order the selection list holds them.
        if (selecionados == null || selecionados.size() != 2) {
            Alerta.mostrarInfo(null, "Atenção", "Selecione exatamente dois registros para a transferência.\n" +
                    "Segure o CTRL para selecionar o segundo registro.");
            return;
        }

        ExtratoBancario e1 = selecionados.get(0);
        ExtratoBancario e2 = selecionados.get(1);

        try {
            concService.registrarTransferenciaEntreContas(e1, e2);
            // The same two objects are passed back so their rows are replaced by id and the filter
            // and totals refreshed.
            atualizarExtratoTabela(e1);
            atualizarExtratoTabela(e2);
        } catch (Exception e) {
            Alerta.mostrarAlerta(null,"Erro registro", e.getMessage());
        }
    }

    /**
     * Inicia o modo de agrupamento com os movimentos selecionados na tabela.
     */
    private void juntarRegistros() {

        // Grouping cannot start during an expense choice, another grouping, an open bottom panel
        // or an expense linking.
        if (despesaEscolhida != null || agrupamentoAtivo
                || painelInferior.isVisible() || vinculandoRegistroDespesa) {
            Alerta.mostrarInfo(raizConciliacao.getScene().getWindow(), "Operação em andamento",
                    "Conclua ou cancele a operação atual antes de agrupar movimentos.");
            return;
        }
        // The revenue screen has its own grouping flag, checked so the two groupings do not
        // overlap.
        if (EntradaController.juntandoRegistro) {
            Alerta.mostrarInfo(raizConciliacao.getScene().getWindow(), "Agrupamento em andamento",
                    "Feche o agrupamento da Receita antes de iniciar outro.");
            return;
        }

        List<ExtratoBancario> selecionados =
                List.copyOf(tabela.getSelectionModel().getSelectedItems());
        if (selecionados.isEmpty()) {
            Alerta.mostrarInfo(raizConciliacao.getScene().getWindow(), "Nenhum movimento selecionado",
                    "Selecione na tabela os movimentos que deseja juntar antes de clicar em Agrupar movimentos.");
            return;
        }

        // Every selected row must be groupable; the message lists up to five reasons and counts
        // the rest, so seven unavailable rows show five lines plus "E mais 2".
        List<ExtratoBancario> indisponiveis = selecionados.stream()
                .filter(item -> !movimentoAgrupavel(item)).toList();
        if (!indisponiveis.isEmpty()) {
            String detalhes = indisponiveis.stream().limit(5)
                    .map(item -> "#" + item.getIdRegistro()
                            + " (" + item.getDescricao() + "): "
                            + AgrupamentoMovimentos.motivoIndisponibilidade(item) + ".")
                    .collect(Collectors.joining("\n"));
            if (indisponiveis.size() > 5) {
                detalhes += "\nE mais " + (indisponiveis.size() - 5)
                        + " movimento(s) indisponível(is).";
            }
            Alerta.mostrarAlerta(raizConciliacao.getScene().getWindow(),
                    "Seleção inválida",
                    "Estes movimentos não podem entrar no grupo:\n" + detalhes
                    + "\n\nSelecione apenas movimentos com status NÃO CONCILIADO.");
            return;
        }

        // With two or more rows the merged record is built once as a trial, so validation errors
        // surface before the mode starts; a single row enters the mode and waits for a second.
        if (selecionados.size() >= 2) {
            try {
                AgrupamentoMovimentos.novoRegistro(selecionados);
            } catch (IllegalArgumentException erro) {
                Alerta.mostrarAlerta(raizConciliacao.getScene().getWindow(),
                        "Seleção inválida", erro.getMessage());
                return;
            }
        }

        // The status filter and filters toggle are saved here and put back by cancelarAgrupamento.
        statusAnteriorAgrupamento = cdSt.getSelectionModel().getSelectedIndex();
        filtrosExpandidosAntesAgrupamento =
                alternarPainelFiltros.isSelected();
        agrupamentoAtivo = true;
        juntandoRegistro = true;
        lblResultadoAgrupamento.setVisible(false);
        lblResultadoAgrupamento.setManaged(false);
        // The group is seeded with the selection in selection order, which becomes the card order.
        movimentosAgrupados.clear();
        for (ExtratoBancario movimento : selecionados) {
            movimentosAgrupados.put(movimento.getIdRegistro(), movimento);
        }
        alternarPainelFiltros.setSelected(false);
        atualizarModoTabela();
        // Status index 1 lists only not-reconciled rows; it is selected before the reload so the
        // query uses it.
        cdSt.getSelectionModel().select(1);
        atualizarResumoAgrupamento();
        carregarTabela();
    }

    private void confirmarAgrupamento() {
        // Needs an active group of at least two movements; the confirm button is disabled
        // otherwise.
        if (!agrupamentoAtivo || movimentosAgrupados.size() < 2) return;
        List<ExtratoBancario> selecionados =
                List.copyOf(movimentosAgrupados.values());
        ExtratoBancario novoRegistro;
        int novoId;
        try {
            novoRegistro = AgrupamentoMovimentos.novoRegistro(selecionados);
            // The merged record is built again from the current group and saved; the DAO returns
            // the new record's id.
            novoId = transacaoDAO.juntarRegistros(novoRegistro, selecionados, ESCOLHA);
        } catch (Exception erro) {
            Alerta.mostrarAlerta(raizConciliacao.getScene().getWindow(),
                    "Não foi possível agrupar os movimentos", erro.getMessage());
            // On failure grouping mode stays open with its members and the table is reloaded.
            carregarTabela();
            return;
        }
        // Leaving the mode reloads the table, so the new record can be found in the filtered list
        // and selected if it passes the restored filters.
        cancelarAgrupamento();
        dadosFiltrados.stream()
                .filter(item -> item.getIdRegistro() == novoId)
                .findFirst()
                .ifPresent(item -> {
                    tabela.getSelectionModel().select(item);
                    tabela.scrollTo(item);
                });
        // The result label is shown after leaving the mode and stays visible until a new choice or
        // grouping hides it.
        lblResultadoAgrupamento.setText("Grupo #" + novoId
                + " criado com " + selecionados.size() + " movimentos • "
                + novoRegistro.getBanco() + " • "
                + FormatGeral.formatoDinheiro(novoRegistro.getValor()) + ".");
        lblResultadoAgrupamento.setVisible(true);
        lblResultadoAgrupamento.setManaged(true);
    }
    /**
     * Abre painel para vincular receitas a um extrato bancário.
     */
    public void receitaXconciliacao(ExtratoBancario extrato) {
        // The record is kept so a new movement opened while this panel is visible starts with its
        // values.
        extratoEntradaController = extrato;
        mostrarPainelInferior(fxmlVincularReceitaConciliacao,
                new VincularReceitaConciliacaoController(), extrato);

            ObservableList<ExtratoBancario> selecionados = tabela.getSelectionModel().getSelectedItems();

            // The current table selection is passed to the linking panel right after it is loaded.
            if (selecionados != null) {
                vincularReceitaConciliacaoController.addRegistroSelecionados(selecionados);
            }
        // The service is then given the tabs controller to check the expense linking panel.
        concService.verificarSeEstaAbertoVinculoDespesa(tabController);
    }

}
