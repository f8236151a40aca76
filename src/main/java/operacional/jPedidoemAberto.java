/*
 * Shows a window listing orders with status 2 from tbl_pedido, newest first, up to a row limit the
 * user can raise with F1. From the popup menu or by double-click/Enter, an order can be opened
 * into the PDV through the callback, deleted alone or all together (each reversal goes through
 * MetodosEstornoPDV inside a manual-commit transaction), printed, e-mailed, or reprinted from the
 * xml stored for it. The two text fields filter the table with regex row filters on the
 * order/comanda columns or the client column. Every route that closes the window (close button,
 * Esc, opening an order, deleting all) disposes it, re-enables and focuses the parent frame and
 * calls setGo(false) on the callback.
 */
package operacional;

import ajuste.email.service.EnviarEmailOrcamentoService;

import norvotor.ui.metodos.FormatGeral;

import conexao.ConexaoBD;

import core.model.SegmentoRegra;
import core.model.SessaoAplicacao;
import core.model.TemaAplicacao;
import core.permissao.ParametrosImpressora;
import core.permissao.Permissao;

import impressao.pdv.ImprimindoOrcamento;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.net.URL;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;
import javax.swing.RowFilter;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;

import operacional.entrega.service.CancelamentoPedidoEntrega;

/**
 * The parent frame is only re-enabled here, never disabled, and deleting a single order keeps this
 * window open and reloads its list.
 */
public class jPedidoemAberto  extends javax.swing.JFrame {

   
    /**
     * Reference to this frame, used inside the Esc action in atalho, where "this" would be the
     * anonymous AbstractAction; it is set before atalho runs.
     */
    private final jPedidoemAberto jPedidoemAberto; 
    /**
     * Backing model of tabela; carregarTabela, limparColuna and xdelet work on model indices,
     * while methods that read the selection use tabela view indices, which differ once a filter is
     * active.
     */
    private final DefaultTableModel model;
    private final JFrame grid;
    /**
     * Row limit appended as LIMIT to the listing query; starts at 250 and is replaced through
     * mais.
     */
    private int quantidade;
    /**
     * Callback into the PDV screen: reset clears it, setInformações loads an order into it,
     * setGo(false) is called on every close path.
     */
    private final PdvOperacionalCallback funcaoPDV;
        

    /**
     * Creates new form jPedidoemAberto
     */
    public jPedidoemAberto(final JFrame grid, final PdvOperacionalCallback funcaoPDV) {
        this.grid = grid;
        this.funcaoPDV = funcaoPDV;
        
        
        
        // Must run first: it creates tabela and the other components used below, and its generated
        // title is overwritten just after.
        initComponents(); 
        // The title and the visibility of the Comanda column (set further down) both depend on
        // whether the current business segment uses comandas.
        if(usaComanda()){
            setTitle("Comandas pendentes de faturamento");
        }else{
            setTitle("Pedidos pendentes de faturamento");
        }
        // Set before carregarTabela runs, so the first load uses LIMIT 250.
        quantidade = 250;
        jPedidoemAberto = this;
        
        tema();
         
        atalho();
        // Needed because initComponents sets DO_NOTHING_ON_CLOSE; without this listener the close
        // button would do nothing and the parent would stay disabled.
        this.addWindowListener(new java.awt.event.WindowAdapter() {
            @Override
            public void windowClosing(java.awt.event.WindowEvent e) {
                fechar();                
            }
        });
        
        
       URL url = this.getClass().getResource("/imagens/icone da janela.png");
       Image iconeTitulo = Toolkit.getDefaultToolkit().getImage(url);
       this.setIconImage(iconeTitulo);
       this.setLocationRelativeTo(grid); 
        
       // The cast holds because initComponents installs an anonymous DefaultTableModel subclass on
       // tabela.
       model = (DefaultTableModel) tabela.getModel();
       carregarTabela(); 
       // Second call registers the same two keys and action names again, replacing the entries
       // made at the earlier call.
       atalho();
       // Column 0 is the order number, 1 Comanda, 2 Data, 3 Valor, 5 CPF/CNPJ; column 4 (Cliente)
       // gets no limits, so it takes the width left over.
       TableColumnModel colunaModelo = tabela.getColumnModel();
       colunaModelo.getColumn(0).setMinWidth(5);
       colunaModelo.getColumn(0).setPreferredWidth(130);
       colunaModelo.getColumn(0).setMaxWidth(150);
       
       // With no comandas, min, preferred and max width 0 hide the Comanda column while keeping it
       // in the model, so the number filter can still include it.
       if(! usaComanda()){
           colunaModelo.getColumn(1).setMinWidth(0);
           colunaModelo.getColumn(1).setPreferredWidth(0);
           colunaModelo.getColumn(1).setMaxWidth(0);
       }else{
            colunaModelo.getColumn(1).setMinWidth(5);
           colunaModelo.getColumn(1).setPreferredWidth(50);
           colunaModelo.getColumn(1).setMaxWidth(150);
       }
       
       
       
       colunaModelo.getColumn(2).setMinWidth(100);
       colunaModelo.getColumn(2).setPreferredWidth(120);
       colunaModelo.getColumn(2).setMaxWidth(150);
       
       colunaModelo.getColumn(3).setMinWidth(10);
       colunaModelo.getColumn(3).setPreferredWidth(120);
       colunaModelo.getColumn(3).setMaxWidth(150);
       
       
       colunaModelo.getColumn(5).setMinWidth(10);
       colunaModelo.getColumn(5).setPreferredWidth(150);
       colunaModelo.getColumn(5).setMaxWidth(170);
       
    }
    
