/*
 * Drives the accounts-payable screen. Each query through ConsultasLocais fills baseList with
 * expenses, attaches bank text to reconciled ones and refreshes the summary totals, and the table
 * shows baseList through the text-filtered dadosFiltrados. In reconciliation mode, entered with
 * painelInferiorVisible(true) once a bank movement and TabController have been set, the table
 * instead shows its own filtered list and a per-row button that ties an expense to that outgoing
 * movement. Dialogs for creating, editing, paying and deleting expenses call back into this
 * controller. They either reload everything or patch single rows in baseList.
 */
package financeiro.despesa.controller;

import ajuste.layout.service.BotoesTemaInvertido;
import ajuste.layout.service.CssLoader;

import norvotor.ui.layout.controller.TituloSubTituloController;
import norvotor.ui.util.Alerta;
import norvotor.ui.util.AvisoPlanoVersaoFree;
import norvotor.ui.util.EstadoPaineisSessao;
import norvotor.ui.util.FormatGeral;
import norvotor.ui.util.Janela;
import norvotor.ui.util.JanelaAuxiliar;
import norvotor.ui.util.ModoVisualFreeController;
import norvotor.ui.util.Tempo;

import consultas.execucao.ConsultasLocais;

import financeiro.conciliacao.controller.ConciliacaoController;
import financeiro.conciliacao.dao.ConciliacaoTransacaoDAO;
import financeiro.conciliacao.model.ExtratoBancario;
import financeiro.despesa.consulta.ConsultaContasPagar;
import financeiro.despesa.dao.ContasPGDAO;
import financeiro.despesa.model.ArvoreCategoria;
import financeiro.despesa.model.CompetenciaDespesa;
import financeiro.despesa.model.ContasPGObjeto;
import financeiro.despesa.model.DataReferenciaDespesa;
import financeiro.despesa.model.ResumoDespesas;
import financeiro.entrada.controller.EntradaController;

import fiscal.nfe.Duplicata;

import java.io.File;
import java.io.PrintWriter;
import java.math.BigDecimal;
import java.net.URL;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.ResourceBundle;

import javafx.beans.binding.Bindings;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.css.PseudoClass;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.Parent;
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
import javafx.scene.control.Tooltip;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.layout.HBox;
import javafx.scene.layout.TilePane;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.stage.Stage;
import javafx.stage.Window;

/**
 * Several public methods here are callbacks used by the launch and payment dialogs.
 * setTabController and setarDadosBancario must run before reconciliation mode can be entered.
 */
public class DespesaController implements Initializable, ModoVisualFreeController {

    // ================== CONSTANTES ==================
    private static final String CAMINHO_CSS = "C:/ElvaVel/estilo.css";
    /**
     * Fallback used when the configured font size is missing, blank or not a positive number;
     * calcularAlturaLinha strips the "px" and parses the rest.
     */
    private static final String TAMANHO_FONTE_PADRAO = "12px";
    /** Altura mínima da linha da tabela. */
    private static final double ALTURA_MINIMA_LINHA = 40.0;
    /** Espaço vertical somado à altura calculada da linha. */
    private static final double ESPACO_VERTICAL_LINHA = 10.0;
    /** Fator aplicado ao tamanho da fonte para linhas com título e subtítulo. */
    private static final double FATOR_ALTURA_DUAS_LINHAS = 2.5;

    /**
     * The row factory sets these three pseudo-classes on each row. At most one of them is active
     * on a filled row, so the stylesheet can colour overdue, upcoming and paid expenses.
     */
    private static final PseudoClass VENCIDA =
            PseudoClass.getPseudoClass("vencida");
    private static final PseudoClass A_VENCER =
            PseudoClass.getPseudoClass("avencer");
    private static final PseudoClass PAGA =
            PseudoClass.getPseudoClass("paga");

    // ================== COMPONENTES FXML ==================
    @FXML private TilePane gradeFiltros;
    /**
     * Root of the content area. configurarLayout stores its padding as the normal padding, and
     * reconciliation mode swaps in a tighter padding.
     */
    @FXML private VBox conteudoDespesas;
    @FXML private HBox cabecalhoDespesas;
    @FXML private VBox painelFiltrosDespesas;
    @FXML private HBox barraAcoesDespesas;
    @FXML private VBox painelConciliacao;
    @FXML private HBox legendaDespesas;
    @FXML private HBox resumoDespesas;
    @FXML private Label lblMovimentoConciliacao;
    @FXML private Label lblTituloConciliacao;
    @FXML private Label lblResultadoConciliacao;
    @FXML private Label mensagemTabelaVazia;
    @FXML private Button bCancelarConciliacao;
    @FXML private ToggleButton alternarPainelFiltros;
    /**
     * Bound in configurarLayout to the size of dadosFiltrados, so it follows the text filter but
     * not the separate reconciliation list.
     */
    @FXML private Label quantidadeDespesas;

    //GRID PESQUISA
    @FXML private DatePicker txData1;
    @FXML private DatePicker txData2;
    /**
     * Items are added in inicializarComboTipos, and obterFiltroTipo maps the exact labels to query
     * types. A relabelled item falls back to TODAS.
     */
    @FXML
    private ComboBox<String> cbTipo;
    /**
     * The query and reconciliation mode read the selected index, not the text: 0 means all, 1
     * means not reconciled, 2 means reconciled. Reordering the items changes the filtering.
     */
    @FXML
    private ComboBox<String> cbStatus;
    /**
     * Selects whether the period filters by due date or by competence month. estaDentroDoFiltro
     * widens the period to whole months for COMPETENCIA.
     */
    @FXML private ComboBox<DataReferenciaDespesa> cbReferencia;
    @FXML
    private Button bPesquisar;
    @FXML
    private TextField txFiltro;
    @FXML 
    private Button btnSelecionarCategoria;

    @FXML
    private TextField txDespVencidas;
    @FXML
    private TextField txDespVencer;
    @FXML
    private TextField txPago;
    @FXML
    private TextField txAcrescimoDesconto;
    @FXML
    private TextField txTotal;
    @FXML
    private TableView<ContasPGObjeto> tabela;

    @FXML
    private Button bNovoLancamento;
    @FXML
    private Button bConfiguracao;

    @FXML
    private Button bExcel;
    @FXML
    private Button bCompensar;  
    @FXML
    private Button bAlterar;
    @FXML
    private Button bExcluirPagamento;
    @FXML
    private Button bExcluirDespesa;

    // ================== DADOS ==================
    private final ContasPGDAO funcaoContasPG = new ContasPGDAO();
    private final ArvoreCategoria arvoreCategoria = new ArvoreCategoria();
    /**
     * The single source list for normal mode. Queries replace its contents, and the
     * atualizarObjetoTabela overloads and adicionarObjetoTabela patch it in place.
     */
    private final ObservableList<ContasPGObjeto> baseList = FXCollections.observableArrayList();
    /**
     * Shown by the table only in reconciliation mode. filtrarDespesasConciliacao refills it from
     * despesasConciliacaoBase on each search or keystroke.
     */
    private final ObservableList<ContasPGObjeto> despesasConciliacao = FXCollections.observableArrayList();
    /**
     * Unfiltered result of the last reconciliation query. Leaving the mode resets it to an empty
     * list.
     */
    private List<ContasPGObjeto> despesasConciliacaoBase = List.of();
    /**
     * The predicate is replaced by the txFiltro listener. The table shows this list in normal
     * mode, and the CSV export and the item counter read it.
     */
    private FilteredList<ContasPGObjeto> dadosFiltrados = new FilteredList<>(baseList, p -> true);
    /**
     * Kept as a field so reconciliation mode can show or hide it, and so its per-row button can
     * read modoConciliacao.
     */
    private TableColumn<ContasPGObjeto, ContasPGObjeto> colunaAcaoConciliacao;
    private TableColumn<ContasPGObjeto, String> colunaDadosBancarios;
    /**
     * Saved so leaving reconciliation mode can restore the menu, because entering the mode removes
     * the table's context menu.
     */
    private ContextMenu menuTabelaNormal;
    private Insets paddingNormal;

    /**
     * Switches the search button, the text filter, double-click and the action column between
     * normal and reconciliation behaviour.
     */
    private boolean modoConciliacao;
    /**
     * Records the filter toggle state on entering reconciliation mode, which collapses the toggle,
     * so leaving the mode can restore it.
     */
    private boolean filtrosEstavamAbertos;

