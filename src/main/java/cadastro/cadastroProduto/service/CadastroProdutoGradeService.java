/*
 * Registers and maintains product grades, meaning groups of product variants that share one grade
 * id, on top of the product DAOs. gerarProdutos turns selected attribute options into unsaved
 * GradeProdutoItem rows. cadastrarGrade and the three-argument salvarGradeAtualizada then save
 * them inside one CadastroProdutoDAO transaction: they check barcodes, insert each item without an
 * id as a full product copied from a base ProdutoModel, and link every item to the grade. The
 * remaining methods list attributes, load an existing grade, check additions and spread one price
 * across all items.
 */
package cadastro.cadastroProduto.service;

import norvotor.ui.metodos.FormatGeral;
import norvotor.ui.metodos.Validacao;

import cadastro.cadastroProduto.dao.CadastroProdutoDAO;
import cadastro.cadastroProduto.dao.CadastroProdutoGradeDao;
import cadastro.cadastroProduto.informacaoNutricional.service.InformacaoNutricionalService;
import cadastro.cadastroProduto.model.ProdutoModel;
import cadastro.cadastroProduto.model.TabelaPrecoItem;
import cadastro.cadastroProduto.model.grade.GradeAtributoOpcao;
import cadastro.cadastroProduto.model.grade.GradeProdutoItem;
import cadastro.vincularestoque.model.VinculoEstoqueModel;
import cadastro.vincularestoque.service.VinculoEstoqueService;

import conexao.lorlanex.PoliticaAjusteEstoqueLorlanex;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

public class CadastroProdutoGradeService {

	/**
	 * Grade queries go through this DAO, which the package-private constructor lets a caller
	 * supply. The three helper services below are created once per instance and are only ever
	 * handed the connection of the transaction in progress.
	 */
	private final CadastroProdutoGradeDao dao;
	private final InformacaoNutricionalService informacaoNutricionalService = new InformacaoNutricionalService();
	private final TabelaPrecoService tabelaPrecoService = new TabelaPrecoService();
	private final VinculoEstoqueService vinculoEstoqueService = new VinculoEstoqueService();

	public CadastroProdutoGradeService() {
		this(new CadastroProdutoGradeDao());
	}

	CadastroProdutoGradeService(CadastroProdutoGradeDao dao) {
		this.dao = dao;
	}

	public List<String> listarAtributos() throws SQLException {
		return dao.listarAtributos();
	}

	/**
	 * A null or blank attribute returns an empty list without querying. Otherwise each variable
	 * name from the DAO is wrapped in a GradeAtributoOpcao.
	 */
	public List<GradeAtributoOpcao> listarVariaveis(String atributo) throws SQLException {
		List<GradeAtributoOpcao> variaveis = new ArrayList<>();
		if (atributo == null || atributo.isBlank()) {
			return variaveis;
		}
		for (String variavel : dao.listarVariaveis(atributo)) {
			variaveis.add(new GradeAtributoOpcao(variavel));
		}
		return variaveis;
	}

	/**
	 * An existing grade id for the product is reused; if there is none, the DAO's next free grade
	 * id is returned instead.
	 */
	public int idGradeAtualizacao(int idProduto) throws SQLException {
		Integer idGrade = dao.buscarIdGradeProduto(idProduto);
		return idGrade != null ? idGrade : dao.proximoIdGrade();
	}

	/**
	 * The product itself, when found, is always the first item, followed by the other products of
	 * the same grade as the DAO returns them.
	 */
	public List<GradeProdutoItem> carregarGradeAtualizacao(int idProduto, int idGrade) throws SQLException {
		List<GradeProdutoItem> itens = new ArrayList<>();
		GradeProdutoItem principal = dao.buscarProdutoGrade(idProduto);
		if (principal != null) {
			itens.add(principal);
		}
		itens.addAll(dao.listarProdutosEquivalentes(idGrade, idProduto));
		return itens;
	}

