/*
 * Reads stock-entry report data from the database: category names, a category filter fragment,
 * item-level entry rows and invoice-level rows. Each query comes as a pair. The public overload
 * without a Connection opens `new ConexaoBD().conexao_2` in try-with-resources, prints a message
 * to stderr on SQLException and returns an empty fallback. The Connection overload throws, so a
 * caller can run several queries on one connection. The text returned by carregarIdCategoria is
 * meant to be passed as `filtro` to the item and invoice queries, which append it verbatim after
 * their WHERE conditions.
 */
package relatorio.entradaestoque.dao;

import conexao.ConexaoBD;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import relatorio.entradaestoque.model.RelatorioEntradaEstoqueObjeto;

public class RelatorioObdeViaDao {

    /**
     * Opens and closes its own connection; on SQLException it returns an empty list, so callers
     * can't tell a failed query from an empty category table.
     */
    public List<String> carregarCategoria() {
        try (Connection cx = new ConexaoBD().conexao_2) {
            return carregarCategoria(cx);
        } catch (SQLException e) {
            System.err.println("Não foi possível consultar o relatório.");
            return new ArrayList<>();
        }
    }

    public List<String> carregarCategoria(Connection cx) throws SQLException {
        List<String> listaCategorias = new ArrayList<>();
        // Names come back sorted by the database's ordering of `categoria`, ready to fill a
        // selection list.
        PreparedStatement ps = cx.prepareStatement("SELECT categoria FROM tbl_categoria ORDER BY categoria");

        ResultSet rs = ps.executeQuery();
        while (rs.next()) {
            listaCategorias.add(rs.getString("categoria"));
        }
        return listaCategorias;
    }

    /**
     * On failure it returns a single space, the same value as "not found", so appending the result
     * to a query leaves the WHERE clause unchanged.
     */
    public String carregarIdCategoria(String categoria) {
        try (Connection cx = new ConexaoBD().conexao_2) {
            return carregarIdCategoria(cx, categoria);
        } catch (SQLException e) {
            System.err.println("Não foi possível consultar o relatório.");
            return " ";
        }
    }

    /**
     * Returns an SQL fragment, not the id: a category with id 7 yields " AND
     * tbl_produto.id_categoria = 7". This relies on `tbl_produto` being reachable where the
     * fragment is appended: carregarItensEntrada joins it directly, and carregarNotasEntrada joins
     * it inside its EXISTS subquery.
     */
    public String carregarIdCategoria(Connection cx, String categoria) throws SQLException {
        PreparedStatement ps = cx.prepareStatement("SELECT id_categoria FROM tbl_categoria WHERE categoria = ?");
        ps.setString(1, categoria);

        ResultSet rs = ps.executeQuery();
        // Only the first matching row is used if several categories share the same name.
        if (rs.next()) {
            return " AND tbl_produto.id_categoria = " + rs.getString("id_categoria");
        }
        //nenhum registro encontrado!
        return " ";
    }

    public List<RelatorioEntradaEstoqueObjeto> carregarItensEntrada(String dataInicial, String dataFinal, String filtro) {
        try (Connection cx = new ConexaoBD().conexao_2) {
            return carregarItensEntrada(cx, dataInicial, dataFinal, filtro);
        } catch (SQLException e) {
            System.err.println("Não foi possível consultar o relatório.");
            return new ArrayList<>();
        }
    }

    /**
     * Produces one object per `tbl_estoque` row of every invoice in the range, newest stock id
     * first. Invoices that have a row in `tbl_estorno_entrada_estoque` are always left out. The
     * inner joins also drop any row whose supplier, product or employee is missing.
     */
    public List<RelatorioEntradaEstoqueObjeto> carregarItensEntrada(Connection cx,
            String dataInicial, String dataFinal, String filtro) throws SQLException {

        List<RelatorioEntradaEstoqueObjeto> obj = new ArrayList<>();

        // Both bounds are fixed at 04:00 and inclusive, so a range from day A to day B covers A
        // 04:00 through B 04:00. Passing the same day twice matches only invoices stamped exactly
        // at 04:00. `filtro` is appended right after the NOT EXISTS condition, so it must be blank
        // or begin with " AND".
        PreparedStatement ps = cx.prepareStatement("SELECT codigofabricante, "
                + "tbl_notafiscal.id_fornecedor, "
                + "grupoproduto, "
                + "tbl_produto.codigobarra, "
                + "tbl_notafiscal.id_func,"
                + "tbl_estoque.datahora, "
                + "fantasia, "
                + "notafiscal, "
                + "quantidade, "
                + "valor, "
                + "quantidade*valor AS custototal, "
                + "nome "
                + "FROM tbl_notafiscal INNER JOIN tbl_estoque ON "
                + "tbl_estoque.id_notafiscal = tbl_notafiscal.id_notafiscal "
                + "INNER JOIN tbl_fornecedorpj ON tbl_fornecedorpj.id_fornecedorpj = tbl_notafiscal.id_fornecedor "
                + "INNER JOIN tbl_produto ON tbl_produto.id_produto = tbl_estoque.id_produto "
                + "INNER JOIN tbl_funcionario ON tbl_funcionario.id_funcionario = tbl_notafiscal.id_func "
                + " WHERE tbl_notafiscal.datahora >= '" + dataInicial + " 04:00' "
                + "AND tbl_notafiscal.datahora <= '" + dataFinal + " 04:00' "
                + "AND NOT EXISTS (SELECT 1 FROM tbl_estorno_entrada_estoque estorno_entrada "
                + "WHERE estorno_entrada.id_notafiscal = tbl_notafiscal.id_notafiscal) "
                + filtro
                + " ORDER BY id_estoque DESC");

        ResultSet rs = ps.executeQuery();
        while (rs.next()) {
            RelatorioEntradaEstoqueObjeto item = new RelatorioEntradaEstoqueObjeto();

            // `datahora` must be non-null here, because toLocalDateTime is called directly on the
            // Timestamp that getTimestamp returns.
            item.setDataHora(rs.getTimestamp("datahora").toLocalDateTime());
            item.setFantasia(rs.getString("fantasia"));
            item.setNotaFiscal(rs.getString("notafiscal"));
            item.setCodigoBarra(rs.getString("codigobarra"));
            item.setCodigoFabricante(rs.getString("codigofabricante"));
            item.setGrupoProduto(rs.getString("grupoproduto"));
            item.setQuantidade(rs.getBigDecimal("quantidade"));
            item.setValor(rs.getBigDecimal("valor"));
            item.setCustoTotal(rs.getBigDecimal("custototal"));
            item.setNome(rs.getString("nome"));

            obj.add(item);
        }
        return obj;
    }

