/*
 * Builds and saves stock entries for incoming goods, either imported from a supplier invoice XML
 * or entered manually. carregarImportacao matches each XML item to a product linked to the
 * supplier and converts quantities and costs to stock units. It also attaches lots and prepares
 * one fiscal revision per item. aplicarRevisaoFiscal must then confirm those revisions.
 * fazerRateio can align item costs with the invoice total. cadastrar runs every validation in a
 * fixed order and inserts the entry only if none throws.
 */
package obdevia.service;

import norvotor.ui.util.FormatGeral;

import core.produto.FuncaoMargem;

import obdevia.dao.AtualizarTributoDAO;
import obdevia.dao.ObdeViaDAO;
import obdevia.dao.InsertObdeViaDAO;
import obdevia.dao.PesquisaObdeViaDAO;
import obdevia.model.ObdeViaEModel;
import obdevia.model.FornecedorInfo;
import obdevia.model.ItemObdeVia;
import obdevia.model.LoteObdeVia;
import obdevia.model.ProdutoInfo;
import obdevia.revisaofiscal.model.RevisaoFiscalCampo;
import obdevia.revisaofiscal.model.RevisaoFiscalItem;
import obdevia.revisaofiscal.service.RevisaoFiscalEntradaService;
import obdevia.xml.EntradaXML;
import obdevia.xml.Produto;
import obdevia.xml.Rastro;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.sql.Date;
import java.util.ArrayList;
import java.util.List;

import javafx.collections.ObservableList;

public class CadEstoqueService {

    private final InsertObdeViaDAO insertDAO = new InsertObdeViaDAO();
    private final AtualizarTributoDAO atualizarTributoDAO = new AtualizarTributoDAO();
    private final RevisaoFiscalEntradaService revisaoFiscalEntradaService = new RevisaoFiscalEntradaService();
    /**
     * Prefix of the exception verificandoCusto throws when costs and invoice value differ by more
     * than 0.50; the formatted difference is appended to it.
     */
    public final String mensagemExeptionNecessitaRateio = "Divergência, a somatória do custo direfente do valor da nota em ";

    /**
     * Any validation failure throws before salvarBD, so nothing is inserted for an invalid entry.
     */
    public void cadastrar(ObdeViaEModel obdeViaModel) throws Exception {
        validacoes(obdeViaModel);
        salvarBD(obdeViaModel);
    }

    /**
     * Each check throws on its first failure, so later checks only run on data that passed earlier
     * ones. The empty-list check comes first so the others see items. verificandoCusto may replace
     * a zero invoice value with the sum of item costs.
     */
    private void validacoes(ObdeViaEModel obdeViaModel) throws Exception{
            verificandoSeTemRegistro(obdeViaModel);
            validarRevisaoFiscal(obdeViaModel);
            validarDadosFiscaisAplicados(obdeViaModel);
            verificandoCusto(obdeViaModel);
            verificandoMargemNegativa(obdeViaModel.getListaItemObdeVia());
            verificandoRequisitosLorlanex(obdeViaModel.getListaItemObdeVia());
            verificandoLoteValidade(obdeViaModel.getListaItemObdeVia());
    }

    public void atualizarNCMItem(int idProduto, String ncm, String cest, String cfop, String origem ) throws Exception{
        // Integer.parseInt throws NumberFormatException for a non-numeric origin before the DAO is
        // reached.
        atualizarTributoDAO.atualizarTributosProduto(idProduto, ncm, cest, cfop, Integer.parseInt(origem));
    }

    public void atualizarPrecoItem(int idProduto, String idFunc, BigDecimal novoPreco, BigDecimal precoAntigo) throws Exception {
        // Stock quantity and average cost are read before the update so the adjustment record can
        // store them with the old and new price.
        AtualizarTributoDAO.QuantidadeCusto qc = atualizarTributoDAO.buscarQuantidadeECustoMedio(idProduto);
        int idFuncionario = Integer.parseInt(idFunc);
        atualizarTributoDAO.atualizarPrecoERegistrarAjuste(idProduto, novoPreco, idFuncionario, precoAntigo, qc.getQuantidade(), qc.getCustoMedio());
    }

    public ArrayList<String> CFOPDisponivel() throws Exception{
        return atualizarTributoDAO.carregarCfop();
    }

    public String sugerirCfopEntrada(String cfopNota) throws Exception {
        // A DAO is opened per call and closed by try-with-resources.
        try (ObdeViaDAO dao = new ObdeViaDAO()) {
            return dao.buscarCfopEntrada(cfopNota);
        }
    }

    public List<FornecedorInfo> pesquisarFornecedores(String filtro) throws Exception {
        return new PesquisaObdeViaDAO().pesquisarFornecedores(filtro);
    }

