/*
 * JavaFX controller for a detail form that edits one imported product item at a time, taken from a
 * shared list that the caller supplies. setStage must run first, because alerts and the category
 * window use the stage and its JanelaAuxiliar; after that, carregar(list, index, callback) fills
 * the form. The navigation and save buttons write the form back into the current item through
 * salvar and then move the index. Focus-lost listeners keep unit cost, margin and price in step,
 * using the total cost kept in custo. The LORLANEX panel is shown or hidden once by the business
 * segment, and its visibility decides how salvar stores the regulatory fields.
 */
package cadastro.cadastroprodutoxml.detalhesproduto.controller;

import ajuste.layout.service.BotoesTemaInvertido;

import norvotor.ui.metodos.FormatGeral;
import norvotor.ui.metodos.Validacao;
import norvotor.ui.responsivo.AlraResponsivo;
import norvotor.ui.util.Alerta;
import norvotor.ui.util.JanelaAuxiliar;
import norvotor.ui.util.Valor;

import cadastro.cadastroProduto.model.ClasseTerap;
import cadastro.cadastroProduto.model.TipoMed;
import cadastro.cadastroprodutoxml.model.CadastroProdutoXmlItem;
import cadastro.cadastroprodutoxml.service.CadastroProdutoXmlService;

import core.model.AppContext;
import core.model.SegmentoRegra;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.List;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Control;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputControl;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

public class DetalhesProdutoController {

    @FXML
    private AnchorPane raizDetalhesXml;

    @FXML
    private Button jButton1, jButton2, jButton5, btSalvarProduto;

    @FXML
    private Label lbl1, lbl2;

    @FXML
    private TextField txCodFornecedor, txCodProduto, txCodAnvisa, txLocalizacaoEstoque,
            txProduto, txCodBarra, txCaract, txFabricante, txUnidadeComercial,
            txCustoUnitario, txProporcao, txMargem, txPreco, txNCM,
            txCEST, txCfop, txOrigem;

    @FXML
    private ComboBox<String> cbCategoria, txCFOP;

    @FXML
    private CheckBox cbValidade;

    @FXML
    private VBox painelLorlanex;

    @FXML
    private ComboBox<TipoMed> cbTipoMed;

    @FXML
    private ComboBox<ClasseTerap> cbClasseTerap;

    @FXML
    private ComboBox<String> cbTipoReceituarioLorlanex;

    @FXML
    private TextField txValidadeReceitaLorlanexDias;

    @FXML
    private Label lblRegraReceituarioLorlanex;

    /**
     * Supplies the category list and the CEST lookup for an NCM.
     */
    private final CadastroProdutoXmlService service = new CadastroProdutoXmlService();

    private Stage stage;
    private JanelaAuxiliar janelaAuxiliar;

    /**
     * The list is the caller's own; salvar changes its items in place and never replaces them.
     */
    private ObservableList<CadastroProdutoXmlItem> itens;
    private int linha;
    /**
     * Unit cost times quantity of the current item, recomputed on every carregar.
     */
    private BigDecimal custo = BigDecimal.ZERO;
    /**
     * Run after each successful save; may be null.
     */
    private Runnable aposSalvar;

