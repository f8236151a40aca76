/*
 * Edits one grade item in a dialog form. A `carregar` entry point stores the item, its row (-1
 * when adding), the whole item list and the callbacks, then fills the text fields through the
 * service's normalize and format methods. Enter moves focus along a fixed chain of fields ending
 * at the save button, and focus listeners reformat cost, quantity and commercial unit as they are
 * left. `gravar` normalizes and validates the values through the service, writes them into the
 * item and runs the callback. It then either loads another item from the supplier, if the user
 * confirms, or closes the stage given by `setStage`.
 */
package cadastro.cadastroProduto.controller;

import norvotor.ui.responsivo.AlraResponsivo;
import norvotor.ui.util.Alerta;

import cadastro.cadastroProduto.model.grade.GradeProdutoItem;
import cadastro.cadastroProduto.service.ProdutoGradeDetalheService;

import java.math.BigDecimal;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.stage.Stage;
import javafx.stage.Window;

public class ProdutoGradeDetalheController {

    @FXML private AnchorPane raizDetalheGrade;
    @FXML private Button bCadastrarProduto;
    @FXML private Label lblProduto;
    @FXML private Label lblCodFabricante;
    @FXML private Label jLabel3;
    @FXML private Label lblFabricante;
    @FXML private Label jLabel5;
    @FXML private HBox jPanel1;
    @FXML private Label jLabel7;
    @FXML private Label jLabel9;
    @FXML private Label jLabel10;
    @FXML private Label jLabel8;
    @FXML private Label jLabel1;
    @FXML private Label jLabel4;
    @FXML private TextField txProduto;
    @FXML private TextField txCodFabricante;
    @FXML private TextField txCodBarras;
    @FXML private TextField txAplicacao;
    @FXML private TextField txCustoUni;
    @FXML private TextField txQuantidade;
    @FXML private TextField txValorVenda;
    @FXML private TextField txUnCom;
    @FXML private TextField txCaracteristica;
    @FXML private TextField txFabricante;
    @FXML private TextField txLocalizacao;

    private final ProdutoGradeDetalheService service = new ProdutoGradeDetalheService();
    private GradeProdutoItem item;
    private List<GradeProdutoItem> itens;
    /**
     * -1 marks an item being added and any value from 0 up an existing row being edited; it picks
     * the button label and is passed to `codigoRepetido` with the list.
     */
    private int row = -1;
    private Consumer<GradeProdutoItem> aoAdicionar;
    private Supplier<GradeProdutoItem> fornecedorProximoItem;
    private Stage stage;
    /**
     * The loaded price, kept so that `gravar` validates this value rather than re-reading the
     * `txValorVenda` text.
     */
    private BigDecimal valorVendaProduto;
    /**
     * Appended to the "add more items" question in `gravar`, so each add mode sets it before
     * loading.
     */
    private String destinoAdicao = "à grade";

    @FXML
    private void initialize() {
        ajustarTamanhoBotao();
        // Registers the button sizing to run again after the responsive layout adjusts the root
        // pane.
        AlraResponsivo.registrarAjustePosterior(raizDetalheGrade, this::ajustarTamanhoBotao);
        configurarFoco();
        limitarUcom();
    }

    // Prende o botão ao tamanho preferido
    private void ajustarTamanhoBotao() {
        bCadastrarProduto.setMinSize(Region.USE_PREF_SIZE, Region.USE_PREF_SIZE);
        bCadastrarProduto.setMaxSize(Region.USE_PREF_SIZE, Region.USE_PREF_SIZE);
    }

    /**
     * Without a stage, `fechar` does nothing and alerts fall back to the button's scene window.
     */
    public void setStage(Stage stage) {
        this.stage = stage;
    }

    public void carregar(GradeProdutoItem item, int row, List<GradeProdutoItem> itens, Runnable aoAdicionar) {
        // The Runnable is wrapped in a consumer that ignores the item, and no next-item supplier
        // is set, so a successful save always ends by closing.
        carregar(item, row, itens, ignorado -> aoAdicionar.run(), null);
    }

    public void carregarParaAdicionar(GradeProdutoItem item, List<GradeProdutoItem> itens,
                                      Consumer<GradeProdutoItem> aoAdicionar,
                                      Supplier<GradeProdutoItem> fornecedorProximoItem) {
        destinoAdicao = "à grade";
        carregar(item, -1, itens, aoAdicionar, fornecedorProximoItem);
    }

    public void carregarParaAdicionarVinculo(GradeProdutoItem item, List<GradeProdutoItem> itens,
                                             Consumer<GradeProdutoItem> aoAdicionar,
                                             Supplier<GradeProdutoItem> fornecedorProximoItem) {
        destinoAdicao = "ao vínculo";
        carregar(item, -1, itens, aoAdicionar, fornecedorProximoItem);
        // Must come after `carregar`, which sets the label to "Adicionar à grade" whenever row is
        // -1.
        bCadastrarProduto.setText("Adicionar ao vínculo");
    }

