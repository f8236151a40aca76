/*
 * Runs the application's recurring background jobs on one pool of eight daemon threads, all
 * scheduled from the constructor, and writes each job's outcome as text into a shared status model
 * that an FXML window can display. Many jobs read the machine number from configuration on every
 * run and act only on machine 1, setting a "Não Servidor" status elsewhere. Jobs share state
 * through volatile fields: the local backup's result gates the cloud backup and is passed to
 * feedback, and a lock-guarded flag lets each token refresh trigger the RTC sync only until that
 * sync first succeeds. A JVM shutdown hook closes the window and stops the pool.
 */
package administrativo.atualizacaoAgendada.service;

import administrativo.AdministrativoContext;
import administrativo.atualizacaoAgendada.controller.StatusAtualizacaoController;
import administrativo.atualizacaoAgendada.dao.WelvivioAtivacaoDao;
import administrativo.atualizacaoAgendada.dao.OutboxExecucaoDao;
import administrativo.atualizacaoAgendada.endpoint.FormularioEndpoint;
import administrativo.atualizacaoAgendada.model.StatusAtualizacaoModelFX;
import administrativo.atualizacaoAgendada.objetos.FormularioObjeto;
import administrativo.atualizacaoAgendada.rtc.SincronizadorPacoteRtc;

import norvotor.ui.util.JanelaParaFXML;

import com.fasterxml.jackson.databind.ObjectMapper;

import conexao.backUp;
import conexao.config.ArquivoConfiguracao;

import core.permissao.Modulos;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;
import java.util.function.IntSupplier;

import javax.swing.SwingUtilities;

/**
 * Each instance owns its own pool, so a second instance schedules every job a second time; the
 * static helpers take the executor and collaborators as parameters and use no instance state.
 */
public class AgendadorTarefasService {
    /**
     * Agenda a preparação do certificado uma única vez; o método estático
     * recebe o agendador e a marca de agendamento.
     */
    private final AtomicBoolean certificadoAgendado = new AtomicBoolean();

    /**
     * Delegates to the static form with this instance's pool and flag, so the preparation is
     * scheduled at most once per instance unless the pool rejects it.
     */
    public void agendarCertificado(Runnable preparar) {
        agendarCertificado(scheduler, certificadoAgendado, preparar);
    }

    static void agendarCertificado(java.util.concurrent.ScheduledExecutorService executor,
            AtomicBoolean agendado, Runnable preparar) {
        // compareAndSet lets exactly one caller win even when several threads call at once; every
        // later call does nothing, including while the first task is still pending.
        if (agendado.compareAndSet(false, true)) {
            try {
                // The task runs one second later on a pool thread, never on the caller's thread.
                executor.schedule(preparar,
                        1, TimeUnit.SECONDS);
            } catch (java.util.concurrent.RejectedExecutionException e) {
                // Agendador encerrado: libera a marca para que o primeiro uso ainda possa tentar.
                agendado.set(false);
                System.err.println("[Agendador][Certificado] Agendador encerrado; resta o primeiro uso.");
            }
        }
    }

    /**
     * Kept apart from the certificate flag so each one-shot job is guarded independently.
     */
    private final AtomicBoolean jasperAgendado = new AtomicBoolean();
    /**
     * The cloud backup starts 10 minutes after construction, while the hourly local backup starts
     * at once, giving the first local backup time to set backupOK before it is read.
     */
    private static final long BACKUP_NUVEM_DELAY_MINUTOS = 10;
    private static final long BACKUP_NUVEM_INTERVALO_MINUTOS = 130;
    private static final long PROMOCAO_INTERVALO_MINUTOS = 30;
    private static final long RTC_INTERVALO_MINUTOS = 60;
    private static final long FORMULARIO_DELAY_MINUTOS = 1;
    private static final long POSPAGO_DELAY_MINUTOS = 1;
    private static final long FORMULARIO_INTERVALO_MINUTOS = 10;
    /**
     * Seconds, used both as the initial delay and as the gap after each run ends.
     */
    private static final long KIT_MULTILOJA_DELAY_SEGUNDOS = 10;
    private static final long KIT_MULTILOJA_INTERVALO_SEGUNDOS = 10;
    private static final long INVENTARIO_DELAY_MINUTOS = 1;
    private static final long INVENTARIO_INTERVALO_MINUTOS = 60;

