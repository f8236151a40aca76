/*
 * Exports the vehicle product report to a PDF or an Excel 97 workbook. Plano fixes the filters and
 * chosen columns, and Dados supplies the company header, overall totals and numbered pages of
 * rows; produtos adapts the local query source to it. Both writers read the totals first, then
 * percorrer fetches pages from zero, checks the running row count against the totals and hands
 * each lot to a writer-specific consumer. The verificar callback runs between steps, and a thread
 * interrupt ends the export with CancellationException.
 */
package relatorio.veiculopainel.controller;

import static relatorio.veiculopainel.controller.VeiculosCampos.campos;
import static relatorio.veiculopainel.controller.VeiculosCampos.validar;

import com.itextpdf.text.Document;
import com.itextpdf.text.Font;
import com.itextpdf.text.PageSize;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.Phrase;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CancellationException;
import java.util.function.Function;

import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.SpreadsheetVersion;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;

import relatorio.consulta.ConsultasVeiculosLocal;
import relatorio.veiculopainel.controller.VeiculosCampos.Campo;

final class VeiculosExportador {

    /**
     * Rejects null parameters and invalid column lists, then copies the columns so later changes
     * to the caller's list leave the plan unchanged.
     */
    record Plano(ConsultasVeiculosLocal.Parametros parametros, List<Campo> campos) {
        Plano {
            Objects.requireNonNull(parametros);
            validar(campos);
            campos = List.copyOf(campos);
        }
    }

    /**
     * registros is the row count every page walk must reach exactly.
     */
    record Totais(long registros, BigDecimal quantidade, BigDecimal custo,
                  BigDecimal faturamento, BigDecimal margem) {}

    /**
     * Each row is copied into an EnumMap, which iterates in Campo order, and wrapped read-only;
     * toList also makes the row list unmodifiable.
     */
    record Lote(List<Map<Campo, Object>> linhas, boolean temMais) {
        Lote {
            linhas = linhas.stream().map(valores -> {
                EnumMap<Campo, Object> copia = new EnumMap<>(Campo.class);
                copia.putAll(valores);
                return Collections.unmodifiableMap(copia);
            }).toList();
        }
    }

    /**
     * Writers call totais and cabecalhoEmpresa before any page, then lerPagina from 0 upward until
     * a lot reports no more rows. Any exception aborts the export.
     */
    interface Dados {
        List<String> cabecalhoEmpresa() throws Exception;
        Totais totais() throws Exception;
        Lote lerPagina(int pagina) throws Exception;
    }

    /**
     * Adapts the local query export so that totals come from its summary and pages from its paged
     * reads.
     */
    static Dados produtos(ConsultasVeiculosLocal.Exportacao fonte) {
        return new Dados() {
            @Override
            public List<String> cabecalhoEmpresa() throws Exception {
                return fonte.cabecalhoEmpresa();
            }

            @Override
            public Totais totais() throws Exception {
                ConsultasVeiculosLocal.Resumo resumo = fonte.resumo();
                return new Totais(resumo.totalLinhas(), resumo.quantidade(), resumo.custo(),
                        resumo.faturamento(), resumo.margem());
            }

            @Override
            public Lote lerPagina(int pagina) throws Exception {
                ConsultasVeiculosLocal.Pagina resposta = fonte.lerPagina(pagina);
                // A page with a different number from the one requested would put rows out of
                // order or repeat them, so it aborts the export.
                if (resposta.pagina() != pagina) {
                    throw new IOException("Página de exportação inesperada.");
                }
                // Each item becomes a map of every column, not only the plan's, so one lot serves
                // any selection.
                return new Lote(resposta.itens().stream()
                        .map(item -> valores(campo -> VeiculosCampos.valor(campo, item)))
                        .toList(), resposta.temMais());
            }
        };
    }

    /**
     * Applies the extractor to every Campo in declaration order.
     */
    private static Map<Campo, Object> valores(Function<Campo, Object> valor) {
        EnumMap<Campo, Object> mapa = new EnumMap<>(Campo.class);
        for (Campo campo : campos()) {
            mapa.put(campo, valor.apply(campo));
        }
        return mapa;
    }

