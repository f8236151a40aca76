/*
 * Fieldless type that cupom InfCFe stores through addTotal; it carries no data of its own.
 */
package fiscal.xml.cupom;

public class Total {

}
