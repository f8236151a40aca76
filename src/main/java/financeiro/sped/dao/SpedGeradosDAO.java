/*
 * Lists rows of the sped table, deletes them and marks them as validated, each call on a new
 * ConexaoBD connection that try-with-resources closes. carregar maps each row, newest id first,
 * onto a SpedGeradoModel and turns timestamps into LocalDateTime through toLocalDateTime.
 */
package financeiro.sped.dao;

import conexao.ConexaoBD;

import financeiro.sped.model.SpedGeradoModel;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

public class SpedGeradosDAO {

    public List<SpedGeradoModel> carregar() throws SQLException {
        List<SpedGeradoModel> lista = new ArrayList<>();
        try (Connection cx = new ConexaoBD().conexao_2;
             PreparedStatement ps = cx.prepareStatement("SELECT * FROM sped ORDER BY id DESC");
             ResultSet rs = ps.executeQuery()) {
            // Builds a fresh model per row; an empty table gives an empty list, never null.
            while (rs.next()) {
                SpedGeradoModel sped = new SpedGeradoModel();
                sped.setId(rs.getInt("id"));
                sped.setDataInicial(toLocalDateTime(rs.getTimestamp("data_inicial")));
                sped.setDataFinal(toLocalDateTime(rs.getTimestamp("data_final")));
                sped.setValidado(rs.getBoolean("validado"));
                sped.setArquivoTxt(rs.getString("arquivo_txt"));
                lista.add(sped);
            }
        }
        return lista;
    }

    /**
     * Deleting an id that does not exist affects no row and does not throw.
     */
    public void excluir(int id) throws SQLException {
        try (Connection cx = new ConexaoBD().conexao_2;
             PreparedStatement ps = cx.prepareStatement("DELETE FROM sped WHERE id = ?")) {
            ps.setInt(1, id);
            ps.execute();
        }
    }

    public void validar(int id) throws SQLException {
        try (Connection cx = new ConexaoBD().conexao_2;
             PreparedStatement ps = cx.prepareStatement("UPDATE sped SET validado = ? WHERE id = ?")) {
            // Only sets the flag to true; nothing here clears it.
            ps.setBoolean(1, true);
            ps.setInt(2, id);
            ps.execute();
        }
    }

    /**
     * Null timestamps stay null, so rows without a date map to a null field rather than throwing.
     */
    private LocalDateTime toLocalDateTime(Timestamp timestamp) {
        return timestamp == null ? null : timestamp.toLocalDateTime();
    }
}
