/*
 * Colours the native Windows title bar of JavaFX stages and AWT frames and dialogs with the hex
 * colour found under the .backdown-primaria rule of a CSS file, and can also remove a stage's
 * minimize button. Each entry point reads the window title on its own UI thread and hands it to a
 * shared single-thread executor. There, FindWindow finds the native handle by that exact title,
 * and dwmapi or User32 change the window. A one-time global AWT listener colours AWT windows as
 * they open, and JavaFX stages are recoloured on each WINDOW_SHOWN. The CSS file is read again on
 * every application, and on any other OS the entry points return early.
 */
package norvotor.ui.util;

import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.platform.win32.User32;
import com.sun.jna.platform.win32.WinDef;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.win32.StdCallLibrary;

import java.awt.AWTEvent;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Toolkit;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.application.Platform;
import javafx.scene.Scene;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.stage.WindowEvent;

/**
 * Aplica a cor principal do CSS primário na barra nativa do Windows.
 *
 * <p>A cor é lida de <code>.backdown-primaria</code> no arquivo CSS do
 * sistema. O texto recebe cor contrastante.
 */
public final class BarraTituloWindows {

    private static final String CSS_PATH = "C:/ElvaVel/estilo.css";
    /**
     * Key in the scene's properties map that marks a scene as already hooked, so repeated instalar
     * calls add no second windowProperty listener.
     */
    private static final String INSTALADO_SCENE =
            BarraTituloWindows.class.getName() + ".sceneInstalada";
    /**
     * DWM attribute ids for caption colour and caption-text colour, each sent to
     * DwmSetWindowAttribute as a 4-byte COLORREF.
     */
    private static final int DWMWA_CAPTION_COLOR = 35;
    private static final int DWMWA_TEXT_COLOR = 36;
    /**
     * Fallback COLORREF used when the CSS file, the rule or the hex value is missing or invalid.
     */
    private static final int COR_PADRAO = 0x00CE3E00;
    /**
     * (?s) lets the lazy .*? span lines, so the first -fx-background-color after the selector is
     * taken. Group 1 captures only a six-digit #rrggbb value, so three-digit or named colours give
     * no match.
     */
    private static final Pattern COR_PRIMARIA = Pattern.compile(
            "(?s)\\.backdown-primaria\\s*\\{.*?-fx-background-color\\s*:\\s*(#[0-9a-fA-F]{6})\\s*;");
    /**
     * Flipped once by compareAndSet, so the global AWT listener is registered at most once per JVM
     * even when several threads call in together.
     */
    private static final AtomicBoolean AWT_GLOBAL_INSTALADO = new AtomicBoolean(false);
    /**
     * A single daemon thread runs native calls one after another, off the FX and AWT threads, and
     * never keeps the JVM alive at exit.
     */
    private static final ExecucaoNativaWindows EXECUCAO_NATIVA = new ExecucaoNativaWindows(
            Executors.newSingleThreadExecutor(tarefa -> {
                Thread thread = new Thread(tarefa, "alra-barra-titulo-windows");
                thread.setDaemon(true);
                return thread;
            }));

    private BarraTituloWindows() {
    }

    public static void instalar(Scene scene) {
        instalarAwtGlobal();
        if (!isWindows() || scene == null) {
            return;
        }
        // A scene that is already marked only gets its current window recoloured. Each pass
        // through aplicar(Stage) still adds one more WINDOW_SHOWN handler to that stage.
        if (Boolean.TRUE.equals(scene.getProperties().get(INSTALADO_SCENE))) {
            aplicar(scene.getWindow());
            return;
        }

        scene.getProperties().put(INSTALADO_SCENE, true);
        aplicar(scene.getWindow());
        // Follows the scene into any window it is later attached to; aplicar(Window) ignores null
        // and non-Stage windows.
        scene.windowProperty().addListener((obs, antiga, nova) -> aplicar(nova));
    }

    public static void aplicar(Stage stage) {
        if (!isWindows() || stage == null) {
            return;
        }
        instalarAwtGlobal();
        // A stage already on screen is coloured now, and the WINDOW_SHOWN handler covers later
        // shows, such as showing again after a hide.
        if (stage.isShowing()) {
            aplicarStageNoPulso(stage);
        }
        stage.addEventHandler(WindowEvent.WINDOW_SHOWN,
                event -> aplicarStageNoPulso(stage));
    }

