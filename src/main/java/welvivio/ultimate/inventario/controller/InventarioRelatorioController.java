/*
 * Backs the inventory report screen: one search fetches the whole inventory on a background thread
 * into dadosCarregados, and from then on every filter, sort or page change is worked out locally
 * from that list by aplicarFiltroEPagina. The checkboxes, supplier and segment combos, free-text
 * field and sort radios all feed that method, which fills the table with one page and refreshes
 * the totals and paging controls. paginaAtual and possuiProxima are the shared paging state read
 * by the button logic. The stage reference is set only after the scene is attached, and before
 * that exports and alerts get null as their owner.
 */
package welvivio.ultimate.inventario.controller;

import ajuste.layout.service.BotoesTemaInvertido;

import norvotor.ui.util.Alerta;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.input.KeyCode;
import javafx.stage.Stage;

import welvivio.WelvivioContext;
import welvivio.ultimate.inventario.model.InventarioRelatorioObjeto;
import welvivio.ultimate.inventario.service.InventarioRelatorioEndpoint;
import welvivio.ultimate.relatorio.FiltroRelatorio;
import welvivio.ultimate.relatorio.RelatorioTabelaExportador;

public class InventarioRelatorioController {

	/**
	 * Formats totals as Brazilian real amounts, in the style R$ 1.234,50.
	 */
	private static final NumberFormat MOEDA = NumberFormat.getCurrencyInstance(new Locale("pt", "BR"));
	/**
	 * Page n (zero-based) shows filtered items n*100 up to n*100+99.
	 */
	private static final int ITENS_POR_PAGINA = 100;

	@FXML private Parent raizMenuRevisada;
	@FXML private CheckBox txIgNegativoNulo;
	@FXML private CheckBox txIgnorarSemControlEst;
	@FXML private CheckBox txIgProdInativos;
	@FXML private CheckBox txIgVinculoEstoque;
	@FXML private ComboBox<String> cbFornecedor;
	@FXML private ComboBox<String> cbSegmento;
	@FXML private RadioButton cProduto;
	@FXML private RadioButton cQuantidade;
	@FXML private RadioButton cCusto;
	@FXML private RadioButton cPreco;
	@FXML private TextField txFiltro;
	@FXML private Button btGerarRelatorio;
	@FXML private Button btExportarExcel;
	@FXML private Button btPDFCusto;
	@FXML private Button btPDFPreco;
	@FXML private Button btAnterior;
	@FXML private Button btProxima;
	@FXML private Label txPagina;
	@FXML private Label txCustoTotal;
	@FXML private Label txPrecoTotal;
	@FXML private Label txCustoPagina;
	@FXML private Label txPrecoPagina;
	@FXML private Label txItens;
	@FXML private TableView<InventarioRelatorioObjeto> tabela;

	private final InventarioRelatorioEndpoint endpoint = new InventarioRelatorioEndpoint();
	/**
	 * Full, unfiltered result of the last search; filters and sorting never change it, they only
	 * read from it.
	 */
	private final ObservableList<InventarioRelatorioObjeto> dadosCarregados = FXCollections.observableArrayList();
	private Stage stage;
	/**
	 * Zero-based; shown to the user as paginaAtual + 1.
	 */
	private int paginaAtual;
	private boolean possuiProxima;

	@FXML
	private void initialize() {

		// The table must be configured before limparRelatorio puts an empty list and zero totals
		// in place.
		BotoesTemaInvertido.instalar(raizMenuRevisada);
		configurarFiltros();
		configurarOrdenacao();
		configurarTabela();
		configurarEventos();
		limparRelatorio();

		// Deferred because the scene and window do not exist yet while FXML is still being loaded.
		Platform.runLater(this::configurarJanela);

	}

