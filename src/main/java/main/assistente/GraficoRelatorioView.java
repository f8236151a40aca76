/*
 * Turns the assistant's structured charts into JavaFX views. painel converts an Assistente.Grafico
 * into a titled panel with a line or bar chart, per-series captions, an optional legend and an
 * optional billing comparison. tabela shows the same points as table rows built by linhas. criar
 * wraps a panel with buttons to enlarge it, view its data or save it as an image; each action
 * first runs the caller's verificar check. Secondary windows go through abrir, which sizes them to
 * the screen, copies the origin's stylesheets and installs responsive scaling that is removed when
 * the window is hidden.
 */
package main.assistente;

import norvotor.ui.responsivo.AlraRem;
import norvotor.ui.responsivo.AlraResponsivo;
import norvotor.ui.util.Tema;

import assistente.contrato.Assistente;
import assistente.contrato.DadosGrafico;

import java.math.BigDecimal;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.function.Consumer;

import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.beans.value.ChangeListener;
import javafx.collections.ObservableList;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.geometry.Rectangle2D;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.chart.BarChart;
import javafx.scene.chart.CategoryAxis;
import javafx.scene.chart.LineChart;
import javafx.scene.chart.NumberAxis;
import javafx.scene.chart.XYChart;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;
import javafx.stage.Modality;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.stage.WindowEvent;
import javafx.util.Duration;
import javafx.util.StringConverter;

/** Renderização de gráficos estruturados do assistente. */
public final class GraficoRelatorioView {
    private GraficoRelatorioView() {}
    /**
     * Colors are picked by series position modulo four, so a fifth series reuses the first color.
     * The chart nodes and the legend squares both use this indexing, so their colors match.
     */
    private static final String[] CORES = {"#2166ac","#b35806","#718126","#9b4380"};

    /**
     * The result holds the panel, a button row and a notice label. salvar receives the node to
     * export: the inline panel for the main button, or the enlarged copy for the button inside the
     * enlarged window.
     */
    public static VBox criar(Assistente.Grafico g, Runnable verificar, Consumer<Node> salvar) {
        VBox conteudo = painel(g);
        Label aviso = texto("");
        Button ampliar = botao("Ampliar gráfico"), dados = botao("Ver dados"), exportar = botao("Salvar gráfico como imagem");
        VBox raiz = new VBox(8, conteudo, new FlowPane(8,8,ampliar,dados,exportar), aviso);
        // verificar runs before every action. A RuntimeException from the check or from the action
        // itself is caught and replaced by the notice text, so a failed check opens no window and
        // saves nothing.
        Consumer<Runnable> proteger = a -> { try { verificar.run(); a.run(); } catch (RuntimeException e) { aviso.setText("Ação indisponível. Confira a sessão e reabra o assistente."); } };
        // The enlarged window builds a fresh panel from the same Grafico, because a JavaFX node
        // can have only one parent and the inline panel stays where it is.
        ampliar.setOnAction(e -> proteger.accept(() -> { VBox copia = painel(g); copia.setMinWidth(0); copia.setMaxWidth(Double.MAX_VALUE);
            Button salvarAmpliado = botao("Salvar gráfico como imagem"); salvarAmpliado.getStyleClass().add("alra-largura-botao-acessivel"); salvarAmpliado.setOnAction(ev -> proteger.accept(() -> salvar.accept(copia)));
            HBox acoes = new HBox(salvarAmpliado); acoes.setAlignment(Pos.CENTER_RIGHT); acoes.getStyleClass().addAll("painel", "assistente-grafico-acoes");
            VBox corpo = new VBox(12, copia, acoes); corpo.setFillWidth(true);
            corpo.getStyleClass().addAll("backdown-secundaria", "ia-assistente", "assistente-grafico-corpo"); VBox.setVgrow(copia, Priority.ALWAYS);
            ScrollPane scroll = new ScrollPane(corpo); scroll.setFitToWidth(true); scroll.setFitToHeight(true); scroll.setPannable(true); scroll.getStyleClass().add("assistente-grafico-janela");
            // 1100 by 780 is only the requested size; abrir clamps it to the screen. raiz serves
            // as the origin for the window's owner, its screen and its stylesheets.
            abrir(raiz, "Gráfico ampliado", scroll, 1100, 780, true); }));
        dados.setOnAction(e -> proteger.accept(() -> abrir(raiz, "Dados usados no gráfico", tabela(g), 1000, 650, true)));
        exportar.setOnAction(e -> proteger.accept(() -> salvar.accept(conteudo)));
        return raiz;
    }

