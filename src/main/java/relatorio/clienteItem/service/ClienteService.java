/*
 * Backs the client-item sales report screen. It turns the chosen sort option into the ORDER BY
 * column for ClienteDAO, filters loaded rows in a JavaFX FilteredList by free text, and exports
 * rows to an .xls spreadsheet or a PDF. Both exports print whatever list they receive, in its
 * order, so a filtered or re-sorted list is exported as given. The PDF body is built from
 * fixed-width text columns and prints a client line only when the client changes between
 * consecutive rows.
 */
package relatorio.clienteItem.service;

import norvotor.ui.metodos.PDF;
import norvotor.ui.util.FormatGeral;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import javafx.collections.transformation.FilteredList;

import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CreationHelper;
import org.apache.poi.ss.usermodel.Row;

import relatorio.clienteItem.dao.ClienteDAO;
import relatorio.clienteItem.model.ClienteItem;

public class ClienteService {

    /**
     * The DAO used for every query; the package-private constructor lets another instance be
     * supplied, while the public one builds a default.
     */
    private final ClienteDAO dao;

    public ClienteService() {
        this(new ClienteDAO());
    }

    ClienteService(ClienteDAO dao) {
        this.dao = dao;
    }

    /**
     * Converts the four sort flags into a column name and passes it with the dates to the DAO;
     * both dates are whole days, inclusive.
     */
    public ArrayList<ClienteItem> retonarClienteItem(boolean rData, boolean rNome, boolean rProduto, boolean rValor, LocalDate data1, LocalDate data2) throws Exception {
        String complementoSQL = retornaComplemento(rData, rNome, rProduto, rValor);
        return dao.retonarClienteItem(complementoSQL, data1, data2);
    }

    public void aplicarFiltro(FilteredList<ClienteItem> dados, String texto) {
        // Setting a new predicate makes the FilteredList re-evaluate every element at once, so
        // views bound to it update on each call.
        dados.setPredicate(e -> {
            if (texto.isEmpty()) {
                return true;
            }
            // Text fields are lowercased before contains but texto is not, so the caller must pass
            // lowercase text for those fields to match. CPF/CNPJ, phones, date, quantity and money
            // values are compared in the display form FormatGeral produces, not their raw values.
            return e.getFantasia().toLowerCase().contains(texto)
                    || FormatGeral.mascaraCpfCnpj(e.getCnpj()).contains(texto)
                    || FormatGeral.mascaraTelefone(e.getTell1()).contains(texto)
                    || FormatGeral.mascaraTelefone(e.getTel2()).contains(texto)
                    || e.getEmail().toLowerCase().contains(texto)
                    || FormatGeral.formatoDataHora(e.getData()).contains(texto)
                    || e.getCodigoBarra().toLowerCase().contains(texto)                  
                    || e.getCodigoFabricante().toLowerCase().contains(texto)
                    || e.getProduto().toLowerCase().contains(texto)
                    || FormatGeral.formatoDecimalAte3(e.getQuantidade()).contains(texto)
                    || FormatGeral.formatoDinheiro(e.getPreco()).toLowerCase().contains(texto)
                    || FormatGeral.formatoDinheiro(e.getPrecoTotal()).toLowerCase().contains(texto)
                    || FormatGeral.formatoDinheiro(e.getCustoMedio()).toLowerCase().contains(texto)
                    || FormatGeral.formatoDinheiro(e.getCustoTotal()).toLowerCase().contains(texto);
        });
    }

    public void exportarPlanilha(List<ClienteItem> lista, String origem) throws IOException {

        // HSSFWorkbook produces the binary .xls format; try-with-resources closes the workbook
        // after the file is written.
        try (HSSFWorkbook workbook = new HSSFWorkbook()) {

            HSSFSheet sheet = workbook.createSheet("Venda");
            CreationHelper createHelper = workbook.getCreationHelper();

            // Each style is created once and shared by every cell, since the .xls format caps how
            // many styles a workbook can hold.
            CellStyle cellStyleDATA = workbook.createCellStyle();
            cellStyleDATA.setDataFormat(createHelper.createDataFormat().getFormat("dd/MM/yyyy HH:mm"));
            CellStyle cellStyleNUM = workbook.createCellStyle();
            cellStyleNUM.setDataFormat(createHelper.createDataFormat().getFormat("0.00"));

            Row header = sheet.createRow(0);

            // The 15 titles must stay in the same order as the 15 cells written per row below.
            String[] colunas = {"ID", "NOME", "CPF/CNPJ", "TEL1", "TEL2",
                "EMAIL", "DATA", "CÓDIGO BARRAS", "CÓDIGO PRODUTO",
                "PRODUTO", "QUANTIDADE", "VALOR UNI", "VALOR TOTAL", "CUSTO MÉDIO", "CUSTO TOTAL"};
            for (int i = 0; i < colunas.length; i++) {
                header.createCell(i).setCellValue(colunas[i]);
            }

            int rowIndex = 1;
            for (ClienteItem item : lista) {
                Row row = sheet.createRow(rowIndex++);

                // cellnum advances once per cell, so adding or removing a column shifts every
                // later one and must be mirrored in colunas.
                int cellnum = 0;

                row.createCell(cellnum++).setCellValue(item.getIdCliente());
                row.createCell(cellnum++).setCellValue(item.getFantasia());
                row.createCell(cellnum++).setCellValue(item.getCnpj());
                row.createCell(cellnum++).setCellValue(item.getTell1());
                row.createCell(cellnum++).setCellValue(item.getTel2());
                row.createCell(cellnum++).setCellValue(item.getEmail());
                // The date cell is created even when the date is null, so later columns keep their
                // positions; it is simply left blank.
                Cell cellData = row.createCell(cellnum++);
                if (item.getData() != null) {
                    cellData.setCellValue(Timestamp.valueOf(item.getData()));
                    cellData.setCellStyle(cellStyleDATA);
                }
                row.createCell(cellnum++).setCellValue(item.getCodigoBarra());
                row.createCell(cellnum++).setCellValue(item.getCodigoFabricante());
                row.createCell(cellnum++).setCellValue(item.getProduto());

                Cell qtd = row.createCell(cellnum++);
                // Values are stored as numbers so the spreadsheet can compute with them; the 0.00
                // format changes only display, e.g. 1.5 is stored as 1.5 and shown as 1.50.
                qtd.setCellValue(item.getQuantidade().doubleValue());

                qtd.setCellStyle(cellStyleNUM);
                Cell preco = row.createCell(cellnum++);
                preco.setCellValue(item.getPreco().doubleValue());
                preco.setCellStyle(cellStyleNUM);

                Cell total = row.createCell(cellnum++);
                total.setCellValue(item.getPrecoTotal().doubleValue());
                total.setCellStyle(cellStyleNUM);

                Cell custoMedio = row.createCell(cellnum++);
                custoMedio.setCellValue(item.getCustoMedio().doubleValue());
                custoMedio.setCellStyle(cellStyleNUM);

                Cell custoTotal = row.createCell(cellnum++);
                custoTotal.setCellValue(item.getCustoTotal().doubleValue());
                custoTotal.setCellStyle(cellStyleNUM);
                
            }

            // Sizing runs after all rows exist, so widths fit the longest content and not just the
            // headers.
            for (int i = 0; i < colunas.length; i++) {
                sheet.autoSizeColumn(i);
            }

            // FileOutputStream replaces any existing file at origem; the workbook is fully built
            // before writing starts.
            try (FileOutputStream out = new FileOutputStream(new File(origem))) {
                workbook.write(out);
            }
        }
    }

