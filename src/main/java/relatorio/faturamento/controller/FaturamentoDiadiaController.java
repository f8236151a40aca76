/*
 * Shows net revenue for a date range, grouped by day, hour or month and optionally limited to one
 * employee, as summary labels, a table and bar, pie and line charts, with PDF and XLS export.
 * initialize zeroes the labels, loads the employee combo, wires the three buttons and icons, and
 * queues the table column setup for after the scene exists. A search runs the local revenue query,
 * fills the labels and card tooltip, replaces the shared listaFaturamento list behind the table,
 * then redraws the charts from it. Both exports read back the label texts and the table rows, so
 * they carry whatever the last search left on screen. periodoFaturamento selects the query
 * grouping and every date format used.
 */
package relatorio.faturamento.controller;

import ajuste.layout.service.BotoesTemaInvertido;

import norvotor.ui.metodos.PDF;
import norvotor.ui.util.Alerta;
import norvotor.ui.util.FormatGeral;
import norvotor.ui.util.Tempo;
import norvotor.ui.util.Valor;

import consultas.execucao.ConsultasLocais;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.net.URL;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Locale;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.Parent;
import javafx.scene.chart.BarChart;
import javafx.scene.chart.CategoryAxis;
import javafx.scene.chart.LineChart;
import javafx.scene.chart.NumberAxis;
import javafx.scene.chart.PieChart;
import javafx.scene.chart.XYChart;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.Tooltip;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CreationHelper;
import org.apache.poi.ss.usermodel.Row;

import relatorio.consulta.ConsultaFaturamento;
import relatorio.faturamento.model.Funcionario;
import relatorio.faturamento.model.PeriodoFaturamento;
import relatorio.faturamento.model.RegistroFaturamento;
import relatorio.faturamento.model.RelFaturamento;
import relatorio.faturamento.service.RelatorioFaturamentoDiaADiaService;

public class FaturamentoDiadiaController {

    /**
     * Root node handed to the theme installer in initialize.
     */
    @FXML
    private Parent raizMenuRevisada;

    /**
     * Start of the range; read by the search and by the PDF header.
     */
    @FXML
    private DatePicker txAno1;

    /**
     * End of the range; the PDF header formats it as dd/MM/yyyy, so an empty picker makes export
     * fail there.
     */
    @FXML
    private DatePicker txAno2;

    /**
     * Employee filter; an id of 0, or no selection, is sent to the query as 0.
     */
    @FXML
    private ComboBox<Funcionario> cbFuncionario;

    /**
     * Runs the search, and is also the node used to reach the window for the stage field.
     */
    @FXML
    private Button jButton1;

    @FXML
    private Button jButton2;

    @FXML
    private Button jButton3;

    /**
     * Set after each search to the row count followed by " Dias", whatever the grouping.
     */
    @FXML
    private Label txdias;

    @FXML
    private TableView<RegistroFaturamento> tabela;

    @FXML
    private Label txFaturamentoBruto;

    @FXML
    private Label txAcrecimo;

    @FXML
    private Label txDesconto;

    @FXML
    private Label txFaturamentoPeriodo;

    @FXML
    private Label txFaturamentoMedio;

    @FXML
    private Label txquantidadePedido;

    @FXML
    private BarChart<String, Number> grafico;

    @FXML
    private LineChart<String, Number> graficoLinha;

    @FXML
    private CategoryAxis eixoX;

    @FXML
    private NumberAxis eixoY;

    @FXML
    private Label txCartao;

    @FXML
    private Label txDinheiro;

    @FXML
    private Label txPosPago;

    @FXML
    private Label txBancopix;

    @FXML
    private HBox boxCartao;

    @FXML
    private ImageView imgDinheiro;

    @FXML
    private ImageView imgLiquidoMedio1;

    @FXML
    private ImageView imgCartao;

    @FXML
    private ImageView imgPix;

    @FXML
    private ImageView imgPospago;

    @FXML
    private ImageView imgLiquido;

    @FXML
    private ImageView imgBruto;

