package br.com.elvavel.elvavel;

import administrativo.AdministrativoContext;
import administrativo.atualizacaoAgendada.model.StatusAtualizacaoModelFX;
import administrativo.atualizacaoAgendada.service.AgendadorTarefasService;
import administrativo.atualizacaoAgendada.service.FlywayMigrationService;
import administrativo.configuracaoNFCe.contigencia.service.NFCeContigenciaService;
import administrativo.versaogratuita.service.VersaoGratuitaService;

import ajuda.AjudaContext;

import ajuste.AjusteContext;
import ajuste.balanca.legacy.ACBrBalanca;
import ajuste.balanca.legacy.BalancaSettings;
import ajuste.email.service.EmailSettings;
import ajuste.gaveta.service.GavetaService;
import ajuste.gaveta.service.GavetaSettings;

import norvotor.ui.metodos.ManuseioArquivo;
import norvotor.ui.permissao.controller.PermissaoController;
import norvotor.ui.util.ComboBx;
import norvotor.ui.util.FormatoDataGlobal;
import norvotor.ui.util.Gaveta;
import norvotor.ui.util.ImagemInicialNativa;
import norvotor.ui.util.JanelaFXML;

import br.com.velmeno.VelmeNoConfiguracao;
import br.com.velmeno.interop.PGWebLib;

import cadastro.CadastroContext;

import conexao.ConexaoBD;
import conexao.config.ArquivoConfiguracao;
import conexao.diagnostico.DiagnosticoInicializacao;

import core.diagnostico.DiagnosticoEncerramento;
import core.model.AppContext;
import core.model.JanelaPrincipalContext;
import core.model.SessaoAplicacao;
import core.model.TemaAplicacao;
import core.model.TipoRamoAtividade;
import core.permissao.Modulos;
import core.permissao.ParametrosImpressora;
import core.permissao.Permissao;
import core.produto.FuncaoMargem;
import core.tributacao.DadosPadraoTributo;
import core.util.VersaoComparador;

import obdevia.ObdeViaContext;

import financeiro.FinanceiroContext;
import financeiro.boleto.api.AutenticacaoApiBoletos;
import financeiro.boleto.api.SessaoApiBoletos;
import financeiro.boleto.service.AgendadorBoletos;
import financeiro.conciliacao.api.AutenticacaoApiBancaria;
import financeiro.conciliacao.api.SessaoApiBancaria;
import financeiro.extrairnfe.legacy.ExportarNFe;

import fiscal.nfe.FiscalContext;
import fiscal.nfe.ListDadosEmitente;
import fiscal.xml.cupom.Emit;

import ifood.FuncaoIfood;
import ifood.IfoodLegacyContext;

import impressao.caixa.ImprimindoFechamento;
import impressao.config.ImpressaoRuntimeConfig;
import impressao.legacy.ModeCupomFiscalAdapter;
import impressao.model.AlvoImpressao;
import impressao.model.ParametroImpressao;
import impressao.pdv.CupomNaTela;
import impressao.pdv.ImprimindoCupom;
import impressao.service.GenericPrinterProvider;
import impressao.service.Imprimir;

import java.awt.Color;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringReader;
import java.math.BigDecimal;
import java.net.URISyntaxException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Objects;
import java.util.TimeZone;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.stage.Stage;

import javax.swing.ImageIcon;

import main.controller.ProgressoController;
import main.controller.TelaPrincipalController;
import main.dao.ConfiguracaoInicializacaoSnapshot;
import main.model.LoginParametrosStatic;
import main.performance.LoginPerformance;
import main.service.ComandosTerminalInicializacaoService;
import main.service.JanelaAuxiliarPrincipal;

import welvivio.EscolhaWelvivio;
import welvivio.WelvivioContext;

import operacional.OperacionalContext;
import operacional.caixa.model.StatusCaixa;

import pdv.PdvLegacyContext;
import pdv.pagamento.PdvPagamentoDialogs;

import relatorio.RelatorioContext;

import lorlanex.LorlanexContext;

/**
 * Classe de inicialização do sistema.
 */
public class ElvaVel extends Application {

    /**
     * Set to true only by getParametroPadrao and migrarArquivoImpressoraLegado and never reset in
     * this class, so once any printer line needed a default, padding or migration, impressora()
     * rewrites impressora.txt in the normalized sixteen-line layout.
     */
    private boolean salvarConfImpressora;
    /**
     * Built with the JavaFX thread test and Platform.runLater so the boot thread can hand work to
     * the FX thread and wait for it; stop() calls encerrar on it and the queued login step checks
     * estaEncerrada before opening anything.
     */
    private final InicializacaoFx inicializacaoFx = new InicializacaoFx(
            Platform::isFxApplicationThread,
            Platform::runLater
    );
    /**
     * Held so stop() can cancel the background boot if the platform shuts down while it is still
     * running; it stays null until start() creates the task.
     */
    private Task<Void> tarefaInicializacao;
    
    /**
     * Registra eventos de startup diretamente no console.
     *
     * @param mensagem descrição curta do passo atual
     */
    private static void logStartup(String mensagem) {
        // Static so that the static registrarAmbienteInicializacao can use it; each line carries
        // the current LocalDateTime, which follows the JVM default time zone that carregandoDados
        // may change later in the boot.
        System.out.println("[AlraSistemas][Startup][" + LocalDateTime.now() + "] " + mensagem);
    }
    
    @Override
    public void start(Stage stage) throws IOException {
        // JavaFX calls start on its application thread, so the logged thread name here is the FX
        // thread, while everything inside inicializar runs on ProcessosBG.
        logStartup("start() iniciado. thread=" + Thread.currentThread().getName());
        LoginPerformance.marcarAbertura("startup.javafx.start");
        FormatoDataGlobal.instalar();
    
        JanelaFXML janela = new JanelaFXML();

        // The splash is built synchronously on the FX thread and its controller is handed to the
        // background task, which is the only thing that updates its text and progress afterwards.
        ProgressoController processo = DiagnosticoInicializacao.medir(
                "startup.splash",
                janela::mainProcesso
        );
        ImagemInicialNativa.fecharAposExibicao();
        AtivacaoInstanciaExistente.iniciarMonitoramento();

        // The heavy boot runs in a Task rather than inside start so the FX thread stays free to
        // paint the splash and to run the work that inicializar posts back to it; the finally
        // block logs the end of the thread whether inicializar returned or threw.
        Task<Void> task = new Task<>() {
            @Override
            protected Void call() throws Exception {
                try {
                    DiagnosticoInicializacao.executar(
                            "startup.background",
                            () -> ElvaVel.this.inicializar(processo, stage)
                    );
                    
                    // Task<Void> requires a return value, so null marks normal completion,
                    // including the early returns inside inicializar after a cancelled store
                    // choice or a failed migration.
                    return null;
                } finally {
                    logStartup("Thread de inicializacao ProcessosBG finalizada.");
                }
            }
        };
        
        // JavaFX runs Task event handlers on the FX application thread, so the thread passed here
        // is the FX thread, not ProcessosBG; only exceptions that escape inicializar reach this
        // handler, because inicializar catches those raised inside its connection block.
        task.setOnFailed(event -> DiagnosticoEncerramento.registrarExcecao(
                "FALHA_NAO_TRATADA_INICIALIZACAO_BACKGROUND",
                Thread.currentThread(),
                task.getException()
        ));
        task.setOnCancelled(event -> DiagnosticoEncerramento.registrarEvento(
                "INICIALIZACAO_BACKGROUND_CANCELADA",
                "thread=" + Thread.currentThread().getName()
        ));
        
        // Assigned before the thread starts so that a stop() arriving at any moment after this
        // point can cancel the task.
        tarefaInicializacao = task;
        
        // A plain thread is used instead of an executor; its name is what the failure and
        // cancellation diagnostics and the startup log refer to.
        new Thread(task, "ProcessosBG").start();
        
    }
    
    @Override
    public void stop() {
        // Order matters here: the bills module is switched off and its scheduler stopped first,
        // then the FX helper is marked closed so queued login work bails out, then the boot task
        // is cancelled with interruption, which makes sleeps or waits on ProcessosBG throw
        // InterruptedException into the handler at the end of inicializar.
        Modulos.setBOLETOS(false);
        AgendadorBoletos.instancia().parar();
        inicializacaoFx.encerrar();
        if (tarefaInicializacao != null) {
            tarefaInicializacao.cancel(true);
        }
        // Records the state of all threads at platform shutdown, which helps when non-daemon
        // threads keep the process alive after the window closes.
        DiagnosticoEncerramento.registrarEstadoThreads(
                "JAVAFX_APPLICATION_STOP",
                "A plataforma JavaFX solicitou o encerramento da aplicacao."
        );
    }
    
    public static void main(String[] args) throws IOException, URISyntaxException, Exception {
        // The entry point does not call Application.launch itself; it delegates to AlraLauncher,
        // and the only hook it exposes back into this class in the shown code is the
        // package-private registrarAmbienteInicializacao.
        AlraLauncher.main(args);
    }

    /**
     * Gera rastros mínimos de ambiente para facilitar diagnóstico de falhas silenciosas em cliente.
     *
     * @param escalaWindowsIgnorada indica se a escala do Windows foi ignorada para as telas JavaFX
     */
    static void registrarAmbienteInicializacao(boolean escalaWindowsIgnorada) {
        // Writes one log line per environment fact (working directory, JDK home and version, the
        // three default locales, class path and code source) so a silent failure at a client site
        // can be matched to its runtime setup.
        logStartup("main() iniciado.");
        logStartup("Escala do Windows ignorada para telas JavaFX=" + escalaWindowsIgnorada);
        logStartup("user.dir=" + System.getProperty("user.dir"));
        logStartup("java.home=" + System.getProperty("java.home"));
        logStartup("java.version=" + System.getProperty("java.version"));
        logStartup("locale.default=" + Locale.getDefault()
                + ", locale.format=" + Locale.getDefault(Locale.Category.FORMAT)
                + ", locale.display=" + Locale.getDefault(Locale.Category.DISPLAY));
        logStartup("classpath=" + System.getProperty("java.class.path"));
        logStartup("codeSource=" + ElvaVel.class.getProtectionDomain().getCodeSource().getLocation());
    }

    //Verifica local de instalação do sistema
    private void verificaAPastaPadraoDoSistema() {

        // The drive-rooted folder is only probed for existence; when it exists the install name
        // becomes ElvaVel even if something else was set before, and when it does not,
        // sincronizarAppContexto below still falls back to ElvaVel if the name is null or blank.
        if (new File("C:\\ElvaVel").exists()) {
            AppContext.localInstalacao = "ElvaVel";
        }

        sincronizarAppContexto();

    }

    /**
     * The measured span includes the time the user spends in the store-choice dialog, which is why
     * its diagnostic label says it includes the wait.
     */
    private boolean verificaSeFuncaoMultilojaEstaAtiva() {
        return DiagnosticoInicializacao.medir(
                "startup.selecao_loja_inclui_espera",
                this::selecionarLojaInicial
        );
    }

    private boolean selecionarLojaInicial() {
        // The path is built from the install name without a drive prefix, so java.io.File resolves
        // it against the working directory, for example ElvaVel\lojas.conf under user.dir.
        File fileWelvivio = new File("" + AppContext.localInstalacao + "\\lojas.conf");

        if (fileWelvivio.exists()) {
            // Only an existing lojas.conf shows the store choice; a false isConfirmada makes
            // inicializar exit the platform, while a missing file counts as a single-store setup
            // and returns true.
            return new EscolhaWelvivio(fileWelvivio).isConfirmada();
        }

        return true;
    }

