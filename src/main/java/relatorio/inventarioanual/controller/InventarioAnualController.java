/*
 * Runs the annual inventory snapshot screen. It loads the available years and versions from the
 * service, shows the chosen snapshot in an editable, text-filtered table, and applies bulk cost
 * adjustments. It then saves the edited list as a new version or exports it to XLS, PDF or a
 * Registro 74 text file. The observable list `itens` is the master copy that every edit,
 * adjustment, summary and export works on. `filtrados` is only a view of it for the table, so
 * exports include rows hidden by the filter. `initialize` must build the table before anything
 * loads, because loading calls `filtrar`, which needs `filtrados`.
 */
package relatorio.inventarioanual.controller;

import ajuste.layout.service.BotoesTemaInvertido;

import norvotor.ui.metodos.PDF;
import norvotor.ui.util.Alerta;
import norvotor.ui.util.FormatGeral;
import norvotor.ui.util.JanelaFx;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.NumberFormat;
import java.time.Year;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.BiConsumer;
import java.util.function.Function;

import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.fxml.FXML;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputDialog;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.cell.TextFieldTableCell;
import javafx.stage.FileChooser;
import javafx.stage.Stage;
import javafx.util.StringConverter;

import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CreationHelper;
import org.apache.poi.ss.usermodel.Row;

import relatorio.dao.RelatorioInventarioAnualDao;
import relatorio.model.RelatorioInventarioAnualItemObjeto;
import relatorio.model.RelatorioInventarioAnualTotalObjeto;
import relatorio.service.RelatorioInventarioAnualService;

public class InventarioAnualController {

    /**
     * First entry of the year combo, meaning no specific year; `anoSelecionado` turns it into
     * null, which disables saving and Registro 74.
     */
    private static final String TODOS = "TODOS";
    /**
     * Used to upper-case filter text, to lower-case chosen file names and to format currency, so
     * results do not depend on the machine's default locale.
     */
    private static final Locale PT_BR = Locale.forLanguageTag("pt-BR");

    @FXML private Parent raiz;
    @FXML private ComboBox<String> cbAno;
    @FXML private ComboBox<Integer> cbVersao;
    @FXML private CheckBox ckSomentePositivos;
    @FXML private RadioButton rbProduto;
    @FXML private RadioButton rbQuantidade;
    @FXML private RadioButton rbCusto;
    @FXML private RadioButton rbPreco;
    @FXML private TextField txFiltro;
    @FXML private TableView<RelatorioInventarioAnualItemObjeto> tabela;
    @FXML private Label txItens;
    @FXML private Label txCustoTotal;
    @FXML private Label txPrecoTotal;
    @FXML private Label txStatus;
    @FXML private Button btSalvarVersao;
    @FXML private Button btRegistro74;

    /**
     * Each controller instance owns its own service object; every load, adjustment and save goes
     * through it.
     */
    private final RelatorioInventarioAnualService service = new RelatorioInventarioAnualService();
    private final ObservableList<RelatorioInventarioAnualItemObjeto> itens = FXCollections.observableArrayList();
    /**
     * Created in `configurarTabela`; it is null until then, so `filtrar` must not run earlier.
     */
    private FilteredList<RelatorioInventarioAnualItemObjeto> filtrados;
    /**
     * Set only once the window becomes available, so alerts and dialogs raised earlier receive a
     * null owner.
     */
    private Stage stage;
    /**
     * True while `carregarAnos` fills and selects the year combo, so the year listener does not
     * reload versions; `carregarAnos` then calls `carregarVersoes` itself exactly once.
     */
    private boolean carregandoFiltros;

    @FXML
    private void initialize() {
        // The callback runs when the root node gets a window, which can be after `initialize`
        // returns.
        BotoesTemaInvertido.instalar(raiz);
        JanelaFx.quandoDisponivel(raiz, janela -> {
            stage = janela;
            stage.setMaximized(true);
        });
        // Order matters: the table and `filtrados` must exist, and the default sort and
        // positives-only choices must be set, before the first load runs.
        configurarTabela();
        configurarFiltros();
        carregarAnos();
    }

    private void configurarTabela() {
        // Editing must be enabled on the table for the text-field cells of the decimal columns to
        // open; multiple selection lets `removerSelecionados` drop several rows at once.
        tabela.setEditable(true);
        tabela.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);

