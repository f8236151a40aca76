/*
 * Shows the CFOP code groups stored in tbl_cfop in an editable grid, one row per group, and writes
 * every row back when the save button is pressed. The constructor builds the components, loads the
 * rows through carregar, hides the id column and shows the window. atualizar sends one update per
 * loaded row, using the row count kept in linha and the cell text in modelProduto. Closing the
 * window and a successful save both end in fechar, which releases the connection held in cx and
 * hands focus back to the main window.
 */
package cadastro.produto;

import conexao.ConexaoBD;

import core.model.JanelaPrincipalContext;

import java.awt.Color;
import java.awt.Font;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.URL;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Objects;

import javax.swing.GroupLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.LayoutStyle;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumnModel;

public class CFOP extends JFrame
{
    /**
     * Database helper created in the constructor and closed only in fechar; carregar reads its
     * result set, and atualizar reuses the connection behind that result set.
     */
    private final ConexaoBD cx;
    /**
     * The grid's model, cast from the model installed in initComponents, so it can only be
     * assigned after initComponents has run.
     */
    private final DefaultTableModel modelProduto;
    /**
     * Number of rows carregar has loaded; it is also the next row index to fill and the upper
     * bound of atualizar's loop, so rows added any other way would not be saved.
     */
    private int linha;
    public CFOP() 
    {
        // Must run first because tabela is created here, and the lines below read its model and
        // column model.
        initComponents();
        //icone titulo
        URL url=this.getClass().getResource("/imagens/icone da janela.png");
        Image iconeTitulo=Toolkit.getDefaultToolkit().getImage(url);
        this.setIconImage(iconeTitulo);
        this.setExtendedState(MAXIMIZED_BOTH); 
        // The default close operation is DO_NOTHING_ON_CLOSE, so this listener is what closes the
        // window from the title bar; it goes through fechar so the connection is released and the
        // main window re-enabled.
        this.addWindowListener(new WindowAdapter()
        {
            @Override
            public void windowClosing(WindowEvent e)
            {
                fechar();
            }
        });

        cx=new ConexaoBD();
        modelProduto = (DefaultTableModel)tabela.getModel();
        carregar();
        DefaultTableModel model = (DefaultTableModel) tabela.getModel();
        //Esconde campo id de CFOP
        TableColumnModel  colunaModelo = tabela.getColumnModel();
        // Column 13 holds the id_cfop text that atualizar needs for its where clause; zero
        // minimum, preferred and maximum widths hide it while keeping the value in the model.
        colunaModelo.getColumn(13).setMinWidth(0);
        colunaModelo.getColumn(13).setPreferredWidth(0);
        colunaModelo.getColumn(13).setMaxWidth(0);
        // The window is shown only after the rows have been loaded.
        this.setVisible(true);
    }
    
    /**
     * Shared exit path for window closing and a successful save: closes the connection, disposes
     * the frame, then returns control to the main window through JanelaPrincipalContext.
     */
    private void fechar()
    {
        cx.closeConexao();
        this.dispose();
        JanelaPrincipalContext.setEnabled(true);
        JanelaPrincipalContext.requestFocus();
    }
    
