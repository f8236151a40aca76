/*
 * Drives a JavaFX screen that collects defective products to write off and passes the list to
 * BaixarProdDefeituosoService in one call. A product comes from PesquisaService, either from text
 * typed in txProd or from the F3 advanced search. Its stock is checked and its fields are filled.
 * The LORLANEX motive combo is enabled only for controlled products, and the service's first lot
 * is preloaded. The user may switch to another lot through the LoteController dialog; add() then
 * validates the entry, appends a row and calls reset(). produtoSelecionado and the two lot ids are
 * the state that add() reads and reset() clears, and baixar() sends all table rows and closes the
 * stage on success.
 */
package operacional.prodDefeituoso.controller;

import ajuste.layout.service.BotoesTemaInvertido;

import norvotor.ui.util.Alerta;
import norvotor.ui.util.FormatGeral;
import norvotor.ui.util.JanelaAuxiliar;
import norvotor.ui.util.Texto;
import norvotor.ui.util.Valor;
import norvotor.ui.util.pesquisa.model.ItemPesquisado;
import norvotor.ui.util.pesquisa.service.PesquisaService;

import java.math.BigDecimal;

import javafx.application.Platform;
import javafx.beans.property.SimpleStringProperty;
import javafx.fxml.FXML;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.stage.Stage;

import operacional.OperacionalContext;
import operacional.prodDefeituoso.model.BaixarProdDefeituosoModel;
import operacional.prodDefeituoso.model.LoteModel;
import operacional.prodDefeituoso.model.MotivoPerdaLorlanex;
import operacional.prodDefeituoso.service.BaixarProdDefeituosoService;

public class BaixarprodDefeituosoController {

    @FXML private Parent raizCadastroMenu;
    /**
     * Limit used by add() when no lot quantity is shown or the shown text does not parse, so a
     * product without lot control can be added with any quantity up to one million.
     */
    private static final BigDecimal QUANTIDADE_LOTE_PADRAO_SEM_CONTROLE = new BigDecimal("1000000");
    /**
     * Package-private prompt that reset() writes to txProduto while no product is selected.
     */
    static final String INSTRUCAO_PRODUTO = "INFORME O PRODUTO A BAIXAR";

    @FXML private Label txProduto, txPreco, lbCusto, txEstoque;
    @FXML private TextField txProd, txQuantidade, txCusto, txObs;
    @FXML private ComboBox<MotivoPerdaLorlanex> cbMotivoLorlanex;
    @FXML private TextField txQuantidadeLote;
    @FXML private TextField txLote;
    @FXML private TextField txValidade;
    @FXML private Button bLote;
    @FXML private Button bADD, bBaixar;
    @FXML private TableView<BaixarProdDefeituosoModel> jTable1;

    private Stage stage;
    /**
     * Id of the lot whose data fills txLote, txQuantidadeLote and txValidade; it is set by
     * carregarPrimeiroLote or by the lot dialog, is 0 when there is no lot, and is copied into
     * each added row.
     */
    private int idLoteEscolhidoPeloUsuario;
    private PesquisaService pesquisa;
    private Scene cenaAtalhoPesquisa;
    /**
     * Product being prepared for the next row; null means none, which add() and abrirLote() reject
     * with an alert.
     */
    private BaixarProdDefeituosoModel produtoSelecionado;

    BaixarProdDefeituosoService service = new BaixarProdDefeituosoService();

    /**
     * Id of the first lot the service loaded for the product; picking another lot in the dialog
     * does not change it, so each row carries both this id and the user's choice.
     */
    private int idLoteBaixadoPeloGatilho;

    @FXML
    public void initialize() {
        // The lot button and the motive combo start disabled; they are enabled only after a
        // product loads with a lot or is a controlled product.
        BotoesTemaInvertido.instalar(raizCadastroMenu);
        bLote.setDisable(true);
        cbMotivoLorlanex.getItems().setAll(MotivoPerdaLorlanex.values());
        cbMotivoLorlanex.setDisable(true);
        // Search setup is deferred because during initialize the controls are not yet attached to
        // a scene and window, and PesquisaService is built from the Stage; until it runs, pesquisa
        // stays null.
        Platform.runLater(this::inicializarPesquisa);
        inicializarTabela();
        iniciarCampos();
        iniciarEventos();
    }

