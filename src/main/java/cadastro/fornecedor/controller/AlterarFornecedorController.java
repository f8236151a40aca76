/*
 * JavaFX controller for a supplier lookup window. carregarTabela reads tbl_fornecedorpj rows of
 * one status into listaBase, which a single FilteredList wraps and shows in the table. The text
 * field narrows rows by id, name, CNPJ or phone, and the checkbox switches between the active and
 * deleted sets and reloads. A double click or the context menu either returns the selected row to
 * the retornoFornecedor callback or opens the registration form in edit or delete mode, whose
 * result is mapped and forwarded. Returning a supplier closes this window and refocuses dStage.
 */
package cadastro.fornecedor.controller;

import norvotor.ui.responsivo.AlraResponsivo;
import norvotor.ui.util.Alerta;
import norvotor.ui.util.JanelaAuxiliar;

import cadastro.clientepf.model.FornecedorObjeto;
import cadastro.fornecedor.model.FornecedorTabela;

import conexao.ConexaoBD;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Objects;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.fxml.FXML;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.input.MouseButton;
import javafx.scene.layout.AnchorPane;
import javafx.stage.Stage;
import javafx.stage.Window;

public class AlterarFornecedorController {

    @FXML
    private AnchorPane root;
    @FXML
    private TextField txNome;
    @FXML
    private CheckBox jCheckBoxDeletado;

    @FXML
    private Button btAddFornecedor;
    @FXML
    private TableView<FornecedorTabela> jTabela;
    @FXML
    private Label txItens;

    /**
     * dStage is only refocused after this window closes; stage owns auxiliary windows and alerts
     * and is replaced whenever the table's scene gets a Stage window.
     */
    private Stage dStage;
    private Stage stage;
    private int id;
    /**
     * Only ever 0 or 1, following the checkbox; it selects the SQL status and whether the form
     * opens in edit or delete mode.
     */
    private int deletado = 0;
    private boolean abrirJanelaAlteracao = true;
    private Consumer<FornecedorObjeto> retornoFornecedor;

    /**
     * listaBase is refilled in place on every load, so the FilteredList wrapping it stays bound to
     * the table.
     */
    private ObservableList<FornecedorTabela> listaBase = FXCollections.observableArrayList();
    private FilteredList<FornecedorTabela> listaFiltrada;
    private Scene cenaComAjusteResponsivo;

    /**
     * inicializarTabela runs before carregarTabela because it clears the table items, which become
     * listaFiltrada only on the first load; the text listener set up earlier returns early until
     * then.
     */
    @FXML
    public void initialize() {
        observarJanela();
        inicializarTabela();
        iniciarEventos();
        carregarTabela();
    }

    public void setStage(Stage stage) {
        this.stage = stage;
    }

    public void setAbrirJanelaAlteracao(boolean abrirJanelaAlteracao) {
        this.abrirJanelaAlteracao = abrirJanelaAlteracao;
    }

    public void setRetornoFornecedor(Consumer<FornecedorObjeto> retornoFornecedor) {
        this.retornoFornecedor = retornoFornecedor;
    }

    public void setGridStage(Stage gridStage) {
        dStage = gridStage;
    }

    /**
     * Covers both cases: a scene that is already attached, and one attached later, which is usual
     * during initialize.
     */
    private void observarJanela() {
        if (jTabela.getScene() != null) {
            registrarCena(jTabela.getScene());
        }

        jTabela.sceneProperty().addListener((obs, oldScene, newScene) -> registrarCena(newScene));
    }

    /**
     * Each new scene adds another window listener, so stage follows the latest Stage shown.
     */
    private void registrarCena(Scene scene) {
        if (scene == null) {
            return;
        }

        registrarAjusteResponsivoDoBotaoCadastrar(scene);

        Window window = scene.getWindow();
        if (window instanceof Stage stageAtual) {
            stage = stageAtual;
        }

        scene.windowProperty().addListener((obs, oldWindow, newWindow) -> {
            if (newWindow instanceof Stage stageAtual) {
                stage = stageAtual;
            }
        });
    }

    /**
     * The identity check registers the height reset only once per scene; it runs once through
     * runLater and is also handed to AlraResponsivo for that scene's root.
     */
    private void registrarAjusteResponsivoDoBotaoCadastrar(Scene scene) {
        if (scene == cenaComAjusteResponsivo) {
            return;
        }

        cenaComAjusteResponsivo = scene;
        AlraResponsivo.registrarAjustePosterior(scene.getRoot(), this::restaurarAlturaNaturalDoBotaoCadastrar);
        Platform.runLater(this::restaurarAlturaNaturalDoBotaoCadastrar);
    }

