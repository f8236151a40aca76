/*
 * Builds a searchable, sorted, paged report of products per vehicle from one chain of SQL CTEs.
 * base computes signed quantity, cost and revenue for each movement of orders with status 3 or 6
 * in the period. agrupados sums these per product and vehicle, and filtrados applies an optional
 * normalized text search over twelve columns. resumo totals the filtered groups and rejects
 * movements with missing values, pagina reads one page with LIMIT and OFFSET, and graficos ranks
 * vehicles by revenue and margin. Any query built from cte must be bound with vincular, because
 * the number of placeholders depends on whether the search is empty. The public methods check the
 * thread's interrupt flag and throw CancellationException.
 */
package relatorio.veiculo.dao;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.CancellationException;

import relatorio.consulta.ConsultasVeiculosLocal.FaixaGrafico;
import relatorio.consulta.ConsultasVeiculosLocal.Graficos;
import relatorio.consulta.ConsultasVeiculosLocal.Item;
import relatorio.consulta.ConsultasVeiculosLocal.Ordem;
import relatorio.consulta.ConsultasVeiculosLocal.Pagina;
import relatorio.consulta.ConsultasVeiculosLocal.Parametros;
import relatorio.consulta.ConsultasVeiculosLocal.Resumo;

public final class VeiculosPaginaDao {

    /**
     * Uppercases, removes '.', '-' and '/', and then trims, so " ab.c-1/2 " becomes "ABC12".
     */
    private static String normalizar(String s) {
        // normalização simples: caixa alta, remove '.', '-' e '/' e apara espaços
        return s.toUpperCase(Locale.ROOT).replace(".", "").replace("-", "").replace("/", "").trim();
    }

    /**
     * SQL counterpart of normalizar. It casts the column to VARCHAR, turns null into an empty
     * string, trims, removes the same characters and uppercases, so both sides of the search
     * compare normalized text.
     */
    private static String normalizarSql(String coluna) {
        return "UPPER(REPLACE(REPLACE(REPLACE(TRIM(COALESCE(CAST(" + coluna + " AS VARCHAR),'')),'.',''),'-',''),'/',''))";
    }

    /**
     * Columns of agrupados searched by filtrados. vincular binds one search value per entry in
     * this list, so the two stay in step.
     */
    private static final List<String> CAMPOS = List.of("quantidade", "codigo_barras", "codigo_produto", "produto",
            "caracteristica", "custo", "faturamento", "margem", "placa", "marca", "modelo", "ano");

    /**
     * The SQL ends after the filtrados CTE, so callers append either a SELECT or another CTE that
     * starts with a comma. Revenue is precototal + descontoreal, so a negative descontoreal lowers
     * it. invalido marks movements with a null quantity, precototal or descontoreal. Placeholders
     * are two timestamps, then one POSITION per CAMPOS entry, and those are added only when the
     * normalized search is not empty.
     */
    private static String cte(Parametros p) {
        return "WITH base AS (\n"
                + "  SELECT CAST(pr.id_produto AS VARCHAR) AS id_produto,pr.codigobarra AS codigo_barras,\n"
                + "    pr.codigofabricante AS codigo_produto,pr.grupoproduto AS produto,pr.caracteristicaproduto AS caracteristica,\n"
                + "    COALESCE(v.placa,'') AS placa,COALESCE(v.marca,'') AS marca,COALESCE(v.modelo,'') AS modelo,COALESCE(CAST(v.ano AS VARCHAR),'') AS ano,\n"
                + "    CASE WHEN e.funcao=2 THEN e.quantidade ELSE -e.quantidade END AS quantidade,\n"
                + "    (CASE WHEN e.funcao=1 THEN -1 ELSE 1 END)*COALESCE(e.customedio,0.01)*e.quantidade AS custo,\n"
                + "    e.precototal+e.descontoreal AS faturamento,\n"
                + "    CASE WHEN e.quantidade IS NULL OR e.precototal IS NULL OR e.descontoreal IS NULL THEN 1 ELSE 0 END AS invalido\n"
                + "  FROM tbl_estoque e JOIN tbl_pedido p ON p.id_pedido=e.id_pedido\n"
                + "    JOIN tbl_produto pr ON pr.id_produto=e.id_produto\n"
                + "    JOIN tbl_veiculo v ON v.id_veiculo=CAST(CAST(p.id_veiculo AS VARCHAR) AS INTEGER)\n"
                + "  WHERE p.status IN (3,6) AND p.datahora>=? AND p.datahora<=?\n"
                + "), agrupados AS (\n"
                + "  SELECT id_produto,codigo_barras,codigo_produto,produto,caracteristica,placa,marca,modelo,ano,\n"
                + "    SUM(quantidade) AS quantidade,SUM(custo) AS custo,SUM(faturamento) AS faturamento,SUM(faturamento-custo) AS margem\n"
                + "  FROM base GROUP BY id_produto,codigo_barras,codigo_produto,produto,caracteristica,placa,marca,modelo,ano\n"
                + "), filtrados AS (SELECT * FROM agrupados\n"
                + (normalizar(p.busca()).isEmpty() ? "" : " WHERE " + String.join(" OR ",
                CAMPOS.stream().map(c -> "POSITION(? IN " + normalizarSql(c) + ")>0").toList()))
                + ") ";
    }

