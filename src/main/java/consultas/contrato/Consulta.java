/*
 * Defines the contract each query implements and the records that describe it. The executor calls
 * validar, then restringir with the caller's context, then validar again on the restricted
 * parameters, then executar. It takes the record count and scope from the result. Chave binds the
 * id to the parameter and result classes.
 */
package consultas.contrato;

import consultas.seguranca.ContextoConsulta;

import java.util.List;
import java.util.Objects;
import java.util.Set;

/** Contrato estável de uma consulta específica. */
public interface Consulta<P, R> {

    Descritor<P, R> descritor();

    void validar(P parametros) throws FalhaConsulta;

    /**
     * The default returns the parameters unchanged. An override may narrow them by context, and
     * the returned value is validated again before execution.
     */
    default P restringir(P parametros, consultas.seguranca.ContextoConsulta contexto) throws FalhaConsulta { return parametros; }

    R executar(P parametros) throws FalhaConsulta;

    /**
     * Must not be negative; the executor treats a negative count as a technical failure.
     */
    long quantidadeRegistros(R dados);

    default String abrangencia(R dados) { return "COMPLETO"; }

    record Chave<P, R>(String id, Class<P> parametros, Class<R> resultado) {
        public Chave {
            // Accepts lowercase letters, digits, dots and hyphens, ending in ".v" and a version
            // with no leading zero. For example "vendas.resumo.v2" passes, while "vendas.v0" and
            // "Vendas.v1" throw.
            if (id == null || !id.matches("[a-z0-9.-]+\\.v[1-9][0-9]*")) {
                throw new IllegalArgumentException("Identificador de consulta inválido.");
            }
            Objects.requireNonNull(parametros);
            Objects.requireNonNull(resultado);
        }
    }

    record Parametro(String nome, String tipo, boolean obrigatorio, String descricao) {
        public Parametro {
            Objects.requireNonNull(nome);
            Objects.requireNonNull(tipo);
            Objects.requireNonNull(descricao);
        }
    }

    record Descritor<P, R>(
            Chave<P, R> chave,
            String descricao,
            List<Parametro> parametros,
            Set<String> permissoes,
            String descricaoRetorno) {
        public Descritor {
            Objects.requireNonNull(chave);
            Objects.requireNonNull(descricao);
            // List.copyOf and Set.copyOf make immutable copies and reject null collections or null
            // elements.
            parametros = List.copyOf(parametros);
            permissoes = Set.copyOf(permissoes);
            Objects.requireNonNull(descricaoRetorno);
        }
    }
}
