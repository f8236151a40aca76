/*
 * Queries returned-product items for a report, filtered by a date range and optionally by status,
 * refund type and a text search. fonte builds the shared FROM/WHERE text and vincular binds its
 * parameters in the same order, so every query here calls vincular right after preparing SQL built
 * from fonte with the same Parametros. totais aggregates the filtered rows, pagina fetches one
 * ordered page and grafico sums values per refund type. Both pagina and grafico reuse a Totais,
 * either passed in or computed first. cabecalhoEmpresa reads the company data for the report
 * heading.
 */
package relatorio.estornoprodutovendido.dao;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import relatorio.consulta.ConsultasEstornosVendidosLocal.Faixa;
import relatorio.consulta.ConsultasEstornosVendidosLocal.GraficoResultado;
import relatorio.consulta.ConsultasEstornosVendidosLocal.Item;
import relatorio.consulta.ConsultasEstornosVendidosLocal.Parametros;
import relatorio.consulta.ConsultasEstornosVendidosLocal.Ressarcimento;
import relatorio.consulta.ConsultasEstornosVendidosLocal.Resultado;
import relatorio.consulta.ConsultasEstornosVendidosLocal.Situacao;
import relatorio.consulta.ConsultasEstornosVendidosLocal.Totais;

public final class EstornosVendidosPaginaDao {

  /**
   * The date window is half-open: the start is inclusive and the end is exclusive. Each
   * placeholder here is filled by vincular as parameters 1 and 2.
   */
  private static final String FROM = """
      FROM tbl_devolucao d
      JOIN tbl_devolucao_item di ON di.id_devolucao=d.id_devolucao
      JOIN tbl_produto p ON p.id_produto=di.id_produto
      JOIN tbl_funcionario f ON f.id_funcionario=d.id_funcionario_operador
      WHERE d.datahora>=? AND d.datahora<?
      """;

  private static String normalizar(String texto) {
    return Normalizer.normalize(texto, Normalizer.Form.NFD)
        .replaceAll("\\p{M}", "")
        .replace('\u00A0', ' ')
        .toLowerCase(Locale.ROOT)
        .trim();
  }

  // SQL equivalent of normalizar(): lowercases and strips accents on the database side.
  private static String textoNormalizadoSql(String campo) {
    // Lowercasing happens before translate, so only lowercase accented letters need mapping. The
    // first translate maps each listed letter to the letter at the same position. The second
    // translate has an empty target, so it deletes the listed combining marks.
    return "translate(translate(lower(replace(" + campo + ",chr(160),' '))," +
        "'áàâãäåéèêëíìîïóòôõöúùûüçñýÿ','aaaaaaeeeeiiiiooooouuuucnyy')," +
        "'\u0300\u0301\u0302\u0303\u0308\u030A\u0327','')";
  }

  private static String fonte(Parametros p) {
    // Optional clauses are appended in the same order that vincular binds them. Adding, removing
    // or reordering one here must be mirrored there, or values land on the wrong placeholders.
    String sql = FROM;
    if (p.situacao() != Situacao.TODAS) {
      sql += " AND d.situacao=?";
    }
    if (p.ressarcimento() != Ressarcimento.TODOS) {
      sql += " AND d.tipo_ressarcimento=?";
    }
    if (!normalizar(p.busca()).isEmpty()) {
      // concat_ws skips null fields and joins the rest with chr(1). A search term therefore cannot
      // match text that runs across two adjacent fields. position(...)>0 is a plain substring test
      // against the already normalized search term.
      sql += " AND position(? in " + textoNormalizadoSql(
          "concat_ws(chr(1),p.grupoproduto,p.caracteristicaproduto," +
              "p.codigofabricante,p.codigobarra,cast(d.id_pedido_original as varchar))") +
          ")>0";
    }
    return sql;
  }

