/*
 * Drives the native TEF library for one point of sale and acts as the UserInterface that
 * Transaction objects call back into. Each operation method stores a new Transaction for its
 * PWOper, with this as the callback, runs executeOperation and logs when it returns PWRet.OK.
 * confirmarOperacao and abort act on whatever Transaction was stored last, so they need an earlier
 * operation. Input values travel in the params map returned by getParams, which persists between
 * operations. Prompts go to DialogosTef when one is given, or to JOptionPane dialogs otherwise.
 */
package br.com.velmeno;

import br.com.velmeno.enums.PWInfo;
import br.com.velmeno.enums.PWOper;
import br.com.velmeno.enums.PWPINPadFunction;
import br.com.velmeno.enums.PWRet;
import br.com.velmeno.enums.PWUserDataMessage;
import br.com.velmeno.helper.TextFormatter;
import br.com.velmeno.interop.EventLoop;
import br.com.velmeno.interop.LibFunctions;
import br.com.velmeno.interop.PWOperations;
import br.com.velmeno.interop.Transaction;
import br.com.velmeno.ui.DialogosTef;
import br.com.velmeno.ui.InputTextPanel;
import br.com.velmeno.ui.RadioGroupPanel;
import br.com.velmeno.ui.UserInterface;

import com.sun.jna.ptr.LongByReference;
import com.sun.jna.ptr.ShortByReference;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

public class VelmeNoWeb implements UserInterface {

    /**
     * When non-null, every prompt and alert goes to it and no JOptionPane is shown.
     */
    private final DialogosTef dialogos;

    // UI Info
    private JFrame applicationWindow, applicationWindowCartao;
    private static final String PATH = ".";

    // Params
    private Transaction transaction;
    /**
     * Entries are only put, overwritten or removed in this class, and the map lives as long
     * as this instance.
     */
    private HashMap<PWInfo, String> params = new HashMap<>();
    /**
     * Public and static, so every VelmeNoWeb instance shares this one map.
     */
    public static LinkedHashMap<PWInfo, String> confirmData = new LinkedHashMap<>();

    /**
     * Accumulates every logInfo message until log() hands it out and clears it.
     */
    private String informacaoLog;

    private TEFObjeto tefObjeto;

    /**
     * Static, so the library is initialised once for all instances; it is set only after a
     * successful init.
     */
    private static boolean jaInicializou;

    public VelmeNoWeb(JFrame grid, JFrame gridCartao) {
        this(grid, gridCartao, null);
    }

    public VelmeNoWeb(JFrame grid, JFrame gridCartao, DialogosTef dialogos) {
        this.dialogos = dialogos;
        this.applicationWindow = grid;
        this.applicationWindowCartao = gridCartao;
        this.informacaoLog = "";
    }

    public void vender(String valor, String provedor, String tipoOperacao, String formaOperacao, String parcela, TEFObjeto tefObjeto) {
        logInfo("\n=== VENDA ===\n");

        transaction = new Transaction(PWOper.SALE, this, tefObjeto);

        // In test mode params is left as it is, so the sale sees whatever values earlier
        // operations on this instance left there.
        if (!VelmeNoConfiguracao.isTesteTef()) {
            getParams().put(PWInfo.AUTHSYST, provedor);
            // Because params outlives each sale, each branch removes the keys the other branch
            // sets. After a PIX sale, a 3-installment credit sale drops PAYMNTTYPE and puts
            // CARDTYPE 1, FINTYPE 4 and INSTALLMENTS 3. A null provedor throws
            // NullPointerException here.
            if (provedor.equals("PIX C6 BANK")) {
                getParams().put(PWInfo.PAYMNTTYPE, "8");
                getParams().remove(PWInfo.CARDTYPE);
                getParams().remove(PWInfo.FINTYPE);
                getParams().remove(PWInfo.INSTALLMENTS);
            } else {
                getParams().remove(PWInfo.PAYMNTTYPE);
                getParams().put(PWInfo.CARDTYPE, tipoOperacao);
                getParams().put(PWInfo.FINTYPE, formaOperacao);
                // A null parcela, as for debit or single-installment credit, removes any count
                // left by an earlier installment sale.
                if (parcela != null) {
                    getParams().put(PWInfo.INSTALLMENTS, parcela);
                } else {
                    getParams().remove(PWInfo.INSTALLMENTS);
                }
            }
            getParams().put(PWInfo.TOTAMNT, valor);
            getParams().put(PWInfo.CURREXP, "2");
        }
        sale();
    }

