/*
 * Turns a list of label items into filled JasperReports prints and sends them out according to a
 * printer setting read from ParametrosImpressora. imprimirEtiquetas picks a template from the
 * format and size index and expands each item into one copy per unit of quantity. It then
 * serializes the copies to XML with XStream, fills the template from that XML and hands the whole
 * batch to enviarLoteImpressora. The batch goes to a named printer, to a print dialog, or to a PDF
 * that is opened from the installation folder under C:/. The same per-unit expansion drives the
 * .xls export, and the remaining public methods delegate to EtiquetaDao or EtiquetaLayoutService.
 */
package operacional.etiqueta.service;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.StaxDriver;

import core.impressao.PreparacaoJasper;
import core.permissao.ParametrosImpressora;
import core.permissao.Permissao;

import impressao.service.DialogoImpressaoJavaFx;
import impressao.service.Imprimir;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.SQLException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import javax.print.PrintService;
import javax.print.PrintServiceLookup;

import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.data.JRXmlDataSource;
import net.sf.jasperreports.engine.export.JRPdfExporter;
import net.sf.jasperreports.engine.export.JRPrintServiceExporter;
import net.sf.jasperreports.export.SimpleExporterInput;
import net.sf.jasperreports.export.SimpleOutputStreamExporterOutput;
import net.sf.jasperreports.export.SimplePrintServiceExporterConfiguration;

import operacional.OperacionalContext;
import operacional.etiqueta.dao.EtiquetaDao;
import operacional.etiqueta.model.CbNotaFiscal;
import operacional.etiqueta.model.EtiquetaItem;
import operacional.etiqueta.model.FormatoEtiqueta;
import operacional.etiqueta.model.ListaEtiquetas;
import operacional.etiqueta.model.TipoEtiquetaConf;

import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;

/**
 * Serviço de alto nível para impressão de etiquetas a partir da UI.
 */
public class EtiquetaService {

    /**
     * Data access for saved settings, invoice lookups and change listings; it can be replaced
     * through the package-private constructor.
     */
    private final EtiquetaDao dao;
    /**
     * Supplies database-stored layouts, which are used once the size index goes past the fixed
     * templates.
     */
    private final EtiquetaLayoutService layoutService = new EtiquetaLayoutService();

    /**
     * Charset used to turn the generated XML into bytes for JRXmlDataSource.
     */
    public static final Charset UTF8 = StandardCharsets.UTF_8;

    public EtiquetaService() {
        this(new EtiquetaDao());
    }

    /**
     * Package-private so that a different EtiquetaDao can be supplied, for example in tests.
     */
    EtiquetaService(EtiquetaDao dao) {
        this.dao = dao;
    }

    /**
     * Prints the batch silently on the configured label printer, or falls back to the print dialog
     * when no installed print service matches the configured name.
     */
    private void imprimirImpressoraEscolhida(List<JasperPrint> relatorios) throws Exception {
        String impressoraEtiqueta = ParametrosImpressora.getEtiquetas();
        // A missing setting becomes an empty string, which only matches a service whose trimmed
        // name is empty.
        if (impressoraEtiqueta == null) impressoraEtiqueta = "";

        PrintService serviceFound = null;
        // There is no break, so if several services match after trimming, the last one in lookup
        // order is used.
        for (PrintService service : PrintServiceLookup.lookupPrintServices(null, null)) {
            if (service.getName().trim().equals(impressoraEtiqueta.trim())) {
                serviceFound = service;
            }
        }

        if (serviceFound == null) {
            // impressora configurada não encontrada: abre o diálogo de impressão
            DialogoImpressaoJavaFx.imprimirLote(relatorios);
        } else {
            JRPrintServiceExporter exporter = new JRPrintServiceExporter();
            exporter.setExporterInput(SimpleExporterInput.getInstance(relatorios));

            SimplePrintServiceExporterConfiguration configuracao = new SimplePrintServiceExporterConfiguration();
            configuracao.setPrintService(serviceFound);
            // Both dialogs are disabled so the export runs without any user interaction.
            configuracao.setDisplayPageDialog(false);
            configuracao.setDisplayPrintDialog(false);
            exporter.setConfiguration(configuracao);
            exporter.exportReport();
        }
    }

