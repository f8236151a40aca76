/*
 * Minimal cursor over one SQL result: executar runs the query, next advances row by row, the
 * getters read columns of the current row by name, and close ends it.
 */
package administrativo.boletolicenca.dao;

import java.math.BigDecimal;
import java.sql.Date;

interface BoletoQuery extends AutoCloseable {

    void executar(String sql) throws Exception;

    boolean next() throws Exception;

    Date getDate(String coluna) throws Exception;

    String getString(String coluna) throws Exception;

    BigDecimal getBigDecimal(String coluna) throws Exception;

    int getInt(String coluna) throws Exception;
}
