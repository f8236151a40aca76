/*
 * Modal Swing dialog that shows a read-only message about opening the till and offers two exits.
 * OK or Enter only close it. The reforço button or F2 also call the abstract reforco hook that
 * subclasses supply. The constructor builds the widgets, sets the icon, key bindings, theme colour
 * and message, then shows the dialog. Because the dialog is modal, the constructor only returns
 * after the user has closed it. Key bindings use WHEN_IN_FOCUSED_WINDOW, so they fire whichever
 * child has focus.
 */
package operacional.caixa;

import core.model.TemaAplicacao;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.net.URL;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.GroupLayout;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.LayoutStyle;

public abstract class DialogoAberturaCaixa extends javax.swing.JDialog {

    /**
     * texto is the message put in the text area, and pdv picks the front-of-store background in
     * temas.
     */
    public DialogoAberturaCaixa(JFrame parent, String texto, boolean pdv) {
        // Passing true makes the dialog modal, which is why the later setVisible call blocks.
        super(parent, true); // Chama o construtor JDialog
        initComponents();

        URL url = getClass().getResource("/imagens/icone da janela.png");
        Image iconeTitulo = Toolkit.getDefaultToolkit().getImage(url);
        setIconImage(iconeTitulo);
        // The entries atalhos stores under keys "1" and "2" replace the ones createRootPane put in
        // the same action map, so its dispose-based actions are the ones that run.
        atalhos();
        temas(pdv);
        tx.setText(texto);
        pack();
        setLocationRelativeTo(parent);
        // Blocks here until the dialog is hidden or disposed, since it is modal.
        setVisible(true);
        createRootPane();

    }

    private void temas(boolean pdv) {
        if (pdv) {
            jPanel1.setBackground(TemaAplicacao.corInternoFrente);

        } else {
            jPanel1.setBackground(TemaAplicacao.corInterno);
        }
    }

