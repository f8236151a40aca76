/*
 * Controller for a dialog that links one CadastroProdutoXmlItem from a caller's list to a product
 * picked through a search. The caller passes the stage through setStage, which builds the search
 * service. It then calls carregar, which shows the item's supplier code, name and barcode. The
 * search's final callback records the chosen product id and fills the right-hand fields. vincular
 * needs that id and a confirmation before it sends the supplier id, item, product id, barcode and
 * parsed proportion to the service. It then runs the caller's callback and closes the stage.
 */
package cadastro.cadastroprodutoxml.vincularproduto.controller;

import ajuste.layout.service.BotoesTemaInvertido;

import norvotor.ui.responsivo.AlraResponsivo;
import norvotor.ui.util.Alerta;
import norvotor.ui.util.pesquisa.model.ItemPesquisado;
import norvotor.ui.util.pesquisa.service.PesquisaService;

import cadastro.cadastroprodutoxml.model.CadastroProdutoXmlItem;
import cadastro.cadastroprodutoxml.service.CadastroProdutoXmlService;

import java.math.BigDecimal;
import java.util.List;

import javafx.application.Platform;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Region;
import javafx.stage.Stage;

public class VincularProdutoXmlController {

    @FXML
    private AnchorPane raizVincularXml;

    @FXML
    private TextField txCodigoFornecedor;

    @FXML
    private TextField txCodBarras;

    @FXML
    private TextField txProduto;

    @FXML
    private TextField txProd;

    @FXML
    private Button bPesquisar;

    @FXML
    private TextField txCodProduto1;

    @FXML
    private TextField txCodBarras1;

    @FXML
    private TextField txProporc;

    @FXML
    private TextField txProduto1;

    @FXML
    private Button jButton1;

    private final CadastroProdutoXmlService service = new CadastroProdutoXmlService();

    private Stage stage;
    /**
     * Stays null until a stage is known and is then built only once.
     */
    private PesquisaService pesquisa;
    private ObservableList<CadastroProdutoXmlItem> itens;
    private CadastroProdutoXmlItem item;
    private int idFornecedor;
    /**
     * Zero means no product has been picked yet, and vincular refuses to proceed in that case.
     */
    private int idProdutoSelecionado;
    /**
     * Optional callback that runs after a successful link and before the dialog closes.
     */
    private Runnable aposVincular;

    @FXML
    private void initialize() {
        BotoesTemaInvertido.instalar(raizVincularXml);
        ajustarBotoes();
        // Button sizes are fixed now and fixed again whenever the responsive layout adjusts the
        // root afterwards.
        AlraResponsivo.registrarAjustePosterior(raizVincularXml, this::ajustarBotoes);
        // A filter on the root sees F3 before the focused field does, and consuming it stops
        // further handling.
        raizVincularXml.addEventFilter(KeyEvent.KEY_PRESSED, evento -> {
            if (evento.getCode() == KeyCode.F3) {
                abrirPesquisaAvancada();
                evento.consume();
            }
        });

        bPesquisar.setOnAction(e -> abrirPesquisaAvancada());
        txProd.setOnAction(e -> pesquisarProduto());
        jButton1.setOnAction(e -> vincular());
        txProporc.setOnAction(e -> jButton1.requestFocus());
    }

    private void ajustarBotoes() {
        for (Button botao : List.of(bPesquisar, jButton1)) {
            // Pinning the min and max sizes to the preferred size keeps the buttons from
            // stretching or shrinking with the layout.
            botao.setMinSize(Region.USE_PREF_SIZE, Region.USE_PREF_SIZE);
            botao.setMaxSize(Region.USE_PREF_SIZE, Region.USE_PREF_SIZE);
        }
    }

    public void setStage(Stage stage) {
        this.stage = stage;
        inicializarPesquisa();
    }

    /**
     * linha indexes into itens, and an out-of-range value throws. The proportion field is reset to
     * 1 on each load.
     */
    public void carregar(ObservableList<CadastroProdutoXmlItem> itens, int linha, int idFornecedor, Runnable aposVincular) {
        this.itens = itens;
        this.item = itens.get(linha);
        this.idFornecedor = idFornecedor;
        this.aposVincular = aposVincular;

        txCodigoFornecedor.setText(item.getCodigoFornecedor());
        txProduto.setText(item.getNomeProduto());
        txCodBarras.setText(item.getCodigoBarras());
        txProporc.setText("1");

        // Deferred so focus is requested after the current layout or event pass.
        Platform.runLater(txProd::requestFocus);
    }

    private void inicializarPesquisa() {
        // The check reuses an existing instance, so repeated calls never register a second result
        // callback.
        if (stage == null || pesquisa != null) {
            return;
        }

        pesquisa = new PesquisaService(stage) {
            @Override
            public void execultarAposPesquisaDinamicofinal(ItemPesquisado itemRetorno) {
                VincularProdutoXmlController.this.preencherProdutoSelecionado(itemRetorno);
            }

            @Override
            public void codBalanca() {
            }
        };
    }

    void abrirPesquisaAvancada() {
        inicializarPesquisa();
        if (pesquisa != null) {
            pesquisa.abrirPesquisaAvancada(txProd.getText());
        }
    }

    void pesquisarProduto() {
        inicializarPesquisa();
        if (pesquisa == null) {
            return;
        }

        // Null input counts as empty, and blank input only returns focus without running a search.
        String texto = txProd.getText() == null ? "" : txProd.getText().trim();
        if (texto.isEmpty()) {
            txProd.requestFocus();
            return;
        }

        pesquisa.pesquisar(texto);
    }

    private void preencherProdutoSelecionado(ItemPesquisado itemRetorno) {
        idProdutoSelecionado = itemRetorno.getIdProduto();
        txCodBarras1.setText(itemRetorno.getCodBarras());
        txCodProduto1.setText(itemRetorno.getCodProduto());
        txProduto1.setText(itemRetorno.getProduto());
        // Focus moves to the proportion field so the user can type the quantity next.
        txProporc.requestFocus();
    }

    private void vincular() {
        if (idProdutoSelecionado == 0) {
            Alerta.mostrarAlerta(stage, "Informe o produto.");
            return;
        }

        if (!Alerta.confirmar(stage, "Deseja Vincular estes registros?")) {
            return;
        }

        // An exception from the service or the callback shows its message and leaves the dialog
        // open.
        try {
            service.vincularProduto(
                    idFornecedor,
                    item,
                    idProdutoSelecionado,
                    txCodBarras1.getText(),
                    parseProporcao()
            );
            // Runs before the info alert, so the caller's list can refresh while the message is
            // shown.
            if (aposVincular != null) {
                aposVincular.run();
            }
            Alerta.mostrarInfo(stage, "Vínculo preparado. Clique em Salvar cadastros para confirmar.");
            fechar();
        } catch (Exception e) {
            Alerta.mostrarAlerta(stage, e.getMessage());
        }
    }

    // Proporção vazia, inválida ou não positiva vale 1.
    private BigDecimal parseProporcao() {
        try {
            // For example, "2,5" becomes 2.5. Null text throws inside the try, and the catch
            // returns 1.
            BigDecimal valor = new BigDecimal(txProporc.getText().replace(",", ".").trim());
            return valor.compareTo(BigDecimal.ZERO) >= 1 ? valor : BigDecimal.ONE;
        } catch (Exception e) {
            return BigDecimal.ONE;
        }
    }

    private void fechar() {
        // The stage is null when setStage was never called, and closing is then skipped.
        if (stage != null) {
            stage.close();
        }
    }
}
