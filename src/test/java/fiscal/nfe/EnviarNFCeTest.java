/*
 * Emits an NFC-e for PDV sales in contingency mode, without reaching the tax authority.
 * prepararEmissao sets the company, two products, a test A1 certificate and JVM-wide state (time
 * zone, machine, permissions). A sale is then billed with PainelLadoVendaProdutoService, reloaded
 * with BuscarPedidoService and passed to EnviarNFCe.emitirNFCe. The tests check refusals, XML
 * fragments and the tables written. Each test restores the contingency flag and time zone and
 * drops the database in finally.
 */
package fiscal.nfe;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import conexao.ConexaoBD;
import conexao.config.ArquivoConfiguracao;

import core.carrinho.model.Carrinho;
import core.carrinho.model.ListCartaoXML;
import core.carrinho.model.ListProd;
import core.model.TipoPedido;
import core.permissao.Modulos;
import core.permissao.Permissao;

import financeiro.BancoDeTeste;

import fiscal.certificado.Certificado;

import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.TimeZone;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import pdv.buscarpedido.service.BuscarPedidoService;
import pdv.painel.service.PainelLadoVendaProdutoService;

/** Cupom fiscal de uma venda faturada no PDV, emitido em contingência (sem SEFAZ): só do pedido pago, um por pedido. */
class EnviarNFCeTest {

    @Test
    void vendaFaturadaViraNfceAssinadaNoSchemaComTotaisPagamentoECsosn(@TempDir Path pasta) throws Exception {
        BancoDeTeste banco = new BancoDeTeste("nfce_pdv");
        TimeZone fuso = TimeZone.getDefault();
        try {
            prepararEmissao(banco, pasta);
            Carrinho venda = venda();
            // Cash of 10.00 against a 6.40 total; the XML below expects vPag 6.40, not 10.00.
            venda.addDinheiro(new BigDecimal("10.00"));
            assertTrue(new PainelLadoVendaProdutoService().faturar(venda));

            try (ConexaoBD conexao = new ConexaoBD()) {
                // The callback does nothing, and the other constructor arguments are null; the
                // connection is reused for every emission below.
                EnviarNFCe enviar = new EnviarNFCe((idVenda, mensagem, cx) -> { }, null, null, conexao);
                Carrinho pago = new BuscarPedidoService().retornoCarrinho(1, TipoPedido.PEDIDO);
                // The company has no CSC yet, so the first emission is refused with a message
                // naming it.
                Exception semCsc = assertThrows(Exception.class, () -> enviar.emitirNFCe(1, pago));
                assertTrue(semCsc.getMessage().contains("CSC"), semCsc.getMessage());

                // With the CSC set, the order is moved to status 2 to check that an order that is
                // not billed is refused.
                banco.executar("UPDATE tbl_dadosdaempresa SET cschouse = 'CSC0123456789'",
                        "UPDATE tbl_pedido SET status = 2 WHERE id_pedido = 1");
                Exception aberto = assertThrows(Exception.class, () -> enviar.emitirNFCe(1, pago));
                assertTrue(aberto.getMessage().contains("nao esta faturado"), aberto.getMessage());
                // Status 3 is the state in which emission succeeds. The second call then proves
                // that only one NFC-e is allowed per order.
                banco.executar("UPDATE tbl_pedido SET status = 3 WHERE id_pedido = 1");
                String xml = enviar.emitirNFCe(1, pago);
                Exception segunda = assertThrows(Exception.class, () -> enviar.emitirNFCe(1, pago));
                assertTrue(segunda.getMessage().contains("ja tem NFC-e"), segunda.getMessage());
                // Series 51 and number 7 come from seriecont and numerocont in prepararEmissao.
                // 6.40 is the sale total. The pipe-delimited parts are checked as literal text,
                // and "<Signature" shows the XML was signed.
                for (String trecho : new String[] {"<mod>65</mod>", "<serie>51</serie>", "<nNF>7</nNF>",
                        "<tpEmis>9</tpEmis>", "<CSOSN>102</CSOSN>", "<vProd>6.40</vProd>", "<vNF>6.40</vNF>",
                        "<tPag>01</tPag><vPag>6.40</vPag>", "|2|2|", "|6.40|", "<Signature"}) {
                    assertTrue(xml.contains(trecho), trecho);
                }
            }
            try (Connection cx = banco.abrir()) {
                // Five columns joined with spaces, so one comparison checks status, series,
                // number, value and XML length.
                assertEquals("7 51 7 6.40 44", texto(cx, "SELECT status || ' ' || serie || ' ' || nota || ' ' || valornota"
                        + " || ' ' || length(xml) FROM tbl_consultapedido WHERE pedido = 1"));
                // numerocont went from 7 to 8: one emission used number 7 and moved the counter on
                // by one.
                assertEquals("0 8", texto(cx, "SELECT (SELECT status FROM tbl_contigencia WHERE id_pedido = 1) || ' '"
                        + " || numerocont FROM tbl_dadosdaempresa"));
            }
        } finally {
            // These are static or JVM-wide settings that prepararEmissao changed.
            Permissao.setNFCeContigencia(false);
            TimeZone.setDefault(fuso);
            banco.apagar();
        }
    }

