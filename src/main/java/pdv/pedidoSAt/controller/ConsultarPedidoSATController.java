/*
 * Lists recent fiscal coupon records from tbl_consultapedido in a JavaFX table and runs actions on
 * the selected row: reprinting, cancelling, opening a PDF, e-mailing and queueing a transfer.
 * initialize builds the columns, loads rows into the shared lista, then wires a live text filter
 * and a context menu. The stage field is set only once the table joins a scene, which is also when
 * the keyboard shortcuts are installed. Every row action reads the table's current selection, and
 * most refuse any row whose status text is not "Cupom emitido". Cancellation takes a protocol
 * number from the recibo column or the stored XML, calls the NFC-e cancel service and, on success,
 * reverses stock in the same database transaction before reloading.
 */
package pdv.pedidoSAt.controller;

import norvotor.ui.metodos.FormatGeral;
import norvotor.ui.util.Alerta;

import conexao.ConexaoBD;

import core.model.SessaoAplicacao;
import core.model.TipoPermissao;
import core.permissao.Modulos;
import core.permissao.Permissao;
import core.lorlanex.PoliticaCancelamentoLorlanex;

import impressao.model.AlvoImpressao;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.Scene;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.stage.Stage;

import operacional.MetodosEstornoPDV;
import operacional.entrega.service.CancelamentoPedidoEntrega;

import pdv.PdvContext;
import pdv.welvivio.service.TransferenciaPedidoOutboxService;
import pdv.pedido.service.PedidoPdvImpressaoService;
import pdv.pedidoSAt.model.PedidoSAT;
import pdv.util.ConfirmacaoCancelamentoPedido;

public class ConsultarPedidoSATController {

    /**
     * Captures a 15 to 17 digit protocol number inside an nProt element, allowing an optional
     * namespace prefix such as ns2:nProt and whitespace around the digits; group 1 holds the
     * number.
     */
    private static final java.util.regex.Pattern PROTOCOLO_NFE_PATTERN =
            java.util.regex.Pattern.compile("<(?:\\w+:)?nProt>\\s*([0-9]{15,17})\\s*</(?:\\w+:)?nProt>");
    /**
     * Same element when the XML is stored entity-escaped, as in &lt;nProt&gt;. This is tried only
     * after the plain form finds nothing.
     */
    private static final java.util.regex.Pattern PROTOCOLO_NFE_ESCAPADO_PATTERN =
            java.util.regex.Pattern.compile("&lt;(?:\\w+:)?nProt&gt;\\s*([0-9]{15,17})\\s*&lt;/(?:\\w+:)?nProt&gt;");

    @FXML private Label lblFiltro;
    @FXML private TextField txFiltro;
    @FXML private Label lblBtDireito;

    @FXML private TableView<PedidoSAT> jTabela;
    @FXML private Label lblRegistros;
    @FXML private Label lblAtalhos;
    /**
     * Assigned by the scene listener in initialize, so it stays null until the table is placed in
     * a window.
     */
    private Stage stage;
    /**
     * Master list of every loaded row; the filter builds separate lists from it, so narrowing the
     * view never removes rows from here.
     */
    private ObservableList<PedidoSAT> lista = FXCollections.observableArrayList();
    /**
     * Row cap appended to the query as its LIMIT; the F1 prompt in mais changes it for the life of
     * this controller.
     */
    private int quantidade = 250;
    private final PedidoPdvImpressaoService service = new PedidoPdvImpressaoService();
    private final TransferenciaPedidoOutboxService transferenciaOutboxService = new TransferenciaPedidoOutboxService();

    @FXML
    public void initialize() {

        // A fixed row height lets the table skip measuring each row's content.
        jTabela.setFixedCellSize(24.0);

        // The scene and window do not exist yet while initialize runs, so the stage and the
        // shortcuts are captured when the table is attached to a scene.
        jTabela.sceneProperty().addListener((obs, oldScene, newScene) -> {
            if (newScene != null) {
                stage = (Stage) newScene.getWindow();
                configurarAtalhos(newScene);
            }
        });

        // Garante que a tabela está pronta
        inicializarTabela();

        // Loading before configurarFiltro means the filter listener, which fires only on later
        // text changes, always starts from a filled master list.
        carregarTabela();

        configurarFiltro();

        configurarMenuContexto();
    }

