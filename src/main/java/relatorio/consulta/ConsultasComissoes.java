/*
 * Defines the commission report queries: each pairs a typed key with parameter and result records,
 * validates the parameters, narrows the requested seller to what the session may see through
 * restringirVendedor, and reads through JDBC DAOs. ConsultaPagina and ConsultaGrafico delegate to
 * ComissoesPaginadasDao, ConsultaResumo and ConsultaDetalhes use RelatorioComissaoDao, and
 * ConsultaOpcoes lists selectable sellers. AbrirExportacao instead returns an Exportacao that
 * keeps one read-only, repeatable-read connection open, so several sections and pages are read in
 * one transaction until close is called.
 */
package relatorio.consulta;

import conexao.ConexaoConsulta;
import conexao.consulta.ConsultaJdbc;

import consultas.contrato.Consulta;
import consultas.contrato.FalhaConsulta;
import consultas.contrato.ResultadoConsulta;
import consultas.seguranca.ContextoConsulta;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLTimeoutException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CancellationException;

import relatorio.comissao.dao.ComissoesPaginadasDao;
import relatorio.comissao.dao.RelatorioComissaoDao;
import relatorio.model.RelatorioComissaoEstoqueObjeto;
import relatorio.model.RelatorioComissaoPedidoObjeto;

