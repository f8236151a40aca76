/*
 * Opens child windows built from FXML resource paths and keeps at most one live Stage per path in
 * a registry map, so asking again for a screen that is showing only restores and focuses it. The
 * map is shared statically by default, or a subclass passes its own to the protected constructor.
 * Every show variant runs the same chain: the pre-open hook, the registry check, registration with
 * a removal action, loading, choosing a scale and building a Scene sized to the monitor work area,
 * theming, handing the Stage to the controller, optional init, the post-load hook, icon,
 * responsive install, size limits, and owner and modality. Each window opens fully transparent and
 * becomes opaque only after deferred layout passes. Per-window state lives in the properties maps
 * of the Stage and the root under keys prefixed with the class name, and the hidden handler drops
 * the registry entry through the stored removal action.
 */
package norvotor.ui.util;

import norvotor.ui.responsivo.AlraRem;
import norvotor.ui.responsivo.AlraResponsivo;
import norvotor.ui.responsivo.EscalaJanelaOrigem;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Bounds;
import javafx.geometry.Insets;
import javafx.geometry.Rectangle2D;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.DialogPane;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextInputDialog;
import javafx.scene.image.Image;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.stage.WindowEvent;

/**
 * Gerencia abertura de janelas auxiliares (filhas) da aplicacao.
 * <p>
 * Cada janela filha e registrada num mapa por identificador (geralmente o caminho da FXML)
 * para que uma segunda chamada para a mesma tela apenas restaure/foque a janela ja aberta, em vez
 * de criar duplicatas. Ao abrir uma janela filha, instala icone, ajusta tamanho ao monitor e define
 * modalidade (modal vs nao modal).
 * <p>
 * O relacionamento com o stage pai e configuravel por subclasses via
 * {@link #antesDeAbrirJanela()}, {@link #usarOwner()} e {@link #usarModalidade()}.
 */
public class JanelaAuxiliar {
    /**
     * Classe CSS que marca o ScrollPane cujo conteudo define a altura natural da janela.
     */
    private static final String ALTURA_CONTEUDO_JANELA = "alra-altura-conteudo-janela";

    /**
     * Each path constant is also the registry key, so opening the same constant twice reuses the
     * first window while that window is still showing.
     */
    public static final String CADASTRO_ALT_PROD_ENTRADA_NOTA = "/fxml/cadastro/obdeVia/alteracaoProdutoEntrada.fxml";

    public static final String CADASTRO_AJUSTE_QUANT_LOTE_PRODUTO = "/fxml/cadastro/obdeVia/ajusteQuantidadeLote.fxml";

    public static final String CADASTRO_ENTRADA_ESTOQUE_IMPORTACAO = "/fxml/cadastro/obdeVia/importacao.fxml";

    public static final String CADASTRO_ENTRADA_ESTOQUE_MANIFESTO = "/fxml/cadastro/obdeVia/manifesto.fxml";

    public static final String CADASTRO_LOTE_DETALHE_ENTRADA = "/fxml/cadastro/obdeVia/loteValidade.fxml";

    public static final String CADASTRO_PROD_XML = "/fxml/cadastro/produto/cadastroprodutoxml.fxml";

    public static final String CADASTRO_PROD_XML_DETALHES = "/fxml/cadastro/produto/detalhesproduto.fxml";

    public static final String CADASTRO_PROD_XML_VINCULAR = "/fxml/cadastro/produto/vincularProdutoXml.fxml";

    public static final String CADASTRO_CATEGORIA_PRODUTO = "/fxml/cadastro/produto/categoriaProduto.fxml";

    public static final String CADASTRO_ATRIBUTO_GRADE = "/fxml/cadastro/produto/atributoGrade.fxml";

    public static final String CADASTRO_ATRIBUTO_GRADE_NOVO = "/fxml/cadastro/produto/atributoGradeNovo.fxml";

    public static final String CADASTRO_PRODUTO_GRADE_DETALHE = "/fxml/cadastro/produto/produtoGradeDetalhe.fxml";

    public static final String CADASTRO_ALTERAR_PRECO_GRADE = "/fxml/cadastro/produto/alterarPrecoGrade.fxml";

    public static final String CADASTRO_CONFIGURACAO_CFOP = "/fxml/cadastro/produto/configuracaoCfop.fxml";

    public static final String OPERACIONAL_ETIQUETA = "/fxml/operacional/etiqueta/Etiqueta.fxml";

    public static final String CADASTRO_ALTERAR_FORNECEDOR = "/fxml/cadastro/cliente/alterarFornecedor.fxml";

    public static final String CLIENTE_INFORMA = "/fxml/main/informarcliente.fxml";

    public static final String FINANCEIRO_DESPESAS = "/fxml/financeiro/despesa/JuncaoDespesaEBanco.fxml";

    public static final String FINANCEIRO_DESPESAS_LANCAMENTO = "/fxml/financeiro/despesas/jLancamentoDespesa.fxml";

    public static final String NFE_CERTIFICADO = "/fxml/nfe/certificado.fxml";

    public static final String NFE_CARTA_CORRECAO = "/fxml/nfe/cartaCorrecao.fxml";

    public static final String NFE_PRODUTO = "/fxml/financeiro/extrairnfe/produtoNfe.fxml";

    public static final String NFE_PEDIDO_REALIZADO = "/fxml/financeiro/extrairnfe/pedidoRealizadoNfe.fxml";

    public static final String NFE_NOTAS_REF = "/fxml/financeiro/extrairnfe/notasRef.fxml";

    public static final String NFE_MARKETING = "/fxml/financeiro/extrairnfe/marketing.fxml";

    public static final String NFE_ENDERECO = "/fxml/financeiro/extrairnfe/nfeEndereco.fxml";

    public static final String NFE_MACRO = "/fxml/financeiro/extrairnfe/macro.fxml";

    /**
     * Prefixing keys with the class name keeps them apart from other entries in a Stage or root
     * properties map; this key holds the Runnable that removerRegistro runs.
     */
    private static final String ACAO_REMOVER_REGISTRO = JanelaAuxiliar.class.getName() + ".acaoRemoverRegistro";
    /**
     * Marks that the x/y listener from limitarAoMonitor is already installed on a Stage, so only
     * one is ever added per Stage.
     */
    private static final String LISTENER_LIMITE_MONITOR = JanelaAuxiliar.class.getName() + ".listenerLimiteMonitor";
    /**
     * Holds the dynamic-scale helper on the root; its presence also stops a second install and
     * lets the hidden handler find and detach it.
     */
    private static final String ESCALA_DINAMICA_PERFIL_TELA_PRINCIPAL =
            JanelaAuxiliar.class.getName() + ".escalaDinamicaPerfilTelaPrincipal";
    /**
     * Root marker that configurarEscalaInicial sets or clears; only roots that carry it get the
     * size-following scale after showing.
     */
    private static final String USAR_PERFIL_TELA_PRINCIPAL =
            JanelaAuxiliar.class.getName() + ".usarPerfilTelaPrincipal";
    /**
     * Root key for the inherited scale Number; criarSceneResponsiva gives it precedence over every
     * other scale rule, and possuiEscalaDaOrigem tests for it.
     */
    private static final String ESCALA_HERDADA_ORIGEM =
            JanelaAuxiliar.class.getName() + ".escalaHerdadaOrigem";
    /**
     * Decoration sizes are cached per Stage on first measurement, so later content fits reuse the
     * first border and title-bar size.
     */
    private static final String DECORACAO_INICIAL_LARGURA =
            JanelaAuxiliar.class.getName() + ".decoracaoInicialLargura";
    private static final String DECORACAO_INICIAL_ALTURA =
            JanelaAuxiliar.class.getName() + ".decoracaoInicialAltura";
    /**
     * Breathing room subtracted from the work area before sizing; a 1920x1040 work area leaves
     * 1888x968 for the content.
     */
    private static final double RESPIRO_JANELA_LARGURA = 32;
    private static final double RESPIRO_JANELA_ALTURA = 72;
    // Janelas auxiliares precisam ser unicas por identificador (ex.: caminho da FXML). O mapa e
    // compartilhado por padrao para preservar esse comportamento entre chamadas que criam uma
    // instancia nova desta classe. Contextos que precisam de escopo proprio
    // passam um mapa explicito via construtor protegido.
    private static final Map<String, Stage> JANELAS_ABERTAS = new HashMap<>();

    /**
     * Registry for this instance; copies made by comOwner share the same map, so they deduplicate
     * together.
     */
    private final Map<String, Stage> janelasAbertas;

    /**
     * Optional owner; it decides which monitor is measured, whose scale is inherited, what the
     * window centres on and which stage gets focus back after a modal close.
     */
    private Stage stage;
    /**
     * Set once per instance in the constructor and copied onto every window this instance opens.
     */
    private Image appIcon;

    /** Construtor padrao: usa o mapa compartilhado {@link #JANELAS_ABERTAS} e owner nulo. */
    public JanelaAuxiliar() {
        this(null, JANELAS_ABERTAS);
    }

