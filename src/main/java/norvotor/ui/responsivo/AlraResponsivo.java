/*
 * Scales a JavaFX node tree to its scene. On the first visit to each node it records base font,
 * size, spacing and padding values in the node's properties map, and every pass then writes values
 * scaled from those records through AlraRem, as setters and as inline style. The root also gets
 * style classes for its width and height band. A per-root InstalacaoResponsiva listens to the
 * scene's width and height and reapplies after 180 ms without further changes. Adjustments
 * registered on the root run after each pass, and any preferred sizes they change are written back
 * as inline style.
 */
package norvotor.ui.responsivo;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.animation.PauseTransition;
import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.ComboBoxBase;
import javafx.scene.control.Labeled;
import javafx.scene.control.ListView;
import javafx.scene.control.Spinner;
import javafx.scene.control.TableView;
import javafx.scene.control.TextInputControl;
import javafx.scene.control.TreeTableView;
import javafx.scene.control.TreeView;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.util.Duration;

/**
 * Motor único de responsividade do NORVOTOR.
 *
 * <p>Controllers apenas instalam a raiz ({@link #instalar(Node)}). A instalação aplica a escala
 * imediatamente quando a raiz já possui {@code Scene} e registra listeners na largura/altura da cena
 * para reaplicar após um curto período de estabilidade do redimensionamento. Uma raiz sem cena é
 * aplicada automaticamente quando entra em {@code sceneProperty()}. O helper
 * {@link #registrarAjustePosterior(Node, Runnable)} permite acoplar microajustes locais à mesma
 * cadeia de reaplicação.</p>
 *
 * <pre>{@code
 * Scene scene = new Scene(raiz, rem(root, 960), rem(root, 650));
 * AlraResponsivo.instalar(raiz);
 * }</pre>
 *
 * <p><strong>Regras de responsabilidade:</strong></p>
 * <ul>
 *   <li>{@code -fx-font-size} continua sendo a fonte semântica; o valor calculado é escrito em
 *       {@code Node.setStyle}.</li>
 *   <li>{@code pref-height}, {@code min-height}, larguras, padding e espaçamentos são recalculados
 *       a partir de snapshots nas próprias Properties do nó, evitando acúmulo em reaplicações.</li>
 *   <li>As subárvores listadas em {@link #possuiConteudoVirtualizado(Node)} não têm a própria árvore
 *       interna percorrida por este aplicador.</li>
 *   <li>Nós com a classe {@code alra-rem-ignorar} e seus descendentes são ignorados.</li>
 * </ul>
 */
public final class AlraResponsivo {

    /**
     * Keys into Node.getProperties(): the installation and adjustment list are stored on the root,
     * and the viewport on the root that a pass was applied to.
     */
    private static final String KEY_INSTALACAO    = "alra.responsivo.instalacao";
    private static final String KEY_AJUSTES      = "alra.responsivo.ajustes";
    private static final String KEY_VIEWPORT_ATUAL = "alra.responsivo.viewportAtual";

    /**
     * Keys for base measurements. Each is recorded once per node, so every later pass scales from
     * the same snapshot and repeated passes do not compound the scale.
     */
    private static final String KEY_FONT_BASE        = "alra.responsivo.fontBase";
    private static final String KEY_PREF_HEIGHT_BASE = "alra.responsivo.prefHeightBase";
    private static final String KEY_PREF_WIDTH_BASE = "alra.responsivo.prefWidthBase";
    private static final String KEY_MIN_HEIGHT_BASE  = "alra.responsivo.minHeightBase";
    private static final String KEY_MIN_WIDTH_BASE  = "alra.responsivo.minWidthBase";
    private static final String KEY_MAX_WIDTH_BASE  = "alra.responsivo.maxWidthBase";
    private static final String KEY_MAX_HEIGHT_BASE = "alra.responsivo.maxHeightBase";
    private static final String KEY_FIT_WIDTH_BASE   = "alra.responsivo.fitWidthBase";
    private static final String KEY_FIT_HEIGHT_BASE  = "alra.responsivo.fitHeightBase";
    private static final String KEY_SPACING_BASE     = "alra.responsivo.spacingBase";
    private static final String KEY_PADDING_BASE     = "alra.responsivo.paddingBase";

    /**
     * The seven band classes are added to the root by this class. The last two are read from a
     * node's own style classes to choose how its width is set.
     */
    public static final String CLASSE_LARGURA_ESTREITA      = "alra-largura-estreita";
    public static final String CLASSE_LARGURA_PADRAO        = "alra-largura-padrao";
    public static final String CLASSE_LARGURA_LARGA         = "alra-largura-larga";
    public static final String CLASSE_LARGURA_EXTRA_LARGA   = "alra-largura-extra-larga";
    public static final String CLASSE_ALTURA_BAIXA          = "alra-altura-baixa";
    public static final String CLASSE_ALTURA_NORMAL         = "alra-altura-normal";
    public static final String CLASSE_ALTURA_ALTA           = "alra-altura-alta";
    public static final String CLASSE_LARGURA_CONTEUDO      = "alra-largura-conteudo";
    public static final String CLASSE_LARGURA_BOTAO_ACESSIVEL = "alra-largura-botao-acessivel";

