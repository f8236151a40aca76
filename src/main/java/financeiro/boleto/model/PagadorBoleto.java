/*
 * Holds a payer taken from the ERP customer record. validar checks each field in turn and throws
 * IllegalArgumentException with a message for the first rule that fails. The rules cover type and
 * id, name, CPF/CNPJ format and check digits, address, field lengths, state code, e-mail, phone
 * and control characters.
 */
package financeiro.boleto.model;

import java.util.Locale;
import java.util.Set;

public record PagadorBoleto(String tipoCliente, int idCliente, String nome, String cpfCnpj,
                            String email, String telefone, String cep, String endereco,
                            String numero, String complemento, String bairro, String cidade, String uf) {
    public void validar() {
        if (!("PF".equals(tipoCliente) || "PJ".equals(tipoCliente)) || idCliente <= 0)
            throw new IllegalArgumentException("Selecione um cliente cadastrado no ERP.");
        if (nome == null || nome.isBlank() || nome.trim().length() > 100)
            throw new IllegalArgumentException("Complete o nome do cliente no cadastro.");
        String documento = digitos(cpfCnpj);
        // PF needs exactly 11 digits and any other type needs 14. Punctuation is removed first, so
        // a formatted value with dots, slash and dash passes.
        if (!documento.matches("PF".equals(tipoCliente) ? "[0-9]{11}" : "[0-9]{14}"))
            throw new IllegalArgumentException("Confira o CPF/CNPJ do cliente no cadastro.");
        if (!documentoValido(documento))
            throw new IllegalArgumentException("O CPF/CNPJ do cliente nao e valido. Corrija o cadastro antes de emitir.");
        // The null and blank checks here let the trim calls and uf.toUpperCase below run without
        // null checks.
        if (!digitos(cep).matches("[0-9]{8}") || vazio(endereco) || vazio(numero)
                || vazio(bairro) || vazio(cidade) || uf == null || !uf.matches("[A-Za-z]{2}"))
            throw new IllegalArgumentException("Complete CEP, endereco, numero, bairro, cidade e UF no cadastro do cliente.");
        // These lengths are counted before trimming, while the address limits below use trimmed
        // lengths.
        if ((email != null && email.length() > 50) || (complemento != null && complemento.length() > 30))
            throw new IllegalArgumentException("O Inter aceita e-mail com ate 50 caracteres e complemento com ate 30. Ajuste o cadastro do cliente.");
        if (endereco.trim().length() > 100 || numero.trim().length() > 10
                || bairro.trim().length() > 60 || cidade.trim().length() > 60)
            throw new IllegalArgumentException("Confira o tamanho do endereco do cliente: rua ate 100, numero ate 10, bairro e cidade ate 60 caracteres.");
        if (!Set.of("AC","AL","AP","AM","BA","CE","DF","ES","GO","MA","MT","MS","MG","PA","PB","PR",
                "PE","PI","RJ","RN","RS","RO","RR","SC","SP","SE","TO")
                .contains(uf.toUpperCase(Locale.ROOT)))
            throw new IllegalArgumentException("Confira a UF do cliente no cadastro.");
        // A blank or null e-mail is allowed. Anything else needs a single @ and a dot in the
        // domain part.
        if (email != null && !email.isBlank() && !email.trim().matches("[^\\s@]+@[^\\s@]+\\.[^\\s@]+"))
            throw new IllegalArgumentException("Confira o e-mail do cliente no cadastro.");
        String fone = digitos(telefone);
        // The 55 prefix is removed only when more than 11 digits remain. 5511987654321 becomes
        // 11987654321, while an 11-digit number starting with 55 is kept as the area code.
        if (fone.startsWith("55") && fone.length() > 11) fone = fone.substring(2);
        if (!fone.isEmpty() && !fone.matches("[0-9]{10,11}"))
            throw new IllegalArgumentException("Confira o telefone do cliente com DDD.");
        for (String texto : new String[]{nome, email, telefone, endereco, numero, complemento, bairro, cidade, uf})
            if (texto != null && texto.chars().anyMatch(Character::isISOControl))
                throw new IllegalArgumentException("Remova quebras de linha e caracteres de controle dos dados do cliente.");
    }

    private static boolean documentoValido(String documento) {
        // Rejects repeated digits such as 00000000000, which pass the check-digit formula.
        if (documento.chars().distinct().count() == 1) return false;
        int base = documento.length() - 2;
        for (int etapa = 0; etapa < 2; etapa++) {
            int soma = 0;
            // Step 0 weighs the first base digits and step 1 weighs one more digit, the first
            // check digit. For CPF the weights are 10 down to 2, then 11 down to 2. For CNPJ they
            // run 5,4,3,2,9,8,7,6,5,4,3,2, then 6 followed by that series.
            for (int i = 0; i < base + etapa; i++)
                soma += (documento.charAt(i) - '0') * (documento.length() == 11
                        ? base + etapa + 1 - i : ((base + etapa - 1 - i) % 8) + 2);
            // A remainder of 0 or 1 gives digit 0, otherwise the digit is 11 minus the remainder.
            // A sum of 215 has remainder 6 and gives 5.
            int digito = soma % 11 < 2 ? 0 : 11 - (soma % 11);
            if (documento.charAt(base + etapa) - '0' != digito) return false;
        }
        return true;
    }

    /**
     * Null becomes an empty string, so callers can match patterns without checking for null.
     */
    public static String digitos(String s) { return s == null ? "" : s.replaceAll("[^0-9]", ""); }
    private static boolean vazio(String s) { return s == null || s.isBlank(); }

    @Override
    public String toString() { return nome + " (" + tipoCliente + " " + idCliente + ")"; }
}
