/*
 * Looks up products for search screens and loads scale-label settings. Every public query opens
 * its own connection from ConexaoBD and closes it before returning. The full-item searches all
 * pass a WHERE fragment and its parameters to retornaListaItem, which appends the fragment to
 * selectSQL and maps each row to an ItemPesquisado. The ID-only lookups run small queries of their
 * own; they print errors to stderr and return whatever they collected. The advanced search builds
 * its AND-ed LIKE clauses and their bind values from the same token list, so placeholders and
 * parameters always line up.
 */
package norvotor.ui.util.pesquisa.dao;

import norvotor.ui.metodos.ManuseioArquivo;
import norvotor.ui.util.FormatGeral;
import norvotor.ui.util.pesquisa.model.BalancaEtiqueta;
import norvotor.ui.util.pesquisa.model.ItemPesquisado;
import norvotor.ui.util.pesquisa.model.ListaItemPesquisado;
import norvotor.ui.util.pesquisa.model.PesquisaResultado;

import conexao.ConexaoBD;

import core.model.AppContext;
import core.model.SegmentoRegra;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.ImageIcon;

/**
 * Every product lookup filters on estatistica = 1, so products with any other value never appear
 * in results.
 */
public class PesquisaDao {
    
    
  /**
   * There is one instance per DAO. carregarPametrosBalanca overwrites its fields on each call and
   * returns this same object, so earlier callers see the new values too.
   */
  private final BalancaEtiqueta balancaEtiqueta = new BalancaEtiqueta();
  
