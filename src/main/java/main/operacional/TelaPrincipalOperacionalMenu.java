/*
 * Wires the main screen's operational buttons and menu items to actions that open cash-register,
 * refund, delivery, label and scale windows. Each action first checks permissions from Permissao
 * and the free-plan read-only flag for its screen, then opens an FXML window through
 * JanelaAuxiliarPrincipal, and reports exceptions with Alerta. Every button and menu handler
 * except logoff goes through executarAcao, so a LinkageError while loading a module is logged and
 * shown instead of escaping the event handler. The cash-register status is read from
 * LoginParametrosStatic, which aberturaCx refreshes through the service before reading it.
 */
package main.operacional;

import norvotor.ui.util.Alerta;

import core.diagnostico.DiagnosticoEncerramento;
import core.model.SessaoAplicacao;
import core.permissao.Permissao;

import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javafx.application.Platform;
import javafx.scene.control.Button;
import javafx.scene.control.MenuItem;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.stage.Stage;

import javax.swing.SwingUtilities;

import main.model.LoginParametrosStatic;
import main.service.JanelaAuxiliarPrincipal;
import main.service.TelaPrincipalService;

import operacional.aberturacx.controller.CaixaAbertoController;
import operacional.caixa.model.StatusCaixa;
import operacional.entrega.service.RecebedorPedidoEntrega;
import operacional.fechamentoCX.model.TipoDeFechamento;
import operacional.loginESenha;
import operacional.aberturacx.controller.AberturaCaixaController;
import operacional.entrega.controller.CentralEntregasController;
import operacional.fechamentoCX.controller.FechamentoCaixaController;

/**
 * Concentra ações operacionais disparadas pelo menu da tela principal.
 */
public final class TelaPrincipalOperacionalMenu {

    /**
     * Permission code passed to loginESenha when a supervisor must authorize a product refund for
     * a user who lacks that permission.
     */
    private static final int PERMISSAO_ESTORNO_PRODUTO = 1;

    private final TelaPrincipalService service;
    /**
     * The stage and auxiliary window are obtained through suppliers, so each alert and window call
     * asks for the current instance at the moment it runs rather than one captured at
     * construction.
     */
    private final Supplier<Stage> stageSupplier;
    private final Supplier<JanelaAuxiliarPrincipal> janelaSupplier;
    private final Runnable logoffAction;

    /**
     * Stays null until configurarRecebedorPedidoEntrega is called; if the delivery center opens
     * before that, its controller receives null.
     */
    private RecebedorPedidoEntrega recebedorPedidoEntrega;

    public void configurarRecebedorPedidoEntrega(RecebedorPedidoEntrega recebedor) {
        this.recebedorPedidoEntrega = recebedor;
    }

    public TelaPrincipalOperacionalMenu(
            TelaPrincipalService service,
            Supplier<Stage> stageSupplier,
            Supplier<JanelaAuxiliarPrincipal> janelaSupplier,
            Runnable logoffAction) {

        // Fails immediately with a NullPointerException naming the missing argument, so later
        // handlers can call these collaborators without null checks.
        this.service = Objects.requireNonNull(service, "service");
        this.stageSupplier = Objects.requireNonNull(stageSupplier, "stageSupplier");
        this.janelaSupplier = Objects.requireNonNull(janelaSupplier, "janelaSupplier");
        this.logoffAction = Objects.requireNonNull(logoffAction, "logoffAction");
    }

    public void configurarBotoes(
            Button bAberturacx,
            Button bSangria,
            Button bFecharCaixa,
            Button bFecharCaixaSuper,
            Button btLogoff) {

        bAberturacx.setOnAction(e -> executarAcao(this::aberturaCx));
        bSangria.setOnAction(e -> executarAcao(this::sangria));
        bFecharCaixa.setOnAction(e -> executarAcao(this::fechamentocx));
        bFecharCaixaSuper.setOnAction(e -> executarAcao(this::fechamentoSuper));
        // Logoff runs directly, outside executarAcao, so a LinkageError thrown by it is not caught
        // here.
        btLogoff.setOnAction(e -> logoffAction.run());
    }

