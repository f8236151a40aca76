/*
 * Drives a JavaFX screen that lists cash closings for a date range and operator, then shows one
 * closing's printed text and its breakdown windows. Every read goes through ConsultasLocais.exigir
 * with a query key and a parameter record from ConsultasFechamento. initialize builds the table,
 * wires the handlers, fills the operator box, sets default dates, runs the first listing and shows
 * the main panel. Opening a row with detalhe() loads its totals into shared fields and renders its
 * XML into the list view. The total, cash and withdrawal breakdowns read those fields, so they
 * reflect the last closing opened. Each breakdown builds LinhaTabela rows and hands them to
 * mostrarJanelaDetalhes.
 */
package relatorio.fechamentocaixa.controller;

import norvotor.ui.metodos.Datas;
import norvotor.ui.util.Alerta;
import norvotor.ui.util.FormatGeral;
import norvotor.ui.util.JanelaAuxiliar;

import consultas.execucao.ConsultasLocais;

import impressao.caixa.LeituraXMLFechamentoCX;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;
import java.util.List;
import java.util.function.Predicate;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.DatePicker;
import javafx.scene.control.ListView;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.stage.Stage;

import relatorio.RelatorioContext;
import relatorio.consulta.ConsultasFechamento;
import relatorio.fechamentocaixa.detalhe.controller.RelatorioController;
import relatorio.fechamentocaixa.detalhe.model.LinhaTabela;
import relatorio.fechamentocaixa.model.RelatorioFechamentoCxDetalheObjeto;
import relatorio.fechamentocaixa.model.RelatorioFechamentoCxObjeto;
import relatorio.fechamentocaixa.model.RelatorioFechamentoCxPedidoObjeto;

public class RelatorioFechamentoCxController{
    
    @FXML
    private ComboBox<String> txFuncionario;
    
    @FXML
    private DatePicker txAno1;
    
    @FXML
    private DatePicker txAno2;
    
    @FXML
    private Button jButton1;
    
    @FXML
    private AnchorPane jPanel3;
    
    @FXML
    private AnchorPane jPanel4;
    
    /**
     * Text view of the opened closing, backed by modelTexto.
     */
    @FXML
    private ListView<String> tabela;
    
    @FXML
    private Button jButton4;
    
    @FXML
    private Button jButton5;
    
    @FXML
    private Button jButton6;
    
    @FXML
    private Button jButton7;
    
    @FXML
    private Button jButton8;
    
    @FXML
    private Button jButton3;
    
    @FXML
    private Button jButton9;
    
    @FXML
    private Button jButton10;
    
    @FXML
    private Button jButton13;
    
    @FXML
    private Button jButton14;
    
    @FXML
    private Button jButton15;
    
    @FXML
    private Button jButton16;
    
    /**
     * Id of the closing last opened by detalhe(); the breakdown methods read their own local id
     * from the current selection instead.
     */
    private int idfechamento;
    
    /**
     * Null until the first detalhe() succeeds, which is what detalheTotalCaixa checks before using
     * it.
     */
    private BigDecimal faturamento;
    
    /**
     * Withdrawal amount taken from getRetiradaSuper; the cash and total views show it negated,
     * detalheSangria shows it as stored.
     */
    private BigDecimal sangria;
    
    /**
     * Set to zero when the detail has no value, so it is never null after detalhe() gets past the
     * query.
     */
    private BigDecimal recPospago;
    
    private BigDecimal troco;
    
    private final DecimalFormat formatoDuasCasas = new DecimalFormat("R$ 0.00");
    
    /**
     * Lines shown in the list view; cleared at each detalhe() so the text of one closing never
     * mixes with another's.
     */
    private ObservableList<String> modelTexto = FXCollections.observableArrayList();
    
    @FXML
    private TableView<RelatorioFechamentoCxObjeto> tabela1;
    
    /**
     * Owner window for alerts and detail windows; stays null until the runLater task in initialize
     * has run.
     */
    private Stage stage;
    
    /**
     * Fetches the order rows of a closing filtered by a numeric status code. Every breakdown calls
     * it, and each call is a separate query.
     */
    private List<RelatorioFechamentoCxPedidoObjeto> pedidosStatus(int status, int fechamento) {
        return ConsultasLocais.exigir(
                ConsultasFechamento.PedidosStatus.CHAVE,
                new ConsultasFechamento.StatusFechamento(status, fechamento)
        ).itens();
    }
    
