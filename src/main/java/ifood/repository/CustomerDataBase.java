/*
 * Writes a customer record into the ifood_clientes table as an upsert. The save method opens a
 * connection, asks the check method whether a row with the customer's id already exists, and then
 * runs either the insert or the update. The check method reuses the caller's connection and leaves
 * closing it to that caller.
 */
package ifood.repository;

import conexao.ConexaoBD;

import ifood.model.order.customer.CustomerDto;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class CustomerDataBase {

    public void salvarOuAtualizarClientesNaTabelaIfoodClientes(CustomerDto customerDto) {
        String insertQuery = "INSERT INTO ifood_clientes (id, nome, cpf, pedidos_realizados, contato) VALUES (?, ?, ?, ?, ?)";
        String updateQuery = "UPDATE ifood_clientes SET nome = ?, cpf = ?, pedidos_realizados = ?, contato = ? WHERE id = ?";

        // The connection and both statements are closed by try-with-resources. Any SQLException is
        // only printed, so the caller gets no sign that the save failed.
        try (Connection conn = new ConexaoBD().conexao_2) {
            // Verifica se o cliente já existe na tabela
            try (PreparedStatement insertStmt = conn.prepareStatement(insertQuery); PreparedStatement updateStmt = conn.prepareStatement(updateQuery)) {
                if (!verificaClienteSalvoNaTabelaIfoodClientes(conn, customerDto.getId())) {
                    // Se o cliente não existe, executa a inserção
                    insertStmt.setString(1, customerDto.getId());
                    insertStmt.setString(2, customerDto.getName());
                    insertStmt.setString(3, customerDto.getDocumentNumber());
                    insertStmt.setInt(4, customerDto.getOrdersCountOnMerchant());
                    insertStmt.setString(5, customerDto.getPhoneNumber());
                    insertStmt.executeUpdate();
                } else {
                    // Se o cliente existe, executa a atualização
                    updateStmt.setString(1, customerDto.getName());
                    updateStmt.setString(2, customerDto.getDocumentNumber());
                    updateStmt.setInt(3, customerDto.getOrdersCountOnMerchant());
                    updateStmt.setString(4, customerDto.getPhoneNumber());
                    // In the update the id is the fifth parameter, bound last for the WHERE
                    // clause, while in the insert it is the first.
                    updateStmt.setString(5, customerDto.getId());
                    updateStmt.executeUpdate();
                }
            }
        } catch (SQLException e) {
            System.out.println(e.toString());
        }
    }

    public boolean verificaClienteSalvoNaTabelaIfoodClientes(Connection conn, String clienteId) throws SQLException {
        String selectQuery = "SELECT COUNT(*) FROM ifood_clientes WHERE id = ?";

        try (PreparedStatement selectStmt = conn.prepareStatement(selectQuery)) {
            selectStmt.setString(1, clienteId);
            try (ResultSet resultSet = selectStmt.executeQuery()) {
                // COUNT(*) always yields exactly one row, so next() is called without checking its
                // result; a count of 0 means the id is not stored.
                resultSet.next();
                int count = resultSet.getInt(1);
                return count > 0; // Retorna verdadeiro se o cliente existir, caso contrário, falso
            }
        }
    }


}
