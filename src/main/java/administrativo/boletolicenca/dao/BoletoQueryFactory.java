/*
 * Supplies a freshly opened BoletoQuery each time open is called.
 */
package administrativo.boletolicenca.dao;

@FunctionalInterface
interface BoletoQueryFactory {
    BoletoQuery open() throws Exception;
}
