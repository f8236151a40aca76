/*
 * Sits between the supplier detail screen and DetalheFornecedorDAO: reads pass through unchanged,
 * while writes are normalized or checked first. The static helpers turn stored text or numbers
 * into display strings, falling back to a default when the input is blank or unparseable. A code
 * change is skipped on blank input and must pass the duplicate check before the update runs.
 */
package cadastro.fornecedor.service;

import norvotor.ui.metodos.FormatGeral;

import cadastro.fornecedor.dao.DetalheFornecedorDAO;
import cadastro.fornecedor.model.NotaEntrada;
import cadastro.fornecedor.model.NotaProdutoEntrada;
import cadastro.fornecedor.model.ProdutoFornecedor;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.List;

/**
 * Each instance creates and keeps its own DAO.
 */
public class DetalheFornecedorService {
    DetalheFornecedorDAO dao = new DetalheFornecedorDAO();

    public List<ProdutoFornecedor> carregarProdutoFornecedor(int idFornecedor) throws Exception {
        return dao.carregarProdutoFornecedor(idFornecedor);
    }

    /**
     * A blank or unparseable proporcao falls back to 1, so null yields "1 PARA " followed by 1
     * formatted with three decimals.
     */
    public static String formatarProporcao(String proporcao) {
        return "1 PARA " + FormatGeral.format3CasasVirgula(decimalOuPadrao(proporcao, BigDecimal.ONE));
    }

    public static String formatarDinheiro(String valor) {
        return formatarDinheiro(decimalOuPadrao(valor, BigDecimal.ZERO));
    }

    public static String formatarDinheiro(BigDecimal valor) {
        return FormatGeral.formatDinheiro().format(valor != null ? valor : BigDecimal.ZERO);
    }

    /**
     * Trims the text and turns commas into dots before parsing, so "1,25" gives 1.25. Text with
     * both separators, such as "1.234,5", becomes "1.234.5", fails to parse and yields padrao.
     */
    static BigDecimal decimalOuPadrao(String valor, BigDecimal padrao) {
        if (valor == null || valor.trim().isEmpty()) {
            return padrao;
        }

        try {
            return new BigDecimal(valor.trim().replace(",", "."));
        } catch (NumberFormatException e) {
            return padrao;
        }
    }

    public List<NotaEntrada> carregarNotasFornecedor(int idFornecedor, LocalDate dataInicial, LocalDate dataFinal) throws Exception {
        return dao.carregarNotasFornecedor(idFornecedor, dataInicial, dataFinal);
    }

    public NotaEntrada buscarCabecalhoNota(int idNota) throws Exception {
        return dao.buscarCabecalhoNota(idNota);
    }

    public List<NotaProdutoEntrada> carregarProdutosNota(int idNota) throws Exception {
        return dao.carregarProdutosNota(idNota);
    }

    public void atualizarProporcaoProduto(int idDistribuidor, BigDecimal proporcao) throws Exception {
        // Null, zero or negative input is stored as 1, e.g. -2 becomes 1.
        if (proporcao == null || proporcao.compareTo(BigDecimal.ZERO) <= 0) {
            proporcao = BigDecimal.ONE;
        }

        dao.atualizarProporcao(idDistribuidor, proporcao);
    }

    public void atualizarCodigoFornecedor(int idFornecedor, int idDistribuidor, String novoCodigo) throws Exception {
        // A blank code is ignored without error; idFornecedor is used only to scope the duplicate
        // check.
        if (novoCodigo == null || novoCodigo.trim().isEmpty()) {
            return;
        }

        // When a duplicate is found the check throws, so the update below never runs.
        dao.validarCodigoFornecedorDuplicado(idFornecedor, novoCodigo);
        dao.atualizarCodigoFornecedor(idDistribuidor, novoCodigo);
    }

    public void desvincularProdutoFornecedor(int idDistribuidor) throws Exception {
        dao.desvincularProdutoFornecedor(idDistribuidor);
    }
}
