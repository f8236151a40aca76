/*
 * Runs a JavaFX editor for a continuous-format label layout. Palette entries are dropped or
 * clicked onto a scalable label area, where each becomes a draggable, resizable field node that
 * snaps to other fields. Each node is paired with an EtiquetaLayoutCampo in the campos map, and
 * atualizarCampo copies node position and size back into the model after every move, resize or
 * label resize. Positions and sizes are held in editor pixels at 4 px per mm and shown in
 * millimetres in the properties panel, which aplicarPropriedades writes back. Saving or deleting
 * goes through EtiquetaLayoutService, then hands the layout name to the aoAtualizarLayout callback
 * and closes the stage.
 */
package operacional.etiqueta.controller;

import ajuste.layout.service.BotoesTemaInvertido;

import norvotor.ui.util.Alerta;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.geometry.Bounds;
import javafx.geometry.Point2D;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.Dragboard;
import javafx.scene.input.KeyCode;
import javafx.scene.input.MouseButton;
import javafx.scene.input.ScrollEvent;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Line;
import javafx.scene.shape.Rectangle;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.scene.text.Text;
import javafx.scene.text.TextAlignment;
import javafx.scene.text.TextBoundsType;
import javafx.stage.FileChooser;
import javafx.stage.Stage;
import javafx.stage.Window;

import operacional.etiqueta.model.EtiquetaLayout;
import operacional.etiqueta.model.EtiquetaLayoutCampo;
import operacional.etiqueta.model.FormatoEtiqueta;
import operacional.etiqueta.service.EtiquetaLayoutService;

/**
 * Every field node is a StackPane whose child 0 is the rendered content and child 1 its resize
 * handle. alcaCampo and atualizarEstilo depend on that order.
 */
public class EtiquetaLayoutEditorController {

    @FXML
    private Parent raizCadastroMenu;

    /**
     * Pixels per millimetre between the editor canvas and the mm fields. A 100 mm label is 400 px
     * wide, and a field at x 40 px shows "10" in the panel.
     */
    private static final double PX_POR_MM = 4.0;
    /**
     * Size given to fields created from the palette: 130 x 30 px, which the panel shows as 32,5 x
     * 7,5 mm.
     */
    private static final double LARGURA_PADRAO_CAMPO = 130.0;
    private static final double ALTURA_PADRAO_CAMPO = 30.0;
    /**
     * Margin from the label's top-left corner and gap between slots, both used by
     * primeiraPosicaoLivre when it scans for room for a clicked palette item.
     */
    private static final double MARGEM_INSERCAO_CAMPO = 10.0;
    private static final double ESPACO_INSERCAO_CAMPO = 6.0;
    /**
     * Zoom combo entry that turns on automatic fitting. Every zoom factor, automatic or chosen, is
     * clamped to 0.25–20 (25% to 2000%).
     */
    private static final String ZOOM_AJUSTAR = "Ajustar";
    private static final double ZOOM_MIN = 0.25;
    private static final double ZOOM_MAX = 20.0;
    /**
     * Snap distance in unscaled label pixels: an edge or centre within 3 px of another field's
     * edge or centre is pulled onto it.
     */
    private static final double TOLERANCIA_ALINHAMENTO = 3.0;

    @FXML
    private VBox boxVariaveis;

    @FXML
    private ScrollPane scrollArea;

    @FXML
    private StackPane areaMesa;

    @FXML
    private AnchorPane areaEtiqueta;

    @FXML
    private TextField txLarguraEtiqueta;

    @FXML
    private TextField txAlturaEtiqueta;

    @FXML
    private ComboBox<Integer> comboColunasEtiqueta;

    @FXML
    private ComboBox<String> comboZoomEtiqueta;

    @FXML
    private ComboBox<String> comboPersonalizado;

    @FXML
    private Label lblTituloEtiqueta;

    @FXML
    private Label lblSelecionado;

    @FXML
    private TextField txX;

    @FXML
    private TextField txY;

    @FXML
    private TextField txLargura;

    @FXML
    private TextField txAltura;

    @FXML
    private TextField txFonte;

    @FXML
    private TextField txEspacoLinha;

    @FXML
    private ComboBox<String> comboFonteFamilia;

    @FXML
    private CheckBox checkNegrito;

    @FXML
    private CheckBox checkQuebrarLinha;

    @FXML
    private CheckBox checkAjustarFonte;

    @FXML
    private Button bEscolherLogo;

    @FXML
    private Label lblArquivoLogo;

    @FXML
    private Button bAplicar;

    @FXML
    private Button bExcluirCampo;

    @FXML
    private Button bSalvar;

    @FXML
    private Button bExcluirLayout;

    @FXML
    private Button bLimpar;

    /**
     * Does all loading, listing, saving and deleting of named layouts. This controller itself
     * never touches storage.
     */
    private final EtiquetaLayoutService service = new EtiquetaLayoutService();
    /**
     * LinkedHashMap, so values() keeps insertion order. That is the order fields are added to the
     * saved layout and the order snap candidates are checked. toFront only changes drawing order,
     * not this order.
     */
    private final Map<StackPane, EtiquetaLayoutCampo> campos = new LinkedHashMap<>();
    /**
     * Bottom-right square that resizes the whole label. It is brought to front after every
     * insertion, selection or guide change so fields never cover it.
     */
    private Region alcaEtiqueta;
    /**
     * Non-interactive layer with the white background, grid, column dividers and print margin. It
     * is the first child added to areaEtiqueta, so everything else draws above it.
     */
    private Pane camadaGuia;
    private Line guiaAlinhamentoVertical;
    private Line guiaAlinhamentoHorizontal;
    /**
     * Field node currently highlighted, or null. The properties panel and the Apply, Delete and
     * logo actions all act on it.
     */
    private StackPane selecionado;
    private Stage stage;
    /**
     * Called with the saved layout name after a save, or with null after a deletion, just before
     * the stage closes.
     */
    private Consumer<String> aoAtualizarLayout;
    /**
     * Columns across the label, 1 to 6. The grid draws a divider between columns, and the title
     * shows the total width divided by this as the editable width.
     */
    private int colunasEtiqueta = 1;
    /**
     * Scale applied to areaEtiqueta. Pointer movements in scene pixels are divided by it to get
     * unscaled label pixels.
     */
    private double zoomEtiqueta = 1.0;
    /**
     * True while "Ajustar" is active. Any size or viewport change then refits the zoom instead of
     * keeping the chosen factor.
     */
    private boolean zoomAutomatico = true;

    @FXML
    private void initialize() {
        BotoesTemaInvertido.instalar(raizCadastroMenu);
        configurarPaleta();
        configurarArea();
        configurarAcoes();
        // Runs last, so its first sizing pass finds the grid layer, the resize handle, the guides
        // and the zoom listeners already built.
        novoLayoutEmBranco();
    }

    /**
     * Used as the owner of alerts and the logo chooser, and closed by finalizarEdicao. When null,
     * dialogs fall back to the scene's window and nothing is closed.
     */
    public void setStage(Stage stage) {
        this.stage = stage;
    }

    /**
     * Optional; when unset, save and delete still work but notify nobody.
     */
    public void setAoAtualizarLayout(Consumer<String> aoAtualizarLayout) {
        this.aoAtualizarLayout = aoAtualizarLayout;
    }

    /**
     * Builds the palette. The second argument is the tipo stored in each field. "codBarras" and
     * "logo" get their own rendering, and "preco" and "precoAp" are centred.
     */
    private void configurarPaleta() {
        addVariavel("Produto", "produto");
        addVariavel("Codigo do produto", "codProduto");
        addVariavel("Codigo de barras", "codBarras");
        addVariavel("Caracteristica", "caracteristica");
        addVariavel("Unidade", "unidComercial");
        addVariavel("Preco", "preco");
        addVariavel("Preco aplicado", "precoAp");
        addVariavel("Data da impressao", "dataImpressao");
        addVariavel("Validade", "validade");
        addVariavel("Logo", "logo");
    }

    /**
     * A single primary click places the field at the first free slot. A drag carries the tipo as a
     * string that areaEtiqueta's drop handler reads back.
     */
    private void addVariavel(String titulo, String tipo) {
        Label item = new Label(titulo);
        item.setMaxWidth(Double.MAX_VALUE);
        item.getStyleClass().addAll("painel", "letra-painel-h2");
        item.setStyle("-fx-padding: 8 10; -fx-cursor: hand;");
        // The click is consumed so it does not also reach other handlers.
        item.setOnMouseClicked(e -> {
            if (e.getButton() == MouseButton.PRIMARY && e.getClickCount() == 1) {
                adicionarCampoPorClique(tipo);
                e.consume();
            }
        });
        item.setOnDragDetected(e -> {
            // COPY is the only mode areaEtiqueta accepts, so the palette item stays where it is.
            var db = item.startDragAndDrop(TransferMode.COPY);
            var content = new javafx.scene.input.ClipboardContent();
            content.putString(tipo);
            db.setContent(content);
            e.consume();
        });
        boxVariaveis.getChildren().add(item);
    }

    /**
     * Clicked fields get the default 130 x 30 px size and font 12, the same as dropped fields.
     */
    private void adicionarCampoPorClique(String tipo) {
        Point2D posicao = primeiraPosicaoLivre();
        addCampo(tipo,
                posicao.getX(),
                posicao.getY(),
                LARGURA_PADRAO_CAMPO,
                ALTURA_PADRAO_CAMPO,
                12);
    }

