/*
 * Keeps the stock-entry expense rule and its destination group and subgroup in two inf_versao rows
 * under fixed ids. One row holds the rule in versao. The other holds the group id in versao and
 * the subgroup id as text in informacao. retornarConfiguracao reads both rows and resolves the
 * names into a ConfiguracaoRegraDespesa, and salvarConfiguracao writes both in one transaction,
 * inserting any row that is missing. The remaining methods load groups and subgroups for selection
 * and map names to ids, each on its own connection and falling back to empty maps, 0 or "" on
 * error.
 */
package financeiro.despesa.dao;

import conexao.ConexaoBD;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedHashMap;

/**
 * Guarda a regra de despesas da entrada de estoque e seu destino (grupo e subgrupo).
 * Usa a tabela inf_versao para gravar os valores.
 */
public class FuncaoRegraDespesa {

    /**
     * inf_versao id of the row whose versao column is the rule value.
     */
    private static final int ID_REGRA_ENTRADA_ESTOQUE = 507;
    /**
     * inf_versao id of the destination row: versao is the group id and informacao the subgroup id
     * as text.
     */
    private static final int ID_DESTINO_ENTRADA_ESTOQUE = 5082025;

    /**
     * Falls back to 1 when the row is absent or the query fails, so callers always receive a rule
     * value.
     */
    public int retornarRegra() {
        final String sql = "SELECT versao FROM inf_versao WHERE id_versao = ?";
        try (Connection conn = new ConexaoBD().conexao_2) {
            try (PreparedStatement stmt = conn.prepareStatement(sql)) {
                stmt.setInt(1, ID_REGRA_ENTRADA_ESTOQUE);
                try (ResultSet rs = stmt.executeQuery()) {
                    if (rs.next()) {
                        return rs.getInt("versao");
                    }
                }
            }
        } catch (SQLException e) {
            System.err.println("Erro ao retornar regra: " + e.getMessage());
        }
        return 1;
    }

    /**
     * Only updates. If the rule row does not exist yet this returns false and inserts nothing,
     * whereas salvarConfiguracao creates it.
     */
    public boolean salvarRegra(int novaVersao) {
        final String sql = "UPDATE inf_versao SET versao = ? WHERE id_versao = ?";
        try (Connection conn = new ConexaoBD().conexao_2;
             PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setInt(1, novaVersao);
            stmt.setInt(2, ID_REGRA_ENTRADA_ESTOQUE);
            return stmt.executeUpdate() > 0;
        } catch (SQLException e) {
            System.err.println("Erro ao salvar regra: " + e.getMessage());
            return false;
        }
    }

    /**
     * Reads the rule, then the destination row, then the two names, each on a separate connection.
     * For example, versao 3 and informacao "12" give idGrupo 3 and idSubGrupo 12, and the subgroup
     * name is filled only if subgroup 12 belongs to group 3. A missing destination row leaves both
     * ids 0 and both names "".
     */
    public ConfiguracaoRegraDespesa retornarConfiguracao() {
        final int regra = retornarRegra();
        int idGrupo = 0;
        int idSubGrupo = 0;
        final String sql = "SELECT versao, informacao FROM inf_versao WHERE id_versao = ?";
        try (Connection conn = new ConexaoBD().conexao_2;
             PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setInt(1, ID_DESTINO_ENTRADA_ESTOQUE);
            try (ResultSet rs = stmt.executeQuery()) {
                if (rs.next()) {
                    idGrupo = rs.getInt("versao");
                    // informacao is text, so it is parsed leniently. Null, blank or non-numeric
                    // content becomes 0.
                    idSubGrupo = inteiroSeguro(rs.getString("informacao"));
                }
            }
        } catch (SQLException e) {
            System.err.println("Erro ao retornar destino da regra: " + e.getMessage());
        }

        return new ConfiguracaoRegraDespesa(
                regra,
                idGrupo,
                retornarGrupo(idGrupo),
                idSubGrupo,
                retornarSubGrupo(idGrupo, idSubGrupo)
        );
    }

