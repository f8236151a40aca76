/*
 * Loads and saves the hidden-panel settings through the DAO. It also converts each comma-separated
 * key list to a set and back.
 */
package cadastro.cadastroProduto.service;

import cadastro.cadastroProduto.dao.PersonalizacaoCadastroProdutoDao;
import cadastro.cadastroProduto.model.PersonalizacaoCadastroProduto;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Painéis e campos ocultos do cadastro de produto. No banco cada conjunto é uma lista de chaves
 * separadas por vírgula.
 */
public class PersonalizacaoCadastroProdutoService {

    /**
     * Each service instance has its own DAO. carregar and salvar only delegate to it and pass its
     * SQLException through.
     */
    private final PersonalizacaoCadastroProdutoDao dao = new PersonalizacaoCadastroProdutoDao();

    public PersonalizacaoCadastroProduto carregar() throws SQLException {
        return dao.carregar();
    }

    public void salvar(PersonalizacaoCadastroProduto personalizacao) throws SQLException {
        dao.salvar(personalizacao);
    }

    /**
     * Null or blank text gives an empty set; blank pieces are dropped.
     */
    public static Set<String> separarIds(String texto) {
        if (texto == null || texto.isBlank()) {
            return new LinkedHashSet<>();
        }
        // LinkedHashSet keeps first-seen order and drops repeats: " a, b,,a " gives [a, b].
        return Arrays.stream(texto.split(","))
                .map(String::trim)
                .filter(id -> !id.isEmpty())
                .collect(Collectors.toCollection(LinkedHashSet::new));
    }

    /**
     * Joins without spaces, so passing the result of separarIds("a,b") gives back "a,b". Both null
     * and an empty set give "".
     */
    public static String juntarIds(Set<String> ids) {
        return ids == null ? "" : String.join(",", ids);
    }
}
