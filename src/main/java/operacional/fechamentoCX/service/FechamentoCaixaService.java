/*
 * Computes and presents one operator's cash register close. The public constructor loads a
 * FechamentoCaixaObjeto through FechamentoCaixaDAO, then runs a fixed sequence of calculations
 * that fill its summary (ResumoObjeto) and its statement (DemonstrativoCaixaObjeto). Callers then
 * read table rows from the relatorio methods. Some rows are built from those computed totals and
 * others are fetched from the DAO by operator id. The atualizar methods record the counted
 * amounts, and salvar closes the register. Every method reads or changes the one
 * FechamentoCaixaObjeto held by the service, so the calculated totals are shared by the reports,
 * the counting and the close.
 */
package operacional.fechamentoCX.service;

import norvotor.ui.util.Alerta;

import core.model.TipoRamoAtividade;

import impressao.caixa.DemonstrativoCaixaObjeto;
import impressao.caixa.FechamentoCaixaObjeto;
import impressao.caixa.ResumoObjeto;
import impressao.model.AlvoImpressao;
import impressao.model.ParametroImpressao;
import impressao.service.Imprimir;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.stage.Stage;

import operacional.OperacionalContext;
import operacional.fechamentoCX.dao.FechamentoCaixaDAO;
import operacional.fechamentoCX.model.TipoDeFechamento;

import relatorio.fechamentocaixa.detalhe.model.LinhaTabela;

public class FechamentoCaixaService {
    /**
     * Role that salvar checks to decide whether the close is allowed and which flag it passes to
     * the DAO.
     */
    private final TipoDeFechamento funcao;
    private final FechamentoCaixaObjeto fechamentoCaixa;
    private final FechamentoCaixaDAO dao;

    public FechamentoCaixaService(int idOperadorcx, int idSupervisor, TipoDeFechamento funcao) {
        this.funcao = funcao;
        // Starts from only the two ids; everything else is filled by dao.carrega before the
        // calculations run.
        this.fechamentoCaixa = new FechamentoCaixaObjeto(idOperadorcx, idSupervisor);

        dao = new FechamentoCaixaDAO();
        dao.carrega(fechamentoCaixa);
        // Must run after carrega, because every calculation step reads totals that the load
        // supplies.
        carregarParametros();
    }

    // Recebe o objeto e o DAO já prontos, sem carregar dados
    FechamentoCaixaService(FechamentoCaixaObjeto fechamentoCaixa, TipoDeFechamento funcao,
            FechamentoCaixaDAO dao) {
        // carregarParametros still runs here, so the object must already hold loaded totals.
        // Running it again on an object that was already processed would feed adjusted totals back
        // into the steps.
        this.funcao = funcao;
        this.fechamentoCaixa = fechamentoCaixa;
        this.dao = dao;
        carregarParametros();
    }

    public void imprimir(Stage stage) throws IOException {
        var titulo = "FECHAMENTO CAIXA N." + fechamentoCaixa.getIdFechamentoCaixa();
        // The print target receives the XML of the current close object, so the printout reflects
        // the values as they stand at the time of the call.
        var parametroImpressao = new ParametroImpressao(AlvoImpressao.FECHAMENTO_CAIXA, fechamentoCaixa.getXml());
        parametroImpressao.setTitulo(titulo);

        // Errors raised while building the print job are shown to the user as an alert instead of
        // propagating.
        try {
            new Imprimir(stage, "Impressão fechamento caixa", parametroImpressao);
        } catch (Exception e) {
            Alerta.mostrarAlerta(stage, e.getMessage());
        }
    }

    public ObservableList<LinhaTabela> relatorioFaturamentoBruto() throws Exception {
        // The list from the DAO is extended in place with the store credit rows fetched since the
        // register was opened.
        ObservableList<LinhaTabela> dados = dao.relatorioFaturamentoBruto(fechamentoCaixa.getIdOperadorCx());
        dados.addAll(
                dao.relatorioCreditoLoja(fechamentoCaixa.getIdOperadorCx(), fechamentoCaixa.getAberturaDatahora()));
        return dados;
    }

