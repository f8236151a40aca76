/*
 * Validates promotion input before handing it to PromocaoDAO, and offers static helpers for
 * checking a searched product and turning typed money text into BigDecimal. The DAO can be
 * injected through the second constructor; the no-argument one builds its own.
 */
package cadastro.promocao.service;

import norvotor.ui.util.pesquisa.model.ItemPesquisado;

import cadastro.promocao.dao.PromocaoDAO;
import cadastro.promocao.model.PromocaoModel;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.time.LocalDate;
import java.util.List;

public class PromocaoService {

    private final PromocaoDAO dao;

    public PromocaoService() {
        this(new PromocaoDAO());
    }

    public PromocaoService(PromocaoDAO dao) {
        this.dao = dao;
    }

    public List<PromocaoModel> carregar() {
        return dao.carregar();
    }

    public void inserirPromocao(int idProduto, LocalDate dataInicio, LocalDate dataFinal,
                                BigDecimal preco, BigDecimal promocao) throws SQLException {
        if (idProduto <= 0) {
            throw new IllegalArgumentException("Produto inválido.");
        }
        if (dataInicio == null || dataFinal == null) {
            throw new IllegalArgumentException("Informe as datas da promoção.");
        }
        // The end must be strictly later: start 10 and end 10 is rejected, end 11 passes.
        if (!dataFinal.isAfter(dataInicio)) {
            throw new IllegalArgumentException("A data final deve ser pelo menos o dia seguinte ao início da promoção.");
        }
        dao.inserirPromocao(idProduto, dataInicio, dataFinal, valorSeguro(preco), valorSeguro(promocao));
    }

    public void deletarPromocao(int idPromocao) throws SQLException {
        dao.deletarPromocao(idPromocao);
    }

    public static boolean produtoPesquisadoValido(ItemPesquisado item) {
        return item != null && codigoBarrasValido(item.getCodBarras());
    }

    public static boolean codigoBarrasValido(String codigoBarras) {
        // Only the length is checked, so any 13 characters pass, digits or not.
        return codigoBarras != null && codigoBarras.length() == 13;
    }

    public static BigDecimal parseValor(String texto) {
        String valor = texto == null ? "" : texto.trim();
        if (valor.isEmpty()) {
            return BigDecimal.ZERO;
        }

        // Drops currency signs, spaces and letters, keeping digits, separators and minus; a lone
        // minus counts as zero.
        valor = valor.replaceAll("[^0-9,.-]", "");
        if (valor.isEmpty() || "-".equals(valor)) {
            return BigDecimal.ZERO;
        }

        // "R$ 1.234,56" becomes "1.234,56", and since it has a comma the dots are removed and the
        // comma becomes the decimal point, giving 1234.56; "12.5" has no comma and is kept.
        // Leftovers still malformed, like "1,2,3", make the BigDecimal constructor throw
        // NumberFormatException.
        if (valor.contains(",")) {
            valor = valor.replace(".", "").replace(",", ".");
        }
        return new BigDecimal(valor);
    }

    private static BigDecimal valorSeguro(BigDecimal valor) {
        return valor == null ? BigDecimal.ZERO : valor;
    }
}