    private void restaurarAlturaNaturalDoBotaoCadastrar() {
        if (btAddFornecedor == null) {
            return;
        }
        // NEGATIVE_INFINITY is Region.USE_PREF_SIZE, so the minimum height follows the button's
        // preferred height.
        btAddFornecedor.setMinHeight(Double.NEGATIVE_INFINITY);
        btAddFornecedor.requestLayout();
    }

    private void inicializarTabela() {
        // Columns are rebuilt in code, so any columns defined in the FXML are discarded.
        jTabela.getColumns().clear();

        TableColumn<FornecedorTabela, Integer> colId = new TableColumn<>("ID");
        TableColumn<FornecedorTabela, String> colNome = new TableColumn<>("Nome / Fantasia");
        TableColumn<FornecedorTabela, String> colCnpj = new TableColumn<>("CNPJ");
        TableColumn<FornecedorTabela, String> colTel1 = new TableColumn<>("Telefone 1");
        TableColumn<FornecedorTabela, String> colTel2 = new TableColumn<>("Telefone 2");

        // Each name resolves to a property or getter on FornecedorTabela, for example "telefone1"
        // to getTelefone1.
        colId.setCellValueFactory(new PropertyValueFactory<>("id"));
        colNome.setCellValueFactory(new PropertyValueFactory<>("nome"));
        colCnpj.setCellValueFactory(new PropertyValueFactory<>("cnpj"));
        colTel1.setCellValueFactory(new PropertyValueFactory<>("telefone1"));
        colTel2.setCellValueFactory(new PropertyValueFactory<>("telefone2"));

        colId.setPrefWidth(80);
        colNome.setPrefWidth(420);
        colCnpj.setPrefWidth(180);
        colTel1.setPrefWidth(160);
        colTel2.setPrefWidth(160);

        jTabela.getColumns().addAll(colId, colNome, colCnpj, colTel1, colTel2);

        // Preferred widths total 980 px and are not squeezed to fit, so narrow windows scroll
        // horizontally.
        jTabela.setColumnResizePolicy(TableView.UNCONSTRAINED_RESIZE_POLICY);
        jTabela.getItems().clear();

        jTabela.getSelectionModel().setSelectionMode(SelectionMode.SINGLE);
        jTabela.setRowFactory(tv -> {
            TableRow<FornecedorTabela> row = new TableRow<>();
            row.setOnMouseClicked(e -> {
                // Only a primary double click on a row holding data acts; clicks on filler rows
                // below the data are ignored.
                if (e.getButton() == MouseButton.PRIMARY && e.getClickCount() == 2 && !row.isEmpty()) {
                    atualizar();
                }
            });
            return row;
        });

        // The menu acts on the current selection; atualizar does nothing when no row is selected.
        MenuItem atualizar = new MenuItem("Atualizar");
        atualizar.setOnAction(e -> atualizar());
        jTabela.setContextMenu(new ContextMenu(atualizar));
    }

    /**
     * Whatever the form returns goes through fornecedorRetornoLegado and then retornarFornecedor,
     * which closes this window.
     */
    private void iniciarCadastro() {
        JanelaAuxiliar janelaAuxiliar = new JanelaAuxiliar(stage);
        try {
            janelaAuxiliar.<CadastroFornecedorController>showComEscalaDaOrigem("Cadastro de fornecedor", "/fxml/cadastro/cliente/fornecedor.fxml", c -> {
                c.setRetornoFornecedor(fornecedor -> retornarFornecedor(fornecedorRetornoLegado(fornecedor)));
            });
        } catch (Exception ex) {
            Alerta.mostrarAlerta(janelaAtual(), ex.getMessage());
        }
    }