    @FXML
    private ImageView imgLiquidoMedio;

    @FXML
    private PieChart graficoPizza;

    @FXML
    private TableView<Object> tabela1;

    private final RelatorioFaturamentoDiaADiaService service =
            new RelatorioFaturamentoDiaADiaService();

    /**
     * Single list shared by the table, the charts and the exports; inicializarTabelaPeriodo binds
     * the table to it, so setAll in carregar refreshes the table without touching the view.
     */
    private ObservableList<RegistroFaturamento> listaFaturamento = FXCollections.observableArrayList();

    /**
     * Defaults to DIA until setPeriodoFaturamento is called.
     */
    private PeriodoFaturamento periodoFaturamento = PeriodoFaturamento.DIA;

    /**
     * Null until the runLater task in initialize runs, so alerts raised before that have no owner
     * window.
     */
    private Stage stage;

    /**
     * One tooltip instance shared by the card label, icon and box; its text is replaced on every
     * successful search.
     */
    private Tooltip tooltipCartao;

    @FXML
    private void initialize() {
        BotoesTemaInvertido.instalar(raizMenuRevisada);
        // During FXML loading the button is not yet in a scene, so getScene would be null;
        // queueing the work also lets a setPeriodoFaturamento call made on the FX thread right
        // after loading pick the column formats.
        Platform.runLater(() -> {
            stage = (Stage) jButton1.getScene().getWindow();
            inicializarTabelaPeriodo();

        });

        // Fields are reset and the combo loaded before the buttons get handlers, so a search never
        // starts with an empty selection model.
        iniciarCampo();
        inicializarEvento();
        inicializarIcones();
        configurarTooltipCartao();

    }

    /**
     * Affects later searches, charts and exports; column formats follow it only if set before the
     * queued column setup runs, since that setup happens once.
     */
    public void setPeriodoFaturamento(PeriodoFaturamento periodoFaturamento) {
        this.periodoFaturamento = periodoFaturamento;

    }

    private void inicializarEvento() {
        // Button roles: jButton1 searches, jButton2 writes the spreadsheet, jButton3 writes the
        // PDF.
        jButton1.setOnAction(e -> pesquisar());
        jButton2.setOnAction(e -> exportar());
        jButton3.setOnAction(e -> exportarPdf());
    }

    private void carregarCategoria() {
        List<Funcionario> listaFuncionarios;
        try {
            // Each query item is turned into a Funcionario built from its name and id; any failure
            // shows the message and falls back to an empty list.
            listaFuncionarios = ConsultasLocais.exigir(
                            ConsultaFaturamento.FUNCIONARIOS,
                            new ConsultaFaturamento.SemParametros())
                    .itens().stream()
                    .map(f -> new Funcionario(f.nome(), f.id()))
                    .toList();
        } catch (Exception e) {

            Alerta.mostrarAlerta(stage, e.getMessage());
            listaFuncionarios = List.of();
        }

        // setAll replaces earlier entries, so repeated calls do not duplicate employees.
        cbFuncionario.getItems().setAll(listaFuncionarios);

// adiciona "TODOS" se a lista estiver vazia
        if (cbFuncionario.getItems().isEmpty()) {
            // The fallback entry carries id 0, which carregar sends unchanged, so a search with it
            // applies no employee restriction.
            cbFuncionario.getItems().add(new Funcionario("TODOS", 0));
        }

// garante seleção automática
        cbFuncionario.getSelectionModel().selectFirst();
    }

    private void iniciarCampo() {
        // Placeholders use a comma decimal separator to match the money format shown after a
        // search.
        Tempo.inicializarDatas(txAno1, txAno2, 1, 0);
        txFaturamentoBruto.setText("0,00");
        txFaturamentoPeriodo.setText("0,00");
        txFaturamentoMedio.setText("0,00");
        txquantidadePedido.setText("0");
        txDinheiro.setText("0,00");
        txCartao.setText("0,00");
        txBancopix.setText("0,00");
        txPosPago.setText("0,00");
        txAcrecimo.setText("0,00");
        txDesconto.setText("0,00");
        // Loaded last so the combo is ready before inicializarEvento exposes the search button.
        carregarCategoria();

    }