	/**
	 * The checks run in this order: an item with an id is selected, it is not in another grade
	 * according to the DAO, and its id is not already in the list. A null list only skips the last
	 * check.
	 */
	public void validarAddGrade(List<GradeProdutoItem> itens, GradeProdutoItem item, int idGrade) throws Exception {
		if (item == null || item.getIdProduto() == null) {
			throw new Exception("Selecione o item que deseja add na grade");
		}

		if (dao.produtoPertenceOutraGrade(item.getIdProduto(), idGrade)) {
			throw new Exception("O item selecionado faz parte de outra grade");
		}

		if (itens == null) {
			return;
		}
		for (GradeProdutoItem itemGrade : itens) {
			if (Objects.equals(itemGrade.getIdProduto(), item.getIdProduto())) {
				throw new Exception("ERRO: item ja add");
			}
		}
	}

	/**
	 * Hands the list straight to the DAO without creating products, so every item is expected to
	 * already carry an id.
	 */
	public void salvarGradeAtualizada(int idGrade, List<GradeProdutoItem> itens) throws SQLException {
		dao.salvarGradeAtualizada(idGrade, itens);
	}

	/**
	 * A single CadastroProdutoDAO connection is shared by every step. Barcodes are checked first,
	 * then new items are inserted and get their ids written back, and only then is the grade
	 * saved, because that save needs those ids. Any exception rolls the work back and is rethrown;
	 * a failed rollback is only printed.
	 */
	public void salvarGradeAtualizada(int idGrade, List<GradeProdutoItem> itens, ProdutoModel base) throws Exception {
		CadastroProdutoDAO cadastroDao = new CadastroProdutoDAO();
		try {
			validarCodigosBarrasNovos(itens, cadastroDao);
			cadastrarItensNovos(cadastroDao, base, itens);
			dao.salvarGradeAtualizada(cadastroDao.getCx(), idGrade, itens);
			cadastroDao.commit();
		} catch (Exception e) {
			try {
				cadastroDao.rollback();
			} catch (SQLException rbe) {
				System.err.println(rbe.getMessage());
			}
			throw e;
		}
	}

	/**
	 * Items that already have an id are skipped. Each other item becomes a product copied from
	 * base, and its new id and final barcode are written back into the same GradeProdutoItem
	 * object. Unlike cadastrarGrade, this path saves no price tables.
	 */
	private void cadastrarItensNovos(CadastroProdutoDAO cadastroDao, ProdutoModel base,
			List<GradeProdutoItem> itens) throws Exception {
		if (itens == null) {
			return;
		}
		// Read once per call, and every new product's initial stock is checked against it.
		boolean inventarioBloqueante = PoliticaAjusteEstoqueLorlanex.possuiInventarioBloqueante(cadastroDao.getCx());
		for (GradeProdutoItem item : itens) {
			if (item.getIdProduto() != null) {
				continue;
			}
			ProdutoModel produto = produtoGrade(base, item);
			CadastroProdutoService.validarEstoqueInicialProdutoControlado(produto, inventarioBloqueante);
			Integer idProduto = cadastroDao.salvarProduto(produto);
			produto.setIdProduto(idProduto);
			informacaoNutricionalService.salvar(cadastroDao.getCx(), idProduto,
					produto.getInformacaoNutricionalDetalhada());
			cadastroDao.garantirPrecoPadrao(idProduto, produto.getPreco());
			// Runs after salvarProduto because a generated barcode is built from the new id.
			// atualizarCodigoBarras then stores the result.
			criarCodBarraSeNull(produto);
			cadastroDao.atualizarCusto(produto);
			cadastroDao.atualizarCodigoBarras(produto);
			item.setIdProduto(idProduto);
			item.setCodigoBarra(produto.getCodigoBarra());
		}
	}

