/*
 * Runs JDBC statements against tbl_banco, where a bank is identified only by the text in its banco
 * column. Each method opens its own connection from the conexao_2 field of a new ConexaoBD inside
 * try-with-resources and runs one parameterised statement. Exceptions propagate to the caller.
 */
package financeiro.configuracaobanco.dao;

import conexao.ConexaoBD;

import financeiro.configuracaobanco.model.Banco;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

public class ConfiguracaoBancoControllerDAO {

    public void inserirBanco(String nome) throws Exception {

        try (Connection cx = new ConexaoBD().conexao_2) {

            PreparedStatement ps = cx.prepareStatement("""
                    INSERT INTO tbl_banco (banco)
                    VALUES (?)
                """);

            ps.setString(1, nome);
            ps.execute();
        }
    }

    /**
     * Every row whose banco equals antigo exactly is renamed. If no row matches, the update
     * changes nothing and raises no error.
     */
    public void alterarBanco(String antigo, String novo) throws Exception {

        try (Connection cx = new ConexaoBD().conexao_2) {

            PreparedStatement ps = cx.prepareStatement("""
                    UPDATE tbl_banco
                    SET banco = ?
                    WHERE banco = ?
                """);

            ps.setString(1, novo);
            ps.setString(2, antigo);
            ps.execute();
        }
    }

    /**
     * Deletes every row with exactly this name; a name that matches no row is not an error.
     */
    public void deletarBanco(String banco) throws Exception {

        try (Connection cx = new ConexaoBD().conexao_2) {

            PreparedStatement ps = cx.prepareStatement("""
                    DELETE FROM tbl_banco
                    WHERE banco = ?
                """);

            ps.setString(1, banco);
            ps.execute();
        }
    }

    /**
     * Rows come back sorted by name, and only the banco field of each Banco is set. An empty table
     * yields an empty list, not null.
     */
    public List<Banco> carregar() throws Exception {

        List<Banco> lista = new ArrayList<>();

        try (Connection cx = new ConexaoBD().conexao_2) {

            PreparedStatement ps = cx.prepareStatement("""
                    SELECT banco
                    FROM tbl_banco
                    ORDER BY banco
                """);

            ResultSet rs = ps.executeQuery();

            while (rs.next()) {

                Banco b = new Banco();
                b.setBanco(rs.getString("banco"));

                lista.add(b);
            }
        }

        return lista;
    }
}