    /** Aquecimento fora do arranque, agendado uma única vez por agendador. */
    public void agendarAquecimentoJasper(Runnable aquecimento) {
        agendarAquecimentoJasper(scheduler, jasperAgendado, aquecimento);
    }

    /**
     * Same once-only guard as the certificate job; if the pool has already been shut down, the
     * flag is cleared and the warm-up simply does not run.
     */
    static void agendarAquecimentoJasper(ScheduledExecutorService executor, AtomicBoolean agendado,
            Runnable aquecimento) {
        if (agendado.compareAndSet(false, true)) {
            try {
                executor.schedule(aquecimento, 1, TimeUnit.SECONDS);
            } catch (java.util.concurrent.RejectedExecutionException e) {
                agendado.set(false);
                System.err.println("[Agendador][Jasper] Agendador encerrado; aquecimento dispensado.");
            }
        }
    }

    /**
     * All recurring jobs share these eight threads, so a slow job delays others only when every
     * thread is busy. Daemon threads do not keep the JVM alive. Field initializers run in textual
     * order before the constructor body, so the pool and every service exist when agendarRotinas
     * is called.
     */
    private final ScheduledExecutorService scheduler =
            Executors.newScheduledThreadPool(8, r -> {
                // Including the nanosecond clock gives threads created at different moments
                // different names.
                Thread t = new Thread(r, "sched-" + System.nanoTime());
                t.setDaemon(true);
                return t;
            });

    /**
     * Every job writes its own property here as text such as "OK" or "ERRO", from pool threads.
     */
    private final StatusAtualizacaoModelFX status;
    /**
     * Volatile because it is assigned on the Swing event thread and read by callers on other
     * threads.
     */
    private volatile JanelaParaFXML janelaStatus;

    // Serviços
private final KitMultilojaService kitMultilojaService = new KitMultilojaService();
    private final CorrecaoClientePospagoService correcaoPospagoService =
            new CorrecaoClientePospagoService();
    private final PromocaoService promocaoService = new PromocaoService();
    private final FechamentoInventarioAnualService inventarioAnualService =
            new FechamentoInventarioAnualService();
    private final FeedbackService feedbackService = new FeedbackService();
    private final BackupNuvemService backupNuvemService = new BackupNuvemService();
    /**
     * The export folder is built once from the installation location at construction time, so a
     * later change to localInstalacao does not affect it.
     */
    private final ExportacaoNotasService exportacaoNotasService =
            new ExportacaoNotasService("C:\\" + AdministrativoContext.localInstalacao + "\\NF XML");
    /**
     * The download base comes from a system property read at construction; the built-in default is
     * used when the property is absent.
     */
    private final VersaoService versaoService =
            new VersaoService(System.getProperty("norvotor.download.url", "https://www.sistemas-gestao.example/app/"));
    private final LicencaService licencaService = new LicencaService();
    private final ContadorService contadorService = new ContadorService();
    private final ContingenciaService contingenciaService = new ContingenciaService();
    private final TokenService tokenService = new TokenService();
    private final RtcAtualizacaoService rtcAtualizacaoService =
            new RtcAtualizacaoService();
    private final IbptService ibptService = new IbptService();
    private final OutboxSincronizacaoService outboxSincronizacaoService =
            new OutboxSincronizacaoService();
    private final OutboxEntradaSincronizacaoService outboxEntradaSincronizacaoService =
            new OutboxEntradaSincronizacaoService();
    private final OutboxLimpezaService outboxLimpezaService =
            new OutboxLimpezaService();
    private final InventarioSincronizacaoService inventarioSincronizacaoService =
            new InventarioSincronizacaoService();
    private final WelvivioGrupoAtivacaoService welvivioGrupoAtivacaoService =
            new WelvivioGrupoAtivacaoService();

