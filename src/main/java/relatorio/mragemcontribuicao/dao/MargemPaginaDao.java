/*
 * Builds paginated contribution-margin reports per product and per stock movement, plus the
 * company header lines printed on them. Every query starts from the shared CTE text built by cte,
 * and vincular fills its placeholders in the same order, so the two must change together. Each
 * caller appends a final SELECT and, for pages, a LIMIT and OFFSET bound after the filter values.
 * Summaries run before pages: they reject movements with null quantity, price or discount, and
 * their totals decide whether another page exists. Row loops check the thread interrupt flag and
 * abort with CancellationException.
 */
package relatorio.mragemcontribuicao.dao;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.CancellationException;

import relatorio.consulta.ConsultaMargem;
import relatorio.consulta.ConsultasMargemLocal;

/** Consultas paginadas da margem de contribuição por produto e por movimento. */
public final class MargemPaginaDao {
	/**
	 * An empty busca means no text search and a null idProduto means no product restriction; cte
	 * and vincular both branch on these two values.
	 */
	private record Filtro(ConsultaMargem.Parametros periodo, String busca, String idProduto) {}

	/**
	 * busca must not be null, because cte and vincular call isEmpty on it.
	 */
	private static Filtro filtro(ConsultasMargemLocal.Parametros p) { return new Filtro(p.periodo(), p.busca(), null); }
	/**
	 * Detail queries always use an empty search, so only the product id narrows the movements.
	 */
	private static Filtro filtro(ConsultasMargemLocal.DetalheParametros p) { return new Filtro(p.periodo(), "", p.idProduto()); }

	/**
	 * The base CTE yields one signed row per movement and produtos sums those rows per product.
	 * With funcao 2, quantity 3 and a null customedio, quantidade is 3 and custo is 0.03. With
	 * funcao 1, quantity 3 and customedio 5, quantidade is -3 and custo is -15. invalido flags
	 * rows whose quantity, price total or discount is null. Each (?=0 OR col=?) pair turns its
	 * filter off when the id is 0.
	 */
	private static String cte(Filtro f) {
		return """
				WITH base AS (
				  SELECT e.id_estoque,p.id_pedido,p.datahora,CAST(pr.id_produto AS VARCHAR) AS id_produto,
				    pr.codigobarra AS codigo_barras,pr.codigofabricante AS codigo_produto,
				    pr.grupoproduto AS produto,pr.caracteristicaproduto AS caracteristica,c.categoria,
				    CASE WHEN e.funcao=2 THEN e.quantidade ELSE -e.quantidade END AS quantidade,
				    (CASE WHEN e.funcao=1 THEN -1 ELSE 1 END)*COALESCE(e.customedio,0.01)*e.quantidade AS custo,
				    e.precototal+e.descontoreal AS faturamento,
				    CASE WHEN e.quantidade IS NULL OR e.precototal IS NULL OR e.descontoreal IS NULL THEN 1 ELSE 0 END AS invalido
				  FROM tbl_estoque e JOIN tbl_pedido p ON p.id_pedido=e.id_pedido
				    JOIN tbl_produto pr ON pr.id_produto=e.id_produto
				    LEFT JOIN tbl_categoria c ON c.id_categoria=pr.id_categoria
				  WHERE p.status IN (3,6) AND p.datahora>=? AND p.datahora<=?
				    AND (?=0 OR p.id_funcionario=?) AND (?=0 OR pr.id_categoria=?) AND (?=0 OR pr.id_fornecedor=?)
				""" + (f.idProduto() == null ? "" : " AND CAST(pr.id_produto AS VARCHAR)=? ")
				+ (f.busca().isEmpty() ? "" : """
				    AND (POSITION(? IN UPPER(COALESCE(pr.codigofabricante,'')))>0
				      OR POSITION(? IN UPPER(COALESCE(pr.codigobarra,'')))>0
				      OR POSITION(? IN UPPER(COALESCE(pr.caracteristicaproduto,'')))>0
				      OR POSITION(? IN UPPER(COALESCE(pr.grupoproduto,'')))>0)
				""")
				+ """
				), produtos AS (
				  SELECT id_produto,codigo_barras,codigo_produto,produto,caracteristica,categoria,
				    SUM(quantidade) AS quantidade,SUM(custo) AS custo,SUM(faturamento) AS faturamento,
				    SUM(faturamento-custo) AS margem,SUM(invalido) AS invalidos
				  FROM base GROUP BY id_produto,codigo_barras,codigo_produto,produto,caracteristica,categoria
				)
				""";
	}

