package fiscal.xml.nfce;

/**
 * Grupo MP do layout; nada o preenche ainda, entao e gravado como elemento vazio.
 */
public class MP {

}
