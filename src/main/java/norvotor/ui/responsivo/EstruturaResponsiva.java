/*
 * Static helpers that relax JavaFX size limits so regions can shrink to zero and stretch without
 * bound inside HBox, VBox and ScrollPane parents. liberarCrescimento clears limits on both axes.
 * preencherLinha and preencherColuna set a grow priority and clear only the matching axis. The
 * scroll helpers build or reconfigure a ScrollPane for vertical-only scrolling, reusing
 * liberarCrescimento on the pane and widening its content. Null arguments and null children are
 * skipped rather than rejected.
 */
package norvotor.ui.responsivo;

import javafx.scene.Node;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

/**
 * Utilitários mínimos para troca de layout sem alterar o conteúdo das telas.
 */
public final class EstruturaResponsiva {
    private EstruturaResponsiva() {
    }

    /**
     * A minimum of 0 lets the parent shrink the region below its content's preferred size, and a
     * maximum of Double.MAX_VALUE lets it grow past that size. It returns the same instance so the
     * call can wrap a constructor inline, and null passes straight through.
     */
    public static <T extends Region> T liberarCrescimento(T regiao) {
        if (regiao == null) {
            return null;
        }
        regiao.setMinWidth(0);
        regiao.setMinHeight(0);
        regiao.setMaxWidth(Double.MAX_VALUE);
        regiao.setMaxHeight(Double.MAX_VALUE);
        return regiao;
    }

    public static void preencherLinha(javafx.scene.Node... filhos) {
        if (filhos == null) {
            return;
        }

        for (javafx.scene.Node filho : filhos) {
            if (filho == null) {
                continue;
            }
            // Priority.ALWAYS only takes effect when the parent is an HBox. The width limits are
            // also cleared, because a control whose computed maximum equals its preferred width
            // would otherwise not stretch.
            HBox.setHgrow(filho, Priority.ALWAYS);
            if (filho instanceof Region regiao) {
                regiao.setMinWidth(0);
                regiao.setMaxWidth(Double.MAX_VALUE);
            }
        }
    }

    public static void preencherColuna(javafx.scene.Node... filhos) {
        if (filhos == null) {
            return;
        }

        for (javafx.scene.Node filho : filhos) {
            if (filho == null) {
                continue;
            }
            // Vertical counterpart of preencherLinha; width limits are left untouched.
            VBox.setVgrow(filho, Priority.ALWAYS);
            if (filho instanceof Region regiao) {
                regiao.setMinHeight(0);
                regiao.setMaxHeight(Double.MAX_VALUE);
            }
        }
    }

    /**
     * Height is not fitted to the viewport, so content taller than the pane scrolls instead of
     * being squeezed.
     */
    public static ScrollPane criarRolagemVertical(javafx.scene.Node conteudo) {
        ScrollPane scroll = new ScrollPane(conteudo);
        configurarRolagemVertical(scroll);
        return scroll;
    }

    public static void configurarRolagemVertical(ScrollPane scroll) {
        configurarRolagemVertical(scroll, false);
    }

    /**
     * Padroniza a rolagem vertical. Quando {@code preencherAlturaDisponivel} é
     * verdadeiro, a viewport acompanha a altura do contêiner.
     */
    public static void configurarRolagemVertical(ScrollPane scroll, boolean preencherAlturaDisponivel) {
        if (scroll == null) {
            return;
        }

        liberarCrescimento(scroll);
        scroll.setFitToWidth(true);
        // With true, content shorter than the viewport is stretched to its height. With false, the
        // content keeps its own height.
        scroll.setFitToHeight(preencherAlturaDisponivel);
        scroll.setPannable(true);
        // fitToWidth makes the content follow the viewport width, so horizontal overflow is never
        // scrollable.
        scroll.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        scroll.setVbarPolicy(ScrollPane.ScrollBarPolicy.AS_NEEDED);

        // Only Region content has its minimum width cleared, which lets it narrow along with the
        // viewport under fitToWidth. Other node types are left as they are.
        if (scroll.getContent() instanceof Region conteudo) {
            conteudo.setMinWidth(0);
            conteudo.setMaxWidth(Double.MAX_VALUE);
        }
    }
}
