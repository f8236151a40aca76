package main.controller;
import administrativo.atualizacaoAgendada.service.VersaoService;
import administrativo.licenca.legacy.AvisoTeste;
import administrativo.licenca.legacy.SolicitaAssinarPlano;
import norvotor.ui.util.Alerta;
import norvotor.ui.util.JanelaFXML;
import cadastro.informarcliente.model.ModoInformarCliente;
import cadastro.informarcliente.model.TipoPesquisa;
import cadastro.lembretes.legacy.Lembretes;
import cadastro.os.localizar.model.LocalizarOsItem;
import cadastro.veiculo.controller.VeiculoController;
import core.config.PdvLayoutPreferencia;
import core.diagnostico.DiagnosticoEncerramento;
import core.model.AppContext;
import core.model.SegmentoRegra;
import core.permissao.Modulos;
import core.permissao.Permissao;
import core.util.AtualizarPrograma;
import financeiro.boleto.service.AgendadorBoletos;

import java.awt.Cursor;
import java.util.function.Consumer;
import javafx.scene.control.Alert;
import javafx.stage.Stage;
import main.cadastro.AvisoAlterarProduto;
import main.dao.LoginDao;
import main.model.LoginParametrosStatic;
import main.service.JanelaAuxiliarPrincipal;
import main.service.TelaPrincipalService;
import operacional.caixa.model.StatusCaixa;
import operacional.entrega.service.RecebimentoEntregaContext;
import pdv.PdvLayoutResolver;
import pdv.PdvLegacyContext;
import pdv.controller.PdvPrincipalController;
import pdv.painel.controller.PainelLadoProdutoController;

/**
 * Controller behind the main window's menu actions. Every screen opens through janelaAuxiliar; a
 * failure to open shows the exception message in an alert over stage, and permission denials show
 * a restriction alert instead of opening anything.
 */
public class TelaPrincipalController {

    private Stage stage;
    private boolean Enabled;
    private final TelaPrincipalService service = new TelaPrincipalService();
    private JanelaAuxiliarPrincipal janelaAuxiliar;
    private PainelLadoProdutoController painelProdutoController;
    private boolean fechandoPorLogoff;
    private boolean encerramentoSistemaEmAndamento;

    /**
     * Product screens require product permission. The denial alert is shown instead of the window,
     * never in addition to it.
     */
    private void abrirUnirCadProDuplicados() {
        if (Permissao.isPermProduto()) {
            try {
                janelaAuxiliar.showFullComEscalaDaOrigem(
                        "Unir cadastros de produtos duplicados",
                        "/fxml/cadastro/produto/mesclarcadastroproduto.fxml",
                        null);
            } catch (Exception ex) {
                Alerta.mostrarAlerta(stage, ex.getMessage());
            }
        } else {
            Alerta.mostrarAlerta(
                    stage,
                    "Restrição",
                    "Acesso bloqueado pelo administrador!");
        }
    }

    private void abrirVincularEstoqueP() {
        if (Permissao.isPermProduto()) {
            try {
                janelaAuxiliar.showFullComEscalaDaOrigem(
                        "cadastro vincular estoque",
                        "/fxml/cadastro/produto/vincularestoque.fxml",
                        null);
            } catch (Exception ex) {
                Alerta.mostrarAlerta(stage, ex.getMessage());
            }
        } else {
            Alerta.mostrarAlerta(
                    stage,
                    "Restrição",
                    "Acesso bloqueado pelo administrador!");
        }
    }

    private void abrirNovoProdutoXML() {
        if (!Permissao.isPermProduto()) {
            Alerta.mostrarAlerta(
                    stage,
                    "Restrição",
                    "Acesso bloqueado pelo administrador!");
            return;
        }

        try {
            janelaAuxiliar.showFullComEscalaDaOrigem(
                    "Novo cadastro de produto via xml",
                    "/fxml/cadastro/produto/cadastroprodutoxml.fxml",
                    null);
        } catch (Exception ex) {
            Alerta.mostrarAlerta(stage, ex.getMessage());
        }
    }

