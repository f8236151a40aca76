/*
 * Checks CadastroProdutoGradeService. gerarProdutos makes one item for each combination of
 * selected attribute options, using a shared product base. maiorCusto reads cost text in Brazilian
 * number format and returns the largest value.
 */
package cadastro.cadastroProduto.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import cadastro.cadastroProduto.model.grade.GradeAtributoOpcao;
import cadastro.cadastroProduto.model.grade.GradeProdutoItem;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.Test;

class CadastroProdutoGradeServiceTest {

    private static GradeAtributoOpcao opcao(String variavel, boolean selecionado) {
        GradeAtributoOpcao opcao = new GradeAtributoOpcao(variavel);
        opcao.setSelecionado(selecionado);
        return opcao;
    }

    @Test
    void geraUmItemPorCombinacaoMarcada() {
        // The lower-case name, description and unit are given on purpose, so the asserts can show
        // they come out in capitals.
        CadastroProdutoGradeService.GradeProdutoBase base = new CadastroProdutoGradeService.GradeProdutoBase(
                "camisa", "polo", new BigDecimal("2"), new BigDecimal("10"), new BigDecimal("25"),
                "marca", "", "", "C1", "un");

        // G is unselected and the third option list is empty. That leaves 2 sizes times 2 colors,
        // which is 4 items, and the empty list does not cut the count to zero.
        List<GradeProdutoItem> itens = new CadastroProdutoGradeService().gerarProdutos(base,
                List.of(opcao("P", true), opcao("M", true), opcao("G", false)),
                List.of(opcao("AZUL", true), opcao("VERDE", true)),
                List.of());

        assertEquals(4, itens.size());
        // The first item is "POLO P AZUL" and the last is "POLO M VERDE", so sizes form the outer
        // loop and colors the inner one.
        assertEquals("POLO P AZUL", itens.get(0).getCaracteristica());
        assertEquals("POLO M VERDE", itens.get(3).getCaracteristica());
        assertEquals("CAMISA", itens.get(0).getProduto());
        assertEquals("UN", itens.get(0).getUnidadeComercial());
    }

    @Test
    void maiorCustoLeValorComMilharEVirgula() {
        GradeProdutoItem caro = new GradeProdutoItem();
        caro.setCusto("1.234,56");
        GradeProdutoItem barato = new GradeProdutoItem();
        barato.setCusto("999,00");

        // The cheaper item comes first in the list, so the result shows a real comparison took
        // place. "1.234,56" reads as 1234.56, which beats 999.00.
        assertEquals(new BigDecimal("1234.56"), new CadastroProdutoGradeService().maiorCusto(List.of(barato, caro)));
    }
}