public final class ConsultasComissoes {
 /**
  * Every descriptor here requires PERMISSAO; a session that also holds TODAS gets its requested
  * seller back unchanged from restringirVendedor, zero included.
  */
 public static final String PERMISSAO="relatorio.comissoes", TODAS=PERMISSAO+".todas";
 /**
  * Upper bound for tamanho in validarPagina and the page size used by the short PaginaParametros
  * constructor.
  */
 public static final int TAMANHO_PAGINA=50;
 private ConsultasComissoes(){}
 public enum Secao{RESUMO,PEDIDOS,ITENS}
 public enum Campo{VENDEDOR,BRUTO,DINHEIRO,CARTAO,BANCO,POSPAGO,ACRESCIMO,DESCONTO,LIQUIDO,PEDIDO,DATA,COMISSAO,CLIENTE,CPF,TAXA,QUANTIDADE,CODIGO_BARRAS,CODIGO_PRODUTO,PRODUTO,CARACTERISTICA}
 public record Ordenacao(Campo campo,boolean descendente){}
 /**
  * Seller zero is accepted only for the RESUMO section, as validarPagina rejects it for PEDIDOS
  * and ITENS; pagina is zero-based, with page 0 being the one Exportacao preloads.
  */
 public record PaginaParametros(LocalDate inicio,LocalDate fim,int vendedor,Secao secao,String filtro,int pagina,int tamanho,List<Ordenacao> ordenacao){
  /**
   * The copy goes through ArrayList, which accepts null elements, so a null Ordenacao reaches
   * validarPagina and is rejected as PARAMETROS_INVALIDOS; a null list stays null for the same
   * reason.
   */
  public PaginaParametros{ordenacao=ordenacao==null?null:Collections.unmodifiableList(new ArrayList<>(ordenacao));}
  public PaginaParametros(LocalDate inicio,LocalDate fim,int vendedor,Secao secao,String filtro,int pagina){this(inicio,fim,vendedor,secao,filtro,pagina,TAMANHO_PAGINA,List.of());}
  /**
   * Used by Exportacao to fetch later pages while keeping period, seller, section, filter, size
   * and ordering unchanged.
   */
  public PaginaParametros naPagina(int pagina){return new PaginaParametros(inicio,fim,vendedor,secao,filtro,pagina,tamanho,ordenacao);}
 }
 /**
  * List.copyOf makes both lists unmodifiable and fails on a null list or element; total and
  * temMais are whatever the DAO computed.
  */
 public record PaginaResultado(List<RelatorioComissaoPedidoObjeto> pedidos,List<RelatorioComissaoEstoqueObjeto> itens,long total,BigDecimal faturamento,BigDecimal comissao,boolean temMais){public PaginaResultado{pedidos=List.copyOf(pedidos);itens=List.copyOf(itens);}}
 public record GrupoVendedor(String vendedor,BigDecimal valor){}public record GraficoResultado(List<GrupoVendedor>grupos,BigDecimal faturamento){public GraficoResultado{grupos=List.copyOf(grupos);}}
 public record ExportacaoParametros(List<PaginaParametros>secoes){public ExportacaoParametros{secoes=secoes==null?null:Collections.unmodifiableList(new ArrayList<>(secoes));}}
 /**
  * Each key binds a string id to its parameter and result classes, tying a query to the records it
  * accepts and returns.
  */
 public static final Consulta.Chave<PaginaParametros,PaginaResultado>PAGINA=new Consulta.Chave<>("vendas.comissoes.pagina.v1",PaginaParametros.class,PaginaResultado.class);
 public static final Consulta.Chave<Parametros,GraficoResultado>GRAFICO=new Consulta.Chave<>("vendas.comissoes.grafico.v1",Parametros.class,GraficoResultado.class);
 public static final Consulta.Chave<ExportacaoParametros,Exportacao>EXPORTACAO=new Consulta.Chave<>("vendas.comissoes.exportacao.v1",ExportacaoParametros.class,Exportacao.class);
 /**
  * Only the paginated, chart and export queries are returned here; ConsultaResumo,
  * ConsultaDetalhes and ConsultaOpcoes are not in this list.
  */
 public static List<Consulta<?,?>>registrarInternas(){return List.of(new ConsultaPagina(),new ConsultaGrafico(),new AbrirExportacao());}
 /**
  * Sortable fields per section; a fresh EnumSet is built on each call, and validarPagina rejects
  * any ordering by a field outside the section's set.
  */
 public static Set<Campo>campos(Secao s){return switch(s){case RESUMO->EnumSet.of(Campo.VENDEDOR,Campo.BRUTO,Campo.DINHEIRO,Campo.CARTAO,Campo.BANCO,Campo.POSPAGO,Campo.ACRESCIMO,Campo.DESCONTO,Campo.LIQUIDO);case PEDIDOS->EnumSet.of(Campo.PEDIDO,Campo.DATA,Campo.LIQUIDO,Campo.COMISSAO,Campo.CLIENTE,Campo.CPF);case ITENS->EnumSet.of(Campo.PEDIDO,Campo.LIQUIDO,Campo.TAXA,Campo.COMISSAO,Campo.QUANTIDADE,Campo.CODIGO_BARRAS,Campo.CODIGO_PRODUTO,Campo.PRODUTO,Campo.CARACTERISTICA);};}
 private static void validarPagina(PaginaParametros p)throws FalhaConsulta{
  // Rejects, among others, an inverted period, a negative seller, seller zero outside RESUMO, a
  // negative page and a size outside 1 to 50; for example tamanho 51 or PEDIDOS with vendedor 0
  // both fail, while inicio equal to fim passes.
  if(p==null||p.inicio()==null||p.fim()==null||p.inicio().isAfter(p.fim())||p.vendedor()<0||p.secao()==null||p.secao()!=Secao.RESUMO&&p.vendedor()==0||p.filtro()==null||p.pagina()<0||p.tamanho()<1||p.tamanho()>TAMANHO_PAGINA||p.ordenacao()==null)throw new FalhaConsulta(ResultadoConsulta.CodigoErro.PARAMETROS_INVALIDOS);
  EnumSet<Campo>usados=EnumSet.noneOf(Campo.class);
  // usados rejects a field named twice, so ordering [BRUTO asc, BRUTO desc] fails when the second
  // add returns false.
  for(Ordenacao o:p.ordenacao())if(o==null||o.campo()==null||!campos(p.secao()).contains(o.campo())||!usados.add(o.campo()))throw new FalhaConsulta(ResultadoConsulta.CodigoErro.PARAMETROS_INVALIDOS);
 }
 /**
  * Only the seller changes; every other field, including ordering and page, is carried over as
  * given.
  */
 private static PaginaParametros restringirPagina(PaginaParametros p,ContextoConsulta c)throws FalhaConsulta{return new PaginaParametros(p.inicio(),p.fim(),restringirVendedor(p.vendedor(),c),p.secao(),p.filtro(),p.pagina(),p.tamanho(),p.ordenacao());}
 public static final class ConsultaPagina extends ConsultaJdbc<PaginaParametros,PaginaResultado>{
  /**
   * The descriptor declares no individual parameters and requires only PERMISSAO.
   */
  public ConsultaPagina(){this(ConexaoConsulta::abrirAtual);}public ConsultaPagina(ConexaoConsulta.Abertura c){super(new Consulta.Descritor<>(PAGINA,"Comissões paginadas",List.of(),Set.of(PERMISSAO),"Filtro e ordenação antes do limite SQL de 50; totais de todo o recorte autorizado."),c);}
  @Override public void validar(PaginaParametros p)throws FalhaConsulta{validarPagina(p);}@Override public PaginaParametros restringir(PaginaParametros p,ContextoConsulta c)throws FalhaConsulta{return restringirPagina(p,c);}
  @Override protected PaginaResultado ler(Connection cx,PaginaParametros p)throws SQLException{return new ComissoesPaginadasDao().carregarPagina(cx,p);}
  /**
   * Counts rows actually returned in this page, not the total across the whole period.
   */
  @Override public long quantidadeRegistros(PaginaResultado r){return r.pedidos().size()+r.itens().size();}
 }
 public static final class ConsultaGrafico extends PorPeriodo<GraficoResultado>{
  public ConsultaGrafico(){this(ConexaoConsulta::abrirAtual);}
  /**
   * Inherits PorPeriodo validation and seller restriction, so seller zero is accepted here as it
   * is for the summary.
   */
  public ConsultaGrafico(ConexaoConsulta.Abertura c){super(GRAFICO,"Faturamento líquido por vendedor",c);}
  @Override protected GraficoResultado ler(Connection cx,Parametros p)throws SQLException{return new ComissoesPaginadasDao().grafico(cx,p);}
  @Override public long quantidadeRegistros(GraficoResultado r){return r.grupos().size();}
 }
 public static final class AbrirExportacao implements Consulta<ExportacaoParametros,Exportacao>{
  /**
   * The opener is invoked once per executar, and the connection it returns is owned by the
   * resulting Exportacao.
   */
  private final ConexaoConsulta.Abertura conexoes;public AbrirExportacao(){this(ConexaoConsulta::abrirAtual);}public AbrirExportacao(ConexaoConsulta.Abertura c){conexoes=Objects.requireNonNull(c);}
  @Override public Descritor<ExportacaoParametros,Exportacao>descritor(){return new Descritor<>(EXPORTACAO,"Exportação local de comissões",List.of(),Set.of(PERMISSAO),"Recurso AutoCloseable; seções no mesmo snapshot de leitura; lotes de até 50.");}
  /**
   * Accepts one to three sections, each valid as a page request, with no section repeated and all
   * sharing the first section's period and seller; filter, page, size and ordering may differ.
   * Since PEDIDOS and ITENS need a seller above zero, pairing either with RESUMO forces RESUMO to
   * that same seller.
   */
  @Override public void validar(ExportacaoParametros p)throws FalhaConsulta{if(p==null||p.secoes()==null||p.secoes().isEmpty()||p.secoes().size()>3)throw new FalhaConsulta(ResultadoConsulta.CodigoErro.PARAMETROS_INVALIDOS);EnumSet<Secao>u=EnumSet.noneOf(Secao.class);PaginaParametros ref=null;for(var s:p.secoes()){validarPagina(s);if(!u.add(s.secao()))throw new FalhaConsulta(ResultadoConsulta.CodigoErro.PARAMETROS_INVALIDOS);if(ref==null)ref=s;else if(!ref.inicio().equals(s.inicio())||!ref.fim().equals(s.fim())||ref.vendedor()!=s.vendedor())throw new FalhaConsulta(ResultadoConsulta.CodigoErro.PARAMETROS_INVALIDOS);}}
  /**
   * Each section is restricted with the same context; since validar required equal sellers, all
   * sections end up with the same restricted seller.
   */
  @Override public ExportacaoParametros restringir(ExportacaoParametros p,ContextoConsulta c)throws FalhaConsulta{ArrayList<PaginaParametros>out=new ArrayList<>();for(var s:p.secoes())out.add(restringirPagina(s,c));return new ExportacaoParametros(out);}
  /**
   * If the Exportacao constructor fails, it has already closed the connection before the
   * SQLException arrives here. SQLTimeoutException or SQLState 57014 maps to TEMPO_ESGOTADO,
   * SQL-standard class 08 connection errors to CONEXAO_INDISPONIVEL, anything else to
   * FALHA_TECNICA; runtime exceptions propagate unmapped.
   */
  @Override public Exportacao executar(ExportacaoParametros p)throws FalhaConsulta{try{return new Exportacao(conexoes.abrir(),p);}catch(SQLException e){String s=e.getSQLState();throw new FalhaConsulta(e instanceof SQLTimeoutException||"57014".equals(s)?ResultadoConsulta.CodigoErro.TEMPO_ESGOTADO:s!=null&&s.startsWith("08")?ResultadoConsulta.CodigoErro.CONEXAO_INDISPONIVEL:ResultadoConsulta.CodigoErro.FALHA_TECNICA);}}
  /**
   * total is the sum of each section's reported total from its preloaded first page, not the
   * number of rows loaded so far.
   */
  @Override public long quantidadeRegistros(Exportacao r){return r.total;}
 }
 public static final class Exportacao implements AutoCloseable{
  /**
   * parametros keeps sections in the order given, so lerPagina(int) reads the first one supplied;
   * primeiras holds each section's page 0 from the constructor until it is handed out.
   */
  private final Connection conexao;private final Map<Secao,PaginaParametros>parametros=new LinkedHashMap<>();private final Map<Secao,PaginaResultado>primeiras=new EnumMap<>(Secao.class);private long total;private boolean fechado;
  /**
   * Read-only, repeatable-read mode and disabled autocommit are set before any read so every
   * section and page runs in one transaction. On any failure the connection is closed, a close
   * error is attached as suppressed, and the original exception is rethrown.
   */
  private Exportacao(Connection c,ExportacaoParametros p)throws SQLException{conexao=c;try{c.setReadOnly(true);c.setTransactionIsolation(Connection.TRANSACTION_REPEATABLE_READ);c.setAutoCommit(false);for(var s:p.secoes())parametros.put(s.secao(),s);for(Secao s:parametros.keySet()){var page=lerPagina(s,0);primeiras.put(s,page);total+=page.total();}}catch(SQLException|RuntimeException e){try{close();}catch(SQLException f){e.addSuppressed(f);}throw e;}}
  /**
   * Checks closed state, arguments and thread interruption before reading, turning an interrupt
   * into CancellationException. Page 0 is served once from the preloaded cache via remove; asking
   * for it again, or for any other page, queries through the same transaction using naPagina.
   */
  public PaginaResultado lerPagina(int p)throws SQLException{return lerPagina(parametros.keySet().iterator().next(),p);}public PaginaResultado lerPagina(Secao s,int p)throws SQLException{if(fechado)throw new IllegalStateException("Exportação encerrada.");if(p<0||!parametros.containsKey(s))throw new IllegalArgumentException("Página ou seção inválida.");if(Thread.currentThread().isInterrupted())throw new CancellationException();if(p==0&&primeiras.containsKey(s))return primeiras.remove(s);return new ComissoesPaginadasDao().carregarPagina(conexao,parametros.get(s).naPagina(p));}
  /**
   * Reads the first company row; null columns become empty strings and only values longer than two
   * characters produce a line, so razão social "AB" is skipped. IE is appended only to the CNPJ
   * line, while number, city and UF join the address line even when blank. No row yields an empty
   * list.
   */
  public List<String>cabecalhoEmpresa()throws SQLException{if(fechado)throw new IllegalStateException("Exportação encerrada.");if(Thread.currentThread().isInterrupted())throw new CancellationException();ArrayList<String>r=new ArrayList<>();try(PreparedStatement ps=conexao.prepareStatement("SELECT razaosocial,fantasia,cnpj,ie,endereco,cidade,uf,numero,tel1 FROM tbl_dadosdaempresa LIMIT 1");ResultSet rs=ps.executeQuery()){if(rs.next()){String razao=Objects.toString(rs.getString("razaosocial"),""),fant=Objects.toString(rs.getString("fantasia"),""),cnpj=Objects.toString(rs.getString("cnpj"),""),ie=Objects.toString(rs.getString("ie"),""),end=Objects.toString(rs.getString("endereco"),""),cid=Objects.toString(rs.getString("cidade"),""),uf=Objects.toString(rs.getString("uf"),""),num=Objects.toString(rs.getString("numero"),""),tel=Objects.toString(rs.getString("tel1"),"");if(razao.length()>2)r.add("Razão social: "+razao);if(tel.length()>2)r.add("Telefone: "+tel);if(fant.length()>2)r.add("Fantasia: "+fant);if(cnpj.length()>2)r.add("CNPJ:"+cnpj+(ie.length()>2?" - IE: "+ie:""));if(end.length()>2)r.add("Endereço: "+end+" "+num+" Cidade: "+cid+" - "+uf);}}return List.copyOf(r);}
  /**
   * Repeat calls do nothing once fechado is set; the transaction is rolled back since nothing is
   * written, and the finally block closes the connection even if rollback throws. Later reads then
   * fail with IllegalStateException.
   */
  @Override public void close()throws SQLException{if(!fechado){fechado=true;primeiras.clear();try{if(!conexao.getAutoCommit())conexao.rollback();}finally{conexao.close();}}}
 }
 /**
  * Seller zero means every seller the session is allowed to see.
  */
 public record Parametros(LocalDate inicio,LocalDate fim,int vendedor){}
 public record Resumo(List<RelatorioComissaoPedidoObjeto> itens,BigDecimal faturado){public Resumo{itens=List.copyOf(itens);}}
 public record Detalhamento(List<RelatorioComissaoPedidoObjeto>pedidos,List<RelatorioComissaoEstoqueObjeto>itens,BigDecimal faturamento,BigDecimal comissao){public Detalhamento{pedidos=List.copyOf(pedidos);itens=List.copyOf(itens);}}
 public static final Consulta.Chave<Parametros,Resumo> RESUMO=new Consulta.Chave<>("vendas.comissoes.resumo.v1",Parametros.class,Resumo.class);
 public static final Consulta.Chave<Parametros,Detalhamento> DETALHES=new Consulta.Chave<>("vendas.comissoes.detalhes.v1",Parametros.class,Detalhamento.class);
 /**
  * Without TODAS the session needs a positive idFuncionario and may request only zero or itself,
  * always receiving its own id. For session 7: request 0 gives 7, request 7 gives 7, request 9
  * throws ACESSO_NEGADO.
  */
 static int restringirVendedor(int solicitado,ContextoConsulta c)throws FalhaConsulta{if(c.permite(Set.of(TODAS)))return solicitado;if(c.idFuncionario()!=null&&c.idFuncionario()>0&&(solicitado==0||solicitado==c.idFuncionario()))return c.idFuncionario();throw new FalhaConsulta(ResultadoConsulta.CodigoErro.ACESSO_NEGADO);}
 public abstract static class PorPeriodo<R> extends ConsultaJdbc<Parametros,R>{
  PorPeriodo(Consulta.Chave<Parametros,R>id,String n,ConexaoConsulta.Abertura c){super(new Consulta.Descritor<>(id,n,List.of(new Consulta.Parametro("inicio","LocalDate",true,"Primeiro dia 00:01."),new Consulta.Parametro("fim","LocalDate",true,"Último dia 23:59."),new Consulta.Parametro("vendedor","int",true,"Zero: todos autorizados; próprio vendedor limitado pela sessão.")),Set.of(PERMISSAO),"Somente status 3 ou 6; sem pagamento ou configuração de comissão."),c);}
  /**
   * Same period and non-negative seller rules as validarPagina, without section or paging checks.
   */
  @Override public void validar(Parametros p)throws FalhaConsulta{exigir(p.inicio()!=null&&p.fim()!=null&&!p.inicio().isAfter(p.fim())&&p.vendedor()>=0);}
  @Override public Parametros restringir(Parametros p,ContextoConsulta c)throws FalhaConsulta{return new Parametros(p.inicio(),p.fim(),restringirVendedor(p.vendedor(),c));}

 }
 public static final class ConsultaResumo extends PorPeriodo<Resumo>{
  public ConsultaResumo(){this(ConexaoConsulta::abrirAtual);} public ConsultaResumo(ConexaoConsulta.Abertura c){super(RESUMO,"Resumo de vendas por vendedor",c);}
  /**
   * Dates reach the DAO as ISO yyyy-MM-dd strings; faturado sums each row's valor, starting from
   * zero so an empty period yields zero.
   */
  @Override protected Resumo ler(Connection cx,Parametros p)throws SQLException{var itens=new RelatorioComissaoDao().carregarSomatoriaPedidos(cx,p.inicio().toString(),p.fim().toString(),p.vendedor());return new Resumo(itens,itens.stream().map(RelatorioComissaoPedidoObjeto::getValor).reduce(BigDecimal.ZERO,BigDecimal::add));}
  @Override public long quantidadeRegistros(Resumo r){return r.itens().size();}
 }
 public static final class ConsultaDetalhes extends PorPeriodo<Detalhamento>{
  public ConsultaDetalhes(){this(ConexaoConsulta::abrirAtual);} public ConsultaDetalhes(ConexaoConsulta.Abertura c){super(DETALHES,"Comissões por pedido e item",c);}
  /**
   * Detail needs one specific seller, so zero is refused here even for sessions holding TODAS.
   */
  @Override public void validar(Parametros p)throws FalhaConsulta{super.validar(p);exigir(p.vendedor()>0);}
  @Override protected Detalhamento ler(Connection cx,Parametros p)throws SQLException{
   // A missing commission setting counts as zero; the percentage is divided by 100, so 5 becomes
   // 0.05, an exact division that never needs rounding.
   RelatorioComissaoDao dao=new RelatorioComissaoDao();BigDecimal pct=dao.retornarComissao(cx);pct=pct==null?BigDecimal.ZERO:pct;pct=pct.divide(new BigDecimal("100"));
   // Order values and commissions are reset to zero and rebuilt from their items below; the map
   // keeps load order and gives lookup by order id.
   var pedidos=dao.carregarPedidos(cx,p.inicio().toString(),p.fim().toString(),p.vendedor());Map<Integer,RelatorioComissaoPedidoObjeto>porPedido=new LinkedHashMap<>();ArrayList<Integer>ids=new ArrayList<>();for(var pedido:pedidos){pedido.setValor(BigDecimal.ZERO);pedido.setComissao(BigDecimal.ZERO);porPedido.put(pedido.getIdPedido(),pedido);ids.add(pedido.getIdPedido());}
   // Order ids are sent in batches of at most 900; for 2000 ids the slices are 0–900, 900–1800 and
   // 1800–2000.
   ArrayList<RelatorioComissaoEstoqueObjeto>itens=new ArrayList<>();for(int i=0;i<ids.size();i+=900)itens.addAll(dao.carregarEstoquePorPedidosLote(cx,ids.subList(i,Math.min(i+900,ids.size())),pct));
   // Items whose order is not in the map are skipped and excluded from the totals; an order with
   // items of 10.00 and 5.50 ends with valor 15.50.
   BigDecimal faturamento=BigDecimal.ZERO,comissao=BigDecimal.ZERO;for(var item:itens){RelatorioComissaoPedidoObjeto pedido=porPedido.get(item.getIdPedido());if(pedido==null)continue;pedido.setValor(pedido.getValor().add(item.getPrecoLiq()));pedido.setComissao(pedido.getComissao().add(item.getComissao()));faturamento=faturamento.add(item.getPrecoLiq());comissao=comissao.add(item.getComissao());}
   return new Detalhamento(new ArrayList<>(porPedido.values()),itens,faturamento,comissao);
  }
  /**
   * Counts items, not orders.
   */
  @Override public long quantidadeRegistros(Detalhamento r){return r.itens().size();}
 }

