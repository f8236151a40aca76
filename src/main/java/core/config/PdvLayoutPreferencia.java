/*
 * Stores the chosen PDV layout number, valid from 1 to 3, under the key pdv in a UTF-8 properties
 * file and reads it back. It falls back to PDV_PADRAO whenever the file is missing or unreadable
 * or holds a bad value. The no-argument carregar and salvar find the file through caminhoArquivo,
 * which prefers the system property named by PROPRIEDADE_ARQUIVO over a fixed default path. Saving
 * writes a temporary file beside the target and moves it into place, atomically when the file
 * system allows it.
 */
package core.config;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Properties;

/**
 * Persistencia minima da preferencia de layout do PDV.
 */
public final class PdvLayoutPreferencia {

    public static final int PDV_PADRAO = 3;
    public static final String PROPRIEDADE_ARQUIVO = "alra.pdv.layout.arquivo";

    private static final Path ARQUIVO_PADRAO = Path.of("C:/ElvaVel/pdv-layout.properties");
    private static final String CHAVE_PDV = "pdv";

    private PdvLayoutPreferencia() {
    }

    public static int carregar() {
        return carregar(caminhoArquivo());
    }

    public static int carregar(Path arquivo) {
        if (arquivo == null || !Files.isRegularFile(arquivo)) {
            return PDV_PADRAO;
        }

        Properties propriedades = new Properties();
        try (Reader reader = Files.newBufferedReader(arquivo, StandardCharsets.UTF_8)) {
            propriedades.load(reader);
            // A missing key yields an empty string, which parseInt rejects, and the catch turns
            // that into the default. A value such as pdv=7 parses but fails ehTipoValido and also
            // gives 3.
            int tipoPdv = Integer.parseInt(propriedades.getProperty(CHAVE_PDV, "").trim());
            return ehTipoValido(tipoPdv) ? tipoPdv : PDV_PADRAO;
        } catch (IOException | NumberFormatException ignored) {
            return PDV_PADRAO;
        }
    }

    public static void salvar(int tipoPdv) throws IOException {
        salvar(caminhoArquivo(), tipoPdv);
    }

    public static void salvar(Path arquivo, int tipoPdv) throws IOException {
        if (!ehTipoValido(tipoPdv)) {
            throw new IllegalArgumentException("O tipo de PDV deve estar entre 1 e 3.");
        }
        if (arquivo == null) {
            throw new IllegalArgumentException("O caminho do arquivo de preferência não pode ser nulo.");
        }

        // Resolving to an absolute path gives a bare relative file name a parent folder. The
        // temporary file is then created in the target's own folder instead of the system temp
        // directory.
        Path arquivoAbsoluto = arquivo.toAbsolutePath();
        Path pasta = arquivoAbsoluto.getParent();
        if (pasta != null) {
            Files.createDirectories(pasta);
        }

        Path temporario = Files.createTempFile(pasta, "pdv-layout-", ".tmp");
        try {
            String conteudo = "# Layout do PDV selecionado" + System.lineSeparator()
                    + CHAVE_PDV + "=" + tipoPdv + System.lineSeparator();
            Files.writeString(temporario, conteudo, StandardCharsets.UTF_8);
            moverSubstituindo(temporario, arquivoAbsoluto);
        } finally {
            // After a successful move the temporary file is already gone, so this only removes it
            // when writing or moving failed.
            Files.deleteIfExists(temporario);
        }
    }

    public static Path caminhoArquivo() {
        String caminhoConfigurado = System.getProperty(PROPRIEDADE_ARQUIVO);
        if (caminhoConfigurado != null && !caminhoConfigurado.isBlank()) {
            return Path.of(caminhoConfigurado.trim());
        }
        return ARQUIVO_PADRAO;
    }

    private static boolean ehTipoValido(int tipoPdv) {
        return tipoPdv >= 1 && tipoPdv <= 3;
    }

    private static void moverSubstituindo(Path origem, Path destino) throws IOException {
        try {
            Files.move(
                    origem,
                    destino,
                    StandardCopyOption.ATOMIC_MOVE,
                    StandardCopyOption.REPLACE_EXISTING
            );
        } catch (AtomicMoveNotSupportedException ex) {
            Files.move(origem, destino, StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