    /**
     * verificar may throw to stop the export. The interrupt check uses isInterrupted, which leaves
     * the thread's flag set for the caller.
     */
    private static void conferir(Runnable verificar) {
        verificar.run();
        if (Thread.currentThread().isInterrupted()) {
            throw new CancellationException();
        }
    }

    /**
     * Walks pages until one reports no more rows, giving each lot to consumir. Totals of 250 with
     * pages of 100, 100 and 50 (more, more, none) pass, because the count reaches 250 exactly.
     */
    private static void percorrer(Dados dados, Totais totais, Runnable verificar, Consumidor consumir)
            throws Exception {
        long linhas = 0;
        int pagina = 0;
        while (true) {
            conferir(verificar);
            Lote lote = dados.lerPagina(pagina);
            conferir(verificar);
            // A lot that claims more rows but has none would repeat forever without progress, so
            // it is rejected.
            if (lote.temMais() && lote.linhas().isEmpty()) {
                throw new IOException("A consulta retornou um lote incompleto.");
            }
            linhas += lote.linhas().size();
            // Checked before consumir, so rows beyond the summary count are never written.
            if (linhas > totais.registros()) {
                throw new IOException("O número de registros diverge do resumo da exportação.");
            }
            consumir.aceitar(lote);
            if (!lote.temMais()) break;
            pagina++;
        }
        // A shortfall can only be seen once the last page has arrived.
        if (linhas != totais.registros()) {
            throw new IOException("A consulta retornou menos registros que o resumo da exportação.");
        }
    }

    @FunctionalInterface
    private interface Consumidor {
        void aceitar(Lote lote) throws Exception;
    }

    /**
     * Returns the same title for every plan.
     */
    private static String titulo(Plano plano) {
        return "Produto Vendido por Veículo";
    }

    /**
     * The switch must name every ordering constant, so a new one needs a label here before the
     * code compiles.
     */
    private static String ordenacao(Plano plano) {
        return switch (plano.parametros().ordem()) {
            case PLACA -> "Placa e produto";
            case MARCA -> "Marca";
            case MODELO -> "Modelo";
            case ANO -> "Ano";
            case PRODUTO -> "Produto";
            case CODIGO_BARRAS -> "Código de barras";
            case CODIGO_PRODUTO -> "Código do produto";
            case CARACTERISTICA -> "Característica";
            case QUANTIDADE -> "Maior quantidade";
            case CUSTO -> "Maior custo";
            case FATURAMENTO -> "Maior faturamento";
            case MARGEM -> "Maior margem";
        };
    }

    /**
     * Builds one line with the period as dd/MM/yyyy, the search text as given and the ordering
     * label; the PDF and the Resumo sheet both use it.
     */
    private static String filtros(Plano plano) {
        ConsultasVeiculosLocal.Parametros p = plano.parametros();
        DateTimeFormatter data = DateTimeFormatter.ofPattern("dd/MM/yyyy");
        return "Período: " + p.inicio().format(data) + " a " + p.fim().format(data)
                + " (00:00 até 23:59:00) | Busca aplicada: " + p.busca()
                + " | Ordenação: " + ordenacao(plano);
    }

