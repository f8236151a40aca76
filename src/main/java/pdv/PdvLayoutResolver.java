/*
 * Maps the configured PDV type to an FXML layout path. Types 1 and 2 pick their own layouts; null
 * or any other value gets LAYOUT_3.
 */
package pdv;

/**
 * Seleciona o layout PDV pelo tipo configurado.
 */
public final class PdvLayoutResolver {

    public static final String LAYOUT_1 = "/fxml/pdv/pdvlayout1.fxml";
    public static final String LAYOUT_2 = "/fxml/pdv/pdvlayout2.fxml";
    public static final String LAYOUT_3 = "/fxml/pdv/pdvlayout3.fxml";

    private PdvLayoutResolver() {
    }

    public static String resolver(Integer tipoPdv) {
        // Comparing with Integer.valueOf(1).equals avoids unboxing, so a null tipoPdv falls
        // through safely.
        if (Integer.valueOf(1).equals(tipoPdv)) {
            return LAYOUT_1;
        }
        if (Integer.valueOf(2).equals(tipoPdv)) {
            return LAYOUT_2;
        }
        return LAYOUT_3;
    }
}
