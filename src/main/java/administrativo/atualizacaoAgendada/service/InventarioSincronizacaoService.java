/*
 * Runs one inventory sync cycle against the remote server and reports the outcome as a boolean. It
 * returns true without doing any work when the module flag is off or the store lacks the
 * inventory_post permission. A blank system id or an unknown store is thrown into its own catch.
 * Otherwise the DAO first prepares the initial load, then pending items are fetched, sent and
 * confirmed lot by lot until the queue is empty or the lot limit is reached. Any exception is
 * logged with its stack trace, recorded as an ERRO summary, and turns the result into false.
 */
package administrativo.atualizacaoAgendada.service;

import administrativo.AdministrativoContext;
import administrativo.atualizacaoAgendada.dao.InventarioSincronizacaoDao;
import administrativo.atualizacaoAgendada.endpoint.InventarioSincronizacaoEndpoint;
import administrativo.atualizacaoAgendada.endpoint.OutboxEndpoint;
import administrativo.atualizacaoAgendada.objetos.InventarioSincronizacaoItem;
import administrativo.atualizacaoAgendada.objetos.MultiLojaObjeto;

import core.permissao.Modulos;

import java.util.List;

/**
 * Sends pending inventory items to the Welvivio server in lots and records a summary of each
 * cycle in the event history.
 */
public class InventarioSincronizacaoService {

    /**
     * Items requested per lot. With the lot limit below, one cycle handles at most 200 × 25 = 5000
     * items, and anything beyond that stays pending for the next call.
     */
    private static final int TAMANHO_LOTE = 200;
    private static final int MAXIMO_LOTES_POR_CICLO = 25;

    private final InventarioSincronizacaoDao dao;
    private final InventarioSincronizacaoEndpoint endpoint;
    private final OutboxEndpoint outboxEndpoint;
    private final MultiEventoHistoricoService historicoService;

    public InventarioSincronizacaoService() {
        this(new InventarioSincronizacaoDao(), new InventarioSincronizacaoEndpoint(), new OutboxEndpoint(),
                new MultiEventoHistoricoService());
    }

    /**
     * The package-private constructors let callers supply the DAO and endpoints. This one still
     * builds its own history service.
     */
    InventarioSincronizacaoService(InventarioSincronizacaoDao dao,
                                   InventarioSincronizacaoEndpoint endpoint,
                                   OutboxEndpoint outboxEndpoint) {
        this(dao, endpoint, outboxEndpoint, new MultiEventoHistoricoService());
    }

    InventarioSincronizacaoService(InventarioSincronizacaoDao dao,
                                   InventarioSincronizacaoEndpoint endpoint,
                                   OutboxEndpoint outboxEndpoint,
                                   MultiEventoHistoricoService historicoService) {
        this.dao = dao;
        this.endpoint = endpoint;
        this.outboxEndpoint = outboxEndpoint;
        this.historicoService = historicoService;
    }

    public boolean sincronizar() {
        if (!Modulos.isWELVIVIO()) {
            return true;
        }

        String idSistema = AdministrativoContext.idSistema;
        // Declared outside the try so the error summary can carry the group id. It stays null when
        // the failure happens before the store lookup succeeds.
        Integer idGrupo = null;
        try {
            if (idSistema == null || idSistema.isBlank()) {
                throw new IllegalStateException("idSistema nao encontrado para sincronizar inventario");
            }
            MultiLojaObjeto loja = outboxEndpoint.buscarMultiLoja(idSistema);
            if (loja == null) {
                throw new IllegalStateException(
                        "Loja não cadastrada no servidor Welvivio para o idSistema " + idSistema);
            }
            if (!Boolean.TRUE.equals(loja.getInventarioPost())) {
                System.out.println("[Inventario Welvivio] Envio aguardando permissao inventario_post.");
                return true;
            }
            idGrupo = loja.getIdGrupo();

            // Runs once, before any lot is read. Its returned count feeds only the log line and
            // the summary text.
            int cargaInicial = dao.prepararCargaInicial();
            int enviados = 0;
            int removidos = 0;
            for (int lote = 0; lote < MAXIMO_LOTES_POR_CICLO; lote++) {
                List<InventarioSincronizacaoItem> itens = dao.listarPendentes(TAMANHO_LOTE);
                if (itens.isEmpty()) {
                    break;
                }
                // Sending comes before confirmation, so confirmarEnvio runs for a lot only after
                // enviarLote returns normally. If sending throws, that lot is not confirmed and
                // the loop ends through the catch.
                endpoint.enviarLote(idSistema, itens);
                enviados += itens.size();
                // removidos sums what confirmarEnvio reports, so it can differ from enviados.
                removidos += dao.confirmarEnvio(itens);
            }

            System.out.println("[Inventario Welvivio] Sincronizacao OK. Carga inicial: "
                    + cargaInicial + ". Enviados: " + enviados + ". Removidos: " + removidos + ".");
            // When all three counts are zero the cycle writes no history entry, although the
            // success line is still printed.
            if (cargaInicial > 0 || enviados > 0 || removidos > 0) {
                historicoService.registrarResumo("multi_inventario", "SINCRONIZACAO",
                        idGrupo, idSistema, MultiEventoHistoricoService.ENVIO,
                        MultiEventoHistoricoService.TRANSMISSAO,
                        MultiEventoHistoricoService.SUCESSO,
                        "Inventario sincronizado. Carga inicial: " + cargaInicial +
                                ". Enviados: " + enviados + ". Removidos da fila: " + removidos + ".",
                        null);
            }
            return true;
        } catch (Exception e) {
            System.err.println("[Inventario Welvivio] Erro ao sincronizar: " + e.getMessage());
            e.printStackTrace(System.err);
            historicoService.registrarResumo("multi_inventario", "SINCRONIZACAO",
                    idGrupo, idSistema, MultiEventoHistoricoService.ENVIO,
                    MultiEventoHistoricoService.TRANSMISSAO,
                    MultiEventoHistoricoService.ERRO,
                    "Falha ao sincronizar inventario Welvivio: " + e.getMessage(),
                    e);
            return false;
        }
    }
}
