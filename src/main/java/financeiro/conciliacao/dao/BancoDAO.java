package financeiro.conciliacao.dao;

import conexao.ConexaoBD;

import financeiro.conciliacao.model.Banco;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

/**
 * DAO for conc_banco. Each method opens its own ConexaoBD in try-with-resources and reports
 * failures as IllegalStateException, keeping the cause.
 */
public class BancoDAO {
    /**
     * Busca na tabela conc_banco da escolha parâmetro.
     *
     * @return Listar bancos cadastrados.
     */
    public List<Banco> listarBancos(int ESCOLHA) {
        // Only banks whose escolha equals the argument are returned; the result is an empty list
        // when none match.
        List<Banco> lista = new ArrayList<>();
        try (ConexaoBD cx = new ConexaoBD()) {
            String sql = "SELECT id_banco, cod_banco, banco, agencia, conta, controle_extrato FROM conc_banco where escolha = ?";
            PreparedStatement ps = cx.conexao_2.prepareStatement(sql);
            ps.setInt(1, ESCOLHA);
            ResultSet rs = ps.executeQuery();

            while (rs.next()) {
                Banco banco = new Banco();
                banco.setId(rs.getInt("id_banco"));
                banco.setCodBanco(rs.getString("cod_banco"));
                banco.setBanco(rs.getString("banco"));
                banco.setAgencia(rs.getString("agencia"));
                banco.setConta(rs.getString("conta"));
                banco.setControleExtrato(rs.getString("controle_extrato"));
                lista.add(banco);
            }
        } catch (Exception e) {
            throw new IllegalStateException("Não foi possível listar os bancos: " + e.getMessage(), e);
        }

        return lista;
    }

    /**
     * Verifica se um registro da tabela conc_banco possui vínculos em outras tabelas antes de permitir uma ação,
     * como exclusão ou alteração.
     *
     * @param idBanco ID do banco selecionado.
     * @return true se houver vínculos; false caso contrário.
     */
    public boolean verificarMovimentacaoExistente(int idBanco) {
        try (ConexaoBD cx = new ConexaoBD()) {
            // Only conc_movimentacao is checked for links to the bank.
            String sql = "SELECT COUNT(*) FROM conc_movimentacao WHERE id_banco = ?";
            PreparedStatement ps = cx.conexao_2.prepareStatement(sql);
            ps.setInt(1, idBanco);
            ResultSet rs = ps.executeQuery();
            // When no count row comes back, this also yields false.
            if (rs.next() && rs.getInt(1) > 0) {
                return true;
            }
        } catch (Exception e) {
            throw new IllegalStateException("Não foi possível verificar os vínculos do banco: " + e.getMessage(), e);
        }
        return false;
    }

    /**
     * Remove o banco pelo ID.
     */
    public void excluirBanco(int idBanco) {
        try (ConexaoBD cx = new ConexaoBD()) {
            String sql = "DELETE FROM conc_banco WHERE id_banco = ?";
            PreparedStatement ps = cx.conexao_2.prepareStatement(sql);
            ps.setInt(1, idBanco);
            // Exactly one row must be deleted; zero rows means the ID does not exist.
            if (ps.executeUpdate() != 1) {
                throw new IllegalStateException("Banco não encontrado: " + idBanco);
            }
        } catch (Exception e) {
            // Exceptions raised inside the try with their own message are rethrown unchanged
            // rather than wrapped a second time.
            if (e instanceof IllegalStateException) {
                throw (IllegalStateException) e;
            }
            throw new IllegalStateException("Não foi possível excluir o banco: " + e.getMessage(), e);
        }
    }

    /**
     * Insere um novo registro na tabela conc_banco.
     *
     * @param codBanco Código da instituição financeira.
     * @param banco    Nome do banco.
     * @param agencia  Agência.
     * @param conta    Conta bancária.
     * @param ESCOLHA  Escolha da demanda.
     */


    public void inserirBanco(String codBanco, String banco, String agencia, String conta, int ESCOLHA) {
        try (ConexaoBD cx = new ConexaoBD()) {
            // status and controle_extrato are not set by this insert.
            String sql = "INSERT INTO conc_banco (cod_banco, banco, agencia, conta, escolha) VALUES (?, ?, ?, ?, ?)";
            PreparedStatement ps = cx.conexao_2.prepareStatement(sql);
            ps.setString(1, codBanco);
            ps.setString(2, banco);
            ps.setString(3, agencia);
            ps.setString(4, conta);
            ps.setInt(5, ESCOLHA);
            // A row count other than one is reported as a failed insert.
            if (ps.executeUpdate() != 1) {
                throw new IllegalStateException("O banco não foi cadastrado.");
            }
        } catch (Exception e) {
            if (e instanceof IllegalStateException) {
                throw (IllegalStateException) e;
            }
            throw new IllegalStateException("Não foi possível cadastrar o banco: " + e.getMessage(), e);
        }
    }

    /**
     * Atualiza os dados de um banco existente.
     *
     * @param idBanco  ID do registro a ser atualizado.
     * @param codBanco Novo código do banco.
     * @param banco    Novo nome do banco.
     * @param agencia  Nova agência.
     * @param conta    Nova conta bancária.
     */
    public void atualizarBanco(int idBanco, String codBanco, String banco, String agencia, String conta) {
        try (ConexaoBD cx = new ConexaoBD()) {
            // escolha is not changed by an update.
            String sql = "UPDATE conc_banco SET cod_banco = ?, banco = ?, agencia = ?, conta = ? WHERE id_banco = ?";
            PreparedStatement ps = cx.conexao_2.prepareStatement(sql);
            ps.setString(1, codBanco);
            ps.setString(2, banco);
            ps.setString(3, agencia);
            ps.setString(4, conta);
            ps.setInt(5, idBanco);
            // A row count other than one is treated as an unknown ID.
            if (ps.executeUpdate() != 1) {
                throw new IllegalStateException("Banco não encontrado: " + idBanco);
            }
        } catch (Exception e) {
            if (e instanceof IllegalStateException) {
                throw (IllegalStateException) e;
            }
            throw new IllegalStateException("Não foi possível atualizar o banco: " + e.getMessage(), e);
        }
    }

    /**
     * Verifica se já existe um banco cadastrado com a mesma agência e conta.
     *
     * @param agencia Agência a ser verificada.
     * @param conta   Conta a ser verificada.
     * @return true se já existir um registro duplicado; false caso contrário.
     */
    public boolean verificarDuplicidadeConta(String agencia, String conta) {
        try (ConexaoBD cx = new ConexaoBD()) {
            // The match is exact on agencia and conta and ignores escolha and id_banco, so a row
            // in either escolha counts as a duplicate.
            String sql = "SELECT 1 FROM conc_banco WHERE agencia = ? AND conta = ?";
            PreparedStatement ps = cx.conexao_2.prepareStatement(sql);
            ps.setString(1, agencia);
            ps.setString(2, conta);
            ResultSet rs = ps.executeQuery();
            return rs.next(); // true se já existe
        } catch (Exception e) {
            throw new IllegalStateException("Não foi possível verificar a conta bancária: " + e.getMessage(), e);
        }
    }

}
