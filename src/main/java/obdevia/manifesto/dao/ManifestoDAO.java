/*
 * Reads and writes tbl_manifesto rows and the last-NSU marker kept in inf_versao. Each public
 * method opens its own connection through ConexaoBD.conexao_2 and closes it with
 * try-with-resources. Listing pages are filtered, ordered and limited in SQL and mapped to
 * ManifestoNota, while single lookups by NSU or access key return Optional. The marker is one
 * inf_versao row keyed by ID_VERSAO_MANIFESTO: ultimoNSU seeds it from the highest stored NSU when
 * it is missing, and atualizarUltimoNSU updates or inserts it. The private helpers run on the
 * caller's connection, so a read and its follow-up insert share one connection.
 */
package obdevia.manifesto.dao;

import conexao.ConexaoBD;

import obdevia.manifesto.model.ManifestoNota;
import obdevia.manifesto.model.ManifestoRegistro;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

public class ManifestoDAO implements ManifestoRepository {
    /**
     * Key of the inf_versao row whose versao column holds the last NSU; every read and write of
     * that marker uses this id.
     */
    private static final int ID_VERSAO_MANIFESTO = 31052023;

    @Override
    public List<ManifestoNota> carregar(int limite) throws Exception {
        // Loads the first page with offset 0 and an empty filter, so every row qualifies up to
        // limite.
        return carregarPagina(limite, 0);
    }

    @Override
    public List<ManifestoNota> carregarPagina(int limite, int offset) throws Exception {
        return carregarPagina(limite, offset, "");
    }