    private void iniciarEventos() {
        btAddFornecedor.setOnAction(e -> iniciarCadastro());

        // Status
        jCheckBoxDeletado.setOnAction(e -> {
            // Reloading is required because statusFiltro, and so the SQL parameter, depends on
            // deletado.
            if (jCheckBoxDeletado.isSelected()) {
                deletado = 1;
            } else {
                deletado = 0;
            }
            carregarTabela();
        });

        // The predicate is rebuilt on every keystroke from the normalized text; an empty filter
        // shows all rows, and the count label is updated afterwards.
        txNome.textProperty().addListener((obs, old, txt) -> {
            if (listaFiltrada == null) {
                return;
            }
            String filtro = normalizarFiltro(txt);
            listaFiltrada.setPredicate(f -> {
                if (filtro.isEmpty()) {
                    return true;
                }
                return correspondeFiltro(f, filtro);
            });
            txItens.setText(listaFiltrada.size() + " itens");
        });
    }

    /**
     * listaBase is emptied before the query, so a failed load leaves the table empty. The
     * connection is closed by try-with-resources.
     */
    private void carregarTabela() {
        listaBase.clear();

        final String SQL = sqlCarregarTabela();

        try (Connection cx = new ConexaoBD().conexao_2) {
            PreparedStatement ps = cx.prepareStatement(SQL);
            ps.setInt(1, statusFiltro());
            ResultSet rs = ps.executeQuery();

            while (rs.next()) {
                FornecedorTabela item = new FornecedorTabela();
                item.setId(rs.getInt("id_fornecedorpj"));
                item.setNome(rs.getString("fantasia"));
                item.setCnpj(rs.getString("cnpj"));
                item.setTelefone1(rs.getString("tel1"));
                item.setTelefone2(rs.getString("tel2"));
                listaBase.add(item);
            }

            // Created only on the first successful load; later loads reuse it, so the predicate
            // from the text field also applies to the new rows.
            if (listaFiltrada == null) {
                listaFiltrada = new FilteredList<>(listaBase, p -> true);
                jTabela.setItems(listaFiltrada);
            }

            txItens.setText(listaFiltrada.size() + " itens");
            jTabela.getSelectionModel().clearSelection();

        } catch (Exception e) {
            mostrarErroCarregamento(e);
        }
    }

    private void atualizar() {
        JanelaAuxiliar janelaAuxiliar = new JanelaAuxiliar(stage);

        FornecedorTabela selecionado = jTabela.getSelectionModel().getSelectedItem();
        if (selecionado == null) {
            return;
        }
        // In selection mode the row is returned directly and no form opens.
        if (!abrirJanelaAlteracao) {
            retornarFornecedor(fornecedorRetornoTabela(selecionado));
            return;
        }

        // Stored in a field because the form setup lambdas below read it.
        id = selecionado.getId();

        // deletado 0 opens the form through altCadastro and 1 through delCadastro, each on the
        // stored id.
        if (deletado == 0) {
            try {
                janelaAuxiliar.<CadastroFornecedorController>showComEscalaDaOrigem("Cadastro de fornecedor", "/fxml/cadastro/cliente/fornecedor.fxml", c -> {
                    c.setRetornoFornecedor(fornecedor -> retornarFornecedor(fornecedorRetornoLegado(fornecedor)));
                    c.altCadastro(id);
                });
            } catch (Exception e) {
                Alerta.mostrarAlerta(janelaAtual(), e.getMessage());
            }
        } else if (deletado == 1) {
            try {
                janelaAuxiliar.<CadastroFornecedorController>showComEscalaDaOrigem("Cadastro de fornecedor", "/fxml/cadastro/cliente/fornecedor.fxml", c -> {
                    c.setRetornoFornecedor(fornecedor -> retornarFornecedor(fornecedorRetornoLegado(fornecedor)));
                    c.delCadastro(id);
                });
            } catch (Exception e) {
                Alerta.mostrarAlerta(janelaAtual(), e.getMessage());
            }
        }
    }

    /**
     * Only a Stage is closed; dStage is focused whether or not a window was found.
     */
    private void fechar() {
        Window window = janelaAtual();
        if (window instanceof Stage stageAtual) {
            stageAtual.close();
        }
        if (dStage != null) {
            dStage.requestFocus();
        }
    }

    /**
     * The window closes before the callback runs, so the callback sees this window already gone.
     */
    private void retornarFornecedor(FornecedorObjeto fornecedor) {
        fechar();
        if (retornoFornecedor != null) {
            retornoFornecedor.accept(fornecedor);
        }
    }

    /**
     * Falls back from stage to the window of root's scene, then of the table's scene; it returns
     * null when none is attached yet.
     */
    private javafx.stage.Window janelaAtual() {
        if (stage != null) {
            return stage;
        }
        if (root != null && root.getScene() != null) {
            return root.getScene().getWindow();
        }
        if (jTabela != null && jTabela.getScene() != null) {
            return jTabela.getScene().getWindow();
        }
        return null;
    }

