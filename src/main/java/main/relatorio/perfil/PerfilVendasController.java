/*
 * Drives a sales-profile report screen: the user picks a date range and an employee, a background
 * task fetches revenue grouped into weekday and hour bands, and the result fills two tables, two
 * charts and three summary fields, from which a PDF or Excel file can be written. Work leaves the
 * JavaFX thread through a two-thread daemon executor, and each task checks the session and
 * permission before and after its work. Completion handlers act only if their task is still the
 * one recorded in its field. User actions go through ativa, which compares the session captured at
 * initialize; on a mismatch it cancels everything, clears the data and locks the controls with no
 * way back. Column choice and order per tab are kept in preferences and carried into exports
 * through a Plano snapshot.
 */
package main.relatorio.perfil;

import ajuste.layout.service.BotoesTemaInvertido;

import norvotor.ui.responsivo.AlraRem;
import norvotor.ui.responsivo.AlraResponsivo;
import norvotor.ui.util.Alerta;
import norvotor.ui.util.Tema;
import norvotor.ui.util.Tempo;

import conexao.DatabaseSettings;

import consultas.execucao.ConsultasLocais;

import core.model.SessaoAplicacao;
import core.permissao.Permissao;

import java.io.File;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.DateTimeException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;
import java.util.function.Function;
import java.util.prefs.Preferences;

import javafx.beans.Observable;
import javafx.beans.binding.Bindings;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.geometry.Point2D;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Control;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableColumnBase;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.stage.Popup;
import javafx.stage.Window;
import javafx.stage.WindowEvent;
import javafx.util.StringConverter;

import main.relatorio.perfil.PerfilCampos.Campo;
import main.relatorio.perfil.PerfilCampos.Ordem;
import main.relatorio.perfil.PerfilCampos.Secao;

import relatorio.consulta.ConsultaFaturamento;
import relatorio.consulta.ConsultaFaturamento.Funcionario;
import relatorio.consulta.ConsultaFaturamento.Funcionarios;
import relatorio.consulta.ConsultaPerfilVendas;
import relatorio.consulta.ConsultaPerfilVendas.Faixa;
import relatorio.consulta.ConsultasPerfilVendasLocal;
import relatorio.consulta.ConsultasPerfilVendasLocal.ResultadoPerfil;

/**
 * Controla o relatório de perfil de vendas, com o faturamento agrupado por dia
 * da semana e por hora do dia, em tabelas, gráficos e exportação.
 */
public final class PerfilVendasController {
    @FXML private Parent raiz;
    @FXML private DatePicker inicio;
    @FXML private DatePicker fim;
    @FXML private ComboBox<Funcionario> funcionario;
    @FXML private ComboBox<Ordem> ordem;
    @FXML private TabPane abas;
    @FXML private TableView<Faixa> dias;
    @FXML private TableView<Faixa> horas;
    /**
     * The two chart panels are always shown or hidden together by alternarGrafico.
     */
    @FXML private VBox painelDias, painelHoras;
    @FXML private Label avisoDias, avisoHoras, status;
    @FXML private TextField faturamento, pedidos, ticket;
    @FXML private Button gerar, cancelar, alternarGrafico, campos, pdf, excel;

