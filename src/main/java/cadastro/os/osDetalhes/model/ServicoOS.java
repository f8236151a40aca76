/*
 * Carries one service chosen in the service order detail window as two plain strings, so the value
 * is neither parsed nor checked here.
 */
package cadastro.os.osDetalhes.model;

/**
 * Serviço escolhido na janela de detalhes da OS, com o valor como digitado na tela.
 */
public class ServicoOS {
    private String servico;
    private String valor;

    public String getServico() {
        return servico;
    }

    public void setServico(String servico) {
        this.servico = servico;
    }

    public String getValor() {
        return valor;
    }

    public void setValor(String valor) {
        this.valor = valor;
    }
}
