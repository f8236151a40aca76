/*
 * Edits two groups of scale settings: barcode-layout values stored through BalancaService, and
 * serial-port values kept in the ACBr configuration of the static ACBrBalanca. initialize fills
 * the combos before reading values into them, because selecting by index needs the items to be
 * present. Saving barcode values touches only BalancaService. The test button rewrites the serial
 * settings, restarts the scale, updates ACBrBalanca.IS_HABILITADA and then reads a weight.
 */
package ajuste.balanca.controller;

import ajuste.acbr.ACBrSessao;
import ajuste.balanca.legacy.ACBrBalanca;
import ajuste.balanca.model.BalancaObj;
import ajuste.balanca.model.BalancaSerialConfig;
import ajuste.balanca.service.BalancaConfiguracaoService;
import ajuste.balanca.service.BalancaService;

import norvotor.ui.util.Alerta;
import norvotor.ui.util.JanelaAuxiliar;

import java.math.BigDecimal;
import java.math.RoundingMode;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.stage.Stage;
import javafx.stage.Window;

public class ConfigBalancaController {

    @FXML
    private TextField txPrefixo;

    //<editor-fold defaultstate="collapsed" desc="Componentes">
    // Nomes dos campos correspondem aos fx:id do FXML
    @FXML
    private Label b2;

    @FXML
    private ComboBox<String> b3;

    @FXML
    private ComboBox<String> b4;

    @FXML
    private ComboBox<String> b5;

    @FXML
    private ComboBox<String> b6;

    @FXML
    private ComboBox<String> b7;

    @FXML
    private Button bSalvar;
    //</editor-fold>

    @FXML
    private ComboBox<String> cbBalanca;

    @FXML
    private ComboBox<String> cbPorta;

    @FXML
    private ComboBox<String> cbVelocidade;

    @FXML
    private ComboBox<String> cbBits;

    @FXML
    private ComboBox<String> cbPariedade;

    @FXML
    private Button jButton2;

    /**
     * Owner window for every alert. It is assigned only in the deferred block of initialize, so it
     * is still null while lerArquivoConf and carregar run.
     */
    private Stage stage;
    private final BalancaService service = new BalancaService();
    private final BalancaConfiguracaoService configuracaoService = new BalancaConfiguracaoService();

    @FXML
    private void initialize() {
        // Deferred because the button may not be attached to a scene yet while the FXML is still
        // loading.
        Platform.runLater(() -> {
            if (jButton2.getScene() != null) {
                Window janelaAtual = jButton2.getScene().getWindow();

                if (janelaAtual instanceof Stage janela) {
                    stage = janela;
                    stage.setResizable(false);
                }
            }
        });
        iniciarEventos();
        iniciarComboBox();
        lerArquivoConf();
        carregar();
    }

    private void iniciarComboBox() {
        b3.getItems().addAll(configuracaoService.opcoesTerminaCodigoProduto());
        b4.getItems().addAll(configuracaoService.opcoesIniciaPesoOuValor());
        b5.getItems().addAll(configuracaoService.opcoesTerminaPesoOuValor());
        b6.getItems().addAll(configuracaoService.opcoesTipoConteudo());
        b7.getItems().addAll(configuracaoService.opcoesCasasDecimais());

        cbPorta.getItems().addAll(configuracaoService.opcoesPorta());
        cbVelocidade.getItems().addAll(configuracaoService.opcoesVelocidade());
        cbBits.getItems().addAll(configuracaoService.opcoesBits());
        cbPariedade.getItems().addAll(configuracaoService.opcoesParidade());
        // Model and parity are saved as positions in these lists, so the list order defines what
        // each stored number means. Selecting the first item gives a default when no usable value
        // is read.
        cbBalanca.getItems().addAll(configuracaoService.opcoesModeloBalanca());
        cbBalanca.getSelectionModel().selectFirst();
        cbPariedade.getSelectionModel().selectFirst();

    }

    private void iniciarEventos() {
        bSalvar.setOnAction(e -> salvarDados());
        jButton2.setOnAction(e -> testarPeso());
    }

    /**
     * Reads a weight only when saveConfig succeeds and the scale is enabled. For example, 1.2345
     * is rounded half-up to 1.235 and shown as 1,235 KG. Failures go only to standard error.
     */
    private void testarPeso() {
        try {
            if (saveConfig()) {
                if (ACBrBalanca.IS_HABILITADA) {
                    BigDecimal peso = ACBrBalanca.pegarPesoBalanca();
                    String msg = peso.setScale(3, RoundingMode.HALF_UP)
                            .toPlainString()
                            .replace(".", ",") + " KG";
                    Alerta.mostrarAlerta(stage, msg);
                }
            }
        } catch (Exception e) {
            System.err.println("Nao foi possivel ler configuracao da balanca: " + e.getMessage());
        }
    }

