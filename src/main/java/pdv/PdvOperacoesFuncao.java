/*
 * Implements the PDV operations by forwarding each call to a single FuncaoPDV built for the given
 * stage, mostly one call to one method. The constructor also wraps that FuncaoPDV in a
 * PdvContextAdapter, and that adapter is what gets installed into and removed from the shared
 * PdvContext. executar maps each PdvAcao to one or more legacy calls and opens the delivery and
 * product-return windows itself. After a return refunded as store credit, the returned customer is
 * set on the open sale. Database work opens its own connection for each call.
 */
package pdv;

import norvotor.ui.util.Alerta;
import norvotor.ui.util.JanelaAuxiliar;

import conexao.ConexaoBD;

import core.model.AppContext;
import core.model.SegmentoRegra;
import core.permissao.Permissao;

import java.sql.Connection;
import java.util.Objects;
import java.util.function.BiConsumer;

import javafx.scene.input.KeyEvent;
import javafx.stage.Stage;

import operacional.entrega.controller.CadastroEntregaController;
import operacional.estornoProdutoVendido.controller.EstornoProdutoVendidoController;
import operacional.estornoProdutoVendido.model.DevolucaoResultado;
import operacional.estornoProdutoVendido.model.TipoRessarcimento;

/**
 * Executor de ações do PDV que delega para a função legada.
 */
final class PdvOperacoesFuncao implements PdvOperacoes {

    /**
     * Holds the sale state; every operation here acts on this one instance.
     */
    private final FuncaoPDV funcao;
    private final Stage stage;
    /**
     * Built around funcao, so it must be created after it; this same adapter instance is what
     * configurar installs and limparSe is asked to remove.
     */
    private final PdvContextAdapter contexto;

    PdvOperacoesFuncao(Stage stage) throws Exception {
        this.stage = Objects.requireNonNull(stage, "stage");
        this.funcao = new FuncaoPDV(stage);
        this.contexto = new PdvContextAdapter(funcao);
    }

    @Override
    public void conectar(PdvTelaBindings bindings) {
        funcao.conectar(bindings);
    }

    @Override
    public void ativarContexto() {
        PdvContext.configurar(contexto);
    }

    @Override
    public boolean desativarContexto() {
        // Returns whatever PdvContext.limparSe reports for this instance's adapter.
        return PdvContext.limparSe(contexto);
    }

    @Override
    public void definirCarregadorPedidoAberto(PdvPedidoPendente.Carregador carregador) {
        contexto.definirCarregadorPedidoAberto(carregador);
    }

    @Override
    public void definirAtualizadorCreditoLimite(BiConsumer<String, String> atualizador) {
        funcao.setAtualizadorCreditoLimite(atualizador);
    }

    @Override
    public void reiniciar() {
        funcao.reset();
    }