    @FXML
    private void initialize() {
        // The buttons are pinned to their preferred size now, and again through the callback
        // registered for the responsive adjustment.
        BotoesTemaInvertido.instalar(raizDetalhesXml);
        ajustarBotoes();
        AlraResponsivo.registrarAjustePosterior(raizDetalhesXml, this::ajustarBotoes);

        // Fixed CFOP choices for the combo; the supplier CFOP is shown separately in txCfop and
        // mapped onto this list by normalizarCfop.
        txCFOP.getItems().setAll("5102", "5405", "5101", "5103", "5104", "5115", "5656", "5655", "5667");
        configurarLorlanex();
        configurarNavegacaoPorEnter();

        // A failed save, such as a LORLANEX validation alert, keeps the form on the current item.
        jButton1.setOnAction(e -> {
            if (salvar()) proximo();
        });

        jButton2.setOnAction(e -> {
            if (salvar()) atras();
        });

        btSalvarProduto.setOnAction(e -> {
            if (salvar()) {
                Alerta.mostrarInfo(stage, "Produto salvo", "Os dados deste produto foram atualizados. Use Anterior e Próximo para trocar de produto.");
            }
        });

        jButton5.setOnAction(e -> abrirCategoria());

        // After focus leaves, a unit shorter than two characters after trimming ("" or "U")
        // becomes "UN".
        txUnidadeComercial.focusedProperty().addListener((obs, estava, esta) -> {
            if (!esta && textoSeguro(txUnidadeComercial.getText()).trim().length() < 2) {
                txUnidadeComercial.setText("UN");
            }
        });

        txProporcao.focusedProperty().addListener((obs, estava, esta) -> {
            if (!esta) proporcaoFocusLost();
        });

        txMargem.focusedProperty().addListener((obs, estava, esta) -> {
            // On focus the percent sign is stripped and the text selected, so typing replaces the
            // bare number.
            if (esta) {
                txMargem.setText(txMargem.getText().replace("%", ""));
                txMargem.selectAll();
            } else {
                margemFocusLost();
            }
        });

        txPreco.focusedProperty().addListener((obs, estava, esta) -> {
            if (!esta) precoFocusLost();
        });

        txNCM.focusedProperty().addListener((obs, estava, esta) -> {
            if (!esta) ncmFocusLost();
        });

        txCEST.focusedProperty().addListener((obs, estava, esta) -> {
            // A CEST made only of spaces is emptied.
            if (!esta && textoSeguro(txCEST.getText()).isBlank()) {
                txCEST.clear();
            }
        });
    }

    private void ajustarBotoes() {
        // Min and max both set to the preferred size, so layout can neither shrink nor stretch
        // these buttons.
        for (Button botao : List.of(jButton1, jButton2, jButton5, btSalvarProduto)) {
            botao.setMinSize(Region.USE_PREF_SIZE, Region.USE_PREF_SIZE);
            botao.setMaxSize(Region.USE_PREF_SIZE, Region.USE_PREF_SIZE);
        }
    }

    public void setStage(Stage stage) {
        this.stage = stage;
        // abrirCategoria depends on this helper, so opening categories before setStage fails.
        janelaAuxiliar = new JanelaAuxiliar(stage);
    }

    public void carregar(ObservableList<CadastroProdutoXmlItem> itens, int linha, Runnable aposSalvar) {
        this.itens = itens;
        this.linha = linha;
        this.aposSalvar = aposSalvar;

        // Categories load before carregar() so that the item's category can be selected in the
        // combo.
        carregarCategorias();
        carregar();
        // Deferred with runLater so the focus request runs after the current FX event is handled.
        Platform.runLater(() -> focar(txProduto));
    }

    private void configurarNavegacaoPorEnter() {
        // Order used by Enter to move between fields; it does not depend on layout.
        List<Control> ordem = List.of(
                txProduto, txCodBarra, txCodFornecedor, txCodProduto,
                cbCategoria, txCaract, txFabricante, txLocalizacaoEstoque,
                txUnidadeComercial, txProporcao, txCustoUnitario, txMargem, txPreco,
                txNCM, txCEST, txCfop, txCFOP, txOrigem, txCodAnvisa,
                cbTipoMed, cbClasseTerap, cbTipoReceituarioLorlanex,
                txValidadeReceitaLorlanexDias, cbValidade, btSalvarProduto
        );

        // The last entry (the save button) gets no Enter handler, so it keeps its own behaviour.
        for (int i = 0; i < ordem.size() - 1; i++) {
            // Effectively final copy of i for the lambda.
            int indice = i;
            configurarEnter(ordem.get(i), () -> focarProximo(ordem, indice));
        }
    }

