/*
 * Drives the service-order search screen: it reads the date range, which date field to filter on
 * and the chosen status, asks LocalizarOsService for matching items, then shows and totals them.
 * initialize sets defaults and builds the table, context menu and handlers; setStage must come
 * next, since it stores the window used as alert owner and for closing, and runs the first search.
 * The table shows a FilteredList over itens, so each search replaces itens while the filter text
 * only narrows what is displayed, and totals always come from the full search result. Row actions
 * read the current table selection, and opening an OS is delegated to a Consumer supplied by the
 * caller.
 */
package cadastro.os.localizar.controller;

import norvotor.ui.util.Alerta;
import norvotor.ui.util.FormatGeral;

import cadastro.CadastroContext;
import cadastro.os.FuncaoOS;
import cadastro.os.localizar.model.DataReferenciaOs;
import cadastro.os.localizar.model.LocalizarOsItem;
import cadastro.os.localizar.model.LocalizarOsResumo;
import cadastro.os.localizar.service.LocalizarOsService;

import core.model.TipoRamoAtividade;

import java.awt.Desktop;
import java.math.BigDecimal;
import java.net.URI;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.List;
import java.util.function.Consumer;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.DatePicker;
import javafx.scene.control.MenuItem;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.input.KeyCode;
import javafx.scene.input.MouseButton;
import javafx.stage.Stage;

/**
 * Coordena a tela de localização de ordens de serviço.
 *
 * <p>Também concentra as ações executadas sobre a OS selecionada e os totais exibidos para o resultado atual.</p>
 */
public class LocalizarOsController {

    @FXML
    private DatePicker dataInicial;

    @FXML
    private DatePicker dataFinal;

    @FXML
    private RadioButton rbDataModificacao;

    @FXML
    private RadioButton rbDataEntrada;

    @FXML
    private RadioButton rbDataSaida;

    @FXML
    private RadioButton rbStatusTodos;

    @FXML
    private RadioButton rbStatusOrcamento;

    @FXML
    private RadioButton rbStatusExecutado;

    @FXML
    private RadioButton rbStatusFinalizado;

    @FXML
    private RadioButton rbStatusFaturado;

    @FXML
    private TextField txFiltro;

    @FXML
    private TextField txTotalPedido;

    @FXML
    private TextField txTotalServico;

    @FXML
    private TextField txTotalBruto;

    @FXML
    private Button btPesquisar;

    @FXML
    private TableView<LocalizarOsItem> tabela;

    private final LocalizarOsService service = new LocalizarOsService();

    /**
     * Source list for the table; every search replaces its whole content with setAll.
     */
    private final ObservableList<LocalizarOsItem> itens = FXCollections.observableArrayList();

    /**
     * Created in prepararTabela; the filter listener swaps its predicate on each keystroke without
     * touching itens.
     */
    private FilteredList<LocalizarOsItem> itensFiltrados;

    /**
     * Null until setAbrirOsAction is called; while null, double-click, Enter and Alterar do
     * nothing.
     */
    private Consumer<LocalizarOsItem> abrirOsAction;

    /**
     * Null until setStage; it is the owner passed to every alert and the window closed before
     * opening an OS.
     */
    private Stage stage;

    @FXML
    public void initialize() {

        final LocalDate hoje = LocalDate.now();

        // Start date comes from the service's default rule for today, and the end date is today.
        dataInicial.setValue(LocalizarOsService.dataInicialPadrao(hoje));
        dataFinal.setValue(hoje);

        prepararTotais();
        prepararTabela();
        // prepararTabela runs first because it creates itensFiltrados, which the filter listener
        // registered here reads when the text changes.
        prepararEventos();
        prepararMenuContexto();
    }

    /**
     * Define a janela dona da localização e executa a pesquisa inicial.
     *
     * @param stage janela atual
     */
    public void setStage(Stage stage) {
        this.stage = stage;
        pesquisar();
    }

    /**
     * Define a ação usada para abrir uma OS.
     *
     * @param abrirOsAction ação chamada com o item selecionado
     */
    public void setAbrirOsAction(Consumer<LocalizarOsItem> abrirOsAction) {
        this.abrirOsAction = abrirOsAction;
    }

