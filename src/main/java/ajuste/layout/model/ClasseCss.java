/*
 * Holds one CssItem per visual role plus an integer font-size offset, fills them with defaults,
 * and turns them into JavaFX stylesheet text in toString. Setters and getters pass the same
 * CssItem instances without copying, so editing an item fetched through a getter changes the next
 * generated sheet. toString walks the roles in a fixed order and writes each item's declarations
 * under its own class selector. For most roles it writes them again under compound selectors, then
 * adds fixed rules and a few derived values: a contrasting text colour, an optional summary font
 * size and the table's inner background.
 */
package ajuste.layout.model;

public class ClasseCss {
    private CssItem backdownPrimaria;
    private CssItem backdownSecundaria;

    private CssItem letraPrimariaH1;
    private CssItem letraPrimariaH2;
    private CssItem letraSecundariaH1;
    private CssItem letraSecundariaH2;

    private CssItem painel;
    private CssItem painelH1;
    private CssItem painelH2;
    /**
     * Offset in pixels added to painelH1's font size for the summary label rule. The constructor
     * leaves it at the int default 0, and 0 means no rule is emitted.
     */
    private int ajusteResumoPdv;

    private CssItem letraCampo;
    private CssItem letraCampoCb;

    private CssItem botao;
    private CssItem botaoToggle;
    private CssItem botaoVerde;
    private CssItem botaoVermelho;

    private CssItem tabela;

