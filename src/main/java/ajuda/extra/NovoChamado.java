/*
 * Shows a form that creates or edits a service ticket row in tbl_chamado and assigns it to an
 * active employee. The constructor builds the widgets and fills the employee list. When it is
 * given a ticket id, it also loads that row into the fields. The REGISTRAR button then inserts or
 * updates the row, calls the subclass hook apos, and closes the window. Each window opens one
 * ConexaoBD and uses it for every query here, reading each query's rows back through cx.rs. That
 * connection is closed only in fechar, which both the button and the window-close path go through.
 */
package ajuda.extra;

import conexao.ConexaoBD;

import core.model.JanelaPrincipalContext;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.WindowEvent;
import java.net.URL;
import java.sql.SQLException;

import javax.swing.DefaultComboBoxModel;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

/**
 * Abstract so that each caller supplies apos, the action that runs once the insert or update has
 * been issued; everything else is fixed here.
 */
public abstract class NovoChamado extends JFrame {

    /**
     * Used by every query in this window; created in the constructor and closed only by fechar.
     */
    private final ConexaoBD cx;
    /**
     * An empty string selects create mode; any other value is spliced into the where clauses as
     * the ticket's id_chamado.
     */
    private String idChamado;

    public NovoChamado(final String id) {
        // Must run first, because every widget used below is created here.
        initComponents();
        idChamado = id;

        final URL url = getClass().getResource("/imagens/icone da janela.png");
        final Image iconeTitulo = Toolkit.getDefaultToolkit().getImage(url);
        setIconImage(iconeTitulo);
        // initComponents sets DO_NOTHING_ON_CLOSE, so closing the window goes only through this
        // listener, which closes the connection before disposing.
        addWindowListener(new java.awt.event.WindowAdapter() {
            @Override
            public void windowClosing(final WindowEvent e) {
                fechar();
            }
        });
        // pack() inside initComponents has already sized the frame, so centering uses its real
        // size.
        setLocationRelativeTo(JanelaPrincipalContext.getJanelaPrincipal());

        cx = new ConexaoBD();

        // Fills the employee list before the ticket is loaded, because setSelectedItem below can
        // only pick a name that is already in the list.
        carregarCbFuncionario();
        if (!idChamado.equals("")) {
            try {
                // The inner join returns no row for a ticket whose id_destinado has no employee,
                // which leaves the form blank in edit mode.
                cx.codSQL("select id_chamado,tbl_chamado.status, tbl_chamado.prioridade, tbl_chamado.cliente, obs, horaentrada, horasaida, tbl_funcionario.nome from tbl_chamado "
                        + "inner join tbl_funcionario on tbl_funcionario.id_funcionario = tbl_chamado.id_destinado "
                        + "where id_chamado = " + idChamado);
                if (cx.rs.next()) {
                    txServico.setText(cx.rs.getString("obs"));
                    txCliente.setText(cx.rs.getString("cliente"));
                    // An uneditable JComboBox ignores a name that is not in its list, so a ticket
                    // assigned to an employee whose status is not 1 keeps the first listed name
                    // selected.
                    cbFuncionario.setSelectedItem(cx.rs.getString("nome"));
                    // Stored status and prioridade are combo indices, for example status 2 is
                    // FINALIZADO and prioridade 3 is URGENTE; a stored value outside the list
                    // makes setSelectedIndex throw, which lands in the catch below.
                    cbStatus.setSelectedIndex(cx.rs.getInt("status"));
                    cbPrioridade.setSelectedIndex(cx.rs.getInt("prioridade"));
                }
            } catch (Exception ex) {
                System.err.println(ex);
                // On any load failure saving is switched off, so no update runs from fields that
                // may be only partly filled.
                btRegistrar.setEnabled(false);
            }

        }

        // The frame shows itself, so callers only need to construct it.
        setVisible(true);
    }

    /**
     * Called after the insert or update is sent and before fechar, while the window is still open.
     */
    public abstract void apos();

