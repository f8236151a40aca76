/*
 * Drives the receipts screen of bank movements. It loads rows through a local query built from the
 * date pickers, the bank combo and the status index. The rows go into baseList, and the table
 * shows them through a FilteredList whose predicate the service replaces on every filter pass.
 * After each pass the totals and the counters are recomputed. Besides normal browsing there are
 * two modes that exclude each other: choosing a revenue to reconcile against a chosen bank entry,
 * and grouping movements. Each mode hides the normal action bars and shows the "Ação" column. Each
 * also switches the status filter to "NÃO CONCILIADO", then restores the previous filter state
 * when it ends.
 */
package financeiro.entrada.controller;

import ajuste.layout.service.BotoesTemaInvertido;

import norvotor.ui.util.Alerta;
import norvotor.ui.util.EstadoPaineisSessao;
import norvotor.ui.util.FormatGeral;
import norvotor.ui.util.JanelaAuxiliar;
import norvotor.ui.util.Tempo;

import consultas.execucao.ConsultasLocais;

import financeiro.conciliacao.consulta.ConsultasConciliacao;
import financeiro.conciliacao.controller.ConciliacaoBancariaController;
import financeiro.conciliacao.controller.ConciliacaoController;
import financeiro.conciliacao.controller.ConciliacaoMovController;
import financeiro.conciliacao.controller.JuntarContasBancariaController;
import financeiro.conciliacao.dao.ConciliacaoTransacaoDAO;
import financeiro.conciliacao.model.AgrupamentoMovimentos;
import financeiro.conciliacao.model.ExtratoBancario;
import financeiro.despesa.controller.TabController;
import financeiro.entrada.dao.EntradaDAO;
import financeiro.entrada.model.metodosEntrada;
import financeiro.entrada.servico.ConciliacaoService;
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

public class EntradaController {

    /**
     * Pseudo-classes toggled by the row factory (ENTRADA, SAIDA, AGRUPADO) and the status cell
     * (CONCILIADO), so the stylesheet can colour rows and buttons without changing their style
     * classes.
     */
    private static final PseudoClass ENTRADA = PseudoClass.getPseudoClass("entrada");
    private static final PseudoClass SAIDA = PseudoClass.getPseudoClass("saida");
    private static final PseudoClass CONCILIADO = PseudoClass.getPseudoClass("conciliado");
    private static final PseudoClass AGRUPADO = PseudoClass.getPseudoClass("agrupado");

    @FXML private AnchorPane raizReceitas;
    @FXML private TilePane gradeFiltros;
    @FXML private TilePane gradeTotais;
    @FXML private ToggleButton alternarPainelFiltros;
    @FXML private Label quantidadeMovimentos;
    @FXML private Label lblMovimentoBancario;
    @FXML private Label lblReceitasDisponiveis;
    @FXML private Label mensagemTabelaVazia;
    @FXML private Label lblResultadoAgrupamento;
    @FXML private Label lblMovimentosAgrupados;
    @FXML private Label lblDescricaoAgrupamento;
    @FXML private Label lblBancoAgrupamento;
    @FXML private Label lblDataAgrupamento;
    @FXML private Label lblTipoAgrupamento;
    @FXML private Label lblTotalAgrupamento;
    @FXML private Label lblCalculoAgrupamento;
    @FXML private HBox cabecalhoReceitas;
    @FXML private HBox barraAcoesReceitas;
    @FXML private VBox painelEscolhaReceita;
    @FXML private VBox painelEscolhaAgrupamento;
    @FXML private VBox cartaoResultadoAgrupamento;
    @FXML private TilePane listaMovimentosAgrupados;
    @FXML private Button bCancelarEscolhaReceita;
    @FXML private Button bCancelarAgrupamento;
    @FXML private Button bConfirmarAgrupamento;
    /**
     * Built in configurarTabela, not injected, so it stays null until then;
     * atualizarModoEscolhaReceita dereferences it and must only run after the table is configured.
     */
    private TableColumn<ExtratoBancario, Void> colunaEscolhaReceita;
    /**
     * Non-null exactly while the revenue-choice mode is active; the action cells, the status
     * buttons, the context menu and juntarRegistros all read it to block other operations.
     */
    private ExtratoBancario movimentoBancarioEscolhido;
    /**
     * Status combo index saved when choice mode starts, because the mode forces index 1;
     * encerrarEscolhaReceita selects it again.
     */
    private int statusAnteriorEscolha;
    /**
     * Same role as statusAnteriorEscolha, but for the grouping mode, restored by
     * cancelarAgrupamento.
     */
    private int statusAnteriorAgrupamento;
    /**
     * Whether the filter panel toggle was selected before grouping collapsed it, so
     * cancelarAgrupamento can put it back.
     */
    private boolean filtrosExpandidosAntesAgrupamento;
    private boolean agrupamentoAtivo;
    /**
     * Group members keyed by idRegistro, so a row cannot enter twice. Insertion order fixes the
     * card numbering and the order of terms in the "Cálculo" line. The first value's idBanco is
     * the reference that alternarMovimentoNoGrupo compares new rows against.
     */
    private final Map<Integer, ExtratoBancario> movimentosAgrupados = new LinkedHashMap<>();

    /* ================= SERVICES ================= */

    private final metodosEntrada metodos = new metodosEntrada();
    private final EntradaDAO entradaDAO = new EntradaDAO();
    private final ContextMenu menu = new ContextMenu();
    private final MenuItem itemIncluir = new MenuItem("Incluir registro");
    private final MenuItem itemAlterar = new MenuItem("Alterar registro");
    private final MenuItem itemDeletar = new MenuItem("Deletar registro");
    private final MenuItem itemJuntar = new MenuItem("Juntar registros bancários");
    private final ConciliacaoService concService = new ConciliacaoService();

    /* ================= DADOS E CONTROLLERS ================= */

    private final ObservableList<ExtratoBancario> baseList = FXCollections.observableArrayList();
    /**
     * Starts accepting every row; aplicarFiltro hands it to the service, which sets the real
     * predicate. The table items and the movement counter are both bound to this list, not to
     * baseList.
     */
    private final FilteredList<ExtratoBancario> dadosFiltrados = new FilteredList<>(baseList, p -> true);

    private TabController tabController;
    private JuntarContasBancariaController juntarContasBancariaController;

    /* ================= ESTADO DE AÇÕES ================= */

    public static boolean juntandoRegistro;
    public static boolean vinculandoRegistroDespesa;

