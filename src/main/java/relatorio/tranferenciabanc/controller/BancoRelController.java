package relatorio.tranferenciabanc.controller;

import ajuste.layout.service.BotoesTemaInvertido;

import norvotor.ui.metodos.Datas;
import norvotor.ui.util.Alerta;
import norvotor.ui.util.FormatGeral;
import norvotor.ui.util.JanelaFx;

import consultas.execucao.ConsultasLocais;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.List;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CreationHelper;
import org.apache.poi.ss.usermodel.Row;

import relatorio.consulta.ConsultasHistoricos;
import relatorio.tranferenciabanc.model.RelatorioChequeObjeto;
import relatorio.tranferenciabanc.service.RelatorioChequeService;

public class BancoRelController {

    @FXML
    private Parent raizMenuRevisada;
    
    /**
     * Its columns are built in code by inicializarTabela, and its rows are always the listaTabela
     * instance.
     */
    @FXML private TableView<RelatorioChequeObjeto> tabela;
    
    /**
     * Start of the period; txAno2 holds the end. Both hold full dates.
     */
    @FXML private DatePicker txAno1;
    @FXML private DatePicker txAno2;
    @FXML private ComboBox<String> jComboBox1;
   
    @FXML private Button jButton1;
    @FXML private Button jButton2;
    
    /**
     * Row count of the last search; txChequePeriodo holds the summed valor. Both show "—" after a
     * failed search.
     */
    @FXML private TextField txQuantidade;
    @FXML private TextField txChequePeriodo;
   
    private final RelatorioChequeService service = new RelatorioChequeService();
    /**
     * The same list object is cleared and refilled on every search, so tabela keeps one backing
     * list.
     */
    private final ObservableList<RelatorioChequeObjeto> listaTabela = FXCollections.observableArrayList();
    
    /**
     * Filled by the window callback and used as owner of alerts and the save dialog. Alerts that
     * appear before the callback runs get whatever value the field holds then.
     */
    private Stage stage;
    
    @FXML
    private void initialize() {
        
        BotoesTemaInvertido.instalar(raizMenuRevisada);
        
        // Runs once jButton1 has a window. It keeps that window and maximizes it.
        JanelaFx.quandoDisponivel(jButton1, janela -> {
            stage = janela;
            stage.setMaximized(true);
        });
        
        // Order matters: the columns, dates and combo value must exist before pesquisar reads them
        // on the last line.
        inicializarTabela();
        iniciarEventos();
        inicializarDatas();
        carregarBanco();
        pesquisar();
    }
    
    private void iniciarEventos() {
        jButton1.setOnAction(e -> pesquisar());
        jButton2.setOnAction(e -> exportarExcel());
    }
    
    private void inicializarDatas() {
        
        LocalDate hoje = LocalDate.now();
        txAno2.setValue(hoje);
        
        // On the 17th of a month, the range becomes the 1st through the 17th of that month.
        LocalDate primeiroDia = hoje.withDayOfMonth(1);
        txAno1.setValue(primeiroDia);
    }
    
    private void carregarBanco() {
        
        // Clearing first keeps a second call from duplicating entries.
        jComboBox1.getItems().clear();
        jComboBox1.getItems().add("TODOS");
        
        try {
            
            List<String> listaBanco = 
                    ConsultasLocais.exigir(ConsultasHistoricos.BANCOS, new ConsultasHistoricos.SemParametros()).nomes();
            
            jComboBox1.getItems().addAll(listaBanco);
            
        } catch (Exception e) {
            Alerta.mostrarAlerta(stage, e.getMessage());
        }
        
        // Selected after loading, so the first pesquisar sends no bank filter.
        jComboBox1.setValue("TODOS");
    }
    
