/*
 * Queues every row of public.tbl_fornecedorpj into public.multi_outbox as 'NOVO' events, one batch
 * per call. A cursor kept in the public.multi_carga_inicial row for 'tbl_fornecedor' marks where
 * each batch resumes. gerarProximoLote runs one transaction that ensures and locks that row. It
 * returns early when the load is finished or this system still has 'NOVO' events of this type.
 * Otherwise it lists the next ids and loads each row. put and addValor turn its columns into a
 * JSON object, which is inserted as text before the new cursor is saved. The cursor row is shared
 * by every idSistema.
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
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

public class OutboxCargaInicialFornecedorDao {

    /**
     * Cursor key and the type checked for pending events. The insert SQL repeats it as a literal,
     * so the two must match.
     */
    private static final String TIPO_FORNECEDOR = "tbl_fornecedor";
    private static final String TIPO_EVENTO_NOVO = "NOVO";
    private static final String ORIGEM_CARGA_OUTBOX = "ENFILEIRADA";

    /**
     * Serialises each payload in inserir and converts column values in addValor.
     */
    private final Gson gson = new Gson();

    public CargaInicialFornecedorResultado gerarProximoLote(
            String idSistema,
            Integer idGrupo,
            int tamanhoLote) throws Exception {

        if (idSistema == null || idSistema.isBlank()) {
            throw new IllegalArgumentException("idSistema nao encontrado para carga inicial de fornecedores");
        }
        if (idGrupo == null || idGrupo <= 0) {
            throw new IllegalArgumentException("idGrupo nao encontrado para carga inicial de fornecedores");
        }
        if (tamanhoLote <= 0) {
            throw new IllegalArgumentException("tamanho do lote deve ser maior que zero");
        }

        try (ConexaoBD db = new ConexaoBD(); Connection cx = db.conexao_2) {
            boolean autoCommitOriginal = cx.getAutoCommit();
            cx.setAutoCommit(false);

            try {
                // Must run before the locked read, or the first call would throw because no cursor
                // row exists yet.
                garantirProgresso(cx);
                // FOR UPDATE holds the cursor row until commit or rollback. Concurrent callers,
                // whatever their idSistema, therefore run one after another on the same cursor.
                CargaInicialFornecedorProgresso progresso = buscarProgressoParaProcessar(cx);

                if (progresso.concluida()) {
                    cx.commit();
                    return new CargaInicialFornecedorResultado(0, progresso.ultimoId(), true, false);
                }

                // Any 'NOVO' row of this type for this system stops the batch without moving the
                // cursor.
                if (existeLotePendente(cx, idSistema.trim())) {
                    cx.commit();
                    return new CargaInicialFornecedorResultado(0, progresso.ultimoId(), false, true);
                }

                // busca um id a mais para saber se ainda restam registros apos este lote
                List<Integer> ids = listarIds(cx, progresso.ultimoId(), tamanhoLote + 1);
                // With tamanhoLote 50, 51 ids mean more remain and only the first 50 are queued.
                // 50 or fewer ids make this the last batch. No ids leave the cursor unchanged and
                // mark the load finished.
                boolean concluida = ids.size() <= tamanhoLote;
                List<Integer> lote = ids.size() > tamanhoLote
                        ? ids.subList(0, tamanhoLote)
                        : ids;

                int gerados = 0;
                long ultimoId = progresso.ultimoId();

                try (PreparedStatement psInsert = cx.prepareStatement(sqlInserirOutbox())) {
                    for (Integer idFornecedor : lote) {
                        // Null means the row was gone between listing and loading. It is skipped,
                        // but the cursor still moves past it.
                        JsonObject dados = carregarFornecedor(cx, idFornecedor);
                        if (dados != null) {
                            inserir(psInsert, dados, idSistema.trim(), idGrupo);
                            // Counts each loaded supplier. inserir always issues one insert and
                            // checks nothing about earlier outbox rows.
                            gerados++;
                        }
                        ultimoId = idFornecedor;
                    }
                }

                atualizarProgresso(cx, ultimoId, concluida);
                cx.commit();
                return new CargaInicialFornecedorResultado(gerados, ultimoId, concluida, false);

            } catch (Exception e) {
                // Rolling back drops this batch's inserts and the lock, so the next attempt starts
                // from the same cursor.
                cx.rollback();
                throw e;
            } finally {
                cx.setAutoCommit(autoCommitOriginal);
            }
        }
    }

    /**
     * No status filter here, so rows of every status are listed, in ascending id order strictly
     * above the cursor.
     */
    private List<Integer> listarIds(Connection cx, long ultimoId, int limite) throws Exception {
        String select = """
            SELECT id_fornecedorpj
              FROM public.tbl_fornecedorpj
             WHERE id_fornecedorpj > ?
             ORDER BY id_fornecedorpj
             LIMIT ?
            """;
        List<Integer> ids = new ArrayList<>();
        try (PreparedStatement ps = cx.prepareStatement(select)) {
            ps.setLong(1, ultimoId);
            ps.setInt(2, limite);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    ids.add(rs.getInt("id_fornecedorpj"));
                }
            }
        }
        return ids;
    }

    private JsonObject carregarFornecedor(Connection cx, Integer idFornecedor) throws Exception {
        // SELECT * lets the mapping adapt to whichever columns the table has, and colunas records
        // them for put.
        String sql = "SELECT * FROM public.tbl_fornecedorpj WHERE id_fornecedorpj = ?";
        try (PreparedStatement ps = cx.prepareStatement(sql)) {
            ps.setInt(1, idFornecedor);
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) {
                    return null;
                }
                return fornecedorJson(rs, colunas(rs));
            }
        }
    }

    /**
     * Maps table columns to payload keys. A column missing from the table or null in the row
     * becomes JSON null, except status, which falls back to 1.
     */
    private JsonObject fornecedorJson(ResultSet rs, Set<String> colunas) throws Exception {
        JsonObject json = new JsonObject();
        put(json, rs, colunas, "idFornecedorOrigem", "id_fornecedorpj");
        put(json, rs, colunas, "documento", "cnpj");
        put(json, rs, colunas, "nome", "rsocial");
        put(json, rs, colunas, "fantasia", "fantasia");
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
        put(json, rs, colunas, "status", "status", 1);
        return json;
    }

    private void inserir(
            PreparedStatement psInsert,
            JsonObject dados,
            String idSistema,
            Integer idGrupo) throws Exception {

        // Order matches the VALUES list: the uuid, the JSON text cast to jsonb, destinos as SQL
        // NULL, id_grupo and id_sistema_origem.
        psInsert.setString(1, UUID.randomUUID().toString());
        psInsert.setString(2, gson.toJson(dados));
        psInsert.setNull(3, java.sql.Types.ARRAY);
        psInsert.setInt(4, idGrupo);
        psInsert.setString(5, idSistema);
        psInsert.executeUpdate();
    }

    private Set<String> colunas(ResultSet rs) throws Exception {
        ResultSetMetaData meta = rs.getMetaData();
        Set<String> colunas = new HashSet<>();
        for (int i = 1; i <= meta.getColumnCount(); i++) {
            // Labels are lowercased with Locale.ROOT because put compares them with the lowercase
            // names used in fornecedorJson. Default-locale lowercasing could change letters such
            // as I.
            colunas.add(meta.getColumnLabel(i).toLowerCase(Locale.ROOT));
        }
        return colunas;
    }

    private void put(JsonObject json, ResultSet rs, Set<String> colunas, String chaveJson, String colunaBanco) throws Exception {
        put(json, rs, colunas, chaveJson, colunaBanco, null);
    }

    private void put(JsonObject json, ResultSet rs, Set<String> colunas, String chaveJson, String colunaBanco, Object padrao)
            throws Exception {
        // Checking the set first avoids the SQLException that getObject throws for a label not in
        // the result.
        if (!colunas.contains(colunaBanco)) {
            addValor(json, chaveJson, padrao);
            return;
        }
        Object valor = rs.getObject(colunaBanco);
        addValor(json, chaveJson, valor == null ? padrao : valor);
    }

    /**
     * Date, Timestamp and Time are stored as their toString text, e.g. yyyy-mm-dd for a Date.
     * Other values go through toJsonTree, which makes numbers and booleans JSON primitives and
     * strings JSON strings.
     */
    private void addValor(JsonObject json, String chaveJson, Object valor) {
        if (valor == null) {
            json.add(chaveJson, JsonNull.INSTANCE);
        } else if (valor instanceof Date
                || valor instanceof Timestamp
                || valor instanceof Time) {
            json.addProperty(chaveJson, valor.toString());
        } else {
            json.add(chaveJson, gson.toJsonTree(valor));
        }
    }

    /**
     * A no-op once the row exists. A new row starts at id 0, not finished.
     */
    private void garantirProgresso(Connection cx) throws Exception {
        String sql = """
            INSERT INTO public.multi_carga_inicial (
                tipo_entidade,
                origem,
                ultimo_id_origem,
                concluida
            ) VALUES (?, ?, 0, false)
            ON CONFLICT (tipo_entidade) DO NOTHING
            """;
        try (PreparedStatement ps = cx.prepareStatement(sql)) {
            ps.setString(1, TIPO_FORNECEDOR);
            ps.setString(2, ORIGEM_CARGA_OUTBOX);
            ps.executeUpdate();
        }
    }

    /**
     * COALESCE reads a null cursor as 0, so the first batch starts at the lowest id. A missing row
     * throws, since garantirProgresso should have created it in this transaction.
     */
    private CargaInicialFornecedorProgresso buscarProgressoParaProcessar(Connection cx) throws Exception {
        String sql = """
            SELECT COALESCE(ultimo_id_origem, 0) AS ultimo_id_origem,
                   concluida
              FROM public.multi_carga_inicial
             WHERE tipo_entidade = ?
             FOR UPDATE
            """;
        try (PreparedStatement ps = cx.prepareStatement(sql)) {
            ps.setString(1, TIPO_FORNECEDOR);
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) {
                    throw new IllegalStateException("progresso da carga inicial de fornecedores nao foi criado");
                }
                return new CargaInicialFornecedorProgresso(
                        rs.getLong("ultimo_id_origem"),
                        rs.getBoolean("concluida"));
            }
        }
    }

    private boolean existeLotePendente(Connection cx, String idSistema) throws Exception {
        String sql = """
            SELECT 1
              FROM public.multi_outbox
             WHERE tipo_entidade = ?
               AND tipo_evento = ?
               AND id_sistema_origem = ?
             LIMIT 1
            """;
        try (PreparedStatement ps = cx.prepareStatement(sql)) {
            ps.setString(1, TIPO_FORNECEDOR);
            ps.setString(2, TIPO_EVENTO_NOVO);
            ps.setString(3, idSistema);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next();
            }
        }
    }

    /**
     * Saves the last id handled and the finished flag, and resets origem to ORIGEM_CARGA_OUTBOX.
     */
    private void atualizarProgresso(Connection cx, long ultimoId, boolean concluida) throws Exception {
        String sql = """
            UPDATE public.multi_carga_inicial
               SET origem = ?,
                   ultimo_id_origem = ?,
                   concluida = ?
             WHERE tipo_entidade = ?
            """;
        try (PreparedStatement ps = cx.prepareStatement(sql)) {
            ps.setString(1, ORIGEM_CARGA_OUTBOX);
            ps.setLong(2, ultimoId);
            ps.setBoolean(3, concluida);
            ps.setString(4, TIPO_FORNECEDOR);
            ps.executeUpdate();
        }
    }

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
            ) VALUES (?::uuid, 'NOVO', 'tbl_fornecedor', ?::jsonb, 'TODAS', ?, ?, ?)
            """;
    }

    private record CargaInicialFornecedorProgresso(long ultimoId, boolean concluida) {
    }

    /**
     * gerados counts loaded suppliers queued, ultimoId is the cursor after the call, concluida
     * says no ids remain, and aguardandoEnvio says the batch was skipped for pending events.
     */
    public record CargaInicialFornecedorResultado(
            int gerados,
            long ultimoId,
            boolean concluida,
            boolean aguardandoEnvio) {
    }
}
