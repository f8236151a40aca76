/*
 * Drives a three-step window that turns a loaded sales order into a delivery record: classify each
 * item's quantity as delivered or already taken, choose or type a destination address, then
 * schedule and save. An order arrives through carregarPedido, either typed, picked from a search
 * dialog or passed in by configurarPedidoInicial; aplicarPedido fills the table, address combo and
 * payment panel from the service's result. The step flow runs through continuarEtapa, voltarEtapa
 * and mostrarEtapa over the shared etapaAtual and pedidoCarregado. Callers should call setStage
 * before configurarNovaEntrega. salvar builds the record with montarCadastro, hands it to
 * EntregaService and then runs the acaoAoSalvar callback.
 */
package operacional.entrega.controller;

import norvotor.ui.metodos.FabioUtil;
import norvotor.ui.responsivo.AlraResponsivo;
import norvotor.ui.util.Alerta;
import norvotor.ui.util.FormatGeral;
import norvotor.ui.util.JanelaAuxiliar;
import norvotor.ui.util.Texto;

import br.com.parg.viacep.ViaCEP;

import core.model.SessaoAplicacao;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.List;
import java.util.Objects;

import javafx.application.Platform;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.collections.FXCollections;
import javafx.fxml.FXML;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.stage.WindowEvent;

import operacional.entrega.model.CadastroEntrega;
import operacional.entrega.model.EnderecoEntrega;
import operacional.entrega.model.FormaPagamentoEntrega;
import operacional.entrega.model.ItemEntregaCadastro;
import operacional.entrega.model.PedidoDisponivelEntrega;
import operacional.entrega.model.PedidoEntregaCadastro;
import operacional.entrega.service.EntregaService;

public class CadastroEntregaController {

    /**
     * Single "H" accepts one- or two-digit hours, so both "8:05" and "08:05" parse to 08:05, while
     * "mm" needs two digits and rejects "8:5".
     */
    private static final DateTimeFormatter HORARIO = DateTimeFormatter.ofPattern("H:mm");
    /**
     * The list order matters: montarCadastro sends the selected index, so Normal is 0, Alta is 1
     * and Urgente is 2.
     */
    private static final List<String> PRIORIDADES = List.of("Normal", "Alta", "Urgente");
    /**
     * All 27 federal unit codes, offered in campoUf; package-visible so other code in the package
     * can reuse the list.
     */
    static final List<String> UFS = List.of("AC", "AL", "AP", "AM", "BA", "CE", "DF", "ES", "GO", "MA", "MT",
            "MS", "MG", "PA", "PB", "PR", "PE", "PI", "RJ", "RN", "RS", "RO", "RR", "SC", "SP", "SE", "TO");
    /**
     * Step numbers are compared with < and >, so they must stay consecutive and in screen order
     * for clamping, back navigation and the indicator styles to work.
     */
    private static final int ETAPA_ITENS = 0;
    private static final int ETAPA_ENDERECO = 1;
    private static final int ETAPA_AGENDAMENTO = 2;

    @FXML
    private BorderPane raiz;
    @FXML
    private TextField campoPedido;
    @FXML
    private HBox painelSelecaoPedido;
    @FXML
    private Button botaoCarregarPedido;
    @FXML
    private Label labelCliente;
    @FXML
    private Label indicadorEtapaItens;
    @FXML
    private Label indicadorEtapaEndereco;
    @FXML
    private Label indicadorEtapaAgendamento;
    @FXML
    private StackPane painelCadastro;
    @FXML
    private VBox etapaItens;
    @FXML
    private VBox etapaEndereco;
    @FXML
    private VBox etapaAgendamento;
    @FXML
    private TableView<ItemEntregaCadastro> tabelaItens;
    @FXML
    private TableColumn<ItemEntregaCadastro, String> colCodigo;
    @FXML
    private TableColumn<ItemEntregaCadastro, String> colProduto;
    @FXML
    private TableColumn<ItemEntregaCadastro, BigDecimal> colVendida;
    @FXML
    private TableColumn<ItemEntregaCadastro, BigDecimal> colDevolvida;
    @FXML
    private TableColumn<ItemEntregaCadastro, BigDecimal> colDisponivel;
    @FXML
    private TableColumn<ItemEntregaCadastro, ItemEntregaCadastro> colStatusClassificacao;
    @FXML
    private TableColumn<ItemEntregaCadastro, Void> colAcaoClassificacao;
    @FXML
    private Label labelTotais;
    @FXML
    private ComboBox<EnderecoEntrega> comboEndereco;
    @FXML
    private Button botaoGerenciarEnderecos;
    @FXML
    private TextField campoNomeEnderecoEntrega;
    @FXML
    private TextField campoCep;
    @FXML
    private Button botaoBuscarCep;
    @FXML
    private TextField campoLogradouro;
    @FXML
    private TextField campoNumero;
    @FXML
    private TextField campoComplemento;
    @FXML
    private TextField campoBairro;
    @FXML
    private TextField campoCidade;
    @FXML
    private ComboBox<String> campoUf;
    @FXML
    private TextField campoReferencia;
    @FXML
    private TextField campoContato;
    @FXML
    private TextField campoTelefone;
    @FXML
    private CheckBox checkSalvarEndereco;
    @FXML
    private DatePicker dataAgendada;
    @FXML
    private TextField campoHoraInicio;
    @FXML
    private TextField campoHoraFim;
    @FXML
    private ComboBox<String> comboPrioridade;
    @FXML
    private VBox painelCobranca;
    @FXML
    private ComboBox<FormaPagamentoEntrega> comboPagamentoPrevisto;
    @FXML
    private Label labelValorPagamentoPrevisto;
    @FXML
    private TextArea campoObservacao;
    @FXML
    private Label labelResumoPedido;
    @FXML
    private Label labelResumoItens;
    @FXML
    private Label labelResumoDestino;
    @FXML
    private Button botaoVoltar;
    @FXML
    private Button botaoContinuar;
    @FXML
    private Button botaoSalvar;

