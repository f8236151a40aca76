/*
 * zip walks each given file recursively through adicionar and names nested entries by joining
 * folder names with '/'. For example, folder a holding b.txt becomes the entry a/b.txt. unzip does
 * the reverse, resolving each entry name against the absolute, normalised target folder and
 * writing every entry in stream order.
 */
package norvotor.ui.metodos;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Compacta e descompacta arquivos .zip.
 */
public class ZipHelper {

    /**
     * Grava os arquivos dados em destino, cada um na raiz do zip. Pastas entram com o conteúdo.
     */
    public void zip(File[] arquivos, File destino) throws IOException {
        try (ZipOutputStream saida = new ZipOutputStream(new FileOutputStream(destino))) {
            // A null array still produces a valid zip with no entries.
            if (arquivos != null) {
                for (File arquivo : arquivos) {
                    adicionar(saida, arquivo, arquivo.getName());
                }
            }
        }
    }

    private void adicionar(ZipOutputStream saida, File arquivo, String nome) throws IOException {
        // A folder adds no entry of its own, so an empty folder does not appear in the zip. A
        // folder that cannot be listed (filhos null) is skipped the same way.
        if (arquivo.isDirectory()) {
            File[] filhos = arquivo.listFiles();
            if (filhos != null) {
                for (File filho : filhos) {
                    adicionar(saida, filho, nome + "/" + filho.getName());
                }
            }
            return;
        }
        // Two inputs that give the same entry name make putNextEntry throw ZipException for a
        // duplicate entry.
        saida.putNextEntry(new ZipEntry(nome));
        try (InputStream entrada = new FileInputStream(arquivo)) {
            entrada.transferTo(saida);
        }
        saida.closeEntry();
    }

    /**
     * Extrai o zip em pasta, criando as subpastas e substituindo arquivos existentes. Entradas que
     * apontariam para fora da pasta são recusadas.
     */
    public void unzip(File zip, File pasta) throws IOException {
        // Normalised once, so that the startsWith check below compares clean absolute paths.
        Path raiz = pasta.toPath().toAbsolutePath().normalize();
        Files.createDirectories(raiz);
        try (ZipInputStream entrada = new ZipInputStream(new FileInputStream(zip))) {
            ZipEntry item;
            while ((item = entrada.getNextEntry()) != null) {
                Path alvo = raiz.resolve(item.getName()).normalize();
                // Example: an entry named ../x.txt normalises to a sibling of raiz and fails
                // startsWith. The whole extraction then stops, and files already written stay on
                // disk.
                if (!alvo.startsWith(raiz)) {
                    throw new IOException("Entrada fora da pasta de destino: " + item.getName());
                }
                if (item.isDirectory()) {
                    Files.createDirectories(alvo);
                } else {
                    Files.createDirectories(alvo.getParent());
                    // Copies only the current entry's bytes, because the stream reports end of
                    // data at each entry boundary.
                    Files.copy(entrada, alvo, StandardCopyOption.REPLACE_EXISTING);
                }
                entrada.closeEntry();
            }
        }
    }
}
