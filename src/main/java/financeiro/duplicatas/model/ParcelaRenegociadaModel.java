/*
 * Lombok bean for one new renegotiation installment; its due date is kept as text.
 */
package financeiro.duplicatas.model;

import java.math.BigDecimal;

import lombok.Getter;
import lombok.Setter;

/** Parcela nova de uma renegociacao; vencimento como texto dd/MM/yyyy. */
@Getter
@Setter
public class ParcelaRenegociadaModel {
    private int parcela;
    private String vencimento;
    private BigDecimal valor;
}
