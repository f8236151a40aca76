package fiscal.xml.nfce;

/**
 * Grupo COFINSQtde do layout; nada o preenche ainda, entao e gravado como elemento vazio.
 */
public class COFINSQtde {

}
