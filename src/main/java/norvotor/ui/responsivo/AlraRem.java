/*
 * Turns base pixel sizes designed for a 1920x1080 layout into scaled sizes. A scale factor comes
 * from a forced value stored in a node's properties, or else from the scene or window size; it is
 * then multiplied into margins, fonts and control heights, with floors added once the layout
 * shrinks below 95%. Separate curves size the main screen, which can grow up to 1.25, and
 * auxiliary windows, capped at 0.82. definirEscalaForcada writes forced scales and escalaForcada
 * reads them back through a node's ancestors, so a value set on a root reaches every node below
 * it.
 */
package norvotor.ui.responsivo;

import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.stage.Screen;
import javafx.stage.Window;

/**
 * Converte medidas base em pixels lógicos, considerando o tamanho disponível
 * da janela. Os inputs continuam em pixels lógicos (px); a escala não usa DPI
 * de saída e a resolução física sai automaticamente do tamanho real da janela.
 */
public final class AlraRem {

    public static final double BASE_LARGURA = 1920d;
    public static final double BASE_ALTURA = 1080d;
    /**
     * Computed scales stay within [0.68, 1.0]; a forced scale may reach 1.20, and the main-screen
     * curve may reach 1.25.
     */
    public static final double ESCALA_MINIMA = 0.68d;
    public static final double ESCALA_MAXIMA = 1.0d;
    public static final double ESCALA_MAXIMA_TELA_PRINCIPAL = 1.20d;
    public static final double ESCALA_MAXIMA_TELA_PRINCIPAL_FULL_HD = 1.25d;
    public static final double ESCALA_MAXIMA_JANELA_AUXILIAR = 0.82d;
    public static final double FONTE_MINIMA_RESPONSIVA = 10d;
    public static final double ALTURA_MINIMA_CONTROLE = 24d;
    /**
     * Key in Node.getProperties() under which a forced scale is stored; EscalaJanelaOrigem reads
     * it directly as well.
     */
    public static final String KEY_ESCALA_FORCADA = "alra.rem.escalaForcada";
    private static final double AJUSTE_FONTE_DESTAQUE = 6d;
    private static final double AJUSTE_FONTE_COMPACTA = -3d;
    /**
     * Below this scale, fonts, control heights and margins with a minimum get raised to their
     * floors.
     */
    private static final double LIMITE_REDUCAO_LAYOUT = 0.95d;
    private static final double LARGURA_BASE_TELA_PRINCIPAL = 1024d;
    private static final double ALTURA_BASE_TELA_PRINCIPAL = 649d;
    private static final double LARGURA_LIMITE_TELA_PRINCIPAL = 1950d;
    private static final double ALTURA_LIMITE_TELA_PRINCIPAL = 1008d;
    private static final double LARGURA_INICIO_AJUSTE_FULL_HD = 1680d;
    private static final double ALTURA_INICIO_AJUSTE_FULL_HD = 900d;
    private static final double LARGURA_ALVO_AJUSTE_FULL_HD = 1920d;
    private static final double ALTURA_ALVO_AJUSTE_FULL_HD = 1008d;
    private static final double AJUSTE_MAXIMO_ESCALA_FULL_HD = 0.05d;

    private AlraRem() {
    }

    public static double escala(Node node) {
        if (node == null) {
            return 1d;
        }
        // A forced scale on the node, on an ancestor or on the scene root takes priority over the
        // window size, and applies even while the node has no scene.
        Double escalaForcada = escalaForcada(node);
        if (escalaForcada != null) {
            return limitar(escalaForcada, ESCALA_MINIMA, ESCALA_MAXIMA_TELA_PRINCIPAL);
        }
        if (node.getScene() == null) {
            return 1d;
        }
        Dimensoes dimensoes = dimensoesDisponiveis(node);
        return escala(dimensoes.largura(), dimensoes.altura());
    }

