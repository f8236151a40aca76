package main.controller;

import financeiro.boleto.api.AcessoModuloBoletos;
import financeiro.boleto.ui.BoletosTela;
import financeiro.boleto.ui.ConfiguracaoBoletosTela;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.Tooltip;

public class TelaPrincipalController {

    /******************************************************
     *  MENU SUPERIOR
     * ****************************************************/


    @FXML
    private MenuItem imAberturaDeCaixa;

    @FXML
    private MenuItem imRetiradaDeCaixa;

    @FXML
    private MenuItem imFechamentoDeCaixa;

    @FXML
    private MenuItem imFechamentoSuper;

    @FXML
    private MenuItem imEstornoProdutoVendido;

    @FXML
    private MenuItem imBaixarProdutoDef;

    @FXML
    private MenuItem imCentralEntregas;

    @FXML
    private MenuItem imReceberPagamento;

    @FXML
    private MenuItem imImpEtique;

    @FXML
    private MenuItem imCargaBalanca;

    @FXML
    private MenuItem imLogoff;

    //MENU PRODUTOS

    @FXML
    private MenuItem imnAlterarProdutoTabela;

    @FXML
    private Menu menuProduto;

    @FXML
    private MenuItem imNovoProduto;

    @FXML
    private MenuItem imAlterarProdutos;

    @FXML
    private MenuItem imProdutosInativos;

    @FXML
    private MenuItem imNovoProdutoViaXML;

    @FXML
    private MenuItem imimVincularEStoquePr;

    @FXML
    private MenuItem imUnirCadastroPro;

    @FXML
    private MenuItem imEstoque;

    @FXML
    private MenuItem imEstornoObdeVia;

    //MENU CLIENTES

   @FXML
   private Menu menuClientes;


    /**
     * A Menu, despite the "im" prefix. Like the other Menu fields, it only receives an icon in
     * carregarIcones and is never passed to a configurarMenu call. Its actions come from its child
     * items.
     */
    @FXML
    private Menu imPessoaFisica;

    @FXML
    private Menu imPessoaJuridica;

    @FXML
    private MenuItem imCadastrarPF;

    @FXML
    private MenuItem imAlterarPF;

    @FXML
    private MenuItem imCadastrarPJ;

    @FXML
    private MenuItem imAlterarPJ;

    @FXML
    private Menu mFornecedor;

    @FXML
    private MenuItem imCadastrarFOR;

    @FXML
    private MenuItem imAtualizarFOR;

    @FXML
    private MenuItem imPromocao;






   // MENU ORDEM DE SERVIÇO

    @FXML
    private Menu menuOS;

    @FXML
    private MenuItem imNovoOS;

    @FXML
    private MenuItem imLocalizarOS;

    @FXML
    private MenuItem imVeiculo;

    // MENU LORLANEX

    @FXML
    private Menu menuLORLANEX;

    @FXML
    private MenuItem IMovLORLANEX;

    @FXML
    private MenuItem IEntSaiLORLANEX;

    @FXML
    private MenuItem iInventarioLORLANEX;

    @FXML
    private MenuItem iCardFarm;

    @FXML
    private MenuItem iPrescritor;

    @FXML
    private MenuItem iReceitasLorlanex;

    // MENU KIT DE PRODUTOS

    @FXML
    private Menu menuMenuKitDProdutos;

    @FXML
    private MenuItem imExecutarP;

    @FXML
    private MenuItem imConfiguracaoP;

    @FXML
    private MenuItem imHistoricoP;

    // MENU PADRÃO TRIBUTARIO
    @FXML
    private MenuItem imPadraoTRibutarioCadastro;

    @FXML
    private MenuItem imConfiguracaoCfop;

    @FXML
    private MenuItem imCentralRtc;

    @FXML
    private MenuItem imDuplicataRec;

    @FXML
    private MenuItem imFluxoDespesas;

    // MENU ORDEM DE COMPRA

    @FXML
    private Menu menuOrdemCompra;

    @FXML
    private MenuItem imimGerarOrdemCompra;

    @FXML
    private MenuItem imRealatorioOrdeComp;

    @FXML
    private MenuItem imCompararOrcamento;

    // MENU RECEBIMENTO/DEBITO ETC.

    @FXML
    private Menu menuRecDebito;


    @FXML
    private MenuItem imFormaPagamentoTranferencia;

    @FXML
    private MenuItem imFormaPagCartao;

