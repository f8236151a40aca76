/*
 * Stores and returns an empty string, so this part adds no lines to the file and its window shows
 * the prompt text from JanelaBloco.
 */
package financeiro.sped.blocos;

/**
 * Bloco C, registros C300 a C495 (notas modelo 2 e cupons de ECF): o programa emite NF-e e NFC-e,
 * que vao no C100, entao estes registros nao sao gerados.
 */
public class BlocoC300a495 extends JanelaBloco {

    public BlocoC300a495() {
        super("Bloco C - C300 a C495");
    }

    public String getInfSalvas() {
        return registrar("");
    }
}
