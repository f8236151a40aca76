/*
 * Lombok bean for one renegotiation record with its client, amount, time and operator.
 */
package financeiro.duplicatas.model;

import java.math.BigDecimal;
import java.time.LocalDateTime;

import lombok.Getter;
import lombok.Setter;

/** Renegociacao de duplicatas registrada em tbl_recpospago (status 2). */
@Getter
@Setter
public class RenegociacaoDuplicataModel {
    private int id;
    private String cliente;
    private String cpf;
    private LocalDateTime dataHora;
    private BigDecimal valor;
    private String funcionario;
    private String duplicata;

    /** Filtro ja normalizado contra cliente, CPF/CNPJ e funcionario. */
    public boolean contemNormalizado(String filtro) {
        // Searches only cliente, cpf and funcionario; valor and duplicata are not matched.
        return DuplicataReceberModel.contem(filtro, cliente, cpf, funcionario);
    }
}