    //MENU POP-UP
    private void configurarMenuContexto() {

        ContextMenu menu = new ContextMenu();

        // Seleção ao botão direito
        configurarSelecaoComBotaoDireito();

        MenuItem imprimir = new MenuItem("Imprimir Cupom");
        imprimir.setOnAction(e -> verificarPermImpressao());

        MenuItem cancelar = new MenuItem("Cancelar Cupom");
        cancelar.setOnAction(e -> cancelar());

        MenuItem pdf = new MenuItem("Abrir PDF");
        pdf.setOnAction(e -> abrirPdf());

        MenuItem email = new MenuItem("Enviar por e-mail");
        email.setOnAction(e -> enviarEmail());

        MenuItem multiloja = new MenuItem("Impressão Welvivio");

        // The item is hidden unless the module check passes, and no shortcut calls transferir, so
        // the transfer is otherwise unreachable.
        multiloja.setVisible(deveExibirMultiloja());

        multiloja.setOnAction(e -> transferir());

        menu.getItems().addAll(
                imprimir,
                cancelar,
                pdf,
                email,
                multiloja
        );

        jTabela.setContextMenu(menu);
    }

    private void configurarAtalhos(Scene scene) {

        // Registered on the whole scene rather than on the table, so the keys apply to the window;
        // each matched key is consumed after its action runs.
        scene.addEventHandler(KeyEvent.KEY_PRESSED, event -> {

            if (event.getCode() == KeyCode.ESCAPE) {
                fechar();
                event.consume();
            }
            if (event.getCode() == KeyCode.F1) {
                mais();
                event.consume();
            }
            if (event.getCode() == KeyCode.F5) {
                verificarPermImpressao();
                event.consume();
            }
            if (event.getCode() == KeyCode.F6) {
                cancelar();
                event.consume();
            }
        });
    }

    /**
     * Users holding the reprint permission print directly; others go through
     * PdvContext.solicitarPermissao, and a null id there means no authorization was given, so
     * nothing prints.
     */
    private void verificarPermImpressao() {

        if (Permissao.isPermImprimirSegViaCupom()) {
            imprimir();
            return;
        }

        try {

            Integer idResponsavel =
                    PdvContext.solicitarPermissao(
                            stage,
                            TipoPermissao.IMPRIMIR_SEGUNDA_VIA_CUPOM,
                            "Permissao"
                    );

            if (idResponsavel != null) {
                imprimir();
            }

        } catch (Exception e) {
            // A failure while asking for authorization is only printed to the console; the user
            // sees no message.
            e.printStackTrace();
        }
    }

    private void imprimir() {

        // Acts on the current selection; with no row selected the method silently does nothing.
        PedidoSAT pedido = jTabela.getSelectionModel().getSelectedItem();

        if (pedido == null) {
            return;
        }

        try {
            // Only rows whose status text is exactly "Cupom emitido" may be reprinted, so
            // cancelled, rejected and "Emitido Contigência" rows are refused.
            if (!statusPermiteCupom(pedido.getStatus())) {
                Alerta.mostrarAlerta(stage,"Status inválido para impressão.");
                return;
            }
            // Prints from the stored arquivo text (xmlString), not from the xml column, which
            // cancelarCupom passes on as the access key.
            service.imprimir(
                    stage,
                    pedido.getNumeroPedido(),
                    pedido.getXmlString(),
                    AlvoImpressao.CUPOM_FISCAL,
                    tituloSegundaViaCupom(pedido.getNumeroPedido())
            );
            // The window closes only after a successful print; on an exception it stays open and
            // shows the message.
            fechar();
        } catch (Exception e) {
            Alerta.mostrarAlerta(stage,e.getMessage());
        }
    }