    public ObservableList<LinhaTabela> relatorioVendaCrediario() throws Exception {
        return dao.relatorioVendaCrediario(fechamentoCaixa.getIdOperadorCx());
    }

    /**
     * Lists the sales that brought no money into the drawer: sales on the store's installment
     * credit and store credit spent.
     */
    public ObservableList<LinhaTabela> relatorioSemEntrada() {
        ResumoObjeto resumo = fechamentoCaixa.getResumo();
        return FXCollections.observableArrayList(
                new LinhaTabela("Vendas no crediário", null, resumo.getCrediario()),
                new LinhaTabela("Crédito em loja utilizado (líquido das reversões)", null,
                        resumo.getCreditoLojaUtilizado()));
    }

    public ObservableList<LinhaTabela> relatorioOutrasEntradas() {
        ResumoObjeto resumo = fechamentoCaixa.getResumo();
        return FXCollections.observableArrayList(
                new LinhaTabela("Abertura e reforços de caixa", null, resumo.getTroco()),
                new LinhaTabela("Recebimentos de crediário", null, resumo.getRecPosPago()));
    }

    public ObservableList<LinhaTabela> relatorioSaidas() {
        ResumoObjeto resumo = fechamentoCaixa.getResumo();
        return FXCollections.observableArrayList(
                new LinhaTabela("Sangrias", null, resumo.getSangria()),
                new LinhaTabela("Estornos em dinheiro", null, resumo.getEstornoDinheiro()));
    }

    public ObservableList<LinhaTabela> relatorioRecebimentoVendas() {
        ResumoObjeto resumo = fechamentoCaixa.getResumo();
        // Starts from gross sales and subtracts what was not received. For example, gross 410,
        // installment sales 30 and store credit 20 give rows that sum to 360.
        return FXCollections.observableArrayList(
                new LinhaTabela("Total das vendas", null, resumo.getFaturamento()),
                new LinhaTabela("Vendas no crediário", null, resumo.getCrediario().negate()),
                new LinhaTabela("Crédito em loja utilizado", null, resumo.getCreditoLojaUtilizado().negate()));
    }

    public ObservableList<LinhaTabela> relatorioFaturamentoLiquido() {
        // Reuses the receipt rows and appends the cash refunds as a negative row. Continuing the
        // example, a 10 refund brings the sum to 350, which matches the net figure computed in
        // calcularFaturamento.
        ObservableList<LinhaTabela> dados = relatorioRecebimentoVendas();
        dados.add(new LinhaTabela("Estorno em dinheiro", null,
                fechamentoCaixa.getResumo().getEstornoDinheiro().negate()));
        return dados;
    }

    public ObservableList<LinhaTabela> relatorioTrocoCaixa() throws Exception {
        return dao.relatorioTrocoCaixa(fechamentoCaixa.getIdOperadorCx());
    }

    public ObservableList<LinhaTabela> relatorioRecPospago() throws Exception {
        return dao.relatorioRecPospago(fechamentoCaixa.getIdOperadorCx());
    }

    public ObservableList<LinhaTabela> relatorioTotalCaixa() {
        ResumoObjeto resumo = fechamentoCaixa.getResumo();
        return FXCollections.observableArrayList(
                new LinhaTabela("Recebimento das vendas", null, resumo.getRecebimentoVendas()),
                new LinhaTabela("Outras entradas", null, resumo.getOutrasEntradas()),
                new LinhaTabela("Saídas do caixa", null, resumo.getSaidas().negate()));
    }

    public ObservableList<LinhaTabela> relatorioBanco() throws Exception {
        return dao.relatorioBanco(fechamentoCaixa.getIdOperadorCx());
    }

    public ObservableList<LinhaTabela> relatorioVR() throws Exception {
        return dao.relatorioVR(fechamentoCaixa.getIdOperadorCx());
    }

