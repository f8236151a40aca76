/*
 * Reads banks from conc_banco and writes bank movements to conc_movimentacao, filtering banks by a
 * status flag and an escolha value. Each method that touches the database opens its own ConexaoBD,
 * so separate calls never share a transaction. inserir and atualizar turn off auto-commit, run
 * ControleExtratoDAO checks on that same connection and commit only after the write succeeds. Bank
 * lookups, inserir and atualizar wrap failures in IllegalStateException, while the linking and
 * grouping methods log to stderr and rethrow a RuntimeException.
 */
package financeiro.conciliacao.dao;

import conexao.ConexaoBD;

import financeiro.conciliacao.model.ExtratoBancario;

import java.math.BigDecimal;
import java.sql.Array;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

public class ConciliacaoMovDAO {

    public List<String> listarBancos(int escolha) {
        List<String> bancos = new ArrayList<>();
        // Only rows with status = 1 for the given escolha are listed, sorted by name so the list
        // order is stable.
        String sql = "SELECT banco FROM conc_banco WHERE status = 1 and escolha = ? ORDER BY banco";

        try (ConexaoBD cx = new ConexaoBD();
             PreparedStatement ps = cx.conexao_2.prepareStatement(sql)) {
            ps.setInt(1, escolha);
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                bancos.add(rs.getString("banco"));
            }
        } catch (Exception e) {
            throw new IllegalStateException("Não foi possível listar os bancos: " + e.getMessage(), e);
        }

