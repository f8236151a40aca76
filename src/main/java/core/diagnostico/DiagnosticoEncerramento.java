/*
 * Appends records about how the JVM is ending to a log file, without any UI. instalar runs its
 * setup once: it puts a default uncaught-exception handler in front of any existing one, adds a
 * shutdown hook that dumps every live thread's stack, and logs basic Java environment properties.
 * Each public record method starts from the same header of timestamp, event, pid and current
 * thread. It then hands the text to escrever, which appends it under one lock and reports write
 * failures only on stderr. registrarSaida keeps the last exit reason so the shutdown hook can
 * include it.
 */
package core.diagnostico;

import core.model.AppContext;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Comparator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Registra eventos criticos da JVM diretamente em arquivo, sem depender de UI.
 */
public final class DiagnosticoEncerramento {

    public static final String PROPRIEDADE_ARQUIVO = "alra.diagnostico.encerramento.arquivo";

    private static final String NOME_ARQUIVO = "diagnostico-encerramento.log";
    private static final DateTimeFormatter DATA_HORA = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");
    private static final Object BLOQUEIO_ARQUIVO = new Object();
    private static final AtomicBoolean INSTALADO = new AtomicBoolean();

    /**
     * Volatile so the shutdown hook thread sees the reason most recently set by registrarSaida on
     * another thread. It keeps its initial value if registrarSaida is never called.
     */
    private static volatile String ultimoMotivoSaida = "NAO_INFORMADO";

    private DiagnosticoEncerramento() {
    }

