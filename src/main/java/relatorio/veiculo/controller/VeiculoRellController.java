/*
 * JavaFX controller for a report of item margins by vehicle. initialize applies the theme, builds
 * the twelve columns, sets icons and defaults the period to the current month, then wires the
 * buttons and the search field. Generating runs the local query ConsultaVeiculos for the picked
 * dates, loads the rows into listaObs and fills the summary fields. Filtering wraps listaObs in a
 * fresh filtered and sorted view. Both exports read tabela.getItems(), so they write only the rows
 * currently visible, in their current order.
 */
package relatorio.veiculo.controller;

import ajuste.layout.service.BotoesTemaInvertido;

import norvotor.ui.metodos.Datas;
import norvotor.ui.metodos.PDF;
import norvotor.ui.util.Alerta;
import norvotor.ui.util.FormatGeral;

import consultas.execucao.ConsultasLocais;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigDecimal;
import java.time.LocalDate;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.collections.transformation.SortedList;
import javafx.fxml.FXML;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.stage.FileChooser;

import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CreationHelper;
import org.apache.poi.ss.usermodel.Row;

import relatorio.consulta.ConsultaVeiculos;
import relatorio.veiculo.model.RelatorioVeiculoItensDetalhesObjeto;
import relatorio.veiculo.service.RelatorioVeiculoItensService;

public class VeiculoRellController {

    /**
     * Root node handed to BotoesTemaInvertido.instalar during initialize.
     */
    @FXML
    private Parent raizMenuRevisada;

    /**
     * Start of the report period; it defaults to the first day of the current month.
     */
    @FXML
    private DatePicker txAno1;

    /**
     * End of the report period; it defaults to today.
     */
    @FXML
    private DatePicker txAno2;

    /**
     * Runs the query (gerar).
     */
    @FXML
    private Button jButton1;

    /**
     * Search text; every change re-filters the table across all twelve columns.
     */
    @FXML
    private TextField txNome;

    /**
     * Exports the visible rows to .xls.
     */
    @FXML
    private Button jButton2;

    /**
     * Exports the visible rows to PDF.
     */
    @FXML
    private Button jButton3;

    @FXML
    private TableView<RelatorioVeiculoItensDetalhesObjeto> tabela;

    /**
     * Shows the loaded row count, or a failure message when the query throws.
     */
    @FXML
    private Label tx1;
    /**
     * Holds the total quantity after a load, but filtrarTabela overwrites it with the count of
     * visible rows.
     */
    @FXML
    private TextField txItens;

    @FXML
    private TextField txCustoTotal;

    @FXML
    private TextField txFaturado;

    @FXML
    private TextField txMargem;

    private final RelatorioVeiculoItensService service = new RelatorioVeiculoItensService();
    /**
     * Source list for the table. Filtered and sorted views wrap this instance, so it is refilled
     * in place rather than replaced.
     */
    private ObservableList<RelatorioVeiculoItensDetalhesObjeto> listaObs = FXCollections.observableArrayList();

    /**
     * The columns are built before the events are wired. Setting the default dates triggers no
     * query, because no listener watches the pickers.
     */
    @FXML
    private void initialize() {
    	BotoesTemaInvertido.instalar(raizMenuRevisada);
        inicializarTabela();
        inicializarIcones();
        iniciarDatas();
        iniciarEventos();
    }

    private void iniciarEventos() {
        jButton1.setOnAction(e -> gerar());
        // Each keystroke builds a new FilteredList and SortedList rather than updating one
        // predicate.
        txNome.textProperty().addListener((obs, oldV, newV) -> filtrarTabela(newV));
        jButton2.setOnAction(e -> exportarExcel());
        jButton3.setOnAction(e -> exportarPDF());
    }



    private void inicializarIcones() {
        setButtonIcon(jButton1, "/icon/caderno.png", 16, 16);
        setButtonIcon(jButton2, "/imagens/importar.png", 16, 16);
        setButtonIcon(jButton3, "/icon/pdf.png", 16, 16);
    }

    private void setButtonIcon(Button button, String caminho, double largura, double altura) {
        // If the resource path does not exist, getResource returns null and this line throws,
        // which aborts initialize.
        ImageView icon = new ImageView(new Image(getClass().getResource(caminho).toExternalForm()));
        icon.setFitWidth(largura);
        icon.setFitHeight(altura);
        button.setGraphic(icon);
        button.setContentDisplay(ContentDisplay.LEFT);
    }

