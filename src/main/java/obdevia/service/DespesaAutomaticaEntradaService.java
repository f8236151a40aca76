/*
 * Opens the expense-posting window for a stock entry's invoice and hands that window's controller
 * the invoice total, supplier name, an invoice label and the installments. abrirLancamento chooses
 * a rule number, and converterDuplicatas copies the entry's installments into the fiscal Duplicata
 * type. abrirJanelaLancamento then shows the FXML screen with a callback that runs
 * configurarLancamento, which injects the helper window and calls the rule method. For manual
 * entries, the callback's result is kept in an AtomicBoolean and checked after showFull returns,
 * so a screen that was never prepared ends in an exception.
 */
package obdevia.service;

import norvotor.ui.util.JanelaAuxiliar;

import obdevia.model.ObdeViaEModel;

import fiscal.nfe.Duplicata;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Function;

public class DespesaAutomaticaEntradaService {

    public void abrirLancamento(ObdeViaEModel obdeViaModel) throws Exception {
        // Uses a new JanelaAuxiliar; the overload below lets a caller pass its own.
        abrirLancamento(obdeViaModel, new JanelaAuxiliar());
    }

    public void abrirLancamento(ObdeViaEModel obdeViaModel, JanelaAuxiliar janelaAuxiliar) throws Exception {
        // Label passed to the controller: invoice number 123 gives "NF: 123".
        String nota = "NF: " + obdeViaModel.getNumeroNF();
        String fantasia = obdeViaModel.getFantasia();
        ArrayList<Duplicata> duplicatas = converterDuplicatas(obdeViaModel.getListaDuplicatas());

        // Entrada manual (sem XML) faz o lancamento conforme a regra selecionada na
        // propria tela. Importacao XML segue a regra global de automacao.
        boolean entradaManual = obdeViaModel.getEntradaXML() == null;
        int regraDespesa = entradaManual
                ? obdeViaModel.getRegraDespesa()
                : new ParametrosAutomacaoFornecedorDespesa().getRegraDespesa();

        // Rule 1 calls obdeViaRegra1 and rule 3 posts nothing. Any other value, including 2 or an
        // unexpected number, falls through to obdeViaRegra2.
        if (regraDespesa == 1) {
            abrirJanelaLancamento(janelaAuxiliar, entradaManual, controller ->
                    controller.obdeViaRegra1(
                            obdeViaModel.getValorNotaFiscal(), fantasia, nota, duplicatas));
            return;
        }

        if (regraDespesa == 3) {
            return;
        }

        abrirJanelaLancamento(janelaAuxiliar, entradaManual, controller ->
                controller.obdeViaRegra2(
                        obdeViaModel.getValorNotaFiscal(), fantasia, nota, duplicatas));
    }

    /**
     * Never returns null. A null input gives an empty list, so the controller always receives a
     * list. Only the installment number, due date and value are copied.
     */
    ArrayList<Duplicata> converterDuplicatas(ArrayList<obdevia.xml.Duplicata> duplicatasEntrada) {
        ArrayList<Duplicata> duplicatas = new ArrayList<>();

        if (duplicatasEntrada == null) {
            return duplicatas;
        }

        for (obdevia.xml.Duplicata duplicataEntrada : duplicatasEntrada) {
            Duplicata duplicata = new Duplicata();
            duplicata.setnDup(duplicataEntrada.getnDup());
            duplicata.setdVenc(duplicataEntrada.getdVenc());
            duplicata.setvDup(duplicataEntrada.getvDup());
            duplicatas.add(duplicata);
        }

        return duplicatas;
    }

    private void abrirJanelaLancamento(JanelaAuxiliar janelaAuxiliar,
                                       boolean exigirPreparacao,
                                       Function<LancamentoDespesaObdeViaController, Boolean> acao) throws Exception {

        // A null helper is replaced with a new one, so showFull always has a target.
        JanelaAuxiliar auxiliar = janelaAuxiliar == null
                ? new JanelaAuxiliar()
                : janelaAuxiliar;
        // Starts as true when preparation is not required, so XML imports pass the check below
        // even if the callback never runs or returns false.
        AtomicBoolean preparado = new AtomicBoolean(!exigirPreparacao);
        // The lambda receives the loaded controller object and stores configurarLancamento's
        // result in preparado.
        Object controller = auxiliar.showFull(
                "Lancamentos despesas",
                "/fxml/financeiro/despesa/JuncaoDespesaEBanco.fxml",
                carregado -> preparado.set(configurarLancamento(carregado, auxiliar, acao)));

        // Only manual entries are aborted. A null controller and an unprepared one get different
        // messages.
        if (exigirPreparacao && (controller == null || !preparado.get())) {
            throw new IllegalStateException(controller == null
                    ? "A tela financeira ja estava aberta e o lancamento nao foi preparado."
                    : "A tela financeira foi aberta, mas o lancamento nao foi preparado.");
        }
    }

    boolean configurarLancamento(Object controller,
                                 JanelaAuxiliar janelaAuxiliar,
                                 Function<LancamentoDespesaObdeViaController, Boolean> acao) {

        // Any other object, including null, makes this method throw instead of returning false.
        if (controller instanceof LancamentoDespesaObdeViaController lancamentoController) {
            lancamentoController.setJanelaAuxiliar(janelaAuxiliar);
            // Boolean.TRUE.equals treats a null result from the action as not prepared.
            return Boolean.TRUE.equals(acao.apply(lancamentoController));
        }

        throw new IllegalStateException("Tela de lancamento de despesa nao esta preparada para entrada de estoque.");
    }

}
