/*
 * Finalizes, updates or saves sales carts as orders or quotes. Each run checks stock against the
 * cart's quantities, may ask to add a service fee, builds an XML print document with XStream and
 * writes everything through a DAO in one transaction. The public finalizar and faturar work on a
 * clone of the cart and choose creation, quote update or order update from the pedido id and the
 * orcamento flag. They then take stock out, optionally invoice and commit, and copy the id and XML
 * back to the caller's cart. Stock warnings and the client and seller prompt flags are kept in
 * fields between calls.
 */
package pdv.painel.service;

import norvotor.ui.metodos.FormatGeral;

import cadastro.informarcliente.legacy.InformarCliente;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.StaxDriver;

import core.carrinho.model.Carrinho;
import core.carrinho.model.Cliente;
import core.carrinho.model.ListProd;
import core.model.AppContext;
import core.model.SessaoAplicacao;
import core.model.TipoRamoAtividade;
import core.permissao.ParametrosImpressora;
import core.permissao.Permissao;

import fiscal.xml.cupom.CFe;
import fiscal.xml.cupom.Dest;
import fiscal.xml.cupom.Det;
import fiscal.xml.cupom.Emit;
import fiscal.xml.cupom.Ide;
import fiscal.xml.cupom.InfCFe;
import fiscal.xml.cupom.Pgto;
import fiscal.xml.cupom.Prod;
import fiscal.xml.cupom.Total;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Predicate;

import pdv.BotaoClicado;
import pdv.welvivio.service.PedidoFinalizadoOutboxService;
import pdv.painel.dao.PainelLadoVendaProdutoDAO;
import pdv.pedido.service.CabecalhoPedidoXmlService;

public class PainelLadoVendaProdutoService {

    /**
     * Receives the confirmation question text and returns true to apply the service fee; it is
     * only consulted in verificarTxServico.
     */
    private final Predicate<String> confirmarTaxaServico;
    /**
     * A new DAO is created at the start of each finalizar or orcamento call and shared by the
     * private steps of that call; it is set to null after a rollback caused by a refused step.
     */
    private PainelLadoVendaProdutoDAO dao;
    /**
     * Per-product running totals used by the stock checks; both check methods replace it with a
     * new cart at the start of each check.
     */
    private Carrinho carrinhoCompararQt;
    /**
     * Set after the optional client prompt has been shown once, so the next finalization attempt
     * skips that prompt; mandatory prompts ignore it.
     */
    private boolean notificacaoCliente;
    private boolean notificacaoVendedor;
    private String xmlCozinha;
    private String xmlConfimacao;
    /**
     * Accumulated stock warnings; finalizar clears it at the start, orcamento does not touch it.
     */
    private String avisoEstoque;

    public PainelLadoVendaProdutoService() {
        // With this predicate any service fee question throws, so a restaurant order with a
        // positive fixed surcharge and fee-flagged items fails and finalizar rolls back and
        // rethrows.
        this(mensagem -> { throw new IllegalStateException("Não foi possível confirmar a taxa de serviço. Reabra o PDV e tente novamente."); });
    }

    public PainelLadoVendaProdutoService(Predicate<String> confirmarTaxaServico) {
        // A null predicate is rejected here rather than when the fee question is asked.
        this.confirmarTaxaServico = Objects.requireNonNull(confirmarTaxaServico);
    }
    /**
     * Timestamp pattern printed in the document: day/month/year and 24-hour time with seconds.
     */
    private static final DateTimeFormatter DATA_HORA_IMPRESSAO =
            DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm:ss");
    /**
     * Called only after a successful commit in finalizar, never from orcamento.
     */
    private final PedidoFinalizadoOutboxService pedidoFinalizadoOutboxService =
            new PedidoFinalizadoOutboxService();

    /**
     * Read-once: returns the pending warning and clears it, so a second call returns null until a
     * new warning is recorded.
     */
    public String consumirAvisoEstoque() {
        String aviso = avisoEstoque;
        avisoEstoque = null;
        return aviso;
    }

    /**
     * Lets the caller mark the optional client prompt as already shown, so atualizaOrcamento skips
     * it.
     */
    public void marcarClienteSolicitado() {
        notificacaoCliente = true;
    }

    public void marcarVendedorSolicitado() {
        notificacaoVendedor = true;
    }