    private void abrirProdutosInativos() {
        if (!Permissao.isPermProduto()) {
            Alerta.mostrarAlerta(
                    stage,
                    "Restrição",
                    "Acesso bloqueado pelo administrador!");
            return;
        }

        try {
            janelaAuxiliar.showFullComEscalaDaOrigem(
                    "Cadastro Inativos",
                    "/fxml/cadastro/produto/cadastroinativo.fxml",
                    null);
        } catch (Exception ex) {
            Alerta.mostrarAlerta(stage, ex.getMessage());
        }
    }

    private void abrirAlteraProoduto() {
        AvisoAlterarProduto.criar(stage).showAndWait();
    }

    private void abrirVeiculo() {
        // Vehicle is checked before equipment, so a segment that allows both gets the vehicle
        // screen. A segment that allows neither opens nothing and shows no message.
        if (SegmentoRegra.usaVeiculo(AppContext.tipoRamoAtividade)) {
            informarVeiculo();
        } else if (SegmentoRegra.usaEquipamento(AppContext.tipoRamoAtividade)) {
            informarEquipamento();
        }
    }

    private void informarEquipamento() {
        try {
            janelaAuxiliar.showComEscalaDaOrigem("Equipamento",
                    "/fxml/cadastro/veiculo_equipamento/equipamento.fxml");
        } catch (Exception ex) {
            Alerta.mostrarAlerta(stage, ex.getMessage());
        }
    }

    private void informarVeiculo() {
        try {
            JanelaAuxiliarPrincipal aux = janelaAuxiliar;
            // The callback gives the vehicle controller this window's helper and stage so it can
            // open further windows with the same scaling.
            VeiculoController informarVeiculoController = aux.showComEscalaDaOrigem("Veiculo",
                    "/fxml/main/veiculo/veiculoCompleto.fxml", c -> c.pegarStageJanelaPrincipal(this.janelaAuxiliar, stage));
        } catch (Exception ex) {
            Alerta.mostrarAlerta(stage, ex.getMessage());
        }
    }

    private void entEstoque() {
        if (!Permissao.isPermEstoque()) {
            Alerta.mostrarAlerta(
                    stage,
                    "Restrição",
                    "Acesso bloqueado pelo administrador!");
            return;
        }

        try {
            janelaAuxiliar.showComEscalaDaOrigem(
                    "Entrada de estoque",
                    "/fxml/cadastro/obdeVia/obdevia.fxml",
                    c -> {
                        c.pegarStageJanelaPrincipal(janelaAuxiliar, stage);
                    });
        } catch (Exception ex) {
            Alerta.mostrarAlerta(stage, ex.getMessage());
        }
    }

    private void abrirEstornoObdeVia() {
        if (!isTelaBloqueadaPlanoFree("/fxml/cadastro/obdeVia/estornoObdeVia.fxml")
                && !Permissao.isPermEstoque()) {
            Alerta.mostrarAlerta(
                    stage,
                    "Restrição",
                    "Acesso bloqueado pelo administrador!");
            return;
        }

        try {
            janelaAuxiliar.showFullComEscalaDaOrigem(
                    "Estorno de entrada",
                    "/fxml/cadastro/obdeVia/estornoObdeVia.fxml",
                    null);
        } catch (Exception ex) {
            Alerta.mostrarAlerta(stage, ex.getMessage());
        }
    }

    private void abrirPromocao() {
        if (!Permissao.isPermPromocao()) {
            Alerta.mostrarAlerta(stage, "Restrição",
                    "Acesso bloqueado pelo administrador!");
            return;
        }
        try {
            janelaAuxiliar.showComEscalaDaOrigem("Promoção", "/fxml/cadastro/promocao/promocaott.fxml", null);
        } catch (Exception e) {
            Alerta.mostrarAlerta(stage, e.getMessage());
        }
    }

