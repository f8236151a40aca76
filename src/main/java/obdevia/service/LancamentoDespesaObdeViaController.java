/*
 * Controller contract used by DespesaAutomaticaEntradaService: it receives the helper window, then
 * runs rule 1 or 2 with invoice data, and its boolean result marks the posting as prepared.
 */
package obdevia.service;

import norvotor.ui.util.JanelaAuxiliar;

import fiscal.nfe.Duplicata;

import java.math.BigDecimal;
import java.util.ArrayList;

public interface LancamentoDespesaObdeViaController {

    void setJanelaAuxiliar(JanelaAuxiliar janelaAuxiliar);

    boolean obdeViaRegra1(BigDecimal valorNotaFiscal, String fantasia, String nota, ArrayList<Duplicata> duplicatas);

    boolean obdeViaRegra2(BigDecimal valorNotaFiscal, String fantasia, String nota, ArrayList<Duplicata> duplicatas);
}
