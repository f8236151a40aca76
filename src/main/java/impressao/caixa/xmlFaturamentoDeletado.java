/*
 * Holds one deleted billing entry as already formatted text, with setters only and no getters.
 * With a field-based writer such as XStream each field name becomes an element name, so renaming
 * id_pedido or datahora changes the xml.
 */
package impressao.caixa;

/**
 * Faturamento excluído no período do fechamento; elemento "faturamentodeletado" no xml.
 */
public class xmlFaturamentoDeletado {

    private String valor;
    private String id_pedido;
    private String datahora;
    private String funcionario;
    private String observacao;

    public void setValor(String valor) {
        this.valor = valor;
    }

    public void setId_pedido(String id_pedido) {
        this.id_pedido = id_pedido;
    }

    public void setDatahora(String datahora) {
        this.datahora = datahora;
    }

    public void setFuncionario(String funcionario) {
        this.funcionario = funcionario;
    }

    public void setObservacao(String observacao) {
        this.observacao = observacao;
    }
}
