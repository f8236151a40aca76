/*
 * Sets the listed payment columns to zero on every tbl_pedido row with status 4 whose datahora
 * lies in a given date range, using one UPDATE on a connection that the try block opens and closes
 * on each call. A SQLException is printed to standard error and is not rethrown, so the caller
 * cannot tell whether the update ran.
 */
package relatorio.faturamento.legacy;

import conexao.ConexaoBD;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;

public class PedidoCancelado {
    
    public void zerarPedidoCancelado(String dataInicial, String dataFinal){
        //>>>>>>>>>>>>>>>>>>>>>>>>  ZERANDO AS VENDAS CANCELADAS <<<<<<<<<<<<<<<<<<<<<<<<<<

        String sql = "";

        try (Connection cx = new ConexaoBD().conexao_2){

            sql = "UPDATE tbl_pedido SET dinheiro1 = 0,cartaodebito = 0,cartaocredito = 0,cartaovr = 0,cheque1 = 0,fiado = 0,cartaova = 0,cartaocredito2 = 0,"
                    + "cartaocredito3 = 0,cartaocredito4 = 0,cartaocredito5 = 0,cartaocredito6 = 0,cartaocredito7 = 0,cartaocredito8 = 0,cartaocredito9 = 0,"
                    + "cartaocredito10 = 0,cartaocredito11 = 0,cartaocredito12= 0 WHERE status = 4 "
                    + "AND datahora >= ? AND datahora <= ? ";

            PreparedStatement ps = cx.prepareStatement(sql);
            // The bounds run from the first to the last minute of each day, and the dates come
            // as yyyy-MM-dd.
            ps.setTimestamp(1, Timestamp.valueOf(dataInicial + " 00:00:00"));
            // Rows stamped later in the final minute, such as 23:59:30, are not matched. A date
            // not in that form makes Timestamp.valueOf throw IllegalArgumentException, which the
            // catch below does not handle.
            ps.setTimestamp(2, Timestamp.valueOf(dataFinal + " 23:59:00"));

            ps.execute();

        }catch(SQLException e){
            System.err.print("Erro ao zerar os pedidos cancelados: " + e.getMessage());
        }

    }

}
