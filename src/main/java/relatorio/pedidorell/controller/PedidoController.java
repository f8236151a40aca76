/*
 * JavaFX controller for a screen that reports orders over a date range, with export to XLS and
 * PDF. Gerar reads the date pickers, the employee combo and the selected sort radio button, runs
 * the service step and then the query, and turns each row's status code into a label. It then
 * shows the rows in the table through a FilteredList that the filter field narrows, fills the
 * totals fields and labels, and redraws the pie chart. The spreadsheet export reads the table's
 * current items. The PDF export also reads the table's current items, but takes its totals back
 * out of the totals text fields, so it only reflects data after a successful Gerar. The fields
 * filteredList and stage are shared by these paths and stay null until a load runs and the window
 * is available.
 */
package relatorio.pedidorell.controller;

import ajuste.layout.service.BotoesTemaInvertido;

import norvotor.ui.metodos.Datas;
import norvotor.ui.util.Alerta;
import norvotor.ui.util.FormatGeral;
import norvotor.ui.util.JanelaFx;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.StaxDriver;

import consultas.execucao.ConsultasLocais;

import core.impressao.PreparacaoJasper;
import core.model.AppContext;
import core.model.SegmentoRegra;
import core.permissao.ParametrosImpressora;

import impressao.service.Imprimir;

import java.awt.Desktop;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.fxml.FXML;
import javafx.scene.Parent;
import javafx.scene.chart.PieChart;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

import net.sf.jasperreports.engine.JasperExportManager;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.data.JRXmlDataSource;

import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CreationHelper;
import org.apache.poi.ss.usermodel.Row;

import relatorio.RelatorioContext;
import relatorio.consulta.ConsultaPedidos;
import relatorio.objeto.EmitObjeto;
import relatorio.objeto.PedidoObjeto;
import relatorio.objeto.RelatorioPedidoObjeto;
import relatorio.pedidorell.model.RelatorioPedidoItemObjeto;
import relatorio.pedidorell.model.RelatorioPedidoTotalObjeto;
import relatorio.pedidorell.service.RelatorioPedidoService;
import relatorio.util.TabelaOrdenavel;

/**
 * Handlers are attached in code rather than in FXML, so every control referenced here must exist
 * in the view with a matching fx:id.
 */
public class PedidoController {

    @FXML
    private Parent raizMenuRevisada;
    @FXML
    private RadioButton r1, r2, r3, r4, r5, r6, r7, r8, r9, r10, r11;
    @FXML
    private DatePicker txDataInicial, txDataFinal;
    @FXML
    private ComboBox<String> cbFuncionario;
    @FXML
    private Button bGerar, jButton1, jButton2;
    @FXML
    private TextField txFiltro, txPedidoAberto, txPedidoAbertoCanc, txOrcamento, txOrcamentoCanc, txPedidoFaturado,
            txPedidoFaturadoCanc,
            txDinheiro, txVR, txDebito, txCheque, txCredito, txCrediario;
    @FXML
    private ImageView imgVFaturado, imgTickM;
    @FXML
    private ImageView imgTPedi, imgPFat, imgPAbert, imgPcanc;
    @FXML
    private Label txValorFaturadoBRA, txTicketMedioBRA, txPedidoTotalBRA, txPedidoFaturadoBRA, txPedidoAberttoBRA,
            txPedidosCanceladosBRA;
    /**
     * Shows the payment-method split of the last successful load; it is cleared when a load fails.
     */
    @FXML
    private PieChart graficoPizzza;
    @FXML
    private TableView<RelatorioPedidoItemObjeto> TabelaPrincipal;

    /**
     * Supplies the step run before each query and the issuer data placed in the PDF.
     */
    private final RelatorioPedidoService service = new RelatorioPedidoService();
    /**
     * Null until the first carregar call; filtrado returns early while it is null. Each load
     * replaces it, whether the load succeeds or fails.
     */
    private FilteredList<RelatorioPedidoItemObjeto> filteredList;
    /**
     * Set from the callback in initialize; until then it is null wherever it is passed as an
     * owner.
     */
    private Stage stage;

    @FXML
    protected void initialize() {
        // The steps below fill controls in an order that matters: the table columns and the combo
        // items must exist before a load can read them, and the radio group must exist before
        // getOrderBy can run.
        BotoesTemaInvertido.instalar(raizMenuRevisada);
        JanelaFx.quandoDisponivel(bGerar, janela -> {
            stage = janela;
            stage.setMaximized(true);
        });
        inicializarTabela();
        inicializarIcones();
        iniciarEvento();
        iniciarGrupoRd();
        carregarFuncionario();
        configurarMenuContexto();
        // The default range runs from one month ago to today. For example, opening the screen on
        // 15/06 gives 15/05 to 15/06, with both ends included by carregar.
        txDataFinal.setValue(LocalDate.now());
        txDataInicial.setValue(LocalDate.now().minusMonths(1));

    }

    private void iniciarEvento() {
        bGerar.setOnAction(e -> carregar());
        txFiltro.textProperty().addListener((obs, oldValue, newValue) -> filtrado());
        jButton2.setOnAction(e -> botaoGerarpdf());
        jButton1.setOnAction(e -> botaoExportarPlanilha());
    }

