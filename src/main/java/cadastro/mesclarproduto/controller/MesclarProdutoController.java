/*
 * Runs the JavaFX screen that merges two product records into one. The user searches for a
 * product, and the search service hands the chosen result back to addItemCampos, which holds it in
 * itemSelecionado. The add buttons then copy that result into slot 0 (principal) or slot 1
 * (secondary) of lista. Radio groups pick which slot supplies each field, and criarItemMesclar
 * builds both the live preview and the model that mesclar sends to the service after the user
 * confirms. The search service is created only once a Stage is known, and the F3 shortcut filter
 * follows whichever scene currently holds the root pane.
 */
package cadastro.mesclarproduto.controller;

import ajuste.layout.service.BotoesTemaInvertido;

import norvotor.ui.util.Alerta;
import norvotor.ui.util.Valor;
import norvotor.ui.util.pesquisa.model.ItemPesquisado;
import norvotor.ui.util.pesquisa.service.PesquisaService;

import cadastro.mesclarproduto.model.MesclarModelo;
import cadastro.mesclarproduto.service.MesclarCadastroProdutoService;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleGroup;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.TilePane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

public class MesclarProdutoController {

    @FXML private AnchorPane raizMesclarProduto;
    @FXML private VBox resumoPesquisa;
    @FXML private Button bPesquisar;

    @FXML private Label tituloPrincipal;
    @FXML private Label tituloDuplicado;
    @FXML private Label codigoPrincipal;
    @FXML private Label codigoDuplicado;
    @FXML private TextField resultadoNome;
    @FXML private TextField resultadoBarras;
    @FXML private TextField resultadoCodigo;
    @FXML private TextField resultadoCusto;
    @FXML private TextField resultadoPreco;
    @FXML private Label resultadoQuantidade;

    @FXML private TilePane cartoesCadastro;
    @FXML private TextField txProd;
    @FXML private Label txProduto;
    @FXML private Label txCaracteristica;
    @FXML private Label txCodigoBarra;
    @FXML private Label txCodigoProduto;
    @FXML private Label txQuantidade;
    @FXML private Label txCusto;
    @FXML private Label txPreco;
    @FXML private RadioButton jRadioSomarQuantidade;
    @FXML private Button bADDP;
    @FXML private RadioButton jRadioCodBarrasP;
    @FXML private TextField txCodBarrasP;
    @FXML private RadioButton jRadioCodigoInternoP;
    @FXML private TextField txCodInternoP;
    @FXML private RadioButton jRadioQuantidadeP;
    @FXML private TextField txQuantidadeP;
    @FXML private RadioButton jRadioCustoP;
    @FXML private TextField txCustoP;
    @FXML private RadioButton jRadioPrecoP;
    @FXML private TextField txPrecoP;
    @FXML private RadioButton jRadioProdutoP;
    @FXML private TextField txProdutoP;
    @FXML private Button bADDS;
    @FXML private RadioButton jRadioCodigoBarraS;
    @FXML private TextField txCodBarrasS;
    @FXML private RadioButton jRadioCodInternoS;
    @FXML private TextField txCodInternoS;
    @FXML private RadioButton jRadioQuantidadeS;
    @FXML private TextField txQuantidadeS;
    @FXML private RadioButton jRadioCustoS;
    @FXML private TextField txCustoS;
    @FXML private RadioButton jRadioPrecoS;
    @FXML private TextField txPrecoS;
    @FXML private RadioButton jRadioProdutoS;
    @FXML private TextField txProdutoS;
    @FXML private Button bSalvar;

    /**
     * One group per merged field, each pairing a principal and a secondary radio button so only
     * one can be selected; the quantity group has a third, summing option.
     */
    private ToggleGroup grupoCodBarras;
    private ToggleGroup grupoCodigoInterno;
    private ToggleGroup grupoQuantidade;
    private ToggleGroup grupoCusto;
    private ToggleGroup grupoPreco;
    private ToggleGroup grupoProduto;