    /** Construtor padrao com owner: usa o mapa compartilhado {@link #JANELAS_ABERTAS}. */
    public JanelaAuxiliar(Stage stage) {
        this(stage, JANELAS_ABERTAS);
    }

    /**
     * Construtor protegido para subclasses fornecerem um escopo proprio ao mapa de
     * janelas abertas. Quando {@code janelasAbertas} for nulo,
     * usa o mapa compartilhado {@link #JANELAS_ABERTAS}.
     */
    protected JanelaAuxiliar(Stage stage, Map<String, Stage> janelasAbertas) {
        this.stage = stage;
        this.janelasAbertas = janelasAbertas != null ? janelasAbertas : JANELAS_ABERTAS;
        // The icon stream is checked with requireNonNull, so a missing icon resource makes
        // construction itself fail with a NullPointerException.
        this.appIcon = carregarIconeAplicacao();
        if (this.stage != null && appIcon != null) {
            this.stage.getIcons().setAll(appIcon);
        }
    }

    /**
     * Removes whatever Stage is stored under the key without checking which one it is; the removal
     * Runnable stored on each Stage calls this.
     */
    public void removerMAP(String url) {
        janelasAbertas.remove(url);
    }

    /**
     * Static so any code holding only a Stage can unregister it; a null Stage, or a Stage opened
     * elsewhere without a stored action, is a no-op.
     */
    public static void removerRegistro(Stage stage) {
        if (stage == null) {
            return;
        }
        // The action is read from the Stage itself, so it removes the entry from the map of the
        // instance that opened the window.
        Object acao = stage.getProperties().get(ACAO_REMOVER_REGISTRO);
        if (acao instanceof Runnable) {
            ((Runnable) acao).run();
        }
    }

    /**
     * Hook executado antes de qualquer abertura de janela. Padrao: nao faz nada.
     */
    protected void antesDeAbrirJanela() {
    }

    /**
     * Returning false leaves windows unowned; protection of the owner in aplicarOwnerEModalidade
     * is decided separately and still runs when the stage is set.
     */
    protected boolean usarOwner() {
        return true;
    }

    /**
     * Consulted only by the variants that request a modal window; non-modal variants never set a
     * modality.
     */
    protected boolean usarModalidade() {
        return true;
    }

    /**
     * Se {@code true}, enquanto a janela auxiliar estiver visivel o owner recebe
     * um filtro de eventos que consome TODA a entrada do mouse e do teclado, alem
     * de devolver o foco para a propria auxiliar se ele tentar escapar. Padrao e
     * {@code false}. A restauracao acontece sozinha no
     * {@code WINDOW_HIDDEN}/{@code iconifiedProperty}.
     */
    protected boolean protegerOwnerEnquantoVisivel() {
        return false;
    }

    /**
     * Builds a plain JanelaAuxiliar that shares this registry but has a different owner; hooks
     * overridden by a subclass do not carry over to the copy.
     */
    public JanelaAuxiliar comOwner(Stage owner) {
        return new JanelaAuxiliar(owner, this.janelasAbertas);
    }

    /**
     * Returns true only when the registered window is showing. An entry whose Stage is no longer
     * showing, for example one left by a load that threw, is dropped so the caller can create a
     * fresh window.
     */
    boolean restaurarSeJaEstaAberto(String url) {
        Stage janelaAberta = janelasAbertas.get(url);
        if (janelaAberta != null && janelaAberta.isShowing()) {
            // Un-minimizing first lets toFront and requestFocus act on a visible window.
            janelaAberta.setIconified(false);
            janelaAberta.toFront();
            janelaAberta.requestFocus();
            return true;
        }
        if (janelaAberta != null) {
            janelasAbertas.remove(url);
        }
        return false;
    }

    /**
     * put replaces any earlier Stage under the same key; callers check restaurarSeJaEstaAberto
     * first.
     */
    private void registrarJanela(String url, Stage novaJanela) {
        janelasAbertas.put(url, novaJanela);
    }

    /**
     * Modal variant with the default auxiliary-window scale. It blocks in showAndWait, so the
     * returned controller has already seen the window closed. It returns null when an existing
     * window was only restored.
     */
    @Deprecated(forRemoval = false)
    public <T> T show(String titulo, String url) throws Exception {
        antesDeAbrirJanela();
        if (restaurarSeJaEstaAberto(url)) {
            return null;
        }

        // The Stage is registered before loading; if loading throws, the entry stays until the
        // next request for this url finds the Stage not showing and removes it.
        Stage novaJanela = new Stage();
        registrarJanela(url, novaJanela);
        registrarRemocao(novaJanela, url);
        FXMLLoader loader = carregarFXML(url);
        Parent root = loader.getRoot();
        T controller = loader.getController();
        // The Scene is built before the Stage exists on screen, so its scale and size come from
        // the owner's monitor rather than the new window's monitor.
        Scene scene = criarSceneResponsiva(root);
        Tema.aplicar(scene);
        // Called before the hook and before the title is set, so a controller's setStage sees a
        // Stage without a Scene, title or owner yet.
        injetarStageSeDisponivel(controller, novaJanela);
        aposCarregarJanela(url, root, controller);

        novaJanela.setTitle(titulo);
        novaJanela.setScene(scene);
        configurarMinimizacao(novaJanela, controller);
        aplicarIcone(novaJanela);
        instalarResponsivo(root);
        limitarAoMonitor(novaJanela);
        // Owner and modality must be set before the first show, because JavaFX rejects initOwner
        // and initModality once a stage has been shown.
        aplicarOwnerEModalidade(novaJanela, true);
        // setOnHidden is used here, while prepararExibicaoEstavel adds its own hidden handler with
        // addEventHandler, so both run when the window hides.
        novaJanela.setOnHidden(e -> removerRegistro(novaJanela));
        // Must come before show: it sets opacity to zero and installs the onShown chain that later
        // reveals the window.
        prepararExibicaoEstavel(novaJanela, root);
        // Relies on the zero opacity set just above; the hook fires on the first change to a
        // positive opacity.
        agendarAposExibirJanela(url, novaJanela, root, controller);
        novaJanela.showAndWait();
        return controller;
    }

    /**
     * Non-modal window scaled to the full work area, maximized after showing unless the controller
     * implements JanelaComEstadoPersistente; returns immediately with the controller, or null if
     * only restored.
     */
    @Deprecated(forRemoval = false)
    public <T> T showFull(String titulo, String url) throws Exception {
        antesDeAbrirJanela();
        if (restaurarSeJaEstaAberto(url)) {
            return null;
        }

        Stage novaJanela = new Stage();
        registrarJanela(url, novaJanela);
        registrarRemocao(novaJanela, url);
        FXMLLoader loader = carregarFXML(url);
        Parent root = loader.getRoot();
        T controller = loader.getController();
        Scene scene = criarSceneResponsivaTelaCheia(root);
        Tema.aplicar(scene);
        injetarStageSeDisponivel(controller, novaJanela);
        aposCarregarJanela(url, root, controller);

        novaJanela.setTitle(titulo);
        novaJanela.setScene(scene);
        configurarMinimizacao(novaJanela, controller);
        aplicarIcone(novaJanela);
        instalarResponsivo(root);
        limitarAoMonitor(novaJanela);
        aplicarOwnerEModalidade(novaJanela, false);

        novaJanela.setOnHidden(e -> removerRegistro(novaJanela));
        prepararExibicaoEstavel(novaJanela, root);
        agendarAposExibirJanela(url, novaJanela, root, controller);
        // Runs before the first show, so a controller can restore its saved bounds; its result
        // decides whether the default maximize happens.
        boolean estadoConfigurado = configurarEstadoJanelaSeDisponivel(controller, novaJanela);
        novaJanela.show();
        if (!estadoConfigurado) {
            // Maximizing after show means the deferred sizing in prepararExibicaoEstavel finds the
            // window maximized and skips sizeToScene and centring.
            novaJanela.setMaximized(true);
        }
        novaJanela.toFront();
        novaJanela.requestFocus();

        return controller;
    }

    /**
     * Non-modal window at the default auxiliary scale and natural size, without maximizing;
     * returns right after show.
     */
    @Deprecated(forRemoval = false)
    public <T> T showMini(String titulo, String url) throws Exception {
        antesDeAbrirJanela();

        if (restaurarSeJaEstaAberto(url)) {
            return null;
        }

        Stage novaJanela = new Stage();
        registrarJanela(url, novaJanela);
        registrarRemocao(novaJanela, url);
        FXMLLoader loader = carregarFXML(url);
        Parent root = loader.getRoot();
        T controller = loader.getController();
        Scene scene = criarSceneResponsiva(root);
        Tema.aplicar(scene);
        injetarStageSeDisponivel(controller, novaJanela);
        aposCarregarJanela(url, root, controller);

        novaJanela.setTitle(titulo);
        novaJanela.setScene(scene);
        configurarMinimizacao(novaJanela, controller);
        aplicarIcone(novaJanela);
        instalarResponsivo(root);
        limitarAoMonitor(novaJanela);
        aplicarOwnerEModalidade(novaJanela, false);
        novaJanela.setOnHidden(e -> removerRegistro(novaJanela));
        prepararExibicaoEstavel(novaJanela, root);
        agendarAposExibirJanela(url, novaJanela, root, controller);
        novaJanela.show();

        return controller;
    }

