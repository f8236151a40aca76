/*
 * Builds the reversal plan for one receipt: the chain of later receipts that settled the
 * installments it generated, checked for consistency. consultar resolves the root's client and
 * starts a depth-first walk in visitar. visitar loads each receipt through the cache in carregar,
 * finds its generated installments and follows each paid one to its settling receipt via
 * localizarBaixa. A receipt is recorded only after all its descendants, so ordem lists later
 * receipts before earlier ones. visitando and visitados guard against cycles and repeat visits,
 * and contarPendentes counts still-open installments across a finished plan.
 */
package financeiro.duplicatas.dao;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Each instance serves one walk for one client, and its collections accumulate state across the
 * recursive calls.
 */
final class SequenciaRecebimentoDuplicata {
    private final Connection cx;
    private final int cliente;
    /**
     * recomposto is true when the row was accepted through its status-4 branch, which the query
     * admits only with a recomposed reversal row.
     */
    private record Recibo(EstornoRecebimentoDuplicataDAO.ItemSequencia item, Date dia, boolean recomposto) {}
    /**
     * Cache keyed by receipt id, so a receipt reached from several installments is queried once.
     */
    private final Map<Integer, Recibo> recibos = new HashMap<>();
    /**
     * Ids on the current recursion path, while visitados holds ids whose subtree is finished.
     */
    private final Set<Integer> visitando = new HashSet<>();
    private final Set<Integer> visitados = new HashSet<>();
    private final List<EstornoRecebimentoDuplicataDAO.ItemSequencia> ordem = new ArrayList<>();
    private final List<Integer> recompostos = new ArrayList<>();

    private SequenciaRecebimentoDuplicata(Connection cx, int cliente) { this.cx=cx; this.cliente=cliente; }

    /**
     * Returns the cached Recibo or loads it, filtered to this client and to status 1 or recomposed
     * status 4, and throws if neither yields a row.
     */
    private Recibo carregar(int recebido) throws SQLException {
        if(recibos.containsKey(recebido)) return recibos.get(recebido);
        try(PreparedStatement ps=cx.prepareStatement("SELECT *,CAST(datahora AS DATE) AS dia_recebimento FROM tbl_recpospago r WHERE id_recpospago=? AND id_cliente=? AND (status=1 OR (status=4 AND EXISTS(SELECT 1 FROM tbl_estorno_recebimento_duplicata e WHERE e.id_recpospago=r.id_recpospago AND e.recomposto=true)))")){
            ps.setInt(1,recebido); ps.setInt(2,cliente);
            try(ResultSet r=ps.executeQuery()){
                if(r.next()){
                    var id=r.getInt("id_recpospago");
                    var valor=r.getBigDecimal("valor"); var haver=r.getBigDecimal("pospago");
                    // Null payment columns count as zero, e.g. dinheiro 50, cartao null, cheque
                    // 20, credito_loja null gives pago 70.
                    var pago=zero(r.getBigDecimal("dinheiro")).add(zero(r.getBigDecimal("cartao"))).add(zero(r.getBigDecimal("cheque"))).add(zero(r.getBigDecimal("credito_loja")));
                    var data=r.getTimestamp("datahora");
                    var xml=r.getString("xmlpg");
                    // assinatura do comprovante e dos valores para detectar alterações no recebimento
                    var chave=hash(xml+"|"+r.getString("valorbruto")+"|"+r.getString("desconto")+"|"+r.getString("acrescimo")+"|"+r.getString("dinheiro")+"|"+r.getString("cartao")+"|"+r.getString("cheque")+"|"+r.getString("credito_loja")+"|"+r.getString("id_funcionario"));
                    // Null columns become the text "null" in the concatenation, so a null and a
                    // filled value give different keys.
                    var item=new EstornoRecebimentoDuplicataDAO.ItemSequencia(id,r.getString("duplicata"),data==null?null:data.toLocalDateTime(),valor,pago,haver,chave);
                    recibos.put(id,new Recibo(item,r.getDate("dia_recebimento"),r.getInt("status")==4));
                }
            }
        }
        // No entry here means the id is missing, belongs to another client or has a status the
        // query rejects.
        var encontrado=recibos.get(recebido);
        if(encontrado==null) throw new SQLException("Recebimento vinculado nº "+recebido+" não está compensado para este cliente.");
        return encontrado;
    }

    /**
     * The root itself must have status 1, although receipts reached later may also be recomposed
     * status-4 ones.
     */
    static EstornoRecebimentoDuplicataDAO.PlanoSequencia consultar(Connection cx,int raiz) throws SQLException {
        int cliente;
        try(PreparedStatement ps=cx.prepareStatement("SELECT id_cliente FROM tbl_recpospago WHERE id_recpospago=? AND status=1")){
            ps.setInt(1,raiz); try(ResultSet r=ps.executeQuery()){ if(!r.next()) throw new SQLException("Recebimento não encontrado, já estornado ou não compensado."); cliente=r.getInt(1); }
        }
        IntegridadeRecebimentoDuplicata.colunaCliente(cliente);
        var sequencia=new SequenciaRecebimentoDuplicata(cx,cliente);
        sequencia.visitar(raiz);
        // ordem and recompostos are passed as the same lists the walk filled, not copies.
        return new EstornoRecebimentoDuplicataDAO.PlanoSequencia(raiz,cliente,sequencia.ordem,sequencia.recompostos);
    }

