package main.controller;

import administrativo.api.PixNaTela;

import ajuda.AjudaActions;
import norvotor.ui.util.Alerta;
import norvotor.ui.util.JanelaAuxiliar;

import conexao.ConexaoBD;
import core.model.JanelaPrincipalContext;
import core.permissao.Modulos;
import core.permissao.Permissao;

import ifood.FuncaoIfood;
import ifood.janelas.ExibirPedidos;
import java.text.Collator;
import java.util.Comparator;
import java.util.Locale;
import javafx.fxml.FXML;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.stage.Stage;
import main.ajuda.TelaPrincipalAjudaMenu;
import main.ajuste.TelaPrincipalAjusteMenu;
import main.model.LoginParametrosStatic;
import main.welvivio.TelaPrincipalWelvivioMenu;
import main.relatorio.RelatoriosHomologacao;
import main.service.JanelaAuxiliarPrincipal;
import main.service.TelaPrincipalService;

import welvivio.WelvivioContext;
import welvivio.ultimate.TransferenciaPedidoWelvivio;
import welvivio.ultimate.cliente.RelatorioClienteWelvivio;
import welvivio.ultimate.fechamentocaixa.RelatorioFechamentoCaixaWelvivio;
import welvivio.ultimate.inventario.RelatorioInventarioWelvivio;
import welvivio.ultimate.pedido.RelatorioPedidoWelvivio;
import welvivio.ultimate.status.StatusUltimateWelvivio;

public class TelaPrincipalController {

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
    private MenuItem imEstornoDePrtoduto;
    @FXML
    private MenuItem imCreditoLoja;
    @FXML
    private MenuItem imAssistenteIA;
    @FXML
    private MenuItem imProdutosDefeitos;
    @FXML
    private MenuItem imReiComissoes;
    @FXML
    private MenuItem imLoteValidade;
    @FXML
    private Menu menuMENUclientes;
    @FXML
    private MenuItem imVendaPorCliente;
    @FXML
    private MenuItem imVendaPorClientePedido;
    @FXML
    private MenuItem MCadastro;
    @FXML
    private MenuItem imAnisversariantes;
    @FXML
    private MenuItem imTranferenciaBancaria;
    @FXML
    private MenuItem imFluxoCartao;
    @FXML
    private MenuItem imLicencaBoleto;
    @FXML
    private MenuItem imLicencaSistema;
    @FXML
    private MenuItem menuDadosEmpresa;
    @FXML
    private MenuItem imFuncionario;
    @FXML
    private MenuItem IMiMPORTApf;
    @FXML
    private MenuItem imImportarPJ;
    @FXML
    private MenuItem imImportaFornecedor;
    @FXML
    private MenuItem imImportaContasPagar;
    @FXML
    private MenuItem imImportarProduto;
    @FXML
    private MenuItem imNFCeContigencia;
    @FXML
    private MenuItem imConfiguracao;
    @FXML
    private MenuItem imAtivarContigencia;
    @FXML
    private MenuItem imDeOlhoNimpostoIBPT;
    @FXML
    private MenuItem imConciliacaoBancariaApi;
    @FXML
    private MenuItem imVincularIfood;
    @FXML
    private MenuItem imINicioIfood;
    @FXML
    private MenuItem imStatusIfood;
    @FXML
    private MenuItem imPedidoIfood;
    @FXML
    private MenuItem imPastaBakupNFeNFCe;
    @FXML
    private MenuItem ultTranfer;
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
    private MenuItem imImpressora;
    @FXML
    private MenuItem imConfBalanca;
    @FXML
    private MenuItem imGaveta;
    @FXML
    private MenuItem imParcelamento;
    @FXML
    private MenuItem imStatusAtualizacao;
    @FXML
    private MenuItem imNossoSite;
    @FXML
    private MenuItem imCanalDoYoutube;
    @FXML
    private MenuItem imManualDoSistema;
    @FXML
    private MenuItem imValidadeCertificadoDigital;
    @FXML
    private MenuItem imLayoutSitema;