    /**
     * Gives every CssItem field a non-null default. toString calls toString on each of these
     * fields, so all of them must still be non-null when it runs. Values pass through CssItem's
     * setters, which add the trailing semicolon, so "20px" is stored as "20px;".
     */
    public ClasseCss() {
        // Valores padrão
        backdownPrimaria = new CssItem();
        backdownPrimaria.setCorFundo("#003fce");

        backdownSecundaria = new CssItem();
        backdownSecundaria.setCorFundo("#bec8ff");

        letraPrimariaH1 = new CssItem();
        letraPrimariaH1.setCorLetra("#e3e0dd");
        letraPrimariaH1.setTipoFonte("Inter");
        letraPrimariaH1.setTamanhoFonte("20px");
        letraPrimariaH1.setNegrito("bold");

        letraPrimariaH2 = new CssItem();
        letraPrimariaH2.setCorLetra("#ff8810");
        letraPrimariaH2.setTipoFonte("Inter");
        letraPrimariaH2.setTamanhoFonte("14px");
        letraPrimariaH2.setNegrito("bold");

        // Secondary text styles set no weight, so their blocks carry no -fx-font-weight line.
        letraSecundariaH1 = new CssItem();
        letraSecundariaH1.setCorLetra("#000080");
        letraSecundariaH1.setTipoFonte("Inter");
        letraSecundariaH1.setTamanhoFonte("14px");

        letraSecundariaH2 = new CssItem();
        letraSecundariaH2.setCorLetra("#000080");
        letraSecundariaH2.setTipoFonte("Inter");
        letraSecundariaH2.setTamanhoFonte("12px");

        painel = new CssItem();
        painel.setCorFundo("#f6f6ff");
        painel.setArrendBorda("21px");
        painel.setSombriamento("dropshadow(gaussian, rgba(0,0,0,0.7), 6, 0, 0, 3)");

        painelH1 = new CssItem();
        painelH1.setCorLetra("#000");
        painelH1.setTipoFonte("Inter");
        painelH1.setTamanhoFonte("14px");
        painelH1.setNegrito("bold");

        painelH2 = new CssItem();
        painelH2.setCorLetra("#000");
        painelH2.setTipoFonte("Inter");
        painelH2.setTamanhoFonte("12px");
        painelH2.setNegrito("bold");

        letraCampo = new CssItem();
        letraCampo.setTipoFonte("Inter");
        letraCampo.setTamanhoFonte("14px");
        letraCampo.setCorLetra("#1f2933");
        // The "none" effect reaches the .letra-campo block through CssItem.toString.
        letraCampo.setSombriamento("none");

        letraCampoCb = new CssItem();
        letraCampoCb.setTipoFonte("Inter");
        letraCampoCb.setTamanhoFonte("13px");
        letraCampoCb.setCorLetra("#f0f0f0");

        // The plain button sets no text colour, so its blocks emit no -fx-text-fill line.
        botao = new CssItem();
        botao.setCorFundo("#f9f9ff");
        botao.setTipoFonte("Inter");
        botao.setTamanhoFonte("12px");
        botao.setNegrito("bold");
        botao.setArrendBorda("15px");
        botao.setAltura("31px");
        botao.setLargura("160px");

        // Only the normal state comes from botaoToggle. The hover, selected and pressed colours
        // are literals written in toString, so changing this item's background does not reach
        // them.
        botaoToggle = new CssItem();
        botaoToggle.setCorFundo("#f9f9ff");
        botaoToggle.setCorLetra("#0b0b0b");
        botaoToggle.setTipoFonte("Inter");
        botaoToggle.setTamanhoFonte("16px");
        botaoToggle.setNegrito("bold");
        botaoToggle.setArrendBorda("15px");
        botaoToggle.setSombriamento("dropshadow(gaussian, rgba(0,0,0,0.55), 6, 0, 0, 3)");
        botaoToggle.setAltura("31px");
        botaoToggle.setLargura("220px");

        botaoVerde = new CssItem();
        botaoVerde.setCorFundo("#00c000");
        botaoVerde.setCorLetra("#ffffcc");
        botaoVerde.setTipoFonte("Inter");
        botaoVerde.setTamanhoFonte("12px");
        botaoVerde.setNegrito("bold");
        botaoVerde.setArrendBorda("15px");
        botaoVerde.setAltura("31px");
        botaoVerde.setLargura("160px");

        botaoVermelho = new CssItem();
        botaoVermelho.setCorFundo("#d60a0a");
        botaoVermelho.setCorLetra("#ffffcc");
        botaoVermelho.setTipoFonte("Inter");
        botaoVermelho.setTamanhoFonte("12px");
        botaoVermelho.setNegrito("bold");
        botaoVermelho.setArrendBorda("15px");
        botaoVermelho.setAltura("31px");
        botaoVermelho.setLargura("160px");

        tabela = new CssItem();
        tabela.setCorFundo("#eeeeee");
        tabela.setArrendBorda("4px");
        tabela.setSombriamento("dropshadow(gaussian, rgba(0,0,0,0.35), 6, 0, 0, 3)");

    }

    /**
     * Stores the reference as given. It must be non-null, because toString calls toString on it.
     */
    public void setBackdownPrimaria(CssItem backdownPrimaria) {
        this.backdownPrimaria = backdownPrimaria;
    }

    public void setBackdownSecundaria(CssItem backdownSecundaria) {
        this.backdownSecundaria = backdownSecundaria;
    }

    public void setLetraPrimariaH1(CssItem letraPrimariaH1) {
        this.letraPrimariaH1 = letraPrimariaH1;
    }

    public void setLetraPrimariaH2(CssItem letraPrimariaH2) {
        this.letraPrimariaH2 = letraPrimariaH2;
    }

    public void setLetraSecundariaH1(CssItem letraSecundariaH1) {
        this.letraSecundariaH1 = letraSecundariaH1;
    }

    public void setLetraSecundariaH2(CssItem letraSecundariaH2) {
        this.letraSecundariaH2 = letraSecundariaH2;
    }

    public void setPainel(CssItem painel) {
        this.painel = painel;
    }

    public void setPainelH1(CssItem painelH1) {
        this.painelH1 = painelH1;
    }

    public void setPainelH2(CssItem painelH2) {
        this.painelH2 = painelH2;
    }