    /**
     * Looks up the card index for a card id. The result may be null, and every caller checks for
     * null before comparing. It is called once per order row, so a breakdown over n rows runs n
     * lookups.
     */
    private Integer indiceCartao(int id) {
        return ConsultasLocais.exigir(
                ConsultasFechamento.IndiceCartao.CHAVE,
                new ConsultasFechamento.IdCartao(id)
        ).valor();
    }
    
    @FXML
    protected void initialize() {
        // Deferred because the table is not yet attached to a scene while initialize runs;
        // getScene() would return null here.
        Platform.runLater(() -> stage = (Stage) tabela1.getScene().getWindow());
        inicializarTabela();
        inicializarIcones();
        iniciarEventos();
        carregarFuncionario();
        inicializarDatasPadrao();
        configurarMenuTabela();
        gerarRelatorio();
        painelPrincipal();
    }
    
    /**
     * Shows the listing panel and hides the detail one; setManaged(false) also takes the hidden
     * pane out of layout so it leaves no empty space.
     */
    private void painelPrincipal() {
        jPanel3.setVisible(true);
        jPanel3.setManaged(true);
        jPanel4.setVisible(false);
        jPanel4.setManaged(false);
    }
    
    /**
     * Reverse of painelPrincipal: the detail panel takes the space and the listing is removed from
     * layout.
     */
    private void painelSegundario() {
        jPanel3.setVisible(false);
        jPanel3.setManaged(false);
        jPanel4.setVisible(true);
        jPanel4.setManaged(true);
    }
    
    /**
     * Rebuilds the columns from scratch, so a second call does not duplicate them. Each
     * PropertyValueFactory name must match a property or getter of RelatorioFechamentoCxObjeto;
     * for example, "respFechCx" reads getRespFechCx(). A mismatch leaves that column blank instead
     * of failing.
     */
    private void inicializarTabela() {
        
        tabela1.getColumns().clear();
        
        TableColumn<RelatorioFechamentoCxObjeto, Integer> colId =
                new TableColumn<>("ID");
        
        TableColumn<RelatorioFechamentoCxObjeto, String> colStatus =
                new TableColumn<>("Status");
        
        TableColumn<RelatorioFechamentoCxObjeto, LocalDateTime> colAbertura =
                new TableColumn<>("Abertura");
        
        TableColumn<RelatorioFechamentoCxObjeto, LocalDateTime> colFechamento =
                new TableColumn<>("Fechamento");
        
        TableColumn<RelatorioFechamentoCxObjeto, String> colOperador =
                new TableColumn<>("Operador Caixa");
        
        TableColumn<RelatorioFechamentoCxObjeto, String> colRespFechamento =
                new TableColumn<>("Resp fechamento Caixa");
        
        TableColumn<RelatorioFechamentoCxObjeto, String> colOcorrencia =
                new TableColumn<>("Ocorrência");
        
        colId.setCellValueFactory(
                new PropertyValueFactory<>("id")
        );
        
        colStatus.setCellValueFactory(
                new PropertyValueFactory<>("status")
        );
        
        colAbertura.setCellValueFactory(
                new PropertyValueFactory<>("dtAbertura")
        );
        
        colFechamento.setCellValueFactory(
                new PropertyValueFactory<>("dtFechamento")
        );
        
        colOperador.setCellValueFactory(
                new PropertyValueFactory<>("operadorCaixa")
        );
        
        colRespFechamento.setCellValueFactory(
                new PropertyValueFactory<>("respFechCx")
        );
        
        colOcorrencia.setCellValueFactory(
                new PropertyValueFactory<>("ocorrencia")
        );
        
        colId.setPrefWidth(60);
        colStatus.setPrefWidth(150);
        colAbertura.setPrefWidth(220);
        colFechamento.setPrefWidth(220);
        colOperador.setPrefWidth(250);
        colRespFechamento.setPrefWidth(250);
        colOcorrencia.setPrefWidth(350);
        
        tabela1.getColumns().addAll(
                colId,
                colStatus,
                colAbertura,
                colFechamento,
                colOperador,
                colRespFechamento,
                colOcorrencia
        );
        
        // The two date columns hold LocalDateTime values and are rendered through the shared
        // FormatGeral column format.
        FormatGeral.formatoColLocalDateTime(colAbertura);
        FormatGeral.formatoColLocalDateTime(colFechamento);
    }
    
    private void inicializarIcones() {
    }
    
    /**
     * Clears first so a failed query leaves an empty table, not the previous period's rows. The
     * alert owner is resolved from the scene, because on the first call from initialize neither
     * the scene nor the stage field is set; in that case null is passed as owner.
     */
    private void gerarRelatorio() {
        tabela1.getItems().clear();
        
        try {
            carregar();
        }
        catch (Exception e) {
            tabela1.getItems().clear(); Alerta.mostrarAlerta(tabela1.getScene() == null
                                    ? null : tabela1.getScene().getWindow(), e.getMessage());
        }
    }
    
