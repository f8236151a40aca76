/*
 * Loads two TSV resources from the classpath into an immutable catalog. The first holds official
 * cClassTrib classifications keyed by code. The second holds local fallback rules, each checked
 * against its official classification at load time, so a bad row stops construction with an
 * exception. Classifications must load first because rule loading looks them up. One shared
 * instance is built lazily through the holder class on the first padrao() call, and buscar filters
 * the rules by item context and turns each match into a RegraTributariaRtc with a negative id.
 */
package fiscal.nfe.documento.tributacao.cadastro;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Catalogo local com as classificacoes oficiais cClassTrib e as regras de
 * fallback, carregado de recursos TSV versionados junto da aplicacao.
 *
 * Cada regra local e validada contra a classificacao oficial correspondente
 * (par CST/cClassTrib, vigencia, modelos fiscais e percentuais de reducao).
 */
public final class CatalogoOficialRtc {

    /**
     * Resolved by Class.getResourceAsStream, so the leading slash makes the path absolute from the
     * classpath root rather than relative to this package.
     */
    private static final String CLASSIFICACOES =
            "/rtc/oficial/cclasstrib-2026-06-23.tsv";

    private static final String REGRAS =
            "/rtc/oficial/regras-fallback-2026.tsv";

    /**
     * Keyed by the six-digit cClassTrib, which loading rejects if repeated; held as an
     * unmodifiable copy.
     */
    private final Map<String, ClassificacaoOficial> classificacoes;
    /**
     * Kept in file order, which is also the order of buscar results.
     */
    private final List<RegraLocal> regras;

    private CatalogoOficialRtc() {
        // Must run before the rules line, because rule loading reads this map to validate every
        // row.
        this.classificacoes = carregarClassificacoes(CLASSIFICACOES);
        this.regras = carregarRegras(REGRAS, classificacoes);
    }

    /** Catalogo imutavel carregado uma unica vez por processo. */
    public static CatalogoOficialRtc padrao() {
        // The first call initializes Holder, which runs the constructor once even under concurrent
        // calls. If loading throws, that call fails with ExceptionInInitializerError and later
        // calls fail with NoClassDefFoundError.
        return Holder.INSTANCIA;
    }

    /** Retorna regras aprovadas pela fonte oficial local para o contexto informado. */
    public List<RegraTributariaRtc> buscar(ContextoRegraTributariaRtc contexto) {
        Objects.requireNonNull(contexto, "Contexto RTC nao informado.");
        // Returns matches in catalog order as an unmodifiable list; an empty list means no local
        // rule applies.
        return regras.stream()
                .filter(regra -> regra.corresponde(contexto))
                .map(regra -> regra.criar(contexto))
                .toList();
    }

    int quantidadeClassificacoes() {
        return classificacoes.size();
    }

    private static Map<String, ClassificacaoOficial> carregarClassificacoes(String recurso) {
        // Each official row must have exactly 16 tab-separated cells; only some of them are read
        // below.
        List<String[]> linhas = lerTsv(recurso, 16);
        Map<String, ClassificacaoOficial> resultado = new HashMap<>();
        for (String[] campos : linhas) {
            String cst = obrigatorio(campos[0], "CST oficial");
            String cClassTrib = obrigatorio(campos[2], "cClassTrib oficial");
            validarPar(cst, cClassTrib);
            // Empty percentage or date cells become null, and the two permission flags are true
            // only for the exact text 1, so they default to false.
            ClassificacaoOficial classificacao = new ClassificacaoOficial(
                    cst,
                    cClassTrib,
                    campos[3],
                    decimal(campos[6]),
                    decimal(campos[7]),
                    data(campos[9]),
                    data(campos[10]),
                    indicador(campos[12]),
                    indicador(campos[13]));
            // Map.put returns the previous value, so a non-null result means the cClassTrib
            // appeared twice; loading stops instead of letting the later row win.
            if (resultado.put(cClassTrib, classificacao) != null) {
                throw new IllegalStateException("cClassTrib duplicado no catalogo oficial: "
                        + cClassTrib);
            }
        }
        // Map.copyOf yields an unmodifiable map that rejects null keys and values.
        return Map.copyOf(resultado);
    }