    /**
     * Removed together before the current bands are added, so after a pass the root carries one
     * width class and one height class from this set.
     */
    private static final List<String> CLASSES_VIEWPORT = List.of(
            CLASSE_LARGURA_ESTREITA,
            CLASSE_LARGURA_PADRAO,
            CLASSE_LARGURA_LARGA,
            CLASSE_LARGURA_EXTRA_LARGA,
            CLASSE_ALTURA_BAIXA,
            CLASSE_ALTURA_NORMAL,
            CLASSE_ALTURA_ALTA);

    /**
     * Case-insensitive readers whose group 1 holds the raw value up to the next semicolon, for
     * example "14px" from "-fx-font-size: 14px".
     */
    private static final Pattern CSS_FONT_SIZE     = Pattern.compile("(?i)-fx-font-size\\s*:\\s*([^;]+)");
    private static final Pattern CSS_PREF_HEIGHT   = Pattern.compile("(?i)-fx-pref-height\\s*:\\s*([^;]+)");
    private static final Pattern CSS_PREF_WIDTH    = Pattern.compile("(?i)-fx-pref-width\\s*:\\s*([^;]+)");
    /**
     * Removal patterns match a whole declaration plus an optional trailing semicolon.
     * CSS_GERENCIADO covers every property this class writes inline, so one replaceAll clears them
     * all before a rewrite.
     */
    private static final Pattern CSS_GERENCIADO    = Pattern.compile("(?i)-(?:fx-font-size|fx-pref-height|fx-min-width|fx-pref-width|fx-max-width)\\s*:\\s*[^;]+;?");
    private static final Pattern CSS_PREF_HEIGHT_GERENCIADO = Pattern.compile("(?i)-fx-pref-height\\s*:\\s*[^;]+;?");
    private static final Pattern CSS_PREF_WIDTH_GERENCIADO  = Pattern.compile("(?i)-fx-pref-width\\s*:\\s*[^;]+;?");
    private static final Pattern CSS_FONT_SIZE_GERENCIADO   = Pattern.compile("(?i)-fx-font-size\\s*:\\s*[^;]+;?");

    private AlraResponsivo() {
        // Utilitário estático.
    }

    /**
     * Instala a raiz da cena e reaplica automaticamente os ajustes quando a cena muda de tamanho.
     */
    public static void instalar(Node raiz) {
        instalar(raiz, null);
    }

    /**
     * Instala a raiz responsiva e, opcionalmente, registra um ajuste local pós-escala.
     *
     * @param raiz nó raiz do FXML já carregado
     * @param ajusteDepoisDaEscala ação especializada que deve sobreviver a novas aplicações
     */
    public static void instalar(Node raiz, Runnable ajusteDepoisDaEscala) {
        if (raiz == null) return;
        // Unblocking the root's min and max comes before any pass so that the first layout can
        // already resize it.
        liberarRaizResponsiva(raiz);
        if (ajusteDepoisDaEscala != null) {
            // Registered before the first pass below, so the adjustment already runs in the
            // immediate application.
            registrarAjuste(raiz, ajusteDepoisDaEscala);
        }
        // A second call on the same root reuses its installation and only resyncs the scene, so
        // listeners are not registered twice.
        InstalacaoResponsiva instalacao = obterOuCriarInstalacao(raiz);
        if (raiz.getScene() != null) {
            // With a scene, one pass runs synchronously and the debounced request repeats it when
            // its 180 ms pause ends. Without a scene nothing runs here; the scene listener starts
            // the pass once the root is attached.
            aplicarEAjustar(raiz);
            instalacao.solicitarAplicacao();
        }
    }

    /**
     * Informa se a raiz já está instalada no ciclo de escala.
     */
    public static boolean estaInstalado(Node raiz) {
        return raiz != null && raiz.getProperties().get(KEY_INSTALACAO) instanceof InstalacaoResponsiva;
    }

    /**
     * Remove a instalação e os listeners da raiz.
     */
    public static void desinstalar(Node raiz) {
        if (raiz == null) return;
        // Removing the key first makes estaInstalado report false and makes a later instalar build
        // a new installation. Adjustments stored under KEY_AJUSTES stay in place.
        Object valor = raiz.getProperties().remove(KEY_INSTALACAO);
        if (valor instanceof InstalacaoResponsiva instalacao) {
            instalacao.encerrar();
        }
    }

    /**
     * Registra um ajuste local para ser reexecutado após qualquer reaplicação da raiz.
     */
    public static void registrarAjustePosterior(Node raiz, Runnable ajuste) {
        if (raiz == null || ajuste == null) return;
        registrarAjuste(raiz, ajuste);
    }

    /**
     * Reaplica a fonte do nó em tamanho de destaque, a partir da fonte base capturada.
     */
    public static void aplicarFonteDestaque(Node node) {
        aplicarFonteAjustada(node, true);
    }

    /**
     * Aplica a mesma regra de proporção para informações contextuais de apoio.
     */
    public static void aplicarFonteCompacta(Node node) {
        aplicarFonteAjustada(node, false);
    }

    private static void aplicarFonteAjustada(Node node, boolean destaque) {
        if (node == null) return;
        // Works only on nodes whose base font was already recorded by an earlier pass or by
        // capturarBasesDoTema. The scale comes from this node, not from the installed root.
        Double tamanhoBase = valorDouble(node, KEY_FONT_BASE);
        if (tamanhoBase == null || tamanhoBase <= 0) return;
        double escala = AlraRem.escala(node);
        double tamanho = destaque
                ? AlraRem.fonteDestaque(escala, tamanhoBase)
                : AlraRem.fonteCompacta(escala, tamanhoBase);
        // Only the font-size declaration is swapped, and every other inline declaration is kept.
        substituirDimensaoInline(node, CSS_FONT_SIZE_GERENCIADO, "-fx-font-size", tamanho);
    }

