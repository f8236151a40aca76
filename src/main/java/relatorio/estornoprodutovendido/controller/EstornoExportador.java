/*
 * Exports the sold product reversal report to PDF or to an .xls workbook, pulling result pages one
 * at a time through a Leitor. percorrer drives the paging loop and checks the session and thread
 * interruption around each read. The PDF path writes company lines, a filter summary, the totals
 * from the first page and one paragraph per item. The Excel path fills sheets through Planilha,
 * sizes the columns, then writes the file.
 */
package relatorio.estornoprodutovendido.controller;

import norvotor.ui.metodos.PDF;

import com.itextpdf.text.Paragraph;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CancellationException;
import java.util.stream.Collectors;

import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;

import relatorio.consulta.ConsultasEstornosVendidosLocal;

/** Grava apenas itens lidos sob demanda, página a página. */
final class EstornoExportador {
    /**
     * Pairs the query parameters with the chosen columns. The compact constructor rejects null
     * parameters or an invalid selection and keeps an unmodifiable copy of the list.
     */
    record Plano(
            ConsultasEstornosVendidosLocal.Parametros parametros,
            List<EstornoCampos.Campo> campos) {
        Plano {
            Objects.requireNonNull(parametros);
            EstornoCampos.validar(campos);
            campos = List.copyOf(campos);
        }
    }

    /**
     * Returns the page with the given zero-based number.
     */
    @FunctionalInterface interface Leitor {
        ConsultasEstornosVendidosLocal.Resultado ler(int pagina) throws Exception;
    }

    @FunctionalInterface interface Consumidor {
        void aceitar(ConsultasEstornosVendidosLocal.Resultado lote) throws Exception;
    }

    /**
     * Reads pages from 0 upward and hands every page to the consumer, including the last one. The
     * session check runs before and after each read, and an interrupted thread ends the loop with
     * CancellationException. The loop stops when a page reports no more results. A page that
     * claims more results but holds no items raises IOException, because going on could loop
     * forever.
     */
    static void percorrer(Leitor leitor, Runnable verificarSessao, Consumidor consumidor)
            throws Exception {
        int pagina = 0;
        while (true) {
            verificarSessao.run();
            if (Thread.currentThread().isInterrupted()) throw new CancellationException();
            ConsultasEstornosVendidosLocal.Resultado lote = leitor.ler(pagina);
            verificarSessao.run();
            consumidor.aceitar(lote);
            if (!lote.temMais()) return;
            if (lote.itens().isEmpty()) {
                throw new IOException("A consulta retornou um lote incompleto.");
            }
            pagina++;
        }
    }

    /**
     * Renders one item as "Label: value" pairs in the selected order, joined by " | ".
     */
    static String texto(ConsultasEstornosVendidosLocal.Item item, List<EstornoCampos.Campo> campos) {
        return campos.stream()
                .map(campo -> EstornoCampos.rotulo(campo) + ": "
                        + EstornoCampos.formatar(campo, EstornoCampos.valor(campo, item)))
                .collect(Collectors.joining(" | "));
    }

    static void gravarPdf(Path arquivo, Plano plano, List<String> empresa,
                          Leitor leitor, Runnable verificarSessao) throws Exception {
        PDF pdf = new PDF();
        try {
            pdf.criarPDF(arquivo.toString());
            // Checks the error field and the document state before anything is added.
            if (pdf.getErroCriarPdf() != null || pdf.doc == null || !pdf.doc.isOpen()) {
                throw new IOException("Não foi possível criar o PDF.");
            }
            for (String linha : empresa) pdf.doc.add(new Paragraph(linha, pdf.font1));
            ConsultasEstornosVendidosLocal.Parametros p = plano.parametros();
            DateTimeFormatter data = DateTimeFormatter.ofPattern("dd/MM/yyyy");
            pdf.doc.add(new Paragraph("ESTORNO DE PRODUTO VENDIDO / PEDIDO", pdf.font2));
            pdf.doc.add(new Paragraph(p.inicio().format(data) + " a " + p.fim().format(data)
                    + " | Situação: " + EstornoCampos.filtro(p.situacao())
                    + " | Ressarcimento: " + EstornoCampos.filtro(p.ressarcimento())
                    + " | Busca: " + p.busca() + " | Ordenação: " + EstornoCampos.filtro(p.ordem()), pdf.font3));
            // A one-element array, because the lambda cannot reassign a local variable. It makes
            // the totals paragraph appear once, taken from the first page.
            boolean[] primeira = {true};
            percorrer(leitor, verificarSessao, lote -> {
                if (primeira[0]) {
                    primeira[0] = false;
                    ConsultasEstornosVendidosLocal.Totais totais = lote.totais();
                    pdf.doc.add(new Paragraph("Itens: " + totais.itens()
                            + " | Valor concluído: "
                            + EstornoCampos.formatar(EstornoCampos.Campo.VALOR, totais.valorConcluido())
                            + " | Devoluções concluídas: " + totais.devolucoesConcluidas()
                            + " | Devoluções canceladas: " + totais.devolucoesCanceladas(), pdf.font3));
                    pdf.doc.add(new Paragraph("Valores apenas de itens de devoluções concluídas no recorte consultado; iniciadas e canceladas não compõem o valor concluído.", pdf.font3));
                }
                for (ConsultasEstornosVendidosLocal.Item item : lote.itens()) {
                    verificarSessao.run();
                    Paragraph paragrafo = new Paragraph(texto(item, plano.campos()), pdf.font3);
                    paragrafo.setSpacingBefore(8f);
                    pdf.doc.add(paragrafo);
                }
            });
        } finally {
            // Runs even when writing fails, so the document is always finalized; a non-null return
            // becomes an IOException.
            if (pdf.finalizarPDF() != null) {
                throw new IOException("Não foi possível finalizar o PDF.");
            }
        }
    }

