/*
 * Exports margin report rows to a PDF or to a legacy Excel (.xls) workbook. A Plano fixes the
 * filters, the section and the chosen columns. A Dados source, built by produtos or detalhes over
 * a query export, supplies the totals, the company header lines, an optional product line and
 * numbered pages of rows as Lote maps. gravarPdf and gravarExcel both read the totals first and
 * then walk the pages through percorrer, which checks the running row count against the summary
 * total. Between steps they run the caller's verification and an interrupt check, so a cancelled
 * thread stops with CancellationException.
 */
package relatorio.margempainel.controller;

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
import java.time.LocalDateTime;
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
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;

import relatorio.consulta.ConsultaMargem;
import relatorio.consulta.ConsultasMargemLocal;

final class MargemExportador {
    record Plano(ConsultasMargemLocal.Parametros parametros, ConsultasMargemLocal.DetalheParametros detalhe,
                 String funcionario, String segmento, String fornecedor, List<MargemCampos.Campo> campos) {
        Plano {
            Objects.requireNonNull(parametros);
            if (detalhe != null && !detalhe.periodo().equals(parametros.periodo())) {
                throw new IllegalArgumentException("O detalhe deve usar o período e os filtros aplicados.");
            }
            MargemCampos.validar(detalhe == null ? MargemCampos.Secao.PRODUTOS : MargemCampos.Secao.DETALHES, campos);
            campos = List.copyOf(campos);
            funcionario = Objects.requireNonNullElse(funcionario, "Todos");
            segmento = Objects.requireNonNullElse(segmento, "Todos");
            fornecedor = Objects.requireNonNullElse(fornecedor, "Todos");
        }

        /**
         * Same rule the constructor uses for validation: no detail means the products section.
         */
        MargemCampos.Secao secao() {
            return detalhe == null ? MargemCampos.Secao.PRODUTOS : MargemCampos.Secao.DETALHES;
        }
    }

    /**
     * Summary figures read once before paging; registros is the count that percorrer checks the
     * streamed rows against.
     */
    record Totais(long registros, BigDecimal quantidade, BigDecimal custo, BigDecimal faturamento, BigDecimal margem) {
    }

    record Lote(List<Map<MargemCampos.Campo, Object>> linhas, boolean temMais) {
        /**
         * Each row map is copied into an EnumMap and wrapped read-only, so later changes to the
         * caller's maps can't alter a page already taken; toList also makes the outer list
         * unmodifiable.
         */
        Lote {
            linhas = linhas.stream()
                    .map(valores -> {
                        EnumMap<MargemCampos.Campo, Object> copia = new EnumMap<>(MargemCampos.Campo.class);
                        copia.putAll(valores);
                        return Collections.<MargemCampos.Campo, Object>unmodifiableMap(copia);
                    })
                    .toList();
        }
    }

    /**
     * Contract used by the writers: totais, cabecalhoEmpresa and produto are read once up front,
     * then lerPagina is called with 0, 1, 2, and so on until a Lote has temMais false.
     */
    interface Dados {
        MargemCampos.Secao secao();

        List<String> cabecalhoEmpresa() throws Exception;

        Totais totais() throws Exception;

        String produto() throws Exception;

        Lote lerPagina(int pagina) throws Exception;
    }

    /**
     * Like Consumer but allowed to throw checked exceptions, so PDF and Excel library errors
     * raised while handling a page propagate out of percorrer.
     */
    @FunctionalInterface
    private interface Consumidor {
        void aceitar(Lote lote) throws Exception;
    }