    private void visitar(int id) throws SQLException {
        // An id already on the path means some descendant links back to an ancestor.
        if(visitando.contains(id)) throw new SQLException("Há um ciclo nos vínculos de recebimentos. Nenhuma alteração realizada.");
        if(visitados.contains(id)) return;
        // Counts both finished and in-progress ids, e.g. 200 visited plus 50 on the path rejects
        // the next new receipt.
        if(visitados.size()+visitando.size()>=250) throw new SQLException("A sequência ultrapassa 250 recebimentos; solicite conferência financeira.");
        var recibo=carregar(id); var atual=recibo.item();
        // compareTo ignores scale, so valor 100.00 with pago 70 and emHaver 30 passes, while any
        // difference in cents fails.
        if(atual.dataHora()==null || atual.valor()==null || atual.emHaver()==null || atual.valor().signum()<0 || atual.emHaver().signum()<0 || atual.pago().signum()<0 || atual.valor().compareTo(atual.pago().add(atual.emHaver()))!=0)
            throw new SQLException("Valores ou data inválidos no recebimento nº "+id+".");
        var originais=IntegridadeRecebimentoDuplicata.ids(atual.duplicatas());
        // Marked before any child is followed, so a child leading back here hits the cycle check.
        visitando.add(id);
        // sem itens registrados, as parcelas geradas são localizadas pela emissão e pela observação de origem
        boolean legado; try(PreparedStatement ps=cx.prepareStatement("SELECT COUNT(*) FROM tbl_recebimento_duplicata_item WHERE id_recpospago=?")){ ps.setInt(1,id); try(ResultSet r=ps.executeQuery()){ r.next(); legado=r.getInt(1)==0; } }
        // A legacy receipt with zero emHaver generated nothing, so the search is skipped; receipts
        // with item rows are always searched.
        if(!legado || atual.emHaver().signum()>0) {
            var coluna=IntegridadeRecebimentoDuplicata.colunaCliente(cliente);
            var sql=legado
                    ? "SELECT * FROM tbl_duplicata WHERE "+coluna+"=? AND CAST(emissao AS DATE)=? ORDER BY id_duplicata"
                    : "SELECT * FROM tbl_duplicata WHERE id_recpospago_origem=? ORDER BY id_duplicata";
            var soma=BigDecimal.ZERO; var filhos=new ArrayList<Integer>();
            try(PreparedStatement ps=cx.prepareStatement(sql)){
                if(legado) { ps.setInt(1,cliente); ps.setDate(2,recibo.dia()); } else ps.setInt(1,id);
                try(ResultSet r=ps.executeQuery()){ while(r.next()){
                    // The legacy query returns every installment of the client issued that day,
                    // and only those whose note lists exactly the same origin ids are kept.
                    if(legado && !originais.equals(RecebimentoDuplicataLegado.idsOrigem(r.getString("obs")))) continue;
                    int dup=r.getInt("id_duplicata"); int status=r.getInt("status"); var valor=r.getBigDecimal("valor");
                    if(r.getInt(coluna)!=cliente || valor==null || valor.signum()<0) throw new SQLException("Parcela gerada nº "+dup+" com cliente ou valor divergente.");
                    // Every kept installment adds to soma, including the status-5 ones skipped
                    // next, and the total must equal emHaver after the loop.
                    soma=soma.add(RecomposicaoEstornoDuplicata.referencia(cx,dup,valor));
                    // A status-5 installment with no settlement link and nothing paid has no later
                    // receipt to follow.
                    if(status==5 && r.getObject("id_recpospago_quitacao")==null && zero(r.getBigDecimal("valorpg")).signum()==0) continue;
                    if(!(status==2||status==4) || zero(r.getBigDecimal("valorpg")).signum()!=0) throw new SQLException("Parcela gerada nº "+dup+" alterada, excluída ou paga parcialmente; confira os registros antes do estorno.");
                    // The settling receipt is found by the installment's receipt text, and
                    // carregar then applies the client and status filter to it.
                    int filho=localizarBaixa(dup,r.getString("xml"),r.getObject("id_recpospago_quitacao"));
                    if(status==4 && !carregar(filho).recomposto()) throw new SQLException("Parcela renegociada fora deste fluxo de estorno: "+dup);
                    var dataFilho=carregar(filho).item().dataHora();
                    if(dataFilho==null || dataFilho.isBefore(atual.dataHora())) throw new SQLException("Data do recebimento vinculado nº "+filho+" não confere com a origem.");
                    // One later receipt can settle several installments, so it is kept once.
                    if(!filhos.contains(filho)) filhos.add(filho);
                }}
            }
            if(soma.compareTo(atual.emHaver())!=0) throw new SQLException("As parcelas geradas não conferem com o saldo em haver do recebimento nº "+id+".");
            // Children are followed only after the sum check, so a mismatched parent fails before
            // any descendant is loaded.
            for(var filho:filhos) visitar(filho);
        }
        if(recibo.recomposto()) {
            // Installments created by this receipt's recomposition are walked too, so receipts
            // that settled the restored balance join the plan.
            try(PreparedStatement ps=cx.prepareStatement("SELECT d.* FROM tbl_duplicata d JOIN tbl_estorno_recebimento_duplicata e ON e.id_estorno=d.id_estorno_recomposicao WHERE e.id_recpospago=? ORDER BY d.id_duplicata")){
                ps.setInt(1,id);
                try(ResultSet r=ps.executeQuery()){ while(r.next()){
                    int status=r.getInt("status");
                    if(status==1||status==5||status==3) continue;
                    // localizarBaixa runs before the status check, so an unexpected status with a
                    // missing or ambiguous receipt reports the lookup error instead.
                    int dup=r.getInt("id_duplicata"); int filho=localizarBaixa(dup,r.getString("xml"),r.getObject("id_recpospago_quitacao"));
                    if(status==4 && !carregar(filho).recomposto()) throw new SQLException("Saldo reposto renegociado fora deste fluxo: "+dup);
                    if(!(status==2||status==4)) throw new SQLException("Situação inesperada no saldo reposto: "+dup);
                    visitar(filho);
                }}
            }
        }
        // Post-order: this receipt is recorded only after all its descendants.
        visitando.remove(id); visitados.add(id);
        if(recibo.recomposto()) recompostos.add(id); else ordem.add(atual);
    }