    private void mais() {

        // The current cap is offered as the default text; a null reply means the prompt was
        // dismissed and nothing changes.
        String retorno = Alerta.pedirTexto(
                stage,
                "Quantidade de Registros",
                null,
                "Informe a quantidade de registros:",
                String.valueOf(quantidade)
        );

        if (retorno != null) {
            try {
                // Input such as "abc" leaves quantidade untouched and shows an alert; a valid
                // number reloads the table at once with the new cap.
                quantidade = Integer.parseInt(retorno);
                carregarTabela();
            } catch (NumberFormatException e) {
                Alerta.mostrarAlerta(stage,"Informe apenas números.");
            }
        }
    }

    private void carregarTabela() {

        // Cleared first so rows from an earlier load are never kept alongside the new ones.
        lista.clear();

        int linha = 0;

        try (ConexaoBD cx = new ConexaoBD()) {

            // Newest first, capped at quantidade. The ORDER BY qualifies salvo with the table name
            // so it sorts on the stored column rather than on the formatted text alias that shares
            // its name.
            cx.codSQLExepion("SELECT status, serie, pedido, nota, valornota,\n" +
                    "       TO_CHAR(salvo, 'DD/MM/YYYY HH24:MI') AS salvo,\n" +
                    "       xml, recibo, arquivo\n" +
                    "FROM tbl_consultapedido\n" +
                    "ORDER BY tbl_consultapedido.salvo DESC\n" +
                    "LIMIT " + quantidade);

            while (cx.rs.next()) {

                String statusTexto;

                // Maps the numeric status to the display text the rest of the class compares
                // against; any code not listed becomes an empty string, which statusPermiteCupom
                // rejects.
                switch (cx.rs.getInt("status")) {

                    case 0: statusTexto = "Cupom cancelado"; break;
                    case 1: statusTexto = "Cupom emitido"; break;
                    case 3: statusTexto = "Em Processamento"; break;
                    case 4: statusTexto = "Duplicidade"; break;
                    case 5: statusTexto = "Inutilizado"; break;
                    case 6: statusTexto = "Rejeitado"; break;
                    case 7: statusTexto = "Emitido Contigência"; break;
                    default: statusTexto = ""; break;
                }

                PedidoSAT pedido = new PedidoSAT();

                pedido.setNumeroPedido(cx.rs.getInt("pedido"));
                // For example nota "1234" with serie "1" is shown as "1234S1".
                pedido.setNumeroNota(formatarNumeroNota(
                        cx.rs.getString("nota"),
                        cx.rs.getString("serie")));
                pedido.setEmissao(cx.rs.getString("salvo"));

                BigDecimal valor = cx.rs.getBigDecimal("valornota");

                pedido.setValor(
                        FormatGeral.formatDinheiro().format(valor)
                );

                pedido.setStatus(statusTexto);
                pedido.setXml(cx.rs.getString("xml"));
                pedido.setRecibo(cx.rs.getString("recibo"));
                // arquivo holds the stored document later used for printing, PDF, e-mail and the
                // protocol fallback.
                pedido.setXmlString(cx.rs.getString("arquivo"));

                lista.add(pedido);
                linha++;
            }

            // Points the table back at the full list, discarding any filtered view, although the
            // filter text stays in the field.
            jTabela.setItems(lista);
            lblRegistros.setText(linha + " Registros");

        } catch (Exception e) {
            // Errors are only printed: no alert is shown and the record count label is not
            // updated.
            e.printStackTrace();
        }
    }

