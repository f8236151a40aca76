/*
 * Lists LORLANEX prescriptions for a date range, filters them in memory and opens the detail or
 * correction window for the selected row. Changing either date reloads the whole list through
 * ReceitaLorlanexDAO in a background task, while the text, status and type filters only reapply a
 * predicate over the rows already loaded. Viewing and correcting both fetch the full detail again
 * before the dialog opens, and a successful correction reloads the list. ocupado and
 * atualizarAcoes share control of the three action buttons, so every task toggles ocupado on start
 * and off on success or failure.
 */
package lorlanex.receitaLorlanex.controller;

import norvotor.ui.responsivo.AlraRem;
import norvotor.ui.responsivo.AlraResponsivo;
import norvotor.ui.util.Alerta;

import java.text.Normalizer;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Locale;
import java.util.function.Function;

import javafx.application.Platform;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.value.ChangeListener;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.input.MouseButton;
import javafx.scene.layout.BorderPane;
import javafx.stage.Stage;

import lorlanex.core.DataLorlanex;
import lorlanex.receitaLorlanex.dao.ReceitaLorlanexDAO;
import lorlanex.receitaLorlanex.model.ReceitaLorlanex;
import lorlanex.ui.LorlanexTaskRunner;

/** Tela operacional de consulta e correção de receitas LORLANEX. */
public class ReceitaLorlanexController {
  /**
   * Used only by data(), so each date column shows a two-digit day and month and a four-digit
   * year, separated by slashes.
   */
  private static final DateTimeFormatter DATA = DateTimeFormatter.ofPattern("dd/MM/yyyy");

  @FXML private BorderPane raizReceitas;
  @FXML private DatePicker dpInicio;
  @FXML private DatePicker dpFim;
  @FXML private TextField txFiltro;
  @FXML private ComboBox<String> cbStatus;
  @FXML private ComboBox<String> cbTipo;
  @FXML private TableView<ReceitaLorlanex.Resumo> tbReceitas;
  @FXML private Label lblQuantidade;
  @FXML private Label lblStatus;
  @FXML private ProgressIndicator progressoReceitas;
  @FXML private Button btVisualizar;
  @FXML private Button btCorrigir;
  @FXML private Button btHistorico;

  private final ReceitaLorlanexDAO dao = new ReceitaLorlanexDAO();
  /**
   * Full result of the last successful load; it is replaced as a whole by each load and never
   * edited row by row.
   */
  private final ObservableList<ReceitaLorlanex.Resumo> dados = FXCollections.observableArrayList();
  /**
   * Live view over dados that the table displays; aplicarFiltro only swaps its predicate, so
   * filtering never touches the DAO.
   */
  private final FilteredList<ReceitaLorlanex.Resumo> filtrados = new FilteredList<>(dados);
  /**
   * Holds only the list-loading task, so carregar can request cancellation of the previous load;
   * the detail and correction tasks are not kept here.
   */
  private Task<?> tarefa;
  private Scene cenaEscalaReceitas;

  /**
   * Kept in a field so the same instance can be removed from a scene that the root leaves.
   */
  private final ChangeListener<Number> listenerDimensoesEscalaReceitas =
      (obs, anterior, atual) -> atualizarEscalaTelaPrincipalReceitas();

  @FXML
  public void initialize() {
    instalarResponsivoComoCadastroProduto();
    configurarTabela();
    LocalDate hoje = DataLorlanex.hoje();
    // The default period is the last 30 days up to today, inclusive at both ends.
    dpInicio.setValue(hoje.minusDays(30));
    dpFim.setValue(hoje);
    cbStatus
        .getItems()
        .setAll(
            "Todos",
            "Pode corrigir",
            "Revisão pendente",
            "Somente leitura",
            "Sem vínculo",
            "Legado protegido");
    cbTipo.getItems().setAll("Todos", "Controlado", "Antimicrobiano");
    // Defaults are set before the listeners below are attached, so they do not set off early loads
    // or filter passes; the single explicit carregar at the end does the first load.
    cbStatus.getSelectionModel().selectFirst();
    cbTipo.getSelectionModel().selectFirst();
    tbReceitas.setItems(filtrados);
    dpInicio.valueProperty().addListener((o, a, n) -> carregar());
    dpFim.valueProperty().addListener((o, a, n) -> carregar());
    txFiltro.textProperty().addListener((o, a, n) -> aplicarFiltro());
    cbStatus.valueProperty().addListener((o, a, n) -> aplicarFiltro());
    cbTipo.valueProperty().addListener((o, a, n) -> aplicarFiltro());
    tbReceitas
        .getSelectionModel()
        .selectedItemProperty()
        .addListener((o, a, n) -> atualizarAcoes(n));
    btVisualizar.setOnAction(e -> visualizarReceita());
    btCorrigir.setOnAction(e -> corrigirReceita());
    btHistorico.setOnAction(e -> visualizarHistorico());
    tbReceitas.setOnMouseClicked(
        e -> {
          // A primary double click on a selected row opens the detail without the history, the
          // same as the view button.
          if (e.getButton() == MouseButton.PRIMARY
              && e.getClickCount() == 2
              && tbReceitas.getSelectionModel().getSelectedItem() != null) {
            visualizar(false);
          }
        });
    carregar();
  }

