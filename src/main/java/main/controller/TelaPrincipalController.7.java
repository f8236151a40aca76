package main.controller;
import norvotor.ui.util.Alerta;
import core.model.AppContext;
import core.model.SegmentoRegra;
import core.permissao.Modulos;
import core.permissao.Permissao;
import java.util.Objects;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Menu;
import javafx.stage.Stage;
import main.service.JanelaAuxiliarPrincipal;
import relatorio.faturamento.model.PeriodoFaturamento;

/**
 * Controller for the main window. Each handler follows the same pattern: run any permission or
 * module checks, then open a screen through janelaAuxiliar. Any exception from opening is turned
 * into an alert owned by stage, so a failed screen never propagates out of a menu action.
 */
public class TelaPrincipalController {

    @FXML
    private Menu menuLORLANEX;

    @FXML
    private Menu menuSped;

    @FXML
    private Menu menuIfood;

    private Stage stage;

    private boolean Enabled;

    private JanelaAuxiliarPrincipal janelaAuxiliar;

    private void abrirFaturamentoHora() {
        try {
            // The lambda configures the controller before the window appears. The faturamentodia
            // screen is reused here with the period fixed to HORA, giving hourly billing.
            janelaAuxiliar.showFullComPerfilTelaPrincipal(
                    "Faturamento por Hora",
                    "/fxml/relatorio/faturamento/faturamentodia.fxml",
                    c -> c.setPeriodoFaturamento(PeriodoFaturamento.HORA));
        } catch (Exception e) {
            Alerta.mostrarAlerta(stage, e.getMessage());

        }
    }

    private void chamaSpedGerados() {
        if (avisarSeSpedInativo()) {
            return;
        }
        try {
            janelaAuxiliar.show(
                    "Sped Gerados",
                    "/fxml/financeiro/sped/spedGerados.fxml");
        } catch (Exception e) {
            Alerta.mostrarAlerta(stage, e.getMessage());
        }
    }

    private void abrirGerarSeped() {
        if (avisarSeSpedInativo()) {
            return;
        }
        try {
            janelaAuxiliar.show(
                    "Gerar Sped",
                    "/fxml/financeiro/sped/gerarSped.fxml");
        } catch (Exception e) {
            Alerta.mostrarAlerta(stage, e.getMessage());
        }
    }

    /**
     * Returns true when the SPED module is inactive, after showing the subscription notice.
     * Callers must return on true. Unlike a permission failure, this is an info dialog, not a
     * restriction alert.
     */
    private boolean avisarSeSpedInativo() {
        if (Modulos.isSPED()) {
            return false;
        }
        Alerta.mostrarInfo(
                stage,
                "Módulo SPED não está ativo",
                "O SPED é um módulo adicional por assinatura e não está ativo neste sistema. Para habilitar a geração e a consulta dos arquivos SPED, entre em contato com nosso atendimento.");
        return true;
    }

    private void abrirExtrairNFe() {
        // NFe and NFCe export is gated by user permission alone. No module subscription is
        // checked.
        if (!Permissao.isPermNFCont()) {
            Alerta.mostrarAlerta(stage, "Restrição", "Acesso bloqueado pelo administrador!");
            return;
        }
        try {
            janelaAuxiliar.showFullComPerfilTelaPrincipal(
                    "Exporta NFe e NFCe",
                    "/fxml/financeiro/extrairnfe/exportarnfe.fxml",
                    null);

        } catch (Exception e) {
            Alerta.mostrarAlerta(stage, e.getMessage());
        }
    }

    private void abrirConfiguracaoComissoes() {

        if (isTelaBloqueadaPlanoFree("/fxml/financeiro/comissoes/ajusstecomisssoes.fxml")) {

        } else if (!Permissao.isPermComissao()) {
            Alerta.mostrarAlerta(stage, "Acesso bloqueado pelo administrador!");
            return;
        }

        try {
            janelaAuxiliar.showFullComEscalaDaOrigem(
                    "Ajuste Das Comissão",
                    "/fxml/financeiro/comissoes/ajusstecomisssoes.fxml",
                    null);

        } catch (Exception e) {
            Alerta.mostrarAlerta(stage, e.getMessage());
        }
    }

