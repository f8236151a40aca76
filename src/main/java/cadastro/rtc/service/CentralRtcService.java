/*
 * Builds a read-only panel of the RTC tax-rule setup and simulates whether a product can be issued
 * on a fiscal document. Each public call opens its own database connection and closes it before
 * returning. carregar gathers the sync status, lists every rule with its computed situation, and
 * diagnoses each product for both document models 55 and 65. simular finds one product, builds the
 * same matching context and reports the outcome of rule selection. Both paths share the context
 * builder and the blank-string rules in texto, exibir and preenchido, so a change there affects
 * both paths alike.
 */
package cadastro.rtc.service;

import conexao.ConexaoBD;

import fiscal.nfe.documento.tributacao.cadastro.ContextoRegraTributariaRtc;
import fiscal.nfe.documento.tributacao.cadastro.RegraTributariaRtc;
import fiscal.nfe.documento.tributacao.cadastro.RegraTributariaRtcRepository;
import fiscal.nfe.documento.tributacao.cadastro.SeletorRegraTributariaRtc;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

public final class CentralRtcService {
    private static final DateTimeFormatter DATA = DateTimeFormatter.ofPattern("dd/MM/yyyy");
    private static final DateTimeFormatter DATA_HORA = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm");

    /**
     * coalesce supplies the defaults used when a column is null: RTC off, rule required, version 0
     * and status NUNCA_EXECUTADO. The LEFT JOINs keep the company row even with no sync row (id 1)
     * and no active package, leaving modo and schema_version null.
     */
    private static final String SQL_RESUMO = """
            SELECT coalesce(d.rtc_ativo, false) AS rtc_ativo,
                   coalesce(d.rtc_exigir_regra, true) AS rtc_exigir_regra,
                   coalesce(s.versao_aplicada, 0) AS versao_aplicada,
                   s.ultima_tentativa,
                   s.ultimo_sucesso,
                   coalesce(s.status, 'NUNCA_EXECUTADO') AS status,
                   s.erro,
                   p.modo,
                   p.schema_version
              FROM public.tbl_dadosdaempresa d
              LEFT JOIN public.tbl_rtc_sincronizacao s ON s.id = 1
              LEFT JOIN public.tbl_pacote_rtc p ON p.ativo
             LIMIT 1
            """;

    /**
     * Active rules come first, then the latest start date, then the higher priority; id_regra
     * makes the order fixed when all three tie.
     */
    private static final String SQL_REGRAS = """
            SELECT id_regra, codigo_regra, descricao, origem, ativo, prioridade,
                   id_produto, ncm, cest, codigo_anp, uf, crt, cfop, modelo_documento,
                   vigencia_inicio, vigencia_fim, tipo_tributacao,
                   cst_ibs_cbs, cclasstrib_ibs_cbs,
                   aliquota_ibs_uf, aliquota_ibs_municipio, aliquota_cbs,
                   versao_pacote
              FROM public.tbl_regra_tributaria_rtc
             ORDER BY ativo DESC, vigencia_inicio DESC, prioridade DESC, id_regra
            """;

    private static final String SQL_EMPRESA = """
            SELECT uf, tributacao,
                   coalesce(rtc_ativo, false) AS rtc_ativo
              FROM public.tbl_dadosdaempresa
             LIMIT 1
            """;

    /**
     * Only products with estatistica = 1 are diagnosed, the same filter the product search uses.
     */
    private static final String SQL_PRODUTOS = """
            SELECT id_produto, grupoproduto, codigofabricante, codigobarra,
                   ncm, cest, anp, cfop, cst_ibs_cbs, cclasstrib_ibs_cbs
              FROM public.tbl_produto
             WHERE estatistica = 1
             ORDER BY id_produto
            """;

