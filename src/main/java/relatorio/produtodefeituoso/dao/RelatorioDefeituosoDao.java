/*
 * Reads records from tbl_produtovicio, joined to tbl_produto and tbl_funcionario, whose horadata
 * falls within a day range. Each row becomes a RelatorioDefeituosoObjeto, in horadata order. The
 * overload without a connection opens one, delegates to the overload that takes a connection, and
 * then closes it. That inner overload leaves the connection to its caller and lets SQLException
 * escape.
 */
package relatorio.produtodefeituoso.dao;

import conexao.ConexaoBD;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import relatorio.produtodefeituoso.model.RelatorioDefeituosoObjeto;

public class RelatorioDefeituosoDao {
	
    /**
     * Any exception from opening the connection, parsing the dates or running the query is printed
     * on standard error and turned into an empty list. An empty result can therefore mean either
     * no records or a failure.
     */
    public List<RelatorioDefeituosoObjeto> carregarTabelaProdVicio(String dataInicial, String dataFinal) {
        try (Connection cx = new ConexaoBD().conexao_2) {
            return carregarTabelaProdVicio(cx, dataInicial, dataFinal);
        } catch (Exception e) {
            System.err.println("Não foi possível consultar o relatório.");
            return new ArrayList<>();
        }
    }

    /**
     * Both dates must be in yyyy-mm-dd form, because a time is appended and the result is parsed
     * by Timestamp.valueOf. Any other form throws IllegalArgumentException before the query runs.
     */
    public List<RelatorioDefeituosoObjeto> carregarTabelaProdVicio(Connection cx, String dataInicial, String dataFinal)
            throws SQLException {
        List<RelatorioDefeituosoObjeto> listaItems = new ArrayList<>();
        PreparedStatement ps = cx.prepareStatement("SELECT * FROM tbl_produtovicio"
                + " INNER JOIN tbl_produto ON tbl_produto.id_produto = tbl_produtovicio.id_produto"
                + " INNER JOIN tbl_funcionario ON tbl_funcionario.id_funcionario = tbl_produtovicio.id_funcionario"
                + " WHERE horadata >= ? AND horadata <= ?"
                + " ORDER BY horadata");
        // The days get times appended and are bound as timestamps. Records at 00:00 of the first day, or
        // after 23:59 of the last day, fall outside the range.
        ps.setTimestamp(1, Timestamp.valueOf(dataInicial + " 00:01:00"));
        ps.setTimestamp(2, Timestamp.valueOf(dataFinal + " 23:59:00"));
        ResultSet rs = ps.executeQuery();
        while (rs.next()) {
            RelatorioDefeituosoObjeto item = new RelatorioDefeituosoObjeto();
            item.setQuantidade(rs.getBigDecimal("quantidade"));
            item.setCodigoFabricante(rs.getString("codigofabricante"));
            item.setCodigoBarra(rs.getString("codigobarra"));
            item.setGrupoProduto(rs.getString("grupoproduto"));
            item.setCaracteristicasProduto(rs.getString("caracteristicaproduto"));
            item.setPrejuizo(rs.getBigDecimal("prejuizo"));
            // Each row needs a non-null horadata, since getTimestamp returns null for a NULL
            // column and toLocalDateTime is then called on it.
            item.setHoradata(rs.getTimestamp("horadata").toLocalDateTime());
            item.setNome(rs.getString("nome"));
            item.setRelatorio(rs.getString("relatorio"));
            listaItems.add(item);
        }
        return listaItems;
    }
}
