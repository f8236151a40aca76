/*
 * Defines the paged margin-by-product report as five queries under the query contract: parameter
 * and result records, typed keys, validation, and the query classes themselves. Page, chart and
 * detail queries receive a connection from the JDBC base class, prepare it as a read-only
 * repeatable-read transaction and pass the SQL work to MargemPaginaDao. The two export queries
 * open the connection themselves and hand it to a closeable resource. That resource reads page 0,
 * the totals and the company header when it is built, then serves later pages in the same
 * transaction until the caller closes it.
 */
package relatorio.consulta;

import conexao.ConexaoConsulta;
import conexao.consulta.ConsultaJdbc;

import consultas.contrato.Consulta;
import consultas.contrato.FalhaConsulta;
import consultas.contrato.ResultadoConsulta;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLTimeoutException;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CancellationException;

import relatorio.mragemcontribuicao.dao.MargemPaginaDao;

/** Consultas SQL página a página do relatório Margem por produtos. */
public final class ConsultasMargemLocal {
    /**
     * Upper bound for tamanho; both validar overloads reject any page size above this.
     */
    public static final int TAMANHO_PAGINA=50;
    private ConsultasMargemLocal(){}

    public enum Ordem{PRODUTO,CODIGO_BARRAS,CODIGO_PRODUTO,CARACTERISTICA,QUANTIDADE,CUSTO,FATURAMENTO,MARGEM}
    public enum OrdemDetalhe{DATA,PEDIDO,QUANTIDADE,CUSTO,FATURAMENTO,MARGEM}
    public record Parametros(ConsultaMargem.Parametros periodo,String busca,Ordem ordem,int pagina,int tamanho){
        /**
         * A null search becomes the empty string, so later code always receives a non-null busca.
         */
        public Parametros{busca=Objects.toString(busca,"");}
    }
    public record Item(String idProduto,String codigoBarras,String codigoProduto,String produto,String caracteristica,String categoria,BigDecimal quantidade,BigDecimal custo,BigDecimal faturamento,BigDecimal margem){}
    public record Resumo(long totalProdutos,BigDecimal quantidade,BigDecimal custo,BigDecimal faturamento,BigDecimal margem){}
    public record Pagina(List<Item> itens,Resumo resumo,int pagina,int tamanho,boolean temMais){
        /**
         * List.copyOf makes the item list immutable and rejects a null list or null elements.
         */
        public Pagina{itens=List.copyOf(itens);}
    }
    public record FaixaGrafico(String id,String rotulo,BigDecimal valor,boolean outros){}
    public record Graficos(List<FaixaGrafico> produtosFaturamento,List<FaixaGrafico> categoriasMargem,List<FaixaGrafico> categoriasFaturamento,long totalProdutos,long totalCategorias){
        /**
         * All three chart lists are copied into immutable lists, with the same null rejection as
         * Pagina.
         */
        public Graficos{produtosFaturamento=List.copyOf(produtosFaturamento);categoriasMargem=List.copyOf(categoriasMargem);categoriasFaturamento=List.copyOf(categoriasFaturamento);}
    }
    public record DetalheParametros(ConsultaMargem.Parametros periodo,String idProduto,OrdemDetalhe ordem,int pagina,int tamanho){}
    public record ItemDetalhe(long idEstoque,int idPedido,LocalDateTime dataHora,BigDecimal quantidade,BigDecimal custo,BigDecimal faturamento,BigDecimal margem){}
    public record ResumoDetalhe(long totalMovimentos,BigDecimal quantidade,BigDecimal custo,BigDecimal faturamento,BigDecimal margem){}
    public record ResultadoDetalhe(Item produto,List<ItemDetalhe> itens,ResumoDetalhe resumo,int pagina,int tamanho,boolean temMais){
        public ResultadoDetalhe{itens=List.copyOf(itens);}
    }

    /**
     * Each key ties a versioned string id to its parameter and result classes; the five keys match
     * the five queries returned by registrarInternas.
     */
    public static final Consulta.Chave<Parametros,Pagina> PAGINA=new Consulta.Chave<>("vendas.margem-produtos.pagina.v1",Parametros.class,Pagina.class);
    public static final Consulta.Chave<Parametros,Graficos> GRAFICO=new Consulta.Chave<>("vendas.margem-produtos.grafico.v1",Parametros.class,Graficos.class);
    public static final Consulta.Chave<DetalheParametros,ResultadoDetalhe> DETALHE=new Consulta.Chave<>("vendas.margem-produtos.detalhe-local.v1",DetalheParametros.class,ResultadoDetalhe.class);
    public static final Consulta.Chave<Parametros,Exportacao> EXPORTACAO=new Consulta.Chave<>("vendas.margem-produtos.exportacao.v1",Parametros.class,Exportacao.class);
    public static final Consulta.Chave<DetalheParametros,ExportacaoDetalhe> EXPORTACAO_DETALHE=new Consulta.Chave<>("vendas.margem-produtos.detalhe-exportacao.v1",DetalheParametros.class,ExportacaoDetalhe.class);