    /**
     * Returns the next free parameter index: 3 without a search and 15 with one (2 timestamps + 12
     * terms + 1).
     */
    private static int vincular(PreparedStatement ps, Parametros p) throws SQLException {
        int i = 1;
        ps.setTimestamp(i++, Timestamp.valueOf(p.inicio().atStartOfDay()));
        ps.setTimestamp(i++, Timestamp.valueOf(p.fim().atTime(23, 59)));
        String busca = normalizar(p.busca());
        // atribui o termo de busca a cada placeholder POSITION(...)
        if (!busca.isEmpty()) {
            for (int n = 0; n < CAMPOS.size(); n++) {
                ps.setString(i++, busca);
            }
        }
        return i;
    }

    /**
     * Cancellation check, called before each query and for each row read.
     */
    private static void interrompido() {
        if (Thread.currentThread().isInterrupted()) {
            throw new CancellationException();
        }
    }

    /**
     * Builds the ORDER BY clause from fixed strings only, followed by fixed tie-breakers so that
     * rows with equal values keep a stable order across pages. For example, MARGEM gives "margem
     * DESC,placa ASC,id_produto ASC,marca ASC,modelo ASC,ano ASC".
     */
    private static String ordem(Ordem o) {
        String s = switch (o) {
            case PLACA -> "placa ASC,produto ASC NULLS LAST";
            case MARCA -> "marca ASC";
            case MODELO -> "modelo ASC";
            case ANO -> "ano ASC";
            case PRODUTO -> "produto ASC NULLS LAST";
            case CODIGO_BARRAS -> "codigo_barras ASC NULLS LAST";
            case CODIGO_PRODUTO -> "codigo_produto ASC NULLS LAST";
            case CARACTERISTICA -> "caracteristica ASC NULLS LAST";
            case QUANTIDADE -> "quantidade DESC";
            case CUSTO -> "custo DESC";
            case FATURAMENTO -> "faturamento DESC";
            case MARGEM -> "margem DESC";
        };
        return s + ",placa ASC,id_produto ASC,marca ASC,modelo ASC,ano ASC";
    }

    /**
     * Prefixes each part with its length and writes null as "-1:", so ("AB","C") gives "2:AB1:C"
     * and ("A","BC") gives "1:A2:BC". Different splits therefore never produce the same key.
     */
    private static String chave(String... partes) {
        StringBuilder s = new StringBuilder();
        for (String p : partes) {
            s.append(p == null ? "-1:" : p.length() + ":" + p);
        }
        return s.toString();
    }

    /**
     * The item key is built from placa, marca, modelo, ano and id_produto.
     */
    private static Item item(ResultSet r) throws SQLException {
        String placa = r.getString("placa");
        String marca = r.getString("marca");
        String modelo = r.getString("modelo");
        String ano = r.getString("ano");
        String id = r.getString("id_produto");
        return new Item(chave(placa, marca, modelo, ano, id), id, r.getString("codigo_barras"),
                r.getString("codigo_produto"), r.getString("produto"), r.getString("caracteristica"),
                placa, marca, modelo, ano, r.getBigDecimal("quantidade"), r.getBigDecimal("custo"),
                r.getBigDecimal("faturamento"), r.getBigDecimal("margem"));
    }