    /**
     * Never null; the default constructor creates its own instance, the package-private one lets a
     * caller supply one.
     */
    private final EntregaService service;
    /**
     * Null means no order is loaded; mostrarEtapa uses it to disable Continue and Save, and
     * gerenciarEnderecos and salvar refuse to act.
     */
    private PedidoEntregaCadastro pedidoCarregado;
    /**
     * Kept non-null by configurarAoSalvar, so salvar can run it without a check.
     */
    private Runnable acaoAoSalvar = () -> {};
    /**
     * May stay null until setStage is called; janela and fechar fall back between this and the
     * scene's window.
     */
    private Stage stage;
    private int etapaAtual = ETAPA_ITENS;

    public CadastroEntregaController() {
        this(new EntregaService());
    }

    CadastroEntregaController(EntregaService service) {
        this.service = Objects.requireNonNull(service, "service");
    }

    /**
     * Called by the FXML loader after field injection; it sets the form defaults and ends on the
     * items step with Continue and Save disabled because no order is loaded yet.
     */
    @FXML
    private void initialize() {

        AlraResponsivo.instalar(raiz);
        configurarTabela();

        comboPrioridade.getItems().setAll(PRIORIDADES);
        comboPagamentoPrevisto.getItems().setAll(FormaPagamentoEntrega.values());
        comboPrioridade.getSelectionModel().selectFirst();
        dataAgendada.setValue(LocalDate.now());
        campoHoraInicio.setText("08:00");
        campoHoraFim.setText("18:00");

        Texto.campoCEP(campoCep);

        campoUf.getItems().setAll(UFS);
        campoUf.getSelectionModel().select("SP");

        // Every selection change, including the one aplicarPedido triggers with selectFirst, goes
        // through selectedEndereco so field contents and editability follow the chosen entry.
        comboEndereco.getSelectionModel()
                .selectedItemProperty()
                .addListener((obs, anterior, atual) -> selecionarEndereco(atual));

        mostrarEtapa(ETAPA_ITENS);
    }

    public void configurarAoSalvar(Runnable acaoAoSalvar) {
        // A null argument becomes a no-op so later calls to acaoAoSalvar.run() never fail.
        this.acaoAoSalvar = acaoAoSalvar == null ? () -> {} : acaoAoSalvar;
    }

    /**
     * Needs setStage first, since stage is dereferenced here. The search dialog is opened only
     * after the window is shown, posted with runLater, and skipped if an order was loaded in the
     * meantime, for example through configurarPedidoInicial.
     */
    public void configurarNovaEntrega(Runnable acaoAoSalvar) {
        configurarAoSalvar(acaoAoSalvar);
        stage.addEventHandler(WindowEvent.WINDOW_SHOWN, evento -> Platform.runLater(() -> {
            if (stage.isShowing() && pedidoCarregado == null) {
                pesquisarPedidos();
            }
        }));
    }

    /**
     * Rejects zero and negative ids before touching the form; otherwise fills the order field and
     * loads it as if the user had typed it.
     */
    public void configurarPedidoInicial(int idPedido, Runnable acaoAoSalvar) {
        if (idPedido <= 0) {
            throw new IllegalArgumentException("Informe um número de pedido válido.");
        }

        configurarAoSalvar(acaoAoSalvar);
        campoPedido.setText(Integer.toString(idPedido));
        carregarPedido();
    }

    public void setStage(Stage stage) {
        this.stage = stage;
    }

    /**
     * Once the form has moved past the items step the selection panel stays disabled, so the early
     * return keeps the loaded order fixed for the rest of the session. Any failure, including a
     * non-numeric id, clears the previous order so the form never shows stale data.
     */
    @FXML
    private void carregarPedido() {
        if (painelSelecaoPedido.isDisable()) {
            return;
        }
        try {
            int idPedido = Integer.parseInt(campoPedido.getText().trim());
            // Blocks a second click while the service call runs; the finally block re-enables it
            // even when parsing failed before this line.
            botaoCarregarPedido.setDisable(true);

            PedidoEntregaCadastro cadastro = service.prepararCadastro(idPedido);
            aplicarPedido(cadastro);
        } 
        catch (NumberFormatException e) {
        	limparPedidoCarregado();
            Alerta.mostrarAlerta(janela(), "Informe um número de pedido válido.");
        } 
        catch (Exception e) {
        	limparPedidoCarregado();
            Alerta.mostrarAlerta(janela(), e.getMessage());
        } 
        finally {
            botaoCarregarPedido.setDisable(false);
        }
    }

