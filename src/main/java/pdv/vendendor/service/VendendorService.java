/*
 * Wraps the DAO call for the seller list, printing any failure's message to standard error and
 * returning null instead of a list in that case, so callers must check for null.
 */
package pdv.vendendor.service;

import javafx.collections.ObservableList;

import pdv.vendendor.dao.VendendorDAO;
import pdv.vendendor.model.Vendendor;

public class VendendorService {
    private VendendorDAO dao = new VendendorDAO();

    public ObservableList<Vendendor> retornaVendedor() {
        try {
            return dao.retornaVendedor();
        } catch (Exception e) {
            System.err.println(e.getMessage());
            return null;
        }
    }
}