    public ObdeViaEModel carregarImportacao(EntradaXML xml) throws Exception {

        // A null XML or one without products is rejected before any database access.
        if (xml == null || xml.getListProduto() == null || xml.getListProduto().isEmpty()) {
            throw new IllegalArgumentException("O XML nao possui itens para entrada de estoque.");
        }

        ObdeViaEModel entEstoqueModel = new ObdeViaEModel(null);
        List<RevisaoFiscalItem> revisoesFiscais = new ArrayList<>();
        entEstoqueModel.setListaDuplicatas(xml.getListDup());
        entEstoqueModel.setEntradaXML(xml);
        entEstoqueModel.setValorNotaFiscal(xml.getvNF());

        try (ObdeViaDAO daoObdeVia = new ObdeViaDAO()) {
            FornecedorInfo retornoFornecedorBancoDado = daoObdeVia.obterFornecedorPorCnpj(xml.getCnpj());
            // An id of zero or less from the CNPJ lookup is treated as "supplier not found".
            if (retornoFornecedorBancoDado.getIdFornecedor() <= 0) {
                throw new IllegalStateException("O fornecedor do XML nao esta cadastrado para esta empresa.");
            }
            entEstoqueModel.setIdFornecedor(retornoFornecedorBancoDado.getIdFornecedor());
            entEstoqueModel.setFantasia(retornoFornecedorBancoDado.getFantasia());

            // Items are handled by index so item i becomes list position i and revision number i +
            // 1, the pairing aplicarRevisaoFiscal later checks.
            for (int i = 0; i < xml.getListProduto().size(); i++) {
                ProdutoInfo produtoVindoDAO = daoObdeVia.buscarProdutoDistribuidorControle(
                        xml.get(i).getCProd(),
                        entEstoqueModel.getIdFornecedor()
                );

                if (produtoVindoDAO.getId_produto() <= 0) {
                    throw new IllegalStateException("O item " + xml.get(i).getCProd()
                            + " do XML nao possui vinculo de produto com o fornecedor.");
                }

                // Null or negative proportions are rejected; zero is allowed and treated below as
                // "no conversion".
                if (produtoVindoDAO.getProporcao() == null
                        || produtoVindoDAO.getProporcao().compareTo(BigDecimal.ZERO) < 0) {
                    throw new IllegalStateException("A proporcao do item " + xml.get(i).getCProd()
                            + " esta invalida no cadastro do fornecedor.");
                }

                if (produtoVindoDAO.getPreco() == null) {
                    throw new IllegalStateException("O produto vinculado ao item " + xml.get(i).getCProd()
                            + " nao possui preco de venda cadastrado.");
                }

                final Produto itemXml = xml.get(i);
                final String cfopNota = itemXml.getCFOP();
                final List<String> cfopsEntrada = daoObdeVia.buscarCfopsEntrada(cfopNota);

                ItemObdeVia produto = new ItemObdeVia();
                // The item is appended before its fields are filled, which keeps entry items in
                // the same order as the XML products.
                entEstoqueModel.addListaItemObdeVia(produto);
                produto.setTributo(revisaoFiscalEntradaService.copiarDocumento(itemXml));
                // The revision gets the 1-based item number and the entry CFOPs mapped to the
                // note's CFOP.
                revisoesFiscais.add(revisaoFiscalEntradaService.preparar(i + 1, itemXml, produtoVindoDAO, cfopsEntrada));

                produto.setIdProduto(produtoVindoDAO.getId_produto());
                produto.setCodigoBarras(produtoVindoDAO.getCodigoBarras());
                produto.setCodigoFornecedor(produtoVindoDAO.getCodigoFornecedor());
                produto.setProduto(produtoVindoDAO.getProduto());

                BigDecimal qXml = xml.get(i).getQuantidade();
                // Quantity in stock units: 2 boxes with proportion 12 give 24; with proportion 0
                // the XML quantity 2 is kept.
                BigDecimal qtdConvertida = produtoVindoDAO.getProporcao().signum() == 0 ?
                        qXml :
                        qXml.multiply(produtoVindoDAO.getProporcao());
                produto.setQuantidadeInformado(qtdConvertida);

                BigDecimal custoBrutoDoItem = calcularCustoBrutoUnitario(xml.get(i));
                // The total uses the XML quantity, not the converted one, so it matches the note
                // line value.
                BigDecimal custoTotal = custoBrutoDoItem.multiply(qXml);
                produto.setCustoTotalInformado(custoTotal);

                // Unit cost per stock unit with 7 significant digits (DECIMAL32). A box cost of 60
                // with proportion 12 gives 5.
                BigDecimal custo = produtoVindoDAO.getProporcao().signum() == 0 ?
                        custoBrutoDoItem :
                        custoBrutoDoItem.divide(produtoVindoDAO.getProporcao(), MathContext.DECIMAL32);
                produto.setCustoInformado(custo);

                BigDecimal margemPerc = java.math.BigDecimal.ZERO;
                // Margin is a fraction over cost: price 7.50 and cost 5 give 7.50 / 5 - 1 = 0.5. A
                // zero cost leaves the margin at zero instead of dividing.
                if (custo.signum() != 0) {
                    margemPerc = produtoVindoDAO.getPreco()
                            .divide(custo, java.math.MathContext.DECIMAL32)
                            .subtract(java.math.BigDecimal.ONE);
                }
                produto.setMargemInformado(margemPerc);

                produto.setPrecoBD(produtoVindoDAO.getPreco());
                // The price to apply starts equal to the stored sale price.
                produto.setPrecoInformado(produto.getPrecoBD());
                produto.setTipoLorlanex(produtoVindoDAO.getTipoLorlanex());
                produto.setClasseLorlanex(produtoVindoDAO.getClasseLorlanex());
                produto.setCodigoAnvisa(codigoAnvisaEntrada(
                        produtoVindoDAO.getTipoLorlanex(),
                        produtoVindoDAO.getCodigoAnvisa(),
                        xml.get(i).getcProdANVISA()
                ));
                // Controlled products (LORLANEX class above zero) always get lot control, even when
                // the product is not flagged for it.
                produto.setLoteValidade(produtoVindoDAO.isLoteValidade() || produtoVindoDAO.getClasseLorlanex() > 0);
                // Traceability from the note becomes checked lots when the item is lot-controlled.
                // Otherwise the lots are loaded only for information and are not validated.
                if (!xml.get(i).getRastros().isEmpty()) {
                    if (produto.isLoteValidade()) {
                        carregarLotesImportados(
                                produto,
                                xml.get(i).getRastros(),
                                qXml,
                                produtoVindoDAO.getProporcao(),
                                xml.get(i).getCProd()
                        );
                    } else {
                        carregarLotesInformativos(
                                produto,
                                xml.get(i).getRastros(),
                                produtoVindoDAO.getProporcao()
                        );
                    }
                } else if (produto.isLoteValidade() && xml.get(i).getnLote() != null) {
                    // Without traceability entries, the single lot fields of the XML item are used
                    // only for lot-controlled items that carry a lot number. Unreadable dates
                    // become null and are caught later by validarLote.
                    produto.setLote(xml.get(i).getnLote());
                    produto.setFabricacao(parseDataXml(xml.get(i).getdFab()));
                    produto.setValidade(parseDataXml(xml.get(i).getdVal()));
                }

                produto.setLocalizacao(produtoVindoDAO.getLocalizacao());
                produto.setCodigoFornecedor(produtoVindoDAO.getCodigoFornecedor());
                // A missing stock quantity is stored as zero.
                produto.setQuantidadeBD(produtoVindoDAO.getQuantidade() == null ?
                        BigDecimal.ZERO : produtoVindoDAO.getQuantidade());
                produto.setCodigoProduto(produtoVindoDAO.getCodigoFabricante());

                // A product flagged for lot control whose lot field is 0 is updated through the
                // DAO while the import is still running.
                if (produtoVindoDAO.getLote() == 0 && produtoVindoDAO.isLoteValidade()) {
                    daoObdeVia.marcarProdutoComoLoteSeNaoEstiver(produtoVindoDAO.getId_produto());
                }
            }

            // The revisions are stored but not confirmed, so validarRevisaoFiscal blocks saving
            // until aplicarRevisaoFiscal runs.
            entEstoqueModel.setRevisoesFiscais(revisoesFiscais);
            return entEstoqueModel;
        }
    }