    /**
     * Opens the search as a child of the current window, or of the stored stage when the scene's
     * window is not a Stage. A null controller or no selection leaves the form untouched; a pick
     * reuses carregarPedido.
     */
    @FXML
    private void pesquisarPedidos() {
        if (painelSelecaoPedido.isDisable()) {
            return;
        }
        try {
            Window origem = janela();
            Stage stageOrigem = origem instanceof Stage stageAtual ? stageAtual : stage;
            PesquisaPedidoEntregaController controller;
            controller = new JanelaAuxiliar(stageOrigem).showComEscalaDaOrigem("Pesquisar pedido para entrega", "/fxml/operacional/entrega/pesquisaPedidoEntrega.fxml", c -> {});

            if (controller == null) {
                return;
            }

            PedidoDisponivelEntrega selecionado = controller.getSelecionado();
            if (selecionado != null) {
                campoPedido.setText(Integer.toString(selecionado.idPedido()));
                carregarPedido();
            }
        }
        catch (Exception e) {
            Alerta.mostrarAlerta(janela(), "Não foi possível abrir a pesquisa de pedidos: " + e.getMessage());
        }
    }

    /**
     * Clearing the payment choice first keeps a previous order's selection from carrying over.
     * When the order status is 2 the payment panel is shown and montarCadastro then requires a
     * payment method; otherwise it is hidden and removed from layout.
     */
    private void aplicarPedido(PedidoEntregaCadastro cadastro) {
        this.pedidoCarregado = cadastro;
        comboPagamentoPrevisto.getSelectionModel().clearSelection();

        boolean cobrar = cadastro.pedido().status() == 2;
        labelValorPagamentoPrevisto.setText(
                "Valor do pedido inteiro: " + FormatGeral.formatoDinheiro(cadastro.pedido().valorPedido()));
        painelCobranca.setVisible(cobrar);
        painelCobranca.setManaged(cobrar);

        labelCliente.setText("Pedido " + cadastro.pedido().idPedido() + " — " + cadastro.pedido().cliente());
        tabelaItens.setItems(FXCollections.observableArrayList(cadastro.itens()));

        comboEndereco.getItems().setAll(cadastro.enderecos());
        comboEndereco.getSelectionModel().selectFirst();
        // Alternative addresses can only be managed when the order has a person or company client
        // id.
        botaoGerenciarEnderecos.setDisable(cadastro.pedido().idClientePf() == null
                && cadastro.pedido().idClientePj() == null);

        painelCadastro.setDisable(false);
        atualizarTotais();
        mostrarEtapa(ETAPA_ITENS);
    }

    /**
     * Resets everything aplicarPedido set and disables the form, leaving the items step shown.
     */
    private void limparPedidoCarregado() {
        pedidoCarregado = null;
        labelCliente.setText("Nenhum pedido carregado");
        tabelaItens.getItems().clear();
        comboEndereco.getItems().clear();
        botaoGerenciarEnderecos.setDisable(true);
        painelCadastro.setDisable(true);
        atualizarTotais();
        mostrarEtapa(ETAPA_ITENS);
    }

    private void configurarTabela() {

        colCodigo.setCellValueFactory(new PropertyValueFactory<>("codigo"));
        colProduto.setCellValueFactory(new PropertyValueFactory<>("produto"));
        colVendida.setCellValueFactory(new PropertyValueFactory<>("quantidadeVendida"));
        colDevolvida.setCellValueFactory(new PropertyValueFactory<>("quantidadeDevolvida"));
        colDisponivel.setCellValueFactory(new PropertyValueFactory<>("quantidadeDisponivel"));
        // The status column receives the whole row item, so its cell can read several quantities
        // at once.
        colStatusClassificacao.setCellValueFactory(c -> new ReadOnlyObjectWrapper<>(c.getValue()));
        formatarDecimal(colVendida);
        formatarDecimal(colDevolvida);
        formatarDecimal(colDisponivel);
        configurarStatusClassificacao();
        configurarClassificacaoRapida();
        tabelaItens.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
    }

    private void configurarStatusClassificacao() {
        // Cells are recycled across rows, so each update clears the reused VBox before adding
        // labels. Example: available 10, 7 for delivery and 3 taken shows both labels; available 0
        // shows only "Sem saldo" regardless of classification.
        colStatusClassificacao.setCellFactory(coluna -> new TableCell<>() {
            private final VBox confirmacao = new VBox(3);

            @Override
            protected void updateItem(ItemEntregaCadastro item, boolean vazio) {
                super.updateItem(item, vazio);
                setText(null);
                confirmacao.getChildren().clear();

                if (vazio || item == null) {
                    setGraphic(null);
                    return;
                }

                if (item.getQuantidadeDisponivel().signum() == 0) {
                    adicionarConfirmacao("Sem saldo", "status-nao-definido");
                }
                else if (!item.isClassificado()) {
                    adicionarConfirmacao("A definir", "status-nao-definido");
                }
                else {
                    if (item.getQuantidadeParaEntrega().signum() > 0) {
                        adicionarConfirmacao("Para entregar: " + formatarQuantidade(item.getQuantidadeParaEntrega()), "status-entregar");
                    }
                    if (item.getQuantidadeRetiradaCliente().signum() > 0) {
                        adicionarConfirmacao("Cliente levou: " + formatarQuantidade(item.getQuantidadeRetiradaCliente()), "status-cliente-levou");
                    }
                }

                setGraphic(confirmacao);
            }

            private void adicionarConfirmacao(String texto, String classe) {
                Label etiqueta = new Label(texto);
                etiqueta.getStyleClass().addAll("letra-painel-h2", "confirmacao-destino", classe);
                confirmacao.getChildren().add(etiqueta);
            }
        });
    }

