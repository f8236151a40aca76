/*
 * Brings the PostgreSQL schema up to date with the Flyway scripts in classpath db/migration, and
 * reports the migration history. migrar builds a Flyway instance from DatabaseSettings and hands
 * it to executarMigracoes. That method first rewrites stored checksums of applied V17, V45, V47
 * and V48 rows that still hold the listed old value while the resolved script holds the listed
 * compatible one. It then runs preparation steps while V17 or V18 is pending, and only after that
 * calls migrate. The static ultimoErro carries the last failure message from migrar to
 * historicoVersionamento.
 */
package administrativo.atualizacaoAgendada.service;

import conexao.DatabaseSettings;
import conexao.diagnostico.DiagnosticoInicializacao;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.flywaydb.core.Flyway;
import org.flywaydb.core.api.MigrationInfo;
import org.flywaydb.core.api.MigrationInfoService;
import org.flywaydb.core.api.output.MigrateResult;

public class FlywayMigrationService {

    /**
     * Version recorded when baselineOnMigrate meets a non-empty schema that has no history table,
     * so scripts numbered 1 or lower are treated as already applied there.
     */
    private static final String BASELINE_VERSION = "1";
    private static final String BASELINE_DESCRIPTION = "Banco legado Empresa Exemplo";
    private static final String SCHEMA = "public";

    /**
     * A V17 history row is rewritten only when it still stores CHECKSUM_V17_ANTIGO and the script
     * on the classpath resolves to CHECKSUM_V17_COMPATIVEL; any other pair is left for Flyway
     * validation to judge.
     */
    private static final String SCRIPT_V17 = "V17__estrutura_lorlanex_integridade.sql";
    private static final int CHECKSUM_V17_ANTIGO = -2138648691;
    private static final int CHECKSUM_V17_COMPATIVEL = -1468696883;

    private static final String SCRIPT_V45 = "V45__adiciona_historico_eventos_welvivio.sql";
    private static final int CHECKSUM_V45_ANTIGO = -1919036851;
    private static final int CHECKSUM_V45_COMPATIVEL = 1711620149;

    private static final String SCRIPT_V47 = "V47__cria_fila_inventario_welvivio.sql";
    private static final int CHECKSUM_V47_ANTIGO = -1121783505;
    private static final int CHECKSUM_V47_COMPATIVEL = -642777751;

    private static final String SCRIPT_V48 = "V48__isola_welvivio_desativado.sql";
    private static final int CHECKSUM_V48_ANTIGO = 134679237;
    private static final int CHECKSUM_V48_COMPATIVEL = 953325218;

    /**
     * Table read by encontrarCompatibilidadeChecksumTrigger; an entry added here is covered by the
     * same matching rules and the same single-transaction update as V45, V47 and V48.
     */
    private static final List<CompatibilidadeChecksum> CHECKSUMS_TRIGGER_POSTGRESQL_10 = List.of(
            new CompatibilidadeChecksum("45", SCRIPT_V45, CHECKSUM_V45_ANTIGO, CHECKSUM_V45_COMPATIVEL),
            new CompatibilidadeChecksum("47", SCRIPT_V47, CHECKSUM_V47_ANTIGO, CHECKSUM_V47_COMPATIVEL),
            new CompatibilidadeChecksum("48", SCRIPT_V48, CHECKSUM_V48_ANTIGO, CHECKSUM_V48_COMPATIVEL)
    );

    /**
     * Message of the last failed migrar in this JVM, cleared on success; volatile so that
     * historicoVersionamento, possibly on another thread, reads the current value.
     */
    private static volatile String ultimoErro;

    /**
     * Returns false instead of throwing when any step of the migration fails, so callers only need
     * to check the boolean.
     */
    public boolean migrar() {
        return DiagnosticoInicializacao.medir("flyway.total", this::migrarMedido);
    }