        TableColumn<RelatorioInventarioAnualItemObjeto, String> produto =
                texto("Produto", 330, item -> item.getGrupoProduto());
        TableColumn<RelatorioInventarioAnualItemObjeto, String> codigo =
                texto("Código de barras", 135, item -> item.getCodigoBarra());
        TableColumn<RelatorioInventarioAnualItemObjeto, BigDecimal> quantidade =
                decimal("Quantidade", 105, RelatorioInventarioAnualItemObjeto::getQuantidade,
                        RelatorioInventarioAnualItemObjeto::setQuantidade, false);
        TableColumn<RelatorioInventarioAnualItemObjeto, BigDecimal> preco =
                decimal("Preço", 105, RelatorioInventarioAnualItemObjeto::getPreco,
                        RelatorioInventarioAnualItemObjeto::setPreco, true);
        TableColumn<RelatorioInventarioAnualItemObjeto, BigDecimal> precoTotal =
                somenteLeituraDecimal("Preço total", 120, RelatorioInventarioAnualItemObjeto::getPrecoTotal, true);
        TableColumn<RelatorioInventarioAnualItemObjeto, BigDecimal> custo =
                decimal("Custo médio", 115, RelatorioInventarioAnualItemObjeto::getCustoMedio,
                        RelatorioInventarioAnualItemObjeto::setCustoMedio, true);
        TableColumn<RelatorioInventarioAnualItemObjeto, BigDecimal> custoTotal =
                somenteLeituraDecimal("Custo total", 120, RelatorioInventarioAnualItemObjeto::getCustoTotal, true);
        // Version and ID are plain integers shown read-only, so they skip the text helper and its
        // null-to-empty handling.
        TableColumn<RelatorioInventarioAnualItemObjeto, Integer> versao = new TableColumn<>("Versão");
        versao.setCellValueFactory(d -> new ReadOnlyObjectWrapper<>(d.getValue().getVersao()));
        versao.setPrefWidth(75);
        TableColumn<RelatorioInventarioAnualItemObjeto, String> ano =
                texto("Ano", 75, RelatorioInventarioAnualItemObjeto::getAno);
        TableColumn<RelatorioInventarioAnualItemObjeto, Integer> id = new TableColumn<>("ID");
        id.setCellValueFactory(d -> new ReadOnlyObjectWrapper<>(d.getValue().getIdProduto()));
        id.setPrefWidth(75);

