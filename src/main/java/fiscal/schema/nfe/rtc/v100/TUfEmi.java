/*
 * Enumerates the same state codes as TUf but without EX, bound by JAXB through the constant names.
 */
package fiscal.schema.nfe.rtc.v100;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlType;

/**
 * Sigla da UF do emitente (sem EX).
 */
@XmlType(name = "TUfEmi")
@XmlEnum
public enum TUfEmi {

    AC, AL, AM, AP, BA, CE, DF, ES, GO, MA, MG, MS, MT, PA, PB, PE, PI, PR, RJ, RN, RO, RR, RS, SC, SE, SP, TO;

    /**
     * Unlike TUf, "EX" throws IllegalArgumentException here.
     */
    public static TUfEmi fromValue(String v) {
        return valueOf(v);
    }
}
