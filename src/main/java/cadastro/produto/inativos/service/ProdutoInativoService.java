/*
 * Keeps inactive-product records: it passes loading and re-enabling through to ProdutoInativoDAO,
 * matches free-text filters and exports rows to a legacy .xls workbook through Apache POI HSSF.
 * For filtering, correspondeFiltro runs the filter and the searchable text built by textoPesquisa
 * through the same normalizarFiltro, so case, dots, dashes and slashes never decide a match. For
 * export, the header row and each data row write the same eleven columns in the same order, so a
 * column added to one must be added to the other.
 */
package cadastro.produto.inativos.service;

import cadastro.produto.inativos.dao.ProdutoInativoDAO;
import cadastro.produto.inativos.model.ProdutoInativo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.SQLException;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CreationHelper;
import org.apache.poi.ss.usermodel.Row;

public class ProdutoInativoService {

    /**
     * Uses the same pattern as the date cell format in exportarPlanilha, so dates are searched in
     * the form shown in the exported sheet; slashes are then stripped by normalizarFiltro.
     */
    private static final DateTimeFormatter FORMATO_DATA = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm");

    private final ProdutoInativoDAO dao;

    /**
     * Builds its own DAO; the package-private constructor below lets a caller supply a different
     * DAO instance.
     */
    public ProdutoInativoService() {
        this(new ProdutoInativoDAO());
    }

    ProdutoInativoService(ProdutoInativoDAO dao) {
        this.dao = dao;
    }

    public List<ProdutoInativo> carregarTabela() throws SQLException {
        return dao.carregarTabela();
    }

    public void habilitarProduto(int idProduto) throws Exception {
        dao.habilitarProduto(idProduto);
    }

    /**
     * A null or blank filter matches every product; otherwise both sides are normalized and a
     * plain substring test is done, e.g. filter " ab-1.2 " becomes "AB12" and matches a name
     * "ab12" or a code "AB-12".
     */
    public boolean correspondeFiltro(ProdutoInativo produto, String filtro) {
        String filtroNormalizado = normalizarFiltro(filtro);
        return filtroNormalizado.isEmpty() || textoPesquisa(produto).contains(filtroNormalizado);
    }

    /**
     * The workbook is closed by try-with-resources even if writing fails; origem is used as given,
     * so callers pass it through garantirExtensaoXls first, and an existing file is overwritten.
     */
    public void exportarPlanilha(List<ProdutoInativo> dados, String origem) throws IOException {
        try (HSSFWorkbook workbook = new HSSFWorkbook()) {
            HSSFSheet sheet = workbook.createSheet("Faturamento");
            CreationHelper createHelper = workbook.getCreationHelper();

            CellStyle cellStyleData = workbook.createCellStyle();
            cellStyleData.setDataFormat(createHelper.createDataFormat().getFormat("dd/MM/yyyy HH:mm"));

            CellStyle cellStyleDecimal = workbook.createCellStyle();
            cellStyleDecimal.setDataFormat(createHelper.createDataFormat().getFormat("0.00"));

            criarCabecalho(sheet);

            // Row 0 holds the header, so data starts at 1; the .xls format allows at most 65536
            // rows, so more than 65535 items cannot fit.
            int linha = 1;
            for (ProdutoInativo item : dados) {
                Row row = sheet.createRow(linha++);
                criarCelulaTexto(row, 0, String.valueOf(item.getIdProduto()));
                criarCelulaTexto(row, 1, item.getCodBarra());
                criarCelulaTexto(row, 2, item.getCodigoProduto());
                criarCelulaTexto(row, 3, item.getNome());
                criarCelulaTexto(row, 4, item.getCaracteristica());
                criarCelulaDecimal(row, 5, item.getCusto(), cellStyleDecimal);
                criarCelulaDecimal(row, 6, item.getQuant(), cellStyleDecimal);
                criarCelulaDecimal(row, 7, item.getPreco(), cellStyleDecimal);
                criarCelulaData(row, 8, item.getDatahora(), cellStyleData);
                criarCelulaData(row, 9, item.getExcluido(), cellStyleData);
                criarCelulaTexto(row, 10, item.getFuncionario());
            }

            // The file is opened only after every row is built, so a failure while filling cells
            // leaves no partial file behind.
            try (FileOutputStream out = new FileOutputStream(new File(origem))) {
                workbook.write(out);
            }
        }
    }

