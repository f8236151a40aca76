package fiscal.xml.nfce;

/**
 * Grupo PISOutr do layout; nada o preenche ainda, entao e gravado como elemento vazio.
 */
public class PISOutr {

}
