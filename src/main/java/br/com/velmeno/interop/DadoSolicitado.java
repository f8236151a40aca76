/*
 * JNA mirror of one requested-data record. The field order and the fixed array sizes set the
 * native layout, and the getters turn the zero-terminated byte fields into trimmed strings.
 */
package br.com.velmeno.interop;

import com.sun.jna.Structure;
import com.sun.jna.Structure.FieldOrder;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * Um dado que a transação pede para continuar (retorno MOREDATA): o parâmetro, a mensagem, a
 * máscara e, quando é escolha, as opções do menu.
 */
@FieldOrder({"identificador", "tipoDado", "prompt", "mascara", "numOpcoes", "opcoes"})
public class DadoSolicitado extends Structure {

    static final int TAMANHO_OPCAO = 41;

    public short identificador;
    public byte tipoDado;
    public byte[] prompt = new byte[84];
    public byte[] mascara = new byte[30];
    public byte numOpcoes;
    // Holds room for 40 options of 41 bytes each, laid out back to back.
    public byte[] opcoes = new byte[40 * TAMANHO_OPCAO];

    public String getPrompt() {
        return texto(prompt, 0, prompt.length);
    }

    public String getMascara() {
        return texto(mascara, 0, mascara.length);
    }

    public ArrayList<String> getOpcoes() {
        ArrayList<String> lista = new ArrayList<>();
        for (int i = 0; i < numOpcoes; i++) {
            // Option i starts at byte i*41; for example, option 2 is read from byte 82.
            lista.add(texto(opcoes, i * TAMANHO_OPCAO, TAMANHO_OPCAO));
        }
        return lista;
    }

    static String texto(byte[] dados, int inicio, int tamanho) {
        int fim = inicio;
        // Scanning stops at a zero byte or at the slot's end, so a slot with no terminator never
        // reads into the next one.
        while (fim < inicio + tamanho && dados[fim] != 0) {
            fim++;
        }
        return new String(dados, inicio, fim - inicio, StandardCharsets.ISO_8859_1).trim();
    }
}
