/*
 * Reads and writes the database rows needed to register products from XML product data: the
 * company CNPJ, a stored margin, categories, suppliers, products, barcodes, tax columns and
 * supplier-to-product links in tbl_distribuidor. Most lookups and writes come in pairs. One
 * overload opens a connection and closes it after a single call. The other takes the caller's
 * Connection, so several steps can share it. CadastroProdutoXmlItem supplies names, codes and
 * price, and Produto supplies the ICMS, PIS, COFINS and IPI fields. Small static helpers turn null
 * or malformed values into zero, an empty string or SQL NULL before binding.
 */
package cadastro.cadastroprodutoxml.dao;

import cadastro.cadastroprodutoxml.model.CadastroProdutoXmlItem;

import conexao.ConexaoBD;

import core.model.SessaoAplicacao;
import core.produto.PrecoProdutoPadrao;

import obdevia.xml.Produto;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

public class CadastroProdutoXmlDAO {

	// id_versao em inf_versao onde fica guardada a margem usada no cadastro via XML
	private static final int ID_MARGEM_XML = 18_464_814;

	/**
	 * Takes conexao_2 from a new ConexaoBD and turns a null into SQLException, so callers fail
	 * here rather than with a NullPointerException later. Every method that calls this closes the
	 * connection through try-with-resources.
	 */
	public Connection abrirConexao() throws SQLException {
		Connection cx = new ConexaoBD().conexao_2;
		if (cx == null) {
			throw new SQLException("Não foi possível abrir a conexão com o banco de dados.");
		}
		return cx;
	}

	public String buscarDocumentoEmpresaAtiva() throws SQLException {
		final String sql = "select cnpj from tbl_dadosdaempresa limit 1";
		try (Connection cx = abrirConexao();
				PreparedStatement ps = cx.prepareStatement(sql);
				ResultSet rs = ps.executeQuery()) {
			// An empty table yields null. With several rows, limit 1 without an order by returns
			// whichever row the database gives first.
			return rs.next() ? rs.getString("cnpj") : null;
		}
	}

	/**
	 * Reads the margin text stored in inf_versao under ID_MARGEM_XML.
	 */
	public BigDecimal carregarMargem() throws SQLException {
		final String sql = "select informacao from inf_versao where id_versao = ?";
		try (Connection cx = new ConexaoBD().conexao_2;
				PreparedStatement ps = cx.prepareStatement(sql)) {
			ps.setInt(1, ID_MARGEM_XML);
			try (ResultSet rs = ps.executeQuery()) {
				if (rs.next()) {
					String valor = rs.getString("informacao");
					if (valor != null && !valor.isBlank()) {
						// Accepts a decimal comma, so a stored "0,35" becomes 0.35. Text that is
						// still not numeric after the replace makes the BigDecimal constructor
						// throw NumberFormatException.
						return new BigDecimal(valor.replace(",", "."));
					}
				}
			}
		}
		// Reached when the row is missing or its text is null or blank, so the caller gets 0.40 as
		// the default margin.
		return new BigDecimal("0.40");
	}

	/**
	 * Upserts the margin by checking for the row first and then running an update or an insert on
	 * the same connection.
	 */
	public void salvarMargem(BigDecimal margem) throws SQLException {
		final String existeSql = "select 1 from inf_versao where id_versao = ?";
		try (Connection cx = new ConexaoBD().conexao_2;
				PreparedStatement existe = cx.prepareStatement(existeSql)) {
			existe.setInt(1, ID_MARGEM_XML);
			boolean existeRegistro;
			try (ResultSet rs = existe.executeQuery()) {
				existeRegistro = rs.next();
			}
			// Both statements bind informacao first and id_versao second, so the same two setters
			// below serve either branch.
			String sql = existeRegistro
					? "update inf_versao set informacao = ? where id_versao = ?"
					: "insert into inf_versao (informacao, id_versao) values (?, ?)";
			try (PreparedStatement ps = cx.prepareStatement(sql)) {
				// valorTexto uses toPlainString, so 1E+1 is stored as "10" and a null margin as
				// "0". carregarMargem can parse both back.
				ps.setString(1, valorTexto(margem));
				ps.setInt(2, ID_MARGEM_XML);
				ps.executeUpdate();
			}
		}
	}

