/*
 * Records and queries a PostgreSQL history of multi-system events, one row per step, direction and
 * attempt. Writes go through a single transaction that inserts the row and then trims the table,
 * so the history stays bounded. Every read opens its own ConexaoBD and uses its conexao_2, which
 * is closed when the call ends. The listing, paging and summary queries share one set of
 * time-window, filter and text-search predicates, bound by the same helper methods. Paging and
 * summary first reduce the rows to the latest state of each outbox item per direction before they
 * count or page them.
 */
package conexao.welvivio;

import conexao.ConexaoBD;

import java.sql.Array;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

public class MultiEventoHistoricoDao {
    /**
     * Pruning starts only once the table holds at least this many rows, which means a row exists
     * at offset 1999 in newest-first order.
     */
    private static final int LIMITE_REGISTROS = 2000;
    /**
     * Number of newest rows, by id_historico, that survive a prune.
     */
    private static final int REGISTROS_MANTIDOS = 100;

    /**
     * totalRegistros is the count of deduplicated rows that pass the status filter, taken before
     * LIMIT/OFFSET. listarPagina always fills idsPendenciasSuperadas with an empty set.
     */
    public record PaginaHistorico(List<MultiEventoHistorico> eventos, Set<Long> idsPendenciasSuperadas,
                                  long totalRegistros) {
    }

    /**
     * concluidos counts both SUCESSO and IGNORADO. Statuses other than these four names appear
     * only in total.
     */
    public record ResumoHistorico(long total, long concluidos, long pendentes, long erros) {
    }

    /**
     * Inserts one history row and prunes old rows in the same transaction. If any step fails, the
     * transaction is rolled back and the original exception is rethrown.
     */
    public void registrar(MultiEventoHistorico evento) throws Exception {
        String sql = """
                INSERT INTO public.multi_evento_historico (
                    id_outbox,
                    entidade_uuid,
                    direcao,
                    etapa,
                    status,
                    tipo_entidade,
                    tipo_evento,
                    id_grupo,
                    id_sistema_origem,
                    id_sistema_destino,
                    destino_modo,
                    destinos,
                    tentativa,
                    mensagem,
                    erro_detalhes,
                    dados_evento
                ) VALUES (?, ?::uuid, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?::jsonb)
                """;

        try (ConexaoBD db = new ConexaoBD();
             Connection cx = db.conexao_2) {
            // Autocommit is off so the insert and the prune commit together. If the prune fails,
            // the new row is not kept either.
            cx.setAutoCommit(false);
            try (PreparedStatement ps = cx.prepareStatement(sql)) {
                setLong(ps, 1, evento.getIdOutbox());
                ps.setString(2, evento.getEntidadeUuid());
                ps.setString(3, evento.getDirecao());
                ps.setString(4, evento.getEtapa());
                ps.setString(5, evento.getStatus());
                ps.setString(6, evento.getTipoEntidade());
                ps.setString(7, evento.getTipoEvento());
                setInteger(ps, 8, evento.getIdGrupo());
                ps.setString(9, evento.getIdSistemaOrigem());
                ps.setString(10, evento.getIdSistemaDestino());
                ps.setString(11, evento.getDestinoModo());
                setArray(cx, ps, 12, evento.getDestinos());
                // A missing attempt number is stored as 1, the first attempt.
                ps.setInt(13, evento.getTentativa() == null ? 1 : evento.getTentativa());
                ps.setString(14, evento.getMensagem());
                ps.setString(15, evento.getErroDetalhes());
                // The value is cast to jsonb in SQL, so a null or blank payload is sent as "{}"
                // rather than as an invalid empty string.
                ps.setString(16, jsonOuObjetoVazio(evento.getDadosEvento()));
                ps.executeUpdate();
                // The prune runs after the insert, so the new row counts toward the 2000-row
                // threshold and is always among the rows kept.
                limparHistoricoSeNecessario(cx);
                cx.commit();
            } catch (Exception e) {
                // The rollback must happen before rethrowing, or the open transaction would be
                // discarded with the connection and nothing would be reported. A failure of the
                // rollback itself is attached to e as a suppressed exception.
                rollback(cx, e);
                throw e;
            }
        }
    }

