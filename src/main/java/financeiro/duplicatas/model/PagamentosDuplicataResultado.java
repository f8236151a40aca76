/*
 * List of payments plus eight column totals that addPagamento keeps in step with the list. Totals
 * change only there, so rows added through getPagamentos().add or removed from that list are not
 * reflected. creditoLoja is not totaled.
 */
package financeiro.duplicatas.model;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class PagamentosDuplicataResultado {
    private final List<PagamentoDuplicataModel> pagamentos = new ArrayList<>();
    private BigDecimal valorOriginal = BigDecimal.ZERO;
    private BigDecimal acrescimo = BigDecimal.ZERO;
    private BigDecimal desconto = BigDecimal.ZERO;
    private BigDecimal valorLiquido = BigDecimal.ZERO;
    private BigDecimal dinheiro = BigDecimal.ZERO;
    private BigDecimal cartao = BigDecimal.ZERO;
    private BigDecimal banco = BigDecimal.ZERO;
    private BigDecimal emHaver = BigDecimal.ZERO;

    public List<PagamentoDuplicataModel> getPagamentos() {
        return pagamentos;
    }

    /**
     * The row is appended before any sums are touched, then each amount is added. The getters
     * never return null, since the payment's setters map null to zero. Example: adding rows with
     * net values 100.00 and 50.00 leaves valorLiquido at 150.00. A null pagamento is appended and
     * then throws at the first getter.
     */
    public void addPagamento(PagamentoDuplicataModel pagamento) {
        pagamentos.add(pagamento);
        valorOriginal = valorOriginal.add(pagamento.getValorOriginal());
        acrescimo = acrescimo.add(pagamento.getAcrescimo());
        desconto = desconto.add(pagamento.getDesconto());
        valorLiquido = valorLiquido.add(pagamento.getValorLiquido());
        dinheiro = dinheiro.add(pagamento.getDinheiro());
        cartao = cartao.add(pagamento.getCartao());
        banco = banco.add(pagamento.getBanco());
        emHaver = emHaver.add(pagamento.getEmHaver());
    }

    public BigDecimal getValorOriginal() {
        return valorOriginal;
    }

    public BigDecimal getAcrescimo() {
        return acrescimo;
    }

    public BigDecimal getDesconto() {
        return desconto;
    }

    public BigDecimal getValorLiquido() {
        return valorLiquido;
    }

    public BigDecimal getDinheiro() {
        return dinheiro;
    }

    public BigDecimal getCartao() {
        return cartao;
    }

    public BigDecimal getBanco() {
        return banco;
    }

    public BigDecimal getEmHaver() {
        return emHaver;
    }
}
