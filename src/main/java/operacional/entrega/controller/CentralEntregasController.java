/*
 * Lists deliveries that match a text, a situation and a scheduling period, loaded through
 * EntregaService into an observable list bound to the table. Initialization builds the columns,
 * fills the filters and wires the events, then defers the first load with Platform.runLater. The
 * search button, Enter in the search field and a double click on a selected row drive reloading or
 * opening a delivery. The detail and new-delivery windows receive carregarEntregas as their update
 * callback. Rows are coloured through CSS pseudo-classes.
 */
package operacional.entrega.controller;

import norvotor.ui.responsivo.AlraResponsivo;
import norvotor.ui.util.Alerta;
import norvotor.ui.util.FormatGeral;
import norvotor.ui.util.JanelaAuxiliar;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.css.PseudoClass;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.input.MouseButton;
import javafx.scene.layout.BorderPane;
import javafx.stage.Stage;
import javafx.stage.Window;

import operacional.entrega.model.EntregaFiltro;
import operacional.entrega.model.EntregaResumo;
import operacional.entrega.model.SituacaoEntrega;
import operacional.entrega.service.EntregaService;
import operacional.entrega.service.RecebedorPedidoEntrega;

public class CentralEntregasController {
	/**
	 * Handed to each detail window opened from the table; it stays null unless
	 * configurarRecebedorPedido is called before a row is opened.
	 */
	private RecebedorPedidoEntrega recebedorPedido;
	public void configurarRecebedorPedido(RecebedorPedidoEntrega recebedor){this.recebedorPedido=recebedor;}

	/**
	 * Maximum number of rows requested per query, carried inside the filter sent to the service.
	 */
	private static final int LIMITE_CONSULTA = 300;

	private static final PseudoClass PRIORIDADE_NORMAL = PseudoClass.getPseudoClass("prioridade-normal");
	private static final PseudoClass PRIORIDADE_ALTA = PseudoClass.getPseudoClass("prioridade-alta");
	private static final PseudoClass PRIORIDADE_URGENTE = PseudoClass.getPseudoClass("prioridade-urgente");
	private static final PseudoClass ENTREGUE = PseudoClass.getPseudoClass("entrega-entregue");
	private static final PseudoClass CANCELADA = PseudoClass.getPseudoClass("entrega-cancelada");

	@FXML private BorderPane raiz;
	@FXML private TextField campoPesquisa;
	@FXML private ComboBox<String> comboSituacao;
	@FXML private DatePicker dataInicial;
	@FXML private DatePicker dataFinal;
	@FXML private Button botaoPesquisar;
	@FXML private Button botaoNovaEntrega;
	@FXML private TableView<EntregaResumo> tabelaEntregas;
	@FXML private Label labelRegistros;

	private final EntregaService service;
	private final ObservableList<EntregaResumo> entregas = FXCollections.observableArrayList();

	public CentralEntregasController() { this(new EntregaService()); }

	CentralEntregasController(EntregaService service) { this.service = service; }

	@FXML
	private void initialize() {
		AlraResponsivo.instalar(raiz);
		configurarTabela();
		configurarFiltros();
		configurarEventos();
		// Runs later on the FX thread, after initialize returns, so the query and focus request
		// happen once loading has finished.
		Platform.runLater(() -> { carregarEntregas(); campoPesquisa.requestFocus(); });
	}

	private void configurarFiltros() {
		comboSituacao.getItems().setAll(opcoesSituacao());
		comboSituacao.getSelectionModel().selectFirst();
		LocalDate hoje = LocalDate.now();
		// Default period runs from seven days back to thirty days ahead, a range that
		// validarPeriodo accepts.
		dataInicial.setValue(hoje.minusDays(7)); dataFinal.setValue(hoje.plusDays(30));
	}

	private void configurarEventos() {
		botaoPesquisar.setOnAction(e -> carregarEntregas());
		botaoNovaEntrega.setOnAction(e -> abrirCadastroEntrega());
		campoPesquisa.setOnAction(e -> carregarEntregas());
		// Only a primary-button double click with a row selected opens the detail; other clicks
		// just change the selection.
		tabelaEntregas.setOnMouseClicked(e -> {
			if (e.getButton() == MouseButton.PRIMARY && e.getClickCount() == 2
					&& tabelaEntregas.getSelectionModel().getSelectedItem() != null) abrirEntregaSelecionada();
		});
	}