    /**
     * Skips disabled or hidden controls; for example, with a non-controlled class, Enter on
     * cbClasseTerap jumps past the disabled receipt combo and validity field. If no later control
     * qualifies, focus stays where it is.
     */
    private void focarProximo(List<Control> ordem, int indice) {
        for (int i = indice + 1; i < ordem.size(); i++) {
            Control candidato = ordem.get(i);
            if (!candidato.isDisabled() && visivelNaHierarquia(candidato)) {
                focar(candidato);
                return;
            }
        }
    }

    /**
     * isVisible reflects only a node's own flag, so children of the hidden LORLANEX panel still
     * report true; the parent chain has to be checked.
     */
    private boolean visivelNaHierarquia(Node controle) {
        for (Node atual = controle; atual != null; atual = atual.getParent()) {
            if (!atual.isVisible()) return false;
        }
        return true;
    }

    private void configurarEnter(Control atual, Runnable proximo) {
        // A TextField fires its ActionEvent on Enter, so onAction is used; this replaces any
        // onAction set elsewhere.
        if (atual instanceof TextField campo) {
            campo.setOnAction(evento -> {
                proximo.run();
                evento.consume();
            });
            return;
        }

        // Combos and the check box have no such action for Enter, so the key is caught directly;
        // consuming it stops further Enter handling.
        atual.addEventHandler(KeyEvent.KEY_PRESSED, evento -> {
            if (evento.getCode() == KeyCode.ENTER) {
                proximo.run();
                evento.consume();
            }
        });
    }

    private void focar(Control controle) {
        controle.requestFocus();
        // Selecting all lets the user overwrite the value at once.
        if (controle instanceof TextInputControl campo) {
            campo.selectAll();
        }
    }

    private void carregar() {
        // linha must be a valid index into itens; the navigation methods keep it in range.
        CadastroProdutoXmlItem item = itens.get(linha);

        // Position is shown 1-based: index 0 of 5 reads "1" and "de 5".
        lbl1.setText(String.valueOf((linha + 1)));
        lbl2.setText("de " + itens.size());

        txProduto.setText(item.getNomeProduto());
        txCodBarra.setText(item.getCodigoBarras());
        txUnidadeComercial.setText(item.getUnidadeComercial());
        // Kept as the cost of the whole stored quantity (loaded unit cost times that quantity);
        // proporcaoFocusLost always divides this value, not the field text.
        BigDecimal custoUnitario = valor(item.getCustoUnitario());
        // Example: unit cost 12.00 with proportion "1 PARA 6" gives custo 72.00.
        custo = custoUnitario.multiply(proporcao(item.getProporcao().replace("1 PARA ", "")));
        // A missing price counts as zero.
        BigDecimal preco = valor(item.getPreco());

        txNCM.setText(item.getNcm());
        txCEST.setText(item.getCest());
        txCfop.setText(item.getCfopFornecedor());
        txOrigem.setText(item.getOrigem());
        // Shows only the quantity, with decimal comma turned into a dot, so "1 PARA 6,5" appears
        // as "6.5".
        txProporcao.setText(item.getProporcao().replace("1 PARA ", "").replace(",", "."));

        cbCategoria.getSelectionModel().select(item.getCategoria());
        txCodFornecedor.setText(item.getCodigoNotaFiscal());
        txCustoUnitario.setText(Valor.formataValor(custoUnitario));
        // Margin is the fraction price/cost − 1: price 15.00 over cost 12.00 gives 0.25.
        txMargem.setText(FormatGeral.formatPorcentagem(margem(preco, custoUnitario)));
        txPreco.setText(Valor.formataValor(preco));
        txCFOP.getSelectionModel().select(normalizarCfop(item.getCfop()));
        txCodProduto.setText(item.getCodigoProduto());
        txCaract.setText(item.getCaracteristica());
        txFabricante.setText(item.getFabricante());
        txLocalizacaoEstoque.setText(item.getLocalizacaoEstoque());
        txCodAnvisa.setText(item.getCodigoAnvisa());
        // If the stored id is not in the list, the selection left by the previous item stays.
        selecionarTipoLorlanex(item.getTipoLorlanex());
        selecionarClasseLorlanex(item.getClasseLorlanex());
        // Set before the rule refresh, which may force it on when the class is above 0.
        cbValidade.setSelected(item.isLoteValidade());
        // Receipt fields are loaded after type and class, because the type and class listeners
        // clear them whenever the pair is not controlled.
        if (item.getTipoReceituarioLorlanex() == null) {
            cbTipoReceituarioLorlanex.getSelectionModel().clearSelection();
        } else {
            // The stored receipt type is 1-based and follows the order of the list built in
            // configurarLorlanex, so 1 selects index 0. Saving adds 1 back.
            cbTipoReceituarioLorlanex.getSelectionModel().select(item.getTipoReceituarioLorlanex() - 1);
        }
        txValidadeReceitaLorlanexDias.setText(item.getValidadeReceitaLorlanexDias() == null
                ? "" : item.getValidadeReceitaLorlanexDias().toString());
        // Brings enabled state and hint text in line with the values just loaded.
        atualizarCamposRegraReceituarioLorlanex();
    }

