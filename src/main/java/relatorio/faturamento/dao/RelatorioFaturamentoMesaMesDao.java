/*
 * Runs the database reads for the monthly revenue report. Each method opens and closes its own
 * ConexaoBD connection and prints an SQLException to standard error instead of throwing. The
 * lookups list category names and active employee names, or turn a chosen name into an SQL
 * condition. That condition string is what carregarPedidoPorFiltros appends to its order query,
 * which truncates each order's date to its month and sums payment columns into one
 * RelatorioFaturamentoMesaMesObjetoTotalPedido.
 */
package relatorio.faturamento.dao;

import norvotor.ui.metodos.Datas;

import conexao.ConexaoBD;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import relatorio.faturamento.model.RelatorioFaturamentoMesaMesObjetoTotalPedido;

public class RelatorioFaturamentoMesaMesDao {

    public List<String> carregarCategoria() {
        List<String> listaCategoria = new ArrayList<>();
        try (Connection cx = new ConexaoBD().conexao_2) {
            PreparedStatement ps = cx.prepareStatement("SELECT categoria FROM tbl_categoria ORDER BY categoria");
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                listaCategoria.add(rs.getString("categoria"));
            }
        } catch (SQLException e) {
            System.err.println("Erro ao carregar tbl_categoria " + e.getMessage());
        }
        return listaCategoria;
    }

    public List<String> carregarFuncionario() {
        List<String> listaFuncionario = new ArrayList<>();
        try (Connection cx = new ConexaoBD().conexao_2) {
            PreparedStatement pcx = cx.prepareStatement("SELECT nome FROM tbl_funcionario WHERE status = 1 ORDER BY nome");
            ResultSet rs = pcx.executeQuery();
            while (rs.next()) {
                listaFuncionario.add(rs.getString("nome"));
            }
        } catch (SQLException e) {
            System.err.println("Erro ao carregar tbl_funcionario " + e.getMessage());
        }
        return listaFuncionario;
    }

    /**
     * Builds an AND clause from the id in the first matching row. When no category has that name,
     * or the query fails, it returns a single space, so the caller can still append the result to
     * SQL without narrowing the filter.
     */
    public String carregarCategoriaPorCategoria(String categoria) {
        String filtro = " ";
        try (Connection cx = new ConexaoBD().conexao_2) {
            PreparedStatement ps = cx.prepareStatement("SELECT id_categoria FROM tbl_categoria where categoria = ?");
            ps.setString(1, categoria);
            ResultSet rs = ps.executeQuery();
            if (rs.next()) {
                // For example, a category whose id is 7 yields " AND id_categoria = 7".
                return " AND id_categoria = " + rs.getString("id_categoria");
            }
        } catch (SQLException e) {
            System.err.println("Erro ao carregar tbl_categoria " + e.getMessage());
        }
        return filtro;
    }

    public String carregarFuncionarioPorNome(String nome) {
        String filtro = " ";
        try (Connection cx = new ConexaoBD().conexao_2) {
            PreparedStatement ps = cx.prepareStatement("SELECT id_funcionario FROM tbl_funcionario WHERE nome = ?");
            ps.setString(1, nome);
            ResultSet rs = ps.executeQuery();
            if (rs.next()) {
                // The condition names tbl_pedido.id_funcionario, the table the order query reads
                // from.
                return " AND tbl_pedido.id_funcionario = " + rs.getString("id_funcionario");
            }
        } catch (SQLException e) {
            System.err.println("Erro ao carregar tbl_funcionario " + e.getMessage());
        }
        return filtro;
    }

    public RelatorioFaturamentoMesaMesObjetoTotalPedido carregarPedidoPorFiltros(String dataInicial, String dataFinal, String filtro) {
        try (Connection cx = new ConexaoBD().conexao_2) {
            // Truncating datahora to the month and casting it to date gives every order in a month
            // the same value. The filter string goes between the status condition and ORDER BY.
            PreparedStatement ps = cx.prepareStatement("SELECT valorliq, tbl_pedido.id_pedido, CAST (date_trunc('month', tbl_pedido.datahora) AS date) as datahora,"
                    + "acrescimor,descontor,fiado, dinheiro1, cheque1, cartaova,cartaovr, cartaodebito,cartaocredito,cartaocredito,cartaocredito2,"
                    + "cartaocredito3, cartaocredito4, cartaocredito5, cartaocredito6,cartaocredito7, cartaocredito8, cartaocredito9, cartaocredito10,"
                    + " cartaocredito11, cartaocredito12 "
                    + "FROM tbl_pedido WHERE tbl_pedido.datahora >= CAST(? AS timestamp) AND tbl_pedido.datahora <= CAST(? AS timestamp) "
                    + "AND (tbl_pedido.status = 3 OR tbl_pedido.status = 6) "
                    + filtro + " ORDER BY tbl_pedido.datahora");
            // Dates are sent as text and cast by the database, so their format must suit that
            // cast. The upper bound 23:59 keeps 23:59:00 on the final day but leaves out later
            // seconds.
            ps.setString(1, dataInicial + " 00:00");
            ps.setString(2, dataFinal + " 23:59");
            ResultSet rs = ps.executeQuery();
            // dataAux holds the last month seen. Because rows are ordered by datahora, each month
            // arrives as one contiguous run.
            String dataAux = "";
            int qtMes = 0;
            RelatorioFaturamentoMesaMesObjetoTotalPedido pedidoTotal = new RelatorioFaturamentoMesaMesObjetoTotalPedido();
            while (rs.next()) {
                if (rs.getString("valorliq") != null) {
                    pedidoTotal.setDataHora(Datas.dataView(rs.getDate("datahora")));
                    // On the first order of a new month, valorLiq is reset to zero, while
                    // faturamento keeps accumulating over the whole range. For example, months
                    // netting 100 and then 50 end with valorLiq 50 and faturamento 150.
                    if (!pedidoTotal.getDataHora().equals(dataAux)) {
                        dataAux = pedidoTotal.getDataHora();
                        qtMes++;
                        pedidoTotal.setValorLiq(BigDecimal.ZERO);
                    }
                    pedidoTotal.setSomaAcresc(pedidoTotal.getSomaAcresc().add(rs.getBigDecimal("acrescimoR")));
                    pedidoTotal.setSomaDesc(pedidoTotal.getSomaDesc().add(rs.getBigDecimal("descontoR")));
                    pedidoTotal.setPospago(pedidoTotal.getPospago().add(rs.getBigDecimal("fiado")));
                    pedidoTotal.setDinheiro(pedidoTotal.getDinheiro().add(rs.getBigDecimal("dinheiro1")));
                    pedidoTotal.setCheque(pedidoTotal.getCheque().add(rs.getBigDecimal("cheque1")));
                    pedidoTotal.setValeAlimentacao(pedidoTotal.getValeAlimentacao().add(rs.getBigDecimal("cartaova")));
                    pedidoTotal.setValeRefeicao(pedidoTotal.getValeRefeicao().add(rs.getBigDecimal("cartaovr")));
                    pedidoTotal.setDebito(pedidoTotal.getDebito().add(rs.getBigDecimal("cartaodebito")));
                    pedidoTotal.setValorLiq(pedidoTotal.getValorLiq().add(rs.getBigDecimal("valorliq")));
                    pedidoTotal.setFaturamento(pedidoTotal.getFaturamento().add(rs.getBigDecimal("valorliq")));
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
                }
            }
            return pedidoTotal;
        } catch (SQLException e) {
            System.err.println("Erro ao carregar tbl_pedido " + e.getMessage());
        }
        // null means the query failed; an empty range instead returns the object with its initial
        // totals.
        return null;
    }
}
