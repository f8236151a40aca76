/*
 * Builds the DANFE report from an NF-e XML string and sends it to printing, to a chosen folder or
 * to the fixed install folder. Every entry point goes through danfe, which turns the XML into a
 * filled JasperPrint. gravar always writes the XML before it renders and writes the PDF from the
 * same text. The folder used for e-mail comes from the static FiscalContext.localInstalacao, so
 * that value must be set before those files are saved.
 */
package financeiro.nfc.service;

import core.impressao.PreparacaoJasper;

import financeiro.nfc.model.NfeDocumentoImpressao;
import financeiro.nfc.model.NfeEventoImpressao;
import fiscal.nfe.FiscalContext;
import impressao.service.DialogoImpressaoJavaFx;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import javafx.stage.Stage;
import net.sf.jasperreports.engine.JasperExportManager;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.data.JRXmlDataSource;

/**
 * DANFE da NF-e (relatorio /ireport/danfeR.jasper, um registro por item det): impressao, espelho,
 * exportacao e os arquivos NFe.xml / NFe.pdf da pasta de instalacao que o envio de e-mail anexa.
 */
public class NfeDanfeService {

    /**
     * Classpath resource path, read through getResourceAsStream on each render.
     */
    private static final String RELATORIO = "/ireport/danfeR.jasper";

    /**
     * Fills the report from xml and passes the result straight to DialogoImpressaoJavaFx.imprimir.
     */
    public void imprimirDanfe(Stage stage, String titulo, String xml) throws Exception {
        DialogoImpressaoJavaFx.imprimir(danfe(xml));
    }

    /** Os eventos (cancelamento, carta de correcao) nao tem relatorio proprio; sai o DANFE. */
    public void imprimirDanfe(Stage stage, String titulo, String xml, List<String> eventos) throws Exception {
        imprimirDanfe(stage, titulo, xml);
    }

    /** Espelho de uma nota em edicao: o DANFE do XML ainda nao autorizado. */
    public void imprimirEspelho(String xml) throws Exception {
        DialogoImpressaoJavaFx.imprimir(danfe(xml));
    }

    /** Grava chave.xml e chave.pdf na pasta; com eventos, tambem chave-eventoN.xml. */
    public void exportarDocumento(NfeDocumentoImpressao documento, File destino, boolean comEventos) throws Exception {
        // File names come from the access key, so exporting the same note again to the same folder
        // replaces both files.
        gravar(documento.getXmlEnvio(), new File(destino, documento.getChave() + ".xml"), new File(destino, documento.getChave() + ".pdf"));
        if (comEventos) {
            for (NfeEventoImpressao evento : documento.getEventosImpressao()) {
                // Event files are named after their sequence, for example chave-evento1.xml and
                // chave-evento2.xml, and each is written as raw UTF-8 XML with no PDF.
                Files.writeString(new File(destino, documento.getChave() + "-evento" + evento.getSequencia() + ".xml").toPath(),
                        evento.getXml(), StandardCharsets.UTF_8);
            }
        }
    }

    /**
     * Uses the submitted XML from the document, not any event XML.
     */
    public void prepararArquivosEmail(NfeDocumentoImpressao documento) throws Exception {
        salvarArquivosTemporarios(documento.getXmlEnvio());
    }

    /** NFe.xml e NFe.pdf da pasta de instalacao, lidos por EnviarEmailNFe. */
    public void salvarArquivosTemporarios(String xml) throws Exception {
        // The folder is the drive C root plus the configured install folder name, and the file
        // names are fixed, so each call overwrites the previous NFe.xml and NFe.pdf.
        String pasta = "C:\\" + FiscalContext.localInstalacao + "\\";
        gravar(xml, new File(pasta + "NFe.xml"), new File(pasta + "NFe.pdf"));
    }

    private void gravar(String xml, File arquivoXml, File arquivoPdf) throws Exception {
        // With no open options, Files.writeString creates the file or truncates an existing one.
        // If rendering fails after this, the XML is already on disk without a matching PDF.
        Files.writeString(arquivoXml.toPath(), xml, StandardCharsets.UTF_8);
        Files.write(arquivoPdf.toPath(), JasperExportManager.exportReportToPdf(danfe(xml)));
    }

    /** O relatorio le /nfeProc/NFe/infNFe/det; uma NFe ainda sem protocolo e embrulhada em nfeProc. */
    private JasperPrint danfe(String xml) throws Exception {
        // Removes only a leading XML declaration, so the text can be wrapped without leaving a
        // declaration inside another element.
        String proc = xml.replaceFirst("^<\\?xml[^>]*\\?>", "");
        if (!proc.contains("<nfeProc")) {
            // The slice runs from the first "<NFe" to the end of the first "</NFe>", where +6 is
            // that tag's length. For example, "<NFe>..</NFe>" becomes
            // "<nfeProc><NFe>..</NFe></nfeProc>". If "<NFe" is missing, indexOf gives -1 and
            // substring throws.
            int inicio = proc.indexOf("<NFe");
            proc = "<nfeProc>" + proc.substring(inicio, proc.indexOf("</NFe>") + 6) + "</nfeProc>";
        }
        // try-with-resources closes the report stream after filling, whether or not filling
        // succeeds.
        try (InputStream relatorio = getClass().getResourceAsStream(RELATORIO)) {
            if (relatorio == null) {
                throw new IOException("Relatorio DANFE nao encontrado: " + RELATORIO);
            }
            // Each det element under that path becomes one detail row of the report.
            JRXmlDataSource dados = new JRXmlDataSource(new ByteArrayInputStream(proc.getBytes(StandardCharsets.UTF_8)),
                    "/nfeProc/NFe/infNFe/det");
            // Fills with a null parameter map, so the report gets every value from the XML data
            // source.
            return JasperFillManager.fillReport(PreparacaoJasper.antesDoRelatorio(relatorio), null, dados);
        }
    }
}