    private void inicializarIcones() {

        // Missing icons are only logged by setImage, so a wrong path leaves the view empty without
        // stopping the screen.
        setImage(imgDinheiro, "/icon/money2.png");
        setImage(imgCartao, "/icon/cartao.png");
        setImage(imgPix, "/icon/pix.png");
        setImage(imgPospago, "/icon/posPago.png");

        setImage(imgLiquido, "/icon/money.png");
        setImage(imgBruto, "/icon/money.png");
        setImage(imgLiquidoMedio, "/icon/money.png");
        setImage(imgLiquidoMedio1, "/icon/money.png");

    }

    /**
     * Splits the rows into two series around the mean net value: with 100, 200 and 300 the mean is
     * 200, so 100 goes below and 200 and 300 go above, since equality counts as above. An empty
     * list gives mean 0 via orElse and draws no bars.
     */
    private void inicializarGraficoFaturamento(List<RegistroFaturamento> dados) {

        grafico.getData().clear();

        XYChart.Series<String, Number> serieAbaixo = new XYChart.Series<>();
        serieAbaixo.setName("ABAIXO DA MÉDIA");

        XYChart.Series<String, Number> serieAcima = new XYChart.Series<>();
        serieAcima.setName("ACIMA DA MÉDIA");

        double media = dados.stream()
                .map(RegistroFaturamento::getFaturamento)
                .mapToDouble(BigDecimal::doubleValue)
                .average()
                .orElse(0);

        for (RegistroFaturamento r : dados) {

            // Only HORA adds the time; every other grouping, month included, labels bars as dd/MM.
            String dataFormatada = r.getData()
                    .format(DateTimeFormatter.ofPattern(
                            periodoFaturamento == PeriodoFaturamento.HORA ? "dd/MM HH:mm" : "dd/MM"));

            double valor = r.getFaturamento().doubleValue();

            if (valor < media) {
                serieAbaixo.getData()
                        .add(new XYChart.Data<>(dataFormatada, valor));
            } else {
                serieAcima.getData()
                        .add(new XYChart.Data<>(dataFormatada, valor));
            }
        }

        // Series are added before the listeners below are registered, which only react to later
        // node changes.
        grafico.getData().addAll(serieAbaixo, serieAcima);

        // cores
        serieAbaixo.nodeProperty().addListener((obs, antigo, novo) -> {
            if (novo != null) {
                novo.setStyle("-fx-bar-fill: #ff0000;");
            }
        });

        serieAcima.nodeProperty().addListener((obs, antigo, novo) -> {
            if (novo != null) {
                novo.setStyle("-fx-bar-fill: #0043ff;");
            }
        });

        eixoX.setLabel("Período");
        eixoY.setLabel("R$");
    }

    /**
     * Draws six payment slices; meal and food vouchers are summed into a single VALE R/AL slice.
     */
    private void inicializarGraficoPizza(RelFaturamento rel) {

        graficoPizza.getData().clear();

        graficoPizza.getData().add(new PieChart.Data("DINHEIRO", rel.getDinheiro().doubleValue()));
        graficoPizza.getData().add(new PieChart.Data("BANCO", rel.getBanco().doubleValue()));
        graficoPizza.getData().add(new PieChart.Data("CRÉDITO", rel.getCredito().doubleValue()));
        graficoPizza.getData().add(new PieChart.Data("DÉBITO", rel.getDebito().doubleValue()));
        graficoPizza.getData().add(new PieChart.Data("VALE R/AL", rel.getValeAlimentacao().add(rel.getValeRefeicao()).doubleValue()));
        graficoPizza.getData().add(new PieChart.Data("PÓS PAGO", rel.getPospago().doubleValue()));

        graficoPizza.setLegendVisible(true);
        // Slice labels are hidden and the legend alone names the slices.
        graficoPizza.setLabelsVisible(false);
    }

