/*
 * Shows and exports the per-order margin detail for one product barcode in a JavaFX window. After
 * FXML injection, initialize builds the table columns and wires the button. The caller then passes
 * the barcode, filter and period to carregarParametros, which stores them and runs the detail
 * query that fills the table. The button turns the rows now in the table into a report object,
 * serializes it to XML, fills a JasperReports template from that XML, writes a PDF to disk and
 * opens it. Failures in loading or exporting are shown to the user as an alert on the table's
 * window.
 */
package relatorio.mragemcontribuicao.controller;

import norvotor.ui.metodos.Datas;
import norvotor.ui.util.Alerta;
import norvotor.ui.util.FormatGeral;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.StaxDriver;

import consultas.execucao.ConsultasLocais;

import core.impressao.PreparacaoJasper;
import core.permissao.ParametrosImpressora;

import impressao.service.Imprimir;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.Map;

import javafx.collections.FXCollections;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;

import net.sf.jasperreports.engine.JasperExportManager;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.data.JRXmlDataSource;

import relatorio.RelatorioContext;
import relatorio.consulta.ConsultaMargem;
import relatorio.mragemcontribuicao.model.RelatorioFatPorItensDetalhesObjeto;
import relatorio.mragemcontribuicao.service.RelatorioFatPorItensService;
import relatorio.objeto.DetalhesProdutoObjeto;
import relatorio.objeto.RelatorioProdutoObjeto;
import relatorio.util.TabelaOrdenavel;

public class DetalhesMargemController {

    @FXML
    private TableView<RelatorioFatPorItensDetalhesObjeto> jTable1;
    @FXML
    private Button jButton1;

    /**
     * Query inputs, null until carregarParametros sets them; both the query and the PDF header
     * read them, so that call must come before the export button is used.
     */
    private String codBarras;
    private ConsultaMargem.Filtros filtro;
    private LocalDateTime dataIni;
    private LocalDateTime dataFim;

    private final RelatorioFatPorItensService service = new RelatorioFatPorItensService();

    /**
     * Runs once the FXML fields are injected, so jTable1 and jButton1 are non-null here.
     */
    @FXML
    private void initialize() {

        inicializarTabela();
        iniciarEvento();
    }

    private void iniciarEvento() {
        jButton1.setOnAction(e -> gerarPDF());
    }

    @SuppressWarnings("unchecked")
    private void inicializarTabela() {
        // Clears any columns declared in the FXML so only the six built below appear.
        jTable1.getColumns().clear();
        TableColumn<RelatorioFatPorItensDetalhesObjeto, BigDecimal> colQuantidade = new TableColumn<>("Quantidade");
        colQuantidade.setCellValueFactory(new PropertyValueFactory<>("quantidade"));
        colQuantidade.setPrefWidth(120); // define largura da coluna
        TableColumn<RelatorioFatPorItensDetalhesObjeto, BigDecimal> colCusto = new TableColumn<>("Custo");
        colCusto.setCellValueFactory(new PropertyValueFactory<>("custoTotal"));
        colCusto.setPrefWidth(120); // define largura da coluna
        TableColumn<RelatorioFatPorItensDetalhesObjeto, BigDecimal> colFaturado = new TableColumn<>("Faturado");
        colFaturado.setCellValueFactory(new PropertyValueFactory<>("faturamento"));
        colFaturado.setPrefWidth(120); // define largura da coluna
        TableColumn<RelatorioFatPorItensDetalhesObjeto, BigDecimal> colMargem = new TableColumn<>("Margem");
        colMargem.setCellValueFactory(new PropertyValueFactory<>("margem"));
        colMargem.setPrefWidth(120); // define largura da coluna
        TableColumn<RelatorioFatPorItensDetalhesObjeto, LocalDateTime> colData = new TableColumn<>("Data");
        colData.setCellValueFactory(new PropertyValueFactory<>("datahora"));
        colData.setPrefWidth(150);
        FormatGeral.formatoColLocalDateTimeData(colData);
        TableColumn<RelatorioFatPorItensDetalhesObjeto, String> colPedido = new TableColumn<>("Pedido");
        colPedido.setCellValueFactory(new PropertyValueFactory<>("pedido"));
        // The order number is held as a String, so this comparator from TabelaOrdenavel replaces
        // the default text ordering of the column.
        colPedido.setComparator(TabelaOrdenavel.comparadorNumeroFormatado());

        colPedido.setPrefWidth(120);
        jTable1.getColumns().addAll(colQuantidade, colCusto, colFaturado, colMargem, colData, colPedido);
        // Money formatting is applied to cost, billed and margin only; quantity keeps its default
        // rendering.
        FormatGeral.formatoColDinheiro(colCusto);
        FormatGeral.formatoColDinheiro(colFaturado);
        FormatGeral.formatoColDinheiro(colMargem);

    }

    /**
     * Entry point for the opener of this window; it stores the values and loads the table at once,
     * so calling it again reloads with new values.
     */
    public void carregarParametros(
            String codBarras,
            ConsultaMargem.Filtros filtro,
            LocalDateTime ini,
            LocalDateTime fim
    ) {
        this.codBarras = codBarras;
        this.filtro = filtro;
        this.dataIni = ini;
        this.dataFim = fim;

        carregarDetalhes();
    }

