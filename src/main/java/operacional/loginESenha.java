/*
 * Shows a small dialog in which a responsible person types login and password to approve an
 * operation for the logged-in employee. Confirming runs a database query and checks the status and
 * permission; any failure shows a message, clears the password and keeps the dialog open. Success
 * or cancel both go through fechar, which hides the dialog, re-enables and raises the owner, then
 * calls either autorizado or cancelar, which a subclass must implement, and finally disposes the
 * dialog. The dialog is shown from inside the constructor, so building it is all a caller does.
 */
package operacional;

import conexao.ConexaoBD;

import java.awt.GridLayout;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.WindowConstants;

/**
 * Pede o login e a senha de um responsável para liberar uma operação que o funcionário logado não tem
 * permissão de fazer. O responsável precisa estar ativo e ter a permissão do código informado (posição
 * da string de permissão de tbl_funcionario igual a '1'). Quem chama desabilita a própria janela antes;
 * ao fechar, ela é habilitada de novo.
 */
public abstract class loginESenha extends javax.swing.JDialog {

    private final Window dono;
    private final String idFuncionario;
    private final int codigoPermissao;
    private final JTextField txLogin = new JTextField(15);
    private final JPasswordField txSenha = new JPasswordField(15);

    /**
     * setVisible runs last, after the fields and components are ready. This dialog is not made
     * modal, so the constructor returns while the dialog is still open.
     */
    public loginESenha(Window dono, String idFuncionario, int codigoPermissao) {
        super(dono, "Autorização do responsável");
        this.dono = dono;
        this.idFuncionario = idFuncionario;
        this.codigoPermissao = codigoPermissao;
        initComponents();
        pack();
        setLocationRelativeTo(dono);
        setAlwaysOnTop(true);
        setVisible(true);
    }

    /**
     * Receives the approving person's id first and, second, the idFuncionario given to the
     * constructor.
     */
    public abstract void autorizado(String idResponsavel, String id);

    public abstract void cancelar();

    private void initComponents() {
        // Closing from the window frame does nothing by default, so the listener below sends that
        // case to fechar(null), and cancelar runs just as it does for the Cancel button.
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        JPanel painel = new JPanel(new GridLayout(3, 2, 6, 6));
        painel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        JButton btOk = new JButton("Confirmar");
        JButton btCancelar = new JButton("Cancelar");
        painel.add(new JLabel("Login"));
        painel.add(txLogin);
        painel.add(new JLabel("Senha"));
        painel.add(txSenha);
        painel.add(btOk);
        painel.add(btCancelar);
        setContentPane(painel);
        getRootPane().setDefaultButton(btOk);
        btOk.addActionListener(e -> confirmar());
        // Pressing Enter in the password field confirms as well, so the check can run from the
        // button, the default button or this field.
        txSenha.addActionListener(e -> confirmar());
        btCancelar.addActionListener(e -> fechar(null));
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                fechar(null);
            }
        });
    }

    private void confirmar() {
        try {
            // Every failure in validar, including database errors, arrives as an exception that
            // the catch below turns into a message.
            String idResponsavel = validar(txLogin.getText(), new String(txSenha.getPassword()));
            fechar(idResponsavel);
        } catch (Exception e) {
            JOptionPane.showMessageDialog(this, e.getMessage());
            txSenha.setText("");
            txSenha.requestFocus();
        }
    }

    /**
     * Mesma consulta do login do sistema (login e senha sem diferenciar maiúsculas).
     */
    private String validar(String login, String senha) throws Exception {
        // Opens a new connection for each attempt and closes it with the statement and result set
        // when the block ends.
        try (Connection cx = new ConexaoBD().conexao_2;
             PreparedStatement ps = cx.prepareStatement("""
                     SELECT id_funcionario, permissao, status
                     FROM tbl_funcionario
                     WHERE LOWER(login) = LOWER(?)
                       AND LOWER(senha) = LOWER(?)
                     """)) {
            ps.setString(1, login);
            ps.setString(2, senha);
            try (ResultSet rs = ps.executeQuery()) {
                // If no row matches, the login fails; if several match, only the first row
                // returned is checked.
                if (!rs.next()) {
                    throw new Exception("O login ou senha estão incorretas.");
                }
                // Only the exact value "0" blocks; a null or any other status lets the check go
                // on.
                if ("0".equals(rs.getString("status"))) {
                    throw new Exception("Cadastro inativo.");
                }
                if (!temPermissao(rs.getString("permissao"), codigoPermissao)) {
                    throw new Exception("Responsável sem permissão para esta operação.");
                }
                return String.valueOf(rs.getInt("id_funcionario"));
            }
        }
    }

    /**
     * Como no login, as posições além do tamanho gravado valem '1'.
     */
    static boolean temPermissao(String permissao, int codigo) {
        String p = permissao == null ? "" : permissao;
        // With permissao "101", code 1 reads '0' and is refused, code 2 reads '1' and passes, and
        // code 5 is past the end and passes; a negative code makes charAt throw.
        return codigo >= p.length() || p.charAt(codigo) == '1';
    }

    /**
     * The owner is re-enabled before the callback, so the callback finds it usable again; dispose
     * runs last, after autorizado or cancelar has returned.
     */
    private void fechar(String idResponsavel) {
        setVisible(false);
        if (dono != null) {
            dono.setEnabled(true);
            dono.toFront();
        }
        if (idResponsavel != null) {
            autorizado(idResponsavel, idFuncionario);
        } else {
            cancelar();
        }
        dispose();
    }
}