    private boolean salvar() {
        // With no list loaded, nothing is saved and navigation does not happen.
        if (itens == null || itens.isEmpty()) return false;

        // Fields are written straight into the shared item; a later LORLANEX failure returns
        // false, but the fields above it stay written.
        CadastroProdutoXmlItem item = itens.get(linha);

        item.setNomeProduto(textoSeguro(txProduto.getText()).toUpperCase().trim());
        String codBarra = textoSeguro(txCodBarra.getText()).trim();
        // A barcode rejected by Validacao.isValidoSemZeroEAN13 is saved as empty.
        if (!Validacao.isValidoSemZeroEAN13(codBarra)) {
            codBarra = "";
        }

        item.setCodigoBarras(codBarra);

        item.setUnidadeComercial(textoSeguro(txUnidadeComercial.getText()).toUpperCase().trim());
        // Two decimals, banker's rounding: 6.125 becomes 6.12 and 6.135 becomes 6.14.
        item.setCustoUnitario(parseDecimal(txCustoUnitario.getText()).setScale(2, RoundingMode.HALF_EVEN));
        item.setPreco(parseDecimal(txPreco.getText()).setScale(2, RoundingMode.HALF_EVEN));

        item.setNcm(textoSeguro(txNCM.getText()).trim());
        item.setCest(textoSeguro(txCEST.getText()).trim());
        // May be null when no CFOP is selected.
        item.setCfop(txCFOP.getSelectionModel().getSelectedItem());
        item.setOrigem(textoSeguro(txOrigem.getText()).trim());
        // Adds back the prefix that carregar removed; after the focus-lost formatting, a quantity
        // of 12 is saved as "1 PARA 12.000".
        item.setProporcao("1 PARA " + textoSeguro(txProporcao.getText()));

        item.setCategoria(cbCategoria.getSelectionModel().getSelectedItem());
        // May still be forced to true by salvarDadosLorlanex when the class is above 0.
        item.setLoteValidade(cbValidade.isSelected());

        // Example: " ab.12/3 " becomes "AB123".
        item.setCodigoProduto(limpar(txCodProduto.getText()).replace(".", "").replace("/", ""));
        item.setCaracteristica(limpar(txCaract.getText()));
        item.setFabricante(limpar(txFabricante.getText()));
        item.setLocalizacaoEstoque(limpar(txLocalizacaoEstoque.getText()));
        item.setCodigoAnvisa(limpar(txCodAnvisa.getText()));
        if (!salvarDadosLorlanex(item)) return false;

        // The callback runs only after every check has passed.
        if (aposSalvar != null) aposSalvar.run();

        return true;
    }

