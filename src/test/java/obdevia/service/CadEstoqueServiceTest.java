/*
 * Runs a supplier's NF-e through the whole stock entry against a throwaway database. The supplier
 * row is inserted, the XML product import registers the note's products, and CadEstoqueService
 * then loads, reviews and records the entry. The first test checks the entry rows, stock
 * quantities and entry CFOP per item, plus the default supplier expense parameters. The second
 * feeds a second, altered note to check the weighted average cost. Each test creates its own named
 * BancoDeTeste and deletes it in finally, so a failing assertion still removes it.
 */
package obdevia.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import cadastro.cadastroprodutoxml.service.CadastroProdutoXmlService;

import financeiro.BancoDeTeste;

import obdevia.model.ObdeViaEModel;
import obdevia.xml.EntradaXML;
import obdevia.xml.EntradaXmlParser;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Date;

import javafx.collections.FXCollections;

import org.junit.jupiter.api.Test;

/** Entrada de estoque pela NF-e de um fornecedor: produtos, estoque, itens da nota e a conta do fornecedor. */
class CadEstoqueServiceTest {

    /**
     * Two items, both with CFOP 5102: 10 units at 20.00 (200.00) and 20 units at 7.50 (150.00).
     * The total is 350.00 with a single 350.00 duplicate. The second test rewrites these values by
     * plain text replacement, so each replaced number must appear only where that change is
     * intended.
     */
    private static final String NFE = """
            <nfeProc xmlns="http://www.portalfiscal.inf.br/nfe" versao="4.00"><NFe><infNFe Id="NFe35250111444777000161550010000012341000012345" versao="4.00">
            <ide><serie>1</serie><nNF>1234</nNF><dhEmi>2025-01-15T10:00:00-03:00</dhEmi><dhSaiEnt>2025-01-15T10:00:00-03:00</dhSaiEnt></ide>
            <emit><CNPJ>11444777000161</CNPJ><xNome>DISTRIBUIDORA ALVORADA LTDA</xNome><xFant>ALVORADA</xFant></emit>
            <det nItem="1"><prod><cProd>A100</cProd><cEAN>7891000100103</cEAN><xProd>ARROZ 5KG</xProd><NCM>10063021</NCM><CFOP>5102</CFOP><uCom>UN</uCom><qCom>10</qCom><vUnCom>20.00</vUnCom><vProd>200.00</vProd></prod>
            <imposto><ICMS><ICMS00><orig>0</orig><CST>00</CST><modBC>3</modBC><vBC>200.00</vBC><pICMS>18.00</pICMS><vICMS>36.00</vICMS></ICMS00></ICMS></imposto></det>
            <det nItem="2"><prod><cProd>F200</cProd><cEAN>7891000200209</cEAN><xProd>FEIJAO 1KG</xProd><NCM>07133319</NCM><CFOP>5102</CFOP><uCom>UN</uCom><qCom>20</qCom><vUnCom>7.50</vUnCom><vProd>150.00</vProd></prod>
            <imposto><ICMS><ICMS00><orig>0</orig><CST>00</CST><modBC>3</modBC><vBC>150.00</vBC><pICMS>18.00</pICMS><vICMS>27.00</vICMS></ICMS00></ICMS></imposto></det>
            <total><ICMSTot><vProd>350.00</vProd><vNF>350.00</vNF></ICMSTot></total>
            <cobr><dup><nDup>001</nDup><dVenc>2025-02-14</dVenc><vDup>350.00</vDup></dup></cobr>
            </infNFe></NFe></nfeProc>
            """;

    @Test
    void notaDeDoisItensEntraNoEstoqueEDirecionaAContaAoFornecedor() throws Exception {
        BancoDeTeste banco = new BancoDeTeste("entrada_estoque");
        try {
            // The products are registered first and the same parsed note is then entered, so the
            // stock rows checked below belong to products the import created.
            darEntrada(cadastrarProdutosDaNota(banco));

            try (Connection cx = banco.abrir(); ResultSet rs = cx.createStatement().executeQuery("""
                    SELECT p.codigobarra, ce.quantidade, e.cfop_entrada
                      FROM tbl_prod_entrada_estoque e
                      JOIN tbl_produto p ON p.id_produto = e.id_produto
                      JOIN tbl_controleestoque ce ON ce.id_produto = e.id_produto
                     ORDER BY e.nitem""")) {
                // Rows come ordered by nItem, so rice (item 1) precedes beans (item 2). Stock
                // equals the note quantity because the products started with none.
                for (String[] esperado : new String[][] {{"7891000100103", "10"}, {"7891000200209", "20"}}) {
                    rs.next();
                    assertEquals(esperado[0], rs.getString(1));
                    // compareTo ignores scale, so a stored 10.000 still matches 10.
                    assertEquals(0, new BigDecimal(esperado[1]).compareTo(rs.getBigDecimal(2)));
                    // The note's outgoing CFOP 5102 is expected to be stored on entry as 1102 for
                    // both items.
                    assertEquals("1102", rs.getString(3));
                }
                // Exactly two rows, so no item was duplicated by the joins.
                assertEquals(false, rs.next());
            }

            // A freshly built ParametrosAutomacaoFornecedorDespesa carries the default routing for
            // supplier accounts: rule 1 with group CUSTO and subgroup FORNECEDOR.
            ParametrosAutomacaoFornecedorDespesa despesa = new ParametrosAutomacaoFornecedorDespesa();
            assertEquals(1, despesa.getRegraDespesa());
            assertEquals("CUSTO", despesa.getNomeGrupo());
            assertEquals("FORNECEDOR", despesa.getNomeSubGrupo());
        } finally {
            banco.apagar();
        }
    }

