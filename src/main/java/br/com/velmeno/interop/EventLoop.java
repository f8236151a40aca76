/*
 * Polls the PIN-pad event loop every 100 ms. It logs each DISPLAY message and returns the first
 * result that is neither DISPLAY nor NOTHING.
 */
package br.com.velmeno.interop;

import br.com.velmeno.enums.PWRet;
import br.com.velmeno.helper.TextFormatter;
import br.com.velmeno.ui.UserInterface;

/**
 * Acompanha o PIN-pad até ele terminar: repete o laço de eventos enquanto não há nada novo e
 * registra cada mensagem de tela.
 */
public final class EventLoop {

    private EventLoop() {
    }

    /**
     * Blocks the calling thread with no time limit; an interrupt during the sleep ends it with
     * InterruptedException.
     */
    public static PWRet execute(UserInterface ui, byte[] mensagem) throws InterruptedException {
        while (true) {
            PWRet ret = LibFunctions.eventLoop(mensagem);
            if (ret == PWRet.DISPLAY) {
                if (ui != null) {
                    ui.logInfo(TextFormatter.formatImpressao(mensagem));
                }
            } else if (ret != PWRet.NOTHING) {
                return ret;
            }
            Thread.sleep(100);
        }
    }
}
