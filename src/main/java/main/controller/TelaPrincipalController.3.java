package main.controller;
import norvotor.ui.util.Alerta;
import core.config.PdvLayoutPreferencia;
import core.diagnostico.DiagnosticoEncerramento;
import core.permissao.Permissao;
import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.AnchorPane;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;
import main.anuncio.AnuncioFreeService;
import main.model.LoginParametrosStatic;
import main.operacional.TelaPrincipalOperacionalMenu;
import main.performance.LoginPerformance;
import main.service.JanelaAuxiliarPrincipal;
import main.service.TelaPrincipalService;
import operacional.caixa.model.StatusCaixa;
import operacional.entrega.model.FormaPagamentoEntrega;
import operacional.entrega.service.RecebimentoEntregaContext;
import pdv.PdvContext;
import pdv.PdvLegacyContext;
import pdv.RecebimentoEntregaPdv;
import pdv.painel.controller.PainelLadoProdutoController;
import pdv.painel.controller.PainelLadoVendaProdutoController;

public class TelaPrincipalController {

    @FXML
    private AnchorPane PainelGeralLadoESQUERDO;

    private Stage stage;
    private final TelaPrincipalService service = new TelaPrincipalService();
    private JanelaAuxiliarPrincipal janelaAuxiliar;
    /**
     * Suppliers instead of values, because stage and janelaAuxiliar are still null here and are
     * only assigned in setStage.
     */
    private final TelaPrincipalOperacionalMenu operacionalMenu = new TelaPrincipalOperacionalMenu(
            service,
            () -> stage,
            () -> janelaAuxiliar,
            this::deslogar
    );

    private PainelLadoProdutoController painelProdutoController;
    private PainelLadoVendaProdutoController painelVendaProdutoController;
    private boolean atalhosPdvPrincipalConfigurados;
    private boolean fechandoPorLogoff;
    private boolean encerramentoSistemaEmAndamento;
    private String motivoOcultacaoPendente;
    private boolean diagnosticoJanelaPrincipalInstalado;

    private void configurarAtalhosPdvPrincipal() {
        // Safe to call repeatedly. It returns until both panels and a scene exist, and installs
        // the filter at most once after that.
        if (atalhosPdvPrincipalConfigurados
                || painelProdutoController == null
                || painelVendaProdutoController == null
                || PainelGeralLadoESQUERDO == null
                || PainelGeralLadoESQUERDO.getScene() == null) {
            return;
        }

        atalhosPdvPrincipalConfigurados = true;

        // A scene-level filter sees keys before the focused control does. Consuming the event
        // keeps that control from also acting on the key.
        PainelGeralLadoESQUERDO.getScene().addEventFilter(KeyEvent.KEY_PRESSED, event -> {
            if (event.getCode() == KeyCode.F1) {
                painelProdutoController.focarPesquisaProduto();
                event.consume();
                return;
            }

            if (event.getCode() == KeyCode.F2) {
                painelProdutoController.acionarVendaRapida();
                event.consume();
                return;
            }

            if (event.getCode() == KeyCode.F3) {
                painelProdutoController.acionarPesquisaAvancada();
                event.consume();
                return;
            }

            if (event.getCode() == KeyCode.F9) {
                painelVendaProdutoController.acionarSelecionarCliente();
                event.consume();
                return;
            }

            if (event.getCode() == KeyCode.F10) {
                painelVendaProdutoController.acionarFinalizar();
                event.consume();
                return;
            }

            if (event.isAltDown() && event.getCode() == KeyCode.A) {
                painelProdutoController.acionarAlterarProduto();
                event.consume();
                return;
            }

            if (event.isAltDown() && event.getCode() == KeyCode.B) {
                painelVendaProdutoController.acionarBuscarPedido();
                event.consume();
                return;
            }

            if (event.isAltDown() && event.getCode() == KeyCode.E) {
                painelVendaProdutoController.acionarSelecionarVeiculo();
                event.consume();
                return;
            }

            if (event.isAltDown() && event.getCode() == KeyCode.G) {
                painelProdutoController.acionarAbrirGrade();
                event.consume();
                return;
            }

            if (event.isAltDown() && event.getCode() == KeyCode.I) {
                painelVendaProdutoController.acionarImprimirOrcamento();
                event.consume();
                return;
            }

            if (event.isAltDown() && event.getCode() == KeyCode.K) {
                painelVendaProdutoController.acionarBuscarOrcamento();
                event.consume();
                return;
            }

            if (event.isAltDown() && event.getCode() == KeyCode.L) {
                painelVendaProdutoController.acionarLimparCampos();
                event.consume();
                return;
            }

            if (event.isAltDown() && event.getCode() == KeyCode.M) {
                painelProdutoController.acionarVenderAvancado();
                event.consume();
                return;
            }

            if (event.isAltDown() && event.getCode() == KeyCode.S) {
                painelVendaProdutoController.acionarSalvarOrcamento();
                event.consume();
                return;
            }

            if (event.isAltDown() && event.getCode() == KeyCode.V) {
                painelVendaProdutoController.acionarSelecionarVendedor();
                event.consume();
                return;
            }

            // SUBTRACT is the numeric-keypad minus and MINUS is the main-row key. Both map to the
            // same action.
            if (event.isAltDown() && (event.getCode() == KeyCode.SUBTRACT || event.getCode() == KeyCode.MINUS)) {
                painelVendaProdutoController.acionarDescontoRateado();
                event.consume();
                return;
            }

            // EQUALS is accepted because on many layouts plus is shifted equals. This is the last
            // branch, so no return is needed.
            if (event.isAltDown() && (event.getCode() == KeyCode.ADD
                    || event.getCode() == KeyCode.PLUS
                    || event.getCode() == KeyCode.EQUALS)) {
                painelVendaProdutoController.acionarDescontoRateado();
                event.consume();
            }
        });
    }