    @Override
    public void executar(PdvAcao acao) {
        Objects.requireNonNull(acao, "acao");
        // Arrow cases do not fall through; a PdvAcao constant not listed here matches no case, so
        // the call does nothing.
        switch (acao) {
            case EXIBIR_CUPOM -> funcao.painelCupom();
            case EXCLUIR_ULTIMO_ITEM -> funcao.deleteUltimaLinha();
            case EXCLUIR_ITEM -> funcao.deleteItemLinha();
            case FOCAR_QUANTIDADE -> funcao.txQuantidadeRequerFoco();
            case PESQUISAR_PRODUTO -> funcao.abrirPesquisaAvancadaProduto();
            case PESQUISAR_PEDIDO_ABERTO -> funcao.pesquisarPedidoAberto();
            case INFORMAR_CLIENTE -> funcao.infClienteFx("", RetornarPara.SEM_RETORNO, stage);
            case EXCLUIR_PEDIDO -> funcao.deletarPedido();
            case PAGAR_DINHEIRO -> funcao.pagamentoDinheiro();
            case PAGAR_CARTAO -> funcao.pagamentoCartao();
            case PAGAR_BANCO -> funcao.pagamentoBanco();
            case PAGAR_POS_PAGO -> funcao.pagarViaPospago();
            case PAGAR_CREDITO_LOJA -> funcao.pagamentoCreditoLoja();
            case FINALIZAR_FATURAMENTO -> funcao.finalizarFaturamento();
            // The coupon panel is shown first and the weight read after it; the two scroll actions
            // below follow the same order.
            case PESAR_PRODUTO -> {
                funcao.painelCupom();
                funcao.funcaoPegaPeso();
            }
            case RECEBER_POS_PAGO -> funcao.receberPospago();
            case SANGRIA -> funcao.sangria();
            case FECHAR_CAIXA -> funcao.fecharCaixa();
            case LOGOFF -> funcao.logof();
            case APLICAR_DESCONTO_ITEM -> funcao.darDescontoItem();
            case APLICAR_DESCONTO_RATEIO -> funcao.darDescontoRateio();
            case PESQUISAR_PEDIDO_SAT -> funcao.pesqPedSat();
            case INFORMAR_VENDEDOR -> funcao.infVendedorFx("INFORME O VENDEDOR", RetornarPara.SEM_RETORNO, stage);
            case CONSULTAR_PEDIDOS_FATURADOS -> funcao.consultaPedidosFaturado();
            case MARCAR_PEDIDO_PARA_ENTREGA -> abrirCadastroEntrega();
            case ABRIR_GAVETA -> funcao.verificarPermGaveta();
            case NOVO_REGISTRO -> funcao.novoRegistro();
            case ABRIR_CAIXA -> funcao.funcaoAberturaCaixa();
            case ABRIR_ADMINISTRATIVO_TEF -> funcao.funcaoTefADM();
            case EMITIR_NOTA_FISCAL -> funcao.emitirNotaFiscal();
            case ROLAR_CUPOM_PARA_CIMA -> {
                funcao.painelCupom();
                funcao.rolarScrollParaCima();
            }
            case ROLAR_CUPOM_PARA_BAIXO -> {
                funcao.painelCupom();
                funcao.rolarScroll();
            }
            case ABRIR_DEVOLUCAO_PRODUTO -> abrirDevolucaoProduto();
            case INFORMAR_VEICULO_OU_EQUIPAMENTO -> {
                if (SegmentoRegra.usaEquipamento(AppContext.tipoRamoAtividade)) {
                    funcao.informarEquipamento();
                } else {
                    funcao.informarVeiculo();
                }
            }
            case ADICIONAR_OBSERVACAO_ITEM -> funcao.observacaoItem();
            case ADICIONAR_OBSERVACAO_CUPOM -> funcao.observacaoCupom();
            // Opening an order runs the same search as PESQUISAR_PEDIDO_ABERTO.
            case ABRIR_PEDIDO -> funcao.pesquisarPedidoAberto();
            case APLICAR_DESCONTO_ITEM_SELECIONADO -> funcao.darDescontoItemSelecionado();
            case EXCLUIR_ITEM_SELECIONADO -> funcao.deleteItemSelecionado();
            case CORRIGIR_LOTE_PRODUTO_SELECIONADO -> funcao.abrirCorrecaoLoteProdutoSelecionado();
            // These actions only change the screen and, as the message states, belong to
            // PdvSessao; passing one here is a programming error.
            case FOCAR_CODIGO_PRODUTO,
                 CONSULTAR_PRECO,
                 FECHAR_PDV,
                 ABRIR_MENU,
                 ALTERNAR_TELA_EXPANDIDA ->
                    throw new IllegalArgumentException("Acao visual deve ser tratada por PdvSessao: " + acao);
        }
    }