        return bancos;
    }

    /**
     * Same lookup with escolha fixed at 1.
     */
    public int SelectIDBanco(String banco) {
        return SelectIDBanco(banco, 1);
    }

    /**
     * With no ORDER BY, if one name appears more than once for the same escolha, whichever row the
     * database returns first wins.
     */
    public int SelectIDBanco(String banco, int escolha) {
        String sqlBanco = "SELECT id_banco FROM conc_banco WHERE banco = ? AND escolha = ?";

        try (ConexaoBD cx = new ConexaoBD();
             PreparedStatement psBanco = cx.conexao_2.prepareStatement(sqlBanco)) {
            psBanco.setString(1, banco);
            psBanco.setInt(2, escolha);
            try (ResultSet rs = psBanco.executeQuery()) {
                if (rs.next()) {
                    return rs.getInt(1);
                } else {
                    // This is caught by the outer catch, so callers get an IllegalStateException
                    // whose message reads "Não foi possível localizar o banco: Banco não
                    // encontrado: X".
                    throw new RuntimeException("Banco não encontrado: " + banco);
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("Não foi possível localizar o banco: " + e.getMessage(), e);
        }
    }


    /**
     * Insere uma movimentação bancária no banco de dados.
     * - Parâmetro 1: ID da banco selecionada.
     * - Parâmetro 2: Observação
     * - Parâmetro 3: Valor
     * - Parâmetro 4: Data
     * - Parâmetro 5: Tipo de movimentação (ENTRADA ou SAIDA).
     * - Parâmetro 6: Escolha.
     *
     * @return ID da movimentação gerada.
     */



    public int inserir(int id_banco, String obs, BigDecimal valor, Date data, String tipo, int escolha) {

        String sql = """
                INSERT INTO conc_movimentacao (id_banco, obs, valor, data, tipo, escolha)
                VALUES (?, ?, ?, ?, ?, ?)
                RETURNING id_movimentacao
            """;

        try (ConexaoBD cx = new ConexaoBD();
             PreparedStatement ps = cx.conexao_2.prepareStatement(sql)) {
            // Auto-commit is off so the check and the insert commit together; the only commit is
            // after the generated id is read.
            cx.conexao_2.setAutoCommit(false);
            // The manual-entry check runs only for escolha 1; any other escolha inserts without
            // it.
            if (escolha == 1) {
                ControleExtratoDAO.exigirManual(cx.conexao_2, id_banco);
            }
            // Definir os parâmetros da query
            ps.setInt(1, id_banco);
            ps.setString(2, obs);
            ps.setBigDecimal(3, valor);
            ps.setDate(4, data);
            ps.setString(5, tipo);
            ps.setInt(6, escolha); // controle demanda vs real

                // RETURNING makes the INSERT yield a result set, which is why executeQuery is used
                // instead of executeUpdate.
                try (ResultSet rs = ps.executeQuery()) {
                    if (rs.next()) {
                        int id = rs.getInt(1);
                        cx.conexao_2.commit();

                        return id;
                    }
                    // Thrown before the commit, and the catch below rewraps it as
                    // IllegalStateException.
                    throw new RuntimeException("Falha ao obter o ID gerado na inserção.");
                }
            } catch (Exception e) {
            throw new IllegalStateException("Não foi possível inserir a movimentação: " + e.getMessage(), e);
        }
    }

    public void atualizar(ExtratoBancario movimento) {
        String sql = """
                UPDATE conc_movimentacao
                SET id_banco = ?, obs = ?, valor = ?, data = ?, tipo = ?
                WHERE id_movimentacao = ?
                """;

        try (ConexaoBD cx = new ConexaoBD();
             PreparedStatement ps = cx.conexao_2.prepareStatement(sql)) {
            cx.conexao_2.setAutoCommit(false);
            // Both checks use this connection before the update: one on the existing movement id
            // and one on the new bank id, and unlike inserir they run whatever the escolha is.
            ControleExtratoDAO.protegerMovimento(cx.conexao_2, movimento.getIdRegistro());
            ControleExtratoDAO.exigirManual(cx.conexao_2, movimento.getIdBanco());
            ps.setInt(1, movimento.getIdBanco());
            ps.setString(2, movimento.getDescricao());
            ps.setBigDecimal(3, movimento.getValor());
            // A movement with no date throws NullPointerException here, which is wrapped in
            // IllegalStateException.
            ps.setDate(4, Date.valueOf(movimento.getData()));
            ps.setString(5, movimento.getTipo());
            ps.setInt(6, movimento.getIdRegistro());
            // Zero rows means the id does not exist; the catch rethrows this IllegalStateException
            // unchanged so its message is not prefixed a second time.
            if (ps.executeUpdate() != 1) {
                throw new IllegalStateException("Movimentação não encontrada: " + movimento.getIdRegistro());
            }
            cx.conexao_2.commit();
        } catch (Exception e) {
            if (e instanceof IllegalStateException) {
                throw (IllegalStateException) e;
            }
            throw new IllegalStateException("Não foi possível atualizar a movimentação: " + e.getMessage(), e);
        }
    }

    // Vincula a movimentação a uma lista de despesas
    public void vincularDespesas(int idMovimentacao, List<Integer> idsDespesas) {
        // The whole list of expense ids goes into the single id_despesa column as an SQL INTEGER
        // array, for example [4, 9] for two expenses; an empty list stores an empty array.
        String sql = "UPDATE conc_movimentacao SET id_despesa = ? WHERE id_movimentacao = ?";

        try (ConexaoBD cx = new ConexaoBD();
             PreparedStatement ps = cx.conexao_2.prepareStatement(sql)) {
            Array array = cx.conexao_2.createArrayOf("INTEGER", idsDespesas.toArray());
            ps.setArray(1, array);
            ps.setInt(2, idMovimentacao);
            // The update count is not checked, so an unknown movement id changes nothing and
            // raises no error.
            ps.executeUpdate();
        } catch (Exception e) {
            System.err.println("Erro ao vincular despesas: " + e.getMessage());
            throw new RuntimeException(e);
        }
    }

    public void transferencia(int idMovimentacao, int idTransferencia) {
        // Like the method above, this does not check the row count, so an unknown movement id
        // fails silently.
        String sql = "UPDATE conc_movimentacao SET id_transferencia = ? WHERE id_movimentacao = ?";
        try (ConexaoBD cx = new ConexaoBD();
             PreparedStatement ps = cx.conexao_2.prepareStatement(sql)) {
            ps.setInt(1, idTransferencia);
            ps.setInt(2, idMovimentacao);
            ps.executeUpdate();
        } catch (Exception e) {
            System.err.println("Erro ao conc_movimentacao: " + e.getMessage());
            throw new RuntimeException(e);
        }
    }

    public void juntarRegistro(int idMovimentacao, int idMae) {
        // Points a movement at the parent row whose id criaRegistroMae returns.
        String sql = "UPDATE conc_movimentacao SET id_mae = ? WHERE id_movimentacao = ?";
        try (ConexaoBD cx = new ConexaoBD();
             PreparedStatement ps = cx.conexao_2.prepareStatement(sql)) {
            ps.setInt(1, idMae);
            ps.setInt(2, idMovimentacao);
            ps.executeUpdate();
        } catch (Exception e) {
            System.err.println("Erro ao conc_movimentacao: " + e.getMessage());
            throw new RuntimeException(e);
        }
    }

    public int criaRegistroMae(ExtratoBancario extrato, int escolha) {
        // Creates a grouped parent row with mae set to true and origem fixed to 'AGRUPAMENTO';
        // unlike inserir it keeps auto-commit on and runs no ControleExtratoDAO check.
        String sql = """
                INSERT INTO conc_movimentacao (id_banco, obs, valor, data, tipo, mae, escolha, origem)
                VALUES (
                    ?, ?, ?, ?, ?, ?, ?, 'AGRUPAMENTO'
                )
                RETURNING id_movimentacao
            """;


        try (ConexaoBD cx = new ConexaoBD();
             PreparedStatement ps = cx.conexao_2.prepareStatement(sql)) {

            ps.setInt(1, extrato.getIdBanco());
            ps.setString(2, extrato.getDescricao());
            ps.setBigDecimal(3, extrato.getValor());
            ps.setDate(4, Date.valueOf(extrato.getData()));
            ps.setString(5, extrato.getTipo());
            ps.setBoolean(6, true);
            ps.setInt(7, escolha);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    // Returns the generated id, which callers can pass as idMae to juntarRegistro.
                    return rs.getInt(1);
                } else {
                    throw new RuntimeException("Falha ao obter o ID do extrato juntado.");
                }
            }

        } catch (Exception e) {
            System.err.println("Erro ao inserir extrato juntado: " + e.getMessage());
            throw new RuntimeException(e);
        }
    }

}
