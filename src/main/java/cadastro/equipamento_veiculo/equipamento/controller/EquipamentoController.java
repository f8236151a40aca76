/*
 * Drives a JavaFX window that lists registered equipment, lets the user search, create, edit or
 * delete an item, and then picks one to hand back. Two stacked panes take turns: the list pane
 * with the searchable table, and the form pane with combo boxes, text fields and the item's order
 * history. Each database step opens its own connection through ConexaoBD and works on
 * tbl_equipamento and its type, brand, client and order tables, reporting errors through Alerta on
 * the window's stage. The flag funcao and the fields idEquipamento and idCliente carry the form's
 * state through loading, saving and clearing. Picking an item, choosing not to inform one, or a
 * successful save sets equipamento and naoInformarSelecionado before closing the stage, so the two
 * getters carry the outcome.
 */
package cadastro.equipamento_veiculo.equipamento.controller;

import norvotor.ui.util.Alerta;
import norvotor.ui.util.JanelaAuxiliar;

import cadastro.equipamento_veiculo.equipamento.model.EquipamentoObj;
import cadastro.equipamento_veiculo.legacy.ExibirOS;
import cadastro.informarcliente.controller.InformarClienteController;
import cadastro.informarcliente.model.InformaCliente;
import cadastro.informarcliente.model.TipoPesquisa;

import conexao.ConexaoBD;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.NumberFormat;
import java.util.Locale;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.collections.transformation.SortedList;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.StackPane;
import javafx.stage.Stage;

import javax.swing.DefaultListModel;

public class EquipamentoController {

    // ── CAMPOS ────────────────────────────────────────────────────────
    @FXML
    private StackPane jPanel2;

    @FXML
    private StackPane jPanel3;

    @FXML
    private TextField txPesquisa;

    @FXML
    private Button jButton1;

    @FXML
    private TableView<EquipamentoObj> tabelaResumoOS;

    @FXML
    private Label lblCadastros;

    @FXML
    private ComboBox<String> jComboBoxEquipamento;

    @FXML
    private ComboBox<String> jComboBoxMarca;

    @FXML
    private TextField TxModelo;

    @FXML
    private TextField TxImei;

    @FXML
    private TextField TxSenha;

    @FXML
    private TextField TXCliente;

    @FXML
    private TextField txClienteCPFCPNJ;

    @FXML
    private TextField TXCadastro;

    @FXML
    private TextField TXAtualizacao;

    @FXML
    private Button bCliente1;

    @FXML
    private Button bCliente2;

    @FXML
    private Button bCliente3;

    @FXML
    private Button jButtonEquipamento;

    @FXML
    private Button jButtonMarca;

    // MOSTRA AS OS DE CADA EQUIPAMENTO

    @FXML
    private javafx.scene.control.TableView<HistoricoOS> tabelaOSPorEqpto;

    /**
     * Source list behind the table. The table shows a sorted, filtered view of it, so reloads and
     * deletions must change this list and not the table's items.
     */
    private final ObservableList<EquipamentoObj> equipamentos = FXCollections.observableArrayList();

    // ── ESTADO ────────────────────────────────────────────────────────
    private boolean funcao;
    /**
     * Owner window for every alert and dialog. It stays null until the runLater block in
     * initialize runs, so an alert raised before then has no owner and fechar does nothing.
     */
    private Stage stage;
    /**
     * Client id written into the equipment row on insert and update. It is 0 after clearing, and
     * is set from a loaded row or from the client search. Its numeric range decides which client
     * table carregarClienteSwingLike reads.
     */
    private int idCliente;
    /**
     * Id of the item in the form, kept as text and parsed with Integer.parseInt wherever SQL needs
     * a number. Null means no item is loaded, and an edit-mode save then refuses to run.
     */
    private String idEquipamento;
    /**
     * Set when a brand is found or added in adicionarNovaMarca, and reset to 0 by
     * limparTelaDeCadastro. Saving looks the brand id up again from the combo text.
     */
    private int idMarcaEquipamento;
    /**
     * Set when a type is found or added in adicionarNovoTipoEquipamento, and reset to 0 by
     * limparTelaDeCadastro. Saving resolves the type id again from the combo text.
     */
    private int idTipoEquipamento;
    /**
     * Item handed back through getEquipamento. It is set by informar or by a successful save, and
     * set to null by naoInformar.
     */
    private EquipamentoObj equipamento;
    /**
     * True only after naoInformar. A window closed without any choice keeps the starting values,
     * false and null, so the flag tells an explicit "not inform" apart from that case.
     */
    private boolean naoInformarSelecionado;

    public EquipamentoObj getEquipamento() {
        return equipamento;
    }

    public boolean isNaoInformarSelecionado() {
        return naoInformarSelecionado;
    }

    // ── INICIALIZAÇÃO ─────────────────────────────────────────────────
    @FXML
    public void initialize() {
        // Tables, search and button handlers are wired before any data arrives, and
        // voltarParaLista makes the list pane the one visible at start.
        configurarTabelaResumoOS();
        configurarTabelaOSPorEquipamento();
        configurarPesquisa();
        iniciarEventos();
        voltarParaLista();
        Platform.runLater(() -> {
            // A janela só existe depois que a cena foi exibida.
            stage = (Stage) jButtonEquipamento.getScene().getWindow();
            // Loading runs inside runLater after stage is set, so a database error alert has an
            // owner window. atualizar fills the list, and the two loaders fill the type and brand
            // combo boxes that editing later selects from.
            atualizar();
            carregarTipoEquipamento();
            carregarMarcaEquipamento();
        });
    }

