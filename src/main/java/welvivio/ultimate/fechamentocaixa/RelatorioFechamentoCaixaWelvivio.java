package welvivio.ultimate.fechamentocaixa;

import norvotor.ui.util.FXMLResources;
import norvotor.ui.util.Icone;
import norvotor.ui.util.Tema;

import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.stage.Stage;

import welvivio.ultimate.WelvivioResponsivo;
import welvivio.ultimate.fechamentocaixa.controller.FechamentoCaixaRelatorioController;

import relatorio.fechamentocaixa.controller.RelatorioFechamentoCxController;

/**
 * Abre a versão Welvivio da interface análoga ao relatório legado de fechamento de caixa.
 */
public final class RelatorioFechamentoCaixaWelvivio {

    private RelatorioFechamentoCaixaWelvivio() {
    }

    public static void abrir(Stage owner) {
        try {
            FXMLLoader loader = FXMLResources.loader("/fxml/relatorio/fechamentocaixa/fechamentocxrelatorio.fxml");
            // The FXML declares the legacy controller class. This factory returns the Welvivio
            // subclass for it, so the same layout runs against cloud data. Every other controller
            // requested during loading is built with its no-arg constructor.
            loader.setControllerFactory((Class<?> controllerType) -> {
                if (controllerType == RelatorioFechamentoCxController.class) {
                    return new FechamentoCaixaRelatorioController();
                }
                return instanciar(controllerType);
            });

            Parent root = loader.load();
            Scene scene = new Scene(root);
            Tema.aplicar(scene);

            Stage stage = new Stage();
            stage.setTitle("Relatório de Fechamentos de Caixa Welvivio");
            stage.setScene(scene);
            stage.setMinWidth(1180);
            stage.setMinHeight(700);
            if (owner != null) {
                stage.initOwner(owner);
            }
            stage.setMaximized(false);
            // Installed before sizeToScene and centerOnScreen so that the initial size and
            // position account for the responsive adjustments.
            WelvivioResponsivo.instalar(root, stage);
            stage.sizeToScene();
            stage.centerOnScreen();
            Icone.aplicarIconeAplicacao(stage);
            stage.show();
        } catch (Exception exception) {
            throw new RuntimeException("Erro ao abrir o relatório de fechamentos de caixa Welvivio.", exception);
        }
    }

    /**
     * Requires an accessible no-arg constructor. Any reflective failure is rethrown unchecked and
     * aborts the whole load.
     */
    private static Object instanciar(Class<?> type) {
        try {
            return type.getDeclaredConstructor().newInstance();
        } catch (Exception exception) {
            throw new RuntimeException(exception);
        }
    }
}