    /**
     * Scans left to right, then top to bottom, in steps of 136 x 36 px, for a default-size slot
     * that overlaps no field. On a 400 x 120 px label the limits are 270 and 90, so x tries 10 and
     * 146 and y tries 10, 46 and 82. An empty label always yields (10, 10).
     */
    private Point2D primeiraPosicaoLivre() {
        double limiteX = Math.max(0, areaEtiqueta.getWidth() - LARGURA_PADRAO_CAMPO);
        double limiteY = Math.max(0, areaEtiqueta.getHeight() - ALTURA_PADRAO_CAMPO);
        double inicioX = Math.min(MARGEM_INSERCAO_CAMPO, limiteX);
        double inicioY = Math.min(MARGEM_INSERCAO_CAMPO, limiteY);
        double passoX = LARGURA_PADRAO_CAMPO + ESPACO_INSERCAO_CAMPO;
        double passoY = ALTURA_PADRAO_CAMPO + ESPACO_INSERCAO_CAMPO;

        for (double y = inicioY; y <= limiteY; y += passoY) {
            for (double x = inicioX; x <= limiteX; x += passoX) {
                if (posicaoLivre(x, y)) {
                    return new Point2D(x, y);
                }
            }
        }

        // When every slot is taken, the field goes to the start corner on top of whatever is
        // there.
        return new Point2D(inicioX, inicioY);
    }

    /**
     * Strict rectangle overlap test against the model values, so touching edges count as free. A
     * field at x 10 with width 130 ends at 140, and a candidate at x 140 or 146 does not overlap
     * it.
     */
    private boolean posicaoLivre(double x, double y) {
        double direita = x + LARGURA_PADRAO_CAMPO;
        double inferior = y + ALTURA_PADRAO_CAMPO;

        return campos.values().stream().noneMatch(campo -> {
            double direitaCampo = campo.getX() + campo.getLargura();
            double inferiorCampo = campo.getY() + campo.getAltura();
            return x < direitaCampo
                    && direita > campo.getX()
                    && y < inferiorCampo
                    && inferior > campo.getY();
        });
    }

    /**
     * The grid layer, the label resize handle and the guides are added to areaEtiqueta before any
     * field, so they sit below fields in child order until toFront moves the handle and guides up.
     */
    private void configurarArea() {
        instalarGuiaEtiqueta();
        instalarAlcaEtiqueta();
        instalarGuiasAlinhamento();
        areaEtiqueta.setOnDragOver(e -> {
            // Any string on the dragboard is accepted. Whatever text it holds becomes the new
            // field's tipo.
            if (e.getDragboard().hasString()) {
                e.acceptTransferModes(TransferMode.COPY);
            }
            e.consume();
        });
        areaEtiqueta.setOnDragDropped(e -> {
            Dragboard db = e.getDragboard();
            boolean ok = false;
            if (db.hasString()) {
                // The drop point becomes the field's top-left corner, clamped so a default-size
                // field fits. On a 400 px wide label, a drop at x 350 is placed at 270.
                double x = limitar(e.getX(), 0, Math.max(0, areaEtiqueta.getWidth() - LARGURA_PADRAO_CAMPO));
                double y = limitar(e.getY(), 0, Math.max(0, areaEtiqueta.getHeight() - ALTURA_PADRAO_CAMPO));
                limparGuiasAlinhamento();
                addCampo(db.getString(),
                        x,
                        y,
                        LARGURA_PADRAO_CAMPO,
                        ALTURA_PADRAO_CAMPO,
                        12);
                ok = true;
            }
            e.setDropCompleted(ok);
            e.consume();
        });
        // Field nodes consume their own clicks, so this runs only for clicks on the background or
        // the mouse-transparent layers, and it clears the selection.
        areaEtiqueta.setOnMouseClicked(e -> {
            limparGuiasAlinhamento();
            selecionar(null);
        });
    }

    private void instalarGuiaEtiqueta() {
        camadaGuia = new Pane();
        // Mouse-transparent, so clicks and drops pass through the grid to areaEtiqueta's own
        // handlers.
        camadaGuia.setMouseTransparent(true);
        camadaGuia.setPickOnBounds(false);
        areaEtiqueta.getChildren().add(camadaGuia);
    }

    /**
     * Creates the 14 px handle, keeps it at the label's bottom-right corner, and resizes the label
     * by dragging it.
     */
    private void instalarAlcaEtiqueta() {
        alcaEtiqueta = new Region();
        alcaEtiqueta.setPrefSize(14, 14);
        alcaEtiqueta.setMinSize(14, 14);
        alcaEtiqueta.setMaxSize(14, 14);
        alcaEtiqueta.setCursor(Cursor.SE_RESIZE);
        alcaEtiqueta.setStyle("-fx-background-color: #0b63ce; -fx-border-color: white; -fx-border-width: 1;");

        // The handle follows every width or height change, including those made from the mm text
        // fields or by loading a layout.
        areaEtiqueta.widthProperty().addListener((obs, old, novo) -> posicionarAlcaEtiqueta());
        areaEtiqueta.heightProperty().addListener((obs, old, novo) -> posicionarAlcaEtiqueta());

        // Records the pointer's scene point and the label size at press time, so each drag event
        // measures from the same origin rather than accumulating.
        alcaEtiqueta.setOnMousePressed(e -> {
            alcaEtiqueta.getProperties().put("start-x", e.getSceneX());
            alcaEtiqueta.getProperties().put("start-y", e.getSceneY());
            alcaEtiqueta.getProperties().put("start-w", areaEtiqueta.getWidth());
            alcaEtiqueta.getProperties().put("start-h", areaEtiqueta.getHeight());
            selecionar(null);
            e.consume();
        });

        alcaEtiqueta.setOnMouseDragged(e -> {
            double startX = numeroProp(alcaEtiqueta, "start-x");
            double startY = numeroProp(alcaEtiqueta, "start-y");
            double startW = numeroProp(alcaEtiqueta, "start-w");
            double startH = numeroProp(alcaEtiqueta, "start-h");
            // Minimum 80 x 60 px, i.e. 20 x 15 mm, the same floor aplicarTamanhoEtiqueta applies
            // to typed values. At zoom 2, moving 40 scene px right grows a 400 px label to 420 px
            // (105 mm).
            double larguraPx = Math.max(80, startW + (e.getSceneX() - startX) / zoomEtiqueta);
            double alturaPx = Math.max(60, startH + (e.getSceneY() - startY) / zoomEtiqueta);
            aplicarTamanhoEtiquetaPx(larguraPx, alturaPx);
            e.consume();
        });

        areaEtiqueta.getChildren().add(alcaEtiqueta);
        posicionarAlcaEtiqueta();
    }

    private void instalarGuiasAlinhamento() {
        guiaAlinhamentoVertical = criarGuiaAlinhamento();
        guiaAlinhamentoHorizontal = criarGuiaAlinhamento();
        areaEtiqueta.getChildren().addAll(guiaAlinhamentoVertical, guiaAlinhamentoHorizontal);
    }

    /**
     * Unmanaged, so its start and end coordinates place it without the AnchorPane laying it out.
     * It stays hidden until a snap happens.
     */
    private Line criarGuiaAlinhamento() {
        Line linha = new Line();
        linha.setStroke(Color.web("#0b63ce"));
        linha.setStrokeWidth(1.2);
        linha.getStrokeDashArray().setAll(7.0, 4.0);
        linha.setMouseTransparent(true);
        linha.setManaged(false);
        linha.setVisible(false);
        return linha;
    }

    /**
     * Returns when the handle has not been built yet.
     */
    private void posicionarAlcaEtiqueta() {
        if (alcaEtiqueta == null) {
            return;
        }
        alcaEtiqueta.setLayoutX(Math.max(0, areaEtiqueta.getWidth() - 14));
        alcaEtiqueta.setLayoutY(Math.max(0, areaEtiqueta.getHeight() - 14));
    }

    /**
     * Sets up combos and buttons. aplicarTamanhoEtiqueta runs when Enter is pressed in either
     * label size field.
     */
    private void configurarAcoes() {
        configurarPersonalizados();
        configurarColunas();
        configurarZoom();
        configurarFontes();
        bAplicar.setOnAction(e -> aplicarPropriedades());
        bExcluirCampo.setOnAction(e -> excluirCampoSelecionado());
        bEscolherLogo.setOnAction(e -> escolherLogo());
        bSalvar.setOnAction(e -> salvarLayout());
        bExcluirLayout.setOnAction(e -> excluirLayoutSalvo());
        bLimpar.setOnAction(e -> limparCampos());
        txLarguraEtiqueta.setOnAction(e -> aplicarTamanhoEtiqueta());
        txAlturaEtiqueta.setOnAction(e -> aplicarTamanhoEtiqueta());
        // Picking an entry loads that saved layout. The two listeners relabel the save button on
        // every value change or keystroke, so "Alterar" appears as soon as the typed text matches
        // a saved name.
        comboPersonalizado.setOnAction(e -> {
            carregarLayoutSalvo();
            atualizarTextoBotaoSalvar();
        });
        comboPersonalizado.valueProperty().addListener((obs, old, novo) -> atualizarTextoBotaoSalvar());
        comboPersonalizado.getEditor().textProperty().addListener((obs, old, novo) -> atualizarTextoBotaoSalvar());
        // Added as an event filter so Ctrl+wheel is handled, and consumed, before the scroll pane
        // scrolls.
        scrollArea.addEventFilter(ScrollEvent.SCROLL, this::aplicarZoomComMouse);
        // A resized viewport refits the label only while automatic zoom is on;
        // aplicarZoomSelecionado checks the flag itself.
        scrollArea.viewportBoundsProperty().addListener((obs, old, novo) -> ajustarZoomAutomatico());
        // Starts with the logo controls hidden and the save button labelled for the current combo
        // text.
        atualizarControlesLogo(null);
        atualizarTextoBotaoSalvar();
    }

