/*
 * Exports a list of electronic invoice rows to an .xls workbook with two sheets: one row per
 * invoice and one row per product line. exportar replaces a null list with an empty one and asks a
 * ProvedorDadosExcel for the data. The default provider is buscarDadosBanco, which removes
 * duplicate ids, runs two queries on one connection and maps each result row into NotaExcel or
 * ProdutoExcel. Headers and rows are then written, and the file is saved. Invoice rows return to
 * their position in the input list, while product rows are packed one after another from row 1.
 */
package financeiro.nfc.service;

import conexao.ConexaoBD;

import financeiro.nfc.model.NfeServidorLinha;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CreationHelper;
import org.apache.poi.ss.usermodel.Row;

public class NfeServidorExcelService {

    /**
     * Titles for the invoices sheet, where the array index is the column index. The order must
     * match the cells written in criarLinhasNotas (columns 0 to 11), and LARGURAS_NOTAS needs at
     * least as many entries.
     */
    private static final String[] CABECALHOS_NOTAS = {
            "NÚMERO DE SÉRIE",
            "NUMERO DA NF",
            "DATA",
            "DESTINATÁRIO",
            "CPF/CNPJ",
            "TIPO DO DOCUMENTO",
            "NATUREZA DA OPERAÇÃO",
            "SITUAÇÃO DA NF",
            "TODOS PRODUTOS DA NOTAS",
            "VALOR TOTAL DA NOTA",
            "INFORMAÇÕES DO FISCO",
            "INFORMAÇÕES COMPLEMENTARES"
    };

    /**
     * Column widths in characters. criarCabecalho multiplies each by 256 because POI measures
     * width in 1/256 of a character.
     */
    private static final int[] LARGURAS_NOTAS = {18, 15, 18, 35, 18, 22, 30, 20, 60, 20, 60, 60};

    /**
     * Titles for the products sheet, 35 columns. They must stay aligned with columns 0 to 34 in
     * criarLinhasProdutos and with LARGURAS_PRODUTOS.
     */
    private static final String[] CABECALHOS_PRODUTOS = {
            "NÚMERO DE SÉRIE",
            "NUMERO DA NF",
            "CÓDIGO BARRAS",
            "CÓDIGO PRODUTO",
            "DESCRIÇÃO",
            "UNID COM",
            "QUANTIDADE",
            "VALOR UNITÁRIO",
            "VALOR TOTAL",
            "CFOP",
            "NCM",
            "CEST",
            "CST",
            "BC ICMS",
            "ICMS ALIQ",
            "VALOR ICMS",
            "BC ICMSST",
            "ICMS ALIQ ST",
            "VALOR ICMS ST",
            "GRUPO PIS",
            "BC PIS",
            "PIS ALIQ",
            "VALOR PIS",
            "GRUPO COFINS",
            "BC COFINS",
            "COFINS ALIQ",
            "VALOR COFINS",
            "DESCONTO",
            "OUTRAS DESP",
            "SEGURO",
            "FRETE",
            "GRUPO IPI",
            "BC IPI",
            "IPI ALIQ",
            "VALOR IPI"
    };

    /**
     * One width per product column (35 entries). A shorter array would make criarCabecalho throw
     * ArrayIndexOutOfBoundsException.
     */
    private static final int[] LARGURAS_PRODUTOS = {18, 15, 18, 18, 60, 12, 15, 18, 18, 10, 12, 12, 10, 15, 12, 15, 15,
            14, 15, 14, 15, 12, 15, 16, 15, 14, 16, 15, 15, 15, 15, 14, 15, 12, 15};

    /**
     * Set once at construction, then used by exportar to get the data for every export.
     */
    private final ProvedorDadosExcel provedorDados;

    /**
     * Binds the provider to buscarDadosBanco through a method reference, so exports made with this
     * constructor read from the database.
     */
    public NfeServidorExcelService() {
        this.provedorDados = this::buscarDadosBanco;
    }

    /**
     * Package-private constructor that accepts any provider, so rows can be built without a
     * database connection.
     */
    NfeServidorExcelService(ProvedorDadosExcel provedorDados) {
        this.provedorDados = provedorDados;
    }