    private void carregar()
            throws Exception{
        
        Date data1 = Date.from(
                txAno1.getValue()
                        .atStartOfDay(
                                ZoneId.systemDefault()
                        )
                        .toInstant()
        );
        
        Date data2 = Date.from(
                txAno2.getValue()
                        .atStartOfDay(
                                ZoneId.systemDefault()
                        )
                        .toInstant()
        );
        
        Timestamp inicio = Datas.dataHoraInicial(data1);
        Timestamp fim = Datas.dataHoraFinal(data2);
        
        // Each query item is copied field by field into a table row object, and the mapped list is
        // wrapped in a new ObservableList for the table.
        List<RelatorioFechamentoCxObjeto> listaFechamento = ConsultasLocais.exigir(
                ConsultasFechamento.Listagem.CHAVE,
                new ConsultasFechamento.Periodo(
                        inicio.toLocalDateTime(),
                        fim.toLocalDateTime(), txFuncionario.getValue()
                )
        ).itens().stream().map(i -> {
                    RelatorioFechamentoCxObjeto linha =
                            new RelatorioFechamentoCxObjeto();
                    linha.setId(i.id());
                    linha.setStatus(i.status());
                    linha.setDtAbertura(i.abertura());
                    linha.setDtFechamento(i.fechamento());
                    linha.setOperadorCaixa(i.operador());
                    linha.setRespFechCx(i.responsavel());
                    linha.setOcorrencia(i.ocorrencia());
                    return linha;
                }).toList();
        
        ObservableList<RelatorioFechamentoCxObjeto> listaTabela =
                FXCollections.observableArrayList(listaFechamento);
        
        tabela1.setItems(listaTabela);
    }
    
    private void inicializarDatasPadrao(){
        txAno2.setValue(
                LocalDate.now()
        );
        
        txAno1.setValue(
                LocalDate.now().withDayOfMonth(1)
        );
        
        if(!txFuncionario.getItems().isEmpty()){
            txFuncionario.getSelectionModel().select(0);
        }
    }
    
    private void carregarFuncionario(){
        txFuncionario.getItems().clear();
        txFuncionario.getItems().add("TODOS");
        
        List<String> lista = ConsultasLocais.exigir(
                ConsultasFechamento.Opcoes.CHAVE,
                new ConsultasFechamento.SemParametros()
        ).nomes();
        
        txFuncionario.getItems().addAll(lista);
    }
    
    /**
     * Maps each button to its breakdown; jButton3 returns from the detail panel. The buttons do
     * not check which panel is shown, so each breakdown validates the selection or the loaded
     * fields itself.
     */
    private void iniciarEventos() {
        
        jButton1.setOnAction(e -> gerarRelatorio());
        
        tabela1.setOnMouseClicked((MouseEvent e) -> {
            // Only a double click with a row selected opens the detail; single clicks just change
            // the selection.
            if (e.getClickCount() == 2) {
                if (!tabela1.getSelectionModel().isEmpty()) {
                    detalhe();
                }
            }
        });
        
        jButton3.setOnAction(e -> painelPrincipal());
        
        jButton4.setOnAction(e -> detalheFaturamento());
        
        jButton6.setOnAction(e -> detalheAberturaCaixa());
        
        jButton5.setOnAction(e -> detalheRecPospago());
        
        jButton7.setOnAction(e -> detalheSangria());
        
        jButton8.setOnAction(e -> detalheTotalCaixa());
        
        jButton9.setOnAction(e -> detalhePospago());
        
        jButton10.setOnAction(e ->
                                      detalheTransferenciaBancaria());
        
        jButton13.setOnAction(e -> detalheDinheiro());
        
        jButton14.setOnAction(e -> detalheCartaoDebito());
        
        jButton15.setOnAction(e -> detalheCartaoCredito());
        
        jButton16.setOnAction(e -> detalheCartaoVrVa());
    }
    
