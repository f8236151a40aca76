/*
 * Swing window that lets the user pick the digital certificate used by the fiscal code: a PKCS12
 * file (A1), a PKCS11 token or card (A3), or an entry from the Windows certificate store. The
 * chosen certificate is loaded into FiscalContext.certificado and initialised in
 * CertificadoService, and the choice is persisted in table inf_versao, rows 180, 181 and 182. The
 * constructor that takes a parent frame shows the window with the saved settings applied. OK or
 * Enter runs confirma, which loads the certificate and, on success, calls salvar and then fechar.
 * The String constructor replays the saved choice silently at startup and then disposes the
 * window. The Swing controls hold all selection state; every helper reads them directly instead of
 * keeping its own copy.
 */
package fiscal.nfe;

import norvotor.ui.metodos.Datas;

import br.com.swconsultoria.certificado.CertificadoService;

import conexao.ConexaoBD;

import fiscal.certificado.AssinaturaXML;
import fiscal.certificado.Certificado;
import fiscal.certificado.ConfigServise;
import fiscal.certificado.VerificarValidadeCertificado;
import fiscal.nfe.controller.CertificadoA3ProviderFactory;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.security.KeyStore;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.List;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileFilter;

public class SelecionaCertificado extends JFrame {

    /**
     * Parent frame passed by the interactive constructor, re-enabled and focused again by fechar.
     * The startup constructor leaves it null.
     */
    private final JFrame estancia;
    /**
     * Keystore last opened by A1 or A3; the same object is handed to FiscalContext.certificado.
     */
    private KeyStore ks;
    /**
     * First alias that ks.aliases() yields. Only that entry is used, so a keystore holding several
     * keys signs with whichever alias is enumerated first.
     */
    private String alias;

