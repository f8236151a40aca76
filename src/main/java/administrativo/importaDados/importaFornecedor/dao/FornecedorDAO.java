/*
 * Saves a batch of imported suppliers into tbl_fornecedorpj in one transaction. A supplier whose
 * CNPJ is not stored yet is inserted, and an existing one is updated. Each supplier runs under its
 * own savepoint. On success, the outbox gets the row id with "NOVO" or "ATUALIZADO" on the same
 * connection. On failure, only that supplier's work is undone and its message is kept. Successful
 * rows are committed before the kept failures are thrown as one SQLException, so an error from
 * this class does not mean nothing was saved.
 */
package administrativo.importaDados.importaFornecedor.dao;

import administrativo.excel.objetos.FornecedorObject;
import administrativo.importaDados.welvivio.ImportacaoPessoaOutbox;
import administrativo.importaDados.welvivio.ImportacaoPessoaOutboxDao;

import conexao.ConexaoBD;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.sql.Statement;
import java.util.List;

public class FornecedorDAO {
    private final FornecedorConnectionProvider connectionProvider;
    private final ImportacaoPessoaOutbox pessoaOutbox;

    public FornecedorDAO() {
        this(() -> new ConexaoBD().conexao_2, new ImportacaoPessoaOutboxDao());
    }

    FornecedorDAO(FornecedorConnectionProvider connectionProvider) {
        this(connectionProvider, new ImportacaoPessoaOutboxDao());
    }

    FornecedorDAO(FornecedorConnectionProvider connectionProvider, ImportacaoPessoaOutbox pessoaOutbox) {
        this.connectionProvider = connectionProvider;
        this.pessoaOutbox = pessoaOutbox;
    }

    public void salvarFornecedores(List<FornecedorObject> fornecedoresList) throws SQLException {
        int erro = 0;
        String mensagemErro = "";
        // Every value except the CNPJ (parameter 3) is wrapped in COALESCE, so a null field is
        // stored as an empty string while a null CNPJ stays NULL.
        final String insertSql = "INSERT INTO tbl_fornecedorpj "
                + "(rsocial, fantasia, cnpj, ie, logadouro, bairro, cidade, uf, cep, tel1, tel2, "
                + "email, obs, numero, complemento) "
                + "VALUES (COALESCE(?, ''), COALESCE(?, ''), ?, COALESCE(?, ''), COALESCE(?, ''), "
                + "COALESCE(?, ''), COALESCE(?, ''), COALESCE(?, ''), COALESCE(?, ''), COALESCE(?, ''), "
                + "COALESCE(?, ''), COALESCE(?, ''), COALESCE(?, ''), COALESCE(?, ''), COALESCE(?, ''))";
        // COALESCE keeps the stored column when the parameter is null. An empty string is not
        // null, so it does overwrite. atualizacao is always set to now(), and the CNPJ is last
        // because it only feeds the WHERE clause.
        final String updateSql = "UPDATE tbl_fornecedorpj SET "
                + "rsocial = COALESCE(?, rsocial), fantasia = COALESCE(?, fantasia), "
                + "ie = COALESCE(?, ie), logadouro = COALESCE(?, logadouro), "
                + "bairro = COALESCE(?, bairro), cidade = COALESCE(?, cidade), uf = COALESCE(?, uf), "
                + "cep = COALESCE(?, cep), tel1 = COALESCE(?, tel1), tel2 = COALESCE(?, tel2), "
                + "email = COALESCE(?, email), obs = COALESCE(?, obs), numero = COALESCE(?, numero), "
                + "complemento = COALESCE(?, complemento), atualizacao = now() WHERE cnpj = ?";

        try (Connection cx = connectionProvider.getConnection()) {
            boolean autoCommitOriginal = cx.getAutoCommit();
            // Auto-commit must be off so the savepoints work and the single commit below covers
            // the whole batch; the original mode is restored in finally.
            cx.setAutoCommit(false);
            try (PreparedStatement psi = cx.prepareStatement(insertSql, Statement.RETURN_GENERATED_KEYS);
                    PreparedStatement psu = cx.prepareStatement(updateSql)) {
                for (FornecedorObject f : fornecedoresList) {
                    // Each supplier gets its own savepoint so one failure doesn't undo the others
                    Savepoint savepoint = cx.setSavepoint();
                    try {
                        // With "=", a null CNPJ matches no row, so a supplier without a valid CNPJ
                        // always takes the insert branch.
                        Integer idFornecedor = buscarIdPorCnpj(f.getCpnj(), cx);
                        String tipoEvento;
                        if (idFornecedor == null) {
                            preencherInsert(psi, f);
                            psi.executeUpdate();
                            // If no key comes back, idGerado throws, which lands in the
                            // per-supplier catch and undoes this insert.
                            idFornecedor = idGerado(psi);
                            tipoEvento = "NOVO";
                        } else {
                            preencherUpdate(psu, f);
                            psu.executeUpdate();
                            tipoEvento = "ATUALIZADO";
                        }
                        // The outbox receives the open connection, so anything it writes through
                        // cx is undone with the savepoint or committed with the batch.
                        pessoaOutbox.enfileirarFornecedor(cx, idFornecedor, tipoEvento);
                        cx.releaseSavepoint(savepoint);
                    } catch (Exception e) {
                        // Rolling back to the savepoint drops only this supplier's statements and
                        // lets the loop go on. Example: of three suppliers the second fails, so
                        // the first and third are committed and the method then throws "Atencao, 1
                        // registros apresentaram erros:" followed by the second one's message.
                        cx.rollback(savepoint);
                        mensagemErro = mensagemErro + e.getMessage() + "\n";
                        erro++;
                    }
                }
                cx.commit();
            } catch (Exception e) {
                cx.rollback();
                throw e;
            } finally {
                cx.setAutoCommit(autoCommitOriginal);
            }
        } catch (SQLException e) {
            throw e;
        } catch (Exception e) {
            throw new SQLException(e.getMessage(), e);
        }

        // Checked only after the commit and close, so the successful rows are already saved when
        // this throws.
        if (erro > 0) {
            throw new SQLException("Atencao, " + erro + " registros apresentaram erros:\n" + mensagemErro);
        }
    }

