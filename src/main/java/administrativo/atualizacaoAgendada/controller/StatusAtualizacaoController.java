/*
 * Drives a JavaFX status panel whose labels and two update buttons are bound to the shared
 * AdministrativoContext.statusModel, and gives each status label a CSS badge class chosen from its
 * text. initialize runs after FXML injection and wires, in order, the outbox visibility, the
 * bindings and the button handlers. Badge classes come from listeners that defer to the FX thread,
 * plus one deferred pass for the values already present. The download button runs VersaoService on
 * a daemon thread and writes the outcome back into the model, and the bindings and badge listeners
 * then show it.
 */
package administrativo.atualizacaoAgendada.controller;

import administrativo.AdministrativoContext;
import administrativo.atualizacaoAgendada.model.StatusAtualizacaoModelFX;
import administrativo.atualizacaoAgendada.service.VersaoService;

import core.permissao.Modulos;

import javafx.application.Platform;
import javafx.beans.property.StringProperty;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;

public class StatusAtualizacaoController {

	/**
	 * Each status has a value label, bound to the model text and styled as a badge, and a matching
	 * Time label that only shows the model's time text.
	 */
	@FXML private Label lbLicenca;
	@FXML private Label lbLicencaTime;
	@FXML private Label lbBackup;
	@FXML private Label lbBackupTime;
	@FXML private Label lbAtualizacao;
	@FXML private Label lbAtualizacaoTime;
	@FXML private Button btnBaixarAtualizacao;
	@FXML private Button btnSobreAtualizacao;
	@FXML private Label lbBackupNuvem;
	@FXML private Label lbBackupNuvemTime;
	@FXML private Label lbFeedback;
	@FXML private Label lbFeedbackTime;
	@FXML private Label lbToken;
	@FXML private Label lbTokenTime;
	@FXML private Label lbContingencia;
	@FXML private Label lbContingenciaTime;
	@FXML private Label lbContador;
	@FXML private Label lbContadorTime;
	@FXML private Label lbExportacao;
	@FXML private Label lbExportacaoTime;
	@FXML private Label lbIbpt;
	@FXML private Label lbIbptTime;
	@FXML private Label lbPromocao;
	@FXML private Label lbPromocaoTime;
	@FXML private Label lbOutboxTitulo;
	@FXML private HBox boxOutbox;
	@FXML private Label lbOutbox;
	@FXML private Label lbOutboxTime;

	// ================== Inicialização ==================
	@FXML
	private void initialize() {
		// The outbox row is shown only when Modulos.isWELVIVIO() is true. Hidden nodes are also
		// unmanaged, so they leave no gap in the layout.
		atualizarVisibilidadeOutbox();
		// Every @FXML field used by bind must already be injected, which holds here; from now on
		// the labels follow AdministrativoContext.statusModel.
		bind(AdministrativoContext.statusModel);
		configurarBotaoAtualizacao();
	}

