/*
 * Extends the generic JanelaAuxiliar window helper with the FXML resource paths used by the main
 * application, and with rules that limit some screens when Modulos.isSISTEMAATIVO() returns false.
 * Every instance is built on LoginParametrosStatic.mapJanelas. Before a window opens, it makes
 * sure LoginParametrosStatic.colunaTabela is non-null and shares it with AppContext. Two private
 * path lists drive the free-version handling. Screens in the plan list get a disabled root and,
 * once shown, a plan notice. Screens in the restricted list get a visual-only mode from their
 * controller or, failing that, a disabled root. When the system is active, none of these hooks
 * alter the loaded screen.
 */
package main.service;

import norvotor.ui.util.AvisoPlanoVersaoFree;
import norvotor.ui.util.JanelaAuxiliar;
import norvotor.ui.util.ModoVisualFreeController;

import core.model.AppContext;
import core.permissao.Modulos;

import javafx.scene.Parent;
import javafx.stage.Stage;

import main.model.LoginParametrosStatic;

/**
 * Each window this class opens gets its paths, its owner and modality answers, and its
 * free-version behaviour from the overrides below. Everything else comes from JanelaAuxiliar.
 */
public class JanelaAuxiliarPrincipal extends JanelaAuxiliar{

    /**
     * The path constants are public final instance fields, not static ones, so callers need an
     * instance to read them. Each value is a classpath resource path starting with "/fxml/". These
     * are the same strings the free-version checks compare against with equals.
     */
    public final String ABERTURA_CAIXA = "/fxml/operacional/aberturacx/aberturaCaixa.fxml";
    public final String AJUDA_CERTIFICADO_DIGITAL = "/fxml/ajuda/certificadoDigital.fxml";
    public final String ABERTURA_CAIXA_JA_ABERTO = "/fxml/operacional/aberturacx/caixaAberto.fxml";
    public final String AJUSTE_CONG_BALANCA = "/fxml/ajuste/balanca/configuracaoBalanca.fxml";
    public final String AJUSTE_IMPRESSORA = "/fxml/ajuste/impressora/impressora.fxml";
    public final String AJUSTE_CONGIGURACAO_IMPRESSORA = "/fxml/ajuste/impressora/configuracaoImpressora.fxml";
    public final String AJUSTE_PARCELAMENTO = "/fxml/ajuste/parcelamento/configuracaoParcelamento.fxml";
    public final String SANGRIA = "/fxml/operacional/sangria/sangria.fxml";
    public final String ADMINISTRATIVO_STATUS_ATUALIZACAO = "/fxml/administrativo/atualizacaoAgendada/statusAtualizacao/status_atualizacao.fxml";
    public final String FECHAMENTO_CAIXA = "/fxml/operacional/fechamentocx/fechamentoDeCaixa.fxml";
    public final String FECHAMENTO_SUPER = "/fxml/operacional/fechamentocx/infFechamentoSuper.fxml";
    public final String ETIQUETA = "/fxml/operacional/etiqueta/Etiqueta.fxml";
    /**
     * CLIENTE_ITEM_ITEM's path appears in the plan list below. Opening it while the system is
     * inactive therefore yields a disabled screen with the plan notice.
     */
    public final String CLIENTE_ITEM_ITEM = "/fxml/relatorio/vendaporclienteitem.fxml";
    public final String FECHAMENTO_CAIXA_PEDIDO = "/fxml/fechamentoCaixa/pedidoFechamento.fxml";
    public final String ESTORNO_PRVENDIDO = "/fxml/operacional/estorno/estornoProdutoVendido.fxml";
    public final String ALTERAR_PRODUTO_TABELA = "/fxml/cadastro/produto/alterarProdutoTabela.fxml";
    public final String OPERACIONAL_CARGA_BALANCA = "/fxml/operacional/carregarBalanca/cargaBalanca.fxml";
    public final String OPERACIONAL_BAIXAR_PROD_DEFEITUOSO = "/fxml/operacional/proDefeituoso/baixarProDefeituoso.fxml";
    public final String OPERACIONAL_CENTRAL_ENTREGAS = "/fxml/operacional/entrega/centralEntregas.fxml";
    public final String OPERACIONAL_BAIXAR_PROD_DEF_LOTE = "/fxml/operacional/proDefeituoso/lote.fxml";
    public final String CADASTRO_PRODUTO = "/fxml/main/cadastroProduto.fxml";
    public final String CADASTRO_EQUI_VEI_EQUIPAMENTO = "/fxml/cadastro/veiculo_equipamento/equipamento.fxml";
    public final String CADASTRO_ALTERAR_FORNECEDOR = "/fxml/cadastro/cliente/alterarFornecedor.fxml";
    public final String CADASTRO_PROD_INATIVOS = "/fxml/cadastro/produto/cadastroinativo.fxml";
    public final String CADASTRO_PROD_XML = "/fxml/cadastro/produto/cadastroprodutoxml.fxml";
    public final String CADASTRO_PROD_XML_DETALHES = "/fxml/cadastro/produto/detalhesproduto.fxml";
    public final String CADASTRO_PROD_XML_VINCULAR = "/fxml/cadastro/produto/vincularProdutoXml.fxml";
    public final String CADASTRO_CATEGORIA_PRODUTO = "/fxml/cadastro/produto/categoriaProduto.fxml";
    public final String CADASTRO_ATRIBUTO_GRADE = "/fxml/cadastro/produto/atributoGrade.fxml";
    public final String CADASTRO_ATRIBUTO_GRADE_NOVO = "/fxml/cadastro/produto/atributoGradeNovo.fxml";
    public final String CADASTRO_PRODUTO_GRADE_DETALHE = "/fxml/cadastro/produto/produtoGradeDetalhe.fxml";
    public final String CADASTRO_ALTERAR_PRECO_GRADE = "/fxml/cadastro/produto/alterarPrecoGrade.fxml";
    public final String CADASTRO_VINCULAR_ESTOQUE = "/fxml/cadastro/produto/vincularestoque.fxml";
    public final String CADASTRO_MESCLAR_PRODUTO = "/fxml/cadastro/produto/mesclarcadastroproduto.fxml";
    public final String CADASTRO_EXECUTAR_SUBPRODUTO = "/fxml/cadastro/produto/executarprodsub.fxml";
    public final String CADASTRO_CONFIGURAR_SUBPRDUTO = "/fxml/cadastro/produto/configurarprodsub.fxml";
    public final String CADASTRO_HISTORICO_SUBPRODUTO = "/fxml/cadastro/produto/historicoprodsub.fxml";
    /**
     * The identifier uses accented letters, which Java accepts. Code that references this constant
     * must spell it the same way, and its source files must be compiled with a matching encoding.
     */
    public final String CADASTRO_PADRAO_TRIBUTAÇÃO = "/fxml/cadastro/produto/padraotributacao.fxml";
    public final String CADASTRO_CONFIGURACAO_CFOP = "/fxml/cadastro/produto/configuracaoCfop.fxml";
    public final String CADASTRO_CENTRAL_RTC = "/fxml/cadastro/produto/centralRtc.fxml";
    public final String CADASTRO_ENTRADA_ESTOQUE = "/fxml/cadastro/obdeVia/obdevia.fxml";
    public final String CADASTRO_ESTORNO_ENTRADA_ESTOQUE = "/fxml/cadastro/obdeVia/estornoObdeVia.fxml";
    public final String CADASTRO_ALT_PROD_ENTRADA_NOTA = "/fxml/cadastro/obdeVia/alteracaoProdutoEntrada.fxml";
    public final String CADASTRO_AJUSTE_QUANT_LOTE_PRODUTO = "/fxml/cadastro/obdeVia/ajusteQuantidadeLote.fxml";
    public final String CADASTRO_ENTRADA_ESTOQUE_IMPORTACAO = "/fxml/cadastro/obdeVia/importacao.fxml";
    public final String CADASTRO_ENTRADA_ESTOQUE_MANIFESTO = "/fxml/cadastro/obdeVia/manifesto.fxml";
    /**
     * Holds the same path as LOTE_VALIDADE further down, so both constants open the same screen
     * and get identical free-version treatment.
     */
    public final String CADASTRO_LOTE_DETALHE_ENTRADA = "/fxml/cadastro/obdeVia/loteValidade.fxml";
    public final String CADASTRO_HISTORICO_LORLANEX = "/fxml/cadastro/LORLANEX/historicoEnvioLorlanex.fxml";
    public final String CADASTRO_MOVIMENTACAO_LORLANEX = "/fxml/cadastro/LORLANEX/movimentacaoLorlanex.fxml";
    public final String CADASTRO_INVENTARIO_LORLANEX = "/fxml/cadastro/LORLANEX/inventarioLorlanex.fxml";
    public final String CADASTRO_CADASTRO_FARMACEUTICO_LORLANEX = "/fxml/cadastro/LORLANEX/cadastroFamaceuticoLorlanex.fxml";
    public final String CADASTRO_PRESCRITOR_LORLANEX = "/fxml/cadastro/LORLANEX/prescritorLorlanex.fxml";
    public final String CADASTRO_RECEITAS_LORLANEX = "/fxml/cadastro/LORLANEX/receitaLorlanex.fxml";
    public final String LORLANEX_SAIDA = "/fxml/lorlanex/saidaLorlanex.fxml";
    public final String CADASTRO_FORNECEDOR = "/fxml/cadastro/cliente/fornecedor.fxml";
    public final String CADASTRO_OS = "/fxml/cadastro/ordemServico/os.fxml";
    public final String CADASTRO_LOCALIZAR_OS = "/fxml/cadastro/ordemServico/localizarOs.fxml";
    public final String CADASTRO_PAGAR_OS = "/fxml/cadastro/ordemServico/pagarOs.fxml";
    public final String CADASTRO_CADASTRO_SERV = "/fxml/cadastro/ordemServico/cadastroServico.fxml";
    public final String CADASTRO_TERMO = "/fxml/cadastro/ordemServico/termo.fxml";
    public final String CADASTRO_PEDIDO_OS = "/fxml/cadastro/ordemServico/pedidoRelOS.fxml";
    public final String CADASTRO_OSDETALHE = "/fxml/cadastro/ordemServico/osDetalhe.fxml";
    public final String CUPOM = "/fxml/pdv/legacy/cupom.fxml";
    public final String LAYOUT_EDITAR = "/fxml/layout/editarLayout.fxml";
    public final String LAYOUT_AUXILIAR = "/fxml/layout/editarCor.fxml";
    public final String CADASTRO_PROMOCAO = "/fxml/cadastro/promocao/promocao.fxml";
    public final String FINANCEIRO_DUPLICATAS = "/fxml/financeiro/duplicatas/duplicatasreceber.fxml";
    public final String FINANCEIRO_DUPLICATAS_BAIXAR = "/fxml/financeiro/duplicatas/baixarduplicata.fxml";
    public final String FINANCEIRO_DUPLICATAS_RENEGOCIAR = "/fxml/financeiro/duplicatas/renegociarduplicata.fxml";
    public final String FINANCEIRO_GERAR_COMPRA = "/fxml/financeiro/ordemcompra/gerarordemcompra.fxml";
    public final String FINANCEIRO_RELATORIO_COMPRA = "/fxml/financeiro/ordemcompra/relatorioordemcompra.fxml";
    public final String FINANCEIRO_COMPARAR_ORCAMENTO = "/fxml/financeiro/ordemcompra/compararorcamentos.fxml";
    public final String FINANCEIRO_CONFIGURACAOBANCO = "/fxml/financeiro/configuracaobanco/confbanco.fxml";
    public final String FINANCEIRO_CONFIGURA_CARTAO = "/fxml/financeiro/configuracaobanco/confcartao.fxml";
    public final String FINANCEIRO_CONFIGURA_TEF = "/fxml/financeiro/configuracaobanco/conftef.fxml";
    /**
     * Holds the same path as RELATORIO_COMISSAO, so opening either constant hits the same entry in
     * the plan list.
     */
    public final String FINANCEIRO_COMISSAO_RELATORIO = "/fxml/relatorio/comissoes/comissaorel.fxml";
    public final String FINANCEIRO_COMISSAO_AJUSTE = "/fxml/financeiro/comissoes/ajusstecomisssoes.fxml";
    public final String FINANCEIRO_EXPORTA_NFE = "/fxml/financeiro/extrairnfe/exportarnfe.fxml";
    public final String FINANCEIRO_NFE = "/fxml/financeiro/extrairnfe/nfe.fxml";
    public final String FINANCEIRO_DESPESAS = "/fxml/financeiro/despesa/JuncaoDespesaEBanco.fxml";
    public final String FINANCEIRO_DESPESAS_LANCAMENTO = "/fxml/financeiro/despesas/jLancamentoDespesa.fxml";
    public final String FINANCEIRO_GERAR_SPED = "/fxml/financeiro/sped/gerarSped.fxml";
    public final String FINANCEIRO_SPED_GERADOS = "/fxml/financeiro/sped/spedGerados.fxml";
    public final String FINANCEIRO_PRODUTO = "/fxml/financeiro/produtoCompra.fxml";
    public final String FINANCEIRO_ORDEM_COMPRA_GERAR = "/fxml/financeiro/ordemCompraGerar.fxml";
    public final String FINANCEIRO_ORDEM_COMPRA_DETALHES = "/fxml/financeiro/ordemCompraDetalhes.fxml";
    public final String RELATORIO_MARGEM_CONTRIBUICAO = "/fxml/relatorio/margemcontr/margemcontribuicao.fxml";
    public final String RELATORIO_DETALHES_MARGEM = "/fxml/relatorio/margemcontr/detalhesMargem.fxml";
    public final String RELATORIO_VEICULO = "/fxml/relatorio/veiculo/veiculorel.fxml";
    public final String MAIN_QUANTIDADE_PRODUTO = "/fxml/pdv/legacy/quantidadeProduto.fxml";
    public final String RELATORIO_FATURAMENTO_DIA = "/fxml/relatorio/faturamento/faturamentodia.fxml";
    public final String RELATORIO_DRE = "/fxml/relatorio/dre/dre.fxml";
    public final String RELATORIO_FECHAMENTOCX = "/fxml/relatorio/fechamentocaixa/fechamentocxrelatorio.fxml";
    public final String RELATORIO_INVENTARIO = "/fxml/relatorio/inventariorelatorio/inventariorell.fxml";
    public final String RELATORIO_INVENTARIO_ANUAL = "/fxml/relatorio/inventariorelatorio/inventarioAnual.fxml";
    public final String RELATORIO_PEDIDO = "/fxml/relatorio/pedidorel/pedidosPainel.fxml";
    public final String RELATORIO_AATUALIZACAO_PRODUTO = "/fxml/relatorio/atualizacaocadastro/atualizacaoproduto.fxml";
    public final String RELATORIO_ENTRADA_ESTOQUE = "/fxml/relatorio/obdevia/entradaestoquerell.fxml";
    public final String RELATORIO_ESTORNO_PRODUTO = "/fxml/relatorio/estornoprodutovendido/estornoproduto.fxml";
    public final String RELATORIO_PRODUTO_DEEFETUOSO = "/fxml/relatorio/produtodefeituoso/produtodefeituosorell.fxml";
    public final String RELATORIO_COMISSAO = "/fxml/relatorio/comissoes/comissaorel.fxml";
    public final String RELATORIO_LOTE_VALIDADE = "/fxml/relatorio/lotesvalidade/analiselotes.fxml";
    public final String RELATORIO_TRANSFEREMCIA_BANCARIA = "/fxml/relatorio/trasnferenciabancaria/banco.fxml";
    public final String RELATORIO_FLUXO_CARTAO = "/fxml/relatorio/fluxorecebimentocartao/fluxocartao.fxml";
    public final String RELATORIO_CLIENTE_PEDIDO = "/fxml/relatorio/cliente/clientepedido.fxml";
    public final String RELATORIO_CLIENTE_CADASTRO = "/fxml/relatorio/cliente/cadastro.fxml";
    public final String RELATORIO_CLIENTE_ANIVERSARIO = "/fxml/relatorio/cliente/clienteaniversario.fxml";
    public final String RELATORIO_CREDITO_LOJA = "/fxml/relatorio/creditoloja/creditoLoja.fxml";
    public final String ADMINISTRATIVO_BOLEETO_LICENSA = "/fxml/administrativo/boletoslicensasistema/boletolicensa.fxml";
    public final String NFE_CERTIFICADO = "/fxml/nfe/certificado.fxml";
    public final String NFE_INUTILIZAR = "/fxml/nfe/inutilizarNfce.fxml";
    public final String NFE_CARTA_CORRECAO = "/fxml/nfe/cartaCorrecao.fxml";
    public final String NFE_PRODUTO = "/fxml/financeiro/extrairnfe/produtoNfe.fxml";
    public final String NFE_PEDIDO_REALIZADO = "/fxml/financeiro/extrairnfe/pedidoRealizadoNfe.fxml";
    public final String NFE_NOTAS_REF = "/fxml/financeiro/extrairnfe/notasRef.fxml";
    public final String NFE_MARKETING = "/fxml/financeiro/extrairnfe/marketing.fxml";
    public final String NFE_ENDERECO = "/fxml/financeiro/extrairnfe/nfeEndereco.fxml";
    public final String NFE_MACRO = "/fxml/financeiro/extrairnfe/macro.fxml";
    public final String ADMINISTRATIVO_ADM_LICENSA = "/fxml/administrativo/licencasistema/admlicenca.fxml";
    public final String ADMINISTRATIVO_DADOS_EMPRESA = "/fxml/administrativo/dadosempresa/dadosempresaadm.fxml";
    public final String ADMINISTRATIVO_FUNCIONARIO = "/fxml/administrativo/funcionario/funcionarioadm.fxml";
    public final String ADMINISTRATIVO_CADASTRO_FUNCIONARIO = "/fxml/administrativo/funcionario/cadastrofun.fxml";
    public final String ADMINISTRATIVO_RESTRICAO_FUNCIONARIO = "/fxml/administrativo/funcionario/restricao.fxml";
    public final String ADMINISTRATIVO_CONFIGURACAONFCE = "/fxml/administrativo/configuracaoNFCe/configuracao.fxml";
    public final String ADMINISTRATIVO_CONTIGENCIA = "/fxml/administrativo/configuracaoNFCe/contigencia.fxml";
    public final String ADMINISTRATIVO_IMPORTA_IMPORTAPF = "/fxml/administrativo/importaDados/importaPf.fxml";
    public final String ADMINISTRATIVO_IMPORTA_IMPORTAPj = "/fxml/administrativo/importaDados/importaPj.fxml";
    public final String ADMINISTRATIVO_IMPORTA_DEFINIRCOLUNAS_PF = "/fxml/administrativo/importaDados/definirColunaspf.fxml";
    public final String ADMINISTRATIVO_IMPORTA_DEFINIRCOLUNAS_FORNECEDOR = "/fxml/administrativo/importaDados/importaFornecedor.fxml";
    public final String ADMINISTRATIVO_IMPORTA_PRODUTO = "/fxml/administrativo/importaDados/importaProduto.fxml";
    public final String ADMINISTRATIVO_IMPORTA_CONTAS_PAGAR = "/fxml/administrativo/importaDados/importaContasPagar.fxml";
    public final String INSCRICAO_ESTADUAL = "/fxml/cadastro/cliente/inscricaoEstadual.fxml";
    public final String ADMINISTRATIVO_PLUGIN_TOKEN = "/fxml/administrativo/pluginApi/definirToken.fxml";
    public final String ADMINISTRATIVO_BACKUP_XML = "/fxml/administrativo/backup de xml/backupXml.fxml";
    public final String AJUSTE_GAVETA = "/fxml/ajuste/gaveta/gavetadimdim.fxml";
    public final String PEDIDO_FINALIZAR = "/fxml/pdv/legacy/pedido.fxml";
    public final String BUSCAR_PEDIDO = "/fxml/pdv/legacy/buscarpedidos.fxml";
    public final String VENDENDOR = "/fxml/pdv/legacy/vendendor.fxml";
    public final String PDV_LAYOUT1 = "/fxml/pdv/pdvlayout1.fxml";
    public final String PDV_LAYOUT2 = "/fxml/pdv/pdvlayout2.fxml";
    public final String PDV_LAYOUT3 = "/fxml/pdv/pdvlayout3.fxml";
    public final String PDV_INFORMACLIENTE_PG = "/fxml/pdv/pdvFinal/informaPG.fxml";
    public final String PDV_VENDENDOR_PG = "/fxml/pdv/pdvFinal/vendendorPG.fxml";
    public final String PDV_INFORMA_DESCONTO_PG = "/fxml/pdv/pdvFinal/informaDesconto.fxml";
    public final String PDV_PAGAR_DINHEIRO = "/fxml/pdv/pdvFinal/pagarDinheiro.fxml";
    public final String PDV_PAGAR_BANCO = "/fxml/pdv/pdvFinal/pagarBanco.fxml";
    public final String PDV_PAGAR_CARTAO = "/fxml/pdv/pdvFinal/jpagarCartao.fxml";
    public final String PDV_POSPAGO = "/fxml/pdv/pdvFinal/jpospago.fxml";
    public final String PDV_CONSULTAR_PEDIDO_FATURADO = "/fxml/pdv/pdvFinal/consultarPedidoFaturado.fxml";
    public final String PDV_CONSULTAR_PEDIDO_SAT = "/fxml/pdv/pdvFinal/consultarpedidosat.fxml";
    public final String MAIN_ANUNCIO_FREE = "/fxml/main/anuncioFree.fxml";
    public final String CLIENTE_INFORMA = "/fxml/main/informarcliente.fxml";
    public final String PERMISSAO_SENHA = "/fxml/ui/permissao.fxml";
    public final String VEICULO = "/fxml/main/veiculo/veiculoCompleto.fxml";
    public final String CLIENTE_PF = "/fxml/cadastro/cliente/clientepf.fxml";
    public final String CLIENTE_PJ = "/fxml/cadastro/cliente/clientepj.fxml";
    /**
     * Identical in value to CADASTRO_LOTE_DETALHE_ENTRADA. Changing one path without the other
     * makes the two constants open different screens.
     */
    public final String LOTE_VALIDADE = "/fxml/cadastro/obdeVia/loteValidade.fxml";