    private void abrirAlterarProdutoTab() {
        // Both permissions are required; either one missing is enough to block the table editor.
        if (!Permissao.isPermProduto() || !Permissao.isPermEditarCadProd()) {
            Alerta.mostrarAlerta(stage, "Restrição",
                    "Acesso bloqueado pelo administrador!");
            return;
        }

        try {
            janelaAuxiliar.showFullComEscalaDaOrigem(
                    "Alterar Produtos pela Tabela",
                    "/fxml/cadastro/produto/alterarProdutoTabela.fxml",
                    null);
        } catch (Exception ex) {
            Alerta.mostrarAlerta(stage, ex.getMessage());
        }
    }

    private void lembrete() {
        Lembretes lembrete = new Lembretes(null) {
            @Override
            public void execultarApos() {
            }
        };
        lembrete.setNovo(null, "", "", "", "");
    }

    private void buscarPedido() {
        if (Enabled) {
        }
    }

    private void emissaoNFe() {
        try {
            System.err.println("[NFE DEBUG] TelaPrincipal - clique recebido");
            System.err.flush();
            System.err.println("[NFE DEBUG] TelaPrincipal - antes isPermNFe");
            System.err.flush();
            boolean permissaoNFe = Permissao.isPermNFe();
            System.err.println("[NFE DEBUG] TelaPrincipal - permissaoNFe=" + permissaoNFe);
            System.err.flush();

            if (!permissaoNFe) {
                System.err.println("[NFE DEBUG] TelaPrincipal - bloqueado por permissao");
                System.err.flush();
                Alert alert = new Alert(Alert.AlertType.WARNING);
                alert.setTitle("Restrição");
                alert.setHeaderText(null);
                alert.setContentText("Acesso bloqueado pelo administrador!");
                alert.showAndWait();
                return;
            }

            System.err.println("[NFE DEBUG] TelaPrincipal - antes Modulos.isNOTAFISCAL");
            System.err.flush();
            boolean moduloNotaFiscal = Modulos.isNOTAFISCAL();
            System.err.println("[NFE DEBUG] TelaPrincipal - moduloNotaFiscal=" + moduloNotaFiscal
                    + ", janelaNFe=" + LoginParametrosStatic.janelaNFe);
            System.err.flush();

            // The homologation notice appears only while the fiscal module is not active, and only
            // once per session. janelaNFe is static and is set after the notice is closed.
            if (!moduloNotaFiscal && !LoginParametrosStatic.janelaNFe) {
                System.err.println("[NFE DEBUG] TelaPrincipal - antes aviso homologacao JavaFX");
                System.err.flush();
                Alert avisoHomologacao = new Alert(Alert.AlertType.INFORMATION);
                avisoHomologacao.setTitle("Aviso");
                avisoHomologacao.setHeaderText("Bem vindo ao ambiente de homologação da NF-e e DANFE (sem validade jurídica).");
                avisoHomologacao.setContentText("Aproveite para treinar e testar a emissão da NF-e e DANFE, qualquer problema consulte o manual ou nosso suporte técnico.\n\n" +
                        "Assim que estiver pronto assine o módulo FISCAL e fique em dia com o FISCO!");
                avisoHomologacao.showAndWait();
                System.err.println("[NFE DEBUG] TelaPrincipal - depois aviso homologacao JavaFX");
                System.err.flush();
                LoginParametrosStatic.janelaNFe = true;
                System.err.println("[NFE DEBUG] TelaPrincipal - janelaNFe=true");
                System.err.flush();
            }

            System.err.println("[NFE DEBUG] TelaPrincipal - chamando abrirEmissaoNFe");
            System.err.flush();
            abrirEmissaoNFe();
            System.err.println("[NFE DEBUG] TelaPrincipal - abrirEmissaoNFe retornou");
            System.err.flush();
        } catch (Exception ex) {
            System.err.println("[NFE DEBUG] TelaPrincipal - erro em emissaoNFe: "
                    + ex.getClass().getName() + " - " + ex.getMessage());
            System.err.flush();
            ex.printStackTrace();

            Alert alert = new Alert(Alert.AlertType.ERROR);
            alert.setTitle("Erro");
            alert.setHeaderText(null);
            alert.setContentText(ex.getMessage());
            alert.showAndWait();
        }
    }