    /**
     * Collaborators that the package-private constructor can replace; when preferenciasInjetadas
     * is non-null it is used instead of the per-user preferences node.
     */
    private final Fonte fonte;
    private final Dialogos dialogos;
    private final BooleanSupplier autorizado;
    private final Preferences preferenciasInjetadas;
    /**
     * Resolved in initialize; it stays null when the preferences API throws SecurityException, and
     * is then handed as null to PerfilCampos.ler and salvar.
     */
    private Preferences preferencias;
    /**
     * Two daemon threads, so the employee load and a query or export can run side by side without
     * keeping the JVM alive; fechar shuts it down.
     */
    private final ExecutorService executor = Executors.newFixedThreadPool(2, r -> {
        Thread t = new Thread(r, "perfil-vendas");
        t.setDaemon(true);
        return t;
    });
    /**
     * Sort order per tab; the ordem combo always shows the entry of the selected tab.
     */
    private final EnumMap<Secao, Ordem> ordens = new EnumMap<>(Secao.class);
    /**
     * Snapshot taken at initialize and compared with Sessao.atual() by ativa and exigirContexto.
     */
    private Sessao sessao;
    /**
     * Parameters, result and employee label of the last successful query, set together, so exports
     * describe the data shown even after the filters have changed.
     */
    private ConsultaPerfilVendas.Parametros aplicados;
    private ResultadoPerfil resultado;
    private String funcionarioAplicado;
    private PerfilGrafico graficoDias, graficoHoras;
    /**
     * Each field holds the pending task of its kind or null; handlers compare themselves with it
     * to drop results of replaced or cancelled tasks.
     */
    private Task<?> tarefaConsulta, tarefaOpcoes, tarefaExportacao;
    /**
     * Bumped by cancelarConsulta; a query handler whose captured value differs is stale. For
     * example, a query started at 3 and then cancelled (geracao becomes 4) ignores its late
     * success.
     */
    private long geracao;
    /**
     * ajustandoOrdem mutes the ordem listener while a tab change rewrites the combo; exportando
     * blocks new queries, exports and column changes; sessaoAlterada is never reset once set.
     */
    private boolean sessaoAlterada, exportando, ajustandoOrdem;
    /**
     * volatile because verificar reads it on the export worker thread.
     */
    private volatile boolean fechado;
    private Window janela;
    private Popup popup;

    /**
     * Default wiring: data through ConsultasLocais.exigir with the profile and employee queries,
     * messages through Alerta, and access only with both the report and the revenue-report
     * permissions.
     */
    public PerfilVendasController() {
        this(new Fonte() {
            @Override public ResultadoPerfil dados(
                    ConsultaPerfilVendas.Parametros parametros) {
                return ConsultasLocais.exigir(ConsultasPerfilVendasLocal.DADOS,
                        parametros);
            }

            @Override public ConsultaFaturamento.Funcionarios funcionarios() {
                return ConsultasLocais.exigir(ConsultaFaturamento.FUNCIONARIOS,
                        new ConsultaFaturamento.SemParametros());
            }
        }, new Dialogos() {
            @Override public void erro(Window janela, String mensagem) {
                Alerta.mostrarAlerta(janela, mensagem);
            }

            @Override public void info(Window janela, String mensagem) {
                Alerta.mostrarInfo(janela, mensagem);
            }
        }, () -> Permissao.isPermRelatorio()
                && Permissao.isPermRelFaturamento(), null);
    }

    PerfilVendasController(Fonte fonte, Dialogos dialogos,
            BooleanSupplier autorizado, Preferences preferencias) {
        this.fonte = fonte;
        this.dialogos = dialogos;
        this.autorizado = autorizado;
        this.preferenciasInjetadas = preferencias;
    }

