/*
 * Prints TEF card receipts. Each store-copy and customer-copy text is wrapped in a one-node XML
 * document and filled into the tef71 Jasper report. Depending on the configured TEF option, the
 * result is printed directly, sent to the JavaFX print dialog, or written as a PDF and opened.
 * Both constructors do all the work at once and read the same ParametrosImpressora settings. They
 * catch every exception and log its message to standard error.
 */
package impressao.service;

import core.impressao.PreparacaoJasper;
import core.permissao.ParametrosImpressora;

import impressao.config.ImpressaoRuntimeConfig;
import impressao.model.ComprovanteTef;

import java.awt.Desktop;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.print.PrintService;
import javax.print.PrintServiceLookup;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRExporter;
import net.sf.jasperreports.engine.JRExporterParameter;
import net.sf.jasperreports.engine.JasperExportManager;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperPrintManager;
import net.sf.jasperreports.engine.data.JRXmlDataSource;
import net.sf.jasperreports.engine.export.JRPrintServiceExporter;
import net.sf.jasperreports.engine.export.JRPrintServiceExporterParameter;

public class ImprimirTEFService {
    public ImprimirTEFService(List<? extends ComprovanteTef> tefObjetos) {
        // Option "3" turns TEF printing off, so nothing is filled or printed. A null or empty list
        // also returns without work.
        if (tefObjetos == null || tefObjetos.isEmpty() || "3".equals(ParametrosImpressora.getOpTef())) {
            return;
        }
        for (ComprovanteTef tef : tefObjetos) {
            // The try sits inside the loop. A failure on the store copy skips that receipt's
            // customer copy, but the loop goes on with the next receipt.
            try {
                if (ParametrosImpressora.isImprimirViaEstabelecimentoTEF()) {
                    processarVia(tef.getImpressaoLoja(), "TEF1.pdf");
                }
                if (ParametrosImpressora.isImprimirViaClienteTEF()) {
                    processarVia(tef.getImpressaoCliente(), "TEF2.pdf");
                }
            } catch (Exception e) {
                System.err.println("[TEF] " + e.getMessage());
            }
        }
    }

    public ImprimirTEFService(ComprovanteTef tef) {
        if (tef == null || "3".equals(ParametrosImpressora.getOpTef())) {
            return;
        }
        try {
            if (ParametrosImpressora.isImprimirViaEstabelecimentoTEF()) {
                processarVia(tef.getImpressaoLoja(), "TEF1.pdf");
            }
            if (ParametrosImpressora.isImprimirViaClienteTEF()) {
                processarVia(tef.getImpressaoCliente(), "TEF2.pdf");
            }
        } catch (Exception e) {
            System.err.println("[TEF] " + e.getMessage());
        }
    }

    private void processarVia(String texto, String nomePdf) throws Exception {
        if (texto == null || texto.isBlank()) {
            return;
        }
        // Escaping & first keeps the entities added for < and > from being escaped twice. For
        // example, "A<B" becomes "<texto>A&lt;B</texto>", the single /texto node the data source
        // reads.
        String xml = "<?xml version='1.0' encoding='UTF-8'?><texto>"
                + texto.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;") + "</texto>";
        // The report is filled while the stream is still open, because the data source reads from
        // it.
        try (InputStream stream = new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))) {
            JasperPrint relatorio = retornarJP(new JRXmlDataSource(stream, "/texto"));
            // Any option other than "0", "1" or "2" returns before the pause below, so only copies
            // that were printed or opened wait the configured interval.
            switch (ParametrosImpressora.getOpTef()) {
                case "0" -> imprimirDireto(relatorio);
                case "1" -> DialogoImpressaoJavaFx.imprimir(relatorio);
                case "2" -> abrirEmPdf(nomePdf, relatorio);
                case "3" -> {
                    return;
                }
                default -> {
                    return;
                }
            }
        }
        // Waits the configured interval after each copy that was printed or opened, before the
        // next copy starts.
        Thread.sleep(ParametrosImpressora.getTempoEntreImpressao());
    }

    /**
     * Uses the TEF printer named in the settings when an installed print service matches it.
     * Otherwise it prints to the system default printer, with printReport's dialog flag set to
     * false.
     */
    private void imprimirDireto(JasperPrint relatorio) throws JRException {
        PrintService servico = localizarImpressora(ParametrosImpressora.getTef());
        if (servico == null) {
            JasperPrintManager.printReport(relatorio, false);
            return;
        }
        JRExporter exporter = new JRPrintServiceExporter();
        exporter.setParameter(JRExporterParameter.JASPER_PRINT, relatorio);
        // Passes the matched service's attributes to the exporter. Both the page and print dialogs
        // are turned off, so nothing is shown to the user.
        exporter.setParameter(JRPrintServiceExporterParameter.PRINT_SERVICE_ATTRIBUTE_SET, servico.getAttributes());
        exporter.setParameter(JRPrintServiceExporterParameter.DISPLAY_PAGE_DIALOG, Boolean.FALSE);
        exporter.setParameter(JRPrintServiceExporterParameter.DISPLAY_PRINT_DIALOG, Boolean.FALSE);
        exporter.exportReport();
    }

    private void abrirEmPdf(String nomeArquivo, JasperPrint relatorio) throws Exception {
        Path arquivo = ImpressaoRuntimeConfig.arquivoSistema(nomeArquivo);
        // Creates the parent folders first so the write succeeds even when the folder does not
        // exist yet.
        Files.createDirectories(arquivo.getParent());
        Files.write(arquivo, JasperExportManager.exportReportToPdf(relatorio));
        // Without desktop support the PDF is still written, but it is not opened.
        if (Desktop.isDesktopSupported()) {
            Imprimir.abrirArquivo(arquivo.toFile());
        }
    }

    /**
     * Reads the compiled template from the classpath and passes it through
     * PreparacaoJasper.antesDoRelatorio before filling. No report parameters are supplied.
     */
    private JasperPrint retornarJP(JRXmlDataSource dataSource) throws JRException {
        return JasperFillManager.fillReport(
                PreparacaoJasper.antesDoRelatorio(getClass().getResourceAsStream("/ireport/tef71.jasper")),
                null,
                dataSource
        );
    }

    private PrintService localizarImpressora(String nomeImpressora) {
        // A blank name skips the lookup. Matching ignores case and surrounding spaces, so " Caixa
        // 01 " matches "caixa 01".
        if (nomeImpressora == null || nomeImpressora.isBlank()) {
            return null;
        }
        for (PrintService atual : PrintServiceLookup.lookupPrintServices(null, null)) {
            if (atual.getName().trim().equalsIgnoreCase(nomeImpressora.trim())) {
                return atual;
            }
        }
        return null;
    }
}