 public record OpcoesParametros(int vendedor){}public record Vendedor(int id,String nome){}public record Opcoes(List<Vendedor>vendedores){public Opcoes{vendedores=List.copyOf(vendedores);}}
 public static final Consulta.Chave<OpcoesParametros,Opcoes>OPCOES=new Consulta.Chave<>("vendas.comissoes.vendedores.v1",OpcoesParametros.class,Opcoes.class);
 public static final class ConsultaOpcoes extends ConsultaJdbc<OpcoesParametros,Opcoes>{
  public ConsultaOpcoes(){this(ConexaoConsulta::abrirAtual);} public ConsultaOpcoes(ConexaoConsulta.Abertura c){super(new Consulta.Descritor<>(OPCOES,"Vendedores autorizados",List.of(),Set.of(PERMISSAO),"Vendedores ativos ou identidade própria da sessão."),c);}
  /**
   * Through restringirVendedor a session without TODAS always lists only itself.
   */
  @Override public void validar(OpcoesParametros p)throws FalhaConsulta{exigir(p.vendedor()>=0);} @Override public OpcoesParametros restringir(OpcoesParametros p,ContextoConsulta c)throws FalhaConsulta{return new OpcoesParametros(restringirVendedor(p.vendedor(),c));}
  /**
   * Seller zero lists active, non-deleted sellers; otherwise the single id is bound as a parameter
   * and returned without checking the seller or deleted flags, in both cases ordered by name.
   */
  @Override protected Opcoes ler(Connection cx,OpcoesParametros p)throws SQLException{String sql="SELECT id_funcionario,nome FROM tbl_funcionario WHERE "+(p.vendedor()==0?"vendedor = 1 AND deletado = 0":"id_funcionario = ?")+" ORDER BY nome";ArrayList<Vendedor>r=new ArrayList<>();try(PreparedStatement ps=cx.prepareStatement(sql)){if(p.vendedor()!=0)ps.setInt(1,p.vendedor());try(ResultSet rs=ps.executeQuery()){while(rs.next())r.add(new Vendedor(rs.getInt(1),rs.getString(2)));}}return new Opcoes(r);}
  /**
   * Number of sellers returned.
   */
  @Override public long quantidadeRegistros(Opcoes r){return r.vendedores().size();}
 }
}
