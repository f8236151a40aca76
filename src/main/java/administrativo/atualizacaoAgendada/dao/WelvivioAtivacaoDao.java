/*
 * Reads the ativo flag of row 6 in tbl_modulos, stores it in Modulos through setWELVIVIO and
 * returns the same value.
 */
package administrativo.atualizacaoAgendada.dao;

import conexao.ConexaoBD;

import core.permissao.Modulos;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

public class WelvivioAtivacaoDao {
    public boolean atualizarEstado() throws Exception {
        try (ConexaoBD db = new ConexaoBD();
                PreparedStatement ps = db.conexao_2.prepareStatement(
                "SELECT ativo FROM public.tbl_modulos WHERE id = 6");
             ResultSet rs = ps.executeQuery()) {
            // A missing row, or a NULL ativo (which getBoolean reads as false), counts as
            // inactive.
            boolean ativo = rs.next() && rs.getBoolean("ativo");
            Modulos.setWELVIVIO(ativo);
            return ativo;
        } catch (Exception e) {
            // The flag is cleared before rethrowing, so a failed read never leaves welvivio
            // enabled.
            Modulos.setWELVIVIO(false);
            throw e;
        }
    }
}
