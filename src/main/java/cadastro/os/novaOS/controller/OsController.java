/*
 * Runs a JavaFX service-order screen. It collects the customer, the vehicle or equipment and the
 * line items, saves them to tbl_os and tbl_os_servico with SQL built through ConexaoBD, and turns
 * the order into an XStream XML string used for storage, PDF printing and payment. Data comes in
 * from auxiliary windows (customer, vehicle, equipment, linked sales orders, service detail) and
 * from carregarOS for an existing order. It ends up in the screen fields and in controller fields
 * such as idCliente, idVeiculo, idEquipamento and listaPedidos, which salvar and criarXML read
 * back. Printing and payment both call salvar first so that idOS exists. A confirmed payment
 * copies the amounts into this controller, rewrites the XML and locks the screen through
 * desativarPG.
 */
package cadastro.os.novaOS.controller;

import ajuste.layout.service.BotoesTemaInvertido;

import norvotor.ui.metodos.Datas;
import norvotor.ui.metodos.FabioUtil;
import norvotor.ui.responsivo.AlraResponsivo;
import norvotor.ui.util.Alerta;
import norvotor.ui.util.FormatGeral;
import norvotor.ui.util.JanelaAuxiliar;
import norvotor.ui.util.Texto;
import norvotor.ui.util.Valor;

import cadastro.CadastroContext;
import cadastro.equipamento_veiculo.equipamento.controller.EquipamentoController;
import cadastro.equipamento_veiculo.equipamento.model.EquipamentoObj;
import cadastro.informarcliente.controller.InformarClienteController;
import cadastro.informarcliente.model.InformaCliente;
import cadastro.informarcliente.model.TipoPesquisa;
import cadastro.os.FuncaoOS;
import cadastro.os.PagarOs.controller.PagarOsController;
import cadastro.os.PagarOs.model.ClienteCredito;
import cadastro.os.PagarOs.model.PagarOsEstado;
import cadastro.os.PagarOs.model.PedidoOsRateio;
import cadastro.os.PagarOs.service.PagarOsService;
import cadastro.os.ProdutoVendSeraDeletado;
import cadastro.os.novaOS.dao.EquipamentoOsDao;
import cadastro.os.novaOS.service.OrdemServicoService;
import cadastro.os.objeto.OsItemModel;
import cadastro.os.objeto.PedidoOSObjeto;
import cadastro.os.osDetalhes.controller.OsDetalhesController;
import cadastro.os.osDetalhes.model.ServicoOS;
import cadastro.os.pedidoRellOS.controller.PedidoRealizadoOSController;
import cadastro.os.pedidoRellOS.model.PedidoRealizadoOSModel;
import cadastro.veiculo.controller.VeiculoController;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.StaxDriver;

import conexao.ConexaoBD;

import core.carrinho.model.ListProd;
import core.model.AppContext;
import core.model.SessaoAplicacao;
import core.model.TipoRamoAtividade;

import fiscal.xml.os.Dest;
import fiscal.xml.os.Emit;
import fiscal.xml.os.EquipamentoObjeto;
import fiscal.xml.os.Execultar;
import fiscal.xml.os.OS;
import fiscal.xml.os.OrdemServicoXmlLegado;
import fiscal.xml.os.Servicos;
import fiscal.xml.os.Total;
import fiscal.xml.os.Veiculo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.stage.Window;

public class OsController {

    @FXML private Parent raizCadastroMenu;
    @FXML private Button bCliente;
    @FXML private TextField txCliente;
    @FXML private TextField txCPF;
    @FXML private TextField txEndereco;
    @FXML private TextField txNumero;
    @FXML private TextField txComplemento;
    @FXML private TextField txBairro;
    @FXML private TextField txCidade;
    @FXML private TextField txTel;
    /**
     * Shows the ids of the linked orders as a comma-separated run such as "12,15,".
     * carregandoItemPedido appends to it and excluirItemTabela clears it.
     */
    @FXML private Label txIdViculo;
    @FXML private Button jButtonPesquisarVeiculo;
    @FXML private TextField TXMotorista;
    @FXML private TextField TXCPF;
    @FXML private TextField TXFROTA;
    @FXML private TextField TXPlaca;
    @FXML private TextField TXChassi;
    @FXML private TextField TXMarca;
    @FXML private TextField TXModelo;
    @FXML private TextField TXAno;
    @FXML private TextField TXCor;
    @FXML private TextField TXKM;
    @FXML private Button jButtonPesquisarEquipamento;
    @FXML private TextField txTipoDeEquipamento;
    @FXML private TextField txMarca;
    @FXML private TextField txModelo;
    @FXML private TextField txImei;
    @FXML private TextField txSenha;
    @FXML private TextArea txOcorrencia;
    @FXML private Label lblID;
    @FXML private Button bADD;
    @FXML private Button bADD1;
    @FXML private TableView<OsItemModel> tabela;
    @FXML private TextArea txObsGerais;
    @FXML private TextField txEntrada;
    @FXML private TextField txSaida;
    /**
     * Holds three statuses, and salvar stores the selected index (0 to 2) in the status column. A
     * fourth entry, "OS FATURADO", is added only by desativarPG, so a billed order shows index 3.
     */
    @FXML private ComboBox<String> cbStatus;
    @FXML private Button bSalvar1;
    @FXML private Button bPDF;
    @FXML private Button bSalvar;
    @FXML private Button bOS;
    @FXML private Button jButton1;
    @FXML private Button jButton2;
    /**
     * Displays totalDosPedidosVinculados and cannot be edited. salvar refuses to save when this
     * amount is greater than txValorTotal.
     */
    @FXML private TextField txValorPedidoVinculado;
    @FXML private TextField txValorTotal;
    /**
     * configurarRamoAtividade shows this panel only for the AUTOPECA business type and shows the
     * panel below only for ELETRONICO.
     */
    @FXML private VBox jPanelMecanica;
    @FXML private VBox jPanelAssitenciaTecnica;
    
    /**
     * Stays null until setWindow receives the Stage that holds the scene. Every auxiliary window
     * and alert in this class uses it as its owner.
     */
    private Stage stage;
    /**
     * Null when no customer is set. Values above 1000000 and below 2000000 are read and written
     * through the PF tables and columns, values above 2000000 through the PJ ones, and anything
     * else is never looked up.
     */
    private Integer idCliente;
    /**
     * Single linked order id read from the idpedido column of an existing order and written back
     * unchanged on update. excluirItemTabela sets it to null.
     */
    private String idPedido;
    /**
     * Null until the first insert returns id_os. salvar uses this null check to choose between
     * INSERT and UPDATE.
     */
    private String idOS;
    /**
     * Kept as a String because it is concatenated straight into SQL. When it is null, Java
     * concatenation produces the word null, so the column is stored as SQL NULL.
     */
    private String idVeiculo;
    /**
     * Handled like idVeiculo: it is concatenated into the INSERT and UPDATE, and null produces SQL
     * NULL.
     */
    private String idEquipamento;
    /**
     * Set when the equipment id saved with the order cannot be loaded. While it is true salvar
     * refuses to save, and only choosing another equipment or "Não informar" clears it.
     */
    private boolean equipamentoVinculadoAusente;
    /**
     * The customer's second phone has no text field on the screen. It is kept here by setarCliente
     * only so criarXML can write it into the recipient block.
     */
    private String telefone2 = "";
    /**
     * Last XML produced by criarXML, still carrying the XML declaration. The value criarXML
     * returns has that declaration stripped.
     */
    private String xml;
    /**
     * Becomes true in desativarPG. excluirItemTabela checks it because the table's context menu is
     * not disabled together with the other controls.
     */
    private boolean faturado;

    /**
     * Sum of the table's item values, rebuilt from scratch by atualizarValorTotalOS each time the
     * items change.
     */
    private BigDecimal valorTotal = BigDecimal.ZERO;
    /**
     * This field and the payment fields below it are filled either from the tbl_os row by
     * carregarDetalhesOS or from the payment state by sincronizarPagamento. criarXML writes only
     * those greater than zero.
     */
    private BigDecimal dinheiro = BigDecimal.ZERO;
    private BigDecimal cartaoCredito = BigDecimal.ZERO;
    private BigDecimal cartaoDebito = BigDecimal.ZERO;
    private BigDecimal cheque = BigDecimal.ZERO;
    private BigDecimal pospago = BigDecimal.ZERO;
    private BigDecimal valorLiquido = BigDecimal.ZERO;
    private BigDecimal desconto = BigDecimal.ZERO;
    /**
     * Running sum of the net values of every linked order line. Linking another order adds to it,
     * and only inicializarEstado and excluirItemTabela reset it.
     */
    private BigDecimal totalDosPedidosVinculados = BigDecimal.ZERO;
    private Date data;
    /**
     * Holds one entry per linked order, carrying its id and its net total. It backs the
     * duplicate-link check, the idpedidos column, the ids passed to the payment window and the
     * per-order split at payment.
     */
    private ArrayList<PedidoOSObjeto> listaPedidos;
    /**
     * Collects a ListProd for every line of every linked order. It is created at the end of
     * initialize so that it exists before carregandoItemPedido can run.
     */
    private ProdutoVendSeraDeletado produtoVend;
    /**
     * Scene that already has the button-size callback registered. It stops a scene that is
     * reported twice from registering the callback twice.
     */
    private Scene cenaComAjusteResponsivo;
    /**
     * Used only by carregarEquipamentoVinculado, to fetch the equipment saved with an order by its
     * id.
     */
    private final EquipamentoOsDao equipamentoOsDao = new EquipamentoOsDao();

    @FXML
    public void initialize() {
        // Initialization order matters: the stage watcher goes first so the stage is captured
        // whenever the scene arrives, the amounts are reset before the field formatters are
        // installed, and the table columns and status items exist before any data can be loaded
        // into them.
        BotoesTemaInvertido.instalar(raizCadastroMenu);
        observarStage();
        configurarRamoAtividade();
        inicializarEstado();
        inicializarTabela();
        inicializarStatus();
        configurarMenuTabela();
        inicializarCampos();
        iniciarEvento();
        inicializarFocusLostRegras();
        // Created last, yet still before any public loader such as carregarOS or
        // carregandoItemPedido can be called.
        produtoVend = new ProdutoVendSeraDeletado();
    }
    
