/*
 * Reads and writes the public.multi_outbox event table in PostgreSQL. It can list every row, test
 * whether an entity uuid is present, give a row a uuid, insert, delete by id, and prune superseded
 * product events. Rows come back as OutboxObjeto through mapear. The JSON payload is read with
 * Gson's JsonParser, and destinos is read as a text array. Each public method creates its own
 * ConexaoBD and closes it, together with conexao_2, before returning, so the only state kept
 * between calls is the Gson instance.
 */
package administrativo.atualizacaoAgendada.dao;

import administrativo.atualizacaoAgendada.objetos.OutboxObjeto;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonParser;

import conexao.ConexaoBD;

import java.sql.Array;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

public class OutboxDao {
    /**
     * Used only to serialize dados_evento on insert. Reading goes through JsonParser in parseJson
     * instead.
     */
    private final Gson gson = new Gson();

    public List<OutboxObjeto> listarLocal() throws Exception {
        // The payload is cast to text so mapear can read it with getString. Rows come back in
        // ascending id_outbox order.
        String sql = """
                SELECT id_outbox,
                       entidade_uuid,
                       tipo_evento,
                       tipo_entidade,
                       dados_evento::text AS dados_evento,
                       destino_modo,
                       destinos,
                       id_grupo,
                       id_sistema_origem,
                       criado_em
                FROM public.multi_outbox
                ORDER BY id_outbox
                """;
        // The whole table is loaded into memory. An empty table yields an empty list, never null.
        List<OutboxObjeto> lista = new ArrayList<>();

        try (ConexaoBD db = new ConexaoBD();
             Connection cx = db.conexao_2;
             PreparedStatement ps = cx.prepareStatement(sql);
             ResultSet rs = ps.executeQuery()) {

            while (rs.next()) {
                lista.add(mapear(rs));
            }
        }

        return lista;
    }

    /**
     * Returns true as soon as one row matches. A null argument compares against NULL and returns
     * false. A string that is not a valid uuid makes the ::uuid cast raise a database error
     * instead of returning false.
     */
    public boolean existePorEntidadeUuid(String entidadeUuid) throws Exception {
        String sql = """
                SELECT 1
                FROM public.multi_outbox
                WHERE entidade_uuid = ?::uuid
                LIMIT 1
                """;

        try (ConexaoBD db = new ConexaoBD();
             Connection cx = db.conexao_2;
             PreparedStatement ps = cx.prepareStatement(sql)) {
            ps.setString(1, entidadeUuid);

            try (ResultSet rs = ps.executeQuery()) {
                return rs.next();
            }
        }
    }