    /**
     * Replaces each item's tax data with the result of applying its revision to the original XML
     * product, then marks the revision as confirmed.
     */
    public void aplicarRevisaoFiscal(ObdeViaEModel modelo, List<RevisaoFiscalItem> revisoes) {
        if (modelo == null || modelo.getEntradaXML() == null) {
            throw new IllegalArgumentException("Entrada importada nao informada.");
        }

        List<Produto> itensXml = modelo.getEntradaXML().getListProduto();
        List<ItemObdeVia> itensEntrada = modelo.getListaItemObdeVia();
        // The revisions, XML products and entry items must have the same length because they are
        // paired by position.
        if (revisoes == null || revisoes.size() != itensXml.size() || revisoes.size() != itensEntrada.size()) {
            throw new IllegalArgumentException("A revisao fiscal nao corresponde aos itens importados.");
        }

        for (int i = 0; i < revisoes.size(); i++) {
            RevisaoFiscalItem revisao = revisoes.get(i);
            // A revision's number must equal its position plus one, so reordered or missing
            // revisions are rejected.
            if (revisao.getNumeroItem() != i + 1) {
                throw new IllegalArgumentException("A ordem dos itens da revisao fiscal foi alterada.");
            }
            itensEntrada.get(i).setTributo(revisaoFiscalEntradaService.aplicar(itensXml.get(i), revisao));
        }

        modelo.setRevisoesFiscais(revisoes);
        modelo.setRevisaoFiscalConfirmada(true);
    }

