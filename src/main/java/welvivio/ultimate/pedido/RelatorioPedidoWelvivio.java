/*
 * Opens the Welvivio order report in a new maximized window, reusing the pedidos.fxml layout but
 * creating a PedidoRelatorioController wherever the FXML asks for PedidoController. abrir loads
 * the layout, applies theme, inverted buttons, icon and responsive sizing, shows the stage, then
 * queues carregarInicial so the first load starts after the window is visible. Because it creates
 * a JavaFX Stage, it must run on the FX Application Thread.
 */
package welvivio.ultimate.pedido;

import ajuste.layout.service.BotoesTemaInvertido;

import norvotor.ui.util.FXMLResources;
import norvotor.ui.util.Icone;
import norvotor.ui.util.Tema;

import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.stage.Stage;

import welvivio.ultimate.WelvivioResponsivo;
import welvivio.ultimate.pedido.controller.PedidoRelatorioController;

import relatorio.pedidorell.controller.PedidoController;

public final class RelatorioPedidoWelvivio {

    private RelatorioPedidoWelvivio() {}

    public static void abrir(Stage owner) {
        try {
            FXMLLoader loader = FXMLResources.loader("/fxml/relatorio/pedidorel/pedidos.fxml");
            // Any other controller type needs an accessible no-argument constructor; a failure is
            // rethrown by instanciar and wrapped again by abrir.
            loader.setControllerFactory(tipo -> tipo == PedidoController.class
                    ? new PedidoRelatorioController()
                    : instanciar(tipo));
            Parent root = loader.load();

            Scene scene = new Scene(root);
            Tema.aplicar(scene);
            BotoesTemaInvertido.instalar(root);

            Stage stage = new Stage();
            stage.setTitle("Relatório de Pedidos Welvivio");
            stage.setScene(scene);
            stage.setMinWidth(1024);
            stage.setMinHeight(700);
            // With a null owner the window is independent.
            if (owner != null) {
                stage.initOwner(owner);
            }
            stage.setMaximized(true);
            Icone.aplicarIconeAplicacao(stage);

            WelvivioResponsivo.instalar(root, stage);
            stage.show();

            PedidoRelatorioController controller = loader.getController();
            // The controller exists only after load; runLater delays carregarInicial until after
            // show has returned.
            Platform.runLater(controller::carregarInicial);
        } catch (Exception e) {
            throw new RuntimeException("Erro ao abrir o relatório de pedidos Welvivio.", e);
        }
    }

    private static Object instanciar(Class<?> tipo) {
        try {
            return tipo.getDeclaredConstructor().newInstance();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
