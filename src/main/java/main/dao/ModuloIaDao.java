/*
 * Applies the same reservation logic to module row 10, named "IA". The row may be used when it
 * already has that name, or when it is blank and inactive, and no other row in tbl_modulos carries
 * the name.
 */
package main.dao;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public final class ModuloIaDao {
    public static final int ID = 10;
    public static final String NOME = "IA";

    private ModuloIaDao() {
    }

    /**
     * Blank covers null, empty and whitespace-only names; a row that is blank but active is
     * refused.
     */
    public static boolean reservaDisponivel(String nome, boolean ativo) {
        return NOME.equals(nome) || ((nome == null || nome.isBlank()) && !ativo);
    }

    public static boolean lerAtivo(Connection c) throws SQLException {
        try (PreparedStatement p = c.prepareStatement("SELECT nome, ativo, (SELECT count(*) FROM tbl_modulos WHERE nome='" + NOME + "' AND id<>" + ID + ") AS conflitos FROM tbl_modulos WHERE id=" + ID); ResultSet r = p.executeQuery()) {
            // The conflitos subquery counts other rows already named IA; any count above zero is
            // refused, just like a missing row.
            if (!r.next() || !reservaDisponivel(r.getString("nome"), r.getBoolean("ativo")) || r.getInt("conflitos") != 0) {
                throw new SQLException("A reserva " + ID + " do módulo " + NOME + " não está disponível. Confira o cadastro de módulos.");
            }
            // A row that passes while blank must be inactive, so this returns false for it.
            return r.getBoolean("ativo");
        }
    }

    public static void atualizar(Connection c, boolean ativo) throws SQLException {
        // Setting nome claims a blank row, and btrim(coalesce(...)) repeats the blank test of
        // reservaDisponivel in SQL.
        try (PreparedStatement p = c.prepareStatement("UPDATE tbl_modulos SET nome='" + NOME + "', ativo=?, data_modificacao=now() WHERE id=" + ID + " AND (nome='" + NOME + "' OR (btrim(coalesce(nome,''))='' AND ativo IS NOT TRUE)) AND NOT EXISTS (SELECT 1 FROM tbl_modulos WHERE nome='" + NOME + "' AND id<>" + ID + ")")) {
            p.setBoolean(1, ativo);
            // Zero rows updated means the guard failed, so the caller gets an exception instead of
            // a silent no-op.
            if (p.executeUpdate() != 1) {
                throw new SQLException("A reserva " + ID + " do módulo " + NOME + " não está disponível. Nenhum módulo foi alterado.");
            }
        }
    }
}
