/*
 * Sets the text and the inline font size of a header's title and subtitle labels.
 */
package norvotor.ui.layout.controller;

import javafx.fxml.FXML;
import javafx.scene.control.Label;

public class TituloSubTituloController {

    @FXML private Label txTitulo;
    @FXML private Label txSubtitulo;

    public void initialize() {
    }

    public void setTitulo(String titulo) {
        txTitulo.setText(titulo);
    }

    public void setSubtitulo(String subtitulo) {
        txSubtitulo.setText(subtitulo);
    }

    /**
     * Aplica o mesmo tamanho configurado para H2 nos dois textos do cabeçalho.
     */
    public void usarSomenteTamanhoLetraSecundariaH2(String tamanhoFonte) {
        // The size is inserted as given, so it must carry its own unit, e.g. "18px". setStyle
        // replaces any earlier inline style on both labels.
        String estilo = "-fx-font-size: " + tamanhoFonte + ";";
        txTitulo.setStyle(estilo);
        txSubtitulo.setStyle(estilo);
    }
}