    // ================== CAMPOS DE CONTROLE ==================
    private final String DestinoFxmlLancamentoDespesa = "/fxml/financeiro/despesa/LancamentoDespesa.fxml";
    private final String DestinoFxmlRegraGrupo = "/fxml/financeiro/despesa/RegraDespesa.fxml";
    private final String DestinoFxmlCompensarDespesa = "/fxml/financeiro/despesa/PGDespesa.fxml";
    /**
     * The bank movement being reconciled. It is set through setarDadosBancario and is read by the
     * header, the new-expense dialog and conciliarLinha.
     */
    private ExtratoBancario extratoConciliacaoController;
    private TabController tabController;
    /**
     * Resolved from the stylesheet in configurarAparenciaTabela and passed to every title/subtitle
     * cell, so the row height and the cell text use the same size.
     */
    private String tamanhoFonteLinhas = TAMANHO_FONTE_PADRAO;
    @FXML
    private Parent painelDespesas;
    // ================== INICIALIZAÇÃO ==================

	@Override
	public void initialize(URL url, ResourceBundle rb) {
		// Must run first: it captures the normal padding and binds the counter before any data or
		// mode change touches them.
		configurarLayout();
		cbReferencia.getItems().setAll(DataReferenciaDespesa.values());
		cbReferencia.setValue(DataReferenciaDespesa.VENCIMENTO);
		cbReferencia.setTooltip(new Tooltip(
				"Competência considera os meses inteiros das datas inicial e final."));

		// Computes the font size before the columns are built, because the Fornecedor and Despesa
		// cells read tamanhoFonteLinhas.
		configurarAparenciaTabela();
		inicializarDatas();
		inicializarComboTipos();
		inicializarComboStatus();
		inicializarColunasTabela();
		inicializarPopupMenuTabela();
		inicializarEventos();        
		// Runs last, because the query reads the dates, the type and status combos and the
		// reference combo set up just above.
		carregarDespesasFiltradas();  // 🔥 carrega automaticamente ao abrir tela
	}

	void configurarLayout() {
		paddingNormal = conteudoDespesas.getPadding();
		BotoesTemaInvertido.instalar(painelDespesas);
		new EstadoPaineisSessao("despesas-loja")
				.registrar("filtros", alternarPainelFiltros);
		ajustarGrade(gradeFiltros, 6, 155);
		// Bindings.size tracks the filtered list, so both query reloads and typing in txFiltro
		// update the text, for example "37 despesas".
		quantidadeDespesas.textProperty()
				.bind(Bindings.size(dadosFiltrados).asString("%d despesas"));
	}

	/**
	 * A fixed cell size is needed because each row's height comes from the font and not from
	 * measuring the two-line panels in the cells.
	 */
	void configurarAparenciaTabela() {
		tamanhoFonteLinhas = carregarTamanhoLetraSecundariaH2();
		tabela.setStyle("-fx-font-size: " + tamanhoFonteLinhas + ";");
		tabela.setFixedCellSize(calcularAlturaLinha(tamanhoFonteLinhas));
	}

	/**
	 * Recomputes the column count and tile width on every width change. Zero or negative widths
	 * are ignored, which happens before the first layout.
	 */
	private void ajustarGrade(TilePane grade, int maximoColunas,
			double larguraMinima) {
		Runnable ajustar = () -> {
			double largura = grade.getWidth();
			if (largura <= 0) return;
			// Counts how many tiles of the minimum width fit, with the gap counted once per tile
			// and one extra gap added to the width. The count is clamped between 1 and
			// maximoColunas. Example with a gap of 10: a width of 1000 gives 1010/165 = 6.1, so 6
			// columns.
			int colunas = Math.max(1, Math.min(maximoColunas,
					(int) ((largura + grade.getHgap()) /
							(larguraMinima + grade.getHgap()))));
			// Com até seis colunas, quando cabem 4 ou 5 a grade
			// usa 3 colunas.
			if (maximoColunas == 6 && colunas < 6 && colunas > 3) {
				colunas = 3;
			}
			// The tile width shares the width left after the gaps between tiles. Example: width
			// 800, gap 10, 3 columns gives floor((800 - 20) / 3) = 260. The tile width is never
			// below 1.
			grade.setPrefColumns(colunas);
			grade.setPrefTileWidth(Math.max(1, Math.floor(
					(largura - ((colunas - 1) * grade.getHgap())) / colunas)));
		};
		grade.widthProperty().addListener((obs, antes, depois) -> ajustar.run());
		ajustar.run();
	}

	/**
	 * Reads the font size of the secondary H2 text style from the stylesheet file and normalizes
	 * it, so an empty value becomes the default.
	 */
	private String carregarTamanhoLetraSecundariaH2() {
		String tamanhoConfigurado =
				new CssLoader().load(CAMINHO_CSS)
						.getLetraSecundariaH2()
						.getTamanhoFonte();
		return normalizarTamanhoFonte(tamanhoConfigurado);
	}

	/**
	 * Trims the value and removes any trailing semicolons copied from CSS. Example: " 14px;; "
	 * becomes "14px". Null or blank input returns the default "12px".
	 */
	static String normalizarTamanhoFonte(String tamanhoFonte) {
		if (tamanhoFonte == null || tamanhoFonte.isBlank()) {
			return TAMANHO_FONTE_PADRAO;
		}
		return tamanhoFonte.trim().replaceAll(";+$", "");
	}

	/**
	 * Row height is the font size times 2.5 plus 10, rounded up, with a floor of 40. Example:
	 * "12px" gives 12 × 2.5 + 10 = 40, and "16px" gives 50. Unparsable, infinite, zero or negative
	 * sizes fall back to 12 and give 40.
	 */
	static double calcularAlturaLinha(String tamanhoFonte) {
		String tamanhoNormalizado = normalizarTamanhoFonte(tamanhoFonte);
		double tamanhoEmPixels;
		try {
			tamanhoEmPixels = Double.parseDouble(
					tamanhoNormalizado.replace("px", "").trim());
		} catch (NumberFormatException e) {
			tamanhoEmPixels = Double.parseDouble(
					TAMANHO_FONTE_PADRAO.replace("px", ""));
		}
		if (!Double.isFinite(tamanhoEmPixels) || tamanhoEmPixels <= 0) {
			tamanhoEmPixels = Double.parseDouble(
					TAMANHO_FONTE_PADRAO.replace("px", ""));
		}
		return Math.max(ALTURA_MINIMA_LINHA,
				Math.ceil((tamanhoEmPixels * FATOR_ALTURA_DUAS_LINHAS)
						+ ESPACO_VERTICAL_LINHA));
	}

	@Override
	public void aplicarModoVisualFree(Parent root) {
		AvisoPlanoVersaoFree.bloquearBotao(bNovoLancamento, "Novo Lancamento");
	}

    /**
     * The argument is ignored. It re-runs the full query, so changes made outside this screen also
     * show up.
     */
    public void atualizarObjetoTabela(ContasPGObjeto objetoAtualizado) {
        carregarDespesasFiltradas();
    }

    /**
     * The header is refreshed only in reconciliation mode. Otherwise the movement is just stored
     * for the next painelInferiorVisible(true) or new-expense dialog.
     */
    public void setarDadosBancario(ExtratoBancario extrato) {
        extratoConciliacaoController = extrato;
        if (modoConciliacao) {
            atualizarCabecalhoConciliacao();
        }
    }

    /**
     * Loads the expenses for the current dates, category, type, status index and reference. It
     * then fetches bank movement text for the reconciled expenses in a single lookup.
     */
    private void carregarDespesasFiltradas() {
        try {
            ConsultaContasPagar.Resultado resultado = ConsultasLocais.exigir(
                    ConsultaContasPagar.CHAVE,
                    new ConsultaContasPagar.Parametros(
                            txData1.getValue(),
                            txData2.getValue(),
                            ConsultaContasPagar.Categoria.daArvore(
                                    arvoreCategoria.getCategoriaSelecionada()),
                            obterFiltroTipo(),
                            cbStatus.getSelectionModel().getSelectedIndex(),
                            cbReferencia.getValue()));
            // Only reconciled expenses have linked bank data, so only their ids are sent to the
            // lookup.
            List<Integer> vinculadas = resultado.itens().stream()
                    .filter(ContasPGObjeto::isConciliado)
                    .map(ContasPGObjeto::getId)
                    .toList();
            Map<Integer, String> dadosBancarios =
                    funcaoContasPG.buscarDadosBancarios(vinculadas);
            // Ids missing from the map get null here. This also clears text left over from an
            // earlier load of the same object.
            resultado.itens().forEach(item ->
                    item.setDadosConciliacao(dadosBancarios.get(item.getId())));
            // setAll lets the FilteredList re-apply the current text predicate. The summary just
            // below is computed from the full result, not from the text-filtered view.
            baseList.setAll(resultado.itens());
            atualizarResumoValores(resultado.itens());
        } catch (Exception e) {
            baseList.clear();
            txDespVencidas.setText("—");
            txDespVencer.setText("—");
            txPago.setText("—");
            txAcrescimoDesconto.setText("—");
            txTotal.setText("—");
            Alerta.mostrarAlerta(null, e.getMessage());
        }
    }