    private Stage stage;
    private PesquisaService pesquisa;
    /**
     * Scene that currently carries the F3 filter, kept so the filter can be removed from it when
     * the root moves to another scene.
     */
    private Scene cenaAtalhoPesquisa;
    /**
     * Held in a final field so removeEventFilter receives the same handler instance that was
     * added; as a scene filter it sees F3 before the focused control does, and consume stops
     * further handling.
     */
    private final EventHandler<KeyEvent> atalhoPesquisa = event -> {
        if (event.getCode() == KeyCode.F3) {
            abrirPesquisaAvancada();
            event.consume();
        }
    };

    /**
     * Last search result waiting to be added to a slot; null means nothing is pending, which is
     * the state in which reset leaves the add buttons disabled.
     */
    private MesclarModelo itemSelecionado;
    /**
     * After inicializarLista this always holds exactly two models: index 0 is the principal and
     * index 1 the secondary, and a slot whose id is null counts as not chosen.
     */
    private ArrayList<MesclarModelo> lista;

    private MesclarCadastroProdutoService service = new MesclarCadastroProdutoService();

    @FXML
    private void initialize() {
        BotoesTemaInvertido.instalar(raizMesclarProduto);
        // A partir de 1100 px os cartões ficam em duas colunas; abaixo disso,
        // cada cartão ocupa a largura inteira.
        cartoesCadastro.prefTileWidthProperty().bind(Bindings.createDoubleBinding(() -> {
            // Two columns split the width minus the gap: a width of 1200 with an hgap of 10 gives
            // floor(1190 / 2) - 1 = 594 per tile, while a width of 900 gives one 899 px tile;
            // Math.max keeps the value at 0 before layout, when the width is still 0.
            if (cartoesCadastro.getWidth() >= 1100) {
                return Math.max(0, Math.floor((cartoesCadastro.getWidth() - cartoesCadastro.getHgap()) / 2.0) - 1);
            }
            return Math.max(0, Math.floor(cartoesCadastro.getWidth()) - 1);
        }, cartoesCadastro.widthProperty()));
        // The root usually has no scene yet while initialize runs, so observarJanela registers
        // listeners that attach the shortcut and the Stage later.
        observarJanela();
        inicializarLista();
        inicializarEvento();
        inicializarRadio();
        // Listeners are added only after inicializarRadio has made its default selections, so
        // those selections do not trigger updates; atualizarResultado reads lista, which must
        // already exist at this point.
        for (ToggleGroup grupo : List.of(
                grupoCodBarras, grupoCodigoInterno, grupoQuantidade,
                grupoCusto, grupoPreco, grupoProduto)) {
            grupo.selectedToggleProperty().addListener((obs, antes, depois) -> atualizarResultado());
        }
        // With both slots empty, reset hides the summary and disables the add buttons, and
        // atualizarResultado shows the placeholder titles and disables saving.
        reset();
        atualizarResultado();
    }

    /**
     * Covers both a scene that already exists and one assigned later; runLater retries creating
     * the search service after the current event, when the window may already be attached.
     */
    private void observarJanela() {
        observarCena(raizMesclarProduto.getScene());
        raizMesclarProduto.sceneProperty().addListener((obs, oldScene, newScene) -> observarCena(newScene));
        Platform.runLater(this::inicializarPesquisaSePossivel);
    }

    /**
     * Each scene gets the F3 filter; a Stage window is captured immediately if present, otherwise
     * the windowProperty listener captures it once the scene is shown.
     */
    private void observarCena(Scene cena) {
        configurarAtalhoPesquisa(cena);
        if (cena == null) return;
        if (cena.getWindow() instanceof Stage janela) {
            stage = janela;
            inicializarPesquisaSePossivel();
        }
        cena.windowProperty().addListener((obs, oldWindow, newWindow) -> {
            if (newWindow instanceof Stage janela) {
                stage = janela;
                inicializarPesquisaSePossivel();
            }
        });
    }

