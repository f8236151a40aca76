/*
 * Connects the order-search screen to BuscarPedidoDAO and to the printing library. Page listing
 * and counting catch SQLException and rethrow it as IllegalStateException, while cart loading and
 * deletion pass their checked exceptions to the caller. PDF, imprimir and email each build a
 * ParametroImpressao with the ORCAMENTO target and the order XML after
 * CabecalhoPedidoXmlService.completar has added a header. The document title comes from
 * tituloDocumento, so the header and the printing parameters always use the same title.
 */
package pdv.buscarpedido.service;

import core.carrinho.model.Carrinho;
import core.model.AppContext;
import core.model.SegmentoRegra;
import core.model.TipoPedido;
import core.permissao.Permissao;
import core.lorlanex.PoliticaCancelamentoLorlanex;

import impressao.model.AlvoImpressao;
import impressao.model.GerarArquivo;
import impressao.model.ParametroImpressao;
import impressao.service.Imprimir;

import java.sql.SQLException;
import java.time.LocalDateTime;

import javafx.collections.ObservableList;
import javafx.stage.Stage;

import pdv.buscarpedido.dao.BuscarPedidoDAO;
import pdv.buscarpedido.model.BuscarPedido;
import pdv.pedido.service.CabecalhoPedidoXmlService;

public class BuscarPedidoService {

    private BuscarPedidoDAO dao = new BuscarPedidoDAO();

    /**
     * Passes the cursor pair (datahora, id) to the DAO unchanged for keyset paging. Wrapping
     * SQLException as unchecked means callers need no throws clause.
     */
    public ObservableList<BuscarPedido> listarPagina(Integer numPedido, TipoPedido tipo, String filtro, int limit, LocalDateTime cursorDatahora, Integer cursorId) {
        try {
            return dao.pedidosEmAbertoPage(numPedido, tipo, filtro, limit, cursorDatahora, cursorId);
        } catch (SQLException e) {
            throw new IllegalStateException("Não foi possível buscar pedidos no banco de dados.", e);
        }
    }
    
    /**
     * Obtém o carrinho completo de um pedido salvo no banco de dados.
     * @param idPedido Identificador do pedido
     * @param tipoPedido Tipo do pedido
     * @return Objeto Carrinho populado com os dados salvos
     */
    public Carrinho retornoCarrinho(int idPedido, TipoPedido tipoPedido) throws SQLException {
        return dao.retornoCarrinho(idPedido, tipoPedido);
    }

    /**
     * Takes the same filter arguments as listarPagina, so the total count matches the pages being
     * listed.
     */
    public int contarPedidosEmAberto(Integer numPedido, TipoPedido tipo, String filtro) {
        try {
            return dao.contarPedidosEmAberto(numPedido, tipo, filtro);
        } catch (SQLException e) {
            throw new IllegalStateException("Não foi possível contar pedidos no banco de dados.", e);
        }
    }

    /**
     * Returns the cancellation result from the DAO. Any exception from the DAO reaches the caller
     * unwrapped.
     */
    public PoliticaCancelamentoLorlanex.ResultadoCancelamento deletarUmRegistro(int idRep, int idPedido, TipoPedido tipo) throws Exception {
        return dao.deletarUmRegistro(idRep, idPedido, tipo);
    }

    public void deletarTudo(int idRepres, TipoPedido tipo) throws Exception {
        dao.deletarTudo(idRepres, tipo);
    }
    
    public void PDF(String xml, TipoPedido tipoPedido) throws Exception {
        ParametroImpressao p = new ParametroImpressao(AlvoImpressao.ORCAMENTO, prepararXml(xml, tipoPedido));
        p.setTitulo(tituloDocumento(tipoPedido));
        p.setGerarArquivo(GerarArquivo.GERAR_ABRIR);
        new Imprimir(p);
    }

    public void imprimir(Stage stage, int idPedido, String xml, TipoPedido tipoPedido) throws Exception {
        // Adds the order id to the title, so an order 42 prints as "PEDIDO.42".
        String titulo = tituloDocumento(tipoPedido) + "." + idPedido; 
        ParametroImpressao p = new ParametroImpressao(AlvoImpressao.ORCAMENTO, prepararXml(xml, tipoPedido));
        p.setTitulo(titulo);
        // This constructor receives the stage and a dialog caption such as "Impressão PEDIDO",
        // unlike PDF and email.
        new Imprimir(stage, "Impressão " + tituloDocumento(tipoPedido), p);
    }

    public void email(String xml, TipoPedido tipoPedido) throws Exception {
        ParametroImpressao p = new ParametroImpressao(AlvoImpressao.ORCAMENTO, prepararXml(xml, tipoPedido));
        p.setTitulo(tituloDocumento(tipoPedido));
        // Matches PDF except that it uses GERAR_NAO_ABRIR in place of GERAR_ABRIR.
        p.setGerarArquivo(GerarArquivo.GERAR_NAO_ABRIR);
        new Imprimir(p);
    }

    String prepararXml(String xml, TipoPedido tipoPedido) {
        return CabecalhoPedidoXmlService.completar(xml, tituloDocumento(tipoPedido));
    }

    String tituloDocumento(TipoPedido tipoPedido) {
        // In comanda segments this returns "COMANDA" whatever the order type is.
        if (SegmentoRegra.usaComanda(AppContext.tipoRamoAtividade)) {
            return "COMANDA";
        }
        // Only ORCAMENTO takes the configurable title from Permissao. Every other type, and null,
        // gives "PEDIDO".
        return tipoPedido == TipoPedido.ORCAMENTO
                ? Permissao.getTituloOrcamento()
                : "PEDIDO";
    }
    
}
