package lorlanex.transmissao;

import java.util.Objects;
import java.util.regex.Pattern;

public record ConsultaLorlanex(String cnpj, String hash) {
    /**
     * Hex only, in either case, 16 to 128 characters. A null hash becomes "" and fails the check.
     */
    private static final Pattern HASH_VALIDO = Pattern.compile("[a-fA-F0-9]{16,128}");

    public ConsultaLorlanex {
        // The CNPJ is normalized by PacoteLorlanex's rule, the same one used when sending.
        cnpj = PacoteLorlanex.normalizarCnpj(cnpj);
        hash = Objects.requireNonNullElse(hash, "").trim();
        if (!HASH_VALIDO.matcher(hash).matches()) {
            throw new IllegalArgumentException("O hash LORLANEX possui formato inválido.");
        }
    }
}