    private void abrirRecebimentoPedido(Integer idPedido) {
        // A null order id is ignored silently.
        if (idPedido == null) {
            return;
        }

        try {
            if (PdvLegacyContext.pdvEstaAberto) {
                PdvContext.carregarPedidoAberto(stage, idPedido);
            } else {
                abrirPdvSelecionado(
                        PdvLayoutPreferencia.carregar(),
                        controller -> controller.carregarPedidoParaRecebimento(idPedido)
                );
            }
        } catch (Exception e) {
            // Exceptions with a null or blank message are swallowed without an alert.
            if (e.getMessage() != null && !e.getMessage().isBlank()) {
                Alerta.mostrarAlerta(stage, e.getMessage());
            }
        }
    }

    public void setStage(Stage stage) {
        operacionalMenu.configurarRecebedorPedidoEntrega(this::receberPedidoDaEntrega);
        RecebimentoEntregaContext.configurar(this::receberPedidoDaEntrega);
        this.janelaAuxiliar = new JanelaAuxiliarPrincipal(stage);
        // Must be assigned before configurarDiagnosticoJanelaPrincipal, which does nothing while
        // stage is null.
        this.stage = stage;
        configurarDiagnosticoJanelaPrincipal();
        configurarFechamentoSistema();
    }

    private void receberPedidoDaEntrega(
            int idPedido,
            FormaPagamentoEntrega forma,
            Runnable aoFaturar
    ) throws Exception {
        if (!Permissao.isPermPDV()) {
            throw new IllegalStateException(
                    "Acesso ao recebimento bloqueado pelo administrador."
            );
        }
        // Refresh the parameters before reading the cash-register status, so a register opened or
        // closed elsewhere is seen.
        service.atualizarParametrosAberturaCx();
        if (LoginParametrosStatic.aberturaDeCaixaStatus.getStatus()
                != StatusCaixa.ABERTO) {
            throw new IllegalStateException(
                    "Abra o caixa antes de receber o pedido da entrega."
            );
        }

        // The pending receipt is registered before the PDV loads the order. Any failure below
        // cancels it and rethrows, so nothing stays pending.
        RecebimentoEntregaPdv.preparar(idPedido, forma, aoFaturar);
        try {
            if (PdvLegacyContext.pdvEstaAberto) {
                PdvContext.carregarPedidoAberto(stage, idPedido);
            } else {
                abrirPdvSelecionado(
                        PdvLayoutPreferencia.carregar(),
                        controller -> controller.carregarPedidoParaRecebimento(
                                idPedido)
                );
            }
        } catch (Exception e) {
            RecebimentoEntregaPdv.cancelarPendente();
            throw e;
        }
    }

