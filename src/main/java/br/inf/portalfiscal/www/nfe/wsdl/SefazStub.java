/*
 * Sends one SOAP 1.2 request per call to a SEFAZ service and returns the element the service sent
 * back. Each subclass fixes the service namespace in its constructor and calls chamar with an
 * operation name. chamar builds the envelope as text and posts it through a new HttpClient, with
 * timeouts taken from the ServiceClient options. It then walks down through Envelope, Body and the
 * response wrappers to the service's return element.
 */
package br.inf.portalfiscal.www.nfe.wsdl;

import java.util.Iterator;

import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.util.AXIOMUtil;
import org.apache.axis2.AxisFault;
import org.apache.axis2.addressing.EndpointReference;
import org.apache.axis2.client.Options;
import org.apache.axis2.client.ServiceClient;
import org.apache.axis2.client.Stub;
import org.apache.axis2.context.ConfigurationContext;
import org.apache.axis2.engine.AxisConfiguration;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.StringRequestEntity;

/**
 * Cliente SOAP 1.2 dos web services da SEFAZ. Envia o XML de nfeDadosMsg ao endereco dado por
 * HTTPS (commons-httpclient, que usa o certificado registrado por CertificadoService) e devolve o
 * conteudo de nfeResultMsg. Os tempos limite vem das opcoes do ServiceClient, ajustadas por
 * SefazSoapConfig.
 */
public abstract class SefazStub extends Stub {

    private static final String SOAP12 = "http://www.w3.org/2003/05/soap-envelope";

    private final String namespace;

    protected SefazStub(String endereco, String namespace) throws AxisFault {
        this.namespace = namespace;
        _serviceClient = new ServiceClient(new ConfigurationContext(new AxisConfiguration()), null);
        // When the sefaz.url property is set, it replaces the scheme and host of endereco and the
        // path is kept. The default replacement is $0, the whole match, so the address stays
        // unchanged; a $ or backslash in the property is read as replaceFirst syntax.
        _serviceClient.getOptions().setTo(new EndpointReference(endereco.replaceFirst("^https?://[^/]+", System.getProperty("sefaz.url", "$0"))));
    }

    /**
     * Faz a chamada da operacao; envolvente, quando dado, e o elemento que embrulha nfeDadosMsg
     * (servico de distribuicao).
     */
    protected NfeResultMsg chamar(String operacao, String envolvente, NfeDadosMsg dados) throws AxisFault {
        String msg = "<nfeDadosMsg xmlns=\"" + namespace + "\">" + dados.getExtraElement() + "</nfeDadosMsg>";
        if (envolvente != null) {
            // The distribution stub passes a wrapper, which gives Body > nfeDistDFeInteresse >
            // nfeDadosMsg.
            msg = "<" + envolvente + " xmlns=\"" + namespace + "\">" + msg + "</" + envolvente + ">";
        }
        String envelope = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><soap12:Envelope xmlns:soap12=\"" + SOAP12
                + "\"><soap12:Body>" + msg + "</soap12:Body></soap12:Envelope>";
        Options opcoes = _serviceClient.getOptions();
        HttpClient cliente = new HttpClient();
        // Timeouts are in milliseconds. CONNECTION_TIMEOUT comes from the options if it is an
        // Integer, else 15000; SO_TIMEOUT works the same way, else the options timeout cast to
        // int.
        cliente.getHttpConnectionManager().getParams().setConnectionTimeout(inteiro(opcoes.getProperty("CONNECTION_TIMEOUT"), 15000));
        cliente.getHttpConnectionManager().getParams().setSoTimeout(inteiro(opcoes.getProperty("SO_TIMEOUT"), (int) opcoes.getTimeOutInMilliSeconds()));
        PostMethod post = new PostMethod(opcoes.getTo().getAddress());
        try {
            // SOAP 1.2 carries the action in the content type, as namespace/operation.
            post.setRequestEntity(new StringRequestEntity(envelope,
                    "application/soap+xml; charset=utf-8; action=\"" + namespace + "/" + operacao + "\"", "UTF-8"));
            int status = cliente.executeMethod(post);
            String resposta = post.getResponseBodyAsString();
            OMElement corpo = resposta == null || resposta.isBlank() ? null : primeiro(primeiro(AXIOMUtil.stringToOM(resposta), "Body"), null);
            // The fault check runs before the status check, so a Fault sent with a non-200 status
            // is reported as a SOAP Fault together with its content.
            if (corpo != null && "Fault".equals(corpo.getLocalName())) {
                throw new AxisFault("SOAP Fault da SEFAZ: " + corpo);
            }
            if (status != 200) {
                throw new AxisFault("HTTP " + status + " da SEFAZ em " + operacao + ": " + resposta);
            }
            // A reply shaped Body > xResponse > nfeResultMsg is stepped down once more, so both
            // reply shapes end at nfeResultMsg. Its first child becomes the result, or null when a
            // 200 reply is empty.
            if (corpo != null && corpo.getLocalName().endsWith("Response")) {
                corpo = primeiro(corpo, null);
            }
            NfeResultMsg resultado = new NfeResultMsg();
            resultado.setExtraElement(corpo == null ? null : primeiro(corpo, null));
            return resultado;
        } catch (AxisFault e) {
            throw e;
        } catch (Exception e) {
            throw AxisFault.makeFault(e);
        } finally {
            post.releaseConnection();
        }
    }

    /**
     * Returns the first child whose local name matches, ignoring namespace, or the first child of
     * any name when nome is null; a null parent gives null, so chained calls stay null-safe.
     */
    private static OMElement primeiro(OMElement pai, String nome) {
        if (pai == null) {
            return null;
        }
        for (Iterator<?> it = pai.getChildElements(); it.hasNext();) {
            OMElement filho = (OMElement) it.next();
            if (nome == null || nome.equals(filho.getLocalName())) {
                return filho;
            }
        }
        return null;
    }

    /**
     * Only an Integer is accepted; a Long or String option falls back to padrao.
     */
    private static int inteiro(Object valor, int padrao) {
        return valor instanceof Integer numero ? numero : padrao;
    }

    /** Conteudo enviado: o XML do servico (envio de lote, consulta, evento...). */
    public static class NfeDadosMsg {

        private OMElement extraElement;

        public OMElement getExtraElement() {
            return extraElement;
        }

        public void setExtraElement(OMElement extraElement) {
            this.extraElement = extraElement;
        }
    }

    /** Conteudo devolvido: o XML de retorno do servico, ou null quando a resposta veio vazia. */
    public static class NfeResultMsg extends NfeDadosMsg {
    }
}
