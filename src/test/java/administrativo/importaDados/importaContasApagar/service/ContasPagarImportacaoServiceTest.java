/*
 * Checks that ContasPagarImportacaoService reads money amounts from an .xls sheet into BigDecimal,
 * whether the text uses a thousands dot with a decimal comma or a plain decimal dot. The test
 * writes a workbook into a JUnit temporary folder, closes it, and then calls lerPlanilha on the
 * file.
 */
package administrativo.importaDados.importaContasApagar.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigDecimal;
import java.nio.file.Path;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ContasPagarImportacaoServiceTest {

    @Test
    void valorComSeparadorDeMilharEDecimalEhLidoInteiro(@TempDir Path pasta) throws Exception {
        File arquivo = pasta.resolve("contas.xls").toFile();
        // Try-with-resources closes both the workbook and the stream before lerPlanilha runs, so
        // the file on disk is complete when it is read.
        try (HSSFWorkbook workbook = new HSSFWorkbook(); FileOutputStream saida = new FileOutputStream(arquivo)) {
            Sheet planilha = workbook.createSheet();
            Row linha = planilha.createRow(0);
            // Column 4 holds the informed value and column 6 the paid value, and the amounts are
            // stored as text cells.
            linha.createCell(4).setCellValue("1.234,56");
            linha.createCell(5).setCellValue("10/01/2026");
            linha.createCell(6).setCellValue("2.000,00");
            // The second row has only column 4, in the dot-decimal form, so one sheet covers both
            // number formats.
            planilha.createRow(1).createCell(4).setCellValue("99.90");
            workbook.write(saida);
        }

        var despesas = new ContasPagarImportacaoService(null).lerPlanilha(arquivo);

        // "1.234,56" must read as 1234.56, so the dot counts as a thousands separator and not as
        // the decimal point.
        assertEquals(new BigDecimal("1234.56"), despesas.get(0).getValorInf());
        assertEquals(new BigDecimal("2000.00"), despesas.get(0).getValorPg());
        assertEquals(new BigDecimal("99.90"), despesas.get(1).getValorInf());
    }
}
