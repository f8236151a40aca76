/*
 * Builds and manages the screen where product labels are prepared, printed or exported. The rows
 * live in one observable list, dados, which backs the table. Products enter it from the search
 * dialog, from items changed in a date range, or from a chosen invoice. The list goes to
 * EtiquetaService together with the label format, the size index and the option flags. Each print
 * or export first saves the chosen flags, format and size index through the service, and at
 * startup the saved values are loaded back into the checkboxes, radio buttons and combos.
 */
package operacional.etiqueta.controller;

import ajuste.layout.service.BotoesTemaInvertido;

import norvotor.ui.util.Alerta;
import norvotor.ui.util.FormatGeral;
import norvotor.ui.util.JanelaAuxiliar;
import norvotor.ui.util.ModoVisualFreeController;
import norvotor.ui.util.Texto;
import norvotor.ui.util.Valor;
import norvotor.ui.util.etiqueta.EtiquetaProdutoInicializavel;
import norvotor.ui.util.pesquisa.model.ItemPesquisado;
import norvotor.ui.util.pesquisa.service.PesquisaService;

import core.permissao.ParametrosImpressora;

import java.io.File;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.RadioButton;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.control.cell.TextFieldTableCell;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.stage.FileChooser;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.util.StringConverter;

import operacional.etiqueta.model.CbNotaFiscal;
import operacional.etiqueta.model.EtiquetaItem;
import operacional.etiqueta.model.FormatoEtiqueta;
import operacional.etiqueta.model.ListaEtiquetas;
import operacional.etiqueta.model.NotaFiscalCb;
import operacional.etiqueta.model.TipoEtiquetaConf;
import operacional.etiqueta.service.EtiquetaService;

public class EtiquetaController implements EtiquetaProdutoInicializavel, ModoVisualFreeController {

    /**
     * The stored size is a position in the combo, not a name, so this order fixes what each saved
     * index means; layouts from the database are appended after these entries, and their indices
     * shift if entries are added or removed here.
     */
    private static final List<String> MODELOS_CONTINUOS_PADRAO = List.of(
            "30X100 mm", "30X50 mm", "60X35 mm", "50X80 mm", "Personalizado1", "Personalizado2", "30X80 mm");

    @FXML
    private Parent raizEtiqueta;
    @FXML
    private Label lblRegistro;
    @FXML
    private TextField txQuantidade, txProd;
    @FXML
    private DatePicker dataPagamento1, dataPagamento2;
    @FXML
    private ComboBox<NotaFiscalCb> jComboBox1;
    @FXML
    private ComboBox<String> comboContinuo, comboA4, comboCarta;
    @FXML
    private RadioButton C1, C2, C3;
    @FXML
    private CheckBox vPreco, vCaracteristica;
    @FXML
    private Button bADD1, bADD2, bImprimir, bExportar, bCriarEtiqueta, bLimparbLimpar;
    @FXML
    private TableView<EtiquetaItem> jTable1;

    /**
     * Shared by every load, save, print and export call in this controller.
     */
    private final EtiquetaService service;
    /**
     * The only list of label rows; the table shows it, and printing, export and the item count all
     * read it.
     */
    private final ObservableList<EtiquetaItem> dados = FXCollections.observableArrayList();
    /**
     * Stays null until inicializarPesquisa finds a Stage window, so every use of it must allow for
     * that.
     */
    private PesquisaService pesquisa;
    private Stage stage;
    /**
     * Remembers which scene already has the F3 filter, so the filter is not installed twice on the
     * same scene.
     */
    private Scene cenaAtalhoPesquisa;

    public EtiquetaController() {
        this(new EtiquetaService());
    }

    /**
     * Lets a service be passed in directly; requireNonNull makes a null service fail at
     * construction rather than on first use.
     */
    EtiquetaController(EtiquetaService service) {
        this.service = Objects.requireNonNull(service);
    }

    @Override
    public void aplicarModoVisualFree(Parent root) {
        // Only printing and export are turned off; adding, editing and removing rows still work.
        bImprimir.setDisable(true);
        bExportar.setDisable(true);
    }

    @FXML
    private void initialize() {
        // Fields and combos are filled before the table and handlers are set up, and the saved
        // configuration is applied last inside inicializarCampos.
        inicializarCampos();
        inicializarTabela();
        iniciarEventos();
        BotoesTemaInvertido.instalar(raizEtiqueta);
        // During FXML loading the table may not be in a scene yet, so the search setup runs on a
        // later UI pulse, when the scene and window are more likely to be set.
        Platform.runLater(this::inicializarPesquisa);
    }