    /**
     * A null print is ignored; otherwise it is wrapped as a one-element batch so it follows the
     * same output rules.
     */
    public void enviarImpressora(JasperPrint jp) throws Exception {
        if (jp != null) {
            enviarLoteImpressora(List.of(jp));
        }
    }

    public void enviarLoteImpressora(List<JasperPrint> relatorios) throws Exception {
        // A null or empty batch produces no output and does not read the printer setting.
        if (relatorios == null || relatorios.isEmpty()) return;

        String opImpressao = "2"; // default: PDF
        try {
            // The ninth character of the parameter string selects the output; for example
            // "abcdefgh1" gives "1". If the parameter is null or shorter than nine characters, the
            // exception is swallowed and PDF stays the choice. Any character other than 0, 1 or 2
            // produces no output at all.
            opImpressao = ParametrosImpressora.getParametro2().substring(8, 9);
        } catch (Exception ignored) {
        }

        if (opImpressao.equals("0")) { // Impressora específica
            imprimirImpressoraEscolhida(relatorios);
        } else if (opImpressao.equals("1")) {
            DialogoImpressaoJavaFx.imprimirLote(relatorios);
        } else if (opImpressao.equals("2")) {
            // The folder is created first so FileOutputStream does not fail on a fresh
            // installation; Etiqueta.pdf is overwritten on every call.
            Files.createDirectories(baseInstalacao());
            File arquivoPdf = baseInstalacao().resolve("Etiqueta.pdf").toFile();
            try (OutputStream outPdf = new FileOutputStream(arquivoPdf)) {
                JRPdfExporter exporter = new JRPdfExporter();
                exporter.setExporterInput(SimpleExporterInput.getInstance(relatorios));
                exporter.setExporterOutput(new SimpleOutputStreamExporterOutput(outPdf));
                exporter.exportReport();
            }
            // The file is opened only after the try block, so it is fully written and closed
            // before the viewer reads it.
            if (arquivoPdf.exists()) {
                Imprimir.abrirArquivo(arquivoPdf);
            }
        }
    }

    /**
     * Installation folder, always rooted at C:/, where the personalized templates are read and the
     * PDF is written; for example localInstalacao "App" gives C:/App.
     */
    static Path baseInstalacao() {
        return Paths.get("C:/", OperacionalContext.localInstalacao);
    }

    public void salvarConfiguracao(String paremetros) {
        dao.salvarConfiguracao(paremetros);
    }

    /**
     * Same as the full overload with a null layout option, which reaches abrirJasperBanco only
     * when the database layout path is taken.
     */
    public void imprimirEtiquetas(ObservableList<EtiquetaItem> dados, FormatoEtiqueta formatoEtiqueta, int tamanhoEtiqueta,
                                  boolean mostrarPreco, boolean mostrarCaracteristica, Map<String, Object> params) throws Exception {
        imprimirEtiquetas(dados, formatoEtiqueta, tamanhoEtiqueta, null, mostrarPreco, mostrarCaracteristica, params);
    }

