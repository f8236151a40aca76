/*
 * JavaFX controller for one screen with three areas that load on their own background tasks and
 * apply the results on the FX thread. The event history area turns the date, direction, status,
 * entity and text filters into query values for MultiEventoHistoricoDao, then shows one page of up
 * to 100 rows, the summary counters and the paging controls. The group permissions area loads the
 * group and its stores from StatusUltimateEndpoint and opens a permissions editor from the row
 * menu. Only the principal store may edit. The reconciliation area compares local products with
 * the principal store's catalogue and filters the result in memory. The controller keeps shared
 * state across these steps: the current page, the total count, the store-name map, the edit flag
 * and the captured Stage.
 */
package welvivio.ultimate.status.controller;

import ajuste.layout.service.BotoesTemaInvertido;

import norvotor.ui.util.Alerta;

import conexao.welvivio.MultiEventoHistoricoDao;

import core.permissao.Permissao;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.stage.Stage;

import welvivio.WelvivioContext;
import welvivio.ultimate.status.EditarPermissoesWelvivio;
import welvivio.ultimate.status.dao.ProdutoConciliacaoDao;
import welvivio.ultimate.status.model.LojaPermissoesView;
import welvivio.ultimate.status.model.MultiLojaGrupoObjeto;
import welvivio.ultimate.status.model.MultiLojaPermissoesObjeto;
import welvivio.ultimate.status.model.ProdutoCatalogo;
import welvivio.ultimate.status.model.ProdutoConciliacaoItem;
import welvivio.ultimate.status.model.ProdutoConciliacaoResultado;
import welvivio.ultimate.status.model.StatusUltimateEventoView;
import welvivio.ultimate.status.service.ProdutoConciliacaoService;
import welvivio.ultimate.status.service.StatusUltimateEndpoint;

public class StatusUltimateController {

    @FXML
    private Parent raizMenuRevisada;
    /**
     * Serves both as the visible "all" choice in every combo box and as the marker for "no
     * filter"; filtroBanco and the entity check turn it into a null query value.
     */
    private static final String TODOS = "Todos";
    /**
     * Page size shared by the query, the "x a y de z" label and the paging checks; page index 2
     * covers rows 201 to 300.
     */
    private static final int TAMANHO_PAGINA = 100;

    @FXML
    private DatePicker dataInicial;
    @FXML
    private DatePicker dataFinal;
    @FXML
    private ComboBox<String> filtroDirecao;
    @FXML
    private ComboBox<String> filtroStatus;
    @FXML
    private ComboBox<String> filtroEntidade;
    @FXML
    private TextField campoBusca;

    @FXML
    private TableView<StatusUltimateEventoView> tabela;
    @FXML
    private TableColumn<StatusUltimateEventoView, String> colDataHora;
    @FXML
    private TableColumn<StatusUltimateEventoView, String> colDirecao;
    @FXML
    private TableColumn<StatusUltimateEventoView, String> colStatus;
    @FXML
    private TableColumn<StatusUltimateEventoView, String> colEntidade;
    @FXML
    private TableColumn<StatusUltimateEventoView, String> colOperacao;
    @FXML
    private TableColumn<StatusUltimateEventoView, String> colLoja;
    @FXML
    private TableColumn<StatusUltimateEventoView, String> colMensagem;

    @FXML
    private Label lblTotal;
    @FXML
    private Label lblConcluidos;
    @FXML
    private Label lblPendente;
    @FXML
    private Label lblErros;
    @FXML
    private Label lblRegistros;
    @FXML
    private Label lblPagina;
    @FXML
    private Label lblCarregando;

    @FXML
    private Label lblStatusSincronizacao;
    @FXML
    private Label lblHorarioSincronizacao;

    @FXML
    private Label lblGrupo;
    @FXML
    private Label lblStatusGrupo;
    @FXML
    private Label lblCarregandoPermissoes;
    @FXML
    private Label lblEdicaoPermissoes;
    @FXML
    private Button btnAnterior;
    @FXML
    private Button btnProxima;

    @FXML
    private TableView<LojaPermissoesView> tabelaPermissoes;
    @FXML
    private TableColumn<LojaPermissoesView, String> colPermLoja;
    @FXML
    private TableColumn<LojaPermissoesView, String> colPermSerial;
    @FXML
    private TableColumn<LojaPermissoesView, String> colPermIdentificador;
    @FXML
    private TableColumn<LojaPermissoesView, String> colPermPerfil;
    @FXML
    private TableColumn<LojaPermissoesView, String> colPermGeral;
    @FXML
    private TableColumn<LojaPermissoesView, String> colPermProdutos;
    @FXML
    private TableColumn<LojaPermissoesView, String> colPermPedidos;
    @FXML
    private TableColumn<LojaPermissoesView, String> colPermTransferencias;
    @FXML
    private TableColumn<LojaPermissoesView, String> colPermCaixa;
    @FXML
    private TableColumn<LojaPermissoesView, String> colPermObdeVia;
    @FXML
    private TableColumn<LojaPermissoesView, String> colPermInventario;
    @FXML
    private TableColumn<LojaPermissoesView, String> colPermClientes;
    @FXML
    private TableColumn<LojaPermissoesView, String> colPermFornecedores;
    @FXML
    private ComboBox<String> filtroConciliacao;
    @FXML
    private TextField buscaConciliacao;
    @FXML
    private TableView<ProdutoConciliacaoItem> tabelaConciliacao;
    @FXML
    private TableColumn<ProdutoConciliacaoItem, String> colConcSituacao;
    @FXML
    private TableColumn<ProdutoConciliacaoItem, String> colConcCodigo;
    @FXML
    private TableColumn<ProdutoConciliacaoItem, String> colConcLocal;
    @FXML
    private TableColumn<ProdutoConciliacaoItem, String> colConcRede;
    @FXML
    private TableColumn<ProdutoConciliacaoItem, String> colConcOrigem;
    @FXML
    private TableColumn<ProdutoConciliacaoItem, String> colConcDetalhes;
    @FXML
    private Label lblConciliacaoStatus;
    @FXML
    private Label lblConcCorrespondentes;
    @FXML
    private Label lblConcSomenteRede;
    @FXML
    private Label lblConcSomenteLoja;
    @FXML
    private Label lblConcDuplicidades;
    @FXML
    private Label lblConcConflitos;
    @FXML
    private Label lblConcRegistros;
    @FXML
    private Button btnAnalisarProdutos;

