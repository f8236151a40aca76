/*
 * Checks the static helpers of FuncaoTEF that turn a number into ParametrosOperacao values, and
 * checks that the constructor fails when the payment library cannot start. assertEquals against
 * new instances relies on ParametrosOperacao having value equality.
 */
package br.com.velmeno;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import br.com.velmeno.interop.PGWebLib;

import org.junit.jupiter.api.Test;

class FuncaoTEFTest {

    @Test
    void operacaoEscolheTipoFormaEParcelas() {
        // Three strings (type, form, installments) for each input number. Of the inputs tried,
        // only 3 gives a non-null installment value.
        assertEquals(new FuncaoTEF.ParametrosOperacao("2", "1", null), FuncaoTEF.parametrosOperacao(0));
        assertEquals(new FuncaoTEF.ParametrosOperacao("1", "1", null), FuncaoTEF.parametrosOperacao(1));
        assertEquals(new FuncaoTEF.ParametrosOperacao("4", "1", null), FuncaoTEF.parametrosOperacao(50));
        assertEquals(new FuncaoTEF.ParametrosOperacao("1", "4", "3"), FuncaoTEF.parametrosOperacao(3));
        assertEquals(new FuncaoTEF.ParametrosOperacao("8", "1", null), FuncaoTEF.parametrosOperacao(61));
    }

    @Test
    void creditoForaDe1a60ParcelasERecusado() {
        assertEquals(new FuncaoTEF.ParametrosOperacao("1", "1", null), FuncaoTEF.parametrosCredito(1));
        // parametrosCredito accepts 1 and rejects 0 and 61 with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> FuncaoTEF.parametrosCredito(0));
        assertThrows(IllegalArgumentException.class, () -> FuncaoTEF.parametrosCredito(61));
    }

    @Test
    void bibliotecaQueNaoIniciaEncerraComAMensagem() {
        String anterior = PGWebLib.LIB_NAME;
        // LIB_NAME is a mutable static; pointing it at a library that does not exist makes startup
        // fail. It is restored in finally.
        PGWebLib.LIB_NAME = "PGWebLibInexistente";
        try {
            IllegalStateException erro = assertThrows(IllegalStateException.class, () -> new FuncaoTEF(null, null, "", false));
            assertEquals("Erro ao iniciar a comunicação.", erro.getMessage());
        } finally {
            PGWebLib.LIB_NAME = anterior;
        }
    }
}