    /**
     * Written only by the local backup job and read by the cloud backup and feedback jobs on other
     * threads. It starts false, so until the first local backup succeeds the cloud job reports
     * that it is waiting.
     */
    private volatile boolean backupOK = false;
    /**
     * Set to true only after an RTC sync returns without exception, and never reset.
     */
    private volatile boolean rtcPrimeiraSincronizacaoOk = false;
    /**
     * Serializes RTC syncs so a token-triggered sync and the hourly one never run at the same
     * time.
     */
    private final Object rtcLock = new Object();
    // ----------------- Construtor -----------------
    public AgendadorTarefasService(StatusAtualizacaoModelFX status) {
        // Assigned before agendarRotinas because jobs with zero initial delay, such as the token
        // refresh, local backup and promotions, may write to the model immediately.
        this.status = status;
        logInicio("Construtor iniciado. localInstalacao=" + AdministrativoContext.localInstalacao
                + ", maquina=" + ArquivoConfiguracao.getMaquina()
                + ", thread=" + Thread.currentThread().getName());
        logInicio("Agendando rotinas");
        agendarRotinas();
        // At JVM exit the hook closes the status window and stops the pool, interrupting running
        // jobs.
        Runtime.getRuntime().addShutdownHook(new Thread(this::shutdown));
        logInicio("Construtor finalizado");
    }

    // ----------------- Tela de Status -----------------
    public synchronized void abrirTelaStatus() {
        // An existing window is reused and only brought to the front.
        if (janelaStatus != null) {
            SwingUtilities.invokeLater(() -> {
                janelaStatus.toFront();
                janelaStatus.requestFocus();
            });
            return;
        }
        // The window is built on the Swing event thread, and the field is set only once
        // construction there has finished.
        SwingUtilities.invokeLater(() -> {
            JanelaParaFXML j = new JanelaParaFXML(
                    "/fxml/administrativo/atualizacaoAgendada/statusAtualizacao/status_atualizacao.fxml",
                    "Status da Atualização", null);
            // The controller is bound to the same model the jobs write to, so the window shows
            // their current values.
            j.withController(StatusAtualizacaoController.class, ctrl -> ctrl.bind(status));
            janelaStatus = j;
        });
    }

    public synchronized void fecharTelaStatus() {
        if (janelaStatus != null) {
            // The field is cleared before disposing, so a later abrirTelaStatus builds a new
            // window instead of focusing a disposed one.
            JanelaParaFXML ref = janelaStatus;
            janelaStatus = null;
            SwingUtilities.invokeLater(ref::dispose);
        }
    }

    public StatusAtualizacaoModelFX getStatusModel() {
        return status;
    }

    public void shutdown() {
        fecharTelaStatus();
        // shutdownNow cancels pending and periodic runs and interrupts running ones; scheduling
        // after this throws RejectedExecutionException, which the once-only methods catch.
        scheduler.shutdownNow();
    }