    /**
     * Reads one row: COUNT is 0 and the sums default to 0 when nothing matches. invalidos is
     * counted over base, before the search filter, so an incomplete movement anywhere in the
     * period raises the SQLException with SQLState 22004 even if the search would exclude it.
     */
    public Resumo resumo(Connection cx, Parametros p) throws SQLException {
        interrompido();
        try (PreparedStatement ps = cx.prepareStatement(cte(p)
                + "SELECT COUNT(*) AS total,COALESCE(SUM(quantidade),0) AS quantidade,COALESCE(SUM(custo),0) AS custo,\n"
                + "  COALESCE(SUM(faturamento),0) AS faturamento,COALESCE(SUM(margem),0) AS margem,\n"
                + "  (SELECT COALESCE(SUM(invalido),0) FROM base) AS invalidos FROM filtrados\n")) {
            vincular(ps, p);
            try (ResultSet r = ps.executeQuery()) {
                r.next();
                if (r.getLong("invalidos") > 0) {
                    throw new SQLException("Movimento sem quantidade, preço total ou desconto. Corrija os dados de origem antes de consultar os produtos por veículo.", "22004");
                }
                return new Resumo(r.getLong("total"), r.getBigDecimal("quantidade"), r.getBigDecimal("custo"),
                        r.getBigDecimal("faturamento"), r.getBigDecimal("margem"));
            }
        }
    }

    /**
     * Runs resumo first, including its validation, and then reads the page.
     */
    public Pagina pagina(Connection cx, Parametros p) throws SQLException {
        return pagina(cx, p, resumo(cx, p));
    }

    /**
     * Accepts an already computed resumo so callers can skip the summary query.
     */
    public Pagina pagina(Connection cx, Parametros p, Resumo resumo) throws SQLException {
        interrompido();
        ArrayList<Item> itens = new ArrayList<>();
        try (PreparedStatement ps = cx.prepareStatement(cte(p)
                + "SELECT * FROM filtrados ORDER BY " + ordem(p.ordem()) + " LIMIT ? OFFSET ?")) {
            int i = vincular(ps, p);
            ps.setInt(i++, p.tamanho());
            // The cast to long keeps page × size from overflowing int. Page 2 with size 50 gives
            // OFFSET 100.
            ps.setLong(i, (long) p.pagina() * p.tamanho());
            try (ResultSet r = ps.executeQuery()) {
                while (r.next()) {
                    interrompido();
                    itens.add(item(r));
                }
            }
        }
        // The last flag is true while rows remain past this page. For example, offset 100 + 50
        // items < total 180 gives true.
        return new Pagina(itens, resumo, p.pagina(), p.tamanho(), (long) p.pagina() * p.tamanho() + itens.size() < resumo.totalLinhas());
    }

    public Graficos graficos(Connection cx, Parametros p) throws SQLException {
        // valida os dados de origem antes de montar os gráficos
        resumo(cx, p);
        // Adds a veiculos CTE that sums the filtered groups per vehicle. It starts with a comma
        // because cte has already opened the WITH.
        String veiculos = cte(p)
                + ", veiculos AS (SELECT placa,marca,modelo,ano,SUM(faturamento) AS faturamento,SUM(margem) AS margem\n"
                + "  FROM filtrados GROUP BY placa,marca,modelo,ano)\n";
        long total;
        try (PreparedStatement ps = cx.prepareStatement(veiculos + "SELECT COUNT(*) FROM veiculos")) {
            vincular(ps, p);
            try (ResultSet r = ps.executeQuery()) {
                r.next();
                // Number of distinct vehicle groups, which can exceed the eight bars returned for
                // each metric.
                total = r.getLong(1);
            }
        }
        return new Graficos(faixas(cx, p, veiculos, "faturamento"), faixas(cx, p, veiculos, "margem"), total);
    }

