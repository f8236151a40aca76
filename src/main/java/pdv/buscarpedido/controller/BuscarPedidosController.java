package pdv.buscarpedido.controller;

import ajuste.email.service.EnviarEmailOrcamentoService;

import norvotor.ui.permissao.controller.PermissaoController;
import norvotor.ui.util.Alerta;
import norvotor.ui.util.FormatGeral;
import norvotor.ui.util.JanelaAuxiliar;

import core.carrinho.model.Carrinho;
import core.model.AppContext;
import core.model.SessaoAplicacao;
import core.model.TipoPedido;
import core.model.TipoPermissao;
import core.model.TipoRamoAtividade;
import core.permissao.Permissao;
import core.lorlanex.PoliticaCancelamentoLorlanex;
import core.util.Helpers;

import java.awt.Desktop;
import java.io.IOException;
import java.math.BigDecimal;
import java.net.URI;
import java.net.URISyntaxException;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import javafx.animation.PauseTransition;
import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ScrollBar;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.util.Duration;

import operacional.entrega.controller.AberturaEntregaPedido;
import operacional.entrega.service.CancelamentoPedidoEntrega;

import pdv.buscarpedido.model.BuscarPedido;
import pdv.buscarpedido.service.BuscarPedidoService;
import pdv.buscarpedido.service.FiltroLocalPedido;

/**
 * Controller da tela de busca de pedidos/comandas abertos.
 *
 * <p>Mostra a tabela retornada por {@link BuscarPedidoService} e coordena
 * filtros, paginação da consulta principal e ações aplicadas ao item selecionado
 * na tabela, como abrir, imprimir, enviar por e-mail e cancelar.</p>
 *
 * <p>Os filtros de texto são aplicados no cliente quando possível, considerando
 * apenas as linhas já carregadas na tabela. A consulta no banco só é disparada
 * quando o filtro local não encontra resultado.</p>
 */
public class BuscarPedidosController {

    /** Campo de filtro por número do pedido/comanda. */
    @FXML private TextField txNumPed;
    /** Campo de filtro por cliente. */
    @FXML private TextField txCliente;
    /** Tabela principal de pedidos/comandas abertos. */
    @FXML private TableView<BuscarPedido> tabela;
    /** Exibe a proporção entre registros carregados e total encontrado no banco. */
    @FXML private Label txRegistros;
    private Stage stage;
    private Window window;
    /** Serviço responsável pelas consultas, ações em pedidos e integração PDF/e-mail. */
    private BuscarPedidoService service = new BuscarPedidoService();
    /** Lista visual principal que alimenta a TableView. */
    private final ObservableList<BuscarPedido> master = FXCollections.observableArrayList();
    /** "Debounce" da digitação para não filtrar a cada tecla instantaneamente. */
    private final PauseTransition pausaFiltro = new PauseTransition(Duration.millis(350));
    /**
     * Read by the caller through isResetarVenda after the screen closes.
     */
    private boolean resetarVendaTelaPrincipal;
    /** Tipo de pedido/comanda exibido e sobre o qual as ações serão aplicadas. */
    private TipoPedido tipoPedido = TipoPedido.PEDIDO;
    /** Carrinho gerado ao abrir o pedido selecionado. */
    private Carrinho carrinhoSelecionado;

    /** Cursor de paginação: data da última linha carregada. */
    private LocalDateTime cursorDatahora = null;
    /** Cursor de paginação: ID da última linha carregada, usado para desempate. */
    private Integer cursorId = null;

    /** Evita chamadas simultâneas para carregar mais linhas. */
    private boolean carregando = false;
    /** Indica que a consulta atual já carregou todos os registros conhecidos. */
    private boolean fim = false;

    /** Quantidade de registros solicitados ao banco por página. */
    private final int limit = 50;
    /** Total de registros encontrados no banco para o filtro de consulta atual. */
    private int totalBanco = 0;

    /** Versão da busca atual; permite ignorar respostas de consultas antigas. */
    private long versaoBusca = 0;
    /** Número informado no campo de pedido/comanda para a consulta atual. */
    private Integer numeroAtual;
    /** Filtro textual da consulta atual. */
    private String filtroAtual = "";
    /** Marcador que seleciona a primeira linha somente quando a busca foi disparada por Enter. */
    private boolean selecionarPrimeiroAposCarga;
    /** Dados carregados para aplicar o filtro local sem consultar o banco a cada tecla. */
    private List<BuscarPedido> fonteLocal = List.of();
    /** Linhas carregadas da consulta normal, para restaurar sem nova consulta ao limpar o filtro. */
    private final List<BuscarPedido> paginaNormal = new ArrayList<>();
    /**
     * This is a snapshot of the normal query's paging state, restored by restaurarTabelaNormal.
     */
    private LocalDateTime cursorNormalDatahora;
    private Integer cursorNormalId;
    private Integer numeroNormal;
    private int totalNormal;
    private boolean fimNormal;
    private boolean normalCarregado;
    /** Modo da busca exibida atualmente na tabela. */
    private ModoBusca modoBusca = ModoBusca.NORMAL;

