/*
 * Builds the print parameters for a cash report and hands them to Imprimir.imprimirNoFx; all work
 * happens in the constructor.
 */
package impressao.caixa;

import impressao.model.AlvoImpressao;
import impressao.model.ParametroImpressao;
import impressao.service.Imprimir;

import java.awt.Frame;

/**
 * Impressão do fechamento de caixa ou da sangria a partir das telas Swing.
 */
public class ImprimindoFechamento {

    public ImprimindoFechamento(Frame parent, String xml, String titulo, boolean fechamento) {
        // The flag picks the target: true for closing, false for withdrawal.
        ParametroImpressao p = new ParametroImpressao(
                fechamento ? AlvoImpressao.FECHAMENTO_CAIXA : AlvoImpressao.SANGRIA, xml);
        p.setTitulo(titulo);
        // An empty callback is passed, so no follow-up action is attached.
        Imprimir.imprimirNoFx(titulo, p, () -> { });
    }
}