    /**
     * Looks among this client's acceptable receipts for one whose text matches xml exactly and
     * whose installment list contains the id; rows with an unparsable list are skipped.
     */
    private int localizarBaixa(int duplicata,String xml,Object quitacao) throws SQLException {
        if(xml==null || xml.isBlank()) throw new SQLException("Parcela nº "+duplicata+" sem comprovante para identificar o recebimento posterior.");
        var encontrados=new ArrayList<Integer>();
        try(PreparedStatement ps=cx.prepareStatement("SELECT id_recpospago,duplicata FROM tbl_recpospago r WHERE id_cliente=? AND (status=1 OR (status=4 AND EXISTS(SELECT 1 FROM tbl_estorno_recebimento_duplicata e WHERE e.id_recpospago=r.id_recpospago AND e.recomposto=true))) AND CAST(xmlpg AS TEXT)=? ORDER BY id_recpospago")){
            ps.setInt(1,cliente); ps.setString(2,xml);
            try(ResultSet r=ps.executeQuery()){ while(r.next()){
                List<Integer> ids;
                try { ids=IntegridadeRecebimentoDuplicata.ids(r.getString("duplicata")); } catch(SQLException invalido) { continue; }
                if(ids.contains(duplicata)) encontrados.add(r.getInt("id_recpospago"));
            }}
        }
        // Zero or several matches both fail, so the caller never guesses between candidates.
        if(encontrados.size()!=1) throw new SQLException("Recebimento posterior da parcela nº "+duplicata+" ausente ou ambíguo; não é seguro escolher apenas por valor.");
        int encontrado=encontrados.getFirst();
        // When the installment already records its settling receipt, that link must agree with the
        // match.
        if(quitacao!=null && ((Number)quitacao).intValue()!=encontrado) throw new SQLException("Vínculo de quitação da parcela nº "+duplicata+" não confere com seu comprovante.");
        return encontrado;
    }

    /**
     * Gathers the distinct installment ids of the receipts in the plan's recebimentos and counts
     * those with status 1 or 5; ids without a row are not counted.
     */
    static int contarPendentes(Connection cx,EstornoRecebimentoDuplicataDAO.PlanoSequencia plano) throws SQLException {
        var ids=new HashSet<Integer>(); for(var item:plano.recebimentos()) ids.addAll(IntegridadeRecebimentoDuplicata.ids(item.duplicatas()));
        int total=0; try(PreparedStatement ps=cx.prepareStatement("SELECT status FROM tbl_duplicata WHERE id_duplicata=?")){ for(int id:ids){ ps.setInt(1,id); try(ResultSet r=ps.executeQuery()){ if(r.next() && (r.getInt(1)==1||r.getInt(1)==5)) total++; } } }
        return total;
    }
    private static BigDecimal zero(BigDecimal valor){ return valor==null ? BigDecimal.ZERO : valor; }
    /**
     * Returns the 64-character lowercase hex SHA-256 of the UTF-8 bytes, and a missing algorithm
     * surfaces as SQLException like every other failure here.
     */
    private static String hash(String valor) throws SQLException { try { return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(valor.getBytes(StandardCharsets.UTF_8))); } catch(NoSuchAlgorithmException invalido) { throw new SQLException("Não foi possível conferir o comprovante da sequência.",invalido); } }
}
