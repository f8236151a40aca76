/*
 * Drives a JavaFX screen that lists past transmissions, filters them in memory and lets the user
 * re-query the status of those that can be queried. initialize builds the table, sets filter
 * defaults and listeners, then on a later pulse finds the owning Stage and calls carregar, which
 * loads the history through the service in a task and fills itens. The table shows filtrados, a
 * FilteredList over itens whose predicate aplicarFiltros rebuilds on every filter change.
 * consultar passes the chosen items to the transmission facade in a task, records each result
 * through the service, then reloads the whole history. definirOcupado locks the controls while a
 * task runs and unlocks them afterward.
 */
package lorlanex.historicoLorlanex.controller;

import norvotor.ui.responsivo.AlraRem;
import norvotor.ui.responsivo.AlraResponsivo;
import norvotor.ui.util.Alerta;
import norvotor.ui.util.FormatGeral;

import java.text.Normalizer;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.fxml.FXML;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.layout.BorderPane;
import javafx.stage.Stage;
import javafx.stage.Window;

import lorlanex.cadastroLorlanex.service.CadastroFarmaceuticoService;
import lorlanex.core.DataLorlanex;
import lorlanex.historicoLorlanex.model.HistoricoLorlanexResult;
import lorlanex.historicoLorlanex.model.LorlanexObject;
import lorlanex.historicoLorlanex.service.HistoricoLorlanexService;
import lorlanex.service.ResultadoOperacaoLorlanex;
import lorlanex.service.TransmissaoLorlanexFacade;
import lorlanex.transmissao.CredenciaisLorlanex;
import lorlanex.ui.LorlanexTaskRunner;

public class HistoricoEnvioLORLANEXController {
	@FXML
	private BorderPane raizHistorico;

    @FXML private TableView<LorlanexObject> tabela;
    @FXML private Button jButton2;
    @FXML private Button btConsultarSelecionado;
    @FXML private DatePicker dpInicio;
    @FXML private DatePicker dpFim;
    @FXML private ComboBox<String> cbFuncao;
    @FXML private ComboBox<String> cbStatus;
    @FXML private TextField txFiltro;
    @FXML private TextArea txDetalhesRetorno;
    @FXML private Label lblQuantidade;
    @FXML private Label lblProgresso;
    @FXML private ProgressIndicator progressoHistorico;

    private final HistoricoLorlanexService service;
    private final TransmissaoLorlanexFacade transmissao;
    private final CadastroFarmaceuticoService credenciaisService;
    /**
     * itens holds the whole loaded history and filtrados wraps it, so the table only sees the
     * filtered view; lblQuantidade reports the two sizes side by side.
     */
    private final ObservableList<LorlanexObject> itens = FXCollections.observableArrayList();
    private final FilteredList<LorlanexObject> filtrados = new FilteredList<>(itens);

    /**
     * Last result of carregar; null until the first load succeeds, and consultar refuses to run
     * while it or its CNPJ is missing or blank.
     */
    private HistoricoLorlanexResult contexto;
    /**
     * Owner for alerts; stays null if the table has no scene, or its window is not a Stage, when
     * the deferred block in initialize runs.
     */
    private Stage stage;
    private Scene cenaEscalaHistorico;

    /**
     * Kept in a field so the same instance can be removed from an old scene's width and height
     * properties when the root moves to another scene.
     */
    private final ChangeListener<Number> listenerDimensoesEscalaHistorico =
            (obs, ant, atual) -> atualizarEscalaTelaPrincipalHistorico();

    public HistoricoEnvioLORLANEXController() {
        this(new HistoricoLorlanexService(), new TransmissaoLorlanexFacade(), new CadastroFarmaceuticoService());
    }

    /**
     * Package-private constructors let other code supply the service and facade; this one still
     * creates its own credentials service.
     */
    HistoricoEnvioLORLANEXController(HistoricoLorlanexService service, TransmissaoLorlanexFacade transmissao) {
        this(service, transmissao, new CadastroFarmaceuticoService());
    }

    HistoricoEnvioLORLANEXController(HistoricoLorlanexService service, TransmissaoLorlanexFacade transmissao,
                                  CadastroFarmaceuticoService credenciaisService) {
        this.service = service;
        this.transmissao = transmissao;
        this.credenciaisService = credenciaisService;
    }

    @FXML
    public void initialize() {
        // Columns and filter defaults are set up before the listeners are attached, and setItems
        // comes after, so the first filter pass sees a built table.
        instalarResponsivoComoCadastroProduto();
        inicializarTabela();
        inicializarFiltros();
        iniciarEventos();
        tabela.setItems(filtrados);
        // Deferred because the scene and window are usually not attached yet while the FXML is
        // loading, so both the Stage lookup and the first load wait for a later pulse.
        Platform.runLater(() -> {
            Scene cena = tabela.getScene();
            Window janela = cena == null ? null : cena.getWindow();
            this.stage = janela instanceof Stage ? (Stage) janela : null;
            carregar();
        });
    }