    /**
     * Zero turns the summary rule off. A negative value shrinks the summary font, and the result
     * is clamped so it never drops below 1px.
     */
    public void setAjusteResumoPdv(int ajusteResumoPdv) {
        this.ajusteResumoPdv = ajusteResumoPdv;
    }

    public void setLetraCampo(CssItem letraCampo) {
        this.letraCampo = letraCampo;
    }

    public void setLetraCampoCb(CssItem letraCampoCb) {
        this.letraCampoCb = letraCampoCb;
    }

    public void setBotao(CssItem botao) {
        this.botao = botao;
    }

    public void setBotaoToggle(CssItem botaoToggle) {
        this.botaoToggle = botaoToggle;
    }

    public void setBotaoVerde(CssItem botaoVerde) {
        this.botaoVerde = botaoVerde;
    }

    public void setBotaoVermelho(CssItem botaoVermelho) {
        this.botaoVermelho = botaoVermelho;
    }

    public void setTabela(CssItem tabela) {
        this.tabela = tabela;
    }

    // Getters
    public CssItem getBackdownPrimaria() {
        // Returns the stored instance itself, so changes made to it show up in the next toString.
        return backdownPrimaria;
    }

    public CssItem getBackdownSecundaria() {
        return backdownSecundaria;
    }

    public CssItem getLetraPrimariaH1() {
        return letraPrimariaH1;
    }

    public CssItem getLetraPrimariaH2() {
        return letraPrimariaH2;
    }

    public CssItem getLetraSecundariaH1() {
        return letraSecundariaH1;
    }

    public CssItem getLetraSecundariaH2() {
        return letraSecundariaH2;
    }

    public CssItem getPainel() {
        return painel;
    }

    public CssItem getPainelH1() {
        return painelH1;
    }

    public CssItem getPainelH2() {
        return painelH2;
    }

    public int getAjusteResumoPdv() {
        return ajusteResumoPdv;
    }

    public CssItem getLetraCampo() {
        return letraCampo;
    }

    public CssItem getLetraCampoCb() {
        return letraCampoCb;
    }

    public CssItem getBotao() {
        return botao;
    }

    public CssItem getBotaoToggle() {
        return botaoToggle;
    }

    public CssItem getBotaoVerde() {
        return botaoVerde;
    }

    public CssItem getBotaoVermelho() {
        return botaoVermelho;
    }

    public CssItem getTabela() {
        return tabela;
    }

