/*
 * Loads the main screen's icons from classpath resources and passes the cash register status
 * refresh to TelaPrincipalDAO. Both icon setters share one loader, sized 16 px for menu items and
 * 22 px for buttons. A null control, a missing resource or a loading exception is logged or
 * skipped instead of thrown, and the control keeps its current graphic.
 */
package main.service;

import java.io.InputStream;

import javafx.scene.control.Button;
import javafx.scene.control.MenuItem;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;

import main.dao.TelaPrincipalDAO;

public class TelaPrincipalService {

    private final TelaPrincipalDAO telaPrincipalDAO = new TelaPrincipalDAO();

    public void atualizarParametrosAberturaCx() throws Exception {
        telaPrincipalDAO.retornoStatusAberturaCaixa();
    }

    public void setMenuIcon(MenuItem menuItem, String path) {
        if (menuItem == null) {
            return;
        }

        try {
            ImageView icon = criarIcone(path, 16);
            if (icon != null) {
                menuItem.setGraphic(icon);
            }
        } catch (Exception e) {
            System.err.println("Erro carregando icone: " + path + " -> " + e.getMessage());
        }
    }

    public void setButtonIcon(Button button, String path) {
        if (button == null) {
            return;
        }

        try {
            ImageView icon = criarIcone(path, 22);
            if (icon != null) {
                button.setGraphic(icon);
            }
        } catch (Exception e) {
            System.err.println("Erro carregando icone: " + path + " -> " + e.getMessage());
        }
    }

    private ImageView criarIcone(String path, int tamanho) {
        // Class.getResourceAsStream resolves a path without a leading "/" relative to this class's
        // package.
        InputStream stream = getClass().getResourceAsStream(path);
        if (stream == null) {
            System.err.println("Erro carregando icone: " + path + " -> recurso nao encontrado");
            return null;
        }
        ImageView icon = new ImageView(new Image(stream));
        // ImageView keeps aspect ratio off by default, so the image is scaled to a square of the
        // given size.
        icon.setFitWidth(tamanho);
        icon.setFitHeight(tamanho);
        return icon;
    }


}