    /**
     * Data sources built once per controller; every background task on this screen calls these
     * same instances.
     */
    private final MultiEventoHistoricoDao dao = new MultiEventoHistoricoDao();
    private final StatusUltimateEndpoint endpoint = new StatusUltimateEndpoint();
    private final ProdutoConciliacaoDao produtoConciliacaoDao = new ProdutoConciliacaoDao();
    private final ProdutoConciliacaoService produtoConciliacaoService = new ProdutoConciliacaoService();
    /**
     * Views of the page currently shown, kept apart from the table's own list so the delete flow
     * can count the rows on the page and the name refresh can reach every row.
     */
    private final List<StatusUltimateEventoView> eventosAtuais = new ArrayList<>();
    /**
     * Full reconciliation result before filtering; filtrarConciliacao always rebuilds the table
     * from this list, so changing a filter never requires a new analysis.
     */
    private final List<ProdutoConciliacaoItem> conciliacaoAtual = new ArrayList<>();
    /**
     * Maps trimmed store idSistema to trimmed store name; it is filled from the permissions query
     * and passed to each event view so rows can show store names.
     */
    private final Map<String, String> nomesLojas = new HashMap<>();
    /**
     * Shown by hand from the row handler in configurarTabelaPermissoes, not installed as the
     * table's context menu.
     */
    private ContextMenu menuPermissoes;
    /**
     * Set by mostrarPermissoes and reset to false whenever the group cannot be read; it gates both
     * the right-click menu and editarPermissoesSelecionada.
     */
    private boolean podeEditarPermissoes;
    /**
     * Captured from the scene's window in configurarAtalhos; it stays null until the view is
     * attached to a Stage, so alerts raised before that receive null as owner.
     */
    private Stage stage;
    /**
     * Zero-based page index sent to the dao; only pesquisar resets it, and the paging buttons and
     * the delete flow move it.
     */
    private int paginaAtual;
    /**
     * Total rows matching the filters, taken from the last page loaded; it drives the paging
     * limits and the row-range label.
     */
    private long totalRegistros;

    @FXML
    public void initialize() {
        // Order matters: the period and filter defaults must exist before pesquisar validates
        // dates and reads the combo values, and the paging buttons start disabled until the first
        // result arrives.
        BotoesTemaInvertido.instalar(raizMenuRevisada);
        configurarPeriodo();
        configurarFiltros();
        configurarTabela();
        configurarTabelaPermissoes();
        configurarTabelaConciliacao();
        configurarAtalhos();
        configurarPaginacao();
        pesquisar();
    }

    /**
     * Each new search restarts at the first page, because a page index kept from other filters
     * could point past the new total. It also refreshes the sync status label and reloads the
     * permissions and store names.
     */
    @FXML
    private void pesquisar() {
        if (!validarPeriodo()) {
            return;
        }
        atualizarStatusSincronizacao();
        consultarPermissoes();
        paginaAtual = 0;
        consultarPagina();
    }

    private void consultarPagina() {
        // Every control value is read here on the FX thread and copied into finals, so the
        // background task never touches controls. The end date becomes the start of the next day,
        // so a final date D includes events from all of D.
        final var inicioConsulta = dataInicial.getValue().atStartOfDay();
        final var fimConsulta = dataFinal.getValue().plusDays(1).atStartOfDay();
        final var direcaoConsulta = filtroBanco(filtroDirecao.getValue(),
                "Envios", "ENVIO",
                "Recebimentos", "RECEBIMENTO",
                "Sistema", "SISTEMA");
        final var statusConsulta = filtroBanco(filtroStatus.getValue(),
                "Sucesso", "SUCESSO",
                "Aguardando", "PENDENTE",
                "Erro", "ERRO",
                "Ignorado", "IGNORADO");
        // Entity names come from atualizarTipos as display names, so they are turned back into the
        // stored code here.
        final var entidadeConsulta = TODOS.equals(filtroEntidade.getValue())
                ? null
                : StatusUltimateEventoView.codigoEntidade(filtroEntidade.getValue());
        final var buscaConsulta = campoBusca.getText();
        // The page index is copied so that later clicks changing paginaAtual cannot alter a query
        // that is already running.
        final var paginaConsulta = paginaAtual;

        // Disables the table and both paging buttons; they are enabled again by mostrarEventos
        // through atualizarPaginacao, or only the table on failure.
        setCarregando(true);
        final Task<ResultadoConsulta> tarefa = new Task<>() {
            @Override
            protected ResultadoConsulta call() throws Exception {
                final var pagina = dao.listarPagina(inicioConsulta, fimConsulta, direcaoConsulta, statusConsulta,
                        entidadeConsulta, buscaConsulta, paginaConsulta, TAMANHO_PAGINA);
                // The summary is computed without statusConsulta, so the counters give per-status
                // totals for the other filters whichever status is selected.
                final var resumo = dao.resumir(inicioConsulta, fimConsulta, direcaoConsulta, entidadeConsulta,
                        buscaConsulta);
                // Entity types are listed again on every query so the entity filter picks up types
                // that appeared since the last load.
                return new ResultadoConsulta(pagina, resumo, dao.listarTiposEntidade());
            }
        };
        // Task handlers run on the FX thread. The entity options are refreshed first, then rows,
        // counters and paging are applied, and only then is the loading state cleared.
        tarefa.setOnSucceeded(e -> {
            atualizarTipos(tarefa.getValue().tipos());
            mostrarEventos(tarefa.getValue().pagina(), tarefa.getValue().resumo());
            setCarregando(false);
        });
        // On failure the previous rows stay in the table; only the loading state is cleared and
        // the cleaned-up error text is shown.
        tarefa.setOnFailed(e -> {
            setCarregando(false);
            Alerta.mostrarAlerta(stage, "Não foi possível consultar o histórico Welvivio.\n"
                    + mensagemErro(tarefa.getException()));
        });
        final var thread = new Thread(tarefa, "status-ultimate-consulta");
        // Daemon threads do not keep the JVM alive if the window is closed while a query is still
        // running.
        thread.setDaemon(true);
        thread.start();
    }

