/*
 * Keeps one shared external stylesheet attached to scenes and parents, with a version query so
 * JavaFX re-reads the file. aplicar(Scene) puts the sheet on the scene, walks the root tree, and
 * also runs the FormatoDataGlobal and BarraTituloWindows hooks. recarregarTodasAsJanelas bumps the
 * shared version and reapplies the sheet to every open window, forcing a CSS pass and a layout.
 */
package norvotor.ui.util;

import java.io.File;

import javafx.application.Platform;
import javafx.collections.ObservableList;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.stage.Window;

public final class Tema {

    /**
     * The sheet is read from the file that the layout editors write (C:/ElvaVel/estilo.css, relative
     * to the working folder outside Windows), not from the classpath.
     */
    public static final String ESTILO_PADRAO = new File("C:/ElvaVel/estilo.css").toURI().toString();

    private static final String ESTILO_PADRAO_ALT = ESTILO_PADRAO.replaceFirst("^file:/", "file:///");
    /**
     * Set when the class loads and changed only in recarregarTodasAsJanelas, on the FX thread.
     */
    private static long versaoCss = System.currentTimeMillis();

    private Tema() {
    }

    public static void aplicar(Scene scene) {
        if (scene == null) {
            return;
        }

        // The scene always gets the sheet, moved to the end of its list with the current version.
        atualizarStylesheet(scene.getStylesheets(), true);
        aplicar(scene.getRoot());
        BarraTituloWindows.instalar(scene);
    }

    public static void aplicar(Parent root) {
        if (root == null) {
            return;
        }

        FormatoDataGlobal.aplicar(root);
        aplicar(root, true);
    }

    public static void recarregarTodasAsJanelas() {
        if (!Platform.isFxApplicationThread()) {
            Platform.runLater(Tema::recarregarTodasAsJanelas);
            return;
        }

        // The new version makes every re-added URL differ from the one JavaFX cached.
        versaoCss = System.currentTimeMillis();
        for (Window window : Window.getWindows()) {
            Scene scene = window.getScene();
            if (scene == null) {
                continue;
            }

            aplicar(scene);
            // applyCss and layout restyle the window right away instead of waiting for the next
            // pulse.
            if (scene.getRoot() != null) {
                scene.getRoot().applyCss();
                scene.getRoot().layout();
            }
        }
    }

    /**
     * The root always gets the sheet, but descendants are refreshed only if they already held a
     * copy. Nested views that include it get the new version without it being added everywhere.
     */
    private static void aplicar(Parent parent, boolean garantirEstilo) {
        atualizarStylesheet(parent.getStylesheets(), garantirEstilo);

        for (Node child : parent.getChildrenUnmodifiable()) {
            if (child instanceof Parent childParent) {
                aplicar(childParent, false);
            }
        }
    }

    private static void atualizarStylesheet(ObservableList<String> stylesheets, boolean garantirEstilo) {
        // Removes every copy, for example both estilo.css?v=100 and estilo.css?v=200, so at most
        // one copy with the current version is added back.
        boolean tinhaEstiloPadrao = stylesheets.removeIf(Tema::isEstiloPadrao);
        if (garantirEstilo || tinhaEstiloPadrao) {
            stylesheets.add(estiloPadrao());
        }
    }

    private static String estiloPadrao() {
        // A new version after each save makes JavaFX read the file again instead of its cached copy.
        return ESTILO_PADRAO + "?v=" + versaoCss;
    }

    private static boolean isEstiloPadrao(String stylesheet) {
        if (stylesheet == null) {
            return false;
        }

        // Backslashes become slashes so Windows-style paths match, and the prefix check ignores
        // any ?v= suffix.
        String normalizado = stylesheet.replace("\\", "/");
        return normalizado.startsWith(ESTILO_PADRAO)
                || normalizado.startsWith(ESTILO_PADRAO_ALT);
    }
}
