/*
 * A plain Lombok bean with no logic; money is BigDecimal and dates are LocalDate, and
 * dataPagamento stays null unless it is set.
 */
package administrativo.boletolicenca.model;

import java.math.BigDecimal;
import java.time.LocalDate;

import lombok.Getter;
import lombok.Setter;

/**
 * Boleto da licença do sistema lido de tbl_boleto (BoletoLicensaDao); status é o texto de
 * pagostatus ("NÃO PAGO", "PAGO", ...).
 */
@Getter
@Setter
public class BoletoLicencaObjeto {
    private LocalDate vencimento;
    private LocalDate dataPagamento;
    private String nome;
    private BigDecimal valor;
    private String status;
    private String link;
    private String qrCode;
}