    private boolean migrarMedido() {
        try {
            log("INICIO migrar()");
            log("JDBC URL=" + jdbcUrl());
            log("Usuario BD=" + DatabaseSettings.getUser());
            log("Classpath db/migration encontrado=" + existeResourceMigration());

            // Boolean.getBoolean reads a JVM system property, so detailed diagnostics run only
            // when alra.flyway.diagnostico is set to true.
            boolean diagnosticoDetalhado = Boolean.getBoolean("alra.flyway.diagnostico");
            if (diagnosticoDetalhado) {
                DiagnosticoInicializacao.executar("flyway.diagnostico.antes", this::logDiagnosticoBanco);
            }

            // validateOnMigrate makes migrate refuse to run when an applied script's stored
            // checksum differs from the resolved one, which is why the known checksum pairs are
            // rewritten before migrate is called.
            Flyway flyway = DiagnosticoInicializacao.medir("flyway.configurar", () -> Flyway.configure()
                    .dataSource(jdbcUrl(), DatabaseSettings.getUser(), DatabaseSettings.getSenha())
                    .defaultSchema(SCHEMA)
                    .schemas(SCHEMA)
                    .locations("classpath:db/migration")
                    .validateOnMigrate(true)
                    .baselineOnMigrate(true)
                    .baselineVersion(BASELINE_VERSION)
                    .baselineDescription(BASELINE_DESCRIPTION)
                    .load());

            executarMigracoes(flyway, diagnosticoDetalhado);

            if (diagnosticoDetalhado) {
                DiagnosticoInicializacao.executar("flyway.diagnostico.depois", this::logDiagnosticoBanco);
            }

            // Cleared only after every step succeeded, so the previous error stays visible until a
            // complete successful run.
            ultimoErro = null;
            log("Banco atualizado com sucesso.");
            return true;
        } catch (Exception e) {
            // getMessage can be null, and historicoVersionamento treats a null or blank value as
            // no error to show.
            ultimoErro = e.getMessage();

            erro("MIGRATION FALHOU");
            erro("JDBC URL=" + jdbcUrl());
            erro("Usuario BD=" + DatabaseSettings.getUser());
            erro("Classpath db/migration encontrado=" + existeResourceMigration());
            erro("O banco NAO foi atualizado completamente");
            erro("Nao continue sem verificar");
            erro("Use o comando versionamento para conferir o historico.");
            erro(e.getMessage());

            e.printStackTrace(System.err);
            return false;
        }
    }

