package main.controller;

import norvotor.ui.util.BarraTituloWindows;
import conexao.config.ArquivoConfiguracao;
import core.model.AppContext;
import core.model.SegmentoRegra;
import core.model.TipoRamoAtividade;
import core.permissao.Modulos;
import core.permissao.Permissao;

import financeiro.boleto.api.AcessoModuloBoletos;
import financeiro.boleto.service.AgendadorBoletos;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.stage.Stage;
import main.model.LoginParametrosStatic;
import main.operacional.TelaPrincipalOperacionalMenu;
import main.performance.LoginPerformance;
import main.service.JanelaAuxiliarPrincipal;
import pdv.painel.controller.PainelLadoProdutoController;
import pdv.painel.controller.PainelLadoVendaProdutoController;

public class TelaPrincipalController {
    @FXML
    private Button bOS, bOSAltera;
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
    private Menu menuOS;
    @FXML
    private MenuItem imVeiculo;
    @FXML
    private Menu menuLORLANEX;
    @FXML
    private MenuItem imDuplicataRec;
    @FXML
    private MenuItem imItemVeiculo;
    @FXML
    private MenuItem imBoletosErp;
    @FXML
    private MenuItem imBoletosApi;
    @FXML
    private Menu menuWelvivio;
    @FXML
    private MenuItem ultTranfer;
    @FXML
    private Menu ultRelatorio;
    @FXML
    private MenuItem ultFaturamento;
    @FXML
    private MenuItem ultInventario;
    @FXML
    private MenuItem ultPedido;
    @FXML
    private MenuItem ultCliente;
    @FXML
    private MenuItem imStatusUltimat;
    @FXML
    private MenuItem imConfBalanca;

    private Stage stage;
    private boolean Enabled;
    private JanelaAuxiliarPrincipal janelaAuxiliar;
    /**
     * The lambdas read stage and janelaAuxiliar each time they are called, so values assigned
     * after this field is built are the ones the menu sees.
     */
    private final TelaPrincipalOperacionalMenu operacionalMenu =
            new TelaPrincipalOperacionalMenu(service, () -> stage, () -> janelaAuxiliar, this::deslogar);
    private PainelLadoProdutoController painelProdutoController;
    private PainelLadoVendaProdutoController painelVendaProdutoController;

    /**
     * Monta o título da janela principal com modo e versão atual.
     */
    private void tituloDaJanela() {
        String versaoTitulo = LoginParametrosStatic.getVersaoSistemaTitulo();
        String titulo;

        // When the system is not active, the title adds the FREE tag before the terminal name.
        if (Modulos.isSISTEMAATIVO()) {
            titulo = "LUMEN GESTAO V." + versaoTitulo + " - Terminal: " + ArquivoConfiguracao.getMaquina();
        } else {
            titulo = "LUMEN GESTAO V." + versaoTitulo + " - FREE - Terminal: " + ArquivoConfiguracao.getMaquina();
        }

        stage.setTitle(titulo);
        BarraTituloWindows.aplicar(stage);
    }

    /**
     * The item shows when the user has permission or when the free plan blocks it. A free-blocked
     * item stays visible and enabled but dimmed, so the screen still opens in its read-only free
     * mode.
     */
    private void configurarItemMenuComBloqueioFree(
            MenuItem item,
            boolean permitido,
            boolean bloqueadoFree) {
        item.setVisible(permitido || bloqueadoFree);
        item.setDisable(false);
        // The style is reset to empty when the item is not blocked, so dimming from an earlier
        // login does not stay behind.
        item.setStyle(bloqueadoFree ? "-fx-opacity: 0.55;" : "");
    }

    private void configurarVisibilidadeWelvivio() {
        boolean acesso = podeAcessarWelvivio();
        // Every multi-store item also needs general multi-store access. Without it the whole menu
        // and all its entries are hidden.
        boolean relatorioPedido = acesso && Permissao.isPermRelPedidoWelvivio();
        boolean relatorioCliente = acesso && Permissao.isPermRelClienteFornecedorWelvivio();
        boolean relatorioFechamento = acesso && Permissao.isPermRelFechamentoCaixaWelvivio();
        boolean relatorioInventario = acesso && Permissao.isPermRelInventarioWelvivio();

        menuWelvivio.setVisible(acesso);
        ultTranfer.setVisible(acesso && Permissao.isPermTransferenciaPedidoWelvivio());
        ultPedido.setVisible(relatorioPedido);
        ultCliente.setVisible(relatorioCliente);
        ultFaturamento.setVisible(relatorioFechamento);
        ultInventario.setVisible(relatorioInventario);
        // The report submenu shows only if at least one of its reports is visible, so it never
        // appears empty.
        ultRelatorio.setVisible(relatorioPedido || relatorioCliente || relatorioFechamento || relatorioInventario);
        imStatusUltimat.setVisible(acesso && Permissao.isPermStatusUltimateWelvivio());
    }

