/*
 * Loads the expense group, sub-group and expense rule value used when suppliers are registered
 * automatically as expenses, and exposes them through getters. The constructor opens one
 * connection and runs three steps in order: read the rule value, resolve the group and sub-group
 * ids, then look up their names by those ids. Ids come from a stored inf_versao pair when present;
 * otherwise they come from the FORNECEDOR expense row, and that pair is saved for later instances.
 * cadastrarNovoFornecedor later uses idSubGrupo on its own connection to add a supplier name as a
 * description under that sub-group.
 */
package obdevia.service;

import conexao.ConexaoBD;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

public class ParametrosAutomacaoFornecedorDespesa {
    
    
    private int idGrupo;
    private int idSubGrupo;
    private String nomeGrupo;
    private String nomeSubGrupo;
    /**
     * Stays 0 when the inf_versao row with id_versao 507 is absent, because carregarRegraDespesa
     * assigns only on a match.
     */
    private int regraDespesa;

    /**
     * carregarNomes queries by idGrupo and idSubGrupo, so it must run after inicializarGrupos. The
     * connection is closed once these steps finish, so the instance keeps only the loaded values.
     */
    public ParametrosAutomacaoFornecedorDespesa()throws Exception {
    try (Connection cx = new ConexaoBD().conexao_2) {
        carregarRegraDespesa(cx);
        inicializarGrupos(cx);
        carregarNomes(cx);
    } catch (Exception e) {
        // Every failure, including the one thrown when no FORNECEDOR row exists, is rethrown with
        // this prefix and the original as cause.
        throw new Exception("Erro Direcionamento CUSTO: " + e.getMessage(), e);
    }
}

private void carregarRegraDespesa(Connection cx) throws Exception {
    String sql = "SELECT versao FROM inf_versao WHERE id_versao = 507";
    try (PreparedStatement ps = cx.prepareStatement(sql);
         ResultSet rs = ps.executeQuery()) {
        if (rs.next()) {
            this.regraDespesa = rs.getInt("versao");
        }
    }
}

private void inicializarGrupos(Connection cx) throws Exception {
    String sqlCheck = "SELECT versao, informacao FROM inf_versao WHERE id_versao = 5082025";
    try (PreparedStatement ps = cx.prepareStatement(sqlCheck)) {
        try (ResultSet rs = ps.executeQuery()) {
            // A stored pair wins. The early return skips the fallback lookup and the insert.
            if (rs.next()) {
                this.idGrupo = rs.getInt("versao");
                this.idSubGrupo = rs.getInt("informacao");
                return;
            }
        }
    }

        // Fallback: the first row named exactly FORNECEDOR is used. With no ORDER BY, which row
        // comes first among several is up to the database.
        String sqlDesp = "SELECT id_grupo_despesa, id_caixadespesa FROM tbl_caixadespesas WHERE despesa = 'FORNECEDOR'";
        try (PreparedStatement ps2 = cx.prepareStatement(sqlDesp);
                ResultSet rs2 = ps2.executeQuery()) {
            if (rs2.next()) {
                this.idGrupo = rs2.getInt("id_grupo_despesa");
                this.idSubGrupo = rs2.getInt("id_caixadespesa");
                // Saving the pair under the same id_versao lets later instances take the
                // early-return path above.
                String sqlInsert = "INSERT INTO inf_versao (id_versao, versao, informacao, obs) VALUES (5082025, ?, ?, 'DespesaFornecedorAutomatico')";
                try (PreparedStatement ps3 = cx.prepareStatement(sqlInsert)) {
                    ps3.setInt(1, idGrupo);
                    ps3.setInt(2, idSubGrupo);
                    ps3.executeUpdate();
                }
            } else {
                // With neither a stored pair nor a FORNECEDOR row there are no ids, so
                // construction fails.
                throw new Exception("Erro no despesa Automatica");
            }
        }
}

private void carregarNomes(Connection cx)throws Exception{
        String sqlGrupo = "SELECT nome FROM tbl_grupo_despesa WHERE id_grupo_despesa = ?";
        try (PreparedStatement ps = cx.prepareStatement(sqlGrupo)) {
            ps.setInt(1, idGrupo);
            try (ResultSet rs = ps.executeQuery()) {
                // No matching group leaves nomeGrupo null rather than failing.
                if (rs.next()) {
                    this.nomeGrupo = rs.getString("nome");
                }
            }
        }

        // The sub-group must match both ids, so a sub-group that does not belong to idGrupo leaves
        // nomeSubGrupo null.
        String sqlSub = "SELECT despesa FROM tbl_caixadespesas WHERE id_caixadespesa = ? AND id_grupo_despesa = ?";
        try (PreparedStatement ps = cx.prepareStatement(sqlSub)) {
            ps.setInt(1, idSubGrupo);
            ps.setInt(2, idGrupo);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    this.nomeSubGrupo = rs.getString("despesa");
                }
            }
        }
    }

/**
 * Check-then-insert: a name already present under idSubGrupo is skipped, so repeated calls with
 * the same fantasia add one row.
 */
public void cadastrarNovoFornecedor(String fantasia) {
    try (Connection cx = new ConexaoBD().conexao_2) {
        // 1. Verifica se já existe essa descrição dentro da subcategoria
        String sqlCheck = "SELECT 1 FROM tbl_descricaodespesa WHERE id_caixadespesa = ? AND descricao = ?";
        try (PreparedStatement ps = cx.prepareStatement(sqlCheck)) {
            ps.setInt(1, idSubGrupo); // subcategoria fixa (FORNECEDOR)
            ps.setString(2, fantasia);
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) {
                    // 2. Se não existir, insere
                    String sqlInsert = "INSERT INTO tbl_descricaodespesa (id_caixadespesa, descricao) VALUES (?, ?)";
                    try (PreparedStatement ps2 = cx.prepareStatement(sqlInsert)) {
                        ps2.setInt(1, idSubGrupo);
                        ps2.setString(2, fantasia);
                        ps2.executeUpdate();
                    }
                } 
            }
        }

    } catch (Exception e) {
        // Checked failures become an unchecked IllegalStateException, so callers need not declare
        // them.
        throw new IllegalStateException("Não foi possível preparar o fornecedor como despesa: " + e.getMessage(), e);
    }
}

    
    /**
     * The values are fixed at construction. The two names may be null.
     */
    public int getIdGrupo() {return idGrupo;}
    public int getIdSubGrupo() {return idSubGrupo;}
    public String getNomeGrupo() {return nomeGrupo;}
    public String getNomeSubGrupo() {return nomeSubGrupo;}
    public int getRegraDespesa() {return regraDespesa;}
    
    
}
