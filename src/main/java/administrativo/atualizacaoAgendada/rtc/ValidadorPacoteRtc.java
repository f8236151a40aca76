/*
 * Decides whether a received package may be applied. It first checks the header: positive version,
 * schema 1.02 or 1.03, dates present, a known mode, minimum application version and a lowercase
 * hex hash. Next it checks each rule and requires unique rule codes in ascending order. Finally it
 * recomputes the SHA-256 and compares it with the declared one. A rejection is always an
 * exception, so validar returns normally only when all checks pass. The hash is taken over the
 * JSON that the injected ObjectMapper writes for a canonical record, so the result depends on that
 * mapper's configuration.
 */
package administrativo.atualizacaoAgendada.rtc;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Verifica compatibilidade, completude estrutural e integridade canonica.
 */
public final class ValidadorPacoteRtc {
  /** Versao mais recente do schema aceito pelo cliente. */
  public static final String SCHEMA_SUPORTADO = "1.03";
  /**
   * Schemas accepted by validar, while SCHEMA_SUPORTADO names only the newest. The rule checks
   * treat 1.03 as the version that allows the extra treatments and an omitted monophase group.
   */
  private static final Set<String> SCHEMAS_SUPORTADOS = Set.of("1.02", "1.03");
  /**
   * Lowercase only, matching the lowercase hex that HexFormat.of() produces in calcularSha256, so
   * an uppercase declared hash is rejected here before any comparison.
   */
  private static final Pattern SHA_256 = Pattern.compile("[0-9a-f]{64}");
  private static final Pattern CODIGO = Pattern.compile("[A-Z0-9._-]{1,64}");
  private static final Pattern NCM = Pattern.compile("\\d{8}");
  private static final Pattern CEST = Pattern.compile("\\d{7}");
  private static final Pattern ANP = Pattern.compile("\\d{9}");
  private static final Pattern UF = Pattern.compile("[A-Z]{2}");
  private static final Pattern CRT = Pattern.compile("[1-4]");
  private static final Pattern CFOP = Pattern.compile("\\d{4}");
  private static final Pattern MODELO = Pattern.compile("55|65");
  private static final Pattern DIGITOS_3 = Pattern.compile("\\d{3}");
  private static final Pattern DIGITOS_6 = Pattern.compile("\\d{6}");
  private static final BigDecimal CEM = new BigDecimal("100");

  private final ObjectMapper objectMapper;

  /** Cria o validador com o ObjectMapper padrao do endpoint HTTP. */
  public ValidadorPacoteRtc() {
    // Uses the mapper from HttpPacoteRtcEndpoint.objectMapperPadrao(). Because calcularSha256
    // hashes this mapper's output, a mapper configured differently can yield a different hash for
    // the same package.
    this(HttpPacoteRtcEndpoint.objectMapperPadrao());
  }

  /**
   * Cria o validador com uma politica de serializacao especifica.
   */
  ValidadorPacoteRtc(ObjectMapper objectMapper) {
    this.objectMapper = Objects.requireNonNull(objectMapper);
  }

