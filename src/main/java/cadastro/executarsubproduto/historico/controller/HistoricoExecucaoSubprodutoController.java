/*
 * Drives a JavaFX screen that lists sub-product executions within a date range and an optional
 * text filter, and shows the stock movements of whichever execution is selected. Startup sets the
 * default period, binds the two observable lists to the tables, builds the columns and runs a
 * first search. A search replaces the execution list and selects its first row. The selection
 * listener then loads that row's movements and refreshes the summary label. Exceptions from the
 * service are shown to the user as alerts carrying their message.
 */
package cadastro.executarsubproduto.historico.controller;

import ajuste.layout.service.BotoesTemaInvertido;

import norvotor.ui.util.Alerta;

import cadastro.executarsubproduto.historico.model.HistoricoExecucao;
import cadastro.executarsubproduto.historico.model.HistoricoExecucaoItem;
import cadastro.executarsubproduto.historico.service.HistoricoExecucaoSubprodutoService;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Locale;
import java.util.function.Function;

import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.stage.Stage;

public class HistoricoExecucaoSubprodutoController {

    @FXML
    private Parent raizCadastroMenu;

    @FXML
    private DatePicker dpInicio;

    @FXML
    private DatePicker dpFim;

    @FXML
    private TextField txPesquisa;

    @FXML
    private Button btPesquisar;

    @FXML
    private Button btLimpar;

    @FXML
    private TableView<HistoricoExecucao> tabelaHistorico;

    @FXML
    private TableView<HistoricoExecucaoItem> tabelaItens;

    @FXML
    private Label lblResumo;

    private final HistoricoExecucaoSubprodutoService service = new HistoricoExecucaoSubprodutoService();
    /**
     * A single service instance serves the screen's lifetime. The two lists are the tables'
     * backing data, so replacing their contents is what refreshes the tables.
     */
    private final ObservableList<HistoricoExecucao> historicos = FXCollections.observableArrayList();
    private final ObservableList<HistoricoExecucaoItem> itens = FXCollections.observableArrayList();
    /**
     * Day/month/year with 24-hour time to the second, used for the execution timestamp column.
     */
    private final DateTimeFormatter formatoDataHora = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm:ss");
    /**
     * With pt-BR symbols, a dot groups thousands and a comma marks decimals. Up to six fraction
     * digits are kept and none are printed for whole values, so 1234.5 prints as 1.234,5 and 3
     * prints as 3.
     */
    private final DecimalFormat formatoQuantidade = new DecimalFormat(
            "#,##0.######", DecimalFormatSymbols.getInstance(Locale.forLanguageTag("pt-BR")));
    /**
     * Brazilian currency format with two decimals, so 12.5 prints in the R$ 12,50 style.
     */
    private final NumberFormat formatoMoeda = NumberFormat.getCurrencyInstance(
            Locale.forLanguageTag("pt-BR"));

    /**
     * The FXML loader calls this after injection. The lists are bound and the columns built before
     * pesquisar runs, so the first search fills tables that are ready. The default period runs
     * from the first day of the current month to today.
     */
    @FXML
    private void initialize() {
        BotoesTemaInvertido.instalar(raizCadastroMenu);
        LocalDate hoje = LocalDate.now();
        dpInicio.setValue(hoje.withDayOfMonth(1));
        dpFim.setValue(hoje);
        tabelaHistorico.setItems(historicos);
        tabelaItens.setItems(itens);
        tabelaHistorico.setPlaceholder(new Label("Nenhuma execução encontrada no período"));
        tabelaItens.setPlaceholder(new Label("Selecione uma execução para ver os movimentos"));

        configurarTabelaHistorico();
        configurarTabelaItens();
        configurarEventos();
        pesquisar();
    }

    private void configurarTabelaHistorico() {
        // Clearing first means the columns are always built here from scratch, replacing any
        // declared in the FXML.
        tabelaHistorico.getColumns().clear();
        tabelaHistorico.getColumns().addAll(
                coluna("Data e hora", 155, item -> item.executadoEm().format(formatoDataHora)),
                coluna("Configuração", 240, HistoricoExecucao::nomeConfiguracao),
                coluna("Quantidade base", 130, item -> formatarQuantidade(item.quantidadeBase())),
                coluna("Funcionário", 210, HistoricoExecucao::funcionario),
                coluna("Origem", 100, item -> formatarOrigem(item.origem())),
                coluna("Nota interna", 110, item -> Integer.toString(item.idNotaFiscal())),
                coluna("Movimentos", 105, item -> Integer.toString(item.totalItens())));
    }

    private void configurarTabelaItens() {
        tabelaItens.getColumns().clear();
        tabelaItens.getColumns().addAll(
                coluna("Operação", 100, HistoricoExecucaoItem::operacao),
                coluna("Quantidade", 115, item -> formatarQuantidade(item.quantidade())),
                coluna("Produto", 240, HistoricoExecucaoItem::produto),
                coluna("Característica", 180, HistoricoExecucaoItem::caracteristica),
                coluna("Código de barras", 145, HistoricoExecucaoItem::codigoBarras),
                coluna("Código do produto", 145, HistoricoExecucaoItem::codigoProduto),
                coluna("ID do produto", 105, item -> Integer.toString(item.idProduto())),
                coluna("Custo unitário", 125, item -> formatarMoeda(item.custoUnitario())),
                coluna("Custo total", 125, item -> formatarMoeda(item.custoTotal())));
    }

