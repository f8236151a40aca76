/*
 * Static entry point to one shared executor. Until configurar replaces it, the executor uses an
 * empty catalog and the anonymous context.
 */
package consultas.execucao;

import consultas.catalogo.CatalogoConsultas;
import consultas.contrato.Consulta;
import consultas.contrato.ResultadoConsulta;
import consultas.seguranca.ContextoConsulta;

import java.util.List;
import java.util.Objects;

/** Acesso estático ao executor de consultas configurado. */
public final class ConsultasLocais {
    /**
     * Volatile, so a replacement set by configurar is visible to other threads on their next call.
     */
    private static volatile ExecutorConsultas executor =
            new ExecutorConsultas(new consultas.catalogo.CatalogoConsultas(java.util.List.of()), consultas.seguranca.ContextoConsulta::anonimo);
    private ConsultasLocais(){}
    public static void configurar(ExecutorConsultas configurado){ executor=Objects.requireNonNull(configurado); }
    public static <P,R> ResultadoConsulta<R> executar(Consulta.Chave<P,R> chave,P parametros){return executor.executar(chave,parametros);}
    /**
     * Unwraps Sucesso or throws IllegalStateException with the fixed message and the correlation
     * UUID. The cast cannot fail because the result type is sealed.
     */
    public static <P,R> R exigir(Consulta.Chave<P,R> chave,P parametros){ResultadoConsulta<R> r=executar(chave,parametros); if(r instanceof ResultadoConsulta.Sucesso<R> s)return s.dados(); ResultadoConsulta.Falha<R> f=(ResultadoConsulta.Falha<R>)r; throw new IllegalStateException(f.mensagem()+" Referência: "+f.metadados().correlacao());}
}