    /**
     * Collects status 9 orders whose card index is 50 or 51, labelled REC. Pospago, then status 0
     * orders whose index is above 49, labelled by order. For status 0, isOpcaoCartao passes only
     * payment option 2. So index 52 is included from a status 0 order but not from a status 9
     * order.
     */
    private void detalheCartaoVrVa(){
        try{
            
            RelatorioFechamentoCxObjeto sel =
                    tabela1.getSelectionModel().getSelectedItem();
            
            if(sel == null){
                throw new Exception("Selecione um fechamento.");
            }
            
            ObservableList<LinhaTabela> dados = FXCollections.observableArrayList();
            
            // With usarPedido false and a non-blank description, every row from this call shows
            // REC. Pospago instead of the order number.
            adicionarPedidosCartao(dados, 9, sel.getId(), idx ->
                    idx != null && (idx == 50 || idx == 51), "REC. Pospago", false);
            adicionarPedidosCartao(dados, 0, sel.getId(), idx ->
                    idx != null && idx > 49, null, true);
            
            mostrarJanelaDetalhes(dados, "Cartão VR / VA");
            
        }catch(Exception e){
            Alerta.mostrarAlerta(stage, e.getMessage());
        }
    }
    
    /**
     * Status 0 card rows count when their index is 1 to 12. Status 9 card rows are added in a
     * separate loop that keeps any index other than null, 0, 50 and 51, each labelled Crédito. For
     * example, index 5 passes both checks and index 50 passes neither.
     */
    private void detalheCartaoCredito(){
        try{
            
            RelatorioFechamentoCxObjeto sel = tabela1.getSelectionModel().getSelectedItem();
            
            if(sel == null){
                throw new Exception("Selecione um fechamento.");
            }
            
            ObservableList<LinhaTabela> dados = FXCollections.observableArrayList();
            adicionarPedidosCartao(dados, 0, sel.getId(), idx -> idx != null && idx > 0 &&
                    idx < 13, null, true);
            for(RelatorioFechamentoCxPedidoObjeto p :
                    pedidosStatus(9, sel.getId())){
                if(!isOpcaoCartao(9, p.getIdOpcaoPg())){
                    continue;
                }
                Integer idx = indiceCartao(p.getIdCartaoCredito());
                if(idx == null || idx == 0 || idx == 50 || idx == 51){
                    continue;
                }
                dados.add(new LinhaTabela("Crédito", dataHora(p), p.getValor()));
            }
            
            mostrarJanelaDetalhes(dados, "Cartão Crédito");
            
        }catch(Exception e){
            Alerta.mostrarAlerta(stage, e.getMessage());
        }
    }
    
    /**
     * Debit rows are those whose card index is exactly 0, taken from both status 0 and status 9
     * orders. The status 9 rows are labelled Débito and the status 0 rows by order.
     */
    private void detalheCartaoDebito(){
        try{
            
            RelatorioFechamentoCxObjeto sel = tabela1.getSelectionModel().getSelectedItem();
            
            if(sel == null){
                throw new Exception("Selecione um fechamento.");
            }
            
            ObservableList<LinhaTabela> dados = FXCollections.observableArrayList();
            adicionarPedidosCartao(dados, 0, sel.getId(), idx -> idx != null && idx == 0, null,
                    true);
            for(RelatorioFechamentoCxPedidoObjeto p : pedidosStatus(9, sel.getId())){
                if(!isOpcaoCartao(9, p.getIdOpcaoPg())){
                    continue;
                }
                Integer idx = indiceCartao(p.getIdCartaoCredito());
                if(idx != null && idx == 0){
                    dados.add(new LinhaTabela("Débito", dataHora(p), p.getValor()));
                }
            }
            
            mostrarJanelaDetalhes(dados, "Cartão Débito");
            
        }catch(Exception e){
            Alerta.mostrarAlerta(stage, e.getMessage());
        }
    }
    
    /**
     * Builds the cash view from four sources in turn: status 3 rows labelled Abertura de Caixa,
     * one undated Sangria row, status 0 rows paid with option 1, and status 9 rows with option 1
     * labelled REC. Pospago. The sangria value is the field set by the last detalhe() call, not
     * one read from the selected row.
     */
    private void detalheDinheiro(){
        try{
            
            RelatorioFechamentoCxObjeto sel = tabela1.getSelectionModel().getSelectedItem();
            
            if(sel == null){
                throw new Exception("Selecione um fechamento.");
            }
            
            ObservableList<LinhaTabela> dados = FXCollections.observableArrayList();
            for(RelatorioFechamentoCxPedidoObjeto p : pedidosStatus(3, sel.getId())){
                dados.add(new LinhaTabela("Abertura de Caixa", dataHora(p), p.getValor()));
            }
            // Negated so that a withdrawal of 30 appears as -30 among the other amounts.
            dados.add(new LinhaTabela("Sangria",null,sangria.negate()));
            
            adicionarPedidosOpcao(dados, 0, sel.getId(), "1", null, true);
            for(RelatorioFechamentoCxPedidoObjeto p : pedidosStatus(9, sel.getId())){
                if("1".equals(p.getIdOpcaoPg())){
                    dados.add(new LinhaTabela("REC. Pospago", dataHora(p), p.getValor()));
                }
            }

            mostrarJanelaDetalhes(dados, "Dinheiro");
            
        }catch(Exception e){
            Alerta.mostrarAlerta(stage, e.getMessage());
        }
    }
    
