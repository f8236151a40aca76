/*
 * JNA binding to the native drawer library, which GavetaService loads through Native.loadLibrary.
 */
package ajuste.gaveta.service;

import com.sun.jna.Library;

public class GavetaDll {
    public interface GavetaMenno extends Library {
        int DriverGaveta(int porta, int operacao);

        void GavetaConfigura(int ativacao, int duracaoAtivacao);
    }
}
