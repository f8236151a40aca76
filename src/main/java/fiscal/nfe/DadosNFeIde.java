/*
 * Declares an empty public class with no fields, constructors or methods.
 */
package fiscal.nfe;

public class DadosNFeIde {
}
