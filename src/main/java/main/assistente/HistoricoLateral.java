/*
 * Builds and drives a side panel that lists saved conversations and opens one on a double click or
 * Enter. Search, the optional date range and the list live in the given VBox. Loading and opening
 * run as JavaFX Tasks on the supplied executor, while their results are applied on the UI thread.
 * Each request captures the generation counter, and interromper bumps that counter and cancels the
 * running task, so a late result from a superseded, interrupted or closed request is dropped.
 * Callers can pause the panel with bloquear and shut it down with fechar.
 */
package main.assistente;

import assistente.historico.Historico;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import javafx.concurrent.Task;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;
import javafx.scene.control.TitledPane;
import javafx.scene.control.Tooltip;
import javafx.scene.input.KeyCode;
import javafx.scene.input.MouseButton;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.shape.SVGPath;

final class HistoricoLateral {
    /**
     * Used to detect the last page: a batch shorter than this ends the loop in carregar.
     */
    private static final int TAMANHO_PAGINA = 20;
    private static final DateTimeFormatter HORA =
            DateTimeFormatter.ofPattern("HH:mm");
    private static final DateTimeFormatter DATA_HORA =
            DateTimeFormatter.ofPattern("dd/MM/yyyy '•' HH:mm");

    private final Historico historico;
    private final Runnable verificar, recolher;
    private final ExecutorService executor;
    private final BooleanSupplier disponivel;
    private final Consumer<Historico.Conversa> mostrar;

    private final VBox raiz;
    private final TextField busca = new TextField();
    private final DatePicker inicio = new DatePicker(), fim = new DatePicker();
    private final ListView<Historico.Resumo> lista = new ListView<>();
    private final Label aviso = new Label("Carregando suas conversas...");
    private final Button pesquisar = new Button("Pesquisar");

    /**
     * Bumped by interromper. A callback applies its result only while the number it captured still
     * matches.
     */
    private long geracao;
    /**
     * trabalhando marks a request in flight, bloqueado is set from outside through bloquear, and
     * encerrado is permanent once fechar runs. Any of the three disables the button and the list.
     */
    private boolean trabalhando, bloqueado, encerrado;
    /**
     * Kept only so interromper can cancel the running task.
     */
    private Task<?> tarefa;

    /**
     * The two Runnables are not interchangeable: verificar runs as a check around every history
     * access, and recolher is fired by the collapse button.
     */
    HistoricoLateral(VBox raiz, Historico historico, Runnable verificar,
                     ExecutorService executor, BooleanSupplier disponivel,
                     Consumer<Historico.Conversa> mostrar, Runnable recolher) {
        this.raiz = raiz;
        this.historico = historico;
        this.verificar = verificar;
        this.executor = executor;
        this.disponivel = disponivel;
        this.mostrar = mostrar;
        this.recolher = recolher;
        Label titulo = new Label("Histórico");
        titulo.getStyleClass()
                .addAll("letra-secundaria-h1", "ia-historico-titulo");
        titulo.setMaxWidth(Double.MAX_VALUE);
        HBox.setHgrow(titulo, Priority.ALWAYS);
        Button fechar = new Button("‹");
        fechar.setAccessibleText("Recolher histórico");
        fechar.setTooltip(new Tooltip("Recolher histórico"));
        fechar.getStyleClass().addAll("botao", "ia-historico-recolher");
        fechar.setMinSize(Region.USE_PREF_SIZE, Region.USE_PREF_SIZE);
        fechar.setOnAction(e -> recolher.run());
        HBox topo = new HBox(8, titulo, fechar);
        topo.setAlignment(Pos.CENTER_LEFT);
        topo.getStyleClass().add("ia-historico-topo");
        busca.setPromptText("Buscar conversa");
        busca.setId("buscaHistorico");
        busca.getStyleClass()
                .addAll("painel", "letra-campo", "ia-historico-busca");
        inicio.setPromptText("Atualizadas desde");
        fim.setPromptText("Atualizadas até");
        inicio.getStyleClass().add("letra-campo");
        fim.getStyleClass().add("letra-campo");
        inicio.setMaxWidth(Double.MAX_VALUE);
        fim.setMaxWidth(Double.MAX_VALUE);
        lista.setId("listaHistorico");
        lista.setMinHeight(80);
        lista.getStyleClass().addAll("tabela", "ia-historico-lista");
        lista.setPlaceholder(new Label("Nenhuma conversa encontrada"));
        lista.setCellFactory(v -> criarCelula());
        VBox.setVgrow(lista, Priority.ALWAYS);
        aviso.setWrapText(true);
        aviso.setMinHeight(Region.USE_PREF_SIZE);
        aviso.getStyleClass()
                .addAll("letra-secundaria-h2", "ia-historico-aviso");
        pesquisar.getStyleClass().add("botao");
        pesquisar.setMinSize(Region.USE_PREF_SIZE, Region.USE_PREF_SIZE);
        pesquisar.setMaxWidth(Double.MAX_VALUE);
        TitledPane periodo = new TitledPane("Filtrar por período",
                new VBox(8, inicio, fim));
        periodo.setExpanded(false);
        periodo.setAnimated(false);
        periodo.getStyleClass()
                .addAll("letra-campo", "ia-historico-periodo");
        Label dica = new Label("Dê dois cliques para abrir uma conversa");
        dica.setWrapText(true);
        dica.getStyleClass().addAll("letra-secundaria-h2", "ia-historico-dica");
        // Replaces whatever the root held, so the panel owns the whole VBox and its children
        // appear in this order.
        raiz.getChildren().setAll(topo, busca, periodo, pesquisar, dica, lista,
                aviso);
        // The search field's Enter also loads. It is not disabled while busy, so pressing it
        // during a load restarts the load through interromper.
        pesquisar.setOnAction(e -> carregar());
        busca.setOnAction(e -> carregar());
        lista.setOnMouseClicked(e -> {
            if (e.getButton() == MouseButton.PRIMARY && e.getClickCount() == 2)
                abrir();
        });
        // Consumed so Enter opening a conversation does not also reach other key handlers.
        lista.setOnKeyPressed(e -> {
            if (e.getCode() == KeyCode.ENTER) {
                abrir();
                e.consume();
            }
        });
        // Applies the initial disabled state before any load has been requested.
        atualizarControles();
    }

