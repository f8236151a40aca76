/**
 * Every element in this package is placed, qualified, in the urn:lorlanex-schema namespace.
 */
@XmlSchema(namespace = "urn:lorlanex-schema", elementFormDefault = XmlNsForm.QUALIFIED)
package schema.lorlanex;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