    /**
     * JDialog calls this while it is being constructed, before initComponents, so these bindings
     * exist from the start; they hide the dialog instead of disposing it.
     */
    @Override
    protected JRootPane createRootPane() {
        JRootPane rootPane = new JRootPane();
        KeyStroke stroke = KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0); // ENTER
        // ação que fecha o dialog =fechar
        Action actionListener = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent actionEvent) {
                DialogoAberturaCaixa.this.setVisible(false);
            }
        };
        InputMap inputMap;
        inputMap = rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
        // Action-map key "1" links ENTER to the hiding action; atalhos later reuses the same key.
        inputMap.put(stroke, "1");
        rootPane.getActionMap().put("1", actionListener);
        // f2
        stroke = KeyStroke.getKeyStroke(KeyEvent.VK_F2, 0);
        // ação que chama o reforço e fecha o dialog
        actionListener = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent actionEvent) {
                // In this binding reforco runs before the dialog is hidden.
                reforco();
                DialogoAberturaCaixa.this.setVisible(false);

            }
        };

        inputMap = rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
        inputMap.put(stroke, "2");
        rootPane.getActionMap().put("2", actionListener);
        return rootPane;
    }

    /**
     * Hook run when the user asks for a cash top-up from F2 or the reforço button; subclasses
     * decide what follows.
     */
    public abstract void reforco();

    /**
     * ENTER disposes the dialog. F2 calls reforco first and then disposes, so the hook runs while
     * the dialog is still showing.
     */
    private void atalhos() {
        // fechar=enter
        getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
                .put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "1");
        getRootPane().getActionMap().put("1",
                new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                dispose();

            }
        });
        // reforco=F2
        getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
                .put(KeyStroke.getKeyStroke(KeyEvent.VK_F2, 0), "2");
        getRootPane().getActionMap().put("2",
                new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                reforco();
                dispose();

            }
        });
    }

    /**
     * Builds the text area, the two buttons and the GroupLayout. Closing from the title bar
     * disposes the dialog, and setResizable(false) keeps the size fixed.
     */
    private void initComponents() {

        jPanel1 = new JPanel();
        jScrollPane1 = new JScrollPane();
        tx = new JTextArea();
        jButton2 = new JButton();
        jButton1 = new JButton();

        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setTitle("Abertura de caixa");
        setResizable(false);

        // The area only displays the message; 5 rows by 20 columns give it a base size.
        tx.setEditable(false);
        tx.setColumns(20);
        tx.setFont(new java.awt.Font("Monospaced", 1, 13)); // NOI18N
        tx.setForeground(new java.awt.Color(9, 12, 8));
        tx.setRows(5);
        jScrollPane1.setViewportView(tx);

        jButton2.setFont(new java.awt.Font("Tahoma", 1, 11)); // NOI18N
        jButton2.setText("REFORÇO DE CAIXA <F2>");
        jButton2.setPreferredSize(new java.awt.Dimension(175, 23));
        jButton2.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButton2ActionPerformed(evt);
            }
        });
        jButton2.addKeyListener(new KeyAdapter() {
            @Override
            public void keyReleased(KeyEvent evt) {
                jButton2KeyReleased(evt);
            }
        });

        jButton1.setFont(new java.awt.Font("Tahoma", 1, 11)); // NOI18N
        jButton1.setText("OK <Enter>");
        jButton1.setPreferredSize(new java.awt.Dimension(175, 23));
        jButton1.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButton1ActionPerformed(evt);
            }
        });
        jButton1.addKeyListener(new KeyAdapter() {
            @Override
            public void keyReleased(KeyEvent evt) {
                jButton1KeyReleased(evt);
            }
        });

        GroupLayout jPanel1Layout = new GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        // Horizontally the scroll pane fills the width with a preferred 427 pixels. The two
        // buttons share one row, centred by zero-minimum gaps that grow on both sides. The layout
        // fixes jButton1 at 155 pixels, while jButton2 keeps the 175 set above.
        jPanel1Layout.setHorizontalGroup(
                jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)

                        .addGroup(jPanel1Layout.createSequentialGroup()
                                .addContainerGap()
                                .addGroup(
                                        jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                                .addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 427, Short.MAX_VALUE)
                                                .addGroup(
                                                        jPanel1Layout.createSequentialGroup()
                                                                .addGap(0,
                                                                        0,
                                                                        Short.MAX_VALUE)
                                                                .addComponent(jButton2, GroupLayout.PREFERRED_SIZE,
                                                                        GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED,
                                                                        GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                                                .addComponent(jButton1, GroupLayout.PREFERRED_SIZE, 155,
                                                                        GroupLayout.PREFERRED_SIZE)
                                                                .addGap(0,
                                                                        0,
                                                                        Short.MAX_VALUE)))
                                .addContainerGap()));

        // Vertically the scroll pane prefers 128 pixels and can grow, and a fixed 18-pixel gap
        // separates it from the buttons, which share a baseline.
        jPanel1Layout.setVerticalGroup(
                jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(jPanel1Layout.createSequentialGroup()
                                .addContainerGap()
                                .addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 128, Short.MAX_VALUE)
                                .addGap(18,
                                        18, 18)
                                .addGroup(jPanel1Layout.createParallelGroup(
                                        GroupLayout.Alignment.BASELINE)
                                        .addComponent(jButton2, GroupLayout.PREFERRED_SIZE,
                                                GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                        .addComponent(jButton1, GroupLayout.PREFERRED_SIZE,
                                                GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                                .addContainerGap()));

        // The panel fills the content pane horizontally but keeps its preferred height, so the
        // panel's own layout sets the dialog height.
        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addComponent(jPanel1, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE));
        layout.setVerticalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addComponent(jPanel1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE));

        pack();
    }

    /**
     * Plain OK: disposes without calling reforco.
     */
    private void jButton1ActionPerformed(java.awt.event.ActionEvent evt) {
        dispose();

    }

    /**
     * Enter released on the focused OK button also disposes.
     */
    private void jButton1KeyReleased(KeyEvent evt) {
        if (evt.getKeyCode() == KeyEvent.VK_ENTER) {
            dispose();
        }
    }

    /**
     * Unlike the F2 binding, the button disposes first and calls reforco afterwards.
     */
    private void jButton2ActionPerformed(java.awt.event.ActionEvent evt) {
        dispose();
        reforco();

    }

    /**
     * Enter released on the focused reforço button takes the same path as a click.
     */
    private void jButton2KeyReleased(KeyEvent evt) {
        if (evt.getKeyCode() == KeyEvent.VK_ENTER) {
            dispose();
            reforco();
        }

    }

    // Variables declaration - do not modify
    private javax.swing.JButton jButton1;
    private javax.swing.JButton jButton2;
    private javax.swing.JPanel jPanel1;
    private javax.swing.JScrollPane jScrollPane1;
    /**
     * Holds the message passed to the constructor.
     */
    private javax.swing.JTextArea tx;
    // End of variables declaration

}
