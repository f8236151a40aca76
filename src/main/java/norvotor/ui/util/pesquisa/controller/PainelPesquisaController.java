/*
 * Runs a product search popup: a JavaFX table filled page by page from PesquisaService, a filter
 * field, and column widths and order kept in user Preferences. Typing in the filter first tries to
 * narrow an in-memory copy of the last complete result; if it can't, a 250 ms pause restarts and
 * then reloads page 0 from the service. Scrolling or paging down at the end of the table appends
 * the next page. Picking a row closes the stage and hands its product id to the service. setStage
 * and setPesquisaItemService must be called before a search starts, because loading pages,
 * returning items, Escape and focus handling all check those fields.
 */
package norvotor.ui.util.pesquisa.controller;

import norvotor.ui.util.Alerta;
import norvotor.ui.util.FormatGeral;
import norvotor.ui.util.pesquisa.model.ItemPesquisado;
import norvotor.ui.util.pesquisa.model.ListaItemPesquisado;
import norvotor.ui.util.pesquisa.model.PesquisaResultado;
import norvotor.ui.util.pesquisa.service.PesquisaService;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javafx.animation.Animation;
import javafx.animation.PauseTransition;
import javafx.application.Platform;
import javafx.collections.ListChangeListener;
import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.geometry.Orientation;
import javafx.scene.Node;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ScrollBar;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;
import javafx.util.Duration;

public class PainelPesquisaController {

	/**
	 * Width shares for the eight entries of colunasVisiveis, in that order, with ID excluded.
	 * Index i is applied to colunas.get(i), so the array must be at least as long as that list.
	 * The shares add up to 1.00.
	 */
	private static final double[] PROPORCOES_COLUNAS = { .12, .12, .24, .17, .12, .08, .06, .09 };
	private static final double LARGURA_MINIMA_COLUNA = 32;
	/**
	 * Preferences key holding the layout serialized as "id=width;id=width".
	 */
	private static final String CHAVE_LAYOUT_COLUNAS = "layout-v1";

	@FXML
	private AnchorPane root;
	@FXML
	private TextField txFiltro;
	@FXML
	private TableView<ItemPesquisado> tabela;
	@FXML
	private Label itensLabel;

	private Stage stage;
	private PesquisaService pesquisaItemService;

	private TableColumn<ItemPesquisado, String> colunaEstoque;
	private MenuItem itemWelvivio;
	/**
	 * While true, the scene losing its focus owner does not close the search. Right-click release
	 * and both context menu actions set it; a left or other release clears it.
	 */
	private boolean focus;
	private int paginaAtual;
	private boolean temProximaPagina;
	/**
	 * Guards carregarPagina against a second load starting before the first one finishes.
	 */
	private boolean carregandoPagina;
	/**
	 * Set around setText and clear calls made by code, so the text listener does not start a
	 * filter or a query for them.
	 */
	private boolean atualizandoFiltro;
	/**
	 * While false, Enter releases on the table are consumed. It is false from the start of a
	 * search until the next UI pulse, and after a close.
	 */
	private boolean enterTabelaLiberado = true;
	/**
	 * When true, itensBaseFiltroLocal holds the full result for termoBaseFiltroLocal, with no
	 * further pages, so longer terms can be filtered without the service.
	 */
	private boolean baseFiltroLocalCompleta;
	private String termoBaseFiltroLocal = "";
	private final List<ItemPesquisado> itensBaseFiltroLocal = new ArrayList<>();
	/**
	 * Debounce for server queries: each keystroke that can't be filtered locally restarts it, and
	 * only when it finishes is page 0 loaded.
	 */
	private final PauseTransition filtroDelay = new PauseTransition(Duration.millis(250));
	/**
	 * Null when the Preferences node can't be created; every read and write checks for that.
	 */
	private final Preferences preferenciasColunas = criarPreferenciasColunas();
	private List<TableColumn<ItemPesquisado, ?>> colunasVisiveis = List.of();
	/**
	 * Once true, width changes no longer reapply the proportions, and the layout is saved when the
	 * window hides.
	 */
	private boolean layoutColunasPersonalizado;
	private String layoutAntesInteracao;
	/**
	 * Last layout written or restored, used to skip identical writes.
	 */
	private String ultimoLayoutColunas;

