/*
 * Builds an immutable lookup of queries keyed by the id of each descriptor's key, failing on the
 * first repeated id. localizar returns a query only when the stored key equals the requested one.
 */
package consultas.catalogo;

import consultas.contrato.Consulta;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Catálogo de consultas indexadas pelo id da chave; ids duplicados são
 * rejeitados.
 */
public final class CatalogoConsultas {

    private final Map<String, Consulta<?, ?>> consultas;

    public CatalogoConsultas(List<Consulta<?, ?>> registros) {
        LinkedHashMap<String, Consulta<?, ?>> mapa = new LinkedHashMap<>();
        for (Consulta<?, ?> consulta : registros) {
            // putIfAbsent returns the entry already stored under that id, so the second query
            // sharing an id triggers the exception.
            if (mapa.putIfAbsent(
                    consulta.descritor().chave().id(), consulta) != null) {
                throw new IllegalArgumentException(
                        "Consulta duplicada no catálogo.");
            }
        }
        // Map.copyOf gives an unmodifiable map without the LinkedHashMap insertion order, so
        // descritores returns entries in unspecified order.
        consultas = Map.copyOf(mapa);
    }

    public List<Consulta.Descritor<?, ?>> descritores() {
        return consultas.values().stream()
                .<Consulta.Descritor<?, ?>>map(Consulta::descritor)
                .toList();
    }

    @SuppressWarnings("unchecked")
    public <P, R> Consulta<P, R> localizar(Consulta.Chave<P, R> chave) {
        Consulta<?, ?> consulta = consultas.get(chave.id());
        // A matching id alone is not enough: a different key with the same id yields null, so the
        // cast below is reached only on full key equality.
        if (consulta == null || !consulta.descritor().chave().equals(chave)) {
            return null;
        }
        return (Consulta<P, R>) consulta;
    }
}