    private void carregarDetalhes() {
        try {
            // Only the date parts of the period reach the query, so a start time of 14:30 counts
            // from the start of that day.
            var res = ConsultasLocais.exigir(
                    ConsultaMargem.DETALHE,
                    new ConsultaMargem.DetalheParametros(
                            new ConsultaMargem.Parametros(
                                    dataIni.toLocalDate(),
                                    dataFim.toLocalDate(),
                                    filtro
                            ),
                            codBarras
                    )
            );

            jTable1.setItems(FXCollections.observableArrayList(res.itens()));
        } catch (Exception e) {
            // Empties the table so rows from an earlier load are not left on screen with the
            // error.
            jTable1.getItems().clear();
            Alerta.mostrarAlerta(jTable1.getScene().getWindow(), e.getMessage());
        }
    }

    /**
     * Errors from building or exporting end here and reach the user only through the alert text.
     */
    private void gerarPDF() {
        try {
            gerarXML();
        } catch (Exception e) {
            Alerta.mostrarAlerta(jTable1.getScene().getWindow(), e.getMessage());
        }
    }

    private void gerarXML() throws Exception {
        RelatorioProdutoObjeto relProduto = new RelatorioProdutoObjeto();

        relProduto.setCodigoBarras(codBarras);
        // The start header uses the date alone, while the end header is built from the full end
        // date-time; both are formatted by Datas.dataView.
        relProduto.setData01(Datas.dataView(Date.valueOf(dataIni.toLocalDate())));
        relProduto.setData02(Datas.dataView(Timestamp.valueOf(dataFim)));
        relProduto.setDataEmissao(Datas.dataHoraView(Timestamp.valueOf(LocalDateTime.now())));
       

        // Reads the table's item list, so the PDF holds the rows now loaded, in the table's
        // current sort order.
        for (RelatorioFatPorItensDetalhesObjeto item : jTable1.getItems()) {
            DetalhesProdutoObjeto detalhes = new DetalhesProdutoObjeto();
            detalhes.setQuantidade(item.getQuantidade());
            detalhes.setCusto(item.getCustoTotal());
            detalhes.setFaturado(item.getFaturamento());
            detalhes.setMargem(item.getMargem());
            // Needs a non-null datahora on every row, or Timestamp.valueOf throws and the export
            // stops.
            detalhes.setData(Timestamp.valueOf(item.getDatahora()));
            // The order string must parse as a number; text such as an empty string throws
            // NumberFormatException, which ends in the alert.
            detalhes.setPedido(new BigDecimal(item.getPedido()));
            relProduto.addDetalhesProdutoObjeto(detalhes);
        }

        // The record count equals the number of detail rows added above.
        relProduto.setRegistro(jTable1.getItems().size());
        gerarPDFRelatorioDetalhado(relProduto);

    }

    @SuppressWarnings("deprecation")
    private void gerarPDFRelatorioDetalhado(RelatorioProdutoObjeto relProduto) {
        try {
            // Obtendo string XML

            XStream xStream = new XStream(new StaxDriver());
            // The aliases set the element names, produto for the root and detalhes for each row,
            // that the XML data source of the report reads.
            xStream.autodetectAnnotations(true);
            xStream.alias("produto", RelatorioProdutoObjeto.class);
            xStream.alias("detalhes", DetalhesProdutoObjeto.class);

            String xml = xStream.toXML(relProduto);
            // Removes the declaration that XStream's StaxDriver writes, so the string starts at
            // the root element before it is encoded again as UTF-8 below.
            xml = xml.replace("<?xml version='1.0' encoding='UTF-8'?>", "");

            // Report parameters; the logo is added only when logo printing is on and an image is
            // set, otherwise the report gets no logo entry.
            Map map = new HashMap();

            // Logo
            if (ParametrosImpressora.isLogo()) {
                if (ParametrosImpressora.getImagemlogo() != null) {
                    map.put("logo", ParametrosImpressora.getImagemlogo());
                }
            }
            InputStream stream = new ByteArrayInputStream(xml.getBytes("UTF-8"));
            JRXmlDataSource dataSource = new JRXmlDataSource(stream);
            // Preenchendo relatório

            JasperPrint print = JasperFillManager.fillReport(
                    PreparacaoJasper.antesDoRelatorio(this.getClass().getResourceAsStream("/ireport/relatorioprodutosMargem1.jasper")),
                    map, dataSource);
            // Exportação do relatório para PDF

            String caminho = "C:\\" + RelatorioContext.localInstalacao + "\\relatorioprodutosMargem1.pdf";
            JasperExportManager.exportReportToPdfFile(print, caminho);

            File file = new File(caminho);
            // The file is opened only if the export produced it on disk.
            if (file.exists()) {
                Imprimir.abrirArquivo(file);
            }

        } catch (Exception e) {
            // Wraps every failure with its cause; gerarPDF shows this wrapper's message, not the
            // inner one.
            throw new RuntimeException("Erro ao gerar PDF", e);
        }

    }

}