    //Carregamento e validaação antes de chamar login
    private void inicializar(ProgressoController processo, Stage stage) throws IOException {
        // First cancellation checkpoint; the same check is repeated between phases so a shutdown
        // during the boot is noticed before the next long step starts.
        inicializacaoFx.verificarAtiva();
        // Assigned exactly once inside the try below, so it is effectively final and can be
        // captured by the phase lambdas that run inside that block.
        ConexaoBD conexaoTemporaria;
        logStartup("inicializar() iniciado.");

        //start com o endereço da pasta raiz do cliente
        processo.setTexto("Pasta do sistema");
        // First phase, before any database access: the install folder is fixed, the balance,
        // e-mail and drawer settings receive it, printing gets its folder and current delay, and
        // one full sync pass gives every module context its defaults, such as employee id "1" and
        // empty names.
        DiagnosticoInicializacao.executar(
                "startup.contextos_iniciais",
                () -> {
                    //chamada do método de endereço raiz
                    verificaAPastaPadraoDoSistema();
                    logStartup("Pasta padrao definida. localInstalacao=" + AppContext.localInstalacao);
                    sincronizarAppContexto();
                    BalancaSettings.configurarLocalInstalacao(AppContext.localInstalacao);
                    EmailSettings.configurarLocalInstalacao(AppContext.localInstalacao);
                    GavetaSettings.configurarLocalInstalacao(AppContext.localInstalacao);
                    GavetaService gavetaService = new GavetaService();
                    // The drawer trigger is wired to whatever configuration GavetaService holds
                    // when it fires, so the later gaveta() phase, which updates GavetaSettings,
                    // can still affect it without rewiring.
                    Gaveta.configurarAcionador(gavetaService::acionarConfiguracaoAtual);
                    ImpressaoRuntimeConfig.configurar(
                            AppContext.localInstalacao,
                            LoginParametrosStatic.tempoEntreImpressao
                    );
                    GenericPrinterProvider.configurar(ModeCupomFiscalAdapter::new);
                    PdvPagamentoDialogs.registrarComoProvider();
                    sincronizarAjusteContexto();
                    sincronizarAjudaContexto();
                    sincronizarWelvivioContexto();
                    sincronizarRelatorioContexto();
                    sincronizarAdministrativoContexto();
                    sincronizarFinanceiroContexto();
                    sincronizarOperacionalContexto();
                    sincronizarCadastroContexto();
                    sincronizarLorlanexContexto();
                }
        );
        //execução de método para identificar se a função multiloja está ativa
        processo.setTexto("Multiloja");
        // A cancelled or invalid store choice ends the boot before any database connection: exit
        // is posted to the FX thread and the method returns normally, so the task completes
        // without triggering the failure handler.
        if (!verificaSeFuncaoMultilojaEstaAtiva()) {
            logStartup("Selecao de loja cancelada ou invalida. Inicializacao interrompida sem conectar.");
            Platform.runLater(Platform::exit);
            return;
        }
        // Re-run after the store choice because sincronizarAppContexto copies
        // EscolhaWelvivio.nomeBanco into AppContext, and the choice dialog may have set it.
        sincronizarAppContexto();
        ImpressaoRuntimeConfig.configurar(
                AppContext.localInstalacao,
                LoginParametrosStatic.tempoEntreImpressao
        );
        inicializacaoFx.verificarAtiva();

        processo.setTexto("Verificando Servidor");
        processo.setProgresso(15);
        
        //Cria o ArquivoConfiguracao antes de montar a ConexaoBD principal.
        logStartup("Criando ArquivoConfiguracao antes de conectar no banco.");
        // The configuration object is constructed only for its side effects and not kept; its
        // callback runs each terminal command through a single
        // ComandosTerminalInicializacaoService created for this phase.
        DiagnosticoInicializacao.executar(
                "startup.configuracao_banco_terminal",
                () -> {
                    ComandosTerminalInicializacaoService service = new ComandosTerminalInicializacaoService();
                    new ArquivoConfiguracao(comando -> service.executar(comando));
                }
        );
        logStartup("ArquivoConfiguracao carregado.");
        inicializacaoFx.verificarAtiva();

        //atualiza o banco de dados SQL
        processo.setTexto("Atualizando banco de dados");
        processo.setProgresso(20);
        
        // A failed migration leaves the error text on the splash and returns without opening a
        // connection or queuing the login, so the application stays on the splash until the user
        // closes it.
        if (!new FlywayMigrationService().migrar()) {
            processo.setTexto("Erro ao atualizar banco de dados. Verifique o Output.");
            return;
        }

        inicializacaoFx.verificarAtiva();
        processo.setTexto("Conectando BD");
        processo.setProgresso(25);
        // One ConexaoBD serves every loading phase below and is closed by try-with-resources when
        // the block ends, whether normally or through one of the catch clauses; company data and
        // the no-argument segment lookup open their own connections instead.
        try (ConexaoBD conexaoTemporarioAutoCloseable = DiagnosticoInicializacao.medir(
                "startup.conexao_principal",
                ConexaoBD::new
        )) {
            conexaoTemporaria = conexaoTemporarioAutoCloseable;
            logStartup("ConexaoBD inicial criada com sucesso antes do login.");
            //Chamada do método de carregar o ICMS padrão do sistema
            processo.setTexto("Carregando Tributos");
            processo.setProgresso(30);
            // Tax defaults use the raw JDBC connection in conexao_2, while the other phases go
            // through the ConexaoBD wrapper and its shared result set.
            DiagnosticoInicializacao.executar(
                    "startup.tributos",
                    () -> carregarTribPadraoProd(conexaoTemporaria.conexao_2)
            );
            //Carregando dados do emitente
            processo.setTexto("Carregando dados Empresa");
            // The emitter list goes into LoginParametrosStatic first; later sync passes copy it
            // into the fiscal, administrative and registration contexts and use its state and
            // municipality to configure ComboBx.
            LoginParametrosStatic.listDadosEmitente = DiagnosticoInicializacao.medir(
                    "startup.dados_emitente",
                    () -> new ListDadosEmitente(conexaoTemporaria.conexao_2)
            );

            //Carregando primerios ativamentos ocasionais
            processo.setTexto("Carregando dados primários");
            DiagnosticoInicializacao.executar(
                    "startup.dados_primarios",
                    () -> carregandoDados(conexaoTemporaria)
            );

            //Carregando tema de cor
            processo.setTexto("Carregando Tema");
            processo.setProgresso(35);
            // The theme must load before the second sync pass because every sync method copies a
            // color only when it is non-null, so the first pass left the contexts' own default
            // colors in place.
            DiagnosticoInicializacao.executar(
                    "startup.tema",
                    () -> tema(conexaoTemporaria)
            );
            DiagnosticoInicializacao.executar(
                    "startup.contextos_apos_tema",
                    () -> {
                        sincronizarAjusteContexto();
                        sincronizarAjudaContexto();
                        sincronizarWelvivioContexto();
                        sincronizarRelatorioContexto();
                        sincronizarAdministrativoContexto();
                        sincronizarFinanceiroContexto();
                        sincronizarOperacionalContexto();
                        sincronizarCadastroContexto();
                        sincronizarLorlanexContexto();
                    }
            );
            //Configurando gavera
            processo.setTexto("Carregando Conf gaveta");
            // Drawer settings are read from gaveta.txt after the connection phases but before the
            // main window is built.
            DiagnosticoInicializacao.executar("startup.gaveta", this::gaveta);
            //Configurando janela principal
            processo.setTexto("Carregando janela principal");
            processo.setProgresso(40);
            // Building the main window and its first CSS and layout pass both run on the FX thread
            // while this boot thread waits, so the login window opens over a window that is
            // already laid out.
            DiagnosticoInicializacao.executar(
                    "startup.tela_principal_inclui_fila_fx",
                    () -> carregarEAquecerTelaPrincipal(stage)
            );
            
            inicializacaoFx.verificarAtiva();
            //Carregando segmento de atividades
            processo.setTexto("Carregando segmento");
            processo.setProgresso(70);
            // The segment read here changes AppContext.tipoRamoAtividade, so the next pass starts
            // with sincronizarAppContexto to push it into LoginParametrosStatic before the module
            // syncs copy it onward.
            DiagnosticoInicializacao.executar(
                    "startup.segmento",
                    () -> segmentoNegocio(conexaoTemporaria)
            );
            DiagnosticoInicializacao.executar(
                    "startup.contextos_apos_segmento",
                    () -> {
                        sincronizarAppContexto();
                        sincronizarAjusteContexto();
                        sincronizarAjudaContexto();
                        sincronizarWelvivioContexto();
                        sincronizarRelatorioContexto();
                        sincronizarAdministrativoContexto();
                        sincronizarFinanceiroContexto();
                        sincronizarOperacionalContexto();
                        sincronizarCadastroContexto();
                        sincronizarLorlanexContexto();
                    }
            );
            //Carregando informações de impressora de configuração
            processo.setTexto("Carregando conf impressora");
            processo.setProgresso(72);
            // Reads printer settings, which also fixes the delay between prints used by
            // ImpressaoRuntimeConfig from this point on.
            DiagnosticoInicializacao.executar(
                    "startup.impressora",
                    () -> impressora(conexaoTemporaria)
            );
            ////Atualizações
            processo.setTexto("Atualizações");
            processo.setProgresso(80);
            // The version file is read late, so the earlier sync passes saw the previous version
            // values; the final pass below copies the values read here into AppContext.
            DiagnosticoInicializacao.executar("startup.versao_arquivo", this::lerVersaoAtual);

            inicializacaoFx.verificarAtiva();
            // atualizacao creates the status model and scheduler before the final pass so
            // AdministrativoContext.statusModel is set; company data is then loaded, the
            // free-version configuration is applied, and company data is loaded again, each load
            // replacing LoginParametrosStatic.emit with a fresh Emit.
            DiagnosticoInicializacao.executar(
                    "startup.agendador",
                    () -> atualizacao(conexaoTemporaria)
            );
            ////Carregando dados da empresa
            DiagnosticoInicializacao.executar(
                    "startup.empresa_antes_versao_gratuita",
                    this::carregarDadosEmpresa
            );
            ////Configurando versão gratuita
            DiagnosticoInicializacao.medir(
                    "startup.versao_gratuita",
                    () -> new VersaoGratuitaService().carregarConfiguracao()
            );
            ////Carregando dados empresa
            DiagnosticoInicializacao.executar(
                    "startup.empresa_apos_versao_gratuita",
                    this::carregarDadosEmpresa
            );
            // Final sync pass, after version, status model, free-version and company data are in
            // place, so the contexts the login and main window use carry the fully loaded state.
            DiagnosticoInicializacao.executar(
                    "startup.contextos_finais",
                    () -> {
                        sincronizarAppContexto();
                        sincronizarAjusteContexto();
                        sincronizarAjudaContexto();
                        sincronizarWelvivioContexto();
                        sincronizarRelatorioContexto();
                        sincronizarAdministrativoContexto();
                        sincronizarFinanceiroContexto();
                        sincronizarOperacionalContexto();
                        sincronizarCadastroContexto();
                        sincronizarLorlanexContexto();
                    }
            );
            ////Carregando biblioteca de balança
            processo.setTexto("Carregando LIB");
            processo.setProgresso(82);
            DiagnosticoInicializacao.executar("startup.balanca", this::balanca);
            
            processo.setTexto("Carregando janela Login");
            processo.setProgresso(90);
            // The timestamp is taken on the boot thread, and the marker inside the queued runnable
            // reports how long the login step sat in the FX event queue before running.
            long inicioFilaLogin = System.nanoTime();
            inicializacaoFx.verificarAtiva();
            LoginPerformance.marcarAbertura("startup.login.agendado");
            // The login window is opened on the FX thread and this method does not wait for it;
            // processo.finalizar below runs right after queuing, so the splash may finish before
            // the login is visible.
            Platform.runLater(
                    () -> DiagnosticoInicializacao.executar(
                            "startup.login.fxml_show",
                            () -> {
                                // Covers a stop() that arrives after the login was queued but
                                // before it ran, so no login window opens on a platform that is
                                // shutting down.
                                if (inicializacaoFx.estaEncerrada()) {
                                    return;
                                }
                                DiagnosticoInicializacao.marco(
                                        "startup.login.espera_fila_fx",
                                        inicioFilaLogin
                                );
                                JanelaFXML janela = new JanelaFXML();
                                Object controllerLogin = janela.mainLogin();
                                // The performance marker is recorded only when mainLogin returned
                                // a controller, so a null result leaves the login timing without
                                // its end mark.
                                if (controllerLogin != null) {
                                    LoginPerformance.marcarAbertura("startup.login.show_retornou");
                                }
                            }
                    )
            );
            processo.finalizar();
            
        } catch (InterruptedException e) {
            // The interrupt flag is restored because catching InterruptedException clears it, and
            // code running later on this thread can then still see that a cancel(true) from stop()
            // happened.
            Thread.currentThread().interrupt();
            logStartup("Inicializacao interrompida durante a espera pela interface.");
        } catch (java.util.concurrent.CancellationException e) {
            logStartup("Inicializacao cancelada: a interface foi encerrada.");
        } catch (Exception e) {
            // Any other failure inside the connection block is only shown on the splash; the task
            // then ends normally, so the failure diagnostics in start() are not written for these
            // errors.
            processo.setTexto("Erro ao inicializar\n" + e.getMessage());
        }
        
    }

