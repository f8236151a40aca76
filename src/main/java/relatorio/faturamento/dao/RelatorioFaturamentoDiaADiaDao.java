/*
 * Reads paid orders and lookup lists from the database for the daily revenue report. Most lookups
 * come in two forms. One opens a ConexaoBD connection, delegates, closes it, and turns an
 * SQLException into a console message with an empty list or null. The other takes the caller's
 * connection and lets the exception propagate, so the caller owns the connection. The order query
 * folds every payment column into one RelFaturamento and keeps one RegistroFaturamento per order,
 * while carregarTotaisMensais groups by month in SQL instead.
 */
package relatorio.faturamento.dao;

import norvotor.ui.metodos.Datas;

import conexao.ConexaoBD;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import relatorio.faturamento.model.Funcionario;
import relatorio.faturamento.model.RegistroFaturamento;
import relatorio.faturamento.model.RelFaturamento;

public class RelatorioFaturamentoDiaADiaDao {
    /**
     * Filtro base para vendas validas de faturamento (status 3 ou 6).
     */
    private static final String FILTRO_FATURAMENTO =
            " WHERE datahora BETWEEN ? AND ? AND (status = 3 OR status = 6) ";

    /**
     * Lista o faturamento agregado por mes no ano informado.
     */
    public List<RegistroFaturamento> carregarTotaisMensais(Connection cx,
                int ano) throws SQLException {
        // Months with no qualifying orders produce no row, so the list can hold fewer than twelve
        // entries with gaps; null valorliq rows are excluded in SQL here rather than in Java.
        final String sql = "SELECT EXTRACT(MONTH FROM datahora) AS mes, SUM(valorliq) AS faturamento"
                + " FROM tbl_pedido"
                + FILTRO_FATURAMENTO
                + " AND valorliq IS NOT NULL"
                + " GROUP BY EXTRACT(MONTH FROM datahora)"
                + " ORDER BY mes";

        List<RegistroFaturamento> registros = new ArrayList<>();
        try (PreparedStatement ps = cx.prepareStatement(sql)) {
            // BETWEEN includes both ends, so the window runs from the first instant of January 1
            // through December 31 at 23:59:59.
            ps.setTimestamp(1, Timestamp.valueOf(LocalDate.of(ano, 1, 1).atStartOfDay()));
            ps.setTimestamp(2, Timestamp.valueOf(LocalDate.of(ano, 12, 31).atTime(23, 59, 59)));

            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    RegistroFaturamento registro = new RegistroFaturamento();
                    // Each month becomes midnight on its first day; for example, mes 3 gives March
                    // 1 of ano. LocalDate.of throws if mes falls outside 1 to 12.
                    registro.setData(LocalDate.of(ano, rs.getInt("mes"), 1).atStartOfDay());
                    registro.setFaturamento(rs.getBigDecimal("faturamento"));
                    registros.add(registro);
                }
            }
        }
        return registros;
    }

    public List<String> carregarCategoria() {
        try (Connection cx = new ConexaoBD().conexao_2) {
            return carregarCategoria(cx);
        } catch (SQLException e) {
            System.err.println("Não foi possível consultar o relatório.");
        }
        // Reached only after an SQLException, so a failure looks the same as a table with no
        // categories.
        return new ArrayList<>();
    }

    public List<String> carregarCategoria(Connection cx) throws SQLException {
        List<String> listaCategoria = new ArrayList<>();
        String SQL = "SELECT categoria from tbl_categoria ORDER BY categoria";
        PreparedStatement ps = cx.prepareStatement(SQL);
        ResultSet rs = ps.executeQuery();
        while (rs.next()) {
            listaCategoria.add(rs.getString("categoria"));
        }
        return listaCategoria;
    }

    public List<Funcionario> carregarFuncionario() {
        try (Connection cx = new ConexaoBD().conexao_2) {
            return carregarFuncionario(cx);
        } catch (SQLException e) {
            System.err.println("Não foi possível consultar o relatório.");
        }
        return new ArrayList<>();
    }

    public List<Funcionario> carregarFuncionario(Connection cx) throws SQLException {
        List<Funcionario> listaFuncionario = new ArrayList<>();
        String SQL = "SELECT nome, id_funcionario FROM tbl_funcionario"
                + " WHERE status = 1"
                + " ORDER BY nome";
        PreparedStatement ps = cx.prepareStatement(SQL);
        ResultSet rs = ps.executeQuery();
        listaFuncionario.add(new Funcionario("TODOS", 0));

        while (rs.next()) {
            listaFuncionario.add(new Funcionario(rs.getString("nome"), rs.getInt("id_funcionario")));
        }
        return listaFuncionario;
    }

    public RelFaturamento carregarPedidoPorFiltros(LocalDate dataInicial, LocalDate dataFinal, String filtro) {
        try (Connection cx = new ConexaoBD().conexao_2) {
            return carregarPedidoPorFiltros(cx, dataInicial, dataFinal, filtro);
        } catch (SQLException e) {
            System.err.println("Não foi possível consultar o relatório.");
        }
        // Unlike the list lookups, a failure here returns null, so callers must check before
        // reading totals.
        return null;
    }

    public RelFaturamento carregarPedidoPorFiltros(Connection cx, LocalDate dataInicial, LocalDate dataFinal,
            String filtro) throws SQLException {
        // filtro is concatenated unchanged between the status condition and ORDER BY, so it must
        // be blank or a fragment starting with a connective such as AND.
        String SQL = "SELECT * FROM tbl_pedido "
                + " WHERE datahora BETWEEN ? AND ? AND (status = 3 OR status = 6) " + filtro
                + " ORDER BY datahora";

        PreparedStatement ps = cx.prepareStatement(SQL);
        ps.setTimestamp(1, Timestamp.valueOf(dataInicial.atStartOfDay()));
        // Stretching the end date to 23:59:59 lets a range whose start and end dates are equal
        // cover that whole day.
        ps.setTimestamp(2, Timestamp.valueOf(dataFinal.atTime(23, 59, 59)));
        ResultSet rs = ps.executeQuery();
        RelFaturamento pedidoTotal = new RelFaturamento();

        while (rs.next()) {
            // Orders with null valorliq are skipped entirely and add nothing to any total, the
            // count, or the list.
            if (rs.getString("valorliq") != null) {
                // Overwritten on every counted row, so after the loop it holds the formatted date
                // of the last order in datahora order.
                pedidoTotal.setDataHora(Datas.dataView(rs.getDate("datahora")));
                BigDecimal valorLiquidoPedido = rs.getBigDecimal("valorliq");
                // Each total adds to the model's current value; a null column here makes
                // BigDecimal.add throw a NullPointerException.
                pedidoTotal.setSomaAcresc(pedidoTotal.getSomaAcresc().add(rs.getBigDecimal("acrescimoR")));
                pedidoTotal.setSomaDesc(pedidoTotal.getSomaDesc().add(rs.getBigDecimal("descontoR")));
                pedidoTotal.setPospago(pedidoTotal.getPospago().add(rs.getBigDecimal("fiado")));
                pedidoTotal.setDinheiro(pedidoTotal.getDinheiro().add(rs.getBigDecimal("dinheiro1")));
                pedidoTotal.setBanco(pedidoTotal.getBanco().add(rs.getBigDecimal("cheque1")));
                pedidoTotal.setValeAlimentacao(pedidoTotal.getValeAlimentacao().add(rs.getBigDecimal("cartaova")));
                pedidoTotal.setValeRefeicao(pedidoTotal.getValeRefeicao().add(rs.getBigDecimal("cartaovr")));
                pedidoTotal.setDebito(pedidoTotal.getDebito().add(rs.getBigDecimal("cartaodebito")));
                pedidoTotal.setFaturamentoBruto(pedidoTotal.getFaturamentoBruto().add(rs.getBigDecimal("valorbruto")));
                pedidoTotal.setValorLiq(pedidoTotal.getValorLiq().add(valorLiquidoPedido));
                // valorLiq and faturamento receive the same amount, so in this report they stay
                // equal.
                pedidoTotal.setFaturamento(pedidoTotal.getFaturamento().add(valorLiquidoPedido));
                pedidoTotal.setQuantidadePedidos(pedidoTotal.getQuantidadePedidos() + 1);
                pedidoTotal.setCredito1(pedidoTotal.getCredito1().add(rs.getBigDecimal("cartaocredito")));
                pedidoTotal.setCredito2(pedidoTotal.getCredito2().add(rs.getBigDecimal("cartaocredito2")));
                pedidoTotal.setCredito3(pedidoTotal.getCredito3().add(rs.getBigDecimal("cartaocredito3")));
                pedidoTotal.setCredito4(pedidoTotal.getCredito4().add(rs.getBigDecimal("cartaocredito4")));
                pedidoTotal.setCredito5(pedidoTotal.getCredito5().add(rs.getBigDecimal("cartaocredito5")));
                pedidoTotal.setCredito6(pedidoTotal.getCredito6().add(rs.getBigDecimal("cartaocredito6")));
                pedidoTotal.setCredito7(pedidoTotal.getCredito7().add(rs.getBigDecimal("cartaocredito7")));
                pedidoTotal.setCredito8(pedidoTotal.getCredito8().add(rs.getBigDecimal("cartaocredito8")));
                pedidoTotal.setCredito9(pedidoTotal.getCredito9().add(rs.getBigDecimal("cartaocredito9")));
                pedidoTotal.setCredito10(pedidoTotal.getCredito10().add(rs.getBigDecimal("cartaocredito10")));
                pedidoTotal.setCredito11(pedidoTotal.getCredito11().add(rs.getBigDecimal("cartaocredito11")));
                pedidoTotal.setCredito12(pedidoTotal.getCredito12().add(rs.getBigDecimal("cartaocredito12")));

                // One entry per counted order, holding its full timestamp and net value, kept in
                // datahora order.
                RegistroFaturamento pedido = new RegistroFaturamento();
                pedido.setData(rs.getTimestamp("datahora").toLocalDateTime());
                pedido.setFaturamento(valorLiquidoPedido);
                pedidoTotal.getListaPedido().add(pedido);
            }
        }
        return pedidoTotal;
    }
}
