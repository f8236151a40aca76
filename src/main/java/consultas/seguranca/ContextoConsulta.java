/*
 * Holds the caller's employee id and permission set and decides whether a query's required
 * permissions are granted.
 */
package consultas.seguranca;

import java.util.Set;

public record ContextoConsulta(Integer idFuncionario, Set<String> permissoes) {
    public ContextoConsulta { permissoes = Set.copyOf(permissoes); }
    public static ContextoConsulta anonimo() { return new ContextoConsulta(null, Set.of()); }
    /**
     * Requires a positive id, so the anonymous context is refused even when the required set is
     * empty.
     */
    public boolean permite(Set<String> exigidas) {
        return idFuncionario != null && idFuncionario > 0 && permissoes.containsAll(exigidas);
    }
}