    private void observarStage() {
        // The listener catches a scene attached later. The runLater call covers a table that
        // already has a scene by the next pulse, which the listener would not report.
        tabela.sceneProperty().addListener((obs, oldScene, scene) -> observarScene(scene));
        Platform.runLater(() -> observarScene(tabela.getScene()));
    }
    
    private void observarScene(Scene scene) {
        // The scene property reports null when the table leaves a scene, and there is nothing to
        // watch then.
        if (scene == null) {
            return;
        }

        registrarAjusteResponsivoDosBotoes(scene);
        // A scene can be placed in a window after it is attached, so the window property is
        // watched as well as read once immediately.
        scene.windowProperty().addListener((obs, oldWindow, window) -> setWindow(window));
        setWindow(scene.getWindow());
    }

    private void registrarAjusteResponsivoDosBotoes(Scene scene) {
        // Both observarStage paths can deliver the same scene. This check keeps the responsive
        // callback from being registered twice for it.
        if (scene == cenaComAjusteResponsivo) {
            return;
        }

        cenaComAjusteResponsivo = scene;
        // The callback runs after the responsive-layout helper's own adjustments, so the buttons
        // regain their natural size every time that helper resizes the root.
        AlraResponsivo.registrarAjustePosterior(scene.getRoot(), this::restaurarTamanhoNaturalDosBotoes);
        // Runs once on the next pulse as well, for the layout in place before any responsive
        // adjustment happens.
        Platform.runLater(this::restaurarTamanhoNaturalDosBotoes);
    }

    private void restaurarTamanhoNaturalDosBotoes() {
        if (tabela == null || tabela.getScene() == null) {
            return;
        }

        // Looks up the .button style class across the whole scene root, so every button in the
        // window is covered, not only those declared here.
        for (Node no : tabela.getScene().getRoot().lookupAll(".button")) {
            if (no instanceof Button botao) {
                // Setting the minimum size to the preferred size stops the layout from shrinking a
                // button below the size its text needs.
                botao.setMinWidth(Region.USE_PREF_SIZE);
                botao.setMinHeight(Region.USE_PREF_SIZE);
                botao.requestLayout();
            }
        }
    }

    private void setWindow(Window window) {
        // Only a Stage is kept, and it is maximized each time the scene moves to a new Stage. Any
        // other kind of window is ignored.
        if (window instanceof Stage stageAtual) {
            stage = stageAtual;
            stage.setMaximized(true);
        }
    }
    
    private void inicializarEstado() {
        // Called only from initialize. It zeroes every amount and empties listaPedidos so that
        // totals and duplicate checks start from nothing.
        valorTotal = BigDecimal.ZERO;
        totalDosPedidosVinculados = BigDecimal.ZERO;
        dinheiro = BigDecimal.ZERO;
        cartaoCredito = BigDecimal.ZERO;
        cartaoDebito = BigDecimal.ZERO;
        cheque = BigDecimal.ZERO;
        pospago = BigDecimal.ZERO;
        valorLiquido = BigDecimal.ZERO;
        desconto = BigDecimal.ZERO;
        data = new Date();
        listaPedidos = new ArrayList<>();

        // "0,00" follows the comma-decimal money format that the rest of the screen writes into
        // these fields.
        txValorTotal.setText("0,00");
        txValorPedidoVinculado.setText("0,00");
    }
    
    private void iniciarEvento() {
        // Button wiring goes by behaviour, not by name: bSalvar1 opens the terms window, bADD1
        // links a sales order, bADD adds a service, and bOS starts payment.
        bCliente.setOnAction(e -> informarCliente());
        bSalvar.setOnAction(e -> botaoSalvar());
        jButtonPesquisarVeiculo.setOnAction(e -> pesquisarVeiculo());
        jButtonPesquisarEquipamento.setOnAction(e -> pesquisarEquipamento());
        bADD1.setOnAction(e -> vincularPedido());
        bADD.setOnAction(e -> add());
        jButton1.setOnAction(e -> marcarEntradaAgora());
        jButton2.setOnAction(e -> marcarSaidaAgora());
        bSalvar1.setOnAction(e -> termo());
        bPDF.setOnAction(e -> imprimirOS());
        bOS.setOnAction(e -> fazerPagamento());
    }
    
    private void botaoSalvar() {
        // Shows the success message only. salvar has already shown its own alert for every
        // failure.
        boolean ok = salvar();
        if (ok) {
            Alerta.mostrarInfo(stage, "Informações salvas");
        }
    }
    
    private void inicializarTabela() {
        // Clears any columns defined in the FXML so that only the three built here remain.
        tabela.getColumns().clear();

        TableColumn<OsItemModel, BigDecimal> colQtd = new TableColumn<>("Quantidade");
        TableColumn<OsItemModel, String> colDescricao = new TableColumn<>("Discriminação do serviço/produto");
        TableColumn<OsItemModel, BigDecimal> colValor = new TableColumn<>("Valor total");

        // PropertyValueFactory resolves each name to the matching OsItemModel getter, such as
        // getQuantidade, so a renamed property shows empty cells.
        colQtd.setCellValueFactory(new PropertyValueFactory<>("quantidade"));
        colDescricao.setCellValueFactory(new PropertyValueFactory<>("descricao"));
        colValor.setCellValueFactory(new PropertyValueFactory<>("valorTotal"));

        colQtd.setPrefWidth(120);
        colDescricao.setPrefWidth(600);
        colValor.setPrefWidth(180);

        // Quantity is shown with up to three decimals and the value as money.
        FormatGeral.formatoColDecimalAte3(colQtd);
        FormatGeral.formatoColDinheiro(colValor);

        tabela.getColumns().addAll(colQtd, colDescricao, colValor);
        // The unconstrained policy keeps the preferred widths of 120 + 600 + 180 = 900 pixels and
        // scrolls horizontally when the table is narrower than that.
        tabela.setColumnResizePolicy(TableView.UNCONSTRAINED_RESIZE_POLICY);
    }

    private void configurarRamoAtividade() {
        // setManaged(false) as well as setVisible(false) keeps a hidden panel from taking layout
        // space. A business type other than the two checked hides both panels.
        if (AppContext.tipoRamoAtividade != TipoRamoAtividade.AUTOPECA) {
            jPanelMecanica.setVisible(false);
            jPanelMecanica.setManaged(false);
        }
        if (AppContext.tipoRamoAtividade != TipoRamoAtividade.ELETRONICO) {
            jPanelAssitenciaTecnica.setVisible(false);
            jPanelAssitenciaTecnica.setManaged(false);
        }
    }

    // =========================================================
    // INFORMAR CLIENTE
    // =========================================================

