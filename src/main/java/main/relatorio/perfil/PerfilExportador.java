/*
 * Writes the sales-profile report to a PDF (iText) or an .xls workbook (Apache POI) from a single
 * Plano snapshot. Both writers take their rows from linhas, which picks the weekday or hour list
 * and sorts it by the chosen order, and fill each chosen column through PerfilCampos.valor. The
 * caller's Runnable runs through conferir before writing, before every row and before finishing. A
 * thread interrupt becomes a CancellationException at those points. The PDF streams straight into
 * the file, while the workbook is built in memory and written only after the last check.
 */
package main.relatorio.perfil;

import com.itextpdf.text.Document;
import com.itextpdf.text.Font;
import com.itextpdf.text.PageSize;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.Phrase;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;

import java.io.OutputStream;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CancellationException;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;

import relatorio.consulta.ConsultaPerfilVendas;
import relatorio.consulta.ConsultasPerfilVendasLocal;

final class PerfilExportador {

    /**
     * Immutable export request: the compact constructor checks the required parts and copies every
     * list, so later changes to the caller's lists do not reach the export.
     */
    record Plano(ConsultaPerfilVendas.Parametros parametros,
            String funcionario,
            PerfilCampos.Secao secao,
            List<PerfilCampos.Campo> campos,
            PerfilCampos.Ordem ordem,
            ConsultasPerfilVendasLocal.ResultadoPerfil resultado) {

        Plano {
            Objects.requireNonNull(parametros);
            Objects.requireNonNull(secao);
            Objects.requireNonNull(ordem);
            // An empty, duplicated or null-containing column list fails here with
            // IllegalArgumentException, before anything is copied.
            PerfilCampos.validar(campos);
            campos = List.copyOf(campos);
            funcionario = Objects.requireNonNullElse(funcionario, "Todos");
            ConsultaPerfilVendas.Resultado r = Objects.requireNonNull(resultado).dados();
            // The result is rebuilt around copies of its day, hour and header lists; List.copyOf
            // also rejects null entries in them.
            resultado = new ConsultasPerfilVendasLocal.ResultadoPerfil(
                    new ConsultaPerfilVendas.Resultado(r.faturamento(), r.pedidos(),
                            r.ticketMedio(), List.copyOf(r.dias()), List.copyOf(r.horas())),
                    List.copyOf(resultado.cabecalhoEmpresa()));
        }
    }

    private static List<ConsultaPerfilVendas.Faixa> linhas(Plano plano) {
        ConsultaPerfilVendas.Resultado r = plano.resultado().dados();
        // Rows follow the selected section and order, while the stored lists keep their original
        // order.
        return PerfilCampos.ordenar(plano.secao(),
                plano.secao() == PerfilCampos.Secao.DIAS ? r.dias() : r.horas(), plano.ordem());
    }

    private static void conferir(Runnable verificar) {
        verificar.run();
        // isInterrupted leaves the flag set, so later checks and the caller still see the
        // interrupt.
        if (Thread.currentThread().isInterrupted()) {
            throw new CancellationException();
        }
    }

    static void gravarPdf(Path arquivo, Plano plano, Runnable verificar) throws Exception {
        conferir(verificar);
        // The stream is closed by try-with-resources only after the finally block has closed the
        // document, which finishes the PDF into it.
        try (OutputStream saida = Files.newOutputStream(arquivo)) {
            // A4 page with 30-point margins on every side.
            Document documento = new Document(PageSize.A4, 30, 30, 30, 30);
            try {
                PdfWriter.getInstance(documento, saida);
                documento.open();
                Font fonte = new Font(Font.FontFamily.HELVETICA, 10);
                Font titulo = new Font(Font.FontFamily.HELVETICA, 13, Font.BOLD);
                // Company header lines come first, one paragraph each, followed by the title,
                // period, ordering and totals.
                for (String linha : plano.resultado().cabecalhoEmpresa()) {
                    documento.add(new Paragraph(linha, fonte));
                }
                documento.add(new Paragraph(
                        "Perfil Semanal e Horário — " + PerfilCampos.rotulo(plano.secao()), titulo));
                DateTimeFormatter data = DateTimeFormatter.ofPattern("dd/MM/yyyy");
                documento.add(new Paragraph("Período: " + plano.parametros().inicio().format(data)
                        + " a " + plano.parametros().fim().format(data)
                        + " | Funcionário: " + plano.funcionario(), fonte));
                documento.add(new Paragraph("Ordenação: " + PerfilCampos.rotulo(plano.ordem())
                        + ". Valores acumulados em todo o período.", fonte));
                ConsultaPerfilVendas.Resultado r = plano.resultado().dados();
                documento.add(new Paragraph("Faturamento do período: "
                        + PerfilCampos.formatar(PerfilCampos.Campo.FATURAMENTO, r.faturamento())
                        + " | Pedidos e estornos: " + r.pedidos()
                        + " | Ticket médio: "
                        + PerfilCampos.formatar(PerfilCampos.Campo.FATURAMENTO, r.ticketMedio()),
                        fonte));
                // One column per selected field, in selection order; the header cells are added
                // first, and setHeaderRows(1) repeats them on each page.
                PdfPTable tabela = new PdfPTable(plano.campos().size());
                tabela.setWidthPercentage(100);
                tabela.setSpacingBefore(12);
                tabela.setHeaderRows(1);
                for (PerfilCampos.Campo campo : plano.campos()) {
                    tabela.addCell(new Phrase(PerfilCampos.rotulo(plano.secao(), campo), fonte));
                }
                for (ConsultaPerfilVendas.Faixa linha : linhas(plano)) {
                    // The check runs once per row, so a long table can be cancelled between rows.
                    conferir(verificar);
                    for (PerfilCampos.Campo campo : plano.campos()) {
                        // Each cell is computed against the period's revenue and written as
                        // formatted text.
                        tabela.addCell(new Phrase(PerfilCampos.formatar(campo,
                                PerfilCampos.valor(campo, linha, r.faturamento())), fonte));
                    }
                }
                documento.add(tabela);
                // The note explaining missing shares appears only when the share column was
                // selected.
                if (plano.campos().contains(PerfilCampos.Campo.PARTICIPACAO)) {
                    documento.add(new Paragraph("Participação sobre o faturamento do período; "
                            + "indisponível quando o total é zero ou negativo.", fonte));
                }
                // A last check before closing lets a cancellation that arrives after the table
                // still abort the export.
                conferir(verificar);
            } finally {
                // Closing in finally ends the document even when a check throws.
                documento.close();
            }
        }
    }