	/**
	 * Each call adds another WINDOW_HIDDEN handler, so this is meant to be called once per stage.
	 */
	public void setStage(Stage stage) {
		this.stage = stage;
		if (stage != null)
			stage.addEventHandler(WindowEvent.WINDOW_HIDDEN, event -> salvarConfiguracaoColunasSeAlterada());
	}

	/**
	 * Refreshes the Welvivio menu item, which depends on the service.
	 */
	public void setPesquisaItemService(PesquisaService servico) {
		this.pesquisaItemService = servico;
		atualizarAcoesContexto();
	}

	/**
	 * The table must be built before configurarEventos, and the items listener keeps the "N Itens"
	 * label in step with every add, clear or setAll.
	 */
	@FXML
	private void initialize() {
		root.setPadding(new Insets(8));
		configurarTabela();
		configurarEventos();
		filtroDelay.setOnFinished(e -> carregarPagina(0));
		atualizarContador();
		tabela.getItems().addListener((ListChangeListener<Object>) mudanca -> atualizarContador());
	}

	/**
	 * Column ids are the keys of the saved layout, so renaming one drops its saved width and
	 * order. The ID column has zero width and stays first; it is left out of colunasVisiveis, and
	 * therefore out of proportions and persistence.
	 */
	private void configurarTabela() {
		TableColumn<ItemPesquisado, Integer> cId = new TableColumn<>("ID");
		TableColumn<ItemPesquisado, String> cCodBarras = new TableColumn<>("Cod Barras");
		TableColumn<ItemPesquisado, String> cCodFab = new TableColumn<>("Cód Fabricante");
		TableColumn<ItemPesquisado, String> cProduto = new TableColumn<>("Produto");
		TableColumn<ItemPesquisado, String> cCaracter = new TableColumn<>("Característica");
		TableColumn<ItemPesquisado, String> cFabricante = new TableColumn<>("Fabricante");
		TableColumn<ItemPesquisado, BigDecimal> cPreco = new TableColumn<>("Preço");
		TableColumn<ItemPesquisado, String> cUnidCom = new TableColumn<>("UnidCom");
		colunaEstoque = new TableColumn<>("Quantidade Estoque");
		cId.setId("id");
		cCodBarras.setId("codigo-barras");
		cCodFab.setId("codigo-fabricante");
		cProduto.setId("produto");
		cCaracter.setId("caracteristica");
		cFabricante.setId("fabricante");
		cPreco.setId("preco");
		cUnidCom.setId("unidade-comercial");
		colunaEstoque.setId("estoque");
		cId.setCellValueFactory(new PropertyValueFactory<>("idProduto"));
		cCodBarras.setCellValueFactory(new PropertyValueFactory<>("codBarras"));
		cCodFab.setCellValueFactory(new PropertyValueFactory<>("codProduto"));
		cProduto.setCellValueFactory(new PropertyValueFactory<>("produto"));
		cCaracter.setCellValueFactory(new PropertyValueFactory<>("caracteristica"));
		cFabricante.setCellValueFactory(new PropertyValueFactory<>("fabricante"));
		cPreco.setCellValueFactory(new PropertyValueFactory<>("preco"));
		cUnidCom.setCellValueFactory(new PropertyValueFactory<>("unidadeComercial"));
		colunaEstoque.setCellValueFactory(new PropertyValueFactory<>("estoque"));
		FormatGeral.formatoColDinheiro(cPreco);
		tabela.getColumns().setAll(cId, cCodBarras, cCodFab, cProduto, cCaracter, cFabricante, cPreco, cUnidCom,
				colunaEstoque);
		cId.setPrefWidth(0);
		cId.setMinWidth(0);
		cId.setMaxWidth(0);
		cId.setReorderable(false);
		colunasVisiveis = List.of(cCodBarras, cCodFab, cProduto, cCaracter, cFabricante, cPreco, cUnidCom,
				colunaEstoque);
		configurarMinimosColunas(colunasVisiveis);
		// Unconstrained resizing keeps each column at its own preferred width, so restored and
		// proportional widths are not redistributed.
		tabela.setColumnResizePolicy(TableView.UNCONSTRAINED_RESIZE_POLICY);
		layoutColunasPersonalizado = restaurarConfiguracaoColunas(cId);
		tabela.widthProperty().addListener((obs, anterior, atual) -> {
			if (!layoutColunasPersonalizado)
				aplicarLargurasProporcionais(colunasVisiveis, atual.doubleValue());
		});
		if (!layoutColunasPersonalizado)
			Platform.runLater(() -> aplicarLargurasProporcionais(colunasVisiveis, tabela.getWidth()));
		configurarPersistenciaColunas();
		tabela.getSelectionModel().setSelectionMode(SelectionMode.SINGLE);
		MenuItem editar = new MenuItem("Alterar o cadastro");
		itemWelvivio = new MenuItem("Welvivio");
		ContextMenu cm = new ContextMenu(editar, itemWelvivio);
		tabela.setContextMenu(cm);
		// Re-evaluated on every show so the Welvivio item follows the current service state.
		cm.setOnShowing(e -> atualizarAcoesContexto());
		editar.setOnAction(e -> {
			focus = true;
			if (pesquisaItemService != null)
				pesquisaItemService.abrirCadastroProduto(itemSelecionado());
		});
		itemWelvivio.setOnAction(e -> {
			focus = true;
			if (pesquisaItemService != null)
				pesquisaItemService.mostrarWelvivio(itemSelecionado());
		});
		atualizarAcoesContexto();
	}

