/*
 * Checks and normalizes form input before handing it to CadastroServicoDAO. The service name is
 * upper-cased and trimmed, free-form price text is turned into a BigDecimal, and a null id means
 * insert while any other id means update.
 */
package cadastro.os.CadastroServico.service;

import cadastro.os.CadastroServico.dao.CadastroServicoDAO;
import cadastro.os.CadastroServico.model.ServicoCAD;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.List;

public class CadastroServicoService {
    private final CadastroServicoDAO dao;
    
    public CadastroServicoService() {
        this(new CadastroServicoDAO());
    }

    public CadastroServicoService(CadastroServicoDAO dao) {
        this.dao = dao;
    }

    public List<ServicoCAD> listar() {
        return dao.listar();
    }

    /**
     * The name is checked before the price is parsed, so a blank name stops the save with
     * IllegalArgumentException before the DAO is called; a price that cannot be read is saved as
     * zero.
     */
    public void salvar(Integer idServico, String servicoTexto, String precoTexto) throws SQLException {
        String servico = normalizarServico(servicoTexto);
        if (servico.isEmpty()) {
            throw new IllegalArgumentException("Preencha o campo serviço.");
        }

        BigDecimal preco = parsePreco(precoTexto);
        if (idServico == null) {
            dao.inserir(servico, preco);
        } else {
            dao.atualizar(idServico, servico, preco);
        }
    }

    /**
     * A null id means nothing has been selected, so the call returns without touching the
     * database.
     */
    public void excluir(Integer idServico) throws SQLException {
        if (idServico == null) {
            return;
        }
        dao.excluir(idServico);
    }

    /**
     * Null becomes "", and the text is upper-cased and then trimmed, so " bolt " is stored as
     * "BOLT" and whitespace alone counts as empty.
     */
    public static String normalizarServico(String servico) {
        return servico == null ? "" : servico.toUpperCase().trim();
    }

    /**
     * Example: "R$ 1.234,56" is stripped to "1.234,56", then, because it holds a comma, dots are
     * dropped and the comma turns into a dot, giving 1234.56; "12.50" has no comma and stays
     * 12.50.
     */
    public static BigDecimal parsePreco(String texto) {
        String valor = texto == null ? "" : texto.trim();
        if (valor.isEmpty()) {
            return BigDecimal.ZERO;
        }

        // Keeps only digits, comma, dot and minus, so currency symbols and spaces disappear; if
        // nothing or just "-" is left, the price is zero.
        valor = valor.replaceAll("[^0-9,.-]", "");
        if (valor.isEmpty() || "-".equals(valor)) {
            return BigDecimal.ZERO;
        }

        // A comma is taken as the decimal separator and every dot as a thousands separator; with
        // no comma a dot stays decimal.
        if (valor.contains(",")) {
            valor = valor.replace(".", "").replace(",", ".");
        }

        // Leftovers that still do not parse, such as "1,2,3" becoming "1.2.3", give zero instead
        // of an exception.
        try {
            return new BigDecimal(valor);
        } catch (NumberFormatException e) {
            return BigDecimal.ZERO;
        }
    }
}
