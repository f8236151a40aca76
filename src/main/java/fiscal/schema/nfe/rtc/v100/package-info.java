/**
 * Leiaute da NF-e 4.00 com a reforma tributaria (IBS, CBS e IS), em classes JAXB: so os grupos e
 * campos que o programa preenche.
 */
@XmlSchema(namespace = "http://www.portalfiscal.inf.br/nfe", elementFormDefault = XmlNsForm.QUALIFIED)
package fiscal.schema.nfe.rtc.v100;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