    /**
     * Only exceptions with a non-blank message are rethrown to emissaoNFe, which shows them in an
     * error alert. A null or blank message is only printed to the log, so the user sees nothing.
     */
    private void abrirEmissaoNFe() throws Exception {
        try {
            debugNFe("antes showFullComPerfilTelaPrincipal FINANCEIRO_NFE");
            janelaAuxiliar.showFullComPerfilTelaPrincipal(
                    "Emissão NF-e",
                    "/fxml/financeiro/extrairnfe/nfe.fxml",
                    null);
            debugNFe("depois showFullComPerfilTelaPrincipal FINANCEIRO_NFE");
        } catch (Exception ex) {
            debugNFe("erro no showFullComPerfilTelaPrincipal FINANCEIRO_NFE: "
                    + ex.getClass().getName() + " - " + ex.getMessage());
            ex.printStackTrace();
            if (ex.getMessage() != null && !ex.getMessage().isBlank()) {
                throw ex;
            }
        }

    }

    private void debugNFe(String etapa) {
        System.err.println("[NFE DEBUG] TelaPrincipal - " + etapa);
        System.err.flush();
    }

    private void novaOS() {
        if (Permissao.isPermOS()) {
            try {
                janelaAuxiliar.showFullComEscalaDaOrigem("Nova os", "/fxml/cadastro/ordemServico/os.fxml", null);
            } catch (Exception ex) {
                Alerta.mostrarAlerta(stage, ex.getMessage());
            }
        } else {
            Alerta.mostrarAlerta(stage, "Acesso bloqueado pelo administrador!");
        }
    }

    private void localizarOS() {
        if (!Permissao.isPermOS()) {
            Alerta.mostrarAlerta(stage, "Acesso bloqueado pelo administrador!");
            return;
        }
        try {
            // The search window receives a callback. Choosing an OS there opens it in a separate
            // OS window through abrirOsLocalizada.
            janelaAuxiliar.showFullComEscalaDaOrigem(
                    "Localizar OS",
                    "/fxml/cadastro/ordemServico/localizarOs.fxml",
                    c -> c.setAbrirOsAction(this::abrirOsLocalizada));
        } catch (Exception ex) {
            Alerta.mostrarAlerta(stage, ex.getMessage());
        }
    }

    /**
     * carregarOS takes text, so the numeric client, OS and status ids are converted with
     * String.valueOf, for example 42 becomes "42".
     */
    private void abrirOsLocalizada(LocalizarOsItem os) {
        try {
            janelaAuxiliar.showFullComEscalaDaOrigem(
                    "Ordem de serviço",
                    "/fxml/cadastro/ordemServico/os.fxml",
                    c -> c.carregarOS(
                            String.valueOf(os.getIdCliente()),
                            String.valueOf(os.getIdOs()),
                            String.valueOf(os.getStatusId())));
        } catch (Exception ex) {
            Alerta.mostrarAlerta(stage, ex.getMessage());
        }
    }

    /**
     * Logoff is refused while either PDV-open flag is set. Enabled works as the logged-in gate and
     * is cleared first, so a repeated call does nothing until login enables it again.
     */
    public void deslogar() {
        if (pdvEstaAberto()) {
            Alerta.mostrarAlerta(stage, "Erro: A janela frente de caixa está aberta.\nÉ necessário fechar");
        } else if (Enabled) {
            Enabled = false;
            // While this is true, the close handler lets the window hide without starting the full
            // shutdown in fecharSistema.
            fechandoPorLogoff = true;

            // These run before the window is hidden: the delivery context is reset, the boleto
            // scheduler is stopped and the login connection is closed. This way nothing from the
            // old session runs under the next login.
            RecebimentoEntregaContext.configurar(null);
            AgendadorBoletos.instancia().parar();
            new LoginDao().fechar();
            ocultarComMotivo("LOGOFF");

            try {
                new JanelaFXML().mainLogin();
            } catch (Exception e) {
                DiagnosticoEncerramento.registrarExcecao(
                        "FALHA_ABRIR_LOGIN_APOS_LOGOFF",
                        Thread.currentThread(),
                        e);
                Alerta.mostrarAlerta(stage, e.getMessage());
            } finally {
                // This is reset in finally, so a failed login window does not leave later close
                // requests bypassing shutdown.
                fechandoPorLogoff = false;
            }
        }
    }

