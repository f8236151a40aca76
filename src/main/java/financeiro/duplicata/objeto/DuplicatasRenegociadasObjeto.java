/*
 * The amount is a BigDecimal while the due date stays text, so callers must parse the date before
 * any date arithmetic.
 */
package financeiro.duplicata.objeto;

import java.math.BigDecimal;

import lombok.Getter;
import lombok.Setter;

/** Duplicata escolhida para baixa ou renegociacao; o vencimento vem como texto dd/MM/yyyy. */
@Getter
@Setter
public class DuplicatasRenegociadasObjeto {
    private int duplicata;
    private BigDecimal valor;
    private String obs;
    private String vencimento;
    private String refPed;
}