    @Deprecated(forRemoval = false)
    public <T> T showFull(String titulo, String url, java.util.function.Consumer<T> init) throws Exception {
        return showFull(titulo, url, init, false);
    }

    @Deprecated(forRemoval = false)
    public <T> T showFullComPerfilTelaPrincipal(String titulo, String url, java.util.function.Consumer<T> init) throws Exception {
        return showFull(titulo, url, init, true);
    }

    /**
     * Defaults herdarEscalaDaOrigem to false for the public full-screen overloads.
     */
    private <T> T showFull(String titulo, String url, java.util.function.Consumer<T> init, boolean perfilTelaPrincipal) throws Exception {
        return showFull(titulo, url, init, perfilTelaPrincipal, false);
    }

    public <T> T showFullComEscalaDaOrigem(String titulo, String url, java.util.function.Consumer<T> init) throws Exception {
        return showFull(titulo, url, init, true, true);
    }

    public <T> T showFullComEscalaDaOrigem(String titulo, String url) throws Exception {
        return showFullComEscalaDaOrigem(titulo, url, null);
    }

    /**
     * perfilTelaPrincipal sizes from root.prefWidth and root.prefHeight with the main-screen scale
     * profile instead of the full-screen scale. herdarEscalaDaOrigem stores the owner's scale on
     * the root before the Scene is built, so that scale wins the scale choice. Either way the
     * window is non-modal.
     */
    private <T> T showFull(String titulo, String url, java.util.function.Consumer<T> init, boolean perfilTelaPrincipal, boolean herdarEscalaDaOrigem) throws Exception {
        antesDeAbrirJanela();

        if (restaurarSeJaEstaAberto(url)) {
            return null;
        }

        Stage novaJanela = new Stage();
        registrarJanela(url, novaJanela);
        registrarRemocao(novaJanela, url);
        FXMLLoader loader = carregarFXML(url);
        Parent root = loader.getRoot();
        T controller = loader.getController();
        // Must precede scene creation, since criarSceneResponsiva reads this property to choose
        // the scale.
        if (herdarEscalaDaOrigem) {
            root.getProperties().put(ESCALA_HERDADA_ORIGEM, EscalaJanelaOrigem.escalaDaOrigem(stage));
        }
        Scene scene = perfilTelaPrincipal
                ? criarSceneResponsiva(root, true, false, true)
                : criarSceneResponsivaTelaCheia(root);
        Tema.aplicar(scene);
        // The Scene is set before setStage and init here, so both can already reach the Scene
        // through the Stage.
        novaJanela.setScene(scene);
        injetarStageSeDisponivel(controller, novaJanela);
        // init is skipped when the FXML is loaded as visuals only, because that loader gives no
        // usable controller.
        if (init != null && !carregarSomenteVisualSemController(url)) {
            init.accept(controller);
        }
        aposCarregarJanela(url, root, controller);

        novaJanela.setTitle(titulo);
        configurarMinimizacao(novaJanela, controller);
        aplicarIcone(novaJanela);
        if (herdarEscalaDaOrigem) {
            // Runs after theming and init, so the captured bases reflect the final styled tree
            // before the responsive install.
            AlraResponsivo.capturarBasesDoTema(root);
        }
        instalarResponsivo(root);
        limitarAoMonitor(novaJanela);
        aplicarOwnerEModalidade(novaJanela, false);

        novaJanela.setOnHidden(e -> removerRegistro(novaJanela));
        prepararExibicaoEstavel(novaJanela, root);
        agendarAposExibirJanela(url, novaJanela, root, controller);
        boolean estadoConfigurado = configurarEstadoJanelaSeDisponivel(controller, novaJanela);
        novaJanela.show();
        // An inherited scale forces a maximized window even when the controller restored its own
        // state.
        if (herdarEscalaDaOrigem || !estadoConfigurado) {
            novaJanela.setMaximized(true);
        }
        novaJanela.toFront();
        novaJanela.requestFocus();

        return controller;
    }

    @Deprecated(forRemoval = false)
    public <T> T show(String titulo, String fxmlPath, java.util.function.Consumer<T> init) throws Exception {
        return show(titulo, fxmlPath, init, false);
    }

    @Deprecated(forRemoval = false)
    public <T> T showComTamanhoPreferido(String titulo, String fxmlPath, java.util.function.Consumer<T> init) throws Exception {
        return show(titulo, fxmlPath, init, true);
    }

    @Deprecated(forRemoval = false)
    public <T> T showComPerfilTelaPrincipal(String titulo, String fxmlPath, java.util.function.Consumer<T> init) throws Exception {
        return show(titulo, fxmlPath, init, true, true);
    }

    public <T> T showComEscalaDaOrigem(String titulo, String fxmlPath, java.util.function.Consumer<T> init) throws Exception {
        return show(titulo, fxmlPath, init, true, true, true);
    }

    public <T> T showComEscalaDaOrigem(String titulo, String fxmlPath) throws Exception {
        return showComEscalaDaOrigem(titulo, fxmlPath, null);
    }

    /**
     * Abre uma janela auxiliar nao modal com a escala herdada da origem, ajustada ao conteudo.
     * O registro no mapa impede duplicacao quando a mesma tela e solicitada outra vez.
     */
    public <T> T showNaoModalComEscalaDaOrigem(String titulo, String fxmlPath, java.util.function.Consumer<T> init) throws Exception {
        antesDeAbrirJanela();
        if (restaurarSeJaEstaAberto(fxmlPath)) return null;

        Stage modal = new Stage();
        registrarJanela(fxmlPath, modal);
        registrarRemocao(modal, fxmlPath);
        FXMLLoader loader = carregarFXML(fxmlPath);
        Parent root = loader.getRoot();
        T controller = loader.getController();
        // The owner's scale is always inherited in this variant; the main-screen profile marker is
        // also set, but the dynamic scale never installs while this inherited key is present.
        root.getProperties().put(ESCALA_HERDADA_ORIGEM, EscalaJanelaOrigem.escalaDaOrigem(stage));
        // The owner scale is inherited and sizes come from root.prefWidth and root.prefHeight.
        Scene scene = criarSceneResponsiva(root, true, false, true);
        Tema.aplicar(scene);
        injetarStageSeDisponivel(controller, modal);
        if (init != null && !carregarSomenteVisualSemController(fxmlPath)) init.accept(controller);
        aposCarregarJanela(fxmlPath, root, controller);

        modal.setTitle(titulo);
        modal.setScene(scene);
        configurarMinimizacao(modal, controller);
        aplicarIcone(modal);
        AlraResponsivo.capturarBasesDoTema(root);
        instalarResponsivo(root);
        limitarAoMonitor(modal);
        aplicarOwnerEModalidade(modal, false);
        modal.setOnHidden(e -> removerRegistro(modal));
        // true makes the window resize to its content and then be revealed by
        // concluirExibicaoAposRedimensionamento rather than through sizeToScene.
        prepararExibicaoEstavel(modal, root, true);
        agendarAposExibirJanela(fxmlPath, modal, root, controller);
        // Unlike the full-screen variants, it is never maximized; its size comes from the content
        // fit.
        modal.show();
        modal.toFront();
        modal.requestFocus();
        return controller;
    }

    /** Informa se o nó atual ou um ancestral já possui a escala mantida da origem. */
    public static boolean possuiEscalaDaOrigem(Node node) {
        // A null node skips the loop and the method returns false; otherwise the node and each
        // ancestor are checked before the scene root.
        for (Node atual = node; atual != null; atual = atual.getParent()) {
            if (atual.getProperties().containsKey(ESCALA_HERDADA_ORIGEM)) return true;
        }
        return node != null && node.getScene() != null
                && node.getScene().getRoot().getProperties().containsKey(ESCALA_HERDADA_ORIGEM);
    }

    /** Prepara alertas e prompts com a mesma linguagem visual e escala da tela de origem. */
    public static void prepararDialogoComEscalaDaOrigem(Dialog<?> dialogo, javafx.stage.Window origem) {
        // The owner is only attached when the dialog has none, since a dialog owner can only be
        // set once and before it is shown.
        if (dialogo.getOwner() == null && origem != null) dialogo.initOwner(origem);
        DialogPane painel = dialogo.getDialogPane();
        // Checking first keeps repeated calls on the same dialog from stacking duplicate style
        // classes.
        if (!painel.getStyleClass().contains("backdown-secundaria")) {
            painel.getStyleClass().add("backdown-secundaria");
        }
        Tema.aplicar(painel);
        for (ButtonType tipo : painel.getButtonTypes()) {
            // lookupButton gives null for a type without a button, which fails the pattern match
            // and is skipped.
            if (painel.lookupButton(tipo) instanceof Button botao) {
                if (!botao.getStyleClass().contains("botao")) botao.getStyleClass().add("botao");
                // Pinning min and max to the preferred size and opting out of uniform sizing lets
                // each button keep its own width instead of matching the widest one.
                botao.setMinSize(Region.USE_PREF_SIZE, Region.USE_PREF_SIZE);
                botao.setMaxSize(Region.USE_PREF_SIZE, Region.USE_PREF_SIZE);
                ButtonBar.setButtonUniformSize(botao, false);
            }
        }
        if (dialogo instanceof TextInputDialog texto) {
            texto.getEditor().getStyleClass().add("letra-campo");
        }
        // Runs last, after owner, styles and theme are in place on the dialog.
        EscalaJanelaOrigem.instalar(dialogo);
    }