    private void inicializarPesquisa() {
        Scene cena = txProd.getScene();
        // If there is no scene or its window is not a Stage, setup is skipped and pesquisa stays
        // null, so F3 keeps showing the wait alert.
        if (cena == null || !(cena.getWindow() instanceof Stage janela)) {
            return;
        }
        stage = janela;
        // In this anonymous subclass, a chosen search result is routed to preencherDetalheProduto,
        // and the scale-code hook does nothing.
        pesquisa = new PesquisaService(stage) {
            @Override
            public void execultarAposPesquisaDinamicofinal(ItemPesquisado item) {
                preencherDetalheProduto(item);
            }

            @Override
            public void codBalanca() {
            }
        };
        configurarAtalhoPesquisa(cena);
    }

    private void configurarAtalhoPesquisa(Scene cena) {
        // The guard keeps the F3 filter from being added twice to the same scene.
        if (cena == null || cenaAtalhoPesquisa == cena) {
            return;
        }
        cenaAtalhoPesquisa = cena;
        // An event filter sees the key before the focused control does, and consume() keeps F3
        // from reaching that control.
        cena.addEventFilter(KeyEvent.KEY_PRESSED, event -> {
            if (event.getCode() == KeyCode.F3) {
                abrirPesquisaAvancada();
                event.consume();
            }
        });
    }

    private void abrirPesquisaAvancada() {
        // pesquisa is null until the deferred inicializarPesquisa has run.
        if (pesquisa == null) {
            Alerta.mostrarAlerta(stage, "Aguarde a tela terminar de carregar.");
            return;
        }
        pesquisa.abrirPesquisaAvancada(txProd.getText());
    }

    private void iniciarCampos() {
        // Lot fields are read-only because they are filled only from a loaded or chosen lot;
        // quantity starts at 1 and cost at 0, the same values reset() restores.
        Valor.campoQuantidade(txQuantidade);
        Valor.campoValor(txCusto);
        Texto.campoTextoMaiu(txObs);
        txQuantidadeLote.setEditable(false);
        txLote.setEditable(false);
        txValidade.setEditable(false);
        txQuantidade.setText("1");
        txCusto.setText("0");
    }

    private void iniciarEventos() {
        bADD.setOnAction(e -> add());
        bBaixar.setOnAction(e -> baixar());
        bLote.setOnAction(e -> abrirLote());
        // Enter in the product field sends the typed text to the search service, and an empty
        // field is ignored.
        txProd.setOnAction(e -> {
            if (!txProd.getText().isEmpty()) {
                pesquisa.setTextoPesq(txProd.getText());
            }
        });
        txQuantidade.setOnAction(e -> txCusto.requestFocus());
        txCusto.setOnAction(e -> txObs.requestFocus());
        // The cost total is recalculated when the quantity field loses focus, not on each
        // keystroke.
        txQuantidade.focusedProperty().addListener((obs, oldV, newV) -> {
            if (!newV) calcularCustoTotal();
        });
    }

