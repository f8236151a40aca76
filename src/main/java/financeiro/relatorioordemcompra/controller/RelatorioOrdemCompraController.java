/*
 * Backs the purchase-order report screen: it loads orders into an observable list and shows them
 * through a filtered, sortable table view. The search field filters that view as the user types.
 * Double-clicking a row or using the context menu opens detail or edit windows, or deletes the
 * selected order. Each change that succeeds reloads the whole list.
 */
package financeiro.relatorioordemcompra.controller;

import norvotor.ui.util.Alerta;
import norvotor.ui.util.FormatGeral;
import norvotor.ui.util.JanelaAuxiliar;

import consultas.execucao.ConsultasLocais;

import financeiro.gerarordemcompra.controller.OrdemCompraGerarController;
import financeiro.relatorioordemcompra.consulta.ConsultaOrdensCompra;
import financeiro.relatorioordemcompra.model.OrdemCompraModel;
import financeiro.relatorioordemcompra.service.RelatorioOrdemCompraService;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.collections.transformation.SortedList;
import javafx.fxml.FXML;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.input.MouseButton;
import javafx.stage.Stage;

/**
 * Controller da tela de relatório de ordens de compra.
 */
public class RelatorioOrdemCompraController {

    /**
     * Search box. Each change to its text re-filters the table, and pressing Enter moves focus to
     * the table.
     */
    @FXML private TextField                  jTextField1;
    @FXML private TableView<OrdemCompraModel> jTable1;
    @FXML private Label                      jLabel1;

    /**
     * Master list that every load clears and refills. The table never shows it directly; it only
     * sees it through the filtered and sorted wrappers.
     */
    private final ObservableList<OrdemCompraModel> lista =
            FXCollections.observableArrayList();
    /**
     * Filtered view over lista. Its predicate is replaced on every keystroke, so no filter state
     * is kept between changes.
     */
    private FilteredList<OrdemCompraModel> filtro;
    /**
     * Only set once the scene is attached, inside the runLater block. Until then it stays null
     * wherever it is passed as an alert owner.
     */
    private Stage                          stage;

    /** Service para operações sobre ordens de compra. */
    private RelatorioOrdemCompraService service = new RelatorioOrdemCompraService();
    /**
     * Same day/month/year layout used when building searchable text, so a typed date fragment like
     * "/03/" can match the forecast date.
     */
    private static final DateTimeFormatter FORMATO_DATA =
            DateTimeFormatter.ofPattern("dd/MM/yyyy");
    private static final DateTimeFormatter FORMATO_DATA_HORA =
            DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm:ss");

    /**
     * Inicializa a tela, configura a tabela e carrega as ordens de compra.  
     */
    @FXML
    private void initialize() {
        // The window is not reachable during initialize because the scene is not attached yet, so
        // the stage is grabbed and maximized on a later pulse.
        Platform.runLater(() -> {
            stage = (Stage) jTextField1.getScene().getWindow();
            stage.setMaximized(true);
        });

        inicializarTabela();
        carregar();

        // Starts with an accept-all predicate so every loaded order is visible before anything is
        // typed.
        filtro = new FilteredList<>(lista, p -> true);

        SortedList<OrdemCompraModel> ordenado =
                new SortedList<>(filtro);
        // Binding to the table's comparator lets header clicks sort the view while lista keeps its
        // load order.
        ordenado.comparatorProperty()
                .bind(jTable1.comparatorProperty());
        jTable1.setItems(ordenado);

        configurarFiltro();
        configurarTabelaEventos();
        configurarMenuContexto();
    }

    /**
     * Configura o filtro de pesquisa.
     */
    private void configurarFiltro() {
        // Every text change builds a new predicate from the current text. Clearing the box makes
        // passaFiltro accept everything again.
        jTextField1.textProperty().addListener((obs, old, texto) ->
                filtro.setPredicate(oc -> passaFiltro(oc, texto)));

        jTextField1.setOnAction(e -> jTable1.requestFocus());
    }

    /**
     * Configura os eventos da tabela, como clique e seleção de linhas.
     */
    private void configurarTabelaEventos() {

        jTable1.setRowFactory(table -> {

            TableRow<OrdemCompraModel> row = new TableRow<>();

            // Any mouse button selects the row under the pointer first. A right click therefore
            // makes the context-menu actions work on that row, not on an older selection.
            row.setOnMousePressed(event -> {

                if (!row.isEmpty()) {
                    jTable1.getSelectionModel()
                            .select(row.getIndex());
                }

                // Empty filler rows are ignored. Only a primary-button double click opens the
                // details window.
                if (!row.isEmpty()
                        && event.getButton()
                        == MouseButton.PRIMARY
                        && event.getClickCount() > 1) {
                    detalhes();
                }
            });

            return row;
        });
    }

