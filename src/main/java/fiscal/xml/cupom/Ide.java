package fiscal.xml.cupom;

/**
 * Identificacao do cupom; sem campos, e gravada como elemento vazio.
 */
public class Ide {

}