    private void inicializarTabela() {

        // Columns are built here in code, replacing any declared in the FXML.
        jTabela.getColumns().clear();

        TableColumn<PedidoSAT, Integer> colNumeroPedido = new TableColumn<>("Número Pedido");
        TableColumn<PedidoSAT, String> colNumeroNota = new TableColumn<>("Número Nota");
        TableColumn<PedidoSAT, String> colEmissao = new TableColumn<>("Emissão");
        TableColumn<PedidoSAT, String> colValor = new TableColumn<>("Valor");
        TableColumn<PedidoSAT, String> colStatus = new TableColumn<>("Status");
        TableColumn<PedidoSAT, String> colXML = new TableColumn<>("XML");
        TableColumn<PedidoSAT, String> colRec = new TableColumn<>("rRec");
        TableColumn<PedidoSAT, String> colXmlString = new TableColumn<>("xmlString");

        // PropertyValueFactory looks up each named property or getter on PedidoSAT by reflection,
        // so these strings must match its property names.
        colNumeroPedido.setCellValueFactory(new PropertyValueFactory<>("numeroPedido"));
        colNumeroNota.setCellValueFactory(new PropertyValueFactory<>("numeroNota"));
        colEmissao.setCellValueFactory(new PropertyValueFactory<>("emissao"));
        colValor.setCellValueFactory(new PropertyValueFactory<>("valor"));
        colStatus.setCellValueFactory(new PropertyValueFactory<>("status"));
        colXML.setCellValueFactory(new PropertyValueFactory<>("xml"));
        colRec.setCellValueFactory(new PropertyValueFactory<>("recibo"));
        colXmlString.setCellValueFactory(new PropertyValueFactory<>("xmlString"));

        colNumeroPedido.setPrefWidth(120);
        colNumeroNota.setPrefWidth(120);
        colEmissao.setPrefWidth(140);
        colValor.setPrefWidth(120);
        colStatus.setPrefWidth(120);

        // Colunas ocultas
        colXML.setPrefWidth(0);
        colRec.setPrefWidth(0);

        // Pinning minimum and maximum widths to zero keeps these data-carrying columns collapsed;
        // their values stay reachable through the row objects.
        colXML.setMinWidth(0);
        colXML.setMaxWidth(0);

        colRec.setMinWidth(0);
        colRec.setMaxWidth(0);

        colXmlString.setMinWidth(0);
        colXmlString.setMaxWidth(0);
        colXmlString.setPrefWidth(0);

        jTabela.getColumns().addAll(
                colNumeroPedido,
                colNumeroNota,
                colEmissao,
                colValor,
                colStatus,
                colXML,
                colRec,
                colXmlString
        );
    }

    /**
     * Reads the window from the table's scene rather than from the stage field.
     */
    private void fechar() {

        Stage stage = (Stage) jTabela.getScene().getWindow();

        stage.close();
    }

    /**
     * Users allowed to cancel invoiced orders proceed as themselves; others need an id from the
     * ABRIR_PEDIDO authorization prompt, and a null id aborts quietly.
     */
    private void cancelar() {

        PedidoSAT pedido = jTabela.getSelectionModel().getSelectedItem();

        if (pedido == null) {
            return;
        }

        if (Permissao.isPermCancelarPedidoFaturado()) {

            cancelarCupom(
                    pedido.getNumeroPedido(),
                    SessaoAplicacao.idFunc
            );

            return;
        }

        try {

            Integer idResponsavel =
                    PdvContext.solicitarPermissao(
                            stage,
                            TipoPermissao.ABRIR_PEDIDO,
                            "Permissao"
                    );

            if (idResponsavel == null) {
                return;
            }

            cancelarCupom(
                    pedido.getNumeroPedido(),
                    idResponsavel
            );

        } catch (Exception e) {

            Alerta.mostrarAlerta(
                            stage,
                            e.getMessage()
                    );
        }
    }