    /**
     * Choosing a column count redraws the grid and title through aplicarColunasSelecionadas.
     */
    private void configurarColunas() {
        comboColunasEtiqueta.setItems(FXCollections.observableArrayList(1, 2, 3, 4, 5, 6));
        comboColunasEtiqueta.setValue(1);
        comboColunasEtiqueta.setOnAction(e -> aplicarColunasSelecionadas());
    }

    /**
     * Percent entries are parsed by zoom(). Wheel zoom may put a percent not in this list into the
     * combo.
     */
    private void configurarZoom() {
        comboZoomEtiqueta.setItems(FXCollections.observableArrayList(
                ZOOM_AJUSTAR,
                "50%",
                "75%",
                "100%",
                "125%",
                "150%",
                "200%",
                "300%",
                "400%",
                "500%"));
        comboZoomEtiqueta.setValue(ZOOM_AJUSTAR);
        comboZoomEtiqueta.setOnAction(e -> aplicarZoomSelecionado());
    }

    /**
     * Loads the names saved for the CONTINUO format and leaves nothing selected. It is also called
     * to refresh the list when a deletion finds nothing to delete.
     */
    private void configurarPersonalizados() {
        ObservableList<String> layouts = FXCollections.observableArrayList();
        layouts.addAll(service.listarNomesBanco(FormatoEtiqueta.CONTINUO));
        comboPersonalizado.setItems(layouts);
        comboPersonalizado.setValue(null);
        comboPersonalizado.getEditor().clear();
        atualizarTextoBotaoSalvar();
    }

    /**
     * Default family "Serif" matches the fallback used by familiaFonte and familiaSelecionada.
     */
    private void configurarFontes() {
        comboFonteFamilia.setItems(FXCollections.observableArrayList(
                "Serif",
                "SansSerif",
                "Monospaced",
                "Arial",
                "Calibri",
                "Tahoma",
                "Verdana",
                "Times New Roman",
                "Courier New",
                "Consolas"));
        comboFonteFamilia.setValue("Serif");
    }

    /**
     * Loads the layout whose name matches the combo text, ignoring case.
     */
    private void carregarLayoutSalvo() {
        try {
            String destino = nomeLayoutSalvoSelecionado();
            // Blank means the text names no listed layout, so the label is left unchanged.
            if (destino.isBlank()) {
                atualizarTextoBotaoSalvar();
                return;
            }
            EtiquetaLayout layout = service.carregar(destino);
            // The label is resized before the old fields are cleared and the loaded ones added.
            // The loaded fields keep their stored positions, because
            // reposicionarCamposDentroDaEtiqueta ran before they existed.
            colunasEtiqueta = layout.getColunas();
            comboColunasEtiqueta.setValue(colunasEtiqueta);
            txLarguraEtiqueta.setText(numeroTexto(layout.getLarguraMm()));
            txAlturaEtiqueta.setText(numeroTexto(layout.getAlturaMm()));
            aplicarTamanhoEtiqueta();
            limparCampos();
            for (EtiquetaLayoutCampo campo : layout.getCampos()) {
                addCampo(campo);
            }
            atualizarTextoBotaoSalvar();
        } catch (Exception e) {
            colunasEtiqueta = 1;
            comboColunasEtiqueta.setValue(colunasEtiqueta);
            txLarguraEtiqueta.setText("100");
            txAlturaEtiqueta.setText("30");
            aplicarTamanhoEtiqueta();
            atualizarTextoBotaoSalvar();
        }
    }

    /**
     * Resets to a 100 x 30 mm one-column label with no fields and an empty name. initialize and a
     * successful deletion both use it.
     */
    private void novoLayoutEmBranco() {
        colunasEtiqueta = 1;
        comboColunasEtiqueta.setValue(colunasEtiqueta);
        txLarguraEtiqueta.setText("100");
        txAlturaEtiqueta.setText("30");
        aplicarTamanhoEtiqueta();
        limparCampos();
        // Null check on the combo before clearing the name.
        if (comboPersonalizado != null) {
            comboPersonalizado.setValue(null);
            comboPersonalizado.getEditor().clear();
            atualizarTextoBotaoSalvar();
        }
    }

    private void addCampo(String tipo, double x, double y, double largura, double altura, double fonte) {
        EtiquetaLayoutCampo campo = new EtiquetaLayoutCampo(tipo, x, y, largura, altura, fonte);
        addCampo(campo);
    }

    /**
     * Selects the new node, so the properties panel immediately shows the added or loaded field.
     */
    private void addCampo(EtiquetaLayoutCampo campo) {
        StackPane node = criarNoCampo(campo);
        campos.put(node, campo);
        areaEtiqueta.getChildren().add(node);
        alcaEtiqueta.toFront();
        selecionar(node);
    }

    /**
     * Builds the visible node for one field: content at child 0, a 9 px resize handle at child 1,
     * placed and sized from the model.
     */
    private StackPane criarNoCampo(EtiquetaLayoutCampo campo) {
        StackPane node = new StackPane();
        Node conteudo = criarConteudoCampo(campo);
        Region alca = new Region();
        alca.setPrefSize(9, 9);
        alca.setMaxSize(9, 9);
        // The handle stays hidden until selecionar shows it for the selected field.
        alca.setVisible(false);
        alca.setStyle("-fx-background-color: #1f2933; -fx-border-color: white;");
        StackPane.setAlignment(alca, Pos.BOTTOM_RIGHT);

        node.getChildren().addAll(conteudo, alca);
        node.setLayoutX(campo.getX());
        node.setLayoutY(campo.getY());
        node.setPrefSize(campo.getLargura(), campo.getAltura());
        node.setStyle("-fx-border-color: transparent; -fx-border-width: 1;");
        // Focus traversable so the Delete key reaches the node after a click calls requestFocus.
        node.setFocusTraversable(true);

        instalarMovimento(node);
        instalarRedimensionamento(node, alca);

        node.setOnMouseClicked(e -> {
            selecionar(node);
            node.requestFocus();
            // Double-clicking a logo field opens the image chooser. Other field types only get
            // selected.
            if (e.getClickCount() == 2 && "logo".equals(campo.getTipo())) {
                escolherLogo();
            }
            e.consume();
        });
        // Delete removes the selected field, which is this node, since the press that focused it
        // also selected it.
        node.setOnKeyPressed(e -> {
            if (e.getCode() == KeyCode.DELETE) {
                excluirCampoSelecionado();
                e.consume();
            }
        });
        return node;
    }

    /**
     * Dragging moves the node, keeping the grab point under the pointer, staying inside the label
     * and snapping to other fields.
     */
    private void instalarMovimento(StackPane node) {
        node.setOnMousePressed(e -> {
            selecionar(node);
            // Press point in the node's own coordinates. It is subtracted later, so the node does
            // not jump to put its corner under the pointer.
            node.getProperties().put("drag-x", e.getX());
            node.getProperties().put("drag-y", e.getY());
            limparGuiasAlinhamento();
            e.consume();
        });
        node.setOnMouseDragged(e -> {
            double dx = numeroProp(node, "drag-x");
            double dy = numeroProp(node, "drag-y");
            // sceneToLocal undoes the zoom scale, so the offsets and limits are all in unscaled
            // label pixels.
            Point2D ponto = areaEtiqueta.sceneToLocal(e.getSceneX(), e.getSceneY());
            double largura = larguraNo(node);
            double altura = alturaNo(node);
            double novoX = limitar(ponto.getX() - dx, 0, Math.max(0, areaEtiqueta.getWidth() - largura));
            double novoY = limitar(ponto.getY() - dy, 0, Math.max(0, areaEtiqueta.getHeight() - altura));
            // Both flags true means move mode: aplicarAlinhamento returns a snapped position, not
            // a size.
            Point2D alinhado = aplicarAlinhamento(node, novoX, novoY, largura, altura, true, true);
            novoX = alinhado.getX();
            novoY = alinhado.getY();
            node.setLayoutX(novoX);
            node.setLayoutY(novoY);
            // The model and the mm fields are updated live on every drag event, not only on
            // release.
            atualizarCampo(node);
            preencherPropriedades(node);
            e.consume();
        });
        node.setOnMouseReleased(e -> limparGuiasAlinhamento());
    }

    /**
     * Dragging the 9 px handle resizes the node from its fixed top-left corner.
     */
    private void instalarRedimensionamento(StackPane node, Region alca) {
        alca.setOnMousePressed(e -> {
            // Start values are stored on the handle's properties, so each drag event measures from
            // the press point.
            alca.getProperties().put("resize-start-x", e.getSceneX());
            alca.getProperties().put("resize-start-y", e.getSceneY());
            alca.getProperties().put("resize-start-w", larguraNo(node));
            alca.getProperties().put("resize-start-h", alturaNo(node));
            limparGuiasAlinhamento();
        });
        alca.setOnMouseDragged(e -> {
            double startX = numeroProp(alca, "resize-start-x");
            double startY = numeroProp(alca, "resize-start-y");
            double startW = numeroProp(alca, "resize-start-w");
            double startH = numeroProp(alca, "resize-start-h");
            // The size follows the pointer's scene movement divided by the zoom. Width stays
            // between 30 px and the room left to the label's right edge; height between 18 px and
            // the room to the bottom.
            double largura = limitar(startW + (e.getSceneX() - startX) / zoomEtiqueta, 30, Math.max(30, areaEtiqueta.getWidth() - node.getLayoutX()));
            double altura = limitar(startH + (e.getSceneY() - startY) / zoomEtiqueta, 18, Math.max(18, areaEtiqueta.getHeight() - node.getLayoutY()));
            // Both flags false means resize mode: the returned point holds the snapped width and
            // height, and x and y are unchanged.
            Point2D tamanhoAlinhado = aplicarAlinhamento(node, node.getLayoutX(), node.getLayoutY(), largura, altura, false, false);
            largura = tamanhoAlinhado.getX();
            altura = tamanhoAlinhado.getY();
            node.setPrefSize(largura, altura);
            atualizarCampo(node);
            EtiquetaLayoutCampo campo = campos.get(node);
            // The font is recomputed from the new height before the content is rebuilt. The
            // content box has a fixed size, so it must be recreated to follow the node.
            ajustarFonteAoTamanho(campo);
            atualizarEstilo(node, campo);
            preencherPropriedades(node);
            e.consume();
        });
        alca.setOnMouseReleased(e -> limparGuiasAlinhamento());
    }