    private void configurarLorlanex() {
        // Type ids 0 and 1 and class ids 0 to 2 are the values stored on the item; save and load
        // match on these ids.
        cbTipoMed.setItems(FXCollections.observableArrayList(
                new TipoMed(0, "Medicamento"),
                new TipoMed(1, "Insumo")
        ));
        cbClasseTerap.setItems(FXCollections.observableArrayList(
                new ClasseTerap(0, "Sem controle"),
                new ClasseTerap(1, "Antimicrobiano"),
                new ClasseTerap(2, "Sujeito a controle especial")
        ));
        // Each entry's leading number is its index plus one, which is the value stored as the
        // receipt type.
        cbTipoReceituarioLorlanex.setItems(FXCollections.observableArrayList(
                "1 - Receita branca",
                "2 - Notificação azul",
                "3 - Notificação branca",
                "4 - Notificação amarela"
        ));
        // Items start as the first type and first class with no receipt type until carregar
        // selects stored values.
        cbTipoMed.getSelectionModel().selectFirst();
        cbClasseTerap.getSelectionModel().selectFirst();
        cbTipoReceituarioLorlanex.getSelectionModel().clearSelection();

        // Decided once at startup; salvarDadosLorlanex uses the panel's visibility as the switch.
        boolean usaLorlanex = SegmentoRegra.usaLorlanex(AppContext.tipoRamoAtividade);
        painelLorlanex.setVisible(usaLorlanex);
        // Unmanaged as well as hidden, so the panel takes no space when LORLANEX is off.
        painelLorlanex.setManaged(usaLorlanex);

        // Type and class changes recompute which receipt fields are enabled; receipt and validity
        // changes only refresh the hint.
        cbTipoMed.valueProperty().addListener((obs, anterior, atual) -> atualizarCamposRegraReceituarioLorlanex());
        cbClasseTerap.valueProperty().addListener((obs, anterior, atual) -> atualizarCamposRegraReceituarioLorlanex());
        cbTipoReceituarioLorlanex.valueProperty().addListener((obs, anterior, atual) -> atualizarAvisoRegraReceituarioLorlanex());
        txValidadeReceitaLorlanexDias.textProperty().addListener((obs, anterior, atual) -> atualizarAvisoRegraReceituarioLorlanex());
    }

    private boolean salvarDadosLorlanex(CadastroProdutoXmlItem item) {
        // With the panel hidden, every LORLANEX field is reset to its default and marked unconfirmed,
        // and saving still succeeds.
        if (!painelLorlanex.isVisible()) {
            item.setTipoLorlanex(0);
            item.setClasseLorlanex(0);
            item.setTipoReceituarioLorlanex(null);
            item.setValidadeReceitaLorlanexDias(null);
            item.setLorlanexConfirmado(false);
            return true;
        }

        // A controlled product is the pair Medicamento (type 0) with class "Sujeito a controle
        // especial" (2).
        TipoMed tipo = cbTipoMed.getValue();
        ClasseTerap classe = cbClasseTerap.getValue();
        if (tipo == null || classe == null) {
            Alerta.mostrarInfo(stage, "Informe o tipo e a classe LORLANEX do produto.");
            return false;
        }

        item.setTipoLorlanex(tipo.getIdTipoMed());
        item.setClasseLorlanex(classe.getIdClasseTerap());
        boolean controlado = tipo.getIdTipoMed() == 0 && classe.getIdClasseTerap() == 2;

        // Any class other than "Sem controle" forces lot and validity tracking, whatever the check
        // box says.
        if (classe.getIdClasseTerap() > 0) item.setLoteValidade(true);
        // Non-controlled products never keep receipt data, even if some was stored earlier.
        if (!controlado) {
            item.setTipoReceituarioLorlanex(null);
            item.setValidadeReceitaLorlanexDias(null);
            return confirmarDadosLorlanex(item);
        }

        // Index 0 to 3 in the list built by configurarLorlanex; -1 means nothing is chosen.
        int indiceReceituario = cbTipoReceituarioLorlanex.getSelectionModel().getSelectedIndex();
        if (indiceReceituario < 0) {
            Alerta.mostrarInfo(stage, "Informe o receituário exigido para o medicamento controlado.");
            cbTipoReceituarioLorlanex.requestFocus();
            return false;
        }

        try {
            // Example: "30" is accepted; "45", "0", "" or "abc" all end in the alert below.
            int validade = Integer.parseInt(txValidadeReceitaLorlanexDias.getText().trim());
            // Out-of-range values are thrown as a parse error so they share the same alert and
            // focus path.
            if (validade < 1 || validade > 30) throw new NumberFormatException();
            // Stored 1-based: index 1 ("Notificação azul") is saved as 2.
            item.setTipoReceituarioLorlanex(indiceReceituario + 1);
            item.setValidadeReceitaLorlanexDias(validade);
            return confirmarDadosLorlanex(item);
        } catch (RuntimeException e) {
            Alerta.mostrarInfo(stage, "Informe a validade da receita controlada entre 1 e 30 dias.");
            txValidadeReceitaLorlanexDias.requestFocus();
            return false;
        }
    }