    /**
     * Same value handed to the bank registration window, the movement form and the DAO's
     * juntarRegistros call.
     */
    private final int ESCOLHA = 2;

    /* ================= COMPONENTES FXML ================= */

    @FXML private Button botaoBanco;
    @FXML private Button bPesquisar;
    @FXML private Button botaoImportar;
    @FXML private TableView<ExtratoBancario> tabela;
    @FXML private DatePicker txData1;
    @FXML private DatePicker txData2;
    @FXML private ComboBox<String> cdBanco;
    @FXML private ComboBox<String> cdSt;
    @FXML private TextField txFiltro;
    @FXML private TextField txValor;
    @FXML private TextField txValorLiquido;
    @FXML private TextField txTaxa;
    @FXML private Button bNovoLanc;
    @FXML private Button bExcel;
    @FXML private Button bAlterar;
    @FXML private Button bExcluir;
    @FXML private Button bJuntar;

    /* ================= INICIALIZAÇÃO ================= */

    @FXML
    protected void initialize() {
        // Order matters: the combos must be filled before carregarTabela reads them, and
        // configurarTabela must create the Ação column before any mode update touches it.
        configurarLayout();
        inicializarComponentes();
        configurarTabela();
        configurarEventos();
        carregarTabela();
    }

    void configurarLayout() {
        BotoesTemaInvertido.instalar(raizReceitas);
        // Registers the filter toggle with the session panel state under the "receitas-loja" /
        // "filtros" keys.
        new EstadoPaineisSessao("receitas-loja").registrar("filtros", alternarPainelFiltros);
        // Filter grid gets at most 4 columns of at least 185 px; totals grid at most 3 columns of
        // at least 220 px.
        ajustarGrade(gradeFiltros, 4, 185);
        ajustarGrade(gradeTotais, 3, 220);
        listaMovimentosAgrupados.widthProperty().addListener((obs, antes, depois) -> ajustarLarguraCartoesAgrupamento());
        // Recomputed whenever dadosFiltrados changes, with the singular form only for a count of
        // exactly 1.
        quantidadeMovimentos.textProperty().bind(Bindings.createStringBinding(
                () -> dadosFiltrados.size() + (dadosFiltrados.size() == 1 ? " movimento" : " movimentos"),
                dadosFiltrados));
        tabela.getStyleClass().add("letra-secundaria-h2");
    }

    /**
     * Fits as many columns of at least minimo pixels as the width allows, capped at maximo, then
     * splits the width evenly. Example: width 800, hgap 10, minimo 185 gives (800 + 10) / (185 +
     * 10) = 4.15, so 4 columns, each floor((800 - 30) / 4) = 192 px wide.
     */
    private void ajustarGrade(TilePane grade, int maximo, double minimo) {
        Runnable ajustar = () -> {
            double largura = grade.getWidth();
            // Before the first layout pass the width is 0; skipping avoids a zero column count,
            // and the width listener runs again once the pane is sized.
            if (largura <= 0) return;
            int colunas = Math.max(1, Math.min(maximo, (int) ((largura + grade.getHgap()) / (minimo + grade.getHgap()))));
            // For the four-column grid a three-column result is dropped to two, so the layout goes
            // 4, 2, 1. Example: width 600 gives 3, which becomes 2.
            if (maximo == 4 && colunas == 3) colunas = 2;
            grade.setPrefColumns(colunas);
            grade.setPrefTileWidth(Math.max(1, Math.floor((largura - ((colunas - 1) * grade.getHgap())) / colunas)));
        };
        grade.widthProperty().addListener((obs, antes, depois) -> ajustar.run());
        // Runs once immediately in case the pane already has a width when the listener is
        // attached.
        ajustar.run();
    }

    /**
     * Same fitting rule for the group cards, with a 240 px minimum and never more columns than
     * cards, up to 4. Example: 2 cards, width 1000, hgap 10 gives 1010 / 250 = 4, capped to 2
     * columns of 495 px.
     */
    private void ajustarLarguraCartoesAgrupamento() {
        double largura = listaMovimentosAgrupados.getWidth();
        if (largura <= 0) return;
        // An empty card list still counts as 1, so the column count never drops to 0.
        int quantidade = Math.max(1, listaMovimentosAgrupados.getChildren().size());
        int limite = Math.min(quantidade, 4);
        double espacamento = listaMovimentosAgrupados.getHgap();
        int colunas = Math.max(1, Math.min(limite,
                (int) ((largura + espacamento) / (240 + espacamento))));
        listaMovimentosAgrupados.setPrefColumns(colunas);
        listaMovimentosAgrupados.setPrefTileWidth(Math.max(1,
                Math.floor((largura - ((colunas - 1) * espacamento)) / colunas)));
    }

    /**
     * If a grouping is active, the full cancel runs, which also restores the filters and reloads;
     * otherwise only the shared static flag is cleared. In both cases the join controller
     * reference is dropped.
     */
    public void encerrarAgrupamento() {
        if (agrupamentoAtivo) cancelarAgrupamento();
        else juntandoRegistro = false;
        juntarContasBancariaController = null;
    }

    /* ================= CARGA DE DADOS ================= */

    public void carregarTabela() {
        // The status index comes straight from cdSt, so its order (0 all, 1 not reconciled, 2
        // reconciled) is part of the query contract. On any failure the list is emptied and the
        // three totals show a dash instead of stale numbers.
        try {
            List<ExtratoBancario> lista = ConsultasLocais.exigir(
                    ConsultasConciliacao.Extrato.CHAVE,
                    new ConsultasConciliacao.Parametros(
                            txData1.getValue(),
                            txData2.getValue(),
                            cdBanco.getValue(),
                            0,
                            cdSt.getSelectionModel().getSelectedIndex(),
                            ConsultasConciliacao.Origem.RECEITA)).itens();
            // setAll replaces the contents in place, so the FilteredList and the table binding
            // stay attached.
            baseList.setAll(lista);
            // Reapplies the text filter and recomputes the totals and counters for the fresh rows.
            aplicarFiltro();
        } catch (Exception e) {
            baseList.clear();
            txValor.setText("—");
            txValorLiquido.setText("—");
            txTaxa.setText("—");
            Alerta.mostrarAlerta(null, e.getMessage());
        }
    }

    /* ================= AÇÕES COM REGISTROS ================= */