    public ObservableList<LinhaTabela> relatorioCredito() throws Exception {
        return dao.relatorioCredito(fechamentoCaixa.getIdOperadorCx());
    }

    public ObservableList<LinhaTabela> relatorioDebito() throws Exception {
        return dao.relatorioDebito(fechamentoCaixa.getIdOperadorCx());
    }

    public ObservableList<LinhaTabela> relatorioDinheiro() throws Exception {
        return dao.relatorioDinheiro(fechamentoCaixa.getIdOperadorCx());
    }

    public ObservableList<LinhaTabela> relatorioEstornoDinheiro() throws Exception {
        return dao.relatorioEstornoDinheiro(fechamentoCaixa.getIdOperadorCx(), fechamentoCaixa.getAberturaDatahora());
    }

    public FechamentoCaixaObjeto getFechamentoCaixa() {
        return fechamentoCaixa;
    }

    public void salvar(String login, String senha) throws Exception {
        // Runs before any close, so if the credential check throws, fecharcx is never reached.
        dao.verificarLogin(login, senha, fechamentoCaixa.getIdResponsavel(), funcao);

        // An operator may close only a register for which they are the recorded responsible, and
        // the DAO then gets true.
        if (funcao == TipoDeFechamento.FECHAMENTO_OPERADOR_CAIXA
                && OperacionalContext.idFunc == fechamentoCaixa.getIdResponsavel()) {
            dao.fecharcx(fechamentoCaixa, true);
        } else if (funcao == TipoDeFechamento.FECHAMENTO_SUPERVISOR) {
            // A supervisor may close any register. The flag tells the DAO whether the supervisor
            // is also the responsible.
            dao.fecharcx(fechamentoCaixa, OperacionalContext.idFunc == fechamentoCaixa.getIdResponsavel());
        } else {
            // Reached when an operator tries to close someone else's register, or when the role
            // matches neither case.
            throw new Exception("Usuário sem permissão para fechar o caixa");
        }
    }

    /**
     * Shared logic for every counted payment type. It normalizes the typed value, stores it, and
     * stores the difference from the expected total through the supplied callbacks.
     */
    private BigDecimal atualizarConferencia(final BigDecimal valorDigitado,
            final Supplier<BigDecimal> getTotalEsperado,
            final Consumer<BigDecimal> setValorInformado, final Consumer<BigDecimal> setValorQuebra) {

        BigDecimal informado;
        try {
            // A missing entry counts as zero, and a negative entry is raised to zero, so the
            // counted value is never below zero.
            informado = valorDigitado != null ? valorDigitado : BigDecimal.ZERO;
            if (informado.compareTo(BigDecimal.ZERO) < 0) {
                informado = BigDecimal.ZERO;
            }
        } catch (Exception e) {
            informado = BigDecimal.ZERO;
        }

        setValorInformado.accept(informado);
        // Difference is expected minus counted. For example, expected 150 and typed 120 store 30,
        // while typed -5 is clamped to 0 and stores 150.
        final var quebra = getTotalEsperado.get().subtract(informado);
        setValorQuebra.accept(quebra);
        return informado;
    }

    /**
     * The expected debit amount comes from the statement, which configurarTrocoECartoes sets to
     * card sales plus card receipts.
     */
    public BigDecimal atualizarDebitoInformado(BigDecimal debito) {
        return atualizarConferencia(debito,
                () -> fechamentoCaixa.getDemonsCaixa().getDebito(),
                v -> fechamentoCaixa.getFechamento().setDebitoInf(v),
                v -> fechamentoCaixa.getFechamento().setDebitoQuebra(v));
    }

    /**
     * The expected cash amount comes from the statement, which configurarDinheiroDemonstrativo
     * sets after the drawer's opening amount has been folded in.
     */
    public BigDecimal atualizarDinheiroInformado(BigDecimal dinheiro) {
        return atualizarConferencia(dinheiro,
                () -> fechamentoCaixa.getDemonsCaixa().getDinheiro(),
                v -> fechamentoCaixa.getFechamento().setDinheiroInf(v),
                v -> fechamentoCaixa.getFechamento().setDinheiroQuebra(v));
    }

