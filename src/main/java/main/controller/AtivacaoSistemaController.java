/*
 * Runs the first-installation activation dialog in two steps: validarInput checks the company data
 * panel when the user advances. Then tudoPronto, on the segment panel, generates a password and
 * stores it and the company data through LoginSevice. It also sends the same form through
 * FormularioEndpoint, activates the system and refreshes the scheduler token. configurar must be
 * called after FXML loading, since it supplies the service and hooks the window close. Leaving
 * before concluido is set cancels the installation and ends the process with System.exit(0).
 */
package main.controller;

import administrativo.atualizacaoAgendada.endpoint.FormularioEndpoint;
import administrativo.atualizacaoAgendada.objetos.FormularioObjeto;

import norvotor.ui.metodos.FabioUtil;
import norvotor.ui.metodos.Validacao;
import norvotor.ui.util.Icone;

import core.diagnostico.DiagnosticoEncerramento;

import java.security.SecureRandom;
import java.util.regex.Pattern;

import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextField;
import javafx.scene.control.Toggle;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.Window;

import main.model.LoginParametrosStatic;
import main.service.LoginSevice;

public class AtivacaoSistemaController {

    private static final Pattern EMAIL_PATTERN = Pattern
            .compile("^[_A-Za-z0-9-+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$", Pattern.CASE_INSENSITIVE);

    private static final SecureRandom RANDOM = new SecureRandom();

    @FXML private VBox painelDados;
    @FXML private VBox painelSegmento;
    @FXML private TextField txNomeEmpresa;
    @FXML private TextField txTelefone;
    @FXML private TextField txEmail;
    @FXML private TextField txCnpjCpf;
    @FXML private ComboBox<String> cbUF;
    @FXML private ToggleGroup segmentoGroup;
    @FXML private RadioButton txAutoPecas;
    @FXML private RadioButton txAcougue;
    @FXML private RadioButton txRestaurante;
    @FXML private RadioButton txRoupa;
    @FXML private RadioButton txDrogaria;
    @FXML private RadioButton txCasaDeMateriais;
    @FXML private RadioButton txEletronicoInformatica;
    @FXML private RadioButton txOutros;
    @FXML private RadioButton txFerroVelho;
    @FXML private Button btAvancar;
    @FXML private Button btTudoPronto;

    private Stage stage;
    private Window owner;
    private LoginSevice loginSevice;
    /**
     * Set only after every tudoPronto step succeeded; while it is false, closing the window counts
     * as abandoning the installation.
     */
    private boolean concluido;
    /**
     * Lets a new message close the one still on screen instead of stacking dialogs.
     */
    private Alert alertaAtual;

    @FXML
    private void initialize() {
        // The 27 state codes, with SP preselected so the UF check in validarInput normally passes.
        cbUF.getItems().setAll(
                "AC", "AL", "AP", "AM", "BA", "CE", "DF", "ES", "GO",
                "MA", "MT", "MS", "MG", "PA", "PB", "PR", "PE", "PI",
                "RJ", "RN", "RS", "RO", "RR", "SC", "SP", "SE", "TO"
        );
        cbUF.setValue("SP");
        // Each segment radio carries its code, 1 to 9, as Integer user data; validarSegmento casts
        // it back, so the type must stay Integer.
        txAutoPecas.setUserData(1);
        txAcougue.setUserData(2);
        txRestaurante.setUserData(3);
        txRoupa.setUserData(4);
        txDrogaria.setUserData(5);
        txCasaDeMateriais.setUserData(6);
        txEletronicoInformatica.setUserData(7);
        txOutros.setUserData(8);
        txFerroVelho.setUserData(9);
        // Enter triggers avancar here; avancar and voltar move the default button along with the
        // visible panel.
        btAvancar.setDefaultButton(true);
    }

    public void configurar(Stage stage, Window owner, LoginSevice loginSevice) {
        this.stage = stage;
        // Alerts are parented to the activation stage itself, which makes them window-modal over
        // it.
        this.owner = stage != null ? stage : owner;
        this.loginSevice = loginSevice;
        // A user close before completion is consumed and turned into a cancellation.
        stage.setOnCloseRequest(event -> {
            if (!concluido) {
                event.consume();
                cancelarAtivacao();
            }
        });
    }