    /**
     * Reads the result set that cx holds after codSQL, one grid row per record ordered by id_cfop,
     * starting at row index linha, which is 0 on the single call from the constructor. The grid
     * pairs columns as sale then purchase (cfop5 before cfop1), an order atualizar's colunas array
     * depends on. Any exception ends the load, keeping the rows already added.
     */
    private void carregar()
    {
        // Carrega tabela com os grupos de CFOP cadastrados
        cx.codSQL("select * from tbl_cfop order by id_cfop");
        try
        {
            while (cx.rs.next())
            {
                // An empty array adds a row with no values; the setValueAt calls below fill its
                // fourteen cells one by one.
                Object obj[] = new Object[]{};
                modelProduto.addRow(obj);
                modelProduto.setValueAt(cx.rs.getBoolean("status"), linha, 0);
                modelProduto.setValueAt(cx.rs.getString("cfop5"), linha, 1);
                modelProduto.setValueAt(cx.rs.getString("cfop1"), linha, 2);
                modelProduto.setValueAt(cx.rs.getString("cfop6"), linha, 3);
                modelProduto.setValueAt(cx.rs.getString("cfop2"), linha, 4);
                modelProduto.setValueAt(cx.rs.getString("cfop7"), linha, 5);
                modelProduto.setValueAt(cx.rs.getString("cfop3"), linha, 6);
                modelProduto.setValueAt(cx.rs.getString("dev5"), linha, 7);
                modelProduto.setValueAt(cx.rs.getString("dev1"), linha, 8);
                modelProduto.setValueAt(cx.rs.getString("dev6"), linha, 9);
                modelProduto.setValueAt(cx.rs.getString("dev2"), linha, 10);
                modelProduto.setValueAt(cx.rs.getString("dev7"), linha, 11);
                modelProduto.setValueAt(cx.rs.getString("dev3"), linha, 12);
                // The id is kept as text; atualizar turns it back into a number with
                // Integer.parseInt.
                modelProduto.setValueAt(cx.rs.getString("id_cfop"), linha, 13);
                linha++;
            }
        }
        catch(Exception e){}
    }

