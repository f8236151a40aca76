/*
 * Driver record whose constructor turns null text into empty strings, trims it and normalizes the
 * plate.
 */
package operacional.entrega.model;

import java.util.Locale;

public record Entregador(
        Integer id,
        String nome,
        String telefone,
        String veiculo,
        String placa,
        boolean ativo) {

    public Entregador {
        nome = texto(nome);
        telefone = texto(telefone);
        veiculo = texto(veiculo);
        // For example, " abc-1d23 " becomes "ABC1D23".
        placa = texto(placa).toUpperCase(Locale.ROOT).replace("-", "").replace(" ", "");
    }

    private static String texto(String valor) {
        return valor == null ? "" : valor.trim();
    }
}
