/*
 * Runs a JavaFX report panel in which the user picks a period, filters, search text and ordering,
 * then loads a paged product table and chart data on background tasks through a Fonte. The field
 * solicitados holds the last parameters sent, and aplicados is set only once a page arrives;
 * details, export and "load more" all read aplicados. Search and ordering changes re-query using
 * the period and filters of the last request, while date and filter combo changes only post a
 * status note until the user generates again. Every task callback checks ativa() and whether that
 * task is still the current one, and page and chart callbacks also compare the generation counter,
 * so late results are dropped.
 */
package relatorio.margempainel.controller;

import norvotor.ui.util.JanelaAuxiliar;
import norvotor.ui.util.Tempo;

import consultas.execucao.ConsultasLocais;

import java.nio.file.Path;
import java.time.DateTimeException;
import java.time.LocalDate;
import java.util.HashSet;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.prefs.Preferences;

import javafx.animation.PauseTransition;
import javafx.beans.property.ObjectProperty;
import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Control;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextField;
import javafx.scene.input.MouseButton;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.util.Duration;

import relatorio.consulta.ConsultaMargem;
import relatorio.consulta.ConsultaMargem.Opcoes;
import relatorio.consulta.ConsultasMargemLocal;
import relatorio.consulta.ConsultasMargemLocal.Exportacao;
import relatorio.consulta.ConsultasMargemLocal.FaixaGrafico;
import relatorio.consulta.ConsultasMargemLocal.Graficos;
import relatorio.consulta.ConsultasMargemLocal.Item;
import relatorio.consulta.ConsultasMargemLocal.Ordem;
import relatorio.consulta.ConsultasMargemLocal.Pagina;
import relatorio.consulta.ConsultasMargemLocal.Parametros;
import relatorio.margempainel.controller.MargemExportador.Dados;
import relatorio.margempainel.controller.MargemExportador.Plano;

/** Painel com gráfico e tabela paginada de produtos. */
public class MargemPainelController extends MargemTabelaController<Item> {
    record Opcao(int id, String nome) {
        String rotulo() {
            return id == 0 ? nome : nome + " (#" + id + ")";
        }
    }

    /** Textos dos filtros da consulta gerada, usados nos detalhes e na exportação. */
    public record Rotulos(String funcionario, String segmento, String fornecedor) {}
    /** Contexto originado diretamente na tabela, preservando exatamente estes filtros ao abrir o detalhe. */
    record ContextoDetalhes(Parametros parametros, Item produto, Rotulos rotulos, Sessao sessao) {}

    /**
     * Each constant selects one list from Graficos in mostrarGrafico, and toString returns the
     * label so the combo displays it without a converter.
     */
    enum TipoGrafico { PRODUTOS("Faturamento por produto"), MARGEM_SEGMENTOS("Margem por segmento"),
        FATURAMENTO_SEGMENTOS("Faturamento por segmento");
        final String rotulo; TipoGrafico(String r) { rotulo = r; }
        @Override public String toString() { return rotulo; }
    }

    /** Origem dos dados; o construtor padrão usa ConsultasLocais. */
    interface Fonte {
        Pagina pagina(Parametros p) throws Exception;
        Graficos graficos(Parametros p) throws Exception;
        Opcoes opcoes() throws Exception;
        /**
         * The result is closed by gravar through try-with-resources, so implementations must
         * return something AutoCloseable.
         */
        Exportacao exportacao(Parametros p) throws Exception;
    }

    /** Abre os detalhes do produto; sem ela, usa uma JanelaAuxiliar. */
    @FunctionalInterface interface AbrirDetalhes { void abrir(ContextoDetalhes contexto) throws Exception; }

    @FXML private DatePicker inicio;
    @FXML private DatePicker fim;
    @FXML private ComboBox<Opcao> funcionario;
    @FXML private ComboBox<Opcao> segmento;
    @FXML private ComboBox<Opcao> fornecedor;
    @FXML private ComboBox<Ordem> ordem;
    @FXML private ComboBox<TipoGrafico> tipoGrafico;
    @FXML private TextField busca;
    @FXML private Button btGerar;
    @FXML private Button btDetalhes;
    @FXML private Button btGrafico;
    @FXML private VBox painelGrafico;
    @FXML private Label avisoGrafico;

