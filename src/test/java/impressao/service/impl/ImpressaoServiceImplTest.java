/*
 * Exercises three static helpers of ImpressaoServiceImpl without printing anything. One chooses
 * the template path for a target and sheet format, one decides whether continuous height applies,
 * and one renames receipt XML elements before a report reads them.
 */
package impressao.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import impressao.model.AlvoImpressao;
import impressao.model.DestinoImpressao;
import impressao.model.FormatoFolha;
import impressao.model.ImpressaoEntrada;

import org.junit.jupiter.api.Test;

class ImpressaoServiceImplTest {

    @Test
    void modeloSegueAlvoEFormato() {
        // Each target and format pair resolves to its own .jasper path under /ireport.
        assertEquals("/ireport/Orcamento57.jasper",
                ImpressaoServiceImpl.resolverTemplate(AlvoImpressao.ORCAMENTO, FormatoFolha.CUPOM_57));
        assertEquals("/ireport/CupomNaoFiscaA4.jasper",
                ImpressaoServiceImpl.resolverTemplate(AlvoImpressao.PEDIDO, FormatoFolha.A4));
        assertEquals("/ireport/DanfeNFCe71.jasper",
                ImpressaoServiceImpl.resolverTemplate(AlvoImpressao.CUPOM_FISCAL, FormatoFolha.CUPOM_71));
        // A pair with no template, COZINHA on CUPOM_80, is refused with IllegalArgumentException
        // instead of falling back to another file.
        assertThrows(IllegalArgumentException.class,
                () -> ImpressaoServiceImpl.resolverTemplate(AlvoImpressao.COZINHA, FormatoFolha.CUPOM_80));
    }

    @Test
    void alturaContinuaSoNaImpressaoDiretaDeCupom() {
        // PEDIDO on CUPOM_80 with DIRETA gives true; switching only the destination to PDF, or
        // only the target to ORDEM_SERVICO, gives false.
        assertTrue(ImpressaoServiceImpl.usarAlturaContinua(
                new ImpressaoEntrada("", AlvoImpressao.PEDIDO, FormatoFolha.CUPOM_80, DestinoImpressao.DIRETA)));
        assertFalse(ImpressaoServiceImpl.usarAlturaContinua(
                new ImpressaoEntrada("", AlvoImpressao.PEDIDO, FormatoFolha.CUPOM_80, DestinoImpressao.PDF)));
        assertFalse(ImpressaoServiceImpl.usarAlturaContinua(
                new ImpressaoEntrada("", AlvoImpressao.ORDEM_SERVICO, FormatoFolha.CUPOM_80, DestinoImpressao.DIRETA)));
    }

    @Test
    void xmlDoComprovanteRecebeOsNomesDosModelos() {
        // Both the root prefix and the nested prefix change from impressao.compxml to CompXml,
        // including in self-closing tags.
        String xml = "<impressao.compxml.Comprovante><impressao.compxml.Dup/></impressao.compxml.Comprovante>";
        assertEquals("<CompXml.Comprovante><CompXml.Dup/></CompXml.Comprovante>",
                ImpressaoServiceImpl.normalizarXmlComprovanteDuplicata(xml));
    }
}