    public boolean iniciarEscolhaReceita(ExtratoBancario movimento) {
        // Only a saved entry with a date, a strictly positive value and an unreconciled status can
        // start the mode; anything else returns false without any message.
        if (movimento == null || movimento.getIdRegistro() <= 0 || movimento.getData() == null
                || movimento.getValor() == null || movimento.getValor().signum() <= 0
                || !statusDisponivel(movimento)) return false;
        // The choice mode, a pending join and the grouping mode exclude each other.
        if (movimentoBancarioEscolhido != null || juntandoRegistro || agrupamentoAtivo) {
            Alerta.mostrarAlerta(raizReceitas.getScene().getWindow(),
                    "Conclua ou cancele a operação em andamento antes de escolher uma receita.");
            return false;
        }

        // Saved before select(1) below overwrites it.
        statusAnteriorEscolha = cdSt.getSelectionModel().getSelectedIndex();
        // Set before carregarTabela, so the reload's aplicarFiltro already fills the "available
        // revenues" counter.
        movimentoBancarioEscolhido = movimento;
        lblMovimentoBancario.setText("Entrada bancária #" + movimento.getIdRegistro()
                + " • " + movimento.getBanco() + " • " + FormatGeral.formatoData(movimento.getData())
                + " • " + movimento.getDescricao() + " • "
                + FormatGeral.formatoDinheiro(movimento.getValor()));
        // Selects the filter-panel toggle while choosing.
        alternarPainelFiltros.setSelected(true);
        atualizarModoEscolhaReceita();
        // Index 1 is "NÃO CONCILIADO" in carregarStatus, so the reload lists only unreconciled
        // rows.
        cdSt.getSelectionModel().select(1);
        carregarTabela();
        return true;
    }

    /**
     * Both the plain and the "MAE" unreconciled states count as available.
     */
    private static boolean statusDisponivel(ExtratoBancario movimento) {
        return movimento.getStatus() == ExtratoBancario.StatusConciliacaoBancaria.NAO_CONCILIADO
                || movimento.getStatus() == ExtratoBancario.StatusConciliacaoBancaria.NAO_CONCILIADO_MAE;
    }

    /**
     * Same rules that iniciarEscolhaReceita applies to the bank entry, applied to a candidate
     * revenue row. A null row yields false, which the Ação cell relies on for empty cells.
     */
    private boolean receitaDisponivel(ExtratoBancario receita) {
        return receita != null && receita.getIdRegistro() > 0 && receita.getData() != null
                && receita.getValor() != null && receita.getValor().signum() > 0 && statusDisponivel(receita);
    }

    /**
     * Renders both modes from the two state fields, so call it after changing either one. In a
     * mode the normal bars are hidden and the context menu is removed, so include, edit and delete
     * cannot run. Selection becomes single and is cleared. refresh forces updateItem on every
     * cell, because the buttons depend on controller state, not on row data.
     */
    private void atualizarModoEscolhaReceita() {
        boolean escolha = movimentoBancarioEscolhido != null;
        boolean agrupamento = agrupamentoAtivo;
        for (Node item : List.of(cabecalhoReceitas, barraAcoesReceitas, gradeTotais)) {
            item.setVisible(!escolha && !agrupamento);
            item.setManaged(!escolha && !agrupamento);
        }
        painelEscolhaReceita.setVisible(escolha);
        painelEscolhaReceita.setManaged(escolha);
        painelEscolhaAgrupamento.setVisible(agrupamento);
        painelEscolhaAgrupamento.setManaged(agrupamento);
        colunaEscolhaReceita.setVisible(escolha || agrupamento);
        tabela.setContextMenu(escolha || agrupamento ? null : menu);
        tabela.getSelectionModel().clearSelection();
        tabela.getSelectionModel().setSelectionMode(escolha || agrupamento
                ? SelectionMode.SINGLE : SelectionMode.MULTIPLE);
        mensagemTabelaVazia.setText(escolha || agrupamento
                ? "Nenhuma receita disponível para os filtros selecionados."
                : "Nenhum movimento encontrado para os filtros selecionados");
        tabela.refresh();
    }

    /**
     * No-op outside choice mode. The field is cleared first so the panel update sees the mode as
     * ended; then the old status is reselected and the rows are reloaded.
     */
    private void encerrarEscolhaReceita() {
        if (movimentoBancarioEscolhido == null) return;
        movimentoBancarioEscolhido = null;
        atualizarModoEscolhaReceita();
        cdSt.getSelectionModel().select(statusAnteriorEscolha);
        carregarTabela();
    }

    private boolean movimentoAgrupavel(ExtratoBancario item) {
        // A null reason from AgrupamentoMovimentos means the row may join a group.
        return AgrupamentoMovimentos.motivoIndisponibilidade(item) == null;
    }

    /**
     * Toggles the row in or out of the group. A row whose idBanco differs from the first member's
     * is refused with an alert; for example, with members from bank 3, a row from bank 5 is not
     * added. Removing the first member makes the next one the reference.
     */
    private void alternarMovimentoNoGrupo(ExtratoBancario movimento) {
        if (!agrupamentoAtivo || !movimentoAgrupavel(movimento)) return;
        int id = movimento.getIdRegistro();
        if (movimentosAgrupados.containsKey(id)) {
            movimentosAgrupados.remove(id);
        } else if (!movimentosAgrupados.isEmpty()
                && movimento.getIdBanco() != movimentosAgrupados.values().iterator().next().getIdBanco()) {
            Alerta.mostrarAlerta(raizReceitas.getScene().getWindow(), "Origem diferente",
                    "Todos os movimentos do grupo devem pertencer ao mesmo banco ou à mesma forma de recebimento.");
            return;
        } else {
            movimentosAgrupados.put(id, movimento);
        }
        atualizarResumoAgrupamento();
        tabela.refresh();
    }

