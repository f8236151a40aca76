/*
 * Drives the cash withdrawal window, where Enter moves focus from amount to occurrence, login,
 * password and then the save button. On save, the amount is parsed and checked against the cash
 * available to the current operator. It is then recorded through SangriaService and printed, and
 * the window closes. Any exception is shown in an alert and the window stays open for another try.
 * Escape and the close button both go through fecharJanela.
 */
package operacional.sangria.controller;

import norvotor.ui.metodos.FabioUtil;
import norvotor.ui.util.Alerta;
import norvotor.ui.util.FormatGeral;
import norvotor.ui.util.Gaveta;
import norvotor.ui.util.JanelaAuxiliar;
import norvotor.ui.util.JanelaFx;
import norvotor.ui.util.Texto;
import norvotor.ui.util.Valor;

import core.permissao.Permissao;

import java.math.BigDecimal;

import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.stage.Stage;
import javafx.stage.Window;

import operacional.sangria.dao.SangriaDAO;
import operacional.sangria.service.SangriaService;

public class SangriaController {

    private Window window;
    
    @FXML
    private Button btnSalvarSangria;
    @FXML
    private TextField txtValorSangria;
    @FXML
    private TextField txtOcorrencia;
    @FXML
    private TextField txtLoginSangria;
    @FXML
    private PasswordField txtSenhaSangria;

    private final SangriaService service = new SangriaService();
    private Stage stage;

    @FXML private void initialize() {
        // During initialize the field is not yet in a scene, so window-level handlers are set in
        // this callback instead.
        JanelaFx.quandoDisponivel(txtLoginSangria, janela -> {
            this.window = janela;
            stage = janela;
            stage.setResizable(false);
            stage.getScene().setOnKeyPressed(e -> { if (e.getCode() == KeyCode.ESCAPE) fecharJanela(); });
            // Consuming the request stops JavaFX from closing the stage by itself, so the
            // JanelaAuxiliar registration is removed first.
            stage.setOnCloseRequest(e -> { e.consume(); fecharJanela(); });
        });
        iniciarCampo();
        inicializarEventos();
        abrirGaveta();
        txtValorSangria.requestFocus();
    }

    private void abrirGaveta() { if (Permissao.isPermGaveta()) Gaveta.abrirGaveta(); }

    private void iniciarCampo() {
        Valor.campoValor(txtValorSangria);
        Texto.campoTextoMaiuEMinu(txtOcorrencia);
        Texto.campoTextoMaiuEMinu(txtLoginSangria);
        Texto.campoTextoMaiuEMinu(txtSenhaSangria);
    }

    private void inicializarEventos() {
        btnSalvarSangria.setOnAction(e -> sangria());
        btnSalvarSangria.setDefaultButton(true);
        txtValorSangria.setOnAction(e -> txtOcorrencia.requestFocus());
        txtOcorrencia.setOnAction(e -> txtLoginSangria.requestFocus());
        txtLoginSangria.setOnAction(e -> txtSenhaSangria.requestFocus());
        txtSenhaSangria.setOnAction(e -> btnSalvarSangria.requestFocus());
        btnSalvarSangria.setOnKeyPressed(e -> {
            if (e.getCode() == KeyCode.ENTER) sangria();
        });
    }

    private void sangria() {
        try {
            // A null text becomes an empty string so toUpperCase cannot fail, and the login is
            // always compared upper-cased.
            final String login = txtLoginSangria.getText() == null ? "" : txtLoginSangria.getText().toUpperCase();
            final String senha = txtSenhaSangria.getText();
            final BigDecimal valor = valorSangria();

            // valorSangria below is read after this write, so the receipt gets the formatted
            // amount rather than the raw typing.
            txtValorSangria.setText(FormatGeral.formatoDecimal2(valor));

            final String ocorrencia = txtOcorrencia.getText();
            final String valorSangria = txtValorSangria.getText();

            // The available amount is checked before anything is written, so an oversized
            // withdrawal never reaches the DAO.
            final BigDecimal valorDisponivel = service.carregar();
            service.validar(valor, valorDisponivel);

            SangriaDAO informacaoBD = service.sangria(login, senha, valor, ocorrencia, valorSangria);
            service.imprimir(stage, informacaoBD.getIdFechamento(), informacaoBD.getXml());

            // Print errors from Imprimir are alerted inside imprimir, so the window still closes
            // after a failed print.
            fecharJanela();
        } catch (Exception e) {
            Alerta.mostrarAlerta(window, e.getMessage());
        }
    }

    /** Valor digitado sem cifrao; vazio, invalido ou negativo vira zero. */
    private BigDecimal valorSangria() {
        String valor = FabioUtil.tirarCifrao(txtValorSangria.getText());
        if ((valor == null) || valor.isBlank()) return BigDecimal.ZERO;
        try {
            BigDecimal decimal = new BigDecimal(valor);
            // For example, -5 becomes zero here and validar then rejects it with the
            // null-withdrawal message.
            return (decimal.compareTo(BigDecimal.ZERO) < 0) ? BigDecimal.ZERO : decimal;
        } catch (Exception e) {
            return BigDecimal.ZERO;
        }
    }

    private void fecharJanela() {
        Stage stage = (Stage) txtValorSangria.getScene().getWindow();
        JanelaAuxiliar.removerRegistro(stage);
        stage.close();
    }

}