    /**
     * Returns one instance of each query, all using the default connection opener
     * ConexaoConsulta::abrirAtual.
     */
    public static List<Consulta<?,?>> registrarInternas(){
        return List.of(new ConsultaPagina(),new ConsultaGrafico(),new ConsultaDetalhe(),new AbrirExportacao(),new AbrirExportacaoDetalhe());
    }
    /**
     * Copies every field except the page number; exports use it to force page 0 when opening and
     * to request later pages with the original filter, order and size.
     */
    public static Parametros naPagina(Parametros p,int pagina){return new Parametros(p.periodo(),p.busca(),p.ordem(),pagina,p.tamanho());}
    public static DetalheParametros naPagina(DetalheParametros p,int pagina){return new DetalheParametros(p.periodo(),p.idProduto(),p.ordem(),pagina,p.tamanho());}
    /**
     * Rejects null parameters, delegates the period check to ConsultaMargem.validarPeriodo, then
     * requires an order, a page of 0 or more and a size from 1 to 50; for example tamanho 0 or 51
     * fails with PARAMETROS_INVALIDOS while pagina 0 passes.
     */
    private static void validar(Parametros p)throws FalhaConsulta{if(p==null)throw new FalhaConsulta(ResultadoConsulta.CodigoErro.PARAMETROS_INVALIDOS);ConsultaMargem.validarPeriodo(p.periodo());if(p.ordem()==null||p.pagina()<0||p.tamanho()<1||p.tamanho()>TAMANHO_PAGINA)throw new FalhaConsulta(ResultadoConsulta.CodigoErro.PARAMETROS_INVALIDOS);}
    /**
     * Same rules as the report version, plus a product id that is neither null nor blank.
     */
    private static void validar(DetalheParametros p)throws FalhaConsulta{if(p==null)throw new FalhaConsulta(ResultadoConsulta.CodigoErro.PARAMETROS_INVALIDOS);ConsultaMargem.validarPeriodo(p.periodo());if(p.idProduto()==null||p.idProduto().isBlank()||p.ordem()==null||p.pagina()<0||p.tamanho()<1||p.tamanho()>TAMANHO_PAGINA)throw new FalhaConsulta(ResultadoConsulta.CodigoErro.PARAMETROS_INVALIDOS);}
    /**
     * Every query gets the same tag set and the same fixed description of period, status, sign and
     * totals rules; only the key and the short description differ.
     */
    private static <P,R> Consulta.Descritor<P,R> descritor(Consulta.Chave<P,R> chave,String descricao){return new Consulta.Descritor<>(chave,descricao,List.of(),Set.of("relatorio.margem-produtos"),"Somente leitura, período 00:00 até 23:59 inclusive; status 3/6. Quantidade função 2 positiva, demais negativa. Custo função 1 negativo, nulo usa 0,01. Totais do filtro completo, antes da paginação.");}
    /**
     * Checks for interruption before touching the connection, then makes it read-only and
     * repeatable-read and turns autocommit off, so several DAO calls share one transaction and see
     * the same data.
     */
    private static void preparar(Connection cx)throws SQLException{conferirInterrupcao();cx.setReadOnly(true);cx.setTransactionIsolation(Connection.TRANSACTION_REPEATABLE_READ);cx.setAutoCommit(false);}
    /**
     * isInterrupted leaves the flag set; the unchecked CancellationException escapes the
     * SQLException handlers in ler, executar and the export constructors.
     */
    private static void conferirInterrupcao(){if(Thread.currentThread().isInterrupted())throw new CancellationException();}
    /**
     * Maps a SQL failure to a result code: a timeout exception or state "57014" gives
     * TEMPO_ESGOTADO, any state starting with "08" (for example "08006") gives
     * CONEXAO_INDISPONIVEL, and a null or other state gives FALHA_TECNICA.
     */
    private static FalhaConsulta falha(SQLException e){String s=e.getSQLState();return new FalhaConsulta(e instanceof SQLTimeoutException||"57014".equals(s)?ResultadoConsulta.CodigoErro.TEMPO_ESGOTADO:s!=null&&s.startsWith("08")?ResultadoConsulta.CodigoErro.CONEXAO_INDISPONIVEL:ResultadoConsulta.CodigoErro.FALHA_TECNICA);}