	private void configurarFiltros() {

		// All four start checked, so by default the report hides zero or negative stock, items
		// without stock control, inactive items and items with a stock link; toggling any of them
		// returns to page 0.
		List.of(txIgNegativoNulo, txIgnorarSemControlEst, txIgProdInativos, txIgVinculoEstoque)
				.forEach(filtro -> {

					filtro.setSelected(true);
					filtro.selectedProperty().addListener((obs, anterior, atual) -> aplicarFiltroEPagina(0));

				});

		configurarComboFiltro(cbFornecedor);
		configurarComboFiltro(cbSegmento);

	}

	private void configurarComboFiltro(ComboBox<String> combo) {

		combo.getItems().setAll("TODOS");
		combo.getSelectionModel().selectFirst();
		combo.valueProperty().addListener((obs, anterior, atual) -> aplicarFiltroEPagina(0));

	}

	private void configurarTabela() {

		tabela.getColumns().setAll(
				coluna("Código de barras", "codigoBarras", 125),
				coluna("Código do produto", "codigoProduto", 125),
				coluna("Produto", "nomeProduto", 260),
				coluna("Característica", "caracteristica", 145),
				coluna("Quantidade", "quantidadeFormatada", 100),
				coluna("Custo médio", "custoMedioFormatado", 105),
				coluna("Margem", "margemFormatada", 85),
				coluna("Preço", "precoVendaFormatado", 100),
				coluna("Custo total", "custoTotalFormatado", 110),
				coluna("NCM", "ncm", 90),
				coluna("CEST", "cest", 90),
				coluna("CFOP", "cfop", 90),
				coluna("Localização", "localizacao", 110),
				coluna("Segmento", "segmento", 110),
				coluna("Fabricante", "fabricante", 120),
				coluna("Comissão diferenciada", "comissaoFormatada", 140),
				coluna("Preço*Quant", "precoTotalFormatado", 110),
				coluna("Und Comercial", "unidade", 110),
				coluna("Loja", "lojaDescricao", 170),
				coluna("Última alteração", "alteradoEmFormatado", 145)
		);

	}

	private TableColumn<InventarioRelatorioObjeto, Object> coluna(String titulo, String propriedade, double largura) {

		TableColumn<InventarioRelatorioObjeto, Object> coluna = new TableColumn<>(titulo);
		// PropertyValueFactory finds the getter by name through reflection, e.g. "codigoBarras"
		// reads getCodigoBarras(); a name with no matching getter leaves the column blank.
		coluna.setCellValueFactory(new PropertyValueFactory<>(propriedade));
		coluna.setPrefWidth(largura);
		return coluna;

	}

	private void configurarOrdenacao() {

		ToggleGroup grupo = new ToggleGroup();
		List.of(cProduto, cQuantidade, cCusto, cPreco).forEach(radio -> radio.setToggleGroup(grupo));
		cProduto.setSelected(true);
		// A new sort keeps the current page number; sorting does not change how many items pass
		// the filters, so that page still exists.
		grupo.selectedToggleProperty().addListener((obs, anterior, atual) -> aplicarFiltroEPagina(paginaAtual));

	}

	private void configurarEventos() {

		btGerarRelatorio.setOnAction(e -> pesquisarPrimeiraPagina());
		// Page -1 on the first page is rejected by the guard in aplicarFiltroEPagina.
		btAnterior.setOnAction(e -> aplicarFiltroEPagina(paginaAtual - 1));
		btProxima.setOnAction(e -> aplicarFiltroEPagina(paginaAtual + 1));
		txFiltro.setOnAction(e -> aplicarFiltroEPagina(0));
		// Every keystroke re-filters the whole loaded list and jumps back to page 0.
		txFiltro.textProperty().addListener((obs, anterior, atual) -> aplicarFiltroEPagina(0));

		btExportarExcel.setOnAction(e -> RelatorioTabelaExportador.exportarExcel(
				stage,
				tabela,
				"inventario_welvivio.xls",
				"Inventário"
		));

		btPDFCusto.setOnAction(e -> RelatorioTabelaExportador.exportarPdf(
				stage,
				tabela,
				"inventario_custo_welvivio.pdf",
				"INVENTÁRIO WELVIVIO - CUSTO"
		));

		btPDFPreco.setOnAction(e -> RelatorioTabelaExportador.exportarPdf(
				stage,
				tabela,
				"inventario_preco_welvivio.pdf",
				"INVENTÁRIO WELVIVIO - PREÇO"
		));

	}

