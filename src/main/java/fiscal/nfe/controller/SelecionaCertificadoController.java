/*
 * Lets the user choose how the fiscal module gets its digital certificate: a PKCS12 file (A1), a
 * hardware token of one of several models (A3), or a certificate from the Windows store. Each path
 * loads a KeyStore and alias into the shared FiscalContext.certificado and initialises
 * CertificadoService with the bundled NFeCacerts trust store. On confirmation the choice, the
 * optional saved password, the Windows certificate name, the file path and the validity date go to
 * rows 180, 181 and 182 of inf_versao. carregar reads those rows back into the form, and
 * executarAoIniciarSistema replays them at startup without showing any dialogs.
 */
package fiscal.nfe.controller;

import norvotor.ui.metodos.Datas;
import norvotor.ui.util.Alerta;

import br.com.swconsultoria.certificado.CertificadoService;

import conexao.ConexaoBD;

import fiscal.certificado.AssinaturaXML;
import fiscal.certificado.Certificado;
import fiscal.certificado.VerificarValidadeCertificado;
import fiscal.nfe.FiscalContext;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.Provider;
import java.security.UnrecoverableKeyException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.List;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.PasswordField;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleGroup;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

public class SelecionaCertificadoController {
    @FXML
    private RadioButton bCertificadoWindows;
    @FXML
    private ChoiceBox<String> jComboBoxWindows;
    @FXML
    private RadioButton bCertificadoA1;
    @FXML
    private TextField txDestino;
    @FXML
    private Button jButton1;
    @FXML
    private RadioButton bCertificadoA3;
    @FXML
    private RadioButton jRadioSCR;
    @FXML
    private RadioButton jRadioAzul;
    @FXML
    private RadioButton jRadioPerto;
    @FXML
    private RadioButton jRadioCentisgn;
    @FXML
    private RadioButton jRadioSpC;
    @FXML
    private RadioButton jRadioArcertFacil;
    @FXML
    private PasswordField txtSenha;
    @FXML
    private CheckBox jCheckBox1;
    @FXML
    private Button bOk;

    /**
     * Owner window for dialogs and the window closed after a successful confirmation; it stays
     * null until the deferred lookup in initialize has run.
     */
    private Stage stage;

    @FXML
    private void initialize() {
        FiscalContext.obterCertificado();

        // The scene and its window are not available while FXML loading calls initialize, so the
        // lookup is queued on the FX thread to run afterwards.
        Platform.runLater(() -> stage = (Stage) bOk.getScene().getWindow());

        // Groups must exist before carregar selects radios so those selections are mutually
        // exclusive, and the combo is filled before carregar so the saved Windows certificate name
        // is already an item when it is selected.
        configurarToggleGroup();
        carregarComboBox();
        carregar();
        iniciarEventos();
    }

    private void iniciarEventos() {
        bCertificadoA1.setOnAction(e -> painel(false));
        bCertificadoA3.setOnAction(e -> painel(true));
        bCertificadoWindows.setOnAction(e -> painel(true));

        jButton1.setOnAction(e -> selecionarCertificadoA1());
        bOk.setOnAction(e -> confirma());
    }

    private void selecionarCertificadoA1() {
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("Selecionar certificado digital A1");
        fileChooser.getExtensionFilters().add(
                new FileChooser.ExtensionFilter("Certificado Digital (*.p12, *.pfx)", "*.p12", "*.pfx")
        );

        File file = fileChooser.showOpenDialog(stage);
        if (file != null) {
            txDestino.setText(file.getAbsolutePath());
        }
    }

    private void configurarToggleGroup() {
        ToggleGroup grupoCertificado = new ToggleGroup();
        bCertificadoA1.setToggleGroup(grupoCertificado);
        bCertificadoA3.setToggleGroup(grupoCertificado);
        bCertificadoWindows.setToggleGroup(grupoCertificado);

        ToggleGroup grupoA3 = new ToggleGroup();
        jRadioSCR.setToggleGroup(grupoA3);
        jRadioAzul.setToggleGroup(grupoA3);
        jRadioPerto.setToggleGroup(grupoA3);
        jRadioCentisgn.setToggleGroup(grupoA3);
        jRadioSpC.setToggleGroup(grupoA3);
        jRadioArcertFacil.setToggleGroup(grupoA3);
    }

