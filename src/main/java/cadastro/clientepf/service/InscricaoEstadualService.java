/*
 * Wraps IncricaoEstadualDAO to load a client's state registrations and a state's municipalities,
 * and rejects a state registration that is blank or already stored.
 */
package cadastro.clientepf.service;

import cadastro.clientepf.dao.IncricaoEstadualDAO;
import cadastro.clientepf.model.IEClientePF;

import java.sql.SQLException;
import java.util.ArrayList;

public class InscricaoEstadualService {
    IncricaoEstadualDAO dao = new IncricaoEstadualDAO();

    public ArrayList<IEClientePF> carregarTabelaEnderecos(int idClientePF) throws SQLException {
        return dao.carregarTabelaEnderecos(idClientePF);
    }

    public ArrayList<String> carregarMunicipio(String uf) throws SQLException {
        return dao.carregarMunicipio(uf);
    }

    public void validarInscricaoEstadual(String ie) throws Exception {
        if(ie == null || ie.isBlank()) {
            throw new Exception("Campo INSCRIÇÃO ESTADUAL é obrigatório.");
        }

        // Runs only after the blank check, so this query never receives null or blank text.
        if(dao.existeInscricaoEstadual(ie)) {
            throw new Exception("Inscrição estadual já cadastrada.");
        }

    }


}