    /**
     * Passing the scene that already has the filter does nothing, so the filter is never added
     * twice; passing null only removes it from the previous scene.
     */
    private void configurarAtalhoPesquisa(Scene cena) {
        if (cenaAtalhoPesquisa == cena) return;
        if (cenaAtalhoPesquisa != null) {
            cenaAtalhoPesquisa.removeEventFilter(KeyEvent.KEY_PRESSED, atalhoPesquisa);
        }
        cenaAtalhoPesquisa = cena;
        if (cena != null) {
            cena.addEventFilter(KeyEvent.KEY_PRESSED, atalhoPesquisa);
        }
    }

    /**
     * Can be called any number of times, but creates the service at most once and only when a
     * Stage exists; the anonymous subclass routes each chosen search result into addItemCampos,
     * and the scale-code hook is left empty.
     */
    private void inicializarPesquisaSePossivel() {
        if (pesquisa != null || stage == null) return;
        pesquisa = new PesquisaService(stage) {
            @Override
            public void execultarAposPesquisaDinamicofinal(ItemPesquisado item) {
                addItemCampos(item);
            }

            @Override
            public void codBalanca() {
            }
        };
    }

    /**
     * Replaces both slots with fresh empty models, so calling it again (as resettudo does)
     * discards any previous principal and secondary choices.
     */
    private void inicializarLista() {
        lista = new ArrayList<>();
        lista.add(new MesclarModelo());
        lista.add(new MesclarModelo());
    }

    /**
     * Triggered by Enter in the search field; if no Stage has been captured yet, the user is told
     * to wait instead of searching.
     */
    private void pesquisarProduto() {
        inicializarPesquisaSePossivel();
        if (pesquisa == null) {
            Alerta.mostrarAlerta(stage, "Aguarde a janela inicializar para pesquisar o produto.");
            return;
        }
        pesquisa.setTextoPesq(txProd.getText());
    }

    /**
     * Shared by the search button and the F3 filter, with the same Stage guard as
     * pesquisarProduto.
     */
    void abrirPesquisaAvancada() {
        inicializarPesquisaSePossivel();
        if (pesquisa == null) {
            Alerta.mostrarAlerta(stage, "Aguarde a janela inicializar para pesquisar o produto.");
            return;
        }
        pesquisa.abrirPesquisaAvancada(txProd.getText());
    }

    /**
     * Because the secondary barcode radio is disabled and never selected in code, the user cannot
     * pick the secondary barcode from this screen.
     */
    private void inicializarRadio() {
        grupoCodBarras = new ToggleGroup();
        jRadioCodBarrasP.setToggleGroup(grupoCodBarras);
        jRadioCodigoBarraS.setToggleGroup(grupoCodBarras);
        jRadioCodigoBarraS.setDisable(true);

        grupoCodigoInterno = new ToggleGroup();
        jRadioCodigoInternoP.setToggleGroup(grupoCodigoInterno);
        jRadioCodInternoS.setToggleGroup(grupoCodigoInterno);

        grupoQuantidade = new ToggleGroup();
        jRadioQuantidadeP.setToggleGroup(grupoQuantidade);
        jRadioQuantidadeS.setToggleGroup(grupoQuantidade);
        jRadioSomarQuantidade.setToggleGroup(grupoQuantidade);

        grupoCusto = new ToggleGroup();
        jRadioCustoP.setToggleGroup(grupoCusto);
        jRadioCustoS.setToggleGroup(grupoCusto);

        grupoPreco = new ToggleGroup();
        jRadioPrecoP.setToggleGroup(grupoPreco);
        jRadioPrecoS.setToggleGroup(grupoPreco);

        grupoProduto = new ToggleGroup();
        jRadioProdutoP.setToggleGroup(grupoProduto);
        jRadioProdutoS.setToggleGroup(grupoProduto);

        // Every field starts out taking the principal's value.
        jRadioCodBarrasP.setSelected(true);
        jRadioCodigoInternoP.setSelected(true);
        jRadioQuantidadeP.setSelected(true);
        jRadioCustoP.setSelected(true);
        jRadioPrecoP.setSelected(true);
        jRadioProdutoP.setSelected(true);
    }

