/*
 * Shows the items of one purchase order in a maximized window and lets the user export them to an
 * .xls spreadsheet or a PDF. The constructor takes header values from the calling OrdemCompra
 * window and puts them in the labels. carregar then queries the order's products through ConexaoBD
 * and writes formatted strings into the table model. Both exports read that same model back, so
 * they see exactly the text carregar produced; the spreadsheet export re-parses the numeric
 * columns. Closing the window always goes through fechar, which disposes the frame, closes the
 * connection and re-enables the calling grid.
 */
package financeiro;

import norvotor.ui.metodos.FabioUtil;
import norvotor.ui.metodos.PDF;

import conexao.ConexaoBD;

import java.awt.Color;
import java.awt.Font;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.sql.SQLException;
import java.text.DecimalFormat;

import javax.swing.GroupLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.LayoutStyle;
import javax.swing.SwingConstants;
import javax.swing.WindowConstants;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumnModel;

import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CreationHelper;
import org.apache.poi.ss.usermodel.Row;

public class OrdemCompraDetalhes extends JFrame
{
    /**
     * Connection opened in the constructor and kept for the window's whole life: carregar runs its
     * query on it and iterates cx.rs, and fechar closes it.
     */
    private final ConexaoBD cx;
    /**
     * The table's model, taken after initComponents installs it. carregar fills it and both
     * exports read it, so every cell holds a String in the column order barcode, product code,
     * product, quantity, unit value, total.
     */
    private final DefaultTableModel model;
    /**
     * Calling window; fechar re-enables it and gives it focus when this window closes.
     */
    private final OrdemCompra grid;

    /**
     * initComponents must run before anything else here, because the model and every label used
     * below are created there. valor is shown after the "Valor Total: " prefix, and id is passed
     * unchanged to carregar.
     */
    public OrdemCompraDetalhes(OrdemCompra grid, String id, String fornecedor, String Obs, String valor, String entrada)
    {
        initComponents();
        this.grid = grid;
        cx = new ConexaoBD();
        // The cast holds because initComponents installs an anonymous DefaultTableModel subclass
        // on jTable1.
        model = (DefaultTableModel)jTable1.getModel();
        txFornecedor.setText(fornecedor);
        txObservação.setText(Obs);
        txPrevisaoEntrada.setText(entrada);
        txValorTotal.setText("Valor Total: " + valor);
        URL url=this.getClass().getResource("/imagens/icone da janela.png");
        Image iconeTitulo=Toolkit.getDefaultToolkit().getImage(url);
        this.setIconImage(iconeTitulo);
        setExtendedState(MAXIMIZED_BOTH);
        // The default close operation is DO_NOTHING_ON_CLOSE, so this listener is the only way the
        // window-close button closes the frame, and it routes that through fechar.
        addWindowListener(new WindowAdapter()
        {
            @Override
            public void windowClosing(WindowEvent e)
            {
                fechar();
            }
        });
        carregar(id);
        // Column 2 (product) gets no limits, so on the maximized window it absorbs the spare
        // width. Columns 0 and 1 may grow to 500 px, while the numeric columns 3 to 5 stop at 180
        // px.
        TableColumnModel colunaModelo = jTable1.getColumnModel();
        colunaModelo.getColumn(0).setMinWidth(5);
        colunaModelo.getColumn(0).setPreferredWidth(120);
        colunaModelo.getColumn(0).setMaxWidth(500);
        colunaModelo.getColumn(1).setMinWidth(5);
        colunaModelo.getColumn(1).setPreferredWidth(120);
        colunaModelo.getColumn(1).setMaxWidth(500);
        colunaModelo.getColumn(3).setMinWidth(5);
        colunaModelo.getColumn(3).setPreferredWidth(120);
        colunaModelo.getColumn(3).setMaxWidth(180);
        colunaModelo.getColumn(4).setMinWidth(5);
        colunaModelo.getColumn(4).setPreferredWidth(120);
        colunaModelo.getColumn(4).setMaxWidth(180);
        colunaModelo.getColumn(5).setMinWidth(5);
        colunaModelo.getColumn(5).setPreferredWidth(120);
        colunaModelo.getColumn(5).setMaxWidth(180);
        // Shown last, so the window appears with its rows and column widths already set.
        setVisible(true);
    }
    