    // ===============================
    // TABELA
    // ===============================
    private void inicializarTabela() {
        // Columns are rebuilt in code, which drops any columns defined in the FXML.
        jTable1.getColumns().clear();
        TableColumn<BaixarProdDefeituosoModel, String> colCodigo = new TableColumn<>("CÓDIGO");
        TableColumn<BaixarProdDefeituosoModel, String> colProduto = new TableColumn<>("PRODUTO");
        TableColumn<BaixarProdDefeituosoModel, String> colQuant = new TableColumn<>("QUANT. BAIXAR");
        TableColumn<BaixarProdDefeituosoModel, String> colCusto = new TableColumn<>("CUSTO TOTAL");
        TableColumn<BaixarProdDefeituosoModel, String> colObs = new TableColumn<>("OCORRÊNCIA");
        TableColumn<BaixarProdDefeituosoModel, String> colMotivo = new TableColumn<>("MOTIVO LORLANEX");
        TableColumn<BaixarProdDefeituosoModel, String> colLote = new TableColumn<>("LOTE");
        TableColumn<BaixarProdDefeituosoModel, String> colVal = new TableColumn<>("VALIDADE");
        colCodigo.setCellValueFactory(new PropertyValueFactory<>("codigo"));
        colProduto.setCellValueFactory(new PropertyValueFactory<>("produto"));
        colQuant.setCellValueFactory(new PropertyValueFactory<>("quantidade"));
        // Cost and motive use lambdas instead of PropertyValueFactory so the cost can be shown as
        // money and a missing motive as an empty string.
        colCusto.setCellValueFactory(cellData ->
                new SimpleStringProperty(
                        FormatGeral.formatoDinheiro(cellData.getValue().getCustoTotal())
                )
        );
        colObs.setCellValueFactory(new PropertyValueFactory<>("ocorrencia"));
        colMotivo.setCellValueFactory(cellData ->
                new SimpleStringProperty(
                        cellData.getValue().getMotivoPerdaLorlanex() == null
                                ? ""
                                : cellData.getValue().getMotivoPerdaLorlanex().toString()
                )
        );
        colLote.setCellValueFactory(new PropertyValueFactory<>("lote"));
        colVal.setCellValueFactory(new PropertyValueFactory<>("validade"));
        colProduto.setPrefWidth(350);
        colQuant.setPrefWidth(130);
        colCusto.setPrefWidth(120);
        colObs.setPrefWidth(300);
        colMotivo.setPrefWidth(190);
        colLote.setPrefWidth(100);
        colVal.setPrefWidth(120);
        jTable1.getColumns().addAll(colCodigo, colProduto, colQuant, colCusto, colObs, colMotivo, colLote, colVal);
        configurarRemocaoTabela();
    }

    private void configurarRemocaoTabela() {
        MenuItem deletar = new MenuItem("Deletar");
        deletar.setOnAction(e -> removerItemSelecionado());
        jTable1.setContextMenu(new ContextMenu(deletar));
        // The Delete key does the same as the Deletar context menu item: it removes the selected
        // row.
        jTable1.setOnKeyPressed(e -> {
            switch (e.getCode()) {
                case DELETE:
                    removerItemSelecionado();
                break;
            }
        });
    }

    /**
     * Copies the search result into a new model. codigo is filled from the barcode, and idLorlanex
     * from getClassesngpc, the value that later decides whether a motive is required.
     */
    private BaixarProdDefeituosoModel retornaProdutoSelecionado(ItemPesquisado item) {
        BaixarProdDefeituosoModel itemSelecionado = new BaixarProdDefeituosoModel();
        itemSelecionado.setCodigo(item.getCodBarras());
        itemSelecionado.setCodProduto(item.getCodProduto());
        itemSelecionado.setProduto(item.getProduto());
        itemSelecionado.setCodBarras(item.getCodBarras());
        itemSelecionado.setEstoque(item.getEstoque());
        itemSelecionado.setPreco(item.getPreco());
        itemSelecionado.setCusto(item.getCustoMedio());
        itemSelecionado.setIdProduto(item.getIdProduto());
        itemSelecionado.setIdLorlanex(item.getClassesngpc());
        return itemSelecionado;
    }

    private void carregaCamposItem(BaixarProdDefeituosoModel itemSelecionado) {
        txProduto.setText(identificacaoProduto(itemSelecionado.getCodBarras(), itemSelecionado.getProduto()));
        txEstoque.setText(itemSelecionado.getEstoque());
        txPreco.setText(FormatGeral.formatoDinheiro(itemSelecionado.getPreco()));
        lbCusto.setText(FormatGeral.formatoDinheiro(itemSelecionado.getCusto()));
        // The cost field starts at the unit cost because quantity is set back to 1.
        txCusto.setText(FormatGeral.formatoDecimal2(itemSelecionado.getCusto()));
        txQuantidade.setText("1");
    }

