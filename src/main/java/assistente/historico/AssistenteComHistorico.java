/*
 * Wraps another assistant so that each answer is recorded through a RepositorioHistorico and can
 * be read back through the Historico methods. The current conversation and the execution it
 * continues from are shared fields guarded by the instance lock, with a generation counter that
 * grows on every switch. responder takes a snapshot of these fields and opens a history record
 * before the delegate answers. It then logs each query the delegate runs through a wrapped
 * Consultas and closes the record as concluded, cancelled or failed. listar and carregar pass
 * straight through to the repository.
 */
package assistente.historico;

import assistente.contrato.Assistente;
import assistente.contrato.FalhaAssistente;

import com.fasterxml.jackson.databind.JsonNode;

import java.time.LocalDate;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CancellationException;

public final class AssistenteComHistorico implements Assistente, Historico {
    private final Assistente delegado;
    private final RepositorioHistorico repositorio;
    private Long conversa;
    private Long origem;
    /**
     * Incremented by novaConversa and atualizar; responder compares it with its snapshot to tell
     * whether the user switched conversation while the record was being started.
     */
    private long geracao;
    public AssistenteComHistorico(Assistente delegado,RepositorioHistorico repositorio){this.delegado=Objects.requireNonNull(delegado);this.repositorio=Objects.requireNonNull(repositorio);}
    public Identificacao identificacao(){return delegado.identificacao();}
    public synchronized void novaConversa(){geracao++;conversa=null;origem=null;}
    /**
     * Selects an existing conversation and the execution the next question continues from; origem
     * is cleared again once a later responder adopts the conversation.
     */
    public synchronized void atualizar(long conversa,long execucao){geracao++;this.conversa=conversa;origem=execucao;}
    public List<Resumo> listar(String busca,LocalDate inicio,LocalDate fim,int pagina)throws Exception{return repositorio.listar(busca,inicio,fim,pagina);}
    public Conversa carregar(long id)throws Exception{return repositorio.carregar(id);}
    public Resposta responder(Pergunta pergunta,Consultas consultas)throws Exception{
        // The context is checked before and after the delegate's preparation, so a cancelled
        // request never opens a record. The three fields are read together under the lock so they
        // describe one consistent state.
        consultas.verificarContexto();delegado.preparar(consultas);consultas.verificarContexto();final Long c;final Long o;final long g;synchronized(this){c=conversa;o=origem;g=geracao;}
        // The original exception is replaced by a user-facing FalhaAssistente; its claim that the
        // model was not called holds because the delegate's responder has not run yet.
        final RepositorioHistorico.Registro r;try{r=repositorio.iniciar(c,o,pergunta,identificacao());}catch(Exception e){throw new FalhaAssistente("Não foi possível iniciar o histórico. Confira a atualização do banco; nenhuma chamada à IA foi feita.");}
        // Só adota a conversa criada se nenhuma troca de conversa ocorreu nesse intervalo
        synchronized(this){if(g==geracao){conversa=r.conversa();origem=null;}}
        // Single-element arrays let the anonymous Consultas below change the counter and the flag,
        // since captured locals must be effectively final; logged queries are numbered 1, 2, 3 in
        // call order.
        final int[] ordem={0};
        final boolean[] falhaAuditoria={false};
        try{
            final HashMap<String,String>mapa=new HashMap<>();
            // Maps each offered tool name to its query code; a name the delegate calls that is
            // absent here is logged with the code nao_autorizada.
            for(final Ferramenta f:consultas.ferramentas())mapa.put(f.nome(),f.consulta());
            // The delegate gets a wrapper, not the caller's Consultas. After it returns, the audit
            // flag is checked again because the delegate may have caught the FalhaAssistente, and
            // only then is the record finished as CONCLUIDA.
            final var resposta=delegado.responder(pergunta,new Consultas(){
                // After one audit write fails, every later context check throws, so the delegate
                // cannot keep running queries that go unrecorded.
                public void verificarContexto(){if(falhaAuditoria[0])throw new IllegalStateException("Histórico indisponível");consultas.verificarContexto();}
                public List<Ferramenta>ferramentas(){return consultas.ferramentas();}
                // Duration runs from before the underlying call until after the second context
                // check, converted from nanoseconds to milliseconds; for example, 2_500_000 ns is
                // stored as 2.
                public Resultado executar(String nome,JsonNode parametros)throws Exception{verificarContexto();final long inicio=System.nanoTime();final var resultado=consultas.executar(nome,parametros);verificarContexto();try{repositorio.registrarConsulta(r,++ordem[0],mapa.getOrDefault(nome,"nao_autorizada"),resultado,(System.nanoTime()-inicio)/1_000_000L);}catch(Exception e){falhaAuditoria[0]=true;throw new FalhaAssistente("Não foi possível registrar a consulta no histórico.");}return resultado;}
            });if(falhaAuditoria[0])throw new FalhaAssistente("Não foi possível registrar a consulta no histórico.");consultas.verificarContexto();repositorio.finalizar(r,"CONCLUIDA",resposta,null);return resposta;
        }catch(Exception e){
            // Thread.interrupted reads and clears the interrupt flag before the finishing write;
            // the finally block sets it again, so callers still see the interruption.
            final boolean interrompida=Thread.interrupted();final boolean cancelada=interrompida||e instanceof CancellationException||e instanceof InterruptedException;
            // Any other exception is recorded as FALHOU. If this write itself fails, the caller
            // receives a FalhaAssistente instead of the original exception.
            try{repositorio.finalizar(r,cancelada?"CANCELADA":"FALHOU",null,cancelada?"SOLICITACAO_CANCELADA":"EXECUCAO_NAO_CONCLUIDA");}
            catch(Exception falha){throw new FalhaAssistente("A execução não foi concluída e o registro final do histórico está pendente. Reabra o histórico para conferir.");}
            finally{if(interrompida)Thread.currentThread().interrupt();}throw e;
        }
    }
}