    /**
     * Moves the highlight to node, or clears it when node is null, and keeps the panel and Delete
     * button in step.
     */
    private void selecionar(StackPane node) {
        if (selecionado != null) {
            // The previous selection gets its plain border back and its resize handle hidden.
            selecionado.setStyle("-fx-border-color: transparent; -fx-border-width: 1;");
            alcaCampo(selecionado).setVisible(false);
        }
        selecionado = node;
        // With nothing selected, only the wrap, auto-font, spacing and logo controls are reset and
        // disabled. X, Y, size and font fields keep their last text.
        if (selecionado == null) {
            lblSelecionado.setText("Nenhum campo selecionado");
            checkQuebrarLinha.setSelected(false);
            checkQuebrarLinha.setDisable(true);
            checkAjustarFonte.setSelected(false);
            checkAjustarFonte.setDisable(true);
            txEspacoLinha.setText("");
            txEspacoLinha.setDisable(true);
            atualizarControlesLogo(null);
            if (bExcluirCampo != null) {
                bExcluirCampo.setDisable(true);
            }
            return;
        }
        // The selected node is raised above other fields, then the label handle is raised above
        // it.
        selecionado.toFront();
        if (alcaEtiqueta != null) {
            alcaEtiqueta.toFront();
        }
        selecionado.setStyle("-fx-border-color: #1f2933; -fx-border-width: 1; -fx-border-style: segments(4, 3);");
        alcaCampo(selecionado).setVisible(true);
        if (bExcluirCampo != null) {
            bExcluirCampo.setDisable(false);
        }
        preencherPropriedades(selecionado);
    }

    /**
     * Fills the panel from the model, converting pixels to millimetres. Nodes not in campos are
     * ignored.
     */
    private void preencherPropriedades(StackPane node) {
        EtiquetaLayoutCampo campo = campos.get(node);
        if (campo == null) {
            return;
        }
        lblSelecionado.setText(rotulo(campo.getTipo()));
        txX.setText(numeroTexto(pxParaMm(campo.getX())));
        txY.setText(numeroTexto(pxParaMm(campo.getY())));
        txLargura.setText(numeroTexto(pxParaMm(campo.getLargura())));
        txAltura.setText(numeroTexto(pxParaMm(campo.getAltura())));
        txFonte.setText(numeroTexto(campo.getFonte()));
        comboFonteFamilia.setValue(familiaFonte(campo));
        checkNegrito.setSelected(campo.isNegrito());
        checkQuebrarLinha.setSelected(campo.isQuebrarLinha());
        // Wrapping, line spacing and auto-fit are disabled for barcode and logo fields, the types
        // these checks reject.
        checkQuebrarLinha.setDisable(!permiteQuebrarLinha(campo));
        checkAjustarFonte.setSelected(campo.isAjustarFonte());
        checkAjustarFonte.setDisable(!campoTextoRedimensionaFonte(campo));
        txEspacoLinha.setText(numeroTexto(campo.getEspacoLinha()));
        txEspacoLinha.setDisable(!permiteQuebrarLinha(campo));
        atualizarControlesLogo(campo);
    }

    /**
     * Writes panel values back to the selected field.
     */
    private void aplicarPropriedades() {
        if (selecionado == null) {
            return;
        }
        EtiquetaLayoutCampo campo = campos.get(selecionado);
        // Text that does not parse keeps the current value. Commas are accepted, so "12,5" mm
        // becomes 50 px.
        campo.setX(mmParaPx(numero(txX.getText(), pxParaMm(campo.getX()))));
        campo.setY(mmParaPx(numero(txY.getText(), pxParaMm(campo.getY()))));
        // Minimums of 30 x 18 px (7,5 x 4,5 mm), font 6 and line spacing 0. A typed width of 5
        // comes back as 7,5.
        campo.setLargura(Math.max(30, mmParaPx(numero(txLargura.getText(), pxParaMm(campo.getLargura())))));
        campo.setAltura(Math.max(18, mmParaPx(numero(txAltura.getText(), pxParaMm(campo.getAltura())))));
        campo.setFonte(Math.max(6, numero(txFonte.getText(), campo.getFonte())));
        campo.setFonteFamilia(familiaSelecionada());
        campo.setNegrito(checkNegrito.isSelected());
        // Wrap and auto-fit are stored false for types that do not allow them, whatever the check
        // boxes show.
        campo.setQuebrarLinha(permiteQuebrarLinha(campo) && checkQuebrarLinha.isSelected());
        campo.setAjustarFonte(campoTextoRedimensionaFonte(campo) && checkAjustarFonte.isSelected());
        campo.setEspacoLinha(Math.max(0, numero(txEspacoLinha.getText(), campo.getEspacoLinha())));
        // The node takes the model's position and size, its content is rebuilt, and the panel is
        // refilled so it shows the normalized values.
        selecionado.setLayoutX(campo.getX());
        selecionado.setLayoutY(campo.getY());
        selecionado.setPrefSize(campo.getLargura(), campo.getAltura());
        atualizarEstilo(selecionado, campo);
        preencherPropriedades(selecionado);
    }

    /**
     * Removes the selected field from the map and from the label, then clears the selection.
     */
    private void excluirCampoSelecionado() {
        if (selecionado == null) {
            return;
        }
        StackPane remover = selecionado;
        campos.remove(remover);
        areaEtiqueta.getChildren().remove(remover);
        selecionar(null);
        if (alcaEtiqueta != null) {
            alcaEtiqueta.toFront();
        }
    }

    /**
     * Lets the user pick an image for the selected field. It does nothing unless that field is a
     * logo.
     */
    private void escolherLogo() {
        if (selecionado == null) {
            return;
        }
        EtiquetaLayoutCampo campo = campos.get(selecionado);
        if (campo == null || !"logo".equals(campo.getTipo())) {
            return;
        }
        FileChooser chooser = new FileChooser();
        chooser.setTitle("Escolher logo da etiqueta");
        chooser.getExtensionFilters().setAll(
                new FileChooser.ExtensionFilter("Imagens", "*.png", "*.jpg", "*.jpeg", "*.bmp", "*.gif"),
                new FileChooser.ExtensionFilter("Todos os arquivos", "*.*"));
        // Starts in the current logo's folder when that folder still exists.
        File atual = caminhoComoArquivo(campo.getArquivoLogo());
        if (atual != null && atual.getParentFile() != null && atual.getParentFile().isDirectory()) {
            chooser.setInitialDirectory(atual.getParentFile());
        }
        // The dialog owner is the injected stage, otherwise the scene's window, otherwise none.
        Window dono = stage != null ? stage : areaEtiqueta.getScene() == null ? null : areaEtiqueta.getScene().getWindow();
        File escolhido = chooser.showOpenDialog(dono);
        // Cancelling the dialog leaves the current logo unchanged.
        if (escolhido == null) {
            return;
        }
        // Stores an absolute path, then rebuilds the content so the preview shows the new image.
        campo.setArquivoLogo(escolhido.getAbsolutePath());
        atualizarEstilo(selecionado, campo);
        preencherPropriedades(selecionado);
    }

    /**
     * Copies node layout position and preferred size into the model. Saving, overlap checks and
     * the panel all read the model, so every move or resize calls this.
     */
    private void atualizarCampo(StackPane node) {
        EtiquetaLayoutCampo campo = campos.get(node);
        if (campo == null) {
            return;
        }
        campo.setX(node.getLayoutX());
        campo.setY(node.getLayoutY());
        campo.setLargura(node.getPrefWidth());
        campo.setAltura(node.getPrefHeight());
    }

    /**
     * Ties font size to field height for text fields. A 30 px tall field gets font floor(30 ×
     * 0.82) = 24, or floor(30 × 0.42) = 12 when wrapping. The result is never below 6.
     */
    private void ajustarFonteAoTamanho(EtiquetaLayoutCampo campo) {
        if (campo == null || !campoTextoRedimensionaFonte(campo)) {
            return;
        }
        double fator = campo.isQuebrarLinha() ? 0.42 : 0.82;
        campo.setFonte(Math.max(6, Math.floor(campo.getAltura() * fator)));
    }

    /**
     * True for text fields only. Barcode and logo fields never auto-size their font.
     */
    private boolean campoTextoRedimensionaFonte(EtiquetaLayoutCampo campo) {
        return campo != null
                && !"codBarras".equals(campo.getTipo())
                && !"logo".equals(campo.getTipo());
    }

    /**
     * Builds a layout from the current label and fields and saves it under the typed name. Errors
     * are shown as an alert and keep the editor open.
     */
    private void salvarLayout() {
        try {
            // Normalizes the size fields first (at least 20 x 15 mm), so the values read next are
            // the clamped ones.
            aplicarTamanhoEtiqueta();
            EtiquetaLayout layout = new EtiquetaLayout();
            layout.setLarguraMm(numero(txLarguraEtiqueta.getText(), 100));
            layout.setAlturaMm(numero(txAlturaEtiqueta.getText(), 30));
            layout.setColunas(colunasEtiqueta);
            // Fields are passed in insertion order, with positions and sizes in editor pixels.
            campos.values().forEach(layout::addCampo);
            String destino = destinoSelecionado();
            service.salvar(layout, destino, FormatoEtiqueta.CONTINUO);
            atualizarPersonalizados(destino);
            Alerta.mostrarInfo(stage, mensagemLayoutSalvo(destino));
            // On success the callback receives the name and the stage closes.
            finalizarEdicao(destino);
        } catch (Exception e) {
            Alerta.mostrarAlerta(stage, "Erro ao salvar layout: " + e.getMessage());
        }
    }

