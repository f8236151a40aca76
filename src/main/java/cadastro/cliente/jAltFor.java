/*
 * An abstract Swing window that lists active or deleted suppliers from tbl_fornecedorpj in a
 * read-only table, lets the user narrow it with a text filter, and reacts to a double click in one
 * of two ways chosen at construction. It either opens a Fornecedor window to alter or delete the
 * row, or builds a FornecedorObjeto from the row and hands it to the subclass through
 * informarFornecedor. Every path that finishes with a supplier first calls fechar(), which closes
 * this window and re-enables the parent frame. Building an instance loads the table and shows the
 * window at once.
 */
package cadastro.cliente;

import cadastro.clientepf.model.FornecedorObjeto;

import conexao.ConexaoBD;

import core.model.TemaAplicacao;

import java.awt.Color;
import java.awt.Font;
import java.awt.Image;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.URL;
import java.sql.SQLException;
import java.util.regex.PatternSyntaxException;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.RowFilter;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;

public abstract class jAltFor extends javax.swing.JFrame {
    /**
     * Next model row to write while loading; after carregarTabela it equals the number of rows
     * read.
     */
    private int linha; //Linha atual ao preencher a tabela
	/**
	 * Supplier id last read from the selected row and passed to a Fornecedor window.
	 */
	private int id;
	/**
	 * Mirrors the checkbox: 0 lists active suppliers and makes atualizar() alter, 1 lists deleted
	 * ones and makes it call delCadastro.
	 */
	int deletado;
	/**
	 * SQL condition pasted into the query in carregarTabela; it must be set before the first load.
	 */
	private String f1; //Filtro de status da consulta
	private final JFrame grid;
    private DefaultTableModel model; //Tabela de modelagem
    /**
     * True makes a double click open the alter/delete window; false makes it return the clicked
     * row to the subclass.
     */
    private final boolean abrirJanelaAlteracao;
    
    public jAltFor(JFrame grid, boolean abrirJanelaAlteracao){
        // Components must exist before anything below touches jTabela, panel or the checkbox.
        initComponents();
        this.grid = grid;
        this.abrirJanelaAlteracao = abrirJanelaAlteracao;
        
        URL url = this.getClass().getResource("/imagens/icone da janela.png");
        Image iconeTitulo = Toolkit.getDefaultToolkit().getImage(url);
        setIconImage(iconeTitulo);
        
        //Evento de quando a janela fechar
        addWindowListener(new WindowAdapter(){
            // The close button is set to do nothing, so this is the only way it closes the window,
            // and it also re-enables the parent frame.
            public void windowClosing(WindowEvent e){        
                fechar();
            }
        });
        
        //DEFINIR DADOS
        f1 = "status = 1";
        
        // Column 0 (ID) is held between 100 and 110 pixels, columns 2 to 4 may shrink to zero, and
        // column 1 is left unbounded so it takes the remaining width.
        TableColumnModel colunaModelo = jTabela.getColumnModel();
            //PERSONALIZAR TABELA DEFININDO PONTOS IMPORTANTES   
            colunaModelo.getColumn(0).setMinWidth(100);//Definir largura minima
            colunaModelo.getColumn(0).setPreferredWidth(100);//Definir largura padrão
            colunaModelo.getColumn(0).setMaxWidth(110);//Definir largura maxima
            
            colunaModelo.getColumn(2).setMinWidth(0);//Definir largura minima
            colunaModelo.getColumn(2).setPreferredWidth(120);//Definir largura padrão
            colunaModelo.getColumn(2).setMaxWidth(200);//Definir largura maxima
            
            colunaModelo.getColumn(3).setMinWidth(0);//Definir largura minima
            colunaModelo.getColumn(3).setPreferredWidth(100);//Definir largura padrão
            colunaModelo.getColumn(3).setMaxWidth(200);//Definir largura maxima 
            
            colunaModelo.getColumn(4).setMinWidth(0);//Definir largura minima
            colunaModelo.getColumn(4).setPreferredWidth(100);//Definir largura padrão
            colunaModelo.getColumn(4).setMaxWidth(200);//Definir largura maxima  

            // The model must be stored before carregarTabela, because limparTabela reads it.
            model = (DefaultTableModel) jTabela.getModel();
            
            carregarTabela();
    
            setLocationRelativeTo(grid);
        // Runs after loading so the theme colour replaces the black background set in
        // initComponents.
        tema();
        setVisible(true);
    }
    
    //CODIGO DE PASSAR DADOS
    public abstract void informarFornecedor(FornecedorObjeto fornecedor);
    
    /**
     * Disposes this window and gives the parent frame back its enabled state and focus; the
     * callbacks call it before informarFornecedor so the window is already gone when the subclass
     * gets the supplier.
     */
    private void fechar(){
        dispose();
        
        grid.setEnabled(true);
        grid.requestFocus();
    }
    
