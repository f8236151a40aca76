/*
 * Exports commission report sections to a PDF or to an Excel 97 workbook, reading each section
 * page by page through a caller-supplied Leitor. percorrer drives the paging for both writers,
 * running verificar around each read so the caller can abort, and passes every page to a
 * Consumidor. gravarPdf writes a header taken from the first Parte and then one titled block per
 * Parte; gravarExcel fills sheets through Planilha and writes the file once every section has been
 * read. Field checks, labels, values and formatting come from ComissaoCampos.
 */
package relatorio.comissao.controller;

import norvotor.ui.metodos.PDF;

import com.itextpdf.text.Paragraph;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.stream.Collectors;

import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.SpreadsheetVersion;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Sheet;

import relatorio.consulta.ConsultasComissoes;

final class ComissaoExportador {

    /**
     * One section to export: its page parameters, ordered column list and the seller name shown in
     * the PDF header.
     */
    record Parte(ConsultasComissoes.PaginaParametros parametros,
                 List<ConsultasComissoes.Campo> campos,
                 String vendedor) {
        Parte {
            // List.copyOf gives an unmodifiable copy and rejects null elements, and the check
            // below runs against parametros.secao(), so an invalid Parte fails when it is built
            // rather than midway through an export.
            campos = List.copyOf(campos);
            ComissaoCampos.validar(parametros.secao(), campos);
        }

        /**
         * With no seller name the name is empty; gravarPdf prints it only when
         * parametros.vendedor() is above zero.
         */
        Parte(ConsultasComissoes.PaginaParametros parametros, List<ConsultasComissoes.Campo> campos) {
            this(parametros, campos, "");
        }
    }

    @FunctionalInterface
    interface Leitor {
        /**
         * Returns page pagina of secao, counted from 0; any exception it throws leaves percorrer
         * and the writer.
         */
        ConsultasComissoes.PaginaResultado ler(ConsultasComissoes.Secao secao, int pagina) throws Exception;
    }

    @FunctionalInterface
    interface Consumidor {
        void aceitar(ConsultasComissoes.PaginaResultado pagina) throws Exception;
    }

    /**
     * ITENS pages carry their rows in itens(); RESUMO and PEDIDOS use pedidos().
     */
    static List<?> linhas(ConsultasComissoes.Secao secao, ConsultasComissoes.PaginaResultado pagina) {
        return secao == ConsultasComissoes.Secao.ITENS ? pagina.itens() : pagina.pedidos();
    }

    /**
     * Requests pages 0, 1, 2 and so on until a page reports temMais() false, handing each one to
     * the consumer, the last one included.
     */
    static void percorrer(ConsultasComissoes.Secao secao, Leitor leitor, Runnable verificar, Consumidor consumidor)
            throws Exception {
        int pagina = 0;
        while (true) {
            verificar.run();
            // An interrupt between pages ends the export with CancellationException.
            if (Thread.currentThread().isInterrupted()) throw new CancellationException();
            ConsultasComissoes.PaginaResultado lote = leitor.ler(secao, pagina);
            verificar.run();
            // The page is consumed before temMais is checked, so rows on the final page are still
            // written.
            consumidor.aceitar(lote);
            if (!lote.temMais()) return;
            // A page with no rows that still reports more data would keep the loop asking for
            // pages without progress, so it is treated as an error.
            if (linhas(secao, lote).isEmpty()) {
                throw new IOException("A consulta retornou um lote incompleto.");
            }
            pagina++;
        }
    }

    static String nome(ConsultasComissoes.Secao secao) {
        return switch (secao) {
            case RESUMO -> "Faturamento por vendedor";
            case PEDIDOS -> "Comissão por pedido";
            case ITENS -> "Detalhamento por item";
        };
    }

    /**
     * Builds "label: value" pairs joined by " | "; two fields give "A: x | B: y". The fields are
     * validated on every call.
     */
    static String textoPdf(Object linha, ConsultasComissoes.Secao secao,
                            List<ConsultasComissoes.Campo> campos) {
        ComissaoCampos.validar(secao, campos);
        return campos.stream()
                .map(c -> ComissaoCampos.rotulo(c, secao) + ": "
                        + ComissaoCampos.formatar(c, ComissaoCampos.valor(c, linha)))
                .collect(Collectors.joining(" | "));
    }

