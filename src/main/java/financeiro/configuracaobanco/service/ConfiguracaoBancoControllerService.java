/*
 * Validates and normalises bank names before they reach the DAO. Invalid input returns false
 * without touching the database, and a true result only means the DAO call returned without
 * throwing. Exceptions from the DAO pass through unchanged.
 */
package financeiro.configuracaobanco.service;

import financeiro.configuracaobanco.dao.ConfiguracaoBancoControllerDAO;
import financeiro.configuracaobanco.model.Banco;

import java.util.List;

public class ConfiguracaoBancoControllerService {

    ConfiguracaoBancoControllerDAO dao = new ConfiguracaoBancoControllerDAO();

    public boolean novoBanco(String nome) throws Exception {

        if (nome == null) {
            return false;
        }

        // For example, " bb " becomes "BB" and is inserted, while " a" trims to one character and
        // returns false.
        nome = nome.trim();

        if (nome.length() <= 1) {
            return false;
        }

        dao.inserirBanco(nome.toUpperCase());

        return true;
    }

    public boolean alterarBanco(String antigo, String novo) throws Exception {

        if (antigo == null || novo == null) {
            return false;
        }

        novo = novo.trim();

        if (novo.length() <= 1) {
            return false;
        }

        // Only the new name is trimmed and uppercased; antigo is passed unchanged and must match
        // the stored text exactly.
        dao.alterarBanco(antigo, novo.toUpperCase());

        return true;
    }

    public boolean deletarBanco(String banco) throws Exception {

        // The blank check uses a trimmed copy, but the untrimmed value is what goes to the DELETE.
        if (banco == null || banco.trim().isEmpty()) {
            return false;
        }

        dao.deletarBanco(banco);

        return true;
    }

    public List<Banco> carregar() throws Exception {

        return dao.carregar();

    }
}