    @FXML
    private MenuItem imConfiguracaoTEF;

    //MENU COMISSOES
    @FXML
    private Menu menuItemComissoes;

    @FXML
    private MenuItem menuItemRelComissoes;

    @FXML
    private MenuItem menuConfComissoes;

   // MENU NOTA FISCAL

    @FXML
    private MenuItem imNFe;

    @FXML
    private MenuItem imExtrairNFe;

    // MENU SPED

    @FXML
    private Menu menuSped;

    @FXML
    private MenuItem menuGerarSped;

    @FXML
    private MenuItem menuSpedGerados;

    // MENU RELATORIOS
     @FXML
     private Menu menuFaturamento;

     @FXML
     private Menu menuVendasProdutos;

     @FXML
     private Menu menuEstoqueRelatorios;

     @FXML
     private Menu menuFinanceiroRelatorios;


     @FXML
     private MenuItem imFaturamentoDia;

     @FXML
     private MenuItem imDre;

     @FXML
     private MenuItem imFaturamnetoMes;

     @FXML
     private MenuItem imFaturamnetoHora;

     @FXML
     private MenuItem imProdutoVendidoMatgemDeContribuicao;

     @FXML
     private MenuItem imItemVeiculo;

     @FXML
     private MenuItem imFaturamentoDeCaixa;

     @FXML
     private MenuItem imInventario;

     @FXML
     private MenuItem imInventarioAnual;


    @FXML
    private MenuItem imPedidos;

    @FXML
    private MenuItem imAtualizacaoCadastroProduto;

    @FXML
    private MenuItem imEntradaDeEStoque;

    @FXML
    private MenuItem imCreditoLoja;

