package fiscal.xml.nfce;

/**
 * Grupo Entrega do layout; nada o preenche ainda, entao e gravado como elemento vazio.
 */
public class Entrega {

}