	// ================== Binding ==================
	public void bind(StatusAtualizacaoModelFX m) {

		lbLicenca.textProperty().bind(m.licencaProperty());
		lbBackup.textProperty().bind(m.backupProperty());
		lbAtualizacao.textProperty().bind(m.atualizacaoProperty());
		lbBackupNuvem.textProperty().bind(m.backupNuvemProperty());
		lbFeedback.textProperty().bind(m.feedbackProperty());

		lbLicencaTime.textProperty().bind(m.licencaTimeProperty());
		lbBackupTime.textProperty().bind(m.backupTimeProperty());
		lbAtualizacaoTime.textProperty().bind(m.atualizacaoTimeProperty());
		// Visible and managed share one property, so a hidden download button also gives up its
		// space in the layout; its caption comes from the model too.
		btnBaixarAtualizacao.visibleProperty().bind(m.atualizacaoDownloadVisivelProperty());
		btnBaixarAtualizacao.managedProperty().bind(m.atualizacaoDownloadVisivelProperty());
		btnBaixarAtualizacao.textProperty().bind(m.atualizacaoDownloadTextoProperty());
		// The details button follows the same rule, driven by the model's observation-visible
		// property.
		btnSobreAtualizacao.visibleProperty().bind(m.atualizacaoObservacaoVisivelProperty());
		btnSobreAtualizacao.managedProperty().bind(m.atualizacaoObservacaoVisivelProperty());
		lbBackupNuvemTime.textProperty().bind(m.backupNuvemTimeProperty());
		lbFeedbackTime.textProperty().bind(m.feedbackTimeProperty());
		lbToken.textProperty().bind(m.tokenProperty());
		lbTokenTime.textProperty().bind(m.tokenTimeProperty());
		lbContingencia.textProperty().bind(m.contingenciaProperty());
		lbContingenciaTime.textProperty().bind(m.contingenciaTimeProperty());
		lbContador.textProperty().bind(m.contadorProperty());
		lbContadorTime.textProperty().bind(m.contadorTimeProperty());
		lbExportacao.textProperty().bind(m.exportacaoProperty());
		lbExportacaoTime.textProperty().bind(m.exportacaoTimeProperty());
		lbIbpt.textProperty().bind(m.ibptProperty());
		lbIbptTime.textProperty().bind(m.ibptTimeProperty());
		lbPromocao.textProperty().bind(m.promocaoProperty());
		lbPromocaoTime.textProperty().bind(m.promocaoTimeProperty());
		lbOutbox.textProperty().bind(m.outboxProperty());
		lbOutboxTime.textProperty().bind(m.outboxTimeProperty());

		// ===== CLASSES DE STATUS =====
		addBadgeStyle(lbLicenca, m.licencaProperty());
		// Only the value labels get badges; the Time labels keep whatever style classes the FXML
		// gave them.
		addBadgeStyle(lbBackup, m.backupProperty());
		addBadgeStyle(lbAtualizacao, m.atualizacaoProperty());
		addBadgeStyle(lbBackupNuvem, m.backupNuvemProperty());
		addBadgeStyle(lbFeedback, m.feedbackProperty());
		addBadgeStyle(lbToken, m.tokenProperty());
		addBadgeStyle(lbContingencia, m.contingenciaProperty());
		addBadgeStyle(lbContador, m.contadorProperty());
		addBadgeStyle(lbExportacao, m.exportacaoProperty());
		addBadgeStyle(lbIbpt, m.ibptProperty());
		addBadgeStyle(lbPromocao, m.promocaoProperty());
		addBadgeStyle(lbOutbox, m.outboxProperty());

		// força aplicação inicial
		Platform.runLater(() -> {
			// The listeners added above fire only on later changes, so this pass styles the values
			// the model already holds; runLater puts it on the FX thread behind any listener
			// updates already queued.
			setBadge(lbLicenca, m.licencaProperty().get());
			setBadge(lbBackup, m.backupProperty().get());
			setBadge(lbAtualizacao, m.atualizacaoProperty().get());
			setBadge(lbBackupNuvem, m.backupNuvemProperty().get());
			setBadge(lbFeedback, m.feedbackProperty().get());
			setBadge(lbToken, m.tokenProperty().get());
			setBadge(lbContingencia, m.contingenciaProperty().get());
			setBadge(lbContador, m.contadorProperty().get());
			setBadge(lbExportacao, m.exportacaoProperty().get());
			setBadge(lbIbpt, m.ibptProperty().get());
			setBadge(lbPromocao, m.promocaoProperty().get());
			setBadge(lbOutbox, m.outboxProperty().get());
		});
	}

	private void configurarBotaoAtualizacao() {
		btnBaixarAtualizacao.setTooltip(new Tooltip("Baixar atualizacao disponivel"));
		btnBaixarAtualizacao.setOnAction(event -> baixarAtualizacaoOpcional());

		btnSobreAtualizacao.setTooltip(new Tooltip("Ver detalhes da atualizacao"));
		btnSobreAtualizacao.setOnAction(event -> abrirSobreAtualizacao());
	}