    @FXML
    private void initialize() {
        // Captured first, because the preferences node key and every later ativa check depend on
        // it.
        sessao = Sessao.atual();
        try {
            // The node lies under this class's package node and is keyed per base and user by
            // PerfilCampos.chave.
            preferencias = preferenciasInjetadas != null
                    ? preferenciasInjetadas
                    : Preferences.userNodeForPackage(getClass()).node(PerfilCampos
                            .chave(sessao.base(), sessao.usuario()));
        } catch (SecurityException e) {
            preferencias = null;
        }
        BotoesTemaInvertido.instalar(raiz);
        // Default period runs from the first of the current month to today, for example the 1st to
        // the 17th when today is the 17th.
        inicio.setValue(LocalDate.now().withDayOfMonth(1));
        fim.setValue(LocalDate.now());
        funcionario.setConverter(converter(PerfilVendasController::nomeFuncionario));
        ordem.getItems().setAll(PerfilCampos.Ordem.values());
        ordem.setConverter(converter(this::nomeOrdem));
        for (Secao secao : Secao.values())
            ordens.put(secao, PerfilCampos.Ordem.NATURAL);
        ordem.setValue(PerfilCampos.Ordem.NATURAL);
        // Must run after preferencias is set, since configurarTabela reads the saved columns from
        // it.
        configurarTabela(dias, Secao.DIAS);
        configurarTabela(horas, Secao.HORAS);
        graficoDias = new PerfilGrafico(avisoDias, this::ativa);
        graficoHoras = new PerfilGrafico(avisoHoras, this::ativa);
        painelDias.getChildren().add(rolagemGrafico(graficoDias));
        painelHoras.getChildren().add(rolagemGrafico(graficoHoras));
        gerar.setOnAction(_ -> gerar());
        cancelar.setOnAction(_ -> cancelar());
        campos.setOnAction(_ -> abrirCampos());
        alternarGrafico.setOnAction(_ -> alternarGrafico());
        pdf.setOnAction(_ -> escolherExportacao(true));
        excel.setOnAction(_ -> escolherExportacao(false));
        // A sort change affects only the selected tab; null values come from the tab listener's
        // reset and are skipped.
        ordem.valueProperty().addListener((_, _, nova) -> {
            if (ajustandoOrdem || nova == null || !ativa()) {
                return;
            }
            ordens.put(secao(), nova);
            atualizarTabela(secao());
        });
        // The value passes through null and the converter is reinstalled so the combo rebuilds its
        // text, because the NATURAL label depends on the tab; ajustandoOrdem keeps the ordem
        // listener from writing into ordens meanwhile.
        abas.getSelectionModel().selectedIndexProperty().addListener((_, _, _) -> {
            if (!ativa()) {
                return;
            }
            ajustandoOrdem = true;
            ordem.setValue(null);
            ordem.setValue(ordens.get(secao()));
            ajustandoOrdem = false;
            ordem.setConverter(converter(this::nomeOrdem));
            atualizarControles();
        });
        // Changing a filter only warns; the shown data and the export plan stay as they were until
        // Gerar runs again.
        for (ObjectProperty<? extends Object> propriedade : List.of(inicio.valueProperty(),
                fim.valueProperty(), funcionario.valueProperty())) {
            propriedade.addListener((_, _, _) -> {
                if (aplicados == null || !ativa()) {
                    return;
                }
                status.setText("Filtros alterados. Gere para aplicá-los; a exportação "
                        + "mantém os dados exibidos.");
            });
        }
        // The window may not exist yet during initialize, so the hide handler is attached whenever
        // the scene gets a window.
        raiz.sceneProperty().addListener((_, _, cena) -> {
            if (cena == null) {
                return;
            }
            cena.windowProperty().addListener((_, _, nova) -> observarJanela(nova));
            observarJanela(cena.getWindow());
        });
        // Until this load ends, tarefaOpcoes is non-null and Gerar stays disabled.
        carregarFuncionarios();
        atualizarControles();
    }

    /**
     * Display-only converter: null shows as empty text and fromString throws, so it fits only
     * combos whose text is not edited.
     */
    private static <T> StringConverter<T> converter(Function<T, String> rotulo) {
        return new StringConverter<>() {
            @Override public String toString(T valor) {
                return valor == null ? "" : rotulo.apply(valor);
            }

            @Override public T fromString(String texto) {
                throw new UnsupportedOperationException();
            }
        };
    }

    /**
     * The chart is stretched to the viewport with no vertical bar, so horizontal scrolling appears
     * only when the chart cannot shrink to the width.
     */
    private ScrollPane rolagemGrafico(PerfilGrafico grafico) {
        ScrollPane rolagem = new ScrollPane(grafico);
        rolagem.setFitToWidth(true);
        rolagem.setFitToHeight(true);
        rolagem.setVbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        rolagem.setMinHeight(Double.NEGATIVE_INFINITY);
        rolagem.getStyleClass().add("perfil-rolagem");
        return rolagem;
    }

    /**
     * Id 0 is the synthetic all-employees entry; otherwise the id is appended, e.g. name X with id
     * 7 gives "X (#7)".
     */
    private static String nomeFuncionario(Funcionario funcionario) {
        return funcionario.id() == 0 ? "Todos"
                : funcionario.nome() + " (#" + funcionario.id() + ")";
    }

    /**
     * The NATURAL label follows the selected tab: weekday order on DIAS, time of day on HORAS.
     */
    private String nomeOrdem(PerfilCampos.Ordem item) {
        return switch (item) {
            case NATURAL -> secao() == Secao.DIAS ? "Dia da semana" : "Horário";
            case MAIOR_FATURAMENTO -> "Maior faturamento";
            case MENOR_FATURAMENTO -> "Menor faturamento";
        };
    }