    /**
     * Putting the eleven sort options in one group makes them mutually exclusive. r1 starts
     * selected, so getOrderBy falls through to PEDIDO by default.
     */
    private void iniciarGrupoRd() {
        final ToggleGroup grupo = new ToggleGroup();
        r1.setToggleGroup(grupo);
        r2.setToggleGroup(grupo);
        r3.setToggleGroup(grupo);
        r4.setToggleGroup(grupo);
        r5.setToggleGroup(grupo);
        r6.setToggleGroup(grupo);
        r7.setToggleGroup(grupo);
        r8.setToggleGroup(grupo);
        r9.setToggleGroup(grupo);
        r10.setToggleGroup(grupo);
        r11.setToggleGroup(grupo);
        r1.setSelected(true);
    }

    private void inicializarTabela() {
        // Existing columns are removed first, so columns from the FXML or from an earlier call are
        // not duplicated.
        TabelaPrincipal.getColumns().clear();
        TableColumn<RelatorioPedidoItemObjeto, Integer> colNumero = new TableColumn<>("Número");
        TableColumn<RelatorioPedidoItemObjeto, String> colComanda = new TableColumn<>("Comanda");
        TableColumn<RelatorioPedidoItemObjeto, String> colStatus = new TableColumn<>("Status");
        TableColumn<RelatorioPedidoItemObjeto, String> colDataHora = new TableColumn<>("Data hora");
        TableColumn<RelatorioPedidoItemObjeto, BigDecimal> colValorLiquido = new TableColumn<>("Valor Líquido");
        TableColumn<RelatorioPedidoItemObjeto, String> colFuncionario = new TableColumn<>("Funcionário");
        TableColumn<RelatorioPedidoItemObjeto, String> colResponsavel = new TableColumn<>("Responsável");
        TableColumn<RelatorioPedidoItemObjeto, BigDecimal> colDinheiro = new TableColumn<>("Dinheiro");
        TableColumn<RelatorioPedidoItemObjeto, BigDecimal> colDebito = new TableColumn<>("Débito");
        TableColumn<RelatorioPedidoItemObjeto, BigDecimal> colCredito = new TableColumn<>("Crédito");
        TableColumn<RelatorioPedidoItemObjeto, BigDecimal> colVRVA = new TableColumn<>("VR e VA");
        TableColumn<RelatorioPedidoItemObjeto, BigDecimal> colBanco = new TableColumn<>("Banco");
        TableColumn<RelatorioPedidoItemObjeto, BigDecimal> colCrediario = new TableColumn<>("Crediário");

        TableColumn<RelatorioPedidoItemObjeto, String> colVendedor = new TableColumn<>("Vendedor");
        TableColumn<RelatorioPedidoItemObjeto, BigDecimal> colDesconto = new TableColumn<>("Desconto");
        TableColumn<RelatorioPedidoItemObjeto, BigDecimal> colAcrescimo = new TableColumn<>("Acréscimo");
        TableColumn<RelatorioPedidoItemObjeto, BigDecimal> colValorBruto = new TableColumn<>("Valor Bruto");
        TableColumn<RelatorioPedidoItemObjeto, String> colCliente = new TableColumn<>("Cliente");
        TableColumn<RelatorioPedidoItemObjeto, String> colCpfCnpj = new TableColumn<>("CPF/CNPJ");
        TableColumn<RelatorioPedidoItemObjeto, String> colPlaca = new TableColumn<>("Placa");
        TableColumn<RelatorioPedidoItemObjeto, String> colObservacao = new TableColumn<>("Observacao / Justificativa");

        // PropertyValueFactory finds each value by property name through reflection, so each
        // string must match a getter on RelatorioPedidoItemObjeto. A mismatch leaves that column
        // blank rather than failing. Note that Banco reads "cheque" and Crediário reads "posPago".
        colNumero.setCellValueFactory(new PropertyValueFactory<>("idPedido"));
        colComanda.setCellValueFactory(new PropertyValueFactory<>("mesa"));
        colStatus.setCellValueFactory(new PropertyValueFactory<>("status"));
        colDataHora.setCellValueFactory(new PropertyValueFactory<>("dataHora"));
        // The date-time cells hold text, so a dedicated comparator is used; plain string order
        // would not sort these dates correctly.
        colDataHora.setComparator(TabelaOrdenavel.comparadorDataHora());
        colValorLiquido.setCellValueFactory(new PropertyValueFactory<>("valorLiquido"));
        colFuncionario.setCellValueFactory(new PropertyValueFactory<>("func2"));
        colResponsavel.setCellValueFactory(new PropertyValueFactory<>("func1"));
        colDinheiro.setCellValueFactory(new PropertyValueFactory<>("dinheiro"));
        colDebito.setCellValueFactory(new PropertyValueFactory<>("debito"));
        colCredito.setCellValueFactory(new PropertyValueFactory<>("credito"));
        colVRVA.setCellValueFactory(new PropertyValueFactory<>("vaVr"));
        colBanco.setCellValueFactory(new PropertyValueFactory<>("cheque"));
        colCrediario.setCellValueFactory(new PropertyValueFactory<>("posPago"));
        colVendedor.setCellValueFactory(new PropertyValueFactory<>("vendedor"));
        colDesconto.setCellValueFactory(new PropertyValueFactory<>("desconto"));
        colAcrescimo.setCellValueFactory(new PropertyValueFactory<>("acrescimo"));
        colValorBruto.setCellValueFactory(new PropertyValueFactory<>("valorBruto"));
        colCliente.setCellValueFactory(new PropertyValueFactory<>("cliente"));
        colCpfCnpj.setCellValueFactory(new PropertyValueFactory<>("cpfCnpj"));
        colPlaca.setCellValueFactory(new PropertyValueFactory<>("placa"));
        colObservacao.setCellValueFactory(new PropertyValueFactory<>("observacaoCancelamento"));

        TabelaPrincipal.getColumns().add(colNumero);
        // The Comanda column appears only for business segments that use it. ExportarPlanilha
        // repeats this same check so the spreadsheet columns stay aligned with the table.
        if (usaComanda()) {
            TabelaPrincipal.getColumns().add(colComanda);
        }
        TabelaPrincipal.getColumns().addAll(
                colStatus,
                colDataHora,
                colValorLiquido,
                colFuncionario,
                colResponsavel,
                colDinheiro,
                colDebito,
                colCredito,
                colVRVA,
                colBanco,
                colCrediario,

                colVendedor,
                colDesconto,
                colAcrescimo,
                colValorBruto,
                colCliente,
                colCpfCnpj,
                colPlaca,
                colObservacao
        );

        // Only the BigDecimal columns get currency formatting; the number and text columns keep
        // their default rendering.
        FormatGeral.formatoColDinheiro(colValorLiquido);
        FormatGeral.formatoColDinheiro(colDinheiro);
        FormatGeral.formatoColDinheiro(colDebito);
        FormatGeral.formatoColDinheiro(colCredito);
        FormatGeral.formatoColDinheiro(colVRVA);
        FormatGeral.formatoColDinheiro(colBanco);
        FormatGeral.formatoColDinheiro(colCrediario);
        FormatGeral.formatoColDinheiro(colDesconto);
        FormatGeral.formatoColDinheiro(colAcrescimo);
        FormatGeral.formatoColDinheiro(colValorBruto);

        colDataHora.setPrefWidth(150);
        colStatus.setPrefWidth(150);
        colFuncionario.setPrefWidth(150);
        colResponsavel.setPrefWidth(150);
        colVendedor.setPrefWidth(150);
        colObservacao.setPrefWidth(220);

        // The constrained policy spreads the available width across all columns, so the preferred
        // widths above act as starting proportions, not fixed sizes.
        TabelaPrincipal.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);

    }

    /**
     * Reads the global business segment each time it is called, so the table and the spreadsheet
     * follow the same rule.
     */
    private boolean usaComanda() {
        return SegmentoRegra.usaComanda(AppContext.tipoRamoAtividade);
    }

    private void inicializarIcones() {
        setImage(imgVFaturado, "/icon/money.png");
        setImage(imgTickM, "/icon/money.png");
        setImage(imgTPedi, "/icon/positivo.png");
        setImage(imgPFat, "/icon/positivo.png");
        setImage(imgPAbert, "/icon/atencao.png");
        setImage(imgPcanc, "/icon/negativo.png");
    }

    /**
     * If the icon resource is missing, the ImageView is simply left empty, so a missing file never
     * stops initialization.
     */
    private void setImage(ImageView imageView, String caminho) {
        URL resource = getClass().getResource(caminho);
        if (resource != null) {
            imageView.setImage(new Image(resource.toExternalForm()));
        }
    }

    private void configurarMenuContexto() {
        ContextMenu menu = new ContextMenu();
        MenuItem itemDetalhe = new MenuItem("Detalhe");
        // Any failure, including having no row selected, is shown as an alert carrying the
        // exception's message.
        itemDetalhe.setOnAction(e -> {
            try {
                detalhe();
            } catch (Exception ex) {
                Alerta.mostrarAlerta(stage, ex.getMessage());
            }
        });
        menu.getItems().add(itemDetalhe);
        TabelaPrincipal.setContextMenu(menu);
    }

    /**
     * Passes the selected row's stored XML to the shared viewer. The exception thrown when nothing
     * is selected provides the alert text shown by the menu handler.
     */
    private void detalhe() throws Exception {
        RelatorioPedidoItemObjeto item = TabelaPrincipal.getSelectionModel().getSelectedItem();
        if (item == null) {
            throw new Exception("Selecione um item!");
        }
        String xml = item.getXml();
        RelatorioContext.exibirCupomXml(xml, null);
    }

    private void carregarFuncionario() {
        try {
            cbFuncionario.getItems().clear();
            cbFuncionario.getItems().add("TODOS");
            List<String> lista = ConsultasLocais.exigir(ConsultaPedidos.FUNCIONARIOS, new ConsultaPedidos.SemParametros()).nomes();
            cbFuncionario.getItems().addAll(lista);
            cbFuncionario.getSelectionModel().selectFirst();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Radio buttons are checked in order r2 to r11. When r1 is selected, or nothing is, the result
     * is ordering by PEDIDO.
     */
    private ConsultaPedidos.Ordem getOrderBy() {
        if (r2.isSelected()) return ConsultaPedidos.Ordem.DATA;
        if (r3.isSelected()) return ConsultaPedidos.Ordem.VALOR;
        if (r4.isSelected()) return ConsultaPedidos.Ordem.DINHEIRO;
        if (r5.isSelected()) return ConsultaPedidos.Ordem.DEBITO;
        if (r6.isSelected()) return ConsultaPedidos.Ordem.CREDITO;
        if (r7.isSelected()) return ConsultaPedidos.Ordem.VA_VR;
        if (r8.isSelected()) return ConsultaPedidos.Ordem.BANCO;
        if (r9.isSelected()) return ConsultaPedidos.Ordem.CREDIARIO;
        if (r10.isSelected()) return ConsultaPedidos.Ordem.VENDEDOR;
        if (r11.isSelected()) return ConsultaPedidos.Ordem.CLIENTE;
        return ConsultaPedidos.Ordem.PEDIDO;
    }

    private boolean carregar() {
        try {
            // The table is emptied before the query runs, so rows from a previous load never
            // remain visible alongside an error.
            TabelaPrincipal.setItems(FXCollections.observableArrayList());
            ConsultaPedidos.Ordem orderBy = getOrderBy();
            LocalDate dataIni = txDataInicial.getValue();
            // One day is added so the end date is included. For example, a final date of 10/05
            // gives an upper bound at the start of 11/05. The query below subtracts that day again
            // and receives the date as picked.
            LocalDate dataFim = txDataFinal.getValue().plusDays(1);
            String dataInicialFormatada = Datas.dataBanco(Date.from(dataIni.atStartOfDay(ZoneId.systemDefault()).toInstant()));
            String dataFinalFormatada = Datas.dataBanco(Date.from(dataFim.atStartOfDay(ZoneId.systemDefault()).toInstant()));

            // This runs with the same start and exclusive end bounds before the totals query, so
            // it always precedes the query on each load.
            service.zerarPedidoCancelado(dataInicialFormatada, dataFinalFormatada);

            RelatorioPedidoTotalObjeto pedidoTotalObj = ConsultasLocais.exigir(ConsultaPedidos.CHAVE,
                    new ConsultaPedidos.Parametros(dataIni, dataFim.minusDays(1),
                            "TODOS".equals(cbFuncionario.getValue()) ? null : cbFuncionario.getValue(), orderBy));

            ObservableList<RelatorioPedidoItemObjeto> listaTabela = FXCollections.observableArrayList();
            // Status codes are rewritten in place on the item objects. After this, the table, the
            // spreadsheet and the PDF all carry labels such as "PEDIDO ABERTO" instead of "2".
            for (RelatorioPedidoItemObjeto item : pedidoTotalObj.getListaItem()) {
                item.setStatus(converterStatus(item.getStatus()));
                listaTabela.add(item);
            }

            // The new list starts with an accept-all predicate. filtrado narrows it when the
            // filter text changes.
            filteredList = new FilteredList<>(listaTabela, p -> true);
            TabelaOrdenavel.exibir(TabelaPrincipal, filteredList);
            atualizarTotais(pedidoTotalObj);
            return true;
        } catch (Exception e) {
            // On any failure, the table gets an empty filtered list and the chart is cleared. The
            // alert shows the exception message, with no owner window if the table is not yet in a
            // scene.
            filteredList = new FilteredList<>(FXCollections.observableArrayList(), p -> true);
            TabelaOrdenavel.exibir(TabelaPrincipal, filteredList);
            graficoPizzza.getData().clear();
            Alerta.mostrarAlerta(TabelaPrincipal.getScene() == null ? null : TabelaPrincipal.getScene().getWindow(), e.getMessage());
            return false;
        }
    }

    private void atualizarGraficoPizza(RelatorioPedidoTotalObjeto o) {
        graficoPizzza.getData().clear();

        BigDecimal dinheiro = o.getDinheiro();
        BigDecimal banco = o.getBanco();
        BigDecimal credito = o.getCredito();
        BigDecimal debito = o.getDebito();
        BigDecimal posPago = o.getCrediario();
        BigDecimal vrva = o.getVaVr();

        // The total sums the six payment methods. If it is exactly zero, no slices are added at
        // all, avoiding a division by zero and an empty chart with zero-sized slices.
        BigDecimal total = dinheiro.add(banco).add(credito).add(debito).add(posPago).add(vrva);

        if (total.compareTo(BigDecimal.ZERO) == 0) {
            return;
        }

        // Each slice label carries its share of the total. For example, dinheiro 250 out of a
        // total of 1000 gives "DINHEIRO (25.00%)". Methods with zero are still added as zero-sized
        // slices.
        graficoPizzza.getData().add(new PieChart.Data("DINHEIRO (" + calcularPorcento(dinheiro, total) + ")", dinheiro.doubleValue()));
        graficoPizzza.getData().add(new PieChart.Data("BANCO (PIX) (" + calcularPorcento(banco, total) + ")", banco.doubleValue()));
        graficoPizzza.getData().add(new PieChart.Data("CRÉDITO (" + calcularPorcento(credito, total) + ")", credito.doubleValue()));
        graficoPizzza.getData().add(new PieChart.Data("DÉBITO (" + calcularPorcento(debito, total) + ")", debito.doubleValue()));
        graficoPizzza.getData().add(new PieChart.Data("PÓS PAGO (" + calcularPorcento(posPago, total) + ")", posPago.doubleValue()));
        graficoPizzza.getData().add(new PieChart.Data("VR/VA (" + calcularPorcento(vrva, total) + ")", vrva.doubleValue()));
    }

    /**
     * Computes valor times 100 divided by total, to 2 decimals with half-up rounding. For example,
     * 1 out of 3 gives 33.33%. A zero total returns "0%" before any division happens.
     */
    private String calcularPorcento(BigDecimal valor, BigDecimal total) {
        if (total.compareTo(BigDecimal.ZERO) == 0) return "0%";
        BigDecimal p = valor.multiply(BigDecimal.valueOf(100)).divide(total, 2, BigDecimal.ROUND_HALF_UP);
        return p + "%";
    }

    private void atualizarTotais(RelatorioPedidoTotalObjeto o) {
        txOrcamento.setText(formatarDinheiro(o.getbOrcamento()));
        txOrcamentoCanc.setText(formatarDinheiro(o.getbOrcamentoCanc()));
        txPedidoAberto.setText(formatarDinheiro(o.getbPedidoAberto()));
        txPedidoAbertoCanc.setText(formatarDinheiro(o.getbPedidoAbertoCanc()));
        txPedidoFaturado.setText(formatarDinheiro(o.getbPedidoFaturado()));
        txPedidoFaturadoCanc.setText(formatarDinheiro(o.getbPedidoFaturadoCanc()));
        txDinheiro.setText(formatarDinheiro(o.getDinheiro()));
        txDebito.setText(formatarDinheiro(o.getDebito()));
        txCheque.setText(formatarDinheiro(o.getBanco()));
        txVR.setText(formatarDinheiro(o.getVaVr()));
        txCredito.setText(formatarDinheiro(o.getCredito()));
        txCrediario.setText(formatarDinheiro(o.getCrediario()));

        // Cancelled value is the sum of the three cancelled amounts, with null read as zero.
        // Quantities are plain ints from the totals object.
        BigDecimal cancelados = valorSeguro(o.getbPedidoAbertoCanc()).add(valorSeguro(o.getbOrcamentoCanc())).add(valorSeguro(o.getbPedidoFaturadoCanc()));
        int qtdCancelados = o.getQtPedidoAbertoCanc() + o.getQtOrcamentoCanc() + o.getQtPedidoFaturadoCanc();
        // The grand total adds invoiced, open, quotes and cancelled. For example, 500 + 200 + 100
        // + 50 = 850.
        BigDecimal totalPedidos = valorSeguro(o.getbPedidoFaturado()).add(valorSeguro(o.getbPedidoAberto())).add(valorSeguro(o.getbOrcamento())).add(cancelados);

        txValorFaturadoBRA.setText(formatarDinheiro(o.getbPedidoFaturado()));
        txTicketMedioBRA.setText(formatarDinheiro(ticketMedio(o)));
        // The total count is the number of rows returned by the query, not the sum of the
        // per-status counts.
        txPedidoTotalBRA.setText(resumoQuantidadeValor(o.getListaItem().size(), totalPedidos));
        txPedidoFaturadoBRA.setText(resumoQuantidadeValor(o.getQtPedidoFaturado(), o.getbPedidoFaturado()));
        txPedidoAberttoBRA.setText(resumoQuantidadeValor(o.getQtPedidoAberto(), o.getbPedidoAberto()));
        txPedidosCanceladosBRA.setText(resumoQuantidadeValor(qtdCancelados, cancelados));

        atualizarGraficoPizza(o);
    }

    /**
     * Codes 1 to 7 map to labels, and any other text passes through unchanged. A null status makes
     * the switch throw NullPointerException, which the catch in carregar turns into an alert.
     */
    private String converterStatus(String s) {
        return switch (s) {
            case "1" -> "ORÇAMENTO";
            case "2" -> "PEDIDO ABERTO";
            case "3" -> "PEDIDO FATURADO";
            case "4" -> "PEDIDO FATURADO CANC";
            case "5" -> "ORÇAMENTO CANCELADO";
            case "6" -> "ESTORNO PRODUTO";
            case "7" -> "PEDIDO ABERTO CANC";
            default -> s;
        };
    }

    /**
     * Each whitespace-separated term must appear somewhere in the row's combined text: order
     * number, formatted net value, client, CPF/CNPJ, employee and seller. For example, "123 MARIA"
     * keeps a row only if both pieces occur. Matching is case-insensitive, because both sides are
     * uppercased.
     */
    private void filtrado() {
        if (filteredList == null) return;
        String texto = normalizarFiltro(txFiltro.getText());
        String[] termos = texto.split("\\s+");
        filteredList.setPredicate(item -> {
            // Empty text is checked inside the predicate because splitting "" still yields one
            // empty term; this early return keeps every row.
            if (texto.isEmpty()) return true;
            String conteudo = normalizarFiltro(item.getIdPedido() + " "
                    + formatarDinheiro(item.getValorLiquido()) + " "
                    + textoSeguro(item.getCliente()) + " "
                    + textoSeguro(item.getCpfCnpj()) + " "
                    + textoSeguro(item.getFunc2()) + " "
                    + textoSeguro(item.getVendedor()));
            for (String termo : termos) {
                if (!conteudo.contains(termo)) return false;
            }
            return true;
        });
    }

    private String formatarData(LocalDate data) {
        return data.format(DateTimeFormatter.ofPattern("dd/MM/yyyy"));
    }

    /**
     * Treats a null amount as zero, so formatting, sums and exports never see null.
     */
    private BigDecimal valorSeguro(BigDecimal valor) {
        return valor == null ? BigDecimal.ZERO : valor;
    }

    private String textoSeguro(Object valor) {
        return valor == null ? "" : valor.toString();
    }

    private String formatarDinheiro(BigDecimal valor) {
        return FormatGeral.formatoDinheiro(valorSeguro(valor));
    }

    private String normalizarFiltro(String texto) {
        return texto == null ? "" : texto.toUpperCase().trim();
    }

    /**
     * The average ticket is the invoiced value divided by the invoiced count, to 2 decimals;
     * rounding mode 4 is half-up. For example, 1000 over 3 orders gives 333.33. A count of zero or
     * less returns zero.
     */
    private BigDecimal ticketMedio(RelatorioPedidoTotalObjeto o) {
        if (o.getQtPedidoFaturado() <= 0) return BigDecimal.ZERO;
        return valorSeguro(o.getbPedidoFaturado()).divide(BigDecimal.valueOf(o.getQtPedidoFaturado()), 2, 4);
    }

    private String resumoQuantidadeValor(int quantidade, BigDecimal valor) {
        return quantidade + " - " + formatarDinheiro(valor);
    }

    /**
     * If the user cancels the dialog, nothing happens. A chosen name without ".xls" gets the
     * extension appended before export.
     */
    private void botaoExportarPlanilha() {
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("Salvar como");
        fileChooser.getExtensionFilters().add(
                new FileChooser.ExtensionFilter("Planilha Excel (*.xls)", "*.xls")
        );
        File diretorioInicial = diretorioInicialExportacao();
        if (diretorioInicial != null) fileChooser.setInitialDirectory(diretorioInicial);
        File arquivo = fileChooser.showSaveDialog(stage);
        if (arquivo != null) {
            String caminho = arquivo.getAbsolutePath();
            if (!caminho.toLowerCase().endsWith(".xls")) {
                caminho = caminho + ".xls";
            }
            ExportarPlanilha(caminho);
        }
    }

    /**
     * Writes a single sheet: a header row, then one row per item the table currently holds. Header
     * and data cells are added in the same sequence, using the same Comanda rule, so the two must
     * be edited together.
     */
    public void ExportarPlanilha(String origem) {
        HSSFWorkbook workbook = new HSSFWorkbook();
        CreationHelper createHelper = workbook.getCreationHelper();
        CellStyle cellStyle = workbook.createCellStyle();
        // The money cells use the "0.00" numeric format and the order number uses "0", so Excel
        // stores them as numbers, not text.
        cellStyle.setDataFormat(createHelper.createDataFormat().getFormat("0.00"));
        CellStyle cellStyleInt = workbook.createCellStyle();
        cellStyleInt.setDataFormat(createHelper.createDataFormat().getFormat("0"));
        HSSFSheet sheet = workbook.createSheet("PEDIDOS");
        Row row = sheet.createRow(0);
        int col = 0;
        row.createCell(col++).setCellValue("Número");
        if (usaComanda()) {
            row.createCell(col++).setCellValue("Comanda");
        }
        row.createCell(col++).setCellValue("Status");
        row.createCell(col++).setCellValue("Data hora");
        row.createCell(col++).setCellValue("Valor Líquido");
        row.createCell(col++).setCellValue("Funcionário");
        row.createCell(col++).setCellValue("Responsável");
        row.createCell(col++).setCellValue("Dinheiro");
        row.createCell(col++).setCellValue("Débito");
        row.createCell(col++).setCellValue("Crédito");
        row.createCell(col++).setCellValue("VR e VA");
        row.createCell(col++).setCellValue("Banco");
        row.createCell(col++).setCellValue("Crediário");
        row.createCell(col++).setCellValue("Vendedor");
        row.createCell(col++).setCellValue("Desconto");
        row.createCell(col++).setCellValue("Acréscimo");
        row.createCell(col++).setCellValue("Valor Bruto");
        row.createCell(col++).setCellValue("Cliente");
        row.createCell(col++).setCellValue("CPF/CNPJ");
        row.createCell(col++).setCellValue("Placa");
        row.createCell(col++).setCellValue("Observacao / Justificativa");

        int linha = 1;
        for (RelatorioPedidoItemObjeto item : TabelaPrincipal.getItems()) {
            row = sheet.createRow(linha++);
            col = 0;
            // The order number is written as a numeric cell. All other non-money fields go through
            // textoSeguro, so null becomes an empty cell.
            Cell cell = row.createCell(col++);
            cell.setCellValue(item.getIdPedido());
            cell.setCellStyle(cellStyleInt);
            if (usaComanda()) {
                row.createCell(col++).setCellValue(textoSeguro(item.getMesa()));
            }
            row.createCell(col++).setCellValue(textoSeguro(item.getStatus()));
            row.createCell(col++).setCellValue(textoSeguro(item.getDataHora()));
            cell = row.createCell(col++);
            cell.setCellValue(valorSeguro(item.getValorLiquido()).doubleValue());
            cell.setCellStyle(cellStyle);
            row.createCell(col++).setCellValue(textoSeguro(item.getFunc2()));
            row.createCell(col++).setCellValue(textoSeguro(item.getFunc1()));
            cell = row.createCell(col++);
            cell.setCellValue(valorSeguro(item.getDinheiro()).doubleValue());
            cell.setCellStyle(cellStyle);
            cell = row.createCell(col++);
            cell.setCellValue(valorSeguro(item.getDebito()).doubleValue());
            cell.setCellStyle(cellStyle);
            cell = row.createCell(col++);
            cell.setCellValue(valorSeguro(item.getCredito()).doubleValue());
            cell.setCellStyle(cellStyle);
            cell = row.createCell(col++);
            cell.setCellValue(valorSeguro(item.getVaVr()).doubleValue());
            cell.setCellStyle(cellStyle);
            cell = row.createCell(col++);
            cell.setCellValue(valorSeguro(item.getCheque()).doubleValue());
            cell.setCellStyle(cellStyle);
            cell = row.createCell(col++);
            cell.setCellValue(valorSeguro(item.getPosPago()).doubleValue());
            cell.setCellStyle(cellStyle);
            row.createCell(col++).setCellValue(textoSeguro(item.getVendedor()));
            cell = row.createCell(col++);
            cell.setCellValue(valorSeguro(item.getDesconto()).doubleValue());
            cell.setCellStyle(cellStyle);
            cell = row.createCell(col++);
            cell.setCellValue(valorSeguro(item.getAcrescimo()).doubleValue());
            cell.setCellStyle(cellStyle);
            cell = row.createCell(col++);
            cell.setCellValue(valorSeguro(item.getValorBruto()).doubleValue());
            cell.setCellStyle(cellStyle);
            row.createCell(col++).setCellValue(textoSeguro(item.getCliente()));
            row.createCell(col++).setCellValue(textoSeguro(item.getCpfCnpj()));
            row.createCell(col++).setCellValue(textoSeguro(item.getPlaca()));
            row.createCell(col++).setCellValue(textoSeguro(item.getObservacaoCancelamento()));
        }

        // The stream is closed by try-with-resources after writing. Success and error messages are
        // queued with runLater, so they appear on the FX thread.
        try (FileOutputStream out = new FileOutputStream(origem)) {
            workbook.write(out);
            workbook.close();
            Platform.runLater(() -> Alerta.mostrarAlerta(stage, "Arquivo Excel criado com sucesso!"));
        } catch (Exception e) {
            Platform.runLater(() -> Alerta.mostrarAlerta(stage, "Erro ao gerar arquivo Excel!"));
        }
    }

    /**
     * Parses Brazilian currency text: it strips "R$" and spaces, removes dots as thousands
     * separators, then turns the comma into the decimal point. For example, "R$ 1.234,56" becomes
     * 1234.56. Blank, "-" or unparseable text returns 0.
     */
    private double textoParaDouble(String texto) {
        if (texto == null) return 0;
        texto = texto.replace("R$", "")
                .replace(" ", "")
                .replace(".", "")
                .replace(",", ".");
        if (texto.isEmpty() || texto.equals("-") || texto.equals(".")) {
            return 0;
        }
        try {
            return Double.parseDouble(texto);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private void botaoGerarpdf() {
        try {
            // The PDF is built from the table's rows and the totals fields, so an empty table
            // stops here with a message instead of producing an empty report.
            if (TabelaPrincipal.getItems().isEmpty()) {
                Alerta.mostrarAlerta(stage, "Gere o relatório antes de exportar o PDF.");
                return;
            }
            FileChooser fileChooser = new FileChooser();
            fileChooser.setTitle("Salvar como");
            fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("Arquivo PDF (*.pdf)", "*.pdf"));
            fileChooser.setInitialFileName("relatorio_pedidos.pdf");
            File diretorioInicial = diretorioInicialExportacao();
            if (diretorioInicial != null) {
                fileChooser.setInitialDirectory(diretorioInicial);
            }
            File arquivo = fileChooser.showSaveDialog(stage);
            if (arquivo != null) {
                String caminho = arquivo.getAbsolutePath();
                if (!caminho.toLowerCase().endsWith(".pdf")) {
                    caminho = caminho + ".pdf";
                }
                // The XML is built before the PDF is filled, from the current table items and the
                // current picker dates.
                gerarPDF(gerarXML(), caminho);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Alerta.mostrarAlerta(stage, "Erro ao gerar PDF: " + e.getMessage());
        }
    }

    /**
     * Tries, in order, the user's Desktop, then a folder under C:\ named by the installation
     * setting, then the home folder. It returns null only if none of these is a directory, in
     * which case the chooser keeps its default.
     */
    private File diretorioInicialExportacao() {
        File desktop = new File(System.getProperty("user.home"), "Desktop");
        if (desktop.isDirectory()) {
            return desktop;
        }
        File instalacao = new File("C:\\" + RelatorioContext.localInstalacao);
        if (instalacao.isDirectory()) {
            return instalacao;
        }
        File home = new File(System.getProperty("user.home"));
        return home.isDirectory() ? home : null;
    }

    /**
     * Builds the report data source: the issuer, the date range as dd/MM/yyyy from the pickers,
     * and one PedidoObjeto per table row. The header totals are parsed back from the text fields
     * that atualizarTotais filled.
     */
    private String gerarXML() throws Exception {
        EmitObjeto emissor = service.carregarEmitente();
        RelatorioPedidoObjeto relatorio = new RelatorioPedidoObjeto();
        relatorio.setEmissor(emissor);
        relatorio.setData01(formatarData(txDataInicial.getValue()));
        relatorio.setData02(formatarData(txDataFinal.getValue()));
        for (RelatorioPedidoItemObjeto item : TabelaPrincipal.getItems()) {
            PedidoObjeto ped = new PedidoObjeto();
            // The pedido is added before its fields are set. The same object is filled in
            // afterwards, so the list entry receives every value below.
            relatorio.addListaPedidos(ped);
            ped.setIdPedido(BigDecimal.valueOf(item.getIdPedido()));
            ped.setComanda(item.getMesa());
            ped.setStatus(item.getStatus());
            ped.setDataHora(item.getDataHora());
            ped.setValorliq(valorSeguro(item.getValorLiquido()));
            // Mirrors the table: func2 is shown as Funcionário and func1 as Responsável. Changing
            // one mapping without the other would swap these columns between the screen and the
            // PDF.
            ped.setFunc1(item.getFunc2());
            ped.setResponsavel(item.getFunc1());
            ped.setXml(item.getXml());
            ped.setDinheiro1(valorSeguro(item.getDinheiro()));
            ped.setDebito(valorSeguro(item.getDebito()));
            ped.setCredito(valorSeguro(item.getCredito()));
            ped.setVrva(valorSeguro(item.getVaVr()));
            ped.setBanco(valorSeguro(item.getCheque()));
            ped.setCrediario(valorSeguro(item.getPosPago()));
            ped.setVendedor(item.getVendedor());
            ped.setDescontor(valorSeguro(item.getDesconto()));
            ped.setAcrescimor(valorSeguro(item.getAcrescimo()));
            ped.setValorBruto(valorSeguro(item.getValorBruto()));
            ped.setCliente(item.getCliente());
            ped.setCpf(item.getCpfCnpj());
            ped.setPlaca(item.getPlaca());
            ped.setObservacaoCancelamento(item.getObservacaoCancelamento());
            // Called after all payment amounts are set, since it combines them.
            ped.somarCartaDebitoCreditoVAVR();
        }
        relatorio.setPedidoFaturado(textoParaBigDecimal(txPedidoFaturado.getText()));
        relatorio.setDinheiroTotal(textoParaBigDecimal(txDinheiro.getText()));
        relatorio.setDebitoTotal(textoParaBigDecimal(txDebito.getText()));
        relatorio.setCrediarioTotal(textoParaBigDecimal(txCrediario.getText()));
        relatorio.setVrvaTotal(textoParaBigDecimal(txVR.getText()));
        relatorio.setBancoTotal(textoParaBigDecimal(txCheque.getText()));
        relatorio.setPedidoAberto(textoParaBigDecimal(txPedidoAberto.getText()));
        relatorio.setOrcamento(textoParaBigDecimal(txOrcamento.getText()));
        relatorio.setPedidoFaturadoCancelado(textoParaBigDecimal(txPedidoFaturadoCanc.getText()));
        relatorio.setOrcamentoCancelado(textoParaBigDecimal(txOrcamentoCanc.getText()));
        relatorio.setPedidoAbertoCancelado(textoParaBigDecimal(txPedidoAbertoCanc.getText()));

        // Aliases set the element names relpedido and pedido. The Jasper template's XPath queries
        // presumably depend on these names, so changing them could leave the report empty.
        XStream xStream = new XStream(new StaxDriver());
        xStream.autodetectAnnotations(true);
        xStream.alias("relpedido", RelatorioPedidoObjeto.class);
        xStream.alias("pedido", PedidoObjeto.class);
        String xml = xStream.toXML(relatorio);
        // The XML declaration is removed from the string. The bytes are then encoded as UTF-8 in
        // gerarPDF.
        return xml.replace("<?xml version='1.0' encoding='UTF-8'?>", "");
    }

    /**
     * Parses with the same rules as textoParaDouble but returns an exact BigDecimal. For example,
     * "1.500,00" gives 1500.00. Blank, "-" or invalid text gives zero.
     */
    private BigDecimal textoParaBigDecimal(String texto) {
        if (texto == null) return BigDecimal.ZERO;
        texto = texto.replace("R$", "")
                .replace(" ", "")
                .replace(".", "")
                .replace(",", ".");
        if (texto.isEmpty() || texto.equals("-") || texto.equals(".")) {
            return BigDecimal.ZERO;
        }
        try {
            return new BigDecimal(texto);
        } catch (NumberFormatException e) {
            return BigDecimal.ZERO;
        }
    }

    private void gerarPDF(String xml, String caminhoSaida) {
        try {
            Map<String, Object> map = new HashMap<>();
            // The logo parameter is added only when the printer settings enable it and an image
            // exists; otherwise the template receives no "logo" entry.
            if (ParametrosImpressora.isLogo() && ParametrosImpressora.getImagemlogo() != null) {
                map.put("logo", ParametrosImpressora.getImagemlogo());
            }
            Path destino = Path.of(caminhoSaida);
            Path pastaDestino = destino.getParent();
            if (pastaDestino != null) {
                // Missing parent folders are created so that writing to a new path does not fail.
                Files.createDirectories(pastaDestino);
            }
            InputStream relatorioJasper = getClass().getResourceAsStream("/ireport/relatoriodePedidos.jasper");
            // A missing compiled template is reported as FileNotFoundException, which
            // mensagemErroPdf maps to its first message.
            if (relatorioJasper == null) {
                throw new FileNotFoundException("Modelo Jasper nao encontrado: /ireport/relatoriodePedidos.jasper");
            }
            InputStream stream = new ByteArrayInputStream(xml.getBytes("utf-8"));
            JRXmlDataSource jrXmlDataSource = new JRXmlDataSource(stream);
            // The template stream is passed through the shared Jasper preparation step before
            // filling, with the parameters map and the XML data source.
            JasperPrint jprint = JasperFillManager.fillReport(PreparacaoJasper.antesDoRelatorio(relatorioJasper), map, jrXmlDataSource);
            byte[] pdf = JasperExportManager.exportReportToPdf(jprint);
            try (FileOutputStream out = new FileOutputStream(caminhoSaida)) {
                out.write(pdf);
            }
            File file = new File(caminhoSaida);
            // The success alert and the opening of the file only happen if the file is present
            // after writing. Opening is skipped on platforms without Desktop support.
            if (file.exists()) {
                Alerta.mostrarAlerta(stage, "Arquivo PDF criado com sucesso!");
                if (Desktop.isDesktopSupported()) {
                    Imprimir.abrirArquivo(file);
                }
            }
        } catch (NoClassDefFoundError e) {
            e.printStackTrace();
            Alerta.mostrarAlerta(stage, "Dependência ausente para gerar PDF: " + e.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            Alerta.mostrarAlerta(stage, mensagemErroPdf(e));
        }
    }

    /**
     * FileNotFoundException is checked before IOException because it is a subclass; reversing the
     * checks would hide the more specific message.
     */
    private String mensagemErroPdf(Exception e) {
        if (e instanceof FileNotFoundException) {
            return "Nao foi possivel salvar o PDF. Verifique se o arquivo esta aberto ou protegido.\n" + e.getMessage();
        }
        if (e instanceof IOException) {
            return "Erro ao escrever o PDF no disco.\n" + e.getMessage();
        }
        return "Nao foi possivel gerar o relatorio.\n" + e.getMessage();
    }
}