    static void gravarExcel(Path arquivo, Plano plano, Runnable verificar) throws Exception {
        conferir(verificar);
        try (HSSFWorkbook livro = new HSSFWorkbook()) {
            HSSFSheet tabela = livro.createSheet(PerfilCampos.rotulo(plano.secao()));
            HSSFCellStyle moeda = livro.createCellStyle();
            // Both styles are created once and shared by all cells: currency with two decimals,
            // and a percent format that displays the stored fraction times 100.
            moeda.setDataFormat(livro.createDataFormat().getFormat("\"R$\" #,##0.00"));
            HSSFCellStyle percentual = livro.createCellStyle();
            percentual.setDataFormat(livro.createDataFormat().getFormat("0.00%"));
            // Row 0 holds the headers, so data rows start at index 1.
            HSSFRow cabecalho = tabela.createRow(0);
            for (int c = 0; c < plano.campos().size(); c++) {
                cabecalho.createCell(c).setCellValue(PerfilCampos.rotulo(
                        plano.secao(), plano.campos().get(c)));
            }
            ConsultaPerfilVendas.Resultado r = plano.resultado().dados();
            int indice = 1;
            for (ConsultaPerfilVendas.Faixa faixa : linhas(plano)) {
                conferir(verificar);
                HSSFRow linha = tabela.createRow(indice++);
                for (int c = 0; c < plano.campos().size(); c++) {
                    PerfilCampos.Campo campo = plano.campos().get(c);
                    Object valor = PerfilCampos.valor(campo, faixa, r.faturamento());
                    HSSFCell celula = linha.createCell(c);
                    if (valor instanceof BigDecimal n) {
                        // A participação vem em pontos percentuais; o formato "%" espera a fração.
                        celula.setCellValue((campo == PerfilCampos.Campo.PARTICIPACAO
                                ? n.movePointLeft(2) : n).doubleValue());
                        celula.setCellStyle(campo == PerfilCampos.Campo.PARTICIPACAO
                                ? percentual : moeda);
                    } else if (valor == null) {
                        celula.setBlank();
                    } else {
                        celula.setCellValue(valor.toString());
                    }
                }
            }
            for (int c = 0; c < plano.campos().size(); c++) {
                // Sizing runs after all rows exist, because it measures the cells present.
                tabela.autoSizeColumn(c);
            }
            HSSFSheet resumo = livro.createSheet("Resumo");
            // Summary pairs of label and value; the period dates are written as their toString
            // text rather than the dd/MM/yyyy format used in the PDF.
            Object[][] dados = {
                {"Período inicial", plano.parametros().inicio().toString()},
                {"Período final", plano.parametros().fim().toString()},
                {"Funcionário", plano.funcionario()},
                {"Visão", PerfilCampos.rotulo(plano.secao())},
                {"Ordenação", PerfilCampos.rotulo(plano.ordem())},
                {"Faturamento do período", r.faturamento()},
                {"Pedidos e estornos", r.pedidos()},
                {"Ticket médio", r.ticketMedio()},
                {"Regra", "Totais acumulados no período. Participação indisponível "
                    + "para total zero ou negativo."}
            };
            for (int i = 0; i < dados.length; i++) {
                HSSFRow linha = resumo.createRow(i);
                linha.createCell(0).setCellValue(dados[i][0].toString());
                HSSFCell celula = linha.createCell(1);
                // Only BigDecimal values get the currency style; other numbers are stored without
                // a style, and a missing value leaves the cell blank.
                if (dados[i][1] instanceof Number n) {
                    celula.setCellValue(n.doubleValue());
                    if (n instanceof BigDecimal) {
                        celula.setCellStyle(moeda);
                    }
                } else if (dados[i][1] == null) {
                    celula.setBlank();
                } else {
                    celula.setCellValue(dados[i][1].toString());
                }
            }
            resumo.autoSizeColumn(0);
            resumo.autoSizeColumn(1);
            conferir(verificar);
            // The file is opened only after the final check, so a cancelled export never creates
            // or overwrites it.
            try (OutputStream saida = Files.newOutputStream(arquivo)) {
                livro.write(saida);
            }
        }
    }
}
