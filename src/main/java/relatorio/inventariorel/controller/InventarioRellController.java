/*
 * Runs an inventory report screen in JavaFX. Each load turns the checkboxes, the supplier and
 * segment combos and the ordering radio buttons into one local query, and shows the returned rows
 * in a table with item, cost and price totals. A text field narrows the shown rows as the user
 * types. The rows the table holds can be exported as a price PDF, a cost PDF or an XLS sheet. The
 * same helpers compute margin, cost total and price total for the cells, the filter and every
 * export, so all of them show the same figures.
 */
package relatorio.inventariorel.controller;

import ajuste.layout.service.BotoesTemaInvertido;

import norvotor.ui.metodos.FormatGeral;
import norvotor.ui.metodos.PDF;
import norvotor.ui.util.Alerta;
import norvotor.ui.util.JanelaFx;
import norvotor.ui.util.Valor;

import consultas.execucao.ConsultasLocais;

import core.produto.FuncaoMargem;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CreationHelper;
import org.apache.poi.ss.usermodel.Row;

import relatorio.consulta.ConsultaInventario;
import relatorio.inventariorel.service.RelatorioInventarioService;
import relatorio.model.RegistroInventarioObjeto;
import relatorio.util.TabelaOrdenavel;

public class InventarioRellController {

    @FXML
    private Parent raizMenuRevisada;
    @FXML
    private ComboBox<String> cbFornecedor;

    @FXML
    private ComboBox<String> cbSegmento;

    @FXML
    private RadioButton cProduto;

    @FXML
    private RadioButton cQuantidade;

    @FXML
    private RadioButton cCusto;

    @FXML
    private RadioButton cPreco;

    @FXML
    private CheckBox txIgNegativoNulo;

    @FXML
    private CheckBox txIgnorarSemControlEst;

    @FXML
    private CheckBox txIgProdInativos;

    @FXML
    private CheckBox txIgVinculoEstoque;

    @FXML
    private TextField txFiltro;

    @FXML
    private Button btGerarRelatorio;

    @FXML
    private Button btExportarExcel;

    @FXML
    private Button btPDFCusto;

    @FXML
    private Button btPDFPreco;

    @FXML
    private Label jLabel1;

    @FXML
    private Label jLabel4;

    @FXML
    private Label jLabel5;

    @FXML
    private Label txCustoTotal;

    @FXML
    private Label txPrecoTotal;

    @FXML
    private Label txItens;

    /**
     * Table of report rows; each export reads this table's current items rather than listaTabela,
     * so what gets exported is whatever list the table was last given.
     */
    @FXML
    private TableView<RegistroInventarioObjeto> tabela;

    private final RelatorioInventarioService service = new RelatorioInventarioService();

    /**
     * Backing list for the last successful load, rebuilt on each call to carregarTabela rather
     * than cleared in place.
     */
    private ObservableList<RegistroInventarioObjeto> listaTabela;
    /**
     * View over listaTabela whose predicate the text filter replaces; it is null until the first
     * successful load and is set back to null when a load fails, which makes filtrarTabela return
     * without doing anything.
     */
    private FilteredList<RegistroInventarioObjeto> filteredList;

    /**
     * Owner window for alerts and file dialogs; it is assigned only in the quandoDisponivel
     * callback, which also maximizes the window.
     */
    private Stage stage;

    /**
     * The call order matters: columns must exist before rows arrive, and the toggle group, combos
     * and checkboxes must hold their defaults before carregarAoIniciar reads them to build the
     * first query.
     */
    @FXML
    private void initialize() {
        BotoesTemaInvertido.instalar(raizMenuRevisada);

        JanelaFx.quandoDisponivel(btGerarRelatorio, janela -> {
            stage = janela;
            stage.setMaximized(true);
        });

        inicializarTabela();
        inicializarIcones();
        configurarToggleGroup();
        carregarCombos();
        iniciarCampos();
        iniciarEventos();
        carregarAoIniciar();
    }

    /**
     * Every "ignore" filter starts checked, so the first automatic load runs with all four
     * exclusions on.
     */
    private void iniciarCampos() {

        txIgNegativoNulo.setSelected(true);
        txIgnorarSemControlEst.setSelected(true);
        txIgProdInativos.setSelected(true);
        txIgVinculoEstoque.setSelected(true);
    }

    /**
     * Only the generate button reloads; changing combos, radios or checkboxes has no effect until
     * it is pressed. The filter listener runs on every keystroke.
     */
    private void iniciarEventos() {

        btGerarRelatorio.setOnAction((ActionEvent e) -> juncao());
        txFiltro.textProperty().addListener((obs, oldV, newV) -> filtrarTabela());
        btExportarExcel.setOnAction(e -> exportarExcel());
        btPDFCusto.setOnAction(e -> PDFCusto());
        btPDFPreco.setOnAction(e -> PDFPreco());
    }