    /**
     * metrica is inserted into the SQL as text; the calls in graficos pass only "faturamento" or
     * "margem". Returns at most 8 vehicles, highest value first, with ties broken by vehicle
     * fields, as an unmodifiable list.
     */
    private List<FaixaGrafico> faixas(Connection cx, Parametros p, String cte, String metrica) throws SQLException {
        interrompido();
        ArrayList<FaixaGrafico> faixas = new ArrayList<>();
        try (PreparedStatement ps = cx.prepareStatement(cte + "SELECT placa,marca,modelo,ano," + metrica + " AS valor "
                + "FROM veiculos ORDER BY " + metrica + " DESC,placa ASC,marca ASC,modelo ASC,ano ASC LIMIT 8")) {
            vincular(ps, p);
            try (ResultSet r = ps.executeQuery()) {
                while (r.next()) {
                    interrompido();
                    // chave da faixa formada pelos dados do veículo, independente do rótulo exibido
                    String placa = r.getString("placa");
                    String marca = r.getString("marca");
                    String modelo = r.getString("modelo");
                    String ano = r.getString("ano");
                    // composição do rótulo de exibição com lista imutável
                    String descricao = String.join(" ", List.of(marca, modelo, ano).stream().filter(s -> !s.isBlank()).toList());
                    // An empty plate is shown as "Sem placa", so the example above is labelled
                    // "Sem placa • Fiat Uno".
                    faixas.add(new FaixaGrafico(chave(placa, marca, modelo, ano),
                            (placa.isBlank() ? "Sem placa" : placa) + (descricao.isBlank() ? "" : " • " + descricao),
                            r.getBigDecimal("valor")));
                }
            }
        }
        return List.copyOf(faixas);
    }

    /**
     * Reads only the first row of the company table. If there is no row, it returns an empty list.
     */
    public List<String> cabecalhoEmpresa(Connection cx) throws SQLException {
        interrompido();
        ArrayList<String> linhas = new ArrayList<>();
        try (PreparedStatement ps = cx.prepareStatement("SELECT razaosocial,fantasia,cnpj,ie,endereco,cidade,uf,numero,tel1,"
                + "complemento,bairro,tel2,email,site FROM tbl_dadosdaempresa LIMIT 1"); ResultSet r = ps.executeQuery()) {
            if (r.next()) {
                String razao = texto(r, "razaosocial"), fantasia = texto(r, "fantasia"), tel = texto(r, "tel1"),
                        cnpj = texto(r, "cnpj"), ie = texto(r, "ie"), endereco = texto(r, "endereco");
                // The main fields need more than 2 characters to be shown; the extra fields in the
                // loop below only need to be non-blank.
                if (razao.length() > 2) {
                    linhas.add("Razão social: " + razao);
                }
                if (tel.length() > 2) {
                    linhas.add("Telefone: " + tel);
                }
                if (fantasia.length() > 2) {
                    linhas.add("Fantasia: " + fantasia);
                }
                if (cnpj.length() > 2) {
                    linhas.add("CNPJ:" + cnpj + (ie.length() > 2 ? " - IE: " + ie : ""));
                }
                if (endereco.length() > 2) {
                    // numero, cidade and uf are always added to the address line, even when they
                    // are empty.
                    linhas.add("Endereço: " + endereco + " " + texto(r, "numero") + " Cidade: " + texto(r, "cidade") + " - " + texto(r, "uf"));
                }
                for (String[] campo : List.of(new String[]{"complemento", "Complemento"}, new String[]{"bairro", "Bairro"},
                        new String[]{"tel2", "Telefone adicional"}, new String[]{"email", "E-mail"}, new String[]{"site", "Site"})) {
                    String valor = texto(r, campo[0]);
                    if (!valor.isBlank()) {
                        linhas.add(campo[1] + ": " + valor);
                    }
                }
            }
        }
        return List.copyOf(linhas);
    }

    private static String texto(ResultSet r, String coluna) throws SQLException {
        // Turns a SQL null into an empty string, so the length and blank checks above never
        // receive null.
        return Objects.toString(r.getString(coluna), "");
    }
}