	private void configurarTabela() {
		// Columns are rebuilt in code, so any columns declared in the FXML are dropped first.
		tabelaEntregas.getColumns().clear();
		TableColumn<EntregaResumo, Integer> colEntrega = coluna("Entrega", "idEntrega", 85);
		TableColumn<EntregaResumo, Integer> colPedido = coluna("Pedido", "idPedido", 85);
		TableColumn<EntregaResumo, String> colCliente = coluna("Cliente", "cliente", 190);
		TableColumn<EntregaResumo, String> colDestino = coluna("Destino", "destino", 220);
		TableColumn<EntregaResumo, LocalDate> colData = coluna("Agendamento", "dataAgendada", 110);
		TableColumn<EntregaResumo, String> colHorario = coluna("Horário", "janelaHorario", 115);
		TableColumn<EntregaResumo, String> colPrioridade = coluna("Prioridade", "prioridadeDescricao", 100);
		TableColumn<EntregaResumo, String> colSituacao = coluna("Situação", "situacaoDescricao", 145);
		colSituacao.getStyleClass().add("coluna-situacao-entrega");
		TableColumn<EntregaResumo, String> colCobranca = coluna("Cobrança", "cobrancaDescricao", 100);
		TableColumn<EntregaResumo, BigDecimal> colPendente = coluna("Qtd. pendente", "quantidadePendente", 110);
		TableColumn<EntregaResumo, LocalDateTime> colSaida = coluna("Saída", "saiuEm", 135);
		TableColumn<EntregaResumo, LocalDateTime> colConclusao = coluna("Conclusão", "entregueEm", 135);

		FormatGeral.formatoColLocalData(colData); FormatGeral.formatoColDecimalAte3(colPendente);
		FormatGeral.formatoColLocalDateTime(colSaida); FormatGeral.formatoColLocalDateTime(colConclusao);
		tabelaEntregas.getColumns().addAll(colEntrega, colPedido, colCliente, colDestino, colData, colHorario,
				colPrioridade, colSituacao, colCobranca, colPendente, colSaida, colConclusao);
		configurarCoresPorPrioridade();
		tabelaEntregas.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
		tabelaEntregas.setItems(entregas);
	}

	/** Pinta a linha pela prioridade, ou pela situação quando entregue ou cancelada. */
	private void configurarCoresPorPrioridade() {
		tabelaEntregas.setRowFactory(tabela -> new TableRow<>() {
			@Override
			protected void updateItem(EntregaResumo item, boolean vazio) {
				super.updateItem(item, vazio);
				// Empty rows get no situation and priority -1, which clears every pseudo-class so
				// reused cells lose stale colours. Delivered or cancelled rows take only their
				// situation class. Otherwise priority 0, 1 or 2 selects normal, high or urgent,
				// and any other value leaves the row unstyled.
				SituacaoEntrega situacao = vazio || item == null ? null : item.getSituacao();
				boolean entregue = situacao == SituacaoEntrega.ENTREGUE;
				boolean cancelada = situacao == SituacaoEntrega.CANCELADA;
				int prioridade = vazio || item == null ? -1 : item.getPrioridade();
				pseudoClassStateChanged(PRIORIDADE_NORMAL, !entregue && !cancelada && prioridade == 0);
				pseudoClassStateChanged(PRIORIDADE_ALTA, !entregue && !cancelada && prioridade == 1);
				pseudoClassStateChanged(PRIORIDADE_URGENTE, !entregue && !cancelada && prioridade == 2);
				pseudoClassStateChanged(ENTREGUE, entregue);
				pseudoClassStateChanged(CANCELADA, cancelada);
			}
		});
	}

	/**
	 * PropertyValueFactory reads the named EntregaResumo property by reflection, and T is only
	 * inferred from the assignment, so a mismatch with the getter's real type is not caught at
	 * compile time.
	 */
	private static <T> TableColumn<EntregaResumo, T> coluna(String titulo, String propriedade, double largura) {
		TableColumn<EntregaResumo, T> coluna = new TableColumn<>(titulo);
		coluna.setCellValueFactory(new PropertyValueFactory<>(propriedade));
		coluna.setPrefWidth(largura);
		return coluna;
	}

