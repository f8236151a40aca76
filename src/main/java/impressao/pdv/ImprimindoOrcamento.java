/*
 * Sends a quote XML to Imprimir with the ORCAMENTO target, either printing it through imprimirNoFx
 * with an empty after-print callback or generating the file as GerarArquivo says.
 */
package impressao.pdv;

import impressao.model.AlvoImpressao;
import impressao.model.GerarArquivo;
import impressao.model.ParametroImpressao;
import impressao.service.Imprimir;

import java.awt.Frame;

/**
 * Impressão de orçamento/pedido a partir das telas Swing, pelo mesmo caminho de Imprimir.
 */
public class ImprimindoOrcamento {

    /**
     * Impressão sem título de janela.
     */
    public ImprimindoOrcamento(String xml) {
        this(null, xml, "");
    }

    public ImprimindoOrcamento(Frame parent, String xml, String titulo) {
        ParametroImpressao p = new ParametroImpressao(AlvoImpressao.ORCAMENTO, xml);
        p.setTitulo(titulo);
        Imprimir.imprimirNoFx(titulo, p, () -> { });
    }

    /**
     * Salva o orçamento em PDF (Orcamento.pdf na pasta do sistema) e o abre quando pedido.
     */
    public ImprimindoOrcamento(String xml, boolean abrir) throws Exception {
        ParametroImpressao p = new ParametroImpressao(AlvoImpressao.ORCAMENTO, xml);
        p.setGerarArquivo(abrir ? GerarArquivo.GERAR_ABRIR : GerarArquivo.GERAR_NAO_ABRIR);
        // The Imprimir instance is not kept; the file is generated as a side effect of
        // constructing it, and its exceptions pass to the caller.
        new Imprimir(p);
    }
}
