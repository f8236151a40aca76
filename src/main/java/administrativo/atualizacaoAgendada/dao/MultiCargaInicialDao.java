/*
 * Tracks in multi_carga_inicial which entity types have had their initial load registered. existe
 * checks for a row by tipo_entidade, and registrarSeAusente inserts one unless it is already
 * there. Each call opens its own connection.
 */
package administrativo.atualizacaoAgendada.dao;

import conexao.ConexaoBD;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

public class MultiCargaInicialDao {
    public boolean existe(String tipoEntidade) throws Exception {
        String sql = """
            SELECT 1
            FROM public.multi_carga_inicial
            WHERE tipo_entidade = ?
            LIMIT 1
            """;
        try (ConexaoBD db = new ConexaoBD();
             Connection cx = db.conexao_2;
             PreparedStatement ps = cx.prepareStatement(sql)) {
            ps.setString(1, tipoEntidade);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next();
            }
        }
    }

    /**
     * ON CONFLICT on tipo_entidade makes repeated calls harmless, and an existing row keeps its
     * original origem. Only tipo_entidade and origem are supplied; the other columns take the
     * table's defaults.
     */
    public void registrarSeAusente(String tipoEntidade, String origem) throws Exception {
        String sql = """
            INSERT INTO public.multi_carga_inicial (tipo_entidade, origem)
            VALUES (?, ?)
            ON CONFLICT (tipo_entidade) DO NOTHING
            """;
        try (ConexaoBD db = new ConexaoBD();
             Connection cx = db.conexao_2;
             PreparedStatement ps = cx.prepareStatement(sql)) {
            ps.setString(1, tipoEntidade);
            ps.setString(2, origem);
            ps.executeUpdate();
        }
    }
}
