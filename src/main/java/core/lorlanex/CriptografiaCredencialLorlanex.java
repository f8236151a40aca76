/*
 * Encrypts and decrypts a password with AES-256-GCM. The stored text is PREFIXO, then Base64 of
 * the nonce, a $, and Base64 of the ciphertext with its tag; descriptografar parses that text
 * back. carregarPadrao takes the key from a Base64 environment variable if one is set. Otherwise
 * it reads a key file whose path comes from a system property, an environment variable or a fixed
 * default, and creates that file with a fresh random key when it is absent. Both directions put an
 * optional context string into the GCM associated data, so a value opens only with the same key
 * and the same context it was sealed with.
 */
package core.lorlanex;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.AEADBadTagException;
import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Protege a credencial da Anvisa com AES-256-GCM.
 */
public final class CriptografiaCredencialLorlanex {
    /**
     * Its three $-separated fields are exactly what descriptografar compares as parts 0 to 2 after
     * splitting, so changing this text also requires changing those comparisons.
     */
    public static final String PREFIXO = "LORLANEX$AESGCM$1$";
    public static final String PROPRIEDADE_ARQUIVO_CHAVE = "alra.lorlanex.key.file";
    public static final String AMBIENTE_ARQUIVO_CHAVE = "ALRA_LORLANEX_KEY_FILE";
    public static final String AMBIENTE_CHAVE_BASE64 = "ALRA_LORLANEX_MASTER_KEY";

    private static final Path ARQUIVO_PADRAO = Path.of("C:/SistemaExemplo/lorlanex-credencial.key");
    /**
     * Fixed associated-data prefix that dadosAutenticados extends with a zero byte and the
     * context; changing it makes every previously stored value fail authentication.
     */
    private static final byte[] DADOS_AUTENTICADOS =
            "EXEMPLO-LORLANEX-CREDENCIAL-v1".getBytes(StandardCharsets.US_ASCII);
    /**
     * 32 bytes gives AES-256, 12 bytes is the standard GCM nonce size, and the 128-bit tag adds 16
     * bytes to every ciphertext.
     */
    private static final int TAMANHO_CHAVE = 32;
    private static final int TAMANHO_NONCE = 12;
    private static final int TAMANHO_TAG_BITS = 128;

    private final SecretKeySpec chave;
    private final SecureRandom random;

    public CriptografiaCredencialLorlanex(byte[] chave) {
        this(chave, new SecureRandom());
    }

    CriptografiaCredencialLorlanex(byte[] chave, SecureRandom random) {
        if (chave == null || chave.length != TAMANHO_CHAVE) {
            throw new IllegalArgumentException("A chave LORLANEX deve possuir exatamente 256 bits.");
        }
        // The cloned array belongs to this object, so callers such as carregarPadrao can zero
        // their own copy right after construction.
        this.chave = new SecretKeySpec(chave.clone(), "AES");
        this.random = random;
    }

    /**
     * Resolves the key through carregarOuCriarChave, which may create the key file as a side
     * effect, and wipes the loaded bytes once the constructor has taken its copy.
     */
    public static CriptografiaCredencialLorlanex carregarPadrao() throws IOException {
        byte[] chave = carregarOuCriarChave();
        try {
            return new CriptografiaCredencialLorlanex(chave);
        } finally {
            Arrays.fill(chave, (byte) 0);
        }
    }

    public String criptografar(char[] segredo) {
        return criptografar(segredo, "");
    }