        tabela.getColumns().setAll(produto, codigo, quantidade, preco, precoTotal, custo, custoTotal, versao, ano, id);
        // The table is bound to the filtered view, not to `itens`, so removing from or replacing
        // `itens` shows up at once. The initial predicate accepts every row.
        filtrados = new FilteredList<>(itens, item -> true);
        tabela.setItems(filtrados);
    }

    /**
     * Builds a read-only text column; the value passes through `textoSeguro`, so a null field
     * shows as an empty cell.
     */
    private TableColumn<RelatorioInventarioAnualItemObjeto, String> texto(
            String titulo,
            double largura,
            Function<RelatorioInventarioAnualItemObjeto, String> valor) {
        TableColumn<RelatorioInventarioAnualItemObjeto, String> coluna = new TableColumn<>(titulo);
        coluna.setCellValueFactory(d -> new ReadOnlyStringWrapper(textoSeguro(valor.apply(d.getValue()))));
        coluna.setPrefWidth(largura);
        return coluna;
    }

    /**
     * Builds an editable numeric column by starting from the read-only one and replacing its cell
     * factory with a text-field cell. The text is parsed by `ConversorDecimal`, so `numero`
     * decides which input is accepted. `moeda` picks currency or quantity formatting for both
     * display and editing.
     */
    private TableColumn<RelatorioInventarioAnualItemObjeto, BigDecimal> decimal(
            String titulo,
            double largura,
            Function<RelatorioInventarioAnualItemObjeto, BigDecimal> leitura,
            BiConsumer<RelatorioInventarioAnualItemObjeto, BigDecimal> escrita,
            boolean moeda) {
        TableColumn<RelatorioInventarioAnualItemObjeto, BigDecimal> coluna =
                somenteLeituraDecimal(titulo, largura, leitura, moeda);
        coluna.setCellFactory(TextFieldTableCell.forTableColumn(new ConversorDecimal(moeda)));
        coluna.setOnEditCommit(evento -> {
            BigDecimal valor = evento.getNewValue();
            // Rejects null and negative values without touching the row; the refresh redraws the
            // old value still held in the model.
            if (valor == null || valor.signum() < 0) {
                tabela.refresh();
                Alerta.mostrarAlerta(stage, titulo + " deve ser maior ou igual a zero.");
                return;
            }
            // After the setter, the row's own totals are recomputed, then the screen totals. The
            // final refresh redraws derived columns such as price total and cost total on the
            // edited row.
            escrita.accept(evento.getRowValue(), valor);
            evento.getRowValue().recalcularTotais();
            atualizarResumo();
            tabela.refresh();
        });
        return coluna;
    }

    /**
     * A null value becomes zero before formatting. The text is cleared for empty cells because the
     * table reuses cell objects for blank rows.
     */
    private TableColumn<RelatorioInventarioAnualItemObjeto, BigDecimal> somenteLeituraDecimal(
            String titulo,
            double largura,
            Function<RelatorioInventarioAnualItemObjeto, BigDecimal> leitura,
            boolean moeda) {
        TableColumn<RelatorioInventarioAnualItemObjeto, BigDecimal> coluna = new TableColumn<>(titulo);
        coluna.setCellValueFactory(d -> new ReadOnlyObjectWrapper<>(zero(leitura.apply(d.getValue()))));
        coluna.setCellFactory(c -> new TableCell<>() {
            @Override
            protected void updateItem(BigDecimal valor, boolean vazio) {
                super.updateItem(valor, vazio);
                setText(vazio ? null : moeda ? formatarMoeda(valor) : formatarQuantidade(valor));
            }
        });
        coluna.setPrefWidth(largura);
        return coluna;
    }

    private void configurarFiltros() {
        // The group makes the four sort options mutually exclusive. Sort order and the
        // positives-only box are read only inside `carregar`, so changing them takes effect on the
        // next load.
        ToggleGroup grupo = new ToggleGroup();
        rbProduto.setToggleGroup(grupo);
        rbQuantidade.setToggleGroup(grupo);
        rbCusto.setToggleGroup(grupo);
        rbPreco.setToggleGroup(grupo);
        rbProduto.setSelected(true);
        ckSomentePositivos.setSelected(true);

        // Changing the year reloads its versions, and through them the first version's items,
        // except while `carregandoFiltros` is set.
        cbAno.valueProperty().addListener((o, anterior, atual) -> {
            if (!carregandoFiltros) {
                carregarVersoes();
            }
        });
        // Filtering works on the items already in memory and does not query the service.
        txFiltro.textProperty().addListener((o, anterior, atual) -> filtrar());
    }

    private void carregarAnos() {
        try {
            carregandoFiltros = true;
            // Called with the current year before the year list is read.
            service.garantirFotografiaInicial(Year.now().toString());
            List<String> anos = service.carregarAnos();
            cbAno.getItems().setAll(TODOS);
            cbAno.getItems().addAll(anos);
            String atual = Year.now().toString();
            cbAno.getSelectionModel().select(anos.contains(atual) ? atual : anos.isEmpty() ? TODOS : anos.getFirst());
            carregandoFiltros = false;
            carregarVersoes();
        } catch (Exception e) {
            // The flag is reset on failure too; otherwise later year changes would never reload
            // versions.
            carregandoFiltros = false;
            falha("Não foi possível carregar os anos do inventário.", e);
        }
    }

    private void carregarVersoes() {
        try {
            String ano = anoSelecionado();
            cbVersao.getItems().setAll(service.carregarVersoes(ano));
            if (!cbVersao.getItems().isEmpty()) {
                // The first version listed is selected and loaded automatically; with no versions,
                // the table and totals are emptied instead.
                cbVersao.getSelectionModel().selectFirst();
                carregar();
            } else {
                itens.clear();
                atualizarResumo();
                txStatus.setText("Nenhuma fotografia anual encontrada.");
            }
            // Also needed in the success branch: `carregar` may fail before reaching
            // `atualizarResumo`.
            atualizarDisponibilidadeAcoes();
        } catch (Exception e) {
            falha("Não foi possível carregar as versões do inventário.", e);
        }
    }

    @FXML
    private void carregar() {
        Integer versao = cbVersao.getValue();
        if (versao == null) {
            txStatus.setText("Selecione uma versão.");
            return;
        }
        try {
            RelatorioInventarioAnualTotalObjeto resultado = service.carregarInventario(
                    anoSelecionado(),
                    versao,
                    ckSomentePositivos.isSelected(),
                    ordemSelecionada());
            // Replaces the whole list, so any unsaved edits, removals or adjustments on screen are
            // discarded.
            itens.setAll(resultado.getListaItem());
            filtrar();
            atualizarResumo();
            txStatus.setText("Fotografia carregada. Edite quantidade, preço ou custo e salve como nova versão.");
        } catch (Exception e) {
            falha("Não foi possível carregar o inventário anual.", e);
        }
    }

    private void filtrar() {
        // Example: the text "12" matches an item whose ID is 3120, or any name or barcode
        // containing 12. An empty filter shows every row.
        String filtro = textoSeguro(txFiltro.getText()).trim().toUpperCase(PT_BR);
        filtrados.setPredicate(item -> filtro.isEmpty()
                || textoSeguro(item.getGrupoProduto()).toUpperCase(PT_BR).contains(filtro)
                || textoSeguro(item.getCodigoBarra()).toUpperCase(PT_BR).contains(filtro)
                || Integer.toString(item.getIdProduto()).contains(filtro));
        // The label counts the filtered view against the full list.
        txItens.setText(filtrados.size() + " exibidos de " + itens.size() + " itens");
    }

    @FXML
    private void removerSelecionados() {
        // The selection is copied first because the live selected-items list changes while rows
        // are being removed.
        List<RelatorioInventarioAnualItemObjeto> selecionados =
                new ArrayList<>(tabela.getSelectionModel().getSelectedItems());
        if (selecionados.isEmpty()) {
            Alerta.mostrarAlerta(stage, "Selecione pelo menos um produto.");
            return;
        }
        // Removal affects only the in-memory list; nothing is stored until `salvarNovaVersao`.
        itens.removeAll(selecionados);
        atualizarResumo();
        tabela.getSelectionModel().clearSelection();
    }

    @FXML
    private void removerCustosCentavo() {
        // The service changes `itens` in place and returns how many rows it removed; zero gives an
        // informational message instead.
        int removidos = service.removerCustosDeUmCentavo(itens);
        atualizarResumo();
        Alerta.mostrarInfo(stage, removidos == 0
                ? "Não há produtos com custo médio de R$ 0,01."
                : removidos + " produto(s) removido(s) da nova versão.");
    }

    @FXML
    private void ratearCustosCentavo() {
        BigDecimal percentual = solicitarNumero("Ratear custos", "Porcentagem do preço de venda:");
        // Null covers both a cancelled dialog and invalid input; in the second case
        // `solicitarNumero` has already shown the error.
        if (percentual == null) {
            return;
        }
        try {
            int alterados = service.ratearCustosDeUmCentavo(itens, percentual);
            atualizarResumo();
            // The refresh redraws rows whose values the service changed in place, which the list
            // itself does not signal.
            tabela.refresh();
            Alerta.mostrarInfo(stage, alterados == 0
                    ? "Não há produtos com custo médio de R$ 0,01."
                    : "Custos rateados em " + alterados + " produto(s).");
        } catch (Exception e) {
            falha("Não foi possível fazer o rateio.", e);
        }
    }

    @FXML
    private void ajustarCustoTotal() {
        BigDecimal valor = solicitarNumero("Ajustar custo total", "Novo custo total em estoque:");
        if (valor == null) {
            return;
        }
        try {
            // Works on every loaded item, including those hidden by the filter, because it
            // receives `itens` rather than the filtered view.
            service.ajustarCustoTotal(itens, valor);
            atualizarResumo();
            tabela.refresh();
            Alerta.mostrarInfo(stage, "Rateio realizado. Confira as quantidades antes de salvar a nova versão.");
        } catch (Exception e) {
            falha("Não foi possível ajustar o custo total.", e);
        }
    }

    @FXML
    private void salvarNovaVersao() {
        String ano = anoSelecionado();
        if (ano == null) {
            Alerta.mostrarAlerta(stage, "Selecione um ano específico para salvar a nova versão.");
            return;
        }
        if (!Alerta.confirmar(stage, "Salvar a fotografia editada como uma nova versão do ano " + ano + "?")) {
            return;
        }
        try {
            int versao = service.salvarNovaVersao(ano, itens);
            // Reloading the versions auto-loads the first one; the saved version is then selected
            // and loaded again so the screen shows what was just stored.
            carregarVersoes();
            cbVersao.getSelectionModel().select(Integer.valueOf(versao));
            carregar();
            Alerta.mostrarInfo(stage, "Versão " + versao + " salva com sucesso.");
        } catch (Exception e) {
            falha("Não foi possível salvar a nova versão.", e);
        }
    }

    @FXML
    private void exportarExcel() {
        // Each export asks for a file; a cancelled dialog yields null, which the export methods
        // treat as a silent return.
        exportarExcel(escolherArquivo("Planilha Excel", "*.xls", "inventario_anual.xls"));
    }

    @FXML
    private void exportarPdfCusto() {
        exportarPdf(escolherArquivo("Arquivo PDF", "*.pdf", "inventario_anual_custo.pdf"), false);
    }

    @FXML
    private void exportarPdfPreco() {
        exportarPdf(escolherArquivo("Arquivo PDF", "*.pdf", "inventario_anual_preco.pdf"), true);
    }

    @FXML
    private void gerarRegistro74() {
        String ano = anoSelecionado();
        if (ano == null) {
            Alerta.mostrarAlerta(stage, "Selecione um ano específico para gerar o Registro 74.");
            return;
        }
        File arquivo = escolherArquivo("Arquivo de texto", "*.txt", "inventario_registro_74.txt");
        if (arquivo == null) {
            return;
        }
        try {
            String conteudo = service.gerarRegistro74(ano, itens, service.carregarDadosEmpresa());
            // ISO-8859-1 is used for this file, and `Files.writeString` throws when the text holds
            // a character that charset cannot encode. That error ends up in `falha` like any
            // other.
            Files.writeString(arquivo.toPath(), conteudo, StandardCharsets.ISO_8859_1);
            Alerta.mostrarInfo(stage, "Registro 74 gerado com sucesso.");
        } catch (Exception e) {
            falha("Não foi possível gerar o Registro 74.", e);
        }
    }

    private void exportarExcel(File arquivo) {
        if (arquivo == null) {
            return;
        }
        // Try-with-resources closes the workbook and the stream even when writing fails. HSSF
        // produces the older .xls format, which matches the extension the chooser enforces.
        try (HSSFWorkbook workbook = new HSSFWorkbook();
             FileOutputStream out = new FileOutputStream(arquivo)) {
            HSSFSheet planilha = workbook.createSheet("INVENTÁRIO ANUAL");
            CreationHelper helper = workbook.getCreationHelper();

            CellStyle decimal = workbook.createCellStyle();
            decimal.setDataFormat(helper.createDataFormat().getFormat("0.000"));
            CellStyle moeda = workbook.createCellStyle();
            moeda.setDataFormat(helper.createDataFormat().getFormat("R$ #,##0.00"));

            String[] cabecalhos = {
                    "Produto", "Código de barras", "Quantidade", "Preço", "Preço total",
                    "Custo médio", "Custo total", "Versão", "Ano", "ID produto"};
            // The header row is 0 and items start at row 1. The order of `cabecalhos` must match
            // the cell indexes written below.
            Row cabecalho = planilha.createRow(0);
            for (int i = 0; i < cabecalhos.length; i++) {
                cabecalho.createCell(i).setCellValue(cabecalhos[i]);
            }

            int linha = 1;
            // Iterates the full list, so rows hidden by the filter are exported too.
            for (RelatorioInventarioAnualItemObjeto item : itens) {
                Row row = planilha.createRow(linha++);
                row.createCell(0).setCellValue(textoSeguro(item.getGrupoProduto()));
                row.createCell(1).setCellValue(textoSeguro(item.getCodigoBarra()));
                criarNumero(row, 2, item.getQuantidade(), decimal);
                criarNumero(row, 3, item.getPreco(), moeda);
                criarNumero(row, 4, item.getPrecoTotal(), moeda);
                criarNumero(row, 5, item.getCustoMedio(), moeda);
                criarNumero(row, 6, item.getCustoTotal(), moeda);
                row.createCell(7).setCellValue(item.getVersao());
                row.createCell(8).setCellValue(textoSeguro(item.getAno()));
                row.createCell(9).setCellValue(item.getIdProduto());
            }

            // Columns are sized after all rows are written because sizing measures the cell
            // contents.
            for (int i = 0; i < cabecalhos.length; i++) {
                planilha.autoSizeColumn(i);
            }
            workbook.write(out);
            Alerta.mostrarInfo(stage, "Planilha criada com sucesso.");
        } catch (Exception e) {
            falha("Não foi possível exportar a planilha.", e);
        }
    }

    /**
     * Null becomes zero; conversion to double may lose precision for values with many significant
     * digits.
     */
    private void criarNumero(Row row, int coluna, BigDecimal valor, CellStyle estilo) {
        Cell celula = row.createCell(coluna);
        celula.setCellValue(zero(valor).doubleValue());
        celula.setCellStyle(estilo);
    }

    /**
     * `porPreco` picks unit price and price total, or average cost and cost total, for the same
     * layout. Columns line up only through fixed-width padding (42, 16 and 20 characters),
     * matching the spacing of the header text.
     */
    private void exportarPdf(File arquivo, boolean porPreco) {
        if (arquivo == null) {
            return;
        }
        try {
            PDF pdf = new PDF();
            pdf.criarPDF(arquivo.getAbsolutePath());
            pdf.cabecalho("INVENTÁRIO - REFERENTE AO PERÍODO: " + service.periodo(anoSelecionado()));
            pdf.addTexto(" ");
            pdf.addTexto(porPreco
                    ? "Produto                                     Quantidade      Preço                Total"
                    : "Produto                                     Quantidade      Custo                Total",
                    pdf.font3);
            for (RelatorioInventarioAnualItemObjeto item : itens) {
                String produto = preencherDireita(textoSeguro(item.getGrupoProduto()), 42);
                String quantidade = preencherDireita(formatarQuantidade(item.getQuantidade()), 16);
                BigDecimal unitario = porPreco ? item.getPreco() : item.getCustoMedio();
                BigDecimal total = porPreco ? item.getPrecoTotal() : item.getCustoTotal();
                pdf.addTexto(produto + "  " + quantidade
                        + preencherDireita(formatarMoeda(unitario), 20) + " "
                        + formatarMoeda(total), pdf.font3);
            }
            pdf.addTexto(" ");
            // The balance is taken from the summary label, so it shows the total last computed by
            // `atualizarResumo` over all loaded items.
            pdf.addTexto("                                                   Saldo total: "
                    + (porPreco ? txPrecoTotal.getText() : txCustoTotal.getText()), pdf.font2);
            pdf.finalizarPDF();
            Alerta.mostrarInfo(stage, "PDF criado com sucesso.");
        } catch (Exception e) {
            falha("Não foi possível gerar o PDF.", e);
        }
    }

    /**
     * Opens on the user's Desktop when that directory exists and returns null on cancel.
     */
    private File escolherArquivo(String descricao, String padrao, String nomeInicial) {
        FileChooser chooser = new FileChooser();
        chooser.setTitle("Salvar como");
        chooser.setInitialFileName(nomeInicial);
        chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter(descricao, padrao));
        File desktop = new File(System.getProperty("user.home"), "Desktop");
        if (desktop.isDirectory()) {
            chooser.setInitialDirectory(desktop);
        }
        File arquivo = chooser.showSaveDialog(stage);
        if (arquivo == null) {
            return null;
        }
        // The pattern "*.xls" becomes ".xls". A chosen name "relatorio" becomes "relatorio.xls",
        // while "A.XLS" is kept as is because the check is case-insensitive.
        String extensao = padrao.substring(1);
        return arquivo.getName().toLowerCase(PT_BR).endsWith(extensao)
                ? arquivo
                : new File(arquivo.getAbsolutePath() + extensao);
    }

    private void atualizarResumo() {
        // Totals cover all items, not just the filtered ones. The filter runs again so the count
        // label reflects removals.
        RelatorioInventarioAnualTotalObjeto total = service.recalcular(itens);
        txCustoTotal.setText(formatarMoeda(total.getCustoTotal()));
        txPrecoTotal.setText(formatarMoeda(total.getPrecoTotal()));
        filtrar();
        atualizarDisponibilidadeAcoes();
    }

    /**
     * Saving and Registro 74 both need a specific year and at least one item.
     */
    private void atualizarDisponibilidadeAcoes() {
        boolean anoEspecifico = anoSelecionado() != null;
        boolean vazio = itens.isEmpty();
        btSalvarVersao.setDisable(!anoEspecifico || vazio);
        btRegistro74.setDisable(!anoEspecifico || vazio);
    }

    private String anoSelecionado() {
        String ano = cbAno.getValue();
        return ano == null || TODOS.equals(ano) ? null : ano;
    }

    /**
     * Product order is the fallback when none of the other options is selected.
     */
    private RelatorioInventarioAnualDao.Ordem ordemSelecionada() {
        if (rbQuantidade.isSelected()) {
            return RelatorioInventarioAnualDao.Ordem.QUANTIDADE;
        }
        if (rbCusto.isSelected()) {
            return RelatorioInventarioAnualDao.Ordem.CUSTO;
        }
        if (rbPreco.isSelected()) {
            return RelatorioInventarioAnualDao.Ordem.PRECO;
        }
        return RelatorioInventarioAnualDao.Ordem.PRODUTO;
    }

    /**
     * Returns null when the dialog is cancelled or the text cannot be parsed. Parse errors from
     * `numero`, including `NumberFormatException` thrown by `BigDecimal`, are caught as
     * `RuntimeException` and reported.
     */
    private BigDecimal solicitarNumero(String titulo, String texto) {
        TextInputDialog dialogo = new TextInputDialog();
        dialogo.setTitle(titulo);
        dialogo.setHeaderText(null);
        dialogo.setContentText(texto);
        if (stage != null) {
            dialogo.initOwner(stage);
        }
        try {
            return dialogo.showAndWait().map(this::numero).orElse(null);
        } catch (RuntimeException e) {
            falha("Informe um valor numérico válido.", e);
            return null;
        }
    }

    /**
     * Example: "R$ 1.234,56" loses "R$", and because it has a comma its dots are dropped and the
     * comma becomes a point, giving 1234.56. Without a comma, dots stay decimal points, so "1.5"
     * is 1.5. Any other character is then stripped. Blank or a lone minus sign throws.
     */
    private BigDecimal numero(String texto) {
        String valor = textoSeguro(texto).replace("R$", "").replace("%", "").trim();
        // Com vírgula, trata como formato brasileiro: ponto de milhar e vírgula decimal
        if (valor.contains(",")) {
            valor = valor.replace(".", "").replace(",", ".");
        }
        valor = valor.replaceAll("[^0-9.-]", "");
        if (valor.isBlank() || "-".equals(valor)) {
            throw new IllegalArgumentException("Valor inválido.");
        }
        return new BigDecimal(valor);
    }

    /**
     * The status label keeps the short message, while the alert adds the innermost cause.
     */
    private void falha(String mensagem, Exception e) {
        txStatus.setText(mensagem);
        Alerta.mostrarAlerta(stage, mensagem + "\n" + mensagemSegura(e));
    }

    /**
     * Walks to the root cause of the chain and falls back to the exception's simple class name
     * when its message is null or blank.
     */
    private static String mensagemSegura(Throwable erro) {
        Throwable atual = erro;
        while (atual.getCause() != null) {
            atual = atual.getCause();
        }
        return atual.getMessage() == null || atual.getMessage().isBlank()
                ? atual.getClass().getSimpleName()
                : atual.getMessage();
    }

    /**
     * Null is shown as zero, formatted as Brazilian currency.
     */
    private static String formatarMoeda(BigDecimal valor) {
        return NumberFormat.getCurrencyInstance(PT_BR).format(zero(valor));
    }

    private static String formatarQuantidade(BigDecimal valor) {
        return FormatGeral.formatoDecimalAte3(zero(valor));
    }

    /**
     * Truncates or pads with spaces to exactly `tamanho` characters; "ABC" with width 5 becomes
     * "ABC" plus two spaces.
     */
    private static String preencherDireita(String valor, int tamanho) {
        String texto = textoSeguro(valor);
        if (texto.length() > tamanho) {
            return texto.substring(0, tamanho);
        }
        return texto + " ".repeat(tamanho - texto.length());
    }

    private static String textoSeguro(String texto) {
        return texto == null ? "" : texto;
    }

    private static BigDecimal zero(BigDecimal valor) {
        return valor == null ? BigDecimal.ZERO : valor;
    }

    /**
     * Converts between the text in an edit cell and `BigDecimal`. It is an inner class so it can
     * reuse the controller's formatting and `numero`.
     */
    private final class ConversorDecimal extends StringConverter<BigDecimal> {

        private final boolean moeda;

        private ConversorDecimal(boolean moeda) {
            this.moeda = moeda;
        }

        @Override
        public String toString(BigDecimal valor) {
            return moeda ? formatarMoeda(valor) : formatarQuantidade(valor);
        }

        @Override
        public BigDecimal fromString(String texto) {
            // Invalid text makes `numero` throw here instead of returning a value.
            return numero(texto);
        }
    }
}