    public static double escala(double largura, double altura) {
        if (!Double.isFinite(largura) || !Double.isFinite(altura)
                || largura <= 0 || altura <= 0) {
            return 1d;
        }
        // The tighter axis decides. 1366x768 gives min(0.711, 0.711) ≈ 0.711; 1024x600 gives
        // 0.533, which is raised to the 0.68 floor; anything above 1920x1080 stays at 1.0.
        double escala = Math.min(largura / BASE_LARGURA, altura / BASE_ALTURA);
        return limitar(escala, ESCALA_MINIMA, ESCALA_MAXIMA);
    }

    public static ViewportResponsivo viewport(double largura, double altura) {
        return ViewportResponsivo.de(largura, altura);
    }

    public static double fatorTelaPrincipal(double largura, double altura) {
        if (!Double.isFinite(largura) || !Double.isFinite(altura)
                || largura <= 0 || altura <= 0) {
            return 1d;
        }
        // Each axis ramps linearly from its base size to its limit size, and the smaller progress
        // drives a factor from 1.0 to 1.20. For 1920x1008, width gives (1920-1024)/926 ≈ 0.968 and
        // height reaches 1, so the factor is 1 + 0.968 × 0.2 ≈ 1.194.
        double progressoLargura = progressoEntre(
                largura, LARGURA_BASE_TELA_PRINCIPAL, LARGURA_LIMITE_TELA_PRINCIPAL);
        double progressoAltura = progressoEntre(
                altura, ALTURA_BASE_TELA_PRINCIPAL, ALTURA_LIMITE_TELA_PRINCIPAL);
        double progresso = Math.min(progressoLargura, progressoAltura);
        return 1d + progresso * (ESCALA_MAXIMA_TELA_PRINCIPAL - 1d);
    }

    public static double escalaTelaPrincipal(double largura, double altura) {
        double escalaBase = fatorTelaPrincipal(largura, altura);
        // Adds up to 0.05 more as the window grows from 1680x900 toward 1920x1008. For 1920x1008
        // both progresses are 1, giving 1.194 + 0.05 ≈ 1.244, which is under the 1.25 cap.
        // Non-positive sizes give 1.
        double progressoLargura = progressoEntre(
                largura, LARGURA_INICIO_AJUSTE_FULL_HD, LARGURA_ALVO_AJUSTE_FULL_HD);
        double progressoAltura = progressoEntre(
                altura, ALTURA_INICIO_AJUSTE_FULL_HD, ALTURA_ALVO_AJUSTE_FULL_HD);
        double ajuste = Math.min(progressoLargura, progressoAltura)
                * AJUSTE_MAXIMO_ESCALA_FULL_HD;
        return Math.min(ESCALA_MAXIMA_TELA_PRINCIPAL_FULL_HD, escalaBase + ajuste);
    }

    public static double tamanhoImagemProduto(ViewportResponsivo viewport) {
        if (viewport == null) {
            return 100d;
        }
        // Picks the size from the viewport's height band; a null viewport falls back to the
        // smallest size.
        return switch (viewport.faixaAltura()) {
            case BAIXA -> 100d;
            case NORMAL -> 140d;
            case ALTA -> 180d;
        };
    }

    public static ViewportResponsivo viewport(Node node) {
        if (node == null) {
            throw new IllegalArgumentException("node nao pode ser nulo");
        }
        // Uses the scene or window size when it is positive and finite. Before the window has a
        // size, it falls back to the visual bounds of the screen under the window, or of the
        // primary screen.
        ViewportResponsivo viewport = viewportSeDisponivel(node);
        if (viewport != null) {
            return viewport;
        }
        Screen tela = telaDoNode(node);
        return ViewportResponsivo.de(
                tela.getVisualBounds().getWidth(),
                tela.getVisualBounds().getHeight()
        );
    }

    public static double escalaParaConteudo(double larguraConteudo, double alturaConteudo,
                                            double larguraDisponivel, double alturaDisponivel) {
        if (larguraDisponivel <= 0 || alturaDisponivel <= 0) {
            return 1d;
        }
        // Shrinks content to fit: 800x600 into 640x600 gives min(0.8, 1.0) = 0.8. A non-positive
        // content axis is ignored, and the clamp keeps the result within [0.68, 1.0].
        double escalaLargura = larguraConteudo > 0 ? larguraDisponivel / larguraConteudo : 1d;
        double escalaAltura = alturaConteudo > 0 ? alturaDisponivel / alturaConteudo : 1d;
        return limitar(Math.min(escalaLargura, escalaAltura), ESCALA_MINIMA, ESCALA_MAXIMA);
    }