    @Test
    void pedidoPagoEmCartoesLevaCadaCartaoComSuaBandeiraOu99ECnpjSoComAutorizacao(@TempDir Path pasta) throws Exception {
        BancoDeTeste banco = new BancoDeTeste("nfce_cartao");
        TimeZone fuso = TimeZone.getDefault();
        try {
            prepararEmissao(banco, pasta);
            // The CSC is set before the sale here, so emission succeeds on the first call.
            banco.executar("UPDATE tbl_dadosdaempresa SET cschouse = 'CSC0123456789'");
            Carrinho venda = venda();
            venda.addCartao(new BigDecimal("4.00"));
            // The first card has index "1", flag "1" and an authorization padded with spaces. The
            // second has index "0", no flag and an empty authorization. Their values add up to the
            // 6.40 total.
            venda.getListCartaoXML().add(cartao("1", "4.00", "1", " 123456 "));
            venda.addCartao(new BigDecimal("2.40"));
            venda.getListCartaoXML().add(cartao("0", "2.40", null, ""));
            assertTrue(new PainelLadoVendaProdutoService().faturar(venda));

            try (ConexaoBD conexao = new ConexaoBD()) {
                String xml = new EnviarNFCe((idVenda, mensagem, cx) -> { }, null, null, conexao)
                        .emitirNFCe(1, new BuscarPedidoService().retornoCarrinho(1, TipoPedido.PEDIDO));
                // Index "1" is expected as tPag 03, with the machine CNPJ's mask stripped, flag
                // "1" padded to 01, and the authorization trimmed.
                assertTrue(xml.contains("<tPag>03</tPag><vPag>4.00</vPag><card><tpIntegra>2</tpIntegra>"
                        + "<CNPJ>01027058000191</CNPJ><tBand>01</tBand><cAut>123456</cAut></card>"), xml);
                // Index "0" is expected as tPag 04 with tBand 99 and no CNPJ or cAut.
                assertTrue(xml.contains("<tPag>04</tPag><vPag>2.40</vPag><card><tpIntegra>2</tpIntegra>"
                        + "<tBand>99</tBand></card>"), xml);
            }
        } finally {
            Permissao.setNFCeContigencia(false);
            TimeZone.setDefault(fuso);
            banco.apagar();
        }
    }

    /**
     * NFC-e do Ceara sem o modulo NOTAFISCAL (homologacao): os servicos e a pagina do QR-code da SEFAZ-CE; com ele
     * (producao), a pagina do QR-code sem nada depois, pois o qrCode lhe junta "?p=".
     */
    @Test
    void nfceDoCearaTemServicosEPaginaDoQrCode() {
        // The module flag is static, so it is saved and restored.
        boolean notaFiscal = Modulos.isNOTAFISCAL();
        try {
            Modulos.setNOTAFISCAL(false);
            HttpServicoNfe servico = new HttpServicoNfe("CE", 1, false);
            for (String endereco : new String[] {servico.getNfeAutorizacao(), servico.getNfeRetAutorizacao(),
                    servico.getNfeInutilizacao(), servico.getNfeStatusServico(), servico.getRecepcaoEvento(),
                    servico.getNfeConsultaProtocolo()}) {
                // The null check comes first, so a missing URL fails with that value as the
                // message instead of throwing a NullPointerException.
                assertTrue(endereco != null && endereco.startsWith("https://nfceh.sefaz.ce.gov.br/nfce4/"), endereco);
            }
            assertEquals("4.00", servico.getVersaoAturizacao());
            assertEquals("http://nfceh.sefaz.ce.gov.br/pages/ShowNFCe.html", servico.getQrcodeNFCe());
            Modulos.setNOTAFISCAL(true);
            // Built anew after the flag changes; with the module on, the QR page is the one
            // without nfceh.
            assertEquals("http://nfce.sefaz.ce.gov.br/pages/ShowNFCe.html", new HttpServicoNfe("CE", 1, false).getQrcodeNFCe());
        } finally {
            Modulos.setNOTAFISCAL(notaFiscal);
        }
    }