    /**
     * Both rows are written on one connection with auto-commit off, so either both change or
     * neither does. On failure the transaction is rolled back and the SQLException is rethrown to
     * the caller.
     */
    public void salvarConfiguracao(int regra, int idGrupo, int idSubGrupo) throws SQLException {
        try (Connection conn = new ConexaoBD().conexao_2) {
            final boolean autoCommit = conn.getAutoCommit();
            conn.setAutoCommit(false);
            try {
                salvarVersao(conn, ID_REGRA_ENTRADA_ESTOQUE, regra, null);
                salvarVersao(conn, ID_DESTINO_ENTRADA_ESTOQUE, idGrupo, String.valueOf(idSubGrupo));
                conn.commit();
            } catch (SQLException e) {
                conn.rollback();
                throw e;
            } finally {
                // Restores the connection's previous auto-commit mode before try-with-resources
                // closes it.
                conn.setAutoCommit(autoCommit);
            }
        }
    }

    /**
     * A LinkedHashMap keeps the alphabetical order from ORDER BY, so callers iterate names sorted.
     * If a name repeats, it keeps its first position but the last id read.
     */
    public LinkedHashMap<String, Integer> carregarGrupos() {
        final LinkedHashMap<String, Integer> grupos = new LinkedHashMap<>();
        final String sql = "SELECT id_grupo_despesa, nome FROM tbl_grupo_despesa ORDER BY nome";
        try (Connection conn = new ConexaoBD().conexao_2;
             PreparedStatement stmt = conn.prepareStatement(sql);
             ResultSet rs = stmt.executeQuery()) {
            while (rs.next()) {
                grupos.put(rs.getString("nome"), rs.getInt("id_grupo_despesa"));
            }
        } catch (SQLException e) {
            System.err.println("Erro ao carregar grupos da regra: " + e.getMessage());
        }
        return grupos;
    }