    /**
     * ResumoDespesas does the arithmetic. Both the full query result and the filtered list are
     * passed here, so the totals match whichever set the caller chose.
     */
    private void atualizarResumoValores(List<ContasPGObjeto> listaContas){
        ResumoDespesas resumo = ResumoDespesas.calcular(listaContas);

        txDespVencidas.setText(FormatGeral.formatoDinheiro(resumo.getVencidas()));
        txDespVencer.setText(FormatGeral.formatoDinheiro(resumo.getAVencer()));
        txAcrescimoDesconto.setText(FormatGeral.formatoDinheiro(resumo.getDesconto()));
        txTotal.setText(FormatGeral.formatoDinheiro(resumo.getTotal()));
        txPago.setText(FormatGeral.formatoDinheiro(resumo.getPago()));
    }

    private ConsultaContasPagar.Tipo obterFiltroTipo() {
        String tipo = cbTipo.getValue();

        if (tipo == null) return ConsultaContasPagar.Tipo.TODAS;

        return switch (tipo) {
            case "PAGAS" -> ConsultaContasPagar.Tipo.PAGAS;
            case "VENCIDAS" -> ConsultaContasPagar.Tipo.VENCIDAS;
            case "A VENCER" -> ConsultaContasPagar.Tipo.A_VENCER;
            default -> ConsultaContasPagar.Tipo.TODAS;
        };
    }


    private void inicializarDatas() {
        // Tempo sets both pickers. The two 1 arguments are passed through unchanged.
        Tempo.inicializarDatas(txData1, txData2, 1, 1);
    }

    void inicializarColunasTabela() {
        // Multiple selection lets bulk delete, bulk payment removal and bulk category change work.
        // Reconciliation mode switches to single selection for as long as it lasts.
        tabela.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        colunaAcaoConciliacao = new TableColumn<>("Ação");
        colunaAcaoConciliacao.setCellValueFactory(param ->
                new javafx.beans.property.SimpleObjectProperty<>(
                        param.getValue()));
        // Cells are reused across rows, so the button reads the row's current item when clicked
        // instead of capturing one when it is created.
        colunaAcaoConciliacao.setCellFactory(col ->
                new TableCell<>() {
                    private final Button botao = new Button(
                            "Conciliar");
                    {
                        botao.getStyleClass().addAll(
                                "botao", "botao-invertido",
                                "alra-largura-conteudo");
                        botao.setOnAction(evento -> {
                            ContasPGObjeto conta = getTableRow() == null
                                    ? null : getTableRow().getItem();
                            if (conta != null) {
                                conciliarLinha(conta);
                            }
                        });
                    }

                    @Override protected void updateItem(
                            ContasPGObjeto item, boolean vazio) {
                        super.updateItem(item, vazio);
                        // The button appears only on filled rows of unreconciled expenses while
                        // reconciliation mode is on. Swapping the table items on a mode change
                        // re-runs this for each visible cell.
                        setGraphic(!vazio && item != null
                                && modoConciliacao
                                && !item.isConciliado()
                                ? botao : null);
                    }
                });
        colunaAcaoConciliacao.setVisible(false);
        TableColumn<ContasPGObjeto, java.time.LocalDate> colVenc = new TableColumn<>("Vencimento");
        colVenc.setCellValueFactory(new PropertyValueFactory<>("vencimento"));

        TableColumn<ContasPGObjeto, String> colCompetencia =
                new TableColumn<>("Competência");
        colCompetencia.setCellValueFactory(new PropertyValueFactory<>(
                "competenciaTexto"));
        colCompetencia.setPrefWidth(115);

        //COLUNA FORNECEDOR
        TableColumn<ContasPGObjeto, ContasPGObjeto> colFornPainel = new TableColumn<>("Fornecedor");
        colFornPainel.setCellValueFactory(param ->
                new javafx.beans.property.SimpleObjectProperty<>(param.getValue()));

        // Loads a fresh TituloSubTitulo panel on every update of this cell. Each cell shows the
        // supplier name as the title and the tax id as the subtitle.
        colFornPainel.setCellFactory(col -> new TableCell<>() {
            @Override
            protected void updateItem(ContasPGObjeto item, boolean empty) {
                super.updateItem(item, empty);
                if (empty || item == null) {
                    setGraphic(null);
                    return;
                }
                try {
                    FXMLLoader loader = new FXMLLoader(
                            getClass().getResource("/fxml/layout/TituloSubTitulo.fxml"));
                    Parent painel = loader.load();
                    TituloSubTituloController controller =
                            loader.getController();
                    controller.setTitulo(item.getFantasia());
                    controller.setSubtitulo(item.getCnpj());
                    controller.usarSomenteTamanhoLetraSecundariaH2(
                            tamanhoFonteLinhas);
                    setGraphic(painel);
                } catch (Exception e) {
                    e.printStackTrace();
                    setGraphic(null);
                }
            }
        });

        // COLUNA GRUPO SUBGRUPO
        TableColumn<ContasPGObjeto, ContasPGObjeto> colGrupoPainel = new TableColumn<>("Despesa");
        colGrupoPainel.setCellValueFactory(param ->
                new javafx.beans.property.SimpleObjectProperty<>(param.getValue()));
        
        colGrupoPainel.setCellFactory(col -> new TableCell<>() {
            @Override
            protected void updateItem(ContasPGObjeto item, boolean empty) {
                super.updateItem(item, empty);
                if (empty || item == null) {
                    setGraphic(null);
                    return;
                }
                try {
                    FXMLLoader loader = new FXMLLoader(
                            getClass().getResource("/fxml/layout/TituloSubTitulo.fxml"));
                    Parent painel = loader.load();
                    TituloSubTituloController controller = loader.getController();
                    controller.setTitulo(item.getObservacao());
                    // The subtitle combines the id with the category path. Example: 42, Fixas,
                    // Aluguel, Loja gives "42 - Fixas > Aluguel > Loja".
                    controller.setSubtitulo(item.getId()+" - "+item.getGrupo()+ " > "  + item.getSubGrupo()+ " > "
                            + item.getDespesa() );
                    controller.usarSomenteTamanhoLetraSecundariaH2(
                            tamanhoFonteLinhas);

                    setGraphic(painel);
                } catch (Exception e) {
                    e.printStackTrace();
                    setGraphic(null);
                }
            }
        });

        TableColumn<ContasPGObjeto, BigDecimal> colValor = new TableColumn<>("Valor informado");
        colValor.setCellValueFactory(new PropertyValueFactory<>("valor"));

        TableColumn<ContasPGObjeto, java.time.LocalDate> colPgto = new TableColumn<>("Pagamento");
        colPgto.setCellValueFactory(new PropertyValueFactory<>("dtPagamento"));

        TableColumn<ContasPGObjeto, BigDecimal> colAcrescimoDesconto = new TableColumn<>("Juros/Multa/Desc.");
        colAcrescimoDesconto.setCellValueFactory(new PropertyValueFactory<>("acrescimoDescontoPago"));

        TableColumn<ContasPGObjeto, BigDecimal> colValorPg = new TableColumn<>("Valor pago");
        colValorPg.setCellValueFactory(new PropertyValueFactory<>("valorPg"));

        TableColumn<ContasPGObjeto, Boolean> colConciliado = new TableColumn<>("Conciliação");
        colConciliado.setCellValueFactory(new PropertyValueFactory<>("conciliado"));
        colConciliado.setCellFactory(tc -> new TableCell<>() {
            private final Label status = new Label();
            @Override protected void updateItem(Boolean conciliado, boolean empty) {
                super.updateItem(conciliado, empty);
                if (empty || conciliado == null) {
                    setGraphic(null);
                } else {
                    status.setText(conciliado ? "Conciliada" : "Pendente");
                    // setAll replaces all style classes, so a reused cell does not keep the colour
                    // class of the row it showed before.
                    status.getStyleClass().setAll("despesas-status",
                            conciliado ? "despesas-paga" : "despesas-pendente");
                    setGraphic(status);
                    setStyle("-fx-alignment: CENTER;");
                }
            }
        });
        colunaDadosBancarios = new TableColumn<>(
                "Movimento bancário");
        // Reads the text attached by the bank lookup during loading. It is null for expenses
        // without linked bank data.
        colunaDadosBancarios.setCellValueFactory(param ->
                new javafx.beans.property.SimpleStringProperty(
                        param.getValue().getDadosConciliacao()));
        colunaDadosBancarios.setCellFactory(col ->
                new TableCell<>() {
                    @Override protected void updateItem(
                            String dados, boolean vazio) {
                        super.updateItem(dados, vazio);
                        setText(vazio ? null : dados);
                        // The tooltip repeats the full text, because the column can be narrower
                        // than the movement description.
                        setTooltip(!vazio && dados != null
                                ? new Tooltip(dados) : null);
                    }
                });

        // =================== MOEDA E DATA ===================
        FormatGeral.formatoColDinheiro(colValor);
        FormatGeral.formatoColDinheiro(colAcrescimoDesconto);
        FormatGeral.formatoColDinheiro(colValorPg);

        FormatGeral.formatoColLocalData(colVenc);
        FormatGeral.formatoColLocalData(colPgto);

		// ajustarColunasTabela depends on this order: its width array and its index checks 3, 4
		// and 10 refer to Fornecedor, Despesa and Movimento bancário in exactly this sequence.
		tabela.getColumns().setAll(
                colunaAcaoConciliacao, colVenc, colCompetencia,
                colFornPainel, colGrupoPainel, colValor, colPgto,
                colAcrescimoDesconto, colValorPg, colConciliado,
                colunaDadosBancarios);
        tabela.setRowFactory(tv -> new TableRow<>() {
            {
                // Right-clicking a row that is not selected replaces the selection with that row,
                // so menu actions act on it. Right-clicking inside an existing multi-selection
                // keeps the selection.
                setOnContextMenuRequested(evento -> {
                    ContasPGObjeto despesa = getItem();
                    if (despesa != null
                            && !getTableView()
                            .getSelectionModel()
                            .isSelected(getIndex())) {
                        getTableView().getSelectionModel()
                                .clearAndSelect(getIndex());
                    }
                });
            }

            @Override
            protected void updateItem(
                    ContasPGObjeto item, boolean empty) {
                super.updateItem(item, empty);
                // The paid state is decided by valorPg alone. Only unpaid rows whose due date is
                // before today count as overdue, and any other filled row counts as upcoming.
                boolean preenchida = !empty && item != null;
                boolean paga = preenchida
                        && item.getValorPg() != null;
                boolean vencida = preenchida && !paga
                        && item.getVencimento() != null
                        && item.getVencimento()
                        .isBefore(LocalDate.now());
                // All three states are written on every update, including on empty rows, so a
                // reused row never keeps an earlier state.
                pseudoClassStateChanged(PAGA, paga);
                pseudoClassStateChanged(VENCIDA, vencida);
                pseudoClassStateChanged(A_VENCER, preenchida
                        && !paga && !vencida);
            }
        });
        colValor.getStyleClass().add("despesa-moeda");
        colAcrescimoDesconto.getStyleClass()
                .add("despesa-moeda");
        colValorPg.getStyleClass().add("despesa-moeda");
        for (TableColumn coluna : List.of(
                colVenc, colCompetencia, colPgto)) {
            coluna.getStyleClass().add("despesa-data");
        }
        // The table is unconstrained, so ajustarColunasTabela sets every preferred width itself,
        // again whenever the table width changes.
        tabela.setColumnResizePolicy(
                TableView.UNCONSTRAINED_RESIZE_POLICY);
        tabela.widthProperty().addListener((obs, antes, depois) ->
                ajustarColunasTabela());
        ajustarColunasTabela();

        tabela.setItems(dadosFiltrados);
    }