    /**
     * Adapts a products export; there is no single product here, so produto returns an empty
     * string, which the writers treat as no product line.
     */
    static Dados produtos(ConsultasMargemLocal.Exportacao fonte) {
        return new Dados() {
            @Override
            public MargemCampos.Secao secao() {
                return MargemCampos.Secao.PRODUTOS;
            }

            @Override
            public List<String> cabecalhoEmpresa() throws Exception {
                return fonte.cabecalhoEmpresa();
            }

            @Override
            public Totais totais() throws Exception {
                ConsultasMargemLocal.Resumo resumo = fonte.resumo();
                return new Totais(resumo.totalProdutos(), resumo.quantidade(), resumo.custo(), resumo.faturamento(),
                        resumo.margem());
            }

            @Override
            public String produto() {
                return "";
            }

            @Override
            public Lote lerPagina(int pagina) throws Exception {
                ConsultasMargemLocal.Pagina pedido = fonte.lerPagina(pagina);
                // The source must answer exactly the page asked for, because a different page
                // would skip or repeat rows; a mismatch is raised as an I/O failure.
                if (pedido.pagina() != pagina) {
                    throw new IOException("Página de exportação inesperada.");
                }
                // Each item becomes a map holding every column of the products section, not only
                // the chosen ones; the writers later pick plano.campos from it.
                return new Lote(
                        pedido.itens().stream()
                                .map(item -> valores(MargemCampos.Secao.PRODUTOS, campo -> MargemCampos.valor(campo, item)))
                                .toList(),
                        pedido.temMais());
            }
        };
    }

    /**
     * Adapts a single-product detail export, where the record count in the totals is the number of
     * movements rather than products.
     */
    static Dados detalhes(ConsultasMargemLocal.ExportacaoDetalhe fonte) {
        return new Dados() {
            @Override
            public MargemCampos.Secao secao() {
                return MargemCampos.Secao.DETALHES;
            }

            @Override
            public List<String> cabecalhoEmpresa() throws Exception {
                return fonte.cabecalhoEmpresa();
            }

            @Override
            public Totais totais() throws Exception {
                ConsultasMargemLocal.ResumoDetalhe resumo = fonte.resumo();
                return new Totais(resumo.totalMovimentos(), resumo.quantidade(), resumo.custo(),
                        resumo.faturamento(), resumo.margem());
            }

            @Override
            public String produto() throws Exception {
                ConsultasMargemLocal.Item item = fonte.produto();
                // With no product, returns empty so no product line is printed; otherwise joins
                // name, characteristic, ID, code and barcode with " | ", showing null parts as
                // empty text.
                return item == null ? "" : Objects.toString(item.produto(), "")
                        + " | " + Objects.toString(item.caracteristica(), "")
                        + " | ID: " + item.idProduto()
                        + " | Código: " + Objects.toString(item.codigoProduto(), "")
                        + " | Código de barras: " + Objects.toString(item.codigoBarras(), "");
            }

            @Override
            public Lote lerPagina(int pagina) throws Exception {
                ConsultasMargemLocal.ResultadoDetalhe pedido = fonte.lerPagina(pagina);
                if (pedido.pagina() != pagina) {
                    throw new IOException("Página de exportação inesperada.");
                }
                return new Lote(
                        pedido.itens().stream()
                                .map(item -> valores(MargemCampos.Secao.DETALHES, campo -> MargemCampos.valor(campo, item)))
                                .toList(),
                        pedido.temMais());
            }
        };
    }

    /**
     * Fills one entry for every column of the section by calling the extractor per column; the
     * EnumMap keeps the entries in enum order.
     */
    private static Map<MargemCampos.Campo, Object> valores(MargemCampos.Secao secao,
            Function<MargemCampos.Campo, Object> valor) {
        EnumMap<MargemCampos.Campo, Object> mapa = new EnumMap<>(MargemCampos.Campo.class);
        for (MargemCampos.Campo campo : MargemCampos.campos(secao)) {
            mapa.put(campo, valor.apply(campo));
        }
        return mapa;
    }

    /**
     * Runs the caller's check first, which may throw on its own, then turns a pending interrupt
     * into CancellationException without clearing the interrupt flag.
     */
    private static void conferir(Runnable verificar) {
        verificar.run();
        if (Thread.currentThread().isInterrupted()) {
            throw new CancellationException();
        }
    }

