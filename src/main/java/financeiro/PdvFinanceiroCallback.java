package financeiro;

import javax.swing.JFrame;

/**
 * Ligacao do PDV com a baixa de duplicatas aberta a partir dele: o PDV guarda a janela de baixa
 * para devolver a ela o foco quando um dialogo do pagamento fecha.
 */
public interface PdvFinanceiroCallback {

    void setGridPagamento(JFrame gridPagamento);
}
