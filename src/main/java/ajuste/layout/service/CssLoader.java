/*
 * Converts between a JavaFX stylesheet on disk and the ClasseCss model. The save methods write
 * text to a file: either a ClasseCss rendered by its toString, or one of two built-in stylesheets
 * passed through saveCss. load reads a stylesheet file, pulls the first block for each known
 * selector with regular expressions, and turns the properties it finds into CssItem objects that
 * it stores in a fresh ClasseCss. Every write and read catches its own exceptions and prints to
 * the console instead of rethrowing, so callers get no failure signal.
 */
package ajuste.layout.service;

import ajuste.layout.model.ClasseCss;
import ajuste.layout.model.CssItem;

import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The writers are static and share no state. load and its helpers are instance methods, but they
 * keep no fields, so one instance can be reused or shared freely.
 */
public class CssLoader {
    /**
     * Reads the whole file into memory and decodes it as UTF-8. An IOException, such as a missing
     * file, goes up to load, which catches it and returns an empty ClasseCss.
     */
    private String readFile(String path) throws IOException {
        return new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
    }

    /**
     * Persists an edited model by writing whatever ClasseCss.toString produces. The output can
     * only be read back by load if that text uses the same selector names load searches for.
     */
    public static void save(String path, ClasseCss classeCss) {
        // FileWriter truncates an existing file and replaces its contents. Try-with-resources
        // closes the writer, which flushes the text, before the success message prints.
        try (FileWriter writer = new FileWriter(path, StandardCharsets.UTF_8)) {
            writer.write(classeCss.toString());
            System.out.println("✔ Arquivo CSS salvo com sucesso: " + path);
        } catch (IOException e) {
            // The failure is only logged, so a caller cannot tell a failed save from a successful
            // one.
            System.err.println("❌ Erro ao salvar CSS: " + e.getMessage());
        }
    }

    /**
     * Writes the default theme. The text block's closing delimiter sits at the same indentation as
     * its content, so Java strips that indentation and each rule starts at column 0.
     */
    public static void savePadrao(String path) {
        // Most rules appear twice, as a bare class such as .botao and as a type-qualified form
        // such as .button.botao. load reads only the first matching block for a selector, and here
        // the bare-class block comes first, so those are the values loaded back. Example: loadItem
        // for .botao finds ".botao {" before ".button.botao {".
        String css = """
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

        // Goes through the shared writer, so the file overwrite and error handling match save.
        saveCss(path, css);
    }

    /**
     * Writes the alternative light theme, which uses Inter for every font declaration and a darker
     * blue for the primary background.
     */
    public static void saveBranco(String path) {
        // The type-qualified rules sit at the end of this block. The bare-class rules earlier in
        // the text are therefore the ones load matches first. Example: .letra-primaria-h1 loads
        // 20px from the early block, and the later .label.letra-primaria-h1 block repeats the same
        // values. .letra-resumo-pdv is 24px and .letra-painel-h1 is 14px, so load computes an
        // adjustment of 10 here too.
        String css = """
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

        // Same write path as the default theme. A failure is printed and swallowed.
        saveCss(path, css);
    }

    /**
     * Método genérico para salvar qualquer CSS
     */
    private static void saveCss(String path, String css) {
        // Opening the writer truncates the target, so an existing stylesheet is lost even if the
        // write later fails partway.
        try (FileWriter writer = new FileWriter(path, StandardCharsets.UTF_8)) {
            writer.write(css);
            // Prints only after the try block's write call returns without an exception.
            System.out.println("✔ Arquivo CSS salvo com sucesso: " + path);
        } catch (IOException e) {
            System.err.println("❌ Erro ao salvar CSS: " + e.getMessage());
        }
    }

