/*
 * JavaFX controller for the screen that voids a range of invoice numbers. It sends the series,
 * first and last number and the justification text to an InutilizarNfceService, then shows the
 * result in an alert. Enter moves focus from field to field and finally triggers the action. By
 * default it handles NFC-e; configurarNfe switches the service and titles to NF-e and registers a
 * callback. A successful voiding closes the window and then runs that callback.
 */
package fiscal.nfe.controller;

import norvotor.ui.metodos.FabioUtil;
import norvotor.ui.util.Alerta;

import fiscal.nfe.HttpServicoNfe;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.stage.Stage;

public class InutilizarNfceController {

	@FXML
	private Label jLabel1;
	@FXML
	private Label jLabel2;
	@FXML
	private Label jLabel3;
	@FXML
	private Label jLabel4;

	@FXML
	private TextField txSerie;
	@FXML
	private TextField txInicial;
	@FXML
	private TextField txFinal;
	@FXML
	private TextArea jTextPane1;
	@FXML
	private ScrollPane jScrollPane1;
	@FXML
	private Button jButton1;

	private Stage stage;
	private InutilizarNfceService service = new InutilizarNfceService();
	private Runnable aposInutilizar;
	private String tituloDocumento = "NFC-e";

	@FXML
	private void initialize() {
		// The scene and window are not yet attached while initialize runs, so the stage is read
		// later on the FX thread. setStage can also supply it directly.
		Platform.runLater(() -> stage = (Stage) jButton1.getScene().getWindow());
		configurarEventos();
	}

	private void configurarEventos() {
		txSerie.setOnAction(e -> txInicial.requestFocus());
		txInicial.setOnAction(e -> txFinal.requestFocus());
		txFinal.setOnAction(e -> jTextPane1.requestFocus());
		// Enter is consumed in the justification area, so it moves focus to the button instead of
		// inserting a line break.
		jTextPane1.setOnKeyPressed(e -> {
			if (e.getCode() == KeyCode.ENTER) {
				e.consume();
				jButton1.requestFocus();
			}
		});
		// When the area loses focus, its text is replaced with the result of
		// FabioUtil.xmltextoSimples. The service therefore receives that processed text.
		jTextPane1.focusedProperty().addListener((obs, oldValue, focused) -> {
			if (!focused) {
				jTextPane1.setText(FabioUtil.xmltextoSimples(jTextPane1.getText()));
			}
		});
		jButton1.setOnAction(e -> inutilizar());
		jButton1.setOnKeyPressed(e -> {
			if (e.getCode() == KeyCode.ENTER) {
				e.consume();
				inutilizar();
			}
		});

		configurarSelectAll(txSerie);
		configurarSelectAll(txInicial);
		configurarSelectAll(txFinal);
	}

	/**
	 * The button is disabled during the call so Enter or a second click cannot submit twice.
	 * finally re-enables it on success, rejection or exception.
	 */
	private void inutilizar() {
		jButton1.setDisable(true);
		try {
			InutilizarNfceService.Resultado resultado = service.inutilizar(txSerie.getText(), txInicial.getText(), txFinal.getText(), jTextPane1.getText());
			if (resultado.isAutorizada()) {
				Alerta.mostrarInfo(stage, "Inutilizar " + tituloDocumento, resultado.mensagemUsuario());
				fechar();
			} else {
				Alerta.mostrarAlerta(stage, "Inutilizacao rejeitada", resultado.mensagemUsuario());
			}
		} catch (Exception e) {
			Alerta.mostrarAlerta(stage, "Erro ao inutilizar " + tituloDocumento, e.getMessage());
		} finally {
			jButton1.setDisable(false);
		}
	}

	/**
	 * Package-private so that a different service can be swapped in without the FXML loader.
	 */
	void setService(InutilizarNfceService service) {
		this.service = service;
	}

	public void setStage(Stage stage) {
		this.stage = stage;
		if (this.stage != null) {
			this.stage.setResizable(false);
		}
	}

	/**
	 * Must be called before the user acts, because the service, the callback and the titles in the
	 * alerts are read when inutilizar runs.
	 */
	public void configurarNfe(HttpServicoNfe httpServico, Runnable aposInutilizar) {
		this.service = InutilizarNfceService.paraNfe(httpServico);
		this.aposInutilizar = aposInutilizar;
		this.tituloDocumento = "NF-e";
	}

	private void configurarSelectAll(TextField campo) {
		campo.focusedProperty().addListener((obs, oldValue, focused) -> {
			if (focused) {
				// Deferred so the selection is applied after JavaFX finishes its own focus
				// handling, which could otherwise clear it.
				Platform.runLater(campo::selectAll);
			}
		});
	}

	/**
	 * Closes the window first, then runs the callback, so the callback runs only after a
	 * successful voiding.
	 */
	private void fechar() {
		if (stage != null) {
			stage.close();
		}
		if (aposInutilizar != null) {
			aposInutilizar.run();
		}
	}
}