    public void confirmarOperacao() {
        // Re-runs the last stored Transaction; before any operation the field is null and this
        // throws NullPointerException.
        PWRet returnedCode = transaction.executeOperation();
        if (returnedCode == PWRet.OK) {
            logInfo("\n=== INSTALAÇÃO CONCLUÍDA ===\n");
        }
    }

    public void adm(TEFObjeto tefObjeto) {
        transaction = new Transaction(PWOper.ADMIN, this, tefObjeto);
        adm();
    }

    public String log() {
        // Reading clears the buffer, so each call returns only what was logged since the previous
        // call.
        String exibirLogOp = informacaoLog;
        informacaoLog = "";
        return exibirLogOp;
    }

    public void instalacao(String idPontoCaptura, String cnpj, String ipServidor, String pinpad, TEFObjeto tefObjeto) {
        logInfo("\n=== INSTALAÇÃO ===\n");

        transaction = new Transaction(PWOper.INSTALL, this, tefObjeto);

        // These four entries stay in params after installation and are present in later
        // operations.
        getParams().put(PWInfo.POSID, idPontoCaptura);
        getParams().put(PWInfo.MERCHCNPJCPF, cnpj);
        getParams().put(PWInfo.DESTTCPIP, ipServidor);
        getParams().put(PWInfo.USINGPINPAD, pinpad);

        install();
    }

    @Override
    public void init() {
        if (!jaInicializou) {
            try {
                // A non-OK code makes showException throw inside the try, and the catch replaces
                // that with a second IllegalStateException carrying the generic message. The
                // caller therefore sees that message, and jaInicializou stays false, so a later
                // instance tries again.
                PWRet returnedCode = LibFunctions.init(PATH);
                if (returnedCode != PWRet.OK) {
                    showException("Erro ao iniciar a biblioteca: " + returnedCode, true);
                } else {
                    jaInicializou = true;
                }
            } catch (Exception e) {
                showException("Erro ao iniciar a comunicação.", true);
            }
        }
    }

    @Override
    public void version() {
        logInfo("\n=== VERIFICAÇÃO DE VERSÃO DA DLL ===\n");

        transaction = new Transaction(PWOper.VERSION, this, tefObjeto);
        PWRet returnedCode = transaction.executeOperation();

        if (returnedCode == PWRet.OK) {
            logInfo("\n=== VERIFICAÇÃO DE VERSÃO DA DLL CONCLUÍDA ===\n");
        } 
    }

    @Override
    public void install() {
        PWRet returnedCode = transaction.executeOperation();

        if (returnedCode == PWRet.OK) {
            logInfo("\n=== INSTALAÇÃO CONCLUÍDA ===\n");
        } 
        // Runs whether or not the installation returned OK.
        transaction.printResultParams();
    }

    @Override
    public void adm() {
        PWRet returnedCode = transaction.executeOperation();

        if (returnedCode == PWRet.OK) {
            logInfo("\n=== ADMINISTRATIVO CONCLUÍDO ===\n");
        } 
    }

    @Override
    public void sale() {
        PWRet returnedCode = transaction.executeOperation();

        if (returnedCode == PWRet.OK) {
            logInfo("\n=> VENDA CONCLUÍDA <=\n");
        } 
    }

    @Override
    public void reprint() {
        logInfo("\n=== REIMPRESSÃO ===\n");

        transaction = new Transaction(PWOper.REPRINT, this, tefObjeto);

        PWRet returnedCode = transaction.executeOperation();

        if (returnedCode == PWRet.OK) {
            logInfo("\n=== REIMPRESSÃO CONCLUÍDA ===\n");
        } 
        transaction.printResultParams();
    }

    @Override
    public void saleVoid() {
        logInfo("\n=== CANCELAMENTO DE VENDA ===\n");

        transaction = new Transaction(PWOper.SALEVOID, this, tefObjeto);

        PWRet returnedCode = transaction.executeOperation();

        if (returnedCode == PWRet.OK) {
            logInfo("\n=== CANCELAMENTO DE VENDA CONCLUÍDO ===\n");
        } 
        transaction.printResultParams();
    }

    @Override
    public void reportTrunc() {
        generateReport(PWOper.RPTTRUNC);
    }

    @Override
    public void reportDetail() {
        generateReport(PWOper.RPTDETAIL);
    }

    @Override
    public void abort() {
        // Needs a stored Transaction, like confirmarOperacao.
        transaction.abort(false);
        logInfo("\n\n EXECUÇÃO CANCELADA PELO USUÁRIO! \n\n");
    }

