/*
 * Form for creating or editing a delivery person. The caller sets the stage, calls configurar with
 * an existing Entregador or null, and after the window closes reads getSalvo. getSalvo holds the
 * service's returned record only when a save succeeded. Cancelling or a failed save leaves it
 * null.
 */
package operacional.entrega.controller;

import norvotor.ui.responsivo.AlraResponsivo;
import norvotor.ui.util.Alerta;
import norvotor.ui.util.Texto;

import javafx.fxml.FXML;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.BorderPane;
import javafx.stage.Stage;

import operacional.entrega.model.Entregador;
import operacional.entrega.service.EntregadorService;

public class CadastroEntregadorController {

	@FXML private BorderPane raiz;
	@FXML private Label titulo;
	@FXML private TextField campoNome;
	@FXML private TextField campoTelefone;
	@FXML private TextField campoVeiculo;
	@FXML private TextField campoPlaca;
	@FXML private CheckBox campoAtivo;

	private final EntregadorService service;
	private Stage stage;
	/**
	 * Null for a new record; otherwise the edited record's id, carried into the Entregador built
	 * on save.
	 */
	private Integer idEditando;
	private Entregador salvo;

	public CadastroEntregadorController() {
		this(new EntregadorService());
	}

	CadastroEntregadorController(EntregadorService service) {
		this.service = service;
	}

	@FXML
	private void initialize() {
		AlraResponsivo.instalar(raiz);
		Texto.campoTelefone(campoTelefone);
		campoAtivo.setSelected(true);
	}

	public void setStage(Stage stage) { this.stage = stage; }
	public Entregador getSalvo() { return salvo; }

	/**
	 * Clears any earlier result, then fills the fields. A null argument gives empty fields, the
	 * new-record title and the active box checked, while an existing record keeps its own active
	 * flag.
	 */
	public void configurar(Entregador entregador) {
		salvo = null;
		idEditando = entregador == null ? null : entregador.id();
		titulo.setText(entregador == null ? "Novo entregador" : "Editar entregador");
		campoNome.setText(entregador == null ? "" : entregador.nome());
		campoTelefone.setText(entregador == null ? "" : entregador.telefone());
		campoVeiculo.setText(entregador == null ? "" : entregador.veiculo());
		campoPlaca.setText(entregador == null ? "" : entregador.placa());
		campoAtivo.setSelected(entregador == null || entregador.ativo());
	}

	@FXML
	private void salvar() {
		// The stage closes only after the service returns; any exception shows its message over
		// the stage and leaves the form open with its values.
		try {
			salvo = service.salvar(new Entregador(idEditando, campoNome.getText(), campoTelefone.getText(),
					campoVeiculo.getText(), campoPlaca.getText(), campoAtivo.isSelected()));
			stage.close();
		} catch (Exception e) {
			Alerta.mostrarAlerta(stage, e.getMessage());
		}
	}

	@FXML private void cancelar() { stage.close(); }
}