    /**
     * Copies the search result into a fresh model; if the stock value cannot be turned into a
     * BigDecimal (for example null or non-numeric), the exception is swallowed and the quantity
     * stays zero.
     */
    private void carregaItemSelecionado(ItemPesquisado item) {
        itemSelecionado = new MesclarModelo();
        itemSelecionado.setCodBarras(item.getCodBarras());
        itemSelecionado.setCodProduto(item.getCodProduto());
        itemSelecionado.setCusto(item.getCustoMedio());
        itemSelecionado.setId(item.getIdProduto());
        itemSelecionado.setPreco(item.getPreco());
        itemSelecionado.setProduto(item.getProduto());
        BigDecimal quantidade = BigDecimal.ZERO;
        try {
            quantidade = new BigDecimal(item.getEstoque());
        } catch (Exception ignored) {
        }
        itemSelecionado.setQuantidade(quantidade);
    }

    private void addItemCampos(ItemPesquisado item) {
        carregaItemSelecionado(item);
        carregarCampos(item.getCaracteristica());
    }

    /**
     * Fills the summary card from itemSelecionado and enables both add buttons, which are
     * otherwise disabled by reset.
     */
    private void carregarCampos(String caracteristica) {
        txProduto.setText(itemSelecionado.getProduto());
        txCodigoBarra.setText(itemSelecionado.getCodBarras());
        txCodigoProduto.setText(itemSelecionado.getCodProduto());
        txCaracteristica.setText(caracteristica);
        txQuantidade.setText(Valor.formataQuantidade(itemSelecionado.getQuantidade()));
        txCusto.setText(Valor.formataValor(itemSelecionado.getCusto()));
        txPreco.setText(Valor.formataValor(itemSelecionado.getPreco()));
        resumoPesquisa.setVisible(true);
        resumoPesquisa.setManaged(true);
        bADDP.setDisable(false);
        bADDS.setDisable(false);
    }

    /**
     * Full reset after a successful merge: clears both slots and both cards, then refreshes the
     * preview, which disables saving again.
     */
    private void resettudo() {
        inicializarLista();
        txCodBarrasP.setText("");
        txCodInternoP.setText("");
        txCustoP.setText("");
        txProdutoP.setText("");
        txPrecoP.setText("");
        txQuantidadeP.setText("");
        txCodBarrasS.setText("");
        txCodInternoS.setText("");
        txCustoS.setText("");
        txProdutoS.setText("");
        txPrecoS.setText("");
        txQuantidadeS.setText("");
        reset();
        atualizarResultado();
    }

    /**
     * Clears only the pending search result and its summary; the slots in lista and the card text
     * fields are left untouched.
     */
    private void reset() {
        txProduto.setText("");
        txCaracteristica.setText("");
        txCodigoBarra.setText("");
        txCodigoProduto.setText("");
        txPreco.setText("");
        txCusto.setText("");
        txQuantidade.setText("");
        itemSelecionado = null;
        resumoPesquisa.setVisible(false);
        resumoPesquisa.setManaged(false);
        bADDP.setDisable(true);
        bADDS.setDisable(true);
        txProd.requestFocus();
    }

    private void inicializarEvento() {
        txProd.setOnAction(e -> pesquisarProduto());
        bPesquisar.setOnAction(e -> abrirPesquisaAvancada());
        bADDP.setOnAction(e -> addP());
        bADDS.setOnAction(e -> addS());
        bSalvar.setOnAction(e -> mesclar());
    }