    /**
     * Aplica a sub-árvore com a escala configurada pelo nó.
     */
    public static void aplicar(Node raiz) {
        if (raiz == null) return;
        // Order matters: applyCss resolves stylesheet fonts and sizes before the first visit
        // records them as bases, then the band classes are set and the tree is scaled.
        liberarRaizResponsiva(raiz);
        raiz.applyCss();
        double escala = AlraRem.escala(raiz);
        ViewportResponsivo viewport = AlraRem.viewportSeDisponivel(raiz);
        // The viewport may be unavailable; the root's band classes and stored viewport are then
        // left as they were.
        if (viewport != null) {
            aplicarPerfilViewport(raiz, viewport);
        }
        aplicarNo(raiz, escala);
    }

    /**
     * Aplica a sub-árvore usando um viewport explícito.
     */
    public static void aplicar(Node raiz, double largura, double altura) {
        if (raiz == null) return;
        // Viewport and scale come from the given dimensions rather than from AlraRem.escala(raiz),
        // and the band classes are always applied.
        ViewportResponsivo viewport = AlraRem.viewport(largura, altura);
        liberarRaizResponsiva(raiz);
        raiz.applyCss();
        aplicarPerfilViewport(raiz, viewport);
        aplicarNo(raiz, AlraRem.escala(largura, altura));
    }

    /**
     * Recupera o último viewport aplicado ao nó, a um ancestral ou à raiz da cena.
     */
    public static Optional<ViewportResponsivo> viewportAplicado(Node node) {
        // The node's own entry wins, then each ancestor's, nearest first.
        for (Node atual = node; atual != null; atual = atual.getParent()) {
            Object valor = atual.getProperties().get(KEY_VIEWPORT_ATUAL);
            if (valor instanceof ViewportResponsivo viewport) {
                return Optional.of(viewport);
            }
        }
        // Falls back to the scene root's entry, and gives an empty Optional when no viewport was
        // ever stored.
        if (node != null && node.getScene() != null && node.getScene().getRoot() != null) {
            Object valor = node.getScene().getRoot().getProperties().get(KEY_VIEWPORT_ATUAL);
            if (valor instanceof ViewportResponsivo viewport) {
                return Optional.of(viewport);
            }
        }
        return Optional.empty();
    }

    /**
     * Reaplica usando o novo scale calculado sem somá-lo aos tamanhos anteriores.
     */
    public static void reaplicar(Node raiz) {
        if (raiz == null) return;
        // Same path as the debounced resize pass, including registered adjustments.
        aplicarEAjustar(raiz);
    }

    /**
     * Captura as medidas CSS do tema sem aplicar escala.
     *
     * <p>Aplica o CSS e guarda os valores base de cada nó gerenciado.</p>
     */
    public static void capturarBasesDoTema(Node raiz) {
        if (raiz == null) return;
        // Bases stored here are never overwritten, because of putIfAbsent, so they stay the
        // reference for every later pass.
        raiz.applyCss();
        percorrerNosGerenciados(raiz, AlraResponsivo::capturarBases);
    }

    private static void liberarRaizResponsiva(Node raiz) {
        if (!(raiz instanceof Region region)) return;
        // Region.USE_PREF_SIZE is NEGATIVE_INFINITY. Replacing it with 0 for min and
        // Double.MAX_VALUE for max lets the root shrink and grow with the window instead of
        // staying at its preferred size. Any other value is kept.
        if (region.getMinWidth() == Double.NEGATIVE_INFINITY) region.setMinWidth(0);
        if (region.getMinHeight() == Double.NEGATIVE_INFINITY) region.setMinHeight(0);
        if (region.getMaxWidth() == Double.NEGATIVE_INFINITY) region.setMaxWidth(Double.MAX_VALUE);
        if (region.getMaxHeight() == Double.NEGATIVE_INFINITY) region.setMaxHeight(Double.MAX_VALUE);
    }

    private static void aplicarEAjustar(Node raiz) {
        aplicar(raiz);
        raiz.applyCss();
        // Taken after the generic pass, so the snapshot holds the scaled preferred sizes before
        // any adjustment touches them.
        Map<Region, DimensoesPreferidas> dimensoesGenericas =
                capturarDimensoesPreferidasGerenciadas(raiz);
        executarAjustes(raiz);
        // Inline styles outrank values set from code in JavaFX CSS. Without writing the adjusted
        // sizes inline, the next CSS pass would bring back the scaled inline pref width or height
        // and undo the adjustment.
        persistirDimensoesAlteradasPelosAjustes(dimensoesGenericas);
    }

    private static Map<Region, DimensoesPreferidas> capturarDimensoesPreferidasGerenciadas(Node raiz) {
        // Keyed by node identity.
        Map<Region, DimensoesPreferidas> dimensoes = new IdentityHashMap<>();
        percorrerNosGerenciados(raiz, node -> {
            // Only regions with a recorded preferred width or height base, which are the ones that
            // got inline preferred sizes.
            if (node instanceof Region region
                    && (node.getProperties().containsKey(KEY_PREF_WIDTH_BASE)
                    || node.getProperties().containsKey(KEY_PREF_HEIGHT_BASE))) {
                dimensoes.put(region, new DimensoesPreferidas(region.getPrefWidth(), region.getPrefHeight()));
            }
        });
        return dimensoes;
    }