    private void inicializarTabela() {
        
        tabela.getColumns().clear(); 
        
        TableColumn<RelatorioChequeObjeto, String> colBanco = new TableColumn<>("Banco");
        TableColumn<RelatorioChequeObjeto, BigDecimal> colValorTransferencia = new TableColumn<>("Valor do Transferência");
        TableColumn<RelatorioChequeObjeto, LocalDate> colData = new TableColumn<>("Data");
        TableColumn<RelatorioChequeObjeto, String> colObservacao = new TableColumn<>("Observação");
        TableColumn<RelatorioChequeObjeto, Integer> colPedido = new TableColumn<>("Pedido");
        TableColumn<RelatorioChequeObjeto, Integer> colOs = new TableColumn<>("OS");
        TableColumn<RelatorioChequeObjeto, Integer> colDuplicata = new TableColumn<>("Duplicata");
        TableColumn<RelatorioChequeObjeto, LocalDateTime> colDataVenda = new TableColumn<>("Data da Venda");
        
        colBanco.setCellValueFactory(new PropertyValueFactory<>("banco"));
        colValorTransferencia.setCellValueFactory(new PropertyValueFactory<>("valor"));
        colData.setCellValueFactory(new PropertyValueFactory<>("data"));
        colObservacao.setCellValueFactory(new PropertyValueFactory<>("donoCCheque"));
        colPedido.setCellValueFactory(new PropertyValueFactory<>("idpedido"));
        colOs.setCellValueFactory(new PropertyValueFactory<>("idOS"));
        colDuplicata.setCellValueFactory(new PropertyValueFactory<>("idDuplicada"));
        colDataVenda.setCellValueFactory(new PropertyValueFactory<>("datahora"));

        tabela.getColumns().addAll(
                colBanco,
                colValorTransferencia,
                colData,
                colObservacao,
                colPedido,
                colOs,
                colDuplicata,
                colDataVenda
        );
        
        // Each column takes one eighth of the table width and follows resizes; an 800 px table
        // gives 100 px per column.
        for(TableColumn<?, ?> col : tabela.getColumns()) {
            col.prefWidthProperty().bind(tabela.widthProperty().divide(8));
        }
        
        // Display formats for money, date and date-time come from FormatGeral; the cell values
        // stay typed.
        FormatGeral.formatoColDinheiro(colValorTransferencia);
        FormatGeral.formatoColLocalData(colData);
        FormatGeral.formatoColLocalDateTime(colDataVenda);
    }
    
    private void exportarExcel() {
        
        FileChooser fc = new FileChooser();
        fc.setTitle("Salvar planilha Excel");
        fc.getExtensionFilters().add(
                new FileChooser.ExtensionFilter(
                        "Planilha Excel (*.xls)", "*.xls"
                )
        );
        // The chooser opens in the home Desktop folder only when that folder exists; otherwise it
        // uses its own default.
        File pastaInicial = new File(System.getProperty("user.home") + "/Desktop");
        if(pastaInicial.isDirectory()) {
            fc.setInitialDirectory(pastaInicial);
        }
        File arquivo = fc.showSaveDialog(stage);
        
        // A null file means the dialog was cancelled, and nothing is written.
        if(arquivo != null) {
            
            String caminho = arquivo.getAbsolutePath();
            
            // The extension check ignores case: "relatorio" becomes "relatorio.xls", while "R.XLS"
            // is kept as is.
            if(!caminho.toLowerCase().endsWith(".xls")) {
                caminho += ".xls";
            }
            exportarPlanilhaExcel(caminho);
        }
    }
    