	/**
	 * Nothing is committed here; the work joins the caller's transaction through cadastroDao.
	 * Returns early when any argument is null, when there are no links, or when no link is marked
	 * as a new product.
	 */
	public void cadastrarNovosProdutosVinculados(CadastroProdutoDAO cadastroDao, ProdutoModel base,
			List<VinculoEstoqueModel> vinculos) throws Exception {
		if (cadastroDao == null || base == null || vinculos == null || vinculos.isEmpty()) {
			return;
		}

		// toList keeps the same GradeProdutoItem objects the links hold, so the ids that
		// cadastrarItensNovos writes into them can be read back through each link below.
		List<GradeProdutoItem> novos = vinculos.stream()
				.filter(VinculoEstoqueModel::isNovoProduto)
				.map(VinculoEstoqueModel::getNovoProduto)
				.toList();
		if (novos.isEmpty()) {
			return;
		}

		validarCodigosBarrasNovos(novos, cadastroDao);
		cadastrarItensNovos(cadastroDao, base, novos);

		for (VinculoEstoqueModel vinculo : vinculos) {
			if (!vinculo.isNovoProduto()) {
				continue;
			}
			GradeProdutoItem item = vinculo.getNovoProduto();
			vinculo.setIdProduto(item.getIdProduto());
			vinculo.setCodBarras(item.getCodigoBarra());
			vinculo.setCodProduto(item.getCodigoProduto());
			vinculo.setProduto(item.getProduto());
			vinculo.setCaracteristica(item.getCaracteristica());
			vinculo.setPreco(ProdutoMapper.retornarValor(item.getPreco()));
			// Clearing the pending product leaves the link marked as pointing at an existing
			// product, with its id and data filled in.
			vinculo.setNovoProduto(null);
		}
	}

	/**
	 * Starts at zero, so an empty or null list yields zero and a negative cost never replaces it.
	 * For example, costs "5.00", "12.30" and "7" give 12.30.
	 */
	public BigDecimal maiorCusto(List<GradeProdutoItem> itens) {
		BigDecimal maior = BigDecimal.ZERO;
		if (itens == null) {
			return maior;
		}
		for (GradeProdutoItem item : itens) {
			BigDecimal custo = ProdutoMapper.retornarValor(item.getCusto());
			if (maior.compareTo(custo) < 0) {
				maior = custo;
			}
		}
		return maior;
	}

	/**
	 * Writes the new price to the database first, then mirrors it in the in-memory items so the
	 * displayed grade matches.
	 */
	public void atualizarPrecoGrade(List<GradeProdutoItem> itens, BigDecimal novoPreco) throws SQLException {
		dao.atualizarPrecoProdutos(itens, novoPreco);
		aplicarPrecoTabela(itens, novoPreco);
	}

	/**
	 * Only true for a grade with more than one item whose price really changed. For example, 10.50
	 * against 10.5 both normalize to 10.5 and return false, and null counts as zero.
	 */
	public boolean deveAtualizarPrecoDaGrade(List<GradeProdutoItem> itens, BigDecimal precoAnterior, BigDecimal novoPreco) {
		return itens != null && itens.size() > 1
				&& !Objects.equals(valorNormalizado(precoAnterior), valorNormalizado(novoPreco));
	}

	/**
	 * stripTrailingZeros removes scale differences that would otherwise make Objects.equals treat
	 * equal amounts as different.
	 */
	private BigDecimal valorNormalizado(BigDecimal valor) {
		return valor == null ? BigDecimal.ZERO : valor.stripTrailingZeros();
	}

	/**
	 * Items hold prices as text, so the amount is formatted once with
	 * FormatGeral.format2CasasPonto and the same string is set on every item.
	 */
	void aplicarPrecoTabela(List<GradeProdutoItem> itens, BigDecimal novoPreco) {
		if (itens == null) {
			return;
		}
		String preco = FormatGeral.format2CasasPonto(novoPreco);
		for (GradeProdutoItem item : itens) {
			item.setPreco(preco);
		}
	}

	/**
	 * Builds the cross product of selected options in list order, joining values with single
	 * spaces. For example, selections P and M for attribute 1 and AZUL for attribute 2, with
	 * attribute 3 absent, give "P AZUL" and "M AZUL".
	 */
	public List<GradeProdutoItem> gerarProdutos(GradeProdutoBase base, List<GradeAtributoOpcao> atributo1,
			List<GradeAtributoOpcao> atributo2, List<GradeAtributoOpcao> atributo3) {
		List<String> selecionados1 = selecionados(atributo1);
		List<String> selecionados2 = selecionados(atributo2);
		List<String> selecionados3 = selecionados(atributo3);
		// These flags test whether the option list is non-empty, not whether anything is selected.
		// If attribute 2 has options but none are selected, the inner loop adds nothing and no
		// items are produced.
		boolean temAtributo2 = atributo2 != null && !atributo2.isEmpty();
		boolean temAtributo3 = atributo3 != null && !atributo3.isEmpty();

		List<GradeProdutoItem> produtos = new ArrayList<>();
		for (String grade1 : selecionados1) {
			if (temAtributo2) {
				for (String grade2 : selecionados2) {
					if (temAtributo3) {
						for (String grade3 : selecionados3) {
							produtos.add(item(base, grade1 + " " + grade2 + " " + grade3));
						}
					} else {
						produtos.add(item(base, grade1 + " " + grade2));
					}
				}
			} else {
				produtos.add(item(base, grade1));
			}
		}
		return produtos;
	}

