/*
 * Gives the caller the product-merge entry point: mesclar validates the item and then hands it to
 * the DAO, which repeats the id checks. The static helpers work out the merged quantity, treating
 * a null quantity as zero. The package-private constructor lets another DAO instance be injected.
 */
package cadastro.mesclarproduto.service;

import cadastro.mesclarproduto.dao.MesclarCadastroProdutoDAO;
import cadastro.mesclarproduto.model.MesclarModelo;

import java.math.BigDecimal;
import java.sql.SQLException;

public class MesclarCadastroProdutoService {

    private final MesclarCadastroProdutoDAO dao;

    public MesclarCadastroProdutoService() {
        this(new MesclarCadastroProdutoDAO());
    }

    MesclarCadastroProdutoService(MesclarCadastroProdutoDAO dao) {
        this.dao = dao;
    }

    public void mesclar(MesclarModelo item) throws SQLException {
        validarMesclagem(item);
        dao.mesclar(item);
    }

    /**
     * These checks match the DAO's but use user-facing messages, and they run before any
     * connection is opened.
     */
    public static void validarMesclagem(MesclarModelo item) {
        if (item == null || item.getIdP() == null || item.getIdS() == null) {
            throw new IllegalArgumentException("Informe o cadastro do produto principal e secundario.");
        }
        if (item.getIdP().equals(item.getIdS())) {
            throw new IllegalArgumentException("Para unir e necessario dois cadastros diferentes.");
        }
    }

    /**
     * With somarQuantidade true, 3 and null give 3 and 3 and 2 give 5. With it false, the result
     * is always the principal quantity, so 3 and 2 give 3.
     */
    public static BigDecimal quantidadeMesclada(BigDecimal principal, BigDecimal secundario,
            boolean somarQuantidade) {
        BigDecimal quantidadePrincipal = valorOuZero(principal);
        BigDecimal quantidadeSecundario = valorOuZero(secundario);
        return somarQuantidade
                ? quantidadePrincipal.add(quantidadeSecundario)
                : quantidadePrincipal;
    }

    public static BigDecimal valorOuZero(BigDecimal valor) {
        return valor == null ? BigDecimal.ZERO : valor;
    }

}