    /**
     * A null context and an empty context yield the same associated data, so values sealed with
     * either open with either; any other context must match exactly on decryption.
     */
    public String criptografar(char[] segredo, String contexto) {
        if (segredo == null || segredo.length == 0) {
            throw new IllegalArgumentException("A senha da Anvisa não pode ser vazia.");
        }

        byte[] bytesSegredo = codificar(segredo);
        // A new random nonce per call keeps nonces from repeating under one key, as GCM requires;
        // encrypting the same password twice therefore gives two different strings.
        byte[] nonce = new byte[TAMANHO_NONCE];
        random.nextBytes(nonce);
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, chave, new GCMParameterSpec(TAMANHO_TAG_BITS, nonce));
            cipher.updateAAD(dadosAutenticados(contexto));
            // doFinal returns the ciphertext followed by the 16-byte tag; for example, an 8-byte
            // password gives 24 bytes, which Base64 turns into 32 characters.
            byte[] cifrado = cipher.doFinal(bytesSegredo);
            try {
                return PREFIXO
                        + Base64.getEncoder().encodeToString(nonce)
                        + "$"
                        + Base64.getEncoder().encodeToString(cifrado);
            } finally {
                Arrays.fill(cifrado, (byte) 0);
            }
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Não foi possível proteger a senha da Anvisa.", e);
        } finally {
            // Runs on success and on failure alike, so the UTF-8 password bytes do not outlive the
            // call.
            Arrays.fill(bytesSegredo, (byte) 0);
            Arrays.fill(nonce, (byte) 0);
        }
    }

    public char[] descriptografar(String valor) {
        return descriptografar(valor, "");
    }

    /**
     * Reverses criptografar: it checks the prefix, splits the value into five fields, decodes the
     * nonce and ciphertext, then decrypts with the same associated data.
     */
    public char[] descriptografar(String valor, String contexto) {
        if (!estaCriptografado(valor)) {
            throw new IllegalArgumentException("A credencial LORLANEX armazenada não está criptografada.");
        }

        // Base64 text never contains $, so a well-formed value splits into exactly five parts; the
        // -1 limit keeps trailing empty fields, so a value ending in $ yields six parts and is
        // rejected.
        String[] partes = valor.split("\\$", -1);
        if (partes.length != 5
                || !"LORLANEX".equals(partes[0])
                || !"AESGCM".equals(partes[1])
                || !"1".equals(partes[2])) {
            throw new IllegalArgumentException("Formato de credencial LORLANEX inválido.");
        }

        final byte[] nonce;
        final byte[] cifrado;
        try {
            nonce = Base64.getDecoder().decode(partes[3]);
            cifrado = Base64.getDecoder().decode(partes[4]);
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException("Formato de credencial LORLANEX inválido.", e);
        }
        // The nonce must be 12 bytes and the ciphertext longer than the 16-byte tag, so at least
        // one password byte is required; this matches criptografar's refusal of empty passwords.
        if (nonce.length != TAMANHO_NONCE || cifrado.length <= TAMANHO_TAG_BITS / Byte.SIZE) {
            Arrays.fill(nonce, (byte) 0);
            Arrays.fill(cifrado, (byte) 0);
            throw new IllegalArgumentException("Formato de credencial LORLANEX inválido.");
        }

        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, chave, new GCMParameterSpec(TAMANHO_TAG_BITS, nonce));
            cipher.updateAAD(dadosAutenticados(contexto));
            byte[] aberto = cipher.doFinal(cifrado);
            try {
                return decodificar(aberto);
            } finally {
                Arrays.fill(aberto, (byte) 0);
            }
        } catch (AEADBadTagException e) {
            throw new IllegalStateException(
                    "A chave local não corresponde à credencial LORLANEX armazenada.",
                    e);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Não foi possível abrir a credencial LORLANEX.", e);
        } finally {
            Arrays.fill(nonce, (byte) 0);
            Arrays.fill(cifrado, (byte) 0);
        }
    }

    public static boolean estaCriptografado(String valor) {
        return valor != null && valor.startsWith(PREFIXO);
    }

    /**
     * Precedence: a non-blank key variable wins, then an existing key file; otherwise a new key is
     * generated and written to the file.
     */
    private static byte[] carregarOuCriarChave() throws IOException {
        String chaveAmbiente = System.getenv(AMBIENTE_CHAVE_BASE64);
        if (chaveAmbiente != null && !chaveAmbiente.isBlank()) {
            return decodificarChave(chaveAmbiente.trim());
        }

        Path arquivo = caminhoChave();
        if (Files.exists(arquivo)) {
            return lerChave(arquivo);
        }

        Path diretorio = arquivo.toAbsolutePath().getParent();
        if (diretorio != null) {
            Files.createDirectories(diretorio);
        }

        byte[] novaChave = new byte[TAMANHO_CHAVE];
        new SecureRandom().nextBytes(novaChave);
        byte[] conteudo = Base64.getEncoder().encode(novaChave);
        try {
            // CREATE_NEW fails if the file appeared after the exists check, for example because
            // another process created it; the catch then discards the new key and reads that file,
            // so both sides use the same key.
            Files.write(arquivo, conteudo, StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE);
            // restringirPermissoes swallows permission failures, so the key is still returned on
            // file systems that lack POSIX or DOS attributes.
            restringirPermissoes(arquivo);
            return novaChave;
        } catch (FileAlreadyExistsException e) {
            Arrays.fill(novaChave, (byte) 0);
            return lerChave(arquivo);
        } finally {
            Arrays.fill(conteudo, (byte) 0);
        }
    }

    private static Path caminhoChave() {
        String configurado = System.getProperty(PROPRIEDADE_ARQUIVO_CHAVE);
        if (configurado == null || configurado.isBlank()) {
            configurado = System.getenv(AMBIENTE_ARQUIVO_CHAVE);
        }
        // The system property takes precedence over the environment variable, and surrounding
        // whitespace is trimmed from whichever one is used.
        return configurado == null || configurado.isBlank() ? ARQUIVO_PADRAO : Path.of(configurado.trim());
    }

    private static byte[] lerChave(Path arquivo) throws IOException {
        byte[] conteudo = Files.readAllBytes(arquivo);
        try {
            final byte[] chave;
            try {
                // The basic Base64 decoder rejects any byte outside its alphabet, including a
                // trailing newline, and that rejection becomes an IOException here.
                chave = Base64.getDecoder().decode(conteudo);
            } catch (IllegalArgumentException e) {
                throw new IOException("Arquivo de chave LORLANEX inválido.", e);
            }
            if (chave.length != TAMANHO_CHAVE) {
                Arrays.fill(chave, (byte) 0);
                throw new IOException("Arquivo de chave LORLANEX inválido.");
            }
            return chave;
        } finally {
            Arrays.fill(conteudo, (byte) 0);
        }
    }

    /**
     * Applies the same 32-byte rule as lerChave to the trimmed environment variable value.
     */
    private static byte[] decodificarChave(String conteudo) throws IOException {
        final byte[] chave;
        try {
            chave = Base64.getDecoder().decode(conteudo);
        } catch (IllegalArgumentException e) {
            throw new IOException("Arquivo de chave LORLANEX inválido.", e);
        }
        if (chave.length != TAMANHO_CHAVE) {
            Arrays.fill(chave, (byte) 0);
            throw new IOException("Arquivo de chave LORLANEX inválido.");
        }
        return chave;
    }

    private static void restringirPermissoes(Path arquivo) {
        try {
            Files.setPosixFilePermissions(
                    arquivo,
                    PosixFilePermissions.fromString("rw-------"));
        } catch (UnsupportedOperationException | IOException ignorado) {
            // Sem suporte a POSIX, mantém as permissões padrão do sistema.
        }
        try {
            Files.setAttribute(arquivo, "dos:hidden", true);
        } catch (UnsupportedOperationException | IOException ignorado) {
            // Atributo DOS indisponível fora do Windows.
        }
    }

    private static byte[] codificar(char[] caracteres) {
        // encode may return a buffer whose backing array is larger than its content, so only the
        // remaining bytes are copied and the whole backing array is then zeroed.
        ByteBuffer buffer = StandardCharsets.UTF_8.encode(CharBuffer.wrap(caracteres));
        byte[] bytes = new byte[buffer.remaining()];
        buffer.get(bytes);
        if (buffer.hasArray()) {
            Arrays.fill(buffer.array(), (byte) 0);
        }
        return bytes;
    }

    private static char[] decodificar(byte[] bytes) {
        try {
            // A fresh CharsetDecoder reports malformed input instead of replacing it, so invalid
            // UTF-8 raises CharacterCodingException rather than returning altered characters.
            CharBuffer caracteres = StandardCharsets.UTF_8
                    .newDecoder()
                    .decode(ByteBuffer.wrap(bytes));
            char[] resultado = new char[caracteres.remaining()];
            caracteres.get(resultado);
            if (caracteres.hasArray()) {
                Arrays.fill(caracteres.array(), '\0');
            }
            return resultado;
        } catch (CharacterCodingException e) {
            throw new IllegalStateException("A credencial LORLANEX armazenada está corrompida.", e);
        }
    }

    /**
     * Builds the constant bytes, a 0 separator, then the context in UTF-8; for example, context
     * "abc" adds four bytes after the constant.
     */
    private static byte[] dadosAutenticados(String contexto) {
        String normalizado = contexto == null ? "" : contexto;
        byte[] contextoBytes = normalizado.getBytes(StandardCharsets.UTF_8);
        byte[] resultado = Arrays.copyOf(
                DADOS_AUTENTICADOS,
                DADOS_AUTENTICADOS.length + 1 + contextoBytes.length);
        resultado[DADOS_AUTENTICADOS.length] = 0;
        System.arraycopy(
                contextoBytes,
                0,
                resultado,
                DADOS_AUTENTICADOS.length + 1,
                contextoBytes.length);
        Arrays.fill(contextoBytes, (byte) 0);
        return resultado;
    }
}