    private static void persistirDimensoesAlteradasPelosAjustes(
            Map<Region, DimensoesPreferidas> dimensoesGenericas
    ) {
        dimensoesGenericas.forEach((region, genericas) -> {
            // Example: the pass set 240 and an adjustment set 200, so "-fx-pref-width: 200.0px;"
            // is written. If the adjustment set -1, the declaration is only removed.
            // Double.compare treats two NaN values as equal.
            if (Double.compare(region.getPrefWidth(), genericas.largura()) != 0) {
                substituirDimensaoInline(
                        region,
                        CSS_PREF_WIDTH_GERENCIADO,
                        "-fx-pref-width",
                        region.getPrefWidth());
            }
            if (Double.compare(region.getPrefHeight(), genericas.altura()) != 0) {
                substituirDimensaoInline(
                        region,
                        CSS_PREF_HEIGHT_GERENCIADO,
                        "-fx-pref-height",
                        region.getPrefHeight());
            }
        });
    }

    private static void substituirDimensaoInline(
            Node node,
            Pattern declaracao,
            String propriedade,
            double valor
    ) {
        // A null style is treated as empty.
        String estiloAtual = node.getStyle() == null ? "" : node.getStyle();
        // Every existing declaration of this property is removed, so it appears at most once
        // afterwards.
        String estilo = declaracao.matcher(estiloAtual).replaceAll("").trim();

        // Só persiste a declaração quando o valor é finito e positivo; caso contrário ela é apenas removida.
        if (Double.isFinite(valor) && valor > 0) {
            // The separator keeps the appended declaration apart from a last declaration that had
            // no semicolon.
            if (!estilo.isEmpty() && !estilo.endsWith(";")) {
                estilo += ";";
            }
            // Example: "-fx-text-fill: red" plus 120 becomes "-fx-text-fill: red; -fx-pref-width:
            // 120.0px;".
            estilo = (estilo + " " + propriedade + ": " + valor + "px;").trim();
        }

        // Writes only when the text changed.
        if (!estilo.equals(estiloAtual)) {
            node.setStyle(estilo);
        }
    }

    private static void percorrerNosGerenciados(Node node, Consumer<Node> acao) {
        // The check comes before both the action and the recursion, so an ignored node and its
        // whole subtree are skipped.
        if (node == null || ignorar(node)) return;
        acao.accept(node);
        // Virtualized controls get the action themselves, but their internal children are never
        // visited.
        if (node instanceof Parent parent && !possuiConteudoVirtualizado(node)) {
            for (Node filho : parent.getChildrenUnmodifiable()) {
                percorrerNosGerenciados(filho, acao);
            }
        }
    }

    /**
     * Preferred width and height of one region between the generic pass and the adjustments.
     */
    private record DimensoesPreferidas(double largura, double altura) {}

    private static InstalacaoResponsiva obterOuCriarInstalacao(Node raiz) {
        Object valor = raiz.getProperties().get(KEY_INSTALACAO);
        if (valor instanceof InstalacaoResponsiva instalacao) {
            instalacao.sincronizarCena();
            return instalacao;
        }
        InstalacaoResponsiva novaInstalacao = new InstalacaoResponsiva(raiz);
        raiz.getProperties().put(KEY_INSTALACAO, novaInstalacao);
        return novaInstalacao;
    }

    @SuppressWarnings("unchecked")
    private static void registrarAjuste(Node raiz, Runnable ajuste) {
        // The list lives in the root's properties map. The cast is unchecked because map values
        // are typed as Object.
        Object valor = raiz.getProperties().get(KEY_AJUSTES);
        List<Runnable> ajustes;
        if (valor instanceof List<?>) {
            ajustes = (List<Runnable>) valor;
        } else {
            ajustes = new ArrayList<>();
            raiz.getProperties().put(KEY_AJUSTES, ajustes);
        }
        // contains uses equals, so registering the same Runnable instance again is ignored, while
        // a new lambda on each call adds another entry. Entries run in registration order.
        if (!ajustes.contains(ajuste)) {
            ajustes.add(ajuste);
        }
    }

    private static void executarAjustes(Node raiz) {
        Object valor = raiz.getProperties().get(KEY_AJUSTES);
        // A root with no adjustments does nothing; entries that are not Runnable are skipped.
        if (!(valor instanceof List<?> ajustes)) return;
        for (Object ajuste : ajustes) {
            if (ajuste instanceof Runnable) {
                ((Runnable) ajuste).run();
            }
        }
    }

    /**
     * Aplica a escala ao nó e, recursivamente, aos filhos.
     *
     * <p>Não desce em controles com conteúdo virtualizado (tabelas, árvores, listas e combos), para
     * não escrever em células internas do componente.</p>
     */
    private static void aplicarNo(Node node, double escala) {
        if (node == null || ignorar(node)) return;

        // Bases are recorded before anything is scaled, so a first visit reads unscaled values.
        // aplicarFonte writes font-size alone, then aplicarStyleResponsivo rewrites it together
        // with the preferred height and width, after aplicarTamanhoControle has set the size
        // properties.
        capturarBases(node);
        aplicarFonte(node, escala);
        aplicarTamanhoControle(node, escala);
        aplicarStyleResponsivo(node, escala);
        aplicarImagem(node, escala);
        aplicarEspacamento(node, escala);
        aplicarPadding(node, escala);

        // Same rule as the traversal: a virtualized control is scaled, but its internals are not.
        if (node instanceof Parent && !possuiConteudoVirtualizado(node)) {
            Parent parent = (Parent) node;
            for (Node filho : parent.getChildrenUnmodifiable()) {
                aplicarNo(filho, escala);
            }
        }
    }