    /**
     * Decided from OperacionalContext.tipoRamoAtividade each time it is called, not cached.
     */
    private boolean usaComanda(){
        return SegmentoRegra.usaComanda(OperacionalContext.tipoRamoAtividade);
    }
    
    private void tema(){
        jPanel1.setBackground(TemaAplicacao.corInternoFrente);
        label2.setBackground(TemaAplicacao.corInternoFrente);
         
    }
    /**
     * Shared close path: disposing this frame alone would leave the parent disabled and the PDV
     * callback still flagged.
     */
    private void fechar(){
       this.dispose();
       this.grid.setEnabled(true);
       this.grid.requestFocus();  
       this.funcaoPDV.setGo(false);
    }
    /**
     * Both keys use WHEN_IN_FOCUSED_WINDOW, so they fire whichever component inside this window
     * has focus, including the text fields.
     */
    private void atalho(){        
        this.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).
        put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "evento1");
            this.getRootPane().getActionMap().put("evento1", new AbstractAction(){
                @Override
                public void actionPerformed(ActionEvent e) {
                   // Same steps as fechar, written out inline; jPedidoemAberto is the outer frame.
                   jPedidoemAberto.dispose();
                   grid.setEnabled(true);
                   grid.requestFocus();
                   funcaoPDV.setGo(false);
                }
            } );
             this.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).
            put(KeyStroke.getKeyStroke(KeyEvent.VK_F1, 0), "evento2");
            this.getRootPane().getActionMap().put("evento2", new AbstractAction(){
                @Override
                public void actionPerformed(ActionEvent e) {
                  // F1 asks for a new row limit and reloads the list.
                  mais();
                }
            } );  
        
    }
    /**
     * Reached through the "Abrir PDF" menu item; the ImprimindoOrcamento instance is not kept, so
     * its constructor, given the flag true, does all the work.
     */
    private void imprimirSegVia(){
       try {
           ConexaoBD cx = new ConexaoBD();            
           String xml = "";             
           // The connection is closed when the block ends, after the printing object has been
           // built from the already-read xml string.
           try (Connection conn = cx.conexao_2) {
               xml = trazerXML(conn);
               ImprimindoOrcamento imp = new ImprimindoOrcamento(xml, true);         
           }
                           
            
      
        } catch (Exception ex){
          JOptionPane.showMessageDialog(this, ex.getMessage());  
       }     
    
     }
    /**
     * Opens the selected order in the PDV and closes this window; with no row selected,
     * getValueAt(-1, 0) throws and only the error message is shown.
     */
    private void abrir(){       
        try {
            try (ConexaoBD cx = new ConexaoBD()) {
                // Column 0 of the selected view row holds the id_pedido as text, so a filtered
                // table still yields the right order.
                int idPedido = Integer.valueOf(tabela.getValueAt(tabela.getSelectedRow(), 0).toString());

                
                    
                 // The callback is reset before loading, and the connection passed in is closed
                 // when this try block ends, so setInformações must finish using it within the
                 // call.
                 funcaoPDV.reset();
                 funcaoPDV.setInformações(idPedido, cx.conexao_2);                                        
                 this.dispose();
                 this.grid.setEnabled(true);
                 this.grid.requestFocus(); 
                 this.funcaoPDV.setGo(false);
                }                 
        } catch (Exception ex) {
            JOptionPane.showMessageDialog(this, ex.getMessage());
        }
        
        
   }
    /**
     * Reverses every order loaded in the model, including rows hidden by a filter, in one
     * transaction; idResponsabel is the employee who authorized it, while the session employee is
     * passed as the operator.
     */
    private void xdelet(int idResponsabel){
      try(Connection conn = new ConexaoBD().conexao_2) {
          // With auto-commit off, an exception in any reversal skips the commit below, so nothing
          // done in this loop is committed here.
          conn.setAutoCommit(false);
          MetodosEstornoPDV metodo = new MetodosEstornoPDV();
            
          int x = model.getRowCount();
          for(int i=0;i<x;i++){  
              // Each row's column 0 is parsed as the order id; a non-numeric value throws and
              // stops the loop before the commit.
              metodo.estornarProdutosAberto(conn,Integer.valueOf(model.getValueAt(i, 0).toString()), Integer.valueOf(SessaoAplicacao.idFuncionario), idResponsabel);
          }
          
          conn.commit();
          // After commit the window closes and the PDV is reset; fechar runs first, so the reset
          // happens after the parent has been re-enabled.
          this.fechar();
          this.funcaoPDV.reset();
              
      } catch (Exception ex){
          JOptionPane.showMessageDialog(this, ex.getMessage());
      }  
    }
    /**
     * Guarded by two confirmations: showConfirmDialog returns 0 only for the Yes option, then the
     * user must type the phrase.
     */
    private void deletarTodosPedido(){
       int ok = JOptionPane.showConfirmDialog(this,"Certeza que deseja deletar todos registros?\nAs entregas vinculadas também serão canceladas. Pedidos com mercadoria entregue não podem ser cancelados.");
       if(0 == ok){
           
           // Cancelling the input dialog returns null, which is turned into an empty string so the
           // comparison below fails cleanly.
           String x = JOptionPane.showInputDialog(this,"Para confirmar o comando escreva \"DELETAR TUDO\".");
           if(x==null)
               x="";
           // Trimmed and upper-cased before comparing, so " deletar tudo " is accepted while
           // "DELETAR" alone is not.
           if(x.trim().toUpperCase().equals("DELETAR TUDO")){
               
               
                // A user with permission authorizes with their own id; otherwise this window is
                // disabled and loginESenha (with code 45) asks someone else, whose id goes to
                // xdelet.
                if(Permissao.isPermDeletarPedidoAbertoPDV()){
                  xdelet(Integer.valueOf(SessaoAplicacao.idFuncionario));  
                }else{
                  this.setEnabled(false);
                  new loginESenha(this, SessaoAplicacao.idFuncionario, 45) {
                      @Override
                      public void autorizado(String idResponsavel, String id) {
                            xdelet(Integer.valueOf(idResponsavel));
                      }            
                      @Override
                      public void cancelar() {
                      
                      }
                  };
                }
           }else{
             JOptionPane.showMessageDialog(this, "ERRO, palavra de confirmação não informada.");
           }
           
          
       }
    }
    /**
     * Deletes the selected order after a confirmation text built by CancelamentoPedidoEntrega for
     * that order; if there is no selection or building the text fails, the error is shown and
     * nothing is deleted.
     */
    private void deleteUmaLinha(){  
        
        
        String mensagem;
        
        
        try{
            int idPedido = Integer.parseInt(tabela.getValueAt(tabela.getSelectedRow(), 0).toString());
            mensagem = CancelamentoPedidoEntrega.mensagemConfirmacao(idPedido);
        } catch(Exception e){
            JOptionPane.showMessageDialog(this, e.getMessage());
            return;
       }
       // Only the Yes answer (0) goes on; No, Cancel or closing the dialog stop here.
       int ok = JOptionPane.showConfirmDialog(this, mensagem);
       if(0 == ok){
            // Same authorization scheme as deletarTodosPedido: own permission, or a second login
            // whose responsible id is passed on.
            if(Permissao.isPermDeletarPedidoAbertoPDV()){
              deletar(SessaoAplicacao.idFuncionario); 
            }else{
                this.setEnabled(false);
               new loginESenha(this, SessaoAplicacao.idFuncionario, 45) {
                   @Override
                   public void autorizado(String idResponsavel, String id) {
                       deletar(idResponsavel);
                   }            
                   @Override
                   public void cancelar() {
                   
                   }
               };    
            }
       }      
       
    }
    /**
     * Reverses one order in its own transaction, then reloads the list and resets the PDV, keeping
     * the window open; the order is read from the row selected at the time this runs, which after
     * a login dialog may differ from when the menu was used.
     */
    private void deletar(String responsavel){
        try (Connection conn = new ConexaoBD().conexao_2) {
        conn.setAutoCommit(false);
        MetodosEstornoPDV metodo = new MetodosEstornoPDV();
        // The session employee is the operator and responsavel is the authorizer; when the user
        // has permission both are the same id.
        metodo.estornarProdutosAberto(conn,Integer.valueOf(tabela.getValueAt(tabela.getSelectedRow(), 0).toString()), Integer.valueOf(SessaoAplicacao.idFuncionario), Integer.valueOf(responsavel));
        conn.commit();
        // Reloading clears and refills the model, so the deleted order disappears if the query no
        // longer returns it.
        this.carregarTabela();
        this.funcaoPDV.reset();
        }catch(Exception e){
             JOptionPane.showMessageDialog(this, e.getMessage());   
        }
       
    
   }
    
    /**
     * Reads the stored xml of the selected order; returns an empty string when no row matches the
     * id, and throws when no row is selected.
     */
    private String trazerXML(Connection conn) throws SQLException{
         
            int idOrçamento = Integer.valueOf(tabela.getValueAt(tabela.getSelectedRow(), 0).toString());
            String xml = "";
            PreparedStatement ps = conn.prepareStatement("select xml from tbl_pedido where id_pedido = ?");
            ps.setInt(1, idOrçamento);
            ResultSet rs = ps.executeQuery();
             
            if(rs.next()){
                xml = rs.getString("xml");
            }
            
            
            return xml;             
          
    }
    
    /**
     * Prints the selected order from its stored xml; ParametrosImpressora.isRapida1 picks between
     * the constructor taking only the xml and the one taking this frame and the label "PEDIDO".
     */
    private void imprimirCupom(){
      
       try {
           ConexaoBD cx = new ConexaoBD(); 

           String xml = "";

           try (Connection conn = cx.conexao_2) {
               xml = trazerXML(conn);
               if(ParametrosImpressora.isRapida1()){
                   ImprimindoOrcamento imp = new ImprimindoOrcamento(xml);
               }else{
                   ImprimindoOrcamento imp = new ImprimindoOrcamento(this, xml, "PEDIDO");
               }    
           }
        } catch (Exception ex){
          JOptionPane.showMessageDialog(this, ex.getMessage());  
       }   
    }
    /**
     * Builds the document with the flag false, then asks for a recipient and hands the address and
     * the name Orcamento.pdf to EnviarEmailOrcamentoService.
     */
    private void enviarEmail(){
        
        try {
            ConexaoBD cx = new ConexaoBD();            

            String xml = "";

            try (Connection conn = cx.conexao_2) {
                xml = trazerXML(conn);
                ImprimindoOrcamento imp = new ImprimindoOrcamento(xml, false);

                String email = "";
                String nomeCliente = "";
                String cliente = "";

                if(nomeCliente!=null)
                    cliente = nomeCliente;
                email = JOptionPane.showInputDialog(this, "E-mail do destinatário "+cliente, email.toLowerCase().trim());
                // Cancelling the dialog gives null and nothing is sent or reported.
                if(email!= null){
                    if(email.length()>5){
                        EnviarEmailOrcamentoService a = new EnviarEmailOrcamentoService(email,"Orcamento.pdf");
                        // The success message appears whenever the service constructor returns
                        // without throwing.
                        JOptionPane.showMessageDialog(this, "E-mail enviado com sucesso");
                    } else {
                        JOptionPane.showMessageDialog(this, "E-mail não enviado");
                    }    
                }     

                   }
        } catch (Exception ex){
          JOptionPane.showMessageDialog(this, ex.getMessage());  
       }     
    }
     /**
      * Removes index 0 as many times as there were rows at the start, so the shifting indices
      * after each removal never matter.
      */
     private void limparColuna(){
       int linha = model.getRowCount();
       for(int i=0;i<linha;i++){
           model.removeRow(0);
       }      
   }
   /**
    * Refills the table with orders of status 2, newest datahora first, up to quantidade rows; any
    * failure, including a connection error, is shown in a message.
    */
   private void carregarTabela(){
       try (Connection conn = new ConexaoBD().conexao_2) {           
          // Emptying first keeps the running index linha equal to the model row just added.
          limparColuna();
          int linha = 0;

          // Client is the PF nome when id_clientepf is positive, else the PJ fantasia when
          // id_clientepj is positive, else empty; the document column follows the same rule with
          // cpf or cnpj.
          PreparedStatement ps = conn.prepareStatement("select id_pedido, mesa,TO_CHAR(datahora, 'DD/MM/YYYY HH24:MI') as datahora ,valorliq ,(case when id_clientepf> 0  then (select nome from tbl_clientepf where id_clientepf = tbl_pedido.id_clientepf) when id_clientepj> 0  then (select fantasia from tbl_clientepj where id_clientepj = tbl_pedido.id_clientepj) else '' end) as cliente,(case when id_clientepf> 0  then (select cpf from tbl_clientepf where id_clientepf = tbl_pedido.id_clientepf) when id_clientepj> 0  then (select cnpj from tbl_clientepj where id_clientepj = tbl_pedido.id_clientepj) else '' end) as cpf  from tbl_pedido where status = 2 order by tbl_pedido.datahora desc  LIMIT "+this.quantidade);
          

          ResultSet rs = ps.executeQuery();          
          while(rs.next()){
              // An empty array still adds a full row, since DefaultTableModel pads it to the
              // column count with nulls; the cells are then set one by one.
              Object[] obj = {};
              model.addRow(obj);
              model.setValueAt(rs.getString("id_pedido"), linha, 0);
              model.setValueAt(rs.getString("mesa"), linha, 1);
              model.setValueAt(rs.getString("datahora"), linha, 2); 
              // valorliq is read as BigDecimal and shown with the money format from FormatGeral
              // rather than as raw text.
              model.setValueAt(FormatGeral.formatDinheiro().format(rs.getBigDecimal("valorliq")), linha, 3);
              model.setValueAt(rs.getString("cliente"), linha, 4);
              model.setValueAt(rs.getString("cpf"), linha, 5);
              linha++;
          }
          // Replaces the generated "0 Pedidos em aberto" text with the count actually loaded, e.g.
          // "250 registros" when the limit is reached.
          jLabel3.setText(linha+" registros");          
      } catch(Exception e){
            JOptionPane.showMessageDialog(this,e.getMessage());
       }
   }
   /**
    * Typing 1000 reloads with LIMIT 1000; cancelling (null) or non-numeric text makes
    * Integer.valueOf throw, which is swallowed, leaving the old limit and the table as they were.
    */
   private void mais(){
      String quant =JOptionPane.showInputDialog(this,"Informe a quantidade de registros.");
        try{
            this.quantidade = Integer.valueOf(quant);            
            this.carregarTabela();
        }catch(Exception e){
       }
    }
   
   /**
    * Installs a new sorter on every key release and filters on columns 0 and 1, so the text can
    * match an order number or a comanda.
    */
   private void pesquisarNumeroPedido(java.awt.event.KeyEvent evt){ 
       DefaultTableModel tabela_clientes = (DefaultTableModel) tabela.getModel();
       TableRowSorter<TableModel> sorter = new TableRowSorter<>(tabela_clientes);
       tabela.setRowSorter(sorter);
       // Upper-casing does not change digits; the regex is matched with find, so "12" keeps both
       // "312" and "1205".
       String text = txNumeroPedido.getText().toUpperCase();
       // se filter vazio
       if (text.length() == 0){
           sorter.setRowFilter(null);
       } else {
           try{      
               // Text that is not a valid regex, such as "(", only prints to stderr and leaves the
               // new sorter unfiltered, so all rows show.
               sorter.setRowFilter(RowFilter.regexFilter(text,0,1));
           
           }catch (java.util.regex.PatternSyntaxException pse){
               System.err.println("Erro");
           }
       }
       // Enter moves focus to the table so Enter there can open the first selected order.
       if(evt.getKeyCode() == KeyEvent.VK_ENTER){
           tabela.requestFocus();
       }    
   }
   
    
    

    
    
   
    /**
     * This method is called from within the constructor to
     * initialize the form.
     * WARNING: Do NOT modify this code. The content of this method is
     * always regenerated by the Form Editor.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        jPopupMenu1 = new javax.swing.JPopupMenu();
        jMenuItemAbrir = new javax.swing.JMenuItem();
        jMenuItemDeletar = new javax.swing.JMenuItem();
        jMenuItemDeletarTodos = new javax.swing.JMenuItem();
        jMenuItemImprimir = new javax.swing.JMenuItem();
        jMenuItemEmail = new javax.swing.JMenuItem();
        jMenuItemPDF = new javax.swing.JMenuItem();
        jPanel1 = new javax.swing.JPanel();
        jScrollPane1 = new javax.swing.JScrollPane();
        tabela = new javax.swing.JTable();
        jLabel1 = new javax.swing.JLabel();
        txNumeroPedido = new javax.swing.JTextField();
        jLabel3 = new javax.swing.JLabel();
        jLabel4 = new javax.swing.JLabel();
        txCliente = new javax.swing.JTextField();
        label2 = new java.awt.Label();

        jMenuItemAbrir.setText("Abrir");
        jMenuItemAbrir.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jMenuItemAbrirActionPerformed(evt);
            }
        });
        jPopupMenu1.add(jMenuItemAbrir);

        jMenuItemDeletar.setText("Deletar pedido");
        jMenuItemDeletar.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jMenuItemDeletarActionPerformed(evt);
            }
        });
        jPopupMenu1.add(jMenuItemDeletar);

        jMenuItemDeletarTodos.setText("Deletar todos pedidos");
        jMenuItemDeletarTodos.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jMenuItemDeletarTodosActionPerformed(evt);
            }
        });
        jPopupMenu1.add(jMenuItemDeletarTodos);

        jMenuItemImprimir.setText("Imprimir");
        jMenuItemImprimir.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jMenuItemImprimirActionPerformed(evt);
            }
        });
        jPopupMenu1.add(jMenuItemImprimir);

        jMenuItemEmail.setText("Enviar por email");
        jMenuItemEmail.setToolTipText("");
        jMenuItemEmail.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jMenuItemEmailActionPerformed(evt);
            }
        });
        jPopupMenu1.add(jMenuItemEmail);

        jMenuItemPDF.setText("Abrir PDF");
        jMenuItemPDF.setToolTipText("");
        jMenuItemPDF.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jMenuItemPDFActionPerformed(evt);
            }
        });
        jPopupMenu1.add(jMenuItemPDF);

        // The close button is handled only by the window listener added in the constructor.
        setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
        // Overwritten by the constructor with the comanda or pedido title.
        setTitle("Pedidos em aberto");
        setLocation(new java.awt.Point(250, 100));
        setResizable(false);
        addFocusListener(new java.awt.event.FocusAdapter() {
            public void focusLost(java.awt.event.FocusEvent evt) {
                formFocusLost(evt);
            }
        });
        getContentPane().setLayout(new javax.swing.OverlayLayout(getContentPane()));

        // All six cells are read-only; column order here is what the index-based code in this
        // class relies on.
        tabela.setModel(new javax.swing.table.DefaultTableModel(
            new Object [][] {

            },
            new String [] {
                "Número Pedido", "Comanda", "Data", "Valor", "Cliente", "CPF/CNPJ"
            }
        ) {
            boolean[] canEdit = new boolean [] {
                false, false, false, false, false, false
            };

            public boolean isCellEditable(int rowIndex, int columnIndex) {
                return canEdit [columnIndex];
            }
        });
        // The popup menu acts on the selected row, which tabelaMousePressed sets under the pointer
        // before the menu opens.
        tabela.setComponentPopupMenu(jPopupMenu1);
        tabela.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                tabelaMouseClicked(evt);
            }
            public void mousePressed(java.awt.event.MouseEvent evt) {
                tabelaMousePressed(evt);
            }
        });
        tabela.addKeyListener(new java.awt.event.KeyAdapter() {
            public void keyPressed(java.awt.event.KeyEvent evt) {
                tabelaKeyPressed(evt);
            }
        });
        jScrollPane1.setViewportView(tabela);

        jLabel1.setFont(new java.awt.Font("Tahoma", 1, 11)); // NOI18N
        jLabel1.setText("Número Pedido");

        txNumeroPedido.addKeyListener(new java.awt.event.KeyAdapter() {
            public void keyReleased(java.awt.event.KeyEvent evt) {
                txNumeroPedidoKeyReleased(evt);
            }
        });

        jLabel3.setFont(new java.awt.Font("Tahoma", 1, 11)); // NOI18N
        jLabel3.setText("0 Pedidos em aberto");

        jLabel4.setFont(new java.awt.Font("Tahoma", 1, 11)); // NOI18N
        jLabel4.setText("Cliente");

        txCliente.addKeyListener(new java.awt.event.KeyAdapter() {
            public void keyReleased(java.awt.event.KeyEvent evt) {
                txClienteKeyReleased(evt);
            }
        });

        label2.setFont(new java.awt.Font("Dialog", 1, 12)); // NOI18N
        label2.setForeground(new java.awt.Color(0, 0, 0));
        label2.setName(""); // NOI18N
        // Describes the F1 and Esc bindings made in atalho; the label itself has no click handler.
        label2.setText("<F1> Clique aqui para mais registros / <Esc> Sair");

        javax.swing.GroupLayout jPanel1Layout = new javax.swing.GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        jPanel1Layout.setHorizontalGroup(
            jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanel1Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(jPanel1Layout.createSequentialGroup()
                        .addComponent(jLabel1)
                        .addGap(18, 18, 18)
                        .addComponent(txNumeroPedido, javax.swing.GroupLayout.PREFERRED_SIZE, 98, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, 99, Short.MAX_VALUE)
                        .addComponent(jLabel4)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(txCliente, javax.swing.GroupLayout.PREFERRED_SIZE, 467, javax.swing.GroupLayout.PREFERRED_SIZE))
                    .addComponent(jScrollPane1)
                    .addGroup(jPanel1Layout.createSequentialGroup()
                        .addComponent(jLabel3)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addComponent(label2, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)))
                .addContainerGap())
        );
        jPanel1Layout.setVerticalGroup(
            jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanel1Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabel1)
                    .addComponent(txNumeroPedido, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(jLabel4)
                    .addComponent(txCliente, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jScrollPane1, javax.swing.GroupLayout.PREFERRED_SIZE, 304, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addGap(8, 8, 8)
                .addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING, false)
                    .addComponent(jLabel3, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(label2, javax.swing.GroupLayout.PREFERRED_SIZE, 0, Short.MAX_VALUE))
                .addContainerGap(17, Short.MAX_VALUE))
        );

        getContentPane().add(jPanel1);

        pack();
    }// </editor-fold>//GEN-END:initComponents

    /**
     * Opens on a left double-click; consuming the event keeps a second handler from opening it
     * again.
     */
    private void tabelaMouseClicked(java.awt.event.MouseEvent evt) {//GEN-FIRST:event_tabelaMouseClicked
        if (evt.getButton() == MouseEvent.BUTTON1) {
            if(evt.getClickCount() == 2) {
                if(!evt.isConsumed()) {
                    evt.consume();
                    this.abrir();
                }
            }
        } 
    }//GEN-LAST:event_tabelaMouseClicked

    /**
     * abrir reports its own errors; anything else thrown here is dropped.
     */
    private void tabelaKeyPressed(java.awt.event.KeyEvent evt) {//GEN-FIRST:event_tabelaKeyPressed
        try{
        if(evt.getKeyCode() == KeyEvent.VK_ENTER){ 
            this.abrir();
        }
        }catch(Exception e){
           
        }
    }//GEN-LAST:event_tabelaKeyPressed

    private void formFocusLost(java.awt.event.FocusEvent evt) {//GEN-FIRST:event_formFocusLost
        
    }//GEN-LAST:event_formFocusLost

    private void jMenuItemAbrirActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jMenuItemAbrirActionPerformed
        abrir();        
    }//GEN-LAST:event_jMenuItemAbrirActionPerformed

    private void txNumeroPedidoKeyReleased(java.awt.event.KeyEvent evt) {//GEN-FIRST:event_txNumeroPedidoKeyReleased
        pesquisarNumeroPedido(evt);
    }//GEN-LAST:event_txNumeroPedidoKeyReleased

    private void jMenuItemDeletarActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jMenuItemDeletarActionPerformed
        this.deleteUmaLinha();
    }//GEN-LAST:event_jMenuItemDeletarActionPerformed

    private void jMenuItemDeletarTodosActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jMenuItemDeletarTodosActionPerformed
        this.deletarTodosPedido();
    }//GEN-LAST:event_jMenuItemDeletarTodosActionPerformed

    /**
     * Selects the cell under the pointer on any button press, so a right-click makes the popup act
     * on that row instead of the previous selection.
     */
    private void tabelaMousePressed(java.awt.event.MouseEvent evt) {//GEN-FIRST:event_tabelaMousePressed
        int col = tabela.columnAtPoint(evt.getPoint());
        int row = tabela.rowAtPoint(evt.getPoint());
        if ((col != -1)&&(row != -1)) {
            tabela.setColumnSelectionInterval(col,col);
            tabela.setRowSelectionInterval(row,row);
        }
    }//GEN-LAST:event_tabelaMousePressed

    /**
     * Clears the number field, then a new sorter replaces any number filter with one on column 4
     * only.
     */
    private void txClienteKeyReleased(java.awt.event.KeyEvent evt) {//GEN-FIRST:event_txClienteKeyReleased
        txNumeroPedido.setText("");
        DefaultTableModel tabela_clientes = (DefaultTableModel) tabela.getModel();
        TableRowSorter<TableModel> sorter = new TableRowSorter<>(tabela_clientes);
        tabela.setRowSorter(sorter);
        // regexFilter is case-sensitive, so the upper-cased text only matches client names stored
        // in upper case.
        String text = txCliente.getText().toUpperCase();
        // se filter vazio
        if (text.length() == 0){
            sorter.setRowFilter(null);
        } else {
            try{      
                sorter.setRowFilter(RowFilter.regexFilter(text,4));

            }catch (java.util.regex.PatternSyntaxException pse){
                System.err.println("Erro");
            }
        }
        if(evt.getKeyCode() == KeyEvent.VK_ENTER){
            tabela.requestFocus();
        }
    }//GEN-LAST:event_txClienteKeyReleased

    private void jMenuItemImprimirActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jMenuItemImprimirActionPerformed
        this.imprimirCupom();
    }//GEN-LAST:event_jMenuItemImprimirActionPerformed

    private void jMenuItemEmailActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jMenuItemEmailActionPerformed
        this.enviarEmail();
    }//GEN-LAST:event_jMenuItemEmailActionPerformed

    /**
     * The "Abrir PDF" item goes to imprimirSegVia.
     */
    private void jMenuItemPDFActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jMenuItemPDFActionPerformed
        this.imprimirSegVia();
    }//GEN-LAST:event_jMenuItemPDFActionPerformed

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JLabel jLabel1;
    /**
     * Shows how many rows the last load returned.
     */
    private javax.swing.JLabel jLabel3;
    private javax.swing.JLabel jLabel4;
    private javax.swing.JMenuItem jMenuItemAbrir;
    private javax.swing.JMenuItem jMenuItemDeletar;
    private javax.swing.JMenuItem jMenuItemDeletarTodos;
    private javax.swing.JMenuItem jMenuItemEmail;
    private javax.swing.JMenuItem jMenuItemImprimir;
    private javax.swing.JMenuItem jMenuItemPDF;
    private javax.swing.JPanel jPanel1;
    private javax.swing.JPopupMenu jPopupMenu1;
    private javax.swing.JScrollPane jScrollPane1;
    private java.awt.Label label2;
    /**
     * Rows read through getSelectedRow and getValueAt here are view indices, already mapped
     * through any active sorter.
     */
    private javax.swing.JTable tabela;
    private javax.swing.JTextField txCliente;
    private javax.swing.JTextField txNumeroPedido;
    // End of variables declaration//GEN-END:variables
}
