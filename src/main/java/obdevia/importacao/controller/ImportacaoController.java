/*
 * Drives a small JavaFX import chooser with two paths: picking an XML file or opening the
 * Manifesto window. Both paths read the owner window first, then close the import stage, then
 * defer the next step with Platform.runLater, so the new dialog opens after the close is
 * processed. The XML path needs an ObdeViaController from one of the setObdeViaController
 * overloads; without one it only shows an alert. Error dialogs fall back through the owner stage,
 * the import stage and its owner, because the import stage is usually already closed.
 */
package obdevia.importacao.controller;

import norvotor.ui.util.Alerta;
import norvotor.ui.util.JanelaAuxiliar;

import obdevia.controller.ObdeViaController;
import obdevia.manifesto.controller.ManifestoController;

import java.io.File;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.layout.AnchorPane;
import javafx.stage.FileChooser;
import javafx.stage.Stage;
import javafx.stage.Window;

public class ImportacaoController {

    @FXML private AnchorPane painelImportacao;
    @FXML private Button btnviaxml;
    @FXML private Button btnviaManifesto;

    private ObdeViaController obdeViaController;
    private JanelaAuxiliar janelaAuxiliar;
    private Stage stage;
    private Stage ownerStage;

    @FXML
    private void initialize() {
        // Handlers are set here because the @FXML buttons are injected before initialize runs.
        btnviaxml.setOnAction(e -> importarViaXml());
        btnviaManifesto.setOnAction(e -> abrirManifesto());
    }

    public void setStage(Stage stage) {
        this.stage = stage;
    }

    /**
     * This overload leaves stage unset, so setStage must also be called for fecharImportacao to
     * close anything.
     */
    public void setObdeViaController(ObdeViaController obdeViaController,
                                            JanelaAuxiliar janelaAuxiliar,
                                            Stage ownerStage) {
        this.obdeViaController = obdeViaController;
        this.janelaAuxiliar = janelaAuxiliar;
        this.ownerStage = ownerStage;
    }

    /**
     * The owner is kept only when it is a Stage; otherwise any earlier ownerStage stays in place.
     */
    public void setObdeViaController(ObdeViaController obdeViaController,
                                            Stage stage) {
        this.obdeViaController = obdeViaController;
        this.stage = stage;
        if (stage != null && stage.getOwner() instanceof Stage owner) {
            this.ownerStage = owner;
        }
    }

    private void importarViaXml() {
        if (obdeViaController == null) {
            Alerta.mostrarAlerta(stage, "Abra esta importacao pela tela Entrada de Estoque para carregar os itens importados.");
            return;
        }

        // The owner is read before the import stage closes, so the file chooser attaches to the
        // window that stays open.
        Window owner = ownerAposFecharImportacao();
        fecharImportacao();
        Platform.runLater(() -> selecionarXmlAposFechar(owner));
    }

    private void selecionarXmlAposFechar(Window owner) {
        try {
            FileChooser chooser = new FileChooser();
            chooser.setTitle("Selecione o arquivo XML");
            chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("Arquivo XML", "*.xml"));
            File arquivo = chooser.showOpenDialog(owner);
            if (arquivo == null) {
                return;
            }

            // A second deferral lets the chooser's modal loop finish before the import runs.
            Platform.runLater(() -> importarXmlSelecionado(arquivo));
        } catch (Exception e) {
            Alerta.mostrarAlerta(ownerDialogo(), "Erro: Não foi possivel ler o arquivo XML.");
        }
    }

    private void importarXmlSelecionado(File arquivo) {
        try {
            obdeViaController.importarXmlPeloCadastroProduto(arquivo);
        } catch (Exception e) {
            Alerta.mostrarAlerta(ownerDialogo(), "Erro: Não foi possivel ler o arquivo XML.");
        }
    }

    private void abrirManifesto() {
        Stage importacaoStage = stage;
        // An owner that isn't a Stage becomes null, and the Manifesto window then opens without an
        // owner.
        Stage ownerManifesto = ownerAposFecharImportacao() instanceof Stage owner ? owner : null;
        fecharImportacao();

        // The closed import stage is still handed on, because ManifestoController takes it in
        // setObdeViaController.
        Platform.runLater(() -> abrirManifestoAposFechar(importacaoStage, ownerManifesto));
    }

    private void abrirManifestoAposFechar(Stage importacaoStage, Stage ownerManifesto) {
        try {
            JanelaAuxiliar auxiliar = new JanelaAuxiliar(ownerManifesto);
            auxiliar.showFullComEscalaDaOrigem(
                    "Manifesto",
                    "/fxml/cadastro/obdeVia/manifesto.fxml",
                    (ManifestoController controller) ->
                            controller.setObdeViaController(obdeViaController, importacaoStage)
            );
        } catch (Exception e) {
            // A null or blank exception message is replaced with a fixed text so the alert always
            // explains the failure.
            String mensagem = e.getMessage() != null && !e.getMessage().isBlank()
                    ? e.getMessage()
                    : "Nao foi possivel carregar a janela do Manifesto.";
            Alerta.mostrarAlerta(ownerDialogo(), "Erro ao abrir manifesto: " + mensagem);
        }
    }

    /**
     * The preference order is the showing owner stage, then the import stage if it is still
     * showing, then the import stage's showing owner, else null.
     */
    private Window ownerDialogo() {
        if (ownerStage != null && ownerStage.isShowing()) {
            return ownerStage;
        }
        if (stage != null && stage.isShowing()) {
            return stage;
        }
        return ownerAposFecharImportacao();
    }

    private Window ownerAposFecharImportacao() {
        if (ownerStage != null && ownerStage.isShowing()) {
            return ownerStage;
        }
        if (stage != null && stage.getOwner() != null && stage.getOwner().isShowing()) {
            return stage.getOwner();
        }
        // Null is returned when no candidate window is showing, so the caller's dialog then opens
        // with no owner.
        return null;
    }

    private void fecharImportacao() {
        if (stage != null && stage.isShowing()) {
            stage.close();
        }
    }
}
