/*
 * Runs the login window: FXML initialization wires the fields and the Enter-key flow, loads module
 * flags and plan data, then queues installation checks and scheduler jobs on the JavaFX thread,
 * after the full-screen setup queued before them. Text typed in the login field is normalized and
 * either dispatched to a maintenance command (some need the support password) or sent with the
 * password to an asynchronous login. That login runs the service call on a daemon thread, then
 * returns to the FX thread to prepare the main screen, close this window and route by validation
 * status, which can end the process. Shared state is the owner window, the loginEmAndamento
 * re-entry guard and the inicioLoginAtual start time.
 */
package main.controller;

import administrativo.atualizacaoAgendada.service.FlywayMigrationService;
import administrativo.licenca.legacy.PagamentoAtraso;
import administrativo.licenca.legacy.PagamentoAtrasoBloqueado;
import administrativo.versaogratuita.service.VersaoGratuitaService;

import norvotor.ui.util.Alerta;
import norvotor.ui.util.FXMLResources;
import norvotor.ui.util.Icone;

import conexao.config.ArquivoConfiguracao;
import conexao.diagnostico.DiagnosticoInicializacao;
import conexao.lorlanex.ConfiguracaoInventarioLorlanex;

import core.diagnostico.DiagnosticoEncerramento;
import core.model.ValidacaoStatus;
import core.permissao.AutenticacaoSuporte;
import core.permissao.Modulos;
import core.permissao.Permissao;

import fiscal.nfe.service.CertificadoAgendadoService;

import impressao.service.AquecimentoJasperService;

import java.math.BigDecimal;
import java.text.Normalizer;

import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.Window;

import main.model.LoginParametrosStatic;
import main.performance.LoginPerformance;
import main.service.LoginSevice;

import pdv.painel.service.PreparadorTesteNfHomologacaoService;

public class LoginController {

    @FXML private TextField txLogin;
    @FXML private PasswordField txSenha;
    @FXML private Button btnEntrar;
    @FXML private Button btnFechar;
    @FXML private Label lblVersao;

    /**
     * One service instance serves every command, the background login thread and the activation
     * controller that receives it in abrirFormularioAtivacao.
     */
    private LoginSevice loginSevice = new LoginSevice();
    /**
     * Null until the deferred layout step runs; dialogs check it and are then left unowned or made
     * application-modal.
     */
    private Window owner; // janela atual
    /**
     * Set before the background task starts and cleared only on failure paths; after a successful
     * login it stays true, so later Enter presses or clicks are ignored.
     */
    private boolean loginEmAndamento;
    /**
     * Start of the current click, used for the login.clique_ate_retorno metric whether the attempt
     * ends synchronously or in the background task.
     */
    private long inicioLoginAtual;

    @FXML
    private void initialize() {
        // The whole setup runs under a diagnostic label so its duration is recorded as one startup
        // step.
        DiagnosticoInicializacao.executar("startup.login.controller", this::inicializarComMedicao);
    }

    private void inicializarComMedicao() {
        // Listeners are installed before the deferred window setup, so the focus given there
        // already triggers select-all.
        inicializarCampos();
        inicializarEventos();
        // executa tarefas diferidas após o layout
        configurarJanelaDepoisDoLayout();
        // carrega módulos
        DiagnosticoInicializacao.executar("startup.login.modulos", loginSevice::setModulos);
        // Module flags and plan are loaded synchronously, so they are set before the queued
        // validations and the first command typed.
        DiagnosticoInicializacao.executar("startup.login.modo_sistema", VersaoGratuitaService::reaplicarModoSistemaAtual);
        DiagnosticoInicializacao.executar("startup.login.plano_pos_pago", loginSevice::setPlanoPosPago);

        // Taken before runLater so the milestone measures how long the validations waited in the
        // FX queue.
        long inicioFilaValidacao = System.nanoTime();
        Platform.runLater(() -> {
            DiagnosticoInicializacao.marco("startup.login.validacoes_espera_fila_fx", inicioFilaValidacao);
            // Queued after configurarJanelaDepoisDoLayout, and runLater runs in submission order,
            // so owner is normally set when the activation form opens.
            DiagnosticoInicializacao.executar("startup.login.validacoes", this::validarInstalacaoInicial);
            LoginPerformance.marcarAbertura("startup.login.validacoes_concluidas");
            // Scheduler jobs are registered only when an agendador exists; the certificate service
            // is enabled before its job is scheduled.
            if (LoginParametrosStatic.agendador != null) {
                CertificadoAgendadoService.habilitar();
                LoginParametrosStatic.agendador.agendarCertificado(CertificadoAgendadoService::executar);
                LoginParametrosStatic.agendador.agendarAquecimentoJasper(AquecimentoJasperService::executar);
            }
        });
        lblVersao.setText("Versão." + LoginParametrosStatic.getVersaoSistemaExibicao());
    }