    /**
     * Builds a ClasseCss from a stylesheet file. Each selector lookup is independent. A selector
     * that is absent still yields an empty CssItem rather than null.
     */
    public ClasseCss load(String cssPath) {
        // Created before the try block so that a failure still returns an object. If an exception
        // occurs partway, the setters already called keep their values and the rest keep ClasseCss
        // defaults.
        ClasseCss classe = new ClasseCss();

        try {
            // The whole file is read once and the same string is searched for every selector.
            String css = readFile(cssPath);

            // The selector is passed to loadItem as part of a regular expression, and the first
            // block whose header ends with this text wins. The order of rules in the file
            // therefore decides which block is read.
            classe.setBackdownPrimaria(loadItem(css, ".backdown-primaria"));
            classe.setBackdownSecundaria(loadItem(css, ".backdown-secundaria"));

            classe.setLetraPrimariaH1(loadItem(css, ".letra-primaria-h1"));
            classe.setLetraPrimariaH2(loadItem(css, ".letra-primaria-h2"));

            classe.setLetraSecundariaH1(loadItem(css, ".letra-secundaria-h1"));
            classe.setLetraSecundariaH2(loadItem(css, ".letra-secundaria-h2"));

            // The pattern needs ".painel" followed directly by optional whitespace and "{". It
            // does not match ".letra-painel-h1 {", but it would match a header such as
            // ".text-field.painel {" if that came first.
            classe.setPainel(loadItem(css, ".painel"));

            classe.setPainelH1(loadItem(css, ".letra-painel-h1"));
            classe.setPainelH2(loadItem(css, ".letra-painel-h2"));
            // Must run after setPainelH1. It reads the H1 panel item back from classe to measure
            // the resumo font against it.
            classe.setAjusteResumoPdv(loadAjusteResumoPdv(css, classe.getPainelH1()));

            classe.setLetraCampo(loadItem(css, ".letra-campo"));
            // Loaded into a local variable so its shadow can be cleared before storing it.
            CssItem letraCampoCb = loadItem(css, ".letra-campo-cb");
            // Discards any -fx-effect found for this selector. For example, the default
            // .letra-campo-cb block has no effect declaration, yet any value would be dropped here
            // anyway.
            letraCampoCb.setSombriamento(null);
            classe.setLetraCampoCb(letraCampoCb);

            classe.setBotao(loadItem(css, ".botao"));
            CssItem botaoToggle = loadItem(css, ".toggle-botao");
            // A missing or empty .toggle-botao block does not overwrite what ClasseCss already
            // holds for the toggle button. Every other item is assigned unconditionally.
            if (!botaoToggle.isEmpty()) {
                classe.setBotaoToggle(botaoToggle);
            }
            classe.setBotaoVerde(loadItem(css, ".botao-verde"));
            classe.setBotaoVermelho(loadItem(css, ".botao-vermelho"));
            classe.setTabela(loadItem(css, ".tabela"));

        } catch (Exception e) {
            System.err.println("❌ ERRO ao ler CSS: " + e.getMessage());
        }

        return classe;
    }

    /**
     * Derives the resumo font size as a pixel offset from the H1 panel font size. Example: resumo
     * "24px" and panel "14px" give 24 - 14 = 10.
     */
    private int loadAjusteResumoPdv(String css, CssItem painelH1) {
        // Uses the full compound selector, so only a block whose header ends with this exact chain
        // matches.
        CssItem resumoPdv = loadItem(css, ".label.letra-painel-h1.letra-resumo-pdv");
        Integer tamanhoResumo = tamanhoFonteEmPixels(resumoPdv);
        Integer tamanhoPainel = tamanhoFonteEmPixels(painelH1);

        // If either size is absent or not a plain integer, the adjustment falls back to 0 rather
        // than failing.
        if (tamanhoResumo == null || tamanhoPainel == null) {
            return 0;
        }

        // Can be negative when the resumo font is smaller than the panel font, for example 12 - 14
        // = -2.
        return tamanhoResumo - tamanhoPainel;
    }

    /**
     * Returns null, not 0, for a missing item, a missing size or a non-integer size. This lets the
     * caller distinguish "unknown" from a real size.
     */
    private Integer tamanhoFonteEmPixels(CssItem item) {
        if (item == null || item.getTamanhoFonte() == null) {
            return null;
        }

        // Strips a semicolon and every "px", then trims the spaces. Example: "14px" becomes "14"
        // and parses to 14. "1.5em" becomes "1.5em", fails to parse and gives null.
        String tamanho = item.getTamanhoFonte()
            .replace(";", "")
            .replace("px", "")
            .trim();

        try {
            // Integer.valueOf rejects decimals. A size such as "13.5px" therefore gives null.
            return Integer.valueOf(tamanho);
        } catch (NumberFormatException ex) {
            return null;
        }
    }

    // ---------------- Internal: extract properties ----------------

