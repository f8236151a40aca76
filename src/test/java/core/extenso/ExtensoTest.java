/*
 * Checks that Extenso.interpret writes an amount in Portuguese reais and centavos, taking a dot or
 * a comma as decimal separator, reading the dot as thousands separator when a comma is present,
 * using the singular for one, and dropping the reais part when it is zero.
 */
package core.extenso;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class ExtensoTest {

    private final Extenso extenso = new Extenso();

    @Test
    void escreveReaisECentavos() {
        assertEquals("um mil, duzentos e trinta e quatro reais e cinquenta centavos", extenso.interpret("1234.5"));
        assertEquals("cem reais", extenso.interpret("100.00"));
        assertEquals("um real e um centavo", extenso.interpret("1,01"));
        assertEquals("dois mil e quinhentos reais", extenso.interpret("2.500,00"));
        assertEquals("dois milhões de reais", extenso.interpret("2000000"));
        assertEquals("noventa e nove centavos", extenso.interpret("0.99"));
    }
}
