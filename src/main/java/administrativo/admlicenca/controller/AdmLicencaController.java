/*
 * JavaFX controller for the license screen. initialize fills display-only checkboxes from the
 * Modulos flags and labels from AdministrativoContext, shows a blocking-deadline message when the
 * system is active, and wires the buttons. The manual-key action either opens the
 * plan-subscription window, when the service recognizes the typed code as a shortcut, or saves the
 * key against the system id and reports the outcome. The window's Stage is captured after
 * initialize, and getStageAtual covers the time before that capture.
 */
package administrativo.admlicenca.controller;

import administrativo.AdministrativoContext;
import administrativo.admlicenca.service.AdmLicencaService;

import norvotor.ui.util.Alerta;
import norvotor.ui.util.JanelaAuxiliar;

import core.permissao.Modulos;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.stage.Stage;
import javafx.stage.Window;

public class AdmLicencaController {
    private static final String FXML_BOLETO_LICENCA = "/fxml/administrativo/boletoslicensasistema/boletolicensa.fxml";
    private static final String FXML_ASSINATURA_PLANO = "/fxml/administrativo/licencasistema/assinaturaPlano.fxml";

    @FXML private Button btnboleto;
    @FXML private Button btnchavemanual;
    @FXML private CheckBox cbiistema;
    @FXML private CheckBox cbnota;
    @FXML private CheckBox cbsped;
    @FXML private CheckBox cbposcontrole;
    @FXML private CheckBox cbmultilojas;
    @FXML private CheckBox cbtef;
    @FXML private CheckBox cbLORLANEX;
    @FXML private CheckBox cbConciliacaoBancaria;
    @FXML private CheckBox cdIfood;
    @FXML private Label datalicença;
    @FXML private Label licenca;
    @FXML private Label msg;
    @FXML private Label id;
    @FXML private Label codigo;
    @FXML private TextField txcodigo;

    private AdmLicencaService service = new AdmLicencaService();
    private Stage stage;

    @FXML
    private void initialize() {
        // Inside initialize the controls are not yet attached to a shown window, so the stage is
        // captured on a later FX pulse; until that happens the stage field is null.
        Platform.runLater(() -> {
            if (btnboleto.getScene() != null) {
                Window window = btnboleto.getScene().getWindow();
                if (window instanceof Stage janela) {
                    stage = janela;
                }
            }
        });

        carregarInf();
        iniciarCampos();
        setVisibilidade();
        iniciarEvento();
    }

    private void iniciarCampos() {
        // Module flags are shown only, so each checkbox is disabled and the user cannot toggle it
        // here.
        cbiistema.setDisable(true);
        cbnota.setDisable(true);
        cbsped.setDisable(true);
        cbposcontrole.setDisable(true);
        cbmultilojas.setDisable(true);
        cbtef.setDisable(true);
        cbLORLANEX.setDisable(true);
        cbConciliacaoBancaria.setDisable(true);
        cdIfood.setDisable(true);
    }

    private void iniciarEvento() {
        btnchavemanual.setOnAction(event -> salvarChaveManual());
        btnboleto.setOnAction(e -> chamaVisualizarBoleto());
        txcodigo.setOnAction(e -> btnchavemanual.requestFocus());
    }

    private void chamaVisualizarBoleto() {
        try {
            JanelaAuxiliar janelaAuxiliar = new JanelaAuxiliar(stage);
            janelaAuxiliar.show("Boletos Da Licença do sistema", FXML_BOLETO_LICENCA);
        } catch (Exception e) {
            Alerta.mostrarAlerta(stage, e.getMessage());
        }
    }

    private void carregarInf() {
        cbiistema.setSelected(Modulos.isSISTEMAATIVO());
        cbnota.setSelected(Modulos.isNOTAFISCAL());
        cbsped.setSelected(Modulos.isSPED());
        cdIfood.setSelected(Modulos.isIFOOD());
        cbposcontrole.setSelected(Modulos.isPOSCONTROLE());
        // The multi-store checkbox shows the WELVIVIO flag.
        cbmultilojas.setSelected(Modulos.isWELVIVIO());
        cbtef.setSelected(Modulos.isTEF());
        cbLORLANEX.setSelected(Modulos.isLORLANEX());
        cbConciliacaoBancaria.setSelected(Modulos.isCONCILIACAOBANCARIA());
        datalicença.setText(AdministrativoContext.infDataValidacao);
        id.setText("ID: " + AdministrativoContext.idSistema);
    }

    private void setVisibilidade() {
        // The license label, date and message are shown only while the system is active.
        licenca.setVisible(Modulos.isSISTEMAATIVO());
        datalicença.setVisible(Modulos.isSISTEMAATIVO());
        msg.setVisible(Modulos.isSISTEMAATIVO());
        if (Modulos.isSISTEMAATIVO()) {
            // For example, a post-paid plan produces "Após 60 dias da data de validade da
            // licença…"; any other plan uses 5.
            int diaBloqueio = AdministrativoContext.isPlanoPosPago() ? 60 : 5;
            msg.setText("Após " + diaBloqueio + " dias da data de validade da licença, o acesso será interrompido");
        }
    }

    private void salvarChaveManual() {
        String codigoDigitado = txcodigo.getText();
        // A shortcut code skips key validation and switches to the plan-subscription window
        // instead.
        if (service.isAtalhoCliente(codigoDigitado)) {
            abrirToken();
            return;
        }

        try {
            // A true result means the key was stored and the program must restart before the
            // license changes; false is reported as an invalid key.
            boolean inserirCerto = service.salvarChaveManual(codigoDigitado, AdministrativoContext.idSistema);
            if (inserirCerto) {
                Alerta.mostrarAlerta(stage, "Registro efetuado, reinicie o programa para atualizar a licença");
            } else {
                Alerta.mostrarAlerta(stage, "Chave inválida");
            }
            // The window closes after either outcome, but stays open when the service throws, so
            // the user can correct the key and try again.
            fecharJanelaAtual();
        } catch (Exception e) {
            Alerta.mostrarAlerta(stage, "Chave inválida");
        }
    }

    private void abrirToken() {
        try {
            // This window is closed first, and the new window is created without an owner because
            // the current stage is going away.
            fecharJanelaAtual();
            new JanelaAuxiliar().show("Assinando Plano", FXML_ASSINATURA_PLANO);
        } catch (Exception e) {
            Alerta.mostrarAlerta(stage, e.getMessage());
        }
    }

    private void fecharJanelaAtual() {
        Stage janela = getStageAtual();
        if (janela != null) {
            janela.close();
            // The closed stage is also dropped from JanelaAuxiliar's registry.
            JanelaAuxiliar.removerRegistro(janela);
        }
    }

    /**
     * Prefers the captured stage; before the deferred capture has run, it reads the window from
     * the button's scene; it returns null when neither is available.
     */
    private Stage getStageAtual() {
        if (stage != null) {
            return stage;
        }
        if (btnboleto != null && btnboleto.getScene() != null && btnboleto.getScene().getWindow() instanceof Stage janela) {
            return janela;
        }
        return null;
    }
}