	/**
	 * Returns the next free parameter index so callers can bind LIMIT and OFFSET after it. With a
	 * product id and no search it binds 1 to 9 and returns 10. With a search and no product id it
	 * binds 1 to 12 and returns 13.
	 */
	private static int vincular(PreparedStatement ps, Filtro f) throws SQLException {
		var p = f.periodo();
		var ids = p.filtros();
		int i = 1;
		ps.setTimestamp(i++, Timestamp.valueOf(p.inicio().atStartOfDay()));
		// The upper bound is 23:59:00 on the end date, compared with <=, so movements later in
		// that last minute fall outside the period.
		ps.setTimestamp(i++, Timestamp.valueOf(p.fim().atTime(23, 59)));
		// Each id is bound twice: once for the ?=0 test and once for the column comparison.
		ps.setInt(i++, ids.funcionario());
		ps.setInt(i++, ids.funcionario());
		ps.setInt(i++, ids.categoria());
		ps.setInt(i++, ids.categoria());
		ps.setInt(i++, ids.fornecedor());
		ps.setInt(i++, ids.fornecedor());
		if (f.idProduto() != null) ps.setString(i++, f.idProduto());
		if (!f.busca().isEmpty()) {
			// All four search placeholders get the same text, upper-cased with Locale.ROOT to
			// match UPPER in the SQL, so the search is a case-insensitive substring match on code,
			// barcode, characteristic or group.
			for (int n = 0; n < 4; n++) ps.setString(i++, f.busca().toUpperCase(Locale.ROOT));
		}
		return i;
	}

	private static void interrompido() { if (Thread.currentThread().isInterrupted()) throw new CancellationException(); }

	/**
	 * Any invalid movement in the filtered set fails the whole query instead of producing partial
	 * totals.
	 */
	private static void validarValores(ResultSet rs) throws SQLException {
		if (rs.getLong("invalidos") > 0) {
			throw new SQLException("Movimento sem quantidade, preço total ou desconto. "
					+ "Corrija os dados de origem antes de consultar a margem.", "22004");
		}
	}

	/**
	 * Text keys sort ascending with nulls last and numeric keys sort descending. The id_produto
	 * tiebreak makes the order total, so consecutive OFFSET pages neither repeat nor skip
	 * products.
	 */
	private static String ordem(ConsultasMargemLocal.Ordem ordem) {
		String chave = switch (ordem) {
			case PRODUTO -> "produto ASC NULLS LAST";
			case CODIGO_BARRAS -> "codigo_barras ASC NULLS LAST";
			case CODIGO_PRODUTO -> "codigo_produto ASC NULLS LAST";
			case CARACTERISTICA -> "caracteristica ASC NULLS LAST";
			case QUANTIDADE -> "quantidade DESC";
			case CUSTO -> "custo DESC";
			case FATURAMENTO -> "faturamento DESC";
			case MARGEM -> "margem DESC";
		};
		return chave + ",id_produto ASC";
	}

	/**
	 * The id_estoque tiebreak keeps movement pages stable even when the main key has ties.
	 */
	private static String ordem(ConsultasMargemLocal.OrdemDetalhe ordem) {
		String chave = switch (ordem) {
			case DATA -> "datahora DESC";
			case PEDIDO -> "id_pedido ASC";
			case QUANTIDADE -> "quantidade DESC";
			case CUSTO -> "custo DESC";
			case FATURAMENTO -> "faturamento DESC";
			case MARGEM -> "(faturamento-custo) DESC";
		};
		return chave + ",id_estoque ASC";
	}

	private static ConsultasMargemLocal.Item item(ResultSet rs) throws SQLException {
		return new ConsultasMargemLocal.Item(rs.getString("id_produto"), rs.getString("codigo_barras"),
				rs.getString("codigo_produto"), rs.getString("produto"), rs.getString("caracteristica"),
				rs.getString("categoria"), rs.getBigDecimal("quantidade"), rs.getBigDecimal("custo"),
				rs.getBigDecimal("faturamento"), rs.getBigDecimal("margem"));
	}