    private void configurarTabelaResumoOS() {
        // Columns are cleared first, so calling this again replaces the columns instead of
        // duplicating them.
        tabelaResumoOS.getColumns().clear();

        TableColumn<EquipamentoObj, String> colTipo = new TableColumn<>("TIPO DE EQUIPAMENTO");
        TableColumn<EquipamentoObj, String> colMarca = new TableColumn<>("MARCA");
        TableColumn<EquipamentoObj, String> colModelo = new TableColumn<>("MODELO");
        TableColumn<EquipamentoObj, String> colImei = new TableColumn<>("IMEI / Nº DE SÉRIE");
        TableColumn<EquipamentoObj, String> colSenha = new TableColumn<>("SENHA");
        TableColumn<EquipamentoObj, String> colId = new TableColumn<>("ID DO EQUIPAMENTO");

        // PropertyValueFactory reads each value through the matching getter on EquipamentoObj. For
        // example, "tipo" reads getTipo(), so renaming a getter leaves its column blank.
        colTipo.setCellValueFactory(new PropertyValueFactory<>("tipo"));
        colMarca.setCellValueFactory(new PropertyValueFactory<>("marca"));
        colModelo.setCellValueFactory(new PropertyValueFactory<>("modelo"));
        colImei.setCellValueFactory(new PropertyValueFactory<>("imei"));
        colSenha.setCellValueFactory(new PropertyValueFactory<>("senha"));
        colId.setCellValueFactory(new PropertyValueFactory<>("idEquipamento"));

        tabelaResumoOS.getColumns().addAll(colTipo, colMarca, colModelo, colImei, colSenha, colId);
        // Unconstrained resizing lets columns keep their own widths, and the table scrolls
        // sideways instead of squeezing them.
        tabelaResumoOS.setColumnResizePolicy(TableView.UNCONSTRAINED_RESIZE_POLICY);
        // A double-click here and Enter below both go through informar, which picks the selected
        // row and closes the window.
        tabelaResumoOS.setOnMouseClicked(e -> {
            if (e.getClickCount() == 2) {
                informar();
            }
        });

        // Every context-menu action works on the current selection. The row factory below makes a
        // right-click select its row first, so the menu acts on the row under the cursor.
        MenuItem informarItem = new MenuItem("Informar");
        informarItem.setOnAction(e -> informar());

        MenuItem editarItem = new MenuItem("Editar / Detalhes");
        editarItem.setOnAction(e -> editarEquipamento());

        MenuItem naoInformarItem = new MenuItem("Não informar");
        naoInformarItem.setOnAction(e -> naoInformar());

        MenuItem excluirItem = new MenuItem("Deletar registro");
        excluirItem.setOnAction(e -> excluirEquipamento());

        tabelaResumoOS.setContextMenu(
                new ContextMenu(informarItem, editarItem, naoInformarItem, excluirItem));
        tabelaResumoOS.setRowFactory(tabela -> {
            TableRow<EquipamentoObj> linha = new TableRow<>();
            linha.setOnMousePressed(e -> {
                // Seleciona a linha com o botão direito antes de abrir o menu.
                if (e.isSecondaryButtonDown() && !linha.isEmpty()) {
                    tabela.getSelectionModel().select(linha.getItem());
                }
            });
            return linha;
        });
        tabelaResumoOS.setOnKeyPressed(e -> {
            if (e.getCode() == KeyCode.ENTER) {
                informar();
            }
        });
    }

    private void configurarTabelaOSPorEquipamento() {
        // Cleared first for the same reason as the summary table: calling this again must not
        // duplicate the columns.
        tabelaOSPorEqpto.getColumns().clear();

        TableColumn<HistoricoOS, Integer> colOS = new TableColumn<>("OS");
        TableColumn<HistoricoOS, String> colData = new TableColumn<>("DATA");
        TableColumn<HistoricoOS, String> colStatus = new TableColumn<>("STATUS");
        TableColumn<HistoricoOS, String> colValor = new TableColumn<>("VALOR");
        TableColumn<HistoricoOS, String> colImei = new TableColumn<>("IMEI");
        TableColumn<HistoricoOS, Integer> colId = new TableColumn<>("ID DO EQUIPAMENTO");

        // Property names match the HistoricoOS getters. Values arrive already formatted, so valor
        // holds currency text and status holds a word, not a code.
        colOS.setCellValueFactory(new PropertyValueFactory<>("idOs"));
        colData.setCellValueFactory(new PropertyValueFactory<>("data"));
        colStatus.setCellValueFactory(new PropertyValueFactory<>("status"));
        colValor.setCellValueFactory(new PropertyValueFactory<>("valor"));
        colImei.setCellValueFactory(new PropertyValueFactory<>("imei"));
        colId.setCellValueFactory(new PropertyValueFactory<>("idEquipamento"));

        tabelaOSPorEqpto.getColumns().addAll(colOS, colData, colStatus, colValor, colImei, colId);
        tabelaOSPorEqpto.setColumnResizePolicy(TableView.UNCONSTRAINED_RESIZE_POLICY);
        // A double-click shows the stored print text of the chosen order through exibirDetalhesOS.
        tabelaOSPorEqpto.setOnMouseClicked(e -> {
            if (e.getClickCount() == 2) {
                exibirDetalhesOS();
            }
        });
    }

