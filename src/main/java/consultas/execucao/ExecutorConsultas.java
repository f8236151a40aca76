/*
 * Runs one query call through a fixed pipeline: lookup, type check, validation, permission check,
 * restriction, revalidation, execution and counting. Every call gets a random correlation UUID and
 * a start time from nanoTime. It logs one INFO line for both success and failure. Expected
 * failures arrive as FalhaConsulta codes, and any RuntimeException becomes FALHA_TECNICA. So
 * callers receive a Falha rather than an exception, unless chave is null or an Error is thrown.
 * The context supplier is read on each call.
 */
package consultas.execucao;

import consultas.catalogo.CatalogoConsultas;
import consultas.contrato.Consulta;
import consultas.contrato.FalhaConsulta;
import consultas.contrato.ResultadoConsulta;
import consultas.seguranca.ContextoConsulta;

import java.time.Instant;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Supplier;

/** Executa consultas preservando correlação, validação, metadados e erro seguro. */
public final class ExecutorConsultas {
    private static final System.Logger LOG = System.getLogger(ExecutorConsultas.class.getName());
    private final consultas.catalogo.CatalogoConsultas catalogo;
    private final java.util.function.Supplier<consultas.seguranca.ContextoConsulta> contextoAtual;

    public ExecutorConsultas(consultas.catalogo.CatalogoConsultas catalogo,
                             java.util.function.Supplier<consultas.seguranca.ContextoConsulta> contextoAtual) {
        this.catalogo = Objects.requireNonNull(catalogo);
        this.contextoAtual = Objects.requireNonNull(contextoAtual);
    }

    public <P,R> ResultadoConsulta<R> executar(Consulta.Chave<P,R> chave, P parametros) {
        // Outside the try, so a null key throws instead of producing a Falha.
        Objects.requireNonNull(chave);
        long inicio=System.nanoTime(); var correlacao=java.util.UUID.randomUUID();
        ResultadoConsulta.CodigoErro erro;
        try {
            Consulta<P,R> consulta=catalogo.localizar(chave);
            if(consulta==null) throw new FalhaConsulta(ResultadoConsulta.CodigoErro.CONSULTA_NAO_REGISTRADA);
            // The isInstance check guards against raw or unchecked calls that pass a mismatched
            // parameter object.
            if(parametros==null || !chave.parametros().isInstance(parametros)) throw new FalhaConsulta(ResultadoConsulta.CodigoErro.PARAMETROS_INVALIDOS);
            consulta.validar(parametros);
            // Permission is checked after validation, so malformed parameters report
            // PARAMETROS_INVALIDOS even to callers without access.
            var contexto=contextoAtual.get();
            if(contexto==null || !contexto.permite(consulta.descritor().permissoes())) throw new FalhaConsulta(ResultadoConsulta.CodigoErro.ACESSO_NEGADO);
            // A null from restringir or executar throws a NullPointerException here, which is
            // caught below as FALHA_TECNICA.
            P restritos=Objects.requireNonNull(consulta.restringir(parametros,contexto));
            consulta.validar(restritos);
            R dados=Objects.requireNonNull(consulta.executar(restritos));
            var quantidade=consulta.quantidadeRegistros(dados);
            if(quantidade<0) throw new IllegalStateException("Quantidade negativa.");
            var meta=metadados(chave.id(),correlacao,inicio,quantidade,consulta.abrangencia(dados));
            registrar(meta,"SUCESSO");
            return new ResultadoConsulta.Sucesso<>(dados,meta);
        } catch(FalhaConsulta e){erro=e.codigo();} catch(RuntimeException e){erro=ResultadoConsulta.CodigoErro.FALHA_TECNICA;}
        // Failure metadata has a null count and scope "NAO_DISPONIVEL".
        var meta=metadados(chave.id(),correlacao,inicio,null,"NAO_DISPONIVEL"); registrar(meta,erro.name());
        return new ResultadoConsulta.Falha<>(erro,meta);
    }

    private static ResultadoConsulta.Metadados metadados(String id, java.util.UUID correlacao, long inicio, Long linhas, String abrangencia) {
        return new ResultadoConsulta.Metadados(id,correlacao,java.time.Instant.now(),System.nanoTime()-inicio,linhas,abrangencia);
    }

    private static void registrar(ResultadoConsulta.Metadados m,String status){
        // Duration and count are passed as strings so the message format adds no number grouping.
        // A null count logs as "null".
        LOG.log(System.Logger.Level.INFO,"consulta={0} correlacao={1} status={2} duracaoNanos={3} linhas={4}",m.consulta(),m.correlacao(),status,Long.toString(m.duracaoNanos()),String.valueOf(m.quantidadeRegistros()));
    }
}