    /**
     * Option 9 rows from status 0 orders, labelled by order, come first, followed by option 9 rows
     * from status 9 orders labelled REC. Pospago. The status 9 list is fetched before the status 0
     * rows are added, but the rows still appear in that order.
     */
    private void detalheTransferenciaBancaria(){
        try{
            
            RelatorioFechamentoCxObjeto sel = tabela1.getSelectionModel().getSelectedItem();
            
            if(sel == null){
                throw new Exception("Selecione um fechamento.");
            }
            
            List<RelatorioFechamentoCxPedidoObjeto> lista = pedidosStatus(9, sel.getId());
            
            ObservableList<LinhaTabela> dados = FXCollections.observableArrayList();
            adicionarPedidosOpcao(dados, 0, sel.getId(), "9", null, true);
            for(RelatorioFechamentoCxPedidoObjeto p : lista){
                if("9".equals(p.getIdOpcaoPg())){
                    dados.add(new LinhaTabela("REC. Pospago", dataHora(p), p.getValor()));
                }
            }
            
            mostrarJanelaDetalhes(dados, "Transferência Bancária");
            
        }catch(Exception e){
            Alerta.mostrarAlerta(stage, e.getMessage());
        }
    }
    
    /**
     * Only status 0 orders with payment option 12, each labelled by OS or order number.
     */
    private void detalhePospago(){
        try{
            
            RelatorioFechamentoCxObjeto sel = tabela1.getSelectionModel().getSelectedItem();
            
            if(sel == null){
                throw new Exception("Selecione um fechamento.");
            }
            
            List<RelatorioFechamentoCxPedidoObjeto> lista = pedidosStatus(0, sel.getId());
            
            ObservableList<LinhaTabela> dados = FXCollections.observableArrayList();
            
            for(RelatorioFechamentoCxPedidoObjeto p : lista){
                if("12".equals(p.getIdOpcaoPg())){
                    dados.add(new LinhaTabela(
                            pedidoExibicao(p),
                            dataHora(p),
                            p.getValor()));
                }
            }
            
            mostrarJanelaDetalhes(dados, "Pospago");
            
        }catch(Exception e){
            Alerta.mostrarAlerta(stage, e.getMessage());
        }
    }
    
    /**
     * Appends rows for orders of the given status whose payment option equals idOpcaoPg exactly as
     * a string, so "01" does not match "1". Because equals is called on the argument, an order
     * with a null option simply does not match.
     */
    private void adicionarPedidosOpcao(ObservableList<LinhaTabela> dados, int status,
                                       int idFechamento, String idOpcaoPg, String descricao,
                                       boolean usarPedido) {
        for (RelatorioFechamentoCxPedidoObjeto pedido : pedidosStatus(status, idFechamento)) {
            if (idOpcaoPg.equals(pedido.getIdOpcaoPg())) {
                dados.add(new LinhaTabela(
                        descricaoPedido(pedido, descricao, usarPedido),
                        dataHora(pedido),
                        pedido.getValor()
                ));
            }
        }
    }
    
    /**
     * Keeps orders that pass isOpcaoCartao for the status, then looks up each card index and lets
     * the predicate decide. The predicate receives null when no index is found, so each predicate
     * passed in checks for null first.
     */
    private void adicionarPedidosCartao(ObservableList<LinhaTabela> dados, int status,
                                        int idFechamento, Predicate<Integer> filtroIndex,
                                        String descricao, boolean usarPedido) {
        for (RelatorioFechamentoCxPedidoObjeto pedido : pedidosStatus(status, idFechamento)) {
            if (!isOpcaoCartao(status, pedido.getIdOpcaoPg())) {
                continue;
            }
            Integer indexCartao = indiceCartao(pedido.getIdCartaoCredito());
            if (filtroIndex.test(indexCartao)) {
                dados.add(new LinhaTabela(
                        descricaoPedido(pedido, descricao, usarPedido),
                        dataHora(pedido),
                        pedido.getValor()
                ));
            }
        }
    }
    