    @Test
    void entradaPonderaOCustoMedioESaldoNegativoContaComoZero() throws Exception {
        BancoDeTeste banco = new BancoDeTeste("entrada_custo_medio");
        try {
            EntradaXML xml = cadastrarProdutosDaNota(banco);
            // Custo do cadastro 15,00 sem estoque: a primeira entrada (10 x 20,00) fica com o custo dela.
            banco.executar("UPDATE tbl_controleestoque SET customedio = 15");
            darEntrada(xml);
            // Feijão vendido sem estoque (-5): a segunda entrada (20 x 9,00) fica com 9,00, e o
            // arroz pondera (10 x 20,00 + 10 x 26,00) / 20 = 23,00.
            banco.executar("UPDATE tbl_controleestoque ce SET quantidade = -5 FROM tbl_produto p "
                    + "WHERE p.id_produto = ce.id_produto AND p.codigobarra = '7891000200209'");
            // String.replace swaps every occurrence. Replacing 1234 changes both nNF and the
            // access key, so the second note is distinct. Replacing 350.00 changes the totals and
            // the duplicate alike. Result: rice 10 x 26.00 = 260.00, beans 20 x 9.00 = 180.00,
            // total 440.00.
            darEntrada(new EntradaXmlParser().parse(NFE.replace("1234", "1235").replace(">20.00<", ">26.00<")
                    .replace("200.00", "260.00").replace(">7.50<", ">9.00<").replace("150.00", "180.00")
                    .replace("350.00", "440.00")));

            try (Connection cx = banco.abrir(); ResultSet rs = cx.createStatement().executeQuery("""
                    SELECT ce.quantidade, ce.customedio FROM tbl_controleestoque ce
                      JOIN tbl_produto p ON p.id_produto = ce.id_produto ORDER BY p.codigobarra""")) {
                // Ordered by barcode, rice first. Rice ends with 20 units at 23.00. Beans end with
                // -5 + 20 = 15 units at 9.00, because the negative balance carries no weight in
                // the average.
                for (String[] esperado : new String[][] {{"20", "23"}, {"15", "9"}}) {
                    rs.next();
                    assertEquals(0, new BigDecimal(esperado[0]).compareTo(rs.getBigDecimal(1)));
                    // The stored cost is passed as the failure message, so a rounding difference
                    // shows its actual value.
                    assertEquals(0, new BigDecimal(esperado[1]).compareTo(rs.getBigDecimal(2)), rs.getString(2));
                }
            }
        } finally {
            banco.apagar();
        }
    }

    /** Fornecedor da nota e os produtos dela cadastrados como a importação do XML faz, sem estoque. */
    private static EntradaXML cadastrarProdutosDaNota(BancoDeTeste banco) throws Exception {
        // Supplier row with the note's CNPJ, inserted before the import so the import can tie the
        // products to an existing supplier.
        banco.executar("INSERT INTO tbl_fornecedorpj (cnpj, fantasia, rsocial, status) "
                + "VALUES ('11444777000161', 'ALVORADA', 'DISTRIBUIDORA ALVORADA LTDA', 1)");
        // Points the program's own database access at this test base; every service call below
        // depends on it.
        banco.usarNoPrograma();
        EntradaXML xml = new EntradaXmlParser().parse(NFE);
        CadastroProdutoXmlService cadastroXml = new CadastroProdutoXmlService();
        CadastroProdutoXmlService.ImportacaoProdutoXml produtos = cadastroXml.importarXml(xml, new BigDecimal("0.4"), "GERAL");
        cadastroXml.salvarProdutos(xml, FXCollections.observableArrayList(produtos.getItens()),
                produtos.getIdFornecedor(), null);
        return xml;
    }

    private static void darEntrada(EntradaXML xml) throws Exception {
        CadEstoqueService service = new CadEstoqueService();
        // Builds the entry model from the parsed note and accepts the fiscal review suggestions
        // that model produced. The note number and emission date are then set directly, before
        // cadastrar records the entry.
        ObdeViaEModel entrada = service.carregarImportacao(xml);
        service.aplicarRevisaoFiscal(entrada, entrada.getRevisoesFiscais());
        entrada.setNumeroNF(xml.getnNF());
        entrada.setDataEmissao(new Date());
        service.cadastrar(entrada);
    }
}
