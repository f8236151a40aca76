/*
 * Runs an endless synchronisation loop between a local database, reached through ConexaoBD, and a
 * shared group database, reached through conexaoWelviVio, for tax groups, categories and products.
 * The input flag picks the direction: true pulls rows that other members of the group changed into
 * the local tables, and false pushes locally changed rows into the shared tables tagged with this
 * system's key. The constructor calls iniciar, which loads the group id and the stored watermark
 * from tbl_multlojas, reads the server clock, then repeats grupoTributario, segmento, produtos and
 * atualizar on fresh connections. ultimaSincronizacao is the lower bound of every change query and
 * horaAtual is the stamp written onto rows; atualizar advances both after a full pass.
 */
package welvivio.multloja;

import conexao.ConexaoBD;
import conexao.conexaoWelviVio;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;

import welvivio.WelvivioContext;

public class Welvivio{

    /**
     * This installation's key, copied from WelvivioContext; pull queries exclude rows whose chave
     * equals it, and push statements write it into chave so other members can tell who authored a
     * row.
     */
    private String idSistema;
    /**
     * Lower bound of every change query, compared with strict greater-than; starts at 2000-01-01
     * UTC so a first run with no stored watermark selects practically every row.
     */
    private Date ultimaSincronizacao;
    /**
     * Group id read from the active tbl_multlojas row; every shared-table query and write is
     * scoped by it, so rows of other groups are never read or touched.
     */
    private int idGrupoMultLojas;
    /**
     * Shared pattern used both to parse the initial watermark and to render Date values into SQL
     * string literals; the trailing Z writes a numeric zone offset such as +0000 or -0300.
     */
    private SimpleDateFormat formato;
    /**
     * Server time taken from now(); it is bound as datahora on rows written in a pass and becomes
     * the next watermark in atualizar, so stamps and bounds both come from the database clock
     * rather than the JVM clock.
     */
    private Date horaAtual;
    /**
     * Direction of the sync: true means shared group tables to local tables, false means local
     * tables to shared group tables.
     */
    private boolean input;
    
    /**
     * The flag must be stored before iniciar runs because iniciar reads it; since iniciar loops
     * without end, the constructor does not return while synchronisation keeps running.
     */
    public Welvivio(boolean input){
        this.input = input;
        iniciar();
    }
    
  /**
   * Sets up state and runs the loop; every path that reaches the end returns false, and the
   * constructor ignores the value.
   */
  private boolean iniciar(){
      try{
     // With the Z suffix, formatted literals carry the JVM default offset, for example 2000-01-01
     // 00:00:00.000 +0000.
     formato = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS Z");  
        
      // Fallback watermark kept when the stored column for the chosen direction is null.
      ultimaSincronizacao = formato.parse("2000-01-01 00:00:00.000 +0000");
        
        idSistema = WelvivioContext.idSistema;
    
        conexaoWelviVio cxExterno = new conexaoWelviVio();
        // Only an active row for this system key starts the sync; if none matches, the if body is
        // skipped, no loop runs and iniciar returns false.
        cxExterno.codSQL("select * from tbl_multlojas  where chavesistema = '"+idSistema+"'  and status = true");
        if(cxExterno.rs.next()){
            
            // Read before the watermark so every later query can be scoped to the group.
            idGrupoMultLojas = cxExterno.rs.getInt("id_grupo");
          
            // Each direction keeps its own watermark column: pulling uses atualizacao2 and pushing
            // uses atualizacao, so advancing one never hides changes from the other.
            if(input == true){               
            //If que pega a data de atualização do sistema, e verifica se ela é nulo   
            
            if(cxExterno.rs.getTimestamp("atualizacao2") != null){
             // Reading the value only when it is not null keeps the 2000-01-01 default for a
             // system that has never synchronised in this direction.
             ultimaSincronizacao =  cxExterno.rs.getTimestamp("atualizacao2");
            
             
             
               }
            }
            
             else{
            
              if(cxExterno.rs.getTimestamp("atualizacao") != null){
                   ultimaSincronizacao = cxExterno.rs.getTimestamp("atualizacao");
                     
              }
             }
            
            // The first stamp is taken before any pass, so rows written in pass one already carry
            // a database time.
            cxExterno.codSQL("select now()");
            if(cxExterno.rs.next()){
            horaAtual = cxExterno.rs.getTimestamp("now");
            }    
            // This connection only served setup; each pass below opens and closes its own pair.
            cxExterno.closeConexao();
            
            // Short pause before the first pass.
            Thread.sleep(1000);
            
            // New connections are created on every pass, and the shared one is reassigned to the
            // same variable, so methods always get the current pair.
            while(true){
            cxExterno = new conexaoWelviVio();
            ConexaoBD cxInterno = new ConexaoBD();
            
           
     
                // Tax groups and categories are written before products that carry id_categoria,
                // and atualizar runs last, so the watermark advances only after all three steps
                // succeed; any exception skips atualizar and the next pass reuses the same bound.
                try{
               
                grupoTributario(cxExterno, cxInterno);
                segmento(cxExterno, cxInterno);
                produtos(cxExterno, cxInterno);                
                atualizar(cxExterno);        
               
              }catch(Exception e){
              // A failed pass is only printed; the connections are still closed below and the loop
              // goes on to the next pass.
              System.err.println(e);
              }
            
         
            
       
            // Both connections are closed at the end of every pass, whether or not the steps above
            // threw.
            cxExterno.closeConexao();
            cxInterno.closeConexao();
            
            }
          
     }
      }catch(Exception e){
      // Reached only by failures outside the inner try, such as setup queries, opening or closing
      // connections, or an interrupted sleep; after it the loop is over and the method returns
      // false.
      System.err.println(e);
      }
    
      return false;
  }
    
 
    /**
     * Mirrors categories by id: on pull, shared tbl_multcategoria rows become local tbl_categoria
     * rows, and on push, local rows go to tbl_multcategoria. Each source row is looked up on the
     * target side by id and either updated or inserted with that same id, so ids stay equal in
     * both databases.
     */
    private void segmento(conexaoWelviVio cxExterno, ConexaoBD cxInterno) throws SQLException{
        if(input == true){
            // The chave filter keeps a pull from fetching back rows this same system pushed, and
            // the id_grupo filter limits the rows to this group.
            cxExterno.codSQL("SELECT * FROM tbl_multcategoria where datahora > '"+formato.format(ultimaSincronizacao)+"' and id_grupo = "+idGrupoMultLojas+" and chave<>'"+idSistema+"'");
      
            while(cxExterno.rs.next()){
               
               // The outer result set of the shared connection stays open while the local
               // connection runs this lookup, which is why the two sides use separate connections.
               cxInterno.codSQL("select * from tbl_categoria where id_categoria = "+cxExterno.rs.getString("id_categoria"));
               if(cxInterno.rs.next()){
                 
                   // The id is concatenated into the statement text, and only the three data
                   // columns are bound as parameters.
                   PreparedStatement psq = cxInterno.conexao_2.prepareStatement("update tbl_categoria set categoria = ?, datahora = ?, status = ? where id_categoria = "+cxExterno.rs.getInt("id_categoria"));
                   psq.setString(1, cxExterno.rs.getString("categoria"));
                   // The row is stamped with horaAtual instead of the source datahora; atualizar
                   // later installs that same value as the watermark, and because the filter is
                   // strictly greater-than, a query using that bound does not select the row
                   // again.
                   psq.setTimestamp(2,new Timestamp(horaAtual.getTime()));
                   psq.setInt(3, cxExterno.rs.getInt("status"));
                   psq.execute();
                  
               }else{
                   
                   // Insert keeps the shared id so later pulls find this row by id and take the
                   // update path.
                   PreparedStatement psq = cxInterno.conexao_2.prepareStatement("insert into tbl_categoria (id_categoria, categoria, datahora, status) values (?, ?, ?, ?)");
                   psq.setInt(1, cxExterno.rs.getInt("id_categoria"));
                   psq.setString(2, cxExterno.rs.getString("categoria"));
                   psq.setTimestamp(3,new Timestamp(horaAtual.getTime()));
                   psq.setInt(4, cxExterno.rs.getInt("status"));
                          
                 
                   psq.execute();
                    
               }
                
            }
            
            
           
            
        }else{
           // Push selects local categories changed after the watermark or never stamped; isnull is
           // the PostgreSQL postfix test for null.
           cxInterno.codSQL("SELECT * FROM tbl_categoria where datahora > '"+formato.format(ultimaSincronizacao)+"' or datahora isnull");
      
            while(cxInterno.rs.next()){
            
               // Match on both group and id, since the same category id can exist in other groups.
               cxExterno.codSQL("select * from tbl_multcategoria where id_grupo = "+idGrupoMultLojas+" and id_categoria = "+cxInterno.rs.getInt("id_categoria"));
               
               if(cxExterno.rs.next()){
                  
                  // Besides the data, chave is rewritten to this system's key, so this row is now
                  // excluded from this system's own pulls and picked up by the other members.
                  PreparedStatement psq = cxExterno.conexao.prepareStatement("update tbl_multcategoria set   categoria = ? , datahora = ?, status = ?, chave = ? where id_grupo = "+idGrupoMultLojas+"" +
                   " and id_categoria = "+cxInterno.rs.getInt("id_categoria"));
                   psq.setString(1, cxInterno.rs.getString("categoria"));
                   psq.setTimestamp(2,new Timestamp(horaAtual.getTime()));
                   psq.setInt(3, cxInterno.rs.getInt("status"));
                   psq.setString(4,idSistema);
                 
                     
                   psq.execute();
                  
               }else{
                   
                   // New shared rows carry the group id and this system's key; column order here
                   // decides the bind indexes below.
                   PreparedStatement psq = cxExterno.conexao.prepareStatement("insert into tbl_multcategoria (id_categoria, categoria, datahora, id_grupo, status, chave) values (?, ?, ?, ?, ?, ?)");
                   psq.setInt(1, cxInterno.rs.getInt("id_categoria"));
                   psq.setString(2, cxInterno.rs.getString("categoria"));
                   psq.setTimestamp(3,new Timestamp(horaAtual.getTime()));
                   psq.setInt(4, idGrupoMultLojas);
                   psq.setInt(5, cxInterno.rs.getInt("status"));
                   psq.setString(6,idSistema);
                 
              
                   psq.execute();
               
                   
               }
            }
            
            
        }
        

            
        
   
     
    
    }
    
    
    /**
     * Closes a pass: the watermark becomes the horaAtual that was stamped on this pass's rows,
     * that value is saved in the direction's column, and the server time returned by the update
     * becomes the stamp for the next pass. Example: pass stamps rows 10:00:00, watermark becomes
     * 10:00:00, update returns 10:00:05 as the new horaAtual, and the next pass queries rows newer
     * than 10:00:00.
     */
    private void atualizar(conexaoWelviVio cxExterno) throws SQLException, InterruptedException{
         if(input == true){
             
             // Updated in memory before the write, so the next pass uses the new bound even if the
             // stored column lags.
             ultimaSincronizacao = horaAtual;
             
            // RETURNING now() makes this single round trip both save the watermark and fetch the
            // next stamp; the saved column is the one iniciar reads for input true.
            cxExterno.codSQL("update tbl_multlojas set atualizacao2 ='"
                    +formato.format(horaAtual)
                    +"'  where chavesistema = '"+idSistema+"' RETURNING now()");
            // If no tbl_multlojas row matches, there is no returned row and horaAtual keeps its
            // previous value, so the next pass stamps with the same time again.
            if(cxExterno.rs.next()){
            horaAtual = cxExterno.rs.getTimestamp("now");
            }
            // Pause between passes; in pull mode it is two seconds.
            Thread.sleep(2000);
           
            
         }else{
             
             // Same sequence as the pull branch but saving atualizacao, the column iniciar reads
             // when input is false.
             ultimaSincronizacao = horaAtual;
             
              cxExterno.codSQL("update tbl_multlojas set atualizacao ='"
                    +formato.format(horaAtual)
                    +"'  where chavesistema = '"+idSistema+"' RETURNING now()");
            if(cxExterno.rs.next()){
            horaAtual = cxExterno.rs.getTimestamp("now");
            } 
            // Pause between passes; in push mode it is one second.
            Thread.sleep(1000);
         }
    }
    