    /**
     * NORMAL is the paged query without client text, FILTRO_LOCAL is a subset of already loaded
     * rows, and FILTRO_BANCO is a paged query with client text.
     */
    private enum ModoBusca {
        NORMAL,
        FILTRO_LOCAL,
        FILTRO_BANCO
    }

    /** Resultado de uma consulta em segundo plano: itens carregados e total quando existir. */
    private record LotePedido(ObservableList<BuscarPedido> itens, int total) {}

    @FXML
    private void initialize() {

        // The scene is not attached during initialize, so window, stage and the first load are
        // deferred until it is.
        Platform.runLater(() -> {
            window = tabela.getScene().getWindow();
            // stage stays null when the window is not a Stage.
            stage = (window instanceof Stage) ? (Stage) window : null;

            carregarPrimeiraPagina();
        });

        inicializarTabela();
        iniciarEventos();
        ativarScrollInfinito();
    }

    /**
     * Define o tipo de pedido/comanda exibido pela tela e usado nas ações disparadas.
     *
     * @param tipoPedido origem desejada.
     */
    public void setTipoPedido(TipoPedido tipoPedido){
        this.tipoPedido = tipoPedido;
    }

    /**
     * Retorna o carrinho gerado quando o usuário abre um pedido/comanda pela tabela.
     *
     * @return carrinho do pedido aberto, ou {@code null} se nada foi aberto.
     */
    public Carrinho getCarrinhoSelecionado() {
        return carrinhoSelecionado;
    }

    /**
     * Informa se a tela principal de venda deve ser resetada após a tela de busca fechar.
     *
     * @return {@code true} quando houve cancelamento/exclusão de pedido ou comanda aberta.
     */
    public boolean isResetarVenda(){
        return resetarVendaTelaPrincipal;
    }

    /**
     * Atualiza o label visual com registros carregados na tabela e total conhecido no banco.
     */
    private void atualizarLabelRegistros() {
        // For example, "50 / 137" means 50 rows loaded out of 137 counted.
        txRegistros.setText(master.size() + " / " + totalBanco);
    }

    /**
     * Conecta eventos, tooltips e paginação da tabela, incluindo seleção e filtros.
     */
    private void iniciarEventos() {

        // Enter no filtro por número refaz a consulta com a paginação inicial limpa.
        txNumPed.setOnAction(e -> {pausaFiltro.stop();carregarPrimeiraPagina(true);});

        // Depois da pausa de digitação, filtra a tabela já carregada e consulta o banco só se precisar.
        pausaFiltro.setOnFinished(e -> filtrarPrimeiroNaTabela(false));
        // Each change restarts the 350 ms timer, so only the last keystroke of a burst filters.
        txCliente.textProperty().addListener((o, oldV, newV) -> pausaFiltro.playFromStart());
        // Enter skips the debounce and selects the first match.
        txCliente.setOnAction(e -> {pausaFiltro.stop();filtrarPrimeiroNaTabela(true);});

        tabela.setOnMouseClicked(event -> {
            // Duplo clique abre o registro representado pela linha selecionada.
            if (event.getClickCount() == 2) {
                if (!tabela.getSelectionModel().isEmpty()) {
                    abrir();
                }
            }
        });
        tabela.setOnKeyPressed(event -> {
            // Enter tem o mesmo comportamento do duplo clique: abrir o registro selecionado.
            switch (event.getCode()) {
                case ENTER:
                    if (!tabela.getSelectionModel().isEmpty()) {
                        abrir();
                    }
            }
        });

        // Tooltips explicam como usar os filtros de cliente e número diretamente na tela.
        txCliente.setTooltip(new Tooltip(
                "🔍 Filtro inteligente:\n" +
                        "• Número, comanda, nome ou CPF/CNPJ → 16, maria, 12345678900\n" +
                        "• Data → 15/10  ou  15/10/2025\n" +
                        "• Período → 01/10-15/10\n" +
                        "• Valor → 120,50  | 100-200  | >500  | <=250\n" +
                        "• Combinar → maria 01/10-15/10 100-300\n" +
                        "(use espaço para separar filtros)\n" +
                        "(primeiro filtra a tabela; se não encontrar, consulta o banco)\n"
        ));

        txNumPed.setTooltip(new Tooltip(
                "🔍 Filtro:\n" +
                        "• Número do pedido\n" +
                        "• Número da comanda\n" +
                        "(Aperte Enter para pesquisar)\n"
        ));

        itemMenu();
    }