    /**
     * Inicializa e configura a tabela de ordens de compra.
     */
    private void inicializarTabela() {

        // Drops any columns declared in the FXML so only the seven built here appear.
        jTable1.getColumns().clear();

        TableColumn<OrdemCompraModel, Integer> colId =
                new TableColumn<>("ID");

        TableColumn<OrdemCompraModel, String> colFornecedor =
                new TableColumn<>("Fornecedor");

        TableColumn<OrdemCompraModel, String> colObs =
                new TableColumn<>("Obs");

        TableColumn<OrdemCompraModel, BigDecimal> colValor =
                new TableColumn<>("Valor");

        TableColumn<OrdemCompraModel, LocalDate> colPrevisao =
                new TableColumn<>("Previsão da entrada");

        TableColumn<OrdemCompraModel, String> colCadastrado =
                new TableColumn<>("Cadastrado");

        TableColumn<OrdemCompraModel, LocalDateTime> colUltimaModificacao =
                new TableColumn<>("Última modificação");

        // PropertyValueFactory looks up the matching getter by name, for example "previsaoEntrada"
        // maps to getPrevisaoEntrada. Renaming a model getter without updating these strings
        // leaves the column blank.
        colId.setCellValueFactory(
                new PropertyValueFactory<>("id"));

        colFornecedor.setCellValueFactory(
                new PropertyValueFactory<>("fornecedor"));

        colObs.setCellValueFactory(
                new PropertyValueFactory<>("obs"));

        colValor.setCellValueFactory(
                new PropertyValueFactory<>("valor"));

        colPrevisao.setCellValueFactory(
                new PropertyValueFactory<>("previsaoEntrada"));

        colCadastrado.setCellValueFactory(
                new PropertyValueFactory<>("cadastrado"));

        colUltimaModificacao.setCellValueFactory(
                new PropertyValueFactory<>("ultimaModificacao"));

        colId.setPrefWidth(80);
        colFornecedor.setPrefWidth(250);
        colObs.setPrefWidth(250);
        colValor.setPrefWidth(120);
        colPrevisao.setPrefWidth(160);
        colCadastrado.setPrefWidth(150);
        colUltimaModificacao.setPrefWidth(160);

        FormatGeral.formatoColDinheiro(colValor);
        FormatGeral.formatoColLocalDate(colPrevisao);
        FormatGeral.formatoColMesAbrevAnoDateTime(colUltimaModificacao);

        jTable1.getColumns().addAll(
                colId,
                colFornecedor,
                colObs,
                colValor,
                colPrevisao,
                colCadastrado,
                colUltimaModificacao
        );

        jTable1.setColumnResizePolicy(
                TableView.CONSTRAINED_RESIZE_POLICY);
    }

    /**
     * Carrega as ordens de compra na tabela.
     */
    private void carregar() {

        // Clearing first means a failed query leaves the table empty rather than showing stale
        // rows.
        lista.clear();

        try {
            lista.addAll(ConsultasLocais
                    .exigir(
                            ConsultaOrdensCompra.CHAVE,
                            new ConsultaOrdensCompra.Parametros())
                    .ordens());

        } catch (Exception e) {
            // Any failure, checked or not, is only reported to the user. Nothing is rethrown.
            Alerta.mostrarAlerta(stage, e.getMessage());
        }
    }

    /**
     * Configura o menu de contexto da tabela com opções de Detalhes, Alterar e Deletar.
     */
    private void configurarMenuContexto() {

        MenuItem itemDetalhes =
                new MenuItem("Detalhes");

        MenuItem itemAlterar =
                new MenuItem("Alterar");

        MenuItem itemDeletar =
                new MenuItem("Deletar");

        itemAlterar.setOnAction(e -> alterar());
        itemDetalhes.setOnAction(e -> detalhes());
        itemDeletar.setOnAction(e -> deletar());

        ContextMenu menu =
                new ContextMenu(
                        itemDetalhes,
                        itemAlterar,
                        itemDeletar
                );

        jTable1.setContextMenu(menu);
    }

    /**
     * Alterar uma ordem de compra selecionada.
     */
    private void alterar() {

        OrdemCompraModel oc =
                jTable1.getSelectionModel()
                        .getSelectedItem();

        // With no selection this action does nothing, unlike deletar, which warns the user.
        if (oc == null) {
            return;
        }

        try {

            JanelaAuxiliar janelaAuxiliar =
                    new JanelaAuxiliar(stage);

            // The callback fills the edit form with the selected order's current values. The id is
            // passed as text.
            OrdemCompraGerarController controller =
                    janelaAuxiliar.show(
                            "Alterar Ordem de Compra",
                            "/fxml/financeiro/ordemCompraGerar.fxml",
                            c -> c.iniciarEdicao(
                                    String.valueOf(oc.getId()),
                                    oc.getPrevisaoEntrada(),
                                    oc.getFornecedor(),
                                    oc.getObs(),
                                    oc.getValor()
                            )
                    );

            // Reloads only when a controller came back and it reports a save. Cancelling or
            // closing the window leaves the table untouched.
            if (controller != null
                    && controller.isSalvo()) {

                carregar();
            }

        } catch (Exception e) {
            e.printStackTrace();
            Alerta.mostrarAlerta(stage, e.getMessage());
        }
    }

