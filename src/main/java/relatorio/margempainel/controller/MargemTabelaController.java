/*
 * Base JavaFX controller for the paged cost-margin history tables. It builds one column per field
 * of the subclass's section, orders and shows those columns from stored per-user preferences, and
 * asks for more rows when the user scrolls near the end. It exports the full result to PDF or
 * Excel on a background thread. Subclasses supply cell values, the query, page loading and file
 * writing, while this class keeps the shared state (page generation, page and export tasks, lock
 * flags) on the FX thread. User actions such as opening the field picker, exporting and cancelling
 * first call ativa(), which compares the session captured by inicializarTabela with the current
 * one and re-checks permission; a mismatch locks the screen for good. Hiding the window calls
 * fechar, which cancels work and stops the executor.
 */
package relatorio.margempainel.controller;

import ajuste.layout.service.BotoesTemaInvertido;

import norvotor.ui.responsivo.AlraRem;
import norvotor.ui.responsivo.AlraResponsivo;
import norvotor.ui.util.Alerta;
import norvotor.ui.util.Tema;

import conexao.DatabaseSettings;

import core.model.SessaoAplicacao;
import core.permissao.Modulos;
import core.permissao.Permissao;

import java.io.File;
import java.math.BigDecimal;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;
import java.util.function.Function;
import java.util.prefs.Preferences;

import javafx.application.Platform;
import javafx.beans.Observable;
import javafx.beans.binding.Bindings;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.geometry.Orientation;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollBar;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableColumnBase;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.input.ScrollEvent;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.stage.Popup;
import javafx.stage.Window;
import javafx.stage.WindowEvent;
import javafx.util.StringConverter;

/** Comportamento compartilhado pelos históricos de custo-margem. */
abstract class MargemTabelaController<I> {

  @FXML protected Parent raiz;
  @FXML protected TableView<I> tabela;
  @FXML protected Label status;
  @FXML protected TextField totalQuantidade;
  @FXML protected TextField totalCusto;
  @FXML protected TextField totalFaturamento;
  @FXML protected TextField totalMargem;
  @FXML protected Button btCampos;
  @FXML protected Button btPdf;
  @FXML protected Button btExcel;
  @FXML protected Button btCancelar;

  /**
   * Dialog sink; in this class only info is used, after a successful export.
   */
  protected final Dialogos dialogos;

  /**
   * Re-evaluated on every ativa and exigirContexto call, so a permission revoked mid-session is
   * noticed on the next action or worker check.
   */
  private final BooleanSupplier autorizado;
  /**
   * When non-null, used instead of the per-user preference node built in inicializarTabela.
   */
  private final Preferences preferenciasInjetadas;
  /**
   * Stays null when preference access throws SecurityException, and is then passed as null to
   * MargemCampos.ler and salvar.
   */
  private Preferences preferencias;

  /**
   * Snapshot taken once in inicializarTabela and compared with Sessao.atual() by record equality.
   */
  protected Sessao sessao;
  protected Window janela;
  /**
   * Incremented by every cancelarPaginas call, even when no page task exists, marking a new page
   * generation.
   */
  protected long geracao;
  /**
   * Overall row count shown by mostrarContagem; reset to zero by limparTabela.
   */
  protected long total;
  protected int pagina;
  /**
   * Selects between the "scroll for more" and "query complete" status texts.
   */
  protected boolean temMais;
  /**
   * True from the start of an export until its success or failure handler runs or cancelarTarefas
   * clears it; while true the table, field picker and a second export are blocked.
   */
  protected boolean exportando;
  /**
   * Set only by ativa and never cleared here, so after a session or permission change the screen
   * stays locked until reopened.
   */
  protected boolean invalidada;
  /**
   * Volatile because exigirContexto reads it on worker threads while fechar sets it on the FX
   * thread.
   */
  protected volatile boolean fechado;
  /**
   * Non-null while a page load is pending; the export buttons stay disabled during that time.
   */
  protected Task<?> tarefaPagina;
  protected Task<?> tarefaExportacao;
  protected final Set<Object> ids = new HashSet<>();
  /**
   * Two daemon threads, so a page load and an export can run at once without keeping the JVM
   * alive; fechar shuts the pool down.
   */
  protected final ExecutorService executor =
      Executors.newFixedThreadPool(
          2,
          runnable -> {
            Thread thread = new Thread(runnable, "relatorio-margem");
            thread.setDaemon(true);
            return thread;
          });