    /**
     * Deletes the saved layout whose name matches the combo text, after confirmation.
     */
    private void excluirLayoutSalvo() {
        String nome = nomeLayoutSalvoSelecionado();
        if (nome.isBlank()) {
            Alerta.mostrarAlerta(stage, "Selecione uma etiqueta salva para excluir.");
            return;
        }
        if (!Alerta.confirmar(stage, "Deseja excluir a etiqueta \"" + nome + "\"?")) {
            return;
        }
        try {
            // A false result means nothing was deleted. The user is told and the list is reloaded
            // from the service.
            if (!service.excluirNomeado(nome)) {
                Alerta.mostrarAlerta(stage, "A etiqueta selecionada não foi encontrada.");
                configurarPersonalizados();
                return;
            }
            comboPersonalizado.getItems().remove(nome);
            novoLayoutEmBranco();
            Alerta.mostrarInfo(stage, "Etiqueta \"" + nome + "\" excluída.");
            // The callback receives null, since no layout remains selected.
            finalizarEdicao(null);
        } catch (Exception e) {
            Alerta.mostrarAlerta(stage, "Erro ao excluir etiqueta: " + e.getMessage());
        }
    }

    /**
     * Always the last step after a successful save or delete. The callback runs before the stage
     * closes.
     */
    private void finalizarEdicao(String nomeSelecionado) {
        if (aoAtualizarLayout != null) {
            aoAtualizarLayout.accept(nomeSelecionado);
        }
        if (stage != null) {
            stage.close();
        }
    }

    /**
     * Prefers the typed editor text, then the selected value, trimmed. Returns "" when both are
     * blank.
     */
    private String destinoSelecionado() {
        String valor = comboPersonalizado == null ? null : comboPersonalizado.getEditor().getText();
        if (valor == null || valor.isBlank()) {
            valor = comboPersonalizado == null ? null : comboPersonalizado.getValue();
        }
        if (valor == null || valor.isBlank()) {
            return "";
        }
        return valor.trim();
    }

    /**
     * Finds the listed name equal to the typed text, ignoring case and surrounding spaces, and
     * returns it as listed. Typing " etq1 " with "Etq1" listed returns "Etq1". Returns "" when
     * nothing matches.
     */
    private String nomeLayoutSalvoSelecionado() {
        String destino = destinoSelecionado();
        if (destino.isBlank() || comboPersonalizado == null || comboPersonalizado.getItems() == null) {
            return "";
        }
        return comboPersonalizado.getItems().stream()
                .filter(nome -> nome != null && nome.trim().equalsIgnoreCase(destino))
                .findFirst()
                .orElse("");
    }

    /**
     * After a save, selects the existing entry when the name was already listed (ignoring case).
     * Otherwise it appends the new name, so the list never gains a case-variant duplicate this
     * way.
     */
    private void atualizarPersonalizados(String destino) {
        String nomeExistente = nomeLayoutSalvoSelecionado();
        if (!nomeExistente.isBlank()) {
            comboPersonalizado.setValue(nomeExistente);
            atualizarTextoBotaoSalvar();
            return;
        }
        comboPersonalizado.getItems().add(destino);
        comboPersonalizado.setValue(destino);
        atualizarTextoBotaoSalvar();
    }

    /**
     * Labels the button "Alterar" when the typed name matches a saved layout and "Salvar"
     * otherwise. Delete is enabled only in the first case.
     */
    private void atualizarTextoBotaoSalvar() {
        if (bSalvar == null || comboPersonalizado == null) {
            return;
        }
        boolean salvoSelecionado = !nomeLayoutSalvoSelecionado().isBlank();
        bSalvar.setText(salvoSelecionado ? "Alterar" : "Salvar");
        if (bExcluirLayout != null) {
            bExcluirLayout.setDisable(!salvoSelecionado);
        }
    }

    /**
     * Chooses between two success messages depending on
     * EtiquetaLayoutService.ehPersonalizadoLegado for the saved name.
     */
    private String mensagemLayoutSalvo(String destino) {
        if (EtiquetaLayoutService.ehPersonalizadoLegado(destino)) {
            return "Layout salvo e Jasper " + destino + " gerado.";
        }
        return "Layout \"" + destino + "\" salvo no banco e Jasper gerado.";
    }

    /**
     * Reads the mm fields, falling back to 100 x 30 and enforcing at least 20 x 15 mm. A typed
     * width of "10" becomes 20 mm, i.e. 80 px.
     */
    private void aplicarTamanhoEtiqueta() {
        double largura = Math.max(20, numero(txLarguraEtiqueta.getText(), 100));
        double altura = Math.max(15, numero(txAlturaEtiqueta.getText(), 30));
        aplicarTamanhoEtiquetaPx(largura * PX_POR_MM, altura * PX_POR_MM);
    }

    /**
     * Fixes the label at exactly this size by setting min, pref and max alike. Every other size
     * change funnels through here.
     */
    private void aplicarTamanhoEtiquetaPx(double larguraPx, double alturaPx) {
        areaEtiqueta.setPrefSize(larguraPx, alturaPx);
        areaEtiqueta.setMinSize(larguraPx, alturaPx);
        areaEtiqueta.setMaxSize(larguraPx, alturaPx);
        // The mm fields are rewritten from pixels, so handle drags show the new size and typed
        // values appear normalized.
        txLarguraEtiqueta.setText(numeroTexto(larguraPx / PX_POR_MM));
        txAlturaEtiqueta.setText(numeroTexto(alturaPx / PX_POR_MM));
        // Fields that would stick out are pushed back inside before the grid and zoom are redrawn.
        reposicionarCamposDentroDaEtiqueta();
        if (alcaEtiqueta != null) {
            posicionarAlcaEtiqueta();
            alcaEtiqueta.toFront();
        }
        atualizarTituloEtiqueta(larguraPx / PX_POR_MM,
                larguraEditavelMm(larguraPx / PX_POR_MM),
                alturaPx / PX_POR_MM);
        desenharGuiaEtiqueta(larguraPx, alturaPx);
        // Automatic zoom refits to the new size. A fixed zoom is reapplied so the desk area grows
        // or shrinks with the label.
        if (zoomAutomatico) {
            ajustarZoomAutomatico();
        } else {
            aplicarZoom();
        }
    }

    /**
     * A null combo value counts as one column. Resizing redraws the dividers and the title.
     */
    private void aplicarColunasSelecionadas() {
        Integer valor = comboColunasEtiqueta.getValue();
        colunasEtiqueta = valor == null ? 1 : valor;
        aplicarTamanhoEtiqueta();
    }

    /**
     * Width of one column, e.g. 100 mm over 3 columns is 33,3 mm.
     */
    private double larguraEditavelMm(double larguraTotalMm) {
        return larguraTotalMm / colunasEtiqueta;
    }

    /**
     * The editable width is added only for more than one column, e.g. "Etiqueta 100 x 30 mm
     * Editando 33,3 x 30 mm".
     */
    private void atualizarTituloEtiqueta(double larguraTotalMm, double larguraEditavelMm, double alturaMm) {
        if (lblTituloEtiqueta == null) {
            return;
        }
        String texto = "Etiqueta " + numeroTexto(larguraTotalMm) + " x " + numeroTexto(alturaMm) + " mm";
        if (colunasEtiqueta > 1) {
            texto += "  Editando " + numeroTexto(larguraEditavelMm) + " x " + numeroTexto(alturaMm) + " mm";
        }
        lblTituloEtiqueta.setText(texto);
    }

    /**
     * "Ajustar" turns automatic fitting on. Any other entry turns it off and applies the parsed
     * percent.
     */
    private void aplicarZoomSelecionado() {
        String valor = comboZoomEtiqueta.getValue();
        zoomAutomatico = ZOOM_AJUSTAR.equals(valor);
        if (zoomAutomatico) {
            ajustarZoomAutomatico();
            return;
        }
        zoomEtiqueta = zoom(valor);
        aplicarZoom();
    }

    /**
     * Only Ctrl+wheel zooms, in steps of 0.10 within 0.25–20. This leaves automatic mode and shows
     * the new percent in the combo.
     */
    private void aplicarZoomComMouse(ScrollEvent evento) {
        if (!evento.isControlDown()) {
            return;
        }
        zoomAutomatico = false;
        double passo = evento.getDeltaY() > 0 ? 0.10 : -0.10;
        zoomEtiqueta = limitar(zoomEtiqueta + passo, ZOOM_MIN, ZOOM_MAX);
        comboZoomEtiqueta.setValue(percentualZoom());
        aplicarZoom();
        evento.consume();
    }

    /**
     * Fits the label inside the viewport less 150 px (at least 220 px) in each direction, taking
     * the smaller ratio. In an 800 x 600 viewport, a 400 x 120 px label gets min(650/400, 450/120)
     * = 1.625.
     */
    private void ajustarZoomAutomatico() {
        if (!zoomAutomatico || areaEtiqueta == null || scrollArea == null) {
            return;
        }
        Bounds viewport = scrollArea.getViewportBounds();
        double larguraDisponivel = Math.max(220, viewport.getWidth() - 150);
        double alturaDisponivel = Math.max(220, viewport.getHeight() - 150);
        double larguraEtiqueta = Math.max(1, areaEtiqueta.getPrefWidth());
        double alturaEtiqueta = Math.max(1, areaEtiqueta.getPrefHeight());
        zoomEtiqueta = limitar(Math.min(
                larguraDisponivel / larguraEtiqueta,
                alturaDisponivel / alturaEtiqueta),
                ZOOM_MIN,
                ZOOM_MAX);
        aplicarZoom();
    }