    private void validarInstalacaoInicial() {
        // The static once-flag keeps this check to one run per process even if the controller is
        // created again; it is set only after both steps finish, and the activation path can exit
        // before that.
        if (!LoginParametrosStatic.isUmaVez()) {
            // True means a fresh installation, which must be activated before the deadline check
            // runs.
            boolean instalacaoNova = DiagnosticoInicializacao.medir(
                    "startup.login.verificar_instalacao",
                    loginSevice::codigoInstalacaoValidacao
            );
            if (instalacaoNova) {
                // The activation form blocks in showAndWait, so this measurement includes the
                // user's time on the form.
                DiagnosticoInicializacao.executar(
                        "startup.login.ativacao_inclui_espera",
                        this::abrirFormularioAtivacao
                );
            }
            DiagnosticoInicializacao.medir("startup.login.prazo_validacao", loginSevice::prazoValidacao);
            LoginParametrosStatic.setUmaVez(true);
        }
    }

    /**
     * Activation is mandatory: the form blocks, and unless its controller reports completion the
     * initial installation is cancelled and the process exits with status 0.
     */
    private void abrirFormularioAtivacao() {
        try {
            FXMLLoader loader = FXMLResources.loader("/fxml/main/ativacaoSistema.fxml");
            Parent root = loader.load();

            Stage stage = new Stage();
            stage.setTitle("Ativação do sistema");
            stage.setScene(new Scene(root));
            stage.setResizable(false);
            Icone.aplicarIconeAplicacao(stage);

            // With an owner only the login window is blocked; without one the whole application
            // is.
            if (owner != null) {
                stage.initOwner(owner);
                stage.initModality(Modality.WINDOW_MODAL);
            } else {
                stage.initModality(Modality.APPLICATION_MODAL);
            }

            AtivacaoSistemaController controller = loader.getController();
            controller.configurar(stage, owner, loginSevice);
            stage.showAndWait();
            // Closing the form without finishing counts as not concluded and ends the program.
            if (!controller.isConcluido()) {
                loginSevice.cancelarInstalacaoInicial();
                DiagnosticoEncerramento.registrarSaida("ATIVACAO_INICIAL_NAO_CONCLUIDA", 0);
                System.exit(0);
            }

        } catch (Exception e) {
            // Any failure loading or showing the form also cancels the installation, logs the
            // exception, shows the message and exits, so the login never proceeds unactivated.
            loginSevice.cancelarInstalacaoInicial();
            DiagnosticoEncerramento.registrarExcecao(
                    "FALHA_ABRIR_ATIVACAO_INICIAL",
                    Thread.currentThread(),
                    e
            );
            Alerta.mostrarAlerta(owner, "Erro ao abrir formulario de ativacao:\n" + e.getMessage());
            DiagnosticoEncerramento.registrarSaida("FALHA_ABRIR_ATIVACAO_INICIAL", 0);
            System.exit(0);
        }
    }

    private void configurarJanelaDepoisDoLayout() {
        Platform.runLater(() ->
                DiagnosticoInicializacao.executar("startup.login.foco_fullscreen", () -> {
                    // The first point where the window exists, so owner becomes usable for dialogs
                    // from here on.
                    owner = btnEntrar.getScene().getWindow();
                    Stage stage = (Stage) btnEntrar.getScene().getWindow();
                    // An empty hint suppresses the on-screen message JavaFX shows on entering full
                    // screen.
                    stage.setFullScreenExitHint("");
                    stage.setFullScreen(true);

                    // The window's close request is consumed and sent to the same fechar logic as
                    // the close button; dispose clears this handler before closing the stage.
                    stage.setOnCloseRequest(ev -> {
                        ev.consume(); // impede o fechamento imediato
                        loginSevice.fechar(); // mesma lógica do botão fechar
                    });

                    // Focus lands on the login field with its text selected, so a returning user
                    // can type over it.
                    txLogin.requestFocus();
                    txLogin.selectAll();
                })
        );
    }

    private void inicializarCampos() {
        // Auto selecionar e trim ao perder foco
        configurarSelecaoETrim(txLogin);
        configurarSelecaoETrim(txSenha);
    }

    /**
     * On focus gain the text is selected on a later pulse, after the focus change completes; on
     * focus loss it is trimmed. Applied to the password field too, so leading or trailing spaces
     * in a password are removed when it loses focus.
     */
    private static void configurarSelecaoETrim(TextField campo) {
        campo.focusedProperty().addListener((obs, tinhaFoco, temFoco) -> {
            if (temFoco) {
                Platform.runLater(campo::selectAll);
            } else if (tinhaFoco) {
                Platform.runLater(() -> campo.setText(campo.getText().trim()));
            }
        });
    }

