/*
 * Opens the PDV payment windows (card, bank, cash, postpaid and store credit) and hands their
 * results back to the payment service. registrarComoProvider gives PdvPagamentoService an adapter
 * that forwards each request to the matching static method here. Each of those runs its work on
 * the JavaFX application thread through executarNaThreadFx, blocking the calling thread, and opens
 * an FXML window through a JanelaAuxiliar tied to the focused stage when one exists. Cash,
 * postpaid and store-credit results are objects created here and passed to the controller to fill,
 * while card and bank results are read back from the controller.
 */
package pdv.pagamento;

import norvotor.ui.util.JanelaAuxiliar;

import core.pdv.PdvRetorno;
import core.pdv.pagamento.PagarBancoRetorno;
import core.pdv.pagamento.PagarCartaoResultado;
import core.pdv.pagamento.PdvPagamentoProvider;
import core.pdv.pagamento.PdvPagamentoService;
import core.pdv.pagamento.ResultadoPagamento;
import core.pdv.pagamento.ResultadoPospago;

import java.math.BigDecimal;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import javafx.application.Platform;
import javafx.stage.Stage;
import javafx.stage.Window;

import pdv.PdvContext;
import pdv.pagarBanco.controller.PagarBancoController;
import pdv.pagarCartao.controller.PagarCartaoController;
import pdv.pagarCreditoLoja.controller.PagarCreditoLojaController;
import pdv.pagarDinheiro.controller.PagarDinheiroController;
import pdv.pospago.controller.PospagoController;

public final class PdvPagamentoDialogs {

    private static final String FXML_CARTAO = "/fxml/pdv/pdvFinal/jpagarCartao.fxml";
    private static final String FXML_BANCO = "/fxml/pdv/pdvFinal/pagarBanco.fxml";
    private static final String FXML_DINHEIRO = "/fxml/pdv/pdvFinal/pagarDinheiro.fxml";
    private static final String FXML_POSPAGO = "/fxml/pdv/pdvFinal/jpospago.fxml";
    private static final String FXML_CREDITO_LOJA = "/fxml/pdv/pdvFinal/pagarCreditoLoja.fxml";

    private PdvPagamentoDialogs() {
    }

    /**
     * Each adapter method forwards to the static method of the same purpose. PdvRetorno arguments
     * are translated to PdvContext.Retorno first; the other arguments pass through unchanged.
     */
    public static void registrarComoProvider() {
        PdvPagamentoService.configurar(new PdvPagamentoProvider() {
            @Override
            public ResultadoPagamento solicitarDinheiro(PdvRetorno retorno) throws Exception {
                return PdvPagamentoDialogs.solicitarDinheiro(toPdvRetorno(retorno));
            }

            @Override
            public PagarCartaoResultado solicitarCartao(BigDecimal valor, PdvRetorno retorno) throws Exception {
                return PdvPagamentoDialogs.solicitarCartao(valor, toPdvRetorno(retorno));
            }

            @Override
            public PagarBancoRetorno solicitarBanco(BigDecimal valor, PdvRetorno retorno) throws Exception {
                return PdvPagamentoDialogs.solicitarBanco(valor, toPdvRetorno(retorno));
            }

            @Override
            public ResultadoPospago solicitarPospago(BigDecimal valor, BigDecimal limiteCredito, String observacao) throws Exception {
                return PdvPagamentoDialogs.solicitarPospago(valor, limiteCredito, observacao);
            }

            @Override
            public ResultadoPagamento solicitarCreditoLoja(String cliente, BigDecimal saldoDisponivel, BigDecimal valorSugerido) throws Exception {
                return PdvPagamentoDialogs.solicitarCreditoLoja(cliente, saldoDisponivel, valorSugerido);
            }
        });
    }

    public static PagarCartaoResultado solicitarCartao(BigDecimal valor, PdvContext.Retorno retorno) throws Exception {
        return executarNaThreadFx(() -> {
            PagarCartaoController controller = janelaAuxiliar().showComPerfilTelaPrincipal(
                    "Pagamento em cartao",
                    FXML_CARTAO,
                    c -> {
                        // init can throw a checked exception that this callback cannot propagate,
                        // so it is wrapped in a RuntimeException.
                        try {
                            c.init(valor, retorno);
                        } catch (Exception e) {
                            throw new RuntimeException(e);
                        }
                    }
            );
            // The result is read from the controller once showComPerfilTelaPrincipal has returned
            // it.
            return controller.getResultado();
        });
    }