    @FXML
    private void limparFiltros() {
        configurarPeriodo();
        filtroDirecao.setValue(TODOS);
        filtroStatus.setValue(TODOS);
        filtroEntidade.setValue(TODOS);
        campoBusca.clear();
        pesquisar();
    }

    @FXML
    private void paginaAnterior() {
        // The guard keeps the index from going below zero.
        if (paginaAtual > 0) {
            paginaAtual--;
            consultarPagina();
        }
    }

    @FXML
    private void proximaPagina() {
        // Uses long arithmetic to avoid int overflow. With 250 rows, page 1 checks 200 < 250 and
        // moves to page 2, and page 2 checks 300 < 250 and stops.
        if ((paginaAtual + 1L) * TAMANHO_PAGINA < totalRegistros) {
            paginaAtual++;
            consultarPagina();
        }
    }

    private void excluirSelecionado() {
        // The permission is checked again here even though the menu item exists only for permitted
        // users, so the delete path stays guarded on its own.
        if (!Permissao.isPermExcluirStatusUltimateWelvivio()) {
            Alerta.mostrarAlerta(stage, "Restrição", "Acesso bloqueado pelo administrador!");
            return;
        }
        final var selecionado = tabela.getSelectionModel().getSelectedItem();
        // A missing selection or a row without a history id ends the action silently, with no
        // alert.
        final var idHistorico = selecionado == null ? null : selecionado.getEvento().getIdHistorico();
        if (idHistorico == null) {
            return;
        }
        if (!Alerta.confirmar(stage, "Deseja excluir o registro " + idHistorico
                + " do histórico Welvivio?")) {
            return;
        }
        setCarregando(true);
        final Task<Boolean> tarefa = new Task<>() {
            @Override
            protected Boolean call() throws Exception {
                // The dao result is treated as "a row was removed"; false means the record was
                // already gone.
                return dao.excluir(idHistorico);
            }
        };
        tarefa.setOnSucceeded(e -> {
            // Nothing was deleted, so the page is not reloaded and the loading state is cleared
            // here.
            if (!tarefa.getValue()) {
                setCarregando(false);
                Alerta.mostrarAlerta(stage, "O registro selecionado não existe mais.");
                return;
            }
            // If the deleted row was the only one on a later page, step back one page first. With
            // 201 rows on page index 2, deleting the single row leaves 200, and page 2 would be
            // empty.
            if (eventosAtuais.size() == 1 && paginaAtual > 0) {
                paginaAtual--;
            }
            // The loading state stays on and is cleared by the reload's own handlers.
            consultarPagina();
        });
        tarefa.setOnFailed(e -> {
            setCarregando(false);
            Alerta.mostrarAlerta(stage, "Não foi possível excluir o registro.\n"
                    + mensagemErro(tarefa.getException()));
        });
        final var thread = new Thread(tarefa, "status-ultimate-exclusao");
        thread.setDaemon(true);
        thread.start();
    }

    private void configurarPeriodo() {
        // Today plus the six previous days, seven calendar days in all.
        dataFinal.setValue(LocalDate.now());
        dataInicial.setValue(LocalDate.now().minusDays(6));
    }

    private void configurarFiltros() {
        filtroDirecao.setItems(FXCollections.observableArrayList(TODOS, "Envios", "Recebimentos", "Sistema"));
        filtroStatus.setItems(FXCollections.observableArrayList(TODOS, "Sucesso", "Aguardando", "Erro", "Ignorado"));
        filtroEntidade.setItems(FXCollections.observableArrayList(TODOS));
        filtroDirecao.setValue(TODOS);
        filtroStatus.setValue(TODOS);
        filtroEntidade.setValue(TODOS);
        // Pressing Enter in the search field runs a full search, which also resets to page one.
        campoBusca.setOnAction(e -> pesquisar());
    }