    private static List<RegraLocal> carregarRegras(
            String recurso,
            Map<String, ClassificacaoOficial> classificacoes) {
        // Rule rows need exactly 12 cells.
        List<String[]> linhas = lerTsv(recurso, 12);
        List<RegraLocal> resultado = new ArrayList<>();
        for (String[] campos : linhas) {
            String codigo = obrigatorio(campos[0], "Codigo da regra local");
            String cst = obrigatorio(campos[2], "CST da regra local");
            String cClassTrib = obrigatorio(campos[3], "cClassTrib da regra local");
            validarPar(cst, cClassTrib);
            ClassificacaoOficial oficial = classificacoes.get(cClassTrib);
            // The rule must point at an existing official classification with the same CST; a
            // known cClassTrib paired with another CST is rejected.
            if (oficial == null || !oficial.cst().equals(cst)) {
                throw new IllegalStateException("Regra local nao existe no catalogo oficial: "
                        + cst + "/" + cClassTrib);
            }
            // The start date is mandatory; a blank end date means the local rule has no end.
            LocalDate inicio = Objects.requireNonNull(data(campos[4]),
                    "Inicio da regra local nao informado: " + codigo);
            LocalDate fim = data(campos[5]);
            if (fim != null && fim.isBefore(inicio)) {
                throw new IllegalStateException("Fim da vigencia local anterior ao inicio: "
                        + codigo);
            }
            // The local window must fit inside the official one: it cannot start earlier, and when
            // the official period has an end the local rule must also end, no later than that
            // date. An open-ended local rule is rejected under a bounded official period.
            if (inicio.isBefore(oficial.vigenciaInicio())
                    || oficial.vigenciaFim() != null && (fim == null
                    || fim.isAfter(oficial.vigenciaFim()))) {
                throw new IllegalStateException("Vigencia local excede a classificacao oficial: "
                        + codigo);
            }
            // Codes are split on commas without trimming; Set.of throws IllegalArgumentException
            // if a code repeats.
            Set<String> modelos = conjunto(campos[6]);
            // At least one model is required, and each must be 55 or 65. The official permission
            // flags are checked per context in corresponde, not here.
            if (modelos.isEmpty() || modelos.stream()
                    .anyMatch(modelo -> !Set.of("55", "65").contains(modelo))) {
                throw new IllegalStateException("Modelos fiscais invalidos na regra local: "
                        + codigo);
            }
            // CST 200 rules load only if the official classification has both IBS and CBS
            // reduction percentages, because criar copies those values into every rule it builds.
            if ("200".equals(cst) && (oficial.percentualReducaoIbs() == null
                    || oficial.percentualReducaoCbs() == null)) {
                throw new IllegalStateException("Classificacao reduzida sem percentuais oficiais: "
                        + codigo);
            }
            // Both NCM cells use the padroesNcm syntax; all three rates are required and are
            // parsed as BigDecimal.
            resultado.add(new RegraLocal(
                    codigo,
                    obrigatorio(campos[1], "Descricao da regra local"),
                    oficial,
                    inicio,
                    fim,
                    modelos,
                    padroesNcm(campos[7]),
                    padroesNcm(campos[8]),
                    decimalObrigatorio(campos[9], "Aliquota IBS UF"),
                    decimalObrigatorio(campos[10], "Aliquota IBS municipal"),
                    decimalObrigatorio(campos[11], "Aliquota CBS")));
        }
        return List.copyOf(resultado);
    }