    /**
     * The commissions report opens with no permission check, unlike the commission configuration
     * above it.
     */
    private void chamaRelatorioComissoes() {
        try {
            janelaAuxiliar.showFullComEscalaDaOrigem(
                    "Relatório Comissão",
                    "/fxml/relatorio/comissoes/comissaorel.fxml",
                    null);

        } catch (Exception e) {
            Alerta.mostrarAlerta(stage, e.getMessage());
        }
    }

    private void chamaConfTEEF() {
        // TEF configuration requires the module subscription. The card and bank configuration
        // screens below perform no module or permission check.
        if (!Modulos.isTEF()) {
            Alerta.mostrarInfo(
                    stage,
                    "Módulo TEF não está ativo",
                    "O TEF é um módulo adicional por assinatura e não está ativo neste sistema. Para habilitar os pagamentos integrados ao sistema, entre em contato com nosso atendimento.");
            return;
        }
        try {
            janelaAuxiliar.showComEscalaDaOrigem(
                    "Conf.tef",
                    "/fxml/financeiro/configuracaobanco/conftef.fxml",
                    null);

        } catch (Exception e) {
            Alerta.mostrarAlerta(stage, e.getMessage());

        }
    }

    private void abrirFormaDePGCartao() {
        try {
            janelaAuxiliar.showComEscalaDaOrigem(
                    "Configuração maquina de cartão",
                    "/fxml/financeiro/configuracaobanco/confcartao.fxml",
                    null);

        } catch (Exception e) {
            Alerta.mostrarAlerta(stage, e.getMessage());

        }

    }

    private void abrirFormaPGtranferencia() {
        try {
            janelaAuxiliar.showComEscalaDaOrigem(
                    "Conf.banco",
                    "/fxml/financeiro/configuracaobanco/confbanco.fxml");

        } catch (Exception e) {
            Alerta.mostrarAlerta(stage, e.getMessage());
        }

    }

    private void abrirComparaOrcamento() {
        try {
            janelaAuxiliar.showFullComPerfilTelaPrincipal(
                    "Comparar Orçamentos",
                    "/fxml/financeiro/ordemcompra/compararorcamentos.fxml",
                    null);

        } catch (Exception e) {
            Alerta.mostrarAlerta(stage, e.getMessage());

        }
    }

    private void RelatorioOrdemComp() {

        if (isTelaBloqueadaPlanoFree("/fxml/financeiro/ordemcompra/relatorioordemcompra.fxml")) {

        } else if (!Permissao.isPermOrdemCompra()) {

            Alerta.mostrarAlerta(stage, "Restrição", "Acesso bloqueado pelo administrador!");
            return;
        }

        try {
            janelaAuxiliar.showFullComPerfilTelaPrincipal(
                    "Ordem Compra",
                    "/fxml/financeiro/ordemcompra/relatorioordemcompra.fxml",
                    null);

        } catch (Exception e) {
            Alerta.mostrarAlerta(stage, e.getMessage());
        }
    }

    private void abrirGerarOrdemCompra() {

        if (isTelaBloqueadaPlanoFree("/fxml/financeiro/ordemcompra/gerarordemcompra.fxml")) {

        } else if (!Permissao.isPermOrdemCompra()) {
            Alerta.mostrarAlerta(stage, "Restrição", "Acesso bloqueado pelo administrador!");
            return;
        }
        try {
            janelaAuxiliar.showFullComPerfilTelaPrincipal(
                    "Gerar ordem de Compra",
                    "/fxml/financeiro/ordemcompra/gerarordemcompra.fxml",
                    null);

        } catch (Exception e) {
            Alerta.mostrarAlerta(stage, e.getMessage());

        }
    }

    private void abrirFluxoDespesas() {
        if (Permissao.isPermDesp()) {
            try {
                janelaAuxiliar.showFullComEscalaDaOrigem(
                        "Despesas da Loja e Conciliação bancária",
                        "/fxml/financeiro/despesa/JuncaoDespesaEBanco.fxml",
                        null);

            } catch (Exception e) {
                Alerta.mostrarAlerta(stage, e.getMessage());
            }
        } else {

            // This warning is built directly instead of through Alerta. It has no owner stage, and
            // showAndWait blocks until the user closes it.
            Alert alert = new Alert(Alert.AlertType.WARNING);

            alert.setTitle("Restrição");
            alert.setHeaderText(null);
            alert.setContentText("Acesso bloqueado pelo administrador!");

            alert.showAndWait();
        }
    }