    /**
     * Gives each column its minimum width, then shares the width left over the visible minimums
     * between the text-heavy columns. Hidden columns still get widths but are not counted in the
     * sum.
     */
    private void ajustarColunasTabela() {
        double[] minimas = {
                118, 110, 112, 180, 220, 132, 110, 145, 115,
                120, 290};
        double minimo = 0;
        for (int i = 0; i < minimas.length; i++) {
            if (((TableColumn<ContasPGObjeto, ?>)
                    tabela.getColumns().get(i)).isVisible()) {
                minimo += minimas[i];
            }
        }
        // Example in normal mode, where the action column is hidden and the bank column is shown:
        // the visible minimums add up to 1534. A table 1800 wide leaves 1800 − 18 − 1534 = 248 to
        // share out.
        double extra = Math.max(0, tabela.getWidth() - 18 - minimo);
        for (int i = 0; i < minimas.length; i++) {
            TableColumn<ContasPGObjeto, ?> coluna =
                    (TableColumn<ContasPGObjeto, ?>)
                            tabela.getColumns().get(i);
            coluna.setMinWidth(minimas[i]);
            // With the bank column visible, the spare width is split 30/35/35 between Fornecedor,
            // Despesa and Movimento bancário. In the example the extra 248 gives 254.4, 306.8 and
            // 376.8. Without that column the split is 45/55 between the first two.
            double proporcao =
                    colunaDadosBancarios != null
                            && colunaDadosBancarios.isVisible()
                            ? i == 3 ? 0.30
                            : i == 4 ? 0.35
                            : i == 10 ? 0.35 : 0
                            : i == 3 ? 0.45
                            : i == 4 ? 0.55 : 0;
            coluna.setPrefWidth(minimas[i]
                    + (extra * proporcao));
        }
    }


    /**
     * Built once and kept in menuTabelaNormal. The onShowing handler adjusts the items to the
     * current selection each time the menu opens.
     */
    private void inicializarPopupMenuTabela() {
        ContextMenu menu = new ContextMenu();

        MenuItem itemComp = new MenuItem("Compensar Despesa");
        MenuItem itemConciliar = new MenuItem(
                "Conciliar com movimento bancário");
        MenuItem itemDesconciliar = new MenuItem(
                "Desvincular do banco");
        MenuItem itemNovo = new MenuItem("Nova despesa");
        MenuItem itemAlterar = new MenuItem("Alterar Despesa");        
        MenuItem itemAlterarSelecionadas = new MenuItem(
                "Alterar categoria das selecionadas");
        MenuItem itemDeletarTitulo = new MenuItem("Excluir despesa");
        MenuItem itemDeletarPagamento = new MenuItem("Excluir pagamento");

        itemComp.setOnAction(e -> acaoCompensar());
        // Reconciliation from the menu goes through TabController, which handles choosing the bank
        // movement. It does nothing without a TabController or when the expense is already
        // reconciled.
        itemConciliar.setOnAction(e -> {
            ContasPGObjeto despesa = tabela.getSelectionModel()
                    .getSelectedItem();
            if (despesa != null && !despesa.isConciliado()
                    && tabController != null) {
                tabController.iniciarConciliacaoDaDespesa(despesa);
            }
        });
        itemDesconciliar.setOnAction(e -> acaoDesconciliar());
        itemNovo.setOnAction(e -> acaoNovoLancamento());
        itemAlterar.setOnAction(e -> acaoAlterarLancamento());
        itemAlterarSelecionadas.setOnAction(
                e -> acaoAlterarCategoriaSelecionadas());
        itemDeletarTitulo.setOnAction(e -> acaoDeletarLancamento());
        itemDeletarPagamento.setOnAction(e -> acaoDeletarPagamento());
        itemAlterarSelecionadas.setVisible(false);

        // Rules: reconcile shows only for exactly one selection and is disabled when that one is
        // reconciled. Unlink shows only for one reconciled expense. Single edit shows for zero or
        // one selection, and the bulk category change for two or more.
        menu.setOnShowing(evento -> {
            int quantidade = tabela.getSelectionModel()
                    .getSelectedItems().size();
            itemConciliar.setVisible(
                    quantidade == 1);
            itemConciliar.setDisable(
                    quantidade != 1
                            || tabela.getSelectionModel()
                            .getSelectedItem() == null
                            || tabela.getSelectionModel()
                            .getSelectedItem()
                            .isConciliado());
            itemDesconciliar.setVisible(
                    quantidade == 1
                            && tabela.getSelectionModel()
                            .getSelectedItem() != null
                            && tabela.getSelectionModel()
                            .getSelectedItem()
                            .isConciliado());
            itemAlterar.setVisible(quantidade <= 1);
            itemAlterarSelecionadas.setVisible(
                    quantidade > 1);
        });

        menu.getItems().addAll(
                itemConciliar, itemDesconciliar,
                itemComp, itemNovo, itemAlterar,
                itemAlterarSelecionadas,
                itemDeletarTitulo, itemDeletarPagamento);
        menuTabelaNormal = menu;
        tabela.setContextMenu(menu);
    }