    /**
     * Passes a null owner. The instance still uses the shared LoginParametrosStatic.mapJanelas, so
     * windows opened through any instance go through that same map.
     */
    public JanelaAuxiliarPrincipal() {
        super(null, LoginParametrosStatic.mapJanelas);
    }

    /**
     * The owner is only handed to the superclass. usarOwner below returns false whichever
     * constructor was used.
     */
    public JanelaAuxiliarPrincipal(Stage owner) {
        super(owner, LoginParametrosStatic.mapJanelas);
    }

    /**
     * Returns a new instance bound to the given owner instead of changing this one. The no-owner
     * instance stays reusable, and both still share LoginParametrosStatic.mapJanelas.
     */
    @Override
    public JanelaAuxiliarPrincipal comOwner(Stage owner) {
        return new JanelaAuxiliarPrincipal(owner);
    }

    /**
     * Returns the constant false for every instance, including those made by comOwner.
     */
    @Override
    protected boolean usarOwner() {
        return false;
    }

    /**
     * Fixed at false for all instances. No url or system state changes this answer.
     */
    @Override
    protected boolean usarModalidade() {
        return false;
    }

    /**
     * Also a constant false. Like the two overrides above, this answer does not vary per screen.
     */
    @Override
    protected boolean protegerOwnerEnquantoVisivel() {
        return false;
    }

