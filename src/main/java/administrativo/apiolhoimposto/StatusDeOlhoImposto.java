/*
 * Status codes for the inf_versao row that tracks IBPT updates; the update code stores
 * getStatusInt, never the label.
 */
package administrativo.apiolhoimposto;

public enum StatusDeOlhoImposto {

    DESATUALIZADO(0, "DESATUALIZADO"),
    ATUALIZADO(1, "ATUALIZADO TABELAS"),
    ATUALIZACAO_CONCLUIDA(2, "ATUALIZAÇÃO CONCLUIDA");

    /**
     * Values 1 and 2 are written by AtualizacaoTabelaIBPT, before saving and after cleanup.
     */
    private final int status;
    private final String statusString;

    StatusDeOlhoImposto(int status, String statusString) {
        this.status = status;
        this.statusString = statusString;
    }

    public String getStatusString() {
        return statusString;
    }

    public int getStatusInt() {
        return status;
    }

}
