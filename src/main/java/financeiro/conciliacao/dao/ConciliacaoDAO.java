package financeiro.conciliacao.dao;

import conexao.ConexaoBD;

import financeiro.conciliacao.model.ExtratoBancario;

import java.util.ArrayList;
import java.util.List;

import javafx.collections.ObservableList;

/**
 * Realização da conciliação de valores entre duas fontes distintas.
 **/

public class ConciliacaoDAO {

    /**
     * Lista os bancos ativos para permitir ao usuário selecionar o banco a ser usado na conciliação.
     *
     * @return Lista de nomes de bancos.
     */
    public List<String> listarBancosAtivos() {
        List<String> lista = new ArrayList<>();
        lista.add("Todos os bancos");
        try (ConexaoBD cx = new ConexaoBD()) {
            // Only banks with status 1 and escolha 1 are listed.
            cx.codSQL("SELECT banco FROM conc_banco WHERE status = 1  and escolha  = 1 ORDER BY banco");
            while (cx.rs.next()) {
                lista.add(cx.rs.getString("banco"));
            }
        } catch (Exception e) {
            System.err.println("Erro ao listar bancos: " + e.getMessage());
        }
        return lista;
    }


    // Remover múltiplos registros do banco
    public void excluirMovimentacao(ObservableList<ExtratoBancario> selecionados) {
        // Deletion by registro ID is delegated to ConciliacaoTransacaoDAO.
        new ConciliacaoTransacaoDAO().excluirMovimentacoes(
                selecionados.stream()
                        .map(ExtratoBancario::getIdRegistro)
                        .toList());
    }

    public void marcarComoTransferencia(int origem, int destino) throws Exception {
        try {
            // Runtime failures from the transaction DAO become a checked Exception whose message
            // carries a prefix.
            new ConciliacaoTransacaoDAO().marcarTransferencia(origem, destino);
        } catch (RuntimeException e) {
            throw new Exception("Erro ao marcar transferência: " + e.getMessage(), e);
        }
    }





}