    /**
     * For status 0, only option "2" counts as card; for any other status, options that parse to 2
     * through 8 do. For example, under status 9 "5" gives true and "9" gives false; under status 0
     * "2" gives true and "5" gives false. A null or non-numeric option makes parseInt throw
     * NumberFormatException, which yields false.
     */
    private boolean isOpcaoCartao(int status, String idOpcaoPg) {
        if (status == 0) {
            return "2".equals(idOpcaoPg);
        }
        try {
            int opcao = Integer.parseInt(idOpcaoPg);
            return opcao > 1 && opcao < 9;
        } catch (NumberFormatException e) {
            return false;
        }
    }
    
    /**
     * usarPedido takes precedence over descricao. Without it, a null or blank descricao still
     * falls back to the order label.
     */
    private String descricaoPedido(RelatorioFechamentoCxPedidoObjeto pedido, String descricao,
                                   boolean usarPedido) {
        if (usarPedido) {
            return pedidoExibicao(pedido);
        }
        return descricao == null || descricao.isBlank()
                ? pedidoExibicao(pedido) : descricao;
    }
    
    /**
     * A non-blank OS id takes precedence; for example, idOs 15 gives OS15. Otherwise the order id
     * is used, or an empty string when both are absent.
     */
    private String pedidoExibicao(RelatorioFechamentoCxPedidoObjeto pedido) {
        if (pedido.getIdOs() != null && !pedido.getIdOs().isBlank()) {
            return "OS" + pedido.getIdOs();
        }
        return pedido.getIdPedido() == null ? "" : pedido.getIdPedido();
    }
    
    /**
     * Converts the order's Timestamp to LocalDateTime for the detail table, keeping null as null
     * so undated rows are allowed.
     */
    private LocalDateTime dataHora(RelatorioFechamentoCxPedidoObjeto pedido) {
        return pedido.getDataHora() == null ? null : pedido.getDataHora().toLocalDateTime();
    }
    
    /**
     * Uses only the four fields from the last detalhe() call and does not look at the table
     * selection. For example, faturamento 100, troco 50, recPospago 20 and sangria 30 produce rows
     * of 100, 50, 20 and -30.
     */
    private void detalheTotalCaixa(){
        try{
            
            if(faturamento == null || troco == null || sangria == null || recPospago == null){
                throw new Exception("Detalhe do fechamento não carregado.");
            }
            
            ObservableList<LinhaTabela> dados = FXCollections.observableArrayList();
            dados.add(new LinhaTabela("Faturamento", null, faturamento));
            dados.add(new LinhaTabela("Troco no caixa", null, troco));
            dados.add(new LinhaTabela("Rec. Pospago", null, recPospago));
            dados.add(new LinhaTabela("Sangria", null, sangria.negate()));
            
            mostrarJanelaDetalhes(dados, "Total em Caixa");
            
        }catch(Exception e){
            Alerta.mostrarAlerta(stage, e.getMessage());
        }
    }
    
    /**
     * Shows the withdrawal from the last detalhe() call as a single undated row, with its stored
     * sign rather than negated.
     */
    private void detalheSangria(){
        try{
            
            RelatorioFechamentoCxObjeto selecionado =
                    tabela1.getSelectionModel().getSelectedItem();
            
            if(selecionado == null){
                throw new Exception("Selecione um fechamento.");
            }
            
            if(sangria == null){
                throw new Exception("Valor de sangria não encontrado.");
            }
            
            ObservableList<LinhaTabela> dados = FXCollections.observableArrayList();
            
            LinhaTabela linha = new LinhaTabela(
                    "Sangria",
                    null,
                    sangria
            );
            
            dados.add(linha);
            
            mostrarJanelaDetalhes(dados, "Sangria");
            
        }catch(Exception e){
            Alerta.mostrarAlerta(stage, e.getMessage());
        }
    }
    
    /**
     * Lists every status 9 order of the selected closing, with no payment-option or card filter.
     */
    private void detalheRecPospago(){
        try{
            
            RelatorioFechamentoCxObjeto selecionado =
                    tabela1.getSelectionModel().getSelectedItem();
            
            if(selecionado == null){
                throw new Exception("Selecione um fechamento.");
            }
            
            // Local copy; the idfechamento field set by detalhe() is left untouched.
            int idfechamento = selecionado.getId();
            
            List<RelatorioFechamentoCxPedidoObjeto> lista = pedidosStatus(9, idfechamento);
            
            ObservableList<LinhaTabela> dados = FXCollections.observableArrayList();
            
            for(RelatorioFechamentoCxPedidoObjeto pedido : lista){
                
                LinhaTabela linha = new LinhaTabela(
                        pedidoExibicao(pedido),
                        dataHora(pedido),
                        pedido.getValor());
                
                dados.add(linha);
            }
            
            mostrarJanelaDetalhes(dados, "Rec de pospago");
            
        }catch(Exception e){
            Alerta.mostrarAlerta(stage, e.getMessage());
        }
    }
    
