/*
 * One service line of an order: quantity, description and amount, all kept as plain strings
 * exactly as set, so no number parsing or checks happen here.
 */
package fiscal.xml.os;

/**
 * Um servico da ordem: quantidade, descricao e valor.
 */
public class Servicos {

    private String quantidade;
    private String servico;
    private String valor;

    public void setQuantidade(String quantidade) {
        this.quantidade = quantidade;
    }

    public void setServico(String servico) {
        this.servico = servico;
    }

    public void setValor(String valor) {
        this.valor = valor;
    }
}
