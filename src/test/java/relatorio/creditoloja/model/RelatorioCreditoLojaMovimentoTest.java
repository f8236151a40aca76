/*
 * Checks that RelatorioCreditoLojaMovimento splits one signed valor into two non-negative columns.
 * A positive value is an entry, a negative value's magnitude is a use, and null gives zero in
 * both.
 */
package relatorio.creditoloja.model;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

class RelatorioCreditoLojaMovimentoTest {

    private static RelatorioCreditoLojaMovimento movimento(String valor) {
        RelatorioCreditoLojaMovimento m = new RelatorioCreditoLojaMovimento();
        m.setValor(valor == null ? null : new BigDecimal(valor));
        return m;
    }

    @Test
    void valorPositivoGeraCreditoENegativoEhUtilizacao() {
        // assertEquals on BigDecimal also compares scale, so the getters must return exactly
        // BigDecimal.ZERO and keep the two decimals of 40.00.
        assertEquals(new BigDecimal("150.00"), movimento("150.00").getEntrada());
        assertEquals(BigDecimal.ZERO, movimento("150.00").getUtilizacao());
        assertEquals(BigDecimal.ZERO, movimento("-40.00").getEntrada());
        assertEquals(new BigDecimal("40.00"), movimento("-40.00").getUtilizacao());
        assertEquals(BigDecimal.ZERO, movimento(null).getEntrada());
        assertEquals(BigDecimal.ZERO, movimento(null).getUtilizacao());
    }
}
