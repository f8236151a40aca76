/*
 * Builds one item line of the MGV scale file and checks its fixed-width fields by position: record
 * prefix, sale type, code, price, shelf life, description and the zeroed link keys.
 */
package operacional.carregarBalanca.dao;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

class CargaBalancaDaoTest {

    @Test
    void linhaDoItemNaCargaMgvTemCamposDeLarguraFixa() {
        String linha = CargaBalancaDao.linhaItensMgv(123, new BigDecimal("12.345"), "QUEIJO MINAS", "KG", 1,
                "FRIOS", 0, "", null, null, "");

        // The line is 156 characters for this item.
        assertEquals(156, linha.length());
        assertEquals("01", linha.substring(0, 2));
        // KG é vendido por peso (0); UN seria 1.
        assertEquals("0", linha.substring(2, 3));
        assertEquals("000123", linha.substring(3, 9));
        // Price 12.345 becomes 001235: it is kept to two decimals, rounded up at the third, and
        // zero-padded to six digits.
        assertEquals("001235", linha.substring(9, 15));
        // validade não informada vira 30 dias
        assertEquals("030", linha.substring(15, 18));
        assertEquals("QUEIJO MINAS", linha.substring(18, 68).trim());
        // sem texto extra, imagem nem informação nutricional: chaves zeradas
        assertEquals("000000" + "0000" + "000000", linha.substring(68, 84));
    }
}