	public List<String> carregarCategorias() throws SQLException {
		List<String> categorias = new ArrayList<>();
		// The list keeps category-id order. Names are added as read, nulls included.
		final String sql = "select categoria from tbl_categoria order by id_categoria";
		try (Connection cx = new ConexaoBD().conexao_2;
				PreparedStatement ps = cx.prepareStatement(sql);
				ResultSet rs = ps.executeQuery()) {
			while (rs.next()) {
				categorias.add(rs.getString("categoria"));
			}
		}
		return categorias;
	}

	/**
	 * Returns the first supplier whose cnpj matches exactly, or null when none does.
	 */
	public FornecedorXml buscarFornecedorPorCnpj(String cnpj) throws SQLException {
		final String sql = "select id_fornecedorpj, fantasia from tbl_fornecedorpj where cnpj = ?";
		try (Connection cx = new ConexaoBD().conexao_2) {
			try (PreparedStatement ps = cx.prepareStatement(sql)) {
				ps.setString(1, cnpj);
				try (ResultSet rs = ps.executeQuery()) {
					if (rs.next()) {
						return new FornecedorXml(rs.getInt("id_fornecedorpj"), rs.getString("fantasia"));
					}
				}
			}
		}
		return null;
	}

	/**
	 * True when at least one link row already exists for this supplier id and product code.
	 */
	public boolean existeDistribuidor(int idFornecedor, String codigoNotaFiscal) throws SQLException {
		final String sql = "select 1 from tbl_distribuidor where id_fornecedor = ? and codigonf = ?";
		try (Connection cx = new ConexaoBD().conexao_2; PreparedStatement ps = cx.prepareStatement(sql)) {
			ps.setInt(1, idFornecedor);
			ps.setString(2, codigoNotaFiscal);
			try (ResultSet rs = ps.executeQuery()) {
				return rs.next();
			}
		}
	}

	public Integer buscarProdutoPorCodigoBarras(String codigoBarras) throws SQLException {
		// A null or blank barcode returns null without opening a connection.
		if (codigoBarras == null || codigoBarras.isBlank()) {
			return null;
		}
		try (Connection cx = abrirConexao()) {
			return buscarProdutoPorCodigoBarras(cx, codigoBarras);
		}
	}

	public Integer buscarProdutoPorCodigoBarras(Connection cx, String codigoBarras) throws SQLException {
		if (codigoBarras == null || codigoBarras.isBlank()) {
			return null;
		}
		final String sql = "select id_produto from tbl_produto where codigobarra = ?";
		try (PreparedStatement ps = cx.prepareStatement(sql)) {
			ps.setString(1, codigoBarras);
			try (ResultSet rs = ps.executeQuery()) {
				if (rs.next()) {
					// If several products share the barcode, only the first row the database
					// returns is used.
					return rs.getInt("id_produto");
				}
			}
		}
		return null;
	}

	/**
	 * Any failure, including failing to open the connection, is printed to stderr and mapped to 1,
	 * the same id the inner overload uses for an unknown category.
	 */
	public int buscarIdCategoria(String categoria) {
		try (Connection cx = abrirConexao()) {
			return buscarIdCategoria(cx, categoria);
		} catch (Exception e) {
			System.err.print("Erro ao setar o id categoria " + e.getMessage());
			return 1;
		}
	}

	public int buscarIdCategoria(Connection cx, String categoria) throws SQLException {
		final String sql = "select id_categoria from tbl_categoria where categoria = ?";
		try (PreparedStatement ps = cx.prepareStatement(sql)) {
			ps.setString(1, categoria);
			try (ResultSet rs = ps.executeQuery()) {
				// A category name with no match, or a null name (since = never matches NULL in
				// SQL), resolves to id 1.
				return rs.next() ? rs.getInt("id_categoria") : 1;
			}
		}
	}

