/*
 * Reads the first sheet of an .xls workbook into rows of strings and turns those rows into
 * ClientePfObject records, which are then passed to ImportaPfDAO for saving. lerPlanilha yields
 * fixed-width text rows; criarClientes maps the chosen column names to positions and fills one
 * client per row, cleaning CPF, UF, CEP and phone values on the way; salvarClientesPf hands the
 * finished list to the DAO. The DAO, fixed at construction, is the only state the methods share.
 */
package administrativo.importaDados.importaPf.service;

import administrativo.excel.objetos.ClientePfObject;
import administrativo.importaDados.importaPf.dao.ImportaPfDAO;
import administrativo.importaDados.importaProduto.model.ColunaSelecionada;

import norvotor.ui.metodos.Datas;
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
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Row;

public class ImportaService {
    private final ImportaPfDAO dao;

    public ImportaService() {
        this(new ImportaPfDAO());
    }

    /**
     * Package-private constructor lets code in the same package supply its own DAO instance; the
     * public constructor builds a default ImportaPfDAO.
     */
    ImportaService(ImportaPfDAO dao) {
        this.dao = dao;
    }

    /**
     * Pure delegation; any SQLException from the DAO reaches the caller unchanged.
     */
    public void salvarClientesPf(ArrayList<ClientePfObject> clientesPf) throws SQLException {
        dao.salvarClientesPf(clientesPf);
    }

    public List<ObservableList<String>> lerPlanilha(File arquivo, int quantidadeColunas) throws IOException {
        List<ObservableList<String>> linhas = new ArrayList<>();

        // Try-with-resources closes the workbook and the stream even when parsing throws;
        // HSSFWorkbook reads only the binary .xls format.
        try (FileInputStream fis = new FileInputStream(arquivo); HSSFWorkbook workbook = new HSSFWorkbook(fis)) {

            // Only the first sheet is read; any other sheets are ignored.
            HSSFSheet sheet = workbook.getSheetAt(0);

            // POI iterates only rows physically present in the file, so a blank row that was never
            // written produces no entry and list positions can differ from sheet row numbers.
            for (Row row : sheet) {
                ObservableList<String> linhaTabela = FXCollections.observableArrayList();

                // Pre-filling with empty strings lets set(colIndex) below work for any column in
                // range, and cells missing from the row show as "".
                for (int i = 0; i < quantidadeColunas; i++) {
                    linhaTabela.add("");
                }

                for (Cell cell : row) {
                    Object valor;
                    // Date-formatted numeric cells become text in the Datas view pattern; every
                    // other cell is forced to string type so numbers such as a CPF are read as
                    // text rather than as a double.
                    if (cell.getCellType() == CellType.NUMERIC && DateUtil.isCellDateFormatted(cell)) {
                        valor = Datas.getDataViewV().format(cell.getDateCellValue());
                    } else {
                        cell.setCellType(CellType.STRING);
                        valor = FabioUtil.textoSimples(cell.getStringCellValue());
                    }

                    int colIndex = cell.getColumnIndex();
                    // Cells past the requested width are dropped: with 3 columns, a value at
                    // column index 5 is discarded.
                    if (colIndex < quantidadeColunas) {
                        linhaTabela.set(colIndex, valor.toString());
                    }
                }
                linhas.add(linhaTabela);
            }
        }

        return linhas;
    }