	private void carregarEntregas() {
		try {
			// An invalid period throws before the query, so the table keeps its previous rows and
			// the alert shows the period message.
			validarPeriodo();
			// The combo index is turned into a situation by situacaoSelecionada, where index 0
			// ("Todas") gives null.
			EntregaFiltro filtro = new EntregaFiltro(campoPesquisa.getText(),
					situacaoSelecionada(comboSituacao.getSelectionModel().getSelectedIndex()),
					dataInicial.getValue(), dataFinal.getValue(), LIMITE_CONSULTA);
			// Replacing the contents of the bound list updates the table without setting its items
			// again.
			entregas.setAll(service.listar(filtro));
			labelRegistros.setText(entregas.size() + " entrega(s) encontrada(s)");
		} catch (Exception e) {
			Alerta.mostrarAlerta(janela(), "Não foi possível consultar as entregas: " + e.getMessage());
		}
	}

	private void abrirCadastroEntrega() {
		try {
			javafx.stage.Window origem = janela();
			Stage stageOrigem = origem instanceof Stage stage ? stage : null;
			// The callback passed to configurarNovaEntrega is this list's reload.
			new norvotor.ui.util.JanelaAuxiliar(stageOrigem).showFullComEscalaDaOrigem("Nova entrega", "/fxml/operacional/entrega/cadastroEntrega.fxml",
					(CadastroEntregaController ctrl) -> ctrl.configurarNovaEntrega(this::carregarEntregas));
		} catch (Exception e) {
			Alerta.mostrarAlerta(janela(), "Não foi possível abrir o cadastro: " + e.getMessage());
		}
	}

	@FXML
	private void abrirEntregadores() {
		try {
			Stage origem = (janela() instanceof Stage atual) ? atual : null;
			// Opens with showComEscalaDaOrigem rather than the full variant and configures the
			// screen through configurarSomenteCadastro.
			new norvotor.ui.util.JanelaAuxiliar(origem).showComEscalaDaOrigem("Entregadores", "/fxml/operacional/entrega/entregadores.fxml",
					(EntregadoresController ctrl) -> ctrl.configurarSomenteCadastro());
		}
		catch (Exception e){ Alerta.mostrarAlerta(janela(),"Não foi possível abrir os entregadores: " + e.getMessage()); }
	}

	private void abrirEntregaSelecionada() {
		EntregaResumo selecionada = tabelaEntregas.getSelectionModel().getSelectedItem();
		if (selecionada == null) {
			Alerta.mostrarAlerta(janela(), "Selecione uma entrega para abrir.");
			return;
		}

		try {
			javafx.stage.Window origem = janela();
			Stage stageOrigem = origem instanceof Stage stage ? stage : null;
			new norvotor.ui.util.JanelaAuxiliar(stageOrigem).showFullComEscalaDaOrigem("Entrega " + selecionada.getIdEntrega(),
				"/fxml/operacional/entrega/detalheEntrega.fxml",
				(DetalheEntregaController controller) -> {controller.configurarRecebedorPedido(recebedorPedido);controller.configurar(selecionada.getIdEntrega(), this::carregarEntregas);}
			);
		} catch (Exception e) {
			Alerta.mostrarAlerta(janela(), "Não foi possível abrir a entrega: " + e.getMessage());
		}
	}

	/**
	 * Passes only when both dates are set and the start is not after the end. Equal dates are
	 * allowed; a missing date or a reversed range throws.
	 */
	private void validarPeriodo() {
		if (dataInicial.getValue() != null && dataFinal.getValue() != null
				&& !dataInicial.getValue().isAfter(dataFinal.getValue())) return;
		throw new IllegalArgumentException("Informe um período de agendamento válido.");
	}

	/**
	 * Null while the table is not yet in a scene, and that null is then passed on as the alert or
	 * origin window.
	 */
	private Window janela() {
		return tabelaEntregas.getScene() == null ? null : tabelaEntregas.getScene().getWindow();
	}

	/**
	 * Index 0 is "Todas" and index i ≥ 1 holds the description of SituacaoEntrega.values()[i - 1],
	 * the order situacaoSelecionada relies on.
	 */
	static ObservableList<String> opcoesSituacao() {
		ObservableList<String> opcoes = FXCollections.observableArrayList("Todas");
		for (SituacaoEntrega situacao : SituacaoEntrega.values()) opcoes.add(situacao.getDescricao());
		return opcoes;
	}

	/**
	 * Index 0 or -1 (nothing selected) gives null, meaning no situation filter. For example, index
	 * 2 gives values()[1], and an index past the last constant also gives null.
	 */
	static SituacaoEntrega situacaoSelecionada(int indice) {
		if (indice <= 0) return null;
		SituacaoEntrega[] situacoes = SituacaoEntrega.values();
		return indice > situacoes.length ? null : situacoes[indice - 1];
	}
}
