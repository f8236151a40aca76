package fiscal.nfe;

/**
 * Duplicata (grupo dup da cobranca da NF-e): numero, vencimento e valor como no XML, os mesmos
 * campos da duplicata lida na entrada de notas.
 */
public class Duplicata extends obdevia.xml.Duplicata {

}