    /**
     * Monta o menu de contexto da tabela e habilita/desabilita opções conforme a linha selecionada.
     */
    private void itemMenu(){
        MenuItem itemAbrir = new MenuItem("Abrir");
        itemAbrir.setOnAction(e -> abrir());

        MenuItem itemEntregar = new MenuItem("Entregar pedido");
        itemEntregar.setOnAction(e -> entregarPedido());

        MenuItem itemImprimir = new MenuItem("Imprimir");
        itemImprimir.setOnAction(e -> Imprimir());

        MenuItem itemPDF = new MenuItem("Abrir PDF");
        itemPDF.setOnAction(e -> abrirPDF());

        MenuItem itemEmail = new MenuItem("Enviar por E-Mail");
        itemEmail.setOnAction(e -> enviarEmail());

        MenuItem itemWhatsApp = new MenuItem("WhatsApp");
        itemWhatsApp.setOnAction(e -> abrirWhatsApp());

        MenuItem itemDelLinha = new MenuItem("Deletar linha");
        itemDelLinha.setOnAction(e -> deleteUmaLinha());

        MenuItem itemDelTodos = new MenuItem("Deletar todos");
        itemDelTodos.setOnAction(e -> deletarTodosPedidos());

        ContextMenu menu = new ContextMenu(itemAbrir, itemEntregar, itemDelLinha, itemDelTodos, itemImprimir, itemPDF, itemEmail, itemWhatsApp);

        tabela.setRowFactory(tv -> {

            TableRow<BuscarPedido> row = new TableRow<>();

            row.setOnContextMenuRequested(e -> {

                // evita menu em área vazia
                if (row.isEmpty()) return;

                // garante que a linha clicada seja realmente selecionada
                tabela.getSelectionModel().select(row.getIndex());
                // Visibility is rechecked each time the menu opens, because setTipoPedido can
                // change the type.
                itemEntregar.setVisible(tipoPedido == TipoPedido.PEDIDO);

                // mostra o menu nessa linha
                menu.show(row, e.getScreenX(), e.getScreenY());
                // Consuming the event prevents any other handling of the same context-menu
                // request.
                e.consume();
            });

            return row;
        });

        // Desabilita as ações que dependem de uma linha selecionada.
        tabela.getSelectionModel().selectedItemProperty().addListener((obs, oldV, newV) -> {

            boolean hasSel = newV != null;

            itemPDF.setDisable(!hasSel);
            itemEmail.setDisable(!hasSel);
            itemWhatsApp.setDisable(!hasSel);
            itemDelLinha.setDisable(!hasSel);
            itemEntregar.setDisable(!hasSel);
        });
    }

    /**
     * Abre o cadastro de entrega do pedido selecionado.
     */
    private void entregarPedido() {
        BuscarPedido pedido = tabela.getSelectionModel().getSelectedItem();
        if (pedido == null || tipoPedido != TipoPedido.PEDIDO) return;

        int idPedido = pedido.getIdPedido();
        try {
            // After the delivery dialog, the list reloads from the first page.
            new AberturaEntregaPedido().abrir(stage, idPedido, this::carregarPrimeiraPagina);
        } catch (Exception e) {
            Alerta.mostrarAlerta(window, "Não foi possível abrir o cadastro de entrega: " + e.getMessage());
        }
    }

    /**
     * Abre uma conversa no WhatsApp usando o telefone cadastrado no item selecionado.
     */
    private void abrirWhatsApp() {
        BuscarPedido pedido = tabela.getSelectionModel().getSelectedItem();
        if (pedido == null) return;

        String url = urlWhatsApp(pedido.getTelefone());
        if (url.isBlank()) {
            Alerta.mostrarAlerta(window, "Cliente nao possui telefone cadastrado.");
            return;
        }

        try {
            Desktop.getDesktop().browse(new URI(url));
        } catch (IOException | URISyntaxException e) {
            Alerta.mostrarAlerta(window, "Erro ao abrir WhatsApp: " + e.getMessage());
        }
    }

    /**
     * Monta a URL pública do WhatsApp, removendo máscara do telefone e adicionando o DDI 55 quando ausente.
     */
    static String urlWhatsApp(String telefone) {
        String numero = telefone == null ? "" : telefone.replaceAll("[^0-9]", "");
        if (numero.isBlank()) {
            return "";
        }

        if (!numero.startsWith("55")) {
            numero = "55" + numero;
        }

        return "https://wa.me/" + numero;
    }