    /**
     * Takes nine positional parameters, and buscarProduto binds them in this order. The id test is
     * guarded by IS NOT NULL so a non-numeric term, bound as NULL, matches by code, barcode or
     * case-insensitive description only. The CASE ranks an id match 0, an exact code or barcode
     * match 1 and a description match 2, so for the term 123 product id 123 wins over a product
     * whose barcode is 123.
     */
    private static final String SQL_BUSCAR_PRODUTO = """
            SELECT id_produto, grupoproduto, codigofabricante, codigobarra,
                   ncm, cest, anp, cfop, cst_ibs_cbs, cclasstrib_ibs_cbs
              FROM public.tbl_produto
             WHERE estatistica = 1
               AND (
                   (? IS NOT NULL AND id_produto = ?)
                   OR codigofabricante = ?
                   OR codigobarra = ?
                   OR grupoproduto ILIKE ?
               )
             ORDER BY CASE
                        WHEN (? IS NOT NULL AND id_produto = ?) THEN 0
                        WHEN codigofabricante = ? OR codigobarra = ? THEN 1
                        ELSE 2
                      END,
                      grupoproduto
             LIMIT 1
            """;

    /**
     * A null date means today. The three loads share one connection, and the summary counts come
     * from the loaded rule list, not from a separate query.
     */
    public Painel carregar(LocalDate hoje) throws Exception {
        LocalDate data = hoje == null ? LocalDate.now() : hoje;
        try (Connection c = new ConexaoBD().conexao_2) {
            ResumoBase base = carregarResumo(c);
            List<RegraView> regras = carregarRegras(c, data);
            List<PendenciaView> pendencias = carregarPendencias(c, data);
            // pendencias.size() counts diagnosis entries, not products: one product can add one
            // entry for model 55 and another for model 65.
            Resumo resumo = new Resumo(
                    base.ativa(), base.exigirRegra(), base.versao(), base.modo(), base.schema(), base.status(),
                    base.ultimaTentativa(), base.ultimoSucesso(), base.erro(),
                    contar(regras, "VIGENTE"), contar(regras, "FUTURA"), contar(regras, "VENCIDA"),
                    contar(regras, "INATIVA"), pendencias.size());
            return new Painel(resumo, regras, pendencias);
        }
    }

