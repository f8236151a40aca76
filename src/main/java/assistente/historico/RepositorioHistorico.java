/*
 * Storage contract behind the history: iniciar returns a Registro whose execution id the later
 * writes use, registrarConsulta logs each query, finalizar closes the execution, and listar and
 * carregar serve the reads.
 */
package assistente.historico;

import assistente.contrato.Assistente;

import java.time.LocalDate;
import java.util.List;

public interface RepositorioHistorico{
 record Registro(long conversa,long execucao){}
 Registro iniciar(Long conversa,Long origem,Assistente.Pergunta pergunta,Assistente.Identificacao modelo)throws Exception;
 void registrarConsulta(Registro r,int ordem,String codigo,Assistente.Resultado resultado,long duracaoMs)throws Exception;
 void finalizar(Registro r,String status,Assistente.Resposta resposta,String erroCodigo)throws Exception;
 List<Historico.Resumo>listar(String busca,LocalDate inicio,LocalDate fim,int pagina)throws Exception;
 Historico.Conversa carregar(long id)throws Exception;
}
