/*
 * Plain bean with hand-written getters and setters for the mail settings; it only stores values
 * and does no validation.
 */
package financeiro.extrairnfe.model;

/**
 * E-mail do contador, copia, assunto, corpo e mensagem usados ao enviar os XML exportados.
 */
public class EmailConfiguracaoModel {

    /**
     * Both addresses start as empty strings, while assunto, corpo and mensagem start null, so an
     * unset value may be either empty or null depending on the field.
     */
    private String emailContador = "";
    private String emailCopia = "";
    private String assunto;
    private String corpo;
    private String mensagem;

    public String getEmailContador() {
        return emailContador;
    }

    /**
     * Setters store whatever they receive, null included, so the empty defaults hold only until
     * the first set.
     */
    public void setEmailContador(String emailContador) {
        this.emailContador = emailContador;
    }

    public String getEmailCopia() {
        return emailCopia;
    }

    public void setEmailCopia(String emailCopia) {
        this.emailCopia = emailCopia;
    }

    public String getAssunto() {
        return assunto;
    }

    public void setAssunto(String assunto) {
        this.assunto = assunto;
    }

    public String getCorpo() {
        return corpo;
    }

    public void setCorpo(String corpo) {
        this.corpo = corpo;
    }

    public String getMensagem() {
        return mensagem;
    }

    public void setMensagem(String mensagem) {
        this.mensagem = mensagem;
    }
}