    /**
     * For each revision, reads the note CFOP currently applied and attaches the entry CFOPs mapped
     * to it now. A null or empty input returns an empty immutable list.
     */
    public List<RevisaoFiscalItem> recarregarMapeamentosCfop(List<RevisaoFiscalItem> revisoes) throws Exception {
        if (revisoes == null || revisoes.isEmpty()) {
            return List.of();
        }

        List<RevisaoFiscalItem> atualizadas = new ArrayList<>(revisoes.size());
        try (ObdeViaDAO dao = new ObdeViaDAO()) {
            for (RevisaoFiscalItem revisao : revisoes) {
                String cfopNota = revisao.valorAplicado(RevisaoFiscalCampo.CFOP_NOTA);
                atualizadas.add(revisao.atualizarCfopsEntrada(dao.buscarCfopsEntrada(cfopNota)));
            }
        }
        // The result is an unmodifiable copy.
        return List.copyOf(atualizadas);
    }

    /**
     * Only entries created from an XML require a confirmed revision; manual entries have no XML
     * and pass.
     */
    void validarRevisaoFiscal(ObdeViaEModel modelo) {
        if (modelo.getEntradaXML() != null && !modelo.isRevisaoFiscalConfirmada()) {
            throw new IllegalStateException("Confirme a revisao fiscal dos itens importados antes de salvar.");
        }
    }

    /**
     * Every item's tax data is checked through the revision service. Manual items must also have
     * an entry CFOP equal to the one the active mapping gives for their note CFOP.
     */
    void validarDadosFiscaisAplicados(ObdeViaEModel modelo) throws Exception {
        List<ItemObdeVia> manuais = new ArrayList<>();
        for (ItemObdeVia item : modelo.getListaItemObdeVia()) {
            revisaoFiscalEntradaService.validarClassificacaoAplicada(item.getTributo());
            if (item.isEntradaManual()) {
                manuais.add(item);
            }
        }

        // Returns early so no DAO is opened when there are no manual items.
        if (manuais.isEmpty()) {
            return;
        }

        try (ObdeViaDAO dao = new ObdeViaDAO()) {
            for (ItemObdeVia item : manuais) {
                Produto fiscal = item.getTributo();
                String esperado = dao.buscarCfopEntrada(fiscal.getCFOP());
                // A missing mapping fails the same way as a different one.
                if (esperado == null || !esperado.equals(fiscal.getCFOPEntrada())) {
                    throw new IllegalStateException("O CFOP de entrada do produto "
                            + item.getProduto() + " nao corresponde ao mapeamento fiscal ativo.");
                }
            }
        }
    }

    /**
     * Each traceability entry must have a positive quantity, a non-blank lot and both dates.
     * Quantities are summed in XML units and stored on the lots in stock units.
     */
    void carregarLotesImportados(ItemObdeVia item, List<Rastro> rastros,
                                 BigDecimal quantidadeXml, BigDecimal proporcao, String codigoItem) {
        BigDecimal somaXml = BigDecimal.ZERO;
        // A null or zero proportion falls back to 1, matching the quantity conversion in
        // carregarImportacao.
        BigDecimal fator = proporcao == null || proporcao.signum() == 0 ? BigDecimal.ONE : proporcao;
        for (Rastro rastro : rastros) {
            if (rastro == null || rastro.quantidade() == null
                    || rastro.quantidade().compareTo(BigDecimal.ZERO) <= 0
                    || rastro.lote() == null || rastro.lote().isBlank()
                    || rastro.fabricacao() == null || rastro.validade() == null) {
                // Lots added before a failing entry stay on the item, but the exception leaves
                // carregarImportacao so the model is never returned.
                throw new IllegalArgumentException("Rastreabilidade incompleta no item " + codigoItem + ".");
            }
            somaXml = somaXml.add(rastro.quantidade());
            // With proportion 12 and lots of 1 and 1, the XML sum is 2 and the stored lots hold 12
            // and 12. Later, verificandoLoteValidade compares 24 with the converted quantity.
            item.adicionarLoteImportado(new LoteObdeVia(
                    rastro.lote().trim(),
                    rastro.quantidade().multiply(fator),
                    Date.valueOf(rastro.fabricacao()),
                    Date.valueOf(rastro.validade())
            ));
        }

        // compareTo ignores scale, so 2 and 2.00 are equal. A null XML quantity always fails.
        if (quantidadeXml == null || somaXml.compareTo(quantidadeXml) != 0) {
            throw new IllegalArgumentException("A soma das quantidades dos lotes do item "
                    + codigoItem + " (" + somaXml.toPlainString() + ") difere da quantidade comercial do XML ("
                    + (quantidadeXml == null ? "0" : quantidadeXml.toPlainString()) + ").");
        }

        // The item shows the first lot's dates. Its lot text is the single lot, or a count plus
        // all lot numbers, such as "3 lotes: A, B, C".
        LoteObdeVia primeiro = item.getLotesImportados().get(0);
        item.setLote(rastros.size() == 1 ? primeiro.lote()
                : rastros.size() + " lotes: " + rastros.stream()
                .map(Rastro::lote)
                .reduce((a, b) -> a + ", " + b)
                .orElse(""));
        item.setFabricacao(primeiro.fabricacao());
        item.setValidade(primeiro.validade());
    }