    /**
     * Maps each subgroup name of one group to its id, sorted by name. The map is empty when the
     * group has none or the query fails.
     */
    public LinkedHashMap<String, Integer> carregarSubGrupos(int idGrupo) {
        final LinkedHashMap<String, Integer> subGrupos = new LinkedHashMap<>();
        final String sql = """
                SELECT id_caixadespesa, despesa
                FROM tbl_caixadespesas
                WHERE id_grupo_despesa = ?
                ORDER BY despesa
                """;
        try (Connection conn = new ConexaoBD().conexao_2;
             PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setInt(1, idGrupo);
            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    subGrupos.put(rs.getString("despesa"), rs.getInt("id_caixadespesa"));
                }
            }
        } catch (SQLException e) {
            System.err.println("Erro ao carregar subgrupos da regra: " + e.getMessage());
        }
        return subGrupos;
    }

    /**
     * Returns 0 when the name is absent or the query fails. Unlike FuncaoGrupo.retornarId, errors
     * are printed rather than thrown.
     */
    public int retornarIdGrupo(String grupo) {
        final String sql = "SELECT id_grupo_despesa FROM tbl_grupo_despesa WHERE nome = ?";
        try (Connection conn = new ConexaoBD().conexao_2) {
            try (PreparedStatement stmt = conn.prepareStatement(sql)) {
                stmt.setString(1, grupo);
                try (ResultSet rs = stmt.executeQuery()) {
                    if (rs.next()) {
                        return rs.getInt("id_grupo_despesa");
                    }
                }
            }
        } catch (SQLException e) {
            System.err.println("Erro ao retornar grupo da regra: " + e.getMessage());
        }
        return 0;
    }

    /**
     * The lookup is scoped to the group, so equal subgroup names under different groups resolve to
     * different ids.
     */
    public int retornarIdSubGrupo(String subGrupo, int idGrupo) {
        final String sql = "SELECT id_caixadespesa FROM tbl_caixadespesas WHERE despesa = ? AND id_grupo_despesa = ?";
        try (Connection conn = new ConexaoBD().conexao_2) {
            try (PreparedStatement stmt = conn.prepareStatement(sql)) {
                stmt.setString(1, subGrupo);
                stmt.setInt(2, idGrupo);
                try (ResultSet rs = stmt.executeQuery()) {
                    if (rs.next()) {
                        return rs.getInt("id_caixadespesa");
                    }
                }
            }
        } catch (SQLException e) {
            System.err.println("Erro ao retornar subgrupo da regra: " + e.getMessage());
        }
        return 0;
    }

    /**
     * Update first, then insert when no row changed. It uses the caller's connection without
     * closing it, so both statements join the caller's transaction. For example, writing
     * (ID_REGRA_ENTRADA_ESTOQUE, 2, null) on an empty table updates 0 rows and then inserts (id,
     * 2, "").
     */
    private void salvarVersao(Connection conn, int idVersao, int versao, String informacao) throws SQLException {
        // With a null informacao the UPDATE leaves the informacao column untouched instead of
        // clearing it.
        final String update = informacao == null
                ? "UPDATE inf_versao SET versao = ? WHERE id_versao = ?"
                : "UPDATE inf_versao SET versao = ?, informacao = ? WHERE id_versao = ?";

        try (PreparedStatement stmt = conn.prepareStatement(update)) {
            stmt.setInt(1, versao);
            if (informacao == null) {
                // Placeholder positions shift: the id is parameter 2 without informacao and
                // parameter 3 with it.
                stmt.setInt(2, idVersao);
            } else {
                stmt.setString(2, informacao);
                stmt.setInt(3, idVersao);
            }
            if (stmt.executeUpdate() > 0) {
                return;
            }
        }

        // Nenhuma linha atualizada: o registro ainda não existe
        final String insert = "INSERT INTO inf_versao (id_versao, versao, informacao) VALUES (?, ?, ?)";
        try (PreparedStatement stmt = conn.prepareStatement(insert)) {
            stmt.setInt(1, idVersao);
            stmt.setInt(2, versao);
            // The insert always supplies informacao, using "" when none was given.
            stmt.setString(3, informacao == null ? "" : informacao);
            stmt.executeUpdate();
        }
    }

    /**
     * A non-positive id returns "" without querying. An unknown id or a failed query also gives
     * "".
     */
    private String retornarGrupo(int idGrupo) {
        if (idGrupo <= 0) {
            return "";
        }
        final String sql = "SELECT nome FROM tbl_grupo_despesa WHERE id_grupo_despesa = ?";
        try (Connection conn = new ConexaoBD().conexao_2) {
            try (PreparedStatement stmt = conn.prepareStatement(sql)) {
                stmt.setInt(1, idGrupo);
                try (ResultSet rs = stmt.executeQuery()) {
                    if (rs.next()) {
                        return rs.getString("nome");
                    }
                }
            }
        } catch (SQLException e) {
            System.err.println("Erro ao retornar nome do grupo da regra: " + e.getMessage());
        }
        return "";
    }

    private String retornarSubGrupo(int idGrupo, int idSubGrupo) {
        // Both ids must be positive, and the subgroup must belong to the group. Otherwise "" is
        // returned, so a stale subgroup id under a changed group yields an empty name.
        if (idGrupo <= 0 || idSubGrupo <= 0) {
            return "";
        }
        final String sql = "SELECT despesa FROM tbl_caixadespesas WHERE id_caixadespesa = ? AND id_grupo_despesa = ?";
        try (Connection conn = new ConexaoBD().conexao_2) {
            try (PreparedStatement stmt = conn.prepareStatement(sql)) {
                stmt.setInt(1, idSubGrupo);
                stmt.setInt(2, idGrupo);
                try (ResultSet rs = stmt.executeQuery()) {
                    if (rs.next()) {
                        return rs.getString("despesa");
                    }
                }
            }
        } catch (SQLException e) {
            System.err.println("Erro ao retornar nome do subgrupo da regra: " + e.getMessage());
        }
        return "";
    }

    /**
     * Trims before parsing: " 12 " gives 12, "-5" gives -5, and "abc", "" or null give 0.
     */
    private int inteiroSeguro(String valor) {
        try {
            return valor == null || valor.isBlank() ? 0 : Integer.parseInt(valor.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Immutable result of retornarConfiguracao. Null names are replaced by "" in the constructor,
     * so getGrupo and getSubGrupo never return null.
     */
    public static class ConfiguracaoRegraDespesa {
        private final int regra;
        private final int idGrupo;
        private final String grupo;
        private final int idSubGrupo;
        private final String subGrupo;

        public ConfiguracaoRegraDespesa(int regra, int idGrupo, String grupo, int idSubGrupo, String subGrupo) {
            this.regra = regra;
            this.idGrupo = idGrupo;
            this.grupo = grupo == null ? "" : grupo;
            this.idSubGrupo = idSubGrupo;
            this.subGrupo = subGrupo == null ? "" : subGrupo;
        }

        public int getRegra() {
            return regra;
        }

        public int getIdGrupo() {
            return idGrupo;
        }

        public String getGrupo() {
            return grupo;
        }

        public int getIdSubGrupo() {
            return idSubGrupo;
        }

        public String getSubGrupo() {
            return subGrupo;
        }
    }
}
