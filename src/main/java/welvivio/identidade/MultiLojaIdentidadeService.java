/*
 * obterLojaAtual tries the cache first. On a miss it calls buscarGrupoELojas and then reads the
 * cache again, ignoring that call's return value. A lookup only succeeds if that call saved an
 * identity whose idSistema equals the trimmed one.
 */
package welvivio.identidade;

import welvivio.WelvivioContext;
import welvivio.ultimate.status.service.StatusUltimateEndpoint;

/**
 * Fornece a identidade da loja atual no grupo multiloja: a do cache, ou, se ainda não houver,
 * a consultada no Welvivio (a consulta a grava no cache).
 */
public final class MultiLojaIdentidadeService {

    private MultiLojaIdentidadeService() {
    }

    public static MultiLojaIdentidade obterLojaAtual() {
        String idSistema = WelvivioContext.idSistema == null ? "" : WelvivioContext.idSistema.trim();
        MultiLojaIdentidade identidade = MultiLojaIdentidadeCache.obter(idSistema);
        if (identidade == null) {
            try {
                new StatusUltimateEndpoint().buscarGrupoELojas(idSistema);
            } catch (Exception e) {
                throw new IllegalStateException("Não foi possível identificar a loja no Welvivio: " + e.getMessage(), e);
            }
            // A lookup that completes but saved nothing, or saved another system's identity, still
            // ends in the exception below.
            identidade = MultiLojaIdentidadeCache.obter(idSistema);
        }
        if (identidade == null) {
            throw new IllegalStateException("A loja atual não foi encontrada no grupo Welvivio.");
        }
        return identidade;
    }
}
