package core.model;

/**
 * Situação de um pedido (coluna status de tbl_pedido).
 */
public enum StatusPedido {

    EM_ANDAMENTO(1, "em andamento (orçamento)"),
    ABERTO(2, "aberto"),
    FATURADO(3, "faturado"),
    FATURADO_CANCELADO(4, "faturado e cancelado"),
    ORCAMENTO_CANCELADO(5, "com o orçamento cancelado"),
    FINALIZADO(6, "finalizado com estorno de produto"),
    PEDIDO_CANCELADO(7, "cancelado");

    private final int codigo;
    private final String descricao;

    StatusPedido(int codigo, String descricao) {
        this.codigo = codigo;
        this.descricao = descricao;
    }

    public int getCodigo() {
        return codigo;
    }

    public String getDescricao() {
        return descricao;
    }

    /**
     * Um código sem situação lança IllegalArgumentException.
     */
    public static StatusPedido fromCodigo(int codigo) {
        for (StatusPedido status : values()) {
            if (status.codigo == codigo) {
                return status;
            }
        }
        throw new IllegalArgumentException("Status de pedido desconhecido: " + codigo);
    }
}
