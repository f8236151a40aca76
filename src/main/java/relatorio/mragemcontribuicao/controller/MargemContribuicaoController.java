/*
 * Drives a JavaFX report screen that queries sales per item for a date range and three combo
 * filters, then shows the rows in a table, four totals fields, three card labels and three charts.
 * Pressing btGerarRelatorio runs carregar, which replaces listaTabela with the query result and
 * wraps it in filteredList, and then rebuilds the charts from listaTabela. Typing in txFiltro
 * changes the predicate on filteredList, and the totals and charts are recomputed from the rows it
 * lets through. The detail window, the Excel export and the PDF export read the selected row, the
 * table's items and the totals fields as they currently stand. Before the first report run
 * filteredList is null, and the filter methods return early.
 */
package relatorio.mragemcontribuicao.controller;

import ajuste.layout.service.BotoesTemaInvertido;

import norvotor.ui.metodos.PDF;
import norvotor.ui.util.Alerta;
import norvotor.ui.util.FormatGeral;
import norvotor.ui.util.JanelaAuxiliar;
import norvotor.ui.util.JanelaFx;
import norvotor.ui.util.Valor;

import consultas.execucao.ConsultasLocais;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.Parent;
import javafx.scene.chart.BarChart;
import javafx.scene.chart.NumberAxis;
import javafx.scene.chart.PieChart;
import javafx.scene.chart.XYChart;
import javafx.scene.control.Button;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CreationHelper;
import org.apache.poi.ss.usermodel.Row;

import relatorio.consulta.ConsultaMargem;
import relatorio.mragemcontribuicao.model.CategoriaMar;
import relatorio.mragemcontribuicao.model.FornecedorMar;
import relatorio.mragemcontribuicao.model.FuncionarioMar;
import relatorio.mragemcontribuicao.model.RelatorioFatPorItensObjeto;
import relatorio.mragemcontribuicao.service.RelatorioFatPorItensService;
import relatorio.util.TabelaOrdenavel;

public class MargemContribuicaoController {
    
    // --- FXML ---
    @FXML private Parent raizMenuRevisada;
    @FXML private TextField txFiltro;
    @FXML private DatePicker txAnoInicial;
    @FXML private DatePicker txAnoFinal;
    @FXML private javafx.scene.control.ComboBox<FuncionarioMar> cbFuncionario;
    @FXML private javafx.scene.control.ComboBox<FornecedorMar> cbFornecedor;
    @FXML private javafx.scene.control.ComboBox<CategoriaMar> cbCategoria;
    @FXML private Button btGerarRelatorio;
    @FXML private Button btExcel;
    @FXML private Button btPDF;

    // Tabela
    @FXML private TableView<RelatorioFatPorItensObjeto> tabela;
    
    // Campos de Totais
    @FXML private TextField txItens;
    @FXML private TextField txCustoTotal;
    @FXML private TextField txFaturado;
    @FXML private TextField txMargem;
    
    // Gráficos e Cards
    @FXML private ImageView imgFatGRA;
    @FXML private Label txFaturadoGRA;
    @FXML private ImageView imgCustoGRA;
    @FXML private Label txTotalCustoGRA;
    @FXML private ImageView imgMargemGRA;
    @FXML private Label txSomatoriaMargemGRA;
    
    /**
     * Both bar charts take a numeric X axis and a category Y axis, so their bars run horizontally
     * with one category per row.
     */
    @FXML private BarChart<Number, String> graficoPeriodoGRA;
    @FXML private BarChart<Number, String> graficoContribuicaoGRA;
    @FXML private PieChart graficoFarturamentoGRA;
    
    /**
     * Shows the row count of the whole query result; applying the text filter does not change it.
     */
    @FXML private Label labelRodape; // contagem de linhas

    private final RelatorioFatPorItensService service = new RelatorioFatPorItensService();
    /**
     * Full, unfiltered rows from the last carregar; null until the first report run, and only ever
     * reassigned, never edited, afterwards.
     */
    private ObservableList<RelatorioFatPorItensObjeto> listaTabela;
    /**
     * View over listaTabela whose predicate is the text filter; the totals and the filtered charts
     * iterate it, so it holds exactly the visible rows. It is null until carregar runs, which the
     * filter methods check.
     */
    private javafx.collections.transformation.FilteredList<RelatorioFatPorItensObjeto> filteredList;
    
