/*
 * Sends filled Jasper reports to printers or to PDF. Job collects reports and hands them to one
 * exporter for a named print service; when no service matches the name, it falls back to the
 * default printer or the JavaFX dialog. printJob and printOne build and run a Job. The bobina path
 * flattens all pages into PaginaJasper entries and exposes them as a Pageable whose paper swaps
 * width and height; imprimirPagina then draws each page turned 90 degrees through the Graphics2D
 * exporter. toPdf writes a PDF and can open it.
 */
package impressao.service;

import java.awt.Desktop;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.print.PageFormat;
import java.awt.print.Pageable;
import java.awt.print.Paper;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.standard.MediaPrintableArea;
import javax.print.attribute.standard.OrientationRequested;

import net.sf.jasperreports.engine.JasperExportManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperPrintManager;
import net.sf.jasperreports.engine.export.JRGraphics2DExporter;
import net.sf.jasperreports.engine.export.JRPrintServiceExporter;
import net.sf.jasperreports.export.SimpleExporterInput;
import net.sf.jasperreports.export.SimpleGraphics2DExporterOutput;
import net.sf.jasperreports.export.SimpleGraphics2DReportConfiguration;
import net.sf.jasperreports.export.SimplePrintServiceExporterConfiguration;

public final class JasperImpressaoService {

    /**
     * Builder-style batch. The add methods skip nulls and return this so calls chain. printAll
     * prints what was collected and does not clear the list.
     */
    public static class Job {
        private final String printerName;
        /**
         * Only matters on the fallback path. When true, reports go to the default printer without
         * a dialog; when false, each report goes through the JavaFX print dialog.
         */
        private final boolean silencioso;
        private final List<JasperPrint> prints = new ArrayList<>();

        private Job(String printerName, boolean silencioso) {
            this.printerName = printerName;
            this.silencioso = silencioso;
        }

        public static Job newJob(String printerName, boolean silencioso) {
            return new Job(printerName, silencioso);
        }

        public Job addPrint(JasperPrint jp) {
            if (jp != null) prints.add(jp);
            return this;
        }

        public Job addAll(Collection<JasperPrint> jps) {
            if (jps != null) {
                for (JasperPrint jp : jps) if (jp != null) prints.add(jp);
            }
            return this;
        }

        public Job clear() {
            prints.clear();
            return this;
        }

        public int size() {
            return prints.size();
        }

        public void printAll() throws Exception {
            // An empty batch does nothing, not even a printer lookup.
            if (prints.isEmpty()) return;

            PrintService svc = findServiceByName(printerName);

            if (svc == null) {
                // impressora nao encontrada: usa a padrão do SO ou o diálogo
                for (JasperPrint jp : prints) {
                    // The fallback prints report by report, so in dialog mode the user sees one
                    // dialog per report.
                    if (silencioso) {
                        JasperPrintManager.printReport(jp, false);
                    } else {
                        DialogoImpressaoJavaFx.imprimir(jp);
                    }
                }
                return;
            }

            JRPrintServiceExporter exp = new JRPrintServiceExporter();
            // The exporter receives the whole list in the order the reports were added.
            exp.setExporterInput(SimpleExporterInput.getInstance(prints));

            SimplePrintServiceExporterConfiguration cfg = new SimplePrintServiceExporterConfiguration();
            cfg.setPrintService(svc);
            cfg.setDisplayPageDialog(false);
            cfg.setDisplayPrintDialog(false);

            exp.setConfiguration(cfg);
            exp.exportReport();
        }
    }

    private JasperImpressaoService() {}

    public static void printJob(List<JasperPrint> prints, String printerName, boolean silencioso) throws Exception {
        Job.newJob(printerName, silencioso).addAll(prints).printAll();
    }

    public static void printOne(JasperPrint jp, String printerName, boolean silencioso) throws Exception {
        Job.newJob(printerName, silencioso).addPrint(jp).printAll();
    }