  /** Acompanha a cena para ajustar a escala da tela e instala o comportamento responsivo. */
  private void instalarResponsivoComoCadastroProduto() {
    // Without an injected root there is no scene to follow, so neither the scale nor the
    // responsive layout is set up.
    if (raizReceitas == null) {
      return;
    }
    // The root may not be in a scene yet while initialize runs, so the scene property is watched
    // and the current scene is also connected right away.
    raizReceitas
        .sceneProperty()
        .addListener((obs, anterior, atual) -> conectarCenaEscalaReceitas(atual));
    conectarCenaEscalaReceitas(raizReceitas.getScene());
    AlraResponsivo.instalar(raizReceitas);
  }

  private void conectarCenaEscalaReceitas(Scene novaCena) {
    // Returning on the same scene keeps the size listener from being registered twice.
    if (cenaEscalaReceitas == novaCena) {
      return;
    }
    // The listener is taken off the previous scene first, so that scene's size changes stop
    // rescaling this root.
    if (cenaEscalaReceitas != null) {
      cenaEscalaReceitas.widthProperty().removeListener(listenerDimensoesEscalaReceitas);
      cenaEscalaReceitas.heightProperty().removeListener(listenerDimensoesEscalaReceitas);
    }
    cenaEscalaReceitas = novaCena;
    if (cenaEscalaReceitas != null) {
      cenaEscalaReceitas.widthProperty().addListener(listenerDimensoesEscalaReceitas);
      cenaEscalaReceitas.heightProperty().addListener(listenerDimensoesEscalaReceitas);
      atualizarEscalaTelaPrincipalReceitas();
      // The scale is applied now and once more later on the FX application thread, so a scene size
      // settled after this call is also used.
      Platform.runLater(this::atualizarEscalaTelaPrincipalReceitas);
    }
  }

  private void atualizarEscalaTelaPrincipalReceitas() {
    if (raizReceitas == null || cenaEscalaReceitas == null) {
      return;
    }
    // Forces the root's scale from the current scene width and height on every size change.
    AlraRem.definirEscalaForcada(
        raizReceitas,
        escalaResponsivaReceitas(cenaEscalaReceitas.getWidth(), cenaEscalaReceitas.getHeight()));
  }

  static double escalaResponsivaReceitas(double largura, double altura) {
    return AlraRem.escalaTelaPrincipal(largura, altura);
  }

  private void configurarTabela() {
    // Columns appear in the order of these calls; widths are preferred sizes that the constrained
    // resize policy below may stretch or shrink.
    coluna("Referência", 90, r -> r.id());
    coluna("Venda", 100, r -> data(r.dataVenda()));
    coluna("Receita", 100, r -> data(r.dataReceita()));
    coluna("Tipo", 190, ReceitaLorlanex.Resumo::tipoReceitaDescricao);
    coluna("Notificação", 120, ReceitaLorlanex.Resumo::notificacao);
    coluna("Prescritor", 220, ReceitaLorlanex.Resumo::prescritor);
    coluna("Comprador / paciente", 220, ReceitaLorlanex.Resumo::compradorPaciente);
    coluna("Pedido", 100, ReceitaLorlanex.Resumo::pedidos);
    coluna("Itens", 65, ReceitaLorlanex.Resumo::itens);
    coluna("Status Anvisa", 120, ReceitaLorlanex.Resumo::statusAnvisa);
    coluna("Edição", 180, ReceitaLorlanex.Resumo::statusEdicao);
    tbReceitas.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
  }