	/**
	 * Returns the first CEST stored for the NCM, or null when there is none.
	 */
	public String buscarCestPorNcm(String ncm) throws SQLException {
		final String sql = "select cest from tbl_cest where ncm = ?";
		try (Connection cx = new ConexaoBD().conexao_2) {
			try (PreparedStatement ps = cx.prepareStatement(sql)) {
				ps.setString(1, ncm);
				try (ResultSet rs = ps.executeQuery()) {
					if (rs.next()) {
						return rs.getString("cest");
					}
				}
			}
		}
		return null;
	}

	public void atualizarProduto(int idProduto, CadastroProdutoXmlItem item, Produto produto, int idFornecedor) throws SQLException {
		try (Connection cx = abrirConexao()) {
			atualizarProduto(cx, idProduto, item, produto, idFornecedor);
		}
	}

	/**
	 * Rewrites the product's descriptive fields. In SQL it also sets estatistica to 1 and
	 * atualizacao to now(). Tax columns are touched only afterwards.
	 */
	public void atualizarProduto(Connection cx, int idProduto, CadastroProdutoXmlItem item, Produto produto, int idFornecedor) throws SQLException {
		final String sql = """
			update tbl_produto set
			grupoproduto = ?,
			preco = ?,
			ncm = ?,
			ucom = ?,
			cfop = ?,
			origem = ?,
			cest = ?,
			estatistica = 1,
			caracteristicaproduto = ?,
			id_categoria = ?,
			id_funcionario = ?,
			lote = ?,
			id_fornecedor = ?,
			codigofabricante = ?,
			codanvisa = ?,
			localizacao = ?,
			fabricante = ?,
			atualizacao = now()
			where id_produto = ?
			""";
		try (PreparedStatement ps = cx.prepareStatement(sql)) {
			ps.setString(1, item.getNomeProduto());
			ps.setBigDecimal(2, valor(item.getPreco()));
			// NCM, CFOP and CEST are bound only at exact lengths 8, 4 and 7. For example, a
			// 7-character NCM such as "1234567" is stored as NULL.
			setStringValidado(ps, 3, item.getNcm(), 8);
			ps.setString(4, item.getUnidadeComercial());
			setStringValidado(ps, 5, item.getCfop(), 4);
			// The origin text is parsed to an int: "0" gives 0, while null or "A" gives NULL.
			setInteiroTexto(ps, 6, item.getOrigem());
			setStringValidado(ps, 7, item.getCest(), 7);
			ps.setString(8, texto(item.getCaracteristica()));
			ps.setInt(9, buscarIdCategoria(cx, item.getCategoria()));
			// The employee id comes from the static session field and follows the same
			// text-to-integer rule as origin.
			setInteiroTexto(ps, 10, SessaoAplicacao.idFuncionario);
			ps.setInt(11, item.isLoteValidade() ? 1 : 0);
			ps.setInt(12, idFornecedor);
			ps.setString(13, texto(item.getCodigoProduto()));
			ps.setString(14, texto(item.getCodigoAnvisa()));
			ps.setString(15, texto(item.getLocalizacaoEstoque()));
			ps.setString(16, texto(item.getFabricante()));
			ps.setInt(17, idProduto);
			ps.executeUpdate();
		}

		// When the item has no CST ICMS, every tax column keeps its stored value.
		if (produto.getCstICMS() != null) {
			atualizarTributacaoProduto(cx, idProduto, produto);
		}
	}

	public int inserirProduto(CadastroProdutoXmlItem item, Produto produto, int idFornecedor) throws SQLException {
		try (Connection cx = abrirConexao()) {
			return inserirProduto(cx, item, produto, idFornecedor);
		}
	}

