/*
 * JavaFX controller for a vehicle window that stacks three panels (search, registration, details)
 * and switches between them by toggling visibility. The search table shows vehicles from
 * VeiculoService through a filtered, sorted view driven by the txPlaca field. Picking a row,
 * choosing "não informar" or saving sets veiculo and closes the window, so the caller reads the
 * outcome through getVeiculo. The registration panel serves both new and edited vehicles: the
 * funcao flag chooses insert or update, and idCliente and idVeiculo carry the ids into
 * criaVeiculo. Double-clicking a pedido or OS in the history tables fills the details panel.
 * pegarStageJanelaPrincipal must run before informarCliente, because that method uses
 * janelaAuxiliar.
 */
package cadastro.veiculo.controller;

import norvotor.ui.util.Alerta;
import norvotor.ui.util.JanelaAuxiliar;

import cadastro.equipamento_veiculo.legacy.ExibirOS;
import cadastro.equipamento_veiculo.legacy.ExibirPedido;
import cadastro.informarcliente.controller.InformarClienteController;
import cadastro.informarcliente.model.InformaCliente;
import cadastro.informarcliente.model.TipoPesquisa;
import cadastro.veiculo.model.OrdemServico;
import cadastro.veiculo.model.Pedido;
import cadastro.veiculo.model.Veiculo;
import cadastro.veiculo.service.VeiculoService;

import core.permissao.Permissao;

import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.collections.transformation.SortedList;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseButton;
import javafx.scene.layout.StackPane;
import javafx.stage.Stage;
import javafx.stage.Window;

import javax.swing.DefaultListModel;

public class VeiculoController {
	
	@FXML private StackPane painelpesquisaVeiculo;
	@FXML private StackPane painelCadastroVeiculo;
	@FXML private StackPane painelDetalhesVeiculo;
	@FXML private TextField txPlaca;
	@FXML private Label lblVeiculo;
	@FXML private Button jButton1;
	@FXML private Button bNaoInformar;
	@FXML private TextField TXPlaca;
	@FXML private TextField TXChassi;
	@FXML private TextField TXMarca;
	@FXML private TextField TXModelo;
	@FXML private TextField TXAno;
	@FXML private TextField TXCor;
	@FXML private TextField TXKM;
	@FXML private TextField TXMotorista;
	@FXML private TextField TXCPF;
	@FXML private TextField TXFROTA;
	@FXML private TextField TXCliente;
	@FXML private TextField txClienteCPF;
	@FXML private TextField TXCadastro;
	@FXML private TextField TXAtualizacao;
	@FXML private Label lblTituloDetalhes;
	@FXML private ListView<String> listaDetalhes;
	@FXML private Button bVoltarDetalhes;
	@FXML private TableView<Pedido> tabelaPedido;
	@FXML private TableView<OrdemServico> tabelaOS;
	@FXML private TableView<Veiculo> tabela;
	@FXML private Button bCliente1,bCliente2,bCliente3;
	
	/**
	 * Every call that loads, saves or deletes data goes through this one service instance.
	 */
	VeiculoService service = new VeiculoService();
	
	/**
	 * Owner window for alerts; it stays null until pegarStageJanelaPrincipal is called.
	 */
	private Window stage;
	
	/**
	 * True after novo and false after editarVeiculo; salvar reads it to choose between
	 * salvarVeiculo and atualizarVeiculo. It starts false, so a save without either call goes to
	 * atualizarVeiculo.
	 */
	private boolean funcao;
	/**
	 * Client id for the record being edited. informarCliente or editarVeiculo sets it, novo resets
	 * it to 0, and criaVeiculo copies it.
	 */
	private int idCliente;
	/**
	 * Vehicle id loaded by editarVeiculo and copied into the new Veiculo by criaVeiculo; novo does
	 * not change it.
	 */
	private int idVeiculo;
	
	/**
	 * Source list for the search table. carregarTabela replaces the whole object, so anything that
	 * wraps it must be built after the load.
	 */
	private ObservableList<Veiculo> listaVeiculo = FXCollections.observableArrayList();
	private ObservableList<Pedido> listaPedido = FXCollections.observableArrayList();
	private ObservableList<OrdemServico> listaOs = FXCollections.observableArrayList();
	
	/**
	 * Result handed to the caller: the selected row, a blank Veiculo from clienteNaoInformado, or
	 * the record built by salvar. It stays null if the window closes any other way.
	 */
	private Veiculo veiculo;
	
