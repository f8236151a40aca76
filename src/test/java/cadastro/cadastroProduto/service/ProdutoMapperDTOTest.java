/*
 * Verifies that ProdutoMapperDTO.toDTO copies each ProdutoModel field into its component of the
 * outbox ProdutoDTO record. Every field gets a distinct value, so two swapped positions would show
 * up as a mismatch.
 */
package cadastro.cadastroProduto.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import cadastro.cadastroProduto.model.ProdutoModel;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import welvivio.outbox.model.ProdutoDTO;

class ProdutoMapperDTOTest {

    @Test
    void copiaCadaCampoParaASuaPosicaoNoEvento() {
        ProdutoModel p = new ProdutoModel();
        p.setCodigoBarra("7891234567895");
        // The model's produto value is expected in the DTO's grupoProduto component, not in a
        // component named produto.
        p.setProduto("CAMISA");
        p.setCaracteristicaProduto("AZUL");
        p.setQuantAtacado(new BigDecimal("6"));
        p.setPrecoAtacado(new BigDecimal("9.50"));
        p.setEstMin(new BigDecimal("2"));
        p.setEstMax(new BigDecimal("20"));
        p.setTxServico(true);
        p.setOrigem(2);
        p.setCst("60");
        p.setPisAliq(new BigDecimal("1.65"));
        p.setPisAliqReais(new BigDecimal("0.10"));
        p.setGrupoPis("01");

        ProdutoDTO dto = new ProdutoMapperDTO().toDTO(p);

        assertEquals("7891234567895", dto.codigoBarra());
        assertEquals("CAMISA", dto.grupoProduto());
        assertEquals("AZUL", dto.caracteristicaProduto());
        assertEquals(new BigDecimal("6"), dto.quantAtacado());
        // BigDecimal.equals also compares scale, so the mapper has to keep 9.50 as it is; 9.5
        // would fail here.
        assertEquals(new BigDecimal("9.50"), dto.precoAtacado());
        assertEquals(new BigDecimal("2"), dto.estMin());
        assertEquals(new BigDecimal("20"), dto.estMax());
        assertEquals(Boolean.TRUE, dto.txServico());
        // The integer origem and the boolean txServico must arrive unchanged, with the boolean
        // boxed as Boolean.TRUE.
        assertEquals(2, dto.origem());
        assertEquals("60", dto.cst());
        assertEquals(new BigDecimal("1.65"), dto.pisAliq());
        assertEquals(new BigDecimal("0.10"), dto.pisAliqReais());
        assertEquals("01", dto.grupoPis());
    }
}