    /**
     * The period, title and seller line come from the first Parte only, so partes must not be
     * empty.
     */
    static void gravarPdf(Path arquivo, List<Parte> partes, List<String> empresa,
                           Leitor leitor, Runnable verificar) throws Exception {
        var pdf = new PDF();
        try {
            pdf.criarPDF(arquivo.toString());
            if (pdf.getErroCriarPdf() != null || pdf.doc == null || !pdf.doc.isOpen()) {
                throw new IOException("Não foi possível criar o PDF.");
            }
            var p = partes.get(0).parametros();
            for (String linha : empresa) pdf.doc.add(new Paragraph(linha, pdf.font1));
            var titulo = new Paragraph("RELATÓRIO DE COMISSÕES (" + p.inicio() + " A " + p.fim() + ")",
                    pdf.font2);
            titulo.setSpacingBefore(20);
            pdf.doc.add(titulo);
            if (p.vendedor() > 0) {
                pdf.doc.add(new Paragraph("Vendedor: " + partes.get(0).vendedor()
                        + " (" + p.vendedor() + ")", pdf.font3));
            }

            for (var parte : partes) {
                var secao = parte.parametros().secao();
                pdf.doc.add(new Paragraph(nome(secao), pdf.font2));
                if (!parte.parametros().filtro().isBlank())
                    pdf.doc.add(new Paragraph("Filtro: " + parte.parametros().filtro(), pdf.font3));
                // A one-element array lets the lambda clear the flag; the totals are printed once,
                // from the first page, for RESUMO and PEDIDOS, and the commission total only for
                // PEDIDOS.
                boolean[] primeiro = {true};
                percorrer(secao, leitor, verificar, lote -> {
                    if (primeiro[0] && secao != ConsultasComissoes.Secao.ITENS) {
                        pdf.doc.add(new Paragraph("Faturamento líquido: "
                                + ComissaoCampos.formatar(ConsultasComissoes.Campo.LIQUIDO, lote.faturamento()), pdf.font3));
                        if (secao == ConsultasComissoes.Secao.PEDIDOS) {
                            pdf.doc.add(new Paragraph("Comissão: "
                                    + ComissaoCampos.formatar(ConsultasComissoes.Campo.COMISSAO, lote.comissao()), pdf.font3));
                        }
                        primeiro[0] = false;
                    }
                    for (Object item : linhas(secao, lote)) {
                        verificar.run();
                        var paragrafo = new Paragraph(textoPdf(item, secao, parte.campos()), pdf.font3);
                        paragrafo.setSpacingBefore(8);
                        pdf.doc.add(paragrafo);
                    }
                });
            }
        } finally {
            // finalizarPDF runs even when writing failed; a non-null result throws IOException,
            // which replaces any exception already propagating.
            if (pdf.finalizarPDF() != null) throw new IOException("Não foi possível finalizar o PDF.");
        }
    }

    /**
     * The whole workbook is built in memory, so a failed or cancelled read throws before this
     * method opens the target file.
     */
    static void gravarExcel(Path arquivo, List<Parte> partes, Leitor leitor, Runnable verificar) throws Exception {
        try (var workbook = new HSSFWorkbook()) {
            for (var parte : partes) {
                var planilha = new Planilha(workbook, parte);
                percorrer(parte.parametros().secao(), leitor, verificar,
                        lote -> planilha.adicionar(linhas(parte.parametros().secao(), lote), verificar));
                planilha.ajustar();
            }
            // Last cancellation point before the output file is opened.
            verificar.run();
            try (var out = Files.newOutputStream(arquivo)) {
                workbook.write(out);
            }
        }
    }

    /**
     * Writes one Parte's rows, opening another sheet with the same header whenever the current one
     * reaches the Excel 97 row limit.
     */
    static final class Planilha {
        private final HSSFWorkbook workbook;
        private final Parte parte;
        private final CellStyle moeda;
        private final CellStyle data;
        private final CellStyle taxa;
        private final CellStyle quantidade;
        private final List<Sheet> criadas = new ArrayList<>();
        private Sheet atual;
        private int linha;
        private int numero;

        Planilha(HSSFWorkbook workbook, Parte parte) {
            this.workbook = workbook;
            this.parte = parte;
            // The four number and date styles are created once per Planilha and shared by all of
            // its sheets.
            this.moeda = estilo("\"R$\" #,##0.00");
            this.data = estilo("dd/MM/yyyy HH:mm");
            this.taxa = estilo("0.00%");
            this.quantidade = estilo("0.###");
            nova();
        }

        private CellStyle estilo(String formato) {
            HSSFCellStyle e = workbook.createCellStyle();
            e.setDataFormat(workbook.createDataFormat().getFormat(formato));
            return e;
        }

        private void nova() {
            String nome = ComissaoExportador.nome(parte.parametros().secao());
            // numero counts this Parte's sheets: the first takes the section name, later ones add
            // a suffix, e.g. "Detalhamento por item 2".
            atual = workbook.createSheet(++numero == 1 ? nome : nome + " " + numero);
            criadas.add(atual);
            var cabecalho = atual.createRow(0);
            for (int i = 0; i < parte.campos().size(); i++) {
                cabecalho.createCell(i).setCellValue(
                        ComissaoCampos.rotulo(parte.campos().get(i), parte.parametros().secao()));
            }
            // Row 0 holds the header, so data starts at row 1.
            linha = 1;
        }

        void adicionar(List<?> linhas, Runnable verificar) {
            for (Object objeto : linhas) {
                verificar.run();
                // linha equal to the maximum row count (65536) is one past the last valid index,
                // so after 65535 data rows the next row goes to row 1 of a new sheet.
                if (linha == SpreadsheetVersion.EXCEL97.getMaxRows()) nova();
                var row = atual.createRow(linha++);
                for (int i = 0; i < parte.campos().size(); i++) {
                    ConsultasComissoes.Campo campo = parte.campos().get(i);
                    Object valor = ComissaoCampos.valor(campo, objeto);
                    Cell cell = row.createCell(i);
                    // Timestamps get the date style; BigDecimal values get percent for TAXA,
                    // "0.###" for QUANTIDADE and currency otherwise; other Numbers keep the
                    // default style, and null leaves the cell empty.
                    if (valor instanceof Timestamp timestamp) {
                        cell.setCellValue(timestamp);
                        cell.setCellStyle(data);
                    } else if (valor instanceof Number n) {
                        cell.setCellValue(n.doubleValue());
                        if (valor instanceof BigDecimal) {
                            cell.setCellStyle(campo == ConsultasComissoes.Campo.TAXA ? taxa
                                    : campo == ConsultasComissoes.Campo.QUANTIDADE ? quantidade : moeda);
                        }
                    } else if (valor != null) {
                        cell.setCellValue(valor.toString());
                    }
                }
            }
        }

        /**
         * Runs after all rows are added and covers every sheet this Parte created, not only the
         * current one.
         */
        void ajustar() {
            for (Sheet aba : criadas) {
                for (int i = 0; i < parte.campos().size(); i++) aba.autoSizeColumn(i);
            }
        }
    }
}