    /**
     * The order matters: checksum rewrites, then V17 and V18 preparation, then migrate, then V18
     * cleanup. MigrationInfoService is a snapshot, so after each step that changes the database a
     * new info query is made; otherwise later checks would see stale checksums or pending states.
     */
    void executarMigracoes(Flyway flyway, boolean diagnosticoDetalhado) throws Exception {
        MigrationInfoService informacoes = consultarInformacoes(flyway, "inicial");

        MigrationInfo[] historicoInicial = informacoes.all();
        // Runs against the initial snapshot; when a row changed, the snapshot is refreshed so the
        // trigger check below works on the updated history.
        boolean checksumCorrigido = DiagnosticoInicializacao.medir(
                "flyway.verificarChecksumV17",
                () -> corrigirChecksumV17Compativel(historicoInicial));
        if (checksumCorrigido) {
            informacoes = consultarInformacoes(flyway, "aposChecksumV17");
        }

        MigrationInfo[] historicoAntesTriggers = informacoes.all();
        boolean checksumTriggersCorrigido = DiagnosticoInicializacao.medir(
                "flyway.verificarChecksumsTriggerPostgresql10",
                () -> corrigirChecksumsTriggerPostgresql10(historicoAntesTriggers));
        if (checksumTriggersCorrigido) {
            informacoes = consultarInformacoes(flyway, "aposChecksumsTriggerPostgresql10");
        }

        // Normalization is called only while V17 is still pending, so databases that already
        // applied V17 do not run it again.
        if (migrationPendente(informacoes, "17")) {
            DiagnosticoInicializacao.executar("flyway.normalizarV17",
                    () -> new NormalizadorClassificacaoLorlanexLegadaService(jdbcUrl()).normalizar());
            informacoes = consultarInformacoes(flyway, "aposNormalizacaoV17");
        }

        // Declared outside the if so that the cleanup after migrate runs only when V18 preparation
        // happened in this same run.
        MigradorSenhaLorlanexService migradorSenha = null;
        if (migrationPendente(informacoes, "18")) {
            migradorSenha = new MigradorSenhaLorlanexService(jdbcUrl());
            int credenciaisPreparadas = DiagnosticoInicializacao.medir(
                    "flyway.prepararV18",
                    migradorSenha::preparar);
            log("Credenciais LORLANEX preparadas para migração criptografada=" + credenciaisPreparadas);
            informacoes = consultarInformacoes(flyway, "aposPreparacaoV18");
        }

        if (diagnosticoDetalhado) {
            logMigrations("antes", informacoes.all());
        }
        // An exception from migrate propagates to migrarMedido and skips the cleanup below, so the
        // prepared credentials remain in place when the migration fails.
        MigrateResult resultado = DiagnosticoInicializacao.medir("flyway.migrate", () -> flyway.migrate());
        if (migradorSenha != null) {
            // A cleanup failure is only logged: migrate already succeeded, and this method does
            // not report failure because of leftover data.
            try {
                DiagnosticoInicializacao.executar("flyway.limparV18", migradorSenha::limparResiduoAposSucesso);
            } catch (Exception e) {
                erro("Não foi possível remover resíduo transitório da credencial LORLANEX: " + e.getMessage());
            }
        }

        log("migrate() finalizado. migrationsExecutadas="
                + resultado.migrationsExecuted
                + ", schemaName="
                + resultado.schemaName
                + ", targetSchemaVersion="
                + resultado.targetSchemaVersion);

        if (diagnosticoDetalhado) {
            logMigrations("depois", consultarInformacoes(flyway, "depois").all());
        }
    }

    private MigrationInfoService consultarInformacoes(Flyway flyway, String momento) {
        return DiagnosticoInicializacao.medir("flyway.info." + momento, flyway::info);
    }

    /**
     * Builds a text report of flyway_schema_history in installed_rank order, followed by the last
     * error from migrar; SQL errors are written into the text instead of thrown.
     */
    public String historicoVersionamento() {
        StringBuilder texto = new StringBuilder();
        texto.append("Versionamento do banco")
                .append(System.lineSeparator())
                .append(System.lineSeparator());

        // If the history table does not exist yet, the method returns right away, which also
        // leaves out the ultimoErro section.
        try (Connection connection = criarConexao()) {
            if (!existeTabelaHistorico(connection)) {
                texto.append("O historico do Flyway ainda nao foi criado.");
                return texto.toString();
            }

            // coalesce prints '-' for rows with no version, as Flyway stores for repeatable
            // migrations.
            String sql = """
                    select coalesce(version, '-') as version,
                           script,
                           to_char(installed_on, 'DD/MM/YYYY HH24:MI:SS') as executado_em,
                           success
                    from public.flyway_schema_history
                    order by installed_rank
                    """;

            try (Statement statement = connection.createStatement();
                 ResultSet resultSet = DiagnosticoInicializacao.consultar(statement, sql)) {

                boolean temRegistros = false;
                boolean temErro = false;

                // Header and rows use the same format string so the columns line up; script names
                // are cut by limitar to 70 characters to keep the width.
                texto.append(String.format("%-8s | %-70s | %-19s | %s%n",
                        "Versao",
                        "Script",
                        "Executado em",
                        "Sucesso"));

                texto.append("-".repeat(118))
                        .append(System.lineSeparator());

                while (DiagnosticoInicializacao.proximo(resultSet)) {
                    temRegistros = true;

                    boolean sucesso = resultSet.getBoolean("success");
                    // Once any row has success false, temErro stays true and the warning line is
                    // added after the table.
                    temErro = temErro || !sucesso;

                    texto.append(String.format("%-8s | %-70s | %-19s | %s%n",
                            resultSet.getString("version"),
                            limitar(resultSet.getString("script"), 70),
                            resultSet.getString("executado_em"),
                            sucesso ? "SIM" : "NAO"));
                }

                if (!temRegistros) {
                    texto.append("Nenhuma versao registrada.")
                            .append(System.lineSeparator());
                } else if (temErro) {
                    texto.append(System.lineSeparator())
                            .append("ATENCAO: existe migration marcada com erro no historico.")
                            .append(System.lineSeparator());
                }
            }
        } catch (SQLException e) {
            texto.append("Erro ao consultar historico do Flyway: ")
                    .append(e.getMessage());
        }

        String erroAtual = ultimoErro;
        if (erroAtual != null && !erroAtual.isBlank()) {
            texto.append(System.lineSeparator())
                    .append("Ultimo erro de versionamento nesta execucao:")
                    .append(System.lineSeparator())
                    .append(erroAtual);
        }

        return texto.toString();
    }