    /**
     * Resets both flags so the optional client and seller prompts can be shown again on the next
     * quote finalization.
     */
    public void limparNotificacoesFinalizacao() {
        notificacaoCliente = false;
        notificacaoVendedor = false;
    }

    /**
     * The first message replaces a null or blank value. Later messages are appended on a new line
     * unless their text is already contained, so the same missing product is reported once.
     */
    private void registrarAvisoEstoque(String mensagem) {
        if (avisoEstoque == null || avisoEstoque.isBlank()) {
            avisoEstoque = mensagem;
            return;
        }
        if (!avisoEstoque.contains(mensagem)) {
            avisoEstoque = avisoEstoque + "\n" + mensagem;
        }
    }

    /**
     * Runs the stock check first, which can throw. If the DAO reports the order as already
     * invoiced, it resets the quick sale and returns false so finalizar rolls back.
     */
    private boolean atualizaPedido(Carrinho carrinho) throws Exception {
        verificarQuantidadeDosProdutosPorPedido(carrinho);
        if (dao.pedidoJaFaturado(carrinho.getIdPedido(), 2)) {
            resetVendaRapida();
            return false;
        }
        // The XML is built and verified before estornarProduto and rebrirPedido, so a missing
        // document throws before any stock is reversed.
        carrinho.setXMLCupom(criarXmlPedido(carrinho, carrinho.getIdPedido()));
        garantirXmlGerado(carrinho.getXMLCupom());
        xmlCozinha = criarXMLCozinha(carrinho.getIdPedido());
        xmlConfimacao = criarXMLConfirmacaoItem(carrinho.getIdPedido());
        // The existing order's stock is reversed here, and finalizar later applies saidaEstoque
        // with the new quantities.
        dao.estornarProduto(carrinho);
        dao.rebrirPedido(carrinho);
        return true;
    }

    private String criarXMLCozinha(int id_pedido) {
        return "";
    }

    private String criarXMLConfirmacaoItem(int id_pedido) {
        return "";
    }

    private void imprimindoOrcamento() {
    }

    /**
     * For each unmarked item, scans comparison entries with the same product id. If stock minus
     * (entry qty + item qty) is at least zero, it adds the quantity to the entry, marks the item
     * and stops scanning. Otherwise it blocks or warns and keeps scanning. Items still unmarked
     * are checked on their own stock. Example: entry stock 5, qty 3; an item with qty 2 gives
     * 5−5=0 and is accepted. With qty 3 it gives −1 and a warning, then its own check 5−3=2 adds
     * it as a separate entry.
     */
    private void verificarQuantidadeDosProdutosPorPedido(Carrinho carrinho) throws Exception {
        if (Permissao.isPermAvisoNegativo() || Permissao.isPermSemEstoque()) {
            prepararComparacaoPedido(carrinho);
            for (int i = 0; i < carrinho.listProdSize(); i++) {
                if (!carrinho.getListProd(i).isProdEstaNaListaDeCompararQt()) {
                    for (int j = 0; j < carrinhoCompararQt.listProdSize(); j++) {
                        if (carrinhoCompararQt.getListProd(j).getIdProduto() == carrinho.getListProd(i).getIdProduto()) {
                            BigDecimal qtTotalPorProduto = serForNullZero(carrinhoCompararQt.getListProd(j).getQuantidade()).add(serForNullZero(carrinho.getListProd(i).getQuantidade()));
                            // compareTo returning anything but −1 means the remaining stock is
                            // zero or positive.
                            if (serForNullZero(carrinhoCompararQt.getListProd(j).getEstoqueAtual()).subtract(qtTotalPorProduto).compareTo(BigDecimal.ZERO) != -1) {
                                carrinhoCompararQt.getListProd(j).setQuantidade(qtTotalPorProduto);
                                carrinho.getListProd(i).setProdEstaNaListaDeCompararQt(true);
                                break;
                            }
                            //PRODUTO SEM ESTOQUE
                            if (Permissao.isPermSemEstoque()) {
                                throw new Exception("O Produto " + carrinhoCompararQt.getListProd(j).getProduto() + " está sem estoque. \nVenda bloqueada pelo administrador!");
                            }
                            registrarAvisoEstoque("O Produto " + carrinhoCompararQt.getListProd(j).getProduto() + " está sem estoque.");
                        }
                    }
                }
                // Reached when no matching entry had room or none existed; the item's stock is
                // then compared with its quantity alone.
                if (!carrinho.getListProd(i).isProdEstaNaListaDeCompararQt()) {
                    //PRODUTO SEM ESTOQUE
                    if (serForNullZero(carrinho.getListProd(i).getEstoqueAtual()).subtract(serForNullZero(carrinho.getListProd(i).getQuantidade())).compareTo(BigDecimal.ZERO) == -1) {
                        if (Permissao.isPermSemEstoque()) {
                            throw new Exception("O Produto " + carrinho.getListProd(i).getProduto() + " está sem estoque. \nVenda bloqueada pelo administrador!");
                        }
                        registrarAvisoEstoque("O Produto " + carrinho.getListProd(i).getProduto() + " está sem estoque.");
                    } else {
                        addProdNaListaDeCompararQuantidade(carrinho.getListProd(i), true);
                        carrinho.getListProd(i).setProdEstaNaListaDeCompararQt(true);
                    }
                }
            }
        }
    }

