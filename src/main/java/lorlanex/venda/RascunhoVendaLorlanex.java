/*
 * Keeps pending LORLANEX sale data in one concurrent map shared by all threads, keyed by the
 * prefix plus a random UUID. registrar stores data and returns the key, obter and existe look a
 * key up and drop it once expired, and descartar removes it. Expired entries that are never looked
 * up are purged on the next call to the public registrar.
 */
package lorlanex.venda;

import java.time.Duration;
import java.time.Instant;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Pending LORLANEX sale data kept only in process memory under a random reference. Entries are valid
 * for 12 hours and are lost when the process ends.
 */
public final class RascunhoVendaLorlanex {

    public static final String PREFIXO = "rascunho-lorlanex:";

    private static final Duration VALIDADE = Duration.ofHours(12);

    private static final Map<String, Entrada> RASCUNHOS =
            new ConcurrentHashMap<>();

    private RascunhoVendaLorlanex() {
    }

    public static String registrar(DadosVendaLorlanex dados) {
        // Each public registration first purges every expired entry.
        limparExpirados();

        return registrar(dados, Instant.now());
    }

    /**
     * The creation instant is a parameter here, and the 12-hour expiry is measured from it.
     */
    static String registrar(DadosVendaLorlanex dados, Instant criadoEm) {
        String referencia = PREFIXO + UUID.randomUUID();

        RASCUNHOS.put(referencia, new Entrada(dados, criadoEm));

        return referencia;
    }

    /**
     * Checks only the prefix, not whether the entry still exists.
     */
    public static boolean ehRascunho(String referencia) {
        return referencia != null && referencia.startsWith(PREFIXO);
    }

    public static DadosVendaLorlanex obter(String referencia) {
        Entrada entrada = obterEntradaValida(referencia);

        // Unknown, discarded and expired references all end here.
        if (entrada == null) {
            throw new IllegalStateException(
                    "Os dados LORLANEX pendentes não estão mais disponíveis"
            );
        }

        return entrada.dados();
    }

    public static boolean existe(String referencia) {
        return obterEntradaValida(referencia) != null;
    }

    public static void descartar(String referencia) {
        if (referencia != null) {
            RASCUNHOS.remove(referencia);
        }
    }

    private static void limparExpirados() {
        Instant agora = Instant.now();

        RASCUNHOS.entrySet().removeIf(
                item -> expirou(item.getValue(), agora)
        );
    }

    private static Entrada obterEntradaValida(String referencia) {
        if (referencia == null) {
            return null;
        }

        // Returning null from computeIfPresent removes the entry atomically, so an expired entry
        // is deleted and reported as absent in one step.
        Instant agora = Instant.now();

        // Remove a entrada expirada ao consultar
        return RASCUNHOS.computeIfPresent(
                referencia,
                (chave, entrada) ->
                        expirou(entrada, agora)
                                ? null
                                : entrada
        );
    }

    private static boolean expirou(
            Entrada entrada,
            Instant agora
    ) {
        // An entry expires when its creation time plus 12 hours is not after now, so at exactly 12
        // hours it already counts as expired.
        return !entrada.criadoEm().plus(VALIDADE).isAfter(agora);
    }

    private record Entrada(
            DadosVendaLorlanex dados,
            Instant criadoEm
    ) {
    }
}
