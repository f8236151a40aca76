/*
 * Holds two complete JavaFX stylesheets as text-block constants. PADRAO and BRANCO style the same
 * class names, which cover backdrops, heading text, panels, input fields, buttons, toggle buttons
 * and tables. They differ in colors, fonts, sizes, weights and shadows. Both are package-private
 * strings, so the CSS is carried as text instead of being loaded from a file. Any change to a
 * class name has to be made in both constants, or one theme will stop styling nodes that use that
 * class.
 */
package ajuste.layout.service;

/**
 * A final class with no instances, used only as a holder for the two constants.
 */
final class ThemeCss {
  private ThemeCss() {}

  /**
   * In this theme, most text and button classes are declared twice: once bare, such as .botao, and
   * once tied to a control type, such as .button.botao. The two-class form is more specific than
   * JavaFX's built-in one-class .button rule, so its values win over the default button look. The
   * rules for .text-field and .combo-box .list-cell carry no class of their own, so they reach
   * every text field and combo cell in a scene that uses this sheet. .letra-resumo-pdv only raises
   * the size to 24px on a label that also has letra-painel-h1. Setting the table's inner
   * background and its alt background to the same value removes row striping.
   */
  static final String PADRAO = """
      .backdown-primaria {
          -fx-background-color: #0363CA;
      }

      .backdown-secundaria {
          -fx-background-color: #BAE0F5;
      }

      .backdown-fundo {
          -fx-background-color: #fffdd6;
      }

      .letra-primaria-h1 {
          -fx-text-fill: #FFFFFF;
          -fx-font-family: "Roboto";
          -fx-font-size: 14px;
          -fx-font-weight: bold;
      }

      .label.letra-primaria-h1,
      .text.letra-primaria-h1 {
          -fx-text-fill: #FFFFFF;
          -fx-font-family: "Roboto";
          -fx-font-size: 14px;
          -fx-font-weight: bold;
      }

      .letra-primaria-h2 {
          -fx-text-fill: #FFFFFF;
          -fx-font-family: "Roboto";
          -fx-font-size: 12px;
          -fx-font-weight: bold;
      }

      .label.letra-primaria-h2,
      .text.letra-primaria-h2 {
          -fx-text-fill: #FFFFFF;
          -fx-font-family: "Roboto";
          -fx-font-size: 12px;
          -fx-font-weight: bold;
      }

      .letra-secundaria-h1 {
          -fx-text-fill: #000080;
          -fx-font-family: "Roboto";
          -fx-font-size: 14px;
          -fx-font-weight: bold;
      }

      .label.letra-secundaria-h1,
      .check-box.letra-secundaria-h1,
      .radio-button.letra-secundaria-h1 {
          -fx-text-fill: #000080;
          -fx-font-family: "Roboto";
          -fx-font-size: 14px;
          -fx-font-weight: bold;
      }

      .letra-secundaria-h2 {
          -fx-text-fill: #000080;
          -fx-font-family: "Roboto";
          -fx-font-size: 12px;
          -fx-font-weight: bold;
      }

      .label.letra-secundaria-h2,
      .check-box.letra-secundaria-h2,
      .radio-button.letra-secundaria-h2 {
          -fx-text-fill: #000080;
          -fx-font-family: "Roboto";
          -fx-font-size: 12px;
          -fx-font-weight: bold;
      }

      .painel {
          -fx-background-color: #E8F4FF;
          -fx-background-radius: 8px;
          -fx-effect: dropshadow(gaussian, rgba(0,0,0,0.3), 4, 0, 0, 2);
      }

      .text-field.painel {
          -fx-text-fill: #1f2933;
          -fx-background-radius: 8px;
          -fx-border-radius: 8px;
          -fx-effect: dropshadow(gaussian, rgba(0, 0, 0, 0.55), 4, 0, 0, 0);
      }

      .letra-painel-h1 {
          -fx-text-fill: #000080;
          -fx-font-family: "Roboto";
          -fx-font-size: 14px;
          -fx-font-weight: bold;
      }

      .label.letra-painel-h1,
      .check-box.letra-painel-h1,
      .radio-button.letra-painel-h1 {
          -fx-text-fill: #000080;
          -fx-font-family: "Roboto";
          -fx-font-size: 14px;
          -fx-font-weight: bold;
      }

      .label.letra-painel-h1.letra-resumo-pdv {
          -fx-font-size: 24px;
      }

      .letra-painel-h2 {
          -fx-text-fill: #000080;
          -fx-font-family: "Roboto";
          -fx-font-size: 12px;
          -fx-font-weight: bold;
      }

      .label.letra-painel-h2,
      .check-box.letra-painel-h2,
      .radio-button.letra-painel-h2 {
          -fx-text-fill: #000080;
          -fx-font-family: "Roboto";
          -fx-font-size: 12px;
          -fx-font-weight: bold;
      }

      .letra-campo {
          -fx-text-fill: #1F2933;
          -fx-font-family: "Inter";
          -fx-font-size: 14px;
          -fx-font-weight: normal;
          -fx-effect: none;
      }

      .text-field.letra-campo,
      .combo-box.letra-campo,
      .check-box.letra-campo,
      .radio-button.letra-campo {
          -fx-font-family: "Inter";
          -fx-font-size: 14px;
          -fx-font-weight: normal;
      }

      .text-field,
      .combo-box .list-cell,
      .combo-box-popup .list-cell,
      .date-picker .text-field {
          -fx-text-fill: #1F2933;
          -fx-font-family: "Inter";
          -fx-font-size: 14px;
          -fx-font-weight: normal;
      }

      .text-field.letra-campo,
      .combo-box.letra-campo {
          -fx-background-color: #ffffff;
          -fx-background-radius: 5px;
          -fx-border-color: #e4e7eb;
          -fx-border-radius: 5px;
          -fx-border-width: 1px;
          -fx-padding: 6px 10px;
          -fx-prompt-text-fill: #9aa4b2;
          -fx-effect: none;
      }

      .text-field.letra-campo:focused,
      .combo-box.letra-campo:focused {
          -fx-border-color: #0088ff;
          -fx-effect: dropshadow(gaussian, rgba(0, 136, 255, 0.18), 4, 0, 0, 0);
      }

      .combo-box.letra-campo > .list-cell {
          -fx-background-color: transparent;
          -fx-padding: 0;
      }

      .combo-box.letra-campo .arrow-button {
          -fx-background-color: transparent;
          -fx-padding: 0 0 0 6px;
      }

      .combo-box.letra-campo .arrow {
          -fx-background-color: #6b7280;
      }

      .letra-campo-cb {
          -fx-text-fill: #F0F0F0;
          -fx-font-family: "Inter";
          -fx-font-size: 12px;
          -fx-font-weight: normal;
      }

      .botao {
          -fx-background-color: #e8f4ff;
          -fx-text-fill: #000080;
          -fx-font-family: "Roboto";
          -fx-font-size: 12px;
          -fx-font-weight: bold;
          -fx-background-radius: 8px;
          -fx-effect: dropshadow(gaussian, rgba(0,0,0,0.18), 3, 0, 0, 1);
          -fx-pref-height: 31px;
          -fx-pref-width: 160px;
      }

      .button.botao {
          -fx-background-color: #e8f4ff;
          -fx-text-fill: #000080;
          -fx-font-family: "Roboto";
          -fx-font-size: 12px;
          -fx-font-weight: bold;
          -fx-background-radius: 8px;
          -fx-effect: dropshadow(gaussian, rgba(0,0,0,0.18), 3, 0, 0, 1);
          -fx-pref-height: 31px;
          -fx-pref-width: 160px;
      }

      .toggle-botao {
          -fx-background-color: #f9f9ff;
          -fx-text-fill: #0b0b0b;
          -fx-font-family: "Inter";
          -fx-font-size: 16px;
          -fx-font-weight: bold;
          -fx-background-radius: 5px;
          -fx-effect: dropshadow(gaussian, rgba(0, 0, 0, 0.55), 6, 0, 0, 3);
          -fx-pref-height: 31px;
          -fx-pref-width: 220px;
      }

      .button.toggle-botao {
          -fx-background-color: #f9f9ff;
          -fx-text-fill: #0b0b0b;
          -fx-font-family: "Inter";
          -fx-font-size: 16px;
          -fx-font-weight: bold;
          -fx-background-radius: 5px;
          -fx-effect: dropshadow(gaussian, rgba(0, 0, 0, 0.55), 6, 0, 0, 3);
          -fx-pref-height: 31px;
          -fx-pref-width: 220px;
      }

      .toggle-botao:hover {
          -fx-background-color: #ffffff;
      }

      .toggle-botao:selected {
          -fx-background-color: #003fce;
          -fx-text-fill: #ffffcc;
      }

      .toggle-botao:selected:hover {
          -fx-background-color: #002f99;
      }

      .toggle-botao:pressed {
          -fx-background-color: #dfe5ff;
          -fx-effect: dropshadow(gaussian, rgba(0, 0, 0, 0.4), 4, 0, 0, 2);
      }

      .toggle-botao:selected:pressed {
          -fx-background-color: #00277f;
      }

      .botao-verde {
          -fx-background-color: #00c000;
          -fx-text-fill: #ffffcc;
          -fx-font-family: "Inter";
          -fx-font-size: 12px;
          -fx-font-weight: bold;
          -fx-background-radius: 5px;
          -fx-effect: dropshadow(gaussian, rgba(0, 0, 0, 0.55), 6, 0, 0, 3);
          -fx-pref-height: 31px;
          -fx-pref-width: 160px;
      }

      .button.botao-verde {
          -fx-background-color: #00c000;
          -fx-text-fill: #ffffcc;
          -fx-font-family: "Inter";
          -fx-font-size: 12px;
          -fx-font-weight: bold;
          -fx-background-radius: 5px;
          -fx-effect: dropshadow(gaussian, rgba(0, 0, 0, 0.55), 6, 0, 0, 3);
          -fx-pref-height: 31px;
          -fx-pref-width: 160px;
      }

      .botao-vermelho {
          -fx-background-color: #d60a0a;
          -fx-text-fill: #ffffcc;
          -fx-font-family: "Inter";
          -fx-font-size: 12px;
          -fx-font-weight: bold;
          -fx-background-radius: 5px;
          -fx-effect: dropshadow(gaussian, rgba(0, 0, 0, 0.55), 6, 0, 0, 3);
          -fx-pref-height: 31px;
          -fx-pref-width: 160px;
      }

      .button.botao-vermelho {
          -fx-background-color: #d60a0a;
          -fx-text-fill: #ffffcc;
          -fx-font-family: "Inter";
          -fx-font-size: 12px;
          -fx-font-weight: bold;
          -fx-background-radius: 5px;
          -fx-effect: dropshadow(gaussian, rgba(0, 0, 0, 0.55), 6, 0, 0, 3);
          -fx-pref-height: 31px;
          -fx-pref-width: 160px;
      }

      .tabela {
          -fx-background-color: #e8f5ff;
          -fx-effect: dropshadow(gaussian, rgba(0,0,0,0.18), 3, 0, 0, 1);
          -fx-control-inner-background: #e8f5ff;
          -fx-control-inner-background-alt: #e8f5ff;
      }
      """;

