/*
 * Stores label layouts in the table public.tbl_etiqueta_layout and reads them back, keyed by a
 * trimmed, lower-cased copy of the name. Each public method opens its own connection and closes it
 * in try-with-resources. Listing fills only the size columns through registroResumo, while lookup
 * by name also loads the JSON, the jrxml text and the jasper bytes through registroCompleto.
 * Deleting only clears the ativo flag. Saving tries an update first and inserts only when no row
 * matched, so the same row is reused and reactivated.
 */
package operacional.etiqueta.dao;

import conexao.ConexaoBD;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import operacional.etiqueta.model.EtiquetaLayoutRegistro;
import operacional.etiqueta.model.FormatoEtiqueta;

public class EtiquetaLayoutBancoDao {

    /**
     * Returns an empty list, never null, when no active layout has the given format; ordering by
     * lower(nome) sorts names without regard to case.
     */
    public List<EtiquetaLayoutRegistro> listarAtivos(FormatoEtiqueta formato) throws SQLException {
        String sql =
                "select id_etiqueta_layout, nome, formato, largura_mm, altura_mm, colunas " +
                "from public.tbl_etiqueta_layout " +
                "where ativo = true and formato = ? " +
                "order by lower(nome)";

        try (Connection cx = new ConexaoBD().conexao_2;
             PreparedStatement ps = cx.prepareStatement(sql)) {
            // The format is stored as the enum constant's name, so registroResumo can turn it back
            // with valueOf.
            ps.setString(1, formato.name());

            try (ResultSet rs = ps.executeQuery()) {
                List<EtiquetaLayoutRegistro> layouts = new ArrayList<>();
                while (rs.next()) {
                    layouts.add(registroResumo(rs));
                }
                return layouts;
            }
        }
    }