    /**
     * Menu extends MenuItem in JavaFX, so submenus and leaf items go through the same setMenuIcon
     * call. Paths start with "/" and are resolved from the classpath root. File names contain
     * spaces, parentheses and "ç", so they must match the resource names exactly.
     */
    private void carregarIcones() {

        service.setMenuIcon(imAberturaDeCaixa, "/icon/abertura caixaPreto.png");
        service.setMenuIcon(imRetiradaDeCaixa, "/icon/retirada caixaPreto.png");
        service.setMenuIcon(imFechamentoDeCaixa, "/icon/fechamento caixa2Preto.png");
        service.setMenuIcon(imFechamentoSuper, "/icon/fechamento caixaPreto.png");
        service.setMenuIcon(imEstornoProdutoVendido, "/icon/estorno produto.png");
        service.setMenuIcon(imBaixarProdutoDef, "/icon/produtos defeito.png");
        service.setMenuIcon(imCentralEntregas, "/icon/veiculoPreto.png");
        service.setMenuIcon(imReceberPagamento, "/icon/dinheiroPreto.png");
        service.setMenuIcon(imImpEtique, "/icon/impressora.png");
        service.setMenuIcon(imCargaBalanca, "/icon/balança.png");
        service.setMenuIcon(imLogoff, "/icon/logoffPreto.png");

        service.setMenuIcon(menuProduto, "/icon/cadernoPreto.png");
        service.setMenuIcon(imNovoProduto, "/icon/cadernoPreto.png");
        service.setMenuIcon(imAlterarProdutos, "/icon/cadernoPreto.png");
        service.setMenuIcon(imnAlterarProdutoTabela, "/icon/cadernoPreto.png");
        service.setMenuIcon(imProdutosInativos, "/icon/deletarPreto.png");
        service.setMenuIcon(imNovoProdutoViaXML, "/icon/importPreto.png");
        service.setMenuIcon(imimVincularEStoquePr, "/icon/entrada estoquePreto.png");
        service.setMenuIcon(imUnirCadastroPro, "/icon/pluginPreto.png");
        service.setMenuIcon(menuMenuKitDProdutos, "/icon/pluginPreto.png");
        service.setMenuIcon(imExecutarP, "/icon/positivoPreto.png");
        service.setMenuIcon(imConfiguracaoP, "/icon/pluginPreto.png");
        service.setMenuIcon(imHistoricoP, "/icon/relatorio2Preto.png");
        service.setMenuIcon(imPadraoTRibutarioCadastro, "/icon/grupo tributarioPreto.png");
        service.setMenuIcon(imConfiguracaoCfop, "/icon/grupo tributarioPreto.png");
        service.setMenuIcon(imCentralRtc, "/icon/grupo tributarioPreto.png");
        service.setMenuIcon(imEstoque, "/icon/entrada estoquePreto.png");
        service.setMenuIcon(imEstornoObdeVia, "/icon/entrada estoquePreto.png");
        service.setMenuIcon(imPromocao, "/icon/promocaoPreto.png");

        service.setMenuIcon(menuOS, "/icon/osPreto.png");
        service.setMenuIcon(imNovoOS, "/icon/os2Preto.png");
        service.setMenuIcon(imLocalizarOS, "/icon/lupa.png");
        service.setMenuIcon(imVeiculo, "/icon/veiculoPreto.png");

        service.setMenuIcon(menuLORLANEX, "/icon/lorlanexPreto.png");
        service.setMenuIcon(IMovLORLANEX, "/icon/lorlanexPreto.png");
        service.setMenuIcon(IEntSaiLORLANEX, "/icon/lorlanexPreto.png");
        service.setMenuIcon(iInventarioLORLANEX, "/icon/inventarioPreto.png");
        service.setMenuIcon(iCardFarm, "/icon/lorlanexPreto.png");
        service.setMenuIcon(iPrescritor, "/icon/lorlanexPreto.png");
        service.setMenuIcon(iReceitasLorlanex, "/icon/lorlanexPreto.png");

        service.setMenuIcon(menuMENUclientes, "/icon/clientes.png");
        service.setMenuIcon(imVendaPorCliente, "/icon/clientes.png");
        service.setMenuIcon(imVendaPorClientePedido, "/icon/clientes.png");
        service.setMenuIcon(MCadastro, "/icon/clientes.png");
        service.setMenuIcon(imAnisversariantes, "/icon/clientes.png");
        service.setMenuIcon(imCreditoLoja, "/icon/clientes.png");
        service.setMenuIcon(menuClientes, "/icon/clientesPreto.png");
        service.setMenuIcon(imPessoaFisica, "/icon/clientesPreto.png");
        service.setMenuIcon(imPessoaJuridica, "/icon/clientesPreto.png");
        service.setMenuIcon(imCadastrarPF, "/icon/clientesPreto.png");
        service.setMenuIcon(imAlterarPF, "/icon/bClientePreto.png");
        service.setMenuIcon(imCadastrarPJ, "/icon/clientesPreto.png");
        service.setMenuIcon(imAlterarPJ, "/icon/bClientePreto.png");

        service.setMenuIcon(mFornecedor, "/icon/fornecedorPreto.png");
        service.setMenuIcon(imCadastrarFOR, "/icon/fornecedorPreto.png");
        service.setMenuIcon(imAtualizarFOR, "/icon/fornecedorPreto.png");

        service.setMenuIcon(menuRecDebito, "/icon/cartaoPreto.png");
        service.setMenuIcon(imFormaPagamentoTranferencia, "/icon/cheque relaPreto.png");
        service.setMenuIcon(imFormaPagCartao, "/icon/cartao de creditoPreto.png");
        service.setMenuIcon(imConfiguracaoTEF, "/icon/cartao de creditoPreto.png");

        service.setMenuIcon(menuOrdemCompra, "/icon/ordemCompraPreto.png");
        service.setMenuIcon(imimGerarOrdemCompra, "/icon/ordemCompraPreto.png");
        service.setMenuIcon(imRealatorioOrdeComp, "/icon/ordemCompraPreto.png");
        service.setMenuIcon(imCompararOrcamento, "/icon/ordemCompraPreto.png");

        service.setMenuIcon(menuItemComissoes, "/icon/money2Preto.png");
        service.setMenuIcon(menuItemRelComissoes, "/icon/relatorio2Preto.png");
        service.setMenuIcon(menuConfComissoes, "/icon/moneyPreto.png");

        service.setMenuIcon(menuSped, "/icon/contabilPreto.png");
        service.setMenuIcon(menuGerarSped, "/icon/exportarPreto.png");
        service.setMenuIcon(menuSpedGerados, "/icon/cadernoPreto.png");

        service.setMenuIcon(imDuplicataRec, "/icon/dup recebPreto.png");
        service.setMenuIcon(imFluxoDespesas, "/icon/despesasPreto.png");

        service.setMenuIcon(imNFe, "/icon/emitirNfPreto.png");
        service.setMenuIcon(imExtrairNFe, "/icon/contabilPreto.png");

        service.setMenuIcon(menuFaturamento, "/icon/faturamento.png");
        service.setMenuIcon(menuVendasProdutos, "/icon/relatorio2.png");
        service.setMenuIcon(menuEstoqueRelatorios, "/icon/inventario.png");
        service.setMenuIcon(menuFinanceiroRelatorios, "/icon/despesasPreto.png");


        service.setMenuIcon(imDre, "/icon/faturamento.png");
        service.setMenuIcon(imAssistenteIA, "/icon/assistente ia.png");
        service.setMenuIcon(imFaturamnetoMes, "/icon/faturamento.png");
        service.setMenuIcon(imFaturamentoDia, "/icon/faturamento.png");
        service.setMenuIcon(imFaturamnetoHora, "/icon/faturamento.png");
        service.setMenuIcon(imProdutoVendidoMatgemDeContribuicao, "/icon/relatorio2.png");
        service.setMenuIcon(imItemVeiculo, "/icon/veiculo.png");
        service.setMenuIcon(imFaturamentoDeCaixa, "/icon/fechamento caixa rela.png");
        service.setMenuIcon(imInventario, "/icon/inventario.png");
        service.setMenuIcon(imInventarioAnual, "/icon/inventario.png");

        service.setMenuIcon(imPedidos, "/icon/pedido6.png");
        service.setMenuIcon(imAtualizacaoCadastroProduto, "/icon/ajustar estoque.png");
        service.setMenuIcon(imEntradaDeEStoque, "/icon/entrada estoque (2).png");
        service.setMenuIcon(imEstornoDePrtoduto, "/icon/estorno (2).png");
        service.setMenuIcon(imProdutosDefeitos, "/icon/produtos defeito.png");
        // This icon comes from "/imagens/" rather than "/icon/", like the ult* and a few
        // configuration items further down. Moving files between the two folders breaks these
        // paths.
        service.setMenuIcon(imReiComissoes, "/imagens/relatorio comissao.png");
        service.setMenuIcon(imLoteValidade, "/icon/lote validade.png");
        service.setMenuIcon(imTranferenciaBancaria, "/icon/cheque rela.png");
        service.setMenuIcon(imFluxoCartao, "/icon/cartao de credito.png");
        service.setMenuIcon(imLicencaBoleto, "/icon/finalizar.png");

        service.setMenuIcon(imLicencaSistema, "/icon/Licenca do sistema.png");
        service.setMenuIcon(menuDadosEmpresa, "/icon/fornec.png");
        service.setMenuIcon(imFuncionario, "/icon/bClientePre.png");

        service.setMenuIcon(menuBancoDado, "/icon/import.png");
        service.setMenuIcon(IMiMPORTApf, "/icon/import.png");
        service.setMenuIcon(imImportarPJ, "/icon/import.png");
        service.setMenuIcon(imImportaFornecedor, "/icon/import.png");
        service.setMenuIcon(imImportaContasPagar, "/icon/import.png");
        service.setMenuIcon(imImportaFornecedor, "/icon/import.png");
        service.setMenuIcon(imImportarProduto, "/icon/import.png");

        service.setMenuIcon(menuConfNFCe, "/icon/emitirNf.png");
        service.setMenuIcon(imNFCeContigencia, "/icon/emitirNf.png");
        service.setMenuIcon(imConfiguracao, "/icon/emitirNf.png");
        service.setMenuIcon(imAtivarContigencia, "/icon/emitirNf.png");

        service.setMenuIcon(MAPI, "/icon/plugin.png");

        service.setMenuIcon(ultTranfer, "/imagens/mult loja.png");
        service.setMenuIcon(imStatusUltimat, "/imagens/mult loja.png");
        service.setMenuIcon(ultFaturamento, "/imagens/relatorio1.png");
        service.setMenuIcon(ultInventario, "/imagens/mult loja.png");
        service.setMenuIcon(ultPedido, "/imagens/pedido6.png");
        service.setMenuIcon(ultCliente, "/imagens/conj.png");

        service.setMenuIcon(imImpressora1, "/imagens/caderno.png");
        service.setMenuIcon(imImpressora, "/icon/impressora.png");
        service.setMenuIcon(imLayoutSitema, "/icon/layout.png");
        service.setMenuIcon(imConfEmail, "/imagens/email.png");

        service.setMenuIcon(imConfBalanca, "/icon/balança.png");
        service.setMenuIcon(imGaveta, "/icon/dup receber.png");
        service.setMenuIcon(imParcelamento, "/icon/cartao de creditoPreto.png");
        service.setMenuIcon(imStatusAtualizacao, "/icon/status atualizacao.png");
        service.setMenuIcon(imNossoSite, "/icon/site.png");
        service.setMenuIcon(imCanalDoYoutube, "/icon/youtube.png");
        service.setMenuIcon(imManualDoSistema, "/icon/manual.png");
        service.setMenuIcon(imValidadeCertificadoDigital, "/icon/validade.png");
        service.setMenuIcon(imPastaBakupNFeNFCe, "/icon/backup.png");
    }