	private JanelaAuxiliar janelaAuxiliar;
	
	@FXML
	private void initialize() {
		// The vehicle table must be loaded first, because aplicarFiltroTabela wraps whatever
		// listaVeiculo holds at that moment.
		inicializarTabelaVeiculo();
		inicializarIcones();
		inicializarTabelaPedido();
		iniciarTabelaOS();
		itemMenuVeiculo();
		itemMenuHistorico();
		aplicarFiltroTabela();
		iniciarEventos();
	}
	
	public Veiculo getVeiculo() {
		return veiculo;
	}
	
	/**
	 * Stores the helper that opens child windows and the owner used for alerts.
	 */
	public void pegarStageJanelaPrincipal(JanelaAuxiliar j, Window stage ) {
		janelaAuxiliar = j;
		this.stage = stage;
	}
	
	public void informarCliente() {
		try {
	        // Opens the client search as a child window. The callback configures the child
	        // controller before it shows, giving it this window as its owner and the ClIENTE
	        // search type.
	        InformarClienteController c = janelaAuxiliar.showComEscalaDaOrigem("Informar cliente",
	                "/fxml/main/informarcliente.fxml",
	                controller -> {
	                	controller.pegarStageJanelaPrincipal(janelaAuxiliar,(Stage)bCliente1.getScene().getWindow());
	                	controller.setTipoPesquisa(TipoPesquisa.ClIENTE);
	                });
	        // A null controller or a null client means nothing was chosen, so the fields and
	        // idCliente keep their values.
	        if (c == null) {
	            return;
	        }
	        InformaCliente cliente = c.getCliente();
	        if (cliente == null) {
	            return;
	        }
	        TXCliente.setText(cliente.getNome());
	        txClienteCPF.setText(cliente.getCpfCnpj());
	        // This id, not the displayed name, is what criaVeiculo stores on the vehicle.
	        idCliente = cliente.getIdCliente(); 
				
		} catch (Exception e) {
			e.printStackTrace();
			Alerta.mostrarAlerta(stage, e.getMessage());			
		}
	}
	
	private void iniciarEventos() {
		// The new-record button first clears the form through novo. The panel is shown even when
		// permission is denied, but the fields are then left as they were.
		jButton1.setOnAction(e->{
			novo();
			mostrarPainelCadastro();
		});
		bCliente2.setOnAction(e->voltarParaPesquisa());
		bCliente1.setOnAction(e-> salvar());
		bCliente3.setOnAction(e->informarCliente());
		// Returns to the registration panel, where the history tables are, rather than to the
		// search panel.
		bVoltarDetalhes.setOnAction(e->mostrarPainelCadastro());
		
		tabela.setOnMouseClicked(event -> {
	        if (event.getButton() == MouseButton.PRIMARY && event.getClickCount() == 2) {
	            abrir();
	        }
	    });
		
		tabelaPedido.setOnMouseClicked(event -> {
	        if (event.getButton() == MouseButton.PRIMARY && event.getClickCount() == 2) {
	            exibirDetalhesPedido();
	        }
	    });
		
		tabelaOS.setOnMouseClicked(event -> {
	        if (event.getButton() == MouseButton.PRIMARY && event.getClickCount() == 2) {
	            exibirDetalhesOS();
	        }
	    });
		bNaoInformar.setOnAction(e->clienteNaoInformado());
	}
	
	/**
	 * Returns an empty Veiculo instead of null, so the caller can tell an explicit "no vehicle"
	 * from a window that was closed.
	 */
	private void clienteNaoInformado() {
		veiculo = new Veiculo();
		fechar();
	}
	
	/**
	 * Only a selected row closes the window; a double-click on an empty area leaves veiculo null
	 * and keeps the window open.
	 */
	private void abrir() {
		veiculo = tabela.getSelectionModel().getSelectedItem();
		if (veiculo == null)return;
		fechar();
	}
	
