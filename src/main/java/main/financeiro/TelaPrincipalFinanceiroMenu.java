/*
 * Binds fourteen financial menu entries to actions supplied by the caller. The constructor takes
 * one Runnable per entry and rejects null for each, so a missing action fails when the menu object
 * is built rather than when a user clicks. configurarMenu then attaches each MenuItem to its
 * action by position, so both parameter lists must stay in the same order. Swapping two MenuItem
 * arguments silently swaps what those entries open. The class never reads the menu event and holds
 * no other state.
 */
package main.financeiro;

import java.util.Objects;

import javafx.scene.control.MenuItem;

public final class TelaPrincipalFinanceiroMenu {

    /**
     * The actions are final and set only in the constructor, so the handlers installed by
     * configurarMenu always run the same Runnable instances.
     */
    private final Runnable duplicataReceberAction;
    private final Runnable fluxoDespesasAction;
    private final Runnable gerarOrdemCompraAction;
    private final Runnable relatorioOrdemCompraAction;
    private final Runnable compararOrcamentoAction;
    private final Runnable formaPagamentoTransferenciaAction;
    private final Runnable formaPagamentoCartaoAction;
    private final Runnable configuracaoTefAction;
    private final Runnable relatorioComissoesAction;
    private final Runnable configuracaoComissoesAction;
    private final Runnable emissaoNFeAction;
    private final Runnable extrairNFeAction;
    private final Runnable gerarSpedAction;
    private final Runnable spedGeradosAction;

    public TelaPrincipalFinanceiroMenu(
            Runnable duplicataReceberAction,
            Runnable fluxoDespesasAction,
            Runnable gerarOrdemCompraAction,
            Runnable relatorioOrdemCompraAction,
            Runnable compararOrcamentoAction,
            Runnable formaPagamentoTransferenciaAction,
            Runnable formaPagamentoCartaoAction,
            Runnable configuracaoTefAction,
            Runnable relatorioComissoesAction,
            Runnable configuracaoComissoesAction,
            Runnable emissaoNFeAction,
            Runnable extrairNFeAction,
            Runnable gerarSpedAction,
            Runnable spedGeradosAction) {
        // Each check passes its parameter name, so the NullPointerException message identifies the
        // missing action, for example "fluxoDespesasAction".
        this.duplicataReceberAction = requireAction(duplicataReceberAction, "duplicataReceberAction");
        this.fluxoDespesasAction = requireAction(fluxoDespesasAction, "fluxoDespesasAction");
        this.gerarOrdemCompraAction = requireAction(gerarOrdemCompraAction, "gerarOrdemCompraAction");
        this.relatorioOrdemCompraAction = requireAction(relatorioOrdemCompraAction, "relatorioOrdemCompraAction");
        this.compararOrcamentoAction = requireAction(compararOrcamentoAction, "compararOrcamentoAction");
        this.formaPagamentoTransferenciaAction =
                requireAction(formaPagamentoTransferenciaAction, "formaPagamentoTransferenciaAction");
        this.formaPagamentoCartaoAction =
                requireAction(formaPagamentoCartaoAction, "formaPagamentoCartaoAction");
        this.configuracaoTefAction = requireAction(configuracaoTefAction, "configuracaoTefAction");
        this.relatorioComissoesAction =
                requireAction(relatorioComissoesAction, "relatorioComissoesAction");
        this.configuracaoComissoesAction =
                requireAction(configuracaoComissoesAction, "configuracaoComissoesAction");
        this.emissaoNFeAction = requireAction(emissaoNFeAction, "emissaoNFeAction");
        this.extrairNFeAction = requireAction(extrairNFeAction, "extrairNFeAction");
        this.gerarSpedAction = requireAction(gerarSpedAction, "gerarSpedAction");
        this.spedGeradosAction = requireAction(spedGeradosAction, "spedGeradosAction");
    }

    /**
     * This may be called more than once, because setOnAction replaces each item's previous handler
     * and nothing accumulates. A null MenuItem throws a NullPointerException at its own line, and
     * the items before it stay bound.
     */
    public void configurarMenu(
            MenuItem imDuplicataRec,
            MenuItem imFluxoDespesas,
            MenuItem imimGerarOrdemCompra,
            MenuItem imRealatorioOrdeComp,
            MenuItem imCompararOrcamento,
            MenuItem imFormaPagamentoTranferencia,
            MenuItem imFormaPagCartao,
            MenuItem imConfiguracaoTEF,
            MenuItem menuItemRelComissoes,
            MenuItem menuConfComissoes,
            MenuItem imNFe,
            MenuItem imExtrairNFe,
            MenuItem menuGerarSped,
            MenuItem menuSpedGerados) {
        // The ActionEvent is ignored; the action runs on the JavaFX application thread that
        // delivers the click, so long-running work inside it blocks the interface.
        imDuplicataRec.setOnAction(event -> duplicataReceberAction.run());
        imFluxoDespesas.setOnAction(event -> fluxoDespesasAction.run());
        imimGerarOrdemCompra.setOnAction(event -> gerarOrdemCompraAction.run());
        imRealatorioOrdeComp.setOnAction(event -> relatorioOrdemCompraAction.run());
        imCompararOrcamento.setOnAction(event -> compararOrcamentoAction.run());
        imFormaPagamentoTranferencia
                .setOnAction(event -> formaPagamentoTransferenciaAction.run());
        imFormaPagCartao.setOnAction(event -> formaPagamentoCartaoAction.run());
        imConfiguracaoTEF.setOnAction(event -> configuracaoTefAction.run());
        menuItemRelComissoes.setOnAction(event -> relatorioComissoesAction.run());
        menuConfComissoes.setOnAction(event -> configuracaoComissoesAction.run());
        imNFe.setOnAction(event -> emissaoNFeAction.run());
        imExtrairNFe.setOnAction(event -> extrairNFeAction.run());
        menuGerarSped.setOnAction(event -> gerarSpedAction.run());
        menuSpedGerados.setOnAction(event -> spedGeradosAction.run());
    }

    /**
     * Objects.requireNonNull returns the action unchanged, which lets the constructor check and
     * assign in one expression.
     */
    private static Runnable requireAction(Runnable action, String name) {
        return Objects.requireNonNull(action, name);
    }
}