    public void dispose(){
        super.dispose();
    }
    
    /**
     * Applies the shared theme colour to the panel and to the checkbox so the checkbox does not
     * keep its default background.
     */
    private void tema(){
        panel.setBackground(TemaAplicacao.corInterno);
        
        jCheckBoxDeletado.setBackground(TemaAplicacao.corInterno);
    }

    @SuppressWarnings("unchecked")
    private void initComponents() {

        jPopupMenu1 = new JPopupMenu();
        jMenuItem1 = new JMenuItem();
        panel = new JPanel();
        txItens = new JLabel();
        txNome = new JTextField();
        jCheckBoxDeletado = new JCheckBox();
        jLabel1 = new JLabel();
        jScrollPane1 = new JScrollPane();
        jTabela = new JTable();
        btAddFornecedor = new JButton();

        // The popup item runs the same alter/delete flow as a double click when
        // abrirJanelaAlteracao is true.
        jMenuItem1.setText("Atualizar");
        jMenuItem1.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jMenuItem1ActionPerformed(evt);
            }
        });
        jPopupMenu1.add(jMenuItem1);

        // Closing is handled by the window listener registered in the constructor, which goes
        // through fechar().
        setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
        setTitle("Alterar Cadastro Fornecedor");
        setLocation(new Point(200, 200));

        panel.setBackground(new Color(0, 0, 0));
        panel.setForeground(new Color(255, 255, 255));

        txItens.setText("0 Itens");

        txNome.addKeyListener(new KeyAdapter() {
            public void keyReleased(KeyEvent evt) {
                txNomeKeyReleased(evt);
            }
        });

        jCheckBoxDeletado.setText("Fornecedor Deletados");
        jCheckBoxDeletado.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jCheckBoxDeletadoActionPerformed(evt);
            }
        });

        jLabel1.setFont(new Font("Tahoma", 1, 11)); // NOI18N
        jLabel1.setText("Pesquisar");

        // This header-click sorter is replaced by a new one on the first key released in the
        // search field.
        jTabela.setAutoCreateRowSorter(true);
        jTabela.setModel(new DefaultTableModel(
            new Object [][] {

            },
            new String [] {
                "ID", "Nome / Fantasia", "CNPJ", "Telefone1", "Telefone2"
            }
        ) {
            // All five columns are read-only; the index is the model column, so a sixth column
            // would need an extra entry here.
            boolean[] canEdit = new boolean [] {
                false, false, false, false, false
            };

            public boolean isCellEditable(int rowIndex, int columnIndex) {
                return canEdit [columnIndex];
            }
        });
        jTabela.setComponentPopupMenu(jPopupMenu1);
        jTabela.addMouseListener(new MouseAdapter() {
            public void mousePressed(MouseEvent evt) {
                jTabelaMousePressed(evt);
            }
            public void mouseClicked(MouseEvent evt) {
                jTabelaMouseClicked(evt);
            }
        });
        jScrollPane1.setViewportView(jTabela);

        btAddFornecedor.setText("Cadastrar Novo Fornecedor");
        btAddFornecedor.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btAddFornecedorActionPerformed(evt);
            }
        });

        GroupLayout panelLayout = new GroupLayout(panel);
        panel.setLayout(panelLayout);
        panelLayout.setHorizontalGroup(panelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(GroupLayout.Alignment.TRAILING, panelLayout.createSequentialGroup()
                .addContainerGap(878, Short.MAX_VALUE)
                .addComponent(btAddFornecedor)
                .addContainerGap())
            .addGroup(panelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(panelLayout.createSequentialGroup()
                    .addContainerGap()
                    .addGroup(panelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 1245, Short.MAX_VALUE)
                        .addGroup(panelLayout.createSequentialGroup()
                            .addGroup(panelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                .addComponent(jLabel1)
                                .addGroup(panelLayout.createSequentialGroup()
                                    .addComponent(txNome, GroupLayout.PREFERRED_SIZE, 300, GroupLayout.PREFERRED_SIZE)
                                    .addGap(18, 18, 18)
                                    .addComponent(jCheckBoxDeletado))
                                .addComponent(txItens))
                            .addGap(0, 0, Short.MAX_VALUE)))
                    .addContainerGap()))
        );
        panelLayout.setVerticalGroup(panelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(panelLayout.createSequentialGroup()
                .addGap(27, 27, 27)
                .addComponent(btAddFornecedor)
                .addGap(0, 450, Short.MAX_VALUE))
            .addGroup(panelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(panelLayout.createSequentialGroup()
                    .addContainerGap()
                    .addComponent(jLabel1)
                    .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                    .addGroup(panelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                        .addComponent(txNome, GroupLayout.PREFERRED_SIZE, -1, GroupLayout.PREFERRED_SIZE)
                        .addComponent(jCheckBoxDeletado))
                    .addGap(16, 16, 16)
                    .addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 407, Short.MAX_VALUE)
                    .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                    .addComponent(txItens)
                    .addContainerGap()))
        );

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addGap(0, 0, 0)
                .addComponent(panel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addGap(0, 0, 0))
        );
        layout.setVerticalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addGap(0, 0, 0)
                .addComponent(panel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addGap(0, 0, 0))
        );

        pack();
    }

    /**
     * A new sorter is built on every key release, which also drops any header sort chosen before.
     * The typed text is upper-cased and stripped of "/", "." and "-", then used as a regex
     * searched in every column, so "12.345/0001-" becomes "123450001" and matches any cell
     * containing those digits in a row. The match is case-sensitive, so lower-case names only
     * match if no lower-case letter is typed.
     */
    private void txNomeKeyReleased(KeyEvent evt) {                                   
        DefaultTableModel tabela_clientes = (DefaultTableModel)jTabela.getModel();
        TableRowSorter<TableModel> sorter = new TableRowSorter<>(tabela_clientes);
        jTabela.setRowSorter(sorter);
        // Sistema de pesquisa (filtro)
        String text = txNome.getText().toUpperCase().replace("/", "").replace(".", "").replace("-", "");
        if (text.length() == 0) {
            sorter.setRowFilter(null);
        } else {
            try {
                sorter.setRowFilter(RowFilter.regexFilter(text));
            } catch (PatternSyntaxException pse) {
                System.err.println("Erro");
            }
        }
        
        // The view row count, so this reflects the filter, unlike the count written by
        // carregarTabela.
        txItens.setText(jTabela.getRowCount() + " Itens");
    }                                  

    private void jTabelaMouseClicked(MouseEvent evt) {                                     
//        codigo de alterar cadastro
        if(evt.getButton() == MouseEvent.BUTTON1 && evt.getClickCount() == 2 && !evt.isConsumed()){
            if(abrirJanelaAlteracao){
                atualizar();
            } else{
                evt.consume();
            
                // The selected row is a view index, which differs from the model index once the
                // table is sorted or filtered.
                int linhaSelecionada = jTabela.convertRowIndexToModel(jTabela.getSelectedRow());

                FornecedorObjeto fornecedor = new FornecedorObjeto();
                fornecedor.setId(Integer.parseInt(model.getValueAt(linhaSelecionada, 0).toString()));
                fornecedor.setRazaoSocial(model.getValueAt(linhaSelecionada, 1).toString());
                // String concatenation turns a null cell into the text "null" instead of throwing.
                fornecedor.setCnpj("" +model.getValueAt(linhaSelecionada, 2));
                fornecedor.setTel1("" +model.getValueAt(linhaSelecionada, 3));
                fornecedor.setTel2("" +model.getValueAt(linhaSelecionada, 4));

                // Closing comes before the hand-off so the parent frame is enabled again when the
                // subclass receives the supplier.
                fechar();
                informarFornecedor(fornecedor);
            }
        }
    }                                    

    /**
     * Reads the ID from the selected view row and opens a Fornecedor window owned by the parent
     * frame: altCadastro for active suppliers, delCadastro when the deleted list is shown. The
     * window is only disposed here and the parent stays disabled; fechar() in the callback
     * re-enables it once a supplier comes back. The callback fills id, name, CNPJ and first phone
     * only.
     */
    private void atualizar(){
        id = Integer.valueOf(String.valueOf(jTabela.getValueAt(jTabela.getSelectedRow(),0)));
        if(deletado == 0){ 
            Fornecedor fornec = new Fornecedor(grid) {
                @Override
                public void retornoCliente(String nome, String obs, int idClientePF, String cpf, String enderecoCliente, String email, String telefone, boolean clienteAtacado) {
                    FornecedorObjeto fornecedor = new FornecedorObjeto();
                    fornecedor.setId(idClientePF);
                    fornecedor.setRazaoSocial(nome);
                    fornecedor.setCnpj(cpf);
                    fornecedor.setTel1(telefone);

                    jAltFor.this.fechar();
                    jAltFor.this.informarFornecedor(fornecedor);
                }
            };
            fornec.altCadastro(id);
            dispose();
        }else if(deletado == 1){
            Fornecedor fornec = new Fornecedor(grid) {
                @Override
                public void retornoCliente(String nome, String obs, int idClientePF, String cpf, String enderecoCliente, String email, String telefone, boolean clienteAtacado) {
                    FornecedorObjeto fornecedor = new FornecedorObjeto();
                    fornecedor.setId(idClientePF);
                    fornecedor.setRazaoSocial(nome);
                    fornecedor.setCnpj(cpf);
                    fornecedor.setTel1(telefone);

                    jAltFor.this.fechar();
                    jAltFor.this.informarFornecedor(fornecedor);
                }
            };
            fornec.delCadastro(id);
            dispose();
        }    
    }
    /**
     * Keeps deletado and f1 in step and reloads, so the list and the action of atualizar() always
     * match the checkbox.
     */
    private void jCheckBoxDeletadoActionPerformed(ActionEvent evt) {                                                  
        if(jCheckBoxDeletado.isSelected()){
            deletado = 1;
            f1 = "status = 0";
            carregarTabela();
        } else{
            f1 = "status = 1";
            deletado = 0;
            carregarTabela();
        }
    }                                                 

    /**
     * Selects the cell under the pointer on any button press, so a right-click popup acts on the
     * row under the cursor; a press outside the rows gives -1 and leaves the selection as it was.
     */
    private void jTabelaMousePressed(MouseEvent evt) {                                     
                                                
        int col = jTabela.columnAtPoint(evt.getPoint());
        int row = jTabela.rowAtPoint(evt.getPoint());
        
        if (col != -1 && row != -1) {
          jTabela.setColumnSelectionInterval(col, col);
          jTabela.setRowSelectionInterval(row, row);
        }
    }                                    

    private void jMenuItem1ActionPerformed(ActionEvent evt) {                                           
        atualizar();
    }                                          

    /**
     * Disables this window while a new Fornecedor window owned by it is open. Saving there closes
     * this window and returns the new supplier to the subclass, but tel2 is left unset.
     */
    private void btAddFornecedorActionPerformed(ActionEvent evt) {                                                
        setEnabled(false);
        
        new Fornecedor(this){
            @Override
            public void retornoCliente(String nome, String obs, int idClientePF, String cpf, String enderecoCliente, String email, String telefone, boolean clienteAtacado) {
                
                FornecedorObjeto fornecedor = new FornecedorObjeto();
                fornecedor.setId(idClientePF);
                fornecedor.setRazaoSocial(nome);
                fornecedor.setCnpj(cpf);
                fornecedor.setTel1(telefone);
                
                jAltFor.this.fechar();
                jAltFor.this.informarFornecedor(fornecedor);
            }
        };
    }                                               



    //Variaveis declaration - do not modify                     
    private JButton btAddFornecedor;
    private JCheckBox jCheckBoxDeletado;
    private JLabel jLabel1;
    private JMenuItem jMenuItem1;
    private JPopupMenu jPopupMenu1;
    private JScrollPane jScrollPane1;
    private JTable jTabela;
    private JPanel panel;
    private JLabel txItens;
    private JTextField txNome;
    // End of variables declaration                   
    
    //Função para limpar os dados da tabela
    public void limparTabela(){  
        // Resetting linha makes the next load write from model row 0.
        linha = 0;
        if(model.getRowCount()>0){
		// Removes row 0 once per existing row, so with 3 rows it removes index 0 three times and
		// leaves the model empty.
		for(int i = model.getRowCount();i>0;i--){
                //Limpa dados da linha
		   model.removeRow(0);
		}
	}     
    }
    
    /**
     * Clears the model, runs the query built from f1, and appends one row per result. An empty row
     * is added and then filled by setValueAt at index linha, which matches the new row only
     * because the model was just cleared and linha reset to 0. On an SQLException the rows read so
     * far stay in the table and the connection is still closed.
     */
    private void carregarTabela(){
        limparTabela();
        
        ConexaoBD cx = new ConexaoBD();
        //codigo sql para selecionar as informaçãos para a tabela
        cx.codSQL("select * from tbl_fornecedorpj where "+f1+" and id_fornecedorpj  <> 300000");
        //enquanto houver dados
        try{
            while(cx.rs.next()){
                String campo0 = cx.rs.getString("id_fornecedorpj"); //Referenciando o valor a um string
                String campo1 = cx.rs.getString("fantasia"); //Lendo valores do db
                String campo2 = cx.rs.getString("cnpj");
                String campo3 = cx.rs.getString("tel1");
                String campo4 = cx.rs.getString("tel2");
                
                // DefaultTableModel pads the empty array to the five columns, so setValueAt below
                // has cells to write.
                Object[] obj = new Object[0]; //cria um vetor de objetos
                model.addRow(obj); //adiciona linha de objetos
                
                model.setValueAt(campo0, linha, 0); //setar valor da linha da tabela
                model.setValueAt(campo1, linha, 1);
                model.setValueAt(campo2, linha, 2);
                model.setValueAt(campo3, linha, 3);
                model.setValueAt(campo4, linha, 4);

                linha++; //altera linha da tabela
            }
        }catch(SQLException ex){
            System.err.println(ex); //caso aconteça algum erro 
        }
        cx.closeConexao();
        // Shows the number of rows loaded, which can differ from the visible rows while a search
        // filter is still set on the sorter.
        txItens.setText(linha+" Itens");
    }
}
