/*
 * Lombok bean pairing an expense subgroup name with its group name.
 */
package financeiro.despesa.model;

import lombok.Getter;
import lombok.Setter;

/** Subgrupo de despesa com o nome do seu grupo. */
@Getter
@Setter
public class GrupoObjeto {
    private String grupo;
    private String subGrupo;
}
