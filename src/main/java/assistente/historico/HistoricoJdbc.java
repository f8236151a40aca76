/*
 * Stores one employee's assistant history in PostgreSQL tables through JDBC. iniciar creates or
 * locks a conversation, inserts an execution, takes a session-level advisory lock keyed on it and
 * keeps that connection open in leases. registrarConsulta writes each query on that same
 * connection, and finalizar updates the execution and closes it. listar and carregar open a fresh
 * connection and first mark running executions whose lock is free as interrupted. Text and JSON
 * pass through a masking step before storage, and the verificar callback runs between steps, so it
 * can abort work by throwing.
 */
package assistente.historico;

import assistente.contrato.Assistente;
import assistente.contrato.FalhaAssistente;
import assistente.contrato.JsonAssistente;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.sql.Array;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class HistoricoJdbc implements RepositorioHistorico{
 /**
  * Supplies a new connection per operation; the one iniciar obtains stays open until finalizar for
  * that execution.
  */
 @FunctionalInterface public interface Conexoes{Connection abrir()throws SQLException;}
 // leases: conexão mantida aberta (com bloqueio consultivo) por execução em andamento
 private final Conexoes conexoes;private final Runnable verificar;private final int usuario;private final Set<String>permitidas;private final String versao;private final ObjectMapper json=JsonAssistente.criar();private final Map<Long,Connection>leases=new ConcurrentHashMap<>();
 /**
  * usuario must be positive. permitidas is copied, so later changes to the caller's set do not
  * change which query codes grant access.
  */
 public HistoricoJdbc(Conexoes conexoes,Runnable verificar,int usuario,Set<String>permitidas,String versao){if(usuario<=0)throw new IllegalArgumentException("Usuário obrigatório");this.conexoes=conexoes;this.verificar=verificar;this.usuario=usuario;this.permitidas=Set.copyOf(permitidas);this.versao=versao;}
 /**
  * Every statement gets a 15-second query timeout; arguments are bound in order starting at
  * parameter 1.
  */
 private PreparedStatement preparar(Connection c,String sql,Object...args)throws SQLException{var p=c.prepareStatement(sql);p.setQueryTimeout(15);for(int i=0;i<args.length;i++)p.setObject(i+1,args[i]);return p;}
 /**
  * Masks tokens made of "sk-" plus at least 16 letters, digits, '_' or '-'. It also masks values
  * written after password, senha, api key or token with ':' or '='; for example, "token: abc"
  * becomes "token=[omitido]".
  */
 private static String seguro(String texto){if(texto==null)return null;return texto.replaceAll("sk-[A-Za-z0-9_-]{16,}","[credencial omitida]").replaceAll("(?i)(password|senha|api[_ -]?key|token)\\s*[:=]\\s*[^\\s,;]+","$1=[omitido]");}
 /**
  * j turns any value into a tree, masks every text node, drops every object field whose name
  * contains password, senha, api key or token in any case, then serializes it. proteger recurses
  * through objects and arrays and returns numbers, booleans and nulls unchanged.
  */
 private String j(Object valor)throws Exception{return json.writeValueAsString(proteger(json.valueToTree(valor)));}private JsonNode proteger(JsonNode n){if(n.isTextual())return json.getNodeFactory().textNode(seguro(n.asText()));if(n.isObject()){var o=json.createObjectNode();n.fields().forEachRemaining(e->{if(!e.getKey().matches("(?i).*(password|senha|api.?key|token).*"))o.set(e.getKey(),proteger(e.getValue()));});return o;}if(n.isArray()){var a=json.createArrayNode();n.forEach(v->a.add(proteger(v)));return a;}return n;}
 /**
  * acessos builds a SQL text array of the allowed query codes for use with = ANY, so a
  * conversation counts as visible only if every query recorded in it used one of them.
  */
 private static Instant instante(ResultSet r,String col)throws SQLException{return r.getTimestamp(col).toInstant();}private Array acessos(Connection c)throws SQLException{return c.createArrayOf("text",permitidas.toArray(String[]::new));}
 /**
  * Fails unless the conversation belongs to this employee and none of its executions logged a code
  * outside permitidas. With lock set, FOR UPDATE OF c holds the conversation row until the
  * transaction ends, so concurrent iniciar calls on one conversation compute ordem one after
  * another.
  */
 private void autorizar(Connection c,long id,boolean lock)throws Exception{verificar.run();try(var p=preparar(c,"SELECT c.id FROM public.tbl_ia_conversa c WHERE c.id=? AND c.id_funcionario=? AND NOT EXISTS (SELECT 1 FROM public.tbl_ia_execucao e JOIN public.tbl_ia_consulta q ON q.id_execucao=e.id WHERE e.id_conversa=c.id AND NOT(q.consulta_codigo=ANY(?)))"+(lock?" FOR UPDATE OF c":""),id,usuario,acessos(c));var r=p.executeQuery()){if(!r.next())throw new FalhaAssistente("Conversa indisponível para as permissões atuais.");}}
 /**
  * All writes share one transaction. The title is the masked question cut to 140 characters; ordem
  * is the current maximum plus 1, so it is 1 for a new conversation. pg_advisory_lock is
  * session-level and outlives the commit. On success the connection switches to autocommit and is
  * kept in leases under the execution id; on any earlier failure, finally rolls back and closes
  * it.
  */
 public Registro iniciar(Long conversa,Long origem,Assistente.Pergunta pergunta,Assistente.Identificacao modelo)throws Exception{verificar.run();Connection c=conexoes.abrir();boolean manter=false;try{c.setAutoCommit(false);verificar.run();final long idConversa;if(conversa==null){String titulo=seguro(pergunta.texto());titulo=titulo.substring(0,Math.min(140,titulo.length()));try(var p=preparar(c,"INSERT INTO public.tbl_ia_conversa(id_funcionario,titulo) VALUES (?,?) RETURNING id",usuario,titulo);var r=p.executeQuery()){r.next();idConversa=r.getLong(1);}}else{idConversa=conversa;autorizar(c,idConversa,true);}final int ordem;try(var p=preparar(c,"SELECT coalesce(max(ordem),0)+1 FROM public.tbl_ia_execucao WHERE id_conversa=?",idConversa);var r=p.executeQuery()){r.next();ordem=r.getInt(1);}final long id;try(var p=preparar(c,"INSERT INTO public.tbl_ia_execucao(id_conversa,ordem,id_execucao_origem,pergunta,provedor,modelo,versao_sistema,versao_prompt,data_referencia,fuso_horario,envio_autorizado_em) VALUES(?,?,?,?,?,?,?,?,?,?,CURRENT_TIMESTAMP) RETURNING id",idConversa,ordem,origem,seguro(pergunta.texto()),modelo.provedor(),modelo.modelo(),versao,modelo.versaoPrompt(),pergunta.hoje(),ZoneId.systemDefault().getId());var r=p.executeQuery()){r.next();id=r.getLong(1);}/* bloqueio de sessão que sinaliza a execução como ativa */try(var p=preparar(c,"SELECT pg_advisory_lock(4949,hashint8(?))",id)){p.execute();}try(var p=preparar(c,"UPDATE public.tbl_ia_conversa SET atualizada_em=CURRENT_TIMESTAMP WHERE id=?",idConversa)){p.executeUpdate();}verificar.run();c.commit();c.setAutoCommit(true);leases.put(id,c);manter=true;return new Registro(idConversa,id);}finally{if(!manter){try{c.rollback();}finally{c.close();}}}}
 /**
  * Runs on the leased connection in autocommit, so each query row commits on its own; a missing
  * lease raises SQLException. Missing sucesso or parcial read as false, and a filtros that is not
  * an object is stored as {}.
  */
 public void registrarConsulta(Registro r,int ordem,String codigo,Assistente.Resultado resultado,long duracao)throws Exception{verificar.run();var c=leases.get(r.execucao());if(c==null)throw new SQLException("Execução inativa");var d=resultado.conteudo();boolean sucesso=d.path("sucesso").asBoolean();JsonNode filtros=d.path("filtros").isObject()?d.path("filtros"):json.createObjectNode();try(var p=preparar(c,"INSERT INTO public.tbl_ia_consulta(id_execucao,ordem,referencia,consulta_codigo,filtros,resultado,parcial,status,duracao_ms,erro_codigo) VALUES(?,?,?,?,?::jsonb,?::jsonb,?,?,?,?)",r.execucao(),ordem,resultado.referencia(),codigo,j(filtros),j(d),d.path("parcial").asBoolean(),sucesso?"SUCESSO":"FALHA",duracao,sucesso?null:"CONSULTA_NAO_CONCLUIDA")){p.executeUpdate();}}
 /**
  * Removing the lease first makes a repeated call a no-op. The status='EM_ANDAMENTO' guard leaves
  * an execution untouched if recuperarInterrompidas already marked it. Both updates commit
  * together, the connection is closed even when they fail, and on error a fixed message is stored
  * rather than exception text.
  */
 public void finalizar(Registro r,String status,Assistente.Resposta resposta,String erro)throws Exception{var c=leases.remove(r.execucao());if(c==null)return;try{c.setAutoCommit(false);try(var p=preparar(c,"UPDATE public.tbl_ia_execucao SET status=?,resposta=?,graficos=?::jsonb,erro_codigo=?,erro_mensagem=?,finalizada_em=CURRENT_TIMESTAMP WHERE id=? AND status='EM_ANDAMENTO'",status,resposta==null?null:seguro(resposta.texto()),resposta==null?null:j(resposta.graficos()),erro,erro==null?null:"Execução não concluída. Nenhum detalhe sensível foi armazenado.",r.execucao())){p.executeUpdate();}try(var p=preparar(c,"UPDATE public.tbl_ia_conversa SET atualizada_em=CURRENT_TIMESTAMP WHERE id=?",r.conversa())){p.executeUpdate();}c.commit();}finally{c.close();}}
 // Execuções em andamento cujo bloqueio consultivo está livre perderam sua conexão e são marcadas como interrompidas
 private void recuperarInterrompidas(Connection c)throws Exception{ArrayList<Long>ids=new ArrayList<>();try(var p=preparar(c,"SELECT e.id FROM public.tbl_ia_execucao e JOIN public.tbl_ia_conversa c ON c.id=e.id_conversa WHERE c.id_funcionario=? AND e.status='EM_ANDAMENTO' ORDER BY e.id LIMIT 200",usuario);var r=p.executeQuery()){while(r.next())ids.add(r.getLong(1));}for(long id:ids){verificar.run();boolean obteve;try(var p=preparar(c,"SELECT pg_try_advisory_lock(4949,hashint8(?))",id);var r=p.executeQuery()){r.next();obteve=r.getBoolean(1);}if(obteve){try(var p=preparar(c,"UPDATE public.tbl_ia_execucao SET status='INTERROMPIDA',finalizada_em=CURRENT_TIMESTAMP,erro_codigo='PROCESSAMENTO_INTERROMPIDO',erro_mensagem='A execução perdeu a conexão de acompanhamento antes de finalizar.' WHERE id=? AND status='EM_ANDAMENTO'",id)){p.executeUpdate();}finally{try(var p=preparar(c,"SELECT pg_advisory_unlock(4949,hashint8(?))",id)){p.execute();}}}}}
 /**
  * Rejects negative pages, pages above 10 000, a null search or one over 200 characters, and a
  * start after the end. fim becomes the start of the following day in the system zone, so the
  * whole end day is included. Page n skips n*20 rows; for example, page 2 returns rows 41 to 60.
  * Before querying, up to 200 running executions of this employee, lowest id first, are checked
  * for a free lock.
  */
 public List<Historico.Resumo>listar(String busca,LocalDate inicio,LocalDate fim,int pagina)throws Exception{verificar.run();if(pagina<0||pagina>10_000||busca==null||busca.length()>200||(inicio!=null&&fim!=null&&inicio.isAfter(fim)))throw new FalhaAssistente("Filtros do histórico inválidos.");try(Connection c=conexoes.abrir()){recuperarInterrompidas(c);var lista=new ArrayList<Historico.Resumo>();String where="c.id_funcionario=? AND NOT EXISTS (SELECT 1 FROM public.tbl_ia_execucao e JOIN public.tbl_ia_consulta q ON q.id_execucao=e.id WHERE e.id_conversa=c.id AND NOT(q.consulta_codigo=ANY(?))) AND c.arquivada_em IS NULL AND strpos(lower(c.titulo),lower(?))>0";var args=new ArrayList<Object>(Arrays.asList(usuario,acessos(c),busca));if(inicio!=null){where+=" AND c.atualizada_em>=?";args.add(inicio.atStartOfDay(ZoneId.systemDefault()).toOffsetDateTime());}if(fim!=null){where+=" AND c.atualizada_em<?";args.add(fim.plusDays(1).atStartOfDay(ZoneId.systemDefault()).toOffsetDateTime());}args.add(pagina*20);try(var p=preparar(c,"SELECT c.id,c.titulo,c.atualizada_em FROM public.tbl_ia_conversa c WHERE "+where+" ORDER BY c.atualizada_em DESC,c.id DESC LIMIT 20 OFFSET ?",args.toArray());var r=p.executeQuery()){while(r.next())lista.add(new Historico.Resumo(r.getLong("id"),r.getString("titulo"),instante(r,"atualizada_em")));}verificar.run();return List.copyOf(lista);}}
 /**
  * Repeatable read keeps the title, executions and queries in one snapshot. Fetching 51 rows for a
  * limit of 50 shows whether older executions exist; the extra row is dropped and the rest are
  * reversed to oldest first. Only successful queries become sources, and an execution without
  * resposta text gets a null Resposta even when charts are stored.
  */
 public Historico.Conversa carregar(long id)throws Exception{verificar.run();try(Connection c=conexoes.abrir()){recuperarInterrompidas(c);c.setTransactionIsolation(Connection.TRANSACTION_REPEATABLE_READ);c.setAutoCommit(false);autorizar(c,id,false);String titulo;try(var p=preparar(c,"SELECT titulo FROM public.tbl_ia_conversa WHERE id=?",id);var r=p.executeQuery()){r.next();titulo=r.getString(1);}ArrayList<Historico.Execucao>execucoes=new ArrayList<>();try(var p=preparar(c,"SELECT * FROM public.tbl_ia_execucao WHERE id_conversa=? ORDER BY ordem DESC LIMIT 51",id);var r=p.executeQuery()){while(r.next()){long eid=r.getLong("id");var fontes=new ArrayList<Assistente.Fonte>();try(var qp=preparar(c,"SELECT referencia,consulta_codigo,filtros,parcial FROM public.tbl_ia_consulta WHERE id_execucao=? AND status='SUCESSO' ORDER BY ordem",eid);var qr=qp.executeQuery()){while(qr.next())fontes.add(new Assistente.Fonte(qr.getString(1),qr.getString(2),json.readTree(qr.getString(3)),qr.getBoolean(4)));}String texto=r.getString("resposta");String g=r.getString("graficos");List<Assistente.Grafico>graficos=g==null?List.of():json.readValue(g,json.getTypeFactory().constructCollectionType(List.class,Assistente.Grafico.class));Assistente.Resposta resposta=texto==null?null:new Assistente.Resposta(texto,graficos,List.copyOf(fontes));execucoes.add(new Historico.Execucao(eid,r.getString("pergunta"),r.getString("status"),instante(r,"iniciada_em"),resposta,r.getString("erro_mensagem")));}}boolean omitidas=execucoes.size()>50;if(omitidas)execucoes.removeLast();Collections.reverse(execucoes);verificar.run();c.commit();return new Historico.Conversa(id,titulo,List.copyOf(execucoes),omitidas);}}
}
