/*
 * Fills a JasperReports report from an XML string and sends it to the printer, to a print dialog
 * or to a PDF file. The XML becomes the report's data source, and an optional logo path becomes
 * the "logo" parameter. Two characters of ParametrosImpressora.getParametro2() steer the work:
 * index 5 picks the template and index 4 picks the output. It returns true only when a PDF was
 * written. A problem is shown in a dialog when a window is given; otherwise it is thrown as
 * IllegalStateException.
 */
package cadastro.os;

import core.impressao.PreparacaoJasper;
import core.model.AppContext;
import core.permissao.ParametrosImpressora;

import impressao.service.DialogoImpressaoJavaFx;

import java.awt.HeadlessException;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JasperExportManager;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperPrintManager;
import net.sf.jasperreports.engine.data.JRXmlDataSource;

public class FuncaoOS {

    public boolean imprimirOS(JFrame janela,String xml) {



        try {

            InputStream stream = new ByteArrayInputStream(xml.getBytes("utf-8"));

            Map map = new HashMap();
            // The logo lookup is best-effort: any exception here is swallowed, and the report is
            // then filled without a "logo" entry.
            try{
                    if (new File("C:\\"+ AppContext.localInstalacao+"\\photo\\logo.txt").exists()) {
                        String local;
                        try (FileReader arq = new FileReader("C:\\"+ AppContext.localInstalacao+"\\photo\\logo.txt");
                                BufferedReader lerArq = new BufferedReader(arq)) {
                            // Only the first line of logo.txt is read, as a file name inside the
                            // photo folder.
                            local = lerArq.readLine();
                        }
                        if (new File("C:\\"+ AppContext.localInstalacao+"\\photo\\" + local).exists()) {
                            String imagem="C:\\"+ AppContext.localInstalacao+"\\photo\\" + local;
                            map.put("logo", imagem);
                        }

                    }
            } catch (Exception e) {
            }

            JRXmlDataSource jrXmlDataSource = new JRXmlDataSource(stream);
            JasperPrint jp = null;

            // For example, a parameter of "000010" has '0' at index 5, which selects OS.jasper.
            // '1' or '2' select OS71.jasper, and '3' selects OSA4.jasper.
            String opFolha = ParametrosImpressora.getParametro2().substring(5, 6);
            if (opFolha.equals("0")) {
                jp = JasperFillManager.fillReport(PreparacaoJasper.antesDoRelatorio(this.getClass().getResourceAsStream("/ireport/OS.jasper")), map, jrXmlDataSource);
            } else if (opFolha.equals("1") || opFolha.equals("2")) {
                jp = JasperFillManager.fillReport(PreparacaoJasper.antesDoRelatorio(this.getClass().getResourceAsStream("/ireport/OS71.jasper")), map, jrXmlDataSource);
            } else if (opFolha.equals("3")) {
                jp = JasperFillManager.fillReport(PreparacaoJasper.antesDoRelatorio(this.getClass().getResourceAsStream("/ireport/OSA4.jasper")), map, jrXmlDataSource);
            }

            // The output mode defaults to "2" (PDF) if reading index 4 throws. For "000010", index
            // 4 is '1', so the JavaFX dialog is used.
            String impr = "2";
            try {
                impr = ParametrosImpressora.getParametro2().substring(4, 5);
            } catch (Exception e) {
            }
            switch (impr) {
                case "0" -> {
                    // Passing false skips the print dialog, so the report goes straight to the
                    // default printer.
                    JasperPrintManager.printReport(jp, false);
                    return false;
                }
                case "1" -> {
                    DialogoImpressaoJavaFx.imprimir(jp);
                    return false;
                }
                case "2" -> {
                    // The PDF always goes to the same path under the install folder, so each call
                    // overwrites the previous OS.pdf before it is opened.
                    OutputStream outPdf = new FileOutputStream(new File("C:\\"+ AppContext.localInstalacao+"\\OS.pdf"));
                    outPdf.write(JasperExportManager.exportReportToPdf(jp));
                    outPdf.close();
                    File file = new File("C:\\"+ AppContext.localInstalacao+"\\OS.pdf");
                    if (file.exists()) {
                        impressao.service.Imprimir.abrirArquivo(file);
                    }
                    if (janela != null) {
                        JOptionPane.showMessageDialog(janela, "Arquivo PDF gerado");
                    }
                    return true;
                }
                // Any other character means printing is switched off. With no window there is no
                // one to show a message to, so it throws instead.
                default -> {
                    if (janela == null) {
                        throw new IllegalStateException("Impressão desativada pelo usuário.");
                    }
                    JOptionPane.showMessageDialog(janela, "Impressão desativada pelo usuário.");
                }
            }
        } catch (JRException | HeadlessException | IOException e) {
            // Callers that give no window get the failure as an IllegalStateException that keeps
            // the original cause.
            if (janela == null) {
                throw new IllegalStateException("Erro ao imprimir OS: " + e.getMessage(), e);
            }
            JOptionPane.showMessageDialog(janela, "Erro3: " + e.getMessage());
        }

        // This is reached after the disabled-printing message or a reported error.
        return false;
    }

}
