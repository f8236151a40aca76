/*
 * Lays out the managed children in rows that wrap at the pane's width. In free mode each child
 * keeps its own width, and children flagged as expandable split the space left over in their row.
 * In equal mode the row holds 4, 2 or 1 columns, and each block is stretched to an equal share of
 * the row. organizar does the measuring for computePrefHeight and the placing for layoutChildren,
 * so the height reported always matches the layout. The horizontal content bias makes a parent
 * pick a width first and then ask for the height at that width.
 */
package relatorio.veiculopainel.controller;

import norvotor.ui.responsivo.AlraRem;

import java.util.ArrayList;
import java.util.List;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.geometry.Orientation;
import javafx.scene.Node;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

/** Disposicao em linhas que quebram conforme a largura, com opcao de blocos de largura igual. */
public final class VeiculosFaixa extends Pane {

    private static final String EXPANSIVEL = "veiculos-faixa-expansivel";
    /**
     * Any change to the mode triggers a new layout, so toggling it takes effect without other
     * calls.
     */
    private final BooleanProperty iguais = new SimpleBooleanProperty(this, "iguais", false) {
        @Override protected void invalidated() {
            requestLayout();
        }
    };

    public boolean isIguais() {
        return iguais.get();
    }

    public void setIguais(boolean valor) {
        iguais.set(valor);
    }

    public BooleanProperty iguaisProperty() {
        return iguais;
    }

    /**
     * The flag is stored in the node's own properties map. The parent is re-laid out at once only
     * when the node is already attached; otherwise the flag is read on the next layout pass.
     */
    public static void setExpansivel(Node node, boolean valor) {
        node.getProperties().put(EXPANSIVEL, valor);
        if (node.getParent() != null) {
            node.getParent().requestLayout();
        }
    }

    public static boolean getExpansivel(Node node) {
        // A missing entry or a non-Boolean value counts as false.
        return Boolean.TRUE.equals(node.getProperties().get(EXPANSIVEL));
    }

    @Override
    public Orientation getContentBias() {
        return Orientation.HORIZONTAL;
    }

    private double espaco() {
        return AlraRem.rem(AlraRem.escala(this), 12);
    }

    /**
     * For a Region this is the larger of its min and pref width with no height constraint (-1).
     * Any other node uses its layout bounds.
     */
    private double largura(Node node) {
        return node instanceof Region r
                ? Math.max(r.minWidth(-1), r.prefWidth(-1))
                : node.getLayoutBounds().getWidth();
    }

    private double altura(Node node, double largura) {
        return node instanceof Region r
                ? Math.max(r.minHeight(largura), r.prefHeight(largura))
                : node.getLayoutBounds().getHeight();
    }

    @Override
    protected double computeMinWidth(double altura) {
        // The widest child plus insets: the narrowest width at which each child still fits on a
        // row of its own.
        return getManagedChildren().stream()
                .mapToDouble(this::largura)
                .max()
                .orElse(0)
                + snappedLeftInset() + snappedRightInset();
    }

    @Override
    protected double computePrefWidth(double altura) {
        List<Node> filhos = getManagedChildren();
        // In equal mode every block is as wide as the widest child, so the sum is the count times
        // that width.
        double soma = isIguais()
                ? filhos.size() * filhos.stream().mapToDouble(this::largura).max().orElse(0)
                : filhos.stream().mapToDouble(this::largura).sum();
        return soma
                + Math.max(0, filhos.size() - 1) * espaco()
                + snappedLeftInset() + snappedRightInset();
    }

    @Override
    protected double computeMinHeight(double largura) {
        // Min height equals pref height, so the pane cannot be squeezed below its wrapped content.
        return computePrefHeight(largura);
    }

    @Override
    protected double computePrefHeight(double largura) {
        // A width of zero or less means no constraint; it is replaced by the preferred width.
        return organizar(largura > 0 ? largura : computePrefWidth(-1), false);
    }

    @Override
    protected void layoutChildren() {
        organizar(getWidth(), true);
    }

    private double organizar(double largura, boolean posicionar) {
        List<Node> filhos = getManagedChildren();
        double disponivel = Math.max(0, largura - snappedLeftInset() - snappedRightInset());
        double gap = espaco();
        double y = snappedTopInset();
        // With no children the height is just the top and bottom insets.
        if (filhos.isEmpty()) {
            return y + snappedBottomInset();
        }
        List<List<Node>> linhas = new ArrayList<>();
        if (isIguais()) {
            double preferida = filhos.stream().mapToDouble(this::largura).max().orElse(0);
            // Example: with a widest child of 100 and a gap of 12, four columns need 436 and two
            // need 212. An available width of 300 therefore gives 2 columns.
            int colunas = disponivel >= preferida * 4 + gap * 3 ? 4 : disponivel >= preferida * 2 + gap ? 2 : 1;
            for (int i = 0; i < filhos.size(); i += colunas) {
                linhas.add(filhos.subList(i, Math.min(i + colunas, filhos.size())));
            }
        } else {
            List<Node> linha = new ArrayList<>();
            double ocupada = 0;
            for (Node filho : filhos) {
                double preferida = largura(filho);
                // A new row starts only when the current row is not empty, so a child wider than
                // the whole row still goes alone on a row. Example with 250 available and a gap of
                // 12: children of 100 and 100 use 212, and a third one would reach 324, so it
                // wraps.
                if (!linha.isEmpty() && ocupada + gap + preferida > disponivel) {
                    linhas.add(linha);
                    linha = new ArrayList<>();
                    ocupada = 0;
                }
                if (!linha.isEmpty()) {
                    ocupada += gap;
                }
                linha.add(filho);
                ocupada += preferida;
            }
            if (!linha.isEmpty()) {
                linhas.add(linha);
            }
        }
        for (List<Node> linha : linhas) {
            // Leftover width in the row, clamped at 0 when the row overflows.
            double livres = Math.max(0,
                    disponivel
                            - linha.stream().mapToDouble(this::largura).sum()
                            - gap * (linha.size() - 1));
            long expansivos = linha.stream().filter(VeiculosFaixa::getExpansivel).count();
            double[] larguras = new double[linha.size()];
            double alturaLinha = 0;
            for (int i = 0; i < linha.size(); i++) {
                Node filho = linha.get(i);
                // Equal mode: each block gets the larger of its own width and the equal share,
                // e.g. (300 - 12) / 2 = 144. Free mode: each expandable child gets an even part of
                // the leftover width.
                larguras[i] = isIguais()
                        ? Math.max(largura(filho), (disponivel - gap * (linha.size() - 1)) / linha.size())
                        : largura(filho)
                          + (getExpansivel(filho) && expansivos > 0 ? livres / expansivos : 0);
                alturaLinha = Math.max(alturaLinha, altura(filho, larguras[i]));
            }
            double x = snappedLeftInset();
            for (int i = 0; i < linha.size(); i++) {
                Node filho = linha.get(i);
                // In equal mode and for VBox children the block fills the row height. Other
                // children keep their own height and are aligned to the bottom of the row by the y
                // + alturaLinha - h offset.
                double h = isIguais() || filho instanceof VBox
                        ? alturaLinha
                        : altura(filho, larguras[i]);
                if (posicionar) {
                    filho.resizeRelocate(
                            snapPositionX(x),
                            snapPositionY(y + alturaLinha - h),
                            snapSizeX(larguras[i]),
                            snapSizeY(h));
                }
                x += larguras[i] + gap;
            }
            y += alturaLinha + gap;
        }
        // The gap added after the last row is taken back here.
        return y - gap + snappedBottomInset();
    }
}