    private static void capturarBases(Node node) {
        capturarFonteBase(node);

        if (node instanceof Region) {
            // Non-positive values such as USE_COMPUTED_SIZE (-1) are never recorded, so those
            // sizes stay computed. Unbounded max values are recorded, but they are filtered out
            // when applied.
            guardarDoubleSeValido(node, KEY_PREF_HEIGHT_BASE, prefHeightBase(node));
            guardarDoubleSeValido(node, KEY_MIN_HEIGHT_BASE, minHeightBase(node));
            guardarDoubleSeValido(node, KEY_PREF_WIDTH_BASE, prefWidthBase(node));
            guardarDoubleSeValido(node, KEY_MIN_WIDTH_BASE, minWidthBase(node));
            guardarDoubleSeValido(node, KEY_MAX_WIDTH_BASE, maxWidthBase(node));
            guardarDoubleSeValido(node, KEY_MAX_HEIGHT_BASE, maxHeightBase(node));
        }

        // A fit size bound by the screen follows its container and is not scaled.
        if (node instanceof ImageView imagem) {
            if (!imagem.fitWidthProperty().isBound()) {
                guardarDoubleSeValido(node, KEY_FIT_WIDTH_BASE, imagem.getFitWidth());
            }
            if (!imagem.fitHeightProperty().isBound()) {
                guardarDoubleSeValido(node, KEY_FIT_HEIGHT_BASE, imagem.getFitHeight());
            }
        }

        // Only HBox and VBox spacing is recorded. Zero spacing is never stored, so it stays zero.
        if (node instanceof HBox hbox) {
            guardarDoubleSeValido(node, KEY_SPACING_BASE, hbox.getSpacing());
        } else if (node instanceof VBox vbox) {
            guardarDoubleSeValido(node, KEY_SPACING_BASE, vbox.getSpacing());
        }

        // Null or empty padding is not recorded, so a region without padding never gets any.
        if (node instanceof Region region && region.getPadding() != null && !Insets.EMPTY.equals(region.getPadding())) {
            node.getProperties().putIfAbsent(KEY_PADDING_BASE, region.getPadding());
        }
    }

    private static void capturarFonteBase(Node node) {
        // Once recorded, the font base is never read again from the node.
        if (node.getProperties().containsKey(KEY_FONT_BASE)) return;

        // Preferir o CSS inline: o objeto de fonte pode já refletir uma escala aplicada anteriormente.
        Double fonteCss = extrairNumeroCss(node.getStyle(), CSS_FONT_SIZE);
        if (fonteCss != null && fonteCss > 0) {
            node.getProperties().put(KEY_FONT_BASE, fonteCss);
            return;
        }

        if (node instanceof Labeled labeled) {
            // Only Labeled and TextInputControl fall back to their Font size; other nodes without
            // an inline size get no font base.
            if (labeled.getFont() != null) guardarDoubleSeValido(node, KEY_FONT_BASE, labeled.getFont().getSize());
        } else if (node instanceof TextInputControl campo) {
            if (campo.getFont() != null) guardarDoubleSeValido(node, KEY_FONT_BASE, campo.getFont().getSize());
        }
    }

    private static double prefHeightBase(Node node) {
        // An inline value such as "-fx-pref-height: 40px" gives 40. A missing or non-positive
        // inline value falls back to the property.
        Double css = extrairNumeroCss(node.getStyle(), CSS_PREF_HEIGHT);
        if (css != null && css > 0) return css;
        return node instanceof Region ? ((Region) node).getPrefHeight() : -1;
    }

    /**
     * The -1 for a non-Region is never stored, because guardarDoubleSeValido keeps only positive
     * values.
     */
    private static double minHeightBase(Node node) {
        return node instanceof Region ? ((Region) node).getMinHeight() : -1;
    }

    private static double prefWidthBase(Node node) {
        Double css = extrairNumeroCss(node.getStyle(), CSS_PREF_WIDTH);
        if (css != null && css > 0) return css;
        return node instanceof Region ? ((Region) node).getPrefWidth() : -1;
    }

    private static double maxWidthBase(Node node) {
        return node instanceof Region ? ((Region) node).getMaxWidth() : -1;
    }

    private static double minWidthBase(Node node) {
        return node instanceof Region ? ((Region) node).getMinWidth() : -1;
    }

    private static double maxHeightBase(Node node) {
        return node instanceof Region ? ((Region) node).getMaxHeight() : -1;
    }

    private static void aplicarFonte(Node node, double escala) {
        Double tamanhoBase = valorDouble(node, KEY_FONT_BASE);
        if (tamanhoBase == null || tamanhoBase <= 0) return;
        // aplicarStyle strips every managed declaration, so among those only font-size remains
        // after this call.
        aplicarStyle(node, "-fx-font-size: " + AlraRem.fonteResponsiva(escala, tamanhoBase) + "px;");
    }