    public ArrayList<ClientePfObject> criarClientes(List<? extends List<String>> linhas, List<ColunaSelecionada> colunas, boolean ignorarCabecalho) {
        // -1 means "not mapped"; j never equals -1, so those client fields are never set.
        int colunaNome = -1, colunaCpf = -1, colunaNascimento = -1, colunaSexo = -1;
        int colunaRua = -1, colunaNumero = -1, colunaComplemento = -1, colunaBairro = -1;
        int colunaCidade = -1, colunaUf = -1, colunaCep = -1;
        int colunaTelefone1 = -1, colunaTelefone2 = -1, colunaEmail = -1, colunaObservacao = -1;

        for (ColunaSelecionada c : colunas) {
            int i = c.getOrdemColuna();
            // Names must match exactly, accents included; unknown names are ignored, and a name
            // listed twice keeps the last position.
            switch (c.getNomeColuna()) {
                case "NOME" -> colunaNome = i;
                case "CPF" -> colunaCpf = i;
                case "NASCIMENTO" -> colunaNascimento = i;
                case "SEXO" -> colunaSexo = i;
                case "RUA" -> colunaRua = i;
                case "NÚMERO" -> colunaNumero = i;
                case "COMPLEMENTO" -> colunaComplemento = i;
                case "BAIRRO" -> colunaBairro = i;
                case "CIDADE" -> colunaCidade = i;
                case "UF" -> colunaUf = i;
                case "CEP" -> colunaCep = i;
                case "TELEFONE 1" -> colunaTelefone1 = i;
                case "TELEFONE 2" -> colunaTelefone2 = i;
                case "E-MAIL" -> colunaEmail = i;
                case "OBSERVAÇÃO" -> colunaObservacao = i;
                default -> {
                }
            }
        }

        ArrayList<ClientePfObject> clientes = new ArrayList<>();
        for (int i = 0; i < linhas.size(); i++) {
            // Only row 0 is skipped, and only when the header flag is set.
            if (i == 0 && ignorarCabecalho) {
                continue;
            }

            List<String> linha = linhas.get(i);
            ClientePfObject cliente = new ClientePfObject();
            // The client is added before it is filled, so every non-skipped row yields a client
            // even if all its cells are empty.
            clientes.add(cliente);

            // j runs from 0 to colunas.size() - 1 and goes through an if-else chain, so if two
            // fields share one position only the first matching field is set.
            for (int j = 0; j < colunas.size(); j++) {
                String valor = valor(linha, j);
                if (colunaNome == j) {
                    cliente.setNome(valor);
                } else if (colunaCpf == j) {
                    // "123.456.789-09" becomes "12345678909" (11 digits) and is then validated; a
                    // wrong length or failed check stores null.
                    String cpf = Valor.soNumeros(valor);
                    if (cpf.length() != 11 || !Validacao.isCPFValido(cpf)) {
                        cpf = null;
                    }
                    cliente.setCpf(cpf);
                } else if (colunaNascimento == j) {
                    cliente.setNascimento(valor);
                } else if (colunaSexo == j) {
                    cliente.setSexo(valor);
                } else if (colunaRua == j) {
                    cliente.setRua(valor);
                } else if (colunaNumero == j) {
                    cliente.setNumero(valor);
                } else if (colunaComplemento == j) {
                    cliente.setComplemento(valor);
                } else if (colunaBairro == j) {
                    cliente.setBairro(valor);
                } else if (colunaCidade == j) {
                    cliente.setCidade(valor);
                } else if (colunaUf == j) {
                    // UF is kept only at exactly two characters; anything else, empty included,
                    // becomes "SP".
                    cliente.setUf(valor.length() == 2 ? valor : "SP");
                } else if (colunaCep == j) {
                    // CEP is not stripped to digits: "01310100" is kept but "01310-100" (9
                    // characters) becomes "".
                    cliente.setCep(valor.length() == 8 ? valor : "");
                } else if (colunaTelefone1 == j) {
                    String tel = Valor.soNumeros(valor);
                    // "(11) 98765-4321" reduces to "11987654321" (11 digits) and is kept; any
                    // length other than 10 or 11 stores "".
                    cliente.setTelefone1(tel.length() == 10 || tel.length() == 11 ? tel : "");
                } else if (colunaTelefone2 == j) {
                    String tel = Valor.soNumeros(valor);
                    cliente.setTelefone2(tel.length() == 10 || tel.length() == 11 ? tel : "");
                } else if (colunaEmail == j) {
                    cliente.setEmail(valor);
                } else if (colunaObservacao == j) {
                    cliente.setObservacao(valor);
                }
            }
        }
        return clientes;
    }

    /**
     * Indexes past the row's end and null entries both give "", so setters never get null from
     * here.
     */
    private String valor(List<String> linha, int indice) {
        return indice < linha.size() && linha.get(indice) != null ? linha.get(indice) : "";
    }
}