    public void configurarMenu(
            MenuItem imAberturaDeCaixa,
            MenuItem imRetiradaDeCaixa,
            MenuItem imFechamentoDeCaixa,
            MenuItem imFechamentoSuper,
            MenuItem imEstornoProdutoVendido,
            MenuItem imBaixarProdutoDef,
            MenuItem imCentralEntregas,
            MenuItem imImpEtique,
            MenuItem imCargaBalanca,
            MenuItem imLogoff) {

        imFechamentoDeCaixa.setText("Fechamento de Caixa <F7>");
        imFechamentoSuper.setText("Fechamento de caixa - Supervisor <F8>");
        imEstornoProdutoVendido.setText("Estorno de produto vendido <Alt+W>");

        // The permission is read only once, when the menu is configured; a later permission change
        // does not update visibility or the disabled state.
        boolean podeEstornarProduto = Permissao.isPermEstornoProduto();
        imEstornoProdutoVendido.setVisible(podeEstornarProduto);
        imEstornoProdutoVendido.setDisable(!podeEstornarProduto);

        // The F7, F8 and Alt+W accelerators match the shortcuts written into the item texts just
        // above.
        imFechamentoDeCaixa.setAccelerator(new KeyCodeCombination(KeyCode.F7));
        imFechamentoSuper.setAccelerator(new KeyCodeCombination(KeyCode.F8));
        imEstornoProdutoVendido.setAccelerator(new KeyCodeCombination(KeyCode.W, KeyCombination.ALT_DOWN));

        imAberturaDeCaixa.setOnAction(e -> executarAcao(this::aberturaCx));
        imRetiradaDeCaixa.setOnAction(e -> executarAcao(this::sangria));
        imFechamentoDeCaixa.setOnAction(e -> executarAcao(this::fechamentocx));
        imFechamentoSuper.setOnAction(e -> executarAcao(this::fechamentoSuper));
        imEstornoProdutoVendido.setOnAction(e -> executarAcao(this::estornoProdutoVendido));
        imBaixarProdutoDef.setOnAction(e -> executarAcao(this::baixarProduto));
        imCentralEntregas.setOnAction(e -> executarAcao(this::abrirCentralEntregas));
        imImpEtique.setOnAction(e -> executarAcao(this::imprensaoDeEtiquetasfun));
        imCargaBalanca.setOnAction(e -> executarAcao(this::abrirCargaBalanca));
        imLogoff.setOnAction(e -> logoffAction.run());
    }

    /**
     * Sangria and the delivery center both depend on the same PDV permission.
     */
    public boolean podeAcessarSangria() {
        return Permissao.isPermPDV();
    }

    /**
     * Indica se a tela de sangria fica somente leitura no plano grátis.
     */
    public boolean isSangriaBloqueadaPlanoFree() {
        return janelaAuxiliar().isTelaSomenteLeituraComAvisoPlanoVersaoFree(
                "/fxml/operacional/sangria/sangria.fxml");
    }

    public boolean isCargaBalancaBloqueadaPlanoFree() {
        return janelaAuxiliar().isTelaSomenteLeituraComAvisoPlanoVersaoFree(
                "/fxml/operacional/carregarBalanca/cargaBalanca.fxml");
    }

    public boolean isFechamentoCaixaBloqueadoPlanoFree() {
        return janelaAuxiliar().isTelaSomenteLeituraComAvisoPlanoVersaoFree(
                "/fxml/operacional/fechamentocx/fechamentoDeCaixa.fxml");
    }

    public boolean isFechamentoSuperBloqueadoPlanoFree() {
        return janelaAuxiliar().isTelaSomenteLeituraComAvisoPlanoVersaoFree(
                "/fxml/operacional/fechamentocx/infFechamentoSuper.fxml");
    }

    public boolean isBaixarProdutoDefeituosoBloqueadoPlanoFree() {
        return janelaAuxiliar().isTelaSomenteLeituraComAvisoPlanoVersaoFree(
                "/fxml/operacional/proDefeituoso/baixarProDefeituoso.fxml");
    }

