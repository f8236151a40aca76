/*
 * Writes a document line by line to a GenericPrinter, choosing the reader by the entry's print
 * target. Cash closing and sangria go through a LeituraXMLFechamentoCX adapter without a header,
 * while duplicates and all other targets get cabecalho first. Each branch that returns normally is
 * followed by printer.imprimir.
 */
package impressao.service;

import core.permissao.ParametrosImpressora;

import impressao.caixa.LeituraXMLFechamentoCX;
import impressao.legacy.DuplicataXmlParser;
import impressao.model.AlvoImpressao;
import impressao.model.ImpressaoEntrada;
import impressao.service.impl.GenericPrinter;

public final class ImpressaoGenericaService {

    private ImpressaoGenericaService() {
    }

    public static void imprimir(ImpressaoEntrada entrada, GenericPrinter printer) throws Exception {
        switch (entrada.getAlvoImpressao()) {
            case FECHAMENTO_CAIXA -> imprimirMovimentoCaixa(entrada.getXml(), printer, true);
            case SANGRIA -> imprimirMovimentoCaixa(entrada.getXml(), printer, false);
            case DUPLICATA_COMPROVANTE, DUPLICATA_RENEGOCIADA -> {
                printer.cabecalho();
                // Only renegotiated duplicates carry the promissory-note observation from
                // ParametrosImpressora; a receipt duplicate gets an empty string.
                String observacao = entrada.getAlvoImpressao() == AlvoImpressao.DUPLICATA_RENEGOCIADA
                        ? ParametrosImpressora.getObservacaoCarnePromissoria() : "";
                new DuplicataXmlParser(entrada.getXml()).ler(printer, observacao);
            }
            default -> {
                printer.cabecalho();
                // Every other target is read by OrcamentoXmlParser, with the title PEDIDO only for
                // PEDIDO and a null title otherwise.
                String tituloDocumento = entrada.getAlvoImpressao() == AlvoImpressao.PEDIDO
                        ? "PEDIDO"
                        : null;
                new OrcamentoXmlParser(entrada.getXml(), tituloDocumento).ler(printer);
            }
        }
        printer.imprimir();
    }

    private static void imprimirMovimentoCaixa(String xml, GenericPrinter printer, boolean fechamento)
            throws Exception {
        // The adapter routes the reader's output to the printer, sending plain text to linha and
        // two-part text to linhaJustificada.
        LeituraXMLFechamentoCX leitura = new LeituraXMLFechamentoCX() {
            @Override
            public void imprimir(String texto) {
                printer.linha(texto);
            }

            @Override
            public void imprimirJustificado(String texto1, String texto2) {
                printer.linhaJustificada(texto1, texto2);
            }
        };
        // The flag is true for FECHAMENTO_CAIXA and false for SANGRIA, as set in the switch above.
        leitura.imprimirXML(fechamento, xml);
    }
}
