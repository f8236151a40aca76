/*
 * Sets up test products, local tax rules and open orders in one database transaction so that RTC
 * emission can be run by hand in homologation. preparar first reads company and active-package
 * settings and checks them. It then plans six products from the package's current regular rules
 * and upserts them with stock and price. Where a product falls back to the complementary
 * classification it adds a local rule, then rechecks coverage against the reloaded rules, and
 * finally creates or resets one open order per default scenario. Any exception rolls everything
 * back, and the static SessaoAplicacao.idFunc is swapped for the chosen employee and restored in a
 * finally block. Later runs find the same products and orders again through fixed manufacturer
 * codes and the PREFIXO marker, so they update rather than duplicate.
 */
package pdv.painel.service;

import cadastro.cadastroProduto.dao.CadastroProdutoDAO;
import cadastro.cadastroProduto.model.ProdutoModel;

import conexao.ConexaoBD;

import core.carrinho.model.Carrinho;
import core.carrinho.model.ListProd;
import core.model.SessaoAplicacao;
import core.permissao.Modulos;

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
import java.sql.Types;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import pdv.painel.dao.PainelLadoVendaProdutoDAO;

/**
 * Prepara pedidos abertos para testar, na homologacao, a emissao
 * normal de NF-e e NFC-e com Reforma Tributaria do Consumo.
 *
 * <p>A preparacao nao emite nenhum documento. Depois que os pedidos ficam
 * abertos, a conclusao, o pagamento e a emissao continuam sendo executados
 * pela interface normal do sistema.</p>
 */
public final class PreparadorTesteNfHomologacaoService {

    public static final String COMANDO = "teste-nf-homologacao";
    /**
     * Marker written into the product characteristic, item observations, order observations and
     * local rule descriptions. localizarProdutos rejects a reserved code whose product does not
     * carry exactly this value. Orders and rules are found again by prefix match, so changing the
     * text leaves earlier test data unmatched.
     */
    public static final String PREFIXO = "[TESTE RTC HOMOLOGACAO]";

    /**
     * Used as the maximum stock of new products, as the floor enforced by garantirEstoque, and as
     * the current stock shown on each cart item.
     */
    private static final BigDecimal ESTOQUE_TESTE = new BigDecimal("1000");
    /**
     * Written as both the average cost and the last purchase cost of every test product's stock
     * row.
     */
    private static final BigDecimal CUSTO_TESTE = BigDecimal.ONE;
    /** Classificacao oficial complementar usada no produto de teste de livro. */
    private static final ClassificacaoOficialTeste CLASSIFICACAO_OFICIAL_LIVRO =
            new ClassificacaoOficialTeste(
                    "410",
                    "410008",
                    "49019900",
                    LocalDate.of(2026, 1, 1),
                    Set.of("55", "65"),
                    "IT 2025.002 v1.60 - tabela cClassTrib publicada em 23/06/2026",
                    "https://www.nfe.fazenda.gov.br/portal/listaConteudo.aspx?tipoConteudo=%2FNJarYc9nus%3D");

    /** Prepara produtos e pedidos no banco atual sem tentar nenhuma emissao. */
    public ResultadoPreparacao preparar() throws Exception {
        // Uses the system clock's current date; the package-private overload takes an explicit
        // date instead.
        return preparar(LocalDate.now());
    }

    /** Permite validar o preparador em data especifica sem alterar o relogio da maquina. */
    ResultadoPreparacao preparar(final LocalDate data) throws Exception {
        // Rejects a null date before any database work starts.
        Objects.requireNonNull(data, "Data da preparacao nao informada.");
        // The production check runs before a connection is opened, so a production setup fails
        // without touching the database.
        validarAmbienteFiscal(Modulos.isNOTAFISCAL());
        // Captured outside the try so the finally block can put the session employee back whatever
        // happens.
        final int idFuncionarioOriginal = SessaoAplicacao.idFunc;
        // try-with-resources closes the connection only after the commit or rollback below has
        // run.
        try (Connection conexao = new ConexaoBD().conexao_2) {
            // Every DAO below is built on this same connection, so all writes up to the commit
            // form a single transaction.
            conexao.setAutoCommit(false);
            try {
                final Configuracao configuracao = carregarConfiguracao(conexao);
                validarConfiguracao(configuracao, data);

                // Prefers the current session employee if that id exists, otherwise falls back to
                // the lowest id in the table.
                final int idFuncionario = localizarFuncionario(conexao, idFuncionarioOriginal);
                // Set globally because cancelarPedidosDuplicados reads SessaoAplicacao.idFunc as
                // the employee recorded on cancelled duplicates.
                SessaoAplicacao.idFunc = idFuncionario;

                final RegraTributariaRtcRepository repository =
                        new RegraTributariaRtcRepository(conexao);
                // First snapshot of current rules, used only for planning; it is replaced after
                // local rules are written.
                List<RegraTributariaRtc> regrasVigentes = repository.listarVigentes(data);
                // validarConfiguracao has already rejected a null package version, so unboxing it
                // to long here has a value.
                final Set<Long> idsPacote =
                        carregarIdsRegrasPacote(conexao, configuracao.versaoPacote(), data);
                final Map<PapelProduto, ProdutoPlanejado> produtosPlanejados =
                        planejarProdutos(configuracao, regrasVigentes, idsPacote, data);
                final Map<PapelProduto, ProdutoPreparado> produtos =
                        prepararProdutos(conexao, produtosPlanejados, idFuncionario, configuracao.crt());
                // Must run after prepararProdutos, because the local rules reference the product
                // ids returned by it.
                prepararRegrasLocaisOficiais(conexao, produtos);
                // Reloaded so that the coverage check sees the local rules just inserted or
                // reactivated; with the old list, LIVRO fallback products would be reported as
                // uncovered.
                regrasVigentes = repository.listarVigentes(data);
                // Throws before any order is written if a product is uncovered, or if the
                // negative-test product unexpectedly has coverage.
                validarCoberturaDosProdutos(produtos, regrasVigentes, idsPacote, configuracao, data);

                // Orders are built last, once every product and rule is in place and validated.
                final List<PedidoPreparado> pedidos = prepararPedidos(conexao, produtos);
                conexao.commit();
                return new ResultadoPreparacao(
                        configuracao.versaoPacote(),
                        configuracao.modoPacote(),
                        data,
                        produtos.size(),
                        pedidos);
            } catch (final Exception erro) {
                // Undoes every product, rule, stock and order change of this run, then rethrows
                // the original exception unchanged.
                conexao.rollback();
                throw erro;
            } finally {
                // Restores the session employee even when the commit, the rollback or any step
                // fails.
                SessaoAplicacao.idFunc = idFuncionarioOriginal;
            }
        }
    }

    /** Preparacao sem efeito fiscal permanece mutuamente exclusiva com o ambiente de producao. */
    static void validarAmbienteFiscal(final boolean modoProducao) {
        // preparar passes Modulos.isNOTAFISCAL() here; when it reports true the run stops with an
        // exception.
        if (modoProducao) {
            throw new IllegalStateException(
                    "Preparacao bloqueada: o ambiente fiscal esta em PRODUCAO. "
                            + "Desative o modulo NOTA FISCAL para usar a homologacao.");
        }
    }