    /**
     * Checks run in order (principal chosen, secondary chosen, different ids), so the first
     * missing condition is the one reported.
     */
    private boolean mesclar() {
        if (lista.get(0).getId() == null) {
            Alerta.mostrarAlerta(stage, "Informe o cadastro do produto principal.");
            return false;
        }
        if (lista.get(1).getId() == null) {
            Alerta.mostrarAlerta(stage, "Informe o cadastro do produto secundário.");
            return false;
        }
        if (lista.get(0).getId().equals(lista.get(1).getId())) {
            Alerta.mostrarAlerta(stage, "Para unir, é necessário selecionar dois cadastros diferentes.");
            return false;
        }

        // Declining the confirmation returns without touching anything; on a service exception the
        // slots are kept so the user can retry, and only success leads to resettudo.
        try {
            MesclarModelo item = criarItemMesclar();
            if (!Alerta.confirmar(stage, textoConfirmacao(item))) return false;
            service.mesclar(item);
            Alerta.mostrarInfo(stage, "Produtos unificados.");
            resettudo();
            txProd.requestFocus();
            return true;
        } catch (Exception e) {
            Alerta.mostrarAlerta(stage, "Erro ao mesclar os produtos:\n" + e.getMessage());
            return false;
        }
    }

    /**
     * Ids and the final values come from the merged item, while the two original names come from
     * the slots, so the user sees both sides next to the result.
     */
    private String textoConfirmacao(MesclarModelo item) {
        return "Cadastro mantido: #" + item.getIdP() + " — " + lista.get(0).getProduto()
                + "\nCadastro excluído após a união: #" + item.getIdS()
                + " — " + lista.get(1).getProduto()
                + "\n\nNome final: " + item.getProduto()
                + "\nCódigo de barras: " + item.getCodBarras()
                + "\nCódigo interno: " + item.getCodProduto()
                + "\nCusto: " + Valor.formataValor(item.getCusto())
                + "\nPreço: " + Valor.formataValor(item.getPreco())
                + "\nEstoque final: " + Valor.formataQuantidade(item.getQuantidade())
                + "\nLotes existentes serão transferidos com seus IDs e histórico preservados. Se o saldo dos lotes não corresponder ao estoque final, a união será cancelada."
                + "\n\nConfirma a união dos cadastros?";
    }

    /**
     * Runs after every radio change and every slot load; saving stays disabled unless both ids are
     * set and differ, so picking the same product twice clears the preview.
     */
    private void atualizarResultado() {
        MesclarModelo p = lista.get(0);
        MesclarModelo s = lista.get(1);
        tituloPrincipal.setText(p.getId() == null ? "Selecione o cadastro principal" : p.getProduto());
        tituloDuplicado.setText(s.getId() == null ? "Selecione o cadastro duplicado" : s.getProduto());
        codigoPrincipal.setText(p.getId() == null ? "" : "ID " + p.getId() + " · Código " + p.getCodProduto());
        codigoDuplicado.setText(s.getId() == null ? "" : "ID " + s.getId() + " · Código " + s.getCodProduto());
        boolean pronto = p.getId() != null && s.getId() != null && !p.getId().equals(s.getId());
        bSalvar.setDisable(!pronto);
        if (!pronto) {
            for (TextField campo : List.of(resultadoNome, resultadoBarras, resultadoCodigo,
                    resultadoCusto, resultadoPreco)) {
                campo.clear();
            }
            resultadoQuantidade.setText("—");
            return;
        }
        try {
            MesclarModelo item = criarItemMesclar();
            resultadoNome.setText(item.getProduto());
            resultadoBarras.setText(item.getCodBarras());
            resultadoCodigo.setText(item.getCodProduto());
            resultadoCusto.setText(Valor.formataValor(item.getCusto()));
            resultadoPreco.setText(Valor.formataValor(item.getPreco()));
            resultadoQuantidade.setText(Valor.formataQuantidade(item.getQuantidade()));
        } catch (Exception e) {
            resultadoQuantidade.setText("Selecione uma opção");
            bSalvar.setDisable(true);
        }
    }

