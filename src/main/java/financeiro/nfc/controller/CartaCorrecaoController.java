/*
 * Runs a correction-letter dialog for an issued NF-e. inicializar fills the labels from
 * NfeCartaCorrecaoDados, and the button sends the typed text through CartaCorrecaoNFe. An accepted
 * response is saved through NfeServidorDao before the dialog closes. Both the window's close
 * request and a successful send go through fechar, which runs apos once.
 */
package financeiro.nfc.controller;

import norvotor.ui.metodos.Datas;
import norvotor.ui.metodos.FabioUtil;
import norvotor.ui.util.Alerta;

import financeiro.nfc.dao.NfeServidorDao;
import financeiro.nfc.model.NfeCartaCorrecaoDados;

import fiscal.nfe.CartaCorrecaoNFe;
import fiscal.nfe.FiscalContext;
import fiscal.nfe.HttpServicoNfe;

import java.sql.Timestamp;
import java.util.Map;

import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextArea;
import javafx.scene.input.KeyCode;
import javafx.stage.Stage;
import javafx.stage.Window;

public class CartaCorrecaoController {

    private final NfeServidorDao nfeServidorDao = new NfeServidorDao();

    private Stage stage;
    private HttpServicoNfe httpServico;
    private String cnpj;
    private NfeCartaCorrecaoDados dados;
    private Runnable apos;
    private boolean fechado;

    @FXML
    private Label jLabel1;
    @FXML
    private Label jLabel2;
    @FXML
    private Label jLabel3;
    @FXML
    private Label jLabel4;
    @FXML
    private Label jLabel5;
    @FXML
    private Label jLabel6;
    @FXML
    private Label jLabel7;
    @FXML
    private Label jLabel8;
    @FXML
    private Label jLabel9;
    @FXML
    private Label jLabel10;
    @FXML
    private Label jLabel11;
    @FXML
    private Label jLabel12;
    @FXML
    private ScrollPane jScrollPane1;
    @FXML
    private TextArea txCorrecao;
    @FXML
    private Button jButton1;

    @FXML
    private void initialize() {
        jButton1.setOnAction(e -> cartaCorrecao());

        // cartaCorrecao normalizes the text again before sending, so the length check never
        // depends on this listener having run.
        txCorrecao.focusedProperty().addListener((obs, antigo, focado) -> {
            if (!focado) {
                txCorrecao.setText(FabioUtil.xmltextoSimples(txCorrecao.getText()));
            }
        });

        txCorrecao.setOnKeyPressed(event -> {
            if (event.getCode() == KeyCode.ENTER || event.getCode() == KeyCode.TAB) {
                event.consume();
            }
        });
    }

    public void setStage(Stage stage) {
        this.stage = stage;
        if (this.stage == null) {
            return;
        }
        this.stage.setResizable(false);
        // The close request is consumed and routed through fechar, so closing the window still
        // runs apos, just as a successful send does.
        this.stage.setOnCloseRequest(event -> {
            event.consume();
            fechar();
        });
    }

    public void inicializar(HttpServicoNfe httpServico, String cnpj, NfeCartaCorrecaoDados dados, Runnable apos) {
        this.httpServico = httpServico;
        // A null cnpj becomes an empty string before it is passed to CartaCorrecaoNFe. dados must
        // not be null, because its getters are called right away.
        this.cnpj = cnpj == null ? "" : cnpj;
        this.dados = dados;
        this.apos = apos;

        jLabel11.setText("Série: " + dados.getSerie());
        jLabel12.setText("Número: " + dados.getNumero());
        jLabel8.setText("CHAVE: " + dados.getChaveSemPrefixo());
        jLabel9.setText("Sequência: " + dados.getSequencia());
    }

    private void cartaCorrecao() {
        try {
            String justificativa = FabioUtil.xmltextoSimples(txCorrecao.getText());
            // Length is measured on the normalized text, and both bounds are inclusive: 14
            // characters is rejected, while 15 and 1000 pass.
            if (justificativa.length() < 15 || justificativa.length() > 1000) {
                Alerta.mostrarAlerta(owner(), "Justificativa deve conter entre 15 e 1000 caracteres.");
                return;
            }

            Map dadosCancelamento = new CartaCorrecaoNFe().CartaCorrecaoNFe(FiscalContext.obterCertificado(), httpServico, dados.getChaveSemPrefixo(), "", justificativa, cnpj, dados.getSequencia());
            // Success is read only from the nfeCancelada key holding Boolean.TRUE. A missing key,
            // false, or any non-Boolean value takes the failure branch, which shows motivo1 and
            // motivo2 and keeps the dialog open.
            boolean deuCerto = Boolean.TRUE.equals(dadosCancelamento.get("nfeCancelada"));

            String resposta = "";
            if (deuCerto) {
                try {
                    Timestamp dataHoraAutorizado = Datas.dataHoraSegMilisegundo(String.valueOf(dadosCancelamento.get("datahoraautorizado")));
                    nfeServidorDao.gravarCartaCorrecao(
                            dados.getIdNfe(),
                            dados.getSequencia(),
                            dataHoraAutorizado,
                            String.valueOf(dadosCancelamento.get("protocolo")),
                            String.valueOf(dadosCancelamento.get("xml")),
                            justificativa
                    );
                    resposta += "\n" + dadosCancelamento.get("motivo1");
                    resposta += "\n" + dadosCancelamento.get("motivo2");
                    Alerta.mostrarInfo(owner(), "Carta correção", resposta);
                    // The dialog closes only after the database write succeeds. If the write
                    // throws, the service has already accepted the letter, but the dialog stays
                    // open and the alert reports that nothing was stored.
                    fechar();
                } catch (Exception e) {
                    Alerta.mostrarAlerta(owner(), "Carta correção", "Carta emitida mas resposta não gravada no Banco de Dado\n" + e.getMessage());
                }
            } else {
                resposta += "\n" + dadosCancelamento.get("motivo1");
                resposta += "\n" + dadosCancelamento.get("motivo2");
                Alerta.mostrarInfo(owner(), "Carta correção", resposta);
            }
        } catch (Exception e) {
            Alerta.mostrarAlerta(owner(), "ERRO: " + e.getMessage());
        }
    }

    private void fechar() {
        // The fechado flag turns repeated calls into no-ops, so apos runs at most once even when a
        // close request arrives after a successful send.
        if (fechado) {
            return;
        }
        fechado = true;
        if (stage != null) {
            stage.close();
        }
        if (apos != null) {
            apos.run();
        }
    }

    private Window owner() {
        return stage;
    }
}
