/*
 * JavaFX controller for the movement-detail table of one product, built on the shared table
 * controller. `configurar` receives the product and filter context from the panel, fills the
 * header labels and starts the first page query; changing the sort order restarts that query. Each
 * page runs as a background Task through `Fonte`, and a result is applied only while the
 * generation counter and the current task still match, so stale responses are dropped. Pages
 * append rows deduplicated by stock id, and export reuses the last applied parameters through
 * `Fonte.exportacao` and `MargemExportador`.
 */
package relatorio.margempainel.controller;

import consultas.execucao.ConsultasLocais;

import java.nio.file.Path;
import java.time.format.DateTimeFormatter;
import java.util.function.BooleanSupplier;
import java.util.prefs.Preferences;

import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;

import relatorio.consulta.ConsultaMargem;
import relatorio.consulta.ConsultasMargemLocal;

public class MargemDetalhesController
  extends MargemTabelaController<ConsultasMargemLocal.ItemDetalhe>{
  @FXML private ComboBox<ConsultasMargemLocal.OrdemDetalhe> ordem;
  @FXML private Label produto;
  @FXML private Label identificacao;
  @FXML private Label filtros;
  /**
   * The public constructor wires this to ConsultasLocais; the package constructor lets another
   * source be supplied.
   */
  private final Fonte fonte;
  private MargemPainelController.ContextoDetalhes contexto;
  /**
   * `aplicados` holds the last successfully loaded query reset to page 0, while `solicitados` is
   * the first-page request last issued. `possuiConsulta` depends only on `aplicados`.
   */
  private ConsultasMargemLocal.DetalheParametros aplicados;
  private ConsultasMargemLocal.DetalheParametros solicitados;
  public MargemDetalhesController(){
    this(new Fonte(){
      public ConsultasMargemLocal.ResultadoDetalhe detalhe(
          ConsultasMargemLocal.DetalheParametros p){
        return ConsultasLocais.exigir(ConsultasMargemLocal.DETALHE,p);}
      public ConsultasMargemLocal.ExportacaoDetalhe exportacao(
          ConsultasMargemLocal.DetalheParametros p){
        return ConsultasLocais.exigir(
            ConsultasMargemLocal.EXPORTACAO_DETALHE,p);}},
        dialogosPadrao(),MargemTabelaController::permitido,null);}
  MargemDetalhesController(Fonte fonte,Dialogos dialogos,
      BooleanSupplier autorizado,Preferences preferencias){
    super(dialogos,autorizado,preferencias);
    this.fonte=fonte;}
  @FXML private void initialize(){
    inicializarTabela();
    ordem.getItems().setAll(ConsultasMargemLocal.OrdemDetalhe.values());
    ordem.setConverter(converter(MargemDetalhesController::rotuloOrdem));
    // The initial value is set before the listener is added, so it triggers no query.
    ordem.setValue(ConsultasMargemLocal.OrdemDetalhe.DATA);
    ordem.valueProperty().addListener((observavel,antigo,novo)->{
      // Re-queries only after a context has been configured and while no export is running.
      if(novo!=null&&contexto!=null&&ativa()&&!exportando)
        iniciarConsulta(parametros());});
    atualizarControles();}
  void configurar(MargemPainelController.ContextoDetalhes contexto){
    // A context from another session, or an inactive controller, makes this call `fechar` instead
    // of showing the data.
    if(!ativa()||!sessao.equals(contexto.sessao())){fechar();return;}
    this.contexto=contexto;
    produto.setText(contexto.produto().produto()+" • "
        +texto(contexto.produto().caracteristica()));
    identificacao.setText(
        "Código: "+texto(contexto.produto().codigoProduto())
        +" • Código de barras: "
        +texto(contexto.produto().codigoBarras()));
    ConsultaMargem.Parametros p=contexto.parametros().periodo();
    DateTimeFormatter data=DateTimeFormatter.ofPattern("dd/MM/yyyy");
    MargemPainelController.Rotulos r=contexto.rotulos();
    filtros.setText("Período: "+data.format(p.inicio())+" a "
        +data.format(p.fim())+" • Funcionário: "+r.funcionario()
        +" • Segmento: "+r.segmento()+" • Fornecedor: "
        +r.fornecedor());
    iniciarConsulta(parametros());}
  /**
   * Null or blank text shows the same em dash used by `MargemCampos.formatar`.
   */
  private static String texto(String s){return s==null||s.isBlank()?"—":s;}
  private ConsultasMargemLocal.DetalheParametros parametros(){
    return new ConsultasMargemLocal.DetalheParametros(
        contexto.parametros().periodo(),contexto.produto().idProduto(),
        ordem.getValue(),0,ConsultasMargemLocal.TAMANHO_PAGINA);}
  @Override protected MargemCampos.Secao secao(){
    return MargemCampos.Secao.DETALHES;}
  @Override protected Object valor(MargemCampos.Campo campo,
      ConsultasMargemLocal.ItemDetalhe item){
    return MargemCampos.valor(campo,item);}
  @Override protected boolean possuiConsulta(){return aplicados!=null;}
  @Override protected void invalidarConsulta(){
    aplicados=null;solicitados=null;contexto=null;
    produto.setText("");identificacao.setText("");filtros.setText("");}
  @Override protected void atualizarEspecificos(boolean bloqueado){
    ordem.setDisable(bloqueado);}
  private void iniciarConsulta(ConsultasMargemLocal.DetalheParametros p){
    // Pending page loads are cancelled and the table and applied query are cleared before page 0
    // is requested, so old rows never mix with new ones.
    cancelarPaginas();
    aplicados=null;limparTabela();
    solicitados=ConsultasMargemLocal.naPagina(p,0);
    consultar(solicitados);}
  private void consultar(
      ConsultasMargemLocal.DetalheParametros p){
    // The generation at submission is captured so both handlers can detect that the table was
    // reset meanwhile.
    long geracaoInicial=geracao;
    Task<ConsultasMargemLocal.ResultadoDetalhe> tarefa=new Task<>(){
      @Override protected ConsultasMargemLocal.ResultadoDetalhe call()
          throws Exception{
        // Context is required both before and after the blocking call, so a context lost during
        // the query fails the task instead of delivering data.
        exigirContexto();
        ConsultasMargemLocal.ResultadoDetalhe r=fonte.detalhe(p);
        exigirContexto();
        return r;}};
    tarefaPagina=tarefa;
    status.setText(p.pagina()==0
        ?"Consultando movimentos..."
        :"Carregando mais movimentos...");
    atualizarControles();
    tarefa.setOnSucceeded(e->{
      // Results are ignored if the controller is inactive, the generation changed, or a newer task
      // replaced this one.
      if(!ativa()||geracao!=geracaoInicial||tarefaPagina!=tarefa) return;
      tarefaPagina=null;
      ConsultasMargemLocal.ResultadoDetalhe r=tarefa.getValue();
      // `aplicados` stays at page 0 while `pagina` records the loaded page; after page 2 loads,
      // `carregarMais` requests page 3.
      aplicados=ConsultasMargemLocal.naPagina(p,0);
      pagina=p.pagina();
      temMais=r.temMais();
      total=r.resumo().totalMovimentos();
      for(ConsultasMargemLocal.ItemDetalhe item:r.itens())
        if(ids.add(item.idEstoque()))tabela.getItems().add(item);
      // Totals come from the first page's summary only; later pages leave them unchanged.
      if(p.pagina()==0)
        mostrarTotais(r.resumo().quantidade(),r.resumo().custo(),
            r.resumo().faturamento(),r.resumo().margem());
      mostrarContagem("movimentos");});
    tarefa.setOnFailed(e->{
      if(!ativa()||geracao!=geracaoInicial||tarefaPagina!=tarefa) return;
      tarefaPagina=null;
      status.setText("Não foi possível consultar os movimentos. "
          +"Reabra os detalhes para tentar novamente.");
      atualizarControles();});
    executor.submit(tarefa);}
  @Override protected void carregarMais(){
    // Does nothing while exporting, while a page is loading, before any successful load, or when
    // the source reported no more rows.
    if(!ativa()||exportando||tarefaPagina!=null||aplicados==null
        ||!temMais)return;
    consultar(ConsultasMargemLocal.naPagina(aplicados,pagina+1));}
  @Override MargemExportador.Plano capturarExportacao(){
    // Export needs a completed load, because the plan is built from the applied parameters and
    // context labels.
    if(aplicados==null)throw new IllegalStateException("Aguarde os movimentos.");
    MargemPainelController.Rotulos r=contexto.rotulos();
    return new MargemExportador.Plano(contexto.parametros(),aplicados,
        r.funcionario(),r.segmento(),r.fornecedor(),selecionados());}
  @Override protected void gravar(Path arquivo,boolean pdf,
      MargemExportador.Plano plano,Runnable verificar)throws Exception{
    // Try-with-resources closes the export stream even when writing the PDF or Excel file fails.
    try(ConsultasMargemLocal.ExportacaoDetalhe fluxo=
            fonte.exportacao(plano.detalhe())){
      MargemExportador.Dados dados=MargemExportador.detalhes(fluxo);
      if(pdf)MargemExportador.gravarPdf(arquivo,plano,dados,verificar);
      else MargemExportador.gravarExcel(arquivo,plano,dados,verificar);}}
  static String rotuloOrdem(ConsultasMargemLocal.OrdemDetalhe ordem){
    return switch(ordem){
      case DATA->"Data mais recente";case PEDIDO->"Pedido";
      case QUANTIDADE->"Maior quantidade";case CUSTO->"Maior custo";
      case FATURAMENTO->"Maior faturamento";
      case MARGEM->"Maior margem";};}
  /**
   * Both methods may throw; failures from `detalhe` surface through the task's failed handler.
   */
  interface Fonte{
    ConsultasMargemLocal.ResultadoDetalhe detalhe(
        ConsultasMargemLocal.DetalheParametros p)throws Exception;
    ConsultasMargemLocal.ExportacaoDetalhe exportacao(
        ConsultasMargemLocal.DetalheParametros p)throws Exception;}
}