    private void menuDuplicata() {
        if (!Permissao.isPermDuplicatas()) {
            Alerta.mostrarAlerta(stage, "Restrição", "Acesso bloqueado pelo administrador!");
            return;
        } else {
            try {
                janelaAuxiliar.showFullComPerfilTelaPrincipal(
                        "Duplicatas a Receber",
                        "/fxml/financeiro/duplicatas/duplicatasreceber.fxml",
                        null);
            } catch (Exception e) {
                Alerta.mostrarAlerta(stage, e.getMessage());
            }
        }
    }

    /**
     * Returns true when access is blocked and a message has already been shown, so callers only
     * need to return. The permission and segment check runs before the subscription check. A user
     * without LORLANEX access therefore sees the administrator restriction, not the subscription
     * notice.
     */
    private boolean semAcessoLorlanex() {
        if (!podeAcessarFuncoesLorlanex()) {
            Alerta.mostrarAlerta(stage, "Restrição", "Acesso bloqueado pelo administrador!");
            return true;
        }
        if (!Modulos.isLORLANEX()) {
            Alerta.mostrarInfo(
                    stage,
                    "Módulo LORLANEX não está ativo",
                    "O LORLANEX é um módulo adicional por assinatura e não está ativo neste sistema. Para habilitar os recursos do LORLANEX, entre em contato com nosso atendimento.");
            return true;
        }
        return false;
    }

    /**
     * Both conditions are required: the business segment in AppContext.tipoRamoAtividade must use
     * LORLANEX, and the user must hold the LORLANEX permission. The same rule decides menu visibility in
     * aplicarRestricoesModulos, so the visible menu and the click-time checks agree.
     */
    private boolean podeAcessarFuncoesLorlanex() {
        return SegmentoRegra.usaLorlanex(AppContext.tipoRamoAtividade) && Permissao.isPermfuncaoLORLANEX();
    }

    /**
     * SPED and LORLANEX stay enabled even when their modules are off. A click must still reach
     * avisarSeSpedInativo or semAcessoLorlanex so the subscription notice is shown. iFood has no such
     * notice, so it is simply disabled.
     */
    private void aplicarRestricoesModulos() {

        menuSped.setDisable(false);
        menuIfood.setDisable(!Modulos.isIFOOD());

        boolean exibeLorlanex = podeAcessarFuncoesLorlanex();
        // Without LORLANEX access the menu is hidden entirely, not just greyed out.
        menuLORLANEX.setVisible(exibeLorlanex);
        menuLORLANEX.setDisable(false);

    }

    private void abrirPrescritor() {
        if (semAcessoLorlanex()) {
            return;
        }
        try {
            janelaAuxiliar.showFullComEscalaDaOrigem(
                    "Prescritor LORLANEX",
                    "/fxml/cadastro/LORLANEX/prescritorLorlanex.fxml");

        } catch (Exception e) {
            Alerta.mostrarAlerta(stage, e.getMessage());

        }
    }

    private void abrirReceitasLorlanex() {
        if (semAcessoLorlanex()) {
            return;
        }
        try {
            janelaAuxiliar.showFullComEscalaDaOrigem(
                    "Receitas LORLANEX",
                    "/fxml/cadastro/LORLANEX/receitaLorlanex.fxml");

        } catch (Exception e) {
            Alerta.mostrarAlerta(stage, e.getMessage());

        }
    }

    private void abrirCadastroRTeFArmaucetico() {
        if (semAcessoLorlanex()) {
            return;
        }
        try {
            janelaAuxiliar.showComEscalaDaOrigem(
                    "Cadastro LORLANEX",
                    "/fxml/cadastro/LORLANEX/cadastroFamaceuticoLorlanex.fxml",
                    null);

        } catch (Exception e) {
            Alerta.mostrarAlerta(stage, e.getMessage());

        }
    }

