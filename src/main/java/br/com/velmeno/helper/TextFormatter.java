/*
 * Static helper with one method that decodes a native text buffer as ISO-8859-1.
 */
package br.com.velmeno.helper;

import java.nio.charset.StandardCharsets;

/**
 * Converte os buffers de texto da biblioteca TEF (terminados em zero) em texto de comprovante.
 */
public final class TextFormatter {

    private TextFormatter() {
    }

    /**
     * Corta no primeiro byte zero; o '\' que a biblioteca usa como quebra vira nova linha.
     */
    public static String formatImpressao(byte[] valor) {
        int fim = 0;
        // With no zero byte the whole array is used. Example: bytes [65,0,66] yield "A".
        while (fim < valor.length && valor[fim] != 0) {
            fim++;
        }
        return new String(valor, 0, fim, StandardCharsets.ISO_8859_1).replace('\\', '\n').trim();
    }
}