    /**
     * Index 1 is HORAS; any other index, including -1 with nothing selected, maps to DIAS.
     */
    private Secao secao() {
        return abas.getSelectionModel().getSelectedIndex() == 1 ? Secao.HORAS
                : Secao.DIAS;
    }

    private TableView<Faixa> tabela(Secao secao) {
        return secao == Secao.DIAS ? dias : horas;
    }

    /**
     * Creates one column per Campo, tagged with it as user data; order and visibility then come
     * from the saved preferences. Sorting by header is off because rows are ordered through the
     * ordem combo. Non-band cells are computed at render time against the total revenue of the
     * current result, or null when there is none.
     */
    private void configurarTabela(TableView<Faixa> tabela, Secao secao) {
        tabela.setPlaceholder(new Label("Informe os filtros e gere o relatório."));
        for (Campo campo : Campo.values()) {
            TableColumn<Faixa, Object> coluna = new TableColumn<>(
                    PerfilCampos.rotulo(secao, campo));
            coluna.setUserData(campo);
            coluna.setSortable(false);
            coluna.setPrefWidth(campo == Campo.FAIXA ? 300 : 260);
            coluna.setCellValueFactory(v -> new ReadOnlyObjectWrapper<>(
                    campo == Campo.FAIXA ? PerfilCampos.faixa(secao, v.getValue())
                            : PerfilCampos.valor(campo, v.getValue(), resultado == null
                                    ? null : resultado.dados().faturamento())));
            coluna.setCellFactory(_ -> new TableCell<>() {
                @Override protected void updateItem(Object item, boolean vazio) {
                    super.updateItem(item, vazio);
                    setText(vazio ? null : PerfilCampos.formatar(campo, item));
                }
            });
            tabela.getColumns().add(coluna);
        }
        exibirCampos(secao, PerfilCampos.ler(preferencias, secao));
    }

    private void carregarFuncionarios() {
        Task<Funcionarios> t = new Task<>() {
            @Override protected Funcionarios call() throws Exception {
                exigirContexto();
                Funcionarios r = fonte.funcionarios();
                exigirContexto();
                return r;
            }
        };
        tarefaOpcoes = t;
        t.setOnSucceeded(_ -> {
            if (!ativa() || tarefaOpcoes != t)
                return;
            tarefaOpcoes = null;
            funcionario.getItems().setAll(new Funcionario(0, "Todos"));
            t.getValue().itens().stream().filter(item -> item.id() != 0)
                    .forEach(funcionario.getItems()::add);
            funcionario.getSelectionModel().selectFirst();
            atualizarControles();
        });
        t.setOnFailed(_ -> {
            if (!ativa() || tarefaOpcoes != t)
                return;
            tarefaOpcoes = null;
            status.setText("Não foi possível carregar os funcionários. Reabra "
                    + "o relatório.");
            atualizarControles();
        });
        executor.submit(t);
    }

    /**
     * Checks in order: typed text is committed to both pickers (parse errors become "Informe datas
     * válidas."), both dates exist with start not after end (same day allowed), and an employee is
     * chosen. Errors are IllegalArgumentException, which gerar shows as a dialog.
     */
    ConsultaPerfilVendas.Parametros parametros() {
        try {
            Tempo.confirmarDataDigitada(inicio);
            Tempo.confirmarDataDigitada(fim);
        } catch (DateTimeException _) {
            throw new IllegalArgumentException("Informe datas válidas.");
        }
        if (inicio.getValue() == null || fim.getValue() == null
                || inicio.getValue().isAfter(fim.getValue()))
            throw new IllegalArgumentException("Informe um período válido.");
        if (funcionario.getValue() == null)
            throw new IllegalArgumentException("Aguarde o carregamento dos funcionários.");
        return new ConsultaPerfilVendas.Parametros(inicio.getValue(), fim.getValue(),
                funcionario.getValue().id());
    }

