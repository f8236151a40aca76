/*
 * JavaFX controller for the store-credit report screen, which has two panels: current balances per
 * customer and movements within a period. Both panels send their inputs through the current
 * ExecutorConsultas using the query keys. Each turns a Falha into an exception and, in a single
 * catch, either fills its table and total labels or resets them to dashes and shows an alert. The
 * extract button and the double-click on a balance row both depend on a callback supplied through
 * configurarAberturaExtrato and on the selected balance row.
 */
package relatorio.creditoloja.controller;

import ajuste.layout.service.BotoesTemaInvertido;

import norvotor.ui.util.Alerta;
import norvotor.ui.util.FormatGeral;

import consultas.catalogo.CatalogoConsultas;
import consultas.contrato.ResultadoConsulta;
import consultas.execucao.ExecutorConsultas;
import consultas.seguranca.ContextoConsulta;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Objects;
import java.util.function.BiConsumer;

import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.collections.FXCollections;
import javafx.fxml.FXML;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.stage.Stage;

import relatorio.creditoloja.consulta.ConsultaMovimentosCredito;
import relatorio.creditoloja.consulta.ConsultaSaldosCredito;
import relatorio.creditoloja.consulta.ParametrosSaldosCredito;
import relatorio.creditoloja.consulta.SaldosCreditoResultado;
import relatorio.creditoloja.model.RelatorioCreditoLojaMovimento;
import relatorio.creditoloja.model.RelatorioCreditoLojaSaldo;
import relatorio.creditoloja.service.RelatorioCreditoLojaService;

public class RelatorioCreditoLojaController {
    /**
     * Handed to BotoesTemaInvertido.instalar during initialize.
     */
    @FXML private Parent raizMenuRevisada;
    @FXML private TextField txFiltroSaldos;
    @FXML private CheckBox somenteComCredito;
    @FXML private TableView<RelatorioCreditoLojaSaldo> tabelaSaldos;
    @FXML private Label txQuantidadeClientes;
    @FXML private Label txTotalDisponivel;
    @FXML private Button btExtrato;

    /**
     * Remains null until configurarAberturaExtrato is called. While it is null the extract button
     * stays disabled and verExtrato does nothing.
     */
    private BiConsumer<Stage, RelatorioCreditoLojaSaldo> abrirExtrato;

    @FXML private DatePicker dataInicial;
    @FXML private DatePicker dataFinal;
    @FXML private TextField txFiltro;
    @FXML private TableView<RelatorioCreditoLojaMovimento> tabela;
    @FXML private Label txTotalEntradas;
    @FXML private Label txTotalUtilizado;
    @FXML private Label txSaldoMovimentado;

    private final RelatorioCreditoLojaService service;
    /**
     * The default executor is built over an empty catalog with an anonymous context.
     * configurarConsultaSaldos replaces it.
     */
    private ExecutorConsultas consultas = new ExecutorConsultas(new CatalogoConsultas(List.of()),
            ContextoConsulta::anonimo);
    /**
     * The executor passed here serves gerar as well as carregarSaldos, because both read this
     * field. Null is rejected.
     */
    public void configurarConsultaSaldos(ExecutorConsultas executor)
    { consultas=Objects.requireNonNull(executor); }

    public RelatorioCreditoLojaController() { this(new RelatorioCreditoLojaService()); }
    /**
     * Takes the service from the caller; null is rejected.
     */
    RelatorioCreditoLojaController(RelatorioCreditoLojaService service) {
        this.service = Objects.requireNonNull(service);
    }

    @FXML
    private void initialize() {
        BotoesTemaInvertido.instalar(raizMenuRevisada);
        // The default period runs from one month before today through today. minusMonths clamps to
        // the month's end, so the 31st becomes the 30th when the previous month has 30 days.
        dataInicial.setValue(LocalDate.now().minusMonths(1));
        dataFinal.setValue(LocalDate.now());
        configurarTabela();
        configurarTabelaSaldos();
        // The listener re-evaluates the button on every selection change.
        tabelaSaldos.getSelectionModel().selectedItemProperty().addListener((obs, anterior, atual)
                -> atualizarBotaoExtrato());
        // The listener fires only on changes, so the initial disabled state has to be set
        // explicitly here.
        atualizarBotaoExtrato();
    }

    public void configurarAberturaExtrato(BiConsumer<Stage, RelatorioCreditoLojaSaldo> abrirExtrato) {
        // Refreshes the button at once, so setting or clearing the callback takes effect without
        // waiting for a selection change.
        this.abrirExtrato = abrirExtrato; atualizarBotaoExtrato();
    }