    private final Fonte fonte;
    private final AbrirDetalhes abrirDetalhes;
    /**
     * Each call to playFromStart restarts the 350 ms wait, so the query only runs after the user
     * stops typing for that long.
     */
    private final PauseTransition debounce = new PauseTransition(Duration.millis(350));
    /**
     * These hold the task currently in flight; callbacks compare against them so a superseded or
     * cancelled task cannot apply its result.
     */
    private Task<?> tarefaOpcoes;
    private Task<?> tarefaGrafico;
    /**
     * Always stored normalized to page 0; it is the base that rapidos rebuilds from when search or
     * ordering changes.
     */
    private Parametros solicitados;
    /**
     * Set in the page success callback and cleared whenever a new query starts, so it is non-null
     * only while a result is actually displayed.
     */
    private Parametros aplicados;
    private Rotulos rotulos;
    private MargemGrafico grafico;
    private Graficos graficos;
    /**
     * True while code repopulates the combos, so their listeners neither refilter nor post the
     * "filters changed" notice.
     */
    private boolean ajustando;
    /**
     * Gerar stays disabled until the filter options have loaded successfully; after a failure it
     * stays false.
     */
    private boolean opcoesCarregadas;

    /**
     * Each query goes through ConsultasLocais.exigir with the matching query key; no details
     * opener and no preferences are passed, so details fall back to a JanelaAuxiliar.
     */
    public MargemPainelController() {
        this(new Fonte() {
            @Override public Pagina pagina(Parametros p) {
                return ConsultasLocais.exigir(ConsultasMargemLocal.PAGINA, p);
            }
            @Override public Graficos graficos(Parametros p) {
                return ConsultasLocais.exigir(ConsultasMargemLocal.GRAFICO, p);
            }
            @Override public Opcoes opcoes() {
                return ConsultasLocais.exigir(ConsultaMargem.OPCOES,
                        new ConsultaMargem.SemParametros());
            }
            @Override public Exportacao exportacao(Parametros p) {
                return ConsultasLocais.exigir(ConsultasMargemLocal.EXPORTACAO, p);
            }
        }, dialogosPadrao(), MargemTabelaController::permitido, null, null);
    }

    /**
     * Lets the caller supply the data source, dialogs, authorization check, details opener and
     * preferences instead of the local defaults.
     */
    MargemPainelController(Fonte fonte, Dialogos dialogos,
            java.util.function.BooleanSupplier autorizado,
            AbrirDetalhes abrirDetalhes, Preferences preferencias) {
        super(dialogos, autorizado, preferencias);
        this.fonte = fonte; this.abrirDetalhes = abrirDetalhes;
    }