    /**
     * Writes the combo values under the BAL and BAL_Device sections, with model and parity as
     * selected indices (-1 if none), then persists them and restarts the scale. It shows its own
     * success alert and returns true; any earlier exception shows an error alert and returns
     * false.
     */
    private boolean saveConfig() {
        try {
            BalancaSerialConfig config = configuracaoService.criarConfiguracaoSerial(
                    cbPorta.getValue(),
                    cbBalanca.getSelectionModel().getSelectedIndex(),
                    cbVelocidade.getValue(),
                    cbBits.getValue(),
                    cbPariedade.getSelectionModel().getSelectedIndex()
            );

            // grava a configuracao da balanca
            garantirBalancaInicializada();
            ACBrBalanca.BALANCA.BAL_ConfigGravarValor(ACBrSessao.BAL.name(), "Porta", config.getPorta());
            ACBrBalanca.BALANCA.BAL_ConfigGravarValor(ACBrSessao.BAL.name(), "Modelo", String.valueOf(config.getModeloIndex()));
            ACBrBalanca.BALANCA.BAL_ConfigGravarValor(ACBrSessao.BAL_Device.name(), "Baud", config.getBaud());
            ACBrBalanca.BALANCA.BAL_ConfigGravarValor(ACBrSessao.BAL_Device.name(), "Data", config.getDataBits());
            ACBrBalanca.BALANCA.BAL_ConfigGravarValor(ACBrSessao.BAL_Device.name(), "Parity", String.valueOf(config.getParityIndex()));

            ACBrBalanca.configGravar();

            // Inicia Balanca
            try {
                // A start failure is only logged, so the save still counts as successful and
                // IS_HABILITADA is still updated.
                ACBrBalanca.iniciarBalanca();
            } catch (Exception e) {
                System.err.println("Erro ao iniciar balanca: " + e.getMessage());
            }
            ACBrBalanca.IS_HABILITADA = config.isHabilitada();
            Alerta.mostrarAlerta(stage, "  configuração salva com sucesso");
            return true;
        } catch (Exception e) {
            Alerta.mostrarAlerta(stage, "Erro ao salvar configuração\n" + e.getMessage());
            return false;
        }
    }

    /**
     * Constructs an ACBrBalanca only while the static BALANCA is null.
     */
    private void garantirBalancaInicializada() throws Exception {
        if (ACBrBalanca.BALANCA == null) {
            new ACBrBalanca();
        }
    }

    /**
     * opcao is a number string used as the b6 index. A non-numeric value throws and is only
     * printed, which leaves b7 and txPrefixo unset while earlier controls keep their values.
     */
    private void carregar() {
        try {
            BalancaObj balanca = service.retornaBalancaObj();
            b2.setText(balanca.getIniciaCod1());
            b3.setValue(balanca.getTerminaCod1());
            b4.setValue(balanca.getIniciaCod2());
            b5.setValue(balanca.getTerminaCod2());
            b6.getSelectionModel().select(Integer.valueOf(balanca.getOpcao()).intValue());
            b7.setValue(balanca.getCasasDecimais());
            txPrefixo.setText(balanca.getTxVer());

        } catch (Exception e) {
            System.err.println(e);
        }
    }

    /**
     * Porta, Baud and Data are set as text, while Modelo and Parity are parsed as list indices,
     * mirroring saveConfig. A failed parse skips the remaining reads and shows an alert.
     */
    private void lerArquivoConf() {
        try {
            garantirBalancaInicializada();
            ACBrBalanca.configLer();

            String ret = ACBrBalanca.configLerValor(ACBrSessao.BAL.name(), "Porta");
            cbPorta.setValue(ret);

            ret = ACBrBalanca.configLerValor(ACBrSessao.BAL.name(), "Modelo");
            cbBalanca.getSelectionModel().select(Integer.parseInt(ret));

            ret = ACBrBalanca.configLerValor(ACBrSessao.BAL_Device.name(), "Baud");
            cbVelocidade.setValue(ret);

            ret = ACBrBalanca.configLerValor(ACBrSessao.BAL_Device.name(), "Data");
            cbBits.setValue(ret);

            ret = ACBrBalanca.configLerValor(ACBrSessao.BAL_Device.name(), "Parity");
            cbPariedade.getSelectionModel().select(Integer.parseInt(ret));
        } catch (Exception e) {
            Alerta.mostrarAlerta(stage, e.getMessage());
        }

    }

    /**
     * Sends b6 as its selected index and the other values as text to BalancaService; the ACBr
     * serial configuration is left untouched.
     */
    private void salvarDados() {
        try {
            BalancaObj balanca = configuracaoService.criarBalancaObj(
                    b2.getText(),
                    b3.getValue(),
                    b4.getValue(),
                    b5.getValue(),
                    b6.getSelectionModel().getSelectedIndex(),
                    b7.getValue(),
                    txPrefixo.getText());
            service.salvarDados(balanca);
            Alerta.mostrarAlerta(stage, "Configuracoes salvas");
        } catch (Exception e) {
            Alerta.mostrarAlerta(stage, e.getMessage());
        }
    }

    /**
     * Unregisters the window from JanelaAuxiliar before closing it; stage must already have been
     * set by initialize.
     */
    private void fechar() {
        JanelaAuxiliar.removerRegistro(stage);
        stage.close();
    }

}
