/*
 * Edits one numbered macro text stored in inf_versao under id 1000 plus the macro number.
 * inicializar loads that row into the editor and creates it if it is missing. Save updates the
 * row, or inserts it when the update matched nothing. Send hands the current text to the caller's
 * Consumer and closes the window. inicializar must run after FXML injection, because it writes to
 * jEditorPane1.
 */
package financeiro.nfc.controller;

import norvotor.ui.metodos.FabioUtil;
import norvotor.ui.util.Alerta;

import conexao.ConexaoBD;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.function.Consumer;

import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextArea;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.stage.Window;

public class MacroController {

    @FXML
    private VBox jPanel1;
    @FXML
    private Label jLabel1;
    @FXML
    private Button jButton1;
    @FXML
    private Button jButton2;
    @FXML
    private ScrollPane jScrollPane1;
    @FXML
    private TextArea jEditorPane1;

    private Stage stage;
    private int macro;
    private Consumer<String> usarTexto;

    @FXML
    private void initialize() {
        jButton1.setOnAction(e -> salvar());
        jButton2.setOnAction(e -> enviarTexto());

        jButton1.setOnKeyPressed(e -> {
            if (e.getCode() == KeyCode.ENTER) {
                salvar();
            }
        });
        jButton2.setOnKeyPressed(e -> {
            if (e.getCode() == KeyCode.ENTER) {
                enviarTexto();
            }
        });
        // The filter runs before the TextArea's own key handling, so consuming TAB here moves
        // focus to the save button instead of inserting a tab character.
        jEditorPane1.addEventFilter(KeyEvent.KEY_PRESSED, e -> {
            if (e.getCode() == KeyCode.TAB) {
                jButton1.requestFocus();
                e.consume();
            }
        });
        // Gaining focus selects everything, so typing replaces the old text. Losing focus rewrites
        // the text through FabioUtil.textoSimples, so later saves and sends use the normalized
        // form.
        jEditorPane1.focusedProperty().addListener((obs, antigo, focado) -> {
            if (focado) {
                jEditorPane1.selectAll();
            } else {
                jEditorPane1.setText(FabioUtil.textoSimples(texto()));
            }
        });
    }

    public void setStage(Stage stage) {
        this.stage = stage;
    }

    public void inicializar(int macro, Consumer<String> usarTexto) {
        this.macro = macro;
        this.usarTexto = usarTexto;
        carregar();
    }

    private void carregar() {
        int idVersao = idVersao();
        try (Connection cx = new ConexaoBD().conexao_2; PreparedStatement ps = cx.prepareStatement("select informacao from inf_versao where id_versao = ?")) {
            ps.setInt(1, idVersao);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    jEditorPane1.setText(valor(rs.getString("informacao")));
                    // Returning here skips the insert below. A query error also returns early, so
                    // a failed read never creates a row.
                    return;
                }
            }
        } catch (Exception e) {
            Alerta.mostrarAlerta(owner(), e.getMessage());
            return;
        }

        // Runs only when no row exists. For macro 3 it inserts id 1003 holding the editor's
        // current text, or an empty string when the editor has none, so later loads find the row.
        try (Connection cx = new ConexaoBD().conexao_2; PreparedStatement ps = cx.prepareStatement("insert into inf_versao (id_versao, informacao) values (?, ?)")) {
            ps.setInt(1, idVersao);
            ps.setString(2, texto());
            ps.executeUpdate();
        } catch (Exception e) {
            Alerta.mostrarAlerta(owner(), e.getMessage());
        }
    }

    private void salvar() {
        int idVersao = idVersao();
        try (Connection cx = new ConexaoBD().conexao_2; PreparedStatement ps = cx.prepareStatement("update inf_versao set informacao = ? where id_versao = ?")) {
            ps.setString(1, texto());
            ps.setInt(2, idVersao);
            int atualizados = ps.executeUpdate();
            // Zero updated rows means the row was never created, so it is inserted on the same
            // connection. The success alert shows in both cases.
            if (atualizados == 0) {
                inserirMacro(cx, idVersao);
            }
            Alerta.mostrarInfo(owner(), "MACRO N." + macro + " salvo!");
        } catch (Exception e) {
            Alerta.mostrarAlerta(owner(), e.getMessage());
        }
    }

    private void inserirMacro(Connection cx, int idVersao) throws Exception {
        try (PreparedStatement ps = cx.prepareStatement("insert into inf_versao (id_versao, informacao) values (?, ?)")) {
            ps.setInt(1, idVersao);
            ps.setString(2, texto());
            ps.executeUpdate();
        }
    }

    /**
     * Sends the text as it currently stands in the editor, whether or not it was saved. The window
     * closes even when no consumer was given.
     */
    private void enviarTexto() {
        if (usarTexto != null) {
            usarTexto.accept(texto());
        }
        fechar();
    }

    private void fechar() {
        if (stage != null) {
            stage.close();
        }
    }

    // cada macro é guardada em inf_versao com id a partir de 1000
    private int idVersao() {
        return 1000 + macro;
    }

    private String texto() {
        return jEditorPane1 != null && jEditorPane1.getText() != null ? jEditorPane1.getText() : "";
    }

    private String valor(String texto) {
        return texto == null ? "" : texto;
    }

    /**
     * Falls back to the window of the editor's scene when setStage was not called, and to null
     * when the editor is not in a scene.
     */
    private Window owner() {
        if (stage != null) {
            return stage;
        }
        return jEditorPane1 != null && jEditorPane1.getScene() != null ? jEditorPane1.getScene().getWindow() : null;
    }

}