    /**
     * Cancels any running query and clears the screen before starting, so old and new results
     * never mix; it does nothing while exporting or while employees load.
     */
    void gerar() {
        if (!ativa() || exportando || tarefaOpcoes != null)
            return;
        ConsultaPerfilVendas.Parametros p;
        try {
            p = parametros();
        } catch (IllegalArgumentException e) {
            dialogos.erro(janela, e.getMessage());
            return;
        }
        cancelarConsulta();
        limparDados();
        // Read after cancelarConsulta bumped geracao, so this task owns the new value.
        final long g = geracao;
        // Captured now, since the combo may change before the query ends.
        final String nome = nomeFuncionario(funcionario.getValue());
        Task<ResultadoPerfil> t = new Task<>() {
            @Override protected ResultadoPerfil call() throws Exception {
                exigirContexto();
                ResultadoPerfil r = fonte.dados(p);
                exigirContexto();
                return r;
            }
        };
        tarefaConsulta = t;
        status.setText("Consultando o período completo...");
        atualizarControles();
        // Fills both tables, both charts and the summary only if this task is still current and
        // the session is unchanged.
        t.setOnSucceeded(_ -> {
            if (!ativa() || tarefaConsulta != t || g != geracao)
                return;
            tarefaConsulta = null;
            resultado = t.getValue();
            aplicados = p;
            funcionarioAplicado = nome;
            atualizarTabela(Secao.DIAS);
            atualizarTabela(Secao.HORAS);
            var r = resultado.dados();
            graficoDias.mostrar(Secao.DIAS, r.dias());
            graficoHoras.mostrar(Secao.HORAS, r.horas());
            avisoDias.setText("Faturamento por dia da semana • valores acumulados "
                    + "no período completo");
            avisoHoras.setText("Faturamento por hora do dia • valores acumulados no "
                    + "período completo");
            faturamento.setText(PerfilCampos.formatar(Campo.FATURAMENTO, r.faturamento()));
            pedidos.setText(Integer.toString(r.pedidos()));
            ticket.setText(PerfilCampos.formatar(Campo.FATURAMENTO, r.ticketMedio()));
            status.setText("7 dias da semana • 24 horas do dia • consulta completa "
                    + "• " + p.inicio() + " a " + p.fim());
            atualizarControles();
        });
        t.setOnFailed(_ -> {
            if (!ativa() || tarefaConsulta != t || g != geracao)
                return;
            tarefaConsulta = null;
            status.setText("Não foi possível consultar o perfil. Gere novamente para tentar.");
            atualizarControles();
        });
        executor.submit(t);
    }

    /**
     * The refresh is needed because cell values read the result's total revenue when rendered.
     */
    private void atualizarTabela(Secao secao) {
        TableView<Faixa> tabela = tabela(secao);
        if (resultado == null) {
            tabela.getItems().clear();
            return;
        }
        List<Faixa> faixas = secao == Secao.DIAS ? resultado.dados().dias()
                : resultado.dados().horas();
        tabela.getItems().setAll(PerfilCampos.ordenar(secao, faixas, ordens.get(secao)));
        tabela.refresh();
    }

    /**
     * Bumps geracao even with no task, so any handler already queued also becomes stale.
     */
    private void cancelarConsulta() {
        geracao++;
        if (tarefaConsulta != null)
            tarefaConsulta.cancel(true);
        tarefaConsulta = null;
    }

    /**
     * Also clears exportando at once, unlocking the controls without waiting for the worker to
     * stop.
     */
    private void cancelar() {
        if (!ativa())
            return;
        cancelarConsulta();
        if (tarefaExportacao != null)
            tarefaExportacao.cancel(true);
        tarefaExportacao = null;
        exportando = false;
        status.setText("Operação cancelada.");
        atualizarControles();
    }

    /**
     * funcionarioAplicado is left as is; exports stay blocked until resultado and aplicados are
     * set again.
     */
    private void limparDados() {
        resultado = null;
        aplicados = null;
        dias.getItems().clear();
        horas.getItems().clear();
        graficoDias.limpar();
        graficoHoras.limpar();
        faturamento.setText("—");
        pedidos.setText("—");
        ticket.setText("—");
    }

    /**
     * Runs on the worker thread; an IllegalStateException from either check makes the task fail.
     */
    private void exigirContexto() {
        sessao.exigirAtual();
        if (!autorizado.getAsBoolean())
            throw new IllegalStateException("Usuário sem permissão para consultar o "
                    + "faturamento.");
    }