    @Override
    public String requestParam(String title, String message, String mask) {
        if (dialogos != null) {
            return dialogos.solicitarParametro(title, message, mask, "", (byte) 0);
        }

        InputTextPanel inputPanel = new InputTextPanel(message, mask, "", (byte) 0);
        int code = 0;
        // Dialogs are parented to the card window when one was given, otherwise to the main
        // window.
        if (applicationWindowCartao == null) {
            code = JOptionPane.showConfirmDialog(applicationWindow, inputPanel, title, JOptionPane.OK_CANCEL_OPTION);
        } else {
            code = JOptionPane.showConfirmDialog(applicationWindowCartao, inputPanel, title, JOptionPane.OK_CANCEL_OPTION);
        }
        verificarJanelaFrenteDeCaixa();
        // 0 is JOptionPane.OK_OPTION; cancelling or closing the dialog returns the text -1 instead
        // of the typed value.
        if (code == 0) {
            return inputPanel.getValue();
        } else {
            return "-1";
        }
    }

    @Override
    public String requestParam(String title, String message, String mask, String initialValue, byte ocultarDadosDigitados, byte iniciaPelaEsquerda, byte alinhaDireita) {
        if (dialogos != null) {
            return dialogos.solicitarParametro(title, message, mask, initialValue, ocultarDadosDigitados);
        }

        InputTextPanel inputPanel = new InputTextPanel(message, mask, initialValue, ocultarDadosDigitados);
        int code = 0;
        if (applicationWindowCartao == null) {
            code = JOptionPane.showConfirmDialog(applicationWindow, inputPanel, title, JOptionPane.OK_CANCEL_OPTION);
        } else {
            code = JOptionPane.showConfirmDialog(applicationWindowCartao, inputPanel, title, JOptionPane.OK_CANCEL_OPTION);
        }
        verificarJanelaFrenteDeCaixa();
        if (code == 0) {
            return inputPanel.getValue();
        } else {
            return "-1";
        }
    }

    @Override
    public int requestSelection(String title, ArrayList<String> options) {
        return requestSelection(title, options, 0);
    }

    @Override
    public int requestSelection(String title, ArrayList<String> options, int defaultSelection) {
        if (dialogos != null) {
            return dialogos.selecionar(title, options, defaultSelection);
        }

        // With DEFAULT_OPTION the dialog has one OK button. OK returns the chosen index, cancel or
        // closing returns -1, and any other code falls back to option 0.
        RadioGroupPanel radioGroupPanel = new RadioGroupPanel(options, defaultSelection);
        int code = 0;
        if (applicationWindowCartao == null) {
            code = JOptionPane.showConfirmDialog(applicationWindow, radioGroupPanel, title, JOptionPane.DEFAULT_OPTION);
        } else {
            code = JOptionPane.showConfirmDialog(applicationWindowCartao, radioGroupPanel, title, JOptionPane.DEFAULT_OPTION);
        }
        verificarJanelaFrenteDeCaixa();
        if (code == 0) {
            return radioGroupPanel.getSelectedOption();
        } else if (code == JOptionPane.CANCEL_OPTION || code == JOptionPane.CLOSED_OPTION) {
            return -1;
        }
        return 0;
    }

    @Override
    public void alert(String message) {
        if (dialogos != null) {
            dialogos.avisar(message);
            return;
        }

        if (applicationWindowCartao == null) {
            JOptionPane.showMessageDialog(applicationWindow, message);
        } else {
            JOptionPane.showMessageDialog(applicationWindowCartao, message);
        }
        verificarJanelaFrenteDeCaixa();
    }

    @Override
    public void logInfo(String message) {
        // Each message goes to standard output with an extra blank line and is also kept in
        // informacaoLog for log().
        System.out.println(message + "\n");
        informacaoLog = informacaoLog + message + "\n";
    }

    @Override
    public void showException(String message, boolean terminateApplication) {
        // Terminating means throwing IllegalStateException to the caller; non-terminating errors
        // become an alert.
        if (terminateApplication) {
            throw new IllegalStateException(message);
        }
        alert(message);
    }

    @Override
    public HashMap<PWInfo, String> getParams() {
        return params;
    }

    private void generateReport(PWOper reportType) {
        transaction = new Transaction(reportType, this, tefObjeto);
        PWRet returnedCode = transaction.executeOperation();

        if (returnedCode == PWRet.OK) {
            logInfo("\n=== RELATÓRIO ===\n");
            // The full receipt is read into a fixed 1000-byte buffer before TextFormatter formats
            // it.
            byte[] value = new byte[1000];
            LibFunctions.getResult(PWInfo.RCPTFULL, value);

            tefObjeto.setImpressaoLoja(TextFormatter.formatImpressao(value));
            logInfo("\n=== RELATÓRIO CONCLUÍDO ===\n");
        }
        transaction.printResultParams();
    }