    private void inicializarPesquisa() {
        Scene cena = jTable1.getScene();
        // If there is still no scene, or its window is not a Stage, search stays unset and F3 only
        // shows the wait message.
        if (cena == null || !(cena.getWindow() instanceof Stage janela)) {
            return;
        }
        stage = janela;
        pesquisa = new PesquisaService(stage) {
            @Override
            public void execultarAposPesquisaDinamicofinal(ItemPesquisado itemRetorno) {
                // Each product picked in the search dialog becomes a new row, using the current
                // quantity field.
                addItem(itemRetorno);
            }

            @Override
            public void codBalanca() {
            }
        };
        configurarAtalhoPesquisa(cena);
    }

    private void iniciarEventos() {
        bImprimir.setOnAction(e -> imprimirEtiqueta());
        bExportar.setOnAction(e -> exportar());
        bCriarEtiqueta.setOnAction(e -> abrirCriadorEtiqueta());
        bLimparbLimpar.setOnAction(e -> limprarTudo());
        txProd.setOnAction(e -> buscarProduto());
        txProd.setOnKeyReleased(e -> {
            // Either check is enough, so a "*" typed with the main keyboard also starts the
            // multiplier and not only the numeric-pad key.
            if (e.getCode() == KeyCode.MULTIPLY || txProd.getText().contains("*")) {
                aplicarMultiplicadorQuantidade();
            }
        });
        // Enter in the quantity field hands focus to the product field, ready for the next search.
        txQuantidade.setOnAction(e -> txProd.requestFocus());
        bADD1.setOnAction(e -> listarAlteracao());
        bADD2.setOnAction(e -> addNotaFiscal());
        txQuantidade.focusedProperty().addListener((obs, oldVal, newVal) -> {
            // Runs only when focus leaves the field, so partial input is not rewritten while the
            // user is still typing.
            if (!newVal) {
                validarQuantidade();
            }
        });
        jTable1.setOnKeyPressed(e -> {
            if (e.getCode() == KeyCode.DELETE) {
                removerSelecionados();
            }
        });
        itemMenu();
    }

    private void inicializarTabela() {
        jTable1.setEditable(true);
        // Columns are rebuilt in code, so any columns declared in the FXML are discarded.
        jTable1.getColumns().clear();

        TableColumn<EtiquetaItem, Integer> colimprimir = new TableColumn<>("Quantidade");
        TableColumn<EtiquetaItem, String> colcodigoBarras = new TableColumn<>("Código de barras");
        TableColumn<EtiquetaItem, String> colCodigoPro = new TableColumn<>("Código do produto");
        TableColumn<EtiquetaItem, String> colProd = new TableColumn<>("Produto");
        TableColumn<EtiquetaItem, String> colCaract = new TableColumn<>("Característica");
        TableColumn<EtiquetaItem, String> colUC = new TableColumn<>("Unidade");
        TableColumn<EtiquetaItem, BigDecimal> colPreco = new TableColumn<>("Preço");

        colimprimir.setCellValueFactory(new PropertyValueFactory<>("quantidade"));
        colcodigoBarras.setCellValueFactory(new PropertyValueFactory<>("codBarras"));
        colCodigoPro.setCellValueFactory(new PropertyValueFactory<>("codProduto"));
        colProd.setCellValueFactory(new PropertyValueFactory<>("produto"));
        colCaract.setCellValueFactory(new PropertyValueFactory<>("caracteristica"));
        colUC.setCellValueFactory(new PropertyValueFactory<>("unidComercial"));
        colPreco.setCellValueFactory(new PropertyValueFactory<>("preco"));

        colimprimir.setCellFactory(TextFieldTableCell.forTableColumn(conversorQuantidade()));
        // A typed quantity passes through normalizarQuantidade, so "0" or "abc" is stored as 1.
        colimprimir.setOnEditCommit(e -> {
            e.getRowValue().setQuantidade(normalizarQuantidade(e.getNewValue()));
            // Redraws the row, so the normalized value replaces what was typed.
            jTable1.refresh();
        });

        colCodigoPro.setCellFactory(TextFieldTableCell.forTableColumn());
        colCodigoPro.setOnEditCommit(e -> {
            // Text columns store trimmed upper-case text, and a null edit becomes an empty string.
            e.getRowValue().setCodProduto(textoMaiusculo(e.getNewValue()));
            jTable1.refresh();
        });

        colProd.setCellFactory(TextFieldTableCell.forTableColumn());
        colProd.setOnEditCommit(e -> {
            e.getRowValue().setProduto(textoMaiusculo(e.getNewValue()));
            jTable1.refresh();
        });

        colCaract.setCellFactory(TextFieldTableCell.forTableColumn());
        colCaract.setOnEditCommit(e -> {
            e.getRowValue().setCaracteristica(textoMaiusculo(e.getNewValue()));
            jTable1.refresh();
        });

        colUC.setCellFactory(TextFieldTableCell.forTableColumn());
        colUC.setOnEditCommit(e -> {
            e.getRowValue().setUnidComercial(textoMaiusculo(e.getNewValue()));
            jTable1.refresh();
        });

        colPreco.setCellFactory(TextFieldTableCell.forTableColumn(conversorPreco()));
        colPreco.setOnEditCommit(e -> {
            // The converter already returned a normalized value; normalizing again keeps negative
            // or null values at zero.
            e.getRowValue().setPreco(normalizarPreco(e.getNewValue()));
            jTable1.refresh();
        });

        // The barcode cannot be edited in the table; it only comes from the product source.
        colcodigoBarras.setEditable(false);

        colimprimir.setPrefWidth(110);
        colcodigoBarras.setPrefWidth(110);
        colCodigoPro.setPrefWidth(110);
        colProd.setPrefWidth(250);
        colCaract.setPrefWidth(200);
        colPreco.setPrefWidth(110);

        jTable1.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        jTable1.getColumns().addAll(
                colimprimir,
                colcodigoBarras,
                colCodigoPro,
                colProd,
                colCaract,
                colUC,
                colPreco);
        jTable1.setItems(dados);
        jTable1.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);