    /**
     * Returns true only when the screen is open, the session matches the snapshot and permission
     * holds. The first failure latches sessaoAlterada, cancels all tasks, hides the popup, clears
     * the data and disables the controls, so later calls return false at once.
     */
    private boolean ativa() {
        if (fechado || sessaoAlterada)
            return false;
        if (sessao.equals(Sessao.atual()) && autorizado.getAsBoolean())
            return true;
        sessaoAlterada = true;
        cancelarConsulta();
        if (tarefaOpcoes != null)
            tarefaOpcoes.cancel(true);
        if (tarefaExportacao != null)
            tarefaExportacao.cancel(true);
        if (popup != null)
            popup.hide();
        limparDados();
        status.setText("Sessão alterada. Reabra o relatório.");
        atualizarControles();
        return false;
    }

    /**
     * Registers the hide handler once per window; the same window is the owner of dialogs and the
     * popup.
     */
    private void observarJanela(Window nova) {
        if (nova == null || nova == janela)
            return;
        janela = nova;
        nova.addEventHandler(WindowEvent.WINDOW_HIDDEN, _ -> fechar());
    }

    /** Cancela tarefas, fecha o popup e encerra o executor sem aguardar as tarefas. */
    public void fechar() {
        if (fechado)
            return;
        // Set before cancelling, so verificar on a worker thread stops and repeated calls return
        // at once.
        fechado = true;
        cancelarConsulta();
        if (tarefaOpcoes != null)
            tarefaOpcoes.cancel(true);
        if (tarefaExportacao != null)
            tarefaExportacao.cancel(true);
        if (popup != null)
            popup.hide();
        // Interrupts running tasks; queued ones never start.
        executor.shutdownNow();
    }

    /**
     * funcionario is disabled again after the loop so it also stays off during the employee load.
     * Cancel is enabled only while a query or export is pending.
     */
    private void atualizarControles() {
        boolean bloqueado = fechado || sessaoAlterada || exportando;
        for (Control n : List.of(inicio, fim, funcionario, ordem, campos, dias, horas))
            n.setDisable(bloqueado);
        gerar.setDisable(bloqueado || tarefaOpcoes != null
                || funcionario.getValue() == null);
        funcionario.setDisable(bloqueado || tarefaOpcoes != null);
        pdf.setDisable(bloqueado || resultado == null || tarefaConsulta != null);
        excel.setDisable(pdf.isDisabled());
        cancelar.setDisable(fechado || sessaoAlterada
                || tarefaConsulta == null && tarefaExportacao == null);
    }

    /**
     * managed is switched with visible so hidden panels take no layout space.
     */
    private void alternarGrafico() {
        if (!ativa())
            return;
        boolean mostrar = !painelDias.isVisible();
        for (VBox painel : List.of(painelDias, painelHoras)) {
            painel.setVisible(mostrar);
            painel.setManaged(mostrar);
        }
        alternarGrafico.setText(mostrar ? "⌃ Ocultar gráfico" : "⌄ Mostrar gráfico");
    }

    /**
     * Returns the visible columns' fields in their current column order.
     */
    List<Campo> selecionados(Secao secao) {
        return tabela(secao).getColumns().stream().filter(TableColumnBase::isVisible)
                .map(c -> (Campo) c.getUserData()).toList();
    }

    /**
     * Validation runs before anything changes; if saving is refused the columns still change and
     * only the status reports it.
     */
    void aplicarCampos(Secao secao, List<Campo> campos) {
        if (!ativa() || exportando)
            return;
        PerfilCampos.validar(campos);
        exibirCampos(secao, campos);
        try {
            PerfilCampos.salvar(preferencias, secao, campos);
        } catch (SecurityException _) {
            status.setText("Campos aplicados; não foi possível salvar a preferência.");
        }
    }

    /**
     * Puts the chosen columns first in list order, then the rest hidden in their existing order.
     * For example, columns A,B,C with campos C,A become C,A,B with B hidden.
     */
    private void exibirCampos(Secao secao, List<Campo> campos) {
        TableView<Faixa> tabela = tabela(secao);
        ArrayList<TableColumn<Faixa, ?>> antigas = new ArrayList<>(tabela.getColumns());
        ArrayList<TableColumn<Faixa, ?>> novas = new ArrayList<>();
        for (Campo campo : campos)
            antigas.stream().filter(c -> c.getUserData() == campo).findFirst()
                    .ifPresent(novas::add);
        antigas.stream().filter(c -> !campos.contains(c.getUserData()))
                .forEach(novas::add);
        tabela.getColumns().setAll(novas);
        novas.forEach(c -> c.setVisible(campos.contains(c.getUserData())));
    }