    /**
     * Clears any columns declared in FXML and rebuilds all 18 in a fixed order that the XLS header
     * array repeats.
     */
    private void inicializarTabela() {
        tabela.getColumns().clear();

        TableColumn<RegistroInventarioObjeto, String> colCodBarras = new TableColumn<>("Código de barras");
        TableColumn<RegistroInventarioObjeto, String> colCodProduto = new TableColumn<>("Código do produto");
        TableColumn<RegistroInventarioObjeto, String> colProduto = new TableColumn<>("Produto");
        TableColumn<RegistroInventarioObjeto, String> colCaracteristica = new TableColumn<>("Característica");
        TableColumn<RegistroInventarioObjeto, BigDecimal> colQuantidade = new TableColumn<>("Quantidade");
        TableColumn<RegistroInventarioObjeto, BigDecimal> colCustoMedio = new TableColumn<>("Custo Médio");
        TableColumn<RegistroInventarioObjeto, String> colMargem = new TableColumn<>("Margem");
        TableColumn<RegistroInventarioObjeto, String> colPreco = new TableColumn<>("Preço");
        TableColumn<RegistroInventarioObjeto, String> colCustoTotal = new TableColumn<>("Custo total");
        TableColumn<RegistroInventarioObjeto, String> colNCM = new TableColumn<>("NCM");
        TableColumn<RegistroInventarioObjeto, String> colCEST = new TableColumn<>("CEST");
        TableColumn<RegistroInventarioObjeto, String> colCFOP = new TableColumn<>("CFOP");
        TableColumn<RegistroInventarioObjeto, String> colLocalizacao = new TableColumn<>("Localização");
        TableColumn<RegistroInventarioObjeto, String> colSegmento = new TableColumn<>("Segmento");
        TableColumn<RegistroInventarioObjeto, String> colFabricante = new TableColumn<>("Fabricante");
        TableColumn<RegistroInventarioObjeto, Number> colComissao = new TableColumn<>("Comissão diferenciada ");

        TableColumn<RegistroInventarioObjeto, String> colprecoQuant = new TableColumn<>("Preço*Quant ");
        TableColumn<RegistroInventarioObjeto, Number> colinidComercial = new TableColumn<>("Und Comercial ");

        // PropertyValueFactory looks up a property or getter by the exact string given, so
        // "coodigoFabricante" resolves to getCoodigoFabricante; a string that matches no property
        // leaves that column's cells empty.
        colCodBarras.setCellValueFactory(new PropertyValueFactory<>("codigobarra"));
        colCodProduto.setCellValueFactory(new PropertyValueFactory<>("coodigoFabricante"));
        colProduto.setCellValueFactory(new PropertyValueFactory<>("grupoP"));
        colCaracteristica.setCellValueFactory(new PropertyValueFactory<>("caracteristicasProdutoo"));
        colQuantidade.setCellValueFactory(new PropertyValueFactory<>("quantidade"));
        colCustoMedio.setCellValueFactory(new PropertyValueFactory<>("custoMedios"));

        // Margin is computed for each cell from price and average cost instead of being read from
        // the row; see margemPercentual for how it is derived.
        colMargem.setCellValueFactory(cellData
                -> new SimpleStringProperty(margemTexto(cellData.getValue()))
        );
        // This column holds formatted text, so it gets the formatted-number comparator, which
        // replaces the column's default string order; the price, cost total and price*quantity
        // columns do the same.
        colMargem.setComparator(TabelaOrdenavel.comparadorNumeroFormatado());
        
        colPreco.setCellValueFactory(cellData
                -> new SimpleStringProperty(FormatGeral.formatDinheiro().format(valorSeguro(cellData.getValue().getPreco())))
        );
        colPreco.setComparator(TabelaOrdenavel.comparadorNumeroFormatado());

        // Cost total is quantity times average cost, floored at zero by custoTotalAjustado; for
        // example, quantity 3 at cost 2.50 shows as 7.50 in money format.
        colCustoTotal.setCellValueFactory(cellData -> {
            RegistroInventarioObjeto item = cellData.getValue();
            BigDecimal custoTotal = custoTotalAjustado(item);

            return new SimpleStringProperty(FormatGeral.formatDinheiro().format(custoTotal));
        });
        colCustoTotal.setComparator(TabelaOrdenavel.comparadorNumeroFormatado());

        colNCM.setCellValueFactory(new PropertyValueFactory<>("ncm"));

        colCEST.setCellValueFactory(new PropertyValueFactory<>("cest"));

        colCFOP.setCellValueFactory(new PropertyValueFactory<>("cfop"));

        colLocalizacao.setCellValueFactory(new PropertyValueFactory<>("localizacao"));

        colSegmento.setCellValueFactory(new PropertyValueFactory<>("categoria"));

        colFabricante.setCellValueFactory(new PropertyValueFactory<>("fabricante"));

        colComissao.setCellValueFactory(new PropertyValueFactory<>("comissao"));

        // Price times quantity, which becomes zero whenever quantity times cost is negative (see
        // precoTotalAjustado).
        colprecoQuant.setCellValueFactory(cellData -> {
            RegistroInventarioObjeto item = cellData.getValue();
            return new SimpleStringProperty(FormatGeral.formatDinheiro().format(precoTotalAjustado(item)));
        });
        colprecoQuant.setComparator(TabelaOrdenavel.comparadorNumeroFormatado(
                
        ));
        colinidComercial.setCellValueFactory(new PropertyValueFactory<>("ucom"));

        colCodBarras.setPrefWidth(120);
        colCodProduto.setPrefWidth(120);
        colProduto.setPrefWidth(350);
        colCaracteristica.setPrefWidth(150);
        colQuantidade.setPrefWidth(90);
        colCustoMedio.setPrefWidth(100);
        colMargem.setPrefWidth(90);
        colPreco.setPrefWidth(90);
        colCustoTotal.setPrefWidth(110);
        colNCM.setPrefWidth(90);
        colCEST.setPrefWidth(90);
        colCFOP.setPrefWidth(90);
        colLocalizacao.setPrefWidth(110);
        colSegmento.setPrefWidth(110);
        colFabricante.setPrefWidth(120);
        colComissao.setPrefWidth(90);

        tabela.getColumns().addAll(
                colCodBarras,
                colCodProduto,
                colProduto,
                colCaracteristica,
                colQuantidade,
                colCustoMedio,
                colMargem,
                colPreco,
                colCustoTotal,
                colNCM,
                colCEST,
                colCFOP,
                colLocalizacao,
                colSegmento,
                colFabricante,
                colComissao,
                colprecoQuant,
                colinidComercial
        );

        // Display formatting for these two columns comes from norvotor.ui.util.FormatGeral, a
        // different class from the imported norvotor.ui.metodos.FormatGeral used in the cell
        // factories above.
        norvotor.ui.util.FormatGeral.formatoColDecimalAte3(colQuantidade);
        norvotor.ui.util.FormatGeral.formatoColDinheiro(colCustoMedio);
    }