    private void configurarTabela() {
        // PropertyValueFactory finds each named property on StatusUltimateEventoView by
        // reflection, so these strings must match its getter or property names.
        colDataHora.setCellValueFactory(new PropertyValueFactory<>("dataHora"));
        colDirecao.setCellValueFactory(new PropertyValueFactory<>("movimento"));
        colStatus.setCellValueFactory(new PropertyValueFactory<>("status"));
        colEntidade.setCellValueFactory(new PropertyValueFactory<>("entidade"));
        colOperacao.setCellValueFactory(new PropertyValueFactory<>("operacao"));
        colLoja.setCellValueFactory(new PropertyValueFactory<>("loja"));
        colMensagem.setCellValueFactory(new PropertyValueFactory<>("mensagem"));
        // Styles the status text by its value; empty cells clear both text and style, because
        // JavaFX reuses cells and would otherwise keep an old row's colour.
        colStatus.setCellFactory(coluna -> new TableCell<>() {
            @Override
            protected void updateItem(final String valor, final boolean vazio) {
                super.updateItem(valor, vazio);
                setText(vazio ? null : valor);
                setStyle(vazio ? "" : estiloResultado(valor));
            }
        });
        tabela.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
        // The delete menu is installed only if the permission holds when the table is configured.
        // On each opening the item is disabled when no row is selected.
        if (Permissao.isPermExcluirStatusUltimateWelvivio()) {
            final var excluir = new MenuItem("Excluir registro");
            excluir.setOnAction(e -> excluirSelecionado());
            final var menu = new ContextMenu(excluir);
            tabela.setContextMenu(menu);
            menu.setOnShowing(e -> excluir.setDisable(tabela.getSelectionModel().getSelectedItem() == null));
        }
    }

    private void configurarTabelaPermissoes() {
        colPermLoja.setCellValueFactory(new PropertyValueFactory<>("loja"));
        colPermSerial.setCellValueFactory(new PropertyValueFactory<>("serial"));
        colPermIdentificador.setCellValueFactory(new PropertyValueFactory<>("identificador"));
        colPermPerfil.setCellValueFactory(new PropertyValueFactory<>("perfil"));
        colPermGeral.setCellValueFactory(new PropertyValueFactory<>("geral"));
        colPermProdutos.setCellValueFactory(new PropertyValueFactory<>("produtos"));
        colPermPedidos.setCellValueFactory(new PropertyValueFactory<>("pedidos"));
        colPermTransferencias.setCellValueFactory(new PropertyValueFactory<>("transferencias"));
        colPermCaixa.setCellValueFactory(new PropertyValueFactory<>("caixa"));
        colPermObdeVia.setCellValueFactory(new PropertyValueFactory<>("obdeVia"));
        colPermInventario.setCellValueFactory(new PropertyValueFactory<>("inventario"));
        colPermClientes.setCellValueFactory(new PropertyValueFactory<>("clientes"));
        colPermFornecedores.setCellValueFactory(new PropertyValueFactory<>("fornecedores"));

        // The edit item is disabled at opening if nothing is selected, though the row handler
        // always selects the clicked row first.
        final var editar = new MenuItem("Editar permissões");
        editar.setOnAction(evento -> editarPermissoesSelecionada());
        menuPermissoes = new ContextMenu(editar);
        menuPermissoes.setOnShowing(
                evento -> editar.setDisable(tabelaPermissoes.getSelectionModel().getSelectedItem() == null));
        // A right-click on a filled row first selects that row, so editarPermissoesSelecionada
        // acts on the row clicked and not an older selection. Empty rows, or users without edit
        // rights, get no menu.
        tabelaPermissoes.setRowFactory(tabela -> {
            final var linha = new TableRow<LojaPermissoesView>();
            linha.setOnContextMenuRequested(evento -> {
                if (linha.isEmpty() || !podeEditarPermissoes) {
                    return;
                }
                tabelaPermissoes.getSelectionModel().select(linha.getIndex());
                menuPermissoes.show(linha, evento.getScreenX(), evento.getScreenY());
                // Consuming the request stops the event from reaching any other context-menu
                // handling further up.
                evento.consume();
            });
            return linha;
        });
        // The table itself carries no menu; the menu appears only through the row handler above.
        tabelaPermissoes.setContextMenu(null);
    }

    private void configurarTabelaConciliacao() {
        colConcSituacao.setCellValueFactory(new PropertyValueFactory<>("situacao"));
        colConcCodigo.setCellValueFactory(new PropertyValueFactory<>("codigoBarra"));
        colConcLocal.setCellValueFactory(new PropertyValueFactory<>("produtoLocal"));
        colConcRede.setCellValueFactory(new PropertyValueFactory<>("produtoRede"));
        colConcOrigem.setCellValueFactory(new PropertyValueFactory<>("origem"));
        colConcDetalhes.setCellValueFactory(new PropertyValueFactory<>("detalhes"));
        // Same cell-reuse pattern as the status column, with colours chosen by estiloConciliacao
        // from the situation's description.
        colConcSituacao.setCellFactory(coluna -> new TableCell<>() {
            @Override
            protected void updateItem(final String valor, final boolean vazio) {
                super.updateItem(valor, vazio);
                setText(vazio ? null : valor);
                setStyle(vazio ? "" : estiloConciliacao(valor));
            }
        });
        tabelaConciliacao.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
        final var situacoes = new ArrayList<String>();
        situacoes.add(TODOS);
        // Filter options follow the enum's descriptions in declaration order, and
        // filtrarConciliacao compares these same texts with item.getSituacao().
        for (final var situacao : ProdutoConciliacaoItem.Situacao.values()) {
            situacoes.add(situacao.getDescricao());
        }
        filtroConciliacao.setItems(FXCollections.observableArrayList(situacoes));
        filtroConciliacao.setValue(TODOS);
        // Changing the situation or typing in the search box re-filters the list already in memory
        // at once; no new analysis is started.
        filtroConciliacao.valueProperty().addListener((obs, anterior, atual) -> filtrarConciliacao());
        buscaConciliacao.textProperty().addListener((obs, anterior, atual) -> filtrarConciliacao());
        buscaConciliacao.setOnAction(e -> filtrarConciliacao());
    }

