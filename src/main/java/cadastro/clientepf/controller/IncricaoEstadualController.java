/*
 * Runs a JavaFX window that lists a client's "Inscrição estadual" address entries and lets the
 * user pick, add, edit or delete one. FXML calls initialize first, then the caller registers a
 * callback with setExecutar and fills the table with iniciarComCliente (loaded from the service by
 * client id) or iniciarComLista (a list the caller owns). Every load writes into dadosTabela, and
 * the table shows it through the filtered view dadosFiltrados. The funcao flag, set when the form
 * panel opens, decides whether saving builds a new entry or edits one in the caller's list. Each
 * finishing action hands its result to the callback and closes the window.
 */
package cadastro.clientepf.controller;

import ajuste.layout.service.BotoesTemaInvertido;

import norvotor.ui.util.Alerta;

import br.com.parg.viacep.ViaCEP;

import cadastro.clientepf.model.ClientePF;
import cadastro.clientepf.model.IEClientePF;
import cadastro.clientepf.service.InscricaoEstadualService;

import java.util.ArrayList;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.fxml.FXML;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

public class IncricaoEstadualController {

	@FXML
	private Parent raizCadastroMenu;

	@FXML
	private StackPane jPaneCental;

	@FXML
	private VBox jPanel2;

	@FXML
	private VBox jPanel3;

	@FXML
	private TextField txPesquisa;

	@FXML
	private Button btAddEndereco;

	@FXML
	private TableView<IEClientePF> tabelaEnderecos;

	@FXML
	private Label lblCadastros;

	@FXML
	private TextField txIE;

	@FXML
	private TextField jfCEP;

	@FXML
	private TextField txEndereco;

	@FXML
	private TextField txNumero;

	@FXML
	private TextField txComplemento;

	@FXML
	private TextField txBairro;

	@FXML
	private ComboBox<String> txUF;

	@FXML
	private ComboBox<String> txCidade;

	@FXML
	private Button jButton2;

	@FXML
	private Button bCliente1;

	@FXML
	private Button bCliente2;

	/**
	 * Captured later in initialize because the window does not exist yet; used as the alert owner
	 * and null until that deferred call runs.
	 */
	private Stage stage;

	/**
	 * True means the form adds a new entry (set by btAddEndereco); false means it edits one (set
	 * by editarEndereco); starts false.
	 */
	private boolean funcao;

	/**
	 * Zero when the table was filled from a caller's list instead of by client id.
	 */
	private int idClientePF;

	/**
	 * The caller's list, changed in place by edit and delete; null in client-id mode, which
	 * disables the context menu items.
	 */
	private ArrayList<IEClientePF> listaIECliente;

	/**
	 * Receives the chosen row on pick, the new entry on save, and null after an edit.
	 */
	private Consumer<IEClientePF> executar;

	private ObservableList<IEClientePF> dadosTabela;

	/**
	 * The table shows this view, so filtering hides rows without removing them from dadosTabela.
	 */
	private FilteredList<IEClientePF> dadosFiltrados;

	// ===== Service =====

	private InscricaoEstadualService service = new InscricaoEstadualService();

	// ===== Inicialização =====

	@FXML
	private void initialize() {

		BotoesTemaInvertido.instalar(raizCadastroMenu);

		// The scene and window are not yet attached while initialize runs, so the lookup is
		// deferred to the next pulse.
		Platform.runLater(() -> stage = (Stage) tabelaEnderecos.getScene().getWindow());

		inicializarTabela();

		// lista observável e filtrada

		dadosTabela = FXCollections.observableArrayList();

		// A predicate that always returns true shows every row until the user types a search.
		dadosFiltrados = new FilteredList<>(dadosTabela, p -> true);

		tabelaEnderecos.setItems(dadosFiltrados);

		iniciarEventos();

		jPaneCental.getChildren().setAll(jPanel2);

		jPanel2.setVisible(true);

		// Built here with listaIECliente still null, so Editar and Excluir start disabled;
		// iniciarComLista rebuilds the menu.
		menuitem();
	}