    /**
     * Builds a binary .xls workbook in memory, with headers in row 0 and one row per table row,
     * then writes it to origem. origem must be the full path with its extension, since nothing is
     * appended here.
     */
    public void ExportarPlanilha(String origem)
    {
        //Blank workbook
        HSSFWorkbook workbook = new HSSFWorkbook(); 
        //CreationHelper helps us create instances of various things like DataFormat, 
        //Hyperlink, RichTextString etc, in a format (HSSF, XSSF) independent way
        
        //Quantidades
        CellStyle cellStyleQuan = workbook.createCellStyle();
        CreationHelper createHelper = workbook.getCreationHelper();
        cellStyleQuan.setDataFormat(
        createHelper.createDataFormat().getFormat("0.000"));
        
        //Monetarios
        CellStyle cellStyle = workbook.createCellStyle();
        createHelper = workbook.getCreationHelper();
        cellStyle.setDataFormat(
        createHelper.createDataFormat().getFormat("0.00"));
        
        
        //Create a blank sheet
        HSSFSheet sheet = workbook.createSheet("Detalhe Ordem Compra");
         
        Row row = null;
        Cell cellRa = null;
        row = sheet.createRow(0);
        cellRa = row.createCell(0);
        cellRa.setCellValue("Código de Barras");
        cellRa = row.createCell(1);
        cellRa.setCellValue("Código Produto");
        cellRa = row.createCell(2);
        cellRa.setCellValue("Produto");
        cellRa = row.createCell(3);
        cellRa.setCellValue("Quantida");
        cellRa = row.createCell(4);
        cellRa.setCellValue("Valor");
        cellRa = row.createCell(5);
        cellRa.setCellValue("Valor Total");
        
        // Table row i goes to sheet row i+1 because row 0 holds the headers. An empty table
        // produces a sheet with only the header row.
        for (int i = 0; i < model.getRowCount(); i++)
        {
            row = sheet.createRow(i+1);
            int cellnum = 0;
               
            Cell cellNome = row.createCell(cellnum++);
            cellNome.setCellValue((String)(model.getValueAt(i, 0)));
            
            cellNome = row.createCell(cellnum++);
            cellNome.setCellValue((String)(model.getValueAt(i, 1)));
            
            cellNome = row.createCell(cellnum++);
            cellNome.setCellValue((String)model.getValueAt(i, 2));
            
            cellNome = row.createCell(cellnum++);
            // Column 3 holds the quantity text from carregar, which is passed through
            // FabioUtil.tirarCifrao before parsing. If Double.valueOf gets text that is not a
            // plain number, it throws NumberFormatException, which nothing here catches, and no
            // file is written.
            cellNome.setCellValue(Double.valueOf(FabioUtil.tirarCifrao((String)(model.getValueAt(i, 3)))));
            cellNome.setCellStyle(cellStyleQuan);
            
            cellNome = row.createCell(cellnum++);
            // Columns 4 and 5 hold text such as "R$ 12.50". After FabioUtil.tirarCifrao,
            // Double.valueOf must receive plain numeric text, so the cell stores 12.5 and displays
            // it as 12.50.
            cellNome.setCellValue(Double.valueOf(FabioUtil.tirarCifrao((String)(model.getValueAt(i, 4)))));
            cellNome.setCellStyle(cellStyle);
            
            cellNome = row.createCell(cellnum++);
            cellNome.setCellValue(Double.valueOf(FabioUtil.tirarCifrao((String)(model.getValueAt(i, 5)))));
            cellNome.setCellStyle(cellStyle);
        }
        
        // The success dialog appears only after write and close both return. Either failure prints
        // the stack trace and shows the same error dialog.
        try
        {
             //Write the workbook in file system
             FileOutputStream out = new FileOutputStream(new File(origem));
             workbook.write(out);
             out.close();
             JOptionPane.showMessageDialog(this, "Arquivo Excel criado com sucesso!");
        }
        catch (FileNotFoundException e)
        {
            e.printStackTrace();
            JOptionPane.showMessageDialog(this, "Erro na edição do arquivo!");
        }
        catch (IOException e)
        {
            e.printStackTrace();
            JOptionPane.showMessageDialog(this, "Erro na edição do arquivo!");
        }
    } 
    