    private void setImage(ImageView imageView, String caminho) {
        // The leading slash makes the path resolve from the classpath root rather than this
        // class's package.
        URL resource = getClass().getResource(caminho);
        if (resource == null) {
            System.err.println("Imagem nao encontrada no relatorio faturamento: " + caminho);
            return;
        }
        imageView.setImage(new Image(resource.toExternalForm()));

    }

    /**
     * The suppression covers the generic varargs call to setAll with two typed columns.
     */
    @SuppressWarnings("unchecked")
    private void inicializarTabelaPeriodo() {
        tabela.getColumns().clear();

        TableColumn<RegistroFaturamento, LocalDateTime> colData
                = new TableColumn<>("DATA");

        TableColumn<RegistroFaturamento, BigDecimal> colFaturamento
                = new TableColumn<>("FATURAMENTO LÍQUIDO");

        // PropertyValueFactory finds the values by reflection on RegistroFaturamento through the
        // names "data" and "faturamento", so renaming those accessors breaks the cells without a
        // compile error.
        colData.setCellValueFactory(new PropertyValueFactory<>("data"));
        colFaturamento.setCellValueFactory(new PropertyValueFactory<>("faturamento"));

        // A grouping outside DIA, HORA and MES leaves the date column with its default cell
        // rendering.
        if (periodoFaturamento == PeriodoFaturamento.DIA) {
            FormatGeral.formatoColLocalDateTimeData(colData);
        } else if (periodoFaturamento == PeriodoFaturamento.HORA) {
            FormatGeral.formatoColDiaHora(colData);
        } else if (periodoFaturamento == PeriodoFaturamento.MES) {
            // formato MÊS/ANO
            FormatGeral.formatoColMesAbrevAnoDateTime(colData);
        }

        FormatGeral.formatoColDinheiro(colFaturamento);

        colData.setPrefWidth(100);
        colFaturamento.setPrefWidth(200);

        tabela.getColumns().setAll(colData, colFaturamento);
        // Binding here is what makes tabela.getItems() and listaFaturamento the same list
        // elsewhere.
        tabela.setItems(listaFaturamento);
    }

    private void pesquisar() {
        // After binding this clears listaFaturamento itself, so a failed query leaves the table
        // empty rather than stale.
        tabela.getItems().clear();
        LocalDate d1 = txAno1.getValue();
        LocalDate d2 = txAno2.getValue();
        carregar(d1, d2);

        // Counted after carregar, so a failed search shows 0 Dias.
        txdias.setText(listaFaturamento.size() + " Dias");
    }

    /**
     * Builds a filter clause from the selected employee: null or id 0 give an empty string, id 7
     * gives " AND tbl_pedido.id_funcionario = 7".
     */
    private String retornaFiltro() {
        Funcionario categoria = cbFuncionario.getSelectionModel().getSelectedItem();

        if (categoria == null) {
            return "";
        }

        if (categoria.getIdFuncionario() != 0) {
            return " AND tbl_pedido.id_funcionario = " + categoria.getIdFuncionario();
        }

        return "";
    }

    private void carregar(
            LocalDate dataInicial,
            LocalDate dataFinal
    ) {

        try {

            // getValue is read at search time, so changing the combo takes effect on the next
            // search only.
            Funcionario funcionario = cbFuncionario.getValue();
            // The adapter converts the query result into RelFaturamento, the one object every
            // label, chart and list below is filled from.
            RelFaturamento relatorio = FaturamentoConsultaAdapter.paraTela(
                    ConsultasLocais.exigir(
                            ConsultaFaturamento.CHAVE,
                            new ConsultaFaturamento.Parametros(
                                    periodoFaturamento,
                                    dataInicial,
                                    dataFinal,
                                    funcionario == null ? 0 : funcionario.getIdFuncionario())));

            // Labels are filled before the list, so a throw while reading the list still leaves
            // the new totals visible until the catch overwrites them.
            preencheCampos(relatorio);

            listaFaturamento.setAll(relatorio.getListaPedido());

            // The charts receive the shared list after setAll, so they always draw the same rows
            // as the table.
            inicializarGraficoFaturamento(listaFaturamento);

            inicializarGraficoPizza(relatorio);

            inicializarGraficoLinha(listaFaturamento);

        } catch (Exception e) {

            // Any failure clears the list, all three charts and every label, using a dash instead
            // of "0,00" so a failed search differs from an empty period.
            listaFaturamento.clear();

            grafico.getData().clear();
            graficoLinha.getData().clear();
            graficoPizza.getData().clear();

            txFaturamentoBruto.setText("—");
            txFaturamentoPeriodo.setText("—");
            txFaturamentoMedio.setText("—");
            txquantidadePedido.setText("—");

            txCartao.setText("—");
            txDinheiro.setText("—");
            txBancopix.setText("—");
            txPosPago.setText("—");

            txAcrecimo.setText("—");
            txDesconto.setText("—");

            Alerta.mostrarAlerta(
                    stage, e.getMessage()
            );

        }

    }