    /**
     * origem is the destination path, which already ends in .xls.
     */
    private void exportarPlanilhaExcel(String origem) {
        
        try (HSSFWorkbook workbook = new HSSFWorkbook()) {
        
            CreationHelper createHelper = workbook.getCreationHelper();
            
            CellStyle cellStylePorc = workbook.createCellStyle();
            cellStylePorc.setDataFormat(createHelper.createDataFormat().getFormat("0.00%"));
            
            // Two-decimal number format for the valor column.
            CellStyle cellStyle = workbook.createCellStyle();
            cellStyle.setDataFormat(createHelper.createDataFormat().getFormat("0.00"));
            
            CellStyle cellStyleData = workbook.createCellStyle();
            cellStyleData.setDataFormat(createHelper.createDataFormat().getFormat("dd/MM/yyyy"));
            
            CellStyle cellStyleDataHora = workbook.createCellStyle();
            cellStyleDataHora.setDataFormat(createHelper.createDataFormat().getFormat("dd/MM/yyyy HH:mm"));
            
            HSSFSheet sheet = workbook.createSheet("Banco");
            
            // Row 0 holds the headers, whose order matches the data cells 0–7 written below.
            Row row = sheet.createRow(0);
            
            Cell cellRa = row.createCell(0);
            cellRa.setCellValue("Banco");
            cellRa = row.createCell(1);
            cellRa.setCellValue("Valor");
            cellRa = row.createCell(2);
            cellRa.setCellValue("Data");
            cellRa = row.createCell(3);
            cellRa.setCellValue("Obs");
            cellRa = row.createCell(4);
            cellRa.setCellValue("Pedido");
            cellRa = row.createCell(5);
            cellRa.setCellValue("OS");
            cellRa = row.createCell(6);
            cellRa.setCellValue("Duplicata");
            cellRa = row.createCell(7);
            cellRa.setCellValue("Data da venda");

            int linha = 1;
            
            // Exports the rows currently in the table, not a fresh query.
            for( RelatorioChequeObjeto item : tabela.getItems()) {
                row = sheet.createRow(linha++);
                row.createCell(0).setCellValue(item.getBanco());
                
                Cell cValor = row.createCell(1);
                
                // When valor is null, the cell is still created but left blank and unstyled.
                if(item.getValor() != null) {
                    
                    cValor.setCellValue(item.getValor().doubleValue());
                    cValor.setCellStyle(cellStyle);
                }
                
                Cell cData = row.createCell(2);
                
                if(item.getData() != null) {
                    
                    // java.sql.Date is a java.util.Date, so POI stores it as an Excel date number;
                    // cellStyleData controls how it displays.
                    cData.setCellValue(Date.valueOf(item.getData()));
                    cData.setCellStyle(cellStyleData);
                }
                
                row.createCell(3).setCellValue(item.getDonoCCheque());
                row.createCell(4).setCellValue(item.getIdpedido());
                row.createCell(5).setCellValue(item.getIdOS());
                
                // Unlike the other columns, cell 6 is not created at all when duplicata is null.
                if(item.getIdDuplicada() != null) {
                    row.createCell(6).setCellValue(item.getIdDuplicada());
                }
                
                Cell cDataVenda = row.createCell(7);
                
                if(item.getDatahora() != null) {
                    
                    cDataVenda.setCellValue(Timestamp.valueOf(item.getDatahora()));
                    cDataVenda.setCellStyle(cellStyleDataHora);
                }
            }
            
            // Runs after all rows exist, so the widths fit the content of the eight columns 0–7.
            for(int i = 0; i <= 7; i++) {
                sheet.autoSizeColumn(i);
            }
            
            // The success message appears only if writing finished without an exception; any
            // failure, including I/O, goes to the catch below.
            try (FileOutputStream out = new FileOutputStream(origem)) {
                workbook.write(out);
            }
            
            Alerta.mostrarInfo(stage, "Arquivo Excel criado com sucesso!");
            
        } catch (Exception e) {
            Alerta.mostrarAlerta(
                    stage,
                    "Erro ao gerar Excel:\n" + e.getMessage()
            );
        }
    }
    
    private void pesquisar() {
        
        try {
            
            // The text from dataBancoD is later read back with LocalDate.parse, so it must be ISO
            // yyyy-MM-dd. Anything else throws, and the catch block empties the screen.
            String ano1 = Datas.dataBancoD(txAno1.getValue());
            String ano2 = Datas.dataBancoD(txAno2.getValue());
            
            String comboBoxString = jComboBox1.getValue();
            
            carregarListaCheque(ano1, ano2, comboBoxString);
        
        } catch(Exception e) {
            
            // On any failure, old rows and totals are cleared so they can't pass as the result for
            // the new filters.
            listaTabela.clear();
            txQuantidade.setText("—");
            txChequePeriodo.setText("—");
            
            Alerta.mostrarAlerta(stage, e.getMessage());
        }
    }
    
    private void carregarListaCheque(String an1, String an2, String cb1) throws Exception {
        
        var resultado = ConsultasLocais.exigir(
                ConsultasHistoricos.TRANSFERENCIAS,
                new ConsultasHistoricos.BancoParametros(
                        LocalDate.parse(an1),
                        LocalDate.parse(an2),
                        "TODOS".equals(cb1) ? null : cb1
                )
        );
        
        var listaCheque = resultado.itens();
        carregarTabela(listaCheque);
    }
    
    private void carregarTabela(List<RelatorioChequeObjeto> listaCheque) {
        
        listaTabela.clear();
        
        // Rows with a null valor are listed but add nothing to the total. Values 10.50, null and
        // 4.25 give a count of 3 and a total of 14.75.
        BigDecimal valorTotal = BigDecimal.ZERO;
        
        for(RelatorioChequeObjeto item : listaCheque) {
            
            listaTabela.add(item);
            
            if(item.getValor() != null) {
                valorTotal = valorTotal.add(item.getValor());
            }
        }
        
        // Setting the same list again keeps tabela bound to listaTabela, even if another list was
        // set before.
        tabela.setItems(listaTabela);
        txChequePeriodo.setText(FormatGeral.formatoDinheiro(valorTotal));
        txQuantidade.setText(String.valueOf(listaTabela.size()));
    }
    
}