    /**
     * Defaults the main-screen profile to off.
     */
    private <T> T show(String titulo, String fxmlPath, java.util.function.Consumer<T> init, boolean respeitarTamanhoPreferido) throws Exception {
        return show(titulo, fxmlPath, init, respeitarTamanhoPreferido, false);
    }

    private <T> T show(String titulo, String fxmlPath, java.util.function.Consumer<T> init, boolean respeitarTamanhoPreferido, boolean perfilTelaPrincipal) throws Exception {
        return show(titulo, fxmlPath, init, respeitarTamanhoPreferido, perfilTelaPrincipal, false);
    }

    /**
     * Main modal path. When respeitarTamanhoPreferido is set, the Scene is sized from
     * root.prefWidth and root.prefHeight rather than the child-measurement fallback. The window is
     * shown with showAndWait, so init and the post-load hook run before it is visible and the
     * controller returns after it closes.
     */
    private <T> T show(String titulo, String fxmlPath, java.util.function.Consumer<T> init, boolean respeitarTamanhoPreferido, boolean perfilTelaPrincipal, boolean herdarEscalaDaOrigem) throws Exception {
        antesDeAbrirJanela();

        if (restaurarSeJaEstaAberto(fxmlPath)) {
            return null;
        }

        Stage modal = new Stage();
        registrarJanela(fxmlPath, modal);
        registrarRemocao(modal, fxmlPath);
        FXMLLoader loader = carregarFXML(fxmlPath);
        Parent root = loader.getRoot();
        T controller = loader.getController();
        if (herdarEscalaDaOrigem) {
            root.getProperties().put(ESCALA_HERDADA_ORIGEM, EscalaJanelaOrigem.escalaDaOrigem(stage));
        }
        // telaCheia is always false here, so the scale is inherited, main-screen profile, or the
        // auxiliary-window rule, in that order of precedence.
        Scene scene = criarSceneResponsiva(root, respeitarTamanhoPreferido, false, perfilTelaPrincipal);
        Tema.aplicar(scene);
        modal.setScene(scene);
        injetarStageSeDisponivel(controller, modal);
        if (init != null && !carregarSomenteVisualSemController(fxmlPath)) {
            init.accept(controller);
        }
        aposCarregarJanela(fxmlPath, root, controller);

        modal.setTitle(titulo);
        configurarMinimizacao(modal, controller);
        aplicarIcone(modal);
        if (herdarEscalaDaOrigem) {
            AlraResponsivo.capturarBasesDoTema(root);
        }
        instalarResponsivo(root);
        limitarAoMonitor(modal);
        aplicarOwnerEModalidade(modal, true);
        modal.setOnHidden(e -> removerRegistro(modal));
        // The main-screen profile flag also turns on resizing to content before the window is
        // revealed.
        prepararExibicaoEstavel(modal, root, perfilTelaPrincipal);
        agendarAposExibirJanela(fxmlPath, modal, root, controller);
        modal.showAndWait();
        // Once the modal closes, the owner is brought forward and refocused so input returns to
        // the screen that opened it.
        if (stage != null) {
            stage.toFront();
            stage.requestFocus();
        }
        return controller;
    }

    /**
     * Modality needs both the caller's flag and usarModalidade. Owner and protection both need a
     * non-null stage. Protection does not depend on usarOwner.
     */
    private void aplicarOwnerEModalidade(Stage janela, boolean modal) {
        if (modal && usarModalidade()) {
            janela.initModality(Modality.WINDOW_MODAL);
        }
        if (stage != null) {
            if (usarOwner()) {
                janela.initOwner(stage);
            }
            if (protegerOwnerEnquantoVisivel()) {
                protegerOwner(janela);
            }
        }
    }

    private void protegerOwner(Stage janela) {
        // Quando a auxiliar abre, o owner NAO e desabilitado. Em vez disso:
        //   1. Um event filter na Scene do owner bloqueia qualquer mouse/teclado que
        //      tentaria ir para o owner enquanto a auxiliar esta visivel.
        //   2. focusedProperty devolve o foco pra auxiliar antes de qualquer digitacao.
        //   3. Quando a auxiliar esconde, as listeners sao removidas e a Scene volta
        //      a aceitar entrada.
        if (stage.getScene() == null) {
            // An owner without a Scene has nothing to filter, so no protection is installed.
            return;
        }
        javafx.scene.Scene sceneOwner = stage.getScene();
        javafx.event.EventHandler<javafx.scene.input.InputEvent> bloquearEntrada =
                event -> event.consume();
        // A one-element array is a mutable flag the lambdas can share; it keeps add and remove of
        // the filter paired so the filter is never left behind.
        boolean[] bloqueioInstalado = {false};
        // Acts only while the auxiliary window is showing and not minimized, so a minimized
        // auxiliary lets the owner keep focus.
        javafx.beans.value.ChangeListener<Boolean> devolverFocoParaAuxiliar = (obs, v, focada) -> {
            if (Boolean.TRUE.equals(focada) && janela.isShowing() && !janela.isIconified()) {
                // Deferred so the focus change now in progress finishes before focus is pulled
                // back.
                Platform.runLater(() -> {
                    janela.toFront();
                    janela.requestFocus();
                });
            }
        };
        // Safe to call repeatedly. Minimizing the auxiliary removes the filter so the owner works
        // again; restoring it puts the filter back.
        Runnable atualizarBloqueio = () -> {
            boolean deveBloquear = janela.isShowing() && !janela.isIconified();
            if (deveBloquear && !bloqueioInstalado[0]) {
                sceneOwner.addEventFilter(javafx.scene.input.InputEvent.ANY, bloquearEntrada);
                bloqueioInstalado[0] = true;
            } else if (!deveBloquear && bloqueioInstalado[0]) {
                sceneOwner.removeEventFilter(javafx.scene.input.InputEvent.ANY, bloquearEntrada);
                bloqueioInstalado[0] = false;
            }
        };
        // Added at setup, before the window shows, and removed only by the hidden handler below.
        stage.focusedProperty().addListener(devolverFocoParaAuxiliar);
        janela.addEventHandler(WindowEvent.WINDOW_SHOWN, event -> atualizarBloqueio.run());
        janela.iconifiedProperty().addListener((obs, v, minimizada) -> atualizarBloqueio.run());
        // At hide time isShowing is false, so atualizarBloqueio removes any installed filter
        // before the focus listener is detached.
        janela.addEventHandler(WindowEvent.WINDOW_HIDDEN, event -> {
            atualizarBloqueio.run();
            stage.focusedProperty().removeListener(devolverFocoParaAuxiliar);
        });
    }

    /**
     * Controllers marked with JanelaNaoMinimizavel get a window without a minimize button.
     */
    private void configurarMinimizacao(Stage janela, Object controller) {
        if (controller instanceof JanelaNaoMinimizavel) {
            BarraTituloWindows.desabilitarMinimizar(janela);
        }
    }

    private void aplicarIcone(Stage janela) {
        if (appIcon != null) {
            janela.getIcons().setAll(appIcon);
        }
    }

    /**
     * Runs after loading and Stage injection but before the title, icon and showing; controller
     * may be null when only visuals were loaded.
     */
    protected void aposCarregarJanela(String url, Parent root, Object controller) {
        // Ponto de extensao para subclasses customizarem cada janela criada pelo JanelaAuxiliar.
    }

    /**
     * Informa se a janela deve ser carregada somente com a estrutura visual, sem o controller do FXML.
     */
    protected boolean carregarSomenteVisualSemController(String url) {
        // Returning true switches carregarFXML to the visuals-only loader and also suppresses the
        // init consumer.
        return false;
    }

    /**
     * Final so every variant loads the same way. The visuals-only loader comes back as provided;
     * the normal loader is loaded here, so getRoot and getController are ready for the caller.
     */
    protected final FXMLLoader carregarFXML(String url) throws IOException {
        if (carregarSomenteVisualSemController(url)) {
            return FXMLResources.loaderSomenteVisual(url);
        }

        FXMLLoader loader = FXMLResources.loader(url);
        loader.load();
        return loader;
    }

    /**
     * Hook for work that needs real on-screen sizes; it is skipped if the window closed before its
     * turn came.
     */
    protected void aposExibirJanela(String url, Stage janela, Parent root, Object controller) {
        // Executado somente depois que a janela ficou visivel.
    }