    private static void aplicarTamanhoControle(Node node, double escala) {
        if (!(node instanceof Region region)) return;

        Double prefHeight = valorDouble(node, KEY_PREF_HEIGHT_BASE);
        // alturaResponsiva uses the control-specific height rule for clickable or editable
        // controls.
        if (prefHeight != null && prefHeight > 0) region.setPrefHeight(alturaResponsiva(node, escala, prefHeight));

        Double minHeight = valorDouble(node, KEY_MIN_HEIGHT_BASE);
        // With no recorded min height, a clickable or editable control whose base preferred height
        // is at least ALTURA_MINIMA_CONTROLE gets that value as its floor once the scale drops
        // below 0.95.
        if (minHeight != null && minHeight > 0) {
            region.setMinHeight(alturaResponsiva(node, escala, minHeight));
        } else if (prefHeight != null && prefHeight >= AlraRem.ALTURA_MINIMA_CONTROLE && controleComAlturaMinima(node) && escala < 0.95) {
            region.setMinHeight(AlraRem.ALTURA_MINIMA_CONTROLE);
        }

        // The accessible-button class fixes the width from the font and ignores any recorded
        // preferred, min and max width bases.
        if (node.getStyleClass().contains(CLASSE_LARGURA_BOTAO_ACESSIVEL)) {
            // A largura deriva do tamanho de fonte calculado aqui, não da fonte atual do nó.
            aplicarLarguraBotaoAcessivel(region, tamanhoFonteAplicada(node, escala));
        } else {
            Double prefWidth = valorDouble(node, KEY_PREF_WIDTH_BASE);
            if (prefWidth != null && prefWidth > 0) region.setPrefWidth(AlraRem.rem(escala, prefWidth));

            Double minWidth = valorDouble(node, KEY_MIN_WIDTH_BASE);
            if (minWidth != null && minWidth > 0) region.setMinWidth(AlraRem.rem(escala, minWidth));

            Double maxWidth = valorDouble(node, KEY_MAX_WIDTH_BASE);
            // An unbounded max width stays unbounded; only finite limits are scaled.
            if (maxWidth != null && maxWidth > 0 && maxWidth < Double.MAX_VALUE) {
                region.setMaxWidth(AlraRem.rem(escala, maxWidth));
            }
        }

        // Max height is scaled for every region, whatever its width classes.
        Double maxHeight = valorDouble(node, KEY_MAX_HEIGHT_BASE);
        if (maxHeight != null && maxHeight > 0 && maxHeight < Double.MAX_VALUE) {
            region.setMaxHeight(alturaResponsiva(node, escala, maxHeight));
        }
    }

    private static void aplicarImagem(Node node, double escala) {
        // Bound fit sizes never got a base, so they are never set here.
        if (!(node instanceof ImageView imagem)) return;
        Double fitWidth = valorDouble(node, KEY_FIT_WIDTH_BASE);
        if (fitWidth != null && fitWidth > 0) imagem.setFitWidth(AlraRem.rem(escala, fitWidth));
        Double fitHeight = valorDouble(node, KEY_FIT_HEIGHT_BASE);
        if (fitHeight != null && fitHeight > 0) imagem.setFitHeight(AlraRem.rem(escala, fitHeight));
    }

    private static void aplicarEspacamento(Node node, double escala) {
        // Null for containers other than HBox and VBox and for zero spacing.
        Double spacing = valorDouble(node, KEY_SPACING_BASE);
        if (spacing == null) return;
        if (node instanceof HBox hbox) {
            hbox.setSpacing(AlraRem.rem(escala, spacing));
        } else if (node instanceof VBox vbox) {
            vbox.setSpacing(AlraRem.rem(escala, spacing));
        }
    }

    private static void aplicarPadding(Node node, double escala) {
        if (!(node instanceof Region region)) return;
        // All four sides use the same scale.
        Object valor = node.getProperties().get(KEY_PADDING_BASE);
        if (!(valor instanceof Insets padding)) return;
        region.setPadding(AlraRem.insets(
                escala,
                padding.getTop(),
                padding.getRight(),
                padding.getBottom(),
                padding.getLeft()));
    }

    private static void aplicarStyle(Node node, String novoTrecho) {
        String estilo = node.getStyle();
        // Every managed declaration is removed, not only the one being written. Example:
        // "-fx-text-fill: red; -fx-font-size: 12.0px" plus "-fx-font-size: 15.0px;" becomes
        // "-fx-text-fill: red; -fx-font-size: 15.0px;".
        estilo = estilo == null ? "" : CSS_GERENCIADO.matcher(estilo).replaceAll("").trim();
        if (!estilo.isEmpty() && !estilo.endsWith(";")) estilo += ";";
        node.setStyle((estilo + " " + novoTrecho).trim());
    }

