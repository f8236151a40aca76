/*
 * Stores and returns two fixed lines whatever the data. D990 counts both of them.
 */
package financeiro.sped.blocos;

/**
 * Bloco D - documentos de transporte e comunicacao: sem movimento,  com indicador 1 e  com 2 linhas.
 */
public class BlocoD extends JanelaBloco {

    public BlocoD() {
        super("Bloco D - documentos de transporte e comunicacao");
    }

    public String getInfSalvas() {
        return registrar("|D001|1|\n|D990|2|\n");
    }
}
