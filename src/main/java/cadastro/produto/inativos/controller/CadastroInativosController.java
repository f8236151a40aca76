/*
 * Shows the products the database holds as inactive in a sortable, searchable table, lets the user
 * re-enable one from a right-click menu, and exports the loaded rows to an .xls file. The
 * initialize step builds the columns, wraps the master list in a filtered and then a sorted view
 * bound to the table, wires the menus and button, and only then loads data from
 * ProdutoInativoService. Every change to the rows goes through master, and the views follow it
 * automatically. The window used as owner for alerts and the file dialog is tracked from the
 * table's scene, because it does not exist yet when initialize runs.
 */
package cadastro.produto.inativos.controller;

import ajuste.layout.service.BotoesTemaInvertido;

import norvotor.ui.util.Alerta;
import norvotor.ui.util.FormatGeral;

import cadastro.produto.inativos.model.ProdutoInativo;
import cadastro.produto.inativos.service.ProdutoInativoService;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.ArrayList;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.collections.transformation.SortedList;
import javafx.fxml.FXML;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.stage.FileChooser;
import javafx.stage.Window;

public class CadastroInativosController {

    /**
     * Root node handed to BotoesTemaInvertido.instalar so that its buttons get that styling.
     */
    @FXML private Parent raizCadastroMenu;

    // ===== componentes presentes no FXML =====
    @FXML private TextField txPesquisa;

    @FXML private TableView<ProdutoInativo> tabela;

    @FXML private Label labelItens;

    @FXML private Button btExportar;

    // ===== serviço / janela / dados =====
    ProdutoInativoService service = new ProdutoInativoService();
    /**
     * Last known window holding the table, kept current by observarCena or set through setStage.
     */
    private Window stage;
    /**
     * Single source list: loading replaces its contents and re-enabling removes from it, while the
     * table shows it only through filtered and sorted.
     */
    private final ObservableList<ProdutoInativo> master = FXCollections.observableArrayList();
    /**
     * Null until configurarFiltro runs, which is why atualizarContador falls back to master.
     */
    private FilteredList<ProdutoInativo> filtered;

    // =========================
    // Ciclo de vida
    // =========================
    @FXML
    private void initialize() {

        BotoesTemaInvertido.instalar(raizCadastroMenu);

        observarJanela();
        inicializarTabela();
        configurarFiltro();
        configurarMenuContexto();
        configurarEventos();

        carregarDados();
    }

    // =========================
    // Menu de contexto (clique direito na linha)
    // =========================
    private void configurarMenuContexto() {

        // Menu da tabela
        tabela.setContextMenu(criarMenuContexto());

        // Menu das linhas (TableRow)
        tabela.setRowFactory(tv -> {
            // Each row gets its own ContextMenu instance rather than sharing one between rows.
            TableRow<ProdutoInativo> row = new TableRow<>();
            ContextMenu menuLinha = criarMenuContexto();

            // Seleciona a linha ao pressionar o mouse, antes de abrir o menu
            row.setOnMousePressed(e -> {
                // Selecting on press makes the menu act on the row that was clicked, not on
                // whatever row was selected before.
                if (!row.isEmpty()) tabela.getSelectionModel().select(row.getIndex());
            });

            // Empty rows carry no menu, so a right-click there opens the table-level menu; with
            // nothing selected that path ends in the "Selecione um item." alert.
            row.emptyProperty().addListener((obs, wasEmpty, isEmpty) ->
                    row.setContextMenu(isEmpty ? null : menuLinha));
            return row;
        });
    }

    private ContextMenu criarMenuContexto() {
        MenuItem miHabilitar = new MenuItem("Habilitar produto");

        miHabilitar.setOnAction(e -> habilitarSelecionado());
        return new ContextMenu(miHabilitar);
    }

    private void habilitarSelecionado() {
        // Reads the selection at the moment the menu item runs, so it works the same from a row
        // menu or the table menu.
        ProdutoInativo sel = tabela.getSelectionModel().getSelectedItem();
        Window janela = janelaAtual();
        if (sel == null) {
            Alerta.mostrarAlerta(janela, "Selecione um item.");
            return;
        }

        // Boolean.TRUE.equals treats a null answer the same as a refusal.
        Boolean confirmado = Alerta.confirmar(janela, "Habilitar o produto \"" + texto(sel.getNome()) + "\"?");
        if (Boolean.TRUE.equals(confirmado)) {
            try {
                service.habilitarProduto(sel.getIdProduto());
                // Runs only after the service call returns, so a failed update leaves the row
                // listed; removing from master also drops the row from the filtered and sorted
                // views.
                master.remove(sel);
                atualizarContador();
                Alerta.mostrarInfo(janela, "Produto ID #" + sel.getIdProduto() + " habilitado");
            } catch (Exception ex) {
                Alerta.mostrarAlerta(janela, "Erro ao habilitar: " + ex.getMessage());
            }
        }

    }

