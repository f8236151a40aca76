/*
 * Outcomes of post-paid validation, each carrying the message shown to the user; OK carries an
 * empty message.
 */
package cadastro.os.PagarOs.model;

public enum PospagoSituacao {
    OK(""),
    SEM_PERMISSAO("Acesso bloqueado pelo administrador."),
    SEM_VALOR("Não há valor a receber."),
    CLIENTE_NAO_INFORMADO("Informe o cliente pós-pago."),
    SEM_CREDITO("Cliente sem crédito na loja. Atualize o cadastro do cliente.");

    private final String mensagem;

    PospagoSituacao(String mensagem) {
        this.mensagem = mensagem;
    }

    public String getMensagem() {
        return mensagem;
    }
}