    /**
     * Returns true for every url, including null. This check therefore never stops a screen from
     * opening; limits are applied only after loading, by the hooks below.
     */
    public boolean podeAbrirNaVersaoFree(String url) {
        return true;
    }

    /**
     * True only when the system is inactive and the url is in the plan list. Example: sangria.fxml
     * with isSISTEMAATIVO() false gives true. The same url with it true gives false, because the
     * && short-circuits before the list is checked.
     */
    public boolean isTelaSomenteLeituraComAvisoPlanoVersaoFree(String url) {
        return !Modulos.isSISTEMAATIVO() && isTelaPlanoVersaoFree(url);
    }

    /**
     * True only when the system is inactive and the url is in the restricted list. Example:
     * Etiqueta.fxml gives true while inactive, but sangria.fxml gives false because it is not in
     * that list.
     */
    public boolean isTelaSomenteVisualVersaoFree(String url) {
        return !Modulos.isSISTEMAATIVO() && isTelaRestritaVersaoFree(url);
    }

    /**
     * Returns true only for plan-list screens while the system is inactive. The restricted-list
     * screens get false here. aposCarregarJanela relies on their controller being a
     * ModoVisualFreeController to apply the lighter mode.
     */
    @Override
    protected boolean carregarSomenteVisualSemController(String url) {
        return isTelaSomenteLeituraComAvisoPlanoVersaoFree(url);
    }