    /**
     * Called only from the window listener. It disposes the frame, then closes the shared
     * connection, then hands enablement and focus back to the calling grid.
     */
    private void fechar() 
    {
        this.dispose();
        cx.closeConexao();
        grid.setEnabled(true);
        grid.requestFocus();
    }
    
    /**
     * Appends one row per result row without clearing the model first. Because the cell index i
     * starts at 0, it relies on the model being empty, as it is right after initComponents.
     */
    public void carregar(String id)
    {
        // "0.###" drops trailing zeros and keeps at most three decimals. For example, 2.500
        // becomes "2.5", 3 becomes "3", and 1.23456 becomes "1.235". The decimal separator comes
        // from the default locale.
        DecimalFormat formatoQuantidade = new DecimalFormat();
        formatoQuantidade.applyPattern("0.###");
        
        // preenche a tabela
        int i = 0;
        // Joins each order line to its product by id_produto and keeps only the lines whose
        // id_ordemcompra equals id. id is placed into the SQL text as given.
        cx.codSQL("select * from tbl_produtoordemcompra "+
                "  inner join tbl_produto on tbl_produto.id_produto = tbl_produtoordemcompra.id_produto "+ 
                " where id_ordemcompra = " + id);
        try 
        {
            while (cx.rs.next())
            {
                // An empty row is added first and its cells are then set by index. i always points
                // at the row just added, because it is incremented once per result row.
                Object[] obj = new Object[] 
                {
                    
                };
                
                model.addRow(obj);
                model.setValueAt(cx.rs.getString("codigobarra"), i, 0);
                model.setValueAt(cx.rs.getString("codigofabricante"), i, 1);
                model.setValueAt(cx.rs.getString("grupoproduto"), i, 2);
                model.setValueAt(formatoQuantidade.format(cx.rs.getBigDecimal("quantidade")), i, 3);
                // The "R$ 0.00" pattern prints the literal prefix and exactly two decimals. For
                // example, a cost of 12.5 becomes "R$ 12.50" under a locale whose decimal
                // separator is a dot.
                model.setValueAt(new DecimalFormat("R$ 0.00").format(cx.rs.getBigDecimal("custofornecedor")), i, 4);
                model.setValueAt(new DecimalFormat("R$ 0.00").format(cx.rs.getBigDecimal("custototal")), i, 5);
                i++;
            }
        } 
        catch (SQLException e) 
        {
            // An SQL error is only printed. Rows read before it stay in the table, and the item
            // count below reflects them.
            System.err.println(e);
        }
        // i ends as the number of rows added: three result rows give "3 Itens", and no rows give
        // "0 Itens".
        txItens.setText(i + " Itens");
    }
    