    /**
     * Replays the saved configuration without notifying: nothing is saved, no alert is shown and
     * the stage is not closed. Only A1 and Windows are reloaded here, so a saved A3 choice leaves
     * the shared certificate untouched.
     */
    public void executarAoIniciarSistema() {
        carregar();
        carregarComboBox();

        if (bCertificadoA1.isSelected()) {
            executarA1(false);
        } else if (bCertificadoWindows.isSelected()) {
            executarWindows(false);
        }
    }

    /**
     * With notificar false, every failure, including empty fields, returns silently; with true,
     * the user is told why and on success the settings are saved and the window closed.
     */
    private void executarA1(boolean notificar) {
        if (txDestino.getText().trim().isEmpty()) {
            if (notificar) {
                Alerta.mostrarInfo(stage, "Selecione o arquivo do certificado!");
            }
            return;
        }

        if (txtSenha.getText().isEmpty()) {
            if (notificar) {
                Alerta.mostrarInfo(stage, "Informe a senha do certificado!");
                txtSenha.requestFocus();
            }
            return;
        }

        try {
            // The file is opened and checked against the typed password here first, so a wrong
            // password or bad file fails before the shared certificate is replaced.
            KeyStore ks = KeyStore.getInstance("PKCS12");

            try (InputStream certificadoA1 = new FileInputStream(txDestino.getText())) {
                ks.load(certificadoA1, txtSenha.getText().toCharArray());
            }

            // Only the first alias is used; an empty keystore makes nextElement throw, which the
            // catch below reports with the generic message.
            String alias = ks.aliases().nextElement();

            // The shared certificate is replaced with a fresh instance before its fields are
            // filled, so values from an earlier certificate type do not carry over.
            FiscalContext.atualizarCertificado(new Certificado());
            FiscalContext.certificado.setKs(ks);
            FiscalContext.certificado.setAlias(alias);
            FiscalContext.certificado.setArquivo(AssinaturaXML.getBytesFromFile(new File(txDestino.getText())));
            FiscalContext.certificado.setSenha(txtSenha.getText().toCharArray());

            // The same file and password are loaded a second time through the CertificadoService
            // library, which needs its own certificate object for initialisation.
            br.com.swconsultoria.certificado.Certificado certificado = CertificadoService.certificadoPfx(
                    txDestino.getText(),
                    txtSenha.getText()
            );

            // The trust store is read from the classpath and handed to the library together with
            // the client certificate.
            InputStream inputStreamCacert = getClass().getResourceAsStream("/certificados/keystore/NFeCacerts");
            CertificadoService.inicializaCertificado(certificado, inputStreamCacert);

            if (notificar) {
                salvar();
                stage.close();
            }

        } catch (Exception e) {
            e.printStackTrace();
            if (notificar) {
                // On a password error the field is focused and its text selected so the user can
                // retype it at once.
                if (erroSenhaCertificadoA1(e)) {
                    txtSenha.requestFocus();
                    txtSenha.selectAll();
                }
                Alerta.mostrarAlerta(stage, mensagemErroCertificadoA1(e));
            }
        }
    }

    /**
     * The password check comes first because a wrong password often reaches the caller as an
     * IOException; for an IOException whose message contains "keystore password was incorrect"
     * both checks match, and the password message is chosen.
     */
    static String mensagemErroCertificadoA1(Exception erro) {
        if (erroSenhaCertificadoA1(erro)) {
            return "Nao foi possivel abrir o certificado A1.\n"
                    + "Verifique se a senha informada esta correta.";
        }
        if (erroArquivoCertificadoA1(erro)) {
            return "Nao foi possivel abrir o certificado A1.\n"
                    + "Verifique se o arquivo selecionado e um certificado .pfx ou .p12 valido.";
        }
        return "Ocorreu um erro ao carregar os dados do certificado A1.\n"
                + mensagemTecnica(erro);
    }