    /**
     * Initial load with the default selections. On failure the table gets an empty list, the
     * filter is disabled and the total labels show placeholders, so no rows from an earlier load
     * remain.
     */
    private void carregarAoIniciar() {
        try {
            ConsultaInventario.Resultado lista = carregarInventario(
                    txIgNegativoNulo.isSelected(),
                    txIgnorarSemControlEst.isSelected(),
                    txIgProdInativos.isSelected(),
                    txIgVinculoEstoque.isSelected(),
                    cProduto.isSelected(),
                    cQuantidade.isSelected(),
                    cCusto.isSelected(),
                    cPreco.isSelected()
            );
            carregarTabela(lista);
        } catch (Exception e) {
            tabela.setItems(FXCollections.observableArrayList());
            filteredList = null;
            txItens.setText("Consulta não disponível");
            txCustoTotal.setText("—");
            txPrecoTotal.setText("—");
            Alerta.mostrarAlerta(stage, e.getMessage());
        }
    }

    private void carregarCombos() {

        cbFornecedor.getItems().setAll("TODOS");
        cbSegmento.getItems().setAll("TODOS");

        try {
            // Loads the supplier and category lists through the OPCOES query key, which takes no
            // parameters.
            ConsultaInventario.Opcoes opcoes = ConsultasLocais.exigir(
                    ConsultaInventario.OPCOES,
                    new ConsultaInventario.SemParametros()
            );
            cbFornecedor.getItems().addAll(opcoes.fornecedores());
            cbSegmento.getItems().addAll(opcoes.categorias());
        } catch (Exception e) {
            Alerta.mostrarAlerta(stage, e.getMessage());
        }

        cbFornecedor.getSelectionModel().select("TODOS");
        cbSegmento.getSelectionModel().select("TODOS");

    }

    private void inicializarIcones() {
    }

