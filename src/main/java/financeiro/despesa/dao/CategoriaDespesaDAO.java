/*
 * Builds the expense category tree for a JavaFX control and maintains the top-level group names.
 * obterHierarquiaCategorias reads the groups by name, then each group's subgroups from
 * tbl_caixadespesas, then each subgroup's descriptions. It nests them as TreeItem children three
 * levels deep over one shared connection. cadastrarGrupo consults grupoExiste before inserting,
 * while updateGrupo renames by exact name. Database errors are printed to standard error rather
 * than thrown.
 */
package financeiro.despesa.dao;

import conexao.ConexaoBD;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javafx.scene.control.TreeItem;

public class CategoriaDespesaDAO {

    /**
     * Issues one query per group and one per subgroup. If any query fails, the groups built so far
     * are still returned, possibly with only part of their children.
     */
    public List<TreeItem<String>> obterHierarquiaCategorias() {
        List<TreeItem<String>> grupos = new ArrayList<>();

        try (Connection cx = new ConexaoBD().conexao_2) {
            PreparedStatement ps = cx.prepareStatement("SELECT * FROM tbl_grupo_despesa ORDER BY nome");
            ResultSet rs = ps.executeQuery();

            while (rs.next()) {
                String nomeGrupo = rs.getString("nome");

                TreeItem<String> grupo = new TreeItem<>(nomeGrupo);
                grupos.add(grupo);

                int idGrupo = rs.getInt("id_grupo_despesa");

                carregarSubgrupos(cx, idGrupo, grupo);

            }

        } catch (Exception e) {
            System.err.println("Erro ao carregar categorias: " + e.getMessage());
        }

        return grupos;
    }

    /**
     * Appends subgroups to the given group in despesa order and fills each one's descriptions
     * before reading the next subgroup.
     */
    private void carregarSubgrupos(Connection cx, int idGrupo, TreeItem<String> grupo) throws Exception {

        try (PreparedStatement pssub = cx.prepareStatement("SELECT * FROM tbl_caixadespesas WHERE id_grupo_despesa = ? ORDER BY despesa")) {

            pssub.setInt(1, idGrupo);

            ResultSet rssub = pssub.executeQuery();

            while (rssub.next()) {
                String nomeSubgrupo = rssub.getString("despesa");

                TreeItem<String> subgrupo = new TreeItem<>(nomeSubgrupo);

                grupo.getChildren().add(subgrupo);

                int idSubgrupo = rssub.getInt("id_caixadespesa");

                carregarDescricoes(cx, idSubgrupo, subgrupo);
            }
        }

    }

    private void carregarDescricoes(Connection cx, int idSubgrupo, TreeItem<String> subgrupo) throws Exception {

        try (PreparedStatement ps = cx.prepareStatement("SELECT * FROM tbl_descricaodespesa WHERE id_caixadespesa = ? ORDER BY descricao")) {
            
            ps.setInt(1, idSubgrupo);

            ResultSet rs = ps.executeQuery();

            while (rs.next()) {
                String descricao = rs.getString("descricao");

                subgrupo.getChildren().add(new TreeItem<>(descricao));
            }
        }
    }

    // Cadastrar um grupo raiz
    public boolean cadastrarGrupo(String nome) {
        // The duplicate check ignores case, and the insert stores the name trimmed and
        // upper-cased. If the check itself fails, it reports false and the insert is still
        // attempted.
        if (grupoExiste(nome)) {
            return false;
        }

        String sql = "INSERT INTO tbl_grupo_despesa (nome) VALUES (UPPER(TRIM(?)))";

        try (Connection conn = new ConexaoBD().conexao_2; PreparedStatement stmt = conn.prepareStatement(sql)) {

            stmt.setString(1, nome.trim());

            stmt.executeUpdate();
            return true;

        } catch (SQLException e) {
            System.err.println("Erro ao cadastrar grupo: " + e.getMessage());
            return false;
        }
    }

    /**
     * Matches the current name exactly, so every group with that name is renamed and a name
     * differing only in case matches none. Failures are only printed, and the caller gets no
     * result.
     */
    public void updateGrupo(String nomeNovo, String nomeAtual) {
        try (Connection conn = new ConexaoBD().conexao_2; PreparedStatement stmt = conn.prepareStatement("UPDATE tbl_grupo_despesa SET nome = ? WHERE nome = ?")) {

            stmt.setString(1, nomeNovo);
            stmt.setString(2, nomeAtual);
            stmt.executeUpdate();

        } catch (Exception e) {
            System.err.println("Erro ao editar grupo: " + e.getMessage());
        }
    }

    /**
     * Trims the given name but not the stored names, and upper-cases both sides. A null name fails
     * in trim with a NullPointerException, which this method does not catch.
     */
    public boolean grupoExiste(String nome) {

        String sql = "SELECT COUNT(*) FROM tbl_grupo_despesa WHERE UPPER(nome) = UPPER(?)";
        try (Connection conn = new ConexaoBD().conexao_2; PreparedStatement stmt = conn.prepareStatement(sql)) {

            stmt.setString(1, nome.trim());

            ResultSet rs = stmt.executeQuery();

            if (rs.next()) {
                return rs.getInt(1) > 0;
            }

        } catch (SQLException e) {
            System.err.println("Erro ao verificar grupo existente: " + e.getMessage());
        }
        return false;
    }
}
