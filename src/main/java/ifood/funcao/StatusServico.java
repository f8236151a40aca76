package ifood.funcao;

import conexao.ConexaoBD;

import ifood.janelas.NovoPedido;
import ifood.model.order.payment.Method;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.swing.JOptionPane;

/**
 * A classe StatusServico é responsável por iniciar e gerenciar um serviço que verifica o status de pedidos.
 * Ele executa em uma thread separada e monitora eventos relacionados a pedidos.
 */
@Deprecated
public class StatusServico {

    /**
     * Construtor da classe StatusServico.
     * Inicia o serviço de verificação de status de pedidos.
     */
    public StatusServico() {
        verificarStatus();
    }

    /**
     * Método principal que inicia o serviço de verificação de status de pedidos.
     * Este método executa em uma thread separada para evitar bloqueios na interface gráfica.
     */
    public void verificarStatus() {
        // The work runs on a new thread, so the constructor returns right after start().
        new Thread() {
            public void run() {
                try {
                    // The anonymous subclass overrides metodoInteragirComEventoIfood, so it
                    // handles each InteragirComEvento passed to that method.
                    new IniciarServico() {
                        @Override
                        public void metodoInteragirComEventoIfood(InteragirComEvento interagirComEvento) {
                            // Each event opens its own connection. Try-with-resources closes it
                            // when the switch ends, including when an exception is thrown.
                            try (Connection conn = new ConexaoBD().conexao_2) {
                                // A null event type throws NullPointerException here, which the
                                // catch below wraps. Event types with no case do nothing and leave
                                // statusAtualizacao unchanged.
                                switch (interagirComEvento.getEventoPedido()) {
                                    case CONFIRMACAO:
                                        new NovoPedido(interagirComEvento);
                                        // statusAtualizacao is static, so this assignment applies
                                        // to every instance.
                                        interagirComEvento.statusAtualizacao = true;
                                        break;
                                    case CANCELAMENTO:
                                        exibirNotificacaoDePedidoCancelado(interagirComEvento.getIdPedidoIfood(),"cancelado", conn);
                                        interagirComEvento.statusAtualizacao = true;
                                        break;
                                    case CLIENTE_CANCELAMENTO:
                                        System.out.println("Pedido cancelado pelo cliente!");
                                        interagirComEvento.statusAtualizacao = true;
                                        break;
                                    case FINALIZADO:
                                        exibirNotificacaoDePedidoFinalizado(interagirComEvento, "finalizado", conn);
                                        interagirComEvento.statusAtualizacao = true;
                                        break;
                                    // Outros cases aqui...
                                }
                            } catch (Exception e) {
                                // Every failure, SQLException included, is rethrown unchecked. The
                                // outer catch shows it only if it escapes while the IniciarServico
                                // constructor is running.
                                throw new RuntimeException(e);
                            }
                        }
                    };

                } catch (Exception e) {
                    JOptionPane.showMessageDialog(null, e.getMessage());
                }
            }
        }.start();
    }

    /**
     * Exibe uma notificação de pedido finalizado no banco de dados.
     *
     * @param interagirComEvento O evento de interação com o pedido.
     * @param statusFinal O status final do pedido.
     * @param conn A conexao com o banco de dados.
     * @throws SQLException Em caso de falha nas operações com o banco de dados.
     */
    public void exibirNotificacaoDePedidoFinalizado(InteragirComEvento interagirComEvento, String statusFinal, Connection conn) throws SQLException {
        // The database writes run before the dialog, so a SQL failure means no notification is
        // shown.
        gravarPedidoFinalizado(interagirComEvento, conn, statusFinal);
        String message = "O pedido com ID " + interagirComEvento.getIdPedidoIfood() + " foi " + statusFinal + ".";
        JOptionPane.showMessageDialog(null, message, "Notificação de Pedido", JOptionPane.INFORMATION_MESSAGE);
    }

    /**
     * Grava um pedido finalizado no banco de dados.
     *
     * @param interagirComEvento O evento de interação com o pedido.
     * @param conn               A conexão com o banco de dados.
     * @param status             O status final do pedido.
     * @throws SQLException Em caso de falha nas operações com o banco de dados.
     */
    void gravarPedidoFinalizado(InteragirComEvento interagirComEvento, Connection conn, String status) throws SQLException {
        // If no row matches the iFood id, this stays 0, and the insert and update below still run
        // with id 0.
        int idPedido = 0;
        String sql = "SELECT * FROM tbl_pedido WHERE id_ifood_pedidos = ?";
        PreparedStatement ps = conn.prepareStatement(sql);
        ps.setString(1, interagirComEvento.getIdPedidoIfood());
        ResultSet rs = ps.executeQuery();
        if (rs.next()) {
            idPedido = rs.getInt("id_pedido");
        }
        // Uma linha por forma de pagamento do pedido, com o valor pago nela.
        sql = "INSERT INTO tbl_fluxocx (id_opcaopg, id_pedido, id_funcionario, valor) VALUES (?,?,?,?)";
        ps = conn.prepareStatement(sql);
        for (Method metodo : interagirComEvento.getOrder().getPayments().getMethods()) {
            ps.setInt(1, verificarOpcaoPg(metodo.getMethod()));
            ps.setInt(2, idPedido);
            ps.setInt(3, 1);
            ps.setDouble(4, metodo.getValue());
            ps.execute();
        }
        sql = "UPDATE tbl_pedido SET status = ? WHERE id_pedido = ?";
        ps = conn.prepareStatement(sql);
        ps.setInt(1, 29);
        ps.setInt(2, idPedido);
        ps.execute();
    }