    @FXML private void initialize() {
        inicializarTabela();
        // The period defaults to the first day of the current month through today.
        inicio.setValue(LocalDate.now().withDayOfMonth(1));
        fim.setValue(LocalDate.now());
        for (ComboBox<Opcao> combo : List.of(funcionario, segmento, fornecedor)) {
            combo.setConverter(converter(Opcao::rotulo));
            combo.getItems().add(new Opcao(0, "Todos"));
            combo.getSelectionModel().selectFirst();
        }
        ordem.getItems().setAll(Ordem.values());
        ordem.setConverter(converter(MargemPainelController::rotuloOrdem));
        ordem.setValue(Ordem.FATURAMENTO);
        tipoGrafico.getItems().setAll(TipoGrafico.values());
        tipoGrafico.setValue(TipoGrafico.PRODUTOS);
        // The chart receives ativa as a supplier so it can check whether the panel is still
        // active.
        grafico = new MargemGrafico(avisoGrafico, this::ativa);
        ScrollPane rolagem = new ScrollPane(grafico);
        rolagem.setFitToWidth(true);
        rolagem.setFitToHeight(true);
        rolagem.setVbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        // Double.NEGATIVE_INFINITY is the JavaFX USE_PREF_SIZE value, so the scroll pane's minimum
        // height follows its preferred height.
        rolagem.setMinHeight(Double.NEGATIVE_INFINITY);
        rolagem.getStyleClass().add("margem-rolagem");
        painelGrafico.getChildren().add(rolagem);
        btGerar.setOnAction(e -> gerar());
        btDetalhes.setOnAction(e -> verDetalhes());
        btGrafico.setOnAction(e -> alternarGrafico());
        // A primary double-click goes through verDetalhes, so it obeys the same guards as the
        // button.
        tabela.setOnMouseClicked(e -> {
            if (e.getClickCount() == 2 && e.getButton() == MouseButton.PRIMARY) verDetalhes();
        });
        tabela.getSelectionModel().selectedItemProperty().addListener((o, a, b) -> atualizarControles());
        tipoGrafico.valueProperty().addListener((o, a, b) -> mostrarGrafico());
        // Conditions are re-checked when the delay ends because the panel may have closed or the
        // query been invalidated during the 350 ms.
        debounce.setOnFinished(e -> {
            if (ativa() && solicitados != null) iniciarConsulta(rapidos(solicitados));
        });
        // Typing is debounced, whereas an ordering change queries immediately.
        busca.textProperty().addListener((o, a, b) -> refiltrar(true));
        ordem.valueProperty().addListener((o, a, b) -> refiltrar(false));
        // Period and filter changes never re-query on their own; the note appears only when a
        // result is shown and the change did not come from code.
        for (ObjectProperty<?> p : List.of(inicio.valueProperty(), fim.valueProperty(),
                funcionario.valueProperty(), segmento.valueProperty(), fornecedor.valueProperty())) {
            p.addListener((o,a,b) -> {
                if (!ajustando && ativa() && aplicados != null) status.setText("Filtros alterados. Gere para aplicá-los; detalhes e exportação mantêm a consulta exibida.");
            });
        }
        carregarOpcoes();
        atualizarControles();
    }

    @Override protected MargemCampos.Secao secao() {
        return MargemCampos.Secao.PRODUTOS;
    }

    @Override protected Object valor(MargemCampos.Campo campo, Item item) {
        return MargemCampos.valor(campo, item);
    }

    @Override protected boolean possuiConsulta() {
        return aplicados != null;
    }

    /**
     * Clearing both stops refiltering, details and export until the user generates again.
     */
    @Override protected void invalidarConsulta() { solicitados = null; aplicados = null; }
    @Override protected boolean auxiliarPendente() { return tarefaGrafico != null; }

    @Override protected void atualizarEspecificos(boolean bloqueado) {
        for (Control node : List.of(inicio, fim, funcionario, segmento, fornecedor, busca,
                ordem, tipoGrafico, btGrafico)) node.setDisable(bloqueado);
        btGerar.setDisable(bloqueado || !opcoesCarregadas);
        // Details need a displayed result, no page still loading and a selected row.
        btDetalhes.setDisable(bloqueado || aplicados == null || tarefaPagina != null
                || tabela.getSelectionModel().getSelectedItem() == null);
    }

    /**
     * The debounce and chart work are always dropped and the chart cleared; the options task is
     * cancelled only when the panel is closed or invalidated, so a normal reset keeps filters
     * loading.
     */
    @Override protected void cancelarAuxiliares() {
        debounce.stop();
        if (tarefaGrafico != null) tarefaGrafico.cancel(true);
        tarefaGrafico = null;
        graficos = null;
        if (grafico != null) grafico.limpar();
        if (fechado || invalidada) {
            if (tarefaOpcoes != null) tarefaOpcoes.cancel(true);
            tarefaOpcoes = null;
        }
    }

