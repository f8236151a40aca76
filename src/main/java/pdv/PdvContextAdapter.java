/*
 * Implements PdvContext.Runtime on top of the FuncaoPDV given at construction, so calls made
 * through the global context reach that PDV instance. Some methods forward straight to FuncaoPDV.
 * Others open windows through JanelaAuxiliar and read the chosen value from the returned
 * controller. Others open a ConexaoBD that lasts for a single call. Loading an open order goes
 * through a replaceable Carregador, which starts as a direct database load.
 */
package pdv;

import norvotor.ui.metodos.Datas;
import norvotor.ui.permissao.controller.PermissaoController;
import norvotor.ui.util.JanelaAuxiliar;

import cadastro.informarcliente.controller.InformarClienteController;
import cadastro.informarcliente.model.InformaCliente;
import cadastro.informarcliente.model.ModoInformarCliente;
import cadastro.informarcliente.model.TipoCliente;
import cadastro.informarcliente.model.TipoPesquisa;

import conexao.ConexaoBD;

import core.carrinho.model.Cliente;

import fiscal.nfe.EnviarNFCe;
import fiscal.nfe.FiscalContext;
import fiscal.squemas.tipo_pagamento.SquemaPg;

import java.util.Date;
import java.util.Objects;

import javafx.stage.Stage;

import javax.swing.JFrame;

import operacional.OperacionalContext;

/**
 * Adapter dos serviços do PDV consumidos pelo contexto global.
 */
public final class PdvContextAdapter implements PdvContext.Runtime {

    /**
     * The target of every PDV delegation here; it is required non-null at construction.
     */
    private final FuncaoPDV funcaoPDV;
    /**
     * Not final so package code can replace it through definirCarregadorPedidoAberto.
     */
    private PdvPedidoPendente.Carregador carregadorPedidoAberto;

    public PdvContextAdapter(FuncaoPDV funcaoPDV) {
        this.funcaoPDV = Objects.requireNonNull(funcaoPDV, "funcaoPDV");
        // The method reference is bound to this adapter, so the default loader uses this
        // instance's funcaoPDV.
        this.carregadorPedidoAberto = this::carregarPedidoDiretamente;
    }

    /**
     * Substitui o carregador usado para abrir pedidos pendentes.
     */
    void definirCarregadorPedidoAberto(PdvPedidoPendente.Carregador carregadorPedidoAberto) {
        // Rejecting null keeps carregarPedidoAberto from ever calling through a null loader.
        this.carregadorPedidoAberto = Objects.requireNonNull(carregadorPedidoAberto, "carregadorPedidoAberto");
    }

    @Override
    public void liberarFluxo() {
        // Releasing the waiting payment flow is done by setting the PDV's go flag to false.
        funcaoPDV.setGo(false);
    }

    @Override
    public void reativarJanela(PdvContext.Retorno retorno) {
        // For DUPLICATA, focus goes back to the payment grid frame if it exists. If
        // getGridPagamento returns null, or the value is anything else (including null), the main
        // PDV window is reactivated.
        if (retorno == PdvContext.Retorno.DUPLICATA) {
            JFrame gridPagamento = funcaoPDV.getGridPagamento();
            if (gridPagamento != null) {
                gridPagamento.setEnabled(true);
                gridPagamento.requestFocus();
                return;
            }
        }
        funcaoPDV.reativarJanelaPDV();
    }

    @Override
    public core.carrinho.model.Carrinho getCarrinho() {
        return funcaoPDV.getCarrinho();
    }

    @Override
    public SquemaPg getSquemaCartao() {
        return funcaoPDV.getSquemaCartao();
    }

    @Override
    public void setCliente(Cliente cliente, java.sql.Connection cx) throws java.sql.SQLException {
        funcaoPDV.setCliente(cliente, cx);
    }

    @Override
    public Cliente pesquisarCliente(Stage stage) throws Exception {
        JanelaAuxiliar janelaAuxiliar = new JanelaAuxiliar(stage);
        // The callback configures the controller for client search before the window is used. The
        // controller it returns is then read for the selection.
        InformarClienteController controller = janelaAuxiliar.showComPerfilTelaPrincipal(
                "Informar Cliente",
                "/fxml/main/informarcliente.fxml",
                c -> configurarPesquisaCliente(c, janelaAuxiliar, stage)
        );

        InformaCliente selecionado = controller.getCliente();
        // No selection yields null. A selection is reloaded in full from the database according to
        // its person type.
        return selecionado == null ? null : carregarClienteSelecionado(selecionado);
    }

    /**
     * Configura o modal para pesquisa de clientes.
     */
    static void configurarPesquisaCliente(InformarClienteController controller,
                                          JanelaAuxiliar janelaAuxiliar,
                                          Stage stage) {
        // Links the window to the main stage and fixes mode and search type, so the screen
        // searches clients to inform into the sale.
        controller.pegarStageJanelaPrincipal(janelaAuxiliar, stage);
        controller.setModo(ModoInformarCliente.INFORMAR_CLIENTE);
        controller.setTipoPesquisa(TipoPesquisa.ClIENTE);
    }

    private Cliente carregarClienteSelecionado(InformaCliente selecionado) throws java.sql.SQLException {
        // Only CLIENTE_PF and CLIENTE_PJ produce a client; any other type falls through to null.
        if (selecionado.getTipo() == TipoCliente.CLIENTE_PF) {
            return carregarClientePf(selecionado.getIdCliente());
        }
        if (selecionado.getTipo() == TipoCliente.CLIENTE_PJ) {
            return carregarClientePj(selecionado.getIdCliente());
        }
        return null;
    }

