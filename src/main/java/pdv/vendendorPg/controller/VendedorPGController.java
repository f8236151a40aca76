/*
 * Drives a seller-picker window: it loads sellers into a table, filters the table live from the
 * text field, and closes the window once a choice is made. The caller reads the choice through
 * getVendedor: the selected row, an empty Vendedorpg after F1, or null after Escape or closing
 * without a choice. initialize must run retornaVendedor before any typing, because the filter
 * listener writes to the listaFiltrada it creates.
 */
package pdv.vendendorPg.controller;

import conexao.ConexaoBD;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.fxml.FXML;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.input.KeyCode;
import javafx.scene.input.MouseButton;
import javafx.stage.Stage;

import java.util.regex.Pattern;

import pdv.vendendorPg.model.Vendedorpg;

public class VendedorPGController {
    @FXML
    private TextField txCLiente;
    @FXML
    private TableView<Vendedorpg> tabela;
    @FXML
    private Label jLabel2;

    /**
     * lista holds every loaded row; the table shows listaFiltrada, which wraps it, so filtering
     * never removes rows from lista.
     */
    private final ObservableList<Vendedorpg> lista = FXCollections.observableArrayList();
    private FilteredList<Vendedorpg> listaFiltrada;

    private Stage stage;
    private Vendedorpg vendedorSelecionado;

    @FXML
    public void initialize() {
        // The scene and window are not attached yet while FXML initializes, so the stage is
        // captured on a later pulse; until then fechar does nothing.
        Platform.runLater(() -> stage = (Stage) txCLiente.getScene().getWindow());

        inicializarTabela();
        retornaVendedor();
        configurarFiltro();
        atalhos();
    }

    private void inicializarTabela() {

        tabela.getColumns().clear();

        TableColumn<Vendedorpg, Integer> colId = new TableColumn<>("ID");
        TableColumn<Vendedorpg, String> colNome = new TableColumn<>("Vendedor");

        // PropertyValueFactory resolves these names to id/nome properties or getId/getNome on
        // Vendedorpg, so renaming them there empties the columns.
        colId.setCellValueFactory(new PropertyValueFactory<>("id"));
        colNome.setCellValueFactory(new PropertyValueFactory<>("nome"));

        colNome.setPrefWidth(420);
        colId.setPrefWidth(80);

        tabela.getColumns().addAll(colId, colNome);
        tabela.setColumnResizePolicy(TableView.UNCONSTRAINED_RESIZE_POLICY);
    }

    private void pesquisar() {
        vendedorSelecionado = tabela.getSelectionModel().getSelectedItem();

        // Enter or double-click with no row selected leaves the window open.
        if (vendedorSelecionado != null) {
            fechar();
        }
    }

    private void cancelar() {
        vendedorSelecionado = null;
        fechar();
    }

    private void limparVendedor() {
        // An empty Vendedorpg gives the caller a non-null result that differs from cancelling,
        // which yields null.
        vendedorSelecionado = new Vendedorpg();
        fechar();
    }

    public Vendedorpg getVendedor() {
        return vendedorSelecionado;
    }

    private void fechar() {
        if (stage != null) {
            stage.close();
        }
    }

    /* ================= DADOS ================= */
    private void retornaVendedor() {
        lista.clear();

        try {
            try (ConexaoBD connection = new ConexaoBD()) {
                String sql = """
                            SELECT id_funcionario, nome
                            FROM tbl_funcionario
                            WHERE vendedor = 1
                            ORDER BY nome
                        """;
                connection.codSQL(sql);

                while (connection.rs.next()) {
                    lista.add(new Vendedorpg(
                            connection.rs.getInt("id_funcionario"),
                            connection.rs.getString("nome")));
                }
            }

        } catch (Exception e) {
            // On failure the table still gets a filtered list, left empty because lista was
            // cleared first.
            e.printStackTrace();
        }

        listaFiltrada = new FilteredList<>(lista, p -> true);
        tabela.setItems(listaFiltrada);
    }

    /* ================= ATALHOS ================= */
    private void atalhos() {
        // The scene-wide Escape handler is deferred because the scene does not exist yet during
        // initialize.
        Platform.runLater(() -> {
            Scene scene = txCLiente.getScene();
            if (scene != null) {
                scene.setOnKeyPressed(e -> {
                    if (e.getCode() == KeyCode.ESCAPE) {
                        cancelar();
                    }
                });
            }
        });

        // txCLiente
        txCLiente.setOnKeyPressed(e -> {
            if (e.getCode() == KeyCode.ESCAPE) {
                cancelar();
                // Consuming stops the event from bubbling to the scene handler, which would call
                // cancelar a second time.
                e.consume();
            }
            if (e.getCode() == KeyCode.F1) {
                limparVendedor();
                e.consume();
            }
            if (e.getCode() == KeyCode.ENTER ||
                    e.getCode() == KeyCode.DOWN) {

                // Enter or Down hands focus to the first row so the user can confirm with Enter;
                // an empty table leaves focus in the field.
                if (!tabela.getItems().isEmpty()) {
                    tabela.requestFocus();
                    tabela.getSelectionModel().select(0);
                }
                e.consume();
            }
        });

        // tabela
        tabela.setOnKeyPressed(e -> {
            if (e.getCode() == KeyCode.ENTER) {
                pesquisar();
                e.consume();
            }
        });

        // duplo clique
        tabela.setOnMouseClicked(e -> {
            if (e.getButton() == MouseButton.PRIMARY &&
                    e.getClickCount() == 2) {
                pesquisar();
            }
        });
    }

    /* ================= FILTRO ================= */
    private void configurarFiltro() {

        txCLiente.textProperty().addListener((obs, old, txt) -> {

            String filtro = txt.toUpperCase()
                    .replace(".", "")
                    .replace("-", "")
                    .replace("/", "");

            if (filtro.isEmpty()) {
                listaFiltrada.setPredicate(v -> true);
                return;
            }
            // Each space splits the text into literal pieces that must appear in that order with
            // anything between: "jo si" becomes \QJO\E.*\QSI\E and matches "JOAO SILVA".
            String regex = Pattern.quote(filtro).replace(" ", "\\E.*\\Q");

            // A row also passes when its id's decimal text contains the filter, so "12" matches
            // ids 12 and 312.
            listaFiltrada.setPredicate(v ->
                    v.getNome().toUpperCase().matches(".*" + regex + ".*") ||
                            String.valueOf(v.getId()).contains(filtro));
        });
    }
}