  /**
   * Field-picker popup currently shown, if any; hidden on invalidation and on close.
   */
  private Popup popup;
  /**
   * Vertical scroll bar found in the table skin; null until the skin exists.
   */
  private ScrollBar barra;

  /**
   * Default dialogs that delegate to Alerta for info and error messages.
   */
  static Dialogos dialogosPadrao() {
    return new Dialogos() {
      @Override
      public void info(Window janela, String mensagem) {
        Alerta.mostrarInfo(janela, mensagem);
      }

      @Override
      public void erro(Window janela, String mensagem) {
        Alerta.mostrarAlerta(janela, mensagem);
      }
    };
  }

  /** Revalida cada permissão a cada chamada da tela consumidora. */
  static boolean permitido() {
    // All three flags must hold; any false one denies access.
    return Permissao.isPermRelatorio()
        && Permissao.isPermRelProdutoVend()
        && Modulos.isSISTEMAATIVO();
  }

  /**
   * autorizado and preferencias are stored as given; the preference node is only resolved later,
   * in inicializarTabela.
   */
  MargemTabelaController(
      Dialogos dialogos, BooleanSupplier autorizado, Preferences preferencias) {
    this.dialogos = dialogos;
    this.autorizado = autorizado;
    this.preferenciasInjetadas = preferencias;
  }

  protected abstract MargemCampos.Secao secao();

  /**
   * Value of one field for a row; fed to the cell value factory and later formatted by
   * MargemCampos.formatar.
   */
  protected abstract Object valor(MargemCampos.Campo campo, I item);

  /**
   * When false, both export buttons stay disabled and escolherExportacao returns early.
   */
  protected abstract boolean possuiConsulta();

  /**
   * Called from wheel events and from every scroll-bar value change near the end, so it can be
   * called many times in a row.
   */
  protected abstract void carregarMais();

  /**
   * Called once, by ativa, when the session or permission no longer matches.
   */
  protected abstract void invalidarConsulta();

  /**
   * Receives the same blocked flag that disables the table and field button.
   */
  protected abstract void atualizarEspecificos(boolean bloqueado);

  /**
   * Called on the FX thread before the file chooser opens, so the plan reflects the screen as it
   * was when the button was pressed.
   */
  abstract MargemExportador.Plano capturarExportacao();

  /**
   * Runs on a worker thread and writes to a temporary file; verificarCancelamento throws
   * CancellationException when the task was cancelled or the context changed.
   */
  protected abstract void gravar(
      Path arquivo, boolean pdf, MargemExportador.Plano plano, Runnable verificarCancelamento)
      throws Exception;

