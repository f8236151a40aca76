/*
 * Guards and toggles module row 11, "EMISSAO DE BOLETOS", in tbl_modulos. The row counts as
 * reserved for this module when it already carries that name, or when it has a blank name and is
 * inactive, and no other row uses the name. lerAtivo checks this before reading, and atualizar
 * repeats the same check inside its UPDATE.
 */
package main.dao;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public final class ModuloBoletosDao {

    public static final int ID = 11;
    public static final String NOME = "EMISSAO DE BOLETOS";

    private ModuloBoletosDao() {}

    public static boolean reservaDisponivel(String nome, boolean ativo) {
        return NOME.equals(nome) || ((nome == null || nome.isBlank()) && !ativo);
    }

    public static boolean lerAtivo(Connection cx) throws SQLException {
        // Fails when the row is missing, belongs to another module, or the name appears on another
        // row; a blank inactive row yields false.
        try (PreparedStatement ps = cx.prepareStatement("SELECT nome,ativo,(SELECT count(*) FROM tbl_modulos WHERE nome='" + NOME + "' AND id<>" + ID + ") AS conflitos FROM tbl_modulos WHERE id=" + ID); ResultSet rs = ps.executeQuery()) { if (!rs.next() || !reservaDisponivel(rs.getString("nome"),rs.getBoolean("ativo")) || rs.getInt("conflitos")!=0) throw new SQLException("A reserva " + ID + " do modulo " + NOME + " nao esta disponivel. Confira o cadastro de modulos."); return NOME.equals(rs.getString("nome")) && rs.getBoolean("ativo"); }
    }

    public static void atualizar(Connection cx, boolean ativo) throws SQLException {
        // The check sits in the WHERE clause, so claiming the name and setting ativo happen in one
        // statement; any update count other than 1 means the reservation failed.
        try (PreparedStatement ps=cx.prepareStatement("UPDATE tbl_modulos SET nome='" + NOME + "',ativo=?,data_modificacao=now() WHERE id=" + ID + " AND (nome='" + NOME + "' OR (trim(coalesce(nome,''))='' AND ativo IS NOT TRUE)) AND NOT EXISTS (SELECT 1 FROM tbl_modulos WHERE nome='" + NOME + "' AND id<>" + ID + ")")){ps.setBoolean(1,ativo); if(ps.executeUpdate()!=1) throw new SQLException("A reserva " + ID + " do modulo " + NOME + " nao esta disponivel. Nenhum modulo foi alterado.");}
    }
}