    /**
     * Groups the four ordering radios so only one can be selected at a time.
     */
    private void configurarToggleGroup() {
        ToggleGroup group = new ToggleGroup();

        cProduto.setToggleGroup(group);
        cQuantidade.setToggleGroup(group);
        cCusto.setToggleGroup(group);
        cPreco.setToggleGroup(group);

        // Define padrão
        cProduto.setSelected(true);
    }

    /**
     * Same load path as carregarAoIniciar, run from the generate button with the user's current
     * selections, with the same reset of the table and labels on failure.
     */
    private void juncao() {
        try {
            ConsultaInventario.Resultado lista = carregarInventario(
                    txIgNegativoNulo.isSelected(),
                    txIgnorarSemControlEst.isSelected(),
                    txIgProdInativos.isSelected(),
                    txIgVinculoEstoque.isSelected(),
                    cProduto.isSelected(),
                    cQuantidade.isSelected(),
                    cCusto.isSelected(),
                    cPreco.isSelected()
            );
            carregarTabela(lista);
        } catch (Exception e) {
            tabela.setItems(FXCollections.observableArrayList());
            filteredList = null;
            txItens.setText("Consulta não disponível");
            txCustoTotal.setText("—");
            txPrecoTotal.setText("—");
            Alerta.mostrarAlerta(stage, e.getMessage());
        }
    }

    /**
     * A fresh FilteredList starts with an accept-all predicate, so after a reload every row shows
     * even if text is still in the filter field; the text predicate is applied again only when
     * that text changes.
     */
    private void carregarTabela(ConsultaInventario.Resultado relInventario) {
        listaTabela = FXCollections.observableArrayList(
                relInventario.itens()

        );

        filteredList = new FilteredList<>(listaTabela, p -> true);
        TabelaOrdenavel.exibir(tabela, filteredList);
        // The item count is the number of returned rows, while the stock quantity and both money
        // totals are taken from the query result rather than summed here; for example, 120 rows
        // give "120 itens retornados / ...".
        txItens.setText(listaTabela.size()
                + " itens retornados / " + "Quantidade itens em estoque: " + Valor.formataQuantidade(relInventario.quantidadePositiva()));
        txCustoTotal.setText((norvotor.ui.util.FormatGeral.formatoDinheiro(relInventario.custoTotal())));
        txPrecoTotal.setText((norvotor.ui.util.FormatGeral.formatoDinheiro(relInventario.precoTotal())));
    }

    /**
     * Blank or null text restores the accept-all predicate. Otherwise the text is upper-cased and
     * trimmed once, and a row matches if any field contains it.
     */
    private void filtrarTabela() {
        if (filteredList == null) {
            return;
        }

        String texto = txFiltro.getText();

        if (texto == null || texto.isBlank()) {
            filteredList.setPredicate(p -> true);
            return;
        }

        String filtro = texto.toUpperCase().trim();

        // Numeric fields are checked in both raw and formatted form, so typing either the plain
        // BigDecimal text or the money-formatted text finds the row. Margin and the totals are
        // recomputed for every row on each keystroke.
        filteredList.setPredicate(item
                -> contemFiltro(item.getCodigobarra(), filtro)
                || contemFiltro(item.getCoodigoFabricante(), filtro)
                || contemFiltro(item.getGrupoP(), filtro)
                || contemFiltro(item.getCaracteristicasProdutoo(), filtro)
                || contemFiltro(item.getQuantidade(), filtro)
                || contemFiltro(norvotor.ui.util.FormatGeral.formatoDecimalAte3(valorSeguro(item.getQuantidade())), filtro)
                || contemFiltro(item.getCustoMedios(), filtro)
                || contemFiltro(norvotor.ui.util.FormatGeral.formatoDinheiro(valorSeguro(item.getCustoMedios())), filtro)
                || contemFiltro(margemTexto(item), filtro)
                || contemFiltro(item.getPreco(), filtro)
                || contemFiltro(norvotor.ui.util.FormatGeral.formatoDinheiro(valorSeguro(item.getPreco())), filtro)
                || contemFiltro(custoTotalAjustado(item), filtro)
                || contemFiltro(norvotor.ui.util.FormatGeral.formatoDinheiro(custoTotalAjustado(item)), filtro)
                || contemFiltro(item.getNcm(), filtro)
                || contemFiltro(item.getCest(), filtro)
                || contemFiltro(item.getCfop(), filtro)
                || contemFiltro(item.getLocalizacao(), filtro)
                || contemFiltro(item.getCategoria(), filtro)
                || contemFiltro(item.getFabricante(), filtro)
                || contemFiltro(item.getComissao(), filtro)
                || contemFiltro(precoTotalAjustado(item), filtro)
                || contemFiltro(norvotor.ui.util.FormatGeral.formatoDinheiro(precoTotalAjustado(item)), filtro)
                || contemFiltro(item.getUcom(), filtro)
        );
    }

