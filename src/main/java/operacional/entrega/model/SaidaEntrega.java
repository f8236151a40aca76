/*
 * Departure data for a delivery: driver, vehicle, plate and note, all normalized on construction.
 */
package operacional.entrega.model;

public record SaidaEntrega(
        int idEntrega,
        String entregadorNome,
        String veiculo,
        String placa,
        String observacao
) {

    public SaidaEntrega {
        entregadorNome = texto(entregadorNome);
        veiculo = texto(veiculo);
        // Each text is made null-safe and trimmed, and the plate is also upper-cased, so " abc1d23
        // " is stored as "ABC1D23".
        placa = texto(placa).toUpperCase();
        observacao = texto(observacao);
    }

    private static String texto(String valor) {
        return valor == null ? "" : valor.trim();
    }
}