    /**
     * Deletes everything except the 100 newest rows, but only when the table has 2000 or more
     * rows. Example: ids 1..2000 give limite = 1 and corte = 1901, so ids 1..1900 are deleted.
     * With 1999 rows limite is empty and nothing is deleted.
     */
    private void limparHistoricoSeNecessario(Connection cx) throws Exception {
        String sql = """
                WITH limite AS (
                    SELECT id_historico
                      FROM public.multi_evento_historico
                     ORDER BY id_historico DESC
                     OFFSET ? LIMIT 1
                ), corte AS (
                    SELECT id_historico
                      FROM public.multi_evento_historico
                     ORDER BY id_historico DESC
                     OFFSET ? LIMIT 1
                )
                DELETE FROM public.multi_evento_historico
                 WHERE EXISTS (SELECT 1 FROM limite)
                   AND id_historico < (SELECT id_historico FROM corte)
                """;

        try (PreparedStatement ps = cx.prepareStatement(sql)) {
            // OFFSET is zero-based, so offset 1999 selects the 2000th newest row.
            ps.setInt(1, LIMITE_REGISTROS - 1);
            // Offset 99 is the 100th newest row. The strict < keeps that row and the 99 above it.
            ps.setInt(2, REGISTROS_MANTIDOS - 1);
            ps.executeUpdate();
        }
    }

    /**
     * Never throws, so the caller can rethrow the original cause unchanged.
     */
    private void rollback(Connection cx, Exception causa) {
        try {
            cx.rollback();
        } catch (Exception erroRollback) {
            causa.addSuppressed(erroRollback);
        }
    }

    /**
     * Returns the highest PENDENTE attempt plus one. For example, a max of 2 gives 3, and no
     * pending rows give 1.
     */
    public int proximaTentativa(String entidadeUuid, String direcao, String etapa) throws Exception {
        return tentativaBase(entidadeUuid, direcao, etapa) + 1;
    }

    /**
     * Returns the highest PENDENTE attempt, never less than 1. No rows give 1, and a max of 3
     * gives 3.
     */
    public int tentativaAtual(String entidadeUuid, String direcao, String etapa) throws Exception {
        return Math.max(1, tentativaBase(entidadeUuid, direcao, etapa));
    }

    /**
     * A null or blank UUID returns 0 without touching the database, which also avoids a failing
     * ::uuid cast on an empty string.
     */
    private int tentativaBase(String entidadeUuid, String direcao, String etapa) throws Exception {
        if (entidadeUuid == null || entidadeUuid.isBlank()) {
            return 0;
        }

        // Only PENDENTE rows for the same entity, direction and step are counted. COALESCE turns
        // the NULL from an empty MAX into 0.
        String sql = """
                SELECT COALESCE(MAX(tentativa), 0) AS tentativa
                  FROM public.multi_evento_historico
                 WHERE entidade_uuid = ?::uuid
                   AND direcao = ?
                   AND etapa = ?
                   AND status = 'PENDENTE'
                """;

        try (ConexaoBD db = new ConexaoBD();
             Connection cx = db.conexao_2;
             PreparedStatement ps = cx.prepareStatement(sql)) {
            ps.setString(1, entidadeUuid);
            ps.setString(2, direcao);
            ps.setString(3, etapa);
            try (ResultSet rs = ps.executeQuery()) {
                // An aggregate without GROUP BY always returns one row. The fallback to 0 is only
                // a guard.
                return rs.next() ? rs.getInt("tentativa") : 0;
            }
        }
    }