    /**
     * Builds the whole stylesheet in one StringBuilder. Block order matters where two rules of
     * equal specificity set the same property, because the later rule wins. Each CssItem value
     * already ends in a semicolon, so this method adds only selectors, braces and blank lines.
     */
    @Override
    public String toString() {
        StringBuilder css = new StringBuilder();

        css.append(".backdown-primaria {\n")
                .append(backdownPrimaria.toString())
                .append("}\n\n");

        css.append(".backdown-secundaria {\n")
                .append(backdownSecundaria.toString())
                .append("}\n\n");

        // .backdown-fundo is not backed by any field, so its colour can only be changed here.
        css.append(".backdown-fundo {\n")
                .append("    -fx-background-color: #fffdd6;\n")
                .append("}\n\n");

        css.append(".letra-primaria-h1 {\n")
                .append(letraPrimariaH1.toString())
                .append("}\n\n");
        // The same declarations are repeated under .label and .text compound selectors. These
        // carry one more class, so they outrank rules that match the node's type class alone.
        appendBlock(css, ".label.letra-primaria-h1,\n.text.letra-primaria-h1", letraPrimariaH1);

        css.append(".letra-primaria-h2 {\n")
                .append(letraPrimariaH2.toString())
                .append("}\n\n");
        appendBlock(css, ".label.letra-primaria-h2,\n.text.letra-primaria-h2", letraPrimariaH2);

        css.append(".letra-secundaria-h1 {\n")
                .append(letraSecundariaH1.toString())
                .append("}\n\n");
        appendBlock(css, ".label.letra-secundaria-h1,\n.check-box.letra-secundaria-h1,\n.radio-button.letra-secundaria-h1", letraSecundariaH1);

        css.append(".letra-secundaria-h2 {\n")
                .append(letraSecundariaH2.toString())
                .append("}\n\n");
        appendBlock(css, ".label.letra-secundaria-h2,\n.check-box.letra-secundaria-h2,\n.radio-button.letra-secundaria-h2", letraSecundariaH2);

        css.append(".painel {\n")
                .append(painel.toString())
                .append("}\n\n");

        // The text colour for text fields inside a panel is chosen from the panel background. The
        // default "#f6f6ff;" is light, so "#1f2933" is written. corTextoContraste returns no
        // semicolon, which is why ";\n" is appended after it.
        css.append(".text-field.painel {\n")
                .append("    -fx-text-fill: ").append(corTextoContraste(painel.getCorFundo())).append(";\n")
                .append("    -fx-background-radius: 8px;\n")
                .append("    -fx-border-radius: 8px;\n")
                .append("    -fx-effect: dropshadow(gaussian, rgba(0, 0, 0, 0.55), 4, 0, 0, 0);\n")
                .append("}\n\n");

        css.append(".letra-painel-h1 {\n")
                .append(painelH1.toString())
                .append("}\n\n");
        appendBlock(css, ".label.letra-painel-h1,\n.check-box.letra-painel-h1,\n.radio-button.letra-painel-h1", painelH1);
        // Placed right after the panel H1 rules. It emits nothing unless ajusteResumoPdv is
        // non-zero.
        appendResumoPdv(css);

        css.append(".letra-painel-h2 {\n")
                .append(painelH2.toString())
                .append("}\n\n");
        appendBlock(css, ".label.letra-painel-h2,\n.check-box.letra-painel-h2,\n.radio-button.letra-painel-h2", painelH2);

        css.append(".letra-campo {\n")
                .append(letraCampo.toString())
                .append("}\n\n");
        // Only family, size and weight go to the letra-campo control selectors. The text colour
        // goes to the global selectors on the next line.
        appendFontBlock(css, ".text-field.letra-campo,\n.combo-box.letra-campo,\n.check-box.letra-campo,\n.radio-button.letra-campo", letraCampo);
        // These selectors carry no letra-campo class, so letraCampo's colour and font reach every
        // text field, combo-box cell and date-picker field in a scene that loads this sheet.
        appendTextBlock(css, ".text-field,\n.combo-box .list-cell,\n.combo-box-popup .list-cell,\n.date-picker .text-field", letraCampo);
        // Fixed field look that no CssItem controls. It shares selectors with the font block above
        // but sets different properties, so the two blocks do not override each other.
        css.append(".text-field.letra-campo,\n")
                .append(".combo-box.letra-campo {\n")
                .append("    -fx-background-color: #ffffff;\n")
                .append("    -fx-background-radius: 5px;\n")
                .append("    -fx-border-color: #e4e7eb;\n")
                .append("    -fx-border-radius: 5px;\n")
                .append("    -fx-border-width: 1px;\n")
                .append("    -fx-padding: 6px 10px;\n")
                .append("    -fx-prompt-text-fill: #9aa4b2;\n")
                .append("    -fx-effect: none;\n")
                .append("}\n\n");
        // The focus border and the combo-box internals are literals as well; no CssItem feeds
        // them.
        css.append(".text-field.letra-campo:focused,\n")
                .append(".combo-box.letra-campo:focused {\n")
                .append("    -fx-border-color: #0088ff;\n")
                .append("    -fx-effect: dropshadow(gaussian, rgba(0, 136, 255, 0.18), 4, 0, 0, 0);\n")
                .append("}\n\n")
                .append(".combo-box.letra-campo > .list-cell {\n")
                .append("    -fx-background-color: transparent;\n")
                .append("    -fx-padding: 0;\n")
                .append("}\n\n")
                .append(".combo-box.letra-campo .arrow-button {\n")
                .append("    -fx-background-color: transparent;\n")
                .append("    -fx-padding: 0 0 0 6px;\n")
                .append("}\n\n")
                .append(".combo-box.letra-campo .arrow {\n")
                .append("    -fx-background-color: #6b7280;\n")
                .append("}\n\n");

        css.append(".letra-campo-cb {\n")
                .append(letraCampoCb.toString())
                .append("}\n\n");

        css.append(".botao {\n")
                .append(botao.toString())
                .append("}\n\n");
        appendBlock(css, ".button.botao", botao);

        css.append(".toggle-botao {\n")
                .append(botaoToggle.toString())
                .append("}\n\n");
        appendBlock(css, ".button.toggle-botao", botaoToggle);
        // The toggle's state colours are literals. The selected background equals
        // backdownPrimaria's default "#003fce" only by value, so changing backdownPrimaria leaves
        // it unchanged.
        css.append(".toggle-botao:hover {\n")
                .append("    -fx-background-color: #ffffff;\n")
                .append("}\n\n");
        css.append(".toggle-botao:selected {\n")
                .append("    -fx-background-color: #003fce;\n")
                .append("    -fx-text-fill: #ffffcc;\n")
                .append("}\n\n");
        css.append(".toggle-botao:selected:hover {\n")
                .append("    -fx-background-color: #002f99;\n")
                .append("}\n\n");
        css.append(".toggle-botao:pressed {\n")
                .append("    -fx-background-color: #dfe5ff;\n")
                .append("    -fx-effect: dropshadow(gaussian, rgba(0, 0, 0, 0.4), 4, 0, 0, 2);\n")
                .append("}\n\n");
        css.append(".toggle-botao:selected:pressed {\n")
                .append("    -fx-background-color: #00277f;\n")
                .append("}\n\n");

        css.append(".botao-verde {\n")
                .append(botaoVerde.toString())
                .append("}\n\n");
        appendBlock(css, ".button.botao-verde", botaoVerde);

        css.append(".botao-vermelho {\n")
                .append(botaoVermelho.toString())
                .append("}\n\n");
        appendBlock(css, ".button.botao-vermelho", botaoVermelho);

        // cssFundoInternoTabela adds its lines before the closing brace, so they sit inside the
        // .tabela rule.
        css.append(".tabela {\n")
                .append(tabela.toString())
                .append(cssFundoInternoTabela())
                .append("}\n\n");

        return css.toString();
    }