	private void configurarMinimosColunas(List<TableColumn<ItemPesquisado, ?>> colunas) {
		for (TableColumn<ItemPesquisado, ?> coluna : colunas)
			coluna.setMinWidth(LARGURA_MINIMA_COLUNA);
	}

	/*
	 * A largura é baseada no espaço real da tabela, nunca em número fixo de
	 * pixels: cada coluna recebe sua proporção da largura útil.
	 */
	private void aplicarLargurasProporcionais(List<TableColumn<ItemPesquisado, ?>> colunas, double larguraTabela) {
		// Skips widths that are zero, negative, NaN or infinite, such as before the first layout.
		if (!Double.isFinite(larguraTabela) || larguraTabela <= 0)
			return;
		// Example: a table 818 px wide gives 800 usable px, so Produto (.24) gets 192 px and Preço
		// (.08) gets 64 px. Very narrow tables fall back to 1 usable px, and the 32 px minimum
		// then applies.
		double larguraUtil = Math.max(1, larguraTabela - 18);
		for (int i = 0; i < colunas.size(); i++)
			colunas.get(i).setPrefWidth(larguraUtil * PROPORCOES_COLUNAS[i]);
	}

	/**
	 * Takes a snapshot on primary press and compares it after release, so only header drags or
	 * resizes that change something mark the layout as custom and save it. The comparison waits
	 * for runLater so the table has applied the drag. layoutAnterior is copied so a later press
	 * can't change what this release compares against.
	 */
	private void configurarPersistenciaColunas() {
		tabela.addEventFilter(MouseEvent.MOUSE_PRESSED, event -> {
			if (event.getButton() == MouseButton.PRIMARY)
				layoutAntesInteracao = serializarConfiguracaoAtual();
		});
		tabela.addEventFilter(MouseEvent.MOUSE_RELEASED, event -> {
			if (event.getButton() != MouseButton.PRIMARY)
				return;
			String layoutAnterior = layoutAntesInteracao;
			Platform.runLater(() -> {
				String layoutAtual = serializarConfiguracaoAtual();
				if (!Objects.equals(layoutAnterior, layoutAtual)) {
					layoutColunasPersonalizado = true;
					salvarConfiguracaoColunas(layoutAtual);
				}
			});
		});
	}

	/**
	 * Returns true only when a saved layout was applied. Saved ids are looked up and removed from
	 * porId, so duplicates and unknown ids are skipped. Visible columns absent from the save keep
	 * their default order after the saved ones. Each width is raised to the column's 32 px
	 * minimum. Example: "produto=300.0;preco=80.0" puts Produto at 300 px and Preço at 80 px
	 * first, then the other six.
	 */
	private boolean restaurarConfiguracaoColunas(TableColumn<ItemPesquisado, Integer> colunaId) {
		if (preferenciasColunas == null)
			return false;
		String layoutSalvo;
		try {
			layoutSalvo = preferenciasColunas.get(CHAVE_LAYOUT_COLUNAS, "");
		} catch (IllegalStateException | SecurityException ex) {
			return false;
		}
		List<EstadoColuna> estados = desserializarConfiguracao(layoutSalvo);
		if (estados.isEmpty())
			return false;
		Map<String, TableColumn<ItemPesquisado, ?>> porId = new LinkedHashMap<>();
		for (TableColumn<ItemPesquisado, ?> coluna : colunasVisiveis)
			porId.put(coluna.getId(), coluna);
		List<TableColumn<ItemPesquisado, ?>> ordenadas = new ArrayList<>();
		for (EstadoColuna estado : estados) {
			TableColumn<ItemPesquisado, ?> coluna = porId.remove(estado.id());
			if (coluna == null)
				continue;
			coluna.setPrefWidth(Math.max(coluna.getMinWidth(), estado.largura()));
			ordenadas.add(coluna);
		}
		ordenadas.addAll(porId.values());
		if (ordenadas.isEmpty())
			return false;
		// Rebuilds the column list with the hidden ID column back at index 0.
		tabela.getColumns().setAll(colunaId);
		tabela.getColumns().addAll(ordenadas);
		// Stored in normalized form so saving an unchanged layout is skipped.
		ultimoLayoutColunas = serializarConfiguracao(estados);
		return true;
	}