    /**
     * Returns one of four situations in this order: CADASTRO INCOMPLETO, AMBIGUA, SEM PARAMETRO or
     * COMPATIVEL. A product that cannot be found raises IllegalArgumentException instead.
     */
    public Simulacao simular(String pesquisaProduto, LocalDate dataEmissao, String modelo, String cfopInformado) throws Exception {
        LocalDate data = dataEmissao == null ? LocalDate.now() : dataEmissao;
        // Any model other than exactly "55", null included, is simulated as 65.
        String modeloNormalizado = "55".equals(modelo) ? "55" : "65";
        try (Connection c = new ConexaoBD().conexao_2) {
            EmpresaRtc empresa = carregarEmpresa(c);
            ProdutoRtc produto = buscarProduto(c, pesquisaProduto).orElseThrow(() -> new IllegalArgumentException(
                    "Produto nao encontrado. Informe ID, codigo, EAN ou parte da descricao."));
            // A CFOP typed by the user overrides the product's own CFOP only when it is non-blank
            // after trimming.
            String cfop = texto(cfopInformado) == null ? produto.cfop() : texto(cfopInformado);
            ContextoRegraTributariaRtc contexto = contexto(produto, empresa, modeloNormalizado, cfop, data);

            // The product's CST and cClassTrib are checked before any rule is loaded, so an
            // incomplete record never reaches the selector.
            if (!preenchido(produto.cst()) || !preenchido(produto.classificacao())) {
                return new Simulacao("CADASTRO INCOMPLETO", cabecalho(produto, contexto) + "\n"
                        + "Cadastro: CST " + exibir(produto.cst()) + " | cClassTrib " + exibir(produto.classificacao()) + "\n"
                        + "Preencha a classificacao tributaria do produto antes da emissao.");
            }

            // Only rules in force on the chosen date are passed to the selector, unlike the panel,
            // which lists all rules.
            List<RegraTributariaRtc> regras = new RegraTributariaRtcRepository(c).listarVigentes(data);
            Optional<RegraTributariaRtc> selecionada;
            try {
                selecionada = SeletorRegraTributariaRtc.selecionar(regras, contexto);
            } catch (IllegalStateException e) {
                return new Simulacao("AMBIGUA", cabecalho(produto, contexto) + "\n"
                        + "Existem regras com a mesma precedencia.\n" + e.getMessage());
            }

            if (selecionada.isEmpty()) {
                return new Simulacao("SEM PARAMETRO", cabecalho(produto, contexto) + "\n"
                        + "Nenhum parametro RTC vigente corresponde ao CST " + contexto.cstIbsCbs()
                        + " e cClassTrib " + contexto.classificacaoIbsCbs() + ".\n"
                        + "A emissao seria interrompida.");
            }

            RegraTributariaRtc r = selecionada.get();
            String mensagem = cabecalho(produto, contexto)
                    + "\nRegra selecionada: " + r.id() + " - " + r.descricao()
                    + "\nCadastro: CST " + exibir(produto.cst()) + " | cClassTrib " + exibir(produto.classificacao())
                    + "\nRegra: CST " + exibir(r.cstIbsCbs()) + " | cClassTrib " + exibir(r.classificacaoIbsCbs())
                    + "\nAliquotas: IBS UF " + decimal(r.aliquotaIbsUf())
                    + " | IBS Municipio " + decimal(r.aliquotaIbsMunicipio())
                    + " | CBS " + decimal(r.aliquotaCbs())
                    + "\nResultado: a emissao pode continuar.";
            return new Simulacao("COMPATIVEL", mensagem);
        }
    }

