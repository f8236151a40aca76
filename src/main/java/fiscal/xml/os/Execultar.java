/*
 * Holds four text values describing the work done on a service order. Each value is set through
 * its own setter and kept exactly as given, including null; there are no getters.
 */
package fiscal.xml.os;

/**
 * O que a ordem de servico executa: descricao, termo, observacao e status.
 */
public class Execultar {

    private String descricao;
    private String termo;
    private String obs;
    private String status;

    public void setDescricao(String descricao) {
        this.descricao = descricao;
    }

    public void setTermo(String termo) {
        this.termo = termo;
    }

    public void setObs(String obs) {
        this.obs = obs;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
