/*
 * Refreshes the IBPT table by running AtualizacaoTabelaIBPT on a ConexaoBD connection that is
 * closed afterwards; any exception is logged and returns false instead of propagating.
 */
package administrativo.atualizacaoAgendada.service;

import administrativo.apiolhoimposto.AtualizacaoTabelaIBPT;

import conexao.ConexaoBD;

import java.sql.Connection;

public class IbptService {

    public boolean atualizar() {
        try (Connection conn = new ConexaoBD().conexao_2) {
            new AtualizacaoTabelaIBPT(conn);
            return true;
        } catch (Exception e) {
            System.err.println("IbptService - erro ao atualizar tabela IBPT: " + e.getMessage());
            return false;
        }
    }
}