	/**
	 * These overloads pass empty lists for the price tables and stock links they omit.
	 */
	public void cadastrarGrade(ProdutoModel base, List<GradeProdutoItem> itens) throws Exception {
		cadastrarGrade(base, itens, List.of());
	}

	public void cadastrarGrade(ProdutoModel base, List<GradeProdutoItem> itens, List<TabelaPrecoItem> tabelasPreco) throws Exception {
		cadastrarGrade(base, itens, tabelasPreco, List.of());
	}

	/**
	 * Creates a fresh grade id and saves everything in one transaction. Items with an id are only
	 * linked to the grade. Items without one become full products with nutrition data, a default
	 * price, price tables, cost, barcode and a grade link. On any exception the work is rolled
	 * back and the exception is rethrown.
	 */
	public void cadastrarGrade(ProdutoModel base, List<GradeProdutoItem> itens, List<TabelaPrecoItem> tabelasPreco,
			List<VinculoEstoqueModel> vinculos) throws Exception {
		if (itens == null || itens.isEmpty()) {
			throw new Exception("Atualize a grade antes de cadastrar.");
		}

		CadastroProdutoDAO cadastroDao = new CadastroProdutoDAO();
		try {
			// The empty check above guarantees a non-null list here, because this validator has no
			// null guard of its own.
			validarCodigosBarras(itens, cadastroDao);
			boolean inventarioBloqueante = PoliticaAjusteEstoqueLorlanex.possuiInventarioBloqueante(cadastroDao.getCx());
			int idGrade = cadastroDao.proximoIdGrade();
			boolean criouProdutoNovo = false;
			ProdutoModel produtoPrincipalVinculo = null;

			for (GradeProdutoItem item : itens) {
				if (item.getIdProduto() != null) {
					cadastroDao.inserirProdutoEquivalente(item.getIdProduto(), idGrade);
					continue;
				}

				ProdutoModel produto = produtoGrade(base, item);
				CadastroProdutoService.validarEstoqueInicialProdutoControlado(produto, inventarioBloqueante);
				Integer idProduto = cadastroDao.salvarProduto(produto);
				produto.setIdProduto(idProduto);
				informacaoNutricionalService.salvar(cadastroDao.getCx(), idProduto,
						produto.getInformacaoNutricionalDetalhada());
				cadastroDao.garantirPrecoPadrao(idProduto, produto.getPreco());
				tabelaPrecoService.salvar(cadastroDao.getCx(), idProduto, tabelasPreco);
				criarCodBarraSeNull(produto);
				cadastroDao.atualizarCusto(produto);
				cadastroDao.atualizarCodigoBarras(produto);
				cadastroDao.inserirProdutoEquivalente(idProduto, idGrade);
				// The first newly created product becomes the reference that fills the first stock
				// link.
				if (produtoPrincipalVinculo == null) {
					produtoPrincipalVinculo = produto;
				}
				criouProdutoNovo = true;
			}

			// When every item already existed, base itself is saved as a new product in the grade
			// and becomes the reference product.
			if (!criouProdutoNovo) {
				CadastroProdutoService.validarEstoqueInicialProdutoControlado(base, inventarioBloqueante);
				Integer idProduto = cadastroDao.salvarProduto(base);
				base.setIdProduto(idProduto);
				informacaoNutricionalService.salvar(cadastroDao.getCx(), idProduto,
						base.getInformacaoNutricionalDetalhada());
				cadastroDao.garantirPrecoPadrao(idProduto, base.getPreco());
				tabelaPrecoService.salvar(cadastroDao.getCx(), idProduto, tabelasPreco);
				criarCodBarraSeNull(base);
				cadastroDao.atualizarCusto(base);
				cadastroDao.atualizarCodigoBarras(base);
				cadastroDao.inserirProdutoEquivalente(idProduto, idGrade);
				produtoPrincipalVinculo = base;
			}

			// New linked products are created before salvarVinculosGrade so that every link holds
			// a real id when it is saved.
			cadastrarNovosProdutosVinculados(cadastroDao, base, vinculos);
			salvarVinculosGrade(cadastroDao, produtoPrincipalVinculo, vinculos);
			cadastroDao.commit();
		} catch (Exception e) {
			try {
				cadastroDao.rollback();
			} catch (SQLException rbe) {
				System.err.println(rbe.getMessage());
			}
			throw e;
		}
	}