    /**
     * Remove o comando de minimizar e restaura a janela se ela for minimizada.
     */
    public static void desabilitarMinimizar(Stage stage) {
        if (stage == null) {
            return;
        }
        // This restore-on-iconify listener runs on every OS, and only the style change below is
        // Windows-only. runLater un-iconifies after the current property change has finished.
        stage.iconifiedProperty().addListener((obs, anterior, minimizada) -> {
            if (Boolean.TRUE.equals(minimizada)) {
                Platform.runLater(() -> {
                    stage.setIconified(false);
                    stage.toFront();
                    stage.requestFocus();
                });
            }
        });
        if (!isWindows()) {
            return;
        }
        if (stage.isShowing()) {
            desabilitarMinimizarNoPulso(stage);
        }
        stage.addEventHandler(WindowEvent.WINDOW_SHOWN,
                event -> desabilitarMinimizarNoPulso(stage));
    }

    /**
     * The title is read on the FX thread and captured as a plain string, so the executor thread
     * never reads Stage properties.
     */
    private static void aplicarStageNoPulso(Stage stage) {
        Platform.runLater(() -> {
            String titulo = stage.getTitle();
            EXECUCAO_NATIVA.executar(() -> aplicarPorTitulo(titulo));
        });
    }

    private static void desabilitarMinimizarNoPulso(Stage stage) {
        Platform.runLater(() -> {
            String titulo = stage.getTitle();
            EXECUCAO_NATIVA.executar(() -> desabilitarMinimizarPorTitulo(titulo));
        });
    }

    /**
     * Aplica a cor em uma {@link java.awt.Window} ({@link Frame} ou {@link Dialog}),
     * localizando a janela nativa do Windows pelo título.
     */
    public static void aplicar(java.awt.Window janela) {
        if (!isWindows() || janela == null) {
            return;
        }
        // AWT windows other than Frame and Dialog yield no title, so they are skipped like
        // untitled ones.
        String titulo = titulo(janela);
        if (titulo == null || titulo.isBlank()) {
            return;
        }
        // A chamada nativa roda no executor dedicado.
        EXECUCAO_NATIVA.executar(() -> aplicarPorTitulo(titulo));
    }

    private static void aplicar(Window janela) {
        if (janela instanceof Stage stage) {
            aplicar(stage);
        }
    }

    private static void instalarAwtGlobal() {
        if (!isWindows() || !AWT_GLOBAL_INSTALADO.compareAndSet(false, true)) {
            return;
        }
        // Registra uma única vez, no executor, o listener de abertura de janelas AWT.
        EXECUCAO_NATIVA.executar(() ->
                Toolkit.getDefaultToolkit().addAWTEventListener(event -> {
                    if (event instanceof java.awt.event.WindowEvent janelaEvent
                            && janelaEvent.getID() == java.awt.event.WindowEvent.WINDOW_OPENED) {
                        aplicar(janelaEvent.getWindow());
                    }
                }, AWTEvent.WINDOW_EVENT_MASK));
    }

    private static void aplicarPorTitulo(String titulo) {
        if (titulo == null || titulo.isBlank()) {
            return;
        }
        try {
            // With a null class name, FindWindow matches a top-level window whose title equals
            // titulo exactly. If two windows share a title, Windows picks one; a title changed
            // after capture matches nothing.
            WinDef.HWND hwnd = User32.INSTANCE.FindWindow(null, titulo);
            if (hwnd == null) {
                return;
            }
            // The colour is resolved on every call, so each application reads the CSS file again.
            int corPrincipal = corPrincipalWindows();
            int corTexto = corTextoWindows(corPrincipal);
            // IntByReference holds the 32-bit COLORREF in native memory; its pointer and
            // Integer.BYTES (4) are the value and size that DwmSetWindowAttribute expects.
            IntByReference corTitulo = new IntByReference(corPrincipal);
            IntByReference textoTitulo = new IntByReference(corTexto);
            // The returned HRESULTs are not checked, so an attribute that Windows refuses leaves
            // the default bar without any signal.
            DwmApi.INSTANCE.DwmSetWindowAttribute(
                    hwnd,
                    DWMWA_CAPTION_COLOR,
                    corTitulo.getPointer(),
                    Integer.BYTES);
            DwmApi.INSTANCE.DwmSetWindowAttribute(
                    hwnd,
                    DWMWA_TEXT_COLOR,
                    textoTitulo.getPointer(),
                    Integer.BYTES);
        } catch (Throwable ignorado) {
            // Sem JNA/dwmapi, o tema padrão do Windows continua válido.
        }
    }