	private void novo() {
		// Without client permission an alert is shown and the form keeps its previous contents.
		if (Permissao.isPermCliente()) {
			funcao = true;
			// The client fields are locked and greyed out, so a client can only be set through
			// informarCliente, which also fills idCliente.
			TXCliente.setEditable(false);
			TXCliente.setFocusTraversable(false);
			TXCliente.setStyle("-fx-background-color: #d6d6d6; -fx-text-fill: #777; -fx-opacity: 1;");
			txClienteCPF.setEditable(false);
			txClienteCPF.setFocusTraversable(false);
			txClienteCPF.setStyle("-fx-background-color: #d6d6d6; -fx-text-fill: #777; -fx-opacity: 1;");
			TXPlaca.clear();
			TXChassi.clear();
			TXAno.clear();
			TXCPF.clear();
			TXCor.clear();
			TXFROTA.clear();
			TXKM.clear();
			TXMarca.clear();
			TXModelo.clear();
			TXMotorista.clear();
			TXCliente.clear();
			txClienteCPF.clear();
			idCliente = 0;
			TXPlaca.setDisable(false);
			TXChassi.setDisable(false);
			TXAno.setDisable(false);
			TXCPF.setDisable(false);
			TXCor.setDisable(false);
			TXFROTA.setDisable(false);
			TXKM.setDisable(false);
			TXMarca.setDisable(false);
			TXModelo.setDisable(false);
			TXMotorista.setDisable(false);
			TXCadastro.clear();
			TXAtualizacao.clear();
			// These are the lists last installed by carregarHistorico. They are cleared and bound
			// again so the history tables start empty for the new record.
			listaPedido.clear();
			listaOs.clear();
			
			tabelaPedido.setItems(listaPedido);
			tabelaOS.setItems(listaOs);
		}else {
			Alerta.mostrarAlerta(stage, "Acesso bloqueado pelo administrador.");
		}
	}
	
	private void fechar() {
		// The window is taken from the search table's scene. It is unregistered from
		// JanelaAuxiliar before closing so the helper drops its reference.
		Stage stage = (Stage) tabela.getScene().getWindow();
		JanelaAuxiliar.removerRegistro(stage);
		stage.close();
	}
	
	private void criaVeiculo() {
		veiculo = new Veiculo();
		// Text fields are trimmed and upper-cased. Year, motorist CPF and KM are only trimmed, and
		// every value is kept as a String.
		veiculo.setPlaca(TXPlaca.getText().trim().toUpperCase());
		veiculo.setMarca(TXMarca.getText().trim().toUpperCase());
		veiculo.setModelo(TXModelo.getText().trim().toUpperCase());
		veiculo.setAno(TXAno.getText().trim());
		veiculo.setCor(TXCor.getText().trim().toUpperCase());
		veiculo.setFrota(TXFROTA.getText().trim().toUpperCase());
		veiculo.setChassi(TXChassi.getText().trim().toUpperCase());
		veiculo.setIdCliente(idCliente);
		veiculo.setMotorista(TXMotorista.getText().trim().toUpperCase());
		veiculo.setCpfMotorista(TXCPF.getText().trim());
		veiculo.setKm(TXKM.getText().trim());
		veiculo.setIdVeiculo(idVeiculo);
	}
	
	private void salvar() {
		// The Veiculo is built before the try block, so veiculo holds the form data even when the
		// service call fails.
		criaVeiculo();
		try {
		if (funcao) {
			service.salvarVeiculo(veiculo);
			Alerta.mostrarInfo(stage, "Veículo salvo com sucesso.");
		}else {
			service.atualizarVeiculo(veiculo);
			Alerta.mostrarInfo(stage, "Veículo atualizado com sucesso.");
		}
		// On success the table is reloaded and the window closes. On an exception only the alert
		// appears and the window stays open for correction.
		carregarTabela();
		fechar();
		}catch (Exception e) {
			Alerta.mostrarAlerta(stage, "Erro ao salvar: " + e.getMessage());
		}
	}
	
