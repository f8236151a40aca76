/*
 * Reads orders with their customer, staff, payment and item data into ordered maps and writes them
 * as JSON events into public.multi_outbox, under the trimmed origin system id. Three paths lead
 * there: a single order enqueued as NOVO, an order update merged into whatever event is still
 * pending, and two batched runs. One batched run does the initial load by id_pedido and the other
 * scans changes by id_control. Each batched run locks its own progress row in
 * public.multi_carga_inicial with FOR UPDATE inside one transaction, so events and progress commit
 * or roll back together. A batch is skipped while earlier events from the same origin are still
 * waiting in the outbox.
 */
package conexao.welvivio;

import com.fasterxml.jackson.databind.ObjectMapper;

import conexao.ConexaoBD;

import java.math.BigDecimal;
import java.sql.Array;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class PedidoOutboxDao {

    /**
     * Written as tipo_entidade on every outbox row; the next two constants are instead the
     * tipo_entidade keys of the two progress rows in multi_carga_inicial.
     */
    private static final String TIPO_PEDIDO = "tbl_pedido";
    private static final String TIPO_CARGA_PEDIDO = "tbl_pedido_todos_status_v2";
    private static final String TIPO_ALTERACOES_PEDIDO = "tbl_pedido_alteracoes_v1";
    private static final String TIPO_EVENTO_NOVO = "NOVO";
    private static final String TIPO_EVENTO_ATUALIZADO = "ATUALIZADO";
    /**
     * Stored as destino_modo; the destinos array column is left NULL by every insert here.
     */
    private static final String DESTINO_TODAS = "TODAS";
    private static final String ORIGEM_CARGA = "ENFILEIRADA";

    /**
     * Serializes the LinkedHashMap snapshots, so JSON keys come out in the order they were put.
     */
    private final ObjectMapper objectMapper = new ObjectMapper();

    /**
     * Opens its own connection and returns false without writing when a NOVO event for this order
     * and origin is already queued or the order row doesn't exist; true means one NOVO row was
     * inserted with id_grupo 0.
     */
    public boolean enfileirarPedido(Integer idPedido, String idSistema) throws Exception {
        validarIdPedido(idPedido);
        validarIdSistema(idSistema);

        try (ConexaoBD db = new ConexaoBD()) {
            Connection cx = db.conexao_2;
            if (existeNaOutbox(cx, idPedido, idSistema)) {
                return false;
            }

            // The trimmed origin is what goes into the payload and id_sistema_origem, so later
            // lookups by origin match it.
            Map<String, Object> pedido = carregarPedido(cx, idPedido, idSistema.trim());
            if (pedido == null) {
                return false;
            }

            inserirOutbox(cx, pedido, idSistema.trim(), null, TIPO_EVENTO_NOVO);
            return true;
        }
    }

    /**
     * Works on the caller's connection and never commits, so the event becomes part of the
     * caller's transaction. A null statusAtualizado keeps the stored status, a positive one
     * replaces it and zero or a negative value is rejected.
     */
    public boolean enfileirarPedidoAtualizado(
            Connection cx,
            Integer idPedido,
            String idSistema,
            Integer statusAtualizado
    ) throws Exception {
        if (cx == null) {
            throw new IllegalArgumentException("conexao nao encontrada para atualizar pedido Welvivio");
        }
        validarIdPedido(idPedido);
        validarIdSistema(idSistema);
        if (statusAtualizado != null && statusAtualizado <= 0) {
            throw new IllegalArgumentException("status atualizado invalido para pedido Welvivio");
        }

        String origem = idSistema.trim();
        Map<String, Object> pedido = carregarPedido(cx, idPedido, origem);
        if (pedido == null) {
            return false;
        }
        // Puts the given status into the snapshot in place of the value read from tbl_pedido, so
        // the event carries statusAtualizado.
        if (statusAtualizado != null) {
            pedido.put("status", statusAtualizado);
        }

        gravarAtualizacaoPendente(cx, pedido, origem);
        return true;
    }

    /**
     * Change scan: reads up to tamanhoLote tbl_pedido rows whose id_controle is past the saved
     * position and writes update events for them. It returns zero generated and aguardandoEnvio
     * true while any NOVO or ATUALIZADO order event from this origin is still in the outbox.
     */
    public AlteracoesPedidoResultado gerarProximoLoteAlteracoes(String idSistema, int tamanhoLote) throws Exception {
        validarIdSistema(idSistema);
        if (tamanhoLote <= 0) {
            throw new IllegalArgumentException("tamanho do lote deve ser maior que zero");
        }

        try (ConexaoBD db = new ConexaoBD()) {
            Connection cx = db.conexao_2;
            // Auto-commit is turned off so the lock, the events and the new position are kept or
            // discarded as one unit.
            boolean autoCommitOriginal = cx.getAutoCommit();
            cx.setAutoCommit(false);

            try {
                // Creates the progress row if needed before locking it; ON CONFLICT DO NOTHING
                // makes repeated calls harmless.
                garantirProgresso(cx, TIPO_ALTERACOES_PEDIDO);
                // The row lock lasts until commit or rollback, so a concurrent caller blocks here
                // and then reads the position this call saved.
                Progresso progresso = buscarProgressoBloqueado(cx, TIPO_ALTERACOES_PEDIDO);
                if (existePedidoPendente(cx, idSistema.trim())) {
                    // Committing releases the lock without moving the position, so the same range
                    // is scanned again on a later call.
                    cx.commit();
                    return new AlteracoesPedidoResultado(0, progresso.ultimoId(), true);
                }

                List<PedidoAlterado> alteracoes = listarAlteracoesDoLote(cx, progresso.ultimoId(), tamanhoLote);

                int gerados = 0;
                long ultimoControle = progresso.ultimoId();
                // The position advances past every row read, even when the order can no longer be
                // loaded. Example: position 100 and rows with id_controle 101, 105 and 107, where
                // the order for 105 is missing, gives gerados 2 and a saved position of 107.
                for (PedidoAlterado alteracao : alteracoes) {
                    Map<String, Object> pedido = carregarPedido(cx, alteracao.idPedido(), idSistema.trim());
                    if (pedido != null) {
                        gravarAtualizacaoPendente(cx, pedido, idSistema.trim());
                        gerados++;
                    }
                    ultimoControle = alteracao.idControle();
                }

                // The change scan is never marked concluded. With no rows, the unchanged position
                // is written back.
                atualizarProgresso(cx, TIPO_ALTERACOES_PEDIDO, ultimoControle, false);
                cx.commit();
                return new AlteracoesPedidoResultado(gerados, ultimoControle, false);
            } catch (Exception e) {
                // Undoes the events and the progress update together, so the next call retries the
                // same batch.
                cx.rollback();
                throw e;
            } finally {
                // Restores the connection's original mode before try-with-resources closes
                // ConexaoBD.
                cx.setAutoCommit(autoCommitOriginal);
            }
        }
    }

    /**
     * Initial load: walks tbl_pedido by ascending id_pedido in batches, writing NOVO events tagged
     * with idGrupo, which must be positive. The position and the concluded flag persist between
     * calls.
     */
    public CargaInicialPedidoResultado gerarProximoLote(String idSistema, Integer idGrupo, int tamanhoLote) throws Exception {
        validarIdSistema(idSistema);
        if (idGrupo == null || idGrupo <= 0) {
            throw new IllegalArgumentException("idGrupo nao encontrado para carga inicial de pedidos");
        }
        if (tamanhoLote <= 0) {
            throw new IllegalArgumentException("tamanho do lote deve ser maior que zero");
        }

        try (ConexaoBD db = new ConexaoBD()) {
            Connection cx = db.conexao_2;
            boolean autoCommitOriginal = cx.getAutoCommit();
            cx.setAutoCommit(false);

            try {
                garantirProgresso(cx, TIPO_CARGA_PEDIDO);
                Progresso progresso = buscarProgressoBloqueado(cx, TIPO_CARGA_PEDIDO);
                // Once the load is marked concluded, every later call returns at once with
                // concluida true and nothing generated.
                if (progresso.concluida()) {
                    cx.commit();
                    return new CargaInicialPedidoResultado(0, progresso.ultimoId(), true, false);
                }

                // Only pending NOVO events from this origin hold the load back; ATUALIZADO events
                // do not.
                if (existeLotePendente(cx, idSistema.trim())) {
                    cx.commit();
                    return new CargaInicialPedidoResultado(0, progresso.ultimoId(), false, true);
                }

                // Fetches one extra id to learn whether rows remain past this batch. With
                // tamanhoLote 500, 501 ids means not concluded and only the first 500 are used.
                // Exactly 500 or fewer ids means concluded after this batch.
                List<Integer> ids = listarIdsDoLote(cx, progresso.ultimoId(), tamanhoLote + 1);

                boolean concluida = ids.size() <= tamanhoLote;
                List<Integer> idsParaGerar = ids.size() > tamanhoLote ? ids.subList(0, tamanhoLote) : ids;

                int gerados = 0;
                long ultimoId = progresso.ultimoId();
                for (Integer idPedido : idsParaGerar) {
                    Map<String, Object> pedido = carregarPedido(cx, idPedido, idSistema.trim());
                    if (pedido != null) {
                        inserirOutbox(cx, pedido, idSistema.trim(), idGrupo, TIPO_EVENTO_NOVO);
                        gerados++;
                    }
                    // Advances even when carregarPedido returns null, so a row that vanished
                    // between the two queries is not fetched again.
                    ultimoId = idPedido;
                }

                // An empty id list leaves ultimoId unchanged and marks the load concluded.
                atualizarProgresso(cx, TIPO_CARGA_PEDIDO, ultimoId, concluida);
                cx.commit();

                return new CargaInicialPedidoResultado(gerados, ultimoId, concluida, false);
            } catch (Exception e) {
                cx.rollback();
                throw e;
            } finally {
                cx.setAutoCommit(autoCommitOriginal);
            }
        }
    }

    /**
     * PostgreSQL requires a unique index or constraint on tipo_entidade for this ON CONFLICT
     * target; a new row starts at position 0, not concluded.
     */
    private void garantirProgresso(Connection cx, String tipoProgresso) throws Exception {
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
            ps.setString(1, tipoProgresso);
            ps.setString(2, ORIGEM_CARGA);
            ps.executeUpdate();
        }
    }

    /**
     * A NULL position reads as 0. Missing-row failure can only occur if the row was deleted, since
     * garantirProgresso runs first in the same transaction.
     */
    private Progresso buscarProgressoBloqueado(Connection cx, String tipoProgresso) throws Exception {
        String sql = """
                SELECT COALESCE(ultimo_id_origem, 0) AS ultimo_id_origem,
                       concluida
                  FROM public.multi_carga_inicial
                 WHERE tipo_entidade = ?
                 FOR UPDATE
                """;
        try (PreparedStatement ps = cx.prepareStatement(sql)) {
            ps.setString(1, tipoProgresso);
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) {
                    throw new IllegalStateException("progresso da carga inicial de pedidos nao foi criado");
                }
                return new Progresso(rs.getLong("ultimo_id_origem"), rs.getBoolean("concluida"));
            }
        }
    }

    /**
     * Also rewrites origem with ORIGEM_CARGA each time the position is saved.
     */
    private void atualizarProgresso(Connection cx, String tipoProgresso, long ultimoId, boolean concluida) throws Exception {
        String sql = """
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
            ps.setString(4, tipoProgresso);
            ps.executeUpdate();
        }
    }

    /**
     * Matches any NOVO order event from the origin, whether it came from this load or from
     * enfileirarPedido, because id_grupo is not filtered.
     */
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
            ps.setString(1, TIPO_PEDIDO);
            ps.setString(2, TIPO_EVENTO_NOVO);
            ps.setString(3, idSistema);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next();
            }
        }
    }

    /**
     * Same check as existeLotePendente but counting ATUALIZADO events too; it gates the change
     * scan.
     */
    private boolean existePedidoPendente(Connection cx, String idSistema) throws Exception {
        String sql = """
                SELECT 1
                  FROM public.multi_outbox
                 WHERE tipo_entidade = ?
                   AND tipo_evento IN (?, ?)
                   AND id_sistema_origem = ?
                 LIMIT 1
                """;
        try (PreparedStatement ps = cx.prepareStatement(sql)) {
            ps.setString(1, TIPO_PEDIDO);
            ps.setString(2, TIPO_EVENTO_NOVO);
            ps.setString(3, TIPO_EVENTO_ATUALIZADO);
            ps.setString(4, idSistema);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next();
            }
        }
    }

    /**
     * Strict greater-than means the id saved as the position is never returned again; rows come
     * back in ascending id order.
     */
    private List<Integer> listarIdsDoLote(Connection cx, long ultimoId, int limite) throws Exception {
        String sql = """
                SELECT id_pedido
                  FROM public.tbl_pedido
                 WHERE id_pedido > ?
                 ORDER BY id_pedido
                 LIMIT ?
                """;
        List<Integer> ids = new ArrayList<>();
        try (PreparedStatement ps = cx.prepareStatement(sql)) {
            ps.setLong(1, ultimoId);
            ps.setInt(2, limite);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    ids.add(rs.getInt("id_pedido"));
                }
            }
        }
        return ids;
    }

    /**
     * Same pattern keyed on id_controle, returning each order id with the control value used as
     * the next position.
     */
    private List<PedidoAlterado> listarAlteracoesDoLote(Connection cx, long ultimoControle, int limite) throws Exception {
        String sql = """
                SELECT id_pedido, id_controle
                  FROM public.tbl_pedido
                 WHERE id_controle > ?
                 ORDER BY id_controle
                 LIMIT ?
                """;
        List<PedidoAlterado> alteracoes = new ArrayList<>();
        try (PreparedStatement ps = cx.prepareStatement(sql)) {
            ps.setLong(1, ultimoControle);
            ps.setInt(2, limite);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    alteracoes.add(new PedidoAlterado(
                            rs.getInt("id_pedido"),
                            rs.getLong("id_controle")
                    ));
                }
            }
        }
        return alteracoes;
    }

    /**
     * The ->> operator yields text, so the order id is compared as its decimal string. Only NOVO
     * events count here.
     */
    private boolean existeNaOutbox(Connection cx, Integer idPedido, String idSistema) throws Exception {
        String sql = """
                SELECT 1
                  FROM public.multi_outbox
                 WHERE tipo_entidade = ?
                   AND tipo_evento = ?
                   AND id_sistema_origem = ?
                   AND dados_evento ->> 'idPedidoLocal' = ?
                 LIMIT 1
                """;
        try (PreparedStatement ps = cx.prepareStatement(sql)) {
            ps.setString(1, TIPO_PEDIDO);
            ps.setString(2, TIPO_EVENTO_NOVO);
            ps.setString(3, idSistema.trim());
            ps.setString(4, String.valueOf(idPedido));
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next();
            }
        }
    }

    /**
     * Removes every pending ATUALIZADO event for this order and origin, however many there are.
     */
    private void excluirAtualizacaoPendente(Connection cx, Integer idPedido, String idSistema) throws Exception {
        String sql = """
                DELETE FROM public.multi_outbox
                 WHERE tipo_entidade = ?
                   AND tipo_evento = ?
                   AND id_sistema_origem = ?
                   AND dados_evento ->> 'idPedidoLocal' = ?
                """;
        try (PreparedStatement ps = cx.prepareStatement(sql)) {
            ps.setString(1, TIPO_PEDIDO);
            ps.setString(2, TIPO_EVENTO_ATUALIZADO);
            ps.setString(3, idSistema);
            ps.setString(4, String.valueOf(idPedido));
            ps.executeUpdate();
        }
    }

    /**
     * If a NOVO event is still queued, its payload is overwritten so the consumer first sees the
     * order in its latest state. Otherwise any queued ATUALIZADO for the order is replaced, so
     * repeated updates collapse into one row instead of piling up.
     */
    private void gravarAtualizacaoPendente(Connection cx, Map<String, Object> pedido, String idSistema) throws Exception {
        // carregarPedido stores this key from getInt, so the cast always finds an Integer.
        Integer idPedido = (Integer) pedido.get("idPedidoLocal");
        if (atualizarEventoNovoPendente(cx, pedido, idPedido, idSistema)) {
            return;
        }
        excluirAtualizacaoPendente(cx, idPedido, idSistema);
        inserirOutbox(cx, pedido, idSistema, null, TIPO_EVENTO_ATUALIZADO);
    }

    /**
     * Returns true when at least one queued NOVO row was rewritten; its entidade_uuid, id_grupo
     * and other columns keep their values.
     */
    private boolean atualizarEventoNovoPendente(
            Connection cx,
            Map<String, Object> pedido,
            Integer idPedido,
            String idSistema
    ) throws Exception {
        String sql = """
                UPDATE public.multi_outbox
                   SET dados_evento = ?::jsonb
                 WHERE tipo_entidade = ?
                   AND tipo_evento = ?
                   AND id_sistema_origem = ?
                   AND dados_evento ->> 'idPedidoLocal' = ?
                """;
        try (PreparedStatement ps = cx.prepareStatement(sql)) {
            ps.setString(1, objectMapper.writeValueAsString(pedido));
            ps.setString(2, TIPO_PEDIDO);
            ps.setString(3, TIPO_EVENTO_NOVO);
            ps.setString(4, idSistema);
            ps.setString(5, String.valueOf(idPedido));
            return ps.executeUpdate() > 0;
        }
    }

    /**
     * Returns null when the order row is absent. The customer name falls back from the person name
     * to the business trade name to a fixed placeholder, and the document number falls back to an
     * empty string.
     */
    private Map<String, Object> carregarPedido(Connection cx, Integer idPedido, String idSistema) throws Exception {
        String sql = """
                SELECT
                    p.id_pedido,
                    p.status,
                    p.datahora,
                    p.valorbruto,
                    p.acrescimor,
                    p.descontor,
                    p.valorliq,
                    p.xml,
                    p.idcliente,
                    p.id_clientepf,
                    p.id_clientepj,
                    p.id_funcionario,
                    p.id_vendedor,
                    COALESCE(pf.nome, pj.fantasia, 'CLIENTE NAO INFORMADO') AS nome_cliente,
                    COALESCE(pf.cpf, pj.cnpj, '') AS cpf_cnpj_cliente,
                    operador.nome AS nome_operador,
                    vendedor.nome AS nome_vendedor,
                    p.dinheiro1,
                    p.cartaodebito,
                    p.cartaocredito,
                    p.cartaovr,
                    p.cartaova,
                    p.cheque1,
                    p.fiado,
                    p.cartaocredito2,
                    p.cartaocredito3,
                    p.cartaocredito4,
                    p.cartaocredito5,
                    p.cartaocredito6,
                    p.cartaocredito7,
                    p.cartaocredito8,
                    p.cartaocredito9,
                    p.cartaocredito10,
                    p.cartaocredito11,
                    p.cartaocredito12,
                    p.troca,
                    p.credito_loja
                FROM public.tbl_pedido p
                LEFT JOIN public.tbl_clientepf pf ON pf.id_clientepf = p.id_clientepf
                LEFT JOIN public.tbl_clientepj pj ON pj.id_clientepj = p.id_clientepj
                LEFT JOIN public.tbl_funcionario operador ON operador.id_funcionario = p.id_funcionario
                LEFT JOIN public.tbl_funcionario vendedor ON vendedor.id_funcionario = p.id_vendedor
                WHERE p.id_pedido = ?
                """;
        try (PreparedStatement ps = cx.prepareStatement(sql)) {
            ps.setInt(1, idPedido);
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) {
                    return null;
                }

                Map<String, Object> dados = new LinkedHashMap<>();
                dados.put("idSistema", idSistema);
                // The same id_pedido is sent under both idPedidoLocal and numeroPedido.
                dados.put("idPedidoLocal", rs.getInt("id_pedido"));
                dados.put("numeroPedido", rs.getInt("id_pedido"));
                // getInt yields 0 for a NULL status, so this field is never null.
                dados.put("status", rs.getInt("status"));
                // Local date-time in ISO-8601 text without an offset; a NULL column stays null.
                dados.put("emissao", timestampTexto(rs.getTimestamp("datahora")));
                // valor turns SQL NULL into zero, so money fields in the payload are never null.
                dados.put("valorBruto", valor(rs, "valorbruto"));
                dados.put("acrescimo", valor(rs, "acrescimor"));
                dados.put("desconto", valor(rs, "descontor"));
                dados.put("valorliq", valor(rs, "valorliq"));
                dados.put("idCliente", inteiroOuNull(rs, "idcliente"));
                dados.put("idClientePf", inteiroOuNull(rs, "id_clientepf"));
                dados.put("idClientePj", inteiroOuNull(rs, "id_clientepj"));
                dados.put("nomeCliente", rs.getString("nome_cliente"));
                dados.put("cpfCnpjCliente", rs.getString("cpf_cnpj_cliente"));
                dados.put("idOperador", inteiroOuNull(rs, "id_funcionario"));
                dados.put("nomeOperador", rs.getString("nome_operador"));
                dados.put("idVendedor", inteiroOuNull(rs, "id_vendedor"));
                dados.put("nomeVendedor", rs.getString("nome_vendedor"));
                dados.put("formasPagamento", formasPagamento(rs));
                dados.put("xml", rs.getString("xml"));
                // Runs a second query on the same connection while this result set is still open;
                // an order without matching rows gets an empty list.
                dados.put("itens", carregarItens(cx, idPedido));
                return dados;
            }
        }
    }

    /**
     * Only tbl_estoque rows with funcao = 2 count as order items, ordered by id_estoque. The LEFT
     * JOIN keeps an item with no matching product, leaving its bar code and description null.
     */
    private List<Map<String, Object>> carregarItens(Connection cx, Integer idPedido) throws Exception {
        String sql = """
                SELECT
                    e.id_estoque,
                    e.id_produto,
                    p.codigobarra,
                    p.descricao,
                    e.quantidade,
                    e.preco,
                    e.precototal,
                    e.descontoreal,
                    e.obs,
                    e.id_snpgc,
                    e.id_vendedoritem
                FROM public.tbl_estoque e
                LEFT JOIN public.tbl_produto p ON p.id_produto = e.id_produto
                WHERE e.id_pedido = ?
                  AND e.funcao = 2
                ORDER BY e.id_estoque
                """;
        List<Map<String, Object>> itens = new ArrayList<>();
        try (PreparedStatement ps = cx.prepareStatement(sql)) {
            ps.setInt(1, idPedido);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    Map<String, Object> item = new LinkedHashMap<>();
                    item.put("idEstoque", inteiroOuNull(rs, "id_estoque"));
                    item.put("idProduto", inteiroOuNull(rs, "id_produto"));
                    item.put("codigoBarra", rs.getString("codigobarra"));
                    item.put("descricao", rs.getString("descricao"));
                    item.put("quantidade", valor(rs, "quantidade"));
                    item.put("preco", valor(rs, "preco"));
                    item.put("precoTotal", valor(rs, "precototal"));
                    item.put("descontoReal", valor(rs, "descontoreal"));
                    item.put("obs", rs.getString("obs"));
                    // The id_snpgc column is read as text and sent under the key idLorlanex.
                    item.put("idLorlanex", rs.getString("id_snpgc"));
                    item.put("idVendedorItem", inteiroOuNull(rs, "id_vendedoritem"));
                    itens.add(item);
                }
            }
        }
        return itens;
    }

    /**
     * Each insert gets a fresh random entidade_uuid, so two events for the same order never share
     * one.
     */
    private void inserirOutbox(
            Connection cx,
            Map<String, Object> pedido,
            String idSistema,
            Integer idGrupo,
            String tipoEvento
    ) throws Exception {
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
        try (PreparedStatement ps = cx.prepareStatement(sql)) {
            ps.setString(1, UUID.randomUUID().toString());
            ps.setString(2, tipoEvento);
            ps.setString(3, TIPO_PEDIDO);
            ps.setString(4, objectMapper.writeValueAsString(pedido));
            ps.setString(5, DESTINO_TODAS);
            // Called with null here, so destinos is always written as a NULL array.
            setDestinos(cx, ps, 6, null);
            // A null group is stored as 0; the initial load passes its validated positive idGrupo.
            ps.setInt(7, idGrupoLocal(idGrupo));
            ps.setString(8, idSistema);
            ps.executeUpdate();
        }
    }

    /**
     * Maps null to 0 and returns any other value unchanged.
     */
    static int idGrupoLocal(Integer idGrupo) {
        return idGrupo == null ? 0 : idGrupo;
    }

    /**
     * cartaocredito appears both as cartaoCredito and as the first of the twelve creditos entries,
     * which are summed into creditoTotal. Example: cartaocredito 50, cartaocredito2 30 and the
     * rest NULL give creditos [50, 30, 0, …] and a total of 80.
     */
    private Map<String, Object> formasPagamento(ResultSet rs) throws Exception {
        Map<String, Object> pagamentos = new LinkedHashMap<>();
        pagamentos.put("dinheiro", valor(rs, "dinheiro1"));
        pagamentos.put("cartaoDebito", valor(rs, "cartaodebito"));
        pagamentos.put("cartaoCredito", valor(rs, "cartaocredito"));
        pagamentos.put("cartaoVr", valor(rs, "cartaovr"));
        pagamentos.put("cartaoVa", valor(rs, "cartaova"));
        pagamentos.put("banco", valor(rs, "cheque1"));
        pagamentos.put("crediario", valor(rs, "fiado"));
        pagamentos.put("troca", valor(rs, "troca"));
        pagamentos.put("creditoLoja", valor(rs, "credito_loja"));

        List<BigDecimal> creditos = new ArrayList<>();
        creditos.add(valor(rs, "cartaocredito"));
        // Builds the column names cartaocredito2 to cartaocredito12, so creditos always holds 12
        // values.
        for (int i = 2; i <= 12; i++) {
            creditos.add(valor(rs, "cartaocredito" + i));
        }
        pagamentos.put("creditos", creditos);
        pagamentos.put("creditoTotal", creditos.stream()
                .reduce(BigDecimal.ZERO, BigDecimal::add));
        return pagamentos;
    }

    private void validarIdPedido(Integer idPedido) {
        if (idPedido == null || idPedido <= 0) {
            throw new IllegalArgumentException("idPedido nao encontrado para gravar pedido Welvivio");
        }
    }

    private void validarIdSistema(String idSistema) {
        if (idSistema == null || idSistema.isBlank()) {
            throw new IllegalArgumentException("idSistema nao encontrado para gravar pedido Welvivio");
        }
    }

    /**
     * Converts through LocalDateTime, so the text carries no zone or offset.
     */
    private String timestampTexto(Timestamp timestamp) {
        return timestamp == null ? null : timestamp.toLocalDateTime().toString();
    }

    private BigDecimal valor(ResultSet rs, String coluna) throws Exception {
        BigDecimal resultado = rs.getBigDecimal(coluna);
        return resultado == null ? BigDecimal.ZERO : resultado;
    }

    /**
     * getInt returns 0 for SQL NULL, so wasNull is what tells a real 0 apart from a missing value.
     */
    private Integer inteiroOuNull(ResultSet rs, String coluna) throws Exception {
        int resultado = rs.getInt(coluna);
        return rs.wasNull() ? null : resultado;
    }

    /**
     * A null or empty list writes a NULL array; otherwise the values are bound as a PostgreSQL
     * text array.
     */
    private void setDestinos(Connection cx, PreparedStatement ps, int indice, List<String> destinos) throws Exception {
        if (destinos == null || destinos.isEmpty()) {
            ps.setNull(indice, Types.ARRAY);
            return;
        }
        Array array = cx.createArrayOf("text", destinos.toArray(String[]::new));
        ps.setArray(indice, array);
    }

    /**
     * ultimoId holds an id_pedido for the initial load and an id_controle for the change scan.
     */
    private record Progresso(long ultimoId, boolean concluida) {
    }

    private record PedidoAlterado(int idPedido, long idControle) {
    }

    /**
     * Returned by gerarProximoLote. aguardandoEnvio is true only when pending NOVO events blocked
     * the batch, and concluida with zero generated means the load had already finished.
     */
    public record CargaInicialPedidoResultado(
            int gerados,
            long ultimoId,
            boolean concluida,
            boolean aguardandoEnvio
    ) {
    }

    /**
     * Returned by gerarProximoLoteAlteracoes; ultimoControle is the id_controle position saved, or
     * left in place when the batch was blocked.
     */
    public record AlteracoesPedidoResultado(
            int gerados,
            long ultimoControle,
            boolean aguardandoEnvio
    ) {
    }
}