	private void abrirSobreAtualizacao() {
		// The observation is read from the property returned by getAtualizacaoObservacao; null or
		// blank text falls back to a fixed message, so the dialog is never empty.
		String observacao = AdministrativoContext.statusModel.getAtualizacaoObservacao().get();
		if (observacao == null || observacao.isBlank()) {
			observacao = "Nenhuma observacao informada para esta atualizacao.";
		}

		// A read-only wrapping TextArea holds the text, so long notes wrap and scroll inside a 480
		// by 220 area.
		TextArea texto = new TextArea(observacao);
		texto.setEditable(false);
		texto.setWrapText(true);
		texto.setPrefWidth(480);
		texto.setPrefHeight(220);

		Alert alerta = new Alert(Alert.AlertType.INFORMATION);
		alerta.setTitle("Sobre atualizacao");
		alerta.setHeaderText("Sobre a atualizacao disponivel");
		alerta.getDialogPane().setContent(texto);
		// showAndWait blocks this handler until the user closes the dialog.
		alerta.showAndWait();
	}

	private void baixarAtualizacaoOpcional() {
		// Disabling first stops a second click from starting a parallel download while this one
		// runs.
		btnBaixarAtualizacao.setDisable(true);
		// "Baixando" matches none of setBadge's keywords, so the badge shows pendente during the
		// download.
		AdministrativoContext.statusModel.setAtualizacao("Baixando");

		Thread thread = new Thread(() -> {
			// The blocking download runs off the FX thread; the norvotor.download.url system
			// property, when set, replaces the default base URL.
			boolean baixou = new VersaoService(System.getProperty("norvotor.download.url", "https://www.fornecedor.example/app/")).baixarAtualizacaoOpcionalDisponivel();

			// Button and model are touched only back on the FX thread; "Baixada" gives an ok badge
			// and "ERRO" an erro badge.
			Platform.runLater(() -> {
				btnBaixarAtualizacao.setDisable(false);
				AdministrativoContext.statusModel.setAtualizacao(baixou ? "Baixada" : "ERRO");
			});
		}, "baixar-atualizacao-opcional");
		// As a daemon, the thread does not keep the JVM alive if the application exits during the
		// download.
		thread.setDaemon(true);
		thread.start();
	}

	// ================== Helpers ==================

	private void addBadgeStyle(Label label, StringProperty prop) {
		// Model changes may arrive from any thread, so the styling is always queued on the FX
		// thread with the new value captured.
		prop.addListener((o, ov, nv) ->
				Platform.runLater(() -> setBadge(label, nv)));
	}

	private void setBadge(Label label, String value) {

		// All five badge classes are removed first, so after each call the label carries exactly
		// one of them.
		label.getStyleClass().removeAll(
				"ok",
				"erro",
				"pendente",
				"nao-servidor",
				"inativo"
				);

		// null becomes an empty string, which ends in pendente; upper-casing makes the tests
		// case-insensitive, e.g. "Baixada" becomes "BAIXADA".
		String v = value == null ? "" : value.toUpperCase();

		// These are substring tests checked in order and the first hit wins, so text containing
		// OK, BAIXADA or PRONTA is styled ok even if it also contains ERRO.
		if (v.contains("OK") || v.contains("BAIXADA") || v.contains("PRONTA")) {

			label.getStyleClass().add("ok");

		} else if (v.contains("ERRO")) {

			label.getStyleClass().add("erro");

		} 
		else if (v.contains("NÃO SERVIDOR") || v.contains("NAO SERVIDOR")) {

			// Both the accented and the unaccented spelling are accepted.
			label.getStyleClass().add("nao-servidor");

		}
		else if (v.contains("INATIVO")) {

			label.getStyleClass().add("inativo");

		} else {

			// Anything unmatched, including empty text, is shown as pendente.
			label.getStyleClass().add("pendente");
		}
	}
	
	private void atualizarVisibilidadeOutbox() {
		boolean visivel = Modulos.isWELVIVIO();
		setVisivelGerenciado(lbOutboxTitulo, visivel);
		setVisivelGerenciado(boxOutbox, visivel);
	}

	private void setVisivelGerenciado(Node node, boolean visivel) {
		// A node the FXML did not inject is skipped instead of throwing.
		if (node == null) {
			return;
		}
		node.setVisible(visivel);
		node.setManaged(visivel);
	}
}
