/*
 * Only forwards the receipt to the superclass constructor; every behaviour is inherited unchanged.
 */
package tef;

import impressao.model.ComprovanteTef;
import impressao.service.ImprimirTEFService;

/**
 * Impressão das vias de um comprovante TEF; o trabalho é o de ImprimirTEFService.
 */
public class ImprimirTEF extends ImprimirTEFService {

    public ImprimirTEF(ComprovanteTef tef) {
        super(tef);
    }
}
