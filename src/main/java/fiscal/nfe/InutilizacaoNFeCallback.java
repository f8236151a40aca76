/*
 * One-method callback: retornoIntiliza receives two strings, three ints and a final string.
 */
package fiscal.nfe;

public interface InutilizacaoNFeCallback {
    void retornoIntiliza(String situacao, String message, int numeroSerie, int minNumero, int maxNumero, String proc);
}