    /**
     * Builds the query parameters from the arguments and the two combos and runs the query through
     * the CHAVE key; exceptions pass to the caller, which resets the screen.
     */
    private ConsultaInventario.Resultado carregarInventario(
            boolean ignorarNegativoNulo,
            boolean ignorarSemControleEstoque,
            boolean ignorarProdutosInativos,
            boolean ignorarVinculoEstoque,
            boolean rproduto,
            boolean rquantidade,
            boolean rcusto,
            boolean rpreco
    ) throws Exception {

        // The first selected radio wins in the order produto, quantidade, custo, preco; if none is
        // selected, ordering falls back to QUANTIDADE.
        ConsultaInventario.Ordem ordem = rproduto ? ConsultaInventario.Ordem.PRODUTO
                : rquantidade ? ConsultaInventario.Ordem.QUANTIDADE
                : rcusto ? ConsultaInventario.Ordem.CUSTO
                : rpreco ? ConsultaInventario.Ordem.PRECO
                : ConsultaInventario.Ordem.QUANTIDADE;

        return ConsultasLocais.exigir(
                ConsultaInventario.CHAVE,
                new ConsultaInventario.Parametros(
                        ignorarNegativoNulo,
                        ignorarSemControleEstoque,
                        ignorarProdutosInativos,
                        ignorarVinculoEstoque,
                        "TODOS".equals(cbSegmento.getValue()) ? null : cbSegmento.getValue(),
                        "TODOS".equals(cbFornecedor.getValue()) ? null : cbFornecedor.getValue(),
                        ordem
                )
        );
    }

    /**
     * Asks for a target file, starting in the user's Desktop folder or the working directory if
     * that folder does not exist; a cancelled dialog returns null and nothing is written.
     */
    private void PDFPreco() {

        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("Salvar como");

        fileChooser.getExtensionFilters().add(
                new FileChooser.ExtensionFilter("Arquivo PDF (*.pdf)", "*.pdf")
        );

        File desktop = new File(System.getProperty("user.home"), "Desktop");
        fileChooser.setInitialDirectory(desktop.exists() ? desktop : new File("."));

        File file = fileChooser.showSaveDialog(stage);

        if (file != null) {
            String caminho = file.getAbsolutePath();

            // The extension check ignores case, so "inv.PDF" is kept as is, while "inv" becomes
            // "inv.pdf".
            if (!caminho.toLowerCase().endsWith(".pdf")) {
                caminho += ".pdf";
            }

            exportarPDF(caminho);
        }
    }

    /**
     * Writes one fixed-width text line per table row with a price column and a price*quantity
     * total, then a footer that repeats the price total label exactly as displayed, including "—"
     * after a failed load. Any exception is reported in an alert instead of being thrown.
     */
    public void exportarPDF(String arquivo) {

        try {
            PDF pdf = new PDF();
            
            SimpleDateFormat formatData = new SimpleDateFormat("dd/MM/yyyy");
            pdf.criarPDF(arquivo);
            // The header carries the current date in dd/MM/yyyy form.
            pdf.cabecalho("INVENTÁRIO  - ESTOQUE EXISTENTE: "+formatData.format(new Date()));
            pdf.addTexto(" ");
            pdf.addTexto("CódBarras     Produto                                     Quantid    Und.Com  Preço      Total", pdf.font3);

            ObservableList<RegistroInventarioObjeto> dados = tabela.getItems();

            for (RegistroInventarioObjeto obj : dados) {

                String codBarra = textoSeguro(obj.getCodigobarra());
                String produto = textoSeguro(obj.getGrupoP());
                String quantidade = norvotor.ui.util.FormatGeral.formatoDecimalAte3(valorSeguro(obj.getQuantidade()));
                String unid = textoSeguro(obj.getUcom());
                String preco = norvotor.ui.util.FormatGeral.formatoDinheiro(valorSeguro(obj.getPreco()));
                String total = norvotor.ui.util.FormatGeral.formatoDinheiro(precoTotalAjustado(obj));

                // padding das colunas (ajustar conforme necessidade)
                codBarra = padRight(codBarra, 14);
                // Names longer than 42 characters are cut to 41 and then padded to 42, so a
                // 50-character name ends in one space; shorter names are only padded.
                if (produto.length() > 42) {
                    produto = produto.substring(0, 41);
                }
                produto = padRight(produto, 42);

                quantidade = padRight(quantidade, 11);
                unid = padRight(unid, 9);
                preco = padRight(preco, 11);

                // Column widths are 14 (barcode), 42 (name), 2 spaces, 11 (quantity), 9 (unit), 11
                // (price), then the total with no padding. Padding never truncates, so a value
                // longer than its width pushes the later columns right.
                String linha = codBarra + produto + "  " + quantidade + unid + preco + total;

                pdf.addTexto(linha, pdf.font3);
            }
            pdf.addTexto(" ");
            pdf.addTexto("                                                   Saldo total: " + txPrecoTotal.getText(), pdf.font2);

            pdf.finalizarPDF();

            Alerta.mostrarAlerta(stage, "Arquivo PDF criado com sucesso!");

        } catch (Exception e) {
            Alerta.mostrarAlerta(stage, "Erro ao gerar PDF: " + e.getMessage());
        }
    }

