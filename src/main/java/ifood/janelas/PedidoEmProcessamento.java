/*
 * Shows the orders stored in the ifood_pedidos table in a Swing table, refreshes them every ten
 * seconds from a background thread, and lets the user act on the selected order through a
 * right-click menu. The constructor loads credentials, builds the widgets, creates the
 * ActionsEndpoint and starts the refresh loop. That loop stops once the volatile janelaAberta flag
 * turns false, either when the window closes or after a cancellation reason is chosen.
 * alimentarTabela fills the status column with text from retornarTipoEventoemPortugues, and
 * atualizarMenuDeContexto reads that same text back to decide which menu actions are enabled for
 * the pressed row. Each action takes the order id from column 0 of the selected row and passes it
 * to the endpoint, while printing reads the order XML from the database and hands it to
 * OrderPrint.
 */
package ifood.janelas;

import norvotor.ui.metodos.FormatGeral;

import conexao.ConexaoBD;

import ifood.IfoodLegacyContext;
import ifood.endpoint.order.ActionsEndpoint;
import ifood.funcao.Autenticador;
import ifood.funcao.Credenciais;
import ifood.model.orderSupport.CancellationCode;

import impressao.print.OrderPrint;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.LayoutStyle;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.table.DefaultTableModel;

/**
 * Every table and menu update runs on the event thread: the refresh loop goes through
 * invokeAndWait, and the listeners are already called there.
 */
@Deprecated
public class PedidoEmProcessamento extends JFrame {

    private JPopupMenu menuDeContexto;
    /**
     * Obtained once in the constructor and shared by the actionsEndpoint field and by the separate
     * endpoint that gerarCancellationCode builds.
     */
    private Credenciais credenciais;
    private ActionsEndpoint actionsEndpoint;
    /**
     * Written on the event thread, by the window close and by a cancellation choice, and read by
     * the refresh thread; volatile makes the false value visible to that thread so its loop can
     * end.
     */
    private volatile boolean janelaAberta;
    private JButton botao_atualizar;
    private JPopupMenu menuOpcoes;
    private JScrollPane jScrollPane1;
    private JMenuItem menuitem_aceitarSolicitacaoCancelamento;
    private JMenuItem menuitem_despachado;
    private JMenuItem menuitem_iniciarPreparo;
    private JMenuItem menuitem_obterCodigoCancelamento;
    private JMenuItem menuitem_prontoParaRetirar;
    private JMenuItem menuitem_recusarSolicitacaoCancelamento;
    private JMenuItem menuitem_solicitarCancelamento;
    private JTable tabela_pedidosProcessamento;