    public boolean isConcluido() {
        return concluido;
    }

    @FXML
    private void avancar() {
        try {
            // A failed check keeps the first panel and shows the exception text; setManaged(false)
            // takes the hidden panel out of the layout so it uses no space.
            validarInput();
            painelDados.setVisible(false);
            painelDados.setManaged(false);
            painelSegmento.setVisible(true);
            painelSegmento.setManaged(true);
            btTudoPronto.setDefaultButton(true);
        } catch (Exception e) {
            mostrarAlerta(e.getMessage());
        }
    }

    @FXML
    private void voltar() {
        painelSegmento.setVisible(false);
        painelSegmento.setManaged(false);
        painelDados.setVisible(true);
        painelDados.setManaged(true);
        btAvancar.setDefaultButton(true);
    }

    @FXML
    private void tudoPronto() {
        try {
            // A new password is generated on each press, so a retry after a failure stores and
            // sends a different one.
            int segmento = validarSegmento();
            String senha = gerarSenha();

            System.out.println("[AtivacaoSistema] Confirmando primeira instalacao. idSistema="
                    + mascarar(LoginParametrosStatic.idSistema) + ", segmento=" + segmento);

            // Steps run in this order and nothing is undone when a later one throws: the catch
            // only shows the message and leaves concluido false, so the user can retry or cancel.
            loginSevice.salvarSenhaFormularioAtivacao(senha);
            FormularioObjeto formulario = criarFormularioObjeto(segmento, senha);
            // A false result is only logged; saving the data and activating still go ahead.
            boolean formularioEnviado = new FormularioEndpoint().enviarFormulario(formulario);
            System.out.println("[AtivacaoSistema] Resultado envio formulario CRM=" + formularioEnviado);
            loginSevice.salvarDadosEmpresaFormularioAtivacao(formulario);
            loginSevice.ativarSistemaPrimeiraInstalacao();
            // O token da partida foi pedido antes de o id do sistema existir.
            if (LoginParametrosStatic.agendador != null) {
                LoginParametrosStatic.agendador.atualizarTokenAgora();
            }
            // Set before the info alert; showAndWait blocks until the alert is dismissed, and only
            // then does the stage close.
            concluido = true;
            System.out.println("[AtivacaoSistema] Primeira instalacao concluida localmente.");
            mostrarInfo("Muito obrigado!");
            stage.close();
        } catch (Exception e) {
            System.err.println("[AtivacaoSistema] Erro ao concluir primeira instalacao: " + mensagem(e));
            mostrarAlerta(e.getMessage());
        }
    }

    @FXML
    private void cancelar() {
        cancelarAtivacao();
    }

    private void cancelarAtivacao() {
        // The service call is skipped when there is no service yet or activation already finished;
        // the exit reason is still recorded and the process ends.
        if (!concluido && loginSevice != null) {
            loginSevice.cancelarInstalacaoInicial();
        }
        DiagnosticoEncerramento.registrarSaida("ATIVACAO_CANCELADA", 0);
        System.exit(0);
    }

    private void mostrarAlerta(String mensagem) {
        mostrarMensagem(mensagem, Alert.AlertType.WARNING, "Atenção");
    }

    private void mostrarInfo(String mensagem) {
        mostrarMensagem(mensagem, Alert.AlertType.INFORMATION, "Informação");
    }

    private void mostrarMensagem(String mensagem, Alert.AlertType tipo, String titulo) {
        // Null or blank text shows nothing, so an exception without a message gives no alert;
        // tudoPronto still logs it through mensagem.
        if (mensagem == null || mensagem.isBlank()) {
            return;
        }
        if (alertaAtual != null && alertaAtual.isShowing()) {
            alertaAtual.close();
        }
        Alert alerta = new Alert(tipo);
        alertaAtual = alerta;
        alerta.setTitle(titulo);
        alerta.setHeaderText(null);
        alerta.setContentText(mensagem);
        if (owner != null) {
            alerta.initOwner(owner);
            alerta.initModality(Modality.WINDOW_MODAL);
        }
        // The icon is applied on both events; aplicarIconeAlerta returns early while the pane has
        // no scene.
        alerta.setOnShowing(event -> aplicarIconeAlerta(alerta));
        alerta.setOnShown(event -> aplicarIconeAlerta(alerta));
        alerta.setOnHidden(event -> {
            if (alertaAtual == alerta) {
                alertaAtual = null;
            }
        });
        alerta.showAndWait();
    }