    /**
     * Configura as colunas da tabela.
     *
     * <p>Restaurantes exibem a coluna de mesa/comanda; demais ramos mostram apenas número,
     * data, valor, cliente e CPF/CNPJ. As colunas não são ordenáveis pelo clique.</p>
     */
    private void inicializarTabela(){
        tabela.getColumns().clear();

        TableColumn<BuscarPedido, Integer> colNumero = new TableColumn<>("Número Pedido");
        TableColumn<BuscarPedido, Integer> colMesa = new TableColumn<>("Comanda");
        TableColumn<BuscarPedido, LocalDateTime> colData = new TableColumn<>("Data");
        TableColumn<BuscarPedido, BigDecimal> colValor = new TableColumn<>("Valor");
        TableColumn<BuscarPedido, String> colCliente = new TableColumn<>("Cliente");
        TableColumn<BuscarPedido, String> colCpfCnpj = new TableColumn<>( "CPF/CNPJ");

        colNumero.setCellValueFactory(new PropertyValueFactory<>("idPedido"));
        colMesa.setCellValueFactory(new PropertyValueFactory<>("comanda"));
        colData.setCellValueFactory(new PropertyValueFactory<>("data"));
        colValor.setCellValueFactory(new PropertyValueFactory<>("valor"));
        colCliente.setCellValueFactory(new PropertyValueFactory<>("cliente"));
        colCpfCnpj.setCellValueFactory(new PropertyValueFactory<>("cpfcnpj"));

        FormatGeral.formatoColDinheiro(colValor);
        FormatGeral.formatoColLocalDateTime(colData);
        FormatGeral.formatoColCpfCnpj(colCpfCnpj);

        colNumero.setPrefWidth(120);
        colMesa.setPrefWidth(100);
        colData.setPrefWidth(140);
        colValor.setPrefWidth(100);
        colCliente.setPrefWidth(250);
        colCpfCnpj.setPrefWidth(150);

        // Desativa a ordenação das colunas
        colNumero.setSortable(false);
        colMesa.setSortable(false);
        colData.setSortable(false);
        colValor.setSortable(false);
        colCliente.setSortable(false);
        colCpfCnpj.setSortable(false);

        tabela.getSelectionModel().clearSelection();

        // The column set is chosen once, when the table is set up.
        if (AppContext.tipoRamoAtividade == TipoRamoAtividade.RESTAURANTE) {
            tabela.getColumns().addAll(colNumero, colMesa, colData, colValor, colCliente, colCpfCnpj);
        } else {
            tabela.getColumns().addAll(colNumero, colData, colValor, colCliente, colCpfCnpj);
        }
        // master is the table's backing list; every load, filter and removal goes through it.
        tabela.setItems(master);
    }

    /**
     * Gera o PDF a partir do XML salvo na linha selecionada.
     */
    private void abrirPDF(){

        BuscarPedido pedido = tabela.getSelectionModel().getSelectedItem();
        if (pedido == null) {return;}

        String xml = pedido.getXml();

        // Rows without XML do nothing, with no message.
        if (xml == null || xml.isBlank() ){return;}

        try {
            service.PDF(xml, tipoPedido);
        } catch (Exception e) {
            Alerta.mostrarAlerta(window, e.getMessage() );
        }
    }

    /**
     * Gera o PDF da linha selecionada, pergunta o destinatário e envia o orçamento por e-mail.
     */
    private void enviarEmail(){

        BuscarPedido pedido = tabela.getSelectionModel().getSelectedItem();
        if (pedido == null) {return;}

        String xml = pedido.getXml();

        if (xml == null || xml.isBlank() ){return;}

        try {
            // The service call runs before the address prompt, so if it fails the user is never
            // asked for a recipient.
            service.email(xml, tipoPedido);
            String email = Alerta.pedirTextoObrigatorio(window, "Enviar Orçamento", "Informe o e-mail do destinatário:", "");

            // null means the dialog was cancelled.
            if (email == null) {return;}

            // Limpeza e validação básica
            email = email.trim().toLowerCase();
            // The address is trimmed and lowercased. Anything of five characters or fewer is
            // rejected.
            if (email.length() > 5) {
                try {
                    new EnviarEmailOrcamentoService(email, "Orcamento.pdf");
                    Alerta.mostrarInfo(window, "E-mail enviado com sucesso.");
                } catch (Exception e) {
                    Alerta.mostrarAlerta(window, "E-mail não enviado:" + e.getMessage());
                }
            } else {
                Alerta.mostrarAlerta(window, "E-mail não enviado." );
            }

        } catch (Exception e) {
            Alerta.mostrarAlerta(window, e.getMessage() );
        }

    }