  /**
   * Valida o pacote, suas regras e confere o hash declarado.
   */
  public void validar(PacoteRtcRemoto pacote, String versaoAplicacao) {
    Objects.requireNonNull(pacote, "Pacote RTC nao informado.");
    if (pacote.versao() <= 0) {
      throw new IllegalArgumentException("Versao do pacote RTC deve ser positiva.");
    }
    if (!SCHEMAS_SUPORTADOS.contains(pacote.schemaVersion())) {
      throw new IllegalArgumentException("Schema RTC "
          + pacote.schemaVersion() + " nao suportado pelo cliente.");
    }
    Objects.requireNonNull(pacote.publicadoEm(), "Publicacao do pacote RTC nao informada.");
    Objects.requireNonNull(pacote.vigenciaInicio(), "Vigencia do pacote RTC nao informada.");
    if (!Set.of("HOMOLOGACAO", "PRODUCAO").contains(pacote.modo())) {
      throw new IllegalArgumentException("Modo RTC invalido: " + pacote.modo());
    }
    // An absent or blank minimum skips the check; otherwise the running version must be equal or
    // higher. For example, 2.10 passes a minimum of 2.9 because parts are compared as numbers, not
    // as text.
    if (pacote.versaoMinimaAplicacao() != null
        && !pacote.versaoMinimaAplicacao().isBlank()
        && compararVersoes(versaoAplicacao, pacote.versaoMinimaAplicacao()) < 0) {
      throw new IllegalArgumentException("Pacote RTC exige o NorvoTor "
          + pacote.versaoMinimaAplicacao() + " ou superior; versao atual: "
          + versaoAplicacao + ".");
    }
    if (pacote.sha256() == null || !SHA_256.matcher(pacote.sha256()).matches()) {
      throw new IllegalArgumentException("Hash SHA-256 do pacote RTC invalido.");
    }
    if (pacote.regras() == null || pacote.regras().isEmpty()) {
      throw new IllegalArgumentException("Pacote RTC nao possui regras.");
    }
    // The set catches duplicates and String.compareTo against the previous code catches bad order,
    // so together the codes must be strictly ascending. For example, A-1, A-2, B passes, while B,
    // A-1 fails as out of order.
    Set<String> codigos = new HashSet<>();
    String anterior = null;
    for (PacoteRtcRemoto.Regra regra : pacote.regras()) {
      validar(regra, pacote.schemaVersion());
      if (!codigos.add(regra.codigoRegra())) {
        throw new IllegalArgumentException("Codigo de regra RTC duplicado: " + regra.codigoRegra());
      }
      if (anterior != null && anterior.compareTo(regra.codigoRegra()) > 0) {
        throw new IllegalArgumentException("Regras RTC recebidas fora da ordem canonica.");
      }
      anterior = regra.codigoRegra();
    }
    // The recomputed hash is compared with the declared one as ASCII bytes using
    // MessageDigest.isEqual. A change in any serialized field of the header or of a rule changes
    // the digest and discards the package.
    String calculado = calcularSha256(pacote);
    if (!MessageDigest.isEqual(
        calculado.getBytes(StandardCharsets.US_ASCII),
        pacote.sha256().getBytes(StandardCharsets.US_ASCII))) {
      throw new IllegalArgumentException("Hash do pacote RTC nao confere; a atualizacao foi descartada.");
    }
  }

