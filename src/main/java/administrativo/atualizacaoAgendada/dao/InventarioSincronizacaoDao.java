/*
 * Manages multi_inventario, a queue of product ids whose inventory data is waiting to be sent.
 * prepararCargaInicial seeds the queue once with every product in tbl_controleestoque, guarded by
 * a marker row in multi_carga_inicial. listarPendentes reads queued ids oldest first, joined with
 * product, stock, category and supplier data. confirmarEnvio deletes the sent entries. The delete
 * matches both id and alterado_em, so a product re-queued after it was listed stays queued. Writes
 * run in transactions that the shared rollback helper undoes on error.
 */
package administrativo.atualizacaoAgendada.dao;

import administrativo.atualizacaoAgendada.objetos.InventarioSincronizacaoItem;

import conexao.ConexaoBD;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

public class InventarioSincronizacaoDao {
    /**
     * Key of the marker row in multi_carga_inicial that records the initial load as done.
     */
    private static final String TIPO_CARGA_INICIAL = "multi_inventario";

    /**
     * Returns the number of queue rows inserted or refreshed, or 0 when the marker already
     * existed.
     */
    public int prepararCargaInicial() throws Exception {
        // ON CONFLICT DO NOTHING makes executeUpdate return 0 when the marker already exists, and
        // that 0 is the signal checked below.
        String registrarCarga = """
            INSERT INTO public.multi_carga_inicial (
                tipo_entidade, origem, ultimo_id_origem, concluida
            ) VALUES (?, 'LOCAL', 0, false)
            ON CONFLICT (tipo_entidade) DO NOTHING
            """;
        // Upsert: a product already in the queue gets its alterado_em refreshed instead of a
        // duplicate row, so it moves to the back of the oldest-first order.
        String enfileirar = """
            INSERT INTO public.multi_inventario (id_produto, alterado_em)
            SELECT ce.id_produto, clock_timestamp()
              FROM public.tbl_controleestoque ce
             WHERE ce.id_produto IS NOT NULL
            ON CONFLICT (id_produto)
            DO UPDATE SET alterado_em = EXCLUDED.alterado_em
            """;
        // ultimo_id_origem records the highest product id at load time, or 0 when the stock table
        // is empty.
        String concluirCarga = """
            UPDATE public.multi_carga_inicial
               SET concluida = true,
                   ultimo_id_origem = COALESCE(
                       (SELECT MAX(id_produto) FROM public.tbl_controleestoque), 0
                   )
             WHERE tipo_entidade = ?
            """;

        try (ConexaoBD db = new ConexaoBD(); Connection cx = db.conexao_2) {
            // The three statements commit together. If the enqueue fails, the marker insert is
            // rolled back too, so the next call retries the whole load.
            cx.setAutoCommit(false);
            try {
                int cargaCriada;
                try (PreparedStatement ps = cx.prepareStatement(registrarCarga)) {
                    ps.setString(1, TIPO_CARGA_INICIAL);
                    cargaCriada = ps.executeUpdate();
                }

                // Carga inicial ja registrada anteriormente: nada a enfileirar
                if (cargaCriada == 0) {
                    // Ends the transaction, which held only the no-op insert.
                    cx.rollback();
                    return 0;
                }

                int enfileirados;
                try (PreparedStatement ps = cx.prepareStatement(enfileirar)) {
                    enfileirados = ps.executeUpdate();
                }

                try (PreparedStatement ps = cx.prepareStatement(concluirCarga)) {
                    ps.setString(1, TIPO_CARGA_INICIAL);
                    ps.executeUpdate();
                }

                cx.commit();
                return enfileirados;
            } catch (Exception e) {
                // A rollback failure is attached to e as a suppressed exception, so the original
                // error is the one rethrown.
                rollback(cx, e);
                throw e;
            }
        }
    }