	/**
	 * Task's success and failure handlers run on the FX thread, so they can touch the controls
	 * directly.
	 */
	private void pesquisarPrimeiraPagina() {

		setCarregando(true);
		Task<List<InventarioRelatorioObjeto>> tarefa = new Task<>() {
			@Override
			protected List<InventarioRelatorioObjeto> call() throws Exception {
				return endpoint.listarTodos(WelvivioContext.idSistema);
			}
		};

		tarefa.setOnSucceeded(e -> {
			// A null result is treated as an empty inventory.
			dadosCarregados.setAll(tarefa.getValue() == null ? List.of() : tarefa.getValue());
			// Rebuilding the combos can already trigger their listeners; the explicit call below
			// makes sure the page refreshes even when no combo selection changed.
			atualizarCombos();
			aplicarFiltroEPagina(0);
			setCarregando(false);
		});

		tarefa.setOnFailed(e -> {
			setCarregando(false);
			Alerta.mostrarAlerta(stage, "Não foi possível consultar o inventário na nuvem.\n" + mensagem(tarefa.getException()));
		});

		executar(tarefa);

	}

	/**
	 * Each call rebuilds the page from scratch: filter, sort, then slice. With 250 filtered items,
	 * page 2 gives inicio 200, fim 250 and no next page; page 3 gives inicio 300, which is past
	 * the end, so it returns and leaves the table and state as they were.
	 */
	private void aplicarFiltroEPagina(int pagina) {

		if (pagina < 0) {
			return;
		}

		String filtro = txFiltro.getText();

		List<InventarioRelatorioObjeto> filtrados = dadosCarregados.stream()
				.filter(this::atendeFiltrosSelecionados)
				.filter(item -> corresponde(item, filtro))
				.sorted(comparadorSelecionado())
				.toList();

		int inicio = pagina * ITENS_POR_PAGINA;

		// Page 0 is always accepted, so an empty result still clears the table and totals.
		if (inicio >= filtrados.size() && pagina > 0) {
			return;
		}

		int fim = Math.min(inicio + ITENS_POR_PAGINA, filtrados.size());

		List<InventarioRelatorioObjeto> itens = filtrados.subList(inicio, fim);

		paginaAtual = pagina;
		possuiProxima = fim < filtrados.size();

		tabela.setItems(FXCollections.observableArrayList(itens));
		atualizarResumo(itens, filtrados);
		atualizarPaginacao();

	}

	private boolean atendeFiltrosSelecionados(InventarioRelatorioObjeto item) {

		if (item == null) {
			return false;
		}

		// A null quantity counts as zero, so it is hidden too.
		if (txIgNegativoNulo.isSelected() && quantidade(item).compareTo(BigDecimal.ZERO) <= 0) {
			return false;
		}

		// Only an explicit FALSE excludes the item; a null flag lets it through, and the same
		// holds for the next two checks.
		if (txIgnorarSemControlEst.isSelected() && Boolean.FALSE.equals(item.getControlaEstoque())) {
			return false;
		}

		if (txIgProdInativos.isSelected() && Boolean.FALSE.equals(item.getAtivo())) {
			return false;
		}

		if (txIgVinculoEstoque.isSelected() && Boolean.TRUE.equals(item.getPossuiVinculoEstoque())) {
			return false;
		}

		return atendeCombo(cbFornecedor, item.getFornecedor()) && atendeCombo(cbSegmento, item.getSegmento());

	}