    /**
     * Reads pages from 0 upward, passes each to consumir and keeps a running row count. Example:
     * the total is 250 and the pages hold 100, 100 and 50 rows with temMais true, true, false; the
     * counts are 100, 200, 250, and the last equals the total, so it returns. A page that pushes
     * the count above the total fails before it is consumed.
     */
    private static void percorrer(Dados dados, Totais totais, Runnable verificar, Consumidor consumir)
            throws Exception {
        long linhas = 0;
        for (int pagina = 0; ; pagina++) {
            conferir(verificar);
            Lote lote = dados.lerPagina(pagina);
            conferir(verificar);
            // An empty page that still claims more would loop without progress, so it is rejected.
            if (lote.temMais() && lote.linhas().isEmpty()) {
                throw new IOException("A consulta retornou um lote incompleto.");
            }
            linhas += lote.linhas().size();
            // Checked before consumir so rows beyond the summary total are never written.
            if (linhas > totais.registros()) {
                throw new IOException("O número de registros diverge do resumo da exportação.");
            }
            consumir.aceitar(lote);
            if (!lote.temMais()) {
                // A shortfall can only be seen on the last page, after earlier pages were already
                // handed to consumir.
                if (linhas != totais.registros()) {
                    throw new IOException("A consulta retornou menos registros que o resumo da exportação.");
                }
                return;
            }
        }
    }

    private static String titulo(Plano plano) {
        return plano.secao() == MargemCampos.Secao.PRODUTOS
                ? "Produtos Vendidos / Margem de Contribuição"
                : "Detalhes do produto vendido";
    }

