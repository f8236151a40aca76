/*
 * Runs the point-of-sale screen around one current Carrinho. The screen's item table is
 * content-bound to that cart's product list. Almost every change ends in atualizarTela, which
 * saves the cart for crash recovery and redraws totals and payments. Scanned codes go through
 * PesquisaService into produtoEncontrado and lancarProduto. Payments run through pagar, which
 * finalizes once nothing is left to receive. Finalizing, deleting or starting a new sale ends in
 * reset, which swaps in an empty cart through trocarCarrinho. conectar must run before anything
 * that touches tela, and the first reset after it offers the interrupted sale.
 */
package pdv;

import norvotor.ui.metodos.FormatGeral;
import norvotor.ui.util.Alerta;
import norvotor.ui.util.Gaveta;
import norvotor.ui.util.JanelaAuxiliar;
import norvotor.ui.util.pesquisa.model.ItemPesquisado;
import norvotor.ui.util.pesquisa.service.PesquisaService;

import ajuste.balanca.legacy.ACBrBalanca;

import br.com.velmeno.FuncaoTEF;
import br.com.velmeno.TEFObjeto;

import cadastro.creditoloja.service.CreditoLojaService;
import cadastro.equipamento_veiculo.equipamento.controller.EquipamentoController;
import cadastro.veiculo.controller.VeiculoController;

import conexao.ConexaoBD;

import core.carrinho.model.Carrinho;
import core.carrinho.model.Cliente;
import core.carrinho.model.ListBanco;
import core.carrinho.model.ListProd;
import core.carrinho.model.Vendedor;
import core.model.SessaoAplicacao;
import core.model.TipoPedido;
import core.model.TipoPermissao;
import core.pdv.pagamento.PagarBancoRetorno;
import core.pdv.pagamento.PagarCartaoResultado;
import core.pdv.pagamento.ResultadoPagamento;
import core.pdv.pagamento.ResultadoPospago;
import core.permissao.Permissao;

import financeiro.PdvFinanceiroCallback;
import financeiro.duplicatas.controller.DuplicatassController;
import financeiro.nfc.controller.PedidoRealizadoNfeController;

import fiscal.nfe.EnviarNFCe;
import fiscal.nfe.NfcePdvCallback;
import fiscal.squemas.tipo_pagamento.SquemaPg;

import impressao.model.AlvoImpressao;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.ZoneId;
import java.util.Date;
import java.util.function.BiConsumer;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.scene.control.TableView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.stage.Stage;

import javax.swing.JFrame;

import lorlanex.controller.SaidaLORLANEXController;

import main.operacional.TelaPrincipalOperacionalMenu;
import main.service.JanelaAuxiliarPrincipal;
import main.service.TelaPrincipalService;

import obdevia.lote.controller.LoteValidadeController;

import operacional.OperacionalContext;

import pdv.buscarpedido.controller.BuscarPedidosController;
import pdv.buscarpedido.service.BuscarPedidoService;
import pdv.informaDesconto.controller.InformaDescontoController;
import pdv.pagamento.PdvDialogosTef;
import pdv.pagamento.PdvPagamentoDialogs;
import pdv.painel.controller.PainelLadoVendaProdutoController;
import pdv.painel.service.PainelLadoVendaProdutoService;
import pdv.pedido.service.PedidoPdvImpressaoService;
import pdv.pospago.service.PospagoListDupMapper;
import pdv.recuperacao.PdvRecuperacaoService;
import pdv.vendendorPg.controller.VendedorPGController;
import pdv.vendendorPg.model.Vendedorpg;

import tef.ImprimirTEF;

/**
 * A venda do PDV: lança os produtos no carrinho, recebe os pagamentos, finaliza e imprime o
 * pedido, e abre as telas auxiliares do caixa. A tela liga seus controles em conectar.
 */
public class FuncaoPDV implements NfcePdvCallback, PdvFinanceiroCallback {

    /**
     * Para onde volta o foco depois de uma janela auxiliar.
     */
    public enum PDVRetorno {
        PDV,
        DUPLICATA
    }

    /**
     * Classpath FXML resources opened through JanelaAuxiliar. A wrong path fails only when the
     * window is opened, and the error is then shown as an alert.
     */
    private static final String FXML_SANGRIA = "/fxml/operacional/sangria/sangria.fxml";
    private static final String FXML_BUSCAR_PEDIDO = "/fxml/pdv/legacy/buscarpedidos.fxml";
    private static final String FXML_PEDIDO_SAT = "/fxml/pdv/pdvFinal/consultarpedidosat.fxml";
    private static final String FXML_PEDIDO_FATURADO = "/fxml/pdv/pdvFinal/consultarPedidoFaturado.fxml";
    private static final String FXML_VENDEDOR = "/fxml/pdv/pdvFinal/vendendorPG.fxml";
    private static final String FXML_DESCONTO = "/fxml/pdv/pdvFinal/informaDesconto.fxml";
    private static final String FXML_VEICULO = "/fxml/main/veiculo/veiculoCompleto.fxml";
    private static final String FXML_EQUIPAMENTO = "/fxml/cadastro/veiculo_equipamento/equipamento.fxml";
    private static final String FXML_LOTE = "/fxml/cadastro/obdeVia/loteValidade.fxml";
    private static final String FXML_RECEBER_POSPAGO = "/fxml/financeiro/duplicatas/duplicatasreceber.fxml";
    private static final String FXML_NOTA_FISCAL = "/fxml/financeiro/extrairnfe/pedidoRealizadoNfe.fxml";
    private static final String FXML_SAIDA_LORLANEX = "/fxml/lorlanex/saidaLorlanex.fxml";

    /**
     * Owner of every alert and auxiliary window. Closing it ends the PDV.
     */
    private final Stage stage;
    private final JanelaAuxiliar janela;
    private final PesquisaService pesquisa;
    /**
     * Keeps the id of the order that was just billed until the delivery registration concludes it.
     */
    private final PdvPedidoEntregaPendente entregaPendente = new PdvPedidoEntregaPendente();
    /**
     * The recovery file of this terminal. It is overwritten on every atualizarTela and deleted on
     * every reset after the first.
     */
    private final PdvRecuperacaoService recuperacao = PdvRecuperacaoService.paraTerminalAtual();
    /**
     * Opens and closes the cashier the same way the main menu does. logof is passed as its logout
     * action.
     */
    private final TelaPrincipalOperacionalMenu operacional;
    /**
     * Null until conectar. Only reset, setInformações and atualizarTela check for null; every
     * other method assumes it is set.
     */
    private PdvTelaBindings tela;
    /**
     * Replaced only through trocarCarrinho, so the table binding always follows the current cart.
     */
    private Carrinho carrinho = new Carrinho();
    /**
     * Loaded lazily by getSquemaCartao.
     */
    private SquemaPg squemaCartao;
    /**
     * A no-op default, so mostrarCliente can call it without a null check.
     */
    private BiConsumer<String, String> atualizadorCreditoLimite = (credito, limite) -> { };
    /**
     * Multiplier for the next product. It returns to 1 after each product is added and on reset.
     */
    private BigDecimal quantidade = BigDecimal.ONE;
    private boolean go;
    /**
     * While true, a product found only fills the price-check panel and never enters the cart.
     */
    private boolean consultaPreco;
    /**
     * Gates funcaoPegaPeso. It does not affect codBalanca.
     */
    private boolean balancaAtiva;
    /**
     * False until the first reset that runs with tela set. It makes the interrupted sale be
     * offered only once per PDV instance.
     */
    private boolean recuperacaoVerificada;
    private JFrame grid;
    private JFrame gridPagamento;

