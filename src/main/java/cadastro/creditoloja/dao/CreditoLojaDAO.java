/*
 * Records and reads a customer's store credit as signed rows in one movement table. Credits from
 * returns are positive, uses in orders or receivables are negative, and a cancellation reversal
 * adds back what an order consumed. The balance is never stored: each query sums the valor column
 * filtered by the PF or PJ column, and validarCliente first demands exactly one positive customer
 * id. Write methods and the public saldoCliente and listar overloads use the caller's open
 * Connection and leave commit and closing to it, while the private saldoCliente and listar open
 * and close their own connection. Debits lock the customer's rows with FOR UPDATE, then sum the
 * balance, then insert the negated amount.
 */
package cadastro.creditoloja.dao;

import cadastro.creditoloja.model.MovimentoCreditoLoja;

import conexao.ConexaoBD;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class CreditoLojaDAO {

   /**
    * Registra o credito de loja gerado por uma devolucao.
    *
    * @param cx             conexao ja aberta.
    * @param idClientePf    cliente pessoa fisica; informe apenas um cliente.
    * @param idClientePj    cliente pessoa juridica; informe apenas um cliente.
    * @param valor          valor do credito.
    * @param idDevolucao    devolucao que originou o credito.
    * @param idFuncionario  funcionario responsavel.
    */
   public void creditarDevolucao(Connection cx, Integer idClientePf,
           Integer idClientePj, BigDecimal valor, int idDevolucao,
           int idFuncionario) throws SQLException {
      // Rejects calls where both ids or neither id is a positive value, so each movement belongs
      // to exactly one customer.
      validarCliente(idClientePf, idClientePj);
      // Zero or negative amounts are refused; a credit is stored as the positive value given,
      // which is what later SUM(valor) balances add up.
      if (valor == null || valor.compareTo(BigDecimal.ZERO) <= 0) {
         throw new SQLException("O valor do crédito deve ser maior que zero.");
      }

      // Only id_devolucao is linked here; the order and receivable link columns are not listed and
      // so stay absent for this row.
      String sql = "INSERT INTO tbl_cliente_credito_movimento (\n"
              + "    id_clientepf, id_clientepj, valor, descricao,\n"
              + "    id_devolucao, id_funcionario)\n"
              + "VALUES (?, ?, ?, ?, ?, ?)\n";
      try (PreparedStatement ps = cx.prepareStatement(sql)) {
         // setIntegerOuNull writes NULL for the customer not given, so the row matches only one of
         // the two balance filters.
         setIntegerOuNull(ps, 1, idClientePf);
         setIntegerOuNull(ps, 2, idClientePj);
         ps.setBigDecimal(3, valor);
         ps.setString(4, "Crédito gerado pela devolução " + idDevolucao);
         ps.setInt(5, idDevolucao);
         ps.setInt(6, idFuncionario);
         ps.executeUpdate();
      }
   }

   /** Retorna o saldo de credito de loja de uma pessoa fisica. */
   public BigDecimal saldoClientePf(int idClientePf) throws SQLException {
      return saldoCliente(idClientePf, null);
   }

   /** Retorna o saldo de credito de loja de uma pessoa juridica. */
   public BigDecimal saldoClientePj(int idClientePj) throws SQLException {
      return saldoCliente(null, idClientePj);
   }

   /**
    * Debita o credito utilizado em um pedido.
    *
    * @return saldo restante apos o debito.
    */
   public BigDecimal debitarUtilizacao(Connection cx, Integer idClientePf,
           Integer idClientePj, BigDecimal valor, int idPedido,
           int idFuncionario) throws SQLException {
      validarCliente(idClientePf, idClientePj);
      if (valor == null || valor.compareTo(BigDecimal.ZERO) <= 0) {
         throw new SQLException("O valor utilizado do crédito deve ser maior que zero.");
      }
      // Locks and sums on the caller's connection, so the lock belongs to the caller's transaction
      // and holds until that transaction ends. Example: with balance 80, a debit of 50 inserts -50
      // and returns 30, and a debit of 90 throws.
      BigDecimal saldoAtual = saldoClienteParaAtualizacao(cx, idClientePf,
              idClientePj);
      // A debit equal to the balance is allowed and leaves it at exactly zero.
      if (valor.compareTo(saldoAtual) > 0) {
         throw new SQLException("O cliente não possui saldo de crédito suficiente.");
      }

      String sql = "INSERT INTO tbl_cliente_credito_movimento (\n"
              + "    id_clientepf, id_clientepj, valor, descricao,\n"
              + "    id_pedido_utilizacao, id_funcionario)\n"
              + "VALUES (?, ?, ?, ?, ?, ?)\n";
      try (PreparedStatement ps = cx.prepareStatement(sql)) {
         setIntegerOuNull(ps, 1, idClientePf);
         setIntegerOuNull(ps, 2, idClientePj);
         // Stored negated so that the summed balance drops by the amount used.
         ps.setBigDecimal(3, valor.negate());
         ps.setString(4, "Crédito utilizado no pedido " + idPedido);
         ps.setInt(5, idPedido);
         ps.setInt(6, idFuncionario);
         ps.executeUpdate();
      }
      // Result is computed from the locked balance rather than queried again after the insert.
      return saldoAtual.subtract(valor);
   }

   /**
    * Debita o credito utilizado no recebimento de uma duplicata.
    *
    * @return saldo restante apos o debito.
    */
   public BigDecimal debitarUtilizacaoRecebimento(Connection cx, Integer idClientePf,
           Integer idClientePj, BigDecimal valor, int idRecebimento,
           int idFuncionario) throws SQLException {
      // Same rules and locking as debitarUtilizacao; only the link column and the description
      // differ.
      validarCliente(idClientePf, idClientePj);
      if (valor == null || valor.compareTo(BigDecimal.ZERO) <= 0) {
         throw new SQLException("O valor utilizado do crédito deve ser maior que zero.");
      }
      BigDecimal saldoAtual = saldoClienteParaAtualizacao(cx, idClientePf,
              idClientePj);
      if (valor.compareTo(saldoAtual) > 0) {
         throw new SQLException("O cliente não possui saldo de crédito suficiente.");
      }

      String sql = "INSERT INTO tbl_cliente_credito_movimento (\n"
              + "    id_clientepf, id_clientepj, valor, descricao,\n"
              + "    id_recpospago_utilizacao, id_funcionario)\n"
              + "VALUES (?, ?, ?, ?, ?, ?)\n";
      try (PreparedStatement ps = cx.prepareStatement(sql)) {
         setIntegerOuNull(ps, 1, idClientePf);
         setIntegerOuNull(ps, 2, idClientePj);
         ps.setBigDecimal(3, valor.negate());
         // Description comes from the static helper, so this text is built in one place.
         ps.setString(4, descricaoRecebimentoDuplicata(idRecebimento));
         ps.setInt(5, idRecebimento);
         ps.setInt(6, idFuncionario);
         ps.executeUpdate();
      }
      return saldoAtual.subtract(valor);
   }

   /**
    * Repoe os creditos utilizados em um pedido cancelado. Apenas movimentos
    * vinculados ao pedido sao considerados.
    *
    * @param cx conexao ja aberta.
    * @param idPedido pedido cancelado.
    * @param idFuncionario funcionario responsavel pelo estorno.
    * @return valor total devolvido ao saldo do cliente.
    */
   public BigDecimal estornarUtilizacaoPedido(Connection cx, int idPedido,
           int idFuncionario) throws SQLException {
      // Both null means no movement has been read yet; the first row then fixes the customer for
      // the whole order.
      Integer idClientePf = null;
      Integer idClientePj = null;
      BigDecimal totalMovimentado = BigDecimal.ZERO;
      // Every movement carrying this order id is read and locked, including reversal rows inserted
      // by earlier calls, because they use the same link column.
      String consulta = "SELECT id_clientepf, id_clientepj, valor\n"
              + "  FROM tbl_cliente_credito_movimento\n"
              + " WHERE id_pedido_utilizacao = ?\n"
              + " ORDER BY id_credito_movimento\n"
              + "   FOR UPDATE\n";
      try (PreparedStatement ps = cx.prepareStatement(consulta)) {
         ps.setInt(1, idPedido);
         try (ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
               Integer movimentoPf = inteiroOuNull(rs, "id_clientepf");
               Integer movimentoPj = inteiroOuNull(rs, "id_clientepj");
               validarCliente(movimentoPf, movimentoPj);
               // Skipped for the first row; any later row with a different PF/PJ pair aborts
               // before anything is inserted.
               if ((idClientePf != null || idClientePj != null)
                       && (!Objects.equals(idClientePf, movimentoPf)
                       || !Objects.equals(idClientePj, movimentoPj))) {
                  throw new SQLException("O pedido possui movimentações "
                          + "de crédito de clientes diferentes.");
               }
               idClientePf = movimentoPf;
               idClientePj = movimentoPj;
               // The running total mixes the negative debits with any positive reversals already
               // recorded.
               totalMovimentado = totalMovimentado.add(rs.getBigDecimal("valor"));
            }
         }
      }

      // Example: debits of -30 and -20 give -50, so 50 is restored. A second call sees -30 - 20 +
      // 50 = 0 and returns zero without inserting, so a repeated cancellation adds nothing.
      BigDecimal valorARepor = calcularCreditoARepor(totalMovimentado);
      // No rows, or a total that is zero or positive, means there is nothing to give back.
      if (valorARepor.compareTo(BigDecimal.ZERO) == 0) return BigDecimal.ZERO;

      // The reversal keeps id_pedido_utilizacao set to this order so later calls include it in the
      // total.
      String inclusao = "INSERT INTO tbl_cliente_credito_movimento (\n"
              + "    id_clientepf, id_clientepj, valor, descricao,\n"
              + "    id_pedido_utilizacao, id_funcionario)\n"
              + "VALUES (?, ?, ?, ?, ?, ?)\n";
      try (PreparedStatement ps = cx.prepareStatement(inclusao)) {
         setIntegerOuNull(ps, 1, idClientePf);
         setIntegerOuNull(ps, 2, idClientePj);
         ps.setBigDecimal(3, valorARepor);
         ps.setString(4, "Crédito devolvido pelo cancelamento do pedido " + idPedido);
         ps.setInt(5, idPedido);
         ps.setInt(6, idFuncionario);
         ps.executeUpdate();
      }
      return valorARepor;
   }

   /** Retorna os movimentos de uma pessoa fisica, do mais recente ao mais antigo. */
   public List<MovimentoCreditoLoja> listarClientePf(int idClientePf) throws SQLException {
      return listar(idClientePf, null);
   }

   /** Retorna os movimentos de uma pessoa juridica, do mais recente ao mais antigo. */
   public List<MovimentoCreditoLoja> listarClientePj(int idClientePj) throws SQLException {
      return listar(null, idClientePj);
   }

   private BigDecimal saldoCliente(Integer idClientePf, Integer idClientePj)
           throws SQLException {
      validarCliente(idClientePf, idClientePj);
      // The column follows which argument is non-null; the id is bound as a parameter, and only
      // this fixed column name goes into the text.
      String coluna = idClientePf != null ? "id_clientepf" : "id_clientepj";
      String sql = "SELECT COALESCE(SUM(valor), 0) AS saldo "
              + "FROM tbl_cliente_credito_movimento WHERE " + coluna + " = ?";
      // Opens and closes its own connection, so the query runs outside any transaction the caller
      // holds.
      try (Connection cx = new ConexaoBD().conexao_2;
              PreparedStatement ps = cx.prepareStatement(sql)) {
         ps.setInt(1, idClientePf != null ? idClientePf : idClientePj);
         try (ResultSet rs = ps.executeQuery()) {
            // An aggregate without GROUP BY always returns one row, and COALESCE turns a customer
            // with no movements into 0.
            rs.next();
            return rs.getBigDecimal("saldo");
         }
      }
   }

   /**
    * Retorna o saldo atual do cliente usando a conexao informada.
    */
   public BigDecimal saldoCliente(Connection cx, Integer idClientePf,
           Integer idClientePj) throws SQLException {
      validarCliente(idClientePf, idClientePj);
      // A non-positive PF id is dropped so that the PJ column is used. Example: (0, 8) passes
      // validation and queries id_clientepj = 8.
      if (idClientePf != null && idClientePf <= 0) idClientePf = null;
      String coluna = idClientePf != null ? "id_clientepf" : "id_clientepj";
      String sql = "SELECT COALESCE(SUM(valor), 0) AS saldo "
              + "FROM tbl_cliente_credito_movimento WHERE " + coluna + " = ?";
      try (PreparedStatement ps = cx.prepareStatement(sql)) {
         ps.setInt(1, idClientePf != null ? idClientePf : idClientePj);
         try (ResultSet rs = ps.executeQuery()) {
            rs.next();
            return rs.getBigDecimal("saldo");
         }
      }
   }

   /**
    * Trava os movimentos do cliente (FOR UPDATE) e depois soma o saldo.
    */
   private BigDecimal saldoClienteParaAtualizacao(Connection cx, Integer idClientePf,
           Integer idClientePj) throws SQLException {
      // Applies the same PF normalization; this method does not call validarCliente, so its
      // callers run that check first.
      if (idClientePf != null && idClientePf <= 0) idClientePf = null;
      String coluna = idClientePf != null ? "id_clientepf" : "id_clientepj";
      String sql = "SELECT id_credito_movimento FROM tbl_cliente_credito_movimento "
              + "WHERE " + coluna + " = ? FOR UPDATE";
      try (PreparedStatement ps = cx.prepareStatement(sql)) {
         ps.setInt(1, idClientePf != null ? idClientePf : idClientePj);
         try (ResultSet ignored = ps.executeQuery()) {
            // The fetched ids are discarded; the rows are read only to take the FOR UPDATE locks
            // before the sum below.
            while (ignored.next()) {}
         }
      }

      String saldoSql = "SELECT COALESCE(SUM(valor), 0) AS saldo "
              + "FROM tbl_cliente_credito_movimento WHERE " + coluna + " = ?";
      try (PreparedStatement ps = cx.prepareStatement(saldoSql)) {
         ps.setInt(1, idClientePf != null ? idClientePf : idClientePj);
         try (ResultSet rs = ps.executeQuery()) {
            rs.next();
            return rs.getBigDecimal("saldo");
         }
      }
   }

   private List<MovimentoCreditoLoja> listar(Integer idClientePf, Integer idClientePj)
           throws SQLException {
      validarCliente(idClientePf, idClientePj);
      String coluna = idClientePf != null ? "id_clientepf" : "id_clientepj";
      // The window sums the customer's movements oldest first to give the balance after each row,
      // while the outer ORDER BY returns them newest first. Example: +100 then -30 are listed as
      // -30 with saldo 70, then +100 with saldo 100.
      String sql = """
              SELECT id_credito_movimento,
                     datahora,
                     descricao,
                     valor,
                     id_devolucao,
                     id_pedido_utilizacao,
                     id_recpospago_utilizacao,
                     SUM(valor) OVER (
                         ORDER BY datahora, id_credito_movimento
                         ROWS BETWEEN UNBOUNDED PRECEDING AND CURRENT ROW
                     ) AS saldo
                FROM tbl_cliente_credito_movimento
               WHERE %s = ?
               ORDER BY datahora DESC, id_credito_movimento DESC
              """.formatted(coluna);
      List<MovimentoCreditoLoja> movimentos = new ArrayList<>();
      try (Connection cx = new ConexaoBD().conexao_2;
              PreparedStatement ps = cx.prepareStatement(sql)) {
         // Binds whichever id picked the column.
         ps.setInt(1, idClientePf != null ? idClientePf : idClientePj);
         try (ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
               MovimentoCreditoLoja movimento = new MovimentoCreditoLoja();
               movimento.setIdMovimento(rs.getInt("id_credito_movimento"));
               movimento.setDataHora(rs.getTimestamp("datahora").toLocalDateTime());
               movimento.setDescricao(rs.getString("descricao"));
               movimento.setValor(rs.getBigDecimal("valor"));
               movimento.setSaldo(rs.getBigDecimal("saldo"));
               movimento.setIdDevolucao(inteiroOuNull(rs, "id_devolucao"));
               movimento.setIdPedidoUtilizacao(inteiroOuNull(rs, "id_pedido_utilizacao"));
               movimento.setIdRecebimentoDuplicata(
                       inteiroOuNull(rs, "id_recpospago_utilizacao"));
               movimentos.add(movimento);
            }
         }
      }
      return movimentos;
   }

   static void validarCliente(Integer idClientePf, Integer idClientePj)
           throws SQLException {
      // Only positive ids count. Example: (5, null) and (0, 8) pass, while (5, 7) and (null, 0)
      // throw.
      boolean temPf = idClientePf != null && idClientePf > 0;
      boolean temPj = idClientePj != null && idClientePj > 0;
      if (temPf == temPj) {
         throw new SQLException("O crédito exige exatamente um cliente PF ou PJ identificado.");
      }
   }

   /**
    * Only a negative net total produces a value to restore; null, zero or positive totals give
    * zero.
    */
   static BigDecimal calcularCreditoARepor(BigDecimal totalMovimentado) {
      if (totalMovimentado != null && totalMovimentado.compareTo(BigDecimal.ZERO) < 0) {
         return totalMovimentado.negate();
      }
      return BigDecimal.ZERO;
   }

   /**
    * Shared by debitarUtilizacaoRecebimento and callable from the package so the same text can be
    * built elsewhere.
    */
   static String descricaoRecebimentoDuplicata(int idRecebimento) {
      return "Crédito utilizado no recebimento de duplicata " + idRecebimento;
   }

   /**
    * Retorna os movimentos do cliente usando a conexao informada, do mais
    * recente ao mais antigo.
    */
   public List<MovimentoCreditoLoja> listar(Connection cx, Integer idClientePf,
           Integer idClientePj) throws SQLException {
      validarCliente(idClientePf, idClientePj);
      // Normalizes a non-positive PF id the same way as the public saldoCliente, so the PJ column
      // is queried.
      if (idClientePf != null && idClientePf <= 0) idClientePf = null;
      String coluna = idClientePf != null ? "id_clientepf" : "id_clientepj";
      String sql = """
              SELECT id_credito_movimento,
                     datahora,
                     descricao,
                     valor,
                     id_devolucao,
                     id_pedido_utilizacao,
                     id_recpospago_utilizacao,
                     SUM(valor) OVER (
                         ORDER BY datahora, id_credito_movimento
                         ROWS BETWEEN UNBOUNDED PRECEDING AND CURRENT ROW
                     ) AS saldo
                FROM tbl_cliente_credito_movimento
               WHERE %s = ?
               ORDER BY datahora DESC, id_credito_movimento DESC
              """.formatted(coluna);
      List<MovimentoCreditoLoja> movimentos = new ArrayList<>();
      try (PreparedStatement ps = cx.prepareStatement(sql)) {
         ps.setInt(1, idClientePf != null ? idClientePf : idClientePj);
         try (ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
               MovimentoCreditoLoja movimento = new MovimentoCreditoLoja();
               movimento.setIdMovimento(rs.getInt("id_credito_movimento"));
               movimento.setDataHora(rs.getTimestamp("datahora").toLocalDateTime());
               movimento.setDescricao(rs.getString("descricao"));
               movimento.setValor(rs.getBigDecimal("valor"));
               movimento.setSaldo(rs.getBigDecimal("saldo"));
               movimento.setIdDevolucao(inteiroOuNull(rs, "id_devolucao"));
               movimento.setIdPedidoUtilizacao(inteiroOuNull(rs, "id_pedido_utilizacao"));
               movimento.setIdRecebimentoDuplicata(
                       inteiroOuNull(rs, "id_recpospago_utilizacao"));
               movimentos.add(movimento);
            }
         }
      }
      return movimentos;
   }

   private static void setIntegerOuNull(PreparedStatement ps, int indice,
           Integer valor) throws SQLException {
      // Non-positive ids are stored as NULL, matching the rule used by validarCliente.
      if (valor != null && valor > 0) ps.setInt(indice, valor);
      else ps.setNull(indice, java.sql.Types.INTEGER);
   }

   private static Integer inteiroOuNull(ResultSet rs, String coluna)
           throws SQLException {
      // getInt returns 0 for SQL NULL, so wasNull is what tells a missing link apart from a real
      // value.
      int valor = rs.getInt(coluna);
      return rs.wasNull() ? null : valor;
   }
}