    /**
     * numeroPedido drives the database steps, while the recibo, key and stored XML come from the
     * table's current selection, so both must refer to the same row.
     */
    private void cancelarCupom(Integer numeroPedido, int idResponsavel) {

        PedidoSAT pedido = jTabela.getSelectionModel().getSelectedItem();

        if (pedido == null) {
            return;
        }

        if (!statusPermiteCupom(pedido.getStatus())) {

            Alerta.mostrarAlerta(
                            stage,
                            "Nao permitido, status diferente de \"Cupom emitido\""
                    );

            return;
        }

        // Null means the dialog was declined or its confirmation text could not be built; an
        // accepted dialog returns the trimmed reason, which may be empty.
        String observacao = pedirObservacaoCancelamento(numeroPedido);

        if (observacao == null) {
            return;
        }

        // One connection carries the delivery check, the cancel call and the stock reversal, so
        // their database work shares a single transaction.
        try (ConexaoBD cx = new ConexaoBD()) {

            // Checked before auto-commit is switched off, so returning here leaves nothing
            // pending.
            if (!PdvContext.garantirCertificadoNfce(stage)) {
                return;
            }

            // From here on, changes made on conexao_2 persist only through the commit in the
            // success branch; the else branch rolls them back.
            cx.conexao_2.setAutoCommit(false);

            // Any exception thrown here ends the method in the catch below, as an alert, before
            // any cancel request is sent.
            CancelamentoPedidoEntrega.validarSemEntregaRealizada(
                    cx.conexao_2,
                    numeroPedido
            );

            String recibo = resolverProtocoloCancelamento(
                    pedido.getRecibo(),
                    pedido.getXmlString()
            );

            String chave = pedido.getXml();

            // Logs only digit counts, the last four protocol digits and the XML length, so neither
            // the protocol nor the key appears whole in the output.
            logCancelamentoNfce(
                    "dados",
                    "pedido=" + pedido.getNumeroPedido()
                            + " reciboDigits=" + somenteDigitos(pedido.getRecibo()).length()
                            + " protocoloDigits=" + somenteDigitos(recibo).length()
                            + " protocoloFinal=" + finalDigitos(recibo)
                            + " chaveDigits=" + somenteDigitos(chave).length()
                            + " xmlLength=" + tamanho(pedido.getXmlString())
            );

            String retorno =
                    PdvContext.cancelarNfce(
                            pedido.getNumeroPedido(),
                            recibo,
                            chave,
                            observacao,
                            cx
                    );

            // Success is recognised only by this exact prefix in the returned text; any other
            // reply rolls back and is shown as an alert.
            if (retorno.startsWith("NF-e Cancelada")) {

                // Stock is reversed with the session user as operator and idResponsavel as
                // authorizer; if this throws, the commit is skipped and the message is shown.
                PoliticaCancelamentoLorlanex.ResultadoCancelamento resultado =
                        new MetodosEstornoPDV().estornarProdutosFaturamento(
                                cx.conexao_2,
                                numeroPedido,
                                SessaoAplicacao.idFunc,
                                idResponsavel,
                                observacao
                        );

                cx.conexao_2.commit();

                Alerta.mostrarInfo(stage, retorno + resultado.mensagemAposSucesso());

                carregarTabela();

            } else {

                cx.conexao_2.rollback();

                Alerta.mostrarAlerta(stage, retorno);
            }

        } catch (Exception e) {

            Alerta.mostrarAlerta(stage, e.getMessage());
        }
    }

    /**
     * Prefers the recibo column when stripping non-digits leaves 15 to 17 digits, e.g. "1234 5678
     * 9012 345" becomes "123456789012345"; otherwise tries the nProt element in the stored XML,
     * and failing both returns the raw recibo unchanged, which may be null or of another length.
     */
    private String resolverProtocoloCancelamento(String recibo, String xmlAutorizado) {

        String protocolo = normalizarProtocolo(recibo);
        if (protocolo != null) {
            logCancelamentoNfce(
                    "protocolo.recibo",
                    "fonte=recibo protocoloFinal=" + finalDigitos(protocolo)
                            + " protocoloDigits=" + protocolo.length()
            );
            return protocolo;
        }

        protocolo = extrairProtocoloXml(xmlAutorizado);
        if (protocolo != null) {
            logCancelamentoNfce(
                    "protocolo.xml",
                    "fonte=arquivo protocoloFinal=" + finalDigitos(protocolo)
                            + " protocoloDigits=" + protocolo.length()
            );
            return protocolo;
        }

        logCancelamentoNfce(
                "protocolo.naoEncontrado",
                "reciboDigits=" + somenteDigitos(recibo).length()
                        + " xmlLength=" + tamanho(xmlAutorizado)
                        + " xmlPreview=" + previewXml(xmlAutorizado)
        );
        return recibo;
    }

    /**
     * Tries the plain pattern before the escaped one and returns the first match in document
     * order, so a document with several nProt elements yields the earliest.
     */
    private String extrairProtocoloXml(String xmlAutorizado) {

        if (xmlAutorizado == null || xmlAutorizado.isBlank()) {
            return null;
        }

        java.util.regex.Matcher matcher = PROTOCOLO_NFE_PATTERN.matcher(xmlAutorizado);
        if (matcher.find()) {
            return matcher.group(1);
        }

        matcher = PROTOCOLO_NFE_ESCAPADO_PATTERN.matcher(xmlAutorizado);
        if (matcher.find()) {
            return matcher.group(1);
        }

        return null;
    }

