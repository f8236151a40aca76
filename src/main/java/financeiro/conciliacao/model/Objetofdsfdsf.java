/*
 * Declares an empty package-private class with no members.
 */
package financeiro.conciliacao.model;

class Objetofdsfdsf {
}