    /**
     * Each money value goes through formatoDinheiro, and the order count is printed as a plain
     * integer.
     */
    private void preencheCampos(RelFaturamento relatorio) {
        txFaturamentoBruto.setText(
                FormatGeral.formatoDinheiro(
                        relatorio.getFaturamentoBruto()
                )
        );

        txFaturamentoPeriodo.setText(
                FormatGeral.formatoDinheiro(
                        relatorio.getFaturamento()
                )
        );

        txquantidadePedido.setText(
                Integer.toString(
                        relatorio.getQuantidadePedidos()
                )
        );

        txFaturamentoMedio.setText(
                FormatGeral.formatoDinheiro(
                        relatorio.getTicketMedio()
                )
        );

        txCartao.setText(
                FormatGeral.formatoDinheiro(
                        relatorio.getCartao()
                )
        );

        txDinheiro.setText(
                FormatGeral.formatoDinheiro(
                        relatorio.getDinheiro()
                )
        );

        txBancopix.setText(
                FormatGeral.formatoDinheiro(
                        relatorio.getBanco()
                )
        );

        txPosPago.setText(
                FormatGeral.formatoDinheiro(
                        relatorio.getPospago()
                )
        );

        txAcrecimo.setText(
                FormatGeral.formatoDinheiro(
                        relatorio.getSomaAcresc()
                )
        );

        txDesconto.setText(
                FormatGeral.formatoDinheiro(
                        relatorio.getSomaDesc()
                )
        );
        // Runs last so the tooltip details come from the same report as the labels.
        atualizarTooltipCartao(relatorio);

    }

    private void configurarTooltipCartao() {
        tooltipCartao = new Tooltip("Nenhum pagamento em cartão");
        // setTooltip serves the Label control; the icon and box are plain nodes, so they need
        // Tooltip.install to show the same instance.
        txCartao.setTooltip(tooltipCartao);
        Tooltip.install(imgCartao, tooltipCartao);
        Tooltip.install(boxCartao, tooltipCartao);
    }