    /**
     * Builds and lays out the widgets. The labels and table start with placeholder contents that
     * the constructor and carregar overwrite.
     */
    private void initComponents() {

        jScrollPane1 = new JScrollPane();
        jTable1 = new JTable();
        jLabel1 = new JLabel();
        txFornecedor = new JLabel();
        jLabel3 = new JLabel();
        txObservação = new JLabel();
        jLabel5 = new JLabel();
        txPrevisaoEntrada = new JLabel();
        txItens = new JLabel();
        txValorTotal = new JLabel();
        jButton4 = new JButton();
        jButton3 = new JButton();

        // DO_NOTHING_ON_CLOSE works together with the WindowAdapter added in the constructor, so
        // closing always runs fechar.
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        setTitle("Detalhe");

        jTable1.setModel(new DefaultTableModel(
            new Object[][] {

            },
            new String [] {
                "Cód Barras", "Cód Produto", "Produto", "Quantidade", "Valor", "Valor Total"
            }
        ) {
            // Only column 1 (product code) is editable. An edit changes the model string, which
            // both exports then read instead of the loaded value.
            boolean[] canEdit = new boolean [] {
                false, true, false, false, false, false
            };

            public boolean isCellEditable(int rowIndex, int columnIndex) {
                return canEdit [columnIndex];
            }
        });
        jTable1.addMouseListener(new MouseAdapter() 
        {
            public void mousePressed(MouseEvent evt) 
            {
                jTable1MousePressed(evt);
            }
        });
        jTable1.addKeyListener(new KeyAdapter() 
        {
            public void keyReleased(KeyEvent evt)
            {
                jTable1KeyReleased(evt);
            }
        });
        jScrollPane1.setViewportView(jTable1);

        jLabel1.setFont(new Font("Tahoma", 1, 12)); 
        jLabel1.setForeground(new Color(51, 0, 153));
        jLabel1.setText("Fornecedor:");

        txFornecedor.setFont(new Font("Tahoma", 1, 12)); 
        txFornecedor.setForeground(new Color(51, 0, 153));
        // The placeholder text here and on the other two value labels is replaced by the
        // constructor arguments.
        txFornecedor.setText("Fornecedor:");

        jLabel3.setFont(new Font("Tahoma", 1, 12)); 
        jLabel3.setForeground(new Color(51, 0, 153));
        jLabel3.setText("Observação:");

        txObservação.setFont(new Font("Tahoma", 1, 12)); 
        txObservação.setForeground(new Color(51, 0, 153));
        txObservação.setText("Fornecedor:");

        jLabel5.setFont(new Font("Tahoma", 1, 12)); 
        jLabel5.setForeground(new Color(51, 0, 153));
        jLabel5.setText("Previsão entrada: ");

        txPrevisaoEntrada.setFont(new Font("Tahoma", 1, 12)); 
        txPrevisaoEntrada.setForeground(new Color(51, 0, 153));
        txPrevisaoEntrada.setText("Fornecedor:");

        txItens.setFont(new Font("Tahoma", 0, 12)); 
        // Placeholder replaced by carregar with the real row count.
        txItens.setText("O Itens");

        txValorTotal.setFont(new Font("Tahoma", 1, 14)); 
        txValorTotal.setForeground(new Color(153, 0, 0));
        txValorTotal.setHorizontalAlignment(SwingConstants.RIGHT);
        txValorTotal.setText("Valor Total:");

        jButton4.setFont(new Font("Tahoma", 1, 11)); 
        jButton4.setIcon(new ImageIcon(getClass().getResource("/imagens/importar.png")));
        jButton4.setText("Exportar Relatório");
        jButton4.addActionListener(new ActionListener() 
        {
            public void actionPerformed(ActionEvent evt) 
            {
                jButton4ActionPerformed(evt);
            }
        });

        jButton3.setFont(new Font("Tahoma", 1, 11)); 
        jButton3.setIcon(new ImageIcon(getClass().getResource("/imagens/pdf.png")));
        jButton3.setText("Exportar PDF");
        jButton3.addActionListener(new ActionListener() 
        {
            public void actionPerformed(ActionEvent evt) 
            {
                jButton3ActionPerformed(evt);
            }
        });

        // Puts the three caption/value pairs on the left and the two export buttons stacked on the
        // right, the table below them taking all remaining height, and the item count and
        // right-aligned total on the bottom line.
        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(jScrollPane1)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(txItens)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addComponent(txValorTotal, GroupLayout.PREFERRED_SIZE, 267, GroupLayout.PREFERRED_SIZE)
                    )
                    .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addGroup(layout.createSequentialGroup()
                                .addComponent(jLabel1)
                                .addGap(18, 18, 18)
                                .addComponent(txFornecedor)
                            )
                            .addGroup(layout.createSequentialGroup()
                                .addComponent(jLabel3)
                                .addGap(18, 18, 18)
                                .addComponent(txObservação)
                            )
                            .addGroup(layout.createSequentialGroup()
                                .addComponent(jLabel5)
                                .addGap(18, 18, 18)
                                .addComponent(txPrevisaoEntrada)
                            )
                        )
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
                            .addComponent(jButton4, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .addComponent(jButton3, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        )
                    )
                )
                .addContainerGap()
            )
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(layout.createSequentialGroup()
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                            .addComponent(jLabel1)
                            .addComponent(txFornecedor)
                        )
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                            .addComponent(jLabel3)
                            .addComponent(txObservação)
                        )
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                            .addComponent(jLabel5)
                            .addComponent(txPrevisaoEntrada)
                        )
                    )
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(jButton4)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jButton3)
                    )
                )
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 335, Short.MAX_VALUE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(txItens)
                    .addComponent(txValorTotal)
                )
                .addContainerGap()
            )
        );

        pack();
    }

    private void jTable1KeyReleased(KeyEvent evt) 
    {
        
    }

    /**
     * Selects exactly the single cell under the pointer on press. columnAtPoint and rowAtPoint
     * return -1 outside the cells, and that case is skipped so no invalid interval is set.
     */
    private void jTable1MousePressed(MouseEvent evt)
    {
        int col = jTable1.columnAtPoint(evt.getPoint());
        int row = jTable1.rowAtPoint(evt.getPoint());
 
        if(col != -1 && row != -1)
        {
             jTable1.setColumnSelectionInterval(col, col);
             jTable1.setRowSelectionInterval(row,row);
        }
    }
    
    private JButton jButton3;
    private JButton jButton4;
    private JLabel jLabel1;
    private JLabel jLabel3;
    private JLabel jLabel5;
    private JScrollPane jScrollPane1;
    private JTable jTable1;
    private JLabel txFornecedor;
    private JLabel txItens;
    private JLabel txObservação;
    private JLabel txPrevisaoEntrada;
    private JLabel txValorTotal;
    
    /**
     * Opens a chooser limited to .xls, starting in the Desktop folder under the user's home. On
     * approval, ".xls" is appended to the chosen path, so choosing "pedido" writes "pedido.xls".
     * Cancelling does nothing.
     */
    private void jButton4ActionPerformed(ActionEvent evt) 
    {
        FileNameExtensionFilter fn = new FileNameExtensionFilter("Planilha excel (*.xls)", "xls");
        javax.swing.JFileChooser fc = new javax.swing.JFileChooser();
        
        String diretorioPadrao = System.getProperty("user.home") + "/Desktop";
        File dir = new File(diretorioPadrao);
        
        fc.setCurrentDirectory(dir);
        fc.setAcceptAllFileFilterUsed(false);
        fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
        fc.setFileFilter(fn);
        fc.setDialogTitle("Salvar como");
        fc.setApproveButtonText("Salvar");
        fc.setApproveButtonToolTipText("Salvar como");

        int ret = fc.showOpenDialog(this);
        
        // Se o Arquivo foi selecionado com sucesso
        if (ret == JFileChooser.APPROVE_OPTION)
        {
            ExportarPlanilha(fc.getSelectedFile().getAbsolutePath() + ".xls");
        }
    }                                        

    /**
     * Same chooser flow as the spreadsheet export, limited to .pdf. It appends ".pdf" to the
     * chosen path before calling gerarPDF.
     */
    private void jButton3ActionPerformed(ActionEvent evt) 
    {
        FileNameExtensionFilter fn = new FileNameExtensionFilter("Arquivo pdf (*.pdf)", "pdf");
        javax.swing.JFileChooser fc = new javax.swing.JFileChooser();
        
        String diretorioPadrao = System.getProperty("user.home") + "/Desktop";
        File dir = new File(diretorioPadrao);
        
        fc.setCurrentDirectory(dir);
        fc.setAcceptAllFileFilterUsed(false);
        fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
        fc.setFileFilter(fn);
        fc.setDialogTitle("Salvar como");
        fc.setApproveButtonText("Salvar");
        fc.setApproveButtonToolTipText("Salvar como");

        int ret = fc.showOpenDialog(this);
        
        // Se o Arquivo foi selecionado com sucesso
        if (ret == JFileChooser.APPROVE_OPTION)
        {
            gerarPDF(fc.getSelectedFile().getAbsolutePath() + ".pdf");
        }
    }                                        

    /**
     * Writes the header labels as text lines, then one fixed-width line per table row. The PDF
     * calls follow the order create, header, text, finalize.
     */
    private void gerarPDF(String destino)
    {
        PDF pdf = new PDF();
        
        pdf.criarPDF(destino);
        pdf.cabecalho("ORDEM DE COMPRA");
        
        pdf.addTexto(" ");
        pdf.addTexto("FORNECEDOR: " + txFornecedor.getText(), pdf.font3);
        pdf.addTexto("OBSERVAÇÃO: " + txObservação.getText(), pdf.font3);
        pdf.addTexto("PREVISÃO ENTRADA: " + txPrevisaoEntrada.getText(), pdf.font3);
        pdf.addTexto(txValorTotal.getText(), pdf.font3);
 
        pdf.addTexto(" ");
        pdf.addTexto("CódBarras     CódProduto  Produto                     Quantidade  ValorUnit     ValorTotal", pdf.font3);
        
        for(int i = 0; i < model.getRowCount(); i++)
        {
           // Despite the local names, these read columns 0 to 5 in table order: barcode, product
           // code, product, quantity, unit value, total.
           String quantidade = (String) model.getValueAt(i, 0);
           String codBarra = (String) model.getValueAt(i, 1);
           String produto = (String) model.getValueAt(i, 2);
           String custoMedio = (String) model.getValueAt(i, 3);
           String custoTotal = (String) model.getValueAt(i, 4);
           String disponib = (String) model.getValueAt(i, 5);
        
           // Only the first two columns are null-checked. They can be null when the database
           // fields are empty, and the padding loops need a String.
           if (quantidade == null) 
               quantidade = "";
           
           if (codBarra == null) 
               codBarra = "";
           
           
           // Each loop only pads with spaces up to the width and never cuts. Column 0 is padded to
           // 14 characters, column 1 to 12, column 3 to 12 and column 4 to 14, while column 5 is
           // appended as is.
           for (int j = quantidade.length(); j < 14; j++)
           {
               quantidade += " ";
           }
           
           for (int j = codBarra.length(); j < 12; j++)
           {
               codBarra += " ";
           }
           
           // A product name longer than 28 characters is cut to its first 27, and the padding loop
           // below then adds one space to reach 28. Shorter names are simply padded to 28.
           if (produto.length() > 28)
               produto = produto.substring(0, 27);
           
           for (int j = produto.length(); j < 28; j++)
           {
               produto += " ";
           }

           for (int j = custoMedio.length(); j < 12; j++)
           {
               custoMedio += " ";
           }
           
           for (int j = custoTotal.length(); j < 14; j++)
           {
               custoTotal += " ";
           }
           
           pdf.addTexto(quantidade + codBarra + produto + custoMedio + custoTotal + disponib, pdf.font3);
        }
        pdf.finalizarPDF();
        // Shown whenever finalizarPDF returns, since no exception is caught in this method.
        JOptionPane.showMessageDialog(this, "Arquivo PDF criado com sucesso!");
    }
}
