/*
 * Lists the most recent fiscal coupons from tbl_consultapedido in a read-only table and lets the
 * operator reprint, cancel, open as PDF, email or transfer the selected one. The constructor
 * builds the components, loads up to quantidade rows through carregarTabela, registers the
 * keyboard shortcuts and hides columns 5 to 7, which carry the key, receipt and stored file that
 * the actions need. Every action reads the currently selected view row. Cancelling passes through
 * a permission check or loginESenha, which sets idAutorizadorCancelamento before cancelarCupom
 * runs. fechar disposes this window and re-enables and focuses the frame passed in as grid.
 */
package operacional;

import static javax.swing.GroupLayout.DEFAULT_SIZE;
import static javax.swing.GroupLayout.PREFERRED_SIZE;

import ajuste.email.service.EnviarEmailOrcamentoService;

import norvotor.ui.metodos.FormatGeral;

import conexao.ConexaoBD;
import conexao.conexaoWelviVio;

import core.model.SessaoAplicacao;
import core.model.TemaAplicacao;
import core.permissao.Modulos;
import core.permissao.Permissao;
import core.lorlanex.PoliticaCancelamentoLorlanex;

import fiscal.nfe.EnviarNFCe;
import fiscal.nfe.FiscalContext;
import fiscal.nfe.SelecionaCertificado;

import impressao.pdv.ImprimindoCupom;

import java.awt.Color;
import java.awt.Font;
import java.awt.Image;
import java.awt.Label;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.URL;
import java.sql.Connection;
import java.util.regex.PatternSyntaxException;

import javax.swing.AbstractAction;
import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.OverlayLayout;
import javax.swing.RowFilter;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;

import operacional.entrega.service.CancelamentoPedidoEntrega;

/**
 * A frame tied to a parent frame, grid, that is re-enabled on close, and to a
 * PdvOperacionalCallback that is handed to EnviarNFCe during cancellation.
 */
@SuppressWarnings("serial")
public class ConsultarPedidoSAT extends JFrame {

    /**
     * The order matters: initComponents creates jTabela, model is taken from it, and only then can
     * carregarTabela fill it. quantidade must be set before that first load because it is the SQL
     * LIMIT.
     */
    @SuppressWarnings("LeakingThisInConstructor")
    public ConsultarPedidoSAT(JFrame grid, PdvOperacionalCallback funcaoPDV) {
        initComponents();
        this.grid = grid;
        this.funcaoPDV = funcaoPDV;
        // 250 is the row limit of the first load; F1 or a click on the shortcut label replaces it
        // through mais.
        quantidade = 250;

        // initComponents sets DO_NOTHING_ON_CLOSE, so the title-bar close button does nothing by
        // itself and this listener sends it through fechar, which also re-enables grid.
        addWindowListener(
                new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                fechar();
            }
        });

        URL url = this.getClass().getResource("/imagens/icone da janela.png");
        Image iconeTitulo = Toolkit.getDefaultToolkit().getImage(url);
        this.setIconImage(iconeTitulo);
        // Centres the window on screen, which overrides the fixed location set in initComponents.
        this.setLocationRelativeTo(null);
        this.requestFocus();
        // The cast holds because initComponents installs a DefaultTableModel subclass. This is the
        // same model the table shows, and carregarTabela writes into it.
        model = (DefaultTableModel) jTabela.getModel();
        carregarTabela();
        atalho();

        // Columns 5, 6 and 7 stay in the model but get zero width so they can't be seen.
        // cancelarCupom reads 5 as the key and 6 as the receipt, and imprimir, the PDF action and
        // emailenviar read 7 as the stored file.
        TableColumnModel colunaModelo1 = jTabela.getColumnModel();
        colunaModelo1.getColumn(5).setMinWidth(0);
        colunaModelo1.getColumn(5).setPreferredWidth(0);
        colunaModelo1.getColumn(5).setMaxWidth(0);
        colunaModelo1.getColumn(6).setMinWidth(0);
        colunaModelo1.getColumn(6).setPreferredWidth(0);
        colunaModelo1.getColumn(6).setMaxWidth(0);
        colunaModelo1.getColumn(7).setMinWidth(0);
        colunaModelo1.getColumn(7).setPreferredWidth(0);
        colunaModelo1.getColumn(7).setMaxWidth(0);

        // Runs after initComponents because it colours the panel and labels created there.
        tema();
        // The transfer menu item appears only when Modulos.isWELVIVIO() returns true; the action
        // itself is not otherwise guarded.
        jMenuItemMultiloja.setVisible(Modulos.isWELVIVIO());
        setVisible(true);
    }

    /**
     * Gives the panel and the four labels the same background colour,
     * TemaAplicacao.corInternoFrente.
     */
    private void tema() {
        jPanel1.setBackground(TemaAplicacao.corInternoFrente);
        lblFiltro.setBackground(TemaAplicacao.corInternoFrente);
        lblBtDireito.setBackground(TemaAplicacao.corInternoFrente);
        lblRegistros.setBackground(TemaAplicacao.corInternoFrente);
        lblAtalhos.setBackground(TemaAplicacao.corInternoFrente);
    }

    private void atalho() {
        // WHEN_IN_FOCUSED_WINDOW makes these keys work wherever focus is inside the window. Escape,
        // F1, F5 and F6 match the shortcut label.
        this.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "evento1");
        this.getRootPane().getActionMap().put("evento1", new AbstractAction() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent e) {
                fechar();
            }
        });

        this.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_F1, 0), "evento2");
        this.getRootPane().getActionMap().put("evento2", new AbstractAction() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent e) {
                mais();
            }
        });

        // F5 goes through verificarPermImpressao, as the print menu item does, so the reprint
        // permission is checked before printing.
        this.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_F5, 0), "evento3");
        this.getRootPane().getActionMap().put("evento3", new AbstractAction() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent e) {
                verificarPermImpressao();
            }
        });

        this.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_F6, 0), "evento4");
        this.getRootPane().getActionMap().put("evento4", new AbstractAction() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent e) {
                // F6 and the "Cancelar Cupom" menu item share cancelar, so both paths use the same
                // permission and authoriser handling.
                cancelar();
            }
        });

    }//Fim Atalhos

    /**
     * Called by Escape, by the window close button and after a print, PDF or email action.
     * Re-enabling grid happens after dispose, and focus returns to it.
     */
    private void fechar() {
        dispose();
        grid.setEnabled(true);
        grid.requestFocus();
    }