    /**
     * The whole workbook is built in memory. The file is opened only after the last page, the
     * column sizing and a final session check.
     */
    static void gravarExcel(Path arquivo, Plano plano, Leitor leitor, Runnable verificarSessao)
            throws Exception {
        try (HSSFWorkbook workbook = new HSSFWorkbook()) {
            Planilha planilha = new Planilha(workbook, plano);
            percorrer(leitor, verificarSessao, lote -> planilha.adicionar(lote.itens(), verificarSessao));
            planilha.ajustar();
            verificarSessao.run();
            try (OutputStream saida = Files.newOutputStream(arquivo)) { workbook.write(saida); }
        }
    }

    static final class Planilha {
        /**
         * An .xls sheet holds 65,536 rows and row 0 is the header, so each sheet takes 65,535
         * items. The next item starts a new sheet when linha reaches 65,536.
         */
        private static final int LINHAS_POR_ABA = 65_535;
        private final HSSFWorkbook workbook;
        private final Plano plano;
        private final CellStyle moeda;
        private final CellStyle quantidade;
        private final CellStyle data;
        /**
         * Every sheet created, kept so ajustar can size all of them, not only the current one.
         */
        private final List<Sheet> criadas = new ArrayList<>();
        private Sheet atual;
        private int linha;
        private int numero;

        Planilha(HSSFWorkbook workbook, Plano plano) {
            this.workbook = workbook;
            this.plano = plano;
            // Styles are created once here and shared by every cell, not created per cell.
            this.moeda = estilo("\"R$\" #,##0.00");
            this.quantidade = estilo("0.###");
            this.data = estilo("dd/MM/yyyy HH:mm");
            nova();
        }

        private CellStyle estilo(String formato) {
            HSSFCellStyle estilo = workbook.createCellStyle();
            estilo.setDataFormat(workbook.createDataFormat().getFormat(formato));
            return estilo;
        }

        private void nova() {
            // numero is incremented first, so the sheets are named "Estornos", "Estornos 2" and so
            // on. Each sheet starts with the header row and resets linha to 1.
            atual = workbook.createSheet(++numero == 1 ? "Estornos" : "Estornos " + numero);
            criadas.add(atual);
            Row cabecalho = atual.createRow(0);
            for (int i = 0; i < plano.campos().size(); i++) {
                cabecalho.createCell(i).setCellValue(EstornoCampos.rotulo(plano.campos().get(i)));
            }
            linha = 1;
        }

        void adicionar(List<ConsultasEstornosVendidosLocal.Item> itens, Runnable verificarSessao) {
            for (ConsultasEstornosVendidosLocal.Item item : itens) {
                verificarSessao.run();
                if (linha == LINHAS_POR_ABA + 1) nova();
                Row row = atual.createRow(linha++);
                for (int i = 0; i < plano.campos().size(); i++) {
                    EstornoCampos.Campo campo = plano.campos().get(i);
                    Object valor = EstornoCampos.valor(campo, item);
                    Cell cell = row.createCell(i);
                    // Numbers are stored as doubles so the sheet can calculate with them; only
                    // VALOR and QUANTIDADE get a display format.
                    if (valor instanceof Number numero) {
                        cell.setCellValue(numero.doubleValue());
                        if (campo == EstornoCampos.Campo.VALOR) cell.setCellStyle(moeda);
                        else if (campo == EstornoCampos.Campo.QUANTIDADE) cell.setCellStyle(quantidade);
                    } else if (valor instanceof LocalDateTime dataHora) {
                        cell.setCellValue(dataHora);
                        cell.setCellStyle(data);
                    } else if (valor == null) {
                        cell.setBlank();
                    } else {
                        // Other values go through formatar, so situation and refund codes carry
                        // the same labels as in the PDF.
                        cell.setCellValue(EstornoCampos.formatar(campo, valor));
                    }
                }
            }
        }

        /**
         * Runs once after all rows exist, since auto-sizing measures the cells already written.
         */
        void ajustar() {
            for (Sheet aba : criadas) {
                for (int i = 0; i < plano.campos().size(); i++) aba.autoSizeColumn(i);
            }
        }
    }
}