	/**
	 * The numeric orders put the largest first and treat null as zero; the default orders by
	 * product name A to Z, ignoring case, with a null name treated as empty.
	 */
	private Comparator<InventarioRelatorioObjeto> comparadorSelecionado() {

		if (cQuantidade.isSelected()) {
			return Comparator.comparing(this::quantidade).reversed();
		}

		if (cCusto.isSelected()) {
			return Comparator.comparing(this::custo).reversed();
		}

		if (cPreco.isSelected()) {
			return Comparator.comparing(this::preco).reversed();
		}

		return Comparator.comparing(this::produto, String.CASE_INSENSITIVE_ORDER);

	}

	private boolean corresponde(InventarioRelatorioObjeto item, String filtro) {
		return item != null && FiltroRelatorio.corresponde(
				filtro,
				item.getCodigoBarras(),
				item.getCodigoProduto(),
				item.getIdProdutoLocal(),
				item.getProduto(),
				item.getGrupo(),
				item.getQuantidadeFormatada(),
				item.getUnidade(),
				item.getCustoMedioFormatado(),
				item.getMargemFormatada(),
				item.getPrecoVendaFormatado(),
				item.getCustoTotalFormatado(),
				item.getPrecoTotalFormatado(),
				item.getNcm(),
				item.getCest(),
				item.getCfop(),
				item.getLocalizacao(),
				item.getSegmento(),
				item.getFabricante(),
				item.getComissaoFormatada(),
				item.getFornecedor(),
				item.getLojaDescricao(),
				item.getAlteradoEmFormatado()
		);
	}

	/**
	 * Options come from all loaded data, not from the filtered set; blank values are dropped, and
	 * distinct is case-sensitive, so "ABC" and "abc" both appear.
	 */
	private void atualizarCombos() {

		preencherCombo(cbFornecedor, dadosCarregados.stream()
				.map(InventarioRelatorioObjeto::getFornecedor)
				.filter(this::preenchido)
				.distinct()
				.sorted(String.CASE_INSENSITIVE_ORDER)
				.toList());

		preencherCombo(cbSegmento, dadosCarregados.stream()
				.map(InventarioRelatorioObjeto::getSegmento)
				.filter(this::preenchido)
				.distinct()
				.sorted(String.CASE_INSENSITIVE_ORDER)
				.toList());

	}

	private void preencherCombo(ComboBox<String> combo, List<String> opcoes) {

		String selecao = combo.getValue();
		combo.getItems().setAll("TODOS");
		combo.getItems().addAll(opcoes);
		combo.getSelectionModel().select(combo.getItems().contains(selecao) ? selecao : "TODOS");

	}

	private boolean atendeCombo(ComboBox<String> combo, String valor) {

		String selecao = combo.getValue();
		return selecao == null || "TODOS".equals(selecao) || selecao.equalsIgnoreCase(valor == null ? "" : valor);

	}

	private boolean preenchido(String valor) {
		return valor != null && !valor.isBlank();
	}

	private void atualizarResumo(List<InventarioRelatorioObjeto> itensPagina, List<InventarioRelatorioObjeto> itensFiltrados) {

		// The quantity covers this page only, while the money totals below cover both the page and
		// the whole filtered set.
		BigDecimal quantidade = BigDecimal.ZERO;

		for (InventarioRelatorioObjeto item : itensPagina) {
			quantidade = quantidade.add(quantidade(item));
		}

		TotaisInventario totaisGerais = calcularTotais(itensFiltrados);
		TotaisInventario totaisPagina = calcularTotais(itensPagina);

		txCustoTotal.setText(MOEDA.format(totaisGerais.custo()));
		txPrecoTotal.setText(MOEDA.format(totaisGerais.preco()));
		txCustoPagina.setText(MOEDA.format(totaisPagina.custo()));
		txPrecoPagina.setText(MOEDA.format(totaisPagina.preco()));
		txItens.setText(itensPagina.size() + " itens nesta página de " + itensFiltrados.size() + " / Quantidade: "
				+ quantidade.stripTrailingZeros().toPlainString().replace('.', ','));

	}

