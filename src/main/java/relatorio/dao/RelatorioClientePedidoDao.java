/*
 * Lists status-3 orders placed within a date range, together with the ordering client's contact
 * data. There is one variant for individual clients and one for company clients. Each variant has
 * an overload that opens, uses and closes its own connection, returning an empty list after a
 * stderr message on SQLException. The other overload runs on a caller's connection and throws.
 * Both fill the same RelatorioClientePedidoObjeto, with a company's CNPJ in the CPF field and its
 * trade name in the name field.
 */
package relatorio.dao;

import conexao.ConexaoBD;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import relatorio.model.RelatorioClientePedidoObjeto;

public class RelatorioClientePedidoDao {

    public List<RelatorioClientePedidoObjeto> retornarPedidoPorClientePF(String dataInicial, String dataFinal, String orderBy) {
        // The connection is closed when the delegate returns or fails. An error and a period
        // without orders both give an empty list.
        try (Connection cx = new ConexaoBD().conexao_2) {
            return retornarPedidoPorClientePF(cx, dataInicial, dataFinal, orderBy);
        } catch (SQLException e) {
            System.err.println("Não foi possível consultar pedidos por cliente.");
            return new ArrayList<>();
        }
    }

    public List<RelatorioClientePedidoObjeto> retornarPedidoPorClientePF(Connection cx, String dataInicial, String dataFinal, String orderBy) throws SQLException {
        List<RelatorioClientePedidoObjeto> lista = new ArrayList<>();

        // The INNER JOIN keeps only orders that match an individual client, so orders linked only
        // to a company never appear here. The order time is formatted in SQL as day/month/year
        // hours:minutes text, so the object receives a string, not a timestamp. orderBy is
        // appended verbatim and must be valid against the selected columns or aliases.
        PreparedStatement ps = cx.prepareStatement("SELECT "
                + " tbl_pedido.valorliq, "
                + " tbl_pedido.id_pedido, "
                + " to_char(tbl_pedido.datahora, 'DD/MM/YYYY HH24:MI') AS dat, "
                + " tbl_clientepf.cpf, "
                + " tbl_clientepf.nome AS nome_cliente, "
                + " tbl_clientepf.tel1, "
                + " tbl_clientepf.tel2, "
                + " tbl_clientepf.email, "
                + " tbl_pedido.id_clientepf"
                + " FROM tbl_pedido"
                + " INNER JOIN tbl_clientepf "
                + " ON tbl_clientepf.id_clientepf = tbl_pedido.id_clientepf"
                + " WHERE tbl_pedido.datahora >= CAST(? AS timestamp) "
                + " AND tbl_pedido.datahora <= CAST(? AS timestamp) "
                + " AND tbl_pedido.status = 3"
                + " ORDER BY " + orderBy);
        // The start bound gets 00:00 and the end bound gets 23:59, with no seconds, so the range
        // runs from midnight of dataInicial to 23:59 of dataFinal. Both strings must be dates the
        // database can cast to timestamp once the time is appended.
        ps.setString(1, dataInicial + " 00:00");
        ps.setString(2, dataFinal + " 23:59");

        ResultSet rs = ps.executeQuery();

        while (rs.next()) {
            RelatorioClientePedidoObjeto registros = new RelatorioClientePedidoObjeto();
            // The client id is taken from the order row, which equals the client's id because of
            // the join condition.
            registros.setIdcliente(rs.getInt("id_clientepf"));
            registros.setNome(rs.getString("nome_cliente"));
            registros.setCpf(rs.getString("cpf"));
            registros.setTel1(rs.getString("tel1"));
            registros.setTell2(rs.getString("tel2"));
            registros.setEmail(rs.getString("email"));
            registros.setData(rs.getString("dat"));
            registros.setIdpedido(rs.getInt("id_pedido"));
            // valorliq is read as text, so the object holds the database's string form of the
            // amount rather than a number.
            registros.setValorLiquido(rs.getString("valorliq"));
            lista.add(registros);
        }

        return lista;
    }

    public List<RelatorioClientePedidoObjeto> retornarPedidoPorClientePJ(String dataInicial, String dataFinal, String orderBy) {
        try (Connection cx = new ConexaoBD().conexao_2) {
            return retornarPedidoPorClientePJ(cx, dataInicial, dataFinal, orderBy);
        } catch (SQLException e) {
            System.err.println("Não foi possível consultar pedidos por cliente.");
            return new ArrayList<>();
        }
    }

    public List<RelatorioClientePedidoObjeto> retornarPedidoPorClientePJ(Connection cx, String dataInicial, String dataFinal, String orderBy) throws SQLException {
        List<RelatorioClientePedidoObjeto> lista = new ArrayList<>();

        // Same query shape as the individual variant, but joined on id_clientepj and returning
        // fantasia as nome_cliente together with cnpj. Only orders linked to an existing company
        // client are listed.
        PreparedStatement ps = cx.prepareStatement("SELECT "
                + " tbl_pedido.valorliq, "
                + " tbl_pedido.id_pedido, "
                + " to_char(tbl_pedido.datahora, 'DD/MM/YYYY HH24:MI') AS dat, "
                + " tbl_clientepj.cnpj, "
                + " tbl_clientepj.fantasia AS nome_cliente, "
                + " tbl_clientepj.tel1, "
                + " tbl_clientepj.tel2, "
                + " tbl_clientepj.email, "
                + " tbl_pedido.id_clientepj"
                + " FROM tbl_pedido"
                + " INNER JOIN tbl_clientepj "
                + " ON tbl_clientepj.id_clientepj = tbl_pedido.id_clientepj"
                + " WHERE tbl_pedido.datahora >= CAST(? AS timestamp) "
                + " AND tbl_pedido.datahora <= CAST(? AS timestamp) "
                + " AND tbl_pedido.status = 3"
                + " ORDER BY " + orderBy);
        // The same range rule as the individual variant applies: midnight of dataInicial to 23:59
        // of dataFinal.
        ps.setString(1, dataInicial + " 00:00");
        ps.setString(2, dataFinal + " 23:59");

        ResultSet rs = ps.executeQuery();

        while (rs.next()) {
            RelatorioClientePedidoObjeto registros = new RelatorioClientePedidoObjeto();
            registros.setIdcliente(rs.getInt("id_clientepj"));
            registros.setNome(rs.getString("nome_cliente"));
            // The CNPJ is stored through setCpf, so report code reads it from the same slot as an
            // individual client's CPF.
            registros.setCpf(rs.getString("cnpj"));
            registros.setTel1(rs.getString("tel1"));
            registros.setTell2(rs.getString("tel2"));
            registros.setEmail(rs.getString("email"));
            registros.setData(rs.getString("dat"));
            registros.setIdpedido(rs.getInt("id_pedido"));
            registros.setValorLiquido(rs.getString("valorliq"));
            lista.add(registros);
        }

        return lista;
    }
}
