/*
 * Shared, unsynchronized static colour and text-size settings. There are two parallel sets: the
 * main one and one suffixed Frente, which start with identical colours. Changes are not announced,
 * so only code that reads these fields afterwards sees them.
 */
package core.model;

import java.awt.Color;

public final class TemaAplicacao {

    public static int temaPrincipal;
    public static Color corDestaque = new Color(0, 51, 153);
    public static Color corInterno = new Color(204, 204, 204);
    public static Color corLetra1 = Color.BLACK;
    public static Color corLetra2 = Color.BLACK;
    public static int temaFrenteCaixa;
    public static Color corDestaqueFrente = new Color(0, 51, 153);
    public static Color corInternoFrente = new Color(204, 204, 204);
    public static Color corLetra1Frente = Color.BLACK;
    public static Color corLetra2Frente = Color.BLACK;
    public static int tipoPDV = 1;
    /**
     * Both size fields start at -1, and both count fields start at 37.
     */
    public static int tamanhoLetra1 = -1;
    public static int quantidadeLetras1 = 37;
    public static int tamanhoLetra2 = -1;
    public static int quantidadeLetras2 = 37;

    private TemaAplicacao() {
    }
}
