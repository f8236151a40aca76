/*
 * Lombok bean for one listed duplicate; its due date stays text and must be parsed before any date
 * arithmetic.
 */
package financeiro.duplicatas.model;

import java.math.BigDecimal;

import lombok.Getter;
import lombok.Setter;

/** Duplicata listada na baixa ou na renegociacao; vencimento como texto dd/MM/yyyy. */
@Getter
@Setter
public class DuplicataBaixaItemModel {
    private int duplicata;
    private String vencimento;
    private BigDecimal valor;
    private String observacao;
}
