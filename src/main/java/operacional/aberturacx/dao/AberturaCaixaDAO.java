/*
 * Writes one cash movement row to tbl_fluxocx with payment option 1, the given amount, the
 * employee from OperacionalContext.idFunc and funcao as status. Try-with-resources closes the
 * connection, and any SQL error is thrown on to the caller.
 */
package operacional.aberturacx.dao;

import conexao.ConexaoBD;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;

import operacional.OperacionalContext;

public class AberturaCaixaDAO {

    public void finalizar(BigDecimal valorSql, int funcao) throws Exception {
        try (Connection cx = new ConexaoBD().conexao_2) {
            PreparedStatement ps = cx.prepareStatement(""
                    + "insert into tbl_fluxocx (id_opcaopg, valor, id_funcionario, status) "
                    + "values (1, ?, ?, ?)");
            ps.setBigDecimal(1, valorSql);
            ps.setInt(2, OperacionalContext.idFunc);
            ps.setInt(3, funcao);

            ps.execute();
        }
    }

}
