/*
 * Models the consumption-tax part of a fiscal item as immutable records: an IBS/CBS choice among
 * three sealed variants and an Imposto Seletivo, at least one of which must be present. Every
 * record validates in its compact constructor through the shared helpers at the bottom, so an
 * existing instance has already passed the layout checks: codes with a fixed digit count,
 * non-negative amounts and rates capped at 999.9999. Missing required values raise
 * NullPointerException from Objects.requireNonNull, and out-of-range values raise
 * IllegalArgumentException.
 */
package fiscal.nfe.documento.tributacao;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Objects;

public record TributacaoConsumo(
        IbsCbs ibsCbs,
        ImpostoSeletivo impostoSeletivo
) {
    /**
     * A record with neither tax group is rejected; either one alone is enough.
     */
    public TributacaoConsumo {
        if (ibsCbs == null && impostoSeletivo == null) {
            throw new IllegalArgumentException("Informe IBS/CBS ou Imposto Seletivo.");
        }
    }

    /**
     * Closed set of IBS/CBS variants; each exposes the 3-digit CST and 6-digit classification
     * checked by its constructor.
     */
    public sealed interface IbsCbs permits
            IbsCbsRegular,
            IbsCbsMonofasico,
            IbsCbsSemCalculo {

        String cst();

        String classificacaoTributaria();
    }

    /**
     * Variant that carries only codes, with no base, rates or amounts.
     */
    public record IbsCbsSemCalculo(
            String cst,
            String classificacaoTributaria
    ) implements IbsCbs {
        public IbsCbsSemCalculo {
            cst = codigo(cst, 3, "CST IBS/CBS");
            classificacaoTributaria = codigo(
                    classificacaoTributaria,
                    6,
                    "cClassTrib"
            );
        }
    }

    public record IbsCbsRegular(
            String cst,
            String classificacaoTributaria,
            BigDecimal baseCalculo,
            AliquotaValor ibsUf,
            AliquotaValor ibsMunicipio,
            AliquotaValor cbs
    ) implements IbsCbs {
        public IbsCbsRegular {
            cst = codigo(cst, 3, "CST IBS/CBS");
            classificacaoTributaria = codigo(
                    classificacaoTributaria,
                    6,
                    "cClassTrib"
            );
            baseCalculo = naoNegativo(baseCalculo, "Base de calculo IBS/CBS");
            // The three rate groups are only null-checked here because each AliquotaValor has
            // already validated its own rate, reduction and value.
            Objects.requireNonNull(ibsUf, "IBS da UF nao informado.");
            Objects.requireNonNull(ibsMunicipio, "IBS municipal nao informado.");
            Objects.requireNonNull(cbs, "CBS nao informada.");
        }

        /**
         * Sums only the state and municipal IBS amounts; CBS is kept separate. E.g. 3.00 plus 1.50
         * gives 4.50.
         */
        public BigDecimal valorIbs() {
            return ibsUf.valor().add(ibsMunicipio.valor());
        }
    }

    public record AliquotaValor(
            BigDecimal aliquota,
            BigDecimal percentualReducao,
            BigDecimal valor
    ) {
        /**
         * Shortcut for a rate without reduction; the null reduction makes aliquotaEfetiva return
         * the rate unchanged.
         */
        public AliquotaValor(BigDecimal aliquota, BigDecimal valor) {
            this(aliquota, null, valor);
        }

        public AliquotaValor {
            aliquota = percentual(aliquota, "Aliquota");
            // Reduction is optional, but when present it must lie between 0 and 100 because it is
            // subtracted from 100 in aliquotaEfetiva.
            if (percentualReducao != null) {
                percentualReducao = percentualAteCem(
                        percentualReducao,
                        "Percentual de reducao"
                );
            }
            valor = naoNegativo(valor, "Valor do tributo");
        }

        /**
         * Applies the reduction as rate × (100 − reduction) / 100, rounded to 4 places HALF_UP.
         * E.g. 17.5 with 40 gives 17.5 × 60 / 100 = 10.5000.
         */
        public BigDecimal aliquotaEfetiva() {
            return percentualReducao == null
                    ? aliquota
                    : aliquota.multiply(new BigDecimal("100").subtract(percentualReducao))
                    .divide(new BigDecimal("100"), 4, RoundingMode.HALF_UP);
        }
    }

    public record IbsCbsMonofasico(
            String cst,
            String classificacaoTributaria,
            ParcelaMonofasica padrao,
            ParcelaMonofasica retencao,
            ParcelaMonofasica retidoAnteriormente,
            DiferimentoMonofasico diferimento,
            BigDecimal totalIbs,
            BigDecimal totalCbs
    ) implements IbsCbs {
        public IbsCbsMonofasico {
            cst = codigo(cst, 3, "CST IBS/CBS monofasico");
            classificacaoTributaria = codigo(
                    classificacaoTributaria,
                    6,
                    "cClassTrib"
            );
            // Each group is optional on its own, but an entry with none of them is rejected; any
            // group that is present has validated itself.
            if (padrao == null
                    && retencao == null
                    && retidoAnteriormente == null
                    && diferimento == null) {
                throw new IllegalArgumentException(
                        "Informe ao menos um grupo da tributacao monofasica."
                );
            }
            totalIbs = naoNegativo(totalIbs, "Total IBS monofasico");
            totalCbs = naoNegativo(totalCbs, "Total CBS monofasica");
        }
    }

    public record ParcelaMonofasica(
            BigDecimal quantidade,
            BigDecimal aliquotaAdRemIbs,
            BigDecimal valorIbs,
            BigDecimal aliquotaAdRemCbs,
            BigDecimal valorCbs
    ) {
        /**
         * All five values are required; the ad rem rates use the same 999.9999 cap as percentage
         * rates.
         */
        public ParcelaMonofasica {
            quantidade = naoNegativo(quantidade, "Quantidade monofasica");
            aliquotaAdRemIbs = percentual(aliquotaAdRemIbs, "Aliquota ad rem IBS");
            valorIbs = naoNegativo(valorIbs, "Valor IBS monofasico");
            aliquotaAdRemCbs = percentual(aliquotaAdRemCbs, "Aliquota ad rem CBS");
            valorCbs = naoNegativo(valorCbs, "Valor CBS monofasica");
        }
    }

    public record DiferimentoMonofasico(
            BigDecimal percentualIbs,
            BigDecimal valorIbs,
            BigDecimal percentualCbs,
            BigDecimal valorCbs
    ) {
        public DiferimentoMonofasico {
            percentualIbs = percentual(percentualIbs, "Percentual diferimento IBS");
            valorIbs = naoNegativo(valorIbs, "Valor diferido IBS");
            percentualCbs = percentual(percentualCbs, "Percentual diferimento CBS");
            valorCbs = naoNegativo(valorCbs, "Valor diferido CBS");
        }
    }

    public record ImpostoSeletivo(
            String cst,
            String classificacaoTributaria,
            BigDecimal baseCalculo,
            BigDecimal aliquotaPercentual,
            BigDecimal aliquotaAdRem,
            String unidadeTributavel,
            BigDecimal quantidadeTributavel,
            BigDecimal valor
    ) {
        public ImpostoSeletivo {
            cst = codigo(cst, 3, "CST do Imposto Seletivo");
            classificacaoTributaria = codigo(
                    classificacaoTributaria,
                    6,
                    "cClassTribIS"
            );
            // The ad valorem trio is all-or-nothing: if any of base, rate or value is given, all
            // three must be, otherwise naoNegativo throws NullPointerException for the missing
            // one. With none given, the tax can still be described by the ad rem rate and quantity
            // alone.
            boolean possuiCalculo = baseCalculo != null
                    || aliquotaPercentual != null
                    || valor != null;
            if (possuiCalculo) {
                baseCalculo = naoNegativo(
                        baseCalculo,
                        "Base de calculo do Imposto Seletivo"
                );
                aliquotaPercentual = percentual(
                        aliquotaPercentual,
                        "Aliquota do Imposto Seletivo"
                );
                valor = naoNegativo(valor, "Valor do Imposto Seletivo");
            }
            if (aliquotaAdRem != null) {
                aliquotaAdRem = percentual(
                        aliquotaAdRem,
                        "Aliquota ad rem do Imposto Seletivo"
                );
            }
            // Unit and quantity must come together; e.g. a unit without a quantity fails here,
            // before any trimming.
            if ((unidadeTributavel == null) != (quantidadeTributavel == null)) {
                throw new IllegalArgumentException(
                        "Unidade e quantidade tributavel do Imposto Seletivo "
                                + "devem ser informadas juntas."
                );
            }
            if (unidadeTributavel != null) {
                // Trimmed before the 1–6 character check, so a blank unit is rejected and the
                // stored value has no surrounding spaces.
                unidadeTributavel = unidadeTributavel.trim();
                if (unidadeTributavel.isEmpty() || unidadeTributavel.length() > 6) {
                    throw new IllegalArgumentException(
                            "Unidade tributavel do Imposto Seletivo invalida."
                    );
                }
                quantidadeTributavel = naoNegativo(
                        quantidadeTributavel,
                        "Quantidade tributavel do Imposto Seletivo"
                );
            }
        }
    }

    private static String codigo(String valor, int tamanho, String campo) {
        Objects.requireNonNull(valor, campo + " nao informado.");
        // The regex must match the whole string, so e.g. "01" or "0010" fail a 3-digit check;
        // nothing is trimmed, so padded input also fails.
        if (!valor.matches("\\d{" + tamanho + "}")) {
            throw new IllegalArgumentException(
                    campo + " deve possuir " + tamanho + " digitos."
            );
        }
        return valor;
    }

    private static BigDecimal percentual(BigDecimal valor, String campo) {
        BigDecimal resultado = naoNegativo(valor, campo);
        // compareTo ignores scale, so 999.99990 is accepted and 1000 is rejected.
        if (resultado.compareTo(new BigDecimal("999.9999")) > 0) {
            throw new IllegalArgumentException(campo + " excede o limite do leiaute fiscal.");
        }
        return resultado;
    }

    private static BigDecimal percentualAteCem(BigDecimal valor, String campo) {
        BigDecimal resultado = percentual(valor, campo);
        // Builds on percentual, so a value must be non-negative and at most 100.
        if (resultado.compareTo(new BigDecimal("100")) > 0) {
            throw new IllegalArgumentException(campo + " nao pode exceder 100%.");
        }
        return resultado;
    }

    private static BigDecimal naoNegativo(BigDecimal valor, String campo) {
        Objects.requireNonNull(valor, campo + " nao informado.");
        // Zero is allowed; only a negative signum is rejected.
        if (valor.signum() < 0) {
            throw new IllegalArgumentException(campo + " nao pode ser negativo.");
        }
        return valor;
    }
}
