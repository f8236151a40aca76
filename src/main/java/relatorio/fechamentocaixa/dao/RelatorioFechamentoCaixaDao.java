/*
 * Reads cash-closing report data over JDBC. Most queries come as a pair of overloads. The
 * no-connection overload opens a connection from ConexaoBD, delegates, and closes the connection
 * when the call ends; on SQLException it prints a message and returns a fallback such as an empty
 * list, " ", null or "". The Connection overload throws SQLException, which lets a caller run
 * several queries on one connection. carregarFechamentoCaixa is the exception: its wrapper lets
 * SQLException through.
 */
package relatorio.fechamentocaixa.dao;

import conexao.ConexaoBD;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import relatorio.fechamentocaixa.model.RelatorioFechamentoCxDetalheObjeto;
import relatorio.fechamentocaixa.model.RelatorioFechamentoCxObjeto;
import relatorio.fechamentocaixa.model.RelatorioFechamentoCxPedidoObjeto;

public class RelatorioFechamentoCaixaDao {

    /**
     * The empty list returned on error looks the same as a table with no employees.
     */
    public List<String> carregarFuncionario() {
        try (var cx = new ConexaoBD().conexao_2) {
            return carregarFuncionario(cx);
        } catch (SQLException e) {
            System.err.println("Não foi possível consultar o relatório.");
            return new ArrayList<>();
        }
    }

    /**
     * No ORDER BY, so names come back in whatever order the database returns them.
     */
    public List<String> carregarFuncionario(Connection cx) throws SQLException {
        List<String> listaFuncionario = new ArrayList<>();

        PreparedStatement ps = cx.prepareStatement("SELECT nome FROM tbl_funcionario");
        ResultSet rs = ps.executeQuery();

        while (rs.next()) {
            listaFuncionario.add(rs.getString("nome"));
        }

        return listaFuncionario;
    }

    /**
     * Returns " " both on error and when no employee matches, so callers cannot tell the two
     * apart.
     */
    public String idFuncionarioPorNome(String nome) {
        try (var cx = new ConexaoBD().conexao_2) {
            return idFuncionarioPorNome(cx, nome);
        } catch (SQLException e) {
            System.err.println("Não foi possível consultar o relatório.");
            return " ";
        }
    }

    /**
     * Builds a SQL fragment that starts with AND and names tbl_fechamentocx, which matches the
     * filtro slot of carregarFechamentoCaixa. For id 7 it returns " AND
     * tbl_fechamentocx.id_funcionario = 7". With several employees sharing a name, only the first
     * row returned is used.
     */
    public String idFuncionarioPorNome(Connection cx, String nome) throws SQLException {

        PreparedStatement ps = cx.prepareStatement("SELECT id_funcionario FROM tbl_funcionario WHERE nome = ?");
        ps.setString(1, nome);
        ResultSet rs = ps.executeQuery();

        if (rs.next()) {
            return " AND tbl_fechamentocx.id_funcionario = " + rs.getInt("id_funcionario");
        }
        return " ";
    }

    /**
     * Unlike the other wrappers, this one does not catch SQLException; it reaches the caller.
     */
    public List<RelatorioFechamentoCxObjeto> carregarFechamentoCaixa(Timestamp inicio, Timestamp fim, String filtro) throws SQLException {
        try (var cx = new ConexaoBD().conexao_2) {
            return carregarFechamentoCaixa(cx, inicio, fim, filtro);
        }
    }

