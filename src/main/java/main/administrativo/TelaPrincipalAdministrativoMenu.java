/*
 * Holds the nineteen callbacks for the administrative menu and binds each one to a JavaFX
 * MenuItem. The caller builds it once with every action, each checked for null on the spot, and
 * later calls configurarMenu with the menu items in the same order. From then on, choosing an item
 * runs its stored Runnable. The class does no work of its own, so what each entry does depends
 * wholly on the Runnables passed in.
 */
package main.administrativo;

import java.util.Objects;

import javafx.scene.control.MenuItem;

public final class TelaPrincipalAdministrativoMenu {

    /**
     * Each field is final and set once in the constructor, so the action an item runs is fixed for
     * the life of this object. Changing one means building a new instance and calling
     * configurarMenu again.
     */
    private final Runnable licencaBoletoAction;
    private final Runnable licencaSistemaAction;
    private final Runnable dadosEmpresaAction;
    private final Runnable funcionarioAction;
    private final Runnable importaClientePfAction;
    private final Runnable importaClientePjAction;
    private final Runnable importaFornecedorAction;
    private final Runnable importaContasPagarAction;
    private final Runnable importaProdutoAction;
    private final Runnable nfceContingenciaAction;
    private final Runnable configuracaoAction;
    private final Runnable ativarContingenciaAction;
    private final Runnable deOlhoIbptAction;
    private final Runnable vincularIfoodAction;
    private final Runnable inicioIfoodAction;
    private final Runnable statusIfoodAction;
    private final Runnable pedidoIfoodAction;
    private final Runnable pastaBackupNfeNfceAction;
    private final Runnable conexaoBancariaApiAction;

    /**
     * All parameters are positional and share the Runnable type, so the compiler cannot catch two
     * swapped arguments. Their order must match the items in configurarMenu, or an item will
     * silently run another entry's action.
     */
    public TelaPrincipalAdministrativoMenu(
            Runnable licencaBoletoAction,
            Runnable licencaSistemaAction,
            Runnable dadosEmpresaAction,
            Runnable funcionarioAction,
            Runnable importaClientePfAction,
            Runnable importaClientePjAction,
            Runnable importaFornecedorAction,
            Runnable importaContasPagarAction,
            Runnable importaProdutoAction,
            Runnable nfceContingenciaAction,
            Runnable configuracaoAction,
            Runnable ativarContingenciaAction,
            Runnable deOlhoIbptAction,
            Runnable vincularIfoodAction,
            Runnable inicioIfoodAction,
            Runnable statusIfoodAction,
            Runnable pedidoIfoodAction,
            Runnable pastaBackupNfeNfceAction,
            Runnable conexaoBancariaApiAction) {
        // Arguments are checked in declaration order, so the first null one aborts construction
        // with a NullPointerException whose message is that parameter's name. For example, a null
        // funcionarioAction fails here with message funcionarioAction, before the later ones are
        // checked.
        this.licencaBoletoAction = requireAction(licencaBoletoAction, "licencaBoletoAction");
        this.licencaSistemaAction = requireAction(licencaSistemaAction, "licencaSistemaAction");
        this.dadosEmpresaAction = requireAction(dadosEmpresaAction, "dadosEmpresaAction");
        this.funcionarioAction = requireAction(funcionarioAction, "funcionarioAction");
        this.importaClientePfAction = requireAction(importaClientePfAction, "importaClientePfAction");
        this.importaClientePjAction = requireAction(importaClientePjAction, "importaClientePjAction");
        this.importaFornecedorAction = requireAction(importaFornecedorAction, "importaFornecedorAction");
        this.importaContasPagarAction = requireAction(importaContasPagarAction, "importaContasPagarAction");
        this.importaProdutoAction = requireAction(importaProdutoAction, "importaProdutoAction");
        this.nfceContingenciaAction = requireAction(nfceContingenciaAction, "nfceContingenciaAction");
        this.configuracaoAction = requireAction(configuracaoAction, "configuracaoAction");
        this.ativarContingenciaAction = requireAction(ativarContingenciaAction, "ativarContingenciaAction");
        this.deOlhoIbptAction = requireAction(deOlhoIbptAction, "deOlhoIbptAction");
        this.vincularIfoodAction = requireAction(vincularIfoodAction, "vincularIfoodAction");
        this.inicioIfoodAction = requireAction(inicioIfoodAction, "inicioIfoodAction");
        this.statusIfoodAction = requireAction(statusIfoodAction, "statusIfoodAction");
        this.pedidoIfoodAction = requireAction(pedidoIfoodAction, "pedidoIfoodAction");
        this.pastaBackupNfeNfceAction = requireAction(pastaBackupNfeNfceAction, "pastaBackupNfeNfceAction");
        this.conexaoBancariaApiAction = requireAction(conexaoBancariaApiAction, "conexaoBancariaApiAction");
    }