	/**
	 * The first link is overwritten with the reference product's id, barcode, maker code, name,
	 * characteristic, quantity and price. The whole list is then saved as a draft on the same
	 * connection.
	 */
	private void salvarVinculosGrade(CadastroProdutoDAO cadastroDao, ProdutoModel principal,
			List<VinculoEstoqueModel> vinculos) throws Exception {
		if (principal == null || vinculos == null || vinculos.isEmpty()) {
			return;
		}

		VinculoEstoqueModel itemPrincipal = vinculos.get(0);
		itemPrincipal.setIdProduto(principal.getIdProduto());
		itemPrincipal.setCodBarras(principal.getCodigoBarra());
		itemPrincipal.setCodProduto(principal.getCodigoFabricante());
		itemPrincipal.setProduto(principal.getProduto());
		itemPrincipal.setCaracteristica(principal.getCaracteristicaProduto());
		itemPrincipal.setEstoque(principal.getQuantidade());
		itemPrincipal.setPreco(principal.getPreco());
		vinculoEstoqueService.salvarRascunho(cadastroDao.getCx(), vinculos);
	}

	/**
	 * Returns option variables in list order, keeping only selected options; null gives an empty
	 * list.
	 */
	private List<String> selecionados(List<GradeAtributoOpcao> opcoes) {
		List<String> selecionados = new ArrayList<>();
		if (opcoes == null) {
			return selecionados;
		}
		for (GradeAtributoOpcao opcao : opcoes) {
			if (opcao.isSelecionado()) {
				selecionados.add(opcao.getVariavel());
			}
		}
		return selecionados;
	}

	/**
	 * Text fields are uppercased and trimmed, quantity gets three decimals and cost and price get
	 * two. The barcode starts empty. For example, characteristic "algodao" with variation "P AZUL"
	 * gives "ALGODAO P AZUL"; a blank characteristic gives just "P AZUL".
	 */
	private GradeProdutoItem item(GradeProdutoBase base, String variacao) {
		GradeProdutoItem item = new GradeProdutoItem();
		item.setProduto(maiusculo(base.produto()));
		item.setCaracteristica((prefixoCaracteristica(base.caracteristica()) + variacao).trim());
		item.setQuantidade(FormatGeral.format3CasasPonto(base.quantidade()));
		item.setCusto(FormatGeral.format2CasasPonto(base.custo()));
		item.setPreco(FormatGeral.format2CasasPonto(base.preco()));
		item.setFabricante(maiusculo(base.fabricante()));
		item.setAplicacao(maiusculo(base.aplicacao()));
		item.setLocalizacao(maiusculo(base.localizacao()));
		item.setCodigoBarra("");
		item.setCodigoProduto(base.codigoProduto() == null ? "" : base.codigoProduto().trim());
		item.setUnidadeComercial(maiusculo(base.unidadeComercial()));
		return item;
	}

	/**
	 * Existing products are skipped, and codes that are not a valid EAN-13 are ignored rather than
	 * rejected. A valid code fails if it repeats within the list or already exists in the
	 * database.
	 */
	private void validarCodigosBarras(List<GradeProdutoItem> itens, CadastroProdutoDAO cadastroDao) throws Exception {
		Set<String> codigosInformados = new HashSet<>();
		for (GradeProdutoItem item : itens) {
			if (item.getIdProduto() != null) {
				continue;
			}
			String codigoBarra = codigoBarraValido(item.getCodigoBarra());
			if (codigoBarra == null) {
				continue;
			}
			if (!codigosInformados.add(codigoBarra)) {
				throw new Exception("Codigo de barras repetido na grade: " + codigoBarra);
			}
			if (cadastroDao.existeCodigoBarras(codigoBarra)) {
				throw new Exception("Ja existe registro com o CODIGO DE BARRAS \"" + codigoBarra + "\"");
			}
		}
	}

