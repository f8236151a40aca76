/*
 * Writes the block C closing line. Its count is the shared GerarSped.qtdLinhaBlC plus one for C990
 * itself, so it must run after every other block C line has been built.
 */
package financeiro.sped.blocos;

import financeiro.sped.GerarSped;

/**
 * Bloco C, registros C500 a C990: sem contas de energia, agua ou comunicacao, so o encerramento
 * C990 com as linhas contadas em GerarSped.qtdLinhaBlC mais ele mesmo.
 */
public class BlocoC500a990 extends JanelaBloco {

    public BlocoC500a990() {
        super("Bloco C - C500 a C990");
    }

    public String getInfSalvas() {
        return registrar("|C990|" + (GerarSped.qtdLinhaBlC + 1) + "|\n");
    }
}
