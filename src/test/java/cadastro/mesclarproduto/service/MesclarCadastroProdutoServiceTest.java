/*
 * Checks that MesclarCadastroProdutoService.validarMesclagem refuses a MesclarModelo until idS is
 * set and differs from idP: idP alone, or both ids equal to 10, throw IllegalArgumentException,
 * while idS of 11 passes.
 */
package cadastro.mesclarproduto.service;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertThrows;

import cadastro.mesclarproduto.model.MesclarModelo;

import org.junit.jupiter.api.Test;

class MesclarCadastroProdutoServiceTest {

    @Test
    void exigeDoisCadastrosDiferentes() {
        MesclarModelo item = new MesclarModelo();
        item.setIdP(10);
        assertThrows(IllegalArgumentException.class, () -> MesclarCadastroProdutoService.validarMesclagem(item));
        item.setIdS(10);
        assertThrows(IllegalArgumentException.class, () -> MesclarCadastroProdutoService.validarMesclagem(item));
        item.setIdS(11);
        assertDoesNotThrow(() -> MesclarCadastroProdutoService.validarMesclagem(item));
    }
}