  protected final void inicializarTabela() {
    // The session must be read first because the preference node is keyed by its base and
    // employee.
    sessao = Sessao.atual();
    try {
      preferencias =
          preferenciasInjetadas != null
              ? preferenciasInjetadas
              : Preferences.userNodeForPackage(getClass())
                  .node(MargemCampos.chave(sessao.base(), sessao.funcionario()));
    } catch (SecurityException excecao) {
      // Sem acesso às preferências, a tela segue sem persistir os campos.
      preferencias = null;
    }
    BotoesTemaInvertido.instalar(raiz);
    tabela.setPlaceholder(new Label("Nenhum resultado. Informe os filtros e gere o relatório."));

    // One column per field of the section; sorting is disabled, and the width is 250 for product
    // and characteristic, 195 for date and 145 otherwise.
    for (MargemCampos.Campo campo : MargemCampos.campos(secao())) {
      TableColumn<I, Object> coluna = new TableColumn<>(MargemCampos.rotulo(campo));
      // The field kept as user data is how selecionados, exibirCampos and the field picker
      // identify each column.
      coluna.setUserData(campo);
      coluna.setSortable(false);
      double largura;
      switch (campo) {
        case PRODUTO, CARACTERISTICA -> largura = 250.0;
        case DATA -> largura = 195.0;
        default -> largura = 145.0;
      }
      coluna.setPrefWidth(largura);
      coluna.setCellValueFactory(v -> new ReadOnlyObjectWrapper<>(valor(campo, v.getValue())));
      coluna.setCellFactory(
          c ->
              new TableCell<>() {
                @Override
                protected void updateItem(Object v, boolean vazio) {
                  super.updateItem(v, vazio);
                  // Empty cells get null text so a reused cell does not keep an older row's text.
                  setText(vazio ? null : MargemCampos.formatar(campo, v));
                }
              });
      tabela.getColumns().add(coluna);
    }
    // Hides unselected columns rather than removing them, so they can be shown again later.
    exibirCampos(MargemCampos.ler(preferencias, secao()));

    // The scroll bar only exists once a skin is built; runLater waits until it has been laid out.
    tabela.skinProperty().addListener((o, antigo, novo) -> Platform.runLater(this::instalarRolagem));
    tabela.addEventFilter(ScrollEvent.SCROLL, evento -> {
      // A wheel move down loads more when the rows fit without a visible scroll bar or the bar is
      // near its end; without the first case a short first page could never grow.
      if (evento.getDeltaY() < 0 && (barra == null || !barra.isVisible() || pertoDoFim())) {
        carregarMais();
      }
    });

    btCampos.setOnAction(e -> abrirCampos());
    btPdf.setOnAction(e -> escolherExportacao(true));
    btExcel.setOnAction(e -> escolherExportacao(false));
    btCancelar.setOnAction(e -> cancelarConsulta());
    // The window is only known once the root joins a scene, and it may change later, so both the
    // scene and its window are observed.
    raiz.sceneProperty().addListener((o, cenaAntiga, cenaNova) -> {
      if (cenaNova != null) {
        cenaNova.windowProperty().addListener((p, wa, wn) -> observarJanela(wn));
        observarJanela(cenaNova.getWindow());
      }
    });
  }

  /** Confere sessão e permissão; ao detectar mudança, invalida a tela e cancela as tarefas. */
  protected final boolean ativa() {
    if (fechado || invalidada) {
      return false;
    }
    // Sessao equality compares all five components, so a change of employee, permission or
    // database address counts as a change.
    if (!sessao.equals(Sessao.atual()) || !autorizado.getAsBoolean()) {
      invalidada = true;
      cancelarTarefas();
      invalidarConsulta();
      limparTabela();
      if (popup != null) {
        popup.hide();
      }
      status.setText("Sessão ou permissão alterada. Reabra o relatório.");
      atualizarControles();
      return false;
    }
    return true;
  }

  /**
   * Lança CancellationException se a tela foi fechada, a thread foi interrompida ou a sessão ou
   * permissão mudou.
   */
  protected final void exigirContexto() {
    // Safe to call from workers; the interrupt flag check catches cancel(true) from
    // cancelarPaginas or cancelarTarefas.
    if (fechado || Thread.currentThread().isInterrupted() || !sessao.equals(Sessao.atual())
        || !autorizado.getAsBoolean()) {
      throw new CancellationException("Sessão ou permissão alterada.");
    }
  }

  /**
   * Hook run by cancelarPaginas after the page task is dropped.
   */
  protected void cancelarAuxiliares() {
    // Sobrescrito pela tela que possui consultas auxiliares.
  }

  /** Invalida a página atual e também as consultas auxiliares. */
  protected final void cancelarPaginas() {
    geracao++;
    if (tarefaPagina != null) {
      // cancel(true) interrupts the worker thread, which exigirContexto then detects.
      tarefaPagina.cancel(true);
    }
    tarefaPagina = null;
    cancelarAuxiliares();
  }

  private void cancelarTarefas() {
    cancelarPaginas();
    if (tarefaExportacao != null) {
      tarefaExportacao.cancel(true);
    }
    tarefaExportacao = null;
    // Cleared here because a cancelled Task runs neither its succeeded nor its failed handler,
    // which would otherwise reset this flag.
    exportando = false;
  }

  void cancelarConsulta() {
    if (!ativa()) {
      return;
    }
    cancelarTarefas();
    status.setText("Operação cancelada.");
    atualizarControles();
  }

  /** Encerra a tela: cancela as tarefas, fecha o popup e desliga o executor. */
  public final void fechar() {
    // Repeated calls, such as a second WINDOW_HIDDEN event, do nothing.
    if (fechado) {
      return;
    }
    fechado = true;
    cancelarTarefas();
    if (popup != null) {
      popup.hide();
    }
    // Interrupts running tasks; the executor accepts no new ones afterwards.
    executor.shutdownNow();
  }