    /**
     * The item is always shown. It is disabled only when the user has no permission and the item
     * is not free-blocked.
     */
    private void configurarItemMenuSempreVisivelComBloqueioFree(
            MenuItem item,
            boolean permitido,
            boolean bloqueadoFree) {
        item.setVisible(true);
        item.setDisable(!permitido && !bloqueadoFree);
        item.setStyle(bloqueadoFree ? "-fx-opacity: 0.55;" : "");
    }

    /**
     * The segment check comes first: an item outside the segment stays hidden even if it is
     * free-blocked.
     */
    private void configurarItemMenuPorSegmentoComBloqueioFree(
            MenuItem item,
            boolean visivel,
            boolean permitido,
            boolean bloqueadoFree) {
        item.setVisible(visivel && (permitido || bloqueadoFree));
        item.setDisable(false);
        item.setStyle(bloqueadoFree ? "-fx-opacity: 0.55;" : "");
    }

    private boolean isTelaBloqueadaPlanoFree(String fxml) {
        return janelaAuxiliar.isTelaSomenteLeituraComAvisoPlanoVersaoFree(fxml);
    }

    /**
     * Purchase orders count as free-blocked if any one of the three screens is blocked.
     */
    private boolean isOrdemCompraBloqueadaPlanoFree() {
        return isTelaBloqueadaPlanoFree("/fxml/financeiro/ordemcompra/gerarordemcompra.fxml")
                || isTelaBloqueadaPlanoFree("/fxml/financeiro/ordemcompra/relatorioordemcompra.fxml")
                || isTelaBloqueadaPlanoFree("/fxml/financeiro/ordemcompra/compararorcamentos.fxml");
    }

    private boolean isComissoesBloqueadaPlanoFree() {
        return isTelaBloqueadaPlanoFree("/fxml/relatorio/comissoes/comissaorel.fxml")
                || isTelaBloqueadaPlanoFree("/fxml/financeiro/comissoes/ajusstecomisssoes.fxml")
                || isTelaBloqueadaPlanoFree("/fxml/relatorio/comissoes/comissaorel.fxml");
    }

    /**
     * Decide quais menus e botões principais aparecem de acordo com o segmento.
     */
    private void visualizarPorSegmento() {
        // A null segment is treated as OUTRO, so the SegmentoRegra checks always get a value.
        TipoRamoAtividade ramo = AppContext.tipoRamoAtividade != null ? AppContext.tipoRamoAtividade : TipoRamoAtividade.OUTRO;
        boolean usaBalanca = SegmentoRegra.usaBalancaMenu(ramo);
        boolean usaOrdemServico = SegmentoRegra.usaOrdemServico(ramo);
        boolean usaVeiculoEquipamento = SegmentoRegra.usaVeiculoOuEquipamento(ramo);

        imReceberPagamento.setVisible(Permissao.isPermPDV());
        imDuplicataRec.setVisible(Permissao.isPermDuplicatas());
        imBoletosErp.setVisible(AcessoModuloBoletos.podeAbrirFinanceiro());
        imBoletosApi.setVisible(AcessoModuloBoletos.podeConfigurar());

        imAberturaDeCaixa.setVisible(Permissao.isPermPDV());
        configurarItemMenuComBloqueioFree(
                imRetiradaDeCaixa,
                operacionalMenu.podeAcessarSangria(),
                operacionalMenu.isSangriaBloqueadaPlanoFree());
        configurarItemMenuComBloqueioFree(
                imFechamentoDeCaixa,
                Permissao.isPermFechamentoCx(),
                operacionalMenu.isFechamentoCaixaBloqueadoPlanoFree());
        configurarItemMenuSempreVisivelComBloqueioFree(
                imFechamentoSuper,
                Permissao.isPermPDV(),
                operacionalMenu.isFechamentoSuperBloqueadoPlanoFree());
        configurarItemMenuSempreVisivelComBloqueioFree(
                imEstornoProdutoVendido,
                Permissao.isPermEstornoProduto(),
                operacionalMenu.isEstornoProdutoVendidoBloqueadoPlanoFree());
        configurarItemMenuComBloqueioFree(
                imBaixarProdutoDef,
                Permissao.isPermBaixaProdutoD(),
                operacionalMenu.isBaixarProdutoDefeituosoBloqueadoPlanoFree());
        configurarItemMenuComBloqueioFree(
                imCentralEntregas,
                operacionalMenu.podeAcessarCentralEntregas(),
                operacionalMenu.isCentralEntregasBloqueadaPlanoFree());

        imImpEtique.setVisible(Permissao.isPermImpressaoEtiqueta());
        configurarItemMenuPorSegmentoComBloqueioFree(
                imCargaBalanca,
                usaBalanca,
                Permissao.isPermCargaBalanca(),
                operacionalMenu.isCargaBalancaBloqueadaPlanoFree());
        // Sem bloqueio do plano free, a carga de balança exige também permissão de produto
        imCargaBalanca.setDisable(usaBalanca
                && !operacionalMenu.isCargaBalancaBloqueadaPlanoFree()
                && !Permissao.isPermProduto());
        imConfBalanca.setVisible(usaBalanca);

        menuOS.setVisible(usaOrdemServico && Permissao.isPermOS());
        configurarBotaoLateralPorSegmento(bOS, usaOrdemServico, Permissao.isPermOS());
        configurarBotaoLateralPorSegmento(bOSAltera, usaOrdemServico, Permissao.isPermOS());

        imVeiculo.setText(SegmentoRegra.textoVeiculoEquipamento(ramo));
        imVeiculo.setVisible(usaVeiculoEquipamento);
        configurarItemMenuPorSegmentoComBloqueioFree(
                imItemVeiculo,
                usaVeiculoEquipamento,
                true,
                isTelaBloqueadaPlanoFree("/fxml/relatorio/veiculo/veiculorel.fxml"));

        menuLORLANEX.setVisible(podeAcessarFuncoesLorlanex());

        // These run last, after every item above has been configured.
        atualizarPaineisPorSegmento();
        aplicarRestricoesModulos();
    }