    /**
     * Builds the helpers only. tela is not set yet, so the search callbacks below rely on conectar
     * having run before the first search.
     */
    public FuncaoPDV(Stage stage) throws Exception {
        this.stage = stage;
        this.janela = new JanelaAuxiliar(stage);
        // Abertura e fechamento de caixa abrem como no menu Operacional da tela principal.
        this.operacional = new TelaPrincipalOperacionalMenu(new TelaPrincipalService(), () -> stage,
                () -> new JanelaAuxiliarPrincipal(stage), this::logof);
        // The anonymous subclass routes search results back into this PDV. A found item goes to
        // produtoEncontrado, and the weighed-barcode hook sets quantidade.
        this.pesquisa = new PesquisaService(stage) {
            @Override
            public void execultarAposPesquisaDinamicofinal(ItemPesquisado item) {
                produtoEncontrado(item);
            }

            @Override
            public void codBalanca() {
                // When no weight is read, the quantity falls back to 1, so the item is still added
                // at one unit.
                BigDecimal peso = getPesoBalanca();
                quantidade = peso == null ? BigDecimal.ONE : peso;
            }

            @Override
            public void focarOrigemPesquisa() {
                txCodigoRequerFoco();
            }
        };
    }

    /**
     * Must be the first call after construction. It does not reset the cart, so the interrupted
     * sale is offered only on the first reset that follows.
     */
    public void conectar(PdvTelaBindings bindings) {
        this.tela = bindings;
        // From here on the table's item list mirrors the cart's list. It must not be edited
        // directly while bound; changes go through the cart.
        Bindings.bindContent(tela.venda().itens().getItems(), carrinho.getListProd());
        tela.identificacao().caixa().setText(OperacionalContext.nomeTerminal);
        tela.identificacao().funcionario().setText(SessaoAplicacao.nomeFuncionario);
        tela.identificacao().data().setText(FormatGeral.formatarData(java.time.LocalDate.now()));
        atualizarTela();
    }

    /**
     * Uma venda que ficou aberta quando o PDV caiu volta para o carrinho, se o operador quiser.
     */
    private void recuperarVendaInterrompida() {
        try {
            // With no recovery file there is nothing to offer.
            if (!recuperacao.existe()) {
                return;
            }
            PdvRecuperacaoService.RecuperacaoPdv salva = recuperacao.carregar().orElse(null);
            // A load that yields nothing, an empty saved list or a refusal deletes the file, so
            // the same sale is not offered again.
            if (salva == null || salva.itens().isEmpty()
                    || !Alerta.confirmar(stage, "Há uma venda interrompida de " + salva.salvaEm() + ". Recuperar?")) {
                recuperacao.excluir();
                return;
            }
            for (PdvRecuperacaoService.ItemRecuperacao item : salva.itens()) {
                ListProd prod = new ListProd();
                prod.setIdProduto(item.idProduto());
                // The product code is filled with the id as text.
                prod.setCodProduto(String.valueOf(item.idProduto()));
                prod.setCodBarras(item.codBarras());
                prod.setProduto(item.nomeProduto());
                prod.setQuantidade(item.quantidade());
                prod.setPrecoUni(item.precoUnitario());
                prod.setDescAcrescReal(item.ajuste() == null ? BigDecimal.ZERO : item.ajuste());
                prod.setIdLORLANEX(item.idLorlanex());
                prod.setIdAtendente(item.idAtendente());
                prod.setObservacao(item.observacao());
                // Adding to the cart's list is enough for the line to appear in the table, through
                // the content binding.
                carrinho.addListaProdutoVend(prod);
            }
            // The connection lives only for the client load. A PF client takes precedence over a
            // PJ client when both ids are present.
            try (Connection cx = new ConexaoBD().conexao_2) {
                if (salva.idClientePf() != null) {
                    setClientePF(salva.idClientePf(), cx);
                } else if (salva.idClientePj() != null) {
                    setClientePJ(salva.idClientePj(), cx);
                }
            }
            if (salva.idVendedor() != null) {
                carrinho.getVendedor().setIdVendedor(salva.idVendedor());
                carrinho.getVendedor().setNomeVendedor(salva.nomeVendedor());
                tela.identificacao().vendedor().setText(salva.nomeVendedor());
            }
            // Also saves the restored cart as the new recovery content.
            atualizarTela();
        } catch (Exception e) {
            Alerta.mostrarAlerta(stage, "Não foi possível recuperar a venda: " + e.getMessage());
        }
    }

    /**
     * Null is replaced by a no-op, so mostrarCliente never needs to check it.
     */
    public void setAtualizadorCreditoLimite(BiConsumer<String, String> atualizador) {
        this.atualizadorCreditoLimite = atualizador == null ? (credito, limite) -> { } : atualizador;
    }

    /* ===================== lançamento de produtos ===================== */

    public void acaoEnterProduto() {
        acaoEnterProduto(tela.venda().codigoProduto().getText());
    }

    /**
     * Blank input is ignored. The trimmed code goes to the search, which hands a found item back
     * through execultarAposPesquisaDinamicofinal into produtoEncontrado.
     */
    public void acaoEnterProduto(String codigo) {
        if (codigo == null || codigo.isBlank()) {
            return;
        }
        pesquisa.pesquisar(codigo.trim());
    }

    /**
     * Na consulta de preço só mostra o produto; na venda ele entra no carrinho com a quantidade
     * informada e a quantidade volta a 1.
     */
    private void produtoEncontrado(ItemPesquisado item) {
        // Nothing found means nothing changes, and quantidade is kept for the next try.
        if (item == null) {
            return;
        }
        // Price-check mode fills the panel and clears the code field. The wholesale fields stay
        // empty when the item has no wholesale price, and quantidade is left as it is.
        if (consultaPreco) {
            PdvTelaBindings.ConsultaPreco consulta = tela.consultaPreco();
            consulta.produto().setText(item.getProduto());
            consulta.preco().setText(dinheiro(item.getPreco()));
            consulta.precoAtacado().setText(item.isAtacado() ? dinheiro(item.getPrecoAtacado()) : "");
            consulta.quantidadeAtacado().setText(item.isAtacado() && item.getQuantAtacado() != null
                    ? item.getQuantAtacado().toPlainString() : "");
            tela.venda().codigoProduto().clear();
            return;
        }
        // The sale permission is checked only when adding to the cart, not in price-check mode.
        if (!Permissao.isPermVender()) {
            Alerta.mostrarAlerta(stage, "Acesso bloqueado pelo administrador!");
            return;
        }
        BigDecimal preco = item.getPreco();
        // The wholesale price applies when the quantity reaches the wholesale threshold. With a
        // threshold of 6, quantidade 6 uses getPrecoAtacado, while 5 keeps getPreco.
        if (item.isAtacado() && item.getQuantAtacado() != null && item.getPrecoAtacado() != null
                && quantidade.compareTo(item.getQuantAtacado()) >= 0) {
            preco = item.getPrecoAtacado();
        }
        // A positive classesngpc marks a controlled product, which needs the LORLANEX output
        // window first.
        if (item.getClassesngpc() > 0) {
            // O controlado só entra no carrinho quando a janela LORLANEX devolve o id da saída.
            BigDecimal quantidadeLorlanex = quantidade;
            BigDecimal precoLorlanex = preco;
            try {
                janela.showComPerfilTelaPrincipal("LORLANEX", FXML_SAIDA_LORLANEX, (SaidaLORLANEXController c) -> {
                    c.configurarProdutoLorlanex(item.getClassesngpc(), item.getTiposngpc(),
                            item.getTipoReceituarioLorlanex(), item.getValidadeReceitaLorlanexDias(),
                            item.isRevisaoRegraLorlanexPendente());
                    // lancarProduto runs only when the window calls back with the output id. If
                    // the window closes without calling back, nothing enters the cart.
                    c.setExecultar(idLorlanex -> {
                        lancarProduto(item, quantidadeLorlanex, precoLorlanex, idLorlanex);
                        return true;
                    });
                });
            } catch (Exception e) {
                Alerta.mostrarAlerta(stage, e.getMessage());
            }
            // The code field is cleared either way. quantidade is not reset here; that happens in
            // lancarProduto.
            tela.venda().codigoProduto().clear();
            return;
        }
        // A product that is not controlled carries an empty LORLANEX id.
        lancarProduto(item, quantidade, preco, "");
    }

