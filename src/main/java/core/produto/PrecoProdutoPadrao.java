/*
 * Creates or refreshes a product's price row named Padrao. garantir first runs sqlAtualizar and
 * runs the sqlGarantir insert only if no row changed. In both statements, COALESCE stores a null
 * price as 0, and both set status to 1.
 */
package core.produto;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;

/**
 * Garante o preço padrão do produto.
 */
public final class PrecoProdutoPadrao {
    public static final String NOME_PADRAO = "Padrao";

    private PrecoProdutoPadrao() {
    }

    public static String sqlGarantir() {
        return """
               INSERT INTO tbl_preco (id_produto, nome, preco, status)
               SELECT ?, ?, COALESCE(?, 0), 1
               WHERE NOT EXISTS (
                   SELECT 1
                   FROM tbl_preco
                   WHERE id_produto = ?
                     AND nome = ?
               )
               """;
    }

    public static String sqlAtualizar() {
        return """
               UPDATE tbl_preco
               SET preco = COALESCE(?, 0),
                   status = 1,
                   datahora = now()
               WHERE id_produto = ?
                 AND nome = ?
               """;
    }

    public static void garantir(Connection cx, Number idProduto, BigDecimal preco) throws SQLException {
        // A null product id does nothing and never touches the database.
        if (idProduto == null) {
            return;
        }

        try (PreparedStatement ps = cx.prepareStatement(sqlAtualizar())) {
            if (preco == null) {
                ps.setNull(1, Types.NUMERIC);
            } else {
                ps.setBigDecimal(1, preco);
            }

            ps.setLong(2, idProduto.longValue());
            ps.setString(3, NOME_PADRAO);
            // A positive count means the row already existed and now holds the new price, so the
            // insert is skipped.
            if (ps.executeUpdate() > 0) {
                return;
            }
        }

        // Parameters 4 and 5 repeat the product and name for the NOT EXISTS test, which makes the
        // insert a no-op when the row already exists.
        try (PreparedStatement ps = cx.prepareStatement(sqlGarantir())) {
            ps.setLong(1, idProduto.longValue());
            ps.setString(2, NOME_PADRAO);

            if (preco == null) {
                ps.setNull(3, Types.NUMERIC);
            } else {
                ps.setBigDecimal(3, preco);
            }

            ps.setLong(4, idProduto.longValue());
            ps.setString(5, NOME_PADRAO);

            ps.executeUpdate();
        }
    }
}