    private void atualizarPaineisPorSegmento() {
        // The panels may not be loaded yet. A null panel is skipped, not treated as an error.
        if (painelProdutoController != null) {
            painelProdutoController.atualizarSegmento();
        }
        if (painelVendaProdutoController != null) {
            painelVendaProdutoController.atualizarSegmento();
        }
    }

    /**
     * Aplica permissões, painéis, botões, menus, segmento e título da tela principal no login.
     */
    public void acessoSistema() {
        long inicioTotal = LoginPerformance.agora();
        try {
            long inicioPermissao = LoginPerformance.agora();
            carregandoPermissao();
            // The scheduler is started or stopped on every login, so a later login by a user
            // without boleto access stops it.
            if (AcessoModuloBoletos.podeAbrirFinanceiro()) {
                AgendadorBoletos.instancia().iniciar();
            } else {
                AgendadorBoletos.instancia().parar();
            }
            LoginPerformance.registrar("login.tela_principal.mapear_permissoes", inicioPermissao);
            long inicioPaineis = LoginPerformance.agora();
            if (painelProdutoController != null) {
                painelProdutoController.atualizarUsuarioLogado();
            }
            if (painelVendaProdutoController != null) {
                painelVendaProdutoController.atualizarPermissoesTelaPrincipal();
            }
            LoginPerformance.registrar("login.tela_principal.atualizar_paineis_pdv", inicioPaineis);
            long inicioBotoes = LoginPerformance.agora();
            visualizarBotao();
            LoginPerformance.registrar("login.tela_principal.configurar_botoes", inicioBotoes);
            long inicioMenus = LoginPerformance.agora();
            visualizarItemMenu();
            LoginPerformance.registrar("login.tela_principal.configurar_menus", inicioMenus);
            long inicioSegmento = LoginPerformance.agora();
            // Segment rules run after the general menu setup. For any item set in both places, the
            // values set here are the ones that remain.
            visualizarPorSegmento();
            LoginPerformance.registrar("login.tela_principal.configurar_segmento", inicioSegmento);
            long inicioTitulo = LoginPerformance.agora();
            tituloDaJanela();
            LoginPerformance.registrar("login.tela_principal.configurar_titulo", inicioTitulo);
            // This flag is set only when every step above has finished. If a step throws, the flag
            // keeps its previous value.
            Enabled = true;
        } finally {
            // This runs in finally, so the total time is recorded even when a step throws.
            LoginPerformance.registrar("login.tela_principal.acesso_sistema_total", inicioTotal);
        }
    }

}