    @FXML
    private void analisarProdutos() {
        setCarregandoConciliacao(true);
        final Task<AnaliseProdutos> tarefa = new Task<>() {
            @Override
            protected AnaliseProdutos call() throws Exception {
                // The group is fetched again instead of reusing the permissions result, so the
                // analysis always uses the current principal store.
                final var grupo = endpoint.buscarGrupoELojas(WelvivioContext.idSistema);
                if (grupo == null) {
                    throw new IllegalStateException("Grupo Welvivio não encontrado.");
                }
                // The first non-null store marked principal is the reference; if there is none,
                // the task fails and the alert shows this message.
                final var principal = grupo.getLojas().stream()
                        .filter(loja -> loja != null && Boolean.TRUE.equals(loja.getPrincipal()))
                        .findFirst()
                        .orElseThrow(() -> new IllegalStateException(
                                "A loja principal do grupo não foi encontrada."));

                final var locais = produtoConciliacaoDao.listarProdutosLocais();
                final var rede = endpoint.listarProdutosDaLojaPrincipal(grupo.getIdGrupo(), principal.getIdSistema());
                // A blank principal name falls back to the idSistema, so the origin text then
                // reads as "id (id)".
                final var nomePrincipal = valorOuPadrao(principal.getNome(), principal.getIdSistema());
                final var origemPrincipal = nomePrincipal + " (" + principal.getIdSistema() + ")";
                // Each network product is tagged with the principal store's origin text before the
                // service compares it with the local products.
                final List<ProdutoCatalogo> redeComOrigem = rede.stream()
                        .map(produto -> produto.comOrigem(origemPrincipal))
                        .toList();
                return new AnaliseProdutos(produtoConciliacaoService.analisar(locais, redeComOrigem),
                        nomePrincipal, principal.getIdSistema());
            }
        };
        tarefa.setOnSucceeded(e -> {
            mostrarConciliacao(tarefa.getValue());
            setCarregandoConciliacao(false);
        });
        tarefa.setOnFailed(e -> {
            setCarregandoConciliacao(false);
            Alerta.mostrarAlerta(stage, "Não foi possível analisar os catálogos de produtos.\n"
                    + mensagemErro(tarefa.getException()));
        });
        final var thread = new Thread(tarefa, "status-ultimate-conciliacao-produtos");
        thread.setDaemon(true);
        thread.start();
    }

    private void mostrarConciliacao(final AnaliseProdutos analise) {
        final var resultado = analise.resultado();
        // The previous result is replaced in full, then the current filter and search are applied
        // again, so the user's filter choices survive a new analysis.
        conciliacaoAtual.clear();
        conciliacaoAtual.addAll(resultado.itens());
        lblConcCorrespondentes.setText(String.valueOf(resultado.correspondentes()));
        lblConcSomenteRede.setText(String.valueOf(resultado.somenteRede()));
        lblConcSomenteLoja.setText(String.valueOf(resultado.somenteLoja()));
        lblConcDuplicidades.setText(String.valueOf(resultado.duplicidades()));
        lblConcConflitos.setText(String.valueOf(resultado.conflitos()));
        lblConciliacaoStatus.setText("Referência: " + analise.nomePrincipal() + " (" + analise.idSistemaPrincipal() + ")");
        filtrarConciliacao();
    }

    private void filtrarConciliacao() {
        if (tabelaConciliacao == null) {
            return;
        }
        final var situacao = filtroConciliacao == null ? TODOS : filtroConciliacao.getValue();
        final var busca = buscaConciliacao == null ? "" : buscaConciliacao.getText();
        final var filtrados = conciliacaoAtual.stream()
                .filter(item -> situacao == null || TODOS.equals(situacao) || situacao.equals(item.getSituacao()))
                .filter(item -> item.correspondeBusca(busca))
                .toList();
        tabelaConciliacao.setItems(FXCollections.observableArrayList(filtrados));
        // The counter shows the filtered size against the full size, for example "3 de 10
        // registros".
        lblConcRegistros.setText(filtrados.size() + " de " + conciliacaoAtual.size() + " registros");
    }

    private void setCarregandoConciliacao(final boolean carregando) {
        // Turning loading off only re-enables the controls; the status label keeps whatever text
        // was last written, which on success is the reference set by mostrarConciliacao.
        btnAnalisarProdutos.setDisable(carregando);
        tabelaConciliacao.setDisable(carregando);
        if (carregando) {
            lblConciliacaoStatus.setText("Consultando produtos locais e da loja principal...");
        }
    }

    private void atualizarStatusSincronizacao() {
        // A missing status reads as "Pendente", and a missing time becomes empty, which leads to
        // the "not yet run" text below.
        final var status = valorOuPadrao(WelvivioContext.getStatusWelvivio(), "Pendente");
        final var horario = valorOuPadrao(WelvivioContext.getHorarioWelvivio(), "");
        lblStatusSincronizacao.setText(status);
        aplicarCorStatus(lblStatusSincronizacao, status);
        // Trims the text and removes one leading dash and the spaces after it, so "- 10:30" is
        // shown as "10:30".
        final var horarioExibido = horario.strip().replaceFirst("^-\\s*", "");
        lblHorarioSincronizacao.setText(horarioExibido.isBlank()
                ? "Ainda não executado"
                : "Atualizado em: " + horarioExibido);
    }