    // método auxiliar
    private String padRight(String texto, int tamanho) {
        if (texto == null) {
            texto = "";
        }
        StringBuilder sb = new StringBuilder(texto);
        while (sb.length() < tamanho) {
            sb.append(" ");
        }
        return sb.toString();
    }

    /**
     * Treats a missing number as zero in every calculation and formatted value.
     */
    private BigDecimal valorSeguro(BigDecimal valor) {
        return (valor == null) ? BigDecimal.ZERO : valor;
    }

    /**
     * Replaces a zero, negative or null average cost with 0.001, so the margin function is never
     * given a cost of zero or below.
     */
    private BigDecimal custoMedioParaMargem(RegistroInventarioObjeto item) {
        BigDecimal custoMedio = valorSeguro(item.getCustoMedios());

        if (custoMedio.compareTo(BigDecimal.ZERO) <= 0) {
            return new BigDecimal("0.001");
        }

        return custoMedio;
    }

    /**
     * Scales the margin function's result by 100 to give a percentage; margemTexto and the XLS
     * export both rely on this scale.
     */
    private BigDecimal margemPercentual(RegistroInventarioObjeto item) {

        return FuncaoMargem
                .margemProdutoAtravesPrecoCusto(
                        valorSeguro(item.getPreco()),
                        custoMedioParaMargem(item)
                )
                .multiply(new BigDecimal("100"));
    }

    /**
     * Formats the percentage with two decimals and a "%" suffix, using the default locale's
     * decimal separator; 25 becomes "25.00%" or "25,00%".
     */
    private String margemTexto(RegistroInventarioObjeto item) {
        DecimalFormat df = new DecimalFormat("0.00");
        return df.format(margemPercentual(item)) + "%";
    }

    /**
     * Quantity times average cost before any floor; precoTotalAjustado tests the sign of this
     * value.
     */
    private BigDecimal custoTotalBruto(RegistroInventarioObjeto item) {
        return valorSeguro(item.getQuantidade())
                .multiply(valorSeguro(item.getCustoMedios()));
    }

    /**
     * Floors the cost total at zero; for example, quantity -2 at cost 5 gives -10, which becomes
     * 0.
     */
    private BigDecimal custoTotalAjustado(RegistroInventarioObjeto item) {
        BigDecimal custoTotal = custoTotalBruto(item);

        if (custoTotal.compareTo(BigDecimal.ZERO) < 0) {
            return BigDecimal.ZERO;
        }

        return custoTotal;
    }

    /**
     * Returns zero when quantity times cost is negative, even if the price is positive. Quantity
     * -2 at cost 5 with price 8 gives 0, while quantity -2 at cost -5 gives +10 and so returns 8 ×
     * -2 = -16.
     */
    private BigDecimal precoTotalAjustado(RegistroInventarioObjeto item) {
        if (custoTotalBruto(item).compareTo(BigDecimal.ZERO) < 0) {
            return BigDecimal.ZERO;
        }

        return valorSeguro(item.getPreco())
                .multiply(valorSeguro(item.getQuantidade()));
    }

    /**
     * Null becomes an empty string; any other value uses its toString, which is also how numbers
     * are compared in the filter.
     */
    private String textoSeguro(Object valor) {
        return valor == null ? "" : valor.toString();
    }

    /**
     * Expects a filter that is already upper-cased and upper-cases the value, so the match ignores
     * case.
     */
    private boolean contemFiltro(Object valor, String filtro) {
        return textoSeguro(valor).toUpperCase().contains(filtro);
    }

