/*
 * Keeps a single pending order id, guarded by the object's lock, until a loader succeeds with it.
 * Scheduling overwrites any earlier id, and loading runs outside the lock so a new id can be
 * scheduled meanwhile.
 */
package pdv;

import java.util.Objects;
import java.util.function.Consumer;

/**
 * Guarda o pedido pendente até que ele possa ser carregado.
 */
public final class PdvPedidoPendente {

    private Integer idPedido;

    public synchronized void agendar(Integer novoIdPedido) {
        // Null is ignored, so agendar cannot clear a pending id.
        if (novoIdPedido != null) {
            this.idPedido = novoIdPedido;
        }
    }

    public synchronized Integer consultar() {
        return idPedido;
    }

    public synchronized boolean existe() {
        return idPedido != null;
    }

    public boolean tentarCarregar(Carregador carregador) throws Exception {
        Objects.requireNonNull(carregador, "carregador");

        Integer pedidoAtual;
        synchronized (this) {
            pedidoAtual = idPedido;
        }

        if (pedidoAtual == null) {
            return false;
        }

        // If this throws, the id stays pending for the next attempt.
        carregador.carregar(pedidoAtual);

        synchronized (this) {
            // Cleared only if unchanged; e.g. if 7 was loaded while 9 got scheduled, 9 stays for
            // the next call.
            if (Objects.equals(idPedido, pedidoAtual)) {
                idPedido = null;
            }
        }
        return true;
    }

    public boolean tentarCarregarSemInterromper(Carregador carregador, Consumer<Exception> aoFalhar) {
        Objects.requireNonNull(aoFalhar, "aoFalhar");
        try {
            // A null loader's NullPointerException also reaches aoFalhar, since that check runs
            // inside this try.
            return tentarCarregar(carregador);
        } catch (Exception falha) {
            aoFalhar.accept(falha);
            return false;
        }
    }

    @FunctionalInterface
    public interface Carregador {

        void carregar(int idPedido) throws Exception;
    }
}
