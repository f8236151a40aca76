/*
 * Holds, as immutable records, one rule package received from the remote server: a header with
 * version, schema, publication instant, validity start, mode, minimum application version and
 * declared SHA-256, plus its list of rules. SincronizadorPacoteRtc hands the package to
 * ValidadorPacoteRtc, which checks every field and recomputes the hash, and only then hands it to
 * the storage. The hash covers the header without sha256, plus the rules sorted by codigoRegra.
 * Each Regra carries its matching criteria (NCM, CEST, UF, CFOP and similar), a validity range,
 * the tax treatment and its rates, percentages and flags.
 */
package administrativo.atualizacaoAgendada.rtc;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.util.List;

/**
 * Snapshot do pacote de regras publicado pelo servidor RTC.
 */
public record PacoteRtcRemoto(
    long versao,
    String schemaVersion,
    OffsetDateTime publicadoEm,
    LocalDate vigenciaInicio,
    String modo,
    String versaoMinimaAplicacao,
    String sha256,
    List<Regra> regras) {

  /**
   * Uma regra fiscal do pacote RTC.
   */
  public record Regra(
      String codigoRegra,
      String descricao,
      int prioridade,
      String ncm,
      String cest,
      String codigoAnp,
      String uf,
      String crt,
      String cfop,
      String modeloDocumento,
      LocalDate vigenciaInicio,
      LocalDate vigenciaFim,
      String tipoTributacao,
      String grupoMonofasico,
      String modoBase,
      String cstIbsCbs,
      String cClassTribIbsCbs,
      BigDecimal aliquotaIbsUf,
      BigDecimal aliquotaIbsMunicipio,
      BigDecimal aliquotaCbs,
      BigDecimal aliquotaAdRemIbs,
      BigDecimal aliquotaAdRemCbs,
      BigDecimal percentualDiferimentoIbs,
      BigDecimal percentualDiferimentoCbs,
      String cstIs,
      String cClassTribIs,
      BigDecimal aliquotaIs,
      String tratamentoTributario,
      String tipoAliquota,
      BigDecimal percentualReducaoIbsUf,
      BigDecimal percentualReducaoIbsMunicipio,
      BigDecimal percentualReducaoCbs,
      Boolean exigeGrupoDesoneracao,
      Boolean permiteCreditoAdquirenteIbs,
      Boolean permiteCreditoAdquirenteCbs,
      Boolean permiteCreditoPresumidoFornecedor,
      Boolean permiteCreditoPresumidoAdquirente) {

    /**
     * Construtor sem os campos de tratamento, reducao e credito, que ficam nulos.
     */
    public Regra(
        String codigoRegra,
        String descricao,
        int prioridade,
        String ncm,
        String cest,
        String codigoAnp,
        String uf,
        String crt,
        String cfop,
        String modeloDocumento,
        LocalDate vigenciaInicio,
        LocalDate vigenciaFim,
        String tipoTributacao,
        String grupoMonofasico,
        String modoBase,
        String cstIbsCbs,
        String cClassTribIbsCbs,
        BigDecimal aliquotaIbsUf,
        BigDecimal aliquotaIbsMunicipio,
        BigDecimal aliquotaCbs,
        BigDecimal aliquotaAdRemIbs,
        BigDecimal aliquotaAdRemCbs,
        BigDecimal percentualDiferimentoIbs,
        BigDecimal percentualDiferimentoCbs,
        String cstIs,
        String cClassTribIs,
        BigDecimal aliquotaIs) {
      // Delegates to the canonical constructor with ten trailing nulls. In order, they fill
      // tratamentoTributario, tipoAliquota, the three reduction percentages, exigeGrupoDesoneracao
      // and the four credit flags. Adding a component to Regra means adding an argument here in
      // the same position. The validator skips its length and range checks for null values, so
      // these nulls do not by themselves reject a rule.
      this(
          codigoRegra, descricao, prioridade, ncm, cest, codigoAnp, uf, crt, cfop,
          modeloDocumento, vigenciaInicio, vigenciaFim, tipoTributacao,
          grupoMonofasico, modoBase, cstIbsCbs, cClassTribIbsCbs,
          aliquotaIbsUf, aliquotaIbsMunicipio, aliquotaCbs, aliquotaAdRemIbs,
          aliquotaAdRemCbs, percentualDiferimentoIbs, percentualDiferimentoCbs,
          cstIs, cClassTribIs, aliquotaIs, null, null,
          null, null, null, null, null, null, null, null);
    }
  }
}