	private void salvarConfiguracaoColunasSeAlterada() {
		if (layoutColunasPersonalizado)
			salvarConfiguracaoColunas(serializarConfiguracaoAtual());
	}

	/**
	 * Blank layouts and layouts equal to the last one written are not saved. On failure the error
	 * is only printed and ultimoLayoutColunas is left as it was, so the next save tries again.
	 */
	private void salvarConfiguracaoColunas(String layout) {
		if (preferenciasColunas == null || layout == null || layout.isBlank()
				|| Objects.equals(layout, ultimoLayoutColunas))
			return;
		try {
			preferenciasColunas.put(CHAVE_LAYOUT_COLUNAS, layout);
			preferenciasColunas.flush();
			ultimoLayoutColunas = layout;
		} catch (BackingStoreException | IllegalStateException | SecurityException ex) {
			System.err.println("Nao foi possivel salvar as colunas da pesquisa: " + ex.getMessage());
		}
	}

	/**
	 * Follows the table's current column order, so reordering is captured. It skips the ID column
	 * and uses preferred width for columns that have not been rendered yet (width 0).
	 */
	private String serializarConfiguracaoAtual() {
		List<EstadoColuna> estados = new ArrayList<>();
		for (TableColumn<ItemPesquisado, ?> coluna : tabela.getColumns())
			if (colunasVisiveis.contains(coluna)) {
				double largura = coluna.getWidth() > 0 ? coluna.getWidth() : coluna.getPrefWidth();
				estados.add(new EstadoColuna(coluna.getId(), largura));
			}
		return serializarConfiguracao(estados);
	}

	/**
	 * Entries with a null or blank id, or a width that is not finite and positive, are dropped.
	 * Widths are rounded to two decimals: 192.456 becomes rint(19245.6)/100 = 192.46, giving
	 * "produto=192.46".
	 */
	static String serializarConfiguracao(List<EstadoColuna> estados) {
		StringBuilder resultado = new StringBuilder();
		if (estados == null)
			return "";
		for (EstadoColuna estado : estados) {
			if (estado == null || estado.id() == null || estado.id().isBlank() || !Double.isFinite(estado.largura())
					|| estado.largura() <= 0)
				continue;
			if (!resultado.isEmpty())
				resultado.append(';');
			double largura = Math.rint(estado.largura() * 100) / 100;
			resultado.append(estado.id()).append('=').append(largura);
		}
		return resultado.toString();
	}

	/**
	 * Fragments with no '=', a leading '=' or a trailing '=' are skipped, as are unparsable or
	 * non-positive widths. The first entry for an id wins. Example:
	 * "produto=200;x;preco=abc;produto=50" yields only produto=200. The result is an unmodifiable
	 * list in input order.
	 */
	static List<EstadoColuna> desserializarConfiguracao(String configuracao) {
		if (configuracao == null || configuracao.isBlank())
			return List.of();
		Map<String, EstadoColuna> estados = new LinkedHashMap<>();
		for (String trecho : configuracao.split(";")) {
			int separador = trecho.indexOf('=');
			if (separador <= 0 || separador == trecho.length() - 1)
				continue;
			String id = trecho.substring(0, separador).trim();
			try {
				double largura = Double.parseDouble(trecho.substring(separador + 1));
				if (!id.isBlank() && Double.isFinite(largura) && largura > 0)
					estados.putIfAbsent(id, new EstadoColuna(id, largura));
			} catch (NumberFormatException ignored) {
				// Ignora apenas a entrada corrompida.
			}
		}
		return List.copyOf(estados.values());
	}