//envia o cupom selecionado para a área de transferência welvivio

    @SuppressWarnings("static-access")
    public void transferir() {
        // Both connections are opened by try-with-resources and closed on exit. Any failure
        // inside, including the case where no row is selected (getSelectedRow gives -1 and the
        // table lookup throws), ends in the outer message dialog.
        try (conexaoWelviVio cxM = new conexaoWelviVio()) {
            try (ConexaoBD cx = new ConexaoBD()) {
                String id_grupoMultLojas = "";
                // Reads the id_ultimate linked to OperacionalContext.idSistema in rel_ultimate; if
                // no row matches, id_grupoMultLojas stays as the empty string.
                cxM.codSQLExepion("select * from rel_ultimate where chave = '" + OperacionalContext.idSistema + "'");
                if (cxM.rs.next()) {
                    id_grupoMultLojas = cxM.rs.getString("id_ultimate");
                }
                // The order number comes from column 0 of the selected view row. That row matches
                // the filtered view, because JTable.getValueAt takes view indices.
                cx.codSQLExepion("select * from tbl_consultapedido where pedido =" + jTabela.getValueAt(jTabela.getSelectedRow(), 0));
                if (cx.rs.next()) {
                    // Copies the order into rel_transferencia with status 1, the stored file as
                    // xml, salvo as datahora and valornota as valorliq. Single quotes in the file
                    // are doubled so the text can sit inside the SQL string literal.
                    cxM.codSQLExepion("insert into rel_transferencia ( id_pedido, status,  xml, datahora ,valorliq, id_ultimate)"
                            + " values (" + cx.rs.getString("pedido") + ",1, '" + cx.rs.getString("arquivo").replace("'", "''")
                            + "', '" + cx.rs.getString("salvo") + "',"
                            + cx.rs.getString("valornota") + ", " + id_grupoMultLojas + ")");
                }
                // Shown after the lookup even when no tbl_consultapedido row matched, in which
                // case nothing was inserted.
                JOptionPane.showMessageDialog(this, "Impressão na área de transferência");
            } catch (Exception e) {
                // The inner failure is rethrown with only its message, so the outer catch shows
                // that text in a dialog.
                throw new Exception(e.getMessage());
            }
        } catch (Exception e) {
            JOptionPane.showMessageDialog(this, e.getMessage());
        }
    }

    /**
     * Rebuilds the table from scratch: it empties the model, queries the newest quantidade
     * coupons, turns each status code into text and fills one row per record. On an exception the
     * dialog shows the message, and rows already added stay.
     */
    private void carregarTabela() {

        // The count is taken once and row 0 is removed that many times, because each removal
        // shifts the remaining rows up.
        int tamanho = model.getRowCount();//n linhas da tabela
        for (int i = 0; i < tamanho; i++) {
            model.removeRow(0);
        }
        String status = "";
        int linha = 0;
        try (ConexaoBD cx = new ConexaoBD()) {
            // Newest first by salvo, capped at quantidade. With 250 this returns the 250 most
            // recent coupons, and salvo comes back already formatted as DD/MM/YYYY HH24:MI text.
            cx.codSQLExepion("SELECT status, serie, pedido, nota, valornota, TO_CHAR(salvo, 'DD/MM/YYYY HH24:MI') AS salvo, xml, recibo, arquivo FROM tbl_consultapedido ORDER BY tbl_consultapedido.salvo DESC LIMIT " + quantidade);
            while (cx.rs.next()) {

                // These texts drive behaviour elsewhere: cancelarCupom, imprimir, the PDF action
                // and emailenviar act only when column 4 equals "Cupom emitido", so renaming that
                // label changes which rows can be acted on. Code 2 and any unlisted code show as
                // empty.
                switch (cx.rs.getInt("status")) {
                    case 0:
                        status = "Cupom cancelado";
                        break;
                    case 1:
                        status = "Cupom emitido";
                        break;
                    case 3:
                        status = "Em Processamento";
                        break;
                    case 4:
                        status = "Duplicidade";
                        break;
                    case 5:
                        status = "Inutilizado";
                        break;
                    case 6:
                        status = "Rejeitado";
                        break;
                    case 7:
                        status = "Emitido Contigência";
                        break;
                    default:
                        status = "";
                        break;
                }
                // An empty array still adds a full row, because DefaultTableModel pads the row
                // with nulls to the column count; the cells are then set by index at row linha.
                Object obj[] = {};
                model.addRow(obj);
                String serie;
                // The series is added to the note number, so nota 123 with serie 1 shows as
                // "123S1" and a null serie shows just "123".
                if (cx.rs.getString("serie") == null) {
                    serie = "";
                } else {
                    serie = "S" + cx.rs.getString("serie");
                }
                model.setValueAt(cx.rs.getString("pedido"), linha, 0);
                model.setValueAt(cx.rs.getString("nota") + serie, linha, 1);
                model.setValueAt(cx.rs.getString("salvo"), linha, 2);

                // Column 3 holds formatted money text, not a number, so sorting or filtering it
                // works on strings.
                model.setValueAt(FormatGeral.formatDinheiro().format(cx.rs.getBigDecimal("valornota")), linha, 3);
                model.setValueAt(status, linha, 4);
                model.setValueAt(cx.rs.getString("xml"), linha, 5);
                model.setValueAt(cx.rs.getString("recibo"), linha, 6);
                model.setValueAt(cx.rs.getString("arquivo"), linha, 7);
                linha++;
            }
            // linha equals the number of rows loaded, which can be below quantidade when the table
            // has fewer records.
            lblRegistros.setText(linha + " Registros");
        } catch (Exception e) {
            JOptionPane.showMessageDialog(this, e.getMessage());
        }
    }

    /**
     * Builds the popup menu (print, cancel, PDF, email, transfer, in that order), the eight-column
     * read-only table, the filter field with its listeners, and the GroupLayout panel that holds
     * them.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        jPopupMenu1 = new JPopupMenu();
        jMenuItemImprimir = new JMenuItem();
        jMenuItemCancelar = new JMenuItem();
        jMenuItemPDF = new JMenuItem();
        jMenuItemEmail = new JMenuItem();
        jMenuItemMultiloja = new JMenuItem();
        jPanel1 = new JPanel();
        jScrollPane1 = new JScrollPane();
        jTabela = new JTable();
        lblBtDireito = new Label();
        lblRegistros = new Label();
        lblAtalhos = new Label();
        lblFiltro = new Label();
        txFiltro = new JTextField();

        jMenuItemImprimir.setText("Imprimir Cupom");
        jMenuItemImprimir.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                jMenuItemImprimirActionPerformed(evt);
            }
        });
        jPopupMenu1.add(jMenuItemImprimir);

        jMenuItemCancelar.setText("Cancelar Cupom");
        jMenuItemCancelar.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                jMenuItemCancelarActionPerformed(evt);
            }
        });
        jPopupMenu1.add(jMenuItemCancelar);

        jMenuItemPDF.setText("Abrir PDF");
        jMenuItemPDF.setToolTipText("");
        jMenuItemPDF.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                jMenuItemPDFActionPerformed(evt);
            }
        });
        jPopupMenu1.add(jMenuItemPDF);

        jMenuItemEmail.setText("Enviar por e-mail");
        jMenuItemEmail.setToolTipText("");
        jMenuItemEmail.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                jMenuItemEmailActionPerformed(evt);
            }
        });
        jPopupMenu1.add(jMenuItemEmail);

        jMenuItemMultiloja.setText("Impressão Welvivio");
        jMenuItemMultiloja.setToolTipText("");
        jMenuItemMultiloja.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                jMenuItemMultilojaActionPerformed(evt);
            }
        });
        jPopupMenu1.add(jMenuItemMultiloja);

        setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
        setTitle("Consultar Pedido Faturado NFCe");
        // This fixed position is replaced by setLocationRelativeTo(null) in the constructor.
        setLocation(new Point(250, 100));
        setResizable(false);
        addFocusListener(new FocusAdapter() {
            @Override
            public void focusLost(FocusEvent evt) {
                formFocusLost(evt);
            }
        });
        // OverlayLayout stacks children on top of one another; the content pane holds only
        // jPanel1, so the panel fills it.
        getContentPane().setLayout(new OverlayLayout(getContentPane()));

        // Column order is relied on by index throughout: 0 order, 1 note, 2 issue time, 3 value, 4
        // status text, 5 key, 6 receipt, 7 stored file.
        jTabela.setModel(new DefaultTableModel(
                new Object [][] {

                },
                new String [] {
                    "Número Pedido", "Número Nota", "Emissao", "Valor", "Status", "XML", "rRec", "xmlString"
                }
                ) {
                    // Every entry is false, so isCellEditable refuses edits in all eight columns.
                    boolean[] canEdit = new boolean [] {
                        false, false, false, false, false, false, false, false
                    };

                    @Override
                    public boolean isCellEditable(int rowIndex, int columnIndex) {
                        return canEdit [columnIndex];
                    }
                });
                // The popup opens on the platform's popup trigger, and jTabelaMousePressed selects
                // the clicked row so the menu acts on that row.
                jTabela.setComponentPopupMenu(jPopupMenu1);
                jTabela.addMouseListener(new MouseAdapter() {
                    @Override
                    public void mousePressed(MouseEvent evt) {
                        jTabelaMousePressed(evt);
                    }
                    @Override
                    public void mouseClicked(MouseEvent evt) {
                        jTabelaMouseClicked(evt);
                    }
                });
                jTabela.addKeyListener(new KeyAdapter() {
                    @Override
                    public void keyPressed(KeyEvent evt) {
                        jTabelaKeyPressed(evt);
                    }
                });
                jScrollPane1.setViewportView(jTabela);

                lblBtDireito.setName(""); // NOI18N
                lblBtDireito.setText("Clique com o botão direito sob o pedido para abrir o menu");

                lblRegistros.setFont(new Font("Dialog", 1, 12)); // NOI18N
                lblRegistros.setName(""); // NOI18N
                lblRegistros.setText("0 Registros");

                lblAtalhos.setFont(new Font("Dialog", 1, 12)); // NOI18N
                lblAtalhos.setForeground(new Color(0, 0, 0));
                lblAtalhos.setName(""); // NOI18N
                lblAtalhos.setText("<F1> Clique aqui para mais registros  / <F5> Imprimir / <F6> Cancelar pedido / <Esc> Sair");
                lblAtalhos.addMouseListener(new MouseAdapter() {
                    @Override
                    public void mouseClicked(MouseEvent evt) {
                        lblAtalhosMouseClicked(evt);
                    }
                });

                lblFiltro.setFont(new Font("Dialog", 1, 12)); // NOI18N
                lblFiltro.setName(""); // NOI18N
                lblFiltro.setText("Filtro N° Pedido / N° Nota");

                // Of these handlers, only keyReleased filters the table; the others have empty
                // bodies.
                txFiltro.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent evt) {
                        txFiltroActionPerformed(evt);
                    }
                });
                txFiltro.addKeyListener(new KeyAdapter() {
                    @Override
                    public void keyTyped(KeyEvent evt) {
                        txFiltroKeyTyped(evt);
                    }
                    @Override
                    public void keyPressed(KeyEvent evt) {
                        txFiltroKeyPressed(evt);
                    }
                    @Override
                    public void keyReleased(KeyEvent evt) {
                        txFiltroKeyReleased(evt);
                    }
                });

                GroupLayout jPanel1Layout = new GroupLayout(jPanel1);
                jPanel1.setLayout(jPanel1Layout);
                jPanel1Layout.setHorizontalGroup(
                        jPanel1Layout.createParallelGroup(Alignment.LEADING)
                        .addGroup(jPanel1Layout.createSequentialGroup()
                                .addContainerGap()
                                .addGroup(jPanel1Layout.createParallelGroup(Alignment.LEADING)
                                        .addComponent(jScrollPane1)
                                        .addGroup(jPanel1Layout.createSequentialGroup()
                                                .addComponent(lblRegistros, PREFERRED_SIZE, DEFAULT_SIZE, PREFERRED_SIZE)
                                                .addPreferredGap(ComponentPlacement.RELATED, 183, Short.MAX_VALUE)
                                                .addComponent(lblAtalhos, PREFERRED_SIZE, DEFAULT_SIZE, PREFERRED_SIZE))
                                        .addGroup(jPanel1Layout.createSequentialGroup()
                                                .addGroup(jPanel1Layout.createParallelGroup(Alignment.LEADING)
                                                        .addComponent(lblBtDireito, PREFERRED_SIZE, DEFAULT_SIZE, PREFERRED_SIZE)
                                                        .addGroup(jPanel1Layout.createSequentialGroup()
                                                                .addComponent(lblFiltro, PREFERRED_SIZE, DEFAULT_SIZE, PREFERRED_SIZE)
                                                                .addGap(0, 0, 0)
                                                                .addComponent(txFiltro, PREFERRED_SIZE, 102, PREFERRED_SIZE)))
                                                .addGap(0, 0, Short.MAX_VALUE)))
                                .addContainerGap())
                );
                jPanel1Layout.setVerticalGroup(
                        jPanel1Layout.createParallelGroup(Alignment.LEADING)
                        .addGroup(Alignment.TRAILING, jPanel1Layout.createSequentialGroup()
                                .addContainerGap()
                                .addGroup(jPanel1Layout.createParallelGroup(Alignment.TRAILING)
                                        .addComponent(txFiltro, PREFERRED_SIZE, DEFAULT_SIZE, PREFERRED_SIZE)
                                        .addComponent(lblFiltro, PREFERRED_SIZE, DEFAULT_SIZE, PREFERRED_SIZE))
                                .addPreferredGap(ComponentPlacement.RELATED)
                                .addComponent(lblBtDireito, PREFERRED_SIZE, DEFAULT_SIZE, PREFERRED_SIZE)
                                .addGap(2, 2, 2)
                                .addComponent(jScrollPane1, DEFAULT_SIZE, 339, Short.MAX_VALUE)
                                .addGap(2, 2, 2)
                                .addGroup(jPanel1Layout.createParallelGroup(Alignment.LEADING)
                                        .addComponent(lblAtalhos, Alignment.TRAILING, PREFERRED_SIZE, DEFAULT_SIZE, PREFERRED_SIZE)
                                        .addComponent(lblRegistros, Alignment.TRAILING, PREFERRED_SIZE, DEFAULT_SIZE, PREFERRED_SIZE))
                                .addGap(2, 2, 2))
                );

                getContentPane().add(jPanel1);

                pack();
    }// </editor-fold>//GEN-END:initComponents

    private void jTabelaMouseClicked(MouseEvent evt) {//GEN-FIRST:event_jTabelaMouseClicked
    }//GEN-LAST:event_jTabelaMouseClicked

    private void jTabelaKeyPressed(KeyEvent evt) {//GEN-FIRST:event_jTabelaKeyPressed
    }//GEN-LAST:event_jTabelaKeyPressed

    private void formFocusLost(FocusEvent evt) {//GEN-FIRST:event_formFocusLost
    }//GEN-LAST:event_formFocusLost
// Estorna os produtos do pedido faturado e recarrega a tabela
    @SuppressWarnings("static-access")
    private void estornarProdutos(int numeroPedido, int idResponsavel) throws Exception {
        // Auto-commit is turned off so the whole reversal is committed as one unit; if anything
        // throws, commit is never reached and the message is shown instead.
        try (Connection cx = new ConexaoBD().conexao_2) {
            cx.setAutoCommit(false);
            PoliticaCancelamentoLorlanex.ResultadoCancelamento resultado = new MetodosEstornoPDV().estornarProdutosFaturamento(
                    cx, numeroPedido, Integer.valueOf(SessaoAplicacao.idFuncionario), idResponsavel);
            cx.commit();
            // The extra notice is shown only after a successful commit, when the result reports a
            // pending adjustment.
            if (resultado.possuiAjustePendente()) {
                JOptionPane.showMessageDialog(this, "Cancelamento concluído. Há ajuste LORLANEX pendente para revisão do RT.");
            }
        } catch (Exception e) {
            JOptionPane.showMessageDialog(this, e.getMessage());
        }
        // Runs whether the reversal succeeded or failed, so the table always reflects the database
        // afterwards.
        carregarTabela();
    }

    /**
     * Cancelar NFC-e chama a classe EnviarNFCe e transação é completada dentro
     * do método
     *
     * @return sempre false
     */
    @SuppressWarnings("static-access")
    private boolean cancelarCupom(JFrame grid) {
        // Column 0 is the order number and column 4 the status text written by carregarTabela.
        String id = (String) jTabela.getValueAt(jTabela.getSelectedRow(), 0);
        String statusP = (String) jTabela.getValueAt(jTabela.getSelectedRow(), 4);

        // Only rows whose status is exactly "Cupom emitido" can be cancelled; any other status,
        // including empty, gets the refusal message.
        if (statusP.equals("Cupom emitido")) {
            String mensagem;
            try {
                // The confirmation text depends on the order number; if building it fails, the
                // method stops before asking anything.
                mensagem = CancelamentoPedidoEntrega.mensagemConfirmacao(Integer.parseInt(id));
            } catch (Exception e) {
                JOptionPane.showMessageDialog(grid, e.getMessage());
                return false;
            }
            // showConfirmDialog returns 0 for Yes; No, Cancel or closing the dialog returns
            // another value and nothing happens.
            int confirma = JOptionPane.showConfirmDialog(grid, mensagem);
            if (0 == confirma) {
                try (ConexaoBD cx = new ConexaoBD()) {

                    // With no certificate loaded, only the certificate selector opens and no
                    // cancellation takes place, so the operator has to start the cancel again.
                    if (FiscalContext.obterCertificado() == null) {
                        new SelecionaCertificado(this);
                    } else {
                        // With auto-commit off, the delivery check, the fiscal cancellation's
                        // database work through the shared ConexaoBD, and the stock reversal
                        // belong to one transaction that is committed or rolled back below.
                        cx.conexao_2.setAutoCommit(false);
                        // If this throws, control goes to the catch below and no fiscal
                        // cancellation is attempted.
                        CancelamentoPedidoEntrega.validarSemEntregaRealizada(cx.conexao_2, Integer.parseInt(id));

                        @SuppressWarnings("static-access")
                        EnviarNFCe nf = new EnviarNFCe(funcaoPDV, this, null, cx);
                        String idPedido = (String) jTabela.getValueAt(jTabela.getSelectedRow(), 0);
                        String recibo = (String) jTabela.getValueAt(jTabela.getSelectedRow(), 6);
                        String chave = (String) jTabela.getValueAt(jTabela.getSelectedRow(), 5);
                        String retorno = nf.cancelarNFCe(recibo, chave, idPedido);
                        // Success is judged only by the returned text starting with "NF-e
                        // Cancelada"; any other reply rolls back the whole transaction.
                        if (retorno.startsWith("NF-e Cancelada")) {
                            // The stock reversal runs on the same connection as the delivery
                            // check, and it is committed only after the fiscal cancellation
                            // reports success. The acting employee is the session user and the
                            // authorising employee is the one who approved the cancellation.
                            PoliticaCancelamentoLorlanex.ResultadoCancelamento resultado = new MetodosEstornoPDV()
                                    .estornarProdutosFaturamento(cx.conexao_2, Integer.parseInt(id), SessaoAplicacao.idFunc, idAutorizadorCancelamento);
                            cx.conexao_2.commit();
                            JOptionPane.showMessageDialog(grid, retorno + resultado.mensagemAposSucesso());
                            // Reloading refreshes column 4, so the cancelled row no longer shows
                            // "Cupom emitido" and can't be cancelled twice from this view.
                            carregarTabela();
                        } else {
                            cx.conexao_2.rollback();
                            JOptionPane.showMessageDialog(grid, retorno);
                        }
                    }
                } catch (Exception e) {
                    JOptionPane.showMessageDialog(this, e.getMessage());
                }

            }
        } else {
            JOptionPane.showMessageDialog(grid, "Não permitido, status diferente de \"Cupom emitido\"");
        }
        return false;
    }

    private void jMenuItemImprimirActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jMenuItemImprimirActionPerformed
        verificarPermImpressao();

    }//GEN-LAST:event_jMenuItemImprimirActionPerformed

    /**
     * With the cancel permission, the session user is recorded as authoriser and the cancellation
     * starts at once. Otherwise the window is disabled and loginESenha opens with code 43; on
     * authorisation the returned responsible id becomes the authoriser, and on cancel nothing
     * runs.
     */
    @SuppressWarnings("static-access")
    private void cancelar() {

        // Inside the anonymous loginESenha subclass, this means that subclass, so the frame is
        // captured here to be passed to cancelarCupom.
        final JFrame grid = this;

        if (Permissao.isPermCancelarPedidoFaturado()) {
            idAutorizadorCancelamento = SessaoAplicacao.idFunc;
            cancelarCupom(this);
        } else {
            this.setEnabled(false);
            new loginESenha(this, "", 43) {

                @Override
                public void autorizado(String idResponsavel, String id) {
                    // idResponsavel arrives as text and is parsed; it must be set before
                    // cancelarCupom, which passes it to the stock reversal.
                    idAutorizadorCancelamento = Integer.parseInt(idResponsavel);
                    cancelarCupom(grid);
                }

                @Override
                public void cancelar() {
                }
            };
        }
    }

    private void jMenuItemCancelarActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jMenuItemCancelarActionPerformed
        cancelar();

    }//GEN-LAST:event_jMenuItemCancelarActionPerformed

    private void jTabelaMousePressed(MouseEvent evt) {//GEN-FIRST:event_jTabelaMousePressed
        // On a right click the row under the pointer is selected first so the popup menu
        // actions, which read getSelectedRow, act on the row that was clicked.
        if (evt.getButton() == MouseEvent.BUTTON3) {
            int col, row;
            col = jTabela.columnAtPoint(evt.getPoint());
            row = jTabela.rowAtPoint(evt.getPoint());
            // rowAtPoint and columnAtPoint return -1 when the click lands outside any cell, for
            // example in the empty area below the last row, and then the selection is left as it
            // was.
            if ((col != -1) && (row != -1)) {
                jTabela.setColumnSelectionInterval(col, col);
                jTabela.setRowSelectionInterval(row, row);
            }
        }
    }//GEN-LAST:event_jTabelaMousePressed

    private void lblAtalhosMouseClicked(MouseEvent evt) {//GEN-FIRST:event_lblAtalhosMouseClicked
        mais();
    }//GEN-LAST:event_lblAtalhosMouseClicked

    /**
     * Works only for rows with status "Cupom emitido", from the stored file in column 7, and
     * closes the window after ImprimindoCupom is created. Exceptions, including having no row
     * selected, are only printed to standard error.
     */
    private void jMenuItemPDFActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jMenuItemPDFActionPerformed
        try {
            String arquivo = (String) jTabela.getValueAt(jTabela.getSelectedRow(), 7);
            String status = (String) jTabela.getValueAt(jTabela.getSelectedRow(), 4);
            if (status.equals("Cupom emitido")) {
                new ImprimindoCupom(arquivo, 2, true) {

                    @Override
                    public void aposImpressao() {

                    }
                };

                fechar();
            }
        } catch (Exception e) {
            System.err.println(e);
        }
    }//GEN-LAST:event_jMenuItemPDFActionPerformed

    private void jMenuItemEmailActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jMenuItemEmailActionPerformed
        emailenviar();

    }//GEN-LAST:event_jMenuItemEmailActionPerformed

    private void jMenuItemMultilojaActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jMenuItemMultilojaActionPerformed
        transferir();
    }//GEN-LAST:event_jMenuItemMultilojaActionPerformed

    private void txFiltroActionPerformed(ActionEvent evt) {//GEN-FIRST:event_txFiltroActionPerformed
    }//GEN-LAST:event_txFiltroActionPerformed

    private void txFiltroKeyTyped(KeyEvent evt) {//GEN-FIRST:event_txFiltroKeyTyped
    }//GEN-LAST:event_txFiltroKeyTyped

    private void txFiltroKeyPressed(KeyEvent evt) {//GEN-FIRST:event_txFiltroKeyPressed
    }//GEN-LAST:event_txFiltroKeyPressed

    private void txFiltroKeyReleased(KeyEvent evt) {//GEN-FIRST:event_txFiltroKeyReleased
        // A new sorter is built on every key release, which also clears any column sort the user
        // had set.
        DefaultTableModel tbl = (DefaultTableModel) jTabela.getModel();
        TableRowSorter<TableModel> sorter = new TableRowSorter<>(tbl);
        jTabela.setRowSorter(sorter);
        // Dots, dashes and slashes are removed and the text is upper-cased, so typing "12-3"
        // searches for "123".
        String text = txFiltro.getText().toUpperCase().replace(".", "").replace("-", "").replace("/", "");
        if (text.length() == 0) {
            sorter.setRowFilter(null);
        } else {
            try {
                // regexFilter matches part of the text in column 0 (order) or column 1 (note with
                // series), so "123" keeps orders 1234 and 5123 and note "123S1". A bad pattern
                // such as "(" throws, and the new sorter is left with no filter, so every row
                // shows.
                sorter.setRowFilter(RowFilter.regexFilter(text, 0, 1));
            } catch (PatternSyntaxException pse) {
                System.err.println("Erro");
            }
        }
        // Enter moves focus to the table so the arrow keys and shortcuts can act on the filtered
        // rows.
        if (evt.getKeyCode() == KeyEvent.VK_ENTER) { //clicou enter dá o foco
            jTabela.requestFocus();
        }
        // JTable.getRowCount counts view rows, so after filtering the label shows only the
        // matching rows, not everything loaded.
        lblRegistros.setText(jTabela.getRowCount() + " Registros");
    }//GEN-LAST:event_txFiltroKeyReleased

    /**
     * Returns false only when the selected row is not "Cupom emitido". Otherwise it creates
     * ImprimindoCupom from the stored file in column 7, closes the window, then asks for an
     * address and sends "Pedido.pdf" through EnviarEmailOrcamentoService. An exception in the
     * first part returns true without asking for an address.
     */
    private boolean emailenviar() {
        try {
            String arquivo = (String) jTabela.getValueAt(jTabela.getSelectedRow(), 7);
            String status = (String) jTabela.getValueAt(jTabela.getSelectedRow(), 4);
            if (!status.equals("Cupom emitido")) {
                return false;
            }

            new ImprimindoCupom(arquivo, 2, false) {
                @Override
                public void aposImpressao() {
                }
            };

            fechar();
        } catch (Exception e) {
            System.err.println(e);
            return true;
        }

        String email = "";
        String nomeCliente = "";
        try {
            String cliente = "";
            if (nomeCliente != null) {
                cliente = nomeCliente;
            }
            // The dialog returns null when the operator cancels, and in that case no message is
            // shown.
            email = JOptionPane.showInputDialog(this, "E-mail do destinatário " + cliente, email.toLowerCase().trim());
            if (email != null) {
                if (email.length() > 5) {
                    new EnviarEmailOrcamentoService(email, "Pedido.pdf");
                    JOptionPane.showMessageDialog(this, "E-mail enviado com sucesso");
                } else {
                    JOptionPane.showMessageDialog(this, "E-mail não enviado");
                }
            }
        } catch (Exception e) {
            JOptionPane.showMessageDialog(this, "ERRO53: " + e.getMessage());
        }
        return true;
    }

    /**
     * Integer.valueOf throws on cancel (null) or on non-numeric input, and the empty catch then
     * keeps the previous quantidade without reloading. A valid number, such as 1000, becomes the
     * new LIMIT and the table is reloaded.
     */
    private void mais() {
        String quant = JOptionPane.showInputDialog(this, "Informe a quantidade de registros.");
        try {
            quantidade = Integer.valueOf(quant);
            carregarTabela();
        } catch (Exception e) {
        }
    }

    /**
     * With the reprint permission, imprimir runs at once. Otherwise loginESenha opens with the
     * session employee and code 95, imprimir runs only after authorisation, and cancelling does
     * nothing.
     */
    @SuppressWarnings("static-access")
    private void verificarPermImpressao() {
        if (Permissao.isPermImprimirSegViaCupom()) {
            imprimir();
        } else {
            new loginESenha(this, SessaoAplicacao.idFuncionario, 95) {

                @Override
                public void autorizado(String idResponsavel, String id) {
                    imprimir();
                }

                @Override
                public void cancelar() {
                }
            };
        }
    }

    /**
     * Reprints only rows whose status is "Cupom emitido", using the stored file in column 7, with
     * a title that carries the order number from column 0, then closes the window. Failures,
     * including having no row selected, are only printed to standard error.
     */
    private void imprimir() {
        try {
            String xml = (String) jTabela.getValueAt(jTabela.getSelectedRow(), 7);
            String status = (String) jTabela.getValueAt(jTabela.getSelectedRow(), 4);
            if (status.equals("Cupom emitido")) {
                new ImprimindoCupom(this, xml, "2\u00AA VIA CUPOM FISCAL, PEDIDO N." + jTabela.getValueAt(jTabela.getSelectedRow(), 0), 2) {

                    @Override
                    public void aposImpressao() {
                    }
                };

                fechar();
            }
        } catch (Exception e) {
            System.err.println(e);
        }
    }

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private final DefaultTableModel model;
    /**
     * The LIMIT used by carregarTabela: 250 after construction, then whatever valid number mais
     * last read.
     */
    private int quantidade;
    /**
     * The parent frame that fechar re-enables and focuses when this window closes.
     */
    private final JFrame grid;
    /**
     * Handed to EnviarNFCe when a coupon is cancelled.
     */
    private final PdvOperacionalCallback funcaoPDV;
    /**
     * Employee who authorised the cancellation passed to the stock reversal.
     */
    private int idAutorizadorCancelamento;
    private JMenuItem jMenuItemCancelar;
    private JMenuItem jMenuItemEmail;
    private JMenuItem jMenuItemImprimir;
    private JMenuItem jMenuItemMultiloja;
    private JMenuItem jMenuItemPDF;
    private JPanel jPanel1;
    private JPopupMenu jPopupMenu1;
    private JScrollPane jScrollPane1;
    private JTable jTabela;
    private Label lblAtalhos;
    private Label lblBtDireito;
    private Label lblFiltro;
    private Label lblRegistros;
    private JTextField txFiltro;

    // End of variables declaration//GEN-END:variables
}
