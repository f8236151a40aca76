/*
 * Collects one callback per report screen and later wires them to the report menu items. The
 * constructor rejects any null callback up front, so a missing action fails when the object is
 * built rather than when a user clicks the item. configurarMenu then binds each item's action
 * event to its callback by argument position; it must be called once the menu items exist, and
 * callbacks run only when an item fires.
 */
package main.relatorio;

import java.util.Objects;

import javafx.scene.control.MenuItem;

/**
 * Final and holding only final fields, so once built the set of callbacks cannot change; rewiring
 * the menu with other actions means building a new instance.
 */
public final class TelaPrincipalRelatorioMenu {

    /**
     * Each field is the callback for one menu entry; none is ever null because the constructor
     * checks all twenty-one.
     */
    private final Runnable faturamentoDiaAction;
    private final Runnable faturamentoMesAction;
    private final Runnable faturamentoHoraAction;
    private final Runnable produtoVendidoMargemAction;
    private final Runnable itemVeiculoAction;
    private final Runnable faturamentoCaixaAction;
    private final Runnable inventarioAction;
    private final Runnable pedidosAction;
    private final Runnable atualizacaoCadastroProdutoAction;
    private final Runnable obdeViaAction;
    private final Runnable estornoProdutoAction;
    private final Runnable produtosDefeitosAction;
    private final Runnable comissoesAction;
    private final Runnable loteValidadeAction;
    private final Runnable vendaPorClienteAction;
    private final Runnable vendaPorClientePedidoAction;
    private final Runnable cadastroClienteAction;
    private final Runnable aniversariantesAction;
    private final Runnable transferenciaBancariaAction;
    private final Runnable fluxoCartaoAction;
    private final Runnable creditoLojaAction;

    /**
     * All parameters share the type Runnable, so the compiler cannot catch two swapped arguments;
     * callers must follow this exact order, which matches the order of the menu items in
     * configurarMenu.
     */
    public TelaPrincipalRelatorioMenu(
        Runnable faturamentoDiaAction,
        Runnable faturamentoMesAction,
        Runnable faturamentoHoraAction,
        Runnable produtoVendidoMargemAction,
        Runnable itemVeiculoAction,
        Runnable faturamentoCaixaAction,
        Runnable inventarioAction,
        Runnable pedidosAction,
        Runnable atualizacaoCadastroProdutoAction,
        Runnable obdeViaAction,
        Runnable estornoProdutoAction,
        Runnable produtosDefeitosAction,
        Runnable comissoesAction,
        Runnable loteValidadeAction,
        Runnable vendaPorClienteAction,
        Runnable vendaPorClientePedidoAction,
        Runnable cadastroClienteAction,
        Runnable aniversariantesAction,
        Runnable transferenciaBancariaAction,
        Runnable fluxoCartaoAction,
        Runnable creditoLojaAction
    ) {
        // Checks run in parameter order, so the first null argument ends construction with a
        // NullPointerException whose message is that parameter's name, for example
        // "faturamentoMesAction".
        this.faturamentoDiaAction = requireAction(faturamentoDiaAction, "faturamentoDiaAction");
        this.faturamentoMesAction = requireAction(faturamentoMesAction, "faturamentoMesAction");
        this.faturamentoHoraAction = requireAction(faturamentoHoraAction, "faturamentoHoraAction");
        this.produtoVendidoMargemAction = requireAction(produtoVendidoMargemAction, "produtoVendidoMargemAction");
        this.itemVeiculoAction = requireAction(itemVeiculoAction, "itemVeiculoAction");
        this.faturamentoCaixaAction = requireAction(faturamentoCaixaAction, "faturamentoCaixaAction");
        this.inventarioAction = requireAction(inventarioAction, "inventarioAction");
        this.pedidosAction = requireAction(pedidosAction, "pedidosAction");
        this.atualizacaoCadastroProdutoAction = requireAction(
            atualizacaoCadastroProdutoAction,
            "atualizacaoCadastroProdutoAction"
        );
        this.obdeViaAction = requireAction(obdeViaAction, "obdeViaAction");
        this.estornoProdutoAction = requireAction(estornoProdutoAction, "estornoProdutoAction");
        this.produtosDefeitosAction = requireAction(produtosDefeitosAction, "produtosDefeitosAction");
        this.comissoesAction = requireAction(comissoesAction, "comissoesAction");
        this.loteValidadeAction = requireAction(loteValidadeAction, "loteValidadeAction");
        this.vendaPorClienteAction = requireAction(vendaPorClienteAction, "vendaPorClienteAction");
        this.vendaPorClientePedidoAction = requireAction(
            vendaPorClientePedidoAction,
            "vendaPorClientePedidoAction"
        );
        this.cadastroClienteAction = requireAction(cadastroClienteAction, "cadastroClienteAction");
        this.aniversariantesAction = requireAction(aniversariantesAction, "aniversariantesAction");
        this.transferenciaBancariaAction = requireAction(
            transferenciaBancariaAction,
            "transferenciaBancariaAction"
        );
        this.fluxoCartaoAction = requireAction(fluxoCartaoAction, "fluxoCartaoAction");
        this.creditoLojaAction = requireAction(creditoLojaAction, "creditoLojaAction");
    }