    /**
     * Checks run in a fixed order and the first failing one determines the message. A null
     * configuration raises NullPointerException rather than IllegalStateException.
     */
    static void validarConfiguracao(final Configuracao configuracao, final LocalDate data) {
        Objects.requireNonNull(configuracao, "Configuracao fiscal nao informada.");
        if (!configuracao.rtcAtivo()) {
            throw new IllegalStateException(
                    "Preparacao bloqueada: a RTC nao esta ativa em Dados da empresa.");
        }
        if (!configuracao.exigirRegra()) {
            throw new IllegalStateException(
                    "Preparacao bloqueada: a opcao de exigir regra RTC esta desativada.");
        }
        if (configuracao.versaoPacote() == null) {
            throw new IllegalStateException(
                    "Preparacao bloqueada: nao existe pacote RTC ativo neste banco.");
        }
        // modoPacote was trimmed and upper-cased when loaded, so lowercase or padded text in the
        // database still matches.
        if (!"HOMOLOGACAO".equals(configuracao.modoPacote())) {
            throw new IllegalStateException(
                    "Preparacao bloqueada: o pacote RTC ativo nao e de HOMOLOGACAO.");
        }
        // A package starting on the preparation date passes; one starting the next day, or with no
        // start date, blocks the run.
        if (configuracao.vigenciaInicio() == null
                || configuracao.vigenciaInicio().isAfter(data)) {
            throw new IllegalStateException(
                    "Preparacao bloqueada: o pacote RTC ainda nao esta vigente em " + data + ".");
        }
        // Blank UF or CRT counts as missing, through the same vazio helper used for rule scope
        // matching.
        if (vazio(configuracao.uf()) || vazio(configuracao.crt())) {
            throw new IllegalStateException(
                    "Preparacao bloqueada: UF/CRT da empresa nao estao configurados.");
        }
    }

    /**
     * Eight scenarios: numbers 1 to 4 use model "55" and 5 to 8 use model "65". Scenarios 4 and 8
     * are the blocking cases and use the SEM_COBERTURA and SEM_CLASSIFICACAO products. The number
     * feeds marcador, which is how open orders from earlier runs are found. Renumbering therefore
     * leaves old orders open and creates new ones. Negative ajuste values go into each item's
     * discount/surcharge field; for example, scenario 3 is 2 units at 10.00 with -2.00.
     */
    public static List<Cenario> cenariosPadrao() {
        return List.of(
                new Cenario(1, "55", "NF-e simples", Expectativa.AUTORIZAR,
                        List.of(new ItemCenario(PapelProduto.NFE_A, 1, BigDecimal.ZERO)),
                        "Selecione um cliente de homologacao e emita pela rotina NF-e."),
                new Cenario(2, "55", "NF-e com duas classificacoes RTC",
                        Expectativa.AUTORIZAR,
                        List.of(
                                new ItemCenario(PapelProduto.NFE_A, 1, BigDecimal.ZERO),
                                new ItemCenario(PapelProduto.NFE_B, 1, BigDecimal.ZERO)),
                        "Confirme no XML as classificacoes RTC distintas."),
                new Cenario(3, "55", "NF-e com desconto e frete",
                        Expectativa.AUTORIZAR,
                        List.of(new ItemCenario(PapelProduto.NFE_A, 2, new BigDecimal("-2.00"))),
                        "O desconto ja esta no pedido; informe o frete manualmente na tela da NF-e."),
                new Cenario(4, "55", "NF-e sem cobertura no pacote RTC",
                        Expectativa.BLOQUEAR,
                        List.of(new ItemCenario(PapelProduto.SEM_COBERTURA, 1, BigDecimal.ZERO)),
                        "A emissao deve parar antes da assinatura por falta de parametro RTC."),
                new Cenario(5, "65", "NFC-e simples", Expectativa.AUTORIZAR,
                        List.of(new ItemCenario(PapelProduto.NFCE_A, 1, BigDecimal.ZERO)),
                        "Finalize manualmente pelo fluxo NFC-e."),
                new Cenario(6, "65", "NFC-e com varios itens", Expectativa.AUTORIZAR,
                        List.of(
                                new ItemCenario(PapelProduto.NFCE_A, 2, BigDecimal.ZERO),
                                new ItemCenario(PapelProduto.NFCE_B, 1, BigDecimal.ZERO)),
                        "Confirme os totais e os grupos RTC de todos os itens."),
                new Cenario(7, "65", "NFC-e com desconto", Expectativa.AUTORIZAR,
                        List.of(new ItemCenario(PapelProduto.NFCE_A, 2, new BigDecimal("-1.00"))),
                        "Confirme desconto, base RTC e total da NFC-e."),
                new Cenario(8, "65", "NFC-e com classificacao ausente",
                        Expectativa.BLOQUEAR,
                        List.of(new ItemCenario(PapelProduto.SEM_CLASSIFICACAO, 1, BigDecimal.ZERO)),
                        "A emissao deve parar antes da assinatura e indicar cadastro incompleto."));
    }

    /**
     * crt is derived as 1 + tributacao rendered as text, so tributacao 0 gives "1". The LEFT JOIN
     * on p.ativo still returns the company row when no package is active, leaving versao, modo and
     * vigencia_inicio null. rtc_ativo defaults to false when null and rtc_exigir_regra to true.
     */
    private Configuracao carregarConfiguracao(final Connection conexao) throws SQLException {
        final String sql = """
                SELECT upper(trim(d.uf)) AS uf,
                       (1 + d.tributacao)::text AS crt,
                       coalesce(d.rtc_ativo, false) AS rtc_ativo,
                       coalesce(d.rtc_exigir_regra, true) AS rtc_exigir_regra,
                       p.versao,
                       p.modo,
                       p.vigencia_inicio
                  FROM public.tbl_dadosdaempresa d
                  LEFT JOIN public.tbl_pacote_rtc p ON p.ativo
                 LIMIT 1
                """;
        try (PreparedStatement ps = conexao.prepareStatement(sql);
             ResultSet rs = ps.executeQuery()) {
            // No company row at all stops preparation here; other missing values are left for
            // validarConfiguracao.
            if (!rs.next()) {
                throw new IllegalStateException(
                        "Preparacao bloqueada: Dados da empresa nao foram encontrados.");
            }
            // getObject is checked first because getLong returns 0 for SQL NULL, which would look
            // like a real version.
            final Long versao = rs.getObject("versao") == null
                    ? null
                    : rs.getLong("versao");
            // Kept nullable so validarConfiguracao can block on a missing start date.
            final Date vigencia = rs.getDate("vigencia_inicio");
            return new Configuracao(
                    rs.getString("uf"),
                    rs.getString("crt"),
                    rs.getBoolean("rtc_ativo"),
                    rs.getBoolean("rtc_exigir_regra"),
                    versao,
                    normalizar(rs.getString("modo")),
                    vigencia == null ? null : vigencia.toLocalDate());
        }
    }

