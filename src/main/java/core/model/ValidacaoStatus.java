package core.model;

public enum ValidacaoStatus {
    EM_DIA,
    AVISO,
    BLOQUEADO,
    RELOGIO_INVALIDO,
    VALIDACAO_INVALIDA;

    /**
     * Maps 0–3 to the first four constants. Every other value, including 4, gives EM_DIA.
     * VALIDACAO_INVALIDA is never returned here.
     */
    public static ValidacaoStatus fromInt(int v) {
        switch (v) {
            case 0: return EM_DIA;
            case 1: return AVISO;
            case 2: return BLOQUEADO;
            case 3: return RELOGIO_INVALIDO;
            default: return EM_DIA;
        }
    }
}