    private void informarCliente() {
        // Each auxiliary window here is owned by the stage. The result is read from its controller
        // right after the show call returns.
        JanelaAuxiliar janelaAuxiliar = new JanelaAuxiliar(stage);
        try {
            InformarClienteController c = janelaAuxiliar.showComEscalaDaOrigem(
                    "Informar cliente",
                    "/fxml/main/informarcliente.fxml",
                    controller -> {
                        // The lambda sets up the customer-search controller before it is shown: it
                        // receives both windows and is limited to customer searches.
                        controller.pegarStageJanelaPrincipal(janelaAuxiliar, stage);
                        controller.setTipoPesquisa(TipoPesquisa.ClIENTE);
                    });

            InformaCliente cliente = c.getCliente();
            // A null customer means nothing was chosen, and the screen keeps its current customer.
            if (cliente == null) {
                return;
            }

            idCliente = cliente.getIdCliente();

            try (ConexaoBD cx = new ConexaoBD()) {
                // A null id is passed as 0, which carregarCliente ignores, so the fields keep
                // their old text while idCliente is already null.
                carregarCliente(idCliente == null ? 0 : idCliente, cx);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Alerta.mostrarAlerta(stage, "Erro ao informar cliente", e.getMessage());
        }
    }

    // =========================================================
    // SALVAR OS
    // =========================================================

    private boolean salvar() {
        // Blocks saving while the order points at equipment that could not be loaded, so that a
        // dangling id is not written back.
        if (equipamentoVinculadoAusente) {
            Alerta.mostrarAlerta(stage,
                    "O equipamento vinculado a esta OS não foi encontrado. "
                            + "Pesquise outro equipamento ou escolha Não informar antes de salvar.");
            return false;
        }
        // OrdemServicoService.datasSql turns the entry and exit texts into SQL fragments that are
        // concatenated below without extra quotes.
        OrdemServicoService.DatasSql datasSql = OrdemServicoService.datasSql(txEntrada.getText(), txSaida.getText());
        String entrada = datasSql.entrada();
        String saida = datasSql.saida();

        // These service-parsed values are replaced by the stricter parse below. If the text is not
        // a valid BigDecimal once the currency sign is removed, the save stops with "Valores
        // inválidos".
        BigDecimal valorPedido = OrdemServicoService.valorTela(txValorPedidoVinculado.getText());
        BigDecimal valorTotalOS = OrdemServicoService.valorTela(txValorTotal.getText());

        try {
            valorPedido = new BigDecimal(FabioUtil.tirarCifrao(txValorPedidoVinculado.getText()));
            valorTotalOS = new BigDecimal(FabioUtil.tirarCifrao(txValorTotal.getText()));
        } catch (Exception e) {
            Alerta.mostrarAlerta(stage, "Erro", "Valores inválidos");
            return false;
        }

        // Example: an order total of 100,00 with 120,00 of linked orders is refused, while equal
        // amounts are accepted.
        if (valorTotalOS.compareTo(valorPedido) < 0) {
            Alerta.mostrarAlerta(stage, "Erro", "O valor do pedido vinculado é maior que o valor da OS.");
            return false;
        }

        try (ConexaoBD cx = new ConexaoBD()) {
            String idPedidos = null;

            // idPedidos stays null when no order is linked. Otherwise every id is followed by a
            // comma, so ids 12 and 15 give "12,15,".
            if (listaPedidos != null && !listaPedidos.isEmpty()) {
                idPedidos = "";
                int intIdCliente = idCliente != null ? idCliente : 0;

                for (PedidoOSObjeto pedido : listaPedidos) {
                    String pedidoId = pedido.getId();
                    idPedidos += pedidoId + ",";

                    // Each linked sales order is reassigned to the current customer. Id 1000025
                    // sets id_clientepf, id 2000010 sets id_clientepj, and 0 or any id up to
                    // 1000000 leaves the order untouched.
                    if (intIdCliente > 1000000 && intIdCliente < 2000000) {
                        cx.codSQLExepion("UPDATE tbl_pedido SET id_clientepf = " + intIdCliente
                                + ", idcliente = " + intIdCliente
                                + " WHERE id_pedido = " + pedidoId);
                    } else if (intIdCliente > 2000000) {
                        cx.codSQLExepion("UPDATE tbl_pedido SET id_clientepj = " + intIdCliente
                                + ", idcliente = " + intIdCliente
                                + " WHERE id_pedido = " + pedidoId);
                    }
                }
            }

            // Runs before the INSERT or UPDATE so that idVeiculo matches the vehicle fields. It
            // uses its own connection and reports its own errors without stopping this save.
            salvarVeiculo();

            // No id yet means a new order. The order row is inserted first and its generated id_os
            // is read from the RETURNING clause.
            if (idOS == null) {
                cx.codSQLExepion("""
                    INSERT INTO tbl_os
                    (id_cliente,id_veiculo,obs,valortotal,status,datahora,
                     entrada1,saida1,obsfinal,km,motorista,cpf,idpedidos,
                     preco,id_equipamento)
                    VALUES
                    (""" + idCliente + "," + idVeiculo + "," + OrdemServicoService.sqlTexto(txOcorrencia.getText()) + "," +
                        valorTotalOS + "," + cbStatus.getSelectionModel().getSelectedIndex() + ",now()," +
                        entrada + "," + saida + "," + OrdemServicoService.sqlTexto(txObsGerais.getText()) + "," +
                        OrdemServicoService.sqlTexto(TXKM.getText()) + "," + OrdemServicoService.sqlTexto(TXMotorista.getText()) + "," +
                        OrdemServicoService.sqlTexto(cpfSomenteNumeros(TXCPF.getText())) + "," +
                        OrdemServicoService.sqlTexto(idPedidos) + "," + valorPedido + "," + idEquipamento + ") RETURNING id_os");

                if (cx.rs.next()) {
                    idOS = cx.rs.getString("id_os");
                }

                // Items can be inserted only once idOS is known. A null quantity is stored as 0.
                for (OsItemModel item : tabela.getItems()) {
                    BigDecimal quantidade = zeroSeNulo(item.getQuantidade());
                    cx.codSQLExepion("INSERT INTO tbl_os_servico (quantidade,detalhe,valor,id_os) VALUES (" +
                            quantidade + "," + OrdemServicoService.sqlTexto(item.getDescricao()) + "," +
                            item.getValorTotal() + "," + idOS + ")");
                }

                lblID.setText(idOS);

                // The XML is built after the insert so that its number field carries the new id,
                // and it is then stored in the impressao column.
                cx.codSQLExepion("UPDATE tbl_os SET impressao = " + OrdemServicoService.sqlTexto(criarXML()) +
                        " WHERE id_os = " + idOS);
            } else {
                // The update rewrites every column, including a freshly built XML, and writes
                // idPedido back as it was loaded or last cleared.
                cx.codSQLExepion("UPDATE tbl_os SET id_cliente = " + idCliente +
                        ", id_veiculo = " + idVeiculo +
                        ", obs = " + OrdemServicoService.sqlTexto(txOcorrencia.getText()) +
                        ", valortotal = " + valorTotalOS +
                        ", status = " + cbStatus.getSelectionModel().getSelectedIndex() +
                        ", datahora = now(), entrada1 = " + entrada +
                        ", saida1 = " + saida + ", obsfinal = " + OrdemServicoService.sqlTexto(txObsGerais.getText()) +
                        ", km = " + OrdemServicoService.sqlTexto(TXKM.getText()) + ", motorista = " + OrdemServicoService.sqlTexto(TXMotorista.getText()) +
                        ", cpf = " + OrdemServicoService.sqlTexto(cpfSomenteNumeros(TXCPF.getText())) +
                        ", impressao = " + OrdemServicoService.sqlTexto(criarXML()) +
                        ", idpedidos = " + OrdemServicoService.sqlTexto(idPedidos) + ", idpedido = " + idPedido +
                        ", preco = " + valorPedido + ", id_equipamento = " + idEquipamento +
                        " WHERE id_os = " + idOS);

                // Deleting and reinserting every item makes the table the only source of the item
                // list, so a row removed on screen also disappears from tbl_os_servico.
                cx.codSQLExepion("DELETE FROM tbl_os_servico WHERE id_os = " + idOS);

                for (OsItemModel item : tabela.getItems()) {
                    BigDecimal quantidade = zeroSeNulo(item.getQuantidade());
                    cx.codSQLExepion("INSERT INTO tbl_os_servico (quantidade,detalhe,valor,id_os) VALUES (" +
                            quantidade + "," + OrdemServicoService.sqlTexto(item.getDescricao()) + "," +
                            item.getValorTotal() + "," + idOS + ")");
                }
            }

            // Reached only after every statement has run. Any SQL failure above goes to the catch,
            // which shows the message and returns false.
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            Alerta.mostrarAlerta(stage, "Erro ao salvar OS", e.getMessage());
            return false;
        }
    }

    private void salvarVeiculo() {
        // Resolves the vehicle fields to a tbl_veiculo row, reusing an existing row when one
        // matches and inserting a new row otherwise. Either way idVeiculo ends up pointing at it.
        try (ConexaoBD cx = new ConexaoBD()) {
            int idVeiculoEncontrado = 0;

            // With fleet, plate and chassis all blank the order is saved without a vehicle, even
            // if one was selected earlier.
            if (TXFROTA.getText().trim().isEmpty()
                    && TXPlaca.getText().trim().isEmpty()
                    && TXChassi.getText().trim().isEmpty()) {
                idVeiculo = null;
                return;
            }

            // The fleet number is matched only within the current customer's vehicles. Plate and
            // chassis are matched across every customer.
            if (!TXFROTA.getText().trim().isEmpty()) {
                cx.codSQLExepion(
                        "SELECT id_veiculo FROM tbl_veiculo "
                        + "WHERE id_cliente = " + idCliente
                        + " AND frota = '" + escaparSql(TXFROTA.getText().trim().toUpperCase()) + "'"
                );
                if (cx.rs.next()) {
                    idVeiculoEncontrado = cx.rs.getInt("id_veiculo");
                }
            }

            // The searches go in order and stop at the first hit. Example: blank fleet, and a
            // plate that matches row 40, so the chassis is never queried and row 40 is updated.
            if (idVeiculoEncontrado == 0 && !TXPlaca.getText().trim().isEmpty()) {
                cx.codSQLExepion(
                        "SELECT id_veiculo FROM tbl_veiculo WHERE placa = '"
                        + escaparSql(TXPlaca.getText().trim().toUpperCase()) + "'"
                );
                if (cx.rs.next()) {
                    idVeiculoEncontrado = cx.rs.getInt("id_veiculo");
                }
            }

            if (idVeiculoEncontrado == 0 && !TXChassi.getText().trim().isEmpty()) {
                cx.codSQLExepion(
                        "SELECT id_veiculo FROM tbl_veiculo WHERE chassi = '"
                        + escaparSql(TXChassi.getText().trim().toUpperCase()) + "'"
                );
                if (cx.rs.next()) {
                    idVeiculoEncontrado = cx.rs.getInt("id_veiculo");
                }
            }

            // When nothing matches, a new row is inserted with trimmed, upper-cased values. Blank
            // fields are stored as empty strings rather than NULL.
            if (idVeiculoEncontrado == 0) {
                cx.codSQLExepion(
                        "INSERT INTO tbl_veiculo "
                        + "(placa, marca, modelo, ano, cor, id_cliente, frota, chassi) "
                        + "VALUES ("
                        + "'" + escaparSql(TXPlaca.getText().trim().toUpperCase()) + "',"
                        + "'" + escaparSql(TXMarca.getText().trim().toUpperCase()) + "',"
                        + "'" + escaparSql(TXModelo.getText().trim().toUpperCase()) + "',"
                        + "'" + escaparSql(TXAno.getText().trim().toUpperCase()) + "',"
                        + "'" + escaparSql(TXCor.getText().trim().toUpperCase()) + "',"
                        + idCliente + ","
                        + "'" + escaparSql(TXFROTA.getText().trim().toUpperCase()) + "',"
                        + "'" + escaparSql(TXChassi.getText().trim().toUpperCase()) + "'"
                        + ") RETURNING id_veiculo"
                );

                if (cx.rs.next()) {
                    idVeiculo = cx.rs.getString("id_veiculo");
                }
            } else {
                // The matched row is overwritten with the current fields, including id_cliente, so
                // the vehicle moves to this order's customer.
                idVeiculo = String.valueOf(idVeiculoEncontrado);
                cx.codSQLExepion(
                        "UPDATE tbl_veiculo SET "
                        + "placa = '" + escaparSql(TXPlaca.getText().trim().toUpperCase()) + "', "
                        + "marca = '" + escaparSql(TXMarca.getText().trim().toUpperCase()) + "', "
                        + "modelo = '" + escaparSql(TXModelo.getText().trim().toUpperCase()) + "', "
                        + "ano = '" + escaparSql(TXAno.getText().trim().toUpperCase()) + "', "
                        + "cor = '" + escaparSql(TXCor.getText().trim().toUpperCase()) + "', "
                        + "id_cliente = " + idCliente + ", "
                        + "frota = '" + escaparSql(TXFROTA.getText().trim().toUpperCase()) + "', "
                        + "chassi = '" + escaparSql(TXChassi.getText().trim().toUpperCase()) + "' "
                        + "WHERE id_veiculo = " + idVeiculoEncontrado
                );
            }
        } catch (Exception e) {
            // The error is shown, but idVeiculo keeps whatever value it had and salvar goes on
            // with the order.
            e.printStackTrace();
            Alerta.mostrarAlerta(stage, "Erro ao salvar veículo", e.getMessage());
        }
    }

    // =========================================================
    // XML
    // =========================================================

    private String criarXML() throws Exception {
        // Builds the whole XML document. It reads the terms text and the company data on every
        // call and throws on any database or serialization error, leaving callers to handle it.
        String termo = "";

        try (ConexaoBD cx = new ConexaoBD()) {
            // Reads the terms text from one fixed row of inf_versao. When that row is missing the
            // terms stay empty.
            cx.codSQLExepion("SELECT informacao FROM inf_versao WHERE id_versao = 866");
            if (cx.rs.next()) {
                termo = cx.rs.getString("informacao");
            }

            String rSocial = null;
            String fantasia = null;
            String cnpj = null;
            String endereco = null;
            String numero = null;
            String cidade = null;
            String bairro = null;
            String tel = null;
            String ei = null;
            String tel2 = null;
            String comp = null;
            String site = null;
            String email = null;

            // Only the first row of the company table is used. When the table is empty, every
            // emitter field stays null.
            cx.codSQLExepion("SELECT * FROM tbl_dadosdaempresa");
            if (cx.rs.next()) {
                rSocial = cx.rs.getString("razaosocial");
                fantasia = cx.rs.getString("fantasia");
                cnpj = cx.rs.getString("cnpj");
                ei = cx.rs.getString("ie");
                endereco = cx.rs.getString("endereco");
                numero = cx.rs.getString("numero");
                comp = cx.rs.getString("complemento");
                cidade = cx.rs.getString("cidade");
                bairro = cx.rs.getString("bairro");
                tel = cx.rs.getString("tel1");
                tel2 = cx.rs.getString("tel2");
                site = cx.rs.getString("site");
                email = cx.rs.getString("email");
            }

            OS os = new OS();
            // Before the first save idOS is null, so the number field is empty.
            os.setNumero(idOS);
            os.setDataEnt(txEntrada.getText().trim());
            os.setDatSai(txSaida.getText().trim());

            Emit emit = new Emit();
            os.addEmit(emit);
            emit.setRsocial(rSocial);
            emit.setFantasia(fantasia);
            emit.setCnpj(cnpj);
            emit.setIe(ei);
            emit.setLogadouro(endereco);
            emit.setNumero(numero);
            emit.setCidade(cidade);
            emit.setBairro(bairro);
            emit.setTel(tel);
            emit.setTel2(tel2);
            emit.setComplemento(comp);
            emit.setSite(site);
            emit.setEmail(email);

            Dest dest = new Dest();
            os.addDest(dest);
            dest.setNome(txCliente.getText().trim());
            // Only punctuation is removed from the document number, so "123.456.789-01" becomes
            // "12345678901".
            dest.setCpf(txCPF.getText().replace(".", "").replace("-", "").replace("/", ""));
            dest.setLogadouro(txEndereco.getText().trim());
            dest.setNumero(txNumero.getText().trim());
            dest.setCidade(txCidade.getText().trim());
            dest.setBairro(txBairro.getText().trim());
            // Parentheses and hyphens are removed from the phone number, but spaces are kept.
            dest.setTel(txTel.getText().replace("(", "").replace(")", "").replace("-", ""));
            dest.setTel2(telefone2);

            Execultar exec = new Execultar();
            os.addExecultar(exec);
            exec.setDescricao(txOcorrencia.getText().trim());
            exec.setTermo(termo);
            exec.setObs(txObsGerais.getText().trim());
            // String.valueOf turns a missing selection into the text "null".
            exec.setStatus(String.valueOf(cbStatus.getValue()));

            for (OsItemModel item : tabela.getItems()) {
                Servicos servico = new Servicos();
                os.addServicos(servico);
                servico.setQuantidade(String.valueOf(item.getQuantidade()));
                servico.setServico(item.getDescricao());

                // A value that is exactly "0.00" once the currency sign is removed is left out, so
                // a line priced at zero prints with no value.
                String valor = FabioUtil.tirarCifrao(String.valueOf(item.getValorTotal()));
                if (!"0.00".equals(valor)) {
                    servico.setValor(valor);
                }
            }

            Total total = new Total();
            os.addTotal(total);

            // The total follows the same rule but is read from the screen field, not from
            // valorTotal.
            String valorTotalStr = FabioUtil.tirarCifrao(txValorTotal.getText());
            if (!"0.00".equals(valorTotalStr)) {
                total.setValorTotal(valorTotalStr);
            }

            // Each payment amount is written only when it is greater than zero, formatted as
            // money.
            if (dinheiro.compareTo(BigDecimal.ZERO) > 0) {
                total.setDinheiro(norvotor.ui.metodos.FormatGeral.formatDinheiro().format(dinheiro));
            }
            if (cartaoCredito.compareTo(BigDecimal.ZERO) > 0) {
                total.setCartaoCredito(norvotor.ui.metodos.FormatGeral.formatDinheiro().format(cartaoCredito));
            }
            if (cartaoDebito.compareTo(BigDecimal.ZERO) > 0) {
                total.setCartaoDebito(norvotor.ui.metodos.FormatGeral.formatDinheiro().format(cartaoDebito));
            }
            if (cheque.compareTo(BigDecimal.ZERO) > 0) {
                total.setCheque(norvotor.ui.metodos.FormatGeral.formatDinheiro().format(cheque));
            }
            if (pospago.compareTo(BigDecimal.ZERO) > 0) {
                total.setPospago(norvotor.ui.metodos.FormatGeral.formatDinheiro().format(pospago));
            }
            if (valorLiquido.compareTo(BigDecimal.ZERO) > 0) {
                total.setValorBruto(norvotor.ui.metodos.FormatGeral.formatDinheiro().format(valorLiquido));
            }
            if (desconto.compareTo(BigDecimal.ZERO) > 0) {
                total.setDesconto(norvotor.ui.metodos.FormatGeral.formatDinheiro().format(desconto));
            }

            // The printed date is the moment the XML is built, not the datahora saved in tbl_os.
            total.setData(Datas.dataHoraView(new Date()));

            Veiculo veiculo = new Veiculo();
            os.addVeiculo(veiculo);
            veiculo.setMotorista(OrdemServicoService.textoMaiusculo(TXMotorista.getText()));
            veiculo.setFrota(OrdemServicoService.textoMaiusculo(TXFROTA.getText()));
            // Spaces are removed from the plate as well as being upper-cased.
            veiculo.setPlaca(OrdemServicoService.textoMaiusculo(TXPlaca.getText()).replace(" ", ""));
            veiculo.setMarca(OrdemServicoService.textoMaiusculo(TXMarca.getText()));
            veiculo.setModelo(OrdemServicoService.textoMaiusculo(TXModelo.getText()));
            veiculo.setKm(OrdemServicoService.textoMaiusculo(TXKM.getText()));
            veiculo.setCor(OrdemServicoService.textoMaiusculo(TXCor.getText()));
            veiculo.setChassi(OrdemServicoService.textoMaiusculo(TXChassi.getText()));
            veiculo.setCpf(cpfSomenteNumeros(TXCPF.getText()));

            // The equipment block is added on every call, so a vehicle order carries an empty one.
            EquipamentoObjeto equipamento = new EquipamentoObjeto();
            os.setEquipamento(equipamento);
            equipamento.setIdEquipamento(idEquipamento);
            equipamento.setTipoEquipamento(OrdemServicoService.textoMaiusculo(txTipoDeEquipamento.getText()));
            equipamento.setModelo(OrdemServicoService.textoMaiusculo(txModelo.getText()));
            equipamento.setMarcaEquipamento(OrdemServicoService.textoMaiusculo(txMarca.getText()));
            equipamento.setImei(OrdemServicoService.textoMaiusculo(txImei.getText()));
            equipamento.setSenha(OrdemServicoService.textoMaiusculo(txSenha.getText()));

            // Serializes with XStream over StAX after applying the mapping set by
            // OrdemServicoXmlLegado.configurar.
            XStream xStream = new XStream(new StaxDriver());
            OrdemServicoXmlLegado.configurar(xStream);
            xml = xStream.toXML(os);

            // Only this exact declaration text is removed. The xml field keeps the document with
            // the declaration.
            return xml.replace("<?xml version='1.0' encoding='UTF-8'?>", "");
        }
    }

    // =========================================================
    // SELEÇÃO DE VEÍCULO/EQUIPAMENTO
    // =========================================================

    private void pesquisarVeiculo() {
        // Opens the vehicle search and copies the chosen vehicle into the fields.
        JanelaAuxiliar janelaAuxiliar = new JanelaAuxiliar(stage);
        try {
            VeiculoController controller = janelaAuxiliar.showComEscalaDaOrigem(
                    "Veículo",
                    "/fxml/main/veiculo/veiculoCompleto.fxml",
                    c -> c.pegarStageJanelaPrincipal(janelaAuxiliar, stage)
            );

            cadastro.veiculo.model.Veiculo veiculo = controller.getVeiculo();
            // Closing the search without a vehicle clears both the fields and idVeiculo.
            if (veiculo == null) {
                limparCamposVeiculo();
                idVeiculo = null;
                return;
            }

            // The vehicle id is copied here, but salvarVeiculo resolves it again from fleet, plate
            // and chassis when saving, and then updates that row from the fields.
            idVeiculo = String.valueOf(veiculo.getIdVeiculo());
            TXPlaca.setText(OrdemServicoService.texto(veiculo.getPlaca()));
            TXChassi.setText(OrdemServicoService.texto(veiculo.getChassi()));
            TXAno.setText(OrdemServicoService.texto(veiculo.getAno()));
            TXCPF.setText(OrdemServicoService.texto(veiculo.getCpfMotorista()));
            TXCor.setText(OrdemServicoService.texto(veiculo.getCor()));
            TXFROTA.setText(OrdemServicoService.texto(veiculo.getFrota()));
            TXKM.setText(OrdemServicoService.texto(veiculo.getKm()));
            TXMarca.setText(OrdemServicoService.texto(veiculo.getMarca()));
            TXModelo.setText(OrdemServicoService.texto(veiculo.getModelo()));
            TXMotorista.setText(OrdemServicoService.texto(veiculo.getMotorista()));
        } catch (Exception e) {
            e.printStackTrace();
            Alerta.mostrarAlerta(stage, "Erro ao selecionar veículo", e.getMessage());
        }
    }

    private void pesquisarEquipamento() {
        try {
            // This show call passes no setup lambda, so its result is cast to
            // EquipamentoController.
            JanelaAuxiliar janelaAuxiliar = new JanelaAuxiliar(stage);
            EquipamentoController controller = (EquipamentoController) janelaAuxiliar.showComEscalaDaOrigem(
                    "Equipamento",
                    "/fxml/cadastro/veiculo_equipamento/equipamento.fxml"
            );

            // The "Não informar" choice removes the equipment and lifts the block that a missing
            // saved equipment puts on salvar.
            if (controller.isNaoInformarSelecionado()) {
                limparCamposEquipamento();
                idEquipamento = null;
                equipamentoVinculadoAusente = false;
                return;
            }

            EquipamentoObj selecionado = controller.getEquipamento();
            // A null selection with "Não informar" not chosen leaves the current equipment as it
            // is.
            if (selecionado == null) {
                return;
            }
            aplicarEquipamento(selecionado);
        } catch (Exception e) {
            Alerta.mostrarAlerta(stage, "Erro ao selecionar equipamento", e.getMessage());
        }
    }

    private void limparCamposEquipamento() {
        txTipoDeEquipamento.clear();
        txMarca.clear();
        txModelo.clear();
        txImei.clear();
        txSenha.clear();
    }

    private void aplicarEquipamento(EquipamentoObj selecionado) {
        // Shared by the search and by carregarEquipamentoVinculado. Applying a valid equipment
        // always clears the missing-equipment flag.
        idEquipamento = selecionado.getIdEquipamento();
        equipamentoVinculadoAusente = false;
        txTipoDeEquipamento.setText(OrdemServicoService.texto(selecionado.getTipo()));
        txMarca.setText(OrdemServicoService.texto(selecionado.getMarca()));
        txModelo.setText(OrdemServicoService.texto(selecionado.getModelo()));
        txImei.setText(OrdemServicoService.texto(selecionado.getImei()));
        txSenha.setText(OrdemServicoService.texto(selecionado.getSenha()));
    }

    private void limparCamposVeiculo() {
        TXPlaca.clear();
        TXChassi.clear();
        TXAno.clear();
        TXCPF.clear();
        TXCor.clear();
        TXFROTA.clear();
        TXKM.clear();
        TXMarca.clear();
        TXModelo.clear();
        TXMotorista.clear();
    }

    // =========================================================
    // VINCULAR PEDIDO
    // =========================================================

    private void vincularPedido() {
        // Opens the list of sales orders. The chosen order and its customer document go to
        // carregandoItemPedido with table rows enabled.
        JanelaAuxiliar janelaAuxiliar = new JanelaAuxiliar(stage);
        try {
            PedidoRealizadoOSController controller = janelaAuxiliar.showComEscalaDaOrigem(
                    "Pedidos realizados",
                    "/fxml/cadastro/ordemServico/pedidoRelOS.fxml",
                    c -> { }
            );

            PedidoRealizadoOSModel pedido = controller.getPedido();
            if (pedido == null) {
                return;
            }

            carregandoItemPedido(String.valueOf(pedido.getPedido()), pedido.getCliente(), true);
        } catch (Exception e) {
            e.printStackTrace();
            Alerta.mostrarAlerta(stage, "Erro ao vincular pedido", e.getMessage());
        }
    }

    public void carregandoItemPedido(String idPedido, String cpf, boolean addNaTabela) {
        // Linking is refused when the same order id is already in listaPedidos, so an order's
        // lines and value are never counted twice.
        for (PedidoOSObjeto pedido : listaPedidos) {
            if (pedido.getId().equals(idPedido)) {
                Alerta.mostrarAlerta(stage, "Aviso",
                        "O pedido nº " + idPedido + " já está vinculado a esta ordem de serviço.");
                return;
            }
        }

        // The id is appended to the label before the query runs, so it stays there even if loading
        // then fails.
        txIdViculo.setText(txIdViculo.getText() + idPedido + ",");
        BigDecimal totalPorPedido = BigDecimal.ZERO;

        // Works on the raw conexao_2 connection with prepared statements, and the connection is
        // closed when the block ends.
        try (java.sql.Connection cx = new ConexaoBD().conexao_2) {
            java.sql.PreparedStatement ps = cx.prepareStatement("""
                    SELECT descontoreal,
                           b.ncm,
                           b.origem,
                           b.cest,
                           b.cfop,
                           b.grupotributario AS grupo,
                           b.codigofabricante AS v9,
                           d.customedio,
                           b.ucom,
                           a.quantidade AS v0,
                           a.preco AS v2,
                           b.codigobarra AS v3,
                           grupoproduto AS v4,
                           a.id_produto AS v5,
                           b.aplicacao AS observacao
                      FROM tbl_estoque a
                      INNER JOIN tbl_produto b ON a.id_produto = b.id_produto
                      INNER JOIN tbl_controleestoque d ON d.id_produto = a.id_produto
                     WHERE a.id_pedido = ?
                """);
            // The order id must parse as an integer. Otherwise the catch below skips the whole
            // load.
            ps.setInt(1, Integer.parseInt(idPedido));
            java.sql.ResultSet rs = ps.executeQuery();

            // Every stock line of the order becomes a ListProd collected in produtoVend, tagged
            // with the order id.
            while (rs.next()) {
                ListProd listaProdutoVend = new ListProd();
                produtoVend.addListaProdutoVend(listaProdutoVend);

                listaProdutoVend.setCusto(rs.getBigDecimal("customedio"));
                listaProdutoVend.setNcm(rs.getString("ncm"));
                listaProdutoVend.setCfop(rs.getString("cfop"));
                listaProdutoVend.setCest(rs.getString("cest"));
                listaProdutoVend.setOrigem(rs.getString("origem"));
                listaProdutoVend.setUnComerc(rs.getString("ucom"));
                listaProdutoVend.setQuantidade(rs.getBigDecimal("v0"));
                listaProdutoVend.setDescAcrescReal(rs.getBigDecimal("descontoreal"));
                listaProdutoVend.setPrecoUni(rs.getBigDecimal("v2"));
                listaProdutoVend.setCodBarras(rs.getString("v3"));
                listaProdutoVend.setCodProduto(rs.getString("v9"));
                listaProdutoVend.setProduto(rs.getString("v4"));
                listaProdutoVend.setIdProduto(rs.getInt("v5"));
                listaProdutoVend.setIdPedido(idPedido);

                // The row text is built from the product group name, the barcode and the product's
                // application text.
                String produto = OrdemServicoService.descricaoProdutoPedido(
                        listaProdutoVend.getProduto(), listaProdutoVend.getCodBarras(), rs.getString("observacao"));
                String quantidade = norvotor.ui.metodos.FormatGeral.format3CasasVirgula(listaProdutoVend.getQuantidade());

                // False when an existing order is reloaded: its rows already come from
                // tbl_os_servico, so only the totals and listaPedidos are rebuilt here.
                if (addNaTabela) {
                    // OrdemServicoService.valorItemPedido picks the row value from the line's net
                    // value and its unit price.
                    BigDecimal valorPedidoItem = OrdemServicoService.valorItemPedido(
                            listaProdutoVend.getValorLiquido(), rs.getBigDecimal("v2"));
                    addModelPedido(quantidade, produto, valorPedidoItem);
                }

                // The net value is added both to the grand total of linked orders and to this
                // order's own total.
                totalDosPedidosVinculados = totalDosPedidosVinculados.add(listaProdutoVend.getValorLiquido());
                totalPorPedido = totalPorPedido.add(listaProdutoVend.getValorLiquido());
            }

            // The order is recorded after its lines, even when it has none, in which case its
            // total is zero.
            PedidoOSObjeto pedido = new PedidoOSObjeto();
            pedido.setId(idPedido);
            pedido.setValor(totalPorPedido);
            listaPedidos.add(pedido);

            // An 11-character document is looked up in tbl_clientepf by cpf and a 14-character one
            // in tbl_clientepj by cnpj. Null and any other length keep the current customer, and a
            // reload always passes null.
            if (cpf != null) {
                if (cpf.length() == 11) {
                    java.sql.PreparedStatement psCli = cx.prepareStatement("SELECT * FROM tbl_clientepf WHERE cpf = ?");
                    psCli.setString(1, cpf);
                    java.sql.ResultSet rsCli = psCli.executeQuery();
                    if (rsCli.next()) {
                        // setarCliente also replaces idCliente with this table id, so linking an
                        // order can switch the order's customer.
                        setarCliente(rsCli.getString("nome"), rsCli.getString("cpf"), rsCli.getString("tel1"),
                                rsCli.getString("logadouro"), rsCli.getString("numero"), rsCli.getString("complemento"),
                                rsCli.getString("bairro"), rsCli.getString("cidade"), rsCli.getString("id_clientepf"),
                                rsCli.getString("tel2"));
                    }
                } else if (cpf.length() == 14) {
                    java.sql.PreparedStatement psCli = cx.prepareStatement("SELECT * FROM tbl_clientepj WHERE cnpj = ?");
                    psCli.setString(1, cpf);
                    java.sql.ResultSet rsCli = psCli.executeQuery();
                    if (rsCli.next()) {
                        setarCliente(rsCli.getString("fantasia"), rsCli.getString("cnpj"), rsCli.getString("tel1"),
                                rsCli.getString("logadouro"), rsCli.getString("numero"), rsCli.getString("complemento"),
                                rsCli.getString("bairro"), rsCli.getString("cidade"), rsCli.getString("id_clientepj"),
                                rsCli.getString("tel2"));
                    }
                }
            }
        } catch (Exception e) {
            // Failures are only printed to stderr, with no alert, and the total below is still
            // refreshed.
            System.err.println(e.getMessage());
        }

        txValorPedidoVinculado.setText(norvotor.ui.metodos.FormatGeral.formatDinheiro().format(totalDosPedidosVinculados));
    }

    // =========================================================
    // CARREGAR OS EXISTENTE
    // =========================================================

    public void carregarOS(String idCliente, String id, String status) {
        // Entry point for an existing order. The id strings arrive as text and are parsed
        // leniently below.
        idOS = id;
        lblID.setText(id);

        int stat = 0;
        int idC = 0;

        try {
            // A client id that does not parse stays 0, and carregarCliente then loads nothing.
            idC = Integer.valueOf(idCliente);
        } catch (Exception e) {
            // mantém os valores padrão
        }
        try {
            stat = Integer.valueOf(status);
        } catch (Exception e) {
            // mantém os valores padrão
        }

        // Status 3 means billed: desativarPG adds and selects "OS FATURADO" and locks editing. Any
        // other value selects that index, so "1" selects EM EXECUÇÃO.
        if (stat == 3) {
            desativarPG();
        } else {
            cbStatus.getSelectionModel().select(stat);
        }

        // The customer and the order details share one connection, which is closed after both
        // finish.
        try (ConexaoBD cx = new ConexaoBD()) {
            carregarCliente(idC, cx);
            carregarDetalhesOS(id, stat, cx);
        } catch (Exception e) {
            Alerta.mostrarAlerta(stage, "Erro", e.getMessage());
        }
    }

    private void carregarDetalhesOS(String id, int status, ConexaoBD cx) {
        // Cleared first so that rows from any earlier load do not remain. When the order row is
        // missing, the table stays empty.
        tabela.getItems().clear();
        try {
            java.sql.ResultSet rsOs = consultarPorId(cx, "SELECT *\n  FROM tbl_os\n WHERE id_os = ?", id);
            if (!rsOs.next()) {
                return;
            }

            // The payment columns load into the fields that criarXML prints, with null read as
            // zero.
            dinheiro = zeroSeNulo(rsOs.getBigDecimal("dinheiro"));
            cartaoDebito = zeroSeNulo(rsOs.getBigDecimal("cartaod"));
            cheque = zeroSeNulo(rsOs.getBigDecimal("cheque"));
            pospago = zeroSeNulo(rsOs.getBigDecimal("pospago"));
            desconto = zeroSeNulo(rsOs.getBigDecimal("desconto"));
            txOcorrencia.setText(rsOs.getString("obs"));
            idVeiculo = rsOs.getString("id_veiculo");
            idEquipamento = rsOs.getString("id_equipamento");
            String cpfClienteOS = rsOs.getString("cpf");

            // Null timestamps leave the entry and exit fields as they were.
            if (rsOs.getTimestamp("entrada1") != null) {
                txEntrada.setText(Datas.getDataHoraViewV().format(rsOs.getTimestamp("entrada1")));
            }
            if (rsOs.getTimestamp("saida1") != null) {
                txSaida.setText(Datas.getDataHoraViewV().format(rsOs.getTimestamp("saida1")));
            }

            txObsGerais.setText(OrdemServicoService.texto(rsOs.getString("obsfinal")));
            TXKM.setText(OrdemServicoService.texto(rsOs.getString("km")));
            TXMotorista.setText(OrdemServicoService.texto(rsOs.getString("motorista")));
            TXCPF.setText(OrdemServicoService.texto(cpfClienteOS));

            valorLiquido = zeroSeNulo(rsOs.getBigDecimal("valorbruto"));
            idPedido = rsOs.getString("idpedido");
            String idPedidos = rsOs.getString("idpedidos");

            // The stored total is shown only briefly: atualizarValorTotalOS replaces it below with
            // the sum of the loaded items.
            if (rsOs.getBigDecimal("valortotal") != null) {
                txValorTotal.setText(norvotor.ui.metodos.FormatGeral.formatDinheiro().format(rsOs.getBigDecimal("valortotal")));
            }

            // Loads the equipment before the linked orders. A missing equipment sets the flag that
            // blocks salvar.
            carregarEquipamentoVinculado(cx);

            // The single legacy idpedido is used only when idpedidos is SQL NULL or holds the text
            // "null".
            if (idPedidos == null || idPedidos.equals("null")) {
                if (idPedido != null) {
                    java.sql.ResultSet rsPedido;
                    // A billed order (status 3) reloads its orders whatever their state. Any other
                    // order relinks only orders with status 2 and warns for the rest, and an order
                    // left out of listaPedidos drops out of idpedidos at the next save.
                    if (status == 3) {
                        rsPedido = consultarPorId(cx, "SELECT * FROM tbl_pedido WHERE id_pedido = ?", idPedido);
                    } else {
                        rsPedido = consultarPorId(cx, "SELECT * FROM tbl_pedido WHERE status = 2 AND id_pedido = ?", idPedido);
                    }

                    if (!rsPedido.next() && status != 3) {
                        Alerta.mostrarAlerta(stage,
                                "Pedido nº " + idPedido + " não está mais em aberto e não possui mais vínculo com a OS.");
                    } else {
                        carregandoItemPedido(idPedido, null, false);
                    }
                }
            } else {
                // Blank pieces are skipped, so "12,15," relinks orders 12 and 15.
                String[] pedidos = idPedidos.split(",");
                for (String pedido : pedidos) {
                    if (pedido != null && !pedido.isBlank()) {
                        java.sql.ResultSet rsPedido;
                        if (status == 3) {
                            rsPedido = consultarPorId(cx, "SELECT * FROM tbl_pedido WHERE id_pedido = ?", pedido);
                        } else {
                            rsPedido = consultarPorId(cx, "SELECT * FROM tbl_pedido WHERE status = 2 AND id_pedido = ?", pedido);
                        }

                        if (!rsPedido.next() && status != 3) {
                            Alerta.mostrarAlerta(stage,
                                    "Pedido nº " + pedido + " não está mais em aberto e não possui mais vínculo com a OS.");
                        } else {
                            carregandoItemPedido(pedido, null, false);
                        }
                    }
                }
            }

            // The order's own item rows, linked-order rows included, come from tbl_os_servico. A
            // null quantity is loaded as zero.
            java.sql.ResultSet rsServico = consultarPorId(cx, "SELECT *\n  FROM tbl_os_servico\n WHERE id_os = ?", id);
            while (rsServico.next()) {
                OsItemModel item = new OsItemModel();
                item.setQuantidade(zeroSeNulo(rsServico.getBigDecimal("quantidade")));
                item.setDescricao(rsServico.getString("detalhe"));
                item.setValorTotal(rsServico.getBigDecimal("valor"));
                tabela.getItems().add(item);
            }
            atualizarValorTotalOS();

            // Only the vehicle identity fields come from tbl_veiculo. KM, driver and driver CPF
            // were already filled from the order row.
            if (idVeiculo != null) {
                java.sql.ResultSet rsVeiculo = consultarPorId(cx, "SELECT *\n  FROM tbl_veiculo\n WHERE id_veiculo = ?", idVeiculo);
                if (rsVeiculo.next()) {
                    TXFROTA.setText(OrdemServicoService.texto(rsVeiculo.getString("frota")));
                    TXPlaca.setText(OrdemServicoService.texto(rsVeiculo.getString("placa")));
                    TXChassi.setText(OrdemServicoService.texto(rsVeiculo.getString("chassi")));
                    TXMarca.setText(OrdemServicoService.texto(rsVeiculo.getString("marca")));
                    TXModelo.setText(OrdemServicoService.texto(rsVeiculo.getString("modelo")));
                    TXAno.setText(OrdemServicoService.texto(rsVeiculo.getString("ano")));
                    TXCor.setText(OrdemServicoService.texto(rsVeiculo.getString("cor")));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Alerta.mostrarAlerta(stage, "Erro ao carregar OS", e.getMessage());
        }
    }

    private java.sql.ResultSet consultarPorId(ConexaoBD cx, String sql, String id) throws java.sql.SQLException {
        // Binds the id as the only integer parameter. An id that does not parse throws
        // NumberFormatException, which the callers' catch handles.
        java.sql.PreparedStatement ps = cx.conexao_2.prepareStatement(sql);
        ps.setInt(1, Integer.parseInt(id.trim()));
        return ps.executeQuery();
    }

    private void carregarEquipamentoVinculado(ConexaoBD cx) {
        // The fields and the flag are reset first, so equipment from an earlier load never
        // lingers.
        limparCamposEquipamento();
        equipamentoVinculadoAusente = false;
        // No equipment id means no equipment, and saving is allowed.
        if (idEquipamento == null || idEquipamento.isBlank()) {
            return;
        }
        try {
            EquipamentoObj vinculado = equipamentoOsDao.buscarPorId(cx.conexao_2, idEquipamento);
            if (vinculado != null) {
                aplicarEquipamento(vinculado);
            } else {
                // An id that no longer exists sets the flag, so salvar refuses until another
                // equipment or "Não informar" is chosen.
                equipamentoVinculadoAusente = true;
                Alerta.mostrarAlerta(stage,
                        "O equipamento ID " + idEquipamento + " vinculado a esta OS "
                                + "não foi encontrado. Selecione um equipamento antes de alterar a OS.");
            }
        } catch (Exception e) {
            // A lookup error blocks saving in the same way as a missing equipment.
            equipamentoVinculadoAusente = true;
            Alerta.mostrarAlerta(stage, "Erro ao carregar o equipamento da OS: " + e.getMessage());
        }
    }

    private void carregarCliente(int idC, ConexaoBD cx) {
        try {
            // The id range chooses the table: 1000025 reads tbl_clientepf, 2000010 reads
            // tbl_clientepj, and 0 or 1000000 reads nothing and leaves the fields unchanged.
            if (idC > 1000000 && idC < 2000000) {
                cx.codSQLExepion("SELECT *\n  FROM tbl_clientepf\n WHERE id_clientepf =" + idC);
                if (cx.rs.next()) {
                    setarCliente(cx.rs.getString("nome"), cx.rs.getString("cpf"), cx.rs.getString("tel1"),
                            cx.rs.getString("logadouro"), cx.rs.getString("numero"), cx.rs.getString("complemento"),
                            cx.rs.getString("bairro"), cx.rs.getString("cidade"), String.valueOf(idC),
                            cx.rs.getString("tel2"));
                }
            } else if (idC > 2000000) {
                cx.codSQLExepion("SELECT *\n  FROM tbl_clientepj\n WHERE id_clientepj =" + idC);
                if (cx.rs.next()) {
                    setarCliente(cx.rs.getString("fantasia"), cx.rs.getString("cnpj"), cx.rs.getString("tel1"),
                            cx.rs.getString("logadouro"), cx.rs.getString("numero"), cx.rs.getString("complemento"),
                            cx.rs.getString("bairro"), cx.rs.getString("cidade"), String.valueOf(idC),
                            cx.rs.getString("tel2"));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Alerta.mostrarAlerta(stage, "Erro ao carregar cliente", e.getMessage());
        }
    }

    private void desativarPG() {
        // Locks an order once it is billed, whether that comes from a load with status 3 or from
        // finalizarPagamento. Only the controls listed here are disabled.
        faturado = true;
        // The contains check keeps a single "OS FATURADO" entry if this runs more than once on the
        // same screen.
        if (!cbStatus.getItems().contains("OS FATURADO")) {
            cbStatus.getItems().add("OS FATURADO");
        }
        cbStatus.getSelectionModel().select("OS FATURADO");

        bCliente.setDisable(true);
        txOcorrencia.setDisable(true);
        cbStatus.setDisable(true);
        bADD.setDisable(true);
        bSalvar.setDisable(true);
        bOS.setDisable(true);
        txEntrada.setDisable(true);
        txSaida.setDisable(true);
        txObsGerais.setDisable(true);
        txValorTotal.setDisable(true);
        jButtonPesquisarEquipamento.setDisable(true);
        jButtonPesquisarVeiculo.setDisable(true);
        bADD1.setDisable(true);
    }

    // =========================================================
    // ITENS DA OS
    // =========================================================

    public void addModelPedido(String quantidade, String descricao, BigDecimal valor) {
        OsItemModel item = new OsItemModel();
        // The quantity arrives as comma-formatted text and is parsed back by
        // OrdemServicoService.quantidade.
        item.setQuantidade(OrdemServicoService.quantidade(quantidade));
        item.setDescricao(descricao);
        // A null value is stored as zero so that the total sum never meets a null from this path.
        item.setValorTotal(valor != null ? valor : BigDecimal.ZERO);

        tabela.getItems().add(item);
        atualizarValorTotalOS();
        // Focus goes back to the add button so the next item can be added straight away.
        bADD.requestFocus();
    }

    private void atualizarValorTotalOS() {
        // Rebuilt from zero on every call and skipping null values. Rows of 150,00 and 49,90 give
        // 199,90 in the total field.
        valorTotal = BigDecimal.ZERO;
        for (OsItemModel item : tabela.getItems()) {
            if (item.getValorTotal() != null) {
                valorTotal = valorTotal.add(item.getValorTotal());
            }
        }
        txValorTotal.setText(norvotor.ui.metodos.FormatGeral.formatDinheiro().format(valorTotal));
    }

    private void add() {
        // Opens the service-detail window. A null service means the window was closed without one.
        JanelaAuxiliar janelaAuxiliar = new JanelaAuxiliar(stage);
        try {
            OsDetalhesController controller = janelaAuxiliar.showComEscalaDaOrigem(
                    "Informe o Serviço",
                    "/fxml/cadastro/ordemServico/osDetalhe.fxml",
                    c -> { }
            );

            ServicoOS servico = controller.getServico();
            if (servico == null) {
                return;
            }
            addModelServico(servico.getServico(), servico.getValor());
        } catch (Exception e) {
            e.printStackTrace();
            Alerta.mostrarAlerta(stage, "Erro ao adicionar serviço", e.getMessage());
        }
    }

    public void addModelServico(String descricao, String valor) {
        OsItemModel item = new OsItemModel();

        // Serviço avulso fica sem quantidade (zero, como ao carregar a OS): quantidade positiva marca item de pedido vinculado.
        item.setQuantidade(BigDecimal.ZERO);
        // The value text typed in the window is parsed by OrdemServicoService.valorTela.
        item.setDescricao(descricao);
        item.setValorTotal(OrdemServicoService.valorTela(valor));

        tabela.getItems().add(item);
        atualizarValorTotalOS();
        bADD.requestFocus();
    }

    // =========================================================
    // CLIENTE
    // =========================================================

    public void setarCliente(String cliente, String cpf, String tel, String endereco, String numero,
            String complemento, String bairro, String cidade, String idCliente, String tel2) {
        // Every field passes through OrdemServicoService.texto before display. The id is parsed
        // last, and text that is not a number leaves idCliente null.
        txCliente.setText(OrdemServicoService.texto(cliente));
        txCPF.setText(OrdemServicoService.texto(cpf));
        txTel.setText(OrdemServicoService.texto(tel));
        txEndereco.setText(OrdemServicoService.texto(endereco));
        txNumero.setText(OrdemServicoService.texto(numero));
        txComplemento.setText(OrdemServicoService.texto(complemento));
        txBairro.setText(OrdemServicoService.texto(bairro));
        txCidade.setText(OrdemServicoService.texto(cidade));
        telefone2 = OrdemServicoService.texto(tel2);
        try {
            this.idCliente = Integer.valueOf(idCliente);
        } catch (Exception e) {
            this.idCliente = null;
        }
    }

    // =========================================================
    // CAMPOS E EVENTOS
    // =========================================================

    private void inicializarCampos() {
        // The linked-order value and the order-id label are display only. They change only when
        // orders are linked or unlinked.
        Valor.campoDesabilitar(txValorPedidoVinculado);
        txIdViculo.setDisable(true);

        // Installs the input formatters on the money, document, phone and upper-case text fields.
        Valor.campoValor(txValorTotal);
        Valor.campoValor(txValorPedidoVinculado);
        Texto.campoTextoMaiu(txCliente);
        Texto.campoCpfCnpj(txCPF);
        Texto.campoTelefone(txTel);
        Texto.campoTextoMaiu(txEndereco);
        Texto.campoTextoMaiu(txNumero);
        Texto.campoTextoMaiu(txComplemento);
        Texto.campoTextoMaiu(txBairro);
        Texto.campoTextoMaiu(txCidade);
        Texto.campoTextoMaiu(TXMotorista);
        Texto.campoCPF(TXCPF);
        Texto.campoTextoMaiu(TXFROTA);
        Texto.campoTextoMaiu(TXPlaca);
        Texto.campoTextoMaiu(TXChassi);
        Texto.campoTextoMaiu(TXMarca);
        Texto.campoTextoMaiu(TXModelo);
        Texto.campoTextoMaiu(TXAno);
        Texto.campoTextoMaiu(TXCor);
        Texto.campoTextoMaiu(TXKM);
        Texto.campoTextoMaiu(txTipoDeEquipamento);
        Texto.campoTextoMaiu(txMarca);
        Texto.campoTextoMaiu(txModelo);
        Texto.campoTextoMaiu(txImei);
        Texto.campoTextoMaiu(txSenha);

        // The equipment fields are read-only so they always match idEquipamento. Only a selection
        // or a load fills them.
        txTipoDeEquipamento.setEditable(false);
        txMarca.setEditable(false);
        txModelo.setEditable(false);
        txImei.setEditable(false);
        txSenha.setEditable(false);

        Valor.campoDesabilitar(txValorPedidoVinculado);
    }

    private void inicializarFocusLostRegras() {
        // An old value of true and a new value of false mean the field has just lost focus, which
        // triggers a vehicle lookup by that field.
        TXFROTA.focusedProperty().addListener((obs, oldVal, newVal) -> {
            if (oldVal && !newVal) {
                buscarVeiculoPorFrota();
            }
        });

        TXPlaca.focusedProperty().addListener((obs, oldVal, newVal) -> {
            if (oldVal && !newVal) {
                buscarVeiculoPorPlaca();
            }
        });

        TXChassi.focusedProperty().addListener((obs, oldVal, newVal) -> {
            if (oldVal && !newVal) {
                buscarVeiculoPorChassi();
            }
        });
    }

    private void buscarVeiculoPorFrota() {
        String frota = TXFROTA.getText();
        // The fleet number is matched within one customer, so without a customer there is nothing
        // to look up.
        if (frota == null || frota.isBlank() || idCliente == null) {
            return;
        }

        try (ConexaoBD cx = new ConexaoBD()) {
            cx.codSQLExepion(
                    "SELECT * FROM tbl_veiculo "
                    + "WHERE id_cliente = " + idCliente
                    + " AND frota = '" + escaparSql(frota.trim().toUpperCase()) + "'"
            );

            // The first match fills the vehicle fields and sets idVeiculo. With no match, the
            // typed text stays as entered.
            if (cx.rs.next()) {
                preencherVeiculo(cx);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void buscarVeiculoPorPlaca() {
        String placa = TXPlaca.getText();
        // Plate and chassis lookups need no customer, because they search every vehicle.
        if (placa == null || placa.isBlank()) {
            return;
        }

        try (ConexaoBD cx = new ConexaoBD()) {
            cx.codSQLExepion(
                    "SELECT * FROM tbl_veiculo WHERE placa = '"
                    + escaparSql(placa.trim().toUpperCase()) + "'"
            );

            if (cx.rs.next()) {
                preencherVeiculo(cx);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void buscarVeiculoPorChassi() {
        String chassi = TXChassi.getText();
        if (chassi == null || chassi.isBlank()) {
            return;
        }

        try (ConexaoBD cx = new ConexaoBD()) {
            cx.codSQLExepion(
                    "SELECT * FROM tbl_veiculo WHERE chassi = '"
                    + escaparSql(chassi.trim().toUpperCase()) + "'"
            );

            if (cx.rs.next()) {
                preencherVeiculo(cx);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void preencherVeiculo(ConexaoBD cx) throws Exception {
        // Reads the row cx.rs currently points at, so the caller must have called next first. It
        // does not touch KM, driver or driver CPF.
        idVeiculo = cx.rs.getString("id_veiculo");

        TXFROTA.setText(OrdemServicoService.texto(cx.rs.getString("frota")));
        TXPlaca.setText(OrdemServicoService.texto(cx.rs.getString("placa")));
        TXChassi.setText(OrdemServicoService.texto(cx.rs.getString("chassi")));
        TXMarca.setText(OrdemServicoService.texto(cx.rs.getString("marca")));
        TXModelo.setText(OrdemServicoService.texto(cx.rs.getString("modelo")));
        TXAno.setText(OrdemServicoService.texto(cx.rs.getString("ano")));
        TXCor.setText(OrdemServicoService.texto(cx.rs.getString("cor")));
    }

    private void editarItemTabela(OsItemModel item) {
        // Opens the service-detail window pre-filled with the row's description and formatted
        // value. A null value is shown as "0,00".
        JanelaAuxiliar janelaAuxiliar = new JanelaAuxiliar(stage);
        try {
            OsDetalhesController controller = janelaAuxiliar.showComEscalaDaOrigem(
                    "Editar Serviço",
                    "/fxml/cadastro/ordemServico/osDetalhe.fxml",
                    c -> {
                        ServicoOS servicoEdicao = new ServicoOS();
                        servicoEdicao.setServico(item.getDescricao());
                        servicoEdicao.setValor(item.getValorTotal() != null
                                ? norvotor.ui.metodos.FormatGeral.formatDinheiro().format(item.getValorTotal())
                                : "0,00");
                        c.setServicoParaEdicao(servicoEdicao);
                    }
            );

            ServicoOS servico = controller.getServico();
            if (servico == null) {
                return;
            }

            // Only the description and value change, and the quantity stays as it was. refresh
            // redraws the cells because the item object was changed in place.
            item.setDescricao(servico.getServico());
            item.setValorTotal(OrdemServicoService.valorTela(servico.getValor()));

            tabela.refresh();
            atualizarValorTotalOS();
        } catch (Exception e) {
            e.printStackTrace();
            Alerta.mostrarAlerta(stage, "Erro ao editar item", e.getMessage());
        }
    }

    private void inicializarStatus() {
        // The order of these items matches the status index that salvar stores, from 0 to 2.
        cbStatus.getItems().setAll("ORÇAMENTO", "EM EXECUÇÃO", "FINALIZADA");
        cbStatus.getSelectionModel().select(0);
    }

    private void excluirItemTabela(OsItemModel item) {
        // A billed order keeps its items. Returning here also skips the confirmation prompt.
        if (faturado) return;
        boolean confirma = Alerta.confirmar(stage, "Deseja realmente excluir este item?");
        if (!confirma) {
            return;
        }

        // Removing one linked-order row unlinks every order at once: idPedido, listaPedidos, the
        // total and the label are cleared, and the collected lines lose their order id. The other
        // linked rows stay in the table as plain items.
        if (zeroSeNulo(item.getQuantidade()).compareTo(BigDecimal.ZERO) > 0 && item.getDescricao() != null) {
            idPedido = null;
            produtoVend.getLista().forEach(p -> p.setIdPedido(""));
            listaPedidos.clear();
            totalDosPedidosVinculados = BigDecimal.ZERO;
            txValorPedidoVinculado.setText("0,00");
            txIdViculo.setText("");
        }
        tabela.getItems().remove(item);
        atualizarValorTotalOS();
    }

    private void configurarMenuTabela() {
        // One context menu is shared by every row. Its actions act on the table's current
        // selection.
        MenuItem miEditar = new MenuItem("Editar");
        MenuItem miExcluir = new MenuItem("Excluir");
        ContextMenu menu = new ContextMenu(miEditar, miExcluir);

        miEditar.setOnAction(e -> {
            OsItemModel item = tabela.getSelectionModel().getSelectedItem();
            if (item != null) {
                editarItemTabela(item);
            }
        });

        miExcluir.setOnAction(e -> {
            OsItemModel item = tabela.getSelectionModel().getSelectedItem();
            if (item != null) {
                excluirItemTabela(item);
            }
        });

        tabela.setRowFactory(tv -> {
            TableRow<OsItemModel> row = new TableRow<>();

            row.setOnMouseClicked(e -> {
                // A double-click on a filled row opens the edit window for that row.
                if (e.getClickCount() == 2 && !row.isEmpty()) {
                    editarItemTabela(row.getItem());
                }
            });

            row.setOnContextMenuRequested(e -> {
                if (!row.isEmpty()) {
                    // The row is selected before the menu opens so that the menu's actions act on
                    // the row that was clicked.
                    tabela.getSelectionModel().select(row.getIndex());
                    menu.show(row, e.getScreenX(), e.getScreenY());
                }
            });

            return row;
        });
    }

    private void marcarEntradaAgora() {
        Date agora = new Date();
        // Writes the current time in the Datas.dataHoraView format, the text that salvar later
        // passes to OrdemServicoService.datasSql.
        String datahora = Datas.dataHoraView(agora);
        txEntrada.setText(datahora);
    }

    private void marcarSaidaAgora() {
        Date agora = new Date();
        String datahora = Datas.dataHoraView(agora);
        txSaida.setText(datahora);
    }

    private void termo() {
        // Opens the terms window. Nothing is read back from it.
        JanelaAuxiliar janelaAuxiliar = new JanelaAuxiliar(stage);
        try {
            janelaAuxiliar.showComEscalaDaOrigem(
                    "Novo termo",
                    "/fxml/cadastro/ordemServico/termo.fxml"
            );
        } catch (Exception e) {
            Alerta.mostrarAlerta(stage, e.getMessage());
        }
    }

    private void imprimirOS() {
        // Saves first so that the printed XML reflects what is stored. When the save fails,
        // nothing is printed.
        if (!salvar()) {
            return;
        }

        // Stops the print when the save finished without an order id.
        if (idOS == null) {
            Alerta.mostrarAlerta(stage, "Erro", "OS ainda não foi salva.");
            return;
        }

        if (txCliente.getText() == null || txCliente.getText().isBlank()) {
            Alerta.mostrarAlerta(stage, "Erro", "Cliente não informado.");
            return;
        }

        try {
            // Rebuilds the XML after the save. FuncaoOS.imprimirOS receives null as its first
            // argument, and the message appears only when it reports a generated PDF.
            xml = criarXML();
            boolean pdfGerado = new FuncaoOS().imprimirOS(null, xml);
            if (pdfGerado) {
                Alerta.mostrarInfo(stage, "Arquivo PDF gerado");
            }
        } catch (Exception e) {
            e.printStackTrace();
            Alerta.mostrarAlerta(stage, "Erro ao imprimir OS", e.getMessage());
        }
    }

    private void fazerPagamento() {
        try {
            // Payment requires an open cash register.
            if (!CadastroContext.caixaAberto()) {
                Alerta.mostrarAlerta(stage, "Atenção",
                        "Caixa fechado. Faça a abertura do caixa na tela principal.");
                return;
            }

            // Saves first so that idOS exists and the stored amounts match the screen before
            // payment.
            if (!salvar()) {
                return;
            }

            JanelaAuxiliar janelaAuxiliar = new JanelaAuxiliar(stage);
            PagarOsController controller = janelaAuxiliar.showComEscalaDaOrigem(
                    "Pagamento da OS",
                    "/fxml/cadastro/ordemServico/pagarOs.fxml",
                    c -> c.configurar(valorTela(txValorTotal), idOS, valorTela(txValorPedidoVinculado),
                            idCliente == null ? "" : String.valueOf(idCliente), idsPedidosVinculados())
            );

            // Payment is completed only when the window reports a confirmed receipt. Closing it
            // otherwise leaves the order unchanged.
            if (controller != null && controller.isRecebimentoConfirmado()) {
                finalizarPagamento(controller.getEstado());
            }
        } catch (Exception e) {
            e.printStackTrace();
            Alerta.mostrarAlerta(stage, "Erro", e.getMessage());
        }
    }

    private void finalizarPagamento(PagarOsEstado estado) {
        // Without a payment state or a saved order id there is nothing to complete.
        if (estado == null || idOS == null) {
            return;
        }

        // The amounts are copied before criarXML runs, so that the final XML includes the payment
        // breakdown.
        sincronizarPagamento(estado);

        try {
            ArrayList<PedidoOsRateio> pedidos = new ArrayList<>();
            for (PedidoOSObjeto pedido : listaPedidos) {
                // Each linked order goes to the payment split with its own net total and a zero
                // third amount.
                pedidos.add(new PedidoOsRateio(pedido.getId(), zeroSeNulo(pedido.getValor()), BigDecimal.ZERO));
            }

            PagarOsService pagamentoService = new PagarOsService();
            ClienteCredito clientePagamento = pagamentoService.carregarCliente(
                    idCliente == null ? "" : String.valueOf(idCliente));
            // The service completes the payment with the state, the customer, the per-order split,
            // the current employee id and a freshly built XML.
            pagamentoService.finalizarPagamento(estado, clientePagamento, pedidos,
                    SessaoAplicacao.idFunc, criarXML());

            // The screen is locked only after the service succeeds. A failure shows an alert and
            // leaves the order editable.
            desativarPG();
        } catch (Exception e) {
            e.printStackTrace();
            Alerta.mostrarAlerta(stage, "Erro ao finalizar OS", e.getMessage());
        }
    }

    private BigDecimal valorTela(TextField campo) {
        // A missing field is passed on as null text for OrdemServicoService.valorTela to handle.
        return OrdemServicoService.valorTela(campo == null ? null : campo.getText());
    }

    private BigDecimal zeroSeNulo(BigDecimal valor) {
        return valor == null ? BigDecimal.ZERO : valor;
    }

    private String cpfSomenteNumeros(String cpf) {
        // Null becomes empty through OrdemServicoService.texto, then dots, hyphens and slashes are
        // removed, so "12.345.678/0001-90" becomes "12345678000190".
        return OrdemServicoService.texto(cpf)
                .replace(".", "")
                .replace("-", "")
                .replace("/", "")
                .trim();
    }

    // duplica aspas simples para uso seguro dentro de literais SQL
    private String escaparSql(String valor) {
        // Example: O'NEIL becomes O''NEIL. The value must not be null, and the callers here always
        // pass trimmed field text.
        return valor.replace("'", "''");
    }

    private String idsPedidosVinculados() {
        // Skips blank ids and puts commas only between ids, so orders 12 and 15 give "12,15" with
        // no trailing comma, unlike the idpedidos column.
        StringBuilder ids = new StringBuilder();
        for (PedidoOSObjeto pedido : listaPedidos) {
            if (pedido.getId() == null || pedido.getId().isBlank()) {
                continue;
            }
            if (ids.length() > 0) {
                ids.append(',');
            }
            ids.append(pedido.getId());
        }
        return ids.toString();
    }
    
    private void sincronizarPagamento(PagarOsEstado estado) {
        // Copies the amounts from the payment state into the fields that criarXML prints.
        if (estado == null) return;

        dinheiro = estado.getDinheiroReal();
        cartaoDebito = estado.getCartao();
        cheque = estado.getBanco();
        pospago = estado.getPospago();
        valorLiquido = estado.getValorLiquidoOs();
        desconto = estado.getDesconto();
    }
}