    private static void abrir(Node origem, String titulo, Parent conteudo, int largura, int altura, boolean perfilTelaPrincipal) {
        Stage j = new Stage(); j.setTitle(titulo);
        // The owner and window-modal behavior are set only when the origin is already shown in a
        // window; otherwise the stage opens with no owner and is not modal.
        if (origem.getScene() != null && origem.getScene().getWindow() != null) { j.initOwner(origem.getScene().getWindow()); j.initModality(Modality.WINDOW_MODAL); }
        // The scene size is the requested size capped by the visible screen area minus a margin,
        // but never below 520 by 420. For example, a request of 1100 by 780 on a 1280 by 720 area
        // gives min(1100, 1232) = 1100 wide and min(780, 648) = 648 high. The window's minimum is
        // 680 by 480, or the scene size where that is smaller.
        conteudo.getStyleClass().add("backdown-secundaria"); Rectangle2D area = areaDisponivel(origem); double larguraCena = Math.min(largura, Math.max(520, area.getWidth() - 48)), alturaCena = Math.min(altura, Math.max(420, area.getHeight() - 72)); Scene s = new Scene(conteudo, larguraCena, alturaCena); copiarEstilos(origem, s); Tema.aplicar(s); j.setMinWidth(Math.min(680, larguraCena)); j.setMinHeight(Math.min(480, alturaCena)); j.setScene(s);
        // In both profiles the responsive hooks installed here are removed again when the window
        // is hidden.
        if (perfilTelaPrincipal) instalarPerfilTelaPrincipal(conteudo, j); else { AlraResponsivo.instalar(conteudo); j.addEventHandler(WindowEvent.WINDOW_HIDDEN, e -> AlraResponsivo.desinstalar(conteudo)); }
        j.show();
    }

    private static void instalarPerfilTelaPrincipal(Parent conteudo, Stage janela) {
        Scene cena = janela.getScene();
        // Non-positive sizes are ignored. Otherwise the forced scale is recomputed from the
        // current scene size and the responsive rules are reapplied.
        Runnable atualizar = () -> { if (cena.getWidth() <= 0 || cena.getHeight() <= 0) return; AlraRem.definirEscalaForcada(conteudo, AlraRem.escalaTelaPrincipal(cena.getWidth(), cena.getHeight())); AlraResponsivo.reaplicar(conteudo); };
        // The initial scale comes from the size the Scene was created with, and it is set before
        // the responsive rules are installed.
        AlraRem.definirEscalaForcada(conteudo, AlraRem.escalaTelaPrincipal(cena.getWidth(), cena.getHeight())); AlraResponsivo.instalar(conteudo);
        ChangeListener<Number> redimensionar = (o, anterior, atual) -> atualizar.run(); cena.widthProperty().addListener(redimensionar); cena.heightProperty().addListener(redimensionar);
        // On hiding, both listeners, the responsive rules and the forced scale are all removed.
        janela.addEventHandler(WindowEvent.WINDOW_HIDDEN, e -> { cena.widthProperty().removeListener(redimensionar); cena.heightProperty().removeListener(redimensionar); AlraResponsivo.desinstalar(conteudo); AlraRem.limparEscalaForcada(conteudo); });
    }

    private static Rectangle2D areaDisponivel(Node origem) {
        // Uses the first screen that intersects the owner window, with width and height floored at
        // 1 so a zero-size window still forms a rectangle. Falls back to the primary screen when
        // there is no owner or no screen matches.
        if (origem.getScene() != null && origem.getScene().getWindow() != null) { Window dono = origem.getScene().getWindow(); ObservableList<Screen> telas = Screen.getScreensForRectangle(dono.getX(), dono.getY(), Math.max(1, dono.getWidth()), Math.max(1, dono.getHeight())); if (!telas.isEmpty()) return telas.getFirst().getVisualBounds(); }
        return Screen.getPrimary().getVisualBounds();
    }

    private static void copiarEstilos(Node origem, Scene destino) {
        // The LinkedHashSet keeps first-seen order and drops duplicates. It collects the scene's
        // sheets first, then those of each ancestor from the origin up to the root, then the
        // assistant stylesheet if that resource exists.
        LinkedHashSet<String> estilos = new LinkedHashSet<>(); if (origem.getScene() != null) estilos.addAll(origem.getScene().getStylesheets());
        for (Node atual = origem; atual != null; atual = atual.getParent()) if (atual instanceof Parent p) estilos.addAll(p.getStylesheets());
        URL css = GraficoRelatorioView.class.getResource("/fxml/main/assistenteIA.css"); if (css != null) estilos.add(css.toExternalForm()); destino.getStylesheets().addAll(estilos);
    }
    private static Button botao(String texto) { Button b = new Button(texto); b.getStyleClass().add("botao"); b.setMinSize(Region.USE_PREF_SIZE, Region.USE_PREF_SIZE); return b; }
    private static Label texto(String texto) { Label l = new Label(texto); l.setWrapText(true); l.setMinHeight(Region.USE_PREF_SIZE); l.getStyleClass().add("letra-secundaria-h2"); return l; }
    private static Label textoPainel(String texto, boolean titulo) {
        Label l = new Label(texto); l.setWrapText(true); l.setMinHeight(Region.USE_PREF_SIZE); l.getStyleClass().add(titulo ? "letra-painel-h1" : "letra-painel-h2"); return l;
    }