  private void observarJanela(Window w) {
    // Skips a window that is already observed, so the hide handler is added once per window.
    if (w == null || w == janela) {
      return;
    }
    janela = w;
    w.addEventHandler(WindowEvent.WINDOW_HIDDEN, e -> fechar());
  }

  protected final void limparTabela() {
    ids.clear();
    total = 0L;
    temMais = false;
    tabela.getItems().clear();
    for (TextField campo :
        List.of(totalQuantidade, totalCusto, totalFaturamento, totalMargem)) {
      // A dash shows that no totals are available.
      campo.setText("—");
    }
  }

  protected final void mostrarTotais(
      BigDecimal quantidade,
      BigDecimal custo,
      BigDecimal faturamento,
      BigDecimal margem) {
    totalQuantidade.setText(
        MargemCampos.formatar(MargemCampos.Campo.QUANTIDADE, quantidade));
    totalCusto.setText(MargemCampos.formatar(MargemCampos.Campo.CUSTO, custo));
    totalFaturamento.setText(
        MargemCampos.formatar(MargemCampos.Campo.FATURAMENTO, faturamento));
    totalMargem.setText(MargemCampos.formatar(MargemCampos.Campo.MARGEM, margem));
  }

  protected final void mostrarContagem(String unidade) {
    // For example, 50 rows loaded of 120 with temMais true reads "50 de 120 <unidade> • role para
    // carregar mais (50 por lote)".
    status.setText(
        tabela.getItems().size()
            + " de "
            + total
            + " "
            + unidade
            + (temMais
                ? " • role para carregar mais (50 por lote)"
                : " • consulta completa"));
    atualizarControles();
    // A new page can rebuild the skin's scroll bar, so it is looked up again after layout.
    Platform.runLater(this::instalarRolagem);
  }

  protected final void atualizarControles() {
    // Exports need a query and no pending page load; Cancel is enabled only while a page, export
    // or auxiliary query is pending.
    boolean bloqueado = fechado || invalidada || exportando;
    tabela.setDisable(bloqueado);
    btCampos.setDisable(bloqueado);
    btPdf.setDisable(bloqueado || !possuiConsulta() || tarefaPagina != null);
    btExcel.setDisable(btPdf.isDisable());
    btCancelar.setDisable(
        fechado
            || invalidada
            || (tarefaPagina == null && tarefaExportacao == null && !auxiliarPendente()));
    atualizarEspecificos(bloqueado);
  }

  /**
   * Hook that subclasses with auxiliary queries override to keep Cancel enabled while those run.
   */
  protected boolean auxiliarPendente() {
    return false;
  }

  private void instalarRolagem() {
    if (!ativa()) {
      return;
    }
    for (Node nodo : tabela.lookupAll(".scroll-bar")) {
      // The identity check against barra keeps the same bar from getting a second listener when
      // this runs again.
      if (nodo instanceof ScrollBar candidata
          && candidata.getOrientation() == Orientation.VERTICAL
          && candidata != barra) {
        barra = candidata;
        candidata.valueProperty().addListener((o, a, n) -> {
          if (pertoDoFim()) {
            carregarMais();
          }
        });
      }
    }
  }

  private boolean pertoDoFim() {
    // Near the end means the last 5% of the range: with min 0 and max 1, values from 0.95 count;
    // an empty range never does.
    return barra != null
        && barra.getMax() > barra.getMin()
        && barra.getValue() >= barra.getMax() - ((barra.getMax() - barra.getMin()) * 0.05);
  }

  List<MargemCampos.Campo> selecionados() {
    // Visible columns in the table's current order.
    return tabela.getColumns().stream()
        .filter(TableColumnBase::isVisible)
        .map(coluna -> (MargemCampos.Campo) coluna.getUserData())
        .toList();
  }

  void aplicarCampos(List<MargemCampos.Campo> campos) {
    if (!ativa() || exportando) {
      return;
    }
    // Validated before anything is shown; if saving is denied by SecurityException, the columns
    // stay applied and only the status text reports it.
    MargemCampos.validar(secao(), campos);
    exibirCampos(campos);
    try {
      MargemCampos.salvar(preferencias, secao(), campos);
    } catch (SecurityException excecao) {
      status.setText("Campos aplicados; não foi possível salvar a preferência.");
    }
  }

