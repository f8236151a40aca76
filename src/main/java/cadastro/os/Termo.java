/*
 * Shows a Swing window for editing a single stored text, the row with id_versao 866 in inf_versao,
 * reached through a ConexaoBD opened per window. The constructor builds the components, loads the
 * text, centres the window over the given OS window and shows it. Save writes the text back with
 * an update and then closes. Every way of closing goes through fechar, which closes the
 * connection, re-enables the OS window and disposes this one.
 */
package cadastro.os;

import conexao.ConexaoBD;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.URL;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.LayoutStyle;

public class Termo extends JFrame {

    private final ConexaoBD cx;
    private final OS os;

    public Termo(OS oss) {
        // The components are built before carregar runs, because carregar reads and writes the tx
        // text area.
        initComponents();
        this.os = oss;
        cx = new ConexaoBD();

        URL url = getClass().getResource("/imagens/icone da janela.png");

        Image iconeTitulo = Toolkit.getDefaultToolkit().getImage(url);
        setIconImage(iconeTitulo);

        // os is assigned before this call, so the window is placed relative to the OS window.
        setLocationRelativeTo(os);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                fechar();
            }
        });
        carregar();
        this.setVisible(true);
    }

    private void carregar() {
        cx.codSQL("select * from inf_versao where id_versao = 866");
        try {
            if (cx.rs.next()) {
                // An existing row fills the text area with its informacao column.
                tx.setText(cx.rs.getString("informacao"));
            } else {
                // With no row present, one is inserted holding the text area's current content, so
                // the update on save has a row to change.
                cx.codSQL("insert into inf_versao  (id_versao, informacao) values (866, '" + tx.getText() + "')");
            }
        } catch (Exception e) {
        }
    }

    private void fechar() {
        cx.closeConexao();
        os.setEnabled(true);
        this.dispose();
    }

    @SuppressWarnings("unchecked")
    private void initComponents() {

        jScrollPane1 = new JScrollPane();
        tx = new JTextArea();
        jLabel1 = new JLabel();
        jButton1 = new JButton();

        // The window closes only through the windowClosing listener, which calls fechar, so the
        // connection is always closed and the OS window re-enabled.
        setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
        setTitle("Termos");

        tx.setColumns(20);
        tx.setRows(5);
        jScrollPane1.setViewportView(tx);

        jLabel1.setText("Termo:");

        jButton1.setText("Salvar");
        jButton1.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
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
                    .addComponent(jScrollPane1)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(jLabel1)
                        .addGap(0, 0, Short.MAX_VALUE)))
                .addContainerGap())
            .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addContainerGap(211, Short.MAX_VALUE)
                .addComponent(jButton1)
                .addGap(187, 187, 187))
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jLabel1)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jScrollPane1, GroupLayout.PREFERRED_SIZE, 240, GroupLayout.PREFERRED_SIZE)
                .addGap(18, 18, 18)
                .addComponent(jButton1)
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        pack();
    }

    private void jButton1ActionPerformed(ActionEvent evt) {
        // aspas simples duplicadas para não quebrar o literal SQL
        cx.codSQL("update inf_versao set informacao = '" + tx.getText().replace("'", "''") + "' where id_versao = 866");
        JOptionPane.showMessageDialog(this, "Informação salva");
        // Closing right after saving means each window performs at most one save over its
        // connection.
        fechar();
    }

    private JButton jButton1;
    private JLabel jLabel1;
    private JScrollPane jScrollPane1;
    private JTextArea tx;
}