	/**
	 * Inserts a new product with its tax columns in one statement. localizacao and aplicacao are
	 * written as empty literals, so the item's stock location is written only by atualizarProduto.
	 */
	public int inserirProduto(Connection cx, CadastroProdutoXmlItem item, Produto produto, int idFornecedor) throws SQLException {
		final String sql = """
			insert into tbl_produto
			(grupoproduto, preco, ncm, ucom, cfop, origem, cest, estatistica, caracteristicaproduto,
			localizacao, aplicacao, id_categoria, id_funcionario, lote, id_fornecedor, codigofabricante,
			fabricante, cst, icmsaliq, icmsmodbc, icmsredbc, icmsaliqst, icmsmodbcst, icmsredbcst,
			icmsmvast, grupopis, pisaliq, grupocofins, cofinsaliq, grupoipi, ipialiq, codanvisa)
			values (?, ?, ?, ?, ?, ?, ?, 1, ?, '', '', ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
			returning id_produto
			""";
		try (PreparedStatement ps = cx.prepareStatement(sql)) {
			ps.setString(1, item.getNomeProduto());
			ps.setBigDecimal(2, valor(item.getPreco()));
			setStringValidado(ps, 3, item.getNcm(), 8);
			ps.setString(4, item.getUnidadeComercial());
			setStringValidado(ps, 5, item.getCfop(), 4);
			setInteiroTexto(ps, 6, item.getOrigem());
			setStringValidado(ps, 7, item.getCest(), 7);
			ps.setString(8, texto(item.getCaracteristica()));
			ps.setInt(9, buscarIdCategoria(cx, item.getCategoria()));
			setInteiroTexto(ps, 10, SessaoAplicacao.idFuncionario);
			ps.setInt(11, item.isLoteValidade() ? 1 : 0);
			ps.setInt(12, idFornecedor);
			ps.setString(13, texto(item.getCodigoProduto()));
			ps.setString(14, texto(item.getFabricante()));
			// The CST falls back to a CSOSN conversion or "00" through retornarCstIcms, so this
			// column is never bound from a null Produto value.
			ps.setString(15, retornarCstIcms(produto));
			ps.setBigDecimal(16, valor(produto.getpICMS()));
			ps.setInt(17, produto.getModBC());
			ps.setBigDecimal(18, valor(produto.getpRedBC()));
			ps.setBigDecimal(19, valor(produto.getpICMSST()));
			ps.setInt(20, produto.getModBCST());
			ps.setBigDecimal(21, valor(produto.getpRedBCST()));
			ps.setBigDecimal(22, valor(produto.getpMVAST()));
			ps.setString(23, texto(produto.getCstPIS()));
			ps.setBigDecimal(24, valor(produto.getpPIS()));
			ps.setString(25, texto(produto.getCstCOFINS()));
			ps.setBigDecimal(26, valor(produto.getpCOFINS()));
			ps.setString(27, texto(produto.getCstIPI()));
			ps.setBigDecimal(28, valor(produto.getpIPI()));
			ps.setString(29, texto(item.getCodigoAnvisa()));

			// Because the insert ends with "returning id_produto", it produces a result set, which
			// is why executeQuery is used instead of executeUpdate.
			try (ResultSet rs = ps.executeQuery()) {
				if (rs.next()) {
					int idProduto = rs.getInt("id_produto");
					// Passes the new id and the price (zero when null) to
					// PrecoProdutoPadrao.garantir on the same connection before returning.
					PrecoProdutoPadrao.garantir(cx, idProduto, valor(item.getPreco()));
					return idProduto;
				}
			}
		}
		// Returns 0 when the insert yields no row, so 0 means no id was obtained.
		return 0;
	}

	public void atualizarCodigoBarras(int idProduto, String codigoBarras, BigDecimal custoUnitario) throws SQLException {
		try (Connection cx = abrirConexao()) {
			atualizarCodigoBarras(cx, idProduto, codigoBarras, custoUnitario);
		}
	}


	/**
	 * Writes the tiposngpc and classesngpc values plus the receipt type and validity in days, and
	 * sets revisao_regra_lorlanex_pendente to false. A null receipt type or validity is stored as
	 * SQL NULL.
	 */
	public void atualizarDadosLorlanex(Connection cx, int idProduto, CadastroProdutoXmlItem item) throws SQLException {
		final String sql = """
				UPDATE tbl_produto
				   SET tiposngpc = ?,
				       classesngpc = ?,
				       tipo_receituario_lorlanex = ?,
				       validade_receita_lorlanex_dias = ?,
				       revisao_regra_lorlanex_pendente = false
				 WHERE id_produto = ?
				""";
		try (PreparedStatement ps = cx.prepareStatement(sql)) {
			ps.setInt(1, item.getTipoLorlanex());
			ps.setInt(2, item.getClasseLorlanex());
			if (item.getTipoReceituarioLorlanex() == null) {
				ps.setNull(3, java.sql.Types.INTEGER);
			} else {
				ps.setInt(3, item.getTipoReceituarioLorlanex());
			}
			if (item.getValidadeReceitaLorlanexDias() == null) {
				ps.setNull(4, java.sql.Types.INTEGER);
			} else {
				ps.setInt(4, item.getValidadeReceitaLorlanexDias());
			}
			ps.setInt(5, idProduto);
			ps.executeUpdate();
		}
	}