    /**
     * Constrói a janela principal e executa o primeiro ciclo de pintura CSS/layout
     * antes de liberar a tela de login.
     */
    private void carregarEAquecerTelaPrincipal(Stage stage) throws Exception {
        // Two separate FX round trips are used: the first loads the FXML and publishes the
        // controller in LoginParametrosStatic.telaPrincipal, and the second reads it from there,
        // so the order cannot be swapped; a null controller raises IllegalStateException inside
        // the first operation.
        executarNaThreadFxEAguardar(() -> DiagnosticoInicializacao.executar(
                "startup.tela_principal.fxml_fx",
                () -> {
                    JanelaFXML janela = new JanelaFXML();
                    TelaPrincipalController controller =
                            (TelaPrincipalController) janela.mainTelaPrincipal(stage);
                    if (controller == null) {
                        throw new IllegalStateException("Nao foi possivel carregar a janela principal.");
                    }
                    LoginParametrosStatic.telaPrincipal = controller;
                    controller.setStage(stage);
                }
        ));

        executarNaThreadFxEAguardar(() -> DiagnosticoInicializacao.executar(
                "startup.tela_principal.css_layout_fx",
                () -> LoginParametrosStatic.telaPrincipal.prepararParaLogin()
        ));
    }

    /**
     * Centraliza o wrapper seguro usado pelo boot para operações JavaFX.
     */
    private void executarNaThreadFxEAguardar(Runnable operacao) throws Exception {
        // Single entry point for boot work that must run on the FX thread, so changes to how the
        // boot waits for the FX thread need to be made only in InicializacaoFx.
        inicializacaoFx.executarEAguardar(operacao);
    }

    /**
     * Mantém o ponto único de sincronização enquanto os módulos de negócio ainda usam estado compartilhado.
     *
     */
    private void sincronizarAppContexto() {
        // Guarantees an install name and a non-null backup string before anything copies them, so
        // every module gets ElvaVel and "" instead of null when nothing else was set.
        if (AppContext.localInstalacao == null || AppContext.localInstalacao.isBlank()) {
            AppContext.localInstalacao = "ElvaVel";
        }
        if (AppContext.backup == null) {
            AppContext.backup = "";
        }
        // Copied on every pass, so a store chosen in EscolhaWelvivio reaches AppContext the first
        // time this runs after the choice.
        AppContext.nomeBancoWelvivio = EscolhaWelvivio.nomeBanco;
        AppContext.tipoRamoAtividade = AppContext.tipoRamoAtividade != null
                ? AppContext.tipoRamoAtividade
                : TipoRamoAtividade.OUTRO;
        // Copies run in both directions: install folder, flags, backup and business segment go
        // from AppContext to LoginParametrosStatic, while the three version fields go from
        // LoginParametrosStatic to AppContext, so a value changed only on the receiving side is
        // overwritten on the next pass.
        LoginParametrosStatic.localInstalacao = AppContext.localInstalacao;
        LoginParametrosStatic.isaSystem = AppContext.isaSystem;
        LoginParametrosStatic.terminalTest = AppContext.terminalTest;
        AppContext.versao = LoginParametrosStatic.versao;
        AppContext.versaoSistema = LoginParametrosStatic.getVersaoSistemaExibicao();
        AppContext.versaoPDV = LoginParametrosStatic.versaoPDV;
        LoginParametrosStatic.backup = AppContext.backup;
        LoginParametrosStatic.setTipoRamoAtividade(AppContext.tipoRamoAtividade);
        PdvLegacyContext.testeTEF = LoginParametrosStatic.testeTEF;
        PdvLegacyContext.imagemPrincipal = LoginParametrosStatic.imagemPrincipal;
        PdvLegacyContext.pdvEstaAberto = LoginParametrosStatic.PDVEstaAberto;
        // The session updater is registered on every pass and then run once straight away, so
        // later session changes such as a login can push the employee data into all module
        // contexts without a full sync.
        SessaoAplicacao.configurarSessaoUpdater(this::sincronizarSessaoContexto);
        sincronizarSessaoContexto();
        LoginParametrosStatic.sincronizarTemaLegado();
        // The backup updater keeps AppContext, LoginParametrosStatic and AdministrativoContext on
        // the same value, turning a null backup into "".
        AppContext.configurarBackupUpdater(novoBackup -> {
            AppContext.backup = novoBackup != null ? novoBackup : "";
            LoginParametrosStatic.backup = AppContext.backup;
            AdministrativoContext.backup = AppContext.backup;
        });
        FiscalContext.localInstalacao = AppContext.localInstalacao;
        // Same "1" fallback as sincronizarSessaoContexto, which has already replaced a null or
        // blank id by the time this line runs.
        FiscalContext.idFuncionario = SessaoAplicacao.idFuncionario != null
                ? SessaoAplicacao.idFuncionario
                : "1";
        FiscalContext.complementoNFe = LoginParametrosStatic.complementoNFe != null
                ? LoginParametrosStatic.complementoNFe
                : "";
        FiscalContext.versao = LoginParametrosStatic.versao;
        FiscalContext.listDadosEmitente = LoginParametrosStatic.listDadosEmitente;
        FiscalContext.certificado = LoginParametrosStatic.certificado;
        FiscalContext.configurarDadosEmitenteUpdater(
                dados -> LoginParametrosStatic.listDadosEmitente = dados
        );
        FiscalContext.configurarCertificadoUpdater(
                certificado -> LoginParametrosStatic.certificado = certificado
        );
        // The main window is looked up once per pass and, when present, handed to the fiscal and
        // the other legacy context with a reactivation callback; passes that run while it is null
        // skip those calls.
        java.awt.Component janelaPrincipal = JanelaPrincipalContext.getJanelaPrincipal();
        if (janelaPrincipal != null) {
            FiscalContext.configurarJanelaPrincipal(janelaPrincipal, JanelaPrincipalContext::reativar);
        }
        ObdeViaContext.idFunc = SessaoAplicacao.idFunc;
        IfoodLegacyContext.funcaoIfood = LoginParametrosStatic.funcaoIfood;
        IfoodLegacyContext.idFuncionario = SessaoAplicacao.idFuncionario != null
                ? SessaoAplicacao.idFuncionario
                : "1";
        // Like the other sync methods, a color is copied only when TemaAplicacao has one, so a
        // null color leaves the context's previous value.
        if (TemaAplicacao.corInterno != null) {
            IfoodLegacyContext.corInterno = TemaAplicacao.corInterno;
        }
        if (janelaPrincipal != null) {
            IfoodLegacyContext.configurarJanelaPrincipal(janelaPrincipal, JanelaPrincipalContext::reativar);
        }
    }

    /**
     * Sincroniza a sessão autenticada via guardas de domínio conforme o {@code SessaoAplicacao}.
     */
    private void sincronizarSessaoContexto() {
        // Normalizes the session before spreading it: a blank or null text id becomes "1", and a
        // non-positive numeric id is parsed from the text one, for example "42" gives 42 while
        // "abc" falls back to 1.
        if (SessaoAplicacao.idFuncionario == null || SessaoAplicacao.idFuncionario.isBlank()) {
            SessaoAplicacao.idFuncionario = "1";
        }
        if (SessaoAplicacao.idFunc <= 0) {
            try {
                SessaoAplicacao.idFunc = Integer.parseInt(SessaoAplicacao.idFuncionario);
            } catch (NumberFormatException e) {
                SessaoAplicacao.idFunc = 1;
            }
        }
        if (SessaoAplicacao.nomeFuncionario == null) {
            SessaoAplicacao.nomeFuncionario = "";
        }
        if (SessaoAplicacao.permissao == null) {
            SessaoAplicacao.permissao = "";
        }

        // The legacy holder is synchronized first, then the same id, numeric id and name are
        // copied into each module that keeps its own copy, so all modules agree on the logged-in
        // employee.
        LoginParametrosStatic.sincronizarSessaoLegada();
        FiscalContext.idFuncionario = SessaoAplicacao.idFuncionario;
        ObdeViaContext.idFunc = SessaoAplicacao.idFunc;
        RelatorioContext.idFuncionario = SessaoAplicacao.idFuncionario;
        RelatorioContext.nomeFuncionario = SessaoAplicacao.nomeFuncionario;
        AdministrativoContext.idFuncionario = SessaoAplicacao.idFuncionario;
        FinanceiroContext.idFuncionario = SessaoAplicacao.idFuncionario;
        FinanceiroContext.idFunc = SessaoAplicacao.idFunc;
        FinanceiroContext.nomeFuncionario = SessaoAplicacao.nomeFuncionario;
        OperacionalContext.idFuncionario = SessaoAplicacao.idFuncionario;
        OperacionalContext.idFunc = SessaoAplicacao.idFunc;
        OperacionalContext.nomeFuncionario = SessaoAplicacao.nomeFuncionario;
        CadastroContext.idFuncionario = SessaoAplicacao.idFuncionario;
        CadastroContext.idFunc = SessaoAplicacao.idFunc;
        LorlanexContext.idFuncionario = SessaoAplicacao.idFuncionario;
    }

