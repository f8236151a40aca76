/*
 * Controls a digital-certificate notice window. On FXML load it wires the button and checkbox,
 * shows a bundled image, and fills the label with a message that CertificadoDigitalService builds
 * from the inf_versao row with id_versao 182. The button opens a WhatsApp chat through
 * AjudaActions. The checkbox closes the window, first copying informacao into obs when it is
 * ticked.
 */
package ajuda.controller;

import ajuda.AjudaActions;
import ajuda.service.CertificadoDigitalService;

import norvotor.ui.util.JanelaAuxiliar;

import conexao.ConexaoBD;

import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.stage.Stage;

public class CertificadoDigitalController {

    @FXML
    private Label jLabel1;

    @FXML
    private ImageView jLabel8;

    @FXML
    private CheckBox jCheckBox1;

    @FXML
    private Button jButton1;

    private boolean mostrarCheckBox;
    private final CertificadoDigitalService certificadoDigitalService = new CertificadoDigitalService();

    @FXML
    private void initialize() {
        inicializarEventos();
        carregarImagem();
        carregarInformacaoBanco();
        
        // Binding managed to visible lets a hidden checkbox give up its layout space.
        jCheckBox1.managedProperty().bind(jCheckBox1.visibleProperty());
        // FXMLLoader calls initialize during load, before the caller can reach setMostrarCheckBox,
        // so the box usually starts hidden and the setter shows it later.
        jCheckBox1.setVisible(mostrarCheckBox);
    }

    private void carregarInformacaoBanco() {
        // The service default stays on screen when the query fails or finds no row.
        String data = certificadoDigitalService.dataPadrao();
        
        try (ConexaoBD cx = new ConexaoBD()) {
            cx.codSQL("SELECT informacao FROM inf_versao WHERE id_versao = 182");

            if (cx.rs.next()) {
                data = cx.rs.getString("informacao");
            }

        } catch (Exception e) {
            System.out.println("Erro ao buscar informação do certificado: " + e.getMessage());
        }

        jLabel1.setText(certificadoDigitalService.montarMensagemVencimento(data));
    }

    private void inicializarEventos() {
        jButton1.setOnAction(e -> abrirWhatsApp());

        // Any click on the checkbox, ticking or unticking, closes the window through fechar.
        jCheckBox1.setOnAction(e -> fechar());
    }

    private void carregarImagem() {
        try {
            // A missing resource makes getResource return null, and the resulting exception is
            // caught below, leaving the image view empty.
            Image img = new Image(
                    getClass().getResource("/imagens/CertificadoDigital.png").toExternalForm()
            );
            jLabel8.setImage(img);

        } catch (Exception e) {
            System.out.println("Erro ao carregar imagem: " + e.getMessage());
        }
    }

    private void abrirWhatsApp() {
        try {
            AjudaActions.abrirWhatsappCertificado();

        } catch (Exception e) {
            System.out.println("Erro ao abrir WhatsApp: " + e.getMessage());
        }
    }

    public void setMostrarCheckBox(boolean valor) {
        this.mostrarCheckBox = valor;

        if (jCheckBox1 != null) {
            jCheckBox1.setVisible(valor);
        }
    }

    private void fechar() {
        // Marcado: registra o aviso atual como visto para não exibi-lo novamente
        if (jCheckBox1.isSelected()) {
            try (ConexaoBD cx = new ConexaoBD()) {
                cx.codSQL("UPDATE inf_versao SET obs = informacao WHERE id_versao = 182");
            } catch (Exception e) {
                System.out.println("Erro ao atualizar banco: " + e.getMessage());
            }
        }

        Stage stage = (Stage) jButton1.getScene().getWindow();
        JanelaAuxiliar.removerRegistro(stage);
        stage.close();
    }
}
