/*
 * Implements ClienteSoapLorlanex on top of the Axis2-generated stub. Each call creates a new stub
 * with the timeout for that operation, builds the request from the credentials and either the
 * package or the query, and always cleans the stub up afterwards. A null response becomes an empty
 * string. On a failed send, the raw incoming envelope or the fault detail is recovered and carried
 * in a FalhaRespostaSoapLorlanex, so the caller can inspect what the service answered.
 */
package lorlanex.transmissao;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.time.Duration;

import javax.activation.DataHandler;
import javax.activation.DataSource;

import org.apache.axis2.AxisFault;
import org.apache.axis2.context.MessageContext;
import org.apache.axis2.context.OperationContext;
import org.tempuri.LorlanexStub;

/** Adaptador mínimo isolado da dependência gerada a partir do WSDL. */
final class ClienteAxis2Lorlanex implements ClienteSoapLorlanex {

    private final ConfiguracaoTransmissaoLorlanex configuracao;

    ClienteAxis2Lorlanex(ConfiguracaoTransmissaoLorlanex configuracao) {
        this.configuracao = configuracao;
    }

    @Override
    public String enviar(PacoteLorlanex pacote, CredenciaisLorlanex credenciais) throws Exception {
        // Each call gets its own stub, so the upload timeout applies only to this send and nothing
        // is shared between calls.
        LorlanexStub stub = novoStub(configuracao.timeoutEnvio());
        try {
            LorlanexStub.EnviaArquivoLORLANEXResponse resposta =
                    stub.enviaArquivoLORLANEX(criarRequisicaoEnvio(pacote, credenciais));
            return resposta == null ? "" : resposta.getEnviaArquivoLORLANEXResult();
        } catch (Exception falha) {
            // The catch block runs before finally, so the last operation context is read while the
            // stub has not yet been cleaned up. If nothing is recovered, the original exception is
            // rethrown unchanged.
            String respostaBruta = extrairRespostaBruta(stub, falha);
            if (!respostaBruta.isBlank()) {
                throw new FalhaRespostaSoapLorlanex(respostaBruta, falha);
            }
            throw falha;
        } finally {
            limpar(stub);
        }
    }

    @Override
    public String consultar(ConsultaLorlanex consulta, CredenciaisLorlanex credenciais) throws Exception {
        // Unlike enviar, failures here propagate exactly as the stub throws them, without any
        // raw-response extraction.
        LorlanexStub stub = novoStub(configuracao.timeoutConsulta());
        try {
            LorlanexStub.ConsultaDadosArquivoLORLANEXResponse resposta =
                    stub.consultaDadosArquivoLORLANEX(criarRequisicaoConsulta(consulta, credenciais));
            return resposta == null ? "" : resposta.getConsultaDadosArquivoLORLANEXResult();
        } finally {
            limpar(stub);
        }
    }

    /**
     * Static and package-private, so a request can be built and checked without a stub. A fresh
     * password String is taken from the credentials for each request.
     */
    static LorlanexStub.EnviaArquivoLORLANEX criarRequisicaoEnvio(PacoteLorlanex pacote, CredenciaisLorlanex credenciais) {
        LorlanexStub.EnviaArquivoLORLANEX requisicao = new LorlanexStub.EnviaArquivoLORLANEX();
        requisicao.setEmail(credenciais.email());
        requisicao.setSenha(credenciais.senhaParaTransmissao());
        // FonteDadosZip copies the bytes, so later changes to the package's array do not alter
        // what is attached.
        requisicao.setArq(new DataHandler(new FonteDadosZip(pacote.conteudoZip())));
        requisicao.setHashIdentificacao(pacote.hashIdentificacao());
        return requisicao;
    }

    static LorlanexStub.ConsultaDadosArquivoLORLANEX criarRequisicaoConsulta(ConsultaLorlanex consulta,
            CredenciaisLorlanex credenciais) {
        LorlanexStub.ConsultaDadosArquivoLORLANEX requisicao = new LorlanexStub.ConsultaDadosArquivoLORLANEX();
        requisicao.setEmail(credenciais.email());
        requisicao.setSenha(credenciais.senhaParaTransmissao());
        requisicao.setCNPJ(consulta.cnpj());
        requisicao.setHash(consulta.hash());
        return requisicao;
    }

    private LorlanexStub novoStub(Duration timeout) throws AxisFault {
        LorlanexStub stub = new LorlanexStub(configuracao.soapEndpoint().toString());
        // The Duration is converted to milliseconds for Axis2; for example, the default 120 s
        // upload timeout becomes 120000 ms.
        stub._getServiceClient().getOptions().setTimeOutInMilliSeconds(timeout.toMillis());
        return stub;
    }

    private static void limpar(LorlanexStub stub) {
        try {
            // A cleanup failure is swallowed so it cannot replace the call's result or the
            // exception already being thrown.
            stub.cleanup();
        } catch (AxisFault ignored) {
            // Falha na limpeza é ignorada.
        }
    }

    /**
     * Captura o envelope recebido ou, na falta dele, o detalhe da falha do Axis2.
     */
    private static String extrairRespostaBruta(LorlanexStub stub, Exception falha) {
        // Any exception while reading the context is ignored, and the method falls back to the
        // fault detail.
        try {
            OperationContext operacao = stub._getServiceClient()
                    .getLastOperationContext();
            if (operacao != null) {
                // "In" selects the incoming message of the last operation, which holds the
                // service's reply envelope if one arrived.
                MessageContext entrada = operacao.getMessageContext("In");
                if (entrada != null && entrada.getEnvelope() != null) {
                    return entrada.getEnvelope().toString();
                }
            }
        } catch (Exception ignored) {
            // O envelope do Axis2 é opcional.
        }
        if (falha instanceof AxisFault axisFault && axisFault.getDetail() != null) {
            return axisFault.getDetail().toString();
        }
        // An empty string tells enviar that nothing was recovered, so the original failure is
        // rethrown.
        return "";
    }

    /**
     * Read-only DataSource over a private copy of the zip bytes. Each getInputStream returns a new
     * stream from the start, so the attachment can be read more than once.
     */
    private static final class FonteDadosZip implements DataSource {

        private final byte[] conteudo;

        private FonteDadosZip(byte[] conteudo) {
            this.conteudo = conteudo.clone();
        }

        @Override
        public InputStream getInputStream() {
            return new ByteArrayInputStream(conteudo);
        }

        @Override
        public OutputStream getOutputStream() throws IOException {
            throw new IOException("O pacote LORLANEX é somente para leitura.");
        }

        @Override
        public String getContentType() {
            // A fixed content type and file name are reported for the attachment, whatever the
            // package holds.
            return "application/zip";
        }

        @Override
        public String getName() {
            return "lorlanex.zip";
        }
    }
}