    private void configurarDiagnosticoJanelaPrincipal() {
        // The flag keeps repeated setStage calls from stacking duplicate window handlers.
        if (stage == null || diagnosticoJanelaPrincipalInstalado) {
            return;
        }

        diagnosticoJanelaPrincipalInstalado = true;
        stage.addEventFilter(WindowEvent.WINDOW_CLOSE_REQUEST, event ->
                DiagnosticoEncerramento.registrarPilhaAtual(
                        "JANELA_PRINCIPAL_PEDIDO_FECHAMENTO",
                        detalhesEstadoJanela("eventoConsumido=" + event.isConsumed())
                )
        );
        stage.addEventFilter(WindowEvent.WINDOW_HIDING, event -> {
            // A hide with no pending reason came from outside ocultarComMotivo; the stack at this
            // point shows who started it.
            if (motivoOcultacaoPendente == null) {
                DiagnosticoEncerramento.registrarPilhaAtual(
                        "JANELA_PRINCIPAL_COMECANDO_OCULTAR_SEM_MOTIVO",
                        detalhesEstadoJanela("esperada=false")
                );
            }
        });
        stage.addEventHandler(WindowEvent.WINDOW_SHOWN, event ->
                DiagnosticoEncerramento.registrarEvento(
                        "JANELA_PRINCIPAL_EXIBIDA",
                        detalhesEstadoJanela("")
                )
        );
        stage.addEventHandler(WindowEvent.WINDOW_HIDDEN, event -> {
            String motivo = motivoOcultacaoPendente;
            // Cleared on every hide, so each reason applies to exactly one hide.
            motivoOcultacaoPendente = null;
            // Only a real reason counts as expected: "PDV_DIRETO" gives esperada=true, while null
            // or "NAO_INFORMADO" gives false and logs thread state instead.
            boolean esperada = motivo != null && !"NAO_INFORMADO".equals(motivo);
            String detalhes = detalhesEstadoJanela(
                    "motivo=" + (motivo != null ? motivo : "NAO_INFORMADO")
                            + System.lineSeparator()
                            + "esperada=" + esperada
            );
            if (esperada) {
                DiagnosticoEncerramento.registrarEvento(
                        "JANELA_PRINCIPAL_OCULTADA",
                        detalhes
                );
            } else {
                DiagnosticoEncerramento.registrarEstadoThreads(
                        "JANELA_PRINCIPAL_OCULTADA_INESPERADAMENTE",
                        detalhes
                );
            }
        });
        DiagnosticoEncerramento.registrarEvento(
                "DIAGNOSTICO_JANELA_PRINCIPAL_INSTALADO",
                detalhesEstadoJanela("")
        );
    }

    private void ocultarComMotivo(String motivo) {
        if (stage == null) {
            DiagnosticoEncerramento.registrarPilhaAtual(
                    "FALHA_OCULTAR_TELA_PRINCIPAL",
                    "motivo=" + motivo + System.lineSeparator() + "stage=null"
            );
            return;
        }

        // Hiding an already hidden window is only logged. The reason is not stored, since no
        // hidden event will clear it.
        if (!stage.isShowing()) {
            DiagnosticoEncerramento.registrarPilhaAtual(
                    "SOLICITACAO_OCULTAR_TELA_PRINCIPAL_JA_OCULTA",
                    detalhesEstadoJanela("motivo=" + motivo)
            );
            return;
        }

        // Set the reason before hide(), because the hiding and hidden filters run during that call
        // and read it. Set only when a hide will actually happen, so a stale reason cannot
        // mislabel a later hide.
        motivoOcultacaoPendente = motivo;
        DiagnosticoEncerramento.registrarEvento(
                "SOLICITACAO_OCULTAR_TELA_PRINCIPAL",
                detalhesEstadoJanela("motivo=" + motivo)
        );
        stage.hide();
    }