    public void imprimirEtiquetas(ObservableList<EtiquetaItem> dados, FormatoEtiqueta formatoEtiqueta, int tamanhoEtiqueta,
                                  String opcaoEtiqueta, boolean mostrarPreco, boolean mostrarCaracteristica,
                                  Map<String, Object> params) throws Exception {
        List<JasperPrint> relatorios = new ArrayList<>();

        // An empty list returns before any template is opened or any printer is contacted.
        if (dados.isEmpty()) return;

        // Order matters here: the database check comes first, so any index at or past the fixed
        // count uses the stored layout with "/etiqueta/item", whatever the format.
        if (usaLayoutBanco(formatoEtiqueta, tamanhoEtiqueta)) {
            relatorios.add(gerarRelatorioXml(criaXMLParaImpressao(dados, formatoEtiqueta, tamanhoEtiqueta, mostrarPreco, mostrarCaracteristica),
                    layoutService.abrirJasperBanco(opcaoEtiqueta), params, "/etiqueta/item"));
        } else if (formatoEtiqueta == FormatoEtiqueta.CONTINUO && tamanhoEtiqueta == 1) {
            // Index 1 of CONTINUO does not go through abrirRelatorio; the labels are printed in
            // pairs on alternating templates.
            relatorios.addAll(gerarContinuo30x50(dados, mostrarPreco, mostrarCaracteristica, params));
        } else if (formatoEtiqueta == FormatoEtiqueta.CONTINUO && tamanhoEtiqueta == 6) {
            // Um relatório por item da lista.
            for (EtiquetaItem item : dados) {
                // Each list item is expanded and filled on its own, so its copies get nItem
                // numbers starting at 1 inside their own print. For example, quantities 3 and 2
                // give two prints, numbered 1–3 and 1–2.
                relatorios.add(gerarRelatorioXml(criaXMLParaImpressao(FXCollections.observableArrayList(item), formatoEtiqueta, tamanhoEtiqueta, mostrarPreco, mostrarCaracteristica),
                        abrirRelatorio(formatoEtiqueta, tamanhoEtiqueta), params,
                        selectExpressionXml(formatoEtiqueta, tamanhoEtiqueta)));
            }
        } else {
            relatorios.add(gerarRelatorioXml(criaXMLParaImpressao(dados, formatoEtiqueta, tamanhoEtiqueta, mostrarPreco, mostrarCaracteristica),
                    abrirRelatorio(formatoEtiqueta, tamanhoEtiqueta), params,
                    selectExpressionXml(formatoEtiqueta, tamanhoEtiqueta)));
        }

        // Every branch ends in a single batch, so the print setting is read once per call.
        enviarLoteImpressora(relatorios);
    }

    public List<String> listarLayoutsBanco(FormatoEtiqueta formato) {
        return layoutService.listarNomesBanco(formato);
    }

    public ListaEtiquetas addNotaFiscalRetornoLista(int idNota) {
        return dao.addNotaFiscalRetornoLista(idNota);
    }

    /**
     * Maps the format and size index to a compiled template. Built-in sizes come from the
     * classpath, and the personalized slots come from files in the installation folder; these are
     * the same indexes that usaLayoutVisualPersonalizado reports. An index out of range throws
     * IllegalStateException. The caller owns the returned stream, and gerarRelatorioXml closes it.
     */
    public InputStream abrirRelatorio(FormatoEtiqueta formatoEtiqueta, int combo) throws IOException {
        if (formatoEtiqueta == FormatoEtiqueta.CONTINUO) {
            return switch (combo) {
                case 0 -> res("/ireport/etiqueta30X100.jasper");
                case 1 -> res("/ireport/etiqueta30X50Opst.jasper");
                case 2 -> res("/ireport/etiqueta35X60.jasper");
                case 3 -> res("/ireport/etiqueta50X80.jasper");
                case 4 -> fs(baseInstalacao().resolve("Personalizado1.jasper"));
                case 5 -> fs(baseInstalacao().resolve("Personalizado2.jasper"));
                case 6 -> res("/ireport/etiqueta30X801.jasper");
                default -> throw new IllegalStateException("Configuração contínuo inválida");
            };
        }

        if (formatoEtiqueta == FormatoEtiqueta.A4) {
            return switch (combo) {
                case 0 -> res("/ireport/a4350.jasper");
                case 1 -> res("/ireport/a4363.jasper");
                case 2 -> res("/ireport/a4362.jasper");
                case 3 -> res("/ireport/a4361.jasper");
                case 4 -> res("/ireport/a4360.jasper");
                case 5 -> res("/ireport/a4355.jasper");
                case 6 -> res("/ireport/a3040.jasper");
                case 7 -> fs(baseInstalacao().resolve("Personalizado3.jasper"));
                case 8 -> fs(baseInstalacao().resolve("Personalizado4.jasper"));
                default -> throw new IllegalStateException("Configuração A4 inválida");
            };
        }

        if (formatoEtiqueta == FormatoEtiqueta.CARTAO) {
            return switch (combo) {
                case 0 -> res("/ireport/c6089.jasper");
                case 1 -> fs(baseInstalacao().resolve("Personalizado5.jasper"));
                case 2 -> fs(baseInstalacao().resolve("Personalizado6.jasper"));
                default -> throw new IllegalStateException("Configuração Carta inválida");
            };
        }

        throw new IllegalStateException("Nenhum tipo de etiqueta selecionado");
    }