    /**
     * Window opacity serves as the signal that the window became visible, since
     * prepararExibicaoEstavel holds it at zero until layout is final.
     */
    private void agendarAposExibirJanela(String url, Stage janela, Parent root, Object controller) {
        javafx.beans.value.ChangeListener<Number> aoFicarVisivel = new javafx.beans.value.ChangeListener<>() {
            @Override
            public void changed(javafx.beans.value.ObservableValue<? extends Number> observable,
                                Number opacidadeAnterior,
                                Number opacidadeAtual) {
                // The change from the default 1 to 0 at preparation is ignored here; only a later
                // positive value counts.
                if (opacidadeAtual == null || opacidadeAtual.doubleValue() <= 0) {
                    return;
                }

                // The listener removes itself, so the hook runs at most once even if opacity
                // changes again later.
                janela.opacityProperty().removeListener(this);
                // Deferred one more pulse, and guarded by isShowing, so a window closed in the
                // meantime never gets the hook.
                Platform.runLater(() -> {
                    if (janela.isShowing()) {
                        aposExibirJanela(url, janela, root, controller);
                    }
                });
            }
        };

        janela.opacityProperty().addListener(aoFicarVisivel);
    }

    private void instalarResponsivo(Parent root) {
        AlraResponsivo.instalar(root);
    }

    /**
     * The default path never resizes to content; it falls back to sizeToScene and centring once
     * the layout passes are done.
     */
    private void prepararExibicaoEstavel(Stage janela, Parent root) {
        prepararExibicaoEstavel(janela, root, false);
    }

    /**
     * Null window or root returns early, leaving opacity untouched, so the window then shows at
     * normal opacity.
     */
    private void prepararExibicaoEstavel(Stage janela, Parent root, boolean ajustarAoConteudo) {
        if (janela == null || root == null) {
            return;
        }

        // A janela abre transparente e so fica visivel depois que o responsivo foi
        // reaplicado sobre o layout real, evitando exibir um primeiro quadro com tamanho errado.
        janela.setOpacity(0.0);
        // Any onShown handler set earlier is kept and run first, so this chain adds to it instead
        // of replacing it.
        javafx.event.EventHandler<javafx.stage.WindowEvent> onShownAnterior = janela.getOnShown();
        janela.setOnShown(event -> {
            if (onShownAnterior != null) {
                onShownAnterior.handle(event);
            }
            // No perfil da tela principal, a escala acompanha a largura e a altura da Scene.
            instalarEscalaDinamicaDoPerfilPrincipal(root);
            // Reaplicar depois do layout captura a altura real dos componentes e evita formularios cortados abaixo da area util.
            javafx.application.Platform.runLater(() -> {
                // First pass right after showing; the pass below runs one more pulse later.
                reaplicarResponsivoSemFalhar(root, janela);
                if (ajustarAoConteudo) {
                    ajustarJanelaAoConteudo(janela, root);
                }
                // Um segundo ciclo depois do primeiro layout garante que containers criados pelo proprio FXML,
                // como AnchorPane com bottom anchor, entrem nas medicoes antes da cena aparecer na tela.
                javafx.application.Platform.runLater(() -> {
                    // The finally block makes sure the window is revealed, or handed to the final
                    // pass, even if reapplying throws.
                    try {
                        reaplicarResponsivoSemFalhar(root, janela);
                        if (ajustarAoConteudo) {
                            ajustarJanelaAoConteudo(janela, root);
                        }
                    } finally {
                        if (ajustarAoConteudo) {
                            concluirExibicaoAposRedimensionamento(janela, root);
                        } else {
                            // Com gerenciador de janelas a janela pode receber os 200x200 que ele informa logo
                            // apos abrir, ate depois de visivel; volta ao tamanho da cena e ao centro, e esse
                            // tamanho fica como minimo (showFull fica maximizada).
                            if (!janela.isMaximized()) {
                                janela.sizeToScene();
                                janela.centerOnScreen();
                                // The opening size becomes the minimum, so the user cannot shrink
                                // the window below what its content needed.
                                janela.setMinWidth(janela.getWidth());
                                janela.setMinHeight(janela.getHeight());
                            }
                            janela.setOpacity(1.0);
                        }
                    }
                });
            });
        });
        // Added as a handler, not with setOnHidden, so it runs alongside the registry removal.
        janela.addEventHandler(javafx.stage.WindowEvent.WINDOW_HIDDEN, event -> removerEscalaDinamicaDoPerfilPrincipal(root));
    }

    /**
     * Installs only for roots with the main-screen profile marker, no inherited scale and no
     * existing helper, and only once the Scene exists.
     */
    private void instalarEscalaDinamicaDoPerfilPrincipal(Parent root) {
        if (!Boolean.TRUE.equals(root.getProperties().get(USAR_PERFIL_TELA_PRINCIPAL))
                || root.getProperties().containsKey(ESCALA_HERDADA_ORIGEM)
                || root.getProperties().containsKey(ESCALA_DINAMICA_PERFIL_TELA_PRINCIPAL)
                || root.getScene() == null) {
            return;
        }

        Scene scene = root.getScene();
        // A Scene still at zero size gets no dynamic scale, and nothing retries it later for that
        // window.
        if (scene.getWidth() <= 0 || scene.getHeight() <= 0) {
            return;
        }

        EscalaDinamicaPerfilTelaPrincipal ajuste = new EscalaDinamicaPerfilTelaPrincipal(root, scene);
        // Stored before installing, so the key guards against a second install and is the handle
        // used later to detach it.
        root.getProperties().put(ESCALA_DINAMICA_PERFIL_TELA_PRINCIPAL, ajuste);
        ajuste.instalar();
    }

    /**
     * remove returns the stored helper, so its listeners are detached and a second call finds
     * nothing to do.
     */
    private void removerEscalaDinamicaDoPerfilPrincipal(Parent root) {
        Object valor = root.getProperties().remove(ESCALA_DINAMICA_PERFIL_TELA_PRINCIPAL);
        if (valor instanceof EscalaDinamicaPerfilTelaPrincipal ajuste) {
            ajuste.remover();
        }
    }

    /**
     * Listens to Scene width and height and, on each change, forces a scale computed from the
     * current Scene size onto the root and reapplies the responsive layout.
     */
    private static final class EscalaDinamicaPerfilTelaPrincipal {
        private final Parent root;
        private final Scene scene;
        private final javafx.beans.value.ChangeListener<Number> listener;

        private EscalaDinamicaPerfilTelaPrincipal(Parent root, Scene scene) {
            this.root = root;
            this.scene = scene;
            // One listener instance is kept so remover can detach exactly what instalar attached.
            this.listener = (obs, anterior, atual) -> atualizarEscala();
        }

        /**
         * Applies the scale once at install time as well, because the listeners only react to
         * later changes.
         */
        private void instalar() {
            scene.widthProperty().addListener(listener);
            scene.heightProperty().addListener(listener);
            atualizarEscala();
        }

        private void remover() {
            scene.widthProperty().removeListener(listener);
            scene.heightProperty().removeListener(listener);
        }

        /**
         * The scale follows the Scene alone; the root's content size plays no part.
         */
        private void atualizarEscala() {
            double escala = escalaDinamicaPerfilTelaPrincipal(scene.getWidth(), scene.getHeight());
            AlraRem.definirEscalaForcada(root, escala);
            AlraResponsivo.reaplicar(root);
        }
    }

    /**
     * Third deferred pass, after the content fit, so CSS and layout settle at the new size; the
     * finally block reveals the window even if reapplying throws.
     */
    private void concluirExibicaoAposRedimensionamento(Stage janela, Parent root) {
        javafx.application.Platform.runLater(() -> {
            try {
                reaplicarResponsivoSemFalhar(root, janela);
                root.applyCss();
                root.layout();
            } finally {
                janela.setOpacity(1.0);
            }
        });
    }

    /**
     * Width only grows from the current size. Height is set to exactly the content height when a
     * marked ScrollPane is present, which can also shrink it; otherwise height only grows. Both
     * are capped at the work area. For example, a 600-wide window with 700 of content, 16 of
     * decoration and a 1366 area becomes max(600, 716) = 716.
     */
    private void ajustarJanelaAoConteudo(Stage janela, Parent root) {
        Scene scene = janela.getScene();
        if (scene == null) {
            return;
        }

        root.applyCss();
        root.layout();

        Rectangle2D area = areaUtilMonitor(janela);
        // Decoration comes from the first measurement cached on the Stage, so a size the window
        // manager reports for a moment cannot skew later fits.
        double decoracaoLargura = decoracaoInicial(janela, scene, true);
        double decoracaoAltura = decoracaoInicial(janela, scene, false);
        double largura = tamanhoJanelaParaConteudoComDecoracao(
                janela.getWidth(),
                tamanhoPreferido(root, true),
                decoracaoLargura,
                area.getWidth());
        // With a marked ScrollPane, 500 of content plus 39 of decoration gives 539 even if the
        // window is currently 700 tall.
        boolean ajustarAlturaExata = possuiAlturaNaturalDoConteudo(root);
        double altura = ajustarAlturaExata
                ? tamanhoJanelaExatoParaConteudoComDecoracao(
                janela.getHeight(),
                tamanhoPreferido(root, false),
                decoracaoAltura,
                area.getHeight())
                : tamanhoJanelaParaConteudoComDecoracao(
                janela.getHeight(),
                tamanhoPreferido(root, false),
                decoracaoAltura,
                area.getHeight());

        // The width only ever grows here. Both sizes are set together: under a window manager the
        // window reports the manager's 200x200 for a moment after show, and a stage that is not
        // resizable, given only one size, keeps that 200 as the other.
        janela.setWidth(largura);
        janela.setHeight(altura);

        // Centring runs after both sizes are set, so it uses the final width and height.
        centralizarNoOwnerOuMonitor(janela, area);
    }

