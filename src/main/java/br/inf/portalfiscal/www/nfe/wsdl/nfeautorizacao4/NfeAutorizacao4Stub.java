/*
 * Calls the NFeAutorizacao4 service: the constructor fixes its namespace, and nfeAutorizacaoLote
 * posts the given content under that operation name with no wrapper element.
 */
package br.inf.portalfiscal.www.nfe.wsdl.nfeautorizacao4;

import org.apache.axis2.AxisFault;

import br.inf.portalfiscal.www.nfe.wsdl.SefazStub;

/**
 * Cliente do web service NFeAutorizacao4 da SEFAZ.
 */
public class NfeAutorizacao4Stub extends SefazStub {

    public NfeAutorizacao4Stub(String endereco) throws AxisFault {
        super(endereco, "http://www.portalfiscal.inf.br/nfe/wsdl/NFeAutorizacao4");
    }

    public NfeResultMsg nfeAutorizacaoLote(NfeDadosMsg dados) throws AxisFault {
        return chamar("nfeAutorizacaoLote", null, dados);
    }
}