    public List<InventarioSincronizacaoItem> listarPendentes(int limite) throws Exception {
        // Ordering by alterado_em, then by id, puts the oldest changes first and keeps ties stable
        // between calls. The LEFT JOIN from the queue keeps ids whose product row is gone; for
        // those, excluido is true, the product columns are null, and getBoolean reads the null
        // flags as false. The supplier name is filled only when its status is 1.
        String sql = """
            SELECT fila.id_produto,
                   fila.alterado_em,
                   p.codigofabricante,
                   p.codigobarra,
                   p.caracteristicaproduto,
                   p.grupoproduto,
                   p.ucom,
                   p.ncm,
                   p.cest,
                   p.cfop,
                   p.localizacao,
                   categoria.categoria AS segmento,
                   p.fabricante,
                   p.comissao,
                   fornecedor.fantasia AS fornecedor,
                   p.preco,
                   ce.quantidade,
                   ce.customedio,
                   (p.id_grupo = 15) AS controla_estoque,
                   (p.estatistica = 1) AS ativo,
                   (p.id_referencia IS NOT NULL) AS possui_vinculo_estoque,
                   (p.id_produto IS NULL) AS excluido
              FROM public.multi_inventario fila
              LEFT JOIN public.tbl_produto p ON p.id_produto = fila.id_produto
              LEFT JOIN public.tbl_controleestoque ce ON ce.id_produto = fila.id_produto
              LEFT JOIN public.tbl_categoria categoria ON categoria.id_categoria = p.id_categoria
              LEFT JOIN public.tbl_fornecedorpj fornecedor
                     ON fornecedor.id_fornecedorpj = p.id_fornecedor
                    AND fornecedor.status = 1
             ORDER BY fila.alterado_em, fila.id_produto
             LIMIT ?
            """;

        List<InventarioSincronizacaoItem> itens = new ArrayList<>();
        try (ConexaoBD db = new ConexaoBD();
             Connection cx = db.conexao_2;
             PreparedStatement ps = cx.prepareStatement(sql)) {
            // Values below 1 are raised to 1, so a limite of 0 or -5 reads one row.
            ps.setInt(1, Math.max(1, limite));
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    // alterado_em is converted only when present; numeroOuZero below turns null
                    // amounts, such as those of a deleted product or a missing stock row, into
                    // zero.
                    Timestamp alteradoEm = rs.getTimestamp("alterado_em");
                    itens.add(new InventarioSincronizacaoItem(
                            rs.getLong("id_produto"),
                            rs.getString("codigofabricante"),
                            rs.getString("codigobarra"),
                            rs.getString("grupoproduto"),
                            rs.getString("caracteristicaproduto"),
                            rs.getString("ucom"),
                            rs.getString("ncm"),
                            rs.getString("cest"),
                            rs.getString("cfop"),
                            rs.getString("localizacao"),
                            rs.getString("segmento"),
                            rs.getString("fabricante"),
                            numeroOuZero(rs.getBigDecimal("comissao")),
                            rs.getString("fornecedor"),
                            numeroOuZero(rs.getBigDecimal("quantidade")),
                            numeroOuZero(rs.getBigDecimal("customedio")),
                            numeroOuZero(rs.getBigDecimal("preco")),
                            alteradoEm == null ? null : alteradoEm.toLocalDateTime(),
                            rs.getBoolean("controla_estoque"),
                            rs.getBoolean("ativo"),
                            rs.getBoolean("possui_vinculo_estoque"),
                            rs.getBoolean("excluido")
                    ));
                }
            }
        }
        return itens;
    }

    /**
     * Returns the total rows deleted; a null or empty list returns 0 without opening a connection.
     */
    public int confirmarEnvio(List<InventarioSincronizacaoItem> itens) throws Exception {
        if (itens == null || itens.isEmpty()) return 0;

        String sql = """
            DELETE FROM public.multi_inventario
             WHERE id_produto = ?
               AND alterado_em = ?
            """;

        try (ConexaoBD db = new ConexaoBD(); Connection cx = db.conexao_2) {
            cx.setAutoCommit(false);
            try (PreparedStatement ps = cx.prepareStatement(sql)) {
                for (InventarioSincronizacaoItem item : itens) {
                    ps.setLong(1, item.idProdutoLocal());
                    // Each item needs a non-null alteradoEm, because Timestamp.valueOf throws on
                    // null. An entry whose alterado_em was refreshed after listing no longer
                    // matches, so it stays queued.
                    ps.setTimestamp(2, Timestamp.valueOf(item.alteradoEm()));
                    ps.addBatch();
                }

                int removidos = 0;
                // Only positive counts are added. A 0 from an already-removed entry adds nothing,
                // and negative driver codes such as Statement.SUCCESS_NO_INFO are skipped.
                for (int resultado : ps.executeBatch()) {
                    if (resultado > 0) removidos += resultado;
                }
                cx.commit();
                return removidos;
            } catch (Exception e) {
                rollback(cx, e);
                throw e;
            }
        }
    }

    private BigDecimal numeroOuZero(BigDecimal numero) {
        return numero == null ? BigDecimal.ZERO : numero;
    }

    /**
     * Used by both transactional methods, so that a failing rollback never hides the exception
     * that caused it.
     */
    private void rollback(Connection cx, Exception causa) {
        try {
            cx.rollback();
        } catch (Exception erroRollback) {
            causa.addSuppressed(erroRollback);
        }
    }
}
