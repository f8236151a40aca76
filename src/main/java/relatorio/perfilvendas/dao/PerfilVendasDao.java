/*
 * Builds a sales profile for a date range from one SQL query. The query totals the net value of
 * orders with status 3 or 6, optionally for one employee, as an overall figure, per ISO weekday
 * and per hour of day. It also attaches the first company row to every result row. consultar
 * copies the result rows into a seven-day array and a 24-hour array, both zero-filled first, and
 * turns them into Faixa lists. It computes the average per order and returns that with header
 * lines that cabecalho formats from the company columns.
 */
package relatorio.perfilvendas.dao;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CancellationException;

import relatorio.consulta.ConsultaPerfilVendas;
import relatorio.consulta.ConsultasPerfilVendasLocal;

public final class PerfilVendasDao {

    public ConsultasPerfilVendasLocal.ResultadoPerfil consultar(Connection cx, ConsultaPerfilVendas.Parametros p)
            throws SQLException {

        // The employee filter is spliced in only when funcionario is nonzero, so the statement has
        // two or three parameters and must match the setInt below. Tipo 0 yields exactly one row
        // even for an empty base, with COALESCE giving zero, because the aggregate has no GROUP
        // BY. Tipo 1 rows exist only for weekdays that had sales, numbered 1 for Monday to 7 for
        // Sunday, and tipo 2 rows only for hours 0 to 23 that had sales. The LEFT JOIN ON TRUE
        // keeps every row even when the company table is empty, leaving its columns null.
        String sql = """
                WITH base AS (
                    SELECT datahora, valorliq FROM tbl_pedido
                     WHERE datahora BETWEEN ? AND ? AND status IN (3,6) AND valorliq IS NOT NULL
                """ + (p.funcionario() == 0 ? "" : " AND id_funcionario = ? ") + """
                ), faixas AS (
                    SELECT 0 AS tipo, 0 AS faixa, COALESCE(SUM(valorliq),0) AS valor, COUNT(*) AS quantidade FROM base
                    UNION ALL
                    SELECT 1, CAST(EXTRACT(ISODOW FROM datahora) AS INTEGER), SUM(valorliq), COUNT(*)
                      FROM base GROUP BY CAST(EXTRACT(ISODOW FROM datahora) AS INTEGER)
                    UNION ALL
                    SELECT 2, CAST(EXTRACT(HOUR FROM datahora) AS INTEGER), SUM(valorliq), COUNT(*)
                      FROM base GROUP BY CAST(EXTRACT(HOUR FROM datahora) AS INTEGER)
                )
                SELECT f.tipo, f.faixa, f.valor, f.quantidade,
                       e.razaosocial,e.fantasia,e.cnpj,e.ie,e.endereco,e.cidade,e.uf,e.numero,e.tel1,
                       e.complemento,e.bairro,e.tel2,e.email,e.site
                  FROM faixas f LEFT JOIN (
                      SELECT razaosocial,fantasia,cnpj,ie,endereco,cidade,uf,numero,tel1,
                             complemento,bairro,tel2,email,site FROM tbl_dadosdaempresa LIMIT 1
                  ) e ON TRUE
                 ORDER BY f.tipo, f.faixa
                """;

        // Days and hours with no sales return no row, so these slots must start at zero; for
        // example, no Sunday orders leaves dias[6] at zero rather than null.
        BigDecimal[] dias = new BigDecimal[7];
        BigDecimal[] horas = new BigDecimal[24];
        Arrays.fill(dias, BigDecimal.ZERO);
        Arrays.fill(horas, BigDecimal.ZERO);
        BigDecimal total = BigDecimal.ZERO;
        int quantidade = 0;
        List<String> empresa = List.of();

        try (PreparedStatement ps = cx.prepareStatement(sql)) {
            // The range is inclusive: from midnight of inicio to 23:59:59 of fim, so inicio equal
            // to fim covers that whole day.
            ps.setTimestamp(1, Timestamp.valueOf(p.inicio().atStartOfDay()));
            ps.setTimestamp(2, Timestamp.valueOf(p.fim().atTime(23, 59, 59)));
            if (p.funcionario() != 0) ps.setInt(3, p.funcionario());
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    // Interruption is checked once per row; CancellationException is unchecked and
                    // escapes past the SQLException signature, while the try-with-resources blocks
                    // still close the result set and statement.
                    if (Thread.currentThread().isInterrupted()) throw new CancellationException();
                    switch (rs.getInt("tipo")) {
                        case 0 -> {
                            total = rs.getBigDecimal("valor");
                            // Math.toIntExact throws ArithmeticException if the order count
                            // exceeds the int range.
                            quantidade = Math.toIntExact(rs.getLong("quantidade"));
                            empresa = cabecalho(rs);
                        }
                        // ISO weekday 1 to 7 maps to index 0 to 6, so Monday sits at dias[0].
                        case 1 -> dias[rs.getInt("faixa") - 1] = rs.getBigDecimal("valor");
                        case 2 -> horas[rs.getInt("faixa")] = rs.getBigDecimal("valor");
                        default -> throw new SQLException("Faixa de perfil desconhecida.");
                    }
                }
            }
        }

        var ds = new ArrayList<ConsultaPerfilVendas.Faixa>();
        var hs = new ArrayList<ConsultaPerfilVendas.Faixa>();
        // Weekday entries carry the weekday 1 to 7 first and -1 second; hour entries carry 0 first
        // and the hour 0 to 23 second.
        for (int i = 0; i < 7; i++) ds.add(new ConsultaPerfilVendas.Faixa(i + 1, -1, dias[i]));
        for (int i = 0; i < 24; i++) hs.add(new ConsultaPerfilVendas.Faixa(0, i, horas[i]));
        // The average divides the total by the order count, rounded HALF_UP to two places, e.g.
        // 100.00 over 3 orders gives 33.33, and it is null when there are no orders.
        var dados = new ConsultaPerfilVendas.Resultado(
                total,
                quantidade,
                quantidade == 0 ? null : total.divide(BigDecimal.valueOf(quantidade), 2, RoundingMode.HALF_UP),
                ds, hs);
        return new ConsultasPerfilVendasLocal.ResultadoPerfil(dados, empresa);
    }

    /**
     * Main fields are printed only when longer than two characters, the IE only alongside a
     * printed CNPJ, and the five extra fields whenever not blank. The result is an unmodifiable
     * list in the order added.
     */
    private static List<String> cabecalho(ResultSet rs) throws SQLException {
        var linhas = new ArrayList<String>();
        String razao = texto(rs, "razaosocial"), fantasia = texto(rs, "fantasia"), tel = texto(rs, "tel1");
        String cnpj = texto(rs, "cnpj"), ie = texto(rs, "ie"), endereco = texto(rs, "endereco");
        if (razao.length() > 2) linhas.add("Razão social: " + razao);
        if (tel.length() > 2) linhas.add("Telefone: " + tel);
        if (fantasia.length() > 2) linhas.add("Fantasia: " + fantasia);
        if (cnpj.length() > 2) linhas.add("CNPJ:" + cnpj + (ie.length() > 2 ? " - IE: " + ie : ""));
        if (endereco.length() > 2) {
            linhas.add("Endereço: " + endereco + " " + texto(rs, "numero") + " Cidade: "
                    + texto(rs, "cidade") + " - " + texto(rs, "uf"));
        }
        for (String[] campo : List.of(
                new String[]{"complemento", "Complemento"}, new String[]{"bairro", "Bairro"},
                new String[]{"tel2", "Telefone adicional"}, new String[]{"email", "E-mail"},
                new String[]{"site", "Site"})) {
            String valor = texto(rs, campo[0]);
            if (!valor.isBlank()) linhas.add(campo[1] + ": " + valor);
        }
        return List.copyOf(linhas);
    }

    /**
     * A null column becomes an empty string, so the length and blank checks in cabecalho never
     * meet null.
     */
    private static String texto(ResultSet rs, String coluna) throws SQLException {
        return Objects.toString(rs.getString(coluna), "");
    }
}