	/**
	 * COUNT(*) over produtos counts distinct products. On an empty filter total is 0 and the sums
	 * are 0 through COALESCE.
	 */
	public ConsultasMargemLocal.Resumo resumo(Connection cx, ConsultasMargemLocal.Parametros p) throws SQLException {
		interrompido();
		Filtro f = filtro(p); String sql = cte(f) + """
				SELECT COUNT(*) AS total,COALESCE(SUM(quantidade),0) AS quantidade,COALESCE(SUM(custo),0) AS custo,
				  COALESCE(SUM(faturamento),0) AS faturamento,COALESCE(SUM(margem),0) AS margem,COALESCE(SUM(invalidos),0) AS invalidos
				FROM produtos""";
		// An aggregate without GROUP BY always returns exactly one row, so rs.next() is not
		// checked.
		try (PreparedStatement ps = cx.prepareStatement(sql)) { vincular(ps, f); try (ResultSet rs = ps.executeQuery()) { rs.next(); validarValores(rs);
			return new ConsultasMargemLocal.Resumo(rs.getLong("total"), rs.getBigDecimal("quantidade"), rs.getBigDecimal("custo"),
					rs.getBigDecimal("faturamento"), rs.getBigDecimal("margem")); } }
	}

	/**
	 * Runs two queries: the summary first, then the page that uses its total.
	 */
	public ConsultasMargemLocal.Pagina pagina(Connection cx, ConsultasMargemLocal.Parametros p) throws SQLException {
		return pagina(cx, p, resumo(cx, p));
	}

	public ConsultasMargemLocal.Pagina pagina(Connection cx, ConsultasMargemLocal.Parametros p, ConsultasMargemLocal.Resumo resumo) throws SQLException {
		interrompido();
		Filtro f = filtro(p); String sql = cte(f) + "SELECT * FROM produtos ORDER BY " + ordem(p.ordem()) + " LIMIT ? OFFSET ?";
		ArrayList<ConsultasMargemLocal.Item> itens = new ArrayList<>();
		try (PreparedStatement ps = cx.prepareStatement(sql)) {
			// Pages are zero-based. The long cast keeps the offset from overflowing int; for
			// example, page 2 with size 50 gives offset 100.
			int i = vincular(ps, f); ps.setInt(i++, p.tamanho()); ps.setLong(i, (long) p.pagina() * p.tamanho());
			try (ResultSet rs = ps.executeQuery()) { while (rs.next()) { interrompido(); itens.add(item(rs)); } }
		}
		// Another page exists while offset plus rows read is below the product total. With total
		// 120, page 2, size 50 and 20 rows, 100 + 20 is not below 120, so the flag is false.
		return new ConsultasMargemLocal.Pagina(itens, resumo, p.pagina(), p.tamanho(),
				(long) p.pagina() * p.tamanho() + itens.size() < resumo.totalProdutos());
	}