    /**
     * Cancela/deleta o pedido ou comanda selecionado depois de confirmar e validar permissão.
     */
    private void deleteUmaLinha(){

        // Captura a linha selecionada na tabela.
        BuscarPedido pedido = tabela.getSelectionModel().getSelectedItem();

        if (pedido == null) {return;}

        String mensagem = "Certeza que deseja deletar este registro?";
        try {
            // For PEDIDO, the confirmation text comes from the delivery cancellation. If that
            // lookup fails, nothing is confirmed or deleted.
            if (tipoPedido == TipoPedido.PEDIDO) {
                mensagem = CancelamentoPedidoEntrega.mensagemConfirmacao(pedido.getIdPedido());
            }
        } catch (Exception e) {
            Alerta.mostrarAlerta(window, e.getMessage());
            return;
        }

        boolean retorno = Alerta.confirmar(window, mensagem);

        if (retorno){

            if ( ! Permissao.isPermDeletarPedidoAbertoPDV()){

                try {
                    // Solicita a permissão de deletar pedido antes de executar o cancelamento.
                    JanelaAuxiliar janelaAuxiliar = new JanelaAuxiliar(stage);
                    PermissaoController c = janelaAuxiliar.showComPerfilTelaPrincipal(" Buscar Pedido", "/fxml/ui/permissao.fxml",
                            controller -> controller.setTipoPermissao(TipoPermissao.DELETAR_PEDIDO));

                    // A null responsible means the authorization dialog ended without approval, so
                    // nothing is deleted. The return below keeps the flow from falling through to
                    // the session user's id.
                    if (c.getIdResponsavel() != null) {
                        deletaUmaLinha(c.getIdResponsavel(), pedido.getIdPedido(), pedido);
                    }

                } catch (Exception e) {
                    Alerta.mostrarAlerta(window, e.getMessage() );
                }
                return;
            }
            try {
                // Usuário já possui permissão de deletar pedido aberto no próprio PDV.
                deletaUmaLinha(SessaoAplicacao.idFunc, pedido.getIdPedido(), pedido);
            } catch (Exception e) {
                Alerta.mostrarAlerta(window, e.getMessage() );
            }
        }
    }

    /**
     * Executa o cancelamento/exclusão do pedido ou comanda já autorizada.
     *
     * @param idResponsavel funcionário responsável pela ação.
     * @param idPedido identificador do pedido/comanda a ser removido.
     * @param pedido linha correspondente na tabela, para remoção visual.
     * @throws Exception quando a exclusão falha.
     */
    private void deletaUmaLinha(int idResponsavel, int idPedido, BuscarPedido pedido) throws Exception {

        // Remove o pedido/comanda no serviço.
        PoliticaCancelamentoLorlanex.ResultadoCancelamento resultado = service.deletarUmRegistro(idResponsavel, idPedido, tipoPedido);

        // The row is removed from every copy: table, local source and normal mirror. This keeps a
        // later filter or restore from showing it again. The totals are floored at 0.
        master.remove(pedido);
        fonteLocal = fonteLocal.stream()
                .filter(item -> item.getIdPedido() != idPedido)
                .toList();
        paginaNormal.removeIf(item -> item.getIdPedido() == idPedido);
        totalNormal = Math.max(0, totalNormal - 1);
        // Any deletion asks the caller to reset the main sale screen.
        resetarVendaTelaPrincipal = true;
        ajustaTxRegistroUmaLinha();

        if (resultado.possuiAjustePendente()) {
            Alerta.mostrarInfo(window, "Cancelamento concluído. Há ajuste LORLANEX pendente para revisão do RT.");
        }
    }