    // Método para carregar icones botões
    private void carregarIconesBotao() {

        service.setButtonIcon(bAberturacx, "/icon/abertura caixa.png");
        service.setButtonIcon(bSangria, "/icon/retirada caixa.png");
        service.setButtonIcon(bFecharCaixa, "/icon/fechamento caixa2.png");
        service.setButtonIcon(bFecharCaixaSuper, "/icon/fechamento caixa.png");
        service.setButtonIcon(bCadProduto, "/icon/caixa.png");
        service.setButtonIcon(bEstoque, "/icon/entrada estoque.png");
        service.setButtonIcon(bReceberPedido, "/icon/dinheiro.png");
        service.setButtonIcon(bClienteA, "/icon/bCliente.png");
        service.setButtonIcon(bEstoque3, "/icon/dup receb.png");
        service.setButtonIcon(bEstoque4, "/icon/despesas.png");
        service.setButtonIcon(bOS, "/icon/os.png");
        service.setButtonIcon(bOSAltera, "/icon/os2.png");
        service.setButtonIcon(bNf, "/icon/nfe.png");
        service.setButtonIcon(btLogoff, "/icon/logoff.png");

    }

    /**
     * Buttons, then menus, then tooltips. Each step only touches its own controls, so the order
     * matters only if one of the services fails partway through.
     */
    private void iniciarIcones(){
        carregarIconesBotao();
        carregarIcones();
        carregarTooltip();
    }