	// ===== Setters =====

	public void setExecutar(Consumer<IEClientePF> executar) {

		this.executar = executar;
	}

	public void iniciarComCliente(int idClientePF) {

		this.idClientePF = idClientePF;

		// Leaves list mode; atualizarEndereco walks this list, so it only works after
		// iniciarComLista.
		listaIECliente = null;

		carregarTabelaEnderecos();

		// Counts the filtered items, which matches the loaded count while the search box is empty.
		lblCadastros.setText("Registros: " + tabelaEnderecos.getItems().size());
	}

	public void iniciarComLista(ArrayList<IEClientePF> listaIECliente) {

		this.listaIECliente = listaIECliente;

		this.idClientePF = 0;

		carregarTabelaEnderecos(this.listaIECliente);

		// recria o menu de contexto agora que a lista foi informada
		menuitem();
	}

	/**
	 * Fills the form from the client's own address; a null client leaves the form untouched.
	 */
	public void iniciarComEnderecoCliente(ClientePF cliente) {

		if (cliente == null) {
			return;
		}

		if (cliente.getUf() != null && !cliente.getUf().isBlank()) {

			// UF goes first because carregarMunicipio fills the city combo from it, so the
			// municipality can then match a loaded item.
			txUF.getSelectionModel().select(cliente.getUf());

			carregarMunicipio();
		}

		if (cliente.getMunicipio() != null && !cliente.getMunicipio().isBlank()) {

			txCidade.getSelectionModel().select(cliente.getMunicipio());
		}

		jfCEP.setText(cliente.getCep());
		txEndereco.setText(cliente.getEndereco());
		txBairro.setText(cliente.getBairro());
		txNumero.setText(cliente.getNumero());
		txComplemento.setText(cliente.getComplemento());
	}

	// ===== Eventos =====

	private void iniciarEventos() {

		btAddEndereco.setOnAction(e -> btAddEndereco());

		bCliente2.setOnAction(e -> voltarPainelPrincipal());

		bCliente1.setOnAction(e -> salavarAtualizar());

		jButton2.setOnAction(e -> buscarPeloCep());

		// Changing UF replaces the city list and preselects its first city.
		txUF.setOnAction(e -> carregarMunicipio());

		configurarEventosTabela();
		configurarPesquisa();
	}

	// ===== Tabela =====

	private void inicializarTabela() {

		tabelaEnderecos.getColumns().clear();

		// Unconstrained resizing keeps the preferred widths below and scrolls horizontally when
		// they exceed the table.
		tabelaEnderecos.setColumnResizePolicy(TableView.UNCONSTRAINED_RESIZE_POLICY);

		TableColumn<IEClientePF, String> colIE = new TableColumn<>("Inscrição estadual");

		// PropertyValueFactory finds the matching property or getter on IEClientePF by name at
		// runtime, so a name that matches nothing shows empty cells.
		colIE.setCellValueFactory(new PropertyValueFactory<>("ie"));

		colIE.setPrefWidth(180);

		TableColumn<IEClientePF, String> colEndereco = new TableColumn<>("Logradouro");

		colEndereco.setCellValueFactory(new PropertyValueFactory<>("logradouro"));

		colEndereco.setPrefWidth(220);

		TableColumn<IEClientePF, String> colNumero = new TableColumn<>("Número");

		colNumero.setCellValueFactory(new PropertyValueFactory<>("numero"));

		colNumero.setPrefWidth(80);

		TableColumn<IEClientePF, String> colBairro = new TableColumn<>("Bairro");

		colBairro.setCellValueFactory(new PropertyValueFactory<>("bairro"));

		colBairro.setPrefWidth(150);

		TableColumn<IEClientePF, String> colCidade = new TableColumn<>("Cidade");

		colCidade.setCellValueFactory(new PropertyValueFactory<>("cidade"));

		colCidade.setPrefWidth(150);

		TableColumn<IEClientePF, String> colUF = new TableColumn<>("UF");

		colUF.setCellValueFactory(new PropertyValueFactory<>("uf"));

		colUF.setPrefWidth(60);

		TableColumn<IEClientePF, String> colCep = new TableColumn<>("CEP");

		colCep.setCellValueFactory(new PropertyValueFactory<>("cep"));

		colCep.setPrefWidth(120);

		TableColumn<IEClientePF, String> colComplemento = new TableColumn<>("Complemento");

		colComplemento.setCellValueFactory(new PropertyValueFactory<>("complemento"));

		colComplemento.setPrefWidth(160);

		TableColumn<IEClientePF, Integer> colId = new TableColumn<>("ID");

		colId.setCellValueFactory(new PropertyValueFactory<>("id"));

		colId.setPrefWidth(60);

		tabelaEnderecos.getColumns().addAll(colIE, colEndereco, colNumero, colBairro, colCidade, colUF, colCep,
				colComplemento, colId);

		// Kept in the table but hidden.
		colId.setVisible(false);

	}