    /**
     * Detail plans describe the detail ordering; otherwise the products ordering is described.
     */
    private static String ordenacao(Plano plano) {
        if (plano.detalhe() != null) {
            return switch (plano.detalhe().ordem()) {
                case DATA -> "Data mais recente";
                case PEDIDO -> "Pedido";
                case QUANTIDADE -> "Maior quantidade";
                case CUSTO -> "Maior custo";
                case FATURAMENTO -> "Maior faturamento";
                case MARGEM -> "Maior margem";
            };
        }
        return switch (plano.parametros().ordem()) {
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
     * Builds the single filter line shared by the PDF header and the Excel summary sheet, with
     * dates as dd/MM/yyyy and a fixed daily time window; the search label differs by section.
     */
    private static String filtros(Plano plano) {
        ConsultaMargem.Parametros periodo = plano.parametros().periodo();
        DateTimeFormatter data = DateTimeFormatter.ofPattern("dd/MM/yyyy");
        return "Período: " + periodo.inicio().format(data) + " a " + periodo.fim().format(data)
                + " (00:00 até 23:59:00)"
                + " | Funcionário: " + plano.funcionario()
                + " | Segmento: " + plano.segmento()
                + " | Fornecedor: " + plano.fornecedor()
                + (plano.secao() == MargemCampos.Secao.PRODUTOS
                        ? " | Busca aplicada: " : " | Busca na seleção do produto: ")
                + plano.parametros().busca()
                + " | Ordenação: " + ordenacao(plano);
    }

    /**
     * The columns were validated for the plan's section, so a source of the other section is
     * refused. Totals, company lines and product are read before the file is opened, so a failure
     * there creates no file.
     */
    static void gravarPdf(Path arquivo, Plano plano, Dados dados, Runnable verificar) throws Exception {
        if (dados.secao() != plano.secao()) {
            throw new IllegalArgumentException("Fonte incompatível com os campos selecionados.");
        }
        conferir(verificar);
        Totais totais = dados.totais();
        List<String> empresa = List.copyOf(dados.cabecalhoEmpresa());
        String produto = dados.produto();
        conferir(verificar);
        try (OutputStream saida = Files.newOutputStream(arquivo)) {
            // More than four columns switch to landscape A4; each margin is 30 points.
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
                if (!produto.isBlank()) {
                    documento.add(new Paragraph(produto, fonte));
                }
                documento.add(new Paragraph("Registros: " + totais.registros()
                        + " | Quantidade: " + MargemCampos.formatar(MargemCampos.Campo.QUANTIDADE, totais.quantidade())
                        + " | Custo total: " + MargemCampos.formatar(MargemCampos.Campo.CUSTO, totais.custo())
                        + " | Faturamento: "
                        + MargemCampos.formatar(MargemCampos.Campo.FATURAMENTO, totais.faturamento())
                        + " | Margem: " + MargemCampos.formatar(MargemCampos.Campo.MARGEM, totais.margem()), fonte));
                documento.add(new Paragraph(
                        "Totais de todos os resultados filtrados. Estornos considerados com sinal. "
                                + "Margem = faturamento menos custo total calculado pelo custo médio histórico.",
                        fonte));
                // The header row repeats on every PDF page. setComplete(false) lets the table be
                // added in parts, and after each non-empty page flushContent drops the rows
                // already written, so only about one page of rows is held at a time.
                // setSplitLate(false) lets a row be split at a page break instead of moving whole
                // to the next page.
                PdfPTable tabela = new PdfPTable(plano.campos().size());
                tabela.setWidthPercentage(100);
                tabela.setHeaderRows(1);
                tabela.setSplitLate(false);
                tabela.setSpacingBefore(10);
                tabela.setComplete(false);
                for (MargemCampos.Campo campo : plano.campos()) {
                    tabela.addCell(new Phrase(MargemCampos.rotulo(campo), fonte));
                }
                percorrer(dados, totais, verificar, lote -> {
                    for (Map<MargemCampos.Campo, Object> registro : lote.linhas()) {
                        conferir(verificar);
                        for (MargemCampos.Campo campo : plano.campos()) {
                            tabela.addCell(new Phrase(MargemCampos.formatar(campo, registro.get(campo)), fonte));
                        }
                    }
                    if (!lote.linhas().isEmpty()) {
                        documento.add(tabela);
                        tabela.flushContent();
                    }
                });
                // Marking the table complete and adding it once more writes any remaining rows and
                // closes it; with zero records only the header row appears, followed by the
                // empty-result notice.
                tabela.setComplete(true);
                documento.add(tabela);
                if (totais.registros() == 0) {
                    documento.add(new Paragraph("Nenhum registro para os filtros aplicados.", fonte));
                }
                conferir(verificar);
            } finally {
                // Closes the document even on failure or cancellation, before try-with-resources
                // closes the stream.
                documento.close();
            }
        }
    }

    /**
     * Unlike the PDF, all rows are built in memory and the file is written only after the final
     * check, so a cancelled or failed export never opens the output file.
     */
    static void gravarExcel(Path arquivo, Plano plano, Dados dados, Runnable verificar) throws Exception {
        if (dados.secao() != plano.secao()) {
            throw new IllegalArgumentException("Fonte incompatível com os campos selecionados.");
        }
        conferir(verificar);
        Totais totais = dados.totais();
        List<String> empresa = List.copyOf(dados.cabecalhoEmpresa());
        String produto = dados.produto();
        try (HSSFWorkbook livro = new HSSFWorkbook()) {
            Planilha planilha = new Planilha(livro, plano);
            percorrer(dados, totais, verificar, lote -> {
                for (Map<MargemCampos.Campo, Object> registro : lote.linhas()) {
                    conferir(verificar);
                    planilha.adicionar(registro);
                }
            });
            // Column widths are sized after all rows are in, so they fit the whole data set.
            planilha.ajustar();
            // Created after the data sheets, so the summary sheet comes last in the workbook.
            HSSFSheet resumo = livro.createSheet("Resumo");
            // Each entry holds a label, a value and optionally the column whose number format
            // applies; entries without a third element, such as Registros, get no number style.
            ArrayList<Object[]> contexto = new ArrayList<>();
            contexto.add(new Object[]{"Relatório", titulo(plano)});
            contexto.add(new Object[]{"Filtros aplicados", filtros(plano)});
            if (!produto.isBlank()) {
                contexto.add(new Object[]{"Produto", produto});
            }
            contexto.add(new Object[]{"Registros", totais.registros()});
            contexto.add(new Object[]{"Quantidade", totais.quantidade(), MargemCampos.Campo.QUANTIDADE});
            contexto.add(new Object[]{"Custo total", totais.custo(), MargemCampos.Campo.CUSTO});
            contexto.add(new Object[]{"Faturamento", totais.faturamento(), MargemCampos.Campo.FATURAMENTO});
            contexto.add(new Object[]{"Margem (R$)", totais.margem(), MargemCampos.Campo.MARGEM});
            contexto.add(new Object[]{
                    "Regra",
                    "Totais de todos os resultados filtrados. Estornos com sinal. Margem = faturamento menos custo total calculado pelo custo médio histórico.",
            });
            for (String linha : empresa) {
                contexto.add(new Object[]{"Empresa", linha});
            }
            for (int i = 0; i < contexto.size(); i++) {
                Object[] origem = contexto.get(i);
                HSSFRow linha = resumo.createRow(i);
                linha.createCell(0).setCellValue(origem[0].toString());
                planilha.preencher(linha.createCell(1),
                        origem.length > 2 ? (MargemCampos.Campo) origem[2] : null,
                        origem[1]);
            }
            resumo.autoSizeColumn(0);
            // POI measures widths in 1/256 of a character, so the value column is 100 characters
            // wide.
            resumo.setColumnWidth(1, 256 * 100);
            conferir(verificar);
            try (OutputStream saida = Files.newOutputStream(arquivo)) {
                livro.write(saida);
            }
        }
    }

    /**
     * Writes data rows across as many sheets as needed. The three number and date styles are
     * created once and shared by every cell. atual and linha track the current sheet and its next
     * row index, and numero counts sheets for naming.
     */
    private static final class Planilha {
        private final HSSFWorkbook livro;
        private final Plano plano;
        private final CellStyle moeda;
        private final CellStyle quantidade;
        private final CellStyle data;
        private final List<Sheet> abas = new ArrayList<>();
        private Sheet atual;
        private int linha;
        private int numero;

        Planilha(HSSFWorkbook livro, Plano plano) {
            this.livro = livro;
            this.plano = plano;
            moeda = estilo("\"R$\" #,##0.00");
            quantidade = estilo("#,##0.###");
            data = estilo("dd/MM/yyyy HH:mm");
            nova();
        }

        private CellStyle estilo(String formato) {
            HSSFCellStyle estilo = livro.createCellStyle();
            estilo.setDataFormat(livro.createDataFormat().getFormat(formato));
            return estilo;
        }

        private void nova() {
            String nome = plano.secao() == MargemCampos.Secao.PRODUTOS ? "Produtos" : "Movimentos";
            // The first sheet gets the plain name; later ones become, for example, "Produtos 2"
            // and "Produtos 3".
            atual = livro.createSheet(++numero == 1 ? nome : nome + " " + numero);
            abas.add(atual);
            Row cabecalho = atual.createRow(0);
            for (int c = 0; c < plano.campos().size(); c++) {
                cabecalho.createCell(c).setCellValue(MargemCampos.rotulo(plano.campos().get(c)));
            }
            // Row 0 holds the header, so data starts at row 1.
            linha = 1;
        }

        void adicionar(Map<MargemCampos.Campo, Object> valores) {
            // An .xls sheet has row indices 0 to 65535; when the next index would be 65536 a new
            // sheet with its own header is started, so each sheet holds the header plus 65535 data
            // rows.
            if (linha == 65536) {
                nova();
            }
            Row row = atual.createRow(linha++);
            for (int c = 0; c < plano.campos().size(); c++) {
                MargemCampos.Campo campo = plano.campos().get(c);
                preencher(row.createCell(c), campo, valores.get(campo));
            }
        }

        /**
         * Numbers are stored as double, so BigDecimal digits beyond double precision are lost.
         * Quantity gets its own format, cost, revenue and margin get the currency format, and
         * other numbers stay unstyled. Dates get the date-time format, null leaves the cell blank,
         * and anything else is written as text.
         */
        void preencher(Cell celula, MargemCampos.Campo campo, Object valor) {
            if (valor instanceof Number n) {
                celula.setCellValue(n.doubleValue());
                if (campo == MargemCampos.Campo.QUANTIDADE) {
                    celula.setCellStyle(quantidade);
                } else if (campo == MargemCampos.Campo.CUSTO
                        || campo == MargemCampos.Campo.FATURAMENTO
                        || campo == MargemCampos.Campo.MARGEM) {
                    celula.setCellStyle(moeda);
                }
            } else if (valor instanceof LocalDateTime d) {
                celula.setCellValue(d);
                celula.setCellStyle(data);
            } else if (valor == null) {
                celula.setBlank();
            } else {
                celula.setCellValue(valor.toString());
            }
        }

        /**
         * Sizes every selected column on every data sheet, including the extra sheets created past
         * the row limit.
         */
        void ajustar() {
            for (Sheet aba : abas) {
                for (int c = 0; c < plano.campos().size(); c++) {
                    aba.autoSizeColumn(c);
                }
            }
        }
    }
}