    /**
     * Flags are checked in priority order date, name, product, price, and only the first true one
     * counts; e.g. rNome and rValor both true give " nome". With none true the default is nome;
     * the SQL already ends with a line break after order by, so the leading space is optional.
     */
    private String retornaComplemento(boolean rData, boolean rNome, boolean rProduto, boolean rValor) {
        String complemento = "nome";
        if (rData) {
            complemento = " dat";
        } else if (rNome) {
            complemento = " nome";
        } else if (rProduto) {
            complemento = " grupoproduto";
        } else if (rValor) {
            complemento = " preco";
        }
        return complemento;
    }

    /**
     * The PDF helper is driven in a fixed sequence: create at destino, heading with the period
     * text exactly as passed, item rows, then finalize.
     */
    public void gerar(List<ClienteItem> lista, String destino, String datainicio, String datafim) {
        PDF pdf = new PDF();
        pdf.criarPDF(destino);
        pdf.cabecalho("RELATÓRIO (" + datainicio + " À " + datafim + ")");
        carregar(pdf, lista);
        pdf.finalizarPDF();
    }

    /**
     * Fixes a value to exactly tamanho characters so the pipe-separated PDF columns line up:
     * ("Ana", 5) gives "Ana  ", ("Roberto", 5) gives "Rober", and null gives five spaces.
     */
    private String completaESpacos(String texto, int tamanho) {

        if (texto == null) {
            texto = ""; // Se for nulo, define como string vazia
        }

        if (texto.length() >= tamanho) {
            return texto.substring(0, tamanho); // Se for maior ou igual, corta
        } else {
            return String.format("%-" + tamanho + "s", texto); // Se for menor, preenche com espaços à direita
        }
    }

    private void carregar(PDF pdf, List<ClienteItem> lista) {
        // A blank line, then the column titles, precede the rows.
        pdf.addTexto("", pdf.font2);

        pdf.addTexto("NOME | CPF | DATA | CODIGO BARRAS | PRODUTO | QUANTIDADE | VALOR UNIT | VALOR TOTAL", pdf.font2);
        String nome = "";
        String cpf = "";
        // Holds the previous client key. Padded name plus CPF is always 50 + 18 = 68 characters,
        // so "X" never matches and the first item always prints its client line.
        String nomeCfp = "X";
        for (ClienteItem item : lista) {
            nome = completaESpacos(item.getFantasia(), 50);
            cpf = completaESpacos(item.getCnpj(), 18);
            String data = completaESpacos(FormatGeral.formatoDataHora(item.getData()), 18);
            String codigobarra = completaESpacos(item.getCodigoBarra(), 14);
            String produto = completaESpacos(item.getProduto(), 40);
            // Quantity and prices use BigDecimal.toString rather than FormatGeral and, like every
            // column, are cut to their width.
            String quantidade = completaESpacos(item.getQuantidade().toString(), 8);
            String valor = completaESpacos(item.getPreco().toString(), 8);
            String valorT = completaESpacos(item.getPrecoTotal().toString(), 8);

            // A client line is printed only when the key differs from the previous row's, so
            // grouping depends on list order. Sorting by name keeps each client's items together
            // unless two clients share a name, while sorting by date can print the same client
            // again when its items are not adjacent.
            if (!(nome + cpf).equals(nomeCfp)) {
                pdf.addTexto(nome + " |" + cpf, pdf.font3);
                nomeCfp = nome + cpf;
            }

            pdf.addTexto(data + " |" + codigobarra + " |" + produto + " |" + quantidade + " |" + valor + " |" + valorT, pdf.font3);
        }
    }
}
