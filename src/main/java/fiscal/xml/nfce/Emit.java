package fiscal.xml.nfce;

/**
 * Grupo Emit do layout; nada o preenche ainda, entao e gravado como elemento vazio.
 */
public class Emit {

}
