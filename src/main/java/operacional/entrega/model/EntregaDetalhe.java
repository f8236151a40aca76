/*
 * Full read view of one delivery: order, client, address, schedule, situation, driver and vehicle,
 * departure and delivery times, receiver, items and event history.
 */
package operacional.entrega.model;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.List;

public record EntregaDetalhe(
        int idEntrega,
        int idPedidoLogistica,
        int idPedido,
        String cliente,
        String clienteDocumento,
        String destino,
        EnderecoEntrega endereco,
        LocalDate dataAgendada,
        LocalTime horaInicio,
        LocalTime horaFim,
        SituacaoEntrega situacao,
        int prioridade,
        String observacao,
        String entregadorNome,
        String veiculo,
        String placa,
        LocalDateTime saiuEm,
        LocalDateTime entregueEm,
        String recebedorNome,
        String recebedorDocumento,
        List<EntregaItemDetalhe> itens,
        List<EntregaEvento> eventos) {

    public EntregaDetalhe {
        // Both lists are copied into unmodifiable lists, and a null list fails here with
        // NullPointerException.
        itens = List.copyOf(itens);
        eventos = List.copyOf(eventos);
    }
}
