/*
 * Adds to a JavaFX root a generated stylesheet that swaps text and background colors for plain and
 * red buttons marked botao-invertido, taking the colors from a theme file read through CssLoader.
 * A one-element array kept in the root's properties remembers which generated sheet is current. A
 * listener on the root's stylesheet list rebuilds the sheet whenever a theme URL is added.
 */
package ajuste.layout.service;

import ajuste.layout.model.ClasseCss;
import ajuste.layout.model.CssItem;
import norvotor.ui.util.Tema;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javafx.application.Platform;
import javafx.collections.ListChangeListener;
import javafx.scene.Parent;

public final class BotoesTemaInvertido {
    private static final String CHAVE      = BotoesTemaInvertido.class.getName();
    private static final String CAMINHO_CSS = "C:/ElvaVel/estilo.css";

    private BotoesTemaInvertido() {}

    public static void instalar(Parent root) {
        // The properties entry marks the root as set up, so a second call adds no second listener
        // or stylesheet.
        if (root.getProperties().containsKey(CHAVE)) return;

        // Holds the data URI of the stylesheet currently added to root
        String[] stylesheet = { null };
        // A one-element array lets the lambda replace the current URI across runs, since captured
        // locals must be effectively final.
        root.getProperties().put(CHAVE, stylesheet);

        Runnable atualizar = () -> {
            // The file is read again on every run, so edits made before the theme sheet is
            // re-added are picked up.
            ClasseCss tema = new CssLoader().load(CAMINHO_CSS);

            String css = regra(".button.botao.botao-invertido",         tema.getBotao())
                       + regra(".button.botao-vermelho.botao-invertido", tema.getBotaoVermelho());

            // The CSS travels inside the URI itself, so no file is written, and the same CSS
            // always gives the same URI.
            String uri = "data:text/css;base64,"
                    + Base64.getEncoder().encodeToString(css.getBytes(StandardCharsets.UTF_8));

            // If the rules are unchanged, the same sheet is not removed and added again.
            if (uri.equals(stylesheet[0])) return;

            // The earlier generated sheet is removed first, so the list holds at most one from
            // this class.
            if (stylesheet[0] != null) root.getStylesheets().remove(stylesheet[0]);
            stylesheet[0] = uri;
            root.getStylesheets().add(uri);
        };

        // Rebuild the inverted rules whenever the theme file is added again
        root.getStylesheets().addListener((ListChangeListener<String>) change -> {
            boolean temaRecarregado = false;
            while (change.next()) if (change.wasAdded())
                temaRecarregado |= change.getAddedSubList().stream()
                        .anyMatch(url -> url.replace("file:///", "file:/").startsWith(Tema.ESTILO_PADRAO));
            // Deferring the rebuild keeps it from changing the stylesheet list inside that list's
            // own change callback.
            if (temaRecarregado) Platform.runLater(atualizar);
        });

        atualizar.run();
    }

    private static String regra(String seletor, CssItem botao) {
        // If the theme gives no text or background color, the rule is left out instead of being
        // written with "null" values.
        if (botao.getCorLetra() == null || botao.getCorFundo() == null) return "";
        // The colors are crossed on purpose: the text color becomes the background, and the
        // background color becomes the text fill.
        return seletor + " { -fx-background-color: " + botao.getCorLetra()
                + " -fx-text-fill: " + botao.getCorFundo() + " }\n";
    }
}