  /**
   * This theme uses Inter everywhere. Its primary headings are larger (20px and 14px), and its
   * secondary headings set no font weight. In this sheet, .botao sets no -fx-text-fill, so button
   * text color comes from other rules. .botao also adds an 8px padding, a border radius and a
   * tight, dark shadow. .letra-campo-cb keeps only a color and a 13px size. The type-qualified
   * copies of the text and button rules sit together at the end instead of next to their bare
   * rules. Their higher specificity, not their place in the text, decides which values apply.
   */
  static final String BRANCO = """
      .backdown-primaria {
        -fx-background-color: #003ece;
      }
      .backdown-secundaria {
        -fx-background-color: #f2f2f7;
      }

      .backdown-fundo {
        -fx-background-color: #fffdd6;
      }
      .letra-primaria-h1 {
        -fx-text-fill: #e3e0dd;
        -fx-font-family: "Inter";
        -fx-font-size: 20px;
        -fx-font-weight: bold;
      }
      .letra-primaria-h2 {
        -fx-text-fill: #ff8810;
        -fx-font-family: "Inter";
        -fx-font-size: 14px;
        -fx-font-weight: bold;
      }
      .letra-secundaria-h1 {
        -fx-text-fill: #0b0b0b;
        -fx-font-family: "Inter";
        -fx-font-size: 14px;
      }
      .letra-secundaria-h2 {
        -fx-text-fill: #0b0b0b;
        -fx-font-family: "Inter";
        -fx-font-size: 12px;
      }
      .painel {
        -fx-background-color: #ffffff;
        -fx-background-radius: 8px;
        -fx-border-radius: 8px;
        -fx-effect: dropshadow(gaussian, rgba(0, 0, 0, 0.45), 4, 0, 0, 0);
      }

      .text-field.painel {
        -fx-text-fill: #1f2933;
        -fx-background-radius: 8px;
        -fx-border-radius: 8px;
        -fx-effect: dropshadow(gaussian, rgba(0, 0, 0, 0.55), 4, 0, 0, 0);
      }
      .letra-painel-h1 {
        -fx-text-fill: #000;
        -fx-font-family: "Inter";
        -fx-font-size: 14px;
        -fx-font-weight: bold;
      }
      .letra-painel-h2 {
        -fx-text-fill: #000;
        -fx-font-family: "Inter";
        -fx-font-size: 12px;
        -fx-font-weight: bold;
      }
      .letra-campo {
        -fx-font-family: "Inter";
        -fx-font-size: 14px;
        -fx-text-fill: #1f2933;
        -fx-effect: none;
      }

      .text-field,
      .combo-box .list-cell,
      .combo-box-popup .list-cell,
      .date-picker .text-field {
        -fx-font-family: "Inter";
        -fx-font-size: 14px;
        -fx-text-fill: #1f2933;
      }

      .text-field.letra-campo,
      .combo-box.letra-campo {
        -fx-background-color: #ffffff;
        -fx-background-radius: 5px;
        -fx-border-color: #e4e7eb;
        -fx-border-radius: 5px;
        -fx-border-width: 1px;
        -fx-padding: 6px 10px;
        -fx-prompt-text-fill: #9aa4b2;
        -fx-effect: none;
      }
      .text-field.letra-campo:focused,
      .combo-box.letra-campo:focused {
        -fx-border-color: #0088ff;
        -fx-effect: dropshadow(gaussian, rgba(0, 136, 255, 0.18), 4, 0, 0, 0);
      }
      .combo-box.letra-campo > .list-cell {
        -fx-background-color: transparent;
        -fx-padding: 0;
      }
      .combo-box.letra-campo .arrow-button {
        -fx-background-color: transparent;
        -fx-padding: 0 0 0 6px;
      }
      .combo-box.letra-campo .arrow {
        -fx-background-color: #6b7280;
      }
      .letra-campo-cb {
        -fx-text-fill: #f0f0f0;
        -fx-font-size: 13px;
      }
      .botao {
        -fx-background-color: #ffffff;
        -fx-font-family: "Inter";
        -fx-font-size: 12px;
        -fx-font-weight: bold;
        -fx-background-radius: 5px;
        -fx-border-radius: 5px;
        -fx-padding: 8px;
        -fx-effect: dropshadow(gaussian, rgba(0, 0, 0, 0.85), 1.05, 0, 0, 0);
        -fx-pref-height: 31px;
        -fx-pref-width: 160px;
      }
      .toggle-botao {
        -fx-background-color: #f9f9ff;
        -fx-text-fill: #0b0b0b;
        -fx-font-family: "Inter";
        -fx-font-size: 16px;
        -fx-font-weight: bold;
        -fx-background-radius: 5px;
        -fx-effect: dropshadow(gaussian, rgba(0, 0, 0, 0.55), 6, 0, 0, 3);
        -fx-pref-height: 31px;
        -fx-pref-width: 220px;
      }
      .toggle-botao:hover {
        -fx-background-color: #ffffff;
      }
      .toggle-botao:selected {
        -fx-background-color: #003fce;
        -fx-text-fill: #ffffcc;
      }
      .toggle-botao:selected:hover {
        -fx-background-color: #002f99;
      }
      .toggle-botao:pressed {
        -fx-background-color: #dfe5ff;
        -fx-effect: dropshadow(gaussian, rgba(0, 0, 0, 0.4), 4, 0, 0, 2);
      }
      .toggle-botao:selected:pressed {
        -fx-background-color: #00277f;
      }
      .botao-verde {
        -fx-background-color: #00c000;
        -fx-text-fill: #ffffcc;
        -fx-font-family: "Inter";
        -fx-font-size: 12px;
        -fx-font-weight: bold;
        -fx-background-radius: 5px;
        -fx-effect: dropshadow(gaussian, rgba(0, 0, 0, 0.55), 6, 0, 0, 3);
        -fx-pref-height: 31px;
        -fx-pref-width: 160px;
      }
      .botao-vermelho {
        -fx-background-color: #d60a0a;
        -fx-text-fill: #ffffcc;
        -fx-font-family: "Inter";
        -fx-font-size: 12px;
        -fx-font-weight: bold;
        -fx-background-radius: 5px;
        -fx-effect: dropshadow(gaussian, rgba(0, 0, 0, 0.55), 6, 0, 0, 3);
        -fx-pref-height: 31px;
        -fx-pref-width: 160px;
      }
      .tabela {
        -fx-background-color: #eeeeee;
        -fx-control-inner-background: #eeeeee;
        -fx-control-inner-background-alt: #eeeeee;
        -fx-effect: dropshadow(gaussian, rgba(0, 0, 0, 0.35), 6, 0, 0, 3);
      }

      .label.letra-primaria-h1,
      .text.letra-primaria-h1 {

        -fx-text-fill: #e3e0dd;
        -fx-font-family: "Inter";
        -fx-font-size: 20px;
        -fx-font-weight: bold;
      }

      .label.letra-primaria-h2,
      .text.letra-primaria-h2 {

        -fx-text-fill: #ff8810;
        -fx-font-family: "Inter";
        -fx-font-size: 14px;
        -fx-font-weight: bold;
      }

      .label.letra-secundaria-h1,
      .check-box.letra-secundaria-h1,
      .radio-button.letra-secundaria-h1 {

        -fx-text-fill: #0b0b0b;
        -fx-font-family: "Inter";
        -fx-font-size: 14px;
      }

      .label.letra-secundaria-h2,
      .check-box.letra-secundaria-h2,
      .radio-button.letra-secundaria-h2 {

        -fx-text-fill: #0b0b0b;
        -fx-font-family: "Inter";
        -fx-font-size: 12px;
      }

      .label.letra-painel-h1,
      .check-box.letra-painel-h1,
      .radio-button.letra-painel-h1 {

        -fx-text-fill: #000;
        -fx-font-family: "Inter";
        -fx-font-size: 14px;
        -fx-font-weight: bold;
      }

      .label.letra-painel-h1.letra-resumo-pdv {
        -fx-font-size: 24px;
      }

      .label.letra-painel-h2,
      .check-box.letra-painel-h2,
      .radio-button.letra-painel-h2 {

        -fx-text-fill: #000;
        -fx-font-family: "Inter";
        -fx-font-size: 12px;
        -fx-font-weight: bold;
      }

      .text-field.letra-campo,
      .combo-box.letra-campo,
      .check-box.letra-campo,
      .radio-button.letra-campo {
        -fx-font-family: "Inter";
        -fx-font-size: 14px;
      }

      .button.botao {

        -fx-background-color: #ffffff;
        -fx-font-family: "Inter";
        -fx-font-size: 12px;
        -fx-font-weight: bold;
        -fx-background-radius: 5px;
        -fx-border-radius: 5px;
        -fx-padding: 8px;
        -fx-effect: dropshadow(gaussian, rgba(0, 0, 0, 0.85), 1.05, 0, 0, 0);
        -fx-pref-height: 31px;
        -fx-pref-width: 160px;
      }

      .button.toggle-botao {

        -fx-background-color: #f9f9ff;
        -fx-text-fill: #0b0b0b;
        -fx-font-family: "Inter";
        -fx-font-size: 16px;
        -fx-font-weight: bold;
        -fx-background-radius: 5px;
        -fx-effect: dropshadow(gaussian, rgba(0, 0, 0, 0.55), 6, 0, 0, 3);
        -fx-pref-height: 31px;
        -fx-pref-width: 220px;
      }

      .button.botao-verde {

        -fx-background-color: #00c000;
        -fx-text-fill: #ffffcc;
        -fx-font-family: "Inter";
        -fx-font-size: 12px;
        -fx-font-weight: bold;
        -fx-background-radius: 5px;
        -fx-effect: dropshadow(gaussian, rgba(0, 0, 0, 0.55), 6, 0, 0, 3);
        -fx-pref-height: 31px;
        -fx-pref-width: 160px;
      }

      .button.botao-vermelho {

        -fx-background-color: #d60a0a;
        -fx-text-fill: #ffffcc;
        -fx-font-family: "Inter";
        -fx-font-size: 12px;
        -fx-font-weight: bold;
        -fx-background-radius: 5px;
        -fx-effect: dropshadow(gaussian, rgba(0, 0, 0, 0.55), 6, 0, 0, 3);
        -fx-pref-height: 31px;
        -fx-pref-width: 160px;
      }
      """;
}