    /**
     * Rows are kept when fechamento lies in the inclusive range [dataInicial, dataFinal] and are
     * listed newest id first. filtro is pasted as text before ORDER BY, so it must be blank or
     * begin with AND.
     */
    public List<RelatorioFechamentoCxObjeto> carregarFechamentoCaixa(Connection cx, Timestamp dataInicial, Timestamp dataFinal, String filtro) throws SQLException {
        List<RelatorioFechamentoCxObjeto> listaFechamento = new ArrayList<>();
        // status 1 maps to 'FECHAMENTO CX', status 2 to 'SANGRIA', and anything else to 'ERRO'. A
        // null ocorrencia becomes ''. The subqueries give nome1 for the operator (id_funcionario)
        // and nome2 for the responsible employee (id_responsavel), each null when no employee
        // matches.
        String sql = """
                SELECT
                    CASE
                        WHEN status = 1 THEN 'FECHAMENTO CX'
                        WHEN status = 2 THEN 'SANGRIA'
                        ELSE 'ERRO'
                    END AS status,
                    id_fechamentocx,
                    abertura,
                    fechamento,
                    COALESCE(ocorrencia, '') AS ocorrencia,
                    (SELECT nome FROM tbl_funcionario
                        WHERE tbl_funcionario.id_funcionario = tbl_fechamentocx.id_funcionario) AS nome1,
                    (SELECT nome FROM tbl_funcionario
                        WHERE tbl_funcionario.id_funcionario = tbl_fechamentocx.id_responsavel) AS nome2
                FROM tbl_fechamentocx
                WHERE fechamento >= ?
                  AND fechamento <= ?
                  %s
                ORDER BY tbl_fechamentocx.id_fechamentocx DESC
                """.formatted(filtro);

        PreparedStatement ps = cx.prepareStatement(sql);
        ps.setTimestamp(1, dataInicial);
        ps.setTimestamp(2, dataFinal);

        ResultSet rs = ps.executeQuery();

        while (rs.next()) {
            var fechamento = new RelatorioFechamentoCxObjeto();
            fechamento.setStatus(rs.getString("status"));
            fechamento.setId(rs.getInt("id_fechamentocx"));
            // When abertura is null, the opening time falls back to the closing time. The WHERE
            // comparison drops rows whose fechamento is null, so that fallback always has a value.
            if (rs.getTimestamp("abertura") != null) {
                fechamento.setDtAbertura(rs.getTimestamp("abertura").toLocalDateTime());
            } else if (rs.getTimestamp("fechamento") != null) {
                fechamento.setDtAbertura(rs.getTimestamp("fechamento").toLocalDateTime());
            }
            if (rs.getTimestamp("fechamento") != null) {
                fechamento.setDtFechamento(rs.getTimestamp("fechamento").toLocalDateTime());
            }
            fechamento.setOperadorCaixa(rs.getString("nome1"));
            fechamento.setRespFechCx(rs.getString("nome2"));
            fechamento.setOcorrencia(rs.getString("ocorrencia"));
            listaFechamento.add(fechamento);
        }

        return listaFechamento;
    }

    /**
     * Returns null both on error and when no closing has that id.
     */
    public RelatorioFechamentoCxDetalheObjeto detalheFechamento(int idFechamento) {
        try (var cx = new ConexaoBD().conexao_2) {
            return detalheFechamento(cx, idFechamento);
        } catch (SQLException e) {
            System.err.println("Não foi possível consultar o relatório.");
            return null;
        }
    }

    /**
     * Reads only five columns of the SELECT * row, by name.
     */
    public RelatorioFechamentoCxDetalheObjeto detalheFechamento(Connection cx, int idFechamento) throws SQLException {
        PreparedStatement ps = cx.prepareStatement("SELECT * FROM tbl_fechamentocx WHERE id_fechamentocx = ?");
        ps.setInt(1, idFechamento);
        ResultSet rs = ps.executeQuery();

        if (rs.next()) {
            RelatorioFechamentoCxDetalheObjeto detalhe = new RelatorioFechamentoCxDetalheObjeto();
            detalhe.setFaturamento(rs.getBigDecimal("faturamento"));
            detalhe.setTrocoNoCaixa(rs.getBigDecimal("troconocaixa"));
            detalhe.setRecPosPago(rs.getBigDecimal("recpospago"));
            detalhe.setRetiradaSuper(rs.getBigDecimal("retiradasuper"));
            detalhe.setXml(rs.getString("xml"));
            return detalhe;
        }
        return null;
    }

    /**
     * The empty list on error matches a closing with no status-0 flow rows.
     */
    public List<RelatorioFechamentoCxPedidoObjeto> carregarPedidosSomaValor(int idFechamento) {
        try (var cx = new ConexaoBD().conexao_2) {
            return carregarPedidosSomaValor(cx, idFechamento);
        } catch (SQLException e) {
            System.err.println("Não foi possível consultar o relatório.");
            return new ArrayList<>();
        }
    }

