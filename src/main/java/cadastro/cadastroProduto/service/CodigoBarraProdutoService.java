/*
 * Builds a 12-digit barcode base from the product id and appends the value that
 * Validacao.digitoEAN13 returns for that base. When Modulos.isWELVIVIO() is true, the base
 * combines the current store's serial with the id; otherwise it is the id alone, zero-padded.
 */
package cadastro.cadastroProduto.service;

import norvotor.ui.metodos.Validacao;

import core.permissao.Modulos;

import welvivio.identidade.MultiLojaIdentidadeService;

final class CodigoBarraProdutoService {
    private static final int LIMITE_SERIAL_LOJA = 9999;
    private static final int LIMITE_ID_PRODUTO_MULTILOJA = 99999999;

    private CodigoBarraProdutoService() {
    }

    static String gerar(Integer idProduto) {
        final String base;
        if (Modulos.isWELVIVIO()) {
            // The serial is read from the current store at call time, so the same id yields
            // different codes in different stores.
            Integer serialLoja = MultiLojaIdentidadeService.obterLojaAtual().serialLoja();
            base = baseMultiloja(idProduto, serialLoja);
        } else {
            validarIdProduto(idProduto);
            // Id 42 becomes 000000000042.
            base = String.format("%012d", idProduto);
        }
        return base + Validacao.digitoEAN13(base);
    }

    static String baseMultiloja(Integer idProduto, Integer serialLoja) {
        if (idProduto == null || idProduto <= 0 || idProduto > LIMITE_ID_PRODUTO_MULTILOJA) {
            throw new IllegalArgumentException("O código local do produto deve estar entre 1 e 99999999 para gerar o código Welvivio.");
        }
        if (serialLoja == null || serialLoja <= 0 || serialLoja > LIMITE_SERIAL_LOJA) {
            throw new IllegalArgumentException("O serial da loja deve estar entre 1 e 9999.");
        }
        // The serial is padded to 4 digits and the id to 8, so the base is always 12 digits:
        // serial 7 and id 123 give 000700000123.
        return String.format("%04d%08d", serialLoja, idProduto);
    }

    private static void validarIdProduto(Integer idProduto) {
        if (idProduto == null || idProduto <= 0 || idProduto > 999999999999L) {
            throw new IllegalArgumentException("Código local do produto inválido.");
        }
    }
}