    @FXML
    public void carregarSaldos() {
        try {
            // isSelected never returns null, so these parameters always pass validar's Boolean
            // check. The filter text is trimmed by the record.
            ResultadoConsulta<SaldosCreditoResultado> resposta=consultas.executar(ConsultaSaldosCredito.CHAVE,
                    new ParametrosSaldosCredito(txFiltroSaldos.getText(),somenteComCredito.isSelected()));
            // Turning a Falha into an exception lets the single catch below handle query failures
            // and UI errors alike. The message carries the correlation reference for support.
            if(resposta instanceof ResultadoConsulta.Falha<SaldosCreditoResultado> falha)
                throw new IllegalStateException(falha.mensagem()+" Referência: "+falha.metadados().correlacao());
            // This cast assumes the result is Sucesso once Falha has been excluded. Any other
            // subtype would throw ClassCastException, which is caught below.
            SaldosCreditoResultado resultado=((ResultadoConsulta.Sucesso<SaldosCreditoResultado>)resposta).dados();
                List<RelatorioCreditoLojaSaldo> saldos=resultado.saldos();
                tabelaSaldos.setItems(FXCollections.observableArrayList(saldos));
                // Setting this after a success replaces the error placeholder from an earlier
                // failed load. It appears only when the list is empty.
                tabelaSaldos.setPlaceholder(new Label("Nenhum cliente encontrado para esta pesquisa."));
                // This shows quantidadeComCredito, not the number of table rows, so the two differ
                // when somenteComCredito is off and zero balances are listed.
                txQuantidadeClientes.setText(Long.toString(resultado.quantidadeComCredito()));
                txTotalDisponivel.setText(FormatGeral.formatoDinheiro(resultado.totalDisponivel()));
        } catch (Exception e) {
            // On any failure the old rows and totals are cleared, so stale figures are never shown
            // beside an error.
            tabelaSaldos.getItems().clear();
            tabelaSaldos.setPlaceholder(new Label("Não foi possível consultar. Tente novamente."));
            txQuantidadeClientes.setText("—");
            txTotalDisponivel.setText("—");
            // stageSaldos may be null when the table is not yet in a scene, so the alert then has
            // no owner window.
            Alerta.mostrarAlerta(stageSaldos(), e.getMessage());
        }
    }

    private void atualizarBotaoExtrato() {
        btExtrato.setDisable(abrirExtrato == null || tabelaSaldos.getSelectionModel().getSelectedItem() == null);
    }

    @FXML
    private void verExtrato() {
        RelatorioCreditoLojaSaldo cliente = tabelaSaldos.getSelectionModel().getSelectedItem();
        // The checks are repeated because the double-click path calls this method directly,
        // without going through the button's disabled state.
        if (cliente != null && abrirExtrato != null) abrirExtrato.accept(stageSaldos(), cliente);
    }

    private Stage stageSaldos() {
        // Returns null when the table is outside a scene, and casts the window to Stage.
        return tabelaSaldos.getScene() == null ? null : (Stage) tabelaSaldos.getScene().getWindow();
    }

    private void configurarTabelaSaldos() {
        TableColumn<RelatorioCreditoLojaSaldo, String> tipo = new TableColumn<>("Tipo");
        TableColumn<RelatorioCreditoLojaSaldo, String> cliente = new TableColumn<>("Cliente");
        TableColumn<RelatorioCreditoLojaSaldo, String> documento = new TableColumn<>("CPF/CNPJ");
        TableColumn<RelatorioCreditoLojaSaldo, BigDecimal> saldo = new TableColumn<>("Saldo disponível");
        TableColumn<RelatorioCreditoLojaSaldo, LocalDateTime> ultima = new TableColumn<>("Última movimentação");
        // Balance rows are read through their record accessors wrapped in ReadOnlyObjectWrapper,
        // not through property lookup by name.
        tipo.setCellValueFactory(c -> new ReadOnlyObjectWrapper<>(c.getValue().tipoCliente()));
        cliente.setCellValueFactory(c -> new ReadOnlyObjectWrapper<>(c.getValue().cliente()));
        documento.setCellValueFactory(c -> new ReadOnlyObjectWrapper<>(c.getValue().documento()));
        saldo.setCellValueFactory(c -> new ReadOnlyObjectWrapper<>(c.getValue().saldo()));
        ultima.setCellValueFactory(c -> new ReadOnlyObjectWrapper<>(c.getValue().ultimaMovimentacao()));
        FormatGeral.formatoColDinheiro(saldo); FormatGeral.formatoColLocalDateTime(ultima);
        // setAll replaces any columns declared in FXML with exactly these five.
        tabelaSaldos.getColumns().setAll(tipo, cliente, documento, saldo, ultima);
        tabelaSaldos.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
        tabelaSaldos.setRowFactory(t -> {
            TableRow<RelatorioCreditoLojaSaldo> row = new TableRow<>();
            // A double-click on an empty row is ignored. Otherwise the row's item is selected
            // first, so verExtrato reads that row from the selection model.
            row.setOnMouseClicked(e -> { if (e.getClickCount() == 2 && !row.isEmpty()) {
                tabelaSaldos.getSelectionModel().select(row.getItem()); verExtrato(); }});
            return row;
        });
    }

