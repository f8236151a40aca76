/*
 * Checks that saving a changed price through AlterarProdutoTabelaDao leaves the stock row's
 * quantity alone for a product whose stock control is off.
 */
package cadastro.alterarProddutoTabela.dao;

import static org.junit.jupiter.api.Assertions.assertEquals;

import cadastro.alterarProddutoTabela.model.AlterarProdutoTabelaItem;

import financeiro.BancoDeTeste;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.List;

import org.junit.jupiter.api.Test;

class AlterarProdutoTabelaDaoTest {

    @Test
    void alterarPrecoDeProdutoSemControleDeEstoqueMantemQuantidade() throws Exception {
        BancoDeTeste banco = new BancoDeTeste("alterar_tabela");
        try {
            // The UPDATE only has an effect if inserting the product already created its
            // tbl_controleestoque row. It sets quantity 7 as the value that must survive the save.
            banco.executar("INSERT INTO tbl_produto (id_produto, grupoproduto, id_grupo, estatistica, preco) VALUES (1, 'CANETA', 1, 1, 10)",
                    "UPDATE tbl_controleestoque SET quantidade = 7, customedio = 5 WHERE id_produto = 1");
            banco.usarNoPrograma();
            AlterarProdutoTabelaDao dao = new AlterarProdutoTabelaDao();
            // Empty filters list every product sorted by id, so index 0 is product 1.
            AlterarProdutoTabelaItem item = dao.listarProdutos("", "", "tbl_produto.id_produto").get(0);
            // The price is given as comma-decimal text, the same way the grid holds it.
            item.setPreco("12,00");
            // The row is marked as changed so that salvar includes it in what it writes.
            item.setLinhaAlterada(true);
            dao.salvar(List.of(item), 1);

            try (Connection cx = banco.abrir();
                 ResultSet rs = cx.createStatement().executeQuery("SELECT quantidade FROM tbl_controleestoque")) {
                rs.next();
                // The quantity must still be 7 after the price change, so the save leaves stock
                // untouched.
                assertEquals(new BigDecimal("7"), rs.getBigDecimal(1));
            }
        } finally {
            banco.apagar();
        }
    }
}