    /**
     * Fails at once with the path in the message instead of returning null, which would only fail
     * later inside JasperReports.
     */
    private InputStream res(String path) {
        InputStream is = getClass().getResourceAsStream(path);
        if (is == null) throw new IllegalStateException("Recurso não encontrado: " + path);
        return is;
    }

    /**
     * The existence check comes before opening so that the error names the missing personalized
     * template.
     */
    private InputStream fs(Path p) throws IOException {
        if (!Files.exists(p)) throw new FileNotFoundException("Arquivo não encontrado: " + p);
        return Files.newInputStream(p);
    }

    /**
     * Public entry that returns the expanded label XML, the same text that is fed to the
     * templates.
     */
    public String criaXML(ObservableList<EtiquetaItem> dados, boolean preco, boolean caract) {
        return xmlDaLista(expandirItens(dados, preco, caract));
    }

    /**
     * Produces exactly the same XML as criaXML; the format and size arguments do not change the
     * result.
     */
    String criaXMLParaImpressao(ObservableList<EtiquetaItem> dados, FormatoEtiqueta formatoEtiqueta, int tamanhoEtiqueta,
                                boolean mostrarPreco, boolean mostrarCaracteristica) {
        return criaXML(dados, mostrarPreco, mostrarCaracteristica);
    }

    /**
     * Cada unidade da quantidade de um item vira uma etiqueta; quantidade menor que 1 conta como 1.
     */
    private List<EtiquetaItem> expandirItens(Iterable<EtiquetaItem> dados, boolean preco, boolean caract) {
        List<EtiquetaItem> itens = new ArrayList<>();
        // nItem runs across all items, not per item: quantities 2 and 0 give three copies numbered
        // 1, 2 and 3.
        int nItem = 0;
        for (EtiquetaItem e : dados) {
            int quantidade = e.getQuantidade();
            if (quantidade < 1) quantidade = 1;
            for (int i = 0; i < quantidade; i++) {
                nItem++;
                itens.add(copiarItem(e, nItem, preco, caract));
            }
        }
        return itens;
    }

    /**
     * Builds a new item instead of changing the input, so the list shown in the UI keeps its
     * values; idProduto and quantidade are left unset.
     */
    private EtiquetaItem copiarItem(EtiquetaItem item, int nItem, boolean preco, boolean caract) {
        EtiquetaItem c = new EtiquetaItem();
        c.setnItem(String.valueOf(nItem));
        c.setProduto(item.getProduto());
        c.setCodProduto(item.getCodProduto());
        c.setCodBarras(item.getCodBarras());
        // Price and characteristic are set to null when their flags are off, so the template
        // receives no value for them.
        c.setPreco(preco ? item.getPreco() : null);
        c.setCaracteristica(caract ? item.getCaracteristica() : null);
        // precoAp is filled regardless of the price flag, computed from the original item.
        c.setPrecoAp(precoAp(item));
        c.setUnidComercial(item.getUnidComercial());
        c.setValidade(item.getValidade());
        return c;
    }

    private String xmlDaLista(Iterable<EtiquetaItem> itens) {
        ListaEtiquetas listaEtiquetas = new ListaEtiquetas();
        for (EtiquetaItem item : itens) {
            listaEtiquetas.addLista(item);
        }

        XStream xStream = new XStream(new StaxDriver());
        xStream.autodetectAnnotations(true);
        // The aliases and the implicit collection produce <etiqueta><item>…</item>…</etiqueta>,
        // with the items as direct children of the root, which is the shape the "/etiqueta/item"
        // select expression expects.
        xStream.alias("etiqueta", ListaEtiquetas.class);
        xStream.alias("item", EtiquetaItem.class);
        xStream.addImplicitCollection(ListaEtiquetas.class, "lista");
        // These two fields never appear in the XML.
        xStream.omitField(EtiquetaItem.class, "idProduto");
        xStream.omitField(EtiquetaItem.class, "quantidade");

        // Removes the declaration only when it matches this exact text; the remaining XML is later
        // encoded as UTF-8.
        return xStream.toXML(listaEtiquetas).replace("<?xml version='1.0' encoding='UTF-8'?>", "");
    }