    /**
     * True when any exception in the cause chain is an UnrecoverableKeyException or any message,
     * lowercased, contains one of the listed fragments.
     */
    static boolean erroSenhaCertificadoA1(Throwable erro) {
        return possuiCausa(erro, UnrecoverableKeyException.class)
                || mensagemContem(erro, "password was incorrect")
                || mensagemContem(erro, "keystore password was incorrect")
                || mensagemContem(erro, "failed pkcs12 integrity")
                || mensagemContem(erro, "integrity check failed")
                || mensagemContem(erro, "mac verify failure")
                || mensagemContem(erro, "pad block corrupted");
    }

    /**
     * True for any IOException in the cause chain or a message matching one of the parsing
     * fragments; callers test the password case first.
     */
    private static boolean erroArquivoCertificadoA1(Throwable erro) {
        return possuiCausa(erro, IOException.class)
                || mensagemContem(erro, "toDerInputStream rejects tag type")
                || mensagemContem(erro, "parsealgparameters failed")
                || mensagemContem(erro, "derinputstream");
    }

    /**
     * Walks getCause until null, matching subclasses as well as the exact type.
     */
    private static boolean possuiCausa(Throwable erro, Class<? extends Throwable> tipo) {
        for (Throwable atual = erro; atual != null; atual = atual.getCause()) {
            if (tipo.isInstance(atual)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Compares each message in the chain in lowercase against the fragment as given, and skips
     * null messages.
     */
    private static boolean mensagemContem(Throwable erro, String trecho) {
        for (Throwable atual = erro; atual != null; atual = atual.getCause()) {
            String mensagem = atual.getMessage();
            if (mensagem != null && mensagem.toLowerCase().contains(trecho)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Falls back to a generic hint when the exception or its message is null or blank.
     */
    private static String mensagemTecnica(Throwable erro) {
        String mensagem = erro == null ? null : erro.getMessage();
        return mensagem == null || mensagem.isBlank()
                ? "Verifique o certificado, a senha e tente novamente."
                : mensagem;
    }

    /**
     * The certificate is found by exact name match against a fresh list from the Windows store; if
     * no entry matches, the method returns without any message.
     */
    private void executarWindows(boolean notificar) {
        try {
            // The shared certificate is reset before the selection check, so even an early return
            // leaves it empty.
            FiscalContext.atualizarCertificado(new Certificado());

            final String certificadoSelecionadoNome = jComboBoxWindows.getSelectionModel().getSelectedItem();

            if (certificadoSelecionadoNome == null) {
                if (notificar) {
                    Alerta.mostrarInfo(stage, "Selecione um certificado do Windows.");
                }
                return;
            }

            final List<br.com.swconsultoria.certificado.Certificado> lista = CertificadoService.listaCertificadosWindows();

            for (br.com.swconsultoria.certificado.Certificado certificado : lista) {
                if (certificado.getNome().equals(certificadoSelecionadoNome)) {
                    InputStream inputStreamCacert = getClass().getResourceAsStream("/certificados/keystore/NFeCacerts");
                    CertificadoService.inicializaCertificado(certificado, inputStreamCacert);

                    FiscalContext.certificado.setKs(CertificadoService.getKeyStore(certificado));
                    FiscalContext.certificado.setAlias(certificado.getNome());
                    // The password field is copied even though a Windows-store certificate is
                    // fetched without it.
                    FiscalContext.certificado.setSenha(txtSenha.getText().toCharArray());

                    if (notificar) {
                        salvar();
                        stage.close();
                    }
                    return;
                }
            }
        } catch (Exception e) {
            if (notificar) {
                Alerta.mostrarAlerta(stage, "Ocorreu um erro ao carregar os dados do certificado.\n" + e.getMessage());
            }
        }
    }

    /**
     * Row 180 holds the type code, the optional password and the Windows certificate name, row 181
     * the A1 file path and row 182 the validity date as text. Errors are printed and swallowed,
     * and VerificarValidadeCertificado is built whether or not saving worked.
     */
    private void salvar() {
        try (Connection cx = new ConexaoBD().conexao_2) {
            // Certificado Tipo e Senha
            PreparedStatement ps = cx.prepareStatement(
                    "update inf_versao set versao = ?, informacao = ?, obs = ? where id_versao = 180");
            ps.setInt(1, certificadoIndex());
            ps.setString(2, senhaIndex());
            // A null Windows selection is stored as an empty string rather than NULL in obs.
            String certWindowsSelecionado = jComboBoxWindows.getSelectionModel().getSelectedItem();
            if (certWindowsSelecionado == null) {
                ps.setString(3, "");
            } else {
                ps.setString(3, certWindowsSelecionado);
            }
            ps.execute();

            // Certificado Path
            ps = cx.prepareStatement("update inf_versao set informacao = ? where id_versao = 181");
            ps.setString(1, txDestino.getText());
            ps.execute();

            // Certificado Validade Data
            Date v = FiscalContext.certificado.validade();
            if (v != null) {
                ps = cx.prepareStatement("update inf_versao set informacao = ? where id_versao = 182");
                ps.setString(1, Datas.dataView(v));
                ps.execute();
            }
        } catch (Exception e) {
            System.out.println("Erro ao salvar o certificado digital: " + e.getMessage());
        }
        new VerificarValidadeCertificado();
    }

    /**
     * Maps the radios to the codes read back by carregar: A1 is 1, Windows 8, and the A3 models 2
     * to 7. A3 chosen with no model selected falls through every branch and returns 1, which
     * reloads as A1.
     */
    private int certificadoIndex() {
        if (bCertificadoA1.isSelected()) {
            return 1;
        } else if (bCertificadoWindows.isSelected()) {
            return 8;
        } else if (jRadioSCR.isSelected()) {
            return 2;
        } else if (jRadioAzul.isSelected()) {
            return 3;
        } else if (jRadioPerto.isSelected()) {
            return 4;
        } else if (jRadioCentisgn.isSelected()) {
            return 5;
        } else if (jRadioSpC.isSelected()) {
            return 6;
        } else if (jRadioArcertFacil.isSelected()) {
            return 7;
        }
        return 1;
    }

    /**
     * The password is persisted only when the checkbox is ticked; otherwise an empty string is
     * stored and carregar treats it as absent.
     */
    private String senhaIndex() {
        if (jCheckBox1.isSelected()) {
            return txtSenha.getText();
        } else {
            return "";
        }
    }

    /**
     * Items are appended without clearing, so each call adds the store's names again; any error
     * leaves the list as it was and only prints the trace.
     */
    private void carregarComboBox() {
        try {
            List<br.com.swconsultoria.certificado.Certificado> lista = CertificadoService.listaCertificadosWindows();

            for (br.com.swconsultoria.certificado.Certificado certificado : lista) {
                jComboBoxWindows.getItems().add(certificado.getNome());
            }
            if (!jComboBoxWindows.getItems().isEmpty()) {
                jComboBoxWindows.getSelectionModel().selectFirst();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads the saved settings into the form and creates rows 180, 181 and 182 with empty defaults
     * when they are missing, so later updates in salvar find a row to change.
     */
    private void carregar() {
        try (Connection cx = new ConexaoBD().conexao_2) {
            PreparedStatement ps = cx.prepareStatement("select * from inf_versao where id_versao = 180");
            ResultSet rs = ps.executeQuery();
            if (rs.next()) {
                final int cert = rs.getInt("versao");
                final String senha = rs.getString("informacao");
                // A saved password counts only when it has at least two characters; a
                // one-character value such as "x" is ignored and the field is cleared. Focus goes
                // to OK when a password is restored, otherwise to the password field.
                if (senha != null && senha.length() >= 2) {
                    jCheckBox1.setSelected(true);
                    txtSenha.setText(senha);
                    bOk.requestFocus();
                } else {
                    txtSenha.setText("");
                    jCheckBox1.setSelected(false);
                    txtSenha.requestFocus();
                }
                // Codes outside 1 to 8 select no radio and leave the model radios in whatever
                // state they had.
                switch (cert) {
                    case 1:
                        bCertificadoA1.setSelected(true);
                        painel(false);
                        break;
                    case 2:
                        bCertificadoA3.setSelected(true);
                        jRadioSCR.setSelected(true);
                        painel(true);
                        break;
                    case 3:
                        bCertificadoA3.setSelected(true);
                        jRadioAzul.setSelected(true);
                        painel(true);
                        break;
                    case 4:
                        bCertificadoA3.setSelected(true);
                        jRadioPerto.setSelected(true);
                        painel(true);
                        break;
                    case 5:
                        bCertificadoA3.setSelected(true);
                        jRadioCentisgn.setSelected(true);
                        painel(true);
                        break;
                    case 6:
                        bCertificadoA3.setSelected(true);
                        jRadioSpC.setSelected(true);
                        painel(true);
                        break;
                    case 7:
                        bCertificadoA3.setSelected(true);
                        jRadioArcertFacil.setSelected(true);
                        painel(true);
                        break;
                    case 8: {
                        bCertificadoWindows.setSelected(true);
                        // The Windows certificate name stored in obs is selected only if not null;
                        // a name no longer in the list is not checked here.
                        final String certWindows = rs.getString("obs");
                        if (certWindows != null) {
                            jComboBoxWindows.getSelectionModel().select(certWindows);
                        }
                        painel(true);
                        break;
                    }
                }
            } else {
                // A missing row is created as type 1, A1, with no password.
                ps = cx.prepareStatement("insert into inf_versao (id_versao, versao, informacao) values (180, 1, '')");
                ps.execute();
            }

            ps = cx.prepareStatement("select * from inf_versao where id_versao = 182");
            rs = ps.executeQuery();
            if (!rs.next()) {
                ps = cx.prepareStatement("insert into inf_versao (id_versao, informacao, obs) values (182, '', '')");
                ps.execute();
            }

            ps = cx.prepareStatement("select * from inf_versao where id_versao = 181");
            rs = ps.executeQuery();
            if (!rs.next()) {
                ps = cx.prepareStatement("insert into inf_versao (id_versao, informacao, obs) values (181, '', '')");
                ps.execute();
            } else {
                // The saved A1 path is restored even when another certificate type is selected.
                txDestino.setText(rs.getString("informacao"));
            }
        } catch (SQLException e) {
            System.err.println(e.getMessage());
        }
    }

    /**
     * Only the A3 model radios are toggled; Windows also enables them, as wired in iniciarEventos
     * and carregar.
     */
    private void painel(boolean habilitado) {
        jRadioSCR.setDisable(!habilitado);
        jRadioAzul.setDisable(!habilitado);
        jRadioPerto.setDisable(!habilitado);
        jRadioCentisgn.setDisable(!habilitado);
        jRadioSpC.setDisable(!habilitado);
        jRadioArcertFacil.setDisable(!habilitado);
    }

    /**
     * Checks for the driver file tied to the selected A3 model at a fixed Windows path and returns
     * a message naming it, or null when the file exists or no model radio is selected.
     */
    private String mensagemDllAusente() {
        if (jRadioSCR.isSelected()) {
            if (!new File("c:/windows/system32/cmp11.dll").exists()) {
                return "Verifique se o seu certificado foi instalado corretamente.\n"
                        + "Arquivo c:/windows/system32/cmp11.dll não encontrado.";
            }
        } else if (jRadioAzul.isSelected()) {
            if (!new File("c:/windows/system32/eTpkcs11.dll").exists()) {
                return "Verifique se o seu certificado foi instalado corretamente.\n"
                        + "Arquivo c:/windows/system32/eTpkcs11.dll não encontrado.";
            }
        } else if (jRadioPerto.isSelected()) {
            if (!new File("c:/windows/system32/aetpkss1.dll").exists()) {
                return "Verifique se o seu certificado foi instalado corretamente.\n"
                        + "Arquivo c:/windows/system32/aetpkss1.dll não encontrado.";
            }
        } else if (jRadioCentisgn.isSelected()) {
            if (!new File("c:/windows/system32/OcsCryptoki.dll").exists()) {
                return "Verifique se o seu certificado foi instalado corretamente.\n"
                        + "Arquivo c:/windows/system32/OcsCryptoki.dll não encontrado.";
            }
        } else if (jRadioSpC.isSelected()) {
            if (!new File("c:/windows/system32/aetpkss11.dll").exists()) {
                return "Verifique se o seu certificado foi instalado corretamente.\n"
                        + "Arquivo c:/windows/system32/aetpkss11.dll não encontrado.";
            }
        } else if (jRadioArcertFacil.isSelected()) {
            if (!new File("c:/windows/SysWOW64/eps2003csp11.dll").exists()) {
                return "Verifique se o seu certificado foi instalado corretamente.\n"
                        + "Arquivo c:/windows/system32/eps2003csp11.dll não encontrado.";
            }
        }
        return null;
    }

    /**
     * The first selected type wins; with no type selected, nothing happens.
     */
    private void confirma() {
        if (bCertificadoA1.isSelected()) {
            executarA1(true);
            return;
        }

        if (bCertificadoA3.isSelected()) {
            executarA3(true);
            return;
        }

        if (bCertificadoWindows.isSelected()) {
            executarWindows(true);
        }
    }

    /**
     * SCR has no branch of its own, so it and the case with no model selected both map to SAFEWEB.
     */
    private CertificadoA3ProviderFactory.Modelo modeloCertificadoA3Selecionado() {
        if (jRadioAzul.isSelected()) {
            return CertificadoA3ProviderFactory.Modelo.ETOKEN;
        }
        if (jRadioPerto.isSelected()) {
            return CertificadoA3ProviderFactory.Modelo.SMARTCARD_PERTO;
        }
        if (jRadioCentisgn.isSelected()) {
            return CertificadoA3ProviderFactory.Modelo.OBERTHUR;
        }
        if (jRadioSpC.isSelected()) {
            return CertificadoA3ProviderFactory.Modelo.SPC;
        }
        if (jRadioArcertFacil.isSelected()) {
            return CertificadoA3ProviderFactory.Modelo.ARCERTFACIL;
        }
        return CertificadoA3ProviderFactory.Modelo.SAFEWEB;
    }

    /**
     * Same flow as executarA1: password, then driver file, then loading; the checks run before the
     * shared certificate is reset, so a missing password or driver leaves the previous certificate
     * in place.
     */
    private void executarA3(boolean notificar) {
        if (txtSenha.getText().isEmpty()) {
            if (notificar) {
                Alerta.mostrarInfo(stage, "Informe a senha do certificado!");
                txtSenha.requestFocus();
            }
            return;
        }

        String erroDll = mensagemDllAusente();
        if (erroDll != null) {
            if (notificar) {
                Alerta.mostrarAlerta(stage, erroDll);
            }
            return;
        }

        try {
            FiscalContext.atualizarCertificado(new Certificado());
            // The provider is built for the selected model and passed to the library together with
            // the PIN typed in the password field.
            Provider provider = CertificadoA3ProviderFactory.criarProvider(modeloCertificadoA3Selecionado());

            br.com.swconsultoria.certificado.Certificado certificado = CertificadoService.certificadoA3(txtSenha.getText(), provider);

            InputStream inputStreamCacert = getClass().getResourceAsStream("/certificados/keystore/NFeCacerts");
            CertificadoService.inicializaCertificado(certificado, inputStreamCacert);

            FiscalContext.certificado.setKs(CertificadoService.getKeyStore(certificado));
            FiscalContext.certificado.setAlias(certificado.getNome());
            FiscalContext.certificado.setSenha(txtSenha.getText().toCharArray());

            if (notificar) {
                salvar();
                stage.close();
            }
        } catch (Exception e) {
            if (notificar) {
                Alerta.mostrarAlerta(stage, "Ocorreu um erro ao carregar os dados do certificado A3.\n" + e.getMessage());
            }
        }
    }
}
