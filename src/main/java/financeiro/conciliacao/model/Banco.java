/*
 * Lombok bean holding one bank account registered for reconciliation, with a generated getter and
 * setter for every field.
 */
package financeiro.conciliacao.model;

import lombok.Getter;
import lombok.Setter;

/** Conta bancaria cadastrada para a conciliacao (conc_banco). */
@Getter
@Setter
public class Banco {
    private int id;
    private String codBanco;
    private String banco;
    private String agencia;
    private String conta;
    private String controleExtrato;
}