    /**
     * Builds a read-only text column: the getter is applied to each row, and a null result shows
     * as empty text. Because the cell value is a String, sorting a column compares the formatted
     * text, not the underlying number or date.
     */
    private <T> TableColumn<T, String> coluna(String titulo, double largura,
                                              Function<T, String> valor) {
        TableColumn<T, String> coluna = new TableColumn<>(titulo);
        coluna.setPrefWidth(largura);
        coluna.setCellValueFactory(cell ->
                new ReadOnlyStringWrapper(texto(valor.apply(cell.getValue()))));
        return coluna;
    }

    /**
     * A search runs from the button or from Enter in the text field. Every selection change,
     * including a change to no selection, goes through carregarItens.
     */
    private void configurarEventos() {
        btPesquisar.setOnAction(evento -> pesquisar());
        btLimpar.setOnAction(evento -> limparFiltros());
        txPesquisa.setOnKeyPressed(evento -> {
            if (evento.getCode() == KeyCode.ENTER) {
                pesquisar();
            }
        });
        tabelaHistorico.getSelectionModel().selectedItemProperty()
                .addListener((observavel, anterior, selecionado) ->
                        carregarItens(selecionado));
    }

    /**
     * listar receives the pickers' values and the raw text as typed. Movements are cleared and the
     * summary refreshed before reselecting. Selecting the first row then fires the selection
     * listener, which loads that execution's movements. If listar throws, setAll is never reached,
     * so the previous list stays and only an alert appears.
     */
    private void pesquisar() {
        try {
            historicos.setAll(service.listar(
                    dpInicio.getValue(), dpFim.getValue(), txPesquisa.getText()));
            itens.clear();
            atualizarResumo();
            if (!historicos.isEmpty()) {
                tabelaHistorico.getSelectionModel().selectFirst();
            }
        } catch (Exception e) {
            Alerta.mostrarAlerta(stageAtual(), e.getMessage());
        }
    }

    /**
     * A null selection means nothing to show: movements are emptied and the summary falls back to
     * the execution count. On a load error the movement table is emptied and the alert shown.
     */
    private void carregarItens(HistoricoExecucao selecionado) {
        if (selecionado == null) {
            itens.clear();
            atualizarResumo();
            return;
        }

        try {
            itens.setAll(service.listarItens(selecionado.idExecucao()));
            atualizarResumo();
        } catch (Exception e) {
            itens.clear();
            Alerta.mostrarAlerta(stageAtual(), e.getMessage());
        }
    }

    /**
     * Restores the same defaults as initialize, from the current month's first day to today with
     * no text, and searches again.
     */
    private void limparFiltros() {
        LocalDate hoje = LocalDate.now();
        dpInicio.setValue(hoje.withDayOfMonth(1));
        dpFim.setValue(hoje);
        txPesquisa.clear();
        pesquisar();
    }

    /**
     * With no selected row, the label shows the execution count, e.g. 3 execução(ões)
     * encontrada(s). With a selection, it shows that execution's configuration, the number of
     * movements loaded and its internal note id, e.g. Config • 4 movimento(s) • nota interna 120.
     */
    private void atualizarResumo() {
        HistoricoExecucao selecionado =
                tabelaHistorico.getSelectionModel().getSelectedItem();
        if (selecionado == null) {
            lblResumo.setText(historicos.size() + " execução(ões) encontrada(s)");
            return;
        }
        lblResumo.setText(selecionado.nomeConfiguracao() + " • "
                + itens.size() + " movimento(s) • nota interna "
                + selecionado.idNotaFiscal());
    }

    /**
     * Null quantities and costs print as zero rather than reaching the formatter as null.
     */
    private String formatarQuantidade(BigDecimal valor) {
        return formatoQuantidade.format(valor == null ? BigDecimal.ZERO : valor);
    }

    private String formatarMoeda(BigDecimal valor) {
        return formatoMoeda.format(valor == null ? BigDecimal.ZERO : valor);
    }

    /**
     * Only AUTOMATICA, in any letter case, maps to Automática. Every other value, null included,
     * shows as Manual.
     */
    private String formatarOrigem(String origem) {
        return "AUTOMATICA".equalsIgnoreCase(origem) ? "Automática" : "Manual";
    }

    private String texto(String valor) {
        return valor == null ? "" : valor;
    }

    /**
     * Returns the window hosting the root only when the root is attached to a scene. Otherwise it
     * returns null, which is what the alert then receives.
     */
    private Stage stageAtual() {
        return raizCadastroMenu != null && raizCadastroMenu.getScene() != null
                ? (Stage) raizCadastroMenu.getScene().getWindow()
                : null;
    }
}
