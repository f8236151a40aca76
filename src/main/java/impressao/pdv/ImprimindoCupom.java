/*
 * Turns a coupon XML and a funcao code into a ParametroImpressao and hands it to Imprimir. It
 * either prints through imprimirNoFx with aposImpressao as the after-print callback or saves a
 * PDF. Subclasses supply aposImpressao, and the PDF constructor never calls it.
 */
package impressao.pdv;

import impressao.model.AlvoImpressao;
import impressao.model.ParametroImpressao;
import impressao.service.Imprimir;

import java.awt.Desktop;
import java.awt.Frame;
import java.nio.file.Path;

/**
 * Impressão do cupom a partir das telas Swing. funcao 1 é o cupom não fiscal (pedido) e 2 o
 * cupom fiscal; aposImpressao roda depois da impressão, por exemplo para abrir a gaveta.
 */
public abstract class ImprimindoCupom {

    public ImprimindoCupom(String xml, int funcao) {
        this(null, xml, "", funcao);
    }

    public ImprimindoCupom(Frame parent, String xml, String titulo, int funcao) {
        ParametroImpressao p = new ParametroImpressao(alvo(funcao), xml);
        p.setTitulo(titulo);
        Imprimir.imprimirNoFx(titulo, p, this::aposImpressao);
    }

    /**
     * Salva o cupom em Pedido.pdf na pasta do sistema, que o envio por e-mail anexa, e o abre
     * quando pedido.
     */
    public ImprimindoCupom(String xml, int funcao, boolean abrir) throws Exception {
        Path arquivo = Imprimir.salvarPdf(new ParametroImpressao(alvo(funcao), xml), "Pedido.pdf");
        // Without Desktop support the PDF is still saved but not opened.
        if (abrir && Desktop.isDesktopSupported()) {
            Desktop.getDesktop().open(arquivo.toFile());
        }
    }

    /**
     * Only 2 selects the fiscal coupon; 1 and any other value, such as 0 or 3, fall back to
     * PEDIDO.
     */
    private static AlvoImpressao alvo(int funcao) {
        return funcao == 2 ? AlvoImpressao.CUPOM_FISCAL : AlvoImpressao.PEDIDO;
    }

    public abstract void aposImpressao();
}
