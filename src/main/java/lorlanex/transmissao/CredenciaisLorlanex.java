/*
 * Holds the technical responsible's email and a private copy of the password as char[], with an
 * optional pharmacist record validated for transmission. Both constructors end in one private
 * constructor that normalises the email and rejects an empty password. Transport code gets the
 * password as a String through senhaParaTransmissao until close zero-fills the array; after that,
 * further requests fail with IllegalStateException. toString never shows the email or password.
 */
package lorlanex.transmissao;

import java.util.Arrays;
import java.util.Locale;
import java.util.Objects;

import lorlanex.cadastroLorlanex.model.FarmaceuticoLorlanexDados;

/**
 * Credenciais do farmacêutico responsável técnico, mantidas transitoriamente em
 * char[]. Este objeto não deve ser persistido ou serializado.
 */
public final class CredenciaisLorlanex implements AutoCloseable {

    private final String email;
    private final FarmaceuticoLorlanexDados responsavelTecnico;
    private final char[] senha;
    /**
     * Set only by close; senhaParaTransmissao checks it before handing out the password.
     */
    private boolean destruida;

    /**
     * Cria credenciais sem responsável técnico selecionado.
     */
    public CredenciaisLorlanex(String email, char[] senha) {
        // Without a responsible pharmacist, responsavelTecnico and cpfTransmissor throw
        // IllegalStateException.
        this(null, email, senha);
    }

    public CredenciaisLorlanex(FarmaceuticoLorlanexDados responsavelTecnico, char[] senha) {
        // validarResponsavel runs twice: the first result is stored, and the email is taken from
        // the result of the second call. A null pharmacist is rejected before the email is read.
        this(validarResponsavel(responsavelTecnico), emailDo(responsavelTecnico), senha);
    }

    private CredenciaisLorlanex(FarmaceuticoLorlanexDados responsavelTecnico, String email, char[] senha) {
        // For example, " A@B " becomes "a@b" and passes; "@b", "a@" and a null email, which
        // becomes "", are refused.
        String emailNormalizado = Objects.requireNonNullElse(email, "").trim().toLowerCase(Locale.ROOT);
        if (!emailNormalizado.contains("@") || emailNormalizado.startsWith("@") || emailNormalizado.endsWith("@")) {
            throw new IllegalArgumentException("Informe um e-mail válido do responsável técnico.");
        }
        if (senha == null || senha.length == 0) {
            throw new IllegalArgumentException("Informe a senha do responsável técnico.");
        }
        this.email = emailNormalizado;
        this.responsavelTecnico = responsavelTecnico;
        // Only the copy is stored and later wiped; the caller's array is not cleared by close.
        this.senha = senha.clone();
    }

    public String email() {
        return email;
    }

    /**
     * Responsável técnico selecionado para a operação LORLANEX.
     */
    public FarmaceuticoLorlanexDados responsavelTecnico() {
        if (responsavelTecnico == null) {
            throw new IllegalStateException("As credenciais não possuem um responsável técnico selecionado.");
        }
        return responsavelTecnico;
    }

    /**
     * CPF do responsável técnico transmissor.
     */
    public String cpfTransmissor() {
        return responsavelTecnico().cpf();
    }

    public String senhaParaTransmissao() {
        if (destruida) {
            throw new IllegalStateException("As credenciais já foram descartadas.");
        }
        // Each call returns a new String built from the array.
        return new String(senha);
    }

    @Override
    public synchronized void close() {
        Arrays.fill(senha, '\0');
        destruida = true;
    }

    boolean destruida() {
        return destruida;
    }

    @Override
    public String toString() {
        // The email and password are left out of the text.
        return "CredenciaisLorlanex[protegidas]";
    }

    private static FarmaceuticoLorlanexDados validarResponsavel(FarmaceuticoLorlanexDados responsavelTecnico) {
        if (responsavelTecnico == null) {
            throw new IllegalArgumentException("Selecione o responsável técnico da transmissão.");
        }
        return responsavelTecnico.validarParaTransmissao();
    }

    private static String emailDo(FarmaceuticoLorlanexDados responsavelTecnico) {
        return validarResponsavel(responsavelTecnico).email();
    }
}
