/*
 * Pairs a font name with a numeric id. toString returns only the name, so the object prints as
 * that name.
 */
package ajuste.layout.model;

public class LetraFont {
    private String font;
    private int idFont;

    public String getFont() {
        return font;
    }

    public LetraFont(String font, int id) {
        this.font = font;
        this.idFont = id;
    }

    @Override
    public String toString() {
        return font;
    }

    public int getIdFont() {
        return idFont;
    }
};
