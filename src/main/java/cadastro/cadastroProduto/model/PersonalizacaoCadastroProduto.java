/*
 * Keeps two sets of string keys, one for hidden panels and one for hidden fields. Every
 * constructor sends its input through copiar, which drops null or blank entries, trims the rest
 * and keeps first-seen order. After both sets are filled, the legacy stock keys are merged into
 * one. Queries match keys exactly. The setters ignore null or blank ids. The getters return live
 * read-only views, so later changes show through them.
 */
package cadastro.cadastroProduto.model;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Preferências de exibição do cadastro de produtos. As chaves identificam
 * painéis e campos ocultos da tela.
 */
public final class PersonalizacaoCadastroProduto {

    /**
     * Owned LinkedHashSet that is never null and, after construction, holds only trimmed non-blank
     * keys.
     */
    private final Set<String> paineisOcultos;
    private final Set<String> camposOcultos;

    public PersonalizacaoCadastroProduto() {
        // Set.of() gives empty inputs, so a new instance hides nothing.
        this(Set.of(), Set.of());
    }

    public PersonalizacaoCadastroProduto(Collection<String> paineisOcultos,
            Collection<String> camposOcultos) {
        this.paineisOcultos = copiar(paineisOcultos);
        this.camposOcultos = copiar(camposOcultos);
        // This must run after both sets are built, because it rewrites camposOcultos. For example,
        // input {"estoque_minimo", "estoque_maximo"} ends as {"limites_estoque"}.
        normalizarLimitesEstoqueLegados();
    }

    public PersonalizacaoCadastroProduto(PersonalizacaoCadastroProduto origem) {
        // A null source gives empty sets. Otherwise the source's sets are copied again, so the two
        // instances share no state, and any legacy keys added to the source after it was built are
        // merged here.
        this(origem == null ? Set.of() : origem.paineisOcultos,
                origem == null ? Set.of() : origem.camposOcultos);
    }

    public Set<String> getPaineisOcultos() {
        // This is a view, not a copy. Changes made later through definir or reexibirTudo are
        // visible through it, and any attempt to modify it throws UnsupportedOperationException.
        return Collections.unmodifiableSet(paineisOcultos);
    }

    public Set<String> getCamposOcultos() {
        return Collections.unmodifiableSet(camposOcultos);
    }

    public boolean painelOculto(String idPainel) {
        // The lookup does not trim, so " padrao" is not found even though definirPainelOculto("
        // padrao", true) stored "padrao".
        return paineisOcultos.contains(idPainel);
    }

    public boolean campoOculto(String idCampo) {
        return camposOcultos.contains(idCampo);
    }

    public void definirPainelOculto(String idPainel, boolean oculto) {
        definir(paineisOcultos, idPainel, oculto);
    }

    public void definirCampoOculto(String idCampo, boolean oculto) {
        // No legacy-key merge happens here, so hiding "estoque_minimo" after construction stores
        // that key as it is.
        definir(camposOcultos, idCampo, oculto);
    }

    public void reexibirTudo() {
        // Clears the sets in place, so views already taken from the getters become empty too.
        paineisOcultos.clear();
        camposOcultos.clear();
    }

    private static LinkedHashSet<String> copiar(Collection<String> ids) {
        LinkedHashSet<String> copia = new LinkedHashSet<>();
        // A null collection gives an empty set. After trimming, " a" and "a" become one entry at
        // the position where it was first seen.
        if (ids != null) {
            ids.stream()
                    .filter(id -> id != null && !id.isBlank())
                    .map(String::trim)
                    .forEach(copia::add);
        }
        return copia;
    }

    private static void definir(Set<String> destino, String id, boolean oculto) {
        // Null or blank ids are ignored, whether the call is meant to hide or to show.
        if (id == null || id.isBlank()) {
            return;
        }
        String normalizado = id.trim();
        if (oculto) {
            destino.add(normalizado);
        } else {
            destino.remove(normalizado);
        }
    }

    /**
     * Substitui as chaves antigas de estoque mínimo e máximo pela chave única
     * dos limites de estoque.
     */
    private void normalizarLimitesEstoqueLegados() {
        boolean ocultavaLimite = camposOcultos.remove("estoque_minimo");
        // The remove call sits on the left of the || so it always runs. With ocultavaLimite on the
        // left, short-circuiting would skip removing "estoque_maximo" once "estoque_minimo" had
        // been found.
        ocultavaLimite = camposOcultos.remove("estoque_maximo") || ocultavaLimite;
        if (ocultavaLimite) {
            camposOcultos.add("limites_estoque");
        }
    }
}