    private void configurarPesquisa() {
        // The table shows a SortedList over this FilteredList over equipamentos. The predicate
        // starts by accepting every item.
        FilteredList<EquipamentoObj> filtro = new FilteredList<>(equipamentos, p -> true);
        // Each keystroke replaces the predicate. The text is uppercased, and an item passes if its
        // type, brand, model or IMEI contains it. Example: typing "sam" becomes "SAM", which
        // matches brand "Samsung" because contem uppercases the field too. Blank or null text
        // shows every item.
        txPesquisa.textProperty().addListener((obs, oldValue, newValue) ->
                filtro.setPredicate(eq -> newValue == null || newValue.isBlank()
                        || contem(eq.getTipo(), newValue.toUpperCase())
                        || contem(eq.getMarca(), newValue.toUpperCase())
                        || contem(eq.getModelo(), newValue.toUpperCase())
                        || contem(eq.getImei(), newValue.toUpperCase()))
        );
        SortedList<EquipamentoObj> sorted = new SortedList<>(filtro);
        // Binding to the table's comparator keeps header clicks sorting the filtered rows. A
        // SortedList cannot be edited directly, so rows change only through equipamentos.
        sorted.comparatorProperty().bind(tabelaResumoOS.comparatorProperty());
        tabelaResumoOS.setItems(sorted);
    }

    /**
     * The match is case-insensitive only because the caller passes an already uppercased filter. A
     * null field never matches.
     */
    private static boolean contem(String valor, String filtro) {
        return valor != null && valor.toUpperCase().contains(filtro);
    }

    private void iniciarEventos() {
        // jButton1 opens an empty form in add mode. bCliente1 saves, bCliente2 returns to the list
        // without saving, and bCliente3 opens the client search.
        jButton1.setOnAction(e -> addEquipamento());
        bCliente1.setOnAction(e -> salvarOuAtualizar());
        bCliente2.setOnAction(e -> voltarParaLista());
        bCliente3.setOnAction(e -> informarCliente());
        jButtonEquipamento.setOnAction(e -> adicionarNovoTipoEquipamento());
        jButtonMarca.setOnAction(e -> adicionarNovaMarca());
    }
    // ── INFORMAR EQUIPAMENTO ──────────────────────────────────────────

    private void informar() {
        // With no selection nothing happens, so Enter or a double-click on an empty table keeps
        // the window open.
        EquipamentoObj eq = tabelaResumoOS.getSelectionModel().getSelectedItem();
        if (eq == null) {
            return;
        }
        // The flag is reset because an earlier call may have set it, and a pick must not read as
        // "not inform".
        naoInformarSelecionado = false;
        equipamento = eq;
        fechar();
    }

    public void naoInformar() {
        // Any earlier pick is dropped, so the caller sees no item together with the explicit flag.
        naoInformarSelecionado = true;
        equipamento = null;
        fechar();
    }

    private void fechar() {
        // stage is null until the runLater block in initialize has run, and closing is skipped in
        // that case.
        if (stage != null) {
            stage.close();
        }
    }

    // ── SALVAR ────────────────────────────────────────────────────────
    private void salvarOuAtualizar() {
        // funcao false means edit mode, which is also the starting state before addEquipamento or
        // editarEquipamento runs. Without a loaded id there is nothing to update, so the form goes
        // back to the list.
        if (!funcao && (idEquipamento == null || idEquipamento.isBlank())) {
            Alerta.mostrarAlerta(stage, "Selecione um equipamento para editar ou clique em Adicionar equipamento.");
            voltarParaLista();
            return;
        }
        // Type, brand and model are required. IMEI, password and client may stay empty, and then
        // empty strings and idCliente 0 are written.
        if (jComboBoxEquipamento.getValue() == null
                || jComboBoxMarca.getValue() == null
                || TxModelo.getText().isBlank()) {
            Alerta.mostrarAlerta(stage, "Informe o tipo, a marca e o modelo do equipamento.");
            return;
        }

        // Inserts in add mode and updates in edit mode. Both return false after showing their own
        // alert, which leaves the form open for correction.
        boolean salvo = funcao ? salvarAssitenciaTecnica() : atualizarAssitenciaTecnica();
        if (salvo) {
            informarAoSalvar();
        }
    }

    private void informarAoSalvar() {
        // Reloads the row by idEquipamento, set from the insert's generated key or kept from
        // editing, which also refills the form. The window closes only if that reload finds the
        // row.
        equipamento = carregarEquipamentoPorId(idEquipamento);
        if (equipamento != null) {
            naoInformarSelecionado = false;
            fechar();
        }
    }