    /**
     * Informational lots are loaded as given: null entries are skipped and missing fields stay
     * null, because these lots are never validated.
     */
    void carregarLotesInformativos(ItemObdeVia item, List<Rastro> rastros, BigDecimal proporcao) {
        BigDecimal fator = proporcao == null || proporcao.signum() == 0 ? BigDecimal.ONE : proporcao;
        for (Rastro rastro : rastros) {
            if (rastro == null) {
                continue;
            }
            BigDecimal quantidade = rastro.quantidade() == null ? null : rastro.quantidade().multiply(fator);
            item.adicionarLoteImportado(new LoteObdeVia(
                    rastro.lote(),
                    quantidade,
                    rastro.fabricacao() == null ? null : Date.valueOf(rastro.fabricacao()),
                    rastro.validade() == null ? null : Date.valueOf(rastro.validade())
            ));
        }
        // Summary fields are set only when at least one lot was added.
        if (item.temLotesImportados()) {
            LoteObdeVia primeiro = item.getLotesImportados().get(0);
            item.setLote(item.getLotesImportados().size() == 1 ? primeiro.lote()
                    : item.getLotesImportados().size() + " lotes informados na nota");
            item.setFabricacao(primeiro.fabricacao());
            item.setValidade(primeiro.validade());
        }
    }

    /**
     * Parses the ISO date in the first ten characters, which also accepts a full timestamp.
     * Shorter or malformed text makes parse or substring throw, and null is returned instead.
     */
    private java.util.Date parseDataXml(String data) {
        if (data == null || data.isBlank()) {
            return null;
        }
        try {
            return Date.valueOf(java.time.LocalDate.parse(data.substring(0, 10)));
        } catch (Exception e) {
            return null;
        }
    }

    private void verificandoSeTemRegistro(ObdeViaEModel obdeViaModel) throws Exception {
        if (obdeViaModel.getListaItemObdeVia().size() == 0) {
            throw new Exception("Não há itens para serem cadastrados");
        }
    }

    /**
     * Sums the item totals; a null total makes add throw.
     */
    private BigDecimal somatoriaDosCustoNota(ObservableList<ItemObdeVia> lista) {
        BigDecimal custoT = BigDecimal.ZERO;
        for (ItemObdeVia itemObdeVia : lista) {
            custoT = custoT.add(itemObdeVia.getCustoTotalInformado());
        }
        return custoT;
    }

    /**
     * Multiplies each item's total and unit cost by the same factor. Margin and tax fields are
     * left as they were.
     */
    private void fazerRateioCustoAdd(ObservableList<ItemObdeVia> lista, BigDecimal ajuste) {
        for (ItemObdeVia itemObdeVia : lista) {
            BigDecimal custoTotal = itemObdeVia.getCustoTotalInformado();
            itemObdeVia.setCustoTotalInformado(custoTotal.multiply(ajuste));
            BigDecimal custoUnitario = itemObdeVia.getCustoInformado();
            itemObdeVia.setCustoInformado(custoUnitario.multiply(ajuste));
        }
    }

    /**
     * Spreads the invoice value over the items in proportion to their current totals, with cent
     * rounding. Example: value 100.00 and totals 30 and 60 (sum 90). The first item gets 100 × 30
     * / 90 = 33.333, cut to 33.33. The last gets 100.00 - 33.33 = 66.67.
     */
    private void fazerRateioManual(ObservableList<ItemObdeVia> lista,
                                   BigDecimal valorNotaFiscal,
                                   BigDecimal custoTotalOriginal) {
        BigDecimal valorAlvo = valorNotaFiscal.setScale(2, RoundingMode.HALF_UP);
        BigDecimal valorDistribuido = BigDecimal.ZERO.setScale(2);

        for (int indice = 0; indice < lista.size(); indice++) {
            ItemObdeVia item = lista.get(indice);
            BigDecimal quantidade = item.getQuantidadeInformado();
            // Quantity is checked per item because it is the divisor for the new unit cost.
            if (quantidade == null || quantidade.compareTo(BigDecimal.ZERO) <= 0) {
                throw new IllegalArgumentException("Erro: Quantidade deve ser maior que zero para realizar o rateio.");
            }

            final BigDecimal novoCustoTotal;
            // The last item takes the remainder, so the totals add up exactly to the two-decimal
            // target.
            if (indice == lista.size() - 1) {
                novoCustoTotal = valorAlvo.subtract(valorDistribuido);
            } else {
                // Rounding down on earlier items leaves any leftover cents to the last item.
                novoCustoTotal = valorAlvo
                        .multiply(item.getCustoTotalInformado())
                        .divide(custoTotalOriginal, 2, RoundingMode.DOWN);
                valorDistribuido = valorDistribuido.add(novoCustoTotal);
            }

            // The unit cost is rounded on its own, so unit × quantity may differ from the total by
            // cents: 66.67 / 3 gives 22.22.
            BigDecimal novoCustoUnitario = novoCustoTotal.divide(quantidade, 2, RoundingMode.HALF_UP);
            item.setCustoTotalInformado(novoCustoTotal);
            item.setCustoInformado(novoCustoUnitario);
            recalcularDerivadosRateioManual(item, novoCustoUnitario, novoCustoTotal);
        }
    }

