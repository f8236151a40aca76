package fiscal.xml.nfce;

/**
 * Grupo COFINSAliq do layout; nada o preenche ainda, entao e gravado como elemento vazio.
 */
public class COFINSAliq {

}
