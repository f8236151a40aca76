/*
 * Controller for a two-list column picker. A caller loads the available names with
 * setColunasDisponiveis and registers setCallback. The user moves names between the lists with
 * buttons or double clicks. confirmar turns the chosen list, in its order, into ColunaSelecionada
 * items, hands them to the callback, then closes and unregisters the window.
 */
package administrativo.importaDados.DefinirColunasGlobal.controller;

import administrativo.importaDados.importaProduto.model.ColunaSelecionada;

import norvotor.ui.util.JanelaAuxiliar;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.ListView;
import javafx.stage.Stage;

/**
 * Tela comum às importações: o usuário escolhe, na ordem das colunas da planilha, quais campos
 * ela traz. A posição na lista escolhida é a ordemColuna entregue ao callback.
 */
public class DefinirColunasController {

    @FXML private ListView<String> listaDisponiveis;
    @FXML private ListView<String> listaSelecionadas;
    @FXML private Button btAdicionar;
    @FXML private Button btRemover;
    @FXML private Button btConfirmar;

    /**
     * May be null, in which case confirming just closes the window.
     */
    private Consumer<List<ColunaSelecionada>> callback;

    @FXML
    private void initialize() {
        btAdicionar.setOnAction(e -> adicionar());
        btRemover.setOnAction(e -> remover());
        btConfirmar.setOnAction(e -> confirmar());
        // A double click does the same as the matching button, acting on the currently selected
        // item.
        listaDisponiveis.setOnMouseClicked(e -> {
            if (e.getClickCount() == 2) adicionar();
        });
        listaSelecionadas.setOnMouseClicked(e -> {
            if (e.getClickCount() == 2) remover();
        });
    }

    public void setColunasDisponiveis(List<String> colunas) {
        // The chosen list is cleared first, so loading new columns never mixes with an earlier
        // choice.
        listaSelecionadas.getItems().clear();
        listaDisponiveis.getItems().setAll(colunas);
    }

    public void setCallback(Consumer<List<ColunaSelecionada>> callback) {
        this.callback = callback;
    }

    private void adicionar() {
        String coluna = listaDisponiveis.getSelectionModel().getSelectedItem();
        if (coluna != null) {
            // remove(Object) takes the first equal entry, so two identical names move one at a
            // time.
            listaDisponiveis.getItems().remove(coluna);
            listaSelecionadas.getItems().add(coluna);
        }
    }

    private void remover() {
        String coluna = listaSelecionadas.getSelectionModel().getSelectedItem();
        if (coluna != null) {
            listaSelecionadas.getItems().remove(coluna);
            // A returned column goes to the end of the available list, not back to its former
            // position.
            listaDisponiveis.getItems().add(coluna);
        }
    }

    private void confirmar() {
        // With nothing chosen, the callback is not called and the window stays open.
        if (listaSelecionadas.getItems().isEmpty()) {
            return;
        }
        if (callback != null) {
            callback.accept(colunasSelecionadas(listaSelecionadas.getItems()));
        }
        // The callback has already run by this point, so the window closes only after the caller
        // has the columns.
        if (btConfirmar.getScene() != null && btConfirmar.getScene().getWindow() instanceof Stage janela) {
            janela.close();
            JanelaAuxiliar.removerRegistro(janela);
        }
    }

    /**
     * Positions start at zero in list order: ["Nome", "NCM"] gives (0, "Nome") and (1, "NCM").
     */
    static List<ColunaSelecionada> colunasSelecionadas(List<String> nomes) {
        List<ColunaSelecionada> colunas = new ArrayList<>();
        for (int i = 0; i < nomes.size(); i++) {
            colunas.add(new ColunaSelecionada(i, nomes.get(i)));
        }
        return colunas;
    }
}