    /**
     * Without a window to own an alert, the message or the exception goes to stderr and the count
     * shows "0 itens".
     */
    private void mostrarErroCarregamento(Exception e) {
        String mensagem = e.getMessage();
        if (janelaAtual() == null) {
            System.err.println(mensagem != null ? mensagem : e);
            txItens.setText("0 itens");
            return;
        }
        Alerta.mostrarAlerta(janelaAtual(), mensagem);
    }

    /**
     * Deleted mode queries status 0; every other case queries status 1.
     */
    private int statusFiltro() {
        return deletado == 1 ? 0 : 1;
    }

    /**
     * Row id 300000 is always excluded, whatever the status. carregarTabela reads the columns
     * id_fornecedorpj, fantasia, cnpj, tel1 and tel2.
     */
    static String sqlCarregarTabela() {
        return "SELECT *\n"
                + "FROM tbl_fornecedorpj\n"
                + "WHERE status = ?\n"
                + "  AND id_fornecedorpj <> 300000\n";
    }

    /**
     * Null becomes "", and the text is upper-cased, stripped of '/', '.' and '-', then trimmed;
     * inner spaces stay. Example: "12.345.678/0001-90" becomes "12345678000190".
     */
    static String normalizarFiltro(String texto) {
        return Objects.toString(texto, "")
                .toUpperCase()
                .replace("/", "")
                .replace(".", "")
                .replace("-", "")
                .trim();
    }

    /**
     * A null supplier or an empty filter matches everything. Null fields normalize to "", which
     * cannot contain a non-empty filter. Example: filter "0001" matches the CNPJ
     * 12.345.678/0001-90.
     */
    static boolean correspondeFiltro(FornecedorTabela fornecedor, String filtroNormalizado) {
        if (fornecedor == null || filtroNormalizado == null || filtroNormalizado.isEmpty()) {
            return true;
        }
        return contemNormalizado(String.valueOf(fornecedor.getId()), filtroNormalizado)
                || contemNormalizado(fornecedor.getNome(), filtroNormalizado)
                || contemNormalizado(fornecedor.getCnpj(), filtroNormalizado)
                || contemNormalizado(fornecedor.getTelefone1(), filtroNormalizado)
                || contemNormalizado(fornecedor.getTelefone2(), filtroNormalizado);
    }

    private static boolean contemNormalizado(String valor, String filtroNormalizado) {
        return normalizarFiltro(valor).contains(filtroNormalizado);
    }

    /**
     * The table holds only one name column, so the same value fills both razaoSocial and fantasia.
     */
    static FornecedorObjeto fornecedorRetornoTabela(FornecedorTabela selecionado) {
        FornecedorObjeto fornecedor = new FornecedorObjeto();
        fornecedor.setId(selecionado.getId());
        fornecedor.setRazaoSocial(selecionado.getNome());
        fornecedor.setFantasia(selecionado.getNome());
        fornecedor.setCnpj(selecionado.getCnpj());
        fornecedor.setTel1(selecionado.getTelefone1());
        fornecedor.setTel2(selecionado.getTelefone2());
        return fornecedor;
    }

    /**
     * razaoSocial takes fantasia unless fantasia is null or blank, in which case the original
     * razaoSocial is kept, so a fantasia of "  " leaves razaoSocial unchanged. fantasia itself is
     * copied as it is, along with id, cnpj, phones, endereco and email.
     */
    static FornecedorObjeto fornecedorRetornoLegado(FornecedorObjeto origem) {
        FornecedorObjeto fornecedor = new FornecedorObjeto();
        fornecedor.setId(origem.getId());
        String nome = origem.getFantasia() == null || origem.getFantasia().isBlank()
                ? origem.getRazaoSocial()
                : origem.getFantasia();
        fornecedor.setRazaoSocial(nome);
        fornecedor.setFantasia(origem.getFantasia());
        fornecedor.setCnpj(origem.getCnpj());
        fornecedor.setTel1(origem.getTel1());
        fornecedor.setTel2(origem.getTel2());
        fornecedor.setEndereco(origem.getEndereco());
        fornecedor.setEmail(origem.getEmail());
        return fornecedor;
    }

}
