/*
 * Contract for a text printer that builds a document part by part and sends it with imprimir.
 * OrcamentoXmlParser calls documento, item, total, pagamento, troco and rodaPe in that order,
 * passing empty strings for fields missing from the XML.
 */
package impressao.service.impl;

/**
 * Impressora de texto (modo genérico): cada chamada acrescenta uma parte do documento e
 * imprimir envia tudo de uma vez.
 */
public interface GenericPrinter {

    /** Dados do estabelecimento no topo do documento. */
    void cabecalho();

    /** Título do documento com o número do pedido; título nulo vale ORCAMENTO. */
    void documento(String titulo, String pedido);

    /**
     * Values arrive as the XML's trimmed text, not as numbers; OrcamentoXmlParser maps vOutro to
     * acrescimo.
     */
    void item(String codigo, String descricao, String quantidade, String un, String vlUn, String vlTotal,
            String desconto, String acrescimo, String vLiquido, String obs);

    void total(String valorTotal, String desconto, String acrescimo, String subtotal);

    /** Forma de pagamento pelo código da NFC-e (01 dinheiro, 03 crédito, 17 pix...). */
    void pagamento(String codigo, String valor);

    void troco(String valor);

    void rodaPe(String cpf, String funcionario, String datahora, String caixa, String cliente, String endereco,
            String mensagem, String obs);

    void duplicata(String numero, String cpf, String parcela, String valor, String vencimento);

    void linha(String texto);

    void linhaJustificada(String esquerda, String direita);

    /** Envia à impressora o que foi acrescentado. */
    void imprimir();
}