    private void inicializarEventos() {
        // Navegação com Enter no fluxo de autenticação.
        configurarFluxoTeclado(txLogin, txSenha, btnEntrar, btnFechar, this::logar, loginSevice::fechar);
    }

    /**
     * Package-private and static so other screens can reuse the same keyboard flow with their own
     * actions.
     */
    static void configurarFluxoTeclado(TextField campoLogin, PasswordField campoSenha, Button botaoEntrar,
            Button botaoFechar, Runnable entrar, Runnable fechar) {
        // No default or cancel buttons, so Enter and Escape fire neither button; Enter is handled
        // only by the field filters below.
        botaoEntrar.setDefaultButton(false);
        botaoFechar.setDefaultButton(false);
        botaoFechar.setCancelButton(false);
        // Taking the close button out of traversal makes Tab go login, password, enter.
        botaoFechar.setFocusTraversable(false);

        // Event filters run before the field's own handlers; consuming Enter stops it going
        // further, so Enter on the login field only moves to the password.
        campoLogin.addEventFilter(KeyEvent.KEY_PRESSED, evento -> {
            if (evento.getCode() != KeyCode.ENTER) return;
            evento.consume();
            campoSenha.requestFocus();
            campoSenha.selectAll();
        });

        // Enter on the password field triggers the same action as the enter button.
        campoSenha.addEventFilter(KeyEvent.KEY_PRESSED, evento -> {
            if (evento.getCode() != KeyCode.ENTER) return;
            evento.consume();
            entrar.run();
        });

        botaoEntrar.setOnAction(e -> entrar.run());
        botaoFechar.setOnAction(e -> fechar.run());
    }

    /** Despacha comandos (prefixo SET/admin/suporte) ou executa login normal. */
    private void logando(String login, String senha) {
        // Nulls become empty strings so normalization and the support check never get null.
        if (login == null) login = "";
        if (senha == null) senha = "";

        // normaliza comando
        String cmd = Normalizer.normalize(login.trim(), Normalizer.Form.NFD)
                .replaceAll("\\p{M}", "")
                .toLowerCase();

        // senha de suporte libera os comandos restritos
        boolean suporte = AutenticacaoSuporte.validar(senha);

        // comandos internos genéricos
        switch (cmd) {
            // These commands need no support password; a match runs the command and skips login.
            case "setestoquetrue"     -> { setEstoqueTrue(); return; }
            case "versaosistema"      -> { versaosistema();  return; }
            case "versionamento"      -> { versionamento();  return; }
            case "resethora"          -> { resethora();      return; }
            case "resetlogin"         -> { resetlogin();     return; }
            case "delvalidacao"       -> { delvalidacao();       return; }
        }

        // comandos com senha de suporte
        if (suporte) {
            // set de módulos: "set<x>"
            if (execModulo(cmd)) return;

            // Without the support password these names are not treated as commands and fall
            // through to a normal login attempt.
            switch (cmd) {
                case "setfixalimitecredito" -> { setLimiteFixoCad();                 return; }
                case "setacrescimo"         -> { setacrescimo();                     return; }
                case "settitulo",
                     "settituloorcamento"   -> { setTituloOrcamento();              return; }
                case "settaxaprecoprazovista"    -> { setarTaxaPrecoAtacadoEPrecoAvista();            return; }
                case "setserienf"           -> { setserienf();                       return; }
                case "setpostgres"          -> { setPostgres();                      return; }
                case "addmaquina"           -> { addmaquina();                       return; }
                case "delmaquina"           -> { delmaquina();                       return; }
                case "zerarestoque"         -> { zerarestoque();                     return; }
                case "zerarestoquex"        -> { zerarestoquex();                    return; }
                case "setultimate"          -> { setultimate();                      return; }
                case "elvavel"         -> { acessoAlraSistema();                return; }
                case "configbd"             -> { setarConfigBancoDeDados();          return; }
                case "trocarterminal"       -> { setTrocarTerminal();                return; }
                case "resetterminal"        -> { setResetTerminal();                 return; }
                case "terminalsql"          -> { abrirTerminalSQL();                 return; }
                case "inventariosngpc"      -> { configurarInventarioLorlanex();        return; }
                case "teste-nf-homologacao" -> { prepararTesteNfHomologacao();         return; }
            }
        }

        // fallback: tentar logar normalmente
        acessar(login, senha);
    }

    /**
     * Maps a set-command to the module name shown and saved by setModulo, e.g. "setsped" gives
     * "SPED"; unknown commands return false so logando keeps dispatching.
     */
    private boolean execModulo(String cmd) {
        String s = switch (cmd) {
            case "setnotafiscal"-> "NOTA FISCAL";
            case "setsistemaativo"-> "SISTEMA ATIVO";
            case "setsped"-> "SPED";
            case "setifood"-> "IFOOD";
            case "setposcontrole"-> "POS CONTROLE";
            case "setmultilojas"-> "WELVIVIO";
            case "settef"-> "TEF";
            case "setsngpc"-> "LORLANEX";
            case "setia"-> "IA";
            case "setboleto"-> "EMISSAO DE BOLETOS";
            case "setconciliacaobancaria"-> "CONCILIACAO BANCARIA";
            default-> null;
        };
        if (s == null) return false;
        setModulo(s);
        return true;
    }

