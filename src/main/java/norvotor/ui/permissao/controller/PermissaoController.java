/*
 * Runs a permission prompt that accepts either a login and password or a card barcode read. It
 * asks the service to check the credentials against a permission code, and on success stores the
 * responsible employee's id and closes its own stage. Before the user submits, the caller must set
 * either a permission type or a numeric code; the setter called last decides which is used. Enter
 * moves from login to password or submits, and Escape closes the prompt from anywhere. After the
 * stage closes, getIdResponsavel holds the id, or null when no check succeeded.
 */
package norvotor.ui.permissao.controller;

import norvotor.ui.permissao.service.PermissaoService;
import norvotor.ui.util.Alerta;

import core.model.AppContext;
import core.model.TipoPermissao;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.AnchorPane;
import javafx.stage.Stage;
import javafx.stage.Window;

public class PermissaoController {

    @FXML
    private AnchorPane root;
    @FXML
    private TabPane abas;
    @FXML
    private TextField txLogin;
    @FXML
    private PasswordField txSenha;
    @FXML
    private PasswordField txCodigoBarra;
    @FXML
    private Button btOkLogin;
    @FXML
    private Button btOkCodBarra;

    PermissaoService service = new PermissaoService();

    /**
     * Stays null until a check succeeds, and remains null when the prompt is closed with Escape;
     * this is how a caller tells a cancel from an approval.
     */
    private Integer idFuncionarioResponsavel;
    private Window window;
    private TipoPermissao tipoPermissao;
    private Integer codigoPermissao;

    @FXML
    public void initialize() {
        iniciarEvento();
        // Deferred so the tab choice and the focus request run after the FXML loader has finished
        // and the controls can sit in a shown scene.
        Platform.runLater(this::prepararFocoInicial);
    }

    private void iniciarEvento() {
        txLogin.setOnKeyPressed(event -> {
            if (event.getCode() == KeyCode.ENTER) {
                txSenha.requestFocus();
                event.consume();
            }
        });

        txSenha.setOnKeyPressed(event -> {
            if (event.getCode() == KeyCode.ENTER) {
                acessoLoginSenha();
                event.consume();
            }
        });

        txCodigoBarra.setOnKeyPressed(event -> {
            if (event.getCode() == KeyCode.ENTER) {
                acessoCodigoBarra();
                event.consume();
            }
        });

        // selectAll is deferred until the focus change has been handled, so the whole previous
        // entry is selected and the next typing or scan replaces it.
        txLogin.focusedProperty().addListener((obs, antigo, focado) -> {
            if (focado) {
                Platform.runLater(txLogin::selectAll);
            }
        });

        txCodigoBarra.focusedProperty().addListener((obs, antigo, focado) -> {
            if (focado) {
                Platform.runLater(txCodigoBarra::selectAll);
            }
        });

        btOkLogin.setOnAction(e -> acessoLoginSenha());
        btOkCodBarra.setOnAction(e -> acessoCodigoBarra());

        // A filter on the root sees the key in the capture phase, before the focused field's own
        // handlers run, so Escape closes the prompt whichever control has focus.
        root.addEventFilter(KeyEvent.KEY_PRESSED, event -> {
            if (event.getCode() == KeyCode.ESCAPE) {
                fechar();
                event.consume();
            }
        });
    }

    private void prepararFocoInicial() {
        // The DAO rewrites this flag after each successful check, so the prompt reopens on the tab
        // used last time: index 1 is the barcode tab and index 0 the login tab.
        if (AppContext.senhaCodigoBarra) {
            abas.getSelectionModel().select(1);
            txCodigoBarra.requestFocus();
        } else {
            abas.getSelectionModel().select(0);
            txLogin.requestFocus();
        }
    }

    public Integer getIdResponsavel() {
        return idFuncionarioResponsavel;
    }

    /**
     * Each setter clears the other value, so only the one called last reaches codigoPermissao().
     */
    public void setTipoPermissao(TipoPermissao tipoPermissao) {
        this.tipoPermissao = tipoPermissao;
        this.codigoPermissao = null;
    }

    public void setCodigoPermissao(int codigoPermissao) {
        this.codigoPermissao = codigoPermissao;
        this.tipoPermissao = null;
    }

    private void acessoLoginSenha() {
        // The login is upper-cased before the lookup, while the password is passed exactly as
        // typed.
        String login = txLogin.getText().toUpperCase();
        String senha = txSenha.getText();
        try {
            // When neither setter was called, codigoPermissao() throws IllegalStateException
            // inside this try, and the message is shown like any failed check.
            idFuncionarioResponsavel = service.verificarLoginSenha(login, senha, codigoPermissao());
            fechar();
        } catch (Exception e) {
            Alerta.mostrarAlerta(window, e.getMessage());
            txLogin.requestFocus();
        }
    }

    private void acessoCodigoBarra() {
        String leitura = txCodigoBarra.getText();
        // A read that is not exactly 13 characters, such as a partial scan, is dropped without a
        // message, and the field is reselected for the next scan.
        if (!codigoBarraValido(leitura)) {
            txCodigoBarra.requestFocus();
            txCodigoBarra.selectAll();
            return;
        }
        try {
            idFuncionarioResponsavel = service.verificarCodigoBarra(
                    codigoAutorizador(leitura), codigoPermissao());
            fechar();
        } catch (Exception e) {
            Alerta.mostrarAlerta(window, e.getMessage());
            txCodigoBarra.requestFocus();
        }
    }

    private void fechar() {
        // Any control in the scene leads to the same window; the cast requires the prompt to be
        // shown in a Stage.
        Stage stage = (Stage) txCodigoBarra.getScene().getWindow();
        stage.close();
    }

    private int codigoPermissao() {
        if (codigoPermissao != null) {
            return codigoPermissao;
        }
        if (tipoPermissao == null) {
            throw new IllegalStateException("Tipo de permissao nao informado");
        }
        return tipoPermissao.getCodigo();
    }

    static boolean codigoBarraValido(String leitura) {
        return leitura != null && leitura.length() == 13;
    }

    /**
     * Keeps the first 12 of the 13 characters; a read of "1234567890128" becomes "123456789012",
     * which is the value matched against the stored barcode.
     */
    static String codigoAutorizador(String leitura) {
        if (!codigoBarraValido(leitura)) {
            throw new IllegalArgumentException("Leitura do cartão incompleta");
        }
        return leitura.substring(0, 12);
    }
}