    private String detalhesEstadoJanela(String prefixo) {
        StringBuilder detalhes = new StringBuilder();
        // A null or blank prefix adds no line. For example, "motivo=X" yields "motivo=X", then
        // "fechandoPorLogoff=false" and so on, one per line.
        if (prefixo != null && !prefixo.isBlank()) {
            detalhes.append(prefixo).append(System.lineSeparator());
        }
        detalhes.append("fechandoPorLogoff=")
                .append(fechandoPorLogoff)
                .append(System.lineSeparator())
                .append("encerramentoSistemaEmAndamento=")
                .append(encerramentoSistemaEmAndamento)
                .append(System.lineSeparator())
                .append("pdvLegacyAberto=")
                .append(PdvLegacyContext.pdvEstaAberto)
                .append(System.lineSeparator())
                .append("pdvJavaFxAberto=")
                .append(LoginParametrosStatic.PDVEstaAberto);
        if (stage != null) {
            detalhes.append(System.lineSeparator())
                    .append("titulo=")
                    .append(stage.getTitle())
                    .append(System.lineSeparator())
                    .append("showing=")
                    .append(stage.isShowing())
                    .append(System.lineSeparator())
                    .append("focused=")
                    .append(stage.isFocused())
                    .append(System.lineSeparator())
                    .append("iconified=")
                    .append(stage.isIconified());
        }
        return detalhes.toString();
    }

    public void show() {
        long inicioTotal = LoginPerformance.agora();
        long inicioShow = LoginPerformance.agora();
        try {
            stage.show();
        } finally {
            LoginPerformance.registrar("login.tela_principal.stage_show", inicioShow);
        }
        reaplicarLayoutTelaPrincipalDepoisDoPulso();
        AnuncioFreeService.tentarExibirAoAbrir(stage, janelaAuxiliar);
        LoginPerformance.registrar("login.tela_principal.show_total", inicioTotal);
    }

    public void prepararParaLogin() {
        // Showing, layout and hiding a Stage must happen on the JavaFX thread. Failing fast here
        // avoids a half-prepared window.
        if (!Platform.isFxApplicationThread()) {
            throw new IllegalStateException(
                    "A preparacao da tela principal deve ocorrer na thread JavaFX."
            );
        }
        if (stage == null || stage.getScene() == null || stage.getScene().getRoot() == null) {
            throw new IllegalStateException(
                    "A tela principal ainda nao possui uma Scene pronta."
            );
        }

        long inicio = LoginPerformance.agora();
        double opacidadeOriginal = stage.getOpacity();
        // Shown at zero opacity so CSS and layout can run on a realized window without the user
        // seeing it.
        stage.setOpacity(0.0);
        try {
            long inicioRealizacao = LoginPerformance.agora();
            stage.show();
            LoginPerformance.registrar(
                    "startup.tela_principal.pre_realizar_stage",
                    inicioRealizacao
            );

            // Aplica CSS, layout e escalas com a janela ainda invisivel.
            stage.getScene().getRoot().applyCss();
            stage.getScene().getRoot().layout();
            configurarTamanhoMinimoJanela(stage);
            configurarEscalaVisualTelaPrincipal();
            aplicarEscalaRemTelaPrincipal();
            ajustarDivisaoPainelPrincipal();
            reaplicarEscalaPaineisPrincipais();
            // CSS and layout run a second time so the scale and divider changes above take effect
            // before the window is hidden.
            stage.getScene().getRoot().applyCss();
            stage.getScene().getRoot().layout();
        } finally {
            // Hide with a reason so the diagnostic handlers record this warm-up hide as expected.
            // Opacity is restored even when a step above throws.
            if (stage.isShowing()) {
                ocultarComMotivo("AQUECIMENTO_LAYOUT_INICIAL");
            }
            stage.setOpacity(opacidadeOriginal);
        }
        LoginPerformance.registrar(
                "startup.tela_principal.aquecer_css_layout",
                inicio
        );
    }

    public void hide() {
        DiagnosticoEncerramento.registrarPilhaAtual(
                "SOLICITACAO_OCULTAR_TELA_PRINCIPAL_SEM_MOTIVO",
                detalhesEstadoJanela("motivo=NAO_INFORMADO")
        );
        // "NAO_INFORMADO" is deliberately treated as unexpected by the WINDOW_HIDDEN handler, so
        // these hides are logged with thread state.
        ocultarComMotivo("NAO_INFORMADO");
    }

    public void hideParaPdvDireto() {
        ocultarComMotivo("PDV_DIRETO");
    }

}