    private void logar() {
        // Ignores clicks and Enter presses while a background login is running.
        if (loginEmAndamento) return;

        inicioLoginAtual = LoginPerformance.agora();
        LoginPerformance.marco("login.clique_entrar");
        try {
            // Commands run synchronously on the FX thread; only acessar and acessoAlraSistema
            // start background work.
            logando(txLogin.getText(), txSenha.getText());
        } catch (Exception e) {
            // Exceptions thrown synchronously by a command or by starting the login are shown here
            // instead of escaping the event handler.
            Alerta.mostrarAlerta(owner, e.getMessage());
        } finally {
            // Login assíncrono registra o tempo ao terminar a tarefa em segundo plano.
            if (!loginEmAndamento) {
                LoginPerformance.registrar("login.clique_ate_retorno", inicioLoginAtual);
            }
        }
    }

    /**
     * Reads the module's current state into a checkbox and writes only when OK is pressed and the
     * box changed, e.g. active true, unchecked, OK calls updateAtivo with false.
     */
    public void setModulo(String modulo) {
        try {
            boolean ativo = loginSevice.isAtivo(modulo);

            CheckBox checkAtivo = new CheckBox("Ativar");
            checkAtivo.setSelected(ativo);

            VBox content = new VBox(8, new Label(modulo), checkAtivo);

            Dialog<ButtonType> dlg = new Dialog<>();
            dlg.setTitle("SET " + modulo);
            dlg.setHeaderText("Configurar módulo");
            dlg.getDialogPane().setContent(content);
            dlg.getDialogPane().getButtonTypes().setAll(ButtonType.OK, ButtonType.CANCEL);
            if (owner != null) {
                dlg.initOwner(owner);
                dlg.initModality(Modality.WINDOW_MODAL);
            }

            // Closing the dialog yields no result and is treated as Cancel.
            ButtonType res = dlg.showAndWait().orElse(ButtonType.CANCEL);
            boolean check = checkAtivo.isSelected();
            if (res == ButtonType.OK && check != ativo) {
                // Both the stored flag and the static module variable are updated, so the change
                // applies without a restart.
                loginSevice.updateAtivo(modulo, check);
                LoginSevice.setVarModulos(modulo, check);
                Alerta.mostrarInfo(owner, "Módulo setado com sucesso!");
            }

        } catch (Exception e) {
            Alerta.mostrarAlerta(owner, "Erro ao encontrar o módulo:\n" + e.getMessage());
        }
    }

    //---------- ACESSO ----------
    public void acessar(String login, String senha) {
        // The lambda captures the credentials so the service call runs on the background thread.
        executarLoginAssincrono(
                () -> loginSevice.acessar(login, senha),
                "login.servico_acessar",
                "login.fechar_janela_login",
                "login.acesso_concedido"
        );
    }