    /**
     * Aplica os valores gerenciados (fonte, altura e largura) em um único style inline.
     *
     * <p>Quando a largura base é ausente, nenhum {@code -fx-pref-width} fixo é escrito.</p>
     */
    private static void aplicarStyleResponsivo(Node node, double escala) {
        StringBuilder style = new StringBuilder();

        Double fontSize = valorDouble(node, KEY_FONT_BASE);
        if (fontSize != null && fontSize > 0) {
            style.append("-fx-font-size: ").append(AlraRem.fonteResponsiva(escala, fontSize)).append("px;");
        }

        // Uses the same control-aware height as the setter in aplicarTamanhoControle.
        Double prefHeight = valorDouble(node, KEY_PREF_HEIGHT_BASE);
        if (prefHeight != null && prefHeight > 0) {
            style.append(" -fx-pref-height: ")
                    .append(alturaResponsiva(node, escala, prefHeight))
                    .append("px;");
        }

        Double prefWidth = valorDouble(node, KEY_PREF_WIDTH_BASE);
        // Order of precedence: the accessible-button class, then the content class, then the
        // recorded base width.
        if (node.getStyleClass().contains(CLASSE_LARGURA_BOTAO_ACESSIVEL)) {
            // Largura fixa (min = pref = max) derivada do tamanho de fonte aplicado.
            double largura = larguraBotaoAcessivel(tamanhoFonteAplicada(node, escala));
            style.append(" -fx-min-width: ").append(largura).append("px;")
                    .append(" -fx-pref-width: ").append(largura).append("px;")
                    .append(" -fx-max-width: ").append(largura).append("px;");
        } else if (node.getStyleClass().contains(CLASSE_LARGURA_CONTEUDO)) {
            // -1 significa usar o tamanho natural do controle.
            style.append(" -fx-pref-width: -1px;");
        } else if (prefWidth != null && prefWidth > 0) {
            style.append(" -fx-pref-width: ")
                    .append(AlraRem.rem(escala, prefWidth))
                    .append("px;");
        }

        // With no bases and no width class nothing is written, and existing inline declarations
        // stay as they are.
        if (style.length() > 0) {
            aplicarStyle(node, style.toString());
        }
    }

    /**
     * Calcula a largura do botão acessível em faixas, a partir do tamanho da fonte.
     */
    public static double larguraBotaoAcessivel(double tamanhoFonte) {
        // Upper bounds are inclusive: 12 gives 180, 16 gives 220, 24 gives 260 and 30.5 gives 320.
        if (tamanhoFonte <= 12.0) return 180.0;
        if (tamanhoFonte <= 18.0) return 220.0;
        if (tamanhoFonte <= 24.0) return 260.0;
        if (tamanhoFonte <= 30.0) return 300.0;
        return 320.0;
    }

    /**
     * Reaplica as larguras dos botões acessíveis usando a fonte atual de cada controle, após aplicar o CSS.
     */
    public static void aplicarLargurasBotoesAcessiveis(Node raiz) {
        if (raiz == null) return;
        // applyCss first, so each button's Font reflects its current styles; the width follows the
        // actual font rather than a recorded base.
        raiz.applyCss();
        percorrerNosGerenciados(raiz, node -> {
            if (node instanceof Region region && node.getStyleClass().contains(CLASSE_LARGURA_BOTAO_ACESSIVEL)) {
                aplicarLarguraBotaoAcessivel(region, tamanhoFonteAtual(node));
            }
        });
    }

    private static double tamanhoFonteAtual(Node node) {
        if (node instanceof Labeled labeled && labeled.getFont() != null) return labeled.getFont().getSize();
        if (node instanceof TextInputControl campo && campo.getFont() != null) return campo.getFont().getSize();
        // The 10.0 fallback always falls in the 180 band.
        return 10.0;
    }

    /**
     * Calcula o tamanho de fonte aplicado ao style a partir da base capturada, em vez de depender do
     * objeto {@code Font} do nó; sem base, usa a fonte do {@code Labeled}.
     */
    private static double tamanhoFonteAplicada(Node node, double escala) {
        Double tamanhoBase = valorDouble(node, KEY_FONT_BASE);
        if (tamanhoBase != null && tamanhoBase > 0) return AlraRem.fonteResponsiva(escala, tamanhoBase);
        // Only Labeled has a Font fallback here; any other node without a base gets 10.0 and
        // therefore width 180.
        if (node instanceof Labeled labeled && labeled.getFont() != null) return labeled.getFont().getSize();
        return 10.0;
    }

    private static void aplicarLarguraBotaoAcessivel(Region controle, double tamanhoFonte) {
        // Setting min, preferred and max to the same width stops the layout from stretching or
        // shrinking the button.
        double largura = larguraBotaoAcessivel(tamanhoFonte);
        // Fixa min, preferred e max na mesma largura.
        controle.setMinWidth(largura);
        controle.setPrefWidth(largura);
        controle.setMaxWidth(largura);
    }

    private static boolean ignorar(Node node) {
        return node.getStyleClass().contains("alra-rem-ignorar");
    }

    private static boolean possuiConteudoVirtualizado(Node node) {
        return node instanceof TableView
                || node instanceof TreeTableView
                || node instanceof ListView
                || node instanceof TreeView
                || node instanceof ComboBoxBase;
    }

    private static boolean controleComAlturaMinima(Node node) {
        // Controles clicáveis/editáveis que não devem encolher abaixo de uma altura mínima.
        return node instanceof ButtonBase
                || node instanceof TextInputControl
                || node instanceof ComboBoxBase
                || node instanceof Spinner;
    }

    private static double alturaResponsiva(Node node, double escala, double alturaBase) {
        // Clickable or editable controls use alturaControleResponsiva; every other node uses plain
        // rem scaling.
        return controleComAlturaMinima(node)
                ? AlraRem.alturaControleResponsiva(escala, alturaBase)
                : AlraRem.rem(escala, alturaBase);
    }

