/*
 * Shows a maximized, read-only table that lists the store's iFood catalog products next to
 * matching local products. Construction builds the components, loads every product through the
 * shared FuncaoIfood, and looks each one up in tbl_produto by matching its external code against
 * codigobarra. Rows with no local match keep their right-hand columns empty and are counted, and
 * the count is reported in a dialog. Pressing the mouse on a cell selects that cell, and the table
 * carries a popup menu of linking actions.
 */
package ifood;

import conexao.ConexaoBD;

import ifood.classes.ListarProduto;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.URL;

import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

@SuppressWarnings("serial")
@Deprecated
public class VinculoProdutoComIfood extends JFrame {

  /**
   * Taken from jTable1 after initComponents installs the model; carregar writes every row through
   * it.
   */
  private final DefaultTableModel model;
  private JMenuItem jMenuItem1;
  private JMenuItem jMenuItem2;
  private JMenuItem jMenuItem3;
  private JMenuItem jMenuItem4;
  private JPopupMenu jPopupMenu1;
  private JScrollPane jScrollPane1;
  private JTable jTable1;

  public VinculoProdutoComIfood() {
    
    initComponents();
    // The cast holds because initComponents sets a DefaultTableModel subclass on the table.
    model = (DefaultTableModel) jTable1.getModel();
   
   
    URL url = this.getClass().getResource("/imagens/icone da janela.png");
    Image iconeTitulo = Toolkit.getDefaultToolkit().getImage(url);
    this.setIconImage(iconeTitulo);
    
    setExtendedState(JFrame.MAXIMIZED_BOTH);

     // Closing disposes the frame through fechar; the DISPOSE_ON_CLOSE set in initComponents has
     // the same effect.
     addWindowListener(new WindowAdapter() {
      @Override
      public void windowClosing(WindowEvent e) {
        fechar();
      }

    });
    
    // Rows load before the frame is shown, so the network and database calls block the
    // constructor.
    carregar();
    setVisible(true);
  }

  private void fechar() {
    
    this.dispose();

  }

  /**
   * Needs IfoodLegacyContext.funcaoIfood to be set and the store id already known. Any exception
   * from the API or the database stops the loop and is shown in a dialog, and rows already added
   * stay in the table.
   */
  private void carregar() {
    
    
    int produtosNaoVinculado = 0;
    try(ConexaoBD cx = new ConexaoBD()){
    ListarProduto listaProduto = IfoodLegacyContext.funcaoIfood.getProdutos();
    
    // Since every product adds exactly one row, linha always equals i.
    int linha = 0;
    
    for (int i = 0; i < listaProduto.getElements().size(); i++) {
        
        // Adds an empty row, then fills columns 0 to 8 by index; columns 4, 5 and 7 get fixed text
        // rather than catalog data.
        model.addRow(new Object[]{});
        model.setValueAt(listaProduto.getElements().get(i).getId(),linha,0);
        model.setValueAt(listaProduto.getElements().get(i).getName(),linha,1);
        model.setValueAt(listaProduto.getElements().get(i).getDescription(),linha,2);
        model.setValueAt(listaProduto.getElements().get(i).getServing(),linha,3);
        model.setValueAt("tipo",linha,4);
        model.setValueAt("preco",linha,5);
        model.setValueAt(listaProduto.getElements().get(i).getImagem(),linha,6);
        model.setValueAt("Status",linha,7);
        model.setValueAt(listaProduto.getElements().get(i).getExternalCode(),linha,8);
        
        //Lendo Produtos PDV
        
        // Aspas simples duplicadas para o literal SQL
        cx.codSQL("select caracteristicaproduto,preco, grupoproduto, codigobarra  from tbl_produto where codigobarra = '"+String.valueOf(listaProduto.getElements().get(i).getExternalCode()).replace("'", "''")+ "'");
        // A match fills columns 9 to 13 from the first result row, with fixed labels in 11 and 12.
        // Example: with 5 products of which 2 have no codigobarra match, those 2 rows stay blank
        // from column 9 on and the dialog reports 2.
        if (cx.rs.next()){
          
        model.setValueAt(cx.rs.getString("grupoproduto"),linha,9);
        model.setValueAt(cx.rs.getString("caracteristicaproduto"),linha,10);
        model.setValueAt("Categoria",linha,11);
        model.setValueAt("Tipo",linha,12);
        model.setValueAt(cx.rs.getString("preco"),linha,13);
        
        }else{
       
            produtosNaoVinculado ++;
        }
        
        linha++;
    }
    
    // The dialog appears only when at least one product had no local match.
    if(produtosNaoVinculado > 0){
        
        JOptionPane.showMessageDialog(this, produtosNaoVinculado+" Produtos não vinculados");
    }
    
    
    
}catch(Exception e){
    
    JOptionPane.showMessageDialog(this, e.getMessage());
}
  }

