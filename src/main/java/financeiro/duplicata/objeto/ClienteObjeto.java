/*
 * Groups one client's name and CPF with that client's duplicates.
 */
package financeiro.duplicata.objeto;

import java.util.ArrayList;

import lombok.Getter;
import lombok.Setter;

/** Cliente do relatorio de duplicatas por cliente, com as suas duplicatas. */
@Getter
@Setter
public class ClienteObjeto {
    private String nome;
    private String cpf;
    private ArrayList<DuplicataObjeto> duplicatas = new ArrayList<>();

    /**
     * Appends to the current list, which starts empty; setDuplicatas swaps in another list.
     */
    public void addDuplicata(DuplicataObjeto duplicata) {
        duplicatas.add(duplicata);
    }
}
