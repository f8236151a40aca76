/*
 * Lombok bean for one deleted-duplicate record that holds both its own id and the duplicate's id,
 * with text filtering delegated to DuplicataReceberModel.contem.
 */
package financeiro.duplicatas.model;

import java.math.BigDecimal;
import java.time.LocalDateTime;

import lombok.Getter;
import lombok.Setter;

/** Duplicata deletada, registrada em tbl_recpospago (status 3). */
@Getter
@Setter
public class DuplicataDeletadaModel {
    private int id;
    private int idDuplicata;
    private int idCliente;
    private String cliente;
    private String cpf;
    private LocalDateTime dataHora;
    private BigDecimal valorOriginal;
    private String funcionario;

    /** Filtro ja normalizado contra cliente, CPF/CNPJ e funcionario. */
    public boolean contemNormalizado(String filtro) {
        // Searches only cliente, cpf and funcionario; neither id field takes part.
        return DuplicataReceberModel.contem(filtro, cliente, cpf, funcionario);
    }
}
