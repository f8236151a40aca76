/*
 * Drives the read-only Central RTC screen: a summary of the rule package, a filterable rules
 * table, a table of product pendencies and a simulator for one product. carregarPainel pulls
 * everything from CentralRtcService on the JavaFX thread and caches the rules in regrasCarregadas,
 * which filtrarRegras narrows for display whenever the situation combo or search text changes.
 * atualizar runs the server sync of RtcAtualizacaoService in a background Task, guarded by the
 * sincronizando flag, and reloads the panel when it ends. Double-clicking a pendency copies it
 * into the simulator and runs simular.
 */
package cadastro.rtc.controller;

import administrativo.atualizacaoAgendada.rtc.SincronizadorPacoteRtc;
import administrativo.atualizacaoAgendada.service.RtcAtualizacaoService;

import ajuste.layout.service.BotoesTemaInvertido;

import cadastro.rtc.service.CentralRtcService;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.collections.FXCollections;
import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;

public final class CentralRtcController {

    @FXML private Parent raizCadastroMenu;

    private final CentralRtcService service = new CentralRtcService();
    private final RtcAtualizacaoService atualizacaoService = new RtcAtualizacaoService();

    /**
     * Full list from the last successful load; the table only shows a filtered copy, so changing
     * filters needs no new query.
     */
    private final List<CentralRtcService.RegraView> regrasCarregadas = new ArrayList<>();
    /**
     * True while a manual sync runs; set in atualizar and cleared by the Task handlers, all on the
     * JavaFX thread.
     */
    private boolean sincronizando;

    @FXML private Button btnAtualizar;

    @FXML private Label lblAtiva;
    @FXML private Label lblAmbiente;
    @FXML private Label lblVersao;
    @FXML private Label lblStatus;
    @FXML private Label lblUltimoSucesso;
    @FXML private Label lblUltimaTentativa;
    @FXML private Label lblVigentes;
    @FXML private Label lblFuturas;
    @FXML private Label lblVencidas;
    @FXML private Label lblInativas;
    @FXML private Label lblPendencias;
    @FXML private Label lblMensagem;

    @FXML private TabPane tabs;
    @FXML private Tab tabSimulador;

    @FXML private TableView<CentralRtcService.RegraView> tabelaRegras;
    @FXML private TableColumn<CentralRtcService.RegraView, String> colSituacao;
    @FXML private TableColumn<CentralRtcService.RegraView, String> colCodigo;
    @FXML private TableColumn<CentralRtcService.RegraView, String> colDescricao;
    @FXML private TableColumn<CentralRtcService.RegraView, String> colOrigem;
    @FXML private TableColumn<CentralRtcService.RegraView, String> colModelo;
    @FXML private TableColumn<CentralRtcService.RegraView, String> colEscopo;
    @FXML private TableColumn<CentralRtcService.RegraView, String> colInicio;
    @FXML private TableColumn<CentralRtcService.RegraView, String> colFim;
    @FXML private TableColumn<CentralRtcService.RegraView, String> colCst;
    @FXML private TableColumn<CentralRtcService.RegraView, String> colClassificacao;
    @FXML private TableColumn<CentralRtcService.RegraView, String> colIbsUf;
    @FXML private TableColumn<CentralRtcService.RegraView, String> colCbs;

    @FXML private ComboBox<String> cbFiltroSituacao;
    @FXML private TextField txFiltroRegra;
    @FXML private TextField txProduto;
    @FXML private ComboBox<String> cbModelo;
    @FXML private TextField txCfop;
    @FXML private DatePicker dpData;
    @FXML private Label lblSituacaoSimulacao;
    @FXML private TextArea txResultado;

    @FXML private TableView<CentralRtcService.PendenciaView> tabelaPendencias;
    @FXML private TableColumn<CentralRtcService.PendenciaView, String> colPendId;
    @FXML private TableColumn<CentralRtcService.PendenciaView, String> colPendProduto;
    @FXML private TableColumn<CentralRtcService.PendenciaView, String> colPendModelo;
    @FXML private TableColumn<CentralRtcService.PendenciaView, String> colPendTipo;
    @FXML private TableColumn<CentralRtcService.PendenciaView, String> colPendDetalhe;

    @FXML
    private void initialize() {
        BotoesTemaInvertido.instalar(raizCadastroMenu);

        configurarTabelaRegras();
        configurarTabelaPendencias();

        // Model 65 is preselected for the simulator.
        cbModelo.setItems(FXCollections.observableArrayList("55", "65"));
        cbModelo.getSelectionModel().select("65");

        dpData.setValue(LocalDate.now());
        cbFiltroSituacao.setItems(FXCollections.observableArrayList(
                "TODAS", "VIGENTE", "FUTURA", "VENCIDA", "INATIVA"));
        cbFiltroSituacao.getSelectionModel().selectFirst();

        // Both filter inputs re-filter the cached rules directly, without querying again.
        cbFiltroSituacao.valueProperty().addListener((obs, anterior, atual) -> filtrarRegras());
        txFiltroRegra.textProperty().addListener((obs, anterior, atual) -> filtrarRegras());
        tabelaPendencias.setOnMouseClicked(event -> {
            if (event.getClickCount() == 2) {
                simularPendenciaSelecionada();
            }
        });

        // The panel is not loaded here; it stays empty until carregar or a sync fills it.
        lblMensagem.setText("Clique em Atualizar para sincronizar com o servidor RTC.");
    }

