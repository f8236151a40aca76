/*
 * Loads the employees flagged as sellers (vendedor = 1), ordered by name, into an observable list
 * of Vendendor objects. Database errors are not caught here and propagate to the caller.
 */
package pdv.vendendor.dao;

import conexao.ConexaoBD;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import pdv.vendendor.model.Vendendor;

public class VendendorDAO {

    public ObservableList<Vendendor> retornaVendedor() throws Exception {
        ObservableList<Vendendor> lista = FXCollections.observableArrayList();

        String SQL = "select id_funcionario, nome from tbl_funcionario where vendedor = 1 order by nome\n";

        // Try-with-resources closes the result set, statement and connection in reverse order,
        // even when reading a row throws.
        try (Connection cx = new ConexaoBD().conexao_2;
                PreparedStatement ps = cx.prepareStatement(SQL);
                ResultSet rs = ps.executeQuery()) {

            // A query with no matching rows yields an empty list, not null.
            while (rs.next()) {
                Vendendor vendendor = new Vendendor();

                vendendor.setIdFuncionario(rs.getInt("id_funcionario"));
                vendendor.setNomeVendendor(rs.getString("nome"));

                lista.add(vendendor);
            }
        }
        return lista;
    }
}
