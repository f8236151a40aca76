/*
 * Holds one removed product as six text values: the sale fields of xmlProdutos plus when and by
 * whom it was removed. Only setters exist, and the field names double as element names under
 * XStream, so renaming a field changes the xml.
 */
package impressao.caixa;

/**
 * Produto excluído de um pedido no período do fechamento; elemento "produtosdeletados" no xml.
 */
public class xmlProdutosDeletado {

    private String codigobarra;
    private String produto;
    private String quantidade;
    private String valor;
    private String datahora;
    private String funcionario;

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

    public void setDatahora(String datahora) {
        this.datahora = datahora;
    }

    public void setFuncionario(String funcionario) {
        this.funcionario = funcionario;
    }
}
