/*
 * Stores and returns two fixed lines whatever the data. B990 counts both of them.
 */
package financeiro.sped.blocos;

/**
 * Bloco B - servicos (ISS): sem movimento,  com indicador 1 e  com 2 linhas.
 */
public class BlocoB extends JanelaBloco {

    public BlocoB() {
        super("Bloco B - servicos (ISS)");
    }

    public String getInfSalvas() {
        return registrar("|B001|1|\n|B990|2|\n");
    }
}
