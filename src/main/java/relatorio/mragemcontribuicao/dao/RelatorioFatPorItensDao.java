/*
 * Queries the store database for a sales-by-item report: lookup lists of categories, active
 * employees and active PJ suppliers, one row per stock movement in a date range with running
 * totals, detail rows for a single barcode, and the company record used as the report header. Most
 * queries come in pairs. The no-argument overload opens a connection from ConexaoBD's conexao_2,
 * delegates to the Connection overload, and on SQLException prints a message and returns an empty
 * list or an empty total object. The Connection overloads let SQLException propagate, so a caller
 * can run several queries on one connection. A filter fragment, such as the one from
 * carregarFornecedorPJPorFantasia, is passed into carregarEstoque or carregarEstoqueDetalhes and
 * spliced into the WHERE clause just before ORDER BY.
 */
package relatorio.mragemcontribuicao.dao;

import conexao.ConexaoBD;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import relatorio.mragemcontribuicao.model.CategoriaMar;
import relatorio.mragemcontribuicao.model.FornecedorMar;
import relatorio.mragemcontribuicao.model.FuncionarioMar;
import relatorio.mragemcontribuicao.model.RelatorioFatPorItensDetalhesObjeto;
import relatorio.mragemcontribuicao.model.RelatorioFatPorItensObjeto;
import relatorio.mragemcontribuicao.model.RelatorioFatPorItensTotalObjeto;
import relatorio.objeto.EmitObjeto;

/**
 * Keeps no fields, so every method depends only on its arguments and the connection it opens or
 * receives.
 */
public class RelatorioFatPorItensDao {
    
    public List<CategoriaMar> carregarCategoria() {

        // try-with-resources closes the connection when the block exits, including after the early
        // return.
        try (var cx = new ConexaoBD().conexao_2) {
            return carregarCategoria(cx);
        } catch (SQLException e) {
            System.err.println("Não foi possível consultar o relatório.");
        }
        return new ArrayList<>();
    }

    /**
     * Returns every category sorted by name, each as CategoriaMar(name, id), and an empty list
     * when the table has no rows.
     */
    public List<CategoriaMar> carregarCategoria(Connection cx) throws SQLException {
        List<CategoriaMar> listaCategoria = new ArrayList<>();
        PreparedStatement ps = cx.prepareStatement("SELECT categoria ,id_categoria FROM tbl_categoria ORDER BY categoria");
        ResultSet rs = ps.executeQuery();
        while (rs.next()) {
            listaCategoria.add(new CategoriaMar(rs.getString("categoria"), rs.getInt("id_categoria")));
        }
        return listaCategoria;
    }
    