    /**
     * Standard invoice list: reversed invoices are excluded, matching the item report above.
     */
    public List<RelatorioEntradaEstoqueObjeto> carregarNotasEntrada(String dataInicial, String dataFinal, String filtro) {
        try (Connection cx = new ConexaoBD().conexao_2) {
            return carregarNotasEntrada(cx, dataInicial, dataFinal, filtro, false);
        } catch (SQLException e) {
            System.err.println("Não foi possível consultar o relatório.");
            return new ArrayList<>();
        }
    }

    public List<RelatorioEntradaEstoqueObjeto> carregarNotasEntrada(Connection cx,
            String dataInicial, String dataFinal, String filtro) throws SQLException {
        return carregarNotasEntrada(cx, dataInicial, dataFinal, filtro, false);
    }

    /**
     * Audit variant: the same query, but it keeps reversed invoices so they still appear in the
     * listing.
     */
    public List<RelatorioEntradaEstoqueObjeto> carregarNotasEntradaAuditoria(String dataInicial, String dataFinal, String filtro) {
        try (Connection cx = new ConexaoBD().conexao_2) {
            return carregarNotasEntrada(cx, dataInicial, dataFinal, filtro, true);
        } catch (SQLException e) {
            System.err.println("Não foi possível consultar o relatório de auditoria.");
            return new ArrayList<>();
        }
    }

    public List<RelatorioEntradaEstoqueObjeto> carregarNotasEntradaAuditoria(Connection cx,
            String dataInicial, String dataFinal, String filtro) throws SQLException {
        return carregarNotasEntrada(cx, dataInicial, dataFinal, filtro, true);
    }

    /**
     * Returns one row per invoice rather than per item, so `valor` carries `valornota`, the
     * invoice total, instead of a unit price. A non-blank `filtro` is wrapped in an EXISTS over
     * the invoice's stock items and products. A product filter such as the category fragment
     * therefore keeps invoices with at least one matching item, without duplicating rows.
     */
    private List<RelatorioEntradaEstoqueObjeto> carregarNotasEntrada(Connection cx,
            String dataInicial, String dataFinal, String filtro, boolean incluirEstornadas) throws SQLException {

        List<RelatorioEntradaEstoqueObjeto> obj = new ArrayList<>();

        PreparedStatement ps = cx.prepareStatement("SELECT tbl_notafiscal.id_notafiscal, "
                + "tbl_notafiscal.datahora, "
                + "fantasia, "
                + "notafiscal, "
                + "valornota, "
                + "nome FROM tbl_notafiscal INNER JOIN tbl_fornecedorpj ON tbl_fornecedorpj.id_fornecedorpj = tbl_notafiscal.id_fornecedor "
                + "INNER JOIN tbl_funcionario ON tbl_funcionario.id_funcionario = tbl_notafiscal.id_func "
                + " WHERE tbl_notafiscal.datahora >= '" + dataInicial + " 04:00' "
                + "AND tbl_notafiscal.datahora <= '" + dataFinal + " 04:00' "
                + (incluirEstornadas
                ? ""
                : "AND NOT EXISTS (SELECT 1 FROM tbl_estorno_entrada_estoque estorno_entrada "
                + "WHERE estorno_entrada.id_notafiscal = tbl_notafiscal.id_notafiscal) ")
                + (filtro == null || filtro.isBlank()
                ? ""
                : " AND EXISTS (SELECT 1 FROM tbl_estoque "
                + "INNER JOIN tbl_produto ON tbl_produto.id_produto = tbl_estoque.id_produto "
                + "WHERE tbl_estoque.id_notafiscal = tbl_notafiscal.id_notafiscal "
                + filtro + ")")
                + " ORDER BY datahora DESC"
        );

        ResultSet rs = ps.executeQuery();
        while (rs.next()) {
            RelatorioEntradaEstoqueObjeto item = new RelatorioEntradaEstoqueObjeto();

            // `idNotaFiscal` is set only by this query; objects from carregarItensEntrada leave it
            // unset.
            item.setIdNotaFiscal(rs.getInt("id_notafiscal"));
            item.setDataHora(rs.getTimestamp("datahora").toLocalDateTime());
            item.setFantasia(rs.getString("fantasia"));
            item.setNotaFiscal(rs.getString("notafiscal"));
            item.setValor(rs.getBigDecimal("valornota"));
            item.setNome(rs.getString("nome"));

            obj.add(item);
        }
        return obj;
    }

}
