package pdv;

/**
 * Atualiza o componente visual responsável pelo resumo financeiro da venda.
 */
@FunctionalInterface
public interface PdvResumoVendaView {

    /**
     * Values arrive null-free: the record defaults amounts to zero and the status to ABERTO.
     */
    void atualizar(PdvResumoVendaDados dados);
}
