package fiscal.xml.nfce;

/**
 * Grupo Dest do layout; nada o preenche ainda, entao e gravado como elemento vazio.
 */
public class Dest {

}