    public boolean isEstornoProdutoVendidoBloqueadoPlanoFree() {
        return janelaAuxiliar().isTelaSomenteLeituraComAvisoPlanoVersaoFree(
                "/fxml/operacional/estorno/estornoProdutoVendido.fxml");
    }

    public boolean isCentralEntregasBloqueadaPlanoFree() {
        return janelaAuxiliar().isTelaSomenteLeituraComAvisoPlanoVersaoFree(
                "/fxml/operacional/entrega/centralEntregas.fxml");
    }

    public boolean podeAcessarCentralEntregas() {
        return Permissao.isPermPDV();
    }

    private void abrirCentralEntregas() {
        // The window opens if the user has PDV permission or the screen is flagged read-only for
        // the free plan. Because of short-circuit evaluation, the plan check runs only when the
        // permission is missing.
        if (!podeAcessarCentralEntregas() && !isCentralEntregasBloqueadaPlanoFree()) {
            Alerta.mostrarAlerta(stage(), "Acesso bloqueado pelo administrador!");
            return;
        }

        try {
            janelaAuxiliar().showFullComEscalaDaOrigem(
                    "Central de Entregas",
                    "/fxml/operacional/entrega/centralEntregas.fxml",
                    (CentralEntregasController controller) -> controller.configurarRecebedorPedido(recebedorPedidoEntrega));
        } catch (Exception e) {
            Alerta.mostrarAlerta(stage(), e.getMessage());
        }
    }

    public void aberturaCx() {
        try {
            // Refreshes the opening parameters first, because the status read on the next line
            // comes from LoginParametrosStatic and would otherwise be stale.
            service.atualizarParametrosAberturaCx();

            if (LoginParametrosStatic.aberturaDeCaixaStatus.getStatus() == StatusCaixa.ABERTO) {
                // When the register is already open, the caixaAberto screen is shown, and its
                // controller is kept so the code can ask whether a cash top-up was requested.
                CaixaAbertoController c = janelaAuxiliar().showComPerfilTelaPrincipal(
                        "Abertura de Caixa",
                        "/fxml/operacional/aberturacx/caixaAberto.fxml",
                        null
                );

                if (c.isReforcoCaixa()) {
                    janelaAuxiliar().showComPerfilTelaPrincipal(
                            "Reforço de Caixa",
                            "/fxml/operacional/aberturacx/aberturaCaixa.fxml",
                            (AberturaCaixaController controller) -> {
                                // The top-up path reuses the opening screen with function 12 and a
                                // changed title; the normal opening path below passes function 2.
                                controller.setFuncao(12);
                                controller.mudarTitulo("REFORCO DE CAIXA");
                            }
                    );
                }

            } else {
                janelaAuxiliar().showComPerfilTelaPrincipal(
                        "Abertura de Caixa",
                        "/fxml/operacional/aberturacx/aberturaCaixa.fxml",
                        (AberturaCaixaController controller) -> controller.setFuncao(2)
                );
            }

        } catch (Exception e) {
            Alerta.mostrarAlerta(stage(), e.getMessage());
        }
    }

    private void sangria() {
        // The free-plan flag is computed first and bypasses both checks below. With the flag set,
        // the screen opens even without permission or with the register closed.
        boolean somenteVisualFree = isSangriaBloqueadaPlanoFree();

        if (!somenteVisualFree && !podeAcessarSangria()) {
            Alerta.mostrarAlerta(stage(), "Acesso bloqueado pelo administrador!");
            return;
        }

        // When the user has permission, sangria is allowed only while the register status is
        // ABERTO; any other status shows an informational message and stops.
        if (!somenteVisualFree && LoginParametrosStatic.aberturaDeCaixaStatus.getStatus() != StatusCaixa.ABERTO) {
            Alerta.mostrarInfo(stage(), "Caixa fechado!");
            return;
        }

        try {
            janelaAuxiliar().showComPerfilTelaPrincipal(
                    "Sangria",
                    "/fxml/operacional/sangria/sangria.fxml",
                    null
            );
        } catch (Exception e) {
            Alerta.mostrarAlerta(stage(), e.getMessage());
        }
    }

