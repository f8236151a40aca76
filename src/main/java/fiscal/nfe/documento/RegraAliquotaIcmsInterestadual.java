/*
 * Lowers the ICMS rate on interstate items whose rate exceeds a cap and recomputes their ICMS
 * value. aplicar walks the list, and corrigir mutates each qualifying ProdutoList in place.
 * Eligibility is decided by CFOP, CST, origin and ANP code. The cap is 4.00 for imported goods and
 * otherwise 7.00 or 12.00, depending on the UF pair. The number of changed items is returned.
 */
package fiscal.nfe.documento;

import fiscal.nfe.ProdutoList;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public final class RegraAliquotaIcmsInterestadual {

    private static final BigDecimal ALIQUOTA_IMPORTADO = new BigDecimal("4.00");
    private static final BigDecimal ALIQUOTA_INTERESTADUAL_REDUZIDA = new BigDecimal("7.00");
    private static final BigDecimal ALIQUOTA_INTERESTADUAL_PADRAO = new BigDecimal("12.00");

    private static final Set<String> ORIGENS_IMPORTADAS = Set.of("1", "2", "3", "8");
    private static final Set<String> CST_COM_ICMS_PROPRIO = Set.of("00", "10", "20", "70", "90");
    private static final Set<String> UFS_SUL_SUDESTE_SEM_ES =
            Set.of("MG", "PR", "RJ", "RS", "SC", "SP");
    private static final Set<String> UFS_DESTINO_ALIQUOTA_SETE =
            Set.of("AC", "AL", "AM", "AP", "BA", "CE", "DF", "ES", "GO", "MA", "MT", "MS",
                    "PA", "PB", "PE", "PI", "RN", "RO", "RR", "SE", "TO");
    private static final Set<String> CFOPS_TRATADOS_NO_SWING =
            Set.of("6101", "6102", "6103", "6104", "6403", "6667", "6915");
    private static final Set<String> ANP_GAS_NATURAL_IMPORTADO =
            Set.of("220101001", "220101002", "220101003", "220101004",
                    "220101005", "220101006");

    private RegraAliquotaIcmsInterestadual() {
    }

    public static int aplicar(List<ProdutoList> produtos, Contexto contexto) {
        // A null or empty list, a null context, or a context failing permiteCorrecao changes
        // nothing and returns 0.
        if (produtos == null || produtos.isEmpty() || contexto == null || !contexto.permiteCorrecao())
            return 0;

        var corrigidos = 0;
        for (ProdutoList produto : produtos)
            if (corrigir(produto, contexto))
                corrigidos++;
        return corrigidos;
    }

    private static boolean corrigir(ProdutoList produto, Contexto contexto) {
        if (produto == null
                || !CFOPS_TRATADOS_NO_SWING.contains(normalizar(produto.getCFOP()))
                || !CST_COM_ICMS_PROPRIO.contains(normalizar(produto.getCstIcms())))
            return false;

        var importado = ORIGENS_IMPORTADAS.contains(normalizar(produto.getOrigem()));
        // Imported goods whose ANP code is in ANP_GAS_NATURAL_IMPORTADO are left untouched.
        if (importado && ANP_GAS_NATURAL_IMPORTADO.contains(normalizar(produto.getcProdANP())))
            return false;

        var aliquotaMaxima = importado ? ALIQUOTA_IMPORTADO : aliquotaNacional(contexto);
        var aliquotaAtual = produto.getIcmsAliq();
        // Only rates above the cap are lowered; a null, zero or negative rate, or one already at
        // or below the cap, stays as it is.
        if (aliquotaAtual == null || aliquotaAtual.signum() <= 0
                || aliquotaAtual.compareTo(aliquotaMaxima) <= 0)
            return false;

        // A null base gives an ICMS value of 0.00 at the new rate.
        var baseCalculo = produto.getBcICMS() == null ? BigDecimal.ZERO : produto.getBcICMS();
        // Rounds half-even to two decimals. For example, a base of 333.33 at 7.00 gives 23.3331,
        // stored as 23.33, and a base of 1000.00 at 12.00 gives 120.00.
        var valorIcms = baseCalculo
                .multiply(aliquotaMaxima)
                .divide(new BigDecimal("100"), 2, RoundingMode.HALF_EVEN);

        // Both rate fields and both value fields are written together, so each pair stays equal.
        produto.setIcmsAliq(aliquotaMaxima);
        produto.setVicmsAliq(aliquotaMaxima);
        produto.setICMSValor(valorIcms);
        produto.setVICMSValor(valorIcms);
        return true;
    }

    private static BigDecimal aliquotaNacional(Contexto contexto) {
        // 7.00 applies only when the emitter UF is in UFS_SUL_SUDESTE_SEM_ES and the destination
        // UF is in UFS_DESTINO_ALIQUOTA_SETE. For example, SP to BA gives 7.00, while SP to RJ or
        // BA to SP gives 12.00.
        return UFS_SUL_SUDESTE_SEM_ES.contains(contexto.ufEmitente())
                && UFS_DESTINO_ALIQUOTA_SETE.contains(contexto.ufDestinatario())
                ? ALIQUOTA_INTERESTADUAL_REDUZIDA
                : ALIQUOTA_INTERESTADUAL_PADRAO;
    }

    private static String normalizar(String valor) {
        // Trims and upper-cases, so " sp " matches "SP"; null becomes an empty string, which
        // matches no set member.
        return valor == null ? "" : valor.trim().toUpperCase(Locale.ROOT);
    }

    public record Contexto(String ufEmitente, String ufDestinatario, String modelo,
                           int tipoDocumento, int finalidadeEmissao) {

        /**
         * Normalizing here lets lower-case or padded UFs and model codes pass the comparisons in
         * permiteCorrecao and aliquotaNacional.
         */
        public Contexto {
            ufEmitente = normalizar(ufEmitente);
            ufDestinatario = normalizar(ufDestinatario);
            modelo = normalizar(modelo);
        }

        private boolean permiteCorrecao() {
            // Correction is limited to model "55" with tipoDocumento 1 and finalidadeEmissao 0,
            // and to two-letter UFs that differ.
            return "55".equals(modelo)
                    && tipoDocumento == 1
                    && finalidadeEmissao == 0
                    && ufEmitente.length() == 2
                    && ufDestinatario.length() == 2
                    && !ufEmitente.equals(ufDestinatario);
        }
    }

}
