/*
 * Opens an FXML view in a new application-modal stage, optionally passing its controller to a
 * setup callback before the stage is shown. Every public overload funnels into janela. One path
 * loads on the calling thread and blocks in showAndWait until the window closes. The other is
 * abrirComLoading, which shows a small waiting stage, loads the FXML on a background thread, then
 * builds and shows the real stage on the FX thread. Both paths use configurarStage for title,
 * icon, theme, modality and sizing.
 */
package norvotor.ui.util;

import java.io.IOException;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;

public class Janela {

    /**
     * NORMAL gives a fixed-size window; MAXIMIZADA gives a resizable window that opens maximized.
     */
    public enum ModoExibicao {
        NORMAL,
        MAXIMIZADA
    }

    public static <T> void novaJanela(String destinoFXML, String titulo) {
        janela(destinoFXML, titulo, ModoExibicao.NORMAL, null, false);
    }

    public static <T> void novaJanela(String destinoFXML, String titulo, ModoExibicao modo, Consumer<T> setup) {
        janela(destinoFXML, titulo, modo, setup, false);
    }

    /**
     * Returns false only when loading throws IOException; otherwise returns true after the window
     * has been shown and closed.
     */
    public static <T> boolean novaJanelaComResultado(String destinoFXML, String titulo, ModoExibicao modo, Consumer<T> setup) {
        return janela(destinoFXML, titulo, modo, setup, false);
    }

    /**
     * Returns at once; the window appears later, and a failed load is only logged.
     */
    public static <T> void novaJanelaComLoading(String destinoFXML, String titulo, ModoExibicao modo, Consumer<T> setup) {
        janela(destinoFXML, titulo, modo, setup, true);
    }

    /**
     * The direct path must run on the FX thread because it creates a Stage and blocks in
     * showAndWait. The loading path always reports true because its work finishes asynchronously.
     */
    private static <T> boolean janela(String destinoFXML, String titulo, ModoExibicao modo, Consumer<T> setup, boolean mostrarLoading) {
        if (mostrarLoading) {
            abrirComLoading(destinoFXML, titulo, modo, setup);
            return true;
        }

        try {
            FXMLLoader loader = FXMLResources.loader(destinoFXML);
            Parent root = loader.load();
            if (setup != null) {
                // The controller comes from an unchecked generic cast. A mismatch surfaces as
                // ClassCastException inside setup, which the IOException handler below does not
                // catch.
                T controlador = loader.getController();
                setup.accept(controlador);
            }

            Stage stage = configurarStage(titulo, root, modo);
            // Blocks until the user closes the window, so the true result is returned only after
            // that.
            stage.showAndWait();
            return true;
        } catch (IOException e) {
            System.err.println("Erro ao carregar janela: " + destinoFXML);
            e.printStackTrace();
            return false;
        }
    }

    private static <T> void abrirComLoading(String fxml, String titulo, ModoExibicao modo, Consumer<T> setup) {
        Stage loadingStage = criarLoadingStage();
        // The show is queued on the FX thread; the background load below starts without waiting
        // for it.
        Platform.runLater(loadingStage::show);

        // call runs on a worker thread, so the FXML load and the setup callback run off the FX
        // thread. Anything setup does that needs the FX thread must queue itself.
        Task<Void> task = new Task<>() {
            @Override
            protected Void call() throws Exception {
                FXMLLoader loader = FXMLResources.loader(fxml);
                Parent root = loader.load();

                if (setup != null) {
                    T controlador = loader.getController();
                    setup.accept(controlador);
                }

                // The stage is built and shown on the FX thread. The waiting stage is closed
                // first, so it is gone before the new modal blocks in showAndWait.
                Platform.runLater(() -> {
                    Stage stage = configurarStage(titulo, root, modo);
                    loadingStage.close();
                    stage.showAndWait();
                });
                return null;
            }
        };

        // Fecha a janela de espera se o carregamento falhar, para nao travar a aplicacao
        task.setOnFailed(evento -> {
            // Covers exceptions from load or setup only. An exception inside the runLater block
            // above happens outside the task and does not reach this handler.
            System.err.println("Erro ao carregar janela: " + fxml);
            if (task.getException() != null) {
                task.getException().printStackTrace();
            }
            loadingStage.close();
        });

        new Thread(task).start();
    }

    /**
     * initModality must come before the stage is first shown, since JavaFX rejects it afterwards;
     * callers show the stage only after this returns.
     */
    private static Stage configurarStage(String titulo, Parent root, ModoExibicao modo) {
        Stage stage = new Stage();
        stage.setTitle(titulo);
        Icone.aplicarIconeAplicacao(stage);

        Scene scene = new Scene(root);
        Tema.aplicar(scene);
        stage.setScene(scene);
        stage.initModality(Modality.APPLICATION_MODAL);

        // A null modo makes this switch throw NullPointerException.
        switch (modo) {
            case NORMAL -> stage.setResizable(false);
            case MAXIMIZADA -> {
                stage.setResizable(true);
                stage.setMaximized(true);
            }
        }

        return stage;
    }

    /**
     * A fixed 200x100 modal with no theme or icon, unlike the stages from configurarStage.
     */
    private static Stage criarLoadingStage() {
        Label label = new Label("Carregando...");
        ProgressIndicator progress = new ProgressIndicator();

        VBox box = new VBox(10, label, progress);
        box.setAlignment(Pos.CENTER);
        box.setPadding(new Insets(20));

        Scene scene = new Scene(box, 200, 100);
        Stage stage = new Stage();
        stage.initModality(Modality.APPLICATION_MODAL);
        stage.setResizable(false);
        stage.setScene(scene);
        stage.setTitle("Por favor, aguarde...");
        return stage;
    }

}
