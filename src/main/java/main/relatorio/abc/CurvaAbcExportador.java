/*
 * Writes the ABC or ranking query result to a PDF document or an XLS workbook, reading it page by
 * page instead of all at once. Both writers hand a Leitor that fetches page N and a verificar
 * callback to percorrer, which drives the loop, stops after the page that reports no more data,
 * and reacts to thread interruption. The first page also supplies the totals and the class
 * summary, so that part is written once, before any item; later pages only add item rows. Column
 * choice and cell text come from CurvaAbcCampos, and Planilha spreads rows over extra sheets when
 * one XLS sheet fills up.
 */
package main.relatorio.abc;

import static main.relatorio.abc.CurvaAbcCampos.criterio;
import static main.relatorio.abc.CurvaAbcCampos.formatar;
import static main.relatorio.abc.CurvaAbcCampos.rotulo;
import static main.relatorio.abc.CurvaAbcCampos.validar;
import static main.relatorio.abc.CurvaAbcCampos.valor;

import norvotor.ui.metodos.PDF;

import com.itextpdf.text.Paragraph;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.stream.Collectors;

import main.relatorio.abc.CurvaAbcCampos.Campo;
import main.relatorio.abc.CurvaAbcCampos.Secao;

import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;

import relatorio.consulta.ConsultaRankingProdutos.Criterio;
import relatorio.consulta.ConsultaRankingProdutos.Modo;
import relatorio.consulta.ConsultaRankingProdutos.Parametros;
import relatorio.consulta.ConsultaRankingProdutos.Resultado;

/** Exportação paginada da consulta ABC para PDF e XLS. */
final class CurvaAbcExportador {

    /**
     * Fetches one zero-based page of the query; any exception it throws propagates out of
     * percorrer.
     */
    @FunctionalInterface
    interface Leitor {
        Resultado ler(int pagina) throws Exception;
    }

    /**
     * Receives each page in order, including the last one.
     */
    @FunctionalInterface
    interface Consumidor {
        void aceitar(Resultado lote) throws Exception;
    }

    /**
     * Everything an export needs besides the data source: query parameters, the chosen item and
     * class columns, and the filter descriptions printed in the PDF.
     */
    record Plano(Parametros parametros, List<Campo> itens, List<Campo> classes, List<String> filtros) {
        Plano {
            // Immutable copies are taken before validation, so the plan cannot change later; a
            // null list or null element fails here with NullPointerException, and an empty list
            // then fails in validar.
            itens = List.copyOf(itens);
            classes = List.copyOf(classes);
            filtros = List.copyOf(filtros);
            validar(Secao.ITENS, itens);
            validar(Secao.CLASSES, classes);
        }
    }

    /**
     * Page loop with no fixed end: reads pages 0, 1, 2 and onward until a page reports temMais as
     * false.
     */
    static void percorrer(Leitor leitor, Runnable verificar, Consumidor consumidor) throws Exception {
        for (int pagina = 0;; pagina++) {
            // verificar runs before and after every read, and the interrupt flag is checked before
            // each read, so an interrupted export stops between pages with CancellationException.
            verificar.run();
            if (Thread.currentThread().isInterrupted()) {
                throw new CancellationException();
            }
            Resultado lote = leitor.ler(pagina);
            verificar.run();
            consumidor.aceitar(lote);
            // The final page is handed to the consumer before the loop ends, so its items are
            // written too.
            if (!lote.temMais()) {
                return;
            }
            // A page that claims more data but brings no items is treated as an error; otherwise
            // the loop could keep requesting pages without progress.
            if (lote.itens().isEmpty()) {
                throw new IOException("A consulta retornou um lote incompleto.");
            }
        }
    }

    /**
     * Renders one row as "label: value" pairs in the chosen column order joined by " | ", for
     * example "Classe: A | Valor do critério: R$ 500,00".
     */
    static String texto(Object linha, List<Campo> campos, Criterio criterio) {
        return campos.stream()
                .map(campo -> rotulo(campo) + ": "
                        + formatar(campo, valor(campo, linha), criterio))
                .collect(Collectors.joining(" | "));
    }

