/*
 * Remembers, for the life of the JVM only, whether each toggle-controlled panel of a screen was
 * expanded, using a static map keyed by screen and panel, so a new instance for the same screen
 * restores the user's choice.
 */
package norvotor.ui.util;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import javafx.event.ActionEvent;
import javafx.scene.control.ToggleButton;

public final class EstadoPaineisSessao {

    private static final Map<Chave, Boolean> EXPANDIDOS = new ConcurrentHashMap<>();

    private final String tela;

    public EstadoPaineisSessao(String tela) {
        this.tela = Objects.requireNonNull(tela);
    }

    public void registrar(String painel, ToggleButton alternador) {
        Chave chave = new Chave(tela, Objects.requireNonNull(painel));
        // ActionEvent follows user toggles but not setSelected, so this restore records nothing,
        // and a never-toggled panel keeps its current state.
        alternador.setSelected(EXPANDIDOS.getOrDefault(chave, alternador.isSelected()));
        alternador.addEventHandler(ActionEvent.ACTION,
                evento -> EXPANDIDOS.put(chave, alternador.isSelected()));
    }

    private record Chave(String tela, String painel) {
    }
}
