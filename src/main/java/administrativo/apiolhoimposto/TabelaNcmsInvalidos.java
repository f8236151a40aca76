/*
 * Shows a set of NCM codes in a two-column Swing table where the user types a replacement beside
 * each one, then rewrites every tbl_produto row whose ncm equals the old code. The constructor
 * builds the table and wires two buttons. One button batches the edited pairs into UPDATE
 * statements over the ConexaoBD connection. The other writes the same two columns to an .xlsx file
 * in the user's Downloads folder and offers to open it. The static import path reads such a
 * spreadsheet back, old code in the first column and new in the second, and runs the same UPDATE
 * through a caller-supplied Connection.
 */
package administrativo.apiolhoimposto;

import conexao.ConexaoBD;

import java.awt.BorderLayout;
import java.awt.Desktop;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.text.DecimalFormat;
import java.util.HashSet;
import java.util.Iterator;

import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.table.DefaultTableModel;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class TabelaNcmsInvalidos extends JFrame {
    /**
     * Holds the model both button handlers read: column 0 is the invalid code, column 1 the
     * replacement typed by the user.
     */
    private JTable tabela;
    private JButton botaoExportarExcel;
    private JButton botaoAtualizarNcmsEditados;

    public static String homeDir = System.getProperty("user.home");
    public static String downloadDir = homeDir + File.separator + "Downloads";
    /**
     * Resolves to <home>/Downloads/ncms_invalidos with no extension; the export method builds its
     * own .xlsx path locally instead.
     */
    public static String caminhoArquivo = downloadDir + File.separator + "ncms_invalidos";


    /**
     * Leaves tabela null and adds no components, so only the static import method is meaningful on
     * an instance built this way.
     */
    public TabelaNcmsInvalidos() {
        super();
    }

    /**
     * Builds one row per code in the set, lays out the table between the two buttons and shows the
     * frame immediately.
     */
    public TabelaNcmsInvalidos(HashSet<String> ncmsInvalidos) {
        super("NCM's Inválidos");
        // Closing this window ends the whole application, not only the frame.
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

        DefaultTableModel tableModel = new DefaultTableModel();
        tableModel.addColumn("NCM's Inválidos");
        tableModel.addColumn("Novos NCM's (editável)");

        // Preencher a tabela com os NCM's inválidos
        for (String ncm : ncmsInvalidos) {
            // Each row gets only the old code; DefaultTableModel pads the second column with null,
            // which is how the update step tells untouched rows apart. Row order follows HashSet
            // iteration, so it is unspecified.
            tableModel.addRow(new Object[]{ncm});
        }

        tabela = new JTable(tableModel);
        // Column 1 edits go through a plain text field and are stored as the typed String;
        // DefaultTableModel also lets column 0 be edited.
        tabela.getColumnModel().getColumn(1).setCellEditor(new DefaultCellEditor(new JTextField()));

        JPanel panel = new JPanel(new BorderLayout());
        panel.add(new JScrollPane(tabela), BorderLayout.CENTER);

        // Criação do botão "Atualizar NCM's editados"
        botaoAtualizarNcmsEditados = new JButton("Atualizar NCM's editados");
        botaoAtualizarNcmsEditados.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
            	AtualizaNcmEditados();
            }
        });
        panel.add(botaoAtualizarNcmsEditados, BorderLayout.NORTH);

        // Criação do botão "Exportar para excel"
        botaoExportarExcel = new JButton("Exportar para excel");
        botaoExportarExcel.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
            	botaoExportarExcel(ncmsInvalidos);
            }
        });
        panel.add(botaoExportarExcel, BorderLayout.SOUTH);

        getContentPane().add(panel);

        // pack sizes the frame to the table and buttons; passing null to setLocationRelativeTo
        // centres it on the screen.
        pack();
        setLocationRelativeTo(null);
        setVisible(true);
    }

    /**
     * Batches one UPDATE per row whose replacement is non-null, so a row edited to empty text
     * holds "" and is still sent. A progress dialog is shown first and hidden only after
     * executeBatch returns.
     */
    private void AtualizaNcmEditados() {
    	
    	JOptionPane pane = new JOptionPane("Atualização em andamento ...", JOptionPane.PLAIN_MESSAGE, JOptionPane.DEFAULT_OPTION, null, new Object[]{}, null);
    	JDialog dialog = pane.createDialog(null, "");
    	// Must be non-modal: a modal dialog would block setVisible here until closed, and the
    	// update below would not start.
    	dialog.setModal(false);
    	dialog.setVisible(true);
    	
        ConexaoBD conn = new ConexaoBD();
        String sql = "UPDATE tbl_produto SET ncm = ? WHERE ncm =?";

        DefaultTableModel tableModel = (DefaultTableModel) tabela.getModel();

        try {
            // Uses the conexao_2 connection of a fresh ConexaoBD, not the Connection that the
            // import method receives.
            PreparedStatement stmt = conn.conexao_2.prepareStatement(sql);

            for (int row = 0; row < tableModel.getRowCount(); row++) {
                String ncmInvalido = (String) tableModel.getValueAt(row, 0);
                String ncmEditado = (String) tableModel.getValueAt(row, 1);

                // Untouched rows still hold the null padding and are skipped.
                if (ncmEditado != null) {
                    stmt.setString(1, ncmEditado);
                    stmt.setString(2, ncmInvalido);
                    stmt.addBatch();
                }
            }

            // All edited rows run in a single batch; with no edited rows the batch is empty.
            stmt.executeBatch();
            
        	dialog.setVisible(false);
            JOptionPane.showMessageDialog(null, "Atualização concluída com sucesso.");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds the table as a workbook with no header row: column A holds the old code and column
     * B the replacement. That is the layout importarNcmsEditadosDoExcel reads from row 0. The file
     * name is fixed, so each export overwrites the previous one.
     */
    private void botaoExportarExcel(HashSet<String> ncmInvalidos) {
        try {
            String homeDir = System.getProperty("user.home");
            String downloadDir = homeDir + File.separator + "Downloads";
            String caminhoArquivo = downloadDir + File.separator + "ncms_invalidos.xlsx";

            Workbook workbook = new XSSFWorkbook();
            Sheet sheet = workbook.createSheet("NCMs Inválidos");

            // Obter dados da tabela
            DefaultTableModel tableModel = (DefaultTableModel) tabela.getModel();
            int rowCount = tableModel.getRowCount();

            for (int rowIdx = 0; rowIdx < rowCount; rowIdx++) {
                Row row = sheet.createRow(rowIdx);
                String ncmInvalido = (String) tableModel.getValueAt(rowIdx, 0);
                String ncmEditado = (String) tableModel.getValueAt(rowIdx, 1);

                Cell cellNcmInvalido = row.createCell(0);
                cellNcmInvalido.setCellValue(ncmInvalido);

                Cell cellNcmEditado = row.createCell(1);
                cellNcmEditado.setCellValue(ncmEditado);
            }

            // Writing happens only after every row is built; an IOException here skips the success
            // dialog and is only printed.
            FileOutputStream fileOutputStream = new FileOutputStream(caminhoArquivo);
            workbook.write(fileOutputStream);
            fileOutputStream.close();

            exibirMensagem("Download realizado com sucesso", caminhoArquivo);
        } catch (IOException e) {
            System.out.println("Erro ao exportar para o arquivo Excel: " + e.getMessage());
        }
    }

    private void exibirMensagem(String mensagem, String caminhoArquivo) {
        // The two Strings become the dialog's buttons; pressing one sets the pane's value property
        // to that String.
        JOptionPane optionPane = new JOptionPane(mensagem, JOptionPane.INFORMATION_MESSAGE, JOptionPane.DEFAULT_OPTION, null, new Object[]{"OK", "Abrir Excel"});
        JDialog dialog = optionPane.createDialog("Download finalizado");
        dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

        optionPane.addPropertyChangeListener(new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                // Filters to value changes of this pane, so only the "Abrir Excel" press opens the
                // file and "OK" just closes the dialog.
                if (evt.getSource() == optionPane && evt.getPropertyName().equals(JOptionPane.VALUE_PROPERTY)) {
                    if (evt.getNewValue().equals("Abrir Excel")) {
                        abrirArquivoExcel(caminhoArquivo);
                    }
                }
            }
        });

        // createDialog returns a modal dialog, so this call blocks until a button dismisses it.
        dialog.setVisible(true);
    }

    private void abrirArquivoExcel(String caminhoArquivo) {
        try {
            // Opens the file with whatever application the desktop associates with it.
            Desktop.getDesktop().open(new File(caminhoArquivo));
        } catch (IOException e) {
            System.out.println("Erro ao abrir o arquivo Excel: " + e.getMessage());
        }
    }

    /**
     * Every row is read, including row 0, and the first two cells become (old, new). Numeric cells
     * go through "00000000", so 84719012.0 becomes "84719012" instead of "8.4719012E7", 2011000.0
     * gets back the leading zero of its 8-digit NCM as "02011000", and a fractional value is
     * rounded to a whole number.
     */
    public static void importarNcmsEditadosDoExcel(Connection conn) {
        JFileChooser fileChooser = new JFileChooser();
        fileChooser.setDialogTitle("Selecione o Arquivo Excel");

        fileChooser.setFileFilter(new FileNameExtensionFilter("Arquivo Excel", "xls", "xlsx"));

        // Cancelling the chooser returns without a message or any database work.
        int resultado = fileChooser.showOpenDialog(null);
        if (resultado == JFileChooser.APPROVE_OPTION) {
            File arquivoSelecionado = fileChooser.getSelectedFile();
            String caminhoArquivoSelecionado = arquivoSelecionado.getAbsolutePath();

            // The stream and workbook both close when the block ends, including the early return
            // on a cancelled sheet choice.
            try (FileInputStream fileInputStream = new FileInputStream(arquivoSelecionado);
                 Workbook workbook = metodoAuxiliarParaAbrirExcelNoFormatoAntigoOuNovo(fileInputStream, caminhoArquivoSelecionado)) {

                 Sheet sheet = selecionarPlanilha(workbook);
                 // Seleção de planilha cancelada
                 if (sheet == null) {
                     return;
                 }
                 Iterator<Row> rowIterator = sheet.iterator();

                 String sql = "UPDATE tbl_produto SET ncm = ? WHERE ncm = ?";
                 // One statement is reused for every row; each addBatch records the two parameters
                 // as they stand at that moment.
                 PreparedStatement stmt = conn.prepareStatement(sql);

                 DecimalFormat decimalFormat = new DecimalFormat("00000000"); // Formatador para remover a notação científica e manter os 8 dígitos do NCM
                 
                 while (rowIterator.hasNext()) {
                     Row row = rowIterator.next();
                     Cell cell1 = row.getCell(0);
                     Cell cell2 = row.getCell(1);

                     // Rows with either cell absent or blank, such as an empty new-NCM column, are skipped.
                     if (cell1 != null && cell2 != null && cell1.getCellType() != CellType.BLANK && cell2.getCellType() != CellType.BLANK) {
                         // Numeric cells pass through decimalFormat while string cells are used
                         // exactly as typed, so a text cell keeps its own zeros and spacing.
                         // Example: numeric 2011000.0 beside text "02011001" gives the pair
                         // ("02011000", "02011001").
                         if (cell1.getCellType() == CellType.NUMERIC && cell2.getCellType() == CellType.NUMERIC) {
                             double ncmInvalido = cell1.getNumericCellValue();
                             String ncmInvalidoString = decimalFormat.format(ncmInvalido).toString();
                             double ncmEditado = cell2.getNumericCellValue();
                             String ncmEditadoString = decimalFormat.format(ncmEditado).toString();

                             stmt.setString(1, ncmEditadoString);
                             stmt.setString(2, ncmInvalidoString);
                             stmt.addBatch();
                         } else if (cell1.getCellType() == CellType.NUMERIC && cell2.getCellType() == CellType.STRING) {
                             double ncmInvalido = cell1.getNumericCellValue();
                             String ncmInvalidoString = decimalFormat.format(ncmInvalido).toString();
                             String ncmEditadoString = cell2.getStringCellValue();

                             stmt.setString(1, ncmEditadoString);
                             stmt.setString(2, ncmInvalidoString);
                             stmt.addBatch();
                         } else if (cell1.getCellType() == CellType.STRING && cell2.getCellType() == CellType.NUMERIC) {
                             String ncmInvalidoString = cell1.getStringCellValue();
                             double ncmEditado = cell2.getNumericCellValue();
                             String ncmEditadoString = decimalFormat.format(ncmEditado).toString();

                             stmt.setString(1, ncmEditadoString);
                             stmt.setString(2, ncmInvalidoString);
                             stmt.addBatch();
                         } else { // demais tipos de célula lidos como texto
                             String ncmInvalidoString = cell1.getStringCellValue();
                             String ncmEditadoString = cell2.getStringCellValue();

                             stmt.setString(1, ncmEditadoString);
                             stmt.setString(2, ncmInvalidoString);
                             stmt.addBatch();
                         }
                     }
                 }
                
                // The whole sheet goes in one batch; the success message appears only if reading
                // and executing raised no IOException or SQLException.
                stmt.executeBatch();
                JOptionPane.showMessageDialog(null, "Importação concluída com sucesso.");
            } catch (IOException e) {
                System.out.println("Erro ao importar NCMs editados do arquivo Excel: " + e.getMessage());
            } catch (SQLException e) {
                System.out.println("Erro ao atualizar a tabela tbl_produto: " + e.getMessage());
            }
        }
    }
 
    /**
     * Lists every sheet name in a combo dialog with the first one preselected. Returns the chosen
     * sheet, or null when the user cancels.
     */
    private static Sheet selecionarPlanilha(Workbook workbook) {
        Sheet planilhaSelecionada = null;

        // Obter os nomes das planilhas
        int numSheet = workbook.getNumberOfSheets();
        String[] sheetNames = new String[numSheet];
        for (int i = 0; i < numSheet; i++) {
            sheetNames[i] = workbook.getSheetName(i);
        }

        // Mostrar uma caixa de diálogo para selecionar a planilha
        String selectedSheetName = (String) JOptionPane.showInputDialog(null,
                "Selecione a planilha:", "Selecionar Planilha", JOptionPane.PLAIN_MESSAGE,
                null, sheetNames, sheetNames[0]);

        // Obter a planilha selecionada com base no nome
        if (selectedSheetName != null) {
            // The name comes from the workbook's own list, so the lookup finds the sheet shown in
            // the dialog.
            planilhaSelecionada = workbook.getSheet(selectedSheetName);
        }

        return planilhaSelecionada;
    }

    /**
     * Picks the POI reader by file extension alone, compared case-insensitively: .xlsx uses XSSF
     * and .xls uses HSSF. Any other name throws IllegalArgumentException before the stream is
     * read.
     */
    private static Workbook metodoAuxiliarParaAbrirExcelNoFormatoAntigoOuNovo(FileInputStream fileInputStream, String caminhoArquivo) throws IOException {
        if (caminhoArquivo.toLowerCase().endsWith(".xlsx")) {
            return new XSSFWorkbook(fileInputStream);
        } else if (caminhoArquivo.toLowerCase().endsWith(".xls")) {
            return new HSSFWorkbook(fileInputStream);
        } else {
            throw new IllegalArgumentException("Formato de arquivo não suportado: " + caminhoArquivo);
        }
    }
}
