package fiscal.xml.nfce;

/**
 * Grupo COFINSOutr do layout; nada o preenche ainda, entao e gravado como elemento vazio.
 */
public class COFINSOutr {

}
