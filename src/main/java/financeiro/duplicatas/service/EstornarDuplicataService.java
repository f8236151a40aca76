/*
 * Guards the reversal (estorno) of duplicata receipts before delegating to
 * EstornoRecebimentoDuplicataDAO. Every operation first runs validarSessao, which checks
 * permission, requires an open cash register and resolves the operator id. Each reversal call then
 * passes that operator id, the machine name from ArquivoConfiguracao and the reason to the dao.
 * consultarSequencia returns a PlanoSequencia that is handed back to estornarSelecionado or
 * estornarSequencia.
 */
package financeiro.duplicatas.service;

import conexao.config.ArquivoConfiguracao;

import core.permissao.Permissao;

import financeiro.FinanceiroContext;
import financeiro.duplicatas.dao.EstornoRecebimentoDuplicataDAO;

import java.sql.SQLException;

public class EstornarDuplicataService {

    private final EstornoRecebimentoDuplicataDAO dao;

    public EstornarDuplicataService() {
        this(new EstornoRecebimentoDuplicataDAO());
    }

    public EstornarDuplicataService(EstornoRecebimentoDuplicataDAO dao) {
        this.dao = dao;
    }

    /**
     * Either the administrator permission or the delete-duplicata permission is enough.
     */
    public static boolean permitido() {
        return Permissao.isPermAdminstrador() || Permissao.isPermDeletarDuplicata();
    }

    public EstornoRecebimentoDuplicataDAO.Resultado estornar(int recebimento, String motivo) throws SQLException {
        int operador = validarSessao();
        return dao.estornar(recebimento, operador, ArquivoConfiguracao.getMaquina(), motivo);
    }

    public EstornoRecebimentoDuplicataDAO.PlanoSequencia consultarSequencia(int recebimento) throws SQLException {
        // The operator id is not needed for a query, but the call still blocks users without
        // permission or with the register closed.
        validarSessao();
        return dao.consultarSequencia(recebimento);
    }

    public EstornoRecebimentoDuplicataDAO.ResultadoSelecionado estornarSelecionado(
            EstornoRecebimentoDuplicataDAO.PlanoSequencia plano, String motivo) throws SQLException {
        int operador = validarSessao();
        return dao.estornarSelecionado(plano, operador, ArquivoConfiguracao.getMaquina(), motivo);
    }

    public EstornoRecebimentoDuplicataDAO.ResultadoSequencia estornarSequencia(
            EstornoRecebimentoDuplicataDAO.PlanoSequencia plano, String motivo) throws SQLException {
        int operador = validarSessao();
        return dao.estornarSequencia(plano, operador, ArquivoConfiguracao.getMaquina(), motivo);
    }

    /**
     * All three failures surface as SQLException, so callers handle them like database errors. A
     * null or non-numeric FinanceiroContext.idFuncionario makes parseInt throw, which becomes
     * "Funcionário não identificado".
     */
    private int validarSessao() throws SQLException {
        if (!permitido()) {
            throw new SQLException("Acesso bloqueado pelo administrador para estornar duplicatas.");
        }
        if (FinanceiroContext.isCaixaFechado()) {
            throw new SQLException("Faça a abertura do caixa antes de estornar.");
        }
        try {
            return Integer.parseInt(FinanceiroContext.idFuncionario);
        } catch (NumberFormatException e) {
            throw new SQLException("Funcionário não identificado para estorno.");
        }
    }
}