	private void configurarPesquisa() {

		// pesquisa enquanto digita

		txPesquisa.textProperty().addListener((obs, oldValue, newValue) -> aplicarFiltro(newValue));

		// ENTER envia para a tabela

		txPesquisa.setOnKeyPressed(e -> {

			if (e.getCode() == KeyCode.ENTER) {

				// Deferred so the focus moves after the key event has finished.
				Platform.runLater(() -> tabelaEnderecos.requestFocus());
			}
		});
	}

	/**
	 * Case-insensitive substring match on IE, logradouro, bairro, cidade and UF only; typing "sp"
	 * becomes "SP" and keeps a row whose UF is "SP".
	 */
	private void aplicarFiltro(String texto) {

		String filtro = texto == null ? "" : texto.toUpperCase();

		dadosFiltrados.setPredicate(ie -> {

			// Empty or null search text shows every row.
			if (filtro.isEmpty()) {
				return true;
			}

			return ie.getIe().toUpperCase().contains(filtro) || ie.getLogradouro().toUpperCase().contains(filtro)
					|| ie.getBairro().toUpperCase().contains(filtro) || ie.getCidade().toUpperCase().contains(filtro)
					|| ie.getUf().toUpperCase().contains(filtro);

		});
	}

	private void configurarEventosTabela() {

		tabelaEnderecos.setOnKeyPressed(e -> eventoEnterTabela(e));

		tabelaEnderecos.setOnMouseClicked(e -> eventoDuploCliqueTabela(e));
	}

	// ===== Ações =====

	private void eventoEnterTabela(KeyEvent e) {

		if (e.getCode() == KeyCode.ENTER) {

			informar();
		}
	}

	private void eventoDuploCliqueTabela(MouseEvent e) {

		if (e.getClickCount() == 2) {

			informar();
		}
	}

	/**
	 * Routes the form's save button by funcao.
	 */
	private void salavarAtualizar() {
		if (funcao) {
			salvarEndereco();
		} else {
			atualizarEndereco();
		}
	}

	/**
	 * Hands the selected row to the caller and closes; with no selection nothing happens.
	 */
	private void informar() {
		IEClientePF selecionado = tabelaEnderecos.getSelectionModel().getSelectedItem();

		if (selecionado == null) {
			return;
		}

		if (executar != null) {
			executar.accept(selecionado);
		}

		fechar();
	}

	private void fechar() {

		// Reads the window from the scene rather than the stage field, so closing works even
		// before the deferred capture runs.
		Stage stage = (Stage) jPaneCental.getScene().getWindow();

		stage.close();
	}

	// ===== Painéis =====

	private void btAddEndereco() {
		funcao = true;
		// The IE field is editable for a new entry; editarEndereco locks it because it is the
		// lookup key.
		txIE.setDisable(false);
		addPainelSecundario();

	}