    /**
     * On the first day of a month, the start and end dates are the same day.
     */
    private void iniciarDatas() {
            txAno2.setValue(LocalDate.now());
            LocalDate hoje = LocalDate.now();
            LocalDate primeiroDiaMes = hoje.withDayOfMonth(1);
            	txAno1.setValue(primeiroDiaMes);
    }

    private void inicializarTabela() {
        // Removes any columns declared in FXML, so the table has exactly the twelve built here.
        // PropertyValueFactory looks up each name by reflection on the row object, so a name that
        // matches no property shows empty cells without raising an error.
        tabela.getColumns().clear();

        // Configuração das colunas
        TableColumn<RelatorioVeiculoItensDetalhesObjeto, BigDecimal> colQuant = new TableColumn<>("QuantVend");
        colQuant.setCellValueFactory(new PropertyValueFactory<>("quantidade"));
        colQuant.setPrefWidth(100);

        TableColumn<RelatorioVeiculoItensDetalhesObjeto, String> colCodBarra = new TableColumn<>("Código Bar.");
        colCodBarra.setCellValueFactory(new PropertyValueFactory<>("codBarras"));
        colCodBarra.setPrefWidth(120);

        TableColumn<RelatorioVeiculoItensDetalhesObjeto, String> colCodProd = new TableColumn<>("Código Prod.");
        colCodProd.setCellValueFactory(new PropertyValueFactory<>("codProduto"));
        colCodProd.setPrefWidth(120);

        TableColumn<RelatorioVeiculoItensDetalhesObjeto, String> colProduto = new TableColumn<>("Produto");
        colProduto.setCellValueFactory(new PropertyValueFactory<>("grupoProduto"));
        colProduto.setPrefWidth(150);

        TableColumn<RelatorioVeiculoItensDetalhesObjeto, String> colCaract = new TableColumn<>("Características");
        colCaract.setCellValueFactory(new PropertyValueFactory<>("caracteristica"));
        colCaract.setPrefWidth(180);

        TableColumn<RelatorioVeiculoItensDetalhesObjeto, BigDecimal> colCusto = new TableColumn<>("Custo Total");
        colCusto.setCellValueFactory(new PropertyValueFactory<>("custoTotal"));
        colCusto.setPrefWidth(110);

        TableColumn<RelatorioVeiculoItensDetalhesObjeto, BigDecimal> colFaturado = new TableColumn<>("Total Faturado");
        colFaturado.setCellValueFactory(new PropertyValueFactory<>("faturamento"));
        colFaturado.setPrefWidth(120);

        TableColumn<RelatorioVeiculoItensDetalhesObjeto, BigDecimal> colMargem = new TableColumn<>("Margem");
        colMargem.setCellValueFactory(new PropertyValueFactory<>("margem"));
        colMargem.setPrefWidth(100);

        TableColumn<RelatorioVeiculoItensDetalhesObjeto, String> colPlaca = new TableColumn<>("Placa");
        colPlaca.setCellValueFactory(new PropertyValueFactory<>("placa"));
        colPlaca.setPrefWidth(90);

        TableColumn<RelatorioVeiculoItensDetalhesObjeto, String> colMarca = new TableColumn<>("Marca");
        colMarca.setCellValueFactory(new PropertyValueFactory<>("marca"));
        colMarca.setPrefWidth(120);

        TableColumn<RelatorioVeiculoItensDetalhesObjeto, String> colModelo = new TableColumn<>("Modelo");
        colModelo.setCellValueFactory(new PropertyValueFactory<>("modelo"));
        colModelo.setPrefWidth(120);

        TableColumn<RelatorioVeiculoItensDetalhesObjeto, String> colAno = new TableColumn<>("Ano");
        colAno.setCellValueFactory(new PropertyValueFactory<>("ano"));
        colAno.setPrefWidth(90);

        // Adiciona todas as colunas à tabela
        tabela.getColumns().addAll(
            colQuant, colCodBarra, colCodProd, colProduto, 
            colCaract, colCusto, colFaturado, colMargem,
            colPlaca, colMarca, colModelo, colAno
        );

        // Aplica formatação
        FormatGeral.formatoColDinheiro(colCusto);
        // The money and quantity columns get FormatGeral cell formatting after they are added; the
        // text columns show their raw values.
        FormatGeral.formatoColDinheiro(colFaturado);
        FormatGeral.formatoColDinheiro(colMargem);
        FormatGeral.formatoColDecimalAte3(colQuant);
    }