    // ----------------- Agendamento das rotinas -----------------
    private void agendarRotinas() {
        // A single delayed run; the machine number is read through the supplier when it runs, not
        // now.
        agendarCorrecaoPospago(scheduler, correcaoPospagoService,
                ArquivoConfiguracao::getMaquina, this::log);

        // Kit e multiloja usam delay fixo: cada próxima execução inicia
        // 10 s depois do término da anterior.
        agendarKitMultiloja(scheduler, kitMultilojaService, ArquivoConfiguracao::getMaquina,
                Modulos::isWELVIVIO, this::log);

        // Fixed delay means the next run starts 60 minutes after the previous one ends, so a long
        // run pushes later runs back instead of overlapping them.
        scheduler.scheduleWithFixedDelay(() -> {
            int maquina = ArquivoConfiguracao.getMaquina();
            // O inventário anual roda somente na máquina 1.
            if (maquina != 1) return;
            // nanoTime is used only to measure this run's duration for the log line.
            long inicio = System.nanoTime();
            try {
                var resultado = inventarioAnualService.executarSeNecessario(maquina);
                System.out.println("[Agendador][Inventario anual] status="
                        + resultado.status()
                        + ", itens=" + resultado.itens()
                        + ", duracaoMs=" + java.util.concurrent.TimeUnit
                        .NANOSECONDS.toMillis(System.nanoTime() - inicio));
            } catch (Exception e) { log("Inventario anual", e); }
        }, INVENTARIO_DELAY_MINUTOS, INVENTARIO_INTERVALO_MINUTOS,
                java.util.concurrent.TimeUnit.MINUTES);

        // Formulário
        scheduler.scheduleWithFixedDelay(() -> {
            // The machine check sits outside the try, so the job on other machines returns without
            // touching the status model.
            if (!maquinaPodeEnviarFormulario(ArquivoConfiguracao.getMaquina())) return;
            try { enviarFormulario(); } catch (Exception e) { log("Formulario", e); }
        }, FORMULARIO_DELAY_MINUTOS, FORMULARIO_INTERVALO_MINUTOS,
                java.util.concurrent.TimeUnit.MINUTES);

        // Token
        scheduler.scheduleAtFixedRate(this::atualizarToken, 0, 50, java.util.concurrent.TimeUnit.MINUTES);

        // Reforma tributária: a cada 60 minutos (a primeira sincronização ocorre após o token)
        scheduler.scheduleAtFixedRate(() -> executarRtc("agendado", false),
                RTC_INTERVALO_MINUTOS, RTC_INTERVALO_MINUTOS,
                java.util.concurrent.TimeUnit.MINUTES);

        // Backup local
        scheduler.scheduleAtFixedRate(() -> {
            // Runs immediately and then hourly; the result goes into backupOK before the status so
            // the cloud and feedback jobs see the latest outcome. A thrown exception also counts
            // as a failed backup.
            try {
                backupOK = new backUp().fazerBack(1);
                status.setBackup(backupOK ? "OK" : "ERRO");
            } catch (Exception e) { backupOK = false; status.setBackup("ERRO"); log("Backup local", e); }
        }, 0, 1, java.util.concurrent.TimeUnit.HOURS);

        // Promoções
        scheduler.scheduleAtFixedRate(() -> {
            // Catching Exception inside each job keeps its schedule alive, since an exception
            // escaping a periodic task cancels its later runs.
            try { status.setPromocao(promocaoService.processarPromocoes() ? "OK" : "ERRO"); }
            catch (Exception e) { status.setPromocao("ERRO"); log("Promoções", e); }
        }, 0, PROMOCAO_INTERVALO_MINUTOS, java.util.concurrent.TimeUnit.MINUTES);

        // Licença
        scheduler.scheduleAtFixedRate(() -> {
            // First run after 1 minute, then every 180 minutes.
            try { status.setLicenca(licencaService.processarLicenca() ? "OK" : "ERRO"); }
            catch (Exception e) { status.setLicenca("ERRO"); log("Licença", e); }
        }, 1, 180, java.util.concurrent.TimeUnit.MINUTES);

        // Atualização
        scheduler.scheduleAtFixedRate(() -> {
            // First run after 1 minute, then every 6 hours.
            try {
                System.out.println("[Agendador][Atualizacao] Iniciando rotina agendada de atualizacao.");
                VersaoService.ResultadoAtualizacao resultado = versaoService.atualizar();
                System.out.println("[Agendador][Atualizacao] Rotina agendada finalizada. status="
                        + resultado.getStatus() + ", versao=" + resultado.getVersao());
                // Failure is tested first, so an unsuccessful result never reaches the optional or
                // mandatory branches; a successful result that is neither optional nor mandatory
                // is reported as "OK".
                if (!resultado.isSucesso()) {
                    status.setAtualizacao("ERRO");
                } else if (resultado.isOpcional()) {
                    status.setAtualizacaoDisponivel(resultado.getVersao(), resultado.getObservacao());
                } else if (resultado.isObrigatoria()) {
                    status.setAtualizacaoObrigatoriaPreparada(resultado.getVersao());
                } else {
                    status.setAtualizacao("OK");
                }
            }
            catch (Exception e) { status.setAtualizacao("ERRO"); log("Atualizacao", e); }
        }, 1, 360, java.util.concurrent.TimeUnit.MINUTES);

// Backup em nuvem
        System.out.println("[Agendador][Backup nuvem] Agendado para iniciar em "
                + BACKUP_NUVEM_DELAY_MINUTOS + " min e repetir a cada "
                + BACKUP_NUVEM_INTERVALO_MINUTOS + " min.");
        // With a 10-minute delay and 130-minute period, runs start at minutes 10, 140, 270 and so
        // on; a run that overruns makes the next start late but never overlaps it.
        scheduler.scheduleAtFixedRate(() -> {
            long inicio = System.currentTimeMillis();
            int maquina = ArquivoConfiguracao.getMaquina();
            System.out.println("[Agendador][Backup nuvem] Entrou na rotina. maquina=" + maquina
                    + ", backupOK=" + backupOK
                    + ", arquivo=" + AdministrativoContext.backup);
            // Checks run in this order: machine number, then the active-system module, then
            // backupOK, each early exit leaving its own status text.
            if (maquina != 1) {
                System.out.println("[Agendador][Backup nuvem] Ignorado: maquina nao e servidor. duracao="
                        + duracao(inicio));
                status.setBackupNuvem("Não Servidor");
                return;
            }
            if (!Modulos.isSISTEMAATIVO()) {
                System.out.println("[Agendador][Backup nuvem] Ignorado: versao free. duracao="
                        + duracao(inicio));
                status.setBackupNuvem("Versao free");
                return;
            }
            try {
                if (backupOK) {
                    File arquivoBackup = new File(AdministrativoContext.backup);
                    System.out.println("[Agendador][Backup nuvem] Chamando envio. existe="
                            + arquivoBackup.exists() + ", tamanho=" + formatarBytes(arquivoBackup));
                    // Upload is attempted only when the most recent local backup succeeded;
                    // whether anything is actually sent is decided by the service.
                    boolean enviado = backupNuvemService.enviarSeNecessario(arquivoBackup);
                    status.setBackupNuvem(enviado ? "OK" : "ERRO");
                    System.out.println("[Agendador][Backup nuvem] Finalizado. enviado=" + enviado
                            + ", status=" + (enviado ? "OK" : "ERRO")
                            + ", duracao=" + duracao(inicio));
                }
                else {
                    status.setBackupNuvem("Aguardando backup local");
                    System.out.println("[Agendador][Backup nuvem] Aguardando backup local. duracao="
                            + duracao(inicio));
                }
            }
            catch (Exception e) {
                status.setBackupNuvem("ERRO");
                System.err.println("[Agendador][Backup nuvem] Erro depois de " + duracao(inicio));
                log("Backup nuvem", e);
            }
        }, BACKUP_NUVEM_DELAY_MINUTOS, BACKUP_NUVEM_INTERVALO_MINUTOS,
                java.util.concurrent.TimeUnit.MINUTES);
        // Contingência (servidor): inicia após 2 minutos e repete a cada 30 minutos.
        scheduler.scheduleAtFixedRate(() -> {
            // Starts 2 minutes after construction and repeats every 30 minutes, checking the
            // machine number on every run.
            if (ArquivoConfiguracao.getMaquina() != 1) {
                status.setContingencia("Não Servidor");
                return;
            }
            try {
                status.setContingencia(contingenciaService.processarSeNecessario() ? "OK" : "ERRO");
            } catch (Exception e) {
                status.setContingencia("ERRO");
                log("Contingência", e);
            }
        }, 2, 30, java.util.concurrent.TimeUnit.MINUTES);

        // Contador (servidor): atraso aleatório de até 6 horas apenas antes da
        // primeira execução. As próximas rodam a cada 6 horas.
        int jitter = java.util.concurrent.ThreadLocalRandom.current().nextInt(1, 361);
        // nextInt(1, 361) gives a whole number of minutes from 1 to 360; for example jitter 95
        // runs the counter at minutes 95, 455 and 815.
        scheduler.scheduleAtFixedRate(() -> {
            if (ArquivoConfiguracao.getMaquina() != 1) {
                status.setContador("Não Servidor");
                return;
            }
            try {
                status.setContador(contadorService.processar() ? "OK" : "ERRO");
            } catch (Exception e) {
                status.setContador("ERRO");
                log("Contador", e);
            }
        }, jitter, 360, java.util.concurrent.TimeUnit.MINUTES);

        // Feedback
        scheduler.scheduleAtFixedRate(() -> {
            // Passes whatever backupOK holds at this moment, so feedback reflects the last local
            // backup result.
            if (ArquivoConfiguracao.getMaquina() != 1) {
                status.setFeedback("Não Servidor");
                return;
            }
            try { status.setFeedback(feedbackService.enviarFeedback(backupOK) ? "OK" : "ERRO"); }
            catch (Exception e) { status.setFeedback("ERRO"); log("Feedback", e); }
        }, 10, 60, java.util.concurrent.TimeUnit.MINUTES);

// ---------- Agendamento: Exportação de notas (40 min) ----------
        scheduler.scheduleAtFixedRate(() -> {
            try {
                // Machines without an export target keep true and report "OK" without calling the
                // service.
                boolean exportacaoOK = true; // padrão: OK para máquinas sem exportação
                // Machine 1 exports under "backup", machine 2 under "backup1" and machine 3 under
                // "backup2".
                switch (ArquivoConfiguracao.getMaquina()) {
                    case 1:
                        exportacaoOK = exportacaoNotasService.processar("backup");
                        break;
                    case 2:
                        exportacaoOK = exportacaoNotasService.processar("backup1");
                        break;
                    case 3:
                        exportacaoOK = exportacaoNotasService.processar("backup2");
                        break;
                    default:
                        // Nenhuma diretiva específica: mantém OK
                        break;
                }
                status.setExportacao(exportacaoOK ? "OK" : "ERRO");
            } catch (Exception e) {
                status.setExportacao("ERRO");
                log("Exportação de notas", e);
            }
        }, 10, 40, java.util.concurrent.TimeUnit.MINUTES);

        // IBPT
        scheduler.scheduleAtFixedRate(() -> {
            // First run 4 hours after construction, then once every 24 hours.
            if (ArquivoConfiguracao.getMaquina() != 1) {
                status.setIbpt("Não Servidor");
                return;
            }
            try { status.setIbpt(ibptService.atualizar() ? "OK" : "ERRO"); }
            catch (Exception e) { status.setIbpt("ERRO"); log("IBPT", e); }
        }, 4, 24, java.util.concurrent.TimeUnit.HOURS);

// Outbox Multiloja (servidor): ciclo de 30 segundos com entrada, envio e
// sincronização de inventário.
        scheduler.scheduleAtFixedRate(() -> {
            // Runs every 30 seconds; on non-server machines only the status is set.
            if (!maquinaPodeSincronizarOutbox(ArquivoConfiguracao.getMaquina())) {
                status.setOutbox("Não Servidor");
                return;
            }
            try {
                // Atualiza o estado de ativação antes de tocar a fila.
                if (!new WelvivioAtivacaoDao().atualizarEstado()) return;
                // tentarIniciar returning null means another terminal holds the run, per the
                // status text; Java allows a null resource and skips closing it, while a non-null
                // one is closed on every exit path, including the early returns below.
                try (OutboxExecucaoDao execucao = OutboxExecucaoDao.tentarIniciar()) {
                    if (execucao == null) {
                        status.setOutbox("Em execução em outro terminal");
                        return;
                    }
                    if (!welvivioGrupoAtivacaoService.grupoAtivo()) {
                        status.setOutbox("INATIVO");
                        return;
                    }
                    // Each of the three syncs runs regardless of the others' results, in the order
                    // entry, send, inventory.
                    boolean entradaOK = outboxEntradaSincronizacaoService.sincronizar();
                    boolean envioOK = outboxSincronizacaoService.sincronizar();
                    boolean inventarioOK = inventarioSincronizacaoService.sincronizar();
                    // The cycle is "OK" only when all three syncs returned true.
                    status.setOutbox(envioOK && entradaOK && inventarioOK ? "OK" : "ERRO");
                }
            } catch (Exception e) {
                status.setOutbox("ERRO");
                log("Outbox", e);
            }
        }, 30, 30, java.util.concurrent.TimeUnit.SECONDS);

// Outbox Multiloja: limpeza local a cada 10 minutos.
        scheduler.scheduleAtFixedRate(() -> {
            // Cleanup also needs the execution guard; when another terminal holds it this cycle is
            // skipped and no status is written.
            if (!maquinaPodeSincronizarOutbox(ArquivoConfiguracao.getMaquina())) return;
            try {
                if (!Modulos.isWELVIVIO()) return;
                try (OutboxExecucaoDao execucao = OutboxExecucaoDao.tentarIniciar()) {
                    if (execucao != null) outboxLimpezaService.limparLocal();
                }
            } catch (Exception e) {
                log("Limpeza local da outbox", e);
            }
        }, 2, 10, java.util.concurrent.TimeUnit.MINUTES);
    }