    private void carregar(GradeProdutoItem item, int row, List<GradeProdutoItem> itens,
                          Consumer<GradeProdutoItem> aoAdicionar,
                          Supplier<GradeProdutoItem> fornecedorProximoItem) {
        this.item = item;
        this.row = row;
        this.itens = itens;
        this.aoAdicionar = aoAdicionar;
        this.fornecedorProximoItem = fornecedorProximoItem;
        // For example, row 3 gives "Salvar alterações" and row -1 gives "Adicionar à grade".
        bCadastrarProduto.setText(row >= 0 ? "Salvar alterações" : "Adicionar à grade");
        preencherCampos(item);
    }

    private void preencherCampos(GradeProdutoItem item) {
        carregar(item.getProduto(), item.getCaracteristica(), item.getQuantidade(), item.getCusto(),
                item.getPreco(), item.getFabricante(), item.getAplicacao(), item.getLocalizacao(),
                item.getCodigoBarra(), item.getCodigoProduto(), item.getUnidadeComercial());
    }

    /**
     * Null text arguments become empty strings; quantity and cost are normalized first and then
     * formatted for display.
     */
    public void carregar(String produto, String caracteristica, String quant, String valor,
                         String preco, String fabricante, String obs, String local,
                         String codigo, String codigoProduto, String ucom) {
        txProduto.setText(nulo(produto));
        txCaracteristica.setText(nulo(caracteristica));
        txQuantidade.setText(service.formatarQuantidadeCampo(service.normalizarQuantidade(quant)));
        txCustoUni.setText(service.formatarValorCampo(service.normalizarValorMinimo(valor)));
        // The normalized price is kept in a field because the sale value text is never parsed
        // back.
        valorVendaProduto = service.normalizarValorMinimo(preco);
        txValorVenda.setText(service.formatarValorCampo(valorVendaProduto));
        txFabricante.setText(nulo(fabricante));
        txAplicacao.setText(nulo(obs));
        txLocalizacao.setText(nulo(local));
        txCodBarras.setText(nulo(codigo));
        txCodFabricante.setText(nulo(codigoProduto));
        txUnCom.setText(service.normalizarUcom(ucom));
    }

    @FXML
    private void bCadastrarProdutoActionPerformed() {
        gravar();
    }

    @FXML
    private void bCadastrarProdutoKeyPressed(KeyEvent evt) {
        if (evt.getCode() == KeyCode.ENTER) {
            gravar();
            // Consuming the event keeps Enter from being handled again by other handlers once the
            // save has run.
            evt.consume();
        }
    }

    /**
     * Enter chain: produto, cód. fabricante, cód. barras, característica, aplicação, fabricante,
     * custo, quantidade, un. com., localização, then the save button.
     */
    @FXML private void txProdutoKeyPressed(KeyEvent evt) { mover(evt, txCodFabricante); }
    @FXML private void txCodFabricanteKeyPressed(KeyEvent evt) { mover(evt, txCodBarras); }
    @FXML private void txCodFabricanteKeyReleased(KeyEvent evt) {}
    @FXML private void txCodBarrasKeyPressed(KeyEvent evt) { mover(evt, txCaracteristica); }
    @FXML private void txAplicacaoKeyPressed(KeyEvent evt) { mover(evt, txFabricante); }
    @FXML private void txCustoUniActionPerformed() {}
    @FXML private void txCustoUniKeyPressed(KeyEvent evt) { mover(evt, txQuantidade); }
    @FXML private void txQuantidadeActionPerformed() {}
    @FXML private void txQuantidadeKeyPressed(KeyEvent evt) { mover(evt, txUnCom); }
    @FXML private void txUnComActionPerformed() {}
    @FXML private void txUnComKeyPressed(KeyEvent evt) { mover(evt, txLocalizacao); }
    @FXML private void txCaracteristicaKeyPressed(KeyEvent evt) { mover(evt, txAplicacao); }
    @FXML private void txFabricanteKeyPressed(KeyEvent evt) { mover(evt, txCustoUni); }
    @FXML private void txLocalizacaoKeyPressed(KeyEvent evt) { mover(evt, bCadastrarProduto); }

    /**
     * `txCustoUni` gets its own listener instead of `selecionarAoFocar` because its text is also
     * converted on focus gain and loss.
     */
    private void configurarFoco() {
        selecionarAoFocar(txCodFabricante);
        selecionarAoFocar(txCodBarras);
        selecionarAoFocar(txAplicacao);
        selecionarAoFocar(txQuantidade);
        selecionarAoFocar(txUnCom);
        selecionarAoFocar(txCaracteristica);
        selecionarAoFocar(txLocalizacao);
        txCustoUni.focusedProperty().addListener((obs, oldValue, focused) -> {
            if (focused) {
                txCustoUni.setText(service.prepararValorParaEdicao(txCustoUni.getText()));
                // The selection is deferred with `runLater` so it happens after the focus change
                // has been processed.
                Platform.runLater(txCustoUni::selectAll);
            } else {
                // When focus leaves, the typed cost is normalized and reformatted, so the field
                // always shows the formatted value.
                txCustoUni.setText(service.formatarValorCampo(service.normalizarValorMinimo(txCustoUni.getText())));
            }
        });
        txQuantidade.focusedProperty().addListener((obs, oldValue, focused) -> {
            if (!focused) txQuantidade.setText(service.formatarQuantidadeCampo(service.normalizarQuantidade(txQuantidade.getText())));
        });
        txUnCom.focusedProperty().addListener((obs, oldValue, focused) -> {
            if (!focused) txUnCom.setText(service.normalizarUcom(txUnCom.getText()));
        });
    }