    /**
     * Verifica e retorna a opção de pagamento com base na forma de pagamento fornecida.
     *
     * @param formaDePagamento A forma de pagamento.
     * @return A opção de pagamento correspondente.
     */
    public int verificarOpcaoPg(String formaDePagamento) {
        // Matching is exact and case-sensitive, so "cash" gives 0. Any unknown name also gives 0,
        // and a null argument throws NullPointerException.
        // The Portuguese names are the ones ImpressoraXml writes over the order's iFood names.
        return switch (formaDePagamento) {
            case "CASH", "DINHEIRO" -> 1; // opção de pagamento em dinheiro
            case "MEAL_VOUCHER", "VALE_ALIMENTAÇÃO" -> 2; // opção de pagamento MEAL_VOUCHER
            case "FOOD_VOUCHER", "VALE_REFEIÇÃO" -> 3; // opção de pagamento FOOD_VOUCHER
            case "DEBIT", "DEBITO" -> 4; // opção de pagamento DEBITO
            case "CREDIT", "CREDITO" -> 5;// opção de pagamento crédito
            case "PIX" -> 6;// opção de pagamento pix
            default -> 0; // formaDePagamento inválida
        };
    }

    /**
     * Exibe uma notificação de pedido cancelado e realiza ações relacionadas ao cancelamento.
     *
     * @param orderId     O ID do pedido cancelado.
     * @param statusFinal O status final do pedido.
     * @param cx          A conexão com o banco de dados.
     * @throws SQLException Em caso de falha nas operações com o banco de dados.
     */
    public void exibirNotificacaoDePedidoCancelado(String orderId, String statusFinal, Connection cx) throws SQLException {
        // These defaults apply when no row matches. With status left at 0, no cash-flow row is
        // inserted.
        int idPedido = 0;
        int status = 0;
        double valor = 0;
        String sqlPedido = "SELECT * FROM tbl_pedido WHERE id_ifood_pedidos = ?";
        PreparedStatement psPedido = cx.prepareStatement(sqlPedido);
        psPedido.setString(1, orderId);
        ResultSet rsPedido = psPedido.executeQuery();
        if (rsPedido.next()) {
            idPedido = rsPedido.getInt("id_pedido");
            status = rsPedido.getInt("status");
            valor = rsPedido.getDouble("valorbruto");
        }
        // The cash-flow entry is written only when the stored status is 27. It uses the order's
        // gross value, "valorbruto".
        if (status == 27) {
            String sqlFluxoCaixa = "insert into tbl_fluxocx (id_opcaopg,valor,id_pedido,id_funcionario,status,id_lanfluxocaixa, id_cartaocredito) values (?,?,?,?,?,?,?);";
            PreparedStatement psFluxoCaixa = cx.prepareStatement(sqlFluxoCaixa);
            psFluxoCaixa.setInt(1, 1);
            psFluxoCaixa.setDouble(2, valor);
            psFluxoCaixa.setInt(3, idPedido);
            psFluxoCaixa.setInt(4, 1);
            psFluxoCaixa.setInt(5, 1);
            // Passing null here writes SQL NULL to these two columns.
            psFluxoCaixa.setNull(6, java.sql.Types.INTEGER);
            psFluxoCaixa.setNull(7, java.sql.Types.INTEGER);
            psFluxoCaixa.execute();

        }
        // The dialog appears whether or not a row was found or inserted.
        String message = "O pedido com ID " + orderId + " foi " + statusFinal + ".";
        JOptionPane.showMessageDialog(null, message, "Notificação de Pedido", JOptionPane.INFORMATION_MESSAGE);
    }

    /**
     * Exibe uma caixa de diálogo para aprovar ou recusar um cancelamento de cliente.
     */
    private void exibirPedidoDeCancelamentoCliente() {
        // The method returns the index of the button clicked, in array order. Closing the dialog
        // returns JOptionPane.CLOSED_OPTION (-1), which falls to the last branch.
        int opcao = JOptionPane.showOptionDialog(
                null,
                "Pedido de cancelamento de cliente",
                "Pedido de Cancelamento",
                JOptionPane.DEFAULT_OPTION,
                JOptionPane.INFORMATION_MESSAGE,
                null,
                new String[]{"Aprovar Cancelamento", "Recusar Cancelamento"},
                "Aprovar Cancelamento"
        );

        if (opcao == 0) {
            System.out.println("Cancelamento Aprovado!");
        } else if (opcao == 1) {
            System.out.println("Cancelamento Recusado!");
        } else {
            System.out.println("Ação cancelada!");
        }
    }

    /**
     * Define se a coluna "finalizado" deve ser atualizada com base no tipo de evento.
     *
     * @param tipoEvento O tipo de evento, como "CONCLUDED" ou "CANCELLED".
     * @return `true` se a coluna "finalizado" deve ser atualizada, `false` caso contrário.
     */
    private boolean atualizaColunaFinalizadoIfoodPedidos(String tipoEvento) {
        // The comparison is exact and case-sensitive, and a null tipoEvento throws
        // NullPointerException.
        return tipoEvento.equals("CONCLUDED") || tipoEvento.equals("CANCELLED");
    }
}