    /**
     * The fetch runs off the FX thread; its callbacks ignore the result if the panel is inactive
     * or another options task has replaced this one.
     */
    private void carregarOpcoes() {
        Task<Opcoes> t = new Task<>() {
            @Override protected Opcoes call() throws Exception {
                exigirContexto(); Opcoes r = fonte.opcoes(); exigirContexto(); return r;
            }
        };
        tarefaOpcoes = t;
        t.setOnSucceeded(e -> {
            if (!ativa() || tarefaOpcoes != t) return;
            // The finally block resets ajustando even if filling a combo throws, otherwise the
            // filter listeners would stay muted.
            tarefaOpcoes = null; ajustando = true;
            try {
                preencher(funcionario, t.getValue().funcionarios().stream()
                        .map(v -> new Opcao(v.getIdFuncionario(), v.getFuncionario())).toList());
                preencher(segmento, t.getValue().categorias().stream()
                        .map(v -> new Opcao(v.getIdcategoria(), v.getCategoria())).toList());
                preencher(fornecedor, t.getValue().fornecedores().stream()
                        .map(v -> new Opcao(v.getIdFornecedor(), v.getFornecedor())).toList());
            } finally { ajustando = false; }
            opcoesCarregadas = true;
            atualizarControles();
        });
        t.setOnFailed(e -> {
            if (!ativa() || tarefaOpcoes != t) return;
            tarefaOpcoes = null; status.setText("Não foi possível carregar os filtros. Reabra o relatório para tentar novamente.");
            atualizarControles();
        });
        executor.submit(t);
    }

    private static void preencher(ComboBox<Opcao> combo, List<Opcao> itens) {
        combo.getItems().setAll(new Opcao(0, "Todos"));
        java.util.HashSet<Integer> ids = new java.util.HashSet<>(); ids.add(0);
        itens.stream().filter(v -> ids.add(v.id())).forEach(v -> combo.getItems().add(v));
        combo.getSelectionModel().selectFirst();
    }

    /**
     * Typed date text is committed first; a DateTimeException becomes an IllegalArgumentException
     * whose message gerar shows. A start equal to the end is accepted, and the result always asks
     * for page 0 with TAMANHO_PAGINA rows.
     */
    Parametros parametros() {
        try {
            Tempo.confirmarDataDigitada(inicio);
            Tempo.confirmarDataDigitada(fim);
        } catch (java.time.DateTimeException e) {
            throw new IllegalArgumentException("Informe datas válidas.");
        }
        LocalDate a = inicio.getValue(), b = fim.getValue();
        if (a == null || b == null || a.isAfter(b)) throw new IllegalArgumentException("Informe um período válido.");
        if (funcionario.getValue() == null || segmento.getValue() == null || fornecedor.getValue() == null
                || ordem.getValue() == null) throw new IllegalArgumentException("Informe os filtros.");
        return new Parametros(new ConsultaMargem.Parametros(a, b, new ConsultaMargem.Filtros(
                funcionario.getValue().id(), segmento.getValue().id(), fornecedor.getValue().id())),
                busca.getText(), ordem.getValue(), 0, ConsultasMargemLocal.TAMANHO_PAGINA);
    }

    /**
     * The filter labels are captured together with the parameters, so details and export keep
     * describing this query even if the combos change later.
     */
    void gerar() {
        if (!ativa() || exportando || !opcoesCarregadas) return;
        try {
            Parametros p = parametros(); rotulos = new Rotulos(funcionario.getValue().rotulo(),
                    segmento.getValue().rotulo(), fornecedor.getValue().rotulo());
            iniciarConsulta(p);
        } catch (IllegalArgumentException e) { dialogos.erro(janela, e.getMessage()); }
    }

    /**
     * Keeps the period and filters of p and takes only the current search text and ordering;
     * edited date or filter combos are ignored here.
     */
    private Parametros rapidos(Parametros p) {
        return new Parametros(p.periodo(), busca.getText(), ordem.getValue(), 0, ConsultasMargemLocal.TAMANHO_PAGINA);
    }