    // =========================
    // Tabela
    // =========================
    private void inicializarTabela() {

        // Discards any columns declared in the FXML so that only the ones built here are shown.
        tabela.getColumns().clear();

        // Colunas
        TableColumn<ProdutoInativo, Integer> colId = new TableColumn<>("ID");
        TableColumn<ProdutoInativo, String> colCodigoBarras = new TableColumn<>("Código de barras");
        TableColumn<ProdutoInativo, String> colCodigoProd = new TableColumn<>("Código do produto");
        TableColumn<ProdutoInativo, String> colProduto = new TableColumn<>("Produto");
        TableColumn<ProdutoInativo, String> colCaract = new TableColumn<>("Característica");
        TableColumn<ProdutoInativo, BigDecimal> colCusto = new TableColumn<>("Custo");
        TableColumn<ProdutoInativo, BigDecimal> colQuantidade = new TableColumn<>("Quantidade");
        TableColumn<ProdutoInativo, BigDecimal> colPreco = new TableColumn<>("Preço");
        TableColumn<ProdutoInativo, LocalDateTime> colDataCad = new TableColumn<>("Data de cadastro");
        TableColumn<ProdutoInativo, LocalDateTime> colDataInat = new TableColumn<>("Data de inativação");
        TableColumn<ProdutoInativo, String> colFuncionario = new TableColumn<>("Funcionário");

        // Referências aos campos do model
        colId.setCellValueFactory(new PropertyValueFactory<>("idProduto"));
        colCodigoBarras.setCellValueFactory(new PropertyValueFactory<>("codBarra"));
        colCodigoProd.setCellValueFactory(new PropertyValueFactory<>("codigoProduto"));
        colProduto.setCellValueFactory(new PropertyValueFactory<>("nome"));
        colCaract.setCellValueFactory(new PropertyValueFactory<>("caracteristica"));
        colCusto.setCellValueFactory(new PropertyValueFactory<>("custo"));
        colQuantidade.setCellValueFactory(new PropertyValueFactory<>("quant"));
        colPreco.setCellValueFactory(new PropertyValueFactory<>("preco"));
        colDataCad.setCellValueFactory(new PropertyValueFactory<>("datahora"));
        colDataInat.setCellValueFactory(new PropertyValueFactory<>("excluido"));
        colFuncionario.setCellValueFactory(new PropertyValueFactory<>("funcionario"));

        // Formatação
        FormatGeral.formatoColDinheiro(colCusto);
        FormatGeral.formatoColDecimalAte3(colQuantidade);
        FormatGeral.formatoColDinheiro(colPreco);
        FormatGeral.formatoColLocalDateTime(colDataCad);
        FormatGeral.formatoColLocalDateTime(colDataInat);

        // Larguras
        colId.setPrefWidth(90);
        colCodigoBarras.setPrefWidth(140);
        colCodigoProd.setPrefWidth(140);
        colProduto.setPrefWidth(250);
        colCaract.setPrefWidth(240);
        colCusto.setPrefWidth(110);
        colQuantidade.setPrefWidth(110);
        colPreco.setPrefWidth(110);
        colDataCad.setPrefWidth(140);
        colDataInat.setPrefWidth(140);
        colFuncionario.setPrefWidth(160);

        tabela.getColumns().addAll(
                colId,
                colCodigoBarras,
                colCodigoProd,
                colProduto,
                colCaract,
                colCusto,
                colQuantidade,
                colPreco,
                colDataCad,
                colDataInat,
                colFuncionario);
    }

    private void carregarDados() {
        try {
            // setAll replaces everything in one change; if the service throws, master keeps its
            // earlier contents and only the alert is shown.
            master.setAll(service.carregarTabela());
            atualizarContador();
        } catch (Exception e) {
            Alerta.mostrarAlerta(janelaAtual(), "Erro ao carregar produtos inativos: " + e.getMessage());
        }
    }