	private TotaisInventario calcularTotais(List<InventarioRelatorioObjeto> itens) {

		BigDecimal custo = BigDecimal.ZERO;
		BigDecimal preco = BigDecimal.ZERO;

		for (InventarioRelatorioObjeto item : itens) {
			custo = custo.add(item.getCustoTotal());
			preco = preco.add(item.getPrecoTotal());
		}

		return new TotaisInventario(custo, preco);

	}

	private void limparRelatorio() {

		// The state before any search: page 1 shown, both paging buttons disabled.
		paginaAtual = 0;
		possuiProxima = false;
		tabela.setItems(FXCollections.observableArrayList());

		txCustoTotal.setText(MOEDA.format(BigDecimal.ZERO));
		txPrecoTotal.setText(MOEDA.format(BigDecimal.ZERO));
		txCustoPagina.setText(MOEDA.format(BigDecimal.ZERO));
		txPrecoPagina.setText(MOEDA.format(BigDecimal.ZERO));
		txItens.setText("0 itens nesta página / Quantidade: 0");

		atualizarPaginacao();

	}

	private void atualizarPaginacao() {

		txPagina.setText("Página " + (paginaAtual + 1));
		btAnterior.setDisable(paginaAtual == 0);
		btProxima.setDisable(!possuiProxima);

	}

	/**
	 * While loading, the search button, table and paging buttons are blocked; afterwards the
	 * paging buttons are set again from paginaAtual and possuiProxima.
	 */
	private void setCarregando(boolean carregando) {

		btGerarRelatorio.setDisable(carregando);
		tabela.setDisable(carregando);

		if (carregando) {
			btAnterior.setDisable(true);
			btProxima.setDisable(true);
		} else {
			atualizarPaginacao();
		}

	}

	private void configurarJanela() {

		// F5 runs a fresh search and Esc closes the window.
		stage = (Stage) tabela.getScene().getWindow();
		tabela.getScene().setOnKeyPressed(e -> {
			if (e.getCode() == KeyCode.F5) {
				pesquisarPrimeiraPagina();
			}
			if (e.getCode() == KeyCode.ESCAPE) {
				stage.close();
			}
		});

	}

	private void executar(Task<?> tarefa) {
		Thread thread = new Thread(tarefa, "relatorio-inventario-welvivio");
		// As a daemon thread, it does not keep the JVM running after the window closes.
		thread.setDaemon(true);
		thread.start();
	}

	private BigDecimal quantidade(InventarioRelatorioObjeto item) {
		return item != null && item.getQuantidade() != null ? item.getQuantidade() : BigDecimal.ZERO;
	}

	private BigDecimal custo(InventarioRelatorioObjeto item) {
		return item != null && item.getCustoMedio() != null ? item.getCustoMedio() : BigDecimal.ZERO;
	}

	private BigDecimal preco(InventarioRelatorioObjeto item) {
		return item != null && item.getPrecoVenda() != null ? item.getPrecoVenda() : BigDecimal.ZERO;
	}

	private String produto(InventarioRelatorioObjeto item) {
		return item != null && item.getNomeProduto() != null ? item.getNomeProduto() : "";
	}

	private String mensagem(Throwable erro) {

		// A missing or blank message falls back to a generic text, and technical server text is
		// replaced, so the alert shows only plain messages.
		String mensagem = erro == null ? null : erro.getMessage();

		if (mensagem == null || mensagem.isBlank()) {
			return "Erro desconhecido.";
		}

		// Mensagens técnicas do servidor são trocadas por um texto genérico
		if (mensagem.contains("HTTP ")
				|| mensagem.contains("Body:")
				|| mensagem.contains("Resposta:")
				|| mensagem.contains("<html")
				|| mensagem.contains("{\"timestamp\"")
				|| mensagem.contains("Json")
				|| mensagem.contains("Exception")) {
			return "Não foi possível comunicar com o servidor Welvivio. Verifique a conexão e tente novamente.";
		}

		return mensagem;
	}

	/**
	 * Cost and price sums, for either a single page or the whole filtered set.
	 */
	private record TotaisInventario(BigDecimal custo, BigDecimal preco) {
	}

}