    /**
     * Mantém o layout vertical do iReport, mas o envia à impressora como papel
     * contínuo em paisagem: a largura do relatório passa a ser o avanço do papel.
     */
    public static void printJobEmBobinaHorizontal(List<JasperPrint> prints, String printerName,
                                                  boolean silencioso) throws Exception {
        // A name that matches no service falls back to printJob, which prints the pages in their
        // normal orientation on the default printer or through the dialog.
        PrintService servico = findServiceByName(printerName);
        if (servico == null) {
            printJob(prints, printerName, silencioso);
            return;
        }
        printJobEmBobinaHorizontal(prints, servico);
    }

    public static void printJobEmBobinaHorizontal(List<JasperPrint> prints, PrintService servico)
            throws Exception {
        // Pages are collected before the service check, so a null or empty list returns quietly
        // even when no service is given.
        List<PaginaJasper> paginas = paginasDe(prints);
        if (paginas.isEmpty()) return;
        if (servico == null) {
            throw new IllegalArgumentException("Serviço de impressão não informado.");
        }

        PrinterJob job = PrinterJob.getPrinterJob();
        job.setPrintService(servico);
        job.setPageable(new PaginasBobinaHorizontal(paginas));

        // The requested area comes from the first report only. Its height and width in points are
        // divided by 72 to get inches and swapped, so the report height lies across the paper. For
        // example, a 226 x 800 point page asks for about 11.11 x 3.14 inches.
        JasperPrint primeiro = paginas.get(0).relatorio();
        PrintRequestAttributeSet atributos = new HashPrintRequestAttributeSet();
        atributos.add(OrientationRequested.PORTRAIT);
        atributos.add(new MediaPrintableArea(0f, 0f,
                primeiro.getPageHeight() / 72f,
                primeiro.getPageWidth() / 72f,
                MediaPrintableArea.INCH));
        job.print(atributos);
    }

    public static void toPdf(JasperPrint jp, String caminhoPdf, boolean abrirDepois) throws Exception {
        // Replaces any existing file at that path. The folder must already exist, because nothing
        // here creates it. Desktop.getDesktop throws when the desktop is not supported.
        try (OutputStream out = new FileOutputStream(new File(caminhoPdf))) {
            out.write(JasperExportManager.exportReportToPdf(jp));
        }
        if (abrirDepois) {
            File f = new File(caminhoPdf);
            if (f.exists()) {
                Desktop.getDesktop().open(f);
            }
        }
    }

    // -------------------------
    // Helpers
    // -------------------------
    public static PrintService findServiceByName(String printerName) {
        // Returns the first service whose trimmed name matches, ignoring case. Returns null for a
        // blank name or when nothing matches.
        if (printerName == null || printerName.trim().isEmpty()) return null;
        for (PrintService s : PrintServiceLookup.lookupPrintServices(null, null)) {
            if (s.getName().trim().equalsIgnoreCase(printerName.trim())) return s;
        }
        return null;
    }

    /**
     * Flattens the reports into one list in report order, then page order. Reports with 2 and 3
     * pages give 5 entries, indexed 0,1 and then 0,1,2. Null reports and reports with no page list
     * are skipped.
     */
    private static List<PaginaJasper> paginasDe(List<JasperPrint> prints) {
        List<PaginaJasper> paginas = new ArrayList<>();
        if (prints == null) return paginas;
        for (JasperPrint relatorio : prints) {
            if (relatorio == null || relatorio.getPages() == null) continue;
            for (int pagina = 0; pagina < relatorio.getPages().size(); pagina++) {
                paginas.add(new PaginaJasper(relatorio, pagina));
            }
        }
        return paginas;
    }

    /**
     * One page of one report; indice is the page's position inside that report, not inside the
     * whole job.
     */
    private record PaginaJasper(JasperPrint relatorio, int indice) {
    }

    /**
     * Each page gets paper sized as the report's height by its width, and the imageable area
     * covers the whole sheet, so there is no margin.
     */
    private static final class PaginasBobinaHorizontal implements Pageable {
        private final List<PaginaJasper> paginas;

        private PaginasBobinaHorizontal(List<PaginaJasper> paginas) {
            this.paginas = paginas;
        }