	private static Preferences criarPreferenciasColunas() {
		try {
			// Uses a child node under this package's user-preferences node; returns null if the
			// node can't be obtained.
			return Preferences.userNodeForPackage(PainelPesquisaController.class).node("tabela-pesquisa-produtos");
		} catch (IllegalStateException | SecurityException ex) {
			return null;
		}
	}

	record EstadoColuna(String id, double largura) {
	}

	/**
	 * Scroll-down and Down/PageDown/End releases check for the next page in runLater, after the
	 * table has moved, so tabelaEstaNoFim sees the new scroll position.
	 */
	private void configurarEventos() {
		tabela.setOnMouseClicked(e -> {
			if (e.getButton() == MouseButton.PRIMARY && e.getClickCount() == 2)
				retornarItemSelecionado();
		});
		// A right-click selects the first row when nothing is selected, so the context menu
		// actions have an item.
		tabela.setOnMouseReleased(e -> {
			if (e.getButton() == MouseButton.SECONDARY) {
				focus = true;
				selecionarPrimeiroSeNecessario();
			} else
				focus = false;
		});
		tabela.setOnKeyReleased(e -> {
			if (e.getCode() == KeyCode.ENTER) {
				if (!enterTabelaLiberado) {
					e.consume();
					return;
				}
				retornarItemSelecionado();
			} else if (e.getCode() == KeyCode.DOWN || e.getCode() == KeyCode.PAGE_DOWN || e.getCode() == KeyCode.END)
				Platform.runLater(this::carregarProximaPaginaSeNecessario);
		});
		// Printable keys typed on the table go into the filter instead.
		tabela.setOnKeyTyped(this::redirecionarDigitacaoParaFiltro);
		configurarCampoFiltro(txFiltro);
		tabela.setOnScroll(e -> {
			if (e.getDeltaY() < 0)
				Platform.runLater(this::carregarProximaPaginaSeNecessario);
		});
		addFecharComEsc();
		sceneFocusLostFecha();
	}

	/**
	 * The accelerator is registered only when the scene is attached while stage is already set; a
	 * stage set later does not register it.
	 */
	private void addFecharComEsc() {
		root.sceneProperty().addListener((obs, oldScene, newScene) -> {
			if (newScene != null && stage != null)
				newScene.getAccelerators().put(new KeyCodeCombination(KeyCode.ESCAPE), this::fecharPesquisa);
		});
	}

	/**
	 * Closes the search when the scene's focus owner becomes null, unless focus is true. The same
	 * stage condition as for Escape applies.
	 */
	private void sceneFocusLostFecha() {
		root.sceneProperty().addListener((obs, oldScene, newScene) -> {
			if (newScene != null && stage != null) {
				newScene.focusOwnerProperty().addListener((obsFocus, oldV, now) -> {
					if (!focus && now == null) {
						fecharPesquisa();
					}
				});
			}
		});
	}

	/**
	 * Clears the "+" flag, but the next atualizarContador call replaces this text with the table's
	 * item count.
	 */
	public void setQuantidadeLabel(int quantidade) {
		if (itensLabel != null) {
			temProximaPagina = false;
			itensLabel.setText(quantidade + " Itens");
		}

	}

	/**
	 * Hides the search before showing the alert, whose owner is the stage's owner window (null
	 * without a stage). Focus goes back to the origin only after the alert call returns.
	 */
	public void semItens() {
		temProximaPagina = false;
		tabela.getItems().clear();
		/*
		 * Fecha a pesquisa antes de exibir o alerta, que usa como dono a janela que
		 * abriu a pesquisa.
		 */
		if (stage != null)
			fecharPesquisaSemFocar();
		Alerta.mostrarInfoCliqueOuEscape(stage == null ? null : stage.getOwner(),
				"Nenhum produto encontrado.\n\nClique em OK ou pressione ESC para continuar.");
		devolverFocoOrigem();
	}

	/**
	 * Replaces the rows and resets paging; a null list, or a list with no items, leaves the table
	 * empty.
	 */
	public void carregarTabela(ListaItemPesquisado lista) {
		temProximaPagina = false;
		paginaAtual = 0;
		tabela.getItems().clear();
		if (lista == null || lista.getListaItemPesquisado() == null)
			return;
		tabela.getItems().addAll(lista.getListaItemPesquisado());
		selecionarPrimeiroSeNecessario();
	}