    /**
     * Always adds a new line, even when the same product is already in the cart, so repeated scans
     * give repeated lines.
     */
    private void lancarProduto(ItemPesquisado item, BigDecimal quantidade, BigDecimal preco, String idLorlanex) {
        ListProd prod = new ListProd();
        prod.setDescAcrescReal(BigDecimal.ZERO);
        prod.setCodBarras(item.getCodBarras());
        prod.setCodProduto(item.getCodProduto());
        prod.setProduto(item.getProduto());
        prod.setQuantidade(quantidade);
        prod.setPrecoUni(preco);
        prod.setIdProduto(item.getIdProduto());
        prod.setUnComerc(item.getUnidadeComercial());
        prod.setObservacao("");
        prod.setTxServico(item.isTxServico());
        prod.setProblemaLoteVenda(item.getProblemaLoteVenda());
        prod.setIdLORLANEX(idLorlanex);
        // Payments already entered are cleared before the total changes, so a partly paid sale has
        // to be paid again from zero.
        carrinho.zerarPagamentos();
        carrinho.addListaProdutoVend(prod);

        tela.produtoAtual().descricao().setText(prod.getProduto());
        tela.produtoAtual().valorUnitario().setText(dinheiro(preco));
        // stripTrailingZeros gives short text, so 2.500 shows as 2.5 and 1.000 shows as 1.
        tela.produtoAtual().quantidade().setText(quantidade.stripTrailingZeros().toPlainString());
        tela.produtoAtual().subtotal().setText(dinheiro(prod.getPrecoTotal()));
        this.quantidade = BigDecimal.ONE;
        tela.venda().quantidade().setText("1");
        tela.venda().codigoProduto().clear();
        atualizarTela();
        txCodigoRequerFoco();
    }

    /**
     * Enter lança o código; '*' usa o que foi digitado como quantidade do próximo produto.
     */
    public void funcaoEntreProduto(KeyEvent evento) {
        // '*' is recognised both as the numeric keypad key and as typed text. consume keeps the
        // '*' out of the code field.
        if (evento.getCode() == KeyCode.ENTER) {
            acaoEnterProduto();
        } else if (evento.getCode() == KeyCode.MULTIPLY || "*".equals(evento.getText())) {
            evento.consume();
            informarQuantidadePeloCampoCodigo();
        }
    }

    public void informarQuantidadePeloCampoCodigo() {
        // For example "3*" or "3" becomes "3", which is written to the quantity field and parsed.
        // Empty text only clears the field and refocuses it.
        String texto = tela.venda().codigoProduto().getText().replace("*", "").trim();
        tela.venda().codigoProduto().clear();
        if (!texto.isEmpty()) {
            tela.venda().quantidade().setText(texto);
            perdarFocusQuantidade();
        }
        txCodigoRequerFoco();
    }

    /**
     * Lê a quantidade do campo; um valor inválido ou não positivo volta a 1.
     */
    public void perdarFocusQuantidade() {
        try {
            // A comma is read as the decimal point, so "1,5" becomes 1.5. "0" and "-2" fall back
            // to 1, and "abc" throws and also falls back to 1.
            BigDecimal valor = new BigDecimal(tela.venda().quantidade().getText().trim().replace(",", "."));
            quantidade = valor.compareTo(BigDecimal.ZERO) > 0 ? valor : BigDecimal.ONE;
        } catch (NumberFormatException e) {
            quantidade = BigDecimal.ONE;
        }
        // The parsed value is written back normalized, so "2,50" shows as 2.5.
        tela.venda().quantidade().setText(quantidade.stripTrailingZeros().toPlainString());
        txCodigoRequerFoco();
    }

    /**
     * Reads the scale directly, unlike the weighed-barcode path. A null, zero or negative weight
     * leaves quantidade unchanged.
     */
    public void funcaoPegaPeso() {
        if (!balancaAtiva) {
            Alerta.mostrarAlerta(stage, "Balança não habilitada neste PDV.");
            return;
        }
        try {
            BigDecimal peso = ACBrBalanca.pegarPesoBalanca();
            if (peso == null || peso.compareTo(BigDecimal.ZERO) <= 0) {
                Alerta.mostrarAlerta(stage, "Coloque o produto na balança.");
                return;
            }
            quantidade = peso;
            // Unlike the quantity field elsewhere, the text keeps the weight's scale here (no
            // stripTrailingZeros).
            tela.venda().quantidade().setText(peso.toPlainString());
            txCodigoRequerFoco();
        } catch (Exception e) {
            Alerta.mostrarAlerta(stage, "Não foi possível ler a balança: " + e.getMessage());
        }
    }

    public void abrirPesquisaAvancadaProduto() {
        pesquisa.abrirPesquisaAvancada(tela.venda().codigoProduto().getText());
    }

    public void setConsutPreco(boolean ativo) {
        consultaPreco = ativo;
    }

    public void setBalancaAtiva(boolean ativa) {
        balancaAtiva = ativa;
    }

    public void txCodigoRequerFoco() {
        // Posted with runLater, so the focus request runs after the current event and any dialog
        // closing has been handled.
        Platform.runLater(() -> tela.venda().codigoProduto().requestFocus());
    }

    public void txQuantidadeRequerFoco() {
        Platform.runLater(() -> {
            tela.venda().quantidade().requestFocus();
            tela.venda().quantidade().selectAll();
        });
    }

    public void ativarEdicaoPeloCampoPesquisa() {
        tela.venda().codigoProduto().requestFocus();
        tela.venda().codigoProduto().selectAll();
    }

    public void expandirTela(boolean expandida) {
        stage.setFullScreen(expandida);
    }

    /* ===================== itens ===================== */

    public void painelCupom() {
        // With no selection, the last line is selected so keyboard navigation starts at the end of
        // the sale.
        TableView<ListProd> itens = tela.venda().itens();
        if (!itens.getItems().isEmpty() && itens.getSelectionModel().getSelectedIndex() < 0) {
            itens.getSelectionModel().selectLast();
        }
        itens.requestFocus();
    }

    public void rolarScroll() {
        moverSelecao(1);
    }

    public void rolarScrollParaCima() {
        moverSelecao(-1);
    }

    private void moverSelecao(int passo) {
        TableView<ListProd> itens = tela.venda().itens();
        if (itens.getItems().isEmpty()) {
            return;
        }
        int indice = Math.max(0, Math.min(itens.getItems().size() - 1,
                itens.getSelectionModel().getSelectedIndex() + passo));
        itens.getSelectionModel().clearAndSelect(indice);
        itens.scrollTo(indice);
    }

