/*
 * Builds a minimal NF-e with the generated schema classes and serializes it with LoteNfeXml in
 * synchronous mode. The assertions check the batch header, attribute order, element names and
 * element order, independent of the order the setters were called.
 */
package fiscal.nfe.documento;

import static org.junit.jupiter.api.Assertions.assertTrue;

import fiscal.schema.nfe.rtc.v100.ObjectFactory;
import fiscal.schema.nfe.rtc.v100.TEnderEmi;
import fiscal.schema.nfe.rtc.v100.TNFe;
import fiscal.schema.nfe.rtc.v100.TUfEmi;

import org.junit.jupiter.api.Test;

class LoteNfeXmlTest {

    @Test
    void loteSaiComOsNomesEAOrdemDoLeiaute() throws Exception {
        // Only the fields the assertions look at are filled in.
        TNFe nfe = new TNFe();
        TNFe.InfNFe inf = new TNFe.InfNFe();
        nfe.setInfNFe(inf);
        inf.setVersao("4.00");
        inf.setId("NFe35");
        TNFe.InfNFe.Emit emit = new TNFe.InfNFe.Emit();
        TEnderEmi ender = new TEnderEmi();
        ender.setUF(TUfEmi.SP);
        emit.setEnderEmit(ender);
        emit.setCNPJ("12345678000190");
        inf.setEmit(emit);
        TNFe.InfNFe.Ide ide = new TNFe.InfNFe.Ide();
        // Emit is set before Ide, yet the output must still put ide first.
        ide.setCUF("35");
        ide.setNNF("10");
        inf.setIde(ide);
        TNFe.InfNFe.Det det = new TNFe.InfNFe.Det();
        det.setNItem("1");
        TNFe.InfNFe.Det.Imposto imposto = new TNFe.InfNFe.Det.Imposto();
        TNFe.InfNFe.Det.Imposto.ICMS icms = new TNFe.InfNFe.Det.Imposto.ICMS();
        TNFe.InfNFe.Det.Imposto.ICMS.ICMSSN102 sn = new TNFe.InfNFe.Det.Imposto.ICMS.ICMSSN102();
        sn.setOrig("0");
        sn.setCSOSN("102");
        icms.setICMSSN102(sn);
        // ICMS goes into the imposto content list as a JAXBElement created by the ObjectFactory,
        // not through a setter.
        imposto.getContent().add(new ObjectFactory().createTNFeInfNFeDetImpostoICMS(icms));
        det.setImposto(imposto);
        inf.getDet().add(det);

        // Synchronous mode writes indSinc 1, and the batch id comes out as 1.
        String xml = LoteNfeXml.serializar(nfe, ModoEnvioLote.SINCRONO);

        assertTrue(xml.startsWith("<enviNFe versao=\"4.00\" xmlns=\"http://www.portalfiscal.inf.br/nfe\"><idLote>1</idLote><indSinc>1</indSinc>"), xml);
        // CNPJ must precede enderEmit and versao must precede Id, following the layout rather than
        // the setter order.
        assertTrue(xml.contains("<infNFe versao=\"4.00\" Id=\"NFe35\"><ide><cUF>35</cUF><nNF>10</nNF></ide>"
                + "<emit><CNPJ>12345678000190</CNPJ><enderEmit><UF>SP</UF></enderEmit></emit>"), xml);
        assertTrue(xml.contains("<det nItem=\"1\"><imposto><ICMS><ICMSSN102><orig>0</orig><CSOSN>102</CSOSN></ICMSSN102></ICMS></imposto></det>"), xml);
    }
}
