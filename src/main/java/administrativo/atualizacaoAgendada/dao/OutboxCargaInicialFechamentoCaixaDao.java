/*
 * Queues closed cash-register records (status 1) into public.multi_outbox as 'NOVO' events, one
 * batch per call. A cursor kept in the public.multi_carga_inicial row for 'tbl_fechamentocx' marks
 * where each batch resumes. gerarProximoLote does all of its work in one transaction. It creates
 * the cursor row if absent and locks it, and returns early when the load is finished or when this
 * system still has 'NOVO' rows waiting. Otherwise it lists the next ids, inserts one outbox row
 * per id with a JSON payload built in SQL, and saves the new cursor. The cursor row is shared by
 * every idSistema.
 */
package administrativo.atualizacaoAgendada.dao;

import conexao.ConexaoBD;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class OutboxCargaInicialFechamentoCaixaDao {

    /**
     * Key of the cursor row and the type checked by existeLotePendente. sqlInserirOutbox writes
     * the same text as a literal, so both must stay equal or queued rows would not be seen as
     * pending.
     */
    private static final String TIPO_ENTIDADE = "tbl_fechamentocx";
    private static final String ORIGEM_CARGA  = "ENFILEIRADA";

    /**
     * Callers repeat this until concluida is true. A result with aguardandoEnvio true means
     * nothing was queued because earlier events for this system are still 'NOVO'.
     */
    public CargaInicialFechamentoCaixaResultado gerarProximoLote(
            String idSistema,
            Integer idGrupo,
            int tamanhoLote) throws Exception {

        if (idSistema == null || idSistema.isBlank()) {
            throw new IllegalArgumentException("idSistema nao encontrado para carga inicial de fechamentos");
        }
        if (idGrupo == null || idGrupo <= 0) {
            throw new IllegalArgumentException("idGrupo nao encontrado para carga inicial de fechamentos");
        }
        if (tamanhoLote <= 0) {
            throw new IllegalArgumentException("tamanho do lote deve ser maior que zero");
        }

        try (ConexaoBD db = new ConexaoBD(); Connection cx = db.conexao_2) {
            boolean autoCommitOriginal = cx.getAutoCommit();
            // Auto-commit is off so the cursor lock, the outbox inserts and the cursor update
            // commit or roll back together. The finally block restores the original mode before
            // try-with-resources closes the connection.
            cx.setAutoCommit(false);

            try {
                // Must run before the locked read, or buscarProgressoBloqueado would throw on the
                // first call, when no cursor row exists yet.
                garantirProgresso(cx);

                // The row lock lasts until commit or rollback. A second caller therefore waits
                // here instead of reading the same cursor and queuing the same ids twice.
                Progresso progresso = buscarProgressoBloqueado(cx);
                if (progresso.concluida()) {
                    cx.commit();
                    return new CargaInicialFechamentoCaixaResultado(0, progresso.ultimoId(), true, false);
                }

                // Any 'NOVO' row of this type for this system blocks the batch, whichever call
                // created it, and the cursor is left unchanged.
                if (existeLotePendente(cx, idSistema.trim())) {
                    cx.commit();
                    return new CargaInicialFechamentoCaixaResultado(0, progresso.ultimoId(), false, true);
                }

                // busca um id a mais para saber se ainda restam registros apos este lote
                List<Integer> ids = listarIds(cx, progresso.ultimoId(), tamanhoLote + 1);
                // With tamanhoLote 100, 101 ids returned means more remain, so the first 100 are
                // queued and concluida is false. 60 ids makes this the last batch. 0 ids gives an
                // empty batch, concluida true and the cursor rewritten with its old value.
                boolean concluida = ids.size() <= tamanhoLote;
                List<Integer> lote = ids.size() > tamanhoLote
                        ? ids.subList(0, tamanhoLote)
                        : ids;

                int gerados = 0;
                long ultimoId = progresso.ultimoId();

                // Parameters follow sqlInserirOutbox: the uuid, destinos as SQL NULL, id_grupo,
                // id_sistema_origem, the record id, and the system used by the duplicate check.
                try (PreparedStatement ps = cx.prepareStatement(sqlInserirOutbox())) {
                    for (Integer idFechamento : lote) {
                        ps.setString(1, UUID.randomUUID().toString());
                        ps.setNull(2, java.sql.Types.ARRAY);
                        ps.setInt(3, idGrupo);
                        ps.setString(4, idSistema.trim());
                        ps.setInt(5, idFechamento);
                        ps.setString(6, idSistema.trim());
                        // executeUpdate returns 0 when the record no longer has status 1 or is
                        // already queued for this system. gerados can therefore be lower than the
                        // batch size.
                        gerados += ps.executeUpdate();
                        // The cursor moves past every listed id, including ones that inserted
                        // nothing, so such ids are not visited again.
                        ultimoId = idFechamento;
                    }
                }

                atualizarProgresso(cx, ultimoId, concluida);
                cx.commit();
                return new CargaInicialFechamentoCaixaResultado(gerados, ultimoId, concluida, false);

            } catch (Exception e) {
                // Discards this batch's inserts and releases the lock, leaving the cursor where it
                // was so the next call retries the same ids.
                cx.rollback();
                throw e;
            } finally {
                cx.setAutoCommit(autoCommitOriginal);
            }
        }
    }

    /**
     * Returns ids strictly above the cursor in ascending order, so consecutive batches never
     * overlap while the cursor only grows.
     */
    private List<Integer> listarIds(Connection cx, long ultimoId, int limite) throws Exception {
        String sql = """
            SELECT id_fechamentocx
              FROM public.tbl_fechamentocx
             WHERE id_fechamentocx > ?
               AND status = 1
             ORDER BY id_fechamentocx
             LIMIT ?
            """;
        List<Integer> ids = new ArrayList<>();
        try (PreparedStatement ps = cx.prepareStatement(sql)) {
            ps.setLong(1, ultimoId);
            ps.setInt(2, limite);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    ids.add(rs.getInt(1));
                }
            }
        }
        return ids;
    }

    /**
     * The database builds the payload. COALESCE turns null amounts into 0, and faturamentoLiquido
     * is faturamento minus dpospago, e.g. 1000 and 200 give 800. The LEFT JOINs keep the record
     * when an employee row is missing, leaving that name null. NOT EXISTS compares
     * idFechamentoLocal inside dados_evento to skip records already queued for the same system.
     */
    private String sqlInserirOutbox() {
        return """
            INSERT INTO public.multi_outbox (
                entidade_uuid, tipo_evento, tipo_entidade, dados_evento,
                destino_modo, destinos, id_grupo, id_sistema_origem
            )
            SELECT ?::uuid,
                   'NOVO',
                   'tbl_fechamentocx',
                   jsonb_build_object(
                       'idFechamentoLocal', f.id_fechamentocx,
                       'abertura', f.abertura,
                       'fechamento', f.fechamento,
                       'idOperador', f.id_funcionario,
                       'nomeOperador', operador.nome,
                       'idResponsavel', f.id_responsavel,
                       'nomeResponsavel', responsavel.nome,
                       'ocorrencia', f.ocorrencia,
                       'resumo', jsonb_build_object(
                           'faturamento', COALESCE(f.faturamento, 0),
                           'crediario', COALESCE(f.dpospago, 0),
                           'faturamentoLiquido', COALESCE(f.faturamento, 0) - COALESCE(f.dpospago, 0),
                           'trocoNoCaixa', COALESCE(f.troconocaixa, 0),
                           'recPospago', COALESCE(f.recpospago, 0),
                           'sangria', COALESCE(f.retiradasuper, 0),
                           'totalEmCaixa', COALESCE(f.totalemcaixa, 0)
                       ),
                       'demonstrativo', jsonb_build_object(
                           'banco', COALESCE(f.dcheque, 0),
                           'vr', COALESCE(f.dvr, 0),
                           'credito', COALESCE(f.dcredito, 0),
                           'debito', COALESCE(f.dcartao, 0),
                           'dinheiro', COALESCE(f.ddinheiro, 0)
                       ),
                       'informado', jsonb_build_object(
                           'banco', COALESCE(f.fcheque, 0),
                           'vr', COALESCE(f.fvr, 0),
                           'credito', COALESCE(f.fcredito, 0),
                           'debito', COALESCE(f.fcartao, 0),
                           'dinheiro', COALESCE(f.fdinheiro, 0)
                       ),
                       'quebra', jsonb_build_object(
                           'banco', COALESCE(f.qcheque, 0),
                           'vr', COALESCE(f.qvr, 0),
                           'credito', COALESCE(f.qcredito, 0),
                           'debito', COALESCE(f.qcartao, 0),
                           'dinheiro', COALESCE(f.qdinheiro, 0)
                       )
                   ),
                   'TODAS',
                   ?,
                   ?,
                   ?
              FROM public.tbl_fechamentocx f
              LEFT JOIN public.tbl_funcionario operador
                     ON operador.id_funcionario = f.id_funcionario
              LEFT JOIN public.tbl_funcionario responsavel
                     ON responsavel.id_funcionario = f.id_responsavel
             WHERE f.id_fechamentocx = ?
               AND f.status = 1
               AND NOT EXISTS (
                   SELECT 1
                     FROM public.multi_outbox o
                    WHERE o.tipo_entidade = 'tbl_fechamentocx'
                      AND o.id_sistema_origem = ?
                      AND (o.dados_evento ->> 'idFechamentoLocal')::bigint = f.id_fechamentocx
               )
            """;
    }

    /**
     * ON CONFLICT DO NOTHING makes this a no-op once the row exists, so it can run on every call.
     * A new row starts at id 0, not finished.
     */
    private void garantirProgresso(Connection cx) throws Exception {
        String sql = """
            INSERT INTO public.multi_carga_inicial (tipo_entidade, origem, ultimo_id_origem, concluida)
            VALUES (?, ?, 0, false)
            ON CONFLICT (tipo_entidade) DO NOTHING
            """;
        try (PreparedStatement ps = cx.prepareStatement(sql)) {
            ps.setString(1, TIPO_ENTIDADE);
            ps.setString(2, ORIGEM_CARGA);
            ps.executeUpdate();
        }
    }

    /**
     * COALESCE reads a null cursor as 0, so the load starts at the lowest id. A missing row throws
     * because garantirProgresso should have created it in this transaction.
     */
    private Progresso buscarProgressoBloqueado(Connection cx) throws Exception {
        String sql = """
            SELECT COALESCE(ultimo_id_origem, 0), concluida
              FROM public.multi_carga_inicial
             WHERE tipo_entidade = ?
             FOR UPDATE
            """;
        try (PreparedStatement ps = cx.prepareStatement(sql)) {
            ps.setString(1, TIPO_ENTIDADE);
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) {
                    throw new IllegalStateException("progresso da carga inicial de fechamentos nao foi criado");
                }
                return new Progresso(rs.getLong(1), rs.getBoolean(2));
            }
        }
    }

    private boolean existeLotePendente(Connection cx, String idSistema) throws Exception {
        String sql = """
            SELECT 1
              FROM public.multi_outbox
             WHERE tipo_entidade = ?
               AND tipo_evento = 'NOVO'
               AND id_sistema_origem = ?
             LIMIT 1
            """;
        try (PreparedStatement ps = cx.prepareStatement(sql)) {
            ps.setString(1, TIPO_ENTIDADE);
            ps.setString(2, idSistema);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next();
            }
        }
    }

    /**
     * Besides the cursor and the finished flag, origem is reset to ORIGEM_CARGA on each update.
     */
    private void atualizarProgresso(Connection cx, long ultimoId, boolean concluida) throws Exception {
        String sql = """
            UPDATE public.multi_carga_inicial
               SET origem = ?, ultimo_id_origem = ?, concluida = ?
             WHERE tipo_entidade = ?
            """;
        try (PreparedStatement ps = cx.prepareStatement(sql)) {
            ps.setString(1, ORIGEM_CARGA);
            ps.setLong(2, ultimoId);
            ps.setBoolean(3, concluida);
            ps.setString(4, TIPO_ENTIDADE);
            ps.executeUpdate();
        }
    }

    /**
     * gerados counts inserted outbox rows, ultimoId is the cursor after the call, concluida says
     * no ids remain, and aguardandoEnvio says the batch was skipped for pending events.
     */
    public record CargaInicialFechamentoCaixaResultado(
            int gerados,
            long ultimoId,
            boolean concluida,
            boolean aguardandoEnvio) {
    }

    private record Progresso(long ultimoId, boolean concluida) {
    }
}
