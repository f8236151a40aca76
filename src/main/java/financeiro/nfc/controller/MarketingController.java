/*
 * Keeps a table of CNPJ and login pairs stored in tbl_marketing. On initialization the columns and
 * events are wired, and every row is read into the observable list that backs the table. The add
 * button inserts the typed pair, and the context-menu item deletes the selected row by its id.
 * Each write is followed by a full reload, so the table mirrors the database. Every query opens
 * its own connection through ConexaoBD and closes it with try-with-resources, and any failure is
 * reported through an alert owned by owner().
 */
package financeiro.nfc.controller;

import norvotor.ui.util.Alerta;

import conexao.ConexaoBD;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.MouseButton;
import javafx.stage.Stage;
import javafx.stage.Window;

public class MarketingController {

    @FXML
    private ContextMenu jPopupMenu1;
    @FXML
    private MenuItem jMenuItem1;
    @FXML
    private ScrollPane jScrollPane1;
    @FXML
    private TableView<MarketingLinha> jTable1;
    @FXML
    private TableColumn<MarketingLinha, String> colunaId;
    @FXML
    private TableColumn<MarketingLinha, String> colunaCnpj;
    @FXML
    private TableColumn<MarketingLinha, String> colunaLogin;
    @FXML
    private Label jLabel1;
    @FXML
    private TextField txCNPJ;
    @FXML
    private Label jLabel2;
    @FXML
    private TextField txLogin;
    @FXML
    private Button jButton1;

    /**
     * Backing list shared by the table and carregar; carregar clears and refills it, so rows are
     * replaced, never merged.
     */
    private final ObservableList<MarketingLinha> dados = FXCollections.observableArrayList();
    /**
     * Optional; when it is unset, alerts fall back to the table's window.
     */
    private Stage stage;

    @FXML
    private void initialize() {
        inicializarTabela();
        inicializarEventos();
        carregar();
    }

    public void setStage(Stage stage) {
        this.stage = stage;
    }

    private void inicializarTabela() {
        colunaId.setCellValueFactory(cell -> new ReadOnlyStringWrapper(String.valueOf(cell.getValue().id())));
        colunaCnpj.setCellValueFactory(cell -> new ReadOnlyStringWrapper(cell.getValue().cnpj()));
        colunaLogin.setCellValueFactory(cell -> new ReadOnlyStringWrapper(cell.getValue().login()));

        // The id column stays in the table but is hidden at zero width, so each row keeps its
        // database key for deletion without showing it.
        colunaId.setVisible(false);
        colunaId.setMinWidth(0);
        colunaId.setPrefWidth(0);
        colunaId.setMaxWidth(0);

        jTable1.setItems(dados);
        jTable1.setContextMenu(jPopupMenu1);
        // Pressing either the primary or the secondary button on a filled row selects it first, so
        // a right click opens the context menu with the row under the pointer selected and the
        // delete acts on that row; presses on empty rows change nothing.
        jTable1.setRowFactory(table -> {
            TableRow<MarketingLinha> linha = new TableRow<>();
            linha.setOnMousePressed(event -> {
                if (!linha.isEmpty() && (event.getButton() == MouseButton.PRIMARY
                        || event.getButton() == MouseButton.SECONDARY)) {
                    jTable1.getSelectionModel().select(linha.getIndex());
                }
            });
            return linha;
        });
    }

