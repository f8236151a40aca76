/*
 * Holds mutable static fields shared across the PDV and builds the main window icon once, when the
 * class is initialized. The icon is first read from an .ico file on a fixed disk path, keeping its
 * largest PNG-encoded image. If that fails it comes from a classpath resource, and if both fail
 * the field stays null. The file is parsed by hand with little-endian readers and a PNG signature
 * check, and any exception while reading or parsing it is swallowed and treated as no icon.
 */
package pdv;

import java.io.ByteArrayInputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.ImageIcon;

import pdv.legacy.pedido.InformarDescontoRateado;

/**
 * Estado estático residual da FuncFX legada.
 *
 * <p>
 * Concentra campos globais usados pelo PDV.
 */
public final class PdvLegacyContext {

    private static final String ICONE_ALRA = "/imagens/alra sistema.png";

    private static final String ICONE_ALRA_EXTERNO = "C:\\ElvaVel\\icone.ico";

    public static boolean testeTEF;

    public static boolean pdvEstaAberto;

    /**
     * Set when the class is first initialized; both path constants it relies on are compile-time
     * constants, so they already hold their values at that point.
     */
    public static ImageIcon imagemPrincipal = carregarIconeAlra();

    public static InformarDescontoRateado informarDescontoRateado;

    /**
     * Evita instanciação de um holder utilitário.
     */
    private PdvLegacyContext() {
    }

    private static ImageIcon carregarIconeAlra() {
        ImageIcon iconeExterno = carregarMaiorImagemDoIco(ICONE_ALRA_EXTERNO);
        if (iconeExterno != null) {
            return iconeExterno;
        }

        URL recurso = PdvLegacyContext.class.getResource(ICONE_ALRA);
        return recurso == null ? null : new ImageIcon(recurso);
    }

    private static ImageIcon carregarMaiorImagemDoIco(String caminhoIcone) {
        try {
            byte[] dados = Files.readAllBytes(Path.of(caminhoIcone));
            // At least 22 bytes are needed, the 6-byte ICO header plus one 16-byte directory
            // entry, and the word at offset 2 must be 1, the ICO type for icons.
            if (dados.length < 22 || lerUnsignedShortLE(dados, 2) != 1) {
                return null;
            }

            int totalImagens = lerUnsignedShortLE(dados, 4);
            int melhorOffset = -1;
            int melhorTamanho = 0;
            int melhorArea = -1;

            for (int i = 0; i < totalImagens; i++) {
                // Directory entries are 16 bytes each and start right after the header, so entry 2
                // begins at 6 + 32 = 38; a declared count larger than the file holds stops at the
                // first truncated entry.
                int entrada = 6 + (i * 16);
                if (entrada + 16 > dados.length) {
                    break;
                }

                int largura = Byte.toUnsignedInt(dados[entrada]);
                int altura = Byte.toUnsignedInt(dados[entrada + 1]);
                // In the ICO format a stored size byte of 0 means 256 pixels.
                largura = largura == 0 ? 256 : largura;
                altura = altura == 0 ? 256 : altura;
                int tamanho = lerIntLE(dados, entrada + 8);
                int offset = lerIntLE(dados, entrada + 12);

                // Only entries whose data lies inside the file and starts with the PNG signature
                // are considered; entries in any other encoding are skipped.
                if (offset < 0 || tamanho <= 0 || offset + tamanho > dados.length || !ehPng(dados, offset)) {
                    continue;
                }

                int area = largura * altura;
                // Strict greater-than keeps the first of equally sized images; e.g. entries of
                // 32x32 (area 1024) and 0x0 (read as 256x256, area 65536) select the second.
                if (area > melhorArea) {
                    melhorArea = area;
                    melhorOffset = offset;
                    melhorTamanho = tamanho;
                }
            }

            return melhorOffset < 0 ? null : new ImageIcon(new ByteArrayInputStream(dados, melhorOffset, melhorTamanho).readAllBytes());
        } catch (Exception ex) {
            return null;
        }
    }

    private static int lerUnsignedShortLE(byte[] dados, int offset) {
        return Byte.toUnsignedInt(dados[offset]) | (Byte.toUnsignedInt(dados[offset + 1]) << 8);
    }

    private static int lerIntLE(byte[] dados, int offset) {
        return Byte.toUnsignedInt(dados[offset])
                | (Byte.toUnsignedInt(dados[offset + 1]) << 8)
                | (Byte.toUnsignedInt(dados[offset + 2]) << 16)
                | (Byte.toUnsignedInt(dados[offset + 3]) << 24);
    }

    private static boolean ehPng(byte[] dados, int offset) {
        return offset + 8 <= dados.length
                && Byte.toUnsignedInt(dados[offset]) == 0x89
                && dados[offset + 1] == 0x50
                && dados[offset + 2] == 0x4E
                && dados[offset + 3] == 0x47
                && dados[offset + 4] == 0x0D
                && dados[offset + 5] == 0x0A
                && dados[offset + 6] == 0x1A
                && dados[offset + 7] == 0x0A;
    }
}