    /**
     * Writes one rule with the item's full declarations. An empty item still produces the selector
     * with an empty body.
     */
    private void appendBlock(StringBuilder css, String selector, CssItem item) {
        css.append(selector).append(" {\n")
                .append(item.toString())
                .append("}\n\n");
    }

    /**
     * Worked example: painelH1's default "14px;" parses to 14. With ajusteResumoPdv at -2 this
     * writes 12px, and with +4 it writes 18px. At -20 it writes max(1, -6) = 1px.
     */
    private void appendResumoPdv(StringBuilder css) {
        if (ajusteResumoPdv == 0) {
            return;
        }
        // 12 is used when painelH1 or its size is null, or when the size is not a plain pixel
        // integer.
        int tamanhoPainelH1 = tamanhoFonteEmPixels(painelH1, 12);
        // Math.max keeps the size at 1px or more when the offset is a large negative number.
        int tamanhoResumo = Math.max(1, tamanhoPainelH1 + ajusteResumoPdv);
        css.append(".label.letra-painel-h1.letra-resumo-pdv {\n")
                .append("    -fx-font-size: ").append(tamanhoResumo).append("px;\n")
                .append("}\n\n");
    }

    /**
     * Strips the semicolon added by CssItem and the px unit, then parses an int. "14px;" becomes
     * 14, while "1.2em;" or "13.5px;" fails to parse and returns the fallback.
     */
    private int tamanhoFonteEmPixels(CssItem item, int fallback) {
        if (item == null || item.getTamanhoFonte() == null) {
            return fallback;
        }
        String tamanho = item.getTamanhoFonte().replace(";", "").replace("px", "").trim();
        try {
            return Integer.parseInt(tamanho);
        } catch (NumberFormatException exception) {
            return fallback;
        }
    }

