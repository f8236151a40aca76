/*
 * Builds the point-of-sale screen. It first reads categories and their products from the database
 * into a shared static map. It then loads the head, item grid, foot, cart list and payment panels
 * from FXML and places them in the left and right panes. The map must be filled first, because the
 * item grid's controller reads it while its FXML is loading. Each panel is loaded at once but
 * attached through Platform.runLater, so all are added after initialize returns, in the order they
 * were loaded.
 */
package pdv.controllers;

import conexao.ConexaoBD;

import core.carrinho.model.CategoriaObjeto;
import core.carrinho.model.ListProd;

import java.io.IOException;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Parent;
import javafx.scene.layout.AnchorPane;

public class PanelPDVPrincipalController implements Initializable {

    Funcao f = new Funcao();

    @FXML
    private AnchorPane pnEsquerda;

    @FXML
    private AnchorPane pnDireita;
    
    /**
     * Maps each category to its products, in the order the category query returns them; it is
     * static so PanelItensController can read it without a reference to this controller.
     */
    public static LinkedHashMap<CategoriaObjeto,List<ListProd>> listProdPorCategoria = new LinkedHashMap<>();
    

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // Must stay first: the loader in carregarPanelItem runs PanelItensController.initialize,
        // which shows whatever this map holds at that moment.
        carregarCategoria();
        carregarPanelHead();
        carregarPanelItem();
        carregarPanelFoot();
        // The list is queued before the payment panel, so it is added to pnDireita first.
        carregarPanelLista();
        carregarPanelFormaPagamento();
    }

    /**
     * Carrega o painel de formas de pagamento.
     */
    private void carregarPanelFormaPagamento() {
        try {

            FXMLLoader loader = new FXMLLoader(getClass().getResource("/fxml/pdv/PanelFormaPagamento.fxml"));
            Parent parent = loader.load();

            // With no top anchor, the payment panel keeps its own height at the foot of the right
            // pane, in the 100 px the cart list leaves free.
            Platform.runLater(() -> {
                pnDireita.getChildren().add(parent);
                AnchorPane.setLeftAnchor(parent, 0.0);
                AnchorPane.setRightAnchor(parent, 0.0);
                AnchorPane.setBottomAnchor(parent, 0.0);
            });

        } catch (IOException ex) {
            System.err.println("ERRO:" + ex.getMessage());
        }
    }

    private void carregarPanelLista() {
        try {

            FXMLLoader loader = new FXMLLoader(getClass().getResource("/fxml/pdv/panelListaProduto.fxml"));
            Parent parent = loader.load();

            Platform.runLater(() -> {
                pnDireita.getChildren().add(parent);
                AnchorPane.setTopAnchor(parent, 0.0);
                AnchorPane.setLeftAnchor(parent, 0.0);
                AnchorPane.setRightAnchor(parent, 0.0);
                // Stops 100 px above the bottom to leave room for the payment panel.
                AnchorPane.setBottomAnchor(parent, 100.0);
            });

        } catch (IOException ex) {
            System.err.println("ERRO: " + ex.getMessage());
        }
    }

    private void carregarPanelHead() {
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/fxml/pdv/PanelHead.fxml"));
            Parent parent = loader.load();

            PanelHeadController panelHeadController = loader.getController();

            // Configures the loaded controller before its panel is attached.
            panelHeadController.addBtSegmento();

            Platform.runLater(() -> {
                pnEsquerda.getChildren().add(parent);
                AnchorPane.setTopAnchor(parent, 0.0);
                AnchorPane.setLeftAnchor(parent, 0.0);
                AnchorPane.setRightAnchor(parent, 0.0);
            });

        } catch (IOException ex) {
            System.err.println("ERRO:" + ex.getMessage());
        }
    }

    private void carregarPanelItem() {
        try {

            FXMLLoader loader = new FXMLLoader(getClass().getResource("/fxml/pdv/PanelItens.fxml"));
            Parent parent = loader.load();

            PanelItensController panelItensController = loader.getController();

            Platform.runLater(() -> {
                pnEsquerda.getChildren().add(parent);
                // Leaves 40 px at top and bottom for the head and foot panels anchored at those
                // edges.
                AnchorPane.setTopAnchor(parent, 40.0);
                AnchorPane.setBottomAnchor(parent, 40.0);
                AnchorPane.setLeftAnchor(parent, 0.0);
                AnchorPane.setRightAnchor(parent, 0.0);
            });

        } catch (IOException ex) {
            System.err.println("ERRO:" + ex.getMessage());
        }
    }

    private void carregarPanelFoot() {
        try {

            FXMLLoader loader = new FXMLLoader(getClass().getResource("/fxml/pdv/PanelHead.fxml"));
            Parent parent = loader.load();

            PanelHeadController panelHeadController = loader.getController();

            // Uses the same FXML as the head, but configured through deletarUltimoItem instead of
            // addBtSegmento and anchored to the bottom.
            panelHeadController.deletarUltimoItem();

            Platform.runLater(() -> {
                pnEsquerda.getChildren().add(parent);
                AnchorPane.setBottomAnchor(parent, 0.0);
                AnchorPane.setLeftAnchor(parent, 0.0);
                AnchorPane.setRightAnchor(parent, 0.0);
            });

        } catch (IOException ex) {
            System.err.println("ERRO:" + ex.getMessage());
        }
    }

    private void carregarCategoria() {
        // try-with-resources closes the connection after all categories and their products are
        // read; the nested product queries reuse it while the category result set is still open.
        try (Connection cx = new ConexaoBD().conexao_2) {
            PreparedStatement ps = cx.prepareStatement("SELECT id_categoria, categoria FROM tbl_categoria ORDER BY categoria ASC");
            ResultSet rs = ps.executeQuery();

            while (rs.next()) {
                CategoriaObjeto categoria = new CategoriaObjeto();
                categoria.setIdCategoria(rs.getInt("id_categoria"));
                categoria.setCategoria(rs.getString("categoria"));

                // Each row yields a new key object; the product list for that category is queried
                // right away on the same connection.
                listProdPorCategoria.put(categoria, retornarListProdPorCategoria(cx, categoria.getIdCategoria()));
            }

        } catch (Exception e) {
            // Any failure, including one in a product query, is printed and ends the loop, leaving
            // the map with the categories read so far.
            System.err.println(e.getMessage());
        }
    }

    /**
     * Returns one category's products that have a matching stock-control row (inner join) and
     * estatistica = 1, ordered by name; the caller owns the connection, so it is not closed here.
     */
    private List<ListProd> retornarListProdPorCategoria(Connection cx, int idCategoria) throws SQLException {
        List<ListProd> listProd = new ArrayList<>();

        PreparedStatement ps = cx.prepareStatement("SELECT tbl_produto.id_produto, grupoproduto, preco, quantidade, "
                + "codigobarra, codigofabricante, ncm, imagembyte, ucom, cfop, origem, cst, icmsaliq, icmsaliqcred, icmsaliqst, "
                + "icmsmvast, icmsmodbc, icmsmodbcst, tbl_produto.icmsredbc,tbl_produto.icmsredbcst, icmstaxaredbc, grupoipi,"
                + "ipialiq, grupopis, pisaliq, pisaliqreais, grupocofins, cofinsaliq,"
                + "cofinsaliqreais, ipialiqreais "
                + "FROM tbl_produto INNER JOIN tbl_controleestoque "
                + "ON tbl_controleestoque.id_produto = tbl_produto.id_produto WHERE id_categoria = ? and estatistica = 1 "
                + "ORDER BY grupoproduto ASC");
        ps.setInt(1, idCategoria);

        ResultSet rs = ps.executeQuery();

        while (rs.next()) {
            ListProd prod = new ListProd();
            prod.setIdProduto(rs.getInt("id_produto"));
            prod.setProduto(rs.getString("grupoproduto"));
            prod.setPrecoUni(rs.getBigDecimal("preco"));
            // Every product starts at quantity one, not the selected quantidade column, so each
            // tile click adds one unit.
            prod.setQuantidade(BigDecimal.ONE);
            prod.setCodBarras(rs.getString("codigobarra"));
            prod.setCodProduto(rs.getString("codigofabricante"));
            prod.setNcm(rs.getString("ncm"));
            prod.setImagemByte(rs.getBytes("imagembyte"));
            prod.setUnComerc(rs.getString("ucom"));
            prod.setCfop(rs.getString("cfop"));
            prod.setOrigem(rs.getString("origem"));
            prod.setCst(rs.getString("cst"));
            // getInt gives 0 for a SQL NULL and getBigDecimal gives null, so missing values arrive
            // as 0 in the index fields and null in the rates.
            prod.setAliqIcms(rs.getBigDecimal("icmsaliq"));
            prod.setIndexModDetBcIcms(rs.getInt("icmsmodbc"));
            prod.setReducaoBcIcms(rs.getBigDecimal("icmsredbc"));
            prod.setAliqIcmsSt(rs.getBigDecimal("icmsaliqst"));
            prod.setIndexModDetBcIcmsSt(rs.getInt("icmsmodbcst"));
            prod.setReducaoBcIcmsSt(rs.getBigDecimal("icmsredbcst"));
            prod.setMargValorAdicSt(rs.getBigDecimal("icmsmvast"));
            prod.setCstPis(rs.getString("grupopis"));
            prod.setAliqPercentualPis(rs.getBigDecimal("pisaliq"));
            prod.setAliqReaisPis(rs.getBigDecimal("pisaliqreais"));
            prod.setCstCofins(rs.getString("grupocofins"));
            prod.setAliqPercentualCofins(rs.getBigDecimal("cofinsaliq"));
            prod.setAliqReaisCofins(rs.getBigDecimal("cofinsaliqreais"));

            listProd.add(prod);
        }
        return listProd;
    }
}