    /**
     * Seeds the comparison cart only with items already marked by an earlier check, summing
     * quantities per product id; unmarked items are left to the caller's loop.
     */
    private void prepararComparacaoPedido(Carrinho carrinho) {
        carrinhoCompararQt = new Carrinho();
        for (int i = 0; i < carrinho.listProdSize(); i++) {
            ListProd item = carrinho.getListProd(i);
            if (item.isProdEstaNaListaDeCompararQt()) {
                adicionarOuSomarComparacao(item);
            }
        }
    }

    private void adicionarOuSomarComparacao(ListProd produto) {
        for (int i = 0; i < carrinhoCompararQt.listProdSize(); i++) {
            ListProd existente = carrinhoCompararQt.getListProd(i);
            if (existente.getIdProduto() == produto.getIdProduto()) {
                existente.setQuantidade(serForNullZero(existente.getQuantidade()).add(serForNullZero(produto.getQuantidade())));
                return;
            }
        }
        addProdNaListaDeCompararQuantidade(produto, true);
    }

    /**
     * Builds a new ListProd, so later quantity totals change the comparison entry and not the cart
     * item; a null quantity or stock becomes zero. Every caller passes true for the flag.
     */
    private void addProdNaListaDeCompararQuantidade(ListProd produto, boolean prodEstavaNaLista) {
        ListProd prod = new ListProd();
        prod.setEstoqueAtual(serForNullZero(produto.getEstoqueAtual()));
        prod.setIdProduto(produto.getIdProduto());
        prod.setProduto(produto.getProduto());
        prod.setQuantidade(serForNullZero(produto.getQuantidade()));
        prod.setProdEstaNaListaDeCompararQt(prodEstavaNaLista);
        carrinhoCompararQt.addListaProdutoVend(prod);
    }

    /**
     * The invoiced check comes before the stock check here, the reverse of atualizaPedido.
     * Optional prompts return false once and set their flag, so a second attempt passes. Mandatory
     * prompts return false every time until a client id other than 0 or a seller is set.
     */
    private boolean atualizaOrcamento(Carrinho carrinho) throws Exception {
        if (dao.pedidoJaFaturado(carrinho.getIdPedido(), 1)) {
            resetVendaRapida();
            return false;
        }
        verificarQuantidadeDosProdutosOrcamentoEAoCriarPedido(carrinho);
        if (Permissao.isPermSolicitarCliente() && !notificacaoCliente && carrinho.getCliente().getIdCliente() == 0) {
            informarCliente(InformarCliente.Pesquisa.ClIENTE, BotaoClicado.FINALIZAR);
            notificacaoCliente = true;
            return false;
        }
        if (Permissao.isPermSolicitarVendedor() && !notificacaoVendedor && !carrinho.getVendedor().isIdVendedor()) {
            informarVendedor("INFORME O VENDEDOR", BotaoClicado.FINALIZAR);
            notificacaoVendedor = true;
            return false;
        }
        if (Permissao.isPermSolicitarClienteObrigatorio() && carrinho.getCliente().getIdCliente() == 0) {
            informarCliente(InformarCliente.Pesquisa.ClIENTE, BotaoClicado.FINALIZAR);
            return false;
        }
        if (Permissao.isPermSolicitarVendedorObrigatorio() && !carrinho.getVendedor().isIdVendedor()) {
            informarVendedor("INFORME O VENDEDOR, CAMPO OBRIGATÓRIO.", BotaoClicado.FINALIZAR);
            return false;
        }
        // The quote is updated only after all prompts pass, with the XML verified first.
        carrinho.setXMLCupom(criarXmlPedido(carrinho, carrinho.getIdPedido()));
        garantirXmlGerado(carrinho.getXMLCupom());
        dao.fazerUpdatePedido(carrinho);
        return true;
    }