    /**
     * Same save flow as PDFPreco, except that when the Desktop folder is missing the chooser keeps
     * its own default directory.
     */
    private void PDFCusto() {

        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("Salvar como");

        File diretorioPadrao = new File(System.getProperty("user.home") + "/Desktop");

        if (diretorioPadrao.exists()) {
            fileChooser.setInitialDirectory(diretorioPadrao);
        }

        FileChooser.ExtensionFilter extFilter
                = new FileChooser.ExtensionFilter("Arquivo PDF (*.pdf)", "*.pdf");

        fileChooser.getExtensionFilters().add(extFilter);

        File arquivo = fileChooser.showSaveDialog(stage);

        if (arquivo != null) {

            String caminho = arquivo.getAbsolutePath();

            if (!caminho.toLowerCase().endsWith(".pdf")) {
                caminho += ".pdf";
            }

            exportarPDFCusto(caminho);
        }
    }

    /**
     * Cost version of exportarPDF: it shows average cost and the floored cost total, and the
     * footer repeats the cost total label as displayed.
     */
    public void exportarPDFCusto(String arquivo) {

        try {
            SimpleDateFormat formatData = new SimpleDateFormat("dd/MM/yyyy");
            PDF pdf = new PDF();

            pdf.criarPDF(arquivo);
            pdf.cabecalho(
                    "INVENTÁRIO  - ESTOQUE EXISTENTE: "
                    + formatData.format(new Date())
            );
            pdf.addTexto(" ");
            pdf.addTexto("CódBarras     Produto                                     Quantid    Und.Com  Custo      Total", pdf.font3);

            ObservableList<RegistroInventarioObjeto> dados = tabela.getItems();

            for (RegistroInventarioObjeto obj : dados) {

                String codBarra = textoSeguro(obj.getCodigobarra());
                String produto = textoSeguro(obj.getGrupoP());
                String quantidade = norvotor.ui.util.FormatGeral.formatoDecimalAte3(valorSeguro(obj.getQuantidade()));
                String unid = textoSeguro(obj.getUcom());
                String custo = norvotor.ui.util.FormatGeral.formatoDinheiro(valorSeguro(obj.getCustoMedios()));
                String total = norvotor.ui.util.FormatGeral.formatoDinheiro(custoTotalAjustado(obj));

                // padding das colunas (ajustar conforme necessidade)
                while (quantidade.length() < 11) {
                    quantidade += " ";
                }

                while (codBarra.length() < 14) {
                    codBarra += " ";
                }

                if (produto.length() > 42) {
                    produto = produto.substring(0, 41);
                }

                while (produto.length() < 42) {
                    produto += " ";
                }

                while (unid.length() < 9) {
                    unid += " ";
                }

                while (custo.length() < 11) {
                    custo += " ";
                }

                String linha = codBarra
                        + produto
                        + "  "
                        + quantidade
                        + unid
                        + custo
                        + total;

                pdf.addTexto(linha, pdf.font3);
            }

            pdf.addTexto(" ");

            pdf.addTexto(
                    "                                                   Saldo total: "
                    + txCustoTotal.getText(),
                    pdf.font2
            );

            pdf.finalizarPDF();

            Alerta.mostrarAlerta(stage, "Arquivo PDF criado com sucesso!");

        } catch (Exception e) {

            Alerta.mostrarAlerta(stage, "Erro ao gerar PDF: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Same save flow as PDFCusto, but it filters for and appends ".xls", matching the old binary
     * format that HSSFWorkbook writes.
     */
    private void exportarExcel() {

        FileChooser fileChooser = new FileChooser();

        fileChooser.setTitle("Salvar como");

        fileChooser.getExtensionFilters().add(
                new FileChooser.ExtensionFilter("Planilha Excel (*.xls)", "*.xls")
        );

        File diretorioPadrao = new File(System.getProperty("user.home") + "/Desktop");

        if (diretorioPadrao.exists()) {
            fileChooser.setInitialDirectory(diretorioPadrao);
        }

        File arquivo = fileChooser.showSaveDialog(stage);

        if (arquivo != null) {
            String caminho = arquivo.getAbsolutePath();

            if (!caminho.toLowerCase().endsWith(".xls")) {
                caminho += ".xls";
            }

            exportarPlanilha(caminho);
        }
    }

    /**
     * Builds one sheet with a header row at index 0 and each table row at index i+1, in the same
     * 18-column order as the table. Numeric columns are written as numbers with formats, and all
     * other columns as text.
     */
    public void exportarPlanilha(String origem) {

        try {

            HSSFWorkbook workbook = new HSSFWorkbook();

            // Three shared styles: a percentage format, two decimals for money, and up to three
            // optional decimals for quantity, so 2.5 shows as 2.5 and 2 shows as 2.
            CellStyle cellStylePorc = workbook.createCellStyle();
            CreationHelper createHelper = workbook.getCreationHelper();
            cellStylePorc.setDataFormat(createHelper.createDataFormat().getFormat("0.00%"));

            CellStyle cellStyleDecimal = workbook.createCellStyle();
            cellStyleDecimal.setDataFormat(createHelper.createDataFormat().getFormat("0.00"));

            CellStyle cellStyleQuantidade = workbook.createCellStyle();
            cellStyleQuantidade.setDataFormat(createHelper.createDataFormat().getFormat("0.###"));

            HSSFSheet sheet = workbook.createSheet("INVENTÁRIO");
            Row row = sheet.createRow(0);

            String[] headers = {
                "Código de barras",
                "Código do produto",
                "Produto",
                "Característica",
                "Quantidade",
                "Custo médio",
                "Margem",
                "Preço",
                "Custo Total",
                "NCM",
                "CEST",
                "CFOP",
                "Localização",
                "Segmento",
                "Fabricante",
                "Comissão",
                "Preço*quantidade",
                "Unid. Com."
            };

            for (int i = 0; i < headers.length; i++) {
                row.createCell(i).setCellValue(headers[i]);
            }

            ObservableList<RegistroInventarioObjeto> dados = tabela.getItems();

            for (int i = 0; i < dados.size(); i++) {

                RegistroInventarioObjeto obj = dados.get(i);
                row = sheet.createRow(i + 1);

                int col = 0;

                row.createCell(col++).setCellValue(textoSeguro(obj.getCodigobarra()));
                row.createCell(col++).setCellValue(textoSeguro(obj.getCoodigoFabricante()));
                row.createCell(col++).setCellValue(textoSeguro(obj.getGrupoP()));
                row.createCell(col++).setCellValue(textoSeguro(obj.getCaracteristicasProdutoo()));

                Cell cQtd = row.createCell(col++);
                cQtd.setCellValue(valorSeguro(obj.getQuantidade()).doubleValue());
                cQtd.setCellStyle(cellStyleQuantidade);

                Cell cCustoMed = row.createCell(col++);
                cCustoMed.setCellValue(valorSeguro(obj.getCustoMedios()).doubleValue());
                cCustoMed.setCellStyle(cellStyleDecimal);

                BigDecimal margem = margemPercentual(obj);

                Cell cMargem = row.createCell(col++);
                // The stored margin is on a 0–100 scale, while Excel's percent format multiplies
                // by 100, so it is divided first; 25 is stored as 0.25 and shown as 25.00%.
                cMargem.setCellValue(margem.doubleValue() / 100);
                cMargem.setCellStyle(cellStylePorc);

                Cell cPreco = row.createCell(col++);
                cPreco.setCellValue(valorSeguro(obj.getPreco()).doubleValue());
                cPreco.setCellStyle(cellStyleDecimal);

                BigDecimal custoTotal = custoTotalAjustado(obj);

                Cell ct = row.createCell(col++);
                ct.setCellValue(custoTotal.doubleValue());
                ct.setCellStyle(cellStyleDecimal);

                row.createCell(col++).setCellValue(textoSeguro(obj.getNcm()));
                row.createCell(col++).setCellValue(textoSeguro(obj.getCest()));
                row.createCell(col++).setCellValue(textoSeguro(obj.getCfop()));
                row.createCell(col++).setCellValue(textoSeguro(obj.getLocalizacao()));
                row.createCell(col++).setCellValue(textoSeguro(obj.getCategoria()));
                row.createCell(col++).setCellValue(textoSeguro(obj.getFabricante()));
                // Commission is written as text through toString, not as a number cell.
                row.createCell(col++).setCellValue(textoSeguro(obj.getComissao()));

                BigDecimal total = precoTotalAjustado(obj);

                Cell cPQ = row.createCell(col++);
                cPQ.setCellValue(total.doubleValue());
                cPQ.setCellStyle(cellStyleDecimal);

                row.createCell(col++).setCellValue(textoSeguro(obj.getUcom()));

            }

            // The file is written only after every row has been built, so an exception while
            // filling the sheet leaves no new file behind.
            FileOutputStream out = new FileOutputStream(new File(origem));

            workbook.write(out);
            out.close();

            Alerta.mostrarAlerta(stage, "Arquivo Excel criado com sucesso!");

        } catch (Exception e) {

            Alerta.mostrarAlerta(stage, "Erro ao exportar Excel: " + e.getMessage());
            e.printStackTrace();
        }
    }
}