    public void carregar() {
        carregarPainel();
    }

    @FXML
    private void atualizar() {
        // Ignores repeated clicks while a sync is in progress; the disabled button is the visible
        // side of the same guard.
        if (sincronizando) {
            return;
        }

        sincronizando = true;
        btnAtualizar.setDisable(true);

        lblMensagem.setText("Consultando pacote RTC no servidor...");
        Task<SincronizadorPacoteRtc.Resultado> tarefa = new Task<>() {
            @Override
            protected SincronizadorPacoteRtc.Resultado call() throws Exception {
                // Runs off the JavaFX thread, so it must not touch any control.
                return atualizacaoService.atualizar();
            }
        };

        // Handlers run back on the JavaFX thread. The flag and button are reset before the reload,
        // and the sync message is written last so it replaces the text carregarPainel leaves; e.g.
        // status OK, version 12 and 40 rules reads "Sincronizacao manual OK: pacote 12 com 40
        // regras.", while 0 rules ends right after the version.
        tarefa.setOnSucceeded(evento -> {
            finalizarSincronizacao();
            carregarPainel();

            SincronizadorPacoteRtc.Resultado resultado = tarefa.getValue();

            lblMensagem.setText(
                    "Sincronizacao manual " + resultado.status()
                            + ": pacote " + resultado.versao()
                            + (resultado.quantidadeRegras() > 0
                            ? " com " + resultado.quantidadeRegras() + " regras."
                            : ".")
            );
        });

        tarefa.setOnFailed(evento -> {
            finalizarSincronizacao();
            carregarPainel();
            lblMensagem.setText("Falha na sincronizacao manual: " + mensagem(tarefa.getException()));
        });

        // Daemon, so a sync still running does not keep the application from exiting.
        Thread thread = new Thread(tarefa, "rtc-sincronizacao-manual");
        thread.setDaemon(true);
        thread.start();
    }

    private void finalizarSincronizacao() {
        sincronizando = false;
        btnAtualizar.setDisable(false);
    }

    /**
     * Runs synchronously on the calling thread, so the screen waits for the query. If anything
     * throws, the root error message replaces the status text and whatever had already been set
     * stays on screen.
     */
    private void carregarPainel() {
        lblMensagem.setText("Consultando regras e produtos...");
        try {
            CentralRtcService.Painel painel = service.carregar(LocalDate.now());
            preencherResumo(painel.resumo());
            regrasCarregadas.clear();
            regrasCarregadas.addAll(painel.regras());
            // Re-applies the current filter to the fresh rules so the user's filter survives a
            // reload.
            filtrarRegras();
            tabelaPendencias.setItems(FXCollections.observableArrayList(painel.pendencias()));
            lblMensagem.setText(mensagemResumo(painel.resumo()));
        } catch (Exception e) {
            lblMensagem.setText("Nao foi possivel carregar a Central RTC: " + mensagem(e));
        }
    }

    @FXML
    private void simular() {
        // Shown while the service runs; replaced by the result's situation or by ERRO.
        lblSituacaoSimulacao.setText("CONSULTANDO");
        txResultado.clear();
        try {
            // Field text goes as typed; parsing and validating product, model and CFOP is left to
            // the service, and its exceptions end up in the result area.
            CentralRtcService.Simulacao resultado = service.simular(
                    txProduto.getText(),
                    dpData.getValue(),
                    cbModelo.getValue(),
                    txCfop.getText()
            );
            lblSituacaoSimulacao.setText(resultado.situacao());
            txResultado.setText(resultado.mensagem());
        } catch (Exception e) {
            lblSituacaoSimulacao.setText("ERRO");
            txResultado.setText(mensagem(e));
        }
    }

    private void simularPendenciaSelecionada() {
        CentralRtcService.PendenciaView pendencia = tabelaPendencias.getSelectionModel().getSelectedItem();
        if (pendencia == null) {
            return;
        }
        // Only product and model come from the pendency; the date and CFOP already on the
        // simulator tab are reused.
        txProduto.setText(String.valueOf(pendencia.idProduto()));
        cbModelo.getSelectionModel().select(pendencia.modelo());
        tabs.getSelectionModel().select(tabSimulador);
        simular();
    }