    private void aplicarIconeAlerta(Alert alerta) {
        if (alerta.getDialogPane().getScene() == null) {
            return;
        }
        javafx.stage.Window window = alerta.getDialogPane().getScene().getWindow();
        if (window instanceof Stage alertaStage) {
            Icone.aplicarIconeAplicacao(alertaStage);
        }
    }

    private void validarInput() throws Exception {
        // The trimmed name needs at least 3 characters; the phone is not checked and is later sent
        // as digits only.
        if (texto(txNomeEmpresa).length() < 3) {
            throw new Exception("O campo NOME DA EMPRESA é obrigatório.");
        }

        String email = texto(txEmail);
        if (!EMAIL_PATTERN.matcher(email).matches()) {
            throw new Exception("Informe um E-MAIL correto");
        }

        // Formatting is stripped first: "123.456.789-09" becomes 11 digits and goes to the CPF
        // check, 14 digits go to the CNPJ check, and any other length fails.
        String cnpjCpf = FabioUtil.soNumeros(txCnpjCpf.getText());
        boolean cpfValido = cnpjCpf.length() == 11 && Validacao.isCPFValido(cnpjCpf);
        boolean cnpjValido = cnpjCpf.length() == 14 && Validacao.isCNPJValido(cnpjCpf);
        if (!cpfValido && !cnpjValido) {
            throw new Exception("CNPJ/CPF inválido");
        }

        if (cbUF.getValue() == null || cbUF.getValue().isBlank()) {
            throw new Exception("Informe a UF.");
        }
    }

    private int validarSegmento() throws Exception {
        Toggle selecionado = segmentoGroup.getSelectedToggle();
        if (selecionado == null || selecionado.getUserData() == null) {
            throw new Exception("Selecione o SEGMENTO da empresa");
        }
        return (Integer) selecionado.getUserData();
    }

    private FormularioObjeto criarFormularioObjeto(int segmento, String senha) {
        FormularioObjeto formulario = new FormularioObjeto();
        formulario.setNome(texto(txNomeEmpresa));
        formulario.setCnpj(FabioUtil.soNumeros(txCnpjCpf.getText()));
        formulario.setEmail(texto(txEmail));
        formulario.setTelefone(FabioUtil.soNumeros(txTelefone.getText()));
        formulario.setSegmento(segmento);
        formulario.setUf(cbUF.getValue());
        formulario.setIdsistema(LoginParametrosStatic.idSistema);
        formulario.setSenha(senha);
        formulario.setTipo(2);
        return formulario;
    }

    private String gerarSenha() {
        // Each part is 0 to 665665, and the two are joined as unpadded decimal text, so the length
        // varies: 42 and 7 give "427", while two six-digit draws give 12 digits.
        int parte1 = RANDOM.nextInt(666666);
        int parte2 = RANDOM.nextInt(666666);
        return String.valueOf(parte1) + parte2;
    }

    private String texto(TextField campo) {
        return campo.getText() == null ? "" : campo.getText().trim();
    }

    /**
     * Keeps only the last four characters for the log: "1234567" becomes "****4567"; four or fewer
     * characters give "****", and null or blank gives "vazio".
     */
    private String mascarar(String valor) {
        if (valor == null || valor.isBlank()) {
            return "vazio";
        }
        if (valor.length() <= 4) {
            return "****";
        }
        return "****" + valor.substring(valor.length() - 4);
    }

    /**
     * Gives the log readable text even when getMessage is null, such as "NullPointerException sem
     * mensagem".
     */
    private String mensagem(Exception e) {
        if (e == null) {
            return "erro desconhecido";
        }
        String mensagem = e.getMessage();
        if (mensagem == null || mensagem.isBlank()) {
            return e.getClass().getSimpleName() + " sem mensagem";
        }
        return mensagem;
    }
}