	public TableView<ItemPesquisado> getTabela() {
		return tabela;
	}

	/**
	 * Resets all state, then sets the initial text under atualizandoFiltro so no local filter or
	 * delay runs, and loads page 0 synchronously. The caret moves to the end of the text, and
	 * Enter on the table is allowed again only on the next pulse.
	 */
	public void iniciarPesquisa(String textoInicial) {
		filtroDelay.stop();
		enterTabelaLiberado = false;
		focus = false;
		paginaAtual = 0;
		temProximaPagina = false;
		carregandoPagina = false;
		limparBaseFiltroLocal();
		tabela.getSelectionModel().clearSelection();
		tabela.getItems().clear();
		atualizandoFiltro = true;
		txFiltro.setText(textoInicial == null ? "" : textoInicial);
		atualizandoFiltro = false;
		carregarPagina(0);
		Platform.runLater(() -> {
			txFiltro.requestFocus();
			txFiltro.positionCaret(txFiltro.getText() == null ? 0 : txFiltro.getText().length());
			enterTabelaLiberado = true;
		});
	}

	/**
	 * Exibe uma lista já carregada localmente, usando-a como base do filtro
	 * local. Não consulta o banco novamente.
	 */
	public void iniciarPesquisaLocal(String textoInicial, ListaItemPesquisado lista) {
		// Same reset as iniciarPesquisa, but the given list becomes the complete local base for
		// the initial text, so terms that extend it are filtered in memory and the service is not
		// queried.
		filtroDelay.stop();
		enterTabelaLiberado = false;
		focus = false;
		paginaAtual = 0;
		temProximaPagina = false;
		carregandoPagina = false;
		limparBaseFiltroLocal();
		tabela.getSelectionModel().clearSelection();
		tabela.getItems().clear();
		atualizandoFiltro = true;
		txFiltro.setText(textoInicial == null ? "" : textoInicial);
		atualizandoFiltro = false;
		carregarTabela(lista);
		baseFiltroLocalCompleta = true;
		termoBaseFiltroLocal = txFiltro == null ? "" : txFiltro.getText();
		itensBaseFiltroLocal.clear();
		itensBaseFiltroLocal.addAll(tabela.getItems());
		atualizarContador();
		Platform.runLater(() -> {
			txFiltro.requestFocus();
			txFiltro.positionCaret(txFiltro.getText() == null ? 0 : txFiltro.getText().length());
			enterTabelaLiberado = true;
		});
	}

	/**
	 * Appends "+" while more pages exist; 50 loaded rows with a next page show "50+ Itens".
	 */
	private void atualizarContador() {
		if (itensLabel != null) {
			String sufixo = temProximaPagina ? "+" : "";
			itensLabel.setText(tabela.getItems().size() + sufixo + " Itens");
		}
	}

	/**
	 * On Enter with a query still pending, the delay is stopped and page 0 is loaded at once, so
	 * the item returned matches the current text. Down moves focus into the table.
	 */
	private void configurarCampoFiltro(TextField campo) {
		campo.textProperty().addListener((obs, oldValue, newValue) -> {
			if (!atualizandoFiltro)
				filtrarLocalOuPesquisarBanco();
		});
		campo.setOnKeyPressed(e -> {
			if (e.getCode() == KeyCode.DOWN) {
				focarTabela();
				e.consume();
			} else if (e.getCode() == KeyCode.ENTER) {
				if (filtroDelay.getStatus() == Animation.Status.RUNNING) {
					filtroDelay.stop();
					carregarPagina(0);
				}
				selecionarPrimeiroSeNecessario();
				retornarItemSelecionado();
				e.consume();
			}
		});
	}

	/**
	 * Control characters such as Backspace or Enter are left to the table. Others are added at the
	 * end of the filter, with the caret moved there.
	 */
	private void redirecionarDigitacaoParaFiltro(KeyEvent e) {
		String caractere = e.getCharacter();
		if (caractere == null || caractere.isEmpty() || caractere.chars().anyMatch(Character::isISOControl))
			return;
		txFiltro.requestFocus();
		txFiltro.appendText(caractere);
		txFiltro.positionCaret(txFiltro.getText().length());
		e.consume();
	}

	/**
	 * A successful local filter also cancels any pending delay, so a stale server query can't
	 * overwrite the filtered rows.
	 */
	private void filtrarLocalOuPesquisarBanco() {
		if (filtrarLocalmenteSePossivel(txFiltro.getText())) {
			filtroDelay.stop();
			return;
		}
		filtroDelay.playFromStart();
	}

