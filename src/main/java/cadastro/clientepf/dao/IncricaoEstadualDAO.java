/*
 * Serves the state-registration (IE) editing of an individual client: it lists the client's IE
 * address rows, lists the municipalities of a UF, and checks whether an IE number is already
 * stored. Each method opens its own connection from ConexaoBD and returns plain Java lists or a
 * boolean.
 */
package cadastro.clientepf.dao;

import cadastro.clientepf.model.IEClientePF;

import conexao.ConexaoBD;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

public class IncricaoEstadualDAO {
    /**
     * Returns the client's IE rows with their database ids; ids of zero or below return an empty
     * list without touching the database.
     */
    public ArrayList<IEClientePF> carregarTabelaEnderecos(int idClientePF) throws SQLException {
        ArrayList<IEClientePF> lista = new ArrayList<>();
        if (idClientePF <= 0) {
            return lista;
        }
        ConexaoBD conexao;
        PreparedStatement ps;
        conexao = new ConexaoBD();
        try (Connection cx = conexao.conexao_2) {
            // Only rows linked to this client are read; an id with no IE rows gives an empty list,
            // not an error.
            ps = cx.prepareStatement("SELECT * FROM tbl_clientepf_ie WHERE id_clientepf = ?");
            ps.setInt(1, idClientePF);
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                IEClientePF ie = new IEClientePF();
                ie.setIe(rs.getString("ie"));
                ie.setLogradouro(rs.getString("logradouro"));
                ie.setNumero(rs.getString("numero"));
                ie.setBairro(rs.getString("bairro"));
                ie.setCidade(rs.getString("cidade"));
                ie.setUf(rs.getString("uf"));
                ie.setCep(rs.getString("cep"));
                ie.setComplemento(rs.getString("complemento"));
                ie.setId(rs.getInt("id_clientepf_ie"));
                lista.add(ie);
            }
        }
        return  lista;
    }
    
    /**
     * Returns the municipalities of the UF in a new list; a null or blank UF returns an empty list
     * without querying.
     */
    public ArrayList<String> carregarMunicipio(String uf) throws SQLException {
        ArrayList<String> municipios = new ArrayList<>();
        if (uf == null || uf.isBlank()) {
           return municipios;
        }
        ConexaoBD conexao;
        PreparedStatement ps;
        conexao = new ConexaoBD();
        try (Connection cx = conexao.conexao_2) {
            ps = cx.prepareStatement("SELECT municipio FROM inf_ibge WHERE uf = ?");
            ps.setString(1, uf);
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                municipios.add(rs.getString("municipio"));
            }
        }
        return municipios;
    }
    
    /**
     * Returns whether any IE row, for any client, already holds this number.
     */
    public boolean existeInscricaoEstadual(String ie) throws SQLException {
        // A null or blank IE reports true, the same result as a number that is already taken, and
        // no query runs.
        if (ie == null || ie.isBlank()) {
            return true;
        }
        ConexaoBD conexao;
        PreparedStatement ps;
        conexao = new ConexaoBD();
        try (Connection cx = conexao.conexao_2) {
            ps = cx.prepareStatement("SELECT 1 FROM tbl_clientepf_ie WHERE ie = ?");
            ps.setString(1, ie);
            ResultSet rs = ps.executeQuery();
            // The client being edited is not excluded, so its own saved IE number also counts as
            // existing.
            return rs.next();
        }
    }
}