    private void atualizarTooltipCartao(RelFaturamento relatorio) {
        // Guards a call before initialize has run configurarTooltipCartao, which it otherwise does
        // last.
        if (tooltipCartao == null) {
            configurarTooltipCartao();
        }

        StringBuilder detalhes = new StringBuilder("Detalhamento dos cartões");
        boolean possuiPagamento = false;

        // The non-short-circuit |= makes every adicionarDetalheCartao call run, so each non-zero
        // line is appended even after one has already set the flag. With a debit of 50 and meal
        // vouchers of 20 the text gets a header plus those two lines.
        possuiPagamento |= adicionarDetalheCartao(detalhes, "Cartão débito", relatorio.getDebito());
        possuiPagamento |= adicionarDetalheCartao(detalhes, "Cartão crédito 1x", relatorio.getCredito1());
        possuiPagamento |= adicionarDetalheCartao(detalhes, "Cartão crédito 2x", relatorio.getCredito2());
        possuiPagamento |= adicionarDetalheCartao(detalhes, "Cartão crédito 3x", relatorio.getCredito3());
        possuiPagamento |= adicionarDetalheCartao(detalhes, "Cartão crédito 4x", relatorio.getCredito4());
        possuiPagamento |= adicionarDetalheCartao(detalhes, "Cartão crédito 5x", relatorio.getCredito5());
        possuiPagamento |= adicionarDetalheCartao(detalhes, "Cartão crédito 6x", relatorio.getCredito6());
        possuiPagamento |= adicionarDetalheCartao(detalhes, "Cartão crédito 7x", relatorio.getCredito7());
        possuiPagamento |= adicionarDetalheCartao(detalhes, "Cartão crédito 8x", relatorio.getCredito8());
        possuiPagamento |= adicionarDetalheCartao(detalhes, "Cartão crédito 9x", relatorio.getCredito9());
        possuiPagamento |= adicionarDetalheCartao(detalhes, "Cartão crédito 10x", relatorio.getCredito10());
        possuiPagamento |= adicionarDetalheCartao(detalhes, "Cartão crédito 11x", relatorio.getCredito11());
        possuiPagamento |= adicionarDetalheCartao(detalhes, "Cartão crédito 12x ou mais", relatorio.getCredito12());
        possuiPagamento |= adicionarDetalheCartao(detalhes, "Vale-refeição", relatorio.getValeRefeicao());
        possuiPagamento |= adicionarDetalheCartao(detalhes, "Vale-alimentação", relatorio.getValeAlimentacao());

        // With no non-zero entry the header alone is discarded and the default message is kept.
        tooltipCartao.setText(possuiPagamento
                ? detalhes.toString()
                : "Nenhum pagamento em cartão");
    }

    private boolean adicionarDetalheCartao(
            StringBuilder detalhes,
            String descricao,
            BigDecimal valor
    ) {
        // compareTo treats 0.00 and 0 as equal, which equals would not because it checks scale;
        // null values are skipped the same way.
        if (valor == null || valor.compareTo(BigDecimal.ZERO) == 0) {
            return false;
        }

        // Each entry starts on a new line after the header, so the tooltip shows one payment type
        // per line.
        detalhes.append('\n')
                .append(descricao)
                .append(": ")
                .append(FormatGeral.formatoDinheiro(valor));
        return true;
    }

    /**
     * Unlike the bar chart, this chart formats MES rows as abbreviated month and year with a
     * Brazilian Portuguese locale.
     */
    private void inicializarGraficoLinha(List<RegistroFaturamento> dados) {

        graficoLinha.getData().clear();

        XYChart.Series<String, Number> serie = new XYChart.Series<>();
        serie.setName("Faturamento");

        DateTimeFormatter formato;

        if (periodoFaturamento == PeriodoFaturamento.DIA) {
            formato = DateTimeFormatter.ofPattern("dd/MM");
        } else if (periodoFaturamento == PeriodoFaturamento.HORA) {
            formato = DateTimeFormatter.ofPattern("dd/MM HH:mm");
        } else {
            // An explicit locale keeps month abbreviations in Portuguese regardless of the
            // machine's default locale.
            formato = DateTimeFormatter.ofPattern("MMM/yyyy", new Locale("pt", "BR"));
        }

        for (RegistroFaturamento r : dados) {

            String eixoX = formato.format(r.getData());

            double valor = r.getFaturamento().doubleValue();

            serie.getData().add(
                    new XYChart.Data<>(eixoX, valor)
            );
        }

        graficoLinha.getData().add(serie);
    }