    public String executeNonTransacionFunction(PWPINPadFunction functionSelecte,
            PWUserDataMessage message,
            int minSize,
            int maxSize,
            String msgDisplayPP,
            LongByReference eventCapturaPP) {

        // Starts at 100 so toArray allocates 100 contiguous PWOperations structures for the native
        // call to fill. pwGetOperations is given numParams, and the listing loop stops at its
        // value after the call.
        ShortByReference numParams = new ShortByReference((short) 100);
        PWOperations pwOpers[] = (PWOperations[]) new PWOperations().toArray(numParams.getValue());
        PWRet ret = PWRet.OK;

        String testExampleKey = "12345678901234567890123456789012";
        String promptMessage = "TESTE DE CAPTURA\nDE PIN BLOCK";
        String resultAux = new String();
        byte response[] = new byte[1000];
        byte displayMessage[] = new byte[50];
        int iAux = 0;

        try {
            switch (functionSelecte) {
                case PW_iPPDisplay:
                    // The display and wait-event paths return a success text directly once
                    // EventLoop finishes; any non-OK step breaks to the shared check below.
                    ret = LibFunctions.showMessageOnPINPad(msgDisplayPP);
                    if (ret != PWRet.OK) {
                        break;
                    }

                    ret = EventLoop.execute(null, displayMessage);
                    if (ret != PWRet.OK) {
                        break;
                    }

                    return new String("Mensagem {" + msgDisplayPP + "} exibida com sucesso no PIN-pad");
                case PW_iGetOperations:
                    byte value = 0x03;
                    ret = LibFunctions.pwGetOperations(value, pwOpers, numParams);
                    if (ret != PWRet.OK) {
                        break;
                    }
                    for (PWOperations operAux : pwOpers) {
                        // Stops at the count in numParams, so unused slots of the 100-element
                        // array are not listed.
                        if (iAux >= numParams.getValue()) {
                            break;
                        }
                        resultAux += "{" + operAux.getTexto() + "} {" + operAux.getValor() + "}\n";
                        iAux++;
                    }
                    return resultAux;
                case PW_iPPWaitEvent:
                    ret = LibFunctions.waitEventOnPINPad(eventCapturaPP);
                    if (ret != PWRet.OK) {
                        break;
                    }

                    ret = EventLoop.execute(null, displayMessage);
                    if (ret != PWRet.OK) {
                        break;
                    }
                    return new String("Evento recebido: " + eventCapturaPP.getValue());
                case PW_iPPGetPINBlock:
                    // A minimum below 4 throws here, and the catch shows the message as an alert
                    // rather than propagating it.
                    if (minSize < 4) {
                        throw new Exception("Tamanho mínimo deve ser maior que 4!");
                    }
                    ret = LibFunctions.getPINBlock(testExampleKey, minSize, maxSize, 30, promptMessage, response);
                    break;
                case PW_iPPGetUserData:
                    ret = LibFunctions.getUserDataOnPINPad(message, minSize, maxSize, 30, response);
                    break;
                default:
                    ret = PWRet.CANCEL;
                    break;
            }

            // Failures only raise an alert, never an exception, and the method still returns the
            // buffer text.
            if (ret != PWRet.OK) {
                showException("Erro ao solicitar dado via PIN-pad", false);
            }
        } catch (Exception e) {
            showException(e.getMessage(), false);
        }
        // PIN block and user data results come back as the 1000-byte buffer decoded with the
        // default charset, trailing zero bytes included. When the display, operation-list or wait
        // paths fail, the buffer holds only zero characters.
        return new String(response);
    }

    public PWRet desfazimentoTransacaoPendente() {
        // Replaces the stored transaction, so a later confirmarOperacao or abort acts on this one.
        transaction = new Transaction(PWOper.SALE, this, null);
        return transaction.desfazimentoTransacaoPendente();
    }

    private void verificarJanelaFrenteDeCaixa() {
        // Toggling always-on-top brings the main window above the card window after a dialog
        // closes, without leaving it pinned; if either window is null, nothing happens.
        if (applicationWindowCartao != null && applicationWindow != null) {
            applicationWindow.setAlwaysOnTop(true);
            applicationWindow.setAlwaysOnTop(false);

        }
    }
}