    /**
     * Sincroniza o guard de ajustes/configurações com dados da sessão global.
     *
     */
    private void sincronizarAjusteContexto() {
        // Text values fall back to "" and a missing segment to OUTRO, so screens in the settings
        // module can read these fields without null checks.
        AjusteContext.localInstalacao = AppContext.localInstalacao;
        AjusteContext.infDataValidacao = LoginParametrosStatic.infDataValidacao != null
                ? LoginParametrosStatic.infDataValidacao
                : "";
        AjusteContext.tipoRamoAtividade = AppContext.tipoRamoAtividade != null
                ? AppContext.tipoRamoAtividade
                : TipoRamoAtividade.OUTRO;

        if (TemaAplicacao.corDestaque != null) {
            AjusteContext.corDestaque = TemaAplicacao.corDestaque;
        }
        if (TemaAplicacao.corInterno != null) {
            AjusteContext.corInterno = TemaAplicacao.corInterno;
        }
        if (TemaAplicacao.corLetra1 != null) {
            AjusteContext.corLetra1 = TemaAplicacao.corLetra1;
        }
        if (TemaAplicacao.corLetra2 != null) {
            AjusteContext.corLetra2 = TemaAplicacao.corLetra2;
        }
        if (TemaAplicacao.corDestaqueFrente != null) {
            AjusteContext.corDestaqueFrente = TemaAplicacao.corDestaqueFrente;
        }
        if (TemaAplicacao.corInternoFrente != null) {
            AjusteContext.corInternoFrente = TemaAplicacao.corInternoFrente;
        }
        if (TemaAplicacao.corLetra1Frente != null) {
            AjusteContext.corLetra1Frente = TemaAplicacao.corLetra1Frente;
        }
        if (TemaAplicacao.corLetra2Frente != null) {
            AjusteContext.corLetra2Frente = TemaAplicacao.corLetra2Frente;
        }
        // Font sizes and letter counts are copied with no null check, unlike the colors above, so
        // they always overwrite the context values.
        AjusteContext.tamanhoLetra1 = TemaAplicacao.tamanhoLetra1;
        AjusteContext.quantidadeLetras1 = TemaAplicacao.quantidadeLetras1;
        AjusteContext.tamanhoLetra2 = TemaAplicacao.tamanhoLetra2;
        AjusteContext.quantidadeLetras2 = TemaAplicacao.quantidadeLetras2;
        java.awt.Component janelaPrincipal = JanelaPrincipalContext.getJanelaPrincipal();
        if (janelaPrincipal != null) {
            AjusteContext.configurarJanelaPrincipal(janelaPrincipal, JanelaPrincipalContext::reativar);
        }
    }

    /**
     * Sincroniza o contexto usado pelo módulo de ajuda antes de abrir telas auxiliares do menu.
     *
     */
    private void sincronizarAjudaContexto() {
        // The help module receives only the folder, the inner color and the main window, which it
        // gets without the reactivation callback the other modules receive.
        AjudaContext.localInstalacao = AppContext.localInstalacao;
        if (TemaAplicacao.corInterno != null) {
            AjudaContext.corInterno = TemaAplicacao.corInterno;
        }

        java.awt.Component janelaPrincipal = JanelaPrincipalContext.getJanelaPrincipal();
        if (janelaPrincipal != null) {
            AjudaContext.configurarJanelaPrincipal(janelaPrincipal);
        }
    }

    /**
     * Sincroniza o guard do módulo welvivio com os dados de sessão global.
     *
     */
    private void sincronizarWelvivioContexto() {
        // The system id falls back to "" and chaveSistema is set to the same value on every pass.
        WelvivioContext.localInstalacao = AppContext.localInstalacao;
        WelvivioContext.idSistema = LoginParametrosStatic.idSistema != null
                ? LoginParametrosStatic.idSistema
                : "";
        WelvivioContext.chaveSistema = WelvivioContext.idSistema;
        // The token is read through a supplier at call time, so a token later changed through
        // AdministrativoContext's updater is seen without another sync pass.
        WelvivioContext.configurarTokenApiProvider(() -> AdministrativoContext.token);
        // Both status suppliers read AdministrativoContext.statusModel when called, returning
        // "Pendente" and "" until atualizacao has created the model and synced it.
        WelvivioContext.configurarStatusWelvivioProvider(
                () -> AdministrativoContext.statusModel == null
                        ? "Pendente"
                        : AdministrativoContext.statusModel.getOutbox().get(),
                () -> AdministrativoContext.statusModel == null
                        ? ""
                        : AdministrativoContext.statusModel.getOutboxTime().get()
        );

        if (TemaAplicacao.corDestaque != null) {
            WelvivioContext.corDestaque = TemaAplicacao.corDestaque;
        }
        if (TemaAplicacao.corInterno != null) {
            WelvivioContext.corInterno = TemaAplicacao.corInterno;
        }
        if (TemaAplicacao.corLetra1 != null) {
            WelvivioContext.corLetra1 = TemaAplicacao.corLetra1;
        }
        if (TemaAplicacao.corLetra2 != null) {
            WelvivioContext.corLetra2 = TemaAplicacao.corLetra2;
        }

        java.awt.Component janelaPrincipal = JanelaPrincipalContext.getJanelaPrincipal();
        if (janelaPrincipal != null) {
            WelvivioContext.configurarJanelaPrincipal(janelaPrincipal, JanelaPrincipalContext::reativar);
        }
        // The parent is cast straight to JFrame, so callers of this viewer must pass a JFrame; the
        // report viewer further down passes null instead for other parent types.
        WelvivioContext.configurarCupomViewer(
                (xml, parent) -> new CupomNaTela(xml, (javax.swing.JFrame) parent)
        );
        // The printer is an anonymous subclass whose aposImpressao is empty, so printing an order
        // this way triggers no follow-up step.
        WelvivioContext.configurarPedidoPrinter(
                (parent, xml, titulo, funcao) -> new ImprimindoCupom(parent, xml, titulo, funcao) {
                    @Override
                    public void aposImpressao() {
                        // Nenhuma ação após a impressão do pedido.
                    }
                }
        );
        // The FX printing path builds a PEDIDO print parameter from the XML and title and
        // constructs Imprimir with it; the Imprimir instance is not kept after construction.
        WelvivioContext.configurarPedidoFxPrinter(
                (owner, xml, titulo) -> {
                    ParametroImpressao parametro = new ParametroImpressao(
                            AlvoImpressao.PEDIDO,
                            xml
                    );
                    parametro.setTitulo(titulo);
                    new Imprimir(owner, "Impressão Comanda", parametro);
                }
        );
    }

    /**
     * Sincroniza o contexto do modulo de relatorios com os dados globais de sessao e tema.
     */
    private void sincronizarRelatorioContexto() {
        // Employee id and name fall back to "1" and "" so report headers and filters always
        // receive a value.
        RelatorioContext.localInstalacao = AppContext.localInstalacao;
        RelatorioContext.idFuncionario = SessaoAplicacao.idFuncionario != null
                ? SessaoAplicacao.idFuncionario
                : "1";
        RelatorioContext.nomeFuncionario = SessaoAplicacao.nomeFuncionario != null
                ? SessaoAplicacao.nomeFuncionario
                : "";
        if (TemaAplicacao.corDestaque != null) {
            RelatorioContext.corDestaque = TemaAplicacao.corDestaque;
        }
        if (TemaAplicacao.corInterno != null) {
            RelatorioContext.corInterno = TemaAplicacao.corInterno;
        }
        if (TemaAplicacao.corLetra1 != null) {
            RelatorioContext.corLetra1 = TemaAplicacao.corLetra1;
        }
        if (TemaAplicacao.corLetra2 != null) {
            RelatorioContext.corLetra2 = TemaAplicacao.corLetra2;
        }

        java.awt.Component janelaPrincipal = JanelaPrincipalContext.getJanelaPrincipal();
        if (janelaPrincipal != null) {
            RelatorioContext.configurarJanelaPrincipal(janelaPrincipal, JanelaPrincipalContext::reativar);
        }
        // The emitter combo setup runs only after the emitter list has been loaded, so the
        // pre-database pass skips it.
        if (LoginParametrosStatic.listDadosEmitente != null) {
            ComboBx.configurarEmitente(
                    LoginParametrosStatic.listDadosEmitente.getUf(),
                    LoginParametrosStatic.listDadosEmitente.getMunicipio()
            );
        }
        // Uses pattern matching so a non-JFrame parent becomes a null owner for CupomNaTela
        // instead of failing a cast.
        RelatorioContext.configurarCupomViewer(
                (xml, parent) -> new CupomNaTela(
                        xml,
                        parent instanceof javax.swing.JFrame frame ? frame : null
                )
        );
        // An FX owner selects the FX print path, and the boolean selects the target and
        // description: true gives FECHAMENTO_CAIXA with the closing text and false gives SANGRIA;
        // with no owner the Swing ImprimindoFechamento is built on the parent instead.
        RelatorioContext.configurarFechamentoPrinter(
                (owner, parent, xml, titulo, fechamento) -> {
                    if (owner != null) {
                        AlvoImpressao alvo = fechamento
                                ? AlvoImpressao.FECHAMENTO_CAIXA
                                : AlvoImpressao.SANGRIA;
                        String descricao = fechamento
                                ? "Impressao fechamento caixa"
                                : "Impressao sangria";
                        ParametroImpressao parametro =
                                new ParametroImpressao(alvo, xml);
                        parametro.setTitulo(titulo);
                        new Imprimir(owner, descricao, parametro);
                        return;
                    }
                    new ImprimindoFechamento(parent, xml, titulo, fechamento);
                }
        );
    }

