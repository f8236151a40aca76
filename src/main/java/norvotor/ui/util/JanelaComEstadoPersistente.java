package norvotor.ui.util;

import javafx.stage.Stage;

/**
 * Marca janelas que podem ter tamanho, posicao e estado restaurados.
 */
public interface JanelaComEstadoPersistente {

    /**
     * Receives the stage that hosts the window, to handle its restored state.
     */
    void configurarEstadoJanela(Stage stage);
}