	private void editarVeiculo() {
		// The permission check runs before the selection check, so a user without rights never
		// sees the "select first" alert.
		if (Permissao.isPermCliente()) {
		Veiculo veiculoSelecionado = tabela.getSelectionModel().getSelectedItem();

		if (veiculoSelecionado == null) {
			Alerta.mostrarAlerta(stage, "Selecione um veículo primeiro.");
			return;
		}
		try {
		// Marks the next salvar as an update of the selected record.
		funcao = false;
		idVeiculo = veiculoSelecionado.getIdVeiculo();
		idCliente = veiculoSelecionado.getIdCliente();
		TXPlaca.setText(veiculoSelecionado.getPlaca());
		TXChassi.setText(veiculoSelecionado.getChassi());
		TXAno.setText(veiculoSelecionado.getAno());
		TXCPF.setText(veiculoSelecionado.getCpfMotorista());
		TXCor.setText(veiculoSelecionado.getCor());
		TXFROTA.setText(veiculoSelecionado.getFrota());
		TXKM.setText(veiculoSelecionado.getKm());
		TXMarca.setText(veiculoSelecionado.getMarca());
		TXModelo.setText(veiculoSelecionado.getModelo());
		TXMotorista.setText(veiculoSelecionado.getMotorista());
		TXCliente.setText(veiculoSelecionado.getCliente());
		txClienteCPF.setText(veiculoSelecionado.getCpfCliente());
		TXCadastro.setText(veiculoSelecionado.getCadastro());
		TXAtualizacao.setText(veiculoSelecionado.getAtualizacao());
		
		// If loading the history throws, the catch below shows an alert and the registration panel
		// is not opened.
		carregarHistorico(idVeiculo);
		
		mostrarPainelCadastro();
		}catch (Exception e) {
			Alerta.mostrarAlerta(stage, "Erro ao carregar veículo: " + e.getMessage());
		}
		}else {
			Alerta.mostrarAlerta(stage, "Acesso bloqueado pelo administrador.");
		}
	}
	
	/**
	 * Builds new observable lists from the service results and binds them to the tables, replacing
	 * the previous list objects.
	 */
	private void carregarHistorico(int id) throws Exception {
		listaPedido = FXCollections.observableArrayList(service.retornaPedido(id));
		listaOs = FXCollections.observableArrayList(service.retornaOS(id));
		tabelaPedido.setItems(listaPedido);
		tabelaOS.setItems(listaOs);
	}
	
	private void aplicarFiltroTabela() {
	    // The initial predicate accepts every row, so the whole list is visible until something is
	    // typed.
	    FilteredList<Veiculo> listaFiltrada = new FilteredList<>(listaVeiculo, p -> true);

	    txPlaca.textProperty().addListener((observable, oldValue, newValue) -> {
	        // For example, typing " abc " gives "ABC". A row matches if its placa, marca, modelo
	        // or cliente contains "ABC", ignoring case, and only cliente is checked for null.
	        String filtro = newValue.toUpperCase().trim(); 
	        listaFiltrada.setPredicate(veiculo -> {
	            if (filtro.isEmpty()) {
	                return true; 
	            }
	           
	            return veiculo.getPlaca().toUpperCase().contains(filtro) ||
	            		veiculo.getMarca().toUpperCase().contains(filtro) ||
	            		veiculo.getModelo().toUpperCase().contains(filtro) ||
	            		(veiculo.getCliente() != null && veiculo.getCliente().toUpperCase().contains(filtro));
	        });
	    });

	    SortedList<Veiculo> listaOrdenada = new SortedList<>(listaFiltrada);
	    // Binding to the table's comparator makes column-header clicks sort this view without
	    // reordering listaVeiculo.
	    listaOrdenada.comparatorProperty().bind(tabela.comparatorProperty());
	    tabela.setItems(listaOrdenada);
	}
	
	private void carregarTabela() {
		try {
			// Assigns a new list object and sets it directly as the table's items, replacing the
			// view built in aplicarFiltroTabela; a load failure leaves the previous list in place.
			listaVeiculo = FXCollections.observableArrayList(service.atualizar());
	        tabela.setItems(listaVeiculo);
		} catch (Exception e) {
			Alerta.mostrarAlerta(stage, e.getMessage());
		}
	}

