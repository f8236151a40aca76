/*
 * JavaFX form controller for two pharmacist records: id 1 is the responsible pharmacist and id 2
 * is the substitute. initialize sets up the fields and handlers, then defers until the window is
 * known and loads both records through one LorlanexTaskRunner task. salvar validates the input,
 * copies the typed passwords into char arrays, and hands them to the service in a second task that
 * zeroes the arrays when it finishes. Both tasks report back through success and failure
 * callbacks, and exibirOcupado locks the buttons and shows progress while a task runs.
 */
package lorlanex.cadastroLorlanex.controller;

import norvotor.ui.util.Alerta;
import norvotor.ui.util.Metodos;
import norvotor.ui.util.Texto;

import java.util.Arrays;
import java.util.Optional;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.TextField;
import javafx.stage.Stage;
import javafx.stage.Window;

import lorlanex.cadastroLorlanex.model.FarmaceuticoLorlanexDados;
import lorlanex.cadastroLorlanex.service.CadastroFarmaceuticoService;
import lorlanex.core.ValidacaoLorlanex;
import lorlanex.ui.LorlanexTaskRunner;

public class CadastroFarmaceuticoController {

    @FXML private TextField txNome1;
    @FXML private TextField txCPF;
    @FXML private TextField txEmail;
    @FXML private PasswordField txSenha1;

    @FXML private TextField txNome2;
    @FXML private TextField txCPF2;
    @FXML private TextField txEmail2;
    @FXML private PasswordField txSenha2;

    @FXML private Button btSalvar;
    @FXML private Button btCancelar;
    @FXML private Label lblStatus;
    @FXML private ProgressIndicator progresso;

    private Stage stage;
    /**
     * The package-private constructor lets another service be supplied; FXMLLoader's default
     * controller creation uses the public no-argument one.
     */
    private final CadastroFarmaceuticoService service;

    public CadastroFarmaceuticoController() {
        this(new CadastroFarmaceuticoService());
    }

    CadastroFarmaceuticoController(CadastroFarmaceuticoService service) {
        this.service = service;
    }

    @FXML
    public void initialize() {
        iniciarCampos();
        iniciarEventos();
        // While initialize runs, the root is usually not yet attached to a Scene, so the lookup is
        // deferred; if no Stage is found, stage stays null, alerts get no owner and fechar does
        // nothing.
        Platform.runLater(() -> {
            Scene scene = btSalvar.getScene();
            Window janela = scene == null ? null : scene.getWindow();
            stage = janela instanceof Stage janelaStage ? janelaStage : null;
            carregar();
        });
    }

    private void iniciarCampos() {
        Texto.campoTextoMaiu(txNome1);
        Texto.campoCPF(txCPF);
        Texto.campoPesquisa(txEmail);
        Metodos.transferenciaFocus(txEmail);

        Texto.campoTextoMaiu(txNome2);
        Texto.campoCPF(txCPF2);
        Texto.campoPesquisa(txEmail2);

        btSalvar.setDefaultButton(true);
        if (btCancelar != null) {
            btCancelar.setCancelButton(true);
        }
        exibirOcupado(false, "A senha é armazenada criptografada e usada automaticamente nos envios.");
    }

    private void iniciarEventos() {
        btSalvar.setOnAction(event -> salvar());
        if (btCancelar != null) {
            btCancelar.setOnAction(event -> fechar());
        }
    }

    private void carregar() {
        exibirOcupado(true, "Carregando dados...");
        // Both lookups run in the same background task, and CadastroCarregado carries the pair of
        // Optionals to the success callback in a single call.
        LorlanexTaskRunner.executar(
                "lorlanex-carregar-responsavel",
                () -> new CadastroCarregado(
                        service.buscarFarmaceutico(1),
                        service.buscarFarmaceutico(2)),
                dados -> {
                    preencherPrincipal(dados.principal());
                    preencherSubstituto(dados.substituto());
                    exibirOcupado(false, "A senha é armazenada criptografada e usada automaticamente nos envios.");
                },
                erro -> {
                    exibirOcupado(false, "Não foi possível carregar os dados.");
                    Alerta.mostrarAlerta(stage, "Erro ao carregar dados:\n"
                            + LorlanexTaskRunner.mensagemSegura(erro));
                });
    }

    /**
     * An empty Optional leaves the fields untouched. The password field is never filled; only its
     * prompt shows whether a password is stored.
     */
    private void preencherPrincipal(Optional<FarmaceuticoLorlanexDados> dados) {
        dados.ifPresent(valor -> {
            txNome1.setText(valor.nome());
            txCPF.setText(valor.cpf());
            txEmail.setText(valor.email());
            txSenha1.setPromptText(valor.senhaCadastrada()
                    ? "Senha cadastrada — deixe em branco para manter"
                    : "Informe a senha da Anvisa");
        });
    }

    private void preencherSubstituto(Optional<FarmaceuticoLorlanexDados> dados) {
        dados.ifPresent(valor -> {
            txNome2.setText(valor.nome());
            txCPF2.setText(valor.cpf());
            txEmail2.setText(valor.email());
            txSenha2.setPromptText(valor.senhaCadastrada()
                    ? "Senha cadastrada — deixe em branco para manter"
                    : "Informe a senha da Anvisa");
        });
    }