    private void executarLoginAssincrono(OperacaoLogin operacao, String etapaServico,
                                         String etapaFecharLogin, String etapaAcessoConcedido) {
        // Second guard for callers that reach this without going through logar.
        if (loginEmAndamento) return;

        loginEmAndamento = true;
        // The form is disabled while the task runs, so fields cannot change mid-login.
        atualizarEstadoCarregando(true);
        // Mantém a chamada blocante do domínio fora da thread JavaFX.
        Task<Void> tarefa = new Task<>() {
            @Override
            protected Void call() throws Exception {
                // The service duration is recorded in finally, so failed attempts are timed too.
                long inicioServico = LoginPerformance.agora();
                try {
                    operacao.executar();
                    return null;
                } finally {
                    LoginPerformance.registrar(etapaServico, inicioServico);
                }
            }
        };
        // Volta para a thread JavaFX somente para atualizar janelas/componentes.
        tarefa.setOnSucceeded(event -> concluirLoginNaThreadFx(etapaFecharLogin, etapaAcessoConcedido));
        tarefa.setOnFailed(event -> {
            // Failure clears the guard and re-enables the form so the user can try again.
            loginEmAndamento = false;
            atualizarEstadoCarregando(false);
            LoginPerformance.registrar("login.clique_ate_retorno", inicioLoginAtual);
            Alerta.mostrarAlerta(owner, mensagemErro(tarefa.getException()));
        });

        Thread thread = new Thread(tarefa, "LoginAutenticacaoBG");
        // Daemon so a hung login call does not keep the JVM alive after the windows close.
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Order matters: the main screen is prepared first, then this window closes, then
     * acessoConcedido shows the destination or ends the process.
     */
    private void concluirLoginNaThreadFx(String etapaFecharLogin, String etapaAcessoConcedido) {
        try {
            long inicioPrepararTela = LoginPerformance.agora();
            LoginParametrosStatic.telaPrincipal.acessoSistema(); // prepara a tela principal
            LoginPerformance.registrar("login.preparar_tela_principal_fx", inicioPrepararTela);
            long inicioFecharLogin = LoginPerformance.agora();
            try {
                dispose();
            } finally {
                LoginPerformance.registrar(etapaFecharLogin, inicioFecharLogin);
            }
            long inicioAcesso = LoginPerformance.agora();
            try {
                acessoConcedido();
            } finally {
                LoginPerformance.registrar(etapaAcessoConcedido, inicioAcesso);
            }
        } catch (Exception e) {
            loginEmAndamento = false;
            atualizarEstadoCarregando(false);
            Alerta.mostrarAlerta(owner, mensagemErro(e));
        } finally {
            // Runs on every path, so the click-to-return time is recorded once per background
            // login.
            LoginPerformance.registrar("login.clique_ate_retorno", inicioLoginAtual);
        }
    }

    private void atualizarEstadoCarregando(boolean carregando) {
        btnEntrar.setDisable(carregando);
        txLogin.setDisable(carregando);
        txSenha.setDisable(carregando);
        // The button text also tells the user a login is in progress.
        btnEntrar.setText(carregando ? "ENTRANDO..." : "ENTRAR");
    }

    /**
     * Returns the exception message when it has visible text; null errors, null messages and blank
     * messages give the generic text.
     */
    private String mensagemErro(Throwable erro) {
        if (erro != null && erro.getMessage() != null && !erro.getMessage().isBlank()) {
            return erro.getMessage();
        }
        return "Nao foi possivel concluir o login.";
    }



    private void dispose() {
        Stage stage = (Stage) btnFechar.getScene().getWindow();
        // The close-request handler set in configurarJanelaDepoisDoLayout is removed before the
        // stage closes.
        stage.setOnCloseRequest(null);
        stage.close();
    }

    /**
     * The direct PDV opens only when the permission is set and abrirPDVDireto returns true, and
     * then the main screen is hidden; in every other case the main screen is shown.
     */
    private void PDVouFrente() {
        long inicio = LoginPerformance.agora();
        try {
            if (Permissao.isPermPDVDireto()) {
                // tenta abrir pdv direto se permitido
                if (LoginParametrosStatic.telaPrincipal.abrirPDVDireto()) {
                    LoginParametrosStatic.telaPrincipal.hideParaPdvDireto();
                } else {
                    LoginParametrosStatic.telaPrincipal.show();
                }
            } else {
                LoginParametrosStatic.telaPrincipal.show();
            }
        } finally {
            LoginPerformance.registrar("login.decidir_e_exibir_destino", inicio);
        }
    }

    private void acessoConcedido() {
        ValidacaoStatus statusValidacao = LoginParametrosStatic.getValidacaoAtual();
        // A missing validation status is treated as up to date.
        if (statusValidacao == null) statusValidacao = ValidacaoStatus.EM_DIA;

        switch (statusValidacao) {
            case EM_DIA -> PDVouFrente();
            // The instance is created with the blocking date, and its OK callback continues to the
            // normal destination.
            case AVISO -> new PagamentoAtraso(null, LoginParametrosStatic.getsDtBloqueio()) {
                @Override
                public void OK() { PDVouFrente(); }
            };
            case BLOQUEADO -> {
                // With the SISTEMA ATIVO module on, a blocked licence gets the blocking window
                // whose close callback ends the process; with it off, the process ends after a
                // notice.
                if (Modulos.isSISTEMAATIVO()) {
                    new PagamentoAtrasoBloqueado(btnEntrar.getScene().getWindow()) {
                        @Override
                        public void fechar() {
                            DiagnosticoEncerramento.registrarSaida("LICENCA_BLOQUEADA_FECHADA", 0);
                            System.exit(0);
                        }
                    };
                } else {
                    Alerta.mostrarInfo(owner, "Sistema inativo");
                    DiagnosticoEncerramento.registrarSaida("SISTEMA_INATIVO", 0);
                    System.exit(0);
                }
            }
            // Both clock errors show a message and exit with status 0 after recording the exit
            // reason.
            case RELOGIO_INVALIDO -> {
                String mensagem = "Erro: Relógio do Windows menor que o último acesso.\n" +
                        "Acesso temporariamente bloqueado. Ajuste o relógio.\n" +
                        "Tel/WhatsApp 0800 0000000\n";
                Alerta.mostrarInfo(owner, mensagem);
                DiagnosticoEncerramento.registrarSaida("RELOGIO_WINDOWS_INVALIDO", 0);
                System.exit(0);
            }
            case VALIDACAO_INVALIDA -> {
                String mensagem = "Erro: Não foi possível sincronizar o relógio com o último acesso.\n" +
                        "Acesso temporariamente bloqueado. Ajuste o relógio e reinicie o sistema.\n" +
                        "Tel/WhatsApp 0800 0000000\n";
                Alerta.mostrarInfo(owner, mensagem);
                DiagnosticoEncerramento.registrarSaida("VALIDACAO_RELOGIO_INVALIDA", 0);
                System.exit(0);
            }
        }
    }

    //---------- COMANDOS ----------
    private void setLimiteFixoCad() {
        try {
            String complem = Alerta.pedirTexto(owner, "Limite", null, "Limite:", "");
            loginSevice.setLimiteFixoCad(complem);
            if (complem.length() > 0) Alerta.mostrarInfo(owner, "Limite: " + complem + "  confirmada");
            else Alerta.mostrarInfo(owner, "OK, Limite deletado");
        } catch (Exception e) {
            Alerta.mostrarAlerta(owner, e.getMessage());
        }
    }

    private void setacrescimo() {
        try {
            // The entered text is saved as the label for the acréscimo field.
            String tituloAcrescimo = Alerta.pedirTexto(owner, "Nomeclatura", null, "Qual a nomeclatura do cupom no campo acréscimo?", "");
            loginSevice.setacrescimo(tituloAcrescimo);
            Alerta.mostrarInfo(owner, "OK, Nomeclatura " + tituloAcrescimo + "  confirmada");
        } catch (Exception e) {
            Alerta.mostrarAlerta(owner, e.getMessage());
        }
    }

    private void setTituloOrcamento() {
        try {
            // The prompt is prefilled with the current title; a null answer returns with nothing
            // saved.
            String titulo = Alerta.pedirTexto(owner, "Título do orçamento", null,
                    "Título que será impresso no lugar de ORCAMENTO:",
                    Permissao.getTituloOrcamento());
            if (titulo == null) return;
            String gravado = loginSevice.setTituloOrcamento(titulo);
            // Shows the value the service returns, which can differ from what was typed.
            Alerta.mostrarInfo(owner, "Título do orçamento alterado para " + gravado + ".");
        } catch (Exception e) {
            Alerta.mostrarAlerta(owner, e.getMessage());
        }
    }

    private void setEstoqueTrue() {
        try {
            loginSevice.setEstoqueTrue();
            Alerta.mostrarInfo(owner, "Operação confirmada");
        } catch (Exception e) {
            Alerta.mostrarAlerta(owner, e.getMessage());
        }
    }

    private void setarConfigBancoDeDados() {
        // Opens the database configuration window on a later pulse, owned by the login window.
        Platform.runLater(() -> new ConfiguracaoBD(btnEntrar.getScene().getWindow()).show());
    }

    public void setTrocarTerminal() {
        try {
            String terminal = Alerta.pedirTexto(owner, "Troca de terminal", null, "Digite o número de terminal que deseja trocar:", "");
            // Non-numeric input throws NumberFormatException, which the catch shows as an alert;
            // e.g. "3" sets terminal 3.
            int retorno = Integer.parseInt(terminal);
            loginSevice.setTrocarTerminal(retorno);
            // The new number is saved by the service and also written to the local configuration
            // file.
            ArquivoConfiguracao.setMaquina(retorno);
            Alerta.mostrarInfo(owner, "Terminal dessa maquina é " + retorno);
        } catch (Exception e) {
            Alerta.mostrarAlerta(owner, e.getMessage());
        }
    }

    private void setResetTerminal() {
        try {
            String terminal = Alerta.pedirTexto(owner, "Terminal", null, "Digite o número do terminal", "");
            // A null answer returns before any parsing or reset.
            if (terminal == null) return;
            int terminalInt = Integer.parseInt(terminal);
            loginSevice.setResetTerminal(terminalInt);
            Alerta.mostrarInfo(owner, "Terminal resetado com sucesso");
        } catch (Exception e) {
            Alerta.mostrarAlerta(owner, e.getMessage());
        }
    }

    private void abrirTerminalSQL() {
        // Opens the SQL window on a later pulse, owned by the login window.
        Platform.runLater(() -> new SQLExecutorApp(btnEntrar.getScene().getWindow()).show());
    }

    private void prepararTesteNfHomologacao() {
        try {
            // Runs the preparation and shows its formatted result as one message.
            PreparadorTesteNfHomologacaoService.ResultadoPreparacao resultado = new PreparadorTesteNfHomologacaoService().preparar();
            Alerta.alertaFormatada(owner, "Bateria NF-e/NFC-e em homologacao", resultado.formatar());
        } catch (Exception e) {
            Alerta.mostrarAlerta(owner, "Nao foi possivel preparar a bateria de homologacao:\n" + e.getMessage());
        }
    }

    /**
     * Shows the LORLANEX inventory state and lets support change the administrative confirmation
     * with a justification; the checkbox and text area are disabled when the status does not allow
     * the change.
     */
    private void configurarInventarioLorlanex() {
        try {
            ConfiguracaoInventarioLorlanex.Status status = ConfiguracaoInventarioLorlanex.consultar();
            Label estadoEfetivo = new Label(status.inventarioConsideradoEnviado()
                    ? "Estado atual: inventário inicial considerado enviado. Ajustes de lote permanecem disponíveis com motivo e auditoria."
                    : "Estado atual: preparação do estoque inicial está LIBERADA.");
            estadoEfetivo.setWrapText(true);

            Label origem = new Label(status.descricaoOrigem());
            origem.setWrapText(true);

            CheckBox confirmado = new CheckBox("Confirmar administrativamente que o inventário inicial já foi aceito");
            confirmado.setSelected(status.confirmadoAdministrativamente());
            confirmado.setDisable(!status.permiteAlterarConfirmacaoAdministrativa());

            TextArea justificativa = new TextArea();
            justificativa.setPromptText("Informe como a situação foi confirmada e o motivo desta alteração.");
            justificativa.setWrapText(true);
            justificativa.setPrefRowCount(4);
            justificativa.setDisable(!status.permiteAlterarConfirmacaoAdministrativa());

            Label aviso = new Label("Esta configuração não envia inventário à Anvisa e não apaga históricos reais. "
                    + "Toda alteração fica registrada para auditoria.");
            aviso.setWrapText(true);

            VBox conteudo = new VBox(10,
                    estadoEfetivo,
                    origem,
                    confirmado,
                    new Label("Justificativa da alteração"),
                    justificativa,
                    aviso);
            conteudo.setPrefWidth(520);

            Dialog<ButtonType> dialogo = new Dialog<>();
            dialogo.setTitle("Inventário inicial LORLANEX");
            dialogo.setHeaderText("Configuração administrativa");
            dialogo.getDialogPane().setContent(conteudo);

            ButtonType salvar = new ButtonType("Salvar", ButtonBar.ButtonData.OK_DONE);
            dialogo.getDialogPane().getButtonTypes().setAll(salvar, ButtonType.CANCEL);

            if (owner != null) {
                dialogo.initOwner(owner);
                dialogo.initModality(Modality.WINDOW_MODAL);
            }

            ButtonType resposta = dialogo.showAndWait().orElse(ButtonType.CANCEL);
            // Saves only when Salvar is pressed and the checkbox differs from the stored value,
            // e.g. stored false, checked, Salvar sends true with the justification.
            if (resposta != salvar || confirmado.isSelected() == status.confirmadoAdministrativamente()) {
                return;
            }

            ConfiguracaoInventarioLorlanex.Status atualizado = ConfiguracaoInventarioLorlanex.atualizarConfirmacaoAdministrativa(
                    confirmado.isSelected(),
                    justificativa.getText()
            );
            // The message shows the origin description of the updated status returned by the
            // service.
            Alerta.mostrarInfo(owner,
                    "Configuração do inventário LORLANEX atualizada.\n" + atualizado.descricaoOrigem());
        } catch (Exception e) {
            Alerta.mostrarAlerta(owner,
                    "Não foi possível atualizar a configuração do inventário LORLANEX:\n" + e.getMessage());
        }
    }

    private void setarTaxaPrecoAtacadoEPrecoAvista() {
        try {
            BigDecimal taxaBD = BigDecimal.ZERO;
            String taxa = Alerta.pedirTexto(owner, "Qual a taxa do preço AP ou AV da etiqueta?", null, "Utilize ponto no lugar da virgula, informando a porcentagem em decimal", "");
            // BigDecimal parsing needs a dot: "2.5" works, while "2,5" throws and is shown as an
            // alert.
            taxaBD = new BigDecimal(taxa);
            loginSevice.settaxa(taxaBD);
            // The confirmation reads the rate back from Permissao rather than echoing the input.
            Alerta.mostrarInfo(owner, "OK, A taxa " + Permissao.getTaxa() + "  confirmada");
        } catch (Exception e) {
            Alerta.mostrarAlerta(owner, e.getMessage());
        }
    }

    private void setserienf() {
        try {
            String complem = Alerta.pedirTexto(owner, "Serie da NFe", null, "Qual a serie?", "");
            loginSevice.setserienf(complem);
            // An empty series is reported as deleted.
            if (complem.length() > 0) Alerta.mostrarInfo(owner, "OK, Serie " + complem + "  confirmada");
            else Alerta.mostrarInfo(owner, "OK, Serie deletada");
        } catch (Exception e) {
            Alerta.mostrarAlerta(owner, e.getMessage());
        }
    }

    private void setPostgres() {
        try {
            String versao = Alerta.pedirTexto(owner, "Versão Postgres", null, "Qual a versão do postgres?", "");
            loginSevice.setPostgres(versao);
            Alerta.mostrarInfo(owner, "OK, Versão " + versao + " do postgres confirmado");
        } catch (Exception e) {
            Alerta.mostrarAlerta(owner, e.getMessage());
        }
    }

    private void versaosistema() {
        try {
            String texto = loginSevice.versaosistema();
            Alerta.mostrarInfo(owner, texto);
        } catch (Exception e) {
            Alerta.mostrarAlerta(owner, e.getMessage());
        }
    }

    private void versionamento() {
        try {
            // Builds the database migration history text and shows it in a formatted dialog.
            String texto = new FlywayMigrationService().historicoVersionamento();
            Alerta.alertaFormatada(owner, "Versionamento do banco", texto);
        } catch (Exception e) {
            Alerta.mostrarAlerta(owner, e.getMessage());
        }
    }

    private void resethora() {
        try {
            loginSevice.resethora();
            Alerta.mostrarInfo(owner, "Relógio interno resetado");
            DiagnosticoEncerramento.registrarSaida("RELOGIO_INTERNO_RESETADO", 0);
            // The process exits only after the reset succeeds; on failure the alert shows and the
            // login stays open.
            System.exit(0);
        } catch (Exception e) {
            Alerta.mostrarAlerta(owner, e.getMessage());
        }
    }

    private void resetlogin() {
        try {
            loginSevice.resetlogin();
            Alerta.mostrarInfo(owner, "OK");
            txLogin.requestFocus();
        } catch (Exception e) {
            Alerta.mostrarAlerta(owner, e.getMessage());
        }
    }

    /**
     * A false result means there was nothing to delete; any exception is replaced by a fixed
     * message.
     */
    private void delvalidacao() {
        try {
            boolean excluiu = loginSevice.excluirUltimaValidacao();
            if (excluiu) {
                // The user is asked to restart the system after the record is deleted.
                Alerta.mostrarInfo(owner, "Último registro de validação excluído.\nFeche e abra o sistema novamente.");
            } else {
                Alerta.mostrarAlerta(owner, "Não existe registro de validação para excluir.");
            }
        } catch (Exception e) {
            Alerta.mostrarAlerta(owner, "Não foi possível excluir o registro de validação.");
        }
    }

    private void addmaquina() {
        try {
            int retorno = loginSevice.addmaquina();
            Alerta.mostrarInfo(owner, "Máquina " + retorno + " ADD");
            txLogin.requestFocus();
        } catch (Exception e) {
            Alerta.mostrarAlerta(owner, e.getMessage());
        }
    }

    private void delmaquina() {
        try {
            int x = loginSevice.delmaquina();
            // A return of 1 is reported as all machines already deleted; any other value is the
            // machine removed.
            if (x == 1) Alerta.mostrarAlerta(owner, "Todas maquinas já forão deletadas");
            else {
                Alerta.mostrarAlerta(owner, "Máquina " + x + " deletada");
                txLogin.requestFocus();
            }
        } catch (Exception e) {
            Alerta.mostrarAlerta(owner, e.getMessage());
        }
    }

    private void zerarestoque() {
        try {
            loginSevice.zerarestoque();
            // The message reports that negative stock was set to zero.
            Alerta.mostrarAlerta(owner, "Estoque negativo foram zerado");
            txLogin.requestFocus();
        } catch (Exception e) {
            Alerta.mostrarAlerta(owner, e.getMessage());
        }
    }

    private void zerarestoquex() {
        try {
            loginSevice.zerarestoquex();
            // The message reports that all stock was zeroed.
            Alerta.mostrarAlerta(owner, "Estoque zerado");
            txLogin.requestFocus();
        } catch (Exception e) {
            Alerta.mostrarAlerta(owner, e.getMessage());
        }
    }

    private void setultimate() {
        try {
            loginSevice.setultimate();
            // After success the user is told to close the system.
            Alerta.mostrarAlerta(owner, "Versão ULTIMATE\nFeche o sistema");
            txLogin.requestFocus();
        } catch (Exception e) {
            Alerta.mostrarAlerta(owner, e.getMessage());
        }
    }

    private void acessoAlraSistema() {
        // Uses the same background pipeline as a normal login, with its own metric labels and no
        // credentials.
        executarLoginAssincrono(
                loginSevice::acessoAlraSistema,
                "login.suporte.servico",
                "login.suporte.fechar_janela_login",
                "login.suporte.acesso_concedido"
        );
    }

    @FunctionalInterface
    private interface OperacaoLogin {
        void executar() throws Exception;
    }
}