    /**
     * A new order is checked for stock, then for the service fee, which applies only to
     * restaurants whose fixed surcharge is greater than zero. The XML is built after gerarPedido,
     * from whatever id the cart then holds, and stored with atualizarXmlPedido.
     */
    private boolean criarPedido(Carrinho carrinho) throws Exception {
        verificarQuantidadeDosProdutosOrcamentoEAoCriarPedido(carrinho);
        if (notificacao(InformarCliente.Pesquisa.ClIENTE, BotaoClicado.FINALIZAR)) {
            return false;
        }
        if (AppContext.tipoRamoAtividade == TipoRamoAtividade.RESTAURANTE && Permissao.getFixaAcres() != null && Permissao.getFixaAcres().compareTo(BigDecimal.ZERO) == 1) {
            verificarTxServico(carrinho);
        }
        dao.gerarPedido(carrinho);
        carrinho.setXMLCupom(criarXmlPedido(carrinho, carrinho.getIdPedido()));
        garantirXmlGerado(carrinho.getXMLCupom());
        dao.atualizarXmlPedido(carrinho.getIdPedido(), carrinho.getXMLCupom());
        return true;
    }

    private String criarXML(int id_Pedido) {
        return "";
    }

    public void setCliente() {
    }

    public void setClientePJ() {
    }

    public void setCliente(String valor) {
    }

    public void setClientePJ(String valor) {
    }

    public void informarVendedor(String mensagem, BotaoClicado botao) {
    }

    private void informarCliente(InformarCliente.Pesquisa retorno, BotaoClicado botao) {
    }

    public void resetVendaRapida() {
    }

    /**
     * Each fee-flagged item contributes precoTotal × fixed surcharge, rounded to 2 decimals with
     * HALF_EVEN. Example: 45.50 × 0.10 = 4.55, so two such items total 9.10. The question is asked
     * only when the total is positive. If confirmed, each item's fee is recomputed the same way
     * and stored as descAcrescReal; if declined, nothing changes and the order still proceeds.
     */
    private void verificarTxServico(Carrinho carrinho) {
        BigDecimal valorTotalAcresc = BigDecimal.ZERO;
        for (ListProd prod : carrinho.getListProd()) {
            if (prod.isTxServico()) {
                valorTotalAcresc = valorTotalAcresc.add(
                        serForNullZero(prod.getPrecoTotal()).multiply(Permissao.getFixaAcres()).setScale(2, RoundingMode.HALF_EVEN)
                );
            }
        }
        if (valorTotalAcresc.compareTo(BigDecimal.ZERO) == 1 && confirmarTaxaServico.test("Deseja adicionar a taxa de servico " + FormatGeral.formatDinheiro().format(valorTotalAcresc) + " no pedido?")) {
            for (ListProd prod : carrinho.getListProd()) {
                if (prod.isTxServico()) {
                    BigDecimal valorAcrescProd = serForNullZero(prod.getPrecoTotal()).multiply(Permissao.getFixaAcres()).setScale(2, RoundingMode.HALF_EVEN);
                    prod.setDescAcrescReal(valorAcrescProd);
                }
            }
        }
    }

    /**
     * Treats a missing quantity, stock or price as zero, so arithmetic never meets null.
     */
    private BigDecimal serForNullZero(BigDecimal v) {
        return v == null ? BigDecimal.ZERO : v;
    }

    /**
     * Same copy as addProdNaListaDeCompararQuantidade, but returns the entry instead of adding it,
     * with the flag chosen by the caller.
     */
    private ListProd clonarParaComparacao(ListProd p, boolean marcado) {
        ListProd n = new ListProd();
        n.setIdProduto(p.getIdProduto());
        n.setProduto(p.getProduto());
        n.setQuantidade(serForNullZero(p.getQuantidade()));
        n.setEstoqueAtual(serForNullZero(p.getEstoqueAtual()));
        n.setProdEstaNaListaDeCompararQt(marcado);
        return n;
    }

