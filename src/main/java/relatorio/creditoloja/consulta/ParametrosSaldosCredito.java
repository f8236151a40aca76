/*
 * Balance-query parameters; a null filter becomes empty, others are trimmed.
 */
package relatorio.creditoloja.consulta;

public record ParametrosSaldosCredito(String filtro, Boolean somenteComCredito) {
    public ParametrosSaldosCredito { filtro = filtro == null ? "" : filtro.trim(); }
}