    private void configurarClassificacaoRapida() {
        // The column has type Void, so each cell reads its row through getTableRow(). Buttons are
        // built once per cell and only swapped in updateItem: unclassified rows show the two
        // choice buttons, classified rows only the reset button, and rows with no available
        // quantity show nothing.
        colAcaoClassificacao.setCellFactory(coluna -> new TableCell<>() {
            private final Button botaoClienteLevou = criarBotaoClassificacao(
                    "Cliente levou", "destino-cliente-levou",
                    "Informe quanto o cliente já levou.");
            private final Button botaoEntregar = criarBotaoClassificacao(
                    "Entregar", "destino-entregar",
                    "Informe quanto deverá ser entregue.");
            private final Button botaoAlterar = criarBotaoClassificacao(
                    "Alterar escolha", "destino-alterar",
                    "Limpa a confirmação para escolher novamente.");
            private final HBox botoes = criarPainelBotoes();
            {
                botaoClienteLevou.setOnAction(evento -> classificarItem(true));
                botaoEntregar.setOnAction(evento -> classificarItem(false));
                botaoAlterar.setOnAction(evento -> limparClassificacao());
            }

            @Override
            protected void updateItem(Void item, boolean vazio) {
                super.updateItem(item, vazio);
                ItemEntregaCadastro itemLinha = getTableRow().getItem();
                if (vazio || itemLinha == null || itemLinha.getQuantidadeDisponivel().signum() == 0) {
                    setGraphic(null);
                    return;
                }

                if (itemLinha.isClassificado()) {
                    botoes.getChildren().setAll(botaoAlterar);
                }
                else {
                    botoes.getChildren().setAll(botaoClienteLevou, botaoEntregar);
                }
                setGraphic(botoes);
            }

            // A null quantity means the user cancelled or typed an invalid value, and the item is
            // left unchanged. After a change the totals are recomputed and refresh() re-runs
            // updateItem so both custom columns reflect the new split.
            private void classificarItem(boolean clienteLevou) {
                ItemEntregaCadastro item = getTableRow().getItem();
                if (item == null) {
                    return;
                }
                BigDecimal quantidade = solicitarQuantidade(item, clienteLevou);
                if (quantidade == null) {
                    return;
                }
                if (clienteLevou) {
                    item.definirRetiradaCliente(quantidade);
                }
                else {
                    item.definirParaEntrega(quantidade);
                }
                atualizarTotais();
                tabelaItens.refresh();
            }

            private void limparClassificacao() {
                ItemEntregaCadastro item = getTableRow().getItem();
                if (item == null) {
                    return;
                }
                item.limparClassificacao();
                atualizarTotais();
                tabelaItens.refresh();
            }
        });
    }

    /**
     * Asks for confirmation only when some item already has a "Cliente levou" quantity, because
     * marking all for delivery overwrites those choices.
     */
    @FXML
    private void entregarTodos() {

        boolean possuiRetirada = tabelaItens.getItems()
                .stream()
                .anyMatch(item -> item.getQuantidadeRetiradaCliente().signum() > 0);

        if (possuiRetirada && !Alerta.confirmar(janela(),
                "Há produtos marcados como Cliente levou. Deseja substituir essas escolhas e colocar toda a quantidade disponível para entrega?")) {
            return;
        }

        marcarTodosParaEntrega();
    }

    /**
     * Items with zero available quantity are skipped and keep whatever state they had.
     */
    void marcarTodosParaEntrega() {
        for (ItemEntregaCadastro item : tabelaItens.getItems()) {
            if (item.getQuantidadeDisponivel().signum() > 0) {
                item.marcarTudoParaEntrega();
            }
        }

        atualizarTotais();
        tabelaItens.refresh();
    }

    /**
     * The prompt starts with the full available quantity. Its text states that the remainder goes
     * to the other destination; the actual split is done by the item's definir methods. Example
     * with 5 available: "3" returns 3, "0" and "5,5" are rejected with an alert and null is
     * returned.
     */
    private BigDecimal solicitarQuantidade(ItemEntregaCadastro item, boolean clienteLevou) {
        String acao = clienteLevou ? "Cliente levou" : "Entregar";
        String resposta = Alerta.pedirTexto(janela(),
                acao,
                item.getProduto(),
                "Quantidade (disponível: " + formatarQuantidade(item.getQuantidadeDisponivel()) + ").\n"
                        + (clienteLevou
                        ? "O restante ficará para entrega."
                        : "O restante será marcado como Cliente levou."),
                formatarQuantidade(item.getQuantidadeDisponivel()));
        if (resposta == null) {
            return null;
        }

        try {
            BigDecimal quantidade = converterQuantidade(resposta);
            if (quantidade.signum() <= 0 || quantidade.compareTo(item.getQuantidadeDisponivel()) > 0) {
                throw new IllegalArgumentException("Informe uma quantidade maior que zero e de no máximo "
                        + formatarQuantidade(item.getQuantidadeDisponivel()) + ".");
            }
            return quantidade;
        }
        catch (IllegalArgumentException e) {
            Alerta.mostrarAlerta(janela(), e.getMessage());
            return null;
        }
    }

