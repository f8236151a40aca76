/*
 * Builds the client-registration report for individual clients (tbl_clientepf) and company clients
 * (tbl_clientepj) into the same RelatorioClienteCadastroObjeto type, each with the time of its
 * latest status-3 order. Each kind has two methods. One opens its own connection, delegates,
 * closes the connection, and returns an empty list after a stderr message on SQLException. The
 * other runs on a caller's connection and throws. The company mapping stores the trade name in the
 * name field and the CNPJ in the CPF field, so both kinds are read through the same getters.
 */
package relatorio.dao;

import conexao.ConexaoBD;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import relatorio.model.RelatorioClienteCadastroObjeto;

public class RelatorioClienteCadastroDao {

    public List<RelatorioClienteCadastroObjeto> carregarClientePF(String orderBy) {
        // The connection is closed whether the query succeeds or fails. Failures show only on
        // stderr and reach the caller as an empty list.
        try (Connection cx = new ConexaoBD().conexao_2) {
            return carregarClientePF(cx, orderBy);
        } catch (SQLException e) {
            System.err.println("Não foi possível consultar clientes.");
            return new ArrayList<>();
        }
    }

    public List<RelatorioClienteCadastroObjeto> carregarClientePF(Connection cx, String orderBy) throws SQLException {
        List<RelatorioClienteCadastroObjeto> listaClientePF = new ArrayList<>();

        // Only active clients (status 1) are listed. The correlated subquery gives each client's
        // latest order time, or null when the client has no status-3 order. orderBy is placed
        // verbatim after ORDER BY, so it must name columns of c or the ultcompra alias; an empty
        // value leaves the SQL incomplete.
        PreparedStatement ps = cx.prepareStatement("SELECT c.*, "
                + " (SELECT MAX(p.datahora) "
                + "  FROM tbl_pedido p "
                + "  WHERE p.status = 3 AND p.id_clientepf = c.id_clientepf) AS ultcompra "
                + "FROM tbl_clientepf c WHERE c.status = 1 ORDER BY " + orderBy);

        ResultSet rs = ps.executeQuery();

        while (rs.next()) {
            RelatorioClienteCadastroObjeto item = new RelatorioClienteCadastroObjeto();
            
            item.setIdCliente(rs.getInt("id_clientepf"));
            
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
            item.setCredito(rs.getString("credito"));
            
            // The registration date is set only when datahora is not null, so the object keeps its
            // own default otherwise. The column is read once for the check and again for the
            // conversion.
            if (rs.getDate("datahora") != null) {
                item.setData(rs.getDate("datahora").toLocalDate());
            }

            // The same guard applies to the last purchase: a client without a qualifying order
            // keeps the default value.
            if (rs.getTimestamp("ultcompra") != null) {
                item.setUltCompra(rs.getTimestamp("ultcompra").toLocalDateTime());
            }

            listaClientePF.add(item);
        }

        return listaClientePF;
    }

    public List<RelatorioClienteCadastroObjeto> carregarClientePJ(String orderBy) {
        try (Connection cx = new ConexaoBD().conexao_2) {
            return carregarClientePJ(cx, orderBy);
        } catch (SQLException e) {
            System.err.println("Não foi possível consultar clientes.");
            return new ArrayList<>();
        }
    }

    public List<RelatorioClienteCadastroObjeto> carregarClientePJ(Connection cx, String orderBy) throws SQLException {
        List<RelatorioClienteCadastroObjeto> listaClientePJ = new ArrayList<>();

        // Mirrors the individual-client query but matches orders on id_clientepj, so a company's
        // last purchase counts only orders linked to that company id.
        PreparedStatement ps = cx.prepareStatement("SELECT c.*, "
                + " (SELECT MAX(p.datahora) "
                + "  FROM tbl_pedido p "
                + "  WHERE p.status = 3 AND p.id_clientepj = c.id_clientepj) AS ultcompra "
                + "FROM tbl_clientepj c WHERE c.status = 1 ORDER BY " + orderBy);

        ResultSet rs = ps.executeQuery();

        while (rs.next()) {
            RelatorioClienteCadastroObjeto item = new RelatorioClienteCadastroObjeto();
            
            item.setIdCliente(rs.getInt("id_clientepj"));
            
            // fantasia and cnpj go into the nome and cpf fields, which lets one report layout show
            // both kinds of client.
            item.setNome(rs.getString("fantasia"));
            item.setCpf(rs.getString("cnpj"));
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
            item.setCredito(rs.getString("credito"));
            
            if (rs.getDate("datahora") != null) {
                item.setData(rs.getDate("datahora").toLocalDate());
            }

            if (rs.getTimestamp("ultcompra") != null) {
                item.setUltCompra(rs.getTimestamp("ultcompra").toLocalDateTime());
            }

            listaClientePJ.add(item);
        }

        return listaClientePJ;
    }

}