	/**
	 * Same checks as validarCodigosBarras, except that a null list passes.
	 */
	private void validarCodigosBarrasNovos(List<GradeProdutoItem> itens, CadastroProdutoDAO cadastroDao) throws Exception {
		Set<String> codigosInformados = new HashSet<>();
		if (itens == null) {
			return;
		}
		for (GradeProdutoItem item : itens) {
			if (item.getIdProduto() != null) {
				continue;
			}
			String codigoBarra = codigoBarraValido(item.getCodigoBarra());
			if (codigoBarra == null) {
				continue;
			}
			if (!codigosInformados.add(codigoBarra)) {
				throw new Exception("Codigo de barras repetido na grade: " + codigoBarra);
			}
			if (cadastroDao.existeCodigoBarras(codigoBarra)) {
				throw new Exception("Ja existe registro com o CODIGO DE BARRAS \"" + codigoBarra + "\"");
			}
		}
	}

	/**
	 * Starts from a copy of base and overrides the per-variant fields from the item. The id is
	 * cleared so the copy carries none of base's id. The barcode becomes null unless it is a valid
	 * EAN-13, which leads criarCodBarraSeNull to generate one later.
	 */
	private ProdutoModel produtoGrade(ProdutoModel base, GradeProdutoItem item) {
		ProdutoModel produto = copiarBase(base);
		produto.setIdProduto(null);
		produto.setProduto(maiusculo(item.getProduto()));
		produto.setCaracteristicaProduto(maiusculo(item.getCaracteristica()));
		produto.setQuantidade(ProdutoMapper.retornarValor(item.getQuantidade()));
		produto.setCustoMedio(ProdutoMapper.retornarValor(item.getCusto()));
		produto.setPreco(ProdutoMapper.retornarValor(item.getPreco()));
		produto.setFabricante(maiusculo(item.getFabricante()));
		produto.setAplicacao(maiusculo(item.getAplicacao()));
		produto.setLocalizacao(maiusculo(item.getLocalizacao()));
		produto.setCodigoFabricante(texto(item.getCodigoProduto()));
		produto.setUcom(maiusculo(item.getUnidadeComercial()));
		produto.setCodigoBarra(codigoBarraValido(item.getCodigoBarra()));
		return produto;
	}