    private static Button criarBotaoClassificacao(String texto, String classe, String ajuda) {
        Button botao = new Button(texto);
        botao.getStyleClass().addAll("botao-destino-item", classe);
        botao.setTooltip(new Tooltip(ajuda));
        return botao;
    }

    private static HBox criarPainelBotoes() {
        HBox botoes = new HBox(6);
        botoes.setAlignment(Pos.CENTER);
        return botoes;
    }

    /**
     * Shows quantities without trailing zeros, for example 2.500 as "2.5", and leaves empty rows
     * blank.
     */
    private static void formatarDecimal(TableColumn<ItemEntregaCadastro, BigDecimal> coluna) {
        coluna.setCellFactory(c -> new TableCell<>() {
            @Override
            protected void updateItem(BigDecimal valor, boolean vazio) {
                super.updateItem(valor, vazio);
                setText(vazio || valor == null ? null : formatarQuantidade(valor));
            }
        });
    }

    private void atualizarTotais() {

        BigDecimal retirada = BigDecimal.ZERO;
        BigDecimal entrega = BigDecimal.ZERO;
        int pendentes = 0;

        for (ItemEntregaCadastro item : tabelaItens.getItems()) {
            if (!item.isClassificado()) {
                pendentes++;
            }
            retirada = retirada.add(item.getQuantidadeRetiradaCliente());
            entrega = entrega.add(item.getQuantidadeParaEntrega());
        }

        labelTotais.setText("Cliente já levou: " + formatarQuantidade(retirada)
               + "   |   Total para entrega: " + formatarQuantidade(entrega)
               + "   |   " + (pendentes == 0 ? "Todos os itens definidos" : "Itens a definir: " + pendentes));
    }

    /**
     * No selection clears and locks the fields. A saved address is copied into the fields and
     * locked, with the save checkbox disabled. The new-address entry keeps what was typed, unlocks
     * the fields and proposes a name when the current one is blank or accepted by
     * temNomePrincipal. The save checkbox is unchecked on every change.
     */
    private void selecionarEndereco(EnderecoEntrega endereco) {
        if (endereco == null) {
            limparCamposEndereco();
            habilitarEndereco(false);
            return;
        }

        if (!endereco.novo()) {
            preencherEndereco(endereco);
        }
        else if (campoNomeEnderecoEntrega.getText().isBlank() || EnderecoEntrega.temNomePrincipal(campoNomeEnderecoEntrega.getText())) {
        	campoNomeEnderecoEntrega.setText(sugerirNomeEnderecoAlternativo());
        }

        habilitarEndereco(endereco.novo());
        checkSalvarEndereco.setSelected(false);
        checkSalvarEndereco.setDisable(!endereco.novo());
    }

    /**
     * Tries "Endereço alternativo", then appends 2, 3 and so on. Example: if saved addresses
     * already use "Endereço alternativo" and "endereço alternativo 2", the result is "Endereço
     * alternativo 3".
     */
    private String sugerirNomeEnderecoAlternativo() {
        String nome = "Endereço alternativo";
        int numero = 2;
        while (nomeEnderecoJaExiste(nome)) {
            nome = "Endereço alternativo " + numero++;
        }
        return nome;
    }

    /**
     * Uses the stored stage as the dialog owner and reloads the address list only when the dialog
     * reports a change.
     */
    @FXML
    private void gerenciarEnderecos() {
        if (pedidoCarregado == null || botaoGerenciarEnderecos.isDisabled()) {
            return;
        }
        try {
            EnderecosAlternativosController gerenciador;
            gerenciador = new JanelaAuxiliar(stage).showComEscalaDaOrigem("Endereços alternativos", "/fxml/operacional/entrega/enderecosAlternativos.fxml", c -> c.configurar(pedidoCarregado.pedido()));
            if (gerenciador != null && gerenciador.isAlterado()) {
                atualizarEnderecos(service.listarEnderecosPedido(pedidoCarregado.pedido().idPedido()));
            }
        }
        catch (Exception e) {
            Alerta.mostrarAlerta(janela(), e.getMessage());
        }
    }

    /**
     * Rebuilds the combo while keeping the user's place. A previously selected saved address that
     * is no longer in the list clears the selection and locks the fields; no earlier selection, or
     * no new-address entry in the list, selects the first entry; otherwise the same entry is
     * reselected.
     */
    void atualizarEnderecos(List<EnderecoEntrega> enderecos) {
        EnderecoEntrega selecionado = comboEndereco.getValue();
        // The typed draft and checkbox state are read before setAll, because replacing the items
        // fires the selection listener, which can blank the fields and uncheck the box.
        EnderecoEntrega rascunho = selecionado != null && selecionado.novo() ? enderecoDigitado() : null;
        boolean salvar = checkSalvarEndereco.isSelected();

        comboEndereco.getItems().setAll(enderecos);
        EnderecoEntrega destino = selecionado == null ? null
                : enderecos.stream()
                .filter(e -> selecionado.novo() ? e.novo()
                : !e.novo() && Objects.equals(e.idEndereco(), selecionado.idEndereco()))
                .findFirst()
                .orElse(null);

        if (destino == null && selecionado != null && selecionado.idEndereco() != null) {
            comboEndereco.getSelectionModel().clearSelection();
            comboEndereco.setValue(null);
            selecionarEndereco(null);
        }
        else if (destino == null) {
            comboEndereco.getSelectionModel().selectFirst();
        }
        else {
            comboEndereco.getSelectionModel().select(destino);
        }

        if (rascunho != null && destino != null && destino.novo()) {
            // The draft is copied with novo set to false because preencherEndereco blanks every
            // field for new entries; this way the typed values are written back. The checkbox is
            // restored afterwards, since selecionarEndereco unchecked it.
            preencherEndereco(new EnderecoEntrega(null, false,
                    rascunho.nomeEnderecoEntrega(), rascunho.cep(), rascunho.logradouro(),
                    rascunho.numero(), rascunho.complemento(), rascunho.bairro(), rascunho.cidade(),
                    rascunho.uf(), rascunho.pontoReferencia(), rascunho.contatoNome(), rascunho.contatoTelefone()));
            checkSalvarEndereco.setSelected(salvar);
        }
    }

