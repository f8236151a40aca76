package core.impressao;

/**
 * Keeps a one-shot warm-up from running once a report has started. Both static entry points go to
 * one shared Controle instance, whose single flag is set by whichever call comes first. aquecer
 * runs the task only if neither method has run before. antesDoRelatorio returns its argument
 * unchanged after setting the flag.
 */
public final class PreparacaoJasper {
    private static final Controle CONTROLE = new Controle();

    private PreparacaoJasper() {
    }

    public static boolean aquecer(Runnable aquecimento) {
        return CONTROLE.aquecer(aquecimento);
    }

    public static <T> T antesDoRelatorio(T fonte) {
        return CONTROLE.antesDoRelatorio(fonte);
    }

    static final class Controle {
        private boolean utilizado;

        /**
         * Sets the flag before running the task, so a task that throws still counts as used and is
         * never retried. The task runs while the lock is held, so a concurrent antesDoRelatorio
         * waits until it finishes.
         */
        synchronized boolean aquecer(Runnable aquecimento) {
            if (utilizado) {
                return false;
            }
            utilizado = true;
            aquecimento.run();
            return true;
        }

        synchronized <T> T antesDoRelatorio(T fonte) {
            utilizado = true;
            return fonte;
        }
    }

}
