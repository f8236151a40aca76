/*
 * Turns an .xls spreadsheet into client objects for import and hands them to the DAO. lerPlanilha
 * reads the first sheet into fixed-width rows of strings. criarClientes maps those rows onto
 * ClientePjObject fields through the user's column selections, normalising or blanking invalid
 * values. salvarClientesPj forwards the list unchanged to ImportaPjDAO. Apart from the DAO, the
 * methods share no state and work only on their arguments.
 */
package administrativo.importaDados.importaPj.service;

import administrativo.excel.objetos.ClientePjObject;
import administrativo.importaDados.importaPj.dao.ImportaPjDAO;
import administrativo.importaDados.importaProduto.model.ColunaSelecionada;

import norvotor.ui.metodos.FabioUtil;
import norvotor.ui.metodos.Validacao;
import norvotor.ui.util.Valor;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Row;

public class ImportaPjService {

    private final ImportaPjDAO dao;

    public ImportaPjService() {
        this(new ImportaPjDAO());
    }

    ImportaPjService(ImportaPjDAO dao) {
        this.dao = dao;
    }

    /**
     * Any per-client failure surfaces as an SQLException after the successful clients are already
     * committed.
     */
    public void salvarClientesPj(ArrayList<ClientePjObject> clientesPj) throws SQLException {
        dao.salvarClientesPj(clientesPj);
    }

    /**
     * Reads the first sheet of an HSSF workbook. Every physical row, including any header row,
     * becomes a list of exactly quantidadeColunas strings.
     */
    public List<ObservableList<String>> lerPlanilha(File arquivo, int quantidadeColunas) throws IOException {
        List<ObservableList<String>> linhas = new ArrayList<>();
        try (FileInputStream fis = new FileInputStream(arquivo);
                HSSFWorkbook workbook = new HSSFWorkbook(fis)) {

            HSSFSheet sheet = workbook.getSheetAt(0);
            // POI's row iterator yields only rows present in the file, so absent rows are skipped
            // rather than returned as blanks.
            for (Row row : sheet) {
                ObservableList<String> linhaTabela = FXCollections.observableArrayList();
                // Pre-filling with empty strings keeps every row the same width, so cells missing
                // from the file read as "".
                for (int i = 0; i < quantidadeColunas; i++) {
                    linhaTabela.add("");
                }
                for (Cell cell : row) {
                    // Forcing STRING type lets getStringCellValue read numeric cells such as CNPJs
                    // or phone numbers.
                    cell.setCellType(CellType.STRING);
                    String valor = FabioUtil.textoSimples(cell.getStringCellValue());
                    int colIndex = cell.getColumnIndex();
                    // Cells past the column count are dropped. With 3 columns and cells only at
                    // indexes 0 and 4, the row becomes [v0, "", ""].
                    if (colIndex < quantidadeColunas) {
                        linhaTabela.set(colIndex, valor);
                    }
                }
                linhas.add(linhaTabela);
            }
        }
        return linhas;
    }

