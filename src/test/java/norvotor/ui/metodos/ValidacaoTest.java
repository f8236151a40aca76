/*
 * Checks Validacao's CPF, CNPJ and EAN-13 check-digit routines on known valid numbers, on the same
 * numbers with one digit changed, and on repeated or short inputs.
 */
package norvotor.ui.metodos;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ValidacaoTest {

    @Test
    void cpfConfereOsDoisDigitos() {
        // Punctuated input is accepted; the same digits with the last one changed fail.
        assertTrue(Validacao.isCPFValido("529.982.247-25"));
        assertFalse(Validacao.isCPFValido("52998224724"));
        // All-equal digits fail even though their check digits compute correctly (both come out as
        // 1 for all ones); the ten-digit value below fails on length.
        assertFalse(Validacao.isCPFValido("111.111.111-11"));
        assertFalse(Validacao.isCPFValido("5299822472"));
    }

    @Test
    void cnpjConfereOsDoisDigitos() {
        assertTrue(Validacao.isCNPJValido("11.222.333/0001-81"));
        assertFalse(Validacao.isCNPJValido("11222333000182"));
        assertFalse(Validacao.isCNPJValido("00000000000000"));
    }

    @Test
    void ean13GeraEConfereODigito() {
        // For 400638133393 the weighted sum, with weights 1 and 3 alternating from the left, is
        // 89, so the digit is 90 minus 89, which is 1.
        assertEquals(1, Validacao.digitoEAN13("400638133393"));
        assertTrue(Validacao.isValidoEAN13("4006381333931"));
        assertFalse(Validacao.isValidoEAN13("4006381333932"));
        // All zeros passes the plain check but fails the variant that refuses zero codes; a letter
        // in the last place also fails that variant.
        assertTrue(Validacao.isValidoEAN13("0000000000000"));
        assertFalse(Validacao.isValidoSemZeroEAN13("0000000000000"));
        assertFalse(Validacao.isValidoSemZeroEAN13("400638133393A"));
    }
}