    private void abrirInventarioProdutosLORLANEX() {
        if (semAcessoLorlanex()) {
            return;
        }
        try {
            abrirTelaLorlanex("Inventário LORLANEX", "/fxml/cadastro/LORLANEX/inventarioLorlanex.fxml");
        } catch (Exception e) {
            Alerta.mostrarAlerta(stage, e.getMessage());

        }
    }

    private void abrirEntradaeSaidaLORLANEX() {
        if (semAcessoLorlanex()) {
            return;
        }
        try {
            abrirTelaLorlanex("Movimentação LORLANEX", "/fxml/cadastro/LORLANEX/movimentacaoLorlanex.fxml");
        } catch (Exception e) {
            Alerta.mostrarAlerta(stage, e.getMessage());

        }
    }

    private void abrirHistoricoMOvLORLANEX() {
        if (semAcessoLorlanex()) {
            return;
        }
        try {
            abrirTelaLorlanex("Histórico de envio LORLANEX", "/fxml/cadastro/LORLANEX/historicoEnvioLorlanex.fxml");
        } catch (Exception e) {
            Alerta.mostrarAlerta(stage, e.getMessage());

        }
    }

    /**
     * Shared opener for LORLANEX screens. It rethrows instead of alerting, so each caller shows its
     * own error. Callers must run semAcessoLorlanex first.
     */
    private void abrirTelaLorlanex(String titulo, String fxml) throws Exception {
        janelaAuxiliar.showComEscalaDaOrigem(
                titulo,
                fxml,
                null);
    }

    private void alterarFornecedor() {
        if (!Permissao.isPermEditarForn()) {
            Alerta.mostrarAlerta(stage, "Restrição", "Acesso bloqueado pelo administrador!");
            return;
        }
        if (Permissao.isPermEditarForn()) {
            try {
                janelaAuxiliar.showComEscalaDaOrigem(
                        "Alterar fornecedor",
                        "/fxml/cadastro/cliente/alterarFornecedor.fxml",
                        c -> {

                            // The main window's stage is handed to the child controller before it
                            // is shown.
                            c.setGridStage(stage);

                            // The selection callback only prints the chosen supplier's id. Nothing
                            // is refreshed in this window.
                            c.setRetornoFornecedor(fornecedor -> {
                                System.out.println("Fornecedor selecionado: " + fornecedor.getId());
                            });
                        });

            } catch (Exception e) {
                Alerta.mostrarAlerta(stage, e.getMessage());
            }
        }
    }

    private void abrirCadastraFornecedor() {

        // When Enabled is false the action returns silently with no alert. The permission alert is
        // shown only while Enabled is true.
        if (!Enabled) {
            return;
        } else if (!Permissao.isPermFor()) {
            Alerta.mostrarAlerta(stage, "Restrição", "Acesso bloqueado pelo administrador!");
            return;
        }

        if (Enabled && Permissao.isPermFor()) {
            try {
                janelaAuxiliar.showComEscalaDaOrigem(
                        "Cadastro de fornecedor",
                        "/fxml/cadastro/cliente/fornecedor.fxml",
                        c -> {
                            c.setRetornoFornecedor(fornecedor -> {
                                System.out.println("ID: " + fornecedor.getId());
                            });

                        });
            } catch (Exception e) {

                Alerta.mostrarAlerta(stage, e.getMessage());
                e.printStackTrace();
            }
        }
    }

    private void abrirCadastroPJ() {
        if (!Permissao.isPermCliente()) {
            Alerta.mostrarAlerta(stage, "Restrição", "Acesso bloqueado pelo administrador!");
            return;
        }
        try {
            janelaAuxiliar.showComEscalaDaOrigem(
                    "Cadastro de cliente - pessoa jurídica",
                    "/fxml/cadastro/cliente/clientepj.fxml",
                    null);
        } catch (Exception e) {
            // Uses mostrarErroAoAbrirTela, which reports the root cause and never leaves the
            // reason blank. Most other handlers show only e.getMessage(), which may be null.
            mostrarErroAoAbrirTela("Cadastro de Cliente Pessoa Juridica", e);
        }
    }