    private void exportarPdf() {

        FileChooser fileChooser = new FileChooser();

        fileChooser.setTitle("Salvar como");

        fileChooser.getExtensionFilters().add(
                new FileChooser.ExtensionFilter("Arquivo PDF (*.pdf)", "*.pdf")
        );

        // define a pasta inicial como a Área de Trabalho,
        File diretorioPadrao = new File(System.getProperty("user.home") + "/Desktop");
        // The Desktop folder is used only when it exists as a directory; otherwise the chooser
        // keeps its own default.
        if (diretorioPadrao.isDirectory()) fileChooser.setInitialDirectory(diretorioPadrao);

        // abre a janela de salvar
        File arquivo = fileChooser.showSaveDialog(stage);

        // A null file means the dialog was cancelled, and nothing is written.
        if (arquivo != null) {

            String caminho = arquivo.getAbsolutePath();

            // The extension check ignores case, so "Relatorio.PDF" is kept as is while "relatorio"
            // becomes "relatorio.pdf".
            if (!caminho.toLowerCase().endsWith(".pdf")) {
                caminho += ".pdf";
            }
            gerar(caminho);

        }

    }

    private void gerar(String destino) {

        // The document is created and given its header here, then carregar(PDF) writes the body
        // and closes it; that overload is unrelated to the query method of the same name.
        PDF pdf = new PDF();

        String ano1 = txAno1.getValue().format(DateTimeFormatter.ofPattern("dd/MM/yyyy"));
        String ano2 = txAno2.getValue().format(DateTimeFormatter.ofPattern("dd/MM/yyyy"));

        pdf.criarPDF(destino);
        pdf.cabecalho("FATURAMENTO (" + ano1 + " À " + ano2 + ")");
        carregar(pdf);

    }

    private void carregar(PDF pdf) {

        // Every summary value is copied from the label text, so the PDF shows dashes or zeros if
        // the last search failed or none was run.
        pdf.addTexto(" ");
        pdf.addTexto("RESUMO", pdf.font2);
        pdf.addTexto("FATURAMENTO BRUTO DO PERÍODO:   " + txFaturamentoBruto.getText(), pdf.font3);
        pdf.addTexto("TOTAL EM ACRÉSCIMO:             " + txAcrecimo.getText(), pdf.font3);
        pdf.addTexto("TOTAL EM DESCONTO:              " + txDesconto.getText(), pdf.font3);
        pdf.addTexto("FATURAMENTO LÍQUIDO DO PERÍODO: " + txFaturamentoPeriodo.getText(), pdf.font3);
        pdf.addTexto("QUANTIDADE DE PEDIDOS:          " + txquantidadePedido.getText(), pdf.font3);
        pdf.addTexto("TICKET MÉDIO:                   " + txFaturamentoMedio.getText(), pdf.font3);
        pdf.addTexto(" ", pdf.font2);

        pdf.addTexto("RESUMO GERAL DOS PAGAMENTOS:", pdf.font2);
        pdf.addTexto("DINHEIRO: " + txDinheiro.getText(), pdf.font3);
        pdf.addTexto("CARTÃO:   " + txCartao.getText(), pdf.font3);
        pdf.addTexto("BANCO:    " + txBancopix.getText(), pdf.font3);
        pdf.addTexto("PÓS PAGO: " + txPosPago.getText(), pdf.font3);

        // Rows come from the table, which is the same list the last search filled.
        ObservableList<RegistroFaturamento> dados = tabela.getItems();

        pdf.addTexto(" ", pdf.font2);

        pdf.addTexto("FATURAMENTO (" + txdias.getText() + ")", pdf.font2);

        DateTimeFormatter formatador = DateTimeFormatter.ofPattern("dd/MM/yyyy");

        for (RegistroFaturamento r : dados) {

            // Each row prints only its date as dd/MM/yyyy, so hourly rows share the same date
            // text.
            String data = r.getData().toLocalDate().format(formatador);
            String valor = Valor.formataValor(r.getFaturamento());

            pdf.addTexto(data + ": " + valor, pdf.font3);

        }
        // The document is finalized before the success alert, so the alert appears only after the
        // body is written.
        pdf.finalizarPDF();

        Alerta.mostrarAlerta(stage, "Arquivo PDF criado com sucesso!");
    }