    /**
     * The table and aplicados are cleared at once, so details and export stay disabled while a
     * debounced search waits.
     */
    private void refiltrar(boolean aguardar) {
        if (ajustando || !ativa() || exportando || solicitados == null) return;
        cancelarPaginas(); aplicados = null; limparTabela(); status.setText("Atualizando filtro...");
        atualizarControles();
        if (aguardar) debounce.playFromStart(); else iniciarConsulta(rapidos(solicitados));
    }

    /**
     * The page query and the chart query start in parallel with the same page-0 parameters; the
     * chart covers the full filtered result, not just the loaded rows.
     */
    private void iniciarConsulta(Parametros p) {
        if (!ativa() || exportando) return;
        cancelarPaginas(); aplicados = null; limparTabela(); solicitados = ConsultasMargemLocal.naPagina(p, 0);
        consultar(solicitados); carregarGraficos(solicitados);
    }

    /**
     * The generation at submission is captured so callbacks from before a reset or a new query do
     * nothing.
     */
    private void consultar(Parametros p) {
        long g = geracao;
        Task<Pagina> t = new Task<>() {
            @Override protected Pagina call() throws Exception {
                exigirContexto(); Pagina r = fonte.pagina(p); exigirContexto(); return r;
            }
        };
        tarefaPagina = t; status.setText(p.pagina() == 0 ? "Consultando..." : "Carregando mais produtos...");
        atualizarControles();
        t.setOnSucceeded(e -> {
            if (!ativa() || geracao != g || tarefaPagina != t) return;
            // aplicados keeps page 0 while the pagina field records the page just loaded, which
            // carregarMais uses to compute the next one.
            tarefaPagina = null; Pagina r = t.getValue(); aplicados = ConsultasMargemLocal.naPagina(p, 0);
            pagina = p.pagina(); temMais = r.temMais(); total = r.resumo().totalProdutos();
            // The ids set skips products already in the table, so a product returned on two pages
            // appears once.
            for (Item item : r.itens()) if (ids.add(item.idProduto())) tabela.getItems().add(item);
            // Totals come only from the first page's summary; later pages only append rows.
            if (p.pagina() == 0) mostrarTotais(r.resumo().quantidade(), r.resumo().custo(),
                    r.resumo().faturamento(), r.resumo().margem());
            mostrarContagem("produtos");
        });
        t.setOnFailed(e -> {
            if (!ativa() || geracao != g || tarefaPagina != t) return;
            tarefaPagina = null; status.setText("Não foi possível consultar. Gere novamente para tentar.");
            atualizarControles();
        });
        executor.submit(t);
    }

    /**
     * Runs only when nothing is loading and the last page reported more rows; after page 2 it
     * requests page 3 of aplicados.
     */
    @Override protected void carregarMais() {
        if (ativa() && !exportando && tarefaPagina == null && aplicados != null && temMais) {
            consultar(ConsultasMargemLocal.naPagina(aplicados, pagina + 1));
        }
    }

    /**
     * The notice text is replaced either by the chart summary on success or by the failure
     * message.
     */
    private void carregarGraficos(Parametros p) {
        long g = geracao; avisoGrafico.setText("Consultando gráficos do resultado completo...");
        Task<Graficos> t = new Task<>() {
            @Override protected Graficos call() throws Exception {
                exigirContexto(); Graficos r = fonte.graficos(p); exigirContexto(); return r;
            }
        };
        tarefaGrafico = t;
        t.setOnSucceeded(e -> {
            if (!ativa() || geracao != g || tarefaGrafico != t) return;
            tarefaGrafico = null; graficos = t.getValue(); mostrarGrafico(); atualizarControles();
        });
        t.setOnFailed(e -> {
            if (!ativa() || geracao != g || tarefaGrafico != t) return;
            tarefaGrafico = null; avisoGrafico.setText("Não foi possível carregar o gráfico.");
            atualizarControles();
        });
        executor.submit(t);
    }

