/*
 * Immutable description of a bank connection and its accounts, with helpers that turn the stored
 * codes into Portuguese display text.
 */
package financeiro.conciliacao.api;

import java.time.LocalDate;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

public record ConexaoBancaria(
        UUID id,
        String banco,
        String ambiente,
        String descricao,
        String status,
        LocalDate certificadoValidoAte,
        List<Conta> contas) {

    public record Conta(UUID id, String agencia, String numeroConta, String digitoConta, String descricao, boolean ativa) {}

    public ConexaoBancaria {
        // List.copyOf makes the accounts unmodifiable and throws NullPointerException for a null
        // list or null element.
        contas = List.copyOf(contas);
    }

    public String contaExibicao() {
        return contas.stream()
                .map(c -> "Ag. " + c.agencia() + " · Conta " + c.numeroConta() + (c.digitoConta().isBlank() ? "" : "-" + c.digitoConta()))
                .collect(Collectors.joining("; "));
    }

    public String ambienteExibicao() {
        // Any value other than exactly PRODUCAO, null included, shows as Homologação.
        return "PRODUCAO".equals(ambiente) ? "Produção" : "Homologação";
    }

    public String statusExibicao() {
        // Unknown codes show as Pendente, while a null status throws NullPointerException.
        return switch (status) {
            case "ATIVA" -> "Ativa";
            case "INATIVA", "DESATIVADA" -> "Desativada";
            case "REVOGADA" -> "Revogada";
            case "ERRO" -> "Verificar conexão";
            default -> "Pendente";
        };
    }
}
