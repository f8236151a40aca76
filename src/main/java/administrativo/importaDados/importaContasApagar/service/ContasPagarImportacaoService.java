/*
 * Reads the first sheet of an .xls workbook into ContasAPagarObject rows and hands those rows to
 * the DAO for saving. Each row the sheet iterates becomes one object, with no row skipped, built
 * from its first seven cells: group, description, note, due date, amount, and two values passed to
 * setPagamento. Date-formatted numeric cells are written as text through Datas. Other cells are
 * read as strings and passed through textoSimples, and absent cells become empty strings.
 */
package administrativo.importaDados.importaContasApagar.service;

import administrativo.excel.objetos.ContasAPagarObject;
import administrativo.importaDados.importaContasApagar.dao.ContasPagarImportacaoDAO;

import norvotor.ui.metodos.Datas;
import norvotor.ui.metodos.FabioUtil;
import norvotor.ui.util.FormatGeral;

import java.io.File;
import java.io.FileInputStream;
import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Row;

public class ContasPagarImportacaoService {
  private final ContasPagarImportacaoDAO dao;

  public ContasPagarImportacaoService() {
    this(new ContasPagarImportacaoDAO());
  }

  ContasPagarImportacaoService(ContasPagarImportacaoDAO dao) {
    this.dao = dao;
  }

  public void salvarDespesas(List<ContasAPagarObject> fluxoDespesas) throws SQLException {
    dao.salvarDespesas(fluxoDespesas);
  }

  public List<ContasAPagarObject> lerPlanilha(File origem) throws Exception {
    List<ContasAPagarObject> despesas = new ArrayList<>();

    try (FileInputStream arquivo = new FileInputStream(origem);
        HSSFWorkbook workbook = new HSSFWorkbook(arquivo)) {
      HSSFSheet sheet = workbook.getSheetAt(0);

      for (Row row : sheet) {
        // Seven slots cover columns 0 to 6; cells beyond them are skipped, and slots left null are
        // turned into empty strings by verificaNulo.
        String[] valores = new String[7];

        for (Cell cell : row) {
          int coluna = cell.getColumnIndex();
          if (coluna < 0 || coluna >= valores.length) {
            continue;
          }
          valores[coluna] = valorCelula(cell);
        }

        despesas.add(criarDespesa(valores));
      }
    }

    return despesas;
  }

  private ContasAPagarObject criarDespesa(String[] valores) {
    ContasAPagarObject despesa = new ContasAPagarObject();
    despesa.setGrupo(FabioUtil.textoSimples(verificaNulo(valores, 0)));
    despesa.setDespesa(FabioUtil.textoSimples(verificaNulo(valores, 1)));
    despesa.setObservacao(FabioUtil.textoSimples(verificaNulo(valores, 2)));
    // The due date is handed over as cell text, not as a parsed date.
    despesa.setVencimento(verificaNulo(valores, 3));
    despesa.setValorInf(parseBigDecimal(verificaNulo(valores, 4)));
    // Columns 5 and 6 both go to setPagamento as text, in that order.
    despesa.setPagamento(
        verificaNulo(valores, 5),
        verificaNulo(valores, 6));
    return despesa;
  }

  private String valorCelula(Cell cell) {
    if (cell.getCellType() == CellType.NUMERIC && DateUtil.isCellDateFormatted(cell)) {
      return Datas.getDataViewV().format(cell.getDateCellValue());
    }

    // Forcing the type to STRING lets numeric and other non-date cells be read with
    // getStringCellValue; it changes only the in-memory workbook, since the file is never written.
    cell.setCellType(CellType.STRING);
    return FabioUtil.textoSimples(cell.getStringCellValue());
  }

  /**
   * Blank or unparsable text yields zero instead of failing the row. For example, "12,50" gives
   * 12.50, and "1.234,56" gives 1234.56.
   */
  private BigDecimal parseBigDecimal(String valor) {
    if (valor == null || valor.isBlank()) {
      return BigDecimal.ZERO;
    }

    try {
      return FormatGeral.parseDinheiro(valor);
    } catch (NumberFormatException e) {
      return BigDecimal.ZERO;
    }
  }

  /**
   * Gives an empty string for a null array, an index past its end, or a null slot, so callers
   * never receive null.
   */
  private String verificaNulo(String[] linha, int index) {
    return linha == null || linha.length <= index || linha[index] == null
        ? ""
        : linha[index];
  }
}