	/**
	 * Runs the summary and then four more queries over the same filter: the top 8 products by
	 * revenue, the category count, the top 8 categories by margin, and categories by revenue.
	 */
	public ConsultasMargemLocal.Graficos graficos(Connection cx, ConsultasMargemLocal.Parametros p) throws SQLException {
		ConsultasMargemLocal.Resumo resumo = resumo(cx, p); Filtro f = filtro(p);
		ArrayList<ConsultasMargemLocal.FaixaGrafico> produtos = new ArrayList<>();
		try (PreparedStatement ps = cx.prepareStatement(cte(f)
				+ "SELECT id_produto,produto,caracteristica,faturamento FROM produtos ORDER BY faturamento DESC,id_produto ASC LIMIT 8")) {
			vincular(ps, f); try (ResultSet rs = ps.executeQuery()) { while (rs.next()) { interrompido(); String nome = Objects.toString(rs.getString("produto"), "");
				// The label is the product name, followed by " - " and the characteristic when the
				// characteristic is not blank.
				String extra = Objects.toString(rs.getString("caracteristica"), ""); produtos.add(new ConsultasMargemLocal.FaixaGrafico(rs.getString("id_produto"),
						nome + (extra.isBlank() ? "" : " - " + extra), rs.getBigDecimal("faturamento"), false)); } }
		}
		// Null or blank categories are grouped under SEM CATEGORIA, so they count as one category
		// in totalCategorias.
		String categorias = cte(f) + """
				, categorias AS (
				  SELECT COALESCE(NULLIF(TRIM(categoria),''),'SEM CATEGORIA') AS nome,SUM(faturamento) AS faturamento,SUM(margem) AS margem
				    FROM produtos GROUP BY COALESCE(NULLIF(TRIM(categoria),''),'SEM CATEGORIA')
				)
				""";
		long totalCategorias;
		try (PreparedStatement ps = cx.prepareStatement(categorias + "SELECT COUNT(*) FROM categorias")) {
			vincular(ps, f); try (ResultSet rs = ps.executeQuery()) { rs.next(); totalCategorias = rs.getLong(1); }
		}
		ArrayList<ConsultasMargemLocal.FaixaGrafico> margens = new ArrayList<>();
		try (PreparedStatement ps = cx.prepareStatement(categorias + "SELECT nome,margem FROM categorias ORDER BY margem DESC,nome ASC LIMIT 8")) {
			vincular(ps, f); try (ResultSet rs = ps.executeQuery()) { while (rs.next()) { interrompido(); margens.add(new ConsultasMargemLocal.FaixaGrafico(rs.getString(1), rs.getString(1), rs.getBigDecimal(2), false)); } }
		}
		ArrayList<ConsultasMargemLocal.FaixaGrafico> faturamentos = new ArrayList<>();
		// Categories ranked beyond 12 are collapsed into a single Outros row at position 13.
		// HAVING COUNT(*)>0 drops that row when there are 12 or fewer categories, so at most 13
		// rows come back.
		try (PreparedStatement ps = cx.prepareStatement(categorias + """
				, ordenadas AS (SELECT nome,faturamento,ROW_NUMBER() OVER(ORDER BY faturamento DESC,nome ASC) AS posicao FROM categorias),
				exibidas AS (
				  SELECT nome,faturamento,posicao,0 AS outros FROM ordenadas WHERE posicao<=12
				  UNION ALL SELECT 'Outros',SUM(faturamento),13,1 FROM ordenadas WHERE posicao>12 HAVING COUNT(*)>0
				) SELECT nome,faturamento,outros FROM exibidas ORDER BY posicao LIMIT 13
				""")) {
			vincular(ps, f); try (ResultSet rs = ps.executeQuery()) { while (rs.next()) { interrompido();
				// The Outros row gets a null id, since it does not stand for a single category.
				boolean outros = rs.getInt(3) == 1; faturamentos.add(new ConsultasMargemLocal.FaixaGrafico(outros ? null : rs.getString(1),
						rs.getString(1), rs.getBigDecimal(2), outros)); } }
		}
		return new ConsultasMargemLocal.Graficos(produtos, margens, faturamentos, resumo.totalProdutos(), totalCategorias);
	}

	/**
	 * Aggregates base instead of produtos, so total counts movements rather than products.
	 */
	private ConsultasMargemLocal.ResumoDetalhe resumoDetalhe(Connection cx, ConsultasMargemLocal.DetalheParametros p) throws SQLException {
		interrompido();
		Filtro f = filtro(p); String sql = cte(f) + """
				SELECT COUNT(*) AS total,COALESCE(SUM(quantidade),0) AS quantidade,COALESCE(SUM(custo),0) AS custo,
				  COALESCE(SUM(faturamento),0) AS faturamento,COALESCE(SUM(faturamento-custo),0) AS margem,COALESCE(SUM(invalido),0) AS invalidos
				FROM base""";
		try (PreparedStatement ps = cx.prepareStatement(sql)) { vincular(ps, f); try (ResultSet rs = ps.executeQuery()) { rs.next(); validarValores(rs);
			return new ConsultasMargemLocal.ResumoDetalhe(rs.getLong("total"), rs.getBigDecimal("quantidade"), rs.getBigDecimal("custo"),
					rs.getBigDecimal("faturamento"), rs.getBigDecimal("margem")); } }
	}

	/**
	 * Returns null when the product has no movements matching the period and filters.
	 */
	private ConsultasMargemLocal.Item produto(Connection cx, ConsultasMargemLocal.DetalheParametros p) throws SQLException {
		Filtro f = filtro(p);
		try (PreparedStatement ps = cx.prepareStatement(cte(f) + "SELECT * FROM produtos LIMIT 1")) {
			vincular(ps, f); try (ResultSet rs = ps.executeQuery()) { return rs.next() ? item(rs) : null; }
		}
	}

	/**
	 * Runs three queries in order: the movement summary, which also validates the data, then the
	 * product line, then the page.
	 */
	public ConsultasMargemLocal.ResultadoDetalhe detalhe(Connection cx, ConsultasMargemLocal.DetalheParametros p) throws SQLException {
		ConsultasMargemLocal.ResumoDetalhe resumo = resumoDetalhe(cx, p);
		return detalhe(cx, p, resumo, produto(cx, p));
	}