    private void consultarPermissoes() {
        lblCarregandoPermissoes.setVisible(true);
        // Clears any table-level menu while reloading; editing is reached only through the row
        // handler, which checks podeEditarPermissoes.
        tabelaPermissoes.setContextMenu(null);
        final Task<MultiLojaGrupoObjeto> tarefa = new Task<>() {
            @Override
            protected MultiLojaGrupoObjeto call() throws Exception {
                return endpoint.buscarGrupoELojas(WelvivioContext.idSistema);
            }
        };
        tarefa.setOnSucceeded(e -> {
            mostrarPermissoes(tarefa.getValue());
            lblCarregandoPermissoes.setVisible(false);
        });
        // On failure the table and the edit flag are cleared, so no stale store can be edited, and
        // a connection hint is shown instead of an alert.
        tarefa.setOnFailed(e -> {
            tabelaPermissoes.getItems().clear();
            podeEditarPermissoes = false;
            lblEdicaoPermissoes.setText("");
            lblGrupo.setText("Não foi possível consultar o grupo");
            lblStatusGrupo.setText("Erro");
            aplicarCorStatus(lblStatusGrupo, "Erro");
            lblCarregandoPermissoes.setText("Verifique a conexão com o servidor.");
            lblCarregandoPermissoes.setVisible(true);
        });
        final var thread = new Thread(tarefa, "status-ultimate-permissoes");
        thread.setDaemon(true);
        thread.start();
    }

    private void mostrarPermissoes(final MultiLojaGrupoObjeto grupo) {
        // A null group is shown as an error and editing is turned off, the same as a failed query.
        if (grupo == null) {
            tabelaPermissoes.getItems().clear();
            podeEditarPermissoes = false;
            tabelaPermissoes.setContextMenu(null);
            lblEdicaoPermissoes.setText("");
            lblGrupo.setText("Grupo não encontrado");
            lblStatusGrupo.setText("Erro");
            aplicarCorStatus(lblStatusGrupo, "Erro");
            return;
        }

        lblGrupo.setText(valorOuPadrao(grupo.getNomeGrupo(), "Grupo sem nome"));
        // Only Boolean.TRUE counts as active, so a null flag is shown as "Inativo".
        final String statusGrupo = Boolean.TRUE.equals(grupo.getGrupoAtivo()) ? "Ativo" : "Inativo";
        lblStatusGrupo.setText(statusGrupo);
        aplicarCorStatus(lblStatusGrupo, statusGrupo);

        final List<LojaPermissoesView> lojas = grupo.getLojas().stream()
                .filter(loja -> loja != null)
                .map(loja -> new LojaPermissoesView(loja, WelvivioContext.idSistema))
                .toList();
        tabelaPermissoes.setItems(FXCollections.observableArrayList(lojas));
        // This query runs alongside the events query. If the events arrive first,
        // atualizarNomesLojas fills in their names afterwards; if they arrive later,
        // mostrarEventos attaches the already-filled map.
        atualizarNomesLojas(grupo);
        podeEditarPermissoes = lojaAtualPrincipal(grupo, WelvivioContext.idSistema);
        tabelaPermissoes.setContextMenu(null);
        lblEdicaoPermissoes.setText(podeEditarPermissoes
                ? "Clique com o botão direito em uma loja para editar as permissões."
                : "Somente a loja principal pode editar as permissões.");
    }

    // Abre a janela de edição apenas quando a loja atual pode alterar as permissões.
    private void editarPermissoesSelecionada() {
        // The edit flag is checked again because the menu could stay open across a permissions
        // reload that turned it off.
        if (!podeEditarPermissoes) {
            return;
        }
        final LojaPermissoesView selecionada = tabelaPermissoes.getSelectionModel().getSelectedItem();
        final MultiLojaPermissoesObjeto loja = selecionada == null ? null : selecionada.getPermissoes();
        if (loja == null) {
            return;
        }
        // After a save the callback reloads the whole group, so the table shows the server's
        // values, and then confirms to the user.
        EditarPermissoesWelvivio.abrir(stage, WelvivioContext.idSistema, loja, endpoint,
                atualizada -> {
                    consultarPermissoes();
                    Alerta.mostrarInfo(stage, "Permissões atualizadas",
                            "As permissões da loja foram atualizadas com sucesso.");
                });
    }

    // Usa o usuário retornado pela API quando presente; senão procura o idSistema entre as lojas principais do grupo.
    static boolean lojaAtualPrincipal(final MultiLojaGrupoObjeto grupo, final String idSistema) {
        // With no group or a blank id nothing can be principal, so editing stays off.
        if (grupo == null || idSistema == null || idSistema.isBlank()) {
            return false;
        }
        final MultiLojaPermissoesObjeto usuario = grupo.getUsuario();
        // When the API returns the current user's store, its principal flag decides alone, even if
        // the store list says otherwise.
        if (usuario != null) {
            return Boolean.TRUE.equals(usuario.getPrincipal());
        }
        // Both ids are trimmed before comparing, so spaces around either value do not prevent a
        // match.
        final String idSistemaNormalizado = idSistema.trim();
        return grupo.getLojas().stream()
                .filter(loja -> loja != null)
                .anyMatch(loja -> loja.getIdSistema() != null
                        && idSistemaNormalizado.equals(loja.getIdSistema().trim())
                        && Boolean.TRUE.equals(loja.getPrincipal()));
    }

