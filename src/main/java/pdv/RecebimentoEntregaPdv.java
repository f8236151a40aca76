package pdv;

import java.util.Objects;

import operacional.entrega.model.FormaPagamentoEntrega;

/** Guarda um recebimento de entrega pendente ate que o PDV o consuma ou o cancele. */
public final class RecebimentoEntregaPdv {

    /**
     * A single slot shared by the whole process, read and written only under the class lock.
     */
    private static Solicitacao pendente;

    public record Solicitacao(int idPedido, FormaPagamentoEntrega forma, Runnable aoFaturar) {}

    private RecebimentoEntregaPdv() {}

    /** Registra a solicitacao pendente; so uma pode aguardar o PDV por vez. */
    public static synchronized void preparar(
        int idPedido,
        FormaPagamentoEntrega forma,
        Runnable aoFaturar
    ) {
        if (idPedido <= 0) throw new IllegalArgumentException("Pedido inválido.");
        // A second request fails instead of replacing the first. Only consumir or cancelarPendente
        // frees the slot.
        if (pendente != null) {
            throw new IllegalStateException("Já existe um recebimento aguardando o PDV.");
        }
        pendente = new Solicitacao(idPedido, Objects.requireNonNull(forma),
            Objects.requireNonNull(aoFaturar));
    }

    public static synchronized boolean aguarda(int idPedido) {
        return pendente != null && pendente.idPedido() == idPedido;
    }

    /** Entrega e remove a solicitacao apenas se for do pedido informado. */
    public static synchronized Solicitacao consumir(int idPedido) {
        // A request for another order stays pending, and the caller gets null.
        if (!aguarda(idPedido)) return null;
        Solicitacao atual = pendente;
        pendente = null;
        return atual;
    }

    public static synchronized void cancelarPendente() {
        pendente = null;
    }

    /** Encerra o PDV antes de notificar o faturamento da solicitacao. */
    static void retornarAEntregaAposFaturamento(Solicitacao solicitacao, Runnable encerrarPdv) {
        // The PDV is closed before aoFaturar runs. The request arrives as an argument, so clearing
        // the slot meanwhile does not stop the callback.
        encerrarPdv.run();
        solicitacao.aoFaturar().run();
    }
}
