/*
 * Loads one text record, the inf_versao row with id_versao 866, into a text area, then writes the
 * edited text back and closes the window when the button is pressed. Once the view is attached to
 * its window, the controller keeps the Stage, wires the button and reads the row. If the row is
 * missing, it inserts an empty one so that the later UPDATE has a row to change. Each database
 * step opens its own connection from ConexaoBD and closes it through try-with-resources, and
 * failures are only printed.
 */
package cadastro.os.TermoC.controller;

import norvotor.ui.util.JanelaAuxiliar;

import conexao.ConexaoBD;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.stage.Stage;

/**
 * Edita o termo gravado em inf_versao (id_versao 866).
 */
public class TermoController {

    @FXML
    private Label jLabel1;

    @FXML
    private TextArea tx;

    @FXML
    private Button jButton1;

    private Stage stage;

    @FXML
    public void initialize() {

        // During FXML initialize the controls are not yet in a scene, so getScene() would be null;
        // deferring the work lets the window be read first.
        Platform.runLater(() -> {

            stage = (Stage) tx.getScene().getWindow();

            iniciarEvento();
            carregar();
        });
    }

    private void iniciarEvento() {
        jButton1.setOnAction(e -> salvar());
    }

    private void carregar() {

        final String sqlSelect = """
            SELECT informacao
            FROM inf_versao
            WHERE id_versao = 866
        """;

        try (
                Connection cx = new ConexaoBD().conexao_2;
                PreparedStatement ps = cx.prepareStatement(sqlSelect);
                ResultSet rs = ps.executeQuery()
        ) {

            if (rs.next()) {
                tx.setText(rs.getString("informacao"));
            } else {
                // With no row the text area stays empty, and the inserted empty row is what
                // salvar's UPDATE later matches.
                inserirVazio();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void inserirVazio() {

        final String sqlInsert = """
            INSERT INTO inf_versao (id_versao, informacao)
            VALUES (866, '')
        """;

        try (
                Connection cx = new ConexaoBD().conexao_2;
                PreparedStatement ps = cx.prepareStatement(sqlInsert)
        ) {
            ps.execute();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void salvar() {

        final String sql = """
            UPDATE inf_versao
            SET informacao = ?
            WHERE id_versao = 866
        """;

        try (
                Connection cx = new ConexaoBD().conexao_2;
                PreparedStatement ps = cx.prepareStatement(sql)
        ) {

            ps.setString(1, tx.getText());

            int linhas = ps.executeUpdate();

            // Zero rows means no row with that id exists; both branches still fall through to
            // fechar, so the window closes either way.
            if (linhas == 0) {
                System.out.println("⚠️ Nenhuma linha atualizada");
            } else {
                System.out.println("✅ Termo salvo com sucesso");
            }

            fechar();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void fechar() {
        // The window is unregistered from JanelaAuxiliar before it is closed.
        JanelaAuxiliar.removerRegistro(stage);
        stage.close();
    }
}