    /**
     * Streams the table to the PDF one lot at a time, so the whole result never sits in memory.
     */
    static void gravarPdf(Path arquivo, Plano plano, Dados dados, Runnable verificar) throws Exception {
        conferir(verificar);
        // Totals and company lines are read before the file is opened, so a failure here creates
        // no file.
        Totais totais = dados.totais();
        List<String> empresa = List.copyOf(dados.cabecalhoEmpresa());
        conferir(verificar);
        try (OutputStream saida = Files.newOutputStream(arquivo)) {
            // More than four columns switch to landscape A4: the default seven-column selection
            // prints landscape.
            Document documento = new Document(plano.campos().size() > 4 ? PageSize.A4.rotate() : PageSize.A4,
                    30, 30, 30, 30);
            try {
                PdfWriter.getInstance(documento, saida);
                documento.open();
                Font fonte = new Font(Font.FontFamily.HELVETICA, 9);
                Font destaque = new Font(Font.FontFamily.HELVETICA, 11, Font.BOLD);

                for (String linha : empresa) {
                    documento.add(new Paragraph(linha, fonte));
                }
                documento.add(new Paragraph(titulo(plano), destaque));
                documento.add(new Paragraph(filtros(plano), fonte));
                documento.add(new Paragraph("Registros: " + totais.registros()
                        + " | Quantidade: " + VeiculosCampos.formatar(Campo.QUANTIDADE, totais.quantidade())
                        + " | Custo total: " + VeiculosCampos.formatar(Campo.CUSTO, totais.custo())
                        + " | Faturamento: " + VeiculosCampos.formatar(Campo.FATURAMENTO, totais.faturamento())
                        + " | Margem: " + VeiculosCampos.formatar(Campo.MARGEM, totais.margem()), fonte));
                documento.add(new Paragraph("Totais de todos os resultados filtrados. "
                        + "Estornos considerados com sinal. Margem = faturamento menos custo total "
                        + "calculado pelo custo médio histórico.", fonte));

                PdfPTable tabela = new PdfPTable(plano.campos().size());
                tabela.setWidthPercentage(100);
                // A primeira linha é o cabeçalho, repetido a cada página.
                tabela.setHeaderRows(1);
                // Rows may split across pages instead of being pushed whole to the next page.
                tabela.setSplitLate(false);
                tabela.setSpacingBefore(10);
                // Tabela incompleta permite gravar o conteúdo em partes, a cada lote.
                tabela.setComplete(false);
                for (Campo campo : plano.campos()) {
                    tabela.addCell(new Phrase(VeiculosCampos.rotulo(campo), fonte));
                }

                // Each lot's cells are added in plan order, then the table is written and its rows
                // flushed so memory stays bounded.
                percorrer(dados, totais, verificar, lote -> {
                    for (Map<Campo, Object> linhaValores : lote.linhas()) {
                        conferir(verificar);
                        for (Campo campo : plano.campos()) {
                            tabela.addCell(new Phrase(VeiculosCampos.formatar(campo, linhaValores.get(campo)), fonte));
                        }
                    }
                    // Empty lots add nothing, so an empty page does not write the table again.
                    if (!lote.linhas().isEmpty()) {
                        documento.add(tabela);
                        tabela.flushContent();
                    }
                });
                // Marking the table complete and adding it again writes any rows left and closes
                // the table. With zero records only the header row appears.
                tabela.setComplete(true);
                documento.add(tabela);
                if (totais.registros() == 0) {
                    documento.add(new Paragraph("Nenhum registro para os filtros aplicados.", fonte));
                }
                // A cancellation after the last page still fails the export, and the finally block
                // closes the document.
                conferir(verificar);
            } finally {
                documento.close();
            }
        }
    }

    /**
     * Builds the whole workbook in memory and writes it only at the end.
     */
    static void gravarExcel(Path arquivo, Plano plano, Dados dados, Runnable verificar) throws Exception {
        conferir(verificar);
        Totais totais = dados.totais();
        List<String> empresa = List.copyOf(dados.cabecalhoEmpresa());
        try (HSSFWorkbook livro = new HSSFWorkbook()) {
            Planilha planilha = new Planilha(livro, plano);
            // Every row goes through Planilha, which starts a new sheet when the Excel 97 row
            // limit is reached.
            percorrer(dados, totais, verificar, lote -> {
                for (Map<Campo, Object> linhaValores : lote.linhas()) {
                    conferir(verificar);
                    planilha.adicionar(linhaValores);
                }
            });
            // Column widths are sized after all rows exist, so they fit the full data.
            planilha.ajustar();

            // Created after the data sheets, so the summary is the last tab.
            HSSFSheet resumo = livro.createSheet("Resumo");
            ArrayList<Object[]> contexto = new ArrayList<>();
            contexto.add(new Object[]{"Relatório", titulo(plano)});
            contexto.add(new Object[]{"Filtros aplicados", filtros(plano)});
            // The count has no column, so preencher stores it as a plain number without a format.
            contexto.add(new Object[]{"Registros", totais.registros()});
            contexto.add(new Object[]{"Quantidade", totais.quantidade(), Campo.QUANTIDADE});
            contexto.add(new Object[]{"Custo total", totais.custo(), Campo.CUSTO});
            contexto.add(new Object[]{"Faturamento", totais.faturamento(), Campo.FATURAMENTO});
            contexto.add(new Object[]{"Margem (R$)", totais.margem(), Campo.MARGEM});
            contexto.add(new Object[]{"Regra", "Totais de todos os resultados filtrados. "
                    + "Estornos com sinal. Margem = faturamento menos custo total calculado "
                    + "pelo custo médio histórico."});
            for (String linha : empresa) {
                contexto.add(new Object[]{"Empresa", linha});
            }
            // Each entry is label, value and an optional Campo that picks the numeric format;
            // company lines come last.
            for (int linhaAtual = 0; linhaAtual < contexto.size(); linhaAtual++) {
                Object[] valor = contexto.get(linhaAtual);
                HSSFRow linha = resumo.createRow(linhaAtual);
                linha.createCell(0).setCellValue(valor[0].toString());
                planilha.preencher(linha.createCell(1), valor.length > 2 ? (Campo) valor[2] : null, valor[1]);
            }
            resumo.autoSizeColumn(0);
            // Largura fixa de 100 caracteres para a coluna de valores.
            resumo.setColumnWidth(1, 100 * 256);

            conferir(verificar);
            // The target file is opened only here, so a cancellation or failure earlier never
            // creates or truncates it.
            try (OutputStream saida = Files.newOutputStream(arquivo)) {
                livro.write(saida);
            }
        }
    }