    /**
     * Builds the product label from trimmed parts, for example " 789 " and "SOAP" give "789 |
     * SOAP"; if one part is null or blank only the other is returned, and if both are blank the
     * result is an empty string.
     */
    static String identificacaoProduto(String codigoBarras, String produto) {
        String codigo = codigoBarras == null ? "" : codigoBarras.trim();
        String nome = produto == null ? "" : produto.trim();
        if (codigo.isEmpty()) {
            return nome;
        }
        if (nome.isEmpty()) {
            return codigo;
        }
        return codigo + " | " + nome;
    }

    private void preencherDetalheProduto(ItemPesquisado item) {
        try {
            // Stock of zero or below is rejected. Stock text that is null or cannot be parsed as
            // BigDecimal is treated as stock that is not controlled. Both paths clear the form and
            // the search field.
            BigDecimal estoque = new BigDecimal(item.getEstoque());
            if (estoque.compareTo(BigDecimal.ZERO) <= 0) {
                Alerta.mostrarAlerta(stage, "Produto sem estoque!");
                reset();
                txProd.clear(); return;
            }
        }
        catch (Exception e) {
            Alerta.mostrarAlerta(stage, "Estoque do item não controlado!");
            reset();
            txProd.clear();
            return;
        }
        // The selected product must be set before configurarMotivoLorlanex and carregarPrimeiroLote,
        // which read its LORLANEX class and id.
        produtoSelecionado = retornaProdutoSelecionado(item);
        carregaCamposItem(produtoSelecionado);
        configurarMotivoLorlanex(produtoSelecionado);
        // The lot is loaded last, so its values overwrite the lot fields; txProd is then cleared
        // for the next search.
        carregarPrimeiroLote(item.getIdProduto());
        txProd.clear();
    }

    /**
     * Overwrites the cost field with quantity times unit cost, for example quantity "2,5" with
     * cost 4.00 gives 10.000, shown as "10,000". A negative quantity is replaced by 1 for the
     * product only and the field text is left as typed. Unparsable text resets quantity to 1 and
     * cost to the unit cost.
     */
    private void calcularCustoTotal() {
        try {
            BigDecimal quantidade = new BigDecimal(txQuantidade.getText().replace(",", "."));
            if (quantidade.compareTo(BigDecimal.ZERO) < 0) {
                quantidade = BigDecimal.ONE;
            }
            if (produtoSelecionado != null && produtoSelecionado.getCusto() != null) {
                BigDecimal custoUnit = produtoSelecionado.getCusto();
                BigDecimal total = quantidade.multiply(custoUnit);
                txCusto.setText(total.toString().replace(".", ","));
            }
        } catch (Exception e) {
            txQuantidade.setText("1");
            if (produtoSelecionado != null) {
                txCusto.setText(FormatGeral.formatoDecimal2(produtoSelecionado.getCusto()));
            }
        }
    }