    /**
     * Same dialog flow as exportarPdf, but with the .xls filter and extension.
     */
    private void exportar() {

        FileChooser fileChooser = new FileChooser();

        fileChooser.setTitle("Salvar como");

        fileChooser.getExtensionFilters().add(
                new FileChooser.ExtensionFilter("Planilha Excel (*.xls)", "*.xls")
        );

        // define a pasta inicial como a Área de Trabalho,
        File diretorioPadrao = new File(System.getProperty("user.home") + "/Desktop");
        if (diretorioPadrao.isDirectory()) fileChooser.setInitialDirectory(diretorioPadrao);

        // abre a janela de salvar
        File arquivo = fileChooser.showSaveDialog(stage);

        if (arquivo != null) {

            String caminho = arquivo.getAbsolutePath();

            if (!caminho.toLowerCase().endsWith(".xls")) {
                caminho += ".xls";
            }

            ExportarPlanilha(caminho);
        }

    }

    /**
     * Writes the table rows as an .xls workbook with a DATA and VALOR header in row 0 and data
     * from row 1.
     */
    public void ExportarPlanilha(String origem) {

        try {
            HSSFWorkbook workbook = new HSSFWorkbook();
            CellStyle cellStyleDATA = workbook.createCellStyle();

            CreationHelper createHelper = workbook.getCreationHelper();
            cellStyleDATA.setDataFormat(
                    createHelper.createDataFormat()
                            .getFormat("dd/MM/yyyy")
            );

            CellStyle cellStyle = workbook.createCellStyle();

            createHelper = workbook.getCreationHelper();
            // Applied to the value column so numbers show two decimals; dates are written as text.
            cellStyle.setDataFormat(
                    createHelper.createDataFormat()
                            .getFormat("0.00")
            );

            HSSFSheet sheet = workbook.createSheet("Faturamento");
            Row row;
            Cell cell;

            row = sheet.createRow(0);
            cell = row.createCell(0);
            cell.setCellValue("DATA");

            cell = row.createCell(1);
            cell.setCellValue("VALOR");

            DateTimeFormatter formato;

            // Same date patterns as the line chart, so the sheet labels match what that chart
            // shows.
            if (periodoFaturamento == PeriodoFaturamento.DIA) {
                formato = DateTimeFormatter.ofPattern("dd/MM");

            } else if (periodoFaturamento == PeriodoFaturamento.HORA) {
                formato = DateTimeFormatter.ofPattern("dd/MM HH:mm");

            } else {
                formato = DateTimeFormatter.ofPattern("MMM/yyyy", new Locale("pt", "BR"));

            }

            // pega os dados atuais da tabela
            ObservableList<RegistroFaturamento> dados = tabela.getItems();

            for (int i = 0; i < dados.size(); i++) {

                RegistroFaturamento reg = dados.get(i);

                // Offset by one because row 0 holds the headers.
                row = sheet.createRow(i + 1);

                // =========================
                // DATA FORMATADA
                // =========================
                cell = row.createCell(0);

                String texto = reg.getData().format(formato);

                cell.setCellValue(texto);

                // =========================
                // FATURAMENTO
                // =========================
                cell = row.createCell(1);

                // Stored as a double, not text, so the sheet can still sum the column.
                cell.setCellValue(
                        reg.getFaturamento().doubleValue()
                );

                cell.setCellStyle(cellStyle);
            }

            // The inner handlers separate a file that cannot be opened for writing, often because
            // it is open elsewhere, from other write errors; the outer catch reports anything else
            // raised while building the sheet.
            try {

                FileOutputStream out
                        = new FileOutputStream(new File(origem));

                workbook.write(out);

                out.close();

                // Shown only after write and close have both returned without error.
                Alerta.mostrarAlerta(stage, "Arquivo Excel criado com sucesso!");

            } catch (FileNotFoundException e) {

                Alerta.mostrarAlerta(
                        stage,
                        "Não foi possível salvar o arquivo. Ele está aberto ou protegido!"
                );

            } catch (IOException e) {

                Alerta.mostrarAlerta(
                        stage,
                        "Erro ao escrever o arquivo!"
                );

            }

        } catch (Exception e) {

            Alerta.mostrarAlerta(
                    stage,
                    e.getMessage()
            );

        }
    }

}