    private void prepararTotais() {

        txTotalPedido.setEditable(false);
        txTotalServico.setEditable(false);
        txTotalBruto.setEditable(false);

        txTotalPedido.setFocusTraversable(false);
        txTotalServico.setFocusTraversable(false);
        txTotalBruto.setFocusTraversable(false);

        // Totals are filled from an empty summary so the fields show formatted values before the
        // first search runs.
        atualizarTotais(LocalizarOsService.resumir(List.of()));
    }

    private void prepararTabela() {

        // Columns declared in the FXML are dropped so only the twelve built here appear, in this
        // order.
        tabela.getColumns().clear();

        final TableColumn<LocalizarOsItem, Integer> colId = coluna("ID OS", "idOs", 85);
        final TableColumn<LocalizarOsItem, String> colCliente = coluna("Cliente", "cliente", 260);
        final TableColumn<LocalizarOsItem, String> colDocumento = coluna("CNPJ/CPF", "documento", 130);
        // The title depends on the business branch: equipment model for ELETRONICO, plate
        // otherwise.
        final TableColumn<LocalizarOsItem, String> colReferencia = coluna(
                CadastroContext.tipoRamoAtividade == TipoRamoAtividade.ELETRONICO ? "Modelo do equipamento" : "Placa",
                "referencia",
                150);
        // The column is shown only for AUTOPECA and ELETRONICO; for other branches it exists but
        // stays hidden.
        colReferencia.setVisible(CadastroContext.tipoRamoAtividade == TipoRamoAtividade.AUTOPECA
                || CadastroContext.tipoRamoAtividade == TipoRamoAtividade.ELETRONICO);

        final TableColumn<LocalizarOsItem, BigDecimal> colPedido = coluna(
                "Valor pedido vinculado",
                "valorPedidoVinculado",
                165);
        final TableColumn<LocalizarOsItem, BigDecimal> colServico = coluna(
                "Valor líquido do serviço",
                "valorLiquidoServico",
                175);
        final TableColumn<LocalizarOsItem, BigDecimal> colDesconto = coluna(
                "Desconto do serviço",
                "descontoServico",
                155);
        final TableColumn<LocalizarOsItem, BigDecimal> colBruto = coluna(
                "Valor bruto da OS",
                "valorBruto",
                145);
        final TableColumn<LocalizarOsItem, String> colStatus = coluna("Status", "status", 120);
        final TableColumn<LocalizarOsItem, LocalDateTime> colModificacao = coluna(
                "Última modificação",
                "ultimaModificacao",
                155);
        final TableColumn<LocalizarOsItem, LocalDateTime> colEntrada = coluna("Entrada", "entrada", 145);
        final TableColumn<LocalizarOsItem, LocalDateTime> colSaida = coluna("Saída", "saida", 145);

        FormatGeral.formatoColDinheiro(colPedido);
        FormatGeral.formatoColDinheiro(colServico);
        FormatGeral.formatoColDinheiro(colDesconto);
        FormatGeral.formatoColDinheiro(colBruto);
        FormatGeral.formatoColDiaHora(colModificacao);
        FormatGeral.formatoColDiaHora(colEntrada);
        FormatGeral.formatoColDiaHora(colSaida);

        tabela.getColumns().addAll(
                colId,
                colCliente,
                colDocumento,
                colReferencia,
                colPedido,
                colServico,
                colDesconto,
                colBruto,
                colStatus,
                colModificacao,
                colEntrada,
                colSaida);

        // As colunas mantêm a largura definida; o excedente rola na horizontal.
        tabela.setColumnResizePolicy(TableView.UNCONSTRAINED_RESIZE_POLICY);

        // An always-true predicate shows every item until the filter text first changes.
        itensFiltrados = new FilteredList<>(itens, item -> true);
        tabela.setItems(itensFiltrados);
    }

