/*
 * Drives a JavaFX screen that builds a SPED text for a chosen date range, shows it read-only, and
 * lets the user export it or save it. Opening the screen installs the theme, routes service error
 * messages to alerts and fills the date pickers with a default period. Generating first checks the
 * dates, then puts the service output in the text area and enables export and save. Export and
 * save both work on whatever the text area holds. The block buttons each hand off to a matching
 * opener on the service.
 */
package financeiro.sped.controller;

import ajuste.layout.service.BotoesTemaInvertido;

import norvotor.ui.util.Alerta;
import norvotor.ui.util.FormatGeral;

import financeiro.sped.service.GerarSpedService;

import java.time.LocalDate;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextArea;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.VBox;
import javafx.stage.Window;

public class GerarSpedController {

    /**
     * One service instance serves every handler; initialize gives it the error callback before any
     * other call reaches it.
     */
    private final GerarSpedService service = new GerarSpedService();

    @FXML
    private AnchorPane jPanelPrincipal;
    @FXML
    private Button btGerar;
    @FXML
    private TabPane jTabbedPane2;
    @FXML
    private AnchorPane viewArquivo;
    @FXML
    private ScrollPane jScrollPane1;
    @FXML
    private TextArea jTextAreaArq;
    @FXML
    private AnchorPane pBlocos;
    @FXML
    private VBox bloco0000;
    @FXML
    private Button bt0;
    @FXML
    private Button btB;
    @FXML
    private Button btC100;
    @FXML
    private Button btC170;
    @FXML
    private Button btC300;
    @FXML
    private Button btC500;
    @FXML
    private Button bt9;
    @FXML
    private Button bt1;
    @FXML
    private Button btK;
    @FXML
    private Button btH;
    @FXML
    private Button btE;
    @FXML
    private Button btD;
    @FXML
    private Label jLabelBlocos;
    @FXML
    private DatePicker txDtInicial;
    @FXML
    private Label jLabel2;
    @FXML
    private Label jLabel3;
    @FXML
    private DatePicker txDtFinal;
    @FXML
    private Button btExpArq;
    @FXML
    private Button btSalvar;

    @FXML
    private void initialize() {
        BotoesTemaInvertido.instalar(jPanelPrincipal);
        // Service errors are shown with this screen's window as owner, which is resolved when each
        // message arrives, not when the callback is set.
        service.setAvisoErro(mensagem -> Alerta.mostrarAlerta(getWindow(), mensagem));
        // Read-only, so the text that is exported or saved is exactly what the last successful
        // generation produced.
        jTextAreaArq.setEditable(false);
        carregarDataPadrao();
    }

    @FXML
    private void btGerarActionPerformed(ActionEvent event) {
        // On failed validation the service is not called, so the previous text and button states
        // stay as they were.
        if (!validarDatas()) {
            return;
        }
        try {
            // Both dates are non-null here. The buttons are enabled only when gerar returns
            // normally; if it throws, the old text and button states remain.
            jTextAreaArq.setText(service.gerar(txDtInicial.getValue(), txDtFinal.getValue()));
            btExpArq.setDisable(false);
            btSalvar.setDisable(false);
        } catch (Exception e) {
            Alerta.mostrarAlerta(getWindow(), e.getMessage());
        }
    }

    @FXML
    private void btExpArqActionPerformed(ActionEvent event) {
        service.exportar(jTextAreaArq.getText());
    }

    @FXML
    private void btSalvarActionPerformed(ActionEvent event) {
        // The answer is asked before saving and is passed to the service as the validated flag.
        boolean validado = Alerta.confirmar(getWindow(), "O arquivo foi validado?");
        try {
            // The callback receives the clashing ID and returns the user's choice to overwrite; a
            // false result shows no message and leaves save enabled.
            boolean salvo = service.salvar(jTextAreaArq.getText(), validado,
                    id -> Alerta.confirmar(getWindow(), "Ja existe um arquivo relacionado ao ID " + id + ", gerado na data inserida. Deseja sobrescreve-lo?"));
            if (salvo) {
                Alerta.mostrarInfo(getWindow(), "As informacoes foram salvas com sucesso!");
                // Blocks a second save of the same text until the next successful generation
                // enables it again.
                btSalvar.setDisable(true);
            }
        } catch (Exception e) {
            Alerta.mostrarAlerta(getWindow(), "Erro ao salvar as informacoes: " + e.getMessage());
        }
    }

    @FXML
    private void bt0ActionPerformed(ActionEvent event) {
        service.abrirBloco0();
    }

    @FXML
    private void btBActionPerformed(ActionEvent event) {
        service.abrirBlocoB();
    }

    @FXML
    private void btC100ActionPerformed(ActionEvent event) {
        service.abrirBlocoC100();
    }

    @FXML
    private void btC170ActionPerformed(ActionEvent event) {
        service.abrirBlocoC170();
    }

    @FXML
    private void btC300ActionPerformed(ActionEvent event) {
        service.abrirBlocoC300();
    }

    @FXML
    private void btC500ActionPerformed(ActionEvent event) {
        service.abrirBlocoC500();
    }

    @FXML
    private void btDActionPerformed(ActionEvent event) {
        service.abrirBlocoD();
    }

    @FXML
    private void btEActionPerformed(ActionEvent event) {
    }

    @FXML
    private void btHActionPerformed(ActionEvent event) {
    }

    @FXML
    private void btKActionPerformed(ActionEvent event) {
    }

    @FXML
    private void bt1ActionPerformed(ActionEvent event) {
        service.abrirBloco1();
    }

    @FXML
    private void bt9ActionPerformed(ActionEvent event) {
    }

    private void carregarDataPadrao() {
        // Yesterday is set first so the final date still has a value if loading the default period
        // throws; the initial date then stays empty.
        txDtFinal.setValue(LocalDate.now().minusDays(1));
        try {
            GerarSpedService.PeriodoSped periodo = service.carregarPeriodoPadrao();
            txDtInicial.setValue(periodo.getDataInicial());
            txDtFinal.setValue(periodo.getDataFinal());
        } catch (Exception e) {
            Alerta.mostrarAlerta(getWindow(), "Erro ao carregar nfs sped: " + e.getMessage());
        }
    }

    private boolean validarDatas() {
        if (txDtInicial.getValue() == null) {
            Alerta.mostrarAlerta(getWindow(), "Informe a data inicial");
            txDtInicial.requestFocus();
            return false;
        }
        if (txDtFinal.getValue() == null) {
            Alerta.mostrarAlerta(getWindow(), "Informe a data final");
            txDtFinal.requestFocus();
            return false;
        }
        // isAfter is strict, so equal initial and final dates pass.
        if (txDtInicial.getValue().isAfter(txDtFinal.getValue())) {
            Alerta.mostrarAlerta(getWindow(), "Data inicial maior que a data final");
            return false;
        }
        LocalDate ontem = LocalDate.now().minusDays(1);
        // The final date may be yesterday at the latest: a final date equal to today fails here,
        // while yesterday passes.
        if (txDtFinal.getValue().isAfter(ontem)) {
            Alerta.mostrarAlerta(getWindow(), "A data limite para a geracao do SPED e " + FormatGeral.formatoData(ontem) + ".\nPor gentileza, fazer a correcao da data final.");
            return false;
        }
        return true;
    }

    private Window getWindow() {
        // Returns null while the panel is not yet in a scene, so alerts raised then get no owner
        // window.
        return jPanelPrincipal != null && jPanelPrincipal.getScene() != null ? jPanelPrincipal.getScene().getWindow() : null;
    }
}