    private void instalarResponsivoComoCadastroProduto() {
        // Without the injected root there is nothing to scale, so responsive handling is skipped.
        if (raizHistorico == null) {
            return;
        }

        // The listener follows later scene changes; the direct call below covers a scene that is
        // already attached, or does nothing if it is still null.
        raizHistorico.sceneProperty().addListener((obs, ant, atual) -> conectarCenaEscalaHistorico(atual));

        conectarCenaEscalaHistorico(raizHistorico.getScene());
        AlraResponsivo.instalar(raizHistorico);
    }

    private void conectarCenaEscalaHistorico(Scene novaCena) {
        // Passing the same scene again is a no-op, which keeps the size listeners from being
        // registered twice.
        if (cenaEscalaHistorico == novaCena) {
            return;
        }

        if (cenaEscalaHistorico != null) {
            cenaEscalaHistorico.widthProperty().removeListener(listenerDimensoesEscalaHistorico);
            cenaEscalaHistorico.heightProperty().removeListener(listenerDimensoesEscalaHistorico);
        }

        cenaEscalaHistorico = novaCena;

        if (cenaEscalaHistorico != null) {
            cenaEscalaHistorico.widthProperty().addListener(listenerDimensoesEscalaHistorico);
            cenaEscalaHistorico.heightProperty().addListener(listenerDimensoesEscalaHistorico);
            // Applies the scale now and once more on a later pulse, so a scene size set after
            // attachment is also picked up.
            atualizarEscalaTelaPrincipalHistorico();
            Platform.runLater(this::atualizarEscalaTelaPrincipalHistorico);
        }
    }

    private void atualizarEscalaTelaPrincipalHistorico() {
        if (raizHistorico == null || cenaEscalaHistorico == null) {
            return;
        }

        double escala = escalaResponsivaHistorico(
                cenaEscalaHistorico.getWidth(),
                cenaEscalaHistorico.getHeight());

        AlraRem.definirEscalaForcada(raizHistorico, escala);
    }

    /**
     * Static and package-private so the width-and-height-to-scale mapping can be called without a
     * controller; it only delegates to AlraRem.
     */
    static double escalaResponsivaHistorico(double largura, double altura) {
        return AlraRem.escalaTelaPrincipal(largura, altura);
    }

    private void inicializarFiltros() {
        // Default range runs from three months before today up to today; minusMonths clamps to the
        // last valid day when the earlier month is shorter.
        dpInicio.setValue(DataLorlanex.hoje().minusMonths(3));
        dpFim.setValue(DataLorlanex.hoje());
        cbFuncao.getItems().setAll("Todas", "INVENTÁRIO", "MOVIMENTAÇÃO");
        cbFuncao.getSelectionModel().selectFirst();
        cbStatus.getItems().setAll("Todos", "RECEBIDO", "PROCESSANDO", "ACEITO", "RECUSADO", "INDETERMINADO");
        cbStatus.getSelectionModel().selectFirst();
        // Hidden and unmanaged so the indicator takes no layout space until definirOcupado shows
        // it.
        progressoHistorico.setVisible(false);
        progressoHistorico.setManaged(false);
        lblProgresso.setText("");
    }

    private void iniciarEventos() {
        btConsultarSelecionado.setOnAction(e -> consultarSelecionado());
        jButton2.setOnAction(e -> consultarPendentes());
        txFiltro.textProperty().addListener((obs, ant, atual) -> aplicarFiltros());
        cbFuncao.valueProperty().addListener((obs, ant, atual) -> aplicarFiltros());
        cbStatus.valueProperty().addListener((obs, ant, atual) -> aplicarFiltros());
        dpInicio.valueProperty().addListener((obs, ant, atual) -> aplicarFiltros());
        dpFim.valueProperty().addListener((obs, ant, atual) -> aplicarFiltros());
        // Selecting a row shows its full retorno text, or empty text when there is none, and
        // enables the single query button only for a row that can be queried.
        tabela.getSelectionModel().selectedItemProperty().addListener((obs, ant, atual) -> {
            txDetalhesRetorno.setText(atual == null || atual.getRetorno() == null ? "" : atual.getRetorno());
            btConsultarSelecionado.setDisable(atual == null || !atual.isConsultavel());
        });
    }

