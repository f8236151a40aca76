/*
 * Lists shop credit for customers from the credit-movement table in two ways: current balances per
 * customer, and individual movements in a date range with each customer's running balance. Each
 * public report has a pair of overloads: the one without a Connection opens its own connection in
 * try-with-resources and passes it to the one that takes a Connection. The Connection overloads
 * leave the connection open, so the caller owns it. Both queries label the customer with the
 * individual's name, or else the company's trading name, and apply the same free-text filter to
 * that label and to the CPF/CNPJ document.
 */
package relatorio.creditoloja.dao;

import conexao.ConexaoBD;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import relatorio.creditoloja.model.RelatorioCreditoLojaMovimento;
import relatorio.creditoloja.model.RelatorioCreditoLojaSaldo;

public class RelatorioCreditoLojaDAO {

    public List<RelatorioCreditoLojaSaldo> listarSaldos(String filtro,
                                                        boolean somenteComCredito)
            throws SQLException {
        // The try-with-resources closes the connection on every path, so the returned list must
        // already be fully read into memory, which the overload below does.
        try (Connection cx = new ConexaoBD().conexao_2) {
            return listarSaldos(cx, filtro, somenteComCredito);
        } catch (SQLException erro) {
            throw erro;
        } catch (Exception erro) {
            throw new SQLException("Não foi possível consultar os saldos de crédito da loja.", erro);
        }
    }

