/*
 * Each public operation gets its request element from the request object's corpo(), writes the
 * matching SOAP action into the shared client options, sends the element and pulls the named
 * result child out of the reply as text. One ServiceClient is built in the constructor and reused
 * for every call. Its Options carry the endpoint, the SOAP 1.1 version and the action of the
 * latest call. Request fields left null are left out of the body, and a missing result element
 * comes back as a null result instead of an error.
 */
package org.tempuri;

import java.util.Iterator;

import javax.activation.DataHandler;

import org.apache.axiom.om.OMAbstractFactory;
import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMFactory;
import org.apache.axiom.om.OMNamespace;
import org.apache.axiom.soap.SOAP11Constants;
import org.apache.axis2.AxisFault;
import org.apache.axis2.addressing.EndpointReference;
import org.apache.axis2.client.Options;
import org.apache.axis2.client.ServiceClient;
import org.apache.axis2.client.Stub;

/**
 * Cliente SOAP 1.1 do webservice LORLANEX (namespace http://tempuri.org/): monta o corpo de cada
 * operação, envia ao endereço informado pelo transporte HTTP do Axis2 e lê o resultado da resposta.
 * O arquivo do envio vai em base64 no próprio corpo.
 */
public class LorlanexStub extends Stub {

    /**
     * Used twice: as the namespace of every element built here, and as the prefix of the SOAP
     * action, which is NAMESPACE followed by the operation name.
     */
    private static final String NAMESPACE = "http://tempuri.org/";

    /**
     * The endpoint is fixed when the stub is built. Setting the envelope namespace to SOAP 1.1
     * makes Axis2 build a 1.1 envelope instead of its default.
     */
    public LorlanexStub(String endereco) throws AxisFault {
        _serviceClient = new ServiceClient();
        Options opcoes = _serviceClient.getOptions();
        opcoes.setTo(new EndpointReference(endereco));
        opcoes.setSoapVersionURI(SOAP11Constants.SOAP_ENVELOPE_NAMESPACE_URI);
    }

    /**
     * The response object is always created. Its result is null when the reply has no
     * EnviaArquivoLORLANEXResult child.
     */
    public EnviaArquivoLORLANEXResponse enviaArquivoLORLANEX(EnviaArquivoLORLANEX requisicao) throws AxisFault {
        OMElement resposta = chamar("EnviaArquivoLORLANEX", requisicao.corpo());
        return new EnviaArquivoLORLANEXResponse(resultado(resposta, "EnviaArquivoLORLANEXResult"));
    }

    public ConsultaDadosArquivoLORLANEXResponse consultaDadosArquivoLORLANEX(ConsultaDadosArquivoLORLANEX requisicao)
            throws AxisFault {
        OMElement resposta = chamar("ConsultaDadosArquivoLORLANEX", requisicao.corpo());
        return new ConsultaDadosArquivoLORLANEXResponse(resultado(resposta, "ConsultaDadosArquivoLORLANEXResult"));
    }

    /**
     * The action is set again before every send because the Options object is shared by both
     * operations. sendReceive blocks until the reply arrives, and SOAP faults or transport errors
     * surface as AxisFault.
     */
    private OMElement chamar(String operacao, OMElement corpo) throws AxisFault {
        _serviceClient.getOptions().setAction(NAMESPACE + operacao);
        return _serviceClient.sendReceive(corpo);
    }

    /** Texto do elemento de resultado dentro da resposta; null quando o serviço não o devolve. */
    private static String resultado(OMElement resposta, String nome) {
        if (resposta == null) {
            return null;
        }
        // Only direct children are checked, and only by local name, so the namespace prefix does
        // not matter. The first child whose name matches wins.
        for (Iterator<OMElement> filhos = resposta.getChildElements(); filhos.hasNext(); ) {
            OMElement filho = filhos.next();
            if (nome.equals(filho.getLocalName())) {
                return filho.getText();
            }
        }
        return null;
    }