    /**
     * The company and the rules in force are loaded once and reused for every product row.
     * Products whose rule is found add nothing to the list.
     */
    private List<PendenciaView> carregarPendencias(Connection c, LocalDate data) throws SQLException {
        EmpresaRtc empresa = carregarEmpresa(c);
        List<RegraTributariaRtc> regras = new RegraTributariaRtcRepository(c).listarVigentes(data);
        List<PendenciaView> pendencias = new ArrayList<>();
        try (PreparedStatement ps = c.prepareStatement(SQL_PRODUTOS); ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                ProdutoRtc produto = produto(rs);
                // Each product is checked under both models because a rule can be limited to one
                // document model.
                diagnosticarProduto(pendencias, produto, empresa, regras, "55", data);
                diagnosticarProduto(pendencias, produto, empresa, regras, "65", data);
            }
        }
        return pendencias;
    }

    /**
     * Adds at most one entry for the given model, following the same order of checks as simular,
     * but always with the product's own CFOP.
     */
    private void diagnosticarProduto(List<PendenciaView> pendencias, ProdutoRtc produto, EmpresaRtc empresa,
                                     List<RegraTributariaRtc> regras, String modelo, LocalDate data) {
        ContextoRegraTributariaRtc contexto = contexto(produto, empresa, modelo, produto.cfop(), data);
        if (!preenchido(produto.cst()) || !preenchido(produto.classificacao())) {
            pendencias.add(new PendenciaView(produto.id(), produto.nome(), modelo, "CADASTRO INCOMPLETO",
                    "CST " + exibir(produto.cst()) + " | cClassTrib " + exibir(produto.classificacao())));
            return;
        }
        Optional<RegraTributariaRtc> selecionada;
        try {
            selecionada = SeletorRegraTributariaRtc.selecionar(regras, contexto);
        } catch (IllegalStateException e) {
            pendencias.add(new PendenciaView(produto.id(), produto.nome(), modelo, "REGRA AMBIGUA", e.getMessage()));
            return;
        }
        if (selecionada.isEmpty()) {
            pendencias.add(new PendenciaView(produto.id(), produto.nome(), modelo, "SEM PARAMETRO",
                    "CST " + produto.cst().trim() + " | cClassTrib " + produto.classificacao().trim()
                            + " | NCM " + exibir(produto.ncm()) + " | CFOP " + exibir(produto.cfop())));
        }
    }

    /**
     * With no company row the same defaults as the SQL coalesce are returned, so the panel shows
     * an inactive RTC and NUNCA_EXECUTADO.
     */
    private ResumoBase carregarResumo(Connection c) throws SQLException {
        try (PreparedStatement ps = c.prepareStatement(SQL_RESUMO); ResultSet rs = ps.executeQuery()) {
            if (!rs.next()) {
                return new ResumoBase(false, true, 0, null, null, "NUNCA_EXECUTADO", null, null, null);
            }
            return new ResumoBase(rs.getBoolean("rtc_ativo"), rs.getBoolean("rtc_exigir_regra"),
                    rs.getLong("versao_aplicada"), rs.getString("modo"), rs.getString("schema_version"),
                    rs.getString("status"), dataHora(rs.getTimestamp("ultima_tentativa")),
                    dataHora(rs.getTimestamp("ultimo_sucesso")), rs.getString("erro"));
        }
    }

    /**
     * Reads every rule, whether active or not. Each row must have vigencia_inicio, because it is
     * converted to a LocalDate with no null check, while a null vigencia_fim is shown as Sem fim.
     */
    private List<RegraView> carregarRegras(Connection c, LocalDate hoje) throws SQLException {
        List<RegraView> resultado = new ArrayList<>();
        try (PreparedStatement ps = c.prepareStatement(SQL_REGRAS); ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                LocalDate inicio = rs.getDate("vigencia_inicio").toLocalDate();
                Date fimData = rs.getDate("vigencia_fim");
                LocalDate fim = fimData == null ? null : fimData.toLocalDate();
                boolean ativa = rs.getBoolean("ativo");
                resultado.add(new RegraView(
                        rs.getLong("id_regra"), exibir(rs.getString("codigo_regra")), rs.getString("descricao"),
                        rs.getString("origem"), situacao(ativa, inicio, fim, hoje), rs.getInt("prioridade"),
                        exibir(rs.getString("modelo_documento")), escopo(rs), DATA.format(inicio),
                        fim == null ? "Sem fim" : DATA.format(fim), rs.getString("tipo_tributacao"),
                        rs.getString("cst_ibs_cbs"), rs.getString("cclasstrib_ibs_cbs"),
                        decimal(rs.getBigDecimal("aliquota_ibs_uf")), decimal(rs.getBigDecimal("aliquota_ibs_municipio")),
                        decimal(rs.getBigDecimal("aliquota_cbs")), objetoTexto(rs.getObject("versao_pacote"))));
            }
        }
        return resultado;
    }

    /**
     * With no company row, UF and CRT are null, and the context then has no values for those
     * filters.
     */
    private EmpresaRtc carregarEmpresa(Connection c) throws SQLException {
        try (PreparedStatement ps = c.prepareStatement(SQL_EMPRESA); ResultSet rs = ps.executeQuery()) {
            if (!rs.next()) {
                return new EmpresaRtc(null, null, false);
            }
            // O CRT corresponde ao indice de tributacao da empresa somado de um
            return new EmpresaRtc(texto(rs.getString("uf")), String.valueOf(1 + rs.getInt("tributacao")),
                    rs.getBoolean("rtc_ativo"));
        }
    }

    /**
     * A blank search term returns empty without a query, and simular turns that into the not-found
     * error.
     */
    private Optional<ProdutoRtc> buscarProduto(Connection c, String pesquisa) throws SQLException {
        String termo = texto(pesquisa);
        if (termo == null) {
            return Optional.empty();
        }
        // Non-numeric or out-of-range terms give null, which disables the id comparison in the
        // query.
        Integer id = inteiro(termo);
        try (PreparedStatement ps = c.prepareStatement(SQL_BUSCAR_PRODUTO)) {
            setInteger(ps, 1, id);
            setInteger(ps, 2, id);
            ps.setString(3, termo);
            ps.setString(4, termo);
            ps.setString(5, "%" + termo + "%");
            setInteger(ps, 6, id);
            setInteger(ps, 7, id);
            ps.setString(8, termo);
            ps.setString(9, termo);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? Optional.of(produto(rs)) : Optional.empty();
            }
        }
    }

    /**
     * Maps the ten columns shared by both product queries; grupoproduto serves as the display
     * name.
     */
    private static ProdutoRtc produto(ResultSet rs) throws SQLException {
        return new ProdutoRtc(rs.getInt("id_produto"), rs.getString("grupoproduto"),
                rs.getString("codigofabricante"), rs.getString("codigobarra"), rs.getString("ncm"),
                rs.getString("cest"), rs.getString("anp"), rs.getString("cfop"),
                rs.getString("cst_ibs_cbs"), rs.getString("cclasstrib_ibs_cbs"));
    }

    /**
     * Every text filter is trimmed and blank values become null. The model and date are passed
     * through as given, and UF and CRT come from the company.
     */
    private static ContextoRegraTributariaRtc contexto(ProdutoRtc produto, EmpresaRtc empresa,
                                                       String modelo, String cfop, LocalDate data) {
        return new ContextoRegraTributariaRtc(produto.id(), texto(produto.ncm()), texto(produto.cest()),
                texto(produto.anp()), empresa.uf(), empresa.crt(), texto(cfop), modelo,
                texto(produto.cst()), texto(produto.classificacao()), data);
    }

    /**
     * Uses the context's CFOP, so an override typed in simular shows in the header rather than the
     * product's CFOP.
     */
    private static String cabecalho(ProdutoRtc produto, ContextoRegraTributariaRtc c) {
        return "Produto: " + produto.id() + " - " + produto.nome()
                + "\nNCM " + exibir(produto.ncm()) + " | CFOP " + exibir(c.cfop())
                + " | Modelo " + c.modeloDocumento() + " | UF " + exibir(c.uf()) + " | CRT " + exibir(c.crt());
    }

    /**
     * The checks run in order, so an inactive rule is INATIVA even when out of its dates. The
     * bounds are inclusive: a rule ending on the reference date is still VIGENTE, and one starting
     * that day is not FUTURA.
     */
    static String situacao(boolean ativa, LocalDate inicio, LocalDate fim, LocalDate hoje) {
        if (!ativa) return "INATIVA";
        if (inicio.isAfter(hoje)) return "FUTURA";
        if (fim != null && fim.isBefore(hoje)) return "VENCIDA";
        return "VIGENTE";
    }

    /**
     * Joins each non-blank filter column as a name and value, for example NCM and UF give "NCM x |
     * UF y"; it falls back to "Geral" only when nothing was appended.
     */
    private static String escopo(ResultSet rs) throws SQLException {
        List<String> partes = new ArrayList<>();
        adicionar(partes, "Produto", objetoTexto(rs.getObject("id_produto")));
        adicionar(partes, "NCM", rs.getString("ncm"));
        adicionar(partes, "CEST", rs.getString("cest"));
        adicionar(partes, "ANP", rs.getString("codigo_anp"));
        adicionar(partes, "UF", rs.getString("uf"));
        adicionar(partes, "CRT", rs.getString("crt"));
        adicionar(partes, "CFOP", rs.getString("cfop"));
        return partes.isEmpty() ? "Geral" : String.join(" | ", partes);
    }

    private static void adicionar(List<String> partes, String nome, String valor) {
        if (preenchido(valor)) {
            partes.add(nome + " " + valor.trim());
        }
    }

    /**
     * Matches the exact situation strings produced by situacao.
     */
    private static long contar(List<RegraView> regras, String situacao) {
        return regras.stream().filter(r -> situacao.equals(r.situacao())).count();
    }

    /**
     * A missing timestamp is shown as Nunca; otherwise the format is day/month/year with hours and
     * minutes.
     */
    private static String dataHora(Timestamp valor) {
        return valor == null ? "Nunca" : DATA_HORA.format(valor.toLocalDateTime());
    }

    /**
     * stripTrailingZeros before toPlainString avoids scientific notation: 10.00 becomes "10%" and
     * 0.9000 becomes "0.9%". Null is shown as "-".
     */
    private static String decimal(BigDecimal valor) {
        return valor == null ? "-" : valor.stripTrailingZeros().toPlainString() + "%";
    }

    private static String objetoTexto(Object valor) {
        return valor == null ? "-" : valor.toString();
    }

    /**
     * Used for display only; matching uses texto, which yields null instead of this placeholder.
     */
    private static String exibir(String valor) {
        return preenchido(valor) ? valor.trim() : "Todos/nao informado";
    }

    private static String texto(String valor) {
        return preenchido(valor) ? valor.trim() : null;
    }

    private static boolean preenchido(String valor) {
        return valor != null && !valor.isBlank();
    }

    /**
     * Parsing "007" gives 7, while text or a value beyond int range gives null instead of an
     * exception.
     */
    private static Integer inteiro(String valor) {
        try {
            return Integer.valueOf(valor);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Binds a typed SQL NULL so that the query's "? IS NOT NULL" tests are false when no id was
     * given.
     */
    private static void setInteger(PreparedStatement ps, int indice, Integer valor) throws SQLException {
        if (valor == null) {
            ps.setNull(indice, java.sql.Types.INTEGER);
        } else {
            ps.setInt(indice, valor.intValue());
        }
    }

    /**
     * Everything the panel shows, built by carregar.
     */
    public record Painel(Resumo resumo, List<RegraView> regras, List<PendenciaView> pendencias) {}

    /**
     * The first nine values come from ResumoBase; the four rule counts and the pending-item count
     * are derived from the loaded lists.
     */
    public record Resumo(boolean ativa, boolean exigirRegra, long versao, String modo, String schema,
                         String status, String ultimaTentativa, String ultimoSucesso, String erro,
                         long regrasVigentes, long regrasFuturas, long regrasVencidas, long regrasInativas,
                         long pendencias) {}

    /**
     * Dates, rates and the scope are already formatted as display strings.
     */
    public record RegraView(long id, String codigo, String descricao, String origem, String situacao,
                            int prioridade, String modelo, String escopo, String inicio, String fim,
                            String tipo, String cst, String classificacao, String ibsUf,
                            String ibsMunicipio, String cbs, String versaoPacote) {}

    /**
     * tipo holds CADASTRO INCOMPLETO, REGRA AMBIGUA or SEM PARAMETRO, and modelo is 55 or 65.
     */
    public record PendenciaView(int idProduto, String produto, String modelo, String tipo, String detalhe) {}

    /**
     * situacao is one of the four outcomes of simular, and mensagem is the multi-line text shown
     * to the user.
     */
    public record Simulacao(String situacao, String mensagem) {}

    private record ResumoBase(boolean ativa, boolean exigirRegra, long versao, String modo, String schema,
                              String status, String ultimaTentativa, String ultimoSucesso, String erro) {}

    /**
     * crt is already the computed code string; ativa is read but not used by the diagnosis.
     */
    private record EmpresaRtc(String uf, String crt, boolean ativa) {}

    /**
     * nome holds grupoproduto, and cst and classificacao hold the IBS/CBS CST and cClassTrib as
     * stored, untrimmed.
     */
    private record ProdutoRtc(int id, String nome, String codigo, String ean, String ncm, String cest,
                              String anp, String cfop, String cst, String classificacao) {}
}