    public void deleteUltimaLinha() {
        // The check for an empty cart comes first, so no supervisor prompt appears when there is
        // nothing to delete.
        if (carrinho.listProdSize() > 0 && autorizado(Permissao.isPermDeletarItemPDV(), TipoPermissao.DELETAR_ITEM,
                "Excluir item")) {
            removerItem(carrinho.getListProd(carrinho.listProdSize() - 1));
        }
    }

    public void deleteItemSelecionado() {
        ListProd item = tela.venda().itens().getSelectionModel().getSelectedItem();
        if (item != null && autorizado(Permissao.isPermDeletarItemPDV(), TipoPermissao.DELETAR_ITEM, "Excluir item")) {
            removerItem(item);
        }
    }

    public void deleteItemLinha() {
        ListProd item = itemPeloNumero("Excluir item");
        if (item != null && autorizado(Permissao.isPermDeletarItemPDV(), TipoPermissao.DELETAR_ITEM, "Excluir item")) {
            removerItem(item);
        }
    }

    private void removerItem(ListProd item) {
        // As when adding, payments are cleared because the total changes.
        carrinho.removeProdutoVend(item);
        carrinho.zerarPagamentos();
        atualizarTela();
        txCodigoRequerFoco();
    }

    /**
     * Pede o número do item (1 é o primeiro); null quando cancelado ou fora da lista.
     */
    private ListProd itemPeloNumero(String titulo) {
        // Numbering starts at 1, so "3" selects index 2. "0", a number above the size, non-numeric
        // text, and a cancelled prompt that returns null (trim then throws) all give null.
        if (carrinho.listProdSize() == 0) {
            return null;
        }
        String numero = Alerta.pedirTexto(stage, titulo, "Informe o número do item", "Item:", "");
        try {
            int indice = Integer.parseInt(numero.trim()) - 1;
            return indice >= 0 && indice < carrinho.listProdSize() ? carrinho.getListProd(indice) : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    public void darDescontoItem() {
        descontoItem(itemPeloNumero("Desconto no item"));
    }

    public void darDescontoItemSelecionado() {
        descontoItem(tela.venda().itens().getSelectionModel().getSelectedItem());
    }

    /**
     * The dialog's result is read as soon as the call returns. Only a confirmed dialog changes the
     * item, clears the payments and redraws the screen.
     */
    private void descontoItem(ListProd item) {
        if (item == null || !permissaoDesconto()) {
            return;
        }
        try {
            InformaDescontoController controller = janela.showComPerfilTelaPrincipal("Desconto / Acréscimo",
                    FXML_DESCONTO, (InformaDescontoController c) -> c.setDados(item));
            if (controller != null && controller.isConfirmado()) {
                item.setDescAcrescReal(controller.getValorDescAcrescReal());
                carrinho.zerarPagamentos();
                // Setting the same object back at its index fires a list change, which makes the
                // bound table redraw that row.
                carrinho.getListProd().set(carrinho.getListProd().indexOf(item), item);
                atualizarTela();
            }
        } catch (Exception e) {
            Alerta.mostrarAlerta(stage, e.getMessage());
        }
    }

    public void darDescontoRateio() {
        // An empty cart and a zero total are both refused before the dialog opens.
        if (carrinho.listProdSize() == 0 || carrinho.getValorTotal().compareTo(BigDecimal.ZERO) <= 0) {
            Alerta.mostrarAlerta(stage, "Não há registros lançados");
            return;
        }
        if (!permissaoDesconto()) {
            return;
        }
        try {
            InformaDescontoController controller = janela.showComPerfilTelaPrincipal("Desconto / Acréscimo",
                    FXML_DESCONTO, (InformaDescontoController c) -> c.setDadosRateado(carrinho));
            if (controller == null || !controller.isConfirmado()) {
                return;
            }
            // The sign of the dialog value picks the argument. 10 is passed as (10, 0), -4 as (0,
            // 4), and null as (0, 0).
            BigDecimal resultado = controller.getValorDescAcrescReal() == null
                    ? BigDecimal.ZERO : controller.getValorDescAcrescReal();
            PainelLadoVendaProdutoController.aplicarDescontoRateado(carrinho, resultado.max(BigDecimal.ZERO),
                    resultado.negate().max(BigDecimal.ZERO));
            carrinho.zerarPagamentos();
            // Each line is set back onto itself so the table redraws every row changed by the
            // spread.
            for (int i = 0; i < carrinho.listProdSize(); i++) {
                carrinho.getListProd().set(i, carrinho.getListProd(i));
            }
            atualizarTela();
        } catch (Exception e) {
            Alerta.mostrarAlerta(stage, e.getMessage());
        }
    }

    /**
     * Shows the blocked-access alert itself, so callers only return on false.
     */
    private boolean permissaoDesconto() {
        if (!Permissao.isPermDesc()) {
            Alerta.mostrarAlerta(stage, "Acesso bloqueado pelo administrador!");
            return false;
        }
        return true;
    }

    public void observacaoItem() {
        ListProd item = tela.venda().itens().getSelectionModel().getSelectedItem();
        // With no selection, the last line gets the note.
        if (item == null && carrinho.listProdSize() > 0) {
            item = carrinho.getListProd(carrinho.listProdSize() - 1);
        }
        if (item == null) {
            return;
        }
        String obs = Alerta.pedirTexto(stage, "Observação do item", item.getProduto(), "Observação:",
                item.getObservacao());
        // A null result keeps the old note, while an empty string clears it. atualizarTela is not
        // called, so the note reaches the recovery file only on the next refresh.
        if (obs != null) {
            item.setObservacao(obs);
            carrinho.getListProd().set(carrinho.getListProd().indexOf(item), item);
        }
    }

    public void observacaoCupom() {
        String obs = Alerta.pedirTexto(stage, "Observação do cupom", "Observação impressa no cupom",
                "Observação:", carrinho.getObservacao());
        // As with the item note, no refresh runs here, so the recovery file is not updated.
        if (obs != null) {
            carrinho.setObservacao(obs);
        }
    }

    /**
     * Abre o cadastro de lote do produto selecionado; ao concluir, o item deixa de apontar o
     * problema de lote.
     */
    public void abrirCorrecaoLoteProdutoSelecionado() {
        ListProd item = tela.venda().itens().getSelectionModel().getSelectedItem();
        // Only lines flagged with a batch problem open the window.
        if (item == null || !item.temProblemaLoteVenda()) {
            return;
        }
        try {
            janela.showComPerfilTelaPrincipal("Lote do produto", FXML_LOTE,
                    (LoteValidadeController c) -> c.setNovoLote(item.getIdProduto(), lote -> {
                        item.limparProblemaLoteVenda();
                        carrinho.getListProd().set(carrinho.getListProd().indexOf(item), item);
                    }));
        } catch (Exception e) {
            Alerta.mostrarAlerta(stage, e.getMessage());
        }
    }

    /* ===================== pagamento e finalização ===================== */

    public void pagamentoDinheiro() {
        pagar(() -> {
            // Cancelling clears all cash entered so far, not just this entry. Confirming adds to
            // the existing cash amount.
            ResultadoPagamento r = PdvPagamentoDialogs.solicitarDinheiro(PdvContext.Retorno.PDV);
            if (r == null || r.isCancelado()) {
                carrinho.zerarDinheiro();
            } else {
                carrinho.addDinheiro(r.getValor());
            }
        });
    }

    public void pagamentoCartao() {
        pagar(() -> {
            // The dialog starts from the amount still to be received.
            PagarCartaoResultado r = PdvPagamentoDialogs.solicitarCartao(carrinho.getFaltaReceber(),
                    PdvContext.Retorno.PDV);
            if (r == null || !r.isConfirmado()) {
                carrinho.zerarCartao();
            } else {
                carrinho.adicionarCartao(r.getListaCartao(), r.getCartaoList());
            }
        });
    }

    public void pagamentoBanco() {
        pagar(() -> {
            PagarBancoRetorno r = PdvPagamentoDialogs.solicitarBanco(carrinho.getFaltaReceber(), PdvContext.Retorno.PDV);
            if (r == null || r.isCancelado()) {
                carrinho.zerarBanco();
                return;
            }
            ListBanco banco = new ListBanco();
            banco.setBanco(r.getBanco());
            banco.setValor(r.getValor());
            // The picked date becomes midnight of that day in the system time zone.
            banco.setData(Date.from(r.getData().atStartOfDay(ZoneId.systemDefault()).toInstant()));
            banco.setObs(r.getObservacao());
            // Bank entries are appended, so several can coexist. Cancelling clears them all.
            carrinho.getListBanco().add(banco);
        });
    }

    /**
     * O crediário exige cliente: sem ele, a tela de cliente abre e o pagamento continua depois.
     */
    public void pagarViaPospago() {
        Cliente cliente = carrinho.getCliente();
        // A missing client, a null id and an id of 0 all mean no client. The client window opens
        // with CREDIARIO as the return target, and PdvContext.continuarAposCliente picks the
        // payment up afterwards, so nothing is paid in this call.
        if (cliente == null || cliente.getIdCliente() == null || cliente.getIdCliente() == 0) {
            infClienteFx("Informe o cliente do crediário", RetornarPara.CREDIARIO, stage);
            return;
        }
        pagar(() -> {
            ResultadoPospago r = PdvPagamentoDialogs.solicitarPospago(carrinho.getFaltaReceber(), cliente.getLimite(),
                    carrinho.getObservacao());
            // Only a confirmed, non-cancelled result adds installments. Anything else clears every
            // post-paid installment already in the cart.
            if (r == null || r.isCancelado() || !r.isConfirmado()) {
                carrinho.zerarPospago();
            } else {
                carrinho.getListDup().addAll(PospagoListDupMapper.paraListDup(r));
            }
        });
    }

    public void pagamentoCreditoLoja() {
        Cliente cliente = carrinho.getCliente();
        BigDecimal saldo;
        try {
            saldo = saldoCreditoLoja(cliente);
        } catch (SQLException e) {
            Alerta.mostrarAlerta(stage, e.getMessage());
            return;
        }
        // With no client, saldoCreditoLoja returns zero, so this branch also covers a sale with no
        // client.
        if (saldo.compareTo(BigDecimal.ZERO) <= 0) {
            Alerta.mostrarInfo(stage, "O cliente não possui crédito disponível na loja.");
            return;
        }
        pagar(() -> {
            // setCreditoLoja replaces the previous amount, so credit already applied counts as
            // available. With saldo 50, falta 30 and 10 already applied, the suggestion is min(50,
            // 40) = 40.
            BigDecimal sugerido = saldo.min(carrinho.getFaltaReceber().add(carrinho.getCreditoLoja()));
            ResultadoPagamento r = PdvPagamentoDialogs.solicitarCreditoLoja(cliente.getNomeCliente(), saldo, sugerido);
            if (r == null || r.isCancelado()) {
                carrinho.zerarCreditoLoja();
            } else {
                carrinho.setCreditoLoja(r.getValor());
            }
        });
    }

    /**
     * Saldo do crédito de loja (tbl_cliente_credito_movimento); o crédito do cadastro é o débito do
     * pós-pago.
     */
    private static BigDecimal saldoCreditoLoja(Cliente cliente) throws SQLException {
        // PF is checked before PJ. With neither id the balance is zero.
        if (cliente != null && cliente.getIdClientePF() != null) {
            return new CreditoLojaService().saldoClientePf(cliente.getIdClientePF());
        }
        if (cliente != null && cliente.getIdClientePJ() != null) {
            return new CreditoLojaService().saldoClientePj(cliente.getIdClientePJ());
        }
        return BigDecimal.ZERO;
    }

    /**
     * Lets payment steps throw checked exceptions, which pagar turns into alerts.
     */
    @FunctionalInterface
    private interface Pagamento {
        void executar() throws Exception;
    }

    /**
     * Cada pagamento atualiza o resumo; quando nada falta receber, a venda é finalizada.
     */
    private void pagar(Pagamento pagamento) {
        // An empty cart stops here before any dialog opens.
        if (carrinho.listProdSize() == 0) {
            Alerta.mostrarAlerta(stage, "Não há registros lançados");
            return;
        }
        try {
            pagamento.executar();
        } catch (Exception e) {
            // A failed step is only shown. The screen still refreshes and the finalization check
            // still runs.
            Alerta.mostrarAlerta(stage, e.getMessage());
        }
        atualizarTela();
        // Zero or less means paid, so an overpayment that leaves change also finalizes.
        if (carrinho.getFaltaReceber().compareTo(BigDecimal.ZERO) <= 0) {
            finalizarFaturamento();
        }
    }

    /**
     * Grava o pedido faturado com seus pagamentos, imprime, abre a gaveta quando houve dinheiro e
     * começa uma nova venda.
     */
    public void finalizarFaturamento() {
        // Both guards are repeated because the method is public and can be called without going
        // through pagar.
        if (carrinho.listProdSize() == 0) {
            Alerta.mostrarAlerta(stage, "Não há registros lançados");
            return;
        }
        if (carrinho.getFaltaReceber().compareTo(BigDecimal.ZERO) > 0) {
            Alerta.mostrarAlerta(stage, "Falta receber " + dinheiro(carrinho.getFaltaReceber()));
            return;
        }
        try {
            PainelLadoVendaProdutoService service = new PainelLadoVendaProdutoService();
            // When faturar declines, the cart stays as it is and nothing is printed.
            if (!service.faturar(carrinho)) {
                return;
            }
            // The stock warning is read once, right after billing.
            String aviso = service.consumirAvisoEstoque();
            if (aviso != null && !aviso.isBlank()) {
                Alerta.mostrarInfo(stage, aviso);
            }
            Integer idPedido = carrinho.getIdPedido();
            // Remembered so getPedidoFinalizadoParaEntrega can offer delivery for this order after
            // the cart is reset.
            entregaPendente.registrar(idPedido);
            // The drawer opens only when cash was part of the payment.
            if (carrinho.getDinheiro().compareTo(BigDecimal.ZERO) > 0) {
                Gaveta.abrirGaveta();
            }
            if (carrinho.getTroco().compareTo(BigDecimal.ZERO) > 0) {
                Alerta.mostrarInfo(stage, "TROCO: " + dinheiro(carrinho.getTroco()));
            }
            // With automatic fiscal coupons, the order goes to NFC-e emission. Otherwise the plain
            // order receipt is printed.
            if (Permissao.isPermvEmitirCupomFiscalAuto()) {
                transformarPedidoEmCupom(String.valueOf(idPedido));
            } else {
                new PedidoPdvImpressaoService().imprimir(stage, idPedido, carrinho.getXMLCupom(), AlvoImpressao.PEDIDO,
                        "PEDIDO: " + idPedido);
            }
            // Runs only when every step above returned without an exception. Otherwise the cart
            // stays on screen.
            reset();
        } catch (Exception e) {
            Alerta.mostrarAlerta(stage, e.getMessage());
        }
    }

    public void novoRegistro() {
        // An empty cart resets without asking.
        if (carrinho.listProdSize() == 0 || Alerta.confirmar(stage, "Descartar a venda atual e começar outra?")) {
            reset();
        }
    }

    /**
     * Um pedido já gravado é cancelado no banco; um carrinho novo é só descartado.
     */
    public void deletarPedido() {
        // Nothing in the cart and no saved order means there is nothing to delete.
        if (carrinho.listProdSize() == 0 && carrinho.getIdPedido() == null) {
            return;
        }
        // Authorization is asked for before the confirmation, so a refused authorization never
        // shows the question.
        if (!autorizado(Permissao.isPermDeletarPedidoAbertoPDV(), TipoPermissao.DELETAR_PEDIDO, "Excluir pedido")
                || !Alerta.confirmar(stage, "Excluir o pedido atual?")) {
            return;
        }
        try {
            if (carrinho.getIdPedido() != null) {
                // Only an order already saved is deleted in the database, as an orçamento or a
                // pedido according to the cart.
                new BuscarPedidoService().deletarUmRegistro(SessaoAplicacao.idFunc, carrinho.getIdPedido(),
                        carrinho.isOrcamento() ? core.model.TipoPedido.ORCAMENTO : core.model.TipoPedido.PEDIDO);
            }
            reset();
        } catch (Exception e) {
            Alerta.mostrarAlerta(stage, e.getMessage());
        }
    }

    /**
     * Começa uma venda nova. O primeiro reset, ao abrir o PDV, oferece antes a venda que ficou
     * interrompida; os seguintes descartam o arquivo de recuperação.
     */
    public void reset() {
        // On the first call the file is kept so recuperarVendaInterrompida can still read it.
        // Every later call deletes it. A failed delete is only logged.
        if (recuperacaoVerificada) {
            try {
                recuperacao.excluir();
            } catch (java.io.IOException e) {
                System.err.println("[PDV] recuperacao: " + e.getMessage());
            }
        }
        // Goes through trocarCarrinho so the table starts mirroring the new, empty list.
        trocarCarrinho(new Carrinho());
        quantidade = BigDecimal.ONE;
        go = false;
        // Before conectar, only the cart and the fields are reset, and the recovery check waits
        // for a reset with tela set.
        if (tela != null) {
            tela.venda().codigoProduto().clear();
            tela.venda().quantidade().setText("1");
            tela.produtoAtual().descricao().clear();
            tela.produtoAtual().valorUnitario().setText("");
            tela.produtoAtual().quantidade().setText("");
            tela.produtoAtual().subtotal().setText("");
            mostrarCliente();
            atualizarTela();
            if (!recuperacaoVerificada) {
                // The flag is set before the offer, so a failing recovery is not offered again on
                // the next reset.
                recuperacaoVerificada = true;
                recuperarVendaInterrompida();
            }
        }
    }

    /* ===================== cliente, vendedor, veículo ===================== */

    public void infClienteFx(String titulo, RetornarPara retorno, Stage origem) {
        try {
            Cliente cliente = PdvContext.pesquisarCliente(origem);
            // A cancelled search changes nothing and does not continue the pending action.
            if (cliente == null) {
                return;
            }
            try (Connection cx = new ConexaoBD().conexao_2) {
                setCliente(cliente, cx);
            }
            // Resumes whatever asked for the client. For example, CREDIARIO goes back to the
            // post-paid payment.
            PdvContext.continuarAposCliente(retorno);
        } catch (Exception e) {
            Alerta.mostrarAlerta(stage, e.getMessage());
        }
    }

    public void setCliente(Cliente cliente, Connection cx) throws SQLException {
        carrinho.setCliente(cliente);
        // Payments already entered are cleared whenever the client changes.
        carrinho.zerarPagamentos();
        mostrarCliente();
        atualizarTela();
    }

    public void setClientePF(Integer idCliente, Connection cx) throws SQLException {
        Cliente cliente = PdvContextAdapter.carregarClientePf(idCliente);
        // An unknown id leaves the current client in place.
        if (cliente != null) {
            setCliente(cliente, cx);
        }
    }

    public void setClientePJ(Integer idCliente, Connection cx) throws SQLException {
        Cliente cliente = PdvContextAdapter.carregarClientePj(idCliente);
        if (cliente != null) {
            setCliente(cliente, cx);
        }
    }

    private void mostrarCliente() {
        Cliente cliente = carrinho.getCliente();
        // A client without an id shows as no client. The credit and limit labels may be absent
        // from the layout, hence the null checks.
        boolean informado = cliente != null && cliente.getIdCliente() != null;
        tela.identificacao().cliente().setText(informado ? cliente.getNomeCliente() : "");
        tela.identificacao().cpfCnpj().setText(informado && cliente.getCPF() != null
                ? FormatGeral.mascaraCPFCNPJ(cliente.getCPF()) : "");
        String credito = informado && cliente.getCredito() != null ? dinheiro(cliente.getCredito()) : "";
        String limite = informado && cliente.getLimite() != null ? dinheiro(cliente.getLimite()) : "";
        if (tela.identificacao().credito() != null) {
            tela.identificacao().credito().setText(credito);
        }
        if (tela.identificacao().limite() != null) {
            tela.identificacao().limite().setText(limite);
        }
        // The callback receives the same formatted strings as the labels, empty when there is no
        // client.
        atualizadorCreditoLimite.accept(credito, limite);
    }

    public void infVendedorFx(String titulo, RetornarPara retorno, Stage origem) {
        try {
            // Opens on a new JanelaAuxiliar owned by origem, not on this PDV's janela.
            VendedorPGController controller = new JanelaAuxiliar(origem).show(titulo, FXML_VENDEDOR);
            Vendedorpg escolhido = controller == null ? null : controller.getVendedor();
            if (escolhido == null) {
                return;
            }
            Vendedor vendedor = carrinho.getVendedor();
            // A choice with a null id removes the salesperson from the cart.
            if (escolhido.getId() == null) {
                vendedor.dellVendedor();
            } else {
                vendedor.setIdVendedor(escolhido.getId());
                vendedor.setNomeVendedor(escolhido.getNome());
            }
            tela.identificacao().vendedor().setText(vendedor.isIdVendedor() ? vendedor.getNomeVendedor() : "");
        } catch (Exception e) {
            Alerta.mostrarAlerta(stage, e.getMessage());
        }
    }

    public void informarVeiculo() {
        try {
            VeiculoController controller = janela.showComPerfilTelaPrincipal("Veículo", FXML_VEICULO,
                    (VeiculoController c) -> c.pegarStageJanelaPrincipal(janela, stage));
            if (controller != null && controller.getVeiculo() != null) {
                // Vehicle and equipment share the same label. The vehicle shows its plate, the
                // equipment its model.
                PainelLadoVendaProdutoController.setarVeiculoCarrinho(carrinho, controller.getVeiculo());
                mostrarVeiculo(controller.getVeiculo().getPlaca());
            }
        } catch (Exception e) {
            Alerta.mostrarAlerta(stage, e.getMessage());
        }
    }

    public void informarEquipamento() {
        try {
            EquipamentoController controller = janela.show("Equipamento", FXML_EQUIPAMENTO);
            if (controller != null && controller.getEquipamento() != null) {
                PainelLadoVendaProdutoController.setarEquipamentoCarrinho(carrinho, controller.getEquipamento());
                mostrarVeiculo(controller.getEquipamento().getModelo());
            }
        } catch (Exception e) {
            Alerta.mostrarAlerta(stage, e.getMessage());
        }
    }

    private void mostrarVeiculo(String texto) {
        if (tela.identificacao().veiculo() != null) {
            tela.identificacao().veiculo().setText(texto == null ? "" : texto);
        }
    }

    /* ===================== pedidos ===================== */

    /**
     * O pedido escolhido na lista vem para o caixa; quando a lista excluiu pedidos, começa uma
     * venda nova antes.
     */
    public void pesquisarPedidoAberto() {
        try {
            BuscarPedidosController c = janela.showComPerfilTelaPrincipal("Pedidos em aberto", FXML_BUSCAR_PEDIDO,
                    (BuscarPedidosController b) -> b.setTipoPedido(TipoPedido.PEDIDO));
            // Reset runs before loading, so a selected order replaces a fresh cart.
            if (c.isResetarVenda()) {
                reset();
            }
            if (c.getCarrinhoSelecionado() != null) {
                // A null controller throws here and ends up in the alert. The PDV window is
                // reactivated in any case.
                PdvContext.carregarPedidoAberto(stage, c.getCarrinhoSelecionado().getIdPedido());
            }
        } catch (Exception e) {
            Alerta.mostrarAlerta(stage, e.getMessage());
        }
        reativarJanelaPDV();
    }

    public void pesqPedSat() {
        abrir("Cupons emitidos", FXML_PEDIDO_SAT);
    }

    public void consultaPedidosFaturado() {
        abrir("Pedidos faturados", FXML_PEDIDO_FATURADO);
    }

    /**
     * Abre o recebimento de duplicatas ligado a este PDV.
     */
    public void receberPospago() {
        if (!Permissao.isPermDuplicatas()) {
            Alerta.mostrarAlerta(stage, "Acesso bloqueado pelo administrador!");
            return;
        }
        try {
            // The receivables window gets this PDV as its callback.
            janela.showComPerfilTelaPrincipal("Receber crediário", FXML_RECEBER_POSPAGO,
                    (DuplicatassController c) -> c.setPdvFinanceiroCallback(this));
        } catch (Exception e) {
            Alerta.mostrarAlerta(stage, e.getMessage());
        }
        reativarJanelaPDV();
    }

    public void emitirNotaFiscal() {
        if (!Permissao.isPermNFe()) {
            Alerta.mostrarAlerta(stage, "Acesso bloqueado pelo administrador!");
            return;
        }
        try {
            janela.showComPerfilTelaPrincipal("Nota fiscal do pedido", FXML_NOTA_FISCAL,
                    (PedidoRealizadoNfeController c) -> c.inicializar(this::transformarPedidoEmCupom));
        } catch (Exception e) {
            Alerta.mostrarAlerta(stage, e.getMessage());
        }
        reativarJanelaPDV();
    }

    private void transformarPedidoEmCupom(String pedido) {
        try {
            // A non-numeric order text throws NumberFormatException, which is shown as an alert.
            PdvContext.transformarPedidoFaturadoEmCupom(stage, Integer.parseInt(pedido));
        } catch (Exception e) {
            Alerta.mostrarAlerta(stage, e.getMessage());
        }
    }

    /**
     * Carrega no carrinho um pedido gravado, como a busca de pedidos o lê (cliente, vendedor,
     * veículo e itens com a referência LORLANEX).
     */
    public void setInformações(int idPedido, Connection cx) throws SQLException {
        int status;
        try (PreparedStatement ps = cx.prepareStatement("SELECT status FROM tbl_pedido WHERE id_pedido = ?")) {
            ps.setInt(1, idPedido);
            try (ResultSet rs = ps.executeQuery()) {
                // A missing order throws before the cart is touched.
                if (!rs.next()) {
                    throw new SQLException("Pedido " + idPedido + " não encontrado.");
                }
                status = rs.getInt("status");
            }
        }
        // Status 1 loads as an orçamento, and any other status as a pedido. The swap goes through
        // trocarCarrinho so the table follows.
        trocarCarrinho(new BuscarPedidoService().retornoCarrinho(idPedido,
                status == 1 ? TipoPedido.ORCAMENTO : TipoPedido.PEDIDO));
        if (tela != null) {
            tela.identificacao().pedido().setText(String.valueOf(idPedido));
            mostrarCliente();
            atualizarTela();
        }
    }

    /**
     * Carrega o pedido faturado e emite o cupom (NFC-e); a data é a da emissão. Emitido, o DANFE
     * NFC-e sai pela impressão do cupom fiscal; em qualquer caso começa uma nova venda.
     */
    public void setInformacoesNFCeFX(Stage origem, int idPedido, String data, Connection cx) throws SQLException {
        setInformações(idPedido, cx);
        // Assumes conectar already ran, because tela is used without a check. The date label shows
        // the emission date given.
        tela.identificacao().data().setText(data);
        try (ConexaoBD conexao = new ConexaoBD()) {
            // Without a certificate the method returns here, but the finally block still resets
            // the sale.
            if (!PdvContext.garantirCertificadoNfce(stage)) {
                Alerta.mostrarAlerta(stage, "Certificado digital não selecionado.");
                return;
            }
            // This PDV is the emitter's callback, so authorization messages come back through
            // nfceAutorizada.
            String xml = new EnviarNFCe(this, null, null, conexao).emitirNFCe(idPedido, carrinho);
            new PedidoPdvImpressaoService().imprimir(stage, idPedido, xml, AlvoImpressao.CUPOM_FISCAL,
                    "CUPOM FISCAL, PEDIDO N." + idPedido);
        } catch (Exception e) {
            Alerta.mostrarAlerta(stage, e.getMessage());
        } finally {
            // In the finally block, so success, failure and a missing certificate all start a new
            // sale.
            reset();
        }
    }

    @Override
    public void nfceAutorizada(int idVenda, String mensagem, ConexaoBD conexao) {
        atualizarMensagemNfce("NFC-e do pedido " + idVenda + " autorizada.");
    }

    @Override
    public void atualizarMensagemNfce(String mensagem) {
        // Posted to the FX thread, so the callback can come from any thread.
        Platform.runLater(() -> tela.resumo().informacaoDinamica().setText(mensagem));
    }

    public Integer getPedidoFinalizadoParaEntrega() {
        return entregaPendente.obter();
    }

    public void concluirCadastroEntrega(int idPedido) {
        entregaPendente.concluir(idPedido);
    }

    /* ===================== caixa ===================== */

    public void sangria() {
        abrir("Sangria", FXML_SANGRIA);
    }

    public void fecharCaixa() {
        // The screen is reactivated after the cashier window closes.
        operacional.fechamentocx();
        reativarJanelaPDV();
    }

    public void funcaoAberturaCaixa() {
        operacional.aberturaCx();
        reativarJanelaPDV();
    }

    public void verificarPermGaveta() {
        // Without the drawer permission, a supervisor password is asked for before opening.
        if (autorizado(Permissao.isPermGaveta(), TipoPermissao.ABRIR_GAVETA, "Abrir gaveta")) {
            Gaveta.abrirGaveta();
        }
    }

    /**
     * Operações administrativas do TEF; o comprovante sai pela impressão do TEF.
     */
    public void funcaoTefADM() {
        // Runs on a daemon thread so the TEF exchange does not block the screen or keep the JVM
        // alive. Only RuntimeException is caught, and its alert goes back to the FX thread.
        Thread tef = new Thread(() -> {
            try {
                TEFObjeto objeto = new TEFObjeto();
                new FuncaoTEF(null, null, new PdvDialogosTef(stage)).adm(objeto);
                // Printing happens only when the TEF returned text for the store copy or for the
                // customer copy.
                if (objeto.getImpressaoLoja() != null || objeto.getImpressaoCliente() != null) {
                    new ImprimirTEF(objeto);
                }
            } catch (RuntimeException e) {
                Platform.runLater(() -> Alerta.mostrarAlerta(stage, "TEF: " + e.getMessage()));
            }
        }, "TEF-Administrativo");
        tef.setDaemon(true);
        tef.start();
    }

    public void logof() {
        // A sale in progress asks first. This method is also the logout action of the cashier
        // menu.
        if (carrinho.listProdSize() > 0 && !Alerta.confirmar(stage, "Há uma venda em andamento. Sair assim mesmo?")) {
            return;
        }
        stage.close();
    }

    public void verificarFecharJanela() {
        if (carrinho.listProdSize() == 0 || Alerta.confirmar(stage, "Há uma venda em andamento. Fechar o PDV?")) {
            stage.close();
        }
    }

    /* ===================== contexto ===================== */

    public void reativarJanelaPDV() {
        stage.toFront();
        stage.requestFocus();
        txCodigoRequerFoco();
    }

    public Carrinho getCarrinho() {
        return carrinho;
    }

    /**
     * As maquininhas e bancos aceitos, lidos do banco na primeira vez; null se a leitura falhar.
     */
    public SquemaPg getSquemaCartao() {
        // A failed read leaves the field null, so the next call tries again and alerts again.
        if (squemaCartao == null) {
            try {
                squemaCartao = new SquemaPg();
            } catch (Exception e) {
                Alerta.mostrarAlerta(stage, "Não foi possível ler as formas de pagamento: " + e.getMessage());
            }
        }
        return squemaCartao;
    }

    public void setGo(boolean go) {
        this.go = go;
    }

    public JFrame getGrid() {
        return grid;
    }

    public JFrame getGridPagamento() {
        return gridPagamento;
    }

    @Override
    public void setGridPagamento(JFrame gridPagamento) {
        this.gridPagamento = gridPagamento;
    }

    /* ===================== apoio ===================== */

    /**
     * A lista da tabela continua a mesma (a tela escuta suas mudanças) e passa a espelhar os
     * itens do novo carrinho.
     */
    private void trocarCarrinho(Carrinho novo) {
        if (tela != null) {
            Bindings.unbindContent(tela.venda().itens().getItems(), carrinho.getListProd());
            Bindings.bindContent(tela.venda().itens().getItems(), novo.getListProd());
        }
        carrinho = novo;
    }

    /**
     * Com a permissão, segue; sem ela, um responsável autoriza pela senha.
     */
    private boolean autorizado(boolean permitido, TipoPermissao tipo, String titulo) {
        if (permitido) {
            return true;
        }
        try {
            // A non-null answer means a supervisor authorized. Any error counts as denied after
            // showing its message.
            return PdvContext.solicitarPermissao(stage, tipo, titulo) != null;
        } catch (Exception e) {
            Alerta.mostrarAlerta(stage, e.getMessage());
            return false;
        }
    }

    private void abrir(String titulo, String fxml) {
        try {
            // The window gets no setup. The PDV is reactivated even if opening fails.
            janela.showComPerfilTelaPrincipal(titulo, fxml, c -> { });
        } catch (Exception e) {
            Alerta.mostrarAlerta(stage, e.getMessage());
        }
        reativarJanelaPDV();
    }

    /**
     * Atualiza os totais e pagamentos da tela a partir do carrinho.
     */
    private void atualizarTela() {
        if (tela == null) {
            return;
        }
        try {
            // Every refresh saves the cart, so the recovery file follows each change that reaches
            // this method. A write failure is only logged.
            recuperacao.salvar(carrinho);
        } catch (java.io.IOException e) {
            System.err.println("[PDV] recuperacao: " + e.getMessage());
        }
        PdvTelaBindings.Resumo resumo = tela.resumo();
        BigDecimal total = carrinho.getValorTotal();
        resumo.dinheiro().setText(dinheiro(carrinho.getDinheiro()));
        resumo.cartao().setText(dinheiro(carrinho.getCartao()));
        resumo.cheque().setText(dinheiro(carrinho.getBanco()));
        resumo.pospago().setText(dinheiro(carrinho.getPospago()));
        resumo.faltaReceber().setText(dinheiro(carrinho.getFaltaReceber()));
        resumo.troco().setText(dinheiro(carrinho.getTroco()));
        resumo.valorAcrescimo().setText(dinheiro(carrinho.getAcrescimo()));
        resumo.valorDesconto().setText(dinheiro(carrinho.getDesconto()));
        resumo.percentualAcrescimo().setText(percentual(carrinho.getAcrescimo(), total));
        resumo.percentualDesconto().setText(percentual(carrinho.getDesconto(), total));
        resumo.valorDinamico().setText(dinheiro(carrinho.getValorLiquido()));
        // Both labels show the net value after discounts and additions.
        resumo.valorTotal().setText(dinheiro(carrinho.getValorLiquido()));
        if (carrinho.getIdPedido() != null) {
            tela.identificacao().pedido().setText(String.valueOf(carrinho.getIdPedido()));
        } else {
            tela.identificacao().pedido().setText("");
        }
        if (resumo.resumoDinamico() != null) {
            // Counts quantities, not lines, so 2 units plus 0.5 kg give 2.5.
            BigDecimal itens = BigDecimal.ZERO;
            for (int i = 0; i < carrinho.listProdSize(); i++) {
                itens = itens.add(carrinho.getListProd(i).getQuantidade());
            }
            // An empty cart is ABERTO, an amount still to receive is FALTA_RECEBER, and zero or
            // less is PAGO.
            PdvResumoVendaDados.StatusFinanceiro status = carrinho.listProdSize() == 0
                    ? PdvResumoVendaDados.StatusFinanceiro.ABERTO
                    : carrinho.getFaltaReceber().compareTo(BigDecimal.ZERO) > 0
                            ? PdvResumoVendaDados.StatusFinanceiro.FALTA_RECEBER
                            : PdvResumoVendaDados.StatusFinanceiro.PAGO;
            resumo.resumoDinamico().atualizar(new PdvResumoVendaDados(itens, carrinho.getDinheiro(),
                    carrinho.getCartao(), carrinho.getBanco(), carrinho.getCreditoLoja(), carrinho.getPospago(),
                    percentualValor(carrinho.getDesconto(), total).movePointLeft(2), carrinho.getDesconto(),
                    percentualValor(carrinho.getAcrescimo(), total).movePointLeft(2), carrinho.getAcrescimo(),
                    carrinho.getFaltaReceber(), carrinho.getTroco(), carrinho.getValorLiquido(), status));
        }
    }

    private static String dinheiro(BigDecimal valor) {
        // A null value is shown as zero money.
        return FormatGeral.formatDinheiro().format(valor == null ? BigDecimal.ZERO : valor);
    }

    static BigDecimal percentualValor(BigDecimal parte, BigDecimal total) {
        // A null part, a null total or a zero total gives 0, which avoids dividing by zero.
        if (parte == null || total == null || total.compareTo(BigDecimal.ZERO) == 0) {
            return BigDecimal.ZERO;
        }
        // Rounds half up to two decimals. A discount of 5 on 40 gives 500 / 40 = 12.50, and 1 on 3
        // gives 33.33.
        return parte.multiply(BigDecimal.valueOf(100)).divide(total, 2, RoundingMode.HALF_UP);
    }

    private static String percentual(BigDecimal parte, BigDecimal total) {
        // Plain text with a percent sign, for example "12.50%".
        return percentualValor(parte, total).toPlainString() + "%";
    }
}