    /**
     * Status 3 orders of the selected closing, each labelled by OS or order number, in a window
     * titled Troco no caixa.
     */
    private void detalheAberturaCaixa(){
        try{
            
            RelatorioFechamentoCxObjeto selecionado =
                    tabela1.getSelectionModel().getSelectedItem();
            
            if(selecionado == null){
                throw new Exception("Selecione um fechamento.");
            }
            
            int idfechamento = selecionado.getId();
            
            List<RelatorioFechamentoCxPedidoObjeto> lista = pedidosStatus(3, idfechamento);
            
            ObservableList<LinhaTabela> dados = FXCollections.observableArrayList();
            
            for(RelatorioFechamentoCxPedidoObjeto pedido : lista){
                
                LinhaTabela linha = new LinhaTabela(
                        pedidoExibicao(pedido),
                        dataHora(pedido),
                        pedido.getValor());
                
                dados.add(linha);
            }
            
            mostrarJanelaDetalhes(dados, "Troco no caixa");
            
        }catch(Exception e){
            Alerta.mostrarAlerta(stage, e.getMessage());
        }
    }
    
    /**
     * Both items repeat the selection check because the menu can also be opened while no row is
     * selected.
     */
    private void configurarMenuTabela(){
        MenuItem itemDetalhe = new MenuItem("Detalhe");
        MenuItem itemImprimir = new MenuItem("Imprimir");
        ContextMenu menu = new ContextMenu(itemDetalhe, itemImprimir);
        itemDetalhe.setOnAction(e -> {
            if (!tabela1.getSelectionModel().isEmpty()) {
                detalhe();
            }
        });
        itemImprimir.setOnAction(e -> {
            if (!tabela1.getSelectionModel().isEmpty()) {
                imprimir();
            }
        });

        tabela1.setContextMenu(menu);
    }
    
    /**
     * Loads the selected closing's detail, stores its totals in the shared fields, renders its XML
     * as text lines and then switches to the detail panel. Failures are only printed, so the view
     * stays on the listing. If rendering fails, the amounts have already been updated even though
     * the panel did not switch.
     */
    private void detalhe(){
        
        RelatorioFechamentoCxObjeto selecionado =
                tabela1.getSelectionModel().getSelectedItem();
        
        if(selecionado == null) return;
        
        // Cleared before the query so a failed load shows an empty text list, not the previous
        // closing's text.
        modelTexto.clear();
        tabela.setItems(modelTexto);
        
        try{
            
            idfechamento = selecionado.getId();
            
            RelatorioFechamentoCxDetalheObjeto fechamento = ConsultasLocais.exigir(
                    ConsultasFechamento.Detalhe.CHAVE,
                    new ConsultasFechamento.IdFechamento(idfechamento)
            ).dados();
            
            faturamento = fechamento.getFaturamento();
            troco = fechamento.getTrocoNoCaixa();
            sangria = fechamento.getRetiradaSuper();
            if(fechamento.getRecPosPago() != null){
                recPospago = fechamento.getRecPosPago();
            } else {
                recPospago = BigDecimal.ZERO;
            }
            
            String status = selecionado.getStatus();
            
            // The reader calls back into imprimir and imprimirJustificado while it works through
            // the XML; this subclass routes both into modelTexto through the padding helpers
            // below.
            LeituraXMLFechamentoCX leitura =
                    new LeituraXMLFechamentoCX(){
                        
                        @Override
                        public void imprimir(
                                String texto){
                            RelatorioFechamentoCxController.this.imprimirR(texto);
                        }
                        
                        @Override
                        public void imprimirJustificado(
                                String t1,
                                String t2){
                            RelatorioFechamentoCxController.this.imprimirJustificadoR(t1, t2);
                        }
                    };
            
            // Three blank lines lead the rendered text.
            imprimirR(" ");
            imprimirR(" ");
            imprimirR(" ");
            
            // The flag given to the reader is false only for closings whose status is SANGRIA.
            leitura.imprimirXML(
                    !status.equals("SANGRIA"),
                    fechamento.getXml());
            
            painelSegundario();
            
        }catch(Exception e){
            e.printStackTrace();
        }
    }
    
