/*
 * Lombok bean pairing a client's credit amount with the note from that client's record.
 */
package financeiro.duplicatas.model;

import java.math.BigDecimal;

import lombok.Getter;
import lombok.Setter;

/** Credito pos-pago e observacao do cadastro do cliente, mostrados na baixa de duplicatas. */
@Getter
@Setter
public class ClienteCreditoObsModel {
    private BigDecimal credito;
    private String observacao;
}