    public static VBox painel(Assistente.Grafico g) {
        XYChart<String, Number> chart; CategoryAxis x = new CategoryAxis(); x.setLabel(g.eixoX()); NumberAxis y = new NumberAxis(); Assistente.Unidade unidade = DadosGrafico.unidade(g);
        // BRL and PERCENTUAL get fixed axis labels, and any other unit uses eixoY. Tick values
        // pass through their string form into a BigDecimal for formatting. fromString is never
        // needed because the axis only displays values. Zero is always kept inside the range.
        y.setLabel(unidade == Assistente.Unidade.BRL ? "Valor (R$)" : unidade == Assistente.Unidade.PERCENTUAL ? "Percentual (%)" : g.eixoY()); y.setForceZeroInRange(true); y.setTickLabelFormatter(new StringConverter<>() { @Override public String toString(Number n) { return n == null ? "" : DadosGrafico.formatar(new BigDecimal(n.toString()), unidade); } @Override public Number fromString(String s) { throw new UnsupportedOperationException(); } });
        // Every type other than LINHAS becomes a bar chart. The built-in legend is hidden; a
        // custom legend is added below when there are several series.
        chart = g.tipo() == Assistente.TipoGrafico.LINHAS ? new LineChart<>(x, y) : new BarChart<>(x, y); chart.setAnimated(false); chart.setMinHeight(320); chart.setPrefHeight(380); chart.setLegendVisible(false); chart.getStyleClass().add("painel");

        VBox painel = new VBox(8); painel.setPadding(new Insets(14)); painel.getStyleClass().addAll("painel", "assistente-grafico");
        Label titulo = textoPainel(g.titulo(), true); painel.getChildren().add(titulo);
        // Each series gets its own caption with its name and the period of its origin, placed
        // above the chart.
        for (Assistente.Serie s : g.series()) painel.getChildren().add(textoPainel(s.nome() + " — " + DadosGrafico.periodo(s.origem()), false));
        VBox.setVgrow(chart, Priority.ALWAYS);

        int indice = 0;
        for (Assistente.Serie s : g.series()) {
            // posicao is the series index, used both for the color and for choosing the dashed
            // stroke.
            final int posicao = indice++; String cor = CORES[posicao % CORES.length];
            XYChart.Series<String, Number> serie = new XYChart.Series<>(); serie.setName(s.nome());
            for (Assistente.Ponto p : s.pontos()) {
                // Points whose rotulo text is equal share one x category, even across series.
                String categoria = DadosGrafico.rotulo(s, p); XYChart.Data<String, Number> ponto = new XYChart.Data<>(categoria, p.valor());
                String valor = DadosGrafico.formatar(p.valor(), DadosGrafico.unidade(s));
                // The chart creates point nodes later, so the tooltip, accessible help and color
                // are applied when a node appears, and null is skipped. The tooltip is also kept
                // in the node properties under "assistente.tooltip".
                ponto.nodeProperty().addListener((o, antes, node) -> {
                    if (node == null) return; Tooltip tip = new Tooltip(s.nome() + "\n" + categoria + ": " + valor + "\n" + DadosGrafico.periodo(s.origem())); tip.setShowDelay(Duration.millis(150)); Tooltip.install(node, tip);
                    if (!node.accessibleHelpProperty().isBound()) node.setAccessibleHelp(s.nome() + ", " + categoria + ", " + valor);
                    node.getProperties().put("assistente.tooltip", tip);
                    // Bars take the color as their fill. Line symbols get a two-layer background:
                    // the series color as the ring and white in the center.
                    node.setStyle(g.tipo() == Assistente.TipoGrafico.BARRAS ? "-fx-bar-fill: " + cor + ";" : "-fx-background-color: " + cor + ", white;");
                });
                serie.getData().add(ponto);
            }
            // Séries ímpares em linha tracejada para distinguir sem depender só da cor.
            if (g.tipo() == Assistente.TipoGrafico.LINHAS) serie.nodeProperty().addListener((o,a,node) -> { if (node != null) node.setStyle("-fx-stroke: " + cor + "; -fx-stroke-width: 2px;" + (posicao % 2 == 1 ? " -fx-stroke-dash-array: 8 4;" : "")); });
            chart.getData().add(serie);
        }
        // X labels are rotated by -45 degrees when any one series has more than eight points. For
        // example, series with 12 and 5 points give a maximum of 12, which triggers the rotation.
        painel.getChildren().add(chart); if (chart.getData().stream().mapToInt(s -> s.getData().size()).max().orElse(0) > 8) x.setTickLabelRotation(-45);
        if (g.series().size() > 1) {
            // The color index uses n before the increment, so entry "1 — name" gets CORES[0], the
            // same color as the first series in the chart.
            FlowPane legenda = new FlowPane(18,6); int n=0; for (Assistente.Serie s : g.series()) { Rectangle marca = new Rectangle(16,10,Color.web(CORES[n%CORES.length])); legenda.getChildren().add(new HBox(6, marca, textoPainel((++n) + " — " + s.nome(), false))); } painel.getChildren().add(legenda);
        }
        // The block appears only when comparar returns a value. All amounts are formatted as BRL
        // whatever the series unit, and a null percentual shows as not calculable.
        DadosGrafico.comparar(g).ifPresent(c -> {
            FlowPane valores = new FlowPane(20, 10,
                    textoPainel("Anterior — " + c.anterior().rotulo() + "\n" + DadosGrafico.formatar(c.anterior().total(), Assistente.Unidade.BRL), false),
                    textoPainel("Atual — " + c.atual().rotulo() + "\n" + DadosGrafico.formatar(c.atual().total(), Assistente.Unidade.BRL), false),
                    textoPainel("Diferença: " + DadosGrafico.formatar(c.diferenca(), Assistente.Unidade.BRL) + "\nVariação: " + (c.percentual() == null ? "não calculável" : DadosGrafico.formatar(c.percentual(), Assistente.Unidade.PERCENTUAL)), false));
            painel.getChildren().addAll(textoPainel("Comparação de faturamento calculada pelo sistema", true), valores, textoPainel(c.aviso(), false));
        });
        return painel;
    }