    public BigDecimal atualizarCreditoInformado(BigDecimal cartaoCredito) {
        return atualizarConferencia(cartaoCredito,
                () -> fechamentoCaixa.getDemonsCaixa().getCredito(),
                v -> fechamentoCaixa.getFechamento().setCreditoInf(v),
                v -> fechamentoCaixa.getFechamento().setCreditoQuebra(v));
    }

    public BigDecimal atualizarVRInformado(BigDecimal cartaoVR) {
        return atualizarConferencia(cartaoVR,
                () -> fechamentoCaixa.getDemonsCaixa().getVrva(),
                v -> fechamentoCaixa.getFechamento().setVrInf(v),
                v -> fechamentoCaixa.getFechamento().setVrQuebra(v));
    }

    /**
     * The expected transfer amount is the total that configurarTransfBancaria puts in the
     * statement.
     */
    public BigDecimal atualizarTransferenciaBancariaInformada(BigDecimal banco) {
        return atualizarConferencia(banco,
                () -> fechamentoCaixa.getDemonsCaixa().getTransfBancaria(),
                v -> fechamentoCaixa.getFechamento().setTransfBancariaInf(v),
                v -> fechamentoCaixa.getFechamento().setTransfBancariaQuebra(v));
    }

    /**
     * Pipeline de cálculo do fechamento de caixa.
     * Cada etapa modifica o estado do ResumoObjeto e DemonstrativoCaixaObjeto
     */
    private void carregarParametros() {
        // The branch of business changes how the drawer balance and the cash total are derived in
        // two of the steps below.
        boolean ferroVelho = OperacionalContext.tipoRamoAtividade == TipoRamoAtividade.FERRO_VELHO;

        // Order matters. Faturamento and total em caixa read the total cash before
        // ajustarTotalDinheiro changes it, and the cash statement reads it only afterwards.
        calcularFaturamento();
        configurarTrocoECartoes();
        calcularTotalEmCaixa(ferroVelho);
        configurarTransfBancaria();
        ajustarTotalDinheiro(ferroVelho);
        configurarDinheiroDemonstrativo();
        calcularRecPosPago();
    }

    /**
     * Calcula faturamento bruto e líquido.
     * O faturamento líquido desconta o crediário.
     */
    private void calcularFaturamento() {
        ResumoObjeto resumo = fechamentoCaixa.getResumo();
        // Adds every way a sale was settled, including withdrawals and installment sales, into a
        // running sum.
        BigDecimal faturamentoLiquido = resumo.getSangria()
                .add(resumo.getTotalDinheiro())
                .add(resumo.getTotalDebito())
                .add(resumo.getTotalCredito())
                .add(resumo.getTotalVr())
                .add(resumo.getTotalBanco())
                .add(resumo.getCrediario())
                .add(resumo.getEstorno());

        // Gross also adds cash refunds and store credit used. For example, settlements of 380 plus
        // a 10 refund and 20 of credit give 410.
        BigDecimal faturamentoBruto = faturamentoLiquido
                .add(resumo.getEstornoDinheiro())
                .add(resumo.getCreditoLojaUtilizado());
        resumo.setFaturamento(faturamentoBruto);
        // Net removes installment sales from the running sum, so in the example net is 380 - 30 =
        // 350.
        resumo.setFaturamentoLiquido(faturamentoLiquido.subtract(resumo.getCrediario()));
    }

    private void configurarTrocoECartoes() {
        ResumoObjeto resumo = fechamentoCaixa.getResumo();
        DemonstrativoCaixaObjeto demons = fechamentoCaixa.getDemonsCaixa();

        // The opening amount is reported as the change fund.
        resumo.setTroco(resumo.getAberturaCaixa());
        demons.setPosPago(resumo.getCrediario());
        // The expected card amounts combine sales paid by card with installment payments received
        // by card, for example 100 + 40 = 140 for debit.
        demons.setDebito(resumo.getTotalDebito().add(resumo.getRecCartaoDebito()));
        demons.setVrva(resumo.getTotalVr().add(resumo.getRecCartaoVR()));
        demons.setCredito(resumo.getTotalCredito().add(resumo.getRecCartaoCredito()));
    }

