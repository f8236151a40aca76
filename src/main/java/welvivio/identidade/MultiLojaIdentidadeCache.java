/*
 * Single volatile slot: salvar overwrites it and obter reads it once into a local. The null check
 * and the returned value therefore refer to the same object even if a save happens concurrently.
 */
package welvivio.identidade;

/**
 * Guarda em memória a última identidade multiloja recebida do Welvivio.
 */
public final class MultiLojaIdentidadeCache {

    private static volatile MultiLojaIdentidade atual;

    private MultiLojaIdentidadeCache() {
    }

    public static void salvar(MultiLojaIdentidade identidade) {
        atual = identidade;
    }

    /**
     * Returns the cached identity only when it belongs to the given system id, else null.
     */
    static MultiLojaIdentidade obter(String idSistema) {
        MultiLojaIdentidade identidade = atual;
        return identidade != null && identidade.idSistema().equals(idSistema) ? identidade : null;
    }
}
