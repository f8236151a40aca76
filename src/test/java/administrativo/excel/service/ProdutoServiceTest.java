/*
 * Checks how ProdutoService turns spreadsheet rows into Produto objects. Each test pairs column
 * choices (sheet index plus field label) with raw string rows and calls
 * criarListaQueSeraImportada. The asserts fix which rows become products, how text values are
 * normalized, and how a segment name is resolved to its id.
 */
package administrativo.excel.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import administrativo.excel.model.Produto;
import administrativo.excel.model.Segmento;
import administrativo.importaDados.importaProduto.model.ColunaSelecionada;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import org.junit.jupiter.api.Test;

class ProdutoServiceTest {

    @Test
    void montaProdutosSemRepetirCodigoDeBarras() {
        // Each ColunaSelecionada maps a sheet column index to the field label the service reads
        // from it, so index 1 feeds the barcode.
        List<ColunaSelecionada> colunas = List.of(new ColunaSelecionada(0, "PRODUTO"),
                new ColunaSelecionada(1, "CÓDIGO BARRAS"), new ColunaSelecionada(2, "NCM"),
                new ColunaSelecionada(3, "PREÇO"), new ColunaSelecionada(4, "SEGMENTO"));
        // The first row repeats the headers, and "ARROZ 2" reuses ARROZ's barcode, so these four
        // rows test header handling and duplicate barcodes together.
        List<ObservableList<String>> dados = List.of(
                FXCollections.observableArrayList("PRODUTO", "EAN", "NCM", "PREÇO", "SEGMENTO"),
                FXCollections.observableArrayList("ARROZ", "4006381333931", "10063021", "25,90", "MERCEARIA"),
                FXCollections.observableArrayList("ARROZ 2", "4006381333931", "1006", "-3", "MERCEARIA"),
                FXCollections.observableArrayList("FEIJAO", "123", "", "", "MERCEARIA"));
        // The list is mutable and its only Segmento is named MERCEARIA with id 7, which is the id
        // every MERCEARIA row should receive.
        List<Segmento> segmentos = new ArrayList<>(List.of(new Segmento(new BigDecimal(7), "MERCEARIA")));

        List<Produto> produtos = new ProdutoService(dados, colunas, segmentos).criarListaQueSeraImportada(false);

        // Four rows give two products: the header row and the second row with the repeated barcode
        // are left out, and FEIJAO stays.
        assertEquals(2, produtos.size());
        assertEquals("4006381333931", produtos.get(0).getCodigoBarras());
        assertEquals("10063021", produtos.get(0).getNcm());
        // The comma-decimal text "25,90" must come back as the BigDecimal 25.90, with scale 2, for
        // equals to match.
        assertEquals(new BigDecimal("25.90"), produtos.get(0).getPreco());
        assertEquals(new BigDecimal(7), produtos.get(0).getIdSegmento());
        assertEquals("FEIJAO", produtos.get(1).getNome());
        // FEIJAO's short barcode "123" is stored as an empty string, and its blank NCM becomes
        // eight zeros.
        assertEquals("", produtos.get(1).getCodigoBarras());
        assertEquals("00000000", produtos.get(1).getNcm());
    }

    @Test
    void semColunaDeCodigoDeBarrasTodosEntram() {
        List<ColunaSelecionada> colunas = List.of(new ColunaSelecionada(0, "PRODUTO"));
        List<ObservableList<String>> dados = List.of(FXCollections.observableArrayList("A"),
                FXCollections.observableArrayList("B"));

        // With no barcode column there is nothing to compare, so both single-column rows A and B
        // become products.
        List<Produto> produtos = new ProdutoService(dados, colunas, new ArrayList<>()).criarListaQueSeraImportada(true);

        assertEquals(2, produtos.size());
    }
}
