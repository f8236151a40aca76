/*
 * Holds one tax rule, checks whether it fits an emission context, and turns a product item into
 * IBS/CBS and selective-tax amounts. The `corresponde` method checks three things: the validity
 * window, an exact CST and classification match, and the nested `Escopo` filters. The `aplicar`
 * method first requires `prontaParaCalculo`, then derives one monetary base from the item. From
 * there, CST 400/410 yields a group with no calculation, REGULAR applies percentage rates to the
 * base, and MONOFASICO multiplies a quantity by per-unit ad rem rates. The selective tax, when
 * configured, uses that same base.
 */
package fiscal.nfe.documento.tributacao.cadastro;

import fiscal.nfe.ProdutoList;
import fiscal.nfe.documento.tributacao.TributacaoConsumo;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.util.Objects;

/**
 * Rates and percentages are on a 0–100 scale, since every percentage computation divides by CEM;
 * the rate and percentage fields may be null until `prontaParaCalculo` demands them.
 */
public record RegraTributariaRtc(
        long id,
        String descricao,
        int prioridade,
        Escopo escopo,
        LocalDate vigenciaInicio,
        LocalDate vigenciaFim,
        TipoTributacao tipoTributacao,
        GrupoMonofasico grupoMonofasico,
        String cstIbsCbs,
        String classificacaoIbsCbs,
        BigDecimal aliquotaIbsUf,
        BigDecimal aliquotaIbsMunicipio,
        BigDecimal aliquotaCbs,
        BigDecimal percentualReducaoIbs,
        BigDecimal percentualReducaoIbsMunicipio,
        BigDecimal percentualReducaoCbs,
        BigDecimal aliquotaAdRemIbs,
        BigDecimal aliquotaAdRemCbs,
        BigDecimal percentualDiferimentoIbs,
        BigDecimal percentualDiferimentoCbs,
        String cstIs,
        String classificacaoIs,
        BigDecimal aliquotaIs
) {
    private static final BigDecimal CEM = new BigDecimal("100");

    /**
     * Passes null for all three reductions, so REGULAR uses full rates; for CSTs 011, 200 and 515
     * `prontaParaCalculo` then returns false, because `reducaoValida(null)` is false.
     */
    public RegraTributariaRtc(
            long id,
            String descricao,
            int prioridade,
            Escopo escopo,
            LocalDate vigenciaInicio,
            LocalDate vigenciaFim,
            TipoTributacao tipoTributacao,
            GrupoMonofasico grupoMonofasico,
            String cstIbsCbs,
            String classificacaoIbsCbs,
            BigDecimal aliquotaIbsUf,
            BigDecimal aliquotaIbsMunicipio,
            BigDecimal aliquotaCbs,
            BigDecimal aliquotaAdRemIbs,
            BigDecimal aliquotaAdRemCbs,
            BigDecimal percentualDiferimentoIbs,
            BigDecimal percentualDiferimentoCbs,
            String cstIs,
            String classificacaoIs,
            BigDecimal aliquotaIs) {
        this(
                id,
                descricao,
                prioridade,
                escopo,
                vigenciaInicio,
                vigenciaFim,
                tipoTributacao,
                grupoMonofasico,
                cstIbsCbs,
                classificacaoIbsCbs,
                aliquotaIbsUf,
                aliquotaIbsMunicipio,
                aliquotaCbs,
                null,
                null,
                null,
                aliquotaAdRemIbs,
                aliquotaAdRemCbs,
                percentualDiferimentoIbs,
                percentualDiferimentoCbs,
                cstIs,
                classificacaoIs,
                aliquotaIs);
    }

    /**
     * The single IBS reduction is copied into both the state and the municipal IBS reduction
     * fields.
     */
    public RegraTributariaRtc(
            long id,
            String descricao,
            int prioridade,
            Escopo escopo,
            LocalDate vigenciaInicio,
            LocalDate vigenciaFim,
            TipoTributacao tipoTributacao,
            GrupoMonofasico grupoMonofasico,
            String cstIbsCbs,
            String classificacaoIbsCbs,
            BigDecimal aliquotaIbsUf,
            BigDecimal aliquotaIbsMunicipio,
            BigDecimal aliquotaCbs,
            BigDecimal percentualReducaoIbs,
            BigDecimal percentualReducaoCbs,
            BigDecimal aliquotaAdRemIbs,
            BigDecimal aliquotaAdRemCbs,
            BigDecimal percentualDiferimentoIbs,
            BigDecimal percentualDiferimentoCbs,
            String cstIs,
            String classificacaoIs,
            BigDecimal aliquotaIs) {
        this(
                id,
                descricao,
                prioridade,
                escopo,
                vigenciaInicio,
                vigenciaFim,
                tipoTributacao,
                grupoMonofasico,
                cstIbsCbs,
                classificacaoIbsCbs,
                aliquotaIbsUf,
                aliquotaIbsMunicipio,
                aliquotaCbs,
                percentualReducaoIbs,
                percentualReducaoIbs,
                percentualReducaoCbs,
                aliquotaAdRemIbs,
                aliquotaAdRemCbs,
                percentualDiferimentoIbs,
                percentualDiferimentoCbs,
                cstIs,
                classificacaoIs,
                aliquotaIs);
    }

    /**
     * A null `vigenciaFim` leaves the rule open-ended, and an end equal to the start is accepted.
     * Priority zero is allowed, and rates may stay null here.
     */
    public RegraTributariaRtc {
        Objects.requireNonNull(escopo, "Escopo da regra RTC nao informado.");
        Objects.requireNonNull(vigenciaInicio, "Inicio de vigencia RTC nao informado.");
        Objects.requireNonNull(tipoTributacao, "Tipo de tributacao RTC nao informado.");
        if (vigenciaFim != null && vigenciaFim.isBefore(vigenciaInicio)) {
            throw new IllegalArgumentException("Fim da vigencia RTC anterior ao inicio.");
        }
        if (prioridade < 0) {
            throw new IllegalArgumentException("Prioridade RTC nao pode ser negativa.");
        }
    }

    /**
     * Both date bounds are inclusive. CST and classification use `Objects.equals`, so a null in
     * the rule matches only a null in the context, unlike `Escopo`, where null accepts anything.
     */
    public boolean corresponde(ContextoRegraTributariaRtc contexto) {
        return !contexto.dataEmissao().isBefore(vigenciaInicio)
                && (vigenciaFim == null || !contexto.dataEmissao().isAfter(vigenciaFim))
                && Objects.equals(cstIbsCbs, contexto.cstIbsCbs())
                && Objects.equals(classificacaoIbsCbs, contexto.classificacaoIbsCbs())
                && escopo.corresponde(contexto);
    }

    /**
     * Validation runs before the base is built, so an incomplete rule throws without reading the
     * item's values.
     */
    public TributacaoConsumo aplicar(ProdutoList item) {
        Objects.requireNonNull(item, "Produto fiscal nao informado.");
        if (!prontaParaCalculo()) {
            throw new IllegalStateException("Regra RTC sem todos os parametros obrigatorios para "
                    + cstIbsCbs + "/" + classificacaoIbsCbs + ".");
        }

        // The base is computed even on the no-calculation path, because the selective tax still
        // needs it.
        BigDecimal base = baseValorOperacao(item);
        // CST 400/410 takes this path whatever `tipoTributacao` holds.
        if (semCalculoIbsCbs()) {
            return new TributacaoConsumo(
                    new TributacaoConsumo.IbsCbsSemCalculo(cstIbsCbs, classificacaoIbsCbs),
                    impostoSeletivo(base));
        }

        TributacaoConsumo.IbsCbs ibsCbs = switch (tipoTributacao) {
            case REGULAR -> regular(base);
            case MONOFASICO -> monofasico(item);
            case SEM_CALCULO -> throw new IllegalStateException(
                    "Tratamento sem calculo RTC nao reconhecido pelo CST.");
            case DIFERIMENTO, SUSPENSAO, TRANSFERENCIA_CREDITO, AJUSTE, EXCLUSAO_BASE ->
                throw new IllegalStateException(
                        "Tratamento RTC ainda nao disponivel para emissao: " + tipoTributacao + ".");
        };
        return new TributacaoConsumo(ibsCbs, impostoSeletivo(base));
    }

    /**
     * CST 400/410 is ready without any rate. Otherwise, REGULAR needs three non-negative rates,
     * while MONOFASICO needs a group and two non-negative ad rem rates, with deferral optional.
     * Every other type returns false.
     */
    public boolean prontaParaCalculo() {
        if (semCalculoIbsCbs()) {
            return true;
        }
        return switch (tipoTributacao) {
            // `&&` binds tighter than `||`, so the parenthesised part reads "no reduction
            // required, or all three reductions within 0–100"; for other CSTs, reductions are not
            // range-checked.
            case REGULAR -> aliquotaIbsUf != null
                    && aliquotaIbsUf.signum() >= 0
                    && aliquotaIbsMunicipio != null
                    && aliquotaIbsMunicipio.signum() >= 0
                    && aliquotaCbs != null
                    && aliquotaCbs.signum() >= 0
                    && (!exigeReducao() || reducaoValida(percentualReducaoIbs)
                            && reducaoValida(percentualReducaoIbsMunicipio)
                            && reducaoValida(percentualReducaoCbs));
            case MONOFASICO -> grupoMonofasico != null
                    && aliquotaAdRemIbs != null
                    && aliquotaAdRemIbs.signum() >= 0
                    && aliquotaAdRemCbs != null
                    && aliquotaAdRemCbs.signum() >= 0;
            case SEM_CALCULO -> semCalculoIbsCbs();
            case DIFERIMENTO, SUSPENSAO, TRANSFERENCIA_CREDITO, AJUSTE, EXCLUSAO_BASE -> false;
        };
    }

    /**
     * These two CSTs mark IBS/CBS as not calculated.
     */
    private boolean semCalculoIbsCbs() {
        return "400".equals(cstIbsCbs) || "410".equals(cstIbsCbs);
    }

    /**
     * Each of the three parts is calculated independently on the same base. The municipal IBS uses
     * its own reduction field, and a null reduction means the full rate.
     */
    private TributacaoConsumo.IbsCbsRegular regular(BigDecimal base) {
        exigir(aliquotaIbsUf, "Aliquota IBS UF");
        exigir(aliquotaIbsMunicipio, "Aliquota IBS municipal");
        exigir(aliquotaCbs, "Aliquota CBS");
        return new TributacaoConsumo.IbsCbsRegular(
                cstIbsCbs,
                classificacaoIbsCbs,
                base,
                parcelaPercentual(base, aliquotaIbsUf, percentualReducaoIbs),
                parcelaPercentual(base, aliquotaIbsMunicipio, percentualReducaoIbsMunicipio),
                parcelaPercentual(base, aliquotaCbs, percentualReducaoCbs));
    }

    private TributacaoConsumo.IbsCbsMonofasico monofasico(ProdutoList item) {
        Objects.requireNonNull(grupoMonofasico, "Grupo monofasico nao informado.");
        exigir(aliquotaAdRemIbs, "Aliquota ad rem IBS");
        exigir(aliquotaAdRemCbs, "Aliquota ad rem CBS");

        // The taxable quantity wins when positive; otherwise the commercial quantity is used. For
        // example, `getQuantTrib` 0 and `getQuantidade` 10 give 10, and if neither is positive the
        // call throws.
        BigDecimal quantidade = positivoOu(item.getQuantTrib(), item.getQuantidade());
        // Ad rem rates are amounts per unit, not percentages, so there is no division by 100: 10 ×
        // 1.1234 = 11.234, which rounds to 11.23.
        BigDecimal valorIbs = quantidade.multiply(aliquotaAdRemIbs)
                .setScale(2, RoundingMode.HALF_UP);
        BigDecimal valorCbs = quantidade.multiply(aliquotaAdRemCbs)
                .setScale(2, RoundingMode.HALF_UP);
        var parcela = new TributacaoConsumo.ParcelaMonofasica(
                quantidade, aliquotaAdRemIbs, valorIbs, aliquotaAdRemCbs, valorCbs);

        // Each deferred amount is a percentage of the already rounded tax, and zero when its
        // percentage is null. For example, 40% of 11.23 is 4.492, which gives 4.49.
        BigDecimal diferidoIbs = calcularDiferimento(valorIbs, percentualDiferimentoIbs);
        BigDecimal diferidoCbs = calcularDiferimento(valorCbs, percentualDiferimentoCbs);
        // The deferral group is emitted only when at least one percentage is set, and a missing
        // one is reported as zero.
        TributacaoConsumo.DiferimentoMonofasico diferimento =
                percentualDiferimentoIbs == null && percentualDiferimentoCbs == null
                        ? null
                        : new TributacaoConsumo.DiferimentoMonofasico(
                                zeroSeNulo(percentualDiferimentoIbs),
                                diferidoIbs,
                                zeroSeNulo(percentualDiferimentoCbs),
                                diferidoCbs);

        // The parcel fills exactly one of the three slots, chosen by the group. The net amounts
        // subtract the deferral and are floored at zero, so 11.23 − 4.49 gives 6.74.
        return new TributacaoConsumo.IbsCbsMonofasico(
                cstIbsCbs,
                classificacaoIbsCbs,
                grupoMonofasico == GrupoMonofasico.PADRAO ? parcela : null,
                grupoMonofasico == GrupoMonofasico.RETENCAO ? parcela : null,
                grupoMonofasico == GrupoMonofasico.RETIDO_ANTERIORMENTE ? parcela : null,
                diferimento,
                valorIbs.subtract(diferidoIbs).max(BigDecimal.ZERO),
                valorCbs.subtract(diferidoCbs).max(BigDecimal.ZERO));
    }

    /**
     * The tax is omitted only when CST, classification and rate are all null. If either code is
     * set without a rate, the call throws.
     */
    private TributacaoConsumo.ImpostoSeletivo impostoSeletivo(BigDecimal base) {
        if (cstIs == null && classificacaoIs == null && aliquotaIs == null) {
            return null;
        }
        exigir(aliquotaIs, "Aliquota do Imposto Seletivo");
        // The three nulls leave the quantity-based fields of the selective tax empty; only the
        // percentage amount is filled. For example, base 200.00 at rate 10 gives 20.00.
        return new TributacaoConsumo.ImpostoSeletivo(
                cstIs,
                classificacaoIs,
                base,
                aliquotaIs,
                null,
                null,
                null,
                calcularPercentual(base, aliquotaIs));
    }

    /**
     * The effective rate is rate × (100 − reduction) / 100, kept at 4 decimals. For example, rate
     * 0.9 with 60% reduction gives 0.3600, and a base of 1000.00 gives 3.60. The result records
     * the nominal rate and reduction, not the effective rate.
     */
    private static TributacaoConsumo.AliquotaValor parcelaPercentual(
            BigDecimal base,
            BigDecimal aliquota,
            BigDecimal percentualReducao) {
        BigDecimal aliquotaEfetiva = percentualReducao == null
                ? aliquota
                : aliquota.multiply(CEM.subtract(percentualReducao))
                        .divide(CEM, 4, RoundingMode.HALF_UP);
        return new TributacaoConsumo.AliquotaValor(
                aliquota,
                percentualReducao,
                calcularPercentual(base, aliquotaEfetiva));
    }

    /**
     * For these CSTs, REGULAR rules must carry all three reduction percentages.
     */
    private boolean exigeReducao() {
        return "011".equals(cstIbsCbs) || "200".equals(cstIbsCbs) || "515".equals(cstIbsCbs);
    }

    /**
     * Valid reductions lie in the range 0 to 100, with both ends included.
     */
    private static boolean reducaoValida(BigDecimal valor) {
        return valor != null && valor.signum() >= 0 && valor.compareTo(CEM) <= 0;
    }

    /**
     * Rounds to cents with HALF_UP. For example, 123.45 × 17.5 = 2160.375, and dividing by 100
     * gives 21.60375, which becomes 21.60.
     */
    private static BigDecimal calcularPercentual(BigDecimal base, BigDecimal aliquota) {
        return base.multiply(aliquota).divide(CEM, 2, RoundingMode.HALF_UP);
    }

    /**
     * The percentage applies to a tax amount rather than a base, reusing the same rounding.
     */
    private static BigDecimal calcularDiferimento(BigDecimal valor, BigDecimal percentual) {
        return percentual == null ? BigDecimal.ZERO : calcularPercentual(valor, percentual);
    }

    /**
     * The base is gross + freight + insurance + other expenses − discount, with nulls counted as
     * zero. For example, 100 + 10 + 0 + 5 − 20 = 95.00.
     */
    private static BigDecimal baseValorOperacao(ProdutoList item) {
        BigDecimal base = zeroSeNulo(item.getValorTotalBruto())
                .add(zeroSeNulo(item.getFrete()))
                .add(zeroSeNulo(item.getSeguro()))
                .add(zeroSeNulo(item.getOutrasDesp()))
                .subtract(zeroSeNulo(item.getDesc()));
        // The sign is checked before rounding, so a tiny negative result still throws instead of
        // rounding to zero.
        if (base.signum() < 0) {
            throw new IllegalArgumentException("Base RTC da operacao ficou negativa.");
        }
        return base.setScale(2, RoundingMode.HALF_UP);
    }

    /**
     * A value counts only when strictly positive, so zero falls through just like null.
     */
    private static BigDecimal positivoOu(BigDecimal preferido, BigDecimal alternativo) {
        if (preferido != null && preferido.signum() > 0) {
            return preferido;
        }
        if (alternativo != null && alternativo.signum() > 0) {
            return alternativo;
        }
        throw new IllegalArgumentException("Quantidade tributavel RTC nao informada.");
    }

    private static BigDecimal zeroSeNulo(BigDecimal valor) {
        return valor == null ? BigDecimal.ZERO : valor;
    }

    /**
     * Only null is rejected here; sign checks live in `prontaParaCalculo`.
     */
    private static void exigir(BigDecimal valor, String campo) {
        if (valor == null) {
            throw new IllegalArgumentException(campo + " nao informada na regra RTC.");
        }
    }

    /**
     * Only REGULAR and MONOFASICO are calculated, apart from CST 400/410. The remaining types make
     * `prontaParaCalculo` return false, so `aplicar` rejects them.
     */
    public enum TipoTributacao {
        REGULAR,
        MONOFASICO,
        SEM_CALCULO,
        DIFERIMENTO,
        SUSPENSAO,
        TRANSFERENCIA_CREDITO,
        AJUSTE,
        EXCLUSAO_BASE
    }

    /**
     * Decides which of the three monophasic slots receives the computed parcel.
     */
    public enum GrupoMonofasico {
        PADRAO,
        RETENCAO,
        RETIDO_ANTERIORMENTE
    }

    /**
     * Each null field acts as a wildcard, and each non-null field must equal the context value.
     */
    public record Escopo(
            Integer idProduto,
            String ncm,
            String cest,
            String codigoAnp,
            String uf,
            String crt,
            String cfop,
            String modeloDocumento
    ) {
        /**
         * Product id and NCM are mutually exclusive; every other combination of filters is
         * accepted.
         */
        public Escopo {
            if (idProduto != null && ncm != null) {
                throw new IllegalArgumentException(
                        "Regra RTC nao pode combinar produto e NCM.");
            }
        }

        /**
         * Matching uses `equals`, so a non-null rule value never matches a null context value, and
         * the value types must agree.
         */
        boolean corresponde(ContextoRegraTributariaRtc contexto) {
            return igualOuGenerico(idProduto, contexto.idProduto())
                    && igualOuGenerico(ncm, contexto.ncm())
                    && igualOuGenerico(cest, contexto.cest())
                    && igualOuGenerico(codigoAnp, contexto.codigoAnp())
                    && igualOuGenerico(uf, contexto.uf())
                    && igualOuGenerico(crt, contexto.crt())
                    && igualOuGenerico(cfop, contexto.cfop())
                    && igualOuGenerico(modeloDocumento, contexto.modeloDocumento());
        }

        /**
         * Returns 2 for a product-level rule, 1 for an NCM-level rule and 0 for neither; the
         * constructor's exclusivity keeps these cases disjoint.
         */
        int nivelProduto() {
            return idProduto != null ? 2 : (ncm != null ? 1 : 0);
        }

        /**
         * Counts the non-null filters. Because product id and NCM cannot both be set, the result
         * ranges from 0 to 7.
         */
        int especificidade() {
            int total = 0;
            total += idProduto != null ? 1 : 0;
            total += ncm != null ? 1 : 0;
            total += cest != null ? 1 : 0;
            total += codigoAnp != null ? 1 : 0;
            total += uf != null ? 1 : 0;
            total += crt != null ? 1 : 0;
            total += cfop != null ? 1 : 0;
            total += modeloDocumento != null ? 1 : 0;
            return total;
        }

        /**
         * A null rule value accepts anything, including a null context value.
         */
        private static boolean igualOuGenerico(Object regra, Object contexto) {
            return regra == null || regra.equals(contexto);
        }
    }
}
