/*
 * Adapts conexaoWelviVio to BoletoQuery. Each getter reads the named column from its rs result
 * set, so executar must have run and next must have returned true first.
 */
package administrativo.boletolicenca.dao;

import conexao.conexaoWelviVio;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.SQLException;

/**
 * Each instance owns its own conexaoWelviVio and closes it in close().
 */
class ConexaoWelviVioBoletoQuery implements BoletoQuery {

    private final conexaoWelviVio conexao = new conexaoWelviVio();

    @Override
    public void executar(String sql) throws SQLException {
        // codSQL reports failure through its return value; this turns it into an SQLException
        // carrying getErroCodSQL, so the DAO's catch handles it like any other error.
        if (!conexao.codSQL(sql)) {
            throw new SQLException(conexao.getErroCodSQL());
        }
    }

    @Override
    public boolean next() throws Exception {
        return conexao.rs.next();
    }

    @Override
    public Date getDate(String coluna) throws Exception {
        return conexao.rs.getDate(coluna);
    }

    @Override
    public String getString(String coluna) throws Exception {
        return conexao.rs.getString(coluna);
    }

    @Override
    public BigDecimal getBigDecimal(String coluna) throws Exception {
        return conexao.rs.getBigDecimal(coluna);
    }

    @Override
    public int getInt(String coluna) throws Exception {
        return conexao.rs.getInt(coluna);
    }

    @Override
    public void close() throws Exception {
        conexao.close();
    }
}
