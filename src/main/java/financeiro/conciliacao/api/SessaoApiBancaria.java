/*
 * Holds a process-wide, replaceable token supplier and passes the renovar flag through to it.
 * Until configurar installs a supplier, token fails with IllegalStateException. The volatile field
 * lets a supplier set on one thread be seen by later calls on other threads.
 */
package financeiro.conciliacao.api;

import java.util.Objects;

/** Fornece o token da sessão do sistema. */
public final class SessaoApiBancaria {
    @FunctionalInterface
    public interface FornecedorToken { String obter(boolean renovar) throws Exception; }

    private static volatile FornecedorToken fornecedor = renovar -> {
        throw new IllegalStateException("A sessão do sistema não está disponível.");
    };

    private SessaoApiBancaria() { }

    public static void configurar(FornecedorToken novoFornecedor) {
        fornecedor = Objects.requireNonNull(novoFornecedor);
    }

    static String token(boolean renovar) throws Exception { return fornecedor.obter(renovar); }
}