	private void inicializarTabelaPedido() {
		// Clears any columns defined in FXML so only the columns built here are shown.
		tabelaPedido.getColumns().clear();

		// 1. Criando colunas
		TableColumn<Pedido, Integer> colPedido = new TableColumn<>("PEDIDO");
		TableColumn<Pedido, String> colDataPed = new TableColumn<>("DATA");
		TableColumn<Pedido, String> colStatusPed = new TableColumn<>("STATUS");
		TableColumn<Pedido, String> colValorPed = new TableColumn<>("VALOR");
		TableColumn<Pedido, String> colKmPed = new TableColumn<>("KM");

		// 2. Ligando colunas com os getters da entidade
		colPedido.setCellValueFactory(new PropertyValueFactory<>("idPedido"));
		// PropertyValueFactory finds the matching property or getter on Pedido by name at runtime.
		// A renamed getter leaves the column empty rather than failing to compile.
		colDataPed.setCellValueFactory(new PropertyValueFactory<>("data"));
		colStatusPed.setCellValueFactory(new PropertyValueFactory<>("status"));
		colValorPed.setCellValueFactory(new PropertyValueFactory<>("valor"));
		colKmPed.setCellValueFactory(new PropertyValueFactory<>("km"));

		// 3. Definindo larguras preferenciais (A tabela ajustará conforme o espaço)
		colPedido.setPrefWidth(100);
		colDataPed.setPrefWidth(120);
		colStatusPed.setPrefWidth(120);
		colValorPed.setPrefWidth(120);
		colKmPed.setPrefWidth(100);

		// 4. Adicionando na tabela
		tabelaPedido.getColumns().addAll(colPedido, colDataPed, colStatusPed, colValorPed, colKmPed);

		// 5. Configuração para ocupar o espaço disponível
		tabelaPedido.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
		// -1 is USE_COMPUTED_SIZE, so the layout pane decides the height.
		tabelaPedido.setPrefHeight(-1); // Remove a altura fixa
		tabelaPedido.setMaxHeight(Double.MAX_VALUE); // Permite expansão vertical
	}
	
	private void iniciarTabelaOS() {
		// Same layout as the pedido table, with OrdemServico's idOs in the first column.
		tabelaOS.getColumns().clear();

		// 1. Criando colunas
		TableColumn<OrdemServico, Integer> colOS = new TableColumn<>("OS");
		TableColumn<OrdemServico, String> colDataOS = new TableColumn<>("DATA");
		TableColumn<OrdemServico, String> colStatusOS = new TableColumn<>("STATUS");
		TableColumn<OrdemServico, String> colValorOS = new TableColumn<>("VALOR");
		TableColumn<OrdemServico, String> colKmOS = new TableColumn<>("KM");

		// 2. Ligando colunas com os getters da entidade (os, data, status, valor, km)
		colOS.setCellValueFactory(new PropertyValueFactory<>("idOs"));
		colDataOS.setCellValueFactory(new PropertyValueFactory<>("data"));
		colStatusOS.setCellValueFactory(new PropertyValueFactory<>("status"));
		colValorOS.setCellValueFactory(new PropertyValueFactory<>("valor"));
		colKmOS.setCellValueFactory(new PropertyValueFactory<>("km"));

		// 3. Definindo larguras preferenciais
		colOS.setPrefWidth(100);
		colDataOS.setPrefWidth(120);
		colStatusOS.setPrefWidth(120);
		colValorOS.setPrefWidth(120);
		colKmOS.setPrefWidth(100);

		// 4. Adicionando na tabela
		tabelaOS.getColumns().addAll(colOS, colDataOS, colStatusOS, colValorOS, colKmOS);

		// 5. Configuração para ocupar o espaço disponível
		tabelaOS.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
		tabelaOS.setPrefHeight(-1); // Remove a altura fixa
		tabelaOS.setMaxHeight(Double.MAX_VALUE); // Permite expansão vertical
	}
	