    /**
     * Groups lines by product id, keyed as text in first-seen order, keeping the first line's
     * stock and summing quantities. It then lists every product whose stock minus total is
     * negative in one combined message. Example: stock 4 with lines of qty 3 and 2 gives 5, a
     * balance of −1, and "Sem estoque para: A." The method throws when sales without stock are
     * blocked and otherwise only warns.
     */
    private void verificarQuantidadeDosProdutosOrcamentoEAoCriarPedido(Carrinho carrinho) throws Exception {
        if (!Permissao.isPermAvisoNegativo() && !Permissao.isPermSemEstoque()) {
            return;
        }
        Map<String, ListProd> agregado = new LinkedHashMap<>();
        for (int i = 0; i < carrinho.listProdSize(); i++) {
            ListProd p = carrinho.getListProd(i);
            String id = "" + p.getIdProduto();
            ListProd acc = agregado.get(id);
            if (acc == null) {
                acc = clonarParaComparacao(p, false);
                agregado.put(id, acc);
            } else {
                acc.setQuantidade(serForNullZero(p.getQuantidade()).add(serForNullZero(acc.getQuantidade())));
            }
        }
        // The comparison cart is replaced with the aggregated entries, all unmarked.
        carrinhoCompararQt = new Carrinho();
        for (ListProd lp : agregado.values()) {
            carrinhoCompararQt.addListaProdutoVend(lp);
        }
        List<String> faltas = new ArrayList<>();
        for (int i = 0; i < carrinhoCompararQt.listProdSize(); i++) {
            ListProd lp = carrinhoCompararQt.getListProd(i);
            BigDecimal saldo = serForNullZero(lp.getEstoqueAtual()).subtract(serForNullZero(lp.getQuantidade()));
            if (saldo.compareTo(BigDecimal.ZERO) < 0) {
                faltas.add(lp.getProduto());
            }
        }
        if (!faltas.isEmpty()) {
            String msg = "Sem estoque para: " + String.join(", ", faltas) + ".";
            if (Permissao.isPermSemEstoque()) {
                throw new Exception(msg + " Venda bloqueada pelo administrador!");
            }
            registrarAvisoEstoque(msg);
        }
    }

    /**
     * Finalizes without invoicing.
     */
    public boolean finalizar(Carrinho carrinhoI) throws Exception {
        return finalizar(carrinhoI, false);
    }

    /**
     * Grava o pedido como finalizar e, na mesma transação, o registra faturado com os pagamentos
     * do carrinho (que o clone não leva).
     */
    public boolean faturar(Carrinho carrinhoI) throws Exception {
        return finalizar(carrinhoI, true);
    }

    /**
     * Works on a clone, so a refused or failed run leaves the caller's cart unchanged apart from
     * what faturarPedido receives. An empty cart returns false before any DAO is created.
     */
    private boolean finalizar(Carrinho carrinhoI, boolean faturar) throws Exception {
        avisoEstoque = null;
        if (!Permissao.isPermVender()) {
            throw new Exception("Acesso bloqueado pelo administrador!");
        }
        Carrinho carrinho = carrinhoI.clone();
        if (carrinho.listProdSize() == 0) {
            return false;
        }
        try {
            dao = new PainelLadoVendaProdutoDAO();
            // A null id means a new order; otherwise the orcamento flag chooses between updating a
            // quote and updating an order. A false from any branch rolls back and returns false.
            if (carrinho.getIdPedido() == null) {
                if (!criarPedido(carrinho)) {
                    dao.Rollback();
                    dao = null;
                    return false;
                }
            } else if (carrinho.isOrcamento()) {
                if (!atualizaOrcamento(carrinho)) {
                    dao.Rollback();
                    dao = null;
                    return false;
                }
            } else {
                if (!atualizaPedido(carrinho)) {
                    dao.Rollback();
                    dao = null;
                    return false;
                }
            }
            // Stock exit and the optional invoicing run in the same transaction as the branch's
            // writes; invoicing receives the original cart.
            dao.saidaEstoque(carrinho);
            if (faturar) {
                dao.faturarPedido(carrinho.getIdPedido(), carrinhoI);
            }
            dao.Commit();
            // Only after the commit are the id and XML copied back and the order handed to the
            // outbox service.
            copyBack(carrinhoI, carrinho);
            pedidoFinalizadoOutboxService.enfileirarSePossivel(carrinho.getIdPedido());
            return true;
        } catch (Exception e) {
            if (dao != null) {
                dao.Rollback();
            }
            throw e;
        }
    }

