/*
 * Loads orders with status 3 in a date range, for both individual and company clients, as one list
 * of ClientePedido rows. The caller supplies the ORDER BY column text, which is appended to the
 * query, and the two dates, which bound both halves of the UNION.
 */
package relatorio.clientepedido.dao;

import conexao.ConexaoBD;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.LocalDate;
import java.util.ArrayList;

import relatorio.clientepedido.model.ClientePedido;

public class ClientePedidoDAO {
   

    public ArrayList<ClientePedido> retornarClientePedido(String complemento, LocalDate data1, LocalDate data2) throws Exception {
        ArrayList<ClientePedido> lista = new ArrayList<>();
        
         // UNION ALL takes its column names from the first SELECT. Company rows therefore come
         // back with cnpj under cpf, fantasia under nome and id_clientepj under id_clientepf, and
         // the reads below rely on that. The string ends with ORDER BY, so complemento must hold a
         // column name for the SQL to be valid.
         String sqlPF = "select valorliq, tbl_pedido.id_pedido, tbl_pedido.datahora as dat,"
                 +"  cpf, nome, tel1, tel2, email, tbl_pedido.id_clientepf\n"
                + "from tbl_pedido\n"
                + "inner join tbl_clientepf on tbl_clientepf.id_clientepf = tbl_pedido.id_clientepf\n"
                + "WHERE tbl_pedido.datahora >=  ? and tbl_pedido.datahora < ?" +" and tbl_pedido.status = 3\n"
                + "UNION ALL\n"
                + "SELECT   valorliq, tbl_pedido.id_pedido, tbl_pedido.datahora as dat,\n"
                + "cnpj, fantasia, tel1, tel2, email, tbl_pedido.id_clientepj\n"
                + "FROM tbl_pedido\n"
                + "INNER JOIN tbl_clientepj on tbl_clientepj.id_clientepj = tbl_pedido.id_clientepj\n"
                + "WHERE tbl_pedido.datahora >=  ? and tbl_pedido.datahora < ?" +" and tbl_pedido.status = 3\n"
                + "ORDER BY ";
        
        
        try (Connection cx = new ConexaoBD().conexao_2) {
            PreparedStatement ps = cx.prepareStatement(sqlPF + complemento);
              // The end bound is the day after data2, used with a strict less-than, so orders at
              // any time on data2 are included. For example, when data1 and data2 are the same
              // day, the query covers that day from midnight to the next midnight. A null date
              // makes Date.valueOf throw before the query runs.
              ps.setDate(1, Date.valueOf(data1));
              ps.setDate(2, Date.valueOf(data2.plusDays(1)));

              
              // Parameters 3 and 4 repeat the same range for the company half of the UNION.
              ps.setDate(3, Date.valueOf(data1));
              ps.setDate(4, Date.valueOf(data2.plusDays(1)));
              
              
            ResultSet rs = ps.executeQuery();
          
            while (rs.next()) {
                ClientePedido registro = new ClientePedido();
                lista.add(registro);
                
                
                registro.setIdcliente(rs.getInt("id_clientepf"));
                registro.setNome(rs.getString("nome"));
                registro.setCpf(rs.getString("cpf"));
                registro.setTel1(rs.getString("tel1"));
                registro.setTell2(rs.getString("tel2"));
                registro.setEmail(rs.getString("email"));
                // Only the date part of datahora is kept in the row.
                registro.setData(rs.getDate("dat").toLocalDate());
                registro.setIdpedido(rs.getInt("id_pedido"));
                registro.setValorLiquido(rs.getString("valorliq"));
                
                
            }

        }
        return lista;

    }
}