    /**
     * Data is loaded before the output stream is created. If loading throws, destino is never
     * opened or truncated.
     */
    public void exportar(File destino, List<NfeServidorLinha> notas) throws Exception {
        List<NfeServidorLinha> notasExportadas = notas == null ? List.of() : notas;
        DadosExcel dados = provedorDados.carregar(notasExportadas);

        // Try-with-resources closes both the workbook and the stream. Once the stream is opened,
        // destino is already created or truncated, even if a later step throws.
        try (HSSFWorkbook workbook = new HSSFWorkbook();
             FileOutputStream out = new FileOutputStream(destino)) {
            CreationHelper helper = workbook.getCreationHelper();
            // Two styles are created once and shared by every numeric cell. "0.00" shows two
            // decimals for money, and "0.###" shows up to three decimals for quantities, with no
            // trailing zeros.
            CellStyle styleValor = workbook.createCellStyle();
            styleValor.setDataFormat(helper.createDataFormat().getFormat("0.00"));
            CellStyle styleQuantidade = workbook.createCellStyle();
            styleQuantidade.setDataFormat(helper.createDataFormat().getFormat("0.###"));

            // Sheet creation order sets tab order: invoices first, products second.
            HSSFSheet sheetNotas = workbook.createSheet("Notas do Servidor");
            HSSFSheet sheetProdutos = workbook.createSheet("Produtos da Nota");

            // Headers go in row 0, which is why both row writers start their data at row 1.
            criarCabecalho(sheetNotas, CABECALHOS_NOTAS, LARGURAS_NOTAS);
            criarCabecalho(sheetProdutos, CABECALHOS_PRODUTOS, LARGURAS_PRODUTOS);

            criarLinhasNotas(sheetNotas, dados.notas, styleValor);
            criarLinhasProdutos(sheetProdutos, dados.produtos, styleQuantidade, styleValor);

            workbook.write(out);
        }
    }

    /**
     * Writes each title into row 0 and sets its column width. For example, a width of 18 becomes
     * 18 * 256 = 4608 units. The loop follows cabecalhos.length, so larguras must be at least as
     * long.
     */
    private void criarCabecalho(HSSFSheet sheet, String[] cabecalhos, int[] larguras) {
        Row row = sheet.createRow(0);
        for (int i = 0; i < cabecalhos.length; i++) {
            row.createCell(i).setCellValue(cabecalhos[i]);
            sheet.setColumnWidth(i, larguras[i] * 256);
        }
    }

    /**
     * The row index comes from nota.linhaExcel, not a counter. For input ids [10, 0, 10, 7],
     * invoice 10 lands in row 1 and invoice 7 in row 4, and rows 2 and 3 stay empty. Ids of zero
     * or less, repeated ids and ids the query does not return leave gaps.
     */
    private void criarLinhasNotas(HSSFSheet sheet, List<NotaExcel> notas, CellStyle styleValor) {
        for (NotaExcel nota : notas) {
            Row row = sheet.createRow(nota.linhaExcel);
            row.createCell(0).setCellValue(textoExcel(nota.serie));
            row.createCell(1).setCellValue(textoExcel(nota.numero));
            row.createCell(2).setCellValue(textoExcel(nota.data));
            row.createCell(3).setCellValue(textoExcel(nota.destinatario));
            row.createCell(4).setCellValue(textoExcel(nota.cpfCnpj));
            // Column 5 turns codes "0" and "1" into words and passes other values through. Column
            // 7 turns status codes into descriptions.
            row.createCell(5).setCellValue(getTipoDocumentoExportacao(nota.tipoDocumento));
            row.createCell(6).setCellValue(textoExcel(nota.natureza));
            row.createCell(7).setCellValue(getDescricaoStatus(nota.status));
            row.createCell(8).setCellValue(textoExcel(nota.produtos));
            // The invoice total is written as a number with two decimals. If it is null, the cell
            // is created but left blank.
            setCellBigDecimal(row, 9, nota.valorNota, styleValor);
            row.createCell(10).setCellValue(textoExcel(nota.informacoesFisco));
            row.createCell(11).setCellValue(textoExcel(nota.informacoesComplementares));
        }
    }

