/*
 * Exports the rows of a JavaFX TableView either to an .xls workbook through Apache POI or to a PDF
 * through the PDF helper, using the table's visible top-level columns in display order. Both
 * exports first require at least one row. They then ask for a target file in a save dialog that
 * opens on the user's Desktop when that folder exists, and add the extension if the chosen name
 * lacks it. Cell text comes from each column's cell data, so it shows the column's value rather
 * than any custom cell rendering. Success and failure are reported through alerts, not thrown.
 */
package welvivio.ultimate.relatorio;

import norvotor.ui.metodos.PDF;
import norvotor.ui.util.Alerta;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import javafx.scene.control.TableColumn;
import javafx.scene.control.TableColumnBase;
import javafx.scene.control.TableView;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;

public final class RelatorioTabelaExportador {

    private RelatorioTabelaExportador() {
    }

    public static void exportarExcel(Stage stage, TableView<?> tabela, String nomeArquivo, String nomeAba) {

        if (!possuiDados(stage, tabela))
            return;

        File arquivo = escolherArquivo(stage, "Salvar planilha Excel", nomeArquivo, "Planilha Excel (*.xls)", "*.xls");

        // A null file means the dialog was cancelled, so nothing is written.
        if (arquivo == null)
            return;

        arquivo = garantirExtensao(arquivo, ".xls");

        // Both resources are closed on exit, and the output file is created as soon as the stream
        // opens.
        try (HSSFWorkbook workbook = new HSSFWorkbook(); FileOutputStream out = new FileOutputStream(arquivo)) {

            HSSFSheet sheet = workbook.createSheet(nomeAba);
            List<? extends TableColumn<?, ?>> colunas = colunasVisiveis(tabela);
            Row cabecalho = sheet.createRow(0);

            for (int coluna = 0; coluna < colunas.size(); coluna++)
                cabecalho.createCell(coluna).setCellValue(colunas.get(coluna).getText());

            // Data rows start at index 1 because row 0 holds the headers. getCellData(linha) reads
            // the item at the same index in the table's current item order.
            for (int linha = 0; linha < tabela.getItems().size(); linha++) {
                Row row = sheet.createRow(linha + 1);

                for (int coluna = 0; coluna < colunas.size(); coluna++) {
                    Object valor = colunas.get(coluna).getCellData(linha);
                    row.createCell(coluna).setCellValue(texto(valor));
                }
            }

            for (int coluna = 0; coluna < colunas.size(); coluna++) {
                sheet.autoSizeColumn(coluna);
                // POI widths are in 1/256ths of a character, so 512 adds two characters of padding
                // and 15000 caps a column at about 58 characters.
                sheet.setColumnWidth(coluna, Math.min(sheet.getColumnWidth(coluna) + 512, 15000));
            }

            workbook.write(out);
            Alerta.mostrarInfo(stage, "Arquivo Excel criado com sucesso!");

        } catch (Exception e) {
            Alerta.mostrarAlerta(stage, "Não foi possível gerar o Excel.\n" + mensagem(e));
        }
    }

    public static void exportarPdf(Stage stage, TableView<?> tabela, String nomeArquivo, String titulo) {

        if (!possuiDados(stage, tabela))
            return;

        File arquivo = escolherArquivo(stage, "Salvar PDF", nomeArquivo, "Arquivo PDF (*.pdf)", "*.pdf");

        if (arquivo == null)
            return;

        arquivo = garantirExtensao(arquivo, ".pdf");

        PDF pdf = new PDF();

        try {
            pdf.criarPDF(arquivo.getAbsolutePath());

            // If creation failed without a message, the thrown exception has a null message and
            // mensagem falls back to its class name.
            if (pdf.doc == null || pdf.getErroCriarPdf() != null)
                throw new IllegalStateException(pdf.getErroCriarPdf());

            List<? extends TableColumn<?, ?>> colunas = colunasVisiveis(tabela);

            pdf.addTexto(titulo, pdf.font2);
            // The PDF is plain text lines: the title, a header of column names joined by " | ", a
            // blank line, and then one line per row.
            pdf.addTexto(String.join(" | ", colunas.stream().map(TableColumnBase::getText).toList()), pdf.font3);
            pdf.addTexto("", pdf.font3);

            for (int linha = 0; linha < tabela.getItems().size(); linha++) {
                // Copied into an effectively final local so the lambda can use it.
                int indice = linha;
                String dados = String.join(" | ", colunas.stream().map(coluna -> texto(coluna.getCellData(indice))).toList());
                pdf.addTexto(dados, pdf.font3);
            }

            String erro = pdf.finalizarPDF();

            if (erro != null)
                throw new IllegalStateException(erro);

            Alerta.mostrarInfo(stage, "Arquivo PDF criado com sucesso!");

        } catch (Exception e) {
            // Called again on failure before the alert, and its returned error is ignored here.
            pdf.finalizarPDF();
            Alerta.mostrarAlerta(stage, "Não foi possível gerar o PDF.\n" + mensagem(e));
        }
    }

    private static boolean possuiDados(Stage stage, TableView<?> tabela) {

        // A null table, a null item list or an empty list all show the alert and stop the export.
        if (tabela != null && tabela.getItems() != null && !tabela.getItems().isEmpty())
            return true;

        Alerta.mostrarAlerta(stage, "Gere o relatório antes de exportar.");
        return false;
    }

    private static List<? extends TableColumn<?, ?>> colunasVisiveis(TableView<?> tabela) {

        // getColumns holds only top-level columns, so nested child columns are not exported on
        // their own.
        return tabela.getColumns().stream()
                .filter(TableColumnBase::isVisible)
                .toList();
    }

    private static File escolherArquivo(Stage stage, String titulo, String nomeArquivo, String descricaoExtensao, String extensao) {

        FileChooser chooser = new FileChooser();
        chooser.setTitle(titulo);
        chooser.setInitialFileName(nomeArquivo);
        chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter(descricaoExtensao, extensao));

        File desktop = new File(System.getProperty("user.home"), "Desktop");

        // When the Desktop folder does not exist, the chooser starts in its default folder.
        if (desktop.isDirectory())
            chooser.setInitialDirectory(desktop);

        return chooser.showSaveDialog(stage);
    }

    private static File garantirExtensao(File arquivo, String extensao) {

        // The comparison ignores case, so relatorio.XLS is kept unchanged while relatorio becomes
        // relatorio.xls.
        return arquivo.getName().toLowerCase().endsWith(extensao)
                ? arquivo
                : new File(arquivo.getAbsolutePath() + extensao);
    }

    private static String texto(Object valor) {

        return valor == null ? "" : valor.toString();
    }

    private static String mensagem(Exception e) {

        // Falls back to the exception's simple class name when the message is null or blank.
        return e.getMessage() != null && !e.getMessage().isBlank()
                ? e.getMessage()
                : e.getClass().getSimpleName();
    }
}