    /**
     * Fills the data sheets. linha is the next free row of the current sheet, and numero counts
     * the sheets made so far.
     */
    private static final class Planilha {
        private final HSSFWorkbook livro;
        private final Plano plano;
        private final CellStyle moeda;
        private final CellStyle quantidade;
        private final List<Sheet> abas = new ArrayList<>();
        private Sheet atual;
        private int linha;
        private int numero;

        Planilha(HSSFWorkbook livro, Plano plano) {
            this.livro = livro;
            this.plano = plano;
            // Both styles are made once and shared by every cell that needs them.
            moeda = estilo("\"R$\" #,##0.00");
            quantidade = estilo("#,##0.###");
            nova();
        }

        private CellStyle estilo(String formato) {
            HSSFCellStyle estilo = livro.createCellStyle();
            estilo.setDataFormat(livro.createDataFormat().getFormat(formato));
            return estilo;
        }

        /**
         * Creates the next data sheet with the header in row 0 and sets the next row to 1; later
         * sheets get names such as "Produtos por veículo 2".
         */
        private void nova() {
            // Preserva a primeira aba sem sufixo e assegura unicidade do nome.
            String nome = "Produtos por veículo";
            atual = livro.createSheet(++numero == 1 ? nome : nome + " " + numero);
            abas.add(atual);
            Row cabecalho = atual.createRow(0);
            for (int campo = 0; campo < plano.campos().size(); campo++) {
                cabecalho.createCell(campo).setCellValue(VeiculosCampos.rotulo(plano.campos().get(campo)));
            }
            linha = 1;
        }

        void adicionar(Map<Campo, Object> valores) {
            // At 65536 rows the sheet is full, so each sheet holds the header plus 65535 rows:
            // 70000 rows become 65535 on the first sheet and 4465 on the second.
            if (linha == SpreadsheetVersion.EXCEL97.getMaxRows()) nova();
            Row row = atual.createRow(linha++);
            for (int coluna = 0; coluna < plano.campos().size(); coluna++) {
                Campo campo = plano.campos().get(coluna);
                preencher(row.createCell(coluna), campo, valores.get(campo));
            }
        }

        /**
         * Numbers are stored as doubles, with a quantity or currency format only for those
         * columns. Null leaves the cell blank, and anything else is stored as text.
         */
        void preencher(Cell celula, Campo campo, Object valor) {
            if (valor instanceof Number numero) {
                celula.setCellValue(numero.doubleValue());
                if (campo == Campo.QUANTIDADE) celula.setCellStyle(quantidade);
                else if (campo == Campo.CUSTO || campo == Campo.FATURAMENTO
                        || campo == Campo.MARGEM) celula.setCellStyle(moeda);
            } else if (valor == null) {
                celula.setBlank();
            } else {
                celula.setCellValue(valor.toString());
            }
        }

        /**
         * Resizes every chosen column on every data sheet, including sheets added after the row
         * limit.
         */
        void ajustar() {
            for (Sheet aba : abas) {
                for (int coluna = 0; coluna < plano.campos().size(); coluna++) {
                    aba.autoSizeColumn(coluna);
                }
            }
        }
    }
}
