/*
 * Data access for bank movements in conc_movimentacao and bank names in conc_banco. Inserts and
 * updates are delegated to the financeiro.conciliacao ConciliacaoMovDAO after a bank name is
 * translated to its id. Each linking method runs one UPDATE that sets a reference column (id_mov
 * with taxa, pai, id_transferencia or id_mae) on one row. criaRegistroMae inserts a row flagged
 * mae and returns its generated id, which can then be passed to juntarRegistro. Each method opens
 * its own ConexaoBD, so separate calls do not share a transaction.
 */
package financeiro.entrada.dao;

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

    /**
     * Returns active bank names for the given escolha in alphabetical order. On any error the
     * message goes to stderr and the list built so far is returned instead of throwing.
     */
    public List<String> listarBancos(int escolha) {
        List<String> bancos = new ArrayList<>();
        String sql = "SELECT banco FROM conc_banco WHERE status = 1 and escolha = ? ORDER BY banco";
       
        try (ConexaoBD cx = new ConexaoBD();
             PreparedStatement ps = cx.conexao_2.prepareStatement(sql)) {
            ps.setInt(1, escolha);
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                bancos.add(rs.getString("banco"));
            }
        } catch (Exception e) {
            System.err.println("Erro ao listar bancos: " + e.getMessage());
        }
        return bancos;
    }   

    public int inserir(String banco, String obs, BigDecimal valor, Date data, String tipo, int escolha) {
        financeiro.conciliacao.dao.ConciliacaoMovDAO dao = new financeiro.conciliacao.dao.ConciliacaoMovDAO();
      // The bank id is resolved from the name and escolha before the insert, and the delegated
      // insert's return value is passed back unchanged.
      return   dao.inserir(dao.SelectIDBanco(banco, escolha), obs, valor, data, tipo, escolha);        
    }
  public void atualizar(ExtratoBancario movimento) {    
        financeiro.conciliacao.dao.ConciliacaoMovDAO dao = new financeiro.conciliacao.dao.ConciliacaoMovDAO();      
        // The bank id is looked up with escolha 2, whatever the movement itself holds.
        movimento.setIdBanco(dao.SelectIDBanco(movimento.getBanco(), 2));  
        dao.atualizar(movimento);        
    }  
    
    /**
     * Stores the whole list of expense ids as an SQL INTEGER array in id_mov, together with the
     * fee, on the single movement row.
     */
    public void vincularReceitaABanco(int idMovimentacao, List<Integer> idsDespesas, BigDecimal taxa) {
        String sql = "UPDATE conc_movimentacao SET id_mov = ?, taxa = ? WHERE id_movimentacao = ?";
        try (ConexaoBD cx = new ConexaoBD();
             PreparedStatement ps = cx.conexao_2.prepareStatement(sql)) {
         // Converte a lista de IDs para um Array SQL
         Array array = cx.conexao_2.createArrayOf("INTEGER", idsDespesas.toArray());
         ps.setArray(1, array);
         ps.setBigDecimal(2, taxa);
         ps.setInt(3, idMovimentacao);                       
         ps.executeUpdate();
        } catch (Exception e) {
            System.err.println("Erro ao vincular registros: " + e.getMessage());
            throw new RuntimeException(e);
        }
    }
    
        /**
         * Sets the parent reference of one movement. Failures are printed and rethrown unchecked,
         * as in the other update methods.
         */
        public void pai(int idPai, int idregistro) {
            String sql = "UPDATE conc_movimentacao SET pai = ? WHERE id_movimentacao = ?";
            try (ConexaoBD cx = new ConexaoBD();
                    PreparedStatement ps = cx.conexao_2.prepareStatement(sql)) {
                ps.setInt(1, idPai);
                ps.setInt(2, idregistro);
                ps.executeUpdate();
            } catch (Exception e) {
                System.err.println("Erro ao vincular registros: " + e.getMessage());
                throw new RuntimeException(e);
            }
        }
        /**
         * Only the given row is updated, so the link points one way unless the method is called
         * again with the ids swapped.
         */
        public void transferencia(int idMovimentacao, int idTransferencia) {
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

   /**
    * Inserts a new movement marked mae = true and reads back the generated id_movimentacao through
    * RETURNING, which is why executeQuery is used for an INSERT.
    */
   public int criaRegistroMae(ExtratoBancario extrato) {
        String sql = """
    INSERT INTO conc_movimentacao (id_banco, obs, valor, data, tipo, mae)
    VALUES (
        ?, ?, ?, ?, ?, ?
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
            try (ResultSet rs = ps.executeQuery()) {
               if (rs.next()) {
                 return rs.getInt(1);
               }
               // A missing returned row is treated as a failure and, like SQL errors, surfaces as
               // a RuntimeException.
               throw new RuntimeException("Falha ao obter o ID do extrato juntado.");
            }
        } catch (Exception e) {
            System.err.println("Erro ao inserir extrato juntado: " + e.getMessage());
            throw new RuntimeException(e);
        }
    }
   
}
