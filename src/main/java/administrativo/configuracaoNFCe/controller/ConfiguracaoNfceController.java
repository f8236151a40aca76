/*
 * Lets the user view and edit the NFC-e settings: per-machine series and number, plus the
 * company's token, CSC, "House" token and CSC, and contingency series and number. On
 * initialization the save button is wired first, then every field is filled from
 * ConfiguracaoNFCeService, reading the machine record for the id from ArquivoConfiguracao. Saving
 * builds both objects from the fields before writing either one, so a parse failure writes
 * nothing.
 */
package administrativo.configuracaoNFCe.controller;

import norvotor.ui.responsivo.EscalaJanelaOrigem;
import norvotor.ui.util.Tema;

import conexao.config.ArquivoConfiguracao;

import core.administrativo.model.DadosDaEmpresaObjeto;

import fiscal.nfe.configuracao.model.MaquinaObjeto;
import fiscal.nfe.configuracao.service.ConfiguracaoNFCeService;

import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.TextField;

public class ConfiguracaoNfceController {

    @FXML
    private TextField txSerie;

    @FXML
    private TextField txNumero;

    @FXML
    private TextField txSerie1;

    @FXML
    private TextField txNumero1;

    @FXML
    private TextField txToken;

    @FXML
    private TextField txCsc;

    @FXML
    private TextField txToken1;

    @FXML
    private TextField txCsc1;
    
    @FXML
    private Button jButton1;

    /**
     * One service instance is shared by loading and saving.
     */
    private final ConfiguracaoNFCeService service = new ConfiguracaoNFCeService();

    @FXML
    private void initialize() {
        iniciarEvento();
        carregar();
    }

    private void iniciarEvento() {
        jButton1.setOnAction(e -> salvarConfiguracao());
    }
    
    private void salvarConfiguracao() {
        DadosDaEmpresaObjeto dadosEmpresa;
        MaquinaObjeto maquina;
        // Both objects are built before any update call, so invalid numeric input aborts the whole
        // save rather than saving half of it.
        try {
            dadosEmpresa = criarObjetoDadosEmpresa();
            maquina = criarObjetoMaquina();
        } catch (NumberFormatException ex) {
            showAlert(Alert.AlertType.WARNING, "Serie e numero devem ser numeros inteiros");
            return;
        }
        service.updateDadosEmpresa(dadosEmpresa);
        service.updateMaquina(maquina);
        showAlert(Alert.AlertType.INFORMATION, "Informacoes salvas");
    }

    private void showAlert(Alert.AlertType alertType, String msg) {
        Alert alert = new Alert(alertType);
        alert.setTitle("Aviso");
        alert.setHeaderText(null);
        alert.setContentText(msg);
        // An owner is set only when the button is already in a scene, so the dialog can also be
        // shown before the window is attached.
        if (jButton1.getScene() != null) {
            alert.initOwner(jButton1.getScene().getWindow());
        }
        alert.getDialogPane().getStyleClass().add("backdown-secundaria");
        Tema.aplicar(alert.getDialogPane());
        for (ButtonType tipo : alert.getButtonTypes()) {
            Button botao = (Button) alert.getDialogPane().lookupButton(tipo);
            botao.getStyleClass().add("botao");
            // Double.NEGATIVE_INFINITY is JavaFX's USE_PREF_SIZE, so each dialog button keeps at
            // least its preferred size.
            botao.setMinSize(Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY);
        }
        EscalaJanelaOrigem.instalar(alert);
        alert.showAndWait();
    }

    private MaquinaObjeto criarObjetoMaquina() {
        MaquinaObjeto obj = new MaquinaObjeto();
        obj.setSerie(txSerie.getText() != null ? Integer.parseInt(txSerie.getText()) : 0);
        obj.setNumero(txNumero.getText() != null ? Integer.parseInt(txNumero.getText()) : 0);
        obj.setIdMaquina(ArquivoConfiguracao.getMaquina());
        return obj;
    }

    private DadosDaEmpresaObjeto criarObjetoDadosEmpresa() {
        // Starts from the object returned by carregarDadosEmpresa and overwrites only the six
        // fields shown here, so the other company fields travel back unchanged in
        // updateDadosEmpresa.
        DadosDaEmpresaObjeto obj = service.carregarDadosEmpresa();
        obj.setIdToken(normalizarTexto(txToken.getText()));
        obj.setCsc(normalizarTexto(txCsc.getText()));
        obj.setTokenHouse(normalizarTexto(txToken1.getText()));
        obj.setCscHouse(normalizarTexto(txCsc1.getText()));
        obj.setSerieCont(txSerie1.getText() != null ? Integer.parseInt(txSerie1.getText()) : 0);
        obj.setNumeroCont(txNumero1.getText() != null ? Integer.parseInt(txNumero1.getText()) : 0);
        return obj;
    }

    private String normalizarTexto(String valor) {
        // Null becomes an empty string and surrounding spaces are removed, so "  ABC " is stored
        // as "ABC".
        return valor == null ? "" : valor.trim();
    }

    private void carregar() {
        DadosDaEmpresaObjeto obj = service.carregarDadosEmpresa();
        txToken.setText(obj.getIdToken());
        txCsc.setText(obj.getCsc());
        txToken1.setText(obj.getTokenHouse());
        txCsc1.setText(obj.getCscHouse());
        txSerie1.setText(String.valueOf(obj.getSerieCont()));
        txNumero1.setText(String.valueOf(obj.getNumeroCont()));
        MaquinaObjeto objMaquina = service.carregarMaquina(ArquivoConfiguracao.getMaquina());
        txSerie.setText(String.valueOf(objMaquina.getSerie()));
        txNumero.setText(String.valueOf(objMaquina.getNumero()));
    }
}