    public static void instalar() {
        // compareAndSet lets only the first call proceed. Repeated or concurrent calls therefore
        // cannot chain the handler onto itself or add a second hook that would duplicate records.
        if (!INSTALADO.compareAndSet(false, true)) {
            return;
        }

        Thread.UncaughtExceptionHandler anterior = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, erro) -> {
            registrarExcecao("EXCECAO_NAO_TRATADA", thread, erro);
            // The previous handler runs after logging, and when it returns normally the stack is
            // not printed again. System.err gets the trace only when there is no previous handler
            // or when it threw.
            if (anterior != null) {
                try {
                    anterior.uncaughtException(thread, erro);
                    return;
                } catch (Throwable falhaNoHandlerAnterior) {
                    registrarExcecao("FALHA_HANDLER_ANTERIOR", thread, falhaNoHandlerAnterior);
                }
            }
            erro.printStackTrace(System.err);
        });

        try {
            // The hook's dump also lists its own thread, under the name given here, next to the
            // reason last stored by registrarSaida.
            Runtime.getRuntime().addShutdownHook(new Thread(
                    () -> registrarEstadoThreads("JVM_SHUTDOWN_INICIADO", "ultimoMotivoSaida=" + ultimoMotivoSaida),
                    "alra-diagnostico-encerramento"
            ));
        } catch (IllegalStateException | SecurityException e) {
            // addShutdownHook throws IllegalStateException once shutdown has begun. The failure is
            // logged, and installation still finishes with the final event.
            registrarExcecao("FALHA_INSTALAR_SHUTDOWN_HOOK", Thread.currentThread(), e);
        }

        registrarEvento("DIAGNOSTICO_ENCERRAMENTO_INSTALADO", ambienteBasico());
    }

    public static void registrarEvento(String evento, String detalhes) {
        escrever(formatarCabecalho(evento) + textoSeguro(detalhes) + System.lineSeparator());
    }

    public static void registrarExcecao(String evento, Thread thread, Throwable erro) {
        StringBuilder conteudo = new StringBuilder(formatarCabecalho(evento));
        Thread origem = thread != null ? thread : Thread.currentThread();
        conteudo.append("threadOrigem=").append(descreverThread(origem)).append(System.lineSeparator());

        if (erro != null) {
            StringWriter pilha = new StringWriter();
            erro.printStackTrace(new PrintWriter(pilha));
            conteudo.append(pilha);
        } else {
            conteudo.append("erro=null").append(System.lineSeparator());
        }

        escrever(conteudo.toString());
    }

    public static void registrarSaida(String motivo, int status) {
        // A null motivo is stored as an empty string, and this value replaces any earlier reason.
        ultimoMotivoSaida = textoSeguro(motivo);
        StringBuilder conteudo = new StringBuilder(formatarCabecalho("SOLICITACAO_SYSTEM_EXIT"));
        conteudo.append("motivo=").append(ultimoMotivoSaida).append(System.lineSeparator());
        conteudo.append("status=").append(status).append(System.lineSeparator());
        adicionarPilhaAtual(conteudo);
        escrever(conteudo.toString());
    }

    public static void registrarPilhaAtual(String evento, String detalhes) {
        StringBuilder conteudo = new StringBuilder(formatarCabecalho(evento));
        conteudo.append(textoSeguro(detalhes)).append(System.lineSeparator());
        adicionarPilhaAtual(conteudo);
        escrever(conteudo.toString());
    }

    /**
     * Captures the calling thread's stack, so the record shows which code asked for the event. The
     * first frames are getStackTrace and this class's own methods.
     */
    private static void adicionarPilhaAtual(StringBuilder conteudo) {
        conteudo.append("origem:").append(System.lineSeparator());
        for (StackTraceElement elemento : Thread.currentThread().getStackTrace()) {
            conteudo.append("  at ").append(elemento).append(System.lineSeparator());
        }
    }

    public static void registrarEstadoThreads(String evento, String detalhes) {
        StringBuilder conteudo = new StringBuilder(formatarCabecalho(evento));
        conteudo.append(textoSeguro(detalhes)).append(System.lineSeparator());
        conteudo.append("threadsVivas:").append(System.lineSeparator());

        // Sorting by thread name keeps the dump order stable between records instead of following
        // map iteration order.
        Thread.getAllStackTraces().entrySet().stream()
                .sorted(Comparator.comparing(entry -> entry.getKey().getName()))
                .forEach(entry -> adicionarThread(conteudo, entry));

        escrever(conteudo.toString());
    }

    /**
     * Read on every write, so a changed system property applies to the next record. Without that
     * property the file goes in the AppContext.localInstalacao folder under the C drive root, so a
     * folder X gives C:\X\diagnostico-encerramento.log. A fixed folder name is used when
     * localInstalacao is null or blank.
     */
    public static Path arquivoLog() {
        String sobrescrito = System.getProperty(PROPRIEDADE_ARQUIVO, "").trim();
        if (!sobrescrito.isEmpty()) {
            return Path.of(sobrescrito);
        }

        String pasta = AppContext.localInstalacao;
        if (pasta == null || pasta.isBlank()) {
            pasta = "ElvaVel";
        }
        return Path.of("C:\\", pasta, NOME_ARQUIVO);
    }

    private static void adicionarThread(StringBuilder conteudo, Map.Entry<Thread, StackTraceElement[]> entry) {
        Thread thread = entry.getKey();
        conteudo.append(System.lineSeparator())
                .append('[').append(descreverThread(thread)).append(']')
                .append(System.lineSeparator());
        for (StackTraceElement elemento : entry.getValue()) {
            conteudo.append("  at ").append(elemento).append(System.lineSeparator());
        }
    }

    private static String formatarCabecalho(String evento) {
        return System.lineSeparator()
                + "============================================================" + System.lineSeparator()
                + "data=" + LocalDateTime.now().format(DATA_HORA) + System.lineSeparator()
                + "evento=" + textoSeguro(evento) + System.lineSeparator()
                + "pid=" + ProcessHandle.current().pid() + System.lineSeparator()
                + "thread=" + descreverThread(Thread.currentThread()) + System.lineSeparator();
    }

    private static String ambienteBasico() {
        return "java.version=" + System.getProperty("java.version", "") + System.lineSeparator()
                + "java.home=" + System.getProperty("java.home", "") + System.lineSeparator()
                + "user.dir=" + System.getProperty("user.dir", "");
    }

    private static String descreverThread(Thread thread) {
        return thread.getName()
                + "; id=" + thread.threadId()
                + "; estado=" + thread.getState()
                + "; daemon=" + thread.isDaemon();
    }

    private static String textoSeguro(String texto) {
        return texto != null ? texto : "";
    }

    private static void escrever(String conteudo) {
        // The shared lock keeps concurrent records from this class from interleaving in the file.
        // Catching Throwable means a failed write never propagates into the handler, the hook or
        // the caller.
        synchronized (BLOQUEIO_ARQUIVO) {
            try {
                Path arquivo = arquivoLog();
                Path pasta = arquivo.getParent();
                if (pasta != null) {
                    Files.createDirectories(pasta);
                }
                Files.writeString(arquivo, conteudo, StandardCharsets.UTF_8,
                        StandardOpenOption.CREATE,
                        StandardOpenOption.WRITE,
                        StandardOpenOption.APPEND);
            } catch (Throwable e) {
                System.err.println("[DiagnosticoEncerramento] Nao foi possivel gravar o diagnostico: "
                        + e.getMessage());
            }
        }
    }
}