    /**
     * Rebuilds every card from the map, numbered from 1. With fewer than 2 members the result card
     * is hidden and confirm is disabled. From 2 members on, a preview record is built from the
     * members and its fields are shown.
     */
    private void atualizarResumoAgrupamento() {
        int quantidade = movimentosAgrupados.size();
        listaMovimentosAgrupados.getChildren().clear();
        int indice = 0;
        for (ExtratoBancario movimento : movimentosAgrupados.values()) {
            listaMovimentosAgrupados.getChildren().add(criarCartaoMovimento(movimento, ++indice));
        }
        ajustarLarguraCartoesAgrupamento();
        if (quantidade < 2) {
            lblMovimentosAgrupados.setText(quantidade == 0
                    ? "Escolha pelo menos dois movimentos não conciliados do mesmo banco na tabela acima."
                    : "Escolha mais um movimento do mesmo banco na tabela acima.");
            cartaoResultadoAgrupamento.setVisible(false);
            cartaoResultadoAgrupamento.setManaged(false);
        } else {
            ExtratoBancario novoRegistro = AgrupamentoMovimentos.novoRegistro(List.copyOf(movimentosAgrupados.values()));
            lblMovimentosAgrupados.setText(quantidade + " movimentos selecionados. "
                    + "Confira os cards e o resultado antes de confirmar.");
            lblDescricaoAgrupamento.setText(novoRegistro.getDescricao());
            lblBancoAgrupamento.setText(novoRegistro.getBanco());
            lblDataAgrupamento.setText(FormatGeral.formatoData(novoRegistro.getData()));
            lblTipoAgrupamento.setText(novoRegistro.getTipo());
            lblTotalAgrupamento.setText(FormatGeral.formatoDinheiro(novoRegistro.getValor()));
            // Lists each member's value in map order, wrapping negatives in parentheses, joined by
            // " + ". The right side is the preview record's formatted value, taken from the label,
            // not a sum computed here.
            lblCalculoAgrupamento.setText("Cálculo: " + movimentosAgrupados.values().stream()
                    .map(item -> item.getValor().signum() < 0
                            ? "(" + FormatGeral.formatoDinheiro(item.getValor()) + ")"
                            : FormatGeral.formatoDinheiro(item.getValor()))
                    .collect(Collectors.joining(" + ")) + " = "
                    + lblTotalAgrupamento.getText());
            cartaoResultadoAgrupamento.setVisible(true);
            cartaoResultadoAgrupamento.setManaged(true);
        }
        // Confirming needs at least two members, matching the guard in confirmarAgrupamento.
        bConfirmarAgrupamento.setDisable(quantidade < 2);
    }

    /**
     * Builds one card: a title with the order and id next to the highlighted value, then the
     * description and the date with the bank. A null or blank description shows "Sem descrição".
     */
    private VBox criarCartaoMovimento(ExtratoBancario movimento, int ordem) {
        VBox cartao = new VBox(2);
        cartao.setMaxWidth(Double.MAX_VALUE);
        cartao.getStyleClass().add("receitas-card-movimento");
        Label titulo = new Label("Movimento " + ordem + " • #" + movimento.getIdRegistro());
        titulo.getStyleClass().add("letra-secundaria-h2");
        Label detalhe = new Label(movimento.getDescricao() == null || movimento.getDescricao().isBlank()
                ? "Sem descrição" : movimento.getDescricao());
        detalhe.setWrapText(true);
        detalhe.getStyleClass().add("letra-secundaria-h2");
        Label data = new Label(FormatGeral.formatoData(movimento.getData()) + "  •  "
                + movimento.getBanco());
        data.setWrapText(true);
        data.getStyleClass().add("letra-secundaria-h2");
        Label valor = new Label(FormatGeral.formatoDinheiro(movimento.getValor()));
        valor.getStyleClass().addAll("letra-secundaria-h2", "receitas-card-destaque");
        HBox cabecalho = new HBox(8, titulo, valor);
        cabecalho.setAlignment(Pos.CENTER_LEFT);
        cartao.getChildren().addAll(cabecalho, detalhe, data);
        return cartao;
    }

    /**
     * No-op unless grouping. The static flag and join reference are cleared too, and
     * agrupamentoAtivo is set false before the panel update, so the normal bars come back. The
     * status index and filter toggle are then restored, and the rows reloaded.
     */
    private void cancelarAgrupamento() {
        if (!agrupamentoAtivo) return;
        agrupamentoAtivo = false;
        juntandoRegistro = false;
        juntarContasBancariaController = null;
        movimentosAgrupados.clear();
        atualizarModoEscolhaReceita();
        cdSt.getSelectionModel().select(statusAnteriorAgrupamento);
        alternarPainelFiltros.setSelected(filtrosExpandidosAntesAgrupamento);
        carregarTabela();
    }

    /**
     * The fee is the revenue minus the bank entry. Example: revenue 100.00 and entry 97.50 give
     * 2.50. An entry of 105.00 gives -5.00, which is refused before any confirmation.
     */
    private void conciliarReceita(ExtratoBancario receita) {
        ExtratoBancario movimento = movimentoBancarioEscolhido;
        if (movimento == null || !receitaDisponivel(receita)) return;

        BigDecimal taxa = receita.getValor().subtract(movimento.getValor());
        if (taxa.signum() < 0) {
            Alerta.mostrarAlerta(raizReceitas.getScene().getWindow(),
                    "A entrada bancária não pode ser maior que a receita selecionada.");
            return;
        }

        String pergunta = "Conciliar a entrada bancária #" + movimento.getIdRegistro()
                + " com a receita #" + receita.getIdRegistro() + "?\n\n"
                + "Entrada bancária: " + FormatGeral.formatoDinheiro(movimento.getValor()) + "\n"
                + "Receita: " + FormatGeral.formatoDinheiro(receita.getValor()) + "\n"
                + "Taxa/diferença: " + FormatGeral.formatoDinheiro(taxa) + ".";
        // Nothing is written unless the user confirms the summary with both values and the fee.
        if (!Alerta.confirmar(raizReceitas.getScene().getWindow(), pergunta)) return;

        try {
            new ConciliacaoTransacaoDAO().conciliarReceitas(movimento.getIdRegistro(),
                    List.of(receita.getIdRegistro()), taxa);
        } catch (Exception erro) {
            // On a DAO failure the mode stays active and the rows are reloaded, so the table
            // reflects what is actually stored.
            Alerta.mostrarAlerta(raizReceitas.getScene().getWindow(),
                    "Não foi possível conciliar a receita: " + erro.getMessage());
            carregarTabela();
            return;
        }

        // On success the mode ends, which reloads this table, and the conciliation tab's table is
        // refreshed when one is reachable.
        encerrarEscolhaReceita();
        if (tabController != null && tabController.getConciliacaoController() != null) {
            tabController.getConciliacaoController().carregarTabela();
        }
    }

