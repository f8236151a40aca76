/*
 * Every print request names one of these ten targets, e.g. SANGRIA or FECHAMENTO_CAIXA for cash
 * reports.
 */
package impressao.model;

/**
 * Documento a imprimir. Cada alvo tem seus parâmetros de impressora, modelo e arquivo PDF.
 */
public enum AlvoImpressao {
    PEDIDO,
    ORCAMENTO,
    CUPOM_FISCAL,
    COZINHA,
    SANGRIA,
    FECHAMENTO_CAIXA,
    ESTORNO_PRODUTO,
    DUPLICATA_COMPROVANTE,
    DUPLICATA_RENEGOCIADA,
    ORDEM_SERVICO
}
