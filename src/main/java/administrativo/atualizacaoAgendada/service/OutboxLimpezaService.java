/*
 * Runs the DAO's deletion of old local product events, but only when the WELVIVIO module is
 * active.
 */
package administrativo.atualizacaoAgendada.service;

import administrativo.atualizacaoAgendada.dao.OutboxDao;

import core.permissao.Modulos;

public class OutboxLimpezaService {

    private final OutboxDao dao;

    public OutboxLimpezaService() {
        this(new OutboxDao());
    }

    OutboxLimpezaService(OutboxDao dao) {
        this.dao = dao;
    }

    /**
     * Returns true when the module is off or the deletion succeeds, and logs only when at least
     * one row was removed; it returns false after printing the error.
     */
    public boolean limparLocal() {
        if (!Modulos.isWELVIVIO()) {
            return true;
        }

        try {
            int removidos = dao.excluirProdutosAntigosMantendoMaisRecentes();
            if (removidos > 0) {
                System.out.println("[Outbox] Limpeza local OK. Produtos antigos removidos: " + removidos);
            }
            return true;
        } catch (Exception e) {
            System.err.println("[Outbox] Erro na limpeza local: " + e.getMessage());
            e.printStackTrace(System.err);
            return false;
        }
    }
}
