/*
 * Runs BoletosService end to end on a migrated test database, with an in-process HTTP server
 * answering for the boleto API. Setup inserts one client, points the no-argument client at the
 * server through a system property, fixes the token and enables the BOLETOS module and duplicate
 * permission; encerrar undoes the module flag, stops the server and drops the database. The test
 * creates a draft and emits it, then shows that a refused emission leaves the stored boleto as
 * RASCUNHO.
 */
package financeiro.boleto.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpServer;

import core.permissao.Modulos;
import core.permissao.Permissao;

import financeiro.BancoDeTeste;
import financeiro.boleto.api.ApiBoletosClient;
import financeiro.boleto.api.ConexaoBoleto;
import financeiro.boleto.api.SessaoApiBoletos;
import financeiro.boleto.dao.BoletosDao;
import financeiro.boleto.model.BoletoLocal;
import financeiro.boleto.model.PagadorBoleto;

import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.UUID;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Rascunho e emissao de boleto num banco migrado, com o servidor de boletos respondendo num
 * HttpServer local: 30,00 e recusado, os demais valores ficam em processamento.
 */
class BoletosServiceTest {

    /**
     * A new connection id each run; the handler's context is bound to it, so a request for any
     * other connection gets the server's default 404.
     */
    private static final UUID CONEXAO = UUID.randomUUID();
    private static BancoDeTeste banco;
    private static HttpServer servidor;

    @BeforeAll
    static void preparar() throws Exception {
        banco = new BancoDeTeste("boletos_teste");
        // The client row has a full address, document and contact, so the service can build a
        // payer from it; it is found later by a name search.
        banco.executar("INSERT INTO tbl_clientepf (id_clientepf, nome, cpf, email, tel1, cep, logadouro, numero, bairro, cidade, uf, status)"
                + " VALUES (1000001, 'MARIA DA SILVA', '529.982.247-25', 'maria@exemplo.com', '(11) 98888-7777', '01001-000',"
                + " 'PRACA DA SE', '100', 'SE', 'SAO PAULO', 'SP', 1)");
        servidor = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        servidor.createContext("/v1/conexoes/" + CONEXAO + "/boletos", troca -> {
            JsonNode pedido = ApiBoletosClient.JSON.readTree(troca.getRequestBody().readAllBytes());
            // compareTo instead of equals, so 30, 30.0 and 30.00 all trigger the refusal whatever
            // their scale.
            boolean recusar = pedido.path("valorNominal").decimalValue().compareTo(new BigDecimal("30")) == 0;
            // An accepted request is echoed back with a fixed solicitation code, EM_PROCESSAMENTO,
            // and the request's own number, amount, due date and payer document, so the service
            // stores what the server reports.
            ObjectNode resposta = recusar ? ApiBoletosClient.JSON.createObjectNode().put("mensagem", "Confira o CEP.")
                    : ApiBoletosClient.JSON.createObjectNode().put("codigoSolicitacao", "SOL-1")
                    .put("seuNumero", pedido.path("seuNumero").asText()).put("conexaoId", CONEXAO.toString())
                    .put("situacao", "EM_PROCESSAMENTO").put("valorNominal", pedido.path("valorNominal").decimalValue())
                    .put("vencimento", pedido.path("vencimento").asText())
                    .put("documentoPagador", pedido.path("pagador").path("cpfCnpj").asText());
            byte[] corpo = ApiBoletosClient.JSON.writeValueAsBytes(resposta);
            // Every reply here has a body, so its exact length is always declared.
            troca.sendResponseHeaders(recusar ? 422 : 200, corpo.length);
            troca.getResponseBody().write(corpo);
            troca.close();
        });
        servidor.start();
        // Set before any client is built, since the client made with no arguments in the test
        // takes its base address from here.
        System.setProperty("boletos.api.endereco", "http://localhost:" + servidor.getAddress().getPort() + "/v1");
        SessaoApiBoletos.configurar(renovar -> "token-de-teste");
        Modulos.setBOLETOS(true);
        Permissao.setPermDuplicatas(true);
    }

    @AfterAll
    static void encerrar() throws Exception {
        // The module flag is global and is switched off again; the database is dropped last, after
        // the server stops.
        Modulos.setBOLETOS(false);
        servidor.stop(0);
        banco.apagar();
    }

    @Test
    void emiteRascunhoEDevolveARascunhoQuandoOServidorRecusa() throws Exception {
        // The DAO takes banco::abrir as its connection source, so it works on the test database.
        BoletosService service = new BoletosService(new BoletosDao(banco::abrir), new ApiBoletosClient());
        ConexaoBoleto conta = new ConexaoBoleto(CONEXAO, "INTER", "PRODUCAO", "Conta", "123", "ATIVA", null);
        PagadorBoleto maria = service.clientes("maria").getFirst();
        LocalDate vencimento = LocalDate.now().plusDays(5);

        // The amount goes out with one decimal; it is checked below with compareTo, so 25.50
        // matches whatever scale comes back.
        BoletoLocal rascunho = service.novo(conta, maria, new BigDecimal("25.5"), vencimento);
        assertTrue(rascunho.rascunho());
        BoletoLocal emitido = service.emitir(rascunho.idExterno());
        assertEquals("EM_PROCESSAMENTO", emitido.situacao());
        assertEquals("SOL-1", emitido.codigoSolicitacao());
        assertEquals(0, new BigDecimal("25.50").compareTo(emitido.valorNominal()));

        BoletoLocal recusado = service.novo(conta, maria, new BigDecimal("30.00"), vencimento);
        // The 30.00 draft gets a 422, so emission fails with emissaoNaoEnviada true, and reading
        // the boleto again shows it is still a draft.
        ApiBoletosClient.Falha falha = assertThrows(ApiBoletosClient.Falha.class, () -> service.emitir(recusado.idExterno()));
        assertTrue(falha.emissaoNaoEnviada());
        assertEquals("RASCUNHO", service.obter(recusado.idExterno()).situacao());
    }
}