    /**
     * Agenda, de forma independente, o Kit e a vigilância multiloja
     * (esta somente na máquina 1), ambos com delay fixo.
     */
    static void agendarKitMultiloja(ScheduledExecutorService executor,
            KitMultilojaService servico,
            IntSupplier maquina,
            BooleanSupplier multilojaAtiva,
            BiConsumer<String, Exception> registrarErro) {
        // Kit runs on every machine, starting 10 seconds in and then 10 seconds after each run
        // ends.
        executor.scheduleWithFixedDelay(() -> {
            try { servico.executarKit(maquina.getAsInt()); }
            catch (Exception e) { registrarErro.accept("Kit", e); }
        }, KIT_MULTILOJA_DELAY_SEGUNDOS, KIT_MULTILOJA_INTERVALO_SEGUNDOS, java.util.concurrent.TimeUnit.SECONDS);

        // Scheduled as a separate task, so a slow or failing kit run does not delay the multiloja
        // check.
        executor.scheduleWithFixedDelay(() -> {
            try {
                int numeroMaquina = maquina.getAsInt();
                if (numeroMaquina != 1) return;
                // The module flag is read on each run, so a change takes effect at the next cycle.
                servico.executarMultiloja(numeroMaquina, multilojaAtiva.getAsBoolean());
            }
            catch (Exception e) { registrarErro.accept("Multiloja", e); }
        }, KIT_MULTILOJA_DELAY_SEGUNDOS, KIT_MULTILOJA_INTERVALO_SEGUNDOS,
                java.util.concurrent.TimeUnit.SECONDS);
    }

