/*
 * Loads the first sheet of a legacy .xls workbook into a JavaFX table, one list of strings per
 * row. dados is cleared and bound to the table before reading, so rows show as they are appended
 * while the label tracks the count. Each row is pre-filled with empty strings. Cells are then
 * placed by their own column index: all of them, or only those matching a selected ordemColuna.
 */
package administrativo.excel.service;

import administrativo.importaDados.importaProduto.model.ColunaSelecionada;

import norvotor.ui.metodos.FabioUtil;

import java.io.File;
import java.io.FileInputStream;
import java.math.BigDecimal;
import java.util.List;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.control.Label;
import javafx.scene.control.TableView;

import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Row;

public class ExcelImportacaoService {

    public void importarPlanilha(
            File arquivo,
            TableView<ObservableList<String>> tabela,
            ObservableList<ObservableList<String>> dados,
            Label label, List<ColunaSelecionada> colunaSelecionadas) {

        dados.clear();
        tabela.setItems(dados);

        try (FileInputStream fis = new FileInputStream(arquivo);
             HSSFWorkbook workbook = new HSSFWorkbook(fis)) {
            HSSFSheet sheet = workbook.getSheetAt(0);
            int linhaIndex = -1;
            for (Row row : sheet) {
                linhaIndex++;
                ObservableList<String> linha = FXCollections.observableArrayList();

                // Inicializa a lista com strings vazias
                int ultimaColuna = colunaSelecionadas.isEmpty()
                        ? row.getLastCellNum()
                        : colunaSelecionadas.size();
                // getLastCellNum gives -1 for a row with no cells, so that row is skipped.
                if (ultimaColuna < 0) continue;

                for (int i = 0; i < ultimaColuna; i++) {
                    linha.add("");
                }
                for (Cell cell : row) {
                    int colIndex = cell.getColumnIndex();
                    // Lets numeric cells be read through getStringCellValue, which otherwise
                    // accepts only text cells.
                    cell.setCellType(CellType.STRING);

                    // Caso não haja colunas selecionadas, apenas adiciona o valor na posição
                    if (colunaSelecionadas.isEmpty()) {
                        if (colIndex < linha.size()) {
                            linha.set(colIndex, FabioUtil.textoSimples(cell.getStringCellValue()));
                        }
                        continue;
                    }

                    // Se houver colunas selecionadas, verifica se o colIndex corresponde à ordemColuna
                    for (ColunaSelecionada coluna : colunaSelecionadas) {
                        if (colIndex == coluna.getOrdemColuna()) {
                            String valor = FabioUtil.textoSimples(cell.getStringCellValue());
                            // Rate columns are scaled to percentages on every row except the first
                            // one read, which is taken as the header: "0.18" becomes "18.00". A
                            // non-numeric rate throws, and the catch below rethrows it as a
                            // RuntimeException, stopping the import with the earlier rows kept in
                            // dados.
                            if (linhaIndex != 0 && coluna.getNomeColuna().matches("ALIQ (ICMS|PIS|COFINS)")) {
                                valor = new BigDecimal(valor).multiply(BigDecimal.valueOf(100)).toString();
                            }
                            // A matched cell whose sheet index is not below the number of selected
                            // columns is dropped.
                            if (colIndex < linha.size()) {
                                linha.set(colIndex, valor);
                            }
                            break;
                        }
                    }
                }

                dados.add(linha);
                label.setText(dados.size() + " registros");
            }
        } catch (Exception e) {
            throw new RuntimeException("Erro ao importar Excel: " + e.getMessage(), e);
        }
    }
}