    private void inicializarComboTipos() {

        cbTipo.getItems().addAll(
                "Todos os tipos",
                "VENCIDAS",
                "A VENCER",
                "PAGAS"
        );

        cbTipo.getSelectionModel().selectFirst();
    }
    private void inicializarComboStatus() {
        cbStatus.getItems().addAll(
                "Todos os status",
                "NÃO CONCILIADO",
                "CONCILIADO");
        cbStatus.getSelectionModel().selectFirst();
    }

    private void inicializarEventos() {
        // The category tree keeps the chosen category, and the query reads it only on the next
        // search.
        btnSelecionarCategoria.setOnAction(e -> 
        arvoreCategoria.abrirPopupCategorias(btnSelecionarCategoria));
        bNovoLancamento.setOnAction(e -> acaoNovoLancamento());

		bConfiguracao.setOnAction(e -> regra());

        bCompensar.setOnAction(e -> acaoCompensar());

        bAlterar.setOnAction(e -> acaoAlterarLancamento());

        bExcluirPagamento.setOnAction(e -> acaoDeletarPagamento());

        bExcluirDespesa.setOnAction(e -> acaoDeletarLancamento());
		bExcel.setOnAction(e -> gerarExcel());
        // One button searches in both modes. In reconciliation mode it fills the reconciliation
        // list, which keeps baseList untouched.
        bPesquisar.setOnAction(e -> {
            if (modoConciliacao) {
                buscarDespesasConciliacao();
            } else {
                carregarDespesasFiltradas();
            }
        });

        // Leaving through painelInferiorVisible(false) restores the normal layout and reloads the
        // expenses.
        bCancelarConciliacao.setOnAction(
                e -> painelInferiorVisible(false));

        // The text filter runs on every keystroke. In reconciliation mode it refilters the
        // separate list, and otherwise it replaces the FilteredList predicate and recomputes the
        // totals from the matching rows only.
        txFiltro.textProperty().addListener((obs, oldVal, newVal) -> {

            if (modoConciliacao) {
                filtrarDespesasConciliacao();
                return;
            }

            if (dadosFiltrados == null) return;

            // The normal-mode filter lowercases the text without trimming it, so a trailing space
            // must match literally.
            String filtro = newVal.toLowerCase();

            dadosFiltrados.setPredicate(conta ->
                    filtro.isEmpty() || combinaComFiltro(conta, filtro));

            // RESUMO DINÂMICO
            atualizarResumoValores(dadosFiltrados);
        });

        // A double-click opens payment only in normal mode and only with a selection. In
        // reconciliation mode the row button is the only action.
        tabela.setOnMouseClicked(event -> {
            if (!modoConciliacao
                    && event.getClickCount() == 2
                    && !tabela.getSelectionModel().isEmpty()) {
                acaoCompensar();
            }
        });
    }

    /**
     * A case-insensitive substring match over the category path, note and formatted amounts. Dates
     * are compared in their formatted form, so typing part of a formatted date matches. Valor,
     * grupo, subgrupo, despesa and observação are read without null checks.
     */
    private boolean combinaComFiltro(ContasPGObjeto conta, String filtro) {
        return conta.getGrupo().toLowerCase().contains(filtro)
                || conta.getSubGrupo().toLowerCase().contains(filtro)
                || conta.getDespesa().toLowerCase().contains(filtro)
                || conta.getObservacao().toLowerCase().contains(filtro)
                || FormatGeral.formatoDinheiro(conta.getValor()).toLowerCase().contains(filtro)
                || (conta.getValorPg() != null && FormatGeral.formatoDinheiro(conta.getValorPg()).toLowerCase().contains(filtro))
                || (conta.getVencimento() != null && FormatGeral.formatoData(conta.getVencimento()).contains(filtro))
                || (conta.getDtPagamento() != null && FormatGeral.formatoData(conta.getDtPagamento()).contains(filtro));
    }

    /**
     * Only selected rows that have a payment are attempted. The message reports the removed count
     * against the whole selection, for example "Pagamentos removidos: 2 de 3" when one of three
     * was unpaid.
     */
    private void acaoDeletarPagamento() {
        ObservableList<ContasPGObjeto> selecionados = tabela.getSelectionModel().getSelectedItems();
        if (selecionados.isEmpty()) {
            Alerta.mostrarAlerta(null,"Nenhum item selecionado.");

            return;
        }

        Alert alerta = new Alert(Alert.AlertType.CONFIRMATION);
        alerta.setTitle("Confirmação");
        alerta.setHeaderText(null);
        alerta.setContentText("Deseja deletar o pagamento de " + selecionados.size() + " registro(s)?");

        alerta.showAndWait().ifPresent(resposta -> {
            if (resposta == ButtonType.OK) {
                int deletados = 0;
                int totalDeletado = selecionados.size();

                for (ContasPGObjeto conta : selecionados) {
                    if (conta.getValorPg() != null && funcaoContasPG.deletarPagamento(conta.getId())) {
                        deletados++;
                    }
                }
                

                // The reload happens after the loop, because reloading replaces the rows that the
                // live selection list holds.
                pesquisandoNasDuasAbas();
                Alerta.mostrarInfo(null,"Pagamentos removidos: " + deletados + " de "+ totalDeletado);
            }
        });
    }

	/**
	 * Works on a single reconciled expense. The user must confirm, and the message states that
	 * only the bank link is removed while the payment date and amount stay.
	 */
	private void acaoDesconciliar() {
		ContasPGObjeto despesa = tabela.getSelectionModel()
				.getSelectedItem();
		if (despesa == null || !despesa.isConciliado()) {
			return;
		}
		Window janela = tabela.getScene() == null
				? null : tabela.getScene().getWindow();
		if (!Alerta.confirmar(janela,
				"Desvincular a despesa #" + despesa.getId()
						+ " do movimento bancário?\n"
						+ "A data e o valor pago da despesa não serão alterados.")) {
			return;
		}
		try {
			new ConciliacaoTransacaoDAO()
					.desconciliarDespesa(despesa.getId());
			// Both tabs are refreshed, because the bank side also shows the link that was just
			// removed.
			carregarDespesasFiltradas();
			if (tabController != null
					&& tabController.getConciliacaoController()
					!= null) {
				tabController.getConciliacaoController()
						.carregarTabela();
			}
		} catch (Exception erro) {
			Alerta.mostrarAlerta(janela,
					"Não foi possível desvincular: "
							+ erro.getMessage());
		}
	}

    /**
     * Reloads this list and, when a reconciliation tab exists, its table too, so deletions show on
     * both sides.
     */
    private void pesquisandoNasDuasAbas(){
        carregarDespesasFiltradas();    
        if (tabController != null
                && tabController.getConciliacaoController() != null) {
            tabController.getConciliacaoController().carregarTabela();
        }
    }

    /**
     * Writes the rows currently passing the text filter as a semicolon-separated CSV in UTF-8. The
     * dialog opens in the user's Desktop folder when that folder exists, and cancelling it writes
     * nothing.
     */
    private void gerarExcel() {
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("Salvar como");
        fileChooser.setInitialFileName("relatorio_despesas.csv");
        fileChooser.getExtensionFilters().add(
                new FileChooser.ExtensionFilter("CSV", "*.csv")
        );

        File desktop = new File(System.getProperty("user.home") + "/Desktop");
        if (desktop.isDirectory()) fileChooser.setInitialDirectory(desktop);

        File file = fileChooser.showSaveDialog(bExcel.getScene().getWindow());

        if (file != null) {
            try (PrintWriter writer = new PrintWriter(file, "UTF-8")) {

                // The byte-order mark is written first so that spreadsheet programs read the file
                // as UTF-8 and show accented text correctly.
                writer.write('\ufeff');

                // CABEÇALHO
                writer.println("ID;Grupo;SubGrupo;Despesa;Observação;Vencimento;"
                        + "Competência;Valor;Pagamento;Juros/Multa/Desconto;Valor PG;Conciliado");

                for (ContasPGObjeto item : dadosFiltrados) {
                    // Columns follow the header order above. Empty payment date, adjustment and
                    // paid amount fields are written as empty strings, and the reconciled flag as
                    // Sim or Não.
                    writer.printf(
                            "%d;%s;%s;%s;%s;%s;%s;%s;%s;%s;%s;%s%n",
                            item.getId(),
                            item.getGrupo(),
                            item.getSubGrupo(),
                            item.getDespesa(),
                            item.getObservacao(),
                            FormatGeral.formatoData(item.getVencimento()),
                            CompetenciaDespesa.formatar(
                                    item.getCompetencia()),
                            FormatGeral.formatoDinheiro(item.getValor()),
                            item.getDtPagamento() != null
                                    ? FormatGeral.formatoData(item.getDtPagamento())
                                    : "",
                            item.getAcrescimoDescontoPago() != null
                                    ? FormatGeral.formatoDinheiro(item.getAcrescimoDescontoPago())
                                    : "",
                            item.getValorPg() != null
                                    ? FormatGeral.formatoDinheiro(item.getValorPg())
                                    : "",
                            item.isConciliado() ? "Sim" : "Não"
                    );
                }

                Alerta.mostrarInfo(null,"Exportação concluída","Arquivo exportado com sucesso!");

            } catch (Exception e) {
                Alerta.mostrarAlerta(null,"Erro ao exportar", e.getMessage());
            }
        }
    }