  private void exibirCampos(List<MargemCampos.Campo> campos) {
    // Selected fields come first in the given order, followed by the unselected ones in their
    // previous order, all hidden. For example, columns A,B,C,D with fields [C,A] become C,A,B,D
    // with B and D hidden.
    List<TableColumn<I, ?>> antigas = new ArrayList<>(tabela.getColumns());
    List<TableColumn<I, ?>> novas = new ArrayList<>();
    for (MargemCampos.Campo campo : campos) {
      antigas.stream().filter(coluna -> coluna.getUserData() == campo)
          .findFirst()
          .ifPresent(novas::add);
    }
    antigas.stream().filter(coluna -> !campos.contains(coluna.getUserData())).forEach(novas::add);
    tabela.getColumns().setAll(novas);
    tabela.getColumns()
        .forEach(coluna -> coluna.setVisible(campos.contains(coluna.getUserData())));
  }

  private void abrirCampos() {
    if (!ativa() || exportando) {
      return;
    }
    // Only one picker is kept open at a time.
    if (popup != null) {
      popup.hide();
    }
    VBox painel = new VBox(12);
    painel.setPadding(new Insets(20));
    painel.getStyleClass().add("painel");
    Label titulo = new Label("Campos da tabela, PDF e Excel");
    titulo.getStyleClass().add("letra-painel-h1");

    VBox lista = new VBox(10);
    EnumMap<MargemCampos.Campo, CheckBox> checks = new EnumMap<>(MargemCampos.Campo.class);
    for (MargemCampos.Campo campo : MargemCampos.campos(secao())) {
      CheckBox check = new CheckBox(MargemCampos.rotulo(campo));
      check.getStyleClass().add("letra-painel-h2");
      check.setSelected(selecionados().contains(campo));
      checks.put(campo, check);
      lista.getChildren().add(check);
    }
    ScrollPane rolagem = new ScrollPane(lista);
    rolagem.setFitToWidth(true);
    rolagem.setMaxHeight(360);

    Button aplicar = new Button("Aplicar");
    aplicar.getStyleClass().addAll("botao", "botao-invertido");
    // Apply is disabled while no box is ticked, so at least one field always stays selected; the
    // binding listens to every checkbox.
    aplicar.disableProperty().bind(
        Bindings.createBooleanBinding(
            () -> checks.values().stream().noneMatch(CheckBox::isSelected),
            checks.values().stream()
                .map(CheckBox::selectedProperty)
                .toArray(Observable[]::new)));
    painel.getChildren().addAll(titulo, rolagem, aplicar);
    Tema.aplicar(painel);
    BotoesTemaInvertido.instalar(painel);
    // The popup content is not inside the main root's scene, so the root's scale is forced onto
    // it.
    AlraRem.definirEscalaForcada(painel, AlraRem.escala(raiz));

    Popup atual = new Popup();
    popup = atual;
    atual.setAutoHide(true);
    atual.setHideOnEscape(true);
    atual.getContent().add(painel);
    aplicar.setOnAction(e -> {
      // Fields are collected in the table's current column order, hidden ones included, so a
      // re-enabled field keeps its position.
      aplicarCampos(
          tabela.getColumns().stream()
              .map(coluna -> (MargemCampos.Campo) coluna.getUserData())
              .filter(campo -> checks.get(campo).isSelected())
              .toList());
      atual.hide();
    });
    atual.setOnShown(e -> {
      painel.applyCss();
      AlraResponsivo.capturarBasesDoTema(painel);
      AlraResponsivo.instalar(painel);
    });
    atual.setOnHidden(e -> {
      // Unbinding when the popup hides releases the listeners on its checkboxes.
      aplicar.disableProperty().unbind();
      AlraResponsivo.desinstalar(painel);
    });
    // localToScreen returns null when the button is not on screen, and then no popup is shown.
    Point2D ponto = btCampos.localToScreen(0, btCampos.getHeight());
    if (ponto != null) {
      atual.show(janela, ponto.getX(), ponto.getY());
    }
  }

