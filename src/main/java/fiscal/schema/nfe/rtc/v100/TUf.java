/*
 * Enumerates the state codes plus EX, and JAXB binds each one by its constant name.
 */
package fiscal.schema.nfe.rtc.v100;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlType;

/**
 * Sigla da UF, ou EX para exterior.
 */
@XmlType(name = "TUf")
@XmlEnum
public enum TUf {

    AC, AL, AM, AP, BA, CE, DF, ES, GO, MA, MG, MS, MT, PA, PB, PE, PI, PR, RJ, RN, RO, RR, RS, SC, SE, SP, TO, EX;

    /**
     * valueOf matches case-sensitively, so "sp" or any unknown code throws
     * IllegalArgumentException.
     */
    public static TUf fromValue(String v) {
        return valueOf(v);
    }
}