    /**
     * Output order: company lines, title with period, criterion and class limits, filters, a fixed
     * note on the method, then the per-page content from percorrer.
     */
    static void gravarPdf(Path arquivo, Plano plano, List<String> empresa, Leitor leitor,
            Runnable verificar) throws Exception {
        var pdf = new PDF();
        try {
            pdf.criarPDF(arquivo.toString());
            // Creation failure is detected through the error getter and the document state and
            // turned into an IOException before anything is added.
            if (pdf.getErroCriarPdf() != null || pdf.doc == null || !pdf.doc.isOpen()) {
                throw new IOException("Não foi possível criar o PDF.");
            }
            for (var linha : empresa) {
                pdf.doc.add(new Paragraph(linha, pdf.font1));
            }
            var p = plano.parametros();
            var f = DateTimeFormatter.ofPattern("dd/MM/yyyy");
            // ABC mode titles the report as a curve and any other mode as a ranking; both dates
            // print as dd/MM/yyyy.
            pdf.doc.add(new Paragraph((p.modo() == Modo.ABC
                    ? "CURVA ABC DE PRODUTOS" : "RANKING DE PRODUTOS") + " — "
                    + p.periodo().inicio().format(f) + " A " + p.periodo().fim().format(f), pdf.font2));
            pdf.doc.add(new Paragraph("Critério: " + criterio(p.criterio())
                    + " | Limite A: " + p.limiteA() + "% | Limite B: "
                    + p.limiteB() + "%", pdf.font3));
            for (var filtro : plano.filtros()) {
                pdf.doc.add(new Paragraph(filtro, pdf.font3));
            }
            // The note is written with the internal code SEM_BASE and then replaced by its display
            // text, matching how formatar shows that class.
            pdf.doc.add(new Paragraph(("ABC sobre valores positivos; zeros/negativos SEM_BASE. "
                    + "Item que cruza o limite permanece na classe anterior. Empate por ID. "
                    + "Quantidades podem ter unidades diferentes.").replace("SEM_BASE", "Sem base"),
                    pdf.font3));
            // One-element array because the lambda can only capture effectively final variables;
            // it tells the consumer whether it is handling the first page.
            var primeira = new boolean[] {true};
            // Totals and the class list are taken only from the first page and written once,
            // before the Itens heading; later pages contribute item paragraphs only.
            percorrer(leitor, verificar, lote -> {
                if (primeira[0]) {
                    primeira[0] = false;
                    pdf.doc.add(new Paragraph("Total de produtos: "
                            + lote.totalProdutos() + " | Total do critério: "
                            + formatar(Campo.VALOR, lote.totalCriterio(), p.criterio())
                            + " | Base positiva ABC: " + formatar(Campo.VALOR,
                                    lote.basePositivaAbc(), p.criterio()), pdf.font3));
                    pdf.doc.add(new Paragraph("Classes", pdf.font2));
                    for (var classe : lote.classes()) {
                        pdf.doc.add(new Paragraph(texto(classe, plano.classes(), p.criterio()), pdf.font3));
                    }
                    pdf.doc.add(new Paragraph("Itens", pdf.font2));
                }
                // verificar also runs per item, so it can stop the export inside a large page.
                for (var item : lote.itens()) {
                    verificar.run();
                    var paragrafo = new Paragraph(texto(item, plano.itens(), p.criterio()), pdf.font3);
                    paragrafo.setSpacingBefore(8);
                    pdf.doc.add(paragrafo);
                }
            });
        } finally {
            // Finishing runs even after a failure; if finalizarPDF returns an error, the
            // IOException thrown here replaces any exception already propagating from the try
            // block.
            if (pdf.finalizarPDF() != null) {
                throw new IOException("Não foi possível finalizar o PDF.");
            }
        }
    }

    /**
     * Builds the whole workbook in memory and opens the output file only after every page has been
     * read.
     */
    static void gravarExcel(Path arquivo, Plano plano, Leitor leitor, Runnable verificar)
            throws Exception {
        try (var workbook = new HSSFWorkbook()) {
            // The Itens sheet is created before any page is read, so it comes first in the
            // workbook and exists even with no items; the Classes sheet is added on the first page
            // and follows it.
            var itens = new Planilha(workbook, "Itens", plano.itens(), plano.parametros().criterio());
            var primeira = new boolean[] {true};
            percorrer(leitor, verificar, lote -> {
                if (primeira[0]) {
                    primeira[0] = false;
                    var classes = new Planilha(
                            workbook, "Classes", plano.classes(), plano.parametros().criterio());
                    // Class rows are added and sized at once, since they come only from the first
                    // page.
                    classes.adicionar(lote.classes(), verificar);
                    classes.ajustar();
                }
                itens.adicionar(lote.itens(), verificar);
            });
            // Item columns are sized once after all pages, across every Itens sheet, because
            // sizing measures the rows already present.
            itens.ajustar();
            // Last check before the output file is created or truncated by newOutputStream.
            verificar.run();
            try (OutputStream out = Files.newOutputStream(arquivo)) {
                workbook.write(out);
            }
        }
    }

