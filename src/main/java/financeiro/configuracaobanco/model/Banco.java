/*
 * Single-field Lombok bean carrying one bank name as plain text.
 */
package financeiro.configuracaobanco.model;

import lombok.Getter;
import lombok.Setter;

/** Banco cadastrado em tbl_banco, pelo nome. */
@Getter
@Setter
public class Banco {
    private String banco;
}
