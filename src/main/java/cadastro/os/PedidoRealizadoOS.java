/*
 * Lists orders with status 2 from tbl_pedido within a date range, so the user can pick one to load
 * into the OS window. The constructor opens two ConexaoBD connections, sets the range to the last
 * seven days, runs carregar and shows itself. carregar iterates the orders on cx and resolves each
 * client to a CPF or CNPJ on cx1 through setarCNPJCPJ; filtrado then filters the client column by
 * the text in txCliente. A double click passes the order id and client document to
 * grid.carregandoItemPedido. fechar closes both connections, re-enables and focuses grid, and
 * disposes the window.
 */
package cadastro.os;

import norvotor.ui.metodos.Datas;

import com.toedter.calendar.JDateChooser;

import conexao.ConexaoBD;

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
import java.net.URL;
import java.util.Calendar;
import java.util.Date;
import java.util.regex.PatternSyntaxException;

import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.RowFilter;
import javax.swing.WindowConstants;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;

public class PedidoRealizadoOS extends JFrame {

    /**
     * The OS window that gets the picked order; fechar re-enables and focuses it.
     */
    OS grid;
    /**
     * Kept open for the window's lifetime; it carries the order query that carregar iterates and
     * is closed only in fechar.
     */
    private final ConexaoBD cx;//Cx BANCO
    private final DefaultTableModel modelServidor;
    /**
     * A second connection, so the client lookups inside carregar's loop do not replace cx.rs while
     * it is still being read.
     */
    private final ConexaoBD cx1;
    /**
     * A single sorter reused across reloads: carregar detaches it and filtrado reattaches it.
     */
    TableRowSorter<TableModel> sorter;
    private JDateChooser dataFiltro1;
    private JDateChooser dataFiltro2;
    private JButton jButton1;
    private JLabel jLabel1;
    private JLabel jLabel2;
    private JLabel jLabel3;
    private JScrollPane jScrollPane1;
    private JTable jTable1;
    private JTextField txCliente;