    private void inicializarEventos() {
        // Enter on the button also adds, and Enter in the CNPJ and login fields moves focus step
        // by step toward the button.
        jButton1.setOnAction(e -> add());
        jButton1.setOnKeyPressed(e -> {
            if (e.getCode() == KeyCode.ENTER) {
                add();
            }
        });

        txCNPJ.setOnKeyPressed(e -> {
            if (e.getCode() == KeyCode.ENTER) {
                txLogin.requestFocus();
            }
        });
        txLogin.setOnKeyPressed(e -> {
            if (e.getCode() == KeyCode.ENTER) {
                jButton1.requestFocus();
            }
        });

        // On focus loss the CNPJ drops "/", "." and "-", e.g. 12.345.678/0001-90 becomes
        // 12345678000190, which has the 14 characters add requires.
        txCNPJ.focusedProperty().addListener((obs, antigo, focado) -> {
            if (!focado) {
                txCNPJ.setText(txCNPJ.getText().replace("/", "").replace(".", "").replace("-", ""));
            }
        });

        // Single quotes are removed from the login when it loses focus.
        txLogin.focusedProperty().addListener((obs, antigo, focado) -> {
            if (!focado) {
                txLogin.setText(txLogin.getText().replace("'", ""));
            }
        });

        jMenuItem1.setOnAction(e -> deletarSelecionado());
    }

    private void carregar() {
        // Cleared first; if the query fails midway, the list keeps only the rows read before the
        // error.
        dados.clear();
        try (Connection cx = new ConexaoBD().conexao_2;
                PreparedStatement ps = cx.prepareStatement("select * from tbl_marketing");
                ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                // Null CNPJ or login values become empty strings through texto, so cells never
                // receive null.
                dados.add(new MarketingLinha(
                        rs.getInt("id_marketing"),
                        texto(rs.getString("cnpj")),
                        texto(rs.getString("login"))));
            }
        } catch (Exception e) {
            Alerta.mostrarAlerta(owner(), e.getMessage());
        }
    }

    private boolean add() {
        // Repeats the focus-loss stripping so the length check does not depend on a field having
        // lost focus first.
        sanitizarCampos();
        // Only the length is checked: a 14-character value passes whatever its characters, while
        // 13 or 15 show the alert and return false without touching the database.
        if (txCNPJ.getText().length() != 14) {
            Alerta.mostrarAlerta(owner(), "Informe o CNPJ");
            txCNPJ.requestFocus();
            return false;
        }
        if (txLogin.getText().isEmpty()) {
            Alerta.mostrarAlerta(owner(), "Informe o Nome do usuário");
            txLogin.requestFocus();
            return false;
        }

        try (Connection cx = new ConexaoBD().conexao_2;
                PreparedStatement ps = cx.prepareStatement("insert into tbl_marketing (cnpj, login) values (?,?)")) {
            ps.setString(1, txCNPJ.getText());
            ps.setString(2, txLogin.getText());
            ps.executeUpdate();
            // Reload so the new row appears with the id the database assigned.
            carregar();
            // True only when the insert ran; validation failures and database errors return false.
            return true;
        } catch (Exception e) {
            Alerta.mostrarAlerta(owner(), e.getMessage());
            return false;
        }
    }

    private void deletarSelecionado() {
        MarketingLinha selecionado = jTable1.getSelectionModel().getSelectedItem();
        // With nothing selected the menu item does nothing.
        if (selecionado == null) {
            return;
        }
        try (Connection cx = new ConexaoBD().conexao_2;
                PreparedStatement ps = cx.prepareStatement("delete from tbl_marketing where id_marketing = ?")) {
            ps.setInt(1, selecionado.id());
            ps.executeUpdate();
            carregar();
        } catch (Exception e) {
            Alerta.mostrarAlerta(owner(), e.getMessage());
        }
    }

    private void sanitizarCampos() {
        txCNPJ.setText(txCNPJ.getText().replace("/", "").replace(".", "").replace("-", ""));
        txLogin.setText(txLogin.getText().replace("'", ""));
    }

    private String texto(String valor) {
        return valor == null ? "" : valor;
    }

    /**
     * Alert owner: the injected stage if set, otherwise the table's current window, or null when
     * the table is not yet in a scene.
     */
    private Window owner() {
        if (stage != null) {
            return stage;
        }
        if (jTable1 != null && jTable1.getScene() != null) {
            return jTable1.getScene().getWindow();
        }
        return null;
    }

    /**
     * Immutable row snapshot; id is the key deletarSelecionado uses, while cnpj and login only
     * feed the visible columns.
     */
    private record MarketingLinha(int id, String cnpj, String login) {
    }
}
