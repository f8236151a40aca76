/*
 * Loads the line items of orders in a date range, one row per product sold, each joined with the
 * client who bought it, for the client-item report. A single SQL statement unions individual
 * clients and company clients into shared columns, so both reach the caller as the same
 * ClienteItem shape. The caller supplies the ORDER BY column text, which is appended to the
 * statement. The two dates become whole-day bounds, both inclusive.
 */
package relatorio.clienteItem.dao;

import conexao.ConexaoBD;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalTime;
import java.util.ArrayList;

import relatorio.clienteItem.model.ClienteItem;

public class ClienteDAO {

    /**
     * Takes conexao_2 from a new ConexaoBD and delegates to the overload below; try-with-resources
     * closes that connection once the list is built, even when the query throws.
     */
    public ArrayList<ClienteItem> retonarClienteItem(String complemento, LocalDate data1, LocalDate data2) throws Exception {
        try (Connection cx = new ConexaoBD().conexao_2) {
            return retonarClienteItem(cx, complemento, data1, data2);
        }
    }

    /**
     * Runs the query on a connection the caller owns and does not close here, mapping each result
     * row into a new ClienteItem in result order.
     */
    public ArrayList<ClienteItem> retonarClienteItem(Connection cx, String complemento, LocalDate data1, LocalDate data2) throws SQLException {
        ArrayList<ClienteItem> lista = new ArrayList<>();
        // UNION ALL matches columns by position, so both branches select the same columns in the
        // same order. The company branch aliases cnpj and fantasia to cpf and nome, so the mapping
        // below reads one set of labels. Both branches keep only orders with status 3.
        String sql
                = "select codigobarra, codigofabricante, grupoproduto, tbl_pedido.datahora as dat, tbl_estoque.quantidade,\n"
                + "tbl_estoque.preco, tbl_estoque.precototal, cpf, nome, tel1, tel2, email, tbl_pedido.id_clientepf as id_cliente,\n"
                + "tbl_estoque.precototal+tbl_estoque.descontoreal as valorliquido, customedio  from tbl_pedido\n"
                + "inner join tbl_estoque on tbl_estoque.id_pedido = tbl_pedido.id_pedido\n"
                + "inner join tbl_produto on tbl_estoque.id_produto = tbl_produto.id_produto\n"
                + "inner join tbl_clientepf on tbl_clientepf.id_clientepf = tbl_pedido.id_clientepf\n"
                + "where tbl_pedido.datahora >=  ? and tbl_pedido.datahora <= ? and tbl_pedido.status = 3\n"
                + "UNION ALL\n"
                + "select codigobarra, codigofabricante, grupoproduto, tbl_pedido.datahora as dat, tbl_estoque.quantidade,\n"
                + "tbl_estoque.preco, tbl_estoque.precototal, cnpj as cpf, fantasia as nome, tel1, tel2, email, tbl_pedido.id_clientepj as id_cliente,\n"
                + "tbl_estoque.precototal+tbl_estoque.descontoreal as valorliquido, customedio  from tbl_pedido\n"
                + "inner join tbl_estoque on tbl_estoque.id_pedido = tbl_pedido.id_pedido\n"
                + "inner join tbl_produto on tbl_estoque.id_produto = tbl_produto.id_produto\n"
                + "inner join tbl_clientepj on tbl_clientepj.id_clientepj = tbl_pedido.id_clientepj\n"
                + "where tbl_pedido.datahora >=  ? and tbl_pedido.datahora <= ? and tbl_pedido.status = 3\n"
                + "order by\n";
        // complemento must be a column or alias valid after order by, such as dat or nome; an
        // empty string leaves the statement ending in order by and the query fails.
        PreparedStatement ps = cx.prepareStatement(sql + complemento);

        // atStartOfDay and LocalTime.MAX make the range run from 00:00 of data1 to
        // 23:59:59.999999999 of data2, so the whole final day is included; equal dates cover one
        // full day.
        Timestamp inicio = Timestamp.valueOf(data1.atStartOfDay());

        // Fim do dia final
        Timestamp fim = Timestamp.valueOf(data2.atTime(LocalTime.MAX));
        
        // Parameters 1 and 2 bound the individual-client branch and 3 and 4 the company branch,
        // with the same range for both.
        ps.setTimestamp(1, inicio);
        ps.setTimestamp(2, fim);
        ps.setTimestamp(3, inicio);
        ps.setTimestamp(4, fim);

        ResultSet rs = ps.executeQuery();
        while (rs.next()) {
            ClienteItem registro = new ClienteItem();
            lista.add(registro);
            registro.setQuantidade(rs.getBigDecimal("quantidade"));
            registro.setCustoMedio(rs.getBigDecimal("customedio"));
            registro.setIdCliente(rs.getInt("id_cliente"));
            registro.setFantasia(rs.getString("nome"));
            registro.setCnpj(rs.getString("cpf"));
            registro.setTell1(rs.getString("tel1"));
            registro.setTel2(rs.getString("tel2"));
            registro.setEmail(rs.getString("email"));
            registro.setData(rs.getTimestamp("dat").toLocalDateTime());            
            registro.setCodigoBarra(rs.getString("codigobarra"));
            registro.setCodigoFabricante(rs.getString("codigofabricante"));
            registro.setProduto(rs.getString("grupoproduto"));          
            registro.setPreco(rs.getBigDecimal("preco"));
            registro.setPrecoTotal(rs.getBigDecimal("precototal"));
            // Cost total is derived here as average cost times quantity rather than read from a
            // column, e.g. 2.50 times 4 gives 10.00.
            registro.setCustoTotal(rs.getBigDecimal("customedio").multiply(rs.getBigDecimal("quantidade")));
        }
        return lista;
    }
}