    /**
     * Saves a quote without the sale permission check or the stock checks.
     */
    public boolean orcamento(Carrinho carrinhoI) throws Exception {
        Carrinho carrinho = carrinhoI.clone();
        if (carrinho.listProdSize() == 0) {
            return false;
        }
        try {
            dao = new PainelLadoVendaProdutoDAO();
            // The XML is built twice. The first build, possibly without an id, satisfies the check
            // before salvarOrcamento. The second uses the id the cart holds after saving and is
            // the one stored with atualizarXmlPedido.
            carrinho.setXMLCupom(criarXmlOrcamento(carrinho, carrinho.getIdPedido()));
            garantirXmlGerado(carrinho.getXMLCupom());
            dao.salvarOrcamento(carrinho);
            carrinho.setXMLCupom(criarXmlOrcamento(carrinho, carrinho.getIdPedido()));
            garantirXmlGerado(carrinho.getXMLCupom());
            dao.atualizarXmlPedido(carrinho.getIdPedido(), carrinho.getXMLCupom());
            dao.Commit();
            copyBack(carrinhoI, carrinho);
            return true;
        } catch (Exception e) {
            if (dao != null) {
                dao.Rollback();
            }
            throw e;
        }
    }

    /**
     * Restaurants always print "COMANDA"; other businesses use the configured quote title.
     */
    private String criarXmlOrcamento(Carrinho carrinho, Integer idPedido) {
        return criarXmlDocumento(carrinho, idPedido,
                AppContext.tipoRamoAtividade == TipoRamoAtividade.RESTAURANTE
                        ? "COMANDA"
                        : Permissao.getTituloOrcamento());
    }

    String criarXmlPedido(Carrinho carrinho, Integer idPedido) {
        return criarXmlDocumento(carrinho, idPedido,
                AppContext.tipoRamoAtividade == TipoRamoAtividade.RESTAURANTE
                        ? "COMANDA"
                        : "PEDIDO");
    }