	@SuppressWarnings("unchecked")
	private void inicializarTabelaVeiculo() {
		tabela.getColumns().clear();

		// 1. Definição das colunas
		TableColumn<Veiculo, String> colPlaca = new TableColumn<>("PLACA");
		TableColumn<Veiculo, String> colMarca = new TableColumn<>("MARCA");
		TableColumn<Veiculo, String> colModelo = new TableColumn<>("MODELO");
		TableColumn<Veiculo, String> colAno = new TableColumn<>("ANO");
		TableColumn<Veiculo, String> colCor = new TableColumn<>("COR");
		TableColumn<Veiculo, String> colFrota = new TableColumn<>("FROTA");
		TableColumn<Veiculo, String> colChassi = new TableColumn<>("CHASSI");
		TableColumn<Veiculo, String> colCliente = new TableColumn<>("CLIENTE");
		TableColumn<Veiculo, String> colCpfCnpj = new TableColumn<>("CPF/CNPJ");
		TableColumn<Veiculo, String> colUltimoReg = new TableColumn<>("Último registro");
		TableColumn<Veiculo, Integer> colId = new TableColumn<>("ID");
		TableColumn<Veiculo, String> colKm = new TableColumn<>("KM");

		// 2. Mapeamento das colunas com as propriedades de Veiculo
		colPlaca.setCellValueFactory(new PropertyValueFactory<>("placa"));
		colMarca.setCellValueFactory(new PropertyValueFactory<>("marca"));
		colModelo.setCellValueFactory(new PropertyValueFactory<>("modelo"));
		colAno.setCellValueFactory(new PropertyValueFactory<>("ano"));
		colCor.setCellValueFactory(new PropertyValueFactory<>("cor"));
		colFrota.setCellValueFactory(new PropertyValueFactory<>("frota"));
		colChassi.setCellValueFactory(new PropertyValueFactory<>("chassi"));
		colCliente.setCellValueFactory(new PropertyValueFactory<>("cliente"));
		colCpfCnpj.setCellValueFactory(new PropertyValueFactory<>("cpfCliente"));
		colUltimoReg.setCellValueFactory(new PropertyValueFactory<>("atualizacao"));
		colId.setCellValueFactory(new PropertyValueFactory<>("idVeiculo"));
		colKm.setCellValueFactory(new PropertyValueFactory<>("km"));

		// 3. Adiciona as colunas na tabela
		tabela.getColumns().addAll(colPlaca, colMarca, colModelo, colAno, colCor, colFrota, colChassi, colCliente,
				colCpfCnpj, colUltimoReg, colId, colKm);

		// The data loads before the count listener is added, so the listener below reacts only to
		// later changes such as a delete, not to this first load.
		carregarTabela();

		// Configuração para ocupar o espaço disponível
		tabela.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
		tabela.setPrefHeight(-1);
		tabela.setMaxHeight(Double.MAX_VALUE);

		// Atualiza label de contagem de registros
		listaVeiculo.addListener(
				(ListChangeListener<Object>) change -> lblVeiculo.setText(listaVeiculo.size()
						+ (listaVeiculo.size() == 1 ? " veículo" : " veículos")
				)
		);
		
	}
	
	private void deletarVeiculoSelecionado() {
	    Veiculo veiculo = tabela.getSelectionModel().getSelectedItem();

	    if (veiculo == null) return;

	    // Confirmation is asked before the permission check, so a user without rights confirms
	    // first and then sees the block alert.
	    boolean confirmar = Alerta.confirmar(stage, "Certeza que deseja deletar este registro?");
	    
	    if (confirmar) {
	    	if (Permissao.isPermCliente()) {
			try {
				service.deletar(veiculo.getIdVeiculo());
				// Removing the row from the source list also removes it from the filtered and
				// sorted view shown in the table.
				listaVeiculo.remove(veiculo);
				lblVeiculo.setText(listaVeiculo.size() + (listaVeiculo.size() == 1 ? " veículo" : " veículos"));
				Alerta.mostrarInfo(stage, "Veículo removido com sucesso.");
			} catch (Exception e) {
				Alerta.mostrarAlerta(stage, e.getMessage());
			}
	    	}else {
	    		Alerta.mostrarAlerta(stage, "Acesso bloqueado pelo administrador.");
	    	}
	    }
	}

	private void itemMenuVeiculo() {
		// 1. Criar os itens do menu
		MenuItem itemEditar = new MenuItem("Editar/detalhes");
		// Editing fills the registration form with the selected row and its history.
		itemEditar.setOnAction(e -> editarVeiculo());

		MenuItem itemDeletar = new MenuItem("Deletar registro");
		itemDeletar.setOnAction(e -> deletarVeiculoSelecionado());

		// 2. Montar o menu de contexto
		ContextMenu menu = new ContextMenu(itemEditar, itemDeletar);

		// 3. Adicionar o menu à tabela
		tabela.setContextMenu(menu);

		// 4. Habilita os itens apenas com um veículo selecionado
		tabela.getSelectionModel().selectedItemProperty()
				.addListener((obs, oldV, newV) -> {
					boolean hasSel = newV != null;
					itemEditar.setDisable(!hasSel);
					itemDeletar.setDisable(!hasSel);
				});
	}
	
	private void itemMenuHistorico() {
		// --- Configuração para a tabelaPedido ---
		MenuItem detalhesPedido = new MenuItem("Detalhes");
		detalhesPedido.setOnAction(e -> exibirDetalhesPedido());
		// Unlike the vehicle menu, a binding is used here, so the item is disabled from the start
		// whenever nothing is selected.
		detalhesPedido.disableProperty().bind(tabelaPedido.getSelectionModel().selectedItemProperty().isNull());
		tabelaPedido.setContextMenu(new ContextMenu(detalhesPedido));

		// --- Configuração para a tabelaOS ---
		MenuItem detalhesOS = new MenuItem("Detalhes");
		detalhesOS.setOnAction(e -> exibirDetalhesOS());
		detalhesOS.disableProperty().bind(tabelaOS.getSelectionModel().selectedItemProperty().isNull());
		tabelaOS.setContextMenu(new ContextMenu(detalhesOS));
	}
	