    public PedidoRealizadoOS(OS grid) {
        initComponents();
        this.grid = grid;
        // The quoted slashes are literal separators, giving day/month/year text in the choosers.
        dataFiltro1.setDateFormatString("dd'/'MM'/'yyyy");
        dataFiltro2.setDateFormatString("dd'/'MM'/'yyyy");
        this.cx = new ConexaoBD();
        this.cx1 = new ConexaoBD();
        
        URL url = getClass().getResource("/imagens/icone da janela.png");
        Image iconeTitulo = Toolkit.getDefaultToolkit().getImage(url);
        setIconImage(iconeTitulo);
        setLocationRelativeTo(grid);
        
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                fechar();
            }
        });

        this.modelServidor = (DefaultTableModel) jTable1.getModel();//TABELAS DE RETORNO
        this.sorter = new TableRowSorter<>(modelServidor);
        // The dates must be set before carregar, because its query reads both choosers.
        setarServidor();
        carregar();
        
        setVisible(true);
    }

    /**
     * The end date is now and the start date is seven days earlier. Calendar.add on DAY_OF_WEEK
     * carries into larger fields, so a Wednesday becomes the previous Wednesday; the time of day
     * does not matter because carregar uses only the date part.
     */
    private void setarServidor() {
        Date agora = new Date();
        dataFiltro2.setDate(agora);

        Calendar c = Calendar.getInstance();
        c.setTime(agora);
        c.add(Calendar.DAY_OF_WEEK, -7);

        agora = c.getTime();
        dataFiltro1.setDate(agora);
    }

    /**
     * Takes the order's PF and PJ client ids. A PF id is tried first and returns its cpf if found.
     * Otherwise the PJ id is looked up and its cnpj returned. The result is "" when both ids are
     * null, when the PJ row is missing, or when the PJ lookup throws.
     */
    private String setarCNPJCPJ(String cpf, String cnpj) {
        if (cpf != null) {
            this.cx1.codSQL("select * from tbl_clientepf where id_clientepf = " + cpf);
            try {
                if (this.cx1.rs.next()) {
                    return this.cx1.rs.getString("cpf");
                }
            } catch (Exception e) {
                System.err.print(e);
            }
        }

        // A PF id that finds no row, or whose lookup fails, falls through to this PJ check.
        if (cnpj != null) {
            this.cx1.codSQL("select * from tbl_clientepj where id_clientepj = " + cnpj);
            try {
                if (this.cx1.rs.next()) {
                    return this.cx1.rs.getString("cnpj");
                } else {
                    return "";
                }
            } catch (Exception e) {
                System.err.print(e);
                return "";
            }
        }
        return "";
    }

    private void limparTabela() {//LIMPAR TABELA
        // The count is read once, because each removeRow(0) shrinks the model; removing row 0 that
        // many times empties it.
        int linha = modelServidor.getRowCount();
        for (int i = 0; i < linha; i++) {
            modelServidor.removeRow(0);
        }
    }

    /**
     * Public, and also called by carregar and on every key release in txCliente.
     */
    public void filtrado(String text) {//FILTRO DAS TABELAS
        jTable1.setRowSorter(sorter);
        if (text.length() == 0) {
            sorter.setRowFilter(null);
        } else {
            try {
                // Column index 1 limits matching to the client document. The text is used as a raw
                // regex matched anywhere in the cell, so "123" keeps any document containing 123
                // and "." matches any character.
                sorter.setRowFilter(RowFilter.regexFilter(text, 1));
            } catch (PatternSyntaxException pse) {
                System.err.println("Erro");
            }
        }
    }

    private void carregar() {//CARREGAR NA TABELA O QUE CONTEM NO BANCO
        // The sorter is detached while rows are removed and re-added; filtrado reattaches it at
        // the end.
        jTable1.setRowSorter(null);
        String nPedido, cnpj, valor, data;
        limparTabela();
        int linhaServidor = 0;

        // The query runs only when the trimmed client text has fewer than ten characters; with ten
        // or more, nothing is queried and the table stays empty after limparTabela.
        if (txCliente.getText().trim().length() < 10) {
            // The range is inclusive from 00:00 on the first date to 23:59 on the second, newest
            // first, and only rows with status 2 are returned.
            cx.codSQL("select * from tbl_pedido where datahora >= '" + Datas.dataBanco(dataFiltro1.getDate()) + " 00:00' and datahora <= '" + Datas.dataBanco(dataFiltro2.getDate()) + " 23:59' and status  = 2 order by datahora desc");
            try {
                while (cx.rs.next()) {
                    nPedido = cx.rs.getString("id_pedido");
                    // This lookup runs on cx1 while cx.rs is still being iterated.
                    cnpj = setarCNPJCPJ((cx.rs.getString("id_clientepf")), (cx.rs.getString("id_clientepj")));
                    data = Datas.dataHoraView(cx.rs.getTimestamp("datahora"));
                    // The decimal dot becomes a comma for display, e.g. "150.75" shows as
                    // "150,75".
                    valor = cx.rs.getString("valorliq").replace(".", ",");

                    // The empty array is padded with nulls to four cells, and linhaServidor equals
                    // the new row's index because the model was just cleared.
                    Object[] obj = new Object[]{};
                    modelServidor.addRow(obj);//Adiciona Modelo a tabela

                    modelServidor.setValueAt(nPedido, linhaServidor, 0);
                    modelServidor.setValueAt(cnpj, linhaServidor, 1);
                    modelServidor.setValueAt(valor, linhaServidor, 2);
                    modelServidor.setValueAt(data, linhaServidor, 3);
                    linhaServidor++;
                }

            } catch (Exception e) {
                System.err.println(e);
            }
        }
        // Reapplies the current client text so the new rows are filtered the same way as before
        // the reload.
        filtrado(txCliente.getText());
    }

    private void fechar() {
        // Both connections are closed here on every exit, the window close event and a
        // double-click pick alike.
        cx.closeConexao();
        cx1.closeConexao();
        this.grid.setEnabled(true);
        grid.requestFocus();
        dispose();//MATA A JANELA
    }

    @SuppressWarnings("unchecked")
    private void initComponents() {

        dataFiltro1 = new JDateChooser();
        dataFiltro2 = new JDateChooser();
        jScrollPane1 = new JScrollPane();
        jTable1 = new JTable();
        txCliente = new JTextField();
        jLabel1 = new JLabel();
        jLabel2 = new JLabel();
        jLabel3 = new JLabel();
        jButton1 = new JButton();

        // With the close button doing nothing itself, the windowClosing listener is the only
        // route, so closing the window still runs fechar and releases both connections.
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        setTitle("Selecione o Pedido");
        setResizable(false);

        jTable1.setModel(new DefaultTableModel(
            new Object [][] {

            },
            new String [] {
                "Pedido", "Cliente", "Valor", "Data hora"
            }
        ) {
            // All four columns are read-only, so a double click reaches jTable1MouseClicked
            // instead of starting an edit.
            boolean[] canEdit = new boolean [] {
                false, false, false, false
            };

            @Override
            public boolean isCellEditable(int rowIndex, int columnIndex) {
                return canEdit [columnIndex];
            }
        });
        jTable1.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent evt) {
                jTable1MouseClicked(evt);
            }
        });
            jScrollPane1.setViewportView(jTable1);

            // Each key release only refilters the loaded rows; it does not query the database
            // again.
            txCliente.addKeyListener(new KeyAdapter() {
                @Override
                public void keyReleased(KeyEvent evt) {
                    txClienteKeyReleased(evt);
                }
            });

            jLabel1.setFont(new Font("Tahoma", 1, 11));
            jLabel1.setText("Período");

            jLabel2.setFont(new Font("Tahoma", 1, 11));
            jLabel2.setText("a");

            jLabel3.setFont(new Font("Tahoma", 1, 11));
            jLabel3.setText("Cliente");

            jButton1.setFont(new Font("Tahoma", 1, 11));
            jButton1.setIcon(new ImageIcon(getClass().getResource("/imagens/filtro.png")));
            jButton1.setText("Filtrar");

            jButton1.addActionListener(new ActionListener() {

                 @Override
                 public void actionPerformed(ActionEvent evt) {
                     jButton1ActionPerformed(evt);
                 }
             });

            jButton1.addKeyListener(new KeyAdapter() {
                @Override
                public void keyPressed(KeyEvent evt) {
                    jButton1KeyPressed(evt);
                }
            });

            GroupLayout layout = new GroupLayout(getContentPane());
            getContentPane().setLayout(layout);
            layout.setHorizontalGroup(
                layout.createParallelGroup(Alignment.LEADING)
                    .addGroup(layout.createSequentialGroup()
                        .addContainerGap()
                        .addGroup(layout.createParallelGroup(Alignment.LEADING)
                            .addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 589, Short.MAX_VALUE)
                            .addGroup(layout.createSequentialGroup()
                                .addGroup(layout.createParallelGroup(Alignment.LEADING)
                                    .addComponent(jLabel1)
                                    .addGroup(layout.createParallelGroup(Alignment.TRAILING, false)
                                        .addGroup(Alignment.LEADING, layout.createSequentialGroup()
                                            .addComponent(txCliente, GroupLayout.PREFERRED_SIZE, 251, GroupLayout.PREFERRED_SIZE)
                                            .addPreferredGap(ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                            .addComponent(jButton1))
                                        .addGroup(Alignment.LEADING, layout.createParallelGroup(Alignment.TRAILING)
                                            .addComponent(jLabel3, Alignment.LEADING)
                                            .addGroup(layout.createSequentialGroup()
                                                .addComponent(dataFiltro1, GroupLayout.PREFERRED_SIZE, 166, GroupLayout.PREFERRED_SIZE)
                                                .addPreferredGap(ComponentPlacement.UNRELATED)
                                                .addComponent(jLabel2)
                                                .addPreferredGap(ComponentPlacement.RELATED)
                                                .addComponent(dataFiltro2, GroupLayout.PREFERRED_SIZE, 166, GroupLayout.PREFERRED_SIZE)))))
                                .addGap(0, 0, Short.MAX_VALUE)))
                        .addContainerGap())
            );
            layout.setVerticalGroup(
                layout.createParallelGroup(Alignment.LEADING)
                    .addGroup(layout.createSequentialGroup()
                        .addContainerGap()
                        .addComponent(jLabel1)
                        .addPreferredGap(ComponentPlacement.RELATED)
                        .addGroup(layout.createParallelGroup(Alignment.LEADING)
                            .addGroup(layout.createSequentialGroup()
                                .addGroup(layout.createParallelGroup(Alignment.LEADING)
                                    .addComponent(dataFiltro2, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                    .addComponent(dataFiltro1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                                .addPreferredGap(ComponentPlacement.UNRELATED)
                                .addComponent(jLabel3))
                            .addComponent(jLabel2))
                        .addPreferredGap(ComponentPlacement.RELATED)
                        .addGroup(layout.createParallelGroup(Alignment.BASELINE)
                            .addComponent(txCliente, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                            .addComponent(jButton1))
                        .addGap(18, 18, 18)
                        .addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 355, Short.MAX_VALUE)
                        .addContainerGap())
            );

            pack();
        }

    private void jButton1ActionPerformed(ActionEvent evt) {
        // Filtrar reloads from the database using the current dates and client text; Enter on the
        // button does the same.
        carregar();
    }

    private void jButton1KeyPressed(KeyEvent evt) {
        if (evt.getKeyCode() == KeyEvent.VK_ENTER) {
            carregar();
        }
    }

    private void txClienteKeyReleased(KeyEvent evt) {
        filtrado(txCliente.getText());
    }

    private void jTable1MouseClicked(MouseEvent evt) {
        if (evt.getClickCount() == 2) {
            // The table may be filtered, so the view row is mapped to the model row
            int linhaModelo = jTable1.convertRowIndexToModel(jTable1.getSelectedRow());
            // Column 0 holds the order id; column 1 holds the CPF or CNPJ from setarCNPJCPJ, or ""
            // when no document was found.
            String x = (String) modelServidor.getValueAt(linhaModelo, 0);
            String cpf = (String) modelServidor.getValueAt(linhaModelo, 1);
            grid.carregandoItemPedido(x, cpf, true);
            // The window closes right after the order is handed to grid.
            fechar();
        }
    }
}
