/*
 * A modal Swing dialog that shows the message of an incoming iFood order event and loops a
 * notification sound until the user answers with Accept, Reject or Print. Accepting runs one
 * transaction that resolves every order item to exactly one product row by barcode and refuses any
 * product whose classesngpc or lote is not 0. It then writes a tbl_pedido row with status 22 plus
 * one tbl_estoque row per item, and sets confirmar to true on the event's return object. Rejecting
 * fetches cancellation codes from the actions endpoint and lets the user pick one. It then writes
 * a tbl_pedido row with status 27 and stores confirmar false together with the chosen code.
 * Printing hands the order XML to OrderPrint and leaves the dialog open.
 */
package ifood.janelas;

import conexao.ConexaoBD;

import ifood.endpoint.order.ActionsEndpoint;
import ifood.funcao.Autenticador;
import ifood.funcao.InteragirComEvento;
import ifood.model.order.item.Item;
import ifood.model.order.total.Total;
import ifood.model.orderSupport.CancellationCode;

import impressao.print.OrderPrint;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

@Deprecated
public class NovoPedido  extends javax.swing.JDialog{ 
    
    private final InteragirComEvento interagirComEvento;
    private final Autenticador autenticador;
    private boolean emitirMusic = true;
    private Clip oClip;

    /**
     * Any failure while loading or opening the audio clip propagates out of the constructor, so in
     * that case the dialog is never shown.
     */
    public NovoPedido(InteragirComEvento interagirComEvento) throws Exception {
        initComponents();
        this.setModal(true);
        this.setLocationRelativeTo(null);
        
        // Carrega o arquivo de áudio usando o class loader
        java.io.InputStream url = getClass().getResourceAsStream("/som/notificacao.wav");
    
        // The clip is opened and set looping before the window appears, so the sound plays for as
        // long as the dialog waits for an answer.
        oClip = AudioSystem.getClip();
        AudioInputStream oStream = AudioSystem.getAudioInputStream(url);
        oClip.open(oStream);
        oStream.close();
        // Configura o Clip para loop infinito
        oClip.loop(Clip.LOOP_CONTINUOUSLY);
        
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                
            }
        });
        
        // Because initComponents sets DO_NOTHING_ON_CLOSE, the window's close button has no
        // effect. Only dispose() from a successful accept or reject closes the dialog, and only
        // that close fires windowClosed, which releases the clip.
        this.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
            }

            @Override
            public void windowClosed(WindowEvent e) {
                oClip.close();
            }
        });
        // The event object is shared with the caller, which can read the confirm flag and
        // cancellation code written into getRetornoParaAPI() after the dialog closes.
        this.interagirComEvento = interagirComEvento;
        autenticador = new Autenticador();
        txMensagem.setText(interagirComEvento.getMensagem());
        // With the dialog modal, this call blocks the constructor until dispose(), so it must stay
        // last, after every field is assigned.
        this.setVisible(true);
    }
    
     /**
      * Inserts one order row on the caller's connection without committing and returns its
      * generated key. A null total stores 0, while an orderAmount of 59.9 stores 59.9 in both
      * valorliq and valorbruto, because BigDecimal.valueOf goes through Double.toString rather
      * than the raw binary double.
      */
     private int gravarPedido(Connection cx, int status) throws SQLException {
        // O total vem do pedido recebido: ifood_pedidos só é gravado depois da resposta a esta janela.
        Total total = interagirComEvento.getOrder().getTotal();
        BigDecimal totalPedido = total != null ? BigDecimal.valueOf(total.getOrderAmount()) : BigDecimal.ZERO;

        PreparedStatement ps = cx.prepareStatement("INSERT INTO tbl_pedido(status,xml,id_ifood_pedidos,valorliq,valorbruto)"
                + " VALUES (?,?,?,?,?)", Statement.RETURN_GENERATED_KEYS);
        ps.setInt(1, status);
        ps.setString(2, interagirComEvento.getXml());
        ps.setString(3, interagirComEvento.getIdPedidoIfood());
        ps.setBigDecimal(4, totalPedido);
        ps.setBigDecimal(5, totalPedido);
        ps.executeUpdate();
        // The new id is read from the generated keys, so this relies on the driver returning the
        // key for RETURN_GENERATED_KEYS.
        ResultSet rs = ps.getGeneratedKeys();
        rs.next();
        return rs.getInt(1);
    }

    /**
     * Sends one batch with a row per resolved item, linked to idPedido and the already resolved
     * product id. It runs inside the caller's transaction, so a batch failure is undone together
     * with the order row by the rollback in gravarPedidoAceitoNaTabelaPedido.
     */
    private void gravarItemsDoPedido(Connection cx, int idPedido, List<ItemPedidoResolvido> itens) throws SQLException {
        final String sql = "INSERT INTO tbl_estoque (id_produto,id_pedido,funcao,quantidade,preco,precototal) "
                + "VALUES (?,?,?,?,?,?)";
        try (PreparedStatement ps = cx.prepareStatement(sql)) {
            for (ItemPedidoResolvido resolvido : itens) {
                Item item = resolvido.item();
                ps.setInt(1, resolvido.idProduto());
                ps.setInt(2, idPedido);
                ps.setInt(3, 2);
                // Quantity, unit price and total price are copied unchanged from the iFood item as
                // doubles.
                ps.setDouble(4, item.getQuantity());
                ps.setDouble(5, item.getPrice());
                ps.setDouble(6, item.getTotalPrice());
                ps.addBatch();
            }
            ps.executeBatch();
        }
    }
    
    /**
     * Resolves every order item before anything is written, so a single bad item blocks the whole
     * acceptance. A null or empty item list throws at once. The result keeps the order of the
     * items and cannot be modified.
     */
    private List<ItemPedidoResolvido> resolverItensSemControleLorlanex(Connection cx) throws SQLException {
        List<Item> itensPedido = interagirComEvento.getOrder().getItems();
        if (itensPedido == null || itensPedido.isEmpty()) {
            throw new IllegalStateException("Pedido iFood sem itens; a aceitação foi bloqueada.");
        }

        String sql = "SELECT id_produto, classesngpc, lote FROM tbl_produto "
                + "WHERE codigobarra = ? ORDER BY id_produto FOR SHARE";
        List<ItemPedidoResolvido> resolvidos = new ArrayList<>(itensPedido.size());
        try (PreparedStatement ps = cx.prepareStatement(sql)) {
            for (Item item : itensPedido) {
                String codigoProduto = validarCodigoProduto(item.getExternalCode());
                ps.setString(1, codigoProduto);
                try (ResultSet rs = ps.executeQuery()) {
                    // With no row, the call with 0 always throws, so the column reads below only
                    // run when a match exists.
                    if (!rs.next()) {
                        validarQuantidadeCorrespondencias(codigoProduto, 0);
                    }
                    int idProduto = rs.getInt("id_produto");
                    Object classeBanco = rs.getObject("classesngpc");
                    Integer classeLorlanex = classeBanco == null ? null : ((Number) classeBanco).intValue();
                    // Lido antes de avançar o cursor para verificar duplicidade
                    Object controleLote = rs.getObject("lote");
                    // A second row means the barcode is duplicated in tbl_produto. Passing 2
                    // throws the duplicate-registration message.
                    if (rs.next()) {
                        validarQuantidadeCorrespondencias(codigoProduto, 2);
                    }
                    // With 1, neither branch of the check fires, so reaching this line means
                    // exactly one match was found.
                    validarQuantidadeCorrespondencias(codigoProduto, 1);
                    validarClasseLorlanex(classeLorlanex, codigoProduto);
                    validarControleLote(controleLote, codigoProduto);
                    resolvidos.add(new ItemPedidoResolvido(item, idProduto));
                }
            }
        }
        // List.copyOf returns an unmodifiable list, so later writes cannot change the resolved
        // set.
        return List.copyOf(resolvidos);
    }

    /**
     * Trims surrounding whitespace and rejects null or blank codes. For example " 789 " becomes
     * "789", while "   " throws.
     */
    static String validarCodigoProduto(String codigoProduto) {
        String codigo = codigoProduto == null ? "" : codigoProduto.trim();
        if (codigo.isEmpty()) {
            throw new IllegalStateException("Item iFood sem código de produto; a aceitação foi bloqueada.");
        }
        return codigo;
    }

    /**
     * A count of 0 gives the not-found message, and any other value than 1 (for example 2) gives
     * the duplicate message. Only exactly 1 passes.
     */
    static void validarQuantidadeCorrespondencias(String codigoProduto, int quantidade) {
        if (quantidade == 0) {
            throw new IllegalStateException("Produto do pedido iFood não encontrado no cadastro (código "
                    + codigoProduto + "). A aceitação foi bloqueada.");
        }
        if (quantidade != 1) {
            throw new IllegalStateException("Mais de um produto cadastrado para o código iFood "
                    + codigoProduto + ". Corrija o cadastro antes de aceitar o pedido.");
        }
    }

    /**
     * Passes only for a non-null 0. A NULL column or a value such as 3 throws.
     */
    static void validarClasseLorlanex(Integer classeLorlanex, String codigoProduto) {
        if (classeLorlanex != null && classeLorlanex == 0) {
            return;
        }
        throw new IllegalStateException("Pedido iFood contém produto controlado ou com classe LORLANEX inválida (código "
                + codigoProduto + "). A venda remota não possui os dados obrigatórios do LORLANEX; a aceitação foi bloqueada.");
    }

    /**
     * Only a Number equal to 0 passes, so an Integer 0 or a BigDecimal 0 is accepted. A NULL
     * column, a non-numeric type such as Boolean false, or any non-zero number throws.
     */
    static void validarControleLote(Object controleBanco, String codigoProduto) {
        Integer controle = controleBanco instanceof Number numero ? numero.intValue() : null;
        if (controle == null || controle != 0) {
            throw new IllegalStateException("Pedido iFood contem produto com lote/validade ou configuracao invalida (codigo "
                    + codigoProduto + "). Selecao FEFO nao esta disponivel neste canal; a aceitacao foi bloqueada.");
        }
    }

    /**
     * Pairs each iFood item with its product id so the stock insert needs no second lookup.
     */
    private record ItemPedidoResolvido(Item item, int idProduto) {}
    /**
     * Turning off autocommit makes the product locks, the order row and the item rows one unit of
     * work. confirmar is set and the dialog disposed only after commit succeeds.
     */
    private void gravarPedidoAceitoNaTabelaPedido() {
        try (Connection cx = new ConexaoBD().conexao_2) {
            cx.setAutoCommit(false);
            try {
                List<ItemPedidoResolvido> itensResolvidos = resolverItensSemControleLorlanex(cx);
                int idPedido = gravarPedido(cx, 22);
                gravarItemsDoPedido(cx, idPedido, itensResolvidos);
                cx.commit();
                System.out.println("Pedido aceito registrado no banco de dados!");
                interagirComEvento.getRetornoParaAPI().setConfirmar(true); 
                this.dispose();
            } catch (SQLException | RuntimeException e) {
                // The rollback runs before the rethrow so a failure after the order insert leaves
                // no order row without its items. The connection is then closed by
                // try-with-resources.
                cx.rollback();
                throw e;
            }
        } catch (SQLException | RuntimeException e) {
            // Errors from opening the connection land here too. The dialog stays open with the
            // sound already stopped, so the user can retry, reject or print.
            JOptionPane.showMessageDialog(this, e.getMessage(),
                    "Pedido não aceito", JOptionPane.WARNING_MESSAGE);
        }
    }
    
    
    /**
     * If no codes come back, or the user cancels the choice, nothing is written and the dialog
     * stays open. Otherwise the code whose description equals the chosen text is recorded.
     */
    private void gravarPedidoRejeitadoNaTabelaPedido() throws Exception {
        try (Connection cx = new ConexaoBD().conexao_2) {    
    
           // Credentials come from the Autenticador created in the constructor. The endpoint is
           // built on every rejection attempt.
           ActionsEndpoint actionsEndpoint = new ActionsEndpoint(autenticador.getCredenciais());

        // Obtém a lista de códigos de cancelamento
        List<CancellationCode> cancellationCodes = actionsEndpoint.obterCodigoDeCancelamentoPorId(interagirComEvento.getIdPedidoIfood());

        // A null or empty list skips the prompt entirely, so the order is neither written nor
        // closed.
        if (cancellationCodes != null && !cancellationCodes.isEmpty()) {
            // Cria uma lista de descrições para exibição
            List<String> descriptions = new ArrayList<>();
            for (CancellationCode cancellationCode : cancellationCodes) {
                descriptions.add(cancellationCode.getDescription());
            }

            // Usa o JOptionPane para exibir as opções de cancelamento em um combo box
            Object selectedCancellationOption = JOptionPane.showInputDialog(
                    this,  //Componente pai
                    "Selecione o motivo de estar cancelando esse pedido:", //Mensagem
                    "Motivo do Cancelamento", //Título do diálogo
                    JOptionPane.PLAIN_MESSAGE, //Tipo de diálogo
                    null, //Ícone
                    descriptions.toArray(), //Opções
                    descriptions.get(0)); //Selecionada por padrão

            // Verifica se o usuário fez uma seleção
            if (selectedCancellationOption != null) {
                // Encontra o código de cancelamento selecionado
                for (CancellationCode code : cancellationCodes) {
                    if (code.getDescription().equals(selectedCancellationOption)) {
                        // Grava o pedido rejeitado na tabela
                        gravarPedido(cx, 27); // Status de pedido rejeitado
                        System.out.println("Pedido rejeitado registrado na tabela pedido!");
                        // Obtém o objeto RetornoParaAPI e define a propriedade confirmar como false
                        interagirComEvento.getRetornoParaAPI().setConfirmar(false);
                        interagirComEvento.getRetornoParaAPI().setCancellationCode(code);
                        System.out.println(code);
                        this.dispose();
                    }
                }
            }
        } else {
            System.out.println("Nenhum código de cancelamento disponível para o pedido.");
        }
        } catch (SQLException e){
         System.err.println(e.getMessage());
     }
    }
    
    
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        botao_imprimir = new javax.swing.JButton();
        botao_aceitar = new javax.swing.JButton();
        botao_rejeitar = new javax.swing.JButton();
        jScrollPane2 = new javax.swing.JScrollPane();
        jScrollPane1 = new javax.swing.JScrollPane();
        txMensagem = new javax.swing.JTextArea();

        // Disables the window's close button, so leaving the dialog depends on the accept or
        // reject paths calling dispose().
        setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
        setTitle("Novo pedido Ifood");

        botao_imprimir.setText("Imprimir");
        // Each button is wired to its handler below, and the message text area sits inside
        // jScrollPane1.
        botao_imprimir.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                botao_imprimirActionPerformed(evt);
            }
        });

        botao_aceitar.setText("Aceitar");
        botao_aceitar.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                botao_aceitarActionPerformed(evt);
            }
        });

        botao_rejeitar.setText("Rejeitar");
        botao_rejeitar.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                botao_rejeitarMouseClicked(evt);
            }
        });
        botao_rejeitar.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                botao_rejeitarActionPerformed(evt);
            }
        });

        txMensagem.setColumns(20);
        txMensagem.setRows(5);
        jScrollPane1.setViewportView(txMensagem);

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                        .addComponent(botao_rejeitar)
                        .addGap(88, 88, 88)
                        .addComponent(botao_imprimir)
                        .addGap(109, 109, 109)
                        .addComponent(botao_aceitar)
                        .addGap(81, 81, 81))
                    .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                        .addComponent(jScrollPane2, javax.swing.GroupLayout.PREFERRED_SIZE, 589, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addGap(18, 18, 18))))
            .addGroup(layout.createSequentialGroup()
                .addGap(34, 34, 34)
                .addComponent(jScrollPane1, javax.swing.GroupLayout.PREFERRED_SIZE, 587, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addGap(34, 34, 34))
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jScrollPane2, javax.swing.GroupLayout.DEFAULT_SIZE, 20, Short.MAX_VALUE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jScrollPane1, javax.swing.GroupLayout.PREFERRED_SIZE, 484, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addGap(29, 29, 29)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(botao_imprimir)
                    .addComponent(botao_aceitar)
                    .addComponent(botao_rejeitar))
                .addGap(21, 21, 21))
        );

        pack();
    }// </editor-fold>//GEN-END:initComponents

    /**
     * The sound stops before the acceptance attempt. If the attempt fails, it stays silent while
     * the dialog remains open.
     */
    private void botao_aceitarActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_botao_aceitarActionPerformed
        oClip.stop();
        gravarPedidoAceitoNaTabelaPedido();
        
    }//GEN-LAST:event_botao_aceitarActionPerformed

    /**
     * Every exception from the rejection flow is caught and written to stderr, so the dialog stays
     * open and the user can try again.
     */
    private void botao_rejeitarActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_botao_rejeitarActionPerformed
        try {
            oClip.stop();
            gravarPedidoRejeitadoNaTabelaPedido();
        } catch (Exception e) {
            System.err.println("Erro na função ogravarPedidoRejeitadoNaTabelaPedido() "+e.getMessage());
        }
        
    }//GEN-LAST:event_botao_rejeitarActionPerformed

    /**
     * Echoes the XML and message to stdout, then opens the print window with this dialog as its
     * owner. The sound keeps playing and the dialog stays open.
     */
    private void botao_imprimirActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_botao_imprimirActionPerformed
       System.out.println(interagirComEvento.getXml());
       System.out.println(interagirComEvento.getMensagem());
       new OrderPrint(this,interagirComEvento.getXml());
    }//GEN-LAST:event_botao_imprimirActionPerformed

    private void botao_rejeitarMouseClicked(java.awt.event.MouseEvent evt) {//GEN-FIRST:event_botao_rejeitarMouseClicked
    }//GEN-LAST:event_botao_rejeitarMouseClicked


    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JButton botao_aceitar;
    private javax.swing.JButton botao_imprimir;
    private javax.swing.JButton botao_rejeitar;
    private javax.swing.JScrollPane jScrollPane1;
    private javax.swing.JScrollPane jScrollPane2;
    /**
     * Shows the event message set in the constructor.
     */
    private javax.swing.JTextArea txMensagem;
    // End of variables declaration//GEN-END:variables
}
