package main.controller;
import core.model.SessaoAplicacao;
import core.permissao.Permissao;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import main.operacional.TelaPrincipalOperacionalMenu;
import main.permissao.TelaPrincipalPermissaoMapper;
import main.service.JanelaAuxiliarPrincipal;

/**
 * CONTROLLER PRINCIPAL DO SISTEMA
 *
 * Responsável por:
 * - Menu dinâmico por permissão
 * - Botões laterais por permissão e bloqueio do plano free
 */
public class TelaPrincipalController {
    @FXML private Button bAberturacx;
    @FXML private Button bSangria;
    @FXML private Button bFecharCaixa;
    @FXML private Button bFecharCaixaSuper;
    @FXML private Button bCadProduto;
    @FXML private Button bEstoque;
    @FXML private Button bReceberPedido;
    @FXML private Button bClienteA;
    @FXML private Button bOS;
    @FXML private Button bOSAltera;
    @FXML private Button bNf;

    @FXML private MenuItem imnAlterarProdutoTabela;
    @FXML private Menu menuProduto;
    @FXML private MenuItem imNovoProduto;
    @FXML private MenuItem imAlterarProdutos;
    @FXML private MenuItem imProdutosInativos;
    @FXML private MenuItem imNovoProdutoViaXML;
    @FXML private MenuItem imimVincularEStoquePr;
    @FXML private MenuItem imUnirCadastroPro;
    @FXML private MenuItem imEstoque;
    @FXML private MenuItem imEstornoObdeVia;

    @FXML private Menu menuClientes;
    @FXML private Menu imPessoaFisica;
    @FXML private Menu imPessoaJuridica;
    @FXML private MenuItem imCadastrarPF;
    @FXML private MenuItem imAlterarPF;
    @FXML private MenuItem imCadastrarPJ;
    @FXML private MenuItem imAlterarPJ;

    @FXML private Menu mFornecedor;
    @FXML private MenuItem imPromocao;
    @FXML private Menu menuMenuKitDProdutos;
    @FXML private MenuItem imPadraoTRibutarioCadastro;
    @FXML private MenuItem imConfiguracaoCfop;
    @FXML private MenuItem imCentralRtc;
    @FXML private MenuItem imFluxoDespesas;
    @FXML private Menu menuOrdemCompra;
    @FXML private MenuItem imimGerarOrdemCompra;
    @FXML private MenuItem imRealatorioOrdeComp;
    @FXML private MenuItem imCompararOrcamento;

    @FXML private Menu menuRecDebito;
    @FXML private Menu menuItemComissoes;
    @FXML private MenuItem menuItemRelComissoes;
    @FXML private MenuItem menuConfComissoes;
    @FXML private MenuItem imNFe;
    @FXML private MenuItem imExtrairNFe;

    @FXML private Menu menuRelatorio;
    @FXML private Menu menuFaturamento;
    @FXML private Menu menuVendasProdutos;
    @FXML private Menu menuEstoqueRelatorios;
    @FXML private Menu menuFinanceiroRelatorios;

    @FXML private MenuItem imFaturamentoDia;
    @FXML private MenuItem imDre;
    @FXML private MenuItem imFaturamnetoMes;
    @FXML private MenuItem imFaturamnetoHora;

    @FXML private MenuItem imProdutoVendidoMatgemDeContribuicao;
    @FXML private MenuItem imFaturamentoDeCaixa;
    @FXML private MenuItem imInventario;
    @FXML private MenuItem imInventarioAnual;
    @FXML private MenuItem imPedidos;
    @FXML private MenuItem imAtualizacaoCadastroProduto;
    @FXML private MenuItem imEntradaDeEStoque;
    @FXML private MenuItem imEstornoDePrtoduto;
    @FXML private MenuItem imCreditoLoja;
    @FXML private MenuItem imProdutosDefeitos;
    @FXML private MenuItem imReiComissoes;
    @FXML private MenuItem imLoteValidade;

    @FXML private Menu menuMENUclientes;
    @FXML private MenuItem imVendaPorCliente;
    @FXML private MenuItem imVendaPorClientePedido;
    @FXML private MenuItem MCadastro;
    @FXML private MenuItem imAnisversariantes;
    @FXML private MenuItem imTranferenciaBancaria;
    @FXML private MenuItem imFluxoCartao;

