/*
 * Decides which PDV layout (1, 2 or 3) to open this one time, without writing anything back. When
 * a JVM system property enables it, selecionar asks the user in a modal dialog; otherwise it
 * returns the configured type directly. selecionar calls estaHabilitado first and builds the
 * dialog only when the flag is on. normalizarTipo affects only the text shown, and the choice
 * lives only in the returned OptionalInt.
 */
package main.pdv;

import java.util.Optional;
import java.util.OptionalInt;

import javafx.scene.control.Alert;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.stage.Window;

/**
 * Resolve o layout temporario de PDV sem alterar a configuracao persistida.
 */
public final class PdvLayoutTesteSelector {

    public static final String PROPRIEDADE_HABILITADO = "alra.pdv.seletorLayoutTeste";

    private PdvLayoutTesteSelector() {
    }

    /**
     * Only the text "true", in any letter case, turns the selector on; a missing property reads as
     * "false".
     */
    public static boolean estaHabilitado() {
        return Boolean.parseBoolean(System.getProperty(
                PROPRIEDADE_HABILITADO,
                "false"
        ));
    }

    /**
     * An empty result means the user cancelled or closed the dialog. When the selector is off,
     * tipoConfigurado is returned as given, without normalizarTipo.
     */
    public static OptionalInt selecionar(Window owner, int tipoConfigurado) {
        if (!estaHabilitado()) {
            return OptionalInt.of(tipoConfigurado);
        }

        ButtonType pdv1 = new ButtonType("PDV 1");
        ButtonType pdv2 = new ButtonType("PDV 2");
        ButtonType pdv3 = new ButtonType("PDV 3");
        ButtonType cancelar = new ButtonType(
                "Cancelar",
                ButtonBar.ButtonData.CANCEL_CLOSE
        );

        Alert seletor = new Alert(Alert.AlertType.CONFIRMATION);
        seletor.setTitle("Teste dos layouts do PDV");
        seletor.setHeaderText("Qual PDV deseja abrir?");
        seletor.setContentText(
                "Escolha o layout para esta abertura. "
                + "Configuracao atual: PDV "
                + normalizarTipo(tipoConfigurado)
                + "."
        );
        seletor.getButtonTypes().setAll(
                pdv1,
                pdv2,
                pdv3,
                cancelar
        );
        if (owner != null) {
            seletor.initOwner(owner);
        }

        // showAndWait blocks until the dialog closes and has to run on the JavaFX application
        // thread; closing the window gives an empty Optional.
        Optional<ButtonType> escolha = seletor.showAndWait();
        if (escolha.isEmpty() || escolha.get() == cancelar) {
            return OptionalInt.empty();
        }
        if (escolha.get() == pdv1) {
            return OptionalInt.of(1);
        }
        if (escolha.get() == pdv2) {
            return OptionalInt.of(2);
        }
        // Only pdv3 can remain here, because cancelar and the empty case returned above.
        return OptionalInt.of(3);
    }

    /**
     * Used only for the dialog text: 1, 2 and 3 pass through, and any other value, such as 0 or 7,
     * shows as 3.
     */
    static int normalizarTipo(int tipoConfigurado) {
        return tipoConfigurado == 1 || tipoConfigurado == 2 || tipoConfigurado == 3
                ? tipoConfigurado
                : 3;
    }
}