    private void recalcularDerivadosRateioManual(ItemObdeVia item,
                                                 BigDecimal custoUnitario,
                                                 BigDecimal custoTotal) {
        BigDecimal precoInformado = item.getPrecoInformado();
        // A margem nao participa da distribuicao do custo; ela e recalculada
        // a partir do novo custo unitario do item, nunca somada entre os itens.
        if (precoInformado != null) {
            item.setMargemInformado(
                    FuncaoMargem.margemProdutoAtravesPrecoCusto(precoInformado, custoUnitario));
        }

        // Tax unit and line values follow the apportioned cost so the saved tax data agrees with
        // the new costs.
        if (item.getTributo() != null) {
            item.getTributo().setvUnid(custoUnitario);
            item.getTributo().setValorBruto(custoTotal);
            item.getTributo().setvProd(custoTotal);
        }
    }

    /**
     * Compares the sum of item totals with the invoice value and allows a difference of up to 0.50
     * without changing anything.
     */
    private void verificandoCusto(ObdeViaEModel obdeViaModel) throws Exception {
        BigDecimal valorNotaFiscal = obdeViaModel.getValorNotaFiscal();
        BigDecimal custoT = somatoriaDosCustoNota(obdeViaModel.getListaItemObdeVia());

        // A zero invoice value is replaced by the cost sum, so the check always passes in that
        // case.
        if (valorNotaFiscal.compareTo(BigDecimal.ZERO) == 0) {
            obdeViaModel.setValorNotaFiscal(custoT);
            return;
        }

        if (custoT.signum() == 0) {
            throw new Exception("Erro: Custo total zero.");
        }
        if (custoT.compareTo(valorNotaFiscal) != 0) {
            final BigDecimal diferencaValores = valorNotaFiscal.subtract(custoT);
            // With a value of 100.00, costs of 99.60 (difference 0.40) pass, while 99.40
            // (difference 0.60) throw the rateio message.
            if (diferencaValores.abs().compareTo(new BigDecimal("0.50")) == 1) {
                throw new Exception(mensagemExeptionNecessitaRateio + FormatGeral.formatoDinheiro(diferencaValores));
            }
        }
    }

    /**
     * Adjusts item costs so their sum matches the invoice value; does nothing when they are
     * already equal.
     */
    public void fazerRateio(ObdeViaEModel obdeViaModel) {
        final BigDecimal valorNotaFiscal = obdeViaModel.getValorNotaFiscal();
        final BigDecimal custoT = somatoriaDosCustoNota(obdeViaModel.getListaItemObdeVia());
        if (custoT.compareTo(valorNotaFiscal) != 0) {
            // Only when every item is manual are costs redistributed with cent rounding. Otherwise
            // all costs are scaled by one factor. An empty list counts as all manual and then
            // fails on the zero-cost check.
            boolean entradaManual = obdeViaModel.getListaItemObdeVia().stream()
                    .allMatch(ItemObdeVia::isEntradaManual);
            if (entradaManual) {
                if (custoT.signum() == 0) {
                    throw new IllegalArgumentException("Erro: Custo total zero.");
                }
                fazerRateioManual(
                        obdeViaModel.getListaItemObdeVia(),
                        valorNotaFiscal,
                        custoT
                );
            } else {
                // Factor example: value 100 and costs 80 give 1.25, so a total of 40 becomes 50. A
                // zero cost sum makes divide throw ArithmeticException here.
                BigDecimal ajuste = valorNotaFiscal.divide(custoT, MathContext.DECIMAL32);
                fazerRateioCustoAdd(obdeViaModel.getListaItemObdeVia(), ajuste);
            }
        }
    }

