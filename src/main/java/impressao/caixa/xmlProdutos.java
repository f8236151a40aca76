/*
 * Holds one sold product as four text values set by the caller; nothing is parsed or validated, so
 * quantity and value must already be formatted for printing.
 */
package impressao.caixa;

/**
 * Produto vendido no período do fechamento de caixa; o XStream o grava como elemento "produto".
 */
public class xmlProdutos {

    private String codigobarra;
    private String produto;
    private String quantidade;
    private String valor;

    public void setCodigobarra(String codigobarra) {
        this.codigobarra = codigobarra;
    }

    public void setProduto(String produto) {
        this.produto = produto;
    }

    public void setQuantidade(String quantidade) {
        this.quantidade = quantidade;
    }

    public void setValor(String valor) {
        this.valor = valor;
    }
}