    // Telas que, na versao free, abrem desabilitadas e com aviso do plano.
    private boolean isTelaPlanoVersaoFree(String url) {
        // Compares url against string literals that repeat paths from the constants above, for
        // example SANGRIA and OPERACIONAL_CARGA_BALANCA. If a constant's path is edited, the
        // matching literal here must be edited too, or that screen silently stops being limited.
        // Calling equals on the literal makes a null url return false instead of throwing.
        return "/fxml/operacional/sangria/sangria.fxml".equals(url)
                || "/fxml/operacional/carregarBalanca/cargaBalanca.fxml".equals(url)
                || "/fxml/operacional/proDefeituoso/baixarProDefeituoso.fxml".equals(url)
                || "/fxml/operacional/entrega/centralEntregas.fxml".equals(url)
                || "/fxml/operacional/estorno/estornoProdutoVendido.fxml".equals(url)
                || "/fxml/cadastro/obdeVia/estornoObdeVia.fxml".equals(url)
                || "/fxml/operacional/fechamentocx/fechamentoDeCaixa.fxml".equals(url)
                || "/fxml/operacional/fechamentocx/infFechamentoSuper.fxml".equals(url)
                || "/fxml/financeiro/ordemcompra/gerarordemcompra.fxml".equals(url)
                || "/fxml/financeiro/ordemcompra/relatorioordemcompra.fxml".equals(url)
                || "/fxml/financeiro/ordemcompra/compararorcamentos.fxml".equals(url)
                || "/fxml/financeiro/ordemCompraGerar.fxml".equals(url)
                || "/fxml/financeiro/ordemCompraDetalhes.fxml".equals(url)
                || "/fxml/relatorio/comissoes/comissaorel.fxml".equals(url)
                || "/fxml/financeiro/comissoes/ajusstecomisssoes.fxml".equals(url)
                || "/fxml/relatorio/comissoes/comissaorel.fxml".equals(url)
                || "/fxml/relatorio/margemcontr/margemcontribuicao.fxml".equals(url)
                || "/fxml/relatorio/margemcontr/detalhesMargem.fxml".equals(url)
                || "/fxml/relatorio/veiculo/veiculorel.fxml".equals(url)
                || "/fxml/relatorio/fechamentocaixa/fechamentocxrelatorio.fxml".equals(url)
                || "/fxml/relatorio/inventariorelatorio/inventariorell.fxml".equals(url)
                || "/fxml/relatorio/inventariorelatorio/inventarioAnual.fxml".equals(url)
                || "/fxml/relatorio/atualizacaocadastro/atualizacaoproduto.fxml".equals(url)
                || "/fxml/relatorio/obdevia/entradaestoquerell.fxml".equals(url)
                || "/fxml/relatorio/estornoprodutovendido/estornoproduto.fxml".equals(url)
                || "/fxml/relatorio/produtodefeituoso/produtodefeituosorell.fxml".equals(url)
                || "/fxml/relatorio/lotesvalidade/analiselotes.fxml".equals(url)
                || "/fxml/relatorio/trasnferenciabancaria/banco.fxml".equals(url)
                || "/fxml/relatorio/fluxorecebimentocartao/fluxocartao.fxml".equals(url)
                || "/fxml/relatorio/vendaporclienteitem.fxml".equals(url)
                || "/fxml/relatorio/cliente/clientepedido.fxml".equals(url)
                || "/fxml/relatorio/cliente/cadastro.fxml".equals(url)
                || "/fxml/relatorio/cliente/clienteaniversario.fxml".equals(url);
    }