    /**
     * Window that owns this screen, used as owner for alerts, dialogs and the detail window; it is
     * null until the callback in initialize assigns it.
     */
    private Stage stage;
    /**
     * The columns are built before anything can load rows, and the axis formatter is set before
     * any chart data arrives; inicializarCombos runs the options query right away, so opening the
     * screen already performs one query.
     */
    @FXML private void initialize() {
        BotoesTemaInvertido.instalar(raizMenuRevisada);
        // The stage is captured in a callback rather than read here, and is maximized as soon as
        // it arrives.
        JanelaFx.quandoDisponivel(txItens, janela -> {
            stage = janela;
            stage.setMaximized(true);
        });
                inicializarTabela();
                inicializarIcones();
                formataBaseGra();
                iniciarEventos();
                inicializarCombos();

                // Datas iniciais padrão: mês atual até hoje
                inicializarDatasPadrao();
                configurarMenuContexto(); 
    }
    /**
     * Only the product chart's value axis gets this formatter; graficoContribuicaoGRA keeps its
     * default tick labels. The cast holds because the horizontal bars put numbers on the X axis.
     */
    private void formataBaseGra(){
        NumberAxis eixoX = (NumberAxis) graficoPeriodoGRA.getXAxis();
        
                // Formata os rótulos do eixo em reais
                eixoX.setTickLabelFormatter(new javafx.util.StringConverter<Number>() {
                    @Override
                    public String toString(Number value) {
                        // Each tick value is turned into a BigDecimal from its double form and
                        // formatted by Valor behind an "R$ " prefix.
                        return "R$ " + Valor.formataValor(new BigDecimal(value.doubleValue())); 
                    }
        
                    @Override
                    public Number fromString(String string) {
                        // The axis only turns numbers into label text, so the reverse direction is
                        // never needed here.
                        return null; // Não precisamos converter de volta
                    }
                });
    }
    /**
     * Sets the default range from the first day of the current month to today; on the first day of
     * a month both pickers hold the same date.
     */
    private void inicializarDatasPadrao() {
        txAnoInicial.setValue(LocalDate.now().withDayOfMonth(1) ); // primeiro dia do mês atual
        txAnoFinal.setValue(LocalDate.now()); // hoje
    }
    /**
     * All three summary cards load the same icon resource from the classpath.
     */
    private void inicializarIcones() {
        imgFatGRA.setImage(new Image(getClass().getResource("/icon/money.png").toExternalForm()));
        imgMargemGRA.setImage(new Image(getClass().getResource("/icon/money.png").toExternalForm()));
        imgCustoGRA.setImage(new Image(getClass().getResource("/icon/money.png").toExternalForm()));
    }
    
    // Configuração do Menu que abre Detalhes
    private void configurarMenuContexto() {
        // The menu is attached to the whole table, so it can open with no row selected;
        // abrirDetalhe handles that case.
        ContextMenu menu = new ContextMenu();

        MenuItem itemDetalhe = new MenuItem("Detalhe");
        // Configura a ação: abrir janela de detalhes
        itemDetalhe.setOnAction(e -> abrirDetalhe());

        // Adiciona itens ao menu e ao tableview
        menu.getItems().addAll(itemDetalhe);
        tabela.setContextMenu(menu);
    }

    // Abre a tela de detalhe
    private void abrirDetalhe() {
        // 1. Verifica se tem alguém selecionado na tabela
        RelatorioFatPorItensObjeto linhaSelecionada = tabela.getSelectionModel().getSelectedItem();

        // Without a selection there is no barcode to pass, so the method stops after the alert.
        if (linhaSelecionada == null) {
            Alerta.mostrarAlerta(stage,"Selecione uma linha!");
            return;
        }

        // The barcode comes from the row, while filters and dates are read from the controls at
        // the moment the menu item is chosen.
        String codBarras = linhaSelecionada.getCodBarras();
        ConsultaMargem.Filtros filtro = filtrosConsulta();
        // The range runs from the start of the first day to 23:59 of the last day, so the final
        // day is included up to that minute.
        LocalDateTime ini = txAnoInicial.getValue().atStartOfDay();
        LocalDateTime fim = txAnoFinal.getValue().atTime(23, 59);

        JanelaAuxiliar janelaAuxiliar = new JanelaAuxiliar(stage);
        try{
                    // The lambda hands the captured values to DetalhesMargemController; any
                    // exception from opening the window is shown as an alert instead of
                    // propagating.
                    janelaAuxiliar.show(
                            "Pedido",
                            "/fxml/relatorio/margemcontr/detalhesMargem.fxml",
                            (DetalhesMargemController c) -> c.carregarParametros(codBarras, filtro, ini, fim)
                    );
        }catch (Exception e){
            Alerta.mostrarAlerta(stage,e.getMessage());
        }
    }
    /**
     * One options query fills all three combos. Each combo is cleared, given a placeholder built
     * with 0, then the fetched entries, and the placeholder is selected, so filtrosConsulta
     * initially reads the placeholders.
     */
    private void inicializarCombos() {
        ConsultaMargem.Opcoes opcoes = ConsultasLocais.exigir(
                ConsultaMargem.OPCOES,
                new ConsultaMargem.SemParametros()
        );

        // Categoria
        List<CategoriaMar> listaCategoria = opcoes.categorias();
        CategoriaMar todasCategorias = new CategoriaMar("TODAS", 0);
        // Clearing first keeps a second call from duplicating the placeholder and the entries.
        cbCategoria.getItems().clear();
        cbCategoria.getItems().add(todasCategorias);
        cbCategoria.getItems().addAll(listaCategoria);
        cbCategoria.getSelectionModel().selectFirst();

        // Funcionário
        List<FuncionarioMar> listaFuncionarios = opcoes.funcionarios();
        FuncionarioMar todosFuncionarios = new FuncionarioMar("TODOS", 0);
        cbFuncionario.getItems().clear();
        cbFuncionario.getItems().add(todosFuncionarios);
        cbFuncionario.getItems().addAll(listaFuncionarios);
        cbFuncionario.getSelectionModel().selectFirst();

        // Fornecedor
        List<FornecedorMar> listaFornecedor = opcoes.fornecedores();
        FornecedorMar todosFornecedores = new FornecedorMar("TODOS", 0);
        cbFornecedor.getItems().clear();
        cbFornecedor.getItems().add(todosFornecedores);
        cbFornecedor.getItems().addAll(listaFornecedor);
        cbFornecedor.getSelectionModel().selectFirst();
    }