    /**
     * Scaling does not change layout bounds, so the surrounding desk area gets a minimum size of
     * the scaled label plus 120 px, at least 680 x 520. That keeps the scaled label reachable by
     * scrolling.
     */
    private void aplicarZoom() {
        if (areaEtiqueta == null) {
            return;
        }
        areaEtiqueta.setScaleX(zoomEtiqueta);
        areaEtiqueta.setScaleY(zoomEtiqueta);
        if (areaMesa != null) {
            areaMesa.setMinSize(
                    Math.max(680, areaEtiqueta.getPrefWidth() * zoomEtiqueta + 120),
                    Math.max(520, areaEtiqueta.getPrefHeight() * zoomEtiqueta + 120));
        }
    }

    /**
     * "150%" gives 1.5. Blank gives 1.0, and unparsable text counts as 100%. The result is clamped
     * to the zoom range.
     */
    private double zoom(String valor) {
        if (valor == null || valor.isBlank()) {
            return 1.0;
        }
        return limitar(numero(valor.replace("%", ""), 100) / 100.0, ZOOM_MIN, ZOOM_MAX);
    }

    /**
     * Rounded whole percent, e.g. 1.625 becomes "163%".
     */
    private String percentualZoom() {
        return String.valueOf((int) Math.round(zoomEtiqueta * 100)) + "%";
    }

    /**
     * Redraws the guide layer from scratch, so repeated resizes do not stack old lines.
     */
    private void desenharGuiaEtiqueta(double larguraPx, double alturaPx) {
        if (camadaGuia == null) {
            return;
        }
        camadaGuia.getChildren().clear();
        camadaGuia.setPrefSize(larguraPx, alturaPx);
        camadaGuia.setMinSize(larguraPx, alturaPx);
        camadaGuia.setMaxSize(larguraPx, alturaPx);

        javafx.scene.shape.Rectangle fundo = new javafx.scene.shape.Rectangle(0, 0, larguraPx, alturaPx);
        fundo.setFill(Color.WHITE);
        camadaGuia.getChildren().add(fundo);

        // Lines every 20 px (5 mm), drawn darker and thicker every 40 px (10 mm).
        double passoMenor = 20.0;
        double passoMaior = 40.0;
        for (double x = passoMenor; x < larguraPx; x += passoMenor) {
            Line linha = new Line(x, 0, x, alturaPx);
            linha.setStroke(corGrade(x, passoMaior));
            linha.setStrokeWidth(ehMultiplo(x, passoMaior) ? 0.7 : 0.35);
            camadaGuia.getChildren().add(linha);
        }
        for (double y = passoMenor; y < alturaPx; y += passoMenor) {
            Line linha = new Line(0, y, larguraPx, y);
            linha.setStroke(corGrade(y, passoMaior));
            linha.setStrokeWidth(ehMultiplo(y, passoMaior) ? 0.7 : 0.35);
            camadaGuia.getChildren().add(linha);
        }
        // Dashed dividers at each column boundary, e.g. at 133.3 px and 266.7 px for 3 columns on
        // 400 px.
        if (colunasEtiqueta > 1) {
            double larguraColuna = larguraPx / colunasEtiqueta;
            for (int i = 1; i < colunasEtiqueta; i++) {
                double x = larguraColuna * i;
                Line divisoria = new Line(x, 0, x, alturaPx);
                divisoria.setStroke(Color.web("#2f6fbd"));
                divisoria.setStrokeWidth(1.2);
                divisoria.getStrokeDashArray().setAll(8.0, 5.0);
                camadaGuia.getChildren().add(divisoria);
            }
        }

        // Margin is 8 px, or 8% of the shorter side when that is smaller. A 400 x 120 px label
        // gets 8, an 80 x 60 px label gets 4.8.
        double margem = Math.min(8, Math.min(larguraPx, alturaPx) * 0.08);
        javafx.scene.shape.Rectangle areaImprimivel = new javafx.scene.shape.Rectangle(
                margem,
                margem,
                Math.max(0, larguraPx - margem * 2),
                Math.max(0, alturaPx - margem * 2));
        areaImprimivel.setFill(Color.TRANSPARENT);
        areaImprimivel.setStroke(Color.web("#9aa7b2"));
        areaImprimivel.setStrokeWidth(0.8);
        areaImprimivel.getStrokeDashArray().setAll(5.0, 4.0);
        camadaGuia.getChildren().add(areaImprimivel);
    }

    /**
     * Clamps every field so it lies inside the label's preferred size, writes the result back to
     * the model, and refreshes the panel for the selection.
     */
    private void reposicionarCamposDentroDaEtiqueta() {
        for (StackPane node : campos.keySet()) {
            double x = limitar(node.getLayoutX(), 0, Math.max(0, areaEtiqueta.getPrefWidth() - node.getPrefWidth()));
            double y = limitar(node.getLayoutY(), 0, Math.max(0, areaEtiqueta.getPrefHeight() - node.getPrefHeight()));
            node.setLayoutX(x);
            node.setLayoutY(y);
            atualizarCampo(node);
        }
        if (selecionado != null) {
            preencherPropriedades(selecionado);
        }
    }

    /**
     * Snaps a dragged or resized field to the other fields within TOLERANCIA_ALINHAMENTO and shows
     * the matching dashed guide. With moverX and moverY both true, it returns the snapped
     * top-left. With both false, it snaps the right and bottom edges and returns the new width and
     * height.
     */
    private Point2D aplicarAlinhamento(StackPane atual,
                                       double x,
                                       double y,
                                       double largura,
                                       double altura,
                                       boolean moverX,
                                       boolean moverY) {
        limparGuiasAlinhamento();
        double novoX = x;
        double novoY = y;
        double novaLargura = largura;
        double novaAltura = altura;
        Double guiaX = null;
        Double guiaY = null;
        // Best distances start above the tolerance, so the first candidate within 3 px always
        // wins. Later candidates replace it only when strictly closer.
        double melhorX = TOLERANCIA_ALINHAMENTO + 1;
        double melhorY = TOLERANCIA_ALINHAMENTO + 1;

        for (StackPane outro : campos.keySet()) {
            if (outro == atual) {
                continue;
            }
            double ox = outro.getLayoutX();
            double oy = outro.getLayoutY();
            double ow = larguraNo(outro);
            double oh = alturaNo(outro);
            // Candidates on each axis are the other field's start, centre and end.
            double[] alvosX = {ox, ox + ow / 2.0, ox + ow};
            double[] alvosY = {oy, oy + oh / 2.0, oy + oh};

            if (moverX) {
                // Each of the moving field's left edge, centre and right edge is tried against
                // each candidate, and the offset keeps the snapped point exact. A field at x 97
                // with width 130 next to another at x 100 snaps to x 100; its centre (162) is also
                // 3 px from the other's centre (165) but is not strictly closer.
                double[] pontosX = {x, x + largura / 2.0, x + largura};
                double[] offsetsX = {0, largura / 2.0, largura};
                for (int i = 0; i < pontosX.length; i++) {
                    for (double alvo : alvosX) {
                        double distancia = Math.abs(alvo - pontosX[i]);
                        if (distancia < melhorX && distancia <= TOLERANCIA_ALINHAMENTO) {
                            melhorX = distancia;
                            novoX = alvo - offsetsX[i];
                            guiaX = alvo;
                        }
                    }
                }
            } else if (!moverY) {
                double direita = x + largura;
                for (double alvo : alvosX) {
                    double distancia = Math.abs(alvo - direita);
                    if (distancia < melhorX && distancia <= TOLERANCIA_ALINHAMENTO) {
                        melhorX = distancia;
                        novaLargura = Math.max(30, alvo - x);
                        guiaX = alvo;
                    }
                }
            }

            if (moverY) {
                double[] pontosY = {y, y + altura / 2.0, y + altura};
                double[] offsetsY = {0, altura / 2.0, altura};
                for (int i = 0; i < pontosY.length; i++) {
                    for (double alvo : alvosY) {
                        double distancia = Math.abs(alvo - pontosY[i]);
                        if (distancia < melhorY && distancia <= TOLERANCIA_ALINHAMENTO) {
                            melhorY = distancia;
                            novoY = alvo - offsetsY[i];
                            guiaY = alvo;
                        }
                    }
                }
            } else if (!moverX) {
                // Resize mode on this axis: only the bottom edge snaps, and height is kept at 18
                // px or more.
                double baixo = y + altura;
                for (double alvo : alvosY) {
                    double distancia = Math.abs(alvo - baixo);
                    if (distancia < melhorY && distancia <= TOLERANCIA_ALINHAMENTO) {
                        melhorY = distancia;
                        novaAltura = Math.max(18, alvo - y);
                        guiaY = alvo;
                    }
                }
            }
        }

        // Resize results are clamped to the room left to the right and bottom of the fixed corner,
        // with minimums of 30 x 18.
        if (!moverX && !moverY) {
            novaLargura = limitar(novaLargura, 30, Math.max(30, areaEtiqueta.getWidth() - x));
            novaAltura = limitar(novaAltura, 18, Math.max(18, areaEtiqueta.getHeight() - y));
            mostrarGuiasAlinhamento(guiaX, guiaY);
            return new Point2D(novaLargura, novaAltura);
        }

        // Move results are clamped so the whole field stays inside the label.
        novoX = limitar(novoX, 0, Math.max(0, areaEtiqueta.getWidth() - largura));
        novoY = limitar(novoY, 0, Math.max(0, areaEtiqueta.getHeight() - altura));
        mostrarGuiasAlinhamento(guiaX, guiaY);
        return new Point2D(novoX, novoY);
    }

