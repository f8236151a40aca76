/*
 * Stores and returns three fixed lines, and 1990 reports those same three lines.
 */
package financeiro.sped.blocos;

/**
 * Bloco 1 - outras informacoes: 1001 com dados, 1010 com todos os indicadores "N" (nenhuma das
 * atividades que exigem os registros 1100 a 1960) e 1990.
 */
public class Bloco1 extends JanelaBloco {

    public Bloco1() {
        super("Bloco 1 - outras informacoes");
    }

    public String getInfSalvas() {
        return registrar("|1001|0|\n|1010|N|N|N|N|N|N|N|N|N|N|N|N|N|\n|1990|3|\n");
    }
}