    private static void desabilitarMinimizarPorTitulo(String titulo) {
        if (titulo == null || titulo.isBlank()) {
            return;
        }
        try {
            WinDef.HWND hwnd = User32.INSTANCE.FindWindow(null, titulo);
            if (hwnd == null) {
                return;
            }
            // Read-modify-write: only the WS_MINIMIZEBOX bit is cleared, and every other style bit
            // is kept.
            int estilo = User32.INSTANCE.GetWindowLong(hwnd, User32.GWL_STYLE);
            // 0x00020000 = WS_MINIMIZEBOX
            User32.INSTANCE.SetWindowLong(hwnd, User32.GWL_STYLE,
                    estilo & ~0x00020000);
            // SWP_FRAMECHANGED makes Windows re-evaluate the frame so the button disappears at
            // once. NOMOVE, NOSIZE and NOZORDER make Windows ignore the zero position, the zero
            // size and the null insert-after handle.
            User32.INSTANCE.SetWindowPos(hwnd, null, 0, 0, 0, 0,
                    User32.SWP_FRAMECHANGED | User32.SWP_NOMOVE
                            | User32.SWP_NOSIZE | User32.SWP_NOZORDER);
        } catch (Throwable ignorado) {
        }
    }

    private static int corPrincipalWindows() {
        String corCss = corPrincipalCss();
        if (corCss == null) {
            return COR_PADRAO;
        }
        return toColorRef(corCss);
    }

    static String corPrincipalCss() {
        try {
            // Only IOException is caught, so a missing or unreadable file gives null, and so does
            // text that is not valid UTF-8, because MalformedInputException is an IOException.
            String css = Files.readString(Path.of(CSS_PATH), StandardCharsets.UTF_8);
            Matcher matcher = COR_PRIMARIA.matcher(css);
            return matcher.find() ? matcher.group(1).toLowerCase(Locale.ROOT) : null;
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Converts #rrggbb into a Windows COLORREF laid out as 0x00BBGGRR. For example, "#336699"
     * gives r=0x33, g=0x66, b=0x99 and returns 0x00996633. Null or anything else not matching the
     * exact pattern gives COR_PADRAO.
     */
    static int toColorRef(String hex) {
        if (hex == null || !hex.matches("#[0-9a-fA-F]{6}")) {
            return COR_PADRAO;
        }
        int r = Integer.parseInt(hex.substring(1, 3), 16);
        int g = Integer.parseInt(hex.substring(3, 5), 16);
        int b = Integer.parseInt(hex.substring(5, 7), 16);
        return b << 16 | g << 8 | r;
    }

    /**
     * Picks black text for light captions and white text for dark ones by weighted luminance. For
     * 0x00996633 (r=51, g=102, b=153) the luminance is about 92.6, which is not above 150, so
     * white 0x00FFFFFF is returned.
     */
    private static int corTextoWindows(int colorRef) {
        int r = colorRef & 0xFF;
        int g = (colorRef >> 8) & 0xFF;
        int b = (colorRef >> 16) & 0xFF;
        double luminancia = 0.299 * r + 0.587 * g + 0.114 * b;
        return luminancia > 150 ? 0x00000000 : 0x00FFFFFF;
    }

    private static String titulo(java.awt.Window janela) {
        if (janela instanceof Frame frame) {
            return frame.getTitle();
        }
        if (janela instanceof Dialog dialog) {
            return dialog.getTitle();
        }
        return null;
    }

    /**
     * A missing os.name property defaults to "", which counts as not Windows.
     */
    private static boolean isWindows() {
        return System.getProperty("os.name", "")
                .toLowerCase(Locale.ROOT)
                .contains("windows");
    }

    /**
     * Minimal stdcall binding to dwmapi. INSTANCE is loaded when the interface is first
     * initialised, and a load failure raises an error there, which the Throwable handler in
     * aplicarPorTitulo catches.
     */
    private interface DwmApi extends StdCallLibrary {

        DwmApi INSTANCE = Native.load("dwmapi", DwmApi.class);

        int DwmSetWindowAttribute(
                WinDef.HWND hwnd,
                int atributo,
                Pointer valor,
                int tamanho);
    }
}
