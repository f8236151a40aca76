/*
 * Validates grade attribute names and their variable values and normalizes them before handing
 * them to AtributoGradeDao, and turns the DAO's raw variable strings into VariavelGradeItem
 * objects. Each name or value passed to the DAO first goes through normalizar, so lookups, saves
 * and deletes all use trimmed upper-case text.
 */
package cadastro.cadastroProduto.service;

import cadastro.cadastroProduto.dao.AtributoGradeDao;
import cadastro.cadastroProduto.model.grade.AtributoGradeItem;
import cadastro.cadastroProduto.model.grade.VariavelGradeItem;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class AtributoGradeService {
    private final AtributoGradeDao dao;

    public AtributoGradeService() {
        this(new AtributoGradeDao());
    }

    /**
     * This constructor is package-private and is where the DAO is actually assigned; the public
     * no-argument constructor delegates here with a new AtributoGradeDao.
     */
    AtributoGradeService(AtributoGradeDao dao) {
        this.dao = dao;
    }

    public List<AtributoGradeItem> listarAtributos() throws SQLException {
        return dao.listarAtributos();
    }

    public List<VariavelGradeItem> listarVariaveis(String atributo) throws SQLException {
        List<VariavelGradeItem> itens = new ArrayList<>();
        // The lookup key is normalized the same way as on save, so an input of "  cor" finds
        // values stored under "COR".
        for (String variavel : dao.listarVariaveis(normalizar(atributo))) {
            itens.add(new VariavelGradeItem(variavel));
        }
        return itens;
    }

    public void salvarAtributo(String atributo, List<String> variaveis) throws SQLException {
        String atributoNormalizado = normalizar(atributo);
        if (atributoNormalizado.isEmpty()) {
            throw new IllegalArgumentException("Preencha o campo Nome do Atributo");
        }

        // Null and blank entries are dropped before the emptiness check. For example, [" p ", "",
        // null] saves just ["P"], while ["", null] is rejected.
        List<String> variaveisNormalizadas = normalizarVariaveis(variaveis);
        if (variaveisNormalizadas.isEmpty()) {
            throw new IllegalArgumentException("Informe as variaveis");
        }

        dao.salvarAtributo(atributoNormalizado, variaveisNormalizadas);
    }

    public void deletarAtributo(AtributoGradeItem atributo) throws SQLException {
        // A null item or a blank name returns quietly, unlike salvarAtributo, which throws on a
        // blank name.
        if (atributo == null || normalizar(atributo.getAtributo()).isEmpty()) return;
        dao.deletarAtributo(normalizar(atributo.getAtributo()));
    }

    public static String normalizar(String texto) {
        // Locale.ROOT keeps upper-casing independent of the default locale, so "item" becomes
        // "ITEM" even under a Turkish locale, where the default mapping of i would differ.
        return texto == null ? "" : texto.trim().toUpperCase(Locale.ROOT);
    }

    /**
     * Keeps the input order and any duplicates. A null list yields a new empty list rather than
     * null.
     */
    static List<String> normalizarVariaveis(List<String> variaveis) {
        List<String> normalizadas = new ArrayList<>();
        if (variaveis == null) return normalizadas;
        for (String variavel : variaveis) {
            String normalizada = normalizar(variavel);
            if (!normalizada.isEmpty()) {
                normalizadas.add(normalizada);
            }
        }
        return normalizadas;
    }
}