    /**
     * Groups the status-0 tbl_fluxocx rows of one closing by id_pedido, summing valor and fetching
     * the pedido's datahora through a correlated subquery. The unaliased columns are read by the
     * labels sum and datahora, which relies on the database naming them after the function and the
     * selected column.
     */
    public List<RelatorioFechamentoCxPedidoObjeto> carregarPedidosSomaValor(Connection cx, int idFechamento) throws SQLException {
        List<RelatorioFechamentoCxPedidoObjeto> listaPedido = new ArrayList<>();

        PreparedStatement ps = cx.prepareStatement("SELECT a.id_pedido, sum(valor),(SELECT tbl_pedido.datahora FROM tbl_pedido WHERE id_pedido = a.id_pedido) FROM tbl_fluxocx AS a WHERE a.status = 0 AND id_fechamentocx = ? GROUP BY a.id_pedido");
        ps.setInt(1, idFechamento);
        ResultSet rs = ps.executeQuery();

        while (rs.next()) {
            var pedido = new RelatorioFechamentoCxPedidoObjeto();
            pedido.setIdPedido(rs.getString("id_pedido"));
            pedido.setDataHora(rs.getTimestamp("datahora"));
            pedido.setSomaValor(rs.getBigDecimal("sum"));
            listaPedido.add(pedido);
        }
        return listaPedido;
    }

    /**
     * The empty list on error matches a closing with no rows of that status.
     */
    public List<RelatorioFechamentoCxPedidoObjeto> carregarPedidosStatus(int status, int idFechamento) {
        try (var cx = new ConexaoBD().conexao_2) {
            return carregarPedidosStatus(cx, status, idFechamento);
        } catch (SQLException e) {
            System.err.println("Não foi possível consultar o relatório.");
            return new ArrayList<>();
        }
    }

    /**
     * One object per tbl_fluxocx row, with no grouping. getInt turns a SQL NULL id_cartaocredito
     * into 0.
     */
    public List<RelatorioFechamentoCxPedidoObjeto> carregarPedidosStatus(Connection cx, int status, int idFechamento) throws SQLException {
        List<RelatorioFechamentoCxPedidoObjeto> listaPedido = new ArrayList<>();

        PreparedStatement ps = cx.prepareStatement("SELECT * FROM tbl_fluxocx WHERE status = ? AND id_fechamentocx = ?");
        ps.setInt(1, status);
        ps.setInt(2, idFechamento);
        ResultSet rs = ps.executeQuery();

        while (rs.next()) {
            var pedido = new RelatorioFechamentoCxPedidoObjeto();
            pedido.setIdPedido(rs.getString("id_pedido"));
            pedido.setDataHora(rs.getTimestamp("datahora"));
            pedido.setValor(rs.getBigDecimal("valor"));
            pedido.setIdOpcaoPg(rs.getString("id_opcaopg"));
            pedido.setIdOs(rs.getString("id_os"));
            pedido.setIdCartaoCredito(rs.getInt("id_cartaocredito"));
            listaPedido.add(pedido);
        }
        return listaPedido;
    }

    /**
     * Returns null both on error and when the card id does not exist.
     */
    public Integer indexCartaoCredito(int idCartaoCredito) {
        try (var cx = new ConexaoBD().conexao_2) {
            return indexCartaoCredito(cx, idCartaoCredito);
        } catch (SQLException e) {
            System.err.println("Não foi possível consultar o relatório.");
            return null;
        }
    }

    /**
     * An Integer rather than an int, so "not found" can be returned as null.
     */
    public Integer indexCartaoCredito(Connection cx, int idCartaoCredito) throws SQLException {

        PreparedStatement ps = cx.prepareStatement("SELECT index FROM tbl_cartaocredito WHERE id_cartaocredito =  ?");
        ps.setInt(1, idCartaoCredito);
        ResultSet rs = ps.executeQuery();

        if (rs.next()) {
            return rs.getInt("index");
        }
        return null;
    }

    /**
     * Returns "" on error, the same value as when no row is found.
     */
    public String getXmlPorIdPedido(int idPedido) {
        try (var cx = new ConexaoBD().conexao_2) {
            return getXmlPorIdPedido(cx, idPedido);
        } catch (SQLException e) {
            System.err.println("Não foi possível consultar o relatório.");
            return "";
        }
    }

    /**
     * Looks up the tbl_fechamentocx row whose id_fechamentocx equals the given number and returns
     * its xml column. getString yields null when that column is SQL NULL; when no row matches, the
     * result is "".
     */
    public String getXmlPorIdPedido(Connection cx, int idPedido) throws SQLException {
        PreparedStatement ps = cx.prepareStatement("SELECT xml FROM tbl_fechamentocx WHERE id_fechamentocx = ?");
        ps.setInt(1, idPedido);
        ResultSet rs = ps.executeQuery();

        if (rs.next()) {
            return rs.getString("xml");
        }
        return "";
    }
}