    private ListCell<Historico.Resumo> criarCelula() {
        return new ListCell<>() {
            @Override
            protected void updateItem(Historico.Resumo item, boolean vazio) {
                // Cells are reused as the list scrolls, so text, graphic and accessible text are
                // cleared before an empty cell returns early.
                super.updateItem(item, vazio);
                setText(null);
                setGraphic(null);
                setAccessibleText(null);
                if (vazio || item == null) return;
                SVGPath icone = new SVGPath();
                icone.setContent("M 2 2 H 16 V 12 H 8 L 4 16 V 12 H 2 Z");
                icone.getStyleClass().add("ia-historico-icone");
                Label assunto = new Label(item.titulo());
                assunto.setWrapText(true);
                assunto.setMaxWidth(Double.MAX_VALUE);
                assunto.getStyleClass().add("ia-historico-assunto");
                Label data = new Label(formatarData(item.atualizadaEm()));
                data.getStyleClass().add("ia-historico-data");
                VBox textos = new VBox(4, assunto, data);
                HBox.setHgrow(textos, Priority.ALWAYS);
                HBox itemVisual = new HBox(10, icone, textos);
                itemVisual.setAlignment(Pos.TOP_LEFT);
                itemVisual.setMaxWidth(Double.MAX_VALUE);
                itemVisual.getStyleClass().add("ia-historico-item");
                setGraphic(itemVisual);
                // A zero preferred width keeps the cell from demanding the full width of its
                // title, so the title wraps inside the list.
                setPrefWidth(0);
                setAccessibleText(item.titulo() + ", " + data.getText());
            }
        };
    }

    /**
     * Uses the system default zone both to convert the instant and to get today's date. An instant
     * on the previous local day at 21:05 becomes "Ontem, 21:05", and anything older than yesterday
     * falls through to the full day/month/year pattern.
     */
    private static String formatarData(Instant instante) {
        ZonedDateTime data = instante.atZone(ZoneId.systemDefault());
        LocalDate hoje = LocalDate.now();
        if (data.toLocalDate().equals(hoje))
            return "Hoje, " + HORA.format(data);
        if (data.toLocalDate().equals(hoje.minusDays(1)))
            return "Ontem, " + HORA.format(data);
        return DATA_HORA.format(data);
    }