    /**
     * Matches on nome_normalizado, so " Caixa " and "caixa" find the same row; an inactive row
     * counts as not found.
     */
    public Optional<EtiquetaLayoutRegistro> buscarPorNome(String nome) throws SQLException {
        String sql =
                "select id_etiqueta_layout, nome, formato, largura_mm, altura_mm, colunas, " +
                "layout_json::text as layout_json, jrxml, jasper " +
                "from public.tbl_etiqueta_layout " +
                "where ativo = true and nome_normalizado = ?";

        try (Connection cx = new ConexaoBD().conexao_2;
             PreparedStatement ps = cx.prepareStatement(sql)) {
            ps.setString(1, normalizarNome(nome));

            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? Optional.of(registroCompleto(rs)) : Optional.empty();
            }
        }
    }

    /**
     * Soft delete: the row stays in the table with ativo = false, and the result is true only if
     * an active row was changed.
     */
    public boolean excluirPorNome(String nome) throws SQLException {
        String sql =
                "update public.tbl_etiqueta_layout " +
                "set ativo = false, atualizado_em = now() " +
                "where ativo = true and nome_normalizado = ?";

        try (Connection cx = new ConexaoBD().conexao_2;
             PreparedStatement ps = cx.prepareStatement(sql)) {
            ps.setString(1, normalizarNome(nome));
            return ps.executeUpdate() > 0;
        }
    }

    /**
     * Update-then-insert: the update matches on nome_normalizado whether or not the row is active,
     * so saving over a deleted name brings it back with ativo = true.
     */
    public void salvar(String nome, FormatoEtiqueta formato, double larguraMm, double alturaMm,
                       int colunas, String layoutJson, String jrxml, byte[] jasper) throws SQLException {
        String nomeNormalizado = normalizarNome(nome);
        String update =
                "update public.tbl_etiqueta_layout set nome = ?, formato = ?, largura_mm = ?, altura_mm = ?, " +
                "colunas = ?, layout_json = ?::jsonb, jrxml = ?, jasper = ?, ativo = true, atualizado_em = now() " +
                "where nome_normalizado = ?";

        try (Connection cx = new ConexaoBD().conexao_2) {
            try (PreparedStatement ps = cx.prepareStatement(update)) {
                preencherSalvar(ps, nome, formato, larguraMm, alturaMm, colunas, layoutJson, jrxml, jasper);
                // preencherSalvar fills parameters 1 to 8, so the where-clause key is parameter 9.
                ps.setString(9, nomeNormalizado);
                // When at least one row was updated, the insert below is skipped.
                if (ps.executeUpdate() > 0) return;
            }

            String insert =
                    "insert into public.tbl_etiqueta_layout " +
                    "(nome, nome_normalizado, formato, largura_mm, altura_mm, colunas, layout_json, jrxml, jasper) " +
                    "values (?, ?, ?, ?, ?, ?, ?::jsonb, ?, ?)";

            // Filled by hand rather than through preencherSalvar because nome_normalizado is the
            // second column here, which shifts every later index by one.
            try (PreparedStatement ps = cx.prepareStatement(insert)) {
                ps.setString(1, nome);
                ps.setString(2, nomeNormalizado);
                ps.setString(3, formato.name());
                ps.setDouble(4, larguraMm);
                ps.setDouble(5, alturaMm);
                ps.setInt(6, colunas);
                ps.setString(7, layoutJson);
                ps.setString(8, jrxml);
                setBytes(ps, 9, jasper);
                ps.executeUpdate();
            }
        }
    }

    /**
     * Shared by the update only; its indexes 1 to 8 follow the column order of the update's set
     * clause.
     */
    private void preencherSalvar(PreparedStatement ps, String nome, FormatoEtiqueta formato,
                                 double larguraMm, double alturaMm, int colunas,
                                 String layoutJson, String jrxml, byte[] jasper) throws SQLException {
        ps.setString(1, nome);
        ps.setString(2, formato.name());
        ps.setDouble(3, larguraMm);
        ps.setDouble(4, alturaMm);
        ps.setInt(5, colunas);
        ps.setString(6, layoutJson);
        ps.setString(7, jrxml);
        setBytes(ps, 8, jasper);
    }

    /**
     * A null array is sent as an explicit SQL NULL of type BINARY instead of going through
     * setBytes.
     */
    private void setBytes(PreparedStatement ps, int index, byte[] valor) throws SQLException {
        if (valor == null) {
            ps.setNull(index, java.sql.Types.BINARY);
        } else {
            ps.setBytes(index, valor);
        }
    }

    /**
     * Reads only the six summary columns, so layoutJson, jrxml and jasper stay null in listed
     * records. valueOf throws if the stored format text is not one of the enum's constant names.
     */
    private EtiquetaLayoutRegistro registroResumo(ResultSet rs) throws SQLException {
        EtiquetaLayoutRegistro registro = new EtiquetaLayoutRegistro();
        registro.setId(rs.getInt("id_etiqueta_layout"));
        registro.setNome(rs.getString("nome"));
        registro.setFormato(FormatoEtiqueta.valueOf(rs.getString("formato")));
        registro.setLarguraMm(rs.getDouble("largura_mm"));
        registro.setAlturaMm(rs.getDouble("altura_mm"));
        registro.setColunas(rs.getInt("colunas"));
        return registro;
    }

    /**
     * Needs the extra layout_json, jrxml and jasper columns, which only buscarPorNome selects.
     */
    private EtiquetaLayoutRegistro registroCompleto(ResultSet rs) throws SQLException {
        EtiquetaLayoutRegistro registro = registroResumo(rs);
        registro.setLayoutJson(rs.getString("layout_json"));
        registro.setJrxml(rs.getString("jrxml"));
        registro.setJasper(rs.getBytes("jasper"));
        return registro;
    }

    /**
     * Null becomes an empty string; " Caixa A " becomes "caixa a". Locale.ROOT keeps lower-casing
     * the same whatever the machine's default locale is.
     */
    public static String normalizarNome(String nome) {
        return nome == null ? "" : nome.trim().toLowerCase(Locale.ROOT);
    }
}
