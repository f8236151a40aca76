package fiscal.xml.nfce;

/**
 * Grupo PISAliq do layout; nada o preenche ainda, entao e gravado como elemento vazio.
 */
public class PISAliq {

}
