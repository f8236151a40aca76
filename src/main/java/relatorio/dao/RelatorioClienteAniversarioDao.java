/*
 * Lists active clients (status 1) for a birthday report, sorted by birth month and day, optionally
 * limited to one birth month, each with the time of its latest status-3 order. The overload
 * without a connection opens and closes its own connection. On SQLException it prints a message to
 * stderr and returns an empty list. The overload that takes a connection throws the exception
 * instead, so a caller can run it on a connection it already holds.
 */
package relatorio.dao;

import conexao.ConexaoBD;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import relatorio.model.RelatorioClienteAniversarioObjeto;

public class RelatorioClienteAniversarioDao {

    public List<RelatorioClienteAniversarioObjeto> carregarClientes(String orderBy, int mes) {
        // try-with-resources closes the connection after the delegate returns or fails, so the
        // caller cannot tell an error from an empty result.
        try (Connection cx = new ConexaoBD().conexao_2) {
            return carregarClientes(cx, orderBy, mes);
        } catch (SQLException e) {
            System.err.println("Não foi possível consultar clientes.");
            return new ArrayList<>();
        }
    }

    public List<RelatorioClienteAniversarioObjeto> carregarClientes(Connection cx, String orderBy, int mes) throws SQLException {
        List<RelatorioClienteAniversarioObjeto> listaClientes = new ArrayList<>();

        PreparedStatement ps;

        // A mes of 0 means all months, ordered by month, then day, then orderBy. Any other value
        // keeps only that month number and orders by day, then orderBy. For example, mes 3 keeps
        // only clients born in March.
        if (mes == 0) {

            // orderBy is appended verbatim after the fixed sort keys, so it must be a valid SQL
            // sort expression. An empty string leaves a trailing comma.
            ps = cx.prepareStatement("SELECT *, (SELECT MAX(datahora) AS ultcompra FROM tbl_pedido WHERE tbl_pedido.status = 3 AND tbl_pedido.id_clientepf = tbl_clientepf.id_clientepf) AS ultcompra, datahora AS dat FROM tbl_clientepf WHERE status = 1 ORDER BY extract('month' FROM nascimento),extract('day' FROM nascimento)," + orderBy);
        } else {

            ps = cx.prepareStatement("SELECT *, (SELECT MAX(datahora) AS ultcompra FROM tbl_pedido WHERE tbl_pedido.status = 3 and tbl_pedido.id_clientepf = tbl_clientepf.id_clientepf) AS ultcompra, datahora AS dat FROM tbl_clientepf WHERE status = 1 and extract('month' FROM nascimento) = ? ORDER BY extract('day' FROM nascimento)," + orderBy);
            ps.setInt(1, mes);
        }

        ResultSet rs = ps.executeQuery();

        while (rs.next()) {
            RelatorioClienteAniversarioObjeto item = new RelatorioClienteAniversarioObjeto();

            item.setIdCliente(rs.getInt("id_clientepf"));
            item.setNascimento(rs.getObject("nascimento", LocalDate.class));
            item.setNome(rs.getString("nome"));
            item.setCpf(rs.getString("cpf"));

            item.setTel1(rs.getString("tel1"));
            item.setTel2(rs.getString("tel2"));

            item.setEmail(rs.getString("email"));
            item.setLogadouro(rs.getString("logadouro"));
            item.setNumero(rs.getString("numero"));
            item.setComplemento(rs.getString("complemento"));
            item.setBairro(rs.getString("bairro"));
            item.setCidade(rs.getString("cidade"));
            item.setUf(rs.getString("uf"));
            item.setCep(rs.getString("cep"));

            // The registration timestamp is read through the dat alias and cut to a date. A null
            // column gives a null date rather than an exception.
            Timestamp dataCadastro = rs.getTimestamp("dat");
            item.setData(dataCadastro == null ? null : dataCadastro.toLocalDateTime().toLocalDate());

            item.setCreditario(rs.getString("credito"));

            // ultcompra is null when the client has no status-3 order, because MAX over no rows is
            // null.
            Timestamp ultimaCompra = rs.getTimestamp("ultcompra");
            item.setUltCompra(ultimaCompra == null ? null : ultimaCompra.toLocalDateTime());

            listaClientes.add(item);
        }

        return listaClientes;

    }

}