    private void gerar() {
        // A tabela pode estar exibindo uma visão filtrada/ordenada (não modificável); limpa a lista de origem
        listaObs.clear();
        // carregar then refills the same list instance.
        carregar();
    }

    /**
     * Either picker value can be null if the user cleared it; it is passed to the query as is.
     * Setting the items back to listaObs replaces any filtered view, while the search text stays
     * in txNome until it is edited again.
     */
    private void carregar() {
        try {
            ConsultaVeiculos.Resultado resultado = ConsultasLocais.exigir(ConsultaVeiculos.CHAVE, new ConsultaVeiculos.Parametros(txAno1.getValue(), txAno2.getValue()));
            listaObs.setAll(resultado.itens());
            tabela.setItems(listaObs);
            tx1.setText(listaObs.size() + " Linhas");
            txFaturado.setText(FormatGeral.formatoDinheiro(resultado.faturamento()));
            txMargem.setText(FormatGeral.formatoDinheiro(resultado.margem()));
            txCustoTotal.setText(FormatGeral.formatoDinheiro(resultado.custo()));
            txItens.setText(FormatGeral.formatoDecimalAte3(resultado.quantidade()));
        } catch (Exception e) {
            listaObs.clear();
            tx1.setText("Consulta não disponível");
            txFaturado.setText("—");
            txMargem.setText("—");
            txCustoTotal.setText("—");
            txItens.setText("—");
            Alerta.mostrarAlerta(tabela.getScene() == null ? null : tabela.getScene().getWindow(), e.getMessage());
        }
    }

    private String chaveAgrupamento(RelatorioVeiculoItensDetalhesObjeto pedido) {
        return texto(pedido.getPlaca()) + "|"
                + texto(pedido.getMarca()) + "|"
                + texto(pedido.getModelo()) + "|"
                + texto(pedido.getAno()) + "|"
                + texto(pedido.getIdProduto());
    }

    /**
     * The predicate matches a row when any of its twelve values, after normalisation, contains the
     * normalised filter. For example, the filter "abc-1234" becomes "ABC1234" and matches the
     * plate "ABC-1234". The normalised filter is recomputed for every row.
     */
    private void filtrarTabela(String filtro) {
        FilteredList<RelatorioVeiculoItensDetalhesObjeto> filtrado = new FilteredList<>(listaObs, item -> true);
        filtrado.setPredicate(item -> {
            String f = normalizarFiltro(filtro);
            // An empty or blank filter shows every row.
            if (f.isBlank()) return true;
            return contemFiltro(item.getQuantidade(), f)
                    || contemFiltro(item.getCodBarras(), f)
                    || contemFiltro(item.getCodProduto(), f)
                    || contemFiltro(item.getGrupoProduto(), f)
                    || contemFiltro(item.getCaracteristica(), f)
                    || contemFiltro(item.getCustoTotal(), f)
                    || contemFiltro(item.getFaturamento(), f)
                    || contemFiltro(item.getMargem(), f)
                    || contemFiltro(item.getPlaca(), f)
                    || contemFiltro(item.getMarca(), f)
                    || contemFiltro(item.getModelo(), f)
                    || contemFiltro(item.getAno(), f);
        });
        SortedList<RelatorioVeiculoItensDetalhesObjeto> ordenado = new SortedList<>(filtrado);
        ordenado.comparatorProperty().bind(tabela.comparatorProperty());
        // Binding to the table comparator keeps header-click sorting working on the filtered view.
        tabela.setItems(ordenado);
        txItens.setText(ordenado.size() + " Itens");
    }

    private boolean contemFiltro(Object valor, String filtro) {
        return normalizarFiltro(valor).contains(filtro);
    }

    /**
     * Uppercases the text, removes dots, dashes and slashes, then trims the ends; inner spaces are
     * kept. For example, a BigDecimal of 12.50 becomes "1250", so typing "1250" finds it.
     */
    private String normalizarFiltro(Object valor) {
        return texto(valor).toUpperCase()
                .replace(".", "")
                .replace("-", "")
                .replace("/", "")
                .trim();
    }

