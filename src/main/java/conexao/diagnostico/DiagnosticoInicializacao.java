/*
 * Times named, nested startup steps for each thread, together with the JDBC calls made inside
 * them, and prints [STARTUP_PERF] lines to standard output. medir pushes an Etapa, linked to its
 * parent through pai, onto a thread-local chain and prints INICIO. It runs the work, restores the
 * previous step and prints FIM with totals. Every JDBC wrapper goes through jdbc, which adds time
 * and counts to the current step and all its ancestors; with no step active the call just runs
 * untimed. Printing errors are swallowed, so measuring never changes the product's outcome.
 */
package conexao.diagnostico;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.Instant;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Perfilador de inicialização: mede etapas aninhadas e operações JDBC por
 * thread e escreve eventos [STARTUP_PERF] na saída padrão.
 */
public final class DiagnosticoInicializacao {
    /**
     * Innermost open step on this thread; null means no measurement is active.
     */
    private static final ThreadLocal<Etapa> ATUAL = new ThreadLocal<>();
    /**
     * Shared by all threads so step ids stay unique; it starts at 1 after the first increment.
     */
    private static final AtomicLong SEQUENCIA = new AtomicLong();
    /**
     * One second in nanoseconds. A non-connection JDBC call lasting at least this long also prints
     * a JDBC_FIM line.
     */
    private static final long LENTO_NS = 1_000_000_000L;

    private DiagnosticoInicializacao() {}

    public static <T, E extends Exception> T medir(String nome, Operacao<T, E> operacao) throws E {
        Etapa anterior = ATUAL.get();
        Etapa etapa = new Etapa(nome, anterior);
        ATUAL.set(etapa);
        escrever(etapa, "INICIO", "");
        // Tells the finally block whether the work returned or threw. The finally block runs on
        // both paths and lets the original exception propagate unchanged.
        boolean retornou = false;
        try {
            T resultado = operacao.executar();
            retornou = true;
            return resultado;
        } finally {
            // The duration is taken before the parent is restored. Restoring the parent, or
            // removing the entry at top level, keeps the chain balanced even on exception, so
            // later calls on this thread see the right parent.
            long duracao = System.nanoTime() - etapa.inicio;
            if (anterior == null) ATUAL.remove(); else ATUAL.set(anterior);
            escrever(etapa, "FIM", " status=" + (retornou ? "RETORNOU" : "EXCECAO") +
                    " duracaoMs=" + ms(duracao) +
                    " conexoes=" + etapa.conexoes +
                    " conexaoMs=" + ms(etapa.conexaoNs) +
                    " sqlOperacoes=" + etapa.sqlOperacoes +
                    " sqlMs=" + ms(etapa.sqlNs) +
                    " sqlMaxMs=" + ms(etapa.sqlMaxNs) +
                    " leituraMs=" + ms(etapa.leituraNs) +
                    " linhasLidas=" + etapa.linhas +
                    " excecoesJdbc=" + etapa.excecoes);
        }
    }

    public static <E extends Exception> void executar(String nome, Acao<E> acao) throws E {
        medir(nome, () -> { acao.executar(); return null; });
    }

    public static <T, E extends Exception> T medirSeAtivo(String nome, Operacao<T, E> operacao) throws E {
        // Nests only under a step that is already running. With none active, the work runs untimed
        // and nothing is printed.
        return ATUAL.get() == null ? operacao.executar() : medir(nome, operacao);
    }

    public static <E extends Exception> void executarSeAtivo(String nome, Acao<E> acao) throws E {
        medirSeAtivo(nome, () -> { acao.executar(); return null; });
    }

    public static void marco(String nome, long referenciaNanos) {
        try {
            System.out.println("[STARTUP_PERF] utc=" + Instant.now() +
                    " etapa=" + identificador(nome) +
                    " evento=MARCO decorridoMs=" + ms(System.nanoTime() - referenciaNanos) +
                    " thread=" + identificador(Thread.currentThread().getName()));
        } catch (RuntimeException ignored) {
            // Observabilidade nunca pode alterar o resultado do produto.
        }
    }

    private static String identificador(String valor) {
        // Replaces each character other than a letter, digit, underscore, dot or hyphen with an
        // underscore. For example, "main thread #1" becomes "main_thread__1", so the value stays
        // one token without spaces.
        return valor == null ? "nao_informado" : valor.replaceAll("[^A-Za-z0-9_.-]", "_");
    }

    public static Connection abrirConexao(String url, String usuario, String senha) throws SQLException {
        return jdbc("conexao", () -> DriverManager.getConnection(url, usuario, senha));
    }

    public static ResultSet consultar(Statement statement, String sql) throws SQLException {
        return jdbc("sql.executeQuery", () -> statement.executeQuery(sql));
    }