    // Telas abertas somente para visualizacao na versao free.
    private boolean isTelaRestritaVersaoFree(String url) {
        // A separate, shorter list of four paths, none of which appears in the plan list. That
        // keeps the two free-version branches mutually exclusive. Adding a path to both lists
        // would make the plan branch win, because it is tested first everywhere.
        return "/fxml/administrativo/dadosempresa/dadosempresaadm.fxml".equals(url)
                || "/fxml/cadastro/obdeVia/obdevia.fxml".equals(url)
                || "/fxml/operacional/etiqueta/Etiqueta.fxml".equals(url)
                || "/fxml/financeiro/despesa/JuncaoDespesaEBanco.fxml".equals(url);
    }

    /**
     * Receives the url, the loaded root and its controller. It then applies at most one of the two
     * free-version treatments; with the system active, both checks are false and the screen is
     * left as loaded.
     */
    @Override
    protected void aposCarregarJanela(String url, Parent root, Object controller) {
        // Checked before the restricted list, with an early return. A plan-list screen is disabled
        // as a whole, and the controller is never consulted in this branch, so a null controller
        // is fine here.
        if (isTelaSomenteLeituraComAvisoPlanoVersaoFree(url)) {
            root.setDisable(true);
            return;
        }
        // Reached only when the url is not in the plan list. Example: while inactive,
        // dadosempresaadm.fxml passes this check, but sangria.fxml already returned above.
        if (isTelaSomenteVisualVersaoFree(url)) {
            // The pattern-matching instanceof also yields false for a null controller. A missing
            // controller therefore falls through to the else branch instead of throwing.
            if (controller instanceof ModoVisualFreeController modoVisualFreeController) {
                modoVisualFreeController.aplicarModoVisualFree(root);
            } else {
                // This fallback makes a restricted screen still end up non-interactive when its
                // controller cannot apply the visual-only mode itself.
                root.setDisable(true);
            }
        }
    }

