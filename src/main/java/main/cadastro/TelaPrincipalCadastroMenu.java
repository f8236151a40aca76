/*
 * Holds one callback per cadastro command and attaches them to the main screen's controls, so
 * buttons and menu items only trigger work the caller supplies. The caller builds the object once
 * with all thirty-one Runnable actions, then calls configurarBotoes and configurarMenu, in either
 * order, with the controls to wire. Each action lives in a final field that the installed event
 * handlers read when a control fires, and the object keeps no other state. Every action is bound
 * to exactly one menu item, and two of them are also bound to a button.
 */
package main.cadastro;

import java.util.Objects;

import javafx.scene.control.Button;
import javafx.scene.control.MenuItem;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;

/**
 * Unchanged after construction: the handlers installed by the configurar methods capture this
 * instance and read its fields each time a control fires.
 */
public final class TelaPrincipalCadastroMenu {

    /**
     * All thirty-one fields share one type, so the compiler cannot catch a caller that passes two
     * actions in swapped positions; parameter order is the only link between a command and its
     * code.
     */
    private final Runnable alterarProdutoTabelaAction;
    private final Runnable novoProdutoAction;
    private final Runnable alterarProdutoAction;
    private final Runnable produtosInativosAction;
    private final Runnable novoProdutoViaXmlAction;
    private final Runnable vincularEstoqueProdutoAction;
    private final Runnable unirCadastroProdutosAction;
    private final Runnable executarKitProdutoAction;
    private final Runnable configurarKitProdutoAction;
    private final Runnable historicoKitProdutoAction;
    private final Runnable padraoTributarioCadastroAction;
    private final Runnable configuracaoCfopAction;
    private final Runnable centralRtcAction;
    private final Runnable obdeViaAction;
    private final Runnable estornoObdeViaAction;
    private final Runnable cadastrarPessoaFisicaAction;
    private final Runnable alterarPessoaFisicaAction;
    private final Runnable cadastrarPessoaJuridicaAction;
    private final Runnable alterarPessoaJuridicaAction;
    private final Runnable cadastrarFornecedorAction;
    private final Runnable atualizarFornecedorAction;
    private final Runnable promocaoAction;
    private final Runnable novaOsAction;
    private final Runnable localizarOsAction;
    private final Runnable veiculoAction;
    private final Runnable historicoMovLorlanexAction;
    private final Runnable entradaSaidaLorlanexAction;
    private final Runnable inventarioLorlanexAction;
    private final Runnable cadastroRtFarmaceuticoAction;
    private final Runnable prescritorAction;
    private final Runnable receitasLorlanexAction;