    private void abrirCargaBalanca() {
        // Without the free-plan flag, both the scale-load permission and the product permission
        // are required; missing either one blocks access.
        if (!isCargaBalancaBloqueadaPlanoFree() && (!Permissao.isPermCargaBalanca() || !Permissao.isPermProduto())) {
            Alerta.mostrarAlerta(stage(), "Acesso bloqueado pelo administrador!");
            return;
        }

        try {
            janelaAuxiliar().showComPerfilTelaPrincipal(
                    "Carga balança",
                    "/fxml/operacional/carregarBalanca/cargaBalanca.fxml",
                    null
            );
        } catch (Exception e) {
            Alerta.mostrarAlerta(stage(), e.getMessage());
        }
    }

    private void imprensaoDeEtiquetasfun() {
        // Label printing has no free-plan check, so only the label permission decides access.
        if (!Permissao.isPermImpressaoEtiqueta()) {
            Alerta.mostrarAlerta(stage(), "Acesso bloqueado pelo administrador!");
            return;
        }

        try {
            janelaAuxiliar().showFullComPerfilTelaPrincipal(
                    "Etiqueta de Produto Gondola",
                    "/fxml/operacional/etiqueta/Etiqueta.fxml",
                    null
            );
        } catch (Exception e) {
            Alerta.mostrarAlerta(stage(), e.getMessage());
        }
    }

    private void baixarProduto() {
        // Access is granted by the defective-product write-off permission or by the free-plan
        // read-only flag for that screen; only when both are false is the restriction message
        // shown.
        if (!Permissao.isPermBaixaProdutoD() && !isBaixarProdutoDefeituosoBloqueadoPlanoFree()) {
            Alerta.mostrarInfo(stage(), "Restrição", "Acesso bloqueado pelo administrador!");
            return;
        }

        try {
            janelaAuxiliar().showFullComPerfilTelaPrincipal(
                    "Baixar Produto Defeituoso",
                    "/fxml/operacional/proDefeituoso/baixarProDefeituoso.fxml",
                    null
            );
        } catch (Exception e) {
            Alerta.mostrarAlerta(stage(), e.getMessage());
        }
    }

    /**
     * Shared by the direct path and the post-authorization path, so both open the same full-size
     * refund window and handle errors the same way.
     */
    private void exibirEstornoProdutoVendido() {
        try {
            janelaAuxiliar().showFullComPerfilTelaPrincipal(
                    "Estorno Produto Vendido",
                    "/fxml/operacional/estorno/estornoProdutoVendido.fxml",
                    null
            );
        } catch (Exception e) {
            Alerta.mostrarAlerta(stage(), e.getMessage());
        }
    }

    private void estornoProdutoVendido() {
        // A user who has the refund permission, or whose screen is read-only on the free plan,
        // goes straight to the window; any other user must get authorization first.
        if (Permissao.isPermEstornoProduto() || isEstornoProdutoVendidoBloqueadoPlanoFree()) {
            exibirEstornoProdutoVendido();
            return;
        }

        solicitarAutorizacaoEstornoProduto();
    }

    private void solicitarAutorizacaoEstornoProduto() {
        // The login dialog is a Swing component, so it is created on the Swing event thread
        // through invokeLater. It receives the current employee id from the session and the refund
        // permission code.
        SwingUtilities.invokeLater(() -> new loginESenha(
                null,
                SessaoAplicacao.idFuncionario,
                PERMISSAO_ESTORNO_PRODUTO
        ) {
            @Override
            public void autorizado(String idResponsavel, String id) {
                // Authorization arrives on the Swing thread, so opening the JavaFX window is moved
                // back to the JavaFX application thread with Platform.runLater.
                Platform.runLater(TelaPrincipalOperacionalMenu.this::exibirEstornoProdutoVendido);
            }

            // Cancelling the authorization does nothing, and the refund window is not opened.
            @Override
            public void cancelar() {
            }
        });
    }

