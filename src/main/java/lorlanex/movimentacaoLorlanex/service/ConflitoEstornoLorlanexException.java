/*
 * Unchecked exception that carries the estorno movement lacking its original in the selected
 * period, so the handler can inspect it and decide with podeReverterComoConflitoEnviado.
 */
package lorlanex.movimentacaoLorlanex.service;

import lorlanex.movimentacaoLorlanex.model.MovimentacaoLorlanexObj;

/**
 * Estorno cuja movimentação original não está entre os itens do período, de modo que o par não pode
 * ser retirado do arquivo LORLANEX.
 */
public class ConflitoEstornoLorlanexException extends RuntimeException {

    private final MovimentacaoLorlanexObj estorno;

    public ConflitoEstornoLorlanexException(MovimentacaoLorlanexObj estorno) {
        // estorno must not be null, since the message reads its product before the field is set; a
        // null product reads as item sem descricao.
        super("O estorno de " + (estorno.getProduto() == null ? "item sem descricao" : estorno.getProduto().trim())
                + " nao possui a movimentacao original no periodo selecionado.");
        this.estorno = estorno;
    }

    public MovimentacaoLorlanexObj getEstorno() {
        return estorno;
    }

    /**
     * Verdadeiro quando o estorno aponta uma venda original de um período LORLANEX já enviado, o caso
     * em que só o estorno pode ser revertido (as condições de MovimentacaoLorlanexService.reverterEstornoLorlanex).
     */
    public boolean podeReverterComoConflitoEnviado() {
        // The null check precedes the comparison with 0, so a null origin yields false instead of
        // an unboxing exception; idEstoque 10, origin 7, status estorno and a sent period give
        // true.
        return estorno.getIdEstoque() > 0
                && estorno.getIdEstoqueOrigemEstorno() != null
                && estorno.getIdEstoqueOrigemEstorno() > 0
                && "ESTORNO".equalsIgnoreCase(estorno.getStatus())
                && estorno.isMovimentoOriginalEmPeriodoEnviado();
    }
}