    private boolean pdvEstaAberto() {
        return PdvLegacyContext.pdvEstaAberto || LoginParametrosStatic.PDVEstaAberto;
    }

    private void configurarFechamentoSistema() {
        // A close request during logoff passes through unconsumed. Any other close request is
        // consumed, so the window stays open and fecharSistema decides whether the program exits.
        stage.setOnCloseRequest(event -> {
            if (fechandoPorLogoff) {
                return;
            }

            event.consume();
            fecharSistema();
        });
    }

    private void fecharSistema() {
        // Further close requests are ignored while a shutdown is already in progress, for example
        // while the plan dialog is still showing.
        if (encerramentoSistemaEmAndamento) {
            return;
        }

        // Exit is refused while the PDV is open. The in-progress flag is not set yet at this
        // point, so a later close request runs the checks again.
        if (PdvLegacyContext.pdvEstaAberto) {
            Alerta.mostrarAlerta(stage,
                    "Erro: A janela frente de caixa está aberta.\nÉ necessário fechar antes de sair.");
            return;
        }

        // This is set before any dialog so repeated clicks are ignored. finalizarSistema clears it
        // only when it refuses to exit.
        encerramentoSistemaEmAndamento = true;

        // With the system inactive, finalizarSistema runs from the dialog's apos callback. The
        // return prevents a second call from this method.
        if (!Modulos.isSISTEMAATIVO()) {
            new SolicitaAssinarPlano(stage, true) {
                @Override
                public void apos() {
                    TelaPrincipalController.this.finalizarSistema();
                }
            };
            return;
        }

        // finalizarSistema is called right after this notice is created, whatever the notice does.
        if (LoginParametrosStatic.teste15Dias) {
            new AvisoTeste(stage, true);
        }

        finalizarSistema();
    }

    private void finalizarSistema() {
        // Exit is blocked while a mandatory update is pending but not yet prepared. The flag is
        // cleared so the user can try closing again once the update is ready.
        if (VersaoService.existeAtualizacaoObrigatoriaPendente()
                && !VersaoService.existeAtualizacaoObrigatoriaPreparada()) {
            encerramentoSistemaEmAndamento = false;
            Alerta.mostrarInfo(stage,
                    "A atualizacao obrigatoria ainda esta sendo preparada.\n"
                            + "Aguarde o status 'Obrigatoria pronta' e tente fechar novamente.");
            return;
        }

        // Shutdown order: close the login connection, run AtualizarPrograma, record the exit with
        // code 0, then terminate the JVM with the same code.
        new LoginDao().fechar();
        new AtualizarPrograma();
        DiagnosticoEncerramento.registrarSaida("TELA_PRINCIPAL_FECHAMENTO_CONFIRMADO", 0);
        System.exit(0);
    }

    private void altCliente() {
        if (!Enabled) {
            return;
        }

        if (!podeEditarCliente()) {
            Alerta.mostrarAlerta(stage, "Acesso bloqueado pelo administrador!");
            return;
        }

        try {
            JanelaAuxiliarPrincipal aux = new JanelaAuxiliarPrincipal(stage);
            aux.showComEscalaDaOrigem("Informar Cliente", "/fxml/main/informarcliente.fxml", (c) -> {
                c.pegarStageJanelaPrincipal(aux, stage);
                c.setTipoPesquisa(TipoPesquisa.ClIENTE);
                c.setModo(ModoInformarCliente.ALTERAR_CLIENTE);
            });
        } catch (Exception ex) {
            Alerta.mostrarAlerta(stage, ex.getMessage());
        }
    }

    public void abrirPDV() {
        abrirPDVComRegraCaixa();
    }

