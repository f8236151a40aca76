/*
 * Lists the allowed values of st_ConselhoProfissional. value() and fromValue() map each constant
 * to and from its exact name, case-sensitively.
 */
package schema.lorlanex;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "st_ConselhoProfissional")
@XmlEnum
public enum StConselhoProfissional {

    CRM,
    CRMV,
    CRO,
    CRF,
    RMS;

    public String value() {
        return name();
    }

    public static StConselhoProfissional fromValue(String v) {
        return valueOf(v);
    }

}