    private void initComponents()
    {
        jScrollPane1 = new JScrollPane();
        tabela = new JTable();
        jLabel1=new JLabel();
        jLabel2=new JLabel();
        jButton1=new JButton();

        // Closing is left to the window listener added in the constructor.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        setTitle("Conjunto de CFOP utilizado pelo sistema");
        
        // Fourteen columns; their indices must stay in step with carregar's setValueAt calls and
        // atualizar's colunas array.
        tabela.setModel(new DefaultTableModel(
                new Object[][]{},
                new String [] {"Habilitado","VENDA","COMPRA","VENDA fora Est.","COMPRA fora Est.","VENDA  Exterior","COMPRA Exterior",
                    "DEV. venda", "DEV compra", "DEV. venda outro Est.", "DEV.compra outro Est.","DEV. venda Ext.","DEV. compra Ext." ,"id"}) 
            {
                // Declaring Boolean for column 0 makes the JTable draw a checkbox there, and
                // atualizar casts that cell to boolean.
                Class[] types = new Class[]{Boolean.class,Object.class,  Object.class,  Object.class,  Object.class, Object.class, Object.class,
                    Object.class, Object.class, Object.class, Object.class, Object.class,Object.class,Object.class};
                // Only the id column is read-only, so the key used in the update's where clause
                // cannot be changed from the grid.
                boolean[] canEdit = new boolean[]{true,true, true, true, true, true, true, true, true, true, true, true, true,false};

                @Override
                public Class getColumnClass(int columnIndex)
                {
                    return types[columnIndex];
                }

                @Override
                public boolean isCellEditable(int rowIndex, int columnIndex)
                {
                    return canEdit[columnIndex];
                }
            });
        tabela.addMouseListener(new MouseAdapter()
        {
            @Override
            public void mouseClicked(MouseEvent evt)
            {
                tabelaMouseClicked(evt);
            }
        });
        jScrollPane1.setViewportView(tabela);

        jLabel1.setFont(new Font("Tahoma", 1, 14)); // NOI18N
        jLabel1.setForeground(new Color(0, 0, 153));
        jLabel1.setText("Todos os grupos estão habilitados por padrão. Desmarque apenas o que não utiliza.");
        
        jLabel2.setFont(new Font("Tahoma", 1, 14)); // NOI18N
        jLabel2.setForeground(new Color(0, 0, 153));
        jLabel2.setText("Caso queira editar um grupo, clique duas vezes sobre o campo");
        
        jButton1.setFont(new Font("Tahoma", 1, 11)); // NOI18N
        jButton1.setIcon(new ImageIcon(getClass().getResource("/imagens/alterar.png"))); // NOI18N
        jButton1.setText("Salvar configurações");
        jButton1.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent evt)
            {
                jButton1ActionPerformed(evt);
            }
        });

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 759, Short.MAX_VALUE)
                    .addGroup(layout.createSequentialGroup()
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addComponent(jLabel1)
                            .addComponent(jLabel2))
                        .addGap(0, 0, Short.MAX_VALUE))
                    .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                        .addGap(0, 0, Short.MAX_VALUE)
                        .addComponent(jButton1)))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jLabel1)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jLabel2)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 321, Short.MAX_VALUE)
                .addGap(18, 18, 18)
                .addComponent(jButton1)
                .addGap(36, 36, 36))
        );
        pack();
        
    }
 
   /**
    * Handler of the "Salvar configurações" button; all saving happens in atualizar.
    */
   private void jButton1ActionPerformed(ActionEvent evt)
    {
        atualizar();
    }
    
    private void tabelaMouseClicked(MouseEvent evt)
    {
        
    }
    
    /**
     * Sends one UPDATE per loaded row, writing status as a literal 1 or 0 and binding the twelve
     * codes and the id as parameters. The first SQLException stops the loop, shows the message and
     * keeps the window open; rows already sent stay updated. When every row succeeds, a
     * confirmation is shown and the window closes through fechar.
     */
    private void atualizar()
    {
        String y;
        // Maps each SQL placeholder to a table column: the query lists cfop1, cfop5, cfop2, cfop6
        // and so on, but the grid shows cfop5 in column 1 and cfop1 in column 2. So parameter 1
        // (cfop1) reads column 2 and parameter 2 (cfop5) reads column 1. Column 13 feeds the id, as
        // an integer, to the where clause. Keep this in step with both the query and the column order
        // in carregar.
        int[] colunas = {2, 1, 4, 3, 6, 5, 8, 7, 10, 9, 12, 11};
        try
        {
            // Reuses the connection that produced carregar's result set instead of opening a new
            // one, so carregar must have run its query through cx first.
            Connection con = cx.rs.getStatement().getConnection();
            for (int i = 0; i < linha; i++)
            {
                boolean x = (boolean) modelProduto.getValueAt(i, 0);
                // A checked box becomes "1" and an unchecked one "0"; only these two fixed strings
                // are placed into the SQL text.
                if (x) y = "1"; else y = "0";
                try (PreparedStatement ps = con.prepareStatement("update tbl_cfop set status = " + y + ", cfop1 = ?,"
                    + "cfop5 = ?,"
                    + "cfop2 = ?,"
                    + "cfop6 = ?,"
                    + "cfop3 = ?,"
                    + "cfop7 = ?,"
                    + "dev1 = ?,"
                    + "dev5 = ?,"
                    + "dev2 = ?,"
                    + "dev6 = ?,"
                    + "dev3 = ?,"
                    + "dev7 = ? where id_cfop = ?"))
                {
                    for (int p = 0; p < colunas.length; p++)
                    {
                        // A null cell is bound as SQL null, otherwise the cell's string value. For
                        // example, with p = 0 parameter 1 (cfop1) takes the text from grid column
                        // 2.
                        ps.setString(p + 1, Objects.toString(modelProduto.getValueAt(i, colunas[p]), null));
                    }
                    // Parameter 13 is the where-clause id, read from the hidden column.
                    ps.setInt(13, Integer.parseInt((String) modelProduto.getValueAt(i, 13)));
                    ps.executeUpdate();
                }
            }
        }
        catch(SQLException e)
        {
            JOptionPane.showMessageDialog(this, "Erro ao atualizar grupo de CFOP: " + e.getMessage());
            return;
        }
        JOptionPane.showMessageDialog(this, "Grupo de CFOP atualizado");
        fechar();
    }
    
    // Variables declaration - do not modify                     
    private JButton jButton1;
    private JLabel jLabel1;
    private JLabel jLabel2;
    private JScrollPane jScrollPane1;
    private JTable tabela;
    // End of variables declaration                   
    
}
