package fiscal.xml.nfce;

/**
 * Grupo PISQtde do layout; nada o preenche ainda, entao e gravado como elemento vazio.
 */
public class PISQtde {

}
