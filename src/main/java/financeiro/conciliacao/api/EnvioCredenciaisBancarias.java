package financeiro.conciliacao.api;

import java.nio.file.Path;
import java.util.Arrays;

/**
 * Dados das credenciais bancárias a enviar ao servidor; close() apaga o segredo
 * da memória.
 */
public final class EnvioCredenciaisBancarias implements AutoCloseable {
    private final String banco;
    private final String ambiente;
    private final String descricao;
    private final String agencia;
    private final String numeroConta;
    private final String digitoConta;
    private final String clientId;
    private final char[] clientSecret;
    private final Path arquivoZip;
    private final Path certificado;
    private final Path chavePrivada;

    public EnvioCredenciaisBancarias(
            String ambiente,
            String descricao,
            String agencia,
            String numeroConta,
            String digitoConta,
            String clientId,
            char[] clientSecret,
            Path arquivoZip,
            Path certificado,
            Path chavePrivada) {
        this(
            "INTER",
            ambiente,
            descricao,
            agencia,
            numeroConta,
            digitoConta,
            clientId,
            clientSecret,
            arquivoZip,
            certificado,
            chavePrivada);
    }

    public EnvioCredenciaisBancarias(
            String banco,
            String ambiente,
            String descricao,
            String agencia,
            String numeroConta,
            String digitoConta,
            String clientId,
            char[] clientSecret,
            Path arquivoZip,
            Path certificado,
            Path chavePrivada) {
        this.banco = banco;
        this.ambiente = ambiente;
        this.descricao = limpar(descricao);
        this.agencia = limpar(agencia);
        this.numeroConta = limpar(numeroConta);
        this.digitoConta = limpar(digitoConta);
        this.clientId = limpar(clientId);
        this.clientSecret = clientSecret == null ? new char[0] : clientSecret.clone();
        this.arquivoZip = arquivoZip;
        this.certificado = certificado;
        this.chavePrivada = chavePrivada;
    }

    public void validar(boolean renovacao) {
        if (!"INTER".equals(banco) && !"SANTANDER".equals(banco)) {
            throw new IllegalArgumentException("Selecione Inter ou Santander.");
        }
        if (!"PRODUCAO".equals(ambiente) && !"SANDBOX".equals(ambiente)) {
            throw new IllegalArgumentException("Selecione o ambiente da integração.");
        }
        if (!renovacao && (
                descricao.isBlank()
                || descricao.length() > 120
                || !agencia.matches("[0-9]{1,12}")
                || !numeroConta.matches("[0-9]{1,30}")
                || !digitoConta.matches("[0-9]{0,4}"))) {
            throw new IllegalArgumentException("Informe a descrição, a agência e a conta, "
                + "mantendo os zeros à esquerda e o dígito separado.");
        }
        if (clientId.isBlank()
                || clientId.length() > 512
                || clientSecret.length == 0
                || clientSecret.length > 4096) {
            throw new IllegalArgumentException("Informe o Client ID e o Client Secret da "
                + "integração bancária.");
        }
        if (!renovacao && "SANTANDER".equals(banco) && (
                !agencia.matches("[0-9]{4}")
                || !((numeroConta + digitoConta).matches("[0-9]{12}")))) {
            throw new IllegalArgumentException(
                "No Santander, informe a agência com 4 dígitos e a conta com 12 dígitos "
                    + "incluindo o dígito, preservando os zeros iniciais.");
        }
        boolean novoCertificado = arquivoZip != null
            ? certificado == null && chavePrivada == null
            : certificado != null && chavePrivada != null;
        if (!novoCertificado) {
            throw new IllegalArgumentException("Selecione o ZIP da integração ou os dois arquivos: "
                + "certificado e chave privada em PEM.");
        }
    }

    private static String limpar(String valor) {
        return valor == null ? "" : valor.trim();
    }

    public String banco() { return banco; }
    public String ambiente() { return ambiente; }
    public String descricao() { return descricao; }
    public String agencia() { return agencia; }
    public String numeroConta() { return numeroConta; }
    public String digitoConta() { return digitoConta; }
    public String clientId() { return clientId; }
    char[] clientSecret() { return clientSecret; }
    public Path arquivoZip() { return arquivoZip; }
    public Path certificado() { return certificado; }
    public Path chavePrivada() { return chavePrivada; }

    @Override
    public void close() {
        Arrays.fill(clientSecret, '\u0000');
    }

    @Override
    public String toString() {
        return "EnvioCredenciaisBancarias[conteúdo protegido]";
    }
}
