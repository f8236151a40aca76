/*
 * Keeps the tab pane's minimum height at least the selected tab's content minimum plus the tab
 * header and insets, so the current tab is never squeezed below its own minimum.
 */
package main.relatorio.perfil;

import javafx.scene.Node;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.layout.Region;

public final class PerfilAbas extends TabPane {

    @Override
    protected double computeMinHeight(double largura) {
        double minimo = super.computeMinHeight(largura);
        Tab aba = getSelectionModel().getSelectedItem();
        if (aba == null || !(aba.getContent() instanceof Region conteudo)) {
            return minimo;
        }
        Node cabecalho = lookup(".tab-header-area");
        // When no skin exists yet, the header lookup finds nothing and the header counts as zero.
        double alturaCabecalho = cabecalho instanceof Region r ? r.prefHeight(largura) : 0;
        return Math.max(minimo, conteudo.minHeight(
                largura - getInsets().getLeft() - getInsets().getRight())
                + alturaCabecalho + getInsets().getTop() + getInsets().getBottom());
    }
}
