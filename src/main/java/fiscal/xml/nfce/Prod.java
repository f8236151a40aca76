package fiscal.xml.nfce;

/**
 * Grupo Prod do layout; nada o preenche ainda, entao e gravado como elemento vazio.
 */
public class Prod {

}
