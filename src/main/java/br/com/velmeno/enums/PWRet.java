/*
 * Library return codes as constants. deCodigo scans them in declaration order and returns the
 * first match.
 */
package br.com.velmeno.enums;

/**
 * Retornos das funções da biblioteca do terminal TEF. Um código desconhecido vira ERRO.
 */
public enum PWRet {
    OK(0),
    MOREDATA(-2497),
    DISPLAY(-2473),
    NOTHING(-2493),
    CANCEL(-2502),
    TIMEOUT(-2501),
    ERRO(-1);

    private final int codigo;

    PWRet(int codigo) {
        this.codigo = codigo;
    }

    public int getCodigo() {
        return codigo;
    }

    public static PWRet deCodigo(int codigo) {
        for (PWRet ret : values()) {
            if (ret.codigo == codigo) {
                return ret;
            }
        }
        // An unknown code causes no exception: callers see ERRO, which also matches a real -1.
        return ERRO;
    }
}