    /**
     * Returns the raw cells of every data row. Cells are not trimmed here; callers trim through
     * obrigatorio, decimal, data and indicador.
     */
    private static List<String[]> lerTsv(String recurso, int quantidadeColunas) {
        InputStream arquivo = CatalogoOficialRtc.class.getResourceAsStream(recurso);
        // A missing resource fails fast instead of producing an empty catalog.
        if (arquivo == null) {
            throw new IllegalStateException("Recurso RTC oficial nao encontrado: " + recurso);
        }
        try (BufferedReader leitor = new BufferedReader(
                new InputStreamReader(arquivo, StandardCharsets.UTF_8))) {
            List<String[]> resultado = new ArrayList<>();
            String linha;
            // The first physical line is always dropped as a header, even if it is blank or starts
            // with #.
            boolean cabecalho = true;
            int numero = 0;
            while ((linha = leitor.readLine()) != null) {
                // Counted before any skip, so error messages cite the physical line in the file,
                // header included.
                numero++;
                if (cabecalho) {
                    cabecalho = false;
                    continue;
                }
                if (linha.isBlank() || linha.startsWith("#")) continue;
                // The -1 limit keeps trailing empty cells, so a row whose last columns are empty
                // still has the full column count.
                String[] campos = linha.split("\\t", -1);
                if (campos.length != quantidadeColunas) {
                    throw new IllegalStateException("Linha " + numero + " invalida em "
                            + recurso + ": esperado " + quantidadeColunas
                            + " colunas, encontrado " + campos.length + ".");
                }
                resultado.add(campos);
            }
            return resultado;
        } catch (IOException e) {
            throw new IllegalStateException("Falha ao ler catalogo RTC oficial: "
                    + recurso, e);
        }
    }

    private static Set<String> conjunto(String valor) {
        // A blank cell gives an empty set, which the model check then rejects.
        return valor == null || valor.isBlank() ? Set.of() : Set.of(valor.split(","));
    }

    private static List<PadraoNcm> padroesNcm(String valor) {
        // Blank means no patterns; in the inclusion cell this lets the rule match any NCM.
        if (valor == null || valor.isBlank()) return List.of();
        List<PadraoNcm> resultado = new ArrayList<>();
        for (String parte : valor.split(",")) {
            // A leading = makes the pattern exact; otherwise it is a prefix. Non-digits are
            // dropped, so =2203.00 becomes the exact pattern 220300, while 2203 matches any NCM
            // starting with 2203.
            boolean exato = parte.startsWith("=");
            String digitos = (exato ? parte.substring(1) : parte)
                    .replaceAll("\\D", "");
            // Rejects entries with no digits, such as an empty entry between two commas, because
            // an empty prefix would match every NCM.
            if (digitos.isEmpty()) {
                throw new IllegalStateException("Padrao NCM vazio no catalogo RTC.");
            }
            resultado.add(new PadraoNcm(digitos, exato));
        }
        return List.copyOf(resultado);
    }

    private static BigDecimal decimal(String valor) {
        // Blank means absent (null). Otherwise the trimmed text must parse as a BigDecimal, or
        // NumberFormatException propagates.
        return valor == null || valor.isBlank() ? null : new BigDecimal(valor.trim());
    }

    private static BigDecimal decimalObrigatorio(String valor, String campo) {
        return Objects.requireNonNull(decimal(valor), campo + " nao informada.");
    }

    private static LocalDate data(String valor) {
        // Expects ISO yyyy-MM-dd text; malformed text throws DateTimeParseException.
        return valor == null || valor.isBlank() ? null : LocalDate.parse(valor.trim());
    }

    private static boolean indicador(String valor) {
        // Only 1 after trimming is true; 0, blank or any other text is false.
        return "1".equals(valor == null ? null : valor.trim());
    }

    private static String obrigatorio(String valor, String campo) {
        // Returns the trimmed value, or fails for null or blank input.
        if (valor == null || valor.isBlank()) {
            throw new IllegalStateException(campo + " nao informado.");
        }
        return valor.trim();
    }

    private static void validarPar(String cst, String cClassTrib) {
        // Requires a three-digit CST and a six-digit cClassTrib that begins with it. Example:
        // 000/000001 passes, while 000/010001 and 00/000001 fail.
        if (!cst.matches("\\d{3}") || !cClassTrib.matches("\\d{6}")
                || !cClassTrib.startsWith(cst)) {
            throw new IllegalStateException("Par CST/cClassTrib oficial invalido: "
                    + cst + "/" + cClassTrib);
        }
    }

    /**
     * INSTANCIA is created when this class is first initialized, which happens on the first
     * padrao() call.
     */
    private static final class Holder {
        private static final CatalogoOficialRtc INSTANCIA = new CatalogoOficialRtc();
    }

