/*
 * Checks how ImpressaoConfigProvider turns the global printer parameter string parametro2 into an
 * ImpressaoEntrada for each print target, passing the XML through unchanged. The parameter is
 * static state in ParametrosImpressora, so each test sets it before calling montarEntrada. The
 * after-each hook resets it to null so no test sees another's value.
 */
package impressao.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import core.permissao.ParametrosImpressora;

import impressao.model.AlvoImpressao;
import impressao.model.DestinoImpressao;
import impressao.model.FormatoFolha;
import impressao.model.ImpressaoEntrada;
import impressao.model.ParametroImpressao;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class ImpressaoConfigProviderTest {

    /**
     * One provider serves a whole test; it reads parametro2 at call time, so changing the
     * parameter between two calls in the same test changes the second result.
     */
    private final ImpressaoConfigProvider provider = new ImpressaoConfigProvider();

    @AfterEach
    void limpar() {
        ParametrosImpressora.setParametro2(null);
    }

    private ImpressaoEntrada entrada(AlvoImpressao alvo) {
        return provider.montarEntrada(new ParametroImpressao(alvo, "<xml/>"));
    }

    @Test
    void cadaAlvoLeSuasPosicoesDoParametro2() {
        // One string feeds every target, and each target reads its own part of it, so PEDIDO,
        // CUPOM_FISCAL and DUPLICATA_RENEGOCIADA get different destinations and formats from the
        // same value.
        ParametrosImpressora.setParametro2("12300012322");
        ImpressaoEntrada pedido = entrada(AlvoImpressao.PEDIDO);
        assertEquals(DestinoImpressao.DIALOGO_SISTEMA, pedido.getDestino());
        assertEquals(FormatoFolha.A4, pedido.getFormato());
        assertEquals("<xml/>", pedido.getXml());

        ImpressaoEntrada cupom = entrada(AlvoImpressao.CUPOM_FISCAL);
        assertEquals(DestinoImpressao.NAO_IMPRIMIR, cupom.getDestino());
        assertEquals(FormatoFolha.CUPOM_57, cupom.getFormato());

        ImpressaoEntrada renegociada = entrada(AlvoImpressao.DUPLICATA_RENEGOCIADA);
        assertEquals(DestinoImpressao.PDF, renegociada.getDestino());
        assertEquals(FormatoFolha.A4, renegociada.getFormato());
    }

    @Test
    void layoutDaOrdemDeServicoERemapeado() {
        // The two strings differ only in their last digit: 2 yields CUPOM_71 for the service
        // order, and 3 yields A4.
        ParametrosImpressora.setParametro2("000012");
        ImpressaoEntrada os = entrada(AlvoImpressao.ORDEM_SERVICO);
        assertEquals(DestinoImpressao.DIALOGO_SISTEMA, os.getDestino());
        assertEquals(FormatoFolha.CUPOM_71, os.getFormato());
        ParametrosImpressora.setParametro2("000003");
        assertEquals(FormatoFolha.A4, entrada(AlvoImpressao.ORDEM_SERVICO).getFormato());
    }

    @Test
    void parametroCurtoOuInvalidoRecusaAImpressao() {
        // Each case expects IllegalArgumentException, so the provider refuses the print rather
        // than choosing a default destination.
        ParametrosImpressora.setParametro2("12");
        assertThrows(IllegalArgumentException.class, () -> entrada(AlvoImpressao.PEDIDO));
        ParametrosImpressora.setParametro2("1234");
        assertThrows(IllegalArgumentException.class, () -> entrada(AlvoImpressao.DUPLICATA_RENEGOCIADA));
        // A longer value is refused for PEDIDO as well.
        ParametrosImpressora.setParametro2("9100");
        assertThrows(IllegalArgumentException.class, () -> entrada(AlvoImpressao.PEDIDO));
    }
}