    /**
     * to_regclass returns null instead of raising an error when the table is missing, so this
     * check also works on a fresh database.
     */
    private boolean existeTabelaHistorico(Connection connection) throws SQLException {
        String sql = "select to_regclass('public.flyway_schema_history') is not null";

        try (Statement statement = connection.createStatement();
             ResultSet resultSet = DiagnosticoInicializacao.consultar(statement, sql)) {

            return DiagnosticoInicializacao.proximo(resultSet) && resultSet.getBoolean(1);
        }
    }

    /**
     * Opens a new connection on each call; every caller here closes it through try-with-resources.
     */
    Connection criarConexao() throws SQLException {
        return DiagnosticoInicializacao.abrirConexao(jdbcUrl(), DatabaseSettings.getUser(), DatabaseSettings.getSenha());
    }

    /**
     * Any failure is only logged, so the diagnostic queries never stop migrar; the inf_nutricional
     * check reports whether that column exists before and after migrating.
     */
    private void logDiagnosticoBanco() {
        String sql = """
                select current_database() as banco,
                       current_user as usuario,
                       inet_server_addr()::text as servidor,
                       inet_server_port() as porta,
                       to_regclass('public.flyway_schema_history') is not null as flyway_history_existe,
                       exists (
                           select 1
                           from information_schema.columns
                           where table_schema = 'public'
                             and table_name = 'tbl_produto'
                             and column_name = 'inf_nutricional'
                       ) as coluna_inf_nutricional_existe
                """;

        try (Connection connection = criarConexao();
             Statement statement = connection.createStatement();
             ResultSet rs = DiagnosticoInicializacao.consultar(statement, sql)) {

            if (DiagnosticoInicializacao.proximo(rs)) {
                log("Diagnostico BD: banco=" + rs.getString("banco")
                        + ", usuario=" + rs.getString("usuario")
                        + ", servidor=" + rs.getString("servidor")
                        + ", porta=" + rs.getString("porta")
                        + ", flyway_schema_history=" + rs.getBoolean("flyway_history_existe")
                        + ", tbl_produto.inf_nutricional=" + rs.getBoolean("coluna_inf_nutricional_existe"));
            }
        } catch (Exception e) {
            erro("Falha no diagnostico do banco: " + e.getMessage());
        }
    }

    private void logMigrations(String momento, MigrationInfo[] migrations) {
        if (migrations == null || migrations.length == 0) {
            log("Migrations " + momento + ": nenhuma migration encontrada.");
            return;
        }

        log("Migrations " + momento + ": total=" + migrations.length);

        for (MigrationInfo migration : migrations) {
            log("Migration " + momento
                    + " version=" + migration.getVersion()
                    + ", script=" + migration.getScript()
                    + ", state=" + migration.getState()
                    + ", installedOn=" + migration.getInstalledOn());
        }
    }