    public record Linha(String serie, String categoria, BigDecimal valor, Assistente.Unidade unidade, String periodo) { }
    /**
     * Walks the series in order and then their points, turning each point into one Linha, and
     * returns an unmodifiable copy.
     */
    public static List<Linha> linhas(Assistente.Grafico g) { ArrayList<Linha> linhas = new ArrayList<>(); for (Assistente.Serie s : g.series()) for (Assistente.Ponto p : s.pontos()) linhas.add(new Linha(s.nome(), DadosGrafico.rotulo(s, p), p.valor(), DadosGrafico.unidade(s), DadosGrafico.periodo(s.origem()))); return List.copyOf(linhas); }

    public static VBox tabela(Assistente.Grafico g) {
        TableView<Linha> tabela = new TableView<>(); tabela.getStyleClass().add("tabela"); tabela.getItems().setAll(linhas(g));
        TableColumn<Linha,String> serie=new TableColumn<>("Série"); serie.setCellValueFactory(c->new ReadOnlyStringWrapper(c.getValue().serie())); serie.setPrefWidth(150);
        TableColumn<Linha,String> categoria=new TableColumn<>(g.eixoX()); categoria.setCellValueFactory(c->new ReadOnlyStringWrapper(c.getValue().categoria())); categoria.setPrefWidth(180);
        // Formats each value with its row's unit, falls back to NUMERO when the cell has no row
        // item, and clears the text of empty cells.
        TableColumn<Linha,BigDecimal> valor=new TableColumn<>("Valor"); valor.setCellValueFactory(c->new ReadOnlyObjectWrapper<>(c.getValue().valor())); valor.setPrefWidth(180); valor.setCellFactory(v->new TableCell<>(){ @Override protected void updateItem(BigDecimal n, boolean vazio){super.updateItem(n,vazio); Linha linha = getTableRow()==null?null:getTableRow().getItem(); setText(vazio||n==null?null:DadosGrafico.formatar(n, linha == null ? Assistente.Unidade.NUMERO : linha.unidade()));}});
        TableColumn<Linha,String> periodo=new TableColumn<>("Período consultado"); periodo.setCellValueFactory(c->new ReadOnlyStringWrapper(c.getValue().periodo())); periodo.setPrefWidth(420);
        tabela.getColumns().addAll(List.of(serie,categoria,valor,periodo));
        // The rows reuse the chart's own points, so the table always matches the chart without
        // querying again.
        VBox box = new VBox(10, textoPainel(g.titulo(), true), textoPainel("Valores originais usados no gráfico. Nenhuma consulta foi refeita.", false), tabela);
        box.getStyleClass().addAll("painel", "ia-assistente", "assistente-grafico-dados"); VBox.setVgrow(tabela, Priority.ALWAYS); box.setPadding(new Insets(20)); return box;
    }
}
