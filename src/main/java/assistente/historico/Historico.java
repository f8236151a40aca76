/*
 * Read side of the conversation history: paged conversation summaries, one conversation with its
 * executions, and the two calls that reset or select the conversation the next question joins.
 */
package assistente.historico;

import assistente.contrato.Assistente;

import java.time.Instant;
import java.time.LocalDate;
import java.util.List;

public interface Historico{
 List<Resumo>listar(String busca,LocalDate inicio,LocalDate fim,int pagina)throws Exception;Conversa carregar(long id)throws Exception;void novaConversa();void atualizar(long conversa,long execucao);
 record Resumo(long id,String titulo,Instant atualizadaEm){}
 record Execucao(long id,String pergunta,String status,Instant iniciadaEm,Assistente.Resposta resposta,String erro){}
 record Conversa(long id,String titulo,List<Execucao>execucoes,boolean anterioresOmitidas){}
}
