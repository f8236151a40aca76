/*
 * Passes every DatePicker in the application's JavaFX windows to Tempo.aplicarFormatoBrasileiro,
 * including pickers added after the UI is shown. Listeners form a chain: the global window list
 * leads to each window's scene property, then to the scene's root property, then to a recursive
 * walk of each Parent's children with a listener on every child list. Weak-key sets record which
 * windows, scenes and parents already have listeners, so each gets at most one and the sets do not
 * keep discarded UI objects alive. All work runs on the FX application thread; calls from other
 * threads are reposted there.
 */
package norvotor.ui.util;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

import javafx.application.Platform;
import javafx.collections.ListChangeListener;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.DatePicker;
import javafx.stage.Window;

/**
 * Aplica o formato de data brasileiro em todos os DatePickers das janelas
 * abertas pela aplicacao JavaFX.
 */
public final class FormatoDataGlobal {

    /**
     * Set.add returns false for objects already present, so each set serves as an "already
     * observed" check.
     */
    private static final Set<Window> JANELAS_OBSERVADAS = conjuntoFraco();
    private static final Set<Scene> CENAS_OBSERVADAS = conjuntoFraco();
    private static final Set<Parent> PAIS_OBSERVADOS = conjuntoFraco();
    private static final ListChangeListener<Window> OUVINTE_JANELAS = mudanca -> {
        while (mudanca.next()) {
            if (mudanca.wasAdded()) {
                mudanca.getAddedSubList().forEach(FormatoDataGlobal::observarJanela);
            }
        }
    };

    /**
     * Read and written only on the FX thread, because instalar reposts itself before checking the
     * flag.
     */
    private static boolean instalado;

    private FormatoDataGlobal() {
    }

    /**
     * Instala os observadores globais. Deve ocorrer antes da construcao da UI,
     * para que novos DatePickers recebam o formato brasileiro automaticamente.
     */
    public static void instalar() {
        if (!Platform.isFxApplicationThread()) {
            Platform.runLater(FormatoDataGlobal::instalar);
            return;
        }
        if (instalado) {
            return;
        }

        instalado = true;
        Window.getWindows().addListener(OUVINTE_JANELAS);
        // The window-list listener sees only windows opened later, so windows that already exist
        // are walked here.
        Window.getWindows().forEach(FormatoDataGlobal::observarJanela);
    }

    /**
     * Observa e corrige DatePickers adicionados posteriormente a uma raiz ja
     * exibida. Use este metodo em dialogos criados fora do layout principal.
     */
    public static void aplicar(Parent raiz) {
        if (raiz == null) {
            return;
        }
        if (!Platform.isFxApplicationThread()) {
            Platform.runLater(() -> aplicar(raiz));
            return;
        }

        observarNo(raiz);
    }

    private static void observarJanela(Window janela) {
        if (janela == null || !JANELAS_OBSERVADAS.add(janela)) {
            return;
        }

        janela.sceneProperty().addListener((obs, anterior, atual) -> observarCena(atual));
        observarCena(janela.getScene());
    }

    private static void observarCena(Scene cena) {
        if (cena == null || !CENAS_OBSERVADAS.add(cena)) {
            return;
        }

        cena.rootProperty().addListener((obs, anterior, atual) -> aplicar(atual));
        aplicar(cena.getRoot());
    }

    private static void observarNo(Node no) {
        // The picker is passed to Tempo before the set check, so a picker that is reached again,
        // for example after being removed and re-added, is processed again each time.
        if (no instanceof DatePicker datePicker) {
            Tempo.aplicarFormatoBrasileiro(datePicker);
        }

        // A DatePicker is also a Parent, so its own children are walked as well. Each Parent's
        // child list gets one listener.
        if (!(no instanceof Parent parent) || !PAIS_OBSERVADOS.add(parent)) {
            return;
        }

        parent.getChildrenUnmodifiable().forEach(FormatoDataGlobal::observarNo);
        parent.getChildrenUnmodifiable().addListener((ListChangeListener<Node>) mudanca -> {
            while (mudanca.next()) {
                if (mudanca.wasAdded()) {
                    mudanca.getAddedSubList().forEach(FormatoDataGlobal::observarNo);
                }
            }
        });
    }

    /**
     * Backed by a WeakHashMap, so an entry disappears once its window, scene or node is no longer
     * strongly referenced elsewhere.
     */
    private static <T> Set<T> conjuntoFraco() {
        return Collections.newSetFromMap(new WeakHashMap<>());
    }
}
