/*
 * Saves one order in the ifood_pedidos table: it updates the row whose id matches, or inserts a
 * new row if none does. The public method opens a connection, runs the COUNT lookup and passes
 * that same connection to one of the update or insert helpers. Both helpers turn the order's
 * creation date string into a Timestamp through stringParaTimestamp. The connection is closed when
 * the try-with-resources block ends, whichever branch ran.
 */
package ifood.repository;

import conexao.ConexaoBD;

import ifood.model.order.OrderDto;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class OrderDataBase {

    public void salvarOuAtualizarOrdemNoBancoDeDados(OrderDto orderDto) throws SQLException, ParseException{
        try (Connection conn = new ConexaoBD().conexao_2) {

            // The lookup and the write run as separate statements on the same connection, so the
            // branch depends on the row count seen at lookup time.
            if (verificarSeOrderDtoJaConstaNoBancoDeDados(conn, orderDto.getId())) {
                // Se a ordemDto já existir, atualiza o registro
                atualizarOrderTable(conn, orderDto);
            } else {
                // Se a ordemDto não existir, insere um novo registro
                inserirNovaOrderDtoNoBancoDeDados(conn, orderDto);
            }
        } catch (SQLException e) {
            // Any SQLException from the lookup, update or insert is rethrown as a new SQLException
            // that carries only the original message text.
            throw new SQLException(e.getMessage());
        }
    }

    private void atualizarOrderTable(Connection conn, OrderDto orderDto) throws SQLException, ParseException{
        // Every column except id and finalizado is rewritten, so an update leaves the stored
        // finalizado flag unchanged.
        String updateQuery = "UPDATE ifood_pedidos SET tipo_evento = ?, display_id = ?, tipo_pedido = ?, " +
                "nome_cliente = ?, cpf_cliente = ? ," +
                "pedido_criado = ?, valor_itens = ?, taxa_entrega = ?, cupons_desconto = ?, taxas_adicionais = ?, total_pedido = ? WHERE id = ?";

        try (PreparedStatement updateStmt = conn.prepareStatement(updateQuery)) {

            updateStmt.setString(1, orderDto.getEventType());
            updateStmt.setString(2, orderDto.getDisplayId());
            updateStmt.setString(3, orderDto.getOrderType());
            updateStmt.setString(4, orderDto.getCustomerName());
            updateStmt.setString(5, orderDto.getCustomerDocument());
            updateStmt.setTimestamp(6, stringParaTimestamp(orderDto.getCreatedAt()));
            updateStmt.setDouble(7, orderDto.getSubTotal());
            updateStmt.setDouble(8, orderDto.getDeliveryFee());
            updateStmt.setDouble(9, orderDto.getBenefits());
            updateStmt.setDouble(10, orderDto.getAdditionalFees());
            updateStmt.setDouble(11, orderDto.getOrderAmount());
            // The id is bound last because the WHERE placeholder is the twelfth and final
            // parameter in the query.
            updateStmt.setString(12,orderDto.getId());


            updateStmt.executeUpdate();
            System.out.println("O registro com ID " + orderDto.getId() + " foi atualizado no banco de dados.");
        }
    }

    private void inserirNovaOrderDtoNoBancoDeDados(Connection conn, OrderDto orderDto) throws SQLException, ParseException{
        String insertQuery = "INSERT INTO ifood_pedidos (id, tipo_evento, display_id, tipo_pedido, " +
                "nome_cliente, cpf_cliente, pedido_criado, valor_itens, " +
                "taxa_entrega, cupons_desconto, taxas_adicionais, total_pedido, finalizado) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)";

        try (PreparedStatement insertStmt = conn.prepareStatement(insertQuery)) {
            insertStmt.setString(1, orderDto.getId());
            insertStmt.setString(2, orderDto.getEventType());
            insertStmt.setString(3, orderDto.getDisplayId());
            insertStmt.setString(4, orderDto.getOrderType());
            insertStmt.setString(5, orderDto.getCustomerName());
            insertStmt.setString(6, orderDto.getCustomerDocument());
            insertStmt.setTimestamp(7, stringParaTimestamp(orderDto.getCreatedAt()));
            insertStmt.setDouble(8, orderDto.getSubTotal());
            insertStmt.setDouble(9, orderDto.getDeliveryFee());
            insertStmt.setDouble(10, orderDto.getBenefits());
            insertStmt.setDouble(11, orderDto.getAdditionalFees());
            insertStmt.setDouble(12, orderDto.getOrderAmount());
            // Only the insert path sets finalizado, and a new order always starts as false.
            insertStmt.setBoolean(13, false);

            insertStmt.executeUpdate();
            System.out.println("Um novo registro com ID " + orderDto.getId() + " foi inserido no banco de dados.");
        }
    }

    private boolean verificarSeOrderDtoJaConstaNoBancoDeDados(Connection conn, String orderId) throws SQLException{
        String selectQuery = "SELECT COUNT(*) FROM ifood_pedidos WHERE id = ?";

        // Verificando se o registro já existe na tabela
        try (PreparedStatement selectStmt = conn.prepareStatement(selectQuery)) {
            selectStmt.setString(1, orderId);

            try (ResultSet resultSet = selectStmt.executeQuery()) {
                // COUNT(*) always returns exactly one row, so next() succeeds even when nothing
                // matches, and count is then 0.
                resultSet.next(); // Avança para o primeiro resultado
                int count = resultSet.getInt(1); // Obtém o número de linhas encontradas
                return count > 0; // Retorna verdadeiro se houver pelo menos uma linha
            }
        }
    }

    /**
     * Expects English day and month abbreviations, a time zone name and a four-digit year, the
     * same layout java.util.Date.toString produces.
     */
    private Timestamp stringParaTimestamp(String stringData) throws ParseException {
        try {
            // A new SimpleDateFormat is built on each call because that class keeps mutable
            // parsing state.
            DateFormat df = new SimpleDateFormat("EEE MMM d HH:mm:ss zzz yyyy", Locale.ENGLISH);
            // A string that does not fit the pattern makes parse throw java.text.ParseException,
            // and the method's throws clause passes it to the caller.
            Date date = df.parse(stringData);
            return new Timestamp(date.getTime());
        } catch (org.apache.http.ParseException e) {
            System.out.println("deu ruim funcao data"+e.getMessage());
        }
        // Null is returned only after the catch block runs, and setTimestamp with null stores SQL
        // NULL in pedido_criado.
        return null;
    }
}