  /**
   * The query ends right after the lateral join, so callers must append a fragment that starts
   * with WHERE (and may add ORDER BY, LIMIT or OFFSET). The INNER JOIN drops products with no
   * tbl_controleestoque row. The LEFT JOIN LATERAL ... ON TRUE keeps products with no usable lot,
   * leaving the lot columns null. The lateral subquery takes the lot with quant > 0 and status = 1
   * that has the earliest validade, with nulls last and id_lote as the tie-breaker.
   * problema_lote_venda reports only the first CASE branch that matches, in this order: stock with
   * no active lot, then an inconsistent lot, then an expired lot.
   */
  private final String selectSQL =
      "SELECT tbl_produto.id_produto, tbl_produto.tiposngpc,tbl_produto.cozinha,tbl_produto.classesngpc,\n" +
      "       tbl_produto.tipo_receituario_lorlanex, tbl_produto.validade_receita_lorlanex_dias,\n" +
      "       tbl_produto.revisao_regra_lorlanex_pendente,\n" +
      "       tbl_produto.codanvisa, tbl_produto.atacado,tbl_produto.quantatacado,\n" +
      "       tbl_produto.precoatacado, tbl_produto.quantreferencia, tbl_produto.id_referencia, tbl_produto.aplicacao, tbl_produto.codigofabricante,\n" +
      "       tbl_produto.localizacao, tbl_produto.imagembyte, tbl_produto.ucom, tbl_produto.balanca, tbl_produto.grupoproduto,\n" +
      "       tbl_controleestoque.quantidade, tbl_controleestoque.customedio, tbl_produto.caracteristicaproduto, tbl_produto.fabricante,\n" +
      "       tbl_produto.id_grupo, tbl_produto.ncm, tbl_produto.cest, tbl_produto.cfop, tbl_produto.origem, tbl_produto.grupotributario,\n" +
      "       tbl_produto.preco, tbl_produto.imagem, tbl_produto.codigobarra,\n" +
      "       lote_fefo.lote, lote_fefo.validade AS validade_lote,\n" +
      "       CASE\n" +
      "           WHEN COALESCE(tbl_produto.lote, 0) = 1\n" +
      "            AND COALESCE(tbl_controleestoque.quantidade, 0) > 0\n" +
      "            AND lote_fefo.id_lote IS NULL\n" +
      "               THEN 'Produto com estoque, mas sem lote ativo disponível.'\n" +
      "           WHEN COALESCE(lote_fefo.lote_inconsistente, FALSE)\n" +
      "               THEN 'Lote antigo incompleto: revise número, fabricação e validade.'\n" +
      "           WHEN COALESCE(lote_fefo.lote_vencido, FALSE)\n" +
      "               THEN 'O primeiro lote disponível está vencido.'\n" +
      "           ELSE NULL\n" +
      "       END AS problema_lote_venda,\n" +
      "       tbl_produto.lote AS lotevalidade, tbl_produto.margem,\n" +
      "       tbl_produto.cst, tbl_produto.icmsaliq, tbl_produto.icmsaliqcred, tbl_produto.icmsaliqst,tbl_produto.icmsmvast, tbl_produto.icmsmodbc,\n" +
      "       tbl_produto.icmsmodbcst, tbl_produto.icmsredbc,tbl_produto.icmsredbcst, tbl_produto.icmstaxaredbc, tbl_produto.grupoipi,\n" +
      "       tbl_produto.ipialiq, tbl_produto.grupopis,tbl_produto.pisaliq, tbl_produto.pisaliqreais, tbl_produto.grupocofins, tbl_produto.cofinsaliq,\n" +
      "       tbl_produto.cofinsaliqreais, tbl_produto.ipialiqreais, txservico, cbenef,\n" +
      "       tbl_produto.anp, tbl_produto.descanp\n" +
      "FROM tbl_produto\n" +
      "INNER JOIN tbl_controleestoque ON tbl_controleestoque.id_produto = tbl_produto.id_produto\n" +
      "LEFT JOIN LATERAL (\n" +
      "    SELECT id_lote, lote, validade,\n" +
      "           (lote IS NULL OR btrim(lote) = ''\n" +
      "            OR fabricacao IS NULL OR validade IS NULL\n" +
      "            OR fabricacao > validade) AS lote_inconsistente,\n" +
      "           (validade < (statement_timestamp()\n" +
      "               AT TIME ZONE 'America/Sao_Paulo')::date) AS lote_vencido\n" +
      "      FROM tbl_lote\n" +
      "     WHERE id_produto = tbl_produto.id_produto\n" +
      "       AND quant > 0\n" +
      "       AND status = 1\n" +
      "     ORDER BY validade NULLS LAST, id_lote\n" +
      "     LIMIT 1\n" +
      ") lote_fefo ON TRUE\n" ;
  
  
      
    
    /**
     * Reads each setting from inf_versao by its id_versao and falls back to the hard-coded default
     * when the row is missing. A row that holds SQL NULL gives 0 through getInt and null through
     * getString, not the default.
     */
    public BalancaEtiqueta carregarPametrosBalanca()throws Exception{
        try( Connection cx  = new ConexaoBD().conexao_2){
                // When the business segment does not use the scale menu, the identifier is fixed
                // to "@" and stored row 47 is not read.
                if (!SegmentoRegra.usaBalancaMenu(AppContext.tipoRamoAtividade)) {
                    balancaEtiqueta.setIdentificadorBalanca("@");
                } else {
                    String idBal = readInfVersaoStrOrDefault(cx, 47, "2");
                    balancaEtiqueta.setIdentificadorBalanca(idBal);
                }
                balancaEtiqueta.setqBalança(readInfVersaoIntOrDefault(cx, 40, 2));
                balancaEtiqueta.setTerm1(readInfVersaoIntOrDefault(cx, 42, 7));                
                        // The stored value is lowered by one before use, so stored 8 (also the
                        // default) becomes 7. Stored 0 gives -1, which is replaced by 7, so a
                        // negative value never reaches setInic2.
                        int inic2 = readInfVersaoIntOrDefault(cx, 43, 8) - 1;
                        if (inic2 < 0) inic2 = 7;
                        balancaEtiqueta.setInic2(inic2);                 
                balancaEtiqueta.setTerm2(readInfVersaoIntOrDefault(cx, 44, 12));
                balancaEtiqueta.setFuncaoBalanca(readInfVersaoIntOrDefault(cx, 45, 0));
                balancaEtiqueta.setCasaDecimais(readInfVersaoIntOrDefault(cx, 46, 3));
            }
            // Returns the shared field, not a new copy.
            return balancaEtiqueta;
        }
    
    
    /**
     * Uses only the first row found. If no row exists for idVersao, it returns def, which may be
     * null if the caller passes null.
     */
    private String readInfVersaoStrOrDefault(Connection cx, int idVersao, String def) throws SQLException {
        final String sql = "SELECT informacao FROM inf_versao WHERE id_versao = ?";
        try (PreparedStatement ps = cx.prepareStatement(sql)) {
            ps.setInt(1, idVersao);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getString("informacao") : def;
            }
        }
    }

    /**
     * Same lookup as the string version, but reads the column with getInt, so SQL NULL becomes 0.
     */
    private int readInfVersaoIntOrDefault(Connection cx, int idVersao, int def) throws SQLException {
        final String sql = "SELECT informacao FROM inf_versao WHERE id_versao = ?";
        try (PreparedStatement ps = cx.prepareStatement(sql)) {
            ps.setInt(1, idVersao);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getInt("informacao") : def;
            }
        }
    }
                
                
    
    
    
    /**
     * Convenience overload for a WHERE fragment that has no placeholders.
     */
    public ListaItemPesquisado retornaListaItem(String where) throws SQLException {
      return retornaListaItem(where, Collections.emptyList());
    }
    
    /**
     * The parameters must be in the same order as the ? placeholders in where; parameter i goes to
     * placeholder i + 1. Any SQLException propagates to the caller, and a query with no rows
     * returns an empty list.
     */
    public ListaItemPesquisado retornaListaItem(String where, List<?> parametros) throws SQLException {
      
      ListaItemPesquisado lista = new ListaItemPesquisado();
      
      // where is appended directly after selectSQL, which ends with a newline, so the fragment
      // does not need a leading space.
      try(Connection cx  = new ConexaoBD().conexao_2; PreparedStatement ps = cx.prepareStatement(selectSQL + where);){
        for (int i = 0; i < parametros.size(); i++) {
          ps.setObject(i + 1, parametros.get(i));
        }
        
        try(ResultSet rs = ps.executeQuery()){
          while(rs.next()){
            // The item is added to the list before its fields are set. The list holds the
            // reference, so the later setters still show up in it.
            ItemPesquisado item = new ItemPesquisado();
            lista.addLista(item);
            item.setIdProduto(rs.getInt("id_produto"));
            item.setImprimirCozinha(rs.getBoolean("cozinha"));
            // lotevalidade = 1 -> controle de lote e validade ativo
            item.setLoteValidade(rs.getInt("lotevalidade") == 1);
            // margem = null | valor -> automática desativada ou ativada.
            BigDecimal margemAutomatica = rs.getBigDecimal("margem");
            // A null margem marks automatic margin as off; any value, even zero, marks it as on.
            item.setMargemAutomatica(margemAutomatica);
            item.setMargemAutomaticaAtiva(margemAutomatica != null);
                      //Fiscal
            item.setNcm(rs.getString("ncm"));
            item.setCest(rs.getString("cest"));
            item.setCfop(rs.getString("cfop"));
            item.setOrigem(rs.getString("origem"));
            item.setGrupoTributario(rs.getString("grupotributario"));
                          
            item.setAtacado(rs.getBoolean("atacado"));
            item.setQuantAtacado(rs.getBigDecimal("quantatacado"));
            item.setPrecoAtacado(rs.getBigDecimal("precoatacado"));
            item.setQuantRef(rs.getBigDecimal("quantreferencia"));
            item.setIdRef(rs.getString("id_referencia"));
            item.setCodProduto(rs.getString("codigofabricante"));
            item.setProduto(rs.getString("grupoproduto"));
            item.setCaracteristica(rs.getString("caracteristicaproduto"));
            item.setFabricante(rs.getString("fabricante"));
            item.setPreco(rs.getBigDecimal("preco"));
            // Only products with id_grupo 15 show a formatted stock quantity; every other group
            // shows the literal "S/C". A null id_grupo reads as 0, so it also gets "S/C".
            item.setEstoque(rs.getInt("id_grupo") != 15 ? "S/C" : FormatGeral.formatoDecimalAte3(rs.getBigDecimal("quantidade")));
            item.setCustoMedio(rs.getBigDecimal("customedio"));
            // A null image column leaves the item with no icon. Otherwise the bytes are converted
            // by ManuseioArquivo and wrapped in an ImageIcon.
            byte[] imagemByte = rs.getBytes("imagembyte");        
                    if (imagemByte != null) {
                        ManuseioArquivo conver = new ManuseioArquivo();
                        item.setImageIcon( new ImageIcon( conver.converasaoBufferedImagem (imagemByte) ));
                    } else {
                        item.setImageIcon(null); }
            item.setCodBarras(rs.getString("codigobarra"));
            item.setAplicacao(rs.getString("aplicacao"));
            item.setLocalizacao(rs.getString("localizacao"));
            item.setUnidadeComercial(rs.getString("ucom"));
                         //Controle Balança Checkout por produto
            item.setBalancaCheckout(rs.getString("balanca"));
                   //Tipo do Medicamento (para LORLANEX)
            item.setTiposngpc(rs.getInt("tiposngpc"));
            item.setClassesngpc(rs.getInt("classesngpc"));
            // getObject with a cast keeps SQL NULL as null, unlike getInt, which would turn it
            // into 0.
            item.setTipoReceituarioLorlanex((Integer) rs.getObject("tipo_receituario_lorlanex"));
            item.setValidadeReceitaLorlanexDias((Integer) rs.getObject("validade_receita_lorlanex_dias"));
            item.setRevisaoRegraLorlanexPendente(rs.getBoolean("revisao_regra_lorlanex_pendente"));
            item.setCodigoAnvisa(rs.getString("codanvisa"));
            // Lote e Validade
            item.setLote(rs.getString("lote") == null ? "" : rs.getString("lote"));
            Date validadeLote = rs.getDate("validade_lote");
            item.setValidadeLote(validadeLote == null ? null : validadeLote.toLocalDate());
            // lote becomes an empty string when there is no lot, while validadeLote stays null.
            // problema_lote_venda is null when no CASE branch matched.
            item.setProblemaLoteVenda(rs.getString("problema_lote_venda"));
            //Taxa Serviço
            item.setTxServico(rs.getBoolean("txservico")); // null zero false | Valor 1 TRUE
            //CST 
            item.setCst(rs.getString("cst"));
            //PIS
            item.setGrupoPis(rs.getString("grupopis"));
            //COFINS
            item.setGrupoCofins(rs.getString("grupocofins"));
            //Grupo IPI
            item.setGrupoIpi(rs.getString("grupoipi"));
            //ICMS
            item.setIndexModDetBcIcms(rs.getInt("icmsmodbc"));
            item.setIndexModDetBcIcmsSt(rs.getInt("icmsmodbcst"));
            item.setAliqIcms(rs.getBigDecimal("icmsaliq"));
            item.setReducaoBcIcms(rs.getBigDecimal("icmsredbc"));
            item.setAliqIcmsSt(rs.getBigDecimal("icmsaliqst"));
            
            item.setReducaoBcIcmsSt(rs.getBigDecimal("icmsredbcst"));
            item.setMargValorAdicSt(rs.getBigDecimal("icmsmvast"));            
            item.setAliqPercentualPis(rs.getBigDecimal("pisaliq")); //PIS
            item.setAliqReaisPis(rs.getBigDecimal("pisaliqreais")); //PIS
            item.setAliqPercentualCofins(rs.getBigDecimal("cofinsaliq")); //COFINS
            item.setAliqReaisCofins(rs.getBigDecimal("cofinsaliqreais")); //COFINS
            item.setAliqPercentualIpi(rs.getBigDecimal("ipialiq")); //IPI
            item.setAliqReaisIpi(rs.getBigDecimal("ipialiqreais")); //IPI
            item.setCbenef(rs.getString("cbenef"));
            item.setAnp(rs.getString("anp"));
            item.setDescAnp(rs.getString("descanp"));
            
          }
        }
      }
      return lista;
    }

    public ItemPesquisado buscarItemPorId(int idProduto) throws SQLException {
      // The leading space and the placeholder match what retornaListaItem expects. An inactive or
      // unknown ID gives an empty list.
      ListaItemPesquisado resultado = retornaListaItem(" WHERE tbl_produto.id_produto = ? AND tbl_produto.estatistica = 1", List.of(idProduto));
      // Returns null when nothing matched; otherwise returns the first item.
      return resultado.getListaItemPesquisado().isEmpty() ? null : resultado.getListaItemPesquisado().get(0);
    }
    
    /**
     * Matches the term as a substring anywhere in grupoproduto, returning at most 1000 IDs ordered
     * by that description. Unlike the advanced search, the term is not upper-cased or split into
     * words.
     */
    public List<Integer> buscarIdsPorDescricao(String termo){
      List<Integer> ids = new ArrayList<>();
        String sql =
        "    SELECT id_produto\n" +
        "    FROM tbl_produto\n" +
        "    WHERE grupoproduto LIKE ? AND estatistica = 1\n" +
        "    ORDER BY grupoproduto LIMIT 1000\n";
        
      try( Connection cx = new ConexaoBD().conexao_2; 
           PreparedStatement ps = cx.prepareStatement(sql);){
            
        // The term is wrapped in % on both sides. If it contains % or _ itself, those keep their
        // LIKE wildcard meaning.
        ps.setString(1, "%"+ termo +"%");
        try (ResultSet rs = ps.executeQuery()) {
          while (rs.next())
              ids.add(rs.getInt("id_produto"));
          }
        
      }catch(Exception e){
        // Errors are only printed. The caller gets the IDs collected before the failure, possibly
        // an empty list, and cannot tell this apart from no match.
        System.err.println(e.getMessage());
      }
      return ids;
    }
    
    /**
    * Busca avançada simples: a digitação é transformada em termos AND
    * aplicados sobre a concatenação de campos da tbl_produto.
    */
    public List<Integer> buscarIdsPesquisaAvancada(String termo, int limite) {
      // The ID-only variant of pesquisarAvancado: the same token filter, but with a
      // caller-supplied row cap and no paging.
      List<Integer> ids = new ArrayList<>();
      String where = montarWherePesquisaAvancada(termo);
      List<String> parametros = parametrosPesquisaAvancada(termo);
      String sql =
        "SELECT tbl_produto.id_produto FROM tbl_produto " +
        "WHERE tbl_produto.estatistica = 1 " +
        where +
        " ORDER BY tbl_produto.grupoproduto LIMIT ?";
      // The term parameters fill the first placeholders in token order, and the limit goes to the
      // last placeholder. For "parafuso inox" with limite 50, the bind values are "%PARAFUSO%",
      // "%INOX%" and 50.
      try( Connection cx = new ConexaoBD().conexao_2;
         PreparedStatement ps = cx.prepareStatement(sql)) {
        int idx = 1;
        for (String parametro : parametros) {
        ps.setString(idx++, parametro);
        }
        // idx already points one past the last term parameter, so the limit always lands on the
        // final placeholder, even when there are no terms and idx is 1.
        ps.setInt(idx, limite);
        try (ResultSet rs = ps.executeQuery()) {
        while (rs.next()) {
          ids.add(rs.getInt("id_produto"));
        }
        }
      } catch (Exception e) {
        System.err.println(e.getMessage());
      }
      return ids;
    }

    /**
    * Busca avançada para a tabela principal. Tokens são aplicados em uma
    * única expressão normalizada para manter AND entre campos e palavras.
    */
    public PesquisaResultado pesquisarAvancado(String termo, int pagina, int limite) throws SQLException {
      // A negative page is clamped to 0 and a limit below 1 is raised to 1, so the offset is never
      // negative and LIMIT is never 0.
      int paginaNormalizada = Math.max(0, pagina);
      int limiteNormalizado = Math.max(1, limite);
      String whereAvancado = montarWherePesquisaAvancada(termo);
      List<String> parametros = parametrosPesquisaAvancada(termo);
      List<Object> parametrosConsulta = new ArrayList<>(parametros);
      // Fetches one extra row to detect a next page without a count query. With page 2 and limit
      // 20, this binds LIMIT 21 OFFSET 40. These two values must come after the term parameters
      // because LIMIT ? OFFSET ? are the last placeholders.
      parametrosConsulta.add(limiteNormalizado + 1);
      parametrosConsulta.add(paginaNormalizada * limiteNormalizado);
      String where =
        "WHERE tbl_produto.estatistica = 1 " +
        whereAvancado +
        " ORDER BY tbl_produto.grupoproduto LIMIT ? OFFSET ?";
      ListaItemPesquisado lista = retornaListaItem(where, parametrosConsulta);
      // If 21 rows came back, the 21st only proves that more rows exist. It is removed so that
      // exactly limiteNormalizado items are returned, and temProxima is true.
      boolean temProxima = lista.getListaItemPesquisado().size() > limiteNormalizado;
      if (temProxima) {
        lista.getListaItemPesquisado().remove(lista.getListaItemPesquisado().size() - 1);
      }
      return new PesquisaResultado(lista, paginaNormalizada, limiteNormalizado, temProxima);
    }

    /**
     * Upper-cases, trims and collapses runs of whitespace, so " parafuso   inox " becomes
     * "PARAFUSO INOX". A 12-character result that starts with "00000" gets one extra leading zero,
     * so "000001234567" becomes "0000001234567". Null becomes an empty string.
     */
    public static String normalizarTermoAvancado(String termo) {
      if (termo == null) {
        return "";
      }
      String normalizado = termo.toUpperCase().trim().replaceAll("\\s+", " ");
      // The length is checked after trimming and collapsing, so surrounding spaces do not stop the
      // padding.
      if (normalizado.length() == 12 && normalizado.startsWith("00000")) {
        return "0" + normalizado;
      }
      return normalizado;
    }

    /**
     * Returns an empty list for a null or blank term. In that case no LIKE clause is added, and
     * the search matches every product with estatistica = 1.
     */
    public static List<String> termosPesquisaAvancada(String termo) {
      String normalizado = normalizarTermoAvancado(termo);
      if (normalizado.isBlank()) {
        return Collections.emptyList();
      }
      List<String> termos = new ArrayList<>();
      // After normalization, words are separated by exactly one space. The isBlank check only
      // guards against an empty piece.
      for (String parte : normalizado.split(" ")) {
        if (!parte.isBlank()) {
          termos.add(parte);
        }
      }
      return termos;
    }

    /**
     * Returns an empty string when there are no terms. Otherwise it returns one " AND
     * <concatenated fields> LIKE ?" per term, ready to follow a WHERE that already has a
     * condition.
     */
    public static String montarWherePesquisaAvancada(String termo) {
      StringBuilder where = new StringBuilder();
      appendFiltroTermos(where, campoConcatenadoPesquisa(), termo);
      return where.toString();
    }

    private static List<String> parametrosPesquisaAvancada(String termo) {
      List<String> parametros = new ArrayList<>();
      addParametrosTermos(parametros, termo);
      return parametros;
    }

    /**
     * The number of clauses comes from termosPesquisaAvancada(termo), the same list
     * addParametrosTermos walks, so the clause count always equals the parameter count.
     */
    private static void appendFiltroTermos(StringBuilder where, String campo, String termo) {
      for (int i = 0; i < termosPesquisaAvancada(termo).size(); i++) {
        where.append(" AND ").append(campo).append(" LIKE ?");
      }
    }

    /**
     * Each token becomes a %token% pattern, in the same order as the clauses, so every word must
     * appear somewhere in the concatenated text.
     */
    private static void addParametrosTermos(List<String> parametros, String termo) {
      for (String parte : termosPesquisaAvancada(termo)) {
        parametros.add("%" + parte + "%");
      }
    }

    /**
     * Joins description, characteristic, manufacturer code and manufacturer with spaces and
     * upper-cases the result. A null column becomes an empty string, so a single null field does
     * not null out the whole text. Because of the spaces, a token cannot match across two fields
     * unless it contains a space, and normalized tokens never do.
     */
    private static String campoConcatenadoPesquisa() {
      return "UPPER(\n" +
        "    COALESCE(tbl_produto.grupoproduto, '') || ' ' ||\n" +
        "    COALESCE(tbl_produto.caracteristicaproduto, '') || ' ' ||\n" +
        "    COALESCE(tbl_produto.codigofabricante, '') || ' ' ||\n" +
        "    COALESCE(tbl_produto.fabricante, '')\n" +
        ")\n";
    }
    
    /**
    * Retorna IDs de produtos cujo código do fabricante é exatamente igual ao termo.
    */
    public List<Integer> buscarIdsPorCodigoFabricante(String codigo){
      List<Integer> ids = new ArrayList<>();
      // This is exact equality, with no normalization or wildcards, so case and surrounding spaces
      // must match the stored code.
      String sql = "SELECT id_produto FROM tbl_produto WHERE codigofabricante = ? AND estatistica = 1";
      try( Connection cx = new ConexaoBD().conexao_2; 
           PreparedStatement ps = cx.prepareStatement(sql);){
            
        ps.setString(1, codigo);
        try (ResultSet rs = ps.executeQuery()) {
          while (rs.next())
              ids.add(rs.getInt("id_produto"));
          }
        
      }catch(Exception e){
        System.err.println(e.getMessage());
      }
      return ids;
    }

    public List<Integer> buscarIdsPorIdProduto(int idProduto){
      List<Integer> ids = new ArrayList<>();
      // Returns a one-element list when the product exists and is active, and an empty list
      // otherwise. On error, the message is printed and an empty list is returned.
      String sql = "SELECT id_produto FROM tbl_produto WHERE id_produto = ? AND estatistica = 1";
      try( Connection cx = new ConexaoBD().conexao_2;
           PreparedStatement ps = cx.prepareStatement(sql)){

        ps.setInt(1, idProduto);
        try (ResultSet rs = ps.executeQuery()) {
          while (rs.next())
              ids.add(rs.getInt("id_produto"));
          }

      }catch(Exception e){
        System.err.println(e.getMessage());
      }
      return ids;
    }

    public List<Integer> buscarIdsPorCodigoBarra(String codigoBarra){
      List<Integer> ids = new ArrayList<>();
      // Exact match on codigobarra. Several products can share a barcode, so the list may hold
      // more than one ID.
      String sql = "SELECT id_produto FROM tbl_produto WHERE codigobarra = ? AND estatistica = 1";
      try( Connection cx = new ConexaoBD().conexao_2;
           PreparedStatement ps = cx.prepareStatement(sql)){

        ps.setString(1, codigoBarra);
        try (ResultSet rs = ps.executeQuery()) {
          while (rs.next())
              ids.add(rs.getInt("id_produto"));
          }

      }catch(Exception e){
        System.err.println(e.getMessage());
      }
      return ids;
    }
    
    /**
    * Retorna o preço do produto cujo código do fabricante é exatamente igual ao termo.
    */
    public BigDecimal buscarPrecoPorCodigoFabricante(String codigo){
      // When several active products share the code, the method returns the price from whichever
      // row the database returns first.
      String sql = "SELECT preco FROM tbl_produto WHERE codigofabricante = ? AND estatistica = 1";
      try( Connection cx = new ConexaoBD().conexao_2; 
           PreparedStatement ps = cx.prepareStatement(sql);){
            
        ps.setString(1, codigo);
        try (ResultSet rs = ps.executeQuery()) {
          // Returns null when no row matches or when the query fails, so callers cannot
          // distinguish these cases from a null price.
          if (rs.next())
              return rs.getBigDecimal("preco");
          }
        
      }catch(Exception e){
        System.err.println(e.getMessage());
      }
      return null;
    }
    
    /**
    * Retorna IDs de produtos com mesmo produto equivalente ao ID informado.
    * Busca o código equivalente em tbl_produtoequivalente pelo id_produto,
    * e depois lista todos os produtos que possuem o mesmo equivalente.
    */
    public List<Integer> buscarIdsEquivalentes(int idProduto){
      // Only the first equivalente row found for idProduto is used. The result includes idProduto
      // itself when that product is active, because its own row carries the same equivalente.
      List<Integer> ids = new ArrayList<>();
      String sqlEquiv = "SELECT equivalente FROM tbl_produtoequivalente WHERE id_produto = ?";
      String sqlProdutosEquiv =
        "SELECT tbl_produto.id_produto\n" +
        "FROM tbl_produto\n" +
        "INNER JOIN tbl_produtoequivalente\n" +
        "    ON tbl_produto.id_produto = tbl_produtoequivalente.id_produto\n" +
        "WHERE equivalente = ?\n" +
        "  AND estatistica = 1\n" +
        "ORDER BY grupoproduto\n";

      try(Connection cx = new ConexaoBD().conexao_2;
          PreparedStatement ps = cx.prepareStatement(sqlEquiv)){
        ps.setInt(1, idProduto);
        try(ResultSet rs = ps.executeQuery()){
          // A product with no tbl_produtoequivalente row gives an empty list, and the second query
          // never runs.
          if (rs.next()){
            int equivalente = rs.getInt("equivalente");
            try(PreparedStatement ps2 = cx.prepareStatement(sqlProdutosEquiv)){
              ps2.setInt(1, equivalente);
              try(ResultSet rs2 = ps2.executeQuery()){
                while(rs2.next())
                  ids.add(rs2.getInt("id_produto"));
              }
            }
          }
        }
      }catch(Exception e){
        System.err.println(e.getMessage());
      }
      return ids;
    }

    /**
    * Retorna todos os produtos ativos que compartilham o mesmo equivalente
    * (tbl_produtoequivalente) do ID informado, ordenados pela descrição.
    */
    public ListaItemPesquisado buscarGrade(int idProduto) throws SQLException {
      // The self-join collects every product that shares any equivalente with idProduto, not just
      // the first one. The base product is included when it is active. A product with no
      // equivalente row yields an empty list.
      String where =
        "WHERE tbl_produto.id_produto IN (\n" +
        "    SELECT produto_grade.id_produto\n" +
        "    FROM tbl_produtoequivalente produto_base\n" +
        "    INNER JOIN tbl_produtoequivalente produto_grade\n" +
        "        ON produto_grade.equivalente = produto_base.equivalente\n" +
        "    WHERE produto_base.id_produto = ?\n" +
        ")\n" +
        "  AND tbl_produto.estatistica = 1\n" +
        "ORDER BY tbl_produto.grupoproduto\n";
      // The ORDER BY is part of the fragment, because retornaListaItem appends the fragment
      // verbatim after the joins.
      return retornaListaItem(where, List.of(idProduto));
    }
}