    /**
     * Applies the same 15 to 17 digit range as the XML patterns: a 14-digit value gives null, and
     * so does an 18-digit one.
     */
    private String normalizarProtocolo(String valor) {

        String digitos = somenteDigitos(valor);
        return digitos.length() >= 15 && digitos.length() <= 17 ? digitos : null;
    }

    /**
     * Never returns null: null input gives an empty string, so callers can call length() directly.
     */
    private String somenteDigitos(String valor) {

        return valor == null ? "" : valor.replaceAll("\\D", "");
    }

    /**
     * Returns -1 for null so log lines tell a missing document apart from an empty one, which
     * gives 0.
     */
    private int tamanho(String valor) {

        return valor == null ? -1 : valor.length();
    }

    /**
     * For example "1234567890" becomes "****7890", "123" becomes "****123", and text with no
     * digits gives "vazio".
     */
    private String finalDigitos(String valor) {

        String digitos = somenteDigitos(valor);
        if (digitos.isEmpty()) {
            return "vazio";
        }

        int inicio = Math.max(0, digitos.length() - 4);
        return "****" + digitos.substring(inicio);
    }

    /**
     * Collapses whitespace runs, then returns up to 300 characters starting 80 before the nProt
     * marker, or from the start when no marker occurs; a marker at position 50 gives characters 0
     * to 299.
     */
    private String previewXml(String xml) {

        if (xml == null || xml.isBlank()) {
            return "vazio";
        }

        String normalizado = xml.replaceAll("\\s+", " ").trim();
        // Taking the larger of the two positions leaves -1 only when neither marker occurs; the
        // plain search also matches inside the escaped form.
        int indice = Math.max(
                normalizado.indexOf("nProt"),
                normalizado.indexOf("&lt;nProt&gt;")
        );
        if (indice < 0) {
            indice = 0;
        } else {
            indice = Math.max(0, indice - 80);
        }

        int fim = Math.min(normalizado.length(), indice + 300);
        return normalizado.substring(indice, fim);
    }

    /**
     * Goes to standard output with a fixed tag, not to an alert, so these diagnostics never reach
     * the user.
     */
    private void logCancelamentoNfce(String etapa, String detalhe) {

        System.out.println("[PDV_CANCELA_NFCE] " + etapa + " | " + detalhe);
    }

    /**
     * Reverses stock for an order in its own transaction, committing on success; on failure it
     * rolls back and rethrows to the outer catch, which shows the message, and the table is
     * reloaded either way.
     */
    private void estornarProdutos(
            int numeroPedido,
            int idResponsavel,
            String observacao
    ) {

        try (ConexaoBD banco = new ConexaoBD()) {

            java.sql.Connection cx = banco.conexao_2;

            cx.setAutoCommit(false);

            try {

                PoliticaCancelamentoLorlanex.ResultadoCancelamento resultado =
                        new MetodosEstornoPDV().estornarProdutosFaturamento(
                                cx,
                                numeroPedido,
                                SessaoAplicacao.idFunc,
                                idResponsavel,
                                observacao
                        );

                cx.commit();

                Alerta.mostrarInfo(
                        stage,
                        "Produtos estornados com sucesso." + resultado.mensagemAposSucesso()
                );

            } catch (Exception e) {

                // Runs inside the outer try-with-resources block, so the rollback happens before
                // the connection is closed.
                cx.rollback();

                throw e;
            }

        } catch (Exception e) {

            Alerta.mostrarAlerta(
                    stage,
                    e.getMessage()
            );
        }

        carregarTabela();
    }