    /**
     * The checks run in order and stop at the first failure: a product is chosen, a motive is
     * chosen for a controlled product, the quantity parses, it does not exceed the lot quantity,
     * and no row has the same code and lot. Returns true only when a row is appended.
     */
    private boolean add() {
        if (produtoSelecionado == null) {
            Alerta.mostrarAlerta(stage, "Pesquise o Item que pretende dar baixa"); return false;
        }
        if (produtoSelecionado.getIdLorlanex() > 0 && cbMotivoLorlanex.getValue() == null) {
            Alerta.mostrarAlerta(stage, "Selecione o motivo regulatorio da perda para o produto controlado.");
            return false;
        }
        BigDecimal quant;
        try { quant = decimal(txQuantidade.getText()); }
        catch (Exception e) { Alerta.mostrarAlerta(stage, "Quantidade inválida."); return false; }
        BigDecimal disp = quantidadeLoteDisponivel();
        // Example: lot quantity "5" with quantity "6" is rejected, and with no lot shown the limit
        // is 1000000.
        if (quant.compareTo(disp) > 0) { Alerta.mostrarAlerta(stage, "Quantidade insuficiente para o lote selecionado"); return false; }
        if (produtoJaAdicionadoMesmoLote()) { Alerta.mostrarAlerta(stage, "ERRO: Produto selecionado com o mesmo lote"); return false; }

        BigDecimal custoTotal;
        // If the cost field does not parse, the total falls back to quantity times unit cost, or
        // to zero when the product has no cost.
        try { custoTotal = decimal(txCusto.getText()); }
        catch (Exception e) { custoTotal = produtoSelecionado.getCusto() == null ? BigDecimal.ZERO : quant.multiply(produtoSelecionado.getCusto()); }

        BaixarProdDefeituosoModel novo = new BaixarProdDefeituosoModel();
        novo.setCodigo(produtoSelecionado.getCodigo());
        novo.setCodProduto(produtoSelecionado.getCodProduto());
        novo.setCodBarras(produtoSelecionado.getCodBarras());
        novo.setProduto(produtoSelecionado.getProduto());
        novo.setQuantidade(quant);
        novo.setCustoTotal(custoTotal);
        novo.setOcorrencia(txObs.getText());
        // The lot text and both lot ids come from the current form state, so they belong to
        // whichever lot was last loaded or chosen.
        novo.setLote(txLote.getText());
        novo.setValidade(txValidade.getText());
        novo.setIdProduto(produtoSelecionado.getIdProduto());
        novo.setIdLorlanex(produtoSelecionado.getIdLorlanex());
        novo.setIdLoteEscolhidoUsuario(idLoteEscolhidoPeloUsuario);
        novo.setIdLoteBaixadoPeloGatilho(idLoteBaixadoPeloGatilho);
        novo.setMotivoPerdaLorlanex(cbMotivoLorlanex.getValue());
        jTable1.getItems().add(novo);
        // reset() clears produtoSelecionado, so the next row needs a new search.
        reset();
        return true;
    }

    private BigDecimal quantidadeLoteDisponivel() {
        // A blank or unparsable lot quantity means no lot limit and returns
        // QUANTIDADE_LOTE_PADRAO_SEM_CONTROLE.
        if (txQuantidadeLote.getText() == null || txQuantidadeLote.getText().isBlank()) {
            return QUANTIDADE_LOTE_PADRAO_SEM_CONTROLE;
        }
        try {
            return decimal(txQuantidadeLote.getText());
        } catch (Exception e) {
            return QUANTIDADE_LOTE_PADRAO_SEM_CONTROLE;
        }
    }

    /**
     * Rows match on codigo, which holds the barcode, plus the lot text, with null treated as
     * empty; the same product in a different lot is allowed.
     */
    private boolean produtoJaAdicionadoMesmoLote() {
        String codigoSelecionado = produtoSelecionado.getCodigo();
        String loteSelecionado = txLote.getText() == null ? "" : txLote.getText();
        for (BaixarProdDefeituosoModel item : jTable1.getItems()) {
            String codigoTabela = item.getCodigo() == null ? "" : item.getCodigo();
            String loteTabela = item.getLote() == null ? "" : item.getLote();
            if (codigoTabela.equals(codigoSelecionado) && loteTabela.equals(loteSelecionado)) {
                return true;
            }
        } return false;
    }

    /**
     * Removes "R$" and spaces and turns commas into dots, so "R$ 12,50" becomes 12.50; null or
     * other non-numeric text throws, and every caller catches that.
     */
    private BigDecimal decimal(String texto) {
        return new BigDecimal(texto.replace("R$", "").replace(" ", "").replace(",", "."));
    }

    private void baixar() {
        // An empty table does nothing. All rows and the employee id from OperacionalContext go to
        // the service in one call, and the window closes only if that call and the id parse
        // succeed, so after an error the rows stay for another try.
        if (jTable1.getItems().isEmpty()) { return; }
        try {
            service.baixar(
                    jTable1.getItems(),
                    Integer.parseInt(OperacionalContext.idFuncionario)
            ); Alerta.mostrarAlerta(stage, "Produtos baixados com sucesso!");
            fechar();
        }
        catch (Exception e) { Alerta.mostrarAlerta(stage, "Erro ao baixar produtos:\n" + e.getMessage()); }
    }

    private void removerItemSelecionado() {
        BaixarProdDefeituosoModel selecionado =
                jTable1.getSelectionModel().getSelectedItem();
        if (selecionado != null) {
            jTable1.getItems().remove(selecionado);
        }
    }