    /**
     * Abre os detalhes da ordem de compra selecionada.
     */
    private void detalhes() {

        OrdemCompraModel oc =
                jTable1.getSelectionModel()
                        .getSelectedItem();

        if (oc == null) {
            return;
        }

        try {

            JanelaAuxiliar janelaAuxiliar =
                    new JanelaAuxiliar(stage);

            // Value and date are formatted here, so the details window receives display-ready
            // strings rather than raw types.
            janelaAuxiliar.show(
                    "Detalhes Ordem Compra",
                    "/fxml/financeiro/ordemCompraDetalhes.fxml",
                    (OrdemCompraDetalhesController controller) -> controller.iniciarDetalhes(
                            String.valueOf(oc.getId()),
                            oc.getFornecedor(),
                            oc.getObs(),
                            FormatGeral.formatoData(oc.getPrevisaoEntrada()),
                            FormatGeral.formatoDinheiro(oc.getValor())
                    )
            );

        } catch (Exception e) {
            e.printStackTrace();
            Alerta.mostrarAlerta(stage, e.getMessage());
        }
    }

    /**
     * Deleta a ordem de compra selecionada após confirmação.
     */
    private void deletar() {

        OrdemCompraModel oc =
                jTable1.getSelectionModel()
                        .getSelectedItem();

        // Deleting is the only action that warns when nothing is selected.
        if (oc == null) {

            Alerta.mostrarAlerta(
                    stage,
                    "Selecione uma ordem de compra para excluir."
            );

            return;
        }

        boolean confirmar =
                Alerta.confirmar(
                        stage,
                        "Deseja realmente excluir a ordem de compra ID "
                                + oc.getId()
                                + "?"
                );

        // Cancelling the confirmation leaves both the database and the table unchanged.
        if (!confirmar) {
            return;
        }

        try {

            // Deletes by id, then reloads, so the row disappears only after the service call
            // returns without exception.
            service.deletar(oc.getId());

            carregar();

            Alerta.mostrarInfo(
                    stage,
                    "Sucesso",
                    "Ordem de compra excluída com sucesso!"
            );

        } catch (SQLException e) {

            e.printStackTrace();

            Alerta.mostrarAlerta(
                    stage,
                    "Erro ao excluir ordem de compra:\n"
                            + e.getMessage()
            );
        }
    }

    /**
     * Verifica se a ordem de compra corresponde ao texto pesquisado
     * nos campos id, fornecedor, observação, valor, previsão,
     * cadastrado ou última modificação.
     */
    static boolean passaFiltro(
            OrdemCompraModel oc,
            String texto) {

        // Null text is treated as empty. Otherwise the text is trimmed and upper-cased, so " acme
        // " becomes "ACME".
        String filtroTexto =
                texto == null
                        ? ""
                        : texto.trim().toUpperCase();

        // Blank search accepts every order, including a null one, before textoPesquisavel is ever
        // called.
        if (filtroTexto.isEmpty()) {
            return true;
        }

        // Plain substring match on the combined upper-cased text, which makes the search
        // case-insensitive. For example, "ACME" matches a supplier "Acme Ltda". A null order
        // yields "", which never contains a non-empty search.
        return textoPesquisavel(oc)
                .contains(filtroTexto);
    }

    /**
     * Builds one upper-cased string from every displayed field, joined by single spaces. Because
     * of the joins, a search can span adjacent fields, such as supplier followed by the start of
     * the note.
     */
    static String textoPesquisavel(
            OrdemCompraModel oc) {

        if (oc == null) {
            return "";
        }

        // Value uses toPlainString, so 1500.50 is searchable as "1500.50" and not as a
        // money-formatted "1.500,50". Null fields become empty strings, which leaves extra spaces
        // but no "null" text.
        return String.join(" ",
                        String.valueOf(oc.getId()),
                        valorTexto(oc.getFornecedor()),
                        valorTexto(oc.getObs()),
                        oc.getValor() != null
                                ? oc.getValor().toPlainString()
                                : "",
                        oc.getPrevisaoEntrada() != null
                                ? FORMATO_DATA.format(oc.getPrevisaoEntrada())
                                : "",
                        valorTexto(oc.getCadastrado()),
                        oc.getUltimaModificacao() != null
                                ? FORMATO_DATA_HORA
                                .format(oc.getUltimaModificacao())
                                : ""
                )
                .toUpperCase();
    }

    /**
     * Stops null text fields from turning into the literal "null" in the joined string, which
     * would let a search for "NULL" match.
     */
    private static String valorTexto(String valor) {
        return valor != null ? valor : "";
    }
}