  private void coluna(
      String titulo,
      double largura,
      Function<ReceitaLorlanex.Resumo, Object> valor) {
    TableColumn<ReceitaLorlanex.Resumo, Object> coluna = new TableColumn<>(titulo);
    coluna.setPrefWidth(largura);
    // Each cell value is computed from the row when the table asks for it, through the given
    // getter, and wrapped as a read-only value.
    coluna.setCellValueFactory(c -> new ReadOnlyObjectWrapper<>(valor.apply(c.getValue())));
    tbReceitas.getColumns().add(coluna);
  }

  private void carregar() {
    LocalDate inicio = dpInicio.getValue();
    LocalDate fim = dpFim.getValue();
    // A missing date or a start after the end stops the load and leaves the rows from the previous
    // load on screen.
    if (inicio == null || fim == null || inicio.isAfter(fim)) {
      lblStatus.setText("Confira o período informado.");
      return;
    }
    // Cancellation of a still running load is requested before a new one starts.
    if (tarefa != null) tarefa.cancel();
    ocupado(true, "Carregando receitas...");
    tarefa =
        LorlanexTaskRunner.executar(
            "receitas-lorlanex-listar",
            () -> dao.listar(inicio, fim),
            resultado -> {
              // On success the rows are replaced and the current filters reapplied before ocupado
              // turns off, so the count label and buttons match the new rows.
              dados.setAll(resultado);
              aplicarFiltro();
              ocupado(false, "");
            },
            erro -> {
              ocupado(false, "Falha ao carregar.");
              Alerta.mostrarAlerta(
                  stage(), "Erro ao carregar receitas:\n" + LorlanexTaskRunner.mensagemSegura(erro));
            });
  }

  private void aplicarFiltro() {
    String busca = normalizar(txFiltro.getText());
    String status = cbStatus.getValue();
    String tipo = cbTipo.getValue();
    filtrados.setPredicate(
        r ->
            (busca.isEmpty() || contem(r, busca))
                && (status == null
                    || "Todos".equals(status)
                    || statusCorresponde(status, r.statusEdicao()))
                && (tipo == null
                    || "Todos".equals(tipo)
                    || ("Antimicrobiano".equals(tipo)
                        ? r.classeTerapeutica() == 1
                        : r.classeTerapeutica() == 2)));
    // Singular only for exactly one row, for example "1 receita" but "0 receitas" or "3 receitas".
    lblQuantidade.setText(filtrados.size() + (filtrados.size() == 1 ? " receita" : " receitas"));
    // The selection may have been filtered out, so the buttons are recomputed from whatever is
    // still selected.
    atualizarAcoes(tbReceitas.getSelectionModel().getSelectedItem());
  }

  private static boolean contem(ReceitaLorlanex.Resumo r, String busca) {
    // All searchable fields are joined with spaces and normalized, so a search without accents or
    // case, such as "joao", matches "João" in any of them.
    return normalizar(
            r.notificacao()
                + " "
                + r.prescritor()
                + " "
                + r.compradorPaciente()
                + " "
                + r.pedidos()
                + " "
                + r.produtos()
                + " "
                + r.id())
        .contains(busca);
  }

  @FXML
  private void visualizarReceita() {
    visualizar(false);
  }

  @FXML
  private void visualizarHistorico() {
    visualizar(true);
  }

  private void visualizar(boolean historico) {
    ReceitaLorlanex.Resumo selecionada = tbReceitas.getSelectionModel().getSelectedItem();
    // Without a selection nothing happens and no task starts.
    if (selecionada == null) return;
    ocupado(true, "Carregando detalhes...");
    LorlanexTaskRunner.executar(
        "receitas-lorlanex-detalhe",
        () -> dao.buscar(selecionada.id()),
        detalhe -> {
          ocupado(false, "");
          ReceitaLorlanexDialog.visualizar(stage(), detalhe, historico);
        },
        erro -> falha("Erro ao carregar a receita", erro));
  }

