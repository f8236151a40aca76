/*
 * Loads one equipment record by id through a JDBC connection owned by the caller, and maps the row
 * into an EquipamentoObj. Joins to the type and brand tables return their description and name as
 * text. Only the statement and result set are closed here; the connection is left open.
 */
package cadastro.os.novaOS.dao;

import cadastro.equipamento_veiculo.equipamento.model.EquipamentoObj;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Leitura do equipamento relacionado à OS.
 */
public class EquipamentoOsDao {

    public EquipamentoObj buscarPorId(Connection conexao, String idEquipamento) throws SQLException {
        // A null or blank id returns null without touching the database.
        if (idEquipamento == null || idEquipamento.isBlank()) {
            return null;
        }

        String sql = "SELECT e.id_equipamento, t.descricao AS tipo, m.nome AS marca, "
                + "e.modelo, e.imei, e.senha FROM tbl_equipamento e "
                + "INNER JOIN tbl_tipo_equipamento t ON t.id_equipamento = e.id_tipo_equipamento "
                + "INNER JOIN tbl_marca_equipamento m ON m.id_marca_equipamento = e.id_marca_equipamento "
                + "WHERE e.id_equipamento = ?";

        try (PreparedStatement ps = conexao.prepareStatement(sql)) {
            // The id is parsed as an int, so non-numeric text throws NumberFormatException.
            ps.setInt(1, Integer.parseInt(idEquipamento));
            try (ResultSet rs = ps.executeQuery()) {
                // Returns null when no row matches. Because the joins are inner joins, this also
                // happens when the type or brand row is absent.
                if (!rs.next()) {
                    return null;
                }
                EquipamentoObj equipamento = new EquipamentoObj();
                equipamento.setIdEquipamento(rs.getString("id_equipamento"));
                equipamento.setTipo(rs.getString("tipo"));
                equipamento.setMarca(rs.getString("marca"));
                equipamento.setModelo(rs.getString("modelo"));
                equipamento.setImei(rs.getString("imei"));
                equipamento.setSenha(rs.getString("senha"));
                return equipamento;
            }
        }
    }
}