    /**
     * Arguments are matched to fields purely by position and checked in order from first to last.
     * The first null throws NullPointerException whose message is that parameter's name, so a null
     * prescritorAction reports "prescritorAction", and no instance is created.
     */
    public TelaPrincipalCadastroMenu(Runnable alterarProdutoTabelaAction,
                                     Runnable novoProdutoAction,
                                     Runnable alterarProdutoAction,
                                     Runnable produtosInativosAction,
                                     Runnable novoProdutoViaXmlAction,
                                     Runnable vincularEstoqueProdutoAction,
                                     Runnable unirCadastroProdutosAction,
                                     Runnable executarKitProdutoAction,
                                     Runnable configurarKitProdutoAction,
                                     Runnable historicoKitProdutoAction,
                                     Runnable padraoTributarioCadastroAction,
                                     Runnable configuracaoCfopAction,
                                     Runnable centralRtcAction,
                                     Runnable obdeViaAction,
                                     Runnable estornoObdeViaAction,
                                     Runnable cadastrarPessoaFisicaAction,
                                     Runnable alterarPessoaFisicaAction,
                                     Runnable cadastrarPessoaJuridicaAction,
                                     Runnable alterarPessoaJuridicaAction,
                                     Runnable cadastrarFornecedorAction,
                                     Runnable atualizarFornecedorAction,
                                     Runnable promocaoAction,
                                     Runnable novaOsAction,
                                     Runnable localizarOsAction,
                                     Runnable veiculoAction,
                                     Runnable historicoMovLorlanexAction,
                                     Runnable entradaSaidaLorlanexAction,
                                     Runnable inventarioLorlanexAction,
                                     Runnable cadastroRtFarmaceuticoAction,
                                     Runnable prescritorAction,
                                     Runnable receitasLorlanexAction) {
        // Checking here makes a missing callback fail while the screen is being assembled, not
        // later when a user clicks an item whose handler would dereference null.
        this.alterarProdutoTabelaAction = requireAction(alterarProdutoTabelaAction, "alterarProdutoTabelaAction");
        this.novoProdutoAction = requireAction(novoProdutoAction, "novoProdutoAction");
        this.alterarProdutoAction = requireAction(alterarProdutoAction, "alterarProdutoAction");
        this.produtosInativosAction = requireAction(produtosInativosAction, "produtosInativosAction");
        this.novoProdutoViaXmlAction = requireAction(novoProdutoViaXmlAction, "novoProdutoViaXmlAction");
        this.vincularEstoqueProdutoAction = requireAction(vincularEstoqueProdutoAction, "vincularEstoqueProdutoAction");
        this.unirCadastroProdutosAction = requireAction(unirCadastroProdutosAction, "unirCadastroProdutosAction");
        this.executarKitProdutoAction = requireAction(executarKitProdutoAction, "executarKitProdutoAction");
        this.configurarKitProdutoAction = requireAction(configurarKitProdutoAction, "configurarKitProdutoAction");
        this.historicoKitProdutoAction = requireAction(historicoKitProdutoAction, "historicoKitProdutoAction");
        this.padraoTributarioCadastroAction = requireAction(padraoTributarioCadastroAction, "padraoTributarioCadastroAction");
        this.configuracaoCfopAction = requireAction(configuracaoCfopAction, "configuracaoCfopAction");
        this.centralRtcAction = requireAction(centralRtcAction, "centralRtcAction");
        this.obdeViaAction = requireAction(obdeViaAction, "obdeViaAction");
        this.estornoObdeViaAction = requireAction(estornoObdeViaAction, "estornoObdeViaAction");
        this.cadastrarPessoaFisicaAction = requireAction(cadastrarPessoaFisicaAction, "cadastrarPessoaFisicaAction");
        this.alterarPessoaFisicaAction = requireAction(alterarPessoaFisicaAction, "alterarPessoaFisicaAction");
        this.cadastrarPessoaJuridicaAction = requireAction(cadastrarPessoaJuridicaAction, "cadastrarPessoaJuridicaAction");
        this.alterarPessoaJuridicaAction = requireAction(alterarPessoaJuridicaAction, "alterarPessoaJuridicaAction");
        this.cadastrarFornecedorAction = requireAction(cadastrarFornecedorAction, "cadastrarFornecedorAction");
        this.atualizarFornecedorAction = requireAction(atualizarFornecedorAction, "atualizarFornecedorAction");
        this.promocaoAction = requireAction(promocaoAction, "promocaoAction");
        this.novaOsAction = requireAction(novaOsAction, "novaOsAction");
        this.localizarOsAction = requireAction(localizarOsAction, "localizarOsAction");
        this.veiculoAction = requireAction(veiculoAction, "veiculoAction");
        this.historicoMovLorlanexAction = requireAction(historicoMovLorlanexAction, "historicoMovLorlanexAction");
        this.entradaSaidaLorlanexAction = requireAction(entradaSaidaLorlanexAction, "entradaSaidaLorlanexAction");
        this.inventarioLorlanexAction = requireAction(inventarioLorlanexAction, "inventarioLorlanexAction");
        this.cadastroRtFarmaceuticoAction = requireAction(cadastroRtFarmaceuticoAction, "cadastroRtFarmaceuticoAction");
        this.prescritorAction = requireAction(prescritorAction, "prescritorAction");
        this.receitasLorlanexAction = requireAction(receitasLorlanexAction, "receitasLorlanexAction");
    }

    /**
     * The buttons can be wired independently of the menu; setOnAction replaces any handler a
     * button already had, so calling this again just rebinds the same two actions. A null button
     * throws NullPointerException when it is first used.
     */
    public void configurarBotoes(Button bCadProduto,
                                 Button bClienteA) {

        // The event argument is ignored and the action runs synchronously inside the JavaFX event
        // handler on the application thread, so a long-running action stalls the interface until
        // it returns. This button shares novoProdutoAction with the Novo Produto item, and the
        // next one shares alterarPessoaFisicaAction with the Alterar / Deletar item.
        bCadProduto.setOnAction(e -> novoProdutoAction.run());
        bClienteA.setOnAction(e -> alterarPessoaFisicaAction.run());
    }