	/**
	 * Copies only the fields listed here. Quantity, average cost, barcode and id are not copied;
	 * produtoGrade sets them from the item afterwards.
	 */
	private ProdutoModel copiarBase(ProdutoModel base) {
		ProdutoModel produto = new ProdutoModel();
		produto.setAnp(base.getAnp());
		produto.setDescAnp(base.getDescAnp());
		produto.setCozinha(base.getCozinha());
		produto.setQuantAtacado(base.getQuantAtacado());
		produto.setPrecoAtacado(base.getPrecoAtacado());
		produto.setProduto(base.getProduto());
		produto.setUcom(base.getUcom());
		produto.setCaracteristicaProduto(base.getCaracteristicaProduto());
		produto.setCodigoFabricante(base.getCodigoFabricante());
		produto.setAplicacao(base.getAplicacao());
		produto.setInfNutricional(base.getInfNutricional());
		produto.setInformacaoNutricionalDetalhada(base.getInformacaoNutricionalDetalhada());
		produto.setFabricante(base.getFabricante());
		produto.setPreco(base.getPreco());
		produto.setNcm(base.getNcm());
		produto.setCest(base.getCest());
		produto.setCfop(base.getCfop());
		produto.setOrigem(base.getOrigem());
		produto.setEstatistica(base.getEstatistica());
		produto.setLocalizacao(base.getLocalizacao());
		produto.setTipoArmazenamento(base.getTipoArmazenamento());
		produto.setPesoLiquido(base.getPesoLiquido());
		produto.setPesoBruto(base.getPesoBruto());
		produto.setComprimento(base.getComprimento());
		produto.setAltura(base.getAltura());
		produto.setLargura(base.getLargura());
		produto.setIdGrupo(base.getIdGrupo());
		produto.setIdCategoria(base.getIdCategoria());
		produto.setEstMin(base.getEstMin());
		produto.setEstMax(base.getEstMax());
		produto.setComissao(base.getComissao());
		produto.setMargem(base.getMargem());
		produto.setIdFuncionario(base.getIdFuncionario());
		produto.setIdFornecedor(base.getIdFornecedor());
		produto.setLote(base.getLote());
		produto.setBalanca(base.getBalanca());
		produto.setTipoLorlanex(base.getTipoLorlanex());
		produto.setClasseLorlanex(base.getClasseLorlanex());
		produto.setTipoReceituarioLorlanex(base.getTipoReceituarioLorlanex());
		produto.setValidadeReceitaLorlanexDias(base.getValidadeReceitaLorlanexDias());
		produto.setRevisaoRegraLorlanexPendente(base.isRevisaoRegraLorlanexPendente());
		produto.setAtacado(base.getAtacado());
		produto.setCodAnvisa(base.getCodAnvisa());
		produto.setCst(base.getCst());
		produto.setIcmsAliq(base.getIcmsAliq());
		produto.setIcmsModBc(base.getIcmsModBc());
		produto.setIcmsRedBc(base.getIcmsRedBc());
		produto.setIcmsAliqSt(base.getIcmsAliqSt());
		produto.setIcmsModBcSt(base.getIcmsModBcSt());
		produto.setIcmsRedBcSt(base.getIcmsRedBcSt());
		produto.setIcmsMvaSt(base.getIcmsMvaSt());
		produto.setPisAliq(base.getPisAliq());
		produto.setPisAliqReais(base.getPisAliqReais());
		produto.setGrupoPis(base.getGrupoPis());
		produto.setGrupoCofins(base.getGrupoCofins());
		produto.setCofinsAliq(base.getCofinsAliq());
		produto.setCofinsAliqReais(base.getCofinsAliqReais());
		produto.setGrupoIpi(base.getGrupoIpi());
		produto.setIpiAliq(base.getIpiAliq());
		produto.setIpiAliqReais(base.getIpiAliqReais());
		produto.setTxServico(base.isTxServico());
		produto.setCbenef(base.getCbenef());
		produto.setCstIbsCbs(base.getCstIbsCbs());
		produto.setCclassTribIbsCbs(base.getCclassTribIbsCbs());
		produto.setImagemByte(base.getImagemByte());
		return produto;
	}

	/**
	 * Keeps any non-blank barcode; otherwise it generates one from the product id, so it must run
	 * after the id is assigned.
	 */
	private void criarCodBarraSeNull(ProdutoModel produto) {
		if (produto.getCodigoBarra() != null && !produto.getCodigoBarra().isBlank()) {
			return;
		}
		produto.setCodigoBarra(CodigoBarraProdutoService.gerar(produto.getIdProduto()));
	}

	/**
	 * The input is trimmed first, so " 7891234567895 " is checked as 13 characters. Any other
	 * length, or a failed EAN-13 check, returns null.
	 */
	private String codigoBarraValido(String codigoBarra) {
		String codigo = texto(codigoBarra);
		if (codigo.length() == 13 && Validacao.isValidoEAN13(codigo)) {
			return codigo;
		}
		return null;
	}

	/**
	 * The trailing space separates the characteristic from the variation text appended after it.
	 */
	private String prefixoCaracteristica(String caracteristica) {
		if (caracteristica == null || caracteristica.trim().isEmpty()) {
			return "";
		}
		return maiusculo(caracteristica) + " ";
	}

	private String maiusculo(String texto) {
		return texto == null ? "" : texto.toUpperCase().trim();
	}

	private String texto(String texto) {
		return texto == null ? "" : texto.trim();
	}

	/**
	 * Holds the shared values typed for a grade, which item() copies into every generated variant.
	 */
	public record GradeProdutoBase(String produto, String caracteristica, BigDecimal quantidade, BigDecimal custo,
			BigDecimal preco, String fabricante, String aplicacao, String localizacao, String codigoProduto,
			String unidadeComercial) {
	}
}