	/**
	 * Sets the barcode first. It then zeroes quantidade and stores the unit cost as customedio in
	 * every tbl_controleestoque row for the product, with a null cost becoming 0.
	 */
	public void atualizarCodigoBarras(Connection cx, int idProduto, String codigoBarras, BigDecimal custoUnitario) throws SQLException {
		atualizarCodigoBarrasProduto(cx, idProduto, codigoBarras);
		try (PreparedStatement ps = cx.prepareStatement("update tbl_controleestoque set quantidade = 0, customedio = ? where id_produto = ?")) {
			ps.setBigDecimal(1, valor(custoUnitario));
			ps.setInt(2, idProduto);
			ps.executeUpdate();
		}
	}

	public void atualizarCodigoBarrasProduto(Connection cx, int idProduto, String codigoBarras) throws SQLException {
		try (PreparedStatement ps = cx.prepareStatement("update tbl_produto set codigobarra = ? where id_produto = ?")) {
			ps.setString(1, codigoBarras);
			ps.setInt(2, idProduto);
			ps.executeUpdate();
		}
	}

	public void atualizarCodigoBarrasPorCodigoAtual(String codigoBarrasNovo, String codigoBarrasAtual) throws SQLException {
		try (Connection cx = abrirConexao()) {
			atualizarCodigoBarrasPorCodigoAtual(cx, codigoBarrasNovo, codigoBarrasAtual);
		}
	}

	/**
	 * Matches on the current barcode rather than an id, so every product carrying that code is
	 * changed. When none matches, nothing is updated.
	 */
	public void atualizarCodigoBarrasPorCodigoAtual(Connection cx, String codigoBarrasNovo, String codigoBarrasAtual)
			throws SQLException {
		final String sql = "update tbl_produto set codigobarra = ? where codigobarra = ?";
		try (PreparedStatement ps = cx.prepareStatement(sql)) {
			ps.setString(1, codigoBarrasNovo);
			ps.setString(2, codigoBarrasAtual);
			ps.executeUpdate();
		}
	}

	public void inserirDistribuidor(int idFornecedor, String codigoFornecedor, int idProduto, String codigoNotaFiscal,
			BigDecimal proporcao, String unidadeComercial) throws SQLException {
		try (Connection cx = abrirConexao()) {
			inserirDistribuidor(cx, idFornecedor, codigoFornecedor, idProduto, codigoNotaFiscal, proporcao, unidadeComercial);
		}
	}

	public void inserirDistribuidor(Connection cx, int idFornecedor, String codigoFornecedor, int idProduto,
			String codigoNotaFiscal, BigDecimal proporcao, String unidadeComercial) throws SQLException {
		final String sql = """
			insert into tbl_distribuidor
			(id_fornecedor, codigofornecedor, id_produto, codigonf, proporcao, unicomercial)
			values (?, ?, ?, ?, ?, ?)
			""";
		try (PreparedStatement ps = cx.prepareStatement(sql)) {
			ps.setInt(1, idFornecedor);
			ps.setString(2, codigoFornecedor);
			ps.setInt(3, idProduto);
			ps.setString(4, codigoNotaFiscal);
			// A null proporcao is stored as 0.
			ps.setBigDecimal(5, valor(proporcao));
			ps.setString(6, unidadeComercial);
			ps.executeUpdate();
		}
	}

