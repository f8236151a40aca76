/*
 * Reads and writes rows of the sped table, each holding a generated text file, its date range and
 * a validated flag. Every method opens its own ConexaoBD connection and closes it, with its
 * statement and result set, through try-with-resources, so calls share no state and can run in any
 * order. buscarUltimoRegistro returns its row as the nested RegistroSped holder, and SQL errors
 * always go to the caller.
 */
package financeiro.sped.dao;

import conexao.ConexaoBD;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

public class GerarSpedDAO {

    /**
     * An aggregate over an empty table still yields one row whose value is NULL, so null here
     * means no row has a final date.
     */
    public Timestamp buscarUltimaDataFinal() throws SQLException {
        try (Connection cx = new ConexaoBD().conexao_2;
             PreparedStatement ps = cx.prepareStatement("SELECT MAX(data_final) AS data_final FROM sped");
             ResultSet rs = ps.executeQuery()) {
            return rs.next() ? rs.getTimestamp("data_final") : null;
        }
    }

    public RegistroSped buscarUltimoRegistro() throws SQLException {
        // Grouping by id and ordering by the per-id maximum descending puts the id with the latest
        // data_final in the first row, and only that row is read.
        String sql = "SELECT MAX(data_final) AS data_final, id, validado FROM sped GROUP BY id ORDER BY data_final DESC";
        try (Connection cx = new ConexaoBD().conexao_2;
             PreparedStatement ps = cx.prepareStatement(sql);
             ResultSet rs = ps.executeQuery()) {
            // A first row with no date is treated the same as an empty result.
            if (rs.next() && rs.getTimestamp("data_final") != null) {
                return new RegistroSped(rs.getInt("id"), rs.getTimestamp("data_final"), rs.getBoolean("validado"));
            }
            return null;
        }
    }

    /**
     * Overwrites every stored field of the row with the given id; an id that matches no row
     * changes nothing and raises no error.
     */
    public void atualizar(int id, String arquivo, Timestamp dataInicial, Timestamp dataFinal, boolean validado) throws SQLException {
        String sql = "UPDATE sped SET arquivo_txt = ?, data_inicial = ?, data_final = ?, validado = ? WHERE id = ?";
        try (Connection cx = new ConexaoBD().conexao_2;
             PreparedStatement ps = cx.prepareStatement(sql)) {
            ps.setString(1, arquivo);
            ps.setTimestamp(2, dataInicial);
            ps.setTimestamp(3, dataFinal);
            ps.setBoolean(4, validado);
            ps.setInt(5, id);
            ps.execute();
        }
    }

    public void inserir(String arquivo, Timestamp dataInicial, Timestamp dataFinal, boolean validado) throws SQLException {
        String sql = "INSERT INTO sped (arquivo_txt, data_inicial, data_final, validado) VALUES (?,?,?,?)";
        try (Connection cx = new ConexaoBD().conexao_2;
             PreparedStatement ps = cx.prepareStatement(sql)) {
            ps.setString(1, arquivo);
            ps.setTimestamp(2, dataInicial);
            ps.setTimestamp(3, dataFinal);
            ps.setBoolean(4, validado);
            ps.execute();
        }
    }

    public static class RegistroSped {
        private final int id;
        private final Timestamp dataFinal;
        private final boolean validado;

        public RegistroSped(int id, Timestamp dataFinal, boolean validado) {
            this.id = id;
            this.dataFinal = dataFinal;
            this.validado = validado;
        }

        public int getId() {
            return id;
        }

        public Timestamp getDataFinal() {
            return dataFinal;
        }

        public boolean isValidado() {
            return validado;
        }
    }
}
