/*
 * Immutable holder of a ZIP payload and the issuer's CNPJ, both validated on construction. The
 * constructor checks the four-byte header, keeps its own copy of the array, reduces the CNPJ to 14
 * digits and computes the identifying hash once from that copy. The getter returns a fresh copy on
 * each call, so outside changes cannot make the bytes and the hash disagree.
 */
package lorlanex.transmissao;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.HexFormat;
import java.util.Objects;

/**
 * Representa o arquivo ZIP transmitido ao LORLANEX.
 */
public final class PacoteLorlanex {

    private final byte[] conteudoZip;
    private final String cnpj;
    private final String hashIdentificacao;

    public PacoteLorlanex(byte[] conteudoZip, String cnpj) {
        Objects.requireNonNull(conteudoZip, "conteudoZip");

        // Validation runs before copying or hashing, so rejected input costs neither.
        if (!possuiAssinaturaZip(conteudoZip)) {
            throw new IllegalArgumentException(
                "O pacote LORLANEX deve estar compactado em formato ZIP."
            );
        }

        this.conteudoZip = conteudoZip.clone();
        this.cnpj = normalizarCnpj(cnpj);
        this.hashIdentificacao = calcularHashLegado(this.conteudoZip);
    }

    public byte[] conteudoZip() {
        return conteudoZip.clone();
    }

    public String cnpj() {
        return cnpj;
    }

    public String hashIdentificacao() {
        return hashIdentificacao;
    }

    /**
     * Every non-digit is stripped, and exactly 14 digits must remain. For example,
     * "12.345.678/0001-90" becomes "12345678000190". A null becomes "" and fails the length check.
     */
    static String normalizarCnpj(String valor) {
        String somenteDigitos = Objects.requireNonNullElse(valor, "")
            .replaceAll("\\D", "");

        if (somenteDigitos.length() != 14) {
            throw new IllegalArgumentException(
                "O CNPJ do emissor deve conter 14 dígitos."
            );
        }

        return somenteDigitos;
    }

    /**
     * Requires at least four bytes: ASCII 'P' and 'K', followed by one of the three accepted byte
     * pairs (3,4), (5,6) or (7,8).
     */
    private static boolean possuiAssinaturaZip(byte[] conteudo) {
        if (conteudo.length < 4
            || conteudo[0] != 'P'
            || conteudo[1] != 'K') {
            return false;
        }

        int terceiro = Byte.toUnsignedInt(conteudo[2]);
        int quarto = Byte.toUnsignedInt(conteudo[3]);

        return (terceiro == 3 && quarto == 4)
            || (terceiro == 5 && quarto == 6)
            || (terceiro == 7 && quarto == 8);
    }

    /**
     * The MD5 digest is taken over the Base64 text of the ZIP, not the raw bytes, and is returned
     * as 32 uppercase hex characters. Changing either step changes every resulting hash.
     */
    private static String calcularHashLegado(byte[] zip) {
        try {
            byte[] base64 = Base64.getEncoder().encode(zip);
            byte[] digest = MessageDigest.getInstance("MD5")
                .digest(base64);

            return HexFormat.of()
                .withUpperCase()
                .formatHex(digest);
        } catch (NoSuchAlgorithmException ex) {
            // The checked exception becomes an unchecked one, so the constructor declares no
            // checked exception.
            throw new IllegalStateException(
                "A JVM não oferece o algoritmo MD5 exigido pelo LORLANEX legado.",
                ex
            );
        }
    }
}