  /**
   * Calcula o hash SHA-256 do conteudo canonico do pacote.
   */
  public String calcularSha256(PacoteRtcRemoto pacote) {
    try {
      // Sorts a copy by code, so a caller using this method directly gets a hash that does not
      // depend on list order. Inside validar the list is already ascending, so the order does not
      // change.
      List<PacoteRtcRemoto.Regra> regras = pacote.regras().stream()
          .sorted(Comparator.comparing(PacoteRtcRemoto.Regra::codigoRegra))
          .toList();
      // sha256 itself is left out of the hashed content, and the two dates enter as their ISO-8601
      // toString text.
      ConteudoHashRtc conteudo = new ConteudoHashRtc(
          pacote.versao(),
          pacote.schemaVersion(),
          pacote.publicadoEm().toString(),
          pacote.vigenciaInicio().toString(),
          pacote.modo(),
          pacote.versaoMinimaAplicacao(),
          regras);
      byte[] json = objectMapper.writeValueAsBytes(conteudo);
      return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(json));
    } catch (JsonProcessingException | NoSuchAlgorithmException e) {
      throw new IllegalStateException("Nao foi possivel calcular o hash RTC.", e);
    }
  }

  private static void validar(PacoteRtcRemoto.Regra regra, String schemaVersion) {
    Objects.requireNonNull(regra, "Regra RTC nula no pacote.");
    padrao(regra.codigoRegra(), CODIGO, "Codigo da regra RTC");
    texto(regra.descricao(), "Descricao da regra RTC");
    if (regra.descricao().length() > 150) {
      throw new IllegalArgumentException("Descricao da regra RTC excede 150 caracteres.");
    }
    if (regra.prioridade() < 0) {
      throw new IllegalArgumentException("Prioridade RTC nao pode ser negativa.");
    }
    // Optional fields may be null, but an empty or blank string is not treated as absent: padrao
    // rejects it as not informed.
    opcional(regra.ncm(), NCM, "NCM");
    opcional(regra.cest(), CEST, "CEST");
    opcional(regra.codigoAnp(), ANP, "Codigo ANP");
    opcional(regra.uf(), UF, "UF");
    opcional(regra.crt(), CRT, "CRT");
    opcional(regra.cfop(), CFOP, "CFOP");
    opcional(regra.modeloDocumento(), MODELO, "Modelo fiscal");
    Objects.requireNonNull(regra.vigenciaInicio(), "Inicio da vigencia RTC nao informado.");
    if (regra.vigenciaFim() != null && regra.vigenciaFim().isBefore(regra.vigenciaInicio())) {
      throw new IllegalArgumentException("Fim da vigencia RTC anterior ao inicio.");
    }
    if (!"VALOR_OPERACAO".equals(regra.modoBase())) {
      throw new IllegalArgumentException("Modo de base RTC nao suportado.");
    }
    padrao(regra.cstIbsCbs(), DIGITOS_3, "CST IBS/CBS");
    padrao(regra.cClassTribIbsCbs(), DIGITOS_6, "cClassTrib IBS/CBS");
    // The six-digit class code must begin with the three-digit CST. For example, CST 000 with
    // 000001 passes, but CST 000 with 010001 fails.
    if (!regra.cClassTribIbsCbs().startsWith(regra.cstIbsCbs())) {
      throw new IllegalArgumentException("cClassTrib IBS/CBS nao pertence ao CST informado.");
    }
    // texto rejects a null or blank type before the switch and returns the value that is switched
    // on.
    switch (texto(regra.tipoTributacao(), "Tipo de tributacao RTC")) {
      case "REGULAR" -> {
        if (regra.grupoMonofasico() != null) {
          throw new IllegalArgumentException("Regra regular nao pode ter grupo monofasico.");
        }
        naoNegativo(regra.aliquotaIbsUf(), "Aliquota IBS UF");
        naoNegativo(regra.aliquotaIbsMunicipio(), "Aliquota IBS municipal");
        naoNegativo(regra.aliquotaCbs(), "Aliquota CBS");
      }
      case "MONOFASICO" -> {
        // No schema 1.03 o grupo monofasico pode ser omitido.
        if (!"1.03".equals(schemaVersion) || regra.grupoMonofasico() != null) {
          // Under 1.02 the group and both ad rem rates are always required. Under 1.03 a null
          // group skips them, but a group that is present must still be one of these three values
          // and bring both rates.
          if (!Set.of("PADRAO", "RETENCAO", "RETIDO_ANTERIORMENTE").contains(regra.grupoMonofasico())) {
            throw new IllegalArgumentException("Grupo monofasico RTC invalido.");
          }
          naoNegativo(regra.aliquotaAdRemIbs(), "Aliquota ad rem IBS");
          naoNegativo(regra.aliquotaAdRemCbs(), "Aliquota ad rem CBS");
        }
      }
      case "SEM_CALCULO", "DIFERIMENTO", "SUSPENSAO",
              "TRANSFERENCIA_CREDITO", "AJUSTE", "EXCLUSAO_BASE" -> {
        // These treatments exist only from schema 1.03 and must carry no monophase group. No rate
        // is required for them.
        if (!"1.03".equals(schemaVersion)) {
          throw new IllegalArgumentException("Tipo de tributacao exige schema RTC 1.03.");
        }
        if (regra.grupoMonofasico() != null) {
          throw new IllegalArgumentException(
              "Tratamento nao monofasico com grupo monofasico.");
        }
      }
      default -> throw new IllegalArgumentException(
          "Tipo de tributacao RTC invalido: " + regra.tipoTributacao());
    }
    // Percentages are optional; when present they must lie in 0..100 inclusive, so 100 passes and
    // 100.01 fails.
    percentual(regra.percentualDiferimentoIbs(), "Diferimento IBS");
    percentual(regra.percentualDiferimentoCbs(), "Diferimento CBS");
    percentual(regra.percentualReducaoIbsUf(), "Reducao IBS UF");
    percentual(regra.percentualReducaoIbsMunicipio(), "Reducao IBS municipal");
    percentual(regra.percentualReducaoCbs(), "Reducao CBS");
    tamanhoOpcional(regra.tratamentoTributario(), 80, "Tratamento tributario");
    tamanhoOpcional(regra.tipoAliquota(), 30, "Tipo de aliquota");
    // The IS fields are all or nothing: once any of the three is set, both codes must match their
    // patterns and the rate must be present and non-negative.
    boolean algumIs = regra.cstIs() != null || regra.cClassTribIs() != null
        || regra.aliquotaIs() != null;
    if (algumIs) {
      padrao(regra.cstIs(), DIGITOS_3, "CST IS");
      padrao(regra.cClassTribIs(), DIGITOS_6, "cClassTrib IS");
      naoNegativo(regra.aliquotaIs(), "Aliquota IS");
    }
  }

  /**
   * Compara versoes por partes numericas; partes ausentes valem zero.
   */
  private static int compararVersoes(String atual, String minima) {
    int[] esquerda = partesVersao(atual);
    int[] direita = partesVersao(minima);
    // Missing trailing parts count as zero, so 2 and 2.0 are equal, and the first differing part
    // decides. For example, 2.10.1 against 2.9 gives 1 at the second part.
    for (int i = 0; i < Math.max(esquerda.length, direita.length); i++) {
      int a = i < esquerda.length ? esquerda[i] : 0;
      int b = i < direita.length ? direita[i] : 0;
      if (a != b) {
        return Integer.compare(a, b);
      }
    }
    return 0;
  }

  private static int[] partesVersao(String valor) {
    if (valor == null || valor.isBlank()) {
      // A null or blank version counts as 0, so it fails any minimum with a non-zero part.
      return new int[]{0};
    }
    // Any run of non-digits separates parts, so v2.1-beta3 gives 2, 1 and 3. Empty pieces are
    // dropped, so text without digits yields an empty array that compares as zero. A part too
    // large for an int makes parseInt throw NumberFormatException.
    String[] partes = valor.trim().split("[^0-9]+");
    return Arrays.stream(partes)
        .filter(parte -> !parte.isBlank())
        .mapToInt(Integer::parseInt)
        .toArray();
  }

  private static String texto(String valor, String campo) {
    if (valor == null || valor.isBlank()) {
      throw new IllegalArgumentException(campo + " nao informado.");
    }
    return valor;
  }

  private static void padrao(String valor, Pattern padrao, String campo) {
    texto(valor, campo);
    if (!padrao.matcher(valor).matches()) {
      throw new IllegalArgumentException(campo + " invalido: " + valor);
    }
  }

  private static void opcional(String valor, Pattern padrao, String campo) {
    if (valor != null) {
      padrao(valor, padrao, campo);
    }
  }

  private static void naoNegativo(BigDecimal valor, String campo) {
    // Unlike the percentage check, null is rejected here because the rate must be present.
    if (valor == null || valor.signum() < 0) {
      throw new IllegalArgumentException(
          campo + " deve ser informada e nao negativa.");
    }
  }

  private static void percentual(BigDecimal valor, String campo) {
    if (valor != null && (valor.signum() < 0 || valor.compareTo(CEM) > 0)) {
      throw new IllegalArgumentException(campo + " deve estar entre 0 e 100.");
    }
  }

  private static void tamanhoOpcional(String valor, int maximo, String campo) {
    if (valor != null && valor.length() > maximo) {
      throw new IllegalArgumentException(
          campo + " excede " + maximo + " caracteres.");
    }
  }

  /**
   * Conteudo canonico usado no hash; a ordem dos campos afeta o resultado.
   */
  private record ConteudoHashRtc(
      long versao,
      String schemaVersion,
      String publicadoEm,
      String vigenciaInicio,
      String modo,
      String versaoMinimaAplicacao,
      List<PacoteRtcRemoto.Regra> regras) {}
}