    private void limitarUcom() {
        txUnCom.textProperty().addListener((obs, oldValue, value) -> {
            // Typing "UNI" becomes "UN"; the `setText` call fires this listener again with a
            // two-character value, which passes the check and stops the cycle.
            if (value != null && value.length() > 2) txUnCom.setText(value.substring(0, 2));
        });
    }

    private void selecionarAoFocar(TextField campo) {
        campo.focusedProperty().addListener((obs, oldValue, focused) -> {
            if (focused) Platform.runLater(campo::selectAll);
        });
    }

    private void gravar() {
        // With no item loaded there is nothing to update, so the dialog just closes.
        if (item == null) {
            fechar();
            return;
        }
        BigDecimal quantidade = service.normalizarQuantidade(txQuantidade.getText());
        BigDecimal custoUni = service.normalizarValorMinimo(txCustoUni.getText());
        BigDecimal valorVenda = valorVendaProduto;
        // Writing the normalized values back shows the user exactly what is validated and saved.
        txQuantidade.setText(service.formatarQuantidadeCampo(quantidade));
        txCustoUni.setText(service.formatarValorCampo(custoUni));
        txValorVenda.setText(service.formatarValorCampo(valorVenda));

        try {
            // The exception carries the offending field, which `focoValidacao` uses to move focus
            // there.
            service.validarEstoque(quantidade, custoUni, valorVenda);
        } catch (ProdutoGradeDetalheService.ProdutoGradeDetalheException e) {
            Alerta.mostrarAlerta(janelaAtual(), e.getMessage());
            focoValidacao(e.getCampo());
            return;
        }
        // A false result from `codigoRepetido` rejects the barcode and keeps the dialog open on
        // that field.
        if (!service.codigoRepetido(itens, txCodBarras.getText(), row)) {
            Alerta.mostrarAlerta(janelaAtual(), "Erro: o código de barras já foi informado.");
            txCodBarras.requestFocus();
            return;
        }

        // The item is updated in place; the sale price is not part of `Dados`.
        service.atualizarItem(item, new ProdutoGradeDetalheService.Dados(
                txProduto.getText(), txCaracteristica.getText(), quantidade, custoUni,
                txFabricante.getText(), txAplicacao.getText(), txLocalizacao.getText(),
                txCodBarras.getText(), txCodFabricante.getText(), txUnCom.getText()));

        if (aoAdicionar != null) aoAdicionar.accept(item);

        // Only the add modes pass a supplier; declining the confirmation falls through to
        // `fechar`.
        if (fornecedorProximoItem != null && Alerta.confirmar(janelaAtual(),
                "Item adicionado com sucesso!\nDeseja adicionar mais itens " + destinoAdicao + "?")) {
            // The new item replaces the current one and row goes back to -1, so the next save adds
            // instead of editing.
            item = fornecedorProximoItem.get();
            row = -1;
            preencherCampos(item);
            // Focus and selection are deferred until after the confirmation dialog has closed.
            Platform.runLater(() -> {
                txCaracteristica.requestFocus();
                txCaracteristica.selectAll();
            });
            return;
        }
        fechar();
    }

    private void focoValidacao(ProdutoGradeDetalheService.Campo campo) {
        // Fields other than cost and quantity leave focus where it is.
        if (campo == ProdutoGradeDetalheService.Campo.CUSTO) {
            txCustoUni.requestFocus();
        } else if (campo == ProdutoGradeDetalheService.Campo.QUANTIDADE) {
            txQuantidade.requestFocus();
        }
    }

    private void mover(KeyEvent evt, Node proximo) {
        if (evt.getCode() == KeyCode.ENTER) {
            proximo.requestFocus();
            evt.consume();
        }
    }

    private void fechar() {
        if (stage != null) stage.close();
    }

    /**
     * Picks the owner window for alerts: the stage first, then the button's scene window, else
     * null when the form is not yet in a scene.
     */
    private Window janelaAtual() {
        if (stage != null) return stage;
        if (bCadastrarProduto != null && bCadastrarProduto.getScene() != null) {
            return bCadastrarProduto.getScene().getWindow();
        }
        return null;
    }

    private String nulo(String texto) { return texto == null ? "" : texto; }
}