    /**
     * Charts the 8 highest-billing rows of the full result; it reads listaTabela, not
     * filteredList.
     */
    private void carregarGraficoPeriodo(){
        graficoPeriodoGRA.getData().clear();
        XYChart.Series<Number, String> serie = new XYChart.Series<>();
        serie.setName("Faturamento por Produto");
        // Sorts descending by faturamento before the limit, e.g. values 900, 500, 700, 100 become
        // 900, 700, 500, 100.
        List<RelatorioFatPorItensObjeto> listaOrdenada = listaTabela.stream()
                .sorted((a, b) -> b.getFaturamento().compareTo(a.getFaturamento()))
                .limit(8) // Top 8
                .toList();
        // Added in reverse because a vertical category axis places its first category at the
        // bottom, so the largest bar ends up on top; each label joins grupoproduto and
        // caracteristica.
        for (int i = listaOrdenada.size() - 1; i >= 0; i--) {
            RelatorioFatPorItensObjeto item = listaOrdenada.get(i);
            String nomeFinal = item.getGrupoproduto()+" - "+item.getCaracteristica();
            serie.getData().add(new XYChart.Data<>(item.getFaturamento().doubleValue(), nomeFinal));
        }
        graficoPeriodoGRA.getData().add(serie);
    }
    /**
     * Sums faturamento per category name over all rows and charts the top 8 categories, largest on
     * top.
     */
    private void carregarGraficoContribuicao(){
        graficoContribuicaoGRA.getData().clear();
        Map<String, BigDecimal> mapa = new HashMap<>();
        for (RelatorioFatPorItensObjeto item : listaTabela) {
            // Null or blank names are pooled under "SEM CATEGORIA", e.g. rows (X, 100), (X, 50),
            // (null, 30) give X = 150 and SEM CATEGORIA = 30.
            String categoria = (item.getNomeCategoria() == null || item.getNomeCategoria().isBlank())
                    ? "SEM CATEGORIA" : item.getNomeCategoria();
            mapa.put(categoria, mapa.getOrDefault(categoria, BigDecimal.ZERO).add(item.getFaturamento()));
        }
        // Categories with equal totals come out in no fixed order, since the map has none.
        List<Map.Entry<String, BigDecimal>> listaOrdenada = mapa.entrySet().stream()
                .sorted((a, b) -> b.getValue().compareTo(a.getValue()))
                .limit(8)
                .toList();
        XYChart.Series<Number, String> serie = new XYChart.Series<>();
        serie.setName("Faturamento por Categoria");
        for (int i = listaOrdenada.size() - 1; i >= 0; i--) {
            Map.Entry<String, BigDecimal> e = listaOrdenada.get(i);
            String nomeLabel = e.getKey();
            serie.getData().add(new XYChart.Data<>(e.getValue().doubleValue(), nomeLabel));
        }
        graficoContribuicaoGRA.getData().add(serie);
    }

