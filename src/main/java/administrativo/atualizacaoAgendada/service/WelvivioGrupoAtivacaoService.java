/*
 * Asks the remote server whether the store group for the current system id is active. It does not
 * return false on bad input: it throws IllegalStateException when the id is blank, the store is
 * unknown, or the server leaves grupoAtivo unset.
 */
package administrativo.atualizacaoAgendada.service;

import administrativo.AdministrativoContext;
import administrativo.atualizacaoAgendada.endpoint.OutboxEndpoint;
import administrativo.atualizacaoAgendada.objetos.MultiLojaObjeto;

public class WelvivioGrupoAtivacaoService {

    private final OutboxEndpoint endpoint;

    public WelvivioGrupoAtivacaoService() {
        this(new OutboxEndpoint());
    }

    WelvivioGrupoAtivacaoService(OutboxEndpoint endpoint) {
        this.endpoint = endpoint;
    }

    public boolean grupoAtivo() throws Exception {
        String idSistema = AdministrativoContext.idSistema;
        if (idSistema == null || idSistema.isBlank()) {
            throw new IllegalStateException("idSistema nao encontrado para verificar o grupo Welvivio");
        }
        // The id is trimmed only for the lookup, and the error messages show it untrimmed.
        MultiLojaObjeto loja = endpoint.buscarMultiLoja(idSistema.trim());
        if (loja == null) {
            throw new IllegalStateException(
                    "Loja nao cadastrada no servidor Welvivio para o idSistema " + idSistema);
        }
        if (loja.getGrupoAtivo() == null) {
            throw new IllegalStateException(
                    "grupoAtivo nao informado pelo servidor para o idSistema " + idSistema);
        }
        return Boolean.TRUE.equals(loja.getGrupoAtivo());
    }
}
