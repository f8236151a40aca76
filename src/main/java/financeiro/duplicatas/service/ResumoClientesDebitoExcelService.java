/*
 * Builds an .xls workbook with one sheet of clients in debt and writes it to a chosen file.
 * exportar first creates the two shared cell styles. It then writes the bold header at row 0 and
 * one row per client from row 1. After that it sizes the columns and freezes the header, and only
 * at the end streams the workbook to disk. The titles array sets the column order and how many
 * columns get auto-sized.
 */
package financeiro.duplicatas.service;

import financeiro.duplicatas.model.ResumoClienteDebitoModel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.List;

import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CreationHelper;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Row;

public class ResumoClientesDebitoExcelService {

    /**
     * Column titles in output order. The data cells written in exportar use indexes 0 to 5, which
     * must stay aligned with these positions.
     */
    private static final String[] TITULOS = {
        "Cliente", "CPF/CNPJ", "Duplicatas a vencer", "Duplicatas vencidas",
        "Total em débito", "ID"
    };

    public void exportar(File destino, List<ResumoClienteDebitoModel> clientes) throws IOException {
        try (HSSFWorkbook workbook = new HSSFWorkbook()) {
            HSSFSheet sheet = workbook.createSheet("Clientes em debito");
            CellStyle estiloCabecalho = criarEstiloCabecalho(workbook);
            CellStyle estiloValor = criarEstiloValor(workbook);

            criarCabecalho(sheet, estiloCabecalho);
            int numeroLinha = 1;
            // An empty list yields a file with only the header row.
            for (ResumoClienteDebitoModel cliente : clientes) {
                Row linha = sheet.createRow(numeroLinha++);
                linha.createCell(0).setCellValue(texto(cliente.getNome()));
                linha.createCell(1).setCellValue(texto(cliente.getCpf()));
                // Columns 2 to 4 all reuse the single currency style created above instead of
                // building one per cell.
                criarCelulaValor(linha, 2, cliente.getDuplicatasAVencer(), estiloValor);
                criarCelulaValor(linha, 3, cliente.getDuplicataVencida(), estiloValor);
                criarCelulaValor(linha, 4, cliente.getTotalDebito(), estiloValor);
                linha.createCell(5).setCellValue(cliente.getIdCliente());
            }

            // Sizing runs after every row exists, so the widths account for the longest client
            // values and not just the titles.
            for (int coluna = 0; coluna < TITULOS.length; coluna++) {
                sheet.autoSizeColumn(coluna);
            }
            // Freezes row 0 so the header stays visible while scrolling.
            sheet.createFreezePane(0, 1);

            // The file is opened only after the whole sheet is built. An IOException from opening
            // or writing propagates to the caller, and the outer try still closes the workbook.
            try (FileOutputStream output = new FileOutputStream(destino)) {
                workbook.write(output);
            }
        }
    }

    private void criarCabecalho(HSSFSheet sheet, CellStyle estilo) {
        Row cabecalho = sheet.createRow(0);
        for (int coluna = 0; coluna < TITULOS.length; coluna++) {
            Cell celula = cabecalho.createCell(coluna);
            celula.setCellValue(TITULOS[coluna]);
            celula.setCellStyle(estilo);
        }
    }

    private CellStyle criarEstiloCabecalho(HSSFWorkbook workbook) {
        Font fonte = workbook.createFont();
        fonte.setBold(true);
        CellStyle estilo = workbook.createCellStyle();
        estilo.setFont(fonte);
        return estilo;
    }

    private CellStyle criarEstiloValor(HSSFWorkbook workbook) {
        CreationHelper helper = workbook.getCreationHelper();
        CellStyle estilo = workbook.createCellStyle();
        // Number format with a literal R$ prefix, thousands grouping and two decimals.
        estilo.setDataFormat(helper.createDataFormat().getFormat("R$ #,##0.00"));
        return estilo;
    }

    private void criarCelulaValor(Row linha, int coluna, BigDecimal valor, CellStyle estilo) {
        Cell celula = linha.createCell(coluna);
        // A null amount is written as 0.0 rather than left blank. A non-null BigDecimal is
        // converted to double for the cell.
        celula.setCellValue(valor == null ? 0.0 : valor.doubleValue());
        celula.setCellStyle(estilo);
    }

    private String texto(String valor) {
        // Null text becomes an empty string, so the cell gets an empty value instead of failing.
        return valor == null ? "" : valor;
    }
}
