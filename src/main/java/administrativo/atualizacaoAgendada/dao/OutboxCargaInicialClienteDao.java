/*
 * Generates the initial load of clients into the outbox table in batches, one batch per call to
 * gerarProximoLote. Each call locks a progress row in multi_carga_inicial and checks whether NOVO
 * client events for the same system are still in multi_outbox. Only if none remain does it read
 * the next PF and PJ clients after the saved cursor, convert each row to JSON and insert one
 * outbox row per client. All steps share one connection and one transaction, so the cursor advance
 * and the inserted outbox rows commit or roll back together. Callers repeat the call until the
 * result reports concluida.
 */
package administrativo.atualizacaoAgendada.dao;

import com.google.gson.Gson;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import conexao.ConexaoBD;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

public class OutboxCargaInicialClienteDao {

    /**
     * Outcome of one call: gerados counts inserted outbox rows, ultimoId is the cursor now saved,
     * concluida is true once no clients remain, and aguardandoEnvio is true when the call stopped
     * because earlier NOVO events for the system are still in the outbox.
     */
    public record CargaInicialClienteResultado(
            int gerados,
            long ultimoId,
            boolean concluida,
            boolean aguardandoEnvio) {
    }

    /**
     * Serves both as the key of the progress row and as the tipo_entidade filter when looking for
     * pending outbox events.
     */
    private static final String TIPO_CLIENTE = "tbl_cliente";
    private static final String TIPO_EVENTO_NOVO = "NOVO";
    private static final String ORIGEM_CARGA = "ENFILEIRADA";

    // Deslocamento do cursor dos clientes PJ, para que fiquem depois de todos os PF
    private static final long CURSOR_PJ = 4_294_967_296L;

    private final Gson gson = new Gson();

    /**
     * Validates the arguments before opening a connection, so a blank idSistema, a null or
     * non-positive idGrupo, or a batch size of zero or less throws IllegalArgumentException
     * without touching the database.
     */
    public CargaInicialClienteResultado gerarProximoLote(
            String idSistema,
            Integer idGrupo,
            int tamanhoLote) throws Exception {
        if (idSistema == null || idSistema.isBlank()) {
            throw new IllegalArgumentException("idSistema nao encontrado para carga inicial de clientes");
        }

        if (idGrupo == null || idGrupo <= 0) {
            throw new IllegalArgumentException("idGrupo nao encontrado para carga inicial de clientes");
        }

        if (tamanhoLote <= 0) {
            throw new IllegalArgumentException("tamanho do lote deve ser maior que zero");
        }

        // The try-with-resources closes both the ConexaoBD wrapper and its conexao_2 connection on
        // every exit path.
        try (ConexaoBD db = new ConexaoBD(); Connection cx = db.conexao_2) {
            // The original auto-commit mode is saved so the finally block can restore it after the
            // manual transaction.
            boolean autoCommitOriginal = cx.getAutoCommit();
            cx.setAutoCommit(false);

            try {
                // The progress row is created first so that the locking SELECT below always finds
                // it on the very first run.
                garantirProgresso(cx);
                // The FOR UPDATE lock makes concurrent callers wait here until this transaction
                // commits or rolls back, so two calls cannot read the same cursor and insert the
                // same clients twice.
                Progresso progresso = buscarProgressoBloqueado(cx);

                // Committing before returning is what releases the row lock.
                if (progresso.concluida()) {
                    cx.commit();
                    return new CargaInicialClienteResultado(0, progresso.ultimoId(), true, false);
                }

                // No new batch is generated while outbox events from a previous batch for this
                // system are still present, which keeps at most one batch per system in the
                // outbox.
                if (existeLotePendente(cx, idSistema.trim())) {
                    cx.commit();
                    return new CargaInicialClienteResultado(0, progresso.ultimoId(), false, true);
                }

                // One extra row is requested to detect the end. With tamanhoLote 100, a result of
                // 101 rows means more clients exist, and a result of 60 rows means this is the
                // last batch.
                List<ReferenciaCliente> referencias = listarReferencias(
                        cx,
                        progresso.ultimoId(),
                        tamanhoLote + 1);

                boolean concluida = referencias.size() <= tamanhoLote;
                // subList is a view over referencias holding only the first tamanhoLote entries;
                // the extra row is never sent and is read again by the next call.
                List<ReferenciaCliente> lote = referencias.size() > tamanhoLote
                        ? referencias.subList(0, tamanhoLote)
                        : referencias;

                int gerados = 0;
                long ultimoId = progresso.ultimoId();

                try (PreparedStatement psInsert = cx.prepareStatement(sqlInserirOutbox())) {
                    for (ReferenciaCliente referencia : lote) {
                        // carregarCliente returns null when the client row no longer exists by the
                        // time it is read. The cursor still moves past it, so the client is
                        // skipped rather than retried.
                        JsonObject dados = carregarCliente(cx, referencia);
                        if (dados != null) {
                            inserir(psInsert, dados, idSistema.trim(), idGrupo);
                            gerados++;
                        }
                        ultimoId = referencia.cursor();
                    }
                }

                // The cursor is saved in the same transaction as the inserts, so a failure leaves
                // both unchanged.
                atualizarProgresso(cx, ultimoId, concluida);
                cx.commit();

                return new CargaInicialClienteResultado(gerados, ultimoId, concluida, false);

            } catch (Exception e) {
                // Any failure undoes the inserted outbox rows and the progress update, and the
                // exception is rethrown to the caller.
                cx.rollback();
                throw e;

            } finally {
                cx.setAutoCommit(autoCommitOriginal);
            }

        }

    }

