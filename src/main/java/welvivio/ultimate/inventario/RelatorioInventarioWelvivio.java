/*
 * Opens the inventory report in its own maximized window, loading the FXML layout, applying the
 * theme, minimum size, app icon and responsive behaviour before showing it; any failure while
 * loading or setting up is rethrown unchecked with the original cause attached.
 */
package welvivio.ultimate.inventario;

import norvotor.ui.util.FXMLResources;
import norvotor.ui.util.Icone;
import norvotor.ui.util.Tema;

import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.stage.Stage;

import welvivio.ultimate.WelvivioResponsivo;

public final class RelatorioInventarioWelvivio {

	private RelatorioInventarioWelvivio() {
	}

	public static void abrir(Stage owner) {

		try {

			FXMLLoader loader = FXMLResources.loader("/fxml/welvivio/inventarioRelatorio.fxml");
			Parent root = loader.load();

			Scene scene = new Scene(root);
			Tema.aplicar(scene);

			Stage stage = new Stage();
			stage.setTitle("Relatório de Inventário Welvivio");
			stage.setScene(scene);
			stage.setMinWidth(1180);
			stage.setMinHeight(700);
			// Without an owner the window stands alone; with one it is tied to that parent window.
			if (owner != null) {
				stage.initOwner(owner);
			}
			stage.setMaximized(true);
			Icone.aplicarIconeAplicacao(stage);
			WelvivioResponsivo.instalar(root, stage);
			stage.show();

		} catch (Exception e) {

			throw new RuntimeException("Erro ao abrir o relatório de inventário Welvivio.", e);

		}
	}
}