    /**
     * Pairs the k-th item with the k-th stored action, so imFuncionario runs funcionarioAction.
     * setOnAction replaces any handler already on the item, so a second call simply rebinds. The
     * items are not null-checked: a null one throws a NullPointerException at its own line,
     * leaving the items before it already bound.
     */
    public void configurarMenu(
            MenuItem imLicencaBoleto,
            MenuItem imLicencaSistema,
            MenuItem menuDadosEmpresa,
            MenuItem imFuncionario,
            MenuItem iMiMPORTApf,
            MenuItem imImportarPJ,
            MenuItem imImportaFornecedor,
            MenuItem imImportaContasPagar,
            MenuItem imImportarProduto,
            MenuItem imNFCeContigencia,
            MenuItem imConfiguracao,
            MenuItem imAtivarContigencia,
            MenuItem imDeOlhoNimpostoIBPT,
            MenuItem imVincularIfood,
            MenuItem imINicioIfood,
            MenuItem imStatusIfood,
            MenuItem imPedidoIfood,
            MenuItem imPastaBakupNFeNFCe,
            MenuItem imConciliacaoBancariaApi) {
        // Each lambda ignores the ActionEvent and reads its field only when the item fires, so the
        // Runnable runs on the JavaFX application thread that dispatches the menu event.
        imLicencaBoleto.setOnAction(e -> licencaBoletoAction.run());
        imLicencaSistema.setOnAction(e -> licencaSistemaAction.run());
        menuDadosEmpresa.setOnAction(e -> dadosEmpresaAction.run());
        imFuncionario.setOnAction(e -> funcionarioAction.run());
        iMiMPORTApf.setOnAction(e -> importaClientePfAction.run());
        imImportarPJ.setOnAction(e -> importaClientePjAction.run());
        imImportaFornecedor.setOnAction(e -> importaFornecedorAction.run());
        imImportaContasPagar.setOnAction(e -> importaContasPagarAction.run());
        imImportarProduto.setOnAction(e -> importaProdutoAction.run());
        imNFCeContigencia.setOnAction(e -> nfceContingenciaAction.run());
        imConfiguracao.setOnAction(e -> configuracaoAction.run());
        imAtivarContigencia.setOnAction(e -> ativarContingenciaAction.run());
        imDeOlhoNimpostoIBPT.setOnAction(e -> deOlhoIbptAction.run());
        imVincularIfood.setOnAction(e -> vincularIfoodAction.run());
        imINicioIfood.setOnAction(e -> inicioIfoodAction.run());
        imStatusIfood.setOnAction(e -> statusIfoodAction.run());
        imPedidoIfood.setOnAction(e -> pedidoIfoodAction.run());
        imPastaBakupNFeNFCe.setOnAction(e -> pastaBackupNfeNfceAction.run());
        // The last item, imConciliacaoBancariaApi, is wired to conexaoBancariaApiAction; the
        // pairing goes by position, not by matching names.
        imConciliacaoBancariaApi.setOnAction(e -> conexaoBancariaApiAction.run());
    }

    /**
     * Returns the action unchanged when it is non-null, so each constructor line can validate and
     * assign in one expression.
     */
    private static Runnable requireAction(Runnable action, String name) {
        return Objects.requireNonNull(action, name);
    }
}
