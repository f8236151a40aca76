/*
 * Carries the data needed to register a delivery for an order: address, scheduled date and time
 * window, priority, note, items and an optional expected payment method. The compact constructor
 * normalizes the input, so later code can rely on a non-null address, a trimmed non-null note and
 * an unmodifiable copy of the item list.
 */
package operacional.entrega.model;

import java.time.LocalDate;
import java.time.LocalTime;
import java.util.List;
import java.util.Objects;

public record CadastroEntrega(
        int idPedido,
        EnderecoEntrega endereco,
        boolean salvarNovoEndereco,
        LocalDate dataAgendada,
        LocalTime horaInicio,
        LocalTime horaFim,
        int prioridade,
        String observacao,
        List<ItemEntregaCadastro> itens,
        FormaPagamentoEntrega formaPagamentoPrevista) {

    /**
     * Cadastro sem forma de pagamento prevista.
     */
    public CadastroEntrega(int idPedido,
                           EnderecoEntrega endereco,
                           boolean salvarNovoEndereco,
                           LocalDate dataAgendada,
                           LocalTime horaInicio,
                           LocalTime horaFim,
                           int prioridade,
                           String observacao,
                           List<ItemEntregaCadastro> itens) {
        // Passes a null payment method to the canonical constructor, so the same normalization and
        // null checks still run.
        this(idPedido, endereco, salvarNovoEndereco, dataAgendada, horaInicio, horaFim,
                prioridade, observacao, itens, null);
    }

    public CadastroEntrega {
        endereco = Objects.requireNonNull(endereco, "endereco");
        observacao = observacao == null ? "" : observacao.trim();
        itens = List.copyOf(Objects.requireNonNull(itens, "itens"));
    }
}