    /**
     * Collects every item with a negative margin before throwing, each written as its 1-based
     * position padded to three digits and its name, such as "002 - name".
     */
    void verificandoMargemNegativa(ObservableList<ItemObdeVia> lista) throws Exception {
        StringBuilder produtosNegativos = new StringBuilder();

        for (int indice = 0; indice < lista.size(); indice++) {
            ItemObdeVia itemObdeVia = lista.get(indice);
            BigDecimal margem = itemObdeVia.getMargemInformado();

            if (margem != null && margem.compareTo(BigDecimal.ZERO) < 0) {
                if (!produtosNegativos.isEmpty()) {
                    produtosNegativos.append('\n');
                }
                produtosNegativos.append(String.format("%03d - %s", indice + 1, itemObdeVia.getProduto()));
            }
        }

        if (!produtosNegativos.isEmpty()) {
            throw new Exception("ERRO: Produtos com margem negativa:\n" + produtosNegativos);
        }
    }

    /**
     * Checks lot-controlled items only. Imported lots are validated one by one and must add up to
     * the converted entry quantity; other items must have their single lot filled in.
     */
    private void verificandoLoteValidade(ObservableList<ItemObdeVia> lista) throws Exception {
        for (ItemObdeVia itemObdeVia : lista) {
            if (itemObdeVia.isLoteValidade()) {
                if (itemObdeVia.temLotesImportados()) {
                    BigDecimal soma = BigDecimal.ZERO;
                    for (LoteObdeVia lote : itemObdeVia.getLotesImportados()) {
                        validarLote(lote.lote(), lote.fabricacao(), lote.validade(),
                                itemObdeVia.getProduto());
                        // A lot with no quantity counts as zero in the sum.
                        soma = soma.add(lote.quantidade() == null ? BigDecimal.ZERO : lote.quantidade());
                    }
                    if (soma.compareTo(itemObdeVia.getQuantidadeInformado()) != 0) {
                        throw new Exception("A soma dos lotes difere da quantidade de entrada do produto:\n"
                                + itemObdeVia.getProduto());
                    }
                    // Items with imported lots skip the single-lot check.
                    continue;
                }
                validarLote(itemObdeVia.getLote(), itemObdeVia.getFabricacao(),
                        itemObdeVia.getValidade(), itemObdeVia.getProduto());
            }
        }
    }

    /**
     * Fabrication on the same day as expiry is allowed. Expiry is compared by calendar date in the
     * America/Sao_Paulo zone, so a lot that expires today is still accepted.
     */
    private void validarLote(String lote, java.util.Date fabricacao, java.util.Date validade,
                             String produto) throws Exception {
        if(textoOuVazio(lote).isEmpty() || fabricacao == null || validade == null) {
            throw new Exception("Informe os lotes e as validades do produto:\n" + produto);
        }
        if (fabricacao.after(validade)) {
            throw new Exception("A data de fabricacao nao pode ser posterior a validade do produto:\n"
                    + produto);
        }
        java.time.LocalDate dataValidade = java.time.Instant.ofEpochMilli(validade.getTime())
                .atZone(java.time.ZoneId.of("America/Sao_Paulo"))
                .toLocalDate();
        java.time.LocalDate hoje = java.time.LocalDate.now(java.time.ZoneId.of("America/Sao_Paulo"));
        if (dataValidade.isBefore(hoje)) {
            throw new Exception("Nao e permitido dar entrada em lote vencido do produto:\n" + produto);
        }
    }

    /**
     * Applies only to items whose LORLANEX class is above zero. Such items need lot control and a
     * code whose format depends on the LORLANEX type.
     */
    void verificandoRequisitosLorlanex(List<ItemObdeVia> lista) throws Exception {
        for (ItemObdeVia item : lista) {
            if (item.getClasseLorlanex() <= 0) {
                continue;
            }
            if (!item.isLoteValidade()) {
                throw new Exception("Produto controlado exige controle de lote e validade: " + item.getProduto());
            }
            String codigo = somenteDigitos(item.getCodigoAnvisa());
            // For type 0, the digits-only code must be 13 or 14 digits long and start with 1.
            if (item.getTipoLorlanex() == 0 && !codigo.matches("1\\d{12,13}")) {
                throw new Exception("Produto controlado exige registro MS válido de 13 ou 14 dígitos: "
                        + item.getProduto());
            }
            if (item.getTipoLorlanex() == 1 && !codigo.matches("\\d{5}")) {
                throw new Exception("Insumo controlado exige código DCB de 5 dígitos: " + item.getProduto());
            }
            // Types other than 0 and 1 fail none of the checks above, so they are rejected here.
            if (item.getTipoLorlanex() != 0 && item.getTipoLorlanex() != 1) {
                throw new Exception("Tipo LORLANEX inválido no cadastro do produto: " + item.getProduto());
            }
        }
    }