    /**
     * Null becomes an empty string, so null fields never match a non-blank filter and never throw
     * here.
     */
    private String texto(Object valor) {
        return valor == null ? "" : valor.toString();
    }

    /**
     * Defaults to the user's Desktop when it exists and adds ".pdf" if the chosen name lacks it.
     * Cancelling returns null, and nothing is written.
     */
    private void exportarPDF() {
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("Salvar como");
        fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("Arquivo PDF (*.pdf)", "*.pdf"));
        File diretorioPadrao = new File(System.getProperty("user.home") + "/Desktop");
        if (diretorioPadrao.exists()) {
            fileChooser.setInitialDirectory(diretorioPadrao);
        }
        File arquivo = fileChooser.showSaveDialog(jButton3.getScene().getWindow());
        if (arquivo != null) {
            String caminho = arquivo.getAbsolutePath();
            if (!caminho.toLowerCase().endsWith(".pdf")) {
                caminho += ".pdf";
            }
            gerarPDF(caminho);
        }
    }

    /**
     * The totals are copied from the summary text fields as displayed, including dashes after a
     * failed load or an "N Itens" count after filtering. The rows come from the table's current
     * filtered and sorted view. Any exception, including a null value in a row, stops the export
     * and shows the error alert.
     */
    private void gerarPDF(String destino) {
        try {
            PDF pdf = new PDF();
            pdf.criarPDF(destino);
            
            // Cabeçalho
            String dataIni = Datas.dataView(txAno1.getValue());
            String dataFim = Datas.dataView(txAno2.getValue());
            pdf.cabecalho("MARGEM POR ITEM (" + dataIni + " À " + dataFim + ")");
            pdf.addTexto(" ");
            
            // Valores totais
            pdf.addTexto("CUSTO TOTAL:      " + txCustoTotal.getText(), pdf.font3);
            pdf.addTexto("TOTAL FATURADO:   " + txFaturado.getText(), pdf.font3);
            pdf.addTexto("SOMATÓRIA MARGEM: " + txMargem.getText(), pdf.font3);
            pdf.addTexto("ITENS VENDIDOS:   " + txItens.getText(), pdf.font3);
            pdf.addTexto(" ");
            
            // Cabeçalho da tabela
            pdf.addTexto("QuantVend. CódBarras     Produto                     CustTotal   FatuTotal     Margem", pdf.font3);
            
            ObservableList<RelatorioVeiculoItensDetalhesObjeto> dados = tabela.getItems();  
            for (RelatorioVeiculoItensDetalhesObjeto r : dados) { 
                // Formatação da linha em colunas de largura fixa
                String quantidade = r.getQuantidade().toPlainString();  
                while (quantidade.length() < 11) {  
                    quantidade += " ";  
                }  

                // A null barcode becomes empty and is then padded to 14 characters.
                String codBarra = r.getCodBarras() == null ? "" : r.getCodBarras();  
                try {  
                    while (codBarra.length() < 14) {  
                        codBarra += " ";  
                    }  
                } catch (Exception e) {  
                    codBarra = "0000000000000";  
                }  

                String produto = r.getGrupoProduto() == null ? "" : r.getGrupoProduto();
                // Longer names are cut to 27 characters and then padded to 28, so every product
                // cell is 28 wide. For example, a 40-character name keeps its first 27 characters
                // plus one space.
                if (produto.length() > 28) {
                    produto = produto.substring(0, 27);
                }
                while (produto.length() < 28) {
                    produto += " ";
                }
                    
                // The money values are padded on the left, so they are right-aligned: cost and
                // revenue to 14 characters, margin to 10. Longer values are left as they are and
                // shift the rest of the line.
                String custoTotal = FormatGeral.formatoDinheiro(r.getCustoTotal());
                while (custoTotal.length() < 14) {
                    custoTotal = " " + custoTotal;
                }
                    
                String faturado = FormatGeral.formatoDinheiro(r.getFaturamento());
                while (faturado.length() < 14) {
                    faturado = " " + faturado;
                }
                    
                String margem = FormatGeral.formatoDinheiro(r.getMargem());
                while (margem.length() < 10) {
                    margem = " " + margem;
                }
                    
                // The line widths run 11, 14 and 28, then 14, 3, 14, 3 and 10, to line up under
                // the header text above.
                String linha = quantidade + codBarra + produto + custoTotal + "   " + faturado + "   " + margem;
                pdf.addTexto(linha, pdf.font3);
            }
                
            // The PDF is finished before the success alert, so the file is complete by the time
            // the user sees the message.
            pdf.finalizarPDF();  
            Alerta.mostrarAlerta(jButton3.getScene().getWindow(), "Arquivo PDF criado com sucesso!");
        } catch (Exception e) {
            Alerta.mostrarAlerta(jButton3.getScene().getWindow(), "Erro ao gerar PDF: " + e.getMessage());
            e.printStackTrace();
        }
    }

    
    /**
     * Same flow as exportarPDF, except that the extension enforced is ".xls".
     */
    private void exportarExcel() {
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("Salvar como");
        fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("Planilha Excel (*.xls)", "*.xls"));
        File diretorioPadrao = new File(System.getProperty("user.home") + "/Desktop");
        if (diretorioPadrao.exists()) {
            fileChooser.setInitialDirectory(diretorioPadrao);
        }
        File arquivo = fileChooser.showSaveDialog(jButton2.getScene().getWindow());
        if (arquivo != null) {
            String caminho = arquivo.getAbsolutePath();
            if (!caminho.toLowerCase().endsWith(".xls")) {
                caminho += ".xls";
            }
            ExportarPlanilha(caminho);
        }
    }

   
    /**
     * origem is the destination file path. HSSFWorkbook writes the legacy .xls format, which
     * allows at most 65536 rows per sheet.
     */
    public void ExportarPlanilha(String origem) {
        try {

            HSSFWorkbook workbook = new HSSFWorkbook();
            CellStyle cellStyleNumero = workbook.createCellStyle();
            CreationHelper createHelper = workbook.getCreationHelper();
            // The "0.00" format is applied only to cost, revenue and margin; the quantity cell
            // keeps the default format.
            cellStyleNumero.setDataFormat(createHelper.createDataFormat().getFormat("0.00"));
            HSSFSheet sheet = workbook.createSheet("Margem Veículo");

            // Cabeçalho
            Row row = sheet.createRow(0);
            row.createCell(0).setCellValue("Quantidade vendida");
            row.createCell(1).setCellValue("Código de barras");
            row.createCell(2).setCellValue("Código Produto");
            row.createCell(3).setCellValue("Produto");
            row.createCell(4).setCellValue("Característica");
            row.createCell(5).setCellValue("Custo Total");
            row.createCell(6).setCellValue("Total Faturado");
            row.createCell(7).setCellValue("Margem");
            row.createCell(8).setCellValue("Placa");
            row.createCell(9).setCellValue("Marca");
            row.createCell(10).setCellValue("Modelo");
            row.createCell(11).setCellValue("Ano");

            // Dados
            ObservableList<RelatorioVeiculoItensDetalhesObjeto> dados = tabela.getItems();
            // Data rows start at index 1 because row 0 holds the headers. They follow the table's
            // current filter and sort.
            for (int i = 0; i < dados.size(); i++) {
                RelatorioVeiculoItensDetalhesObjeto r = dados.get(i);
                row = sheet.createRow(i + 1);
                // Converting BigDecimal to double can lose digits beyond double precision, and a
                // null value throws, which sends the export to the error alert.
                row.createCell(0).setCellValue(r.getQuantidade().doubleValue());
                row.createCell(1).setCellValue(r.getCodBarras());
                row.createCell(2).setCellValue(r.getCodProduto());
                row.createCell(3).setCellValue(r.getGrupoProduto());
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

                row.createCell(8).setCellValue(r.getPlaca());
                row.createCell(9).setCellValue(r.getMarca());
                row.createCell(10).setCellValue(r.getModelo());
                row.createCell(11).setCellValue(r.getAno());
            }
            // The workbook is written to disk only after every row has been built, so a failure
            // while building rows creates no file.
            FileOutputStream out = new FileOutputStream(new File(origem));
            workbook.write(out);
            out.close();
            Alerta.mostrarAlerta(jButton2.getScene().getWindow(), "Arquivo Excel criado com sucesso!");
        } catch (Exception e) {
            Alerta.mostrarAlerta(jButton2.getScene().getWindow(), "Erro ao exportar Excel: " + e.getMessage());
            e.printStackTrace();
        }
    }
}