	/**
	 * Overwrites CST and ICMS fields outright, with null rates becoming 0. coalesce keeps the
	 * existing PIS, COFINS and IPI group codes when Produto has none.
	 */
	private void atualizarTributacaoProduto(Connection cx, int idProduto, Produto produto) throws SQLException {
		final String sql = """
			update tbl_produto set
			cst = ?,
			icmsaliq = ?,
			icmsmodbc = ?,
			icmsredbc = ?,
			icmsaliqst = ?,
			icmsmodbcst = ?,
			icmsredbcst = ?,
			icmsmvast = ?,
			grupopis = coalesce(?, grupopis),
			pisaliq = ?,
			grupocofins = coalesce(?, grupocofins),
			cofinsaliq = ?,
			grupoipi = coalesce(?, grupoipi),
			ipialiq = ?
			where id_produto = ?
			""";
		try (PreparedStatement ps = cx.prepareStatement(sql)) {
			ps.setString(1, produto.getCstICMS());
			ps.setBigDecimal(2, valor(produto.getpICMS()));
			ps.setInt(3, produto.getModBC());
			ps.setBigDecimal(4, valor(produto.getpRedBC()));
			ps.setBigDecimal(5, valor(produto.getpICMSST()));
			ps.setInt(6, produto.getModBCST());
			ps.setBigDecimal(7, valor(produto.getpRedBCST()));
			ps.setBigDecimal(8, valor(produto.getpMVAST()));
			ps.setString(9, produto.getCstPIS());
			ps.setBigDecimal(10, valor(produto.getpPIS()));
			ps.setString(11, produto.getCstCOFINS());
			ps.setBigDecimal(12, valor(produto.getpCOFINS()));
			ps.setString(13, produto.getCstIPI());
			ps.setBigDecimal(14, valor(produto.getpIPI()));
			ps.setInt(15, idProduto);
			ps.executeUpdate();
		}
	}

	/**
	 * Binds NULL for a null value or any length other than tamanho, so a partial code is never
	 * stored.
	 */
	private static void setStringValidado(PreparedStatement ps, int index, String valor, int tamanho) throws SQLException {
		if (valor == null || valor.length() != tamanho) {
			ps.setNull(index, Types.VARCHAR);
		} else {
			ps.setString(index, valor);
		}
	}

	/**
	 * Catches every Exception, so both null (NumberFormatException) and non-numeric text become
	 * SQL NULL instead of stopping the write.
	 */
	private static void setInteiroTexto(PreparedStatement ps, int index, String valor) throws SQLException {
		try {
			ps.setInt(index, Integer.parseInt(valor));
		} catch (Exception e) {
			ps.setNull(index, Types.INTEGER);
		}
	}

	private static BigDecimal valor(BigDecimal valor) {
		return valor == null ? BigDecimal.ZERO : valor;
	}

	private static String valorTexto(BigDecimal valor) {
		return valor == null ? "0" : valor.toPlainString();
	}

	private static String texto(String texto) {
		return texto == null ? "" : texto;
	}

	/**
	 * The CST wins over the CSOSN, and "00" is used when neither is present.
	 */
	private static String retornarCstIcms(Produto produto) {
		if (produto.getCstICMS() != null) {
			return produto.getCstICMS();
		}
		if (produto.getCSOSN() != null) {
			return converterIcms(produto.getCSOSN());
		}
		return "00";
	}

	// Converte um CSOSN do Simples Nacional no CST de ICMS equivalente
	private static String converterIcms(String csosn) {
		// For example, "102" maps to "00", "400" to "41" and "500" to "60". Any CSOSN not listed
		// yields an empty string, not "00".
		return switch (csosn) {
			case "101", "102", "103", "201", "202", "203", "900" -> "00";
			case "300", "400" -> "41";
			case "500" -> "60";
			default -> "";
		};
	}

	/**
	 * Immutable pair of supplier id and fantasia built by buscarFornecedorPorCnpj.
	 */
	public static class FornecedorXml {

		private final int idFornecedor;

		private final String fantasia;

		public FornecedorXml(int idFornecedor, String fantasia) {
			this.idFornecedor = idFornecedor;
			this.fantasia = fantasia;
		}

		public int getIdFornecedor() {
			return idFornecedor;
		}

		public String getFantasia() {
			return fantasia;
		}
	}

}