    private void configurarPaginacao() {
        // Both buttons start disabled and are enabled only by atualizarPaginacao once a total is
        // known.
        btnAnterior.setDisable(true);
        btnProxima.setDisable(true);
    }

    private void configurarAtalhos() {
        // The scene is not set yet during initialize, so the Stage and the shortcuts are taken
        // when the table is attached. A second listener covers a window that is assigned after the
        // scene.
        tabelaPermissoes.sceneProperty().addListener((obs, anterior, atual) -> {
            if (atual == null) {
                return;
            }
            final var janelaAtual = atual.getWindow();
            if (janelaAtual instanceof Stage janela) {
                stage = janela;
            }
            atual.windowProperty().addListener((o, antiga, nova) -> {
                if (nova instanceof Stage janela) {
                    stage = janela;
                }
            });
            instalarAtalhos(atual);
        });
    }

    private void instalarAtalhos(final Scene scene) {
        // An event filter on the scene sees the key before the focused control does. F5 repeats
        // the search from page one, and Escape closes the window only once a Stage has been
        // captured.
        Platform.runLater(() -> scene.addEventFilter(KeyEvent.KEY_PRESSED, evento -> {
            if (evento.getCode() == KeyCode.F5) {
                pesquisar();
                evento.consume();
            } else if (evento.getCode() == KeyCode.ESCAPE && stage != null) {
                stage.close();
                evento.consume();
            }
        }));
    }

    private void mostrarEventos(final MultiEventoHistoricoDao.PaginaHistorico pagina,
                                final MultiEventoHistoricoDao.ResumoHistorico resumo) {
        eventosAtuais.clear();
        // Rows whose history id is in this set are marked as pending entries that were later
        // superseded, for display by the view.
        final var pendenciasSuperadas = pagina.idsPendenciasSuperadas();
        pagina.eventos().stream()
                .map(evento -> new StatusUltimateEventoView(evento,
                        pendenciasSuperadas.contains(evento.getIdHistorico())))
                .peek(evento -> evento.setNomesLojas(nomesLojas))
                .forEach(eventosAtuais::add);
        tabela.setItems(FXCollections.observableArrayList(eventosAtuais));
        // totalRegistros must be set before atualizarResumo and atualizarPaginacao, since both
        // read it.
        totalRegistros = pagina.totalRegistros();
        atualizarResumo(resumo);
        atualizarPaginacao();
    }

    private void atualizarNomesLojas(final MultiLojaGrupoObjeto grupo) {
        // The map is cleared and refilled rather than replaced, then handed to each current row
        // again before the table redraws.
        nomesLojas.clear();
        grupo.getLojas().stream()
                .filter(loja -> loja != null
                        && loja.getIdSistema() != null && !loja.getIdSistema().isBlank()
                        && loja.getNome() != null && !loja.getNome().isBlank())
                .forEach(loja -> nomesLojas.put(loja.getIdSistema().trim(), loja.getNome().trim()));
        eventosAtuais.forEach(evento -> evento.setNomesLojas(nomesLojas));
        tabela.refresh();
    }

    private void atualizarResumo(final MultiEventoHistoricoDao.ResumoHistorico resumo) {
        lblTotal.setText(String.valueOf(resumo.total()));
        lblConcluidos.setText(String.valueOf(resumo.concluidos()));
        lblPendente.setText(String.valueOf(resumo.pendentes()));
        lblErros.setText(String.valueOf(resumo.erros()));
        // With 250 rows on page index 2, primeiro = 201 and ultimo = min(250, 300) = 250, giving
        // "201 a 250 de 250 registros"; an empty result gives "0 a 0 de 0".
        final var primeiro = totalRegistros == 0 ? 0 : (long) paginaAtual * TAMANHO_PAGINA + 1;
        final var ultimo = Math.min(totalRegistros, (long) (paginaAtual + 1) * TAMANHO_PAGINA);
        lblRegistros.setText(primeiro + " a " + ultimo + " de " + totalRegistros + " registros");
    }

    private void atualizarPaginacao() {
        // Rounds up with integer arithmetic: 250 rows gives (250 + 99) / 100 = 3 pages. Zero rows
        // still reports one page.
        final var totalPaginas = Math.max(1, (totalRegistros + TAMANHO_PAGINA - 1) / TAMANHO_PAGINA);
        lblPagina.setText("Página " + (paginaAtual + 1) + " de " + totalPaginas);
        btnAnterior.setDisable(paginaAtual == 0);
        // Next is disabled once the current page reaches the total; with 200 rows, page index 1
        // gives 200 >= 200.
        btnProxima.setDisable((paginaAtual + 1L) * TAMANHO_PAGINA >= totalRegistros);
    }

    private void atualizarTipos(final List<String> tipos) {
        final var selecionado = filtroEntidade.getValue();
        final var opcoes = new ArrayList<String>();
        opcoes.add(TODOS);
        // Stored codes become display names; names shared by several codes appear once, sorted
        // without regard to case.
        tipos.stream().map(StatusUltimateEventoView::nomeEntidade).distinct()
                .sorted(String.CASE_INSENSITIVE_ORDER)
                .forEach(opcoes::add);
        filtroEntidade.setItems(FXCollections.observableArrayList(opcoes));
        filtroEntidade.setValue(opcoes.contains(selecionado) ? selecionado : TODOS);
    }

