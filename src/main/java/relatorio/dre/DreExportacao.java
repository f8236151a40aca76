/*
 * Builds an old-format Excel workbook in memory from a query result and writes it to a stream the
 * caller owns and closes. Rows 0 to 2 hold a title and notes, row 3 is blank, row 4 holds the
 * headers, and data starts at row 5 with one row per line. The layout is a description column
 * followed by twelve month columns and a total column.
 */
package relatorio.dre;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;

import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Row;

import relatorio.consulta.ConsultaDre;

/**
 * Escreve a DRE em XLS.
 */
public final class DreExportacao {
	/**
	 * The order of these names matches the positions in Linha.meses(); DreController uses them for
	 * its column headers too.
	 */
	public static final String[] MESES = {"Jan", "Fev", "Mar", "Abr", "Mai", "Jun",
			"Jul", "Ago", "Set", "Out", "Nov", "Dez"};

	private DreExportacao() {
	}

	/**
	 * Indents GRUPO by 2 spaces, SUBGRUPO by 6 and DESPESA by 10; summary lines are not indented.
	 */
	public static String descricao(ConsultaDre.Linha linha) {
		return switch (linha.tipo()) {
			case GRUPO -> "  " + linha.descricao();
			case SUBGRUPO -> "      " + linha.descricao();
			case DESPESA -> "          " + linha.descricao();
			default -> linha.descricao();
		};
	}

	public static void escrever(ConsultaDre.Resultado resultado, OutputStream destino) throws IOException {
		try (HSSFWorkbook wb = new HSSFWorkbook()) {
			HSSFSheet sheet = wb.createSheet("DRE " + resultado.ano());
			sheet.createRow(0).createCell(0).setCellValue("DRE gerencial — " + resultado.ano());
			sheet.createRow(1).createCell(0)
					.setCellValue("Faturamento do sistema menos despesas por competência, pagas ou em aberto.");
			sheet.createRow(2).createCell(0)
					.setCellValue("Grupos e subgrupos são subtotais. Não há cálculo separado de CMV ou apuração contábil de tributos.");
			Row header = sheet.createRow(4);
			header.createCell(0).setCellValue("Descrição");
			for (int m = 0; m < 12; m++) header.createCell(m + 1).setCellValue(MESES[m]);
			header.createCell(13).setCellValue("Total anual");
			CellStyle moeda = wb.createCellStyle();
			// Numbers use two decimal places, and the format's second section shows negatives in
			// red.
			moeda.setDataFormat(wb.createDataFormat().getFormat("#,##0.00;[Red]-#,##0.00"));
			int numero = 5;
			for (ConsultaDre.Linha linha : resultado.linhas()) {
				Row row = sheet.createRow(numero++);
				row.createCell(0).setCellValue(descricao(linha));
				for (int m = 0; m < 13; m++) {
					Cell cell = row.createCell(m + 1);
					// Column 13 takes total(); the other columns take the month at m. Values are
					// converted to double because spreadsheet cells store doubles.
					cell.setCellValue((m == 12 ? linha.total() : linha.meses().get(m)).doubleValue());
					cell.setCellStyle(moeda);
				}
			}
			// Widths are in 1/256 of a character, so 12288 gives 48 characters and 4352 gives 17.
			sheet.setColumnWidth(0, 12288);
			for (int c = 1; c <= 13; c++) sheet.setColumnWidth(c, 4352);
			// Freezes column 0 and rows 0 to 4, so descriptions and headers stay visible while
			// scrolling.
			sheet.createFreezePane(1, 5);
			wb.write(destino);
		}
	}
}