    /**
     * Returns raw history rows, without deduplication, newest first, inside the half-open window
     * [inicio, fimExclusivo). inicio and fimExclusivo must be non-null, because Timestamp.valueOf
     * throws on null.
     */
    public List<MultiEventoHistorico> listar(LocalDateTime inicio, LocalDateTime fimExclusivo, String direcao,
                                             String status, String tipoEntidade, String busca, int limite) throws Exception {
        String sql = """
                SELECT id_historico,
                       id_outbox,
                       entidade_uuid,
                       direcao,
                       etapa,
                       status,
                       tipo_entidade,
                       tipo_evento,
                       id_grupo,
                       id_sistema_origem,
                       id_sistema_destino,
                       destino_modo,
                       destinos,
                       tentativa,
                       mensagem,
                       erro_detalhes,
                       dados_evento::text AS dados_evento,
                       ocorrido_em
                  FROM public.multi_evento_historico
                 WHERE ocorrido_em >= ?
                   AND ocorrido_em < ?
                   AND (? IS NULL OR direcao = ?)
                   AND (? IS NULL OR status = ?)
                   AND (? IS NULL OR tipo_entidade = ?)
                   AND (
                        ? IS NULL
                        OR COALESCE(entidade_uuid::text, '') ILIKE ?
                        OR COALESCE(id_outbox::text, '') ILIKE ?
                        OR COALESCE(id_sistema_origem, '') ILIKE ?
                        OR COALESCE(id_sistema_destino, '') ILIKE ?
                        OR COALESCE(tipo_entidade, '') ILIKE ?
                        OR COALESCE(tipo_evento, '') ILIKE ?
                        OR COALESCE(mensagem, '') ILIKE ?
                        OR COALESCE(erro_detalhes, '') ILIKE ?
                   )
                 ORDER BY ocorrido_em DESC, id_historico DESC
                 LIMIT ?
                """;

        List<MultiEventoHistorico> eventos = new ArrayList<>();
        try (ConexaoBD db = new ConexaoBD();
             Connection cx = db.conexao_2;
             PreparedStatement ps = cx.prepareStatement(sql)) {
            ps.setTimestamp(1, Timestamp.valueOf(inicio));
            ps.setTimestamp(2, Timestamp.valueOf(fimExclusivo));
            // Each optional filter is bound twice: once for the "? IS NULL" switch and once for
            // the equality. A blank value therefore disables that filter.
            setFiltro(ps, 3, 4, direcao);
            setFiltro(ps, 5, 6, status);
            setFiltro(ps, 7, 8, tipoEntidade);

            // The term is trimmed and wrapped for a case-insensitive contains match, so " abc "
            // becomes "%abc%". Parameter 9 is the on/off switch, and 10 to 17 feed the eight ILIKE
            // columns.
            String filtroBusca = busca == null || busca.isBlank() ? null : "%" + busca.trim() + "%";
            if (filtroBusca == null) {
                ps.setNull(9, Types.VARCHAR);
                for (int i = 10; i <= 17; i++) {
                    ps.setNull(i, Types.VARCHAR);
                }
            } else {
                ps.setString(9, filtroBusca);
                for (int i = 10; i <= 17; i++) {
                    ps.setString(i, filtroBusca);
                }
            }
            // The row limit is clamped to at least 1, so 0 or a negative value returns a single
            // row.
            ps.setInt(18, Math.max(1, limite));

            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    eventos.add(mapear(rs));
                }
            }
        }
        return eventos;
    }

    /**
     * Pages the latest state of each item rather than raw rows. pagina is zero-based, and
     * statusEfetivo filters on that latest state.
     */
    public PaginaHistorico listarPagina(LocalDateTime inicio, LocalDateTime fimExclusivo, String direcao,
                                        String statusEfetivo, String tipoEntidade, String busca,
                                        int pagina, int tamanhoPagina) throws Exception {
        // The estados CTE keeps, for each direction and outbox id, the row with the newest
        // ocorrido_em, using id_historico as the tie-breaker. Rows without an outbox id key on
        // their own id_historico and stay separate. The status filter runs after this step, so an
        // item whose older rows were PENDENTE but whose latest is SUCESSO is not listed as
        // pending. COUNT(*) OVER() is computed before LIMIT/OFFSET.
        String sql = """
                WITH filtrados AS (
                    SELECT id_historico,
                           id_outbox,
                           entidade_uuid,
                           direcao,
                           etapa,
                           status,
                           tipo_entidade,
                           tipo_evento,
                           id_grupo,
                           id_sistema_origem,
                           id_sistema_destino,
                           destino_modo,
                           destinos,
                           tentativa,
                           mensagem,
                           erro_detalhes,
                           dados_evento,
                           ocorrido_em
                      FROM public.multi_evento_historico
                     WHERE ocorrido_em >= ?
                       AND ocorrido_em < ?
                       AND (? IS NULL OR direcao = ?)
                       AND (? IS NULL OR tipo_entidade = ?)
                       AND (
                            ? IS NULL
                            OR COALESCE(entidade_uuid::text, '') ILIKE ?
                            OR COALESCE(id_outbox::text, '') ILIKE ?
                            OR COALESCE(id_sistema_origem, '') ILIKE ?
                            OR COALESCE(id_sistema_destino, '') ILIKE ?
                            OR COALESCE(tipo_entidade, '') ILIKE ?
                            OR COALESCE(tipo_evento, '') ILIKE ?
                            OR COALESCE(mensagem, '') ILIKE ?
                            OR COALESCE(erro_detalhes, '') ILIKE ?
                       )
                ), estados AS (
                    SELECT DISTINCT ON (
                               direcao,
                               COALESCE('OUTBOX|' || id_outbox::text, 'HISTORICO|' || id_historico::text)
                           ) filtrados.*
                      FROM filtrados
                     ORDER BY direcao,
                              COALESCE('OUTBOX|' || id_outbox::text, 'HISTORICO|' || id_historico::text),
                              ocorrido_em DESC,
                              id_historico DESC
                )
                SELECT id_historico,
                       id_outbox,
                       entidade_uuid,
                       direcao,
                       etapa,
                       status,
                       tipo_entidade,
                       tipo_evento,
                       id_grupo,
                       id_sistema_origem,
                       id_sistema_destino,
                       destino_modo,
                       destinos,
                       tentativa,
                       mensagem,
                       erro_detalhes,
                       dados_evento::text AS dados_evento,
                       ocorrido_em,
                       status AS status_efetivo,
                       COUNT(*) OVER() AS total_registros
                  FROM estados
                 WHERE (? IS NULL OR status = ?)
                 ORDER BY ocorrido_em DESC, id_historico DESC
                 LIMIT ? OFFSET ?
                """;

        List<MultiEventoHistorico> eventos = new ArrayList<>();
        long total = 0;
        try (ConexaoBD db = new ConexaoBD();
             Connection cx = db.conexao_2;
             PreparedStatement ps = cx.prepareStatement(sql)) {
            ps.setTimestamp(1, Timestamp.valueOf(inicio));
            ps.setTimestamp(2, Timestamp.valueOf(fimExclusivo));
            setFiltro(ps, 3, 4, direcao);
            setFiltro(ps, 5, 6, tipoEntidade);
            // Binds parameters 7 to 15: the search switch and its eight ILIKE columns. The later
            // parameters must start at 16.
            preencherBusca(ps, 7, busca);
            // The status filter binds 16 and 17, which are the placeholders in the outer query
            // after the CTEs.
            setFiltro(ps, 16, 17, statusEfetivo);
            ps.setInt(18, Math.max(1, tamanhoPagina));
            // The offset is the page times the page size. For example, page 2 of 50 gives 100. The
            // cast to long before multiplying keeps large page numbers from overflowing int.
            ps.setLong(19, (long) Math.max(0, pagina) * Math.max(1, tamanhoPagina));

            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    eventos.add(mapear(rs));
                    // Every row carries the same window count, so the last row read holds the
                    // total. If the offset passes the end, no rows come back and total stays 0.
                    total = rs.getLong("total_registros");
                }
            }
        }
        return new PaginaHistorico(eventos, Set.of(), total);
    }

    /**
     * Counts latest states using the same window, direction, entity-type, search and deduplication
     * rules as listarPagina, but with no status filter. The counts therefore describe the whole
     * filtered set that the pages are drawn from.
     */
    public ResumoHistorico resumir(LocalDateTime inicio, LocalDateTime fimExclusivo, String direcao,
                                   String tipoEntidade, String busca) throws Exception {
        String sql = """
                WITH filtrados AS (
                    SELECT id_historico,
                           id_outbox,
                           direcao,
                           status,
                           ocorrido_em
                      FROM public.multi_evento_historico
                     WHERE ocorrido_em >= ?
                       AND ocorrido_em < ?
                       AND (? IS NULL OR direcao = ?)
                       AND (? IS NULL OR tipo_entidade = ?)
                       AND (
                            ? IS NULL
                            OR COALESCE(entidade_uuid::text, '') ILIKE ?
                            OR COALESCE(id_outbox::text, '') ILIKE ?
                            OR COALESCE(id_sistema_origem, '') ILIKE ?
                            OR COALESCE(id_sistema_destino, '') ILIKE ?
                            OR COALESCE(tipo_entidade, '') ILIKE ?
                            OR COALESCE(tipo_evento, '') ILIKE ?
                            OR COALESCE(mensagem, '') ILIKE ?
                            OR COALESCE(erro_detalhes, '') ILIKE ?
                       )
                ), estados AS (
                    SELECT DISTINCT ON (
                               direcao,
                               COALESCE('OUTBOX|' || id_outbox::text, 'HISTORICO|' || id_historico::text)
                           ) status
                      FROM filtrados
                     ORDER BY direcao,
                              COALESCE('OUTBOX|' || id_outbox::text, 'HISTORICO|' || id_historico::text),
                              ocorrido_em DESC,
                              id_historico DESC
                )
                SELECT COUNT(*) AS total,
                       COUNT(*) FILTER (WHERE status IN ('SUCESSO', 'IGNORADO')) AS concluidos,
                       COUNT(*) FILTER (WHERE status = 'PENDENTE') AS pendentes,
                       COUNT(*) FILTER (WHERE status = 'ERRO') AS erros
                  FROM estados
                """;

        try (ConexaoBD db = new ConexaoBD();
             Connection cx = db.conexao_2;
             PreparedStatement ps = cx.prepareStatement(sql)) {
            ps.setTimestamp(1, Timestamp.valueOf(inicio));
            ps.setTimestamp(2, Timestamp.valueOf(fimExclusivo));
            setFiltro(ps, 3, 4, direcao);
            setFiltro(ps, 5, 6, tipoEntidade);
            preencherBusca(ps, 7, busca);

            try (ResultSet rs = ps.executeQuery()) {
                // The aggregate query always yields one row. This branch is only a guard.
                if (!rs.next()) {
                    return new ResumoHistorico(0, 0, 0, 0);
                }
                return new ResumoHistorico(
                        rs.getLong("total"),
                        rs.getLong("concluidos"),
                        rs.getLong("pendentes"),
                        rs.getLong("erros"));
            }
        }
    }

    /**
     * A null, zero or negative id returns false without running a query. Otherwise it returns true
     * only when a row was actually deleted.
     */
    public boolean excluir(Long idHistorico) throws Exception {
        if (idHistorico == null || idHistorico <= 0) {
            return false;
        }

        String sql = "DELETE FROM public.multi_evento_historico WHERE id_historico = ?";
        try (ConexaoBD db = new ConexaoBD();
             Connection cx = db.conexao_2;
             PreparedStatement ps = cx.prepareStatement(sql)) {
            ps.setLong(1, idHistorico);
            return ps.executeUpdate() > 0;
        }
    }

    /**
     * Returns each distinct non-null, non-blank entity type, sorted. Values are returned as
     * stored, without trimming.
     */
    public List<String> listarTiposEntidade() throws Exception {
        String sql = """
                SELECT DISTINCT tipo_entidade
                  FROM public.multi_evento_historico
                 WHERE tipo_entidade IS NOT NULL
                   AND btrim(tipo_entidade) <> ''
                 ORDER BY tipo_entidade
                """;

        List<String> tipos = new ArrayList<>();
        try (ConexaoBD db = new ConexaoBD();
             Connection cx = db.conexao_2;
             PreparedStatement ps = cx.prepareStatement(sql);
             ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                tipos.add(rs.getString("tipo_entidade"));
            }
        }
        return tipos;
    }

    /**
     * Reads columns by name, so any query that uses this mapper must select all of these columns.
     * dados_evento must be selected as text. The extra status_efetivo and total_registros columns
     * are ignored.
     */
    private MultiEventoHistorico mapear(ResultSet rs) throws Exception {
        MultiEventoHistorico evento = new MultiEventoHistorico();
        evento.setIdHistorico(getLong(rs, "id_historico"));
        evento.setIdOutbox(getLong(rs, "id_outbox"));
        evento.setEntidadeUuid(rs.getString("entidade_uuid"));
        evento.setDirecao(rs.getString("direcao"));
        evento.setEtapa(rs.getString("etapa"));
        evento.setStatus(rs.getString("status"));
        evento.setTipoEntidade(rs.getString("tipo_entidade"));
        evento.setTipoEvento(rs.getString("tipo_evento"));
        evento.setIdGrupo(getInteger(rs, "id_grupo"));
        evento.setIdSistemaOrigem(rs.getString("id_sistema_origem"));
        evento.setIdSistemaDestino(rs.getString("id_sistema_destino"));
        evento.setDestinoModo(rs.getString("destino_modo"));
        // A NULL array column becomes an empty list, not null.
        evento.setDestinos(mapearArray(rs.getArray("destinos")));
        evento.setTentativa(getInteger(rs, "tentativa"));
        evento.setMensagem(rs.getString("mensagem"));
        evento.setErroDetalhes(rs.getString("erro_detalhes"));
        evento.setDadosEvento(rs.getString("dados_evento"));
        Timestamp ocorridoEm = rs.getTimestamp("ocorrido_em");
        // ocorrido_em is converted to LocalDateTime with no zone adjustment.
        evento.setOcorridoEm(ocorridoEm == null ? null : ocorridoEm.toLocalDateTime());
        return evento;
    }

    /**
     * Null and blank values both bind typed VARCHAR nulls to the switch and the comparison, so "?
     * IS NULL" turns the filter off.
     */
    private void setFiltro(PreparedStatement ps, int indiceNulo, int indiceValor, String valor) throws Exception {
        if (valor == null || valor.isBlank()) {
            ps.setNull(indiceNulo, Types.VARCHAR);
            ps.setNull(indiceValor, Types.VARCHAR);
        } else {
            ps.setString(indiceNulo, valor);
            ps.setString(indiceValor, valor);
        }
    }

    /**
     * Binds nine consecutive parameters starting at indiceInicial: the first is the IS NULL switch
     * and the next eight are the ILIKE columns. The count must match the eight-column search block
     * in the SQL.
     */
    private void preencherBusca(PreparedStatement ps, int indiceInicial, String busca) throws Exception {
        String filtro = busca == null || busca.isBlank() ? null : "%" + busca.trim() + "%";
        for (int i = indiceInicial; i < indiceInicial + 9; i++) {
            if (filtro == null) {
                ps.setNull(i, Types.VARCHAR);
            } else {
                ps.setString(i, filtro);
            }
        }
    }

    /**
     * Assumes a text array column whose getArray yields String[]. The list is fixed-size and
     * backed by that array.
     */
    private List<String> mapearArray(Array array) throws Exception {
        return array == null ? List.of() : Arrays.asList((String[]) array.getArray());
    }

    /**
     * A null list stores SQL NULL, while an empty list stores an empty text[] array.
     */
    private void setArray(Connection cx, PreparedStatement ps, int indice, List<String> valores) throws Exception {
        if (valores == null) {
            ps.setNull(indice, Types.ARRAY);
        } else {
            ps.setArray(indice, cx.createArrayOf("text", valores.toArray(String[]::new)));
        }
    }

    /**
     * rs.getLong returns 0 for SQL NULL, so wasNull is checked to keep NULL distinct from a real
     * 0.
     */
    private Long getLong(ResultSet rs, String coluna) throws Exception {
        long valor = rs.getLong(coluna);
        return rs.wasNull() ? null : valor;
    }

    /**
     * Same NULL handling as getLong, for int columns such as tentativa and id_grupo.
     */
    private Integer getInteger(ResultSet rs, String coluna) throws Exception {
        int valor = rs.getInt(coluna);
        return rs.wasNull() ? null : valor;
    }

    /**
     * Binds a typed BIGINT null when the id is absent, since setLong cannot take null.
     */
    private void setLong(PreparedStatement ps, int indice, Long valor) throws Exception {
        if (valor == null) {
            ps.setNull(indice, Types.BIGINT);
        } else {
            ps.setLong(indice, valor);
        }
    }

    /**
     * Binds a typed INTEGER null when the value is absent, since setInt cannot take null.
     */
    private void setInteger(PreparedStatement ps, int indice, Integer valor) throws Exception {
        if (valor == null) {
            ps.setNull(indice, Types.INTEGER);
        } else {
            ps.setInt(indice, valor);
        }
    }

    /**
     * A null or blank payload becomes "{}" so that the ?::jsonb cast in registrar always receives
     * valid JSON. Any other text is passed through unchanged.
     */
    private String jsonOuObjetoVazio(String json) {
        return json == null || json.isBlank() ? "{}" : json;
    }
}