    /**
     * PropertyValueFactory resolves the value by property name on LocalizarOsItem, so propriedade
     * must match one of its getters or properties. T is inferred from the caller's assignment and
     * is not checked against the real type.
     */
    private <T> TableColumn<LocalizarOsItem, T> coluna(String titulo, String propriedade, double largura) {

        final TableColumn<LocalizarOsItem, T> coluna = new TableColumn<>(titulo);
        coluna.setCellValueFactory(new PropertyValueFactory<>(propriedade));
        coluna.setPrefWidth(largura);

        return coluna;
    }

    private void prepararEventos() {

        btPesquisar.setOnAction(e -> pesquisar());

        // Totals are not recomputed here, so filtering changes the visible rows but not the summed
        // fields.
        txFiltro.textProperty().addListener((obs, anterior, atual) ->
                itensFiltrados.setPredicate(item -> LocalizarOsService.correspondeFiltro(item, atual)));

        // Enter in the filter box focuses the table and selects the first visible row, so a second
        // Enter reaches the table's handler and opens that OS.
        txFiltro.setOnKeyPressed(e -> {
            if (e.getCode() == KeyCode.ENTER) {
                tabela.requestFocus();
                tabela.getSelectionModel().selectFirst();
            }
        });

        tabela.setOnMouseClicked(e -> {
            if (e.getButton() == MouseButton.PRIMARY && e.getClickCount() == 2) {
                abrirOsSelecionada();
            }
        });

        tabela.setOnKeyPressed(e -> {
            if (e.getCode() == KeyCode.ENTER) {
                abrirOsSelecionada();
            }
        });
    }

    private void prepararMenuContexto() {

        final MenuItem imprimir = new MenuItem("Imprimir OS");
        final MenuItem alterar = new MenuItem("Alterar");
        final MenuItem excluir = new MenuItem("Excluir");
        final MenuItem whatsapp = new MenuItem("WhatsApp");
        final ContextMenu menu = new ContextMenu(imprimir, alterar, excluir, whatsapp);

        imprimir.setOnAction(e -> imprimirOsSelecionada());
        alterar.setOnAction(e -> abrirOsSelecionada());
        excluir.setOnAction(e -> excluirOsSelecionada());
        whatsapp.setOnAction(e -> abrirWhatsApp());

        // Each row gets the shared menu only while it holds an item, so right-clicking blank space
        // below the data shows no menu.
        tabela.setRowFactory(tv -> {
            final TableRow<LocalizarOsItem> row = new TableRow<>();

            row.emptyProperty().addListener((obs, antes, vazia) -> row.setContextMenu(vazia ? null : menu));
            row.setOnContextMenuRequested(e -> {
                if (!row.isEmpty()) {
                    // Right-click selects the clicked row first, because every menu action reads
                    // the table selection rather than the row.
                    tabela.getSelectionModel().select(row.getIndex());
                }
            });

            return row;
        });
    }

    private void pesquisar() {

        try {
            final List<LocalizarOsItem> resultado = service.listar(
                    dataInicial.getValue(),
                    dataFinal.getValue(),
                    dataReferenciaSelecionada(),
                    statusSelecionado());

            itens.setAll(resultado);
            // When the box held text, clearing it fires the listener, which rebuilds the predicate
            // with empty text for the new result.
            txFiltro.clear();
            atualizarTotais(LocalizarOsService.resumir(resultado));

        } catch (IllegalArgumentException e) {
            // IllegalArgumentException from listar is shown with its own message as a plain alert,
            // without printing a stack trace.
            Alerta.mostrarAlerta(stage, e.getMessage());

        } catch (Exception e) {
            e.printStackTrace();
            Alerta.mostrarAlerta(stage, "Erro ao localizar ordens de serviço", mensagemErro(e));
        }
    }

    /**
     * Entry and exit are checked explicitly; last modification is the fallback, which also covers
     * no radio being selected.
     */
    private DataReferenciaOs dataReferenciaSelecionada() {
        if (rbDataEntrada.isSelected()) {
            return DataReferenciaOs.ENTRADA;
        }

        if (rbDataSaida.isSelected()) {
            return DataReferenciaOs.SAIDA;
        }

        return DataReferenciaOs.ULTIMA_MODIFICACAO;
    }