        Label vazio = new Label("Adicione produtos para preparar as etiquetas.");
        vazio.getStyleClass().add("letra-secundaria-h2");
        vazio.setWrapText(true);
        jTable1.setPlaceholder(vazio);
    }

    private void configurarAtalhoPesquisa(Scene cena) {
        // Also skips a null scene, so one scene never gets two F3 filters.
        if (cena == null || cenaAtalhoPesquisa == cena) {
            return;
        }
        cenaAtalhoPesquisa = cena;
        // An event filter on the scene sees F3 before the focused control does, and consume stops
        // that control from handling it too.
        cena.addEventFilter(KeyEvent.KEY_PRESSED, event -> {
            if (event.getCode() == KeyCode.F3) {
                abrirPesquisaAvancada();
                event.consume();
            }
        });
    }

    private void abrirPesquisaAvancada() {
        if (pesquisa == null) {
            Alerta.mostrarAlerta(stage, "Aguarde a tela terminar de carregar.");
            return;
        }
        // Text already typed in the product field is used to start the advanced search.
        pesquisa.abrirPesquisaAvancada(txProd.getText());
    }

    private StringConverter<Integer> conversorQuantidade() {
        return new StringConverter<>() {
            @Override
            public String toString(Integer quantidade) {
                return quantidade == null ? "" : String.valueOf(quantidade);
            }

            @Override
            public Integer fromString(String texto) {
                // Both empty and invalid text come back as 1, so a cell never holds a quantity
                // below 1.
                return normalizarQuantidade(texto);
            }
        };
    }

    private StringConverter<BigDecimal> conversorPreco() {
        return new StringConverter<>() {
            @Override
            public String toString(BigDecimal preco) {
                return preco == null ? "" : FormatGeral.formatoDinheiro(preco);
            }

            @Override
            public BigDecimal fromString(String texto) {
                // The current price is not known here, so text that cannot be read becomes zero
                // instead of keeping the old price.
                return normalizarPreco(texto, BigDecimal.ZERO);
            }
        };
    }

    static int normalizarQuantidade(Integer quantidade) {
        // Null, 0 and negative values all become 1; 5 stays 5.
        return quantidade != null && quantidade >= 1 ? quantidade : 1;
    }

    static int normalizarQuantidade(String texto) {
        if (texto == null) {
            return 1;
        }
        try {
            // Spaces around the number are allowed, so " 7 " gives 7; text that does not parse
            // falls to the catch and gives 1.
            return normalizarQuantidade(Integer.valueOf(texto.trim()));
        } catch (Exception e) {
            return 1;
        }
    }

    static BigDecimal normalizarPreco(BigDecimal preco) {
        // Negative and null prices become zero; zero and positive prices are returned unchanged.
        return preco == null || preco.signum() < 0 ? BigDecimal.ZERO : preco;
    }

    /**
     * Blank or unreadable text keeps precoAtual, itself normalized, instead of failing.
     */
    static BigDecimal normalizarPreco(String texto, BigDecimal precoAtual) {
        if (texto == null || texto.isBlank()) {
            return normalizarPreco(precoAtual);
        }
        // Removes the currency symbol in either case and all spaces, so "R$ 1.234,56" becomes
        // "1.234,56".
        String valor = texto.trim().replace("R$", "").replace("r$", "").replace(" ", "");
        // When a comma is present it is taken as the decimal mark and dots as thousands
        // separators: "1.234,56" becomes "1234.56"; without a comma, "12.50" is read as written.
        if (valor.contains(",")) {
            valor = valor.replace(".", "").replace(",", ".");
        }
        try {
            return normalizarPreco(new BigDecimal(valor));
        } catch (Exception e) {
            return normalizarPreco(precoAtual);
        }
    }

    private static String textoMaiusculo(String texto) {
        return texto == null ? "" : texto.trim().toUpperCase(Locale.ROOT);
    }

    private void dadosComboBoxSalvo() {
        // Runs after the combos are filled and the radio group is set, so the saved type can
        // replace the default C1 choice and the saved index points at loaded entries.
        TipoEtiquetaConf parametros = service.carregarParametros();
        vPreco.setSelected(parametros.isPreco());
        vCaracteristica.setSelected(parametros.isCaracteristica());

        switch (parametros.getTipoEtiqueta()) {
            case 1 -> {
                C1.setSelected(true);
                comboContinuo.getSelectionModel().select(parametros.getTamanhoEtiqueta());
            }
            case 2 -> {
                C2.setSelected(true);
                comboA4.getSelectionModel().select(parametros.getTamanhoEtiqueta());
            }
            case 3 -> {
                C3.setSelected(true);
                comboCarta.getSelectionModel().select(parametros.getTamanhoEtiqueta());
            }
            // An unknown type code leaves the C1 choice made in inicializarRadioButtons, with each
            // combo on its first entry.
            default -> {
            }
        }
    }

    private int retornoQuantidade() {
        int quantidade = 1;
        try {
            // Any value that parses is returned as is; only text that does not parse leaves the
            // starting value of 1.
            quantidade = Integer.valueOf(txQuantidade.getText());
        } catch (Exception ignore) {
            // Campo com entrada incompleta usa a quantidade mínima.
        }
        return quantidade;
    }

    private void addItem(ItemPesquisado itemRetorno) {
        EtiquetaItem item = new EtiquetaItem();
        // The row is added to the list first and its fields are filled in afterwards.
        dados.add(item);
        item.setIdProduto(itemRetorno.getIdProduto());
        item.setCodBarras(itemRetorno.getCodBarras());
        item.setCodProduto(itemRetorno.getCodProduto());
        item.setProduto(itemRetorno.getProduto());
        item.setCaracteristica(itemRetorno.getCaracteristica());
        item.setPreco(itemRetorno.getPreco());
        item.setUnidComercial(itemRetorno.getUnidadeComercial());
        // Reads the quantity field, so callers that want a set quantity must write it to the field
        // before calling this method.
        item.setQuantidade(retornoQuantidade());

        lblRegistro.setText(dados.size() + " Itens");
        // Each search-and-add cycle starts again with quantity 1 and an empty product field.
        txQuantidade.setText("1");
        txProd.clear();
        txProd.requestFocus();
    }

    @Override
    public void imprimirProduto(ItemPesquisado produto, int quantidade) {
        if (produto == null) {
            return;
        }
        // Writing the field first matters because addItem takes the quantity from it; 0 or a
        // negative value is sent as 1.
        txQuantidade.setText(String.valueOf(normalizarQuantidade(quantidade)));
        addItem(produto);
        // Printing waits until the new row is in place, and the window closes only when
        // imprimirEtiqueta returns true, so a failed print leaves the screen open.
        Platform.runLater(() -> {
            if (imprimirEtiqueta() && stage != null) {
                stage.close();
            }
        });
    }

    private void limprarTudo() {
        // Selection is cleared before the rows go, and the count, search field and quantity are
        // reset to their start values.
        jTable1.getSelectionModel().clearSelection();
        dados.clear();
        lblRegistro.setText("0 Itens");
        txProd.clear();
        txQuantidade.setText("1");
        txProd.requestFocus();
    }

    private FormatoEtiqueta modeloSelecionado() {
        return modeloSelecionado(C1.isSelected(), C2.isSelected(), C3.isSelected());
    }

    /**
     * The first flag that is true wins, in the order continuo, a4, carta; with none set the
     * continuous format is used.
     */
    static FormatoEtiqueta modeloSelecionado(boolean continuo, boolean a4, boolean carta) {
        if (continuo) {
            return FormatoEtiqueta.CONTINUO;
        }
        if (a4) {
            return FormatoEtiqueta.A4;
        }
        if (carta) {
            return FormatoEtiqueta.CARTAO;
        }
        return FormatoEtiqueta.CONTINUO;
    }

    private int tamanhoSelecionado() {
        return tamanhoSelecionado(
                C1.isSelected(),
                C2.isSelected(),
                C3.isSelected(),
                comboContinuo.getSelectionModel().getSelectedIndex(),
                comboA4.getSelectionModel().getSelectedIndex(),
                comboCarta.getSelectionModel().getSelectedIndex());
    }

    /**
     * Uses the same order as modeloSelecionado, so the size index always belongs to the format
     * chosen there; -1 passes through when the matching combo has nothing selected.
     */
    static int tamanhoSelecionado(
            boolean continuo,
            boolean a4,
            boolean carta,
            int indiceContinuo,
            int indiceA4,
            int indiceCarta) {
        if (continuo) {
            return indiceContinuo;
        }
        if (a4) {
            return indiceA4;
        }
        if (carta) {
            return indiceCarta;
        }
        return indiceContinuo;
    }

    /**
     * Returns the displayed name of the chosen size, with the same priority and the same
     * continuous fallback.
     */
    private String opcaoSelecionada() {
        if (C1.isSelected()) {
            return comboContinuo.getValue();
        } else if (C2.isSelected()) {
            return comboA4.getValue();
        } else if (C3.isSelected()) {
            return comboCarta.getValue();
        }
        return comboContinuo.getValue();
    }

    public boolean imprimirEtiqueta() {
        // The configuration is saved even when there is nothing to print.
        salvarConfiguracao();
        if (dados.isEmpty()) {
            // An empty list counts as not printed, which keeps imprimirProduto from closing the
            // window.
            return false;
        }
        try {
            Map<String, Object> params = new HashMap<>();
            // The logo is only sent when one is set, so the parameter map may be empty.
            if (ParametrosImpressora.getImagemlogo() != null) {
                params.put("logo", ParametrosImpressora.getImagemlogo());
            }
            service.imprimirEtiquetas(
                    dados,
                    modeloSelecionado(),
                    tamanhoSelecionado(),
                    opcaoSelecionada(),
                    vPreco.isSelected(),
                    vCaracteristica.isSelected(),
                    params);
            return true;
        } catch (Exception e) {
            Alerta.mostrarAlerta(stage, e.getMessage());
            return false;
        }
    }

    private void inicializarCampos() {
        // Turns the quantity field into a numeric field and the product field into a search field.
        Valor.campoNumero(txQuantidade);
        Texto.campoPesquisa(txProd);
        inicializarRadioButtons();
        inicializarDatePickers();
        defaultDadosComboBox();
        ultimas30NotaFiscal();
        dadosComboBoxSalvo();
    }

    private void itemMenu() {
        MenuItem miExcluir = new MenuItem("Deletar");
        miExcluir.setOnAction(e -> removerSelecionados());

        MenuItem miQuanti = new MenuItem("Quantidade");
        miQuanti.setOnAction(e -> alterarQuantidadeSelecionado());

        MenuItem miQuantTodo = new MenuItem("Quantidade(todos)");
        miQuantTodo.setOnAction(e -> alterarQuantidadeTodos());

        MenuItem minEditar = new MenuItem("Editar descrição");
        minEditar.setOnAction(e -> editarDescricao());

        // Menu order is quantity, quantity for all, edit description, delete; the delete entry
        // does the same as the Delete key.
        ContextMenu menu = new ContextMenu(miQuanti, miQuantTodo, minEditar, miExcluir);
        jTable1.setContextMenu(menu);
    }

    private void defaultDadosComboBox() {
        // Passing null keeps any earlier selection and leaves the C1 choice alone.
        atualizarModelosContinuos(null);
        if (comboA4 != null) {
            comboA4.getItems().addAll(
                    "55,8X99 A4350",
                    "38,1X99 A4363",
                    "33,9X99 A4362",
                    "46,5X63,5 A4361",
                    "38,1X63,5 A4360",
                    "31X63,5 A4355",
                    "31X40 TAG",
                    "Personalizado3",
                    "Personalizado4");
            // Layouts stored for A4 come after the built-in entries, so their indices start after
            // them.
            comboA4.getItems().addAll(service.listarLayoutsBanco(FormatoEtiqueta.A4));
        }
        comboA4.getSelectionModel().selectFirst();
        if (comboCarta != null) {
            comboCarta.getItems().addAll(
                    "16,93X44,45 C6098",
                    "Personalizado5",
                    "Personalizado6");
            // The same layout as A4: built-in entries first, then stored layouts for this format.
            comboCarta.getItems().addAll(service.listarLayoutsBanco(FormatoEtiqueta.CARTAO));
        }
        comboCarta.getSelectionModel().selectFirst();
    }

    /**
     * Rebuilds the continuous list and picks a name again. A non-blank nomeSalvo is preferred,
     * otherwise the earlier selection is kept, compared without case; if neither is found, the
     * first entry is chosen.
     */
    private void atualizarModelosContinuos(String nomeSalvo) {
        if (comboContinuo == null) {
            return;
        }
        String selecaoAnterior = comboContinuo.getValue();
        // setAll replaces the items, so calling this again does not add duplicate entries.
        comboContinuo.getItems().setAll(MODELOS_CONTINUOS_PADRAO);
        comboContinuo.getItems().addAll(service.listarLayoutsBanco(FormatoEtiqueta.CONTINUO));

        // Example: with "30X50 mm" selected and nomeSalvo null, "30X50 mm" is chosen again after
        // the rebuild; with nomeSalvo "layout novo", a stored layout with that name is chosen if
        // it exists.
        String nomeSelecionar = nomeSalvo != null && !nomeSalvo.isBlank()
                ? nomeSalvo : selecaoAnterior;
        String nomeEncontrado = comboContinuo.getItems().stream()
                .filter(nome -> nomeSelecionar != null && nome.equalsIgnoreCase(nomeSelecionar))
                .findFirst()
                .orElse(null);
        if (nomeEncontrado != null) {
            comboContinuo.setValue(nomeEncontrado);
        } else {
            comboContinuo.getSelectionModel().selectFirst();
        }
        // A newly named layout is continuous, so the continuous option is switched on so that it
        // is the one used.
        if (nomeSalvo != null && !nomeSalvo.isBlank()) {
            C1.setSelected(true);
        }
    }

    private void ultimas30NotaFiscal() {
        CbNotaFiscal cbParaNotaFiscal = service.cbParaNotaFiscal();
        Iterable<NotaFiscalCb> lista = cbParaNotaFiscal.getLista();
        // The combo is cleared before filling, so it only ever shows the list returned by the
        // service.
        jComboBox1.getItems().clear();
        for (var notaFiscalCb : lista) {
            jComboBox1.getItems().add(notaFiscalCb);
        }

        jComboBox1.setConverter(new StringConverter<>() {
            @Override
            public String toString(NotaFiscalCb nota) {
                return nota == null ? "" : nota.getNotafiscal();
            }

            @Override
            public NotaFiscalCb fromString(String string) {
                // Typed text never maps to an invoice; choices come only from the list.
                return null;
            }
        });

        jComboBox1.getSelectionModel().selectFirst();
    }

    private void inicializarRadioButtons() {
        // One group makes the three formats exclusive, so at most one is selected when
        // modeloSelecionado and tamanhoSelecionado read them.
        ToggleGroup grupoTamanho = new ToggleGroup();
        C1.setToggleGroup(grupoTamanho);
        C2.setToggleGroup(grupoTamanho);
        C3.setToggleGroup(grupoTamanho);
        C1.setSelected(true);
    }

    private void inicializarDatePickers() {
        if (dataPagamento1 != null) {
            // The default range runs from the first day of the current month to today.
            dataPagamento1.setValue(LocalDate.now().withDayOfMonth(1));
        }
        if (dataPagamento2 != null) {
            dataPagamento2.setValue(LocalDate.now());
        }
    }

    private String retornaParametrosConfiguracao() {
        // Builds a code of fixed digit positions: a leading "0", the price flag, the
        // characteristic flag, the format digit 1 to 3, then the selected index. Example: price
        // on, characteristic off, A4 with index 3 gives "01023".
        StringBuilder parametro = new StringBuilder("0");
        parametro.append(vPreco.isSelected() ? "1" : "0");
        parametro.append(vCaracteristica.isSelected() ? "1" : "0");

        if (C1.isSelected()) {
            parametro.append("1").append(comboContinuo.getSelectionModel().getSelectedIndex());
        } else if (C2.isSelected()) {
            parametro.append("2").append(comboA4.getSelectionModel().getSelectedIndex());
        } else if (C3.isSelected()) {
            // With no option selected, only the first three digits are written; an empty combo
            // appends "-1" as the index.
            parametro.append("3").append(comboCarta.getSelectionModel().getSelectedIndex());
        }
        return parametro.toString();
    }

    private void salvarConfiguracao() {
        String paremetros = retornaParametrosConfiguracao();
        service.salvarConfiguracao(paremetros);
    }

    private void exportar() {
        // The configuration is saved before the dialog, so it is stored even if the user cancels.
        salvarConfiguracao();
        try {
            FileChooser fc = new FileChooser();
            fc.setTitle("Salvar como");
            fc.getExtensionFilters().add(new FileChooser.ExtensionFilter("Planilha Excel (*.xls)", "*.xls"));
            fc.setInitialFileName("etiquetas.xls");
            File desktop = new File(System.getProperty("user.home"), "Desktop");
            // The Desktop folder is used as the start folder only when it exists as a directory.
            if (desktop.isDirectory()) fc.setInitialDirectory(desktop);

            Window owner = bExportar.getScene().getWindow();
            File file = fc.showSaveDialog(owner);
            // A cancelled dialog returns null and ends the export without a message.
            if (file == null) {
                return;
            }

            String path = ensureXls(file);
            // The extension is added when missing before the path is handed to the service.
            service.exportarPlanilha(dados, path);
            Alerta.mostrarInfo(stage, "Arquivo Excel criado com sucesso!");
        } catch (Exception e) {
            // Any error during export shows the same general message, not the exception text.
            Alerta.mostrarAlerta(stage, "Erro na edição do arquivo!");
        }
    }

    private void abrirCriadorEtiqueta() {
        try {
            new JanelaAuxiliar(stage).showFullComEscalaDaOrigem(
                    "Criar etiqueta",
                    "/fxml/operacional/etiqueta/editorEtiqueta.fxml",
                    (EtiquetaLayoutEditorController controller) -> controller.setAoAtualizarLayout(this::atualizarModelosContinuos));
        } catch (Exception e) {
            // Errors with no message are not shown to the user.
            if (e.getMessage() != null && !e.getMessage().isBlank()) {
                Alerta.mostrarAlerta(stage, e.getMessage());
            }
        }
    }

    private String ensureXls(File f) {
        return ensureXls(f.getAbsolutePath());
    }

    static String ensureXls(String p) {
        // The check ignores case: "Etiquetas.XLS" is kept, while "etiquetas" becomes
        // "etiquetas.xls".
        return p.toLowerCase().endsWith(".xls") ? p : (p + ".xls");
    }

    private void validarQuantidade() {
        try {
            int quantidade = Integer.parseInt(txQuantidade.getText());
            // "0" and "-3" become "1", and text that does not parse is also replaced by "1".
            if (quantidade < 1) {
                quantidade = 1;
            }
            txQuantidade.setText(String.valueOf(quantidade));
        } catch (Exception e) {
            txQuantidade.setText("1");
        }
    }

    private void buscarProduto() {
        // Passes the typed text to the search service, which calls addItem for each product it
        // returns.
        pesquisa.setTextoPesq(txProd.getText());
    }

    private void removerSelecionados() {
        // The selection is copied first, because removing rows from dados also changes the live
        // list of selected items.
        ArrayList<EtiquetaItem> selecionados = new ArrayList<>(
                jTable1.getSelectionModel().getSelectedItems());
        if (selecionados.isEmpty()) {
            return;
        }
        // removeAll drops every row equal to a selected one.
        dados.removeAll(selecionados);
        jTable1.getSelectionModel().clearSelection();
        lblRegistro.setText(dados.size() + " Itens");
    }

    private void listarAlteracao() {
        try {
            // Products changed between the two dates are appended to the rows already present; no
            // duplicate check is made.
            ListaEtiquetas retorno = service.listarAlteracao(
                    dataPagamento1.getValue(),
                    dataPagamento2.getValue());
            dados.addAll(retorno.getLista());
            lblRegistro.setText(dados.size() + " Itens");
            Alerta.mostrarInfo(stage, "Produtos ADD na tabela!");
        } catch (Exception e) {
            // Failures are shown through the info dialog, using the exception message.
            Alerta.mostrarInfo(stage, e.getMessage());
        }
    }

    private void editarDescricao() {
        // Only the focused selected row is edited, even when several rows are selected.
        EtiquetaItem item = jTable1.getSelectionModel().getSelectedItem();
        if (item == null) {
            return;
        }

        String novoTexto = Alerta.pedirTexto(
                stage,
                "Editar descrição",
                "Modificar descrição",
                "Informe a nova descrição:",
                item.getProduto());
        // Empty or blank text leaves the description as it was; otherwise it is stored in upper
        // case.
        if (novoTexto != null && !novoTexto.isBlank()) {
            item.setProduto(novoTexto.toUpperCase());
            jTable1.refresh();
        }
    }

    private void alterarQuantidadeSelecionado() {
        EtiquetaItem item = jTable1.getSelectionModel().getSelectedItem();
        if (item == null) {
            return;
        }

        String valor = Alerta.pedirTexto(
                stage,
                "Quantidade",
                "Informe a quantidade",
                "Quantidade:",
                String.valueOf(item.getQuantidade()));
        try {
            // A null answer leaves the quantity unchanged; 0 or a negative number becomes 1.
            if (valor != null) {
                int q = Integer.parseInt(valor);
                if (q < 1) {
                    q = 1;
                }
                item.setQuantidade(q);
                jTable1.refresh();
            }
        } catch (Exception ignore) {
            // A nova quantidade é ignorada quando está inválida.
        }
    }

    private void alterarQuantidadeTodos() {
        String valor = Alerta.pedirTexto(
                stage,
                "Quantidade (todos)",
                "Informe a nova quantidade",
                "Quantidade:",
                "1");
        try {
            if (valor != null) {
                int q = Integer.parseInt(valor);
                if (q < 1) {
                    q = 1;
                }
                // The same quantity goes to every row, not only to the selected ones.
                for (EtiquetaItem item : dados) {
                    item.setQuantidade(q);
                }
                jTable1.refresh();
            }
        } catch (Exception ignore) {
            // A nova quantidade é ignorada quando está inválida.
        }
    }

    private void addNotaFiscal() {
        NotaFiscalCb sel = jComboBox1.getSelectionModel().getSelectedItem();
        if (sel == null) {
            return;
        }
        int idNota = sel.getId_notafiscal();

        // The invoice items are appended to the list the same way as in listarAlteracao.
        ListaEtiquetas retorno = service.addNotaFiscalRetornoLista(idNota);
        dados.addAll(retorno.getLista());
        lblRegistro.setText(dados.size() + " Itens");
        Alerta.mostrarInfo(stage, "Produtos ADD na tabela!");
    }

    private void aplicarMultiplicadorQuantidade() {
        // Example: "12*" gives "12" and quantity 12; a comma is changed to a dot, so "1,5*" gives
        // "1.5", which is not an integer and yields 1.
        String multiplicar = txProd.getText().replace("*", "").replace(",", ".").trim();
        try {
            int quantidade = Integer.parseInt(multiplicar);
            // Values of 1 or less become 1.
            txQuantidade.setText(String.valueOf(quantidade > 1 ? quantidade : 1));
        } catch (Exception e) {
            txQuantidade.setText("1");
        }
        // Clearing the field removes the "*" text, so the next scan or search starts empty.
        txProd.clear();
        txProd.requestFocus();
    }
}