    /**
     * Groups the expanded labels in pairs, one print per pair, and switches template after each
     * full pair. For example, five labels give (1,2) on etiqueta30X50, (3,4) on etiqueta30X50Opst
     * and (5) on etiqueta30X50 again.
     */
    private List<JasperPrint> gerarContinuo30x50(ObservableList<EtiquetaItem> dados, boolean mostrarPreco,
                                                 boolean mostrarCaracteristica, Map<String, Object> params) throws Exception {
        List<EtiquetaItem> itens = expandirItens(dados, mostrarPreco, mostrarCaracteristica);
        List<EtiquetaItem> pacote = new ArrayList<>();
        List<JasperPrint> relatorios = new ArrayList<>();
        int alternar = 0;
        for (EtiquetaItem item : itens) {
            pacote.add(item);
            if (pacote.size() == 2) {
                // A null select expression makes gerarRelatorioXml use JRXmlDataSource's default
                // selection.
                relatorios.add(gerarRelatorioXml(xmlDaLista(pacote), abrirRelatorioContinuo30x50(alternar), params, null));
                alternar = alternar == 0 ? 1 : 0;
                pacote = new ArrayList<>();
            }
        }
        // An odd leftover label gets its own print, on whichever template is next in turn.
        if (!pacote.isEmpty()) {
            relatorios.add(gerarRelatorioXml(xmlDaLista(pacote), abrirRelatorioContinuo30x50(alternar), params, null));
        }
        return relatorios;
    }

    /**
     * 0 selects etiqueta30X50; any other value selects etiqueta30X50Opst.
     */
    InputStream abrirRelatorioContinuo30x50(int alternar) {
        if (alternar == 0) return res("/ireport/etiqueta30X50.jasper");
        return res("/ireport/etiqueta30X50Opst.jasper");
    }

    /**
     * Fills one template from the XML string. Both the XML stream and the template stream are
     * closed when filling ends or fails, so every call needs a fresh template stream. A null or
     * blank select expression uses JRXmlDataSource's default constructor; otherwise the records
     * are the nodes that expression selects.
     */
    JasperPrint gerarRelatorioXml(String xml, InputStream report, Map<String, Object> params, String selectExpression) throws Exception {
        try (InputStream in = new ByteArrayInputStream(xml.getBytes(UTF8)); InputStream relatorio = report) {
            JRXmlDataSource ds = selectExpression == null || selectExpression.isBlank()
                    ? new JRXmlDataSource(in)
                    : new JRXmlDataSource(in, selectExpression);
            // The template is passed through PreparacaoJasper.antesDoRelatorio before filling.
            return JasperFillManager.fillReport(PreparacaoJasper.antesDoRelatorio(relatorio), params, ds);
        }
    }

    /**
     * Only the personalized slots get an explicit select expression; the built-in templates rely
     * on the default.
     */
    static String selectExpressionXml(FormatoEtiqueta formatoEtiqueta, int tamanhoEtiqueta) {
        return usaLayoutVisualPersonalizado(formatoEtiqueta, tamanhoEtiqueta) ? "/etiqueta/item" : null;
    }

    /**
     * An index at or past the number of fixed entries for the format refers to a database layout;
     * for A4, 0–8 are fixed and 9 or more is a stored layout.
     */
    static boolean usaLayoutBanco(FormatoEtiqueta formatoEtiqueta, int tamanhoEtiqueta) {
        return tamanhoEtiqueta >= totalItensFixos(formatoEtiqueta);
    }