	private void exibirDetalhesPedido() {
		// The same action serves double-click and the context menu; with no selection it does
		// nothing.
		Pedido pedido = tabelaPedido.getSelectionModel().getSelectedItem();
		if (pedido == null)return;
		try {
			DefaultListModel<String> modeloSwing = new DefaultListModel<>();
			// The Swing list model and the pedido XML from the service go to ExibirPedido. The
			// overridden execultar passes the filled model to mostrarDetalhes with a title holding
			// the pedido id.
			new ExibirPedido(modeloSwing, service.buscarXmlPedido(pedido.getIdPedido())) {
			@Override
			public void execultar() {
				mostrarDetalhes("Detalhes do pedido " + pedido.getIdPedido(), modeloSwing);
			}
			};

		} catch (Exception e) {
			Alerta.mostrarAlerta(stage, "Erro ao abrir o pedido: " + e.getMessage());
		}
	}
	
	private void exibirDetalhesOS() {
		OrdemServico os = tabelaOS.getSelectionModel().getSelectedItem();
		if (os == null)return;
		try {
			DefaultListModel<String> modeloSwing = new DefaultListModel<>();
			// Same pattern as the pedido details, using the OS print data fetched by the OS id.
			new ExibirOS(modeloSwing, service.buscarImpressaoOS(os.getIdOs())) {
			@Override
			public void execultar() {
				mostrarDetalhes("Detalhes da OS " + os.getIdOs(), modeloSwing);
			}
			};
		} catch (Exception e) {
			Alerta.mostrarAlerta(stage, "Erro ao abrir a OS: " + e.getMessage());
		}
	}
	
	private void mostrarDetalhes(String titulo, DefaultListModel<String> modeloSwing) {
		// Copies the Swing model line by line into a JavaFX list, because ListView can only show
		// an ObservableList.
		ObservableList<String> linhas = FXCollections.observableArrayList();
		for (int i = 0; i < modeloSwing.getSize(); i++) {
			linhas.add(modeloSwing.getElementAt(i));
		}
		lblTituloDetalhes.setText(titulo);
		listaDetalhes.setItems(linhas);
		// Only the details panel is left visible; its back button returns to the registration
		// panel.
		painelpesquisaVeiculo.setVisible(false);
		painelCadastroVeiculo.setVisible(false);
		painelDetalhesVeiculo.setVisible(true);
	}

	private void inicializarIcones() {
		// Os ícones são carregados do classpath em "/imagens/..."
		setButtonIcon(jButton1, "/imagens/fim.png", 16, 16);
		setButtonIcon(bCliente1, "/imagens/salvar.png", 16, 16);
		setButtonIcon(bCliente3, "/imagens/bCliente.png", 16, 16);
		setButtonIcon(bNaoInformar, "/imagens/bCliente.png", 16, 16);
	}

	private void setButtonIcon(Button button, String caminho, double largura, double altura) {
		try {
			// getResource returns null for a missing path, and the resulting exception is caught
			// below, so the button simply stays without an icon.
			ImageView icon = new ImageView(new Image(getClass().getResource(caminho).toExternalForm()));
			icon.setFitWidth(largura);
			icon.setFitHeight(altura);
			button.setGraphic(icon);
			button.setContentDisplay(ContentDisplay.LEFT);
		} catch (Exception e) {
			System.err.println("Erro ao carregar ícone: " + caminho);
		}
	}

	// Métodos auxiliares para troca de telas via Visibilidade
	private void mostrarPainelCadastro() {
		// The panels share a StackPane area, so exactly one of them is made visible each time.
		painelpesquisaVeiculo.setVisible(false);
		painelDetalhesVeiculo.setVisible(false);
		painelCadastroVeiculo.setVisible(true);
	}

	private void voltarParaPesquisa() {
		// Only switches panels; the form fields keep their contents until novo or editarVeiculo
		// overwrites them.
		painelCadastroVeiculo.setVisible(false);
		painelDetalhesVeiculo.setVisible(false);
		painelpesquisaVeiculo.setVisible(true);
	}	
}