    /** Agenda a correção pós-pago somente na máquina servidora (máquina 1). */
    static void agendarCorrecaoPospago(ScheduledExecutorService executor,
            CorrecaoClientePospagoService servico,
            IntSupplier maquina,
            BiConsumer<String, Exception> registrarErro) {
        // A one-shot task one minute after scheduling; it is never repeated.
        executor.schedule(() -> {
            try {
                int numeroMaquina = maquina.getAsInt();
                // If the machine is not 1 at that moment, the correction does not run again for
                // this instance.
                if (numeroMaquina != 1) {
                    return;
                }
                long inicio = System.nanoTime();
                servico.executar(numeroMaquina);
                System.out.println("[Agendador][Pos-pago] Correcao concluida. duracaoMs="
                        + java.util.concurrent.TimeUnit.NANOSECONDS
                        .toMillis(System.nanoTime() - inicio));
            } catch (Exception e) {
                registrarErro.accept("Correcao de cliente pos-pago", e);
            }
        }, POSPAGO_DELAY_MINUTOS, java.util.concurrent.TimeUnit.MINUTES);
    }

    // ----------------- Métodos auxiliares -----------------
    /** Pede o token já, fora do ciclo de 50 minutos (p. ex. quando o id do sistema acaba de ser criado). */
    public void atualizarTokenAgora() {
        // Runs as soon as a pool thread is free, independently of the 50-minute cycle.
        scheduler.execute(this::atualizarToken);
    }

