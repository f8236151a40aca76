/*
 * Tracks how much of one order item's available quantity the customer takes away and how much goes
 * out for delivery. It is built from an ItemPedidoEntrega with both shares at zero and no
 * destination chosen. definirRetiradaCliente and definirParaEntrega each set one share, derive the
 * other as the remainder and record which side was chosen; limparClassificacao resets all three.
 * isClassificado and getResumoClassificacao read that state for display, and quantidades passes
 * the split on as an EntregaQuantidade.
 */
package operacional.entrega.model;

import java.math.BigDecimal;

public class ItemEntregaCadastro {

    /**
     * Records which setter last defined the split; NAO_DEFINIDO means neither has been applied
     * since construction or the last reset.
     */
    private enum DestinoClassificacao {
        NAO_DEFINIDO,
        CLIENTE_LEVOU,
        ENTREGA
    }

    private final int idEstoque;
    private final int idProduto;
    private final String codigo;
    private final String produto;
    private final BigDecimal quantidadeVendida;
    private final BigDecimal quantidadeDevolvida;
    private final BigDecimal quantidadeDisponivel;
    private BigDecimal quantidadeRetiradaCliente;
    private BigDecimal quantidadeParaEntrega;
    private DestinoClassificacao destinoClassificacao;

    public ItemEntregaCadastro(ItemPedidoEntrega item) {
        this.idEstoque = item.idEstoque();
        this.idProduto = item.idProduto();
        this.codigo = item.codigo();
        this.produto = item.produto();
        this.quantidadeVendida = item.quantidadeVendida();
        this.quantidadeDevolvida = item.quantidadeDevolvida();
        this.quantidadeDisponivel = item.quantidadeDisponivel();
        this.quantidadeRetiradaCliente = BigDecimal.ZERO;
        this.quantidadeParaEntrega = BigDecimal.ZERO;
        this.destinoClassificacao = DestinoClassificacao.NAO_DEFINIDO;
    }

    public void definirRetiradaCliente(BigDecimal quantidade) {
        validarDentroDoDisponivel(quantidade);

        this.quantidadeRetiradaCliente = quantidade;
        // The two shares always add up to quantidadeDisponivel: with 10 available and 3 taken by
        // the customer, 7 goes to delivery.
        this.quantidadeParaEntrega = quantidadeDisponivel.subtract(quantidade);
        this.destinoClassificacao = DestinoClassificacao.CLIENTE_LEVOU;
    }

    public void definirParaEntrega(BigDecimal quantidade) {
        validarDentroDoDisponivel(quantidade);

        this.quantidadeParaEntrega = quantidade;
        // Mirror of definirRetiradaCliente: with 10 available and 4 to deliver, the customer takes
        // 6.
        this.quantidadeRetiradaCliente = quantidadeDisponivel.subtract(quantidade);
        this.destinoClassificacao = DestinoClassificacao.ENTREGA;
    }

    public void marcarTudoComoRetiradoPeloCliente() {
        definirRetiradaCliente(quantidadeDisponivel);
    }

    public void marcarTudoParaEntrega() {
        definirParaEntrega(quantidadeDisponivel);
    }

    public void limparClassificacao() {
        this.quantidadeRetiradaCliente = BigDecimal.ZERO;
        this.quantidadeParaEntrega = BigDecimal.ZERO;
        this.destinoClassificacao = DestinoClassificacao.NAO_DEFINIDO;
    }

    public boolean isClassificado() {
        // An item with nothing available counts as classified even when no destination was chosen,
        // so it never needs a decision.
        return destinoClassificacao != DestinoClassificacao.NAO_DEFINIDO
                || quantidadeDisponivel.signum() == 0;
    }

    public boolean isDestinoClienteLevou() {
        return destinoClassificacao == DestinoClassificacao.CLIENTE_LEVOU;
    }

    public String getResumoClassificacao() {
        if (quantidadeDisponivel.signum() == 0) {
            return "Sem quantidade disponível";
        }
        if (!isClassificado()) {
            return "Não definido";
        }

        // Zero shares are left out of the summary, so 0 to deliver and 5 taken shows only "Cliente
        // levou: 5".
        String retirada = quantidadeRetiradaCliente.signum() > 0
                ? "Cliente levou: " + formatar(quantidadeRetiradaCliente)
                : "";
        String entrega = quantidadeParaEntrega.signum() > 0
                ? "Entregar: " + formatar(quantidadeParaEntrega)
                : "";

        // When both shares are present the delivery part comes first, for example "Entregar: 7  |
        // Cliente levou: 3".
        if (!retirada.isBlank() && !entrega.isBlank()) {
            return entrega + "  |  " + retirada;
        }
        return entrega.isBlank() ? retirada : entrega;
    }

    public EntregaQuantidade quantidades() {
        return new EntregaQuantidade(
                quantidadeVendida,
                quantidadeDevolvida,
                quantidadeRetiradaCliente,
                quantidadeParaEntrega,
                BigDecimal.ZERO
        );
    }

    private void validarDentroDoDisponivel(BigDecimal quantidade) {
        // Accepts 0 through quantidadeDisponivel inclusive; a null, negative or larger value
        // throws before any field changes, so a rejected call leaves the previous split intact.
        if (quantidade == null
                || quantidade.signum() < 0
                || quantidade.compareTo(quantidadeDisponivel) > 0) {
            throw new IllegalArgumentException(
                    "Informe uma quantidade entre zero e " + quantidadeDisponivel.toPlainString() + "."
            );
        }
    }

    private static String formatar(BigDecimal valor) {
        // Drops trailing zeros without scientific notation, so 3.000 prints as 3 and 1E+1 as 10.
        return valor.stripTrailingZeros().toPlainString();
    }

    public int getIdEstoque() {
        return idEstoque;
    }

    public int getIdProduto() {
        return idProduto;
    }

    public String getCodigo() {
        return codigo;
    }

    public String getProduto() {
        return produto;
    }

    public BigDecimal getQuantidadeVendida() {
        return quantidadeVendida;
    }

    public BigDecimal getQuantidadeDevolvida() {
        return quantidadeDevolvida;
    }

    public BigDecimal getQuantidadeDisponivel() {
        return quantidadeDisponivel;
    }

    public BigDecimal getQuantidadeRetiradaCliente() {
        return quantidadeRetiradaCliente;
    }

    public BigDecimal getQuantidadeParaEntrega() {
        return quantidadeParaEntrega;
    }
}