    private Stage stage;
    private final TelaPrincipalService service = new TelaPrincipalService();
    private JanelaAuxiliarPrincipal janelaAuxiliar;
    /**
     * These method references capture this, not the current field values. stage and janelaAuxiliar
     * are read only when an item is clicked, so they may still be unset at construction.
     */
    private final TelaPrincipalWelvivioMenu welvivioMenu = new TelaPrincipalWelvivioMenu(
            this::chamaTranferenciaWelvivio,
            this::abrirFechamentoCaixaWelvivio,
            this::abrirInventarioWelvivio,
            this::abrirPedido,
            this::abrirCliente,
            this::abrirStausUltimate
    );
    private final TelaPrincipalAjusteMenu ajusteMenu = new TelaPrincipalAjusteMenu(
            this::iniciarImpressora,
            this::iniciarConfgBalanca,
            this::iniciargaveta,
            this::iniciarParcelamento,
            this::imStatusAtualizacao,
            this::iniciarLayout
    );
    private final TelaPrincipalAjudaMenu ajudaMenu = new TelaPrincipalAjudaMenu(
            this::abrirNossoSite,
            this::abriYoutube,
            this::abrirManualSistema,
            this::iniciarCertificado
    );

    /**
     * Builds one menu item per report option, places it in its group's menu and sorts those menus.
     * It then wires the fixed report items and the AI assistant.
     */
    private void iniciarEventoRelatorio() {
        for (RelatoriosHomologacao.Opcao opcao : RelatoriosHomologacao.opcoes()) {
            MenuItem item = new MenuItem(opcao.nome());
            service.setMenuIcon(item, opcao.icone());
            item.setOnAction(e -> {
                // Permission is checked on every click, not when the menu is built. A user without
                // report permission gets no alert; the click just does nothing.
                if (!Permissao.isPermRelatorio()) {
                    return;
                }
                try {
                    String fxml = RelatoriosHomologacao.fxml(opcao);
                    // These two screens open scaled from the origin window and get an empty
                    // controller callback. Every other report opens with the main-screen profile
                    // and receives its Opcao through configurar.
                    if ("/fxml/main/curvaAbcProdutos.fxml".equals(fxml)) {
                        janelaAuxiliar.showFullComEscalaDaOrigem(opcao.nome(), fxml, controller -> {});
                    } else if ("/fxml/main/perfilSemanalHorario.fxml".equals(fxml)) {
                        janelaAuxiliar.showFullComEscalaDaOrigem(opcao.nome(), fxml, controller -> {});
                    } else {
                        // One controller serves many reports, so it needs the chosen option to
                        // know which one to show.
                        janelaAuxiliar.showFullComPerfilTelaPrincipal(opcao.nome(), fxml, c -> c.configurar(opcao));
                    }
                } catch (Exception ex) {
                    Alerta.mostrarAlerta(stage, "Não foi possível abrir o relatório.");
                }
            });
            // Items are appended in the order opcoes() returns them. The sort that follows sets
            // the final order, so that source order does not matter.
            grupoDoRelatorio(opcao.grupo()).getItems().add(item);
        }
        // This must run after every generated item is added. Items added later would stay
        // unsorted.
        ordenarRelatoriosPorNome();
        // The assistant item is made visible only here, once its handler is set.
        imAssistenteIA.setVisible(true);
        imAssistenteIA.setOnAction(e -> abrirAssistenteIA());
        relatorioMenu.configurarMenu(imFaturamentoDia, imFaturamnetoMes, imFaturamnetoHora, imProdutoVendidoMatgemDeContribuicao,
                imItemVeiculo, imFaturamentoDeCaixa, imInventario, imPedidos, imAtualizacaoCadastroProduto,
                imEntradaDeEStoque, imEstornoDePrtoduto, imProdutosDefeitos,
                imReiComissoes, imLoteValidade,
                imVendaPorCliente, imVendaPorClientePedido, MCadastro, imAnisversariantes,
                imTranferenciaBancaria, imFluxoCartao, imCreditoLoja);
        // Annual inventory is wired separately from the other fixed report items.
        imInventarioAnual.setOnAction(e -> abrirInventarioAnual());
    }

    private void ordenarRelatoriosPorNome() {
        // PRIMARY strength ignores accents and case, so "Ágio" and "agio" compare equal here.
        Collator portugues = Collator.getInstance(Locale.forLanguageTag("pt-BR"));
        portugues.setStrength(Collator.PRIMARY);
        // Texts equal at primary strength are tie-broken by plain String order, which keeps the
        // result stable. "agio" (97) sorts before "Ágio" (193).
        Comparator<MenuItem> porNome = Comparator.comparing(MenuItem::getText, portugues)
                .thenComparing(MenuItem::getText);
        // The sort covers every item in the menu, including ones declared in FXML, not only the
        // generated ones.
        menuFaturamento.getItems().sort(porNome);
        menuVendasProdutos.getItems().sort(porNome);
        menuEstoqueRelatorios.getItems().sort(porNome);
        menuMENUclientes.getItems().sort(porNome);
        menuFinanceiroRelatorios.getItems().sort(porNome);
    }