    private void atualizarToken() {
        try {
            // An exception here skips both the "OK" status and the RTC call, so RTC follows only a
            // successful refresh.
            tokenService.atualizarToken();
            status.setToken("OK");
            // true limits this path to the first successful RTC sync; the hourly job keeps syncing
            // afterwards.
            executarRtc("apos-token", true);
        }
        catch (Exception e) { status.setToken("ERRO"); log("Token", e); }
    }

    private void enviarFormulario() {
        // The file is looked for under the installation folder on each run; when it is absent
        // nothing happens.
        File file = new File("C:\\" + AdministrativoContext.localInstalacao + "\\formulario.txt");
        if (file.exists()) {
            try (FileReader x = new FileReader(file); BufferedReader lerArq = new BufferedReader(x)) {
                // Only the first line is read, so the whole JSON must be on that line.
                String json = lerArq.readLine();
                ObjectMapper mapper = new ObjectMapper();
                FormularioObjeto formulario = mapper.readValue(json, FormularioObjeto.class);
                lerArq.close();
                // Deletion happens only after parsing succeeds; a file that fails to parse raises
                // an IOException first and stays for the next run.
                file.delete();
                FormularioEndpoint formularioEndpoint = new FormularioEndpoint();
                // Exceptions other than IOException thrown by the send reach the scheduled job's
                // catch and are logged under "Formulario".
                formularioEndpoint.enviarFormulario(formulario);
            } catch (IOException ex) {
                // Jackson's parse errors are IOExceptions, so malformed JSON is reported here as
                // well as read errors.
                System.err.println("Erro ao ler arquivo formulario " + ex.getMessage());
            }
        }
    }