    @FXML private Menu menuAdministrativo;
    @FXML private MenuItem imLicencaBoleto;
    @FXML private MenuItem imLicencaSistema;
    @FXML private MenuItem menuDadosEmpresa;
    @FXML private MenuItem imFuncionario;
    @FXML private Menu menuBancoDado;
    @FXML private Menu menuConfNFCe;
    @FXML private Menu MAPI;
    @FXML private MenuItem imPastaBakupNFeNFCe;
    @FXML private Menu menuAjuste;

    private JanelaAuxiliarPrincipal janelaAuxiliar;
    /**
     * This is a field initializer, so it runs before any constructor body. `service` is passed as
     * its current value. Stage and the auxiliary window are wrapped in suppliers, so reads made
     * later see whatever those fields hold at that time.
     */
    private final TelaPrincipalOperacionalMenu operacionalMenu = new TelaPrincipalOperacionalMenu(
            service,
            () -> stage,
            () -> janelaAuxiliar,
            this::deslogar);

    /**
     * Applies the permissions held in the current session, so it should run before the menus and
     * buttons are read.
     */
    private void carregandoPermissao() {
        TelaPrincipalPermissaoMapper.aplicar(SessaoAplicacao.permissao);
    }

    /**
     * Each side button is dimmed and disabled, not hidden, when denied. Buttons with a free-plan
     * check are styled as dimmed but stay clickable.
     */
    private void visualizarBotao() {
        configurarBotaoLateral(bCadProduto, Permissao.isPermProduto());
        configurarBotaoLateralComBloqueioFree(bFecharCaixa, Permissao.isPermFechamentoCx(),
                operacionalMenu.isFechamentoCaixaBloqueadoPlanoFree());
        // Receiving orders and opening the till share the PDV permission, so they are always
        // enabled or disabled together.
        configurarBotaoLateral(bReceberPedido, Permissao.isPermPDV());
        configurarBotaoLateral(bAberturacx, Permissao.isPermPDV());
        // Sangria access comes from the operational menu rather than straight from a permission
        // flag.
        configurarBotaoLateralComBloqueioFree(bSangria, operacionalMenu.podeAcessarSangria(),
                operacionalMenu.isSangriaBloqueadaPlanoFree());
        // The supervisor close-out uses the PDV permission, but has its own free-plan check,
        // separate from the regular close-out.
        configurarBotaoLateralComBloqueioFree(bFecharCaixaSuper, Permissao.isPermPDV(),
                operacionalMenu.isFechamentoSuperBloqueadoPlanoFree());
        configurarBotaoLateral(bEstoque, Permissao.isPermEstoque());
        configurarBotaoLateral(bClienteA, podeEditarCliente());
        configurarBotaoLateral(bNf, Permissao.isPermNFe());

        configurarBotaoLateral(bOS, Permissao.isPermOS());
        configurarBotaoLateral(bOSAltera, Permissao.isPermOS());
    }

    /**
     * Denied buttons are never hidden. They stay visible and managed so the side bar keeps its
     * layout, and are only disabled and dimmed.
     */
    private void configurarBotaoLateral(Button botao, boolean permitido) {
        botao.setVisible(true);
        botao.setManaged(true);
        botao.setDisable(!permitido);
        botao.setOpacity(permitido ? 1.0 : 0.72);

        // The graphic is a child of the button, so JavaFX multiplies their opacities. A denied
        // icon ends up at about 0.72 × 0.22 ≈ 0.16, fainter than the button text. The button may
        // have no graphic, hence the null check.
        if (botao.getGraphic() != null) {
            botao.getGraphic().setOpacity(permitido ? 1.0 : 0.22);
        }
    }

    /**
     * A free-plan block overrides the permission: the button stays enabled so clicks still reach
     * its handler, but it takes the same dimmed look as a denied button. A maintainer cannot tell
     * the two states apart by appearance alone.
     */
    private void configurarBotaoLateralComBloqueioFree(Button botao, boolean permitido, boolean bloqueadoFree) {
        if (bloqueadoFree) {
            botao.setVisible(true);
            botao.setManaged(true);
            botao.setDisable(false);
            botao.setOpacity(0.72);
            if (botao.getGraphic() != null) {
                botao.getGraphic().setOpacity(0.22);
            }
            return;
        }
        configurarBotaoLateral(botao, permitido);
    }