    /**
     * For each text or price field, the principal radio being selected takes slot 0, and any other
     * state of that group takes slot 1.
     */
    private MesclarModelo criarItemMesclar() throws Exception {
        MesclarModelo item = new MesclarModelo();
        item.setIdP(lista.get(0).getId());
        item.setIdS(lista.get(1).getId());
        item.setCodBarras(jRadioCodBarrasP.isSelected()
                ? lista.get(0).getCodBarras() : lista.get(1).getCodBarras());
        item.setCodProduto(jRadioCodigoInternoP.isSelected()
                ? lista.get(0).getCodProduto() : lista.get(1).getCodProduto());
        item.setProduto(jRadioProdutoP.isSelected()
                ? lista.get(0).getProduto() : lista.get(1).getProduto());
        item.setCusto(jRadioCustoP.isSelected()
                ? lista.get(0).getCusto() : lista.get(1).getCusto());
        item.setPreco(jRadioPrecoP.isSelected()
                ? lista.get(0).getPreco() : lista.get(1).getPreco());

        BigDecimal quantidade;
        // Null quantities are passed through valorOuZero for a single side; the summing option
        // hands both raw quantities to quantidadeMesclada with the flag true.
        if (jRadioQuantidadeP.isSelected()) {
            quantidade = MesclarCadastroProdutoService.valorOuZero(lista.get(0).getQuantidade());
        } else if (jRadioQuantidadeS.isSelected()) {
            quantidade = MesclarCadastroProdutoService.valorOuZero(lista.get(1).getQuantidade());
        } else if (jRadioSomarQuantidade.isSelected()) {
            quantidade = MesclarCadastroProdutoService.quantidadeMesclada(
                    lista.get(0).getQuantidade(), lista.get(1).getQuantidade(), true);
        } else {
            // Caught by atualizarResultado as a hint to the user and by mesclar as an alert.
            throw new Exception("Selecione como a quantidade deve ser mantida.");
        }
        item.setQuantidade(quantidade);
        return item;
    }

    /**
     * The card receives the already formatted label texts for display, while carregarItemNaLista
     * stores the raw values; reset then clears the pending result, so a new search is needed
     * before the next add.
     */
    private void addP() {
        if (itemSelecionado != null) {
            txCodBarrasP.setText(txCodigoBarra.getText());
            txProdutoP.setText(txProduto.getText());
            txCodInternoP.setText(txCodigoProduto.getText());
            txPrecoP.setText(txPreco.getText());
            txCustoP.setText(txCusto.getText());
            txQuantidadeP.setText(txQuantidade.getText());
            carregarItemNaLista(0);
            reset();
        } else {
            Alerta.mostrarAlerta(stage, "Pesquise um produto.");
        }
    }

    /**
     * Overwrites the fields of the existing slot object rather than replacing it, then refreshes
     * the preview; callers make sure itemSelecionado is not null first.
     */
    private void carregarItemNaLista(int index) {
        lista.get(index).setId(itemSelecionado.getId());
        lista.get(index).setCodBarras(itemSelecionado.getCodBarras());
        lista.get(index).setProduto(itemSelecionado.getProduto());
        lista.get(index).setCodProduto(itemSelecionado.getCodProduto());
        lista.get(index).setPreco(itemSelecionado.getPreco());
        lista.get(index).setCusto(itemSelecionado.getCusto());
        lista.get(index).setQuantidade(itemSelecionado.getQuantidade());
        atualizarResultado();
    }

    /**
     * Mirrors addP for slot 1; loading the same product into both slots leaves saving disabled.
     */
    private void addS() {
        if (itemSelecionado != null) {
            txCodBarrasS.setText(txCodigoBarra.getText());
            txProdutoS.setText(txProduto.getText());
            txCodInternoS.setText(txCodigoProduto.getText());
            txPrecoS.setText(txPreco.getText());
            txCustoS.setText(txCusto.getText());
            txQuantidadeS.setText(txQuantidade.getText());
            carregarItemNaLista(1);
            reset();
        } else {
            Alerta.mostrarAlerta(stage, "Pesquise um produto.");
        }
    }
}