    /**
     * Ajusta o contador de registros após remover apenas um item da tabela.
     */
    private void ajustaTxRegistroUmaLinha(){
        totalBanco = Math.max(0, totalBanco - 1);
        atualizarLabelRegistros();
    }
    /**
     * Reseta o estado visual/paginado após remover todos os itens exibidos.
     */
    private void ajustaTxRegistroTudo(){
        // Incrementing the version discards pending loads. The mirror is marked loaded but empty,
        // and fim is set, so neither clearing the filter nor scrolling queries again.
        versaoBusca++;
        carregando = false;
        modoBusca = ModoBusca.NORMAL;
        master.clear();
        fonteLocal = List.of();
        paginaNormal.clear();
        totalNormal = 0;
        normalCarregado = true;
        cursorNormalDatahora = null;
        cursorNormalId = null;
        fimNormal = true;
        cursorDatahora = null;
        cursorId = null;
        fim = true;
        totalBanco = 0;
        atualizarLabelRegistros();
    }
    /**
     * Solicita confirmação e credenciais antes de cancelar/deletar todos os pedidos/comandas abertos.
     */
    private void deletarTodosPedidos(){

        String confirmar;

        // Recupera a linha atualmente selecionada na tabela.
        BuscarPedido pedido = tabela.getSelectionModel().getSelectedItem();

        // Deleting all does nothing unless a row is selected.
        if (pedido == null) {return;}

        boolean retorno = Alerta.confirmar(window,
                "Certeza que deseja deletar todos registros?"
                        + (tipoPedido == TipoPedido.PEDIDO
                        ? "\nAs entregas vinculadas também serão canceladas. Pedidos com mercadoria entregue não podem ser cancelados."
                        : "")
        );

        if (retorno) {

            confirmar = Alerta.pedirTextoObrigatorio(window, "Deletar todos Registros", "Confirmação", "Para confirmar o comando escreva \"DELETAR TUDO\".");

            if (confirmar == null){return;}

            // The match is exact and case-sensitive, with no trimming.
            if (confirmar.equals("DELETAR TUDO")) {

                if ( ! Permissao.isPermDeletarPedidoAbertoPDV()){

                    try {
                        // Solicita a permissão de deletar pedido antes de executar o cancelamento.
                        JanelaAuxiliar janelaAuxiliar = new JanelaAuxiliar(stage);
                        PermissaoController c = janelaAuxiliar.showComPerfilTelaPrincipal(" Buscar Pedido", "/fxml/ui/permissao.fxml",
                                controller -> controller.setTipoPermissao(TipoPermissao.DELETAR_PEDIDO));

                        if (c.getIdResponsavel() != null) {
                            deletaTudo(c.getIdResponsavel());
                        }

                    } catch (Exception e) {
                        Alerta.mostrarAlerta(window, e.getMessage() );
                    }
                    return;
                }
                try {
                    // Usuário já possui permissão de deletar pedido aberto no próprio PDV.
                    deletaTudo(SessaoAplicacao.idFunc);
                } catch (Exception e) {
                    Alerta.mostrarAlerta(window, e.getMessage() );
                }

            } else {
                Alerta.mostrarAlerta(window, "ERRO, palavra de confirmação não informada." );
            }
        }
    }

    /**
     * Executa o cancelamento/exclusão de todos os pedidos/comandas autorizados.
     *
     * @param idFuncionario funcionário responsável pela ação.
     * @throws Exception quando o serviço não consegue concluir a exclusão.
     */
    private void deletaTudo(int idFuncionario) throws Exception {

        // Executa a exclusão de todos os pedidos/comandas no serviço.
        service.deletarTudo(idFuncionario, tipoPedido);
        resetarVendaTelaPrincipal = true;
        ajustaTxRegistroTudo();

    }

    /**
     * Abre o pedido/comanda selecionado, gera o carrinho e fecha a tela de busca.
     */
    private void abrir() {

        // Obter a linha atual da tabela
        BuscarPedido pedido = tabela.getSelectionModel().getSelectedItem();

        if (pedido == null) {return;}

        try {
            // Gera o carrinho do pedido/comanda selecionado.
            carrinhoSelecionado = service.retornoCarrinho(pedido.getIdPedido(), tipoPedido);
            // The screen closes only after the cart is built. On failure it stays open and
            // carrinhoSelecionado keeps its previous value.
            fechar();
        } catch (Exception e) {
            Alerta.mostrarAlerta(window, e.getMessage() );
        }
    }

    /**
     * Fecha a tela de busca sem executar outras ações.
     */
    private void fechar() {
        stage.close();
    }

    /**
     * Imprime o pedido/comanda selecionado.
     */
    private void Imprimir() {

        // Obter a linha atual da tabela
        BuscarPedido pedido = tabela.getSelectionModel().getSelectedItem();

        if (pedido == null) {return;}

        try {
            // Delega a impressão ao serviço.
            service.imprimir(stage,pedido.getIdPedido(),pedido.getXml(), tipoPedido);
        } catch (Exception e) {
            Alerta.mostrarAlerta(window, e.getMessage() );
        }
    }

    /**
     * Recarrega a consulta principal sem selecionar automaticamente a primeira linha.
     */
    private void carregarPrimeiraPagina() {
        carregarPrimeiraPagina(false);
    }

    /**
     * Reinicia a paginação e carrega uma nova primeira página do banco.
     *
     * @param selecionarPrimeiro quando {@code true}, seleciona a primeira linha ao final da carga.
     */
    private void carregarPrimeiraPagina(boolean selecionarPrimeiro) {
        // The normal mirror is reset. Any text left in txCliente is applied again once the first
        // page arrives.
        modoBusca = ModoBusca.NORMAL;
        fonteLocal = List.of();
        paginaNormal.clear();
        normalCarregado = false;
        totalNormal = 0;
        cursorNormalDatahora = null;
        cursorNormalId = null;
        numeroNormal = null;
        fimNormal = false;

        // Consulta normal sem filtro textual local.
        iniciarNovaConsulta("", selecionarPrimeiro);
    }

