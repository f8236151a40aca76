/*
 * Helpers for the income screen: the bank filter list, deleting selected movements, and linking
 * two movements as a transfer. Deletion is delegated to ConciliacaoTransacaoDAO by id, while the
 * other two queries run directly on the database.
 */
package financeiro.entrada.dao;

import conexao.ConexaoBD;

import financeiro.conciliacao.dao.ConciliacaoTransacaoDAO;
import financeiro.conciliacao.model.ExtratoBancario;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.List;

import javafx.collections.ObservableList;

public class EntradaDAO {
    
    public List<String> listarBancosAtivos() {
        List<String> lista = new ArrayList<>();
        // A placeholder first entry, so the returned list is never empty even when no bank is
        // active.
        lista.add("Todos os bancos");
        try (ConexaoBD cx = new ConexaoBD()) {
            cx.codSQL("SELECT banco FROM conc_banco WHERE status = 1 and escolha  = 2 ORDER BY banco");
            while (cx.rs.next()) lista.add(cx.rs.getString("banco"));
        } catch (Exception e) {
            throw new IllegalStateException(
                    "Não foi possível listar os bancos de receitas: " + e.getMessage(), e);
        }
        return lista;
    }
    
    public void excluirMovimentacao(ObservableList<ExtratoBancario> selecionados) {
        // Passes only the idRegistro of each selected row.
        new ConciliacaoTransacaoDAO().excluirMovimentacoes(
                selecionados.stream().map(ExtratoBancario::getIdRegistro).toList());
    }  
    
    public void marcarComoTransferencia(int origem, int destino) throws Exception {
    String sql = """
        UPDATE conc_movimentacao
        SET id_transferencia = ?
        WHERE id_movimentacao = ?
    """;
    
    try (Connection con = new ConexaoBD().conexao_2;
         PreparedStatement ps = con.prepareStatement(sql)) {
        
        // Two updates make the pair point at each other. For example, origem 10 and destino 20
        // leave row 20 with id_transferencia 10 and row 10 with 20.
        ps.setInt(1, origem);
        ps.setInt(2, destino);
        ps.executeUpdate();
        
        ps.setInt(1, destino);
        ps.setInt(2, origem);
        ps.executeUpdate();
        
    } catch (Exception e) {
        throw new Exception("Erro ao marcar transferência: " + e.getMessage());
    }
}
}
