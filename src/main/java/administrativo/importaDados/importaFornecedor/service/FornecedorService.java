/*
 * Reads the first sheet of an .xls workbook into JavaFX observable lists of strings. It then
 * builds FornecedorObject instances from those rows by matching each ColunaSelecionada name to its
 * order, and hands the list to FornecedorDAO for saving. lerPlanilha fixes each row's width to
 * quantidadeColunas. criarFornecedores cleans or blanks each field by a per-field rule: a failing
 * value becomes an empty string, except CNPJ, which becomes null, and UF, which falls back to
 * "SP". Neither method skips a header row, and each input row yields one supplier.
 */
package administrativo.importaDados.importaFornecedor.service;

import administrativo.excel.objetos.FornecedorObject;
import administrativo.importaDados.importaFornecedor.dao.FornecedorDAO;
import administrativo.importaDados.importaProduto.model.ColunaSelecionada;

import norvotor.ui.metodos.FabioUtil;
import norvotor.ui.metodos.Validacao;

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

public class FornecedorService {
    private final FornecedorDAO dao;

    public FornecedorService() {
        this(new FornecedorDAO());
    }

    FornecedorService(FornecedorDAO dao) {
        this.dao = dao;
    }

    /**
     * The DAO's rule applies here: successful suppliers are committed even when this throws for
     * the failed ones.
     */
    public void salvarFornecedores(List<FornecedorObject> fornecedores) throws SQLException {
        dao.salvarFornecedores(fornecedores);
    }

    public List<ObservableList<String>> lerPlanilha(File arquivo, int quantidadeColunas) throws IOException {
        List<ObservableList<String>> linhas = new ArrayList<>();
        try (FileInputStream fis = new FileInputStream(arquivo);
                HSSFWorkbook workbook = new HSSFWorkbook(fis)) {
            HSSFSheet sheet = workbook.getSheetAt(0);

            for (Row row : sheet) {
                // Prefilled with empty strings so each list has exactly quantidadeColunas entries
                // even for short rows, and set() below stays in range.
                ObservableList<String> linhaTabela = FXCollections.observableArrayList();
                for (int i = 0; i < quantidadeColunas; i++) {
                    linhaTabela.add("");
                }
                for (Cell cell : row) {
                    // Forcing string type lets numeric cells be read with getStringCellValue
                    // instead of throwing.
                    cell.setCellType(CellType.STRING);
                    String valor = FabioUtil.textoSimples(cell.getStringCellValue());
                    int colIndex = cell.getColumnIndex();
                    // Cells past the chosen width are dropped; placement uses the cell's own
                    // column index, so a gap keeps "" at its position.
                    if (colIndex < quantidadeColunas) {
                        linhaTabela.set(colIndex, valor);
                    }
                }
                linhas.add(linhaTabela);
            }
        }
        return linhas;
    }

    public List<FornecedorObject> criarFornecedores(List<? extends List<String>> linhas,
            List<ColunaSelecionada> colunas) {
        // -1 marks a field with no chosen column; since j starts at 0, it never matches below.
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

        // If a name appears twice, the later entry's order wins; unknown names are ignored.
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

        List<FornecedorObject> fornecedores = new ArrayList<>();
        for (List<String> linha : linhas) {
            FornecedorObject fornecedor = new FornecedorObject();
            fornecedores.add(fornecedor);

            // Only indices below colunas.size() are read. If two fields share an index, only the
            // first one in the else-if chain is set, and a field with no matching index never has
            // its setter called.
            for (int j = 0; j < colunas.size(); j++) {
                String valor = valor(linha, j);
                if (colunaRazaoSocial == j) {
                    fornecedor.setRazaoSocial(valor);
                } else if (colunaNomeFantasia == j) {
                    fornecedor.setNomeFantasia(valor);
                } else if (colunaCnpj == j) {
                    // The CNPJ is kept only if the FabioUtil.soNumeros result has 14 characters
                    // and passes Validacao.isCNPJValido. Otherwise it is null, which the DAO
                    // stores as NULL and always inserts as a new row.
                    String cnpj = FabioUtil.soNumeros(valor);
                    if (cnpj.length() != 14 || !Validacao.isCNPJValido(cnpj)) {
                        cnpj = null;
                    }
                    fornecedor.setCpnj(cnpj);
                } else if (colunaInscricaoEstadual == j) {
                    String ie = FabioUtil.soNumeros(valor);
                    fornecedor.setInscricaoEstadual(ie.length() > 15 ? "" : ie);
                } else if (colunaRua == j) {
                    fornecedor.setRua(valor);
                } else if (colunaBairro == j) {
                    fornecedor.setBairro(valor);
                } else if (colunaCidade == j) {
                    fornecedor.setCidade(valor);
                } else if (colunaUf == j) {
                    // Any value not exactly two characters long becomes "SP", e.g. "S" or "Sao
                    // Paulo" → "SP".
                    fornecedor.setUf(valor.length() == 2 ? valor : "SP");
                } else if (colunaCep == j) {
                    // Checked on the raw text: "12345678" is kept, while "12345-678" has 9
                    // characters and becomes "".
                    fornecedor.setCep(valor.length() == 8 ? valor : "");
                } else if (colunaTelefone1 == j) {
                    String tel = FabioUtil.soNumeros(valor);
                    // Kept only with 10 or 11 characters after FabioUtil.soNumeros, so a
                    // 9-character result is blanked.
                    fornecedor.setTelefone1(tel.length() == 10 || tel.length() == 11 ? tel : "");
                } else if (colunaTelefone2 == j) {
                    String tel = FabioUtil.soNumeros(valor);
                    fornecedor.setTelefone2(tel.length() == 10 || tel.length() == 11 ? tel : "");
                } else if (colunaEmail == j) {
                    fornecedor.setEmail(valor);
                } else if (colunaObservacao == j) {
                    fornecedor.setObservação(valor);
                } else if (colunaNumero == j) {
                    fornecedor.setNumero(valor);
                } else if (colunaComplemento == j) {
                    fornecedor.setComplemento(valor);
                }
            }
        }
        return fornecedores;
    }

    /**
     * Returns "" rather than null for a missing or null cell, so a mapped but empty column
     * overwrites the stored value on update instead of being kept by COALESCE.
     */
    private String valor(List<String> linha, int indice) {
        return indice < linha.size() && linha.get(indice) != null ? linha.get(indice) : "";
    }
}