    /**
     * Mirrors tax groups by id_gptributario with the same find-then-update-or-insert pattern as
     * segmento: pull copies group-scoped shared rows from other systems into tbl_gptributario, and
     * push copies local rows changed since the watermark into tbl_multgptributario.
     */
    private void grupoTributario(conexaoWelviVio cxExterno, ConexaoBD cxInterno) throws SQLException{
        if(input == true ){
                 // The explicit column list must contain every name read by getString,
                 // getBigDecimal and getInt below, or the row read fails and the pass is
                 // abandoned.
                 cxExterno.codSQL("SELECT id_gptributario,grupoicms, icmsaliq, icmsaliqcred, icmsaliqinter, icmsaliqst, icmsmvast,icmsmodbc, icmsmodbcst, "
                   + "icmsredbc, icmsredbcst, icmstaxaredbc, grupoipi,ipialiq, grupopis, pisaliq, pisaliqreais, grupocofins, cofinsaliq, cofinsaliqreais, obs, "
                   + "ipialiqreais, datahora FROM tbl_multgptributario where datahora > '"+formato.format(ultimaSincronizacao)
                   +"' and id_grupo = "+idGrupoMultLojas+" and chave<>'"+idSistema+"'");
        
           
                 // The shared result set drives the loop while the local connection does lookups
                 // and writes.
                 while(cxExterno.rs.next()){
                     cxInterno.codSQL("select * from tbl_gptributario where id_gptributario = "+cxExterno.rs.getString("id_gptributario"));
                     if(cxInterno.rs.next()){
                         // Parameters 1 to 21 are the tax fields in the order listed, and 22 is
                         // the stamp; the id goes into the where clause as text.
                         PreparedStatement psq = cxInterno.conexao_2.prepareStatement("update tbl_gptributario set grupoicms = ?, "
                      + "icmsaliq = ?, icmsaliqcred = ?, icmsaliqinter = ?, icmsaliqst = ?, icmsmvast = ?,icmsmodbc = ?, icmsmodbcst = ?, icmsredbc = ?, icmsredbcst = ?,"
                      + " icmstaxaredbc = ?, grupoipi = ?,ipialiq = ?, grupopis = ?, pisaliq = ?, pisaliqreais = ?, grupocofins = ?, cofinsaliq = ?, cofinsaliqreais = ?, obs = ?, "
                      + "ipialiqreais = ?, datahora = ? where id_gptributario = "+cxExterno.rs.getInt("id_gptributario"));
                       psq.setString(1, cxExterno.rs.getString("grupoicms"));
                       psq.setBigDecimal(2, cxExterno.rs.getBigDecimal("icmsaliq"));
                       psq.setBigDecimal(3, cxExterno.rs.getBigDecimal("icmsaliqcred"));
                       psq.setBigDecimal(4, cxExterno.rs.getBigDecimal("icmsaliqinter"));
                       psq.setBigDecimal(5, cxExterno.rs.getBigDecimal("icmsaliqst"));
                       psq.setBigDecimal(6, cxExterno.rs.getBigDecimal("icmsmvast"));
                       psq.setInt(7, cxExterno.rs.getInt("icmsmodbc"));
                       psq.setInt(8, cxExterno.rs.getInt("icmsmodbcst"));
                       psq.setBigDecimal(9, cxExterno.rs.getBigDecimal("icmsredbc"));
                       psq.setBigDecimal(10, cxExterno.rs.getBigDecimal("icmsredbcst"));
                       psq.setBigDecimal(11, cxExterno.rs.getBigDecimal("icmstaxaredbc"));
                       psq.setString(12, cxExterno.rs.getString("grupoipi"));
                       psq.setBigDecimal(13, cxExterno.rs.getBigDecimal("ipialiq"));
                       psq.setString(14, cxExterno.rs.getString("grupopis"));
                       psq.setBigDecimal(15, cxExterno.rs.getBigDecimal("pisaliq"));
                       psq.setBigDecimal(16, cxExterno.rs.getBigDecimal("pisaliqreais"));
                       psq.setString(17, cxExterno.rs.getString("grupocofins"));
                       psq.setBigDecimal(18, cxExterno.rs.getBigDecimal("cofinsaliq"));
                       psq.setInt(19, cxExterno.rs.getInt("cofinsaliqreais"));
                       psq.setString(20, cxExterno.rs.getString("obs"));
                       psq.setBigDecimal(21, cxExterno.rs.getBigDecimal("ipialiqreais"));
                       // Stamped with horaAtual like the categories, so the row ends up at the
                       // watermark that atualizar sets.
                       psq.setTimestamp(22,new Timestamp(horaAtual.getTime()));
        
                        psq.execute();
        
                }else{
                        // The id is the last column, parameter 23, so the 22 positions shared with
                        // the update path keep the same numbering.
                        PreparedStatement psq = cxInterno.conexao_2.prepareStatement("insert into tbl_gptributario (grupoicms, "
                      + "icmsaliq, icmsaliqcred, icmsaliqinter, icmsaliqst, icmsmvast,icmsmodbc, icmsmodbcst, icmsredbc, icmsredbcst,"
                      + " icmstaxaredbc, grupoipi,ipialiq, grupopis, pisaliq, pisaliqreais, grupocofins, cofinsaliq, cofinsaliqreais, obs, "
                      + "ipialiqreais, datahora, id_gptributario) values (?, ?, ?, ?, ?,?, ?, ?, ?, ?, "
                      + "?, ?,  ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
                        psq.setString(1, cxExterno.rs.getString("grupoicms"));
                        psq.setBigDecimal(2, cxExterno.rs.getBigDecimal("icmsaliq"));
                        psq.setBigDecimal(3, cxExterno.rs.getBigDecimal("icmsaliqcred"));
                        psq.setBigDecimal(4, cxExterno.rs.getBigDecimal("icmsaliqinter"));
                        psq.setBigDecimal(5, cxExterno.rs.getBigDecimal("icmsaliqst"));
                        psq.setBigDecimal(6, cxExterno.rs.getBigDecimal("icmsmvast"));
                        psq.setInt(7, cxExterno.rs.getInt("icmsmodbc"));
                        psq.setInt(8, cxExterno.rs.getInt("icmsmodbcst"));
                        psq.setBigDecimal(9, cxExterno.rs.getBigDecimal("icmsredbc"));
                        psq.setBigDecimal(10, cxExterno.rs.getBigDecimal("icmsredbcst"));
                        psq.setBigDecimal(11, cxExterno.rs.getBigDecimal("icmstaxaredbc"));
                        psq.setString(12, cxExterno.rs.getString("grupoipi"));
                        psq.setBigDecimal(13, cxExterno.rs.getBigDecimal("ipialiq"));
                        psq.setString(14, cxExterno.rs.getString("grupopis"));
                        psq.setBigDecimal(15, cxExterno.rs.getBigDecimal("pisaliq"));
                        psq.setBigDecimal(16, cxExterno.rs.getBigDecimal("pisaliqreais"));
                        psq.setString(17, cxExterno.rs.getString("grupocofins"));
                        psq.setBigDecimal(18, cxExterno.rs.getBigDecimal("cofinsaliq"));
                        psq.setInt(19, cxExterno.rs.getInt("cofinsaliqreais"));
                        psq.setString(20, cxExterno.rs.getString("obs"));
                        psq.setBigDecimal(21, cxExterno.rs.getBigDecimal("ipialiqreais"));
                        psq.setTimestamp(22,new Timestamp(horaAtual.getTime()));
                        // Using the shared id instead of letting the local table assign one keeps
                        // both sides joined by id_gptributario.
                        psq.setInt(23, cxExterno.rs.getInt("id_gptributario"));
                        
  
                        psq.execute();
                    }
                }
    }else{
                
         // Unlike segmento, this push has no datahora isnull clause, so local rows whose datahora
         // is null are not selected here.
         cxInterno.codSQL("SELECT id_gptributario, grupoicms, icmsaliq, icmsaliqcred, icmsaliqinter, icmsaliqst, icmsmvast,icmsmodbc, icmsmodbcst, "
                   + "icmsredbc, icmsredbcst, icmstaxaredbc, grupoipi,ipialiq, grupopis, pisaliq, pisaliqreais, grupocofins, cofinsaliq, cofinsaliqreais, obs, "
                   + "ipialiqreais, datahora FROM tbl_gptributario where datahora > '"+formato.format(ultimaSincronizacao)+"'");
                 while(cxInterno.rs.next()){

                     
                     // Lookup on group and id, so the same id in another group is treated as
                     // absent and leads to an insert.
                     cxExterno.codSQL("select * from tbl_multgptributario where id_grupo = "+idGrupoMultLojas+" and id_gptributario = "+cxInterno.rs.getInt("id_gptributario"));
                     if(cxExterno.rs.next()){
                        // The update rewrites id_grupo with the value already in the where clause,
                        // and chave with this system's key.
                        PreparedStatement psq = cxExterno.conexao.prepareStatement("update tbl_multgptributario set grupoicms = ?, "
                      + "icmsaliq = ?, icmsaliqcred = ?, icmsaliqinter = ?, icmsaliqst = ?, icmsmvast = ?,icmsmodbc = ?, icmsmodbcst = ?, icmsredbc = ?, icmsredbcst = ?,"
                      + " icmstaxaredbc = ?, grupoipi = ?,ipialiq = ?, grupopis = ?, pisaliq = ?, pisaliqreais = ?, grupocofins = ?, cofinsaliq = ?, cofinsaliqreais = ?, obs = ?, "
                      + "ipialiqreais = ?, datahora = ?, id_grupo = ?, chave = ? where id_grupo = "+idGrupoMultLojas+" and id_gptributario = "+cxInterno.rs.getInt("id_gptributario"));
                       psq.setString(1, cxInterno.rs.getString("grupoicms"));
                       psq.setBigDecimal(2, cxInterno.rs.getBigDecimal("icmsaliq"));
                       psq.setBigDecimal(3, cxInterno.rs.getBigDecimal("icmsaliqcred"));
                       psq.setBigDecimal(4, cxInterno.rs.getBigDecimal("icmsaliqinter"));
                       psq.setBigDecimal(5, cxInterno.rs.getBigDecimal("icmsaliqst"));
                       psq.setBigDecimal(6, cxInterno.rs.getBigDecimal("icmsmvast"));
                       psq.setInt(7, cxInterno.rs.getInt("icmsmodbc"));
                       psq.setInt(8, cxInterno.rs.getInt("icmsmodbcst"));
                       psq.setBigDecimal(9, cxInterno.rs.getBigDecimal("icmsredbc"));
                       psq.setBigDecimal(10, cxInterno.rs.getBigDecimal("icmsredbcst"));
                       psq.setBigDecimal(11, cxInterno.rs.getBigDecimal("icmstaxaredbc"));
                       psq.setString(12, cxInterno.rs.getString("grupoipi"));
                       psq.setBigDecimal(13, cxInterno.rs.getBigDecimal("ipialiq"));
                       psq.setString(14, cxInterno.rs.getString("grupopis"));
                       psq.setBigDecimal(15, cxInterno.rs.getBigDecimal("pisaliq"));
                       psq.setBigDecimal(16, cxInterno.rs.getBigDecimal("pisaliqreais"));
                       psq.setString(17, cxInterno.rs.getString("grupocofins"));
                       psq.setBigDecimal(18, cxInterno.rs.getBigDecimal("cofinsaliq"));
                       psq.setInt(19, cxInterno.rs.getInt("cofinsaliqreais"));
                       psq.setString(20, cxInterno.rs.getString("obs"));
                       psq.setBigDecimal(21, cxInterno.rs.getBigDecimal("ipialiqreais"));
                       // Parameters 22 to 24 are stamp, group and key; they must stay in the order
                       // of the set clause.
                       psq.setTimestamp(22,new Timestamp(horaAtual.getTime()));
                       psq.setInt(23, idGrupoMultLojas);
                       psq.setString(24, idSistema);
        
                        psq.execute();
        
                }else{
                        // Twenty-five parameters: 1 to 21 tax fields, 22 stamp, 23 group, 24 id,
                        // 25 key.
                        PreparedStatement psq = cxExterno.conexao.prepareStatement("insert into tbl_multgptributario (grupoicms, "
                      + "icmsaliq, icmsaliqcred, icmsaliqinter, icmsaliqst, icmsmvast,icmsmodbc, icmsmodbcst, icmsredbc, icmsredbcst,"
                      + " icmstaxaredbc, grupoipi,ipialiq, grupopis, pisaliq, pisaliqreais, grupocofins, cofinsaliq, cofinsaliqreais, obs, "
                      + "ipialiqreais, datahora, id_grupo, id_gptributario, chave) values (?, ?, ?, ?, ?,?, ?, ?, ?, ?, "
                      + "?, ?,  ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
                        psq.setString(1, cxInterno.rs.getString("grupoicms"));
                        psq.setBigDecimal(2, cxInterno.rs.getBigDecimal("icmsaliq"));
                        psq.setBigDecimal(3, cxInterno.rs.getBigDecimal("icmsaliqcred"));
                        psq.setBigDecimal(4, cxInterno.rs.getBigDecimal("icmsaliqinter"));
                        psq.setBigDecimal(5, cxInterno.rs.getBigDecimal("icmsaliqst"));
                        psq.setBigDecimal(6, cxInterno.rs.getBigDecimal("icmsmvast"));
                        psq.setInt(7, cxInterno.rs.getInt("icmsmodbc"));
                        psq.setInt(8, cxInterno.rs.getInt("icmsmodbcst"));
                        psq.setBigDecimal(9, cxInterno.rs.getBigDecimal("icmsredbc"));
                        psq.setBigDecimal(10, cxInterno.rs.getBigDecimal("icmsredbcst"));
                        psq.setBigDecimal(11, cxInterno.rs.getBigDecimal("icmstaxaredbc"));
                        psq.setString(12, cxInterno.rs.getString("grupoipi"));
                        psq.setBigDecimal(13, cxInterno.rs.getBigDecimal("ipialiq"));
                        psq.setString(14, cxInterno.rs.getString("grupopis"));
                        psq.setBigDecimal(15, cxInterno.rs.getBigDecimal("pisaliq"));
                        psq.setBigDecimal(16, cxInterno.rs.getBigDecimal("pisaliqreais"));
                        psq.setString(17, cxInterno.rs.getString("grupocofins"));
                        psq.setBigDecimal(18, cxInterno.rs.getBigDecimal("cofinsaliq"));
                        psq.setInt(19, cxInterno.rs.getInt("cofinsaliqreais"));
                        psq.setString(20, cxInterno.rs.getString("obs"));
                        psq.setBigDecimal(21, cxInterno.rs.getBigDecimal("ipialiqreais"));
                        psq.setTimestamp(22,new Timestamp(horaAtual.getTime()));
                        psq.setInt(23, idGrupoMultLojas);
                        psq.setInt(24, cxInterno.rs.getInt("id_gptributario"));
                        psq.setString(25, idSistema);
                         
                      
                       
                        psq.execute();
                     }
                    
                 }
             }
    }
    
    /**
     * Mirrors products. Pull reads shared tbl_prodmultlojas rows changed after the watermark and
     * writes them locally, matching by id first and by barcode second, within the limits of the
     * WelvivioAtivo flags. Push sends local tbl_produto rows to the group with the same
     * id-then-barcode matching. Every product statement passes through definirRegraLorlanex, which
     * can reject a row and stop the pass.
     */
    private void produtos(conexaoWelviVio cxExterno, ConexaoBD cxInterno) throws SQLException{
        if(input == true){
            // Optional localizacao fragments stay empty when the flag is off, so one statement
            // text serves both cases; the placeholder count and the bind index must follow the
            // same flag, or binding fails.
            String sqlSetLocalizacao = "";
            String sqlColunaLocalizacao = "";
            String sqlValorLocalizacao = "";
               if(WelvivioAtivo.atualizarLocalizacaoNaMaquina == true){
                   sqlSetLocalizacao =", localizacao = ?";
                   sqlColunaLocalizacao =", localizacao";
                   sqlValorLocalizacao =", ?";
               }
            // Products are filtered on atualizacao rather than datahora, and rows authored by this
            // system are excluded by chave.
            cxExterno.codSQL("select localizacao, id_produto, id_fornecedor ,id_categoria, caracteristicaproduto, codigofabricante, codigobarra, preco, aplicacao,"
                    +"estatistica, ncm, ucom, cfop, origem, cest, grupotributario,  estmin, estmax, comissao, margem, datahora, atualizacao, lote, grupoproduto, fabricante, imagembyte, "
                    + "precoatacado, quantatacado, balanca, tiposngpc, classesngpc, tipo_receituario_lorlanex, validade_receita_lorlanex_dias, revisao_regra_lorlanex_pendente from tbl_prodmultlojas "
                    + "where atualizacao > '"
                    +formato.format(ultimaSincronizacao)
                    +"' and id_grupomultlojas = "+idGrupoMultLojas+" and chave <>'"+idSistema+"'");
       
            while(cxExterno.rs.next()){
                // First match attempt is by product id.
                cxInterno.codSQL("select * from tbl_produto where id_produto = "+cxExterno.rs.getString("id_produto"));
                   if(cxInterno.rs.next()){
                       // With the flag off, an existing local product is left untouched, and no
                       // barcode match is tried for it either.
                       if(WelvivioAtivo.atualizarProdutoNaMaquina == true){
                       
                       // Another local product may already hold the incoming barcode; that holder
                       // is renamed to DUPLIC plus a random number from 0 to 9999 before the
                       // target takes the barcode. Example: incoming product 5 with barcode 789
                       // while product 9 holds 789, so product 9 becomes something like
                       // DUPLIC4321.
                       PreparedStatement psDuplicado = cxInterno.conexao_2.prepareStatement("select * from tbl_produto where codigobarra = ? and id_produto <> "+cxExterno.rs.getString("id_produto"));
                       psDuplicado.setString(1, cxExterno.rs.getString("codigobarra"));
                       ResultSet rsDuplicado = psDuplicado.executeQuery();
                       if(rsDuplicado.next()){
                           // The rename matches every row with that barcode, including the target
                           // itself if it already has it; the update below then writes the
                           // incoming barcode back onto the target.
                           PreparedStatement psDuplic = cxInterno.conexao_2.prepareStatement("update tbl_produto set codigobarra = ? where codigobarra = ?");
                           psDuplic.setString(1, "DUPLIC"+new Random().nextInt(10000));
                           psDuplic.setString(2, cxExterno.rs.getString("codigobarra"));
                           psDuplic.execute();
                       }
                       PreparedStatement psq = cxInterno.conexao_2.prepareStatement("update tbl_produto set caracteristicaproduto = ?, codigofabricante= ?,"
                               + " preco = ?, aplicacao = ?, estatistica = ?, ncm = ? , ucom = ?, cfop = ?, origem = ?, cest = ?, grupotributario = ?, "
                               + " estmin = ?, estmax = ?, comissao= ?, margem = ?, datahora = ?, atualizacao = ? "
                               + ", lote = ?, grupoproduto = ?, fabricante = ?, imagembyte = ?, precoatacado = ?, quantatacado = ?, balanca = ?, tiposngpc = ?, classesngpc = ?, tipo_receituario_lorlanex = ?, validade_receita_lorlanex_dias = ?, revisao_regra_lorlanex_pendente = ?,"
                               + " id_categoria = ?, id_fornecedor =?, id_produto = ?, codigobarra = ? "+sqlSetLocalizacao+" where id_produto = "+cxExterno.rs.getString("id_produto"));
                       psq.setString(1, cxExterno.rs.getString("caracteristicaproduto"));
                       psq.setString(2, cxExterno.rs.getString("codigofabricante"));
                       psq.setBigDecimal(3, cxExterno.rs.getBigDecimal("preco"));
                       psq.setString(4, cxExterno.rs.getString("aplicacao"));
                       psq.setInt(5, cxExterno.rs.getInt("estatistica"));
                       psq.setString(6, cxExterno.rs.getString("ncm"));
                       psq.setString(7, cxExterno.rs.getString("ucom"));
                       psq.setString(8, cxExterno.rs.getString("cfop"));
                       psq.setInt(9, cxExterno.rs.getInt("origem"));
                       psq.setString(10, cxExterno.rs.getString("cest"));
                       // The tax group column is written as the constant 1 in every product
                       // statement rather than copied from the source row.
                       psq.setInt(11, 1);
                       psq.setBigDecimal(12, cxExterno.rs.getBigDecimal("estmin"));
                       psq.setBigDecimal(13, cxExterno.rs.getBigDecimal("estmax"));
                       psq.setBigDecimal(14, cxExterno.rs.getBigDecimal("comissao"));
                       psq.setBigDecimal(15, cxExterno.rs.getBigDecimal("margem"));
                       psq.setTimestamp(16, cxExterno.rs.getTimestamp("datahora"));
                       psq.setTimestamp(17, cxExterno.rs.getTimestamp("atualizacao"));
                       psq.setInt(18, cxExterno.rs.getInt("lote"));
                       psq.setString(19, cxExterno.rs.getString("grupoproduto"));
                       psq.setString(20, cxExterno.rs.getString("fabricante"));
                       psq.setBytes(21, cxExterno.rs.getBytes("imagembyte"));
                       psq.setBigDecimal(22, cxExterno.rs.getBigDecimal("precoatacado"));
                       psq.setBigDecimal(23, cxExterno.rs.getBigDecimal("quantatacado"));
                       psq.setInt(24, cxExterno.rs.getInt("balanca"));
                       psq.setInt(25, cxExterno.rs.getInt("tiposngpc"));
                       psq.setInt(26, cxExterno.rs.getInt("classesngpc"));
                       // The helper binds positions 27 to 29 and returns 30, so categoria goes to
                       // 30, fornecedor to 31, id to 32, barcode to 33 and, when enabled,
                       // localizacao to 34.
                       int indice = definirRegraLorlanex(psq, 27, cxExterno.rs);
                       psq.setInt(indice++, cxExterno.rs.getInt("id_categoria"));
                       psq.setInt(indice++, cxExterno.rs.getInt("id_fornecedor"));
                       psq.setInt(indice++, cxExterno.rs.getInt("id_produto"));
                       psq.setString(indice++, cxExterno.rs.getString("codigobarra"));

                       // Uses the index left after the barcode, which matches the optional
                       // placeholder at the end of the set clause.
                       if(WelvivioAtivo.atualizarLocalizacaoNaMaquina == true){
                         psq.setString(indice, cxExterno.rs.getString("localizacao")); 
                       }

                       psq.execute();
                       }

                   }else{
                   // No local row has this id, so a row with the same barcode is treated as the
                   // same product.
                   PreparedStatement psCodigo = cxInterno.conexao_2.prepareStatement("select * from tbl_produto where codigobarra = ?");
                   psCodigo.setString(1, cxExterno.rs.getString("codigobarra"));
                   ResultSet rsCodigo = psCodigo.executeQuery();
                       if(rsCodigo.next()){
                           if(WelvivioAtivo.atualizarProdutoNaMaquina == true){
                                
                                // Updating by barcode also overwrites id_produto with the shared
                                // id, so later passes find the product by id.
                                PreparedStatement psq = cxInterno.conexao_2.prepareStatement("update tbl_produto set caracteristicaproduto = ?, codigofabricante= ?,"
                               + " preco = ?, aplicacao = ?, estatistica = ?, ncm = ?, ucom = ?, cfop = ?, origem = ?, cest = ?, grupotributario = ?,"
                               + " estmin = ?, estmax = ?, comissao = ?, margem = ?, datahora = ?, atualizacao = ? "
                               + ", lote = ?, grupoproduto = ?, fabricante = ?, imagembyte = ?, precoatacado = ?, quantatacado = ?, balanca = ?, tiposngpc = ?, classesngpc = ?, tipo_receituario_lorlanex = ?, validade_receita_lorlanex_dias = ?, revisao_regra_lorlanex_pendente = ?,"
                               + " id_categoria = ?, id_fornecedor =?, id_produto = ? "+sqlSetLocalizacao+" where codigobarra = ?");
                       psq.setString(1, cxExterno.rs.getString("caracteristicaproduto"));
                       psq.setString(2, cxExterno.rs.getString("codigofabricante"));
                       psq.setBigDecimal(3, cxExterno.rs.getBigDecimal("preco"));
                       psq.setString(4, cxExterno.rs.getString("aplicacao"));
                       psq.setInt(5, cxExterno.rs.getInt("estatistica"));
                       psq.setString(6, cxExterno.rs.getString("ncm"));
                       psq.setString(7, cxExterno.rs.getString("ucom"));
                       psq.setString(8, cxExterno.rs.getString("cfop"));
                       psq.setInt(9, cxExterno.rs.getInt("origem"));
                       psq.setString(10, cxExterno.rs.getString("cest"));
                       psq.setInt(11, 1);
                       psq.setBigDecimal(12, cxExterno.rs.getBigDecimal("estmin"));
                       psq.setBigDecimal(13, cxExterno.rs.getBigDecimal("estmax"));
                       psq.setBigDecimal(14, cxExterno.rs.getBigDecimal("comissao"));
                       psq.setBigDecimal(15, cxExterno.rs.getBigDecimal("margem"));
                       psq.setTimestamp(16, cxExterno.rs.getTimestamp("datahora"));
                       psq.setTimestamp(17, cxExterno.rs.getTimestamp("atualizacao"));
                       psq.setInt(18, cxExterno.rs.getInt("lote"));
                       psq.setString(19, cxExterno.rs.getString("grupoproduto"));
                       psq.setString(20, cxExterno.rs.getString("fabricante"));
                       psq.setBytes(21, cxExterno.rs.getBytes("imagembyte"));
                       psq.setBigDecimal(22, cxExterno.rs.getBigDecimal("precoatacado"));
                       psq.setBigDecimal(23, cxExterno.rs.getBigDecimal("quantatacado"));
                       psq.setInt(24, cxExterno.rs.getInt("balanca"));
                       psq.setInt(25, cxExterno.rs.getInt("tiposngpc"));
                       psq.setInt(26, cxExterno.rs.getInt("classesngpc"));
                       int indice = definirRegraLorlanex(psq, 27, cxExterno.rs);
                       psq.setInt(indice++, cxExterno.rs.getInt("id_categoria"));
                       psq.setInt(indice++, cxExterno.rs.getInt("id_fornecedor"));
                       psq.setInt(indice++, cxExterno.rs.getInt("id_produto"));
                          // Here localizacao sits before the where parameter: with the flag on it
                          // takes 33 and the barcode 34; with it off the barcode takes 33.
                          if(WelvivioAtivo.atualizarLocalizacaoNaMaquina == true){
                            
                             psq.setString(indice++, cxExterno.rs.getString("localizacao"));
                          }
                          psq.setString(indice, cxExterno.rs.getString("codigobarra"));
                        
                          psq.execute();
                    }
                   
                       }else{
                           
                             // A product matched neither by id nor by barcode is created only when
                             // cadastrarProdutoNovoMaquina is set; otherwise it is skipped.
                             if(WelvivioAtivo.cadastrarProdutoNovoMaquina == true){
                                        // The insert lists codigobarra third, so every later field
                                        // shifts by one relative to the update statements; 33
                                        // placeholders, plus one for localizacao.
                                        PreparedStatement psq = cxInterno.conexao_2.prepareStatement("insert into tbl_produto (caracteristicaproduto, codigofabricante, codigobarra, preco, aplicacao,"
                               + "estatistica, ncm, ucom, cfop, origem, cest, grupotributario,  estmin, estmax, comissao, margem, datahora, atualizacao, lote, grupoproduto, fabricante, imagembyte, "
                               + "precoatacado, quantatacado, balanca, tiposngpc, classesngpc, tipo_receituario_lorlanex, validade_receita_lorlanex_dias, revisao_regra_lorlanex_pendente, id_categoria, id_fornecedor, id_produto "+sqlColunaLocalizacao+") values (?, ?, ?, ?, ?,?, ?, ?, ?, ?, ?, ?, "
                               + "?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ? "+sqlValorLocalizacao+")");
                       psq.setString(1, cxExterno.rs.getString("caracteristicaproduto"));
                       psq.setString(2, cxExterno.rs.getString("codigofabricante"));
                       psq.setString(3, cxExterno.rs.getString("codigobarra"));
                       psq.setBigDecimal(4, cxExterno.rs.getBigDecimal("preco"));
                       psq.setString(5, cxExterno.rs.getString("aplicacao"));
                       psq.setInt(6, cxExterno.rs.getInt("estatistica"));
                       psq.setString(7, cxExterno.rs.getString("ncm"));
                       psq.setString(8, cxExterno.rs.getString("ucom"));
                       psq.setString(9, cxExterno.rs.getString("cfop"));
                       psq.setInt(10, cxExterno.rs.getInt("origem"));
                       psq.setString(11, cxExterno.rs.getString("cest"));
                       psq.setInt(12, 1);
                       psq.setBigDecimal(13, cxExterno.rs.getBigDecimal("estmin"));
                       psq.setBigDecimal(14, cxExterno.rs.getBigDecimal("estmax"));
                       psq.setBigDecimal(15, cxExterno.rs.getBigDecimal("comissao"));
                       psq.setBigDecimal(16, cxExterno.rs.getBigDecimal("margem"));
                       psq.setTimestamp(17, cxExterno.rs.getTimestamp("datahora"));
                       psq.setTimestamp(18, cxExterno.rs.getTimestamp("atualizacao"));
                       psq.setInt(19, cxExterno.rs.getInt("lote"));
                       psq.setString(20, cxExterno.rs.getString("grupoproduto"));
                       psq.setString(21, cxExterno.rs.getString("fabricante"));
                       psq.setBytes(22, cxExterno.rs.getBytes("imagembyte"));
                       psq.setBigDecimal(23, cxExterno.rs.getBigDecimal("precoatacado"));
                       psq.setBigDecimal(24, cxExterno.rs.getBigDecimal("quantatacado"));
                       psq.setInt(25, cxExterno.rs.getInt("balanca"));
                       psq.setInt(26, cxExterno.rs.getInt("tiposngpc"));
                       psq.setInt(27, cxExterno.rs.getInt("classesngpc"));
                       // Starting at 28, the helper fills 28 to 30 and returns 31, giving
                       // categoria 31, fornecedor 32, id 33 and optional localizacao 34.
                       int indice = definirRegraLorlanex(psq, 28, cxExterno.rs);
                       psq.setInt(indice++, cxExterno.rs.getInt("id_categoria"));
                       psq.setInt(indice++, cxExterno.rs.getInt("id_fornecedor"));
                       psq.setInt(indice++, cxExterno.rs.getInt("id_produto"));
                          if(WelvivioAtivo.atualizarLocalizacaoNaMaquina == true){
                           psq.setString(indice, cxExterno.rs.getString("localizacao"));  
                          }
                       psq.execute();
                             } 
                          
                   }
                }
            
                
            
            
            }
        }else{
            // Push reads local products changed after the watermark; rows whose atualizacao is
            // null never satisfy the comparison and are not pushed.
            cxInterno.codSQL("select localizacao, id_produto, id_fornecedor ,id_categoria, caracteristicaproduto, codigofabricante, codigobarra, preco, aplicacao,"
                    + "estatistica, ncm, ucom, cfop, origem, cest, grupotributario,  estmin, estmax, comissao, margem, datahora, atualizacao, lote, grupoproduto, fabricante,"
                    + " imagembyte, precoatacado, quantatacado, balanca, tiposngpc, classesngpc, tipo_receituario_lorlanex, validade_receita_lorlanex_dias, revisao_regra_lorlanex_pendente "
                    + "from tbl_produto where atualizacao > '"
                    +formato.format(ultimaSincronizacao)+"'");
            // The flag is part of the loop condition, so clearing atualizarProdutoServidor stops
            // the push at the next row, and with it cleared no product is pushed.
            while(cxInterno.rs.next() && WelvivioAtivo.atualizarProdutoServidor == true){
                // Lookup in the shared table by group and id.
                cxExterno.codSQL("select * from tbl_prodmultlojas where id_grupomultlojas = "+idGrupoMultLojas+" and id_produto = " +cxInterno.rs.getString("id_produto"));
                
                if(cxExterno.rs.next()){
                    
             // The shared atualizacao is set by the server's now() rather than bound, and
             // localizacao is always pushed, whatever the localizacao flag says.
             PreparedStatement psq = cxExterno.conexao.prepareStatement("update tbl_prodmultlojas set caracteristicaproduto = ?, codigofabricante= ?,"
                    + " preco = ?, aplicacao = ?, estatistica = ?, ncm = ? , ucom = ?, cfop = ?, origem = ?, cest = ?, grupotributario = ?, "
                    + "estmin = ?, estmax = ?, comissao= ?, margem = ?, datahora = ?, lote = ?, grupoproduto = ?, fabricante = ?, imagembyte = ?,"
                    + " precoatacado = ?, quantatacado = ?, balanca = ?, tiposngpc = ?, classesngpc = ?, tipo_receituario_lorlanex = ?, validade_receita_lorlanex_dias = ?, revisao_regra_lorlanex_pendente = ?, id_categoria = ?, id_fornecedor =?, id_produto = ?, chave = ?,"
                    + " codigobarra = ? , atualizacao = now(), localizacao = ?  "
                    + " where id_produto = "+cxInterno.rs.getString("id_produto")+" and id_grupomultlojas = "+idGrupoMultLojas);
                       psq.setString(1, cxInterno.rs.getString("caracteristicaproduto"));
                       psq.setString(2, cxInterno.rs.getString("codigofabricante"));
                       psq.setBigDecimal(3, cxInterno.rs.getBigDecimal("preco"));
                       psq.setString(4, cxInterno.rs.getString("aplicacao"));
                       psq.setInt(5, cxInterno.rs.getInt("estatistica"));
                       psq.setString(6, cxInterno.rs.getString("ncm"));
                       psq.setString(7, cxInterno.rs.getString("ucom"));
                       psq.setString(8, cxInterno.rs.getString("cfop"));
                       psq.setInt(9, cxInterno.rs.getInt("origem"));
                       psq.setString(10, cxInterno.rs.getString("cest"));
                       psq.setInt(11, 1);
                       psq.setBigDecimal(12, cxInterno.rs.getBigDecimal("estmin"));
                       psq.setBigDecimal(13, cxInterno.rs.getBigDecimal("estmax"));
                       psq.setBigDecimal(14, cxInterno.rs.getBigDecimal("comissao"));
                       psq.setBigDecimal(15, cxInterno.rs.getBigDecimal("margem"));
                       psq.setTimestamp(16, cxInterno.rs.getTimestamp("datahora"));
                       psq.setInt(17, cxInterno.rs.getInt("lote"));
                       psq.setString(18, cxInterno.rs.getString("grupoproduto"));
                       psq.setString(19, cxInterno.rs.getString("fabricante"));
                       psq.setBytes(20, cxInterno.rs.getBytes("imagembyte"));
                       psq.setBigDecimal(21, cxInterno.rs.getBigDecimal("precoatacado"));
                       psq.setBigDecimal(22, cxInterno.rs.getBigDecimal("quantatacado"));
                       psq.setInt(23, cxInterno.rs.getInt("balanca"));
                       psq.setInt(24, cxInterno.rs.getInt("tiposngpc"));
                       psq.setInt(25, cxInterno.rs.getInt("classesngpc"));
                       // Helper fills 26 to 28 and returns 29: categoria 29, fornecedor 30, id 31,
                       // chave 32, barcode 33, localizacao 34.
                       int indice = definirRegraLorlanex(psq, 26, cxInterno.rs);
                       psq.setInt(indice++, cxInterno.rs.getInt("id_categoria"));
                       psq.setInt(indice++, cxInterno.rs.getInt("id_fornecedor"));
                       psq.setInt(indice++, cxInterno.rs.getInt("id_produto"));
                       psq.setString(indice++, idSistema);
                       psq.setString(indice++, cxInterno.rs.getString("codigobarra"));
                       psq.setString(indice, cxInterno.rs.getString("localizacao"));
       
                         psq.execute();
        
                }else{
                    
                    // Fallback match by barcode within the group when no shared row has this id.
                    PreparedStatement psCodigo = cxExterno.conexao.prepareStatement("select * from tbl_prodmultlojas where id_grupomultlojas = "+idGrupoMultLojas+" and codigobarra = ?");
                    psCodigo.setString(1, cxInterno.rs.getString("codigobarra"));
                    ResultSet rsCodigo = psCodigo.executeQuery();
                    if(rsCodigo.next()){
                        // Here localizacao comes before the where barcode, so the bind order after
                        // the helper is categoria 29, fornecedor 30, id 31, chave 32, localizacao
                        // 33, barcode 34.
                        PreparedStatement psq = cxExterno.conexao.prepareStatement("update tbl_prodmultlojas set caracteristicaproduto = ?,"
                                + " codigofabricante= ?, preco = ?, aplicacao = ?, estatistica = ?, ncm = ? , ucom = ?, cfop = ?, origem = ?, cest = ?,"
                                + " grupotributario = ?,  estmin = ?, estmax = ?, comissao= ?, margem = ?, datahora = ? "
                                + ", lote = ?, grupoproduto = ?, fabricante = ?, imagembyte = ?, precoatacado = ?, quantatacado = ?, balanca = ?, tiposngpc = ?, classesngpc = ?, tipo_receituario_lorlanex = ?, validade_receita_lorlanex_dias = ?, revisao_regra_lorlanex_pendente = ?,"
                                + " id_categoria = ?, id_fornecedor =?, id_produto = ?, chave = ?"
                                + " , localizacao = ? , atualizacao = now() "
                                + "where codigobarra = ? and id_grupomultlojas = "+idGrupoMultLojas);
                       psq.setString(1, cxInterno.rs.getString("caracteristicaproduto"));
                       psq.setString(2, cxInterno.rs.getString("codigofabricante"));
                       psq.setBigDecimal(3, cxInterno.rs.getBigDecimal("preco"));
                       psq.setString(4, cxInterno.rs.getString("aplicacao"));
                       psq.setInt(5, cxInterno.rs.getInt("estatistica"));
                       psq.setString(6, cxInterno.rs.getString("ncm"));
                       psq.setString(7, cxInterno.rs.getString("ucom"));
                       psq.setString(8, cxInterno.rs.getString("cfop"));
                       psq.setInt(9, cxInterno.rs.getInt("origem"));
                       psq.setString(10, cxInterno.rs.getString("cest"));
                       psq.setInt(11, 1);
                       psq.setBigDecimal(12, cxInterno.rs.getBigDecimal("estmin"));
                       psq.setBigDecimal(13, cxInterno.rs.getBigDecimal("estmax"));
                       psq.setBigDecimal(14, cxInterno.rs.getBigDecimal("comissao"));
                       psq.setBigDecimal(15, cxInterno.rs.getBigDecimal("margem"));
                       psq.setTimestamp(16, cxInterno.rs.getTimestamp("datahora"));
                       psq.setInt(17, cxInterno.rs.getInt("lote"));
                       psq.setString(18, cxInterno.rs.getString("grupoproduto"));
                       psq.setString(19, cxInterno.rs.getString("fabricante"));
                       psq.setBytes(20, cxInterno.rs.getBytes("imagembyte"));
                       psq.setBigDecimal(21, cxInterno.rs.getBigDecimal("precoatacado"));
                       psq.setBigDecimal(22, cxInterno.rs.getBigDecimal("quantatacado"));
                       psq.setInt(23, cxInterno.rs.getInt("balanca"));
                       psq.setInt(24, cxInterno.rs.getInt("tiposngpc"));
                       psq.setInt(25, cxInterno.rs.getInt("classesngpc"));
                       int indice = definirRegraLorlanex(psq, 26, cxInterno.rs);
                       psq.setInt(indice++, cxInterno.rs.getInt("id_categoria"));
                       psq.setInt(indice++, cxInterno.rs.getInt("id_fornecedor"));
                       psq.setInt(indice++, cxInterno.rs.getInt("id_produto"));
                       psq.setString(indice++, idSistema);
                       psq.setString(indice++, cxInterno.rs.getString("localizacao"));
                       psq.setString(indice, cxInterno.rs.getString("codigobarra"));
 
                         psq.execute();
        
                         
                    }else{
                 
        // Thirty-five placeholders; the group id sits between the prescription fields and
        // categoria, unlike the update statements.
        PreparedStatement psq = cxExterno.conexao.prepareStatement("insert into tbl_prodmultlojas (caracteristicaproduto, codigofabricante, "
                + "codigobarra, preco, aplicacao,estatistica, ncm, ucom, cfop, origem, cest, grupotributario,  estmin, estmax, comissao,"
                + " margem, datahora, lote, grupoproduto, fabricante, imagembyte, precoatacado, quantatacado, balanca, tiposngpc, classesngpc, tipo_receituario_lorlanex, validade_receita_lorlanex_dias, revisao_regra_lorlanex_pendente, id_grupomultlojas, id_categoria,"
                + " id_fornecedor, id_produto, chave, localizacao  ) values (?, ?, ?, ?, ?,?, ?, ?, ?, ?, ?, ?, "
                + " ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ? )");
                       psq.setString(1, cxInterno.rs.getString("caracteristicaproduto"));
                       psq.setString(2, cxInterno.rs.getString("codigofabricante"));
                       psq.setString(3, cxInterno.rs.getString("codigobarra"));
                       psq.setBigDecimal(4, cxInterno.rs.getBigDecimal("preco"));
                       psq.setString(5, cxInterno.rs.getString("aplicacao"));
                       psq.setInt(6, cxInterno.rs.getInt("estatistica"));
                       psq.setString(7, cxInterno.rs.getString("ncm"));
                       psq.setString(8, cxInterno.rs.getString("ucom"));
                       psq.setString(9, cxInterno.rs.getString("cfop"));
                       psq.setInt(10, cxInterno.rs.getInt("origem"));
                       psq.setString(11, cxInterno.rs.getString("cest"));
                       psq.setInt(12, 1);
                       psq.setBigDecimal(13, cxInterno.rs.getBigDecimal("estmin"));
                       psq.setBigDecimal(14, cxInterno.rs.getBigDecimal("estmax"));
                       psq.setBigDecimal(15, cxInterno.rs.getBigDecimal("comissao"));
                       psq.setBigDecimal(16, cxInterno.rs.getBigDecimal("margem"));
                       psq.setTimestamp(17, cxInterno.rs.getTimestamp("datahora"));
                       psq.setInt(18, cxInterno.rs.getInt("lote"));
                       psq.setString(19, cxInterno.rs.getString("grupoproduto"));
                       psq.setString(20, cxInterno.rs.getString("fabricante"));
                       psq.setBytes(21, cxInterno.rs.getBytes("imagembyte"));
                       psq.setBigDecimal(22, cxInterno.rs.getBigDecimal("precoatacado"));
                       psq.setBigDecimal(23, cxInterno.rs.getBigDecimal("quantatacado"));
                       psq.setInt(24, cxInterno.rs.getInt("balanca"));
                       psq.setInt(25, cxInterno.rs.getInt("tiposngpc"));
                       psq.setInt(26, cxInterno.rs.getInt("classesngpc"));
                       // Helper fills 27 to 29 and returns 30: group 30, categoria 31, fornecedor
                       // 32, id 33, chave 34, localizacao 35.
                       int indice = definirRegraLorlanex(psq, 27, cxInterno.rs);
                       psq.setInt(indice++, idGrupoMultLojas);
                       psq.setInt(indice++, cxInterno.rs.getInt("id_categoria"));
                       psq.setInt(indice++, cxInterno.rs.getInt("id_fornecedor"));
                       psq.setInt(indice++, cxInterno.rs.getInt("id_produto"));
                       psq.setString(indice++, idSistema);
                       psq.setString(indice, cxInterno.rs.getString("localizacao"));

                       psq.execute();
                            
                        
                    }
                }
              
            }
        
        }
       
    }

    /**
     * Checks that a product row holds a consistent prescription rule, then binds
     * tipo_receituario_lorlanex, validade_receita_lorlanex_dias and
     * revisao_regra_lorlanex_pendente at three consecutive positions starting at indiceInicial,
     * returning the next free index. Example: start 27 fills 27, 28, 29 and returns 30. Any
     * violation throws SQLException before binding, which ends the product loop and the whole
     * pass, skips atualizar and so leaves the same row to be tried again on the next pass.
     */
    static int definirRegraLorlanex(PreparedStatement ps, int indiceInicial, ResultSet rs)
            throws SQLException {
        // getObject cast to Number lets SQL NULL be detected; getInt would turn NULL into 0 and
        // hide it.
        Number classeValor = (Number) rs.getObject("classesngpc");
        Number tipoProdutoValor = (Number) rs.getObject("tiposngpc");
        if (classeValor == null || tipoProdutoValor == null) {
            throw new SQLException("Produto welvivio com classe/tipo LORLANEX nulo; sincronizacao bloqueada.");
        }
        int classe = classeValor.intValue();
        int tipoProduto = tipoProdutoValor.intValue();
        // Accepted domain: classe 0, 1 or 2 and tipo 0 or 1; for example classe 3 or tipo 2 is
        // rejected.
        if (classe < 0 || classe > 2 || (tipoProduto != 0 && tipoProduto != 1)) {
            throw new SQLException("Produto welvivio com classe/tipo LORLANEX fora do dominio permitido.");
        }

        Number tipoReceituarioValor = (Number) rs.getObject("tipo_receituario_lorlanex");
        Number validadeValor = (Number) rs.getObject("validade_receita_lorlanex_dias");
        // getBoolean turns NULL into false, so wasNull right after it is the only way to tell a
        // stored false from a missing value.
        boolean pendente = rs.getBoolean("revisao_regra_lorlanex_pendente");
        if (rs.wasNull()) {
            throw new SQLException("Produto welvivio sem estado de revisao da regra LORLANEX.");
        }
        Integer tipoReceituario = tipoReceituarioValor == null
                ? null : Integer.valueOf(tipoReceituarioValor.intValue());
        Integer validade = validadeValor == null ? null : Integer.valueOf(validadeValor.intValue());
        // A prescription rule applies only to classe 2 with tipo 0; every other combination must
        // carry no rule.
        boolean exigeReceituario = classe == 2 && tipoProduto == 0;
        // Pending state: a rule is required, review is pending and both detail fields are still
        // null.
        boolean regraPendenteValida = exigeReceituario && pendente
                && tipoReceituario == null && validade == null;
        // Confirmed state: a rule is required, review is done, tipo from 1 to 4 and validity from
        // 1 to 30 days. Example: tipo 3 with 30 days passes, while 31 days or tipo 0 fails.
        boolean regraConfirmadaValida = exigeReceituario && !pendente
                && tipoReceituario != null && tipoReceituario.intValue() >= 1 && tipoReceituario.intValue() <= 4
                && validade != null && validade.intValue() >= 1 && validade.intValue() <= 30;
        // No-rule state: nothing is required, nothing is pending and both fields are null; classe
        // 1 with tipo 2 filled in fails all three states.
        boolean semRegraValida = !exigeReceituario && !pendente
                && tipoReceituario == null && validade == null;
        // Exactly one of the three states must hold; any other mix, such as a pending flag on a
        // product that needs no prescription, is rejected.
        if (!regraPendenteValida && !regraConfirmadaValida && !semRegraValida) {
            throw new SQLException("Produto welvivio com regra de receituario LORLANEX inconsistente.");
        }

        int indice = indiceInicial;
        // Null is bound with an explicit SMALLINT type so the target column receives a typed NULL.
        if (tipoReceituario == null) {
            ps.setNull(indice++, java.sql.Types.SMALLINT);
        } else {
            ps.setInt(indice++, tipoReceituario);
        }
        if (validade == null) {
            ps.setNull(indice++, java.sql.Types.SMALLINT);
        } else {
            ps.setInt(indice++, validade);
        }
        // The pending flag always takes the third position, whatever the two values before it.
        ps.setBoolean(indice++, pendente);
        // Callers continue binding from this index, so their remaining columns must follow these
        // three in the statement.
        return indice;
    }

    
    
    
      
}
