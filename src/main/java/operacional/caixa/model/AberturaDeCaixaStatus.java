/*
 * Carries a StatusCaixa value together with a free-text Informacao string; both come from the
 * constructor, can be replaced through setters, and are stored as given with no validation or null
 * check.
 */
package operacional.caixa.model;

public class AberturaDeCaixaStatus {

    private StatusCaixa status;
    private String Informacao;

    public AberturaDeCaixaStatus(StatusCaixa status, String Informacao) {
        this.status = status;
        this.Informacao = Informacao;
    }

    public StatusCaixa getStatus() {
        return status;
    }

    public void setStatus(StatusCaixa status) {
        this.status = status;
    }

    public String getInformacao() {
        return Informacao;
    }

    public void setInformacao(String Informacao) {
        this.Informacao = Informacao;
    }

}