    private Menu grupoDoRelatorio(RelatoriosHomologacao.Grupo grupo) {
        // This is a switch expression over the enum with no default. A new Grupo constant without
        // a case here stops compilation.
        return switch (grupo) {
            case GERENCIAL_FATURAMENTO -> menuFaturamento;
            case VENDAS_PRODUTOS -> menuVendasProdutos;
            case ESTOQUE -> menuEstoqueRelatorios;
            case CLIENTES -> menuMENUclientes;
            case FINANCEIRO -> menuFinanceiroRelatorios;
        };
    }

    private void iniciarEventoADM() {
        administrativoMenu.configurarMenu(imLicencaBoleto, imLicencaSistema,
                menuDadosEmpresa, imFuncionario, IMiMPORTApf, imImportarPJ,
                imImportaFornecedor, imImportaContasPagar, imImportarProduto, imNFCeContigencia, imConfiguracao,
                imAtivarContigencia, imDeOlhoNimpostoIBPT, imVincularIfood, imINicioIfood, imStatusIfood, imPedidoIfood, imPastaBakupNFeNFCe
                , imConciliacaoBancariaApi
        );
    }

    private void iniciarEventoWelviVio() {
        welvivioMenu.configurarMenu(
                ultTranfer,
                ultFaturamento,
                ultInventario,
                ultPedido,
                ultCliente,
                imStatusUltimat
        );
    }

    private void iniciarEventoAjuste() {
        ajusteMenu.configurarMenu(imImpressora, imConfBalanca, imGaveta, imParcelamento, imStatusAtualizacao, imLayoutSitema);
    }

    /**
     * The screens opened below share one error policy: show the message over the main stage and
     * print the stack trace.
     */
    private void iniciarLayout() {
        try {
            janelaAuxiliar.showComPerfilTelaPrincipal("Layout", "/fxml/layout/editarLayout.fxml", null);
        } catch (Exception e) {
            Alerta.mostrarAlerta(stage, e.getMessage());
            e.printStackTrace();
        }
    }

    private void iniciarImpressora() {
        try {
            janelaAuxiliar.showComPerfilTelaPrincipal("Configuração De impressora", "/fxml/ajuste/impressora/impressora11.fxml", null);
        } catch (Exception e) {
            Alerta.mostrarAlerta(stage, e.getMessage());
            e.printStackTrace();
        }

    }

    /**
     * Opens without the main-screen profile, unlike the other settings screens.
     */
    private void iniciarConfgBalanca() {
        try {
            janelaAuxiliar.show("Configuração Balança", "/fxml/ajuste/balanca/configuracaoBalanca.fxml");
        } catch (Exception e) {
            Alerta.mostrarAlerta(stage, e.getMessage());
            e.printStackTrace();
        }
    }