    // ===============================
    // LOTE
    // ===============================
    private void abrirLote() {
        try {
            if (produtoSelecionado == null) {
                Alerta.mostrarAlerta(stage, "Pesquise um produto primeiro!");
                return;
            }
            // The dialog's controller is read right after show returns and gets the product id
            // through setParametros; a null selection leaves the current lot unchanged.
            JanelaAuxiliar janelaAuxiliar = new JanelaAuxiliar(stage);
            LoteController controller =
                    janelaAuxiliar.show(
                            "Lote",
                            "/fxml/operacional/proDefeituoso/lote.fxml",
                            c -> c.setParametros(produtoSelecionado.getIdProduto())
                    );
            if (controller.getLoteSelecionado() != null) {
                txQuantidadeLote.setText(FormatGeral.formatoDecimalAte3(controller.getLoteSelecionado().getQuantidade()));
                txLote.setText(controller.getLoteSelecionado().getLote());
                txValidade.setText(FormatGeral.formatoData(controller.getLoteSelecionado().getValidade()));
                // Only the user-chosen id changes here, and idLoteBaixadoPeloGatilho keeps the id
                // of the first lot.
                idLoteEscolhidoPeloUsuario = controller.getLoteSelecionado().getIdLote();
            }
        }
        catch (Exception e) { Alerta.mostrarAlerta(stage, "Erro ao abrir lote:\n" + e.getMessage()); }
    }

    /**
     * Asks the service for the product's first lot. A lot fills the lot fields and both ids and
     * enables the lot button. A null result clears them and disables the button, so another lot
     * can be picked only when one exists. A service exception resets the whole form.
     */
    private void carregarPrimeiroLote(int idProduto) {
        try {
            LoteModel lote = service.carregarPrimeiroLote(idProduto);
            if (lote != null) {
                txQuantidadeLote.setText(FormatGeral.formatoDecimalAte3(lote.getQuantidade()));
                txLote.setText(lote.getLote());
                txValidade.setText(FormatGeral.formatoData(lote.getValidade()));
                idLoteEscolhidoPeloUsuario = lote.getIdLote();
                idLoteBaixadoPeloGatilho = idLoteEscolhidoPeloUsuario;
                bLote.setDisable(false);
            } else {
                txQuantidadeLote.setText("");
                txLote.setText("");
                txValidade.setText("");
                idLoteEscolhidoPeloUsuario = 0;
                idLoteBaixadoPeloGatilho = 0;
                bLote.setDisable(true);
            }
        }
        catch (Exception e) { reset(); Alerta.mostrarAlerta(stage, "Erro ao carregar lote:\n" + e.getMessage()); }
    }

    /**
     * Clears every field a product load filled, including both lot ids and the motive selection,
     * but keeps the table rows and txProd.
     */
    private void reset() {
        txProduto.setText(INSTRUCAO_PRODUTO);
        txEstoque.setText("");
        txPreco.setText("");
        lbCusto.setText("");
        txQuantidade.setText("1");
        txCusto.setText("0");
        txObs.setText("");
        txQuantidadeLote.setText("");
        txLote.setText("");
        txValidade.setText("");
        bLote.setDisable(true);
        cbMotivoLorlanex.getSelectionModel().clearSelection();
        cbMotivoLorlanex.setDisable(true);
        idLoteEscolhidoPeloUsuario = 0;
        idLoteBaixadoPeloGatilho = 0;
        produtoSelecionado = null;
    }

    private void configurarMotivoLorlanex(BaixarProdDefeituosoModel produto) {
        // A product counts as controlled only when idLorlanex > 0; add() requires a motive under the
        // same rule.
        boolean controlado = produto != null && produto.getIdLorlanex() > 0;
        cbMotivoLorlanex.getSelectionModel().clearSelection();
        cbMotivoLorlanex.setDisable(!controlado);
        cbMotivoLorlanex.setPromptText(controlado ? "Selecione o motivo obrigatorio" : "Nao se aplica");
    }

    /**
     * Closes the stage captured by inicializarPesquisa; it is called only after baixar() succeeds.
     */
    private void fechar() { stage.close(); }
}
