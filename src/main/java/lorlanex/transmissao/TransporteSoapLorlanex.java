/*
 * Delegates sending and querying to a ClienteSoapLorlanex and parses the returned text. By default
 * that client is a ClienteAxis2Lorlanex built from the configuration. When a send fails, it logs
 * any SOAP envelope found in the exception chain (or logs that none was found) and rethrows a
 * FalhaTecnicaLorlanex with the package hash added to the message. A query rethrows its own
 * FalhaTecnicaLorlanex unchanged and converts any other exception. converterFalha picks a category
 * by searching the cause chain.
 */
package lorlanex.transmissao;

import java.io.InterruptedIOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.util.Objects;

/**
 * SOAP transport over ClienteSoapLorlanex. Client exceptions are mapped to FalhaTecnicaLorlanex by the
 * causes found in their chain.
 */
public final class TransporteSoapLorlanex implements TransporteLorlanex {

    private final ClienteSoapLorlanex cliente;

    public TransporteSoapLorlanex(ConfiguracaoTransmissaoLorlanex configuracao) {
        this(new ClienteAxis2Lorlanex(Objects.requireNonNull(configuracao, "configuracao")));
    }

    /**
     * Package-private so another ClienteSoapLorlanex can be supplied.
     */
    TransporteSoapLorlanex(ClienteSoapLorlanex cliente) {
        this.cliente = Objects.requireNonNull(cliente, "cliente");
    }

    @Override
    public TipoTransporteLorlanex tipo() {
        return TipoTransporteLorlanex.SOAP;
    }

    @Override
    public ResultadoTransmissao enviar(
            PacoteLorlanex pacote,
            CredenciaisLorlanex credenciais
    ) throws FalhaTecnicaLorlanex {
        Objects.requireNonNull(pacote, "pacote");
        Objects.requireNonNull(credenciais, "credenciais");

        try {
            String respostaSoap = cliente.enviar(pacote, credenciais);
            // The response is logged before parsing, so it is recorded even if interpretar throws.
            // Parser exceptions also land in the catch below and are classified as a send failure.
            DiagnosticoLorlanex.respostaAnvisa("envio", respostaSoap);
            return ResultadoTransmissaoParser.interpretar(respostaSoap);
        } catch (Exception ex) {
            // Failures that carry a SOAP response in their chain log that envelope, so the
            // server's answer is kept even though the call failed.
            String respostaSoap = FalhaRespostaSoapLorlanex.encontrarResposta(ex);
            if (respostaSoap.isBlank()) {
                DiagnosticoLorlanex.respostaIndisponivel("envio", ex);
            } else {
                DiagnosticoLorlanex.respostaAnvisa("envio-envelope", respostaSoap);
            }
            DiagnosticoLorlanex.falha("envio", "comunicacao-soap", pacote.hashIdentificacao(), true, ex);
            // An existing FalhaTecnicaLorlanex keeps its category and possibly-received flag. Any
            // other exception is classified with envio = true.
            FalhaTecnicaLorlanex falha = ex instanceof FalhaTecnicaLorlanex
                    ? (FalhaTecnicaLorlanex) ex
                    : converterFalha(ex, true);
            // The new exception wraps the original as its cause and adds the hash, so receipt can
            // be checked before resending.
            throw new FalhaTecnicaLorlanex(
                    falha.categoria(),
                    falha.getMessage() + " Hash do pacote: " + pacote.hashIdentificacao() + ".",
                    falha.envioPossivelmenteRecebido(),
                    ex
            );
        }
    }

    @Override
    public ResultadoTransmissao consultar(
            ConsultaLorlanex consulta,
            CredenciaisLorlanex credenciais
    ) throws FalhaTecnicaLorlanex {
        Objects.requireNonNull(consulta, "consulta");
        Objects.requireNonNull(credenciais, "credenciais");

        try {
            String retorno = cliente.consultar(consulta, credenciais);
            return ResultadoConsultaLorlanexParser.interpretarSoap(retorno, consulta.hash());
        } catch (FalhaTecnicaLorlanex ex) {
            // On queries a domain failure passes through unchanged, without a hash added.
            throw ex;
        } catch (Exception ex) {
            throw converterFalha(ex, false);
        }
    }

    private static FalhaTecnicaLorlanex converterFalha(Exception falha, boolean envio) {
        String detalhe = DiagnosticoLorlanex.detalheTecnico(falha);
        // Checking for a connection failure first means a chain holding both a ConnectException
        // and a timeout is reported as not received.
        if (contemCausa(falha, ConnectException.class)) {
            return new FalhaTecnicaLorlanex(
                    CategoriaFalhaLorlanex.COMUNICACAO,
                    "Não foi possível conectar ao WebService do LORLANEX. Detalhe técnico: " + detalhe,
                    false,
                    falha
            );
        }
        // SocketTimeoutException is an InterruptedIOException, so the second test alone would also
        // match it. Together they cover every interrupted or timed-out I/O operation.
        if (contemCausa(falha, SocketTimeoutException.class) || contemCausa(falha, InterruptedIOException.class)) {
            return new FalhaTecnicaLorlanex(
                    CategoriaFalhaLorlanex.TIMEOUT,
                    envio
                            ? "O envio SOAP excedeu o tempo limite; confirme o hash antes de reenviar. Detalhe técnico: " + detalhe
                            : "A consulta SOAP excedeu o tempo limite. Detalhe técnico: " + detalhe,
                    envio,
                    falha
            );
        }
        // Anything not matched above is treated as a communication failure, flagged as possibly
        // received only for a send.
        return new FalhaTecnicaLorlanex(
                CategoriaFalhaLorlanex.COMUNICACAO,
                envio
                        ? "A comunicação SOAP falhou durante o envio; confirme o hash antes de reenviar. Detalhe técnico: " + detalhe
                        : "Falha de comunicação durante a consulta SOAP ao LORLANEX. Detalhe técnico: " + detalhe,
                envio,
                falha
        );
    }

    private static boolean contemCausa(Throwable falha, Class<? extends Throwable> tipo) {
        for (Throwable atual = falha; atual != null; atual = atual.getCause()) {
            if (tipo.isInstance(atual)) {
                return true;
            }
        }
        return false;
    }
}