    /**
     * Items are matched to actions by parameter position, not by their names; the fourteenth
     * parameter, imEstoque, is bound to obdeViaAction. Unlike the constructor, nothing here checks
     * for null, so a null item throws NullPointerException partway through, leaving changes
     * already made to earlier items in place.
     */
    public void configurarMenu(MenuItem imnAlterarProdutoTabela,
                               MenuItem imNovoProduto,
                               MenuItem imAlterarProdutos,
                               MenuItem imProdutosInativos,
                               MenuItem imNovoProdutoViaXML,
                               MenuItem imimVincularEStoquePr,
                               MenuItem imUnirCadastroPro,
                               MenuItem imExecutarP,
                               MenuItem imConfiguracaoP,
                               MenuItem imHistoricoP,
                               MenuItem imPadraoTRibutarioCadastro,
                               MenuItem imConfiguracaoCfop,
                               MenuItem imCentralRtc,
                               MenuItem imEstoque,
                               MenuItem imEstornoObdeVia,
                               MenuItem imCadastrarPF,
                               MenuItem imAlterarPF,
                               MenuItem imCadastrarPJ,
                               MenuItem imAlterarPJ,
                               MenuItem imCadastrarFOR,
                               MenuItem imAtualizarFOR,
                               MenuItem imPromocao,
                               MenuItem imNovoOS,
                               MenuItem imLocalizarOS,
                               MenuItem imVeiculo,
                               MenuItem IMovLORLANEX,
                               MenuItem IEntSaiLORLANEX,
                               MenuItem iInventarioLORLANEX,
                               MenuItem iCardFarm,
                               MenuItem iPrescritor,
                               MenuItem iReceitasLorlanex) {

        // Only these five items get new labels, which replace any text they had; the shortcut in
        // angle brackets is plain text and must be kept in step with the accelerator set below for
        // the same item.
        imNovoProduto.setText("Novo Produto <F12>");
        imCadastrarPF.setText("Cadastrar <Alt+C>");
        imAlterarPF.setText("Alterar / Deletar <Alt+Y>");
        imCadastrarPJ.setText("Cadastrar <Alt+U>");
        imCadastrarFOR.setText("Cadastrar <Alt+F>");

        // Each accelerator fires the item's onAction handler, the same one a mouse click uses, so
        // keyboard and menu paths run identical code: F12 reaches Novo Produto, and Alt+C, Alt+Y,
        // Alt+U and Alt+F reach the four person and supplier commands labelled above.
        imNovoProduto.setAccelerator(new KeyCodeCombination(KeyCode.F12));
        imCadastrarPF.setAccelerator(new KeyCodeCombination(KeyCode.C, KeyCombination.ALT_DOWN));
        imAlterarPF.setAccelerator(new KeyCodeCombination(KeyCode.Y, KeyCombination.ALT_DOWN));
        imCadastrarPJ.setAccelerator(new KeyCodeCombination(KeyCode.U, KeyCombination.ALT_DOWN));
        imCadastrarFOR.setAccelerator(new KeyCodeCombination(KeyCode.F, KeyCombination.ALT_DOWN));

        // Each lambda ignores the ActionEvent and runs the stored action; setting onAction
        // replaces any earlier handler, so configuring the menu twice does not stack handlers.
        imnAlterarProdutoTabela.setOnAction(e -> alterarProdutoTabelaAction.run());
        imNovoProduto.setOnAction(e -> novoProdutoAction.run());
        imAlterarProdutos.setOnAction(e -> alterarProdutoAction.run());
        imProdutosInativos.setOnAction(e -> produtosInativosAction.run());
        imNovoProdutoViaXML.setOnAction(e -> novoProdutoViaXmlAction.run());
        imimVincularEStoquePr.setOnAction(e -> vincularEstoqueProdutoAction.run());
        imUnirCadastroPro.setOnAction(e -> unirCadastroProdutosAction.run());
        imExecutarP.setOnAction(e -> executarKitProdutoAction.run());
        imConfiguracaoP.setOnAction(e -> configurarKitProdutoAction.run());
        imHistoricoP.setOnAction(e -> historicoKitProdutoAction.run());
        imPadraoTRibutarioCadastro.setOnAction(e -> padraoTributarioCadastroAction.run());
        imConfiguracaoCfop.setOnAction(e -> configuracaoCfopAction.run());
        imCentralRtc.setOnAction(e -> centralRtcAction.run());
        // imEstoque is tied to obdeViaAction, so whatever item the caller passes in this position
        // runs that command.
        imEstoque.setOnAction(e -> obdeViaAction.run());
        imEstornoObdeVia.setOnAction(e -> estornoObdeViaAction.run());

        // Four of the items labelled above are wired here, along with imAlterarPJ, imAtualizarFOR
        // and imPromocao, which keep their existing text and get no shortcut.
        imCadastrarPF.setOnAction(e -> cadastrarPessoaFisicaAction.run());
        imAlterarPF.setOnAction(e -> alterarPessoaFisicaAction.run());
        imCadastrarPJ.setOnAction(e -> cadastrarPessoaJuridicaAction.run());
        imAlterarPJ.setOnAction(e -> alterarPessoaJuridicaAction.run());
        imCadastrarFOR.setOnAction(e -> cadastrarFornecedorAction.run());
        imAtualizarFOR.setOnAction(e -> atualizarFornecedorAction.run());
        imPromocao.setOnAction(e -> promocaoAction.run());

        // These three items get neither a new label nor an accelerator here.
        imNovoOS.setOnAction(e -> novaOsAction.run());
        imLocalizarOS.setOnAction(e -> localizarOsAction.run());
        imVeiculo.setOnAction(e -> veiculoAction.run());

        // These parameter names drop the im prefix used above, but binding still goes by position,
        // so the last six items map to the last six actions in constructor order.
        IMovLORLANEX.setOnAction(e -> historicoMovLorlanexAction.run());
        IEntSaiLORLANEX.setOnAction(e -> entradaSaidaLorlanexAction.run());
        iInventarioLORLANEX.setOnAction(e -> inventarioLorlanexAction.run());
        iCardFarm.setOnAction(e -> cadastroRtFarmaceuticoAction.run());
        iPrescritor.setOnAction(e -> prescritorAction.run());
        iReceitasLorlanex.setOnAction(e -> receitasLorlanexAction.run());
    }

    /**
     * Wraps Objects.requireNonNull so each constructor line passes the parameter name as the
     * exception message; a non-null action is returned as the same reference.
     */
    private static Runnable requireAction(Runnable action, String name) {
        return Objects.requireNonNull(action, name);
    }
}