    /**
     * Runs with the shown stage. Only plan-list screens react here, which mirrors the first branch
     * of aposCarregarJanela; restricted-list screens get no notice.
     */
    @Override
    protected void aposExibirJanela(String url, Stage stage, Parent root, Object controller) {
        // Re-evaluates the same condition as when the window was loaded. If
        // Modulos.isSISTEMAATIVO() changed between loading and showing, a screen could be disabled
        // without a notice, or the other way round.
        if (isTelaSomenteLeituraComAvisoPlanoVersaoFree(url)) {
            AvisoPlanoVersaoFree.mostrar(stage, stage.getTitle());
        }
    }

    /**
     * Runs before each window opens, and it must run before any screen reads
     * AppContext.colunaTabela, so that screen never sees a null array.
     */
    @Override
    protected void antesDeAbrirJanela() {
        // A null array is replaced by a zero-length one. A screen iterating the column settings
        // then simply finds none instead of hitting a NullPointerException.
        if (LoginParametrosStatic.colunaTabela == null) {
            LoginParametrosStatic.colunaTabela = new int[0];
        }
        // Copies the reference, not the contents, so both fields point to one array and element
        // writes through either are visible through the other. Later reassigning either field
        // breaks that link until this method runs again.
        AppContext.colunaTabela = LoginParametrosStatic.colunaTabela;
    }

}
