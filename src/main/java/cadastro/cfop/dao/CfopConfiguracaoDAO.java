/*
 * Reads and writes the rows of tbl_cfop as CfopGrupo objects. listar loads every row ordered by
 * id. salvar writes a whole list in one transaction, updating rows that have a positive id and
 * inserting the rest. salvarMapeamentoPendente sets a single entry column, paired with one note
 * column, on one row. Each public method opens its own ConexaoBD and closes it in a finally block.
 * Blank text is stored as SQL NULL through textoOuNull.
 */
package cadastro.cfop.dao;

import cadastro.cfop.model.CfopGrupo;
import cadastro.cfop.service.CfopConfiguracaoService;

import conexao.ConexaoBD;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class CfopConfiguracaoDAO {
    private static final String SQL_LISTAR = """
            SELECT id_cfop, status, operacao,
                   cfop5, cfop1, cfop6, cfop2, cfop7, cfop3,
                   dev5, dev1, dev6, dev2, dev7, dev3
              FROM tbl_cfop
             ORDER BY id_cfop
            """;

    /**
     * Parameter positions are: status at 1, the thirteen text columns at 2 to 14 in the order
     * preencherDados binds them, and id_cfop at 15.
     */
    private static final String SQL_ATUALIZAR = """
            UPDATE tbl_cfop
               SET status = ?, operacao = ?,
                   cfop5 = ?, cfop1 = ?, cfop6 = ?, cfop2 = ?, cfop7 = ?, cfop3 = ?,
                   dev5 = ?, dev1 = ?, dev6 = ?, dev2 = ?, dev7 = ?, dev3 = ?
             WHERE id_cfop = ?
            """;

    /**
     * This uses the same first fourteen positions as SQL_ATUALIZAR, so preencherDados serves both
     * statements starting at index 2.
     */
    private static final String SQL_INSERIR = """
            INSERT INTO tbl_cfop (
                status, operacao,
                cfop5, cfop1, cfop6, cfop2, cfop7, cfop3,
                dev5, dev1, dev6, dev2, dev7, dev3)
            VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
            """;

    public List<CfopGrupo> listar() throws SQLException {
        List<CfopGrupo> itens = new ArrayList<>();
        ConexaoBD db = new ConexaoBD();
        try (PreparedStatement ps = db.conexao_2.prepareStatement(SQL_LISTAR);
             ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                // Status becomes true only when the column text is exactly "1"; null, "0" or any
                // other value gives false.
                itens.add(new CfopGrupo(
                        rs.getInt("id_cfop"),
                        "1".equals(rs.getString("status")),
                        rs.getString("operacao"),
                        rs.getString("cfop5"),
                        rs.getString("cfop1"),
                        rs.getString("cfop6"),
                        rs.getString("cfop2"),
                        rs.getString("cfop7"),
                        rs.getString("cfop3"),
                        rs.getString("dev5"),
                        rs.getString("dev1"),
                        rs.getString("dev6"),
                        rs.getString("dev2"),
                        rs.getString("dev7"),
                        rs.getString("dev3")));
            }
        } finally {
            // The connection is closed even when the query or a row read throws.
            db.closeConexao();
        }
        return itens;
    }

    public void salvar(List<CfopGrupo> itens) throws SQLException {
        ConexaoBD db = new ConexaoBD();
        try {
            Connection conexao = db.conexao_2;
            // The caller's auto-commit mode is remembered so the finally block can restore it
            // after the batch transaction.
            boolean autoCommitOriginal = conexao.getAutoCommit();
            try {
                conexao.setAutoCommit(false);
                try (PreparedStatement atualizar = conexao.prepareStatement(SQL_ATUALIZAR);
                     PreparedStatement inserir = conexao.prepareStatement(SQL_INSERIR)) {
                    for (CfopGrupo item : itens) {
                        // An id of zero or less marks a row not yet stored. An empty list leaves
                        // both batches empty, and the commit then writes nothing.
                        if (item.getId() > 0) {
                            preencherAtualizacao(atualizar, item);
                            atualizar.addBatch();
                        } else {
                            preencherInsercao(inserir, item);
                            inserir.addBatch();
                        }
                    }

                    // Updates run before inserts, and any update count of 0 means that id no
                    // longer exists. For example, if the ids are 3 and 9 and row 9 was deleted,
                    // the second count is 0 and the throw leads to a rollback that also undoes row
                    // 3, before any insert runs.
                    int[] resultados = atualizar.executeBatch();
                    for (int resultado : resultados) {
                        if (resultado == 0) {
                            throw new SQLException("Um grupo de CFOP não foi encontrado durante a gravação.");
                        }
                    }
                    inserir.executeBatch();
                }
                conexao.commit();
            } catch (SQLException erro) {
                conexao.rollback();
                throw erro;
            } finally {
                // Auto-commit is restored after both a commit and a rollback.
                conexao.setAutoCommit(autoCommitOriginal);
            }
        } finally {
            db.closeConexao();
        }
    }

    public void salvarMapeamentoPendente(
            int id,
            CfopConfiguracaoService.Campo campoNota,
            String cfopNota,
            String cfopEntrada,
            String operacao) throws SQLException {
        String colunaNota;
        String colunaEntrada;
        // Each note column is paired with its entry column: CFOP5 with cfop1, CFOP6 with cfop2 and
        // CFOP7 with cfop3. Any other Campo throws before a connection is opened.
        switch (campoNota) {
            case CFOP5 -> {
                colunaNota = "cfop5";
                colunaEntrada = "cfop1";
            }
            case CFOP6 -> {
                colunaNota = "cfop6";
                colunaEntrada = "cfop2";
            }
            case CFOP7 -> {
                colunaNota = "cfop7";
                colunaEntrada = "cfop3";
            }
            default -> throw new IllegalArgumentException("CFOP da nota inválido para compra.");
        }
        ConexaoBD db = new ConexaoBD();
        try {
            if (id > 0) {
                // Column names come only from the literals in the switch; the values are bound as
                // parameters. The WHERE clause also requires the note column to still hold
                // cfopNota, so a row that was edited or deleted meanwhile matches 0 rows and
                // raises the reload message. operacao is not written on this path.
                String sql = "UPDATE tbl_cfop SET status = '1', "
                        + colunaEntrada + " = ? WHERE id_cfop = ? AND " + colunaNota + " = ?";
                try (PreparedStatement ps = db.conexao_2.prepareStatement(sql)) {
                    ps.setString(1, cfopEntrada);
                    ps.setInt(2, id);
                    ps.setString(3, cfopNota);
                    if (ps.executeUpdate() != 1) {
                        throw new SQLException(
                                "O grupo de CFOP foi alterado. Recarregue a configuração antes de salvar.");
                    }
                }
            } else {
                // Only status, operacao and the two paired columns are given; the other columns
                // get whatever the table supplies. cfopNota and cfopEntrada are bound untrimmed,
                // while a blank operacao becomes NULL.
                String sql = "INSERT INTO tbl_cfop (" + "status, operacao, "
                        + colunaNota + ", " + colunaEntrada + ") VALUES ('1', ?, ?, ?)";
                try (PreparedStatement ps = db.conexao_2.prepareStatement(sql)) {
                    textoOuNull(ps, 1, operacao);
                    ps.setString(2, cfopNota);
                    ps.setString(3, cfopEntrada);
                    ps.executeUpdate();
                }
            }
        } finally {
            db.closeConexao();
        }
    }

    private void preencherAtualizacao(PreparedStatement ps, CfopGrupo item) throws SQLException {
        // Status is written as the integer 1 or 0, which listar reads back as the text "1" or not.
        ps.setInt(1, item.isHabilitado() ? 1 : 0);
        preencherDados(ps, 2, item);
        ps.setInt(15, item.getId());
    }

    private void preencherInsercao(PreparedStatement ps, CfopGrupo item) throws SQLException {
        ps.setInt(1, item.isHabilitado() ? 1 : 0);
        preencherDados(ps, 2, item);
    }

    /**
     * The bind order must match the column lists in both SQL statements: operacao, then cfop5,
     * cfop1, cfop6, cfop2, cfop7, cfop3, then the six dev columns in the same pattern.
     */
    private void preencherDados(PreparedStatement ps, int indiceInicial, CfopGrupo item) throws SQLException {
        textoOuNull(ps, indiceInicial, item.getOperacao());
        textoOuNull(ps, indiceInicial + 1, item.getCfop5());
        textoOuNull(ps, indiceInicial + 2, item.getCfop1());
        textoOuNull(ps, indiceInicial + 3, item.getCfop6());
        textoOuNull(ps, indiceInicial + 4, item.getCfop2());
        textoOuNull(ps, indiceInicial + 5, item.getCfop7());
        textoOuNull(ps, indiceInicial + 6, item.getCfop3());
        textoOuNull(ps, indiceInicial + 7, item.getDev5());
        textoOuNull(ps, indiceInicial + 8, item.getDev1());
        textoOuNull(ps, indiceInicial + 9, item.getDev6());
        textoOuNull(ps, indiceInicial + 10, item.getDev2());
        textoOuNull(ps, indiceInicial + 11, item.getDev7());
        textoOuNull(ps, indiceInicial + 12, item.getDev3());
    }

    /**
     * Null or whitespace-only text becomes NULL; anything else is trimmed, so " 5102 " is stored
     * as "5102" and "   " as NULL.
     */
    private void textoOuNull(PreparedStatement ps, int indice, String valor) throws SQLException {
        if (valor == null || valor.isBlank()) {
            ps.setNull(indice, java.sql.Types.VARCHAR);
        } else {
            ps.setString(indice, valor.trim());
        }
    }
}