    public String garantirEntidadeUuid(Long idOutbox) throws Exception {
        if (idOutbox == null) {
            return null;
        }

        // COALESCE keeps a uuid that is already stored, so only a row with a null entidade_uuid
        // takes the new value. RETURNING reports the stored uuid in both cases. An unknown id
        // matches no row, so the method returns null.
        String sql = """
                UPDATE public.multi_outbox
                   SET entidade_uuid = COALESCE(entidade_uuid, ?::uuid)
                 WHERE id_outbox = ?
                 RETURNING entidade_uuid::text
                """;
        // Generated before it is known whether it is needed. It is simply discarded when the row
        // already has a uuid.
        String novoUuid = UUID.randomUUID().toString();

        try (ConexaoBD db = new ConexaoBD();
             Connection cx = db.conexao_2;
             PreparedStatement ps = cx.prepareStatement(sql)) {
            ps.setString(1, novoUuid);
            ps.setLong(2, idOutbox);

            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getString(1) : null;
            }
        }
    }

    public void inserirLocal(OutboxObjeto outbox) throws Exception {
        // id_outbox and criado_em are not supplied here, so their values come from the table's own
        // defaults or stay null.
        String sql = """
                INSERT INTO public.multi_outbox (
                    entidade_uuid,
                    tipo_evento,
                    tipo_entidade,
                    dados_evento,
                    destino_modo,
                    destinos,
                    id_grupo,
                    id_sistema_origem
                ) VALUES (?::uuid, ?, ?, ?::jsonb, ?, ?, ?, ?)
                """;

        try (ConexaoBD db = new ConexaoBD();
             Connection cx = db.conexao_2;
             PreparedStatement ps = cx.prepareStatement(sql)) {

            ps.setString(1, outbox.getEntidadeUuid());
            ps.setString(2, outbox.getTipoEvento());
            ps.setString(3, outbox.getTipoEntidade());
            // A Java null payload is stored as the empty object {}. A JsonNull, which is what
            // parseJson returns for a blank column, is not Java null, so Gson writes it as the
            // JSON literal null instead.
            ps.setString(4, outbox.getDadosEvento() == null ? "{}" : gson.toJson(outbox.getDadosEvento()));
            ps.setString(5, outbox.getDestinoModo());
            // Binds parameter 6, an index hard-coded inside setArrayDestinos.
            setArrayDestinos(cx, ps, outbox.getDestinos());
            setInteger(ps, 7, outbox.getIdGrupo());
            ps.setString(8, outbox.getIdSistemaOrigem());
            ps.executeUpdate();
        }
    }

    /**
     * A null id does nothing. An id with no matching row is also silently ignored.
     */
    public void excluirPorId(Long idOutbox) throws Exception {
        if (idOutbox == null) {
            return;
        }

        String sql = """
                DELETE FROM public.multi_outbox
                WHERE id_outbox = ?
                """;

        try (ConexaoBD db = new ConexaoBD();
             Connection cx = db.conexao_2;
             PreparedStatement ps = cx.prepareStatement(sql)) {
            ps.setLong(1, idOutbox);
            ps.executeUpdate();
        }
    }

    /**
     * Each id is deleted with its own ConexaoBD and statement, and the executeUpdate counts are
     * summed. Null, duplicate or missing ids add 0. For example, [5, null, 5, 9] with rows 5 and 9
     * present returns 2.
     */
    public int excluirPorIds(Collection<Long> idsOutbox) throws Exception {
        if (idsOutbox == null || idsOutbox.isEmpty()) {
            return 0;
        }

        int removidos = 0;
        for (Long idOutbox : idsOutbox) {
            if (idOutbox == null) {
                continue;
            }

            String sql = """
                    DELETE FROM public.multi_outbox
                    WHERE id_outbox = ?
                    """;

            try (ConexaoBD db = new ConexaoBD();
                 Connection cx = db.conexao_2;
                 PreparedStatement ps = cx.prepareStatement(sql)) {
                ps.setLong(1, idOutbox);
                removidos += ps.executeUpdate();
            }
        }

        return removidos;
    }

    /**
     * Remove eventos antigos de produto que foram substituídos por um evento mais recente
     * com o mesmo codigoBarra dentro do mesmo grupo.
     *
     * Produto identificado por: tipo_entidade = 'tbl_produto' + dados_evento->>'codigoBarra'
     * O tipo_evento não é considerado — o que vale é o mesmo produto
     * (mesmo codigoBarra) + mesmo id_grupo, com id_outbox maior sendo o mais recente.
     */
    public int excluirProdutosAntigosMantendoMaisRecentes() throws Exception {
        // Either spelling of the key is accepted, so a row with codigoBarra and a row with
        // codigobarra holding the same value count as the same product. IS NOT DISTINCT FROM makes
        // two null id_grupo values match each other. Rows without a code are never deleted.
        // Example: ids 10, 12 and 15 with the same code in group 3 lose 10 and 12 and keep 15.
        String sql = """
                DELETE FROM public.multi_outbox antigo
                WHERE antigo.tipo_entidade = 'tbl_produto'
                  AND COALESCE(antigo.dados_evento->>'codigoBarra', antigo.dados_evento->>'codigobarra') IS NOT NULL
                  AND EXISTS (
                      SELECT 1
                      FROM public.multi_outbox recente
                      WHERE recente.tipo_entidade = 'tbl_produto'
                        AND recente.id_grupo IS NOT DISTINCT FROM antigo.id_grupo
                        AND COALESCE(recente.dados_evento->>'codigoBarra', recente.dados_evento->>'codigobarra')
                            = COALESCE(antigo.dados_evento->>'codigoBarra', antigo.dados_evento->>'codigobarra')
                        AND recente.id_outbox > antigo.id_outbox
                  )
                """;

        try (ConexaoBD db = new ConexaoBD()) {
            try (Connection cx = db.conexao_2) {
                // Unlike the other methods, a missing table returns 0 here instead of failing the
                // statement.
                if (!tabelaMultiOutboxExiste(cx)) {
                    return 0;
                }
                try (PreparedStatement ps = cx.prepareStatement(sql)) {
                    return ps.executeUpdate();
                }
            }
        }
    }

    /**
     * to_regclass yields NULL when no relation of that name exists, so the check needs no catalog
     * query or error handling.
     */
    private boolean tabelaMultiOutboxExiste(Connection cx) throws Exception {
        String sql = "SELECT to_regclass('public.multi_outbox') IS NOT NULL";
        try (PreparedStatement ps = cx.prepareStatement(sql);
             ResultSet rs = ps.executeQuery()) {
            return rs.next() && rs.getBoolean(1);
        }
    }

    /**
     * Expects exactly the column aliases selected by listarLocal.
     */
    private OutboxObjeto mapear(ResultSet rs) throws Exception {
        OutboxObjeto obj = new OutboxObjeto();
        obj.setIdOutbox(rs.getLong("id_outbox"));
        obj.setEntidadeUuid(rs.getString("entidade_uuid"));
        obj.setTipoEvento(rs.getString("tipo_evento"));
        obj.setTipoEntidade(rs.getString("tipo_entidade"));
        obj.setDadosEvento(parseJson(rs.getString("dados_evento")));
        obj.setDestinoModo(rs.getString("destino_modo"));
        obj.setDestinos(mapearDestinos(rs.getArray("destinos")));
        obj.setIdGrupo(getInteger(rs, "id_grupo"));
        obj.setIdSistemaOrigem(rs.getString("id_sistema_origem"));

        Timestamp criadoEm = rs.getTimestamp("criado_em");
        // LocalDateTime.toString gives an ISO-8601 local form with no zone. A null timestamp stays
        // null.
        obj.setCriadoEm(criadoEm == null ? null : criadoEm.toLocalDateTime().toString());
        return obj;
    }

    /**
     * Null or blank text becomes JsonNull rather than Java null. Malformed JSON makes JsonParser
     * throw, which aborts the whole listarLocal call.
     */
    private JsonElement parseJson(String json) {
        if (json == null || json.isBlank()) {
            return JsonNull.INSTANCE;
        }
        return JsonParser.parseString(json);
    }

    private List<String> mapearDestinos(Array destinosArray) throws Exception {
        if (destinosArray == null) {
            return null;
        }
        // The cast relies on the driver returning String[] for a text[] column. Arrays.asList
        // gives a fixed-size list, so add or remove on it throws UnsupportedOperationException.
        String[] valores = (String[]) destinosArray.getArray();
        return Arrays.asList(valores);
    }

    private void setArrayDestinos(Connection cx, PreparedStatement ps, List<String> destinos) throws Exception {
        // Null is stored as SQL NULL. An empty list becomes an empty array, not NULL.
        if (destinos == null) {
            ps.setNull(6, Types.ARRAY);
            return;
        }
        ps.setArray(6, cx.createArrayOf("text", destinos.toArray(String[]::new)));
    }

    private Integer getInteger(ResultSet rs, String coluna) throws Exception {
        // getInt returns 0 for NULL, so wasNull is what tells a real 0 apart from a missing value.
        int valor = rs.getInt(coluna);
        return rs.wasNull() ? null : valor;
    }

    private void setInteger(PreparedStatement ps, int index, Integer valor) throws Exception {
        if (valor == null) {
            ps.setNull(index, Types.INTEGER);
        } else {
            ps.setInt(index, valor);
        }
    }
}
