/*
 * Builds a renegotiation of selected duplicatas into new monthly installments and passes it to
 * RenegociarDuplicataDao. carregarDuplicatasAntigas lists the old items, valorLiquido and
 * percentual compute the new total and rates, and gerarParcelas splits that total with the last
 * installment absorbing rounding. ajustarUltimaParcela can be called again after installments are
 * edited, and renegociar sends selection, installments and totals to the dao.
 */
package financeiro.duplicatas.service;

import norvotor.ui.metodos.Datas;

import financeiro.duplicata.objeto.DuplicatasRenegociadasObjeto;
import financeiro.duplicata.objeto.DuplicatasSeremRenegociadasObjeto;
import financeiro.duplicatas.dao.RenegociarDuplicataDao;
import financeiro.duplicatas.model.DuplicataBaixaItemModel;
import financeiro.duplicatas.model.DuplicataXmlImpressaoModel;
import financeiro.duplicatas.model.ParcelaRenegociadaModel;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class RenegociarDuplicataService {

    private final RenegociarDuplicataDao dao = new RenegociarDuplicataDao();

    public List<DuplicataBaixaItemModel> carregarDuplicatasAntigas(DuplicatasSeremRenegociadasObjeto selecionadas) {
        List<DuplicataBaixaItemModel> itens = new ArrayList<>();
        for (DuplicatasRenegociadasObjeto duplicata : selecionadas.getListaDuplicatas()) {
            DuplicataBaixaItemModel item = new DuplicataBaixaItemModel();
            item.setDuplicata(duplicata.getDuplicata());
            item.setVencimento(duplicata.getVencimento());
            item.setValor(duplicata.getValor());
            item.setObservacao(duplicata.getObs());
            itens.add(item);
        }
        return itens;
    }

    /**
     * The share is rounded up to cents, and the last installment is recomputed. 100 over 3 gives
     * 33.33333 → 33.34, 33.34 and 100 − 66.68 = 33.32. A count of zero makes the divide throw
     * ArithmeticException.
     */
    public List<ParcelaRenegociadaModel> gerarParcelas(BigDecimal valorLiquido, int quantidadeParcelas) {
        List<ParcelaRenegociadaModel> parcelas = new ArrayList<>();
        BigDecimal parcela = valorLiquido.divide(new BigDecimal(quantidadeParcelas), MathContext.DECIMAL32);
        Calendar cal = Calendar.getInstance();

        for (int i = 0; i < quantidadeParcelas; i++) {
            // The same Calendar is advanced once per installment, so due dates are one, two,
            // three… months from now. A start on the 31st clamps to a shorter month, and later
            // dates keep the clamped day.
            cal.add(Calendar.MONTH, 1);
            ParcelaRenegociadaModel item = new ParcelaRenegociadaModel();
            item.setParcela(i + 1);
            item.setVencimento(Datas.dataView(cal.getTime()));
            item.setValor(parcela.setScale(2, RoundingMode.UP));
            parcelas.add(item);
        }

        ajustarUltimaParcela(parcelas, valorLiquido);
        return parcelas;
    }

    /**
     * Sets the last installment to the total minus all the others. If the others already exceed
     * the total, the last one becomes negative. An empty list is left untouched.
     */
    public void ajustarUltimaParcela(List<ParcelaRenegociadaModel> parcelas, BigDecimal valorLiquido) {
        if (parcelas.isEmpty()) {
            return;
        }
        int ultimaLinha = parcelas.size() - 1;
        BigDecimal soma = BigDecimal.ZERO;
        for (int i = 0; i < ultimaLinha; i++) {
            soma = soma.add(parcelas.get(i).getValor());
        }
        parcelas.get(ultimaLinha).setValor(valorLiquido.subtract(soma));
    }

    /**
     * Nulls count as zero, and there is no interest term. Total 100, fee 2 and discount 5 give 97.
     */
    public BigDecimal valorLiquido(BigDecimal total, BigDecimal multa, BigDecimal desconto) {
        return valor(total).add(valor(multa)).subtract(valor(desconto));
    }

    /**
     * Returns a fraction with 7 significant digits. A null or zero total gives zero instead of
     * dividing.
     */
    public BigDecimal percentual(BigDecimal total, BigDecimal valor) {
        if (valor(total).compareTo(BigDecimal.ZERO) == 0) {
            return BigDecimal.ZERO;
        }
        return valor(valor).divide(total, MathContext.DECIMAL32);
    }

    public List<DuplicataXmlImpressaoModel> renegociar(DuplicatasSeremRenegociadasObjeto selecionadas,
            List<ParcelaRenegociadaModel> parcelas,
            BigDecimal totalDuplicatas,
            BigDecimal multa,
            BigDecimal desconto,
            BigDecimal valorLiquido) throws Exception {
        return dao.renegociar(selecionadas, parcelas, totalDuplicatas, multa, desconto, valorLiquido);
    }

    private BigDecimal valor(BigDecimal valor) {
        return valor == null ? BigDecimal.ZERO : valor;
    }
}