    /**
     * The first call measures window size minus Scene size and caches it per axis; later calls
     * return the cached value.
     */
    private double decoracaoInicial(Stage janela, Scene scene, boolean largura) {
        String chave = largura ? DECORACAO_INICIAL_LARGURA : DECORACAO_INICIAL_ALTURA;
        Object valorGuardado = janela.getProperties().get(chave);
        if (valorGuardado instanceof Number numero) {
            return numero.doubleValue();
        }
        double tamanhoJanela = largura ? janela.getWidth() : janela.getHeight();
        double tamanhoScene = largura ? scene.getWidth() : scene.getHeight();
        // Janela e Scene diferem apenas pelas bordas e barra de titulo do sistema.
        // Essa decoracao e guardada na primeira medicao e reaproveitada nos ajustes por conteudo.
        double decoracao = Math.max(0, tamanhoJanela - tamanhoScene);
        // Clamped at zero: a window reporting 200 while its Scene is 640 caches 0, not a negative
        // decoration.
        janela.getProperties().put(chave, decoracao);
        return decoracao;
    }

    /**
     * Works out the decoration from the current window and Scene sizes, then applies the grow-only
     * rule, for example window 816 and Scene 800 give 16.
     */
    static double tamanhoJanelaParaConteudo(
            double tamanhoJanelaAtual,
            double tamanhoSceneAtual,
            double tamanhoConteudo,
            double limiteMonitor) {
        double decoracao = Math.max(0, tamanhoJanelaAtual - tamanhoSceneAtual);
        return tamanhoJanelaParaConteudoComDecoracao(
                tamanhoJanelaAtual,
                tamanhoConteudo,
                decoracao,
                limiteMonitor);
    }

    /**
     * Grow-only fit capped at the monitor. Content that is not positive, NaN or infinite keeps the
     * current size. With current 500, content 420 and decoration 16, 436 loses to 500; with
     * current 1500 and limit 1366 the result is 1366.
     */
    static double tamanhoJanelaParaConteudoComDecoracao(
            double tamanhoJanelaAtual,
            double tamanhoConteudo,
            double decoracao,
            double limiteMonitor) {
        double necessario = tamanhoConteudo > 0 && Double.isFinite(tamanhoConteudo)
                ? tamanhoConteudo + decoracao
                : tamanhoJanelaAtual;
        // The cap is applied last, so the monitor limit wins even over the current size.
        return Math.min(limiteMonitor, Math.max(tamanhoJanelaAtual, necessario));
    }

    /**
     * Same fallback as the grow-only rule, but the current size is not a floor: with current 700,
     * content 500 and decoration 39 the result is 539.
     */
    static double tamanhoJanelaExatoParaConteudoComDecoracao(
            double tamanhoJanelaAtual,
            double tamanhoConteudo,
            double decoracao,
            double limiteMonitor) {
        double necessario = tamanhoConteudo > 0 && Double.isFinite(tamanhoConteudo)
                ? tamanhoConteudo + decoracao
                : tamanhoJanelaAtual;
        return Math.min(limiteMonitor, necessario);
    }

    /**
     * When the window is wider than the area, maxX falls below the area start and the outer
     * Math.max pins the left edge to the area start; the same holds vertically.
     */
    private void manterDentroDoMonitor(Stage janela, Rectangle2D area) {
        double maxX = area.getMaxX() - janela.getWidth();
        double maxY = area.getMaxY() - janela.getHeight();
        janela.setX(Math.max(area.getMinX(), Math.min(janela.getX(), maxX)));
        janela.setY(Math.max(area.getMinY(), Math.min(janela.getY(), maxY)));
    }

    /**
     * Centres over the owner when the owner has a finite position and positive size, and otherwise
     * over the work area; the result is then clamped into the area.
     */
    private void centralizarNoOwnerOuMonitor(Stage janela, Rectangle2D area) {
        Window owner = janela.getOwner();
        // Sem owner valido, a referencia e a area util do monitor.
        double referenciaX = area.getMinX();
        double referenciaY = area.getMinY();
        double referenciaLargura = area.getWidth();
        double referenciaAltura = area.getHeight();

        // An owner not yet placed reports NaN coordinates and fails this check.
        if (owner != null
                && posicaoMonitorValida(owner.getX(), owner.getY())
                && owner.getWidth() > 0
                && owner.getHeight() > 0) {
            referenciaX = owner.getX();
            referenciaY = owner.getY();
            referenciaLargura = owner.getWidth();
            referenciaAltura = owner.getHeight();
        }

        janela.setX(posicaoCentralizada(
                referenciaX,
                referenciaLargura,
                janela.getWidth(),
                area.getMinX(),
                area.getWidth()));
        janela.setY(posicaoCentralizada(
                referenciaY,
                referenciaAltura,
                janela.getHeight(),
                area.getMinY(),
                area.getHeight()));

        // Garante que a janela nao ultrapasse a area util do monitor.
        manterDentroDoMonitor(janela, area);
    }

    /**
     * Centres a span over a reference span, then clamps it into the area. Reference 100 with width
     * 1000 and a 400 window gives 400; with area 0 to 1366 the upper limit is 966, so 400 stays.
     */
    static double posicaoCentralizada(
            double inicioReferencia,
            double tamanhoReferencia,
            double tamanhoJanela,
            double inicioArea,
            double tamanhoArea) {
        double posicao = inicioReferencia + (tamanhoReferencia - tamanhoJanela) / 2;
        // For a window larger than the area the upper limit falls back to the area start, so the
        // window is pinned there.
        double limiteMaximo = Math.max(
                inicioArea,
                inicioArea + tamanhoArea - tamanhoJanela);
        return Math.max(inicioArea, Math.min(posicao, limiteMaximo));
    }

    /**
     * Restores opacity before rethrowing, so a failed reapply leaves the window visible while the
     * exception still ends the opening flow.
     */
    private void reaplicarResponsivoSemFalhar(Parent root, Stage janela) {
        try {
            AlraResponsivo.reaplicar(root);
        } catch (RuntimeException ex) {
            // Uma falha nao pode manter a janela invisivel; a opacidade volta ao normal e
            // a excecao original continua interrompendo o fluxo de abertura.
            janela.setOpacity(1.0);
            throw ex;
        }
    }

    /**
     * Defaults to the auxiliary-window scale with the child-measurement sizing.
     */
    private Scene criarSceneResponsiva(Parent root) {
        return criarSceneResponsiva(root, false, false, false);
    }

    /**
     * Cria a Scene com a escala calculada pela area util do monitor, sem escala forcada na raiz.
     */
    private Scene criarSceneResponsivaTelaCheia(Parent root) {
        return criarSceneResponsiva(root, false, true, false);
    }

    /**
     * Same as the default, but lets the caller choose root.prefWidth and root.prefHeight as the
     * content size.
     */
    private Scene criarSceneResponsiva(Parent root, boolean respeitarTamanhoPreferido) {
        return criarSceneResponsiva(root, respeitarTamanhoPreferido, false, false);
    }