    /**
     * Rows are numbered by a counter from 1, in the order the list arrives. Grouping by invoice
     * and the order of lines within an invoice therefore come from the ORDER BY in sqlProdutos.
     */
    private void criarLinhasProdutos(HSSFSheet sheet, List<ProdutoExcel> produtos,
                                     CellStyle styleQuantidade, CellStyle styleValor) {
        int linhaProduto = 1;
        for (ProdutoExcel produto : produtos) {
            Row row = sheet.createRow(linhaProduto++);
            row.createCell(0).setCellValue(textoExcel(produto.serie));
            row.createCell(1).setCellValue(textoExcel(produto.numero));
            row.createCell(2).setCellValue(textoExcel(produto.codigoBarras));
            row.createCell(3).setCellValue(textoExcel(produto.codigoProduto));
            row.createCell(4).setCellValue(textoExcel(produto.descricao));
            row.createCell(5).setCellValue(textoExcel(produto.unidadeComercial));
            // Quantity is the only numeric column using the up-to-three-decimals style; every
            // other amount uses two decimals.
            setCellBigDecimal(row, 6, produto.quantidade, styleQuantidade);
            setCellBigDecimal(row, 7, produto.valorUnitario, styleValor);
            setCellBigDecimal(row, 8, produto.valorTotal, styleValor);
            row.createCell(9).setCellValue(textoExcel(produto.cfop));
            row.createCell(10).setCellValue(textoExcel(produto.ncm));
            row.createCell(11).setCellValue(textoExcel(produto.cest));
            row.createCell(12).setCellValue(textoExcel(produto.cst));
            setCellBigDecimal(row, 13, produto.bcIcms, styleValor);
            // Rates are written as text with a percent sign from percentualExcel, not as numeric
            // cells, so they cannot be summed directly in the sheet.
            row.createCell(14).setCellValue(percentualExcel(produto.icmsAliq));
            setCellBigDecimal(row, 15, produto.valorIcms, styleValor);
            setCellBigDecimal(row, 16, produto.bcIcmsSt, styleValor);
            row.createCell(17).setCellValue(percentualExcel(produto.icmsAliqSt));
            setCellBigDecimal(row, 18, produto.valorIcmsSt, styleValor);
            row.createCell(19).setCellValue(textoExcel(produto.grupoPis));
            setCellBigDecimal(row, 20, produto.bcPis, styleValor);
            row.createCell(21).setCellValue(percentualExcel(produto.pisAliq));
            setCellBigDecimal(row, 22, produto.valorPis, styleValor);
            row.createCell(23).setCellValue(textoExcel(produto.grupoCofins));
            setCellBigDecimal(row, 24, produto.bcCofins, styleValor);
            row.createCell(25).setCellValue(percentualExcel(produto.cofinsAliq));
            setCellBigDecimal(row, 26, produto.valorCofins, styleValor);
            setCellBigDecimal(row, 27, produto.desconto, styleValor);
            setCellBigDecimal(row, 28, produto.outrasDesp, styleValor);
            setCellBigDecimal(row, 29, produto.seguro, styleValor);
            setCellBigDecimal(row, 30, produto.frete, styleValor);
            row.createCell(31).setCellValue(textoExcel(produto.grupoIpi));
            setCellBigDecimal(row, 32, produto.bcIpi, styleValor);
            row.createCell(33).setCellValue(percentualExcel(produto.ipiAliq));
            setCellBigDecimal(row, 34, produto.valorIpi, styleValor);
        }
    }

    /**
     * Both queries share the same id list and the same map, so invoice rows and product rows cover
     * the same set of invoices.
     */
    private DadosExcel buscarDadosBanco(List<NfeServidorLinha> notas) throws Exception {
        // Maps each invoice id to its sheet row. LinkedHashMap keeps first-seen order, which is
        // the order preencherIds binds and ordemIds ranks.
        Map<Integer, Integer> linhasPorNfe = new LinkedHashMap<>();
        for (int i = 0; i < notas.size(); i++) {
            int idNfe = notas.get(i).getIdNfe();
            // Ids of zero or less are ignored, and a repeated id keeps the row of its first
            // occurrence. The row is i + 1 because row 0 holds the header.
            if (idNfe > 0 && !linhasPorNfe.containsKey(idNfe)) {
                linhasPorNfe.put(idNfe, i + 1);
            }
        }

        // With no valid id, no connection is opened. The workbook is still written, with headers
        // only.
        if (linhasPorNfe.isEmpty()) {
            return new DadosExcel(List.of(), List.of());
        }

        // The same placeholder string feeds both queries, so each needs exactly
        // linhasPorNfe.size() bound values.
        String filtros = placeholders(linhasPorNfe.size());
        String ordemIds = ordemIds(linhasPorNfe);
        String sqlNotas = sqlNotas(filtros);
        String sqlProdutos = sqlProdutos(filtros, ordemIds);

        List<NotaExcel> notasExcel = new ArrayList<>();
        List<ProdutoExcel> produtosExcel = new ArrayList<>();

        // One connection serves both queries in sequence and is closed by the try, even when a
        // query throws.
        try (Connection cx = new ConexaoBD().conexao_2) {
            try (PreparedStatement ps = cx.prepareStatement(sqlNotas)) {
                preencherIds(ps, linhasPorNfe);
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        // Looks up the target row by id. A null result means the database returned
                        // an id that was not requested, and that row is skipped.
                        Integer linhaExcel = linhasPorNfe.get(rs.getInt("id_nfe"));
                        if (linhaExcel != null) {
                            notasExcel.add(NotaExcel.from(rs, linhaExcel));
                        }
                    }
                }
            }

