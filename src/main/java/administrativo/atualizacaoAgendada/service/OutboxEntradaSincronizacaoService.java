/*
 * Pulls product events from the server page by page, applies each through OutboxAplicacaoService
 * and saves a cursor holding the highest applied id_outbox, so the next cycle resumes after it.
 * sincronizar is the entry point and returns false only when an exception ends the cycle, after a
 * system error is recorded in the history. The cycle is skipped, returning true, when the WELVIVIO
 * module is off or the store lacks produto_get permission.
 */
package administrativo.atualizacaoAgendada.service;

import administrativo.AdministrativoContext;
import administrativo.atualizacaoAgendada.dao.MultiCargaInicialDao;
import administrativo.atualizacaoAgendada.dao.MultiSincronizacaoDao;
import administrativo.atualizacaoAgendada.endpoint.OutboxEndpoint;
import administrativo.atualizacaoAgendada.objetos.MultiLojaObjeto;
import administrativo.atualizacaoAgendada.objetos.OutboxObjeto;

import core.permissao.Modulos;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class OutboxEntradaSincronizacaoService {

    private static final String TIPO_PRODUTO = "tbl_produto";
    /**
     * A page with fewer events than this is taken as the last one available.
     */
    private static final int TAMANHO_PAGINA_SERVIDOR = 200;
    /**
     * Caps the server round trips per call, at most 25 × 200 = 5000 events; any further events
     * wait for the next cycle.
     */
    private static final int MAXIMO_PAGINAS_POR_CICLO = 25;

    private final MultiSincronizacaoDao sincronizacaoDao;
    private final MultiCargaInicialDao cargaInicialDao;
    private final OutboxEndpoint endpoint;
    private final OutboxAplicacaoService aplicacaoService;
    private final MultiEventoHistoricoService historicoService;

    public OutboxEntradaSincronizacaoService() {
        this(new MultiSincronizacaoDao(), new MultiCargaInicialDao(), new OutboxEndpoint(),
                new OutboxAplicacaoService(), new MultiEventoHistoricoService());
    }

    OutboxEntradaSincronizacaoService(MultiSincronizacaoDao sincronizacaoDao, MultiCargaInicialDao cargaInicialDao,
                                      OutboxEndpoint endpoint, OutboxAplicacaoService aplicacaoService,
                                      MultiEventoHistoricoService historicoService) {
        this.sincronizacaoDao = sincronizacaoDao;
        this.cargaInicialDao = cargaInicialDao;
        this.endpoint = endpoint;
        this.aplicacaoService = aplicacaoService;
        this.historicoService = historicoService;
    }

    public boolean sincronizar() {
        if (!Modulos.isWELVIVIO()) {
            return true;
        }

        try {
            String idSistema = AdministrativoContext.idSistema;
            if (idSistema == null || idSistema.isBlank()) {
                throw new IllegalStateException("idSistema nao encontrado para buscar outbox da filial");
            }

            MultiLojaObjeto multiLoja = endpoint.buscarMultiLoja(idSistema);
            if (multiLoja == null) {
                throw new IllegalStateException("Loja não cadastrada no servidor Welvivio para o idSistema " + idSistema);
            }

            if (!Boolean.TRUE.equals(multiLoja.getProdutoGet())) {
                System.out.println("[Outbox] Entrada ignorada. Loja sem permissao produto_get.");
                return true;
            }

            // The stored cursor; only events with a larger id_outbox are requested and applied.
            long ultimoIdOutbox = sincronizacaoDao.buscarUltimoIdOutbox();

            int aplicados = 0;
            long ultimoAplicado = ultimoIdOutbox;
            int paginas = 0;
            while (paginas < MAXIMO_PAGINAS_POR_CICLO) {
                List<OutboxObjeto> servidor = ordenarPorIdOutbox(
                        endpoint.listarPendentes(idSistema, ultimoAplicado));
                if (servidor.isEmpty()) {
                    break;
                }

                long cursorAntesDaPagina = ultimoAplicado;
                for (OutboxObjeto remoto : servidor) {
                    Long idOutbox = remoto.getIdOutbox();
                    // Events without an id, and any at or below the cursor, are skipped, so a
                    // repeated or older id is not applied twice in this cycle.
                    if (idOutbox == null || idOutbox <= ultimoAplicado) {
                        continue;
                    }

                    historicoService.registrar(remoto, "RECEBIMENTO",
                            "TRANSMISSAO", "SUCESSO",
                            idSistema, "Evento recebido do servidor Welvivio", null);
                    aplicados += aplicacaoService.aplicarOutboxServidor(remoto);
                    // The cursor advances after each event but is saved only after the whole page.
                    // If an application throws mid-page, the saved cursor stays at the previous
                    // page and those events are fetched again next cycle.
                    ultimoAplicado = idOutbox;
                }

                // Página sem eventos novos: o cursor não avançou
                if (ultimoAplicado <= cursorAntesDaPagina) {
                    break;
                }

                // For example, with cursor 100 and a full page of ids 101 to 300, cursor 300 is
                // saved and the next request asks for ids after 300.
                sincronizacaoDao.registrarIdOutbox(ultimoAplicado);
                paginas++;
                if (servidor.size() < TAMANHO_PAGINA_SERVIDOR) {
                    break;
                }
            }

            // When the store lacks produto_post, cargaInicialDao is asked to register the
            // tbl_produto load as RECEBIDA if no record exists yet.
            if (!Boolean.TRUE.equals(multiLoja.getProdutoPost())) {
                cargaInicialDao.registrarSeAusente(TIPO_PRODUTO, "RECEBIDA");
            }
            // ultimoIdOutbox still holds the cursor from the start of the cycle, so the log shows
            // the old and new cursors side by side.
            System.out.println("[Outbox] Entrada OK. Ultimo cursor: " + ultimoIdOutbox
                    + ". Aplicados: " + aplicados + ". Novo cursor: " + ultimoAplicado
                    + ". Paginas: " + paginas);
            return true;
        } catch (Exception e) {
            historicoService.registrarErroSistema("RECEBIMENTO",
                    "TRANSMISSAO",
                    "Ciclo de recebimento interrompido: " + mensagemErro(e), e);
            System.err.println("[Outbox] Erro ao receber dados do servidor: " + e.getMessage());
            e.printStackTrace(System.err);
            return false;
        }
    }

    /**
     * A null from the endpoint becomes an empty list, which ends the loop. Sorting a copy leaves
     * the endpoint's list unchanged and puts null ids last, where the loop skips them.
     */
    private List<OutboxObjeto> ordenarPorIdOutbox(List<OutboxObjeto> servidor) {
        if (servidor == null) {
            return List.of();
        }

        List<OutboxObjeto> ordenados = new ArrayList<>(servidor);
        ordenados.sort(Comparator.comparing(OutboxObjeto::getIdOutbox, Comparator.nullsLast(Long::compareTo)));
        return ordenados;
    }

    /**
     * Returns the message, or the simple class name when the message is null or blank.
     */
    private String mensagemErro(Exception e) {
        return e.getMessage() != null && !e.getMessage().isBlank() ? e.getMessage() : e.getClass().getSimpleName();
    }
}
