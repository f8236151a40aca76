/*
 * Reads and updates the single installment-settings row, id 1, over JDBC. Connections come from a
 * ConnectionProvider: the public constructor uses ConexaoBD, and the package-private one accepts
 * any other provider. Each call opens and closes its own connection through try-with-resources.
 */
package ajuste.parcelamento.dao;

import ajuste.parcelamento.model.ParcelamentoConfiguracao;

import conexao.ConexaoBD;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

public class ParcelamentoConfiguracaoDAO {

    @FunctionalInterface
    interface ConnectionProvider {
        Connection getConnection() throws Exception;
    }

    private final ConnectionProvider connectionProvider;

    public ParcelamentoConfiguracaoDAO() {
        this(() -> new ConexaoBD().conexao_2);
    }

    ParcelamentoConfiguracaoDAO(ConnectionProvider connectionProvider) {
        this.connectionProvider = connectionProvider;
    }

    public ParcelamentoConfiguracao carregar() throws Exception {
        String sql = """
            SELECT maximo_cartao, maximo_pospago
              FROM tbl_parcelamento_configuracao
             WHERE id = 1
            """;

        try (Connection cx = connectionProvider.getConnection();
             PreparedStatement ps = cx.prepareStatement(sql);
             ResultSet rs = ps.executeQuery()) {
            // A missing row raises an error instead of returning zeros. A NULL column would still
            // read as 0 through getInt, which the service's range check then rejects.
            if (!rs.next()) {
                throw new IllegalStateException("Configuração de parcelamento não encontrada.");
            }
            return new ParcelamentoConfiguracao(rs.getInt("maximo_cartao"), rs.getInt("maximo_pospago"));
        }
    }

    public void salvar(ParcelamentoConfiguracao configuracao) throws Exception {
        String sql = """
            UPDATE tbl_parcelamento_configuracao
               SET maximo_cartao = ?,
                   maximo_pospago = ?,
                   atualizado_em = CURRENT_TIMESTAMP
             WHERE id = 1
            """;

        try (Connection cx = connectionProvider.getConnection();
             PreparedStatement ps = cx.prepareStatement(sql)) {
            ps.setInt(1, configuracao.maximoCartao());
            ps.setInt(2, configuracao.maximoPospago());
            // The statement only updates and never inserts. If row 1 is missing the count is 0 and
            // this throws, so the row must already exist.
            if (ps.executeUpdate() != 1) {
                throw new IllegalStateException("Não foi possível salvar a configuração de parcelamento.");
            }
        }
    }
}
