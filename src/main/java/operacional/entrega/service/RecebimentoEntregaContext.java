package operacional.entrega.service;

/** Guarda o recebedor configurado para a baixa financeira das entregas. */
public final class RecebimentoEntregaContext {

    /**
     * volatile makes a configured receiver visible to other threads. It stays null until
     * configurar runs.
     */
    private static volatile RecebedorPedidoEntrega recebedor;

    private RecebimentoEntregaContext() {}

    public static void configurar(RecebedorPedidoEntrega atual) {
        recebedor = atual;
    }

    public static RecebedorPedidoEntrega atual() {
        return recebedor;
    }
}
