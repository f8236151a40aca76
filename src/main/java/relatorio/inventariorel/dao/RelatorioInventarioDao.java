/*
 * Reads the data behind an inventory report: names of active suppliers and of categories for the
 * user to pick from, the SQL condition fragment that matches a picked name, and the inventory rows
 * with their totals. Each operation comes as a pair. The form without a connection opens
 * ConexaoBD.conexao_2, closes it through try-with-resources, and on SQLException prints a message
 * and returns an empty list, a single space or an empty total object. The form that takes a
 * connection lets SQLException propagate, so a caller can run several queries on one connection.
 * The two lookup fragments begin with AND, which fits them into the filtro argument of
 * carregarInventario.
 */
package relatorio.inventariorel.dao;

import conexao.ConexaoBD;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import relatorio.consulta.Agregados;
import relatorio.inventariorel.model.RelatorioInventarioTotalObjeto;
import relatorio.model.RegistroInventarioObjeto;

/**
 * Holds no fields, so every call works only through the connection it opens or is given.
 */
public class RelatorioInventarioDao {

    public List<String> carregarFornecedorPJ() {
        try (Connection cx = new ConexaoBD().conexao_2) {
            return carregarFornecedorPJ(cx);
        } catch (SQLException e) {
            System.err.println("Não foi possível consultar o relatório.");
            return new ArrayList<>();
        }
    }

    /**
     * Returns the trade names of suppliers with status 1, sorted by name, with repeated names kept
     * once per row; the list is empty when no row matches.
     */
    public List<String> carregarFornecedorPJ(Connection cx) throws SQLException {

        List<String> listaForncedorPj = new ArrayList<>();
        PreparedStatement ps = cx
                .prepareStatement("SELECT fantasia FROM tbl_fornecedorpj WHERE status = 1 ORDER BY fantasia");
        ResultSet rs = ps.executeQuery();
        while (rs.next()) {
            listaForncedorPj.add(rs.getString("fantasia"));
        }
        return listaForncedorPj;
    }

    public List<String> carregarCategoria() {
        try (Connection cx = new ConexaoBD().conexao_2) {
            return carregarCategoria(cx);
        } catch (SQLException e) {
            System.err.println("Não foi possível consultar o relatório.");
            return new ArrayList<>();
        }
    }

    /**
     * Unlike the supplier list, this one applies no status filter and returns every category,
     * sorted by name.
     */
    public List<String> carregarCategoria(Connection cx) throws SQLException {

        List<String> listaCategoria = new ArrayList<>();
        PreparedStatement ps = cx.prepareStatement("SELECT categoria FROM tbl_categoria ORDER BY categoria");
        ResultSet rs = ps.executeQuery();
        while (rs.next()) {
            listaCategoria.add(rs.getString("categoria"));
        }
        return listaCategoria;
    }

    /**
     * The single space returned on failure is the same value as for an unknown name, so a caller
     * cannot tell the two cases apart.
     */
    public String carregarCategoriaPorCategoria(String categoria) {
        try (Connection cx = new ConexaoBD().conexao_2) {
            return carregarCategoriaPorCategoria(cx, categoria);
        } catch (SQLException e) {
            System.err.println("Não foi possível consultar o relatório.");
            return " ";
        }
    }

    /**
     * On an exact name match, id 7 yields " AND tbl_produto.id_categoria = 7". Only the first row
     * is read if names repeat. With no match, the single space leaves the WHERE clause unchanged
     * when appended.
     */
    public String carregarCategoriaPorCategoria(Connection cx, String categoria) throws SQLException {

        String filtro = " ";
        PreparedStatement ps = cx.prepareStatement("SELECT id_categoria FROM tbl_categoria where categoria = ?");
        ps.setString(1, categoria);
        ResultSet rs = ps.executeQuery();
        if (rs.next()) {
            return " AND tbl_produto.id_categoria = " + rs.getString("id_categoria");
        }
        return filtro;
    }

    public String carregarFornecedorPjPorFantasia(String fantasia) {
        try (Connection cx = new ConexaoBD().conexao_2) {
            return carregarFornecedorPjPorFantasia(cx, fantasia);
        } catch (SQLException e) {
            System.err.println("Não foi possível consultar o relatório.");
            return " ";
        }
    }