    private static Double valorDouble(Node node, String chave) {
        Object valor = node.getProperties().get(chave);
        // Absent or non-numeric entries read as null, which callers treat as no base.
        return valor instanceof Number ? ((Number) valor).doubleValue() : null;
    }

    private static void guardarDoubleSeValido(Node node, String chave, double valor) {
        // putIfAbsent keeps the first positive snapshot, so later passes never replace a base with
        // an already scaled value.
        if (valor > 0) node.getProperties().putIfAbsent(chave, valor);
    }

    private static Double extrairNumeroCss(String style, Pattern pattern) {
        if (style == null || style.isBlank()) return null;
        Matcher matcher = pattern.matcher(style);
        if (!matcher.find()) return null;
        // Example: "14,5px" gives 14.5 and "1.2em" gives 1.2, because the unit is dropped. A value
        // that cannot be parsed, such as "inherit", gives null.
        String valor = matcher.group(1).replace("px", "").replace("em", "").trim().replace(",", ".");
        try {
            return Double.parseDouble(valor);
        } catch (NumberFormatException ex) {
            return null;
        }
    }

    private static void aplicarPerfilViewport(Node raiz, ViewportResponsivo viewport) {
        // Stored for viewportAplicado; the band classes follow the viewport's width and height
        // bands.
        raiz.getProperties().put(KEY_VIEWPORT_ATUAL, viewport);
        raiz.getStyleClass().removeAll(CLASSES_VIEWPORT);
        raiz.getStyleClass().add(classeLargura(viewport.faixaLargura()));
        raiz.getStyleClass().add(classeAltura(viewport.faixaAltura()));
    }

    private static String classeLargura(ViewportResponsivo.FaixaLargura faixa) {
        // Switch expressions over an enum must cover every constant, so adding a band without a
        // class fails to compile.
        return switch (faixa) {
            case ESTREITA -> CLASSE_LARGURA_ESTREITA;
            case PADRAO -> CLASSE_LARGURA_PADRAO;
            case LARGA -> CLASSE_LARGURA_LARGA;
            case EXTRA_LARGA -> CLASSE_LARGURA_EXTRA_LARGA;
        };
    }

    private static String classeAltura(ViewportResponsivo.FaixaAltura faixa) {
        return switch (faixa) {
            case BAIXA -> CLASSE_ALTURA_BAIXA;
            case NORMAL -> CLASSE_ALTURA_NORMAL;
            case ALTA -> CLASSE_ALTURA_ALTA;
        };
    }

    /**
     * Executa a ação no thread da aplicação JavaFX; se o toolkit não estiver disponível, executa direto.
     */
    private static void executarDepois(Runnable acao) {
        try {
            Platform.runLater(acao);
        } catch (IllegalStateException ex) {
            acao.run();
        }
    }

    /**
     * Per-root state: the scene it listens to, the debounce timer and the closed flag. The
     * listeners are fields so the exact same instances can be removed later.
     */
    private static final class InstalacaoResponsiva {

        private final Node raiz;
        private final ChangeListener<Scene> listenerCena = (obs, anterior, atual) -> conectarCena(atual);
        private final ChangeListener<Number> listenerDimensoes =
                (obs, anterior, atual) -> solicitarAplicacao();

        private Scene cena;
        private PauseTransition aplicacaoRedimensionamento;
        private boolean encerrada;

        private InstalacaoResponsiva(Node raiz) {
            this.raiz = raiz;
            // Listening to sceneProperty before connecting the current scene means later scene
            // swaps are followed too.
            raiz.sceneProperty().addListener(listenerCena);
            conectarCena(raiz.getScene());
        }

        private void sincronizarCena() {
            conectarCena(raiz.getScene());
        }

        private void conectarCena(Scene novaCena) {
            // The same scene again means no change, which avoids registering duplicate size
            // listeners.
            if (cena == novaCena) return;
            if (cena != null) {
                cena.widthProperty().removeListener(listenerDimensoes);
                cena.heightProperty().removeListener(listenerDimensoes);
            }
            cena = novaCena;
            if (cena != null) {
                cena.widthProperty().addListener(listenerDimensoes);
                cena.heightProperty().addListener(listenerDimensoes);
                // A new scene also requests a pass.
                solicitarAplicacao();
            }
        }

        private void solicitarAplicacao() {
            if (encerrada) return;
            // The timer is created once and reused for every request.
            if (aplicacaoRedimensionamento == null) {
                aplicacaoRedimensionamento = new PauseTransition(Duration.millis(180));
                aplicacaoRedimensionamento.setOnFinished(event -> {
                    // Checked when the pause ends, because the root may have been uninstalled or
                    // detached while it was running.
                    if (!encerrada && raiz.getScene() != null) {
                        aplicarEAjustar(raiz);
                    }
                });
            }
            // Each request restarts the pause, so resize events at 0, 100 and 250 ms give a single
            // pass at 430 ms.
            aplicacaoRedimensionamento.stop();
            aplicacaoRedimensionamento.playFromStart();
        }

        private void encerrar() {
            // The flag makes pending and future requests no-ops, and conectarCena(null) detaches
            // the size listeners from the current scene.
            encerrada = true;
            raiz.sceneProperty().removeListener(listenerCena);
            conectarCena(null);
            if (aplicacaoRedimensionamento != null) {
                aplicacaoRedimensionamento.stop();
            }
        }
    }
}