    @FXML
    private void gerar() {
        try {
            ResultadoConsulta<ConsultaMovimentosCredito.Resultado> resposta=consultas.executar(
                    ConsultaMovimentosCredito.CHAVE,new ConsultaMovimentosCredito.Parametros(
                    dataInicial.getValue(),dataFinal.getValue(),txFiltro.getText()));
            // The wildcard match is enough here because only the message and metadata of the Falha
            // are read.
            if(resposta instanceof ResultadoConsulta.Falha<?> falha)
                throw new IllegalStateException(falha.mensagem()+" Referência: "+falha.metadados().correlacao());
            ConsultaMovimentosCredito.Resultado resultado=((ResultadoConsulta.Sucesso<ConsultaMovimentosCredito.Resultado>)resposta).dados();
            // The query has already computed the three totals, so they are displayed without
            // recalculation.
            tabela.setItems(FXCollections.observableArrayList(resultado.movimentos()));
            txTotalEntradas.setText(FormatGeral.formatoDinheiro(resultado.entradas()));
            txTotalUtilizado.setText(FormatGeral.formatoDinheiro(resultado.utilizado()));
            txSaldoMovimentado.setText(FormatGeral.formatoDinheiro(resultado.liquido()));
        } catch (Exception e) {
            // On failure the table and all three totals are cleared before the alert, mirroring
            // carregarSaldos.
            tabela.getItems().clear();
            txTotalEntradas.setText("—");
            txTotalUtilizado.setText("—");
            txSaldoMovimentado.setText("—");
            // Uses the same null-scene guard as stageSaldos, but on the movements table.
            Stage stage=tabela.getScene()==null?null:(Stage)tabela.getScene().getWindow(); Alerta.mostrarAlerta(stage,e.getMessage());
        }
    }

    private void configurarTabela() {
        TableColumn<RelatorioCreditoLojaMovimento, LocalDateTime> colData = new TableColumn<>("Data");
        TableColumn<RelatorioCreditoLojaMovimento, String> colCliente = new TableColumn<>("Cliente");
        TableColumn<RelatorioCreditoLojaMovimento, String> colDocumento = new TableColumn<>("CPF/CNPJ");
        TableColumn<RelatorioCreditoLojaMovimento, String> colDescricao = new TableColumn<>("Movimento");
        TableColumn<RelatorioCreditoLojaMovimento, BigDecimal> colEntrada = new TableColumn<>("Crédito gerado");
        TableColumn<RelatorioCreditoLojaMovimento, BigDecimal> colUtilizacao = new TableColumn<>("Crédito utilizado");
        TableColumn<RelatorioCreditoLojaMovimento, BigDecimal> colSaldo = new TableColumn<>("Saldo do cliente");
        TableColumn<RelatorioCreditoLojaMovimento, Integer> colDevolucao = new TableColumn<>("Devolução");
        TableColumn<RelatorioCreditoLojaMovimento, Integer> colPedido = new TableColumn<>("Pedido utilizado");

        // PropertyValueFactory finds the value by name through property methods or getters. A name
        // with no matching getter yields empty cells rather than an error.
        colData.setCellValueFactory(new PropertyValueFactory<>("dataHora"));
        colCliente.setCellValueFactory(new PropertyValueFactory<>("cliente"));
        colDocumento.setCellValueFactory(new PropertyValueFactory<>("documento"));
        colDescricao.setCellValueFactory(new PropertyValueFactory<>("descricao"));
        // The amount columns call the getters directly, the same ones the query sums for its
        // totals.
        colEntrada.setCellValueFactory(c -> new ReadOnlyObjectWrapper<>(c.getValue().getEntrada()));
        colUtilizacao.setCellValueFactory(c -> new ReadOnlyObjectWrapper<>(c.getValue().getUtilizacao()));
        colSaldo.setCellValueFactory(new PropertyValueFactory<>("saldoCliente"));
        colDevolucao.setCellValueFactory(new PropertyValueFactory<>("idDevolucao"));
        colPedido.setCellValueFactory(new PropertyValueFactory<>("idPedido"));

        FormatGeral.formatoColLocalDateTime(colData);
        FormatGeral.formatoColDinheiro(colEntrada);
        FormatGeral.formatoColDinheiro(colUtilizacao);
        FormatGeral.formatoColDinheiro(colSaldo);

        tabela.getColumns().setAll(colData, colCliente, colDocumento, colDescricao, colEntrada,
                colUtilizacao, colSaldo, colDevolucao, colPedido);
        // The constrained policy spreads all nine columns across the table width.
        tabela.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
    }

    /**
     * Repeats the query's arithmetic locally: with 200.00 generated and 75.00 used, the labels
     * show 200.00, 75.00 and 125.00.
     */
    private void atualizarTotais(List<RelatorioCreditoLojaMovimento> movimentos) {
        BigDecimal entradas = movimentos.stream()
                .map(RelatorioCreditoLojaMovimento::getEntrada)
                .reduce(BigDecimal.ZERO, BigDecimal::add);
        BigDecimal utilizado = movimentos.stream()
                .map(RelatorioCreditoLojaMovimento::getUtilizacao)
                .reduce(BigDecimal.ZERO, BigDecimal::add);
        txTotalEntradas.setText(FormatGeral.formatoDinheiro(entradas));
        txTotalUtilizado.setText(FormatGeral.formatoDinheiro(utilizado));
        txSaldoMovimentado.setText(FormatGeral.formatoDinheiro(entradas.subtract(utilizado)));
    }
}