    /**
     * The note's code wins when valid, then the registered one. If neither is valid, the note's
     * digits are kept (possibly empty), and verificandoRequisitosLorlanex rejects them for controlled
     * items.
     */
    private String codigoAnvisaEntrada(int tipoLorlanex, String cadastro, String nota) {
        String codigoNota = somenteDigitos(nota);
        if (codigoLorlanexValido(tipoLorlanex, codigoNota)) {
            return codigoNota;
        }
        String codigoCadastro = somenteDigitos(cadastro);
        if (codigoLorlanexValido(tipoLorlanex, codigoCadastro)) {
            return codigoCadastro;
        }
        return codigoNota;
    }

    /**
     * Any type other than 0 or 1 is never valid, so codigoAnvisaEntrada then falls back to the
     * note's digits.
     */
    private boolean codigoLorlanexValido(int tipoLorlanex, String codigo) {
        return tipoLorlanex == 0
                ? codigo.matches("1\\d{12,13}")
                : tipoLorlanex == 1 && codigo.matches("\\d{5}");
    }

    private String somenteDigitos(String valor) {
        // Strips everything but digits, so "1.2345-6" becomes "123456"; null becomes an empty
        // string.
        return valor == null ? "" : valor.replaceAll("[^0-9]", "");
    }

    private String textoOuVazio(Object objeto) {
        return objeto == null ? "" : objeto.toString();
    }

    private BigDecimal nzDiv(BigDecimal valor, BigDecimal divisor) {
        // A null value, null divisor or zero divisor gives zero, so a missing tax or charge field
        // adds nothing to the cost.
        return valor == null || divisor == null || divisor.compareTo(BigDecimal.ZERO) == 0
                ? BigDecimal.ZERO
                : valor.divide(divisor, MathContext.DECIMAL32);
    }

    /**
     * Unit price plus the per-unit share of each added tax and charge, minus the per-unit discount
     * and returned IPI. Example: price 10, quantity 4, IPI 8 and discount 4 give 10 + 2 - 1 = 11.
     */
    BigDecimal calcularCustoBrutoUnitario(Produto produto) {
        BigDecimal quantidade = produto == null ? null : produto.getQuantidade();
        // A positive quantity is required because every charge is divided by it.
        if (quantidade == null || quantidade.signum() <= 0) {
            throw new IllegalArgumentException(
                    "A quantidade comercial do item do XML deve ser maior que zero.");
        }

        BigDecimal precoUnitario = produto.getPrecoUnitario() == null
                ? BigDecimal.ZERO
                : produto.getPrecoUnitario();

        return precoUnitario
                .add(nzDiv(produto.getvICMSST(), quantidade))
                .add(nzDiv(produto.getvIPI(), quantidade))
                .add(nzDiv(produto.getvII(), quantidade))
                .add(nzDiv(produto.getvFCPST(), quantidade))
                .add(nzDiv(produto.getvOutro(), quantidade))
                .add(nzDiv(produto.getvFrete(), quantidade))
                .add(nzDiv(produto.getvSeg(), quantidade))
                .subtract(nzDiv(produto.getvDesc(), quantidade))
                .subtract(nzDiv(produto.getvIPIDevol(), quantidade));
    }

    private void salvarBD(ObdeViaEModel modelo) throws Exception{
        insertDAO.inserirEntrada(modelo);
    }

    public ItemObdeVia atualizarProporcaoProduto(int idFornecedor, ItemObdeVia item,
                                                        BigDecimal novaProporcao) throws Exception{
        return insertDAO.atualizarProporcaoProdutoDAO(idFornecedor, item, novaProporcao);
    }

    /**
     * An id of 0 is treated as "no product chosen".
     */
    public void verificaSeOProdutoSeProdutoEstaSelecionado(ItemObdeVia itemSelecionado) throws Exception{
        if(itemSelecionado==null || itemSelecionado.getIdProduto() == 0){
            throw new Exception("ERRO: Pesquise o produto");
        }
    }

    public void verificaSeOProdutoJaEstaNaTabela(ObdeViaEModel obdeViaEModel,
                                                 ItemObdeVia itemSelecionado) throws Exception{
        if(itemSelecionado==null){
            throw new Exception("ERRO: Pesquise o produto");
        }else{
            int idProduto = itemSelecionado.getIdProduto();
        }
        ObservableList<ItemObdeVia> lista = obdeViaEModel.getListaItemObdeVia();
        for (ItemObdeVia itemObdeVia : lista){
            // Duplicates are detected by product id only, so the same product cannot be added
            // twice to one entry.
            if(itemObdeVia.getIdProduto() == itemSelecionado.getIdProduto()){
                throw new Exception("ERRO: Produto já foi add na tabela.");
            }
        }
    }

    public void verificaSeOCustoMaiorPreco(BigDecimal custoUni, BigDecimal precoVenda) throws Exception{
        // Nothing is checked when either value is null, and a cost equal to the price is allowed.
        if(custoUni!=null && precoVenda!=null){
            if(custoUni.compareTo(precoVenda)>0){
                throw new Exception("Custo maior que o preço de venda.");
            }
        }
    }

}