    /**
     * Builds the pie from the same per-category sums as the category bar chart, but allows up to
     * 12 named slices.
     */
    private void carregarGraficoFaturamentoSegmento() {
        graficoFarturamentoGRA.getData().clear();
        // 1. Lógica para consolidar categorias (Soma tudo primeiro)
        Map<String, BigDecimal> mapa = new HashMap<>();

        for (RelatorioFatPorItensObjeto item : listaTabela) {
            String categoria = (item.getNomeCategoria() == null || item.getNomeCategoria().isBlank())
                    ? "SEM CATEGORIA" : item.getNomeCategoria();

            mapa.put(categoria, mapa.getOrDefault(categoria, BigDecimal.ZERO).add(item.getFaturamento()));
        }
        // 2. Ordena por valor (Maior para o Menor)
        List<Map.Entry<String, BigDecimal>> listaOrdenada = mapa.entrySet().stream()
                .sorted((a, b) -> b.getValue().compareTo(a.getValue()))
                .toList();
        // 3. Preenche o Gráfico, Top 12 + Outros
        BigDecimal outros = BigDecimal.ZERO;

        // The 12 largest categories get their own slice and the rest are summed, e.g. 15
        // categories give 12 slices plus one OUTROS slice holding the other 3.
        for (int i = 0; i < listaOrdenada.size(); i++) {
            Map.Entry<String, BigDecimal> e = listaOrdenada.get(i);

            if (i < 12) {
                graficoFarturamentoGRA.getData().add(new PieChart.Data(e.getKey(), e.getValue().doubleValue()));
            } else {
                outros = outros.add(e.getValue());
            }
        }
        // OUTROS is added only when the remainder is positive, so with 12 or fewer categories, or
        // a remainder of zero or less, no such slice appears.
        if (outros.compareTo(BigDecimal.ZERO) > 0) {
            graficoFarturamentoGRA.getData().add(new PieChart.Data("OUTROS", outros.doubleValue()));
        }
    }
    /**
     * Builds the columns in code; clearing first drops any columns declared in the FXML.
     */
    private void inicializarTabela() {
        tabela.getColumns().clear();
        TableColumn<RelatorioFatPorItensObjeto, BigDecimal> colQuantVendida = new TableColumn<>("QuantVendida");
        TableColumn<RelatorioFatPorItensObjeto, String> colCodBarras = new TableColumn<>("Código de barras");
        TableColumn<RelatorioFatPorItensObjeto, String> colCodProduto = new TableColumn<>("Código do produto");
        TableColumn<RelatorioFatPorItensObjeto, String> colProduto = new TableColumn<>("Produto");
        TableColumn<RelatorioFatPorItensObjeto, String> colCaracteristica = new TableColumn<>("Característica");

        TableColumn<RelatorioFatPorItensObjeto, BigDecimal> colCustoTotal =  new TableColumn<>("CustoTotal");
        TableColumn<RelatorioFatPorItensObjeto, BigDecimal> colTotalFaturado =  new TableColumn<>("Total Faturado");
        TableColumn<RelatorioFatPorItensObjeto, BigDecimal> colMargem = new TableColumn<>("Margem");

        // PropertyValueFactory resolves each name by reflection to a property method or getter on
        // the row type, e.g. "grupoproduto" reads getGrupoproduto and feeds the column labelled
        // Produto; a name with no matching accessor shows no value and is not caught at compile
        // time.
        colQuantVendida.setCellValueFactory(new PropertyValueFactory<>("quantidade"));
        colCodBarras.setCellValueFactory(new PropertyValueFactory<>("codBarras"));
        colCodProduto.setCellValueFactory(new PropertyValueFactory<>("codProduto"));
        colProduto.setCellValueFactory(new PropertyValueFactory<>("grupoproduto"));
        colCaracteristica.setCellValueFactory(new PropertyValueFactory<>("caracteristica"));

        colCustoTotal.setCellValueFactory(new PropertyValueFactory<>("custoTotal"));
        colTotalFaturado.setCellValueFactory(new PropertyValueFactory<>("faturamento"));
        colMargem.setCellValueFactory(new PropertyValueFactory<>("margem"));

        // Larguras
        colQuantVendida.setPrefWidth(110);
        colCodBarras.setPrefWidth(130);
        colCodProduto.setPrefWidth(130);
        colProduto.setPrefWidth(400);
        colCaracteristica.setPrefWidth(200);
        colCustoTotal.setPrefWidth(110);
        colTotalFaturado.setPrefWidth(120);
        colMargem.setPrefWidth(100);
        
        tabela.getColumns().addAll(colQuantVendida, colCodBarras, colCodProduto, colProduto, colCaracteristica, colCustoTotal, colTotalFaturado, colMargem);

        // Quantity is shown with up to 3 decimals and the three money columns in currency format.
        FormatGeral.formatoColDecimalAte3(colQuantVendida);
        FormatGeral.formatoColDinheiro(colCustoTotal);
        FormatGeral.formatoColDinheiro(colTotalFaturado);
        FormatGeral.formatoColDinheiro(colMargem);
    }
    /**
     * Turns the three combo choices into ids; an empty combo yields 0, the same number the
     * placeholders were built with.
     */
    private ConsultaMargem.Filtros filtrosConsulta() {
        FuncionarioMar func = cbFuncionario.getValue();
        CategoriaMar cat = cbCategoria.getValue();
        FornecedorMar forn = cbFornecedor.getValue();

        return new ConsultaMargem.Filtros(
                func == null ? 0 : func.getIdFuncionario(),
                cat == null ? 0 : cat.getIdcategoria(),
                forn == null ? 0 : forn.getIdFornecedor()
        );
    }
    /**
     * Runs the main query and swaps in new rows and totals; on any failure it resets the screen to
     * an empty state and shows the message.
     */
    private void carregar() {
        try {
            // Emptying the table first means old rows do not remain if the query fails.
            tabela.setItems(FXCollections.observableArrayList());

            // Dates come straight from the pickers and the ids from filtrosConsulta.
            ConsultaMargem.Resultado totalObjeto = ConsultasLocais.exigir(
                    ConsultaMargem.CHAVE,
                    new ConsultaMargem.Parametros(
                            txAnoInicial.getValue(),
                            txAnoFinal.getValue(),
                            filtrosConsulta()
                    )
            );
            
            listaTabela = FXCollections.observableArrayList(totalObjeto.itens());

            // ENVOLVE EM FILTEREDLIST ---
            filteredList = new javafx.collections.transformation.FilteredList<>(listaTabela, p -> true);
            exibirListaOrdenavel();

            labelRodape.setText(listaTabela.size() + " linhas");
            // Preencher Totais
            txItens.setText(FormatGeral.formatoDecimalAte3(totalObjeto.quantidade()));
            txCustoTotal.setText(FormatGeral.formatoDinheiro(totalObjeto.custo()));
            txFaturado.setText(FormatGeral.formatoDinheiro(totalObjeto.faturamento()));
            txMargem.setText(FormatGeral.formatoDinheiro(totalObjeto.margem()));
            txFaturadoGRA.setText(FormatGeral.formatoDinheiro(totalObjeto.faturamento()));
            txTotalCustoGRA.setText(FormatGeral.formatoDinheiro(totalObjeto.custo()));
            txSomatoriaMargemGRA.setText(FormatGeral.formatoDinheiro(totalObjeto.margem()));

            // With filter text already typed, the new rows are filtered at once and the totals
            // fields are overwritten with sums of the visible rows.
            if (!txFiltro.getText().isEmpty()) {
                filtrarTabelaPorTexto();
            }
        } catch (Exception e) {
            // The fallback still builds a FilteredList, so later filtering sees an empty list
            // rather than null, and the charts rebuilt after this run come out empty.
            listaTabela = FXCollections.observableArrayList();
            filteredList = new javafx.collections.transformation.FilteredList<>(listaTabela, p -> true);
            exibirListaOrdenavel();
            labelRodape.setText("Consulta não disponível");
            txItens.setText("—");
            txCustoTotal.setText("—");
            txFaturado.setText("—");
            txMargem.setText("—");
            txFaturadoGRA.setText("—");
            txTotalCustoGRA.setText("—");
            txSomatoriaMargemGRA.setText("—");
            Alerta.mostrarAlerta(stage, e.getMessage());
        }
    }
    private void exibirListaOrdenavel(){
        TabelaOrdenavel.exibir(tabela,filteredList);
    }
    /**
     * Case-insensitive substring match over four text fields, e.g. typing "ab1" keeps a row whose
     * codProduto is "XAB12"; empty text restores all rows. The totals are then summed from the
     * visible rows.
     */
    private void filtrarTabelaPorTexto() {
        if (filteredList == null) return;

        // Both the query and the fields are upper-cased with the default locale.
        String texto = txFiltro.getText() == null ? "" : txFiltro.getText().toUpperCase();

        filteredList.setPredicate(item -> {
            if (texto.isEmpty()) return true;

            // Null fields count as empty strings, so they can only match an empty query.
            String codProduto = item.getCodProduto() == null ? "" : item.getCodProduto().toUpperCase();
            String codBarras = item.getCodBarras() == null ? "" : item.getCodBarras().toUpperCase();
            String caracteristica = item.getCaracteristica() == null ? "" : item.getCaracteristica().toUpperCase();
            String grupo = item.getGrupoproduto() == null ? "" : item.getGrupoproduto().toUpperCase();

            return codProduto.contains(texto) ||
                    codBarras.contains(texto) ||
                    caracteristica.contains(texto) ||
                    grupo.contains(texto);
        });

        // Atualiza os totais na tela para bater com o que está visível
        atualizarTotaisFiltrados();
    }
    /**
     * Recomputes all three charts from filteredList after each filter change. Here category names
     * are used as they come, and the pie keeps 8 named slices before OUTROS.
     */
    private void atualizarGraficosFiltrados() {
        if (filteredList == null) return;

        // 1. Atualiza o GRÁFICO DE BARRAS (PRODUTOS)
        graficoPeriodoGRA.getData().clear();
        // Same top-8 selection as carregarGraficoPeriodo, applied to the visible rows only.
        List<RelatorioFatPorItensObjeto> topProdutos = filteredList.stream()
                .sorted((a, b) -> b.getFaturamento().compareTo(a.getFaturamento()))
                .limit(8)
                .toList();

        XYChart.Series<Number, String> serieProdutos = new XYChart.Series<>();
        // Adiciona inversamente para ficar com o maior no topo
        for (int i = topProdutos.size() - 1; i >= 0; i--) {
            RelatorioFatPorItensObjeto item = topProdutos.get(i);
            String nome = item.getGrupoproduto() + " - " + item.getCaracteristica();
            serieProdutos.getData().add(new XYChart.Data<>(item.getFaturamento().doubleValue(), nome));
        }
        graficoPeriodoGRA.getData().add(serieProdutos);

        // 2. Atualiza o GRÁFICO DE BARRAS (CATEGORIA)
        graficoContribuicaoGRA.getData().clear();
        Map<String, BigDecimal> mapaCategoria = new HashMap<>();

        // Agrupa apenas o que está visível
        for (RelatorioFatPorItensObjeto item : filteredList) {
            String categoria = item.getNomeCategoria();
            mapaCategoria.put(categoria,
                    mapaCategoria.getOrDefault(categoria, BigDecimal.ZERO).add(item.getFaturamento()));
        }

        List<Map.Entry<String, BigDecimal>> categoriasOrdenadas = mapaCategoria.entrySet().stream()
                .sorted((a, b) -> b.getValue().compareTo(a.getValue()))
                .toList();

        XYChart.Series<Number, String> serieCategoria = new XYChart.Series<>();
        // Runs from the lesser of the category count and 8 down to 0, e.g. 3 categories add
        // indices 2, 1, 0 and 20 categories add 7 down to 0, keeping the largest on top.
        for (int i = Math.min(categoriasOrdenadas.size(), 8) - 1; i >= 0; i--) {
            Map.Entry<String, BigDecimal> c = categoriasOrdenadas.get(i);
            serieCategoria.getData().add(new XYChart.Data<>(c.getValue().doubleValue(), c.getKey()));
        }
        graficoContribuicaoGRA.getData().add(serieCategoria);

        // 3. Atualiza o GRÁFICO DE ROSCA (PIZZA)
        graficoFarturamentoGRA.getData().clear();
        BigDecimal outros = BigDecimal.ZERO;

        for (int i = 0; i < categoriasOrdenadas.size(); i++) {
            Map.Entry<String, BigDecimal> c = categoriasOrdenadas.get(i);
            // Categories past the 8 largest go into OUTROS, which is added only if their sum is
            // positive.
            if (i < 8) { // Reutilizando a lógica de agrupar no "OUTROS"
                graficoFarturamentoGRA.getData().add(new PieChart.Data(c.getKey(), c.getValue().doubleValue()));
            } else {
                outros = outros.add(c.getValue());
            }
        }
        if (outros.compareTo(BigDecimal.ZERO) > 0) {
            graficoFarturamentoGRA.getData().add(new PieChart.Data("OUTROS", outros.doubleValue()));
        }
    }