    public List<FuncionarioMar> carregarFuncionarioPorNome() {
        List<FuncionarioMar> listaFuncionario = new ArrayList<>();

        try (var cx = new ConexaoBD().conexao_2) {
            PreparedStatement ps = cx.prepareStatement("SELECT nome, id_funcionario FROM tbl_funcionario WHERE status = 1 ORDER BY nome");
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                listaFuncionario.add(new FuncionarioMar(rs.getString("nome"), rs.getInt("id_funcionario")));
            }

        } catch (SQLException e) {
            System.err.println("Erro ao carregar tbl_funcionario " + e.getMessage());
        }
        return listaFuncionario;
    }    
        
    /**
     * Turns a supplier trade name into a SQL fragment that restricts tbl_produto.id_fornecedor,
     * using only the first matching active supplier. With no match, or on error, it returns a
     * single space, so concatenating it into a query changes nothing.
     */
    public String carregarFornecedorPJPorFantasia(String fantasia) {
        String filtro = " ";
         try (var cx = new ConexaoBD().conexao_2) {
            PreparedStatement ps = cx.prepareStatement("SELECT id_fornecedorpj FROM tbl_fornecedorpj WHERE fantasia = ? AND status = 1");
            ps.setString(1, fantasia);
            ResultSet rs = ps.executeQuery();
            if (rs.next()) {
                // For example, a match with id_fornecedorpj 15 yields " AND
                // tbl_produto.id_fornecedor = 15". The leading space keeps it apart from the
                // preceding SQL text.
                return " AND tbl_produto.id_fornecedor = " + rs.getString("id_fornecedorpj");
            }    
        } catch (SQLException e) {
            System.err.println("Erro ao carregar tbl_fornecedorpj " + e.getMessage());
        }
        return filtro;
    }    
    
    
    public List<FuncionarioMar> carregarFuncionario() {
        
        try (var cx = new ConexaoBD().conexao_2) {
            return carregarFuncionario(cx);
        } catch (SQLException e) {
            System.err.println("Não foi possível consultar o relatório.");
        }
        return new ArrayList<>();
    }
    
    public List<FuncionarioMar> carregarFuncionario(Connection cx) throws SQLException {
        List<FuncionarioMar> listaFuncionario = new ArrayList<>();
        
        PreparedStatement ps = cx.prepareStatement("SELECT nome, id_funcionario FROM tbl_funcionario WHERE status = 1 ORDER BY nome");
        ResultSet rs = ps.executeQuery();
        listaFuncionario.add(new FuncionarioMar("TODOS", 0));    
        while(rs.next()) {
           listaFuncionario.add(new FuncionarioMar(rs.getString("nome"),rs.getInt("id_funcionario")));
        }    
        return listaFuncionario;
    }    
    
    public List<FornecedorMar> carregarFornecedorPJ() {
        
        try (var cx = new ConexaoBD().conexao_2) {
            return carregarFornecedorPJ(cx);
        } catch (SQLException e) {
            System.err.println("Não foi possível consultar o relatório.");
        }
        return new ArrayList<>();
    }
    
    /**
     * Returns the active suppliers sorted by trade name. Ids are read here as int, while
     * carregarFornecedorPJPorFantasia reads them as a string.
     */
    public List<FornecedorMar> carregarFornecedorPJ(Connection cx) throws SQLException {
        List<FornecedorMar> listaFornecedor = new ArrayList<>();
        
        PreparedStatement ps = cx.prepareStatement("SELECT fantasia,id_fornecedorpj FROM tbl_fornecedorpj WHERE status = 1 order by fantasia");
        ResultSet rs = ps.executeQuery();
        while(rs.next()) {
           listaFornecedor.add(new FornecedorMar(rs.getString("fantasia"),rs.getInt("id_fornecedorpj")));
        }    
        return listaFornecedor;
    }        
    
    public List<RelatorioFatPorItensDetalhesObjeto> carregarEstoqueDetalhes(String dataInicial, String dataFinal, String codBarra, String filtro) {

        try (var cx = new ConexaoBD().conexao_2) {
            return carregarEstoqueDetalhes(cx, dataInicial, dataFinal, codBarra, filtro);
        } catch (SQLException e) {
            System.err.println("Não foi possível consultar o relatório.");
        }
        return new ArrayList<>();
    }
        
    /**
     * Lists the movements of one barcode on orders with status 3 or 6, sorted by order id. The day
     * strings get " 00:00" and " 23:59" appended, so the range covers both whole end days. Only
     * the barcode is bound as a parameter; the dates and the filter are inserted into the SQL as
     * text.
     */
    public List<RelatorioFatPorItensDetalhesObjeto> carregarEstoqueDetalhes(Connection cx, String dataInicial, String dataFinal, String codBarra, String filtro) throws SQLException {
        List<RelatorioFatPorItensDetalhesObjeto> listaItem = new ArrayList<>();
        PreparedStatement ps = cx.prepareStatement("SELECT descontoreal, tbl_estoque.funcao, tbl_pedido.id_pedido, tbl_pedido.datahora, codigofabricante,"
                + " caracteristicaproduto, tbl_produto.id_produto, codigobarra, grupoproduto, precototal, quantidade,"
                + " tbl_estoque.customedio"
                + " FROM tbl_estoque INNER JOIN tbl_pedido"
                + " ON tbl_pedido.id_pedido = tbl_estoque.id_pedido"
                + " INNER JOIN tbl_produto ON tbl_produto.id_produto = tbl_estoque.id_produto"
                + " WHERE tbl_pedido.datahora >= '" + dataInicial + " 00:00'"
                + "AND tbl_pedido.datahora <= '" + dataFinal + " 23:59'"
                + " AND (tbl_pedido.status = 3 OR tbl_pedido.status = 6) AND codigobarra = ? " + filtro + " ORDER BY tbl_pedido.id_pedido"); 
        // Fills the single placeholder, the one after codigobarra.
        ps.setString(1, codBarra);
        ResultSet rs = ps.executeQuery();
        RelatorioFatPorItensDetalhesObjeto item;

        while (rs.next()) {
            item = new RelatorioFatPorItensDetalhesObjeto();
            item.setFuncao(rs.getInt("funcao"));
            item.setPedido(rs.getString("id_pedido"));
            item.setDatahora(rs.getTimestamp("datahora").toLocalDateTime());
            item.setQuantidade(rs.getBigDecimal("quantidade"));
            // A missing average cost counts as 0.01 per unit, so the cost is never null. For
            // example, quantity 3 with a null customedio gives a cost of 0.03.
            BigDecimal custoMedio = (rs.getBigDecimal("customedio") == null) ? new BigDecimal("0.01") : rs.getBigDecimal("customedio");
            // Cost, revenue and margin all use the quantity as stored, before the sign change
            // further down.
            item.setCustoTotal(custoMedio.multiply(item.getQuantidade()));
            item.setDesconto(rs.getBigDecimal("descontoreal"));
            // Revenue adds the discount back to precototal. With precototal 90, descontoreal 10
            // and cost 60, revenue is 100 and margin is 40.
            item.setFaturamento(rs.getBigDecimal("precototal").add(item.getDesconto()));
            item.setMargem(item.getFaturamento().subtract(item.getCustoTotal()));

            // Only the displayed quantity is negated for rows whose funcao is not 2. For example,
            // quantity 2 with funcao 1 shows as -2, while cost and margin stay as computed above.
            if (item.getFuncao() != 2) {
                item.setQuantidade(item.getQuantidade().multiply(new BigDecimal("-1")));
            }
            listaItem.add(item);
        }
        return listaItem;
    }
    
    public RelatorioFatPorItensTotalObjeto carregarEstoque(String dataInicial, String dataFinal, String filtro) {

        try (var cx = new ConexaoBD().conexao_2) {
            return carregarEstoque(cx, dataInicial, dataFinal, filtro);
        } catch (SQLException e) {
            System.err.println("Não foi possível consultar o relatório.");
        }
        return new RelatorioFatPorItensTotalObjeto();
    }

    /**
     * Builds one report row per stock movement in the date range for orders with status 3 or 6,
     * sorted by product group and then product id. It also sums revenue, quantity, cost and margin
     * into the returned object.
     */
    public RelatorioFatPorItensTotalObjeto carregarEstoque(Connection cx, String dataInicial, String dataFinal, String filtro) throws SQLException {
        RelatorioFatPorItensTotalObjeto totalObjeto = new RelatorioFatPorItensTotalObjeto();
        List<RelatorioFatPorItensObjeto> listaItem = new ArrayList<>();

        // The LEFT JOIN keeps products that have no category; their nome_categoria is null.
        String sql = "SELECT descontoreal, tbl_estoque.funcao, codigofabricante,"
                + " caracteristicaproduto, tbl_produto.id_produto, codigobarra, grupoproduto, precototal, quantidade,"
                + " tbl_estoque.customedio, tbl_categoria.categoria AS nome_categoria"
                + " FROM tbl_estoque INNER JOIN tbl_pedido"
                + " ON tbl_pedido.id_pedido = tbl_estoque.id_pedido"
                + " INNER JOIN tbl_produto ON tbl_produto.id_produto = tbl_estoque.id_produto"
                + " LEFT JOIN tbl_categoria ON tbl_categoria.id_categoria = tbl_produto.id_categoria"
                + " WHERE tbl_pedido.datahora >= '" + dataInicial + " 00:00'"
                + " AND tbl_pedido.datahora <= '" + dataFinal + " 23:59'"
                + " AND (tbl_pedido.status = 3 OR tbl_pedido.status = 6) " + filtro + " ORDER BY grupoproduto, id_produto";

        PreparedStatement ps = cx.prepareStatement(sql);

        ResultSet rs = ps.executeQuery();
        RelatorioFatPorItensObjeto item;

        while (rs.next()) {

            item = new RelatorioFatPorItensObjeto();
            item.setIdProduto(rs.getString("id_produto"));
            item.setCodBarras(rs.getString("codigobarra"));
            item.setPrecoTotal(rs.getBigDecimal("precototal"));
            item.setGrupoproduto(rs.getString("grupoproduto"));
            item.setQuantidade(rs.getBigDecimal("quantidade"));
            // Uses the same 0.01 default for a missing average cost as the detail query.
            BigDecimal custoMedio = (rs.getBigDecimal("customedio") == null) ? new BigDecimal("0.01") : rs.getBigDecimal("customedio");
            item.setCustoTotal(custoMedio.multiply(item.getQuantidade()));
            item.setCodProduto(rs.getString("codigofabricante"));
            item.setCaracteristica(rs.getString("caracteristicaproduto"));
            item.setFuncao(rs.getInt("funcao"));
            item.setDesconto(rs.getBigDecimal("descontoreal"));
            item.setNomeCategoria(rs.getString("nome_categoria")); // Definindo o nome da categoria
            // Revenue is the price total plus the discount, as in the detail rows.
            item.setFaturamento(item.getPrecoTotal().add(item.getDesconto()));

            // funcao 1: deixar o custo negativo
            if (item.getFuncao() == 1) {
                // Because the cost sign flips before the margin is computed, the cost is added
                // rather than subtracted. Revenue 100 with cost 30 gives a margin of 130. Unlike
                // the detail query, the quantity keeps its stored sign here.
                item.setCustoTotal(item.getCustoTotal().multiply(new BigDecimal("-1")));
            }
            item.setMargem(item.getFaturamento().subtract(item.getCustoTotal()));
            // Totals start from the values a new RelatorioFatPorItensTotalObjeto holds and grow
            // row by row. Cost and margin totals include the negated funcao 1 costs.
            totalObjeto.setFaturamentoTotal(totalObjeto.getFaturamentoTotal().add(item.getFaturamento()));

            totalObjeto.setQuantidadeTotal(totalObjeto.getQuantidadeTotal().add(item.getQuantidade()));
            totalObjeto.setSomatoriaCusto(totalObjeto.getSomatoriaCusto().add(item.getCustoTotal()));
            totalObjeto.setMargemTotal(totalObjeto.getMargemTotal().add(item.getMargem()));

            listaItem.add(item);
        }
        // Attached after the loop. When no rows match, the list is empty and the totals keep their
        // starting values.
        totalObjeto.setListaRelatorio(listaItem);
        return totalObjeto;
    }
    
    /**
     * Maps the first row of tbl_dadosdaempresa to an EmitObjeto. Returns null when the table is
     * empty or the query fails, so callers must check for null before using the header.
     */
    public EmitObjeto carregarEmitente() {
        
        try (var cx = new ConexaoBD().conexao_2) {
            PreparedStatement ps = cx.prepareStatement("SELECT * FROM tbl_dadosdaempresa");
            ResultSet rs = ps.executeQuery();
            if(rs.next()){
                EmitObjeto emit = new EmitObjeto();

                emit.setRsocial(rs.getString("razaosocial"));
                emit.setFantasia(rs.getString("fantasia"));
                emit.setCnpj(rs.getString("cnpj"));
                emit.setIe(rs.getString("ie"));
                emit.setLogadouro(rs.getString("endereco"));
                emit.setNumero(rs.getString("numero"));
                emit.setCidade(rs.getString("cidade"));
                emit.setBairro(rs.getString("bairro"));
                emit.setTel(rs.getString("tel1"));
                emit.setTel2(rs.getString("tel2"));
                emit.setComplemento(rs.getString("complemento"));
                emit.setSite(rs.getString("site"));
                emit.setEmail(rs.getString("email"));

                return emit;
            }    
        } catch (SQLException e) {
            System.err.println("Erro ao carregar tbl_funcionario " + e.getMessage());
        }
    return null;
    }
}