    /**
     * lorlanexConfirmado becomes true only when CadastroProdutoXmlService.validarDadosLorlanex
     * raises no IllegalArgumentException; on failure its message is shown and focus moves to the
     * Anvisa code field.
     */
    private boolean confirmarDadosLorlanex(CadastroProdutoXmlItem item) {
        try {
            CadastroProdutoXmlService.validarDadosLorlanex(item);
            item.setLorlanexConfirmado(true);
            return true;
        } catch (IllegalArgumentException e) {
            Alerta.mostrarInfo(stage, e.getMessage());
            txCodAnvisa.requestFocus();
            return false;
        }
    }

    /**
     * Same controlled rule as salvarDadosLorlanex, but null-tolerant, since it runs from listeners
     * while selections change.
     */
    private void atualizarCamposRegraReceituarioLorlanex() {
        TipoMed tipo = cbTipoMed.getValue();
        ClasseTerap classe = cbClasseTerap.getValue();
        boolean controlado = tipo != null
                && tipo.getIdTipoMed() == 0
                && classe != null
                && classe.getIdClasseTerap() == 2;

        cbTipoReceituarioLorlanex.setDisable(!controlado);
        txValidadeReceitaLorlanexDias.setDisable(!controlado);
        // Disabled fields are also emptied, so they never keep values from an earlier controlled
        // choice.
        if (!controlado) {
            cbTipoReceituarioLorlanex.getSelectionModel().clearSelection();
            txValidadeReceitaLorlanexDias.clear();
        }
        // Classes above 0 tick lot/validity; this method never unticks it.
        if (classe != null && classe.getIdClasseTerap() > 0) {
            cbValidade.setSelected(true);
        }
        atualizarAvisoRegraReceituarioLorlanex();
    }

    /**
     * Only changes the hint text; it checks that the validity is filled, not its range, so "45"
     * still shows the complete message while saving rejects it.
     */
    private void atualizarAvisoRegraReceituarioLorlanex() {
        TipoMed tipo = cbTipoMed.getValue();
        ClasseTerap classe = cbClasseTerap.getValue();
        boolean controlado = tipo != null
                && tipo.getIdTipoMed() == 0
                && classe != null
                && classe.getIdClasseTerap() == 2;
        if (!controlado) {
            lblRegraReceituarioLorlanex.setText("Selecione controle especial para informar receituário e validade.");
            return;
        }

        boolean completa = cbTipoReceituarioLorlanex.getValue() != null
                && !textoSeguro(txValidadeReceitaLorlanexDias.getText()).isBlank();
        lblRegraReceituarioLorlanex.setText(completa
                ? "Dados regulatórios completos: serão gravados antes da entrada."
                : "Informe o receituário e a validade de 1 a 30 dias antes de salvar.");
    }