    private void iniciarParcelamento() {
        try {
            janelaAuxiliar.showComPerfilTelaPrincipal("Configuração de parcelamento", "/fxml/ajuste/parcelamento/configuracaoParcelamento.fxml", null);
        } catch (Exception e) {
            Alerta.mostrarAlerta(stage, e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * If the status window fails to open, the error is shown first. Then the current status
     * summary is shown, so the user still sees the state.
     */
    private void imStatusAtualizacao() {
        try {
            janelaAuxiliar.showComPerfilTelaPrincipal("Status da Atualização", "/fxml/administrativo/atualizacaoAgendada/statusAtualizacao/status_atualizacao.fxml",
                    controller -> controller.bind(LoginParametrosStatic.statusModel));
        } catch (Exception e) {
            Alerta.mostrarAlerta(stage, e.getMessage());
            e.printStackTrace();
            Alerta.mostrarAlerta(stage, LoginParametrosStatic.statusModel.toResumo());
        }
    }

    private void iniciarEventoAjuda() {
        ajudaMenu.configurarMenu(
                imNossoSite,
                imCanalDoYoutube,
                imManualDoSistema,
                imValidadeCertificadoDigital
        );
    }

    private void iniciarCertificado() {
        try {
            janelaAuxiliar.showComPerfilTelaPrincipal("Faça o certificado com nossa empresa", "/fxml/ajuda/certificadoDigital.fxml",
                    controller -> controller.setMostrarCheckBox(false));
        } catch (Exception e) {
            Alerta.mostrarAlerta(stage, e.getMessage());
            e.printStackTrace();
        }
    }

    private void iniciargaveta() {
        try {
            janelaAuxiliar.showComPerfilTelaPrincipal("Gaveta", "/fxml/ajuste/gaveta/gavetadimdim.fxml", null);
        } catch (Exception e) {
            Alerta.mostrarAlerta(stage, e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * The order matters: the report menus are filled and sorted inside iniciarEventoRelatorio.
     * Anything that reads those menus must run after it.
     */
    private void iniciarEvento() {
        iniciarEventoBotao();
        iniciarEventoOperacional();
        iniciarEventoCadastro();
        iniciarEventoFinanceiro();
        iniciarEventoRelatorio();
        iniciarEventoADM();
        iniciarEventoWelviVio();
        iniciarEventoAjuste();
        iniciarEventoAjuda();
    }

    private void abrirStausUltimate() {
        if (semAcessoWelvivio(Permissao.isPermStatusUltimateWelvivio())) return;
        StatusUltimateWelvivio.abrir(stage);
    }

    private void abrirPedido() {
        if (semAcessoWelvivio(Permissao.isPermRelPedidoWelvivio())) return;
        RelatorioPedidoWelvivio.abrir(stage);
    }

    private void abrirCliente() {
        if (semAcessoWelvivio(Permissao.isPermRelClienteFornecedorWelvivio())) return;
        RelatorioClienteWelvivio.abrir(stage);
    }

    private void abrirFechamentoCaixaWelvivio() {
        if (semAcessoWelvivio(Permissao.isPermRelFechamentoCaixaWelvivio())) return;
        RelatorioFechamentoCaixaWelvivio.abrir(stage);
    }

    private void abrirInventarioWelvivio() {
        if (semAcessoWelvivio(Permissao.isPermRelInventarioWelvivio())) return;
        RelatorioInventarioWelvivio.abrir(stage);
    }

    /**
     * Passes the main window bounds on to WelvivioContext. The null check skips this while no
     * stage has been set.
     */
    private void atualizarJanelaPrincipalWelvivio() {
        if (stage != null) {
            WelvivioContext.configurarJanelaPrincipalBounds(stage.getX(), stage.getY(), stage.getWidth(), stage.getHeight());
        }
    }

    private void chamaTranferenciaWelvivio() {
        if (semAcessoWelvivio(Permissao.isPermTransferenciaPedidoWelvivio())) return;
        TransferenciaPedidoWelvivio.abrir(stage);
    }

    /**
     * Returns true when the caller must stop. The user and specific permissions are checked before
     * the module flag, so a blocked user sees the restriction alert even when the module is
     * inactive.
     */
    private boolean semAcessoWelvivio(boolean permissaoEspecifica) {
        if (!podeAcessarWelvivio() || !permissaoEspecifica) {
            Alerta.mostrarAlerta(stage, "Restrição", "Acesso bloqueado pelo administrador!");
            return true;
        }
        // Reached only with both permissions granted. It reports the missing subscription module
        // as information, not as an error.
        if (!Modulos.isWELVIVIO()) {
            Alerta.mostrarInfo(stage,
                    "Módulo Welvivio não está ativo",
                    "O Welvivio é um módulo adicional por assinatura e não está ativo neste sistema. Para habilitar a gestão integrada entre lojas, entre em contato com nosso atendimento.");
            return true;
        }
        return false;
    }

    private boolean podeAcessarWelvivio() {
        return Permissao.isPermFuncaoWelvivio();
    }

    private void chamaNFeBackupPasta() {
        try {
            // The resource path contains spaces and must match the folder name exactly.
            janelaAuxiliar.showComEscalaDaOrigem("Definir Pasta de backup de xml ", "/fxml/administrativo/backup de xml/backupXml.fxml", null);
        } catch (Exception e) {
            Alerta.mostrarAlerta(stage, e.getMessage());
        }
    }

    private void abrirPedidoIfood() {
        try {
            // Any exception while building the order window is shown as an error dialog over the
            // main stage.
            new ExibirPedidos();
        } catch (Exception e) {
            var alert = new javafx.scene.control.Alert(javafx.scene.control.Alert.AlertType.ERROR);
            alert.setTitle("Erro");
            alert.setHeaderText(null);
            alert.setContentText(e.getMessage());
            // Each dialog is prepared against the main stage before showAndWait so it opens with
            // the origin window's scaling.
            JanelaAuxiliar.prepararDialogoComEscalaDaOrigem(alert, stage);
            alert.showAndWait();
        }
    }

    /**
     * The help actions show only the exception message, with no stack trace.
     */
    private void abrirManualSistema() {
        try {
            AjudaActions.abrirManualSistema();
        } catch (Exception e) {
            Alerta.mostrarAlerta(stage, e.getMessage());
        }
    }

    private void abrirNossoSite() {
        try {
            AjudaActions.abrirNossoSite();
        } catch (Exception e) {
            Alerta.mostrarAlerta(stage, e.getMessage());
        }
    }

    private void abriYoutube() {
        try {
            AjudaActions.abrirCanalYoutube();
        } catch (Exception e) {
            Alerta.mostrarAlerta(stage, e.getMessage());
        }
    }

    private void abrirStatusifood() {
        var alert = new javafx.scene.control.Alert(javafx.scene.control.Alert.AlertType.INFORMATION);
        alert.setTitle("Informação");
        alert.setHeaderText(null);
        // String.valueOf shows the raw status value as text.
        alert.setContentText(String.valueOf(LoginParametrosStatic.funcaoIfood.getStatus()));
        JanelaAuxiliar.prepararDialogoComEscalaDaOrigem(alert, stage);
        alert.showAndWait();
    }

    private void abrirInicio() {
        new ifood.funcao.StatusServico();
    }

    private void abrirVincularIFOOD() {

        // Status 1 is treated as already linked. Any other value takes the linking branch below.
        if (FuncaoIfood.getIfood().getStatus() == 1) {
            var confirm = new javafx.scene.control.Alert(javafx.scene.control.Alert.AlertType.CONFIRMATION);
            confirm.setTitle("Confirmação");
            confirm.setHeaderText("Aplicativo já vinculado");
            confirm.setContentText("Aplicativo Nuvix já vinculado, deseja desfazer o vínculo com iFood?");

            ButtonType btnSim = new ButtonType("Sim");
            // CANCEL_CLOSE makes closing the dialog or pressing Escape count as "Não", so nothing
            // is deleted.
            ButtonType btnNao = new ButtonType("Não", ButtonBar.ButtonData.CANCEL_CLOSE);
            confirm.getButtonTypes().setAll(btnSim, btnNao);
            JanelaAuxiliar.prepararDialogoComEscalaDaOrigem(confirm, stage);

            confirm.showAndWait().ifPresent(response -> {
                if (response == btnSim) {
                    // try-with-resources closes the connection even when the delete throws.
                    try (var cx = new ConexaoBD();) {
                        // Removes the row with this id from inf_versao.
                        cx.codSQL("delete from inf_versao where id_versao = 4867700");
                        // The in-memory status is set to 0 only after the delete returns without
                        // an exception. On failure it keeps its old value and an error is shown.
                        LoginParametrosStatic.funcaoIfood.getIfood().setStatus(0);
                        var info = new javafx.scene.control.Alert(javafx.scene.control.Alert.AlertType.INFORMATION);
                        info.setTitle("Informação");
                        info.setHeaderText(null);
                        info.setContentText("Aplicativo desvinculado do iFood");
                        JanelaAuxiliar.prepararDialogoComEscalaDaOrigem(info, stage);
                        info.showAndWait();
                    } catch (Exception e) {
                        var error = new javafx.scene.control.Alert(javafx.scene.control.Alert.AlertType.ERROR);
                        error.setTitle("Erro");
                        error.setHeaderText(null);
                        error.setContentText(e.getMessage());
                        JanelaAuxiliar.prepararDialogoComEscalaDaOrigem(error, stage);
                        error.showAndWait();
                    }
                }
            });

        } else {
            // The main window is disabled before the linking window is created.
            JanelaPrincipalContext.setEnabled(false);

            try {
                new ifood.janelas.FazendoVinculo();
            } catch (Exception e) {
                var error = new javafx.scene.control.Alert(javafx.scene.control.Alert.AlertType.ERROR);
                error.setTitle("Erro");
                error.setHeaderText(null);
                error.setContentText(e.getMessage());
                JanelaAuxiliar.prepararDialogoComEscalaDaOrigem(error, stage);
                error.showAndWait();
            }

        }

    }

    /**
     * Creating the object is the whole action; nothing here keeps a reference to it.
     */
    private void chamaPixNaTela() {
        new PixNaTela();
    }

}