    private void salvar() {
        final FarmaceuticoLorlanexDados principal;
        final FarmaceuticoLorlanexDados substituto;
        // Validation runs before any task starts. An IllegalArgumentException from the validators
        // or from lerSubstituto shows its message and returns before the busy state is entered.
        try {
            principal = new FarmaceuticoLorlanexDados(
                    1,
                    ValidacaoLorlanex.textoObrigatorio(txNome1.getText(), "Nome do responsável técnico").toUpperCase(),
                    ValidacaoLorlanex.cpf(txCPF.getText()),
                    ValidacaoLorlanex.email(txEmail.getText()));
            substituto = lerSubstituto();
        } catch (IllegalArgumentException e) {
            Alerta.mostrarAlerta(stage, e.getMessage());
            return;
        }

        // An empty field gives an empty array, and the DAO's senhaParaSalvar treats an empty array
        // as "keep the stored password".
        final char[] senhaPrincipal = senhaDoCampo(txSenha1);
        final char[] senhaSubstituto = senhaDoCampo(txSenha2);
        exibirOcupado(true, "Criptografando e salvando dados...");

        LorlanexTaskRunner.executar(
                "lorlanex-salvar-responsavel",
                () -> {
                    // The finally block zeroes both arrays whether the save succeeds or throws, so
                    // they hold nothing once the task ends.
                    try {
                        service.salvar(principal, senhaPrincipal, substituto, senhaSubstituto);
                        return null;
                    } finally {
                        Arrays.fill(senhaPrincipal, '\0');
                        Arrays.fill(senhaSubstituto, '\0');
                    }
                },
                ignorado -> {
                    limparSenhasDigitadas();
                    txSenha1.setPromptText("Senha cadastrada — deixe em branco para manter");
                    // An all-blank substitute is saved without a password, so its prompt depends
                    // on cadastrado(), while the principal's prompt is set to "stored" without
                    // checking.
                    txSenha2.setPromptText(substituto.cadastrado()
                            ? "Senha cadastrada — deixe em branco para manter"
                            : "Informe a senha da Anvisa");
                    exibirOcupado(false, "Dados e credenciais criptografadas salvos.");
                    Alerta.mostrarInfo(stage, "Dados salvos com sucesso. "
                            + "A senha será usada automaticamente nos envios.");
                },
                erro -> {
                    // The typed passwords are cleared on failure as well, so the user must type
                    // them again before retrying.
                    limparSenhasDigitadas();
                    exibirOcupado(false, "Falha ao salvar.");
                    Alerta.mostrarAlerta(stage, "Erro ao salvar:\n"
                            + LorlanexTaskRunner.mensagemSegura(erro));
                });
    }

    /**
     * A null text is treated like an empty field and gives a zero-length array.
     */
    private char[] senhaDoCampo(PasswordField campo) {
        return campo.getText() == null
                ? new char[0]
                : campo.getText().toCharArray();
    }

    private void limparSenhasDigitadas() {
        txSenha1.clear();
        txSenha2.clear();
    }

    /**
     * Reads the optional substitute block. If all three fields are empty, a placeholder with id 2
     * and empty strings is returned. The CPF counts as empty when ValidacaoLorlanex.somenteDigitos
     * reduces it to blank.
     */
    private FarmaceuticoLorlanexDados lerSubstituto() {
        String nome = txNome2.getText() == null ? "" : txNome2.getText().trim();
        String cpf = txCPF2.getText() == null ? "" : txCPF2.getText().trim();
        String email = txEmail2.getText() == null ? "" : txEmail2.getText().trim();
        if (nome.isBlank() && ValidacaoLorlanex.somenteDigitos(cpf).isBlank() && email.isBlank()) {
            return new FarmaceuticoLorlanexDados(
                    2, "", "", "");
        }
        // Once any one of the three fields is filled, all three must pass validation, so a name
        // typed without an email is rejected.
        return new FarmaceuticoLorlanexDados(
                2,
                ValidacaoLorlanex.textoObrigatorio(nome, "Nome do farmacêutico substituto").toUpperCase(),
                ValidacaoLorlanex.cpf(cpf),
                ValidacaoLorlanex.email(email));
    }

    /**
     * btCancelar, progresso and lblStatus are null-checked because they may be absent from the
     * FXML. setManaged follows visibility so that a hidden indicator takes no layout space.
     */
    private void exibirOcupado(boolean ocupado, String mensagem) {
        btSalvar.setDisable(ocupado);
        if (btCancelar != null) {
            btCancelar.setDisable(ocupado);
        }
        if (progresso != null) {
            progresso.setVisible(ocupado);
            progresso.setManaged(ocupado);
        }
        if (lblStatus != null) {
            lblStatus.setText(mensagem);
        }
    }

    private void fechar() {
        if (stage != null) {
            stage.close();
        }
    }

    /**
     * Pairs the results of the two lookups (ids 1 and 2) so one task can return both.
     */
    private record CadastroCarregado(
            Optional<FarmaceuticoLorlanexDados> principal,
            Optional<FarmaceuticoLorlanexDados> substituto
    ) {
    }
}