    /** Chamado na thread de UI. */
    void carregar() {
        // Fields are read here on the UI thread and captured as locals, because the task must not
        // touch controls.
        if (encerrado || bloqueado || !disponivel.getAsBoolean()) return;
        // Cancels any earlier load or open before the new generation is captured.
        interromper();
        long atual = geracao;
        String termo = busca.getText().trim();
        LocalDate desde = inicio.getValue(), ate = fim.getValue();
        trabalhando = true;
        atualizarControles();
        aviso.setText("Carregando suas conversas...");
        Task<List<Historico.Resumo>> task = new Task<>() {
            @Override
            protected List<Historico.Resumo> call() throws Exception {
                ArrayList<Historico.Resumo> todas = new ArrayList<>();
                HashSet<Long> ids = new HashSet<>();
                // Pages 0 to 10000 give at most 10001 requests before the limit error. Duplicate
                // ids across pages are dropped by the set. For example, page 0 returning 20 items
                // continues the loop, and page 1 returning 7 ends it with 27 distinct summaries.
                for (int pagina = 0; pagina <= 10_000; pagina++) {
                    verificar.run();
                    List<Historico.Resumo> lote = historico.listar(termo,
                            desde, ate, pagina);
                    // An exception from either check or from listar fails the task, which leads to
                    // onFailed.
                    verificar.run();
                    int adicionadas = 0;
                    for (Historico.Resumo conversa : lote) {
                        if (ids.add(conversa.id())) {
                            todas.add(conversa);
                            adicionadas++;
                        }
                    }
                    if (lote.size() < TAMANHO_PAGINA) return List.copyOf(todas);
                    // A full page that added no new id would repeat forever, so it aborts instead.
                    if (adicionadas == 0)
                        throw new IllegalStateException(
                                "Paginação do histórico não avançou.");
                }
                throw new IllegalStateException(
                        "Histórico excedeu o limite operacional.");
            }
        };
        tarefa = task;
        task.setOnSucceeded(e -> {
            if (!atual(atual)) return;
            try {
                // The check repeats on the UI thread. If it throws a RuntimeException, the list is
                // cleared and a session message is shown instead of the results.
                verificar.run();
                List<Historico.Resumo> conversas = task.getValue();
                lista.getItems().setAll(conversas);
                aviso.setText(conversas.isEmpty() ? "Nenhuma conversa encontrada."
                        : conversas.size() + (conversas.size() == 1
                                ? " conversa salva"
                                : " conversas salvas"));
            } catch (RuntimeException ex) {
                lista.getItems().clear();
                aviso.setText("A sessão mudou. Reabra o assistente.");
            }
            // Reached both on success and after the caught exception, so the controls are
            // re-enabled either way.
            trabalhando = false;
            atualizarControles();
        });
        task.setOnFailed(e -> {
            if (!atual(atual)) return;
            lista.getItems().clear();
            aviso.setText(
                    "Não foi possível carregar. Confira o período e a conexão.");
            trabalhando = false;
            atualizarControles();
        });
        executor.submit(task);
    }

    private void abrir() {
        // Unlike carregar, this refuses to start while a request is in flight instead of
        // cancelling it.
        if (encerrado || trabalhando || bloqueado || !disponivel.getAsBoolean())
            return;
        Historico.Resumo item = lista.getSelectionModel().getSelectedItem();
        if (item == null) return;
        // Nothing is normally running at this point, but the call still bumps the generation so
        // this open gets its own number.
        interromper();
        long atual = geracao;
        trabalhando = true;
        atualizarControles();
        aviso.setText("Abrindo conversa...");
        Task<Historico.Conversa> task = new Task<>() {
            @Override
            protected Historico.Conversa call() throws Exception {
                verificar.run();
                return historico.carregar(item.id());
            }
        };
        tarefa = task;
        task.setOnSucceeded(e -> {
            if (!atual(atual)) return;
            try {
                verificar.run();
                // Hands the loaded conversation to the caller-supplied consumer on the UI thread.
                // A RuntimeException from the check or from the consumer is reported as an
                // unavailable conversation.
                mostrar.accept(task.getValue());
                aviso.setText("Conversa salva aberta");
            } catch (RuntimeException ex) {
                aviso.setText("Conversa indisponível. Confira a sessão.");
            }
            trabalhando = false;
            atualizarControles();
        });
        task.setOnFailed(e -> {
            if (!atual(atual)) return;
            aviso.setText(
                    "Conversa indisponível. Confira conexão e permissões.");
            trabalhando = false;
            atualizarControles();
        });
        executor.submit(task);
    }

    /**
     * Also requires disponivel, so a result that arrives after availability is lost is discarded.
     * Blocking does not stop a running task's result from being applied.
     */
    private boolean atual(long numero) {
        return !encerrado && numero == geracao && disponivel.getAsBoolean();
    }

    /**
     * Also called by carregar and abrir before each request. The generation bump alone is enough
     * to silence a task that ignores cancellation.
     */
    void interromper() {
        geracao++;
        if (tarefa != null) tarefa.cancel(true);
        tarefa = null;
        trabalhando = false;
        atualizarControles();
    }

    /**
     * Only toggles the disabled state. A running task is not cancelled.
     */
    void bloquear(boolean valor) {
        bloqueado = valor;
        atualizarControles();
    }

    private void atualizarControles() {
        boolean ocupado = trabalhando || bloqueado || encerrado;
        pesquisar.setDisable(ocupado);
        lista.setDisable(ocupado);
    }

    /**
     * encerrado is set before interromper, so atual rejects every pending callback and carregar
     * and abrir refuse all later calls.
     */
    void fechar() {
        encerrado = true;
        interromper();
        lista.getItems().clear();
    }
}