    private void preencherInsert(PreparedStatement ps, FornecedorObject f) throws SQLException {
        ps.setString(1, f.getRazaoSocial());
        ps.setString(2, f.getNomeFantasia());
        ps.setString(3, f.getCpnj());
        ps.setString(4, f.getInscricaoEstadual());
        ps.setString(5, f.getRua());
        ps.setString(6, f.getBairro());
        ps.setString(7, f.getCidade());
        ps.setString(8, f.getUf());
        ps.setString(9, f.getCep());
        ps.setString(10, f.getTelefone1());
        ps.setString(11, f.getTelefone2());
        ps.setString(12, f.getEmail());
        ps.setString(13, f.getObservação());
        ps.setString(14, f.getNumero());
        ps.setString(15, f.getComplemento());
    }

    /**
     * Positions follow updateSql: the fourteen SET values in order, then the CNPJ at 15 for the
     * WHERE clause.
     */
    private void preencherUpdate(PreparedStatement ps, FornecedorObject f) throws SQLException {
        ps.setString(1, f.getRazaoSocial());
        ps.setString(2, f.getNomeFantasia());
        ps.setString(3, f.getInscricaoEstadual());
        ps.setString(4, f.getRua());
        ps.setString(5, f.getBairro());
        ps.setString(6, f.getCidade());
        ps.setString(7, f.getUf());
        ps.setString(8, f.getCep());
        ps.setString(9, f.getTelefone1());
        ps.setString(10, f.getTelefone2());
        ps.setString(11, f.getEmail());
        ps.setString(12, f.getObservação());
        ps.setString(13, f.getNumero());
        ps.setString(14, f.getComplemento());
        ps.setString(15, f.getCpnj());
    }

    /**
     * Returns the id of the first matching row, or null when none matches.
     */
    private Integer buscarIdPorCnpj(String cnpj, Connection cx) throws SQLException {
        final String sql = "SELECT id_fornecedorpj FROM tbl_fornecedorpj WHERE cnpj = ?";
        try (PreparedStatement ps = cx.prepareStatement(sql)) {
            ps.setString(1, cnpj);
            ResultSet rs = ps.executeQuery();
            return rs.next() ? rs.getInt("id_fornecedorpj") : null;
        }
    }

    private int idGerado(PreparedStatement ps) throws SQLException {
        try (ResultSet rs = ps.getGeneratedKeys()) {
            if (rs.next()) {
                return rs.getInt(1);
            }
        }
        throw new SQLException("ID do fornecedor importado nao foi retornado");
    }
}
