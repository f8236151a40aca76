/*
 * Holds the two integer columns of the inf_versao options row; SubProdutoService reads versao 1 as
 * automatic execution and informacao as a TipoConversao code.
 */
package cadastro.configurarsubproduto.model;

public class InfVersaoConfiguracao {
    private int versao;
    private int informacao;

    public InfVersaoConfiguracao(int versao, int informacao) {
        this.versao = versao;
        this.informacao = informacao;
    }

    public InfVersaoConfiguracao() {
    }

    public int getVersao() {
        return versao;
    }

    public void setVersao(int versao) {
        this.versao = versao;
    }

    public int getInformacao() {
        return informacao;
    }

    public void setInformacao(int informacao) {
        this.informacao = informacao;
    }
}