    /**
     * Interactive entry point. initComponents must run before any control is touched.
     * carregarComboBox must run before carregar, because carregar selects the saved Windows
     * certificate name with setSelectedItem, and a non-editable JComboBox ignores an item that is
     * not already in its list.
     */
    public SelecionaCertificado(JFrame grid) {
        FiscalContext.obterCertificado();
        this.estancia = grid;
        initComponents();

        URL url = getClass().getResource("/imagens/icone da janela.png");
        Image iconeTitulo = Toolkit.getDefaultToolkit().getImage(url);
        this.setIconImage(iconeTitulo);

        // Centres the window over the parent and keeps it above other windows while the user
        // chooses.
        setLocationRelativeTo(grid);
        setAlwaysOnTop(true);
        // initComponents sets DO_NOTHING_ON_CLOSE, so the title-bar close button does nothing
        // unless routed here. fechar then restores the parent and disposes this window.
        this.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                fechar();
            }
        });
        carregarComboBox();
        carregar();
        // The window is shown only after the saved type, password and path have been applied, so
        // the user sees the stored configuration at once.
        setVisible(true);
    }

    /**
     * Startup path. It builds the same controls without showing them, reads the saved settings,
     * and applies them with notificar false, so no dialog appears and nothing is written back. It
     * then disposes the window. The String argument is not read.
     */
    public SelecionaCertificado(String quandoIniciar) {
        FiscalContext.obterCertificado();
        this.estancia = null;
        initComponents();
        carregarComboBox();
        carregar();
        execultaAoIniciarSistema();
        this.dispose();
    }

    /**
     * Loads the saved configuration. In row 180, versao holds the type code (1 A1, 2 to 7 an A3
     * model, 8 Windows store), informacao holds the saved password and obs holds the Windows
     * certificate name. Row 181 informacao holds the A1 file path. Any missing row among 180, 181
     * and 182 is inserted empty so that the plain UPDATEs in salvar find a row to change. An
     * SQLException is only printed, leaving the controls at their initComponents defaults.
     */
    private void carregar() {
        try (Connection cx = new ConexaoBD().conexao_2) {
            PreparedStatement ps = cx.prepareStatement("select * from inf_versao where id_versao =180");
            ResultSet rs = ps.executeQuery();
            if (rs.next()) {
                int cert = rs.getInt("versao");
                String senha = rs.getString("Informacao");
                // A stored password shorter than two characters counts as "not saved". For
                // example, "" clears the field, unticks the checkbox and focuses the password
                // field. "abc" fills the field, ticks the box and focuses OK, so a single Enter
                // confirms.
                if (senha.length() < 2) {
                    txtSenha.setText("");
                    jCheckBox1.setSelected(false);
                    txtSenha.requestFocus();
                } else {
                    jCheckBox1.setSelected(true);
                    txtSenha.setText(senha);
                    bOk.requestFocus();
                }
                // Inverse of certificadoIndex. Codes 2 to 7 select A3 plus one model radio and
                // enable the model panel. For example, a stored 4 selects A3 and jRadioPerto. A
                // code outside 1 to 8 matches no case and leaves the defaults: A1 selected, first
                // model radio selected, panel disabled.
                switch (cert) {
                    case 1:
                        bCertificadoA1.setSelected(true);
                        painel(false);
                        break;
                    case 2:
                        bCertificadoA3.setSelected(true);
                        jRadioSCR.setSelected(true);
                        painel(true);
                        break;
                    case 3:
                        bCertificadoA3.setSelected(true);
                        jRadioAzul.setSelected(true);
                        painel(true);
                        break;
                    case 4:
                        bCertificadoA3.setSelected(true);
                        jRadioPerto.setSelected(true);
                        painel(true);
                        break;
                    case 5:
                        bCertificadoA3.setSelected(true);
                        jRadioCentisgn.setSelected(true);
                        painel(true);
                        break;
                    case 6:
                        bCertificadoA3.setSelected(true);
                        jRadioSpC.setSelected(true);
                        painel(true);
                        break;
                    case 7:
                        bCertificadoA3.setSelected(true);
                        jRadioArcertFacil.setSelected(true);
                        painel(true);
                        break;
                    case 8:
                        bCertificadoWindows.setSelected(true);
                        // Code 8 also selects the saved store entry by name. If that name is no
                        // longer listed in the combo box, the selection stays unchanged.
                        jComboBoxWindows.setSelectedItem(rs.getString("obs"));
                        painel(true);
                        break;
                }
            } else {
                // First run: row 180 starts as type 1 (A1) with an empty password, which matches
                // the defaults already on screen.
                ps = cx.prepareStatement("insert into inf_versao (id_versao,versao,informacao) values (180,1,'')");
                ps.execute();
            }
            // Row 182 is only guaranteed to exist here; salvar fills it with the certificate's
            // expiry date.
            ps = cx.prepareStatement("select * from inf_versao where id_versao =182");
            rs = ps.executeQuery();
            if (!rs.next()) {
                ps = cx.prepareStatement("insert into inf_versao (id_versao,informacao, obs) values (182,'','')");
                ps.execute();
            }
            // Row 181 holds the A1 file path. It is shown in txDestino, which is disabled, so only
            // the Buscar button changes it on screen.
            ps = cx.prepareStatement("select * from inf_versao where id_versao =181");
            rs = ps.executeQuery();
            if (!rs.next()) {
                ps = cx.prepareStatement("insert into inf_versao (id_versao,informacao, obs) values (181,'','')");
                ps.execute();
            } else {
                txDestino.setText(rs.getString("informacao"));
            }
        } catch (SQLException e) {
            System.err.println(e);
        }
    }

    /**
     * Produces the type code stored in row 180 by salvar. A1 and Windows are tested before the
     * model radios because buttonGroup2 keeps a model selected even when A3 is not chosen, since
     * jRadioSCR starts selected. Testing the models first would report an A3 code for an A1
     * choice. Example: A3 with jRadioSpC selected gives 6, which carregar's case 6 turns back into
     * the same selection.
     */
    private int certificadoIndex() {
        if (bCertificadoA1.isSelected()) {
            return 1;
        } else if (bCertificadoWindows.isSelected()) {
            return 8;
        } else if (jRadioSCR.isSelected()) {
            return 2;
        } else if (jRadioAzul.isSelected()) {
            return 3;
        } else if (jRadioPerto.isSelected()) {
            return 4;
        } else if (jRadioCentisgn.isSelected()) {
            return 5;
        } else if (jRadioSpC.isSelected()) {
            return 6;
        } else if (jRadioArcertFacil.isSelected()) {
            return 7;
        }
        // Reached when no radio in either group tests as selected; the value is then treated as
        // A1.
        return 1;
    }

    /**
     * The password is persisted only when "Salvar minha senha" is ticked. Otherwise the empty
     * string is stored, which carregar reads back as "not saved" because its length is below two.
     */
    private String senhaIndex() {
        if (jCheckBox1.isSelected()) {
            return String.valueOf(txtSenha.getPassword());
        } else {
            return "";
        }
    }

    /**
     * Persists the choice that has just loaded successfully: type code, password and store name in
     * row 180, file path in row 181, and the expiry date in row 182. It is called only from A1, A3
     * and windows after their loading steps complete, so FiscalContext.certificado refers to the
     * new certificate. Any exception is printed and skips the remaining updates.
     */
    private void salvar() {
        try (Connection cx = new ConexaoBD().conexao_2) {
            if (jComboBoxWindows == null) {
                jComboBoxWindows.setSelectedIndex(1);
            }
            PreparedStatement ps = cx.prepareStatement("update inf_versao set versao = ?, informacao = ?, obs = ? where id_versao =180");
            ps.setInt(1, certificadoIndex());
            ps.setString(2, senhaIndex().toString());
            // An empty combo box has no selected item, so an empty string is stored in obs instead
            // of dereferencing null.
            if (jComboBoxWindows.getSelectedItem() == null) {
                ps.setString(3, "");
            } else {
                ps.setString(3, jComboBoxWindows.getSelectedItem().toString());
            }
            ps.execute();
            ps = cx.prepareStatement("update inf_versao set informacao = ? where id_versao =181");
            ps.setString(1, txDestino.getText());
            ps.execute();

            // Expiry of the certificate just loaded. Row 182 is updated only when a date is
            // available, keeping the previous text otherwise. The date is formatted by
            // Datas.dataView.
            Date v = FiscalContext.certificado.validade();
            if (v != null) {
                ps = cx.prepareStatement("update inf_versao set informacao = ? where id_versao =182");
                ps.setString(1, Datas.dataView(v));
                ps.execute();
            }

        } catch (Exception e) {
            System.out.println("Erro ao salvar o certificado digital: " + e.getMessage());
        }
        // Runs after the try block, so the expiry check is triggered even when one of the updates
        // above failed.
        new VerificarValidadeCertificado();
    }

    /**
     * Turns the six A3 model radios on or off together without changing which one is selected. A1
     * passes false, A3 passes true, and carregar also passes true for every saved code from 2 to
     * 8.
     */
    private void painel(boolean habilitado) {
        jRadioSCR.setEnabled(habilitado);
        jRadioAzul.setEnabled(habilitado);
        jRadioPerto.setEnabled(habilitado);
        jRadioCentisgn.setEnabled(habilitado);
        jRadioSpC.setEnabled(habilitado);
        jRadioArcertFacil.setEnabled(habilitado);
    }

    /**
     * Hands control back to the parent frame before disposing. Only the interactive constructor
     * supplies a parent. The startup path runs with notificar false, so A1, A3 and windows do not
     * reach this call from there.
     */
    private void fechar() {
        estancia.setEnabled(true);
        estancia.requestFocus();
        dispose();
    }

    /**
     * Opens a file chooser that shows directories and files ending in .p12 or .pfx. The test is
     * case-insensitive, so "Empresa.PFX" is accepted. Only a non-null selection replaces the path;
     * the path reaches the database only when salvar runs after a successful load.
     */
    private void selecionaCertificado() {
        FileFilter filter = new javax.swing.filechooser.FileFilter() {
            @Override
            public boolean accept(File f) {
                String arquivo = f.getName().toLowerCase();
                return f.isDirectory() || arquivo.endsWith(".p12") || arquivo.endsWith(".pfx");
            }

            @Override
            public String getDescription() {
                return "*.p12;*.pfx";
            }
        };
        JFileChooser fileChooser = new JFileChooser();
        fileChooser.setFileFilter(filter);
        // The dialog's return code is not checked; whether a file was chosen is judged solely by
        // getSelectedFile below.
        fileChooser.showOpenDialog(this);
        File file = fileChooser.getSelectedFile();
        if (file != null) {
            txDestino.setText(file.getAbsolutePath());
        }
    }

    /**
     * Silent replay at startup with notificar false. Only A1 and Windows are handled, so a saved
     * A3 type (codes 2 to 7) loads no certificate at this point.
     */
    public void execultaAoIniciarSistema() {
        boolean notificar = false;
        if (bCertificadoA1.isSelected()) {
            A1(notificar);
        } else if (bCertificadoWindows.isSelected()) {
            windows(notificar);
        }
    }

    /**
     * Loads an A1 certificate. With notificar true, an empty path or an empty password shows a
     * warning and returns before anything is loaded. In silent mode those checks are skipped, and
     * a bad path or password simply ends in the catch block.
     */
    private void A1(boolean notificar) {
        if (txDestino.getText().trim().equals("") && notificar) {
            JOptionPane.showMessageDialog(this, "Selecione o arquivo do certificado!", "Informação do Sistema", JOptionPane.WARNING_MESSAGE);
            return;
        }
        if (txtSenha.getPassword().length == 0 && notificar) {
            JOptionPane.showMessageDialog(this, "Informe a senha do certificado!", "Informação do Sistema", JOptionPane.WARNING_MESSAGE);
            txtSenha.requestFocus();
            return;
        }
        try {
            // Opens the PKCS12 file with the typed password; a wrong password or unreadable file
            // throws here, before any shared state changes.
            ks = KeyStore.getInstance("PKCS12");
            ks.load(new FileInputStream(txDestino.getText()), txtSenha.getPassword());
            // nextElement throws NoSuchElementException when the file holds no entries, which
            // lands in the catch block like any other load failure.
            alias = ks.aliases().nextElement();
            // Because the replacement happens after the keystore has opened, a failed A1 load
            // leaves the previous FiscalContext certificate in place. The certificate gets the
            // keystore, alias, raw file bytes and password.
            FiscalContext.atualizarCertificado(new Certificado());
            FiscalContext.certificado.setKs(ks);
            FiscalContext.certificado.setAlias(alias);
            FiscalContext.certificado.setArquivo(AssinaturaXML.getBytesFromFile(new File(txDestino.getText())));
            FiscalContext.certificado.setSenha(txtSenha.getPassword());
            // The library keeps its own certificate object, built from the same file and password.
            // It is initialised together with the NFeCacerts trust store bundled on the classpath.
            br.com.swconsultoria.certificado.Certificado certificado = CertificadoService.certificadoPfx(txDestino.getText(), String.valueOf(txtSenha.getPassword()));
            InputStream inputStreamCacert = this.getClass().getResourceAsStream("/certificados/keystore/NFeCacerts");
            CertificadoService.inicializaCertificado(certificado, inputStreamCacert);
            // Saving and closing happen only after every loading step succeeded; any exception
            // keeps the window open and, when notifying, shows its message.
            if (notificar) {
                salvar();
                fechar();
            }
        } catch (Exception e) {
            if (notificar) {
                JOptionPane.showMessageDialog(this, "Ocorreu um erro ao carregar os dados do certificado A1.\n" + e.getMessage(), "Erro do Sistema", JOptionPane.ERROR_MESSAGE);
            }
        }
    }

    /**
     * Handler behind the OK button and Enter on it. With notificar true, the selected loader
     * validates input, reports errors in dialogs and saves and closes on success. Because
     * buttonGroup1 groups the three type radios, at most one branch runs.
     */
    public void confirma() {
        boolean notificar = true;
        if (bCertificadoA1.isSelected()) {
            A1(notificar);
        } else if (bCertificadoA3.isSelected()) {
            A3(notificar);
        } else if (bCertificadoWindows.isSelected()) {
            windows(notificar);
        }
    }

    /**
     * Loads an A3 token or card through PKCS11. With notificar true it first requires a PIN in
     * txtSenha, then checks that the driver library for the chosen model exists.
     * mensagemDllAusente is evaluated once for the test and again for the message text.
     */
    private void A3(boolean notificar) {
        if (txtSenha.getPassword().length == 0 && notificar) {
            JOptionPane.showMessageDialog(this, "Informe a senha do certificado!", "Informação do Sistema", JOptionPane.WARNING_MESSAGE);
            txtSenha.requestFocus();
            return;
        }
        if (mensagemDllAusente()!= null && notificar) {
            JOptionPane.showMessageDialog(this, mensagemDllAusente());
            return;
        }
        try {
            // Unlike A1, the shared certificate is replaced before the token is opened, so a
            // failure from here on leaves FiscalContext holding an empty Certificado.
            FiscalContext.atualizarCertificado(new Certificado());

            // The factory builds a provider for the selected model. Security.addProvider does not
            // add a second provider with the same name and returns -1 in that case; the keystore
            // below is requested from p directly either way.
            java.security.Provider p = CertificadoA3ProviderFactory.criarProvider(modeloCertificadoA3());
            java.security.Security.addProvider(p);
            ks = KeyStore.getInstance("PKCS11", p);
            // PKCS11 keystores take no input stream; the PIN from txtSenha unlocks the device.
            ks.load(null, this.txtSenha.getPassword());
            alias = ks.aliases().nextElement();
            FiscalContext.certificado.setKs(ks);
            FiscalContext.certificado.setAlias(alias);
            FiscalContext.certificado.setSenha(this.txtSenha.getPassword());
            // The library's A3 certificate is built from the same PIN and provider, then
            // initialised with the bundled NFeCacerts trust store.
            br.com.swconsultoria.certificado.Certificado certificado = CertificadoService.certificadoA3(String.valueOf(this.txtSenha.getPassword()), p);
            InputStream inputStreamCacert = this.getClass().getResourceAsStream("/certificados/keystore/NFeCacerts");
            CertificadoService.inicializaCertificado(certificado, inputStreamCacert);

            if (notificar) {
                salvar();
                fechar();
            }
        } catch (Exception e) {
            if (notificar) {
                JOptionPane.showMessageDialog(this, "Ocorreu um erro ao carregar os dados do certificado A3.\n" + e.getMessage(), "Erro do Sistema", JOptionPane.ERROR_MESSAGE);
            }
        }
    }

    /**
     * Loads a certificate from the Windows store. It scans the store list for entries whose name
     * equals the combo selection. For each match it initialises CertificadoService, then fills
     * FiscalContext.certificado with the store keystore, the entry name as alias, and the typed
     * password. If nothing matches, the fresh empty Certificado stays in place, no dialog appears
     * and the window stays open.
     */
    private void windows(boolean notificar) {
        try {
            FiscalContext.atualizarCertificado(new Certificado());
            br.com.swconsultoria.certificado.Certificado certificadoSelecionado = null;
            List<br.com.swconsultoria.certificado.Certificado> lista = CertificadoService.listaCertificadosWindows();
            for (br.com.swconsultoria.certificado.Certificado certificado : lista) {
                // A null selection never equals a name, so an empty combo box loads nothing. If
                // several entries share the selected name, each one repeats these steps and the
                // last one processed wins.
                if (certificado.getNome().equals(this.jComboBoxWindows.getSelectedItem())) {
                    certificadoSelecionado = certificado;
                    InputStream inputStreamCacert = this.getClass().getResourceAsStream("/certificados/keystore/NFeCacerts");
                    CertificadoService.inicializaCertificado(certificadoSelecionado, inputStreamCacert);
                    FiscalContext.certificado.setKs(CertificadoService.getKeyStore(certificadoSelecionado));
                    FiscalContext.certificado.setAlias(certificado.getNome());
                    FiscalContext.certificado.setSenha(this.txtSenha.getPassword());
                    if (notificar) {
                        salvar();
                        fechar();
                    }
                }
            }
        } catch (Exception e) {
            if (notificar) {
                JOptionPane.showMessageDialog(this, "Ocorreu um erro ao carregar os dados do certificado.\n" + e.getMessage(), "Erro do Sistema", JOptionPane.ERROR_MESSAGE);
            }
        }
    }

    /**
     * This method is called from within the constructor to initialize the form.
     * WARNING: Do NOT modify this code. The content of this method is always
     * regenerated by the Form Editor.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        buttonGroup1 = new javax.swing.ButtonGroup();
        buttonGroup2 = new javax.swing.ButtonGroup();
        bCertificadoA1 = new javax.swing.JRadioButton();
        jPanel1 = new javax.swing.JPanel();
        jRadioSCR = new javax.swing.JRadioButton();
        jRadioAzul = new javax.swing.JRadioButton();
        jRadioPerto = new javax.swing.JRadioButton();
        jRadioCentisgn = new javax.swing.JRadioButton();
        jRadioSpC = new javax.swing.JRadioButton();
        jRadioArcertFacil = new javax.swing.JRadioButton();
        txtSenha = new javax.swing.JPasswordField();
        jCheckBox1 = new javax.swing.JCheckBox();
        bCertificadoA3 = new javax.swing.JRadioButton();
        jLabel1 = new javax.swing.JLabel();
        txDestino = new javax.swing.JTextField();
        jButton1 = new javax.swing.JButton();
        bOk = new javax.swing.JButton();
        bCertificadoWindows = new javax.swing.JRadioButton();
        jComboBoxWindows = new javax.swing.JComboBox<>();

        // Closing is handled by the window listener added in the interactive constructor; without
        // it the close button would do nothing.
        setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
        setTitle("Selecionar Certificado Digital");
        setResizable(false);

        // buttonGroup1 holds the three certificate-type radios; A1 starts selected, which is the
        // state carregar keeps when no saved type applies.
        buttonGroup1.add(bCertificadoA1);
        bCertificadoA1.setFont(new java.awt.Font("Tahoma", 1, 14)); // NOI18N
        bCertificadoA1.setSelected(true);
        bCertificadoA1.setText("Certificado A1");
        bCertificadoA1.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                bCertificadoA1ActionPerformed(evt);
            }
        });

        jPanel1.setBorder(javax.swing.BorderFactory.createTitledBorder(javax.swing.BorderFactory.createEtchedBorder(), "Modelo do certificado digital"));

        // buttonGroup2 holds the A3 model radios. The first one starts selected and all start
        // disabled until painel(true) enables them.
        buttonGroup2.add(jRadioSCR);
        jRadioSCR.setSelected(true);
        jRadioSCR.setText("Cartão SafeWeb - Serasa Experian -  Leitor SCR 3310");
        jRadioSCR.setEnabled(false);
        jRadioSCR.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jRadioSCRActionPerformed(evt);
            }
        });

        buttonGroup2.add(jRadioAzul);
        jRadioAzul.setText("eToken Pro - Certisign - Token Laranja e Azul");
        jRadioAzul.setEnabled(false);
        jRadioAzul.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jRadioAzulActionPerformed(evt);
            }
        });

        buttonGroup2.add(jRadioPerto);
        jRadioPerto.setText("Cartão Valed - Leitor GemPC Twin - Cartão Serasa - Leitor Perto");
        jRadioPerto.setEnabled(false);
        jRadioPerto.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jRadioPertoActionPerformed(evt);
            }
        });

        buttonGroup2.add(jRadioCentisgn);
        jRadioCentisgn.setText("Cartão Certisign");
        jRadioCentisgn.setEnabled(false);
        jRadioCentisgn.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jRadioCentisgnActionPerformed(evt);
            }
        });

        buttonGroup2.add(jRadioSpC);
        jRadioSpC.setText("Cartão SPC Brasil");
        jRadioSpC.setEnabled(false);
        jRadioSpC.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jRadioSpCActionPerformed(evt);
            }
        });

        buttonGroup2.add(jRadioArcertFacil);
        jRadioArcertFacil.setText("Token arCertFacil");
        jRadioArcertFacil.setEnabled(false);
        jRadioArcertFacil.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jRadioArcertFacilActionPerformed(evt);
            }
        });

        javax.swing.GroupLayout jPanel1Layout = new javax.swing.GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        jPanel1Layout.setHorizontalGroup(
            jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanel1Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(jRadioPerto)
                    .addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING, false)
                        .addComponent(jRadioAzul, javax.swing.GroupLayout.Alignment.LEADING, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addComponent(jRadioSCR, javax.swing.GroupLayout.Alignment.LEADING, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                    .addComponent(jRadioCentisgn)
                    .addComponent(jRadioSpC)
                    .addComponent(jRadioArcertFacil))
                .addContainerGap(127, Short.MAX_VALUE))
        );
        jPanel1Layout.setVerticalGroup(
            jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanel1Layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jRadioSCR)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(jRadioAzul)
                .addGap(3, 3, 3)
                .addComponent(jRadioPerto)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(jRadioCentisgn)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(jRadioSpC)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jRadioArcertFacil)
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        txtSenha.setBackground(new java.awt.Color(255, 255, 204));
        txtSenha.setFont(new java.awt.Font("Tahoma", 1, 15)); // NOI18N
        txtSenha.setHorizontalAlignment(javax.swing.JTextField.CENTER);
        // Selecting the whole password on focus lets typing replace a previously filled password
        // instead of appending to it.
        txtSenha.addFocusListener(new java.awt.event.FocusAdapter() {
            public void focusGained(java.awt.event.FocusEvent evt) {
                txtSenhaFocusGained(evt);
            }
        });
        txtSenha.addKeyListener(new java.awt.event.KeyAdapter() {
            public void keyPressed(java.awt.event.KeyEvent evt) {
                txtSenhaKeyPressed(evt);
            }
        });

        // Ticking this box is what makes senhaIndex return the typed password for storage in row
        // 180.
        jCheckBox1.setText("Salvar minha senha");
        jCheckBox1.addChangeListener(new javax.swing.event.ChangeListener() {
            public void stateChanged(javax.swing.event.ChangeEvent evt) {
                jCheckBox1StateChanged(evt);
            }
        });
        jCheckBox1.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jCheckBox1ActionPerformed(evt);
            }
        });

        buttonGroup1.add(bCertificadoA3);
        bCertificadoA3.setFont(new java.awt.Font("Tahoma", 1, 14)); // NOI18N
        bCertificadoA3.setText("Certificado A3");
        bCertificadoA3.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                bCertificadoA3ActionPerformed(evt);
            }
        });

        jLabel1.setText("Selecione o certificado:");

        txDestino.setBackground(new java.awt.Color(255, 255, 204));
        txDestino.setFont(new java.awt.Font("Tahoma", 2, 12)); // NOI18N
        txDestino.setDisabledTextColor(new java.awt.Color(0, 0, 0));
        // The path field is disabled so it changes only through the Buscar chooser; the black
        // disabled text colour keeps the path readable.
        txDestino.setEnabled(false);

        jButton1.setFont(new java.awt.Font("Tahoma", 1, 12)); // NOI18N
        jButton1.setText("Buscar");
        jButton1.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButton1ActionPerformed(evt);
            }
        });

        bOk.setFont(new java.awt.Font("Tahoma", 1, 12)); // NOI18N
        bOk.setText("OK");
        // OK is wired both as a button action and as a key listener, so a click and Enter while it
        // has focus each call confirma.
        bOk.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                bOkActionPerformed(evt);
            }
        });
        bOk.addKeyListener(new java.awt.event.KeyAdapter() {
            public void keyPressed(java.awt.event.KeyEvent evt) {
                bOkKeyPressed(evt);
            }
        });

        // The Windows radio joins buttonGroup1, so choosing it deselects A1 and A3.
        buttonGroup1.add(bCertificadoWindows);
        bCertificadoWindows.setFont(new java.awt.Font("Tahoma", 1, 14)); // NOI18N
        bCertificadoWindows.setText("Certificado Windows");
        bCertificadoWindows.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                bCertificadoWindowsActionPerformed(evt);
            }
        });

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(layout.createSequentialGroup()
                        .addGap(18, 18, 18)
                        .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING, false)
                            .addComponent(jComboBoxWindows, 0, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .addComponent(bCertificadoWindows)
                            .addComponent(jPanel1, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .addComponent(bCertificadoA1)
                            .addComponent(jLabel1)
                            .addComponent(bCertificadoA3)
                            .addGroup(layout.createSequentialGroup()
                                .addComponent(txDestino, javax.swing.GroupLayout.PREFERRED_SIZE, 411, javax.swing.GroupLayout.PREFERRED_SIZE)
                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                                .addComponent(jButton1))))
                    .addGroup(layout.createSequentialGroup()
                        .addGap(177, 177, 177)
                        .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addComponent(jCheckBox1)
                            .addComponent(txtSenha, javax.swing.GroupLayout.PREFERRED_SIZE, 245, javax.swing.GroupLayout.PREFERRED_SIZE)
                            .addGroup(layout.createSequentialGroup()
                                .addGap(50, 50, 50)
                                .addComponent(bOk, javax.swing.GroupLayout.PREFERRED_SIZE, 182, javax.swing.GroupLayout.PREFERRED_SIZE)))))
                .addContainerGap(27, Short.MAX_VALUE))
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addGap(17, 17, 17)
                .addComponent(bCertificadoWindows)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jComboBoxWindows, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addGap(18, 18, 18)
                .addComponent(bCertificadoA1)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(jLabel1)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(txDestino, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(jButton1))
                .addGap(18, 18, 18)
                .addComponent(bCertificadoA3)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jPanel1, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addGap(29, 29, 29)
                .addComponent(txtSenha, javax.swing.GroupLayout.PREFERRED_SIZE, 28, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(jCheckBox1)
                .addGap(18, 18, 18)
                .addComponent(bOk, javax.swing.GroupLayout.PREFERRED_SIZE, 31, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addContainerGap(12, Short.MAX_VALUE))
        );

        // Sizes the window to the preferred sizes set by the layout; setLocationRelativeTo runs
        // afterwards in the constructor so centring uses this size.
        pack();
    }// </editor-fold>//GEN-END:initComponents

    /**
     * Choosing A3 makes the model radios usable.
     */
    private void bCertificadoA3ActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_bCertificadoA3ActionPerformed
        painel(true);
    }//GEN-LAST:event_bCertificadoA3ActionPerformed

    /**
     * Choosing A1 disables the model radios again; their selection is kept and is ignored by
     * certificadoIndex while A1 is selected.
     */
    private void bCertificadoA1ActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_bCertificadoA1ActionPerformed
        painel(false);
    }//GEN-LAST:event_bCertificadoA1ActionPerformed

    /**
     * Model choices are read only when OK is pressed, through modeloCertificadoA3 and
     * mensagemDllAusente, so selecting a model needs no immediate action.
     */
    private void jRadioSCRActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jRadioSCRActionPerformed
    }//GEN-LAST:event_jRadioSCRActionPerformed

    private void jRadioAzulActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jRadioAzulActionPerformed

    }//GEN-LAST:event_jRadioAzulActionPerformed

    private void jRadioPertoActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jRadioPertoActionPerformed

    }//GEN-LAST:event_jRadioPertoActionPerformed

    private void bOkActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_bOkActionPerformed
        confirma();
    }//GEN-LAST:event_bOkActionPerformed

    /**
     * Enter on the focused OK button confirms, matching the flow where Enter in the password field
     * moves focus here.
     */
    private void bOkKeyPressed(java.awt.event.KeyEvent evt) {//GEN-FIRST:event_bOkKeyPressed
        if (evt.getKeyCode() == KeyEvent.VK_ENTER) {
            confirma();
        }
    }//GEN-LAST:event_bOkKeyPressed

    private void jButton1ActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButton1ActionPerformed
        selecionaCertificado();
    }//GEN-LAST:event_jButton1ActionPerformed

    /**
     * First Enter in the password field moves focus to OK, and a second Enter confirms.
     */
    private void txtSenhaKeyPressed(java.awt.event.KeyEvent evt) {//GEN-FIRST:event_txtSenhaKeyPressed
        if (evt.getKeyCode() == KeyEvent.VK_ENTER) {
            bOk.requestFocus();
        }
    }//GEN-LAST:event_txtSenhaKeyPressed

    private void txtSenhaFocusGained(java.awt.event.FocusEvent evt) {//GEN-FIRST:event_txtSenhaFocusGained
        this.txtSenha.selectAll();
    }//GEN-LAST:event_txtSenhaFocusGained

    private void jRadioCentisgnActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jRadioCentisgnActionPerformed
    }//GEN-LAST:event_jRadioCentisgnActionPerformed

    private void jRadioSpCActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jRadioSpCActionPerformed
    }//GEN-LAST:event_jRadioSpCActionPerformed

    private void jRadioArcertFacilActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jRadioArcertFacilActionPerformed
    }//GEN-LAST:event_jRadioArcertFacilActionPerformed

    /**
     * This handler does not call painel, so the model radios keep the enabled state left by the
     * previous choice.
     */
    private void bCertificadoWindowsActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_bCertificadoWindowsActionPerformed
    }//GEN-LAST:event_bCertificadoWindowsActionPerformed

    private void jCheckBox1ActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jCheckBox1ActionPerformed
    }//GEN-LAST:event_jCheckBox1ActionPerformed

    private void jCheckBox1StateChanged(javax.swing.event.ChangeEvent evt) {//GEN-FIRST:event_jCheckBox1StateChanged
    }//GEN-LAST:event_jCheckBox1StateChanged

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JRadioButton bCertificadoA1;
    /**
     * Radio that selects a PKCS11 device; together with a model radio it maps to type codes 2 to
     * 7.
     */
    private javax.swing.JRadioButton bCertificadoA3;
    /**
     * Radio for the Windows store, type code 8.
     */
    private javax.swing.JRadioButton bCertificadoWindows;
    private javax.swing.JButton bOk;
    /**
     * Groups A1, A3 and Windows so that only one type is selected at a time.
     */
    private javax.swing.ButtonGroup buttonGroup1;
    /**
     * Groups the A3 model radios; one stays selected even while A1 or Windows is chosen.
     */
    private javax.swing.ButtonGroup buttonGroup2;
    private javax.swing.JButton jButton1;
    private javax.swing.JCheckBox jCheckBox1;
    /**
     * Holds store entry names filled by carregarComboBox; the selected name is saved in obs of row
     * 180 and matched by windows().
     */
    private javax.swing.JComboBox<String> jComboBoxWindows;
    private javax.swing.JLabel jLabel1;
    private javax.swing.JPanel jPanel1;
    private javax.swing.JRadioButton jRadioArcertFacil;
    private javax.swing.JRadioButton jRadioAzul;
    private javax.swing.JRadioButton jRadioCentisgn;
    private javax.swing.JRadioButton jRadioPerto;
    private javax.swing.JRadioButton jRadioSCR;
    private javax.swing.JRadioButton jRadioSpC;
    /**
     * A1 file path, persisted in row 181.
     */
    private javax.swing.JTextField txDestino;
    /**
     * Password for the A1 file or PIN for the A3 device; saved in row 180 only when jCheckBox1 is
     * ticked.
     */
    private javax.swing.JPasswordField txtSenha;
    // End of variables declaration//GEN-END:variables

    private void carregarComboBox() {
        // Fills the combo box with the store entry names in list order; duplicate names appear as
        // separate items. Any exception is swallowed, leaving the box empty or partly filled, and
        // windows() then finds no match.
        try {
            List<br.com.swconsultoria.certificado.Certificado> lista = CertificadoService.listaCertificadosWindows();
            for (br.com.swconsultoria.certificado.Certificado certificado : lista) {
                jComboBoxWindows.addItem(certificado.getNome());
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Returns the ConfigServise configuration stream for the selected model. jRadioSpC has no
     * branch here, so it and the no-selection case return null.
     */
    private InputStream opcaoCertificadoA3() throws UnsupportedEncodingException {
        if (jRadioSCR.isSelected()) {
            return ConfigServise.leitorSCR3310();
        } else if (jRadioAzul.isSelected()) {
            return ConfigServise.tokenAladdin();
        } else if (jRadioPerto.isSelected()) {
            return ConfigServise.leitorGemPC_Perto();
        } else if (jRadioCentisgn.isSelected()) {
            return ConfigServise.leitor_Certisign();
        } else if (jRadioArcertFacil.isSelected()) {
            return ConfigServise.leitor_ErFacil();
        }
        return null;
    }

    /**
     * Same mapping as the overload above, but passes the slot text to each ConfigServise method;
     * jRadioSpC again returns null.
     */
    private InputStream opcaoCertificadoA3(String slot) throws UnsupportedEncodingException {
        if (jRadioSCR.isSelected()) {
            return ConfigServise.leitorSCR3310(slot);
        } else if (jRadioAzul.isSelected()) {
            return ConfigServise.tokenAladdin(slot);
        } else if (jRadioPerto.isSelected()) {
            return ConfigServise.leitorGemPC_Perto(slot);
        } else if (jRadioCentisgn.isSelected()) {
            return ConfigServise.leitor_Certisign(slot);
        } else if (jRadioArcertFacil.isSelected()) {
            return ConfigServise.leitor_ErFacil(slot);
        }
        return null;
    }

    /**
     * Maps the model radio to the factory enum used by A3. jRadioSCR is not tested explicitly; it
     * reaches SAFEWEB through the fallback, as does the case where no model is selected.
     */
    private CertificadoA3ProviderFactory.Modelo modeloCertificadoA3() {
        if (jRadioAzul.isSelected()) {
            return CertificadoA3ProviderFactory.Modelo.ETOKEN;
        } else if (jRadioPerto.isSelected()) {
            return CertificadoA3ProviderFactory.Modelo.SMARTCARD_PERTO;
        } else if (jRadioCentisgn.isSelected()) {
            return CertificadoA3ProviderFactory.Modelo.OBERTHUR;
        } else if (jRadioSpC.isSelected()) {
            return CertificadoA3ProviderFactory.Modelo.SPC;
        } else if (jRadioArcertFacil.isSelected()) {
            return CertificadoA3ProviderFactory.Modelo.ARCERTFACIL;
        }
        return CertificadoA3ProviderFactory.Modelo.SAFEWEB;
    }

    /**
     * Returns a label per model. jRadioPerto and jRadioSpC share "SmartCard", and null is returned
     * when no model radio is selected.
     */
    private String marcaCertificadoA3() {
        if (jRadioSCR.isSelected()) {
            return "Token Safenet";
        } else if (jRadioAzul.isSelected()) {
            return "eToken";
        } else if (jRadioPerto.isSelected()) {
            return "SmartCard";
        } else if (jRadioCentisgn.isSelected()) {
            return "Oberthur";
        } else if (jRadioSpC.isSelected()) {
            return "SmartCard";
        } else if (jRadioArcertFacil.isSelected()) {
            return "eps2003csp11";
        }
        return null;
    }

    /**
     * Returns the driver library path for the selected model, or null when no model radio is
     * selected.
     */
    private String dllCertificadoA3() throws UnsupportedEncodingException {
        if (jRadioSCR.isSelected()) {
            return "c:/windows/system32/eTPKCS11.dll";
        } else if (jRadioAzul.isSelected()) {
            return "c:/windows/system32/eTpkcs11.dll";
        } else if (jRadioPerto.isSelected()) {
            return "c:/windows/system32/aetpkss1.dll";
        } else if (jRadioCentisgn.isSelected()) {
            return "c:/windows/system32/OcsCryptoki.dll";
        } else if (jRadioSpC.isSelected()) {
            return "c:/windows/system32/aetpkss11.dll";
        } else if (jRadioArcertFacil.isSelected()) {
            return "c:/windows/system32/eps2003csp11.dll";
        }
        return null;
    }

    /**
     * Checks that the driver library for the selected model exists and returns a message naming
     * the file if it does not. It returns null when the file is present or no model matches.
     * Branches are tested in order, so only the first selected model is checked, and A3 treats a
     * non-null result as a reason to stop before opening the device.
     */
    private String mensagemDllAusente() {
        if (jRadioSCR.isSelected() && !new File("c:/windows/system32/cmp11.dll").exists()) {
            return "Verifique se o seu certificado foi instalado corretamente\n aquivo c:/windows/system32/cmp11.dll não encontrado";
        } else if (jRadioAzul.isSelected() && !new File("c:/windows/system32/eTpkcs11.dll").exists()) {
            return "Verifique se o seu certificado foi instalado corretamente\n aquivo c:/windows/system32/eTpkcs11.dll não encontrado";
        } else if (jRadioPerto.isSelected() && !new File("c:/windows/system32/aetpkss1.dll").exists()) {
            return "Verifique se o seu certificado foi instalado corretamente\n aquivo c:/windows/system32/aetpkss1.dll não encontrado";
        } else if (jRadioCentisgn.isSelected() && !new File("c:/windows/system32/OcsCryptoki.dll").exists()) {
            return "Verifique se o seu certificado foi instalado corretamente\n aquivo c:/windows/system32/OcsCryptoki.dll não encontrado";
        } else if (jRadioSpC.isSelected() && !new File("c:/windows/system32/aetpkss11.dll").exists()) {
            return "Verifique se o seu certificado foi instalado corretamente\n aquivo c:/windows/system32/aetpkss11.dll não encontrado";
        } else if (jRadioArcertFacil.isSelected() && !new File("c:/windows/SysWOW64/eps2003csp11.dll").exists()) {
            return "Verifique se o seu certificado foi instalado corretamente\n aquivo c:/windows/system32/eps2003csp11.dll não encontrado";
        }
        return null;
    }
}
