/*
 * Enum of three fixed categories, declared in the order COMIDAS, DOCES, BEBIDAS.
 */
package core.evento.reaj.enuns;

public enum Categoria{
	COMIDAS, DOCES, BEBIDAS
}