    /**
     * Compares only saved entries, ignoring case, so the new-address entry never blocks a name.
     */
    private boolean nomeEnderecoJaExiste(String nome) {
        return comboEndereco.getItems()
                .stream()
                .filter(endereco -> !endereco.novo())
                .anyMatch(endereco -> endereco.nomeEnderecoEntrega().equalsIgnoreCase(nome));
    }

    /**
     * A new-address entry blanks every field and resets UF to "SP"; limparCamposEndereco relies on
     * this to clear the form.
     */
    private void preencherEndereco(EnderecoEntrega endereco) {
    	campoNomeEnderecoEntrega.setText(endereco.novo() ? "" : endereco.nomeEnderecoEntrega());
        campoCep.setText(endereco.novo() ? "" : endereco.cep());
        campoLogradouro.setText(endereco.novo() ? "" : endereco.logradouro());
        campoNumero.setText(endereco.novo() ? "" : endereco.numero());
        campoComplemento.setText(endereco.novo() ? "" : endereco.complemento());
        campoBairro.setText(endereco.novo() ? "" : endereco.bairro());
        campoCidade.setText(endereco.novo() ? "" : endereco.cidade());
        campoUf.setValue(endereco.novo() ? "SP" : endereco.uf());
        campoReferencia.setText(endereco.novo() ? "" : endereco.pontoReferencia());
        campoContato.setText(endereco.novo() ? "" : endereco.contatoNome());
        campoTelefone.setText(endereco.novo() ? "" : endereco.contatoTelefone());
    }

    private void limparCamposEndereco() {
        preencherEndereco(EnderecoEntrega.novoLocal());
        checkSalvarEndereco.setSelected(false);
    }

    /**
     * Text fields use setEditable instead of disabling, so locked saved addresses stay visible
     * while typing is blocked; UF and CEP lookup are disabled instead.
     */
    private void habilitarEndereco(boolean habilitar) {
        for (TextField campo : camposEndereco()) {
            campo.setEditable(habilitar);
        }
        campoUf.setDisable(!habilitar);
        botaoBuscarCep.setDisable(!habilitar);
    }

    private List<TextField> camposEndereco() {
        return List.of(campoNomeEnderecoEntrega, campoCep, campoLogradouro, campoNumero, campoComplemento,
                campoBairro, campoCidade, campoReferencia, campoContato, campoTelefone);
    }

    /**
     * When the CEP has no digits the lookup is skipped and focus moves to the street field. On
     * success the street, district, city and UF from the ViaCEP response replace the current
     * values; any exception gives a single generic alert.
     */
    @FXML
    private void buscarPeloCep() {
        if (FabioUtil.soNumeros(campoCep.getText()).isBlank()) {
            campoLogradouro.requestFocus();
            return;
        }
        try {
            ViaCEP viaCep = new ViaCEP();
            viaCep.buscar(campoCep.getText());
            campoLogradouro.setText(FabioUtil.textoSimples(viaCep.getLogradouro()));
            campoBairro.setText(FabioUtil.textoSimples(viaCep.getBairro()));
            campoCidade.setText(FabioUtil.textoSimples(viaCep.getLocalidade()));
            campoUf.setValue(FabioUtil.textoSimples(viaCep.getUf()));
            campoNumero.requestFocus();
        }
        catch (Exception e) {
            Alerta.mostrarAlerta(janela(), "Não foi possível encontrar o CEP");
            campoLogradouro.requestFocus();
        }
    }

    /**
     * The items step validates classifications; the address step validates the destination and
     * fills the summary before moving on. On the scheduling step the Continue button is hidden, so
     * nothing happens there.
     */
    @FXML
    private void continuarEtapa() {
        try {
            if (etapaAtual == ETAPA_ITENS) {
                validarItensParaAvancar(tabelaItens.getItems());
                mostrarEtapa(ETAPA_ENDERECO);
            }
            else if (etapaAtual == ETAPA_ENDERECO) {
                EnderecoEntrega endereco = enderecoSelecionado();
                validarEnderecoParaAvancar(endereco, checkSalvarEndereco.isSelected());
                atualizarResumoFinal(endereco);
                mostrarEtapa(ETAPA_AGENDAMENTO);
            }
        } 
        catch (IllegalArgumentException e) {
            Alerta.mostrarAlerta(janela(), e.getMessage());
        }
    }

