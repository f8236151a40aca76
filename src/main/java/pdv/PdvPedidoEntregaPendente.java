package pdv;

import java.util.Objects;

/**
 * Guarda a última venda finalizada no PDV até a entrega ser concluída ou outra venda ser registrada.
 */
final class PdvPedidoEntregaPendente {

    private Integer idPedido;

    /**
     * Null or non-positive ids are ignored, and the previous order is kept.
     */
    void registrar(Integer idPedido) {
        if (idPedido != null && idPedido > 0) {
            this.idPedido = idPedido;
        }
    }

    Integer obter() {
        return idPedido;
    }

    /**
     * The order is cleared only if the concluded one is still the order held, so a newer sale
     * stays pending.
     */
    void concluir(int idPedidoConcluido) {
        if (Objects.equals(idPedido, idPedidoConcluido)) {
            idPedido = null;
        }
    }
}
