/*
 * Dialog controller that builds a list of seal numbers in a table. inicializar takes the caller's
 * list and shows its entries, and each number typed in is trimmed, lower-cased and appended both
 * to that list and to the table. Because the caller's list object itself is modified, the caller
 * sees the additions after the dialog closes.
 */
package financeiro.nfc.controller;

import norvotor.ui.util.Alerta;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.stage.Window;

public class VolumeTransportadoController {

    @FXML
    private TextField txNLacre;
    @FXML
    private Button bAdd;
    @FXML
    private TableView<String> tabelaLacre;
    @FXML
    private TableColumn<String, String> colunaItem;
    @FXML
    private TableColumn<String, String> colunaNumeroLacre;

    private final ObservableList<String> lacresTabela = FXCollections.observableArrayList();
    private List<String> lacresOriginais = new ArrayList<>();

    @FXML
    private void initialize() {
        // The item number is the first position of the value plus one, so equal values share a
        // number: ["a","b","a"] shows 1, 2, 1.
        colunaItem.setCellValueFactory(cell -> new ReadOnlyStringWrapper(String.valueOf(tabelaLacre.getItems().indexOf(cell.getValue()) + 1)));
        colunaNumeroLacre.setCellValueFactory(cell -> new ReadOnlyStringWrapper(cell.getValue()));
        tabelaLacre.setItems(lacresTabela);

        bAdd.setOnAction(e -> adicionarLacre());
        // Pressing Enter in the field adds the seal just like the button does.
        txNLacre.setOnAction(e -> adicionarLacre());
        txNLacre.focusedProperty().addListener((obs, antigo, focado) -> {
            if (focado) {
                txNLacre.selectAll();
            }
        });
    }

    public void inicializar(List<String> lacres) {
        // Keeps the caller's own list rather than a copy; when null is passed, additions go to a
        // new list that the caller cannot reach.
        this.lacresOriginais = lacres == null ? new ArrayList<>() : lacres;
        lacresTabela.setAll(lacresOriginais);
        txNLacre.requestFocus();
    }

    private void adicionarLacre() {
        String lacre = txNLacre == null || txNLacre.getText() == null ? "" : txNLacre.getText().trim();
        // Blank input is refused with an alert and nothing is added.
        if (lacre.isBlank()) {
            Alerta.mostrarAlerta(owner(), "Atenção", "Informe o número do lacre");
            txNLacre.requestFocus();
            return;
        }

        // Locale.ROOT keeps the lower-casing independent of the machine's default locale.
        lacre = lacre.toLowerCase(Locale.ROOT);

        lacresOriginais.add(lacre);
        lacresTabela.add(lacre);
        txNLacre.clear();
        txNLacre.requestFocus();
    }

    private Window owner() {
        if (tabelaLacre != null && tabelaLacre.getScene() != null) {
            return tabelaLacre.getScene().getWindow();
        }
        // With no scene yet, alerts are shown without an owner window.
        return null;
    }
}