    /**
     * The cash register status is refreshed from the service before it is read, and refreshed
     * again after the opening window returns. The PDV opens only if the status is then ABERTO;
     * otherwise the result is false and no message is shown.
     */
    private boolean abrirPDVComRegraCaixa() {
        try {
            service.atualizarParametrosAberturaCx();

            if (LoginParametrosStatic.aberturaDeCaixaStatus.getStatus() != StatusCaixa.ABERTO) {
                Alerta.mostrarAlerta(stage, "Faça a abertura do caixa.");
                janelaAuxiliar.showComPerfilTelaPrincipal(
                        "Abertura de Caixa",
                        "/fxml/operacional/aberturacx/aberturaCaixa.fxml",
                        (c) -> c.setFuncao(2));

                service.atualizarParametrosAberturaCx();

                if (LoginParametrosStatic.aberturaDeCaixaStatus.getStatus() != StatusCaixa.ABERTO) {
                    return false;
                }
            }

            abrirPdvSelecionado(PdvLayoutPreferencia.carregar());
            return true;
        } catch (Exception ex) {
            // Exceptions with a null or blank message fail silently and only return false.
            if (ex.getMessage() != null && !ex.getMessage().isBlank()) {
                Alerta.mostrarAlerta(stage, ex.getMessage());
            }
            return false;
        }
    }

    /**
     * Opens the PDV without checking or refreshing the cash register status.
     */
    public boolean abrirPDVDireto() {
        try {
            abrirPdvSelecionado(PdvLayoutPreferencia.carregar());
            return true;
        } catch (Exception ex) {
            if (ex.getMessage() != null && !ex.getMessage().isBlank()) {
                Alerta.mostrarAlerta(stage, ex.getMessage());
            }
            return false;
        }
    }

    private void abrirPdvSelecionado(int tipoPdv) throws Exception {
        abrirPdvSelecionado(tipoPdv, null);
    }

    /**
     * Layouts 1 and 2 open with the main window's profile; every other layout opens through
     * showFull. inicializacao may be null.
     */
    private void abrirPdvSelecionado(int tipoPdv, Consumer<PdvPrincipalController> inicializacao) throws Exception {
        String caminho = PdvLayoutResolver.resolver(tipoPdv);
        if (usaPerfilTelaPrincipalNoPdv(tipoPdv)) {
            janelaAuxiliar.showFullComPerfilTelaPrincipal(
                    "Frente Caixa",
                    caminho,
                    inicializacao);
            return;
        }

        janelaAuxiliar.showFull(
                "Frente Caixa",
                caminho,
                inicializacao);
    }

    /**
     * Compares the resolved FXML path rather than the tipoPdv number, so any tipoPdv that resolves
     * to one of these two files gets the main window profile.
     */
    static boolean usaPerfilTelaPrincipalNoPdv(int tipoPdv) {
        String layout = PdvLayoutResolver.resolver(tipoPdv);
        return "/fxml/pdv/pdvlayout1.fxml".equals(layout)
                || "/fxml/pdv/pdvlayout2.fxml".equals(layout);
    }

    /**
     * Path of the layout stored in the saved PDV preference.
     */
    static String caminhoLayoutPdvSelecionado() {
        return PdvLayoutResolver.resolver(PdvLayoutPreferencia.carregar());
    }

    private void cadProduto() {
        if (Enabled) {
            if (Enabled) {
                Cursor cursor = Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR);
                if (Permissao.isPermProduto()) {
                    try {
                        janelaAuxiliar.showFullComEscalaDaOrigem(
                                "Cadastro de Produto",
                                "/fxml/main/cadastroProduto.fxml",
                                (c) -> {
                                    // After a save, the side panel's product search is cleared so
                                    // it does not show stale results. The panel may not be
                                    // attached, hence the null check.
                                    c.setAoSalvar(() -> {
                                        if (painelProdutoController != null) {
                                            painelProdutoController.limparPesquisaProduto();
                                        }
                                    });
                                });
                    } catch (Exception ex) {
                        Alerta.mostrarAlerta(stage, ex.getMessage());
                    }
                } else {
                    Alert alert = new Alert(Alert.AlertType.WARNING);
                    alert.setTitle("Restrição");
                    alert.setHeaderText(null);
                    alert.setContentText("Acesso bloqueado pelo administrador!");
                    alert.showAndWait();
                }
                cursor = Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR);
            }
        }
    }
}