    /**
     * These counts match the number of cases in abrirRelatorio (7, 9 and 3). The switch expression
     * has no default, so adding a FormatoEtiqueta constant stops compilation here until a case is
     * added.
     */
    private static int totalItensFixos(FormatoEtiqueta formatoEtiqueta) {
        return switch (formatoEtiqueta) {
            case CONTINUO -> 7;
            case A4 -> 9;
            case CARTAO -> 3;
        };
    }

    /**
     * True exactly for the slots that abrirRelatorio loads from Personalizado1 through
     * Personalizado6.
     */
    static boolean usaLayoutVisualPersonalizado(FormatoEtiqueta formatoEtiqueta, int tamanhoEtiqueta) {
        if (formatoEtiqueta == FormatoEtiqueta.CONTINUO && (tamanhoEtiqueta == 4 || tamanhoEtiqueta == 5)) return true;
        if (formatoEtiqueta == FormatoEtiqueta.A4 && (tamanhoEtiqueta == 7 || tamanhoEtiqueta == 8)) return true;
        if (formatoEtiqueta == FormatoEtiqueta.CARTAO && (tamanhoEtiqueta == 1 || tamanhoEtiqueta == 2)) return true;
        return false;
    }

    /**
     * An existing precoAp wins; otherwise it is the price times Permissao.getTaxa(), keeping
     * BigDecimal scales: 10.00 × 1.05 gives 10.5000. It is null when either the price or the rate
     * is missing.
     */
    private BigDecimal precoAp(EtiquetaItem item) {
        if (item.getPrecoAp() != null) return item.getPrecoAp();
        if (item.getPreco() != null && Permissao.getTaxa() != null) {
            return item.getPreco().multiply(Permissao.getTaxa());
        }
        return null;
    }

    public CbNotaFiscal cbParaNotaFiscal() {
        return dao.notaFiscalParaCB();
    }

    public TipoEtiquetaConf carregarParametros() {
        return dao.carregarParametros();
    }

    /**
     * Writes an .xls sheet to origem with a header row and one row per unit of quantity, following
     * the same rule as expandirItens. Price and characteristic are always written, whatever the
     * display flags, and an existing file is overwritten.
     */
    public void exportarPlanilha(ObservableList<EtiquetaItem> dados, String origem) throws FileNotFoundException, IOException {
        HSSFWorkbook workbook = new HSSFWorkbook();
        HSSFSheet sheet = workbook.createSheet("Etiquetas");
        Row row = sheet.createRow(0);
        Cell cellRa = row.createCell(0);
        cellRa.setCellValue("Código de barras");
        cellRa = row.createCell(1);
        cellRa.setCellValue("Código do produto");
        cellRa = row.createCell(2);
        cellRa.setCellValue("Produto");
        cellRa = row.createCell(3);
        cellRa.setCellValue("Característica");
        cellRa = row.createCell(4);
        cellRa.setCellValue("Preço");

        // Data rows start at 1, directly below the header.
        int linha = 1;
        for (EtiquetaItem item : dados) {
            int quantidade = item.getQuantidade();
            if (quantidade < 1) quantidade = 1;
            for (int j = 0; j < quantidade; j++) {
                row = sheet.createRow(linha);
                linha++;
                cellRa = row.createCell(0);
                cellRa.setCellValue(item.getCodBarras());
                cellRa = row.createCell(1);
                cellRa.setCellValue(item.getCodProduto());
                cellRa = row.createCell(2);
                cellRa.setCellValue(item.getProduto());
                cellRa = row.createCell(3);
                cellRa.setCellValue(item.getCaracteristica());
                cellRa = row.createCell(4);
                // The decimal point becomes a comma in the text, so 12.50 is written as "12,50",
                // and a null price is written as empty text.
                cellRa.setCellValue(item.getPreco() == null ? "" : item.getPreco().toString().replace(".", ","));
            }
        }
        try (FileOutputStream out = new FileOutputStream(new File(origem))) {
            workbook.write(out);
        }
    }

    public ListaEtiquetas listarAlteracao(LocalDate data1, LocalDate data2) throws SQLException {
        return dao.listarAlteracao(data1, data2);
    }
}