    /**
     * Builds one client per input row, even for blank rows, using colunas to decide which row
     * index feeds which field.
     */
    public ArrayList<ClientePjObject> criarClientes(List<? extends List<String>> linhas, List<ColunaSelecionada> colunas) {
        int colunaRazaoSocial = -1;
        int colunaNomeFantasia = -1;
        int colunaCnpj = -1;
        int colunaInscricaoEstadual = -1;
        int colunaRua = -1;
        int colunaBairro = -1;
        int colunaCidade = -1;
        int colunaUf = -1;
        int colunaCep = -1;
        int colunaTelefone1 = -1;
        int colunaTelefone2 = -1;
        int colunaEmail = -1;
        int colunaObservacao = -1;
        int colunaNumero = -1;
        int colunaComplemento = -1;

        // Maps each recognised header name to its column order. Unknown names are ignored, a
        // repeated name keeps the last order, and unselected fields stay at -1, which no index
        // matches.
        for (ColunaSelecionada c : colunas) {
            int i = c.getOrdemColuna();
            switch (c.getNomeColuna()) {
                case "RAZAO SOCIAL":
                    colunaRazaoSocial = i;
                    break;
                case "NOME FANTASIA":
                    colunaNomeFantasia = i;
                    break;
                case "CNPJ":
                    colunaCnpj = i;
                    break;
                case "INSCRIÇÃO ESTADUAL":
                    colunaInscricaoEstadual = i;
                    break;
                case "RUA":
                    colunaRua = i;
                    break;
                case "BAIRRO":
                    colunaBairro = i;
                    break;
                case "CIDADE":
                    colunaCidade = i;
                    break;
                case "UF":
                    colunaUf = i;
                    break;
                case "CEP":
                    colunaCep = i;
                    break;
                case "TELEFONE 1":
                    colunaTelefone1 = i;
                    break;
                case "TELEFONE 2":
                    colunaTelefone2 = i;
                    break;
                case "E-MAIL":
                    colunaEmail = i;
                    break;
                case "OBSERVAÇÃO":
                    colunaObservacao = i;
                    break;
                case "NÚMERO":
                    colunaNumero = i;
                    break;
                case "COMPLEMENTO":
                    colunaComplemento = i;
                    break;
                default:
                    break;
            }
        }

        ArrayList<ClientePjObject> clientes = new ArrayList<>();
        for (List<String> linha : linhas) {
            ClientePjObject cliente = new ClientePjObject();
            clientes.add(cliente);
            // Only indexes below colunas.size() are visited, so a field whose order is at or above
            // that count is never read.
            for (int j = 0; j < colunas.size(); j++) {
                String valor = valor(linha, j);
                // The chain takes the first field whose index matches, so if two fields share an
                // index, only the earlier one here is set.
                if (colunaRazaoSocial == j) {
                    cliente.setRazaoSocial(valor);
                } else if (colunaNomeFantasia == j) {
                    cliente.setNomeFantasia(valor);
                } else if (colunaCnpj == j) {
                    // Punctuation is removed first, so a formatted CNPJ reduces to its digits
                    // before the checks. A result that is not 14 digits or fails
                    // Validacao.isCNPJValido becomes null, and the DAO then always inserts that
                    // client as a new row.
                    String cnpj = Valor.soNumeros(valor);
                    if (cnpj.length() != 14 || !Validacao.isCNPJValido(cnpj)) {
                        cnpj = null;
                    }
                    cliente.setCpnj(cnpj);
                } else if (colunaInscricaoEstadual == j) {
                    String ie = FabioUtil.soNumeros(valor);
                    // An IE longer than 15 digits becomes an empty string, which on update
                    // overwrites the stored value, since only null keeps it.
                    cliente.setInscricaoEstadual(ie.length() > 15 ? "" : ie);
                } else if (colunaRua == j) {
                    cliente.setRua(valor);
                } else if (colunaBairro == j) {
                    cliente.setBairro(valor);
                } else if (colunaCidade == j) {
                    cliente.setCidade(valor);
                } else if (colunaUf == j) {
                    // Any value not exactly 2 characters long, including an empty cell, falls back
                    // to SP.
                    cliente.setUf(valor.length() == 2 ? valor : "SP");
                } else if (colunaCep == j) {
                    // The CEP keeps its punctuation, so only 8-character input survives: 12345678
                    // is kept, while 12345-678 (9 characters) becomes empty.
                    cliente.setCep(valor.length() == 8 ? valor : "");
                } else if (colunaTelefone1 == j) {
                    String tel = Valor.soNumeros(valor);
                    // After non-digits are removed, only 10 or 11 digits are kept. For example,
                    // (11) 3456-7890 gives 1134567890, which has 10 digits and is kept; anything
                    // else becomes empty.
                    cliente.setTelefone1(tel.length() == 10 || tel.length() == 11 ? tel : "");
                } else if (colunaTelefone2 == j) {
                    String tel = Valor.soNumeros(valor);
                    cliente.setTelefone2(tel.length() == 10 || tel.length() == 11 ? tel : "");
                } else if (colunaEmail == j) {
                    cliente.setEmail(valor);
                } else if (colunaObservacao == j) {
                    cliente.setObservação(valor);
                } else if (colunaNumero == j) {
                    cliente.setNumero(valor);
                } else if (colunaComplemento == j) {
                    cliente.setComplemento(valor);
                }
            }
        }
        return clientes;
    }

    /**
     * Treats an index past the row's end, or a null cell, as an empty string, so short rows never
     * throw here.
     */
    private String valor(List<String> linha, int indice) {
        return indice >= linha.size() || linha.get(indice) == null ? "" : linha.get(indice);
    }
}
