/*
 * Shows a block of text in its own themed, resizable window, read-only and word-wrapped, so it can
 * be read but not changed. A null text is shown as an empty area. When an owner is given, the
 * window is window-modal to it. The caller is not blocked, because show returns at once.
 */
package welvivio.ultimate;

import norvotor.ui.util.Icone;
import norvotor.ui.util.Tema;

import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.TextArea;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.Window;

public final class DetalhesRelatorioWelvivio {

    private DetalhesRelatorioWelvivio() {
    }

    public static void mostrar(Window owner, String titulo, String texto) {
        TextArea conteudo = new TextArea(texto == null ? "" : texto);
        conteudo.setEditable(false);
        conteudo.setWrapText(true);
        conteudo.getStyleClass().add("letra-campo");

        VBox raiz = new VBox(new Node[]{conteudo});
        raiz.setPadding(new Insets(10));
        raiz.getStyleClass().add("backdown-secundaria");
        // Lifting the max size and setting vertical grow lets the text area fill the window as it
        // is resized, rather than keeping its preferred size.
        conteudo.setMaxSize(Double.MAX_VALUE, Double.MAX_VALUE);
        VBox.setVgrow(conteudo, Priority.ALWAYS);

        Scene scene = new Scene(raiz, 760, 520);
        Tema.aplicar(scene);

        Stage janela = new Stage();
        janela.setTitle(titulo);
        janela.setScene(scene);
        janela.setMinWidth(620);
        janela.setMinHeight(420);
        // Owner and modality have to be set before show; with no owner the window is independent
        // and not modal.
        if (owner != null) {
            janela.initOwner(owner);
            janela.initModality(Modality.WINDOW_MODAL);
        }
        Icone.aplicarIconeAplicacao(janela);
        WelvivioResponsivo.instalar(raiz, janela);
        janela.show();
    }
}
