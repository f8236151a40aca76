/*
 * Reads bank names from tbl_banco and transfer rows from tbl_cheque over JDBC. Each query has two
 * overloads. The one without a Connection opens new ConexaoBD().conexao_2, closes it with
 * try-with-resources and delegates to the other. On any exception it prints a message and returns
 * an empty list. The overload that takes a Connection leaves the connection to the caller and
 * throws SQLException. Each tbl_cheque row is mapped into a RelatorioChequeObjeto.
 */
package relatorio.tranferenciabanc.dao;

import conexao.ConexaoBD;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import relatorio.tranferenciabanc.model.RelatorioChequeObjeto;

public class RelatorioChequeDao {
    
    public List<String> carregarBanco() {
        
        // An error and an empty table both return an empty list, so callers can't tell them apart.
        try(Connection cx = new ConexaoBD().conexao_2) {
            return carregarBanco(cx);
            
        } catch(Exception e) {
            
            System.err.println("Não foi possível consultar o relatório.");
            return new ArrayList<>();
        }
    }
    
    public List<String> carregarBanco(Connection cx) throws SQLException {
        
        List<String> listaBanco = new ArrayList<>();
        
        // There is no ORDER BY, so names come in whatever order the database returns.
        PreparedStatement ps = cx.prepareStatement("SELECT banco FROM tbl_banco");
        ResultSet rs = ps.executeQuery();
        
        while(rs.next()) {
            listaBanco.add(rs.getString("banco"));
        }
        
        return listaBanco;
    }
    
    public List<RelatorioChequeObjeto> carregarListaCheque(String dataInicial, String dataFinal, String filtroBanco) {
        
        try(Connection cx = new ConexaoBD().conexao_2) {
            
            return carregarListaCheque(cx, dataInicial, dataFinal, filtroBanco);
            
        } catch (Exception e) {
            
            System.err.println("Não foi possível consultar o relatório.");
            return new ArrayList<>();
        }
    }
    
    public List<RelatorioChequeObjeto> carregarListaCheque(Connection cx, String dataInicial, String dataFinal, String filtroBanco) throws SQLException {
        
        List<RelatorioChequeObjeto> listaBanco = new ArrayList<>();
        
        // The range is from dataInicial 00:01 to dataFinal 23:59. Records between 00:00 and 00:01
        // on the first day, and after 23:59:00 on the last day, fall outside it. filtroBanco is
        // the bank name, passed as a parameter; null or empty means every bank. Rows are sorted
        // by data, not datahora.
        boolean filtrarBanco = filtroBanco != null && !filtroBanco.isEmpty();
        // Parameter 3 is bound only when the bank clause is in the SQL, so the placeholder count
        // always matches.
        PreparedStatement ps = cx.prepareStatement(
                "SELECT * FROM tbl_cheque "
                + "WHERE datahora >= CAST(? AS timestamp) AND datahora <= CAST(? AS timestamp) "
                + (filtrarBanco ? "AND banco = ? " : "")
                + " ORDER BY data "
        );
        // The date text is joined with the time before the cast; for example, yyyy-MM-dd becomes
        // "yyyy-MM-dd 00:01".
        ps.setString(1, dataInicial + " 00:01");
        ps.setString(2, dataFinal + " 23:59");
        if (filtrarBanco) {
            ps.setString(3, filtroBanco);
        }
        
        ResultSet rs = ps.executeQuery();
        
        while(rs.next()) {
            
            RelatorioChequeObjeto banco = new RelatorioChequeObjeto();
            banco.setBanco(rs.getString("banco"));
            banco.setValor(rs.getBigDecimal("valor"));
            // data and datahora must not be null: a null throws NullPointerException, which the
            // connection-opening overload turns into an empty list.
            banco.setData(rs.getTimestamp("data").toLocalDateTime().toLocalDate());
            banco.setDonoCCheque(rs.getString("donocheque"));
            // JDBC getInt returns 0 for SQL NULL, so a missing pedido or OS shows as 0.
            // id_duplicata is read as a string and stays null.
            banco.setIdpedido(rs.getInt("id_pedido"));
            banco.setIdOS(rs.getInt("id_os"));
            banco.setIdDuplicada(rs.getString("id_duplicata"));
            banco.setDatahora(rs.getTimestamp("datahora").toLocalDateTime());
            listaBanco.add(banco);
        }
        
        return listaBanco;
    }
}
