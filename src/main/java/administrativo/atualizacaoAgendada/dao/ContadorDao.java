/*
 * Reads the contador e-mail settings and a base date from inf_versao under three fixed keys, and
 * derives the next send date from that base. Missing rows or values give empty strings or null
 * instead of exceptions. inicializarBaseComHoje stores today in ISO form, which
 * obterProximoEnvioAPartirDaBase later reads back with LocalDate.parse. Every method uses its own
 * short-lived connection.
 */
package administrativo.atualizacaoAgendada.dao;

import conexao.ConexaoBD;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.LocalDate;
import java.util.Date;

public class ContadorDao {

    /**
     * Row whose informacao column holds the e-mail address and whose obs column holds the subject.
     */
    private static final int ID_EMAIL_ASSUNTO = 1376;
    /**
     * Row holding the e-mail body.
     */
    private static final int ID_CORPO_EMAIL = 1377;
    /**
     * Row holding the base date as a yyyy-MM-dd string.
     */
    private static final int ID_BASE_DATA = 1378;

    /**
     * Retorna [email, assunto]
     */
    public String[] obterEmailEAssunto() throws Exception {
        String sql =
            "SELECT informacao, obs " +
            "FROM inf_versao " +
            "WHERE id_versao = ?";

        try (
            ConexaoBD db = new ConexaoBD();
            Connection cx = db.conexao_2;
            PreparedStatement ps = cx.prepareStatement(sql)
        ) {
            ps.setInt(1, ID_EMAIL_ASSUNTO);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    String email = rs.getString("informacao");
                    String assunto = rs.getString("obs");
                    // Null columns become empty strings, so callers always get a two-element array
                    // with no nulls.
                    return new String[] {
                        email != null ? email : "",
                        assunto != null ? assunto : ""
                    };
                }
            }
        }
        // A missing row also yields two empty strings.
        return new String[] { "", "" };
    }

    public String obterCorpoEmail() throws Exception {
        String sql =
            "SELECT informacao " +
            "FROM inf_versao " +
            "WHERE id_versao = ?";

        try (
            ConexaoBD db = new ConexaoBD();
            Connection cx = db.conexao_2;
            PreparedStatement ps = cx.prepareStatement(sql)
        ) {
            ps.setInt(1, ID_CORPO_EMAIL);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    String corpo = rs.getString("informacao");
                    // A missing row and a null value both end as an empty string.
                    return corpo != null ? corpo : "";
                }
            }
        }

        return "";
    }

    /**
     * Lê a data base da inf_versao e calcula
     * o próximo envio como o PRIMEIRO DIA do próximo mês.
     */
    public Date obterProximoEnvioAPartirDaBase() throws Exception {

        String sql =
            "SELECT informacao " +
            "FROM inf_versao " +
            "WHERE id_versao = ?";

        try (
            ConexaoBD db = new ConexaoBD();
            Connection cx = db.conexao_2;
            PreparedStatement ps = cx.prepareStatement(sql)
        ) {
            ps.setInt(1, ID_BASE_DATA);

            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) {
                    return null; // base ainda não inicializada
                }

                String iso = rs.getString("informacao");

                if (iso == null || iso.isBlank()) {
                    return null;
                }

                // Text that is not an ISO date throws DateTimeParseException, which reaches the
                // caller.
                LocalDate base = LocalDate.parse(iso);

                // exemplo: 06/01 -> 01/02
                LocalDate proximoPrimeiro =
                        base.plusMonths(1).withDayOfMonth(1);

                // December rolls into January of the next year, and a base on day 31 still gives
                // day 1 because withDayOfMonth runs after plusMonths; the java.sql.Date returned
                // is a java.util.Date at the start of that day.
                return java.sql.Date.valueOf(proximoPrimeiro);
            }
        }
    }

    /**
     * Inicializa a base do contador com a data de hoje.
     */
    public void inicializarBaseComHoje() throws Exception {

        LocalDate hoje = LocalDate.now();
        // LocalDate.toString gives yyyy-MM-dd, the form obterProximoEnvioAPartirDaBase parses.
        String hojeISO = hoje.toString();

        // The existence check picks update or insert, so the base row holds today either way; the
        // check and the write each open a separate connection.
        if (existeRegistroBase()) {
            atualizarBase(hojeISO);
        } else {
            inserirBase(hojeISO);
        }
    }

    private boolean existeRegistroBase() throws Exception {
        String sql =
            "SELECT 1 FROM inf_versao WHERE id_versao = ?";

        try (
            ConexaoBD db = new ConexaoBD();
            Connection cx = db.conexao_2;
            PreparedStatement ps = cx.prepareStatement(sql)
        ) {
            ps.setInt(1, ID_BASE_DATA);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next();
            }
        }
    }

    private void inserirBase(String dataISO) throws Exception {
        String insert =
            "INSERT INTO inf_versao (id_versao, informacao) VALUES (?, ?)";

        try (
            ConexaoBD db = new ConexaoBD();
            Connection cx = db.conexao_2;
            PreparedStatement ps = cx.prepareStatement(insert)
        ) {
            ps.setInt(1, ID_BASE_DATA);
            ps.setString(2, dataISO);
            ps.executeUpdate();
        }
    }

    private void atualizarBase(String dataISO) throws Exception {
        String update =
            "UPDATE inf_versao SET informacao = ? WHERE id_versao = ?";

        try (
            ConexaoBD db = new ConexaoBD();
            Connection cx = db.conexao_2;
            PreparedStatement ps = cx.prepareStatement(update)
        ) {
            ps.setString(1, dataISO);
            ps.setInt(2, ID_BASE_DATA);
            ps.executeUpdate();
        }
    }
}