    /**
     * Builds a Sim/Nao dialog whose body comes from CancelamentoPedidoEntrega.mensagemConfirmacao;
     * when that text cannot be built, an alert is shown and null is returned without opening the
     * dialog.
     */
    private String pedirObservacaoCancelamento(Integer numeroPedido) {

        Dialog<String> dialog = new Dialog<>();

        dialog.setTitle("Confirmacao");
        dialog.setHeaderText(null);

        ButtonType btnSim = new ButtonType(
                "Sim",
                ButtonBar.ButtonData.OK_DONE
        );

        ButtonType btnNao = new ButtonType(
                "Nao",
                ButtonBar.ButtonData.CANCEL_CLOSE
        );

        dialog.getDialogPane()
                .getButtonTypes()
                .setAll(btnSim, btnNao);

        String mensagem;

        try {

            mensagem =
                    CancelamentoPedidoEntrega.mensagemConfirmacao(numeroPedido);

        } catch (Exception e) {

            Alerta.mostrarAlerta(
                    stage,
                    e.getMessage()
            );

            return null;
        }

        TextArea observacao = new TextArea();

        observacao.setPromptText("Motivo do cancelamento");
        observacao.setPrefColumnCount(50);
        observacao.setPrefRowCount(6);

        ConfirmacaoCancelamentoPedido.preparar(
                dialog,
                stage,
                mensagem,
                observacao
        );

        // Only Sim yields a value, the trimmed reason; Nao or closing the window yields null,
        // which cancelarCupom treats as an abort.
        dialog.setResultConverter(bt -> bt == btnSim
                ? normalizarObservacaoCancelamento(observacao.getText())
                : null);

        return dialog.showAndWait()
                .orElse(null);
    }

    private void configurarFiltro() {

        // Filtro dinâmico
        txFiltro.textProperty().addListener((obs, oldValue, newValue) -> {

            // For example typing "12.345-6" searches for "123456"; upper-casing makes "1234s1"
            // match the "S" in a note number such as "1234S1".
            String filtro = normalizarFiltroPedidoNfce(newValue);

            ObservableList<PedidoSAT> filtrada =
                    FXCollections.observableArrayList();

            // Always scans the full master list rather than the rows on screen, so deleting
            // characters widens the result again.
            for (PedidoSAT p : lista) {

                // Matches a substring anywhere in either number, so "12" matches order 120 as well
                // as order 312.
                if (String.valueOf(p.getNumeroPedido()).contains(filtro)
                        || String.valueOf(p.getNumeroNota()).contains(filtro)) {

                    filtrada.add(p);
                }
            }

            jTabela.setItems(filtrada);
            lblRegistros.setText(filtrada.size() + " Registros");
        });

        // Enter no filtro - transfere foco para tabela
        txFiltro.setOnKeyPressed(e -> {

            if (e.getCode() == KeyCode.ENTER) {
                jTabela.requestFocus();
            }
        });
    }

    private void abrirPdf() {

        PedidoSAT pedido = jTabela.getSelectionModel().getSelectedItem();

        if (pedido == null) {
            return;
        }
        if (!statusPermiteCupom(pedido.getStatus())) {
            Alerta.mostrarAlerta(stage,"Status inválido para abrir PDF.");
            return;
        }

        try {
            // Like printing, PDF and e-mail use the stored arquivo text; a successful PDF also
            // closes the window.
            service.PDF(
                    pedido.getXmlString(),
                    AlvoImpressao.CUPOM_FISCAL,
                    "Cupom"
            );
            fechar();
        } catch (Exception e) {
            Alerta.mostrarAlerta(stage, e.getMessage());
        }
    }

    private void enviarEmail() {

        PedidoSAT pedido = jTabela.getSelectionModel().getSelectedItem();

        if (pedido == null) {
            return;
        }
        if (!statusPermiteCupom(pedido.getStatus())) {
            Alerta.mostrarAlerta(stage,"Status inválido para envio.");
            return;
        }

        String email = Alerta.pedirTexto(
                stage,
                "Enviar e-mail",
                "Informe o email do destinatario",
                "Email:",
                ""
        );

        if (email == null) {
            return;
        }
        if (email.trim().length() <= 5) {
            Alerta.mostrarAlerta(stage,"E-mail não enviado.");
            return;
        }

        try {
            service.email(
                    pedido.getXmlString(),
                    email,
                    AlvoImpressao.CUPOM_FISCAL
            );
            Alerta.mostrarInfo(stage,"E-mail enviado com sucesso.");
            fechar();
        } catch (Exception e) {
            Alerta.mostrarAlerta(stage,e.getMessage());
        }
    }