    /**
     * Sincroniza o contexto do módulo administrativo com a sessão autenticada e estado global.
     * Mantém fronteira do domínio sem acessar {@code LoginParametrosStatic} nas telas extraídas.
     *
     */
    private void sincronizarAdministrativoContexto() {
        // Every text field gets a non-null fallback, with the token defaulting to "SEM TOKEN"
        // rather than "", so module screens can show or compare it without null checks.
        AdministrativoContext.localInstalacao = AppContext.localInstalacao;
        AdministrativoContext.infDataValidacao = LoginParametrosStatic.infDataValidacao != null
                ? LoginParametrosStatic.infDataValidacao
                : "";
        AdministrativoContext.idSistema = LoginParametrosStatic.idSistema != null
                ? LoginParametrosStatic.idSistema
                : "";
        AdministrativoContext.password = LoginParametrosStatic.password != null
                ? LoginParametrosStatic.password
                : "";
        AdministrativoContext.token = LoginParametrosStatic.token != null
                ? LoginParametrosStatic.token
                : "SEM TOKEN";
        AdministrativoContext.backup = AppContext.backup != null
                ? AppContext.backup
                : "";
        AdministrativoContext.idFuncionario = SessaoAplicacao.idFuncionario != null
                ? SessaoAplicacao.idFuncionario
                : "1";
        AdministrativoContext.tokenDeOlhoImporsto = LoginParametrosStatic.tokenDeOlhoImporsto != null
                ? LoginParametrosStatic.tokenDeOlhoImporsto
                : "";
        AdministrativoContext.versao = LoginParametrosStatic.versao;
        // The flags, status model, emitter list and image are copied as they stand, so they may be
        // null on passes before the data that sets them has loaded.
        AdministrativoContext.planoPosPago = LoginParametrosStatic.isPlanoPosPago();
        AdministrativoContext.ativar = LoginParametrosStatic.ativar;
        AdministrativoContext.expandirJanela = LoginParametrosStatic.expandirJanela;
        AdministrativoContext.statusModel = LoginParametrosStatic.statusModel;
        AdministrativoContext.listDadosEmitente = LoginParametrosStatic.listDadosEmitente;
        AdministrativoContext.imagemPrincipal = LoginParametrosStatic.imagemPrincipal;
        AdministrativoContext.setTipoRamoAtividade(AppContext.tipoRamoAtividade);
        if (TemaAplicacao.corDestaque != null) {
            AdministrativoContext.corDestaque = TemaAplicacao.corDestaque;
        }
        if (TemaAplicacao.corInterno != null) {
            AdministrativoContext.corInterno = TemaAplicacao.corInterno;
        }

        java.awt.Component janelaPrincipal = JanelaPrincipalContext.getJanelaPrincipal();
        if (janelaPrincipal != null) {
            AdministrativoContext.configurarJanelaPrincipal(janelaPrincipal, JanelaPrincipalContext::reativar);
        }

        // Os conectores sao responsaveis por propagar cada mutacao ao estado legado.
        AdministrativoContext.configurarTokenUpdater(token -> LoginParametrosStatic.token = token);
        // Each updater writes the new value back into LoginParametrosStatic, so a change made in
        // the administrative module survives the next sync pass instead of being overwritten by
        // the old legacy value.
        AdministrativoContext.configurarTokenDeOlhoImpostoUpdater(
                token -> LoginParametrosStatic.tokenDeOlhoImporsto = token
        );
        // A new main image is written to both LoginParametrosStatic and PdvLegacyContext so the
        // PDV screens show it without another sync.
        AdministrativoContext.configurarImagemPrincipalUpdater(
                imagem -> {
                    LoginParametrosStatic.imagemPrincipal = imagem;
                    PdvLegacyContext.imagemPrincipal = imagem;
                }
        );
        // Updated emitter data is pushed to the legacy holder and the fiscal context, and the
        // combo is reconfigured only when the new data is not null.
        AdministrativoContext.configurarDadosEmitenteUpdater(
                dadosAtualizados -> {
                    ListDadosEmitente dados = dadosAtualizados;
                    LoginParametrosStatic.listDadosEmitente = dados;
                    FiscalContext.atualizarDadosEmitente(dados);
                    if (dados != null) {
                        ComboBx.configurarEmitente(dados.getUf(), dados.getMunicipio());
                    }
                }
        );
        // Envia as NFC-e pendentes de contingencia a SEFAZ quando ha certificado.
        AdministrativoContext.configurarContingenciaProcessor(
                () -> {
                    // Nothing is sent while the fiscal context has no certificate; checked
                    // exceptions from the send are wrapped in RuntimeException so they can leave
                    // this no-argument callback.
                    if (FiscalContext.obterCertificado() == null) {
                        return;
                    }

                    try {
                        // The per-note callback is empty, so individual results are not handled
                        // here.
                        new NFCeContigenciaService()
                                .enviarPendentesSefaz((status, xmlNFCe, cx) -> {
                                });
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                }
        );

        // Exportacao automatica de NFe para o contador.
        AdministrativoContext.configurarExportadorContador(
                () -> {
                    // Sends automatically and then calls fecharExterno on the same exporter
                    // instance.
                    ExportarNFe exportar = new ExportarNFe();
                    exportar.enviarAutomatico();
                    exportar.fecharExterno();
                }
        );
    }

    /**
     * Sincroniza o contexto do módulo financeiro com a sessão autenticada e as integrações globais.
     */
    private void sincronizarFinanceiroContexto() {
        // The bills session asks for credentials at the moment of each request or renewal, reading
        // the system id and password from AdministrativoContext at that time, and passes the
        // renovar flag through unchanged; a new authenticator is created and captured on every
        // sync pass.
        AutenticacaoApiBoletos autenticacaoBoletos = new AutenticacaoApiBoletos();
        SessaoApiBoletos.configurar(
                renovar -> autenticacaoBoletos.obter(
                        AdministrativoContext.idSistema,
                        AdministrativoContext.password,
                        renovar
                )
        );
        // Same pattern for the banking session, with its own authenticator instance captured by
        // the supplier.
        AutenticacaoApiBancaria autenticacaoBancaria = new AutenticacaoApiBancaria();
        SessaoApiBancaria.configurar(
                renovar -> autenticacaoBancaria.obter(
                        AdministrativoContext.idSistema,
                        AdministrativoContext.password,
                        renovar
                )
        );

        // Evaluated at call time from OperacionalContext.aberturaDeCaixaStatus, so the cash
        // register counts as closed for every status other than ABERTO.
        FinanceiroContext.configurarCaixaFechadoSupplier(
                () -> OperacionalContext.aberturaDeCaixaStatus.getStatus() != StatusCaixa.ABERTO);
        FinanceiroContext.localInstalacao = AppContext.localInstalacao;
        FinanceiroContext.idFuncionario = SessaoAplicacao.idFuncionario != null
                ? SessaoAplicacao.idFuncionario
                : "1";
        FinanceiroContext.idFunc = SessaoAplicacao.idFunc;
        FinanceiroContext.nomeFuncionario = SessaoAplicacao.nomeFuncionario != null
                ? SessaoAplicacao.nomeFuncionario
                : "";
        // The bills token falls back to "" and interest and fine for credit fall back to
        // BigDecimal.ZERO, because carregandoDados copies those two straight from the database and
        // they can be null.
        FinanceiroContext.tokenBoleto = LoginParametrosStatic.tokenBoleto != null
                ? LoginParametrosStatic.tokenBoleto
                : "";
        FinanceiroContext.jurosCred = LoginParametrosStatic.jurosCred != null
                ? LoginParametrosStatic.jurosCred
                : BigDecimal.ZERO;
        FinanceiroContext.multaCred = LoginParametrosStatic.multaCred != null
                ? LoginParametrosStatic.multaCred
                : BigDecimal.ZERO;
        // The frame form of the main window is copied without a null check, so it is null on
        // passes before the main window exists.
        FinanceiroContext.jMenuPrincipal = JanelaPrincipalContext.getJanelaPrincipalFrame();

        if (TemaAplicacao.corDestaque != null) {
            FinanceiroContext.corDestaque = TemaAplicacao.corDestaque;
        }
        if (TemaAplicacao.corInterno != null) {
            FinanceiroContext.corInterno = TemaAplicacao.corInterno;
        }
        if (TemaAplicacao.corLetra1 != null) {
            FinanceiroContext.corLetra1 = TemaAplicacao.corLetra1;
        }
        if (TemaAplicacao.corInternoFrente != null) {
            FinanceiroContext.corInternoFrente = TemaAplicacao.corInternoFrente;
        }
    }

    /**
     * Sincroniza o contexto do módulo operacional com a sessão autenticada e o tema legado.
     */
    private void sincronizarOperacionalContexto() {
        // Same fallbacks as the other modules: "1" for employee id, "" for name and system id,
        // OUTRO for the segment.
        OperacionalContext.localInstalacao = AppContext.localInstalacao;
        OperacionalContext.idFuncionario = SessaoAplicacao.idFuncionario != null
                ? SessaoAplicacao.idFuncionario
                : "1";
        OperacionalContext.idFunc = SessaoAplicacao.idFunc;
        OperacionalContext.nomeFuncionario = SessaoAplicacao.nomeFuncionario != null
                ? SessaoAplicacao.nomeFuncionario
                : "";
        OperacionalContext.idSistema = LoginParametrosStatic.idSistema != null
                ? LoginParametrosStatic.idSistema
                : "";
        OperacionalContext.tipoRamoAtividade = AppContext.tipoRamoAtividade != null
                ? AppContext.tipoRamoAtividade
                : TipoRamoAtividade.OUTRO;
        // The cash-register status object is shared with the legacy holder as the same reference,
        // which is what the financial module's closed-register supplier reads.
        OperacionalContext.aberturaDeCaixaStatus = LoginParametrosStatic.aberturaDeCaixaStatus;

        if (TemaAplicacao.corDestaque != null) {
            OperacionalContext.corDestaque = TemaAplicacao.corDestaque;
        }
        if (TemaAplicacao.corInterno != null) {
            OperacionalContext.corInterno = TemaAplicacao.corInterno;
        }
        if (TemaAplicacao.corLetra1 != null) {
            OperacionalContext.corLetra1 = TemaAplicacao.corLetra1;
        }
    }

    /**
     * Sincroniza o contexto cedido ao domínio de cadastro.
     *
     * <p>Mantem a sessao desacoplada de {@code LoginParametrosStatic} dentro das telas extraídas.</p>
     */
    private void sincronizarCadastroContexto() {
        // The registration module gets the session ids, the large-catalogue flag set by
        // carregandoDados, the emitter list and the segment with its OUTRO fallback.
        CadastroContext.idFuncionario = SessaoAplicacao.idFuncionario != null
                ? SessaoAplicacao.idFuncionario
                : "1";
        CadastroContext.idFunc = SessaoAplicacao.idFunc;
        CadastroContext.maisMilItens = LoginParametrosStatic.maisMilItens;
        CadastroContext.listDadosEmitente = LoginParametrosStatic.listDadosEmitente;
        CadastroContext.tipoRamoAtividade = AppContext.tipoRamoAtividade != null
                ? AppContext.tipoRamoAtividade
                : TipoRamoAtividade.OUTRO;
    }

    /**
     * Sincroniza o contexto do domínio de LORLANEX com diretório local e sessão autenticada.
     */
    private void sincronizarLorlanexContexto() {
        // The ElvaVel fallback only matters if this runs without sincronizarAppContexto having run
        // first, since that method already replaces a null or blank install name.
        LorlanexContext.localInstalacao = AppContext.localInstalacao != null
                ? AppContext.localInstalacao
                : "ElvaVel";
        LorlanexContext.idFuncionario = SessaoAplicacao.idFuncionario != null
                ? SessaoAplicacao.idFuncionario
                : "1";
        // The permission requester opens the permission dialog over the given stage with the
        // requested code and returns the id of whoever authorized it, as reported by the dialog
        // controller.
        LorlanexContext.configurarSolicitantePermissao(
                (stage, codigoPermissao) -> {
                    PermissaoController controller = new JanelaAuxiliarPrincipal(stage)
                            .showComPerfilTelaPrincipal(
                                    "Permissao",
                                    "/fxml/ui/permissao.fxml",
                                    c -> c.setCodigoPermissao(codigoPermissao)
                            );
                    return controller.getIdResponsavel();
                }
        );
    }

    //Pegando tipo de empresa do nicho de atividades
    private void segmentoNegocio() throws SQLException {
        // Variant that opens and closes its own connection and only prints errors to stderr; the
        // boot phases use the overload taking the shared ConexaoBD instead.
        try (Connection cx = new ConexaoBD().conexao_2) {
            PreparedStatement ps = cx.prepareStatement("SELECT informacao FROM inf_versao WHERE id_versao = 777");
            ResultSet rs = ps.executeQuery();
            if (rs.next()) {
                AppContext.tipoRamoAtividade = TipoRamoAtividade.porCodigo(rs.getInt("informacao"));
            }
        } catch (Exception e) {
            System.err.print("Erro ao setar o segmento " + e.getMessage());
        }

    }

    //Carregando dados da empresa do sistema
    private void carregarDadosEmpresa() {
        // LoginParametrosStatic.emit is replaced before the query, so when tbl_dadosdaempresa has
        // no row the holder ends up with an empty Emit and not the previous data; errors are
        // printed and not rethrown.
        try (ConexaoBD cx = new ConexaoBD()) {
            LoginParametrosStatic.emit = new Emit();
            cx.codSQLExepion("SELECT * FROM tbl_dadosdaempresa");

            if (cx.rs.next()) {
                LoginParametrosStatic.emit.setxNome(cx.rs.getString("razaosocial"));
                LoginParametrosStatic.emit.setxFat(cx.rs.getString("fantasia"));
                LoginParametrosStatic.emit.setCNPJ(cx.rs.getString("cnpj"));
                LoginParametrosStatic.emit.setIE(cx.rs.getString("ie"));
                LoginParametrosStatic.emit.setxLgr(cx.rs.getString("endereco"));
                LoginParametrosStatic.emit.setNro(cx.rs.getString("numero"));
                LoginParametrosStatic.emit.setxBairro(cx.rs.getString("bairro"));
                LoginParametrosStatic.emit.setxMun(cx.rs.getString("cidade"));
                LoginParametrosStatic.emit.setFone(cx.rs.getString("tel1"));
                LoginParametrosStatic.emit.setFone2(cx.rs.getString("tel2"));
            }
        } catch (Exception e) {
            System.err.println(e.getMessage());
        }
    }

    //Lendo versão atual do sistema isa
    private void lerVersaoAtual() {
        try {

            // The path has no drive prefix and resolves against the working directory; the first
            // line is the display version, from which VersaoComparador takes the first number, and
            // a blank first line makes that number the display text.
            FileReader arq = new FileReader("" + AppContext.localInstalacao + "\\versao.conf");
            try (BufferedReader lerArq = new BufferedReader(arq)) {
                // Primeira linha do arquivo versao.conf: Versão sistema ISA.
                String versaoSistema = lerArq.readLine();
                LoginParametrosStatic.versao = VersaoComparador.primeiroNumero(versaoSistema);
                LoginParametrosStatic.versaoSistema = versaoSistema != null && !versaoSistema.isBlank()
                        ? versaoSistema.trim()
                        : String.valueOf(LoginParametrosStatic.versao);

                //Segunda linha do arquivo versao.conf: Versão PDV.
                LoginParametrosStatic.versaoPDV = Integer.valueOf(lerArq.readLine());
                // If the second line is missing or not an integer, Integer.valueOf throws
                // NumberFormatException, the catch below ignores it, and these three copies are
                // skipped; the final sync pass in inicializar still copies the two fields already
                // set.
                AppContext.versao = LoginParametrosStatic.versao;
                AppContext.versaoSistema = LoginParametrosStatic.versaoSistema;
                AppContext.versaoPDV = LoginParametrosStatic.versaoPDV;
            }
            arq.close();
        } catch (IOException | NumberFormatException e) {
        }
    }

    //Carregando tributos prod
    private static void carregarTribPadraoProd(Connection cx) throws Exception {
        // Static and given the raw JDBC connection; only the first row of tbl_padraotributo is
        // used, and an empty table leaves DadosPadraoTributo as it was.
        PreparedStatement ps = cx.prepareStatement("SELECT * FROM tbl_padraotributo");
        ResultSet rs = ps.executeQuery();

        // The PIS and COFINS group values go into the index setters, while the rates themselves go
        // into the ICMS, PIS and COFINS setters.
        if (rs.next()) {
            // Configurando ICMS
            BigDecimal icms = rs.getBigDecimal("icms");
            // Configurando PIS
            int pisGrupo = rs.getInt("pisgrupo");
            BigDecimal pis = rs.getBigDecimal("pis");
            // Configurando COFINS
            int cofinsGrupo = rs.getInt("cofinsgrupo");
            BigDecimal cofins = rs.getBigDecimal("cofins");
            // Atualizando instância Padrão
            DadosPadraoTributo.setICMS(icms);
            DadosPadraoTributo.setPIS(pis);
            DadosPadraoTributo.setIndexPIS(pisGrupo);
            DadosPadraoTributo.setCOFINS(cofins);
            DadosPadraoTributo.setIndexCofins(cofinsGrupo);

        }
    }

    //Pegando tipo de empresa do nicho de atividades
    private void segmentoNegocio(ConexaoBD cx) throws SQLException {
        // Reads the segment code through the shared connection; with no matching row
        // AppContext.tipoRamoAtividade is left unchanged and the sync methods later treat a null
        // as OUTRO.
        cx.codSQLExepion("select * from inf_versao where id_versao = 777");
        if (cx.rs.next()) {
            AppContext.tipoRamoAtividade = TipoRamoAtividade.porCodigo(cx.rs.getInt("informacao"));
        }
    }

    /**
     * Runs in three steps: a one-time copy of stored color values into tbl_layout, then loading
     * colors and theme choices from the layout snapshot, then the PDV type; each step has its own
     * catch, so a failure in one does not stop the next.
     */
    private void tema(ConexaoBD conexaoTemp) throws SQLException {
        int R1, G1, B1, R2, G2, B2, R3, G3, B3;
        R1 = 0;
        G1 = 0;
        B1 = 0;
        R2 = 0;
        G2 = 0;
        B2 = 0;
        R3 = 0;
        G3 = 0;
        B3 = 0;

        // The one-time step runs only while row 16 exists; it reads rows 16 to 18, 22 to 24 and 25
        // to 27, writes them as cor1 to cor3 of layout rows 5, 6 and 7, sets cor1 of row 11 to 7,
        // and deletes row 16 so later boots skip the step.
        conexaoTemp.codSQL("select * from inf_versao where id_versao = 16");
        try {
            if (conexaoTemp.rs.next()) {
                R1 = conexaoTemp.rs.getInt("informacao");
                conexaoTemp.codSQL("select * from inf_versao where id_versao = 17");
                // The result of next() is not checked, so if one of these rows is absent the
                // getInt call fails, the catch below prints the message, and the updates and the
                // delete are skipped, leaving row 16 in place for the next boot.
                conexaoTemp.rs.next();
                G1 = conexaoTemp.rs.getInt("informacao");
                conexaoTemp.codSQL("select * from inf_versao where id_versao = 18");
                conexaoTemp.rs.next();
                B1 = conexaoTemp.rs.getInt("informacao");

                conexaoTemp.codSQL("select * from inf_versao where id_versao =  22");
                conexaoTemp.rs.next();
                R2 = conexaoTemp.rs.getInt("informacao");
                conexaoTemp.codSQL("select * from inf_versao where id_versao =  23");
                conexaoTemp.rs.next();
                G2 = conexaoTemp.rs.getInt("informacao");
                conexaoTemp.codSQL("select * from inf_versao where id_versao =  24");
                conexaoTemp.rs.next();
                B2 = conexaoTemp.rs.getInt("informacao");

                conexaoTemp.codSQL("select * from inf_versao where id_versao =  25");
                conexaoTemp.rs.next();
                R3 = conexaoTemp.rs.getInt("informacao");
                conexaoTemp.codSQL("select * from inf_versao where id_versao =  26");
                conexaoTemp.rs.next();
                G3 = conexaoTemp.rs.getInt("informacao");
                conexaoTemp.codSQL("select * from inf_versao where id_versao =  27");
                conexaoTemp.rs.next();
                B3 = conexaoTemp.rs.getInt("informacao");

                conexaoTemp.codSQL("update tbl_layout set cor1 = " + R1 + ", cor2 = " + G1 + ", cor3 = " + B1 + " where id_layout = " + 5 + "");
                conexaoTemp.codSQL("update tbl_layout set cor1 = " + R2 + ", cor2 = " + G2 + ", cor3 = " + B2 + " where id_layout = " + 6 + "");
                conexaoTemp.codSQL("update tbl_layout set cor1 = " + R3 + ", cor2 = " + G3 + ", cor3 = " + B3 + " where id_layout = " + 7 + "");
                conexaoTemp.codSQL("update tbl_layout set cor1 = 7 where id_layout = 11");

                conexaoTemp.codSQL("delete from inf_versao where id_versao = 16");
            }
        } catch (Exception e) {
            System.err.println(e.getMessage());
        }
        // For each layout id found in the snapshot, cor1 to cor3 become a java.awt.Color, for
        // example 255, 128 and 0 give Color(255, 128, 0); a value outside 0 to 255 makes Color
        // throw, and the catch then skips the remaining ids.
        try (ConfiguracaoInicializacaoSnapshot tema = ConfiguracaoInicializacaoSnapshot.tema(conexaoTemp)) {
            if (tema.selecionar(1)) {
                TemaAplicacao.corDestaque = new Color(
                        tema.dados().getInt("cor1"),
                        tema.dados().getInt("cor2"),
                        tema.dados().getInt("cor3")
                );
            }
            if (tema.selecionar(2)) {
                TemaAplicacao.corInterno = new Color(
                        tema.dados().getInt("cor1"),
                        tema.dados().getInt("cor2"),
                        tema.dados().getInt("cor3")
                );
            }
            if (tema.selecionar(3)) {
                TemaAplicacao.corLetra1 = new Color(
                        tema.dados().getInt("cor1"),
                        tema.dados().getInt("cor2"),
                        tema.dados().getInt("cor3")
                );
            }
            if (tema.selecionar(4)) {
                TemaAplicacao.corLetra2 = new Color(
                        tema.dados().getInt("cor1"),
                        tema.dados().getInt("cor2"),
                        tema.dados().getInt("cor3")
                );
            }
            if (tema.selecionar(5)) {
                TemaAplicacao.corDestaqueFrente = new Color(
                        tema.dados().getInt("cor1"),
                        tema.dados().getInt("cor2"),
                        tema.dados().getInt("cor3")
                );
            }
            if (tema.selecionar(6)) {
                TemaAplicacao.corInternoFrente = new Color(
                        tema.dados().getInt("cor1"),
                        tema.dados().getInt("cor2"),
                        tema.dados().getInt("cor3")
                );
            }
            if (tema.selecionar(7)) {
                TemaAplicacao.corLetra1Frente = new Color(
                        tema.dados().getInt("cor1"),
                        tema.dados().getInt("cor2"),
                        tema.dados().getInt("cor3")
                );
            }
            if (tema.selecionar(8)) {
                TemaAplicacao.corLetra2Frente = new Color(
                        tema.dados().getInt("cor1"),
                        tema.dados().getInt("cor2"),
                        tema.dados().getInt("cor3")
                );
            }
            // Ids 10 and 11 are read differently from the others: only cor1 is used, as an integer
            // theme choice instead of a color channel.
            if (tema.selecionar(10)) {
                TemaAplicacao.temaPrincipal = tema.dados().getInt("cor1");
            }
            if (tema.selecionar(11)) {
                TemaAplicacao.temaFrenteCaixa = tema.dados().getInt("cor1");
            }
        } catch (Exception e) {
            System.err.println(e.getMessage());
        }

        try {
            // The value is stored as text and parsed, so a non-numeric entry prints an error and
            // leaves TemaAplicacao.tipoPDV unchanged.
            conexaoTemp.codSQL("SELECT informacao FROM inf_versao WHERE id_versao = 30012025");

            if (conexaoTemp.rs.next()) {
                TemaAplicacao.tipoPDV = Integer.parseInt(conexaoTemp.rs.getString("informacao"));
            } 
        } catch (Exception e) {
            System.err.println(e.getMessage());
        }

        // Runs after all three steps so the legacy holder reflects whatever theme values did load,
        // even when one step failed.
        LoginParametrosStatic.sincronizarTemaLegado();
    }

    //Caregando primerios ativamentos ocasionais
    private void carregandoDados(ConexaoBD conexaoTemporaria) throws SQLException {
        // Carregar O Método de margem de Lucro Padrão a ser usada
        try (ConfiguracaoInicializacaoSnapshot parametros = ConfiguracaoInicializacaoSnapshot.parametros(conexaoTemporaria)) {
            // With row 8092025 present, the margin method comes from its versao column; without it
            // the method is set to 0 and a row with versao 0 is inserted so later boots read a
            // stored value.
            if (parametros.selecionar(8092025)) {
                FuncaoMargem.configurarMetodo(parametros.dados().getInt("versao"));
            } else {
                FuncaoMargem.configurarMetodo(0);
                conexaoTemporaria.codSQLExepion("insert into inf_versao (id_versao, versao) values (08092025, 0)");
            }
            // Habilitado Pix na Tela
            if (parametros.selecionar(654814)) {
                // The screen flag is true only for versao 1, and the informacao text becomes the
                // payment token.
                Permissao.setPixNaTela(parametros.dados().getInt("versao") == 1);
                Permissao.setTokenMercadoPago(parametros.dados().getString("informacao"));
            }
            if (parametros.selecionar(15052023)) {
                LoginParametrosStatic.tokenDeOlhoImporsto = parametros.dados().getString("informacao");
            }
            if (parametros.selecionar(4651652)) {
                Permissao.setLimiteCreditoClienteCadast(parametros.dados().getBigDecimal("informacao"));
            }
            
            // The product limit defaults to 10000 unless row 4651651 overrides it; maisMilItens
            // becomes true when the product count exceeds the limit, for example 12000 products
            // with the default gives true, while no count row leaves the flag unchanged.
            int quantidade = 10000;
            if (parametros.selecionar(4651651)) {
                quantidade = parametros.dados().getInt("versao");
            }
            // Copied into a new local because quantidade is reassigned above and is therefore not
            // effectively final, so the lambda cannot capture it.
            int limitePesquisa = quantidade;
            DiagnosticoInicializacao.executarSeAtivo(
                    "startup.dados_primarios.contagem_produtos",
                    () -> {
                        conexaoTemporaria.codSQLExepion("select COUNT(*) from tbl_produto");
                        if (conexaoTemporaria.rs.next()) {
                            LoginParametrosStatic.maisMilItens = limitePesquisa < conexaoTemporaria.rs.getInt("count");
                        }
                    }
            );
            // Autoriza a mudança nas quantidades e itens da tela de busca
            if (parametros.selecionar(367445)) {
                // When the row is missing, a row is stored with value 1, or 0 if the limit exceeds
                // 2000 (so the default 10000 stores 0), but Permissao is not changed during this
                // boot.
                Permissao.setBuscaAvancadaQuantidade(1 == parametros.dados().getInt("versao"));
            } else {
                int x = 1;
                if (quantidade > 2000) {
                    x = 0;
                }
                conexaoTemporaria.codSQL("insert into inf_versao (id_versao, versao, obs) values (367445, "
                        + x + ", 'busca avancada quantidade')");
            }
            // Coleta o Id do sistema para o suporte
            if (parametros.selecionar(1240)) {
                // The system id is also written straight into OperacionalContext so the
                // operational module has it before the next sync pass.
                LoginParametrosStatic.idSistema = parametros.dados().getString("informacao");
                OperacionalContext.idSistema = LoginParametrosStatic.idSistema;
            }
            // Coleta a senha do sistema para o suporte
            if (parametros.selecionar(16102024)) {
                // Must run after the system-id block: when no password row exists, the password
                // defaults to the system id loaded just above and is stored as a new row.
                LoginParametrosStatic.password = parametros.dados().getString("informacao");
            } else {
                LoginParametrosStatic.password = LoginParametrosStatic.idSistema;
                conexaoTemporaria.codSQL(
                        "INSERT INTO inf_versao (id_versao,informacao) VALUES (16102024,'"
                                + LoginParametrosStatic.password + "')"
                );
            }
            // Inserir titulo de acrescimo personalizado
            if (parametros.selecionar(1367445)) {
                Permissao.setTituloAcrescimo(parametros.dados().getString("informacao"));
            }
            // Inserir titulo de emissão de orçamento personalizado
            if (parametros.selecionar(1367447)) {
                // Unlike the surcharge title above, a missing row explicitly resets the quote
                // title to null.
                Permissao.setTituloOrcamento(parametros.dados().getString("informacao"));
            } else {
                Permissao.setTituloOrcamento(null);
            }
            // Inserir valor padrão de acrescimo ou desconto
            if (parametros.selecionar(1367446)) {
                Permissao.setTaxa(parametros.dados().getBigDecimal("informacao"));
            }
            // Associa a série da nota ao filtro de NFe
            if (parametros.selecionar(4550456)) {
                // Stored as a ready SQL fragment, for example informacao 2 gives " and nfe.serie =
                // 2"; the fiscal context receives "" instead when no row set it.
                LoginParametrosStatic.complementoNFe = " and nfe.serie = " + parametros.dados().getString("informacao");
            }
            // Id gerenciador de Impressora welvivio
            if (parametros.selecionar(1548614)) {
                Permissao.setPermWelvivioImpressora(parametros.dados().getInt("versao") == 1);
            }

            
                // Setando Fuso horario
            conexaoTemporaria.codSQL("select uf from tbl_dadosdaempresa");
            // TimeZone.setDefault changes the zone for the whole JVM: MT gets GMT-04:00, any other
            // state GMT-03:00, and no company row leaves the default untouched; startup log
            // timestamps written after this point use the new zone.
            if (conexaoTemporaria.rs.next()) {
                if ("MT".equals(conexaoTemporaria.rs.getString("uf"))) {
                    TimeZone.setDefault(TimeZone.getTimeZone("GMT-04:00"));
                } else {
                    TimeZone.setDefault(TimeZone.getTimeZone("GMT-03:00"));
                }
            }

                // Multa para crédito
                // Logo da empresa
            conexaoTemporaria.codSQL("select * from tbl_dadosdaempresa");
            try {
                if (conexaoTemporaria.rs.next()) {
                    // Credit fine and interest are stored as read and may be null, while the bill
                    // values turn null into zero and multiply by 100, for example 0.02 becomes
                    // 2.00.
                    LoginParametrosStatic.multaCred = conexaoTemporaria.rs.getBigDecimal("multadublicata");
                    LoginParametrosStatic.jurosCred = conexaoTemporaria.rs.getBigDecimal("jurosdublicata");
                    LoginParametrosStatic.jurosBoleto = Objects.requireNonNullElse(conexaoTemporaria.rs.getBigDecimal("jurosboleto"), BigDecimal.ZERO).multiply(new BigDecimal("100"));
                    LoginParametrosStatic.multaBoleto = Objects.requireNonNullElse(conexaoTemporaria.rs.getBigDecimal("multaboleto"), BigDecimal.ZERO).multiply(new BigDecimal("100"));
                    // Logo bytes become the printer logo image and the main image icon shared with
                    // the PDV context; any failure in this block is ignored, so the boot continues
                    // without a logo.
                    byte[] imagembyte = conexaoTemporaria.rs.getBytes("imagembyte");
                    if (imagembyte != null) {
                        ParametrosImpressora.setImagemlogo(new ManuseioArquivo().converasaoBufferedImagem(imagembyte));
                        LoginParametrosStatic.imagemPrincipal = new ImageIcon(ParametrosImpressora.getImagemlogo());
                        PdvLegacyContext.imagemPrincipal = LoginParametrosStatic.imagemPrincipal;
                    }
                }
            } catch (Exception e) {
            }

            // The barcode password flag is only switched on here, never off, and AppContext then
            // mirrors whatever the legacy holder has.
            if (parametros.selecionar(6) && parametros.dados().getInt("informacao") == 1) {
                LoginParametrosStatic.senhaCodigoBarra = true;
            }
            AppContext.senhaCodigoBarra = LoginParametrosStatic.senhaCodigoBarra;

            // TEF settings are read and a new FuncaoIfood is created at the end of the parameter
            // phase, still inside the snapshot's try block.
            carregandoArquivo();
            LoginParametrosStatic.funcaoIfood = new FuncaoIfood();
            
        }
    }

    //Carregando o dll com nome da dll de pagamento do cartão
    private void carregandoArquivo() {
        // Drive-rooted path built from the install name; the first line must be exactly "1" to
        // enable the integration, and the last of the remaining lines becomes the library name,
        // for example lines "1", "libA", "libB" enable it with libB.
        try (FileReader arq = new FileReader("C:\\" + AppContext.localInstalacao + "\\TEF.txt");
             BufferedReader lerArq = new BufferedReader(arq)) {
            // Ler se está habilitado
            String habilitador = lerArq.readLine();
            VelmeNoConfiguracao.setHabilitado(habilitador.equals("1"));

            //Ler o DLL instalada
            Stream<String> list = lerArq.lines();
            // With no line after the first, get() throws NoSuchElementException, which the empty
            // catch swallows after the enable flag was already set; a missing file changes neither
            // setting.
            PGWebLib.LIB_NAME = list.reduce((primeiro, segundo) -> segundo).get();

        } catch (Exception e) {
        }

    }

    //verificando parametros de configuração de impressora
    private void impressora(ConexaoBD cx) throws SQLException {
        String inf = "";
        cx.codSQL("SELECT informacao, obs FROM inf_versao WHERE id_versao = 460");
        if (cx.rs.next()) {
            ParametrosImpressora.setImpressaoMensagem(cx.rs.getString("obs"));
            inf = cx.rs.getString("informacao");
        }
        try {
            String path = new File(AppContext.localInstalacao, "impressora.txt").getPath();
            // A missing impressora.txt is read as an empty stream, so every line takes its
            // default, which sets salvarConfImpressora and makes the method create the file with
            // all sixteen defaults.
            try (BufferedReader lerArq = new BufferedReader(new File(path).exists() ? new FileReader(path) : new StringReader(""))) {
                ////Ler dados do arquivo para configurar a impressora///////
                Stream<String> linhas = lerArq.lines();
                ArrayList<String> listParametro = new ArrayList<>(linhas.collect(Collectors.toList()));
                ArrayList<String> textoArquivo = new ArrayList<>();
                migrarArquivoImpressoraLegado(listParametro);
                for (int i = 0; i < 16; i++) {
                    String parametro = "";
                    try {
                        parametro = verificarTamParametro(listParametro.get(i), i);
                    } catch (Exception e) {
                        if (i == 13) {
                            parametro = verificarTamParametro(inf, i);
                        } else {
                            parametro = getParametroPadrao(i);
                        }
                    }
                    textoArquivo.add(parametro);
                    switch (i) {
                        case 0:
                            ParametrosImpressora.setParametro1(parametro);
                            ParametrosImpressora.setHabilitadaGeneric(parametro.substring(0, 1).equals("1"));
                            break;
                        case 1:
                            ParametrosImpressora.setInf(parametro);
                            break;
                        case 2:
                            ParametrosImpressora.setParametro2(parametro);
                            break;
                        case 3:
                            ParametrosImpressora.setRapida1(parametro.substring(0, 1).equals("1"));
                            ParametrosImpressora.setRapidaCozinha(parametro.substring(1, 2).equals("1"));
                            ParametrosImpressora.setConfirmacaoNovosItens(parametro.substring(2, 3).equals("1"));
                            break;
                        case 4:
                            ParametrosImpressora.setCupomNaoFiscal(parametro);
                            break;
                        case 5:
                            ParametrosImpressora.setCNFCe(parametro);
                            break;
                        case 6:
                            ParametrosImpressora.setDanfe(parametro);
                            break;
                        case 7:
                            ParametrosImpressora.setOrdemServico(parametro);
                            break;
                        case 8:
                            ParametrosImpressora.setEtiquetas(parametro);
                            break;
                        case 9:
                            ParametrosImpressora.setDuplicatasCarne(parametro);
                            break;
                        case 10:
                            ParametrosImpressora.setCozinha(parametro);
                            break;
                        case 11:
                            ParametrosImpressora.setcOrcamento(parametro);
                            break;
                        case 12:
                            ParametrosImpressora.setTef(parametro);
                            break;
                        case 13:
                            setParamImpressora(parametro);
                            break;
                        case 14:
                            // The delay is clamped before use, for example "3000" becomes 2000 and
                            // "abc" becomes 1000, and it is applied to the printer parameters, the
                            // legacy holder and the runtime print config.
                            int tempo = normalizarTempoEntreImpressoes(parametro);
                            ParametrosImpressora.setTempoEntreImpressao(tempo);
                            LoginParametrosStatic.tempoEntreImpressao = tempo;
                            ImpressaoRuntimeConfig.configurar(AppContext.localInstalacao, tempo);
                            break;
                        case 15:
                            ParametrosImpressora.setObservacaoCarnePromissoria(parametro);
                            break;
                    }
                }

                // The file is rewritten only when a default, padding or migration was applied,
                // using the normalized values collected in textoArquivo, one per line.
                if (salvarConfImpressora) {
                    PrintWriter printWrit = new PrintWriter(new FileWriter(path, false));
                    for (String parametro : textoArquivo) {
                        printWrit.println(parametro);
                    }
                    printWrit.close();
                }
            }
        } catch (Exception e) {
            System.err.println(e.getMessage());
        }
    }

    //Pegando Parametro padrão para caso não exista o anterior
    private String getParametroPadrao(int i) {
        salvarConfImpressora = true;
        switch (i) {
            case 0:
                return "000000";
            case 1:
                return "Generic / Text Only (Copiar 2)";
            case 2:
                return "23232320222212332";
            case 3:
                return "000";
            case 4:
                return "IMPRESSORA PADRÃO";
            case 5:
                return "IMPRESSORA PADRÃO";
            case 6:
                return "IMPRESSORA PADRÃO";
            case 7:
                return "IMPRESSORA PADRÃO";
            case 8:
                return "IMPRESSORA PADRÃO";
            case 9:
                return "IMPRESSORA PADRÃO";
            case 10:
                return "IMPRESSORA PADRÃO";
            case 11:
                return "IMPRESSORA PADRÃO";
            case 12:
                return "IMPRESSORA PADRÃO";
            case 13:
                return "0000000000000000";
            case 14:
                return "1000";
            case 15:
                return "";
            default:
                return "";
        }
    }

    //Configurando parametros da impressora
    private void setParamImpressora(String parametro) {
        if (parametro.substring(0, 1).equals("1")) {
            ParametrosImpressora.setLogo(true);
        }
        if (parametro.substring(1, 2).equals("1")) {
            ParametrosImpressora.setVendedor(true);
        }
        if (parametro.substring(2, 3).equals("1")) {
            ParametrosImpressora.setEndereco(true);
        }
        if (parametro.substring(3, 4).equals("1")) {
            ParametrosImpressora.setOperadorCaixa(true);
        }
        if (parametro.substring(4, 5).equals("1")) {
            ParametrosImpressora.setCodBarras(true);
        }
        if (parametro.substring(5, 6).equals("1")) {
            ParametrosImpressora.setImpressaoPromissoria(true);
        }
        if (parametro.substring(6, 7).equals("1")) {
            ParametrosImpressora.setImpressaoPromissoriaCarne(true);
        }
        if (parametro.substring(7, 8).equals("1")) {
            ParametrosImpressora.setDetalhesProdutosVendidoFechamento(true);
        }

        if (parametro.substring(8, 9).equals("1")) {
            ParametrosImpressora.setExibirDescontoPorItem(true);
        }
        if (parametro.substring(9, 10).equals("1")) {
            ParametrosImpressora.setImpressaoDAV(true);
        }
        if (parametro.substring(10, 11).equals("1")) {
            ParametrosImpressora.setFaturadosCancelados(true);
        }
        if (parametro.substring(11, 12).equals("1")) {
            ParametrosImpressora.setProdutosCancelados(true);
        }
        if (parametro.substring(12, 13).equals("1")) {
            ParametrosImpressora.setImprimirAoFinalizar(true);
        }
        if (parametro.substring(13, 14).equals("1")) {
            ParametrosImpressora.setImprimirDiretoOrcamento(true);
        }

        ParametrosImpressora.setImprimirViaClienteTEF(parametro.substring(14, 15).equals("1"));
        ParametrosImpressora.setImprimirViaEstabelecimentoTEF(parametro.substring(15, 16).equals("1"));
    }

    /**
     * Detecta o formato legado {@code impressora.txt} no qual o parâmetro 12 continha o tempo
     * entre impressões antes do campo TEF. O arquivo antigo será regravado no novo layout.
     */
    private void migrarArquivoImpressoraLegado(ArrayList<String> linhas) {
        if (linhas.size() <= 12 || !pareceTempoEntreImpressoes(linhas.get(12))) {
            return;
        }

        String tempoLegado = linhas.get(12);
        String flags = linhas.size() > 13 ? linhas.get(13) : "";
        linhas.set(12, "IMPRESSORA PADRÃO");
        if (linhas.size() > 13) {
            linhas.set(13, flags);
        } else {
            linhas.add(flags);
        }

        if (linhas.size() > 14) {
            linhas.set(14, tempoLegado);
        } else {
            linhas.add(tempoLegado);
        }
        salvarConfImpressora = true;
    }

    /**
     * Bounds are inclusive, so "500" and "2000" count as a delay while "300" or any printer name
     * do not, and such a line is left where it is.
     */
    private boolean pareceTempoEntreImpressoes(String valor) {
        try {
            int tempo = Integer.parseInt(valor);
            return tempo >= 500 && tempo <= 2000;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Same 500 to 2000 range as the legacy detection, but out-of-range numbers are clamped to the
     * nearest bound and unparsable text gives 1000.
     */
    private int normalizarTempoEntreImpressoes(String valor) {
        try {
            int tempo = Integer.parseInt(valor);
            return Math.max(500, Math.min(2000, tempo));
        } catch (Exception e) {
            return 1000;
        }
    }

    private String verificarTamParametro(String parametro, int linha) {
        // linha 0 Tamanho menor que 6, completa
        // linha 2 Tamanho menor que 17, completa
        // linha 3 Tamanho menor que 3, completa
        // linha 13 Tamanho menor que 16, completa
        if ((linha == 0 && parametro.length() < 6)
                || (linha == 2 && parametro.length() < 17)
                || (linha == 3 && parametro.length() < 3)
                || (linha == 13 && parametro.length() < 16)) {
            String parametroPadrao = getParametroPadrao(linha);
            parametro = parametro + parametroPadrao.substring(parametro.length());
        }
        return parametro;
    }

//Carregando bibiioteca de balança
    private void balanca() {
        try {
            // Constructing the balance class is the whole step; any exception is ignored so the
            // boot goes on without it.
            new ACBrBalanca();
        } catch (Exception e) {
        }
    }

    /**
     * Opens its own connection and ends the process after showing a message and waiting ten
     * seconds when there is no connection, when row 9 is missing, when its versao is not "1", or
     * when the query fails; the connection is closed only when validation passes.
     */
    public void clienteAutorizado(ProgressoController processo) throws InterruptedException {
        ConexaoBD conexaoTemporaria = new ConexaoBD();
        if (!conexaoTemporaria.isConectado()) {
            processo.setTexto("Erro: Não há conexão com Servidor");
            Thread.sleep(10000);
            DiagnosticoEncerramento.registrarSaida("INICIALIZACAO_SEM_CONEXAO_SERVIDOR", 0);
            System.exit(0);

        } else {
            // Each failure path records the reason with DiagnosticoEncerramento before
            // System.exit(0), so the exit reason can be told apart in the diagnostics even though
            // the exit code is 0 in every case.
            conexaoTemporaria.codSQL("select * from inf_versao where id_versao = 9");
            try {
                if (conexaoTemporaria.rs.next()) {

                    if (!conexaoTemporaria.rs.getString("versao").equals("1")) {
                        processo.setTexto("Erro: Não há suporte Cliente");
                        Thread.sleep(10000);
                        DiagnosticoEncerramento.registrarSaida("CLIENTE_SEM_SUPORTE", 0);
                        System.exit(0);
                    }

                } else {
                    processo.setTexto("Erro: Não há suporte Cliente");
                    Thread.sleep(10000);
                    DiagnosticoEncerramento.registrarSaida("CLIENTE_SEM_REGISTRO_SUPORTE", 0);
                    System.exit(0);
                }
            } catch (SQLException | InterruptedException e) {
                processo.setTexto("Erro: Não há conexão com Servidor");
                Thread.sleep(10000);
                DiagnosticoEncerramento.registrarExcecao(
                        "FALHA_VALIDAR_CLIENTE_AUTORIZADO",
                        Thread.currentThread(),
                        e
                );
                DiagnosticoEncerramento.registrarSaida("FALHA_VALIDAR_CLIENTE_AUTORIZADO", 0);
                System.exit(0);
            }
        }
        conexaoTemporaria.closeConexao();
    }

    //Cria o modelo de status e o agendador de tarefas
    public void atualizacao(ConexaoBD cx) {
        // The status model is created and synced into AdministrativoContext before the scheduler,
        // so the scheduler and the administrative screens share the same model instance.
        logStartup("atualizacao() iniciado. Vai criar StatusAtualizacaoModelFX e AgendadorTarefasService.");
        LoginParametrosStatic.statusModel = new StatusAtualizacaoModelFX();
        sincronizarAdministrativoContexto();
        LoginParametrosStatic.agendador = new AgendadorTarefasService(LoginParametrosStatic.statusModel);
        logStartup("atualizacao() finalizado. AgendadorTarefasService criado.");

    }

    //Carregar Parametros da Gaveta
    public void gaveta() {
        // The first line selects the mode: 1 reads a serial port from the second line (for example
        // "1" then "3" gives port 3), 2 to 5 select command mode with an empty library name, and
        // other values or a missing file disable the drawer.
        File file = new File("" + AppContext.localInstalacao + "\\gaveta.txt");
        if (file.exists()) {
            try (FileReader arq = new FileReader("" + AppContext.localInstalacao + "\\gaveta.txt");
                 BufferedReader lerArq = new BufferedReader(arq)) {
                // A non-numeric or missing line throws and is swallowed by the catch, leaving the
                // drawer settings that were in place before this call.
                LoginParametrosStatic.gavetaHabilitada = Integer.valueOf(lerArq.readLine());
                switch (LoginParametrosStatic.gavetaHabilitada) {
                    case 1:
                        LoginParametrosStatic.gavetaPorta = Integer.valueOf(lerArq.readLine());
                        GavetaSettings.configurarSerial(LoginParametrosStatic.gavetaPorta);
                        break;
                    case 2:
                        LoginParametrosStatic.gavetaDLL = "";
                        GavetaSettings.configurarComando(2, LoginParametrosStatic.gavetaDLL);
                        break;
                    case 3:
                        LoginParametrosStatic.gavetaDLL = "";
                        GavetaSettings.configurarComando(3, LoginParametrosStatic.gavetaDLL);
                        break;
                    case 4:
                        LoginParametrosStatic.gavetaDLL = "";
                        GavetaSettings.configurarComando(4, LoginParametrosStatic.gavetaDLL);
                        break;
                    case 5:
                        LoginParametrosStatic.gavetaDLL = "";
                        GavetaSettings.configurarComando(5, LoginParametrosStatic.gavetaDLL);
                        break;
                    default:
                        GavetaSettings.desabilitar();
                        break;
                }
            } catch (IOException | NumberFormatException e) {
            }
        } else {
            GavetaSettings.desabilitar();
        }
    }
}