	private void addPainelSecundario() {
		// setAll swaps panels, so the StackPane shows only one of them at a time.
		jPaneCental.getChildren().setAll(jPanel3);
		jPanel3.setVisible(true);
	}

	private void voltarPainelPrincipal() {
		// Cleared first so the next add starts with a blank form.
		limparTelaDeCadastro();
		jPaneCental.getChildren().setAll(jPanel2);
		jPanel2.setVisible(true);
	}

	private void limparTelaDeCadastro() {

		txIE.clear();
		jfCEP.clear();
		txEndereco.clear();
		txNumero.clear();
		txComplemento.clear();
		txBairro.clear();

		txUF.getSelectionModel().clearSelection();
		txCidade.getSelectionModel().clearSelection();
	}

	// ===== Carregamentos =====

	private void carregarTabelaEnderecos() {

		// If the service throws, the table stays empty, the label keeps its previous count and the
		// error is only printed.
		dadosTabela.clear();

		try {

			dadosTabela.addAll(service.carregarTabelaEnderecos(idClientePF));

			lblCadastros.setText("Registros: " + dadosTabela.size());

		} catch (Exception e) {

			e.printStackTrace();
		}
	}

	private void carregarTabelaEnderecos(ArrayList<IEClientePF> lista) {

		dadosTabela.clear();

		// A null list gives an empty table with a count of 0.
		if (lista != null) {

			dadosTabela.addAll(lista);
		}

		lblCadastros.setText("Registros: " + dadosTabela.size());
	}

	private void carregarMunicipio() {

		// Cleared first so cities from a previous UF never remain; with no UF selected the combo
		// stays empty.
		txCidade.getItems().clear();

		if (txUF.getSelectionModel().isEmpty()) {
			return;
		}

		try {

			txCidade.getItems().addAll(service.carregarMunicipio(txUF.getSelectionModel().getSelectedItem()));

			if (!txCidade.getItems().isEmpty()) {

				// Preselecting the first city keeps cidade non-null on save whenever the UF has
				// cities.
				txCidade.getSelectionModel().selectFirst();
			}

		} catch (Exception e) {

			e.printStackTrace();
		}
	}

	// ===== CRUD =====

	private IEClientePF montarIEFormulario() {

		// A new object built only from form fields; id is not set, and cidade or UF is null when
		// nothing is selected.
		IEClientePF ie = new IEClientePF();

		ie.setIe(txIE.getText());
		ie.setCep(jfCEP.getText());
		ie.setLogradouro(txEndereco.getText());
		ie.setNumero(txNumero.getText());
		ie.setComplemento(txComplemento.getText());
		ie.setBairro(txBairro.getText());
		ie.setCidade(txCidade.getSelectionModel().getSelectedItem());
		ie.setUf(txUF.getSelectionModel().getSelectedItem());

		return ie;
	}

	private void salvarEndereco() {

		try {

			// A thrown validation error is shown as an alert with its message, and the window
			// stays open with focus on IE.
			service.validarInscricaoEstadual(txIE.getText());

			IEClientePF ie = montarIEFormulario();

			if (executar != null) {

				executar.accept(ie);
			}

			// Reached only when validation succeeded.
			fechar();

		} catch (Exception e) {

			Alerta.mostrarAlerta(stage, e.getMessage());

			txIE.requestFocus();
		}
	}

	private void atualizarEndereco() {

		// Updates the first entry whose IE equals the locked IE field; the edits land on objects
		// in the list the caller passed in.
		for (IEClientePF ie : listaIECliente) {

			if (ie.getIe().equals(txIE.getText())) {

				ie.setCep(jfCEP.getText());
				ie.setLogradouro(txEndereco.getText());
				ie.setNumero(txNumero.getText());
				ie.setComplemento(txComplemento.getText());
				ie.setBairro(txBairro.getText());
				ie.setCidade(txCidade.getSelectionModel().getSelectedItem());
				ie.setUf(txUF.getSelectionModel().getSelectedItem());

				break;
			}
		}

		if (executar != null) {

			// Null tells the caller that no new entry was created.
			executar.accept(null);
		}

		fechar();
	}