    /**
     * Also called when the chart type changes, re-rendering the cached data without querying. With
     * 10 bands out of 42 products the notice reads "Faturamento por produto • 10 faixas de 42 •
     * …", and the grouping note is added only if some band is flagged outros.
     */
    private void mostrarGrafico() {
        if (!ativa() || grafico == null || graficos == null) return;
        TipoGrafico tipo = tipoGrafico.getValue();
        if (tipo == null) return;
        List<FaixaGrafico> faixas = switch (tipo) {
            case PRODUTOS -> graficos.produtosFaturamento();
            case MARGEM_SEGMENTOS -> graficos.categoriasMargem();
            case FATURAMENTO_SEGMENTOS -> graficos.categoriasFaturamento();
        };
        long contagem = tipo == TipoGrafico.PRODUTOS
                ? graficos.totalProdutos() : graficos.totalCategorias();
        avisoGrafico.setText(tipo.rotulo + " • " + faixas.size() + " faixas de " + contagem
                + (faixas.stream().anyMatch(FaixaGrafico::outros) ? " (demais segmentos agrupados)" : "")
                + " • resultado completo dos filtros aplicados");
        grafico.mostrar(faixas);
    }

    /**
     * Managed is toggled with visibility so the hidden panel gives its space back to the layout.
     */
    private void alternarGrafico() {
        if (!ativa()) return; boolean mostrar = !painelGrafico.isVisible(); painelGrafico.setVisible(mostrar);
        painelGrafico.setManaged(mostrar);
        btGrafico.setText(mostrar ? "⌃ Ocultar gráfico" : "⌄ Mostrar gráfico");
    }

    /**
     * Uses aplicados and the labels captured at generation rather than the current controls, and
     * any error is shown only if the panel is still active.
     */
    void verDetalhes() {
        if (!ativa() || exportando || tarefaPagina != null || aplicados == null) return;
        Item item = tabela.getSelectionModel().getSelectedItem(); if (item == null) return;
        ContextoDetalhes contexto = new ContextoDetalhes(aplicados, item, rotulos, sessao);
        try {
            exigirContexto();
            if (abrirDetalhes != null) abrirDetalhes.abrir(contexto);
            else new JanelaAuxiliar((Stage) janela).showComEscalaDaOrigem("Detalhes do produto vendido",
                    "/fxml/relatorio/margemcontr/margem-detalhes.fxml", (MargemDetalhesController c) -> c.configurar(contexto));
        } catch (Exception e) { if (ativa()) dialogos.erro(janela, e.getMessage()); }
    }

    /**
     * Requires a displayed result; the plan carries the applied parameters, the captured filter
     * labels and the superclass selection from selecionados().
     */
    @Override Plano capturarExportacao() {
        if (aplicados == null) throw new IllegalStateException("Gere o relatório.");
        return new Plano(aplicados, null, rotulos.funcionario(), rotulos.segmento(), rotulos.fornecedor(), selecionados());
    }

    /**
     * The export source is closed after writing even if writing throws, and verificar is passed on
     * to the chosen PDF or Excel writer.
     */
    @Override protected void gravar(Path arquivo, boolean pdf, Plano plano, Runnable verificar) throws Exception {
        try (Exportacao fluxo = fonte.exportacao(plano.parametros())) {
            Dados dados = MargemExportador.produtos(fluxo);
            if (pdf) MargemExportador.gravarPdf(arquivo, plano, dados, verificar);
            else MargemExportador.gravarExcel(arquivo, plano, dados, verificar);
        }
    }

    /**
     * The switch expression has no default, so a new Ordem constant without a label here fails to
     * compile.
     */
    static String rotuloOrdem(Ordem o) {
        return switch (o) { case PRODUTO -> "Produto"; case CODIGO_BARRAS -> "Código de barras";
            case CODIGO_PRODUTO -> "Código do produto"; case CARACTERISTICA -> "Característica";
            case QUANTIDADE -> "Maior quantidade"; case CUSTO -> "Maior custo";
            case FATURAMENTO -> "Maior faturamento"; case MARGEM -> "Maior margem"; };
    }

}
