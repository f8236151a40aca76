/*
 * Saves and restores a stage's normal position, size and maximized flag in java.util.prefs, under
 * one node per identifier. instalar applies the saved state, or a centred initial state, once.
 * Listeners then keep the last geometry seen while not maximized in a holder, and that geometry is
 * written with the maximized flag when the window is hidden. Every rectangle passes through
 * ajustarAosLimites, which fits it to the visual bounds of its screen, or centres it on the
 * primary screen when it lies on no screen.
 */
package norvotor.ui.util;

import java.util.List;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.geometry.Rectangle2D;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

/** Guarda onde a janela estava e se ela estava maximizada. */
public final class EstadoJanelaPersistente {

    /**
     * Marker key: when it is absent, instalar ignores the other keys and uses the initial state
     * and maximizadaPorPadrao.
     */
    private static final String SALVO = "salvo";
    private static final String X = "x";
    private static final String Y = "y";
    private static final String LARGURA = "largura";
    private static final String ALTURA = "altura";
    private static final String MAXIMIZADA = "maximizada";

    private EstadoJanelaPersistente() {
    }

    public static void instalar(Stage janela, String identificador,
                                double larguraMinima, double alturaMinima,
                                boolean maximizadaPorPadrao) {
        if (janela == null || identificador == null || identificador.isBlank()) {
            return;
        }
        // The minimums are set first, so the stage enforces them for restored sizes and user
        // resizing alike.
        janela.setMinWidth(larguraMinima);
        janela.setMinHeight(alturaMinima);
        Preferences preferencias = preferencias(identificador);
        boolean possuiEstado = preferencias.getBoolean(SALVO, false);
        EstadoNormal estado = possuiEstado
                ? restaurarEstado(preferencias, larguraMinima, alturaMinima)
                : estadoInicial(janela, larguraMinima, alturaMinima);
        aplicarEstadoNormal(janela, estado);
        // Maximized is set after the normal geometry, so the stage has that geometry to return to
        // when un-maximized.
        janela.setMaximized(possuiEstado
                ? preferencias.getBoolean(MAXIMIZADA, maximizadaPorPadrao)
                : maximizadaPorPadrao);
        // A single-element array acts as a mutable holder the lambdas can update. It holds the
        // last geometry seen while not maximized, so saving while maximized stores the restore
        // size rather than the maximized bounds.
        EstadoNormal[] ultimoEstadoNormal = {estado};
        ChangeListener<Number> capturarDimensoes = (obs, anterior, atual) -> {
            // Skipped while maximized or not showing, so neither the maximized bounds nor changes
            // made before showing overwrite the normal geometry.
            if (!janela.isMaximized() && janela.isShowing()) {
                ultimoEstadoNormal[0] = estadoAtual(janela, larguraMinima, alturaMinima);
            }
        };
        janela.xProperty().addListener(capturarDimensoes);
        janela.yProperty().addListener(capturarDimensoes);
        janela.widthProperty().addListener(capturarDimensoes);
        janela.heightProperty().addListener(capturarDimensoes);
        janela.maximizedProperty().addListener((obs, anterior, maximizada) -> {
            if (!maximizada) {
                // Read in a later pulse, so the restored bounds are in place before they are
                // captured.
                Platform.runLater(() -> ultimoEstadoNormal[0]
                        = estadoAtual(janela, larguraMinima, alturaMinima));
            }
        });
        // The geometry the stage really has once shown replaces the computed one.
        janela.addEventHandler(WindowEvent.WINDOW_SHOWN, event -> Platform.runLater(() -> {
            if (!janela.isMaximized()) {
                ultimoEstadoNormal[0] = estadoAtual(janela, larguraMinima, alturaMinima);
            }
        }));
        // Hiding is the only save point, so a window never hidden before the process ends keeps
        // the values saved earlier.
        janela.addEventHandler(WindowEvent.WINDOW_HIDDEN, event -> {
            if (!janela.isMaximized()) {
                ultimoEstadoNormal[0] = estadoAtual(janela, larguraMinima, alturaMinima);
            }
            salvar(preferencias, ultimoEstadoNormal[0], janela.isMaximized());
        });
    }

    /**
     * The node name is the identifier trimmed and lower-cased, with each run of characters outside
     * a-z, 0-9, '.', '_' and '-' turned into one '-'. For example, " Tela Principal " becomes
     * "tela-principal", and identifiers that normalise alike share one node.
     */
    private static Preferences preferencias(String identificador) {
        String chave = identificador.trim().toLowerCase()
                .replaceAll("[^a-z0-9._-]+", "-");
        return Preferences.userNodeForPackage(EstadoJanelaPersistente.class)
                .node(chave);
    }

    private static EstadoNormal restaurarEstado(Preferences preferencias,
                                                double larguraMinima,
                                                double alturaMinima) {
        // NaN defaults mark missing coordinates; telaPara then finds no screen, so the window is
        // centred on the primary screen.
        double x = preferencias.getDouble(X, Double.NaN);
        double y = preferencias.getDouble(Y, Double.NaN);
        double largura = preferencias.getDouble(LARGURA, larguraMinima);
        double altura = preferencias.getDouble(ALTURA, alturaMinima);
        // A saved rectangle that lies on no current screen, for example one on a disconnected
        // monitor, is centred on the primary screen instead of being clamped.
        List<Screen> telas = telaPara(x, y, largura, altura);
        Rectangle2D area = telas.isEmpty()
                ? Screen.getPrimary().getVisualBounds()
                : telas.getFirst().getVisualBounds();
        return ajustarAosLimites(
                x,
                y,
                largura,
                altura,
                larguraMinima,
                alturaMinima,
                area,
                telas.isEmpty());
    }