    private void fechar() {
        // cx is final and never reopened, so no query in this window can run after this.
        cx.closeConexao();
        this.dispose();
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        jLabel1 = new JLabel();
        cbPrioridade = new JComboBox<>();
        jLabel2 = new JLabel();
        txCliente = new JTextField();
        jLabel3 = new JLabel();
        btRegistrar = new JButton();
        cbStatus = new JComboBox<>();
        jLabel4 = new JLabel();
        cbFuncionario = new JComboBox<>();
        jLabel5 = new JLabel();
        jScrollPane1 = new JScrollPane();
        txServico = new JTextArea();

        // Routes closing to the listener added in the constructor.
        setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
        setTitle("Serviço");

        jLabel1.setText("PRIORIDADE");

        // The option order is the stored prioridade value, from 0 for BAIXO to 3 for URGENTE, so
        // reordering these changes the meaning of existing rows.
        cbPrioridade.setModel(new javax.swing.DefaultComboBoxModel<>(new String[]{"BAIXO (SEM PRIORIDADE)", "MÉDIO (DENTRO DE DUAS SEMANA)", "ALTO (DENTRO DE 24h)", "URGENTE  (IMEDIATAMENTE)"}));

        jLabel2.setText("CLIENTE");

        jLabel3.setText("SERVIÇO");

        btRegistrar.setText("REGISTRAR");
        btRegistrar.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(final java.awt.event.ActionEvent evt) {
                btRegistrarActionPerformed(evt);
            }
        });

        // The index order is the stored status value, and the insert tests index 2 for FINALIZADO.
        cbStatus.setModel(new DefaultComboBoxModel<>(new String[]{"PENDENTE", "EXECUÇÃO", "FINALIZADO"}));

        jLabel4.setText("STATUS");

        jLabel5.setText("Destinado ao Funcionário");

        txServico.setColumns(20);
        txServico.setLineWrap(true);
        txServico.setRows(5);
        jScrollPane1.setViewportView(txServico);

        final GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
                layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                        .addGroup(layout.createSequentialGroup()
                                .addContainerGap()
                                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                                        .addComponent(cbPrioridade, 0, 427, Short.MAX_VALUE)
                                        .addGroup(layout.createSequentialGroup()
                                                .addComponent(jLabel1)
                                                .addGap(0, 0, Short.MAX_VALUE))
                                        .addComponent(cbStatus, 0, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                        .addGroup(layout.createSequentialGroup()
                                                .addComponent(jLabel4)
                                                .addGap(0, 0, Short.MAX_VALUE))
                                        .addComponent(txCliente)
                                        .addGroup(layout.createSequentialGroup()
                                                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                                                        .addComponent(jLabel2)
                                                        .addComponent(jLabel3))
                                                .addGap(0, 0, Short.MAX_VALUE))
                                        .addGroup(layout.createSequentialGroup()
                                                .addGap(0, 0, Short.MAX_VALUE)
                                                .addComponent(btRegistrar, GroupLayout.PREFERRED_SIZE, 134, GroupLayout.PREFERRED_SIZE)
                                                .addGap(0, 0, Short.MAX_VALUE))
                                        .addGroup(layout.createSequentialGroup()
                                                .addComponent(jLabel5)
                                                .addGap(0, 0, Short.MAX_VALUE))
                                        .addComponent(cbFuncionario, 0, 427, Short.MAX_VALUE)
                                        .addComponent(jScrollPane1, javax.swing.GroupLayout.Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, 427, Short.MAX_VALUE))
                                .addContainerGap())
        );
        layout.setVerticalGroup(
                layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                        .addGroup(layout.createSequentialGroup()
                                .addContainerGap()
                                .addComponent(jLabel1)
                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(cbPrioridade, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                                .addComponent(jLabel4)
                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(cbStatus, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                                .addComponent(jLabel5)
                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(cbFuncionario, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                .addComponent(jLabel2)
                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(txCliente, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                .addGap(18, 18, 18)
                                .addComponent(jLabel3)
                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                                .addComponent(jScrollPane1, GroupLayout.PREFERRED_SIZE, 96, GroupLayout.PREFERRED_SIZE)
                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(btRegistrar)
                                .addGap(24, 24, 24))
        );

        // Sizes the frame to the layout's preferred size, which the constructor relies on when
        // centering.
        pack();
    }// </editor-fold>//GEN-END:initComponents

    private void btRegistrarActionPerformed(final java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btRegistrarActionPerformed
        if (idChamado.equals("")) {
            // chamado já criado como FINALIZADO recebe também a hora de saída
            String coluna = "";
            String linha = "";
            // Both fragments stay empty for other statuses, so the column list and the value list
            // always have the same length.
            if (cbStatus.getSelectedIndex() == 2) {
                coluna = ", horasaida ";
                linha = " , now()";
            }

            // Example: prioridade ALTO, status FINALIZADO, client "loja d'agua" and employee id 7
            // give values (2,now(),'LOJA D''AGUA','...',2,7 , now()); text is upper-cased before
            // its quotes are doubled.
            cx.codSQL("insert into tbl_chamado (prioridade, horaentrada, "
                    + "cliente, obs, status, id_destinado " + coluna + ") values "
                    + "(" + cbPrioridade.getSelectedIndex() + ",now(),'" + escapar(txCliente.getText().toUpperCase())
                    + "','" + escapar(txServico.getText().toUpperCase()) + "'," + cbStatus.getSelectedIndex()
                    + "," + getIDFuncionario() + linha + ")");
            // apos runs before fechar, so the subclass acts while this window still exists.
            apos();
            fechar();
        } else {
            // Rewrites every editable field but never horaentrada or horasaida, so changing a
            // ticket to FINALIZADO here records no exit time.
            cx.codSQL("update tbl_chamado set prioridade = " + cbPrioridade.getSelectedIndex() + ", cliente = '" + escapar(txCliente.getText().toUpperCase())
                    + "', obs = '" + escapar(txServico.getText().toUpperCase()) + "', status = " + cbStatus.getSelectedIndex()
                    + ", id_destinado = " + getIDFuncionario() + " where id_chamado = " + idChamado);
            apos();
            fechar();
        }

    }//GEN-LAST:event_btRegistrarActionPerformed

    // duplica aspas simples para uso dentro de literais SQL
    private static String escapar(final String texto) {
        // A null input comes back as null instead of throwing; "D'AGUA" becomes "D''AGUA".
        return texto == null ? null : texto.replace("'", "''");
    }

    private void carregarCbFuncionario() {
        // Only employees with status 1 are offered, sorted by name; a query error is only logged
        // and can leave the list partly or fully empty.
        cx.codSQL("select nome from tbl_funcionario where status = 1 order by nome");
        try {
            while (cx.rs.next()) {
                cbFuncionario.addItem(cx.rs.getString("nome"));
            }
        } catch (SQLException ex) {
            System.err.println(ex);
        }
    }

    private String getIDFuncionario() {
        // Looks the id up by the displayed name, so two employees with the same name resolve to
        // whichever row the database returns first.
        cx.codSQL("select id_funcionario from tbl_funcionario where nome = '" + escapar(String.valueOf(cbFuncionario.getSelectedItem())) + "'");
        try {
            if (cx.rs.next()) {
                return cx.rs.getString("id_funcionario");
            } else {
                // Falls back to id 1 when the name has no row or the lookup throws, and the insert
                // or update then assigns the ticket to that id.
                return "1";
            }
        } catch (Exception ex) {
            return "1";
        }
    }

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private JButton btRegistrar;
    /**
     * Holds names only, so getIDFuncionario queries the id again from the selected name.
     */
    private JComboBox<String> cbFuncionario;
    private JComboBox<String> cbPrioridade;
    private JComboBox<String> cbStatus;
    private JLabel jLabel1;
    private JLabel jLabel2;
    private JLabel jLabel3;
    private JLabel jLabel4;
    private JLabel jLabel5;
    private JScrollPane jScrollPane1;
    private JTextField txCliente;
    private JTextArea txServico;
    // End of variables declaration//GEN-END:variables
}
