/*
 * Builds purchase-suggestion rows for products in group 15 that have estatistica = 1. For each row
 * it computes the quantity to buy from stock thresholds, the supplier cost (falling back to the
 * average cost), daily movement (giro) over a date window, and days of coverage. Every helper
 * opens its own connection through ConexaoBD().conexao_2, so carregar runs several queries per
 * product. The public readers catch exceptions, print them and return null or an empty result; the
 * private helpers throw, which ends carregar's loop early.
 */
package financeiro.gerarordemcompra.dao;

import conexao.ConexaoBD;

import financeiro.gerarordemcompra.model.OrdemCompra;

import java.math.BigDecimal;
import java.math.MathContext;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class GerarOrdemCompraDAO {

    /**
     * Up to three decimals with trailing zeros dropped, so 2.500 prints as "2.5" and 3 prints as
     * "3".
     */
    private final DecimalFormat formatoQuantidade = new DecimalFormat("0.###");
    /**
     * Always exactly one decimal, so 7 prints as "7.0" and 4.26 prints as "4.3".
     */
    private final DecimalFormat formatoUmaCasa = new DecimalFormat("0.0");

    /**
     * Returns null both when the query or connection fails and when tbl_estoque is empty, because
     * MIN then yields a null value.
     */
    public Date buscarDataMinimaEstoque() {
        try (Connection cx = new ConexaoBD().conexao_2) {
            PreparedStatement ps = cx.prepareStatement("""
                SELECT MIN(datahora) AS data2
                FROM tbl_estoque
                """);
            ResultSet rs = ps.executeQuery();
            if (rs.next()) {
                return rs.getDate("data2");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Only suppliers with id above 300000 are listed, ordered by name; any error yields the list
     * collected so far.
     */
    public List<String> listarFornecedores() {
        List<String> fornecedores = new ArrayList<>();
        try (Connection cx = new ConexaoBD().conexao_2) {
            PreparedStatement ps = cx.prepareStatement("""
                SELECT fantasia
                FROM tbl_fornecedorpj
                WHERE id_fornecedorpj > 300000
                ORDER BY fantasia
                """);
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                fornecedores.add(rs.getString("fantasia"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return fornecedores;
    }

    /**
     * complemento is concatenated directly into the SQL between the group filter and the
     * estatistica filter, so it must be empty or start with " AND", in the form idfornecedor
     * produces.
     */
    public List<OrdemCompra> carregar(String complemento, Date dataInicial, int dias) {
        List<OrdemCompra> lista = new ArrayList<>();

        try (Connection cx = new ConexaoBD().conexao_2) {
            PreparedStatement ps = cx.prepareStatement("""
            SELECT tbl_produto.id_produto,
                   quantidade,
                   estmax,
                   estmin,
                   customedio,
                   id_fornecedor,
                   codigofabricante,
                   codigobarra,
                   grupoproduto,
                   caracteristicaproduto
            FROM tbl_produto
            INNER JOIN tbl_controleestoque
                ON tbl_controleestoque.id_produto = tbl_produto.id_produto
            WHERE tbl_produto.id_grupo = 15
            """ + complemento + """
              AND estatistica = 1
            ORDER BY grupoproduto
            """);

            ResultSet rs = ps.executeQuery();

            while (rs.next()) {

                int idProduto = rs.getInt("id_produto");

                // Products already covered by an open purchase order are left out of the
                // suggestion.
                if (possuiOrdemCompraAberta(idProduto)) {
                    continue;
                }

                BigDecimal quantidade = valorOuZero(rs.getBigDecimal("quantidade"));
                BigDecimal estMax = valorOuZero(rs.getBigDecimal("estmax"));
                BigDecimal estMin = valorOuZero(rs.getBigDecimal("estmin"));
                BigDecimal customedio = valorOuZero(rs.getBigDecimal("customedio"));

                BigDecimal estoqueNecessario
                        = calcularQuantidadeCompra(quantidade, estMin, estMax);

                String fornecedor
                        = buscarFornecedor(rs.getInt("id_fornecedor"));

                BigDecimal custoFornecedor
                        = buscarCustoFornecedor(rs.getInt("id_fornecedor"), idProduto, customedio);

                BigDecimal giro
                        = calcularGiro(idProduto, dataInicial, dias);

                BigDecimal custoTotal
                        = calcularCustoCompra(estoqueNecessario, custoFornecedor);

                String disponibilidade;

                // A zero giro makes divide throw ArithmeticException, and the row then shows "NI
                // Dias". For example, 30 units at a giro of 2.5 gives "12.0 Dias".
                try {
                    disponibilidade
                            = formatoUmaCasa.format(
                                    quantidade.divide(giro, MathContext.DECIMAL32))
                            + " Dias";
                } catch (Exception e) {
                    disponibilidade = "NI Dias";
                }

                OrdemCompra item = new OrdemCompra();

                item.setEstAtual(formatoQuantidade.format(quantidade));
                item.setVendDiarias(formatoQuantidade.format(giro));
                item.setDisponibilidade(disponibilidade);
                item.setEstMin(formatoQuantidade.format(estMin));
                item.setEstMax(formatoQuantidade.format(estMax));

                item.setCodBarras(rs.getString("codigobarra"));
                item.setCodProduto(rs.getString("codigofabricante"));
                item.setProduto(rs.getString("grupoproduto"));
                item.setCaracteristica(rs.getString("caracteristicaproduto"));

                item.setCustoMedio(customedio);
                item.setFornecedor(fornecedor);
                item.setCustoFornecedor(custoFornecedor);

                // Recommended and to-buy quantities start equal, so any later change to
                // quantComprar leaves the computed recommendation visible.
                item.setQuantRecomendada(estoqueNecessario);
                item.setQuantComprar(estoqueNecessario);
                item.setCustoCompra(custoTotal);

                item.setIdProduto(idProduto);

                lista.add(item);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return lista;
    }

    /**
     * Uses the same filters and calculations as one carregar row, but skips the open-order check.
     * It returns null when the product does not match the filters or an error occurs.
     */
    public OrdemCompra carregarProduto(int idProduto, BigDecimal quantidadeInformada, Date dataInicial, int dias) {

        try (Connection cx = new ConexaoBD().conexao_2) {

            PreparedStatement ps = cx.prepareStatement("""
                    SELECT tbl_produto.id_produto,
                   quantidade,
                   estmax,
                   estmin,
                   customedio,
                   id_fornecedor,
                   codigofabricante,
                   codigobarra,
                   grupoproduto,
                   caracteristicaproduto
                    FROM tbl_produto
                    INNER JOIN tbl_controleestoque
                    ON tbl_controleestoque.id_produto = tbl_produto.id_produto
                    WHERE tbl_produto.id_grupo = 15
                  AND estatistica = 1
                  AND tbl_produto.id_produto = ?
                    ORDER BY grupoproduto
            """);

            ps.setInt(1, idProduto);

            ResultSet rs = ps.executeQuery();

            if (rs.next()) {

                BigDecimal quantidade = valorOuZero(rs.getBigDecimal("quantidade"));
                BigDecimal estMax = valorOuZero(rs.getBigDecimal("estmax"));
                BigDecimal estMin = valorOuZero(rs.getBigDecimal("estmin"));
                BigDecimal customedio = valorOuZero(rs.getBigDecimal("customedio"));
                BigDecimal estoqueNecessario = BigDecimal.ZERO;

                // A caller-supplied quantity replaces the threshold calculation, and the purchase
                // cost is then computed from that quantity.
                if (quantidadeInformada == null) {
                    estoqueNecessario = calcularQuantidadeCompra(quantidade, estMin, estMax);
                } else {
                    estoqueNecessario = quantidadeInformada;
                }

                BigDecimal giro = calcularGiro(idProduto, dataInicial, dias);

                BigDecimal custoFornecedor
                        = buscarCustoFornecedor(
                                rs.getInt("id_fornecedor"), idProduto, customedio);

                BigDecimal custoTotal
                        = calcularCustoCompra(estoqueNecessario, custoFornecedor);

                String disponibilidade;

                try {
                    disponibilidade
                            = formatoUmaCasa.format(
                                    quantidade.divide(giro, MathContext.DECIMAL32))
                            + " Dias";
                } catch (Exception e) {
                    disponibilidade = "NI Dias";
                }

                OrdemCompra item = new OrdemCompra();

                item.setEstAtual(formatoQuantidade.format(quantidade));
                item.setVendDiarias(formatoQuantidade.format(giro));
                item.setDisponibilidade(disponibilidade);
                item.setEstMin(formatoQuantidade.format(estMin));
                item.setEstMax(formatoQuantidade.format(estMax));

                item.setCodBarras(rs.getString("codigobarra"));
                item.setCodProduto(rs.getString("codigofabricante"));
                item.setProduto(rs.getString("grupoproduto"));
                item.setCaracteristica(rs.getString("caracteristicaproduto"));

                item.setCustoMedio(customedio);

                item.setFornecedor(buscarFornecedor(rs.getInt("id_fornecedor")));

                item.setCustoFornecedor(custoFornecedor);

                item.setQuantRecomendada(estoqueNecessario);
                item.setQuantComprar(estoqueNecessario);

                item.setCustoCompra(custoTotal);

                item.setIdProduto(idProduto);

                return item;

            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    public String idfornecedor(String fantasia) {

        if (fantasia == null || fantasia.equalsIgnoreCase("Todos Fornecedores")) {
            return "";
        }

        try (Connection cx = new ConexaoBD().conexao_2) {

            PreparedStatement ps = cx.prepareStatement("""
                SELECT id_fornecedorpj
                FROM tbl_fornecedorpj
                WHERE fantasia = ?
                """);

            ps.setString(1, fantasia);

            ResultSet rs = ps.executeQuery();

            if (rs.next()) {
                // Only the integer read by getInt is appended, and only the first supplier
                // matching that name is used.
                return " AND tbl_produto.id_fornecedor = "
                        + rs.getInt("id_fornecedorpj");
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return "";
    }

    /**
     * Clamps every negative stock quantity to zero across the whole table; unlike the readers,
     * failures propagate to the caller.
     */
    public void zerarEstoqueNegativo() throws Exception {
        try (Connection cx = new ConexaoBD().conexao_2) {
            PreparedStatement ps = cx.prepareStatement("""
                UPDATE tbl_controleestoque
                SET quantidade = 0
                WHERE quantidade < 0
                """);
            ps.executeUpdate();
        }
    }

    /**
     * An order counts as open when its previsao is at or after midnight today, so a forecast for
     * earlier today still counts.
     */
    private boolean possuiOrdemCompraAberta(int idProduto) throws Exception {

        try (Connection cx = new ConexaoBD().conexao_2) {

            PreparedStatement ps = cx.prepareStatement("""
            SELECT 1
            FROM tbl_produtoordemcompra
            INNER JOIN tbl_ordemcompra
                ON tbl_ordemcompra.id_ordemcompra = tbl_produtoordemcompra.id_ordemcompra
            WHERE previsao >= ?
              AND id_produto = ?
            """);

            ps.setTimestamp(1, inicioDoDia(new Date()));
            ps.setInt(2, idProduto);

            ResultSet rs = ps.executeQuery();

            return rs.next();
        }
    }

    /**
     * Sums the quantidade of funcao = 2 movements strictly after dataInicial and divides by dias
     * to 7 significant digits; for example, 45 over 30 days gives 1.5. With no such movements the
     * result is zero, and a dias of 0 throws ArithmeticException.
     */
    private BigDecimal calcularGiro(int idProduto, Date dataInicial, int dias)
            throws Exception {

        try (Connection cx = new ConexaoBD().conexao_2) {
            PreparedStatement ps = cx.prepareStatement("""
                SELECT SUM(quantidade) AS total
                FROM tbl_estoque
                WHERE id_produto = ?
                  AND funcao = 2
                  AND datahora > ?
                """);
            ps.setInt(1, idProduto);
            // dataInicial must be non-null, or getTime throws before the query runs.
            ps.setTimestamp(2, new Timestamp(dataInicial.getTime()));

            ResultSet rs = ps.executeQuery();
            if (rs.next() && rs.getBigDecimal("total") != null) {
                return rs.getBigDecimal("total")
                        .divide(new BigDecimal(dias), MathContext.DECIMAL32);
            }
        }
        return BigDecimal.ZERO;
    }

    private String buscarFornecedor(int idFornecedor) throws Exception {
        try (Connection cx = new ConexaoBD().conexao_2) {
            PreparedStatement ps = cx.prepareStatement("""
                SELECT fantasia
                FROM tbl_fornecedorpj
                WHERE id_fornecedorpj = ?
                """);
            ps.setInt(1, idFornecedor);
            ResultSet rs = ps.executeQuery();
            // An unknown supplier id yields an empty name rather than null.
            return rs.next() ? rs.getString("fantasia") : "";
        }
    }

    /**
     * Returns the supplier's custocompra for this product. When there is no row, or custocompra is
     * null, it returns customedio instead, or zero if that is null as well. Only the first
     * matching row is read.
     */
    private BigDecimal buscarCustoFornecedor(int idFornecedor, int idProduto, BigDecimal customedio)
            throws Exception {

        try (Connection cx = new ConexaoBD().conexao_2) {

            PreparedStatement ps = cx.prepareStatement("""
            SELECT custocompra
            FROM tbl_distribuidor
            WHERE id_fornecedor = ?
              AND id_produto = ?
        """);

            ps.setInt(1, idFornecedor);
            ps.setInt(2, idProduto);

            ResultSet rs = ps.executeQuery();

            if (rs.next()) {
                return custoFornecedorOuPadrao(rs.getBigDecimal("custocompra"), customedio);
            }

            return valorOuZero(customedio);
        }
    }

    static BigDecimal valorOuZero(BigDecimal valor) {
        return valor != null ? valor : BigDecimal.ZERO;
    }

    static BigDecimal custoFornecedorOuPadrao(BigDecimal custoFornecedor, BigDecimal customedio) {
        return custoFornecedor != null ? custoFornecedor : valorOuZero(customedio);
    }

    /**
     * A purchase is suggested only when stock is strictly below the minimum, and it refills stock
     * up to the maximum. With stock 3, minimum 5 and maximum 20 the result is 17; with stock 5 it
     * is 0; with stock -2 it is 22.
     */
    static BigDecimal calcularQuantidadeCompra(BigDecimal quantidade, BigDecimal estMin, BigDecimal estMax) {
        BigDecimal quantidadeAtual = valorOuZero(quantidade);
        BigDecimal estoqueMinimo = valorOuZero(estMin);
        BigDecimal estoqueMaximo = valorOuZero(estMax);

        return quantidadeAtual.compareTo(estoqueMinimo) < 0
                ? estoqueMaximo.subtract(quantidadeAtual)
                : BigDecimal.ZERO;
    }

    /**
     * Null inputs count as zero; for example, 17 units at 4.50 gives 76.50.
     */
    static BigDecimal calcularCustoCompra(BigDecimal quantidadeComprar, BigDecimal custoFornecedor) {
        return valorOuZero(quantidadeComprar).multiply(valorOuZero(custoFornecedor));
    }

    /**
     * Truncates the date to midnight in the JVM's default time zone.
     */
    static Timestamp inicioDoDia(Date data) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(data);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return new Timestamp(calendar.getTimeInMillis());
    }


}
