/*
 * Writes movement rows to an .xlsx or a PDF file at the given path and returns that path. Both
 * formats are driven by the single COLUNAS list: its order sets the column order and its functions
 * turn an item into cell text. A column added there appears in both exports. Null values become
 * empty text through texto.
 */
package lorlanex.movimentacaoLorlanex.service;

import norvotor.ui.metodos.PDF;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.function.Function;

import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Phrase;
import com.itextpdf.text.pdf.PdfPTable;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import lorlanex.movimentacaoLorlanex.model.MovimentacaoLorlanexObj;

/**
 * Exporta as linhas visíveis da movimentação LORLANEX para planilha (.xlsx) ou PDF, com as mesmas
 * colunas da tela. Devolve o arquivo gravado.
 */
public class MovimentacaoExportService {

    private static final DateTimeFormatter DATA_HORA = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm");

    private record Coluna(String titulo, Function<MovimentacaoLorlanexObj, String> valor) {
    }

    private static final List<Coluna> COLUNAS = List.of(
            new Coluna("Movimento", MovimentacaoLorlanexObj::getStatus),
            new Coluna("Data", item -> item.getDataCadastro() == null ? "" : item.getDataCadastro().format(DATA_HORA)),
            new Coluna("Produto", MovimentacaoLorlanexObj::getProduto),
            new Coluna("Registro MS / DCB", MovimentacaoLorlanexObj::getCodigoProduto),
            new Coluna("Lote", MovimentacaoLorlanexObj::getLote),
            new Coluna("Quantidade", item -> quantidade(item.getQuantidade())),
            new Coluna("Unid. comercial", MovimentacaoLorlanexObj::getUnidadeComercial),
            new Coluna("Pedido / NF", MovimentacaoLorlanexObj::getPedidoNotaFiscal),
            new Coluna("ID da entrada", MovimentacaoLorlanexObj::getIdEntrada),
            new Coluna("Referência LORLANEX", MovimentacaoLorlanexObj::getIdLorlanex));

    public Path exportarXlsx(Path destino, List<MovimentacaoLorlanexObj> itens) throws IOException {
        try (XSSFWorkbook workbook = new XSSFWorkbook()) {
            Sheet planilha = workbook.createSheet("Movimentação LORLANEX");
            Row cabecalho = planilha.createRow(0);
            for (int coluna = 0; coluna < COLUNAS.size(); coluna++) {
                cabecalho.createCell(coluna).setCellValue(COLUNAS.get(coluna).titulo());
            }
            for (int linha = 0; linha < itens.size(); linha++) {
                MovimentacaoLorlanexObj item = itens.get(linha);
                // Row 0 holds the titles, so item i goes to row i + 1.
                Row row = planilha.createRow(linha + 1);
                for (int coluna = 0; coluna < COLUNAS.size(); coluna++) {
                    // A quantidade vai como número para que a planilha possa somar.
                    if ("Quantidade".equals(COLUNAS.get(coluna).titulo()) && item.getQuantidade() != null) {
                        row.createCell(coluna).setCellValue(item.getQuantidade().doubleValue());
                    } else {
                        row.createCell(coluna).setCellValue(texto(COLUNAS.get(coluna).valor().apply(item)));
                    }
                }
            }
            // Sizing runs after all rows exist because autoSizeColumn measures the cells already
            // written.
            for (int coluna = 0; coluna < COLUNAS.size(); coluna++) {
                planilha.autoSizeColumn(coluna);
            }
            // Files.newOutputStream creates the file or truncates an existing one, so an earlier
            // export at destino is replaced.
            try (OutputStream saida = Files.newOutputStream(destino)) {
                workbook.write(saida);
            }
        }
        return destino;
    }

    public Path exportarPdf(Path destino, List<MovimentacaoLorlanexObj> itens) throws IOException {
        PDF pdf = new PDF();
        try {
            pdf.criarPDF(destino.toString());
            // The result of criarPDF is read from getErroCriarPdf and the doc state before
            // anything is written.
            if (pdf.getErroCriarPdf() != null || pdf.doc == null || !pdf.doc.isOpen()) {
                throw new IOException("Não foi possível criar o PDF: " + pdf.getErroCriarPdf());
            }
            pdf.cabecalho("MOVIMENTAÇÃO LORLANEX - " + itens.size() + " linha(s)");
            PdfPTable tabela = new PdfPTable(COLUNAS.size());
            tabela.setWidthPercentage(100);
            tabela.setSpacingBefore(8f);
            // The title row is repeated at the top of every PDF page.
            tabela.setHeaderRows(1);
            for (Coluna coluna : COLUNAS) {
                tabela.addCell(new Phrase(coluna.titulo(), pdf.font2));
            }
            for (MovimentacaoLorlanexObj item : itens) {
                for (Coluna coluna : COLUNAS) {
                    tabela.addCell(new Phrase(texto(coluna.valor().apply(item)), pdf.font3));
                }
            }
            pdf.doc.add(tabela);
        } catch (DocumentException e) {
            throw new IOException("Não foi possível escrever no PDF: " + e.getMessage(), e);
        } finally {
            // finalizarPDF runs even after a failure; if it reports an error, that IOException
            // replaces any exception thrown above.
            String erro = pdf.finalizarPDF();
            if (erro != null) {
                throw new IOException("Não foi possível finalizar o PDF: " + erro);
            }
        }
        return destino;
    }

    private static String quantidade(BigDecimal quantidade) {
        // stripTrailingZeros drops the scale and toPlainString avoids exponent form: 2.500 gives
        // 2.5, and 10.00 gives 10, not 1E+1.
        return quantidade == null ? "" : quantidade.stripTrailingZeros().toPlainString();
    }

    private static String texto(String valor) {
        return valor == null ? "" : valor;
    }
}