    /** Empresa do Simples em SP ainda sem o CSC de homologacao, dois produtos, certificado A1 de teste e contingencia. */
    private static void prepararEmissao(BancoDeTeste banco, Path pasta) throws Exception {
        // Series 51 and number 7 are the values the XML must show. tbl_controleestoque gets
        // quantity 10 on every row, so the sale has stock. item() refers to the two products as
        // ids 1 and 2.
        banco.executar("UPDATE tbl_dadosdaempresa SET razaosocial = 'LOJA TESTE', cnpj = '11222333000181',"
                + " ie = '110042490114', endereco = 'RUA A', numero = '10', bairro = 'CENTRO', cidade = 'CAMPINAS',"
                + " uf = 'SP', cep = '13010000', tributacao = 0, tokenhouse = '000001', seriecont = 51,"
                + " numerocont = 7, rtc_ativo = false",
                "INSERT INTO tbl_produto (grupoproduto, preco, ucom, tiposngpc, classesngpc, lote, ncm, cfop, cst,"
                + " origem, grupopis, pisaliq, grupocofins, cofinsaliq) VALUES"
                + " ('LAPIS', 2.45, 'UN', 0, 0, 0, '96091000', '5102', '00', 0, '01', 1.65, '01', 7.60),"
                + " ('BORRACHA', 1.50, 'UN', 0, 0, 0, '40169200', '5102', '00', 0, '01', 1.65, '01', 7.60)",
                "UPDATE tbl_controleestoque SET quantidade = 10, customedio = 1");
        // The program is pointed at this database only after its rows are in place.
        banco.usarNoPrograma();
        FiscalContext.certificado = certificadoA1(pasta);
        try (Connection cx = banco.abrir()) {
            // Read after the company UPDATE, so the emitter list holds the test company.
            FiscalContext.listDadosEmitente = new ListDadosEmitente(cx);
        }
        ArquivoConfiguracao.setMaquina(1);
        // Contingency mode is what lets emission finish without the remote service.
        Permissao.setNFCeContigencia(true);
        // O fuso que a partida do programa fixa pela UF da empresa.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT-03:00"));
        // Sale permission is needed for faturar to accept the cart.
        Permissao.setPermVender(true);
    }

    /** Certificado A1 de teste, gerado pelo keytool. */
    static Certificado certificadoA1(Path pasta) throws Exception {
        Path pfx = pasta.resolve("a1.pfx");
        new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair",
                "-alias", "a1", "-keyalg", "RSA", "-keysize", "2048", "-storetype", "PKCS12",
                "-dname", "CN=LOJA TESTE:11222333000181", "-keystore", pfx.toString(), "-storepass", "123456")
                .start().waitFor();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream entrada = Files.newInputStream(pfx)) {
            // Uses the same password given to keytool.
            ks.load(entrada, "123456".toCharArray());
        }
        Certificado certificado = new Certificado();
        certificado.setKs(ks);
        certificado.setAlias("a1");
        certificado.setSenha("123456".toCharArray());
        return certificado;
    }

    /** Dois lapis a 2,45 e uma borracha a 1,50: 6,40. */
    private static Carrinho venda() {
        // 2 x 2.45 = 4.90 plus 1 x 1.50 = 6.40, which is the vProd and vNF expected in the XML.
        Carrinho venda = new Carrinho();
        venda.addListaProdutoVend(item(1, "2", "2.45"));
        venda.addListaProdutoVend(item(2, "1", "1.50"));
        return venda;
    }

    /**
     * The name follows the id, and the discount or surcharge is zero, so the total is just
     * quantity times price.
     */
    private static ListProd item(int idProduto, String quantidade, String preco) {
        ListProd item = new ListProd();
        item.setIdProduto(idProduto);
        item.setProduto(idProduto == 1 ? "LAPIS" : "BORRACHA");
        item.setQuantidade(new BigDecimal(quantidade));
        item.setPrecoUni(new BigDecimal(preco));
        item.setDescAcrescReal(BigDecimal.ZERO);
        return item;
    }

    /** Cartao como a janela de pagamento o devolve, na maquininha de CNPJ com mascara. */
    private static ListCartaoXML cartao(String index, String valor, String bandeira, String autorizacao) {
        ListCartaoXML cartao = new ListCartaoXML();
        cartao.setIndex(index);
        cartao.setValorCartao(new BigDecimal(valor));
        cartao.settBand(bandeira);
        cartao.setcAut(autorizacao);
        // The CNPJ is given with its mask; the XML must carry the digits only.
        cartao.setCnpjMaquininha("01.027.058/0001-91");
        return cartao;
    }

    /**
     * Returns the first column of the first row. If the query gives no row, getString throws
     * SQLException.
     */
    private static String texto(Connection cx, String sql) throws Exception {
        try (ResultSet rs = cx.createStatement().executeQuery(sql)) {
            rs.next();
            return rs.getString(1);
        }
    }
}