    private boolean validarPeriodo() {
        if (dataInicial.getValue() == null || dataFinal.getValue() == null) {
            Alerta.mostrarAlerta(stage, "Informe a data inicial e a data final.");
            return false;
        }
        // Equal dates are allowed and give a one-day window.
        if (dataFinal.getValue().isBefore(dataInicial.getValue())) {
            Alerta.mostrarAlerta(stage, "A data final não pode ser anterior à data inicial.");
            return false;
        }
        return true;
    }

    private void setCarregando(final boolean carregando) {
        lblCarregando.setVisible(carregando);
        tabela.setDisable(carregando);
        if (carregando) {
            // Paging buttons are only disabled here; atualizarPaginacao re-enables them after a
            // successful page load.
            btnAnterior.setDisable(true);
            btnProxima.setDisable(true);
        }
    }

    private String filtroBanco(final String valor,
                               final String... pares) {
        if (valor == null || TODOS.equals(valor)) {
            return null;
        }
        // Reads the arguments as label/code pairs; a trailing unpaired value is skipped by the i +
        // 1 bound, and an unknown label gives null, meaning no filter.
        for (var i = 0; i + 1 < pares.length; i += 2) {
            if (pares[i].equals(valor)) {
                return pares[i + 1];
            }
        }
        return null;
    }

    private String mensagemErro(final Throwable erro) {
        if (erro == null) {
            return "Erro não identificado.";
        }
        final var mensagem = erro.getMessage();
        if (mensagem == null || mensagem.isBlank()) {
            return "Não foi possível concluir a operação.";
        }
        // The specific 401, 403 and 404 checks must come before the generic "HTTP " test, which
        // would also match them.
        if (mensagem.contains("HTTP 401")) {
            return "Sessão expirada. Atualize o token e tente novamente.";
        }
        if (mensagem.contains("HTTP 403")) {
            return "Esta loja não possui permissão para executar esta ação.";
        }
        if (mensagem.contains("HTTP 404")) {
            return "As informações solicitadas não foram encontradas no Welvivio.";
        }
        // Raw technical text such as HTTP bodies, HTML pages or JSON error payloads is replaced by
        // one connection message; any other message is shown unchanged.
        if (mensagem.contains("HTTP ")
                || mensagem.contains("Body:")
                || mensagem.contains("Resposta:")
                || mensagem.contains("<html")
                || mensagem.contains("{\"timestamp\"")) {
            return "Não foi possível comunicar com o servidor Welvivio. Verifique a conexão e tente novamente.";
        }
        return mensagem;
    }

    /**
     * Carries the page, the summary and the entity types from the background task to the FX thread
     * in one value.
     */
    private record ResultadoConsulta(MultiEventoHistoricoDao.PaginaHistorico pagina,
                                     MultiEventoHistoricoDao.ResumoHistorico resumo,
                                     List<String> tipos) {
    }

    /**
     * Carries the analysis and the reference store's name and id to the FX thread, for the
     * counters and the reference label.
     */
    private record AnaliseProdutos(ProdutoConciliacaoResultado resultado,
                                   String nomePrincipal,
                                   String idSistemaPrincipal) {
    }

    private String estiloResultado(final String resultado) {
        // Null becomes an empty string so the switch never receives null; unknown values keep only
        // the bold style.
        return switch (resultado == null ? "" : resultado) {
            case "Sucesso", "Concluído" -> "-fx-text-fill: #16a34a; -fx-font-weight: bold;";
            case "Erro" -> "-fx-text-fill: #dc2626; -fx-font-weight: bold;";
            case "Aguardando" -> "-fx-text-fill: #d97706; -fx-font-weight: bold;";
            default -> "-fx-font-weight: bold;";
        };
    }

    private String estiloConciliacao(final String situacao) {
        return switch (situacao == null ? "" : situacao) {
            case "Conflito" -> "-fx-text-fill: #dc2626; -fx-font-weight: bold;";
            case "Possível duplicidade" -> "-fx-text-fill: #d97706; -fx-font-weight: bold;";
            // Both "only in one place" situations share one colour.
            case "Somente nesta loja", "Somente na rede" -> "-fx-text-fill: #2563eb; -fx-font-weight: bold;";
            case "Correspondente" -> "-fx-text-fill: #16a34a; -fx-font-weight: bold;";
            default -> "-fx-font-weight: bold;";
        };
    }

    private void aplicarCorStatus(final Label label, final String status) {
        // "INATIVO" is tested before "ATIVO" because it contains that word. "Inativo" therefore
        // gets the inactive colour, not the active one.
        final String normalizado = status == null ? "" : status.toUpperCase();
        final String cor;
        if (normalizado.contains("INATIVO")) {
            cor = "#d97706";
        } else if (normalizado.contains("OK") || normalizado.contains("ATIVO")) {
            cor = "#16a34a";
        } else if (normalizado.contains("ERRO")) {
            cor = "#dc2626";
        } else {
            cor = "#52525b";
        }
        label.setStyle("-fx-background-color: " + cor + "; -fx-text-fill: white; -fx-font-weight: bold; "
                + "-fx-background-radius: 8; -fx-padding: 5 12 5 12;");
    }

    private String valorOuPadrao(final String valor, final String padrao) {
        // Only non-blank values are trimmed; the default is returned exactly as given.
        return valor == null || valor.isBlank() ? padrao : valor.trim();
    }
}