            try (PreparedStatement psProdutos = cx.prepareStatement(sqlProdutos)) {
                preencherIds(psProdutos, linhasPorNfe);
                try (ResultSet rsProdutos = psProdutos.executeQuery()) {
                    while (rsProdutos.next()) {
                        // Products are kept in the order the query returns them, which the row
                        // writer preserves.
                        produtosExcel.add(ProdutoExcel.from(rsProdutos));
                    }
                }
            }
        }

        return new DadosExcel(notasExcel, produtosExcel);
    }

    /**
     * The recipient is the first non-empty value among the company trade name, the recipient
     * company name and the individual's name, otherwise "". The document number is the recipient's
     * CNPJ if not empty, otherwise the invoice's. Individuals are joined only when n.cnpj has 11
     * characters, and companies only when the chosen document has 14. Product names are joined
     * with ", " in line order. The date is formatted by the database. There is no ORDER BY,
     * because the row position comes from the map.
     */
    private String sqlNotas(String filtros) {
        return "SELECT n.id_nfe, n.numero, n.serie, COALESCE(produtos.produtos, '') AS produtos, "
                + "TO_CHAR(n.datahoraautorizado, 'DD/MM/YYYY HH24:MI') AS data_nf, "
                + "COALESCE(NULLIF(pj.fantasia, ''), NULLIF(dest.razaosocial, ''), pf.nome, '') AS destinatario, "
                + "COALESCE(NULLIF(dest.cnpj, ''), n.cnpj, '') AS cpf_cnpj, "
                + "d.tipodocumento, d.natureza, n.status, n.valornota, "
                + "info.inffisco, info.infcontribuinte "
                + "FROM tbl_nfe n "
                + "LEFT JOIN tbl_nfedadosnf d ON d.id_nfe = n.id_nfe "
                + "LEFT JOIN tbl_nfedestinatario dest ON dest.id_nfe = n.id_nfe "
                + "LEFT JOIN tbl_nfeinfadic info ON info.id_nfe = n.id_nfe "
                + "LEFT JOIN tbl_clientepf pf ON pf.id_clientepf = n.id_cliente AND CHAR_LENGTH(n.cnpj) = 11 "
                + "LEFT JOIN tbl_clientepj pj ON ((pj.id_clientepj = n.id_cliente AND pj.cnpj = n.cnpj) OR pj.cnpj = COALESCE(NULLIF(dest.cnpj, ''), n.cnpj)) "
                + "AND CHAR_LENGTH(COALESCE(NULLIF(dest.cnpj, ''), n.cnpj)) = 14 "
                + "LEFT JOIN (SELECT id_nfe, STRING_AGG(produto, ', ' ORDER BY linha) AS produtos FROM tbl_nfeprodutolist GROUP BY id_nfe) produtos ON produtos.id_nfe = n.id_nfe "
                + "WHERE n.id_nfe IN (" + filtros + ")";
    }

    /**
     * INNER JOIN means an invoice without product lines adds no rows to this sheet. The barcode
     * falls back from ean to codbarras to "", each skipped when empty. The column desc is quoted
     * because DESC is an SQL keyword. Rows follow the input order of invoices, then prod.linha
     * within each invoice.
     */
    private String sqlProdutos(String filtros, String ordemIds) {
        return "SELECT n.id_nfe, n.serie, n.numero, "
                + "COALESCE(NULLIF(prod.ean, ''), NULLIF(prod.codbarras, ''), '') AS codigo_barras, "
                + "prod.coditem, prod.produto, prod.unicomercial, prod.quantidade, prod.valorcomercial, "
                + "prod.valortotalbruto, prod.cfop, prod.ncm, prod.cest, prod.grupoicms, prod.bcicms, "
                + "prod.icmsaliq, prod.icmsvalor, prod.bcicmsst, prod.icmsaliqst, prod.icmsvalorst, "
                + "prod.grupopis, prod.pisbc, prod.pisaliq, prod.pisvalor, prod.grupocofins, "
                + "prod.cofinsbc, prod.cofinsaliq, prod.cofinsvalor, prod.\"desc\" AS desconto, "
                + "prod.outrasdesp, prod.seguro, prod.frete, prod.grupoipi, prod.ipibc, prod.ipialiq, prod.ipivalor "
                + "FROM tbl_nfe n "
                + "INNER JOIN tbl_nfeprodutolist prod ON prod.id_nfe = n.id_nfe "
                + "WHERE n.id_nfe IN (" + filtros + ") "
                + "ORDER BY " + ordemIds + ", prod.linha";
    }

    /**
     * Builds the IN list of markers. For example, 3 gives "?,?,?". It is never called with 0,
     * because buscarDadosBanco returns early on an empty map.
     */
    private String placeholders(int quantidade) {
        StringBuilder filtros = new StringBuilder();
        for (int i = 0; i < quantidade; i++) {
            if (i > 0) {
                filtros.append(",");
            }
            filtros.append("?");
        }
        return filtros.toString();
    }

    // Ordena os produtos na mesma sequência em que as notas foram informadas
    private String ordemIds(Map<Integer, Integer> linhasPorNfe) {
        // For ids {10, 7} this builds "CASE n.id_nfe WHEN 10 THEN 0 WHEN 7 THEN 1 ELSE 999999
        // END". Products are then sorted by the position each invoice had in the input. Ids are
        // Integer values, appended as literals rather than bound parameters.
        StringBuilder ordemIds = new StringBuilder("CASE n.id_nfe ");
        int ordem = 0;
        for (Integer idNfe : linhasPorNfe.keySet()) {
            ordemIds.append("WHEN ").append(idNfe).append(" THEN ").append(ordem++).append(" ");
        }
        ordemIds.append("ELSE 999999 END");
        return ordemIds.toString();
    }

    /**
     * Binds parameters 1 to n in key order. The count always matches placeholders because both
     * come from the same map.
     */
    private void preencherIds(PreparedStatement ps, Map<Integer, Integer> linhasPorNfe) throws Exception {
        int parametro = 1;
        for (Integer idNfe : linhasPorNfe.keySet()) {
            ps.setInt(parametro++, idNfe);
        }
    }

    /**
     * "0" becomes Entrada and "1" becomes Saída. Any other value, including null, goes through
     * textoExcel, so null becomes "".
     */
    private String getTipoDocumentoExportacao(String tipoDocumento) {
        if ("0".equals(tipoDocumento)) {
            return "Entrada";
        }
        if ("1".equals(tipoDocumento)) {
            return "Saída";
        }
        return textoExcel(tipoDocumento);
    }

    /**
     * Status codes "1" to "8" map to fixed descriptions. A null or unknown code gives an empty
     * cell rather than the raw code.
     */
    private String getDescricaoStatus(String status) {
        if (status == null) {
            return "";
        }
        switch (status) {
            case "1":
                return "Em Edição";
            case "2":
                return "Em processamento";
            case "3":
                return "Rejeitada";
            case "4":
                return "Autorizada";
            case "5":
                return "Cancelada";
            case "6":
                return "Denegada";
            case "7":
                return "Pendente Conciliação";
            case "8":
                return "Carta de correção";
            default:
                return "";
        }
    }

    /**
     * The cell is created even for null, so the column exists but stays blank and unstyled. The
     * value is converted to double, so digits beyond double precision are lost in the sheet.
     */
    private void setCellBigDecimal(Row row, int coluna, BigDecimal valor, CellStyle style) {
        Cell cell = row.createCell(coluna);
        if (valor != null) {
            cell.setCellValue(valor.doubleValue());
            cell.setCellStyle(style);
        }
    }

    /**
     * stripTrailingZeros turns 12.50 into 12.5, giving "12.5%". For 10.00 it yields 1E+1, and
     * toPlainString turns that back into "10", giving "10%". Null gives an empty string.
     */
    private String percentualExcel(BigDecimal valor) {
        if (valor == null) {
            return "";
        }
        return valor.stripTrailingZeros().toPlainString() + "%";
    }

    // Limita o texto ao tamanho máximo de uma célula do Excel
    private String textoExcel(String texto) {
        // Null becomes an empty string, so every text cell receives a value instead of staying
        // unset.
        if (texto == null) {
            return "";
        }
        if (texto.length() > 32767) {
            return texto.substring(0, 32767);
        }
        return texto;
    }

    /**
     * Receives the list after exportar has replaced null with an empty list. It may throw, which
     * stops the export before the file is opened.
     */
    @FunctionalInterface
    interface ProvedorDadosExcel {
        DadosExcel carregar(List<NfeServidorLinha> notas) throws Exception;
    }

    /**
     * Holds the rows for both sheets. Null lists become empty lists, so the row writers can loop
     * without null checks.
     */
    static final class DadosExcel {
        final List<NotaExcel> notas;
        final List<ProdutoExcel> produtos;

        DadosExcel(List<NotaExcel> notas, List<ProdutoExcel> produtos) {
            this.notas = notas == null ? List.of() : notas;
            this.produtos = produtos == null ? List.of() : produtos;
        }
    }

    /**
     * One invoice row; linhaExcel is the zero-based sheet row where it is written. Every other
     * field may be null and is blanked when written.
     */
    static final class NotaExcel {
        final int linhaExcel;
        final String serie;
        final String numero;
        final String data;
        final String destinatario;
        final String cpfCnpj;
        final String tipoDocumento;
        final String natureza;
        final String status;
        final String produtos;
        final BigDecimal valorNota;
        final String informacoesFisco;
        final String informacoesComplementares;

        NotaExcel(int linhaExcel, String serie, String numero, String data, String destinatario, String cpfCnpj,
                  String tipoDocumento, String natureza, String status, String produtos, BigDecimal valorNota,
                  String informacoesFisco, String informacoesComplementares) {
            this.linhaExcel = linhaExcel;
            this.serie = serie;
            this.numero = numero;
            this.data = data;
            this.destinatario = destinatario;
            this.cpfCnpj = cpfCnpj;
            this.tipoDocumento = tipoDocumento;
            this.natureza = natureza;
            this.status = status;
            this.produtos = produtos;
            this.valorNota = valorNota;
            this.informacoesFisco = informacoesFisco;
            this.informacoesComplementares = informacoesComplementares;
        }

        /**
         * Reads columns by the names and aliases used in sqlNotas (data_nf, destinatario,
         * cpf_cnpj, produtos), so renaming an alias there requires the same change here.
         */
        static NotaExcel from(ResultSet rs, int linhaExcel) throws Exception {
            return new NotaExcel(
                    linhaExcel,
                    rs.getString("serie"),
                    rs.getString("numero"),
                    rs.getString("data_nf"),
                    rs.getString("destinatario"),
                    rs.getString("cpf_cnpj"),
                    rs.getString("tipodocumento"),
                    rs.getString("natureza"),
                    rs.getString("status"),
                    rs.getString("produtos"),
                    rs.getBigDecimal("valornota"),
                    rs.getString("inffisco"),
                    rs.getString("infcontribuinte"));
        }
    }

    /**
     * One product line, in the column order of CABECALHOS_PRODUTOS. Numeric fields stay BigDecimal
     * until setCellBigDecimal or percentualExcel converts them.
     */
    static final class ProdutoExcel {
        final String serie;
        final String numero;
        final String codigoBarras;
        final String codigoProduto;
        final String descricao;
        final String unidadeComercial;
        final BigDecimal quantidade;
        final BigDecimal valorUnitario;
        final BigDecimal valorTotal;
        final String cfop;
        final String ncm;
        final String cest;
        final String cst;
        final BigDecimal bcIcms;
        final BigDecimal icmsAliq;
        final BigDecimal valorIcms;
        final BigDecimal bcIcmsSt;
        final BigDecimal icmsAliqSt;
        final BigDecimal valorIcmsSt;
        final String grupoPis;
        final BigDecimal bcPis;
        final BigDecimal pisAliq;
        final BigDecimal valorPis;
        final String grupoCofins;
        final BigDecimal bcCofins;
        final BigDecimal cofinsAliq;
        final BigDecimal valorCofins;
        final BigDecimal desconto;
        final BigDecimal outrasDesp;
        final BigDecimal seguro;
        final BigDecimal frete;
        final String grupoIpi;
        final BigDecimal bcIpi;
        final BigDecimal ipiAliq;
        final BigDecimal valorIpi;

        ProdutoExcel(String serie, String numero, String codigoBarras, String codigoProduto, String descricao,
                     String unidadeComercial, BigDecimal quantidade, BigDecimal valorUnitario, BigDecimal valorTotal,
                     String cfop, String ncm, String cest, String cst, BigDecimal bcIcms, BigDecimal icmsAliq,
                     BigDecimal valorIcms, BigDecimal bcIcmsSt, BigDecimal icmsAliqSt, BigDecimal valorIcmsSt,
                     String grupoPis, BigDecimal bcPis, BigDecimal pisAliq, BigDecimal valorPis, String grupoCofins,
                     BigDecimal bcCofins, BigDecimal cofinsAliq, BigDecimal valorCofins, BigDecimal desconto,
                     BigDecimal outrasDesp, BigDecimal seguro, BigDecimal frete, String grupoIpi, BigDecimal bcIpi,
                     BigDecimal ipiAliq, BigDecimal valorIpi) {
            this.serie = serie;
            this.numero = numero;
            this.codigoBarras = codigoBarras;
            this.codigoProduto = codigoProduto;
            this.descricao = descricao;
            this.unidadeComercial = unidadeComercial;
            this.quantidade = quantidade;
            this.valorUnitario = valorUnitario;
            this.valorTotal = valorTotal;
            this.cfop = cfop;
            this.ncm = ncm;
            this.cest = cest;
            this.cst = cst;
            this.bcIcms = bcIcms;
            this.icmsAliq = icmsAliq;
            this.valorIcms = valorIcms;
            this.bcIcmsSt = bcIcmsSt;
            this.icmsAliqSt = icmsAliqSt;
            this.valorIcmsSt = valorIcmsSt;
            this.grupoPis = grupoPis;
            this.bcPis = bcPis;
            this.pisAliq = pisAliq;
            this.valorPis = valorPis;
            this.grupoCofins = grupoCofins;
            this.bcCofins = bcCofins;
            this.cofinsAliq = cofinsAliq;
            this.valorCofins = valorCofins;
            this.desconto = desconto;
            this.outrasDesp = outrasDesp;
            this.seguro = seguro;
            this.frete = frete;
            this.grupoIpi = grupoIpi;
            this.bcIpi = bcIpi;
            this.ipiAliq = ipiAliq;
            this.valorIpi = valorIpi;
        }

        /**
         * Reads by the column names of sqlProdutos. The unit value comes from valorcomercial, the
         * total from valortotalbruto, cst from grupoicms, and desconto and codigo_barras from
         * their aliases.
         */
        static ProdutoExcel from(ResultSet rs) throws Exception {
            return new ProdutoExcel(
                    rs.getString("serie"),
                    rs.getString("numero"),
                    rs.getString("codigo_barras"),
                    rs.getString("coditem"),
                    rs.getString("produto"),
                    rs.getString("unicomercial"),
                    rs.getBigDecimal("quantidade"),
                    rs.getBigDecimal("valorcomercial"),
                    rs.getBigDecimal("valortotalbruto"),
                    rs.getString("cfop"),
                    rs.getString("ncm"),
                    rs.getString("cest"),
                    rs.getString("grupoicms"),
                    rs.getBigDecimal("bcicms"),
                    rs.getBigDecimal("icmsaliq"),
                    rs.getBigDecimal("icmsvalor"),
                    rs.getBigDecimal("bcicmsst"),
                    rs.getBigDecimal("icmsaliqst"),
                    rs.getBigDecimal("icmsvalorst"),
                    rs.getString("grupopis"),
                    rs.getBigDecimal("pisbc"),
                    rs.getBigDecimal("pisaliq"),
                    rs.getBigDecimal("pisvalor"),
                    rs.getString("grupocofins"),
                    rs.getBigDecimal("cofinsbc"),
                    rs.getBigDecimal("cofinsaliq"),
                    rs.getBigDecimal("cofinsvalor"),
                    rs.getBigDecimal("desconto"),
                    rs.getBigDecimal("outrasdesp"),
                    rs.getBigDecimal("seguro"),
                    rs.getBigDecimal("frete"),
                    rs.getString("grupoipi"),
                    rs.getBigDecimal("ipibc"),
                    rs.getBigDecimal("ipialiq"),
                    rs.getBigDecimal("ipivalor"));
        }
    }
}
