/*
 * Single-field Lombok bean carrying the OFX org value as a raw string.
 */
package financeiro.conciliacao.model;

import lombok.Getter;
import lombok.Setter;

/** Identificacao do extrato OFX (SIGNONMSGSRSV1): a instituicao que o gerou. */
@Getter
@Setter
public class SignonMsgsRsV1 {
    private String org;
}