    /**
     * Builds the CFe tree: the header from CabecalhoPedidoXmlService with the title, a dest from
     * the client, one det per item, an empty total and a pgto with the cart totals, plus the order
     * and print information, then serializes it with XStream.
     */
    private String criarXmlDocumento(Carrinho carrinho, Integer idPedido, String titulo) {
        CFe cfe = new CFe();

        InfCFe infCFe = new InfCFe();
        cfe.addInfCFe(infCFe);

        Emit emit = CabecalhoPedidoXmlService.criarEmit(titulo);

        infCFe.addEmit(emit);

        // A null client becomes an empty Cliente, so the CPF, name and address fields fall back to
        // empty text.
        Cliente cliente = carrinho.getCliente() == null
                ? new Cliente()
                : carrinho.getCliente();
        Dest dest = new Dest();
        dest.setCPF(texto(cliente.getCPF()));
        dest.setxNome(texto(cliente.getNomeCliente()));
        if (ParametrosImpressora.isEndereco()) {
            dest.setxEndereco(texto(cliente.getEnderecoCliente()));
        }
        infCFe.addDest(dest);

        for (int j = 0; j < carrinho.listProdSize(); j++) {
            ListProd item = carrinho.getListProd(j);

            Det det = new Det();
            // Items are numbered from 1 in cart order.
            det.setnItem(String.valueOf(j + 1));
            infCFe.addIde(det);

            Prod prod = new Prod();
            det.addProd(prod);

            // The printed code is the barcode or the product code, depending on the printer
            // setting.
            prod.setcProd(ParametrosImpressora.isCodBarras()
                    ? texto(item.getCodBarras())
                    : texto(item.getCodProduto()));
            prod.setTituloAcres(texto(Permissao.getTituloAcrescimo()));
            prod.setxProd(texto(item.getProduto()));
            prod.setqCom(String.valueOf(item.getQuantidade()));
            prod.setvUnCom(String.valueOf(item.getPrecoUni()));
            prod.setuCom(texto(item.getUnComerc()));
            prod.setvTotal(String.valueOf(item.getPrecoTotal()));
            if (!texto(item.getObservacao()).isBlank()) {
                prod.setObs(texto(item.getObservacao()));
            }
            // Discount and extra values are printed only when positive, and the net value only
            // when at least one of them is.
            if (ParametrosImpressora.isExibirDescontoPorItem()) {
                if (maiorQueZero(item.getDesc())) {
                    prod.setvDesc(String.valueOf(item.getDesc()));
                }
                if (maiorQueZero(item.getAcresc())) {
                    prod.setvOutro(String.valueOf(item.getAcresc()));
                }
                if (maiorQueZero(item.getDesc()) || maiorQueZero(item.getAcresc())) {
                    prod.setvLiquido(String.valueOf(item.getValorLiquido()));
                }
            }
        }

        Total total = new Total();
        infCFe.addTotal(total);

        Pgto pgto = new Pgto();
        infCFe.addPgto(pgto);
        pgto.setTituloAcres(texto(Permissao.getTituloAcrescimo()));
        pgto.setvTotal(String.valueOf(carrinho.getValorLiquido()));
        if (maiorQueZero(carrinho.getAcrescimo())) {
            pgto.setvAcrescimo(String.valueOf(carrinho.getAcrescimo()));
        }
        if (maiorQueZero(carrinho.getDesconto())) {
            pgto.setvDesconto(String.valueOf(carrinho.getDesconto()));
        }
        // The gross total is printed only when a cart-level surcharge or discount exists;
        // otherwise vTotal alone is shown.
        if (maiorQueZero(carrinho.getAcrescimo()) || maiorQueZero(carrinho.getDesconto())) {
            pgto.setvBruto(String.valueOf(carrinho.getValorTotal()));
        }

        // The table id follows two spaces in parentheses. Example: id 120, table 7 gives "120
        // (7)"; a null id gives "  (7)".
        String comanda = carrinho.getIdMesa() == null ? "" : "  (" + carrinho.getIdMesa() + ")";
        infCFe.setPedido(String.valueOf(idPedido == null ? "" : idPedido) + comanda);
        infCFe.setDatahora(LocalDateTime.now().format(DATA_HORA_IMPRESSAO));
        infCFe.setQuantItens("Quantidade de itens: " + carrinho.listProdSize());
        if (!texto(carrinho.getObservacao()).isBlank()) {
            infCFe.setObs(carrinho.getObservacao());
        }
        if (ParametrosImpressora.isOperadorCaixa()) {
            infCFe.setFuncionario(texto(SessaoAplicacao.nomeFuncionario));
        }
        if (ParametrosImpressora.isVendedor() && carrinho.getVendedor() != null) {
            infCFe.setVendedor(texto(carrinho.getVendedor().getNomeVendedor()));
        }
        String mensagemImpressao = texto(ParametrosImpressora.getImpressaoMensagem());
        // The configured message is printed only when it has more than 3 characters.
        if (mensagemImpressao.length() > 3) {
            infCFe.setInfAdic(mensagemImpressao);
        }

        // A new XStream is created for each document; annotations on the model classes are read
        // automatically, and the aliases set the element names.
        XStream xStream = new XStream(new StaxDriver());
        xStream.autodetectAnnotations(true);

        xStream.alias("CFe", CFe.class);
        xStream.alias("ide", Ide.class);
        xStream.alias("emit", Emit.class);
        xStream.alias("det", Det.class);
        xStream.alias("dest", Dest.class);

        // Only this exact declaration text, with single quotes, is removed from the output.
        return xStream.toXML(cfe).replace("<?xml version='1.0' encoding='UTF-8'?>", "");
    }

    /**
     * Called before each DAO write that stores the XML, so a null or blank document throws and the
     * surrounding transaction rolls back.
     */
    private void garantirXmlGerado(String xml) throws Exception {
        if (xml != null && !xml.isBlank()) {
            return;
        }
        throw new Exception("XML de impressão do pedido/orçamento não foi gerado. Operação cancelada para evitar gravação sem comprovante.");
    }

    private boolean maiorQueZero(BigDecimal valor) {
        return valor != null && valor.compareTo(BigDecimal.ZERO) > 0;
    }

    private String texto(String valor) {
        return valor == null ? "" : valor;
    }

    private boolean notificacao(InformarCliente.Pesquisa retorno, BotaoClicado botao) {
        return false;
    }

    /**
     * Writes back only the id and the XML to the caller's cart.
     */
    private void copyBack(Carrinho carrinhoI, Carrinho carrinho) {
        carrinhoI.setIdPedido(carrinho.getIdPedido());
        carrinhoI.setXMLCupom(carrinho.getXMLCupom());
    }

}
