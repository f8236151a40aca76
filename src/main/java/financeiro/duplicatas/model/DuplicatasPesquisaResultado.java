/*
 * Result of a duplicata search: a mutable list of rows and a separate totals object. addDuplicata
 * only appends to the list and never touches the totals, so callers must feed
 * DuplicatasReceberTotais themselves.
 */
package financeiro.duplicatas.model;

import java.util.ArrayList;
import java.util.List;

public class DuplicatasPesquisaResultado {
    private final List<DuplicataReceberModel> duplicatas = new ArrayList<>();
    private final DuplicatasReceberTotais totais = new DuplicatasReceberTotais();

    public List<DuplicataReceberModel> getDuplicatas() {
        return duplicatas;
    }

    public void addDuplicata(DuplicataReceberModel duplicata) {
        duplicatas.add(duplicata);
    }

    public DuplicatasReceberTotais getTotais() {
        return totais;
    }
}
