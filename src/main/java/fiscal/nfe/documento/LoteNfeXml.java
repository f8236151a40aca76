/*
 * Wraps one NFe in a TEnviNFe batch with version and sync indicator. It then marshals the batch
 * with JAXB into a single-line fragment, patches namespace declarations as text and strips
 * diacritics from the whole output.
 */
package fiscal.nfe.documento;

import fiscal.schema.nfe.rtc.v100.ObjectFactory;
import fiscal.schema.nfe.rtc.v100.TEnviNFe;
import fiscal.schema.nfe.rtc.v100.TNFe;

import java.io.StringWriter;
import java.text.Normalizer;
import java.util.Objects;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;

public final class LoteNfeXml {

    private LoteNfeXml() {
    }

    public static TEnviNFe criar(TNFe nfe, ModoEnvioLote modoEnvio) {
        // Uses "1" as the batch id when none is given.
        return criar(nfe, "1", modoEnvio);
    }

    public static TEnviNFe criar(TNFe nfe, String idLote, ModoEnvioLote modoEnvio) {
        Objects.requireNonNull(nfe, "Documento fiscal nao informado.");
        Objects.requireNonNull(modoEnvio, "Modo de envio do lote nao informado.");
        if (idLote == null || idLote.isBlank())
            throw new IllegalArgumentException("Identificador do lote nao informado.");

        var lote = new TEnviNFe();
        lote.setIdLote(idLote);
        lote.setVersao("4.00");
        lote.setIndSinc(modoEnvio.getIndicador());
        lote.getNFe().add(nfe);
        return lote;
    }

    public static String serializar(TNFe nfe, ModoEnvioLote modoEnvio) throws JAXBException {
        return serializar(criar(nfe, modoEnvio));
    }

    public static String serializar(TEnviNFe lote) throws JAXBException {
        // A new JAXBContext is created on every call.
        var context = JAXBContext.newInstance(TEnviNFe.class);
        var marshaller = context.createMarshaller();
        JAXBElement<TEnviNFe> element = new ObjectFactory().createEnviNFe(lote);

        marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, false);
        // Fragment mode leaves out the XML declaration.
        marshaller.setProperty(Marshaller.JAXB_FRAGMENT, true);

        var writer = new StringWriter();
        marshaller.marshal(element, writer);
        var xml = writer.toString();
        // The replacement is textual. It drops the ns2 signature namespace declaration, and it
        // adds the default namespace only to an NFe start tag written exactly as <NFe> with no
        // attributes.
        xml = xml.replace("xmlns:ns2=\"http://www.w3.org/2000/09/xmldsig#\"", "");
        xml = xml.replace("<NFe>", "<NFe xmlns=\"http://www.portalfiscal.inf.br/nfe\">");
        return removerAcentos(xml);
    }

    private static String removerAcentos(String texto) {
        // NFKD splits each accented letter into a base letter and a combining mark, and the regex
        // removes the mark, so "ção" becomes "cao"; this covers tags, attributes and values alike.
        var textoNormalizado = Normalizer.normalize(texto, Normalizer.Form.NFKD);
        return textoNormalizado.replaceAll("\\p{InCombiningDiacriticalMarks}+", "");
    }

}