    private void selecionarTipoLorlanex(int id) {
        // Matches by id, not by object identity, because carregar passes stored ints.
        cbTipoMed.getItems().stream()
                .filter(tipo -> tipo.getIdTipoMed() == id)
                .findFirst()
                .ifPresent(tipo -> cbTipoMed.getSelectionModel().select(tipo));
    }

    private void selecionarClasseLorlanex(int id) {
        cbClasseTerap.getItems().stream()
                .filter(classe -> classe.getIdClasseTerap() == id)
                .findFirst()
                .ifPresent(classe -> cbClasseTerap.getSelectionModel().select(classe));
    }

    private void proximo() {
        // Stops at the last item without wrapping.
        if (linha + 1 < itens.size()) {
            linha++;
            carregar();
        }
    }

    private void atras() {
        // Stops at the first item without wrapping.
        if (linha - 1 > -1) {
            linha--;
            carregar();
        }
    }

    private void carregarCategorias() {
        // On failure the error is written to stderr and the combo keeps its current entries.
        try {
            List<String> categorias = service.carregarCategorias();
            cbCategoria.getItems().setAll(categorias);
        } catch (Exception e) {
            System.err.println(e.getMessage());
        }
    }

    private void proporcaoFocusLost() {
        // Unparsable, zero or negative quantities become 1, so the unit cost then equals custo.
        BigDecimal proporcao = proporcao(txProporcao.getText());
        BigDecimal margem = parsePorcentagem(txMargem.getText());
        // Example: custo 72.00, quantity 12 and margin "25%" give unit cost 6.00 and price (1 +
        // 0.25) × 6.00 = 7.50; DECIMAL32 keeps 7 significant digits.
        BigDecimal custoUnitario = custo.divide(proporcao, MathContext.DECIMAL32);
        txProporcao.setText(FormatGeral.format3CasasPonto(proporcao));
        txCustoUnitario.setText(Valor.formataValor(custoUnitario));
        txPreco.setText(Valor.formataValor(BigDecimal.ONE.add(margem).multiply(custoUnitario)));
    }

    private void margemFocusLost() {
        BigDecimal custoMedio = parseDecimal(txCustoUnitario.getText());
        BigDecimal margem = parsePorcentagem(txMargem.getText());
        // Negative margins are clamped to zero: cost 6.00 with "-10" gives price 6.00 and margin
        // 0.
        if (margem.compareTo(BigDecimal.ZERO) == -1) margem = BigDecimal.ZERO;

        // Price is cost × (1 + margin): 6.00 with "25" gives 7.50.
        txPreco.setText(Valor.formataValor(custoMedio.multiply(BigDecimal.ONE.add(margem))));
        txMargem.setText(FormatGeral.formatPorcentagem(margem));
    }

    private void precoFocusLost() {
        BigDecimal custoMedio = parseDecimal(txCustoUnitario.getText());
        BigDecimal preco = parseDecimal(txPreco.getText());
        // A price below one cent is raised to 0.01 before the margin is recomputed from it.
        if (preco.compareTo(new BigDecimal("0.01")) == -1) preco = new BigDecimal("0.01");

        txPreco.setText(Valor.formataValor(preco));
        // Example: cost 6.00 and price 7.50 give margin 0.25.
        txMargem.setText(FormatGeral.formatPorcentagem(margem(preco, custoMedio)));
    }