    public static double escalaParaJanelaAuxiliar(double larguraConteudo, double alturaConteudo,
                                                  double larguraDisponivel, double alturaDisponivel) {
        // Content that already fits is still drawn at 0.82, so results lie in [0.68, 0.82].
        return Math.min(ESCALA_MAXIMA_JANELA_AUXILIAR,
                escalaParaConteudo(larguraConteudo, alturaConteudo,
                        larguraDisponivel, alturaDisponivel));
    }

    public static double rem(Node node, double valorBase) {
        return rem(escala(node), valorBase);
    }

    public static double rem(double escala, double valorBase) {
        return valorBase * escala;
    }

    public static void definirEscalaForcada(Node node, double escala) {
        if (node == null) {
            return;
        }
        // The value is clamped to [0.68, 1.20] as it is written.
        node.getProperties().put(KEY_ESCALA_FORCADA,
                limitar(escala, ESCALA_MINIMA, ESCALA_MAXIMA_TELA_PRINCIPAL));
    }

    public static void limparEscalaForcada(Node node) {
        if (node != null) {
            node.getProperties().remove(KEY_ESCALA_FORCADA);
        }
    }

    /** A resolução física não altera a escala. */
    @Deprecated(since = "72", forRemoval = false)
    public static double larguraFisica(Node node) {
        Screen tela = telaDoNode(node);
        return tela.getBounds().getWidth();
    }

    /** A resolução física não altera a escala. */
    @Deprecated(since = "72", forRemoval = false)
    public static double alturaFisica(Node node) {
        Screen tela = telaDoNode(node);
        return tela.getBounds().getHeight();
    }

    /**
     * Devolve a própria dimensão lógica. Cálculos novos
     * devem usar diretamente as dimensões lógicas da janela.
     */
    @Deprecated(since = "72", forRemoval = false)
    static double dimensaoFisica(double dimensaoLogica, double escalaSaida) {
        return dimensaoLogica;
    }

    public static double remComMinimoQuandoReduz(double escala, double valorBase, double minimo) {
        double valor = rem(escala, valorBase);
        // The minimum applies only when shrinking. Scale 0.7 with base 12 and minimum 10 gives
        // 8.4, raised to 10; at scale 1.0 a base of 8 stays 8.
        return escala < LIMITE_REDUCAO_LAYOUT ? Math.max(valor, minimo) : valor;
    }

    public static Insets insets(double escala, double top, double right, double bottom, double left) {
        return new Insets(
                rem(escala, top),
                rem(escala, right),
                rem(escala, bottom),
                rem(escala, left)
        );
    }

    public static Insets insetsComTopMinimoQuandoReduz(double escala, double top,
                                                       double right, double bottom,
                                                       double left, double topMinimo) {
        return new Insets(
                remComMinimoQuandoReduz(escala, top, topMinimo),
                rem(escala, right),
                rem(escala, bottom),
                rem(escala, left)
        );
    }

    public static String fonte(double escala, double tamanhoBase) {
        return "-fx-font-size: " + fonteResponsiva(escala, tamanhoBase) + "px;";
    }

    public static double fonteResponsiva(double escala, double tamanhoBase) {
        // Scale 0.7 with base 12 gives 8.4, raised to 10; from scale 0.95 up, no floor applies.
        return escala < LIMITE_REDUCAO_LAYOUT
                ? Math.max(rem(escala, tamanhoBase), FONTE_MINIMA_RESPONSIVA)
                : rem(escala, tamanhoBase);
    }

    public static double fonteComAjuste(double escala, double tamanhoBase, double ajustePx) {
        // The result never drops below 1 px. Scale 0.7 with base 14 gives 9.8, floored to 10, so
        // fonteCompacta returns 7 and fonteDestaque returns 16.
        return Math.max(1d, fonteResponsiva(escala, tamanhoBase) + ajustePx);
    }