    private CssItem loadItem(String cssFile, String selector) {
        // Starts empty and is returned as-is when the selector has no block, so callers never
        // receive null.
        CssItem item = new CssItem();

        // The block body is everything up to the first closing brace, with at least one character
        // required. DOTALL does not change "[^}]", which already spans newlines. A selector with
        // an empty body "{}" does not match.
        Pattern blockPattern = Pattern.compile(
            selector + "\\s*\\{([^}]+)}",
            Pattern.DOTALL
        );
        Matcher blockMatcher = blockPattern.matcher(cssFile);

        // Only the first occurrence in the file is used. Later blocks with the same selector are
        // ignored.
        if (!blockMatcher.find()) return item;

        String block = blockMatcher.group(1);

        // Each extract call sets a field only when the property is present, so absent properties
        // keep their CssItem defaults.
        extract(block, "-fx-background-color", item::setCorFundo);
        extract(block, "-fx-text-fill", item::setCorLetra);

        // FONT FAMILY (remove aspas)
        extract(block, "-fx-font-family", v -> {
            // Both double and single quotes are removed. Example: "\"Roboto\"" becomes "Roboto".
            v = v.replace("\"", "").replace("'", "");
            item.setTipoFonte(v);
        });

        // FONT SIZE (normaliza o sufixo px)
        extract(block, "-fx-font-size", v -> {
            // Removing and then re-adding the suffix makes "14" and "14px" both store as "14px".
            v = v.replace("px", "");
            item.setTamanhoFonte(v + "px");
        });

        // FONT WEIGHT → Bold/Normal
        extract(block, "-fx-font-weight", v -> {
            // Maps only the numeric weights 700 and 800 to "bold" and 400 to "normal". Any other
            // value, such as "600" or "bold", is stored unchanged.
            if (v.equals("700") || v.equals("800"))
                v = "bold";

            if (v.equals("400"))
                v = "normal";

            item.setNegrito(v);
        });

        // Only the background radius is captured. -fx-border-radius in the same block is not read
        // into the item.
        extract(block, "-fx-background-radius", item::setArrendBorda);
        extract(block, "-fx-border-color", item::setCorBorda);
        extract(block, "-fx-pref-height", item::setAltura);
        extract(block, "-fx-pref-width", item::setLargura);

        // SHADOW (Efeitos)
        Pattern shadowPattern = Pattern.compile("-fx-effect\\s*:\\s*([^;]+);");
        Matcher shadowMatch = shadowPattern.matcher(block);
        if (shadowMatch.find()) {
            // Keeps the full effect text. For example, "dropshadow(gaussian, rgba(0,0,0,0.3), 4,
            // 0, 0, 2)" is stored verbatim after trimming.
            item.setSombriamento(shadowMatch.group(1).trim());
        }

        return item;
    }

    // Converte efeitos JavaFX em seus nomes equivalentes na lógica
    private String parseEffect(String effect) {
        // The checks below are plain substring tests on the lowercased, trimmed text.
        effect = effect.trim().toLowerCase();

        // DropShadow (sombra)
        if (effect.contains("dropshadow")) return "dropshadow";

        // Innershadow (sombra interna) — detectando variações por radius ou alpha
        if (effect.contains("innershadow")) {
            // The checks run in order, so "0.5" wins over the radius checks. Example:
            // "innershadow(gaussian, rgba(0,0,0,0.5), 3, 0, 0, 0)" returns "innershadow-leve" even
            // though it also contains "3".
            if (effect.contains("0.5")) return "innershadow-leve";
            // Matches any "3)" in the text, such as the final argument of the effect, not only the
            // radius.
            if (effect.contains("3)")) return "innershadow-medio";
            if (effect.contains("5)")) return "innershadow-forte";
        }

        // Returned for innershadow text that matches none of the three markers and for every other
        // effect.
        return "nome";
    }


    /**
     * Shared by loadItem for simple properties. It hands the setter the first value of the
     * property within one block, or skips the setter when the property is absent.
     */
    private void extract(String block, String property, Consumer<String> setter) {
        // The property name is used as a regular expression. The value runs up to the next
        // semicolon, so a declaration without a terminating semicolon is not found.
        Pattern p = Pattern.compile(property + "\\s*:\\s*([^;]+);", Pattern.DOTALL);
        Matcher m = p.matcher(block);

        if (m.find()) {
            // Trimming removes spaces around the colon and before the semicolon. Example:
            // "-fx-text-fill:  #FFFFFF ;" yields "#FFFFFF".
            String value = m.group(1).trim();

            setter.accept(value);
        }
    }

}
