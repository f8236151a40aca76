/*
 * A JavaFX screen that lists bank names in a one-column table and lets the user add, rename or
 * delete them from a context menu, or rename one by double-clicking its row. Each action gets text
 * or a confirmation through Alerta dialogs and hands the name to
 * ConfiguracaoBancoControllerService. When the service returns true, the action reloads the whole
 * table with carregar and shows a success message; when it returns false, nothing is shown. The
 * stage used as the dialog owner is looked up later through runLater, so the carregar call inside
 * initialize shows any error alert with a null stage.
 */
package financeiro.configuracaobanco.controller;

import norvotor.ui.util.Alerta;

import financeiro.configuracaobanco.model.Banco;
import financeiro.configuracaobanco.service.ConfiguracaoBancoControllerService;

import java.util.List;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.stage.Stage;

public class ConfiguracaoBancoController {

    @FXML
    private TableView<Banco> jTable1;

    @FXML
    private Label jLabel2;

    private ConfiguracaoBancoControllerService service = new ConfiguracaoBancoControllerService();

    private Stage stage;

    @FXML
    public void initialize() {

        // During FXML loading the table is not yet attached to a scene, so the window lookup is
        // queued for later, and stage stays null until it runs.
        Platform.runLater(() -> stage = (Stage) jTable1.getScene().getWindow());
        inicializarTabela();
        carregar();
        inicializarMenuContexto();
        iniciarEvento();

    }

    private void iniciarEvento() {

        // Clicks on the filler rows below the data are ignored. alterarBanco reads the current
        // selection, which the first click of the double-click has already set.
        jTable1.setRowFactory(tv -> {

            TableRow<Banco> row = new TableRow<>();

            row.setOnMouseClicked(e -> {
                if (e.getClickCount() == 2 && !row.isEmpty()) {
                    alterarBanco();
                }
            });

            return row;
        });
    }

    private void inicializarTabela() {

        // Clears any columns defined in the FXML, so only the column built here is shown.
        jTable1.getColumns().clear();

        TableColumn<Banco, String> colBanco = new TableColumn<>("Banco");
        // The value is read by reflection through the property name "banco", so renaming the
        // getter on Banco would leave the cells empty without an error.
        colBanco.setCellValueFactory(new PropertyValueFactory<>("banco"));
        colBanco.setPrefWidth(300);

        jTable1.getColumns().add(colBanco);

    }

    private void inicializarMenuContexto() {

        MenuItem novo = new MenuItem("Novo");
        MenuItem alterar = new MenuItem("Alterar");
        MenuItem deletar = new MenuItem("Deletar");

        novo.setOnAction(e -> novoBanco());
        alterar.setOnAction(e -> alterarBanco());
        deletar.setOnAction(e -> deletarBanco());

        ContextMenu menu = new ContextMenu();
        menu.getItems().addAll(novo, alterar, deletar);

        jTable1.setContextMenu(menu);

    }

    private void novoBanco() {

        // A null result means the dialog was cancelled. Trimming, the length check and uppercasing
        // are left to the service, so a one-character name returns false and is silently ignored.
        String nome = Alerta.pedirTextoObrigatorio(
                stage,
                "Novo Banco",
                null,
                "Novo Banco"
        );

        if (nome == null) {
            return;
        }

        try {

            boolean ok = service.novoBanco(nome);

            if (ok) {
                carregar();
                Alerta.mostrarInfo(stage, "Banco cadastrado com sucesso.");
            }

        } catch (IllegalStateException e) {

            // An IllegalStateException from below the service is reported as a duplicate name; any
            // other exception is printed and reported with a generic message.
            Alerta.mostrarAlerta(stage, "Já existe um banco com esse nome.");

        } catch (Exception e) {

            e.printStackTrace();
            Alerta.mostrarAlerta(stage, "Erro ao cadastrar banco.");

        }

    }

    private void alterarBanco() {

        Banco selecionado = jTable1.getSelectionModel().getSelectedItem();

        if (selecionado == null) {
            Alerta.mostrarAlerta(stage, "Selecione um banco para alterar.");
            return;
        }

        String novo = Alerta.pedirTexto(
                stage,
                "Editar Banco",
                null,
                "Editar Banco",
                selecionado.getBanco()
        );

        if (novo == null) {
            return;
        }

        // This repeats the service's normalisation so the user gets a message. For example, " ab "
        // becomes "AB" and passes, while " x " becomes "X" and is rejected here instead of the
        // service returning false silently.
        novo = novo.trim().toUpperCase();

        if (novo.length() <= 1) {
            Alerta.mostrarAlerta(stage, "Nome do banco inválido.");
            return;
        }

        try {

            // The old name taken from the selected row is the key the update matches on, so
            // renaming a bank to its own name still reports success.
            boolean ok = service.alterarBanco(selecionado.getBanco(), novo);

            if (ok) {
                carregar();
                Alerta.mostrarInfo(stage, "Banco alterado com sucesso.");
            }

        } catch (IllegalStateException e) {

            Alerta.mostrarAlerta(stage, "Já existe um banco com esse nome.");

        } catch (Exception e) {

            e.printStackTrace();
            Alerta.mostrarAlerta(stage, "Erro ao alterar banco.");

        }

    }

    private void deletarBanco() {

        Banco selecionado = jTable1.getSelectionModel().getSelectedItem();

        // With nothing selected, delete returns without any message, unlike alterarBanco.
        if (selecionado == null) {
            return;
        }

        boolean confirmar = Alerta.confirmar(
                stage,
                "Deseja deletar o banco " + selecionado.getBanco() + "?"
        );

        if (!confirmar) {
            return;
        }

        try {

            boolean ok = service.deletarBanco(selecionado.getBanco());

            if (ok) {
                carregar();
                Alerta.mostrarInfo(stage, "Banco removido com sucesso.");
            }

        } catch (Exception e) {

            e.printStackTrace();
            Alerta.mostrarAlerta(stage, "Erro ao deletar banco.");

        }

    }

    private void carregar() {

        // The items are cleared before loading, so a failed load leaves the table empty rather
        // than showing stale rows.
        jTable1.getItems().clear();

        try {

            List<Banco> lista = service.carregar();

            jTable1.getItems().addAll(lista);

        } catch (Exception e) {

            e.printStackTrace();
            Alerta.mostrarAlerta(stage, "Erro ao carregar bancos.");

        }

    }

}