    private void inicializarTabela() {
        tabela.getColumns().clear();
        // The property names are resolved by reflection, so the "dataTranmissao" spelling has to
        // stay as it is unless the getter on LorlanexObject changes with it.
        TableColumn<LorlanexObject, LocalDateTime> data = coluna("Transmissão", "dataTranmissao", 145);
        TableColumn<LorlanexObject, String> funcao = coluna("Função", "funcao", 130);
        TableColumn<LorlanexObject, String> status = coluna("Status", "status", 145);
        TableColumn<LorlanexObject, java.time.LocalDate> inicio = coluna("Início", "inicioRef", 105);
        TableColumn<LorlanexObject, java.time.LocalDate> fim = coluna("Fim", "fimRef", 105);
        TableColumn<LorlanexObject, String> funcionario = coluna("Funcionário", "funcionario", 180);
        TableColumn<LorlanexObject, String> retorno = coluna("Retorno resumido", "retorno", 340);
        FormatGeral.formatoColLocalDateTimeData(data);
        FormatGeral.formatoColLocalData(inicio);
        FormatGeral.formatoColLocalData(fim);
        tabela.getColumns().addAll(data, funcao, status, inicio, fim, funcionario, retorno);
        tabela.setColumnResizePolicy(TableView.UNCONSTRAINED_RESIZE_POLICY);
        tabela.setPlaceholder(new Label("Nenhuma transmissão encontrada."));
    }

    /**
     * propriedade must name a getter on LorlanexObject, or the cells stay empty. The minimum width
     * equals the preferred width. With the unconstrained policy the table scrolls sideways instead
     * of shrinking columns.
     */
    private <T> TableColumn<LorlanexObject, T> coluna(String titulo, String propriedade, double largura) {
        TableColumn<LorlanexObject, T> coluna = new TableColumn<>(titulo);
        coluna.setCellValueFactory(new PropertyValueFactory<>(propriedade));
        coluna.setMinWidth(largura);
        coluna.setPrefWidth(largura);
        return coluna;
    }

    /**
     * Replaces itens with a fresh history and reapplies the filters; an error message carried
     * inside an otherwise successful result is shown as an alert, while a thrown failure goes to
     * the error callback.
     */
    private void carregar() {
        definirOcupado(true, "Carregando histórico...");
        LorlanexTaskRunner.executar("lorlanex-carregar-historico",
                service::carregar,
                resultado -> {
                    contexto = resultado;
                    itens.setAll(resultado.getHistoricos());
                    aplicarFiltros();
                    // Called after setAll so jButton2's enabled state is worked out from the newly
                    // loaded items.
                    definirOcupado(false, "");
                    if (resultado.getErroMensagem() != null && !resultado.getErroMensagem().isBlank()) {
                        Alerta.mostrarAlerta(stage, "Erro ao carregar histórico:\n" + resultado.getErroMensagem());
                    }
                },
                erro -> {
                    definirOcupado(false, "Falha ao carregar.");
                    Alerta.mostrarAlerta(stage, LorlanexTaskRunner.mensagemSegura(erro));
                });
    }

    private void consultarSelecionado() {
        LorlanexObject selecionado = tabela.getSelectionModel().getSelectedItem();
        // Repeats the check behind the button's disabled state, so a stale click does nothing.
        if (selecionado == null || !selecionado.isConsultavel()) {
            return;
        }
        consultar(List.of(selecionado));
    }

    private void consultarPendentes() {
        // Taken from itens rather than filtrados, so rows hidden by the current filters are
        // queried as well.
        List<LorlanexObject> pendentes = itens.stream().filter(LorlanexObject::isConsultavel).toList();
        if (pendentes.isEmpty()) {
            Alerta.mostrarInfo(stage, "Não há transmissões pendentes com hash para consultar.");
            return;
        }
        consultar(pendentes);
    }

    private void consultar(List<LorlanexObject> pendentes) {
        if (contexto == null || contexto.getCnpj() == null || contexto.getCnpj().isBlank()) {
            Alerta.mostrarAlerta(stage, "CNPJ do estabelecimento não encontrado.");
            return;
        }
        definirOcupado(true, "Consultando 0 de " + pendentes.size() + "...");
        // Credentials are loaded inside the task's supplier, not on the calling thread, and handed
        // to the worker, which closes them.
        LorlanexTaskRunner.executar("lorlanex-consultar-historico",
                () -> consultarEmSegundoPlano(pendentes, credenciaisService.carregarCredenciaisPadrao()),
                resumo -> {
                    definirOcupado(false, resumo.erros().isEmpty()
                            ? "Consulta concluída."
                            : "Consulta concluída com " + resumo.erros().size() + " falha(s).");
                    // Reloads so the table shows the updated statuses; carregar marks the screen
                    // busy again until that load finishes.
                    carregar();
                    if (!resumo.erros().isEmpty()) {
                        Alerta.mostrarAlerta(stage, String.join("\n", resumo.erros()));
                    }
                },
                erro -> {
                    definirOcupado(false, "Falha na consulta.");
                    Alerta.mostrarAlerta(stage, "Erro ao consultar a Anvisa:\n" + LorlanexTaskRunner.mensagemSegura(erro));
                });
    }