    /**
     * Works like the category lookup, but only a supplier with status 1 matches, so the name of an
     * inactive supplier yields a single space.
     */
    public String carregarFornecedorPjPorFantasia(Connection cx, String fantasia) throws SQLException {

        String filtro = " ";
        PreparedStatement ps = cx
                .prepareStatement("SELECT id_fornecedorpj FROM tbl_fornecedorpj WHERE status = 1 AND fantasia = ?");
        ps.setString(1, fantasia);
        ResultSet rs = ps.executeQuery();
        if (rs.next()) {
            return " AND tbl_produto.id_fornecedor = " + rs.getString("id_fornecedorpj");
        }
        return filtro;
    }

    public RelatorioInventarioTotalObjeto carregarInventario(final String negativo,
            final String semControle, final String vinculo, final String inativo, final String filtro,
            String orderBy) {
        try (Connection cx = new ConexaoBD().conexao_2) {
            return carregarInventario(cx, negativo, semControle, vinculo, inativo, filtro, orderBy);
        } catch (SQLException e) {
            System.err.println("Não foi possível consultar o relatório.");
            // An empty total object on failure lets the screen show an empty report instead of
            // failing.
            return new RelatorioInventarioTotalObjeto();
        }
    }

    /**
     * The WHERE text is negativo, semControle, vinculo and inativo joined with nothing between
     * them, then a space, then filtro. ORDER BY orderBy follows. Because WHERE is always emitted,
     * these pieces together must form a valid condition.
     */
    public RelatorioInventarioTotalObjeto carregarInventario(Connection cx, final String negativo,
            final String semControle, final String vinculo, final String inativo, final String filtro,
            String orderBy) throws SQLException {

        RelatorioInventarioTotalObjeto relinventario = new  RelatorioInventarioTotalObjeto();
         
        final PreparedStatement ps = cx.prepareStatement(
                    "SELECT customedio,preco, codigobarra, codigofabricante, codigofabricante,grupoproduto, caracteristicaproduto, quantidade, customedio, quantidade, customedio, quantidade,cfop, ncm, cest, localizacao, categoria, fabricante, comissao, ucom  FROM tbl_controleestoque INNER JOIN tbl_produto ON tbl_controleestoque.id_produto = tbl_produto.id_produto INNER JOIN tbl_categoria ON tbl_categoria.id_categoria = tbl_produto.id_categoria WHERE "
                            + negativo + semControle + vinculo + inativo + " " + filtro + " ORDER BY " + orderBy);
            ResultSet rs = ps.executeQuery();
            // Each row becomes one record, added to the result in the order the query returns
            // rows.
            while (rs.next()) {
                RegistroInventarioObjeto registroInventario = new RegistroInventarioObjeto();
                registroInventario.setCodigobarra(rs.getString("codigobarra"));
                registroInventario.setCoodigoFabricante(rs.getString("codigofabricante"));
                registroInventario.setGrupoP(rs.getString("grupoproduto"));
                registroInventario.setCaracteristicasProdutoo(rs.getString("caracteristicaproduto"));
                registroInventario.setQuantidade(rs.getBigDecimal("quantidade"));
                registroInventario.setCustoMedios(rs.getBigDecimal("customedio"));
                registroInventario.setNcm(rs.getString("ncm"));
                registroInventario.setCest(rs.getString("cest"));
                registroInventario.setCfop(rs.getString("cfop"));
                registroInventario.setLocalizacao(rs.getString("localizacao"));
                registroInventario.setCategoria(rs.getString("categoria"));
                registroInventario.setFabricante(rs.getString("fabricante"));
                registroInventario.setComissao(rs.getString("comissao"));
                registroInventario.setUcom(rs.getString("ucom"));
                registroInventario.setPreco(rs.getBigDecimal("preco"));
                relinventario.addlista(registroInventario);
                // The report screen shows these totals: an item whose quantity × average cost is
                // negative counts as zero in both.
                BigDecimal quantidade = Agregados.zero(registroInventario.getQuantidade());
                BigDecimal custo = quantidade.multiply(Agregados.zero(registroInventario.getCustoMedios()));
                if (custo.signum() >= 0) {
                    relinventario.addcustototal(custo);
                    relinventario.addprecototal(quantidade.multiply(Agregados.zero(registroInventario.getPreco())));
                }
            }  
            return relinventario;  
    }
    
}
