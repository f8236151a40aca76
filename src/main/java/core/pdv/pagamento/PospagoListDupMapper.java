/*
 * Converts a post-paid result into one ListDup per installment, copying amount, due date and the
 * shared observation.
 */
package core.pdv.pagamento;

import core.carrinho.model.ListDup;

import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;

public final class PospagoListDupMapper {

    private PospagoListDupMapper() {
    }

    public static ArrayList<ListDup> paraListDup(ResultadoPospago resultado) {
        ArrayList<ListDup> duplicatas = new ArrayList<>();
        // A null result or a null installment list yields an empty, modifiable list rather than
        // null.
        if (resultado == null || resultado.getParcelas() == null) {
            return duplicatas;
        }

        int totalParcelas = resultado.getParcelas().size();

        for (ParcelaPospago parcela : resultado.getParcelas()) {
            ListDup duplicata = new ListDup();
            // Labels each entry as number over total: installment 2 of 3 becomes "2/3".
            duplicata.setParcela(parcela.getParcela() + "/" + totalParcelas);
            duplicata.setValor(parcela.getValor());
            // The due date becomes midnight in the JVM default time zone, so the stored Date
            // depends on the machine's zone.
            duplicata.setVencimento(Date.from(parcela.getVencimento()
                    .atStartOfDay(ZoneId.systemDefault())
                    .toInstant()));
            duplicata.setObs(resultado.getObservacao());
            duplicatas.add(duplicata);
        }

        return duplicatas;
    }
}
