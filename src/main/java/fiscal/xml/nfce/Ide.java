package fiscal.xml.nfce;

/**
 * Grupo Ide do layout; nada o preenche ainda, entao e gravado como elemento vazio.
 */
public class Ide {

}
