/*
 * Stores ERP boletos and their event history in SQL tables, and reads active PF and PJ clients as
 * payers. A boleto starts as RASCUNHO in salvarRascunho and is claimed by iniciarEnvio as
 * ENVIANDO. From there it either returns to RASCUNHO through naoEnviado, becomes ENVIO_INCERTO
 * through incerto, or is advanced by atualizar with the charge code and the remote response. Each
 * situation change inserts a row into tbl_boleto_erp_evento in the same transaction as the update.
 * conexoesPendentes and pendentes page through boletos that still need follow-up, per connection.
 */
package financeiro.boleto.dao;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import conexao.ConexaoBD;

import financeiro.boleto.model.BoletoLocal;
import financeiro.boleto.model.PagadorBoleto;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public final class BoletosDao {
	/**
	 * Reads floats as BigDecimal, so amounts in merged responses are written back with their exact
	 * decimals.
	 */
	private static final ObjectMapper JSON = new ObjectMapper().enable(DeserializationFeature.USE_BIG_DECIMAL_FOR_FLOATS);
	/**
	 * Situations that need no further follow-up. elegivel repeats this list in Java, so both must
	 * change together.
	 */
	private static final String ELEGIVEL = "situacao NOT IN ('RASCUNHO','PAGO','RECEBIDO','FALHA_EMISSAO')";
	/**
	 * An ENVIANDO row is excluded only while enviado_em is set and less than a minute old, so
	 * pendentes leaves fresh sends alone but returns stalled ones.
	 */
	private static final String ENVIO_ENCERRADO = "(situacao<>'ENVIANDO' OR enviado_em IS NULL OR enviado_em<=current_timestamp - INTERVAL '1' MINUTE)";
	private static final String PROCESSANDO = "situacao IN ('ENVIANDO','ENVIO_INCERTO','EM_PROCESSAMENTO')";
	/**
	 * Each database method opens its own connection through this and closes it with
	 * try-with-resources.
	 */
	private final Conexoes conexoes;

	@FunctionalInterface
	public interface Conexoes { Connection abrir() throws SQLException; }
	@FunctionalInterface
	public interface GuardaAtualizacao { void validar(Connection conexao) throws SQLException; }
	public BoletosDao() { this(() -> new ConexaoBD().conexao_2); }
	public BoletosDao(Conexoes conexoes) { this.conexoes = conexoes; }

	public List<PagadorBoleto> clientes(String filtro) throws SQLException {
		// The filter is wrapped in % on both sides. A null or blank filter becomes %%, which
		// matches any non-null name or document, capped at 100 rows.
		String f = "%" + (filtro == null ? "" : filtro.trim()) + "%";
		// The name match is case-insensitive because upper is applied to both sides. The document
		// match is a plain substring match.
		try (Connection cx = conexoes.abrir(); PreparedStatement ps = cx.prepareStatement("SELECT * FROM (" + clienteSql("PF") + " UNION ALL " + clienteSql("PJ") + ") c WHERE upper(nome) LIKE upper(?) OR documento LIKE ? ORDER BY nome LIMIT 100")) {
			ps.setString(1, f); ps.setString(2, f); List<PagadorBoleto> r = new ArrayList<>();
			try (ResultSet rs = ps.executeQuery()) { while (rs.next()) r.add(pagador(rs)); } return List.copyOf(r);
		}
	}

	public PagadorBoleto cliente(String tipo, int id) throws SQLException {
		// The type is concatenated into the SQL and selects the table, so only PF and PJ get past
		// this point.
		if (!"PF".equals(tipo) && !"PJ".equals(tipo)) throw new SQLException("Tipo de cliente invalido.");
		try (Connection cx = conexoes.abrir(); PreparedStatement ps = cx.prepareStatement("SELECT * FROM (" + clienteSql(tipo) + ") c WHERE id=?")) {
			ps.setInt(1, id); try (ResultSet rs = ps.executeQuery()) { if (!rs.next()) throw new SQLException("Cliente ativo nao encontrado."); return pagador(rs); }
		}
	}

	/**
	 * Maps either client table onto shared column aliases so both can be combined with UNION ALL
	 * and read by pagador. Example: PJ selects rsocial as nome and cnpj as documento from
	 * tbl_clientepj, keeping only rows with status=1.
	 */
	private static String clienteSql(String t) {
		boolean pf = "PF".equals(t);
		return "SELECT '" + t + "' tipo,id_cliente" + (pf ? "pf" : "pj") + " id," + (pf ? "nome" : "rsocial") + " nome," + (pf ? "cpf" : "cnpj") + " documento,email,tel1,cep,logadouro,numero,complemento,bairro,cidade,uf FROM tbl_cliente" + (pf ? "pf" : "pj") + " WHERE status=1";
	}

	private static PagadorBoleto pagador(ResultSet rs) throws SQLException { return new PagadorBoleto(rs.getString("tipo"), rs.getInt("id"), rs.getString("nome"), rs.getString("documento"), rs.getString("email"), rs.getString("tel1"), rs.getString("cep"), rs.getString("logadouro"), rs.getString("numero"), rs.getString("complemento"), rs.getString("bairro"), rs.getString("cidade"), rs.getString("uf")); }

	public void salvarRascunho(BoletoLocal b, PagadorBoleto cliente) throws SQLException {
		// Runs the payer's validar before any connection is opened.
		cliente.validar();
		try (Connection cx = conexoes.abrir()) {
			// The insert and its RASCUNHO event commit together; any failure rolls both back.
			cx.setAutoCommit(false);
			try {
				try (PreparedStatement ps = cx.prepareStatement("INSERT INTO tbl_boleto_erp(id_externo,conexao_id,id_clientepf,id_clientepj,nome_pagador,valor_nominal,vencimento,situacao,pedido_json,seu_numero) VALUES(?,?,?,?,?,?,?,'RASCUNHO',?,?)")) {
					// Exactly one client column is filled, chosen by tipoCliente. Any value other
					// than PF goes to the PJ column.
					ps.setObject(1, b.idExterno()); ps.setObject(2, b.conexaoId()); if ("PF".equals(cliente.tipoCliente())) { ps.setInt(3, cliente.idCliente()); ps.setNull(4, Types.INTEGER); } else { ps.setNull(3, Types.INTEGER); ps.setInt(4, cliente.idCliente()); } ps.setString(5, b.nomePagador()); ps.setBigDecimal(6, b.valorNominal()); ps.setDate(7, Date.valueOf(b.vencimento())); ps.setString(8, b.pedidoJson()); ps.setString(9, b.seuNumero()); ps.executeUpdate();
				}
				evento(cx, b.idExterno(), "RASCUNHO"); cx.commit();
			} catch (Exception e) { cx.rollback(); throw e; }
		}
	}

	/**
	 * Page p skips p*100 rows, and a negative page counts as 0. Ties on criado_em are broken by
	 * id_externo so the order is repeatable.
	 */
	public List<BoletoLocal> listar(int pagina) throws SQLException { try (Connection cx=conexoes.abrir(); PreparedStatement ps=cx.prepareStatement("SELECT * FROM tbl_boleto_erp ORDER BY criado_em DESC,id_externo LIMIT 100 OFFSET ?")) { ps.setInt(1,Math.max(0,pagina)*100); List<BoletoLocal>r=new ArrayList<>(); try(ResultSet rs=ps.executeQuery()){while(rs.next())r.add(boleto(rs));} return List.copyOf(r);} }
	public BoletoLocal obter(UUID id) throws SQLException { try (Connection cx=conexoes.abrir(); PreparedStatement ps=cx.prepareStatement("SELECT * FROM tbl_boleto_erp WHERE id_externo=?")) { ps.setObject(1,id); try(ResultSet rs=ps.executeQuery()){if(!rs.next()) throw new SQLException("Boleto nao encontrado."); return boleto(rs);} } }
	public List<UUID> conexoesPendentes() throws SQLException { try (Connection cx=conexoes.abrir(); PreparedStatement ps=cx.prepareStatement("SELECT DISTINCT conexao_id FROM tbl_boleto_erp WHERE "+ELEGIVEL+" ORDER BY conexao_id")) { List<UUID>r=new ArrayList<>(); try(ResultSet rs=ps.executeQuery()){while(rs.next())r.add(rs.getObject(1,UUID.class));} return List.copyOf(r);} }
	public List<UUID> pendentes(UUID conexao, UUID apos, int tamanho) throws SQLException { return pendentes(conexao, apos, tamanho, false); }
	/**
	 * Keyset paging: pass the last id of one page as apos to get the next ids in order, with
	 * tamanho from 1 to 500. Example: tamanho 2 returning [a, b] is followed by a call with
	 * apos=b.
	 */
	public List<UUID> pendentes(UUID conexao, UUID apos, int tamanho, boolean somenteProcessando) throws SQLException {
		if (tamanho < 1 || tamanho > 500) throw new IllegalArgumentException("Tamanho de pagina invalido.");
		try (Connection cx=conexoes.abrir(); PreparedStatement ps=cx.prepareStatement("SELECT id_externo FROM tbl_boleto_erp WHERE conexao_id=? AND "+ELEGIVEL+" AND "+ENVIO_ENCERRADO+(somenteProcessando ? " AND "+PROCESSANDO : "")+(apos==null?"":" AND id_externo>?")+" ORDER BY id_externo LIMIT ?")) {
			// Parameter positions shift with apos: the limit is parameter 3 when apos is given,
			// otherwise 2.
			int i=1; ps.setObject(i++,conexao); if(apos!=null) ps.setObject(i++,apos); ps.setInt(i,tamanho);
			List<UUID>r=new ArrayList<>(); try(ResultSet rs=ps.executeQuery()){while(rs.next())r.add(rs.getObject(1,UUID.class));} return List.copyOf(r);
		}
	}
	/**
	 * One row restricted to PROCESSANDO situations is enough to answer.
	 */
	public boolean temProcessamentoPendente(UUID conexao) throws SQLException { return !pendentes(conexao,null,1,true).isEmpty(); }

	/**
	 * In-memory counterpart of ELEGIVEL.
	 */
	public static boolean elegivel(BoletoLocal boleto) { return !Set.of("RASCUNHO","PAGO","RECEBIDO","FALHA_EMISSAO").contains(boleto.situacao()); }

	/**
	 * Compare-and-set: only a RASCUNHO row with no codigo_solicitacao moves to ENVIANDO. A repeat
	 * call on the same row returns false, and the event is written only when the row changed.
	 */
	public boolean iniciarEnvio(UUID id) throws SQLException { try (Connection cx=conexoes.abrir()) { cx.setAutoCommit(false); try { int n; try(PreparedStatement ps=cx.prepareStatement("UPDATE tbl_boleto_erp SET situacao='ENVIANDO',enviado_em=current_timestamp,atualizado_em=current_timestamp WHERE id_externo=? AND situacao='RASCUNHO' AND codigo_solicitacao IS NULL")){ps.setObject(1,id);n=ps.executeUpdate();} if(n==1) evento(cx,id,"ENVIANDO"); cx.commit(); return n==1; } catch(Exception e){cx.rollback(); throw e;} } }
	/**
	 * Only ENVIANDO moves to ENVIO_INCERTO; in any other situation nothing is written.
	 */
	public void incerto(UUID id) throws SQLException { try (Connection cx=conexoes.abrir()) { cx.setAutoCommit(false); try { int n; try(PreparedStatement ps=cx.prepareStatement("UPDATE tbl_boleto_erp SET situacao='ENVIO_INCERTO',atualizado_em=current_timestamp WHERE id_externo=? AND situacao='ENVIANDO'")){ps.setObject(1,id);n=ps.executeUpdate();} if(n==1) evento(cx,id,"ENVIO_INCERTO"); cx.commit(); } catch(Exception e){cx.rollback(); throw e;} } }
	/**
	 * Returns an ENVIANDO row that has no charge code to RASCUNHO, clears enviado_em, and records
	 * EMISSAO_NAO_ENVIADA, then RASCUNHO.
	 */
	public void naoEnviado(UUID id) throws SQLException { try(Connection cx=conexoes.abrir()){cx.setAutoCommit(false);try{int n;try(PreparedStatement ps=cx.prepareStatement("UPDATE tbl_boleto_erp SET situacao='RASCUNHO',enviado_em=NULL,atualizado_em=current_timestamp WHERE id_externo=? AND situacao='ENVIANDO' AND codigo_solicitacao IS NULL")){ps.setObject(1,id);n=ps.executeUpdate();}if(n==1){evento(cx,id,"EMISSAO_NAO_ENVIADA");evento(cx,id,"RASCUNHO");}cx.commit();}catch(Exception e){cx.rollback();throw e;}}}
	public void atualizar(UUID id,String cod,String sit,String json) throws SQLException { atualizar(id,cod,sit,json,cx -> {}); }
	/**
	 * The guard runs first inside the transaction. The row is then locked with FOR UPDATE so
	 * updates to one boleto are serialized. If the guard throws, everything rolls back.
	 */
	public void atualizar(UUID id,String cod,String sit,String json,GuardaAtualizacao guarda) throws SQLException { try (Connection cx=conexoes.abrir()) { cx.setAutoCommit(false); try { guarda.validar(cx); String anterior,codigoAtual,jsonAtual; try(PreparedStatement ps=cx.prepareStatement("SELECT situacao,codigo_solicitacao,resposta_json FROM tbl_boleto_erp WHERE id_externo=? FOR UPDATE")){ps.setObject(1,id);try(ResultSet rs=ps.executeQuery()){if(!rs.next())throw new SQLException("Boleto nao encontrado."); anterior=rs.getString(1);codigoAtual=rs.getString(2);jsonAtual=rs.getString(3);}}
		// Once a charge code is stored it cannot change. A null stored code accepts any new code.
		if(codigoAtual!=null&&!codigoAtual.equals(cod))throw new SQLException("Identidade da cobranca diverge.");
		// A regressive transition commits without writing anything, and the caller gets no error.
		if(regressao(anterior,sit)){cx.commit();return;}
		// The code and the merged JSON are rewritten even when the situation is unchanged, but an
		// event is added only when it changes.
		String j=mesclar(jsonAtual,json,sit); try(PreparedStatement ps=cx.prepareStatement("UPDATE tbl_boleto_erp SET codigo_solicitacao=?,situacao=?,resposta_json=?,atualizado_em=current_timestamp WHERE id_externo=?")){ps.setString(1,cod);ps.setString(2,sit);ps.setString(3,j);ps.setObject(4,id);ps.executeUpdate();} if(!anterior.equals(sit)) evento(cx,id,sit); cx.commit(); } catch(Exception e){cx.rollback(); throw e;} } }
	/**
	 * PAGO and RECEBIDO may only move between themselves. Any other state may move to them.
	 * CANCELADO, EXPIRADO and FALHA_EMISSAO accept only themselves again. Active states may not
	 * fall back to EM_PROCESSAMENTO or FALHA_EMISSAO. Example: ATRASADO to EM_PROCESSAMENTO is
	 * ignored, while EXPIRADO to PAGO is applied.
	 */
	private static boolean regressao(String anterior,String atual){boolean pago="PAGO".equals(atual)||"RECEBIDO".equals(atual);if("PAGO".equals(anterior)||"RECEBIDO".equals(anterior))return !pago;if(pago)return false;if(Set.of("CANCELADO","EXPIRADO","FALHA_EMISSAO").contains(anterior))return !anterior.equals(atual);return Set.of("A_RECEBER","ATRASADO","PROTESTO","MARCADO_RECEBIDO","EMITIDO").contains(anterior)&&Set.of("EM_PROCESSAMENTO","FALHA_EMISSAO").contains(atual);}
	/**
	 * Starts from the stored JSON, or from an empty object, and copies in only the new fields that
	 * are neither null nor blank text, then always sets situacao to sit. Example: stored {"a":1}
	 * and new {"a":null,"b":"x"} give {"a":1,"b":"x","situacao":sit}. A parse error, a null
	 * response or a non-object top level becomes an SQLException.
	 */
	private static String mesclar(String anterior,String novo,String sit) throws SQLException { try { ObjectNode a=anterior==null?JSON.createObjectNode():(ObjectNode)JSON.readTree(anterior); ObjectNode n=(ObjectNode)JSON.readTree(novo); n.fields().forEachRemaining(c->{if(!c.getValue().isNull()&&(!c.getValue().isTextual()||!c.getValue().asText().isBlank()))a.set(c.getKey(),c.getValue());}); a.put("situacao",sit); return JSON.writeValueAsString(a);} catch(Exception e){throw new SQLException("Resposta da cobranca invalida para persistencia.");}}
	/**
	 * Uses the caller's connection, so the insert joins that transaction.
	 */
	private static void evento(Connection cx,UUID id,String sit) throws SQLException { try(PreparedStatement ps=cx.prepareStatement("INSERT INTO tbl_boleto_erp_evento(id_externo,situacao) VALUES(?,?)")){ps.setObject(1,id);ps.setString(2,sit);ps.executeUpdate();}}
	/**
	 * criado_em and enviado_em are reduced to calendar days in São Paulo time by diaInter.
	 */
	private static BoletoLocal boleto(ResultSet rs)throws SQLException{return new BoletoLocal(rs.getObject("id_externo",UUID.class),rs.getString("seu_numero"),rs.getString("codigo_solicitacao"),rs.getObject("conexao_id",UUID.class),rs.getString("nome_pagador"),rs.getBigDecimal("valor_nominal"),rs.getDate("vencimento").toLocalDate(),diaInter(rs.getTimestamp("criado_em")),diaInter(rs.getTimestamp("enviado_em")),rs.getString("situacao"),rs.getString("pedido_json"),rs.getString("resposta_json"));}
	/**
	 * Example: while the offset is -3 hours, an instant at 01:00 UTC falls on the previous local
	 * day.
	 */
	private static LocalDate diaInter(Timestamp instante) { return instante == null ? null : instante.toInstant().atZone(ZoneId.of("America/Sao_Paulo")).toLocalDate(); }
}