    private void ncmFocusLost() {
        String ncm = textoSeguro(txNCM.getText()).trim();
        try {
            // Used only as a check that the text parses as an int; the text itself, with any
            // leading zeros, is what gets kept.
            Integer.valueOf(ncm);
            // Only exactly 8 characters count as an NCM; any other length clears both NCM and
            // CEST.
            if (ncm.length() == 8) {
                txNCM.setText(ncm);
                String cest = service.buscarCestPorNcm(ncm);
                // A missing CEST for the NCM leaves the field empty.
                txCEST.setText(cest == null ? "" : cest);
            } else {
                txNCM.clear();
                txCEST.clear();
            }
        } catch (Exception e) {
            txNCM.clear();
            txCEST.clear();
        }
    }

    private void abrirCategoria() {
        try {
            janelaAuxiliar.showComEscalaDaOrigem("Categoria", "/fxml/cadastro/produto/categoriaProduto.fxml");
            // Reloads after the window call returns, so newly created categories show in the
            // combo.
            carregarCategorias();
        } catch (Exception e) {
            Alerta.mostrarAlerta(stage, e.getMessage());
        }
    }

    // Converte o CFOP do fornecedor para um dos CFOPs disponíveis na lista
    private String normalizarCfop(String cfop) {
        // Null passes through; codes not listed come back unchanged. Example: "6102" becomes
        // "5102", "6403" becomes "5405", and "5405" stays "5405".
        if (cfop == null) return null;
        return switch (cfop) {
            case "6102", "6101", "6103", "6104", "5101", "5103", "5115" -> "5102";
            case "6403" -> "5405";
            case "6667" -> "5667";
            default -> cfop;
        };
    }

    private BigDecimal margem(BigDecimal preco, BigDecimal custoMedio) {
        // A null or zero cost gives a margin of 0 rather than a division by zero.
        if (custoMedio == null || custoMedio.compareTo(BigDecimal.ZERO) == 0) return BigDecimal.ZERO;
        return preco.divide(custoMedio, MathContext.DECIMAL32).subtract(BigDecimal.ONE);
    }

    private BigDecimal parsePorcentagem(String texto) {
        try {
            // "12,5%" is read as 12.5 and divided by 100, giving 0.125; null or unparsable text
            // gives 0.
            return new BigDecimal(texto.replace("%", "").replace(",", ".").trim())
                    .divide(new BigDecimal("100"), MathContext.DECIMAL32);
        } catch (Exception e) {
            return BigDecimal.ZERO;
        }
    }

    private BigDecimal parseDecimal(String texto) {
        if (texto == null || texto.isBlank()) return BigDecimal.ZERO;
        String limpo = texto.replace("R$", "").trim();
        // With a comma, dots are treated as thousands separators: "R$ 1.234,56" becomes 1234.56.
        // Without one, "1234.56" is parsed as it is.
        if (limpo.contains(",")) {
            limpo = limpo.replace(".", "").replace(",", ".");
        }
        try {
            return new BigDecimal(limpo);
        } catch (Exception e) {
            return BigDecimal.ZERO;
        }
    }

    private BigDecimal valor(BigDecimal valor) {
        return valor == null ? BigDecimal.ZERO : valor;
    }

    /** Zero, negative or unparsable quantities give 1. */
    private BigDecimal proporcao(String texto) {
        try {
            // Null or unparsable text is caught and gives 1, like "0" or "-2"; "6,5" gives 6.5.
            BigDecimal proporcao = new BigDecimal(texto.trim().replace(",", "."));
            return proporcao.compareTo(BigDecimal.ZERO) > 0 ? proporcao : BigDecimal.ONE;
        } catch (Exception e) {
            return BigDecimal.ONE;
        }
    }

    private String limpar(String texto) {
        // Example: " o'neil " becomes "ONEIL".
        return texto == null ? "" : texto.toUpperCase().trim().replace("'", "");
    }

    /**
     * Package-visible helper that turns null into an empty string; other text is returned
     * unchanged.
     */
    static String textoSeguro(String texto) {
        return texto == null ? "" : texto;
    }
}