    /**
     * Each status radio maps to a code from 0 to 3; "all" or no selection yields null, which is
     * passed to listar as is.
     */
    private Integer statusSelecionado() {

        if (rbStatusOrcamento.isSelected()) {
            return 0;
        }

        if (rbStatusExecutado.isSelected()) {
            return 1;
        }

        if (rbStatusFinalizado.isSelected()) {
            return 2;
        }

        if (rbStatusFaturado.isSelected()) {
            return 3;
        }

        return null;
    }

    private void atualizarTotais(LocalizarOsResumo resumo) {
        txTotalPedido.setText(FormatGeral.formatoDinheiro(resumo.valorPedidoVinculado()));
        txTotalServico.setText(FormatGeral.formatoDinheiro(resumo.valorLiquidoServico()));
        txTotalBruto.setText(FormatGeral.formatoDinheiro(resumo.valorBruto()));
    }

    private void abrirOsSelecionada() {

        // Every row action starts from the selection; with nothing selected it returns silently.
        final LocalizarOsItem item = tabela.getSelectionModel().getSelectedItem();

        if (item == null || abrirOsAction == null) {
            return;
        }

        // The search window closes before the action runs, so the opened OS does not sit behind
        // it.
        if (stage != null) {
            stage.close();
        }

        abrirOsAction.accept(item);
    }

    private void imprimirOsSelecionada() {

        final LocalizarOsItem item = tabela.getSelectionModel().getSelectedItem();

        if (item == null) {
            return;
        }

        try {
            // A blank print payload is reported to the user instead of being handed to FuncaoOS.
            final String xml = service.buscarImpressao(item.getIdOs());

            if (xml.isBlank()) {
                Alerta.mostrarAlerta(stage, "Esta OS não possui dados de impressão.");
                return;
            }

            final boolean pdfGerado = new FuncaoOS().imprimirOS(null, xml);

            // The info alert appears only when imprimirOS reports true; a false result ends
            // without a message.
            if (pdfGerado) {
                Alerta.mostrarInfo(stage, "Arquivo PDF gerado");
            }

        } catch (Exception e) {
            e.printStackTrace();
            Alerta.mostrarAlerta(stage, "Erro ao imprimir a OS", mensagemErro(e));
        }
    }

    private void excluirOsSelecionada() {

        final LocalizarOsItem item = tabela.getSelectionModel().getSelectedItem();

        // Short-circuit order means no confirmation dialog appears when nothing is selected;
        // declining also aborts.
        if (item == null || !Alerta.confirmar(stage, "Deseja excluir a OS nº " + item.getIdOs() + "?")) {
            return;
        }

        try {
            service.excluir(item.getIdOs());
            // Searching again after deletion refreshes both the rows and the totals with the same
            // filters.
            pesquisar();

        } catch (Exception e) {
            e.printStackTrace();
            Alerta.mostrarAlerta(stage, "Erro ao excluir a OS", mensagemErro(e));
        }
    }

    private void abrirWhatsApp() {

        final LocalizarOsItem item = tabela.getSelectionModel().getSelectedItem();

        if (item == null) {
            return;
        }

        try {
            // urlWhatsApp returns a blank string when the stored phone gives no usable URL, which
            // leads to the alert below.
            final String url = LocalizarOsService.urlWhatsApp(service.buscarTelefone(item.getIdCliente()));

            if (url.isBlank()) {
                Alerta.mostrarAlerta(stage, "Não há telefone cadastrado para este cliente.");
                return;
            }

            // Opens the link in the system's default browser; an invalid URI or an unsupported
            // desktop action ends up in the catch.
            Desktop.getDesktop().browse(new URI(url));

        } catch (Exception e) {
            e.printStackTrace();
            Alerta.mostrarAlerta(stage, "Erro ao abrir o WhatsApp", mensagemErro(e));
        }
    }

    /**
     * Falls back to the exception's simple class name when the message is null or blank, e.g.
     * "NullPointerException", so the alert never shows empty text.
     */
    private static String mensagemErro(Exception e) {

        final String mensagem = e.getMessage();

        return mensagem != null && !mensagem.isBlank()
                ? mensagem
                : e.getClass().getSimpleName();
    }
}