    /**
     * Unlike the other actions, this one has no status check and alerts when nothing is selected
     * instead of returning silently.
     */
    private void transferir() {

        PedidoSAT pedido = jTabela.getSelectionModel().getSelectedItem();

        if (pedido == null) {
            Alerta.mostrarAlerta(stage, "Selecione um pedido.");
            return;
        }

        try (ConexaoBD cx = new ConexaoBD()) {

            inserirCupomNaTransferenciaWelvivio(
                    cx,
                    pedido.getNumeroPedido()
            );

            Alerta.mostrarInfo(stage, "Impressão adicionada à fila Welvivio.");

        } catch (Exception e) {

            Alerta.mostrarAlerta(stage, e.getMessage());
        }
    }

    private void configurarSelecaoComBotaoDireito() {

        jTabela.setRowFactory(table -> {

            TableRow<PedidoSAT> row = new TableRow<>();

            // Selection changes on the press itself, and presses on empty filler rows below the
            // data are ignored.
            row.setOnMousePressed(event -> {

                if (row.isEmpty()) {
                    return;
                }

                if (event.getButton() == MouseButton.SECONDARY) {

                    // clearAndSelect drops any previous selection, so the menu actions work on
                    // exactly the clicked row.
                    jTabela.getSelectionModel()
                            .clearAndSelect(row.getIndex());
                }
            });

            return row;
        });
    }

    /**
     * Reads the order again from the database by number instead of using the table row, and throws
     * when none exists, which transferir reports as an alert.
     */
    private void inserirCupomNaTransferenciaWelvivio(ConexaoBD cx, int numeroPedido) throws Exception {

        try (PreparedStatement buscarCupom = cx.conexao_2.prepareStatement(
                sqlBuscarCupomTransferencia())) {
            buscarCupom.setInt(1, numeroPedido);
            try (ResultSet rs = buscarCupom.executeQuery()) {
                if (!rs.next()) {
                    throw new IllegalStateException("Cupom nao encontrado para transferencia Welvivio.");
                }
                // Passes the raw salvo timestamp rather than the formatted text shown in the
                // table.
                transferenciaOutboxService.enfileirar(
                        PdvContext.getIdSistema(),
                        rs.getInt("pedido"),
                        1,
                        rs.getTimestamp("salvo"),
                        rs.getBigDecimal("valornota"),
                        rs.getString("arquivo")
                );
            }
        }
    }

    static boolean deveExibirMultiloja() {

        return Modulos.isWELVIVIO();
    }

    /**
     * Compares against the display text produced in carregarTabela, so renaming that label changes
     * which rows every guarded action accepts.
     */
    static boolean statusPermiteCupom(String status) {

        return "Cupom emitido".equals(status);
    }

    /**
     * Null becomes an empty string, which every number contains, so clearing the field shows all
     * rows.
     */
    static String normalizarFiltroPedidoNfce(String filtro) {

        return filtro == null
                ? ""
                : filtro.toUpperCase()
                .replace(".", "")
                .replace("-", "")
                .replace("/", "")
                .trim();
    }

    /**
     * Null becomes empty, so an accepted dialog never returns null and an empty reason still
     * proceeds to cancellation.
     */
    static String normalizarObservacaoCancelamento(String observacao) {

        return observacao == null ? "" : observacao.trim();
    }

    /**
     * A null serie leaves just the number, and a null nota with serie "2" gives "S2".
     */
    static String formatarNumeroNota(String nota, String serie) {

        String numero = nota == null ? "" : nota;
        return serie == null ? numero : numero + "S" + serie;
    }

    /**
     * For example order 57 gives "2ª VIA CUPOM FISCAL, PEDIDO N.57", while a null number prints
     * "null".
     */
    static String tituloSegundaViaCupom(Integer numeroPedido) {

        return "2ª VIA CUPOM FISCAL, PEDIDO N." + numeroPedido;
    }

    /**
     * Its single placeholder is bound with setInt; if several rows share an order number, only the
     * first one returned is queued.
     */
    static String sqlBuscarCupomTransferencia() {

        return "SELECT pedido, arquivo, salvo, valornota FROM tbl_consultapedido WHERE pedido = ?";
    }

}
