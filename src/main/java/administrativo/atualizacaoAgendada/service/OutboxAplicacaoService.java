/*
 * Applies queued product events to the local database and records each attempt in the event
 * history. aplicarOutboxLocal reads the locally stored events, keeps one per barcode and passes
 * each to aplicarOutboxServidor, which OutboxEntradaSincronizacaoService also calls for events
 * fetched from the server. Each application writes a PENDENTE history entry, then SUCESSO or ERRO.
 */
package administrativo.atualizacaoAgendada.service;

import administrativo.AdministrativoContext;
import administrativo.atualizacaoAgendada.dao.OutboxAplicacaoDao;
import administrativo.atualizacaoAgendada.dao.OutboxDao;
import administrativo.atualizacaoAgendada.objetos.OutboxObjeto;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class OutboxAplicacaoService {

    private final OutboxDao outboxDao;
    private final OutboxAplicacaoDao aplicacaoDao;
    private final MultiEventoHistoricoService historicoService;

    public OutboxAplicacaoService() {
        this(new OutboxDao(), new OutboxAplicacaoDao(), new MultiEventoHistoricoService());
    }

    /**
     * Package-private so dependencies can be substituted; the public constructor builds the
     * default DAOs and history service.
     */
    OutboxAplicacaoService(OutboxDao outboxDao, OutboxAplicacaoDao aplicacaoDao,
                                  MultiEventoHistoricoService historicoService) {
        this.outboxDao = outboxDao;
        this.aplicacaoDao = aplicacaoDao;
        this.historicoService = historicoService;
    }

    /**
     * Returns the sum of the counts from each application; an exception from any event propagates
     * at once, so later events in the list are not applied.
     */
    public int aplicarOutboxLocal() throws Exception {
        List<OutboxObjeto> outboxes = outboxDao.listarLocal();
        int aplicados = 0;
        for (OutboxObjeto outbox : ultimosProdutosPorCodigoBarra(outboxes)) {
            aplicados += aplicarOutboxServidor(outbox);
        }
        return aplicados;
    }

    public int aplicarOutboxServidor(OutboxObjeto outbox) throws Exception {
        historicoService.registrar(outbox, "RECEBIMENTO", "APLICACAO",
                "PENDENTE", AdministrativoContext.idSistema,
                "Aplicando evento no banco de dados local", null);
        try {
            // The type check sits inside the try so an unsupported type is also recorded as ERRO
            // before the caller sees it.
            if (!"tbl_produto".equalsIgnoreCase(outbox.getTipoEntidade())) {
                throw new IllegalArgumentException("tipo_entidade ainda nao suportado na entrada: " + outbox.getTipoEntidade());
            }

            int aplicados = aplicacaoDao.aplicarProduto(outbox);
            // A count of zero is still logged as SUCESSO, only with a no-change message.
            historicoService.registrar(outbox, "RECEBIMENTO", "APLICACAO",
                    "SUCESSO", AdministrativoContext.idSistema,
                    aplicados > 0 ? "Evento aplicado com sucesso no banco local"
                            : "Evento processado sem alteração no banco local", null);
            return aplicados;
        } catch (Exception e) {
            historicoService.registrar(outbox, "RECEBIMENTO", "APLICACAO",
                    "ERRO", AdministrativoContext.idSistema,
                    "Falha ao aplicar evento no banco local: " + mensagemErro(e), e);
            throw e;
        }
    }

    // Mantém apenas o evento mais recente de cada código de barras, ordenado por id_outbox
    private List<OutboxObjeto> ultimosProdutosPorCodigoBarra(List<OutboxObjeto> outboxes) {
        // A repeated barcode replaces the earlier value, so the last event for it in list order
        // wins. For example, ids 5 (barcode A), 7 (B) and 9 (A) leave A→9 and B→7.
        Map<String, OutboxObjeto> ultimosPorCodigoBarra = new LinkedHashMap<>();
        for (OutboxObjeto outbox : outboxes) {
            if (!"tbl_produto".equalsIgnoreCase(outbox.getTipoEntidade())) {
                continue;
            }

            String codigoBarra = codigoBarra(outbox);
            if (codigoBarra == null || codigoBarra.isBlank()) {
                System.err.println("[Outbox] Produto ignorado sem codigoBarra. id_outbox=" + outbox.getIdOutbox());
                continue;
            }

            ultimosPorCodigoBarra.put(codigoBarra, outbox);
        }

        List<OutboxObjeto> resultado = new ArrayList<>(ultimosPorCodigoBarra.values());
        // The map keeps first-insertion order, so an explicit sort is needed; the example above
        // comes out as [7, 9], with null ids placed last.
        resultado.sort(Comparator.comparing(OutboxObjeto::getIdOutbox, Comparator.nullsLast(Long::compareTo)));
        return resultado;
    }

    private String codigoBarra(OutboxObjeto outbox) {
        JsonElement dados = outbox.getDadosEvento();
        if (dados == null || !dados.isJsonObject()) {
            return null;
        }

        JsonObject json = dados.getAsJsonObject();
        // Reads the camelCase key first and falls back to the all-lowercase key; a payload that
        // isn't a JSON object, or a JSON-null value, gives null.
        JsonElement codigo = json.has("codigoBarra") ? json.get("codigoBarra") : json.get("codigobarra");
        if (codigo == null || codigo.isJsonNull()) {
            return null;
        }

        return codigo.getAsString();
    }

    /**
     * Uses the simple class name when the message is null or blank, e.g. a bare
     * NullPointerException yields "NullPointerException".
     */
    private String mensagemErro(Exception e) {
        return e.getMessage() != null && !e.getMessage().isBlank() ? e.getMessage() : e.getClass().getSimpleName();
    }
}