    private void fechamentoSuper() {
        // The supervisor closing uses the PDV permission, not the closing permission checked in
        // fechamentocx, and it does not check whether the register is open.
        if (!isFechamentoSuperBloqueadoPlanoFree() && !Permissao.isPermPDV()) {
            Alerta.mostrarAlerta(stage(), "Acesso bloqueado pelo administrador!");
            return;
        }

        try {
            janelaAuxiliar().showComPerfilTelaPrincipal(
                    "Fechamento de Caixa - Supervisor",
                    "/fxml/operacional/fechamentocx/infFechamentoSuper.fxml",
                    null
            );
        } catch (Exception e) {
            Alerta.mostrarAlerta(stage(), e.getMessage());
        }
    }

    public void fechamentocx() {
        // As in sangria, the free-plan flag bypasses both the closing permission check and the
        // register-open check that follow.
        boolean somenteVisualFree = isFechamentoCaixaBloqueadoPlanoFree();

        if (!somenteVisualFree && !Permissao.isPermFechamentoCx()) {
            Alerta.mostrarAlerta(stage(), "Acesso bloqueado pelo administrador!");
            return;
        }

        if (!somenteVisualFree && LoginParametrosStatic.aberturaDeCaixaStatus.getStatus() != StatusCaixa.ABERTO) {
            Alerta.mostrarAlerta(stage(), "Caixa fechado!");
            return;
        }

        try {
            janelaAuxiliar().showComPerfilTelaPrincipal(
                    "Fechamento de Caixa",
                    "/fxml/operacional/fechamentocx/fechamentoDeCaixa.fxml",
                    (FechamentoCaixaController c) -> {
                        try {
                            // The session's idFunc is passed for both employee arguments, with the
                            // operator closing type. An exception thrown by inicializacao is shown
                            // from inside the callback rather than reaching the outer catch.
                            c.inicializacao(
                                    SessaoAplicacao.idFunc,
                                    SessaoAplicacao.idFunc,
                                    TipoDeFechamento.FECHAMENTO_OPERADOR_CAIXA,
                                    true
                            );
                        } catch (Exception ex) {
                            Alerta.mostrarAlerta(stage(), ex.getMessage());
                        }
                    }
            );
        } catch (Exception e) {
            Alerta.mostrarAlerta(stage(), e.getMessage());
        }
    }

    private Stage stage() {
        return stageSupplier.get();
    }

    private void executarAcao(Runnable acao) {
        // The default failure handler logs the error under a fixed diagnostic key with the current
        // thread, then shows a message. The message tells the user to restart and includes the
        // error's class name and message.
        executarAcao(acao, erro -> {
            DiagnosticoEncerramento.registrarExcecao(
                    "FALHA_CARREGAR_MODULO_OPERACIONAL",
                    Thread.currentThread(),
                    erro);

            Alerta.mostrarAlerta(
                    stage(),
                    "Não foi possível carregar o módulo Operacional.\n" +
                            "Os arquivos podem estar ausentes ou incompatíveis com esta execução.\n" +
                            "Finalize as operações em andamento, feche o sistema e abra novamente.\n" +
                            "Se persistir, envie o diagnóstico ao suporte.\n\n" +
                            "Detalhe: " + erro.getClass().getSimpleName() + ": " + erro.getMessage());
        });
    }

    /** Executa a ação e repassa ao tratador qualquer LinkageError lançado. */
    static void executarAcao(Runnable acao, Consumer<LinkageError> aoFalhar) {
        // Only LinkageError, such as NoClassDefFoundError when a module's classes cannot be
        // loaded, goes to the handler. Other runtime exceptions thrown by the action are not
        // caught here.
        try {
            acao.run();
        } catch (LinkageError erro) {
            aoFalhar.accept(erro);
        }
    }

    private JanelaAuxiliarPrincipal janelaAuxiliar() {
        return janelaSupplier.get();
    }
}