    /**
     * Reads baseList, so the text filter is ignored, and keeps only plain NAO_CONCILIADO rows;
     * "MAE" rows are left out.
     */
    public List<ExtratoBancario> getReceitasNaoConciliadas() {
        return baseList.stream()
                .filter(item -> item.getStatus() == ExtratoBancario.StatusConciliacaoBancaria.NAO_CONCILIADO)
                .toList();
    }

    /* ================= ATUALIZAÇÃO DE OBJETOS ================= */

    public void setTabController(TabController tabController) {
        this.tabController = tabController;
    }

    /**
     * Replaces the first row with the same idRegistro; if none matches, nothing is replaced but
     * the filter and totals are still recomputed. The argument must not be null, since its id is
     * read.
     */
    public void atualizarExtratoTabela(ExtratoBancario extratoAtualizado) {
        if (baseList == null) return;
        for (int i = 0; i < baseList.size(); i++) {
            ExtratoBancario item = baseList.get(i);
            if (item.getIdRegistro() == extratoAtualizado.getIdRegistro()) {
                baseList.set(i, extratoAtualizado);
                break;
            }
        }
        aplicarFiltro();
    }

    /**
     * Same behaviour as atualizarExtratoTabela.
     */
    public void atualizarObjetoTabela(ExtratoBancario extratoAtualizado) {
        if (baseList == null) return;
        for (int i = 0; i < baseList.size(); i++) {
            ExtratoBancario item = baseList.get(i);
            if (item.getIdRegistro() == extratoAtualizado.getIdRegistro()) {
                baseList.set(i, extratoAtualizado);
                break;
            }
        }
        aplicarFiltro();
    }

    /**
     * Adds the row only when its date falls inside the picker range, both ends inclusive. Example:
     * with a range from the 1st of one month to the 1st of the next, a row dated on the later 1st
     * is added. Both pickers must hold a value, since compareTo is called on them.
     */
    public void adicionarObjetoTabela(ExtratoBancario novoExtrato) {
        if (baseList == null || novoExtrato.getData() == null) return;

        LocalDate dataInicio = txData1.getValue();
        LocalDate dataFim = txData2.getValue();
        if (novoExtrato.getData().compareTo(dataInicio) >= 0 &&
                novoExtrato.getData().compareTo(dataFim) <= 0) {
            baseList.add(novoExtrato);
            aplicarFiltro();
        }
    }

    /* ================= INICIALIZAÇÕES ================= */

    private void inicializarComponentes() {
        // The end date set by Tempo is then overridden to one month from today.
        Tempo.inicializarDatas(txData1, txData2, 1, 1);
        txData2.setValue(LocalDate.now().plusMonths(1));

        menu.getItems().addAll(itemIncluir, itemAlterar, itemDeletar, itemJuntar);
        // Menu installed for the normal mode; atualizarModoEscolhaReceita removes it in the other
        // modes and puts it back afterwards.
        tabela.setContextMenu(menu);
        tabela.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);

        // The totals are read-only; the service fills them on every filter pass.
        txValor.setEditable(false);
        txValorLiquido.setEditable(false);
        txTaxa.setEditable(false);