    /**
     * Skips the rule when the item has no family, size or weight, so no empty selector block is
     * written.
     */
    private void appendFontBlock(StringBuilder css, String selector, CssItem item) {
        String fontCss = fontCss(item);
        if (fontCss.isBlank()) {
            return;
        }
        css.append(selector).append(" {\n")
                .append(fontCss)
                .append("}\n\n");
    }

    /**
     * Writes the text fill plus the font properties. The values already end in ';', so each line
     * only adds a newline.
     */
    private void appendTextBlock(StringBuilder css, String selector, CssItem item) {
        StringBuilder textCss = new StringBuilder();
        if (item.getCorLetra() != null) {
            textCss.append("    -fx-text-fill: ").append(item.getCorLetra()).append("\n");
        }
        textCss.append(fontCss(item));
        // The builder is empty only when the item has no colour and no font fields.
        if (textCss.length() == 0) {
            return;
        }
        css.append(selector).append(" {\n")
                .append(textCss)
                .append("}\n\n");
    }

    private String fontCss(CssItem item) {
        StringBuilder css = new StringBuilder();
        if (item.getTipoFonte() != null) {
            css.append("    -fx-font-family: ").append(item.getTipoFonte()).append("\n");
        }
        if (item.getTamanhoFonte() != null) {
            css.append("    -fx-font-size: ").append(item.getTamanhoFonte()).append("\n");
        }
        if (item.getNegrito() != null) {
            css.append("    -fx-font-weight: ").append(item.getNegrito()).append("\n");
        }
        return css.toString();
    }

    /**
     * Picks a readable text colour by weighting a 6-digit hex background's channels by 0.299,
     * 0.587 and 0.114 and dividing by 255. A result below 0.5 gives white. For "#003fce": 63·0.587
     * + 206·0.114 ≈ 60.47, and 60.47/255 ≈ 0.24, so "#ffffff". For "#f6f6ff" the result is about
     * 0.97, so "#1f2933".
     */
    private String corTextoContraste(String corFundo) {
        if (corFundo == null) {
            return "#1f2933";
        }
        String hexadecimal = corFundo.replace(";", "").trim();
        // Short forms such as "#000", colour names and rgba(...) fail the pattern and fall back to
        // the dark colour.
        if (!hexadecimal.matches("#[0-9a-fA-F]{6}")) {
            return "#1f2933";
        }
        int vermelho = Integer.parseInt(hexadecimal.substring(1, 3), 16);
        int verde = Integer.parseInt(hexadecimal.substring(3, 5), 16);
        int azul = Integer.parseInt(hexadecimal.substring(5, 7), 16);
        double luminancia = (0.299 * vermelho + 0.587 * verde + 0.114 * azul) / 255.0;
        return luminancia < 0.5 ? "#ffffff" : "#1f2933";
    }

    /**
     * Uses the table background for both the normal and the alternate inner background, so
     * alternating rows get the same colour. Returns an empty string when the table has no
     * background, so nothing is added inside the rule.
     */
    private String cssFundoInternoTabela() {
        if (tabela.getCorFundo() == null) {
            return "";
        }
        return "    -fx-control-inner-background: " + tabela.getCorFundo() + "\n"
                + "    -fx-control-inner-background-alt: " + tabela.getCorFundo() + "\n";
    }
}