    @Override
    public List<ManifestoNota> carregarPagina(int limite, int offset, String filtro) throws Exception {
        List<ManifestoNota> notas = new ArrayList<>();
        // Null becomes empty; any other filter is trimmed, uppercased and stripped of '.', '-' and
        // '/', so " 12.345.678/0001-90 " becomes "12345678000190" and matches a CNPJ stored with
        // punctuation once the query strips its non-digits.
        String filtroNormalizado = filtro == null
                ? ""
                : filtro.trim().toUpperCase().replace(".", "").replace("-", "").replace("/", "");
        String padrao = "%" + filtroNormalizado + "%";
        // The first placeholder skips the filter when it is empty; otherwise a row matches if the
        // uppercased fantasia, the digits of cnpj or the raw cvnfe contains the pattern. Nulls are
        // coalesced to '' so they never match a non-empty filter, and undated rows sort after
        // dated ones, newest first, with nsu breaking ties.
        String sql = """
                select nsu, emissao, fantasia, cnpj, vnf, cvnfe, status, ok
                from tbl_manifesto
                where (? = ''
                    or upper(coalesce(fantasia, '')) like ?
                    or regexp_replace(coalesce(cnpj, ''), '[^0-9]', '', 'g') like ?
                    or coalesce(cvnfe, '') like ?)
                order by emissao desc nulls last, nsu desc
                limit ? offset ?
                """;
        try (Connection cx = new ConexaoBD().conexao_2;
             PreparedStatement ps = cx.prepareStatement(sql)) {
            ps.setString(1, filtroNormalizado);
            ps.setString(2, padrao);
            ps.setString(3, padrao);
            ps.setString(4, padrao);
            ps.setInt(5, limite);
            // Negative offsets are clamped to 0; limite is passed unchanged.
            ps.setInt(6, Math.max(0, offset));
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    // A null emission date stays null in the model rather than failing on
                    // toLocalDate.
                    Date emissao = rs.getDate("emissao");
                    // ok is read as an int, so only the value 1 gives importado true; a SQL NULL
                    // reads as 0 and gives false.
                    notas.add(new ManifestoNota(
                            rs.getLong("nsu"),
                            emissao == null ? null : emissao.toLocalDate(),
                            rs.getString("fantasia"),
                            rs.getString("cnpj"),
                            rs.getBigDecimal("vnf"),
                            rs.getString("cvnfe"),
                            rs.getInt("status"),
                            rs.getInt("ok") == 1
                    ));
                }
            }
        }
        return notas;
    }

    /**
     * Returns the stored marker whenever its row exists, even if it holds 0; otherwise falls back
     * to the highest NSU in tbl_manifesto and persists it only when positive. Example: no marker
     * and a highest NSU of 845 inserts 845 and returns it, so later calls read the marker; an
     * empty table returns 0, inserts nothing and repeats the fallback next time.
     */
    @Override
    public long ultimoNSU() throws Exception {
        try (Connection cx = new ConexaoBD().conexao_2) {
            Long nsu = buscarUltimoNsuGravado(cx);
            if (nsu != null) {
                return nsu;
            }
            nsu = buscarMaiorNsuManifesto(cx);
            if (nsu > 0) {
                inserirUltimoNsu(cx, nsu);
            }
            return nsu;
        }
    }

    @Override
    public Optional<String> buscarXmlPorNsu(long nsu) throws Exception {
        try (Connection cx = new ConexaoBD().conexao_2;
             PreparedStatement ps = cx.prepareStatement("select xml from tbl_manifesto where nsu = ?")) {
            ps.setLong(1, nsu);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    // Empty both when no row has this NSU and when that row's xml is null; if
                    // several rows match, only the first is read.
                    return Optional.ofNullable(rs.getString("xml"));
                }
            }
        }
        return Optional.empty();
    }

    /**
     * Zero affected rows pass silently here, unlike ManifestoEntradaDAO.marcarImportado, which
     * requires exactly one.
     */
    @Override
    public void marcarImportado(long nsu) throws Exception {
        try (Connection cx = new ConexaoBD().conexao_2;
             PreparedStatement ps = cx.prepareStatement("update tbl_manifesto set ok = 1 where nsu = ?")) {
            ps.setLong(1, nsu);
            ps.executeUpdate();
        }
    }

    /**
     * Looks up by access key (cvnfe); only the first matching row is used.
     */
    @Override
    public Optional<ManifestoRegistro> buscarRegistroPorChave(String chave) throws Exception {
        try (Connection cx = new ConexaoBD().conexao_2;
             PreparedStatement ps = cx.prepareStatement("select nsu, status from tbl_manifesto where cvnfe = ?")) {
            ps.setString(1, chave);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    return Optional.of(new ManifestoRegistro(rs.getLong("nsu"), rs.getInt("status")));
                }
            }
        }
        return Optional.empty();
    }

    /**
     * Overwrites NSU, XML and status of every row with this key; no row is created when the key is
     * absent.
     */
    @Override
    public void atualizarConsultaPorChave(String chave, long nsu, int status, String xml) throws Exception {
        try (Connection cx = new ConexaoBD().conexao_2;
             PreparedStatement ps = cx.prepareStatement("update tbl_manifesto set nsu = ?, xml = ?, status = ? where cvnfe = ?")) {
            ps.setLong(1, nsu);
            ps.setString(2, xml);
            ps.setInt(3, status);
            ps.setString(4, chave);
            ps.executeUpdate();
        }
    }

    @Override
    public void inserirConsulta(
            long nsu,
            int status,
            String xml,
            int idFuncionario,
            String chave,
            String cnpj,
            String fantasia,
            LocalDate emissao,
            BigDecimal valorNota
    ) throws Exception {
        String sql = """
                insert into tbl_manifesto (nsu, status, xml, id_funcionario, cvnfe, cnpj, fantasia, emissao, vnf)
                values (?, ?, ?, ?, ?, ?, ?, ?, ?)
                """;
        try (Connection cx = new ConexaoBD().conexao_2;
             PreparedStatement ps = cx.prepareStatement(sql)) {
            ps.setLong(1, nsu);
            ps.setInt(2, status);
            ps.setString(3, xml);
            ps.setInt(4, idFuncionario);
            ps.setString(5, chave);
            ps.setString(6, cnpj);
            ps.setString(7, fantasia);
            // A null emission date is bound as SQL NULL; valorNota is bound unchanged, and
            // ManifestoNota later reads a null value back as zero.
            ps.setDate(8, emissao == null ? null : Date.valueOf(emissao));
            ps.setBigDecimal(9, valorNota);
            ps.executeUpdate();
        }
    }

    /**
     * Update then insert: with no marker row the update touches nothing, and the insert creates
     * the row on the same connection.
     */
    @Override
    public void atualizarUltimoNSU(long nsu) throws Exception {
        try (Connection cx = new ConexaoBD().conexao_2;
             PreparedStatement ps = cx.prepareStatement("update inf_versao set versao = ? where id_versao = ?")) {
            ps.setLong(1, nsu);
            ps.setInt(2, ID_VERSAO_MANIFESTO);
            if (ps.executeUpdate() == 0) {
                inserirUltimoNsu(cx, nsu);
            }
        }
    }

    @Override
    public void atualizarStatus(long nsu, int status) throws Exception {
        try (Connection cx = new ConexaoBD().conexao_2;
             PreparedStatement ps = cx.prepareStatement("update tbl_manifesto set status = ? where nsu = ?")) {
            ps.setInt(1, status);
            ps.setLong(2, nsu);
            ps.executeUpdate();
        }
    }

    @Override
    public void atualizarXmlStatusFuncionario(long nsu, int status, String xml, int idFuncionario) throws Exception {
        try (Connection cx = new ConexaoBD().conexao_2;
             PreparedStatement ps = cx.prepareStatement("update tbl_manifesto set status = ?, xml = ?, id_funcionario = ? where nsu = ?")) {
            ps.setInt(1, status);
            ps.setString(2, xml);
            ps.setInt(3, idFuncionario);
            ps.setLong(4, nsu);
            ps.executeUpdate();
        }
    }

    /**
     * Returns null only when no marker row exists, which lets ultimoNSU tell a missing marker from
     * a stored 0; a SQL NULL versao reads as 0 through getLong.
     */
    private Long buscarUltimoNsuGravado(Connection cx) throws Exception {
        try (PreparedStatement ps = cx.prepareStatement("select versao from inf_versao where id_versao = ?")) {
            ps.setInt(1, ID_VERSAO_MANIFESTO);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getLong("versao") : null;
            }
        }
    }

    /**
     * Highest NSU in tbl_manifesto, or 0 for an empty table.
     */
    private long buscarMaiorNsuManifesto(Connection cx) throws Exception {
        try (PreparedStatement ps = cx.prepareStatement("select nsu from tbl_manifesto order by nsu desc limit 1");
             ResultSet rs = ps.executeQuery()) {
            return rs.next() ? rs.getLong("nsu") : 0;
        }
    }

    /**
     * Runs on the caller's connection and leaves it open for the caller to close.
     */
    private void inserirUltimoNsu(Connection cx, long nsu) throws Exception {
        try (PreparedStatement ps = cx.prepareStatement("insert into inf_versao (id_versao, versao) values (?, ?)")) {
            ps.setInt(1, ID_VERSAO_MANIFESTO);
            ps.setLong(2, nsu);
            ps.executeUpdate();
        }
    }
}