    public static double fonteDestaque(double escala, double tamanhoBase) {
        return fonteComAjuste(escala, tamanhoBase, AJUSTE_FONTE_DESTAQUE);
    }

    public static double fonteCompacta(double escala, double tamanhoBase) {
        return fonteComAjuste(escala, tamanhoBase, AJUSTE_FONTE_COMPACTA);
    }

    public static double alturaControleResponsiva(double escala, double alturaBase) {
        double altura = rem(escala, alturaBase);
        // Only controls with a base height of at least 24 get the floor. Base 30 at scale 0.7
        // gives 21, raised to 24, while base 20 gives 14 unchanged.
        if (escala < LIMITE_REDUCAO_LAYOUT && alturaBase >= ALTURA_MINIMA_CONTROLE) {
            return Math.max(altura, ALTURA_MINIMA_CONTROLE);
        }
        return altura;
    }

    private static double limitar(double valor, double minimo, double maximo) {
        return Math.max(minimo, Math.min(maximo, valor));
    }

    private static double progressoEntre(double valor, double inicio, double fim) {
        // Linear position of valor between inicio and fim, clamped to [0, 1].
        if (valor <= inicio) {
            return 0d;
        }
        if (valor >= fim) {
            return 1d;
        }
        return (valor - inicio) / (fim - inicio);
    }

    private static Double escalaForcada(Node node) {
        // The nearest value wins, so a node's own forced scale hides any value set on its
        // ancestors.
        for (Node atual = node; atual != null; atual = atual.getParent()) {
            Object valor = atual.getProperties().get(KEY_ESCALA_FORCADA);
            if (valor instanceof Number) {
                return ((Number) valor).doubleValue();
            }
        }

        Scene scene = node.getScene();
        // The scene root is checked separately, which covers a node whose parent chain does not
        // reach that root.
        if (scene != null && scene.getRoot() != null && scene.getRoot() != node) {
            Object valor = scene.getRoot().getProperties().get(KEY_ESCALA_FORCADA);
            if (valor instanceof Number) {
                return ((Number) valor).doubleValue();
            }
        }
        return null;
    }

    /**
     * Returns null instead of a viewport while neither the scene nor the window has a positive
     * size, which lets viewport(Node) fall back to the screen.
     */
    static ViewportResponsivo viewportSeDisponivel(Node node) {
        if (node == null) {
            return null;
        }
        Dimensoes dimensoes = dimensoesDisponiveis(node);
        if (!Double.isFinite(dimensoes.largura()) || !Double.isFinite(dimensoes.altura())
                || dimensoes.largura() <= 0 || dimensoes.altura() <= 0) {
            return null;
        }
        return ViewportResponsivo.de(dimensoes.largura(), dimensoes.altura());
    }

    private static Dimensoes dimensoesDisponiveis(Node node) {
        if (node == null || node.getScene() == null) {
            return new Dimensoes(0d, 0d);
        }
        Scene scene = node.getScene();
        Window window = scene.getWindow();
        // Scene size is preferred; the window size is used when the scene reports 0, and 0 is used
        // when there is no window.
        double largura = scene.getWidth() > 0
                ? scene.getWidth()
                : window != null ? window.getWidth() : 0d;
        double altura = scene.getHeight() > 0
                ? scene.getHeight()
                : window != null ? window.getHeight() : 0d;
        return new Dimensoes(largura, altura);
    }

    private static Screen telaDoNode(Node node) {
        if (node == null || node.getScene() == null || node.getScene().getWindow() == null) {
            return Screen.getPrimary();
        }
        Window janela = node.getScene().getWindow();
        // Width and height are raised to at least 1, so a window not yet sized still matches the
        // screen under its position; with no match, the primary screen is used.
        return Screen.getScreensForRectangle(
                        janela.getX(),
                        janela.getY(),
                        Math.max(1, janela.getWidth()),
                        Math.max(1, janela.getHeight())
                ).stream()
                .findFirst()
                .orElse(Screen.getPrimary());
    }

    /**
     * Holds the width and height found by dimensoesDisponiveis.
     */
    private record Dimensoes(double largura, double altura) {
    }
}
