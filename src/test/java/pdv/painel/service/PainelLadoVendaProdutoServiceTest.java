/*
 * Drives a full PDV sale through PainelLadoVendaProdutoService.faturar for a customer with a
 * credit limit. Two products totalling 42.90 are paid with a 10.00 card, two 10.00 duplicates and
 * cash. The sale is then checked from the Carrinho through to the faturamento report, customer
 * item costs and the cash-flow, duplicate, customer credit and card-flow tables.
 */
package pdv.painel.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import core.carrinho.model.Carrinho;
import core.carrinho.model.ListCartao;
import core.carrinho.model.ListCartaoXML;
import core.carrinho.model.ListDup;
import core.carrinho.model.ListProd;
import core.permissao.Permissao;

import financeiro.BancoDeTeste;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

import relatorio.clienteItem.dao.ClienteDAO;
import relatorio.clienteItem.model.ClienteItem;
import relatorio.faturamento.dao.RelatorioFaturamentoDiaADiaDao;
import relatorio.faturamento.model.RelFaturamento;

/** Venda finalizada no PDV: pedido faturado com seus pagamentos, caixa, duplicatas e custos. */
class PainelLadoVendaProdutoServiceTest {

    @Test
    void vendaFinalizadaFicaFaturadaComPagamentosCaixaDuplicatasECusto() throws Exception {
        BancoDeTeste banco = new BancoDeTeste("venda_pdv");
        try {
            // Products get ids 1 and 2, so their average costs become 5 and 10, with 10 units each
            // in stock.
            banco.executar("INSERT INTO tbl_produto (grupoproduto, preco, ucom, tiposngpc, classesngpc, lote)"
                    + " VALUES ('CANETA', 12.50, 'UN', 0, 0, 0), ('CADERNO', 30.40, 'UN', 0, 0, 0)",
                    "UPDATE tbl_controleestoque SET quantidade = 10, customedio = 5 * id_produto",
                    "INSERT INTO tbl_clientepf (id_clientepf, nome, cpf, credito, limite) VALUES (1000001, 'MARIA', '52998224725', 0, 500)");
            banco.usarNoPrograma();
            // The static selling permission is switched on before faturar runs.
            Permissao.setPermVender(true);

            Carrinho carrinho = new Carrinho();
            carrinho.getCliente().setIdCliente(1000001);
            carrinho.addListaProdutoVend(item(1, "CANETA", "12.50"));
            carrinho.addListaProdutoVend(item(2, "CADERNO", "30.40"));
            ListCartaoXML cartao = new ListCartaoXML();
            // A 10.00 card whose single installment nets 9.70 after the 3 rate.
            cartao.setValorCartao(new BigDecimal("10.00"));
            cartao.setIndex("3");
            cartao.setIdGrupocartao("4");
            ListCartao parcela = new ListCartao();
            parcela.setValorBruto(new BigDecimal("10.00"));
            parcela.setValorLiquido(new BigDecimal("9.70"));
            parcela.setTaxa(new BigDecimal("3"));
            parcela.setMaquina("1");
            parcela.setFormaPagamento("CRÉDITO 3X");
            parcela.setDataVencimento(new Date());
            carrinho.adicionarCartao(new ArrayList<>(List.of(parcela)), cartao);
            carrinho.getListDup().add(duplicata("1/2"));
            carrinho.getListDup().add(duplicata("2/2"));
            // 30.00 is handed in cash, but the sale needs only 42.90 - 10.00 - 20.00 = 12.90 of
            // it.
            carrinho.addDinheiro(new BigDecimal("30.00"));

            assertEquals(true, new PainelLadoVendaProdutoService().faturar(carrinho));

            LocalDate hoje = LocalDate.now();
            try (Connection cx = banco.abrir()) {
                RelFaturamento faturamento = new RelatorioFaturamentoDiaADiaDao().carregarPedidoPorFiltros(cx, hoje, hoje, "");
                assertEquals(1, faturamento.getQuantidadePedidos());
                assertEquals(0, new BigDecimal("42.90").compareTo(faturamento.getFaturamento()));
                assertEquals(0, new BigDecimal("12.90").compareTo(faturamento.getDinheiro()));
                assertEquals(0, new BigDecimal("10.00").compareTo(faturamento.getCredito3()));
                // Pospago equals the two 10.00 duplicates.
                assertEquals(0, new BigDecimal("20.00").compareTo(faturamento.getPospago()));

                List<ClienteItem> itens = new ClienteDAO().retonarClienteItem(cx, "dat", hoje, hoje);
                // Customer item cost sums to 5 + 10 = 15, for one unit of each product.
                assertEquals(0, new BigDecimal("15").compareTo(itens.stream()
                        .map(ClienteItem::getCustoTotal).reduce(BigDecimal.ZERO, BigDecimal::add)));

                // Cash-flow rows store the 12.90 actually kept, not the 30.00 handed over.
                assertEquals("1:12.90 2:10.00 12:20.00", texto(cx, "SELECT string_agg(id_opcaopg || ':' || valor, ' '"
                        + " ORDER BY id_opcaopg) FROM tbl_fluxocx WHERE id_pedido = 1 AND status = 1"));
                assertEquals("10.00 10.00", texto(cx, "SELECT string_agg(valor::text, ' ') FROM tbl_duplicata"
                        + " WHERE id_pedido = 1 AND id_clientepf = 1000001 AND status = 1"));
                // Customer credit ends at the 20.00 billed as duplicates.
                assertEquals("20.00", texto(cx, "SELECT credito::text FROM tbl_clientepf"));
                // Rounded to two places before being compared as text.
                assertEquals("9.70", texto(cx, "SELECT round(valorliquido, 2)::text FROM tbl_fluxocartao WHERE id_pedido = 1"));
            }
        } finally {
            banco.apagar();
        }
    }

    private static ListProd item(int idProduto, String nome, String preco) {
        ListProd item = new ListProd();
        item.setIdProduto(idProduto);
        item.setProduto(nome);
        item.setQuantidade(BigDecimal.ONE);
        item.setPrecoUni(new BigDecimal(preco));
        item.setDescAcrescReal(BigDecimal.ZERO);
        return item;
    }

    private static ListDup duplicata(String parcela) {
        ListDup dup = new ListDup();
        dup.setParcela(parcela);
        dup.setValor(new BigDecimal("10.00"));
        dup.setVencimento(new Date());
        return dup;
    }

    /**
     * Returns the first column of the first row, so the query must yield at least one row.
     */
    private static String texto(Connection cx, String sql) throws Exception {
        try (ResultSet rs = cx.createStatement().executeQuery(sql)) {
            rs.next();
            return rs.getString(1);
        }
    }
}