  @FXML
  private void corrigirReceita() {
    ReceitaLorlanex.Resumo selecionada = tbReceitas.getSelectionModel().getSelectedItem();
    // Rows not marked editavel cannot start a correction even if the button were triggered.
    if (selecionada == null || !selecionada.editavel()) return;
    ocupado(true, "Revalidando receita...");
    // The detail is fetched again instead of using the row, so the correction dialog works on the
    // current stored state.
    LorlanexTaskRunner.executar(
        "receitas-lorlanex-preparar-correcao",
        () -> dao.buscar(selecionada.id()),
        detalhe -> {
          ocupado(false, "");
          // Saving only happens when the dialog returns a result; closing it without one leaves
          // everything as it was.
          ReceitaLorlanexDialog.editar(stage(), detalhe).ifPresent(resultado -> salvar(detalhe, resultado));
        },
        erro -> falha("Não foi possível preparar a correção", erro));
  }

  private void salvar(ReceitaLorlanex.Detalhe detalhe, ReceitaLorlanexDialog.Resultado resultado) {
    ocupado(true, "Salvando e registrando auditoria...");
    LorlanexTaskRunner.executar(
        "receitas-lorlanex-corrigir",
        () -> {
          // The correction uses the id of the detail that was opened, along with the edit and the
          // reason from the dialog.
          dao.corrigir(detalhe.id(), resultado.edicao(), resultado.motivo());
          return null;
        },
        ignorado -> {
          ocupado(false, "Correção salva com auditoria.");
          Alerta.mostrarInfo(stage(), "Receita corrigida com sucesso. Todas as alterações foram auditadas.");
          // Reloading after a save brings the corrected row, with its new edit status, into the
          // table.
          carregar();
        },
        erro -> falha("Não foi possível corrigir a receita", erro));
  }

  private void falha(String titulo, Throwable erro) {
    // Ends the busy state before the alert so the buttons are usable again once it is dismissed.
    ocupado(false, "Operação não concluída.");
    Alerta.mostrarAlerta(stage(), titulo + ":\n" + LorlanexTaskRunner.mensagemSegura(erro));
  }

  private void atualizarAcoes(ReceitaLorlanex.Resumo selecionada) {
    boolean vazio = selecionada == null;
    btVisualizar.setDisable(vazio);
    btHistorico.setDisable(vazio);
    // Correction also needs the selected row to be editavel; vazio is checked first so editavel is
    // never called on null.
    btCorrigir.setDisable(vazio || !selecionada.editavel());
  }

  private void ocupado(boolean valor, String mensagem) {
    // Unmanaged while idle, so the hidden indicator takes no layout space.
    progressoReceitas.setManaged(valor);
    progressoReceitas.setVisible(valor);
    lblStatus.setText(mensagem);
    btVisualizar.setDisable(valor);
    btCorrigir.setDisable(valor);
    btHistorico.setDisable(valor);
    // Leaving the busy state hands the buttons back to atualizarAcoes, which enables them from the
    // current selection instead of enabling all three.
    if (!valor) atualizarAcoes(tbReceitas.getSelectionModel().getSelectedItem());
  }

  private Stage stage() {
    // Needs the root to be shown in a window, and that window must be a Stage.
    return (Stage) raizReceitas.getScene().getWindow();
  }

  private static String data(LocalDate d) {
    // Rows without a date show an empty cell.
    return d == null ? "" : DATA.format(d);
  }

  static boolean statusCorresponde(String filtro, String statusLinha) {
    String selecionado = normalizar(filtro);
    String linha = normalizar(statusLinha);
    // Both sides are normalized first, so the filter "Revisão pendente" becomes "revisao pendente"
    // and matches an edit status holding that text in any case or accent.
    if (linha.contains(selecionado)) return true;
    return switch (selecionado) {
      case "pode corrigir" -> linha.contains("pode corrigir");
      case "revisao pendente" -> linha.contains("revisao pendente");
      case "somente leitura" -> linha.contains("somente leitura");
      // A row status "Sem item vinculado" does not contain "sem vinculo", so it is matched here
      // under the "Sem vínculo" filter.
      case "sem vinculo" -> linha.contains("sem item vinculado") || linha.contains("sem vinculo");
      case "legado protegido" -> linha.contains("legado protegido");
      default -> false;
    };
  }

  static String normalizar(String t) {
    if (t == null) return "";
    // NFD splits accented letters into base letter plus mark, the marks are removed, then the text
    // is lowercased and trimmed: " Vínculo " becomes "vinculo"; null becomes an empty string.
    return Normalizer.normalize(t, Normalizer.Form.NFD)
        .replaceAll("\\p{M}", "")
        .toLowerCase(Locale.ROOT)
        .trim();
  }
}