    /**
     * quantidadeRegistros counts only the rows on the returned page, not resumo.totalProdutos.
     */
    public static final class ConsultaPagina extends ConsultaJdbc<Parametros,Pagina>{
        public ConsultaPagina(){this(ConexaoConsulta::abrirAtual);} public ConsultaPagina(ConexaoConsulta.Abertura abrir){super(ConsultasMargemLocal.descritor(PAGINA,"Produtos e margem em páginas SQL de até 50"),abrir);} public void validar(Parametros p)throws FalhaConsulta{ConsultasMargemLocal.validar(p);} protected Pagina ler(Connection cx,Parametros p)throws SQLException{preparar(cx);return new MargemPaginaDao().pagina(cx,p);} public long quantidadeRegistros(Pagina r){return r.itens().size();}
    }
    /**
     * The record count is the sum of the sizes of the three chart lists.
     */
    public static final class ConsultaGrafico extends ConsultaJdbc<Parametros,Graficos>{
        public ConsultaGrafico(){this(ConexaoConsulta::abrirAtual);} public ConsultaGrafico(ConexaoConsulta.Abertura abrir){super(ConsultasMargemLocal.descritor(GRAFICO,"Top produtos e categorias sobre o filtro completo"),abrir);} public void validar(Parametros p)throws FalhaConsulta{ConsultasMargemLocal.validar(p);} protected Graficos ler(Connection cx,Parametros p)throws SQLException{preparar(cx);return new MargemPaginaDao().graficos(cx,p);} public long quantidadeRegistros(Graficos r){return r.produtosFaturamento().size()+r.categoriasMargem().size()+r.categoriasFaturamento().size();}
    }
    /**
     * As with the page query, the count covers only the movements on this page.
     */
    public static final class ConsultaDetalhe extends ConsultaJdbc<DetalheParametros,ResultadoDetalhe>{
        public ConsultaDetalhe(){this(ConexaoConsulta::abrirAtual);} public ConsultaDetalhe(ConexaoConsulta.Abertura abrir){super(ConsultasMargemLocal.descritor(DETALHE,"Movimentos do produto por ID em páginas SQL de até 50"),abrir);} public void validar(DetalheParametros p)throws FalhaConsulta{ConsultasMargemLocal.validar(p);} protected ResultadoDetalhe ler(Connection cx,DetalheParametros p)throws SQLException{preparar(cx);return new MargemPaginaDao().detalhe(cx,p);} public long quantidadeRegistros(ResultadoDetalhe r){return r.itens().size();}
    }

    /**
     * Unlike the JDBC queries, executar opens the connection directly and returns it inside an
     * Exportacao, which now owns it and must be closed by the caller. SQLExceptions from opening
     * or construction go through falha; runtime exceptions pass unchanged. The reported count is
     * totalProdutos for the whole filter.
     */
    public static final class AbrirExportacao implements Consulta<Parametros,Exportacao>{
        private final ConexaoConsulta.Abertura abrir;
        public AbrirExportacao(){this(ConexaoConsulta::abrirAtual);}public AbrirExportacao(ConexaoConsulta.Abertura abrir){this.abrir=Objects.requireNonNull(abrir);}public Descritor<Parametros,Exportacao> descritor(){return ConsultasMargemLocal.descritor(EXPORTACAO,"Exportação completa de produtos em snapshot único");}public void validar(Parametros p)throws FalhaConsulta{ConsultasMargemLocal.validar(p);}public Exportacao executar(Parametros p)throws FalhaConsulta{try{return new Exportacao(abrir.abrir(),p);}catch(SQLException e){throw falha(e);}}public long quantidadeRegistros(Exportacao r){return r.resumo().totalProdutos();}
    }
    /**
     * Detail counterpart of AbrirExportacao; the connection passes to ExportacaoDetalhe and the
     * count is totalMovimentos of the whole filter.
     */
    public static final class AbrirExportacaoDetalhe implements Consulta<DetalheParametros,ExportacaoDetalhe>{
        private final ConexaoConsulta.Abertura abrir;
        public AbrirExportacaoDetalhe(){this(ConexaoConsulta::abrirAtual);}public AbrirExportacaoDetalhe(ConexaoConsulta.Abertura abrir){this.abrir=Objects.requireNonNull(abrir);}public Descritor<DetalheParametros,ExportacaoDetalhe> descritor(){return ConsultasMargemLocal.descritor(EXPORTACAO_DETALHE,"Exportação completa dos movimentos do produto em snapshot único");}public void validar(DetalheParametros p)throws FalhaConsulta{ConsultasMargemLocal.validar(p);}public ExportacaoDetalhe executar(DetalheParametros p)throws FalhaConsulta{try{return new ExportacaoDetalhe(abrir.abrir(),p);}catch(SQLException e){throw falha(e);}}public long quantidadeRegistros(ExportacaoDetalhe r){return r.resumo().totalMovimentos();}
    }