    /**
     * Used only for log lines; a lookup error is logged and reported as false.
     */
    private boolean existeResourceMigration() {
        try {
            return Thread.currentThread()
                    .getContextClassLoader()
                    .getResource("db/migration") != null;
        } catch (Exception e) {
            erro("Erro procurando resource db/migration: " + e.getMessage());
            return false;
        }
    }

    /**
     * Compares the version text exactly, so "17" does not match "17.1"; pending entries with no
     * version are skipped.
     */
    private boolean migrationPendente(MigrationInfoService informacoes, String versao) {
        for (MigrationInfo migration : informacoes.pending()) {
            if (migration.getVersion() != null && versao.equals(migration.getVersion().getVersion())) {
                return true;
            }
        }

        return false;
    }

    /**
     * Updates at most one row and returns after the first match. The UPDATE repeats the version,
     * script, old checksum and success conditions, and any count other than one throws. A row that
     * changed in the meantime therefore makes migrar fail instead of receiving a new value.
     */
    boolean corrigirChecksumV17Compativel(MigrationInfo[] migrations) throws SQLException {
        for (MigrationInfo migration : migrations) {
            String versao = migration.getVersion() == null ? null : migration.getVersion().getVersion();
            if (!deveCorrigirChecksumV17(
                    versao,
                    migration.getScript(),
                    migration.getAppliedChecksum(),
                    migration.getResolvedChecksum(),
                    migration.isApplied())) {
                continue;
            }

            String sql = """
                    UPDATE public.flyway_schema_history
                       SET checksum = ?
                     WHERE version = '17'
                       AND script = ?
                       AND checksum = ?
                       AND success = true
                    """;

            try (Connection connection = criarConexao();
                 PreparedStatement statement = connection.prepareStatement(sql)) {

                statement.setInt(1, CHECKSUM_V17_COMPATIVEL);
                statement.setString(2, SCRIPT_V17);
                statement.setInt(3, CHECKSUM_V17_ANTIGO);

                int alteradas = DiagnosticoInicializacao.atualizar(statement);
                if (alteradas != 1) {
                    throw new SQLException("Correção segura do checksum da V17 não alterou exatamente um registro.");
                }
            }

            log("Checksum da V17 atualizado automaticamente para a variante compatível com PostgreSQL 10 a 17.");
            return true;
        }

        return false;
    }

    /**
     * All five conditions must hold for the row: it is applied, has version 17 and the V17 script
     * name, stores the old checksum, and resolves to the compatible one. A null checksum never
     * matches, because equals on a boxed Integer returns false for null.
     */
    static boolean deveCorrigirChecksumV17(
            String versao,
            String script,
            Integer checksumAplicado,
            Integer checksumResolvido,
            boolean aplicada) {

        return aplicada
                && "17".equals(versao)
                && SCRIPT_V17.equals(script)
                && Integer.valueOf(CHECKSUM_V17_ANTIGO).equals(checksumAplicado)
                && Integer.valueOf(CHECKSUM_V17_COMPATIVEL).equals(checksumResolvido);
    }