        carregarBanco();
        carregarStatus();
    }

    private void carregarStatus() {
        // The order is relied on elsewhere: index 1 is forced in both modes, and the index is sent
        // to the query.
        cdSt.getItems().addAll("Todos os status", "NÃO CONCILIADO", "CONCILIADO");
        cdSt.getSelectionModel().selectFirst();
    }

    private void carregarBanco() {
        List<String> listaBanco = ConsultasLocais.exigir(
                ConsultasConciliacao.Opcoes.CHAVE,
                new ConsultasConciliacao.OpcoesParametros(ConsultasConciliacao.Origem.RECEITA)
        ).nomes();

        // An empty or null query result still leaves one entry, so the combo always has a
        // selection to pass to the query.
        if (listaBanco == null || listaBanco.isEmpty()) {
            listaBanco = List.of("Todos os bancos");
        }
        cdBanco.setItems(FXCollections.observableArrayList(listaBanco));
        cdBanco.getSelectionModel().selectFirst();
    }

    /* ================= FILTROS ================= */

    private void aplicarFiltro() {
        // Null text counts as no filter; the text is lowercased and trimmed before the service
        // applies it.
        String filtro = txFiltro.getText() == null ? "" : txFiltro.getText().toLowerCase().trim();
        concService.aplicarFiltro(dadosFiltrados, filtro);
        setarCamposEntradaESaida();
        // Only in choice mode: counts the visible rows that pass receitaDisponivel.
        if (movimentoBancarioEscolhido != null) {
            long disponiveis = dadosFiltrados.stream().filter(this::receitaDisponivel).count();
            lblReceitasDisponiveis.setText(disponiveis
                    + " receita(s) disponível(is). Use Conciliar na linha desejada.");
        }
        // Rebuilds the group cards after every reload or filter change.
        if (agrupamentoAtivo) atualizarResumoAgrupamento();
    }

    void configurarEventos() {
        bCancelarEscolhaReceita.setOnAction(e -> encerrarEscolhaReceita());
        bCancelarAgrupamento.setOnAction(e -> cancelarAgrupamento());
        bConfirmarAgrupamento.setOnAction(e -> confirmarAgrupamento());

        // Filters on every keystroke without querying again; only bPesquisar reloads from the
        // query.
        txFiltro.textProperty().addListener((obs, oldVal, newVal) -> aplicarFiltro());

        botaoBanco.setOnAction(e -> abrirCadastroBanco());
        bPesquisar.setOnAction(e -> carregarTabela());
        bNovoLanc.setOnAction(e -> abrirJanelaMovimento());
        botaoImportar.setOnAction(e -> abrirJanelaRegra());
        bExcel.setOnAction(e -> concService.exportarTabelaParaCSV(tabela, dadosFiltrados));
        // Edits act on a single selected row; in multiple selection mode this is the focused one.
        bAlterar.setOnAction(e -> abrirJanelaAlterar(tabela.getSelectionModel().getSelectedItem()));
        bExcluir.setOnAction(e -> deletarMovimentosSelecionados());
        bJuntar.setOnAction(e -> juntarRegistros());

        itemIncluir.setOnAction(e -> abrirJanelaMovimento());
        itemAlterar.setOnAction(e -> abrirJanelaAlterar(tabela.getSelectionModel().getSelectedItem()));
        itemDeletar.setOnAction(e -> deletarMovimentosSelecionados());
        itemJuntar.setOnAction(e -> juntarRegistros());

        // Forwards a newly selected unreconciled row only while a join controller reference is
        // held.
        tabela.getSelectionModel().selectedItemProperty().addListener((obs, antigo, novo) -> {
            if (novo != null && juntarContasBancariaController != null &&
                    novo.getStatus() == ExtratoBancario.StatusConciliacaoBancaria.NAO_CONCILIADO) {
                juntarContasBancariaController.setarExtratoParaAdicionar(novo);
            }
        });
    }

    /* ================= AÇÕES DE UI ================= */

    private void abrirCadastroBanco() {
        // Opens the bank registration window scaled to this window and passes ESCOLHA to its
        // controller. A loading failure is shown as an alert instead of propagating.
        Stage origem = (Stage) raizReceitas.getScene().getWindow();
        try {
            new JanelaAuxiliar(origem).showComEscalaDaOrigem("Cadastro de Banco",
                    "/fxml/financeiro/conciliacao/CadastroBanco.fxml",
                    (ConciliacaoBancariaController ctrl) -> ctrl.setEscolha(ESCOLHA));
        } catch (Exception erro) {
            Alerta.mostrarAlerta(origem, "Não foi possível abrir o cadastro de banco", erro.getMessage());
        }
    }

    private void abrirJanelaMovimento() {
        // Gives the movement form a reference to this controller before it is shown.
        abrirFormularioMovimento(ctrl -> {
            ctrl.setPassandoController(null, this);
            ctrl.setEscolha(ESCOLHA);
        });
    }

    private void abrirJanelaAlterar(ExtratoBancario selecionado) {
        if (selecionado == null) {
            Alerta.mostrarInfo(null, "Atenção", "Selecione uma movimentação para alterar.");
            return;
        }
        // Only plain NAO_CONCILIADO rows can be edited; "MAE" and reconciled rows get the "already
        // linked" alert.
        if (selecionado.getStatus() == ExtratoBancario.StatusConciliacaoBancaria.NAO_CONCILIADO) {
            abrirFormularioMovimento(ctrl -> {
                ctrl.setPassandoController(null, this);
                ctrl.setEscolha(ESCOLHA);
                ctrl.carregarDadosParaEdicao(selecionado);
            });
        } else {
            Alerta.mostrarAlerta(null, "Operação não permitida, pois o registro já está vinculado.");
        }
    }

    /**
     * Shared opener for new and edited movements; the configurator runs on the form's controller,
     * and the title is the same in both cases.
     */
    private void abrirFormularioMovimento(Consumer<ConciliacaoMovController> configurador) {
        Stage origem = (Stage) raizReceitas.getScene().getWindow();
        try {
            new JanelaAuxiliar(origem).showComEscalaDaOrigem("Incluir Movimento",
                    "/fxml/financeiro/conciliacao/ConciliacaoMov.fxml",
                    configurador);
        } catch (Exception erro) {
            Alerta.mostrarAlerta(origem, "Não foi possível abrir o movimento", erro.getMessage());
        }
    }

    private void deletarMovimentosSelecionados() {
        // Works on every selected row, which is allowed because normal mode uses multiple
        // selection.
        ObservableList<ExtratoBancario> selecionados = tabela.getSelectionModel().getSelectedItems();
        if (selecionados == null || selecionados.isEmpty()) {
            Alerta.mostrarInfo(null, "Atenção", "Selecione um ou mais itens para excluir.");
            return;
        }

        Alert confirmacao = new Alert(Alert.AlertType.CONFIRMATION);
        confirmacao.setTitle("Confirmação");
        confirmacao.setHeaderText("Excluir movimentações?");
        confirmacao.setContentText("Deseja excluir " + selecionados.size() + " movimentação(ões)?");

        confirmacao.showAndWait().ifPresent(btn -> {
            if (btn == ButtonType.OK) {
                try {
                    // The DAO receives the live selection list. After success both this table and
                    // the conciliation tab's table are reloaded; on failure neither is.
                    entradaDAO.excluirMovimentacao(selecionados);
                    Alerta.mostrarInfo(null, "Sucesso", "Movimentações excluídas e vínculos desfeitos com sucesso.");
                    carregarTabela();
                    if (tabController != null && tabController.getConciliacaoController() != null) {
                        tabController.getConciliacaoController().carregarTabela();
                    }
                } catch (Exception e) {
                    Alerta.mostrarAlerta(null, "Não foi possível excluir as movimentações", e.getMessage());
                }
            }
        });
    }

    /* ================= TABELA ================= */

    @SuppressWarnings("unchecked")
    void configurarTabela() {
        // Any columns declared in FXML are dropped; the table is built entirely here.
        tabela.getColumns().clear();

        colunaEscolhaReceita = new TableColumn<>("Ação");
        colunaEscolhaReceita.setMinWidth(120);
        colunaEscolhaReceita.setPrefWidth(120);
        colunaEscolhaReceita.setVisible(false);
        // One reused button per cell. The click reads the row at the cell's current index, so it
        // acts on whatever row the cell shows at that moment. Grouping mode toggles membership;
        // otherwise it reconciles.
        colunaEscolhaReceita.setCellFactory(col -> new TableCell<>() {
            private final Button botao = new Button("Conciliar");

            {
                botao.getStyleClass().addAll("botao", "botao-invertido", "letra-secundaria-h2");
                botao.setMaxWidth(Double.MAX_VALUE);
                botao.setOnAction(e -> {
                    ExtratoBancario movimento = getTableView().getItems().get(getIndex());
                    if (agrupamentoAtivo) alternarMovimentoNoGrupo(movimento);
                    else conciliarReceita(movimento);
                });
            }

            @Override
            protected void updateItem(Void item, boolean vazio) {
                super.updateItem(item, vazio);
                // The index is bounds-checked because cells can be updated while pointing past the
                // end of the list.
                ExtratoBancario receita = vazio || getIndex() < 0
                        || getIndex() >= getTableView().getItems().size()
                        ? null : getTableView().getItems().get(getIndex());
                boolean podeConciliar = movimentoBancarioEscolhido != null && receitaDisponivel(receita);
                boolean podeAgrupar = agrupamentoAtivo && movimentoAgrupavel(receita);
                // In grouping mode the label reflects membership; otherwise it stays "Conciliar".
                botao.setText(podeAgrupar
                        ? (movimentosAgrupados.containsKey(receita.getIdRegistro()) ? "Remover" : "Adicionar")
                        : "Conciliar");
                // The button appears only for rows that can be acted on in the current mode.
                setGraphic(podeConciliar || podeAgrupar ? botao : null);
            }
        });

        TableColumn<ExtratoBancario, String> colBanco = new TableColumn<>("Banco");
        TableColumn<ExtratoBancario, LocalDate> colData = new TableColumn<>("Data");
        TableColumn<ExtratoBancario, String> colDescricao = new TableColumn<>("Descrição");
        TableColumn<ExtratoBancario, BigDecimal> colValor = new TableColumn<>("Valor");
        TableColumn<ExtratoBancario, String> colTipo = new TableColumn<>("Tipo");
        TableColumn<ExtratoBancario, Void> colStatus = new TableColumn<>("Status");
        TableColumn<ExtratoBancario, BigDecimal> colTaxa = new TableColumn<>("Taxa");
        TableColumn<ExtratoBancario, BigDecimal> colValorTotal = new TableColumn<>("Valor Líquido");

        colBanco.setCellValueFactory(new PropertyValueFactory<>("banco"));
        colData.setCellValueFactory(new PropertyValueFactory<>("data"));
        colDescricao.setCellValueFactory(new PropertyValueFactory<>("descricao"));
        colValor.setCellValueFactory(new PropertyValueFactory<>("valor"));
        colTipo.setCellValueFactory(new PropertyValueFactory<>("tipo"));
        colTaxa.setCellValueFactory(new PropertyValueFactory<>("taxa"));
        colValorTotal.setCellValueFactory(new PropertyValueFactory<>("ValorLiquido"));

        FormatGeral.formatoColLocalDate(colData);
        FormatGeral.formatoColDinheiro(colValor);
        FormatGeral.formatoColDinheiro(colTaxa);
        FormatGeral.formatoColDinheiro(colValorTotal);

        colStatus.setCellFactory(col -> new TableCell<>() {
            private final Button btn = new Button();

            @Override
            protected void updateItem(Void item, boolean empty) {
                super.updateItem(item, empty);
                if (empty) {
                    setGraphic(null);
                } else {
                    ExtratoBancario extrato = getTableView().getItems().get(getIndex());
                    // The service sets the button for the status. Then the inline style is reset
                    // and the style classes are replaced, which keeps the look uniform.
                    concService.retornoStatus(extrato.getStatus(), btn);
                    btn.setStyle("");
                    btn.getStyleClass().setAll("button", "letra-secundaria-h2", "receitas-status");
                    // Marked reconciled for any non-null status other than the two unreconciled
                    // states.
                    btn.pseudoClassStateChanged(CONCILIADO,
                            extrato.getStatus() != null
                                    && extrato.getStatus() != ExtratoBancario.StatusConciliacaoBancaria.NAO_CONCILIADO
                                    && extrato.getStatus() != ExtratoBancario.StatusConciliacaoBancaria.NAO_CONCILIADO_MAE);

                    BotoesFinanceiros.ajustarLargura(btn);
                    // Status buttons are disabled in both modes, and configurarAcaoConciliar
                    // ignores clicks then too.
                    btn.setDisable(movimentoBancarioEscolhido != null || agrupamentoAtivo);
                    HBox hbox = new HBox(btn);
                    hbox.setStyle("-fx-alignment: center;");
                    hbox.setMaxWidth(Double.MAX_VALUE);
                    HBox.setHgrow(btn, Priority.ALWAYS);

                    // The handler is reassigned on every update, because the cell is reused for
                    // different rows.
                    configurarAcaoConciliar(btn, extrato);
                    setGraphic(hbox);
                }
            }
        });

        tabela.getColumns().addAll(colunaEscolhaReceita, colBanco, colData, colDescricao, colValor,
                colTipo, colStatus, colTaxa, colValorTotal);
        tabela.setRowFactory(tv -> new TableRow<>() {
            @Override
            protected void updateItem(ExtratoBancario item, boolean empty) {
                super.updateItem(item, empty);
                boolean preenchida = !empty && item != null && item.getValor() != null;
                // A value of zero counts as an entry; only strictly negative values are marked as
                // exits.
                pseudoClassStateChanged(ENTRADA, preenchida && item.getValor().signum() >= 0);
                pseudoClassStateChanged(SAIDA, preenchida && item.getValor().signum() < 0);
                pseudoClassStateChanged(AGRUPADO, preenchida && agrupamentoAtivo
                        && movimentosAgrupados.containsKey(item.getIdRegistro()));
            }
        });

        for (TableColumn<ExtratoBancario, BigDecimal> coluna : List.of(colValor, colTaxa, colValorTotal)) {
            coluna.getStyleClass().add("receitas-moeda");
        }
        colData.getStyleClass().add("receitas-data");

        // Widths for columns 1 to 8 in insertion order (Banco, Data, Descrição, Valor, Tipo,
        // Status, Taxa, Valor Líquido); index 0, the Ação column, keeps its own 120.
        double[] larguras = {150, 110, 280, 140, 110, 250, 120, 140};
        for (int i = 0; i < larguras.length; i++) {
            tabela.getColumns().get(i + 1).setMinWidth(larguras[i]);
            tabela.getColumns().get(i + 1).setPrefWidth(larguras[i]);
        }
        // Columns keep their set widths instead of being squeezed to fit the table.
        tabela.setColumnResizePolicy(TableView.UNCONSTRAINED_RESIZE_POLICY);
        // Descrição takes the table width minus 1040, minus 120 more when Ação is visible, but
        // never less than 280. Example: a 1500 px table gives 460, or 340 in a mode; a 1300 px
        // table gives 260, raised to 280.
        colDescricao.prefWidthProperty().bind(Bindings.max(280,
                tabela.widthProperty()
                        .subtract(1040)
                        .subtract(Bindings.when(colunaEscolhaReceita.visibleProperty()).then(120).otherwise(0))));

        // The table shows the filtered view; baseList is never set on it directly.
        tabela.setItems(dadosFiltrados);
    }

    private void setarCamposEntradaESaida() {
        // Totals are computed by the service from the table.
        concService.atualizarTotais(tabela, txValor, txValorLiquido, txTaxa);
    }

    private void configurarAcaoConciliar(Button btn, ExtratoBancario extrato) {
        // All five service calls run on every click; this code does no status check of its own.
        btn.setOnAction(evt -> {
            if (movimentoBancarioEscolhido != null || agrupamentoAtivo) return;
            // The window is null when the table is not in a scene.
            concService.consolidado(extrato, tabela.getScene() == null ? null : tabela.getScene().getWindow());
            concService.naoConsolidado(extrato, tabController, juntarContasBancariaController);
            concService.naoConsolidadoMae(extrato, tabController);
            concService.registroFilho(extrato);
            concService.transferencia(extrato);
        });
    }

    /**
     * Checks run in order: a busy mode here, a grouping on the Conciliação screen, an empty
     * selection, ineligible rows, then a test build of the group record. A single selected row is
     * accepted, and the user adds more from the table.
     */
    private void juntarRegistros() {
        if (movimentoBancarioEscolhido != null || agrupamentoAtivo || juntandoRegistro) {
            Alerta.mostrarInfo(raizReceitas.getScene().getWindow(), "Operação em andamento",
                    "Conclua ou cancele a operação atual antes de agrupar movimentos.");
            return;
        }
        if (ConciliacaoController.juntandoRegistro) {
            Alerta.mostrarInfo(raizReceitas.getScene().getWindow(), "Agrupamento em andamento",
                    "Feche o agrupamento da Conciliação antes de iniciar outro.");
            return;
        }

        // Snapshot of the selection, independent of the changes to the selection made later on.
        List<ExtratoBancario> selecionados = List.copyOf(tabela.getSelectionModel().getSelectedItems());
        if (selecionados.isEmpty()) {
            Alerta.mostrarInfo(raizReceitas.getScene().getWindow(), "Nenhum movimento selecionado",
                    "Selecione na tabela os movimentos que deseja juntar antes de clicar em Agrupar movimentos.");
            return;
        }
        List<ExtratoBancario> indisponiveis = selecionados.stream()
                .filter(item -> !movimentoAgrupavel(item))
                .toList();
        if (!indisponiveis.isEmpty()) {
            // Shows at most 5 reasons; for example, 7 ineligible rows give 5 lines plus "E mais
            // 2".
            String detalhes = indisponiveis.stream().limit(5)
                    .map(item -> "#" + item.getIdRegistro() + " (" + item.getDescricao() + "): "
                            + AgrupamentoMovimentos.motivoIndisponibilidade(item) + ".")
                    .collect(Collectors.joining("\n"));
            if (indisponiveis.size() > 5) {
                detalhes += "\nE mais " + (indisponiveis.size() - 5) + " movimento(s) indisponível(is).";
            }
            Alerta.mostrarAlerta(raizReceitas.getScene().getWindow(), "Seleção inválida",
                    "Estes movimentos não podem entrar no grupo:\n" + detalhes
                            + "\n\nConfira os motivos acima e escolha movimentos disponíveis para agrupamento.");
            return;
        }

        // For two or more rows, a trial build catches combinations AgrupamentoMovimentos rejects,
        // before any state changes.
        if (selecionados.size() >= 2) {
            try {
                AgrupamentoMovimentos.novoRegistro(selecionados);
            } catch (IllegalArgumentException erro) {
                Alerta.mostrarAlerta(raizReceitas.getScene().getWindow(), "Seleção inválida", erro.getMessage());
                return;
            }
        }

        // State is saved before the mode changes it, so cancelarAgrupamento can restore it.
        statusAnteriorAgrupamento = cdSt.getSelectionModel().getSelectedIndex();
        filtrosExpandidosAntesAgrupamento = alternarPainelFiltros.isSelected();
        agrupamentoAtivo = true;
        juntandoRegistro = true;
        // Hides the result of an earlier group, which confirmarAgrupamento left visible.
        lblResultadoAgrupamento.setVisible(false);
        lblResultadoAgrupamento.setManaged(false);
        movimentosAgrupados.clear();
        for (ExtratoBancario movimento : selecionados) {
            movimentosAgrupados.put(movimento.getIdRegistro(), movimento);
        }
        // Collapses the filter panel during grouping.
        alternarPainelFiltros.setSelected(false);
        atualizarModoEscolhaReceita();
        cdSt.getSelectionModel().select(1);
        atualizarResumoAgrupamento();
        // Reload with the status index 1 just selected; aplicarFiltro then refreshes the cards,
        // since agrupamentoAtivo is already true.
        carregarTabela();
    }

    /**
     * The group record is built again from the current members, in insertion order, and the DAO
     * returns the new id. On failure the mode stays active and the rows reload.
     */
    private void confirmarAgrupamento() {
        if (!agrupamentoAtivo || movimentosAgrupados.size() < 2) return;
        List<ExtratoBancario> selecionados = List.copyOf(movimentosAgrupados.values());
        ExtratoBancario novoRegistro;
        int novoId;
        try {
            novoRegistro = AgrupamentoMovimentos.novoRegistro(selecionados);
            novoId = new ConciliacaoTransacaoDAO().juntarRegistros(novoRegistro, selecionados, ESCOLHA);
        } catch (Exception erro) {
            Alerta.mostrarAlerta(raizReceitas.getScene().getWindow(),
                    "Não foi possível agrupar os movimentos", erro.getMessage());
            carregarTabela();
            return;
        }

        // Leaves the mode and reloads with the restored filters. The new row is selected and
        // scrolled to only if those filters include it.
        cancelarAgrupamento();
        dadosFiltrados.stream()
                .filter(item -> item.getIdRegistro() == novoId)
                .findFirst()
                .ifPresent(item -> {
                    tabela.getSelectionModel().select(item);
                    tabela.scrollTo(item);
                });
        // Set after cancelarAgrupamento, which does not touch this label, so the result stays
        // visible until the next grouping starts.
        lblResultadoAgrupamento.setText("Grupo #" + novoId + " criado com "
                + selecionados.size() + " movimentos • " + novoRegistro.getBanco()
                + " • " + FormatGeral.formatoDinheiro(novoRegistro.getValor()) + ".");
        lblResultadoAgrupamento.setVisible(true);
        lblResultadoAgrupamento.setManaged(true);
    }

    /* ================= AÇÕES EXTERNAS ================= */

    private void abrirJanelaRegra() {
        // Opens the automation rule window without a controller configurator; a loading failure is
        // shown as an alert.
        Stage origem = (Stage) raizReceitas.getScene().getWindow();
        try {
            new JanelaAuxiliar(origem).showComEscalaDaOrigem("Regra automação",
                    "/fxml/financeiro/entrada/RegraEntrada.fxml");
        } catch (Exception erro) {
            Alerta.mostrarAlerta(origem, "Não foi possível abrir a regra de automação", erro.getMessage());
        }
    }

}