    /**
     * Unlike the other side-bar helpers, this one can hide the button. Visibility and managed are
     * set together so a hidden button also gives up its space, while permission still controls
     * enabled state and dimming on its own.
     */
    private void configurarBotaoLateralPorSegmento(Button botao, boolean visivel, boolean permitido) {
        botao.setVisible(visivel);
        botao.setManaged(visivel);
        botao.setDisable(!permitido);
        botao.setOpacity(permitido ? 1.0 : 0.72);
        if (botao.getGraphic() != null) {
            botao.getGraphic().setOpacity(permitido ? 1.0 : 0.22);
        }
    }

    /**
     * Both flags are required. The edit flag alone gives neither the side button nor the change
     * items.
     */
    private boolean podeEditarCliente() {
        return Permissao.isPermCliente()
                && Permissao.isPermEditarCliente();
    }

    /**
     * Hides menu items the user lacks permission for. Items with a free-plan check go through the
     * block helper, which also gets that screen's FXML path.
     */
    private void visualizarItemMenu() {
        boolean podeProduto = Permissao.isPermProduto();
        // Editing implies the base product permission. A user with only the edit flag still gets
        // no edit items.
        boolean podeEditarProduto = podeProduto
                && Permissao.isPermEditarCadProd();

        /* ============ PRODUTO ============ */
        menuProduto.setVisible(podeProduto);

        imNovoProduto.setVisible(podeProduto);
        imProdutosInativos.setVisible(podeProduto);
        imNovoProdutoViaXML.setVisible(podeProduto);
        imimVincularEStoquePr.setVisible(podeProduto);
        imUnirCadastroPro.setVisible(podeProduto);

        menuMenuKitDProdutos.setVisible(podeProduto);
        imPadraoTRibutarioCadastro.setVisible(podeProduto);
        imConfiguracaoCfop.setVisible(podeProduto);
        imCentralRtc.setVisible(podeProduto);

        imnAlterarProdutoTabela.setVisible(podeEditarProduto);
        imAlterarProdutos.setVisible(podeEditarProduto);
        imEstoque.setVisible(Permissao.isPermEstoque());
        configurarItemMenuComBloqueioFree(imEstornoObdeVia, Permissao.isPermEstoque(),
                isTelaBloqueadaPlanoFree("/fxml/cadastro/obdeVia/estornoObdeVia.fxml"));

        /* ============ CLIENTES ============ */
        menuClientes.setVisible(Permissao.isPermCliente());

        imPessoaFisica.setVisible(Permissao.isPermCliente());
        imPessoaJuridica.setVisible(Permissao.isPermCliente());

        imCadastrarPF.setVisible(Permissao.isPermCliente());
        imCadastrarPJ.setVisible(Permissao.isPermCliente());

        imAlterarPF.setVisible(podeEditarCliente());
        imAlterarPJ.setVisible(podeEditarCliente());

        /* ============ FORNECEDOR / PROMOÇÃO ============ */
        mFornecedor.setVisible(Permissao.isPermFor());
        imPromocao.setVisible(Permissao.isPermPromocao());

        /* ============ FINANCEIRO ============ */
        imFluxoDespesas.setVisible(Permissao.isPermDesp());
        // The parent menu has its own free-plan check. Each child item is also checked against its
        // own screen, so a child can be blocked even when the parent is not.
        boolean ordemCompraBloqueadaPlanoFree = isOrdemCompraBloqueadaPlanoFree();
        configurarItemMenuComBloqueioFree(menuOrdemCompra, Permissao.isPermOrdemCompra(), ordemCompraBloqueadaPlanoFree);
        configurarItemMenuComBloqueioFree(imimGerarOrdemCompra, Permissao.isPermOrdemCompra(),
                isTelaBloqueadaPlanoFree("/fxml/financeiro/ordemcompra/gerarordemcompra.fxml"));
        configurarItemMenuComBloqueioFree(imRealatorioOrdeComp, Permissao.isPermOrdemCompra(),
                isTelaBloqueadaPlanoFree("/fxml/financeiro/ordemcompra/relatorioordemcompra.fxml"));
        configurarItemMenuComBloqueioFree(imCompararOrcamento, Permissao.isPermOrdemCompra(),
                isTelaBloqueadaPlanoFree("/fxml/financeiro/ordemcompra/compararorcamentos.fxml"));

        menuRecDebito.setVisible(Permissao.isPermRecCartao());

        boolean podeRelatorioComissoes = Permissao.isPermRelTodasComissao()
                || Permissao.isPermRelComissaoPropria();
        boolean podeConfigurarComissoes = Permissao.isPermComissao();
        boolean comissoesBloqueadaPlanoFree = isComissoesBloqueadaPlanoFree();

        // The commissions menu shows if the user may either read reports (all or own) or configure
        // them. The parent block check is separate from the per-screen checks on its items.
        configurarItemMenuComBloqueioFree(menuItemComissoes, podeRelatorioComissoes || podeConfigurarComissoes,
                comissoesBloqueadaPlanoFree);
        configurarItemMenuComBloqueioFree(menuConfComissoes, podeConfigurarComissoes,
                isTelaBloqueadaPlanoFree("/fxml/financeiro/comissoes/ajusstecomisssoes.fxml"));

        imNFe.setVisible(Permissao.isPermNFe());
        imExtrairNFe.setVisible(Permissao.isPermNFCont());

        /* ============ RELATÓRIOS ============ */
        menuRelatorio.setVisible(Permissao.isPermRelatorio());

        menuFaturamento.setVisible(Permissao.isPermRelatorio());
        menuVendasProdutos.setVisible(Permissao.isPermRelatorio());
        menuEstoqueRelatorios.setVisible(Permissao.isPermRelatorio());
        menuMENUclientes.setVisible(Permissao.isPermRelatorio());
        // Besides visibility, this menu has its disabled state and inline style reset every time.
        // Only visibility depends on permission here.
        menuMENUclientes.setDisable(false);
        menuMENUclientes.setStyle("");
        menuFinanceiroRelatorios.setVisible(Permissao.isPermRelatorio());

        imFaturamentoDia.setVisible(Permissao.isPermRelFaturamento());
        imFaturamnetoMes.setVisible(Permissao.isPermRelFaturamento());
        imFaturamnetoHora.setVisible(Permissao.isPermRelFaturamento());
        imDre.setVisible(Permissao.isPermRelDRE());

        configurarItemMenuComBloqueioFree(imProdutoVendidoMatgemDeContribuicao, Permissao.isPermRelProdutoVend(),
                isTelaBloqueadaPlanoFree("/fxml/relatorio/margemcontr/margemcontribuicao.fxml"));
        configurarItemMenuComBloqueioFree(imFaturamentoDeCaixa, Permissao.isPermRelFechamentoCx(),
                isTelaBloqueadaPlanoFree("/fxml/relatorio/fechamentocaixa/fechamentocxrelatorio.fxml"));
        configurarItemMenuComBloqueioFree(imInventario, Permissao.isPermRelInventario(),
                isTelaBloqueadaPlanoFree("/fxml/relatorio/inventariorelatorio/inventariorell.fxml"));
        configurarItemMenuComBloqueioFree(imInventarioAnual, Permissao.isPermRelInventario(),
                isTelaBloqueadaPlanoFree("/fxml/relatorio/inventariorelatorio/inventarioAnual.fxml"));
        imPedidos.setVisible(Permissao.isPermRelPedido());
        configurarItemMenuComBloqueioFree(imAtualizacaoCadastroProduto, Permissao.isPermRelAtualCadProd(),
                isTelaBloqueadaPlanoFree("/fxml/relatorio/atualizacaocadastro/atualizacaoproduto.fxml"));
        configurarItemMenuComBloqueioFree(imEntradaDeEStoque, Permissao.isPermRelEntEstoque(),
                isTelaBloqueadaPlanoFree("/fxml/relatorio/obdevia/entradaestoquerell.fxml"));
        configurarItemMenuComBloqueioFree(imEstornoDePrtoduto, Permissao.isPermRelEstornoProdVend(),
                isTelaBloqueadaPlanoFree("/fxml/relatorio/estornoprodutovendido/estornoproduto.fxml"));
        configurarItemMenuComBloqueioFree(imCreditoLoja, Permissao.isPermRelCreditoLoja(),
                isTelaBloqueadaPlanoFree("/fxml/relatorio/creditoloja/creditoLoja.fxml"));
        configurarItemMenuComBloqueioFree(imProdutosDefeitos, Permissao.isPermRelProdDef(),
                isTelaBloqueadaPlanoFree("/fxml/relatorio/produtodefeituoso/produtodefeituosorell.fxml"));
        // This report item and the commissions-menu entry open the same FXML path. Both use the
        // same permission and block check, so change them together.
        configurarItemMenuComBloqueioFree(imReiComissoes, podeRelatorioComissoes,
                isTelaBloqueadaPlanoFree("/fxml/relatorio/comissoes/comissaorel.fxml"));
        configurarItemMenuComBloqueioFree(menuItemRelComissoes, podeRelatorioComissoes,
                isTelaBloqueadaPlanoFree("/fxml/relatorio/comissoes/comissaorel.fxml"));
        configurarItemMenuComBloqueioFree(imLoteValidade, Permissao.isPermRelLoteValidade(),
                isTelaBloqueadaPlanoFree("/fxml/relatorio/lotesvalidade/analiselotes.fxml"));

        configurarItemMenuComBloqueioFree(imVendaPorCliente, Permissao.isPermRelCliente(),
                isTelaBloqueadaPlanoFree("/fxml/relatorio/vendaporclienteitem.fxml"));
        configurarItemMenuComBloqueioFree(imVendaPorClientePedido, Permissao.isPermRelCliente(),
                isTelaBloqueadaPlanoFree("/fxml/relatorio/cliente/clientepedido.fxml"));
        configurarItemMenuComBloqueioFree(MCadastro, Permissao.isPermRelCliente(),
                isTelaBloqueadaPlanoFree("/fxml/relatorio/cliente/cadastro.fxml"));
        configurarItemMenuComBloqueioFree(imAnisversariantes, Permissao.isPermRelCliente(),
                isTelaBloqueadaPlanoFree("/fxml/relatorio/cliente/clienteaniversario.fxml"));

        configurarItemMenuComBloqueioFree(imTranferenciaBancaria, Permissao.isPermRelCheque(),
                isTelaBloqueadaPlanoFree("/fxml/relatorio/trasnferenciabancaria/banco.fxml"));
        configurarItemMenuComBloqueioFree(imFluxoCartao, Permissao.isPermRelFluxoCompCartao(),
                isTelaBloqueadaPlanoFree("/fxml/relatorio/fluxorecebimentocartao/fluxocartao.fxml"));

        /* ============ ADMINISTRATIVO ============ */
        boolean podeMenuAdministrativo = Permissao.isPermMenuAdm();
        // The administrative menu always stays in the bar. Without the permission it is disabled
        // rather than hidden, and each item below is also hidden on its own.
        menuAdministrativo.setVisible(true);
        menuAdministrativo.setDisable(!podeMenuAdministrativo);

        imLicencaBoleto.setVisible(podeMenuAdministrativo);
        imLicencaSistema.setVisible(podeMenuAdministrativo && Permissao.isPermLicSistema());

        // Company data is hidden when it cannot open on the free plan. Other free-plan blocks in
        // this method go through the block helpers instead.
        menuDadosEmpresa.setVisible(podeMenuAdministrativo
                && Permissao.isPermDadosEmpresa()
                && podeAbrirNaVersaoFree("/fxml/administrativo/dadosempresa/dadosempresaadm.fxml"));
        imFuncionario.setVisible(podeMenuAdministrativo
                && Permissao.isPermCadastrarFunc());

        menuBancoDado.setVisible(podeMenuAdministrativo && Permissao.isPermBancoDado());

        menuConfNFCe.setVisible(podeMenuAdministrativo && Permissao.isPermConfNFCe());
        MAPI.setVisible(podeMenuAdministrativo);

        imPastaBakupNFeNFCe.setVisible(podeMenuAdministrativo);
        configurarVisibilidadeWelvivio();

        /* ============ EXTRAS ============ */
        menuAjuste.setVisible(Permissao.isPermAjuste());
    }

}
