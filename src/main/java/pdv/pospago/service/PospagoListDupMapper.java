/*
 * Turns each installment of a post-paid result into a ListDup duplicate, in list order, carrying
 * its "n/total" label, value, due date as a Date and the result's shared observation.
 */
package pdv.pospago.service;

import core.carrinho.model.ListDup;
import core.pdv.pagamento.ParcelaPospago;
import core.pdv.pagamento.ResultadoPospago;

import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;

public final class PospagoListDupMapper {

    private PospagoListDupMapper() {
    }

    public static ArrayList<ListDup> paraListDup(ResultadoPospago resultado) {
        ArrayList<ListDup> duplicatas = new ArrayList<>();
        // A null result or a null installment list gives an empty, mutable list rather than null.
        if (resultado == null || resultado.getParcelas() == null) {
            return duplicatas;
        }

        int totalParcelas = resultado.getParcelas().size();
        for (ParcelaPospago parcela : resultado.getParcelas()) {
            ListDup duplicata = new ListDup();
            // The label is the installment's own number over the list size, so the second of three
            // installments numbered 1 to 3 becomes "2/3".
            duplicata.setParcela(parcela.getParcela() + "/" + totalParcelas);
            duplicata.setValor(parcela.getValor());
            // The due day becomes midnight of that day in the JVM's default time zone.
            duplicata.setVencimento(Date.from(parcela.getVencimento()
                    .atStartOfDay(ZoneId.systemDefault())
                    .toInstant()));
            duplicata.setObs(resultado.getObservacao());
            duplicatas.add(duplicata);
        }
        return duplicatas;
    }
}
