/*
 * Activates due promotions, then finalizes expired ones, both through PromocaoDao, reporting
 * success as a boolean.
 */
package administrativo.atualizacaoAgendada.service;

import administrativo.atualizacaoAgendada.dao.PromocaoDao;
import administrativo.atualizacaoAgendada.model.PromocaoModel;

import java.util.List;

public class PromocaoService {

    private final PromocaoDao dao = new PromocaoDao();

    /**
     * Processa ativações e finalizações de promoções. Retorna TRUE se tudo ocorreu OK.
     * Retorna FALSE se houve algum erro.
     */
    public boolean processarPromocoes() {
        boolean sucessoGeral = true;
        
        // Any exception stops the run: if activation fails, finalization is skipped. This method
        // undoes nothing already done, and only the message is printed.
        try {
            // 1. Ativa
            List<PromocaoModel> ativar = dao.buscarPromocoesAtivar();
            for (PromocaoModel p : ativar) {
                dao.ativarPromocao(p);
            }

            // 2. Finaliza
            List<PromocaoModel> finalizar = dao.buscarPromocoesFinalizar();
            for (PromocaoModel p : finalizar) {
                dao.finalizarPromocao(p);
            }

        } catch (Exception e) {
            sucessoGeral = false;
            System.err.println("ERRO FATAL PROMOCAO: " + e.getMessage());
        }

        return sucessoGeral;
    }
}