    /**
     * Opens the launch dialog as a child of this window when the owner is a Stage. The controller
     * is passed to it so the dialog can add or update rows here afterwards.
     */
    private void acaoNovoLancamento() {

        Window owner =
                bNovoLancamento.getScene().getWindow();

        try {
            JanelaAuxiliar janela = owner instanceof Stage stage
                    ? new JanelaAuxiliar(stage)
                    : new JanelaAuxiliar();
            janela.showComEscalaDaOrigem("Lançamento de Despesa",
                    DestinoFxmlLancamentoDespesa,
                    (LancamentoController ctrl) -> {
                        ctrl.passarEstaciaDespesaController(this);
                        // In reconciliation mode the dialog receives the current bank movement, so
                        // a new expense can be created for it.
                        if (modoConciliacao) {
                            ctrl.setarDados(
                                    extratoConciliacaoController);
                        }
                    });

        } catch (Exception e) {
            Alerta.mostrarAlerta(owner,
                    "Não foi possível abrir o lançamento da despesa",
                    e.getMessage());
        }
    }

    /**
     * Opens the launch dialog prefilled from a rule in a window supplied by the caller. It returns
     * true when the dialog opened and false after showing the error.
     */
    public boolean acaoNovoRegistroPelaRegra(String grupo, String subGrupo, String despesa,
                                              String nota, ArrayList<Duplicata> listDup, BigDecimal valor, JanelaAuxiliar janelaAuxiliar) {
        String titulo = "Alterar Lançamento de Despesa";        
        try {
            janelaAuxiliar.showComEscalaDaOrigem("Alterar Lançamento de Despesa",
                    DestinoFxmlLancamentoDespesa,
                    (LancamentoController ctrl) -> {
                        ctrl.passarEstaciaDespesaController(this);
                        ctrl.alterarLanc(grupo,subGrupo,despesa,nota,listDup,valor);
                    });
                    return true;
        } catch (Exception e) {
            Alerta.mostrarAlerta(null, e.getMessage());
            return false;
        }
    }

    /**
     * Opens the launch dialog prefilled with a note number, its installments and the total, using
     * the caller's window. It returns false only when opening failed.
     */
    public boolean acaoNovoRegistroObdeVia(String nota,ArrayList<Duplicata> listDup, BigDecimal valor, JanelaAuxiliar janelaAuxiliar) {
        String titulo = "Lançamento de Despesa";
        try {
            janelaAuxiliar.showComEscalaDaOrigem(
                    "Lançamento de Despesa",
                    DestinoFxmlLancamentoDespesa,
                    (LancamentoController ctrl) -> {
                        ctrl.passarEstaciaDespesaController(this);
                        ctrl.preencherObdeVia(nota,listDup,valor);
                    });
            return true;
        } catch (Exception e) {
            Alerta.mostrarAlerta(null, e.getMessage());
            return false;
        }
    }


    /**
     * Deletes every selected expense after confirmation and reports how many deletions the DAO
     * confirmed. For example, 3 of 4 when one deletion returned false.
     */
    private void acaoDeletarLancamento() {
        ObservableList<ContasPGObjeto> itensSelecionados = tabela.getSelectionModel().getSelectedItems();
        if (itensSelecionados == null || itensSelecionados.isEmpty()) {
            Alerta.mostrarAlerta(null,"Nenhum item selecionado.");

            return;
        }

        Alert alerta = new Alert(Alert.AlertType.CONFIRMATION);
        alerta.setTitle("Confirmação");
        alerta.setHeaderText(null);
        alerta.setContentText("Deseja deletar " + itensSelecionados.size() + " título(s)?");

        Optional<ButtonType> resultado = alerta.showAndWait();
        if (resultado.isPresent() && resultado.get() == ButtonType.OK) {
            int deletados = 0;
            int totalItem = itensSelecionados.size();

            for (ContasPGObjeto item : itensSelecionados) {
                if (funcaoContasPG.deletarTitulo(item.getId())) {
                    deletados++;
                }
            }
            pesquisandoNasDuasAbas();
            Alerta.mostrarInfo(null,"Títulos deletados: " + deletados + " de " +totalItem );
        }
    }

    /**
     * Edits only the focused selected expense, even when several rows are selected. The dialog
     * receives the original row object.
     */
    private void acaoAlterarLancamento() {
        ContasPGObjeto selecionado = tabela.getSelectionModel().getSelectedItem();
        if (selecionado == null) {
            Alerta.mostrarAlerta(null,"Nenhuma despesa selecionada.");
            return;
        }

        String titulo = "Alterar Lançamento de Despesa";
        Window owner = tabela.getScene() == null ? null : tabela.getScene().getWindow();
        try {
            JanelaAuxiliar janela = owner instanceof Stage stage ? new JanelaAuxiliar(stage) : new JanelaAuxiliar();
            janela.showComEscalaDaOrigem("Alterar Lançamento de Despesa",
                    DestinoFxmlLancamentoDespesa,
                    (LancamentoController ctrl) -> {
                        ctrl.passarEstaciaDespesaController(this);
                        ctrl.alterarLancamento(selecionado);
                    });

        } catch (Exception e) {
            Alerta.mostrarAlerta(owner,"Não foi possível abrir a alteração da despesa", e.getMessage());
        }
    }

    /**
     * The selection is copied first, so later selection changes or the reload through the callback
     * cannot change the set being edited.
     */
    private void acaoAlterarCategoriaSelecionadas() {
        List<ContasPGObjeto> selecionadas = List.copyOf(
                tabela.getSelectionModel().getSelectedItems());
        // Fewer than two expenses is refused, because single edits go through
        // acaoAlterarLancamento.
        if (selecionadas.size() < 2) {
            Alerta.mostrarAlerta(null,
                    "Selecione pelo menos duas despesas.");
            return;
        }
        try {
            Window owner = tabela.getScene() == null
                    ? null : tabela.getScene().getWindow();
            JanelaAuxiliar janela = owner instanceof Stage stage
                    ? new JanelaAuxiliar(stage)
                    : new JanelaAuxiliar();
            janela.showComEscalaDaOrigem("Alterar categoria das despesas",
                    DestinoFxmlLancamentoDespesa,
                    (LancamentoController controller) -> controller
                            .alterarCategoriaSelecionadas(selecionadas,
                                    this::carregarDespesasFiltradas));
        } catch (Exception e) {
            Alerta.mostrarAlerta(null,
                    "Não foi possível abrir a alteração das despesas",
                    e.getMessage());
        }
    }


    /**
     * Opens the group and rule screen without configuring its controller (null callback).
     */
    private void regra() {
        Window owner = tabela.getScene() == null ? null : tabela.getScene().getWindow();
        try {
            JanelaAuxiliar janela = owner instanceof Stage stage ? new JanelaAuxiliar(stage) : new JanelaAuxiliar();
            janela.showComEscalaDaOrigem("Grupo e Regra", DestinoFxmlRegraGrupo, null);
        } catch (Exception e) {
            Alerta.mostrarAlerta(owner, "Não foi possível abrir Grupo e Regra", e.getMessage());
        }
    }
        
	/**
	 * Opens the payment window for the focused expense. Reconciled expenses are refused, because
	 * their payment comes from the bank movement.
	 */
	private void acaoCompensar() {
		ContasPGObjeto selecionado =
				tabela.getSelectionModel().getSelectedItem();

		if (selecionado == null) {
			Alerta.mostrarAlerta(null,
					"Selecione uma despesa para compensar.");
			return;
		}

		if (!selecionado.isConciliado()) {
			String titulo = "Compensar Despesa";
			Janela.novaJanela(
					DestinoFxmlCompensarDespesa,
					titulo,
					Janela.ModoExibicao.NORMAL,
					(PGDespesaController ctrl) -> {
						// The payment controller receives this grid so it can call
						// atualizarObjetoTabela. It also gets the reconciliation controller so it
						// can refresh the bank tab.
						ctrl.passarGrid(this);
						ctrl.alterarLancamento(selecionado);
						ctrl.setConciliacaoController(
								tabController
										.getConciliacaoController());
					});
		} else {
			Alerta.mostrarAlerta(null,
					"Esta despesa já está conciliada.");
		}
	}