    /**
     * If Autenticador or the ActionsEndpoint constructor throws, the exception leaves the
     * constructor before setVisible, so no window is shown and no refresh thread starts.
     */
    public PedidoEmProcessamento() throws Exception {
        Autenticador autenticador = new Autenticador();
        this.credenciais = autenticador.getCredenciais();
        // The widgets must exist before the refresh thread starts, because alimentarTabela reads
        // the table model on its first pass.
        initComponents();
        this.actionsEndpoint = new ActionsEndpoint(credenciais);
        setVisible(true);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                // Cleared first so the refresh loop stops at its next check; the main window is
                // restored only after this frame is disposed.
                janelaAberta = false;
                dispose();
                IfoodLegacyContext.restaurarJanelaPrincipal();
            }
        });
        tema();

        // Set before the thread starts; if the thread ran first, it would see false and leave the
        // loop without a single refresh.
        janelaAberta = true;
        new Thread() {
            @Override
            public void run() {
                try {
                    // The loop stops when janelaAberta is false at its check. Each refresh runs on
                    // the event thread, and a failed refresh is only printed, so automatic updates
                    // go on. A refresh already running when the window closes still completes.
                    while (janelaAberta) {
                        // invokeAndWait blocks this thread until the refresh finishes, so
                        // refreshes never overlap and the ten-second pause counts from the end of
                        // each one.
                        SwingUtilities.invokeAndWait(() -> {
                            try {
                                alimentarTabela();
                            } catch (Exception e) {
                                System.err.println("ERRO " + e.getMessage());
                            }
                        });
                        Thread.sleep(10000); // atualização automatizada de 10 segundos
                    }
                } catch (Exception e) {
                    // Reached if invokeAndWait or sleep throws, for example on interrupt; the loop
                    // then ends for good, and after that only the Atualizar button refreshes the
                    // table.
                    System.err.println("ERRO " + e.getMessage());
                }
            }
        }.start();
    }

    private void tema() {
        // Loads the window icon from the classpath and applies the shared background colour held
        // by IfoodLegacyContext.
        URL url = getClass().getResource("/imagens/icone da janela.png");
        Image iconeTitulo = Toolkit.getDefaultToolkit().getImage(url);
        setIconImage(iconeTitulo);
        setBackground(IfoodLegacyContext.corInterno);
    }

    @SuppressWarnings("unchecked")
    private void initComponents() {

        menuOpcoes = new JPopupMenu();
        menuitem_iniciarPreparo = new JMenuItem();
        menuitem_prontoParaRetirar = new JMenuItem();
        menuitem_despachado = new JMenuItem();
        menuitem_obterCodigoCancelamento = new JMenuItem();
        menuitem_solicitarCancelamento = new JMenuItem();
        menuitem_aceitarSolicitacaoCancelamento = new JMenuItem();
        menuitem_recusarSolicitacaoCancelamento = new JMenuItem();
        // Kept local rather than in a field, so atualizarMenuDeContexto never changes it and
        // printing stays enabled for every status.
        JMenuItem menuitem_imprimir = new JMenuItem();
        jScrollPane1 = new JScrollPane();
        tabela_pedidosProcessamento = new JTable();
        botao_atualizar = new JButton();

        menuitem_imprimir.setText("Imprimir");
        menuitem_imprimir.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                menuitem_imprimirActionPerformed(evt);
            }
        });
        menuOpcoes.add(menuitem_imprimir);

        menuitem_iniciarPreparo.setText("Iniciar preparo");
        menuitem_iniciarPreparo.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                // The empty handler runs first, then the endpoint call with the selected order id,
                // which is null if no row is selected; any failure is only printed to stderr. The
                // other action items below follow the same pattern.
                menuitem_iniciarPreparoActionPerformed(evt);
                try {
                    actionsEndpoint.iniciarPreparoPedido(retornarOrderIdDaLinhaSelecionada());
                } catch (Exception e) {
                    System.err.println("Erro menuitem_iniciarPreparo.addActionListener(new java.awt.event.ActionListener()" + e.getMessage());
                }
            }
        });
        menuOpcoes.add(menuitem_iniciarPreparo);

        menuitem_prontoParaRetirar.setText("Pronto para retirar");
        menuitem_prontoParaRetirar.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                menuitem_prontoParaRetirarActionPerformed(evt);
                try {
                    actionsEndpoint.indicarPedidoComoProntoParaRetirada(retornarOrderIdDaLinhaSelecionada());
                } catch (Exception e) {
                    System.err.println("Erro menuitem_prontoParaRetirar.addActionListener(new java.awt.event.ActionListener()" + e.getMessage());

                }
            }
        });
        menuOpcoes.add(menuitem_prontoParaRetirar);

        menuitem_despachado.setText("Despachado");
        menuitem_despachado.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                menuitem_despachadoActionPerformed(evt);
                try {
                    actionsEndpoint.indicarQueOrdemFoiDespachada(retornarOrderIdDaLinhaSelecionada());
                } catch (Exception e) {
                    System.err.println("Erro menuitem_despachado.addActionListener(new java.awt.event.ActionListener()" + e.getMessage());
                }
            }
        });
        menuOpcoes.add(menuitem_despachado);

        menuitem_obterCodigoCancelamento.setText("Obter código de cancelamento");
        // No listener is attached to this item, and atualizarMenuDeContexto hides it on each call.
        menuOpcoes.add(menuitem_obterCodigoCancelamento);

        menuitem_solicitarCancelamento.setText("Solicitar cancelamento");
        menuitem_solicitarCancelamento.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                menuitem_solicitarCancelamentoActionPerformed(evt);
                // The id is read once and used for both the code lookup and the request, so the
                // same order is cancelled even if the selection changes while the dialog is open.
                String orderId = retornarOrderIdDaLinhaSelecionada();
                try {
                    // gerarCancellationCode returns null when no codes come back or the dialog is
                    // closed without a choice. In that case no request is sent.
                    CancellationCode cancellationCode = gerarCancellationCode(orderId);
                    if (cancellationCode != null) {
                        // By this point gerarCancellationCode has already disposed this window, so
                        // the request is sent after the frame is gone; a failure is only printed.
                        actionsEndpoint.solicitarCancelamentoDePedido(orderId, cancellationCode);
                    }
                } catch (Exception e) {
                    System.err.println("Erro menuitem_solicitarCancelamento.addActionListener(new java.awt.event.ActionListener() " + e.getMessage());
                }
            }
        });
        menuOpcoes.add(menuitem_solicitarCancelamento);

        menuitem_aceitarSolicitacaoCancelamento.setText("Aceitar solicitação de cancelamento");
        menuitem_aceitarSolicitacaoCancelamento.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                menuitem_aceitarSolicitacaoCancelamentoActionPerformed(evt);
                try {
                    actionsEndpoint.aceitarSolicitacaoDeCancelamentoDeCliente(retornarOrderIdDaLinhaSelecionada());
                } catch (Exception e) {
                    System.err.println("Erro menuitem_aceitarSolicitacaoCancelamento.addActionListener(new java.awt.event.ActionListener() " + e.getMessage());
                }
            }
        });
        menuOpcoes.add(menuitem_aceitarSolicitacaoCancelamento);

        menuitem_recusarSolicitacaoCancelamento.setText("Recusar solicitação de cancelamento");
        menuitem_recusarSolicitacaoCancelamento.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                menuitem_recusarSolicitacaoCancelamentoActionPerformed(evt);
                try {
                    actionsEndpoint.recusarSolicitacaoDeCancelamentoDeCliente(retornarOrderIdDaLinhaSelecionada());
                } catch (Exception e) {

                    System.err.println("Erro actionsEndpoint.recusarSolicitacaoDeCancelamentoDeCliente(retornarOrderIdDaLinhaSelecionada()); " + e.getMessage());
                }
            }
        });
        menuOpcoes.add(menuitem_recusarSolicitacaoCancelamento);

        // DISPOSE_ON_CLOSE disposes the frame on close; the windowClosing listener added in the
        // constructor is what stops the refresh loop and restores the main window.
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

        // Six columns; other methods rely on column 0 holding the order id and column 3 holding
        // the translated status.
        tabela_pedidosProcessamento.setModel(new DefaultTableModel(
                new Object[][]{},
                new String[]{
                    "ID PEDIDO", "DATA / HORA", "ÚLTIMA ATUALIZAÇÃO", "STATUS", "CLIENTE", "VALOR"
                }));
        // Attaching the menu to the table lets Swing open it on the platform's popup gesture.
        tabela_pedidosProcessamento.setComponentPopupMenu(menuOpcoes);
        jScrollPane1.setViewportView(tabela_pedidosProcessamento);
        tabela_pedidosProcessamento.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                // rowAtPoint returns -1 for a point below the last row; the bounds check then
                // clears the selection instead of selecting a row.
                int row = tabela_pedidosProcessamento.rowAtPoint(e.getPoint());
                if (row >= 0 && row < tabela_pedidosProcessamento.getRowCount()) {
                    // Selecting on press, before the popup appears, makes a right click choose the
                    // row that every menu action and the print item will act on.
                    tabela_pedidosProcessamento.setRowSelectionInterval(row, row);
                    atualizarMenuDeContexto(row);
                } else {
                    tabela_pedidosProcessamento.clearSelection();
                }

                // isPopupTrigger is true on press only on platforms whose popup gesture fires on
                // press.
                if (e.isPopupTrigger() && e.getComponent() instanceof JTable) {
                    menuOpcoes.show(e.getComponent(), e.getX(), e.getY());
                }
            }
        });

        botao_atualizar.setText("Atualizar");
        botao_atualizar.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                botao_atualizarActionPerformed(evt);
            }
        });

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        // The button sits at the right: a container gap with preferred width 1160, which can grow
        // without limit, pushes it to the far edge, while the scroll pane spans the full width
        // below it.
        layout.setHorizontalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(layout.createSequentialGroup()
                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                        .addGroup(layout.createSequentialGroup()
                                                .addContainerGap(1160, Short.MAX_VALUE)
                                                .addComponent(botao_atualizar))
                                        .addComponent(jScrollPane1))
                                .addContainerGap())
        );
        // Vertically the button comes first, then an unrelated-size gap, then the scroll pane with
        // preferred height 662, which takes all extra height.
        layout.setVerticalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                                .addContainerGap()
                                .addComponent(botao_atualizar)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                                .addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 662, Short.MAX_VALUE)
                                .addContainerGap())
        );

        // pack sizes the frame from these preferred sizes.
        pack();
    }

    private void menuitem_imprimirActionPerformed(ActionEvent evt) {
        // getSelectedRow gives the row chosen by the last mouse press or restored by the latest
        // refresh.
        int rowIndex = tabela_pedidosProcessamento.getSelectedRow();
        String idPedidoSelecionado = tabela_pedidosProcessamento.getValueAt(rowIndex, 0).toString();
        String xml = "";
        try (Connection cx = new ConexaoBD().conexao_2) {
            // Reads the stored XML of the tbl_pedido row linked to the selected ifood_pedidos id;
            // only the first result row is used.
            PreparedStatement ps = cx.prepareStatement("SELECT xml FROM tbl_pedido INNER JOIN ifood_pedidos ON tbl_pedido.id_ifood_pedidos = ifood_pedidos.id WHERE ifood_pedidos.id = ?");
            ps.setString(1, idPedidoSelecionado);
            ResultSet rs = ps.executeQuery();
            if (rs.next()) {
                xml = rs.getString("xml");
            }
            // Runs even when no row matched, so OrderPrint then receives the empty string set
            // above.
            new OrderPrint(this, xml);
        } catch (SQLException e) {
            System.err.println(e.getMessage());
        }
    }

    @SuppressWarnings("unused")
    private void menuitem_iniciarPreparoActionPerformed(ActionEvent evt) {

    }

    @SuppressWarnings("unused")
    private void menuitem_prontoParaRetirarActionPerformed(ActionEvent evt) {

    }

    @SuppressWarnings("unused")
    private void menuitem_despachadoActionPerformed(ActionEvent evt) {

    }

    @SuppressWarnings("unused")
    private void menuitem_aceitarSolicitacaoCancelamentoActionPerformed(ActionEvent evt) {

    }

    @SuppressWarnings("unused")
    private void menuitem_recusarSolicitacaoCancelamentoActionPerformed(ActionEvent evt) {

    }

    @SuppressWarnings("unused")
    private void menuitem_solicitarCancelamentoActionPerformed(ActionEvent evt) {

    }

    private void atualizarMenuDeContexto(int row) {
        // This item is hidden on every call, whatever the row.
        menuitem_obterCodigoCancelamento.setVisible(false);

        // Only the four order actions are disabled here; accept and refuse keep whatever state the
        // last call left them in.
        if (row == - 1) {
            menuitem_iniciarPreparo.setEnabled(false);
            menuitem_prontoParaRetirar.setEnabled(false);
            menuitem_despachado.setEnabled(false);
            menuitem_solicitarCancelamento.setEnabled(false);
            return;
        } // se nenhuma linha estiver selecionada, desabilita as ações do pedido.

        // Column 3 holds the text written by alimentarTabela, which is the output of
        // retornarTipoEventoemPortugues. It is matched here as exact text against the Portuguese
        // texts below; the codes it does not translate show as "" and fall to the default.
        String status = tabela_pedidosProcessamento.getValueAt(row, 3).toString();

        // Example: a row from a PLACED event shows NOVO_PEDIDO, which has no case, so the default
        // enables only Iniciar preparo and Solicitar cancelamento. A
        // CONSUMER_CANCELLATION_REQUESTED row keeps its code unchanged and enables only accepting
        // or refusing the request.
        switch (status) {
            case "CONFIRMADO" -> {
                menuitem_iniciarPreparo.setEnabled(true);
                menuitem_prontoParaRetirar.setEnabled(true);
                menuitem_despachado.setEnabled(true);
                menuitem_solicitarCancelamento.setEnabled(true);
                menuitem_aceitarSolicitacaoCancelamento.setEnabled(false);
                menuitem_recusarSolicitacaoCancelamento.setEnabled(false);
            }
            case "CONSUMER_CANCELLATION_DENIED" -> {
                menuitem_iniciarPreparo.setEnabled(true);
                menuitem_prontoParaRetirar.setEnabled(true);
                menuitem_despachado.setEnabled(true);
                menuitem_solicitarCancelamento.setEnabled(true);
                menuitem_aceitarSolicitacaoCancelamento.setEnabled(false);
                menuitem_recusarSolicitacaoCancelamento.setEnabled(false);
            }
            // Once preparation has started, starting it again is disabled, while ready, dispatched
            // and the cancellation request stay available.
            case "PREPARAÇÃO_COMEÇADA" -> {
                menuitem_iniciarPreparo.setEnabled(false);
                menuitem_prontoParaRetirar.setEnabled(true);
                menuitem_despachado.setEnabled(true);
                menuitem_solicitarCancelamento.setEnabled(true);
                menuitem_aceitarSolicitacaoCancelamento.setEnabled(false);
                menuitem_recusarSolicitacaoCancelamento.setEnabled(false);
            }
            // From dispatch onward, and likewise for ready-for-pickup below, the only order action
            // left is a cancellation request.
            case "DESPACHOU" -> {
                menuitem_iniciarPreparo.setEnabled(false);
                menuitem_prontoParaRetirar.setEnabled(false);
                menuitem_despachado.setEnabled(false);
                menuitem_solicitarCancelamento.setEnabled(true);
                menuitem_aceitarSolicitacaoCancelamento.setEnabled(false);
                menuitem_recusarSolicitacaoCancelamento.setEnabled(false);
            }
            case "PRONTO_PARA_SER_RETIRADO" -> {
                menuitem_iniciarPreparo.setEnabled(false);
                menuitem_prontoParaRetirar.setEnabled(false);
                menuitem_despachado.setEnabled(false);
                menuitem_solicitarCancelamento.setEnabled(true);
                menuitem_aceitarSolicitacaoCancelamento.setEnabled(false);
                menuitem_recusarSolicitacaoCancelamento.setEnabled(false);
            }
            // Finished and cancelled orders allow no order action; printing remains, since that
            // item is never toggled.
            case "CONCLUIDO" -> {
                menuitem_iniciarPreparo.setEnabled(false);
                menuitem_prontoParaRetirar.setEnabled(false);
                menuitem_despachado.setEnabled(false);
                menuitem_solicitarCancelamento.setEnabled(false);
                menuitem_aceitarSolicitacaoCancelamento.setEnabled(false);
                menuitem_recusarSolicitacaoCancelamento.setEnabled(false);
            }
            case "CANCELADO" -> {
                menuitem_iniciarPreparo.setEnabled(false);
                menuitem_prontoParaRetirar.setEnabled(false);
                menuitem_despachado.setEnabled(false);
                menuitem_solicitarCancelamento.setEnabled(false);
                menuitem_aceitarSolicitacaoCancelamento.setEnabled(false);
                menuitem_recusarSolicitacaoCancelamento.setEnabled(false);
            }
            case "CANCELLATION_REQUESTED" -> {
                menuitem_iniciarPreparo.setEnabled(false);
                menuitem_prontoParaRetirar.setEnabled(false);
                menuitem_despachado.setEnabled(false);
                menuitem_solicitarCancelamento.setEnabled(false);
                menuitem_aceitarSolicitacaoCancelamento.setEnabled(false);
                menuitem_recusarSolicitacaoCancelamento.setEnabled(false);
            }
            case "CONSUMER_CANCELLATION_ACCEPTED" -> {
                menuitem_iniciarPreparo.setEnabled(false);
                menuitem_prontoParaRetirar.setEnabled(false);
                menuitem_despachado.setEnabled(false);
                menuitem_solicitarCancelamento.setEnabled(false);
                menuitem_aceitarSolicitacaoCancelamento.setEnabled(false);
                menuitem_recusarSolicitacaoCancelamento.setEnabled(false);
            }
            case "CONSUMER_CANCELLATION_REQUESTED" -> {
                menuitem_iniciarPreparo.setEnabled(false);
                menuitem_prontoParaRetirar.setEnabled(false);
                menuitem_despachado.setEnabled(false);
                menuitem_solicitarCancelamento.setEnabled(false);
                menuitem_aceitarSolicitacaoCancelamento.setEnabled(true);
                menuitem_recusarSolicitacaoCancelamento.setEnabled(true);
            }
            default -> {
                menuitem_iniciarPreparo.setEnabled(true);
                menuitem_prontoParaRetirar.setEnabled(false);
                menuitem_despachado.setEnabled(false);
                menuitem_solicitarCancelamento.setEnabled(true);
                menuitem_aceitarSolicitacaoCancelamento.setEnabled(false);
                menuitem_recusarSolicitacaoCancelamento.setEnabled(false);
            }
        }
    }


    @SuppressWarnings("unused")
    private void botao_atualizarActionPerformed(ActionEvent evt) {
        try {
            // Called on the event thread by the Atualizar button, so it needs no invokeAndWait;
            // failures print a stack trace instead of the short message the timer prints.
            alimentarTabela();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds the whole table from every row of ifood_pedidos, with no filter on status, and
     * keeps the user's selection by order id rather than by row index.
     */
    private void alimentarTabela() throws SQLException {
        DefaultTableModel model = (DefaultTableModel) tabela_pedidosProcessamento.getModel();
        int linhaSelecionada = tabela_pedidosProcessamento.getSelectedRow();
        // The id is captured before clearing, because setRowCount(0) removes all rows and with
        // them the selection.
        Object idSelecionado = linhaSelecionada != -1 ? tabela_pedidosProcessamento.getValueAt(linhaSelecionada, 0) : null;
        // The table is cleared before the connection opens, so if the query fails the table stays
        // empty until the next successful refresh.
        model.setRowCount(0);  // Limpa a tabela atual

        try (Connection cx = new ConexaoBD().conexao_2;
             PreparedStatement ps = cx.prepareStatement("SELECT id, pedido_criado, tipo_evento, nome_cliente, total_pedido FROM ifood_pedidos");
             ResultSet rs = ps.executeQuery()) {

            while (rs.next()) {
                String idPedido = rs.getString("id");
                Timestamp dataHora = rs.getTimestamp("pedido_criado");
                // Formata o Timestamp para o formato desejado.
                // Você pode mudar o formato de acordo com suas necessidades.
                SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
                // The pattern puts the month before the day and uses a 24-hour clock.
                String dataHoraFormatada = sdf.format(dataHora);
                // Columns 2 and 3 both get the same translated tipo_evento value; column 3 is the
                // one atualizarMenuDeContexto reads.
                String ultimaAtualizacao = retornarTipoEventoemPortugues(rs.getString("tipo_evento")); // Se você tiver um campo para última atualização, substitua aqui
                String status = retornarTipoEventoemPortugues(rs.getString("tipo_evento")); // Você pode querer buscar o status de outro lugar
                String cliente = rs.getString("nome_cliente");
                BigDecimal valor = rs.getBigDecimal("total_pedido");

                // The id is stored as the String from getString, which
                // retornarOrderIdDaLinhaSelecionada casts back and the selection restore compares
                // with equals.
                Object[] row = {idPedido, dataHoraFormatada, ultimaAtualizacao, status, cliente, FormatGeral.formatDinheiro().format(valor)};
                model.addRow(row);
            }

            // Mantém o pedido selecionado; se ele não existir mais, seleciona a primeira linha
            int linhaParaSelecionar = 0;
            // Example: if the selected order was in row 2 and now lands in row 5, row 5 is
            // reselected; if it is gone or nothing was selected, no match is found and row 0 is
            // selected.
            for (int i = 0; i < model.getRowCount(); i++) {
                if (idSelecionado != null && idSelecionado.equals(model.getValueAt(i, 0))) {
                    linhaParaSelecionar = i;
                    break;
                }
            }
            // With zero rows no selection is set, since setRowSelectionInterval(0, 0) would be out
            // of range.
            if (model.getRowCount() > 0) {
                tabela_pedidosProcessamento.setRowSelectionInterval(linhaParaSelecionar, linhaParaSelecionar);
            }
        }
    }

    /**
     * Fetches the cancellation reasons allowed for orderId, lets the user pick one by description
     * in a modal dialog, and returns the matching CancellationCode or null. A fresh
     * ActionsEndpoint is built from the same credentials for the lookup.
     */
    public CancellationCode gerarCancellationCode(String orderId) throws Exception {
        ActionsEndpoint actionsEndpoint = new ActionsEndpoint(credenciais);
        List<CancellationCode> cancellationCodes = actionsEndpoint.obterCodigoDeCancelamentoPorId(orderId);

        if (cancellationCodes != null && !cancellationCodes.isEmpty()) {
            List<String> descriptions = new ArrayList<>();

            for (CancellationCode cancellationCode : cancellationCodes) {
                descriptions.add(cancellationCode.getDescription());
            }

            // The dialog lists the descriptions with the first one preselected; it returns the
            // chosen description string, or null if the user cancels or closes it.
            Object selectedCancellationOption = JOptionPane.showInputDialog(this, "Selecione o motivo de estar cancelando esse pedido:",
                    "Motivo do Cancelamento",
                    JOptionPane.PLAIN_MESSAGE,
                    null,
                    descriptions.toArray(),
                    descriptions.get(0));

            if (selectedCancellationOption != null) {
                for (CancellationCode code : cancellationCodes) {
                    // Matching is by description text, so if two codes share a description, the
                    // first one in the list is returned.
                    if (code.getDescription().equals(selectedCancellationOption)) {
                        // The window is closed here the same way as in windowClosing.
                        janelaAberta = false;
                        dispose(); // Feche a janela somente após a seleção.
                        IfoodLegacyContext.restaurarJanelaPrincipal();
                        return code;  // Retorna o objeto CancellationCode inteiro.
                    }
                }
            }

        } else {
            // A null or empty list only logs to stdout and leads to a null return, with no dialog
            // shown.
            System.out.println("Nenhum código de cancelamento disponível para o pedido.");
        }

        return null;  // Se nada for selecionado, retorna null.
    }

    private String retornarOrderIdDaLinhaSelecionada() {
        // Returns null when no row is selected, for example after a press below the last row
        // cleared the selection.
        int rowIndex = tabela_pedidosProcessamento.getSelectedRow();
        if (rowIndex != - 1) {
            // The cast holds because alimentarTabela stores the id as a String.
            String idPedidoSelecionado = (String) tabela_pedidosProcessamento.getValueAt(rowIndex, 0);
            System.out.println(idPedidoSelecionado);
            return idPedidoSelecionado;
        }
        return null;
    }

    /**
     * Maps an event code from tipo_evento to the Portuguese text shown in the two status columns
     * and matched by atualizarMenuDeContexto.
     */
    private String retornarTipoEventoemPortugues(String evento) {
        // A null evento throws NullPointerException from this switch, and inside a refresh that
        // fails that refresh. Only the listed codes are translated; any other value maps
        // to an empty string.
        switch (evento) {
            case "CONCLUDED" -> {
                return "CONCLUIDO";
            }
            case "CANCELLED" -> {
                return "CANCELADO";
            }
            // PLACED becomes NOVO_PEDIDO, which atualizarMenuDeContexto handles through its
            // default branch.
            case "PLACED" -> {
                return "NOVO_PEDIDO";
            }
            case "CONFIRMED" -> {
                return "CONFIRMADO";
            }
            case "PREPARATION_STARTED" -> {
                return "PREPARAÇÃO_COMEÇADA";
            }
            case "DISPATCHED" -> {
                return "DESPACHOU";
            }
            case "READY_TO_PICKUP" -> {
                return "PRONTO_PARA_SER_RETIRADO";
            }
            // This code is passed through unchanged, so the status column shows it in English and
            // the menu matches it under the same name.
            case "CONSUMER_CANCELLATION_REQUESTED" -> {
                return "CONSUMER_CANCELLATION_REQUESTED";
            }
        }
        return "";
    }

}
