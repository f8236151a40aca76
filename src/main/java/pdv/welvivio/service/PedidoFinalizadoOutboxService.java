package pdv.welvivio.service;

import conexao.welvivio.PedidoOutboxDao;

import core.permissao.Modulos;

import operacional.OperacionalContext;

import pdv.PdvContext;

public class PedidoFinalizadoOutboxService {

    private final PedidoOutboxDao pedidoOutboxDao;

    public PedidoFinalizadoOutboxService() {
        this(new PedidoOutboxDao());
    }

    PedidoFinalizadoOutboxService(PedidoOutboxDao pedidoOutboxDao) {
        this.pedidoOutboxDao = pedidoOutboxDao;
    }

    /**
     * Does nothing unless the Welvivio module is on. Any enqueue failure is logged to stderr and
     * rethrown as IllegalStateException, so the caller sees an error even though the order itself
     * is already saved.
     */
    public void enfileirarSePossivel(Integer idPedido) {
        if (!Modulos.isWELVIVIO()) {
            return;
        }

        try {
            pedidoOutboxDao.enfileirarPedido(idPedido, idSistema());
        } catch (Exception e) {
            System.err.println("[MultiOutbox] Erro ao enfileirar pedido finalizado " + idPedido + ": " + e.getMessage());
            e.printStackTrace(System.err);
            throw new IllegalStateException(
                    "O pedido foi salvo, mas não foi possível registrá-lo imediatamente na fila Welvivio. "
                            + "A sincronização automática tentará recuperá-lo.",
                    e
            );
        }
    }

    /**
     * Uses the PDV id when it is non-blank, otherwise falls back to OperacionalContext.
     */
    private String idSistema() {
        String idSistema = PdvContext.getIdSistema();
        if (idSistema == null || idSistema.isBlank()) {
            idSistema = OperacionalContext.idSistema;
        }
        return idSistema;
    }
}