    // =========================
    // Filtro e contagem
    // =========================
    private void configurarFiltro() {
        // Starts with a predicate that accepts every row, so the full list shows until the search
        // text first changes.
        filtered = new FilteredList<>(master, p -> true);

        txPesquisa.textProperty().addListener((obs, oldV, newV) -> {
            // Replaces the predicate on every keystroke; whether a row matches the text is decided
            // entirely by service.correspondeFiltro.
            filtered.setPredicate(p -> service.correspondeFiltro(p, newV));
            atualizarContador();
        });
        SortedList<ProdutoInativo> sorted = new SortedList<>(filtered);
        // Binding to the table's comparator is what makes clicking a column header reorder the
        // filtered rows.
        sorted.comparatorProperty().bind(tabela.comparatorProperty());
        tabela.setItems(sorted);
    }

    // =========================
    // Eventos
    // =========================
    private void configurarEventos() {

        // Exportar planilha
        if (btExportar != null) {
            btExportar.setOnAction(e -> exportar());
        }

    }

    // =========================
    // Exportar para Excel (.xls)
    // =========================
    private void exportar() {
        // Checks master rather than the filtered view, so export is possible even while a search
        // hides every row.
        if (master.isEmpty()) {
            Alerta.mostrarAlerta(janelaAtual(), "Não há dados para exportar.");
            return;
        }

        FileChooser fc = new FileChooser();
        fc.setTitle("Salvar como");
        fc.getExtensionFilters().add(new FileChooser.ExtensionFilter("Planilha Excel (*.xls)", "*.xls"));
        fc.setInitialFileName("cadastros_inativos.xls");
        // Opens on the user's Desktop only when that folder exists; otherwise the dialog picks its
        // own default folder.
        java.io.File desktop = new java.io.File(System.getProperty("user.home"), "Desktop");
        if (desktop.isDirectory()) {
            fc.setInitialDirectory(desktop);
        }

        java.io.File file = fc.showSaveDialog(janelaAtual());
        // Null means the user cancelled the dialog.
        if (file == null)
            return;

        try {
            // Exports a copy of all loaded rows, ignoring the current filter and sort, to the
            // chosen path after passing it through garantirExtensaoXls.
            service.exportarPlanilha(new ArrayList<>(master), ProdutoInativoService.garantirExtensaoXls(file.getAbsolutePath()));

            Alerta.mostrarInfo(janelaAtual(), "Arquivo do Excel criado com sucesso.");

        } catch (Exception e) {
            Alerta.mostrarAlerta(janelaAtual(), "Erro na edição do arquivo.");
        }
    }

    private void atualizarContador() {

        // Counts the visible rows after filtering, for example 1 gives "1 item" and 0 or 5 give
        // "itens".
        int total = (filtered == null ? master.size() : filtered.size());
        labelItens.setText(total + (total == 1 ? " item" : " itens"));
    }

    private void observarJanela() {
        if (tabela == null)
            return;

        // During initialize the table normally has no scene yet, so the listener below catches the
        // scene when it is attached.
        observarCena(tabela.getScene());
        tabela.sceneProperty().addListener((obs, oldScene, newScene) -> observarCena(newScene));
        // Runs after the current event finishes, when the window usually exists, as a second try
        // at caching it.
        Platform.runLater(() -> stage = janelaAtual());
    }

    private void observarCena(Scene cena) {
        if (cena == null)
            return;

        if (cena.getWindow() != null)
            stage = cena.getWindow();

        // A scene can get its window later than it gets the table, so the cached window is updated
        // when it appears; a window becoming null leaves the previous value in place.
        cena.windowProperty().addListener((obs, oldWindow, newWindow) -> {
            if (newWindow != null)
                stage = newWindow;
        });
    }

    /**
     * Returns the cached window first, then the table's current window, and otherwise null, so
     * alerts may be shown without an owner.
     */
    Window janelaAtual() {
        if (stage != null) {
            return stage;
        }
        if (tabela != null && tabela.getScene() != null) {
            return tabela.getScene().getWindow();
        }
        return null;
    }

    void setStage(Window stage) {
        this.stage = stage;
    }

    /**
     * Turns a null product name into an empty string so the confirmation message does not show
     * "null".
     */
    private String texto(String valor) {
        return valor == null ? "" : valor;
    }

}