        @Override
        public int getNumberOfPages() {
            return paginas.size();
        }

        @Override
        public PageFormat getPageFormat(int pageIndex) {
            validarIndice(pageIndex);
            JasperPrint relatorio = paginas.get(pageIndex).relatorio();
            Paper papel = new Paper();
            // For example, a report 226 points wide and 800 tall gives paper 800 x 226 points.
            papel.setSize(relatorio.getPageHeight(), relatorio.getPageWidth());
            papel.setImageableArea(0d, 0d,
                    relatorio.getPageHeight(), relatorio.getPageWidth());

            PageFormat formato = new PageFormat();
            formato.setOrientation(PageFormat.PORTRAIT);
            formato.setPaper(papel);
            return formato;
        }

        @Override
        public Printable getPrintable(int pageIndex) {
            validarIndice(pageIndex);
            PaginaJasper pagina = paginas.get(pageIndex);
            // The index the printer passes in is ignored. The lambda uses the page already picked
            // by getPrintable, and imprimirPagina returns PAGE_EXISTS or throws.
            return (graphics, formato, indiceSolicitado)
                    -> imprimirPagina(pagina, graphics, formato);
        }

        private void validarIndice(int pageIndex) {
            if (pageIndex < 0 || pageIndex >= paginas.size()) {
                throw new IndexOutOfBoundsException("Página inexistente: " + pageIndex);
            }
        }
    }

    private static int imprimirPagina(PaginaJasper pagina, Graphics graphics, PageFormat formato)
            throws PrinterException {
        // Draws on a copy of the Graphics so the transforms below do not leak into the caller's
        // context; the copy is disposed in finally.
        Graphics2D desenho = (Graphics2D) graphics.create();
        try {
            JasperPrint relatorio = pagina.relatorio();
            double larguraDisponivel = formato.getImageableWidth();
            double alturaDisponivel = formato.getImageableHeight();
            // After turning, the page is as wide as the report's height and as tall as its width,
            // so the smaller of the two fit ratios is used. With the format from getPageFormat,
            // both ratios are 1.
            double escala = Math.min(
                    larguraDisponivel / relatorio.getPageHeight(),
                    alturaDisponivel / relatorio.getPageWidth()
            );

            double larguraGirada = relatorio.getPageHeight() * escala;
            double alturaGirada = relatorio.getPageWidth() * escala;
            // Centres the turned page in the imageable area; the offsets are 0 when it fills the
            // area exactly.
            double x = formato.getImageableX() + (larguraDisponivel - larguraGirada) / 2d;
            double y = formato.getImageableY() + (alturaDisponivel - alturaGirada) / 2d;

            // Moves the origin to the right edge, then rotates 90 degrees clockwise. Report x then
            // runs down the paper and report y runs leftward, so the report's top edge sits on the
            // right. Scaling after the rotation works in report units.
            desenho.translate(x + larguraGirada, y);
            desenho.rotate(Math.PI / 2d);
            desenho.scale(escala, escala);

            JRGraphics2DExporter exporter = new JRGraphics2DExporter();
            exporter.setExporterInput(new SimpleExporterInput(relatorio));
            SimpleGraphics2DExporterOutput saida = new SimpleGraphics2DExporterOutput();
            saida.setGraphics2D(desenho);
            exporter.setExporterOutput(saida);
            SimpleGraphics2DReportConfiguration configuracao =
                    new SimpleGraphics2DReportConfiguration();
            configuracao.setPageIndex(pagina.indice());
            // The zoom stays at 1 because the scale is already in the transform.
            configuracao.setZoomRatio(1.0f);
            exporter.setConfiguration(configuracao);
            exporter.exportReport();
            return Printable.PAGE_EXISTS;
        } catch (Exception e) {
            // Any export failure is wrapped in a PrinterException that keeps only the message, so
            // the failure comes out of PrinterJob.print.
            throw new PrinterException(
                    "Não foi possível montar a página horizontal: " + e.getMessage());
        } finally {
            desenho.dispose();
        }
    }
}
