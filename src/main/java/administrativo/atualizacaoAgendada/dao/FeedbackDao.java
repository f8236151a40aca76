/*
 * Reads diagnostic data through ConexaoBD's conexao_2 connection: one text value from inf_versao
 * for a fixed version id, and the 50 most recent log_acesso rows rendered as one-line strings.
 * buscarUltimosLogAcesso first checks information_schema, so a database without the log table
 * gives an empty list rather than an SQL error. Each row is then turned into text by
 * formatarLogAcesso. Every public method opens and closes its own connection.
 */
package administrativo.atualizacaoAgendada.dao;

import conexao.ConexaoBD;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

public class FeedbackDao {
    private static final int ID_VERSAO_CERTIFICADO = 182;

    /**
     * Returns the informacao column of the first matching row, or null when there is none; a
     * stored SQL NULL also comes back as null, so callers cannot tell the two cases apart.
     */
    public String buscarValidacaoCertificado() throws Exception {
        String sql = "SELECT informacao FROM inf_versao WHERE id_versao = ?";
        try (ConexaoBD db = new ConexaoBD();
             Connection cx = db.conexao_2;
             PreparedStatement ps = cx.prepareStatement(sql)) {
            ps.setInt(1, ID_VERSAO_CERTIFICADO);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) return rs.getString("informacao");
            }
        }
        return null;
    }

    public List<String> buscarUltimosLogAcesso() throws Exception {
        List<String> logs = new ArrayList<>();

        try (ConexaoBD db = new ConexaoBD()) {
            try (Connection cx = db.conexao_2) {
                // Without this check the query below would fail on databases lacking log_acesso;
                // the early return hands back the still-empty list.
                if (!tabelaExiste(cx, "log_acesso")) {
                    return logs;
                }

                // The LEFT JOIN keeps log rows whose employee is missing, and COALESCE turns that
                // missing name into an empty string, which formatarLogAcesso then replaces. Rows
                // come newest id first, capped at 50.
                String sql = """
                    SELECT la.id_log,
                           la.id_funcionario,
                           COALESCE(tf.nome, '') AS nome_funcionario,
                           to_char(la.hora_inicio, 'DD/MM/YYYY HH24:MI:SS') AS hora_inicio,
                           to_char(la.hora_final, 'DD/MM/YYYY HH24:MI:SS') AS hora_final,
                           la.terminal,
                           la.versao_sistema
                      FROM public.log_acesso la
                      LEFT JOIN public.tbl_funcionario tf ON tf.id_funcionario = la.id_funcionario
                     ORDER BY la.id_log DESC
                     LIMIT 50
                    """;
                try (PreparedStatement ps = cx.prepareStatement(sql);
                     ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        logs.add(formatarLogAcesso(rs));
                    }
                }
            }
        }

        return logs;
    }

    private boolean tabelaExiste(Connection cx, String tabela) throws Exception {
        String sql = """
            SELECT 1
              FROM information_schema.tables
             WHERE table_schema = 'public'
               AND table_name = ?
            """;
        try (PreparedStatement ps = cx.prepareStatement(sql)) {
            ps.setString(1, tabela);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next();
            }
        }
    }

    /**
     * Builds one line per row. A blank name becomes "SEM NOME", and a null hora_final (to_char of
     * NULL yields NULL) becomes "em aberto". rs.getInt gives 0 for a NULL id or terminal, while a
     * NULL versao_sistema prints as "null".
     */
    private String formatarLogAcesso(ResultSet rs) throws Exception {
        String nomeFuncionario = rs.getString("nome_funcionario");
        if (nomeFuncionario == null || nomeFuncionario.isBlank()) {
            nomeFuncionario = "SEM NOME";
        }
        String horaFinal = rs.getString("hora_final");
        if (horaFinal == null || horaFinal.isBlank()) {
            horaFinal = "em aberto";
        }
        return "Log " + rs.getInt("id_log")
                + " | Funcionario " + rs.getInt("id_funcionario") + " - " + nomeFuncionario
                + " | Inicio " + rs.getString("hora_inicio")
                + " | Fim " + horaFinal
                + " | Terminal " + rs.getInt("terminal")
                + " | Versao " + rs.getString("versao_sistema");
    }
}
