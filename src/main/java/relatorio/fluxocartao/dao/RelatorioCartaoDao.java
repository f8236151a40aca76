/*
 * Builds a card cash-flow report from tbl_fluxocartao joined to tbl_grupocartao, lists the active
 * card groups, and marks a flow row as checked. Each query has two overloads: the one without a
 * Connection opens ConexaoBD().conexao_2, delegates, closes the connection and turns any
 * SQLException into a printed message plus an empty result. The Connection overload leaves the
 * connection to the caller and lets the exception through. One loop builds each row item and adds
 * its amounts into a shared totals object.
 */
package relatorio.fluxocartao.dao;

import conexao.ConexaoBD;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import relatorio.model.RelatorioCartaoFluxoObjeto;
import relatorio.model.RelatorioCartaoTotalObjeto;

public class RelatorioCartaoDao 
{
  /**
   * On failure this returns a fresh totals object with zero sums and an empty list, so callers
   * cannot tell a failed query from a period with no rows.
   */
  public RelatorioCartaoTotalObjeto carregarFluxoCartao(String filtroData, String filtroGrupoCartao) 
  {
    try (Connection cx = new ConexaoBD().conexao_2) 
    {
      return carregarFluxoCartao(cx, filtroData, filtroGrupoCartao);
    } 
    catch (SQLException e) 
    {
      System.err.println("Não foi possível consultar o relatório.");
      return new RelatorioCartaoTotalObjeto();
    }
  }


  /**
   * filtroData and filtroGrupoCartao are inserted verbatim between the join and ORDER BY, so each
   * must be empty or a complete SQL fragment that fits there. For example, the first could begin
   * with WHERE and the second with AND.
   */
  public RelatorioCartaoTotalObjeto carregarFluxoCartao(Connection cx, String filtroData, String filtroGrupoCartao) throws SQLException 
  {
    List<RelatorioCartaoFluxoObjeto> listaClientes = new ArrayList<>();
    RelatorioCartaoTotalObjeto total = new RelatorioCartaoTotalObjeto();
    PreparedStatement ps = cx.prepareStatement(
        "SELECT * FROM tbl_fluxocartao INNER JOIN tbl_grupocartao ON tbl_grupocartao.id_grupocartao = tbl_fluxocartao.id_grupocartao "
        + filtroData + filtroGrupoCartao + "  ORDER BY vencimento, id_fluxocartao");
    ResultSet rs = ps.executeQuery();
    while (rs.next()) 
    {
      RelatorioCartaoFluxoObjeto item = new RelatorioCartaoFluxoObjeto();
      item.setForma(rs.getString("forma"));
      item.setIdFluxoCartao(rs.getString("id_fluxocartao"));
      item.setValor(rs.getBigDecimal("valor"));
      // Both dates must be non-null in every selected row, because getDate returns null for SQL
      // NULL and toLocalDate on null throws NullPointerException.
      item.setVencimento(rs.getDate("vencimento").toLocalDate());
      item.setGrupo(rs.getString("grupocartao"));
      item.setLancamento(rs.getDate("lancamento").toLocalDate());
      item.setTaxa(rs.getBigDecimal("taxa"));
      item.setValorLiquido(rs.getBigDecimal("valorliquido"));
      item.setIdPedido(rs.getString("id_pedido"));
      item.setIdOs(rs.getString("id_os"));
      item.setIdDuplicata(rs.getString("id_duplicata"));
      listaClientes.add(item);
      
      // The overall sums take every row, including forms no case below matches, so valor can
      // exceed the sum of the per-form buckets.
      total.setValor(total.getValor().add(item.getValor()));
      total.setValorLiquido(total.getValorLiquido().add(item.getValorLiquido()));
      total.setTaxa(total.getTaxa().add(item.getTaxa()));
      // Cases match the exact string, accents and case included, and a null forma makes the switch
      // throw NullPointerException.
      switch (item.getForma()) 
      {
        case "DÉBITO":
          total.setDebito(total.getDebito().add(item.getValor()));
          break;
        case "VR", "VA":
          total.setValeAlimentacao(total.getValeAlimentacao().add(item.getValor()));
          break;
        case "CRÉDITO 1X":
          total.setCredito1(total.getCredito1().add(item.getValor()));
          break;
        case "CRÉDITO 2X":
          total.setCredito2(total.getCredito2().add(item.getValor()));
          break;
        case "CRÉDITO 3X":
          total.setCredito3(total.getCredito3().add(item.getValor()));
          break;
        case "CRÉDITO 4X":
          total.setCredito4(total.getCredito4().add(item.getValor()));
          break;
        case "CRÉDITO 5X":
          total.setCredito5(total.getCredito5().add(item.getValor()));
          break;
        case "CRÉDITO 6X":
          total.setCredito6(total.getCredito6().add(item.getValor()));
          break;
        case "CRÉDITO 7X":
          total.setCredito7(total.getCredito7().add(item.getValor()));
          break;
        case "CRÉDITO 8X":
          total.setCredito8(total.getCredito8().add(item.getValor()));
          break;
        case "CRÉDITO 9X":
          total.setCredito9(total.getCredito9().add(item.getValor()));
          break;
        case "CRÉDITO 10X":
          total.setCredito10(total.getCredito10().add(item.getValor()));
          break;
        case "CRÉDITO 11X":
          total.setCredito11(total.getCredito11().add(item.getValor()));
          break;
        case "CRÉDITO 12X":
          total.setCredito12(total.getCredito12().add(item.getValor()));
          break;
        // Longer credit terms fold into credito12: "CRÉDITO 18X" parses to 18 and is added there.
        // "CRÉDITO 61X", "CRÉDITO 0X" or any other form add to no bucket.
        default:
          int parcelas = quantidadeParcelas(item.getForma());
          if(parcelas > 12 && parcelas <= 60)
          {
            total.setCredito12(total.getCredito12().add(item.getValor()));
          }
          break;
      }
    }
    total.setListaClientes(listaClientes);
    return total;
  }