    public boolean salvarAssitenciaTecnica() {
        try (Connection cx = new ConexaoBD().conexao_2) {
            // Combo texts are turned back into ids. 0 means the text is blank or missing from its
            // table, for example a brand typed by hand but never registered.
            int idMarca = buscarIdSelecionado(cx, "tbl_marca_equipamento", "id_marca_equipamento", "nome",
                    jComboBoxMarca.getValue());
            int idTipo = buscarIdSelecionado(cx, "tbl_tipo_equipamento", "id_equipamento", "descricao",
                    jComboBoxEquipamento.getValue());
            if (idMarca == 0 || idTipo == 0) {
                Alerta.mostrarAlerta(stage, "Selecione um tipo e uma marca cadastrados.");
                return false;
            }

            // Duplicate IMEIs are rejected only when an IMEI is given, so several items may share
            // a blank IMEI.
            if (!TxImei.getText().trim().isEmpty()) {
                try (PreparedStatement ps = cx.prepareStatement(
                        "SELECT 1 FROM tbl_equipamento WHERE imei=?")) {
                    // The IMEI is compared in the same trimmed, uppercased form it is stored in,
                    // so "abc 1" and "ABC 1 " count as the same value.
                    ps.setString(1, TxImei.getText().trim().toUpperCase());
                    try (ResultSet rs = ps.executeQuery()) {
                        if (rs.next()) {
                            Alerta.mostrarAlerta(stage, "Já existe um equipamento com este IMEI.");
                            return false;
                        }
                    }
                }
            }

            // cadastro and atualizacao both come from the database's now(). Text fields are
            // trimmed and uppercased before they are stored.
            try (PreparedStatement ps = cx.prepareStatement(
                    "INSERT INTO tbl_equipamento (senha, imei, id_marca_equipamento, "
                    + "id_tipo_equipamento, modelo, id_cliente, cadastro, atualizacao) "
                    + "VALUES (?,?,?,?,?,?, now(), now())",
                    Statement.RETURN_GENERATED_KEYS)) {
                ps.setString(1, TxSenha.getText().trim().toUpperCase());
                ps.setString(2, TxImei.getText().trim().toUpperCase());
                ps.setInt(3, idMarca);
                ps.setInt(4, idTipo);
                ps.setString(5, TxModelo.getText().trim().toUpperCase());
                ps.setInt(6, idCliente);
                ps.executeUpdate();

                // The generated key becomes idEquipamento as text, and informarAoSalvar uses it to
                // reload the row. A missing key is thrown as an SQLException so the catch below
                // reports it.
                try (ResultSet rs = ps.getGeneratedKeys()) {
                    if (rs.next()) {
                        idEquipamento = rs.getString(1);
                        return true;
                    }
                    throw new SQLException("O banco não retornou o ID do equipamento cadastrado.");
                }
            }
        } catch (SQLException | NullPointerException e) {
            Alerta.mostrarAlerta(stage, e.getMessage());
            return false;
        }
    }

    public boolean atualizarAssitenciaTecnica() {
        // The method is public, so it repeats the id check rather than relying on
        // salvarOuAtualizar.
        if (idEquipamento == null || idEquipamento.isBlank()) {
            Alerta.mostrarAlerta(stage, "Nenhum equipamento foi selecionado para edição.");
            return false;
        }
        try (Connection cx = new ConexaoBD().conexao_2) {
            int idMarca = buscarIdSelecionado(cx, "tbl_marca_equipamento", "id_marca_equipamento", "nome",
                    jComboBoxMarca.getValue());
            int idTipo = buscarIdSelecionado(cx, "tbl_tipo_equipamento", "id_equipamento", "descricao",
                    jComboBoxEquipamento.getValue());
            if (idMarca == 0 || idTipo == 0) {
                Alerta.mostrarAlerta(stage, "Selecione um tipo e uma marca cadastrados.");
                return false;
            }

            if (!TxImei.getText().trim().isEmpty()) {
                // Same duplicate rule as inserting, except the row being edited is excluded, so an
                // item may keep its own IMEI.
                try (PreparedStatement duplicado = cx.prepareStatement(
                        "SELECT 1 FROM tbl_equipamento WHERE imei=? AND id_equipamento<>?")) {
                    duplicado.setString(1, TxImei.getText().trim().toUpperCase());
                    // idEquipamento is text. A non-numeric value throws NumberFormatException,
                    // which the catch below turns into an alert.
                    duplicado.setInt(2, Integer.parseInt(idEquipamento));
                    try (ResultSet rs = duplicado.executeQuery()) {
                        if (rs.next()) {
                            Alerta.mostrarAlerta(stage, "Já existe outro equipamento com este IMEI.");
                            return false;
                        }
                    }
                }
            }

            // Only atualizacao is refreshed on the database side, so cadastro keeps the value from
            // the first insert.
            try (PreparedStatement ps = cx.prepareStatement(
                    "UPDATE tbl_equipamento SET modelo=?, senha=?, imei=?, "
                    + "id_marca_equipamento=?, id_tipo_equipamento=?, id_cliente=?, "
                    + "atualizacao=now() WHERE id_equipamento=?")) {
                ps.setString(1, TxModelo.getText().trim().toUpperCase());
                ps.setString(2, TxSenha.getText().trim().toUpperCase());
                ps.setString(3, TxImei.getText().trim().toUpperCase());
                ps.setInt(4, idMarca);
                ps.setInt(5, idTipo);
                ps.setInt(6, idCliente);
                ps.setInt(7, Integer.parseInt(idEquipamento));
                // Exactly one row should change. 0 means the row was deleted after it was loaded
                // into the form.
                if (ps.executeUpdate() == 1) {
                    return true;
                }
                Alerta.mostrarAlerta(stage, "O equipamento selecionado não existe mais no banco de dados.");
                return false;
            }
        } catch (SQLException | NumberFormatException | NullPointerException e) {
            Alerta.mostrarAlerta(stage, e.getMessage());
            return false;
        }
    }