    /**
     * Prefers the preferred width, falls back to the laid-out width, and never returns less than
     * 1.
     */
    private double larguraNo(StackPane node) {
        return Math.max(1, node.getPrefWidth() > 0 ? node.getPrefWidth() : node.getWidth());
    }

    private double alturaNo(StackPane node) {
        return Math.max(1, node.getPrefHeight() > 0 ? node.getPrefHeight() : node.getHeight());
    }

    /**
     * Shows the vertical guide at x and the horizontal guide at y across the full label. A null
     * argument leaves that guide as limparGuiasAlinhamento left it, i.e. hidden.
     */
    private void mostrarGuiasAlinhamento(Double x, Double y) {
        if (x != null && guiaAlinhamentoVertical != null) {
            guiaAlinhamentoVertical.setStartX(x);
            guiaAlinhamentoVertical.setEndX(x);
            guiaAlinhamentoVertical.setStartY(0);
            guiaAlinhamentoVertical.setEndY(areaEtiqueta.getHeight());
            guiaAlinhamentoVertical.setVisible(true);
            guiaAlinhamentoVertical.toFront();
        }
        if (y != null && guiaAlinhamentoHorizontal != null) {
            guiaAlinhamentoHorizontal.setStartX(0);
            guiaAlinhamentoHorizontal.setEndX(areaEtiqueta.getWidth());
            guiaAlinhamentoHorizontal.setStartY(y);
            guiaAlinhamentoHorizontal.setEndY(y);
            guiaAlinhamentoHorizontal.setVisible(true);
            guiaAlinhamentoHorizontal.toFront();
        }
        if (alcaEtiqueta != null) {
            alcaEtiqueta.toFront();
        }
    }

    /**
     * Hides both guides. Every press, drop, release and snap pass calls this, so guides show only
     * during an active snap.
     */
    private void limparGuiasAlinhamento() {
        if (guiaAlinhamentoVertical != null) {
            guiaAlinhamentoVertical.setVisible(false);
        }
        if (guiaAlinhamentoHorizontal != null) {
            guiaAlinhamentoHorizontal.setVisible(false);
        }
    }

    /**
     * Removes every field node from the label and the map, then clears the selection. The grid,
     * handle and guides stay.
     */
    private void limparCampos() {
        areaEtiqueta.getChildren().removeAll(campos.keySet());
        campos.clear();
        limparGuiasAlinhamento();
        selecionar(null);
        if (alcaEtiqueta != null) {
            alcaEtiqueta.toFront();
        }
    }

    /**
     * Shows the logo button and file name only for logo fields. Unmanaged controls take no space
     * in the panel when hidden.
     */
    private void atualizarControlesLogo(EtiquetaLayoutCampo campo) {
        boolean logo = campo != null && "logo".equals(campo.getTipo());
        bEscolherLogo.setDisable(!logo);
        bEscolherLogo.setVisible(logo);
        bEscolherLogo.setManaged(logo);
        lblArquivoLogo.setVisible(logo);
        lblArquivoLogo.setManaged(logo);
        lblArquivoLogo.setText(logo ? nomeArquivo(campo.getArquivoLogo()) : "");
    }

    /**
     * Null or blank paths give null, which escolherLogo treats as having no starting folder.
     */
    private File caminhoComoArquivo(String caminho) {
        if (caminho == null || caminho.isBlank()) {
            return null;
        }
        return new File(caminho);
    }