    /**
     * Fetches the detail again instead of reusing the shared fields, so printing works without
     * opening the detail panel. The title appends the id; for example, id 42 gives FECHAMENTO
     * CAIXA N.42, or SANGRIA N.42 for status SANGRIA. The equals is called on the literal, so a
     * null status counts as a regular closing.
     */
    private void imprimir(){
        
        RelatorioFechamentoCxObjeto selecionado =
                tabela1.getSelectionModel().getSelectedItem();
        
        if(selecionado == null) return;
        
        try{
            
            RelatorioFechamentoCxDetalheObjeto fechamento = ConsultasLocais.exigir(
                    ConsultasFechamento.Detalhe.CHAVE,
                    new ConsultasFechamento.IdFechamento(selecionado.getId())
            ).dados();
            
            boolean fechamentoCaixa = !"SANGRIA".equals(selecionado.getStatus());
            String titulo = (fechamentoCaixa
                    ? "FECHAMENTO CAIXA N." : "SANGRIA N.") + selecionado.getId();
            
            // This local stage shadows the field and is read from the table's scene at the time of
            // the call.
            Stage stage = (Stage) tabela1.getScene().getWindow();
            RelatorioContext.imprimirFechamento(stage, null, fechamento.getXml(),
                    titulo, fechamentoCaixa);
            
        }catch(Exception e){
            e.printStackTrace();
            Alerta.mostrarAlerta(tabela1.getScene().getWindow(), e.getMessage());
        }
    }
    
    /**
     * Fits the text to exactly 40 characters by padding with spaces and cutting, then indents it
     * by 15. For example, TOTAL becomes 15 spaces, TOTAL and 35 spaces, 55 characters in all; text
     * longer than 40 loses its tail. A null text becomes the word null through string
     * concatenation.
     */
    private void imprimirR(String texto){
        texto = texto + "                                        ";
        texto = texto.substring(0,40);
        modelTexto.add("               " + texto);
    }
    
    /**
     * The left column is t1 padded or cut to 22 characters. The right column is t2, right-aligned
     * in 20 characters by prepending spaces and keeping the last 20. For example, t1 Dinheiro and
     * t2 10,00 give Dinheiro plus 14 spaces, then 15 spaces and 10,00, after the 15-space indent.
     * A t2 longer than 20 keeps only its rightmost 20 characters.
     */
    private void imprimirJustificadoR(String t1,String t2){
        t1 = (t1 + "                      ")
                .substring(0,22);
        
        t2 = "                    " + t2;
        t2 = t2.substring(t2.length()-20);
        
        modelTexto.add("               " + t1 + t2);
    }
    
    /**
     * Uses the SomaPedidos query instead of pedidosStatus and shows each order's summed value. The
     * label is String.valueOf of the order id, so a null id shows as the text null.
     */
    private void detalheFaturamento(){
        try{
            
            RelatorioFechamentoCxObjeto selecionado =
                    tabela1.getSelectionModel().getSelectedItem();
            
            if(selecionado == null){
                throw new Exception("Selecione um fechamento.");
            }
            
            int idfechamento = selecionado.getId();
            
            List<RelatorioFechamentoCxPedidoObjeto> lista = ConsultasLocais.exigir(
                    ConsultasFechamento.SomaPedidos.CHAVE,
                    new ConsultasFechamento.IdFechamento(idfechamento)
            ).itens();
            
            ObservableList<LinhaTabela> dados = FXCollections.observableArrayList();
            
            for(RelatorioFechamentoCxPedidoObjeto pedido : lista){
                
                LinhaTabela linha = new LinhaTabela(
                        String.valueOf(pedido.getIdPedido()),
                        dataHora(pedido),
                        pedido.getSomaValor());
                
                dados.add(linha);
            }
            
            mostrarJanelaDetalhes(dados,"Faturamento");
            
        }catch(Exception e){
            Alerta.mostrarAlerta(stage,e.getMessage());
        }
    }
    
    /**
     * Every breakdown ends here, so an empty result always produces the message instead of an
     * empty window. The lambda hands the rows to the RelatorioController of the pedidoFechamento
     * view.
     */
    private void mostrarJanelaDetalhes(ObservableList<LinhaTabela> dados, String titulo){
        try{
            
            if(dados.isEmpty()){
                throw new Exception("Não há registros para exibir.");
            }
            
            JanelaAuxiliar janelaAuxiliar = new JanelaAuxiliar(stage);
            
                    janelaAuxiliar.show(
                            titulo,
                            "/fxml/fechamentoCaixa/pedidoFechamento.fxml",
                            (RelatorioController c) -> c.setDados(dados)
                    );
            
        }catch(Exception e){
            Alerta.mostrarAlerta(stage, e.getMessage());
        }
    }
}