    /**
     * Aplica o filtro de cliente, primeiro nas linhas carregadas e depois, se necessário, no banco.
     *
     * @param selecionarPrimeiro seleciona a primeira linha encontrada ao final da filtragem.
     */
    private void filtrarPrimeiroNaTabela(boolean selecionarPrimeiro){
        String filtro = Helpers.safe(txCliente.getText()).trim();
        if (filtro.isEmpty()) {
            restaurarTabelaNormal(selecionarPrimeiro);
            return;
        }

        // Primeiro tenta resolver no que já está carregado, evitando consulta pesada por tecla digitada.
        if (modoBusca != ModoBusca.FILTRO_LOCAL) {
            // master is copied only when entering local-filter mode. Later keystrokes keep
            // filtering that same copy, so widening the text (e.g. "mar" back to "ma") finds rows
            // an earlier, narrower filter had removed.
            fonteLocal = new ArrayList<>(master);
        }

        List<BuscarPedido> encontrados = FiltroLocalPedido.filtrar(fonteLocal, filtro);
        if (!encontrados.isEmpty()) {
            // A local hit discards any page still loading and sets fim so scrolling does not page
            // the database. totalBanco becomes the match count, e.g. "3 / 3".
            versaoBusca++;
            carregando = false;
            modoBusca = ModoBusca.FILTRO_LOCAL;
            master.setAll(encontrados);
            totalBanco = encontrados.size();
            fim = true;
            if (selecionarPrimeiro) {
                tabela.getSelectionModel().selectFirst();
            }
            atualizarLabelRegistros();
            return;
        }

        // Só consulta o banco quando os dados locais não satisfazem o filtro.
        modoBusca = ModoBusca.FILTRO_BANCO;
        iniciarNovaConsulta(filtro, selecionarPrimeiro);
    }

    /**
     * Volta para a consulta normal limpando o filtro textual de cliente.
     */
    private void restaurarTabelaNormal(boolean selecionarPrimeiro){
        // If the normal query never finished a page, there is nothing to restore, so the table
        // reloads from scratch.
        if (!normalCarregado) {
            carregarPrimeiraPagina(selecionarPrimeiro);
            return;
        }

        // Incrementing the version discards pages still loading for the filtered query before the
        // normal state is put back.
        versaoBusca++;
        carregando = false;
        modoBusca = ModoBusca.NORMAL;
        fonteLocal = List.of();
        filtroAtual = "";
        master.setAll(paginaNormal);
        cursorDatahora = cursorNormalDatahora;
        cursorId = cursorNormalId;
        numeroAtual = numeroNormal;
        totalBanco = totalNormal;
        fim = fimNormal;
        if (selecionarPrimeiro) {
            tabela.getSelectionModel().selectFirst();
        }
        atualizarLabelRegistros();
    }

    /**
     * Inicia uma nova consulta paginada com o número e texto informados como filtro.
     *
     * @param filtro texto do filtro de cliente; vazio na consulta normal.
     * @param selecionarPrimeiro seleciona a primeira linha depois da primeira página.
     */
    private void iniciarNovaConsulta(String filtro, boolean selecionarPrimeiro) {
        // Incrementa a versão para que chamadas de consultas antigas não sobrescrevam uma resposta nova.
        versaoBusca++;
        carregando = false;

        master.clear();
        cursorDatahora = null;
        cursorId = null;
        fim = false;
        totalBanco = 0;
        // This flag is consumed by the first page of this search only.
        selecionarPrimeiroAposCarga = selecionarPrimeiro;
        filtroAtual = filtro;

        String numeroTexto = Helpers.safe(txNumPed.getText()).trim();
        numeroAtual = null;
        if (!numeroTexto.isEmpty()) {
            try {
                // Values beyond the int range also throw NumberFormatException and get the same
                // alert. In that case no query runs, master is already empty and the label shows
                // "0 / 0".
                numeroAtual = Integer.valueOf(numeroTexto);
            } catch (NumberFormatException e) {
                fim = true;
                atualizarLabelRegistros();
                Alerta.mostrarAlerta(window, "Informe um número de pedido ou comanda válido." );
                return;
            }
        }

        atualizarLabelRegistros();
        carregarMais();
    }