    /**
     * Merges PF and PJ clients into a single ordered cursor. A PF client's cursor is its id, and a
     * PJ client's cursor is CURSOR_PJ plus its id, so PJ id 5 gets cursor 4294967301. The WHERE
     * cursor > ? clause resumes strictly after the last saved position, which starts at 0.
     */
    private List<ReferenciaCliente> listarReferencias(
            Connection cx,
            long ultimoId,
            int limite) throws Exception {

        final String sql = """
                SELECT tipo_pessoa, id_origem, cursor
                  FROM (
                        SELECT 'PF' AS tipo_pessoa,
                               id_clientepf AS id_origem,
                               id_clientepf::bigint AS cursor
                          FROM public.tbl_clientepf
                        UNION ALL
                        SELECT 'PJ' AS tipo_pessoa,
                               id_clientepj AS id_origem,
                               ? + id_clientepj::bigint AS cursor
                          FROM public.tbl_clientepj
                       ) clientes
                 WHERE cursor > ?
                 ORDER BY cursor
                 LIMIT ?
                """;

        List<ReferenciaCliente> referencias = new ArrayList<>();

        try (PreparedStatement ps = cx.prepareStatement(sql)) {
            // Parameter order follows the placeholders in the SQL: the PJ offset, then the last
            // cursor, then the limit.
            ps.setLong(1, CURSOR_PJ);
            ps.setLong(2, ultimoId);
            ps.setInt(3, limite);

            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    referencias.add(new ReferenciaCliente(
                            rs.getString("tipo_pessoa"),
                            rs.getInt("id_origem"),
                            rs.getLong("cursor")));
                }
            }
        }

        return referencias;
    }

    /**
     * Any tipoPessoa other than PF is read from the PJ table. The table and column names
     * concatenated into the SQL come only from the fixed literals above, and the id is bound as a
     * parameter.
     */
    private JsonObject carregarCliente(
            Connection cx,
            ReferenciaCliente referencia) throws Exception {

        String tabela = "PF".equals(referencia.tipoPessoa())
                ? "public.tbl_clientepf"
                : "public.tbl_clientepj";

        String colunaId = "PF".equals(referencia.tipoPessoa())
                ? "id_clientepf"
                : "id_clientepj";

        String sql = "SELECT * FROM " + tabela + " WHERE " + colunaId + " = ?";

        try (PreparedStatement ps = cx.prepareStatement(sql)) {
            ps.setInt(1, referencia.idOrigem());
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) {
                    return null;
                }

                // The column set lets the JSON mappers emit a default instead of failing when a
                // column is absent from the table.
                Set<String> colunas = colunas(rs);
                return "PF".equals(referencia.tipoPessoa())
                        ? clientePfJson(rs, colunas)
                        : clientePjJson(rs, colunas);

            }

        }

    }

    /**
     * Builds the PF payload with the same keys as the PJ payload. Fields that have no PF column
     * are sent as explicit JSON null, inscricoesEstaduais is an empty array, and status defaults
     * to 1 when missing or NULL.
     */
    private JsonObject clientePfJson(ResultSet rs, Set<String> colunas) throws Exception {
        JsonObject json = new JsonObject();

        put(json, rs, colunas, "idClienteOrigem", "id_clientepf");
        json.addProperty("tipoPessoa", "PF");
        put(json, rs, colunas, "documento", "cpf");
        put(json, rs, colunas, "nome", "nome");
        json.add("fantasia", JsonNull.INSTANCE);
        put(json, rs, colunas, "nascimento", "nascimento");
        put(json, rs, colunas, "ie", "inscricao_estadual");
        json.add("im", JsonNull.INSTANCE);
        put(json, rs, colunas, "cep", "cep");
        put(json, rs, colunas, "logradouro", "logadouro");
        put(json, rs, colunas, "numero", "numero");
        put(json, rs, colunas, "complemento", "complemento");
        put(json, rs, colunas, "bairro", "bairro");
        put(json, rs, colunas, "cidade", "cidade");
        put(json, rs, colunas, "uf", "uf");
        put(json, rs, colunas, "telefone1", "tel1");
        put(json, rs, colunas, "telefone2", "tel2");
        put(json, rs, colunas, "email", "email");
        put(json, rs, colunas, "observacao", "obs");
        put(json, rs, colunas, "limiteCredito", "limite");
        put(json, rs, colunas, "atacado", "atacado");
        json.add("consumidorFinal", JsonNull.INSTANCE);
        json.add("contribuinte", JsonNull.INSTANCE);
        put(json, rs, colunas, "status", "status", 1);
        json.add("inscricoesEstaduais", gson.toJsonTree(List.of()));

        return json;
    }

    /**
     * Builds the PJ payload. nome comes from the rsocial column, nascimento is always null, and
     * the PJ-only fields fantasia, im, consumidorFinal and contribuinte are read from the row.
     */
    private JsonObject clientePjJson(ResultSet rs, Set<String> colunas) throws Exception {
        JsonObject json = new JsonObject();

        put(json, rs, colunas, "idClienteOrigem", "id_clientepj");
        json.addProperty("tipoPessoa", "PJ");
        put(json, rs, colunas, "documento", "cnpj");
        put(json, rs, colunas, "nome", "rsocial");
        put(json, rs, colunas, "fantasia", "fantasia");
        json.add("nascimento", JsonNull.INSTANCE);
        put(json, rs, colunas, "ie", "ie");
        put(json, rs, colunas, "im", "im");
        put(json, rs, colunas, "cep", "cep");
        put(json, rs, colunas, "logradouro", "logadouro");
        put(json, rs, colunas, "numero", "numero");
        put(json, rs, colunas, "complemento", "complemento");
        put(json, rs, colunas, "bairro", "bairro");
        put(json, rs, colunas, "cidade", "cidade");
        put(json, rs, colunas, "uf", "uf");
        put(json, rs, colunas, "telefone1", "tel1");
        put(json, rs, colunas, "telefone2", "tel2");
        put(json, rs, colunas, "email", "email");
        put(json, rs, colunas, "observacao", "obs");
        put(json, rs, colunas, "limiteCredito", "limite");
        put(json, rs, colunas, "atacado", "atacado");
        put(json, rs, colunas, "consumidorFinal", "consumidorfinal");
        put(json, rs, colunas, "contribuinte", "contribuinte");
        put(json, rs, colunas, "status", "status", 1);

        return json;
    }

    /**
     * Binds the five placeholders of sqlInserirOutbox in order: a fresh random UUID as
     * entidade_uuid, the JSON text cast to jsonb, a null destinos array, the group id and the
     * originating system id. Each call inserts one row through the shared statement.
     */
    private void inserir(
            PreparedStatement psInsert,
            JsonObject dados,
            String idSistema,
            Integer idGrupo) throws Exception {

        psInsert.setString(1, UUID.randomUUID().toString());
        psInsert.setString(2, gson.toJson(dados));
        psInsert.setNull(3, Types.ARRAY);
        psInsert.setInt(4, idGrupo);
        psInsert.setString(5, idSistema);
        psInsert.executeUpdate();

    }

    /**
     * Labels are lower-cased with Locale.ROOT because put looks columns up by lowercase names, so
     * case differences reported by the driver still match.
     */
    private Set<String> colunas(ResultSet rs) throws Exception {
        ResultSetMetaData meta = rs.getMetaData();
        Set<String> colunas = new HashSet<>();

        for (int i = 1; i <= meta.getColumnCount(); i++) {
            colunas.add(meta.getColumnLabel(i).toLowerCase(Locale.ROOT));
        }

        return colunas;
    }

    private void put(JsonObject json, ResultSet rs, Set<String> colunas, String chaveJson, String colunaBanco)
            throws Exception {
        put(json, rs, colunas, chaveJson, colunaBanco, null);
    }

    /**
     * Writes padrao when the column does not exist or its value is SQL NULL. A null padrao becomes
     * JSON null, so the key is present in every case.
     */
    private void put(
            JsonObject json,
            ResultSet rs,
            Set<String> colunas,
            String chaveJson,
            String colunaBanco,
            Object padrao) throws Exception {

        if (!colunas.contains(colunaBanco)) {
            addValor(json, chaveJson, padrao);
            return;
        }

        Object valor = rs.getObject(colunaBanco);
        addValor(json, chaveJson, valor == null ? padrao : valor);

    }

    /**
     * Date, Time and Timestamp values are written as their JDBC toString text, for example
     * yyyy-mm-dd for a Date, rather than passed through Gson. Other values go through
     * gson.toJsonTree.
     */
    private void addValor(JsonObject json, String chaveJson, Object valor) {
        if (valor == null) {
            json.add(chaveJson, JsonNull.INSTANCE);
        } else if (valor instanceof Date || valor instanceof Timestamp || valor instanceof Time) {
            json.addProperty(chaveJson, valor.toString());
        } else {
            json.add(chaveJson, gson.toJsonTree(valor));
        }

    }

    /**
     * ON CONFLICT on tipo_entidade makes this idempotent. The first run creates the row with
     * cursor 0 and concluida false, and later runs leave the existing row untouched.
     */
    private void garantirProgresso(Connection cx) throws Exception {
        final String sql = """
                INSERT INTO public.multi_carga_inicial (
                    tipo_entidade,
                    origem,
                    ultimo_id_origem,
                    concluida
                ) VALUES (?, ?, 0, false)
                ON CONFLICT (tipo_entidade) DO NOTHING
                """;

        try (PreparedStatement ps = cx.prepareStatement(sql)) {
            ps.setString(1, TIPO_CLIENTE);
            ps.setString(2, ORIGEM_CARGA);
            ps.executeUpdate();

        }

    }

    /**
     * COALESCE turns a NULL cursor into 0, so the load then restarts from the first client.
     */
    private Progresso buscarProgressoBloqueado(Connection cx) throws Exception {
        final String sql = """
                SELECT COALESCE(ultimo_id_origem, 0) AS ultimo_id_origem,
                       concluida
                  FROM public.multi_carga_inicial
                 WHERE tipo_entidade = ?
                 FOR UPDATE
                """;

        try (PreparedStatement ps = cx.prepareStatement(sql)) {
            ps.setString(1, TIPO_CLIENTE);
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) {
                    // Reached only if the row vanished between the insert above and this select.
                    throw new IllegalStateException("progresso da carga inicial de clientes nao foi criado");
                }

                return new Progresso(
                        rs.getLong("ultimo_id_origem"),
                        rs.getBoolean("concluida"));
            }

        }

    }

    /**
     * Any NOVO tbl_cliente row for the system counts as pending, whatever its other columns hold.
     * LIMIT 1 stops the search at the first match.
     */
    private boolean existeLotePendente(Connection cx, String idSistema) throws Exception {
        final String sql = """
                SELECT 1
                  FROM public.multi_outbox
                 WHERE tipo_entidade = ?
                   AND tipo_evento = ?
                   AND id_sistema_origem = ?
                 LIMIT 1
                """;

        try (PreparedStatement ps = cx.prepareStatement(sql)) {
            ps.setString(1, TIPO_CLIENTE);
            ps.setString(2, TIPO_EVENTO_NOVO);
            ps.setString(3, idSistema);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next();
            }

        }

    }

    /**
     * Also rewrites origem, so the row reflects this load even if it was created with another
     * value.
     */
    private void atualizarProgresso(Connection cx, long ultimoId, boolean concluida) throws Exception {
        final String sql = """
                UPDATE public.multi_carga_inicial
                   SET origem = ?,
                       ultimo_id_origem = ?,
                       concluida = ?
                 WHERE tipo_entidade = ?
                """;

        try (PreparedStatement ps = cx.prepareStatement(sql)) {
            ps.setString(1, ORIGEM_CARGA);
            ps.setLong(2, ultimoId);
            ps.setBoolean(3, concluida);
            ps.setString(4, TIPO_CLIENTE);
            ps.executeUpdate();

        }

    }

    /**
     * tipo_evento and tipo_entidade are SQL literals here while the pending check uses the
     * matching constants, so both must change together for existeLotePendente to still find these
     * rows.
     */
    private String sqlInserirOutbox() {
        return """
                INSERT INTO public.multi_outbox (
                    entidade_uuid,
                    tipo_evento,
                    tipo_entidade,
                    dados_evento,
                    destino_modo,
                    destinos,
                    id_grupo,
                    id_sistema_origem
                ) VALUES (?::uuid, 'NOVO', 'tbl_cliente', ?::jsonb, 'TODAS', ?, ?, ?)
                """;
    }

    /**
     * Holds the table kind, the id used to load the row and the merged cursor value saved as
     * progress.
     */
    private record ReferenciaCliente(String tipoPessoa, int idOrigem, long cursor) {
    }

    private record Progresso(long ultimoId, boolean concluida) {
    }

}