  private void escolherExportacao(boolean pdf) {
    if (!ativa() || exportando || !possuiConsulta() || tarefaPagina != null) {
      return;
    }
    MargemExportador.Plano plano = capturarExportacao();
    FileChooser seletor = new FileChooser();
    String extensao = pdf ? ".pdf" : ".xls";
    seletor.setTitle("Exportar relatório de margem");
    seletor.setInitialFileName(
        "margem-" + secao().name().toLowerCase(Locale.ROOT) + extensao);
    seletor.getExtensionFilters()
        .add(new FileChooser.ExtensionFilter(pdf ? "PDF" : "Excel", "*" + extensao));
    File arquivo = seletor.showSaveDialog(janela);
    // The session is checked again because it may have changed while the modal dialog was open.
    if (arquivo == null || !ativa()) {
      return;
    }
    exportar(
        Path.of(
            arquivo.toString().toLowerCase(Locale.ROOT).endsWith(extensao)
                ? arquivo.toString()
                : arquivo + extensao),
        pdf,
        plano);
  }

  void exportar(Path destino, boolean pdf, MargemExportador.Plano plano) {
    if (!ativa() || exportando) {
      return;
    }
    Task<Void> tarefa =
        new Task<>() {
          @Override
          protected Void call() throws Exception {
            Path absoluto = destino.toAbsolutePath();
            // The temporary file sits in the destination directory, so the final move stays on the
            // same file system and the destination is only replaced once writing has finished.
            Path temporario = Files.createTempFile(absoluto.getParent(), ".margem-", ".tmp");
            try {
              verificar();
              gravar(temporario, pdf, plano, this::verificar);
              // Sessao.atual uses this same lock; the monitor is reentrant, so verificar can still
              // read the session inside it.
              synchronized (DatabaseSettings.class) {
                verificar();
                try {
                  Files.move(
                      temporario,
                      absoluto,
                      StandardCopyOption.ATOMIC_MOVE,
                      StandardCopyOption.REPLACE_EXISTING);
                } catch (AtomicMoveNotSupportedException excecao) {
                  verificar();
                  Files.move(temporario, absoluto, StandardCopyOption.REPLACE_EXISTING);
                }
              }
              return null;
            } finally {
              // After a successful move the file is already gone and this does nothing; on failure
              // or cancellation it removes the partial file.
              Files.deleteIfExists(temporario);
            }
          }

          private void verificar() {
            if (isCancelled()) {
              throw new CancellationException();
            }
            exigirContexto();
          }
        };
    tarefaExportacao = tarefa;
    exportando = true;
    status.setText("Exportando o resultado completo...");
    atualizarControles();
    tarefa.setOnSucceeded(
        evento -> {
          // Results from a replaced task, or arriving after invalidation or close, are ignored.
          if (!ativa() || tarefaExportacao != tarefa) return;
          tarefaExportacao = null;
          exportando = false;
          status.setText("Exportação concluída.");
          atualizarControles();
          dialogos.info(janela, "Arquivo criado com sucesso!");
        });
    tarefa.setOnFailed(
        evento -> {
          // A failure only updates the status text; no error dialog is shown.
          if (!ativa() || tarefaExportacao != tarefa) return;
          tarefaExportacao = null;
          exportando = false;
          status.setText("Não foi possível concluir a exportação.");
          atualizarControles();
        });
    executor.submit(tarefa);
  }

  /**
   * One-way converter: null becomes an empty string, and parsing text back throws
   * UnsupportedOperationException.
   */
  static <T> StringConverter<T> converter(Function<T, String> rotulo) {
    return new StringConverter<>() {
      @Override
      public String toString(T valor) {
        return valor == null ? "" : rotulo.apply(valor);
      }

      @Override
      public T fromString(String texto) {
        throw new UnsupportedOperationException();
      }
    };
  }

  interface Dialogos {
    void info(Window janela, String mensagem);

    void erro(Window janela, String mensagem);
  }

  /**
   * base joins server address, port and database name, so switching databases changes session
   * equality.
   */
  record Sessao(
      int funcionario, String identificador, String nome, String permissao, String base) {
    static Sessao atual() {
      synchronized (DatabaseSettings.class) {
        return new Sessao(
            SessaoAplicacao.idFunc,
            SessaoAplicacao.idFuncionario,
            SessaoAplicacao.nomeFuncionario,
            SessaoAplicacao.permissao,
            DatabaseSettings.getIpServidor()
                + ":"
                + DatabaseSettings.getPorta()
                + "/"
                + DatabaseSettings.getDataBase());
      }
    }
  }
}