	private boolean filtrarLocalmenteSePossivel(String termo) {
		if (!baseFiltroLocalCompleta || !termoDerivaDaBaseLocal(termo))
			return false;
		aplicarFiltroLocal(termo);
		return true;
	}

	/**
	 * Example: with base "para", "parafuso" filters locally, while "par" goes back to the service.
	 * With an empty base, any term counts as derived.
	 */
	private boolean termoDerivaDaBaseLocal(String termo) {
		String base = PesquisaService.normalizarTermoPesquisa(termoBaseFiltroLocal);
		String atual = PesquisaService.normalizarTermoPesquisa(termo);
		return atual.startsWith(base);
	}

	/**
	 * Filters from the stored base rather than the visible rows, so deleting characters back
	 * toward the base term brings rows back.
	 */
	private void aplicarFiltroLocal(String termo) {
		paginaAtual = 0;
		temProximaPagina = false;
		carregandoPagina = false;
		tabela.getSelectionModel().clearSelection();
		tabela.getItems()
				.setAll(itensBaseFiltroLocal.stream().filter(item -> itemCombinaComFiltroLocal(item, termo)).toList());
		selecionarPrimeiroSeNecessario();
		atualizarContador();
	}

	/**
	 * Every space-separated part of the normalized term must appear somewhere in the item's text,
	 * in any order; an empty term matches all items.
	 */
	private boolean itemCombinaComFiltroLocal(ItemPesquisado item, String termo) {
		String textoItem = textoPesquisaLocal(item);
		for (String parte : termosFiltroLocal(termo))
			if (!textoItem.contains(parte))
				return false;
		return true;
	}

	private List<String> termosFiltroLocal(String termo) {
		String normalizado = PesquisaService.normalizarTermoPesquisa(termo);
		List<String> termos = new ArrayList<>();
		if (normalizado.isBlank())
			return termos;
		for (String parte : normalizado.split(" "))
			if (!parte.isBlank())
				termos.add(parte);
		return termos;
	}

	/**
	 * Only product, characteristic, manufacturer code and manufacturer are searched locally;
	 * barcode and ID are not.
	 */
	static String textoPesquisaLocal(ItemPesquisado item) {
		if (item == null)
			return "";
		return PesquisaService.normalizarTermoPesquisa(valor(item.getProduto()) + " " + valor(item.getCaracteristica())
				+ " " + valor(item.getCodProduto()) + " " + valor(item.getFabricante()));
	}

	private static String valor(String valor) {
		return valor == null ? "" : valor;
	}

	/**
	 * The id is read before fecharPesquisa, because closing clears the rows and the selection.
	 * Without a service, nothing is returned and the window stays open.
	 */
	private void retornarItemSelecionado() {
		ItemPesquisado sel = itemSelecionado();
		if (sel == null)
			return;
		if (pesquisaItemService != null) {
			int idProduto = sel.getIdProduto();
			fecharPesquisa();
			pesquisaItemService.retornaUmItem(idProduto);

		}

	}

	public void fecharPesquisa() {
		fecharPesquisaSemFocar();
		devolverFocoOrigem();
	}

	/**
	 * Fecha a pesquisa e limpa seu estado sem devolver o foco à tela de origem.
	 */
	public void fecharPesquisaSemFocar() {
		// State is reset before the stage is hidden; hide is called only while the stage is
		// showing.
		resetarEstadoPesquisa();
		if (stage != null && stage.isShowing())
			stage.hide();
	}

	/*
	 * Devolve o foco à tela que abriu a pesquisa no próximo ciclo da interface.
	 */
	private void devolverFocoOrigem() {
		if (pesquisaItemService != null)
			Platform.runLater(pesquisaItemService::focarOrigemPesquisa);
	}

	/**
	 * The filter is cleared under atualizandoFiltro so clearing it does not start a query.
	 */
	private void resetarEstadoPesquisa() {
		filtroDelay.stop();
		enterTabelaLiberado = false;
		focus = false;
		paginaAtual = 0;
		temProximaPagina = false;
		carregandoPagina = false;
		limparBaseFiltroLocal();
		if (txFiltro != null) {
			atualizandoFiltro = true;
			txFiltro.clear();
			atualizandoFiltro = false;
		}
		if (tabela != null) {
			tabela.getSelectionModel().clearSelection();
			tabela.getItems().clear();
		}
		atualizarContador();
	}

