/*
 * Manages the group list shown in the "Grupos" window. The table is bound to listaGrupos, and a
 * context menu offers new, edit and delete actions. Each action goes through GrupoService and then
 * reloads the whole list from the service, sorted by name. Names entered are trimmed, upper-cased
 * and must be longer than one character. When the service reports no groups, a "NOVO GRUPO" entry
 * is inserted so the list is never empty.
 */
package cadastro.configurarsubproduto.controller;

import norvotor.ui.util.JanelaAuxiliar;

import cadastro.configurarsubproduto.model.Grupo;
import cadastro.configurarsubproduto.service.GrupoService;

import java.util.Optional;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextInputDialog;
import javafx.scene.control.cell.PropertyValueFactory;

public class GrupoController {

    //ROOT LAYOUT
    @FXML private TableView<Grupo> tblGrupo;
    @FXML private TableColumn<Grupo, String> colGrupo;
    @FXML private Label lbInfo;

    // MENU
    @FXML private ContextMenu ctxMenu;
    @FXML private MenuItem miNovo;
    @FXML private MenuItem miAlterar;
    @FXML private MenuItem miDeletar;

    private final ObservableList<Grupo> listaGrupos = FXCollections.observableArrayList();
    private final GrupoService service = new GrupoService();

    @FXML
    public void initialize() {
        configurarTabela();
        configurarMenu();
        carregarGrupos();

    }

    private void configurarTabela() {
        colGrupo.setCellValueFactory(new PropertyValueFactory<>("grupo"));
        tblGrupo.setItems(listaGrupos);

    }

    private void configurarMenu() {

        // The menu and its handlers are built here only when FXML did not inject ctxMenu;
        // otherwise this method wires nothing.
        if (ctxMenu == null) {
            ctxMenu = new ContextMenu();
            miNovo = new MenuItem("Novo");
            miAlterar = new MenuItem("Alterar");
            miDeletar = new MenuItem("Deletar");

            ctxMenu.getItems().addAll(miNovo, miAlterar, miDeletar);
            tblGrupo.setContextMenu(ctxMenu);

            miNovo.setOnAction(e -> onNovo());
            miAlterar.setOnAction(e -> onAlterar());
            miDeletar.setOnAction(e -> onDeletar());
        }
    }

    private void carregarGrupos() {

        listaGrupos.clear();

        // Guarantees at least one group by inserting a placeholder whenever the service reports
        // none.
        if (!service.existeAlgumGrupo()) {
            service.inserir("NOVO GRUPO");
        }

        listaGrupos.addAll(service.buscarTodosOrdenadoPorNome());
    }

    @FXML
    private void onNovo() {
        TextInputDialog dialog = new TextInputDialog();
        dialog.setTitle("Novo grupo");
        dialog.setHeaderText(null);
        dialog.setContentText("Novo grupo:");

        JanelaAuxiliar.prepararDialogoComEscalaDaOrigem(dialog, tblGrupo.getScene().getWindow());

        Optional<String> result = dialog.showAndWait();
        if (result.isEmpty()) return;

        String valor = result.get();
        // After trimming, names of one character or less are ignored, so "A" or "  " add nothing.
        if (valor == null || valor.trim().length() <= 1) return;

        String nome = valor.trim().toUpperCase();

        service.inserir(nome);
        carregarGrupos();

    }

    @FXML
    private void onAlterar() {
        Grupo selecionado = tblGrupo.getSelectionModel().getSelectedItem();
        if (selecionado == null) return;

        String atual = selecionado.getGrupo();

        TextInputDialog dialog = new TextInputDialog(atual);
        dialog.setTitle("Editar grupo");
        dialog.setHeaderText(null);
        dialog.setContentText("Editar grupo:");

        JanelaAuxiliar.prepararDialogoComEscalaDaOrigem(dialog, tblGrupo.getScene().getWindow());


        Optional<String> result = dialog.showAndWait();
        if (result.isEmpty()) return;

        String valor = result.get();
        if (valor == null || valor.trim().length() <= 1) return;

        String novoNome = valor.trim().toUpperCase();

        // The rename is keyed by the old name, read before the dialog opened.
        service.atualizarNome(atual, novoNome);
        carregarGrupos();

    }

    @FXML
    private void onDeletar() {
        Grupo selecionado = tblGrupo.getSelectionModel().getSelectedItem();
        if (selecionado == null) return;

        String nome = selecionado.getGrupo();

        Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
        alert.setTitle("Deletar grupo");
        alert.setHeaderText(null);
        alert.setContentText("Deseja deletar o grupo " + nome + "?");


        JanelaAuxiliar.prepararDialogoComEscalaDaOrigem(alert, tblGrupo.getScene().getWindow());

        Optional<ButtonType> result = alert.showAndWait();
        // Only an explicit OK deletes; Cancel or closing the dialog leaves the group.
        if (result.isEmpty() || result.get() != ButtonType.OK) return;

        service.deletarPorNome(nome);
        carregarGrupos();

    }

}