    /**
     * Pairs items with callbacks purely by position: the n-th item runs the n-th constructor
     * callback. Calling it again replaces each item's previous handler, since setOnAction sets a
     * single property rather than adding a listener. Items are not null-checked; a null one throws
     * at its own line, leaving the items before it already wired.
     */
    public void configurarMenu(
        MenuItem imFaturamentoDia,
        MenuItem imFaturamnetoMes,
        MenuItem imFaturamnetoHora,
        MenuItem imProdutoVendidoMatgemDeContribuicao,
        MenuItem imItemVeiculo,
        MenuItem imFaturamentoDeCaixa,
        MenuItem imInventario,
        MenuItem imPedidos,
        MenuItem imAtualizacaoCadastroProduto,
        MenuItem imEntradaDeEStoque,
        MenuItem imEstornoDePrtoduto,
        MenuItem imProdutosDefeitos,
        MenuItem imReiComissoes,
        MenuItem imLoteValidade,
        MenuItem imVendaPorCliente,
        MenuItem imVendaPorClientePedido,
        MenuItem MCadastro,
        MenuItem imAnisversariantes,
        MenuItem imTranferenciaBancaria,
        MenuItem imFluxoCartao,
        MenuItem imCreditoLoja
    ) {
        // The ActionEvent is ignored; callbacks take no arguments and cannot tell which item fired
        // them.
        imFaturamentoDia.setOnAction(event -> faturamentoDiaAction.run());
        imFaturamnetoMes.setOnAction(event -> faturamentoMesAction.run());
        imFaturamnetoHora.setOnAction(event -> faturamentoHoraAction.run());
        imProdutoVendidoMatgemDeContribuicao.setOnAction(event -> produtoVendidoMargemAction.run());
        imItemVeiculo.setOnAction(event -> itemVeiculoAction.run());
        imFaturamentoDeCaixa.setOnAction(event -> faturamentoCaixaAction.run());
        imInventario.setOnAction(event -> inventarioAction.run());
        imPedidos.setOnAction(event -> pedidosAction.run());
        imAtualizacaoCadastroProduto.setOnAction(event -> atualizacaoCadastroProdutoAction.run());
        // The tenth item, imEntradaDeEStoque, runs obdeViaAction, the tenth constructor callback.
        imEntradaDeEStoque.setOnAction(event -> obdeViaAction.run());
        imEstornoDePrtoduto.setOnAction(event -> estornoProdutoAction.run());
        imProdutosDefeitos.setOnAction(event -> produtosDefeitosAction.run());
        imReiComissoes.setOnAction(event -> comissoesAction.run());
        imLoteValidade.setOnAction(event -> loteValidadeAction.run());
        imVendaPorCliente.setOnAction(event -> vendaPorClienteAction.run());
        imVendaPorClientePedido.setOnAction(event -> vendaPorClientePedidoAction.run());
        // The seventeenth item, MCadastro, runs cadastroClienteAction, the seventeenth constructor
        // callback.
        MCadastro.setOnAction(event -> cadastroClienteAction.run());
        imAnisversariantes.setOnAction(event -> aniversariantesAction.run());
        imTranferenciaBancaria.setOnAction(event -> transferenciaBancariaAction.run());
        imFluxoCartao.setOnAction(event -> fluxoCartaoAction.run());
        imCreditoLoja.setOnAction(event -> creditoLojaAction.run());
    }

    /**
     * Wraps Objects.requireNonNull so each field check passes its own name as the exception
     * message and gets the same reference back.
     */
    private static Runnable requireAction(Runnable value, String name) {
        return Objects.requireNonNull(value, name);
    }
}