	/**
	 * Does nothing without a service or while a load is running. Page 0 replaces the rows, and
	 * later pages append. The page number and next-page flag come from the result. Any exception
	 * becomes an alert, and finally always frees the loading flag.
	 */
	private void carregarPagina(int pagina) {
		if (pesquisaItemService == null || carregandoPagina)
			return;
		boolean primeiraPagina = pagina <= 0;
		carregandoPagina = true;
		try {
			PesquisaResultado resultado = pesquisaItemService.pesquisarAvancado(txFiltro.getText(), pagina);
			paginaAtual = resultado.getPagina();
			temProximaPagina = resultado.isTemProxima();
			// The first-page decision uses the requested page, not the page number in the result.
			adicionarPaginaNaTabela(resultado.getLista(), primeiraPagina);
			atualizarBaseFiltroLocalSeCompleta();
			atualizarContador();
		} catch (Exception e) {
			Alerta.mostrarAlerta(stage, "Erro ao pesquisar produtos:\n" + e.getMessage());
		} finally {
			carregandoPagina = false;
		}
	}

	private void adicionarPaginaNaTabela(ListaItemPesquisado lista, boolean limparTabela) {
		if (limparTabela) {
			tabela.getItems().clear();
		}
		if (lista == null || lista.getListaItemPesquisado() == null)
			return;
		tabela.getItems().addAll(lista.getListaItemPesquisado());
		selecionarPrimeiroSeNecessario();
	}

	/**
	 * With more pages, the loaded rows are partial, so the local base is dropped. Otherwise it
	 * snapshots the rows and the current text; for example, 40 rows for "para" with no next page
	 * become the base for "para".
	 */
	private void atualizarBaseFiltroLocalSeCompleta() {
		if (temProximaPagina) {
			limparBaseFiltroLocal();
			return;
		}
		baseFiltroLocalCompleta = true;
		termoBaseFiltroLocal = txFiltro == null ? "" : txFiltro.getText();
		itensBaseFiltroLocal.clear();
		itensBaseFiltroLocal.addAll(tabela.getItems());
	}

	private void limparBaseFiltroLocal() {
		baseFiltroLocalCompleta = false;
		termoBaseFiltroLocal = "";
		itensBaseFiltroLocal.clear();
	}

	/**
	 * Needs a next page, no load in progress, and the scroll bar at the end.
	 */
	private void carregarProximaPaginaSeNecessario() {
		if (temProximaPagina && !carregandoPagina && tabelaEstaNoFim())
			carregarPagina(paginaAtual + 1);
	}

	private boolean tabelaEstaNoFim() {
		ScrollBar barraVertical = barraVerticalTabela();
		if (barraVertical == null)
			return false;
		// Allows a small margin; with a max of 1.0, a value of 0.98 or more counts as the end.
		return barraVertical.getValue() >= barraVertical.getMax() - 0.02;
	}

	/**
	 * Searches the skin's nodes, so this is null before the skin exists, and tabelaEstaNoFim then
	 * reports false.
	 */
	private ScrollBar barraVerticalTabela() {
		for (Node node : tabela.lookupAll(".scroll-bar"))
			if (node instanceof ScrollBar scrollBar && scrollBar.getOrientation() == Orientation.VERTICAL)
				return scrollBar;
		return null;
	}

	/**
	 * Only fills in a missing selection, so a row the user chose is kept when pages are appended.
	 */
	private void selecionarPrimeiroSeNecessario() {
		if (!tabela.getItems().isEmpty() && tabela.getSelectionModel().getSelectedIndex() < 0)
			tabela.getSelectionModel().select(0);
	}

	private void focarTabela() {
		selecionarPrimeiroSeNecessario();
		tabela.requestFocus();
	}

	private ItemPesquisado itemSelecionado() {
		return tabela.getSelectionModel().getSelectedItem();
	}

	private void atualizarAcoesContexto() {
		if (itemWelvivio != null) {
			// Welvivio shows only when a service is set and allows it. This runs from both the
			// setter and table setup, since either may come first, and each time the menu shows,
			// since the modules may load after the panel is built.
			boolean visivel = pesquisaItemService != null && pesquisaItemService.deveExibirWelvivio();
			itemWelvivio.setVisible(visivel);
		}
	}

}
