/*
 * Writes imported payable-account rows into tbl_contaspg as one JDBC batch, first turning each
 * row's group and expense names into ids. For each row, the group is looked up by name in
 * tbl_caixadespesas and inserted if absent. The description is then looked up in
 * tbl_descricaodespesa under that group id and inserted if absent. The lookups and the batch all
 * use the single connection opened for the call.
 */
package administrativo.importaDados.importaContasApagar.dao;

import administrativo.excel.objetos.ContasAPagarObject;

import conexao.ConexaoBD;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

public class ContasPagarImportacaoDAO {
  private final ConnectionProvider connectionProvider;

  public ContasPagarImportacaoDAO() {
    // The lambda runs on each getConnection call, reading conexao_2 from a new ConexaoBD; the
    // package-private constructor accepts any other provider.
    this(() -> new ConexaoBD().conexao_2);
  }

  ContasPagarImportacaoDAO(ConnectionProvider connectionProvider) {
    this.connectionProvider = connectionProvider;
  }

  public void salvarDespesas(List<ContasAPagarObject> fluxoDespesas) throws SQLException {
    // Try-with-resources closes the connection after the batch runs, or when any lookup or insert
    // throws.
    try (Connection cx = connectionProvider.getConnection()) {
      String INSERT_SQL = "INSERT INTO tbl_contaspg " +
          "(id_despesa, id_descricaodespesa, texto, vencimento, valor, pagou, valorpg, competencia) " +
          "VALUES (?, ?, ?, ?, ?, ?, ?, ?)";

      PreparedStatement psi = cx.prepareStatement(INSERT_SQL);

      // Ids must be resolved before addBatch because the row stores ids, not names; a lookup that
      // inserts runs at once, not as part of the batch.
      for (ContasAPagarObject despesa : fluxoDespesas) {

        // Grupo (tbl_caixadespesas)
        int idGrupo = verificarGrupoEstaCadastrado(despesa.getGrupo(), cx);
        psi.setInt(1, idGrupo);

        // Despesa (tbl_descricaodespesa)
        int idDespesa = verificaDespesaEstaCadastrado(despesa.getDespesa(), idGrupo, cx);
        psi.setInt(2, idDespesa);

        // Observação
        psi.setString(3, despesa.getObservacao());

        // Vencimento
        psi.setDate(4, despesa.getVencimento());

        // Valor informado
        psi.setBigDecimal(5, despesa.getValorInf());

        // Pagamento
        psi.setDate(6, despesa.getPagamento());

        // Valor pago
        psi.setBigDecimal(7, despesa.getValorPg());

        // Competência (usando a mesma data do vencimento)
        psi.setDate(8, despesa.getVencimento());

        psi.addBatch();
      }

      // Nothing reaches tbl_contaspg until this call; an empty list adds no rows to the batch.
      psi.executeBatch();
    }
  }

  /**
   * Returns the id of the group whose name equals the argument, creating the group when no row
   * matches; with several matches the first returned row wins. Throws when the insert yields no
   * generated key.
   */
  private int verificarGrupoEstaCadastrado(String despesa, Connection cx) throws SQLException {
    PreparedStatement ps;
    ResultSet rs;
    String SELECT_SQL = "select id_caixadespesa from tbl_caixadespesas where despesa = ?";
    String INSERT_SQL = "insert into tbl_caixadespesas (despesa) values (?)";

    ps = cx.prepareStatement(SELECT_SQL);
    ps.setString(1,despesa);
    rs = ps.executeQuery();

    if (rs.next()){
      return rs.getInt(1);
    } else {
      PreparedStatement psi;

      psi = cx.prepareStatement(INSERT_SQL, Statement.RETURN_GENERATED_KEYS);
      psi.setString(1,despesa);
      psi.execute();
      rs = psi.getGeneratedKeys();
      if (rs.next()){
        return rs.getInt(1);
      } else {
        throw new SQLException("Erro ao verificar grupo");
      }
    }

  }

  /**
   * Works like the group lookup, but a description is keyed by both text and group id, so the same
   * text under two groups gets two separate ids.
   */
  private int verificaDespesaEstaCadastrado(String despesa, int idGrupo, Connection cx) throws SQLException {
    PreparedStatement ps;
    ResultSet rs;
    String SELECT_SQL = "select id_descricaodespesa from tbl_descricaodespesa where descricao = ? and id_caixadespesa = ?";
    String INSERT_SQL = "insert into tbl_descricaodespesa (descricao, id_caixadespesa) values (?, ?)";

    ps = cx.prepareStatement(SELECT_SQL);
    ps.setString(1,despesa);
    ps.setInt(2, idGrupo);
    rs = ps.executeQuery();

    if (rs.next()){
      return rs.getInt(1);
    } else {
      PreparedStatement psi;

      psi = cx.prepareStatement(INSERT_SQL, Statement.RETURN_GENERATED_KEYS);
      psi.setString(1,despesa);
      psi.setInt(2,idGrupo);
      psi.execute();
      rs = psi.getGeneratedKeys();
      if (rs.next()){
        return rs.getInt(1);
      } else {
        throw new SQLException("Erro ao verificar despesa");
      }
    }

  }
}