    private abstract static class Recurso implements AutoCloseable{
        /**
         * conferir throws IllegalStateException once closed and CancellationException on
         * interruption, guarding every public accessor. falhaAbertura closes the connection and
         * attaches any close error to the original exception as suppressed. close runs once: it
         * rolls back when autocommit is off, which is the case after preparar, and the finally
         * block closes the connection even if the rollback fails.
         */
        final Connection cx;boolean fechado;List<String> empresa;Recurso(Connection cx){this.cx=cx;}final void conferir(){if(fechado)throw new IllegalStateException("Exportação encerrada.");ConsultasMargemLocal.conferirInterrupcao();}final void falhaAbertura(Exception original){try{close();}catch(SQLException e){original.addSuppressed(e);}}public final List<String> cabecalhoEmpresa(){conferir();return empresa;}@Override public final void close()throws SQLException{if(fechado)return;fechado=true;try{if(!cx.getAutoCommit())cx.rollback();}finally{cx.close();}}
    }
    public static final class Exportacao extends Recurso{
        /**
         * primeira holds the page read while opening and is handed out once; resumo and graficos
         * stay fixed for the resource's lifetime.
         */
        private final Parametros parametros;private final Resumo resumo;private final Graficos graficos;private Pagina primeira;
        /**
         * Ignores the requested page and reads page 0, then the charts and the company header, all
         * in one repeatable-read transaction, so totals, charts and pages agree. On any SQL or
         * runtime failure the connection is closed before rethrowing.
         */
        private Exportacao(Connection cx,Parametros p)throws SQLException{super(cx);parametros=naPagina(p,0);try{preparar(cx);MargemPaginaDao dao=new MargemPaginaDao();primeira=dao.pagina(cx,parametros);resumo=primeira.resumo();graficos=dao.graficos(cx,parametros);empresa=dao.cabecalhoEmpresa(cx);}catch(SQLException|RuntimeException e){falhaAbertura(e);throw e;}}
        /**
         * The first request for page 0 returns the cached page and clears it, so a second
         * lerPagina(0) queries again. Other pages reuse the filter and size from opening and pass
         * the stored resumo to the DAO. For example lerPagina(2) with tamanho 50 asks the DAO for
         * page 2 of the same ordered result.
         */
        public Pagina lerPagina(int pagina)throws SQLException{conferir();if(pagina<0)throw new IllegalArgumentException("Página inválida.");if(pagina==0&&primeira!=null){Pagina r=primeira;primeira=null;return r;}return new MargemPaginaDao().pagina(cx,naPagina(parametros,pagina),resumo);}public Resumo resumo(){conferir();return resumo;}public Graficos graficos(){conferir();return graficos;}
    }
    public static final class ExportacaoDetalhe extends Recurso{
        private final DetalheParametros parametros;private final ResumoDetalhe resumo;private final Item produto;private ResultadoDetalhe primeira;
        /**
         * Reads page 0 of the product's movements, takes the totals and the product row from it,
         * then the company header, in one transaction; any failure closes the connection and
         * rethrows.
         */
        private ExportacaoDetalhe(Connection cx,DetalheParametros p)throws SQLException{super(cx);parametros=naPagina(p,0);try{preparar(cx);MargemPaginaDao dao=new MargemPaginaDao();primeira=dao.detalhe(cx,parametros);resumo=primeira.resumo();produto=primeira.produto();empresa=dao.cabecalhoEmpresa(cx);}catch(SQLException|RuntimeException e){falhaAbertura(e);throw e;}}
        /**
         * As in Exportacao, page 0 is served from the cache once; later pages also pass the stored
         * product and totals so every page reports the same values as the first.
         */
        public ResultadoDetalhe lerPagina(int pagina)throws SQLException{conferir();if(pagina<0)throw new IllegalArgumentException("Página inválida.");if(pagina==0&&primeira!=null){ResultadoDetalhe r=primeira;primeira=null;return r;}return new MargemPaginaDao().detalhe(cx,naPagina(parametros,pagina),resumo,produto);}public ResumoDetalhe resumo(){conferir();return resumo;}public Item produto(){conferir();return produto;}
    }
}