    /**
     * Queries items one at a time and keeps going after a failure. For example, with three items
     * where the second throws, concluidos ends at 2 and erros holds one entry of the form "Hash
     * <hash>: <message>".
     */
    private ResumoConsulta consultarEmSegundoPlano(List<LorlanexObject> pendentes, CredenciaisLorlanex credenciais) {
        List<String> erros = new ArrayList<>();
        int concluidos = 0;
        // Garante que as credenciais sejam fechadas ao fim de todas as consultas
        try (CredenciaisLorlanex credenciaisAbertas = credenciais) {
            for (int i = 0; i < pendentes.size(); i++) {
                LorlanexObject item = pendentes.get(i);
                // Copied into an effectively final local so the runLater lambda can capture the
                // one-based position.
                int atual = i + 1;
                // Progress text is posted through Platform.runLater so the label is changed on the
                // FX thread.
                Platform.runLater(() -> lblProgresso.setText("Consultando " + atual + " de " + pendentes.size() + "..."));
                try {
                    ResultadoOperacaoLorlanex resultado = transmissao.consultar(contexto.getCnpj(), item.getHash(), credenciais);
                    service.atualizarConsulta(item, resultado);
                    concluidos++;
                } catch (Exception e) {
                    erros.add("Hash " + item.getHash() + ": " + LorlanexTaskRunner.mensagemSegura(e));
                }
            }
        }
        return new ResumoConsulta(concluidos, erros);
    }

    private void aplicarFiltros() {
        // Filter values are read once and captured by the predicate, so a change only takes effect
        // when a listener calls this method again.
        LocalDate inicio = dpInicio.getValue();
        LocalDate fim = dpFim.getValue();
        String funcao = cbFuncao.getValue();
        String status = cbStatus.getValue();
        String texto = normalizar(txFiltro.getText());

        filtrados.setPredicate(item -> {
            // An item with no transmission date fails any set date bound and passes only when both
            // pickers are empty.
            LocalDate data = item.getDataTranmissao() == null ? null : item.getDataTranmissao().toLocalDate();
            // Both bounds are inclusive: with start and end on the same day, items dated that day
            // are kept.
            boolean dataOk = (inicio == null || (data != null && !data.isBefore(inicio)))
                    && (fim == null || (data != null && !data.isAfter(fim)));
            boolean funcaoOk = funcao == null || "Todas".equals(funcao) || funcao.equals(item.getFuncao());
            boolean statusOk = status == null || "Todos".equals(status) || status.equals(item.getStatus());
            // Blank text matches every item; otherwise the normalized text must be a substring of
            // the normalized hash, funcionario or retorno, so "joao" matches "João".
            boolean textoOk = texto.isBlank()
                    || normalizar(item.getHash()).contains(texto)
                    || normalizar(item.getFuncionario()).contains(texto)
                    || normalizar(item.getRetorno()).contains(texto);
            return dataOk && funcaoOk && statusOk && textoOk;
        });
        lblQuantidade.setText(filtrados.size() + " de " + itens.size() + " transmissões");
    }

    private String normalizar(String valor) {
        // NFD splits accented letters into a base letter plus combining marks, \p{M} strips the
        // marks, and null becomes "", so "  MOVIMENTAÇÃO " turns into "movimentacao".
        return Normalizer.normalize(valor == null ? "" : valor, Normalizer.Form.NFD)
                .replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT).trim();
    }

    private void definirOcupado(boolean ocupado, String mensagem) {
        progressoHistorico.setVisible(ocupado);
        progressoHistorico.setManaged(ocupado);
        tabela.setDisable(ocupado);
        // Even when idle, the batch query button stays disabled while no loaded item can be
        // queried.
        jButton2.setDisable(ocupado || itens.stream().noneMatch(LorlanexObject::isConsultavel));
        LorlanexObject selecionado = tabela.getSelectionModel().getSelectedItem();
        // Recomputed from the current selection so unlocking restores the same state the selection
        // listener would set.
        btConsultarSelecionado.setDisable(ocupado || selecionado == null || !selecionado.isConsultavel());
        dpInicio.setDisable(ocupado);
        dpFim.setDisable(ocupado);
        cbFuncao.setDisable(ocupado);
        cbStatus.setDisable(ocupado);
        txFiltro.setDisable(ocupado);
        lblProgresso.setText(mensagem == null ? "" : mensagem);
    }

    /**
     * Carries the per-task outcome back to the success callback; only erros is read there.
     */
    private record ResumoConsulta(int concluidos, List<String> erros) {}
}