    private void cadastroCliente() {
        if (!Permissao.isPermCliente()) {
            Alerta.mostrarAlerta(stage, "Restrição", "Acesso bloqueado pelo administrador!");
            return;
        }
        try {
            janelaAuxiliar.showComEscalaDaOrigem(
                    "Cadastro de cliente - pessoa física",
                    "/fxml/cadastro/cliente/clientepf.fxml",
                    null);
        } catch (Exception e) {
            mostrarErroAoAbrirTela("Cadastro de Cliente Pessoa Fisica", e);
        }
    }

    /**
     * Prints the stack trace, then picks the most specific readable reason: the root cause's
     * message, else the outer exception's message, else the outer exception's simple class name.
     * For example, a RuntimeException with no message that wraps an IOException("not found") shows
     * "Motivo: not found". If neither has a message, it shows "Motivo: RuntimeException".
     */
    private void mostrarErroAoAbrirTela(String tela, Exception erro) {
        erro.printStackTrace();

        Throwable causa = causaRaiz(erro);
        String detalhe = mensagemExcecao(causa);
        if (detalhe == null || detalhe.isBlank()) {
            detalhe = mensagemExcecao(erro);
        }
        if (detalhe == null || detalhe.isBlank()) {
            detalhe = erro.getClass().getSimpleName();
        }

        Alerta.mostrarAlerta(
                stage,
                "Erro ao abrir tela",
                "Nao foi possivel abrir " + tela + ".\nMotivo: " + detalhe);
    }

    /**
     * Follows getCause() to the last link. With no cause it returns erro itself, so the result is
     * never null for a non-null argument.
     */
    private Throwable causaRaiz(Throwable erro) {
        Throwable causa = erro;
        while (causa.getCause() != null) {
            causa = causa.getCause();
        }
        return causa;
    }

    /**
     * Null-safe, but still returns null when the exception carries no message. Callers must handle
     * null or blank results.
     */
    private String mensagemExcecao(Throwable erro) {
        return erro == null ? null : erro.getMessage();
    }

    private void abrirPadraoTRIcadastro() {
        try {
            janelaAuxiliar.showComEscalaDaOrigem(
                    "Padrão da Tributação",
                    "/fxml/cadastro/produto/padraotributacao.fxml",
                    null);
        } catch (Exception e) {
            Alerta.mostrarAlerta(stage, e.getMessage());
        }
    }

    private void abrirConfiguracaoCfop() {
        try {
            janelaAuxiliar.showFullComEscalaDaOrigem(
                    "Configuração de CFOP da nota e de entrada",
                    "/fxml/cadastro/produto/configuracaoCfop.fxml",
                    null);
        } catch (Exception e) {
            // The title names the screen because the body comes from mensagemExcecao and may be
            // null.
            Alerta.mostrarAlerta(
                    stage,
                    "Erro ao abrir configuração de CFOP",
                    mensagemExcecao(e));
        }
    }

    private void abrirCentralRtc() {
        try {
            janelaAuxiliar.showFullComEscalaDaOrigem(
                    "Central da Reforma Tributária",
                    "/fxml/cadastro/produto/centralRtc.fxml",
                    c -> c.carregar());
        } catch (Exception e) {
            Alerta.mostrarAlerta(stage, e.getMessage());
        }
    }

    private void abrirConfigurarDeKItProd() {
        try {
            janelaAuxiliar.showFullComEscalaDaOrigem(
                    "Configurar subprodutos",
                    "/fxml/cadastro/produto/configurarprodsub.fxml",
                    null);
        } catch (Exception e) {
            Alerta.mostrarAlerta(stage, e.getMessage());
        }
    }

    private void abrirExecutarDeKItProd() {
        try {
            janelaAuxiliar.showFullComEscalaDaOrigem(
                    "Executar sub-produtos",
                    "/fxml/cadastro/produto/executarprodsub.fxml",
                    null);
        } catch (Exception e) {
            Alerta.mostrarAlerta(stage, e.getMessage());
        }
    }

    private void abrirHistoricoDeKitProduto() {
        try {
            janelaAuxiliar.showFullComEscalaDaOrigem(
                    "Histórico de kits e subprodutos",
                    "/fxml/cadastro/produto/historicoprodsub.fxml",
                    null);
        } catch (Exception e) {
            Alerta.mostrarAlerta(stage, e.getMessage());
        }
    }

}
