/*
 * Picks the single applicable rule from candidate rules. It keeps those whose corresponde accepts
 * the context and orders them by precedence. When the two best rules tie on every precedence key,
 * the choice is refused as ambiguous.
 */
package fiscal.nfe.documento.tributacao.cadastro;

import java.util.Comparator;
import java.util.List;
import java.util.Optional;

public final class SeletorRegraTributariaRtc {

    // Ordem decrescente: a regra mais especifica e prioritaria vem primeiro.
    private static final Comparator<RegraTributariaRtc> PRECEDENCIA =
            Comparator.comparingInt((RegraTributariaRtc regra) -> regra.escopo().nivelProduto())
                    .thenComparingInt(regra -> regra.escopo().especificidade())
                    .thenComparingInt(RegraTributariaRtc::prioridade)
                    .thenComparing(RegraTributariaRtc::vigenciaInicio)
                    .reversed();

    private SeletorRegraTributariaRtc() {}

    public static Optional<RegraTributariaRtc> selecionar(
            List<RegraTributariaRtc> regras,
            ContextoRegraTributariaRtc contexto
    ) {
        List<RegraTributariaRtc> candidatas = regras.stream()
                .filter(regra -> regra.corresponde(contexto))
                .sorted(PRECEDENCIA)
                .toList();

        if (candidatas.isEmpty()) {
            return Optional.empty();
        }
        // Only the top two are compared, since after sorting a tie for first place must show up
        // between them.
        if (candidatas.size() > 1 && mesmaPrecedencia(candidatas.get(0), candidatas.get(1))) {
            throw new IllegalStateException(
                    "Regras RTC ambiguas para o produto: "
                            + candidatas.get(0).id()
                            + " e "
                            + candidatas.get(1).id()
                            + "."
            );
        }
        return Optional.of(candidatas.get(0));
    }

    /**
     * Uses the same four keys as PRECEDENCIA. Any difference in one of them breaks the tie.
     */
    private static boolean mesmaPrecedencia(RegraTributariaRtc primeira, RegraTributariaRtc segunda) {
        return primeira.escopo().nivelProduto() == segunda.escopo().nivelProduto()
                && primeira.escopo().especificidade() == segunda.escopo().especificidade()
                && primeira.prioridade() == segunda.prioridade()
                && primeira.vigenciaInicio().equals(segunda.vigenciaInicio());
    }
}