    /**
     * Builds a popup with one checkbox per field for the selected tab and replaces any popup
     * already open.
     */
    private void abrirCampos() {
        if (!ativa() || exportando)
            return;
        if (popup != null)
            popup.hide();
        Secao secao = secao();
        VBox painel = new VBox(12);
        painel.setPadding(new Insets(20));
        painel.getStyleClass().add("painel");
        Label titulo = new Label("Campos da tabela, PDF e Excel");
        titulo.getStyleClass().add("letra-painel-h1");
        painel.getChildren().add(titulo);
        EnumMap<Campo, CheckBox> checks = new EnumMap<>(Campo.class);
        for (Campo campo : Campo.values()) {
            CheckBox check = new CheckBox(PerfilCampos.rotulo(secao, campo));
            check.getStyleClass().add("letra-painel-h2");
            check.setSelected(selecionados(secao).contains(campo));
            checks.put(campo, check);
            painel.getChildren().add(check);
        }
        Button aplicar = new Button("Aplicar");
        aplicar.getStyleClass().addAll("botao", "botao-invertido");
        painel.getChildren().add(aplicar);
        // Aplicar stays disabled while no box is checked, so at least one field is always applied.
        aplicar.disableProperty().bind(Bindings.createBooleanBinding(
                () -> checks.values().stream().noneMatch(CheckBox::isSelected),
                checks.values().stream().map(CheckBox::selectedProperty)
                        .toArray(Observable[]::new)));
        Tema.aplicar(painel);
        BotoesTemaInvertido.instalar(painel);
        AlraRem.definirEscalaForcada(painel, AlraRem.escala(raiz));
        final Popup atual = new Popup();
        popup = atual;
        atual.setAutoHide(true);
        atual.setHideOnEscape(true);
        atual.getContent().add(painel);
        atual.setOnShown(_ -> {
            painel.applyCss();
            AlraResponsivo.capturarBasesDoTema(painel);
            AlraResponsivo.instalar(painel);
        });
        aplicar.setOnAction(_ -> {
            // The applied list keeps the table's current column order, not the checkbox order.
            aplicarCampos(secao, tabela(secao).getColumns().stream()
                    .map(c -> (Campo) c.getUserData())
                    .filter(c -> checks.get(c).isSelected()).toList());
            atual.hide();
        });
        // Unbinding releases the listeners on the checkboxes once the popup closes.
        atual.setOnHidden(_ -> {
            aplicar.disableProperty().unbind();
            AlraResponsivo.desinstalar(painel);
        });
        // The popup opens under the button, and is not shown when the button has no screen
        // position.
        Point2D ponto = campos.localToScreen(0, campos.getHeight());
        if (ponto != null)
            atual.show(janela, ponto.getX(), ponto.getY());
    }

    /**
     * Snapshot of what the selected tab shows: applied parameters, employee label, visible fields,
     * sort order and result.
     */
    PerfilExportador.Plano capturarExportacao() {
        if (resultado == null || aplicados == null)
            throw new IllegalStateException("Gere o relatório.");
        return new PerfilExportador.Plano(aplicados, funcionarioAplicado, secao(),
                selecionados(secao()), ordens.get(secao()), resultado);
    }