    private static EstadoNormal estadoInicial(Stage janela,
                                              double larguraMinima,
                                              double alturaMinima) {
        Rectangle2D area = Screen.getPrimary().getVisualBounds();
        // The scene size may be 0 before layout, and ajustarAosLimites then uses the minimum
        // instead, since only finite positive sizes count as valid.
        double larguraCena = janela.getScene() == null
                ? larguraMinima
                : janela.getScene().getWidth();
        double alturaCena = janela.getScene() == null
                ? alturaMinima
                : janela.getScene().getHeight();
        return ajustarAosLimites(
                Double.NaN,
                Double.NaN,
                larguraCena,
                alturaCena,
                larguraMinima,
                alturaMinima,
                area,
                true);
    }

    private static EstadoNormal estadoAtual(Stage janela,
                                            double larguraMinima,
                                            double alturaMinima) {
        List<Screen> telas = telaPara(
                janela.getX(),
                janela.getY(),
                janela.getWidth(),
                janela.getHeight());
        Rectangle2D area = telas.isEmpty()
                ? Screen.getPrimary().getVisualBounds()
                : telas.getFirst().getVisualBounds();
        return ajustarAosLimites(
                janela.getX(),
                janela.getY(),
                janela.getWidth(),
                janela.getHeight(),
                larguraMinima,
                alturaMinima,
                area,
                telas.isEmpty());
    }

    private static List<Screen> telaPara(double x, double y,
                                         double largura, double altura) {
        // Screen.getScreensForRectangle is only asked about finite positions with positive sizes;
        // anything else counts as being on no screen.
        if (!valorFinito(x) || !valorFinito(y)
                || !dimensaoValida(largura) || !dimensaoValida(altura)) {
            return List.of();
        }
        return Screen.getScreensForRectangle(x, y, largura, altura);
    }

    /**
     * The size is clamped to the area, and the lower bound is cut to the area when a minimum is
     * larger. The position is then centred, or clamped so the whole window stays inside. Example:
     * in a 1920x1040 area at 0,0 with minimum width 600, saved x 1800 and width 800 keep width 800
     * and give x = min(1800, 1920-800) = 1120. When centring, x = (1920-800)/2 = 560.
     */
    static EstadoNormal ajustarAosLimites(double x, double y,
                                          double largura, double altura,
                                          double larguraMinima,
                                          double alturaMinima,
                                          Rectangle2D area,
                                          boolean centralizar) {
        double larguraAjustada = limitar(
                dimensaoValida(largura) ? largura : larguraMinima,
                Math.min(larguraMinima, area.getWidth()),
                area.getWidth());
        double alturaAjustada = limitar(
                dimensaoValida(altura) ? altura : alturaMinima,
                Math.min(alturaMinima, area.getHeight()),
                area.getHeight());
        // An unusable x is centred even when centralizar is false.
        double xAjustado = centralizar || !valorFinito(x)
                ? area.getMinX() + (area.getWidth() - larguraAjustada) / 2
                : limitar(x, area.getMinX(),
                area.getMaxX() - larguraAjustada);
        double yAjustado = centralizar || !valorFinito(y)
                ? area.getMinY() + (area.getHeight() - alturaAjustada) / 2
                : limitar(y, area.getMinY(),
                area.getMaxY() - alturaAjustada);
        return new EstadoNormal(
                xAjustado, yAjustado, larguraAjustada, alturaAjustada);
    }

    private static void aplicarEstadoNormal(Stage janela, EstadoNormal estado) {
        janela.setWidth(estado.largura());
        janela.setHeight(estado.altura());
        janela.setX(estado.x());
        janela.setY(estado.y());
    }

    private static void salvar(Preferences preferencias,
                               EstadoNormal estado,
                               boolean maximizada) {
        // All values are put before a single flush, and a failed flush is only reported on
        // standard error.
        preferencias.putBoolean(SALVO, true);
        preferencias.putDouble(X, estado.x());
        preferencias.putDouble(Y, estado.y());
        preferencias.putDouble(LARGURA, estado.largura());
        preferencias.putDouble(ALTURA, estado.altura());
        preferencias.putBoolean(MAXIMIZADA, maximizada);
        try {
            preferencias.flush();
        } catch (BackingStoreException | SecurityException ex) {
            System.err.println(
                    "Nao foi possivel salvar o tamanho da janela: "
                            + ex.getMessage());
        }
    }

    private static boolean valorFinito(double valor) {
        return Double.isFinite(valor);
    }

    /**
     * Zero, negative, NaN and infinite sizes are all rejected.
     */
    private static boolean dimensaoValida(double valor) {
        return valorFinito(valor) && valor > 0;
    }

    /**
     * If minimo exceeds maximo, minimo wins. ajustarAosLimites avoids this for sizes by cutting
     * the lower bound down to the area.
     */
    private static double limitar(double valor, double minimo, double maximo) {
        return Math.max(minimo, Math.min(valor, maximo));
    }

    /**
     * Geometry of the window while not maximized; package-visible because ajustarAosLimites
     * returns it.
     */
    record EstadoNormal(double x, double y, double largura, double altura) {
    }
}
