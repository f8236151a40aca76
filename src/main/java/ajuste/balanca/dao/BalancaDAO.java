/*
 * Stores scale barcode settings as rows of the inf_versao table, one informacao value per
 * id_versao from 40 to 47. Each public method opens one connection from its ConnectionProvider and
 * closes it when done. The public constructor takes that connection from ConexaoBD, while the
 * package-private one accepts another provider. Writes insert or update per id; reads expect every
 * id to exist.
 */
package ajuste.balanca.dao;

import ajuste.balanca.model.BalancaObj;

import conexao.ConexaoBD;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class BalancaDAO {

    private final ConnectionProvider connectionProvider;

    public BalancaDAO() {
        this(() -> new ConexaoBD().conexao_2);
    }

    BalancaDAO(ConnectionProvider connectionProvider) {
        this.connectionProvider = connectionProvider;
    }

    /**
     * Upsert: a lookup by id decides between update and insert, so repeated saves overwrite the
     * row instead of adding another.
     */
    private void execultarUpdate(Connection cx, String parametro, int idVersao) throws SQLException {
        PreparedStatement ps = cx.prepareStatement("select * from inf_versao where id_versao = ?");
        ps.setInt(1, idVersao);
        ResultSet rs = ps.executeQuery();
        if (rs.next()) {
            PreparedStatement psUpdate = cx.prepareStatement("update inf_versao set informacao = ? where id_versao = ?");
            psUpdate.setString(1, parametro);
            psUpdate.setInt(2, idVersao);
            psUpdate.execute();
        } else {
            PreparedStatement psUpdate = cx.prepareStatement("insert into inf_versao ( informacao, id_versao) values (?,?)");
            psUpdate.setString(1, parametro);
            psUpdate.setInt(2, idVersao);
            psUpdate.execute();
        }
    }

    /**
     * Id 47 holds txVer, and ids 40 to 46 hold tamanho through casasDecimais; retornaBalancaObj
     * reads the same mapping. An exception stops the remaining ids from being written.
     */
    public void salvarDados(BalancaObj balanca) throws Exception {
        try (Connection cx = connectionProvider.getConnection()) {
            execultarUpdate(cx, balanca.getTxVer(), 47);
            execultarUpdate(cx, balanca.getTamanho(), 40);
            execultarUpdate(cx, balanca.getIniciaCod1(), 41);
            execultarUpdate(cx, balanca.getTerminaCod1(), 42);
            execultarUpdate(cx, balanca.getIniciaCod2(), 43);
            execultarUpdate(cx, balanca.getTerminaCod2(), 44);
            execultarUpdate(cx, balanca.getOpcao(), 45);
            execultarUpdate(cx, balanca.getCasasDecimais(), 46);
        }
    }

    /**
     * Uses the first matching row. When none exists, reading the column with the cursor not on a
     * row fails with SQLException, which aborts retornaBalancaObj.
     */
    private String retornaParemetro(Connection cx, int idVersao) throws SQLException {
        PreparedStatement ps = cx.prepareStatement("select * from inf_versao where id_versao = ?");
        ps.setInt(1, idVersao);
        ResultSet rs = ps.executeQuery();
        rs.next();
        return rs.getString("informacao");
    }

    public BalancaObj retornaBalancaObj() throws Exception {
        BalancaObj balanca = new BalancaObj();
        try (Connection cx = connectionProvider.getConnection()) {

            balanca.setTamanho(retornaParemetro(cx, 40));
            balanca.setIniciaCod1(retornaParemetro(cx, 41));
            balanca.setTerminaCod1(retornaParemetro(cx, 42));
            balanca.setIniciaCod2(retornaParemetro(cx, 43));
            balanca.setTerminaCod2(retornaParemetro(cx, 44));
            balanca.setOpcao(retornaParemetro(cx, 45));
            balanca.setCasasDecimais(retornaParemetro(cx, 46));
            balanca.setTxVer(retornaParemetro(cx, 47));

        }
        return balanca;
    }

    @FunctionalInterface
    interface ConnectionProvider {

        Connection getConnection() throws Exception;
    }
}
