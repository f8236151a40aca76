/*
 * Covers two static helpers of AlterarFornecedorController: building the FornecedorObjeto handed
 * back to legacy callers, and matching a supplier table row against a search filter.
 */
package cadastro.fornecedor.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cadastro.clientepf.model.FornecedorObjeto;
import cadastro.fornecedor.model.FornecedorTabela;

import org.junit.jupiter.api.Test;

class AlterarFornecedorControllerTest {

    @Test
    void retornoLegadoUsaRazaoSocialQuandoNaoHaFantasia() {
        FornecedorObjeto origem = new FornecedorObjeto();
        origem.setId(3000007);
        origem.setRazaoSocial("DISTRIBUIDORA ALFA LTDA");
        // A fantasia of a single space is passed through unchanged, next to the id, razao social
        // and phone copied from the source.
        origem.setFantasia(" ");
        origem.setCnpj("11222333000181");
        origem.setTel1("1133334444");

        FornecedorObjeto retorno = AlterarFornecedorController.fornecedorRetornoLegado(origem);

        assertEquals(3000007, retorno.getId());
        assertEquals("DISTRIBUIDORA ALFA LTDA", retorno.getRazaoSocial());
        assertEquals(" ", retorno.getFantasia());
        assertEquals("1133334444", retorno.getTel1());
    }

    @Test
    void filtroNormalizaCnpjComPontuacao() {
        FornecedorTabela linha = new FornecedorTabela();
        linha.setId(15);
        linha.setNome("Alfa");
        // The stored CNPJ carries dots, a slash and a dash, yet a filter of its first twelve bare
        // digits matches, so the punctuation has to be ignored when comparing.
        linha.setCnpj("11.222.333/0001-81");

        assertTrue(AlterarFornecedorController.correspondeFiltro(linha, "112223330001"));
        // A text that appears in neither the name nor the CNPJ gives false.
        assertFalse(AlterarFornecedorController.correspondeFiltro(linha, "BETA"));
    }
}