    private void calcularTotalEmCaixa(boolean ferroVelho) {
        ResumoObjeto resumo = fechamentoCaixa.getResumo();
        BigDecimal totalEmCaixa;

        if (ferroVelho) {
            totalEmCaixa = resumo.getAberturaCaixa()
                    .subtract(resumo.getTotalDinheiro()
                            .add(resumo.getTotalDebito())
                            .add(resumo.getTotalCredito())
                            .add(resumo.getTotalVr())
                            .add(resumo.getTotalBanco())
                            .add(resumo.getRecDinheiro())
                            .add(resumo.getRecCartaoDebito())
                            .add(resumo.getRecCartaoCredito())
                            .add(resumo.getRecCartaoVR())
                            .add(resumo.getRecBanco()))
                    .subtract(resumo.getSangria())
                    .subtract(resumo.getSangria());
        } else {
            // Outside the ferro velho branch, the balance is the opening amount plus every sale
            // total and every receipt, in all payment types.
            totalEmCaixa = resumo.getTotalDinheiro()
                    .add(resumo.getTotalDebito())
                    .add(resumo.getTotalCredito())
                    .add(resumo.getTotalVr())
                    .add(resumo.getTotalBanco())
                    .add(resumo.getAberturaCaixa())
                    .add(resumo.getRecDinheiro())
                    .add(resumo.getRecCartaoDebito())
                    .add(resumo.getRecCartaoCredito())
                    .add(resumo.getRecCartaoVR())
                    .add(resumo.getRecBanco());
        }

        resumo.setTotalEmCaixa(totalEmCaixa);
    }

    private void configurarTransfBancaria() {
        ResumoObjeto resumo = fechamentoCaixa.getResumo();
        DemonstrativoCaixaObjeto demons = fechamentoCaixa.getDemonsCaixa();
        // The expected transfer amount covers both sales and installment receipts paid by bank
        // transfer.
        demons.setTransfBancaria(resumo.getTotalBanco().add(resumo.getRecBanco()));
    }

    private void ajustarTotalDinheiro(boolean ferroVelho) {
        ResumoObjeto resumo = fechamentoCaixa.getResumo();
        if (ferroVelho) {
            BigDecimal totalDinheiro = resumo.getAberturaCaixa()
                    .subtract(resumo.getTotalDinheiro())
                    .subtract(resumo.getSangria())
                    .subtract(resumo.getSangria());
            resumo.setTotalDinheiro(totalDinheiro);
        } else {
            // Folds the opening amount into the total cash, so the cash statement below includes
            // the money the drawer started with.
            resumo.addDinheiro(resumo.getAberturaCaixa());
        }
    }

    private void configurarDinheiroDemonstrativo() {
        ResumoObjeto resumo = fechamentoCaixa.getResumo();
        DemonstrativoCaixaObjeto demons = fechamentoCaixa.getDemonsCaixa();
        // The expected cash in the statement is the adjusted total cash plus installment payments
        // received in cash.
        demons.setDinheiro(resumo.getTotalDinheiro().add(resumo.getRecDinheiro()));
    }

    private void calcularRecPosPago() {
        ResumoObjeto resumo = fechamentoCaixa.getResumo();
        // The sum of all installment receipts, whatever their payment type. It feeds the
        // "Recebimentos de crediário" row in relatorioOutrasEntradas.
        BigDecimal recPosPago = resumo.getRecDinheiro()
                .add(resumo.getRecCartaoDebito())
                .add(resumo.getRecCartaoCredito())
                .add(resumo.getRecCartaoVR())
                .add(resumo.getRecBanco());
        resumo.setRecPosPago(recPosPago);
    }
}
