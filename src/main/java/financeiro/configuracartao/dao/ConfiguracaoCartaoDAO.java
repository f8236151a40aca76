/*
 * Keeps card-fee groups in tbl_grupocartao and their per-index settings (days, fee,
 * unified-installment flag, enabled) in tbl_cartaocredito, with one row per group and index. Every
 * public method opens its own connection through ConexaoBD and closes it on exit. The index keys
 * come from ParcelamentoConfiguracaoService.indiceConfiguracaoCartao for every installment count
 * from 0 up to the card maximum, plus the fixed indexes 50 and 51, and habilitadoPorPadrao decides
 * which rows start enabled. novo seeds a placeholder group, carregarDetalhes back-fills missing
 * indexes before it reads, and salvar only updates rows that already exist.
 */
package financeiro.configuracartao.dao;

import ajuste.parcelamento.service.ParcelamentoConfiguracaoService;

import conexao.ConexaoBD;

import financeiro.configuracartao.model.CartaoCreditoDTO;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ConfiguracaoCartaoDAO {

    // ==========================
    // CRIAR NOVO
    // ==========================

    public int novo(int maximoParcelasCartao) throws Exception {
        try (Connection cx = new ConexaoBD().conexao_2) {

            PreparedStatement ps = cx.prepareStatement("""
                    SELECT 1
                    FROM tbl_grupocartao
                    WHERE grupocartao = 'NOVO'
                """);

            ResultSet rs = ps.executeQuery();
            if (rs.next()) return -1;

            PreparedStatement insertGrupo = cx.prepareStatement("""
                    INSERT INTO tbl_grupocartao (grupocartao)
                    VALUES ('NOVO')
                """);

            insertGrupo.execute();

            // The new id is taken as the highest id_grupocartao in the table, read right after the
            // insert on the same connection.
            PreparedStatement psid = cx.prepareStatement("""
                    SELECT id_grupocartao
                    FROM tbl_grupocartao
                    ORDER BY id_grupocartao DESC
                    LIMIT 1
                """);

            ResultSet rsid = psid.executeQuery();
            if (!rsid.next()) return 0;

            int idGrupo = rsid.getInt("id_grupocartao");

            PreparedStatement psCartao = cx.prepareStatement("""
                    INSERT INTO tbl_cartaocredito
                    (id_grupocartao, dias, taxa, parcelaunificar, status, index)
                    VALUES (?, 1, 0, 1, ?, ?)
                """);

            // The bound is inclusive: with maximoParcelasCartao 12 this runs for parcelas 0
            // through 12 and writes thirteen rows. Each row gets dias 1, taxa 0, parcelaunificar 1
            // and a status from habilitadoPorPadrao.
            for (int parcelas = 0; parcelas <= maximoParcelasCartao; parcelas++) {
                int index = ParcelamentoConfiguracaoService
                        .indiceConfiguracaoCartao(parcelas);

                psCartao.setInt(1, idGrupo);
                psCartao.setInt(2, habilitadoPorPadrao(index) ? 1 : 0);
                psCartao.setInt(3, index);
                psCartao.execute();
            }

            // Indexes 50 and 51 are added outside the installment loop and are always enabled,
            // which is the same value habilitadoPorPadrao gives them.
            inserirIndice(cx, idGrupo, 50, true);
            inserirIndice(cx, idGrupo, 51, true);

            return idGrupo;
        }
    }

    // ==========================
    // CARREGAR
    // ==========================

    public List<String> carregar() throws Exception {

        // Only groups with status 1 are listed, sorted by name, so groups soft-deleted by deletar
        // never appear. The list is empty when no group matches.
        List<String> lista = new ArrayList<>();

        try (Connection cx = new ConexaoBD().conexao_2) {

            PreparedStatement ps = cx.prepareStatement("""
                    SELECT grupocartao
                    FROM tbl_grupocartao
                    WHERE status = 1
                    ORDER BY grupocartao
                """);

            ResultSet rs = ps.executeQuery();

            while (rs.next()) {
                lista.add(rs.getString("grupocartao"));
            }
        }

        return lista;
    }

    // ==========================
    // CARREGAR DETALHES
    // ==========================

    public Map<Integer, CartaoCreditoDTO> carregarDetalhes(
            String grupo,
            int maximoParcelasCartao) throws Exception {

        // Key -1 holds the group's meta entry, whose status carries tef_habilitado; every other
        // key is an index from tbl_cartaocredito. An unknown group name gives an empty map.
        Map<Integer, CartaoCreditoDTO> mapa = new HashMap<>();

        try (Connection cx = new ConexaoBD().conexao_2) {

            int idGrupo = 0;

            PreparedStatement psGrupo = cx.prepareStatement("""
                    SELECT id_grupocartao, tef_habilitado
                    FROM tbl_grupocartao
                    WHERE grupocartao = ?
                """);

            psGrupo.setString(1, grupo);

            ResultSet rsGrupo = psGrupo.executeQuery();

            if (rsGrupo.next()) {
                idGrupo = rsGrupo.getInt("id_grupocartao");

                CartaoCreditoDTO meta = criarMeta(rsGrupo.getBoolean("tef_habilitado"));
                mapa.put(-1, meta);
            }

            // A group found with an id of 0 or less returns a map holding only the -1 entry, with
            // no rows created or read.
            if (idGrupo <= 0) return mapa;

            // Garante que todas as parcelações existam
            for (int parcelas = 0; parcelas <= maximoParcelasCartao; parcelas++) {
                // Missing rows are inserted before the read, so a group created when the card
                // maximum was lower gains rows for the new installment counts. This class never
                // deletes rows when the maximum shrinks.
                int index = ParcelamentoConfiguracaoService
                        .indiceConfiguracaoCartao(parcelas);
                garantirIndice(cx, idGrupo, index);
            }

            // Garante os índices 50 e 51
            garantirIndice(cx, idGrupo, 50);
            garantirIndice(cx, idGrupo, 51);

            PreparedStatement ps = cx.prepareStatement("""
                    SELECT *
                    FROM tbl_cartaocredito
                    WHERE id_grupocartao = ?
                """);

            ps.setInt(1, idGrupo);

            ResultSet rs = ps.executeQuery();

            while (rs.next()) {

                CartaoCreditoDTO dto = new CartaoCreditoDTO();

                dto.setDias(rs.getInt("dias"));
                dto.setTaxa(rs.getBigDecimal("taxa"));
                dto.setParcelaUnificar(rs.getBoolean("parcelaunificar"));
                dto.setStatus(rs.getBoolean("status"));

                // Rows are keyed by their index; if two rows share an index, the row read later
                // replaces the earlier one in the map.
                mapa.put(rs.getInt("index"), dto);
            }
        }

        return mapa;
    }

    // ==========================
    // GARANTIR ÍNDICE
    // ==========================

    private void garantirIndice(Connection cx, int idGrupo, int index) throws Exception {

        // Inserts the row for this group and index only when none exists, enabled according to
        // habilitadoPorPadrao. It runs on the caller's connection and does not close it.
        PreparedStatement ps = cx.prepareStatement("""
                SELECT 1 FROM tbl_cartaocredito
                WHERE id_grupocartao = ? AND index = ?
            """);

        ps.setInt(1, idGrupo);
        ps.setInt(2, index);

        if (!ps.executeQuery().next()) {
            inserirIndice(cx, idGrupo, index, habilitadoPorPadrao(index));
        }
    }

    /**
     * Inserts one row with the same defaults novo uses: dias 1, taxa 0, parcelaunificar 1, and
     * status 1 or 0 depending on habilitado.
     */
    private void inserirIndice(Connection cx,
                               int idGrupo,
                               int index,
                               boolean habilitado) throws Exception {

        try (PreparedStatement ins = cx.prepareStatement("""
                INSERT INTO tbl_cartaocredito
                (id_grupocartao, dias, taxa, parcelaunificar, status, index)
                VALUES (?, 1, 0, 1, ?, ?)
                """)) {
            ins.setInt(1, idGrupo);
            ins.setInt(2, habilitado ? 1 : 0);
            ins.setInt(3, index);
            ins.execute();
        }
    }

    /**
     * Returns true for index 0, 1 through 12, 50 and 51. For example, index 12 is enabled by
     * default, while 13 and -1 are not.
     */
    static boolean habilitadoPorPadrao(int index) {
        return index == 0
                || (index >= 1 && index <= 12)
                || index == 50
                || index == 51;
    }

    /**
     * Builds the -1 meta entry with only status set, to the TEF flag, so dias stays 0, taxa null
     * and parcelaUnificar false.
     */
    private CartaoCreditoDTO criarMeta(boolean tef) {
        CartaoCreditoDTO dto = new CartaoCreditoDTO();
        dto.setStatus(tef);
        return dto;
    }

    // ==========================
    // DELETAR / SALVAR
    // ==========================

    public boolean deletar(String grupo) throws Exception {

        // Soft delete: the group keeps its card rows but gets status 0 and the name 'DELETADO'.
        // This frees its old name for reuse and hides it from carregar. Returns true when at least
        // one group matched.
        try (Connection cx = new ConexaoBD().conexao_2) {

            PreparedStatement ps = cx.prepareStatement("""
                    UPDATE tbl_grupocartao
                    SET status = 0,
                        grupocartao = 'DELETADO'
                    WHERE grupocartao = ?
                """);

            ps.setString(1, grupo);

            return ps.executeUpdate() > 0;
        }
    }

    public void salvar(String selecionado,
                       String renomear,
                       boolean tefHabilitado,
                       Map<Integer, CartaoCreditoDTO> cartoes) throws Exception {

        // Looks the group up by its current name and returns without changes when none matches;
        // otherwise it checks the new name, then updates the group and each listed index by id.
        try (Connection cx = new ConexaoBD().conexao_2) {

            PreparedStatement psid = cx.prepareStatement("""
                    SELECT id_grupocartao
                    FROM tbl_grupocartao
                    WHERE grupocartao = ?
                """);

            psid.setString(1, selecionado);

            ResultSet rs = psid.executeQuery();

            if (!rs.next()) return;

            int idGrupo = rs.getInt("id_grupocartao");

            // The duplicate check runs only when the name changes, since otherwise the group would
            // find itself. A clash throws IllegalStateException with message DUPLICADO before
            // anything is written.
            if (!selecionado.equals(renomear)) {

                PreparedStatement psDup = cx.prepareStatement("""
                        SELECT 1
                        FROM tbl_grupocartao
                        WHERE grupocartao = ?
                    """);

                psDup.setString(1, renomear);

                if (psDup.executeQuery().next()) {
                    throw new IllegalStateException("DUPLICADO");
                }
            }

            PreparedStatement psGrupo = cx.prepareStatement("""
                    UPDATE tbl_grupocartao
                    SET grupocartao = ?,
                        tef_habilitado = ?
                    WHERE id_grupocartao = ?
                """);

            psGrupo.setString(1, renomear);
            psGrupo.setBoolean(2, tefHabilitado);
            psGrupo.setInt(3, idGrupo);

            psGrupo.execute();

            PreparedStatement ps = cx.prepareStatement("""
                    UPDATE tbl_cartaocredito
                    SET dias = ?,
                        taxa = ?,
                        parcelaunificar = ?,
                        status = ?
                    WHERE id_grupocartao = ?
                      AND index = ?
                """);

            // Each entry whose index has no row for this group updates nothing, and salvar never
            // inserts rows.
            for (Map.Entry<Integer, CartaoCreditoDTO> entry : cartoes.entrySet()) {

                int index = entry.getKey();
                CartaoCreditoDTO dto = entry.getValue();

                ps.setInt(1, dto.getDias());
                // A null taxa is written as SQL NULL.
                ps.setBigDecimal(2, dto.getTaxa());
                ps.setInt(3, dto.isParcelaUnificar() ? 1 : 0);
                ps.setInt(4, dto.isStatus() ? 1 : 0);
                ps.setInt(5, idGrupo);
                ps.setInt(6, index);

                ps.execute();
            }
        }
    }
}
