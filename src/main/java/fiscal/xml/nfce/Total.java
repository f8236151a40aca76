/*
 * Fieldless type that nfce InfCFe stores through addTotal; it holds no data.
 */
package fiscal.xml.nfce;

public class Total {

}
