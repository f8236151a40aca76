/*
 * Client types, with a rule that derives the type from the numeric id.
 */
package cadastro.os.PagarOs.model;

public enum TipoCliente {
    PF,
    PJ,
    NAO_IDENTIFICADO;

    /**
     * Ids above 1,000,000 and below 2,000,000 are PF, and ids above 2,000,000 are PJ. Anything
     * else is NAO_IDENTIFICADO, including exactly 2,000,000, null and non-numeric text.
     */
    public static TipoCliente porId(String idCliente) {
        int id = 0;
        try {
            id = Integer.parseInt(idCliente);
        } catch (Exception e) {
            return NAO_IDENTIFICADO;
        }
        if (id > 1_000_000 && id < 2_000_000) {
            return PF;
        }
        if (id > 2_000_000) {
            return PJ;
        }
        return NAO_IDENTIFICADO;
    }
}
