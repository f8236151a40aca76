/*
 * Holds up to ten CSS values for one style role and renders them as JavaFX declaration lines.
 * Every setter normalizes its input, so stored values are either null or end with a semicolon, and
 * toString can append them without adding punctuation. Blank input becomes null, which drops that
 * property from the output.
 */
package ajuste.layout.model;

public class CssItem {
    private String corFundo;
    private String corLetra;
    private String tipoFonte;
    private String tamanhoFonte;
    private String negrito;
    private String arrendBorda;
    private String corBorda;
    private String sombriamento;
    private String altura;
    private String largura;

    /**
     * Normalizes a value in steps: blank becomes null, then the value is trimmed, doubled
     * semicolons are collapsed, and one trailing ';' is ensured. For "14px;;;", the replace gives
     * "14px;;" and the endsWith step cuts it to "14px;". Plain "14px" becomes "14px;".
     */
    private String fix(String value) {
        if (value == null || value.isBlank()) {
            return null;
        }

        value = value.trim();

        value = value.replace(";;", ";");

        if (value.endsWith(";;")) {
            value = value.substring(0, value.length() - 1);
        }

        if (!value.endsWith(";")) {
            value = value + ";";
        }

        return value;
    }

    /**
     * Removes every double quote, trims, then wraps the name in quotes followed by ';'. Both Inter
     * and a quoted Inter are stored as the quoted name plus a semicolon.
     */
    private String fixFont(String font) {
        if (font == null || font.isBlank()) {
            return null;
        }

        font = font.replace("\"", "").trim();

        return "\"" + font + "\";";
    }

    // Setters
    public void setCorFundo(String corFundo) {
        this.corFundo = fix(corFundo);
    }

    public void setCorLetra(String corLetra) {
        this.corLetra = fix(corLetra);
    }

    public void setTipoFonte(String tipoFonte) {
        this.tipoFonte = fixFont(tipoFonte);
    }

    public void setTamanhoFonte(String tamanhoFonte) {
        this.tamanhoFonte = fix(tamanhoFonte);
    }

    public void setNegrito(String negrito) {
        this.negrito = fix(negrito);
    }

    public void setArrendBorda(String arrendBorda) {
        this.arrendBorda = fix(arrendBorda);
    }

    public void setCorBorda(String corBorda) {
        this.corBorda = fix(corBorda);
    }

    public void setSombriamento(String sombriamento) {
        this.sombriamento = fix(sombriamento);
    }

    public void setAltura(String altura) {
        this.altura = fix(altura);
    }

    public void setLargura(String largura) {
        this.largura = fix(largura);
    }

    // Getters
    public String getCorFundo() { return corFundo; }
    public String getCorLetra() { return corLetra; }
    public String getTipoFonte() { return tipoFonte; }
    public String getTamanhoFonte() { return tamanhoFonte; }
    public String getNegrito() { return negrito; }
    public String getArrendBorda() { return arrendBorda; }
    public String getCorBorda() { return corBorda; }
    public String getSombriamento() { return sombriamento; }
    public String getAltura() { return altura; }
    public String getLargura() { return largura; }

    /**
     * True only when all ten fields are null. Setters turn blank strings into null, so setting
     * only blanks keeps an item empty.
     */
    public boolean isEmpty() {
        return corFundo == null && corLetra == null && tipoFonte == null &&
                tamanhoFonte == null && negrito == null && arrendBorda == null &&
                corBorda == null && sombriamento == null && altura == null && largura == null;
    }

    /**
     * Copies the fields directly, skipping the setters because the values are already normalized.
     * Strings are immutable, so the copy and the original change independently.
     */
    @Override
    public CssItem clone() {
        CssItem clone = new CssItem();
        clone.corFundo = this.corFundo;
        clone.corLetra = this.corLetra;
        clone.tipoFonte = this.tipoFonte;
        clone.tamanhoFonte = this.tamanhoFonte;
        clone.negrito = this.negrito;
        clone.arrendBorda = this.arrendBorda;
        clone.corBorda = this.corBorda;
        clone.sombriamento = this.sombriamento;
        clone.altura = this.altura;
        clone.largura = this.largura;
        return clone;
    }

    /**
     * Emits one indented line per non-null field in a fixed order. An empty item gives an empty
     * string.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        if (corFundo != null) {
            sb.append("    -fx-background-color: ").append(corFundo).append("\n");
        }
        if (corLetra != null) {
            sb.append("    -fx-text-fill: ").append(corLetra).append("\n");
        }
        if (tipoFonte != null) {
            sb.append("    -fx-font-family: ").append(tipoFonte).append("\n");
        }
        if (tamanhoFonte != null) {
            sb.append("    -fx-font-size: ").append(tamanhoFonte).append("\n");
        }
        if (negrito != null) {
            sb.append("    -fx-font-weight: ").append(negrito).append("\n");
        }
        if (arrendBorda != null) {
            sb.append("    -fx-background-radius: ").append(arrendBorda).append("\n");
        }
        // The 1px border width is added only when a border colour is set. The border radius reuses
        // arrendBorda, so the border and background corners match.
        if (corBorda != null) {
            sb.append("    -fx-border-color: ").append(corBorda).append("\n");
            sb.append("    -fx-border-width: 1px;\n");
            if (arrendBorda != null) {
                sb.append("    -fx-border-radius: ").append(arrendBorda).append("\n");
            }
        }
        if (sombriamento != null) {
            sb.append("    -fx-effect: ").append(sombriamento).append("\n");
        }
        if (altura != null) {
            sb.append("    -fx-pref-height: ").append(altura).append("\n");
        }
        if (largura != null) {
            sb.append("    -fx-pref-width: ").append(largura).append("\n");
        }
        return sb.toString();
    }
}