    /**
     * Returns ids of active SERVIDOR rules of the given package version whose validity covers the
     * date. Start and end are inclusive, and a null end means open-ended. LOCAL rules never enter
     * this set, and an empty result throws instead of returning an empty set.
     */
    private Set<Long> carregarIdsRegrasPacote(
            final Connection conexao,
            final long versaoPacote,
            final LocalDate data) throws SQLException {
        final String sql = """
                SELECT id_regra
                  FROM public.tbl_regra_tributaria_rtc
                 WHERE ativo
                   AND origem = 'SERVIDOR'
                   AND versao_pacote = ?
                   AND vigencia_inicio <= ?
                   AND (vigencia_fim IS NULL OR vigencia_fim >= ?)
                """;
        final Set<Long> ids = new HashSet<>();
        try (PreparedStatement ps = conexao.prepareStatement(sql)) {
            ps.setLong(1, versaoPacote);
            // The same date is bound to both the start and end comparisons.
            ps.setDate(2, Date.valueOf(data));
            ps.setDate(3, Date.valueOf(data));
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    ids.add(rs.getLong(1));
                }
            }
        }
        if (ids.isEmpty()) {
            throw new IllegalStateException(
                    "Preparacao bloqueada: o pacote RTC ativo nao possui regras vigentes.");
        }
        return ids;
    }

    /**
     * Builds exactly the six entries of PapelProduto, keyed in enum order. The A products take the
     * first applicable classification of each model, which is the most specific and
     * highest-priority one. The B products take a second classification or the complementary
     * fallback. SEM_COBERTURA borrows the NF-e base's NCM, CEST, ANP and CFOP but gets a reserved
     * unused CST and classification. SEM_CLASSIFICACAO gets none at all.
     */
    private Map<PapelProduto, ProdutoPlanejado> planejarProdutos(
            final Configuracao configuracao,
            final List<RegraTributariaRtc> regrasVigentes,
            final Set<Long> idsPacote,
            final LocalDate data) {
        final List<RegraAplicavel> nfe = regrasAplicaveis(
                "55", configuracao, regrasVigentes, idsPacote, data);
        final List<RegraAplicavel> nfce = regrasAplicaveis(
                "65", configuracao, regrasVigentes, idsPacote, data);
        // These checks make the get(0) calls below valid; without them an empty list would raise
        // IndexOutOfBoundsException.
        exigirAoMenosUmaClassificacao("NF-e", nfe);
        exigirAoMenosUmaClassificacao("NFC-e", nfce);
        // Computed over all current rules of any origin, not just package ids, so the reserved
        // pair collides with no rule the selector could pick.
        final Classificacao semCobertura = classificacaoSemCobertura(regrasVigentes);

        final RegraAplicavel baseNfe = nfe.get(0);
        final RegraAplicavel baseNfce = nfce.get(0);
        final Map<PapelProduto, ProdutoPlanejado> produtos = new EnumMap<>(PapelProduto.class);
        produtos.put(PapelProduto.NFE_A, produto(
                PapelProduto.NFE_A, "RTC HML NFE CLASSIFICACAO A",
                new BigDecimal("10.00"), baseNfe));
        produtos.put(PapelProduto.NFE_B, produtoAlternativo(
                PapelProduto.NFE_B, "RTC HML NFE CLASSIFICACAO B",
                new BigDecimal("15.00"), "55", nfe, baseNfe));
        produtos.put(PapelProduto.NFCE_A, produto(
                PapelProduto.NFCE_A, "RTC HML NFCE CLASSIFICACAO A",
                new BigDecimal("8.00"), baseNfce));
        produtos.put(PapelProduto.NFCE_B, produtoAlternativo(
                PapelProduto.NFCE_B, "RTC HML NFCE CLASSIFICACAO B",
                new BigDecimal("12.00"), "65", nfce, baseNfce));
        // regraLocalOficial is false, so no local rule is created for this product and it is
        // expected to stay uncovered.
        produtos.put(PapelProduto.SEM_COBERTURA, new ProdutoPlanejado(
                PapelProduto.SEM_COBERTURA, "RTC HML SEM COBERTURA",
                new BigDecimal("6.00"),
                valorOu(baseNfe.contexto().ncm(), "00000000"), baseNfe.contexto().cest(),
                baseNfe.contexto().codigoAnp(),
                valorOu(baseNfe.contexto().cfop(), "5102"), semCobertura.cst(),
                semCobertura.classificacao(), "55", false));
        // Null CST and classification are written as SQL NULL by atualizarProduto, so the product
        // is left with no RTC classification at all.
        produtos.put(PapelProduto.SEM_CLASSIFICACAO, new ProdutoPlanejado(
                PapelProduto.SEM_CLASSIFICACAO, "RTC HML SEM CLASSIFICACAO",
                new BigDecimal("5.00"),
                valorOu(baseNfce.contexto().ncm(), "00000000"), baseNfce.contexto().cest(),
                baseNfce.contexto().codigoAnp(),
                valorOu(baseNfce.contexto().cfop(), "5102"), null, null, "65", false));
        return produtos;
    }

    /**
     * Keeps package rules that are REGULAR, not tied to a product, and whose UF, CRT and model are
     * blank or equal to the company's or the given model. For each kept rule it builds a context
     * from the rule's own scope and runs the real selector over all current rules. The candidate
     * counts only if the selector's pick is itself a package rule; the pick may differ from the
     * candidate. Results are grouped by CST plus classification.
     */
    private List<RegraAplicavel> regrasAplicaveis(
            final String modelo,
            final Configuracao configuracao,
            final List<RegraTributariaRtc> regrasVigentes,
            final Set<Long> idsPacote,
            final LocalDate data) {
        final Map<Classificacao, RegraAplicavel> porClassificacao = new LinkedHashMap<>();
        regrasVigentes.stream()
                .filter(regra -> idsPacote.contains(regra.id()))
                .filter(regra -> regra.tipoTributacao()
                        == RegraTributariaRtc.TipoTributacao.REGULAR)
                .filter(regra -> regra.escopo().idProduto() == null)
                .filter(regra -> genericoOuIgual(regra.escopo().uf(), configuracao.uf()))
                .filter(regra -> genericoOuIgual(regra.escopo().crt(), configuracao.crt()))
                .filter(regra -> genericoOuIgual(regra.escopo().modeloDocumento(), modelo))
                .sorted(Comparator.<RegraTributariaRtc>comparingInt(
                                regra -> especificidade(regra.escopo()))
                        .thenComparingInt(RegraTributariaRtc::prioridade).reversed())
                .forEach(regra -> {
                    final ContextoRegraTributariaRtc contexto =
                            contextoPara(regra, configuracao, modelo, data);
                    final Optional<RegraTributariaRtc> selecionada;
                    try {
                        // Runs against every current rule, including LOCAL ones, so a more
                        // specific local rule can win over the package candidate.
                        selecionada = SeletorRegraTributariaRtc.selecionar(
                                regrasVigentes, contexto);
                    } catch (final IllegalStateException regrasAmbiguas) {
                        // Candidatos ambiguos no servidor nao podem virar um
                        // produto aparentemente coberto. A preparacao continua
                        // com as demais classificacoes e a cobertura final
                        // reavalia todo o banco depois desta gravacao.
                        return;
                    }
                    // A pick outside the package, such as a local rule, is dropped so that planned
                    // products rely only on package coverage.
                    if (selecionada.isEmpty()
                            || !idsPacote.contains(selecionada.get().id())) {
                        return;
                    }
                    final RegraTributariaRtc efetiva = selecionada.get();
                    final Classificacao classificacao = new Classificacao(
                            efetiva.cstIbsCbs(),
                            efetiva.classificacaoIbsCbs());
                    // putIfAbsent keeps the first rule reached for each classification, which
                    // under the sort order is the most specific and highest-priority one; the
                    // LinkedHashMap preserves that order in the returned list.
                    porClassificacao.putIfAbsent(
                            classificacao,
                            new RegraAplicavel(efetiva, contexto));
                });
        return new ArrayList<>(porClassificacao.values());
    }

    /**
     * The product id is null because the product does not exist yet. A blank NCM in the scope
     * becomes "00000000" and a blank CFOP becomes "5102", while UF and CRT come from the company.
     * CST and classification are copied from the rule itself, so the context carries the same
     * values as its candidate.
     */
    private ContextoRegraTributariaRtc contextoPara(
            final RegraTributariaRtc regra,
            final Configuracao configuracao,
            final String modelo,
            final LocalDate data) {
        final RegraTributariaRtc.Escopo escopo = regra.escopo();
        return new ContextoRegraTributariaRtc(
                null,
                valorOu(escopo.ncm(), "00000000"),
                escopo.cest(),
                escopo.codigoAnp(),
                configuracao.uf(),
                configuracao.crt(),
                valorOu(escopo.cfop(), "5102"),
                modelo,
                regra.cstIbsCbs(),
                regra.classificacaoIbsCbs(),
                data);
    }

    private void exigirAoMenosUmaClassificacao(
            final String documento,
            final List<RegraAplicavel> regras) {
        // Empty means no regular package classification survived filtering and selection for the
        // given document.
        if (regras.isEmpty()) {
            throw new IllegalStateException(
                    "Preparacao bloqueada: e necessaria ao menos uma classificacao RTC regular e "
                            + "vigente para " + documento + ".");
        }
    }

    /** Classificacao usada apenas quando o pacote normal nao oferece segunda opcao. */
    static ClassificacaoOficialTeste classificacaoOficialComplementar() {
        // Returns the single shared constant; produtoAlternativo and the local rule SQL both read
        // from it.
        return CLASSIFICACAO_OFICIAL_LIVRO;
    }

    /**
     * When the model has a second distinct classification, it is used like any package product.
     * Otherwise the product is renamed with " - LIVRO" and takes its NCM, CST and classification
     * from the complementary constant, keeping the base CFOP and clearing CEST and ANP. That
     * fallback sets regraLocalOficial, which makes prepararRegrasLocaisOficiais create a rule
     * scoped to this product.
     */
    private ProdutoPlanejado produtoAlternativo(
            final PapelProduto papel,
            final String nome,
            final BigDecimal preco,
            final String modelo,
            final List<RegraAplicavel> regras,
            final RegraAplicavel base) {
        if (regras.size() > 1) {
            return produto(papel, nome, preco, regras.get(1));
        }
        final ClassificacaoOficialTeste oficial = classificacaoOficialComplementar();
        // Both models passed by planejarProdutos, "55" and "65", are in the constant's model set.
        if (!oficial.modelos().contains(modelo)) {
            throw new IllegalStateException(
                    "A classificacao oficial complementar nao permite o modelo " + modelo + ".");
        }
        return new ProdutoPlanejado(
                papel, nome + " - LIVRO", preco,
                oficial.ncm(), null, null,
                valorOu(base.contexto().cfop(), "5102"),
                oficial.cst(), oficial.cClassTrib(), modelo, true);
    }

    /**
     * Tries up to 100 candidates from 999 down to 900 and returns the first CST/classification
     * pair that no current rule uses. For example, 999 gives ("999", "999999"); if that exists,
     * 998 gives ("998", "998999"). When every candidate is taken it throws.
     */
    private Classificacao classificacaoSemCobertura(
            final List<RegraTributariaRtc> regrasVigentes) {
        final Set<Classificacao> existentes = new HashSet<>();
        for (final RegraTributariaRtc regra : regrasVigentes) {
            existentes.add(new Classificacao(
                    regra.cstIbsCbs(), regra.classificacaoIbsCbs()));
        }
        for (int numero = 999; numero >= 900; numero--) {
            final String cst = String.format(Locale.ROOT, "%03d", numero);
            final String classificacao =
                    String.format(Locale.ROOT, "%06d", numero * 1000 + 999);
            final Classificacao candidata = new Classificacao(cst, classificacao);
            if (!existentes.contains(candidata)) {
                return candidata;
            }
        }
        throw new IllegalStateException(
                "Nao foi possivel reservar uma classificacao RTC sem cobertura para o teste.");
    }

    /**
     * Takes the model from the context, which contextoPara filled with the model being planned, so
     * the product's model matches the rule it was planned from.
     */
    private ProdutoPlanejado produto(
            final PapelProduto papel,
            final String nome,
            final BigDecimal preco,
            final RegraAplicavel regra) {
        final ContextoRegraTributariaRtc contexto = regra.contexto();
        return new ProdutoPlanejado(
                papel, nome, preco,
                valorOu(contexto.ncm(), "00000000"), contexto.cest(), contexto.codigoAnp(),
                valorOu(contexto.cfop(), "5102"), regra.regra().cstIbsCbs(),
                regra.regra().classificacaoIbsCbs(), contexto.modeloDocumento(), false);
    }

    /**
     * Products are processed in enum order. Existing rows with the reserved code are locked; with
     * none, a new product is saved through the DAO, otherwise the first row is kept and the rest
     * deactivated. Every product then goes through the same update, stock and default-price steps.
     */
    private Map<PapelProduto, ProdutoPreparado> prepararProdutos(
            final Connection conexao,
            final Map<PapelProduto, ProdutoPlanejado> planejados,
            final int idFuncionario,
            final String crt) throws Exception {
        final CadastroProdutoDAO produtoDao = new CadastroProdutoDAO(conexao);
        final Map<PapelProduto, ProdutoPreparado> preparados = new EnumMap<>(PapelProduto.class);
        for (final ProdutoPlanejado planejado : planejados.values()) {
            final List<Integer> ids = localizarProdutos(conexao, planejado.papel().codigo());
            final Integer idProduto;
            if (ids.isEmpty()) {
                final ProdutoModel model = novoProduto(planejado, idFuncionario, crt);
                idProduto = produtoDao.salvarProduto(model);
                model.setIdProduto(idProduto);
            } else {
                // The first id is the one with the highest estatistica, then the lowest id,
                // following localizarProdutos' ORDER BY.
                idProduto = ids.get(0);
                inativarDuplicados(conexao, ids.subList(1, ids.size()));
            }
            // Also runs for freshly inserted products, so both paths end with identical columns,
            // including tributo_ok, which novoProduto does not set.
            atualizarProduto(conexao, idProduto, planejado, idFuncionario, crt);
            garantirEstoque(conexao, idProduto);
            produtoDao.garantirPrecoPadrao(idProduto, planejado.preco());
            preparados.put(planejado.papel(), new ProdutoPreparado(idProduto, planejado));
        }
        return preparados;
    }

    /**
     * Cria regra local apenas para os produtos que usam a classificacao
     * oficial complementar. As regras locais antigas com o marcador deste
     * fluxo sao inativadas antes da nova cobertura.
     */
    private void prepararRegrasLocaisOficiais(
            final Connection conexao,
            final Map<PapelProduto, ProdutoPreparado> produtos) throws SQLException {
        // All LOCAL rules whose description starts with this prefix are deactivated first. A
        // product that no longer uses the fallback therefore loses its old rule, while current
        // fallback products get theirs reactivated by the update below.
        final String prefixoRegra = PREFIXO + " REGRA OFICIAL ";
        try (PreparedStatement ps = conexao.prepareStatement("""
                UPDATE public.tbl_regra_tributaria_rtc
                   SET ativo = false,
                       atualizado_em = now()
                 WHERE origem = 'LOCAL'
                   AND descricao LIKE ?
                """)) {
            ps.setString(1, prefixoRegra + "%");
            ps.executeUpdate();
        }
        for (final ProdutoPreparado produto : produtos.values()) {
            if (!produto.plano().regraLocalOficial()) {
                continue;
            }
            final String descricao = prefixoRegra + produto.plano().papel().codigo();
            // Updates first and inserts only when no row matched origin, product id and
            // description, so reruns reuse one rule row per product.
            if (atualizarRegraLocalOficial(conexao, produto, descricao) == 0) {
                inserirRegraLocalOficial(conexao, produto, descricao);
            }
        }
    }

    /**
     * Reactivates and fully resets the product's local rule. It sets priority 1000, the constant's
     * start date with no end, REGULAR taxation, zero IBS/CBS rates and null deferral and IS
     * fields. The returned row count tells the caller whether an insert is needed.
     */
    private int atualizarRegraLocalOficial(
            final Connection conexao,
            final ProdutoPreparado produto,
            final String descricao) throws SQLException {
        final String sql = """
                UPDATE public.tbl_regra_tributaria_rtc
                   SET ativo = true,
                       prioridade = 1000,
                       modelo_documento = ?,
                       vigencia_inicio = ?,
                       vigencia_fim = NULL,
                       tipo_tributacao = 'REGULAR',
                       grupo_monofasico = NULL,
                       modo_base = 'VALOR_OPERACAO',
                       cst_ibs_cbs = ?,
                       cclasstrib_ibs_cbs = ?,
                       aliquota_ibs_uf = 0,
                       aliquota_ibs_municipio = 0,
                       aliquota_cbs = 0,
                       aliquota_ad_rem_ibs = NULL,
                       aliquota_ad_rem_cbs = NULL,
                       percentual_diferimento_ibs = NULL,
                       percentual_diferimento_cbs = NULL,
                       cst_is = NULL,
                       cclasstrib_is = NULL,
                       aliquota_is = NULL,
                       atualizado_em = now()
                 WHERE origem = 'LOCAL'
                   AND id_produto = ?
                   AND descricao = ?
                """;
        try (PreparedStatement ps = conexao.prepareStatement(sql)) {
            final ProdutoPlanejado plano = produto.plano();
            ps.setString(1, plano.modelo());
            ps.setDate(2, Date.valueOf(CLASSIFICACAO_OFICIAL_LIVRO.vigenciaInicio()));
            ps.setString(3, plano.cstRtc());
            ps.setString(4, plano.classificacaoRtc());
            ps.setInt(5, produto.idProduto());
            ps.setString(6, descricao);
            return ps.executeUpdate();
        }
    }

    /**
     * Columns not listed are left to table defaults. Priority 1000, origin and rates match what
     * the update path writes, so both paths yield the same coverage.
     */
    private void inserirRegraLocalOficial(
            final Connection conexao,
            final ProdutoPreparado produto,
            final String descricao) throws SQLException {
        final String sql = """
                INSERT INTO public.tbl_regra_tributaria_rtc (
                    descricao, ativo, prioridade, origem, id_produto,
                    modelo_documento, vigencia_inicio, tipo_tributacao,
                    modo_base, cst_ibs_cbs, cclasstrib_ibs_cbs,
                    aliquota_ibs_uf, aliquota_ibs_municipio, aliquota_cbs
                ) VALUES (
                    ?, true, 1000, 'LOCAL', ?, ?, ?, 'REGULAR',
                    'VALOR_OPERACAO', ?, ?, 0, 0, 0
                )
                """;
        try (PreparedStatement ps = conexao.prepareStatement(sql)) {
            final ProdutoPlanejado plano = produto.plano();
            ps.setString(1, descricao);
            ps.setInt(2, produto.idProduto());
            ps.setString(3, plano.modelo());
            ps.setDate(4, Date.valueOf(CLASSIFICACAO_OFICIAL_LIVRO.vigenciaInicio()));
            ps.setString(5, plano.cstRtc());
            ps.setString(6, plano.classificacaoRtc());
            ps.executeUpdate();
        }
    }

    /**
     * Builds the complete model that the DAO inserts. Most numeric fields are zero, the reserved
     * code goes into codigoFabricante and PREFIXO into the characteristic field that
     * localizarProdutos checks. PIS, COFINS and IPI groups are set to "99" with zero rates.
     */
    private ProdutoModel novoProduto(
            final ProdutoPlanejado planejado,
            final int idFuncionario,
            final String crt) {
        final BigDecimal zero = BigDecimal.ZERO;
        final ProdutoModel produto = new ProdutoModel();
        produto.setAnp(planejado.codigoAnp());
        produto.setDescAnp("");
        produto.setCozinha(0);
        produto.setQuantAtacado(zero);
        produto.setPrecoAtacado(zero);
        produto.setProduto(planejado.nome());
        produto.setUcom("UN");
        produto.setCaracteristicaProduto(PREFIXO);
        produto.setCodigoFabricante(planejado.papel().codigo());
        produto.setCodigoBarra("SEM GTIN");
        produto.setAplicacao("BATERIA MANUAL NF-E/NFC-E EM HOMOLOGACAO");
        produto.setInfNutricional("");
        produto.setFabricante("FABRICANTE TESTE");
        produto.setPreco(planejado.preco());
        produto.setNcm(planejado.ncm());
        produto.setCest(planejado.cest());
        produto.setCfop(planejado.cfop());
        produto.setOrigem(0);
        produto.setEstatistica(1);
        produto.setLocalizacao("TESTE RTC");
        produto.setValidade(30);
        produto.setTipoArmazenamento("");
        produto.setPesoLiquido(zero);
        produto.setPesoBruto(zero);
        produto.setComprimento(zero);
        produto.setAltura(zero);
        produto.setLargura(zero);
        produto.setIdGrupo(1);
        produto.setIdCategoria(1);
        produto.setEstMin(zero);
        produto.setEstMax(ESTOQUE_TESTE);
        produto.setComissao(zero);
        produto.setMargem(zero);
        produto.setIdFuncionario(idFuncionario);
        produto.setIdFornecedor(null);
        produto.setLote(0);
        produto.setBalanca(0);
        produto.setTipoLorlanex(0);
        produto.setClasseLorlanex(0);
        produto.setAtacado(0);
        produto.setCodAnvisa("");
        // The ICMS CST depends on the company CRT and on whether the product uses the
        // complementary fallback; atualizarProduto recomputes it the same way.
        produto.setCst(cstIcms(crt, planejado.regraLocalOficial()));
        produto.setIcmsAliq(zero);
        produto.setIcmsAliqCred(zero);
        produto.setIcmsModBc(0);
        produto.setIcmsRedBc(zero);
        produto.setIcmsAliqSt(zero);
        produto.setIcmsModBcSt(0);
        produto.setIcmsRedBcSt(zero);
        produto.setIcmsTaxaRedBc(zero);
        produto.setIcmsMvaSt(zero);
        produto.setGrupoPis("99");
        produto.setPisAliq(zero);
        produto.setPisAliqReais(zero);
        produto.setGrupoCofins("99");
        produto.setCofinsAliq(zero);
        produto.setCofinsAliqReais(zero);
        produto.setGrupoIpi("99");
        produto.setIpiAliq(zero);
        produto.setIpiAliqReais(zero);
        produto.setTxServico(false);
        produto.setCbenef(null);
        produto.setCstIbsCbs(planejado.cstRtc());
        produto.setCclassTribIbsCbs(planejado.classificacaoRtc());
        produto.setQuantidade(ESTOQUE_TESTE);
        produto.setCustoMedio(CUSTO_TESTE);
        return produto;
    }

    /** Define o CST ICMS conforme o CRT da empresa e a imunidade do produto. */
    static String cstIcms(final String crt, final boolean produtoImune) {
        if (produtoImune) {
            return "1".equals(crt) ? "300" : "40";
        }
        return "1".equals(crt) ? "102" : "40";
    }

    /**
     * Locks every product row carrying the reserved code until commit or rollback. A single row
     * without PREFIXO stops the run, even if test rows with that code also exist. Rows with
     * estatistica 1 come before deactivated ones, and ties are broken by lowest id.
     */
    private List<Integer> localizarProdutos(
            final Connection conexao,
            final String codigo) throws SQLException {
        final String sql = """
                SELECT id_produto, caracteristicaproduto
                  FROM public.tbl_produto
                 WHERE codigofabricante = ?
                 ORDER BY estatistica DESC, id_produto
                 FOR UPDATE
                """;
        final List<Integer> ids = new ArrayList<>();
        try (PreparedStatement ps = conexao.prepareStatement(sql)) {
            ps.setString(1, codigo);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    if (!PREFIXO.equals(rs.getString("caracteristicaproduto"))) {
                        throw new IllegalStateException(
                                "Preparacao bloqueada: o codigo reservado " + codigo
                                        + " ja pertence a um produto que nao e de teste.");
                    }
                    ids.add(rs.getInt(1));
                }
            }
        }
        return ids;
    }

    /**
     * Overwrites the test columns of an existing or just-created product. The placeholder order
     * must match the running index i exactly, and the nullable values go through setString so they
     * are written as SQL NULL.
     */
    private void atualizarProduto(
            final Connection conexao,
            final int idProduto,
            final ProdutoPlanejado produto,
            final int idFuncionario,
            final String crt) throws SQLException {
        final String sql = """
                UPDATE public.tbl_produto
                   SET grupoproduto = ?,
                       caracteristicaproduto = ?,
                       codigofabricante = ?,
                       codigobarra = 'SEM GTIN',
                       ucom = 'UN',
                       preco = ?,
                       ncm = ?,
                       cest = ?,
                       anp = ?,
                       cfop = ?,
                       origem = 0,
                       estatistica = 1,
                       id_funcionario = ?,
                       cst = ?,
                       grupopis = '99',
                       pisaliq = 0,
                       pisaliqreais = 0,
                       grupocofins = '99',
                       cofinsaliq = 0,
                       cofinsaliqreais = 0,
                       grupoipi = '99',
                       ipialiq = 0,
                       ipialiqreais = 0,
                       tributo_ok = true,
                       txservico = false,
                       cst_ibs_cbs = ?,
                       cclasstrib_ibs_cbs = ?,
                       atualizacao = now()
                 WHERE id_produto = ?
                """;
        try (PreparedStatement ps = conexao.prepareStatement(sql)) {
            int i = 1;
            ps.setString(i++, produto.nome());
            ps.setString(i++, PREFIXO);
            ps.setString(i++, produto.papel().codigo());
            ps.setBigDecimal(i++, produto.preco());
            ps.setString(i++, produto.ncm());
            // CEST, ANP and the RTC fields may be null, for example on SEM_CLASSIFICACAO, hence
            // the null-aware helper.
            setString(ps, i++, produto.cest());
            setString(ps, i++, produto.codigoAnp());
            ps.setString(i++, produto.cfop());
            ps.setInt(i++, idFuncionario);
            ps.setString(i++, cstIcms(crt, produto.regraLocalOficial()));
            setString(ps, i++, produto.cstRtc());
            setString(ps, i++, produto.classificacaoRtc());
            // The last placeholder is the WHERE id, so the index is not incremented here.
            ps.setInt(i, idProduto);
            ps.executeUpdate();
        }
    }

    /**
     * Duplicates keep their rows but get estatistica 0. That sorts them after the kept product on
     * the next run, since localizarProdutos orders by estatistica descending.
     */
    private void inativarDuplicados(
            final Connection conexao,
            final List<Integer> duplicados) throws SQLException {
        if (duplicados.isEmpty()) {
            return;
        }
        final String sql = """
                UPDATE public.tbl_produto
                   SET estatistica = 0,
                       atualizacao = now()
                 WHERE id_produto = ?
                """;
        try (PreparedStatement ps = conexao.prepareStatement(sql)) {
            for (final Integer id : duplicados) {
                ps.setInt(1, id);
                ps.addBatch();
            }
            // One batch covers all duplicates; an empty list returns early, before any statement
            // is prepared.
            ps.executeBatch();
        }
    }

    /**
     * Updates an existing stock row, keeping the larger of the current quantity and ESTOQUE_TESTE:
     * 1500 stays 1500, 20 becomes 1000, and NULL becomes 1000. Both costs are reset to
     * CUSTO_TESTE. A row is inserted only when the update touched none.
     */
    private void garantirEstoque(
            final Connection conexao, final int idProduto) throws SQLException {
        final String update = """
                UPDATE public.tbl_controleestoque
                   SET quantidade = greatest(coalesce(quantidade, 0), ?),
                       customedio = ?,
                       custoultimacompra = ?
                 WHERE id_produto = ?
                """;
        try (PreparedStatement ps = conexao.prepareStatement(update)) {
            ps.setBigDecimal(1, ESTOQUE_TESTE);
            ps.setBigDecimal(2, CUSTO_TESTE);
            ps.setBigDecimal(3, CUSTO_TESTE);
            ps.setInt(4, idProduto);
            if (ps.executeUpdate() > 0) {
                return;
            }
        }
        final String insert = """
                INSERT INTO public.tbl_controleestoque
                    (id_produto, quantidade, customedio, custoultimacompra)
                VALUES (?, ?, ?, ?)
                """;
        try (PreparedStatement ps = conexao.prepareStatement(insert)) {
            ps.setInt(1, idProduto);
            ps.setBigDecimal(2, ESTOQUE_TESTE);
            ps.setBigDecimal(3, CUSTO_TESTE);
            ps.setBigDecimal(4, CUSTO_TESTE);
            ps.executeUpdate();
        }
    }

    /**
     * For each product except SEM_CLASSIFICACAO, builds a context with the real product id and
     * runs the selector over the reloaded rules. SEM_COBERTURA must select nothing. The others
     * need either a package rule or, for fallback products, a rule scoped to their own product id.
     * An ambiguity exception from the selector is not caught here, so it rolls the whole run back.
     */
    private void validarCoberturaDosProdutos(
            final Map<PapelProduto, ProdutoPreparado> produtos,
            final List<RegraTributariaRtc> regras,
            final Set<Long> idsPacote,
            final Configuracao configuracao,
            final LocalDate data) {
        for (final ProdutoPreparado produto : produtos.values()) {
            final ProdutoPlanejado plano = produto.plano();
            // Skipped because this product has no CST or classification to match.
            if (plano.papel() == PapelProduto.SEM_CLASSIFICACAO) {
                continue;
            }
            final ContextoRegraTributariaRtc contexto =
                    new ContextoRegraTributariaRtc(
                            produto.idProduto(), plano.ncm(), plano.cest(),
                            plano.codigoAnp(), configuracao.uf(), configuracao.crt(),
                            plano.cfop(), plano.modelo(), plano.cstRtc(),
                            plano.classificacaoRtc(), data);
            final Optional<RegraTributariaRtc> selecionada =
                    SeletorRegraTributariaRtc.selecionar(regras, contexto);
            if (plano.papel() == PapelProduto.SEM_COBERTURA) {
                if (selecionada.isPresent()) {
                    throw new IllegalStateException(
                            "A classificacao reservada para o teste negativo possui cobertura RTC.");
                }
                continue;
            }
            final boolean regraDoPacote =
                    selecionada.isPresent()
                            && idsPacote.contains(selecionada.get().id());
            // Accepts a non-package rule only when it is scoped to this exact product id and the
            // product was planned for the local fallback.
            final boolean regraLocalOficial =
                    selecionada.isPresent()
                            && plano.regraLocalOficial()
                            && Objects.equals(
                                    selecionada.get().escopo().idProduto(),
                                    produto.idProduto());
            if (!regraDoPacote && !regraLocalOficial) {
                throw new IllegalStateException(
                        "O produto " + plano.papel().codigo()
                                + " nao ficou coberto por regra RTC valida para o teste.");
            }
        }
    }

    /**
     * For each scenario, finds open orders carrying its marker. With none, a new order is
     * generated from the cart. Otherwise the oldest is reused: it goes through pedidoJaFaturado,
     * estornarProduto and rebrirPedido in that order, and the other matches are cancelled. Both
     * paths then store a fresh XML and register the stock output.
     */
    private List<PedidoPreparado> prepararPedidos(
            final Connection conexao,
            final Map<PapelProduto, ProdutoPreparado> produtos) throws Exception {
        final PainelLadoVendaProdutoDAO pedidoDao = new PainelLadoVendaProdutoDAO(conexao);
        final PainelLadoVendaProdutoService fluxoNormal = new PainelLadoVendaProdutoService();
        final List<PedidoPreparado> resultado = new ArrayList<>();

        for (final Cenario cenario : cenariosPadrao()) {
            final Carrinho carrinho = carrinho(cenario, produtos);
            final List<Integer> existentes = localizarPedidosAbertos(conexao, cenario);
            final boolean criado = existentes.isEmpty();
            if (criado) {
                pedidoDao.gerarPedido(carrinho);
            } else {
                // The reused order's id is placed in the cart before the DAO calls, which read it
                // from there.
                carrinho.setIdPedido(existentes.get(0));
                pedidoDao.pedidoJaFaturado(carrinho.getIdPedido(), 2);
                pedidoDao.estornarProduto(carrinho);
                pedidoDao.rebrirPedido(carrinho);
                cancelarPedidosDuplicados(conexao, existentes.subList(1, existentes.size()));
            }
            // The XML is rebuilt by the normal sales flow service from the current cart, so a
            // reused order gets the current items and prices.
            carrinho.setXMLCupom(
                    fluxoNormal.criarXmlPedido(carrinho, carrinho.getIdPedido()));
            pedidoDao.atualizarXmlPedido(
                    carrinho.getIdPedido(), carrinho.getXMLCupom());
            // Runs for new and reused orders alike, after any earlier stock entries of a reused
            // order have gone through estornarProduto.
            pedidoDao.saidaEstoque(carrinho);
            resultado.add(new PedidoPreparado(
                    cenario.numero(), carrinho.getIdPedido()
                    , cenario.modelo(), cenario.titulo(),
                    cenario.expectativa(), criado, cenario.orientacao()));
        }
        return resultado;
    }

    /**
     * Builds a cart with one item per scenario item, using the prepared product's id, code, name
     * and price. A scenario that names a product not in the map throws. For scenario 3 this gives
     * 2 units of NFE_A at 10.00 with a -2.00 adjustment.
     */
    private Carrinho carrinho(
            final Cenario cenario,
            final Map<PapelProduto, ProdutoPreparado> produtos) {
        final Carrinho carrinho = new Carrinho();
        carrinho.setObservacao(observacao(cenario));
        for (final ItemCenario item : cenario.itens()) {
            final ProdutoPreparado produto = produtos.get(item.produto());
            if (produto == null) {
                throw new IllegalStateException(
                        "Produto do cenario nao foi preparado: " + item.produto());
            }
            final ListProd lista = new ListProd();
            lista.setIdProduto(produto.idProduto());
            lista.setCodProduto(produto.plano().papel().codigo());
            lista.setCodBarras("SEM GTIN");
            lista.setProduto(produto.plano().nome());
            lista.setUnComerc("UN");
            lista.setQuantidade(BigDecimal.valueOf(item.quantidade()));
            lista.setPrecoUni(produto.plano().preco());
            lista.setEstoqueAtual(ESTOQUE_TESTE);
            lista.setDescAcrescReal(item.ajuste());
            lista.setObservacao(PREFIXO);
            carrinho.addListaProdutoVend(lista);
        }
        return carrinho;
    }

    /**
     * Starts with marcador, which is what localizarPedidosAbertos matches by prefix. For scenario
     * 3 it begins "[TESTE RTC HOMOLOGACAO] [CENARIO 03] [MODELO 55] NF-e com desconto e frete"
     * followed by the expected-result and guidance lines.
     */
    private String observacao(final Cenario cenario) {
        return marcador(cenario.numero()) + " [MODELO " + cenario.modelo() + "] "
                + cenario.titulo() + "\nResultado esperado: "
                + cenario.expectativa().descricao() + "\n" + cenario.orientacao();
    }

    /**
     * Pads the scenario number to two digits, so 3 gives "[CENARIO 03]" and 12 gives "[CENARIO
     * 12]".
     */
    public static String marcador(final int numeroCenario) {
        return PREFIXO + " [CENARIO "
                + String.format(Locale.ROOT, "%02d", numeroCenario) + "]";
    }

    /**
     * Locks orders with status 2 whose observation starts with the scenario marker, ordered by id
     * so that the first entry is the lowest id.
     */
    private List<Integer> localizarPedidosAbertos(
            final Connection conexao,
            final Cenario cenario) throws SQLException {
        final String marcador = marcador(cenario.numero());
        final String sql = """
                SELECT id_pedido
                  FROM public.tbl_pedido
                 WHERE status = 2
                   AND obs LIKE ?
                 ORDER BY id_pedido
                 FOR UPDATE
                """;
        final List<Integer> ids = new ArrayList<>();
        try (PreparedStatement ps = conexao.prepareStatement(sql)) {
            ps.setString(1, marcador + "%");
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    ids.add(rs.getInt(1));
                }
            }
        }
        return ids;
    }

    /**
     * For each duplicate, deletes its tbl_estoque rows, sets status 7, and records the session
     * employee in respdelete. It also appends a note to the observation; the marker stays at the
     * start, but status 7 keeps the order out of the status-2 lookup. The item batch runs before
     * the status batch.
     */
    private void cancelarPedidosDuplicados(
            final Connection conexao,
            final List<Integer> duplicados) throws SQLException {
        if (duplicados.isEmpty()) {
            return;
        }
        try (PreparedStatement excluirItens = conexao.prepareStatement(
                "DELETE FROM public.tbl_estoque WHERE id_pedido = ?");
             PreparedStatement cancelar = conexao.prepareStatement("""
                     UPDATE public.tbl_pedido
                        SET status = 7,
                            respdelete = ?,
                            obs = coalesce(obs, '') || E'\\n[DUPLICADO REMOVIDO PELA PREPARACAO RTC]'
                      WHERE id_pedido = ?
                     """)) {
            for (final Integer id : duplicados) {
                excluirItens.setInt(1, id);
                excluirItens.addBatch();
                cancelar.setInt(1, SessaoAplicacao.idFunc);
                cancelar.setInt(2, id);
                cancelar.addBatch();
            }
            excluirItens.executeBatch();
            cancelar.executeBatch();
        }
    }

    /**
     * The CASE sorts the preferred id first when it exists; otherwise the lowest id is returned.
     * For example, preferring 5 returns 5 if present, or the smallest id if not. An empty table
     * throws.
     */
    private int localizarFuncionario(
            final Connection conexao, final int preferido) throws SQLException {
        final String sql = """
                SELECT id_funcionario
                  FROM public.tbl_funcionario
                 ORDER BY CASE WHEN id_funcionario = ? THEN 0 ELSE 1 END,
                          id_funcionario
                 LIMIT 1
                """;
        try (PreparedStatement ps = conexao.prepareStatement(sql)) {
            ps.setInt(1, preferido);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    return rs.getInt(1);
                }
            }
        }
        throw new IllegalStateException(
                "Preparacao bloqueada: nao existe funcionario para vincular aos pedidos.");
    }

    /**
     * A blank rule value acts as a wildcard; otherwise both sides are trimmed and upper-cased. "
     * sp" matches "SP", "RJ" does not, and a non-blank rule never matches a blank company value,
     * because that normalizes to null.
     */
    private static boolean genericoOuIgual(final String regra, final String valor) {
        return vazio(regra) || Objects.equals(normalizar(regra), normalizar(valor));
    }

    /**
     * Counts the non-null scope fields, from 0 to 8; a scope with UF and model set but nothing
     * else scores 2.
     */
    private static int especificidade(final RegraTributariaRtc.Escopo escopo) {
        int total = 0;
        total += escopo.idProduto() == null ? 0 : 1;
        total += escopo.ncm() == null ? 0 : 1;
        total += escopo.cest() == null ? 0 : 1;
        total += escopo.codigoAnp() == null ? 0 : 1;
        total += escopo.uf() == null ? 0 : 1;
        total += escopo.crt() == null ? 0 : 1;
        total += escopo.cfop() == null ? 0 : 1;
        total += escopo.modeloDocumento() == null ? 0 : 1;
        return total;
    }

    /**
     * Blank or null becomes null, so blank and missing compare as equal.
     */
    private static String normalizar(final String valor) {
        return vazio(valor) ? null : valor.trim().toUpperCase(Locale.ROOT);
    }

    /**
     * Returns the trimmed value, or the default when it is null or blank.
     */
    private static String valorOu(final String valor, final String padrao) {
        return vazio(valor) ? padrao : valor.trim();
    }

    private static boolean vazio(final String valor) {
        return valor == null || valor.isBlank();
    }

    /**
     * Binds SQL NULL as VARCHAR for null values instead of calling setString with null.
     */
    private static void setString(
            final PreparedStatement ps,
            final int indice,
            final String valor) throws SQLException {
        if (valor == null) {
            ps.setNull(indice, Types.VARCHAR);
        } else {
            ps.setString(indice, valor);
        }
    }

    /**
     * descricao is written into each order's observation and into the formatted summary.
     */
    public enum Expectativa {
        AUTORIZAR("AUTORIZAR apos conclusao manual"),
        BLOQUEAR("BLOQUEAR antes da assinatura");

        private final String descricao;

        Expectativa(final String descricao) {
            this.descricao = descricao;
        }

        public String descricao() {
            return descricao;
        }
    }

    /**
     * codigo is the reserved manufacturer code used to find products across runs. It is also the
     * item code in carts and the suffix of local rule descriptions.
     */
    public enum PapelProduto {
        NFE_A("RTC-HML-55-A"),
        NFE_B("RTC-HML-55-B"),
        NFCE_A("RTC-HML-65-A"),
        NFCE_B("RTC-HML-65-B"),
        SEM_COBERTURA("RTC-HML-SEM-REGRA"),
        SEM_CLASSIFICACAO("RTC-HML-SEM-CLASS");

        private final String codigo;

        PapelProduto(final String codigo) {
            this.codigo = codigo;
        }

        public String codigo() {
            return codigo;
        }
    }

    /**
     * Quantity must be at least 1 and the adjustment must be non-null; a zero adjustment means no
     * discount or surcharge.
     */
    public record ItemCenario(
            PapelProduto produto,
            int quantidade,
            BigDecimal ajuste) {

        public ItemCenario {
            Objects.requireNonNull(produto, "Produto do cenario nao informado.");
            Objects.requireNonNull(ajuste, "Ajuste do item nao informado.");
            if (quantidade <= 0) {
                throw new IllegalArgumentException(
                        "Quantidade do cenario deve ser positiva.");
            }
        }
    }

    /**
     * List.copyOf makes the items immutable and rejects a null list or null elements.
     */
    public record Cenario(
            int numero,
            String modelo,
            String titulo,
            Expectativa expectativa,
            List<ItemCenario> itens,
            String orientacao) {

        public Cenario {
            itens = List.copyOf(itens);
        }
    }

    /**
     * criado is true when the scenario's order was generated in this run and false when an
     * existing open order was reused.
     */
    public record PedidoPreparado(
            int cenario,
            int idPedido,
            String modelo,
            String titulo,
            Expectativa expectativa,
            boolean criado,
            String orientacao) {}

    /**
     * quantidadeProdutos is the size of the prepared product map, and pedidos holds one entry per
     * scenario.
     */
    public record ResultadoPreparacao(
            long versaoPacote,
            String modoPacote,
            LocalDate data,
            int quantidadeProdutos,
            List<PedidoPreparado> pedidos) {

        public ResultadoPreparacao {
            pedidos = List.copyOf(pedidos);
        }

        /**
         * Produces a header plus one block per order. For example, "03. Pedido 123 | modelo 55 |
         * AUTORIZAR apos conclusao manual | criado" is followed by the title and guidance indented
         * by four spaces. The order line ends with the platform separator from %n, while other
         * lines use '\n'.
         */
        public String formatar() {
            final StringBuilder texto = new StringBuilder()
                    .append("Preparacao concluida sem emissao fiscal.\n")
                    .append("Pacote RTC: ").append(versaoPacote)
                    .append(" | modo ").append(modoPacote)
                    .append(" | data ").append(data).append('\n')
                    .append("Produtos preparados: ").append(quantidadeProdutos)
                    .append(" | pedidos abertos: ").append(pedidos.size())
                    .append("\n\n");
            for (final PedidoPreparado pedido : pedidos) {
                texto.append(String.format(Locale.ROOT,
                        "%02d. Pedido %d | modelo %s | %s | %s%n",
                        pedido.cenario(), pedido.idPedido(), pedido.modelo(),
                        pedido.expectativa().descricao(),
                        pedido.criado() ? "criado" : "atualizado"));
                texto.append("    ").append(pedido.titulo()).append('\n');
                texto.append("    ").append(pedido.orientacao()).append("\n\n");
            }
            texto.append("Proximo passo: entre normalmente no sistema, abra cada pedido ")
                    .append("e conclua certificado, pagamento e emissao pela interface.");
            return texto.toString();
        }
    }

    /**
     * Filled by carregarConfiguracao; versaoPacote, modoPacote and vigenciaInicio are null when no
     * package is active.
     */
    record Configuracao(
            String uf,
            String crt,
            boolean rtcAtivo,
            boolean exigirRegra,
            Long versaoPacote,
            String modoPacote,
            LocalDate vigenciaInicio) {}

    /**
     * Record equality over CST and classification makes this the grouping key in regrasAplicaveis
     * and the set element in classificacaoSemCobertura.
     */
    private record Classificacao(String cst, String classificacao) {}

    /**
     * modelos is copied into an immutable set, which produtoAlternativo checks before using the
     * classification for a model.
     */
    record ClassificacaoOficialTeste(
            String cst,
            String cClassTrib,
            String ncm,
            LocalDate vigenciaInicio,
            Set<String> modelos,
            String referencia,
            String fonte) {

        ClassificacaoOficialTeste {
            modelos = Set.copyOf(modelos);
        }
    }

    /**
     * Keeps the context the selector was run with, because planning reads NCM, CEST, ANP, CFOP and
     * model from it, not from the rule.
     */
    private record RegraAplicavel(
            RegraTributariaRtc regra,
            ContextoRegraTributariaRtc contexto) {}

    /**
     * regraLocalOficial marks fallback products. It drives the local rule creation, the
     * alternative ICMS CST and the scoped-rule acceptance in validarCoberturaDosProdutos.
     */
    private record ProdutoPlanejado(
            PapelProduto papel,
            String nome,
            BigDecimal preco,
            String ncm,
            String cest,
            String codigoAnp,
            String cfop,
            String cstRtc,
            String classificacaoRtc,
            String modelo,
            boolean regraLocalOficial) {}

    /**
     * Pairs the database id, known only after saving or locating the product, with the plan it was
     * prepared from.
     */
    private record ProdutoPreparado(int idProduto, ProdutoPlanejado plano) {}
}
