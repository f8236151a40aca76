/*
 * Checks EntregaService.validarCadastro against a fixed day. It accepts a delivery for that day
 * with classified items, and rejects a past date, an item left unclassified, and two items with
 * the same stock id, each with its own message.
 */
package operacional.entrega.service;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalTime;
import java.util.List;

import operacional.entrega.model.CadastroEntrega;
import operacional.entrega.model.EnderecoEntrega;
import operacional.entrega.model.ItemEntregaCadastro;
import operacional.entrega.model.ItemPedidoEntrega;

import org.junit.jupiter.api.Test;

class EntregaServiceTest {

    /**
     * Passed in as today, so the results never depend on the clock.
     */
    private static final LocalDate HOJE = LocalDate.of(2026, 3, 10);

    /**
     * Each item is 4 units of the same product. A null paraEntrega leaves its quantity
     * unclassified.
     */
    private static ItemEntregaCadastro item(int idEstoque, String paraEntrega) {
        ItemEntregaCadastro item = new ItemEntregaCadastro(new ItemPedidoEntrega(idEstoque, 5, "5", "CADEIRA",
                new BigDecimal("4"), BigDecimal.ZERO, new BigDecimal("4")));
        if (paraEntrega != null) {
            item.definirParaEntrega(new BigDecimal(paraEntrega));
        }
        return item;
    }

    /**
     * Address, time window 08:00 to 12:00 and customer 12 are fixed; only the date and the items
     * vary.
     */
    private static CadastroEntrega cadastro(LocalDate data, List<ItemEntregaCadastro> itens) {
        EnderecoEntrega endereco = new EnderecoEntrega(null, true, "Obra", "01234-567", "Rua A", "10", "",
                "Centro", "Campinas", "sp", "", "", "");
        return new CadastroEntrega(12, endereco, true, data, LocalTime.of(8, 0), LocalTime.of(12, 0), 1, "",
                itens);
    }

    @Test
    void entregaSoEhCadastradaComDataFuturaETodaQuantidadeClassificada() {
        // A delivery dated today itself is accepted.
        assertDoesNotThrow(() -> EntregaService.validarCadastro(cadastro(HOJE, List.of(item(1, "3"))), 7, HOJE));

        IllegalArgumentException passado = assertThrows(IllegalArgumentException.class,
                () -> EntregaService.validarCadastro(cadastro(HOJE.minusDays(1), List.of(item(1, "3"))), 7, HOJE));
        assertEquals("A data da entrega deve ser hoje ou uma data futura.", passado.getMessage());

        // The second item has no quantity set for delivery, so the product's quantity counts as
        // not fully classified.
        IllegalArgumentException semDestino = assertThrows(IllegalArgumentException.class,
                () -> EntregaService.validarCadastro(cadastro(HOJE, List.of(item(1, "3"), item(2, null))), 7, HOJE));
        assertEquals("Classifique toda a quantidade disponível do produto CADEIRA.", semDestino.getMessage());

        // Stock id 1 appears twice; this is rejected even though each item alone would pass.
        IllegalArgumentException duplicado = assertThrows(IllegalArgumentException.class,
                () -> EntregaService.validarCadastro(cadastro(HOJE, List.of(item(1, "3"), item(1, "4"))), 7, HOJE));
        assertEquals("Há itens duplicados no planejamento da entrega.", duplicado.getMessage());
    }
}
