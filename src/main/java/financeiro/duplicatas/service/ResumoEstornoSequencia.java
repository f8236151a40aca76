/*
 * Builds the Portuguese confirmation text shown before receipts are reversed, from a
 * PlanoSequencia and the client name. descreverSelecionado describes reversing only the plan's
 * root receipt and picks that item out of the plan's list. descrever lists every receipt in the
 * plan and sums their payments. Both format money with the pt-BR currency format and timestamps as
 * dd/MM/yyyy HH:mm, and neither touches the database.
 */
package financeiro.duplicatas.service;

import financeiro.duplicatas.dao.EstornoRecebimentoDuplicataDAO;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

public final class ResumoEstornoSequencia {

    /**
     * Holder of static methods only, so it cannot be instantiated.
     */
    private ResumoEstornoSequencia() {
    }

    public static String descreverSelecionado(
            EstornoRecebimentoDuplicataDAO.PlanoSequencia plano,
            String cliente) {
        // Finds the list item whose receipt number matches the plan's root. If the root is absent
        // from the list, an IllegalArgumentException is thrown, so the plan must include it.
        EstornoRecebimentoDuplicataDAO.ItemSequencia escolhido = plano.recebimentos().stream()
                .filter(i -> i.recebimento() == plano.recebimentoRaiz())
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException("Recebimento escolhido ausente."));
        NumberFormat moeda = NumberFormat.getCurrencyInstance(Locale.forLanguageTag("pt-BR"));
        // The pattern includes hours and minutes, so dataHora must carry a time of day or format
        // throws.
        DateTimeFormatter data = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm");
        // The closing paragraph depends on the plan. With one receipt or fewer and no recomposed
        // receipts, the text says the origin duplicates are reopened. A plan with, say, 3
        // receipts, or with any recomposed one, gets the recomposition wording instead.
        return "Será estornado TODO o recebimento nº " + escolhido.recebimento()
                + " de " + cliente + ".\n"
                + "Data: " + data.format(escolhido.dataHora()) + "\n"
                + "Duplicatas: " + escolhido.duplicatas() + "\n"
                + "Pagamento a reverter: " + moeda.format(escolhido.pago())
                + " (inclui crédito em loja).\n"
                + "Juros, multa e desconto deste recebimento também serão desfeitos.\n"
                + "Os outros recebimentos NÃO serão estornados. Seus pagamentos e comprovantes serão preservados.\n"
                + "O saldo voltará a pendente, descontando os pagamentos que continuam válidos, sem duplicar a dívida."
                + (plano.recebimentos().size() <= 1
                && plano.recebimentosRecompostos().isEmpty()
                ? "\nAs duplicatas de origem serão reabertas e os saldos gerados por este "
                + "recebimento serão cancelados."
                : "\nQuando já houve recebimentos posteriores, o saldo será recomposto "
                + "sem reabrir integralmente a dívida original; os títulos e ajustes "
                + "serão vinculados a este estorno.")
                + "\nSe desfazer os ajustes deixar valor pago a maior, o excedente ficará registrado como crédito em loja."
                + "\nMotivo, funcionário, data e valores serão registrados. Tudo ocorre em uma única transação."
                + "\nO estorno no sistema não cancela pagamentos na maquininha ou no banco.";
    }

    public static String descrever(EstornoRecebimentoDuplicataDAO.PlanoSequencia plano, String cliente) {
        NumberFormat moeda = NumberFormat.getCurrencyInstance(Locale.forLanguageTag("pt-BR"));
        DateTimeFormatter data = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm");
        // The heading is singular or plural depending on whether the plan holds more than one
        // receipt, and both forms name the root receipt number.
        StringBuilder aviso = new StringBuilder(
                plano.recebimentos().size() > 1
                        ? "Será estornada TODA a sequência iniciada no recebimento nº "
                        : "Será estornado TODO o recebimento nº ")
                .append(plano.recebimentoRaiz()).append(" de ").append(cliente).append(".\n");
        if (plano.recebimentos().size() > 1) {
            aviso.append("Ordem do estorno: dos recebimentos posteriores até o original.\n");
        }
        // The running total of paid amounts is kept as BigDecimal so summing does not lose cents.
        // For example, items paying 100.00 and 50.00 give R$ 150,00 in the total line.
        BigDecimal pago = BigDecimal.ZERO;
        for (EstornoRecebimentoDuplicataDAO.ItemSequencia item : plano.recebimentos()) {
            // Each receipt gets its own block in list order. emHaver is printed per item but,
            // unlike pago, is not added to any total.
            aviso.append("\nRecebimento nº ").append(item.recebimento()).append(" — ")
                    .append(data.format(item.dataHora())).append("\nDuplicatas: ")
                    .append(item.duplicatas()).append("\nPago: ").append(moeda.format(item.pago()))
                    .append(" | Em haver: ").append(moeda.format(item.emHaver())).append("\n");
            pago = pago.add(item.pago());
        }
        // The closing lines are fixed text, the same for any plan; only the formatted total
        // varies.
        aviso.append("\nTotal dos pagamentos a reverter no sistema: ").append(moeda.format(pago))
                .append(" (inclui crédito em loja).")
                .append("\nSerão desfeitos os recebimentos inteiros, inclusive outros títulos recebidos juntos.")
                .append("\nAs duplicatas de origem voltarão a pendentes; parcelas geradas pela sequência serão canceladas.")
                .append("\nOs saldos em haver não são somados novamente. Os valores serão revertidos no caixa atual.")
                .append("\nTudo será feito em uma única operação: se uma etapa falhar, nenhuma será efetivada.")
                .append("\nRecebimentos antigos: reabertura pelo valor nominal e vencimento registrados, sem inventar detalhes anteriores à baixa.")
                .append("\nO estorno no sistema não cancela pagamentos na maquininha ou no banco.");
        return aviso.toString();
    }
}