    /**
     * The check ignores case, so "lista.XLS" is returned unchanged and "lista" becomes
     * "lista.xls"; "lista.xlsx" becomes "lista.xlsx.xls", and null passes through.
     */
    public static String garantirExtensaoXls(String caminho) {
        if (caminho != null && !caminho.toLowerCase(Locale.ROOT).endsWith(".xls")) {
            return caminho + ".xls";
        }
        return caminho;
    }

    /**
     * Inner spaces are kept, so a filter containing a space can only match text that spans
     * adjacent fields in the joined search string.
     */
    static String normalizarFiltro(String valor) {
        if (valor == null) {
            return "";
        }
        return valor.trim()
                .toUpperCase(Locale.ROOT)
                .replace(".", "")
                .replace("-", "")
                .replace("/", "");
    }

    /**
     * Fields are joined with single spaces and null fields become empty strings; a null product
     * yields "", which only an empty filter matches.
     */
    static String textoPesquisa(ProdutoInativo produto) {
        if (produto == null) {
            return "";
        }
        return normalizarFiltro(String.join(" ",
                String.valueOf(produto.getIdProduto()),
                Objects.toString(produto.getCodBarra(), ""),
                Objects.toString(produto.getCodigoProduto(), ""),
                Objects.toString(produto.getNome(), ""),
                Objects.toString(produto.getCaracteristica(), ""),
                textoDecimal(produto.getCusto()),
                textoDecimal(produto.getQuant()),
                textoDecimal(produto.getPreco()),
                textoData(produto.getDatahora()),
                textoData(produto.getExcluido()),
                Objects.toString(produto.getFuncionario(), "")
        ));
    }

    private static String textoDecimal(java.math.BigDecimal valor) {
        // Commas survive normalization but dots do not, so a cost of 10.50 becomes "10,50" and
        // matches the filter "10,50", while the filter "10.50" normalizes to "1050" and does not.
        return valor == null ? "" : valor.toPlainString().replace(".", ",");
    }

    private static String textoData(java.time.LocalDateTime valor) {
        return valor == null ? "" : FORMATO_DATA.format(valor);
    }

    private static void criarCabecalho(HSSFSheet sheet) {
        Row row = sheet.createRow(0);
        String[] cabecalhos = {
                "ID", "CÓDIGO DE BARRAS", "CÓDIGO PRODUTO", "PRODUTO", "CARACTERISTICA",
                "CUSTO", "QUANTIDADE", "PREÇO", "DATA CADASTRO", "DATA INATIVO", "FUNCIONÁRIO"
        };

        for (int i = 0; i < cabecalhos.length; i++) {
            criarCelulaTexto(row, i, cabecalhos[i]);
        }
    }

    private static void criarCelulaTexto(Row row, int coluna, String valor) {
        // Null text becomes an empty string, so every column in the row still gets a cell.
        row.createCell(coluna).setCellValue(Objects.toString(valor, ""));
    }

    private static void criarCelulaDecimal(Row row, int coluna, java.math.BigDecimal valor, CellStyle style) {
        // A null value leaves an empty, unstyled cell; doubleValue can drop digits beyond double
        // precision, and the "0.00" style only rounds the display.
        Cell cell = row.createCell(coluna);
        if (valor != null) {
            cell.setCellValue(valor.doubleValue());
            cell.setCellStyle(style);
        }
    }

    private static void criarCelulaData(Row row, int coluna, java.time.LocalDateTime valor, CellStyle style) {
        Cell cell = row.createCell(coluna);
        if (valor != null) {
            // The local date-time is read in the JVM's default zone to produce the java.util.Date
            // that POI accepts; changing that zone shifts the resulting instant.
            java.util.Date data = java.util.Date.from(valor.atZone(java.time.ZoneId.systemDefault()).toInstant());
            cell.setCellValue(data);
            cell.setCellStyle(style);
        }
    }
}
