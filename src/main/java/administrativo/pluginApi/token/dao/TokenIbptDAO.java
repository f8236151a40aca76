/*
 * Reads and writes the single inf_versao row keyed by ID_VERSAO_IBPT. The row's versao column is
 * used as the token status, informacao as the token and obs as the last-update text. Each public
 * method opens its own connection through the provider and closes it with try-with-resources. Both
 * the read path and the save path create the row on demand, so callers never have to insert it
 * first.
 */
package administrativo.pluginApi.token.dao;

import administrativo.pluginApi.token.model.TokenIbptInfo;

import conexao.ConexaoBD;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class TokenIbptDAO {

    static final int ID_VERSAO_IBPT = 15052023;

    private final TokenIbptConnectionProvider connectionProvider;

    public TokenIbptDAO() {
        // A new ConexaoBD is built on every getConnection call and its conexao_2 is returned, so
        // each DAO call works on its own connection.
        this(() -> new ConexaoBD().conexao_2);
    }

    TokenIbptDAO(TokenIbptConnectionProvider connectionProvider) {
        this.connectionProvider = connectionProvider;
    }

    public TokenIbptInfo carregarInformacao() throws SQLException {
        try (Connection cx = connectionProvider.getConnection()) {
            TokenIbptInfo info = buscarInformacao(cx);
            // When no row exists, a default one with status 0 and an empty token is inserted. A
            // matching empty TokenIbptInfo is returned without reading the row back.
            if (info != null) {
                return info;
            }
            inserirRegistroPadrao(cx, "");
            return new TokenIbptInfo(0, "", "");
        }
    }

    public void salvarToken(String token) throws SQLException {
        try (Connection cx = connectionProvider.getConnection();
             PreparedStatement ps = cx.prepareStatement(
                     "update inf_versao set informacao = ? where id_versao = ?")) {
            ps.setString(1, token);
            ps.setInt(2, ID_VERSAO_IBPT);

            // Zero updated rows means the row is absent, so it is inserted with this token. A
            // second save then takes the update path.
            if (ps.executeUpdate() == 0) {
                inserirRegistroPadrao(cx, token);
            }
        }
    }

    private TokenIbptInfo buscarInformacao(Connection cx) throws SQLException {
        try (PreparedStatement ps = cx.prepareStatement(
                "select * from inf_versao where id_versao = ?")) {
            ps.setInt(1, ID_VERSAO_IBPT);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    return new TokenIbptInfo(
                            rs.getInt("versao"),
                            rs.getString("informacao"),
                            rs.getString("obs")
                    );
                }
            }
        }
        return null;
    }

    private void inserirRegistroPadrao(Connection cx, String token) throws SQLException {
        try (PreparedStatement ps = cx.prepareStatement(
                "insert into inf_versao (id_versao, versao, informacao, obs) values (?, 0, ?, '')")) {
            ps.setInt(1, ID_VERSAO_IBPT);
            ps.setString(2, token);
            ps.execute();
        }
    }
}
