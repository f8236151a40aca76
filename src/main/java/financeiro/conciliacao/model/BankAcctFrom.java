/*
 * Lombok bean for the OFX account block; all four fields stay raw strings, with no parsing.
 */
package financeiro.conciliacao.model;

import lombok.Getter;
import lombok.Setter;

/** Conta bancaria do extrato OFX (BANKACCTFROM), com os valores como vieram do arquivo. */
@Getter
@Setter
public class BankAcctFrom {
    private String bankId;
    private String branchId;
    private String acctId;
    private String acctType;
}