    /**
     * Collects every matching row first and then updates them all in one transaction. If any
     * update changes a count other than one row, all of them are rolled back and the SQLException
     * propagates to migrarMedido.
     */
    boolean corrigirChecksumsTriggerPostgresql10(MigrationInfo[] migrations) throws SQLException {
        List<CompatibilidadeChecksum> correcoes = new ArrayList<>();

        for (MigrationInfo migration : migrations) {
            String versao = migration.getVersion() == null ? null : migration.getVersion().getVersion();
            CompatibilidadeChecksum compatibilidade = encontrarCompatibilidadeChecksumTrigger(
                    versao,
                    migration.getScript(),
                    migration.getAppliedChecksum(),
                    migration.getResolvedChecksum(),
                    migration.isApplied());

            if (compatibilidade != null) {
                correcoes.add(compatibilidade);
            }
        }

        if (correcoes.isEmpty()) {
            return false;
        }

        String sql = """
                UPDATE public.flyway_schema_history
                   SET checksum = ?
                 WHERE version = ?
                   AND script = ?
                   AND checksum = ?
                   AND success = true
                """;

        try (Connection connection = criarConexao()) {
            // With autocommit off the updates are all-or-nothing; a rollback failure is attached
            // as suppressed so the original error is the one reported.
            connection.setAutoCommit(false);

            try (PreparedStatement statement = connection.prepareStatement(sql)) {
                for (CompatibilidadeChecksum compatibilidade : correcoes) {
                    statement.setInt(1, compatibilidade.checksumCompativel());
                    statement.setString(2, compatibilidade.versao());
                    statement.setString(3, compatibilidade.script());
                    statement.setInt(4, compatibilidade.checksumAntigo());

                    int alteradas = DiagnosticoInicializacao.atualizar(statement);
                    if (alteradas != 1) {
                        throw new SQLException("Correção segura do checksum da V"
                                + compatibilidade.versao()
                                + " não alterou exatamente um registro.");
                    }
                }

                connection.commit();
            } catch (SQLException e) {
                try {
                    connection.rollback();
                } catch (SQLException rollbackError) {
                    e.addSuppressed(rollbackError);
                }

                throw e;
            }
        }

        log("Checksums de migrations de trigger atualizados automaticamente para a variante compatível com PostgreSQL 10 e versões mais novas: "
                + correcoes.size());
        return true;
    }

    /**
     * Boolean form of the lookup below; it is static and takes plain values, so it needs no
     * database or Flyway objects.
     */
    static boolean deveCorrigirChecksumTriggerPostgresql10(
            String versao,
            String script,
            Integer checksumAplicado,
            Integer checksumResolvido,
            boolean aplicada) {

        return encontrarCompatibilidadeChecksumTrigger(
                versao,
                script,
                checksumAplicado,
                checksumResolvido,
                aplicada) != null;
    }

    /**
     * Returns the first entry whose version, script, old checksum and compatible checksum all
     * match. A row that is not applied returns null before the table is scanned.
     */
    private static CompatibilidadeChecksum encontrarCompatibilidadeChecksumTrigger(
            String versao,
            String script,
            Integer checksumAplicado,
            Integer checksumResolvido,
            boolean aplicada) {

        if (!aplicada) {
            return null;
        }

        for (CompatibilidadeChecksum compatibilidade : CHECKSUMS_TRIGGER_POSTGRESQL_10) {
            if (compatibilidade.versao().equals(versao)
                    && compatibilidade.script().equals(script)
                    && Integer.valueOf(compatibilidade.checksumAntigo()).equals(checksumAplicado)
                    && Integer.valueOf(compatibilidade.checksumCompativel()).equals(checksumResolvido)) {
                return compatibilidade;
            }
        }

        return null;
    }

    private record CompatibilidadeChecksum(
            String versao,
            String script,
            int checksumAntigo,
            int checksumCompativel) {
    }

    /**
     * Rebuilt from DatabaseSettings on every call, so Flyway and each new connection use the
     * current server, port and database values.
     */
    private String jdbcUrl() {
        return "jdbc:postgresql://"
                + DatabaseSettings.getIpServidor()
                + ":"
                + DatabaseSettings.getPorta()
                + "/"
                + DatabaseSettings.getDataBase();
    }

    /**
     * Example: a 75-character script name with tamanho 70 keeps 67 characters plus "..." for
     * exactly 70; null becomes an empty string. tamanho must be at least 3.
     */
    private String limitar(String texto, int tamanho) {
        if (texto == null) {
            return "";
        }

        if (texto.length() <= tamanho) {
            return texto;
        }

        return texto.substring(0, tamanho - 3) + "...";
    }

    private void log(String mensagem) {
        System.out.println("[Flyway][" + LocalDateTime.now() + "] " + mensagem);
    }

    private void erro(String mensagem) {
        System.err.println("[Flyway][" + LocalDateTime.now() + "] " + mensagem);
    }
}