    @FXML
    private void voltarEtapa() {
        if (etapaAtual > ETAPA_ITENS) {
            mostrarEtapa(etapaAtual - 1);
        }
    }

    /**
     * The target is clamped to the valid range, so voltarEtapa and bad values cannot leave it.
     * Reaching the address step disables order selection, and no shown code enables it again.
     * Continue is shown before the last step and Save only on it; both are disabled while no order
     * is loaded.
     */
    private void mostrarEtapa(int novaEtapa) {
        etapaAtual = Math.max(ETAPA_ITENS, Math.min(ETAPA_AGENDAMENTO, novaEtapa));
        if (etapaAtual >= ETAPA_ENDERECO) {
            painelSelecaoPedido.setDisable(true);
        }

        exibirEtapa(etapaItens, etapaAtual == ETAPA_ITENS);
        exibirEtapa(etapaEndereco, etapaAtual == ETAPA_ENDERECO);
        exibirEtapa(etapaAgendamento, etapaAtual == ETAPA_AGENDAMENTO);

        atualizarIndicador(indicadorEtapaItens, ETAPA_ITENS);
        atualizarIndicador(indicadorEtapaEndereco, ETAPA_ENDERECO);
        atualizarIndicador(indicadorEtapaAgendamento, ETAPA_AGENDAMENTO);

        boolean pedidoDisponivel = pedidoCarregado != null;
        boolean exibirVoltar = etapaAtual > ETAPA_ITENS;
        boolean exibirContinuar = etapaAtual < ETAPA_AGENDAMENTO;
        botaoVoltar.setVisible(exibirVoltar);
        botaoVoltar.setManaged(exibirVoltar);
        botaoContinuar.setVisible(exibirContinuar);
        botaoContinuar.setManaged(exibirContinuar);
        botaoContinuar.setDisable(!pedidoDisponivel);
        botaoSalvar.setVisible(!exibirContinuar);
        botaoSalvar.setManaged(!exibirContinuar);
        botaoSalvar.setDisable(!pedidoDisponivel);
    }

    /**
     * Earlier steps get "etapa-concluida", the current one "etapa-atual" and later ones
     * "etapa-pendente"; old classes are removed first so a label never carries two.
     */
    private void atualizarIndicador(Label indicador, int etapaIndicador) {
        indicador.getStyleClass().removeAll("etapa-atual", "etapa-concluida", "etapa-pendente");
        if (etapaIndicador == etapaAtual) {
            indicador.getStyleClass().add("etapa-atual");
        }
        else if (etapaIndicador < etapaAtual) {
            indicador.getStyleClass().add("etapa-concluida");
        }
        else {
            indicador.getStyleClass().add("etapa-pendente");
        }
    }

    private static void exibirEtapa(VBox etapa, boolean exibir) {
        etapa.setVisible(exibir);
        etapa.setManaged(exibir);
    }

    /**
     * The new-address entry is turned into a record built from the typed fields; a saved entry is
     * returned as is.
     */
    private EnderecoEntrega enderecoSelecionado() {
        EnderecoEntrega selecionado = comboEndereco.getValue();
        if (selecionado == null) {
            throw new IllegalArgumentException("Selecione o local de entrega.");
        }
        return selecionado.novo() ? enderecoDigitado() : selecionado;
    }

    /**
     * Fails on an empty list, on the first unclassified item, or when nothing goes to delivery.
     * Example: two items both fully marked "Cliente levou" are classified but total 0 for
     * delivery, so advancing is refused.
     */
    static void validarItensParaAvancar(List<ItemEntregaCadastro> itens) {
        if (itens == null || itens.isEmpty()) {
            throw new IllegalArgumentException("O pedido não possui itens para classificar.");
        }
        BigDecimal totalParaEntrega = BigDecimal.ZERO;
        for (ItemEntregaCadastro item : itens) {
            if (!item.isClassificado()) {
                throw new IllegalArgumentException("Escolha Entregar ou Cliente levou para o produto "
                        + item.getProduto() + ".");
            }
            totalParaEntrega = totalParaEntrega.add(item.getQuantidadeParaEntrega());
        }
        if (totalParaEntrega.signum() <= 0) {
            throw new IllegalArgumentException("Informe ao menos uma quantidade que será entregue.");
        }
    }

    /**
     * Completeness is decided by the address record itself; the CEP check counts the characters of
     * cep() as stored, and a name is required only when the address will be saved.
     */
    static void validarEnderecoParaAvancar(EnderecoEntrega endereco, boolean salvarNovoEndereco) {
        if (endereco == null || !endereco.completo()) {
            throw new IllegalArgumentException("Informe logradouro, número, bairro, cidade e UF do destino.");
        }
        if (endereco.cep().length() > 8) {
            throw new IllegalArgumentException("O CEP deve possuir no máximo 8 números.");
        }
        if (salvarNovoEndereco && endereco.nomeEnderecoEntrega().isBlank()) {
            throw new IllegalArgumentException("Informe um nome para salvar o endereço de entrega.");
        }
    }