    static Cliente carregarClientePf(int idCliente) throws java.sql.SQLException {
        // Each load opens its own connection and closes it with the statement. ClientePdvMapper
        // receives the connection and result set while both are still open.
        try (java.sql.Connection cx = new ConexaoBD().conexao_2;
             java.sql.PreparedStatement ps = cx.prepareStatement("SELECT * FROM tbl_clientepf WHERE id_clientepf = ?")) {
            ps.setInt(1, idCliente);
            try (java.sql.ResultSet rs = ps.executeQuery()) {
                // An id with no row returns null instead of throwing.
                if (!rs.next()) {
                    return null;
                }

                Cliente cliente = new Cliente();
                int idClientePf = rs.getInt("id_clientepf");
                // The same row id fills both the general client id and the PF-specific id.
                cliente.setIdCliente(idClientePf);
                cliente.setIdClientePF(idClientePf);
                cliente.setNomeCliente(rs.getString("nome"));
                cliente.setCPF(rs.getString("cpf"));
                return pdv.cliente.ClientePdvMapper.bancoCliente(cliente, cx, rs);
            }
        }
    }

    static Cliente carregarClientePj(int idCliente) throws java.sql.SQLException {
        try (java.sql.Connection cx = new ConexaoBD().conexao_2;
             java.sql.PreparedStatement ps = cx.prepareStatement("SELECT * FROM tbl_clientepj WHERE id_clientepj = ?")) {
            ps.setInt(1, idCliente);
            try (java.sql.ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) {
                    return null;
                }

                Cliente cliente = new Cliente();
                int idClientePj = rs.getInt("id_clientepj");
                cliente.setIdCliente(idClientePj);
                cliente.setIdClientePJ(idClientePj);
                // For PJ, the trade name fills the client name and the CNPJ goes into the CPF
                // field, so readers of CPF get the document number for either type.
                cliente.setNomeCliente(rs.getString("fantasia"));
                cliente.setCPF(rs.getString("cnpj"));
                return pdv.cliente.ClientePdvMapper.bancoCliente(cliente, cx, rs);
            }
        }
    }

    @Override
    public void continuarAposCliente(RetornarPara retorno) {
        // Only CREDIARIO continues into post-paid payment; other values do nothing.
        if (retorno == RetornarPara.CREDIARIO) {
            funcaoPDV.pagarViaPospago();
        }
    }

    @Override
    public Integer solicitarPermissao(Stage stage,
                                      core.model.TipoPermissao tipoPermissao,
                                      String titulo) throws Exception {
        JanelaAuxiliar janelaAuxiliar = new JanelaAuxiliar(stage);
        PermissaoController controller = janelaAuxiliar.showComPerfilTelaPrincipal(
                titulo,
                "/fxml/ui/permissao.fxml",
                c -> c.setTipoPermissao(tipoPermissao)
        );
        // A null controller yields null; otherwise the result is whatever responsible id the
        // permission screen recorded.
        return controller == null ? null : controller.getIdResponsavel();
    }

    @Override
    public void transformarPedidoFaturadoEmCupom(Stage stage, int idPedido) throws Exception {
        // Resetting first keeps leftovers of the current sale from mixing with the billed order
        // being loaded.
        funcaoPDV.reset();
        try (ConexaoBD cx = new ConexaoBD()) {
            // The current date is formatted via Datas.dataBancoHoraMin. The ConexaoBD is closed by
            // try-with-resources after setInformacoesNFCeFX returns or throws.
            String data = Datas.dataBancoHoraMin(new Date());
            funcaoPDV.setInformacoesNFCeFX(stage, idPedido, data, cx.conexao_2);
        }
    }

    @Override
    public void carregarPedidoAberto(Stage stage, int idPedido) throws Exception {
        // The stage is ignored; only the order id reaches the current loader.
        carregadorPedidoAberto.carregar(idPedido);
    }

    /**
     * Carrega o pedido aberto diretamente pelo banco.
     */
    private void carregarPedidoDiretamente(int idPedido) throws Exception {
        try (ConexaoBD cx = new ConexaoBD()) {
            funcaoPDV.setInformações(idPedido, cx.conexao_2);
        }
    }

    @Override
    public String getIdSistema() {
        // Reads the static field on every call, so later changes to OperacionalContext.idSistema
        // are seen.
        return OperacionalContext.idSistema;
    }

    @Override
    public boolean garantirCertificadoNfce(Stage stage) throws Exception {
        // The certificate window opens only when none is present. The second check then decides
        // the result: if the window closes with still no certificate, the method returns false.
        if (FiscalContext.obterCertificado() == null) {
            JanelaAuxiliar janelaAuxiliar = new JanelaAuxiliar(stage);
            janelaAuxiliar.show("Certificado", "/fxml/nfe/certificado.fxml");
        }
        return FiscalContext.obterCertificado() != null;
    }

    @Override
    public String cancelarNfce(int numeroPedido, String recibo, String chave, String justificativa, ConexaoBD cx) throws Exception {
        // An undecorated utility JFrame is built only to satisfy EnviarNFCe's frame parameter; it
        // is not made visible here.
        javax.swing.JFrame frameTemp = new javax.swing.JFrame();
        frameTemp.setUndecorated(true);
        frameTemp.setType(java.awt.Window.Type.UTILITY);
        try {
            EnviarNFCe nf = new EnviarNFCe(funcaoPDV, frameTemp, justificativa, cx);
            return nf.cancelarNFCe(recibo, chave, String.valueOf(numeroPedido));
        } finally {
            // Disposing in finally frees the frame's native resources even when cancelarNFCe
            // throws.
            frameTemp.dispose();
        }
    }
}