  /**
   * Returns the next free parameter index. With both filters and a search term set, indices 1 to 5
   * are used and 6 is returned.
   */
  private static int vincular(PreparedStatement ps, Parametros p) throws SQLException {
    int i = 1;
    ps.setTimestamp(i++, Timestamp.valueOf(p.inicio().atStartOfDay()));
    // Adding one day to fim and comparing with < includes the whole last day. For a fim of day D,
    // the bound is D+1 at 00:00.
    ps.setTimestamp(i++, Timestamp.valueOf(p.fim().plusDays(1).atStartOfDay()));
    if (p.situacao() != Situacao.TODAS) {
      ps.setString(i++, p.situacao().name());
    }
    if (p.ressarcimento() != Ressarcimento.TODOS) {
      ps.setString(i++, p.ressarcimento().name());
    }
    if (!normalizar(p.busca()).isEmpty()) {
      ps.setString(i++, normalizar(p.busca()));
    }
    return i;
  }

  private static String ordem(Parametros p) {
    String principal =
        switch (p.ordem()) {
          case DATA_DECRESCENTE -> "d.datahora DESC,d.id_devolucao DESC";
          case DATA_CRESCENTE -> "d.datahora ASC,d.id_devolucao ASC";
          case VALOR_DECRESCENTE -> "di.valor_total DESC";
          case VALOR_CRESCENTE -> "di.valor_total ASC";
          case PRODUTO -> "lower(p.grupoproduto) ASC NULLS FIRST";
          case PEDIDO -> "d.id_pedido_original ASC";
        };
    // Appending the unique item id makes the order total. LIMIT/OFFSET pages then do not repeat or
    // skip rows that tie on value, product or order.
    return principal + ",di.id_devolucao_item ASC";
  }

  /**
   * count(*) counts item rows in every status. Returns are counted distinctly per status, while
   * value and quantity sum only concluded returns. An aggregate with no GROUP BY yields exactly
   * one row, and coalesce turns an empty match into 0.
   */
  public Totais totais(Connection cx, Parametros p) throws SQLException {
    String sql =
        "SELECT count(*),count(DISTINCT CASE WHEN d.situacao='CONCLUIDA' THEN d.id_devolucao END),\n"
            + "  count(DISTINCT CASE WHEN d.situacao='CANCELADA' THEN d.id_devolucao END),\n"
            + "  coalesce(sum(CASE WHEN d.situacao='CONCLUIDA' THEN di.valor_total ELSE 0 END),0),\n"
            + "  coalesce(sum(CASE WHEN d.situacao='CONCLUIDA' THEN di.quantidade ELSE 0 END),0)\n"
            + fonte(p);
    try (var ps = cx.prepareStatement(sql)) {
      vincular(ps, p);
      try (var rs = ps.executeQuery()) {
        rs.next();
        return new Totais(
            rs.getLong(1), rs.getLong(2), rs.getLong(3), rs.getBigDecimal(4), rs.getBigDecimal(5));
      }
    }
  }

  public Resultado pagina(Connection cx, Parametros p) throws SQLException {
    return pagina(cx, p, totais(cx, p));
  }

  public Resultado pagina(Connection cx, Parametros p, Totais totais) throws SQLException {
    String sql =
        "SELECT di.id_devolucao_item AS id_item,d.id_devolucao,di.quantidade,p.codigobarra,p.codigofabricante,\n"
            + "  p.grupoproduto,p.caracteristicaproduto,di.valor_total,d.id_pedido_original,d.datahora,\n"
            + "  f.nome,d.justificativa,d.tipo_ressarcimento,d.situacao,d.datahora_cancelamento,d.justificativa_cancelamento\n"
            + fonte(p) + " ORDER BY " + ordem(p) + " LIMIT ? OFFSET ?";
    var itens = new ArrayList<Item>();
    try (var ps = cx.prepareStatement(sql)) {
      int i = vincular(ps, p);
      ps.setInt(i++, p.tamanho());
      // pagina is zero-based and the offset is pagina*tamanho. For example, page 2 of size 50
      // skips 100 rows. The long cast keeps the product from overflowing int.
      ps.setLong(i, (long) p.pagina() * p.tamanho());
      try (var rs = ps.executeQuery()) {
        while (rs.next()) {
          itens.add(new Item(
              rs.getLong("id_item"),
              rs.getInt("id_devolucao"),
              rs.getBigDecimal("quantidade"),
              rs.getString("codigobarra"),
              rs.getString("codigofabricante"),
              rs.getString("grupoproduto"),
              rs.getString("caracteristicaproduto"),
              rs.getBigDecimal("valor_total"),
              rs.getString("id_pedido_original"),
              rs.getTimestamp("datahora").toLocalDateTime(),
              rs.getString("nome"),
              rs.getString("justificativa"),
              rs.getString("tipo_ressarcimento"),
              rs.getString("situacao"),
              rs.getTimestamp("datahora_cancelamento") == null
                  ? null
                  : rs.getTimestamp("datahora_cancelamento").toLocalDateTime(),
              rs.getString("justificativa_cancelamento")));
        }
      }
    }
    // The last flag says more rows follow. With offset 100, 50 items on the page and 180 total
    // items, 150 < 180 gives true. This is only correct if totais came from the same Parametros.
    return new Resultado(
        itens,
        totais,
        p.pagina(),
        p.tamanho(),
        (long) p.pagina() * p.tamanho() + itens.size() < totais.itens());
  }