	public void setTabController(TabController tabController){
		this.tabController = tabController;
	}

	/**
	 * With false, it restores the normal layout only if reconciliation mode was on, then always
	 * clears the shared flag. With true, it enters the mode only when both a movement and a
	 * TabController are set.
	 */
	public void painelInferiorVisible(boolean valor) {
		if (!valor) {
			if (modoConciliacao) {
				modoConciliacao = false;
				despesasConciliacaoBase = List.of();
				alternarVisibilidade(cabecalhoDespesas, true);
				alternarVisibilidade(painelFiltrosDespesas, true);
				// Reopens the filter panel only if it was open before entering reconciliation
				// mode.
				alternarPainelFiltros.setSelected(
						filtrosEstavamAbertos);
				alternarVisibilidade(barraAcoesDespesas, true);
				alternarVisibilidade(resumoDespesas, true);
				alternarVisibilidade(legendaDespesas, true);
				alternarVisibilidade(painelConciliacao, false);
				conteudoDespesas.setPadding(paddingNormal);
				colunaAcaoConciliacao.setVisible(false);
				colunaDadosBancarios.setVisible(true);
				mensagemTabelaVazia.setText(
						"Nenhuma despesa encontrada para os filtros selecionados");
				tabela.setContextMenu(menuTabelaNormal);
				// Puts the FilteredList back, restores multiple selection, then reloads, because
				// the query in reconciliation mode did not touch baseList.
				tabela.setItems(dadosFiltrados);
				tabela.getSelectionModel().setSelectionMode(
						SelectionMode.MULTIPLE);
				ajustarColunasTabela();
				carregarDespesasFiltradas();
			}
			// A static flag shared with ConciliacaoController. It is cleared even when
			// reconciliation mode was off.
			ConciliacaoController.vinculandoRegistroDespesa = false;
			return;
		}

		if (extratoConciliacaoController == null
				|| tabController == null) {
			return;
		}

		// Must be set before buscarDespesasConciliacao at the end, because that method returns at
		// once while the mode is off.
		modoConciliacao = true;
		filtrosEstavamAbertos = alternarPainelFiltros.isSelected();
		alternarPainelFiltros.setSelected(false);
		ConciliacaoController.vinculandoRegistroDespesa = true;
		alternarVisibilidade(cabecalhoDespesas, false);
		// The filter panel stays in the layout so searches can be refined, but its toggle is
		// collapsed above.
		alternarVisibilidade(painelFiltrosDespesas, true);
		alternarVisibilidade(barraAcoesDespesas, false);
		alternarVisibilidade(resumoDespesas, false);
		alternarVisibilidade(legendaDespesas, false);
		alternarVisibilidade(painelConciliacao, true);
		conteudoDespesas.setPadding(new Insets(8, 8, 12, 8));
		colunaAcaoConciliacao.setVisible(true);
		// With status index 1 (not reconciled), every row lacks bank data, so that column is
		// hidden.
		colunaDadosBancarios.setVisible(
				cbStatus.getSelectionModel().getSelectedIndex() != 1);
		mensagemTabelaVazia.setText(
				"Nenhuma despesa encontrada para os filtros selecionados.");
		// The context menu is removed and selection is single, so the only action in this mode is
		// the row button.
		tabela.setContextMenu(null);
		tabela.getSelectionModel().clearSelection();
		tabela.getSelectionModel().setSelectionMode(
				SelectionMode.SINGLE);
		tabela.setItems(despesasConciliacao);
		ajustarColunasTabela();
		atualizarCabecalhoConciliacao();
		buscarDespesasConciliacao();
	}

    private static void alternarVisibilidade(Node node,
            boolean visivel) {
        node.setVisible(visivel);
        node.setManaged(visivel);
    }

	/**
	 * Shows the movement as id, bank, date, description and absolute amount joined with bullets.
	 * Outgoing movements have negative values, so the absolute value shows the amount paid.
	 */
	private void atualizarCabecalhoConciliacao() {
		if (extratoConciliacaoController == null) {
			return;
		}
		ExtratoBancario movimento =
				extratoConciliacaoController;
		lblMovimentoConciliacao.setText("Movimento #"
				+ movimento.getIdRegistro() + " • "
				+ movimento.getBanco() + " • "
				+ FormatGeral.formatoData(movimento.getData())
				+ " • " + movimento.getDescricao() + " • "
				+ FormatGeral.formatoDinheiro(
				movimento.getValor().abs()));
	}

    /**
     * Runs the same query as normal mode but keeps the result in despesasConciliacaoBase, then
     * adapts the panel to the status filter and applies the text filter.
     */
    private void buscarDespesasConciliacao() {
        if (!modoConciliacao) return;
        try {
            ConsultaContasPagar.Resultado resultado = ConsultasLocais.exigir(
                    ConsultaContasPagar.CHAVE,
                    new ConsultaContasPagar.Parametros(
                            txData1.getValue(), txData2.getValue(),
                            ConsultaContasPagar.Categoria.daArvore(
                                    arvoreCategoria.getCategoriaSelecionada()),
                            obterFiltroTipo(),
                            cbStatus.getSelectionModel().getSelectedIndex(),
                            cbReferencia.getValue()));
            List<Integer> vinculadas = resultado.itens().stream()
                    .filter(ContasPGObjeto::isConciliado)
                    .map(ContasPGObjeto::getId).toList();
            Map<Integer, String> dadosBancarios =
                    funcaoContasPG.buscarDadosBancarios(vinculadas);
            resultado.itens().forEach(item -> item.setDadosConciliacao(
                    dadosBancarios.get(item.getId())));
            despesasConciliacaoBase = resultado.itens();
            int statusSelecionado =
                    cbStatus.getSelectionModel().getSelectedIndex();
            // Status index 2 lists only reconciled expenses, none of which can take a new link.
            // The panel becomes read-only, with its action column hidden and a "back" label.
            boolean somenteConsulta = statusSelecionado == 2;
            lblTituloConciliacao.setText(somenteConsulta
                    ? "Despesas já conciliadas"
                    : "Escolha a despesa para conciliar");
            bCancelarConciliacao.setText(somenteConsulta
                    ? "Voltar às despesas"
                    : "Cancelar conciliação");
            colunaAcaoConciliacao.setVisible(!somenteConsulta);
            colunaDadosBancarios.setVisible(statusSelecionado != 1);
            ajustarColunasTabela();
            filtrarDespesasConciliacao();
        } catch (Exception e) {
            despesasConciliacaoBase = List.of();
            despesasConciliacao.clear();
            lblResultadoConciliacao.setText(
                    "Não foi possível aplicar os filtros de despesas.");
            Alerta.mostrarAlerta(tabela.getScene().getWindow(),
                    e.getMessage());
        }
    }

    /**
     * Unlike the normal filter, this one trims and lowercases with Locale.ROOT, and also matches
     * the expense id as text.
     */
    private void filtrarDespesasConciliacao() {
        String filtro = txFiltro.getText() == null ? ""
                : txFiltro.getText().trim()
                .toLowerCase(Locale.ROOT);
        List<ContasPGObjeto> encontradas =
                despesasConciliacaoBase.stream().filter(item ->
                        filtro.isEmpty()
                                || String.valueOf(item.getId())
                                .contains(filtro)
                                || combinaComFiltro(item, filtro))
                        .toList();
        despesasConciliacao.setAll(encontradas);
        // Counts only unreconciled matches as available. Example: 5 found with 2 reconciled gives
        // "5 despesa(s) encontrada(s). 3 disponível(is) para conciliar."
        long pendentes = encontradas.stream()
                .filter(item -> !item.isConciliado()).count();
        lblResultadoConciliacao.setText(
                encontradas.size() + " despesa(s) encontrada(s). "
                        + (pendentes == 0
                        ? "Nenhuma disponível para este movimento."
                        : pendentes + " disponível(is) para conciliar."));
    }