    /**
     * Scale precedence is inherited scale, then full screen, then main-screen profile, then the
     * auxiliary-window rule. The initial Scene size is the scaled preferred size, capped at the
     * work area minus the breathing room.
     */
    private Scene criarSceneResponsiva(
            Parent root,
            boolean respeitarTamanhoPreferido,
            boolean telaCheia,
            boolean perfilTelaPrincipal) {
        // No window exists yet, so the area comes from the owner's monitor, or from the primary
        // screen when there is no usable owner.
        Rectangle2D area = areaUtilMonitor();

        // Medir somente depois de aplicar o CSS da raiz evita que os containers usem tamanhos padrao.
        root.applyCss();
        // autosize plus layout gives containers real bounds before tamanhoPreferido reads layout
        // bounds and child positions.
        root.autosize();
        root.layout();

        // prefWidth(-1) asks for the width with no height constraint.
        double larguraPreferida = respeitarTamanhoPreferido ? root.prefWidth(-1) : tamanhoPreferido(root, true);
        double alturaPreferida = respeitarTamanhoPreferido ? root.prefHeight(-1) : tamanhoPreferido(root, false);
        double larguraDisponivel = area.getWidth() - RESPIRO_JANELA_LARGURA;
        double alturaDisponivel = area.getHeight() - RESPIRO_JANELA_ALTURA;
        double escala;
        // An inherited scale is used even when telaCheia is set, though configurarEscalaInicial
        // then clears any forced scale in that case.
        if (root.getProperties().get(ESCALA_HERDADA_ORIGEM) instanceof Number herdada) {
            // A auxiliar nasce com a escala efetiva da tela de origem.
            escala = herdada.doubleValue();
        } else if (telaCheia) {
            escala = AlraRem.escala(area.getWidth(), area.getHeight());
        } else if (perfilTelaPrincipal) {
            escala = escalaPerfilTelaPrincipal(
                    larguraPreferida,
                    alturaPreferida,
                    larguraDisponivel,
                    alturaDisponivel,
                    area.getWidth(),
                    area.getHeight());
        } else {
            escala = AlraRem.escalaParaJanelaAuxiliar(
                    larguraPreferida,
                    alturaPreferida,
                    larguraDisponivel,
                    alturaDisponivel);
        }
        // Called before sizing so the root carries its forced scale or profile marker before the
        // Scene and responsive install read it.
        configurarEscalaInicial(root, escala, telaCheia, perfilTelaPrincipal);

        // Limita o tamanho inicial a area util do monitor.
        double largura = limitarTamanhoInicial(AlraRem.rem(escala, larguraPreferida), larguraDisponivel);
        // A non-positive or NaN preferred size falls back to the whole available space, for
        // example NaN with 968 available gives 968.
        double altura = limitarTamanhoInicial(AlraRem.rem(escala, alturaPreferida), alturaDisponivel);
        return new Scene(root, largura, altura);
    }

    /**
     * Uses the smaller of the main-screen scale, itself capped at ESCALA_MAXIMA_TELA_PRINCIPAL,
     * and the scale that fits the content, with ESCALA_MINIMA as the floor.
     */
    static double escalaPerfilTelaPrincipal(
            double larguraConteudo,
            double alturaConteudo,
            double larguraDisponivel,
            double alturaDisponivel,
            double larguraMonitor,
            double alturaMonitor) {
        // The main-screen profile is taken from the whole monitor, while the fit below uses the
        // space left after the breathing room.
        double escalaPrincipal = Math.min(AlraRem.ESCALA_MAXIMA_TELA_PRINCIPAL, AlraRem.escalaTelaPrincipal(larguraMonitor, alturaMonitor));
        // Content 1000x700 in 1888x968 gives 1.888 and about 1.383, so the fit is about 1.383; a
        // zero content size falls back to the main-screen scale on that axis.
        double escalaLargura = larguraConteudo > 0 ? larguraDisponivel / larguraConteudo : escalaPrincipal;
        double escalaAltura = alturaConteudo > 0 ? alturaDisponivel / alturaConteudo : escalaPrincipal;
        double escalaQueCabe = Math.min(escalaLargura, escalaAltura);
        return Math.max(AlraRem.ESCALA_MINIMA, Math.min(escalaPrincipal, escalaQueCabe));
    }

    /**
     * Full screen clears any forced scale on the root, and every other case forces the computed
     * one. The profile marker is set or removed each time, so a reused root does not keep an old
     * marker.
     */
    static void configurarEscalaInicial(
            Parent root,
            double escala,
            boolean telaCheia,
            boolean perfilTelaPrincipal) {
        if (telaCheia) {
            AlraRem.limparEscalaForcada(root);
        } else {
            AlraRem.definirEscalaForcada(root, escala);
        }
        if (perfilTelaPrincipal) {
            root.getProperties().put(USAR_PERFIL_TELA_PRINCIPAL, Boolean.TRUE);
        } else {
            root.getProperties().remove(USAR_PERFIL_TELA_PRINCIPAL);
        }
    }

    /**
     * Depends only on the current Scene size, so a resize larger or smaller moves the scale both
     * ways.
     */
    static double escalaDinamicaPerfilTelaPrincipal(double larguraAtual, double alturaAtual) {
        return AlraRem.escalaTelaPrincipal(larguraAtual, alturaAtual);
    }

    /**
     * For height, the natural height of a marked ScrollPane wins when it is positive and finite.
     * Otherwise the result is the largest valid value among the preferred size, the children's
     * extent and the layout bounds, or -1 when none is positive.
     */
    private double tamanhoPreferido(Parent root, boolean largura) {
        if (!largura) {
            double alturaConteudo = alturaNaturalDoConteudo(root);
            if (alturaConteudo > 0 && Double.isFinite(alturaConteudo)) {
                return alturaConteudo;
            }
        }
        // Containers como HBox, VBox e AnchorPane podem devolver apenas padding em prefWidth/prefHeight.
        // Quando isso ocorre, medimos os filhos imediatos para obter o tamanho real do conteudo.
        double preferido = largura ? root.prefWidth(-1) : root.prefHeight(-1);
        double conteudo = tamanhoConteudo(root, largura);
        Bounds bounds = root.getLayoutBounds();
        double medido = largura ? bounds.getWidth() : bounds.getHeight();
        return maiorValido(preferido, conteudo, medido);
    }

    /**
     * Only the presence of the marker matters here; the height itself is read by
     * alturaNaturalDoConteudo.
     */
    private boolean possuiAlturaNaturalDoConteudo(Parent root) {
        return localizarRolagemComAlturaNatural(root) != null;
    }

    /**
     * Returns -1 with no marked ScrollPane or no content; otherwise it is the content height plus
     * the ScrollPane's top and bottom padding.
     */
    private double alturaNaturalDoConteudo(Parent root) {
        ScrollPane rolagem = localizarRolagemComAlturaNatural(root);
        if (rolagem == null || rolagem.getContent() == null) {
            return -1;
        }
        // Padding is read through the helper, so a null padding counts as zero.
        Insets insets = padding(rolagem);
        return tamanhoNo(rolagem.getContent(), false) + insets.getTop() + insets.getBottom();
    }

    /**
     * lookup returns the first node carrying the class, the root included; if that first match is
     * not a ScrollPane the result is null even if a ScrollPane further down has it.
     */
    private ScrollPane localizarRolagemComAlturaNatural(Parent root) {
        Node marcador = root.lookup("." + ALTURA_CONTEUDO_JANELA);
        return marcador instanceof ScrollPane ? (ScrollPane) marcador : null;
    }

    /**
     * The extent is the furthest child edge: children at y 10 with height 50 and at y 80 with
     * height 30 give max(60, 110) = 110. Returns -1 when no child has a positive size.
     */
    private double tamanhoConteudo(Parent parent, boolean largura) {
        double maior = -1;
        for (Node filho : parent.getChildrenUnmodifiable()) {
            double tamanhoFilho = tamanhoNo(filho, largura);
            if (tamanhoFilho <= 0 || Double.isNaN(tamanhoFilho)) {
                continue;
            }
            double posicao = posicaoNoPai(parent, filho, largura);
            // Negative positions count as zero, so a child shifted before the origin only adds its
            // size.
            maior = Math.max(maior, Math.max(0, posicao) + tamanhoFilho);
        }
        return maior;
    }

    /**
     * Only left and top anchors count; a child anchored only on the right or bottom falls back to
     * its current layout position.
     */
    static double posicaoNoPai(Parent parent, Node filho, boolean largura) {
        if (parent instanceof AnchorPane) {
            // No AnchorPane, a ancora inicial indica a posicao pretendida do no,
            // mesmo antes de o layout posiciona-lo.
            Double ancoraInicial = largura
                    ? AnchorPane.getLeftAnchor(filho)
                    : AnchorPane.getTopAnchor(filho);
            if (ancoraInicial != null && Double.isFinite(ancoraInicial)) {
                return ancoraInicial;
            }
        }
        // Before the first layout pass these positions are often still zero.
        return largura ? filho.getLayoutX() : filho.getLayoutY();
    }

    /**
     * Tries the manual container measurement first, then a Region's preferred size, then layout
     * bounds; recursion through the container helpers reaches nested children.
     */
    private double tamanhoNo(Node node, boolean largura) {
        double tamanhoLayout = tamanhoLayoutManual(node, largura);
        if (tamanhoLayout > 0 && !Double.isNaN(tamanhoLayout)) {
            return tamanhoLayout;
        }
        if (node instanceof Region region) {
            double preferido = largura ? region.prefWidth(-1) : region.prefHeight(-1);
            if (preferido > 0 && !Double.isNaN(preferido)) {
                return preferido;
            }
        }
        Bounds bounds = node.getLayoutBounds();
        return largura ? bounds.getWidth() : bounds.getHeight();
    }