    /**
     * The empty prefix makes NAMESPACE the default namespace of the element, so children built the
     * same way carry no prefix.
     */
    private static OMElement elemento(String nome) {
        OMFactory fabrica = OMAbstractFactory.getOMFactory();
        OMNamespace namespace = fabrica.createOMNamespace(NAMESPACE, "");
        return fabrica.createOMElement(nome, namespace);
    }

    /**
     * A null value adds no element at all. An empty string still adds an empty element.
     */
    private static void campo(OMElement pai, String nome, String valor) {
        if (valor != null) {
            OMElement filho = elemento(nome);
            filho.setText(valor);
            pai.addChild(filho);
        }
    }

    /** Envio do pacote: e-mail e senha do responsável, o arquivo e o hash que o identifica. */
    public static class EnviaArquivoLORLANEX {
        private String email;
        private String senha;
        private DataHandler arq;
        private String hashIdentificacao;

        public void setEmail(String email) {
            this.email = email;
        }

        public void setSenha(String senha) {
            this.senha = senha;
        }

        public void setArq(DataHandler arq) {
            this.arq = arq;
        }

        public void setHashIdentificacao(String hashIdentificacao) {
            this.hashIdentificacao = hashIdentificacao;
        }

        OMElement corpo() {
            OMElement corpo = elemento("EnviaArquivoLORLANEX");
            campo(corpo, "email", email);
            campo(corpo, "senha", senha);
            // The DataHandler goes into an OMText with optimize set to false. Axiom therefore
            // writes it inline as base64 text instead of as an MTOM attachment.
            if (arq != null) {
                OMElement arquivo = elemento("arq");
                arquivo.addChild(OMAbstractFactory.getOMFactory().createOMText(arq, false));
                corpo.addChild(arquivo);
            }
            // Children are appended in the order of these calls (email, senha, arq,
            // hashIdentificacao), and that is the order they take in the body.
            campo(corpo, "hashIdentificacao", hashIdentificacao);
            return corpo;
        }
    }

    public static class EnviaArquivoLORLANEXResponse {
        private final String enviaArquivoLORLANEXResult;

        /**
         * The constructor is package-private, so only the stub creates responses.
         */
        EnviaArquivoLORLANEXResponse(String enviaArquivoLORLANEXResult) {
            this.enviaArquivoLORLANEXResult = enviaArquivoLORLANEXResult;
        }

        public String getEnviaArquivoLORLANEXResult() {
            return enviaArquivoLORLANEXResult;
        }
    }

    /** Consulta do resultado de um arquivo enviado, pelo CNPJ e pelo hash. */
    public static class ConsultaDadosArquivoLORLANEX {
        private String email;
        private String senha;
        private String cnpj;
        private String hash;

        public void setEmail(String email) {
            this.email = email;
        }

        public void setSenha(String senha) {
            this.senha = senha;
        }

        public void setCNPJ(String cnpj) {
            this.cnpj = cnpj;
        }

        public void setHash(String hash) {
            this.hash = hash;
        }

        /**
         * Same pattern as the upload body. The element name CNPJ is uppercase, unlike the setter's
         * field.
         */
        OMElement corpo() {
            OMElement corpo = elemento("ConsultaDadosArquivoLORLANEX");
            campo(corpo, "email", email);
            campo(corpo, "senha", senha);
            campo(corpo, "CNPJ", cnpj);
            campo(corpo, "hash", hash);
            return corpo;
        }
    }

    public static class ConsultaDadosArquivoLORLANEXResponse {
        private final String consultaDadosArquivoLORLANEXResult;

        ConsultaDadosArquivoLORLANEXResponse(String consultaDadosArquivoLORLANEXResult) {
            this.consultaDadosArquivoLORLANEXResult = consultaDadosArquivoLORLANEXResult;
        }

        public String getConsultaDadosArquivoLORLANEXResult() {
            return consultaDadosArquivoLORLANEXResult;
        }
    }

    /** Resposta da operação validarUsuario, recebida só pelo LorlanexCallbackHandler. */
    public static class ValidarUsuarioResponse {
    }
}