    /**
     * Links one unreconciled expense to the current outgoing movement. The expense's paid amount
     * becomes the absolute bank amount, whatever amount was entered on the expense.
     */
    private void conciliarLinha(ContasPGObjeto conta) {
        ExtratoBancario movimento = extratoConciliacaoController;
        if (!modoConciliacao || movimento == null || conta == null) {
            return;
        }
        if (conta.isConciliado()) {
            Alerta.mostrarAlerta(tabela.getScene().getWindow(),
                    "Esta despesa já possui um movimento bancário conciliado.");
            return;
        }
		// Only an outgoing movement with a positive id, a date and a negative value is accepted.
		// Zero or positive values are refused.
		if (movimento.getIdRegistro() <= 0
				|| movimento.getData() == null
				|| movimento.getValor() == null
				|| movimento.getValor().signum() >= 0) {
			Alerta.mostrarAlerta(tabela.getScene().getWindow(),
					"Selecione uma saída bancária válida para conciliar a despesa.");
			return;
		}
		// Example: a movement of −150.00 makes the expense paid at 150.00 on the movement's date,
		// even when the expense was entered as 148.90.
		BigDecimal pago = movimento.getValor().abs();
        String pergunta = "Conciliar a despesa #" + conta.getId()
                + " com o movimento #" + movimento.getIdRegistro()
                + "?\n\nValor informado: "
                + FormatGeral.formatoDinheiro(conta.getValor())
                + "\nSaída bancária: "
                + FormatGeral.formatoDinheiro(pago)
                + "\n\nO valor pago da despesa será "
                + FormatGeral.formatoDinheiro(pago) + ".";
        if (!Alerta.confirmar(tabela.getScene().getWindow(), pergunta)) {
            return;
        }
        try {
            // The object sent to the DAO carries only the id, the paid amount and the date. It is
            // a payment record, not the displayed row.
            ContasPGObjeto pagamento = new ContasPGObjeto();
            pagamento.setId(conta.getId());
            pagamento.setValorPg(pago);
            pagamento.setDtPagamento(movimento.getData());
            new ConciliacaoTransacaoDAO().conciliarDespesas(
                    movimento.getIdRegistro(), List.of(pagamento));
            // The in-memory movement is updated to point at this expense and marked reconciled, so
            // the other tabs can redraw it without reloading.
            movimento.setId_despesa(new Integer[] {conta.getId()});
            movimento.setStatus(ExtratoBancario
                    .StatusConciliacaoBancaria.CONCILIADO);
            ConciliacaoController conciliacao =
                    tabController.getConciliacaoController();
            if (conciliacao != null) {
                conciliacao.atualizarExtratoTabela(movimento);
            }
            EntradaController entrada =
                    tabController.getEntradaController();
            if (entrada != null) {
                entrada.atualizarExtratoTabela(movimento);
            }
            // Leaving the mode reloads baseList with fresh objects. The reconciled row is then
            // looked up by id and selected.
            painelInferiorVisible(false);
            baseList.stream()
                    .filter(item -> item.getId() == conta.getId())
                    .findFirst()
                    .ifPresent(item -> {
                        tabela.getSelectionModel().select(item);
                        tabela.scrollTo(item);
                    });
        } catch (Exception e) {
            Alerta.mostrarAlerta(tabela.getScene().getWindow(),
                    "Não foi possível conciliar a despesa: "
                            + e.getMessage());
        }
    }

    /**
     * Patches the first row with this id after a payment is recorded. Writing the same object back
     * at its index sends a replace event, so the FilteredList and the table redraw the row.
     */
    public void atualizarObjetoTabela(int id, BigDecimal valorPago, LocalDate dataPagamento) {
        for (int i = 0; i < baseList.size(); i++) {
            ContasPGObjeto obj = baseList.get(i);
            if (obj.getId() == id) {
                obj.setValorPg(valorPago);
                obj.setDtPagamento(dataPagamento);
                atualizarStatus(obj);
                baseList.set(i, obj); // força update visual
                break;
            }
        }

        // Totals are recomputed from the items the table is currently showing.
        atualizarResumoValoresParcial();
    }

    /**
     * Same as the overload above, but it also updates the reconciled flag, so the status column
     * and the row button reflect the change.
     */
    public void atualizarObjetoTabela(int id, BigDecimal valorPago,
            LocalDate dataPagamento, boolean conciliado) {
        for (int i = 0; i < baseList.size(); i++) {
            ContasPGObjeto obj = baseList.get(i);
            if (obj.getId() == id) {
                obj.setValorPg(valorPago);
                obj.setDtPagamento(dataPagamento);
                obj.setConciliado(conciliado);
                atualizarStatus(obj);
                baseList.set(i, obj);
                break;
            }
        }
        atualizarResumoValoresParcial();
    }


    /**
     * The status is computed first, because estaDentroDoFiltro compares it with the type filter. A
     * new expense is added and selected only when it matches the current period and type.
     */
    public void adicionarObjetoTabela(ContasPGObjeto novo) {

        atualizarStatus(novo);

        if (estaDentroDoFiltro(novo)) {
            baseList.add(novo);
            atualizarResumoValoresParcial();
			tabela.getSelectionModel().clearSelection();
			tabela.getSelectionModel().select(novo);
			tabela.scrollTo(novo);
        }
    }

	/**
	 * Both pickers must hold dates. In competence mode the period widens to whole months: 15 March
	 * to 10 May becomes 1 March to 31 May, and the expense's competence date is compared instead
	 * of its due date.
	 */
	private boolean estaDentroDoFiltro(ContasPGObjeto novo) {

		boolean porCompetencia =
				cbReferencia.getValue()
						== DataReferenciaDespesa.COMPETENCIA;
		LocalDate vencimento = porCompetencia
				? novo.getCompetencia()
				: novo.getVencimento();
		if (vencimento == null) return false;

		LocalDate dataInicial = txData1.getValue();
		LocalDate dataFinal = txData2.getValue();
		if (porCompetencia) {
			dataInicial =
					dataInicial.withDayOfMonth(1);
			dataFinal = dataFinal.withDayOfMonth(1)
					.plusMonths(1)
					.minusDays(1);
		}
		// Both ends are inclusive, so a date equal to the start or end date is inside the period.
		boolean dentroPeriodo =
				(vencimento.isEqual(dataInicial)
					|| vencimento.isAfter(dataInicial))
				&& (vencimento.isEqual(dataFinal)
					|| vencimento.isBefore(dataFinal));
		if (!dentroPeriodo) return false;

        // TODAS maps to an empty string, which skips the status check. The other types map to the
        // names of the ContasPGObjeto.Status values that they match.
        String filtroStatus = switch (obterFiltroTipo()) {
            case TODAS -> "";
            case PAGAS -> "PAGO";
            case VENCIDAS -> "VENCIDO";
            case A_VENCER -> "AVENCER";
        };

        if (!filtroStatus.isBlank()
                && !filtroStatus.equalsIgnoreCase("TODOS")) {

            if (novo.getStatus() == null) return false;

            String statusNovo = novo.getStatus().name();

            return statusNovo.equalsIgnoreCase(filtroStatus);
        }

        return true;
    }

    /**
     * Uses tabela.getItems(), which is the text-filtered list in normal mode and the
     * reconciliation list in reconciliation mode.
     */
    private void atualizarResumoValoresParcial() {
        atualizarResumoValores(tabela.getItems());
    }

    /**
     * An expense counts as paid when it has either a paid amount or a payment date. Otherwise it
     * is overdue when its due date is before today, and upcoming when the due date is today, later
     * or missing.
     */
    private void atualizarStatus(ContasPGObjeto conta) {
        if (conta.getValorPg() == null && conta.getDtPagamento() == null) {
            if (conta.getVencimento() != null
                    && conta.getVencimento().isBefore(LocalDate.now())) {
                conta.setStatus(ContasPGObjeto.Status.VENCIDO);
            } else {
                conta.setStatus(ContasPGObjeto.Status.AVENCER);
            }
        } else {
            conta.setStatus(ContasPGObjeto.Status.PAGO);
        }
    }

    /**
     * Clears the selection, for example when another tab takes over, so stale rows are not acted
     * on.
     */
    void perderFocoTabela() {
        tabela.getSelectionModel().clearSelection();
    }

	/**
	 * Reads baseList, ignoring the text filter, and keeps the expenses that are neither reconciled
	 * nor paid.
	 */
	public List<ContasPGObjeto>
	getDespesasNaoConciliadas() {
		return baseList.stream()
				.filter(item -> !item.isConciliado()
						&& item.getValorPg() == null)
				.toList();
	}

	/**
	 * Public entry point that re-runs the normal query, for other screens to call.
	 */
	public void recarregar() {
		carregarDespesasFiltradas();
	}
}