    /**
     * carregar must run before the chart loaders because they read the listaTabela it assigns; if
     * carregar fails, they chart its empty fallback list.
     */
    private void iniciarEventos() {
        btGerarRelatorio.setOnAction(e -> {
            carregar();
            carregarGraficoContribuicao();
            carregarGraficoFaturamentoSegmento();
            carregarGraficoPeriodo();
        });
        // Fires on every text change, typed or set in code; before the first report both methods
        // return at once because filteredList is null.
        txFiltro.textProperty().addListener((obs, oldVal, newVal) -> {
            filtrarTabelaPorTexto();
            atualizarGraficosFiltrados();
        });
        btExcel.setOnAction(e -> exportarExcel());
        btPDF.setOnAction(e -> exportarPDF());
    }
    /**
     * Sums quantity, cost, billing and margin over the visible rows and writes the same sums to
     * the totals fields and the card labels; with no visible rows every total shows zero.
     */
    private void atualizarTotaisFiltrados() {
        BigDecimal totalQtd = BigDecimal.ZERO;
        BigDecimal totalCusto = BigDecimal.ZERO;
        BigDecimal totalFat = BigDecimal.ZERO;
        BigDecimal totalMargem = BigDecimal.ZERO;

        // Itera sobre os itens visíveis
        for (RelatorioFatPorItensObjeto item : filteredList) {
            totalQtd = totalQtd.add(item.getQuantidade());
            totalCusto = totalCusto.add(item.getCustoTotal());
            totalFat = totalFat.add(item.getFaturamento());
            totalMargem = totalMargem.add(item.getMargem());
        }

        // Atualiza os campos de texto com os valores formatados
        txItens.setText(FormatGeral.formatoDecimalAte3(totalQtd));
        txFaturado.setText(FormatGeral.formatoDinheiro(totalFat));
        txMargem.setText(FormatGeral.formatoDinheiro(totalMargem));

        // Também atualiza os labels dos cartões gráficos para ficarem sincronizados
        txFaturadoGRA.setText(FormatGeral.formatoDinheiro(totalFat));
        txCustoTotal.setText(FormatGeral.formatoDinheiro(totalCusto));
        txTotalCustoGRA.setText(FormatGeral.formatoDinheiro(totalCusto));
        txSomatoriaMargemGRA.setText(FormatGeral.formatoDinheiro(totalMargem));
    }
    /**
     * Starts in the Desktop folder under the user's home when it exists, otherwise in the dialog's
     * default; cancelling returns null and nothing is written.
     */
    private void exportarExcel() {
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("Salvar como");
        fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("Planilha Excel (*.xls)", "*.xls"));
        File diretorioPadrao = new File(System.getProperty("user.home") + "/Desktop");
        if (diretorioPadrao.exists()) {
            fileChooser.setInitialDirectory(diretorioPadrao);
        }
        File arquivo = fileChooser.showSaveDialog(stage);
        if (arquivo != null) {
            String caminho = arquivo.getAbsolutePath();
            // Adds the extension when missing, compared case-insensitively, e.g. "margem" becomes
            // "margem.xls" while "MARGEM.XLS" is kept.
            if (!caminho.toLowerCase().endsWith(".xls")) {
                caminho += ".xls";
            }
            exportarPlanilha(caminho);
        }
    }
    /**
     * Writes the table's items to a legacy .xls workbook at the given path: one header row, then
     * one row per item. Any error is reported through an alert and the printed stack trace.
     */
    public void exportarPlanilha(String origem) {
        try {
            HSSFWorkbook workbook = new HSSFWorkbook();

            // Estilo para números (2 casas decimais)
            CellStyle cellStyleNumero = workbook.createCellStyle();
            CreationHelper createHelper = workbook.getCreationHelper();
            // The "0.00" format is applied only to the three money columns; quantity is written as
            // a plain number.
            cellStyleNumero.setDataFormat(createHelper.createDataFormat().getFormat("0.00"));

            HSSFSheet sheet = workbook.createSheet("Margem");

            // Cabeçalho
            Row row = sheet.createRow(0);
            row.createCell(0).setCellValue("Quantidade vendida");
            row.createCell(1).setCellValue("Código de barras");
            row.createCell(2).setCellValue("Código do produto");
            row.createCell(3).setCellValue("Produto");
            row.createCell(4).setCellValue("Característica");
            row.createCell(5).setCellValue("Custo Total");
            row.createCell(6).setCellValue("Total Faturado");
            row.createCell(7).setCellValue("Margem");

            // Reads the items TabelaOrdenavel.exibir set on the table rather than listaTabela.
            ObservableList<RelatorioFatPorItensObjeto> dados = tabela.getItems();

            for (int i = 0; i < dados.size(); i++) {
                RelatorioFatPorItensObjeto r = dados.get(i);
                // Data rows start at index 1 because row 0 holds the header.
                row = sheet.createRow(i + 1);

                row.createCell(0).setCellValue(r.getQuantidade().doubleValue());
                row.createCell(1).setCellValue(r.getCodBarras());
                row.createCell(2).setCellValue(r.getCodProduto());
                row.createCell(3).setCellValue(r.getGrupoproduto());
                row.createCell(4).setCellValue(r.getCaracteristica());

                Cell cCusto = row.createCell(5);
                cCusto.setCellValue(r.getCustoTotal().doubleValue());
                cCusto.setCellStyle(cellStyleNumero);

                Cell cFat = row.createCell(6);
                cFat.setCellValue(r.getFaturamento().doubleValue());
                cFat.setCellStyle(cellStyleNumero);

                Cell cMargem = row.createCell(7);
                cMargem.setCellValue(r.getMargem().doubleValue());
                cMargem.setCellStyle(cellStyleNumero);
            }

            // try-with-resources closes the stream; the success alert shows only after write
            // returns.
            try (FileOutputStream out = new FileOutputStream(new File(origem))) {
                workbook.write(out);
                Alerta.mostrarAlerta(stage, "Arquivo Excel criado com sucesso!");
            }
        } catch (Exception e) {
            Alerta.mostrarAlerta(stage, "Erro ao gerar Excel: " + e.getMessage());
            e.printStackTrace();
        }
    }
    /**
     * Same save-dialog flow as exportarExcel, forcing a .pdf extension instead.
     */
    private void exportarPDF() {
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("Salvar como");
        fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("Arquivo PDF (*.pdf)", "*.pdf"));
        File diretorioPadrao = new File(System.getProperty("user.home") + "/Desktop");
        if (diretorioPadrao.exists()) {
            fileChooser.setInitialDirectory(diretorioPadrao);
        }
        File arquivo = fileChooser.showSaveDialog(stage);
        if (arquivo != null) {
            String caminho = arquivo.getAbsolutePath();
            if (!caminho.toLowerCase().endsWith(".pdf")) {
                caminho += ".pdf";
            }
            gerarPDF(caminho);
        }
    }

    /**
     * Builds a text-only PDF: a title with the picked dates, the four totals as shown on screen,
     * then one fixed-width line per table item.
     */
    private void gerarPDF(String destino) {
        try {
            PDF pdf = new PDF();
            pdf.criarPDF(destino);

            // Data formatada
            String ini = txAnoInicial.getValue().format(DateTimeFormatter.ofPattern("dd/MM/yyyy"));
            String fim = txAnoFinal.getValue().format(DateTimeFormatter.ofPattern("dd/MM/yyyy"));

            pdf.cabecalho("MARGEM POR ITEM (" + ini + " À " + fim + ")");
            pdf.addTexto(" ");

            // Totals are copied from the text fields, so they match what is on screen, the
            // filtered sums or "—" after a failed query.
            pdf.addTexto("CUSTO TOTAL:      " + txCustoTotal.getText(), pdf.font3);
            pdf.addTexto("TOTAL FATURADO:   " + txFaturado.getText(), pdf.font3);
            pdf.addTexto("SOMATÓRIA MARGEM: " + txMargem.getText(), pdf.font3);
            pdf.addTexto("ITENS VENDIDOS:   " + txItens.getText(), pdf.font3);
            
            pdf.addTexto(" ");
            pdf.addTexto("QuantVend.  CodBarras     Produto                     CustoTot   FatTotal     Margem", pdf.font3);

            // Rows come from the table's items, as in the Excel export.
            ObservableList<RelatorioFatPorItensObjeto> dados = tabela.getItems();

            for (RelatorioFatPorItensObjeto r : dados) {
                String quantidade = FormatGeral.formatoDecimalAte3(r.getQuantidade());
                String codBarra   = r.getCodBarras() == null ? "" : r.getCodBarras();
                String produto    = r.getGrupoproduto() == null ? "" : r.getGrupoproduto();
                String custoTotal = FormatGeral.formatoDinheiro(r.getCustoTotal());
                String fatTotal   = FormatGeral.formatoDinheiro(r.getFaturamento());
                String margem     = FormatGeral.formatoDinheiro(r.getMargem());

                // Columns are aligned by padding to 11, 14, 28, 12 and 12 characters; only the
                // product name is cut, to its first 28 characters, and the margin comes last
                // unpadded. A longer value in any other column pushes the rest of its line to the
                // right.
                quantidade = padRight(quantidade, 11);
                codBarra   = padRight(codBarra, 14);
                if (produto.length() > 28) produto = produto.substring(0, 28);
                produto    = padRight(produto, 28);
                custoTotal = padRight(custoTotal, 12);
                fatTotal   = padRight(fatTotal, 12);
                
                pdf.addTexto(quantidade + codBarra + produto + custoTotal + fatTotal + margem, pdf.font3);
            }
            pdf.finalizarPDF();
            Alerta.mostrarAlerta(stage, "Arquivo PDF criado com sucesso!");
        } catch (Exception e) {
            Alerta.mostrarAlerta(stage, "Erro ao gerar PDF: " + e.getMessage());
        }
    }

    /**
     * Appends spaces until the text reaches tamanho and never shortens it, e.g. ("abc", 5) gives
     * "abc  " and ("abcdef", 5) returns "abcdef".
     */
    private String padRight(String texto, int tamanho) {
        StringBuilder sb = new StringBuilder(texto);
        while (sb.length() < tamanho) {
            sb.append(" ");
        }
        return sb.toString();
    }
}