    /**
     * Carrega a próxima página quando o usuário chega perto do final da tabela.
     */
    private void carregarMais() {
        if (carregando || fim) return;
        carregando = true;

        // Fields are copied to finals on the JavaFX thread before the async call. A later search
        // can change numeroAtual, filtroAtual or the cursor while the query is running, and the
        // background thread must only see this request's values.
        final long busca = versaoBusca;
        final Integer numero = numeroAtual;
        final String filtro = filtroAtual;
        final TipoPedido tipo = tipoPedido;
        // Cursor da última linha carregada, usado para pedir a próxima página.
        final LocalDateTime dataCursor = cursorDatahora;
        final Integer idCursor = cursorId;
        // A null cursor marks the first page of a search, because iniciarNovaConsulta clears it.
        // Only the first page runs the count query; later pages pass -1 as total and leave
        // totalBanco untouched.
        final boolean primeiraPagina = idCursor == null;

        // Executa consulta count e consulta de página fora da thread JavaFX.
        CompletableFuture
                .supplyAsync(() -> {
                    int total = primeiraPagina ? service.contarPedidosEmAberto(numero, tipo, filtro) : -1;
                    var itens = service.listarPagina(numero, tipo, filtro, limit, dataCursor, idCursor);
                    return new LotePedido(itens, total);
                })
                .whenComplete((lote, err) -> Platform.runLater(() -> {

                    // Responses from an older search are dropped here. The return comes before the
                    // try, so the finally below does not reset carregando. Every place that
                    // increments versaoBusca therefore also sets carregando to false; otherwise
                    // the new search could never load a page.
                    if (busca != versaoBusca) return;

                    try {
                        if (err != null) {
                            Throwable causa = err;
                            while (causa.getCause() != null) causa = causa.getCause();
                            Alerta.mostrarAlerta(window,"Falha ao pesquisar no banco: " + causa.getMessage());
                            // After an error, fim blocks further scroll loads until a new search
                            // resets it.
                            fim = true;
                            atualizarLabelRegistros();
                            return;
                        }

                        if (primeiraPagina) {
                            totalBanco = lote.total();
                        }

                        var lista = lote.itens();

                        // An empty page ends the search. In normal mode the mirror is still marked
                        // loaded, so clearing the filter later restores an empty table without
                        // querying.
                        if (lista.isEmpty()) {
                            fim = true;
                            if (modoBusca == ModoBusca.NORMAL) {
                                normalCarregado = true;
                                totalNormal = totalBanco;
                                fimNormal = true;
                            }
                            atualizarLabelRegistros();
                            return;
                        }

                        master.addAll(lista);

                        // The next page starts after the (data, idPedido) of the last row
                        // received. The id breaks ties between rows with the same date. For
                        // example, if the last row has id 120, the next query asks for rows after
                        // that date/id pair.
                        BuscarPedido last = lista.get(lista.size() - 1);
                        cursorDatahora = last.getData();
                        cursorId = last.getIdPedido();

                        // Se veio menos que o limite, acabou o banco
                        if (lista.size() < limit) fim = true;

                        // Se já carregou tudo que existe, acabou
                        if (master.size() >= totalBanco) fim = true;

                        // A página normal fica espelhada no controller para restaurar filtro sem repetir consulta.
                        if (modoBusca == ModoBusca.NORMAL) {
                            paginaNormal.addAll(lista);
                            cursorNormalDatahora = cursorDatahora;
                            cursorNormalId = cursorId;
                            numeroNormal = numero;
                            totalNormal = totalBanco;
                            fimNormal = fim;
                            normalCarregado = true;
                        }

                        // If the client field has text when the normal first page arrives, the
                        // text filter is applied on top of it. runLater defers it until after the
                        // finally has cleared carregando. The label is not updated on this path
                        // because the filter updates it.
                        if (primeiraPagina && modoBusca == ModoBusca.NORMAL && !Helpers.safe(txCliente.getText()).isBlank()) {
                            boolean selecionar = selecionarPrimeiroAposCarga;
                            Platform.runLater(() -> filtrarPrimeiroNaTabela(selecionar));
                            return;
                        }

                        // The first row is auto-selected only once per search, and only when the
                        // search was started with Enter.
                        if (primeiraPagina && selecionarPrimeiroAposCarga) {
                            tabela.getSelectionModel().selectFirst();
                            selecionarPrimeiroAposCarga = false;
                        }

                        atualizarLabelRegistros();

                    } finally {
                        // This runs on every path past the version check, including the error and
                        // empty-page returns, so the next scroll or search is not blocked.
                        carregando = false;
                    }
                }));
    }

    /**
     * Detecta o scroll vertical da tabela e chama {@link #carregarMais()} quando necessário.
     */
    private void ativarScrollInfinito() {

        // The skin, and with it the scroll bar, does not exist yet during initialize, so the
        // listener waits for it.
        tabela.skinProperty().addListener((obs, oldSkin, newSkin) -> {

            if (newSkin == null) return;

            // runLater lets the new skin create its children before the scroll bar lookup.
            Platform.runLater(() -> {

                ScrollBar vbar = (ScrollBar) tabela.lookup(".scroll-bar:vertical");

                if (vbar == null) return;

                vbar.valueProperty().addListener((o, ov, nv) -> {

                    // This fires on every scroll change past 0.85. The carregando/fim guard in
                    // carregarMais keeps it from starting duplicate page requests.
                    if (nv.doubleValue() >= 0.85) {

                        carregarMais();
                    }
                });
            });
        });
    }

}