  /**
   * Builds a popup with four items, only the first wired to a handler, and a 14-column table whose
   * cells are never editable.
   */
  @SuppressWarnings("unchecked")
  private void initComponents() {

    jPopupMenu1 = new JPopupMenu();
    jMenuItem1 = new JMenuItem();
    jMenuItem2 = new JMenuItem();
    jMenuItem3 = new JMenuItem();
    jMenuItem4 = new JMenuItem();
    jScrollPane1 = new JScrollPane();
    jTable1 = new JTable();

    jMenuItem1.setText("Fazer cadastro  do produto no sistema");
    jMenuItem1.setToolTipText("");
    jMenuItem1.addActionListener(new java.awt.event.ActionListener() {

      public void actionPerformed(java.awt.event.ActionEvent evt) {
        jMenuItem1ActionPerformed(evt);
      }
    });
    jPopupMenu1.add(jMenuItem1);

    jMenuItem2.setText("Fazer cadastro  do complemento no sistema");
    jPopupMenu1.add(jMenuItem2);

    jMenuItem3.setText("Apagar vínculo");
    jPopupMenu1.add(jMenuItem3);

    jMenuItem4.setText("jMenuItem4");
    jPopupMenu1.add(jMenuItem4);

    setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);

    jTable1.setModel(new DefaultTableModel(
            new Object[][]{

            },
            new String[]{
              "Id Food (Ifood)", "Nome do prato (Ifood)", "Descrição (Ifood)", "Categoria (Ifood)", "Tipo (ifood)", "Preço (Ifood)", "Imagem (ifood)", "Status (ifood)", "Integração PDV (ifood)", "Produto", "Característica", "Segmento", "Tipo", "Preço"
            }) {
      // One flag per header, indexed by column number; the array length must match the 14 columns.
      boolean[] canEdit = new boolean[]{
        false, false, false, false, false, false, false, false, false, false, false, false, false, false
      };

      @Override
      public boolean isCellEditable(int rowIndex, int columnIndex) {
        return canEdit[columnIndex];
      }
    });
    // The popup opens on the platform's popup trigger over the table.
    jTable1.setComponentPopupMenu(jPopupMenu1);
    // Selecting the cell under the pointer on press makes the popup act on the row that was
    // clicked.
    jTable1.addMouseListener(new java.awt.event.MouseAdapter() {

      public void mousePressed(java.awt.event.MouseEvent evt) {
        jTable1MousePressed(evt);
      }
    });
    jScrollPane1.setViewportView(jTable1);

    javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
    getContentPane().setLayout(layout);
    layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(layout.createSequentialGroup()
                            .addContainerGap()
                            .addComponent(jScrollPane1, javax.swing.GroupLayout.DEFAULT_SIZE, 754, Short.MAX_VALUE)
                            .addContainerGap())
    );
    layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(layout.createSequentialGroup()
                            .addGap(36, 36, 36)
                            .addComponent(jScrollPane1, javax.swing.GroupLayout.DEFAULT_SIZE, 640, Short.MAX_VALUE)
                            .addContainerGap())
    );

    pack();
  }

  /**
   * columnAtPoint and rowAtPoint return -1 outside any cell, so a press there leaves the selection
   * unchanged.
   */
  private void jTable1MousePressed(MouseEvent evt) {
    int col = jTable1.columnAtPoint(evt.getPoint());
    int row = jTable1.rowAtPoint(evt.getPoint());
    if (col != -1 && row != -1) {
      jTable1.setColumnSelectionInterval(col, col);
      jTable1.setRowSelectionInterval(row, row);
    }
  }

  private void jMenuItem1ActionPerformed(ActionEvent evt) {
    // Ainda não existe a função específica de integração entre IFOOD e o sistema PDV.
  }

}