	/** Monta a página de movimentos usando o resumo e o produto já calculados pelo chamador. */
	public ConsultasMargemLocal.ResultadoDetalhe detalhe(Connection cx, ConsultasMargemLocal.DetalheParametros p,
			ConsultasMargemLocal.ResumoDetalhe resumo, ConsultasMargemLocal.Item produto) throws SQLException {
		interrompido();
		// The \s keeps the space between ORDER BY and the ordering text, which a text block would
		// otherwise strip as trailing whitespace.
		Filtro f = filtro(p); String sql = cte(f) + """
				SELECT id_estoque,id_pedido,datahora,quantidade,custo,faturamento,faturamento-custo AS margem
				FROM base ORDER BY\s""" + ordem(p.ordem()) + " LIMIT ? OFFSET ?";
		ArrayList<ConsultasMargemLocal.ItemDetalhe> itens = new ArrayList<>();
		try (PreparedStatement ps = cx.prepareStatement(sql)) {
			int i = vincular(ps, f); ps.setInt(i++, p.tamanho()); ps.setLong(i, (long) p.pagina() * p.tamanho());
			try (ResultSet rs = ps.executeQuery()) { while (rs.next()) { interrompido(); itens.add(new ConsultasMargemLocal.ItemDetalhe(rs.getLong("id_estoque"),
					rs.getInt("id_pedido"), rs.getTimestamp("datahora").toLocalDateTime(), rs.getBigDecimal("quantidade"),
					rs.getBigDecimal("custo"), rs.getBigDecimal("faturamento"), rs.getBigDecimal("margem"))); } }
		}
		// Same next-page rule as the product page, but measured against the movement count.
		return new ConsultasMargemLocal.ResultadoDetalhe(produto, itens, resumo, p.pagina(), p.tamanho(),
				(long) p.pagina() * p.tamanho() + itens.size() < resumo.totalMovimentos());
	}

	/**
	 * Reads only the first company row and returns an unmodifiable list, empty when the table has
	 * no rows.
	 */
	public List<String> cabecalhoEmpresa(Connection cx) throws SQLException {
		interrompido();
		ArrayList<String> linhas = new ArrayList<>();
		try (PreparedStatement ps = cx.prepareStatement("""
				SELECT razaosocial,fantasia,cnpj,ie,endereco,cidade,uf,numero,tel1,complemento,bairro,tel2,email,site
				FROM tbl_dadosdaempresa LIMIT 1"""); ResultSet rs = ps.executeQuery()) { if (rs.next()) {
			String razao = texto(rs, "razaosocial"), fantasia = texto(rs, "fantasia"), tel = texto(rs, "tel1"), cnpj = texto(rs, "cnpj"),
					ie = texto(rs, "ie"), endereco = texto(rs, "endereco");
			// Main fields appear only when longer than two characters, so very short placeholder
			// values are omitted. The IE is appended to the CNPJ line only under the same rule.
			if (razao.length() > 2) linhas.add("Razão social: " + razao); if (tel.length() > 2) linhas.add("Telefone: " + tel);
			if (fantasia.length() > 2) linhas.add("Fantasia: " + fantasia); if (cnpj.length() > 2) linhas.add("CNPJ:" + cnpj + (ie.length() > 2 ? " - IE: " + ie : ""));
			// Number, city and state are printed whenever the address qualifies, even if they are
			// empty.
			if (endereco.length() > 2) linhas.add("Endereço: " + endereco + " " + texto(rs, "numero") + " Cidade: " + texto(rs, "cidade") + " - " + texto(rs, "uf"));
			// The secondary fields appear whenever they are not blank.
			for (String[] campo : List.of(new String[]{"complemento", "Complemento"}, new String[]{"bairro", "Bairro"},
					new String[]{"tel2", "Telefone adicional"}, new String[]{"email", "E-mail"}, new String[]{"site", "Site"})) {
				String valor = texto(rs, campo[0]); if (!valor.isBlank()) linhas.add(campo[1] + ": " + valor); } } }
		return List.copyOf(linhas);
	}

	/**
	 * Maps SQL NULL to an empty string so the length checks above never see null.
	 */
	private static String texto(ResultSet rs, String coluna) throws SQLException { return Objects.toString(rs.getString(coluna), ""); }
}