    /** O formulário é operação exclusiva do servidor (máquina 1). */
    static boolean maquinaPodeEnviarFormulario(int maquina) {
        return maquina == 1;
    }

    private void executarRtc(String origem, boolean somentePrimeiraSincronizacao) {
        // The machine number is read on every call, so a configuration change takes effect at the
        // next sync.
        int maquina = ArquivoConfiguracao.getMaquina();
        if (!maquinaPodeExecutarRtc(maquina)) {
            System.out.println("[Agendador][RTC] Sincronizacao ignorada. origem=" + origem
                    + ", maquina=" + maquina
                    + ", motivo=maquina_nao_liberada");
            return;
        }
        // Token e agendamento podem disparar quase ao mesmo tempo; a verificação
        // se repete dentro do lock.
        if (somentePrimeiraSincronizacao && rtcPrimeiraSincronizacaoOk) return;
        // Double check: if a token-triggered call and atualizarTokenAgora both pass the unlocked
        // test, the first sets the flag inside the lock and the second sees it here and returns.
        synchronized (rtcLock) {
            if (somentePrimeiraSincronizacao && rtcPrimeiraSincronizacaoOk) return;
            try {
                System.out.println("[Agendador][RTC] Iniciando sincronizacao. origem=" + origem);
                SincronizadorPacoteRtc.Resultado resultado =
                        rtcAtualizacaoService.atualizar();
                // Set only after atualizar returns normally; an exception leaves it false, so the
                // next token refresh, every 50 minutes, retries the sync.
                rtcPrimeiraSincronizacaoOk = true;
                System.out.println("[Agendador][RTC] Sincronizacao finalizada. origem=" + origem
                        + ", status=" + resultado.status()
                        + ", versao=" + resultado.versao()
                        + ", regras=" + resultado.quantidadeRegras());
            }
            catch (Exception e) { log("Reforma tributaria", e); }
        }
    }

    /** Somente a máquina 1 sincroniza o pacote da reforma tributária. */
    static boolean maquinaPodeExecutarRtc(int maquina) {
        return maquina == 1;
    }

    /** A outbox opera exclusivamente na máquina 1 (servidor). */
    static boolean maquinaPodeSincronizarOutbox(int maquina) {
        return maquina == 1;
    }

    /**
     * Prints the job name and message, then the full stack trace, to standard error.
     */
    private void log(String tarefa, Exception e) {
        System.err.println("[Agendador] " + tarefa + " -> " + e.getMessage());
        e.printStackTrace(System.err);
    }

    /**
     * Prefixes each startup message with the local date and time.
     */
    private void logInicio(String mensagem) {
        System.out.println("[Agendador][Startup][" + java.time.LocalDateTime.now() + "] " + mensagem);
    }

    /**
     * For example a start 1500 ms ago gives "1500 ms (1.5 s)".
     */
    private static String duracao(long inicioMillis) {
        long duracaoMillis = System.currentTimeMillis() - inicioMillis;
        return duracaoMillis + " ms (" + (duracaoMillis / 1000.0) + " s)";
    }

    /**
     * A null or missing file reports "0 bytes" without calling length.
     */
    private static String formatarBytes(File arquivo) {
        if (arquivo == null || !arquivo.exists()) {
            return "0 bytes";
        }
        long bytes = arquivo.length();
        // Locale.US keeps a dot as decimal separator; for example 5242880 bytes gives "5242880
        // bytes (5.00 MB)".
        return bytes + " bytes (" + String.format(java.util.Locale.US, "%.2f MB", bytes / 1024.0 / 1024.0) + ")";
    }
}
