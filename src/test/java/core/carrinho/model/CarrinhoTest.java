/*
 * Checks that Carrinho's add methods keep a running total for each kind of payment, and that clone
 * gives the copy its own duplicate and bank entries rather than shared objects.
 */
package core.carrinho.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;

import java.math.BigDecimal;
import java.util.Date;

import org.junit.jupiter.api.Test;

class CarrinhoTest {

    @Test
    void pagamentosSomamECopiaNaoCompartilhaParcelas() {
        Carrinho carrinho = new Carrinho();
        carrinho.addPospago(new BigDecimal("30.00"));
        carrinho.addPospago(new BigDecimal("20.00"));
        carrinho.addBanco(new BigDecimal("15.00"));
        carrinho.addCartao(new BigDecimal("5.00"));
        // The due date is set on the original before cloning, so moving the copy's Date afterwards
        // shows whether the Date object was shared.
        carrinho.getListDup().get(0).setVencimento(new Date(0));

        Carrinho copia = carrinho.clone();
        copia.getListDup().get(0).setValor(BigDecimal.ONE);
        copia.getListDup().get(0).getVencimento().setTime(1000);

        // 30.00 plus 20.00 gives 50.00 post-paid, and the original still holds the epoch due date
        // after the copy's date was moved.
        assertEquals(new BigDecimal("50.00"), carrinho.getPospago());
        assertEquals(new BigDecimal("15.00"), carrinho.getBanco());
        assertEquals(new BigDecimal("5.00"), carrinho.getCartao());
        assertEquals(new Date(0), carrinho.getListDup().get(0).getVencimento());
        assertNotSame(carrinho.getListBanco().get(0), copia.getListBanco().get(0));
    }
}