    /**
     * Returns an absolute, normalized path. A null or blank path, or one Path.of rejects, gives
     * null.
     */
    private Path caminhoLogo(String caminho) {
        try {
            return caminho == null || caminho.isBlank() ? null : Path.of(caminho).toAbsolutePath().normalize();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Shows just the file name, the whole path when there is no name part (a root), or "Nenhuma
     * logo escolhida" when there is no usable path.
     */
    private String nomeArquivo(String caminho) {
        Path path = caminhoLogo(caminho);
        if (path == null) {
            return "Nenhuma logo escolhida";
        }
        Path nome = path.getFileName();
        return nome == null ? path.toString() : nome.toString();
    }

    /**
     * Rebuilds only child 0, so the resize handle at child 1 and its handlers survive.
     */
    private void atualizarEstilo(StackPane node, EtiquetaLayoutCampo campo) {
        node.getChildren().set(0, criarConteudoCampo(campo));
    }

    /**
     * Chooses the renderer by tipo. Every tipo other than barcode and logo is drawn as text.
     */
    private Node criarConteudoCampo(EtiquetaLayoutCampo campo) {
        if ("codBarras".equals(campo.getTipo())) {
            return criarCodigoBarras(campo);
        }
        if ("logo".equals(campo.getTipo())) {
            return criarLogo(campo);
        }
        return criarTextoCampo(campo);
    }

    /**
     * Builds a fixed-size box with the field's preview text, aligned and styled per type.
     */
    private Node criarTextoCampo(EtiquetaLayoutCampo campo) {
        double largura = Math.max(1, campo.getLargura());
        double altura = Math.max(1, campo.getAltura());
        StackPane box = new StackPane();
        box.setPrefSize(largura, altura);
        box.setMinSize(largura, altura);
        box.setMaxSize(largura, altura);
        box.setAlignment(alinhamentoCampo(campo.getTipo()));
        // The clip hides text that overflows the field instead of letting it spill over
        // neighbours.
        box.setClip(new javafx.scene.shape.Rectangle(largura, altura));
        box.setStyle(estiloCampo(campo));

        String valor = rotulo(campo.getTipo());
        Text texto = new Text(valor);
        texto.setBoundsType(TextBoundsType.VISUAL);
        texto.setTextAlignment(textoAlinhamento(campo.getTipo()));
        // A wrapping width of 0 means no wrapping, so unwrapped text is one line that the clip may
        // cut.
        texto.setWrappingWidth(campo.isQuebrarLinha() ? largura : 0);
        texto.setLineSpacing(campo.getEspacoLinha());
        texto.setFont(fonteCampo(campo, fontePreview(campo, valor, largura, altura)));
        texto.setFill(Color.web("#111111"));
        StackPane.setAlignment(texto, alinhamentoCampo(campo.getTipo()));
        box.getChildren().add(texto);
        return box;
    }

    /**
     * With auto-fit on, shrinks the font in 0.5 steps until the text fits or the floor is reached.
     * The floor is 6, or the stored size when it is between 4 and 6, or 4 when it is lower. Font
     * 12 text that first fits at 9.5 stops there.
     */
    private double fontePreview(EtiquetaLayoutCampo campo, String valor, double largura, double altura) {
        if (!campo.isAjustarFonte() || !campoTextoRedimensionaFonte(campo)) {
            return campo.getFonte();
        }
        double tamanho = campo.getFonte();
        double minimo = Math.min(6.0, Math.max(4.0, tamanho));
        while (tamanho > minimo && !textoCabeNoCampo(campo, valor, largura, altura, tamanho)) {
            tamanho -= 0.5;
        }
        return Math.max(minimo, tamanho);
    }

    /**
     * Measures the text with the same wrap, spacing and font it would be drawn with. It fits when
     * its visual bounds are no larger than the field.
     */
    private boolean textoCabeNoCampo(EtiquetaLayoutCampo campo,
                                     String valor,
                                     double largura,
                                     double altura,
                                     double tamanhoFonte) {
        Text teste = new Text(valor);
        teste.setBoundsType(TextBoundsType.VISUAL);
        teste.setTextAlignment(textoAlinhamento(campo.getTipo()));
        teste.setWrappingWidth(campo.isQuebrarLinha() ? largura : 0);
        teste.setLineSpacing(campo.getEspacoLinha());
        teste.setFont(fonteCampo(campo, tamanhoFonte));
        javafx.geometry.Bounds bounds = teste.getLayoutBounds();
        return bounds.getWidth() <= largura && bounds.getHeight() <= altura;
    }

    /**
     * Shows the chosen image scaled to fit the field less 6 px (at least 8 px), keeping its aspect
     * ratio. Without a readable path, a "LOGO" label is shown instead.
     */
    private Node criarLogo(EtiquetaLayoutCampo campo) {
        StackPane box = new StackPane();
        box.setMaxSize(Double.MAX_VALUE, Double.MAX_VALUE);
        box.setStyle(estiloCampo(campo));

        Path caminho = caminhoLogo(campo.getArquivoLogo());
        if (caminho != null && Files.exists(caminho)) {
            // The second Image argument false loads the image in the foreground, so it is ready
            // before the node is shown.
            ImageView logo = new ImageView(new Image(caminho.toUri().toString(), false));
            logo.setPreserveRatio(true);
            logo.setSmooth(true);
            logo.setFitWidth(Math.max(8, campo.getLargura() - 6));
            logo.setFitHeight(Math.max(8, campo.getAltura() - 6));
            box.getChildren().add(logo);
            return box;
        }

        Label texto = new Label("LOGO");
        texto.setAlignment(Pos.CENTER);
        texto.setMaxSize(Double.MAX_VALUE, Double.MAX_VALUE);
        // The fallback label uses the field's family and bold setting, with a font of at least 7.
        texto.setFont(Font.font(familiaFonte(campo), campo.isNegrito() ? FontWeight.BOLD : FontWeight.NORMAL, Math.max(7, campo.getFonte())));
        texto.setStyle("-fx-text-fill: #111111;");
        box.getChildren().add(texto);
        return box;
    }

    /**
     * Draws a bar pattern over a centred number line, both filling the field width.
     */
    private Node criarCodigoBarras(EtiquetaLayoutCampo campo) {
        Pane box = new Pane();
        double largura = Math.max(1, campo.getLargura());
        double altura = Math.max(1, campo.getAltura());
        // Number font is between 6 and the field's font, capped at 22% of height. The number band
        // is at least font + 2 and 18% of height but at most 34%. For a 30 px field with font 12:
        // font 6.6, band 8.6, bars 21.4 px.
        double fonteNumero = Math.max(6, Math.min(campo.getFonte(), altura * 0.22));
        double alturaNumero = Math.min(Math.max(fonteNumero + 2, altura * 0.18), altura * 0.34);
        double alturaBarras = Math.max(4, altura - alturaNumero);
        box.setPrefSize(largura, altura);
        box.setMinSize(largura, altura);
        box.setMaxSize(largura, altura);
        box.setStyle("-fx-background-color: transparent; -fx-padding: 0;");

        Pane barras = new Pane();
        barras.setLayoutX(0);
        barras.setLayoutY(0);
        barras.setPrefSize(largura, alturaBarras);
        barras.setMinSize(largura, alturaBarras);
        barras.setMaxSize(largura, alturaBarras);
        // The same digit string feeds both the bars and the number line below them.
        desenharBarras(barras, "000000103152", largura, alturaBarras);

        Label numero = new Label("000000103152");
        numero.setAlignment(Pos.CENTER);
        numero.setLayoutX(0);
        numero.setLayoutY(alturaBarras);
        numero.setPrefSize(largura, alturaNumero);
        numero.setMinSize(largura, alturaNumero);
        numero.setMaxSize(largura, alturaNumero);
        numero.setFont(Font.font(familiaFonte(campo), campo.isNegrito() ? FontWeight.BOLD : FontWeight.NORMAL, fonteNumero));
        numero.setStyle("-fx-text-fill: black; -fx-padding: 0;");

        box.getChildren().addAll(barras, numero);
        return box;
    }

    /**
     * Splits the width evenly over the pattern's modules and draws a full-height black bar for
     * each '1'. Bars are at least 0.8 px wide even when modules are narrower.
     */
    private void desenharBarras(Pane pane, String codigo, double largura, double altura) {
        pane.getChildren().clear();
        String padrao = padraoCodigoBarras(codigo);
        double totalUnidades = padrao.length();
        double unidade = largura / totalUnidades;
        double x = 0;
        for (int i = 0; i < padrao.length(); i++) {
            if (padrao.charAt(i) == '1') {
                Rectangle barra = new Rectangle(x, 0, Math.max(0.8, unidade), altura);
                barra.setFill(Color.BLACK);
                pane.getChildren().add(barra);
            }
            x += unidade;
        }
    }

    /**
     * Builds a module string framed by "101" at both ends. Each digit adds a bar of 1 + d%3
     * modules, one gap, a bar of 1 + (d+1)%2 and a gap of 1 + d%2. Digit 0 adds "10110" and digit
     * 1 adds "110100". A non-digit uses its index instead.
     */
    private String padraoCodigoBarras(String codigo) {
        StringBuilder padrao = new StringBuilder("101");
        for (int i = 0; i < codigo.length(); i++) {
            int digito = Character.isDigit(codigo.charAt(i)) ? Character.digit(codigo.charAt(i), 10) : i;
            int larguraA = 1 + (digito % 3);
            int larguraB = 1 + ((digito + 1) % 2);
            repetir(padrao, '1', larguraA);
            repetir(padrao, '0', 1);
            repetir(padrao, '1', larguraB);
            repetir(padrao, '0', 1 + (digito % 2));
        }
        padrao.append("101");
        return padrao.toString();
    }

    /**
     * Appends c to sb the given number of times. Zero or negative counts append nothing.
     */
    private void repetir(StringBuilder sb, char c, int vezes) {
        for (int i = 0; i < vezes; i++) {
            sb.append(c);
        }
    }

    /**
     * Inline CSS for the content box by type. Logo boxes get a dashed grey border; the others are
     * transparent.
     */
    private String estiloCampo(EtiquetaLayoutCampo campo) {
        String base = "-fx-padding: 0;";
        if ("codBarras".equals(campo.getTipo())) {
            return base + " -fx-background-color: transparent; -fx-text-fill: black; -fx-font-family: 'Consolas'; -fx-font-weight: bold;";
        }
        if ("logo".equals(campo.getTipo())) {
            return base + " -fx-background-color: transparent; -fx-border-color: #9aa7b2; -fx-border-style: segments(4, 3); -fx-alignment: center;";
        }
        return base + " -fx-background-color: transparent; -fx-text-fill: #111111;";
    }

    /**
     * Builds the font from the field's family and bold flag at the given size; preview and fit
     * measurement both use it.
     */
    private Font fonteCampo(EtiquetaLayoutCampo campo, double tamanhoFonte) {
        return Font.font(familiaFonte(campo), campo.isNegrito() ? FontWeight.BOLD : FontWeight.NORMAL, tamanhoFonte);
    }

    /**
     * Falls back to "Serif" when the field has no family or a blank one.
     */
    private String familiaFonte(EtiquetaLayoutCampo campo) {
        if (campo == null || campo.getFonteFamilia() == null || campo.getFonteFamilia().isBlank()) {
            return "Serif";
        }
        return campo.getFonteFamilia();
    }

    /**
     * Reads typed text from the combo editor first, so family names not in the list are accepted,
     * then the selected value, then "Serif".
     */
    private String familiaSelecionada() {
        String valor = comboFonteFamilia.getEditor().getText();
        if (valor == null || valor.isBlank()) {
            valor = comboFonteFamilia.getValue();
        }
        return valor == null || valor.isBlank() ? "Serif" : valor.trim();
    }

    /**
     * Same test as campoTextoRedimensionaFonte: wrapping and line spacing apply only to text
     * fields.
     */
    private boolean permiteQuebrarLinha(EtiquetaLayoutCampo campo) {
        return campo != null && !"codBarras".equals(campo.getTipo()) && !"logo".equals(campo.getTipo());
    }

    /**
     * Barcode, logo and both price types are centred in their box; the rest sit left and
     * vertically centred.
     */
    private Pos alinhamentoCampo(String tipo) {
        if ("codBarras".equals(tipo) || "logo".equals(tipo) || "preco".equals(tipo) || "precoAp".equals(tipo)) {
            return Pos.CENTER;
        }
        return Pos.CENTER_LEFT;
    }

    /**
     * Matches alinhamentoCampo for multi-line text, so wrapped price lines are centred too.
     */
    private TextAlignment textoAlinhamento(String tipo) {
        if ("preco".equals(tipo) || "precoAp".equals(tipo) || "codBarras".equals(tipo) || "logo".equals(tipo)) {
            return TextAlignment.CENTER;
        }
        return TextAlignment.LEFT;
    }

    /**
     * Fixed preview text per tipo. An unknown tipo shows the tipo string itself, and a null tipo
     * makes the switch throw NullPointerException.
     */
    private String rotulo(String tipo) {
        return switch (tipo) {
            case "produto" -> "ABRACADEIRA 11X13 0022";
            case "codProduto" -> "D03/24";
            case "codBarras" -> "|||| ||| || ||||| |||\n000000103152";
            case "caracteristica" -> "CARACTERISTICA";
            case "unidComercial" -> "UN";
            case "preco" -> "R$ 3,00";
            case "precoAp" -> "R$ 3,00";
            case "dataImpressao" -> "27/07/2026";
            case "validade" -> "26/08/2026";
            case "logo" -> "LOGO";
            default -> tipo;
        };
    }

    /**
     * Relies on criarNoCampo adding the handle as child 1.
     */
    private Region alcaCampo(StackPane node) {
        return (Region) node.getChildren().get(1);
    }

    /**
     * Darker colour for lines on the 40 px major steps, lighter for the others.
     */
    private Color corGrade(double valor, double passoMaior) {
        return ehMultiplo(valor, passoMaior) ? Color.web("#d2dae2") : Color.web("#edf1f5");
    }

    /**
     * Compares the quotient to its nearest integer within 0.01, so small errors from repeated x +=
     * 20 still count as multiples.
     */
    private boolean ehMultiplo(double valor, double divisor) {
        return Math.abs((valor / divisor) - Math.rint(valor / divisor)) < 0.01;
    }

    /**
     * Reads a number stored in node properties by a press handler. A missing key gives 0.
     */
    private double numeroProp(StackPane node, String nome) {
        Object valor = node.getProperties().get(nome);
        return valor instanceof Number ? ((Number) valor).doubleValue() : 0;
    }

    private double numeroProp(Region node, String nome) {
        Object valor = node.getProperties().get(nome);
        return valor instanceof Number ? ((Number) valor).doubleValue() : 0;
    }

    /**
     * Accepts either comma or dot decimals. Null, blank or unparsable text returns the fallback,
     * since the catch also covers a null text.
     */
    private static double numero(String texto, double padrao) {
        try {
            return Double.parseDouble(texto.replace(",", ".").trim());
        } catch (Exception e) {
            return padrao;
        }
    }

    /**
     * Clamps value into [minimo, maximo]. When minimo exceeds maximo, the result is minimo.
     */
    private static double limitar(double valor, double minimo, double maximo) {
        return Math.max(minimo, Math.min(maximo, valor));
    }

    /**
     * Pixel-to-mm conversion, e.g. 130 px is 32.5 mm.
     */
    private static double pxParaMm(double valorPx) {
        return valorPx / PX_POR_MM;
    }

    private static double mmParaPx(double valorMm) {
        return valorMm * PX_POR_MM;
    }

    /**
     * Whole numbers print without decimals ("25"). Others print rounded to one decimal with a
     * comma ("32,5"), which numero reads back.
     */
    private static String numeroTexto(double valor) {
        if (valor == Math.rint(valor)) {
            return String.valueOf((int) valor);
        }
        return String.format(Locale.ROOT, "%.1f", valor).replace('.', ',');
    }
}
