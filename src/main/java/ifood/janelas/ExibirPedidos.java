/*
 * Opens the order window exactly as its superclass does; the constructor only calls super and
 * passes on its exception.
 */
package ifood.janelas;

/**
 * The iFood orders window opened from the main menu: the orders in process, as PedidoEmProcessamento
 * shows them.
 */
public class ExibirPedidos extends PedidoEmProcessamento {

    public ExibirPedidos() throws Exception {
        super();
    }
}