    /**
     * Returns -1 for nodes with no manual rule, which sends tamanhoNo on to the preferred size.
     */
    private double tamanhoLayoutManual(Node node, boolean largura) {
        // HBox and VBox are Panes, so they must be checked before deveMedirConteudoInterno, or
        // they would be measured from child positions that may not be laid out yet.
        if (node instanceof HBox) {
            return tamanhoHBox((HBox) node, largura);
        }
        if (node instanceof VBox) {
            return tamanhoVBox((VBox) node, largura);
        }
        // Panes genericos e outros Parents manuais posicionam filhos de forma absoluta,
        // entao a medicao precisa consultar o layout real dos filhos.
        if (deveMedirConteudoInterno(node)) {
            return tamanhoConteudo((Parent) node, largura);
        }
        return -1;
    }

    /**
     * True for every Pane subclass, including AnchorPane, and for Parents that are not Regions
     * such as Group; Controls are Regions but not Panes, so they use their preferred size.
     */
    static boolean deveMedirConteudoInterno(Node node) {
        // Regions expõem tamanhos de layout e preferidos confiaveis, enquanto "Pane" genericos,
        // pilhas e outros Parent manuais precisam da medicao direta de seus filhos.
        return node instanceof Pane
                || (node instanceof Parent && !(node instanceof Region));
    }

    /**
     * Width adds padding, every managed child plus its margins, and spacing between children;
     * height adds padding to the tallest managed child. Padding 10 per side, children 100 and 50
     * and spacing 8 give 20 + 150 + 8 = 178.
     */
    private double tamanhoHBox(HBox hbox, boolean largura) {
        Insets padding = padding(hbox);
        double tamanho = largura ? padding.getLeft() + padding.getRight() : padding.getTop() + padding.getBottom();
        int gerenciados = 0;
        double maiorAltura = -1;
        for (Node filho : hbox.getChildren()) {
            if (!filho.isManaged()) {
                continue;
            }
            Insets margem = margem(HBox.getMargin(filho));
            double larguraFilho = tamanhoNo(filho, true) + margem.getLeft() + margem.getRight();
            double alturaFilho = tamanhoNo(filho, false) + margem.getTop() + margem.getBottom();
            if (largura) {
                tamanho += larguraFilho;
                gerenciados++;
            } else {
                maiorAltura = Math.max(maiorAltura, alturaFilho);
            }
        }
        // Spacing counts only the gaps between managed children, so a single child adds none.
        if (largura && gerenciados > 1) {
            tamanho += hbox.getSpacing() * (gerenciados - 1);
        }
        return largura ? tamanho : tamanho + Math.max(0, maiorAltura);
    }

    /**
     * Mirrors the HBox rule with the axes swapped: heights 30 and 40, spacing 5 and no padding
     * give 75 tall; width is padding plus the widest child.
     */
    private double tamanhoVBox(VBox vbox, boolean largura) {
        Insets padding = padding(vbox);
        double tamanho = largura ? padding.getLeft() + padding.getRight() : padding.getTop() + padding.getBottom();
        int gerenciados = 0;
        double maiorLargura = -1;
        for (Node filho : vbox.getChildren()) {
            if (!filho.isManaged()) {
                continue;
            }
            Insets margem = margem(VBox.getMargin(filho));
            double larguraFilho = tamanhoNo(filho, true) + margem.getLeft() + margem.getRight();
            double alturaFilho = tamanhoNo(filho, false) + margem.getTop() + margem.getBottom();
            if (largura) {
                maiorLargura = Math.max(maiorLargura, larguraFilho);
            } else {
                tamanho += alturaFilho;
                gerenciados++;
            }
        }
        if (!largura && gerenciados > 1) {
            tamanho += vbox.getSpacing() * (gerenciados - 1);
        }
        return largura ? tamanho + Math.max(0, maiorLargura) : tamanho;
    }

    /**
     * A null padding is treated as Insets.EMPTY, so callers can always add its sides.
     */
    private Insets padding(Region region) {
        Insets padding = region.getPadding();
        return padding != null ? padding : Insets.EMPTY;
    }

    private Insets margem(Insets margem) {
        return margem != null ? margem : Insets.EMPTY;
    }

    /**
     * Ignores zero, negative and NaN values; returns -1 when nothing qualifies, and an infinite
     * value can win.
     */
    private double maiorValido(double... valores) {
        double maior = -1;
        for (double valor : valores) {
            if (valor > 0 && !Double.isNaN(valor)) {
                maior = Math.max(maior, valor);
            }
        }
        return maior;
    }

    /**
     * The first limits come from the owner's monitor. The listener then recomputes them from the
     * monitor under the window itself each time it moves, and the property key keeps that listener
     * single per Stage.
     */
    private void limitarAoMonitor(Stage janela) {
        aplicarLimitesMonitor(janela, areaUtilMonitor());
        if (janela.getProperties().containsKey(LISTENER_LIMITE_MONITOR)) {
            return;
        }
        // Movement changes only the maximum size; position and current size are left as they are.
        ChangeListener<Number> listener = (obs, anterior, atual) -> aplicarLimitesMonitor(janela, areaUtilMonitor(janela));
        janela.xProperty().addListener(listener);
        janela.yProperty().addListener(listener);
        janela.getProperties().put(LISTENER_LIMITE_MONITOR, listener);
    }

    /**
     * Only maximum sizes are set, so a window can never be resized larger than the work area of
     * its monitor.
     */
    private void aplicarLimitesMonitor(Stage janela, Rectangle2D area) {
        janela.setMaxWidth(area.getWidth());
        janela.setMaxHeight(area.getHeight());
    }

    /**
     * Uses the owner's monitor once the owner has a real position, and the primary screen
     * otherwise.
     */
    private Rectangle2D areaUtilMonitor() {
        if (stage != null && posicaoMonitorValida(stage.getX(), stage.getY())) {
            return areaUtilMonitor(stage);
        }
        return Screen.getPrimary().getVisualBounds();
    }

    /**
     * Picks the first screen meeting the stage's rectangle and falls back to the primary screen
     * when none does.
     */
    private Rectangle2D areaUtilMonitor(Stage referencia) {
        if (referencia != null && posicaoMonitorValida(referencia.getX(), referencia.getY())) {
            // A width or height that is NaN or zero, as on a stage not yet sized, becomes 1 so the
            // screen query still gets a valid rectangle.
            double largura = dimensaoRetangulo(referencia.getWidth());
            double altura = dimensaoRetangulo(referencia.getHeight());
            return Screen.getScreensForRectangle(referencia.getX(), referencia.getY(), largura, altura).stream()
                    .findFirst()
                    .orElse(Screen.getPrimary())
                    .getVisualBounds();
        }
        return Screen.getPrimary().getVisualBounds();
    }

    /**
     * A Stage that has never been shown reports NaN coordinates, which this check rejects.
     */
    static boolean posicaoMonitorValida(double x, double y) {
        return Double.isFinite(x) && Double.isFinite(y);
    }

    /**
     * Non-finite or non-positive sizes fall back to 1.
     */
    private static double dimensaoRetangulo(double dimensao) {
        return Double.isFinite(dimensao) && dimensao > 0 ? dimensao : 1;
    }

    /**
     * A NaN or non-positive preferred size means the whole available space; otherwise the smaller
     * of the two is used.
     */
    private double limitarTamanhoInicial(double preferido, double maximo) {
        if (Double.isNaN(preferido) || preferido <= 0) {
            return maximo;
        }
        return Math.min(preferido, maximo);
    }

    /**
     * Null controller or Stage is a no-op; otherwise a public setStage(Stage) is called when one
     * exists.
     */
    private static void injetarStageSeDisponivel(Object controller, Stage stage) {
        if (controller == null || stage == null) {
            return;
        }
        try {
            // getMethod finds only public methods, inherited ones included. An exception thrown
            // inside setStage arrives wrapped as a ReflectiveOperationException and is swallowed
            // as well.
            Method method = controller.getClass().getMethod("setStage", Stage.class);
            method.invoke(controller, stage);
        } catch (ReflectiveOperationException e) {
            // Controllers sem necessidade de Stage simplesmente ignoram esta injecao opcional.
        }
    }

    /**
     * The boolean tells the full-screen variants whether the controller handled window state,
     * which decides whether they maximize by default.
     */
    private static boolean configurarEstadoJanelaSeDisponivel(Object controller, Stage stage) {
        // A configuração ocorre antes do primeiro show().
        if (controller instanceof JanelaComEstadoPersistente configuravel) {
            configuravel.configurarEstadoJanela(stage);
            return true;
        }
        return false;
    }

    /**
     * The action is bound to this instance's map and to the url, so removerRegistro on the Stage
     * clears the right registry.
     */
    private void registrarRemocao(Stage stage, String url) {
        stage.getProperties().put(ACAO_REMOVER_REGISTRO, (Runnable) () -> removerMAP(url));
    }

    // === Icone da aplicacao ===

    private Image carregarIconeAplicacao() {
        // The stream is required to be non-null, so a missing resource throws with the given
        // message instead of producing an empty image.
        return new Image(Objects.requireNonNull(
                FXMLResources.stream("/imagens/icone da janela.png"),
                "Icone nao encontrado em /imagens/icone da janela.png"));
    }
}