	// ===== CEP =====

	private boolean cepInvalido(String cep) {

		// Strips non-digits and then needs exactly 8 digits: "12345-678" becomes "12345678"
		// (valid), while "1234-567" leaves 7 (invalid).
		return cep == null || cep.isBlank() || cep.replaceAll("\\D", "").length() != 8;
	}

	private void preencherEnderecoViaCep(ViaCEP viaCep) {

		txEndereco.setText(viaCep.getLogradouro());
		txBairro.setText(viaCep.getBairro());

		if (viaCep.getUf() != null) {

			// UF is selected and its cities loaded before the city lookup so it can match an item.
			txUF.getSelectionModel().select(viaCep.getUf());

			carregarMunicipio();
		}

		if (viaCep.getLocalidade() != null) {

			txCidade.getSelectionModel().select(viaCep.getLocalidade());
		}

		// The lookup does not fill the number, so the cursor moves there next.
		txNumero.requestFocus();
	}

	private void buscarPeloCep() {

		String cep = jfCEP.getText();

		if (cepInvalido(cep)) {

			Alerta.mostrarAlerta(stage, "CEP inválido");

			jfCEP.requestFocus();

			return;
		}

		// Runs later on the FX application thread, so the alerts and field updates inside it are
		// allowed.
		Platform.runLater(() -> {

			try {

				ViaCEP viaCep = new ViaCEP();

				viaCep.buscar(cep);

				// A blank logradouro is treated as an unknown CEP.
				if (viaCep.getLogradouro() == null || viaCep.getLogradouro().isBlank()) {

					Alerta.mostrarAlerta(stage, "CEP não encontrado");

					jfCEP.requestFocus();

					return;
				}

				preencherEnderecoViaCep(viaCep);

			} catch (Exception e) {

				Alerta.mostrarAlerta(stage, "Erro ao buscar CEP");

				jfCEP.requestFocus();
			}
		});
	}

	// ===== MENU =====

	private void menuitem() {

		ContextMenu menu = new ContextMenu();

		MenuItem editar = new MenuItem("Editar");
		MenuItem excluir = new MenuItem("Excluir");

		editar.setOnAction(e -> editarEndereco());

		excluir.setOnAction(e -> excluirEndereco());

		menu.getItems().addAll(editar, excluir);

		tabelaEnderecos.setContextMenu(menu);

		// Edit and delete apply only to a caller-supplied list; in client-id mode they stay
		// disabled.
		if (listaIECliente == null) {

			editar.setDisable(true);
			excluir.setDisable(true);
		}
	}

	private void editarEndereco() {

		IEClientePF ie = tabelaEnderecos.getSelectionModel().getSelectedItem();

		if (ie == null) {
			return;
		}

		// Routes the save button to atualizarEndereco.
		funcao = false;

		txIE.setText(ie.getIe());
		jfCEP.setText(ie.getCep());
		txEndereco.setText(ie.getLogradouro());
		txNumero.setText(ie.getNumero());
		txComplemento.setText(ie.getComplemento());
		txBairro.setText(ie.getBairro());

		txUF.getSelectionModel().select(ie.getUf());

		// Cities must be loaded before the city selection below can match one.
		carregarMunicipio();

		txCidade.getSelectionModel().select(ie.getCidade());

		// Locked because atualizarEndereco finds the entry by this value.
		txIE.setDisable(true);

		addPainelSecundario();
	}

	private void excluirEndereco() {

		IEClientePF ie = tabelaEnderecos.getSelectionModel().getSelectedItem();

		if (ie == null) {
			return;
		}

		// Removing from the backing list also updates the filtered view the table shows.
		dadosTabela.remove(ie);

		if (listaIECliente != null) {

			listaIECliente.remove(ie);
		}

		// Counts only the rows that pass the current filter.
		lblCadastros.setText("Registros: " + tabelaEnderecos.getItems().size());
	}
}