    public static PagarBancoRetorno solicitarBanco(BigDecimal valor, PdvContext.Retorno retorno) throws Exception {
        return executarNaThreadFx(() -> {
            PagarBancoController controller = janelaAuxiliar().showComPerfilTelaPrincipal(
                    "Pagamento via banco",
                    FXML_BANCO,
                    c -> c.init(valor, retorno)
            );
            return controller.getResultado();
        });
    }

    public static ResultadoPagamento solicitarDinheiro(PdvContext.Retorno retorno) throws Exception {
        return executarNaThreadFx(() -> {
            // Created before the window opens so the controller can fill it; this same instance is
            // returned to the caller.
            ResultadoPagamento resultado = new ResultadoPagamento();
            janelaAuxiliar().showComPerfilTelaPrincipal(
                    "Pagamento em dinheiro",
                    FXML_DINHEIRO,
                    (PagarDinheiroController controller) -> {
                        controller.init(retorno);
                        controller.setResultado(resultado);
                    }
            );
            return resultado;
        });
    }

    public static ResultadoPospago solicitarPospago(BigDecimal valor, BigDecimal limiteCredito, String observacao) throws Exception {
        return executarNaThreadFx(() -> {
            ResultadoPospago resultado = new ResultadoPospago();
            janelaAuxiliar().showComPerfilTelaPrincipal(
                    "Pagamento via pospago",
                    FXML_POSPAGO,
                    (PospagoController controller) -> {
                        // Here the result is set before init, the reverse of the cash window, so
                        // init already has the result object available.
                        controller.setResultado(resultado);
                        controller.init(valor, limiteCredito, observacao);
                    }
            );
            return resultado;
        });
    }

    public static ResultadoPagamento solicitarCreditoLoja(String cliente, BigDecimal saldoDisponivel, BigDecimal valorSugerido) throws Exception {
        return executarNaThreadFx(() -> {
            ResultadoPagamento resultado = new ResultadoPagamento();
            janelaAuxiliar().showComPerfilTelaPrincipal(
                    "Pagamento com crédito da loja",
                    FXML_CREDITO_LOJA,
                    (PagarCreditoLojaController controller) -> {
                        controller.setResultado(resultado);
                        controller.init(cliente, saldoDisponivel, valorSugerido);
                    }
            );
            return resultado;
        });
    }

    private static PdvContext.Retorno toPdvRetorno(PdvRetorno retorno) {
        // Only DUPLICATA maps to DUPLICATA; every other value, null included, maps to PDV.
        return retorno == PdvRetorno.DUPLICATA ? PdvContext.Retorno.DUPLICATA : PdvContext.Retorno.PDV;
    }

    /**
     * When no stage is showing, falls back to the no-argument JanelaAuxiliar constructor.
     */
    private static JanelaAuxiliar janelaAuxiliar() {
        Stage stage = stageFocada();
        return stage == null ? new JanelaAuxiliar() : new JanelaAuxiliar(stage);
    }

    /**
     * Prefers a stage that is both showing and focused. Failing that, it takes the first showing
     * stage in Window.getWindows() order, and returns null when none is showing.
     */
    private static Stage stageFocada() {
        for (Window window : Window.getWindows()) {
            if (window instanceof Stage stage && stage.isShowing() && stage.isFocused()) {
                return stage;
            }
        }
        for (Window window : Window.getWindows()) {
            if (window instanceof Stage stage && stage.isShowing()) {
                return stage;
            }
        }
        return null;
    }

    private static <T> T executarNaThreadFx(Callable<T> acao) throws Exception {
        // Keeps the JavaFX runtime alive after its last window closes, so later payment requests
        // can still post work to it.
        Platform.setImplicitExit(false);
        // On the JavaFX thread the action runs inline, and its exceptions propagate exactly as
        // thrown.
        if (Platform.isFxApplicationThread()) {
            return acao.call();
        }

        FutureTask<T> task = new FutureTask<>(acao);
        try {
            // runLater throws IllegalStateException when the JavaFX toolkit has not been started.
            // In that case startup starts the toolkit and runs the same task.
            Platform.runLater(task);
        } catch (IllegalStateException e) {
            Platform.startup(task);
        }

        try {
            // Blocks the calling thread until the task finishes on the JavaFX thread.
            return task.get();
        } catch (InterruptedException e) {
            // Restores the interrupt flag before rethrowing the InterruptedException to the
            // caller.
            Thread.currentThread().interrupt();
            throw e;
        } catch (ExecutionException e) {
            // Unwraps the failure: a cause that is an Exception is thrown as is, while an Error or
            // other Throwable is wrapped in RuntimeException.
            Throwable causa = e.getCause();
            if (causa instanceof Exception exception) {
                throw exception;
            }
            throw new RuntimeException(causa);
        }
    }
}