    public List<RelatorioCreditoLojaSaldo> listarSaldos(Connection cx, String filtro,
                                                        boolean somenteComCredito)
            throws SQLException {
        // The CTE adds up every movement per (id_clientepf, id_clientepj) pair, so each customer's
        // balance covers all history with no date limit. The first placeholder disables the
        // positive-balance filter when it is false. The second disables the text filter when the
        // search is empty. Results run from highest balance down, and ties are broken by name and
        // then ids so the order is stable.
        String sql = """
                WITH saldos AS (
                    SELECT id_clientepf, id_clientepj,
                           SUM(valor) AS saldo, MAX(datahora) AS ultima_movimentacao
                      FROM tbl_cliente_credito_movimento
                     GROUP BY id_clientepf, id_clientepj
                )
                SELECT s.id_clientepf, s.id_clientepj,
                       COALESCE(pf.nome, pj.fantasia, 'CLIENTE NAO INFORMADO') AS cliente,
                       COALESCE(pf.cpf, pj.cnpj, '') AS documento,
                       s.saldo, s.ultima_movimentacao
                  FROM saldos s
                  LEFT JOIN tbl_clientepf pf ON pf.id_clientepf = s.id_clientepf
                  LEFT JOIN tbl_clientepj pj ON pj.id_clientepj = s.id_clientepj
                 WHERE (? = FALSE OR s.saldo > 0)
                   AND (? = ''
                       OR UPPER(COALESCE(pf.nome, pj.fantasia, '')) LIKE ?
                       OR COALESCE(pf.cpf, pj.cnpj, '') LIKE ?)
                 ORDER BY s.saldo DESC, cliente, s.id_clientepf, s.id_clientepj
                """;
        // A null filter becomes empty, which turns the text filter off through the "? = ''" test;
        // surrounding spaces are removed so " ana " searches for "ana".
        String pesquisa = filtro == null ? "" : filtro.trim();
        List<RelatorioCreditoLojaSaldo> saldos = new ArrayList<>();
        try (PreparedStatement ps = cx.prepareStatement(sql)) {
            ps.setBoolean(1, somenteComCredito);
            ps.setString(2, pesquisa);
            // The name pattern is upper-cased to match UPPER() in the SQL, so "ana" becomes
            // "%ANA%" and finds "MARIANA". The document pattern on the next line keeps the search
            // as typed.
            ps.setString(3, "%" + pesquisa.toUpperCase(Locale.ROOT) + "%");
            ps.setString(4, "%" + pesquisa + "%");
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    // A timestamp column can be SQL NULL, so it is checked before conversion.
                    Timestamp ultima = rs.getTimestamp("ultima_movimentacao");
                    saldos.add(new RelatorioCreditoLojaSaldo(
                            inteiroOuNull(rs, "id_clientepf"),
                            inteiroOuNull(rs, "id_clientepj"),
                            rs.getString("cliente"),
                            rs.getString("documento"),
                            rs.getBigDecimal("saldo"),
                            ultima == null ? null : ultima.toLocalDateTime()));
                }
            }
        }
        return saldos;
    }

    public List<RelatorioCreditoLojaMovimento> listar(LocalDate dataInicial, LocalDate dataFinal, String filtro) throws SQLException {
        try (Connection cx = new ConexaoBD().conexao_2) {
            return listar(cx, dataInicial, dataFinal, filtro);
        }
    }

    /**
     * The running balance is computed inside the CTE over the whole table, before the date filter.
     * A movement's saldo_cliente therefore includes earlier movements outside the period. For
     * example, movements of +50, -20 and +10 for one customer give 50, 30 and 40. The id is a
     * tie-breaker for movements with the same timestamp. The final list runs newest first.
     */
    public List<RelatorioCreditoLojaMovimento> listar(Connection cx,
                                                      LocalDate dataInicial,
                                                      LocalDate dataFinal,
                                                      String filtro) throws SQLException {
        String sql = """
                WITH movimentos AS (
                    SELECT m.*,
                           CASE WHEN m.id_clientepf IS NOT NULL THEN
                               SUM(m.valor) OVER (
                                   PARTITION BY m.id_clientepf
                                   ORDER BY m.datahora, m.id_credito_movimento
                                   ROWS BETWEEN UNBOUNDED PRECEDING AND CURRENT ROW
                               )
                           ELSE
                               SUM(m.valor) OVER (
                                   PARTITION BY m.id_clientepj
                                   ORDER BY m.datahora, m.id_credito_movimento
                                   ROWS BETWEEN UNBOUNDED PRECEDING AND CURRENT ROW
                               )
                           END AS saldo_cliente
                      FROM tbl_cliente_credito_movimento m
                )
                SELECT m.datahora,
                       COALESCE(pf.nome, pj.fantasia, 'CLIENTE NAO INFORMADO') AS cliente,
                       COALESCE(pf.cpf, pj.cnpj, '') AS documento,
                       m.descricao,
                       m.valor,
                       m.saldo_cliente,
                       m.id_devolucao,
                       m.id_pedido_utilizacao
                  FROM movimentos m
                  LEFT JOIN tbl_clientepf pf ON pf.id_clientepf = m.id_clientepf
                  LEFT JOIN tbl_clientepj pj ON pj.id_clientepj = m.id_clientepj
                 WHERE m.datahora >= ?
                   AND m.datahora < ?
                   AND (
                       ? = ''
                       OR UPPER(COALESCE(pf.nome, pj.fantasia, '')) LIKE ?
                       OR COALESCE(pf.cpf, pj.cnpj, '') LIKE ?
                       OR CAST(COALESCE(m.id_devolucao, 0) AS VARCHAR) = ?
                       OR CAST(COALESCE(m.id_pedido_utilizacao, 0) AS VARCHAR) = ?
                   )
                 ORDER BY m.datahora DESC, m.id_credito_movimento DESC
                """;
        String pesquisa = filtro == null ? "" : filtro.trim();
        // Upper-cased to match UPPER() on the name in the SQL; the document pattern and the
        // exact-id comparisons use the trimmed search unchanged.
        String pesquisaLike = "%" + pesquisa.toUpperCase() + "%";
        List<RelatorioCreditoLojaMovimento> movimentos = new ArrayList<>();

        try {
            try (PreparedStatement ps = cx.prepareStatement(sql)) {
                ps.setTimestamp(1, Timestamp.valueOf(dataInicial.atStartOfDay()));
                // The end bound is exclusive midnight of the day after dataFinal, so the whole
                // last day is included; equal start and end dates cover exactly one full day.
                ps.setTimestamp(2, Timestamp.valueOf(dataFinal.plusDays(1).atStartOfDay()));
                ps.setString(3, pesquisa);
                ps.setString(4, pesquisaLike);
                ps.setString(5, "%" + pesquisa + "%");
                // The same search string is compared as text with the devolucao and pedido ids, so
                // typing an order or return number finds its movements.
                ps.setString(6, pesquisa);
                ps.setString(7, pesquisa);
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        RelatorioCreditoLojaMovimento movimento = new RelatorioCreditoLojaMovimento();
                        movimento.setDataHora(rs.getTimestamp("datahora").toLocalDateTime());
                        movimento.setCliente(rs.getString("cliente"));
                        movimento.setDocumento(rs.getString("documento"));
                        movimento.setDescricao(rs.getString("descricao"));
                        movimento.setValor(rs.getBigDecimal("valor"));
                        movimento.setSaldoCliente(rs.getBigDecimal("saldo_cliente"));
                        movimento.setIdDevolucao(inteiroOuNull(rs, "id_devolucao"));
                        movimento.setIdPedido(inteiroOuNull(rs, "id_pedido_utilizacao"));
                        movimentos.add(movimento);
                    }
                }
            }
            return movimentos;
        } catch (SQLException erro) {
            throw erro;
        } catch (Exception erro) {
            throw new SQLException("Não foi possível consultar os créditos da loja.", erro);
        }
    }

    /**
     * getInt returns 0 for SQL NULL, so wasNull is checked after the read to tell a real 0 from a
     * missing id.
     */
    private Integer inteiroOuNull(ResultSet rs, String coluna) throws SQLException {
        int valor = rs.getInt(coluna);
        return rs.wasNull() ? null : valor;
    }

}
