/*
 * Lists and saves couriers in `tbl_entregador`. Each public method opens a connection, closes it
 * afterwards and delegates to a package-private overload that takes a `Connection`. `listar` does
 * a case-insensitive substring search over name, plate and vehicle, with active couriers first.
 * `salvar` inserts when the id is null and updates otherwise, returning the courier with its id
 * filled in.
 */
package operacional.entrega.dao;

import conexao.ConexaoBD;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import operacional.entrega.model.Entregador;

public class EntregadorDAO {

    public List<Entregador> listar(final String filtro) throws SQLException {
        try (Connection cx = new ConexaoBD().conexao_2) {
            return listar(cx, filtro);
        }
    }

    public Entregador salvar(final Entregador entregador) throws SQLException {
        try (Connection cx = new ConexaoBD().conexao_2) {
            return salvar(cx, entregador);
        }
    }

    List<Entregador> listar(final Connection cx, final String filtro) throws SQLException {
        // Name, plate and vehicle are joined with spaces and lower-cased, so one term can match
        // any of them regardless of case.
        final String sql = """
            SELECT id_entregador, nome, telefone, veiculo, placa, ativo
              FROM tbl_entregador
             WHERE LOWER(nome || ' ' || placa || ' ' || veiculo) LIKE ?
             ORDER BY ativo DESC, LOWER(nome), id_entregador
            """;
        try (PreparedStatement ps = cx.prepareStatement(sql)) {
            // The term is trimmed and lower-cased to match the lowered column text. " Ana "
            // becomes the pattern "%ana%", and a null filter becomes "%%".
            final String termo = filtro == null ? "" : filtro.trim().toLowerCase(Locale.ROOT);
            ps.setString(1, "%" + termo + "%");
            try (ResultSet rs = ps.executeQuery()) {
                final List<Entregador> resultado = new ArrayList<>();
                while (rs.next()) {
                    resultado.add(new Entregador(
                        rs.getInt("id_entregador"),
                        rs.getString("nome"),
                        rs.getString("telefone"),
                        rs.getString("veiculo"),
                        rs.getString("placa"),
                        rs.getBoolean("ativo")));
                }
                return resultado;
            }
        }
    }

    Entregador salvar(final Connection cx, final Entregador e) throws SQLException {
        // A null id marks a new courier to insert.
        final boolean novo = e.id() == null;
        final String sql = novo
            ? "INSERT INTO tbl_entregador(nome, telefone, veiculo, placa, ativo) VALUES (?, ?, ?, ?, ?)"
            : "UPDATE tbl_entregador SET nome=?, telefone=?, veiculo=?, placa=?, ativo=?, atualizado_em=CURRENT_TIMESTAMP WHERE id_entregador=?";
        // Generated keys are requested for both statements but only read after an insert.
        try (PreparedStatement ps = cx.prepareStatement(sql,
                Statement.RETURN_GENERATED_KEYS)) {
            ps.setString(1, e.nome());
            ps.setString(2, e.telefone());
            ps.setString(3, e.veiculo());
            ps.setString(4, e.placa());
            ps.setBoolean(5, e.ativo());
            // Only the update has a sixth placeholder, which holds the id in its WHERE clause.
            if (!novo) {
                ps.setInt(6, e.id());
            }
            // For an update, zero rows means no courier has that id.
            if (ps.executeUpdate() != 1) {
                throw new SQLException("O entregador não foi encontrado para atualização.");
            }
            Integer id = e.id();
            if (novo) {
                try (ResultSet rs = ps.getGeneratedKeys()) {
                    if (!rs.next()) {
                        throw new SQLException("Não foi possível identificar o entregador cadastrado.");
                    }
                    // The new id is read from the first column of the generated keys.
                    id = rs.getInt(1);
                }
            }
            // Builds a new `Entregador` from the input fields plus the id. After an insert this
            // carries the generated id.
            return new Entregador(id, e.nome(), e.telefone(), e.veiculo(), e.placa(), e.ativo());
        }
    }
}