  /**
   * The prefix "CRÉDITO " is 8 characters, so for "CRÉDITO 18X" substring(8, 10) yields "18". Null
   * input or another shape returns 0, and so does an empty or non-numeric middle such as "CRÉDITO
   * X". "CRÉDITO -3X" parses to -3.
   */
  static int quantidadeParcelas(String forma) 
  {
    if (forma != null && forma.startsWith("CRÉDITO ") && forma.endsWith("X")) 
    {
      try
      {
        return Integer.parseInt(forma.substring(8, forma.length() - 1));
      } 
      catch (NumberFormatException e) 
      {
        return 0;
      }
    }
    return 0;
  }


  public List<String> carregarGrupoCartao() 
  {
    try (Connection cx = new ConexaoBD().conexao_2)
    {
      return carregarGrupoCartao(cx);
    } 
    catch (SQLException e) 
    {
      System.err.println("Não foi possível consultar o relatório.");
      return new ArrayList<>();
    }
  }


  /**
   * Only groups with status 1 are listed, sorted by name.
   */
  public List<String> carregarGrupoCartao(Connection cx) throws SQLException 
  {
    List<String> listaGrupoCartao = new ArrayList<>();
    PreparedStatement ps = cx.prepareStatement(
      "SELECT grupocartao FROM tbl_grupocartao WHERE status = 1 ORDER BY grupocartao");
      ResultSet rs = ps.executeQuery();
    while (rs.next()) 
    {
      listaGrupoCartao.add(rs.getString("grupocartao"));
    }
    return listaGrupoCartao;
  }


  /**
   * Sets ok = 1 for the given id. An unmatched id changes nothing, and a database error is only
   * printed, so the caller gets no failure signal.
   */
  public void updateFluxoCartao(int idFluxo) 
  {
    try (Connection cx = new ConexaoBD().conexao_2) 
    {
      PreparedStatement ps = cx.prepareStatement("UPDATE tbl_fluxocartao SET ok = 1 WHERE id_fluxocartao = ?");
      ps.setInt(1, idFluxo);
      ps.execute();
    } 
    catch (SQLException e) 
    {
      System.err.println("Erro ao atualizar tbl_fluxocartao " + e.getMessage());
    }
  }
  
}