    public static ResultSet consultar(PreparedStatement statement) throws SQLException {
        return jdbc("sql.executeQuery", statement::executeQuery);
    }

    public static boolean executarSql(Statement statement, String sql) throws SQLException {
        return jdbc("sql.execute", () -> statement.execute(sql));
    }

    public static boolean executarSql(PreparedStatement statement) throws SQLException {
        return jdbc("sql.execute", statement::execute);
    }

    public static int atualizar(PreparedStatement statement) throws SQLException {
        return jdbc("sql.executeUpdate", statement::executeUpdate);
    }

    public static boolean proximo(ResultSet resultado) throws SQLException {
        return jdbc("leitura.next", resultado::next);
    }

    private static <T> T jdbc(String tipo, Operacao<T, SQLException> operacao) throws SQLException {
        Etapa etapa = ATUAL.get();
        if (etapa == null) return operacao.executar();
        // Only connection opening prints a start line, so a connect that is still in progress
        // already shows up in the output.
        boolean ehConexao = tipo.equals("conexao");
        if (ehConexao) escrever(etapa, "JDBC_INICIO", " operacao=conexao");
        long inicio = System.nanoTime();
        boolean retornou = false;
        // Starts as null so the finally block can read it when the call throws; a failed next() is
        // then not counted as a row.
        T resultado = null;
        try {
            resultado = operacao.executar();
            retornou = true;
            return resultado;
        } finally {
            long duracao = System.nanoTime() - inicio;
            // Adds to the current step and every ancestor, so a parent's totals include its
            // children's. Example: a 3 ms next() returning true inside step B, whose parent is A,
            // adds 3 ms of reading and one row to both B and A.
            for (Etapa cursor = etapa; cursor != null; cursor = cursor.pai) {
                if (ehConexao) {
                    cursor.conexoes++;
                    cursor.conexaoNs += duracao;
                } else if (tipo.equals("leitura.next")) {
                    cursor.leituraNs += duracao;
                    if (Boolean.TRUE.equals(resultado)) cursor.linhas++;
                } else {
                    cursor.sqlOperacoes++;
                    cursor.sqlNs += duracao;
                    cursor.sqlMaxNs = Math.max(cursor.sqlMaxNs, duracao);
                }
                // A call that threw counts once as an exception in each step of the chain,
                // whatever its type.
                if (!retornou) cursor.excecoes++;
            }
            // The end of a connection call always prints. Other calls print only when slow: a 1.2
            // s query prints, while a 40 ms one only adds to the totals.
            if (ehConexao || duracao >= LENTO_NS) {
                escrever(etapa, "JDBC_FIM", " operacao=" + tipo +
                        " status=" + (retornou ? "RETORNOU" : "EXCECAO") +
                        " duracaoMs=" + ms(duracao));
            }
        }
    }

    private static String ms(long nanos) {
        // Locale.ROOT fixes the decimal point, so 1_500_000 ns prints as 1.500 whatever the
        // default locale is.
        return String.format(Locale.ROOT, "%.3f", nanos / 1_000_000.0);
    }

    private static void escrever(Etapa etapa, String evento, String detalhes) {
        try {
            // pai=0 marks a top-level step; it cannot clash with a real id because ids start at 1.
            System.out.println("[STARTUP_PERF] utc=" + Instant.now() +
                    " id=" + etapa.id +
                    " pai=" + (etapa.pai == null ? 0 : etapa.pai.id) +
                    " etapa=" + etapa.nome +
                    " evento=" + evento + detalhes +
                    " thread=" + identificador(Thread.currentThread().getName()));
        } catch (RuntimeException ignored) {
            // Observabilidade nunca pode alterar o resultado do produto.
        }
    }

    @FunctionalInterface
    public interface Operacao<T, E extends Exception> {
        T executar() throws E;
    }

    @FunctionalInterface
    public interface Acao<E extends Exception> {
        void executar() throws E;
    }

    private static final class Etapa {
        /**
         * id and inicio are fixed when the step is built in medir, so the step's clock starts
         * before its INICIO line is printed.
         */
        final long id = SEQUENCIA.incrementAndGet();
        final long inicio = System.nanoTime();
        final String nome;
        final Etapa pai;
        /**
         * These accumulators are reached only through ATUAL and pai links on the thread that
         * created the step, which is why they are plain longs.
         */
        long conexoes;
        long conexaoNs;
        long sqlOperacoes;
        long sqlNs;
        long sqlMaxNs;
        long leituraNs;
        long linhas;
        long excecoes;

        Etapa(String nome, Etapa pai) {
            this.nome = nome;
            this.pai = pai;
        }
    }
}