    /**
     * The plan is captured before the file dialog opens. The extension check ignores case, so
     * "relatorio.PDF" is kept while "relatorio" becomes "relatorio.pdf".
     */
    private void escolherExportacao(boolean pdf) {
        if (!ativa() || exportando || resultado == null || tarefaConsulta != null)
            return;
        PerfilExportador.Plano plano = capturarExportacao();
        String extensao = pdf ? ".pdf" : ".xls";
        FileChooser chooser = new FileChooser();
        chooser.setTitle("Exportar perfil de vendas");
        chooser.setInitialFileName("perfil-vendas" + extensao);
        chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter(
                pdf ? "PDF" : "Excel", "*" + extensao));
        File arquivo = chooser.showSaveDialog(janela);
        if (arquivo == null || !ativa())
            return;
        String caminho = arquivo.toString();
        if (!caminho.toLowerCase(Locale.ROOT).endsWith(extensao))
            caminho += extensao;
        exportar(Path.of(caminho), pdf, plano);
    }

    /**
     * Writes to a temp file and moves it over the destination, atomically when supported and
     * otherwise as a plain replace. The finally block removes the temp file, which is no longer
     * there after a successful move. verificar runs before writing, during it through the exporter
     * callback, and before each move.
     */
    void exportar(Path destino, boolean pdf, PerfilExportador.Plano plano) {
        if (!ativa() || exportando)
            return;
        Task<Void> t = new Task<>() {
            @Override protected Void call() throws Exception {
                Path absoluto = destino.toAbsolutePath();
                // Created in the destination's directory so the move can be a rename on the same
                // file system; the path is made absolute first so getParent is not null.
                Path temporario = Files.createTempFile(absoluto.getParent(),
                        ".perfil-vendas-", ".tmp");
                try {
                    verificar();
                    if (pdf) {
                        PerfilExportador.gravarPdf(temporario, plano, this::verificar);
                    } else {
                        PerfilExportador.gravarExcel(temporario, plano, this::verificar);
                    }
                    // Holds the monitor that Sessao.atual also takes, so the last check and the
                    // move run as one step against other code synchronized on
                    // DatabaseSettings.class.
                    synchronized (DatabaseSettings.class) {
                        verificar();
                        try {
                            Files.move(temporario, absoluto,
                                    StandardCopyOption.ATOMIC_MOVE,
                                    StandardCopyOption.REPLACE_EXISTING);
                        } catch (AtomicMoveNotSupportedException _) {
                            verificar();
                            Files.move(temporario, absoluto,
                                    StandardCopyOption.REPLACE_EXISTING);
                        }
                    }
                    return null;
                } finally {
                    Files.deleteIfExists(temporario);
                }
            }

            // Stops the export with CancellationException on cancel, close or interrupt, then
            // checks the session and permission.
            private void verificar() {
                if (isCancelled() || fechado || Thread.currentThread().isInterrupted())
                    throw new CancellationException();
                exigirContexto();
            }
        };
        tarefaExportacao = t;
        exportando = true;
        status.setText("Exportando o resultado completo...");
        atualizarControles();
        t.setOnSucceeded(_ -> {
            if (!ativa() || tarefaExportacao != t)
                return;
            tarefaExportacao = null;
            exportando = false;
            status.setText("Exportação concluída.");
            atualizarControles();
            dialogos.info(janela, "Arquivo criado com sucesso!");
        });
        t.setOnFailed(_ -> {
            if (!ativa() || tarefaExportacao != t)
                return;
            tarefaExportacao = null;
            exportando = false;
            status.setText("Não foi possível concluir a exportação.");
            atualizarControles();
        });
        executor.submit(t);
    }

    /**
     * Any exception thrown here makes the calling task fail.
     */
    interface Fonte {
        ResultadoPerfil dados(ConsultaPerfilVendas.Parametros parametros)
                throws Exception;

        Funcionarios funcionarios() throws Exception;
    }

    interface Dialogos {
        void erro(Window janela, String mensagem);

        void info(Window janela, String mensagem);
    }

    /**
     * Record equality compares all five fields; base joins server, port and database, e.g. host
     * "h", port 5432 and database "d" give "h:5432/d".
     */
    record Sessao(int usuario, String identificador, String nome, String permissao,
            String base) {
        static Sessao atual() {
            // Read under the DatabaseSettings monitor, so the connection values are read together
            // against code that also locks it.
            synchronized (DatabaseSettings.class) {
                return new Sessao(SessaoAplicacao.idFunc,
                        SessaoAplicacao.idFuncionario,
                        SessaoAplicacao.nomeFuncionario, SessaoAplicacao.permissao,
                        DatabaseSettings.getIpServidor() + ":"
                                + DatabaseSettings.getPorta() + "/"
                                + DatabaseSettings.getDataBase());
            }
        }

        void exigirAtual() {
            if (!equals(atual()))
                throw new IllegalStateException("Sessão alterada. Reabra o "
                        + "relatório.");
        }
    }
}