    private void abrirCadastroEntrega() {
        Integer idPedido = funcao.getPedidoFinalizadoParaEntrega();
        // With no finished sale, an info message is shown instead of opening an empty delivery
        // form.
        if (idPedido == null) {
            Alerta.mostrarInfo(stage, "Entrega",
                    "Finalize uma venda neste PDV antes de marcar o pedido para entrega.");
            return;
        }
        try {
            // The controller receives the order id and a completion callback that reports that
            // same id to funcao as delivered; any failure to open the window becomes an alert.
            new JanelaAuxiliar(stage).showFullComEscalaDaOrigem("Entrega do pedido " + idPedido,
                    "/fxml/operacional/entrega/cadastroEntrega.fxml",
                    (CadastroEntregaController controller) ->
                            controller.configurarPedidoInicial(idPedido, () -> funcao.concluirCadastroEntrega(idPedido)));
        } catch (Exception e) {
            Alerta.mostrarAlerta(stage, "Não foi possível abrir o cadastro de entrega: " + e.getMessage());
        }
    }

    private void abrirDevolucaoProduto() {
        // Permission is checked before any window is opened.
        if (!Permissao.isPermEstornoProduto()) {
            Alerta.mostrarInfo(stage, "Restrição", "Acesso bloqueado pelo administrador!");
            return;
        }
        try {
            new JanelaAuxiliar(stage).showFullComPerfilTelaPrincipal("Devolução de produto",
                    "/fxml/operacional/estorno/estornoProdutoVendido.fxml",
                    (EstornoProdutoVendidoController controller) -> controller.setAoConcluir(this::informarClienteDaDevolucao));
        } catch (Exception e) {
            Alerta.mostrarAlerta(stage, "Falha ao abrir devolução de produto: " + e.getMessage());
        }
    }

    private void informarClienteDaDevolucao(DevolucaoResultado resultado) {
        // Only a refund as store credit needs a customer on the sale; null results and other
        // refund types leave the sale untouched.
        if (resultado == null || resultado.getTipoRessarcimento() != TipoRessarcimento.CREDITO) {
            return;
        }
        // The connection closes when the block ends; a PF customer id takes priority over PJ, and
        // if neither is set the connection is opened and closed with no change.
        try (Connection cx = new ConexaoBD().conexao_2) {
            if (resultado.getIdClientePf() != null) {
                funcao.setClientePF(resultado.getIdClientePf(), cx);
            } else if (resultado.getIdClientePj() != null) {
                funcao.setClientePJ(resultado.getIdClientePj(), cx);
            }
        } catch (Exception e) {
            // The return is already complete at this point, so the message only reports that the
            // customer could not be set on the sale.
            Alerta.mostrarAlerta(stage, "A devolução foi concluída, mas não foi possível informar o cliente no PDV: "
                    + e.getMessage());
        }
    }

    @Override
    public void confirmarCodigoProduto() {
        funcao.acaoEnterProduto();
    }

    @Override
    public void consultarProduto(String codigoProduto) {
        funcao.acaoEnterProduto(codigoProduto);
    }

    @Override
    public void tratarTeclaCodigoProduto(KeyEvent evento) {
        funcao.funcaoEntreProduto(evento);
    }

    @Override
    public void informarQuantidadePeloCodigo() {
        funcao.informarQuantidadePeloCampoCodigo();
    }

    @Override
    public void confirmarQuantidade() {
        funcao.perdarFocusQuantidade();
    }

    @Override
    public void ativarEdicaoPeloCampoPesquisa() {
        funcao.ativarEdicaoPeloCampoPesquisa();
    }

    @Override
    public void definirModoConsulta(boolean ativo) {
        funcao.setConsutPreco(ativo);
    }

    @Override
    public void focarCodigoProduto() {
        funcao.txCodigoRequerFoco();
    }

    @Override
    public void definirTelaExpandida(boolean expandida) {
        funcao.expandirTela(expandida);
    }

    @Override
    public void definirBalancaAtiva(boolean ativa) {
        funcao.setBalancaAtiva(ativa);
    }

    @Override
    public void carregarPedido(int idPedido) throws Exception {
        // A fresh ConexaoBD is opened for each load and closed afterwards; exceptions propagate to
        // the caller, matching the signature of PdvPedidoPendente.Carregador.
        try (ConexaoBD cx = new ConexaoBD()) {
            funcao.setInformações(idPedido, cx.conexao_2);
        }
    }

    @Override
    public void verificarFechamento() {
        funcao.verificarFecharJanela();
    }
}