    /**
     * Writes rows of one kind into a sheet named nome, opening "nome 2", "nome 3" and so on when
     * the XLS row limit is reached, and keeps every sheet it opened so they can be sized together.
     */
    static final class Planilha {
        private final HSSFWorkbook workbook;
        private final String nome;
        private final List<Campo> campos;
        private final Criterio criterio;
        private final CellStyle moeda;
        private final CellStyle percentual;
        private final CellStyle quantidade;
        private final List<Sheet> criadas = new ArrayList<>();
        private Sheet atual;
        /**
         * linha is the next row index in the current sheet; numero counts the sheets opened so
         * far.
         */
        private int linha;
        private int numero;

        Planilha(HSSFWorkbook workbook, String nome, List<Campo> campos, Criterio criterio) {
            this.workbook = workbook;
            this.nome = nome;
            this.campos = List.copyOf(campos);
            this.criterio = criterio;
            // The three styles are created once per Planilha and shared by all its cells; the
            // percent format multiplies by 100 on display, which is why adicionar divides
            // percentages by 100.
            moeda = estilo("\"R$\" #,##0.00");
            percentual = estilo("0.00%");
            quantidade = estilo("0.###");
            nova();
        }

        private CellStyle estilo(String formato) {
            HSSFCellStyle estilo = workbook.createCellStyle();
            estilo.setDataFormat(workbook.createDataFormat().getFormat(formato));
            return estilo;
        }

        private void nova() {
            // The first sheet keeps the plain name and the second becomes, for example, "Itens 2";
            // each new sheet repeats the header in row 0 and data starts at row 1.
            atual = workbook.createSheet(++numero == 1 ? nome : nome + " " + numero);
            criadas.add(atual);
            Row cabecalho = atual.createRow(0);
            for (int i = 0; i < campos.size(); i++) {
                cabecalho.createCell(i).setCellValue(rotulo(campos.get(i)));
            }
            linha = 1;
        }

        void adicionar(List<?> linhas, Runnable verificar) {
            for (Object objeto : linhas) {
                verificar.run();
                // An XLS sheet holds rows 0 to 65535; with the header in row 0, each sheet takes
                // 65535 data rows before the next one opens.
                if (linha == 65536) {
                    nova();
                }
                Row row = atual.createRow(linha++);
                for (int i = 0; i < campos.size(); i++) {
                    Campo campo = campos.get(i);
                    Object valor = valor(campo, objeto);
                    Cell cell = row.createCell(i);
                    // Numbers become numeric cells so the spreadsheet can calculate with them; the
                    // style then depends on the column.
                    if (valor instanceof Number n) {
                        cell.setCellValue(n.doubleValue());
                        if (campo == Campo.PARTICIPACAO || campo == Campo.ACUMULADO) {
                            // Stored percentages are on a 0 to 100 scale, so 12.5 is written as
                            // 0.125 and the 0.00% style shows 12.50%.
                            cell.setCellValue(n.doubleValue() / 100);
                            cell.setCellStyle(percentual);
                        } else if (campo == Campo.FATURAMENTO || campo == Campo.MARGEM
                                || (campo == Campo.VALOR && criterio != Criterio.QUANTIDADE)) {
                            // Money columns, and the criterion value unless ranking by quantity,
                            // get the currency style, matching the rule in formatar.
                            cell.setCellStyle(moeda);
                        } else if (valor instanceof BigDecimal) {
                            // Other BigDecimal values get up to three decimals; remaining number
                            // types keep the default style.
                            cell.setCellStyle(quantidade);
                        }
                    } else if (valor == null
                            && (campo == Campo.PARTICIPACAO || campo == Campo.ACUMULADO)) {
                        // A missing percentage is left blank instead of the em dash formatar would
                        // produce.
                        cell.setBlank();
                    } else {
                        // Everything else, including text, null outside the percentage columns and
                        // the SEM_BASE class, is written as the text formatar gives, so null
                        // becomes an empty string.
                        cell.setCellValue(formatar(campo, valor, criterio));
                    }
                }
            }
        }

        /**
         * Auto-sizes every column on every sheet this Planilha opened, not only the current one;
         * it measures rows already written, so it must run after the data is in.
         */
        void ajustar() {
            for (Sheet aba : criadas) {
                for (int i = 0; i < campos.size(); i++) {
                    aba.autoSizeColumn(i);
                }
            }
        }
    }
}
