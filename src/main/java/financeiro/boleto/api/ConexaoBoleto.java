/*
 * Holds one boleto connection as the server lists it; ativa is true only for status exactly
 * "ATIVA", and toString joins descricao, account number and ambiente.
 */
package financeiro.boleto.api;

import java.time.LocalDate;
import java.util.UUID;

/** Conexao exclusiva de boletos cadastrada no servidor. */
public record ConexaoBoleto(UUID id, String banco, String ambiente, String descricao,
                            String numeroConta, String status, LocalDate certificadoValidoAte) {

    public boolean ativa() {
        return "ATIVA".equals(status);
    }

    @Override
    public String toString() {
        return descricao + " · Conta " + numeroConta + " · " + ambiente;
    }
}