    private void carregarTooltip() {

        configurarTooltip(bAberturacx, "Abertura de caixa", "Alt+Q");
        configurarTooltip(bSangria, "Sangria", "F6");
        configurarTooltip(bFecharCaixa, "Fechamento de caixa", "F7");
        configurarTooltip(bFecharCaixaSuper, "Fechamento de caixa supervisor", "F8");
        configurarTooltip(bCadProduto, "Cadastro de produto", "F12");
        // A null shortcut gives a tooltip with the description only.
        configurarTooltip(bEstoque, "Entrada estoque", null);
        configurarTooltip(bReceberPedido, "PDV", "F5");
        configurarTooltip(bClienteA, "Alterar cliente", "Alt+Y");
        configurarTooltip(bEstoque3, "Cadastro rapido", null);
        configurarTooltip(bEstoque4, "Lembrete", null);
        configurarTooltip(bOS, "Ordem de servico", null);
        configurarTooltip(bOSAltera, "Localizar ordem de serviço", null);
        configurarTooltip(bNf, "NFe", null);
        configurarTooltip(btLogoff, "Logoff", "Alt+X");

    }

    /**
     * Replaces any tooltip the button already has. The button must not be null, since setTooltip
     * is called on it directly; that means FXML injection must have finished first.
     */
    private static void configurarTooltip(Button botao, String descricao, String atalho) {

        botao.setTooltip(new Tooltip(textoTooltip(descricao, atalho)));

    }

    // Acrescenta o atalho entre "< >" quando houver um
    static String textoTooltip(String descricao, String atalho) {

        // The null test must come first; calling isBlank() on a null shortcut would throw
        // NullPointerException.
        if (atalho == null || atalho.isBlank()) {

            return descricao;

        }

        return descricao + " <" + atalho + ">";

    }


    /*********************************************************************************************************
     * CONFIGURANDO OS EVENTOS DO MENU
     * *******************************************************************************************************/