    /**
     * One official row. A null vigenciaFim means the classification has no end, and the two flags
     * gate models 55 and 65 in RegraLocal.
     */
    private record ClassificacaoOficial(
            String cst,
            String cClassTrib,
            String nome,
            BigDecimal percentualReducaoIbs,
            BigDecimal percentualReducaoCbs,
            LocalDate vigenciaInicio,
            LocalDate vigenciaFim,
            boolean permiteNfe,
            boolean permiteNfce) {
    }

    private record PadraoNcm(String digitos, boolean exato) {
        boolean corresponde(String ncm) {
            // Exact patterns compare the whole digit string, and prefix patterns use startsWith.
            // Example: digits 2203 match 22030000 as a prefix but not as an exact pattern.
            return exato ? digitos.equals(ncm) : ncm.startsWith(digitos);
        }
    }

    private record RegraLocal(
            String codigo,
            String descricao,
            ClassificacaoOficial oficial,
            LocalDate vigenciaInicio,
            LocalDate vigenciaFim,
            Set<String> modelos,
            List<PadraoNcm> ncmIncluidos,
            List<PadraoNcm> ncmExcluidos,
            BigDecimal aliquotaIbsUf,
            BigDecimal aliquotaIbsMunicipio,
            BigDecimal aliquotaCbs) {

        boolean corresponde(ContextoRegraTributariaRtc contexto) {
            // Context fields are already trimmed and uppercased, so plain equals works here. A
            // null CST, cClassTrib or model never matches, and both date bounds are inclusive.
            if (!oficial.cst().equals(contexto.cstIbsCbs())
                    || !oficial.cClassTrib().equals(contexto.classificacaoIbsCbs())
                    || contexto.dataEmissao().isBefore(vigenciaInicio)
                    || vigenciaFim != null && contexto.dataEmissao().isAfter(vigenciaFim)
                    || !modelos.contains(contexto.modeloDocumento())) {
                return false;
            }
            // Model 55 also needs the official permiteNfe flag, and model 65 needs permiteNfce.
            if ("55".equals(contexto.modeloDocumento()) && !oficial.permiteNfe()) return false;
            if ("65".equals(contexto.modeloDocumento()) && !oficial.permiteNfce()) return false;
            // With no inclusion patterns the rule accepts every NCM, and the exclusion list is not
            // consulted.
            if (ncmIncluidos.isEmpty()) return true;
            // Reduces the context NCM to digits so it compares like the stored patterns; a null
            // NCM becomes empty and then matches no pattern.
            String ncm = contexto.ncm() == null ? "" : contexto.ncm().replaceAll("\\D", "");
            return ncmIncluidos.stream().anyMatch(padrao -> padrao.corresponde(ncm))
                    && ncmExcluidos.stream().noneMatch(padrao -> padrao.corresponde(ncm));
        }

        RegraTributariaRtc criar(ContextoRegraTributariaRtc contexto) {
            // Derives a negative id from the code by reading the hash as unsigned and adding one,
            // giving -1 to -4294967296. Example: hash 0 gives -1, and hash -1 gives -4294967296.
            long id = -(Integer.toUnsignedLong(codigo.hashCode()) + 1L);
            // The scope carries only the context's document model. The rule takes the local dates
            // and rates plus the official CST, cClassTrib and reduction percentages; the remaining
            // arguments are null or fixed.
            return new RegraTributariaRtc(
                    id,
                    "Fallback oficial SEFAZ: " + descricao,
                    0,
                    new RegraTributariaRtc.Escopo(
                            null, null, null, null, null, null, null,
                            contexto.modeloDocumento()),
                    vigenciaInicio,
                    vigenciaFim,
                    RegraTributariaRtc.TipoTributacao.REGULAR,
                    null,
                    oficial.cst(),
                    oficial.cClassTrib(),
                    aliquotaIbsUf,
                    aliquotaIbsMunicipio,
                    aliquotaCbs,
                    oficial.percentualReducaoIbs(),
                    oficial.percentualReducaoCbs(),
                    null,
                    null,
                    null,
                    null,
                    null,
                    null,
                    null);
        }
    }
}