    private void preencherResumo(CentralRtcService.Resumo resumo) {
        // exigirRegra only refines an active package; active with required rule shows ATIVA |
        // REGRA OBRIGATORIA.
        lblAtiva.setText(resumo.ativa() ? (resumo.exigirRegra() ? "ATIVA | REGRA OBRIGATORIA" : "ATIVA") : "DESATIVADA");
        lblAmbiente.setText(exibir(resumo.modo()) + " | schema " + exibir(resumo.schema()));
        lblVersao.setText(String.valueOf(resumo.versao()));
        lblStatus.setText(exibir(resumo.status()));
        lblUltimoSucesso.setText(exibir(resumo.ultimoSucesso()));
        lblUltimaTentativa.setText(exibir(resumo.ultimaTentativa()));
        lblVigentes.setText(String.valueOf(resumo.regrasVigentes()));
        lblFuturas.setText(String.valueOf(resumo.regrasFuturas()));
        lblVencidas.setText(String.valueOf(resumo.regrasVencidas()));
        lblInativas.setText(String.valueOf(resumo.regrasInativas()));
        lblPendencias.setText(String.valueOf(resumo.pendencias()));
    }

    private static String mensagemResumo(CentralRtcService.Resumo resumo) {
        // A non-blank last error takes priority over the success text even though the load itself
        // worked.
        if (resumo.erro() != null && !resumo.erro().isBlank()) {
            return "Ultimo erro de sincronizacao: " + resumo.erro();
        }
        return "Consulta concluida. Tela somente para leitura.";
    }

    private void filtrarRegras() {
        String situacao = cbFiltroSituacao.getValue();
        String filtro = normalizar(txFiltroRegra.getText());
        // Situation must match the rule's value exactly unless TODAS is chosen; the search text is
        // uppercased and trimmed the same way as the rule text, so "abc" finds code ABC123.
        List<CentralRtcService.RegraView> filtradas = regrasCarregadas.stream()
                .filter(regra -> situacao == null || "TODAS".equals(situacao) || situacao.equals(regra.situacao()))
                .filter(regra -> filtro.isBlank() || textoPesquisa(regra).contains(filtro))
                .toList();
        tabelaRegras.setItems(FXCollections.observableArrayList(filtradas));
    }

    private static String textoPesquisa(CentralRtcService.RegraView regra) {
        // Only code, description, origin, model, scope, CST and classification are searchable;
        // dates, IBS/UF and CBS are not.
        return normalizar(regra.codigo() + " " + regra.descricao() + " " + regra.origem()
                + " " + regra.modelo() + " " + regra.escopo() + " " + regra.cst()
                + " " + regra.classificacao());
    }

    private void configurarTabelaRegras() {
        // Each cell gets a fixed read-only wrapper of the row's value, so blank values show as a
        // dash.
        colSituacao.setCellValueFactory(c -> propriedade(c.getValue().situacao()));
        colCodigo.setCellValueFactory(c -> propriedade(c.getValue().codigo()));
        colDescricao.setCellValueFactory(c -> propriedade(c.getValue().descricao()));
        colOrigem.setCellValueFactory(c -> propriedade(c.getValue().origem()));
        colModelo.setCellValueFactory(c -> propriedade(c.getValue().modelo()));
        colEscopo.setCellValueFactory(c -> propriedade(c.getValue().escopo()));
        colInicio.setCellValueFactory(c -> propriedade(c.getValue().inicio()));
        colFim.setCellValueFactory(c -> propriedade(c.getValue().fim()));
        colCst.setCellValueFactory(c -> propriedade(c.getValue().cst()));
        colClassificacao.setCellValueFactory(c -> propriedade(c.getValue().classificacao()));
        colIbsUf.setCellValueFactory(c -> propriedade(c.getValue().ibsUf()));
        colCbs.setCellValueFactory(c -> propriedade(c.getValue().cbs()));
    }

    private void configurarTabelaPendencias() {
        // The numeric product id becomes text so every column shares the String cell type.
        colPendId.setCellValueFactory(c -> propriedade(String.valueOf(c.getValue().idProduto())));
        colPendProduto.setCellValueFactory(c -> propriedade(c.getValue().produto()));
        colPendModelo.setCellValueFactory(c -> propriedade(c.getValue().modelo()));
        colPendTipo.setCellValueFactory(c -> propriedade(c.getValue().tipo()));
        colPendDetalhe.setCellValueFactory(c -> propriedade(c.getValue().detalhe()));
    }

    private static ReadOnlyStringWrapper propriedade(String valor) {
        return new ReadOnlyStringWrapper(exibir(valor));
    }

    private static String normalizar(String valor) {
        // Locale.ROOT keeps uppercasing independent of the machine's language settings.
        return valor == null ? "" : valor.toUpperCase(Locale.ROOT).trim();
    }

    private static String exibir(String valor) {
        return valor == null || valor.isBlank() ? "-" : valor;
    }

    private static String mensagem(Throwable e) {
        if (e == null) {
            return "Erro nao identificado.";
        }
        Throwable atual = e;
        // Walks to the deepest cause so wrappers from the Task or service don't hide the real
        // message; the self-reference check stops on a cause pointing to itself. A
        // RuntimeException wrapping an SQLException "timeout" gives "timeout"; a root with no
        // message gives its simple class name.
        while (atual.getCause() != null && atual.getCause() != atual) {
            atual = atual.getCause();
        }
        return atual.getMessage() == null || atual.getMessage().isBlank()
                ? atual.getClass().getSimpleName()
                : atual.getMessage();
    }
}