    //configurando do botão
    private void iniciarEventoBotao(){
        // The buttons are passed by position and all share the Button type. Reordering them still
        // compiles and silently wires a button to another action.
        operacionalMenu.configurarBotoes(bAberturacx, bSangria, bFecharCaixa, bFecharCaixaSuper, btLogoff);
        cadastroMenu.configurarBotoes(bCadProduto, bClienteA);
        bEstoque.setOnAction(e-> entEstoque());
        pdvMenu.configurarBotao(bReceberPedido);
        // These two buttons still get an icon and a tooltip in iniciarIcones. Hiding them here
        // does not depend on which of the two setup steps runs first.
        ocultarBotaoLateral(bEstoque3);
        ocultarBotaoLateral(bEstoque4);
        bOS.setOnAction(e-> novaOS());
        bOSAltera.setOnAction(e-> localizarOS());
        bNf.setOnAction(e-> emissaoNFe());
    }

    /**
     * A hidden button must also leave the layout and stop reacting. setVisible(false) alone still
     * reserves its space in the bar, and a disabled, handler-less button cannot fire even if
     * something makes it visible again. A null button is skipped, so a control missing from the
     * FXML does not stop the rest of the setup.
     */
    private void ocultarBotaoLateral(Button botao) {

        if (botao == null) {

            return;

        }

        botao.setVisible(false);
        botao.setManaged(false);
        botao.setDisable(true);
        botao.setOnAction(null);

    }

    //configurando menu operacional e PDV
    private void iniciarEventoOperacional(){
        // Every argument is a MenuItem, so the compiler cannot catch a swapped position. The order
        // must match what configurarMenu expects.
        operacionalMenu.configurarMenu(
                imAberturaDeCaixa,
                imRetiradaDeCaixa,
                imFechamentoDeCaixa,
                imFechamentoSuper,
                imEstornoProdutoVendido,
                imBaixarProdutoDef,
                imCentralEntregas,
                imImpEtique,
                imCargaBalanca,
                imLogoff
        );
        // The PDV entry is wired separately from the other operational items, in the same way
        // bReceberPedido is wired separately from the other operational buttons.
        pdvMenu.configurarMenu(imReceberPagamento);
    }
    //configurando menu cadastro
    private void iniciarEventoCadastro(){
        // Same positional rule as the operational menu. The list covers items from several visual
        // groups: products, customers, suppliers, service orders and LORLANEX. Adding an item to the
        // FXML without adding it here leaves it with no action.
        cadastroMenu.configurarMenu(
                imnAlterarProdutoTabela,
                imNovoProduto,
                imAlterarProdutos,
                imProdutosInativos,
                imNovoProdutoViaXML,
                imimVincularEStoquePr,
                imUnirCadastroPro,
                imExecutarP,
                imConfiguracaoP,
                imHistoricoP,
                imPadraoTRibutarioCadastro,
                imConfiguracaoCfop,
                imCentralRtc,
                imEstoque,
                imEstornoObdeVia,
                imCadastrarPF,
                imAlterarPF,
                imCadastrarPJ,
                imAlterarPJ,
                imCadastrarFOR,
                imAtualizarFOR,
                imPromocao,
                imNovoOS,
                imLocalizarOS,
                imVeiculo,
                IMovLORLANEX,
                IEntSaiLORLANEX,
                iInventarioLORLANEX,
                iCardFarm,
                iPrescritor,
                iReceitasLorlanex
        );

    }

    /**
     * Access is checked on each click, not when the handler is installed, so a permission change
     * applies to the next click. When the check fails the handler does nothing. stage is read at
     * click time, so it only has to be set before the first click.
     */
    private void iniciarEventoFinanceiro(){
        // Opens the boletos screen only when AcessoModuloBoletos.podeAbrirFinanceiro() allows it
        // at the moment of the click.
        imBoletosErp.setOnAction(e-> {
            if (AcessoModuloBoletos.podeAbrirFinanceiro()) {
                BoletosTela.abrir(stage);
            }
        });
        // The configuration screen has its own check, podeConfigurar(), separate from the one for
        // opening the financial screen.
        imBoletosApi.setOnAction(e-> {
            if (AcessoModuloBoletos.podeConfigurar()) {
                ConfiguracaoBoletosTela.abrir(stage);
            }
        });
        // Same positional rule. The two boleto items are wired above, not here.
        financeiroMenu.configurarMenu(
                imDuplicataRec,
                imFluxoDespesas,
                imimGerarOrdemCompra,
                imRealatorioOrdeComp,
                imCompararOrcamento,
                imFormaPagamentoTranferencia,
                imFormaPagCartao,
                imConfiguracaoTEF,
                menuItemRelComissoes,
                menuConfComissoes,
                imNFe,
                imExtrairNFe,
                menuGerarSped,
                menuSpedGerados
        );

    }


}