  public GraficoResultado grafico(Connection cx, Parametros p) throws SQLException {
    return grafico(cx, p, totais(cx, p));
  }

  /**
   * Only concluded returns are summed, so a CANCELADA status filter makes all three sums 0. The
   * three slices always come back in the same fixed order, and any other refund type is not
   * counted.
   */
  public GraficoResultado grafico(Connection cx, Parametros p, Totais totais)
      throws SQLException {
    String sql =
        "SELECT coalesce(sum(CASE WHEN d.tipo_ressarcimento='DINHEIRO' THEN di.valor_total ELSE 0 END),0),\n"
            + "  coalesce(sum(CASE WHEN d.tipo_ressarcimento='CREDITO' THEN di.valor_total ELSE 0 END),0),\n"
            + "  coalesce(sum(CASE WHEN d.tipo_ressarcimento='TROCA' THEN di.valor_total ELSE 0 END),0)\n"
            + fonte(p) + " AND d.situacao='CONCLUIDA'";
    try (var ps = cx.prepareStatement(sql)) {
      vincular(ps, p);
      try (var rs = ps.executeQuery()) {
        rs.next();
        return new GraficoResultado(
            List.of(
                new Faixa("DINHEIRO", rs.getBigDecimal(1)),
                new Faixa("CREDITO", rs.getBigDecimal(2)),
                new Faixa("TROCA", rs.getBigDecimal(3))),
            totais);
      }
    }
  }

  /**
   * Only the first company row is read, and an empty table gives an empty list. A field of two
   * characters or fewer suppresses its line, and the IE value appears only inside the CNPJ line.
   * The number, city and state parts are printed without that check.
   */
  public List<String> cabecalhoEmpresa(Connection cx) throws SQLException {
    var linhas = new ArrayList<String>();
    try (var ps =
            cx.prepareStatement(
                "SELECT razaosocial,fantasia,cnpj,ie,endereco,cidade,uf,numero,tel1 FROM tbl_dadosdaempresa LIMIT 1");
        var rs = ps.executeQuery()) {
      if (rs.next()) {
        String razao = texto(rs, "razaosocial");
        String fantasia = texto(rs, "fantasia");
        String tel = texto(rs, "tel1");
        String cnpj = texto(rs, "cnpj");
        String ie = texto(rs, "ie");
        String endereco = texto(rs, "endereco");
        if (razao.length() > 2) {
          linhas.add("Razão social: " + razao);
        }
        if (tel.length() > 2) {
          linhas.add("Telefone: " + tel);
        }
        if (fantasia.length() > 2) {
          linhas.add("Fantasia: " + fantasia);
        }
        if (cnpj.length() > 2) {
          linhas.add("CNPJ:" + cnpj + (ie.length() > 2 ? " - IE: " + ie : ""));
        }
        if (endereco.length() > 2) {
          linhas.add(
              "Endereço: "
                  + endereco
                  + " "
                  + texto(rs, "numero")
                  + " Cidade: "
                  + texto(rs, "cidade")
                  + " - "
                  + texto(rs, "uf"));
        }
      }
    }
    return List.copyOf(linhas);
  }

  /**
   * A SQL NULL becomes "", so the length checks above never see null.
   */
  private static String texto(ResultSet rs, String coluna) throws SQLException {
    return Objects.toString(rs.getString(coluna), "");
  }
}
