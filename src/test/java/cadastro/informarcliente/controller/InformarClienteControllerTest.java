/*
 * Exercises InformarClienteController.correspondeFiltro on one client: a name match regardless of
 * case, document and phone filters typed with punctuation, a blank filter that matches everything,
 * and no match for unrelated text, unrelated digits or a null client.
 */
package cadastro.informarcliente.controller;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cadastro.informarcliente.model.InformaCliente;

import org.junit.jupiter.api.Test;

class InformarClienteControllerTest {

    private static InformaCliente cliente() {
        InformaCliente cliente = new InformaCliente();
        cliente.setNome("Maria Souza");
        cliente.setCpfCnpj("52998224725");
        cliente.setTel1("11 3333-4444");
        cliente.setTel2("(11) 99999-8888");
        return cliente;
    }

    @Test
    void filtroAchaPorNomeDocumentoETelefone() {
        assertTrue(InformarClienteController.correspondeFiltro(cliente(), "souza"));
        // A formatted CPF matches the stored bare digits, and "(11) 99999" reduces to 1199999,
        // which is contained in the second phone, so both sides are compared as digits only.
        assertTrue(InformarClienteController.correspondeFiltro(cliente(), "529.982.247-25"));
        assertTrue(InformarClienteController.correspondeFiltro(cliente(), "(11) 99999"));
        // A filter of spaces only is treated as no filter and matches.
        assertTrue(InformarClienteController.correspondeFiltro(cliente(), "  "));
    }

    @Test
    void filtroSemLetraOuNumeroEmComumNaoAcha() {
        assertFalse(InformarClienteController.correspondeFiltro(cliente(), "joao"));
        assertFalse(InformarClienteController.correspondeFiltro(cliente(), "7777"));
        // A null client gives false instead of an exception.
        assertFalse(InformarClienteController.correspondeFiltro(null, "maria"));
    }
}