    /**
     * Counts only rows with a positive delivery quantity. Example: rows with 3, 0 and 2 for
     * delivery show 2 products and a total of 5.
     */
    private void atualizarResumoFinal(EnderecoEntrega endereco) {
        int itensParaEntrega = 0;
        BigDecimal totalParaEntrega = BigDecimal.ZERO;
        for (ItemEntregaCadastro item : tabelaItens.getItems()) {
            if (item.getQuantidadeParaEntrega().signum() > 0) {
                itensParaEntrega++;
                totalParaEntrega = totalParaEntrega.add(item.getQuantidadeParaEntrega());
            }
        }
        labelResumoPedido.setText("Pedido: " + pedidoCarregado.pedido().idPedido()
                + "   |   Cliente: " + pedidoCarregado.pedido().cliente());
        labelResumoItens.setText("Produtos para entregar: " + itensParaEntrega
                + "   |   Quantidade total: " + formatarQuantidade(totalParaEntrega));
        labelResumoDestino.setText("Endereço de entrega: " + endereco.descricaoCompleta());
    }

    /**
     * Validation in montarCadastro runs before the button is disabled; any exception, from
     * validation or the service, re-enables it and shows the message. On success the callback runs
     * before the window closes.
     */
    @FXML
    private void salvar() {
        if (pedidoCarregado == null) {
            Alerta.mostrarAlerta(janela(), "Carregue um pedido antes de salvar.");
            return;
        }
        try {
            CadastroEntrega cadastro = montarCadastro();
            botaoSalvar.setDisable(true);
            int idEntrega = service.cadastrar(cadastro, SessaoAplicacao.idFunc);
            Alerta.mostrarInfo(janela(), "Entrega pronta",
                    "Entrega " + idEntrega + " cadastrada e pronta para sair.");
            acaoAoSalvar.run();
            fechar();
        }
        catch (Exception e) {
            botaoSalvar.setDisable(false);
            Alerta.mostrarAlerta(janela(), e.getMessage());
        }
    }

    /**
     * The payment method is required only when the order status is 2, and sent only then. Parsing
     * the two times can throw and abort the save. Priority goes out as the list index, for example
     * "Alta" becomes 1.
     */
    private CadastroEntrega montarCadastro() {

        if (pedidoCarregado.pedido().status() == 2
                && comboPagamentoPrevisto.getValue() == null) {
            throw new IllegalArgumentException("Escolha a forma de pagamento combinada para cobrar na entrega.");
        }
        EnderecoEntrega selecionado = comboEndereco.getValue();

        if (selecionado == null) {
            throw new IllegalArgumentException("Selecione o local de entrega.");
        }

        EnderecoEntrega endereco = enderecoSelecionado();

        return new CadastroEntrega(
                pedidoCarregado.pedido().idPedido(),
                endereco,
                selecionado.novo() && checkSalvarEndereco.isSelected(),
                dataAgendada.getValue(),
                converterHorario(campoHoraInicio.getText()),
                converterHorario(campoHoraFim.getText()),
                comboPrioridade.getSelectionModel().getSelectedIndex(),
                campoObservacao.getText(),
                tabelaItens.getItems(),
                pedidoCarregado.pedido().status() == 2 ? comboPagamentoPrevisto.getValue() : null);
    }

    /**
     * Builds an unsaved record with a null id and novo set, taken directly from the current field
     * values.
     */
    private EnderecoEntrega enderecoDigitado() {
        
    	return new EnderecoEntrega(
                null, true, campoNomeEnderecoEntrega.getText(), campoCep.getText(), campoLogradouro.getText(),
                campoNumero.getText(), campoComplemento.getText(), campoBairro.getText(), campoCidade.getText(),
                campoUf.getValue(), campoReferencia.getText(), campoContato.getText(), campoTelefone.getText());
    }

    /**
     * Null becomes an empty string so it fails parsing like any other bad input; every parse error
     * becomes an IllegalArgumentException with a user-facing message.
     */
    static LocalTime converterHorario(String texto) {
        try {
            return LocalTime.parse(texto == null ? "" : texto.trim(), HORARIO);
        }
        catch (DateTimeParseException e) {
            throw new IllegalArgumentException("Informe os horários no formato HH:mm.");
        }
    }

    static String formatarQuantidade(BigDecimal valor) {
        return valor.stripTrailingZeros().toPlainString();
    }

    /**
     * A comma is treated as the decimal separator, so "1,5" gives 1.5; text with both separators
     * such as "1.000,5" becomes "1.000.5", fails to parse and yields the same message as blank
     * input.
     */
    static BigDecimal converterQuantidade(String texto) {
        if (texto == null || texto.isBlank()) {
            throw new IllegalArgumentException("Informe uma quantidade válida.");
        }
        try {
            return new BigDecimal(texto.trim().replace(',', '.'));
        }
        catch (NumberFormatException e) {
            throw new IllegalArgumentException("Informe uma quantidade válida.");
        }
    }

    @FXML
    private void cancelar() {
        fechar();
    }

    /**
     * Prefers the stage given by setStage and falls back to the scene's window when it is a Stage;
     * with neither, nothing is closed.
     */
    private void fechar() {

        Stage atual = stage;
        if (atual == null && janela() instanceof Stage stageAtual) {
            atual = stageAtual;
        }
        if (atual != null) {
            atual.close();
        }
    }

    /**
     * Before the scene is attached this returns the stored stage, which may still be null; alert
     * and dialog calls receive that value as their owner.
     */
    private Window janela() {
        return tabelaItens.getScene() == null ? stage : tabelaItens.getScene().getWindow();
    }
}