    /**
     * Looks up the id for a display value. Table and column names are spliced into the SQL text
     * and only the value is bound; every caller passes fixed literal names. Returns 0 for a blank
     * value or when no row matches. If several rows share the value, the first row returned wins.
     */
    private int buscarIdSelecionado(Connection cx, String tabela, String colunaId,
            String colunaNome, String valor) throws SQLException {
        if (valor == null || valor.isBlank()) {
            return 0;
        }
        try (PreparedStatement ps = cx.prepareStatement(
                "SELECT " + colunaId + " FROM " + tabela + " WHERE " + colunaNome + "=?")) {
            ps.setString(1, valor);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getInt(1) : 0;
            }
        }
    }

    /**
     * Reads one item with its type and brand names and its formatted dates. It also fills every
     * form field and idCliente from that row. Returns null when no row matches, or after an alert
     * when an error occurs.
     */
    private EquipamentoObj carregarEquipamentoPorId(String id) {
        try (Connection cx = new ConexaoBD().conexao_2) {
            PreparedStatement ps = cx.prepareStatement(
                    "SELECT e.id_equipamento, e.modelo, e.imei, e.senha, e.id_cliente, "
                    + "TO_CHAR(e.cadastro, 'DD/MM/YYYY HH24:MI') AS cadastro, "
                    + "TO_CHAR(e.atualizacao, 'DD/MM/YYYY HH24:MI') AS atualizacao, "
                    + "t.descricao, m.nome FROM tbl_equipamento e "
                    + "INNER JOIN tbl_tipo_equipamento t ON e.id_tipo_equipamento = t.id_equipamento "
                    + "INNER JOIN tbl_marca_equipamento m ON e.id_marca_equipamento = m.id_marca_equipamento "
                    + "WHERE e.id_equipamento = ?");
            ps.setInt(1, Integer.parseInt(id));
            ResultSet rs = ps.executeQuery();
            if (rs.next()) {
                EquipamentoObj obj = new EquipamentoObj();
                obj.setIdEquipamento(id);
                obj.setTipo(rs.getString("descricao"));
                obj.setMarca(rs.getString("nome"));
                obj.setModelo(rs.getString("modelo"));
                obj.setImei(rs.getString("imei"));
                obj.setSenha(rs.getString("senha"));

                TxModelo.setText(obj.getModelo());
                TxImei.setText(obj.getImei());
                TxSenha.setText(obj.getSenha());
                // Selecting by text works only if the combo already holds that name, and the
                // loaders started in initialize fill them.
                jComboBoxEquipamento.getSelectionModel().select(obj.getTipo());
                jComboBoxMarca.getSelectionModel().select(obj.getMarca());
                TXCadastro.setText(rs.getString("cadastro"));
                TXAtualizacao.setText(rs.getString("atualizacao"));

                idCliente = rs.getInt("id_cliente");
                // Client fields are cleared before the lookup, so an id outside the known ranges
                // shows empty fields instead of the previous client.
                TXCliente.clear();
                txClienteCPFCPNJ.clear();
                carregarClienteSwingLike(idCliente);
                return obj;
            }
        } catch (SQLException | NumberFormatException | NullPointerException e) {
            Alerta.mostrarAlerta(stage, e.getMessage());
        }
        return null;
    }

    /**
     * Chooses the client table from the id's range. Ids 1000000 to 1999999 read nome and cpf from
     * tbl_clientepf, and ids 2000000 to 2999999 read rsocial and cnpj from tbl_clientepj. Example:
     * 2000015 reads tbl_clientepj, while 0 or 3500000 reads nothing and leaves the fields
     * unchanged.
     */
    private void carregarClienteSwingLike(int idCliente) {
        try (Connection cx = new ConexaoBD().conexao_2) {
            if (idCliente >= 1000000 && idCliente < 2000000) {
                PreparedStatement ps = cx.prepareStatement(
                        "SELECT nome, cpf FROM tbl_clientepf WHERE id_clientepf=?");
                ps.setInt(1, idCliente);
                ResultSet rs = ps.executeQuery();
                if (rs.next()) {
                    TXCliente.setText(rs.getString("nome"));
                    txClienteCPFCPNJ.setText(rs.getString("cpf"));
                }
            } else if (idCliente >= 2000000 && idCliente < 3000000) {
                PreparedStatement ps = cx.prepareStatement(
                        "SELECT rsocial, cnpj FROM tbl_clientepj WHERE id_clientepj=?");
                ps.setInt(1, idCliente);
                ResultSet rs = ps.executeQuery();
                if (rs.next()) {
                    TXCliente.setText(rs.getString("rsocial"));
                    txClienteCPFCPNJ.setText(rs.getString("cnpj"));
                }
            }
        } catch (SQLException e) {
            Alerta.mostrarAlerta(stage, e.getMessage());
        }
    }

    private void atualizar() {
        // The list is cleared before the query, so a failed load leaves an empty table with the
        // count label unchanged.
        equipamentos.clear();
        try (Connection cx = new ConexaoBD().conexao_2) {
            PreparedStatement ps = cx.prepareStatement(
                    "SELECT tbl_tipo_equipamento.id_equipamento AS a, * FROM tbl_equipamento "
                    + "INNER JOIN tbl_tipo_equipamento ON tbl_equipamento.id_tipo_equipamento = tbl_tipo_equipamento.id_equipamento "
                    + "INNER JOIN tbl_marca_equipamento ON tbl_equipamento.id_marca_equipamento = tbl_marca_equipamento.id_marca_equipamento "
                    + "ORDER BY descricao");
            ResultSet rs = ps.executeQuery();
            int count = 0;
            while (rs.next()) {
                EquipamentoObj obj = new EquipamentoObj();
                obj.setTipo(rs.getString("descricao"));
                obj.setMarca(rs.getString("nome"));
                obj.setModelo(rs.getString("modelo"));
                obj.setImei(rs.getString("imei"));
                obj.setSenha(rs.getString("senha"));
                obj.setIdEquipamento(rs.getString("id_equipamento"));
                equipamentos.add(obj);
                count++;
            }
            // The label uses the singular only for one item: 1 gives "1 equipamento", and 0 or 3
            // give "0 equipamentos" or "3 equipamentos".
            lblCadastros.setText(count + (count == 1 ? " equipamento" : " equipamentos"));
        } catch (Exception e) {
            Alerta.mostrarAlerta(stage, e.getMessage());
        }
    }

    /**
     * Returns the id of the type named in the combo. An SQL error shows an alert and yields 0.
     */
    public int verificarIdTipoEquipamento() {
        try (Connection cx = new ConexaoBD().conexao_2) {
            PreparedStatement ps = cx.prepareStatement("SELECT * FROM tbl_tipo_equipamento WHERE descricao=?");
            ps.setString(1, jComboBoxEquipamento.getValue());
            ResultSet rs = ps.executeQuery();
            rs.next();
            return rs.getInt("id_equipamento");
        } catch (SQLException e) {
            Alerta.mostrarAlerta(stage, e.getMessage());
        }
        return 0;
    }

    /**
     * Returns the id of the brand named in the combo. An SQL error shows an alert and yields 0.
     */
    public int verificarIdMarcaEquipamento() {
        try (Connection cx = new ConexaoBD().conexao_2) {
            PreparedStatement ps = cx.prepareStatement("SELECT * FROM tbl_marca_equipamento WHERE nome=?");
            ps.setString(1, jComboBoxMarca.getValue());
            ResultSet rs = ps.executeQuery();
            rs.next();
            return rs.getInt("id_marca_equipamento");
        } catch (SQLException e) {
            Alerta.mostrarAlerta(stage, e.getMessage());
        }
        return 0;
    }

    /**
     * Clears the combo, then reloads every type description in the order the database returns
     * them. If the query fails, the combo stays empty.
     */
    public void carregarTipoEquipamento() {
        jComboBoxEquipamento.getItems().clear();
        try (Connection cx = new ConexaoBD().conexao_2) {
            PreparedStatement ps = cx.prepareStatement("SELECT descricao FROM tbl_tipo_equipamento");
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                jComboBoxEquipamento.getItems().add(rs.getString("descricao"));
            }
        } catch (SQLException e) {
            Alerta.mostrarAlerta(stage, e.getMessage());
        }
    }

    /**
     * Clears the combo, then reloads every brand name in the order the database returns them. If
     * the query fails, the combo stays empty.
     */
    public void carregarMarcaEquipamento() {
        jComboBoxMarca.getItems().clear();
        try (Connection cx = new ConexaoBD().conexao_2) {
            PreparedStatement ps = cx.prepareStatement("SELECT nome FROM tbl_marca_equipamento");
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                jComboBoxMarca.getItems().add(rs.getString("nome"));
            }
        } catch (SQLException e) {
            Alerta.mostrarAlerta(stage, e.getMessage());
        }
    }

    /**
     * Asks for a type name and uppercases it. An existing row is just selected with an info
     * message; otherwise the name is inserted, added to the combo and selected. Example: entering
     * "notebook" searches for "NOTEBOOK". Cancelled or blank input does nothing.
     */
    private void adicionarNovoTipoEquipamento() {
        String equipamento = Alerta.pedirTextoObrigatorio(
                stage,
                "Novo Tipo",
                "Adicionar tipo",
                "Informe o tipo:"
        );

        if (equipamento == null || equipamento.isBlank()) {
            return;
        }

        equipamento = equipamento.toUpperCase();

        try (Connection cx = new ConexaoBD().conexao_2) {

            PreparedStatement ps = cx.prepareStatement(
                    "SELECT * FROM tbl_tipo_equipamento WHERE descricao=?"
            );
            ps.setString(1, equipamento);
            ResultSet rs = ps.executeQuery();

            if (rs.next()) {
                idTipoEquipamento = rs.getInt("id_equipamento");
                jComboBoxEquipamento.getSelectionModel().select(equipamento);

                Alerta.mostrarInfo(stage, "Tipo já cadastrado.");
                return;
            }

            ps = cx.prepareStatement(
                    "INSERT INTO tbl_tipo_equipamento (descricao) VALUES (?)",
                    Statement.RETURN_GENERATED_KEYS
            );
            ps.setString(1, equipamento);
            ps.execute();

            // The new key goes into idTipoEquipamento, while the combo keeps only the text.
            rs = ps.getGeneratedKeys();
            if (rs.next()) {
                idTipoEquipamento = rs.getInt(1);
            }

            jComboBoxEquipamento.getItems().add(equipamento);
            jComboBoxEquipamento.getSelectionModel().select(equipamento);

            Alerta.mostrarInfo(stage, "Tipo cadastrado!");

        } catch (SQLException e) {
            Alerta.mostrarAlerta(stage, e.getMessage());
        }
    }

    /**
     * Same flow as adding a type, applied to brand names in tbl_marca_equipamento.
     */
    private void adicionarNovaMarca() {
        String marca = Alerta.pedirTextoObrigatorio(
                stage,
                "Nova Marca",
                "Adicionar marca",
                "Informe a marca:"
        );

        if (marca == null || marca.isBlank()) {
            return;
        }

        marca = marca.toUpperCase();

        try (Connection cx = new ConexaoBD().conexao_2) {

            PreparedStatement ps = cx.prepareStatement(
                    "SELECT * FROM tbl_marca_equipamento WHERE nome=?"
            );
            ps.setString(1, marca);
            ResultSet rs = ps.executeQuery();

            if (rs.next()) {
                idMarcaEquipamento = rs.getInt("id_marca_equipamento");
                jComboBoxMarca.getSelectionModel().select(marca);

                Alerta.mostrarInfo(stage, "Marca já cadastrada.");
                return;
            }

            ps = cx.prepareStatement(
                    "INSERT INTO tbl_marca_equipamento (nome) VALUES (?)",
                    Statement.RETURN_GENERATED_KEYS
            );
            ps.setString(1, marca);
            ps.execute();

            rs = ps.getGeneratedKeys();
            if (rs.next()) {
                idMarcaEquipamento = rs.getInt(1);
            }

            jComboBoxMarca.getItems().add(marca);
            jComboBoxMarca.getSelectionModel().select(marca);

            Alerta.mostrarInfo(stage, "Marca cadastrada!");

        } catch (SQLException e) {
            Alerta.mostrarAlerta(stage, e.getMessage());
        }
    }

    public void informarCliente() {
        // O cliente escolhido volta por getCliente() do controller da janela de pesquisa.
        try {
            JanelaAuxiliar janelaAuxiliar = new JanelaAuxiliar(stage);
            InformarClienteController controladorCliente =
                    janelaAuxiliar.showComEscalaDaOrigem("Informar cliente", "/fxml/main/informarcliente.fxml", controller -> {
                        controller.pegarStageJanelaPrincipal(janelaAuxiliar, stage);
                        controller.setTipoPesquisa(TipoPesquisa.ClIENTE);
                    });
            InformaCliente cliente = controladorCliente.getCliente();

            // A null client means the search ended without a pick, and the current client stays as
            // it was.
            if (cliente == null) {
                return;
            }
            TXCliente.setText(cliente.getNome());
            txClienteCPFCPNJ.setText(cliente.getCpfCnpj());
            idCliente = cliente.getIdCliente(); // ← usa idCliente, não idEquipamento
        } catch (Exception e) {
            Alerta.mostrarAlerta(stage, e.getMessage());
        }
    }

    // ── EVENTOS DE UI ─────────────────────────────────────────────────
    public void addEquipamento() {
        // funcao true switches saving to insert mode. The form is cleared so no id or client from
        // an earlier edit is reused.
        funcao = true;
        limparTelaDeCadastro();
        mostrarPainelCadastro();
    }

    private void editarEquipamento() {
        EquipamentoObj selecionado = tabelaResumoOS.getSelectionModel().getSelectedItem();
        if (selecionado == null) {
            return;
        }

        // Clearing first resets idCliente and the history table. The id is then set and the row
        // reloaded, which refills the form. If the reload fails, the id is dropped and the list
        // pane stays visible.
        limparTelaDeCadastro();
        idEquipamento = selecionado.getIdEquipamento();
        if (carregarEquipamentoPorId(idEquipamento) == null) {
            idEquipamento = null;
            return;
        }

        // Edit mode is set only after a successful load. The history query needs idEquipamento,
        // which is already in place at this point.
        funcao = false;
        carregarHistoricoOS();
        mostrarPainelCadastro();
    }

    /**
     * Lists every order for the loaded item, newest first, with totals as Brazilian currency and
     * status codes as words. idEquipamento must be numeric, or the catch shows an alert.
     */
    private void carregarHistoricoOS() {
        tabelaOSPorEqpto.getItems().clear();
        try (Connection cx = new ConexaoBD().conexao_2;
                PreparedStatement ps = cx.prepareStatement(
                        "SELECT os.id_os, TO_CHAR(os.datahora, 'DD/MM/YYYY HH24:MI') AS data, "
                        + "os.status, os.valortotal, e.imei "
                        + "FROM tbl_os os JOIN tbl_equipamento e ON e.id_equipamento=os.id_equipamento "
                        + "WHERE e.id_equipamento=? ORDER BY os.datahora DESC")) {
            ps.setInt(1, Integer.parseInt(idEquipamento));
            try (ResultSet rs = ps.executeQuery()) {
                // pt-BR currency formatting turns 150.5 into something like "R$ 150,50". A null
                // total shows as an empty cell.
                NumberFormat moeda = NumberFormat.getCurrencyInstance(Locale.of("pt", "BR"));
                while (rs.next()) {
                    BigDecimal valor = rs.getBigDecimal("valortotal");
                    tabelaOSPorEqpto.getItems().add(
                            new HistoricoOS(
                                    rs.getInt("id_os"),
                                    rs.getString("data"),
                                    statusOS(rs.getString("status")),
                                    valor == null ? "" : moeda.format(valor),
                                    rs.getString("imei"),
                                    Integer.parseInt(idEquipamento)
                            ));
                }
            }
        } catch (SQLException | NumberFormatException | NullPointerException e) {
            Alerta.mostrarAlerta(stage, "Não foi possível carregar o histórico de OS: " + e.getMessage());
        }
    }

    /**
     * Maps stored codes to words: "0" is ORÇAMENTO, "1" EXECUTADO, "2" FINALIZADO and "3"
     * FATURADO. Any other code is shown as stored, so "7" stays "7", and a null status switches on
     * "" and returns null.
     */
    private static String statusOS(String status) {
        return switch (status == null ? "" : status) {
            case "0" ->
                "ORÇAMENTO";
            case "1" ->
                "EXECUTADO";
            case "2" ->
                "FINALIZADO";
            case "3" ->
                "FATURADO";
            default ->
                status;
        };
    }

    /**
     * Reads the order's stored print text, hands it to ExibirOS with an empty line model, and
     * shows the lines in a dialog that waits until it is closed.
     */
    private void exibirDetalhesOS() {
        HistoricoOS selecionada = tabelaOSPorEqpto.getSelectionModel().getSelectedItem();
        if (selecionada == null) {
            return;
        }
        String impressao;
        try (Connection cx = new ConexaoBD().conexao_2;
                PreparedStatement ps = cx.prepareStatement("SELECT impressao FROM tbl_os WHERE id_os=?")) {
            ps.setInt(1, selecionada.getIdOs());
            try (ResultSet rs = ps.executeQuery()) {
                // The condition both reads and tests the text, and the else branch returns, so
                // impressao is definitely assigned after this block. A missing order and a null
                // text give the same alert.
                if (rs.next() && (impressao = rs.getString(1)) != null) {
                } else {
                    Alerta.mostrarAlerta(stage, "Esta OS não possui detalhes para exibir.");
                    return;
                }
            }
        } catch (SQLException | NullPointerException e) {
            Alerta.mostrarAlerta(stage, "Não foi possível abrir os detalhes da OS: " + e.getMessage());
            return;
        }

        try {
            DefaultListModel<String> linhas = new DefaultListModel<>();
            // The anonymous subclass overrides execultar to show the result, listing whatever
            // linhas holds at the moment execultar runs.
            new ExibirOS(linhas, impressao) {
                @Override
                public void execultar() {
                    Dialog<Void> dialogo = new Dialog<>();
                    dialogo.setTitle("Detalhes da OS " + selecionada.getIdOs());
                    // The owner is set only when stage exists, so the dialog still opens without
                    // one.
                    if (EquipamentoController.this.stage != null) {
                        dialogo.initOwner(EquipamentoController.this.stage);
                    }
                    ListView<String> lista = new ListView<>();
                    for (int i = 0; i < linhas.size(); i++) {
                        lista.getItems().add(linhas.get(i));
                    }
                    // Lines are copied from the Swing list model into a JavaFX ListView, because
                    // the dialog can only show JavaFX nodes.
                    lista.setPrefSize(700, 500);
                    dialogo.getDialogPane().setContent(lista);
                    dialogo.getDialogPane().getButtonTypes().add(ButtonType.CLOSE);
                    dialogo.showAndWait();
                }
            };
        } catch (Exception e) {
            Alerta.mostrarAlerta(stage, "Não foi possível exibir os detalhes da OS: " + e.getMessage());
        }
    }

    /**
     * Read-only row for the order history table. PropertyValueFactory reaches its values through
     * these public getters, which is why the class and its getters are public.
     */
    public static final class HistoricoOS {

        private final int idOs;
        private final String data;
        private final String status;
        private final String valor;
        private final String imei;
        private final int idEquipamento;

        /**
         * The constructor is package-private. Values are stored already formatted for display, so
         * the table does no conversion.
         */
        HistoricoOS(int idOs, String data, String status, String valor, String imei, int idEquipamento) {
            this.idOs = idOs;
            this.data = data;
            this.status = status;
            this.valor = valor;
            this.imei = imei;
            this.idEquipamento = idEquipamento;
        }

        public int getIdOs() {
            return idOs;
        }

        public String getData() {
            return data;
        }

        public String getStatus() {
            return status;
        }

        public String getValor() {
            return valor;
        }

        public String getImei() {
            return imei;
        }

        public int getIdEquipamento() {
            return idEquipamento;
        }
    }

    /**
     * Deletes the selected item after confirmation, then reloads the whole list so the table and
     * the count label show the database as it now is.
     */
    private void excluirEquipamento() {
        EquipamentoObj selecionado = tabelaResumoOS.getSelectionModel().getSelectedItem();
        if (selecionado == null) {
            return;
        }
        if (!Alerta.confirmar(stage, "Deseja apagar o equipamento selecionado?")) {
            return;
        }

        try (Connection cx = new ConexaoBD().conexao_2;
                PreparedStatement ps = cx.prepareStatement(
                        "DELETE FROM tbl_equipamento WHERE id_equipamento=?")) {
            ps.setInt(1, Integer.parseInt(selecionado.getIdEquipamento()));
            // The reload afterwards shows the current table, whether or not a row was actually
            // removed.
            ps.executeUpdate();
            atualizar();
        } catch (SQLException | NumberFormatException | NullPointerException e) {
            Alerta.mostrarAlerta(stage, "Não foi possível excluir o equipamento: " + e.getMessage());
        }
    }

    private void mostrarPainelCadastro() {
        // Managed is switched together with visible, so the hidden pane takes no layout space in
        // its parent.
        jPanel2.setVisible(false);
        jPanel2.setManaged(false);
        jPanel3.setVisible(true);
        jPanel3.setManaged(true);
    }

    private void voltarParaLista() {
        // Reverses mostrarPainelCadastro without clearing the form, so reopening the form through
        // edit or add clears it there.
        jPanel3.setVisible(false);
        jPanel3.setManaged(false);
        jPanel2.setVisible(true);
        jPanel2.setManaged(true);
    }

    /**
     * Resets every form field and id. With idEquipamento null an edit-mode save refuses to run,
     * and idCliente 0 is what an insert stores when no client was picked.
     */
    public void limparTelaDeCadastro() {
        tabelaOSPorEqpto.getItems().clear();
        idEquipamento = null;
        idCliente = 0;
        idMarcaEquipamento = 0;
        idTipoEquipamento = 0;
        jComboBoxEquipamento.getSelectionModel().clearSelection();
        jComboBoxMarca.getSelectionModel().clearSelection();
        TxModelo.clear();
        TxImei.clear();
        TxSenha.clear();
        TXCadastro.clear();
        TXAtualizacao.clear();
        TXCliente.clear();
        txClienteCPFCPNJ.clear();
    }
}
