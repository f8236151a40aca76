/*
 * A checked exception that carries only a non-null error code and no message text. Callers map it
 * straight to a Falha result.
 */
package consultas.contrato;

import java.util.Objects;

@SuppressWarnings("serial")
public final class FalhaConsulta extends Exception {
    private final ResultadoConsulta.CodigoErro codigo;
    public FalhaConsulta(ResultadoConsulta.CodigoErro codigo) { this.codigo = java.util.Objects.requireNonNull(codigo); }
    public ResultadoConsulta.CodigoErro codigo() { return codigo; }
}
